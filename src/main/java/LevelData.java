import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelData extends Widget
{
    public static final byte[] HEADER;
    private int[] tileTypeCounts;
    private TileInfo[][][] tiles;
    
    public final TileInfo[] getTiles(final int y, final int x) {
        return this.tiles[y][x];
    }
    
    /**
     * Read errors are swallowed, so a short stream leaves the tiles read so far and null cells
     * behind.
     */
    public final void readData(final DataInputStream stream, final int version) {
        this.active = true;
        final int n = 1024;
        this.frameIndex = n;
        this.width = n;
        this.readHeader(stream);
        try {
            int numTileTypes = stream.readUnsignedByte();
            this.tileTypeCounts = new int[numTileTypes];
            for (int i = 0; i < numTileTypes; ++i) {
                this.tileTypeCounts[i] = stream.readUnsignedByte();
            }
            numTileTypes = stream.readUnsignedByte();
            // Indexed [y][x] with paddingLeft columns; cells not listed in the stream stay null.
            this.tiles = new TileInfo[this.height][this.paddingLeft][];
            for (int i = 0; i < this.paddingLeft; ++i) {
                for (int j = 0; j < this.height; ++j) {
                    this.tiles[j][i] = null;
                }
            }
            for (int i = 0; i < numTileTypes; ++i) {
                final int y = stream.readUnsignedByte();
                final int x = stream.readUnsignedByte();
                int numTiles = stream.readUnsignedShort();
                this.tiles[y][x] = new TileInfo[numTiles];
                for (int j = 0; j < numTiles; ++j) {
                    final int sourceX = stream.readUnsignedByte();
                    final int sourceY = stream.readUnsignedByte();
                    final int priority = stream.readUnsignedByte();
                    short[] tileCaches;
                    // Each tile carries as many shorts as its source type's count; a count of zero
                    // stores null.
                    if (this.tileTypeCounts[sourceX] > 0) {
                        tileCaches = new short[this.tileTypeCounts[sourceX]];
                    }
                    else {
                        tileCaches = null;
                    }
                    for (int k = 0; k < this.tileTypeCounts[sourceX]; ++k) {
                        tileCaches[k] = stream.readShort();
                    }
                    this.tiles[y][x][j] = new TileInfo(sourceX, sourceY, priority, tileCaches);
                }
            }
        }
        catch (Exception e) {}
        catch (Throwable t) {
            throw t;
        }
    }
    
    public final void draw(final Graphics g, final int x, final int y, final int offsetX, final int offsetY) {
    }
    
    public final void setIndex(final int index) {
    }
    
    static {
        HEADER = new byte[] { 76, 84, 71 };
    }
}
