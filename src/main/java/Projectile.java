/*
 * A shot that waits out a start delay, then moves by per-second velocities while its life decays,
 * and reports how it ends to its Actor handler. The caller keeps it while update returns true.
 * Apart from leaving the world, every false return follows exactly one handler.attack or
 * handler.onMiss call. With homing false it resolves only when life runs out, through assignTarget
 * at its final point.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile extends Sprite {
   private Actor handler;
   private Viewport source;
   private short delayTicks;
   private int radius;
   private int velocityX;
   private int velocityY;
   private int decayRate;
   private int maxLife;
   private int life;
   private short damage;
   private boolean homing;
   private GameController level;

   public Projectile(GameController level, Actor handler, Viewport source, int startX, int startY, int radius, int velocityX, int velocityY, int decayRate, int maxLife, boolean homing, int delay) {
      super(3, startX, startY);
      this.radius = radius;
      this.level = level;
      this.handler = handler;
      this.source = source;
      this.delayTicks = (short)delay;
      this.homing = homing;
      this.velocityX = velocityX;
      this.velocityY = velocityY;
      this.decayRate = decayRate;
      this.maxLife = maxLife;
      this.life = maxLife;
   }

   public final int getPivotX() {
      return this.getCenterX();
   }

   public final int getPivotY() {
      return this.getCenterY();
   }

   public final Actor getHandler() {
      return this.handler;
   }

   /**
    * Milliseconds that update adds into damage once the delay has ended.
    */
   public final int getFlightTime() {
      return this.damage;
   }

   public final int getLife() {
      return this.life;
   }

   public final int getFootOffsetY() {
      return this.radius;
   }

   public final int getMaxLife() {
      return this.maxLife;
   }

   public final Viewport getSource() {
      return this.source;
   }

   /**
    * The first alive object other than source whose isInside accepts the point is attacked; if
    * there is none, onMiss runs, so exactly one callback fires.
    */
   public static void assignTarget(GameController level, Actor handler, Projectile projectile) {
      int cellCount = level.getObjectCount();

      for(int index = 0; index < cellCount; ++index) {
         Viewport cell;
         if((cell = level.getObject(index)).isAlive() && cell != projectile.source && cell.isInside(projectile.x, projectile.y)) {
            handler.attack(cell, projectile);
            return;
         }
      }

      handler.onMiss(projectile);
   }

   public final boolean update(int elapsed) {
      // Any counter value at or below zero ends the delay; until then the shot neither moves nor
      // decays.
      if(this.delayTicks > 0) {
         this.delayTicks = (short)(this.delayTicks - elapsed);
         return true;
      } else {
         this.damage += elapsed;
         // Life falls in integer steps per second: decayRate 500 over 30 ms removes 15000 / 1000 =
         // 15, and a life of exactly 0 still flies.
         this.life -= this.decayRate * elapsed / 1000;
         if(this.life < 0) {
            if(this.homing) {
               this.handler.onMiss(this);
            } else {
               assignTarget(this.level, this.handler, this);
            }

            return false;
         } else {
            int oldX = this.x;
            int oldY = this.y;
            int oldBottom = this.y + this.radius;
            // With the same truncating division, velocityX 200 over 50 ms moves the shot 10 units.
            this.x += this.velocityX * elapsed / 1000;
            this.y += this.velocityY * elapsed / 1000;
            int newBottom = this.y + this.radius;
            int cellCount;
            Viewport cell;
            if(this.homing) {
               // Leaving the world ends the shot with no callback; vertically, both the top y and
               // the bottom (y plus radius) must be past the same edge.
               if(this.x < 0 || this.y < 0 && newBottom < 0 || this.x >= this.level.getWorldWidth() || this.y >= this.level.getWorldHeight() && newBottom >= this.level.getWorldHeight()) {
                  return false;
               }

               // both the top and the bottom edge must move freely
               if(this.level.checkCollision(null, oldX, oldY, this.x, this.y, false) && this.level.checkCollision(null, oldX, oldBottom, this.x, newBottom, false)) {
                  // When checkCollision is true for both edge paths, the shot ends now: it hits an
                  // alive, not-ready object at its point, with source not excluded, or else it
                  // misses.
                  cellCount = this.level.getObjectCount();

                  for(int index = 0; index < cellCount; ++index) {
                     if(!(cell = this.level.getObject(index)).isReady() && cell.isAlive() && cell.isInside(this.x, this.y)) {
                        this.handler.attack(cell, this);
                        return false;
                     }
                  }

                  this.handler.onMiss(this);
                  return false;
               }

               cellCount = this.level.getObjectCount();

               for(int index = 0; index < cellCount; ++index) {
                  // Otherwise it hits the first ready, alive object other than source at its
                  // point, or it flies on.
                  if((cell = this.level.getObject(index)).isReady() && cell.isAlive() && cell != this.source && cell.isInside(this.x, this.y)) {
                     this.handler.attack(cell, this);
                     return false;
                  }
               }
            }

            return true;
         }
      }
   }

   public final void draw(Graphics g, Camera camera) {
      if(this.delayTicks <= 0) {
         this.handler.drawProjectile(g, camera, this);
      }

   }
}
