/*
 * Takes the MIDlet to the main menu, picks item 6, and checks that the game loop stops and the
 * MIDlet goes away.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit from the main menu ends the MIDlet.
 */
public class ExitTest {
   @Test
   public void exitFromTheMainMenuStopsTheLoopAndEndsTheMidlet() throws Exception {
      Emulator.toMainMenu();
      Emulator.choose(6);
      // The last press inside choose waits on frames, which return once Device.active is false, so
      // the flag is already settled here.
      assertFalse("the loop has stopped", Device.active);
      Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
   }
}
