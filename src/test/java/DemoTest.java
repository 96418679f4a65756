import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The full version ("FullVersion" TRUE in another case, with spaces): past level 5, the last
 * level, the score goes to the high scores and play goes on to the closing text and the credits.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoTest {
   @BeforeClass
   public static void start() throws Exception {
      // Surrounding spaces and mixed case still read as true.
      Emulator.toMainMenu("FullVersion:  tRuE  ");
   }

   @Test
   public void a_rule_trueInAnyCaseIsTheFullVersion() {
      assertTrue(GameEngine.fullVersion);
   }

   @Test
   public void b_finishingTheLastLevelSubmitsScoreAndTimeAndShowsTheClosingText() throws Exception {
      // The saved score of 700 and 90000 ticks are carried into the final totals, so both can only
      // grow.
      Play.saveGame(6, 5, 90000, 700);
      Play.resume(5);
      Play.finishLevel5();
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor(() -> Play.game().getState() == 9, 3000);
      int score = Play.hero().getScore();
      int ticks = Play.number("totalTicks");
      assertTrue("kept from the save", score >= 700 && ticks > 90000);
      // The best score entry holds the score, the total ticks and 1.
      assertArrayEquals(new int[] {score, ticks, 1}, Play.bestScore());
      assertEquals(new String(GameController.getStringTable().getLine(15)), new String((char[]) Play.field(Play.game(), "text")));
   }

   @Test
   public void c_theCreditsFollowAndThenTheMainMenu() throws Exception {
      // Continues from b, which leaves the game in state 9 on the closing text. State 10 is the
      // credits.
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor(() -> Play.game().getState() == 10, 3000);
      Emulator.press(Emulator.FIRE);
      Emulator.waitForScene(1);
   }
}
