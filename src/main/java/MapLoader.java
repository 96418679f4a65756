/*
 * Loads tile layers from a resource into the static tileData. After a skipped six-field header
 * comes a short layer count, then per layer short columns and rows and rows times columns shorts
 * in row order, stored as tileData[layer][y][x].
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public final class MapLoader {
    public static int[][][] tileData;

    public static void load(MIDlet midlet, String path) {
        DataInputStream in = new DataInputStream(
            midlet.getClass().getResourceAsStream(path));
        try {
            in.readChar();
            in.readChar();
            in.readChar();
            in.readByte();
            in.readByte();
            in.readByte();
            short layerCount = in.readShort();
            tileData = new int[layerCount][][];

            for (int layer = 0; layer<layerCount; ++layer) {
                short columns = in.readShort();
                short rows = in.readShort();
                tileData[layer] = new int[rows][columns];
                for (int y = 0; y<rows; ++y) {
                    for (int x = 0; x<columns; ++x) {
                        tileData[layer][y][x] = in.readShort();
                    }
                }
            }
            // Any read error is swallowed, so a short file leaves later layers null.
            in.close();
        } catch (Exception e) {
        }
    }
}
