/*
 * Stores int[] entries in up to eight lists chosen by a type index, creating each list on its
 * first entry. Each instance also holds a text id and a flag index, which isAvailable uses to
 * check a game flag.
 */
import java.util.Vector;

/**
 * A menu item holding up to eight typed lists of int[] entries.
 */
public final class TileLayer
{
    public boolean usesTextTable = false;
    public boolean hasFlag = false;
    public boolean dirty = false;
    private short textId;
    private short flagIndex;
    private Vector[] layers;
    
    public TileLayer() {
        this.layers = new Vector[8];
    }
    
    public final void setTextId(final short textId) {
        this.textId = textId;
    }
    
    public final int getTextId() {
        return this.textId;
    }
    
    public final void setFlagIndex(final short flagIndex) {
        this.flagIndex = flagIndex;
    }
    
    public final int getFlagIndex() {
        return this.flagIndex;
    }
    
    public final boolean isAvailable(final Game game) {
        // | binds tighter than ||, so this is (!hasFlag | dirty) || game.flags[flagIndex]; flagIndex
        // must be a valid flags index.
        return !this.hasFlag | this.dirty || game.flags[this.flagIndex];
    }
    
    /**
     * type must be 0 to 7, and the array is stored as given, not copied.
     */
    public final void addEntry(final int type, final int[] entry) {
        if (this.layers[type] == null) {
            this.layers[type] = new Vector();
        }
        this.layers[type].addElement(entry);
    }
    
    public final int[] getEntry(final int type, final int index) {
        // Call only for a type that has entries; getEntryCount gives 0 for an untouched type,
        // whose list is still null.
        return (int[])this.layers[type].elementAt(index);
    }
    
    public final int getEntryCount(final int type) {
        if (this.layers[type] == null) {
            return 0;
        }
        return this.layers[type].size();
    }
    
    public final Vector copyLayer(final int type) {
        // Returns a new Vector, empty for an untouched type, holding the same int[] arrays.
        // Changing the Vector leaves the layer alone, but changing one of its arrays changes the
        // layer's entry too.
        final Vector result = new Vector();
        if (this.layers[type] != null) {
            for (int i = 0; i < this.layers[type].size(); ++i) {
                result.addElement(this.layers[type].elementAt(i));
            }
        }
        return result;
    }
}
