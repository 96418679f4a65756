/*
 * Draws the bottom status bar or, in its place, scrolling message boxes. showMessage fills one of
 * two Menu panels and sets a delay; setText fills only the right one. tick and updateAnimation
 * count that delay down and advance the timers that drive hud animation frames and the bouncing
 * scroll arrows. render shows the status bar while nothing is active or the delay still runs.
 * Otherwise it shows either the framed left box, laid out from hud frames 24 and 25, or the
 * full-screen right box. Layout centers those frames on 88 and 104, where 88 is half the 176-pixel
 * width used throughout.
 */
import javax.microedition.lcdui.Graphics;

public final class MessagePanel
{
    /**
     * Thickness of the drawn border band; a quarter of it, 4 pixels, is the width of each bevel
     * strip.
     */
    private static final int BORDER_SIZE = 17;
    private TileMap sprites;
    private TileMap icons;
    private Menu leftPanel;
    private Menu rightPanel;
    private boolean active;
    private boolean leftSide;
    /**
     * timer drives hud animation frames and the ticks field drives the arrow bounce.
     */
    private int timer;
    private int ticks;
    /**
     * The delay holds a message back until it counts down to zero.
     */
    private int delay;
    private GameController game;
    /**
     * Inset of the right box from the screen edges, also used for its inner text area and arrow
     * positions.
     */
    private int margin;
    
    public MessagePanel(final GameController game) {
        final ResourceManager resources = ResourceManager.getInstance();
        this.game = game;
        this.sprites = resources.hud;
        this.leftPanel = new Menu();
        this.rightPanel = new Menu();
        this.leftPanel.init(GameController.getStringTable(), false, false);
        this.rightPanel.init(GameController.getStringTable(), false, false);
        this.icons = resources.effects;
        this.margin = 8;
        // The left box's top-left corner comes from hud frame 24 and its bottom-right from frame
        // 25, each as offset plus cell position.
        final int x0 = this.sprites.getOffsetX(24, 0, 0) + this.sprites.getCellX(24, 0);
        final int y0 = this.sprites.getOffsetY(24, 0, 0) + this.sprites.getCellY(24, 0);
        final int x2 = this.sprites.getOffsetX(25, 0, 0) + this.sprites.getCellX(25, 0);
        final int y2 = this.sprites.getOffsetY(25, 0, 0) + this.sprites.getCellY(25, 0);
        // The text width leaves room for two arrow widths, using frame 26, inside the span between
        // the two frames.
        final int width = x2 - x0 - 2 * this.sprites.getBoundWidth(26, 0);
        final int height = y2 - y0;
        // The panel is shifted by getLeft and getTop so it lines up with the frame drawFrame
        // draws.
        this.leftPanel.setX(x0 + this.getLeft());
        this.leftPanel.setY(y0 + this.getTop());
        this.leftPanel.setWidth(width);
        this.leftPanel.setHeight(height);
        // The inset is 17 * 5 / 4 = 21 plus the margin of 8, so 29 on each side. The width also
        // gives up one arrow icon's width, e.g. 176 - 58 - 10 = 108 for a 10-pixel icon.
        final int pwidth = 176 - 2 * (MessagePanel.BORDER_SIZE * 5 / 4 + this.margin) - this.icons.getBoundWidth(19, 0);
        final int pleft = MessagePanel.BORDER_SIZE * 5 / 4 + this.margin;
        final int ptop = MessagePanel.BORDER_SIZE * 5 / 4 + this.margin;
        final int pheight = Constants.SCREEN_HEIGHT - 2 * (MessagePanel.BORDER_SIZE * 5 / 4 + this.margin);
        this.rightPanel.setX(pleft);
        this.rightPanel.setY(ptop);
        this.rightPanel.setWidth(pwidth);
        this.rightPanel.setHeight(pheight);
        this.rightPanel.setSpacing(3);
        final int ox0 = this.getLeft();
        final int oy0 = this.getTop();
        final int ox2 = ox0 + this.sprites.getOffsetX(25, 0, 0) + this.sprites.getCellX(25, 0);
        final int oy2 = oy0 + this.sprites.getOffsetY(25, 0, 0) + this.sprites.getCellY(25, 0);
        final int owidth = ox2 - (ox0 + this.sprites.getOffsetX(24, 0, 0) + this.sprites.getCellX(24, 0));
        final int oheight = oy2 - (oy0 + this.sprites.getOffsetY(24, 0, 0) + this.sprites.getCellY(24, 0));
        // The soft key area is given the same rectangle as the left box.
        GameEngine.layoutSoftKey(ox0 + this.sprites.getOffsetX(24, 0, 0) + this.sprites.getCellX(24, 0), oy0 + this.sprites.getOffsetY(24, 0, 0) + this.sprites.getCellY(24, 0), owidth, oheight);
    }
    
    public final int getHeight() {
        // The bottom edge of hud frame 11 at frame 0: offset plus cell position plus height.
        return this.sprites.getOffsetY(11, 0, 0) + this.sprites.getCellY(11, 0) + this.sprites.getBoundHeight(11, 0);
    }
    
    /**
     * A null text hides the panel; text always goes to the right panel.
     */
    public final void setText(final char[] text, final boolean immediate) {
        this.rightPanel.setText(text);
        this.active = (text != null);
        // The delay is left as it was, so a delay set earlier by showMessage still holds this text
        // back.
        this.leftSide = false;
    }
    
    /**
     * A negative id hides the panel and keeps both panels' text. Otherwise the line goes to the
     * left or right panel, which also becomes the one that render and scrolling use. numSeconds is
     * stored as is and counted down by the deltas passed to tick.
     */
    public final void showMessage(final int messageId, final boolean left, final int numSeconds) {
        if (messageId >= 0) {
            if (left) {
                this.leftPanel.setText(GameController.getStringTable().getLine(messageId));
            }
            else {
                this.rightPanel.setText(GameController.getStringTable().getLine(messageId));
            }
            this.active = true;
            this.leftSide = left;
            this.delay = numSeconds;
        }
        else {
            this.active = false;
        }
    }
    
    public final boolean isShowing() {
        // True when active with no delay left; render uses the same test to choose the message
        // over the status bar.
        return this.delay <= 0 && this.active;
    }
    
    public final void tick(final int delta) {
        this.timer += delta;
        this.ticks += delta;
        // The delay stops at zero, while timer and ticks keep growing.
        if ((this.delay -= delta) < 0) {
            this.delay = 0;
        }
    }
    
    /**
     * Runs the same countdown as tick, then scrolls whichever panel is showing; up and down can
     * both act in one call.
     */
    public final void updateAnimation(final int delta, final boolean up, final boolean down) {
        this.timer += delta;
        this.ticks += delta;
        if ((this.delay -= delta) < 0) {
            this.delay = 0;
        }
        if (this.active) {
            // The scroll step limit is five lines' worth of the font sheet's line height.
            final int maxLength = 5 * GameController.getStringTable().getSheet().getLineHeight();
            if (up) {
                if (this.leftSide) {
                    this.leftPanel.scrollUp(maxLength, delta);
                }
                else {
                    this.rightPanel.scrollUp(maxLength, delta);
                }
            }
            if (down) {
                if (this.leftSide) {
                    this.leftPanel.scrollDown(maxLength, delta);
                }
                else {
                    this.rightPanel.scrollDown(maxLength, delta);
                }
            }
        }
    }
    
    private int getLeft() {
        final int width = this.sprites.getOffsetX(24, 0, 0) + this.sprites.getCellX(24, 0) + this.sprites.getOffsetX(25, 0, 0) + this.sprites.getCellX(25, 0);
        // Centers the midpoint of frames 24 and 25 on x 88. With positions 10 and 150 the sum is
        // 160, so left is 8 and the frames land at 18 and 158.
        return 88 - width / 2;
    }
    
    private int getTop() {
        final int height = this.sprites.getOffsetY(24, 0, 0) + this.sprites.getCellY(24, 0) + this.sprites.getOffsetY(25, 0, 0) + this.sprites.getCellY(25, 0);
        // Centers the same two frames about y 104.
        return 104 - height / 2;
    }
    
    private void drawFrame(final Graphics g) {
        final int ox0 = this.getLeft();
        final int oy0 = this.getTop();
        int x0 = ox0 + this.sprites.getOffsetX(24, 0, 0) + this.sprites.getCellX(24, 0);
        int y0 = oy0 + this.sprites.getOffsetY(24, 0, 0) + this.sprites.getCellY(24, 0);
        int x2 = ox0 + this.sprites.getOffsetX(25, 0, 0) + this.sprites.getCellX(25, 0);
        int y2 = oy0 + this.sprites.getOffsetY(25, 0, 0) + this.sprites.getCellY(25, 0);
        // The filled area reaches 3 pixels past the panel rectangle on each side before the border
        // is added outside it.
        x0 -= 3;
        y0 -= 3;
        x2 += 3;
        y2 += 3;
        g.setColor(1127202);
        g.fillRect(x0, y0, x2 - x0, y2 - y0);
        final int bx0 = x0 - MessagePanel.BORDER_SIZE;
        final int by0 = y0 - MessagePanel.BORDER_SIZE;
        final int bx2 = x2 + MessagePanel.BORDER_SIZE;
        final int by2 = y2 + MessagePanel.BORDER_SIZE;
        final int bw = bx2 - bx0;
        final int bh = by2 - by0;
        g.setColor(4222757);
        // Draw order: top and bottom bands first, then side bands over the corners, then bevel
        // strips across the full width, then a black outline. Later fills overwrite earlier ones
        // where they overlap.
        g.fillRect(bx0, by0, bw, MessagePanel.BORDER_SIZE);
        g.fillRect(bx0, by2 - MessagePanel.BORDER_SIZE, bw, MessagePanel.BORDER_SIZE);
        final int bevel = MessagePanel.BORDER_SIZE / 4;
        g.setColor(6728260);
        g.fillRect(bx0, by2 - MessagePanel.BORDER_SIZE, bw, bevel);
        g.setColor(3691804);
        g.fillRect(bx0, by0 + MessagePanel.BORDER_SIZE - bevel, bw, bevel);
        g.setColor(4222757);
        g.fillRect(bx0, by0, MessagePanel.BORDER_SIZE, bh);
        g.fillRect(bx2 - MessagePanel.BORDER_SIZE, by0, MessagePanel.BORDER_SIZE, bh);
        g.setColor(6728260);
        g.fillRect(bx0, by0, bw, bevel);
        g.setColor(3691804);
        g.fillRect(bx0, by2 - bevel, bw, bevel);
        g.setColor(0);
        g.drawRect(bx0, by0, bw, bh);
    }
    
    public final void render(final Graphics g, final int opacity) {
        // One hud animation frame per 100 units of timer.
        final int frame = this.timer / 100;
        if (!this.active || this.delay > 0) {
            final int topHeight = this.sprites.getOffsetY(11, 0, 0) + this.sprites.getCellY(11, 0) + this.sprites.getBoundHeight(11, frame);
            final int rightHeight = topHeight * 3 / 4;
            // Slides the bar by opacity: 0 puts its top a full bar height above the screen bottom,
            // and 500 pushes it off screen. With height 40 and opacity 250, the top sits 20 above
            // the bottom.
            final int topY = Constants.SCREEN_HEIGHT - topHeight * (500 - opacity) / 500;
            final int rightY = topY + (topHeight - rightHeight);
            g.setColor(3376901);
            // The 52-pixel left strip is full height and the rest is three quarters high; the
            // lines drawn below trace the stepped top edge.
            final int leftWidth = 52;
            final int rightWidth = 176 - leftWidth;
            g.fillRect(0, topY, leftWidth, topHeight);
            g.fillRect(leftWidth, rightY, rightWidth, rightHeight);
            final int centerX = this.sprites.getMinX(23, 0);
            // A 40-pixel box centered on the x of hud frame 23 holds the reload bar.
            final int boxX = centerX - 20;
            final int boxY = rightY + topHeight / 10;
            final int boxHeight = rightHeight - rightHeight * 2 / 10;
            g.setColor(1850145);
            g.fillRect(boxX, boxY, 40, boxHeight);
            g.setColor(0);
            g.drawLine(0, topY - 1, leftWidth, topY - 1);
            g.drawLine(leftWidth, topY - 1, leftWidth, rightY - 1);
            g.drawLine(leftWidth, rightY - 1, 176, rightY - 1);
            GameEngine.drawOverlay(g, -1, -1, 3);
            final int rx = centerX + 20 + 2;
            this.sprites.drawAnimated(g, 1, frame % this.sprites.tiles[1].length, rx - this.sprites.getMinX(1, 0), topY, 0);
            final MapActor stage = this.game.getPlayerActor();
            final int healthX = rx + this.sprites.getBoundWidth(1, 0) + 2;
            // The health bar spans from just right of hud frame 1 to the left of the overlay's
            // frame 0.
            final int healthWidth = 176 - GameEngine.overlay.getBoundWidth(0, 0) - healthX - 2;
            final int healthHeight = 3;
            final int healthY = topY + topHeight * 2 / 3;
            // Divides by getMaxHealth, which must not be zero.
            final int healthFull = healthWidth * stage.getRemaining() / stage.getMaxHealth();
            g.setColor(0);
            // The black track is drawn first, then the red fill over it: with width 60, remaining
            // 30 and max 120, the fill is 15 pixels.
            g.fillRect(healthX, healthY - healthHeight / 2, healthWidth, healthHeight);
            g.setColor(16711680);
            g.fillRect(healthX, healthY - healthHeight / 2, healthFull, healthHeight);
            final int variant = stage.getVariant();
            // The body frame 4 + variant and the icon frame 11 + variant both follow the actor's
            // variant.
            this.sprites.drawAnimated(g, 4 + variant, 0, 0, topY, 0);
            final Actor anim = this.game.getPlayerActor().getWeapon();
            if (anim != null && anim.isCoolingDown()) {
                // The border is a fifteenth of the bar height, and the fill grows as the cooldown
                // falls. For example, width 36 with cooldown 250 of 1000 draws 36 - 9 = 27 pixels.
                final int borderSize = topHeight / 15;
                final int animWidth = 40 - 2 * borderSize;
                final int animProgress = animWidth - anim.getCooldown() * animWidth / anim.getReloadTime();
                g.setColor(7960709);
                g.fillRect(boxX + borderSize, boxY + borderSize, animProgress, boxHeight - 2 * borderSize);
            }
            final int iconIndex = variant + 11;
            // An empty tile list for this variant skips both the icon and the ammo counter.
            if (this.sprites.tiles[iconIndex].length > 0) {
                // Places the icon's right edge 2 pixels left of the reload box.
                final int spriteX = -this.sprites.getMinX(iconIndex, 0) + centerX - 20 - this.sprites.getBoundWidth(iconIndex, 0) - 2;
                this.sprites.drawAnimated(g, iconIndex, 0, spriteX, topY, 0);
                if (anim == null || !anim.isCoolingDown()) {
                    final int textY = this.sprites.getMinY(23, 0) + topY;
                    // Counter text is shown only while the weapon is not reloading.
                    final char[] text = (stage.getClip() + "/" + stage.getReserve()).toCharArray();
                    GameController.getStringTable().drawChars(g, text, centerX, textY, 17);
                }
            }
        }
        else {
            final int arrowHeight = this.sprites.getBoundHeight(26, 0);
            // bounce offset of the scroll arrows, back and forth once per second
            int bob = this.ticks % 1000;
            // Folds the count into a triangle wave from 0 to 500 and back every 1000 ticks. Both
            // 1250 and 1750 give 250, which scales to half the arrow height.
            if (bob > 500) {
                bob = 1000 - bob;
            }
            bob = bob * arrowHeight / 500;
            if (this.leftSide) {
                this.drawFrame(g);
                this.leftPanel.draw(g, 0, 0);
                if (this.leftPanel.hasUp()) {
                    // The up arrow moves down by bob and the down arrow moves up, so the two move
                    // toward each other.
                    this.sprites.drawAnimated(g, 26, 0, this.getLeft(), this.getTop() + bob, 1);
                }
                if (this.leftPanel.hasDown()) {
                    this.sprites.drawAnimated(g, 27, 0, this.getLeft(), this.getTop() - bob, 1);
                }
            }
            else {
                final int boxWidth = 176 - 2 * this.margin;
                final int boxHeight = Constants.SCREEN_HEIGHT - 2 * this.margin;
                // The box is centered and inset by the margin on every side.
                final int boxX = (176 - boxWidth) / 2;
                final int boxY = (Constants.SCREEN_HEIGHT - boxHeight) / 2;
                final int boxRight = boxX + boxWidth;
                final int boxBottom = boxY + boxHeight;
                final int topColor = 2385956;
                Draw.fillGradient(g, boxX, boxY, boxWidth - 1, boxHeight / 2, topColor, 0);
                // The top half fades from topColor to 0 and the bottom half fades back. The extra
                // boxHeight % 2 row covers odd heights, e.g. 201 splits into 100 and 101.
                Draw.fillGradient(g, boxX, boxY + boxHeight / 2, boxWidth - 1, boxHeight / 2 + boxHeight % 2, 0, topColor);
                // The clip keeps the border inside the box and is reset to the full screen before
                // the panel text is drawn.
                g.setClip(boxX, boxY, boxWidth, boxHeight);
                g.setColor(4222757);
                g.fillRect(boxX, boxY, boxWidth, MessagePanel.BORDER_SIZE);
                g.fillRect(boxX, boxBottom - MessagePanel.BORDER_SIZE, boxWidth, MessagePanel.BORDER_SIZE);
                final int bevel = MessagePanel.BORDER_SIZE / 4;
                g.setColor(6728260);
                g.fillRect(boxX, boxBottom - MessagePanel.BORDER_SIZE, boxWidth, bevel);
                g.setColor(3691804);
                g.fillRect(boxX, boxY + MessagePanel.BORDER_SIZE - bevel, boxWidth, bevel);
                g.setColor(4222757);
                g.fillRect(boxX, boxY, MessagePanel.BORDER_SIZE, boxHeight);
                g.fillRect(boxRight - MessagePanel.BORDER_SIZE, boxY, MessagePanel.BORDER_SIZE, boxHeight);
                g.setColor(6728260);
                g.fillRect(boxX, boxY, boxWidth, bevel);
                g.setColor(3691804);
                g.fillRect(boxX, boxBottom - bevel, boxWidth, bevel);
                g.setColor(0);
                g.drawRect(boxX, boxY, boxWidth, boxHeight);
                g.setClip(0, 0, 176, Constants.SCREEN_HEIGHT);
                this.rightPanel.draw(g, 0, 0);
                if (this.rightPanel.hasUp()) {
                    // Both arrows take their x from icon 19's width. The up icon sits below the
                    // top border and moves down with bob; the down icon sits above the bottom
                    // border and moves up.
                    this.icons.drawAnimated(g, 19, 0, 176 - MessagePanel.BORDER_SIZE - this.icons.getBoundWidth(19, 0) - this.margin, this.margin + MessagePanel.BORDER_SIZE + this.icons.getBoundHeight(19, 0) / 2 + bob, 0);
                }
                if (this.rightPanel.hasDown()) {
                    this.icons.drawAnimated(g, 20, 0, 176 - MessagePanel.BORDER_SIZE - this.icons.getBoundWidth(19, 0) - this.margin, Constants.SCREEN_HEIGHT - this.margin - MessagePanel.BORDER_SIZE - this.icons.getBoundHeight(20, 0) / 2 - 1 - bob, 0);
                }
                GameEngine.drawOverlay(g, 0, -1, -1);
            }
        }
    }
    
    public final void renderOverlay(final Graphics g) {
        this.drawFrame(g);
        // Pending text from the controller is centered in the same frame that drawFrame uses.
        if (this.game.textPending) {
            final int ox0 = this.getLeft();
            final int oy0 = this.getTop();
            final int x0 = ox0 + this.sprites.getOffsetX(24, 0, 0) + this.sprites.getCellX(24, 0);
            final int y0 = oy0 + this.sprites.getOffsetY(24, 0, 0) + this.sprites.getCellY(24, 0);
            final int x2 = ox0 + this.sprites.getOffsetX(25, 0, 0) + this.sprites.getCellX(25, 0);
            final int y2 = oy0 + this.sprites.getOffsetY(25, 0, 0) + this.sprites.getCellY(25, 0);
            final int centerX = (x0 + x2) / 2;
            final int centerY = (y0 + y2) / 2;
            GameController.getStringTable().drawChars(g, this.game.textChars, centerX, centerY, 3);
            GameEngine.drawOverlay(g, 0, -1, 1);
        }
    }
    
    public final void drawRowHighlight(final Graphics g, final int y, int height) {
        // The gradients are drawn one pixel shorter than the given height.
        --height;
        final int ox0 = this.getLeft();
        final int x0 = ox0 + this.sprites.getOffsetX(24, 0, 0) + this.sprites.getCellX(24, 0);
        final int x2 = ox0 + this.sprites.getOffsetX(25, 0, 0) + this.sprites.getCellX(25, 0);
        g.setColor(0);
        final int edgeColor = 6262293;
        final int middleColor = 3430950;
        // The two halves fade from the edge color toward the middle color and back across the
        // frame's width.
        Draw.fillHorizontalGradient(g, x0, y, (x2 - x0) / 2, height, edgeColor, middleColor);
        Draw.fillHorizontalGradient(g, x0 + (x2 - x0) / 2, y, (x2 - x0) / 2, height, middleColor, edgeColor);
    }
    
    public final void drawArrows(final Graphics g) {
        final int arrowHeight = this.sprites.getBoundHeight(26, 0);
        int bob = this.ticks % 1000;
        if (bob > 500) {
            bob = 1000 - bob;
        }
        bob = bob * arrowHeight / 500;
        final int ox0 = this.getLeft();
        final int oy0 = this.getTop();
        final int x0 = ox0 + this.sprites.getOffsetX(24, 0, 0) + this.sprites.getCellX(24, 0);
        final int x2 = ox0 + this.sprites.getOffsetX(25, 0, 0) + this.sprites.getCellX(25, 0);
        final int y0 = oy0 + this.sprites.getOffsetY(24, 0, 0) + this.sprites.getCellY(24, 0);
        final int y2 = oy0 + this.sprites.getOffsetY(25, 0, 0) + this.sprites.getCellY(25, 0);
        // Arrows are centered horizontally on the frame. Unlike the left box in render, the up
        // arrow sits above the frame and rises with bob, while the down arrow sits below it and
        // sinks.
        final int ax = x0 + (x2 - x0 - this.icons.getBoundWidth(19, 0)) / 2;
        this.icons.drawAnimated(g, 19, 0, ax, y0 - bob, 0);
        this.icons.drawAnimated(g, 20, 0, ax, y2 + bob, 0);
    }
}
