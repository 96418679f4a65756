/*
 * Drives a J2ME game's frame loop as one static state machine: update advances one step per frame
 * and render draws whatever the current state owns. Startup runs in state 1 as one loading step
 * per frame, with a detour through state 2 to play the ssN tile sequences, before the scripted
 * scene graph in state 3 takes over. State 4 hands frames to the GameController and state 6 to the
 * high-score table. Scene actions arrive as int arrays whose first element picks a case in
 * runAction, which can switch scenes, change state, adjust sound and settings, or start a game.
 * All state lives in static fields shared by update, render and the action handlers, so
 * getInstance must run first to store the MIDlet that the loaders and app-property reads use.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Only one instance exists, made by getInstance; update, render and renderScene are instance
 * methods, and everything else is static.
 */
public final class GameEngine {
    private static MIDlet midlet;
    private static GameEngine instance;
    private static final String placeholderW = Device.getPlaceholder();
    private static final String placeholderA = Device.getAppVendor();
    private static final String placeholderB = Device.getStorePrefix();
    private static final String placeholderV = Device.getAppVersion();
    /**
     * State codes handled here: 0 initial, 1 staged loading, 2 tile-sequence playback, 3 scene
     * actions, 4 controller and 6 high scores; no case handles 5.
     */
    private static int state = 0;
    /**
     * Written only by setState. Case 20 with a negative argument, case 24 and the end of state 2
     * assign state directly, so they go back to the previous state without overwriting this field.
     */
    private static int previousState;
    private static boolean paused = false;
    /**
     * Cleared only when loadSettings reads a full Settings record. It stays true when the record
     * cannot be read, which turns on the first-run defaults and the language choice.
     */
    private static boolean firstRun = true;
    private static int frameDelta;
    private static int framesPerSecond;
    public static int languageIndex;
    /**
     * Index of the next loading step in state 1, bumped once per update while in that state.
     */
    private static int subState;
    /**
     * Number appended to "ss" to name the next sequence file pair that state 2 tries to load.
     */
    private static int sequenceIndex;
    /**
     * Row of the current sequence being played and the frame within that row; render passes both
     * to drawAnimated.
     */
    private static int rowIndex;
    private static int colIndex;
    /**
     * Time spent on the current row, checked against the 2000 ms minimum. It may start out
     * negative; see the load in state 2.
     */
    private static int animTimer;
    /**
     * Time since the last frame step of the current row; a step happens once it exceeds 100 ms.
     */
    private static int holdTimer;
    /**
     * Widget indices that renderScene focuses on the main scene: hintIndex normally,
     * hintIndexPlaying when the header flag is 1, and hintIndexPaused while paused. Action 30 sets
     * all three together, and a negative value skips focusing.
     */
    public static int hintIndex;
    private static int hintIndexPlaying;
    private static int hintIndexPaused;
    /**
     * Counts ticks of just over 100 ms; drives getBobOffset and is exposed through getCycles.
     */
    private static int cycleCount;
    private static int frameAccumulator;
    static Game scene;
    /**
     * Holds the localized lines of m.sts for the current languageIndex. render, drawOverlay,
     * applyHoLabels and actions 34 and 37 read lines from it by number.
     */
    private static BitmapFont save = null;
    /**
     * Background sheet loaded in loading step 1; the m.sts font also draws with it.
     */
    private static TileMap backdrop = null;
    /**
     * Soft-key icon sheet, loaded only when softs.sai exists; drawOverlay and Metrics check it for
     * null.
     */
    public static TileMap overlay = null;
    public static final Metrics metrics = new Metrics();
    /**
     * Tile sequence currently shown: the ssN startup sequences in state 2, or ss0 behind the exit
     * screen of action 25.
     */
    private static TileMap sequence = null;
    private static TileMap nextSequence = null;
    private static ScriptRunner scriptRunner = null;
    private static GameController controller;
    private static HighScore highScores;
    /**
     * While true, render draws only the spinner view.
     */
    private static boolean showingSpinner;
    private static boolean soundOn = true;
    public static boolean fullVersion;
    /**
     * Milliseconds left in the cutscene started by action 39; zero means none is running. While it
     * is positive, the scene paint and the controller paint are skipped.
     */
    private static int cutsceneTimer;
    private static boolean debugMode = false;
    /**
     * How many digits of the toggle sequence have been matched so far.
     */
    private static int codeIndex = 0;
    private static char lastDigit;
    /**
     * flashTimer is the time left for the on-screen notice, and flashPhase the time left until its
     * visibility flips.
     */
    private static int flashTimer;
    private static int flashPhase;
    /**
     * Width in pixels of the notice line, measured again each time it is drawn.
     */
    private static int labelWidth;
    private static boolean flashVisible;
    /**
     * Value 1 is set when the HO-BuySetup property mentions MENU and value 2 when it mentions
     * EXIT. applyHoLabels clears both when no matching HO-URL property exists.
     */
    private static byte hoFlags;
    private static String hoUrl;

    /**
     * fullVersion becomes true only when the FullVersion property, once trimmed, equals TRUE
     * ignoring case; a missing property leaves it false.
     */
    private GameEngine() {
        fullVersion = false;
        String appProperty;
        String s;
        if ((appProperty = midlet.getAppProperty("FullVersion")) != null && (s = appProperty.trim().toUpperCase()).equals("TRUE")) {
            fullVersion = true;
        }
    }

    /**
     * Flags are only added here, never removed. The match is case-insensitive and can fall
     * anywhere in the value, so a value holding both words sets both flags. A missing property
     * leaves hoFlags unchanged.
     */
    private static void readBuySetupFlags() {
        String appProperty;
        if ((appProperty = midlet.getAppProperty("HO-BuySetup")) != null) {
            String trimmed;
            String upper;
            if ((upper = (trimmed = appProperty.trim()).toUpperCase()).indexOf("MENU") > -1) {
                hoFlags |= 1;
            }
            if (upper.indexOf("EXIT") > -1) {
                hoFlags |= 2;
            }
        }
    }

    private static String decodeUnicodeEscapes(final String text) {
        final StringBuffer sb = new StringBuffer();
        final byte[] utf16Bytes = new byte[2];
        for (int i = 0; i < text.length(); ++i) {
            if (i < text.length() - 7 && text.charAt(i) == '\\' && text.charAt(i + 1) == 'u') {
                final int digit = Integer.parseInt("" + text.charAt(i + 2), 16);
                final int digit2 = Integer.parseInt("" + text.charAt(i + 3), 16);
                utf16Bytes[0] = (byte)((digit << 4) + digit2);
                final int digit3 = Integer.parseInt("" + text.charAt(i + 4), 16);
                final int digit4 = Integer.parseInt("" + text.charAt(i + 5), 16);
                utf16Bytes[1] = (byte)((digit3 << 4) + digit4);
                try {
                    sb.append(new String(utf16Bytes, "UTF-16"));
                }
                catch (Exception ex) {}
                // Skips the u and the four digits; the loop's own increment then moves past the
                // last digit.
                i += 5;
            }
            else {
                sb.append(text.charAt(i));
            }
        }
        return sb.toString();
    }

    private static void applyHoLabels() {
        if (GameEngine.hoFlags != 0 && GameEngine.save.isLoaded()) {
            final String s = new String(GameEngine.save.getLine(0));
            String trim;
            final char[] array = (trim = "HO-Label-" + s).trim().toCharArray();
            String appProperty;
            if ((appProperty = GameEngine.midlet.getAppProperty(new String(array))) != null && (trim = decodeUnicodeEscapes(appProperty.trim())) != null) {
                char[] array2;
                if ((array2 = trim.toCharArray()).length > 16) {
                    array2 = new String(array2).substring(0, 16).toCharArray();
                }
                GameEngine.save.setLine(array2, 37);
            }
            String trim2;
            final char[] array3 = (trim2 = "HO-URL-" + s).trim().toCharArray();
            String appProperty2;
            if ((appProperty2 = GameEngine.midlet.getAppProperty(new String(array3))) != null) {
                GameEngine.hoUrl = (trim2 = appProperty2.trim());
            }
            else {
                // Without a URL both flags are dropped, which turns off scene flag 4 below and the
                // exit screen in action 25.
                GameEngine.hoFlags = 0;
            }
        }
        // Scene flag 4 follows the MENU bit on every call, including calls where the strings are
        // not loaded.
        GameEngine.scene.setFlag(4, (GameEngine.hoFlags & 0x1) != 0x0);
    }

    public static int getState() {
        return GameEngine.state;
    }

    /**
     * Every state change that action 20 should be able to undo goes through here, so previousState
     * remembers the state that was left.
     */
    private static void setState(final int state) {
        GameEngine.previousState = GameEngine.state;
        GameEngine.state = state;
    }

    public static int getCycles() {
        return GameEngine.cycleCount;
    }

    /**
     * Runs one frame: cutscene countdown, timing figures, pause handling, the blinking notice, the
     * digit sequence, and then one step of the current state unless an earlier stage returned
     * first.
     */
    public final void update(int frameDelta) {
        // A running cutscene timer that reaches zero stops the game loop with no platform request;
        // nothing else updates that frame.
        if (GameEngine.cutsceneTimer > 0 && (GameEngine.cutsceneTimer -= frameDelta) <= 0) {
            Device.active = false;
            Device.setMessage((String)null);
            return;
        }
        GameEngine.frameDelta = frameDelta;
        if (GameEngine.frameDelta > 0) {
            // framesPerSecond is derived from the delta, e.g. a 40 ms delta gives 25;
            // a zero or negative delta is treated as 1000.
            GameEngine.framesPerSecond = 1000 / GameEngine.frameDelta;
        }
        else {
            GameEngine.framesPerSecond = 1000;
        }
        // cycleCount ticks once the summed deltas exceed 100 ms, and any remainder is dropped.
        // With 40 ms frames the sum goes 40, 80, 120, so there is one tick every three frames.
        if ((GameEngine.frameAccumulator += frameDelta) > 100) {
            ++GameEngine.cycleCount;
            GameEngine.frameAccumulator = 0;
        }
        // While paused only the resume path, or the controller in state 4, runs; the normal state
        // machine is skipped.
        if (GameEngine.paused) {
            switch (GameEngine.state) {
                case 0:
                case 1:
                case 2:
                case 3:
                    resumeGame();
                    return;
                case 4:
                    runActions(frameDelta, GameEngine.scene);
                    if (GameEngine.controller != null) {
                        GameEngine.controller.updateScreen(frameDelta);
                        return;
                    }
                    break;
                default:
                    if (Device.getKeyState() != 0) {
                        resumeGame();
                        break;
                    }
                    break;
            }
            return;
        }
        // The notice blinks, with visibility flipping every 100 ms for the 2000 ms set below, and
        // it ends hidden.
        if (GameEngine.flashTimer > 0) {
            GameEngine.flashTimer -= frameDelta;
            if ((GameEngine.flashPhase -= frameDelta) <= 0) {
                GameEngine.flashPhase = 100;
                GameEngine.flashVisible = !GameEngine.flashVisible;
            }
            if (GameEngine.flashTimer <= 0) {
                GameEngine.flashVisible = false;
            }
        }
        // Digit keys are found by comparing the last key code with Device.keyCodeFor: 15 gives 0,
        // and 6 to 14 give 1 to 9. Any other key clears lastDigit, which restarts the sequence.
        if (Device.isKeyChanged() && Device.getKeyState() != 0) {
            if (Device.getLastKeyCode() == Device.keyCodeFor(15)) {
                GameEngine.lastDigit = '0';
            }
            else if (Device.getLastKeyCode() == Device.keyCodeFor(6)) {
                GameEngine.lastDigit = '1';
            }
            else if (Device.getLastKeyCode() == Device.keyCodeFor(7)) {
                GameEngine.lastDigit = '2';
            }
            else if (Device.getLastKeyCode() == Device.keyCodeFor(8)) {
                GameEngine.lastDigit = '3';
            }
            else if (Device.getLastKeyCode() == Device.keyCodeFor(9)) {
                GameEngine.lastDigit = '4';
            }
            else if (Device.getLastKeyCode() == Device.keyCodeFor(10)) {
                GameEngine.lastDigit = '5';
            }
            else if (Device.getLastKeyCode() == Device.keyCodeFor(11)) {
                GameEngine.lastDigit = '6';
            }
            else if (Device.getLastKeyCode() == Device.keyCodeFor(12)) {
                GameEngine.lastDigit = '7';
            }
            else if (Device.getLastKeyCode() == Device.keyCodeFor(13)) {
                GameEngine.lastDigit = '8';
            }
            else if (Device.getLastKeyCode() == Device.keyCodeFor(14)) {
                GameEngine.lastDigit = '9';
            }
            else {
                GameEngine.lastDigit = '\0';
            }
            // Typing this digit sequence toggles debugMode and flashes a notice on screen.
            if (GameEngine.lastDigit != '\0' && GameEngine.lastDigit == "0853137946".charAt(GameEngine.codeIndex)) {
                // Completing the sequence flips debugMode, which picks line 24 or 25 for the
                // flash notice in render.
                if (++GameEngine.codeIndex == "0853137946".length()) {
                    GameEngine.debugMode = !GameEngine.debugMode;
                    GameEngine.flashTimer = 2000;
                    GameEngine.flashPhase = 100;
                    GameEngine.flashVisible = true;
                    GameEngine.codeIndex = 0;
                }
            }
            else {
                GameEngine.codeIndex = 0;
            }
        }
        switch (GameEngine.state) {
            // State 0 only resets the loading step counter; loading begins on the next frame.
            case 0: {
                GameEngine.subState = 0;
                setState(1);
                return;
            }
            case 1: {
                switch (GameEngine.subState) {
                    // Step 0 clears the sequence fields and switches to state 2, so the ssN
                    // sequences play before any more loading. State 2 restores state 1 when none
                    // are left, and by then subState is already 1.
                    case 0: {
                        GameEngine.sequenceIndex = 0;
                        GameEngine.rowIndex = 0;
                        GameEngine.colIndex = 0;
                        GameEngine.holdTimer = 0;
                        GameEngine.animTimer = 0;
                        GameEngine.sequence = null;
                        GameEngine.nextSequence = null;
                        setState(2);
                        System.gc();
                        Device.resetKeys();
                        ResourceManager.getInstance().loadLoadingScreen();
                        SpinnerView.getInstance().setSheet(ResourceManager.getInstance().loadingScreen);
                        break;
                    }
                    case 1: {
                        // Registers the two music tracks and gives the spinner a limit of 6 before
                        // the first resource load.
                        SoundPlayer.init(GameEngine.midlet, 8);
                        SoundPlayer.addTrack("/menu.mid", 0);
                        SoundPlayer.addTrack("/game.mid", 0);
                        SpinnerView.getInstance().setLimit(6);
                        ResourceManager.getInstance().loadBackground();
                        SpinnerView.getInstance().advance();
                        GameEngine.backdrop = ResourceManager.getInstance().background;
                        GameEngine.showingSpinner = true;
                        break;
                    }
                    case 2: {
                        ResourceManager.getInstance().loadMenu();
                        SpinnerView.getInstance().advance();
                        break;
                    }
                    case 3: {
                        loadSettings();
                        // With no stored settings, default volume 60 and vibration on are applied
                        // before the save font is read.
                        if (GameEngine.firstRun) {
                            Device.setMusicVolume(60, 0);
                            Device.setVibrateEnabled(true);
                        }
                        // The font is built from m.sts and drawn with the background sheet loaded
                        // in step 1, so this step relies on that order.
                        GameEngine.save = new BitmapFont(GameEngine.midlet, "m.sts");
                        GameEngine.save.setSheet(GameEngine.backdrop);
                        // A single-string m.sts forces language 0; on first run with several strings
                        // the language is chosen later in scene 6.
                        if (!GameEngine.firstRun || GameEngine.save.getStringCount() == 1) {
                            if (GameEngine.save.getStringCount() == 1) {
                                GameEngine.languageIndex = 0;
                            }
                            loadStrings();
                        }
                        SpinnerView.getInstance().advance();
                        break;
                    }
                    case 4: {
                        ResourceManager.getInstance().cacheBackground();
                        SpinnerView.getInstance().advance();
                        break;
                    }
                    case 5: {
                        if (Draw.fileExists("softs.sai")) {
                            // The soft-key sheet is optional; without softs.sai, overlay stays
                            // null and no soft-key icons are drawn.
                            GameEngine.overlay = new TileMap(GameEngine.midlet, "softs.sai", "softs.sgs", 176, Constants.SCREEN_HEIGHT, null, null, Device.isDoubleResolution());
                        }
                        SpinnerView.getInstance().advance();
                        break;
                    }
                    case 6: {
                        (GameEngine.scene = new Game()).load(GameEngine.midlet, "m.smi");
                        GameEngine.scene.setStrings(GameEngine.save);
                        GameEngine.scene.setScreen(ResourceManager.getInstance().menu);
                        GameEngine.scene.selectScene(0);
                        runScene(GameEngine.scene);
                        applyTextPlaceholders();
                        // Placeholders, buy flags and labels need scene to exist, which is why
                        // loadStrings repeats them only once scene is set.
                        readBuySetupFlags();
                        applyHoLabels();
                        SpinnerView.getInstance().advance();
                        break;
                    }
                    // Step 7 does nothing but spend one frame.
                    case 7: {
                        break;
                    }
                    case 8: {
                        // On a first run with more than one string in m.sts, scene 6 is entered in
                        // state 3 and loading stops here. Steps 9 and 10 are not reached unless
                        // the state returns to 1.
                        if (GameEngine.firstRun && GameEngine.save.getStringCount() > 1) {
                            setState(3);
                            GameEngine.scene.selectScene(6);
                            runScene(GameEngine.scene);
                            Device.resetKeys();
                        }
                        GameEngine.showingSpinner = false;
                        break;
                    }
                    // Step 9 moves to state 3 with scene 8. Because setState stored 1 as
                    // previousState, an action 20 with a negative argument brings loading back for
                    // step 10.
                    case 9: {
                        setState(3);
                        GameEngine.scene.selectScene(8);
                        runScene(GameEngine.scene);
                        Device.resetKeys();
                        break;
                    }
                    // Step 10 sets the scene flags that the scripts test, with flag 2 true only
                    // when m.sts has more than one string. It then enters scene 1 and starts music
                    // track 0.
                    case 10: {
                        GameEngine.scene.setFlag(0, true);
                        GameEngine.scene.setFlag(1, true);
                        GameEngine.scene.setFlag(3, true);
                        GameEngine.scene.setFlag(2, GameEngine.save.getStringCount() > 1);
                        GameEngine.scene.setFlag(5, false);
                        GameEngine.scene.setFlag(6, true);
                        GameEngine.scene.selectScene(1);
                        setState(3);
                        runScene(GameEngine.scene);
                        System.gc();
                        Device.playMusic(0, true);
                        Device.resetKeys();
                        break;
                    }
                    // Any later step just settles in state 3.
                    default: {
                        setState(3);
                        break;
                    }
                }
                // The step counter advances after every step, including steps that left state 1.
                // Once action 27 has created a script runner, it is ticked on each loading frame.
                ++GameEngine.subState;
                if (GameEngine.scriptRunner != null) {
                    GameEngine.scriptRunner.tick();
                }
                return;
            }
            case 2: {
                nextFrame: {
                    if (GameEngine.sequence != null) {
                        // A row is finished when at least 2000 ms have passed on it and its last
                        // frame is showing; the labelled break then falls through to the row
                        // change below.
                        if (GameEngine.animTimer >= 2000 && GameEngine.colIndex >= GameEngine.sequence.tiles[GameEngine.rowIndex].length - 1) {
                            break nextFrame;
                        }
                        GameEngine.animTimer += frameDelta;
                        // Frames advance one column at a time, and each is held a little over 100
                        // ms because holdTimer must exceed 100 before a step. The row and column
                        // clamps keep both indices inside the tile table.
                        if (GameEngine.colIndex < GameEngine.sequence.tiles[GameEngine.rowIndex].length - 1) {
                            if (GameEngine.holdTimer > 100) {
                                GameEngine.holdTimer = 0;
                                final TileMap sequence = GameEngine.sequence;
                                int row = GameEngine.rowIndex;
                                if (row >= sequence.tiles.length) {
                                    row = 0;
                                }
                                int col = GameEngine.colIndex + 1;
                                if (col >= sequence.tiles[row].length) {
                                    col = sequence.tiles[row].length - 1;
                                }
                                GameEngine.colIndex = col;
                                return;
                            }
                            GameEngine.holdTimer += frameDelta;
                        }
                        return;
                    }
                }
                // Current row finished (or nothing loaded): go to the next row or load the next ssN sequence.
                GameEngine.animTimer = 0;
                GameEngine.colIndex = 0;
                GameEngine.holdTimer = 0;
                if (GameEngine.sequence != null && GameEngine.rowIndex < GameEngine.sequence.tiles.length - 1) {
                    ++GameEngine.rowIndex;
                    return;
                }
                // Sequence files are tried as ss0, ss1 and so on. Both the .sai and the .sgs file
                // must exist, and the first missing pair ends playback.
                final String sequenceName = "ss" + GameEngine.sequenceIndex;
                ++GameEngine.sequenceIndex;
                if (Draw.fileExists(sequenceName + ".sai") && Draw.fileExists(sequenceName + ".sgs")) {
                    final long loadStart = System.currentTimeMillis();
                    GameEngine.nextSequence = new TileMap(GameEngine.midlet, sequenceName + ".sai", sequenceName + ".sgs", 176, Constants.SCREEN_HEIGHT, 0, null, Device.isDoubleResolution());
                    // animTimer starts at minus the load time, so this row must gather its load
                    // time on top of the 2000 ms. A 300 ms load, for example, needs 2300 ms of
                    // deltas.
                    GameEngine.animTimer = (int)(-(System.currentTimeMillis() - loadStart));
                    GameEngine.sequence = GameEngine.nextSequence;
                    GameEngine.rowIndex = 0;
                    return;
                }
                GameEngine.nextSequence = null;
                GameEngine.sequence = null;
                Device.collectGarbage();
                // Direct assignment returns to the state that entered playback without changing
                // previousState.
                GameEngine.state = GameEngine.previousState;
                return;
            }
            case 3: {
                runActions(frameDelta, GameEngine.scene);
                return;
            }
            case 4: {
                GameEngine.controller.update(frameDelta);
                return;
            }
            // High scores run until tick returns false, and then control returns to state 3.
            case 6: {
                if (!GameEngine.highScores.tick(frameDelta)) {
                    setState(3);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the current state. The gradient backdrop goes under state 3 and under any cutscene,
     * the spinner replaces everything while it is shown, and the blinking notice is drawn last, on
     * top.
     */
    public final void render(final Graphics graphics) {
        if (GameEngine.state == 3 || GameEngine.cutsceneTimer > 0) {
            final int edgeColor = 3163657;
            final int centreColor = 1649939;
            // Two gradients of 104 rows each meet at y 104, running from the edge colour to the
            // centre colour and back again.
            Draw.fillGradient(graphics, 0, 0, 176, 104, edgeColor, centreColor);
            Draw.fillGradient(graphics, 0, 104, 176, 104, centreColor, edgeColor);
        }
        if (GameEngine.showingSpinner) {
            SpinnerView.getInstance().render(graphics);
            return;
        }
        if (!GameEngine.paused) {
            switch (GameEngine.state) {
                case 0:
                case 1:
                    // Loading draws a white screen only while subState is 0.
                    if (GameEngine.subState == 0) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, Constants.SCREEN_HEIGHT);
                        break;
                    }
                    break;
                case 2:
                    if (GameEngine.sequence != null) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, 176, Constants.SCREEN_HEIGHT);
                        GameEngine.sequence.drawAnimated(graphics, GameEngine.rowIndex, GameEngine.colIndex, 88, 104, 0);
                        break;
                    }
                    break;
                case 3:
                    renderScene(graphics, GameEngine.scene);
                    break;
                case 4:
                    if (GameEngine.cutsceneTimer == 0) {
                        GameEngine.controller.paint(graphics);
                        break;
                    }
                    break;
                case 6:
                    GameEngine.highScores.draw(graphics);
                    break;
            }
        }
        else {
            // While paused only state 4 draws: the controller and its overlay unless a cutscene is
            // running, then the scene on top.
            switch (GameEngine.state) {
                case 4:
                    if (GameEngine.cutsceneTimer == 0) {
                        GameEngine.controller.paint(graphics);
                        GameEngine.controller.paintOverlay(graphics);
                    }
                    renderScene(graphics, GameEngine.scene);
                    break;
            }
        }
        if (GameEngine.flashTimer > 0) {
            if (GameEngine.save != null && GameEngine.flashVisible) {
                GameEngine.labelWidth = GameEngine.save.measureLine(GameEngine.debugMode ? 24 : 25);
                graphics.setColor(0);
                graphics.fillRect((176 - GameEngine.labelWidth >> 1) - 1, (Constants.SCREEN_HEIGHT - GameEngine.save.getSheet().getLineHeight() >> 1) - 1, GameEngine.labelWidth + 2, GameEngine.save.getSheet().getLineHeight() + 1);
                GameEngine.save.drawCentered(graphics, GameEngine.debugMode ? 24 : 25, 88, 104, 3);
            }
        }
    }

    /**
     * The MIDlet is stored only on the first call, and later calls return the same instance and
     * ignore their argument. Draw is seeded from the clock once.
     */
    public static GameEngine getInstance(final MIDlet midlet) {
        if (GameEngine.instance == null) {
            GameEngine.midlet = midlet;
            GameEngine.instance = new GameEngine();
            Draw.seed((int)System.currentTimeMillis());
            GameEngine.state = 0;
        }
        return GameEngine.instance;
    }

    public static int getFramesPerSecond() {
        return GameEngine.framesPerSecond;
    }

    public static int getFrameDelta() {
        return GameEngine.frameDelta;
    }

    public static BitmapFont getSaveData() {
        return GameEngine.save;
    }

    public static void pause() {
        if (Device.isBusy()) {
            return;
        }
        // Pausing is refused while a device operation is busy or the controller is loading or not
        // in its state 3.
        if (GameEngine.controller != null && (GameEngine.controller.isLoading() || GameEngine.controller.getState() != 3)) {
            return;
        }
        GameEngine.paused = true;
    }

    public static boolean isPaused() {
        return GameEngine.paused;
    }

    public static GameController getController() {
        return GameEngine.controller;
    }

    /**
     * Turns the current key state into an action slot of the current scene and runs that slot's
     * actions. ListView input is armed whenever no key is down, and that flag is what limits
     * footer mode 0 to one action per press.
     */
    private static void runActions(final int delta, final Game game) {
        // A key state of 1024 is cleared before anything else, so it never selects a slot.
        if (Device.getKeyState() == 1024) {
            Device.resetKeys();
        }
        if (Device.getKeyState() == 0) {
            ListView.armInput();
            return;
        }
        // Footer mode 0 acts only on the first frame of a press: input is armed while keys are up
        // and disarmed once an action runs.
        if (game.getCurrentScene().getFooterFlag() == 0 && !ListView.isInputArmed()) {
            return;
        }
        // Footer modes 1 and 2 ignore held keys 16, 64 and 128 unless the key state just changed.
        if (game.getCurrentScene().getFooterFlag() == 1) {
            if (!Device.isKeyChanged() && (Device.isKeyHeld(16) || Device.isKeyHeld(64) || Device.isKeyHeld(128))) {
                return;
            }
        }
        else if (game.getCurrentScene().getFooterFlag() == 2) {
            if (!Device.isKeyChanged() && (Device.isKeyHeld(16) || Device.isKeyHeld(64) || Device.isKeyHeld(128))) {
                return;
            }
            // Footer mode 2 repeats automatically. The first frame of a press acts at once and
            // resets the counter. Later frames add their delta until 400 ms have passed, and after
            // that every frame acts while the key stays down.
            if (ListView.isInputArmed()) {
                ListView.disarmInput();
                ListView.resetAccumulated();
            }
            else if (ListView.getAccumulated() < 400) {
                ListView.accumulate(delta);
                return;
            }
        }
        // Single key bits map to slots as follows: 1 to 4, 2 to 5, 4 to 2, 8 to 3, 16 to 6, 64 to
        // 0 and 128 to 1. Any other value leaves slot at -1.
        int slot = -1;
        switch (Device.getKeyState()) {
            case 0: {
                return;
            }
            case 1: {
                slot = 4;
                break;
            }
            case 2: {
                slot = 5;
                break;
            }
            case 4: {
                slot = 2;
                break;
            }
            case 8: {
                slot = 3;
                break;
            }
            case 16: {
                slot = 6;
                break;
            }
            case 64: {
                slot = 0;
                break;
            }
            case 128: {
                slot = 1;
                break;
            }
        }
        if (game.getCurrentScene().getFooterFlag() == 0) {
            ListView.disarmInput();
        }
        // Each action in the slot runs in order through runAction, so one key can chain scene
        // changes, settings and state changes.
        final int duration = game.getActionCount(slot);
        if (duration > 0) {
            final Vector slots = game.getActions(slot);
            for (int i = 0; i < slots.size(); ++i) {
                runAction(game, (int[])slots.elementAt(i));
            }
        }
    }

    /**
     * Called after every scene change. It runs the new scene's entry actions, then the selection
     * actions if the scene has items, and then recomputes the item gap.
     */
    private static void runScene(final Game game) {
        if (game.getEntryActionCount() > 0) {
            final Vector tiles = game.getEntryActions(7);
            for (int i = 0; i < tiles.size(); ++i) {
                runAction(game, (int[])tiles.elementAt(i));
            }
        }
        if (game.getCurrentScene().getItemCount() > 0) {
            runSubActions(game);
        }
        game.getCurrentScene().updateItemGap();
    }

    /**
     * Runs the selection actions; runAction calls this after each selection change.
     */
    private static void runSubActions(final Game game) {
        if (game.getSelectionActionCount() > 0) {
            final Vector sprites = game.getSelectionActions(7);
            for (int i = 0; i < sprites.size(); ++i) {
                runAction(game, (int[])sprites.elementAt(i));
            }
        }
    }

    /**
     * Before painting, focuses the hint widget that fits the situation: hintIndexPlaying when the
     * header flag is 1, hintIndexPaused while paused, and otherwise hintIndex. Negative indices
     * are skipped, and only the main scene gets this.
     */
    private void renderScene(final Graphics graphics, final Game game) {
        if (game == null || game.getCurrentScene() == null) {
            return;
        }
        if (game == GameEngine.scene) {
            if (game.getCurrentScene().getHeaderFlag() == 1) {
                if (GameEngine.hintIndexPlaying >= 0) {
                    game.focusWidget(GameEngine.hintIndexPlaying);
                }
            }
            else if (GameEngine.paused) {
                if (GameEngine.hintIndexPaused >= 0) {
                    game.focusWidget(GameEngine.hintIndexPaused);
                }
            }
            else if (GameEngine.hintIndex >= 0) {
                game.focusWidget(GameEngine.hintIndex);
            }
        }
        if (GameEngine.cutsceneTimer == 0) {
            game.paint(graphics);
        }
        // Soft-key icons are drawn even during a cutscene, always with no middle icon.
        drawOverlay(graphics, game.getCurrentScene().getLeftIcon(), -1, game.getCurrentScene().getRightIcon());
    }

    private static void applyTextPlaceholders() {
        if (GameEngine.scene.strings.isLoaded()) {
            final char[] line = GameEngine.scene.strings.getLine(17);
            String s = "";
            for (int length = line.length, i = 0; i < length; ++i) {
                if (line[i] == '/') {
                    if (i + 1 < length) {
                        switch (line[i + 1]) {
                            case 'W':
                            case 'w': {
                                s = s + GameEngine.placeholderW;
                                break;
                            }
                            case 'A':
                            case 'a': {
                                s = s + GameEngine.placeholderA;
                                break;
                            }
                            case 'B':
                            case 'b': {
                                s = s + GameEngine.placeholderB;
                                break;
                            }
                            case 'V':
                            case 'v': {
                                s = s + GameEngine.placeholderV;
                                break;
                            }
                        }
                        ++i;
                    }
                }
                else {
                    s += line[i];
                }
            }
            GameEngine.scene.setText(s.toCharArray(), 10);
            GameEngine.scene.setText(buildVolumeText(0), 11);
            GameEngine.scene.setText(buildVibrateText(), 12);
            GameEngine.scene.setText(buildSoundText(), 13);
        }
    }

    /**
     * Executes one scripted action: action[0] selects the case and the later elements are its
     * arguments. Cases that change scene call runScene so that entry actions run, and many of them
     * reset keys first, clearing the press that triggered them.
     */
    private static void runAction(final Game game, final int[] action) {
        switch (action[0]) {
            case 0: {
                Device.resetKeys();
                game.selectScene(action[1]);
                runScene(game);
                return;
            }
            case 1: {
                Device.resetKeys();
                // Case 1 branches on a scene flag, going to scene action[2] when flag action[1] is
                // set and to scene action[3] otherwise.
                if (game.isFlagSet(action[1])) {
                    game.selectScene(action[2]);
                }
                else {
                    game.selectScene(action[3]);
                }
                runScene(game);
                return;
            }
            // Cases 2 and 3 rerun the current scene's entry actions without changing scene.
            case 2: {
                runScene(game);
                return;
            }
            case 3: {
                runScene(game);
                return;
            }
            case 4: {
                game.getCurrentScene().setSelectedIndex((short)action[1]);
                runSubActions(game);
                return;
            }
            // Cases 5 to 7 run the selection actions only when the selection actually moved; at an
            // edge nothing runs.
            case 5: {
                if (game.getCurrentScene().selectNext()) {
                    runSubActions(game);
                    return;
                }
                break;
            }
            case 6: {
                if (game.getCurrentScene().selectPrevious()) {
                    runSubActions(game);
                    return;
                }
                break;
            }
            case 7: {
                if (game.getCurrentScene().selectLast()) {
                    runSubActions(game);
                    return;
                }
                break;
            }
            case 8: {
                // Case 8 rebuilds the current scene as a list with one item per string in the text
                // table. Choosing an item runs action 9 with its index, then a jump, then action
                // 22 to save settings. A negative action[1] makes the jump an action 20, which
                // restores the previous state; otherwise the jump selects scene action[1].
                if (game.strings != null) {
                    for (int i = 0; i < game.strings.getStringCount(); ++i) {
                        game.setText(game.strings.getString(i), i);
                    }
                }
                game.getCurrentScene().clear();
                int j = 0;
                while (j < game.strings.getStringCount()) {
                    final TileLayer tileLayer;
                    (tileLayer = new TileLayer()).usesTextTable = true;
                    tileLayer.setTextId((short)j++);
                    final int[] chooseAction = Game.newIntArray(9, 1);
                    chooseAction[1] = j - 1;
                    int[] jumpAction;
                    if (action[1] < 0) {
                        jumpAction = Game.newIntArray(20, 1);
                    }
                    else {
                        jumpAction = Game.newIntArray(0, 1);
                    }
                    jumpAction[1] = action[1];
                    final int[] saveAction = Game.newIntArray(22, 0);
                    tileLayer.addEntry(6, chooseAction);
                    tileLayer.addEntry(6, jumpAction);
                    tileLayer.addEntry(6, saveAction);
                    tileLayer.addEntry(0, chooseAction);
                    tileLayer.addEntry(0, jumpAction);
                    tileLayer.addEntry(0, saveAction);
                    game.getCurrentScene().addItem(tileLayer);
                }
                game.getCurrentScene().setSelectedIndex((short)0);
                return;
            }
            // Case 9 switches language and reloads all text; it does not save settings.
            case 9: {
                GameEngine.languageIndex = action[1];
                loadStrings();
                return;
            }
            // With a stored game, case 10 goes to scene 13 instead of starting; otherwise a new
            // game starts and scene 9 is entered.
            case 10: {
                if (GameController.hasSavedGame()) {
                    Device.resetKeys();
                    game.selectScene(13);
                    runScene(game);
                    return;
                }
                startNewGame();
                game.selectScene(9);
                runScene(game);
                return;
            }
            // Case 11 builds the controller with true as its last argument, where startNewGame
            // passes false. It detaches the menu screen before switching to state 4.
            case 11: {
                Device.stopMusic();
                GameEngine.controller = new GameController(GameEngine.midlet, GameEngine.highScores, 176, Constants.SCREEN_HEIGHT, true);
                GameEngine.scene.setScreen((TileMap)null);
                setState(4);
                game.selectScene(9);
                runScene(game);
                return;
            }
            case 12: {
                resumeGame();
                return;
            }
            case 13: {
                returnToMainMenu();
                return;
            }
            case 14: {
                int wasMuted = 0;
                // Raising volume from zero also restarts the music: track 1 in a game, else
                // track 0.
                if (action[1] == 0 && SoundPlayer.getVolume(0) == 0) {
                    wasMuted = 1;
                }
                SoundPlayer.increaseVolume(action[1]);
                // Only index 0 refreshes text slot 11 and the music; other indices only change
                // SoundPlayer's volume for that index.
                if (action[1] == 0) {
                    game.setText(buildVolumeText(0), 11);
                    if (wasMuted != 0) {
                        if (GameEngine.controller != null) {
                            Device.playMusic(1, true);
                            return;
                        }
                        Device.playMusic(0, true);
                        return;
                    }
                    break;
                }
                break;
            }
            case 15: {
                // Lowering index 0 to zero stops the music; the text is refreshed only for index
                // 0.
                SoundPlayer.decreaseVolume(action[1]);
                if (action[1] == 0) {
                    game.setText(buildVolumeText(0), 11);
                    if (SoundPlayer.getVolume(0) == 0) {
                        Device.stopMusic();
                        return;
                    }
                    break;
                }
                break;
            }
            case 16: {
                // Case 16 toggles vibration, refreshes text slot 12 and calls Device.vibrate once.
                Device.setVibrateEnabled(!Device.isVibrateEnabled());
                game.setText(buildVibrateText(), 12);
                Device.vibrate();
                return;
            }
            case 17: {
                if (game == GameEngine.scene && GameEngine.hintIndexPlaying >= 0) {
                    game.focusWidget(GameEngine.hintIndexPlaying);
                }
                // Case 17 builds the message menu, passing true when action[3] is 1, and shows
                // message action[1]. It then sets header and footer mode 1 on the current scene.
                game.buildMenu(action[3] == 1);
                game.showMessage(action[1], action[2] != 0);
                game.getCurrentScene().showHeader((byte)1);
                game.getCurrentScene().showFooter((byte)1);
                return;
            }
            case 18: {
                // Cases 18 and 19 scroll the menu, passing 80 and the last frame delta.
                game.getMenu().scrollDown(80, GameEngine.frameDelta);
                return;
            }
            case 19: {
                game.getMenu().scrollUp(80, GameEngine.frameDelta);
                return;
            }
            case 20: {
                // Case 20 with a negative argument returns to previousState without updating it;
                // otherwise it enters state action[1] through setState.
                if (action[1] < 0) {
                    GameEngine.state = GameEngine.previousState;
                    return;
                }
                setState(action[1]);
                return;
            }
            case 21: {
                loadSettings();
                return;
            }
            case 22: {
                saveSettings();
                return;
            }
            case 23: {
                GameEngine.highScores.reset();
                return;
            }
            case 24: {
                // Case 24 mutes when action[1] is 0. Otherwise it sets the volume to 100 only if
                // it was 0, keeping any other level. It then saves settings and returns to the
                // previous state.
                if (action[1] == 0) {
                    Device.setMusicVolume(0, 0);
                }
                else if (Device.getMusicVolume(0) == 0) {
                    Device.setMusicVolume(100, 0);
                }
                game.setText(buildVolumeText(0), 11);
                saveSettings();
                GameEngine.state = GameEngine.previousState;
                return;
            }
            case 25: {
                // The exit path shows scene 19 over ss0 only when the EXIT buy flag is set and no
                // cutscene runs; otherwise the game loop stops and the application exits.
                if (GameEngine.cutsceneTimer == 0 && (GameEngine.hoFlags & 0x2) != 0x0) {
                    GameEngine.controller = null;
                    GameEngine.sequence = new TileMap(GameEngine.midlet, "/ss0.sai", "/ss0.sgs", 176, 208, 0, new boolean[] { true, false, false }, Device.isDoubleResolution());
                    game.selectScene(19);
                    runScene(game);
                    Device.resetKeys();
                    return;
                }
                Device.active = false;
                return;
            }
            // Case 29 always acts on the main scene, whatever game was passed in.
            case 29: {
                GameEngine.scene.focusWidget(action[1]);
                return;
            }
            case 30: {
                GameEngine.hintIndex = action[1];
                GameEngine.hintIndexPlaying = action[2];
                GameEngine.hintIndexPaused = action[3];
                return;
            }
            // Case 31 selects scene 9 without running its entry actions, unpauses, and resets the
            // controller, which must already exist.
            case 31: {
                game.selectScene(9);
                GameEngine.paused = false;
                GameEngine.controller.reset();
                return;
            }
            case 32: {
                if (GameEngine.soundOn) {
                    GameEngine.soundOn = false;
                }
                else {
                    GameEngine.soundOn = true;
                }
                game.setText(buildSoundText(), 13);
                // The menu or the game track starts again, or the music stops.
                if (GameEngine.soundOn) {
                    Device.playMusic(GameEngine.controller != null ? 1 : 0, true);
                }
                else {
                    Device.stopMusic();
                }
                return;
            }
            case 33: {
                // Case 33 deletes the Game record and then starts a new game in scene 9.
                Device.deleteRecord("Game");
                startNewGame();
                game.selectScene(9);
                runScene(game);
                return;
            }
            case 34: {
                // Case 34 passes m.sts line action[1] to the controller.
                GameEngine.controller.setText(GameEngine.save.getLine(action[1]));
                return;
            }
            case 35: {
                GameEngine.controller.resumeLevel();
                return;
            }
            case 36: {
                Device.resetKeys();
                setState(6);
                return;
            }
            case 37: {
                Device.resetKeys();
                GameEngine.controller.showMessage(GameEngine.save.getLine(18));
                resumeGame();
                return;
            }
            case 38: {
                // Case 38 stops the loop and hands hoUrl to Device.setMessage, the same call that
                // update makes with null when a cutscene ends.
                Device.active = false;
                Device.setMessage(GameEngine.hoUrl);
                return;
            }
            case 39: {
                // Starts a 5000 ms cutscene; when it expires, update stops the game loop.
                GameEngine.cutsceneTimer = 5000;
                break;
            }
            case 27: {
                (GameEngine.scriptRunner = new ScriptRunner()).start(action[1], action[2], action[3], action[4], action[5], action[6], action[7], action[8], action[9], action[10], action[11], action[12], action[13], action[14], action[15], action[19], action[20], action[21], action[22], action[23], action[24], action[25], action[26], action[27], action[28], action[29], action[30], action[31], action[32]);
                return;
            }
            case 28: {
                // Case 28 adds a layer only when action[38] equals the screen height; for any
                // other value nothing happens.
                if (action[38] == Constants.SCREEN_HEIGHT) {
                    final Layer layer = new Layer();
                    // Coordinates are authored for single resolution; scale them up on double-resolution devices.
                    if (Device.isDoubleResolution()) {
                        // Elements 1, 3, 5 and 7 are doubled only when elements 2, 4, 6 and 8
                        // respectively are 0. Elements 9 to 12 and 32 are always doubled, and
                        // element 31 only when it is not negative. The action array is changed in
                        // place.
                        if (action[2] == 0) {
                            action[1] <<= 1;
                        }
                        if (action[4] == 0) {
                            action[3] <<= 1;
                        }
                        if (action[6] == 0) {
                            action[5] <<= 1;
                        }
                        if (action[8] == 0) {
                            action[7] <<= 1;
                        }
                        action[9] <<= 1;
                        action[10] <<= 1;
                        action[11] <<= 1;
                        action[12] <<= 1;
                        action[32] <<= 1;
                        if (action[31] >= 0) {
                            action[31] <<= 1;
                        }
                    }
                    // In layout mode 2, when element 6 is 0, elements 5 and 7 move up by half the
                    // height beyond 208; a 220 pixel screen would shift them by 6.
                    if (GameEngine.scene.getLayoutMode() == 2 && action[6] == 0) {
                        action[5] -= (Constants.SCREEN_HEIGHT - 208) / 2;
                        action[7] -= (Constants.SCREEN_HEIGHT - 208) / 2;
                    }
                    layer.configure(action[1], action[2], action[3], action[4], action[5], action[6], action[7], action[8], action[9], action[10], action[11], action[12], action[13], action[14], action[15], action[16], action[17], action[18], action[19], action[20], action[21], action[22], action[23], action[24], action[25], action[26], action[27], action[28], action[29], action[30], action[31], action[32]);
                    GameEngine.scene.addWidget(layer, true, true);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Entry point for other classes to run one action against the main scene.
     */
    public static void runActionList(final int[] action) {
        runAction(GameEngine.scene, action);
    }

    private static char[] buildVibrateText() {
        final String label = new String(GameEngine.scene.strings.getLine(10));
        final String prefix = label + ": ";
        String value;
        if (Device.isVibrateEnabled()) {
            value = new String(GameEngine.scene.strings.getLine(12));
        }
        else {
            value = new String(GameEngine.scene.strings.getLine(11));
        }
        return (prefix + value).toCharArray();
    }

    private static char[] buildSoundText() {
        final String label = new String(GameEngine.scene.strings.getLine(27));
        final String prefix = label + ": ";
        String value;
        if (GameEngine.soundOn) {
            value = new String(GameEngine.scene.strings.getLine(12));
        }
        else {
            value = new String(GameEngine.scene.strings.getLine(11));
        }
        return (prefix + value).toCharArray();
    }

    public static boolean isSoundOn() {
        return GameEngine.soundOn;
    }

    private static char[] buildVolumeText(int volume) {
        final String label = new String(GameEngine.scene.strings.getLine(9));
        final String prefix = label + ": ";
        String text;
        if (SoundPlayer.getVolume(0) <= 0) {
            text = prefix + new String(GameEngine.scene.strings.getLine(11));
        }
        else if (SoundPlayer.getVolume(0) >= 100) {
            text = prefix + new String(GameEngine.scene.strings.getLine(14));
        }
        else {
            text = prefix + SoundPlayer.getVolume(0) / 20;
        }
        return text.toCharArray();
    }

    /**
     * Returns true and clears firstRun only when all four values were read. Any exception,
     * including one from a null stream, sets firstRun and returns false. The record store is
     * closed only when the stream was not null.
     */
    private static boolean loadSettings() {
        final DataInputStream in = Device.loadRecord("Settings");
        try {
            // Record order is volume byte, vibrate flag, language byte, sound flag; saveSettings
            // must write the same order.
            Device.setMusicVolume(in.readByte(), 0);
            Device.setVibrateEnabled(in.readBoolean());
            GameEngine.languageIndex = in.readByte();
            GameEngine.soundOn = in.readBoolean();
            GameEngine.firstRun = false;
        }
        catch (Exception ex) {
            GameEngine.firstRun = true;
            return false;
        }
        finally {
            if (in != null) {
                try {
                    Device.closeRecordStore();
                    in.close();
                }
                catch (Exception ex2) {}
            }
        }
        return true;
    }

    /**
     * Writes the four values in the order loadSettings reads them; any exception while writing or
     * saving is ignored.
     */
    private static void saveSettings() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            // Volume is written as one byte and read back signed, so only values up to 127 survive
            // the round trip unchanged.
            dataOutputStream.writeByte(Device.getMusicVolume(0));
            dataOutputStream.writeBoolean(Device.isVibrateEnabled());
            dataOutputStream.writeByte(GameEngine.languageIndex);
            dataOutputStream.writeBoolean(GameEngine.soundOn);
            Device.saveRecord("Settings", byteArrayOutputStream);
        }
        catch (Exception ex) {}
        finally {
            try {
                dataOutputStream.close();
            }
            catch (Exception ex2) {}
        }
    }

    /**
     * Reloads m.sts for languageIndex into the same font object and reapplies the text
     * substitutions once the scene exists. It also creates a new HighScore on each call, replacing
     * the previous object.
     */
    private static void loadStrings() {
        GameEngine.save.loadLines(GameEngine.midlet, "m.sts", GameEngine.languageIndex);
        if (GameEngine.scene != null) {
            applyTextPlaceholders();
            readBuySetupFlags();
            applyHoLabels();
        }
        SpinnerView.getInstance().setFont(GameEngine.save);
        GameEngine.highScores = new HighScore();
        SpinnerView.getInstance().advance();
    }

    /**
     * Clears the menu screen from the scene and from ResourceManager before creating the
     * controller and entering state 4.
     */
    private static void startNewGame() {
        Device.stopMusic();
        GameEngine.scene.setScreen((TileMap)null);
        ResourceManager.getInstance().menu = null;
        GameEngine.controller = new GameController(GameEngine.midlet, GameEngine.highScores, 176, Constants.SCREEN_HEIGHT, false);
        setState(4);
    }

    /**
     * Drops the controller, releases resources, and reloads the menu while the spinner flag is
     * set. It then enters scene 1 with music track 0, and resumeGame clears any pause.
     */
    public static void returnToMainMenu() {
        GameEngine.controller = null;
        ResourceManager.getInstance().releaseAll();
        System.gc();
        setState(3);
        GameEngine.showingSpinner = true;
        ResourceManager.getInstance().loadMenu();
        GameEngine.scene.setScreen(ResourceManager.getInstance().menu);
        System.gc();
        GameEngine.showingSpinner = false;
        GameEngine.scene.selectScene(1);
        runScene(GameEngine.scene);
        resumeGame();
        Device.playMusic(0, true);
        Device.resetKeys();
    }

    /**
     * Clears keys and the pause; the controller, if there is one, is told to resume after its
     * message.
     */
    private static void resumeGame() {
        Device.resetKeys();
        GameEngine.paused = false;
        if (GameEngine.controller != null) {
            GameEngine.controller.resumeAfterMessage();
        }
    }

    public static void drawOverlay(final Graphics graphics, final int leftIcon, final int middleIcon, final int rightIcon) {
        if (GameEngine.cutsceneTimer > 0 && GameEngine.sequence != null) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, Constants.SCREEN_HEIGHT);
            GameEngine.sequence.drawAnimated(graphics, 0, 0, 88, 104, 0);
            graphics.setColor(1851908);
            graphics.fillRect(0, Constants.SCREEN_HEIGHT - GameEngine.overlay.getBoundHeight(0, 0), 176, GameEngine.overlay.getBoundHeight(0, 0));
        }
        if (GameEngine.overlay == null) {
            return;
        }
        if (leftIcon >= 0) {
            GameEngine.overlay.drawAnimated(graphics, leftIcon, 0, 0, Constants.SCREEN_HEIGHT, 0);
        }
        if (rightIcon >= 0) {
            GameEngine.overlay.drawAnimated(graphics, rightIcon, 0, 176, Constants.SCREEN_HEIGHT, 0);
        }
        if (middleIcon >= 0) {
            GameEngine.overlay.drawAnimated(graphics, middleIcon, 0, 88, Constants.SCREEN_HEIGHT, 0);
        }
        if (GameEngine.cutsceneTimer > 0) {
            GameEngine.save.drawCentered(graphics, 37, 0, Constants.SCREEN_HEIGHT - GameEngine.save.getSheet().getLineHeight(), 0);
        }
    }

    public static boolean isDebugMode() {
        return GameEngine.debugMode;
    }

    /**
     * Gives a triangle wave over cycleCount: steps 0 to 5 give 0, 1, 2, 2, 1, 0.
     */
    public static int getBobOffset() {
        final int step = GameEngine.cycleCount % 6;
        int offset;
        if (step > 2) {
            offset = 5 - step;
        }
        else {
            offset = step;
        }
        return offset;
    }

    /**
     * Places the widget at hintIndexPaused, rounding width and height down to even numbers, so 75
     * becomes 74; the text clip uses the same rounded width.
     */
    public static void layoutSoftKey(final int x, final int y, final int width, final int height) {
        final Layer widget;
        (widget = GameEngine.scene.getWidget(GameEngine.hintIndexPaused)).setBase(x, y, width - width % 2, height - height % 2);
        widget.setTextClipWidth(width - width % 2);
    }

    /**
     * Sizes taken from the soft-key overlay: the height of a row's first frame, or the default
     * while the overlay is not loaded or the row is empty.
     */
    static final class Metrics {
        /**
         * row must be a valid index into overlay.tiles; otherwise the array access throws.
         */
        int getRowHeightOr(int row, int dflt) {
            if (GameEngine.overlay == null || GameEngine.overlay.tiles[row].length == 0) {
                return dflt;
            }
            return GameEngine.overlay.getBoundHeight(row, 0);
        }
    }
}
