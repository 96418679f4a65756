import java.util.Vector;

/**
 * A map cell holding up to eight typed lists of int[] entries.
 */
public final class TileLayer
{
    public boolean visible = false;
    public boolean enabled = false;
    public boolean dirty = false;
    private short column;
    private short row;
    private Vector[] layers;
    
    public TileLayer() {
        this.layers = new Vector[8];
    }
    
    public final void setColumn(final short column) {
        this.column = column;
    }
    
    public final int getColumn() {
        return this.column;
    }
    
    public final void setRow(final short row) {
        this.row = row;
    }
    
    public final int getRow() {
        return this.row;
    }
    
    public final boolean isPassable(final Game game) {
        // | binds tighter than ||, so this is (!enabled | dirty) || game.flags[row]; row must be a
        // valid flags index.
        return !this.enabled | this.dirty || game.flags[this.row];
    }
    
    public final void addEntry(final int type, final int[] entry) {
        if (this.layers[type] == null) {
            this.layers[type] = new Vector();
        }
        this.layers[type].addElement(entry);
    }
    
    /**
     * Throws if no entry of this type was ever added, unlike getEntryCount.
     */
    public final int[] getEntry(final int type, final int index) {
        return (int[])this.layers[type].elementAt(index);
    }
    
    public final int getEntryCount(final int type) {
        if (this.layers[type] == null) {
            return 0;
        }
        return this.layers[type].size();
    }
    
    /**
     * Returns a new Vector holding the same arrays, so changes to the elements show in both; an
     * empty type gives an empty Vector.
     */
    public final Vector copyLayer(final int type) {
        final Vector result = new Vector();
        if (this.layers[type] != null) {
            for (int i = 0; i < this.layers[type].size(); ++i) {
                result.addElement(this.layers[type].elementAt(i));
            }
        }
        return result;
    }
}
