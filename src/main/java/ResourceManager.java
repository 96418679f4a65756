/**
 * Single shared holder, created on the first getInstance call, for the sprite sheets and font used
 * across screens. Each load method builds a TileMap from a .sai and .sgs pair sized to a
 * 176-pixel-wide screen, and the release methods drop references so sheets can be loaded again.
 * loadGameSprites loads three soldier sheets per team, then the hud, effects, buildings, items and
 * bullets, advancing the spinner after each of its eleven loads. loadRoom picks one room sheet and
 * its color from the level table.
 */
public final class ResourceManager
{
    private static ResourceManager instance;
    /**
     * Indexed by team and direction: 0 up, 1 down and 2 side, as loadGameSprites fills it.
     */
    public TileMap[][] soldierSprites;
    public TileMap buildings;
    public TileMap effects;
    public TileMap bullets;
    public TileMap items;
    public TileMap hud;
    public TileMap room;
    public TileMap loadingScreen;
    public TileMap background;
    public TileMap backgroundCopy;
    public TileMap menu;
    public BitmapFont strings;
    private static final String[] ROOM_NAMES;
    private static final int[] ROOM_COLORS;
    public int roomColor;
    
    static {
        ROOM_NAMES = new String[] { "poligon", "pokoj_dzieciecy", "lazienka", "kuchnia" };
        // Looked up with the same room type used for ROOM_NAMES.
        ROOM_COLORS = new int[] { 8544047, 7972696, 8028818, 13619138, 2264627 };
    }
    
    private ResourceManager() {
        this.soldierSprites = new TileMap[2][3];
    }
    
    public static ResourceManager getInstance() {
        if (ResourceManager.instance == null) {
            ResourceManager.instance = new ResourceManager();
        }
        return ResourceManager.instance;
    }
    
    private static TileMap loadSprite(final String name, final boolean[] flags, final int clut) {
        // clut is passed through to the TileMap; loadGameSprites passes the team number here, so
        // both teams load the same files with a different value.
        return new TileMap(Device.getMidletRef(), name + ".sai", name + ".sgs", 176, Constants.SCREEN_HEIGHT, clut, null, Device.isDoubleResolution(), true);
    }
    
    public final void loadLoadingScreen() {
        this.loadingScreen = loadSprite("/loading", null, 0);
    }
    
    public final void loadBackground() {
        this.background = loadSprite("/f", null, 0);
        (this.strings = new BitmapFont(Device.getMidletRef(), "hq_1.sts")).setSheet(this.background);
    }

    public final void cacheBackground() {
        // Only the reference is stored; both fields then name the same TileMap.
        this.backgroundCopy = this.background;
    }
    
    public final void loadMenu() {
        this.menu = loadSprite("/menu", null, 0);
    }
    
    public final void unloadMenu() {
        this.menu = null;
    }
    
    public final void releaseAll() {
        // Leaves the background, menu, loading screen and font loaded.
        this.room = null;
        this.hud = null;
        this.effects = null;
        this.items = null;
        this.bullets = null;
        this.buildings = null;
        this.soldierSprites[0][0] = null;
        this.soldierSprites[0][1] = null;
        this.soldierSprites[0][2] = null;
        this.soldierSprites[1][0] = null;
        this.soldierSprites[1][1] = null;
        this.soldierSprites[1][2] = null;
    }
    
    public final void loadGameSprites() {
        for (int team = 0; team < 2; ++team) {
            this.soldierSprites[team][2] = loadSprite("/soldiers_side", null, team);
            // The spinner advances once per sheet, giving visible progress during the long load.
            SpinnerView.getInstance().advance();
            this.soldierSprites[team][1] = loadSprite("/soldiers_down", null, team);
            SpinnerView.getInstance().advance();
            this.soldierSprites[team][0] = loadSprite("/soldiers_up", null, team);
            SpinnerView.getInstance().advance();
        }
        this.hud = loadSprite("/hud", null, 0);
        SpinnerView.getInstance().advance();
        this.effects = loadSprite("/effects", null, 0);
        SpinnerView.getInstance().advance();
        this.buildings = loadSprite("/buildings", null, 0);
        SpinnerView.getInstance().advance();
        this.items = loadSprite("/items", null, 0);
        SpinnerView.getInstance().advance();
        this.bullets = loadSprite("/bullets", null, 0);
        SpinnerView.getInstance().advance();
    }
    
    public final void releaseRoom() {
        this.room = null;
    }
    
    public final void loadRoom(final int level) {
        // Levels count from 1: row level - 1 of table 10 gives the room type in column 0, which
        // must index ROOM_NAMES.
        final int roomType = MapLoader.tileData[10][level - 1][0];
        this.room = loadSprite(ResourceManager.ROOM_NAMES[roomType], null, 0);
        this.roomColor = ResourceManager.ROOM_COLORS[roomType];
    }
}
