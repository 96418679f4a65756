public final class Trigger extends Sprite {
    private short score, messageId;
    private byte group, kind;

    /**
     * Note the parameter order: kind comes before group.
     */
    public Trigger(int x, int y, int size, int score, int messageId,
            int kind, int group) {
        super(4, x, y);
        offsetLeft = 1;
        offsetTop = 1;
        offsetRight = size-1;
        offsetBottom = size-1;

        this.score = (short) score;
        this.messageId = (short) messageId;
        // Kind and group are narrowed to byte, so only -128..127 survive; score and message id are
        // narrowed to short.
        this.kind = (byte) kind;
        this.group = (byte) group;
    }

    public final int getPivotX() {
        return getCenterX();
    }

    public final int getPivotY() {
        return getCenterY();
    }

    public final int getGroup() {
        return group;
    }

    public final int getKind() {
        return kind;
    }

    public final int getScore() {
        return score;
    }

    public final int getMessageId() {
        return messageId;
    }
}
