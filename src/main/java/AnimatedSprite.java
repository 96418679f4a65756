import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends MapActor
{
    private short startFrame;
    private boolean finished;
    private Hero listener;
    
    public AnimatedSprite(final GameController lm, final Hero hero, final int x, final int y, final int difficulty, final int frameLength) {
        super(lm, null, null, x, y, difficulty, 3, false, 0);
        this.listener = hero;
        // Reads tile data column x, so x must be within that table.
        this.startFrame = (short)MapLoader.tileData[1][6][x];
    }
    
    public final void reset() {
        super.reset();
        this.finished = false;
    }
    
    public final void finishTransition() {
        if (this.animation != null) {
            this.animation.fastForward();
        }
    }
    
    public final int getArmor() {
        return this.startFrame;
    }
    
    public final int getMaxProgress() {
        return this.hitSize;
    }
    
    public final void setRange(final int frameLength, final Projectile bullet) {
        super.setRange(frameLength, null);
        if (bullet != null && bullet.getSource() != null) {
            // Alerts the level in the direction of whoever fired the bullet.
            this.level.raiseAlert(GameController.directionBetween(this.x, this.y, bullet.getSource().getPivotX(), bullet.getSource().getPivotY()));
        }
    }
    
    protected final void onDefeated() {
        // Defeat fills progress to its maximum and switches to state 4.
        this.progress = this.hitSize;
        this.state = 4;
        this.frameTick = 0;
        if (this.animation != null) {
            this.animation.onEnter();
        }
        Device.vibrate();
    }
    
    public final void onProgress() {
        this.level.setLevelCell(-1, this.getPivotX(), this.getPivotY());
    }
    
    public final void advance(final int delta) {
        super.advance(delta);
        if (this.state == 4) {
            final int tiles = this.getLayerIndex();
            // State is used by its absolute value as the frame offset.
            int stateticks = this.state;
            if (stateticks < 0) {
                stateticks = -stateticks;
            }
            final int frames = stateticks + this.getFrameIndex();
            // notify once the last frame of the animation has been shown
            if (this.frameTick >= this.layers[tiles].tiles[frames].length * this.getTicksPerFrame() - 1 && !this.finished) {
                this.listener.dropPiece();
                this.level.resetAlerts();
                this.finished = true;
            }
        }
    }
    
    public final void drawItem(final Graphics g, final Camera camera) {
        super.draw(g, camera, 0);
    }
    
    public final void drawOverlay(final Graphics g, final Camera camera) {
        if (this.isFull() && this.animation != null && this.animation.isCoolingDown()) {
            final int tiles = this.getLayerIndex();
            int stateticks = this.state;
            if (stateticks < 0) {
                stateticks = -stateticks;
            }
            final int frames = stateticks + this.getFrameIndex();
            final int width = this.layers[tiles].getWidth2(frames, 0);
            final int iw = this.icon.getWidth2(12, 0);
            final int ih = this.icon.getHeight2(12, 0);
            // Height of icon 12 left hidden, in proportion to the remaining cooldown.
            final int progress = this.animation.getCooldown() * ih / this.animation.getDelay();
            // Positions are fixed-point with 10 fractional bits; adding 512 rounds to the nearest
            // pixel.
            final int rx = (this.x - camera.getX()) * LevelMap.scale + 512 >> 10;
            final int ry = (this.y - camera.getY()) * LevelMap.scale + 512 >> 10;
            final int tx = 88 + rx - (width / 2 + iw);
            final int ty = 104 + ry - ih;
            this.icon.drawAnimated(g, 13, 0, tx, ty, 0);
            // Clip reveals icon 12 from the bottom up as the cooldown runs out.
            g.setClip(0, ty + progress, 176, ih);
            this.icon.drawAnimated(g, 12, 0, tx, ty, 0);
            g.setClip(0, 0, 176, 208);
        }
    }
}
