import javax.microedition.lcdui.Graphics;

/**
 * A building placed by the level (object type 3), drawn from a row of the buildings sheet over a
 * box whose corner is at x,y; the level marks the box as wall. A building with hit points can be
 * shot down: its box is then cleared from the wall layer and an explosion plays. A toggleable one
 * is also used by the player's action key and aimed at by the player's soldiers. Once toggled or
 * destroyed it is disabled and shows the next row of the sheet. Either way, the level's exit
 * triggers and coins under its box are then counted as reached.
 */
public final class Switch extends Sprite implements Viewport {
    private GameController level;
    private TileMap sheet;
    private int row;
    private int hitPoints;
    private int maxHitPoints;
    private int delay;
    private boolean toggleable;
    private boolean enabled;
    private int timer;
    /**
     * Level values 5, 6 and 8 to 11 are kept as given; nothing reads them.
     */
    private int value5, value6, value8, value9, value10, value11;

    /**
     * x, y, width and height are world units. delay (ms) is passed on when the box is reported to
     * the level, which waits that long before ending it or showing a coin's message.
     */
    public Switch(GameController level, TileMap sheet, int row, int x, int y, int width, int height, int hitPoints, int delay, int value5, int value6, boolean toggleable, int value8, int value9, int value10, int value11, boolean enabled) {
        // The box runs from x,y to x+width,y+height, so the offsets are measured from the corner,
        // not the centre.
        super(2, x, y);
        this.offsetLeft = 0;
        this.offsetTop = 0;
        this.offsetRight = width;
        this.offsetBottom = height;
        this.level = level;
        this.sheet = sheet;
        this.row = row;
        this.hitPoints = hitPoints;
        // Keeps the starting value so drawOverlay can show the share of damage taken.
        this.maxHitPoints = hitPoints;
        this.delay = delay;
        this.value5 = value5;
        this.value6 = value6;
        this.toggleable = toggleable;
        this.value8 = value8;
        this.value9 = value9;
        this.value10 = value10;
        this.value11 = value11;
        this.enabled = enabled;
    }

    public final int getPivotX() {
        // The box centre serves as the pivot, the same point used for aim.
        return this.getCenterX();
    }

    public final int getPivotY() {
        return this.getCenterY();
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isToggleable() {
        return this.toggleable;
    }

    public final boolean containsPoint(int px, int py) {
        return this.contains(px, py);
    }

    public final void toggle() {
        // Neither enabled nor toggleable is checked here, so every call reports the box to the
        // level again.
        this.enabled = false;
        this.level.collectTouched(this, this.delay);
    }

    public final void update(int elapsed) {
        this.timer += elapsed;
    }

    /**
     * Buildings are drawn in the first pass, behind the actors. A projectile stopped by a wall only
     * hits objects that are not ready, which is how shots that reach the building's wall damage it.
     */
    public final boolean isReady() {
        return false;
    }

    /**
     * The box is widened by the drawn frame's size, so a picture that reaches past the box still
     * shows when only that part is on screen.
     */
    public final boolean isOnScreen(Camera camera) {
        int shownRow = this.currentRow();
        if (shownRow < 0) {
            return false;
        }
        // Converts the frame size from pixels to world units: a 32-pixel frame at scale 16 widens
        // the box by 2048 on each side.
        int marginX = (this.sheet.getBoundWidth(shownRow, 0) << 10) / LevelMap.scale;
        int marginY = (this.sheet.getBoundHeight(shownRow, 0) << 10) / LevelMap.scale;
        return camera.intersectsRect(this.x - marginX, this.y - marginY, this.x + this.offsetRight + marginX, this.y + this.offsetBottom + marginY);
    }

    public final boolean isInside(int px, int py) {
        return this.contains(px, py);
    }

    public final long getSquaredDistance(int px, int py) {
        return this.squaredDistanceTo(px, py);
    }

    /**
     * Only a standing building with hit points left can be damaged.
     */
    public final boolean isAlive() {
        return this.hitPoints > 0;
    }

    public final int getMinX() {
        return this.x;
    }

    public final int getMinY() {
        return this.y;
    }

    /**
     * The centre of the box is where soldiers aim.
     */
    public final int getMidX() {
        return this.getCenterX();
    }

    public final int getMidY() {
        return this.getCenterY();
    }

    /**
     * When the hit points run out the building is destroyed: its box stops being wall, an
     * explosion plays at its centre, and whatever lies under it is reported to the level.
     */
    public final void takeHit(int damage, Projectile projectile) {
        // A building already at zero is not destroyed a second time.
        if (this.hitPoints <= 0) {
            return;
        }
        this.hitPoints -= damage;
        if (this.hitPoints <= 0) {
            // Clamped so damage beyond the remaining hit points leaves exactly 0, and isAlive
            // turns false.
            this.hitPoints = 0;
            this.enabled = false;
            // Order: the walls are cleared, the explosion plays, then the box is reported. This
            // happens once, since hitPoints is now 0.
            this.level.clearWalls(this.x, this.y, this.offsetRight, this.offsetBottom, false);
            this.level.addEffect(0, this.getCenterX(), this.getCenterY());
            this.level.collectTouched(this, this.delay);
        }
    }

    /**
     * Sorted by the bottom edge of the box.
     */
    public final int getSortY() {
        return this.y + this.offsetBottom;
    }

    /**
     * Row row while enabled, the next row once toggled or destroyed; -1 when that row does not
     * exist or has no frames.
     */
    private int currentRow() {
        int shownRow = this.row;
        if (!this.enabled) {
            // A disabled building uses the row after its own; if the sheet lacks that row, nothing
            // is shown.
            shownRow++;
        }
        // Catches both a missing row and an empty one, so drawAnimated is never given a row
        // without frames.
        if (shownRow >= this.sheet.tiles.length || this.sheet.tiles[shownRow].length == 0) {
            return -1;
        }
        return shownRow;
    }

    public final void drawItem(Graphics g, Camera camera) {
        int shownRow = this.currentRow();
        if (shownRow < 0) {
            return;
        }
        // world to screen: fixed-point scale (10 fractional bits), centred on the screen; the
        // frame is placed at the centre of the box and steps every 200 ms.
        int vx = (((this.getCenterX() - camera.getX()) * LevelMap.scale + 512) >> 10) + 88;
        int vy = (((this.getCenterY() - camera.getY()) * LevelMap.scale + 512) >> 10) + 104;
        // timer counts from creation, so the frame index keeps rising every 200 ms.
        this.sheet.drawAnimated(g, shownRow, this.timer / 200, vx, vy, 1);
    }

    /**
     * A damaged building still standing shows the hit points left with the icon pair the player's
     * piece uses for its cooldown: icon 12 is revealed from the bottom up in proportion, above the
     * middle of the box's top edge.
     */
    public final void drawOverlay(Graphics g, Camera camera) {
        // Neither an undamaged building nor a destroyed one shows the bar.
        if (this.hitPoints > 0 && this.hitPoints < this.maxHitPoints) {
            TileMap icon = ResourceManager.getInstance().effects;
            int iconWidth = icon.getBoundWidth(12, 0);
            int iconHeight = icon.getBoundHeight(12, 0);
            // Worked example: max 10, 4 left and a 16-pixel icon give 6 * 16 / 10 = 9 rows hidden
            // at the top.
            int hidden = (this.maxHitPoints - this.hitPoints) * iconHeight / this.maxHitPoints;
            int tx = (((this.getCenterX() - camera.getX()) * LevelMap.scale + 512) >> 10) + 88 - iconWidth / 2;
            // The icon's bottom sits on the box's top edge.
            int ty = (((this.y - camera.getY()) * LevelMap.scale + 512) >> 10) + 104 - iconHeight;
            // Icon 13 is drawn in full behind the partly shown icon 12.
            icon.drawAnimated(g, 13, 0, tx, ty, 0);
            // The clip starts below the hidden rows, so more of icon 12 shows the more hit points
            // remain.
            g.setClip(0, ty + hidden, 176, iconHeight);
            icon.drawAnimated(g, 12, 0, tx, ty, 0);
            // Restores the full 176 by 208 screen clip for the drawing that follows.
            g.setClip(0, 0, 176, Constants.SCREEN_HEIGHT);
        }
    }
}
