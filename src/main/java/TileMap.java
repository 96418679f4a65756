/*
 * Reads a binary resource that defines tiles, each a list of image parts with offsets, and rows of
 * placed cells, each a tile index with a position. It then builds an ImageBank holding only images
 * that placed tiles use, and precomputes each tile's bounding box and part-center average. Each
 * constructor must call load first, because it fills the used-image flags the bank needs, and must
 * build the bank before the bound and center passes, which read image sizes. The draw and query
 * methods share scratch fields, so a call overwrites the values left by the previous one. The
 * resource also carries three font metrics returned by simple getters.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class TileMap
{
    /**
     * Size of the window used for culling in drawTile and drawAnimated.
     */
    private short viewWidth;
    private short viewHeight;
    /**
     * offsetX[tile][part], a part's offset from the cell position.
     */
    private short[][] offsetX;
    private short[][] offsetY;
    /**
     * tiles[row][column] holds the index of the tile placed in that cell.
     */
    public short[][] tiles;
    private short[][] cellY;
    /**
     * Per-tile box around all parts, relative to the cell position, taken from the frame current
     * at construction.
     */
    private short[] boundMinX;
    private short[] boundMaxX;
    private short[] boundMinY;
    private short[] boundMaxY;
    /**
     * Per-tile average of part centers, used by getX and getY.
     */
    private short[] centerX;
    private short[] centerY;
    private int[] boundWidths;
    private int[] boundHeights;
    /**
     * imageIds[tile][part] indexes bank.images[frame].
     */
    private short[][] imageIds;
    private short[][] cellX;
    public ImageBank bank;
    private int lineHeight;
    private int spaceWidth;
    private int letterSpacing;
    /**
     * Scratch state, overwritten by every draw and by several getters.
     */
    private short tileIndex;
    private short curX;
    private short curY;
    private int drawCount;
    private short imageId;
    private short dx;
    private short dy;
    private int frameIndex;
    
    public TileMap(final MIDlet midlet, final String path, final String imagePath, final int viewWidth, final int viewHeight, final int clut, final boolean[] visibleRows, final boolean doubleRes) {
        this.bank = null;
        this.lineHeight = 0;
        this.spaceWidth = 0;
        this.letterSpacing = 0;
        this.viewWidth = (short)viewWidth;
        this.viewHeight = (short)viewHeight;
        // 256 entries cover every image id, because ids are read as unsigned bytes.
        final boolean[] usedImages = new boolean[256];
        this.load(midlet, path, visibleRows, usedImages, doubleRes);
        this.bank = new ImageBank(midlet, imagePath, 0, usedImages, doubleRes, false);
        this.computeBounds();
        this.computeCenters();
    }
    
    public TileMap(final MIDlet midlet, final String path, final String imagePath, final int viewWidth, final int viewHeight, final int clut, final boolean[] visibleRows, final boolean doubleRes, final boolean upscale) {
        this.bank = null;
        this.lineHeight = 0;
        this.spaceWidth = 0;
        this.letterSpacing = 0;
        this.viewWidth = (short)viewWidth;
        this.viewHeight = (short)viewHeight;
        final boolean[] usedImages = new boolean[256];
        this.load(midlet, path, visibleRows, usedImages, doubleRes);
        this.bank = new ImageBank(midlet, imagePath, clut, usedImages, doubleRes, upscale);
        this.computeBounds();
        this.computeCenters();
    }
    
    /**
     * Passes null for visibleRows, so every placed tile marks its images as used.
     */
    public TileMap(final MIDlet midlet, final String path, final String imagePath, final int viewWidth, final int viewHeight, final boolean[] array, final boolean[] array2, final boolean doubleRes) {
        this.bank = null;
        this.lineHeight = 0;
        this.spaceWidth = 0;
        this.letterSpacing = 0;
        this.viewWidth = (short)viewWidth;
        this.viewHeight = (short)viewHeight;
        final boolean[] usedImages = new boolean[256];
        this.load(midlet, path, null, usedImages, doubleRes);
        this.bank = new ImageBank(midlet, imagePath, null, usedImages, doubleRes, true);
        this.computeBounds();
        this.computeCenters();
    }
    
    public final void drawTile(final Graphics graphics, int row, int column, int frame, final int x, final int y, final int cullMode) {
        // An out-of-range row falls back to row 0, and the column wraps: with 5 columns, column 7
        // becomes 2.
        if (row >= this.tiles.length) {
            row = 0;
        }
        if (column >= this.tiles[row].length) {
            column %= this.tiles[row].length;
        }
        // A frame past the bank's frames falls back to frame 0.
        if (frame >= this.bank.images.length) {
            frame = 0;
        }
        this.tileIndex = this.tiles[row][column];
        this.curX = this.cellX[row][column];
        this.curY = this.cellY[row][column];
        // modes 1 and 2 skip tiles whose bounds lie outside the view
        if ((cullMode == 1 || cullMode == 2) && (x + this.curX + (this.boundMinX[this.tileIndex] - this.viewWidth) > 0 || x + this.curX + this.boundMaxX[this.tileIndex] < 0 || y + this.curY + (this.boundMinY[this.tileIndex] - this.viewHeight) > 0 || y + this.curY + this.boundMaxY[this.tileIndex] < 0)) {
            return;
        }
        this.drawCount = this.imageIds[this.tileIndex].length;
        for (int i = 0; i < this.drawCount; ++i) {
            this.imageId = this.imageIds[this.tileIndex][i];
            this.dx = this.offsetX[this.tileIndex][i];
            this.dy = this.offsetY[this.tileIndex][i];
            // Mode 2 also culls each part by its own image size; mode 1 draws every part of a tile
            // that passed, and other modes draw everything.
            if (cullMode != 2 || (x + this.dx + this.curX - this.viewWidth <= 0 && x + this.dx + this.curX + this.bank.images[frame][this.imageId].getWidth() >= 0 && y + this.dy + this.curY - this.viewHeight <= 0 && y + this.dy + this.curY + this.bank.images[frame][this.imageId].getHeight() >= 0)) {
                // An anchor of 0 is treated by MIDP Graphics as top-left.
                graphics.drawImage(this.bank.images[frame][this.imageId], x + this.dx + this.curX, y + this.dy + this.curY, 0);
            }
        }
    }
    
    public final void drawAnimated(final Graphics graphics, int row, int column, final int x, final int y, final int cullMode) {
        if (row >= this.tiles.length) {
        	row = 0;
        }
        if (column >= this.tiles[row].length) {
            column %= this.tiles[row].length;
        }
        this.tileIndex = this.tiles[row][column];
        this.curX = this.cellX[row][column];
        this.curY = this.cellY[row][column];
        // modes 1 and 2 skip tiles whose bounds lie outside the view
        if ((cullMode == 1 || cullMode == 2) && (x + this.curX + (this.boundMinX[this.tileIndex] - this.viewWidth) > 0 || x + this.curX + this.boundMaxX[this.tileIndex] < 0 || y + this.curY + (this.boundMinY[this.tileIndex] - this.viewHeight) > 0 || y + this.curY + this.boundMaxY[this.tileIndex] < 0)) {
            return;
        }
        this.drawCount = this.imageIds[this.tileIndex].length;
        // Unlike drawTile, the frame comes from the bank's current frame, with no range check.
        this.frameIndex = this.bank.currentFrame();
        for (int i = 0; i < this.drawCount; ++i) {
            this.imageId = this.imageIds[this.tileIndex][i];
            this.dx = this.offsetX[this.tileIndex][i];
            this.dy = this.offsetY[this.tileIndex][i];
            if (cullMode != 2 || (x + this.dx + this.curX - this.viewWidth <= 0 && x + this.dx + this.curX + this.bank.images[this.frameIndex][this.imageId].getWidth() >= 0 && y + this.dy + this.curY - this.viewHeight <= 0 && y + this.dy + this.curY + this.bank.images[this.frameIndex][this.imageId].getHeight() >= 0)) {
                graphics.drawImage(this.bank.images[this.frameIndex][this.imageId], x + this.dx + this.curX, y + this.dy + this.curY, 0);
            }
        }
    }
    
    public final int getBoundWidth(int row, int column) {
        // A map with no rows reports 0, and otherwise the row and column are folded as in
        // drawTile.
        if (this.tiles.length == 0) {
            return 0;
        }
        if (row >= this.tiles.length) {
        	row = 0;
        }
        if (column >= this.tiles[row].length) {
            column %= this.tiles[row].length;
        }
        return this.boundWidths[this.tiles[row][column]];
    }
    
    public final int getBoundHeight(int row, int column) {
        if (this.tiles.length == 0) {
            return 0;
        }
        if (row >= this.tiles.length) {
        	row = 0;
        }
        if (column >= this.tiles[row].length) {
            column %= this.tiles[row].length;
        }
        return this.boundHeights[this.tiles[row][column]];
    }
    
    public final int getX(final int row, final int column) {
        // The cell position plus the tile's center gives the center of that cell's content.
        return this.cellX[row][column] + this.centerX[this.tiles[row][column]];
    }
    
    public final int getY(final int row, final int column) {
        return this.cellY[row][column] + this.centerY[this.tiles[row][column]];
    }
    
    /**
     * This scans only the parts of the tile in column 0 of the given row; column is not used.
     */
    public final int getMinX(final int row, final int column) {
        this.tileIndex = this.tiles[row][0];
        this.curX = this.cellX[row][0];
        this.dx = this.offsetX[this.tileIndex][0];
        for (int i = 1; i < this.offsetX[this.tileIndex].length; ++i) {
            if (this.offsetX[this.tileIndex][i] < this.dx) {
                this.dx = this.offsetX[this.tileIndex][i];
            }
        }
        return this.dx + this.curX;
    }
    
    public final int getMinY(final int row, final int column) {
        // As with getMinX, only the tile in column 0 is scanned, and column is not used.
        this.tileIndex = this.tiles[row][0];
        this.curY = this.cellY[row][0];
        this.dy = this.offsetY[this.tileIndex][0];
        for (int i = 1; i < this.offsetY[this.tileIndex].length; ++i) {
            if (this.offsetY[this.tileIndex][i] < this.dy) {
                this.dy = this.offsetY[this.tileIndex][i];
            }
        }
        return this.dy + this.curY;
    }
    
    public final int getOffsetX(final int row, final int column, final int n3) {
        // Returns the first part's offset of the tile in column 0; column and n3 are not used, and
        // imageId is updated as a side effect.
        this.tileIndex = this.tiles[row][0];
        this.imageId = this.imageIds[this.tileIndex][0];
        return this.offsetX[this.tileIndex][0];
    }
    
    public final int getOffsetY(final int row, final int column, final int n3) {
        this.tileIndex = this.tiles[row][0];
        this.imageId = this.imageIds[this.tileIndex][0];
        return this.offsetY[this.tileIndex][0];
    }
    
    public final int getCellX(final int row, final int column) {
        // Only column 0 is read.
        return this.cellX[row][0];
    }
    
    public final int getCellY(final int row, final int column) {
        return this.cellY[row][0];
    }
    
    public final int getLineHeight() {
        return this.lineHeight;
    }
    
    public final int getLetterSpacing() {
        return this.letterSpacing;
    }
    
    public final int getSpaceWidth() {
        return this.spaceWidth;
    }
    
    private void load(final MIDlet midlet, final String path, final boolean[] visibleRows, final boolean[] usedImages, final boolean doubleRes) {
        boolean wideOffsetX = false;
        boolean wideOffsetY = false;
        boolean wideCellX = false;
        boolean wideCellY = false;
        InputStream inputStream = null;
        DataInputStream in = null;
    	// Marks which tiles placed cells use; load fills it, and the loop after parsing turns it
    	// into image flags.
    	boolean[] usedTiles = new boolean[512];
        try {
            inputStream = midlet.getClass().getResourceAsStream(path);
            (in = new DataInputStream(inputStream)).readByte();
            in.readByte();
            in.readByte();
            in.readByte();
            in.readByte();
            in.readByte();
            in.readByte();
            final int tileCount = in.readShort();
            final int format;
            // The format byte picks the coordinate encoding for both parts and cells: 1 is signed
            // bytes, 2 is shorts, 3 picks byte or short per axis from flag bits, and 4 is packed
            // 12-bit values.
            if ((format = in.readByte()) == 3) {
                final int formatFlags = in.readByte();
                // Bit 0 widens offsetX, bit 1 widens offsetY, bit 2 widens cellX and bit 3 widens
                // cellY.
                wideOffsetX = ((formatFlags & 0x1) == 0x1);
                wideOffsetY = ((formatFlags >> 1 & 0x1) == 0x1);
                wideCellX = ((formatFlags >> 2 & 0x1) == 0x1);
                wideCellY = ((formatFlags >> 3 & 0x1) == 0x1);
            }
            this.imageIds = new short[tileCount][];
            this.offsetX = new short[tileCount][];
            this.offsetY = new short[tileCount][];
            for (int tile = 0; tile < tileCount; ++tile) {
                final int partCount = in.readUnsignedByte();
                this.imageIds[tile] = new short[partCount];
                this.offsetX[tile] = new short[partCount];
                this.offsetY[tile] = new short[partCount];
                for (int part = 0; part < partCount; ++part) {
                    // Image ids are unsigned bytes from 0 to 255, which matches the 256-entry
                    // usedImages array.
                    this.imageIds[tile][part] = (short) in.readUnsignedByte();
                    if (format == 1) {
                        this.offsetX[tile][part] = in.readByte();
                        this.offsetY[tile][part] = in.readByte();
                    }
                    else if (format == 2) {
                        this.offsetX[tile][part] = in.readShort();
                        this.offsetY[tile][part] = in.readShort();
                    }
                    else if (format == 3) {
                        this.offsetX[tile][part] = (wideOffsetX ? in.readShort() : in.readByte());
                        this.offsetY[tile][part] = (wideOffsetY ? in.readShort() : in.readByte());
                    }
                    else if (format == 4) {
                        // two signed 12-bit values packed into three bytes
                        final int highNibbles = in.readByte();
                        final int lowX = in.readByte();
                        final int lowY = in.readByte();
                        // For bytes 0xF3, 0x10 and 0x05, x is 0xF10 = 3856, which is above 2048
                        // and becomes 3856 - 4096 = -240, while y is 0x305 = 773. A value of
                        // exactly 2048 stays positive, so the range is -2047 to 2048.
                        this.offsetX[tile][part] = (short)((highNibbles >> 4 & 0xF) << 8 | lowX & 0xFF);
                        this.offsetX[tile][part] = (this.offsetX[tile][part] > 2048) ? ((short)(this.offsetX[tile][part] - 4096)) : this.offsetX[tile][part];
                        this.offsetY[tile][part] = (short)((highNibbles & 0xF) << 8 | lowY & 0xFF);
                        this.offsetY[tile][part] = (this.offsetY[tile][part] > 2048) ? ((short)(this.offsetY[tile][part] - 4096)) : this.offsetY[tile][part];
                    }
                    // With the flag doubleRes set, every offset is doubled, so coordinates are stored at
                    // half scale.
                    if (doubleRes) {
                        this.offsetX[tile][part] <<= 1;
                        this.offsetY[tile][part] <<= 1;
                    }
                }
            }
            // Three more bytes are skipped before the cell section.
            in.readByte();
            in.readByte();
            in.readByte();
            final int rowCount = in.readShort();
            final int cellFormat;
            if ((cellFormat = in.readByte()) == 3) {
                final int cellFormatFlags = in.readByte();
                // Only the cell flags are re-read here; the cell loop still branches on the tile
                // format read earlier.
                wideCellX = ((cellFormatFlags >> 2 & 0x1) == 0x1);
                wideCellY = ((cellFormatFlags >> 3 & 0x1) == 0x1);
            }
            this.tiles = new short[rowCount][];
            this.cellX = new short[rowCount][];
            this.cellY = new short[rowCount][];
            for (int row = 0; row < rowCount; ++row) {
                final int columnCount = in.readUnsignedByte();
                this.tiles[row] = new short[columnCount];
                this.cellX[row] = new short[columnCount];
                this.cellY[row] = new short[columnCount];
                for (int column = 0; column < columnCount; ++column) {
                    this.tiles[row][column] = in.readShort();
                    // Only rows marked visible, or every row when visibleRows is null, mark their
                    // tiles, so images used only in hidden rows are not flagged for the bank.
                    if (visibleRows == null || visibleRows[row]) {
                        usedTiles[this.tiles[row][column]] = true;
                    }
                    if (format == 1) {
                        this.cellX[row][column] = in.readByte();
                        this.cellY[row][column] = in.readByte();
                    }
                    else if (format == 2) {
                        this.cellX[row][column] = in.readShort();
                        this.cellY[row][column] = in.readShort();
                    }
                    else if (format == 3) {
                        this.cellX[row][column] = (wideCellX ? in.readShort() : in.readByte());
                        this.cellY[row][column] = (wideCellY ? in.readShort() : in.readByte());
                    }
                    else if (format == 4) {
                        final int highNibbles = in.readByte();
                        final int lowX = in.readByte();
                        final int lowY = in.readByte();
                        this.cellX[row][column] = (short)((highNibbles >> 4 & 0xF) << 8 | lowX & 0xFF);
                        this.cellX[row][column] = (this.cellX[row][column] > 2048) ? ((short)(this.cellX[row][column] - 4096)) : this.cellX[row][column];
                        this.cellY[row][column] = (short)((highNibbles & 0xF) << 8 | lowY & 0xFF);
                        this.cellY[row][column] = (this.cellY[row][column] > 2048) ? ((short)(this.cellY[row][column] - 4096)) : this.cellY[row][column];
                    }
                    // Cell positions are doubled like part offsets, keeping both at the same
                    // scale.
                    if (doubleRes) {
                        this.cellX[row][column] <<= 1;
                        this.cellY[row][column] <<= 1;
                    }
                }
            }
            // The font metrics are read as signed bytes, so values above 127 come out negative.
            in.readByte();
            in.readByte();
            in.readByte();
            this.lineHeight = in.readByte();
            this.letterSpacing = in.readByte();
            this.spaceWidth = in.readByte();
            in.close();
            in = null;
        }
        catch (Exception ex) {
            // On any read error both streams are closed and parsing stops, leaving the arrays
            // filled only up to that point.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex2) {}
            }
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception ex3) {}
            }
        }
        // mark every image used by a tile that is placed on the map
        for (int tile = 0; tile < this.imageIds.length; ++tile) {
            if (usedTiles[tile]) {
                for (int part = 0; part < this.imageIds[tile].length; ++part) {
                    usedImages[this.imageIds[tile][part]] = true;
                }
            }
        }
    }

    private void computeCenters() {
        final int tileCount = this.imageIds.length;
        this.centerX = new short[tileCount];
        this.centerY = new short[tileCount];
        int sumX = 0;
        int sumY = 0;
        for (int tile = 0; tile < tileCount; ++tile) {
            sumY = 0;
            sumX = 0;
            for (int part = 0; part < this.imageIds[tile].length; ++part) {
                // Parts with a null image add nothing to the sum but still count in the divisor.
                if (this.bank.images[0][this.imageIds[tile][part]] != null) {
                    sumX += this.offsetX[tile][part] + (this.bank.images[0][this.imageIds[tile][part]].getWidth() >> 1);
                    sumY += this.offsetY[tile][part] + (this.bank.images[0][this.imageIds[tile][part]].getHeight() >> 1);
                }
            }
            if (this.imageIds[tile].length > 0) {
                // Parts at offsets 0 and 20 with width 10 have centers 5 and 25, giving (5 + 25) /
                // 2 = 15; a tile with no parts keeps center 0.
                sumX /= this.imageIds[tile].length;
                sumY /= this.imageIds[tile].length;
            }
            this.centerX[tile] = (short)sumX;
            this.centerY[tile] = (short)sumY;
        }
    }
    
    private void computeBounds() {
        final int tileCount = this.imageIds.length;
        final int currentFrame = this.bank.currentFrame();
        int width = 0;
        int height = 0;
        this.boundMinX = new short[tileCount];
        this.boundMaxX = new short[tileCount];
        this.boundMinY = new short[tileCount];
        this.boundMaxY = new short[tileCount];
        this.boundWidths = new int[tileCount];
        this.boundHeights = new int[tileCount];
        for (int tile = 0; tile < tileCount; ++tile) {
            final int partCount = this.imageIds[tile].length;
            this.boundMaxY[tile] = 0;
            this.boundMinY[tile] = 0;
            this.boundMaxX[tile] = 0;
            this.boundMinX[tile] = 0;
            // When the bank reports frame -1, or the tile has no parts, the box stays 0 to 0.
            if (currentFrame > -1 && partCount > 0) {
                height = 0;
                width = 0;
                this.boundMinX[tile] = this.offsetX[tile][0];
                if (this.bank.images[currentFrame][this.imageIds[tile][0]] != null) {
                    width = this.bank.images[currentFrame][this.imageIds[tile][0]].getWidth();
                }
                // A null image counts as zero size, so its part adds only its offset point to the
                // box.
                this.boundMaxX[tile] = (short)(this.offsetX[tile][0] + width);
                this.boundMinY[tile] = this.offsetY[tile][0];
                if (this.bank.images[currentFrame][this.imageIds[tile][0]] != null) {
                    height = this.bank.images[currentFrame][this.imageIds[tile][0]].getHeight();
                }
                this.boundMaxY[tile] = (short)(this.offsetY[tile][0] + height);
                for (int part = 1; part < partCount; ++part) {
                    height = 0;
                    width = 0;
                    if (this.offsetX[tile][part] < this.boundMinX[tile]) {
                        this.boundMinX[tile] = this.offsetX[tile][part];
                    }
                    if (this.bank.images[currentFrame][this.imageIds[tile][part]] != null) {
                        width = this.bank.images[currentFrame][this.imageIds[tile][part]].getWidth();
                    }
                    if (this.offsetX[tile][part] + width > this.boundMaxX[tile]) {
                        this.boundMaxX[tile] = (short)(this.offsetX[tile][part] + width);
                    }
                    if (this.offsetY[tile][part] < this.boundMinY[tile]) {
                        this.boundMinY[tile] = this.offsetY[tile][part];
                    }
                    if (this.bank.images[currentFrame][this.imageIds[tile][part]] != null) {
                        height = this.bank.images[currentFrame][this.imageIds[tile][part]].getHeight();
                    }
                    if (this.offsetY[tile][part] + height > this.boundMaxY[tile]) {
                        this.boundMaxY[tile] = (short)(this.offsetY[tile][part] + height);
                    }
                }
            }
            // A part at x -4 with width 8 and a part at x 10 with width 6 give minX -4 and maxX
            // 16, so the width is 20.
            this.boundWidths[tile] = this.boundMaxX[tile] - this.boundMinX[tile];
            this.boundHeights[tile] = this.boundMaxY[tile] - this.boundMinY[tile];
        }
    }
}
