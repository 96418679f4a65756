/*
 * Represents a collectible at a map point: apply grants its bonus, health, ammo or key to the
 * player and reports whether it was used. For pickups with a positive amount, reset starts a
 * cooldown that update counts down, and draw hides the pickup until it ends. update also advances
 * the timer that picks the animation frame, one step per 200 ms.
 */
import javax.microedition.lcdui.Graphics;

public final class Pickup extends Sprite {
    private byte kind, frame;
    private short points, bonus, ammo;
    private TileMap sprite;
    private int timer;
    private int amount, cooldown;
    private GameController game;

    public Pickup(GameController game, int kind, TileMap sprite, int frame,
            int x, int y, int points, int bonus, int ammo, int amount) {
        super(4, x, y);
        // The box spans 256 units on every side of the point.
        offsetLeft = -256;
        offsetTop = -256;
        offsetRight = 256;
        offsetBottom = 256;

        this.game = game;
        this.kind = (byte) kind;
        this.sprite = sprite;
        this.frame = (byte) frame;
        this.points = (short) points;
        this.bonus = (short) bonus;
        this.ammo = (short) ammo;
        this.amount = amount;
    }

    public final int getPivotX() {
        return getCenterX();
    }

    public final int getPivotY() {
        return getCenterY();
    }

    public final boolean respawns() {
        return amount>0;
    }

    /**
     * Returns true when the pickup was consumed. Bonus takes priority over points, and points over
     * ammo; a points pickup that heal refuses returns false so it stays.
     */
    public final boolean apply(Hero player) {
        if (bonus>0) {
            game.addBonus(x, y, bonus);
            return true;
        }
        if (points>0) {
            if (player.activePiece().heal(points)) {
                // The shown gain is points/10, so points 250 shows "+25".
                game.setCellText(x, y, GameController.getStringTable().getLine(74),
                    ("+" + (points/10)).toCharArray());
                return true;
            }
            return false;
        }
        if (ammo>0) {
            if (kind == 4) {
                game.getPlayer().addAmmo(0, ammo);
            } else if (kind == 6) {
                game.getPlayer().addAmmo(
                    1,ammo);
            } else if (kind == 5) {
                Inventory.setKey(true);
            }
            game.setCellText(x, y, GameController.getStringTable().getLine(
                60+kind-4), ("+" + ammo).toCharArray());
            return true;
        }
        return false;
    }

    public final int getCooldown() {
        return cooldown;
    }

    public final void reset() {
        cooldown = amount;
    }

    public final void update(int elapsed) {
        timer+= elapsed;
        // Cooldown clamps at 0, the value draw and getCooldown treat as ready.
        if (cooldown>0) {
            cooldown-= elapsed;
            if (cooldown<0) {
                cooldown = 0;
            }
        }
    }

    public final void draw(Graphics g, Camera view) {
        if (cooldown>0) {
            return;
        }
        // world to screen: fixed-point scale (10 fractional bits), centred on the screen
        int vx = (((x-view.getX())*LevelMap.scale+512)>>10)+88;
        int vy = (((y-view.getY())*LevelMap.scale+512)>>10)+104;
        int time = timer/200;
        sprite.drawAnimated(g, frame, time, vx, vy, 1);
    }
}
