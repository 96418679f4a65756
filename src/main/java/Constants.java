/**
 * Fixed build constants: the game is laid out for a 176 by 208 screen.
 */
final class Constants {
    /**
     * Screen height in pixels; the width, 176, is written out where it is used.
     */
    static final int SCREEN_HEIGHT = 208;
}
