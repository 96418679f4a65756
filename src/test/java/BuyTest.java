import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The buy link, with the HO keys in the JAD: the menu item with its label, and the link handed on
 * when the game ends. The link points at this machine.
 */
public class BuyTest {
   @Test
   public void theBuyItemShowsTheDecodedLabelAndEndsTheGameWithTheLink() throws Exception {
      Emulator.toMainMenu("HO-BuySetup: menu", "HO-Label-EN: Get \\u0041ll levels now", "HO-URL-EN: http://127.0.0.1:9/buy");
      assertTrue("buy item offered", GameEngine.scene.isFlagSet(4));
      assertEquals("decoded and cut to 16 characters", "Get All levels n", new String(GameEngine.getSaveData().getLine(37)));
      Emulator.choose(5);
      // Choosing the buy item stops the game loop, and the URL from HO-URL-EN is what gets handed
      // on.
      assertFalse("the loop has stopped", Device.active);
      assertEquals("http://127.0.0.1:9/buy", Device.getMessage());
      Emulator.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet), 5000);
   }
}
