import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class FogMap extends Widget {
    public static final byte[] SIGNATURE = {'L', 'C', 'O'};
    private boolean[][][][] revealed;
    private int cellsWide, cellsHigh;
    private int chunkPixelWidth, chunkPixelHeight;
    private int pixelWidth, pixelHeight;

    /**
     * Coordinates are in cells; out-of-range cells and chunks never loaded read as hidden.
     */
    public final boolean isRevealed(int x, int y) {
        if (x<0 || y<0
                || x>=cellsWide || y>=cellsHigh) {
            return false;
        }
        int chunkX = x>>columnBits;
        int chunkY = y>>rowBits;
        if (revealed[chunkX][chunkY] == null) {
            return false;
        }
        x-= chunkX<<columnBits;
        y-= chunkY<<rowBits;
        return revealed[chunkX][chunkY][x][y];
    }

    /**
     * The area is clipped to the map, and chunks are allocated on first write, so clearing an
     * unloaded chunk still allocates it.
     */
    public final void setRevealed(int startX, int startY, int cellsX,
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
                int chunkX = (startX+i)/paddingTop;
                int chunkY = (startY+j)/paddingRight;
                if (revealed[chunkX][chunkY] == null) {
                    revealed[chunkX][chunkY] = new boolean[paddingTop][paddingRight];
                }
                int localX = startX+i-chunkX*paddingTop;
                int localY = startY+j-chunkY*paddingRight;
                revealed[chunkX][chunkY][localX][localY] = state;
            }
        }
    }

    /**
     * Same lookup as isRevealed but from pixel coordinates; a cell is half of LevelMap.scale in each
     * direction.
     */
    public final boolean isRevealedAt(int x, int y) {
        if (x<0 || y<0
                || x>=pixelWidth || y>=pixelHeight) {
            return false;
        }
        int chunkX = x/chunkPixelWidth;
        int chunkY = y/chunkPixelHeight;
        if (revealed[chunkX][chunkY] == null) {
            return false;
        }
        x/= flagsA;
        y/= flagsB;
        int localX = x-chunkX*paddingTop;
        int localY = y-chunkY*paddingRight;
        return revealed[chunkX][chunkY][localX][localY];
    }

    /**
     * Grid is height by paddingLeft chunks, each paddingTop by paddingRight cells; for example 4
     * chunks of 8 cells give cellsWide 32.
     */
    public final void readData(DataInputStream in, int unusedParam) {
        active = true;
        frameIndex = 0x400;
        width = 0x400;

        readHeader(in);
        flagsA = LevelMap.scale/2;
        flagsB = LevelMap.scale/2;
        cellsWide = height*paddingTop;
        cellsHigh = paddingLeft*paddingRight;
        pixelWidth = cellsWide*flagsA;
        pixelHeight = cellsHigh*flagsB;
        chunkPixelWidth = paddingTop*flagsA;
        chunkPixelHeight = paddingRight*flagsB;

        try {
            // The count is one unsigned byte, so at most 255 chunks are stored; each record is cx,
            // cy, then cells column-inner, row-outer.
            int chunkCount = in.readUnsignedByte();
            revealed = new boolean[height][paddingLeft][][];
            for (int j = 0; j<paddingLeft; ++j) {
                for (int i = 0; i<height; ++i) {
                    revealed[i][j] = null;
                }
            }

            for (int p = 0; p<chunkCount; ++p) {
                int cx = in.readUnsignedByte();
                int cy = in.readUnsignedByte();
                revealed[cx][cy] = new boolean[paddingTop][paddingRight];
                for (int cellY = 0; cellY<paddingRight; ++cellY) {
                    for (int cellX = 0; cellX<paddingTop; ++cellX) {
                        revealed[cx][cy][cellX][cellY] = in.readBoolean();
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    public final void setIndex(int newIndex) {
    }

    public final void draw(Graphics g, int mapX, int mapY, int width, int height) {
        if (!active) {
            return;
        }
        // Visible cell range is clamped to the map, then walked chunk by chunk; local ranges go
        // negative for later chunks and are clamped to 0.
        int startX = mapX/flagsA;
        int startY = mapY/flagsB;
        int endX = (mapX+width-1)/flagsA;
        int endY = (mapY+height-1)/flagsB;
        if (startX<0) {
            startX = 0;
        }
        if (endX>=super.height*paddingTop) {
            endX = super.height*paddingTop-1;
        }
        if (startY<0) {
            startY = 0;
        }
        if (endY>=paddingLeft*paddingRight) {
            endY = paddingLeft*paddingRight-1;
        }
        int spanX = endX-startX;
        int spanY = endY-startY;
        int firstChunkX = startX/paddingTop;
        int firstChunkY = startY/paddingRight;
        int lastChunkX = endX/paddingTop;
        int lastChunkY = endY/paddingRight;
        int chunkScreenY = firstChunkY*chunkPixelHeight-mapY;
        int localStartY = startY-firstChunkY*paddingRight;

        for (int chunkY = firstChunkY; chunkY<=lastChunkY; ++chunkY) {
            int chunkScreenX = firstChunkX*chunkPixelWidth-mapX;
            int localStartX = startX-firstChunkX*paddingTop;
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
                if (localEndX>=paddingTop) {
                    localEndX = paddingTop-1;
                }
                if (localEndY>=paddingRight) {
                    localEndY = paddingRight-1;
                }
                for (int y = localFromY, py = chunkScreenY+localFromY*flagsB;
                        y<=localEndY; py+= flagsB, y++) {
                    for (int x = localFromX,px = chunkScreenX+localFromX*flagsA;x<=localEndX;px+=flagsA, x++) {
                        if (revealed[chunkX][chunkY] != null&&revealed[chunkX][chunkY][x][y]) {
                            g.setColor(0xFFFF);
                              g.drawRect(px, py, flagsA, flagsB);
                        }
                    }
                }
                chunkScreenX+=chunkPixelWidth;
                // Moving to the next chunk shifts the local start back by one chunk width.
                localStartX-= paddingTop;
            }
            chunkScreenY+=chunkPixelHeight;
            localStartY-= paddingRight;
        }
    }
}
