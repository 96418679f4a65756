import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game's MIDlet in MicroEmulator with no window and records in memory, and
 * presses keys on its canvas with the key codes of MicroEmulator's default device.
 */
public final class Emulator {
   /**
    * Key codes of MicroEmulator's default device; MenuTest checks which game key bit each one maps
    * to.
    */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   private Emulator() {
   }

   /** Starts the MIDlet with the JAD properties given as "key: value" lines beside the build's JAD. */
   public static MIDlet start(String... extraJadLines) throws Exception {
      // Each start writes its own JAD copy. Later starts in the same JVM do not see earlier extra
      // lines.
      java.io.File jad = java.io.File.createTempFile("game", ".jad");
      jad.deleteOnExit();
      // The extra lines go straight after the JAD's last character, so the build's JAD has to end
      // with a line break.
      StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(
            java.nio.file.Paths.get("src/main/jad/soldiers.jad")), "UTF-8"));
      for (String line : extraJadLines) {
         text.append(line).append('\n');
      }
      java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
      // The in-memory store holds the game's records, and the system class loader runs the game
      // classes that the tests read directly.
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
            jad.getAbsolutePath(), "GameMIDlet"});
      // Headless.main can return before the MIDlet is current, so this polls for up to 10 s.
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
      return MIDletBridge.getCurrentMIDlet();
   }

   /** Starts the MIDlet and answers the first-run questions: the first language, sound on. */
   public static void toMainMenu(String... extraJadLines) throws Exception {
      start(extraJadLines);
      // Scene 6 is the language list; fire takes its first item.
      waitForScene(6);
      press(FIRE);
      // Scene 8 is the sound prompt; fire takes its first item, which is "yes".
      waitForScene(8);
      press(FIRE);
      waitForScene(1);
   }

   public static Device canvas() {
      // This throws ClassCastException if another screen is current, such as MusicTest's Form.
      return (Device) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }

   /**
    * The game key bit Device maps a key code to, read directly: the menu loop acts on, and
    * clears, keys it sees pressed.
    */
   public static int keyBit(int keyCode) throws Exception {
      java.lang.reflect.Method map = Device.class.getDeclaredMethod("mapKeyToBit", int.class);
      map.setAccessible(true);
      // mapKeyToBit is static, so it is invoked with no instance.
      return (Integer) map.invoke(null, keyCode);
   }

   /** One press and release, each seen by the game loop for two frames. */
   public static void press(int keyCode) throws Exception {
      Device canvas = canvas();
      canvas.keyPressed(keyCode);
      // Each edge is held for two frames so it cannot fall between two reads of the loop.
      frames(2);
      canvas.keyReleased(keyCode);
      frames(2);
   }

   /** Waits until the game loop has started the given number of frames. */
   public static void frames(int count) throws Exception {
      for (int i = 0; i < count; i++) {
         long frame = Device.timestamp;
         // The wait also ends once the loop has stopped. Without that, a press that exits the game
         // would time out.
         waitFor(() -> Device.timestamp != frame || !Device.active, 10000);
      }
   }

   /** Presses a key and holds it for the given time. */
   public static void hold(int keyCode, long millis) throws Exception {
      Device canvas = canvas();
      canvas.keyPressed(keyCode);
      // The hold is measured in time, not frames, so the distance moved depends on the frame rate.
      Thread.sleep(millis);
      canvas.keyReleased(keyCode);
      frames(2);
   }

   /** Index of the menu scene on show. */
   public static int scene() throws Exception {
      java.lang.reflect.Field scenes = Game.class.getDeclaredField("scenes");
      scenes.setAccessible(true);
      // Returns -1 if the current scene is not in Game's private scene list.
      return ((java.util.Vector) scenes.get(GameEngine.scene)).indexOf(GameEngine.scene.getCurrentScene());
   }

   /** Index of the selected item of the scene on show. */
   public static int selected() throws Exception {
      java.lang.reflect.Field selected = ListView.class.getDeclaredField("selectedIndex");
      selected.setAccessible(true);
      // selectedIndex is a short field, so reflection returns it boxed as a Short.
      return ((Short) selected.get(GameEngine.scene.getCurrentScene())).intValue();
   }

   /** Moves the selection with the arrow keys to the item and presses fire on it. */
   public static void choose(int item) throws Exception {
      // One step per press. The item must be one the selection can land on, or this loop does not
      // end.
      while (selected() != item) {
         press(selected() < item ? DOWN : UP);
      }
      press(FIRE);
   }

   /** Waits for the menu to show the scene, then for the key repeat guard to settle. */
   public static void waitForScene(int index) throws Exception {
      try {
         waitFor(() -> GameEngine.getState() == 3 && GameEngine.scene.getCurrentScene() != null && scene() == index, 15000);
      } catch (AssertionError e) {
         // Reports the state and scene actually seen, with -1 when there is none.
         throw new AssertionError("scene " + index + " not shown: state " + GameEngine.getState() + ", scene "
               + (GameEngine.scene == null || GameEngine.scene.getCurrentScene() == null ? -1 : scene()));
      }
      frames(2);
   }

   public static String text(int index) {
      return new String(GameEngine.scene.texts[index]);
   }

   public interface Condition {
      boolean holds() throws Exception;
   }

   public static void waitFor(Condition condition, long millis) throws Exception {
      // The condition is always checked at least once. The deadline can be overrun by one 50 ms
      // sleep and one check.
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(50);
      }
   }
}
