import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * With EXIT in HO-BuySetup, leaving the game first shows the buy offer over the splash screen;
 * declining it ends the game after the five-second screen, with no link.
 */
public class ExitOfferTest {
   @Test
   public void exitShowsTheOfferThenLeavesWithoutALink() throws Exception {
      // The URL is a loopback address, so an opened link would reach no outside host.
      Emulator.toMainMenu("HO-BuySetup: EXIT", "HO-Label-EN: Full game", "HO-URL-EN: http://127.0.0.1:9/buy");
      // Item 6 of the main menu is Exit.
      Emulator.choose(6);
      Emulator.waitForScene(19);
      assertEquals("Full game", new String(GameEngine.getSaveData().getLine(37)));
      long start = System.currentTimeMillis();
      Emulator.choose(1);
      Emulator.waitFor(() -> !Device.active, 8000);
      // Half a second short of five, as slack for frame timing.
      assertTrue("after the five-second screen", System.currentTimeMillis() - start >= 4500);
      assertNull(Device.getMessage());
      Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
   }
}
