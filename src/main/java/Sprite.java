/**
 * Abstract positioned object whose bounding box is stored as offsets from x, y, with subclasses
 * defining the pivot point used for distance checks. contains treats the left and top edges as
 * inside and the right and bottom edges as outside. intersects and intersectsRect compare the
 * other box's far edge with >=, so boxes that only touch at this sprite's near edge count as
 * overlapping. Distances are computed in long arithmetic so that large coordinates do not overflow
 * int.
 */
public abstract class Sprite {

    protected int x;

    protected int y;

    protected int offsetLeft;

    protected int offsetTop;

    protected int offsetRight;

    protected int offsetBottom;

    public Sprite(int type, int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public final int getCenterX() {
        return x + (offsetRight + offsetLeft) / 2;
    }

    public final int getCenterY() {
        return y + (offsetBottom + offsetTop) / 2;
    }

    public abstract int getPivotX();

    public abstract int getPivotY();

    public final int getLeft() {
        return offsetLeft;
    }

    public final int getRight() {
        return offsetRight;
    }

    public final int getTop() {
        return offsetTop;
    }

    public final int getBottom() {
        return offsetBottom;
    }

    public final int getWidth() {
        return offsetRight - offsetLeft;
    }

    public final int getHeight() {
        return offsetBottom - offsetTop;
    }

    public final void setX(int newX) {
        x = newX;
    }

    public final void setY(int newY) {
        y = newY;
    }

    public final boolean contains(int pointX, int pointY) {
        return pointX < offsetRight + x && pointX >= offsetLeft + x && pointY < offsetBottom + y && pointY >= offsetTop + y;
    }

    public final boolean intersects(Sprite other) {
        return other.offsetLeft + other.x < offsetRight + x && other.offsetRight + other.x >= offsetLeft + x && other.offsetTop + other.y < offsetBottom + y && other.offsetBottom + other.y >= offsetTop + y;
    }

    public final boolean intersectsRect(int left, int top, int right, int bottom) {
        return left < offsetRight + x && right >= offsetLeft + x && top < offsetBottom + y && bottom >= offsetTop + y;
    }

    /**
     * The squared length is shifted down by 10 before the fixed-point root, which scales it back
     * up, so the result is the length, e.g. 320,0 gives 320.
     */
    public static int distance(int dx, int dy) {
        // Squaring in long keeps values such as 50000 from overflowing int before the shift.
        return MathUtil.fixedSqrt((int)((long)dx * (long)dx + (long)dy * (long)dy >> 10));
    }

    public final long squaredDistanceTo(int targetX, int targetY) {
        int pivotX = this.getPivotX();
        int pivotY = this.getPivotY();
        int dx = pivotX - targetX;
        int dy = pivotY - targetY;
        // Returns the squared distance, so comparing it with a squared radius avoids a square
        // root.
        return (long)dx * (long)dx + (long)dy * (long)dy;
    }
}
