import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class TileMap
{
    private short originX;
    private short originY;
    private short[][] offsetX;
    private short[][] offsetY;
    public short[][] tiles;
    private short[][] cellY;
    private short[] minX1;
    private short[] maxX1;
    private short[] minY1;
    private short[] maxY1;
    private short[] centerX;
    private short[] centerY;
    private int[] sheetWidths;
    private int[] sheetHeights;
    private short[][] imageIds;
    private short[][] cellX;
    public ImageBank bank;
    private int gridCols;
    private int gridDepth;
    private int gridRows;
    private short tileIndex;
    private short curX;
    private short curY;
    private int drawCount;
    private short imageId;
    private short dx;
    private short dy;
    private int frameIndex;
    
    public TileMap(final MIDlet midlet, final String s, final String s2, final int n, final int baseX, final int n2, final boolean[] array, final boolean b) {
        this.bank = null;
        this.gridCols = 0;
        this.gridDepth = 0;
        this.gridRows = 0;
        this.originX = (short)n;
        this.originY = (short)baseX;
        final boolean[] array2 = new boolean[256];
        this.load(midlet, s, array, array2, b);
        this.bank = new ImageBank(midlet, s2, 0, array2, b, false);
        this.computeBounds();
        this.computeCenters();
    }
    
    public TileMap(final MIDlet midlet, final String s, final String s2, final int n, final int baseX, final int n2, final boolean[] array, final boolean b, final boolean b2) {
        this.bank = null;
        this.gridCols = 0;
        this.gridDepth = 0;
        this.gridRows = 0;
        this.originX = (short)n;
        this.originY = (short)baseX;
        final boolean[] array2 = new boolean[256];
        this.load(midlet, s, array, array2, b);
        this.bank = new ImageBank(midlet, s2, n2, array2, b, b2);
        this.computeBounds();
        this.computeCenters();
    }
    
    public TileMap(final MIDlet midlet, final String s, final String s2, final int n, final int baseX, final boolean[] array, final boolean[] array2, final boolean b) {
        this.bank = null;
        this.gridCols = 0;
        this.gridDepth = 0;
        this.gridRows = 0;
        this.originX = (short)n;
        this.originY = (short)baseX;
        final boolean[] array3 = new boolean[256];
        this.load(midlet, s, null, array3, b);
        this.bank = new ImageBank(midlet, s2, null, array3, b, true);
        this.computeBounds();
        this.computeCenters();
    }
    
    public final void drawTile(final Graphics graphics, int n, int n2, int n3, final int n4, final int n5, final int n6) {
        // An out-of-range row falls back to row 0; an out-of-range column wraps by modulo.
        // Negative indices are not handled and will throw.
        if (n >= this.tiles.length) {
            n ^= n;
        }
        if (n2 >= this.tiles[n].length) {
            n2 %= this.tiles[n].length;
        }
        // An out-of-range frame index falls back to frame 0 rather than throwing.
        if (n3 >= this.bank.images.length) {
            n3 = 0;
        }
        // These fields are shared scratch state, so drawTile and drawAnimated are not reentrant
        // and must not run from two threads at once.
        this.tileIndex = this.tiles[n][n2];
        this.curX = this.cellX[n][n2];
        this.curY = this.cellY[n][n2];
        // modes 1 and 2 skip tiles whose bounds lie outside the view
        if ((n6 == 1 || n6 == 2) && (n4 + this.curX + (this.minX1[this.tileIndex] - this.originX) > 0 || n4 + this.curX + this.maxX1[this.tileIndex] < 0 || n5 + this.curY + (this.minY1[this.tileIndex] - this.originY) > 0 || n5 + this.curY + this.maxY1[this.tileIndex] < 0)) {
            return;
        }
        this.drawCount = this.imageIds[this.tileIndex].length;
        for (int i = 0; i < this.drawCount; ++i) {
            this.imageId = this.imageIds[this.tileIndex][i];
            this.dx = this.offsetX[this.tileIndex][i];
            this.dy = this.offsetY[this.tileIndex][i];
            // Mode 2 also culls each image separately, using that image's real width and height in
            // the chosen frame. Mode 1 only culls whole tiles, and any other mode draws
            // everything.
            if (n6 != 2 || (n4 + this.dx + this.curX - this.originX <= 0 && n4 + this.dx + this.curX + this.bank.images[n3][this.imageId].getWidth() >= 0 && n5 + this.dy + this.curY - this.originY <= 0 && n5 + this.dy + this.curY + this.bank.images[n3][this.imageId].getHeight() >= 0)) {
                // The anchor 0 places the image by its top-left corner at cell position plus part
                // offset plus the caller's shift.
                graphics.drawImage(this.bank.images[n3][this.imageId], n4 + this.dx + this.curX, n5 + this.dy + this.curY, 0);
            }
        }
    }
    
    public final void drawAnimated(final Graphics graphics, int n, int n2, final int n3, final int n4, final int n5) {
        if (n >= this.tiles.length) {
        	n ^= n;
        }
        if (n2 >= this.tiles[n].length) {
            n2 %= this.tiles[n].length;
        }
        this.tileIndex = this.tiles[n][n2];
        this.curX = this.cellX[n][n2];
        this.curY = this.cellY[n][n2];
        // modes 1 and 2 skip tiles whose bounds lie outside the view
        if ((n5 == 1 || n5 == 2) && (n3 + this.curX + (this.minX1[this.tileIndex] - this.originX) > 0 || n3 + this.curX + this.maxX1[this.tileIndex] < 0 || n4 + this.curY + (this.minY1[this.tileIndex] - this.originY) > 0 || n4 + this.curY + this.maxY1[this.tileIndex] < 0)) {
            return;
        }
        this.drawCount = this.imageIds[this.tileIndex].length;
        // The frame is read once per call, so every part of the tile is drawn from the same
        // animation frame.
        this.frameIndex = this.bank.currentFrame();
        for (int i = 0; i < this.drawCount; ++i) {
            this.imageId = this.imageIds[this.tileIndex][i];
            this.dx = this.offsetX[this.tileIndex][i];
            this.dy = this.offsetY[this.tileIndex][i];
            if (n5 != 2 || (n3 + this.dx + this.curX - this.originX <= 0 && n3 + this.dx + this.curX + this.bank.images[this.frameIndex][this.imageId].getWidth() >= 0 && n4 + this.dy + this.curY - this.originY <= 0 && n4 + this.dy + this.curY + this.bank.images[this.frameIndex][this.imageId].getHeight() >= 0)) {
                graphics.drawImage(this.bank.images[this.frameIndex][this.imageId], n3 + this.dx + this.curX, n4 + this.dy + this.curY, 0);
            }
        }
    }
    
    /**
     * This is the width of the tile's bounding box, taken from computeBounds. An empty map gives 0
     * instead of failing on the row lookup.
     */
    public final int getWidth2(int n, int n2) {
        if (this.tiles.length == 0) {
            return 0;
        }
        if (n >= this.tiles.length) {
        	n ^= n;
        }
        if (n2 >= this.tiles[n].length) {
            n2 %= this.tiles[n].length;
        }
        return this.sheetWidths[this.tiles[n][n2]];
    }
    
    public final int getHeight2(int n, int n2) {
        if (this.tiles.length == 0) {
            return 0;
        }
        if (n >= this.tiles.length) {
        	n ^= n;
        }
        if (n2 >= this.tiles[n].length) {
            n2 %= this.tiles[n].length;
        }
        return this.sheetHeights[this.tiles[n][n2]];
    }
    
    /**
     * The cell position plus the averaged centre of the tile's parts.
     */
    public final int getX(final int n, final int n2) {
        return this.cellX[n][n2] + this.centerX[this.tiles[n][n2]];
    }
    
    public final int getY(final int n, final int n2) {
        return this.cellY[n][n2] + this.centerY[this.tiles[n][n2]];
    }
    
    /**
     * This scans only the parts of the tile in column 0 of row n; n2 is not used.
     */
    public final int getMinX(final int n, final int n2) {
        this.tileIndex = this.tiles[n][0];
        this.curX = this.cellX[n][0];
        this.dx = this.offsetX[this.tileIndex][0];
        for (int i = 1; i < this.offsetX[this.tileIndex].length; ++i) {
            if (this.offsetX[this.tileIndex][i] < this.dx) {
                this.dx = this.offsetX[this.tileIndex][i];
            }
        }
        return this.dx + this.curX;
    }
    
    public final int getMinY(final int n, final int n2) {
        this.tileIndex = this.tiles[n][0];
        this.curY = this.cellY[n][0];
        this.dy = this.offsetY[this.tileIndex][0];
        for (int i = 1; i < this.offsetY[this.tileIndex].length; ++i) {
            if (this.offsetY[this.tileIndex][i] < this.dy) {
                this.dy = this.offsetY[this.tileIndex][i];
            }
        }
        return this.dy + this.curY;
    }
    
    public final int getOffsetX(final int n, final int n2, final int n3) {
        this.tileIndex = this.tiles[n][0];
        this.imageId = this.imageIds[this.tileIndex][0];
        return this.offsetX[this.tileIndex][0];
    }
    
    public final int getOffsetY(final int n, final int n2, final int n3) {
        this.tileIndex = this.tiles[n][0];
        this.imageId = this.imageIds[this.tileIndex][0];
        return this.offsetY[this.tileIndex][0];
    }
    
    public final int getCellX(final int n, final int n2) {
        return this.cellX[n][0];
    }
    
    public final int getCellY(final int n, final int n2) {
        return this.cellY[n][0];
    }
    
    public final int getGridCols() {
        return this.gridCols;
    }
    
    public final int getGridRows() {
        return this.gridRows;
    }
    
    public final int getGridDepth() {
        return this.gridDepth;
    }
    
    /**
     * The resource is read as a part table, then a placement table, then a grid header, and the
     * order of reads must match the file byte for byte. On any exception, parsing stops with
     * whatever was filled so far and the streams are closed.
     */
    private void load(final MIDlet midlet, final String s, final boolean[] array, final boolean[] array2, final boolean b) {
        boolean startsWithTagged = false;
        boolean parseStringArray = false;
        boolean compareLegacySegments = false;
        boolean childList = false;
        InputStream inputStream = null;
        DataInputStream inputStream2 = null;
    	boolean[] usedTiles = new boolean[512];
        try {
            inputStream = midlet.getClass().getResourceAsStream(s);
            (inputStream2 = new DataInputStream(inputStream)).readByte();
            inputStream2.readByte();
            inputStream2.readByte();
            inputStream2.readByte();
            inputStream2.readByte();
            inputStream2.readByte();
            inputStream2.readByte();
            // This is the count of part definitions, one array per tile index.
            final int shortValue = inputStream2.readShort();
            final int byteValue;
            // Format byte: 1 means byte coordinates, 2 means short coordinates, 3 means a flag
            // byte chooses byte or short per axis, and 4 means packed 12-bit pairs.
            if ((byteValue = inputStream2.readByte()) == 3) {
                final int byteValue2 = inputStream2.readByte();
                startsWithTagged = ((byteValue2 & 0x1) == 0x1);
                parseStringArray = ((byteValue2 >> 1 & 0x1) == 0x1);
                compareLegacySegments = ((byteValue2 >> 2 & 0x1) == 0x1);
                childList = ((byteValue2 >> 3 & 0x1) == 0x1);
            }
            this.imageIds = new short[shortValue][];
            this.offsetX = new short[shortValue][];
            this.offsetY = new short[shortValue][];
            for (int i = 0; i < shortValue; ++i) {
                final int unsignedByte = inputStream2.readUnsignedByte();
                this.imageIds[i] = new short[unsignedByte];
                this.offsetX[i] = new short[unsignedByte];
                this.offsetY[i] = new short[unsignedByte];
                for (int j = 0; j < unsignedByte; ++j) {
                    this.imageIds[i][j] = (short) inputStream2.readUnsignedByte();
                    // Any other format byte reads no offsets, and they stay 0.
                    if (byteValue == 1) {
                        this.offsetX[i][j] = inputStream2.readByte();
                        this.offsetY[i][j] = inputStream2.readByte();
                    }
                    else if (byteValue == 2) {
                        this.offsetX[i][j] = inputStream2.readShort();
                        this.offsetY[i][j] = inputStream2.readShort();
                    }
                    else if (byteValue == 3) {
                        this.offsetX[i][j] = (startsWithTagged ? inputStream2.readShort() : inputStream2.readByte());
                        this.offsetY[i][j] = (parseStringArray ? inputStream2.readShort() : inputStream2.readByte());
                    }
                    else if (byteValue == 4) {
                        // two signed 12-bit values packed into three bytes
                        final int n8 = inputStream2.readByte();
                        final int n9 = inputStream2.readByte();
                        final int n10 = inputStream2.readByte();
                        this.offsetX[i][j] = (short)((n8 >> 4 & 0xF) << 8 | n9 & 0xFF);
                        this.offsetX[i][j] = (this.offsetX[i][j] > 2048) ? ((short)(this.offsetX[i][j] - 4096)) : this.offsetX[i][j];
                        this.offsetY[i][j] = (short)((n8 & 0xF) << 8 | n10 & 0xFF);
                        this.offsetY[i][j] = (this.offsetY[i][j] > 2048) ? ((short)(this.offsetY[i][j] - 4096)) : this.offsetY[i][j];
                    }
                    // With the flag b set, every offset is doubled, so coordinates are stored at
                    // half scale.
                    if (b) {
                        final short[] array4 = this.offsetX[i];
                        final int n11 = j;
                        array4[n11] <<= 1;
                        final short[] array5 = this.offsetY[i];
                        final int n12 = j;
                        array5[n12] <<= 1;
                    }
                }
            }
            inputStream2.readByte();
            inputStream2.readByte();
            inputStream2.readByte();
            final int shortValue2 = inputStream2.readShort();
            final int byteValue3;
            // The placement section may override only the x and y width flags, bits 2 and 3. The
            // width of each coordinate still follows the part section's format byte.
            if ((byteValue3 = inputStream2.readByte()) == 3) {
                final int byteValue4 = inputStream2.readByte();
                compareLegacySegments = ((byteValue4 >> 2 & 0x1) == 0x1);
                childList = ((byteValue4 >> 3 & 0x1) == 0x1);
            }
            this.tiles = new short[shortValue2][];
            this.cellX = new short[shortValue2][];
            this.cellY = new short[shortValue2][];
            for (int k = 0; k < shortValue2; ++k) {
                final int unsignedByte2 = inputStream2.readUnsignedByte();
                this.tiles[k] = new short[unsignedByte2];
                this.cellX[k] = new short[unsignedByte2];
                this.cellY[k] = new short[unsignedByte2];
                for (int l = 0; l < unsignedByte2; ++l) {
                    this.tiles[k][l] = inputStream2.readShort();
                    // A null filter counts every row as visible. usedTiles holds 512 entries, so
                    // tile indices of 512 or more would throw and cut loading short.
                    if (array == null || array[k]) {
                        usedTiles[this.tiles[k][l]] = true;
                    }
                    if (byteValue == 1) {
                        this.cellX[k][l] = inputStream2.readByte();
                        this.cellY[k][l] = inputStream2.readByte();
                    }
                    else if (byteValue == 2) {
                        this.cellX[k][l] = inputStream2.readShort();
                        this.cellY[k][l] = inputStream2.readShort();
                    }
                    else if (byteValue == 3) {
                        this.cellX[k][l] = (short)(compareLegacySegments ? inputStream2.readShort() : inputStream2.readByte());
                        this.cellY[k][l] = (short)(childList ? inputStream2.readShort() : inputStream2.readByte());
                    }
                    else if (byteValue == 4) {
                        final int n13 = inputStream2.readByte();
                        final int n14 = inputStream2.readByte();
                        final int n15 = inputStream2.readByte();
                        this.cellX[k][l] = (short)((n13 >> 4 & 0xF) << 8 | n14 & 0xFF);
                        this.cellX[k][l] = (this.cellX[k][l] > 2048) ? ((short)(this.cellX[k][l] - 4096)) : this.cellX[k][l];
                        this.cellY[k][l] = (short)((n13 & 0xF) << 8 | n15 & 0xFF);
                        this.cellY[k][l] = (this.cellY[k][l] > 2048) ? ((short)(this.cellY[k][l] - 4096)) : this.cellY[k][l];
                    }
                    if (b) {
                        final short[] array6 = this.cellX[k];
                        final int max = l;
                        array6[max]<<= 1;
                        final short[] array7 = this.cellY[k];
                        final int n16 = l;
                        array7[n16] <<= 1;
                    }
                }
            }
            // The grid dimensions are read as signed bytes, so values above 127 come out negative.
            inputStream2.readByte();
            inputStream2.readByte();
            inputStream2.readByte();
            this.gridCols = inputStream2.readByte();
            this.gridRows = inputStream2.readByte();
            this.gridDepth = inputStream2.readByte();
            inputStream2.close();
            inputStream2 = null;
        }
        catch (Exception ex) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex2) {}
            }
            if (inputStream2 != null) {
                try {
                    inputStream2.close();
                }
                catch (Exception ex3) {}
            }
        }
        // mark every image used by a tile that is placed on the map
        for (int n17 = 0; n17 < this.imageIds.length; ++n17) {
            if (usedTiles[n17]) {
                for (int n18 = 0; n18 < this.imageIds[n17].length; ++n18) {
                    array2[this.imageIds[n17][n18]] = true;
                }
            }
        }
    }

    /**
     * The centre is the average of each part's midpoint, with no weighting. Example: parts at x
     * offsets 0 and 10, each 4 wide, give (2 + 12) / 2 = 7. Null images add nothing but still
     * count in the divisor.
     */
    private void computeCenters() {
        final int length = this.imageIds.length;
        this.centerX = new short[length];
        this.centerY = new short[length];
        int n = 0;
        int n2 = 0;
        for (int i = 0; i < length; ++i) {
            final int n3 = 0;
            n2 = n3;
            n = n3;
            for (int j = 0; j < this.imageIds[i].length; ++j) {
                if (this.bank.images[0][this.imageIds[i][j]] != null) {
                    n += this.offsetX[i][j] + (this.bank.images[0][this.imageIds[i][j]].getWidth() >> 1);
                    n2 += this.offsetY[i][j] + (this.bank.images[0][this.imageIds[i][j]].getHeight() >> 1);
                }
            }
            if (this.imageIds[i].length > 0) {
                n /= this.imageIds[i].length;
                n2 /= this.imageIds[i].length;
            }
            this.centerX[i] = (short)n;
            this.centerY[i] = (short)n2;
        }
    }
    
    /**
     * Uses the bank's current frame. With no frame (-1) or no parts, the box stays all zeros and
     * the size is 0.
     */
    private void computeBounds() {
        final int length = this.imageIds.length;
        final int currentFrame = this.bank.currentFrame();
        int width = 0;
        int height = 0;
        this.minX1 = new short[length];
        this.maxX1 = new short[length];
        this.minY1 = new short[length];
        this.maxY1 = new short[length];
        this.sheetWidths = new int[length];
        this.sheetHeights = new int[length];
        for (int i = 0; i < length; ++i) {
            final int length2 = this.imageIds[i].length;
            final short[] minX1 = this.minX1;
            final short[] maxX1 = this.maxX1;
            final short[] minY1 = this.minY1;
            final short[] maxY1 = this.maxY1;
            final int n = i;
            final short n2 = 0;
            maxY1[n] = n2;
            minY1[n] = n2;
            maxX1[n] = n2;
            minX1[n] = n2;
            if (currentFrame > -1 && length2 > 0) {
                final int n3 = 0;
                height = n3;
                width = n3;
                this.minX1[i] = this.offsetX[i][0];
                if (this.bank.images[currentFrame][this.imageIds[i][0]] != null) {
                    width = this.bank.images[currentFrame][this.imageIds[i][0]].getWidth();
                }
                // A missing image counts as zero size, so the box still covers its offset.
                this.maxX1[i] = (short)(this.offsetX[i][0] + width);
                this.minY1[i] = this.offsetY[i][0];
                if (this.bank.images[currentFrame][this.imageIds[i][0]] != null) {
                    height = this.bank.images[currentFrame][this.imageIds[i][0]].getHeight();
                }
                this.maxY1[i] = (short)(this.offsetY[i][0] + height);
                for (int j = 1; j < length2; ++j) {
                    final int n4 = 0;
                    height = n4;
                    width = n4;
                    if (this.offsetX[i][j] < this.minX1[i]) {
                        this.minX1[i] = this.offsetX[i][j];
                    }
                    if (this.bank.images[currentFrame][this.imageIds[i][j]] != null) {
                        width = this.bank.images[currentFrame][this.imageIds[i][j]].getWidth();
                    }
                    if (this.offsetX[i][j] + width > this.maxX1[i]) {
                        this.maxX1[i] = (short)(this.offsetX[i][j] + width);
                    }
                    if (this.offsetY[i][j] < this.minY1[i]) {
                        this.minY1[i] = this.offsetY[i][j];
                    }
                    if (this.bank.images[currentFrame][this.imageIds[i][j]] != null) {
                        height = this.bank.images[currentFrame][this.imageIds[i][j]].getHeight();
                    }
                    if (this.offsetY[i][j] + height > this.maxY1[i]) {
                        this.maxY1[i] = (short)(this.offsetY[i][j] + height);
                    }
                }
            }
            this.sheetWidths[i] = this.maxX1[i] - this.minX1[i];
            this.sheetHeights[i] = this.maxY1[i] - this.minY1[i];
        }
    }
}
