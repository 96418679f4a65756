import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game's MIDlet in MicroEmulator with no window and records in memory, and
 * presses keys on its canvas with the key codes of MicroEmulator's default device.
 */
public final class Emulator {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   private Emulator() {
   }

   /** Starts the MIDlet with the JAD properties given as "key: value" lines beside the build's JAD. */
   public static MIDlet start(String... extraJadLines) throws Exception {
      java.io.File jad = java.io.File.createTempFile("game", ".jad");
      jad.deleteOnExit();
      StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(
            java.nio.file.Paths.get("src/main/jad/soldiers.jad")), "UTF-8"));
      for (String line : extraJadLines) {
         text.append(line).append('\n');
      }
      java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
            jad.getAbsolutePath(), "GameMIDlet"});
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != null, 10000);
      return MIDletBridge.getCurrentMIDlet();
   }

   public static Device canvas() {
      return (Device) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
   }

   /** One press and release, with time for the game loop to see both. */
   public static void press(int keyCode) throws InterruptedException {
      canvas().keyPressed(keyCode);
      Thread.sleep(120);
      canvas().keyReleased(keyCode);
      Thread.sleep(120);
   }

   public interface Condition {
      boolean holds() throws Exception;
   }

   public static void waitFor(Condition condition, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!condition.holds()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(50);
      }
   }
}
