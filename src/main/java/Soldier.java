/*
 * Drives a ranged weapon mounted on an owner that shoots only along the owner's facing. fire
 * starts an aim when the timers allow, and update, called each tick, counts the timers down, keeps
 * or searches for a target, and once the aim delay expires spawns a Projectile and spends a round.
 * With a locked target the hit is applied at once through attack; with none, the shot lands at the
 * edge of reach or at the nearer wall hit and is handed to Projectile.assignTarget. The three
 * static point arrays are scratch space shared by all instances.
 */
import javax.microedition.lcdui.Graphics;

public final class Soldier extends Actor {
    private short shotTimer;
    private boolean aiming;
    private Viewport lockedTarget;
    private TileMap sprite;
    private int animTime;
    private short aimTimer;
    private static int[] pointA = new int[2];
    private static int[] pointB = new int[2];
    private static int[] pointBuffer = new int[2];

    public final boolean isIdle() {
        return !aiming;
    }

    public Soldier(GameController battlefield, MapActor owner, Viewport target,
            int index, boolean targetsPlayer, int sub) {
        super(battlefield, owner, index, targetsPlayer, sub);
        sprite = ResourceManager.getInstance().effects;
    }

    public final boolean canAttack() {
        return false;
    }

    public final boolean isAutomatic() {
        return true;
    }

    public final boolean isDead() {
        return true;
    }

    public final boolean isVisible() {
        return true;
    }

    public final void fire() {
        // Units aimed at the player fire regardless of ammo; others need clip plus reserve above
        // 0.
        if (!targetsPlayer&&reserve+clip<=0) {
            return;
        }
        if (shotTimer>0) {
            return;
        }
        if (cooldown>0) {
            return;
        }

        owner.setShooting(true);
        // Repeated calls while aiming do not restart the aim delay.
        if (!aiming) {
            aiming = true;
            aimTimer = shotDelay;
        }
    }

    public final void stopAiming() {
        aiming = false;
    }

    public final boolean isAiming() {
        return aiming;
    }

    public final void attack(Viewport currentTarget, Projectile p) {
        currentTarget.takeHit(getPower(), p);
    }

    public final void loadSprites() {
    }

    public final void onMiss(Projectile p) {
    }

    public final void cancelAim() {
        aiming = false;
    }

    public final void dropTarget() {
        lockedTarget = null;
    }

    private boolean isTargetInRange() {
        // Must only run with lockedTarget set; both callers assign it first.
        if (!lockedTarget.isAlive()) {
            return false;
        }
        int tx = lockedTarget.getMidX();
        int ty = lockedTarget.getMidY();
        int rx = owner.getMidX();
        int ry = owner.getMidY();

        // A target counts only if it lies in the exact direction the owner faces and within
        // getReach range.
        if (GameController.directionBetween(rx, ry, tx, ty) != owner.getDirection()) {
            return false;
        }

        int dx = tx-rx;
        int dy = ty-ry;

        final int range = getReach();
        // The squares are taken in long so large coordinate gaps do not overflow; dx 3, dy 4 and
        // range 5 give 25 <= 25, which is in range.
        return (long) dx * dx + (long) dy * dy<=(long) range * range;
    }

    protected final void onReload() {
        owner.setShooting(false);
        aiming = false;
    }

    // Keeps the nearer of the two hit points; direction 1 always keeps the first one.
    private static void pickHitPoint(int[] out, int originX, int originY, int ax, int ay,
            int bx, int by, int radius, int direction) {
        if (direction==1) {
            out[0] = ax;
            out[1] = ay;
        } else {
            int dax = ax-originX;
            int day = ay-originY;
            int dbx = bx-originX;
            int dby = by-originY;
            if (dax*dax+day*day<=dbx*dbx+dby*dby) {
                out[0] = ax;
                out[1] = ay;
            } else {
                // The second probe in update had the foot offset added to its end, so subtracting
                // radius puts this point back at the projectile's height. Example: squared
                // distances of 25 for A and 36 for B keep A.
                out[0] = bx;
                out[1] = by-radius;
            }
        }
    }

    /**
     * Timers count down and clamp at 0; shotTimer acts as the reload delay, and firing adds
     * shotInterval to it.
     */
    public final void update(int time, int x, int y) {
        cooldown-= time;
        if (cooldown<0) {
            cooldown = 0;
        }
        shotTimer-= time;
        if (shotTimer<0) {
            shotTimer = 0;
        }
        animTime+= time;

        if (targetsPlayer) {
            // Units that target the player pick him up only when in range and the owner is not
            // exiting; others re-search each tick while the target is missing or out of range,
            // first without the flag, then with it.
            if (lockedTarget==null) {
                // Once the player is locked this branch never rechecks range, and the lock lasts
                // until dropTarget; the owner must be a Walker here or the cast fails.
                lockedTarget = battlefield.getPlayer();
                if (!isTargetInRange()) {
                    lockedTarget = null;
                }
                if (((Walker)owner).isPlayerHidden()) {
                    lockedTarget = null;
                }
            }
        } else {
            if (lockedTarget==null||!isTargetInRange()) {
                lockedTarget = battlefield.findNearestWalker(owner.getMidX(),
                    owner.getMidY(), getReach(), owner.getDirection(), owner.getCenterNegY());
                if (lockedTarget==null) {
                    lockedTarget = battlefield.findNearestSwitch(owner.getMidX(),
                        owner.getMidY(), getReach(), owner.getDirection(), true, owner.getCenterNegY());
                }
            }
        }
        // The aim delay runs down only while the reload timer is 0.
        if (aiming&&shotTimer==0) {
            aimTimer-= time;
            if (aimTimer<0) {
                aimTimer = 0;
            }
            // Fires once aimTimer has run out; with no target the shot is placed range minus edge
            // distance ahead in the facing direction.
            if (aimTimer<=0) {
                int offsetX = 0;
                int offsetY = 0;
                final int range = getReach();
                Projectile p;
                if (lockedTarget!=null) {
                    int dx = lockedTarget.getMidX()-owner.getMidX();
                    int dy = lockedTarget.getMidY()-owner.getMidY();
                    // The owner's mid point plus the gap equals the target's mid point, so the
                    // projectile is placed on the target.
                    p = new Projectile(battlefield, this, shooter, owner.getMidX()+dx,
                        owner.getMidY()+dy, owner.getCenterNegY(), 0, 0,
                        0, 0, true, 0);
                } else {
                    int direction = owner.getDirection();
                    // Directions map 0 to +x, 1 to +y, 2 to -x and 3 to -y; for example, reach 60
                    // and edge distance 10 put the shot 50 ahead.
                    if (direction==3) {
                        offsetY = -(range-owner.getEdgeDistance());
                    } else if (direction==1) {
                        offsetY = range-owner.getEdgeDistance();
                    } else if (direction==0) {
                        offsetX = range-owner.getEdgeDistance();
                    } else if (direction==2) {
                        offsetX = -(range-owner.getEdgeDistance());
                    }

                    p = new Projectile(battlefield, this, shooter, owner.getX()+owner.getLeftEdge()+offsetX,
                        owner.getY()+owner.getTopEdge()+owner.getSideTopOffsetY()+offsetY, owner.getNegSideTopOffsetY(), 0,
                        0, 0, 0, true, 0);
                }
                // Aiming stays on and aimTimer is already 0, so the next round fires as soon as
                // shotTimer runs out again.
                shotTimer+=shotInterval;
                useRound();
                // Aiming stops when clip and reserve together run out.
                if (clip+reserve==0) {
                    aiming = false;
                }
                if (lockedTarget==null) {
                    // Two wall probes run to the shot: one from the owner's mid point, and one
                    // from the x,y passed to update to the shot's foot point.
                    boolean hitA = battlefield.checkCollision(pointA, owner.getMidX(),
                        owner.getMidY(), p.getX(), p.getY(), true);
                    boolean hitB = battlefield.checkCollision(pointB, x,
                        y, p.getX(), p.getY()+p.getFootOffsetY(), true);
                    // The shot is moved to the nearer hit only when both probes hit; otherwise it
                    // stays at full reach.
                    if (hitA&&hitB) {
                        pickHitPoint(pointBuffer, owner.getMidX(),
                            owner.getMidY(), pointA[0], pointA[1], pointB[0],
                            pointB[1], p.getFootOffsetY(), owner.getDirection());
                        p.setX(pointBuffer[0]);
                        p.setY(pointBuffer[1]);
                    }

                    Projectile.assignTarget(battlefield, this, p);
                } else {
                    // Damage of getPower is applied at once through takeHit, with the projectile
                    // passed along.
                    attack(lockedTarget, p);
                }
            }
        }
    }

    public final void draw(Graphics g, Camera view, int unusedParam) {
        int range = getReach();
        // The marker sits on the locked target, or else reach units from the owner's position
        // along its facing, and animates one frame per 100 ms.
        if (lockedTarget!=null) {
            int vx = (((lockedTarget.getMidX()-view.getX())*LevelMap.scale+512)>>10)+88;
            int vy = (((lockedTarget.getMidY()-view.getY())*LevelMap.scale+512)>>10)+104;
            sprite.drawAnimated(g, 4, animTime/100, vx, vy, 0);
        } else {
            g.setColor(0xFFFFFF);
            int vx = owner.getX();
            int vy = owner.getY()+owner.getSideTopOffsetY();
            int direction = owner.getDirection();
            if (direction==2) {
                vx-=range;
            } else if (direction==0) {
                vx+=range;
            } else if (direction==3) {
                vy-=range;
            } else if (direction==1) {
                vy+=range;
            }
            vx = (((vx-view.getX())*LevelMap.scale+512)>>10)+88;
            vy = (((vy-view.getY())*LevelMap.scale+512)>>10)+104;
            sprite.drawAnimated(g, 4, animTime/100, vx, vy, 0);
        }
    }

    public final void drawProjectile(Graphics g, Camera view, Projectile p) {
    }
}
