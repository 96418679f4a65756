/*
 * Hero exposes two AnimatedSprite pieces to the rest of the game as one Viewport, and every
 * position, hit and draw query goes to pieces[activeIndex]. update runs once per frame. It cancels
 * opposing keys and moves the active piece straight or diagonally. It then acts on fire, alt and
 * boost using last frame's input, and finally advances every piece. switchPiece moves control to
 * the next piece whose getRemaining() is above zero, carrying over position and facing. Unless the
 * switch is silent, it plays a transition from the animator's tile set 1, which blocks input until
 * it ends. Points go into pendingScore first and reach score through commitPending.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Stands in as the viewport for two AnimatedSprite pieces. Every position and size query is
 * forwarded to pieces[activeIndex], so the view follows whichever piece is active.
 */
public final class Hero implements Viewport {
    /**
     * Always two pieces, built in the constructor and never replaced. activeIndex selects the one
     * every forwarding method uses.
     */
    private AnimatedSprite[] pieces;
    private int activeIndex;
    /**
     * The four *WasHeld fields hold the previous frame's input, so update can tell a new press
     * from a held key. setFireHeld lets a caller preset fireWasHeld from outside.
     */
    private boolean fireWasHeld;
    private boolean moveWasHeld;
    private boolean altWasHeld;
    private boolean boostWasHeld;
    /**
     * commitPending adds this to score but leaves it unchanged, so committing twice without
     * clearPending adds the same points twice. writeState does not save it, and readState zeroes
     * it.
     */
    private int pendingScore;
    private int score;
    /**
     * While true, update skips all input handling and drawOverlay draws nothing. drawItem shows
     * the transition animation instead of the piece.
     */
    private boolean animating;
    private TileMap animator;
    /**
     * Ticks since the last switch. Each transition frame lasts 100 ticks, so frame = animTicks /
     * 100.
     */
    private int animTicks;
    private GameController owner;

    /**
     * Each piece gets its index i, and its actor, if present, gets this object as its shooter.
     * Both layers of both pieces then use resources.soldierSprites[0] before their weapon sprites
     * load.
     */
    public Hero(GameController owner, TileMap animator, int x, int y) {
        this.owner = owner;
        this.animator = animator;
        pieces = new AnimatedSprite[2];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new AnimatedSprite(owner, this, i, 0, 0, 3);
            Actor actor;
            // A piece may have no actor. Every actor lookup except addAmmo checks for null
            // first.
            if ((actor = pieces[i].getWeapon()) != null) {
                actor.setShooter(this);
            }
        }

        activeIndex = 0;
        ResourceManager resources = ResourceManager.getInstance();
        for (int i = 0; i < pieces.length; i++) {
            pieces[i].setLayers(resources.soldierSprites[0], resources.soldierSprites[0]);
            pieces[i].loadWeaponSprites();
        }
    }

    /**
     * Only score is written. Any exception from the stream is ignored.
     */
    public final void writeState(DataOutputStream out) {
        try {
            out.writeInt(score);
        } catch (Exception e) {
        }
    }

    /**
     * If readInt throws, score keeps its old value and pendingScore is not cleared.
     */
    public final void readState(DataInputStream in) {
        try {
            score = in.readInt();
            pendingScore = 0;
        } catch (Exception e) {
        }
    }

    public final void resetPieces() {
        for (int i = 0; i < pieces.length; i++) {
            pieces[i].reset();
        }
    }

    /**
     * level counts from 1, so level 1 reads row 0 of MapLoader.tileData[7], and a level below 1
     * indexes outside the array. Column i gives the ammo for piece i.
     */
    public final void setLevel(int level) {
        for (int i = 0; i < pieces.length; i++) {
            Actor actor;
            if ((actor = pieces[i].getWeapon()) != null) {
                actor.setAmmo(MapLoader.tileData[7][level - 1][i]);
            }
        }
    }

    public final AnimatedSprite activePiece() {
        return pieces[activeIndex];
    }

    public final int getX() {
        return pieces[activeIndex].getX();
    }

    public final int getY() {
        return pieces[activeIndex].getY();
    }

    public final int getPivotX() {
        return pieces[activeIndex].getPivotX();
    }

    public final int getPivotY() {
        return pieces[activeIndex].getPivotY();
    }

    public final int getMidX() {
        return pieces[activeIndex].getMidX();
    }

    public final int getMidY() {
        return pieces[activeIndex].getMidY();
    }

    public final int getSortY() {
        return pieces[activeIndex].getSortY();
    }

    public final int getMinX() {
        return pieces[activeIndex].getMinX();
    }

    public final int getMinY() {
        return pieces[activeIndex].getMinY();
    }

    public final void setX(int x) {
        pieces[activeIndex].setX(x);
    }

    public final void setY(int y) {
        pieces[activeIndex].setY(y);
    }

    public final int getDirection() {
        return pieces[activeIndex].getDirection();
    }

    /**
     * Targets pieces[index] directly, not the active piece, so index must be 0 or 1.
     */
    public final void addAmmo(int index, int value) {
        pieces[index].getWeapon().addAmmo(value);
    }

    public final int getScore() {
        return this.score;
    }

    final void addPending(int points) {
        this.pendingScore += points;
    }

    final void commitPending() {
        this.score += this.pendingScore;
    }

    final void clearPending() {
        this.pendingScore = 0;
    }

    public final int getPending() {
        return this.pendingScore;
    }

    /**
     * While any piece has remaining > 0, a forced switch bypasses the state 4 check in switchPiece
     * and plays the transition. The new piece is then stunned with 3000. With nothing left, the
     * owner's briefing is shown instead.
     */
    public final void dropPiece() {
        if (hasRemainingPiece()) {
            boolean force = true;
            switchPiece(false, false, force);
            pieces[activeIndex].stun(3000);
        } else {
            owner.showBriefing();
        }
    }

    private boolean hasRemainingPiece() {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].getRemaining() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Counts from 0 to pieces.length, the active piece included.
     */
    public final int countActive() {
        int count = 0;
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].getRemaining() > 0) {
                count++;
            }
        }

        return count;
    }

    /**
     * restart sets activeIndex to -1, so the first ++ in the search lands on 0 and the lowest
     * usable piece wins. silent skips the animation, though animTicks is still reset.
     */
    private void switchPiece(boolean restart, boolean silent, boolean force) {
        if (!hasRemainingPiece()) {
            return;
        }

        AnimatedSprite piece;
        if ((piece = pieces[activeIndex]).getState() == 4 && !force) {
            return;
        }

        // Position and facing are read before release so the incoming piece can take over the same
        // spot and direction.
        int x = piece.getX();
        int y = piece.getY();
        int mode = piece.getDirection();
        // The outgoing piece is cleared before activeIndex moves; afterwards no forwarding method
        // reaches it.
        piece.cancelAim();
        piece.release();
        if (restart) {
            activeIndex = -1;
        }

        // This loop always ends because hasRemainingPiece guaranteed at least one piece with a
        // nonzero amount. If no other piece qualifies, the search wraps back to the current one.
        do {
            ++activeIndex;
            if (activeIndex >= pieces.length) {
                activeIndex = 0;
            }
        } while (pieces[activeIndex].getRemaining() == 0);

        AnimatedSprite next = pieces[activeIndex];
        next.setX(x);
        next.setY(y);
        // Passes true as the second argument, whereas update always passes false.
        next.setDirection(mode, true);
        if (!silent) {
            animating = true;
        }

        animTicks = 0;
    }

    public final void nextPiece(boolean force) {
        switchPiece(false, false, force);
    }

    /**
     * Silent restart: picks the lowest index with remaining > 0 without animation. Because force
     * is false, an active piece in state 4 leaves the selection unchanged.
     */
    public final void selectFirstPiece(boolean sound) {
        switchPiece(true, true, false);
    }

    public final void resetActive() {
        pieces[activeIndex].cancelAim();
    }

    public final void setFireHeld(boolean held) {
        this.fireWasHeld = held;
    }

    public final boolean isReady() {
        return true;
    }

    public final boolean isInside(int x, int y) {
        return pieces[activeIndex].isInside(x, y);
    }

    /**
     * Alive here means getRemaining() > 0 on the active piece, not the piece's own isAlive check,
     * which update uses.
     */
    public final boolean isAlive() {
        if (pieces[activeIndex].getRemaining() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * In debug mode the hit is ignored completely.
     */
    public final void takeHit(int power, Projectile projectile) {
        if (!GameEngine.isDebugMode()) {
            pieces[activeIndex].takeHit(power, projectile);
        }

    }

    public final long getSquaredDistance(int x, int y) {
        return pieces[activeIndex].getSquaredDistance(x, y);
    }

    /**
     * Always true, so the hero is drawn whatever the camera shows.
     */
    public final boolean isOnScreen(Camera cam) {
        return true;
    }

    public final void drawItem(Graphics g, Camera cam) {
        AnimatedSprite piece;
        int x;
        int y;
        if (this.animating) {
            piece = this.pieces[this.activeIndex];
            // The + binds before >>, so the offset times LevelMap.scale is divided by 1024 and
            // rounded to nearest. An offset of 100 with scale 512 gives (51200 + 512) >> 10 = 50,
            // and 88 is then added; the y line adds 104 instead.
            x = ((piece.getX() - cam.getX()) * LevelMap.scale + 512 >> 10) + 88;
            y = ((piece.getY() - cam.getY()) * LevelMap.scale + 512 >> 10) + 104;
            // 250 ticks into the transition gives frame 2.
            int frame = this.animTicks / 100;
            this.animator.drawAnimated(g, 1, frame, x, y, 1);
        } else {
            this.pieces[this.activeIndex].drawItem(g, cam);
        }
    }

    public final void drawAim(Graphics g, Camera cam) {
        pieces[activeIndex].drawAim(g, cam);
    }

    public final void drawOverlay(Graphics g, Camera cam) {
        AnimatedSprite piece = pieces[activeIndex];
        if (!animating) {
            piece.drawOverlay(g, cam);
        }
    }

    public final void update(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean alt, boolean reset, boolean boost, int ticks) {
        boolean netLeft = left;
        boolean netRight = right;
        boolean netUp = up;
        boolean netDown = down;
        // Opposing keys cancel. Left plus right gives no horizontal movement, but up or down still
        // applies.
        if (left && right) {
            netLeft = false;
            netRight = false;
        }

        if (up && down) {
            netUp = false;
            netDown = false;
        }

        // The transition ends once animTicks reaches 100 ticks per frame of tile set 1; six frames
        // end it at 600. The pieces still advance below while it plays.
        if (animating) {
            animTicks += ticks;
            if (animTicks >= animator.tiles[1].length * 100) {
                animating = false;
            }
        } else {
            AnimatedSprite piece;
            if ((piece = pieces[activeIndex]).isAlive()) {
                // setHeld(true) fires only on the first frame of movement, while moveWasHeld is
                // still false.
                if ((netLeft || netRight || netUp || netDown) && !moveWasHeld) {
                    piece.setHeld(true);
                }

                if (netLeft && !netRight && !netUp && !netDown) {
                    piece.setDirection(2, false);
                    // Speed is per 1000 ticks with integer division: 50 ticks at speed 80 moves
                    // 4000 / 1000 = 4, but 10 ticks at speed 80 moves 0.
                    piece.moveLeft(ticks * piece.getBaseSpeed() / 1000);
                } else if (!netLeft && netRight && !netUp && !netDown) {
                    piece.setDirection(0, false);
                    piece.moveRight(ticks * piece.getBaseSpeed() / 1000);
                } else if (!netLeft && !netRight && netUp && !netDown) {
                    piece.setDirection(3, false);
                    piece.moveUp(ticks * piece.getBaseSpeed() / 1000);
                } else if (!netLeft && !netRight && !netUp && netDown) {
                    piece.setDirection(1, false);
                    piece.moveDown(ticks * piece.getBaseSpeed() / 1000);
                } else {
                    // Diagonals use getDiagonalSpeed rather than getBaseSpeed, with the same step on
                    // both axes. Facing is kept when it already matches one of the two pressed
                    // directions. Otherwise it flips to the opposite one.
                    int delta;
                    // This else is also reached with no net direction. None of the four diagonal
                    // tests match then, so the piece stays put. With left+up and facing 0 (right),
                    // facing becomes 2 (left). Facing 2 or 3 stays as it is.
                    if (netLeft && !netRight && netUp && !netDown) {
                        if (piece.getDirection() == 0) {
                            piece.setDirection(2, false);
                        }

                        if (piece.getDirection() == 1) {
                            piece.setDirection(3, false);
                        }

                        delta = ticks * piece.getDiagonalSpeed() / 1000;
                        piece.moveLeft(delta);
                        piece.moveUp(delta);
                    } else if (netLeft && !netRight && !netUp && netDown) {
                        if (piece.getDirection() == 0) {
                            piece.setDirection(2, false);
                        }

                        if (piece.getDirection() == 3) {
                            piece.setDirection(1, false);
                        }

                        delta = ticks * piece.getDiagonalSpeed() / 1000;
                        piece.moveLeft(delta);
                        piece.moveDown(delta);
                    } else if (!netLeft && netRight && netUp && !netDown) {
                        if (piece.getDirection() == 2) {
                            piece.setDirection(0, false);
                        }

                        if (piece.getDirection() == 1) {
                            piece.setDirection(3, false);
                        }

                        delta = ticks * piece.getDiagonalSpeed() / 1000;
                        piece.moveRight(delta);
                        piece.moveUp(delta);
                    } else if (!netLeft && netRight && !netUp && netDown) {
                        if (piece.getDirection() == 2) {
                            piece.setDirection(0, false);
                        }

                        if (piece.getDirection() == 3) {
                            piece.setDirection(1, false);
                        }

                        delta = ticks * piece.getDiagonalSpeed() / 1000;
                        piece.moveRight(delta);
                        piece.moveDown(delta);
                    }
                }

                // release runs once, on the first idle frame after movement.
                if (!netLeft && !netRight && !netUp && !netDown && moveWasHeld) {
                    piece.release();
                }

                moveWasHeld = netLeft || netRight || netUp || netDown;
            } else {
                // A dead piece clears moveWasHeld, so its first movement after reviving calls
                // setHeld again.
                moveWasHeld = false;
            }

            if (piece.getWeapon() != null) {
                // If the weapon is automatic, fire repeats every frame it is held unless isAiming
                // reports true. Otherwise fire triggers only on a new press, since fireWasHeld holds
                // last frame's fire. State 1 blocks firing in both cases.
                if (piece.getWeapon().isAutomatic()) {
                    if (fire && !piece.getWeapon().isAiming() && piece.getState() != 1) {
                        piece.fire();
                    }
                } else if (fire && !fireWasHeld && piece.getState() != 1) {
                    piece.fire();
                }

                // Reload fires only on a new alt press. pieces[activeIndex] is the same object as
                // piece here.
                if (alt && !altWasHeld) {
                    pieces[activeIndex].reload();
                }
            }

            // Boost is handled even when the piece has no weapon, and only on a new press.
            if (boost && !boostWasHeld) {
                piece.trigger();
            }

            if (reset) {
                piece.cancelAim();
            }

            // Releasing fire ends aiming on the same frame.
            if (piece.isAiming() && !fire) {
                piece.stopAiming();
            }
        }

        // Every piece advances every frame, including the inactive one and frames spent in the
        // transition.
        for (int i = 0; i < pieces.length; i++) {
            pieces[i].advance(ticks);
        }

        // The previous-input fields are stored last, so next frame's edge checks compare against
        // this frame's keys.
        boostWasHeld = boost;
        altWasHeld = alt;
        fireWasHeld = fire;
    }
}
