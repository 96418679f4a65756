/*
 * Runs one MIDlet from the BeforeClass, with tests in name order. Because '2' sorts before '_',
 * the order is a, b, c2, c, then d. SoundPlayer's private static player and currentTrack are read,
 * and in test b replaced, by reflection. Each test starts on the main menu with the menu music
 * playing, and most return there, so a test that fails can leave the next one on the wrong scene
 * or with no player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The music as the MIDlet plays it through MicroEmulator's MIDI player, which reaches a sound
 * device through the test's SilentSoundCard. MicroEmulator reports a player STARTED even when it
 * could not open one, so playing is checked by the media time moving on. The shipped MIDI files
 * are 4 s of silence. The first start's "No" at the sound prompt is in MusicOffTest.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
   /**
    * Stops on scene 8, the sound prompt, so test a's own choice answers it.
    */
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.waitForScene(6);
      Emulator.press(Emulator.FIRE);
      Emulator.waitForScene(8);
   }

   private static Field field(String name) throws Exception {
      Field field = SoundPlayer.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   private static Player player() throws Exception {
      return (Player) field("player").get(null);
   }

   private static int track() throws Exception {
      return field("currentTrack").getInt(null);
   }

   /**
    * A STARTED state alone is not proof of playback. Up to 2 s are allowed for the media time to
    * move before playback is accepted.
    */
   private static void assertPlaying(Player player) throws Exception {
      assertEquals("started", Player.STARTED, player.getState());
      long time = player.getMediaTime();
      Emulator.waitFor(() -> player.getMediaTime() != time, 2000);
   }

   @Test
   public void a_yesAtTheSoundPromptPlaysTheMenuMusicInALoop() throws Exception {
      Emulator.choose(0);
      Emulator.waitForScene(1);
      Player music = player();
      assertEquals("menu.mid", 0, track());
      assertPlaying(music);
      // The last reading sits in a one-element array so the lambda can update it between polls.
      long[] last = {music.getMediaTime()};
      Emulator.waitFor(() -> {
         long time = music.getMediaTime();
         // The media time falling below the last reading means the track looped back to its start.
         // The 8000 ms limit covers two passes of a 4 s file.
         boolean wrapped = time < last[0];
         last[0] = time;
         return wrapped;
      }, 8000);
      // The loop restarts the existing player instead of creating a new one.
      assertSame("the same player started over", music, player());
      assertPlaying(music);
   }

   @Test
   public void b_volumeStepsSetThePlayersLevelAndStepsToZeroStopIt() throws Exception {
      Emulator.choose(1);
      Emulator.waitForScene(2);
      Player music = player();
      // MicroEmulator's MIDI player hands out a VolumeControl that drops the level set, so the game
      // is given the live player behind a proxy whose VolumeControl keeps it.
      List<Integer> levels = new ArrayList<>();
      // Holds the last level set, seeded from the current volume. The proxy returns it for every
      // call other than isMuted, so getLevel reads back what was set.
      int[] level = {SoundPlayer.getVolume(0)};
      VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {VolumeControl.class}, (proxy, method, args) -> {
               if (method.getName().equals("setLevel")) {
                  levels.add(level[0] = (Integer) args[0]);
               }
               return method.getName().equals("isMuted") ? (Object) false : level[0];
            });
      // Only getControl is answered by the proxy. Every other call is forwarded to the real music
      // player, so playback and state checks still act on it.
      field("player").set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class},
            (proxy, method, args) -> method.getName().equals("getControl") ? volume : method.invoke(music, args)));
      Emulator.press(Emulator.RIGHT);
      Emulator.press(Emulator.LEFT);
      Emulator.press(Emulator.LEFT);
      Emulator.press(Emulator.LEFT);
      // A display step is 20 on the level scale: the last level, 20, shows as "Volume: 1".
      assertEquals(Arrays.asList(80, 60, 40, 20), levels);
      assertEquals("Volume: 1", Emulator.text(11));
      assertPlaying(music);
      // One more LEFT from 1 reaches 0, which stops and closes the player and clears the field.
      Emulator.press(Emulator.LEFT);
      assertEquals("Volume: off", Emulator.text(11));
      assertNull(player());
      assertEquals("stopped and released", Player.CLOSED, music.getState());
      // Stepping up from off makes a new player for track 0, not a reuse of the closed one.
      Emulator.press(Emulator.RIGHT);
      assertNotSame(music, player());
      assertEquals(0, track());
      assertPlaying(player());
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitForScene(1);
   }

   @Test
   public void c2_theMusicOptionStopsTheMusicAndStartsItAgain() throws Exception {
      Player music = player();
      Emulator.choose(1);
      Emulator.waitForScene(2);
      // Item 2 is the music toggle. FIRE on it turns the music off, and the selection stays on it
      // for the FIRE that turns it back on.
      Emulator.choose(2);
      assertEquals("Music: off", Emulator.text(13));
      assertNull(player());
      assertEquals(Player.CLOSED, music.getState());
      Emulator.press(Emulator.FIRE);
      assertEquals("Music: on", Emulator.text(13));
      assertEquals(0, track());
      assertPlaying(player());
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitForScene(1);
   }

   @Test
   public void c_hidingTheCanvasPausesTheMusicUntilTheNextKey() throws Exception {
      Player music = player();
      assertPlaying(music);
      Display display = Display.getDisplay(Device.getMidlet());
      Device canvas = Emulator.canvas();
      // Putting a Form in front takes the canvas off screen, which pauses the player.
      display.setCurrent(new Form("Call")); // another screen in front, as an incoming call
      Emulator.waitFor(() -> music.getState() != Player.STARTED, 2000);
      long time = music.getMediaTime();
      // A 300 ms sleep shows the media time holding still while the player is paused.
      Thread.sleep(300);
      assertEquals("no time passes", time, music.getMediaTime());
      display.setCurrent(canvas);
      Emulator.waitFor(() -> canvas.isShown(), 2000);
      // Five frames after the canvas is shown again the player is still PREFETCHED, so showing
      // alone does not resume it.
      Emulator.frames(5);
      assertEquals("still paused when shown", Player.PREFETCHED, music.getState());
      // A key press resumes the same player object.
      Emulator.press(Emulator.UP);
      assertSame(music, player());
      assertPlaying(music);
   }

   @Test
   public void d_playStartsTheGameMusicWithTheLevel() throws Exception {
      Player menuMusic = player();
      Emulator.choose(0);
      // The wait asks for the controller to have finished loading with track 1 selected, so the
      // menu player is checked only after the switch.
      Emulator.waitFor(() -> GameEngine.getController() != null && !GameEngine.getController().isLoading() && track() == 1, 10000);
      assertEquals("the menu music is stopped", Player.CLOSED, menuMusic.getState());
      assertNotNull(player());
      assertPlaying(player());
   }
}
