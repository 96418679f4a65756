/*
 * Starts the MIDlet once in the BeforeClass and runs its tests in name order on that one run. Each
 * later test relies on what earlier ones left behind: Polish is picked in test a, the volume and
 * the sound and music flags are changed in test c, and these values are checked again in test e.
 * Private fields such as firstRun and ListView's selection are read by reflection. Key mappings
 * are read through Device's mapKeyToBit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the menus, as a user runs them from the MIDlet on the shipped data. The first test
 * walks the first start up to the main menu; every later test starts and ends there.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   /**
    * The first non-zero engine state, captured before test a waits for any scene, so the loading
    * or splash state is not missed.
    */
   private static int firstState;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.waitFor(() -> GameEngine.getState() != 0, 10000);
      firstState = GameEngine.getState();
   }

   @Test
   public void a_firstStartLoadsThenAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception {
      assertTrue("loading or splash first", firstState == 1 || firstState == 2);
      Emulator.waitForScene(6);
      assertEquals("one item per language", 2, GameEngine.scene.getCurrentScene().getItemCount());
      assertEquals("Polski", Emulator.text(1));
      // The second language is Polski (text 1), so DOWN then FIRE picks it, and languageIndex
      // becomes 1.
      Emulator.press(Emulator.DOWN);
      Emulator.press(Emulator.FIRE);
      Emulator.waitForScene(8);
      assertEquals(1, GameEngine.languageIndex);
      assertEquals("PL", new String(GameEngine.getSaveData().getLine(0)));
      Emulator.press(Emulator.FIRE);
      Emulator.waitForScene(1);
      assertEquals("Graj", new String(GameEngine.getSaveData().getLine(1)));
      // Flag 4 stays clear because no HO-BuySetup line was added to the JAD.
      assertFalse("no buy item without HO-BuySetup", GameEngine.scene.isFlagSet(4));
   }

   @Test
   public void b_arrowsMoveTheSelectionAndTheSoftKeyLeavesAScreen() throws Exception {
      Emulator.press(Emulator.DOWN);
      assertEquals(1, Emulator.selected());
      Emulator.press(Emulator.FIRE);
      Emulator.waitForScene(2);
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitForScene(1);
      Emulator.press(Emulator.UP);
      assertEquals(0, Emulator.selected());
   }

   @Test
   public void c_optionsStepTheVolumeToggleSoundAndMusicAndSaveThem() throws Exception {
      Emulator.choose(1);
      Emulator.waitForScene(2);
      // Text 11 is the volume line of the options scene; the first run starts it at 3.
      assertEquals("first run volume", "Glosnosc: 3", Emulator.text(11));
      Emulator.press(Emulator.RIGHT);
      Emulator.press(Emulator.RIGHT);
      Emulator.press(Emulator.RIGHT);
      // Three RIGHT presses from 3 would go past the top, so the line stops at max instead of
      // climbing further.
      assertEquals("clamped at the top", "Glosnosc: max", Emulator.text(11));
      Emulator.press(Emulator.LEFT);
      assertEquals("Glosnosc: 4", Emulator.text(11));
      Emulator.press(Emulator.DOWN);
      Emulator.press(Emulator.FIRE);
      assertEquals("Dzwiek: wyl", Emulator.text(12));
      Emulator.press(Emulator.DOWN);
      Emulator.press(Emulator.FIRE);
      assertEquals("Muzyka: wyl", Emulator.text(13));
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitForScene(1);
      // The Settings record is read in its write order: a volume byte, the sound flag, a language
      // byte, then the music flag.
      DataInputStream record = Device.loadRecord("Settings");
      assertEquals(SoundPlayer.getVolume(0), record.readByte());
      assertFalse("sound off", record.readBoolean());
      assertEquals("language", 1, record.readByte());
      assertFalse("music off", record.readBoolean());
      // loadRecord leaves the store open, so it is closed before the next test touches records.
      Device.closeRecordStore();
   }

   @Test
   public void d_aboutShowsItsFilledTemplateAndHelpScrolls() throws Exception {
      // The main menu's text 10 is the about template with its fields already filled in.
      assertEquals("Wersja 1.0.0\nSOLDIERS\nSOLDIERS TEAM", Emulator.text(10));
      Emulator.choose(2);
      Emulator.waitForScene(3);
      Menu help = GameEngine.scene.menu;
      assertTrue("the help is longer than its box", help.hasDown());
      assertFalse(help.hasUp());
      // A 500 ms hold scrolls only part of the way. The later 2000 ms hold is longer, so the text
      // reaches the top again.
      Emulator.hold(Emulator.DOWN, 500);
      assertTrue("scrolled down", help.hasUp());
      Emulator.hold(Emulator.UP, 2000);
      assertFalse("back at the top", help.hasUp());
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitForScene(1);
      Emulator.choose(3);
      Emulator.waitForScene(4);
      assertFalse("the about text fits", GameEngine.scene.menu.hasDown());
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitForScene(1);
   }

   @Test
   public void e_settingsAreReadBackAndAMissingRecordMeansAFirstRun() throws Exception {
      int saved = SoundPlayer.getVolume(0);
      // The first action list runs 14 with argument 0. Then 21 runs, and the volume check
      // afterwards shows that 21 brings back the saved value.
      GameEngine.runActionList(new int[] {14, 0});
      GameEngine.runActionList(new int[] {21});
      assertEquals("the saved volume is read back", saved, SoundPlayer.getVolume(0));
      assertFalse(Device.isVibrateEnabled());
      java.lang.reflect.Field firstRun = GameEngine.class.getDeclaredField("firstRun");
      firstRun.setAccessible(true);
      assertFalse(firstRun.getBoolean(null));
      // With the Settings record removed, running 21 again has nothing to read, so firstRun is
      // set.
      Device.deleteRecord("Settings");
      GameEngine.runActionList(new int[] {21});
      assertTrue("no record is a first run", firstRun.getBoolean(null));
   }

   @Test
   public void f_theEmulatorKeysMapToTheGameKeysThroughTheShippedKeyFile() throws Exception {
      // Chord keys combine the arrow bits from the same table: '1' maps to 5 = UP 1 | LEFT 4, and
      // '9' maps to 10 = DOWN 2 | RIGHT 8.
      int[][] keys = {{Emulator.UP, 1}, {Emulator.DOWN, 2}, {Emulator.LEFT, 4}, {Emulator.RIGHT, 8}, {Emulator.FIRE, 16},
            {Emulator.SOFT_LEFT, 64}, {Emulator.SOFT_RIGHT, 128}, {'5', 16}, {'1', 5}, {'9', 10}, {'*', 2048}, {'#', 1024}};
      for (int[] key : keys) {
         assertEquals("key " + key[0], key[1], Emulator.keyBit(key[0]));
      }
   }
}
