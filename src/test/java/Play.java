import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/** Test helper: the play steps shared by the saved-game and demo-limit tests. */
final class Play {
   private Play() {
   }

   static Object field(Object owner, String name) throws Exception {
      // Only fields declared on the owner's own class are found, not inherited ones.
      java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   static GameController game() {
      return GameEngine.getController();
   }

   static Hero hero() throws Exception {
      return (Hero) field(game(), "player");
   }

   static int number(String name) throws Exception {
      // The field must hold an int; anything else fails the cast.
      return (Integer) field(game(), name);
   }

   /** Play on the main menu, pressed again if the stalled first frames lose the press. */
   static void choosePlay() throws Exception {
      // Up to three tries of 3 s each.
      for (int tries = 0; tries < 3; tries++) {
         Emulator.choose(0);
         try {
            // State 4 or scene 13 means Play was taken.
            Emulator.waitFor(() -> GameEngine.getState() == 4 || Emulator.scene() == 13, 3000);
            return;
         } catch (AssertionError lost) {
         }
      }
      throw new AssertionError("Play not taken");
   }

   /** Play with a saved game, then Continue if scene 13 waits for it, up to the level's start. */
   static void resume(int level) throws Exception {
      choosePlay();
      // Still in state 3 means scene 13 is showing.
      if (GameEngine.getState() == 3) {
         Emulator.waitForScene(13);
         Emulator.choose(0);
      }
      startPlaying(level);
   }

   /** Waits for the level to be loaded and closes its start message. */
   static void startPlaying(int level) throws Exception {
      Emulator.waitFor(() -> game() != null && (Boolean) field(game(), "loaded") && !game().isLoading()
            && game().getState() == 3 && number("levelNumber") == level && game().getMessagePanel().isShowing(), 20000);
      // Only the left soft key closes the start message; fire does not.
      Emulator.press(Emulator.SOFT_LEFT);
      Emulator.waitFor(() -> !game().getMessagePanel().isShowing(), 3000);
   }

   /** Holds the key until the walk ends the level, then waits for the exit message (state 5). */
   static void walkOut(int key) throws Exception {
      // Pressed directly so the key stays down until the state changes. It is released even on a
      // timeout.
      Emulator.canvas().keyPressed(key);
      try {
         Emulator.waitFor(() -> game().getState() != 3, 5000);
      } finally {
         Emulator.canvas().keyReleased(key);
      }
      Emulator.waitFor(() -> game().getState() == 5, 5000);
      Emulator.frames(2);
   }

   /** Level 5: the active piece is put two cells before the exit column x=44, then walks right. */
   static void finishLevel5() throws Exception {
      AnimatedSprite piece = hero().activePiece();
      // 42 * 512 + 256 = 21760, the centre of cell 42; y is 4352, the centre of row 8.
      piece.setX(42 * 512 + 256);
      piece.setY(8 * 512 + 256);
      walkOut(Emulator.RIGHT);
   }

   /** The message panel's text, wrapped lines joined without their breaks. */
   static String message() throws Exception {
      StringBuilder text = new StringBuilder();
      for (char[] line : (char[][]) field(field(game().getMessagePanel(), "rightPanel"), "lines")) {
         text.append(line);
      }
      // All whitespace is removed, so wrapping cannot change the result, but words run together.
      return text.toString().replaceAll("\\s", "");
   }

   /** Writes a "Game" record in GameController.saveGame's layout. */
   static void saveGame(int state, int level, int ticks, int score) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // State, level, ticks, score, in that order, as saveGame writes them.
      for (int value : new int[] {state, level, ticks, score}) {
         out.writeInt(value);
      }
      Device.saveRecord("Game", bytes);
   }

   /** The ints of a record in write order, or null without one. */
   static int[] record(String name) throws Exception {
      DataInputStream in = Device.loadRecord(name);
      if (in == null) {
         return null;
      }
      // One int per four bytes; up to three trailing bytes are ignored. With no record, the store
      // is left as it is.
      int[] values = new int[in.available() / 4];
      for (int i = 0; i < values.length; i++) {
         values[i] = in.readInt();
      }
      Device.closeRecordStore();
      return values;
   }

   static int fade() throws Exception {
      return number("fadeProgress");
   }

   /** The right soft key opens the map; there the left soft key opens the in-game menu (scene 9). */
   static void openGameMenu() throws Exception {
      // fadeProgress is 0 with the map closed and 500 with it fully open.
      if (fade() != 0) { // a map left open by an earlier test
         Emulator.press(Emulator.SOFT_RIGHT);
         Emulator.waitFor(() -> fade() == 0, 3000);
      }
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitFor(() -> fade() == 500, 3000);
      Emulator.press(Emulator.SOFT_LEFT);
      Emulator.waitFor(GameEngine::isPaused, 3000);
      org.junit.Assert.assertEquals(9, Emulator.scene());
   }

   /**
    * The in-game menu's Main menu item; from the summary, the next level is started first, as the
    * summary offers no way out.
    */
   static void quitToMenu() throws Exception {
      // State 6 is the summary. Fire starts the next level before the menu can open.
      if (game().getState() == 6) {
         int next = number("levelNumber") + 1;
         Emulator.press(Emulator.FIRE);
         startPlaying(next);
      }
      openGameMenu();
      Emulator.choose(2);
      Emulator.waitForScene(1);
   }

   /** The best score, its time and whether there is one, as a new HighScore reads them from the record. */
   static int[] bestScore() throws Exception {
      HighScore scores = new HighScore();
      return new int[] {(Integer) field(scores, "bestScore"), (Integer) field(scores, "bestTime"),
            (Boolean) field(scores, "hasRecord") ? 1 : 0};
   }
}
