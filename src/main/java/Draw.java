import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Static drawing and utility helpers: colour gradients and boxes, the "m:ss" time format, the
 * resource existence test and the shared random numbers.
 */
public final class Draw {
    /**
     * Replaced by seed, so a fixed seed repeats the same sequence of randomInt values.
     */
    private static Random random = new Random();

    private Draw() {
    }

    /**
     * Minutes and seconds, e.g. 83500 ms gives "1:23"; the minutes are not capped.
     */
    public static String formatTime(int ms) {
        int seconds = ms / 1000;
        int minutes = seconds / 60;
        seconds %= 60;
        // Seconds under 10 get a leading zero: 65000 ms gives "1:05".
        return minutes + (seconds < 10 ? ":0" : ":") + seconds;
    }

    /**
     * Opens the resource the way the loaders do (getResourceAsStream on a default-package class,
     * so "name" and "/name" both mean the JAR root) and closes it again.
     */
    public static boolean fileExists(String path) {
        InputStream in = Draw.class.getResourceAsStream(path);
        if (in == null) {
            return false;
        }

        try {
            // A failed close is ignored because the stream did open, and that is all this test
            // needs.
            in.close();
        } catch (Exception e) {
        }

        return true;
    }

    public static int rgb(int r, int g, int b) {
        return r << 16 | g << 8 | b;
    }

    /**
     * Component-wise blend of two 0xRRGGBB colours, step of steps.
     */
    private static int blend(int colorA, int colorB, int step, int steps) {
        // Integer division rounds each channel towards zero. Step 0 gives colorA and step equal to
        // steps gives colorB exactly.
        int r = (colorA >> 16 & 255) + ((colorB >> 16 & 255) - (colorA >> 16 & 255)) * step / steps;
        int g = (colorA >> 8 & 255) + ((colorB >> 8 & 255) - (colorA >> 8 & 255)) * step / steps;
        int b = (colorA & 255) + ((colorB & 255) - (colorA & 255)) * step / steps;
        return rgb(r, g, b);
    }

    /**
     * Vertical gradient, one line per row: the first row is colorTop and the last colorBottom.
     */
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int colorTop, int colorBottom) {
        // With h of 1, h - 1 would divide by zero, so steps stays at least 1 and that single row
        // is colorTop. With h of 0 nothing is drawn.
        int steps = h > 1 ? h - 1 : 1;
        for (int i = 0; i < h; i++) {
            g.setColor(blend(colorTop, colorBottom, i, steps));
            g.fillRect(x, y + i, w, 1);
        }
    }

    /**
     * Horizontal gradient, one column per x: the first column is colorLeft and the last
     * colorRight.
     */
    public static void fillHorizontalGradient(Graphics g, int x, int y, int w, int h, int colorLeft, int colorRight) {
        // Same guard as the vertical gradient: a one-column box is colorLeft.
        int steps = w > 1 ? w - 1 : 1;
        for (int i = 0; i < w; i++) {
            g.setColor(blend(colorLeft, colorRight, i, steps));
            g.fillRect(x + i, y, 1, h);
        }
    }

    /**
     * Box filled with fill inside a one-pixel border, all within w by h.
     */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int border, int fill) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        // drawRect covers one pixel more than its width and height, hence the minus one to stay
        // within w by h.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /**
     * Unfilled box: the border outline with a second outline in the fill colour just inside it.
     */
    public static void drawBoxOutline(Graphics g, int x, int y, int w, int h, int border, int fill) {
        g.setColor(border);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(fill);
        // Inset by one on every side: a box 20 wide gets an inner outline covering 18 pixels,
        // which drawRect needs as w - 3.
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public static void seed(int seed) {
        random = new Random(seed);
    }

    /**
     * Random value from min to max, both included.
     */
    public static int randomInt(int min, int max) {
        // The shift clears the sign bit, so the remainder is never negative. For example, min 2
        // and max 5 give 2 plus 0 to 3. max must not be below min.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }
}
