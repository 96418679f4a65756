/*
 * Draws a full-screen progress display: ten tiles in a row, each with a random variant and a
 * random vertical offset. The first tiles come from the first half of the sheet, in proportion to
 * step/limit, and the rest from the second half; a line from the font is drawn over them. setSheet
 * must come before setLimit, because reset reads the sheet, and limit must be non-zero before
 * render divides by it.
 */
import javax.microedition.lcdui.Graphics;

public final class SpinnerView {

    private int limit;

    private int step;

    /**
     * Half the number of tiles in the sheet; variant i in the second half is at variantCount + i.
     */
    private static int variantCount;

    private int[] variants = new int[10];

    private int[] offsetsY = new int[10];

    private TileMap sheet;

    private BitmapFont font;

    private static SpinnerView instance;

    public static SpinnerView getInstance() {
        if(instance == null) {
            instance = new SpinnerView();
        }

        return instance;
    }

    public final void setLimit(int newLimit) {
        limit = newLimit;
        this.reset();
        step = 0;
        Device.refresh();
    }

    private SpinnerView() {
    }

    public final void setFont(BitmapFont font) {
        this.font = font;
    }

    public final void setSheet(TileMap tileMap) {
        sheet = tileMap;
        variantCount = sheet.tiles.length / 2;
        this.reset();
    }

    private void reset() {
        for(int i = 0; i < 10; ++i) {
            variants[i] = Draw.randomInt(0, variantCount - 1);
            // The random per-mille value scales the offset to up to 75% of the tile height.
            // Example: 500 with a tile 20 high gives 10.
            offsetsY[i] = Draw.randomInt(-750, 750) * sheet.getBoundHeight(0, 0) / 1000;
        }

    }

    public final void advance() {
        ++step;
        if(step > limit) {
            step = limit;
        }

        Device.refresh();
    }

    public final void render(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, Constants.SCREEN_HEIGHT);
        int baseY = (Constants.SCREEN_HEIGHT - sheet.getBoundHeight(0, 0)) * 55 / 100;
        // Spreads ten tiles across the 176-pixel width, so the last one starts at 9 * spacing.
        int spacing = (176 - sheet.getBoundWidth(0, 0)) / 9;
        // Rounds step/limit to tenths. Example: step 3 with limit 4 gives (30+2)/4 = 8 tiles done.
        int done = (step * 10 + limit / 2) / limit;

        int i;
        for(i = 0; i < done; ++i) {
            sheet.drawAnimated(graphics, variants[i], 0, spacing * i, baseY + offsetsY[i], 0);
        }

        // pending items use the second half of the tile sets
        for(i = done; i < 10; ++i) {
            sheet.drawAnimated(graphics, variantCount + variants[i], 0, spacing * i, baseY + offsetsY[i], 0);
        }

        if(font != null) {
            // Line 39 is drawn centered on the screen with anchor HCENTER|BOTTOM.
            font.drawLine(graphics, 39, 88, 93, 33);
        }

    }
}
