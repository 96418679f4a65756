/*
 * Runs one level of the game: load reads the level map and briefing text and packs the wall layer
 * into a collision grid, then buildLevel walks the object layer and fills separate lists of
 * walkers, switches, pickup spawners, doors, exits, coins and map markers, creating the camera at
 * the player spawn. Positions are fixed-point world units, 1024 per world-layer pixel, and
 * object-layer pixels are converted with a per-level bufferZoom factor. Each frame, update
 * resolves everything against the player and render draws the map plus the depth-sorted objects
 * list, which walkers and switches share with their own lists. The map screen, driven by scroll
 * and renderMapScreen, shows either the briefing dialog or a minimap drawn from the collision
 * grid. update and render use the camera, so buildLevel must run after load on a level that has a
 * spawn entry.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameLevel {

    /**
     * Screen pixels per collision cell on the minimap. renderMapScreen has separate fill code for
     * 4, for other values above 1 (2x2 blocks) and for 1, and the pixel buffer size and the scroll
     * view size both depend on it.
     */
    private static int      zoom            = 2;

    /**
     * Created in buildLevel at the player spawn entry; update and render dereference it without a
     * check.
     */
    private Camera          camera;

    /**
     * The four margins come from MapLoader.tileData[0] in load and push the camera target ahead of
     * the player in update, one per facing direction.
     */
    private int             marginLeft;
    private int             marginRight;
    private int             marginTop;
    private int             marginBottom;

    /**
     * Switch objects from type 3 entries; each is also in objects so it is depth-sorted and drawn.
     */
    private Vector          switches        = new Vector();

    /**
     * List of pickup spawners currently placed on the map in this level.
     */
    private Vector          spawners        = new Vector();

    /**
     * Coins from type 8 entries, held as Exit objects. Picked coins become null slots, so the list
     * never shrinks and readers must skip nulls.
     */
    private Vector          collectibles    = new Vector();
    /**
     * Token objects from type 6 entries. Opened doors become null slots, so indexes stay stable
     * while update loops over them.
     */
    private Vector          doors           = new Vector();

    /**
     * List of all enemy walkers in this level.
     */
    private Vector          walkers         = new Vector();
    /**
     * Trigger objects from type 7 entries, in object-layer scan order. Touched exits become null
     * slots rather than being removed.
     */
    private Vector          exits           = new Vector();
    /**
     * Live projectiles. update removes finished ones by swapping in the last element, so list
     * order is not kept.
     */
    private Vector          projectiles     = new Vector();
    /**
     * Running effects added by addEffect, removed the same swapping way once update reports them
     * finished.
     */
    private Vector          effects         = new Vector();
    /**
     * FloatingText labels added by addLabel, removed by swapping once finished.
     */
    private Vector          labels          = new Vector();

    /**
     * Parallel arrays of map-screen markers, one slot per type 16 entry, filled from index 0 up to
     * markerCount.
     */
    private short[]         markerXs        = new short[25];
    private short[]         markerYs        = new short[25];
    private short[]         markerTypes     = new short[25];

    /**
     * Number of filled marker slots; renderMapScreen draws entries 0 to markerCount - 1.
     */
    private int             markerCount;

    /**
     * Dynamic object array used for sorting based on depth.
     */
    private Vector          objects         = new Vector();

    /**
     * Set by buildLevel when the level has at least one type 8 coin entry.
     */
    private boolean         hasCoins;
    /**
     * Set when a coin is picked up, either in update or in collideWith(Sprite, int); this class
     * never resets it.
     */
    private boolean         coinsDirty;

    /**
     * Number of enemies left in this level to be defeated.
     */
    private int             remaining;

    /**
     * Layers used here: 0 is the world layer that sets world size, 1 is the wall layer (a FogMap),
     * 2 gets the room resource as parent, 3 is the object layer read by buildLevel.
     */
    private LevelMap        levelMap;

    /**
     * Current level file number.
     */
    private byte            levelIndex;

    /**
     * Receives exits, delays, bonuses and messages; also supplies the player position used by the
     * map screen.
     */
    private GameController  controller;
    private Hero            player;
    /**
     * Briefing dialog, placed inside the map-screen frame and drawn by renderMapScreen while
     * inDialog is set.
     */
    private Menu            dialog;
    /**
     * Briefing template built in load. It keeps the <s> and <S> placeholders so updateBriefing can
     * always substitute a fresh count.
     */
    private char[]          briefing;

    /**
     * Two bits per cell, four cells packed into each byte. A value of 1 marks a
     * cell that is set in the wall layer, 2 marks a cell on the boundary
     * between set and unset cells.
     */
    private byte[]          collisionBits;

    /**
     * Collision grid size in wall-layer cells, the wall layer's columns times chunk width.
     */
    private int             gridWidth;
    /**
     * Bytes per grid row in collisionBits, four cells per byte.
     */
    private int             rowBytes;
    private int             gridHeight;

    /**
     * When set and no dialog is open, renderMapScreen draws nothing.
     */
    public boolean          hideMap;

    /**
     * Holds ten grid rows of minimap pixels, each row zoom pixels tall and gridWidth * zoom pixels
     * wide; renderMapScreen flushes it with drawRGB.
     */
    private int[]           pixelBuffer;

    /**
     * Chooses what scroll and renderMapScreen act on: the briefing dialog when true, the minimap
     * when false.
     */
    private boolean         inDialog;
    /**
     * Minimap view offset from the player in world units; scroll moves and clamps it, resetScroll
     * recentres the view on the player.
     */
    private int             scrollX;
    private int             scrollY;
    /**
     * Milliseconds accumulated by scroll, used only for the blinking player dot and the bouncing
     * arrows.
     */
    private int             timeMs;

    /**
     * Shared receiver for line-trace stop points in the find methods; each trace overwrites it.
     */
    private static int[]    scratchPoint    = new int[2];

    /**
     * Milliseconds until the next depth sort. It starts at 0, so the first update with a positive
     * dt sorts at once.
     */
    private int             sortTimer;

    /**
     * Distance from the player within which walkers are updated. Computed once
     * from the walker range table while it is still -1.
     */
    private static int      cullRadius      = -1;

    /**
     * Only stores its arguments; load and then buildLevel must be called before the level is
     * updated or drawn. The level number is narrowed to a byte.
     */
    public GameLevel(GameController controller, Hero hero, int level) {
        this.controller = controller;
        player = hero;
        levelIndex = (byte) level;
    }

    /**
     * Loads the map file for the level, e.g. level 3 reads "level3.slf", builds the collision
     * grid, reads the camera margins, and builds the briefing dialog. SpinnerView is advanced once
     * after loading the map and once at the end.
     */
    public final void load() {
        ResourceManager res;

        res = ResourceManager.getInstance();

        levelMap = new LevelMap();
        levelMap.load("level" + levelIndex + ".slf");

        // Attaches the room resource from ResourceManager as the parent of layer 2.
        levelMap.getLayer(2).setParent(res.room);

        levelMap.getLayer(1).deactivate(false);

        // A key found in an earlier level or attempt does not carry over.
        Inventory.setKey(false);

        SpinnerView.getInstance().advance();

        // Needs the wall layer loaded above, since it reads layer 1 cell by cell and sizes
        // pixelBuffer from it.
        buildCollision();

        // Rows 2, 3, 0 and 1 of tileData[0] give left, right, top and bottom; update applies them
        // for facing directions 2, 0, 3 and 1.
        marginLeft = MapLoader.tileData[0][2][0];
        marginRight = MapLoader.tileData[0][3][0];
        marginTop = MapLoader.tileData[0][0][0];
        marginBottom = MapLoader.tileData[0][1][0];

        dialog = new Menu();
        dialog.init(GameController.getStringTable(), false, false);

        // Places the dialog inside the frame that renderMapScreen draws in dialog mode, whose side
        // is 23 and top is 27 pixels.
        dialog.setX(23);
        dialog.setY(27);
        dialog.setWidth(130);
        dialog.setHeight(146);
        dialog.setSpacing(3);

        // tileData[10] rows are indexed by levelIndex - 1, so level numbers start at 1; columns 1
        // and 2 hold string-table line numbers for the two sections.
        char[] firstSection = GameController.getStringTable().getLine(MapLoader.tileData[10][levelIndex - 1][1]);
        char[] secondSection = GameController.getStringTable().getLine(MapLoader.tileData[10][levelIndex - 1][2]);
        char[] footer = GameController.getStringTable().getLine(18);

        briefing = new StringBuffer()
                .append(new String(GameController.getStringTable().getLine(38)))
                .append("\n\n")
                .append(new String(firstSection))
                .append("\n\n\n")
                .append(new String(GameController.getStringTable().getLine(39)))
                .append("\n\n")
                .append(new String(secondSection))
                .append("\n\n")
                .append(new String(footer)).toString().toCharArray();

        // Shows the raw template; buildLevel replaces it with the counted version when the level
        // has counted enemies.
        dialog.setText(briefing);

        SpinnerView.getInstance().advance();
    }

    public final void addObject(Viewport obj) {
        objects.addElement(obj);
    }

    public final Viewport getObject(int i) {
        return (Viewport) objects.elementAt(i);
    }

    public final int getObjectCount() {
        return objects.size();
    }

    public final Trigger getExit(int i) {
        return (Trigger) exits.elementAt(i);
    }

    public final boolean isInDialog() {
        return inDialog;
    }

    public final void setInDialog(boolean open) {
        inDialog = open;
    }

    /**
     * Puts the minimap view back on the player, since the scroll offsets are relative to the
     * player position.
     */
    public final void resetScroll() {
        scrollX = 0;
        scrollY = 0;
    }

    /**
     * Handles map-screen input. With the dialog open, up and down scroll the text by five line
     * heights; otherwise the arrows move the minimap view, which is then clamped to the world.
     * timeMs advances in both cases.
     */
    public final void scroll(int dt, boolean left, boolean right, boolean up, boolean down) {
        timeMs += dt;

        if (inDialog) {
            if (down) dialog.scrollDown(GameController.getStringTable().getSheet().getLineHeight() * 5, dt);
            if (up) dialog.scrollUp(GameController.getStringTable().getSheet().getLineHeight() * 5, dt);
        } else {
            // 51200 units per second is 50 world pixels per second; for example dt 20 moves 20 *
            // 51200 / 1000 = 1024 units, one pixel.
            int speed = 51200;
            if (right) scrollX += dt * speed / 1000;
            if (left) scrollX -= dt * speed / 1000;
            if (down) scrollY += dt * speed / 1000;
            if (up) scrollY -= dt * speed / 1000;

            int targetX = controller.getPlayer().getX();
            int targetY = controller.getPlayer().getY();
            // The 129 by 145 pixel map area in world units. renderMapScreen shows each world pixel
            // as 2 * zoom screen pixels, so with zoom 2 the width is (129 << 10) / 4 = 33024
            // units.
            int screenW = (129 << 10) / 2 / zoom;
            int screenH = (145 << 10) / 2 / zoom;
            int mapW = getWorldWidth();
            int mapH = getWorldHeight();
            // A map narrower than the view cannot scroll, so the offset is forced to put the view
            // centre on the map centre.
            if (mapW <= screenW) {
                // Center horizontally.
                scrollX = mapW / 2 - targetX;
            } else {
                // The view centre is targetX + scrollX; the clamp keeps it between screenW / 2 and
                // mapW - screenW / 2. For example targetX 10240 and screenW 33024 give a minimum
                // of 6272, so the left view edge stays at world x 0.
                int minScroll = -targetX + screenW / 2;
                int maxScroll = mapW - targetX - screenW / 2;
                if (scrollX < minScroll) scrollX = minScroll;
                if (scrollX > maxScroll) scrollX = maxScroll;
            }
            if (mapH <= screenH) {
                // Center vertically.
                scrollY = mapH / 2 - targetY;
            } else {
                // Same clamp as the horizontal one, using the height of the world and of the view.
                int minScroll = -targetY + screenH / 2;
                int maxScroll = mapH - targetY - screenH / 2;
                if (scrollY < minScroll) scrollY = minScroll;
                if (scrollY > maxScroll) scrollY = maxScroll;
            }
        }
    }

    public final boolean hasCoins() {
        return hasCoins;
    }

    public final boolean coinsChanged() {
        // True once any coin has been collected, with no reset in this class.
        return coinsDirty;
    }

    /**
     * World width in units: * binds tighter than <<, so it is (chunk width * columns) << 10; e.g.
     * 16-pixel chunks in 40 columns give 640 << 10 = 655360.
     */
    public final int getWorldWidth() {
        return levelMap.getLayer(0).getChunkWidth() * levelMap.getLayer(0).getColumns() << 10;
    }

    public final int getWorldHeight() {
        return levelMap.getLayer(0).getChunkHeight() * levelMap.getLayer(0).getRows() << 10;
    }

    /**
     * Traces the sight line from <b>x0,y0</b> to <b>x1,y1</b> (world
     * coordinates) through the wall layer.
     * 
     * @param inter array of two ints that receives the point where the line
     *            was stopped, or <b>null</b> if not interested.
     * @param skipStart if <b>true</b> query mode 1 is used instead of the
     *            default mode.
     * @return <b>true</b> if the line is blocked.
     */
    public final boolean collideWith(int[] inter, int x0, int y0, int x1, int y1,
                                     boolean skipStart) {
        // Works in wall-layer pixels: world coordinates are multiplied by LevelMap.scale and
        // shifted down by 10, and the stop point is converted back afterwards. The round trip
        // truncates, so inter is only accurate to about one wall-layer pixel.
        FogMap walls = (FogMap) levelMap.getLayer(1);
        // Without skipStart the mode comes from the shared static LevelMap.traceMode.
        int traceMode = skipStart ? 1 : LevelMap.traceMode;
        boolean hit = LevelMap.traceLine(inter,
                      x0 * LevelMap.scale >> 10,
                      y0 * LevelMap.scale >> 10,
                      x1 * LevelMap.scale >> 10,
                      y1 * LevelMap.scale >> 10,
                      walls, traceMode);
        // Converts whatever traceLine left in inter back to world units, so callers compare it
        // with world positions.
        if (inter != null) {
            inter[0] = (inter[0] << 10) / LevelMap.scale;
            inter[1] = (inter[1] << 10) / LevelMap.scale;
        }
        return hit;
    }

    /**
     * Passes the given world rectangle, scaled to the wall layer's cells, on
     * to the wall layer.
     */
    public final void setWallArea(int x, int y, int width, int height, boolean visible) {
        Widget worldLayer = levelMap.getLayer(0);
        FogMap walls = (FogMap) levelMap.getLayer(1);
        // World units per wall cell: e.g. a 640-pixel world over a 160-pixel wall layer gives 640
        // * 1024 / 160 = 4096. Each rectangle value is divided by it and truncated toward zero.
        int bufferZoom = worldLayer.getColumns() * worldLayer.getChunkWidth() * 1024 / (walls.getColumns() * walls.getChunkWidth());

        walls.setWalls(x / bufferZoom, y / bufferZoom, width / bufferZoom, height / bufferZoom, visible);
    }

    /**
     * Returns the closest living walker that lies in the given direction within range and is visible along
     * the eye line or the foot line. Returns null if there is none.
     */
    public final Viewport findNearestWalker(int centerX, int eyeY, int range, int direction, int footOffsY) {
        // Distances are compared squared as longs, since squaring a world-unit delta such as
        // 100000 already exceeds the int range.
        long maxDist = (long) range * range;
        long bestDist = -1;
        Walker best = null;
        for (int i = 0; i < walkers.size(); i++) {
            Walker walker = (Walker) walkers.elementAt(i);
            int targetX = walker.getPivotX();
            int targetY = walker.getPivotY();
            // Walkers with zero health are skipped before any other test.
            if (walker.getHealth() == 0) continue;

            // A walker only counts when directionBetween gives exactly the requested direction for
            // it.
            int dir = GameController.directionBetween(centerX, eyeY, targetX, targetY);
            if (dir != direction) continue;

            // The distance test comes before the two line traces, so traces run only for walkers
            // that could replace the current best.
            int dx = targetX - centerX;
            int dy = targetY - eyeY;
            long dist;
            if ((dist = (long) dx * dx + (long) dy * dy) > maxDist) continue;
            // bestDist is -1 until the first candidate is found, so the first walker in range is
            // always accepted. After that, only strictly closer walkers replace it.
            if (dist >= bestDist && bestDist >= 0) continue;

            // Skip only if both the eye line and the foot line are blocked.
            if (collideWith(scratchPoint, centerX, eyeY, targetX, targetY, false)
                && collideWith(scratchPoint, centerX, eyeY + footOffsY,
                               targetX, targetY + footOffsY, false)) {
                continue;
            }

            bestDist = dist;
            best = walker;
        }
        return best;
    }

    /**
     * Works like findNearestWalker but over enabled switches, optionally only toggleable ones,
     * with a looser visibility test.
     */
    public final Viewport findNearestSwitch(int centerX, int eyeY, int range, int direction, boolean toggleableOnly, int footOffsY) {
        long maxDist = (long) range * range;
        long bestDist = -1;
        Switch best = null;
        for (int i = 0; i < switches.size(); i++) {
            Switch button = (Switch) switches.elementAt(i);
            int otherX = button.getCenterX();
            int otherY = button.getCenterY();
            if (!button.isEnabled()) continue;

            int dir = GameController.directionBetween(centerX, eyeY, otherX, otherY);
            if (dir != direction) continue;

            // If we're searching for toggleable switches only, ignore the
            // others.
            if (toggleableOnly && !button.isToggleable()) continue;
            int dx = otherX - centerX;
            int dy = otherY - eyeY;
            long dist;
            if ((dist = (long) dx * dx + (long) dy * dy) > maxDist) continue;
            if (dist >= bestDist && bestDist >= 0) continue;
            // buildLevel marks each switch area as wall, so a trace toward a switch can stop on
            // the switch itself. A line counts as blocked only when its stop point lies outside
            // the switch; the switch is skipped only if both the eye and the foot line are
            // blocked.
            boolean blockedEye = false;
            boolean blockedFoot = false;
            if (collideWith(scratchPoint, centerX, eyeY, otherX, otherY, false)) {
                if (!button.containsPoint(scratchPoint[0], scratchPoint[1])) blockedEye = true;
            }
            if (collideWith(scratchPoint, centerX, eyeY + footOffsY, otherX, otherY + footOffsY, false)) {
                if (!button.containsPoint(scratchPoint[0], scratchPoint[1])) blockedFoot = true;
            }
            if (blockedEye && blockedFoot) continue;
            bestDist = dist;
            best = button;
        }
        return best;
    }

    /**
     * Toggles every enabled, toggleable switch containing the given point.
     * 
     * @param x
     * @param y
     */
    public final void activateSwitchesAt(int x, int y) {
        // Every matching switch is toggled, so overlapping switches at the point all change in one
        // call.
        for (int i = 0; i < switches.size(); i++) {
            Switch button = ((Switch) switches.elementAt(i));
            if (!button.isEnabled()) continue;
            if (!button.isToggleable()) continue;
            if (button.containsPoint(x, y)) {
                button.toggle();
            }
        }
    }

    /**
     * Effects advance in update until they report finished and are drawn after the front objects
     * in render.
     */
    public final void addEffect(int worldX, int worldY, int type) {
        Effect effect = new Effect(ResourceManager.getInstance().effects, worldX,
                               worldY, type);
        effects.addElement(effect);
    }

    /**
     * The label is updated in update and drawn last in render, above the player.
     */
    public final void addLabel(int worldX, int worldY, char[] top, char[] bottom) {
        FloatingText label = new FloatingText(top, bottom, worldX, worldY);
        labels.addElement(label);
    }

    /**
     * Types 0 to 2 put their table amount in the first amount argument, type 3 in the second, and
     * any other type in the third. For those other types, type must be a valid row index of
     * MapLoader.tileData[4].
     */
    public final void addSpawner(int worldX, int worldY, int type, int cooldownMs) {
        // cooldownMs is in milliseconds; buildLevel passes the entry's seconds times 1000. type is
        // given to the Pickup constructor twice.
        Pickup spawner;

        // The amount is column 0 of row type in MapLoader.tileData[4]; for example type 3 passes
        // 0, amount, 0, and type 7 passes 0, 0, tileData[4][7][0].
        if (type == 0) {
            spawner = new Pickup(controller,
                                 type,
                                 ResourceManager.getInstance().items,
                                 type,
                                 worldX,
                                 worldY,
                                 MapLoader.tileData[4][0][0],
                                 0,
                                 0,
                                 cooldownMs);
        } else if (type == 1) {
            spawner = new Pickup(controller,
                                 type,
                                 ResourceManager.getInstance().items,
                                 type,
                                 worldX,
                                 worldY,
                                 MapLoader.tileData[4][1][0],
                                 0,
                                 0,
                                 cooldownMs);
        } else if (type == 2) {
            spawner = new Pickup(controller,
                                 type,
                                 ResourceManager.getInstance().items,
                                 type,
                                 worldX,
                                 worldY,
                                 MapLoader.tileData[4][2][0],
                                 0,
                                 0,
                                 cooldownMs);
        } else if (type == 3) {
            spawner = new Pickup(controller,
                                 type,
                                 ResourceManager.getInstance().items,
                                 type,
                                 worldX,
                                 worldY,
                                 0,
                                 MapLoader.tileData[4][3][0],
                                 0,
                                 cooldownMs);
        } else {
            spawner = new Pickup(controller,
                                 type,
                                 ResourceManager.getInstance().items,
                                 type,
                                 worldX,
                                 worldY,
                                 0,
                                 0,
                                 MapLoader.tileData[4][type][0],
                                 cooldownMs);
        }
        // render draws spawners between the two object passes; update sets used, non-respawning
        // ones to null.
        spawners.addElement(spawner);
    }

    public final void addProjectile(Projectile projectile) {
        projectiles.addElement(projectile);
    }

    /**
     * Called once per defeated counted enemy. When the count reaches 0, the first exit is
     * reported to the controller.
     */
    public final void countDown() {
        // remaining is raised once per counted walker in buildLevel; the level exit fires when
        // this reaches exactly 0.
        remaining--;

        // Refreshes the dialog so the briefing shows the new count.
        updateBriefing();

        if (remaining == 0) {
            // Element 0 is the first type 7 entry found by buildLevel in row-major object-layer
            // order.
            controller.exitLevel((Trigger) exits.elementAt(0));
        }
    }

    /**
     * Builds the dialog text from the untouched template each time, replacing both <s> and <S>
     * with remaining; e.g. remaining 4 turns each placeholder into "4".
     */
    private void updateBriefing() {
        String text = BitmapFont.replaceAll(new String(briefing), "<s>", Integer
                        .toString(remaining));
        text = BitmapFont
                        .replaceAll(text, "<S>", Integer.toString(remaining));
        dialog.setText(text.toCharArray());
    }

    /**
     * Scans object layer 3 cell by cell, row by row, and creates level contents from each entry by
     * type: 1 player spawn and camera, 2 walker, 3 switch, 5 pickup spawner, 6 door, 7 exit, 8
     * coin, 16 map marker. Other types are ignored. Entry positions are the cell origin plus the
     * entry offset in object-layer pixels, scaled to world units by bufferZoom. Must run after
     * load.
     */
    public final void buildLevel() {
        Widget worldLayer = levelMap.getLayer(0);
        LevelData objectLayer = (LevelData) levelMap.getLayer(3);
        TileInfo[] entries;
        int bufferZoom;
        int cellWidth = objectLayer.getChunkWidth();
        int cellHeight = objectLayer.getChunkHeight();
        int v0;
        int cols = objectLayer.getColumns();
        int rows = objectLayer.getRows();

        // World units per object-layer pixel: e.g. a 640-pixel world layer over 20 columns of
        // 8-pixel cells gives 640 * 1024 / 160 = 4096.
        bufferZoom = worldLayer.getColumns() * worldLayer.getChunkWidth() * 1024 / (objectLayer.getColumns() * cellWidth);
        for (int iy = 0; iy < rows; iy++) {
            for (int ix = 0; ix < cols; ix++) {
                int index;
                // getTiles returns null for a cell without entries, and such cells are skipped.
                if ((entries = objectLayer.getTiles(ix, iy)) != null) {
                    int cellX = ix * cellWidth;
                    int cellY = iy * cellHeight;
                    for (index = 0; index < entries.length; index++) {
                        int type;

                        type = entries[index].getType();
                        if (type == 1) {
                            // The spawn point for the player when starting a
                            // level.
                            int messageId = entries[index].getValue(0);
                            // The spawn entry's value 0 is a message shown immediately, with no
                            // delay.
                            controller.getMessagePanel().showMessage(messageId, true, 0);

                            // Adding half of bufferZoom centres the position on the object-layer
                            // pixel; e.g. offset 3 in a cell at 16 with bufferZoom 4096 gives 19 *
                            // 4096 + 2048 = 79872.
                            int startX = (entries[index].getOffsetX() + cellX) * bufferZoom;
                            int startY = (entries[index].getOffsetY() + cellY) * bufferZoom;
                            startX += bufferZoom / 2;
                            startY += bufferZoom / 2;
                            // Half of the 176-pixel screen width and of the screen height in world
                            // units at LevelMap.scale. A second spawn entry would replace the
                            // camera and player position set by the first.
                            int halfW = (176 << 10) / LevelMap.scale / 2;
                            int halfH = (Constants.SCREEN_HEIGHT << 10) / LevelMap.scale / 2;
                            camera = new Camera(startX, startY,
                                                -halfW, -halfH, halfW, halfH,
                                                // Clamp to level edges:
                                                0, 0,
                                                levelMap.getLayer(0).getChunkWidth()
                                                                * levelMap.getLayer(0).getColumns() << 10,
                                                levelMap.getLayer(0).getChunkHeight()
                                                                * levelMap.getLayer(0).getRows() << 10);

                            // Also set the player position to the start
                            // position.
                            player.setX(startX);
                            player.setY(startY);
                        } else if (type == 2) {
                            // Creates an enemy walker.
                            v0 = entries[index].getValue(0);

                            // Walker starts at the X:Y position within the level.
                            int startX = entries[index].getOffsetX() + cellX;
                            int startY = entries[index].getOffsetY() + cellY;

                            int numPath = entries[index].getValue(1);

                            int[] pathX = null;
                            int[] pathY = null;
                            // The path pairs sit in values 2 to 11, ahead of the walker settings
                            // in value 12, so at most five way points fit; a larger count stops
                            // the program.
                            if (numPath > 5) System.exit(-1);
                            if (numPath > 0) {
                                // One extra slot for the start position; e.g. numPath 2 reads way
                                // points from values 2,3 and 4,5 into slots 1 and 2, each centred
                                // on its pixel like the start.
                                pathX = new int[numPath + 1];
                                pathY = new int[numPath + 1];

                                // The first way point is always the start position.
                                pathX[0] = (startX * bufferZoom) + bufferZoom / 2;
                                pathY[0] = (startY * bufferZoom) + bufferZoom / 2;

                                for (int j = 0; j < numPath; j++) {
                                    pathX[j + 1] = entries[index].getValue(2 + (j << 1)) * bufferZoom + bufferZoom / 2;
                                    pathY[j + 1] = entries[index].getValue(2 + (j << 1) + 1) * bufferZoom + bufferZoom / 2;
                                }
                            }

                            // Values 12 to 17 hold the walker settings; only a value of exactly 1
                            // enables searcher or counted, while any positive value 12 sets
                            // inverted.
                            int invertValue = entries[index].getValue(12);
                            boolean inverted = invertValue > 0;
                            int energy = entries[index].getValue(13);
                            int maxHealth = entries[index].getValue(14);
                            int speed = entries[index].getValue(15);
                            boolean searcher = entries[index].getValue(16) == 1;
                            int countValue = entries[index].getValue(17);
                            boolean counted = countValue == 1;
                            // Each counted walker adds one to the enemies that countDown counts
                            // toward the level exit.
                            if (counted) remaining++;

                            startX = (startX * bufferZoom) + bufferZoom / 2;
                            startY = (startY * bufferZoom) + bufferZoom / 2;
                            Walker walker = new Walker(controller,
                                                     player,
                                                     ResourceManager.getInstance().soldierSprites[0],
                                                     ResourceManager.getInstance().soldierSprites[1],
                                                     v0,
                                                     startX,
                                                     startY,
                                                     speed,
                                                     searcher,
                                                     pathX,
                                                     pathY,
                                                     inverted,
                                                     energy,
                                                     maxHealth,
                                                     counted);
                            walkers.addElement(walker);
                            // Also added to objects so it takes part in depth sorting and drawing.
                            objects.addElement(walker);
                        } else if (type == 3) {
                            // Values 0 and 1 give the switch size in object-layer pixels; values 2
                            // to 11 are passed to the Switch constructor, with value 7 turned into
                            // a flag.
                            int x = (entries[index].getOffsetX() + cellX) * bufferZoom;
                            int y = (entries[index].getOffsetY() + cellY) * bufferZoom;
                            int width = entries[index].getValue(0) * bufferZoom;
                            int height = entries[index].getValue(1) * bufferZoom;

                            Switch btn = new Switch(controller,
                                                    ResourceManager.getInstance().buildings,
                                                    entries[index].getValue(4),
                                                    x,
                                                    y,
                                                    width,
                                                    height,
                                                    entries[index].getValue(2),
                                                    entries[index].getValue(3),
                                                    entries[index].getValue(5),
                                                    entries[index].getValue(6),
                                                    entries[index].getValue(7) != 0,
                                                    entries[index].getValue(8),
                                                    entries[index].getValue(9),
                                                    entries[index].getValue(10),
                                                    entries[index].getValue(11),
                                                    true);
                            switches.addElement(btn);
                            // The switch's area is also marked on the wall layer as wall.
                            setWallArea(x, y, width, height, true);
                            // Also added to objects for depth sorting and drawing.
                            objects.addElement(btn);
                        } else if (type == 5) {
                             // Creates a pickup spawner in the level.

                             // value 0 selects the pickup type, value 1 the
                             // cooldown in seconds.
                             v0 = entries[index].getValue(0) ;

                             // Centred on the object-layer pixel, like the spawn point.
                             int spawnX = (entries[index].getOffsetX() + cellX) * bufferZoom ;
                             int spawnY = (entries[index].getOffsetY() + cellY) * bufferZoom ;

                             spawnX += bufferZoom/2 ;
                             spawnY += bufferZoom/2 ;

                             // The entry stores the cooldown in seconds, while addSpawner takes
                             // milliseconds.
                             addSpawner(spawnX, spawnY, v0, entries[index].getValue(1) * 1000);
                        } else if (type == 6) {
                            // Creates a door.
                            int kind = entries[index].getValue(0);
                            int messageId = entries[index].getValue(1);
                            v0 = entries[index].getValue(2);
                            int x = (entries[index].getOffsetX() + cellX) * bufferZoom;
                            int y = (entries[index].getOffsetY() + cellY) * bufferZoom;

                            // Value 0 is the door kind shared by doors opened together in update,
                            // value 1 the message, and the last argument is true when value 2 is
                            // positive.
                            doors.addElement(new Token(x, y, bufferZoom, kind, messageId, v0 > 0));
                        } else if (type == 7) {
                            v0 = entries[index].getValue(0);
                            int kind = entries[index].getValue(1);
                            int group = entries[index].getValue(2);
                            int messageId = entries[index].getValue(3);
                            int x = (entries[index].getOffsetX() + cellX) * bufferZoom;
                            int y = (entries[index].getOffsetY() + cellY) * bufferZoom;

                            // Value 0, kind, group and message come from values 0 to 3; update
                            // removes exits by kind and group together.
                            exits.addElement(new Trigger(x, y, bufferZoom, v0, messageId, kind, group));
                        } else if (type == 8) {
                            int messageId = entries[index].getValue(0);
                            v0 = entries[index].getValue(1);
                            int x = (entries[index].getOffsetX() + cellX) * bufferZoom;
                            int y = (entries[index].getOffsetY() + cellY) * bufferZoom;

                            hasCoins = true;
                            // Coins are stored as Exit objects in collectibles; update and
                            // collideWith(Sprite, int) treat them as coins.
                            collectibles.addElement(new Exit(x, y, bufferZoom, messageId, v0));
                        } else if (type == 16) {
                            // A marker shown on the map screen.
                            int markerType = entries[index].getValue(0);
                            // Stored without the bufferZoom scaling applied to other entries.
                            int markerX = entries[index].getOffsetX() + cellX;
                            int markerY = entries[index].getOffsetY() + cellY;
                            // The marker arrays hold at most 25 entries. Positions are stored in
                            // wall-layer pixels, not world units, and renderMapScreen scales them by
                            // zoom only.
                            markerTypes[markerCount] = (short) markerType;
                            markerXs[markerCount] = (short) markerX;
                            markerYs[markerCount] = (short) markerY;
                            markerCount++;
                        }
                    }
                }
            }
        }

        // Without counted walkers the dialog keeps the raw template set in load.
        if (remaining > 0) updateBriefing();
    }

    /**
     * Returns whether an exit of the given kind is still in the level.
     * 
     * @param kind
     * @return
     */
    private boolean hasExitOfKind(int kind) {
        // Scans the whole list, so one call costs one pass over exits.
        int len = exits.size();
        for (int j = 0; j < len; j++) {
            Trigger exit = (Trigger) exits.elementAt(j);
            // Removed exits are left as null slots, so they must be skipped here.
            if (exit == null) continue;
            if (exit.getKind() == kind) return true;
        }
        return false;
    }

    /**
     * Removes the exits and coins touched by the given sprite and reports
     * them to the controller.
     * 
     * @param hero
     * @param delay
     */
    public final void collideWith(Sprite hero, int delay) {
        // Exits are removed one at a time here, not by group as in update, and the delay goes to
        // requestDelay before the exit is reported.
        int len = exits.size();
        for (int j = 0; j < len; j++) {
            Trigger exit = (Trigger) exits.elementAt(j);
            if (exit != null && exit.intersects(hero)) {
                // Entries are set to null rather than removed, so the indexes and len stay valid
                // while looping. The kind is reported only when its last exit is gone.
                exits.setElementAt(null, j);
                if (!hasExitOfKind(exit.getKind())) {
                    controller.requestDelay(delay);
                    controller.exitLevel(exit);
                }
            }
        }

        // Each touched coin adds its bonus at its centre, shows its message if the id is not
        // negative, becomes a null slot, marks coins as changed and vibrates the device.
        for (int j = 0; j < collectibles.size(); j++) {
            Exit coin = (Exit) collectibles.elementAt(j);
            if (coin != null && coin.intersects(hero)) {
                controller.addBonus(coin.getCenterX(), coin.getCenterY(), coin
                                .getBonus());
                if (coin.getMessageId() >= 0) {
                    // The message uses the same delay as the exit handling above.
                    controller.getMessagePanel().showMessage(coin.getMessageId(), true, delay);
                }

                collectibles.setElementAt(null, j);

                coinsDirty = true;
                Device.vibrate();
            }
        }
    }

    /**
     * One game step: map animation, exits, nearby walkers, switches, spawners, doors, coins,
     * projectiles, effects, labels, camera, and a depth sort once a second. Only fire and cancel
     * go unused; the direction flags are also ignored in this body.
     */
    public final void update(boolean left,
                             boolean right,
                             boolean up,
                             boolean down,
                             boolean fire,
                             boolean cancel, int dt) {
        // Advances the level map by dt before any object reacts this frame.
        levelMap.advance(dt);

        /*
         * The first exit touched by the player removes all exits of the
         * same kind and group.
         */
        for (int i = 0, len = exits.size(); i < len; i++) {
            Trigger exit = (Trigger) exits.elementAt(i);
            // Player contact is always tested with player.activePiece(), here and for spawners,
            // doors and coins.
            if (exit == null || !exit.intersects(player.activePiece())) continue;

            int kind = exit.getKind();
            int group = exit.getGroup();
            for (int j = 0, count = exits.size(); j < count; j++) {
                Trigger other = (Trigger) exits.elementAt(j);
                // Clears every exit that has the same kind and the same group, including
                // the one touched.
                if (other != null && other.getKind() == kind && other.getGroup() == group) {
                    exits.setElementAt(null, j);
                }
            }
            // The exit is reported only if no exit of its kind is left in any group; the break
            // handles at most one touched exit per frame.
            if (!hasExitOfKind(exit.getKind())) controller.exitLevel(exit);
            break;
        }

        int px = player.getX(), py = player.getY();

        // cullRadius is static, so it is computed on the first update of any level and kept for
        // all later ones.
        if (cullRadius < 0) {
            int[] ranges = MapLoader.tileData[3][14];
            for (int i = 0; i < ranges.length; i++) {
                if (ranges[i] > cullRadius) cullRadius = ranges[i];
            }

            // Raised to at least 1.5 times the larger of the 176-pixel width and screen height,
            // converted through LevelMap.scale; e.g. a screen height of 208 gives 312 pixels, so
            // cullRadius becomes (312 << 10) / scale.
            if ((cullRadius * LevelMap.scale >> 10) < Math.max(176, Constants.SCREEN_HEIGHT) * 3 / 2) cullRadius = (Math.max(176, Constants.SCREEN_HEIGHT) * 3 / 2 << 10) / LevelMap.scale;
        }

        for (int i = walkers.size() - 1; i >= 0; i--) {
            Walker walker = (Walker) walkers.elementAt(i);
            // The test is a square around the player, not a circle; walkers outside it are not
            // advanced at all this frame.
            if (Math.abs(px - walker.getX()) < cullRadius && Math.abs(py - walker.getY()) < cullRadius) walker.advance(dt);
        }

        /*
         * Update every switch object in the level.
         */
        for (int i = 0; i < switches.size(); i++) {
            Switch aSwitch = (Switch) switches.elementAt(i);
            if (aSwitch == null) continue;
            aSwitch.update(dt);
        }
        // A spawner is used only when the player touches it, its cooldown is 0 and apply accepts
        // the player. A used spawner is reset if it respawns and otherwise dropped, and it skips
        // update on that frame.
        for (int i = 0; i < spawners.size(); i++) {
            Pickup spawner = (Pickup) spawners.elementAt(i);
            if (spawner == null) continue;

            Sprite bounds = player.activePiece();
            if (spawner.intersects(bounds) && spawner.getCooldown() == 0 && spawner.apply(player)) {
                if (spawner.respawns()) {
                    spawner.reset();
                } else {
                    spawners.setElementAt(null, i);
                    continue;
                }
            } else {
                spawner.update(dt);
            }
        }

        for (int i = 0; i < doors.size(); i++) {
            Token door = (Token) doors.elementAt(i);
            if (door == null) continue;

            // A locked door opens only while Inventory reports a key, and the key is not taken
            // here. The message's second argument is true only for unlocked doors.
            if (door.intersects(player.activePiece()) && (!door.isLocked() || Inventory.hasKey())) {
                controller.getMessagePanel().showMessage(door.getMessageId(), !door.isLocked(), 0);
                /*
                 * Remove the door together with all other doors of the same
                 * kind.
                 */
                int kind = door.getKind();
                // Clears every door of the same kind, including this one, so one touch opens the
                // whole set.
                for (int j = doors.size() - 1; j >= 0; j--) {
                    Token other;
                    if ((other = (Token) doors.elementAt(j)) == null) continue;
                    if (other.getKind() != kind) continue;

                    doors.setElementAt(null, j);
                }
            }
        }

        /*
         * Test collisions between the player and the coins to pick them up.
         */
        for (int i = 0; i < collectibles.size(); i++) {
            Exit coin = (Exit) collectibles.elementAt(i);
            if (coin == null) continue;
            if (coin.intersects(player.activePiece())) {
                controller.addBonus(coin.getCenterX(), coin.getCenterY(), coin.getBonus());
                if (coin.getMessageId() >= 0) {
                    controller.getMessagePanel().showMessage(coin.getMessageId(), true, 0);
                }

                collectibles.setElementAt(null, i);

                coinsDirty = true;
                Device.vibrate();
            }
        }
        /*
         * Update the projectiles; a projectile returning false is removed.
         */
        for (int i = 0; i < projectiles.size();) {
            Projectile projectile = (Projectile) projectiles.elementAt(i);
            if (!projectile.update(dt)) {
                /*
                 * Remove by swapping with the last element.
                 */
                projectiles.setElementAt(projectiles.lastElement(), i);
                projectiles.setSize(projectiles.size() - 1);
                continue;
            }
            i++;
        }

        /*
         * Updates the special effects still running in the level.
         */
        for (int i = 0; i < effects.size();) {
            Effect effect = (Effect) effects.elementAt(i);
            // update returning true means the effect keeps running.
            if (effect.update(dt)) {
                i++;
                continue;
            }

            // The same swap-removal as for projectiles, so effect order is not kept either.
            effects.setElementAt(effects.lastElement(), i);
            effects.removeElementAt(effects.size() - 1);
        }

        /*
         * Updates the floating labels; finished ones are removed.
         */
        for (int i = 0; i < labels.size();) {
            FloatingText label = (FloatingText) labels.elementAt(i);
            if (!label.update(dt)) {
                /*
                 * Remove by swapping with the last element.
                 */
                labels.setElementAt(labels.lastElement(), i);
                labels.setSize(labels.size() - 1);
                continue;
            }
            i++;
        }

        /*
         * Move the camera target ahead of the player in the facing direction.
         */
        if (player.getDirection() == 2) {
            camera.setTarget(player.getMidX() - marginLeft, player.getMidY());
        } else if (player.getDirection() == 0) {
            camera.setTarget(player.getMidX() + marginRight, player.getMidY());
        } else if (player.getDirection() == 3) {
            camera.setTarget(player.getMidX(), player.getMidY() - marginTop);
        } else if (player.getDirection() == 1) {
            camera.setTarget(player.getMidX(), player.getMidY() + marginBottom);
        }
        // Called every frame, even when no new target was set above.
        camera.advance(dt);

        /*
         * Re-sort the objects by depth once every second.
         */
        sortTimer -= dt;
        if (sortTimer < 0) {
            // Adding 1000 instead of resetting keeps the one-second rhythm; a long frame can leave
            // sortTimer still below zero, e.g. -1500 becomes -500, so the next frame sorts again.
            sortTimer += 1000;

            // An empty list gives last = -1, so the inner loop never runs and the do loop ends
            // after one pass.
            int last = objects.size() - 1;
            boolean swapped;
            // Bubble sort by getSortY, in ascending order. Equal values are never swapped, so their
            // order is kept. The list is usually almost sorted, so few passes are needed.
            do {
                swapped = false;
                for (int i = 0; i < last; i++) {
                    Viewport first = (Viewport) objects.elementAt(i);
                    Viewport second = (Viewport) objects.elementAt(i + 1);

                    // Swap the two items in case they're in wrong order.
                    if (first.getSortY() > second.getSortY()) {
                        objects.setElementAt(first, i + 1);
                        objects.setElementAt(second, i);
                        swapped = true;
                    }
                }
            } while (swapped);
        }
    }

    /**
     * Draws the objects whose isReady matches front, in list order, which after sorting is
     * ascending getSortY; objects outside the camera view are skipped.
     */
    private void drawObjects(Graphics g, boolean front) {
        for (int j = 0, len = objects.size(); j < len; j++) {
            Viewport item = (Viewport) objects.elementAt(j);

            if (item.isReady() != front) continue;
            if (!item.isOnScreen(camera)) continue;

            item.drawItem(g, camera);
            item.drawOverlay(g, camera);
        }
    }

    /**
     * Paints a frame around the 176-pixel-wide panel at viewportX: dark full-size bands, a lighter
     * band inset by half the side width, then a light strip along the top and a dark strip along
     * the bottom. For example top 27 and side 23 give half 11 and strip height (27 - 11) / 3 = 5.
     */
    private static void drawBorders(Graphics g, int viewportX, int top, int bottom, int side) {
        g.setColor(0x1c3b21);
        g.fillRect(viewportX, 0, 176, top);
        g.fillRect(viewportX, 0, side, Constants.SCREEN_HEIGHT);
        g.fillRect(viewportX, Constants.SCREEN_HEIGHT - bottom, 176, bottom);
        g.fillRect(viewportX + 176 - side, 0, side, Constants.SCREEN_HEIGHT);
        int half = side / 2;
        g.setColor(0x406f25);
        g.fillRect(viewportX, 0, 176, top - half);
        g.fillRect(viewportX, 0, side - half, Constants.SCREEN_HEIGHT);
        g.fillRect(viewportX, Constants.SCREEN_HEIGHT - bottom + half, 176, bottom - half);
        g.fillRect(viewportX + 176 - side + half, 0, side - half, Constants.SCREEN_HEIGHT);
        int band = (top - half) / 3;
        g.setColor(0x66aa44);
        g.fillRect(viewportX, 0, 176, band);
        g.setColor(0x38551c);
        g.fillRect(viewportX, Constants.SCREEN_HEIGHT - band, 176, band);
    }

    /**
     * Sets the given bits for the cell at the given position in the collision
     * map. See the {@link #collisionBits} field for details.
     */
    private void setCollisionBit(int x, int y, int bits) {
        // Cell x sits in byte x / 4 of its row at bit offset (x % 4) * 2; e.g. x 6, y 2 with
        // rowBytes 40 is byte 82, and bits 2 become 0x20. Bits are only ever ORed in, so a cell
        // can end up holding 3.
        collisionBits[y * rowBytes + (x >> 2)] |= bits << ((x & 3) << 1);
    }

    /**
     * Fills collisionBits from the wall layer: bit 1 for each wall cell, bit 2 for each cell whose
     * right, lower or lower-right neighbour differs from it. A wall cell on such a boundary holds
     * 3. Must run after the map is loaded.
     */
    private void buildCollision() {
        FogMap mask = (FogMap) levelMap.getLayer(1);

        gridWidth = mask.getColumns() * mask.getChunkWidth();
        gridHeight = mask.getRows() * mask.getChunkHeight();
        rowBytes = gridWidth / 4;
        // A new array starts all zero, which the OR-only setCollisionBit relies on.
        collisionBits = new byte[gridHeight * gridWidth / 4];

        // Buffer for ten map rows at the current zoom.
        pixelBuffer = new int[gridWidth * zoom * 10 * zoom];

        // First pass: bit 1 marks every cell that the wall layer reports as wall.
        for (int iy = 0; iy < gridHeight; iy++) {
            for (int ix = 0; ix < gridWidth; ix++) {
                if (mask.isWall(ix, iy)) setCollisionBit(ix, iy, 1);
            }
        }

        // Mark the cells on a boundary between set and unset cells.
        for (int iy = 0; iy < gridHeight - 1; iy++) {
            for (int ix = 0; ix < gridWidth - 1; ix++) {
                boolean a, b, c, d;
                a = mask.isWall(ix, iy);
                b = mask.isWall(ix + 1, iy);
                c = mask.isWall(ix, iy + 1);
                d = mask.isWall(ix + 1, iy + 1);

                // Comparing a cell with its right, lower and lower-right neighbours marks only the
                // top-left cell of each mixed 2x2 block.
                if (a != b || a != c || a != d) setCollisionBit(ix, iy, 2);
            }
        }

        /*
         * The last row and column only compare with their single neighbour.
         */
        for (int ix = 0; ix < gridWidth - 1; ix++) {
            if (mask.isWall(ix, gridHeight - 1) != mask.isWall(ix + 1, gridHeight - 1)) {
                setCollisionBit(ix, gridHeight - 1, 2);
            }
        }
        // The bottom-right corner cell is in neither loop, so it never gets bit 2.
        for (int iy = 0; iy < gridHeight - 1; iy++) {
            if (mask.isWall(gridWidth - 1, iy) != mask.isWall(gridWidth - 1, iy + 1)) {
                setCollisionBit(gridWidth - 1, iy, 2);
            }
        }
    }

    /**
     * Draw order: map, background objects, spawners, front objects, projectiles, effects, the
     * player and its aim, then labels on top.
     */
    public final void render(Graphics g) {
        levelMap.draw(g, camera.getX(), camera.getY());
        drawObjects(g, false);

        for (int i = 0; i < spawners.size(); i++) {
            Pickup spawner;
            if ((spawner = (Pickup) spawners.elementAt(i)) == null) continue;
            spawner.draw(g, camera);
        }

        drawObjects(g, true);

        for (int i = 0; i < projectiles.size(); i++) {
            Projectile projectile = (Projectile) projectiles.elementAt(i);
            projectile.draw(g, camera);
        }
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = (Effect) effects.elementAt(i);
            effect.draw(g, camera);
        }

        player.drawItem(g, camera);
        player.drawAim(g, camera);

        for (int i = 0; i < labels.size(); i++) {
            FloatingText label = (FloatingText) labels.elementAt(i);
            label.draw(g, camera);
        }
    }

    /**
     * Draws the map-screen panel slid in by fadeProgress, from 0 (hidden) to 500 (in place). With
     * the dialog open it shows the briefing and scroll arrows; otherwise, unless hideMap is set,
     * it draws the minimap around the player with markers, alerted walkers, the frame and scroll
     * arrows.
     */
    public final void renderMapScreen(Graphics g, int boffX, int fadeProgress) {
        TileMap hud;
        // Slides the panel in from the left. For example, fadeProgress 500 gives 0, 250 gives -88,
        // and 0 gives -176, fully off screen.
        int left = -176 * (500 - fadeProgress) / 500;

        if (inDialog) {
            hud = ResourceManager.getInstance().hud;

            g.setColor(0x1c3b21);
            g.fillRect(left, 0, 176, Constants.SCREEN_HEIGHT);
            dialog.draw(g, left, 0);

            // The fixed frame sizes match the dialog position set in load, x 23 and y 27.
            int margin = 23;
            drawBorders(g, left, 27, 35, margin);

            // ms forms a triangle wave, rising from 0 to 500 and back once a second; with an arrow
            // 8 pixels tall the offset runs from 350 * 8 / 500 = 5 up to 850 * 8 / 500 = 13.
            int ms = timeMs % 1000;
            if (ms > 500) ms = 1000 - ms;
            int arrowOffset = (ms + 350) * hud.getBoundHeight(32, 0) / 500;
            int arrowX = 176 / 2 + left;
            if (dialog.hasUp()) {
                hud.drawAnimated(g, 32, 0, arrowX, 27 - arrowOffset, 0);
            }
            if (dialog.hasDown()) {
                hud.drawAnimated(g, 33, 0, arrowX, Constants.SCREEN_HEIGHT - 35 + arrowOffset, 0);
            }
            return;
        } else if (!hideMap) {
            hud = ResourceManager.getInstance().hud;

            g.setColor(0x1c3b21);
            g.fillRect(left, 0, 176, Constants.SCREEN_HEIGHT);

            int top, bottom, side;
            // Frame sizes come from hud tiles 28, 29 and 30 when tile 30 has frames; otherwise
            // fixed defaults are used.
            if (hud.tiles[30].length > 0) {
                top = hud.getBoundHeight(28, 0);
                bottom = hud.getBoundHeight(29, 0);
                side = hud.getBoundWidth(30, 0);
            } else {
                side = 23;
                top = 27;
                bottom = 35;
            }
            // Centre of the area inside the frame; e.g. side 23 gives (176 - 46) / 2 + 23 = 88.
            int centerX = (176 - (side << 1)) / 2 + side;
            int centerY = (Constants.SCREEN_HEIGHT - top - bottom) / 2 + top;

            // World units to minimap pixels: each world pixel becomes 2 * zoom screen pixels, so
            // with zoom 2, x 40960 (40 world pixels) gives 160.
            int playerX = (controller.getPlayer().getX() * zoom << 1) / 1024;
            int playerY = (controller.getPlayer().getY() * zoom << 1) / 1024;

            int scrollPixelX = (-scrollX * zoom << 1) / 1024;
            int scrollPixelY = (-scrollY * zoom << 1) / 1024;

            /*
             * So that the pixel buffer is drawn with right dimensions.
             */
            g.setClip(left, 0, 176, Constants.SCREEN_HEIGHT);

            // Places the player at the centre of the framed area (centerX, centerY), shifted by the
            // scroll offset.
            int mapX = left + centerX - playerX + scrollPixelX;
            // mapX and mapY are the screen position of the grid's top-left cell.
            int mapY = centerY - playerY + scrollPixelY;
            int xLen = gridWidth * zoom;
            int rowY = mapY;

            // Each grid row is filled right to left into the buffer at offset start and spans zoom
            // buffer rows of width xLen; drawn counts down the rows left before the buffer is
            // flushed.
            for (int drawn = 10, iy = 0, ix, start = 0; iy < gridHeight; iy++) {
                for (ix = gridWidth - 1; ix >= 0; ix--) {
                    int color = 0;
                    byte packed = collisionBits[iy * rowBytes + (ix >> 2)];
                    // Cell values: 0 open, 1 wall, 2 boundary; 3, a boundary wall cell, keeps the
                    // initial colour 0 and is drawn black like 2.
                    int cell = (packed >>> ((ix & 3) << 1)) & 0x03;
                    if (cell == 0) {
                        color = 0x909090;
                    } else if (cell == 1) {
                        color = 0x707070;
                    } else if (cell == 2) {
                        color = 0x000000;
                    }

                    // The sixteen writes cover four buffer rows of four pixels each, offset by
                    // multiples of xLen.
                    if (zoom == 4) {
                        /*
                         * Fill a 4x4 block of the buffer for the cell.
                         */
                        pixelBuffer[start + (ix << 2)] = color;
                        pixelBuffer[start + (ix << 2) + 1] = color;
                        pixelBuffer[start + (ix << 2) + xLen] = color;
                        pixelBuffer[start + (ix << 2) + 1 + xLen] = color;
                        pixelBuffer[start + (ix << 2) + 2] = color;
                        pixelBuffer[start + (ix << 2) + 3] = color;
                        pixelBuffer[start + (ix << 2) + xLen + 2] = color;
                        pixelBuffer[start + (ix << 2) + xLen + 3] = color;
                        pixelBuffer[start + (ix << 2) + (xLen << 1)] = color;
                        pixelBuffer[start + (ix << 2) + (xLen << 1) + 1] = color;
                        pixelBuffer[start + (ix << 2) + (xLen << 1) + 2] = color;
                        pixelBuffer[start + (ix << 2) + (xLen << 1) + 3] = color;
                        pixelBuffer[start + (ix << 2) + xLen * 3] = color;
                        pixelBuffer[start + (ix << 2) + xLen * 3 + 1] = color;
                        pixelBuffer[start + (ix << 2) + xLen * 3 + 2] = color;
                        pixelBuffer[start + (ix << 2) + xLen * 3 + 3] = color;
                    } else if (zoom > 1) {
                        /* Fill a 2x2 block of the buffer for the cell. */
                        pixelBuffer[start + (ix << 1)] = color;
                        pixelBuffer[start + (ix << 1) + 1] = color;
                        pixelBuffer[start + (ix << 1) + xLen] = color;
                        pixelBuffer[start + (ix << 1) + 1 + xLen] = color;
                    } else {
                        /*
                         * A single pixel per cell.
                         */
                        pixelBuffer[start + ix] = color;
                    }
                }

                // rowY now points below the row just filled, which is why the flush positions
                // subtract the buffered height.
                rowY += zoom;
                start += zoom * xLen;

                /*
                 * Draw the buffer every ten map rows and start filling it
                 * again from the top.
                 */
                if (--drawn == 0) {
                    start = 0;
                    drawn = 10;
                    // Flushes ten rows at once; e.g. 25 grid rows flush after rows 10 and 20.
                    g.drawRGB(pixelBuffer, 0, gridWidth * zoom, mapX, rowY - 10 * zoom,
                              gridWidth * zoom, 10 * zoom, false);
                }

                /*
                 * Draw any remaining rows after the last one.
                 */
                if (iy == gridHeight - 1 && drawn != 10) {
                    // With 25 rows drawn is 5 after the last row, so the final 5 rows are drawn
                    // from rowY - 5 * zoom.
                    g.drawRGB(pixelBuffer, 0, gridWidth * zoom, mapX, rowY
                                                                      - (10 - (drawn)) * zoom,
                              gridWidth * zoom, (10 - (drawn)) * zoom,
                              false);
                }
            }

            /*
             * Draw the blinking player position on the map.
             */
            if (timeMs % 1000 >= 500) {
                g.setColor(0x3030ff);
            } else {
                g.setColor(0xff3030);
            }
            g.fillArc(left + centerX + scrollPixelX - 2, centerY + scrollPixelY - 2, 5, 5, 0, 360);

            for (int i = 0; i < markerCount; i++) {
                int type, markerX, markerY;
                type = markerTypes[i];
                // Marker positions are scaled by zoom only, unlike player and walker positions,
                // which go through the 2 * zoom world conversion.
                markerX = mapX + markerXs[i] * zoom;
                markerY = mapY + markerYs[i] * zoom;

                // The marker type is passed to drawCentered as its second argument.
                GameController.getStringTable().drawCentered(g, type, markerX, markerY, 3);
            }

            /*
             * Mark the active, alerted walkers while few enemies remain.
             */
            g.setColor(0xff0000);
            // Walker dots appear only while between 1 and 19 counted enemies remain, and only for
            // active, alerted walkers.
            if (remaining > 0 && remaining < 20) {
                for (int i = 0; i < walkers.size(); i++) {
                    Walker walker;
                    if ((walker = (Walker) walkers.elementAt(i)) == null || !walker.isActive()
                            || !walker.isAlerted()) continue;

                    int ax = mapX + (walker.getX() * zoom << 1) / 1024;
                    int ay = mapY + (walker.getY() * zoom << 1) / 1024;

                    g.fillRect(ax - 1, ay - 1, 4, 4);
                }
            }
            // Drawn after the grid so the frame covers any grid pixels drawn under it.
            drawBorders(g, left, top, bottom, side);

            /*
             * Bouncing arrows on the sides where the map can still be
             * scrolled.
             */
            int ms = timeMs % 1000;
            if (ms > 500) ms = 1000 - ms;
            int arrowOffset = (ms + 350) * hud.getBoundHeight(32, 0) / 500;
            int arrowY = (Constants.SCREEN_HEIGHT - top - bottom) / 2 + top;

            int screenW = (129 << 10) / 2 / zoom;
            // Mirrors the clamp in scroll: the left arrow shows while the view centre is more than
            // half a view width from the left world edge, the right arrow likewise from the right
            // edge.
            if ((controller.getPlayer().getX() + scrollX) > screenW / 2) {
                hud.drawAnimated(g, 35, 0, left + side - arrowOffset, arrowY, 0);
            }
            if ((getWorldWidth() - controller.getPlayer().getX() - scrollX) > screenW / 2) {
                hud.drawAnimated(g, 34, 0, left + 176 - side + arrowOffset, arrowY, 0);
            }

            int midX = left + 176 / 2;
            int screenH = (145 << 10) / 2 / zoom;
            // Up and down arrows follow the same rule with the world and view heights.
            if ((controller.getPlayer().getY() + scrollY) > screenH / 2) {
                hud.drawAnimated(g, 32, 0, midX, top - arrowOffset, 0);
            }
            if ((getWorldHeight() - controller.getPlayer().getY() - scrollY) > screenH / 2) {
                hud.drawAnimated(g, 33, 0, midX, Constants.SCREEN_HEIGHT - bottom + arrowOffset, 0);
            }

            // Restores a clip over the full panel width.
            g.setClip(0, 0, 176, Constants.SCREEN_HEIGHT);
        }
    }
}
