import javax.microedition.lcdui.Graphics;

/**
 * A UI region laid out on the 176x208 screen and painted from a tile sheet.
 */
public final class Layer {
    private int styleKind;
    private int borderColor;
    private int fillColor;
    private int alignFlags;
    private int spriteIndex;
    private int layoutMode;
    private int focusColor;
    private int flags;
    private int baseX;
    private int baseY;
    private int baseW;
    private int baseH;
    private int marginLeft;
    private int marginTop;
    private int padLeft;
    private int padTop;
    private int drawX;
    private int drawY;
    private int drawW;
    private int drawH;
    private int tag = 0;
    private int sourceMode = 0;
    private int fixedValue = 0;
    private TileMap sheet = null;
    private BitmapFont itemSource = null;
    private int clipMode;
    private boolean centered;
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

    final int getMarginTop() {
        return this.marginTop;
    }

    final int getPadLeft() {
        return this.padLeft;
    }

    final int getPadTop() {
        return this.padTop;
    }

    final int getFlags() {
        return this.flags;
    }

    public final BitmapFont getItemSource() {
        return this.itemSource;
    }

    public final void setItemSource(BitmapFont src) {
        this.itemSource = src;
    }

    public final void setSheet(TileMap src) {
        this.sheet = src;
    }
    
    public final int getTag() {
        return this.tag;
    }

    /**
     * -2 gives the height of the first frame of tile set 12, -1 gives the grid columns of the item
     * source's sheet, and anything else gives fixedValue. A missing source or empty set gives 0.
     */
    public final int resolveValue() {
        int result = 0;
        switch(this.sourceMode) {
            case -2:
                if (this.sheet != null) {
                    if (this.sheet.tiles[12].length > 0) {
                        result = this.sheet.getHeight2(12, 0);
                    }
                }
                break;
            case -1:
                if (this.itemSource != null && this.itemSource.getSheet() != null) {
                    result = this.itemSource.getSheet().getGridCols();
                }
                break;
            default:
                result = this.fixedValue;
        }

        return result;
    }

    /**
     * Left edge of the tag-wide text clip, placed where ListView.paint puts a text wider than the
     * tag: centred, right-aligned or left-aligned inside the margins.
     */
    final int getClipLeft() {
        if ((this.flags & 1) != 0) {
            return this.drawX + (this.marginLeft + (this.drawW - this.marginLeft - this.marginTop >> 1)) - (this.tag >> 1);
        } else if ((this.flags & 8) != 0) {
            return this.drawX + (this.drawW - this.marginTop) - this.tag;
        }

        return this.drawX + this.marginLeft;
    }

    /**
     * Line gap for a Menu placed in this layer: the item height less the font's line height, so
     * the text lines keep the pitch of the list rows.
     */
    final int getSpacing() {
        return this.resolveValue() - this.itemSource.getSheet().getGridCols();
    }

    public final void setTag(int tag) {
        this.tag = tag;
    }

    public final void configure(int baseX, int xPercent, int right, int rightPercent, int baseY, int yPercent, int bottom, int bottomPercent, int marginLeft, int marginTop, int padLeft, int padTop, int hAnchor, int vAnchor, int layoutMode, int focusR, int focusG, int focusB, int styleKind, int borderR, int borderG, int borderB, int fillR, int fillG, int fillB, int hAlign, int vAlign, int spriteIndex, int centeredValue, int clipMode, int fixedValue, int tag) {
        // Positions are absolute, or passed through MathUtil.percentOf against the screen size
        // when the matching percent flag is nonzero. right and bottom are insets from the far
        // edge: baseX 8 with right 8 gives baseW 160.
        if (xPercent == 0) {
            this.baseX = baseX;
        } else {
            this.baseX = MathUtil.percentOf(baseX, 176);
        }

        if (rightPercent == 0) {
            this.baseW = 176 - this.baseX - right;
        } else {
            this.baseW = 176 - this.baseX - MathUtil.percentOf(right, 176);
        }

        if (yPercent == 0) {
            this.baseY = baseY;
        } else {
            this.baseY = MathUtil.percentOf(baseY, 208);
        }

        if (bottomPercent == 0) {
            this.baseH = 208 - this.baseY - bottom;
        } else {
            this.baseH = 208 - this.baseY - MathUtil.percentOf(bottom, 208);
        }

        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.padLeft = padLeft;
        this.padTop = padTop;
        this.flags = 0;
        // The bits match the Graphics anchors: 0 selects HCENTER/VCENTER, 1 LEFT/TOP and 2
        // RIGHT/BOTTOM. Any other value adds no bit.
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

        // -1 and -2 select a live source, and in that case the stored fixedValue keeps its old
        // value.
        if (fixedValue == -2 || fixedValue == -1) {
            this.sourceMode = fixedValue;
        } else {
            this.sourceMode = 0;
            this.fixedValue = fixedValue;
        }

        this.tag = tag;
        this.layoutMode = layoutMode;
        // The horizontal case assigns alignFlags rather than ORing into it. An hAlign outside 0..2
        // leaves the previous value, and the vertical bit is then ORed onto it.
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
        // With no sheet nothing is drawn, including the box styles 4 and 5.
        if (this.sheet == null) {
            return;
        }

        int x = this.drawX;
        int y = this.drawY;
        // Converts the anchor flags into a point: centre adds half the width, right adds the full
        // width, and anything else stays at the left or top edge.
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
                    int tileW = this.sheet.getWidth2(this.spriteIndex, 0);
                    int tileH = this.sheet.getHeight2(this.spriteIndex, 0);

                    // The <= bounds draw one more tile past the far edge, and the clip set above
                    // trims it.
                    for(int cy = y; cy <= y + this.drawH; cy += tileH) {
                        for(int cx = x; cx <= x + this.drawW; cx += tileW) {
                            this.sheet.drawTile(g, this.spriteIndex, 0, 0, cx, cy, 0);
                        }
                    }
                }

                this.restoreClip(g);
                break;
            case 3:
                if (GameEngine.isPaused()) {
                    GameEngine.getMenu().paintOverlay(g);
                }
                break;
            case 4:
                Draw.drawBox(g, this.drawX, this.drawY, this.drawW, this.drawH, this.borderColor, this.fillColor);
                break;
            case 5:
                Draw.drawBoxOutline(g, this.drawX, this.drawY, this.drawW, this.drawH, this.borderColor, this.fillColor);
        }
    }

    /**
     * Mode 1 draws a title and a bottom strip, mode 2 draws left and right columns, mode 3 draws a
     * full frame, and mode 4 draws the focus rectangle. Only modes 1 and 2 clip.
     */
    public final void paintLayout(Graphics g) {
        switch(this.layoutMode) {
            case 1:
                this.saveClipAndSet(g);
                int w = this.sheet.getWidth2(1, 0);
                if (w > 0) {
                    int ylt = this.drawY + 10;
                    // Centres tile 1 horizontally on the 176-wide screen, 10 pixels below the top.
                    int drawW = (176 - this.sheet.getWidth2(1, 0)) / 2;
                    this.sheet.drawTile(g, 1, 0, 0, drawW, ylt, 0);
                }

                int tileW = this.sheet.getWidth2(6, 0);
                if (tileW > 0) {
                    int cx = this.drawX;
                    int overlay = this.drawY + this.drawH;
                    int endX = this.drawX + this.drawW;

                    // Running to endX + tileW lets the last partial tile cover the edge.
                    for(int x = cx; x < endX + tileW; x += tileW) {
                        this.sheet.drawTile(g, 6, 0, 0, x, overlay, 0);
                    }
                }

                this.restoreClip(g);
                break;
            case 2:
                this.saveClipAndSet(g);
                int h = this.sheet.getHeight2(3, 0);
                if (h > 0) {
                    int cx = this.drawX;
                    int startY = this.drawY;
                    int endY = this.drawY + this.drawH;

                    for(int y = startY; y < endY + h; y += h) {
                        this.sheet.drawTile(g, 3, 0, 0, cx, y, 0);
                    }
                }

                h = this.sheet.getHeight2(4, 0);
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
            // Corners are tiles 0, 2, 5 and 7. The edge runs are 1 (top), 6 (bottom), 3 (left) and
            // 4 (right), and each starts after the corner before it.
            case 3:
                this.sheet.drawTile(g, 0, 0, 0, this.drawX, this.drawY, 0);
                int cx = this.drawX + this.drawW;
                this.sheet.drawTile(g, 2, 0, 0, cx, this.drawY, 0);
                int ylt = this.drawY + this.drawH;
                this.sheet.drawTile(g, 5, 0, 0, this.drawX, ylt, 0);
                this.sheet.drawTile(g, 7, 0, 0, cx, ylt, 0);
                int winW = this.sheet.getWidth2(0, 0);
                int cornerW = this.sheet.getWidth2(2, 0);
                tileW = this.sheet.getWidth2(1, 0);
                if (tileW > 0) {
                    int cxl = this.drawX + winW;
                    int cyt = this.drawY;
                    int endX = this.drawX + this.drawW - winW - cornerW;

                    for(int x = cxl; x < endX + tileW; x += tileW) {
                        this.sheet.drawTile(g, 1, 0, 0, x, cyt, 0);
                    }
                }

                int winH = this.sheet.getWidth2(5, 0);
                int ylb = this.sheet.getWidth2(7, 0);
                tileW = this.sheet.getWidth2(6, 0);
                if (tileW > 0) {
                    int cxl = this.drawX + winH;
                    int cyt = ylt;
                    int endX = this.drawX + this.drawW - winH - ylb;

                    for(int x = cxl; x < endX + tileW; x += tileW) {
                        this.sheet.drawTile(g, 6, 0, 0, x, cyt, 0);
                    }
                }

                int topH = this.sheet.getHeight2(0, 0);
                int cornerH = this.sheet.getHeight2(5, 0);
                h = this.sheet.getHeight2(3, 0);
                if (h > 0) {
                    int cxl = this.drawX;
                    int cyt = this.drawY + topH;
                    int endY = this.drawY + this.drawH - topH - cornerH;

                    for(int y = cyt; y < endY + h; y += h) {
                        this.sheet.drawTile(g, 3, 0, 0, cxl, y, 0);
                    }
                }

                int winTopH = this.sheet.getHeight2(2, 0);
                int cornerBottomH = this.sheet.getHeight2(7, 0);
                h = this.sheet.getHeight2(4, 0);
                if (h > 0) {
                    int cyt = this.drawY + winTopH;
                    int endY = this.drawY + this.drawH - winTopH - cornerBottomH;

                    for(int y = cyt; y < endY + h; y += h) {
                        this.sheet.drawTile(g, 4, 0, 0, cx, y, 0);
                    }
                }
                break;
            case 4:
                g.setColor(this.focusColor);
                g.drawRect(this.drawX - 1, this.drawY, this.drawW + 1, this.drawH);
        }

    }

    /**
     * Saves the caller's clip in locals rather than the shared fields, so this cannot overwrite a
     * pending saveClipAndSet.
     */
    public final void paintClipped(Graphics g, int cx, int cy, int subHeight, boolean fullWidth) {
        if (this.clipMode != 0) {
            if (this.sheet != null) {
                int savedX = g.getClipX();
                int savedY = g.getClipY();
                int savedW = g.getClipWidth();
                int savedH = g.getClipHeight();
                g.setClip(this.drawX, this.drawY, this.drawW, this.drawH);
                if (fullWidth) {
                    if (this.sheet.tiles[12].length > 0) {
                        // The frame follows GameEngine.getCycles(). Tile set 19 is drawn subHeight
                        // to the right of set 12.
                        this.sheet.drawTile(g, 12, GameEngine.getCycles(), 0, cx, cy, 0);
                        this.sheet.drawTile(g, 19, GameEngine.getCycles(), 0, cx + subHeight, cy, 0);
                    }
                } else if (this.sheet.tiles[13].length > 0) {
                    switch(this.clipMode) {
                        case 1:
                            for(int bx = this.drawX; bx <= this.drawX + this.drawW; bx += this.sheet.getWidth2(13, 0)) {
                                this.sheet.drawTile(g, 13, 0, 0, bx, cy, 0);
                            }
                            break;
                        case 2:
                            this.sheet.drawTile(g, 13, 0, 0, this.drawX, cy, 0);
                            break;
                        case 3:
                            this.sheet.drawTile(g, 13, 0, 0, this.drawX + this.drawW, cy, 0);
                            break;
                        case 4:
                            this.sheet.drawTile(g, 13, 0, 0, cx, cy, 0);
                            break;
                        case 5:
                            this.sheet.drawTile(g, 13, 0, 0, cx + subHeight, cy, 0);
                    }
                }

                g.setClip(savedX, savedY, savedW, savedH);
            }
        }
    }

    /**
     * Centred layers size their height to the content. It is resolveValue() * index for unitSize
     * 0, or index itself for unitSize 1, plus padLeft + padTop, capped at baseH. Any other
     * unitSize leaves only the padding.
     */
    public final void layout(int index, int unitSize) {
        if (this.centered) {
            int rh = 0;
            switch(unitSize) {
                case 0:
                    rh = this.resolveValue() * index;
                    break;
                case 1:
                    rh = index;
            }

            int rh2 = rh + (this.padLeft + this.padTop);
            if (rh2 > this.baseH) {
                rh2 = this.baseH;
            }

            // (baseH - rh2) is halved, since - binds before >>. With rows 12, index 5 and pads 4 +
            // 4, rh2 is 68, so a baseH of 100 gives oy = 16.
            int oy = this.baseH - rh2 >> 1;
            int cy = this.baseY + oy;
            this.drawX = this.baseX;
            this.drawY = cy;
            this.drawW = this.baseW;
            this.drawH = rh2;
        } else {
            this.drawX = this.baseX;
            this.drawY = this.baseY;
            this.drawW = this.baseW;
            this.drawH = this.baseH;
        }

    }

    public final void setBase(int x, int y, int boxW, int boxH) {
        this.baseX = x;
        this.baseY = y;
        this.baseW = boxW;
        this.baseH = boxH;
    }
    
    /**
     * Stores the clip in fields, so each call must be matched by restoreClip before the next one.
     * Nested calls overwrite the saved clip.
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
