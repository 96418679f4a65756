import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMapLayer extends Widget {
   public static final char[] typeCodes = new char[]{'L', 'S', 'T'};
   private byte[][][][] tiles;
   private boolean clipped;
   private boolean animated;
   private int animTime;
   private int mode;

   /**
    * Reads a chunked tile map: a header, one skipped byte, a chunk count, then per chunk two index
    * bytes and paddingTop*paddingRight tile bytes.
    */
   public final void readData(DataInputStream in, int mode) {
      this.active = true;
      this.mode = mode;
      // Both values are set before readHeader, which may overwrite them.
      this.frameIndex = 1024;
      this.width = 1024;
      this.clipped = false;
      this.animated = false;
      this.readHeader(in);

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

               for(inner = 0; inner < this.paddingRight; ++inner) {
                  for(int col = 0; col < this.paddingTop; ++col) {
                     in.readByte();
                  }
               }
            }
         } else {
            // Chunk grid is indexed [x][y], with height chunks across and paddingLeft chunks down;
            // chunks absent from the stream stay null and draw nothing.
            this.tiles = new byte[this.height][this.paddingLeft][][];

            for(outer = 0; outer < this.paddingLeft; ++outer) {
               for(inner = 0; inner < this.height; ++inner) {
                  this.tiles[inner][outer] = null;
               }
            }

            for(outer = 0; outer < chunkCount; ++outer) {
               inner = in.readUnsignedByte();
               int chunkY = in.readUnsignedByte();
               // Within a chunk, tiles are indexed [column][row], while the stream lists them row
               // by row.
               this.tiles[inner][chunkY] = new byte[this.paddingTop][this.paddingRight];

               for(int row = 0; row < this.paddingRight; ++row) {
                  for(int col = 0; col < this.paddingTop; ++col) {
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
   public final void setIndex(int elapsed) {
      this.animTime += elapsed;
   }

   public final void draw(Graphics g, int viewX, int viewY, int viewWidth, int viewHeight) {
      if(this.active) {
         if(this.mode == 0) {
            g.setColor(ResourceManager.getInstance().roomColor);
            g.fillRect(0, 0, 176, Constants.SCREEN_HEIGHT);
         } else {
            // For example, 8 columns of 16-pixel tiles make a 128-pixel-wide chunk.
            int chunkPixelWidth = this.paddingTop * this.flagsA;
            int chunkPixelHeight = this.paddingRight * this.flagsB;
            // The visible range is widened by a margin of tiles on each side, then clamped to the
            // map size.
            int firstCol = viewX / this.flagsA - 3 + 1;
            int firstRow = viewY / this.flagsB - 3 + 1;
            int lastCol = (viewX + viewWidth - 1) / this.flagsA + 3;
            int lastRow = (viewY + viewHeight - 1) / this.flagsB + 3;
            if(firstCol < 0) {
               firstCol = 0;
            }

            if(lastCol >= this.height * this.paddingTop) {
               lastCol = this.height * this.paddingTop - 1;
            }

            if(firstRow < 0) {
               firstRow = 0;
            }

            if(lastRow >= this.paddingLeft * this.paddingRight) {
               lastRow = this.paddingLeft * this.paddingRight - 1;
            }

            int colSpan = lastCol - firstCol;
            int rowSpan = lastRow - firstRow;
            int firstChunkX = firstCol / this.paddingTop;
            int firstChunkY = firstRow / this.paddingRight;
            int lastChunkX = lastCol / this.paddingTop;
            int lastChunkY = lastRow / this.paddingRight;
            int chunkScreenY = firstChunkY * chunkPixelHeight - viewY;
            // Row offset inside the first chunk; it goes negative for later chunks and is clamped
            // to 0 below.
            int rowInChunk = firstRow - firstChunkY * this.paddingRight;

            // tiles are stored per chunk; chunk indices wrap around the map
            for(int chunkY = firstChunkY; chunkY <= lastChunkY; ++chunkY) {
               int chunkScreenX = firstChunkX * chunkPixelWidth - viewX;
               int colInChunk = firstCol - firstChunkX * this.paddingTop;

               for(int chunkX = firstChunkX; chunkX <= lastChunkX; ++chunkX) {
                  int wrappedX = chunkX % this.height;
                  int wrappedY = chunkY % this.paddingLeft;
                  int endRow = rowInChunk + rowSpan;
                  int endCol = colInChunk + colSpan;
                  int startRow = rowInChunk;
                  int startCol = colInChunk;
                  if(startCol < 0) {
                     startCol = 0;
                  }

                  if(startRow < 0) {
                     startRow = 0;
                  }

                  if(endCol >= this.paddingTop) {
                     endCol = this.paddingTop - 1;
                  }

                  if(endRow >= this.paddingRight) {
                     endRow = this.paddingRight - 1;
                  }

                  int offsetX = startCol * this.flagsA;
                  int drawY = chunkScreenY + startRow * this.flagsB;

                  for(int row = startRow; row <= endRow; ++row) {
                     int drawX = chunkScreenX + offsetX;

                     for(int col = startCol; col <= endCol; ++col) {
                        byte tile;
                        // Tile value 0 means empty; positive values are drawn as image index
                        // tile-1.
                        if(this.tiles[wrappedX][wrappedY] != null && (tile = this.tiles[wrappedX][wrappedY][col][row]) > 0) {
                           int frame = this.animTime / 100;
                           this.owner.drawAnimated(g, tile - 1, frame, drawX, drawY, 1);
                        }

                        drawX += this.flagsA;
                     }

                     drawY += this.flagsB;
                  }

                  chunkScreenX += chunkPixelWidth;
                  colInChunk -= this.paddingTop;
               }

               chunkScreenY += chunkPixelHeight;
               rowInChunk -= this.paddingRight;
            }
         }

      }
   }
}
