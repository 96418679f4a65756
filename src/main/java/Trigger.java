public final class Trigger extends Sprite {
    private short startX, startY;
    private byte stepX, stepY;

    /**
     * Note the parameter order: stepY comes before stepX.
     */
    public Trigger(int x, int y, int size, int startX, int startY,
            int stepY, int stepX) {
        super(4, x, y);
        offsetLeft = 1;
        offsetTop = 1;
        offsetRight = size-1;
        offsetBottom = size-1;

        this.startX = (short) startX;
        this.startY = (short) startY;
        // Steps are narrowed to byte, so only -128..127 survive; starts are narrowed to short.
        this.stepY = (byte) stepY;
        this.stepX = (byte) stepX;
    }

    public final int getPivotX() {
        return getCenterX();
    }

    public final int getPivotY() {
        return getCenterY();
    }

    public final int getStepX() {
        return stepX;
    }

    public final int getStepY() {
        return stepY;
    }

    public final int getStartX() {
        return startX;
    }

    public final int getStartY() {
        return startY;
    }
}
