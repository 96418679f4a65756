import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * "No" at the first start's sound prompt turns the volume to 0, so no music is started. The prompt
 * is shown once a start, hence its own class next to MusicTest.
 */
public class MusicOffTest {
   @Test
   public void noAtTheSoundPromptStartsNoMusic() throws Exception {
      Emulator.start();
      Emulator.waitForScene(6);
      Emulator.press(Emulator.FIRE);
      Emulator.waitForScene(8);
      // Item 1 of the sound prompt is "No".
      Emulator.choose(1);
      Emulator.waitForScene(1);
      // Ten frames give music time to start, had it been going to.
      Emulator.frames(10);
      assertEquals(0, SoundPlayer.getVolume(0));
      java.lang.reflect.Field player = SoundPlayer.class.getDeclaredField("player");
      player.setAccessible(true);
      // No player was ever created.
      assertNull(player.get(null));
   }
}
