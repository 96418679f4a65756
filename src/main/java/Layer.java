/*
 * Layer describes one rectangular screen region and paints its background, frame and highlighted
 * rows from a TileMap sheet. configure fixes a base box, measuring x values against 176 just as y
 * values use Constants.SCREEN_HEIGHT. It also stores anchor bits, alignment bits, colours and
 * styles. layout turns the base box into the draw box, optionally centred vertically and shrunk to
 * its content. paint, paintLayout and paintClipped all draw from the draw box, so layout must run
 * after configure or setBase and before painting. Until then the draw fields are zero. The getters
 * hand margins, padding, flags and row geometry to the list and menu code that places text inside
 * the region.
 */
import javax.microedition.lcdui.Graphics;

public final class Layer {
    /**
     * paint reads this: 1 draws one tile, 2 tiles the area, 3 shows the paused overlay, 4 draws a
     * box and 5 an outline. Any other value draws nothing.
     */
    private int styleKind;
    private int borderColor;
    private int fillColor;
    /**
     * Built from hAlign and vAlign with the same bit values as flags: 1, 4 and 8 horizontal, 2, 16
     * and 32 vertical. paint uses bits 1/8 and 2/32 to move its anchor point.
     */
    private int alignFlags;
    private int spriteIndex;
    /**
     * Selects the frame that paintLayout draws: 1 title and bottom edge, 2 side edges, 3 full
     * frame, 4 focus rectangle.
     */
    private int layoutMode;
    private int focusColor;
    /**
     * Anchor bits from hAnchor and vAnchor. getClipLeft reads bits 1 and 8.
     */
    private int flags;
    /**
     * baseX to baseH hold the configured box. drawX to drawH hold the box after layout.
     */
    private int baseX;
    private int baseY;
    private int baseW;
    private int baseH;
    private int marginLeft;
    private int marginRight;
    private int padTop;
    private int padBottom;
    private int drawX;
    private int drawY;
    private int drawW;
    private int drawH;
    private int textClipWidth = 0;
    /**
     * 0 uses fixedItemHeight. -1 and -2 take the height from the item source or from the sheet on
     * each call to getItemHeight.
     */
    private int sourceMode = 0;
    private int fixedItemHeight = 0;
    private TileMap sheet = null;
    private BitmapFont itemSource = null;
    /**
     * Row style for paintClipped. 0 turns that method off.
     */
    private int clipMode;
    private boolean centered;
    /**
     * Shared by saveClipAndSet and restoreClip. The pair must not nest, since a second save
     * overwrites the first.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipW;
    private int savedClipH;

    final int getBaseX() {
        return this.baseX;
    }

    final int getBaseY() {
        return this.baseY;
    }

    final int getBaseW() {
        return this.baseW;
    }

    final int getBaseH() {
        return this.baseH;
    }

    final int getDrawX() {
        return this.drawX;
    }

    final int getDrawY() {
        return this.drawY;
    }

    final int getDrawW() {
        return this.drawW;
    }

    final int getDrawH() {
        return this.drawH;
    }

    final int getMarginLeft() {
        return this.marginLeft;
    }

    final int getMarginRight() {
        return this.marginRight;
    }

    final int getPadTop() {
        return this.padTop;
    }

    final int getPadBottom() {
        return this.padBottom;
    }

    final int getFlags() {
        return this.flags;
    }

    public final BitmapFont getItemSource() {
        return this.itemSource;
    }

    public final void setItemSource(BitmapFont font) {
        this.itemSource = font;
    }

    public final void setSheet(TileMap sheet) {
        this.sheet = sheet;
    }
    
    public final int getTextClipWidth() {
        return this.textClipWidth;
    }

    /**
     * -2 gives the height of the first frame of tile set 12, -1 gives the line height of the item
     * source's sheet, and anything else gives fixedItemHeight. A missing source or empty set gives
     * 0.
     */
    public final int getItemHeight() {
        int result = 0;
        switch(this.sourceMode) {
            case -2:
                if (this.sheet != null) {
                    if (this.sheet.tiles[12].length > 0) {
                        result = this.sheet.getBoundHeight(12, 0);
                    }
                }
                break;
            case -1:
                if (this.itemSource != null && this.itemSource.getSheet() != null) {
                    result = this.itemSource.getSheet().getLineHeight();
                }
                break;
            default:
                result = this.fixedItemHeight;
        }

        return result;
    }

    /**
     * Left edge of the textClipWidth-wide text clip, placed where ListView.paint puts a text wider
     * than textClipWidth: centred, right-aligned or left-aligned inside the margins.
     */
    final int getClipLeft() {
        if ((this.flags & 1) != 0) {
            // With drawX 10, drawW 100, margins 4 and 6 and textClipWidth 40, the centred case
            // gives 10 + (4 + 45) - 20 = 39. The right case gives 10 + 94 - 40 = 64, and the left
            // case 14.
            return this.drawX + (this.marginLeft + (this.drawW - this.marginLeft - this.marginRight >> 1)) - (this.textClipWidth >> 1);
        } else if ((this.flags & 8) != 0) {
            return this.drawX + (this.drawW - this.marginRight) - this.textClipWidth;
        }

        return this.drawX + this.marginLeft;
    }

    /**
     * Line gap for a Menu placed in this layer: the item height less the font's line height, so
     * the text lines keep the pitch of the list rows.
     */
    final int getSpacing() {
        return this.getItemHeight() - this.itemSource.getSheet().getLineHeight();
    }

    public final void setTextClipWidth(int textClipWidth) {
        this.textClipWidth = textClipWidth;
    }

    public final void configure(int baseX, int xPercent, int right, int rightPercent, int baseY, int yPercent, int bottom, int bottomPercent, int marginLeft, int marginRight, int padTop, int padBottom, int hAnchor, int vAnchor, int layoutMode, int focusR, int focusG, int focusB, int styleKind, int borderR, int borderG, int borderB, int fillR, int fillG, int fillB, int hAlign, int vAlign, int spriteIndex, int centeredValue, int clipMode, int fixedItemHeight, int textClipWidth) {
        // A nonzero percent flag makes the paired value a percentage, converted by
        // MathUtil.percentOf against 176 for x or SCREEN_HEIGHT for y.
        if (xPercent == 0) {
            this.baseX = baseX;
        } else {
            this.baseX = MathUtil.percentOf(baseX, 176);
        }

        // right is an inset from the far edge. baseX 10 with right 20 gives baseW = 176 - 10 - 20
        // = 146, and bottom sets baseH the same way.
        if (rightPercent == 0) {
            this.baseW = 176 - this.baseX - right;
        } else {
            this.baseW = 176 - this.baseX - MathUtil.percentOf(right, 176);
        }

        if (yPercent == 0) {
            this.baseY = baseY;
        } else {
            this.baseY = MathUtil.percentOf(baseY, Constants.SCREEN_HEIGHT);
        }

        if (bottomPercent == 0) {
            this.baseH = Constants.SCREEN_HEIGHT - this.baseY - bottom;
        } else {
            this.baseH = Constants.SCREEN_HEIGHT - this.baseY - MathUtil.percentOf(bottom, Constants.SCREEN_HEIGHT);
        }

        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.padTop = padTop;
        this.padBottom = padBottom;
        // flags restarts from 0. An hAnchor outside 0 to 2 sets no horizontal bit, so getClipLeft
        // falls back to the left margin.
        this.flags = 0;
        switch(hAnchor) {
            case 0:
                this.flags |= 1;
                break;
            case 1:
                this.flags |= 4;
                break;
            case 2:
                this.flags |= 8;
        }

        switch(vAnchor) {
            case 0:
                this.flags |= 2;
                break;
            case 1:
                this.flags |= 16;
                break;
            case 2:
                this.flags |= 32;
        }

        // -1 and -2 select a live source, and in that case the stored fixedItemHeight keeps its
        // old value.
        if (fixedItemHeight == -2 || fixedItemHeight == -1) {
            this.sourceMode = fixedItemHeight;
        } else {
            this.sourceMode = 0;
            this.fixedItemHeight = fixedItemHeight;
        }

        this.textClipWidth = textClipWidth;
        this.layoutMode = layoutMode;
        // alignFlags is assigned, not reset first. An hAlign outside 0 to 2 therefore keeps the
        // earlier value, and vAlign's bit is ORed onto it.
        switch(hAlign) {
            case 0:
                this.alignFlags = 1;
                break;
            case 1:
                this.alignFlags = 4;
                break;
            case 2:
                this.alignFlags = 8;
        }

        switch(vAlign) {
            case 0:
                this.alignFlags |= 2;
                break;
            case 1:
                this.alignFlags |= 16;
                break;
            case 2:
                this.alignFlags |= 32;
        }

        this.focusColor = Draw.rgb(focusR, focusG, focusB);
        this.styleKind = styleKind;
        this.borderColor = Draw.rgb(borderR, borderG, borderB);
        this.fillColor = Draw.rgb(fillR, fillG, fillB);
        this.spriteIndex = spriteIndex;
        this.clipMode = clipMode;
        this.centered = centeredValue != 0;
    }

    public final void paint(Graphics g) {
        // Without a sheet nothing is drawn, including styles 4 and 5, which do not use the sheet.
        if (this.sheet == null) {
            return;
        }

        int x = this.drawX;
        int y = this.drawY;
        // The anchor point starts at the draw box's top-left. Bit 1 moves it to the horizontal
        // middle and bit 8 to the right edge. Bits 2 and 32 do the same vertically.
        if ((this.alignFlags & 1) != 0) {
            x += this.drawW >> 1;
        } else if ((this.alignFlags & 8) != 0) {
            x += this.drawW;
        }

        if ((this.alignFlags & 2) != 0) {
            y += this.drawH >> 1;
        } else if ((this.alignFlags & 32) != 0) {
            y += this.drawH;
        }

        switch(this.styleKind) {
            case 1:
                if (this.spriteIndex >= 0) {
                    this.sheet.drawTile(g, this.spriteIndex, 0, 0, x, y, 0);
                    return;
                }

                return;
            case 2:
                this.saveClipAndSet(g);
                if (this.spriteIndex >= 0) {
                    int tileW = this.sheet.getBoundWidth(this.spriteIndex, 0);
                    int tileH = this.sheet.getBoundHeight(this.spriteIndex, 0);

                    // Tiles step out from the anchor point up to and including the far edge. The
                    // clip set by saveClipAndSet trims the overflow.
                    for(int cy = y; cy <= y + this.drawH; cy += tileH) {
                        for(int cx = x; cx <= x + this.drawW; cx += tileW) {
                            this.sheet.drawTile(g, this.spriteIndex, 0, 0, cx, cy, 0);
                        }
                    }
                }

                this.restoreClip(g);
                break;
            case 3:
                // Style 3 draws nothing unless the game is paused.
                if (GameEngine.isPaused()) {
                    GameEngine.getController().paintOverlay(g);
                }
                break;
            case 4:
                // Styles 4 and 5 use the draw box directly and ignore the aligned anchor point.
                Draw.drawBox(g, this.drawX, this.drawY, this.drawW, this.drawH, this.borderColor, this.fillColor);
                break;
            case 5:
                Draw.drawBoxOutline(g, this.drawX, this.drawY, this.drawW, this.drawH, this.borderColor, this.fillColor);
        }
    }

    public final void paintLayout(Graphics g) {
        switch(this.layoutMode) {
            case 1:
                this.saveClipAndSet(g);
                // Mode 1: tile set 1 is centred across the 176-wide span 10 pixels below the top.
                // A 60-wide tile lands at x = (176 - 60) / 2 = 58.
                int titleW = this.sheet.getBoundWidth(1, 0);
                if (titleW > 0) {
                    int titleY = this.drawY + 10;
                    int titleX = (176 - this.sheet.getBoundWidth(1, 0)) / 2;
                    this.sheet.drawTile(g, 1, 0, 0, titleX, titleY, 0);
                }

                int tileW = this.sheet.getBoundWidth(6, 0);
                if (tileW > 0) {
                    int cx = this.drawX;
                    int bottomY = this.drawY + this.drawH;
                    int endX = this.drawX + this.drawW;

                    // x < endX + tileW lets the last tile cover the right edge. drawX 0, drawW 100
                    // and tileW 16 draw 8 tiles, at 0 to 112, and the clip cuts off the excess.
                    for(int x = cx; x < endX + tileW; x += tileW) {
                        this.sheet.drawTile(g, 6, 0, 0, x, bottomY, 0);
                    }
                }

                this.restoreClip(g);
                break;
            case 2:
                this.saveClipAndSet(g);
                // Mode 2 runs tile set 3 down the left edge and set 4 down the right edge, using
                // the same overshoot rule as mode 1.
                int h = this.sheet.getBoundHeight(3, 0);
                if (h > 0) {
                    int cx = this.drawX;
                    int startY = this.drawY;
                    int endY = this.drawY + this.drawH;

                    for(int y = startY; y < endY + h; y += h) {
                        this.sheet.drawTile(g, 3, 0, 0, cx, y, 0);
                    }
                }

                h = this.sheet.getBoundHeight(4, 0);
                if (h > 0) {
                    int cx = this.drawX + this.drawW;
                    int startY = this.drawY;
                    int endY = this.drawY + this.drawH;

                    for(int y = startY; y < endY + h; y += h) {
                        this.sheet.drawTile(g, 4, 0, 0, cx, y, 0);
                    }
                }

                this.restoreClip(g);
                break;
            case 3:
                // Mode 3 puts corners 0, 2, 5 and 7 at the box's four corners. It fills between
                // them with set 1 on top, 6 on the bottom, 3 on the left and 4 on the right.
                // Unlike modes 1 and 2 it does not clip.
                this.sheet.drawTile(g, 0, 0, 0, this.drawX, this.drawY, 0);
                int rightX = this.drawX + this.drawW;
                this.sheet.drawTile(g, 2, 0, 0, rightX, this.drawY, 0);
                int bottomY = this.drawY + this.drawH;
                this.sheet.drawTile(g, 5, 0, 0, this.drawX, bottomY, 0);
                this.sheet.drawTile(g, 7, 0, 0, rightX, bottomY, 0);
                int topLeftW = this.sheet.getBoundWidth(0, 0);
                int topRightW = this.sheet.getBoundWidth(2, 0);
                tileW = this.sheet.getBoundWidth(1, 0);
                if (tileW > 0) {
                    int startX = this.drawX + topLeftW;
                    int topY = this.drawY;
                    int endX = this.drawX + this.drawW - topLeftW - topRightW;

                    for(int x = startX; x < endX + tileW; x += tileW) {
                        this.sheet.drawTile(g, 1, 0, 0, x, topY, 0);
                    }
                }

                int bottomLeftW = this.sheet.getBoundWidth(5, 0);
                int bottomRightW = this.sheet.getBoundWidth(7, 0);
                tileW = this.sheet.getBoundWidth(6, 0);
                if (tileW > 0) {
                    int startX = this.drawX + bottomLeftW;
                    int endX = this.drawX + this.drawW - bottomLeftW - bottomRightW;

                    for(int x = startX; x < endX + tileW; x += tileW) {
                        this.sheet.drawTile(g, 6, 0, 0, x, bottomY, 0);
                    }
                }

                int topLeftH = this.sheet.getBoundHeight(0, 0);
                int bottomLeftH = this.sheet.getBoundHeight(5, 0);
                h = this.sheet.getBoundHeight(3, 0);
                if (h > 0) {
                    int leftX = this.drawX;
                    int startY = this.drawY + topLeftH;
                    int endY = this.drawY + this.drawH - topLeftH - bottomLeftH;

                    for(int y = startY; y < endY + h; y += h) {
                        this.sheet.drawTile(g, 3, 0, 0, leftX, y, 0);
                    }
                }

                int topRightH = this.sheet.getBoundHeight(2, 0);
                int bottomRightH = this.sheet.getBoundHeight(7, 0);
                h = this.sheet.getBoundHeight(4, 0);
                if (h > 0) {
                    int startY = this.drawY + topRightH;
                    int endY = this.drawY + this.drawH - topRightH - bottomRightH;

                    for(int y = startY; y < endY + h; y += h) {
                        this.sheet.drawTile(g, 4, 0, 0, rightX, y, 0);
                    }
                }
                break;
            case 4:
                g.setColor(this.focusColor);
                // Graphics.drawRect covers width + 1 pixels, so this outline spans drawX - 1 to
                // drawX + drawW.
                g.drawRect(this.drawX - 1, this.drawY, this.drawW + 1, this.drawH);
        }

    }

    public final void paintClipped(Graphics g, int x, int y, int textWidth, boolean selected) {
        // Does nothing when clipMode is 0 or no sheet is set. The clip is saved in locals rather
        // than the shared fields, so this method does not disturb a saveClipAndSet pair.
        if (this.clipMode != 0) {
            if (this.sheet != null) {
                int savedX = g.getClipX();
                int savedY = g.getClipY();
                int savedW = g.getClipWidth();
                int savedH = g.getClipHeight();
                g.setClip(this.drawX, this.drawY, this.drawW, this.drawH);
                if (selected) {
                    if (this.sheet.tiles[12].length > 0) {
                        // The frame follows GameEngine.getCycles(). Tile set 19 is drawn textWidth
                        // to the right of set 12.
                        this.sheet.drawTile(g, 12, GameEngine.getCycles(), 0, x, y, 0);
                        this.sheet.drawTile(g, 19, GameEngine.getCycles(), 0, x + textWidth, y, 0);
                    }
                } else if (this.sheet.tiles[13].length > 0) {
                    // For unselected rows, mode 1 repeats set 13 across the whole width at row y.
                    // Mode 2 puts it at the left edge, 3 at the right edge, 4 at the text start x
                    // and 5 at the text end.
                    switch(this.clipMode) {
                        case 1:
                            for(int bx = this.drawX; bx <= this.drawX + this.drawW; bx += this.sheet.getBoundWidth(13, 0)) {
                                this.sheet.drawTile(g, 13, 0, 0, bx, y, 0);
                            }
                            break;
                        case 2:
                            this.sheet.drawTile(g, 13, 0, 0, this.drawX, y, 0);
                            break;
                        case 3:
                            this.sheet.drawTile(g, 13, 0, 0, this.drawX + this.drawW, y, 0);
                            break;
                        case 4:
                            this.sheet.drawTile(g, 13, 0, 0, x, y, 0);
                            break;
                        case 5:
                            this.sheet.drawTile(g, 13, 0, 0, x + textWidth, y, 0);
                    }
                }

                g.setClip(savedX, savedY, savedW, savedH);
            }
        }
    }

    /**
     * Centred layers size their height to the content. It is getItemHeight() * contentSize for unit
     * 0, or contentSize itself for unit 1, plus padTop + padBottom, capped at baseH. Any other
     * unit leaves only the padding.
     */
    public final void layout(int contentSize, int unit) {
        if (this.centered) {
            int contentHeight = 0;
            switch(unit) {
                case 0:
                    contentHeight = this.getItemHeight() * contentSize;
                    break;
                case 1:
                    contentHeight = contentSize;
            }

            int height = contentHeight + (this.padTop + this.padBottom);
            if (height > this.baseH) {
                height = this.baseH;
            }

            // (baseH - height) is halved, since - binds before >>. With item height 12, contentSize 5
            // and pads 4 + 4, height is 68, so a baseH of 100 gives offsetY = 16.
            int offsetY = this.baseH - height >> 1;
            int top = this.baseY + offsetY;
            this.drawX = this.baseX;
            this.drawY = top;
            this.drawW = this.baseW;
            this.drawH = height;
        } else {
            this.drawX = this.baseX;
            this.drawY = this.baseY;
            this.drawW = this.baseW;
            this.drawH = this.baseH;
        }

    }

    /**
     * Replaces only the base box. Margins, flags and styles stay as they are, and the change shows
     * after the next layout.
     */
    public final void setBase(int x, int y, int boxW, int boxH) {
        this.baseX = x;
        this.baseY = y;
        this.baseW = boxW;
        this.baseH = boxH;
    }
    
    /**
     * Clips to the draw box after saving the current clip into the shared fields. restoreClip must
     * follow before the next save.
     */
    private void saveClipAndSet(Graphics g) {
        this.savedClipX = g.getClipX();
        this.savedClipY = g.getClipY();
        this.savedClipW = g.getClipWidth();
        this.savedClipH = g.getClipHeight();
        g.setClip(this.drawX, this.drawY, this.drawW, this.drawH);
    }

    private void restoreClip(Graphics g) {
        g.setClip(this.savedClipX, this.savedClipY, this.savedClipW, this.savedClipH);
    }

}
