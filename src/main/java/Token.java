/**
 * Square sprite of the given size with its box starting at x, y and its pivot at the box centre;
 * it carries a kind narrowed to byte, a value narrowed to short and exposed as the message id, and
 * a flag reported by isLocked.
 */
public final class Token extends Sprite {

    private byte kind;

    private short value;

    private boolean active;

    public Token(int x, int y, int size, int kind, int value, boolean active) {
        super(4, x, y);
        this.offsetLeft = 0;
        this.offsetTop = 0;
        this.offsetRight = size;
        this.offsetBottom = size;
        this.kind = (byte)kind;
        this.value = (short)value;
        this.active = active;
    }

    public final int getPivotX() {
        return this.getCenterX();
    }

    public final int getPivotY() {
        return this.getCenterY();
    }

    public final int getKind() {
        return kind;
    }

    public final int getMessageId() {
        return value;
    }

    public final boolean isLocked() {
        return active;
    }
}
