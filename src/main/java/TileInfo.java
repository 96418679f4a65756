/**
 * Immutable tile descriptor; constructor ints are narrowed to bytes, so values outside -128..127
 * wrap.
 */
public final class TileInfo {
   private byte type;
   private byte flags;
   private byte layer;
   private short[] values;

   public TileInfo(int type, int flags, int layer, short[] values) {
      this.type = (byte)type;
      this.flags = (byte)flags;
      this.layer = (byte)layer;
      // The array is kept by reference, so later changes by the caller are visible here.
      this.values = values;
   }

   public final int getFlags() {
      return this.flags;
   }

   public final int getLayer() {
      return this.layer;
   }

   public final int getType() {
      return this.type;
   }

   public final int getValue(int index) {
      return this.values[index];
   }
}
