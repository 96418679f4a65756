import javax.microedition.lcdui.Graphics;

/**
 * A one-shot animation: row type of the effects sheet played once at a world position, 100 ms
 * per frame. A negative type has no row, so nothing is drawn and it ends on its first update.
 */
public final class Effect {
    private TileMap sheet;
    private int x, y;
    private int type;
    private int frames;
    private int timer;

    public Effect(TileMap sheet, int worldX, int worldY, int type) {
        this.sheet = sheet;
        this.x = worldX;
        this.y = worldY;
        this.type = type;
        // A row's length is its frame count. With 0 frames, update returns false at once and draw
        // does nothing.
        frames = type < 0 ? 0 : sheet.tiles[type].length;
    }

    /**
     * Returns false once the whole row has played, so the caller can drop it.
     */
    public final boolean update(int elapsed) {
        timer += elapsed;
        // The effect plays for frames x 100 ms: 5 frames end once 500 ms have accumulated.
        return timer < frames * 100;
    }

    public final void draw(Graphics g, Camera view) {
        if (timer >= frames * 100) {
            return;
        }
        // world to screen: fixed-point scale (10 fractional bits), centred on the screen
        int vx = (((x-view.getX())*LevelMap.scale+512)>>10)+88;
        // Same as vx, with 104 as half of the 208-pixel screen height.
        int vy = (((y-view.getY())*LevelMap.scale+512)>>10)+104;
        sheet.drawAnimated(g, type, timer/100, vx, vy, 1);
    }
}
