/*
 * Holds a sparse grid of boolean cells split into chunks, where a chunk left null reads as all
 * false. Callers can query it by cell or by pixel, set rectangles of cells, and outline the true
 * cells inside a view. readData must run before the other methods, since it reads the header and
 * chunk data and derives the cell size (half of LevelMap.scale) and all pixel extents. setWalls
 * and readData write the grid; isWall, isWallAtPixel and draw only read it, treating out-of-grid
 * coordinates and absent chunks as false or skipping them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class FogMap extends Widget {
    public static final byte[] SIGNATURE = {'L', 'C', 'O'};
    private boolean[][][][] revealed;
    private int cellsWide, cellsHigh;
    private int chunkPixelWidth, chunkPixelHeight;
    private int pixelWidth, pixelHeight;

    public final boolean isWall(int x, int y) {
        if (x<0 || y<0
                || x>=cellsWide || y>=cellsHigh) {
            return false;
        }
        // Splits the cell index by shifting, so this agrees with the division in setWalls only
        // when chunkWidth and chunkHeight equal 1<<columnBits and 1<<rowBits.
        int chunkX = x>>columnBits;
        int chunkY = y>>rowBits;
        if (revealed[chunkX][chunkY] == null) {
            return false;
        }
        x-= chunkX<<columnBits;
        y-= chunkY<<rowBits;
        return revealed[chunkX][chunkY][x][y];
    }

    public final void setWalls(int startX, int startY, int cellsX,
            int cellsY, boolean state) {
        if (startX<0) {
            startX = 0;
        }
        if (startY<0) {
            startY = 0;
        }
        // Example: cellsWide 20, startX 18, cellsX 5 gives 18+4 >= 20, so cellsX becomes 2.
        if (startX+cellsX-1>=cellsWide) {
            cellsX = cellsWide-startX;
        }
        if (startY+cellsY-1>=cellsHigh) {
            cellsY = cellsHigh-startY;
        }

        for (int i = 0; i<cellsX; ++i) {
            for (int j = 0; j<cellsY; ++j) {
                int chunkX = (startX+i)/chunkWidth;
                int chunkY = (startY+j)/chunkHeight;
                // Writing a cell in an absent chunk allocates the whole chunk, so even clearing
                // cells with state false materialises it.
                if (revealed[chunkX][chunkY] == null) {
                    revealed[chunkX][chunkY] = new boolean[chunkWidth][chunkHeight];
                }
                int localX = startX+i-chunkX*chunkWidth;
                int localY = startY+j-chunkY*chunkHeight;
                revealed[chunkX][chunkY][localX][localY] = state;
            }
        }
    }

    /**
     * Same lookup as isWall but from pixel coordinates; a cell is half of LevelMap.scale in each
     * direction.
     */
    public final boolean isWallAtPixel(int x, int y) {
        if (x<0 || y<0
                || x>=pixelWidth || y>=pixelHeight) {
            return false;
        }
        // Example: with LevelMap.scale 16 a cell is 8 pixels, and with 8-cell chunks
        // chunkPixelWidth is 64, so x 100 lands in chunk 1, cell 12, local cell 4.
        int chunkX = x/chunkPixelWidth;
        int chunkY = y/chunkPixelHeight;
        if (revealed[chunkX][chunkY] == null) {
            return false;
        }
        x/= cellWidth;
        y/= cellHeight;
        int localX = x-chunkX*chunkWidth;
        int localY = y-chunkY*chunkHeight;
        return revealed[chunkX][chunkY][localX][localY];
    }

    /**
     * Grid is columns by rows chunks, each chunkWidth by chunkHeight cells; for example 4
     * chunks of 8 cells give cellsWide 32.
     */
    public final void readData(DataInputStream in, int unusedParam) {
        active = true;
        frameIndex = 0x400;
        width = 0x400;

        readHeader(in);
        // Must follow readHeader, since columns, rows and the chunk sizes used by every derived
        // extent below are read from the fields after that call.
        cellWidth = LevelMap.scale/2;
        cellHeight = LevelMap.scale/2;
        cellsWide = columns*chunkWidth;
        cellsHigh = rows*chunkHeight;
        pixelWidth = cellsWide*cellWidth;
        pixelHeight = cellsHigh*cellHeight;
        chunkPixelWidth = chunkWidth*cellWidth;
        chunkPixelHeight = chunkHeight*cellHeight;

        try {
            // Stream layout after the header: an unsigned byte count, then for each chunk its
            // column and row as unsigned bytes, followed by chunkHeight rows of chunkWidth
            // booleans; a repeated chunk position replaces the earlier one.
            int chunkCount = in.readUnsignedByte();
            revealed = new boolean[columns][rows][][];
            for (int j = 0; j<rows; ++j) {
                for (int i = 0; i<columns; ++i) {
                    revealed[i][j] = null;
                }
            }

            // If the stream ends or fails midway, the exception is swallowed, leaving earlier
            // chunks loaded and the current one partly filled with false.
            for (int p = 0; p<chunkCount; ++p) {
                int cx = in.readUnsignedByte();
                int cy = in.readUnsignedByte();
                revealed[cx][cy] = new boolean[chunkWidth][chunkHeight];
                for (int cellY = 0; cellY<chunkHeight; ++cellY) {
                    for (int cellX = 0; cellX<chunkWidth; ++cellX) {
                        revealed[cx][cy][cellX][cellY] = in.readBoolean();
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    public final void advance(int newIndex) {
    }

    public final void draw(Graphics g, int mapX, int mapY, int width, int height) {
        if (!active) {
            return;
        }
        // Converts the view rectangle to an inclusive cell range clamped to the grid.
        int startX = mapX/cellWidth;
        int startY = mapY/cellHeight;
        int endX = (mapX+width-1)/cellWidth;
        int endY = (mapY+height-1)/cellHeight;
        if (startX<0) {
            startX = 0;
        }
        if (endX>=super.columns*chunkWidth) {
            endX = super.columns*chunkWidth-1;
        }
        if (startY<0) {
            startY = 0;
        }
        if (endY>=rows*chunkHeight) {
            endY = rows*chunkHeight-1;
        }
        int spanX = endX-startX;
        int spanY = endY-startY;
        int firstChunkX = startX/chunkWidth;
        int firstChunkY = startY/chunkHeight;
        int lastChunkX = endX/chunkWidth;
        int lastChunkY = endY/chunkHeight;
        int chunkScreenY = firstChunkY*chunkPixelHeight-mapY;
        int localStartY = startY-firstChunkY*chunkHeight;

        for (int chunkY = firstChunkY; chunkY<=lastChunkY; ++chunkY) {
            int chunkScreenX = firstChunkX*chunkPixelWidth-mapX;
            // localStartX is the first visible cell relative to the current chunk; subtracting
            // chunkWidth per chunk makes it negative for later chunks, where it is clamped to 0.
            // Example: startX 5, spanX 10 and chunkWidth 8 give local 5..15, clipped to 5..7 in
            // the first chunk, then -3..7, clipped to 0..7 in the next.
            int localStartX = startX-firstChunkX*chunkWidth;
            for (int chunkX = firstChunkX; chunkX<=lastChunkX; ++chunkX) {
                int localEndX;
                int localEndY;
                int localFromX;
                int localFromY;
                localFromX = localStartX;
                localEndX = localStartX+spanX;
                localFromY = localStartY;
                localEndY = localStartY+spanY;

                if (localFromX<0) {
                    localFromX = 0;
                }
                if (localFromY<0) {
                    localFromY = 0;
                }
                if (localEndX>=chunkWidth) {
                    localEndX = chunkWidth-1;
                }
                if (localEndY>=chunkHeight) {
                    localEndY = chunkHeight-1;
                }
                for (int y = localFromY, py = chunkScreenY+localFromY*cellHeight;
                        y<=localEndY; py+= cellHeight, y++) {
                    for (int x = localFromX,px = chunkScreenX+localFromX*cellWidth;x<=localEndX;px+=cellWidth, x++) {
                        // Null chunks are tested here, so absent chunks draw nothing.
                        if (revealed[chunkX][chunkY] != null&&revealed[chunkX][chunkY][x][y]) {
                            g.setColor(0xFFFF);
                              g.drawRect(px, py, cellWidth, cellHeight);
                        }
                    }
                }
                chunkScreenX+=chunkPixelWidth;
                localStartX-= chunkWidth;
            }
            chunkScreenY+=chunkPixelHeight;
            localStartY-= chunkHeight;
        }
    }
}
