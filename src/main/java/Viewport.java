/*
 * Contract for objects placed in a camera's world: readiness and on-screen tests, point hit tests
 * and squared distance, pivot and bounds coordinates, projectile damage, a sort key, and two
 * drawing passes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Region contract used with Camera; getSquaredDistance returns a long.
 */
public interface Viewport {
   boolean isReady();

   boolean isOnScreen(Camera camera);

   boolean isInside(int x, int y);

   long getSquaredDistance(int x, int y);

   boolean isAlive();

   int getPivotX();

   int getPivotY();

   int getMinX();

   int getMinY();

   int getMidX();

   int getMidY();

   void takeHit(int damage, Projectile projectile);

   int getSortY();

   void drawItem(Graphics graphics, Camera camera);

   void drawOverlay(Graphics graphics, Camera camera);
}
