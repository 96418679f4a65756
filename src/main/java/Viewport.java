import javax.microedition.lcdui.Graphics;

/**
 * Region contract used with Camera; getRange packs its result into a long.
 */
public interface Viewport {
   boolean isReady();

   boolean handle(Camera camera);

   boolean isInside(int x, int y);

   long getRange(int x, int y);

   boolean isFull();

   int getPivotX();

   int getPivotY();

   int getMinX();

   int getMinY();

   int getMaxX();

   int getMaxY();

   void setRange(int damage, Projectile projectile);

   int getSize();

   void drawItem(Graphics graphics, Camera camera);

   void drawOverlay(Graphics graphics, Camera camera);
}
