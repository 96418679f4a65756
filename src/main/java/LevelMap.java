import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A level: the Widget layers read from a level file (.slf), plus the world scale and the sight
 * and movement line trace through the wall layer.
 *
 * .slf format (big-endian, read with DataInputStream):
 *   u8 layerCount
 *   layerCount times:
 *     3 bytes tag: 'L','S','T' (TileMapLayer.typeCodes) = TileMapLayer,
 *                  'L','C','O' (FogMap.SIGNATURE) = FogMap,
 *                  'L','T','G' (LevelData.HEADER) = LevelData
 *     u8 mode, passed as the second argument of that layer's readData
 *     body: exactly what that layer's readData reads
 * getLayer(i) is the i-th layer of the file. GameLevel uses 0 = world TileMapLayer (its size is
 * the world size; mode 0 fills the room colour), 1 = FogMap of the walls, 2 = room TileMapLayer
 * (drawn with the room sheet), 3 = LevelData objects. Layers are drawn in file order.
 */
public final class LevelMap {

    /**
     * Screen pixels per world tile (1024 world units); also a tile's size in pixels in the tile
     * layers. A wall cell is scale / 2 pixels.
     */
    public static int scale = 16;

    /**
     * Default trace mode for traceLine: 0 tests every point of the line, 1 skips its start point.
     */
    public static int traceMode;

    private Widget[] layers;

    public LevelMap() {
    }

    /**
     * Read errors are swallowed like in the other loaders; an unknown tag ends the reading.
     */
    public final void load(String path) {
        // If the file is missing, the stream is null and the first read fails inside the try,
        // leaving layers unset.
        DataInputStream in = new DataInputStream(Device.getMidletRef().getClass().getResourceAsStream(path));
        try {
            // The array is sized from the file before any layer is read, so an unknown tag leaves
            // its slot and all later ones null.
            layers = new Widget[in.readUnsignedByte()];
            for (int i = 0; i < layers.length; i++) {
                byte[] tag = new byte[3];
                in.readFully(tag);
                int layerMode = in.readUnsignedByte();
                // Both sides are Strings built from bytes the same way, so the platform default
                // encoding applies equally to each.
                String name = new String(tag);
                Widget layer;
                if (name.equals(new String(TileMapLayer.typeCodes))) {
                    layer = new TileMapLayer();
                } else if (name.equals(new String(FogMap.SIGNATURE))) {
                    layer = new FogMap();
                } else if (name.equals(new String(LevelData.HEADER))) {
                    layer = new LevelData();
                } else {
                    break;
                }
                // The mode byte is read before the body, so each readData starts exactly at its
                // own data.
                layer.readData(in, layerMode);
                layers[i] = layer;
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public final Widget getLayer(int i) {
        return layers[i];
    }

    /**
     * Passes the elapsed time to every layer; tile layers pick their animation frame from it.
     */
    public final void advance(int dt) {
        for (int i = 0; i < layers.length; i++) {
            // Layers advance in file order, the same order in which they are drawn.
            layers[i].advance(dt);
        }
    }

    /**
     * Draws every layer in file order over the 176x208 screen, with the camera point (world
     * units) at the screen centre 88,104.
     */
    public final void draw(Graphics g, int camX, int camY) {
        // The screen position of the world origin, rounded the same way as the objects drawn on
        // top; the layers take the pixel position of the screen's top left corner.
        int viewX = -((-camX * scale + 512 >> 10) + 88);
        // Worked example: camY 2048 at scale 16 gives (-32768 + 512) >> 10 = -32, plus 104 is 72,
        // so viewY is -72.
        int viewY = -((-camY * scale + 512 >> 10) + 104);
        for (int i = 0; i < layers.length; i++) {
            // 176 is the screen width, written out as in the other drawing code.
            layers[i].draw(g, viewX, viewY, 176, Constants.SCREEN_HEIGHT);
        }
    }

    /**
     * Walks the line from x0,y0 to x1,y1 (wall-layer pixels) point by point and stops at the
     * first point that is set in the wall layer. Mode 1 does not test the start point, so a line
     * starting on a wall point can still leave it.
     *
     * @param out receives the stopping point: the wall point hit, or x1,y1 when the line is
     *            free. May be null.
     * @return true if the line is blocked.
     */
    static boolean traceLine(int[] out, int x0, int y0, int x1, int y1, FogMap layer, int mode) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        // Bresenham error term: each pass moves x, y or both by one, so every point on the line is
        // tested once. From 0,0 to 3,1 it visits 0,0 1,0 2,1 3,1.
        int err = dx - dy;
        // Only the start point can be skipped, because test becomes true after the first pass.
        boolean test = mode != 1;
        while (true) {
            if (test && layer.isWallAtPixel(x0, y0)) {
                if (out != null) {
                    out[0] = x0;
                    out[1] = y0;
                }
                return true;
            }
            test = true;
            // The end point is tested before this check, so a wall at x1,y1 still blocks the line.
            if (x0 == x1 && y0 == y1) {
                break;
            }
            // Doubled so the half-step comparisons stay in integers.
            int e2 = err << 1;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
        if (out != null) {
            out[0] = x1;
            out[1] = y1;
        }
        return false;
    }
}
