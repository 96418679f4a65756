/**
 * Holds a view position that eases toward a target while staying inside the map: the constructor
 * and setTarget clamp their points so x+offsetLeft stays at least 0 and x+offsetRight at most
 * mapWidth, and likewise vertically. advance moves the view in 16 ms slices through easeToTarget,
 * which clamps again. The step cap speed is static and is read from MapLoader.tileData on each
 * construction, so MapLoader.load must run first and all cameras share the latest value.
 */
public final class Camera extends Sprite {
    private static int speed;
    private int targetX, targetY, frameAccumulator;
    private int minX, minY, mapWidth, mapHeight;

    public Camera(int x, int y, int offsetLeft, int offsetTop, int offsetRight,
            int offsetBottom, int unusedParam0, int unusedParam1, int mapWidth, int mapHeight) {
        super(0, x, y);

        this.offsetLeft = offsetLeft;
        this.offsetTop = offsetTop;
        this.offsetRight = offsetRight;
        this.offsetBottom = offsetBottom;
        minX = 0;
        minY = 0;
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        speed = MapLoader.tileData[0][4][0];
        if (this.x + this.offsetLeft<minX) {
            this.x = minX - this.offsetLeft;
        }
        if (this.x + this.offsetRight>this.mapWidth) {
            this.x = this.mapWidth - this.offsetRight;
        }
        if (this.y + this.offsetTop<minY) {
            this.y = minY - this.offsetTop;
        }
        if (this.y + this.offsetBottom>this.mapHeight) {
            this.y = this.mapHeight - this.offsetBottom;
        }
    }

    /**
     * Pivot is the origin rather than the centre used by Exit and Pickup.
     */
    public final int getPivotX() {
        return 0;
    }

    public final int getPivotY() {
        return 0;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
        if (this.targetX + offsetLeft<minX) {
            this.targetX = minX - offsetLeft;
        }
        if (this.targetX + offsetRight>mapWidth) {
            this.targetX = mapWidth - offsetRight;
        }
        if (this.targetY + offsetTop<minY) {
            this.targetY = minY - offsetTop;
        }
        if (this.targetY + offsetBottom>mapHeight) {
            this.targetY = mapHeight - offsetBottom;
        }
    }

    private void easeToTarget(int elapsed) {
        if (elapsed>speed) {
            elapsed = speed;
        }
        // Moves elapsed/250 of the remaining gap with truncating integer division: a gap of 100
        // with a 16 ms slice gives 1600/250 = 6, while any gap below 16 gives 0 for a full slice.
        x+= (targetX - x) * elapsed / 250;
        y+= (targetY - y) * elapsed / 250;
        if (x + offsetLeft<minX) {
            x = minX - offsetLeft;
        }
        if (x + offsetRight>mapWidth) {
            x = mapWidth - offsetRight;
        }
        if (y + offsetTop<minY) {
            y = minY - offsetTop;
        }
        if (y + offsetBottom>mapHeight) {
            y = mapHeight - offsetBottom;
        }

    }

    public final void advance(int elapsed) {
        // step in fixed 16 ms slices, then flush a remainder that is close to empty or full
        for (frameAccumulator+= elapsed; frameAccumulator>16;
        frameAccumulator-= 16) {
            easeToTarget(16);
        }
        // Remainders below 4 or above 12 ms are applied now, and 4 to 12 ms carry into the next
        // call. Because the loop stops at 16, an exact 16 is flushed here. Example: 35 ms steps
        // twice and leaves 3, which is flushed; 40 ms leaves 8, which is kept.
        if (frameAccumulator<4
                ||16 - frameAccumulator<4) {
            easeToTarget(frameAccumulator);
            frameAccumulator = 0;
        }
    }
}
