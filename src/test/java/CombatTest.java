import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Combat and level objects in level 1, started from the main menu and played through the game's
 * own GameController and GameLevel with the keys. To stay short, tests put the active piece on a
 * wall cell (512 world units, see the level notes), d1 and e leave a piece one health point so the
 * next enemy hit fells it, and three level lists are swapped for ones that record what is added.
 * Tests run in name order on one level: the rules (a1-a4, at the end of the file) on the untouched
 * level, then pickups, fire and enemies; e lets both pieces fall so the level restarts, and f to h
 * play the new level to its end, and i leaves its summary. Walkers: 0 the hall patrol, 1 the searcher, 2 the cannon.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
   /**
    * Set by a6 when it takes the corridor rounds. a7 subtracts it to time the respawn, so a7
    * depends on a6 running first.
    */
   private static int roundsTakenAt;

   @BeforeClass
   public static void startLevelOneFromTheMainMenu() throws Exception {
      Emulator.toMainMenu();
      Play.choosePlay();
      levelStarted();
   }

   /** Waits for the level's start message, records what three of its lists get, closes the message. */
   private static void levelStarted() throws Exception {
      // All four must hold before the lists are swapped. After a restart the level object is new,
      // and its lists would otherwise go unrecorded.
      Emulator.waitFor(() -> game().getState() == 3 && !game().isLoading() && level() != null && game().getMessagePanel().isShowing(), 20000);
      for (String name : new String[] {"effects", "labels", "projectiles"}) {
         // The field itself is replaced, so the level adds into the Recorder from here on. Only
         // elements added after this call appear in added.
         field(level(), name).set(level(), new Recorder((Vector<?>) get(level(), name)));
      }
      closeMessage();
   }

   @Test
   public void a5_aHealthPickupHealsTheActivePiece() throws Exception {
      // The cannon is at 42 after a1. A piece at full health leaves the pickup in place (see a3).
      use(1);   // the cannon, hurt by a1
      int health = piece(1).getRemaining();
      place(4, 4, 3);
      Emulator.waitFor(() -> list("spawners").elementAt(0) == null, 2000);
      assertEquals(health + MapLoader.tileData[4][0][0], piece(1).getRemaining());
      // Integer division: a pickup worth 250 health shows "+25".
      assertEquals("label 74 shows tenths", "+" + MapLoader.tileData[4][0][0] / 10, label(74, at(4), at(4)));
   }

   @Test
   public void a6_ammoGoesToItsPieceWhicheverIsActiveAndTheBonusScores() throws Exception {
      // The cannon is still active from a5. The rounds still go to piece 0 and the shells to piece
      // 1.
      int rounds = ammo(0), shells = ammo(1), pending = hero().getPending();
      place(28, 16, 3);
      Emulator.waitFor(() -> ammo(0) == rounds + MapLoader.tileData[4][4][0], 2000);
      // Read as soon as the rounds arrive, so that a7 measures the respawn from the pickup.
      roundsTakenAt = spawnerClock();
      assertEquals("label 60", "+12", label(60, at(28), at(16)));
      place(36, 10, 3);
      Emulator.waitFor(() -> ammo(1) == shells + MapLoader.tileData[4][6][0], 2000);
      assertEquals("label 62", "+3", label(62, at(36), at(10)));
      place(42, 4, 3);
      Emulator.waitFor(() -> hero().getPending() == pending + MapLoader.tileData[4][3][0], 2000);
      assertEquals("label 73", "+250", label(73, at(42), at(4)));
   }

   @Test
   public void a7_aRespawningPickupComesBackAfterItsTime() throws Exception {
      int rounds = ammo(0);
      place(28, 16, 3);   // the corridor rounds, taken by a6, come back after 15 s
      Emulator.waitFor(() -> ammo(0) == rounds + 12, 20000);
      int after = spawnerClock() - roundsTakenAt;
      // both reads may come up to a 50 ms poll and a frame late
      assertTrue("not before 15 s: " + after, after >= 14500 && after < 16000);
      // Slot 7 is the corridor rounds whose timer spawnerClock reads. Unlike the health pickup in
      // a5, it keeps its slot.
      assertNotNull("still on the map", list("spawners").elementAt(7));
   }

   /** The corridor rounds' own clock, which runs in the level's frame time as their cooldown does. */
   private static int spawnerClock() throws Exception {
      return (Integer) get(list("spawners").elementAt(7), "timer");
   }

   @Test
   public void b1_theSoldierShootsAWalkerInLineFor25AShot() throws Exception {
      use(0);
      place(36, 24, 2);
      int rounds = ammo(0);
      holdFireUntil(() -> ammo(0) < rounds);
      Emulator.frames(4);
      // Walker 2 starts at 80 and each round spent is one hit of 25, so two rounds leave 30. The
      // four frames let the last shot land.
      assertEquals("walkers have no armour", 80 - 25 * (rounds - ammo(0)), walker(2).getHealth());
      place(2, 2, 3);
   }

   @Test
   public void b2_theCannonAimsThenLobsAShellThatLandsAndExplodes() throws Exception {
      use(1);
      place(6, 16, 0);
      Cannon gun = (Cannon) piece(1).getWeapon();
      int shells = ammo(1);
      Emulator.press(Emulator.FIRE);
      // The first press only aims. No shell is spent, and aimOffset sweeps over the next frames.
      assertTrue("the first press aims", gun.canAttack());
      int aim = (Integer) get(gun, "aimOffset");
      Emulator.frames(3);
      assertTrue("the aim sweeps", aim != (Integer) get(gun, "aimOffset"));
      assertEquals(shells, ammo(1));
      Emulator.press(Emulator.FIRE);
      // The shell is looked up in the recorder because it may already have left the live list.
      Emulator.waitFor(() -> added("projectiles").stream().anyMatch(p -> ((Projectile) p).getHandler() == gun), 2000);
      Projectile shell = (Projectile) added("projectiles").stream().filter(p -> ((Projectile) p).getHandler() == gun).findFirst().get();
      assertFalse("aimed no more", gun.canAttack());
      assertEquals(shells - 1, ammo(1));
      Emulator.waitFor(() -> !list("projectiles").contains(shell), 3000);
      // Its x and y are read after it left the list, so they are where it landed.
      assertTrue("an explosion where it landed", effect(0, shell.getX(), shell.getY()));
   }

   @Test
   public void b3_theSoldierEmptiesItsClipThenReloads() throws Exception {
      use(0);
      place(6, 16, 2);
      int clip = MapLoader.tileData[1][14][0], reserve = piece(0).getReserve();
      // The reserve drops by exactly one clip only once the clip has run dry and been refilled
      // from it.
      holdFireUntil(() -> piece(0).getReserve() == reserve - clip);
      long reloaded = System.currentTimeMillis();
      int left = ammo(0);
      assertEquals("a full clip again", clip, piece(0).getClip());
      holdFireUntil(() -> ammo(0) < left);
      // reloaded is read a poll and two frames after the clip ran out; shots alone come 500 ms apart
      assertTrue("no shot while reloading", System.currentTimeMillis() - reloaded >= MapLoader.tileData[1][15][0] - 300);
   }

   @Test
   public void b4_aShotStopsAtAWall() throws Exception {
      Walker searcher = walker(1);
      place(6, 17, 1);   // the searcher is 7 cells below, behind the corridor's south wall
      int rounds = ammo(0);
      holdFireUntil(() -> ammo(0) < rounds);
      Emulator.frames(4);
      // The searcher's starting health, so no shot reached it.
      assertEquals("not hit through the wall", 50, searcher.getHealth());
      int[] stop = new int[2];
      // collideWith returns true when the line is blocked and writes the blocking point into stop.
      assertTrue(level().collideWith(stop, piece().getMidX(), piece().getMidY(), searcher.getMidX(), searcher.getMidY(), false));
      // stop[1] / 512 turns the world y into a cell row: 10240 to 10751 all give row 20.
      assertEquals("the line stops on the wall row", 20, stop[1] / 512);
   }

   @Test
   public void c1_theHallPatrolWalksItsWaypointsInOrder() throws Exception {
      place(2, 2, 3);   // out of its sight, in the storeroom
      Walker patrol = walker(0);
      int[][] loop = {{16, 4}, {28, 4}, {28, 9}, {16, 9}};
      int leg = -1;
      for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
         int x = patrol.getX(), y = patrol.getY(), on = -1;
         boolean onPath = false;
         for (int k = 0; k < 4; k++) {
            int[] a = loop[k], b = loop[(k + 1) % 4];
            boolean along = a[1] == b[1] ? y == at(a[1]) && between(x, at(a[0]), at(b[0])) : x == at(a[0]) && between(y, at(a[1]), at(b[1]));
            onPath |= along;
            // A waypoint belongs to two legs, so on is set only strictly inside a leg. Otherwise
            // standing on a corner would look like a leg change.
            on = along && !(x == at(a[0]) && y == at(a[1])) && !(x == at(b[0]) && y == at(b[1])) ? k : on;
         }
         assertTrue("off its path at " + x + "," + y, onPath);
         if (on >= 0 && leg >= 0 && on != leg) {
            assertEquals("the next leg of the loop", (leg + 1) % 4, on);
            return;
         }
         // While the patrol stands on a waypoint, the last leg seen is kept.
         leg = on >= 0 ? on : leg;
      }
      throw new AssertionError("did not reach its next waypoint");
   }

   @Test
   public void c2_theSearcherSeesThePlayerChasesAndShootsHim() throws Exception {
      Walker searcher = walker(1);
      int home = searcher.getX(), health = piece(0).getRemaining();
      place(15, 24, 2);   // 9 cells: in its sight (10 cells), out of its rifle's reach (8 cells)
      Emulator.waitFor(searcher::isAlerted, 2000);
      // One cell (512 units) east of where it started, towards the player.
      Emulator.waitFor(() -> searcher.getX() >= home + 512, 4000);
      Emulator.waitFor(() -> piece(0).getRemaining() < health, 5000);
      // Armour 0 leaves every hit at the full 8, so the total lost is a multiple of 8.
      assertEquals("rifle hits of 8 on armour 0", 0, (health - piece(0).getRemaining()) % 8);
   }

   @Test
   public void c3_aWalkerShotDownDiesWithItsDeathRowAndAnEffect() throws Exception {
      Walker searcher = walker(1);
      int remaining = (Integer) get(level(), "remaining");
      // The piece still stands where c2 left it, facing left towards the searcher.
      holdFireUntil(() -> searcher.getHealth() == 0);
      assertFalse(searcher.isActive());
      assertTrue(effect(null, searcher.getPivotX(), searcher.getPivotY()));
      assertEquals("a counted walker", remaining - 1, get(level(), "remaining"));
      Emulator.frames(10);
      assertEquals("the death row, and it stays down", 4, searcher.getState());
   }

   @Test
   public void d1_aFallenPieceHandsOverToTheOther() throws Exception {
      use(0);
      place(36, 24, 2);   // in the cannon's sight
      // One health point left, so the cannon walker's next hit fells the soldier.
      field(piece(0), "damageTaken").set(piece(0), (short) (piece(0).getMaxHealth() - 1));
      Emulator.waitFor(() -> hero().activePiece() == piece(1), 10000);
      assertEquals(0, piece(0).getRemaining());
      assertTrue("after its death row", (Boolean) get(piece(0), "finished"));
      assertEquals("takes over in place", at(36), piece(1).getX());
      assertTrue("a short grace", (Integer) get(piece(1), "stunTimer") > 0);
   }

   @Test
   public void e_withNoPieceLeftTheLevelRestartsAfterItsMessage() throws Exception {
      GameLevel old = level();
      field(piece(1), "damageTaken").set(piece(1), (short) (piece(1).getMaxHealth() - 1));
      Emulator.waitFor(() -> game().getState() == 8 && message() != null, 15000);
      assertEquals(line(42), message());
      Emulator.press(Emulator.FIRE);
      // The level object is replaced on restart. levelStarted then wraps the new lists and closes
      // the new start message.
      Emulator.waitFor(() -> level() != old, 5000);
      levelStarted();
      assertEquals(3, get(level(), "remaining"));
      assertTrue(hero().activePiece() == piece(0));
      // Soldier 100 health and cannon 120 health, then soldier 30 rounds and cannon 4 shells.
      assertEquals("health and ammo as at the start", "100 120 30 4", piece(0).getRemaining() + " " + piece(1).getRemaining() + " " + ammo(0) + " " + ammo(1));
   }

   @Test
   public void f1_theActionKeySwitchesTheRadioAheadAndPaysTheCoinUnderIt() throws Exception {
      Switch radio = (Switch) list("switches").elementAt(0);
      int pending = hero().getPending();
      place(21, 8, 3);
      Emulator.press('#');
      Emulator.waitFor(() -> !radio.isEnabled(), 2000);
      Emulator.waitFor(() -> line(24).equals(message()), 2000);
      assertEquals(pending + 150, hero().getPending());
      // The label is put up at the radio, two rows above the piece, not at the piece.
      assertEquals("label 73", "+150", label(73, at(21), at(6)));
      closeMessage();
   }

   @Test
   public void f2_shotsBreakTheCrateAndItStopsBeingAWall() throws Exception {
      Switch crate = (Switch) list("switches").elementAt(1);
      place(40, 17, 1);
      // Before it breaks, the crate blocks the line down column 40 from row 19 to row 23.
      assertTrue(level().collideWith(null, at(40), at(19), at(40), at(23), false));
      Vector<Integer> seen = new Vector<>();
      holdFireUntil(() -> {
         int hp = (Integer) get(crate, "hitPoints");
         seen.add(hp);
         return hp == 0;
      });
      // Distinct readings 25 apart show that every shot took 25 and that the polls missed no step.
      assertEquals("25 a shot", Arrays.asList(75, 50, 25, 0), seen.stream().distinct().collect(Collectors.toList()));
      assertFalse(crate.isEnabled());
      assertTrue("it explodes", effect(0, crate.getCenterX(), crate.getCenterY()));
      assertFalse("its box is floor now", level().collideWith(null, at(40), at(19), at(40), at(23), false));
   }

   @Test
   public void g1_theOpenDoorShowsItsMessageOnTouchAndGoes() throws Exception {
      place(6, 12, 3);
      Emulator.waitFor(() -> line(21).equals(message()), 2000);
      assertTrue("both halves", list("doors").elementAt(0) == null && list("doors").elementAt(1) == null);
      closeMessage();
   }

   @Test
   public void g2_theKeyOpensTheLockedDoor() throws Exception {
      place(18, 26, 3);
      Emulator.waitFor(Inventory::hasKey, 2000);
      assertEquals("label 61", "+1", label(61, at(18), at(26)));
      place(40, 12, 3);
      Emulator.waitFor(() -> line(22).equals(message()), 2000);
      assertTrue("both halves", list("doors").elementAt(2) == null && list("doors").elementAt(3) == null);
      closeMessage();
   }

   @Test
   public void g3_aCoinAddsItsBonusAndCountsForTheSummary() throws Exception {
      int pending = hero().getPending();
      place(44, 10, 3);
      Emulator.waitFor(() -> line(23).equals(message()), 2000);
      assertEquals(pending + 100, hero().getPending());
      assertEquals("label 73", "+100", label(73, at(44), at(10)));
      // This sets the summary's bonusIsNew, which h checks.
      assertTrue(level().coinsChanged());
      closeMessage();
   }

   @Test
   public void h_killingEveryCountedWalkerEndsTheLevel() throws Exception {
      use(0);
      // The restart in e brought all three back, the searcher included.
      for (int i : new int[] {1, 0, 2}) {
         Walker w = walker(i);
         // Walkers in columns up to 22 get the piece 3 cells to their east, facing left (2). The
         // others get it 3 cells west, facing right (0).
         int side = w.getX() / 512 <= 22 ? 3 : -3;   // stand 3 cells off, on its room's side
         place(w.getX() / 512 + side, w.getY() / 512, side > 0 ? 2 : 0);
         holdFireUntil(() -> w.getHealth() == 0);
      }
      Emulator.waitFor(() -> game().getState() == 5 && message() != null, 5000);
      assertEquals(line(25), message());
      Emulator.press(Emulator.FIRE);
      Emulator.waitFor(() -> game().getState() == 6, 3000);
      assertTrue("the summary counts the coins", (Boolean) get(game(), "bonusIsNew"));
      // a6's 250 bonus was scored on the level before the restart, so it is not included.
      assertEquals("radio 150 + medal 100 + all defeated 300", 550, hero().getScore());
   }

   @Test
   public void i_ruleTheNextLevelSkipsANumberWithNoLevelFile() throws Exception {
      // from h's summary; no level0.slf is shipped, so after -1 the next level is 1
      field(game(), "levelNumber").setInt(game(), -1);
      Emulator.press(Emulator.FIRE);
      Play.startPlaying(1);
   }

   // ---- rules ----

   @Test
   public void a1_ruleArmourIsTakenOffEveryHitAndTheRestSums() throws Exception {
      AnimatedSprite cannon = piece(1);   // health 120, armour 5
      cannon.takeHit(8, null);
      assertEquals(117, cannon.getRemaining());
      cannon.takeHit(25, null);
      cannon.takeHit(60, null);
      // Armour 5 comes off each hit: 8 takes 3, leaving 117, then 25 takes 20 and 60 takes 55,
      // leaving 42.
      assertEquals(120 - 3 - 20 - 55, cannon.getRemaining());
      cannon.takeHit(3, null);
      assertEquals("below the armour a hit does nothing", 42, cannon.getRemaining());
   }

   @Test
   public void a2_ruleAWalkerSeesJustInsideItsSightRangeNotJustOutside() throws Exception {
      Walker cannon = walker(2);
      int sight = MapLoader.tileData[3][14][3];
      AnimatedSprite piece = piece();
      int dx = piece.getMidX() - piece.getX();
      // The piece's middle is put level with the walker's middle. dx then turns a wanted middle x
      // into the piece's x.
      piece.setY(cannon.getMidY() - (piece.getMidY() - piece.getY()));
      // One unit past the sight range, and 10 frames give the walker time to react.
      piece.setX(cannon.getMidX() + sight + 1 - dx);
      Emulator.frames(10);
      assertFalse(cannon.isAlerted());
      piece.setX(cannon.getMidX() + sight - dx);
      Emulator.waitFor(cannon::isAlerted, 1000);
      place(2, 2, 3);
   }

   @Test
   public void a3_ruleAHealthPickupStaysForAPieceAtFullHealth() throws Exception {
      place(4, 4, 3);
      Emulator.frames(10);
      assertNotNull(list("spawners").elementAt(0));
      // The soldier is active at the start and has not been hurt.
      assertEquals(100, piece(0).getRemaining());
      assertNull(label(74, at(4), at(4)));
      place(2, 2, 3);
   }

   @Test
   public void a4_ruleTheLockedDoorStaysShutWithoutTheKey() throws Exception {
      place(40, 12, 3);
      Emulator.frames(10);
      assertNull(message());
      assertTrue(list("doors").elementAt(2) != null && list("doors").elementAt(3) != null);
      // Moves off the door cell so the door does not stay touched.
      place(40, 16, 3);
   }

   @Test
   public void a8_ruleTheActionRowPlaysToItsEndBeforeThePieceStandsAgain() throws Exception {
      Play.openGameMenu(); // the in-game menu holds the level still
      try {
         AnimatedSprite p = piece();
         p.trigger();
         // The action row's length in ticks: its number of frames times the ticks per frame.
         int row = p.layers[p.getLayerIndex()].tiles[6 + p.getFrameIndex()].length * p.getTicksPerFrame();
         p.advance(row / 2);
         p.advance(1);
         // Half the row plus one tick has passed, and the piece must still be in the action state.
         assertEquals("past half the row", 6, p.getState());
         p.advance(row);
         assertEquals(0, p.getState());
      } finally {
         Emulator.choose(0);
         Emulator.waitFor(() -> !GameEngine.isPaused(), 3000);
         Emulator.press(Emulator.SOFT_RIGHT);
         Emulator.waitFor(() -> Play.fade() == 0, 3000);
      }
   }

   @Test
   public void a9_ruleADistanceFarPastTheLevelStillComesOutRight() {
      // 64000 squared is 4,096,000,000, which is past Integer.MAX_VALUE (2,147,483,647), so a
      // plain int square would overflow.
      assertEquals(64000, Sprite.distance(64000, 0));
   }

   // ---- helpers ----

   /** A level list that also keeps everything ever added to it. */
   private static final class Recorder extends Vector<Object> {
      final Vector<Object> added = new Vector<>();
      /**
       * Only addElement is overridden. Anything the level adds another way is not recorded.
       */
      Recorder(Vector<?> old) { super(old); }
      @Override public synchronized void addElement(Object o) { added.addElement(o); super.addElement(o); }
   }

   private static Field field(Object o, String name) throws Exception {
      Class<?> c = o.getClass();
      // Walks up the superclasses, so private fields of a parent class are found. A name that no
      // class declares ends in a NullPointerException.
      while (Arrays.stream(c.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) {
         c = c.getSuperclass();
      }
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   private static Object get(Object o, String name) throws Exception { return field(o, name).get(o); }
   private static GameController game() { return GameEngine.getController(); }
   private static GameLevel level() throws Exception { return (GameLevel) get(game(), "level"); }
   private static Hero hero() { return game().getPlayer(); }
   private static AnimatedSprite piece() { return hero().activePiece(); }
   private static AnimatedSprite piece(int i) throws Exception { return ((AnimatedSprite[]) get(hero(), "pieces"))[i]; }
   private static Vector<?> list(String name) throws Exception { return (Vector<?>) get(level(), name); }
   private static Vector<Object> added(String name) throws Exception { return ((Recorder) list(name)).added; }
   private static Walker walker(int i) throws Exception { return (Walker) list("walkers").elementAt(i); }
   /** Rounds or shells of a piece: in the clip and in reserve. */
   private static int ammo(int i) throws Exception { return piece(i).getClip() + piece(i).getReserve(); }
   /** The middle of a wall cell, in world units. */
   private static int at(int cell) { return cell * 512 + 256; }
   private static boolean between(int v, int a, int b) { return v >= Math.min(a, b) && v <= Math.max(a, b); }
   /**
    * Whitespace is stripped so that wrapped and unwrapped text compare equal.
    */
   private static String text(Object chars) { return new String((char[]) chars).replaceAll("\\s", ""); }
   private static String line(int index) { return text(GameController.getStringTable().getLine(index)); }

   /** Puts the active piece in the middle of a wall cell, facing 0 right, 1 down, 2 left or 3 up. */
   private static void place(int cellX, int cellY, int direction) throws Exception {
      piece().setX(at(cellX));
      piece().setY(at(cellY));
      piece().setDirection(direction, true);
      // Two frames let the level take the new position and facing before the test reads anything.
      Emulator.frames(2);
   }

   /** Switches pieces with the left soft key until the given one is active. */
   private static void use(int variant) throws Exception {
      for (int i = 0; piece().getVariant() != variant; i++) {
         // Three presses at most. Each waits for the switch animation to end before the next one.
         assertTrue(i < 3);
         Emulator.press(Emulator.SOFT_LEFT);
         Emulator.waitFor(() -> !(Boolean) get(hero(), "animating"), 2000);
      }
   }

   private static void holdFireUntil(Emulator.Condition done) throws Exception {
      // The key is held through the canvas rather than pressed, so the weapon keeps firing until
      // done holds.
      Emulator.canvas().keyPressed(Emulator.FIRE);
      try {
         Emulator.waitFor(done, 6000);
      } finally {
         // Released even on failure, so no held fire leaks into the next test.
         Emulator.canvas().keyReleased(Emulator.FIRE);
         Emulator.frames(2);
      }
   }

   /** The text of the in-game message on show, without its wrapping, or null. */
   private static String message() throws Exception {
      MessagePanel screen = game().getMessagePanel();
      // Only the panel on the side currently in use holds the message.
      char[][] lines = (char[][]) get(get(screen, (Boolean) get(screen, "leftSide") ? "leftPanel" : "rightPanel"), "lines");
      return screen.isShowing() ? Arrays.stream(lines).map(String::new).collect(Collectors.joining()).replaceAll("\\s", "") : null;
   }

   private static void closeMessage() throws Exception {
      Emulator.press(Emulator.SOFT_LEFT);
      assertNull("the message closes", message());
   }

   /** The value of the floating label with the given heading put up at x,y (it rises 1000 units in its second), or null. */
   private static String label(int heading, int x, int y) throws Exception {
      for (Object o : added("labels")) {
         int posY = (Integer) get(o, "posY");
         // A label rises up to 1000 units during its second, so any y from y-1000 to y matches.
         if (line(heading).equals(text(get(o, "text"))) && x == (Integer) get(o, "posX") && posY <= y && posY >= y - 1000) {
            return new String((char[]) get(o, "subtext"));
         }
      }
      return null;
   }

   /** Whether an effect of the given row (null: any row) was added at x,y. */
   private static boolean effect(Integer row, int x, int y) throws Exception {
      for (Object o : added("effects")) {
         if ((row == null || row.equals(get(o, "type"))) && x == (Integer) get(o, "x") && y == (Integer) get(o, "y")) {
            return true;
         }
      }
      return false;
   }
}
