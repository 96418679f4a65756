/*
 * Reads a tile layer from a stream and draws the part of it that lies inside a view. Mode 0
 * discards the tile bytes and draws a flat room colour. Any other mode stores the tiles in chunks;
 * on each draw it works out which chunks and cells a padded view covers and hands each non-empty
 * cell to the owner's drawAnimated, with a frame taken from the time summed by advance. Sizes come
 * from the inherited chunk, column, row and cell fields.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMapLayer extends Widget {
   public static final char[] typeCodes = new char[]{'L', 'S', 'T'};
   /**
    * Indexed [chunkX][chunkY][col][row]; a cell byte n above 0 draws tile n - 1, while 0 and
    * negative bytes draw nothing.
    */
   private byte[][][][] tiles;
   private boolean clipped;
   private boolean animated;
   private int animTime;
   private int mode;

   /**
    * Reads a chunked tile map: a header, one skipped byte, a chunk count, then per chunk two index
    * bytes and chunkWidth*chunkHeight tile bytes.
    */
   public final void readData(DataInputStream in, int mode) {
      this.active = true;
      this.mode = mode;
      // Both values are set before readHeader, which leaves them as they are.
      this.frameIndex = 1024;
      this.width = 1024;
      this.clipped = false;
      this.animated = false;
      this.readHeader(in);

      // A short or malformed stream, including chunk indices outside the grid, is stopped by the
      // catch, which keeps whatever was stored before the failure.
      try {
         in.readUnsignedByte();
         int chunkCount = in.readUnsignedByte();
         int outer;
         int inner;
         if(this.mode == 0) {
            // mode 0 draws a plain background, so the tile data is skipped
            for(outer = 0; outer < chunkCount; ++outer) {
               in.readUnsignedByte();
               in.readUnsignedByte();

               for(inner = 0; inner < this.chunkHeight; ++inner) {
                  for(int col = 0; col < this.chunkWidth; ++col) {
                     in.readByte();
                  }
               }
            }
         } else {
            // Chunk grid is indexed [x][y], with columns chunks across and rows chunks down;
            // chunks absent from the stream stay null and draw nothing.
            this.tiles = new byte[this.columns][this.rows][][];

            for(outer = 0; outer < this.rows; ++outer) {
               for(inner = 0; inner < this.columns; ++inner) {
                  this.tiles[inner][outer] = null;
               }
            }

            for(outer = 0; outer < chunkCount; ++outer) {
               // inner is reused here as the chunk's x index.
               inner = in.readUnsignedByte();
               int chunkY = in.readUnsignedByte();
               this.tiles[inner][chunkY] = new byte[this.chunkWidth][this.chunkHeight];

               // The stream lists each chunk row by row, and each byte is stored at [col][row].
               for(int row = 0; row < this.chunkHeight; ++row) {
                  for(int col = 0; col < this.chunkWidth; ++col) {
                     this.tiles[inner][chunkY][col][row] = in.readByte();
                  }
               }
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * The accumulated elapsed time selects the animation frame in hundreds, so 250 gives frame 2.
    */
   public final void advance(int elapsed) {
      this.animTime += elapsed;
   }

   public final void draw(Graphics g, int viewX, int viewY, int viewWidth, int viewHeight) {
      if(this.active) {
         if(this.mode == 0) {
            g.setColor(ResourceManager.getInstance().roomColor);
            g.fillRect(0, 0, 176, Constants.SCREEN_HEIGHT);
         } else {
            int chunkPixelWidth = this.chunkWidth * this.cellWidth;
            int chunkPixelHeight = this.chunkHeight * this.cellHeight;
            // The view is padded by two cells before and three after: cellWidth 16, viewX 40 and
            // viewWidth 176 give firstCol 40/16 - 2 = 0 and lastCol 215/16 + 3 = 16, both then
            // clamped to the map.
            int firstCol = viewX / this.cellWidth - 3 + 1;
            int firstRow = viewY / this.cellHeight - 3 + 1;
            int lastCol = (viewX + viewWidth - 1) / this.cellWidth + 3;
            int lastRow = (viewY + viewHeight - 1) / this.cellHeight + 3;
            if(firstCol < 0) {
               firstCol = 0;
            }

            if(lastCol >= this.columns * this.chunkWidth) {
               lastCol = this.columns * this.chunkWidth - 1;
            }

            if(firstRow < 0) {
               firstRow = 0;
            }

            if(lastRow >= this.rows * this.chunkHeight) {
               lastRow = this.rows * this.chunkHeight - 1;
            }

            // These spans count cells across the whole map, not within one chunk.
            int colSpan = lastCol - firstCol;
            int rowSpan = lastRow - firstRow;
            int firstChunkX = firstCol / this.chunkWidth;
            int firstChunkY = firstRow / this.chunkHeight;
            int lastChunkX = lastCol / this.chunkWidth;
            int lastChunkY = lastRow / this.chunkHeight;
            int chunkScreenY = firstChunkY * chunkPixelHeight - viewY;
            // rowInChunk and colInChunk hold the first visible cell relative to the current chunk;
            // they drop by one chunk size per step, so later chunks start at 0 after clamping.
            int rowInChunk = firstRow - firstChunkY * this.chunkHeight;

            // tiles are stored per chunk; chunk indices wrap around the map
            for(int chunkY = firstChunkY; chunkY <= lastChunkY; ++chunkY) {
               // chunkScreenX is the screen x of the chunk's left edge and is reset for each chunk
               // row.
               int chunkScreenX = firstChunkX * chunkPixelWidth - viewX;
               int colInChunk = firstCol - firstChunkX * this.chunkWidth;

               for(int chunkX = firstChunkX; chunkX <= lastChunkX; ++chunkX) {
                  int wrappedX = chunkX % this.columns;
                  int wrappedY = chunkY % this.rows;
                  int endRow = rowInChunk + rowSpan;
                  int endCol = colInChunk + colSpan;
                  int startRow = rowInChunk;
                  int startCol = colInChunk;
                  // Clamping splits the span across chunks: with chunkWidth 8, firstCol 5 and
                  // lastCol 18 (span 13), chunk 0 draws cols 5..7, chunk 1 starts at -3 and draws
                  // 0..7, and chunk 2 starts at -11 and draws 0..2, which are map cols 16..18.
                  if(startCol < 0) {
                     startCol = 0;
                  }

                  if(startRow < 0) {
                     startRow = 0;
                  }

                  if(endCol >= this.chunkWidth) {
                     endCol = this.chunkWidth - 1;
                  }

                  if(endRow >= this.chunkHeight) {
                     endRow = this.chunkHeight - 1;
                  }

                  // Pixel offset of the first drawn cell, relative to the chunk's screen position.
                  int offsetX = startCol * this.cellWidth;
                  int drawY = chunkScreenY + startRow * this.cellHeight;

                  for(int row = startRow; row <= endRow; ++row) {
                     int drawX = chunkScreenX + offsetX;

                     for(int col = startCol; col <= endCol; ++col) {
                        byte tile;
                        // A chunk that was never read stays null and is skipped cell by cell.
                        if(this.tiles[wrappedX][wrappedY] != null && (tile = this.tiles[wrappedX][wrappedY][col][row]) > 0) {
                           int frame = this.animTime / 100;
                           this.owner.drawAnimated(g, tile - 1, frame, drawX, drawY, 1);
                        }

                        drawX += this.cellWidth;
                     }

                     drawY += this.cellHeight;
                  }

                  chunkScreenX += chunkPixelWidth;
                  colInChunk -= this.chunkWidth;
               }

               chunkScreenY += chunkPixelHeight;
               rowInChunk -= this.chunkHeight;
            }
         }

      }
   }
}
