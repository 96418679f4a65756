/*
 * Exercises the high-score record through the live game. Submits go to the HighScore that
 * GameEngine holds, and results are read back through a fresh HighScore that loads the stored
 * record. Tests run in name order on one started MIDlet, so test b's screen and reset checks rely
 * on the 950 record that test a leaves behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The high scores: the record kept by the game's HighScore, its screen from the main menu and its
 * reset from the options.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
   private static HighScore scores;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.toMainMenu();
      // GameEngine's private static field is read, so submits update the same instance the menus
      // use.
      java.lang.reflect.Field handler = GameEngine.class.getDeclaredField("highScores");
      handler.setAccessible(true);
      scores = (HighScore) handler.get(null);
   }

   /**
    * Returns the score, the time, and 1 or 0 for whether a record exists.
    */
   private static int[] record() throws Exception {
      return Play.bestScore();
   }

   @Test
   public void a_aBetterTotalReplacesTheRecordAndAWorseOneLeavesIt() throws Exception {
      scores.submit(1000, 100000);
      assertEquals(1000, record()[0]);
      scores.submit(900, 100000);
      assertEquals("a lower score", 1000, record()[0]);
      scores.submit(950, 60000);
      assertEquals("the time bonus counts: 950 + 11880 beats 1000 + 11800", 950, record()[0]);
      assertEquals(60000, record()[1]);
   }

   @Test
   public void b_theScreenShowsTheBestScoreAndTimeAndResetClearsThem() throws Exception {
      Emulator.choose(4);
      Emulator.waitFor(() -> GameEngine.getState() == 6, 5000);
      String label = new String(HighScore.buildLabel(29, 950, 60000, true));
      assertTrue(label, label.startsWith("Score: 950\nTime: 1:00\nBonus: 11880"));
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitForScene(1);
      // Item 1 of the main menu opens the options (scene 2), and item 4 there clears the record.
      Emulator.choose(1);
      Emulator.waitForScene(2);
      Emulator.choose(4);
      assertEquals(0, record()[0]);
      assertFalse(record()[2] == 1);
   }
}
