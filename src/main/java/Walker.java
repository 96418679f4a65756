import javax.microedition.lcdui.Graphics;

/**
 * An enemy soldier placed by the level (object type 2). It walks its waypoint path, watches for
 * the player's active piece within its sight range (config table 3 row 14) and, once alerted,
 * turns to the player and fires through its own Actor (Soldier or Cannon, built with alt=true so
 * it targets the player). A searcher also leaves its path to chase the player. A counted walker
 * reports its death to the level, which ends the level when the last one falls.
 */
public final class Walker extends MapActor {
    /**
     * How long a walker stays alerted after it last saw the player or was hit by him, in ms.
     */
    private static final int ALERT_TIME = 3000;

    private Hero player;
    private int[] pathX;
    private int[] pathY;
    private int pathIndex;
    private int pathStep;
    private boolean inverted;
    private int homeX;
    private int homeY;
    private int speed;
    private boolean searcher;
    private short maxHealth;
    private boolean counted;
    private int sightRange;
    private boolean alerted;
    private boolean seesPlayer;
    private int alertTimer;
    private int targetX;
    private int targetY;

    /**
     * The path arrays are null or hold the start position as waypoint 0 followed by the level's
     * waypoints. With inverted the path is walked back in reverse at each end; otherwise the walker
     * goes from the last waypoint straight back to waypoint 0 and round again. energy is the
     * actor's ammunition, given the same way the player's pieces get theirs at level start.
     */
    public Walker(GameController level, Hero player, TileMap[] layers, TileMap[] altLayers, int variant, int x, int y, int speed, boolean searcher, int[] pathX, int[] pathY, boolean inverted, int energy, int maxHealth, boolean counted) {
        super(level, layers, altLayers, variant, x, y, 3, true, 0);
        this.player = player;
        this.speed = speed;
        this.searcher = searcher;
        this.pathX = pathX;
        this.pathY = pathY;
        // Starts at index 1 because waypoint 0 is the start position it already stands on. A path
        // therefore needs at least two points.
        this.pathIndex = 1;
        this.pathStep = 1;
        this.inverted = inverted;
        // Stored as a short, so the level value must fit in 16 bits.
        this.maxHealth = (short) maxHealth;
        this.counted = counted;
        this.homeX = x;
        this.homeY = y;
        // The row holds three entries per variant, picked by phase.
        this.sightRange = MapLoader.tileData[3][14][this.getVariant() * 3 + this.phase];
        if (this.weapon != null) {
            // A Cannon fires only while it holds ammunition; once given some it refills its clip
            // endlessly.
            this.weapon.setAmmo(energy);
        }
    }

    /**
     * Walkers carry no armor: config table 3 has no armor row (the player's pieces read theirs
     * from table 1 row 6), and every level value of a walker has another use.
     */
    public final int getArmor() {
        return 0;
    }

    public final int getMaxHealth() {
        return this.maxHealth;
    }

    public final int getHealth() {
        return this.getRemaining();
    }

    public final boolean isActive() {
        return this.isAlive();
    }

    public final boolean isAlerted() {
        return this.alerted;
    }

    /**
     * True while the walker cannot see the player, so its Soldier must not lock onto him and fires
     * straight ahead instead.
     */
    public final boolean isPlayerHidden() {
        return !this.seesPlayer;
    }

    /**
     * A hit fired by the player alerts the walker even when it cannot see him.
     */
    public final void takeHit(int damage, Projectile projectile) {
        super.takeHit(damage, projectile);
        // Hits from any other source, and the hit that kills, do not alert the walker.
        if (this.isAlive() && projectile != null && projectile.getSource() == this.player) {
            this.alert();
        }
    }

    protected final void onDefeated() {
        // Defeat fills damageTaken to its maximum and switches to state 4, the death row.
        this.damageTaken = this.maxHealth;
        this.state = 4;
        this.frameTick = 0;
        // Cleared so a dead walker neither alerts nor keeps its Soldier aiming.
        this.alerted = false;
        this.seesPlayer = false;
        if (this.weapon != null) {
            this.weapon.cancelAim();
        }
        if (this.counted) {
            // Only counted walkers lower the level's remaining total.
            this.level.countDownRemaining();
        }
    }

    protected final void onHit() {
        this.level.addEffect(-1, this.getPivotX(), this.getPivotY());
    }

    /**
     * Raising the alert shows the HUD arrow on the side of the screen the walker is on; the
     * player's current position becomes the place a searcher heads for.
     */
    private void alert() {
        // The HUD alert is raised only when the walker turns from calm to alerted; later sightings
        // just refresh the timer and target.
        if (!this.alerted) {
            this.level.raiseAlert(GameController.directionBetween(this.player.getMidX(), this.player.getMidY(), this.getMidX(), this.getMidY()));
        }
        this.alerted = true;
        this.alertTimer = ALERT_TIME;
        // The target is the player's corner position, matching walkTo, which compares it with x
        // and y.
        this.targetX = this.player.getX();
        this.targetY = this.player.getY();
    }

    public final void advance(int delta) {
        // A dead walker skips thinking but still advances, so its death row plays.
        if (this.isAlive()) {
            this.think(delta);
        }
        super.advance(delta);
    }

    private void think(int delta) {
        int cx = this.getMidX();
        int cy = this.getMidY();
        int px = this.player.getMidX();
        int py = this.player.getMidY();
        // long keeps the squares from overflowing: a gap of 50000 units squares to 2.5 billion,
        // which is past the int range.
        long dx = px - cx;
        long dy = py - cy;
        long dist = dx * dx + dy * dy;
        // The player is seen inside the sight range when no wall cuts the line between the two
        // centres.
        this.seesPlayer = this.player.isAlive() && dist <= (long) this.sightRange * this.sightRange
                && !this.level.checkCollision(null, cx, cy, px, py, false);
        if (this.seesPlayer) {
            this.alert();
        } else {
            // Drops any lock the Soldier holds on the player, so it cannot hit him behind a wall.
            if (this.weapon != null) {
                this.weapon.dropTarget();
            }
            if (this.alerted) {
                // The timer counts down only while the player is unseen; each sighting resets it
                // to 3000 ms.
                this.alertTimer -= delta;
                if (this.alertTimer <= 0) {
                    this.alerted = false;
                }
            }
        }

        // speed is in world units per second: 512 over 50 ms moves 25 units. Short frames at low
        // speed can round down to 0.
        int step = delta * this.speed / 1000;
        // Without a weapon the reach is 0, so the fire branch needs the two centres to coincide.
        int reach = this.weapon != null ? this.weapon.getReach() : 0;
        if (this.seesPlayer && dist <= (long) reach * reach) {
            // Stops, faces the player and fires; like the player's piece it does not fire while
            // walking, and a Soldier is not asked again while it is still aiming.
            this.setDirection(GameController.directionBetween(cx, cy, px, py), false);
            this.stand();
            // Fire waits while the state is still 1 or -2, which stand has just asked to release.
            if (this.state != 1 && this.state != -2 && !this.isAiming()) {
                this.fire();
            }
        } else if (this.alerted && this.searcher) {
            // A searcher heads for where the player was last seen and waits there until the alert
            // runs out.
            if (this.walkTo(this.targetX, this.targetY, step)) {
                this.stand();
            }
        } else if (this.pathX == null) {
            // Without a path the walker keeps to its start position.
            if (this.walkTo(this.homeX, this.homeY, step)) {
                this.stand();
            }
        } else if (this.walkTo(this.pathX[this.pathIndex], this.pathY[this.pathIndex], step)) {
            if (this.inverted) {
                // Reverses at either end before stepping: with three points the walker visits 1,
                // 2, 1, 0, 1, 2.
                if (this.pathIndex + this.pathStep < 0 || this.pathIndex + this.pathStep >= this.pathX.length) {
                    this.pathStep = -this.pathStep;
                }
                this.pathIndex += this.pathStep;
            } else {
                // Wraps to waypoint 0, the start position, and goes round again.
                this.pathIndex = (this.pathIndex + 1) % this.pathX.length;
            }
        }
    }

    private void stand() {
        // Only the walking states are released; any other state is left alone.
        if (this.state == 1 || this.state == -2) {
            this.release();
        }
    }

    /**
     * Walks at most step units towards tx,ty along the axis with the larger gap, and along the
     * other axis when that one is blocked. Moving starts with the same transition row the player's
     * piece plays, so nothing moves until state 1 is reached. A speed of 0 never moves. Returns
     * true once tx,ty is reached.
     */
    private boolean walkTo(int tx, int ty, int step) {
        int dx = tx - this.x;
        int dy = ty - this.y;
        if (dx == 0 && dy == 0) {
            return true;
        }
        if (this.speed == 0) {
            this.stand();
            return false;
        }
        // Until state 1, walking only requests the hold; in state -2 the request is not repeated.
        if (this.state != 1) {
            if (this.state != -2) {
                this.setHeld(true);
            }
            return false;
        }
        boolean horizontal = Math.abs(dx) > Math.abs(dy);
        // The second axis is tried only when the first could not move, so each call moves along at
        // most one axis.
        if (this.stepAxis(horizontal, horizontal ? dx : dy, step)) {
            this.stepAxis(!horizontal, horizontal ? dy : dx, step);
        }
        // Only exact coordinates count as reached; the step is cut to the gap, so the walker never
        // overshoots.
        return this.x == tx && this.y == ty;
    }

    /**
     * The step is cut to the gap so the walker lands on the point. Returns true when it could not
     * move: no gap on this axis, or stopped by a wall or the level edge.
     */
    private boolean stepAxis(boolean horizontal, int gap, int step) {
        if (gap == 0) {
            return true;
        }
        // A gap of 7 with a step of 25 moves just 7.
        int distance = Math.min(step, Math.abs(gap));
        if (horizontal) {
            if (gap > 0) {
                // Directions: 0 is right, 1 down, 2 left and 3 up.
                this.setDirection(0, false);
                return this.moveRight(distance);
            }
            this.setDirection(2, false);
            return this.moveLeft(distance);
        }
        if (gap > 0) {
            this.setDirection(1, false);
            return this.moveDown(distance);
        }
        this.setDirection(3, false);
        return this.moveUp(distance);
    }

    public final void drawItem(Graphics g, Camera camera) {
        super.draw(g, camera, 0);
    }

    /**
     * While its weapon is aiming, the walker's actor shows its aim marker, so the player sees who
     * is about to fire at him.
     */
    public final void drawOverlay(Graphics g, Camera camera) {
        if (this.isAlive() && this.isAiming()) {
            this.drawAim(g, camera);
        }
    }
}
