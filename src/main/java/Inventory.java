/**
 * What the player carries besides the pieces' stats: the key that opens locked doors. The key
 * pickup sets it and every level starts without it.
 */
public final class Inventory {
    /**
     * Static, so one value is shared by the whole game rather than kept per level.
     */
    private static boolean key;

    static void setKey(boolean has) {
        key = has;
    }

    static boolean hasKey() {
        return key;
    }
}
