import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Typing the ten-digit code toggles the debug mode and flashes its notice; a wrong digit starts
 * the code over. In play the debug mode shields the active piece and the action key ends the level.
 */
public class DebugCodeTest {
   private static void type(String digits) throws Exception {
      for (char digit : digits.toCharArray()) {
         Emulator.press(digit);
      }
   }

   @Test
   public void theDigitCodeTogglesDebugModeWhichShieldsThePieceAndEndsTheLevelOnTheActionKey() throws Exception {
      Emulator.toMainMenu();
      Emulator.choose(2);
      Emulator.waitForScene(3);
      // Eight correct digits, then a '0' where the code goes on. That '0' is not taken as a new
      // start, so the ten digits that follow do not complete the code.
      type("08531379");
      type("0853137946");
      assertFalse("a broken code does nothing", GameEngine.isDebugMode());
      type("0853137946");
      assertTrue(GameEngine.isDebugMode());
      java.lang.reflect.Field flash = GameEngine.class.getDeclaredField("flashTimer");
      flash.setAccessible(true);
      assertTrue("the notice flashes", flash.getInt(null) > 0);
      // A second full code turns debug mode off again, without leaving the help scene.
      type("0853137946");
      assertFalse(GameEngine.isDebugMode());
      assertEquals("still in the help", 3, Emulator.scene());
      // Turned on again, so that play starts in debug mode.
      type("0853137946");
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitForScene(1);
      Play.choosePlay();
      Play.startPlaying(1);
      MapActor piece = Play.hero().activePiece();
      int health = piece.getRemaining();
      Play.hero().takeHit(25, null);
      // In debug mode a hit of 25 leaves the active piece's health unchanged.
      assertEquals("no range update", health, piece.getRemaining());
      Emulator.press('*');
      Emulator.waitFor(() -> Play.game().getState() == 5, 3000);
   }
}
