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
   protected int height;
   protected int paddingLeft;
   protected int paddingTop;
   protected int paddingRight;
   protected int columnBits;
   protected int rowBits;
   protected int flagsA;
   protected int flagsB;
   protected boolean active;
   protected TileMap owner = null;

   public abstract void readData(DataInputStream stream, int length);

   public abstract void setIndex(int index);

   public abstract void draw(Graphics graphics, int x, int y, int frame, int anchor);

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

   public final int getHeight() {
      return this.height;
   }

   public final int getPaddingLeft() {
      return this.paddingLeft;
   }

   public final int getPaddingTop() {
      return this.paddingTop;
   }

   public final int getPaddingRight() {
      return this.paddingRight;
   }

   public final void deactivate(boolean value) {
      this.active = false;
   }

   /**
    * Field order in the stream: two flag bytes, paddingTop, paddingRight, height, paddingLeft (one
    * unsigned byte each), then start and end ticks as ints. Returns false on any read error,
    * leaving the fields read so far already set.
    */
   protected final boolean readHeader(DataInputStream stream) {
      try {
         this.flagsA = stream.readUnsignedByte();
         this.flagsB = stream.readUnsignedByte();
         // the stored flag bytes are read but replaced by the configured tile size in pixels
         this.flagsA = LevelMap.scale;
         this.flagsB = LevelMap.scale;
         this.paddingTop = stream.readUnsignedByte();
         this.paddingRight = stream.readUnsignedByte();
         this.height = stream.readUnsignedByte();
         this.paddingLeft = stream.readUnsignedByte();
         this.startTick = stream.readInt();
         this.endTick = stream.readInt();
         // Derived from the values just read, so they must follow those reads.
         this.columnBits = MathUtil.bitLength(this.paddingTop) - 1;
         this.rowBits = MathUtil.bitLength(this.paddingRight) - 1;
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
