import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the single Device canvas, whose initialize starts the game loop, and passes
 * the application's pause, resume and destroy on to Device and SoundPlayer.
 */
public final class GameMIDlet extends MIDlet {
    private Device canvas;

    protected void startApp() {
        // startApp runs again on every resume, so the canvas is built only on the first call.
        if (canvas == null) {
            canvas = new Device(this);
            Display display = Display.getDisplay(this);
            // Initialized before it is shown, so its first showNotify already sees the display.
            canvas.initialize(display);
            display.setCurrent(canvas);
        } else {
            // The game comes back paused, with the frame clock restarted after the idle time.
            Device.pauseGame();
            // ready was cleared in pauseApp and is set back only after pauseGame.
            Device.ready = true;
        }
    }

    // Pausing the application is handled like hiding the canvas, then the loop idles.
    protected void pauseApp() {
        // Cleared before hiding the canvas; startApp sets it back on resume.
        Device.ready = false;
        canvas.hideNotify();
        Device.pause();
    }

    protected void destroyApp(boolean unconditional) {
        Device.active = false;
        // The loop flag is dropped first, then the sound player is released.
        SoundPlayer.release();
    }
}
