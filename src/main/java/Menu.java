import javax.microedition.lcdui.Graphics;

/**
 * Text box: the text is word-wrapped to the box width with the BitmapFont, drawn clipped to the
 * box and scrolled vertically, by pixels, within the height of the wrapped text.
 */
public final class Menu {
    private BitmapFont font;
    /** Each line is centred horizontally in the box instead of starting at its left edge. */
    private boolean centered;
    /** Text shorter than the box is centred vertically in it instead of starting at its top. */
    private boolean centeredVertically;
    private int x;
    private int y;
    private int width;
    private int height;
    /** Extra pixels between two lines, added to the font's line height. */
    private int spacing;
    private char[][] lines;
    /** Scroll offset in thousandths of a pixel, so slow speeds still move over short frames. */
    private int scroll;

    public Menu() {
    }

    public final void init(BitmapFont font, boolean centered, boolean centeredVertically) {
        this.font = font;
        this.centered = centered;
        this.centeredVertically = centeredVertically;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getY() {
        return this.y;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Wraps the text to the current width and scrolls back to the start; null clears the box.
     */
    public final void setText(char[] text) {
        // Wrapping uses the width at the time of this call; a later setWidth does not rewrap the
        // text.
        this.lines = text != null ? this.font.wrapText(text, ' ', this.width) : null;
        this.scroll = 0;
    }

    /**
     * Height of the wrapped text in pixels: the lines plus the spacing between them.
     */
    public final int getTextHeight() {
        if (this.lines == null || this.lines.length == 0) {
            return 0;
        }

        // No spacing follows the last line: 3 lines of height 10 with spacing 2 give 34.
        return this.lines.length * (this.font.getSheet().getLineHeight() + this.spacing) - this.spacing;
    }

    /**
     * Largest scroll offset in pixels: the part of the text that does not fit in the box.
     */
    private int getMaxScroll() {
        int max = this.getTextHeight() - this.height;
        return max > 0 ? max : 0;
    }

    private void clampScroll() {
        // scroll is in thousandths, so the pixel limit is scaled up: a 30-pixel overflow caps
        // scroll at 30000.
        if (this.scroll > this.getMaxScroll() * 1000) {
            this.scroll = this.getMaxScroll() * 1000;
        }

        if (this.scroll < 0) {
            this.scroll = 0;
        }
    }

    /**
     * Moves towards the start of the text by speed pixels per second over dt milliseconds.
     */
    public final void scrollUp(int speed, int dt) {
        // Pixels per second times milliseconds gives thousandths of a pixel: 20 px/s over 50 ms
        // moves 1000, one pixel.
        this.scroll -= speed * dt;
        this.clampScroll();
    }

    /**
     * Moves towards the end of the text by speed pixels per second over dt milliseconds.
     */
    public final void scrollDown(int speed, int dt) {
        this.scroll += speed * dt;
        this.clampScroll();
    }

    public final boolean hasUp() {
        // Only whole pixels count, so a scroll under 1000 is still treated as the top.
        return this.scroll / 1000 > 0;
    }

    public final boolean hasDown() {
        return this.scroll / 1000 < this.getMaxScroll();
    }

    /**
     * Draws the visible lines inside the box moved by offX, offY. Each line goes through
     * BitmapFont.drawLines, which clips it to the box and restores the caller's clip.
     */
    public final void draw(Graphics g, int offX, int offY) {
        if (this.lines == null) {
            return;
        }

        int lineHeight = this.font.getSheet().getLineHeight();
        // The first line starts above the box by the number of scrolled pixels.
        int top = -(this.scroll / 1000);
        if (this.centeredVertically && this.getTextHeight() < this.height) {
            // Centring replaces the scroll offset. It applies only when the whole text fits, where
            // the scroll is clamped to 0 anyway.
            top = this.height - this.getTextHeight() >> 1;
        }

        // A one-line array, reused so drawLines draws a single line at its own top offset.
        char[][] line = new char[1][];
        for (int i = 0; i < this.lines.length; i++) {
            // Lines wholly above or below the box are skipped, but top still advances past them.
            if (top + lineHeight > 0 && top < this.height) {
                line[0] = this.lines[i];
                // 1 is passed for centred lines and 4 for lines starting at the left edge.
                this.font.drawLines(g, line, this.x + offX, this.y + offY, this.width, this.height, top, this.centered ? 1 : 4);
            }

            top += lineHeight + this.spacing;
        }
    }
}
