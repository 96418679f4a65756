/**
 * Runs the game on its own thread, handling showing and pausing through Device on each pass. While
 * Device.ready is false it waits 500 ms; otherwise it updates Device.currentScreen with the
 * previous frame's duration, repaints synchronously and measures the new frame time.
 * Device.active, set at start, is the only loop exit condition, and all timing state lives in
 * static Device fields.
 */
final class GameLoop extends Thread {
    private final Device owner;

    private GameLoop(Device owner, byte unused) {
        this.owner = owner;
    }

    /**
     * Loop runs until Device.active is cleared; after it ends, any pending platform request is
     * issued, then sound is released and the MIDlet destroyed, in that order.
     */
    public final void run() {
        Device.active = true;
        Device.currentScreen = GameEngine.getInstance(Device.getMidlet());

        Device.ready = true;
        // Starting at 0 gives the first update a zero-length frame.
        Device.frameTime = 0;
        Device.timestamp = System.currentTimeMillis();
        while (Device.active) {
            if (!owner.isShown()) {
                Device.pause();
            } else {
                if (Device.awaitingShow) {
                    Device.updateShownState();
                }
                if (Device.isResumeRequested()) {
                    Device.clearResumeRequested(false);
                    Device.pauseGame();
                }
            }
            if (!Device.ready) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                // The continue skips the timestamp update, so the frame measured after a wait
                // includes the whole wait.
                continue;
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
            if (Device.hasBeenShown()) {
                if (!Device.isBusy()) {
                    // A frame longer than 2000 ms pauses the game when it has been shown and is
                    // not busy; a busy flag suppresses this check only once, since it is cleared
                    // here.
                    if (Device.frameTime>2000) {
                        if (!Device.isBusy()) {
                            Device.pause();
                        }
                    }
                } else {
                    Device.setBusy(false);
                }
            }

            Device.currentScreen.update(Device.frameTime);
            if (Device.peekKeyChanged()) {
                Device.clearKeyChanged(false);
            }
            if (Device.isQuitRequested() || Device.isExitRequested()) {
                Device.sendKey(-193);
            }


            owner.repaint();
            // serviceRepaints blocks until painting finishes, so the measured frame time covers
            // both update and paint.
            owner.serviceRepaints();
            long now = System.currentTimeMillis();
            Device.frameTime = (int)(now-Device.timestamp);
            Device.timestamp = now;
        }

        if (Device.getMessage() != null) {
            try {
                Device.getMidlet().platformRequest(Device.getMessage());
            } catch (Exception e) {
            }
        }

        SoundPlayer.release();
        Device.getMidlet().notifyDestroyed();
    }

    GameLoop(Device owner) {
        this(owner, (byte) 0);
    }
}
