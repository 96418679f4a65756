/**
 * Square exit area whose box is inset by one unit from each edge, so size 16 covers offsets 1 to
 * 15; it stores two values narrowed to short, returned as getMessageId (targetX) and getBonus
 * (targetY).
 */
public final class Exit extends Sprite {
    private short targetX, targetY;

    public Exit(int x, int y, int size, int targetX, int targetY) {
        super(4, x, y);
        offsetLeft = 1;
        offsetTop = 1;
        offsetRight = size-1;
        offsetBottom = size-1;

        this.targetX = (short) targetX;
        this.targetY = (short) targetY;
    }

    public final int getPivotX() {
        return getCenterX();
    }

    public final int getPivotY() {
        return getCenterY();
    }

    public final int getBonus() {
        return targetY;
    }

    public final int getMessageId() {
        return targetX;
    }
}
