import javax.microedition.lcdui.Graphics;

/**
 * Abstract map character: it moves its fixed-point Sprite position inside the world bounds and
 * against level collisions, animates from tile rows picked by direction and a signed state, counts
 * damage against a subclass maximum, and passes aiming and firing to an optional weapon actor.
 * Geometry reads layers and draw reads altLayers, so both must be set before either is used.
 */
public abstract class MapActor extends Sprite implements Viewport {
    /**
     * Values used here are 0 idle, 1 moving, 2 and -2 forward and reverse transition, 3 shooting,
     * 4 play-once, and 6 switch use. The absolute value is added to the direction's row block to
     * pick the tile row, and a negative value makes advance count frameTick down.
     */
    protected int state;
    private byte variant;
    protected byte phase;
    /**
     * Judging by the switch offsets in advance, 0 points to +x, 2 to -x, 3 to -y and 1 to +y.
     */
    protected byte direction;
    /**
     * Direction that finishTransition and the default branch of advance restore, so a temporary
     * facing lasts only through a transition.
     */
    private byte defaultDirection;
    private int rawSpeed;
    /**
     * Derived from rawSpeed in the constructor and never recomputed.
     */
    private int diagonalSpeed;
    protected short damageTaken;
    protected short baseHealth;
    /**
     * Set once a state-4 row has played past its last frame; advance then stops touching frameTick
     * for the rest of that state.
     */
    private boolean reachedEnd;
    /**
     * Keeps the state-6 switch activation to a single call per use.
     */
    private boolean triggered;
    protected Actor weapon;
    protected GameController level;
    protected TileMap[] layers;
    private TileMap[] altLayers;
    protected int frameTick;
    /**
     * Set by release during the reverse transition, so that finishTransition goes into state 2
     * instead of state 1.
     */
    private boolean queuedAction;
    /**
     * Only read by getTicksPerFrame, where a held move in state 1 animates at 100 ticks per frame
     * instead of 200.
     */
    private boolean held;
    /**
     * One buffer shared by every instance; checkCollision writes the hit point into it, with x
     * read from index 0 and y from index 1, and each move method reads it right after its own
     * probes.
     */
    private static int[] collisionOut;
    /**
     * Counts down in advance; while above zero, hits are ignored and draw blinks.
     */
    private int stunTimer;
    protected TileMap icon;
    /**
     * Average of the first-frame anchors of the four direction rows, in world units relative to x
     * and y; computed from layers.
     */
    private int centerX;
    private int centerY;

    /**
     * With alt set, stats come from table 3 at column variantIndex*3+phaseIndex; otherwise they
     * come from table 1 at column variantIndex. Rows 0 to 3 give the collision box offsets, row 4
     * the speed and row 5 the base health.
     */
    public MapActor(GameController level, TileMap[] layers, TileMap[] altLayers, int variantIndex, int x, int y, int facing, boolean alt, int phaseIndex) {
        super(1, x, y);
        this.state = 0;
        this.direction = (byte) facing;
        this.defaultDirection = (byte) facing;
        this.level = level;
        this.layers = layers;
        this.altLayers = altLayers;
        this.variant = (byte) variantIndex;
        this.phase = (byte) phaseIndex;
        if (alt) {
            this.offsetLeft = MapLoader.tileData[3][0][variantIndex * 3 + phaseIndex];
            this.offsetTop = MapLoader.tileData[3][1][variantIndex * 3 + phaseIndex];
            this.offsetRight = MapLoader.tileData[3][2][variantIndex * 3 + phaseIndex];
            this.offsetBottom = MapLoader.tileData[3][3][variantIndex * 3 + phaseIndex];
            this.rawSpeed = MapLoader.tileData[3][4][variantIndex * 3 + phaseIndex];
        } else {
            this.offsetLeft = MapLoader.tileData[1][0][variantIndex];
            this.offsetTop = MapLoader.tileData[1][1][variantIndex];
            this.offsetRight = MapLoader.tileData[1][2][variantIndex];
            this.offsetBottom = MapLoader.tileData[1][3][variantIndex];
            this.rawSpeed = MapLoader.tileData[1][4][variantIndex];
        }
        // 724/1024 is roughly 1/sqrt(2)
        this.diagonalSpeed = this.rawSpeed * 724 >> 10;
        // The weapon is created before the layers are checked, because the constructor may be
        // given null layers, and in that case the center is worked out later in setLayers.
        this.weapon = this.level.createActor(this.variant, this, alt, this.phase);
        if (alt) {
            this.baseHealth = (short) MapLoader.tileData[3][5][variantIndex * 3 + phaseIndex];
        } else {
            this.baseHealth = (short) MapLoader.tileData[1][5][variantIndex];
        }
        this.damageTaken = 0;
        // computeCenter indexes layers directly, so a null array defers it to setLayers; until
        // then centerX and centerY stay 0.
        if (this.layers != null) {
            this.computeCenter();
        }
        this.icon = ResourceManager.getInstance().effects;
    }

    private void finishTransition() {
        // Only acts once the reverse countdown of state -2 has dropped below zero.
        if (this.frameTick < 0) {
            if (this.queuedAction) {
                this.state = 2;
                this.queuedAction = false;
                // Checks the new state-2 row right away, so an empty row drops straight to idle.
                this.clampFrame();
            } else {
                this.state = 1;
            }
            this.frameTick = 0;
            this.direction = this.defaultDirection;
        }
    }

    /**
     * Sends the actor to idle once the current row is empty or frameTick has passed its last
     * frame. For example, a 4-frame row at 100 ticks per frame ends when frameTick reaches 400,
     * since 400 / 100 = 4 >= 4.
     */
    private void clampFrame() {
        int layerIndex = this.getLayerIndex();
        int row = ((this.state < 0 ? -this.state : this.state) + this.getFrameIndex());
        // The row is only an array index here, so computing it before the null check is harmless;
        // without layers nothing changes.
        if (this.layers == null || this.layers[layerIndex] == null) {
            return;
        }
        if (this.layers[layerIndex].tiles[row].length == 0
                || this.frameTick / this.getTicksPerFrame() >= this.layers[layerIndex].tiles[row].length) {
            this.state = 0;
            this.frameTick = 0;
            this.direction = this.defaultDirection;
        }
    }

    /**
     * The four passes take the state-0 row of each direction, in the same way getLayerIndex and
     * getFrameIndex would: i=0 is direction 0 (layer 2, row variant*14), i=1 is direction 1 (layer
     * 1, row variant*7), i=2 is direction 2 (layer 2, row variant*14+7) and i=3 is direction 3
     * (layer 0, row variant*7).
     */
    private void computeCenter() {
        int sumX = 0;
        int sumY = 0;
        int pointCount = 4;
        for (int i = 0; i < pointCount; i++) {
            int layerIndex;
            if (i == 3) {
                layerIndex = 0;
            } else if (i == 1) {
                layerIndex = 1;
            } else {
                layerIndex = 2;
            }
            int frameOffset;
            if (i != 2 && i != 0) {
                frameOffset = this.variant * 7;
            } else {
                frameOffset = this.variant * 7 << 1;
                if (i == 2) {
                    frameOffset += 7;
                }
            }
            // An empty row adds nothing but is still counted in the divide by pointCount, which
            // pulls the average toward zero.
            if (this.layers[layerIndex].tiles[frameOffset].length > 0) {
                int cx = this.layers[layerIndex].getX(frameOffset, 0);
                int cy = this.layers[layerIndex].getY(frameOffset, 0);
                // Converts tile pixels into world units: a pixel value is multiplied by 1024 and
                // divided by LevelMap.scale, the inverse of the scaling in draw.
                sumX += (cx << 10) / LevelMap.scale;
                sumY += (cy << 10) / LevelMap.scale;
            }
        }
        this.centerX = sumX / pointCount;
        this.centerY = sumY / pointCount;
    }

    /**
     * Needs non-null arrays that hold rows for all four directions, because computeCenter reads
     * them straight away.
     */
    public final void setLayers(TileMap[] layers, TileMap[] altLayers) {
        this.layers = layers;
        this.altLayers = altLayers;
        this.computeCenter();
    }

    public final void loadWeaponSprites() {
        if (this.weapon != null) {
            this.weapon.loadSprites();
        }
    }

    /**
     * Direction is set to 3 and defaultDirection is left alone, so advance in state 0 turns the
     * actor back to its previous default on the next tick.
     */
    protected void reset() {
        this.state = 0;
        this.damageTaken = 0;
        this.stunTimer = 0;
        this.direction = 3;
        this.reachedEnd = false;
        if (this.weapon != null) {
            this.weapon.dropTarget();
        }
        this.triggered = false;
        this.frameTick = 0;
        this.queuedAction = false;
        this.held = false;
    }

    public final boolean isReady() {
        return true;
    }

    /**
     * Tests a box 512 units to each side of the center against the camera.
     */
    public final boolean isOnScreen(Camera camera) {
        int cx = this.centerX + this.x;
        int cy = this.centerY + this.y;
        return camera.intersectsRect(cx - 512, cy - 512, cx + 512, cy + 512);
    }

    public final int getVariant() {
        return this.variant;
    }

    /**
     * Uses the state-0 row of the current direction, whatever the state, and its frame-0 anchor;
     * an empty row falls back to x itself.
     */
    public final int getPivotX() {
        int layerIndex = this.getLayerIndex();
        int frameIndex = this.getFrameIndex();
        int posX = 0;
        if (this.layers[layerIndex].tiles[frameIndex].length > 0) {
            posX = (this.layers[layerIndex].getX(frameIndex, 0) << 10) / LevelMap.scale;
        }
        return this.x + posX;
    }

    public final int getPivotY() {
        int layerIndex = this.getLayerIndex();
        int frameIndex = this.getFrameIndex();
        int posY = 0;
        if (this.layers[layerIndex].tiles[frameIndex].length > 0) {
            posY = (this.layers[layerIndex].getY(frameIndex, 0) << 10) / LevelMap.scale;
        }
        return this.y + posY;
    }

    public final int getMidX() {
        return this.centerX + this.x;
    }

    public final int getMidY() {
        return this.centerY + this.y;
    }

    /**
     * Same conversion as getPivotX, but for any layer, row and frame, so callers can place a
     * specific animation frame.
     */
    public final int getPixelXAt(int layerIndex, int row, int frameNumber) {
        int posX = 0;
        if (this.layers[layerIndex].tiles[row].length > 0) {
            posX = (this.layers[layerIndex].getX(row, frameNumber) << 10) / LevelMap.scale;
        }
        return this.x + posX;
    }

    public final int getPixelYAt(int layerIndex, int row, int frameNumber) {
        int posY = 0;
        if (this.layers[layerIndex].tiles[row].length > 0) {
            posY = (this.layers[layerIndex].getY(row, frameNumber) << 10) / LevelMap.scale;
        }
        return this.y + posY;
    }

    /**
     * Returns the bound width in raw tile pixels, not world units; advance converts it before use.
     */
    public final int getFrameWidth() {
        int layerIndex = this.getLayerIndex();
        int row = ((this.state < 0 ? -this.state : this.state) + this.getFrameIndex());
        int width = 0;
        if (this.layers[layerIndex].tiles[row].length > 0) {
            width = this.layers[layerIndex].getBoundWidth(row, 0);
        }
        return width;
    }

    public final int getFrameHeight() {
        int layerIndex = this.getLayerIndex();
        int row = ((this.state < 0 ? -this.state : this.state) + this.getFrameIndex());
        int height = 0;
        if (this.layers[layerIndex].tiles[row].length > 0) {
            height = this.layers[layerIndex].getBoundHeight(row, 0);
        }
        return height;
    }

    public final int getMinX() {
        return this.x;
    }

    public final int getMinY() {
        return this.y;
    }

    public final int getSortY() {
        return this.y;
    }

    /**
     * Hit-tests against the bounds of the frame currently shown, centered on its anchor, with the
     * max edges excluded. For example, an anchor at 5000 and a width of 2000 accepts px from 4000
     * up to but not including 6000.
     */
    public final boolean isInside(int px, int py) {
        int layerIndex = this.getLayerIndex();
        int row = ((this.state < 0 ? -this.state : this.state) + this.getFrameIndex());
        // getCurrentFrame returns -1 for an empty row, but both bounds are then forced to 0, so no
        // point can be inside.
        int frameNumber = this.getCurrentFrame(layerIndex, row);
        int left = this.getPixelXAt(layerIndex, row, frameNumber);
        int top = this.getPixelYAt(layerIndex, row, frameNumber);
        int width = 0;
        if (this.layers[layerIndex].tiles[row].length > 0) {
            width = (this.layers[layerIndex].getBoundWidth(row, frameNumber) << 10) / LevelMap.scale;
        }
        int height = 0;
        if (this.layers[layerIndex].tiles[row].length > 0) {
            height = (this.layers[layerIndex].getBoundHeight(row, frameNumber) << 10) / LevelMap.scale;
        }
        int minX = left - width / 2;
        int minY = top - height / 2;
        int maxX = left + width / 2;
        int maxY = top + height / 2;

        return px < maxX && px >= minX && py < maxY && py >= minY;
    }

    public final int getRemaining() {
        // Measured against getMaxHealth, not baseHealth, so a subclass decides the maximum.
        return this.getMaxHealth() - this.damageTaken;
    }

    public final boolean isAlive() {
        return this.getRemaining() > 0;
    }

    public abstract int getArmor();

    public abstract int getMaxHealth();

    protected abstract void onHit();

    protected abstract void onDefeated();

    /**
     * Hits are ignored while stunned. Armor is taken off first and the result floored at 0, and
     * defeat fires when the total first reaches the maximum, before onHit.
     */
    public void takeHit(int damage, Projectile projectile) {
        if (this.stunTimer > 0) {
            return;
        }

        // For example, 10 damage against 4 armor adds 6, while 10 against 12 armor adds 0, yet
        // onHit still fires.
        damage -= this.getArmor();
        if (damage < 0) {
            damage = 0;
        }

        int maxProg = this.getMaxHealth();
        // Once the total has reached the maximum, further hits run neither callback, so onDefeated
        // fires at most once until heal or reset lowers damageTaken.
        if (this.damageTaken < maxProg) {
            this.damageTaken += damage;
            if (this.damageTaken >= maxProg) {
                this.onDefeated();
            }
            this.onHit();
        }
    }

    public final void trigger() {
        // Only starts from idle, and restarts the switch-use row at tick 0 with the one-shot flag
        // cleared.
        if (this.state == 0) {
            this.state = 6;
            this.frameTick = 0;
            this.triggered = false;
        }
    }

    /**
     * Returns true whenever any damage was recorded, even when the amount is zero, and never goes
     * below zero; at full health it returns false.
     */
    public final boolean heal(int damage) {
        if (this.damageTaken > 0) {
            this.damageTaken -= damage;
            if (this.damageTaken < 0) {
                this.damageTaken = 0;
            }
            return true;
        }
        return false;
    }

    public final void stun(int duration) {
        // Each call adds 3000 ticks, so repeated stuns stack.
        this.stunTimer += 3000;
    }

    public final int getClip() {
        if (this.weapon != null) {
            return this.weapon.getClip();
        }
        return 0;
    }

    public final int getReserve() {
        if (this.weapon != null) {
            return this.weapon.getReserve();
        }
        return 0;
    }

    public final int getDirection() {
        return this.direction;
    }

    /**
     * Reads the state-5 row of the current direction, whatever the state, and returns the left
     * side of its frame-0 bounds relative to x, in world units.
     */
    public final int getLeftEdge() {
        int layerIndex = this.getLayerIndex();
        int row = 5 + this.getFrameIndex();
        return ((this.layers[layerIndex].getX(row, 0) - this.layers[layerIndex].getBoundWidth(row, 0) / 2) << 10) / LevelMap.scale;
    }

    public final int getTopEdge() {
        // Horizontal facings report no top edge; getEdgeDistance uses the left edge for them
        // instead.
        if (this.direction == 2 || this.direction == 0) {
            return 0;
        }
        int layerIndex = this.getLayerIndex();
        int row = 5 + this.getFrameIndex();
        // Measured relative to the top of the layer-2 box for the same row, so the result is the
        // vertical gap between this direction's box and the side-facing box.
        int edge = this.layers[layerIndex].getY(row, 0)
                - this.layers[layerIndex].getBoundHeight(row, 0) / 2
                - this.getSideRowTop();
        return (edge << 10) / LevelMap.scale;
    }

    /**
     * Uses layer 2 with the row index of the current direction; for directions 1 and 3 that block
     * sits at variant*7, so it is not the side-facing direction's own block.
     */
    private int getSideRowTop() {
        int row = 5 + this.getFrameIndex();
        return this.layers[2].getY(row, 0) - this.layers[2].getBoundHeight(row, 0) / 2;
    }

    public final int getEdgeDistance() {
        if (this.direction == 2 || this.direction == 0) {
            return Math.abs(this.getLeftEdge());
        }
        return Math.abs(this.getTopEdge());
    }

    public final int getSideTopOffsetY() {
        return (this.getSideRowTop() << 10) / LevelMap.scale;
    }

    public final int getCenterNegY() {
        return -this.centerY;
    }

    public final int getNegSideTopOffsetY() {
        return -this.getSideTopOffsetY();
    }

    public final long getSquaredDistance(int x, int y) {
        return this.squaredDistanceTo(x, y);
    }

    public final void setDirection(int direction, boolean force) {
        // During a transition, only the direction to return to changes unless force is set, so the
        // visible facing is kept until finishTransition or the next default branch of advance.
        if (this.state == 2 || this.state == -2) {
            this.defaultDirection = (byte) direction;
            if (force) {
                this.direction = (byte) direction;
            }
        } else {
            this.direction = (byte) direction;
            this.defaultDirection = (byte) direction;
        }
    }

    public final int getBaseSpeed() {
        return this.rawSpeed;
    }

    public final int getState() {
        return this.state;
    }

    public final int getDiagonalSpeed() {
        return this.diagonalSpeed;
    }

    public final Actor getWeapon() {
        return this.weapon;
    }

    /**
     * State 4 never counts as finished. State 3 finishes one tick before its row has fully played;
     * other states finish as soon as the weapon is idle.
     */
    public final boolean hasFinished() {
        // The state-4 check comes before the weapon check, so a play-once state never counts as
        // finished, even without a weapon.
        if (this.state == 4) {
            return false;
        }
        if (this.weapon == null) {
            return true;
        }
        if (this.weapon.isIdle()) {
            if (this.state == 3) {
                int layerIndex = this.getLayerIndex();
                int row = ((this.state < 0 ? -this.state : this.state) + this.getFrameIndex());
                int elapsed = this.frameTick;
                int frameCount = this.layers[layerIndex].tiles[row].length;
                int totalTime = frameCount * this.getTicksPerFrame();
                // For example, 4 frames at 100 ticks per frame give 400, so this is true from
                // frameTick 399.
                return elapsed >= totalTime - 1;
            }
            return true;
        }
        return false;
    }

    public final void setHeld(boolean held) {
        this.held = held;
        // Starting from idle, the reverse transition begins at the last tick of its row. Since
        // state -2 uses 100 ticks per frame, 3 frames give 299, which counts down to below zero
        // after 300 ticks.
        if (this.state == 0) {
            this.state = -2;
            int layerIndex = this.getLayerIndex();
            int row = ((this.state < 0 ? -this.state : this.state) + this.getFrameIndex());
            int frameCount = this.layers[layerIndex].tiles[row].length;
            this.frameTick = frameCount * this.getTicksPerFrame() - 1;
            // Normally does nothing here; it only ends the transition at once for an empty row,
            // where 0 * 100 - 1 leaves frameTick at -1.
            this.finishTransition();
        } else if (this.state == 2) {
            // Keeps frameTick, so the forward transition reverses from the frame it had reached.
            this.state = -2;
            this.finishTransition();
        } else {
            // Any other state switches straight to moving, so the held flag set above then affects
            // the frame speed.
            this.state = 1;
            this.frameTick = 0;
        }
    }

    public final void release() {
        this.held = false;
        if (this.state == 0) {
            return;
        }
        if (this.state == 3) {
            // Leaves frameTick unchanged; every path that later plays a state sets it again first.
            this.state = 0;
            return;
        }
        if (this.state == -2) {
            // A release during the reverse transition is remembered, and finishTransition starts
            // state 2 once the countdown ends.
            this.queuedAction = true;
            return;
        }
        this.state = 2;
        this.frameTick = 0;
        // Ends the transition at once if the state-2 row is empty.
        this.clampFrame();
    }

    /**
     * Moves are only allowed in state 1. Each returns true when the move was blocked or clamped,
     * in which case the actor is snapped against the limit instead of moved by the full distance,
     * and false after a free move.
     */
    public final boolean moveLeft(int distance) {
        if (this.state != 1) {
            return false;
        }

        // The box offsets from the stat table give the half extents around x and y.
        int halfWidth = (this.offsetRight - this.offsetLeft) >> 1;
        int halfHeight = (this.offsetBottom - this.offsetTop) >> 1;
        int leftEdge = this.x - halfWidth;
        int topEdge = this.y - halfHeight;
        int bottomEdge = this.y + halfHeight;
        int destX = leftEdge - distance;

        // Going past the world's left edge puts the box flush with 0.
        if (destX < 0) {
            this.x = halfWidth;
            return true;
        }

        // Probes along both the top and bottom box edges, so an obstacle that touches either
        // corner line stops the move.
        boolean collision = this.level.checkCollision(collisionOut, leftEdge, topEdge, destX, topEdge, true)
                || this.level.checkCollision(collisionOut, leftEdge, bottomEdge, destX, bottomEdge, true);

        if (collision) {
            // Puts the left side just past the reported hit x, one 1024/LevelMap.scale step plus 1
            // to the right of it.
            this.x = collisionOut[0] + 1024 / LevelMap.scale + 1 + halfWidth;
            return true;
        }

        this.x -= distance;
        return false;
    }

    public final boolean moveRight(int distance) {
        if (this.state != 1) {
            return false;
        }

        int halfWidth = (this.offsetRight - this.offsetLeft) >> 1;
        int halfHeight = (this.offsetBottom - this.offsetTop) >> 1;
        int topEdge = this.y - halfHeight;
        int rightEdge = this.x + halfWidth;
        int bottomEdge = this.y + halfHeight;
        int destX = rightEdge + distance;

        // The right limit comes from getWorldWidth, and moveDown below uses getWorldHeight as its
        // bottom limit.
        if (destX >= this.level.getWorldWidth()) {
            this.x = this.level.getWorldWidth() - 1 - halfWidth;
            return true;
        }

        boolean collision = this.level.checkCollision(collisionOut, rightEdge, topEdge, destX, topEdge, true)
                || this.level.checkCollision(collisionOut, rightEdge, bottomEdge, destX, bottomEdge, true);

        if (collision) {
            // Puts the right side one unit short of the reported hit x.
            this.x = collisionOut[0] - 1 - halfWidth;
            return true;
        }

        this.x += distance;
        return false;
    }

    public final boolean moveUp(int distance) {
        if (this.state != 1) {
            return false;
        }

        int halfWidth = (this.offsetRight - this.offsetLeft) >> 1;
        int halfHeight = (this.offsetBottom - this.offsetTop) >> 1;
        int leftEdge = this.x - halfWidth;
        int topEdge = this.y - halfHeight;
        int rightEdge = this.x + halfWidth;
        int destY = topEdge - distance;

        if (destY < 0) {
            this.y = halfHeight;
            return true;
        }

        // Same scheme as the horizontal moves, but probing down the left and right edges and
        // reading the hit y from index 1.
        boolean collision = this.level.checkCollision(collisionOut, leftEdge, topEdge, leftEdge, destY, true)
                || this.level.checkCollision(collisionOut, rightEdge, topEdge, rightEdge, destY, true);

        if (collision) {
            this.y = collisionOut[1] + 1024 / LevelMap.scale + 1 + halfHeight;
            return true;
        }

        this.y -= distance;
        return false;
    }

    public final boolean moveDown(int distance) {
        if (this.state != 1) {
            return false;
        }

        int halfWidth = (this.offsetRight - this.offsetLeft) >> 1;
        int halfHeight = (this.offsetBottom - this.offsetTop) >> 1;
        int leftEdge = this.x - halfWidth;
        int bottomEdge = this.y + halfHeight;
        int rightEdge = this.x + halfWidth;
        int destY = bottomEdge + distance;

        if (destY >= this.level.getWorldHeight()) {
            this.y = this.level.getWorldHeight() - 1 - halfHeight;
            return true;
        }

        boolean collision = this.level.checkCollision(collisionOut, leftEdge, bottomEdge, leftEdge, destY, true)
                || this.level.checkCollision(collisionOut, rightEdge, bottomEdge, rightEdge, destY, true);

        if (collision) {
            // Puts the bottom side one unit above the reported hit y.
            this.y = collisionOut[1] - 1 - halfHeight;
            return true;
        }

        this.y += distance;
        return false;
    }

    public void fire() {
        if (this.state == 4) {
            return;
        }
        if (this.weapon == null) {
            return;
        }

        // A direction that differs from the default only happens during a transition with an
        // unforced setDirection, so firing waits until the facing returns.
        boolean dirChanged = this.direction != this.defaultDirection;
        if (dirChanged) {
            return;
        }
        this.weapon.fire();
    }

    public final void stopAiming() {
        if (this.weapon == null) {
            return;
        }
        this.weapon.stopAiming();
        // Idle is forced after the weapon stops, even mid-transition.
        this.state = 0;
    }

    public final boolean isAiming() {
        if (this.weapon == null) {
            return false;
        }
        return this.weapon.isAiming();
    }

    public final void setShooting(boolean suspended) {
        if (suspended) {
            // State 3 plays from tick 0 until hasFinished reports the row done and advance returns
            // to idle.
            this.state = 3;
        } else {
            this.state = 0;
        }
        this.frameTick = 0;
    }

    public final void cancelAim() {
        if (this.weapon != null) {
            this.weapon.cancelAim();
        }
    }

    /**
     * Counts frameTick up for states zero and above and down for negative ones, then runs the work
     * for the current state. State 4 returns early, which freezes both the stun countdown and the
     * weapon updates.
     */
    public void advance(int ticks) {
        if (this.state >= 0) {
            this.frameTick += ticks;
        } else {
            this.frameTick -= ticks;
        }

        if (this.state == 4) {
            if (this.reachedEnd) {
                return;
            }
            int layerIndex = this.getLayerIndex();
            int row = ((this.state < 0 ? -this.state : this.state) + this.getFrameIndex());
            int frameNumber = this.frameTick / this.getTicksPerFrame();
            // Once past the last frame, reachedEnd stops any further checks; getCurrentFrame keeps
            // drawing the last frame.
            if (frameNumber >= this.layers[layerIndex].tiles[row].length) {
                this.reachedEnd = true;
            }
            return;
        }

        if (this.stunTimer > 0) {
            this.stunTimer -= ticks;
            if (this.stunTimer < 0) {
                this.stunTimer = 0;
            }
        }

        if (this.weapon != null) {
            // The weapon receives this actor's position on every tick outside state 4.
            this.weapon.update(ticks, this.x, this.y);
        }

        // State 6 fires its cell change once, on reaching half the row, and sets triggered so
        // later ticks do not fire it again; it goes back to idle when the row ends.
        if (this.state == 6 && !this.triggered) {
            int layerIndex = this.getLayerIndex();
            int row = ((this.state < 0 ? -this.state : this.state) + this.getFrameIndex());
            int frameNumber = this.frameTick / this.getTicksPerFrame();
            if (frameNumber >= this.layers[layerIndex].tiles[row].length / 2) {
                this.triggered = true;
                // The point given to activateSwitchesAt lies one frame width or height away in the
                // facing direction, converted from tile pixels to world units.
                if (this.direction == 0) {
                    this.level.activateSwitchesAt(this.x + (this.getFrameWidth() << 10) / LevelMap.scale, this.y);
                } else if (this.direction == 2) {
                    this.level.activateSwitchesAt(this.x - (this.getFrameWidth() << 10) / LevelMap.scale, this.y);
                } else if (this.direction == 3) {
                    this.level.activateSwitchesAt(this.x, this.y - (this.getFrameHeight() << 10) / LevelMap.scale);
                } else if (this.direction == 1) {
                    this.level.activateSwitchesAt(this.x, this.y + (this.getFrameHeight() << 10) / LevelMap.scale);
                }
            }
        } else if (this.state == 6 && this.triggered) {
            int layerIndex = this.getLayerIndex();
            int row = ((this.state < 0 ? -this.state : this.state) + this.getFrameIndex());
            int frameNumber = this.frameTick / this.getTicksPerFrame();
            if (frameNumber >= this.layers[layerIndex].tiles[row].length) {
                this.state = 0;
                this.frameTick = 0;
                this.triggered = false;
            }
        }

        // States 2 and -2 check whether their row or countdown has ended; state 3 waits for
        // hasFinished.
        if (this.state == 2) {
            this.clampFrame();
        } else if (this.state == -2) {
            this.finishTransition();
        } else if (this.state == 3) {
            if (this.hasFinished()) {
                this.state = 0;
                this.frameTick = 0;
            }
        } else {
            // For idle, moving and switch use, the facing snaps back to the default on every tick.
            this.direction = this.defaultDirection;
        }
    }

    protected final int getLayerIndex() {
        // Directions 3 and 1 have their own layers, and both horizontal directions share layer 2.
        if (this.direction == 3) {
            return 0;
        }
        if (this.direction == 1) {
            return 1;
        }
        return 2;
    }

    protected final int getFrameIndex() {
        // Each direction block holds 7 rows, one per state value 0 to 6. Horizontal directions use
        // two blocks in layer 2: for variant 1, direction 0 starts at row 14 and direction 2 at
        // row 21, so state 3 facing direction 2 reads row 24.
        if (this.direction == 2 || this.direction == 0) {
            return (this.variant * 7 << 1) + (this.direction == 2 ? 7 : 0);
        }
        return this.variant * 7;
    }

    protected final int getTicksPerFrame() {
        // Idle and unheld moving run at 200 ticks per frame; all other states, and held moving,
        // run at 100.
        if ((this.state == 1 && !this.held) || this.state == 0) {
            return 200;
        }
        return 100;
    }

    protected final int getCurrentFrame(int layerIndex, int row) {
        int frameNumber = this.frameTick / this.getTicksPerFrame();
        // State 4 plays once and then holds. For example, 5 frames at frameTick 1300 and 100 ticks
        // per frame gives frame 13, which is clamped to 4; an empty row gives -1.
        if (this.state == 4) {
            int frameCount = this.layers[layerIndex].tiles[row].length;
            int lastFrame = frameCount - 1;
            return frameNumber > lastFrame ? lastFrame : frameNumber;
        }
        int totalFrames = this.layers[layerIndex].tiles[row].length;
        if (totalFrames > 0) {
            // Other states loop: 5 frames at frameTick 1300 and 200 ticks per frame give frame 6,
            // and 6 % 5 = 1.
            return frameNumber % totalFrames;
        }
        return -1;
    }

    public final void draw(Graphics graphics, Camera camera, int flags) {
        // Positions are fixed point with 1024 per tile unit; multiplying by LevelMap.scale, adding
        // 512 and shifting by 10 rounds to the nearest screen pixel, then 88 and 104 shift the
        // camera point to that screen spot.
        int screenX = ((this.x - camera.getX()) * LevelMap.scale + 512 >> 10) + 88;
        int screenY = ((this.y - camera.getY()) * LevelMap.scale + 512 >> 10) + 104;

        // blink while stunned
        if (this.stunTimer > 0 && (this.stunTimer / 250 & 1) > 0) {
            return;
        }

        int layerIndex = this.getLayerIndex();
        int row = ((this.state < 0 ? -this.state : this.state) + this.getFrameIndex());
        int frameNumber = this.getCurrentFrame(layerIndex, row);
        // A -1 from getCurrentFrame, meaning an empty row, draws nothing.
        if (frameNumber >= 0) {
            // The frame is drawn from altLayers, while its bounds and anchors come from layers.
            this.altLayers[layerIndex].drawTile(graphics, row, frameNumber, flags, screenX, screenY, 1);
        }
    }

    public final void drawAim(Graphics graphics, Camera camera) {
        if (this.weapon != null) {
            // The weapon gets the actor's current facing, which may differ from the default during
            // a transition.
            this.weapon.draw(graphics, camera, this.direction);
        }
    }

    static {
        collisionOut = new int[2];
    }
}
