/**
 * Holds a tile type and x/y offsets, each narrowed to a signed byte so values outside -128..127
 * wrap, plus a short array read by index, which throws past its end.
 */
public final class TileInfo {
   private byte type;
   private byte offsetX;
   private byte offsetY;
   private short[] values;

   public TileInfo(int type, int offsetX, int offsetY, short[] values) {
      this.type = (byte)type;
      this.offsetX = (byte)offsetX;
      this.offsetY = (byte)offsetY;
      this.values = values;
   }

   public final int getOffsetX() {
      return this.offsetX;
   }

   public final int getOffsetY() {
      return this.offsetY;
   }

   public final int getType() {
      return this.type;
   }

   public final int getValue(int index) {
      return this.values[index];
   }
}
