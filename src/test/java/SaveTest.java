/*
 * Drives the demo game through the emulator, with tests run in name order so each one starts from
 * the state the last left behind. Test a starts with no "Game" record, and test b writes one by
 * finishing a level. Tests c and d then use Play from the menu, which shows scene 13 in state 3,
 * where choice 0 resumes and choice 1 deletes the record. Test e seeds a level-5 record to reach
 * the demo limit. Test f writes a record through the private save method to check its layout.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The saved game on the shipped JAD (the demo): the save at the end of a level, Continue and New
 * game in scene 13, and the demo limit after level 5. Each test goes on from where the last ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
   /**
    * Both fields are set by b from the summary screen and compared in c, so c can only pass after
    * b has run in the same JVM.
    */
   private static int ticks;
   private static int score;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.toMainMenu();
   }

   /** Play with a saved game: scene 13 must be on show and still waiting for a choice. */
   private static boolean sceneOfferedAfterPlay() throws Exception {
      Play.choosePlay();
      Emulator.frames(4);
      // This returns false if Play went straight into a level instead of waiting on scene 13.
      return GameEngine.getState() == 3 && Emulator.scene() == 13;
   }

   @Test
   public void a_withoutASavePlayStartsLevel1AtOnce() throws Exception {
      assertNull(Play.record("Game"));
      Play.choosePlay();
      assertEquals("no Continue/New game scene", 4, GameEngine.getState());
      Play.startPlaying(1);
   }

   @Test
   public void b_theEndOfALevelSavesTheGame() throws Exception {
      // Adding 150 pending points makes the saved score nonzero and exactly checkable below.
      Play.hero().addPending(150);
      Play.walkOut(Emulator.LEFT);
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor(() -> Play.game().getState() == 6, 3000);
      ticks = Play.number("totalTicks");
      score = Play.hero().getScore();
      assertTrue(ticks > 0 && score == 150);
      assertNotNull("saved on the summary", Play.record("Game"));
   }

   @Test
   public void c_playWithASaveOffersContinueWhichResumesTheNextLevelKeepingScoreAndTime() throws Exception {
      Play.quitToMenu();
      boolean offered = sceneOfferedAfterPlay();
      // The choice is made only when offered, so the level-2 time and score checks still run
      // before the offered flag is asserted last.
      if (offered) {
         Emulator.choose(0);
      }
      Play.startPlaying(2);
      assertEquals(ticks, Play.number("totalTicks"));
      assertEquals(score, Play.hero().getScore());
      assertTrue("Play showed scene 13 and waited", offered);
   }

   @Test
   public void d_newGameDeletesTheSaveAndStartsLevel1() throws Exception {
      Play.quitToMenu();
      assertTrue("Play showed scene 13 and waited", sceneOfferedAfterPlay());
      Emulator.choose(1);
      Play.startPlaying(1);
      assertNull(Play.record("Game"));
      assertEquals(0, Play.hero().getScore());
   }

   @Test
   public void e_theDemoShowsTheLimitAfterLevel5ThenDeletesTheSaveAndReturnsToTheMenu() throws Exception {
      Play.quitToMenu();
      // This seeds a record in the state, level, time and score order that f verifies, so level 5
      // can be resumed without playing the levels before it.
      Play.saveGame(6, 5, 90000, 700);
      Play.resume(5);
      Play.finishLevel5();
      Emulator.press(Emulator.FIRE);
      assertEquals(new String(GameEngine.getSaveData().getLine(36)).replaceAll("\\s", ""), Play.message());
      assertEquals(5, Play.game().getState());
      assertNotNull(Play.record("Game"));
      Emulator.press(Emulator.FIRE);
      Emulator.waitForScene(1);
      assertNull(Play.record("Game"));
      assertEquals("the demo submits no high score", 0, Play.bestScore()[2]);
   }

   @Test
   public void f_rules_theRecordIsStateLevelTimeScoreInWriteOrderAndNoFullVersionIsTheDemo() throws Exception {
      assertFalse(GameEngine.fullVersion);
      Play.choosePlay();
      Play.startPlaying(1);
      Field level = GameController.class.getDeclaredField("levelNumber");
      Field time = GameController.class.getDeclaredField("totalTicks");
      Field points = Hero.class.getDeclaredField("score");
      Method save = GameController.class.getDeclaredMethod("saveGame");
      // The three fields and saveGame are private, so one call makes all four accessible.
      AccessibleObject.setAccessible(new AccessibleObject[] {level, time, points, save}, true);
      level.setInt(Play.game(), 4);
      time.setInt(Play.game(), 98765);
      points.setInt(Play.hero(), 4321);
      save.invoke(Play.game());
      // Resetting the level after the save shows that the record kept the value from the moment of
      // the call.
      level.setInt(Play.game(), 1);
      assertArrayEquals(new int[] {3, 4, 98765, 4321}, Play.record("Game"));
   }
}
