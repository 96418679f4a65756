/*
 * Drives one started MIDlet through level 1 and into level 2, with tests run in name order so each
 * begins where the previous one stopped. Tests a to g play level 1 through its exit and summary,
 * and h to k use level 2's in-game menu and finish on the main menu. Tests r, s, t and u build
 * their own LevelMap or TileMap, or read a static table, so they do not use the running
 * controller. Private fields are read by reflection through Play.field. State 3 is play, 5 the
 * exit message and 6 the summary, as the waits below use them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing the shipped levels through the GameController that Play creates: level 1 from its start
 * message to exit A, then level 2 for the in-game menu. Positions are world units, 512 a wall cell.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   /**
    * The centre of cell (4,26): 4*512+256 = 2304 and 26*512+256 = 13568, so the string reads
    * "2304,13568".
    */
   private static final String LEVEL2_START = (4 * 512 + 256) + "," + (26 * 512 + 256); // cell (4,26)

   @BeforeClass
   public static void start() throws Exception {
      Emulator.toMainMenu();
      Play.choosePlay();
      // Waits until the first level is loaded, leaving its start message open for test a.
      Emulator.waitFor(() -> gc() != null && (Boolean) field(gc(), "loaded") && !gc().isLoading(), 20000);
   }

   static Object field(Object owner, String name) throws Exception {
      return Play.field(owner, name);
   }

   static GameController gc() { return GameEngine.getController(); }
   static AnimatedSprite piece() { return gc().getPlayer().activePiece(); }
   static GameLevel level() throws Exception { return (GameLevel) field(gc(), "level"); }
   static String line(int index) { return new String(GameController.getStringTable().getLine(index)); }

   /** Health, then rounds in the clip / rounds left, of the piece MessagePanel draws the HUD from. */
   static String hud() {
      // Reads whatever actor the controller reports; test d checks that this is the active piece.
      MapActor shown = gc().getPlayerActor();
      return shown.getRemaining() + " " + shown.getClip() + "/" + shown.getReserve();
   }

   /** The wrapped lines of a Menu, blank ones left out, joined with a space. */
   static String text(Object menu) throws Exception {
      StringBuilder b = new StringBuilder();
      // Zero-length lines are skipped, so blank wrapped lines do not add extra spaces.
      for (char[] l : (char[][]) field(menu, "lines")) if (l.length > 0) b.append(b.length() > 0 ? " " : "").append(l);
      return b.toString();
   }

   static String message() throws Exception {
      MessagePanel panel = gc().getMessagePanel();
      // The panel's leftSide flag picks which of its two Menus holds the text on show.
      return text(field(panel, (Boolean) field(panel, "leftSide") ? "leftPanel" : "rightPanel"));
   }

   @Test
   public void a_aNewGameWaitsOnTheStartMessageUntilTheLeftSoftKey() throws Exception {
      assertEquals(3, gc().getState());
      assertTrue(gc().getMessagePanel().isShowing());
      assertEquals(line(20), message());
      Emulator.hold(Emulator.RIGHT, 300);
      // The start x is 8*512+256 = 4352, the centre of column 8, and holding RIGHT leaves it
      // there.
      assertEquals("frozen under the message", 8 * 512 + 256, piece().getX());
      assertEquals("no level time yet", 0, field(gc(), "ticks"));
      Emulator.press(Emulator.FIRE);
      assertTrue("fire does not close it", gc().getMessagePanel().isShowing());
      // Only the left soft key closes the start message; after it closes, the level time starts
      // counting.
      Emulator.press(Emulator.SOFT_LEFT);
      assertFalse(gc().getMessagePanel().isShowing());
      Emulator.waitFor(() -> (Integer) field(gc(), "ticks") > 0, 2000);
   }

   @Test
   public void b_arrowsMoveThePieceAndAWallStopsIt() throws Exception {
      int x = piece().getX(), y = piece().getY();
      Emulator.hold(Emulator.RIGHT, 600);
      assertTrue("moved right", piece().getX() > x);
      assertEquals(y, piece().getY());
      Emulator.hold(Emulator.UP, 1000);
      int atWall = piece().getY();
      assertTrue("moved up", atWall < y);
      // A second hold against the wall leaves y unchanged, showing that the wall, not the hold
      // time, stopped the piece.
      Emulator.hold(Emulator.UP, 500);
      assertEquals("held into the wall", atWall, piece().getY());
      assertTrue("stopped below the wall row ending at 7168", atWall - 192 >= 7168);
   }

   @Test
   public void c_theCameraFollowsThePieceAndLooksAheadTheWayItFaces() throws Exception {
      Camera camera = (Camera) field(level(), "camera");
      int cameraX = camera.getX();
      Emulator.hold(Emulator.RIGHT, 600);
      assertTrue("follows", camera.getX() > cameraX);
      // 1536 ahead to the right; easing by (target - camera) * ms / 250 stops short by 250 at 1 ms frames
      Emulator.waitFor(() -> Math.abs(camera.getX() - piece().getMidX() - 1536) <= 256
            && Math.abs(camera.getY() - piece().getMidY()) <= 256, 4000);
      // DOWN turns the piece to face down, so the lead moves to 1024 below it and x centres on the
      // piece again.
      Emulator.press(Emulator.DOWN);
      Emulator.waitFor(() -> Math.abs(camera.getY() - piece().getMidY() - 1024) <= 256
            && Math.abs(camera.getX() - piece().getMidX()) <= 256, 4000);
   }

   @Test
   public void d_theHudReadsTheActivePiecesHealthAndAmmo() throws Exception {
      assertSame(piece(), gc().getPlayerActor());
      assertEquals("health 100, a clip of 6 from the 30 level 1 rounds", "100 6/24", hud());
      // Holding FIRE for 400 ms is expected to spend exactly one round, taking the clip from 6 to
      // 5.
      Emulator.hold(Emulator.FIRE, 400);
      Emulator.waitFor(() -> hud().equals("100 5/24"), 2000);
      // A 25 hit with null as its second argument takes health from 100 to 75.
      piece().takeHit(25, null);
      assertEquals("a 25 hit on armour 0", "75 5/24", hud());
   }

   @Test
   public void e_theLeftSoftKeySwitchesPiecesInPlaceWhileBothLive() throws Exception {
      AnimatedSprite soldier = piece();
      int x = soldier.getX(), y = soldier.getY(), facing = soldier.getDirection();
      // The left soft key swaps in variant 1, the cannon, at the same x, y and facing.
      Emulator.press(Emulator.SOFT_LEFT);
      AnimatedSprite cannon = piece();
      assertEquals(1, cannon.getVariant());
      assertEquals(x + "," + y + "," + facing, cannon.getX() + "," + cannon.getY() + "," + cannon.getDirection());
      assertEquals("the HUD shows the cannon", "120 2/2", hud());
      Emulator.press(Emulator.SOFT_LEFT);
      assertSame(soldier, piece());
      // A 1000 hit is well over the cannon's 120 health, which leaves one active piece.
      cannon.takeHit(1000, null);
      Emulator.waitFor(() -> gc().getPlayer().countActive() == 1, 2000);
      Emulator.press(Emulator.SOFT_LEFT);
      assertSame("no switch to a fallen piece", soldier, piece());
   }

   @Test
   public void f_theMapOpensShowsTheWholeLevelScrollsTheBriefingAndCloses() throws Exception {
      Emulator.press(Emulator.SOFT_RIGHT);
      // A fade of 500 means the map is fully open; 0 means it is closed.
      Emulator.waitFor(() -> Play.fade() == 500, 3000);
      int x = piece().getX();
      Emulator.hold(Emulator.RIGHT, 300);
      assertEquals("the arrows scroll the map, not the piece", x, piece().getX());
      // While a level fits the view, scrollX stays at half the world width minus the piece's x.
      assertEquals("level 1 fits the map view, so it stays centred", level().getWorldWidth() / 2 - x,
            field(level(), "scrollX"));
      // FIRE on the map opens the briefing dialog, and a second FIRE closes it before the soft key
      // closes the map.
      Emulator.press(Emulator.FIRE);
      assertTrue(level().isInDialog());
      Menu briefing = (Menu) field(level(), "dialog");
      assertTrue(text(briefing).contains(line(40)));
      Emulator.hold(Emulator.DOWN, 300);
      assertTrue("scrolled", briefing.hasUp());
      Emulator.press(Emulator.FIRE);
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitFor(() -> Play.fade() == 0, 3000);
   }

   @Test
   public void g_theExitShowsItsMessageThenTheSummaryThenLevel2() throws Exception {
      // LEFT is held by hand, with no fixed time, until the walk leaves state 3 at exit A.
      Emulator.canvas().keyPressed(Emulator.LEFT);
      Emulator.waitFor(() -> gc().getState() != 3, 8000);
      Emulator.canvas().keyReleased(Emulator.LEFT);
      Emulator.waitFor(() -> gc().getState() == 5, 3000);
      assertEquals(line(26), message());
      int ticks = (Integer) field(gc(), "ticks");
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor(() -> gc().getState() == 6 && field(gc(), "infoPanel") != null, 3000);
      String summary = text(field(gc(), "infoPanel"));
      // Ticks are milliseconds shown as m:ss. For example, 75300 gives 75300/60000 = 1,
      // 75300/10000%6 = 1 and 75300/1000%10 = 5, so the text reads "1:15".
      String time = ticks / 60000 + ":" + (ticks / 10000 % 6) + (ticks / 1000 % 10);
      assertTrue(summary, summary.contains(line(71) + " " + time + " " + line(72) + " 0"));
      assertTrue("coin not taken: " + summary, summary.contains(line(68) + " " + line(70)));
      // FIRE on the summary loads level 2, which opens on its own start message.
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor(() -> gc().getState() == 3 && !gc().isLoading() && (Integer) field(gc(), "levelNumber") == 2, 10000);
      assertTrue(gc().getMessagePanel().isShowing());
      assertEquals(line(20), message());
      assertEquals(LEVEL2_START, piece().getX() + "," + piece().getY());
   }

   @Test
   public void h_resumeInTheGameMenuReturnsToPlay() throws Exception {
      Emulator.press(Emulator.SOFT_LEFT); // closes the start message
      Play.openGameMenu();
      Emulator.choose(0);
      Emulator.waitFor(() -> !GameEngine.isPaused(), 3000);
      int x = piece().getX();
      Emulator.press(Emulator.SOFT_RIGHT); // closes the map
      Emulator.hold(Emulator.RIGHT, 300);
      assertTrue("plays again", piece().getX() > x);
   }

   @Test
   public void i_restartInTheGameMenuPutsThePieceBackAtTheStart() throws Exception {
      Play.openGameMenu();
      // Item 1 of the in-game menu restarts the level, so the piece goes back to LEVEL2_START and
      // the start message shows again.
      Emulator.choose(1);
      Emulator.waitFor(() -> !GameEngine.isPaused() && !gc().isLoading(), 5000);
      assertEquals(LEVEL2_START, piece().getX() + "," + piece().getY());
      assertEquals("the start message again", line(20), message());
   }

   @Test
   public void j_hidingTheCanvasPausesAndAKeyAfterShowingResumes() throws Exception {
      Emulator.press(Emulator.SOFT_LEFT); // closes the start message
      // hideNotify is called directly, with no other screen put in front, and the game pauses into
      // the in-game menu, scene 9.
      Emulator.canvas().hideNotify();
      Emulator.waitFor(GameEngine::isPaused, 3000);
      Emulator.frames(2); // the loop takes the resume request Device.resume leaves
      assertEquals(9, Emulator.scene());
      Emulator.canvas().showNotify();
      // After showNotify a key is still needed; the right soft key ends the pause.
      Emulator.press(Emulator.SOFT_RIGHT);
      Emulator.waitFor(() -> !GameEngine.isPaused(), 3000);
      assertEquals(3, gc().getState());
   }

   @Test
   public void k_mainMenuInTheGameMenuEndsTheGame() throws Exception {
      Play.openGameMenu();
      // Item 2 leaves for the main menu and drops the controller, so getController returns null.
      Emulator.choose(2);
      Emulator.waitForScene(1);
      assertNull(GameEngine.getController());
   }

   @Test
   public void r_level1ReadsAsWorldWallRoomAndObjectLayers() throws Exception {
      LevelMap map = new LevelMap();
      map.load("level1.slf");
      Class<?>[] kinds = {TileMapLayer.class, FogMap.class, TileMapLayer.class, LevelData.class};
      // The wall grid is twice the tile grid each way: 48x32 cells against 24x16 tiles.
      int[][] sizes = {{24, 16}, {48, 32}, {24, 16}, {48, 32}}; // tiles, wall cells, tiles, wall cells
      for (int i = 0; i < 4; i++) {
         Widget l = map.getLayer(i);
         assertSame(kinds[i], l.getClass());
         assertEquals(sizes[i][0] + "x" + sizes[i][1],
               l.getChunkWidth() * l.getColumns() + "x" + l.getChunkHeight() * l.getRows());
      }
      FogMap walls = (FogMap) map.getLayer(1);
      assertTrue("outer wall", walls.isWall(0, 0));
      // Cell (8,16) is the level's start cell; in 8-pixel cells its centre is (68,132), which test
      // s starts from.
      assertFalse("start cell", walls.isWall(8, 16));
      assertTrue("wall row above the corridor", walls.isWall(8, 12));
   }

   @Test
   public void s_traceLineStopsAtTheFirstWallPixel() throws Exception {
      LevelMap map = new LevelMap();
      map.load("level1.slf");
      FogMap walls = (FogMap) map.getLayer(1);
      int[] stop = new int[2];
      // from the start cell's centre (8 px cells) up into the wall row at pixels 96..111
      assertTrue(LevelMap.traceLine(stop, 68, 132, 68, 40, walls, 0));
      assertEquals("68,111", stop[0] + "," + stop[1]);
      // With no wall on the way the trace returns false and stop holds the end point.
      assertFalse("along the corridor", LevelMap.traceLine(stop, 68, 132, 300, 140, walls, 0));
      assertEquals("300,140", stop[0] + "," + stop[1]);
   }

   @Test
   public void u_ruleAPackedSheetReadsItsLowBytesUnsigned() throws Exception {
      // f4.sai: one part of image 0 at offset (200, 400) and one placement of it at (200, 400), in
      // 12-bit pairs whose low bytes 0xC8 and 0x90 have the top bit set
      TileMap sheet = new TileMap(Device.getMidlet(), "f4.sai", "hud.sgs", 0, 0, 0, null, false);
      // Offset and placement add up: 200+200 = 400 in x and 400+400 = 800 in y. Reading 0xC8 as a
      // signed byte would give -56 instead of 200.
      assertEquals(400, sheet.getMinX(0, 0));
      assertEquals(800, sheet.getMinY(0, 0));
   }

   @Test
   public void t_configTable10ListsFiveLevels() {
      // Table 10 of MapLoader's config data is expected to hold one entry for each of the five
      // levels.
      assertEquals(5, MapLoader.tileData[10].length);
   }
}
