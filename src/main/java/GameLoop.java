final class GameLoop extends Thread {
    private final Device owner;

    private GameLoop(Device owner, byte unused) {
        this.owner = owner;
    }

    /**
     * Loop runs until Device.running is cleared; after it ends, any pending platform request is
     * issued, then sound is released and the MIDlet destroyed, in that order.
     */
    public final void run() {
        Device.running = true;
        Device.engine = GameEngine.getInstance(Device.getMidlet());

        Device.ready = true;
        Device.elapsed = 0;
        Device.lastTime = System.currentTimeMillis();
        while (Device.running) {
            if (!owner.isShown()) {
                Device.pause();
            } else {
                if (Device.pendingInput) {
                    Device.handleInput();
                }
                if (Device.isPendingPause()) {
                    Device.setPaused(false);
                    Device.pauseGame();
                }
            }
            // While not ready, poll every 500 ms and skip update and repaint.
            if (!Device.ready) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                continue;
            }

            // A 1 ms sleep yields the CPU each frame.
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
            if (Device.needsUpdate()) {
                if (!Device.isBusy()) {
                    // A frame gap over 2 s when not busy pauses the game.
                    if (Device.elapsed>2000) {
                        if (!Device.isBusy()) {
                            Device.pause();
                        }
                    }
                } else {
                    Device.setBusy(false);
                }
            }

            Device.engine.update(Device.elapsed);
            if (Device.isDirty()) {
                Device.setRedraw(false);
            }
            if (Device.isQuitRequested() || Device.isExitRequested()) {
                Device.sendKey(-193);
            }


            owner.repaint();
            owner.serviceRepaints();
            long now = System.currentTimeMillis();
            // Elapsed is measured after repaint, so the next update sees the full frame time
            // including drawing.
            Device.elapsed = (int)(now-Device.lastTime);
            Device.lastTime = now;
        }

        if (Device.getPlatformRequest() != null) {
            try {
                Device.getMidlet().platformRequest(Device.getPlatformRequest());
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
