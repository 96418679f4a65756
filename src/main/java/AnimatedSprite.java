/*
 * A map actor tied to a Hero, with armor read from the tile data table and a state-4 animation
 * played on defeat. takeHit applies damage through the base class and then points the level's
 * alert toward the projectile's source. onDefeated switches to state 4 and restarts frameTick.
 * advance then watches that animation; once its last frame has shown, it tells the owner to drop a
 * piece and clears the level's alerts, guarded by finished so this runs once until reset.
 * drawOverlay adds a cooldown icon beside the sprite while its weapon cools down.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends MapActor
{
    private short armor;
    private boolean finished;
    private Hero owner;
    
    public AnimatedSprite(final GameController level, final Hero hero, final int variant, final int x, final int y, final int unusedParam) {
        super(level, null, null, variant, x, y, 3, false, 0);
        this.owner = hero;
        // Reads tile data column variant, so variant must be within that table.
        this.armor = (short)MapLoader.tileData[1][6][variant];
    }
    
    public final void reset() {
        super.reset();
        // Clearing finished lets the next defeat animation notify the owner again.
        this.finished = false;
    }
    
    public final void reload() {
        if (this.weapon != null) {
            this.weapon.reload();
        }
    }
    
    public final int getArmor() {
        return this.armor;
    }
    
    public final int getMaxHealth() {
        return this.baseHealth;
    }
    
    public final void takeHit(final int damage, final Projectile projectile) {
        // The base class gets no projectile; the projectile's source is used only here, to aim the
        // alert.
        super.takeHit(damage, null);
        if (projectile != null && projectile.getSource() != null) {
            // Alerts the level in the direction of whoever fired the projectile.
            this.level.raiseAlert(GameController.directionBetween(this.x, this.y, projectile.getSource().getPivotX(), projectile.getSource().getPivotY()));
        }
    }
    
    protected final void onDefeated() {
        // Defeat fills damageTaken to its maximum and switches to state 4.
        this.damageTaken = this.baseHealth;
        this.state = 4;
        this.frameTick = 0;
        if (this.weapon != null) {
            this.weapon.cancelAim();
        }
        Device.vibrate();
    }
    
    public final void onHit() {
        this.level.addEffect(-1, this.getPivotX(), this.getPivotY());
    }
    
    public final void advance(final int delta) {
        super.advance(delta);
        if (this.state == 4) {
            final int layerIndex = this.getLayerIndex();
            int absState = this.state;
            if (absState < 0) {
                absState = -absState;
            }
            // The tile row of the current animation; its length times ticks per frame is the
            // animation's tick span. For example, 6 tiles at 2 ticks each make the check pass once
            // frameTick reaches 11.
            final int row = absState + this.getFrameIndex();
            // notify once the last frame of the animation has been shown
            if (this.frameTick >= this.layers[layerIndex].tiles[row].length * this.getTicksPerFrame() - 1 && !this.finished) {
                this.owner.dropPiece();
                this.level.resetAlerts();
                this.finished = true;
            }
        }
    }
    
    public final void drawItem(final Graphics g, final Camera camera) {
        super.draw(g, camera, 0);
    }
    
    public final void drawOverlay(final Graphics g, final Camera camera) {
        if (this.isAlive() && this.weapon != null && this.weapon.isCoolingDown()) {
            final int layerIndex = this.getLayerIndex();
            int absState = this.state;
            if (absState < 0) {
                absState = -absState;
            }
            final int row = absState + this.getFrameIndex();
            // The sprite's width for this frame places the icon just left of the sprite's
            // half-width.
            final int width = this.layers[layerIndex].getBoundWidth(row, 0);
            final int iconWidth = this.icon.getBoundWidth(12, 0);
            final int iconHeight = this.icon.getBoundHeight(12, 0);
            // The part of the icon's height still covered: with cooldown 500 of a 1000 reload and
            // a 20-pixel icon, 10 pixels are hidden, so the clip below reveals only the lower
            // half.
            final int hidden = this.weapon.getCooldown() * iconHeight / this.weapon.getReloadTime();
            // The camera-relative position is scaled with ten fraction bits; adding 512 rounds to
            // the nearest pixel before the shift.
            final int rx = (this.x - camera.getX()) * LevelMap.scale + 512 >> 10;
            final int ry = (this.y - camera.getY()) * LevelMap.scale + 512 >> 10;
            final int tx = 88 + rx - (width / 2 + iconWidth);
            final int ty = 104 + ry - iconHeight;
            this.icon.drawAnimated(g, 13, 0, tx, ty, 0);
            // Frame 12 is drawn over frame 13 only below ty + hidden, so it fills upward as the
            // cooldown falls; the next draw is followed by a reset to the full-screen clip.
            g.setClip(0, ty + hidden, 176, iconHeight);
            this.icon.drawAnimated(g, 12, 0, tx, ty, 0);
            g.setClip(0, 0, 176, Constants.SCREEN_HEIGHT);
        }
    }
}
