import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Base for widgets loaded from a data stream. readHeader fills the common layout fields, and
 * subclasses read the rest.
 */
public abstract class Widget {
   private int startTick;
   private int endTick;
   protected int frameIndex;
   protected int width;
   protected int columns;
   protected int rows;
   protected int chunkWidth;
   protected int chunkHeight;
   protected int columnBits;
   protected int rowBits;
   protected int cellWidth;
   protected int cellHeight;
   protected boolean active;
   protected TileMap owner = null;

   public abstract void readData(DataInputStream stream, int length);

   public abstract void advance(int index);

   public abstract void draw(Graphics graphics, int x, int y, int width, int height);

   public final void setParent(TileMap owner) {
      this.owner = owner;
   }

   public final int getStartTick() {
      return this.startTick;
   }

   public final int getEndTick() {
      return this.endTick;
   }

   public final int getFrameIndex() {
      return this.frameIndex;
   }

   public final int getWidth() {
      return this.width;
   }

   public final int getColumns() {
      return this.columns;
   }

   public final int getRows() {
      return this.rows;
   }

   public final int getChunkWidth() {
      return this.chunkWidth;
   }

   public final int getChunkHeight() {
      return this.chunkHeight;
   }

   public final void deactivate(boolean value) {
      this.active = false;
   }

   /**
    * Field order in the stream: two flag bytes, chunkWidth, chunkHeight, columns, rows (one
    * unsigned byte each), then start and end ticks as ints. Returns false on any read error,
    * leaving the fields read so far already set.
    */
   protected final boolean readHeader(DataInputStream stream) {
      try {
         this.cellWidth = stream.readUnsignedByte();
         this.cellHeight = stream.readUnsignedByte();
         // the stored flag bytes are read but replaced by the configured tile size in pixels
         this.cellWidth = LevelMap.scale;
         this.cellHeight = LevelMap.scale;
         this.chunkWidth = stream.readUnsignedByte();
         this.chunkHeight = stream.readUnsignedByte();
         this.columns = stream.readUnsignedByte();
         this.rows = stream.readUnsignedByte();
         this.startTick = stream.readInt();
         this.endTick = stream.readInt();
         // Derived from the values just read, so they must follow those reads.
         this.columnBits = MathUtil.bitLength(this.chunkWidth) - 1;
         this.rowBits = MathUtil.bitLength(this.chunkHeight) - 1;
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
