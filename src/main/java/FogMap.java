import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class FogMap extends Widget {
    public static final byte[] SIGNATURE = {'L', 'C', 'O'};
    private boolean[][][][] revealed;
    private int width2, height2;
    private int chunkPixelWidth, chunkPixelHeight;
    private int pixelWidth, pixelHeight;

    /**
     * Coordinates are in cells; out-of-range cells and chunks never loaded read as hidden.
     */
    public final boolean isRevealed(int x, int y) {
        if (x<0 || y<0
                || x>=width2 || y>=height2) {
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
    public final void setRevealed(int startX, int startY, int chunksX,
            int chunksY, boolean state) {
        if (startX<0) {
            startX = 0;
        }
        if (startY<0) {
            startY = 0;
        }
        // Example: width2 20, startX 18, chunksX 5 gives 18+4 >= 20, so chunksX becomes 2.
        if (startX+chunksX-1>=width2) {
            chunksX = width2-startX;
        }
        if (startY+chunksY-1>=height2) {
            chunksY = height2-startY;
        }

        for (int i = 0; i<chunksX; ++i) {
            for (int j = 0; j<chunksY; ++j) {
                int chunkType = (startX+i)/paddingTop;
                int index = (startY+j)/paddingRight;
                if (revealed[chunkType][index] == null) {
                    revealed[chunkType][index] = new boolean[paddingTop][paddingRight];
                }
                int localTX = startX+i-chunkType*paddingTop;
                int localTY = startY+j-index*paddingRight;
                revealed[chunkType][index][localTX][localTY] = state;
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
        int chunkType = x/chunkPixelWidth;
        int index = y/chunkPixelHeight;
        if (revealed[chunkType][index] == null) {
            return false;
        }
        x/= flagsA;
        y/= flagsB;
        int localChunkX = x-chunkType*paddingTop;
        int localChunkY = y-index*paddingRight;
        return revealed[chunkType][index][localChunkX][localChunkY];
    }

    /**
     * Grid is height by paddingLeft chunks, each paddingTop by paddingRight cells; for example 4
     * chunks of 8 cells give width2 32.
     */
    public final void readData(DataInputStream in, int unusedParam) {
        active = true;
        frameIndex = 0x400;
        width = 0x400;

        readHeader(in);
        flagsA = LevelMap.scale/2;
        flagsB = LevelMap.scale/2;
        width2 = height*paddingTop;
        height2 = paddingLeft*paddingRight;
        pixelWidth = width2*flagsA;
        pixelHeight = height2*flagsB;
        chunkPixelWidth = paddingTop*flagsA;
        chunkPixelHeight = paddingRight*flagsB;

        try {
            // The count is one unsigned byte, so at most 255 chunks are stored; each record is cx,
            // cy, then cells column-inner, row-outer.
            int arraySize = in.readUnsignedByte();
            revealed = new boolean[height][paddingLeft][][];
            for (int j = 0; j<paddingLeft; ++j) {
                for (int i = 0; i<height; ++i) {
                    revealed[i][j] = null;
                }
            }

            for (int p = 0; p<arraySize; ++p) {
                int cx = in.readUnsignedByte();
                int cy = in.readUnsignedByte();
                revealed[cx][cy] = new boolean[paddingTop][paddingRight];
                for (int j = 0; j<paddingRight; ++j) {
                    for (int i2 = 0; i2<paddingTop; ++i2) {
                        revealed[cx][cy][i2][j] = in.readBoolean();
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
        int ci = startX/paddingTop;
        int cj = startY/paddingRight;
        int maxI = endX/paddingTop;
        int maxJ = endY/paddingRight;
        int chunkYY = cj*chunkPixelHeight-mapY;
        int localStartY = startY-cj*paddingRight;

        for (int j = cj; j<=maxJ; ++j) {
            int chunkXX = ci*chunkPixelWidth-mapX;
            int localStartX = startX-ci*paddingTop;
            for (int i2 = ci; i2<=maxI; ++i2) {
                int reveX;
                int reveY;
                int renderX;
                int renderY;
                renderX = localStartX;
                reveX = localStartX+spanX;
                renderY = localStartY;
                reveY = localStartY+spanY;
                int chunkX = chunkXX;
                int chunkY = chunkYY;

                if (renderX<0) {
                    renderX = 0;
                }
                if (renderY<0) {
                    renderY = 0;
                }
                if (reveX>=paddingTop) {
                    reveX = paddingTop-1;
                }
                if (reveY>=paddingRight) {
                    reveY = paddingRight-1;
                }
                for (int y = renderY, py = chunkY+renderY*flagsB;
                        y<=reveY; py+= flagsB, y++) {
                    for (int x = renderX,px = chunkX+renderX*flagsA;x<=reveX;px+=flagsA, x++) {
                        if (revealed[i2][j] != null&&revealed[i2][j][x][y]) {
                            g.setColor(0xFFFF);
                              g.drawRect(px, py, flagsA, flagsB);
                        }
                    }
                }
                chunkXX+=chunkPixelWidth;
                // Moving to the next chunk shifts the local start back by one chunk width.
                localStartX-= paddingTop;
            }
            chunkYY+=chunkPixelHeight;
            localStartY-= paddingRight;
        }
    }
}
