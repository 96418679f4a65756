/*
 * Full-screen canvas that serves as the game's platform layer. It turns raw key events into a
 * shared bit mask, tracks show, hide, pause and exit flags, and forwards painting to the current
 * GameEngine screen. It also wraps sound, vibration and record-store saves. Nearly all state is
 * static, so other classes read and set it through static methods without holding a reference.
 * initialize must run after construction: it stores the Display, builds the key code table,
 * applies overrides from a resource and then starts the GameLoop thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Device extends Canvas {
    private static Device instance;
    private static Canvas displayCanvas;
    private static MIDlet midlet;
    private static Display display;
    private GameLoop gameThread;
    public static GameEngine currentScreen = null;
    public static boolean active = false;
    public static boolean paused = false;
    public static boolean ready = false;
    /**
     * Set by resume; read through isResumeRequested and cleared through clearResumeRequested.
     */
    private static boolean resumeRequested = false;
    public static boolean awaitingShow = true;
    private static boolean exitRequested = false;
    /**
     * True until updateShownState first sees the canvas shown, and nothing sets it back to true;
     * while it holds, resume does nothing and pause leaves the sound alone.
     */
    private static boolean firstShow = true;
    /**
     * Set when pause stops the sound; the next keyPressed clears it and restarts the sound.
     */
    private static boolean wasSuspended = false;
    public static long timestamp = 0;
    public static int frameTime = 0;
    private static boolean hasSoftKeys = false;
    private static boolean hasArrowKeys = false;
    private static boolean hasFireKey = false;
    private static boolean fullKeyMode = false;
    private static boolean extendedKeys = false;
    private static boolean gameActionsMapped = false;
    private static String message = null;
    private static RecordStore recordStore;
    /**
     * Bit mask of held keys: each press ORs in the key's mapKeyToBit result and each release
     * clears it.
     */
    private static int keyState;
    private static int[] keyCodeTable;
    private static int lastKeyCode = 0;
    private static int keyBit;
    private static int releasedKeyBit;
    private static boolean keyChanged = true;
    private static boolean vibrateEnabled = true;
    private static boolean busy = false;

    public Device(MIDlet midlet) {
        instance = this;
        setFullScreenMode(true);
        displayCanvas = this;
        Device.midlet = midlet;
        display = null;
    }
    public final void initialize(Display display) {
        Device.display = display;
        hasSoftKeys = false;
        hasArrowKeys = false;
        hasFireKey = false;
        fullKeyMode = true;
        extendedKeys = true;
        // Twenty-two slots indexed by the positions that mapKeyToBit and keyCodeFor use; the
        // assignments below are defaults that the resource can override.
        keyCodeTable = new int[22];
        keyCodeTable[16] = 6;
        keyCodeTable[17] = 7;
        keyCodeTable[1] = 2;
        keyCodeTable[2] = 5;
        keyCodeTable[3] = 1;
        keyCodeTable[4] = 6;
        keyCodeTable[5] = 8;
        // Slots 6 to 15 hold the MIDP Canvas number key codes for '1' to '9' and then '0'; slots
        // 19 and 18 hold KEY_STAR and KEY_POUND.
        keyCodeTable[6] = 49;
        keyCodeTable[7] = 50;
        keyCodeTable[8] = 51;
        keyCodeTable[9] = 52;
        keyCodeTable[10] = 53;
        keyCodeTable[11] = 54;
        keyCodeTable[12] = 55;
        keyCodeTable[13] = 56;
        keyCodeTable[14] = 57;
        keyCodeTable[15] = 48;
        keyCodeTable[19] = 42;
        keyCodeTable[18] = 35;
        keyCodeTable[20] = 0;
        keyCodeTable[21] = -8;
        String resourceName = "k.txt";
        Vector tokens = new Vector();
        int index = 0;
        String token = "";
        String content = "";
        // getResourceAsStream yields null when the resource is absent; the first readByte then
        // throws, the generic catch below runs, and every slot keeps its default.
        DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream(resourceName));
        // Optional key code overrides read from a whitespace-separated resource file
        keyFile: {
            try {
                while (true) {
                    // Bytes are appended one at a time until readByte hits the end and throws
                    // EOFException, which is the normal way out of this loop and leads on to
                    // parsing.
                    content = content + (char) stream.readByte();
                }
            } catch (EOFException ex1) {
                try {
                    stream.close();
                } catch (Exception ex2) {
                    // If close fails, the labelled break skips parsing and the defaults stay.
                    break keyFile;
                }
                // Splits on spaces and newlines, dropping carriage returns and empty tokens; the
                // text "c  4\r\n" gives the tokens "c" and "4".
                while (index < content.length()) {
                    if (content.charAt(index) == '\r') {
                        index++;
                        continue;
                    }
                    if (content.charAt(index) == '\n' || content.charAt(index) == ' ') {
                        if (token.length() > 0) {
                            tokens.addElement(token);
                        }
                        token = new String();
                        index++;
                        continue;
                    }
                    token = token + content.charAt(index);
                    index++;
                }
                if (token.length() > 0) {
                    tokens.addElement(token);
                }
                int pos = 0;
                // A missing token or a non-number throws and ends parsing; slots set before the
                // failure keep their new values and the rest keep their defaults.
                try {
                    // Only the first character is tested, so any token starting with 'n' selects
                    // 42 here; other tokens must parse as integers.
                    if (((String) tokens.elementAt(pos)).charAt(0) == 'n') {
                        keyCodeTable[16] = 42;
                    } else {
                        keyCodeTable[16] = Integer.parseInt((String) tokens.elementAt(pos));
                    }
                    pos++;
                    if (((String) tokens.elementAt(pos)).charAt(0) == 'n') {
                        keyCodeTable[17] = 35;
                    } else {
                        keyCodeTable[17] = Integer.parseInt((String) tokens.elementAt(pos));
                    }
                    pos++;
                    // For slots 1 to 5, a token starting with 'c' writes the same value as the
                    // default.
                    if (((String) tokens.elementAt(pos)).charAt(0) == 'c') {
                        keyCodeTable[1] = 2;
                    } else {
                        keyCodeTable[1] = Integer.parseInt((String) tokens.elementAt(pos));
                    }
                    pos++;
                    if (((String) tokens.elementAt(pos)).charAt(0) == 'c') {
                        keyCodeTable[2] = 5;
                    } else {
                        keyCodeTable[2] = Integer.parseInt((String) tokens.elementAt(pos));
                    }
                    pos++;
                    if (((String) tokens.elementAt(pos)).charAt(0) == 'c') {
                        keyCodeTable[3] = 1;
                    } else {
                        keyCodeTable[3] = Integer.parseInt((String) tokens.elementAt(pos));
                    }
                    pos++;
                    if (((String) tokens.elementAt(pos)).charAt(0) == 'c') {
                        keyCodeTable[4] = 6;
                    } else {
                        keyCodeTable[4] = Integer.parseInt((String) tokens.elementAt(pos));
                    }
                    pos++;
                    if (((String) tokens.elementAt(pos)).charAt(0) == 'c') {
                        keyCodeTable[5] = 8;
                    } else {
                        keyCodeTable[5] = Integer.parseInt((String) tokens.elementAt(pos));
                    }
                    pos++;
                    // The eighth and ninth tokens are optional; with only seven tokens, slots 20
                    // and 21 keep their defaults.
                    if (tokens.size() > pos) {
                        keyCodeTable[20] = Integer.parseInt((String) tokens.elementAt(pos++));
                    }
                    if (tokens.size() > pos) {
                        keyCodeTable[21] = Integer.parseInt((String) tokens.elementAt(pos));
                    }
                } catch (Exception ex2) {
                }
            } catch (Exception ex1) {
                try {
                    stream.close();
                } catch (Exception ex2) {
                }
            } catch (Error ex1) {
                try {
                    stream.close();
                } catch (Exception ex2) {
                    break keyFile;
                }
                // The Error is rethrown after closing, unless the close itself fails, in which
                // case the labelled break leaves the block without rethrowing.
                throw ex1;
            }
        }
        // Started last, once the key table and any overrides are in place.
        gameThread = new GameLoop(this);
        gameThread.start();
    }
    public final void paint(Graphics graphics) {
        // Anything drawn beyond the 176-pixel width or the configured height is clipped before the
        // current screen renders.
        graphics.setClip(0, 0, 176, Constants.SCREEN_HEIGHT);
        if (currentScreen != null) {
            currentScreen.render(graphics);
        }
    }
    // Hiding runs resume(), which opens the game's pause menu and pauses the sound; the loop's
    // pause() while hidden then arms the next key press to restart the sound.
    protected final void showNotify() {
        // display is set only by initialize, which also builds keyCodeTable; this guard keeps
        // pause, and the resetKeys call inside it, from reading the table before it exists.
        if (display != null) {
            pause();
        }
    }
    protected final void hideNotify() {
        resume();
    }
    public static void requestExit() {
        exitRequested = true;
    }
    public static void resume() {
        // Held keys are dropped first, even when the early return follows, so a key held across
        // the hide does not stay set.
        resetKeys();
        // Nothing more happens unless pause ran earlier and the canvas has been shown at least
        // once.
        if (!paused || firstShow) {
            return;
        }
        paused = false;
        // Read back later through isResumeRequested.
        resumeRequested = true;
        if (currentScreen != null) {
            GameEngine.pause();
        }
        SoundPlayer.pause();
    }
    public static void updateShownState() {
        // Each poll sets awaitingShow from isShown, and the first shown poll clears firstShow for
        // good.
        if (displayCanvas != null && displayCanvas.isShown()) {
            awaitingShow = false;
            firstShow = false;
        } else {
            awaitingShow = true;
        }
    }
    public static void pause() {
        resetKeys();
        // A second pause while already paused only clears the keys.
        if (paused) {
            return;
        }
        paused = true;
        // Before the first show, no sound is stopped and no key-press restart is armed.
        if (!firstShow) {
            SoundPlayer.pause();
            wasSuspended = true;
        }
    }
    public static boolean isReady() {
        return false;
    }
    public static boolean isFirstShow() {
        return firstShow;
    }
    public static boolean isLowMemory() {
        return false;
    }
    public static void collectGarbage() {
        System.gc();
    }
    public static MIDlet getMidlet() {
        return midlet;
    }
    public static void refresh() {
        instance.repaint();
        instance.serviceRepaints();
    }
    public static void setMessage(String newMessage) {
        message = newMessage;
    }
    public static String getMessage() {
        return message;
    }
    public static int getKeyState() {
        return keyState;
    }
    public static boolean isKeyHeld(int key) {
        // Every bit of key must be held; with the default table, pressing '1' maps to 5, which
        // sets bits 1 and 4, so isKeyHeld(1), isKeyHeld(4) and isKeyHeld(5) are true while
        // isKeyHeld(8) is false.
        if ((keyState & key) == key) {
            return true;
        }
        return false;
    }
    // Translates a raw key code into the game's key bit mask
    private static int mapKeyToBit(int key) {
        // Codes are compared by absolute value and the first match wins, so order matters; with
        // the default table, key code -8 matches slot 5's 8 and returns 16 before slot 21's -8 is
        // reached. A code that matches nothing returns 0.
        if (Math.abs(key) == Math.abs(keyCodeTable[16])) {
            return 64;
        }
        if (Math.abs(key) == Math.abs(keyCodeTable[17])) {
            return 128;
        }
        if (fullKeyMode) {
            // In full mode each direction also accepts a number key, both through its table slot
            // and through the literal MIDP code, so '5' gives 16 even if slot 10 held another
            // code.
            if (Math.abs(key) == Math.abs(keyCodeTable[5]) || Math.abs(key) == Math.abs(keyCodeTable[10]) || key == 53) {
                return 16;
            }
            if (Math.abs(key) == Math.abs(keyCodeTable[3]) || Math.abs(key) == Math.abs(keyCodeTable[7]) || key == 50) {
                return 1;
            }
            if (Math.abs(key) == Math.abs(keyCodeTable[4]) || Math.abs(key) == Math.abs(keyCodeTable[13]) || key == 56) {
                return 2;
            }
            if (Math.abs(key) == Math.abs(keyCodeTable[1]) || Math.abs(key) == Math.abs(keyCodeTable[9]) || key == 52) {
                return 4;
            }
            if (Math.abs(key) == Math.abs(keyCodeTable[2]) || Math.abs(key) == Math.abs(keyCodeTable[11]) || key == 54) {
                return 8;
            }
            if (extendedKeys) {
                // The corner number keys return two direction bits at once: 5 is 1|4, 9 is 1|8, 6
                // is 2|4 and 10 is 2|8.
                if (Math.abs(key) == Math.abs(keyCodeTable[6]) || key == 49) {
                    return 5;
                }
                if (Math.abs(key) == Math.abs(keyCodeTable[8]) || key == 51) {
                    return 9;
                }
                if (Math.abs(key) == Math.abs(keyCodeTable[12]) || key == 55) {
                    return 6;
                }
                if (Math.abs(key) == Math.abs(keyCodeTable[14]) || key == 57) {
                    return 10;
                }
            }
        } else if (Math.abs(key) == Math.abs(keyCodeTable[5])) {
            return 16;
        } else {
            if (Math.abs(key) == Math.abs(keyCodeTable[3])) {
                return 1;
            }
            if (Math.abs(key) == Math.abs(keyCodeTable[4])) {
                return 2;
            }
            if (Math.abs(key) == Math.abs(keyCodeTable[1])) {
                return 4;
            }
            if (Math.abs(key) == Math.abs(keyCodeTable[2])) {
                return 8;
            }
        }
        if (Math.abs(key) == Math.abs(keyCodeTable[19]) || key == 42) {
            return 2048;
        }
        if (Math.abs(key) == Math.abs(keyCodeTable[15]) || key == 48) {
            return 4096;
        }
        if (Math.abs(key) == Math.abs(keyCodeTable[18]) || key == 35) {
            return 1024;
        }
        if (Math.abs(key) == Math.abs(keyCodeTable[21])) {
            return 256;
        }
        if (Math.abs(key) == Math.abs(keyCodeTable[20])) {
            return 512;
        }
        return 0;
    }
    public static int keyCodeFor(int index) {
        return keyCodeTable[index];
    }
    public final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        keyBit = mapKeyToBit(keyCode);
        // Bits accumulate, so several keys can be held together; an unmapped key adds 0 but still
        // updates lastKeyCode.
        keyState |= keyBit;
        keyChanged = true;
        if (wasSuspended) {
            wasSuspended = false;
            // The first key press after a pause restarts the sound that pause stopped.
            SoundPlayer.resume();
        }
    }
    public final void keyReleased(int keyCode) {
        releasedKeyBit = mapKeyToBit(keyCode);
        // Only the released key's bits are cleared, so releasing '1' clears both 1 and 4 even
        // while '2' is still holding bit 1.
        keyState &= ~releasedKeyBit;
        keyChanged = true;
    }
    public static void resetKeys() {
        // initialize never sets slot 0, so it holds the array default of 0.
        lastKeyCode = keyCodeTable[0];
        releasedKeyBit = 0;
        keyBit = 0;
        keyState = 0;
        keyChanged = true;
    }
    public static int getLastKeyCode() {
        return lastKeyCode;
    }
    public static boolean isKeyChanged() {
        return keyChanged;
    }
    static int clearKeyFlags(int mask) {
        return keyState &= ~0xC0;
    }
    public static int getMusicVolume(int key) {
        return SoundPlayer.getVolume(0);
    }
    public static void setMusicVolume(int volume, int value) {
        SoundPlayer.setVolume(volume, 0);
    }
    public static void playMusic(int track, boolean flag) {
        // Music plays only while the music option is on.
        if (GameEngine.isSoundOn()) {
            SoundPlayer.play(track, true);
        }
    }
    public static void stopMusic() {
        SoundPlayer.stop(true);
    }
    public static void vibrate() {
        if (vibrateEnabled) {
            try {
                // Vibrates for 300 ms; any exception is ignored, including the null display before
                // initialize runs.
                display.vibrate(300);
            } catch (Exception ex) {
            }
        }
    }
    public static void setVibrateEnabled(boolean enabled) {
        vibrateEnabled = enabled;
    }
    public static boolean isVibrateEnabled() {
        return vibrateEnabled;
    }
    // Replaces the last record of the named store with the stream's bytes
    public static void saveRecord(String name, ByteArrayOutputStream stream) {
        // Cleared first, so the finally block closes only a store that this call opened.
        recordStore = null;
        // Any exception from opening, deleting or adding skips the remaining steps.
        try {
            recordStore = RecordStore.openRecordStore(getStorePrefix() + name, true);
            if (recordStore.getNumRecords() > 0) {
                // The newest record is taken to have id getNextRecordID() - 1; it is deleted
                // before the new bytes are added, so each save replaces the last record.
                recordStore.deleteRecord(recordStore.getNextRecordID() - 1);
            }
            byte[] bytes = stream.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);
            recordStore.closeRecordStore();
        } catch (Exception ex1) {
        } finally {
            if (recordStore != null) {
                try {
                    // On success this is a second close; any exception from it is ignored.
                    recordStore.closeRecordStore();
                } catch (Exception ex1) {
                }
            }
        }
    }
    public static DataInputStream loadRecord(String name) {
        try {
            // Opening with create set turns a missing store into an empty one, so the result is
            // null rather than an exception.
            recordStore = RecordStore.openRecordStore(getStorePrefix() + name, true);
            if (recordStore != null && recordStore.getNumRecords() > 0) {
                // Reads the newest record by the same id rule as saveRecord; the store stays open
                // in recordStore after the stream is returned, until closeRecordStore is called.
                byte[] record = recordStore.getRecord(recordStore.getNextRecordID() - 1);
                ByteArrayInputStream stream = new ByteArrayInputStream(record);
                return new DataInputStream(stream);
            }
            recordStore.closeRecordStore();
            return null;
        } catch (Exception ex) {
            return null;
        }
    }
    public static void closeRecordStore() {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
                recordStore = null;
            }
        } catch (Exception ex) {
        }
    }
    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(getStorePrefix() + name);
        } catch (Exception ex) {
        }
    }
    public static String getStorePrefix() {
        // Store names join the uppercased MIDlet-Name property with the caller's name; MIDP limits
        // record store names to 32 characters, and a longer name makes the record calls fall into
        // their catch blocks.
        return midlet.getAppProperty("MIDlet-Name").toUpperCase();
    }
    public static String getAppVersion() {
        return midlet.getAppProperty("MIDlet-Version");
    }
    public static String getAppVendor() {
        return midlet.getAppProperty("MIDlet-Vendor").toUpperCase();
    }
    public static String getPlaceholder() {
        return "not defined";
    }


    static MIDlet getMidletRef() {
        return midlet;
    }
    static boolean isResumeRequested() {
        return resumeRequested;
    }
    static boolean clearResumeRequested(boolean flag) {
        // Clears the flag; the argument is not read and the result is always false.
        resumeRequested = false;
        return false;
    }
    static boolean isBusy() {
        return busy;
    }
    static void setBusy(boolean flag) {
        busy = flag;
    }
    static boolean isExitRequested() {
        return exitRequested;
    }
    static boolean clearExitRequested(boolean flag) {
        // Clears the flag; the result is always false.
        exitRequested = false;
        return false;
    }
    static boolean peekKeyChanged() {
        return keyChanged;
    }
    static boolean clearKeyChanged(boolean flag) {
        // Clears the flag; the result is always false.
        keyChanged = false;
        return false;
    }
    static boolean isRecordingEnabled() {
        return false;
    }
    static boolean isSoundMuted() {
        return false;
    }
    // The screen is a fixed 176 by 208, so offsets are never doubled.
    static boolean isDoubleResolution() {
        return false;
    }
    // Run by the game loop after a resume: the game opens its pause menu, and the frame clock
    // restarts so the time spent away is not one long frame that would pause again.
    static void pauseGame() {
        GameEngine.pause();
        timestamp = System.currentTimeMillis();
        frameTime = 0;
    }
    // The frame-gap check starts once the canvas has been shown; the frames before that are the
    // first loading steps.
    static boolean hasBeenShown() {
        return !firstShow;
    }
    // True once the engine has cleared active to stop the loop.
    static boolean isQuitRequested() {
        return !active;
    }
    // Feeds a synthetic key code through the canvas's own key handling.
    static void sendKey(int code) {
        instance.keyPressed(code);
    }
}
