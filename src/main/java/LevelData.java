/*
 * Reads a level's tile grid from a stream after the inherited header. The stream first gives a
 * table of how many short values each tile type carries, then a list of grid cells, each with its
 * own tiles. getTiles returns a cell's tiles by x and y, or null for any cell the stream did not
 * list.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelData extends Widget
{
    public static final byte[] HEADER;
    private int[] tileTypeCounts;
    private TileInfo[][][] tiles;
    
    public final TileInfo[] getTiles(final int x, final int y) {
        return this.tiles[x][y];
    }
    
    public final void readData(final DataInputStream stream, final int mode) {
        // These fields are set before the header is read, so the header reader sees them.
        this.active = true;
        this.frameIndex = 1024;
        this.width = 1024;
        this.readHeader(stream);
        // Any exception in this block, such as a type past the count table or an early end of
        // stream, ends the read and keeps the cells filled so far.
        try {
            // Stream layout starts with the type count, then one unsigned byte per type giving its
            // value count.
            int numTileTypes = stream.readUnsignedByte();
            this.tileTypeCounts = new int[numTileTypes];
            for (int i = 0; i < numTileTypes; ++i) {
                this.tileTypeCounts[i] = stream.readUnsignedByte();
            }
            // The same variable now holds the number of listed cells. Each cell is an x byte, a y
            // byte and an unsigned short tile count, then per tile a type byte, two offset bytes
            // and that type's shorts.
            numTileTypes = stream.readUnsignedByte();
            // Indexed [x][y], columns by rows; cells not listed in the stream
            // stay null.
            this.tiles = new TileInfo[this.columns][this.rows][];
            for (int row = 0; row < this.rows; ++row) {
                for (int col = 0; col < this.columns; ++col) {
                    this.tiles[col][row] = null;
                }
            }
            for (int i = 0; i < numTileTypes; ++i) {
                final int x = stream.readUnsignedByte();
                final int y = stream.readUnsignedByte();
                int numTiles = stream.readUnsignedShort();
                // A cell listed twice keeps only its last tile array.
                this.tiles[x][y] = new TileInfo[numTiles];
                for (int j = 0; j < numTiles; ++j) {
                    final int type = stream.readUnsignedByte();
                    final int offsetX = stream.readUnsignedByte();
                    final int offsetY = stream.readUnsignedByte();
                    short[] values;
                    // Each tile carries as many shorts as its type's count; a count of zero
                    // stores null.
                    if (this.tileTypeCounts[type] > 0) {
                        values = new short[this.tileTypeCounts[type]];
                    }
                    else {
                        values = null;
                    }
                    for (int k = 0; k < this.tileTypeCounts[type]; ++k) {
                        values[k] = stream.readShort();
                    }
                    this.tiles[x][y][j] = new TileInfo(type, offsetX, offsetY, values);
                }
            }
        }
        catch (Exception e) {}
    }
    
    public final void draw(final Graphics g, final int x, final int y, final int width, final int height) {
    }
    
    public final void advance(final int index) {
    }
    
    static {
        HEADER = new byte[] { 76, 84, 71 };
    }
}
