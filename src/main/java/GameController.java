/*
 * Runs one play session: the first update call loads the sprites and then either a new level or
 * the "Game" record, and later calls read the keys and advance an integer state machine that paint
 * also switches on. Level actors call back through the public helpers, most of which forward to
 * the current GameLevel, so they need a level to exist. The level is null between endLevel and the
 * next startLevel. saveGame writes the record that the resume path of update reads back in the
 * same field order. Until the first update finishes, paint draws only the spinner or nothing.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameController {
   private MIDlet midlet;
   private int width;
   private int height;
   /**
    * Set true only once the first update has finished loading; paint draws game content only after
    * that.
    */
   private boolean loaded;
   /**
    * When true, the first update reads the saved record instead of starting at level 1; it is
    * cleared if that read throws.
    */
   private boolean resuming;
   /**
    * True while resources load; paint then draws only the spinner, and the three overlay paint
    * methods draw nothing.
    */
   private boolean loading;
   /**
    * Modes, going by update: 3 is play, 4 keeps playing after exitLevel until pendingDelay drains,
    * 5 waits on the exit message, 6 shows the level summary, 8 waits on a briefing, and 9 and 10
    * show full-screen text before returning to the main menu.
    */
   private int state;
   /**
    * Set by a soft key press during play; while it holds in state 3, update raises fadeProgress
    * toward 500, and otherwise update clears it and lowers fadeProgress.
    */
   private boolean waiting;
   /**
    * Ranges from 0 to 500. At exactly 500 the map screen fully covers the level and updateGame
    * sends input to map scrolling instead of play.
    */
   private int fadeProgress;
   /**
    * Set when fire is pressed on the map screen; paint then draws the overlay on top of it.
    */
   private boolean showingMessage;
   protected boolean textPending;
   private boolean showingText;
   protected char[] textChars;
   private GameLevel level;
   private int levelNumber;
   /**
    * Time for the current level, summed from delta only while playing; reset by startLevel and
    * added to totalTicks by exitLevel.
    */
   private int ticks;
   private char[] levelTime;
   /**
    * Running time over all levels; it is saved with the game and submitted with the score after
    * the last level.
    */
   private int totalTicks;
   /**
    * Taken from the level in endLevel, before the level is dropped, so the summary text in state 6
    * can still report on coins.
    */
   private boolean hasBonus;
   private boolean bonusIsNew;
   private Hero player;
   /**
    * These four hold the previous frame's keys, so a press is detected as held now but not before.
    */
   private boolean fireHeld;
   private boolean prevSoftKey;
   private boolean prevMenuKey;
   private boolean prevActionKey;
   /**
    * One flag per direction index from directionBetween (0 to 3); each flag clears once its timer
    * reaches 1000.
    */
   private boolean[] alerts;
   private int[] alertTimers;
   /**
    * Drives the flashing screen border; it clears 1000 after it was first raised.
    */
   private boolean alertActive;
   private int alertTimer;
   /**
    * The largest delay requested since it last drained; updateGame lowers it by delta, and state 4
    * waits for it to reach 0.
    */
   private int pendingDelay;
   /**
    * Message id from the exit trigger; a negative id shows no message on leaving state 4.
    */
   private int exitMessage;
   private MessagePanel screen;
   /**
    * Static so actors can reach it through getStringTable; loadLevelResources loads each level's
    * lines into this same table.
    */
   private static BitmapFont strings;
   private HighScore scoreStore;
   private TileMap sprites;
   private char[] text;
   private Menu textPanel;
   /**
    * Built lazily by paint in state 6 and set to null by loadLevelResources, so each summary is
    * rebuilt with the current values.
    */
   private Menu infoPanel;
   /**
    * Time left until the next Device.collectGarbage call; update refills it by 15000 each time it
    * runs out.
    */
   private int gcCountdown = 15000;
   /**
    * In state 5 of the limited version, the first press shows a hint and only the second press
    * deletes the save.
    */
   private boolean hintShown;
   /**
    * Names the level string set loaded last, so reloading the same level does not read its file
    * again.
    */
   private String levelKey = "";

   /**
    * Only light setup happens here; sprites, the message panel, the player and the level are
    * created by the first update. The resuming parameter overrides the false set a few lines
    * earlier, and MapLoader.tileData, read later for briefings and the level count, comes from the
    * same MapLoader class.
    */
   public GameController(MIDlet midlet, HighScore scoreStore, int width, int height, boolean resuming) {
      this.loaded = false;
      this.resuming = false;
      this.loading = false;
      this.state = 3;
      this.levelNumber = 1;
      this.alerts = new boolean[4];
      this.alertTimers = new int[4];
      ResourceManager resources = ResourceManager.getInstance();
      this.midlet = midlet;
      this.scoreStore = scoreStore;
      this.width = width;
      this.height = height;
      this.resuming = resuming;
      MapLoader.load(this.midlet, "config.sse");
      strings = resources.strings;
   }

   /**
    * For level 3 this loads "lvl_3.sts" in GameEngine.languageIndex, unless "lvl_3" is already the
    * loaded key. infoPanel is dropped every time, even when the file is not reread.
    */
   private void loadLevelResources() {
      if (!this.levelKey.equals("lvl_" + this.levelNumber)) {
         strings.loadLines(this.midlet, "lvl_" + this.levelNumber + ".sts", GameEngine.languageIndex);
         this.levelKey = "lvl_" + this.levelNumber;
      }

      this.infoPanel = null;
   }

   public final boolean isLoading() {
      return this.loading;
   }

   /**
    * A record counts as saved whenever loadRecord returns a stream; errors while closing it are
    * ignored and the result is still true.
    */
   public static boolean hasSavedGame() {
      DataInputStream input;
      if ((input = Device.loadRecord("Game")) != null) {
         try {
            input.close();
            Device.closeRecordStore();
         } catch (Exception e) {
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * The layout is state, levelNumber and totalTicks as ints, then the player's own state; the
    * resume path in update reads the fields in this order. Any exception is swallowed, so a failed
    * save leaves no sign.
    */
   private void saveGame() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream output;
         (output = new DataOutputStream(buffer)).writeInt(this.state);
         output.writeInt(this.levelNumber);
         output.writeInt(this.totalTicks);
         this.player.writeState(output);
         Device.saveRecord("Game", buffer);
         output.close();
         buffer.close();
      } catch (Exception e) {
      }
   }

   /**
    * Coin info must be read before the room is released and level is set to null. After this, the
    * forwarding helpers must not be called until startLevel builds a new level.
    */
   private void endLevel() {
      if (this.level != null) {
         ResourceManager.getInstance().releaseRoom();
         this.hasBonus = this.level.hasCoins();
         this.bonusIsNew = this.level.coinsChanged();
      } else {
         this.hasBonus = false;
         this.bonusIsNew = false;
      }

      this.screen.showMessage(-1, false, 0);
      this.level = null;
      System.gc();
   }

   /**
    * A panel as wide as the screen (176) and as tall as Constants.SCREEN_HEIGHT, used for the
    * state 9 and 10 text.
    */
   private void initTextPanel() {
      this.textPanel = new Menu();
      this.textPanel.init(strings, false, false);
      this.textPanel.setX(0);
      this.textPanel.setY(0);
      this.textPanel.setWidth(176);
      this.textPanel.setHeight(Constants.SCREEN_HEIGHT);
      this.textPanel.setSpacing(3);
   }

   /**
    * The text comes from HighScore.buildLabel with the player's score and the total time over all
    * levels.
    */
   private void showCreditsText() {
      this.text = HighScore.buildLabel(34, this.player.getScore(), this.totalTicks, true);
      this.initTextPanel();
      this.textPanel.setText(this.text);
      System.gc();
      Device.refresh();
   }

   /**
    * When resumed is false, the spinner limit is set to 4 here; otherwise the caller has set its
    * own limit and already advanced it. The player is added to the level before buildLevel, and
    * its pieces are reset only after that. Ticks and pending points start from zero for each
    * level.
    */
   private void startLevel(boolean resumed) {
      this.loading = true;
      if (!resumed) {
         SpinnerView.getInstance().setLimit(4);
      }

      this.ticks = 0;
      this.player.clearPending();
      this.resetAlerts();
      ResourceManager.getInstance().loadRoom(this.levelNumber);
      SpinnerView.getInstance().advance();
      this.loadLevelResources();
      SpinnerView.getInstance().advance();
      this.level = new GameLevel(this, this.player, this.levelNumber);
      this.level.load();
      this.level.addObject(this.player);
      this.level.buildLevel();
      this.player.resetPieces();
      this.player.setLevel(this.levelNumber);
      this.player.selectFirstPiece(true);
      SpinnerView.getInstance().advance();
      System.gc();
      this.loading = false;
      Device.playMusic(1, true);
      Device.resetKeys();
      Device.refresh();
   }

   /**
    * Rebuilds the current levelNumber from scratch and returns to play.
    */
   private void restartLevel() {
      this.endLevel();
      this.startLevel(false);
      this.state = 3;
   }

   /**
    * levelNumber counts from 1, so level 1 reads row 0 of MapLoader.tileData[10]. In state 8, a
    * fire or menu press closes the message and restarts the level.
    */
   public final void showBriefing() {
      this.state = 8;
      this.screen.showMessage(MapLoader.tileData[10][this.levelNumber - 1][3], true, 1000);
   }

   public final void setText(char[] chars) {
      this.textPending = true;
      this.textChars = chars;
   }

   public final void resumeLevel() {
      this.textPending = false;
      this.level.hideMap = false;
   }

   public final void showMessage(char[] message) {
      this.textPending = false;
      this.showingMessage = false;
      this.screen.setText(message, false);
      this.showingText = true;
   }

   public final void resumeAfterMessage() {
      this.showingMessage = false;
      this.level.hideMap = false;
   }

   public final int getState() {
      return this.state;
   }

   /**
    * With ownTarget set, the owner is also the target; otherwise the player is. Types other than 0
    * and 1 return null, which callers must handle.
    */
   public final Actor createActor(int type, MapActor owner, boolean ownTarget, int value) {
      if (ownTarget) {
         if (type == 0) {
            return new Soldier(this, owner, owner, type, true, value);
         }

         if (type == 1) {
            return new Cannon(this, owner, owner, type, true, value);
         }
      } else {
         if (type == 0) {
            return new Soldier(this, owner, this.player, type, false, value);
         }

         if (type == 1) {
            return new Cannon(this, owner, this.player, type, false, value);
         }
      }

      return null;
   }

   /**
    * This and the forwarders below dereference level, so they are valid only while a level is
    * loaded.
    */
   public final void addSpawner(int x, int y, int type, int extra) {
      this.level.addSpawner(x, y, type, 0);
   }

   /**
    * The level takes the coordinates first and the type last.
    */
   public final void addEffect(int type, int x, int y) {
      this.level.addEffect(x, y, type);
   }

   public final MessagePanel getMessagePanel() {
      return this.screen;
   }

   public static BitmapFont getStringTable() {
      return strings;
   }

   public final boolean checkCollision(int[] hitPoint, int fromX, int fromY, int toX, int toY, boolean flag) {
      return this.level.collideWith(hitPoint, fromX, fromY, toX, toY, flag);
   }

   public final void clearWalls(int x, int y, int sizeX, int sizeY, boolean flag) {
      this.level.setWallArea(x, y, sizeX, sizeY, false);
   }

   public final Viewport getObject(int index) {
      return this.level.getObject(index);
   }

   public final int getObjectCount() {
      return this.level.getObjectCount();
   }

   public final int getPlayerActorId() {
      return this.player.activePiece().getVariant();
   }

   public final Hero getPlayer() {
      return this.player;
   }

   final MapActor getPlayerActor() {
      return this.player.activePiece();
   }

   public final Viewport findNearestSwitch(int x, int y, int range, int direction, boolean flag, int footOffsetY) {
      return this.level.findNearestSwitch(x, y, range, direction, true, footOffsetY);
   }

   public final Viewport findNearestWalker(int x, int y, int range, int direction, int footOffsetY) {
      return this.level.findNearestWalker(x, y, range, direction, footOffsetY);
   }

   public final void activateSwitchesAt(int x, int y) {
      this.level.activateSwitchesAt(x, y);
   }

   public final void setCellText(int x, int y, char[] label, char[] value) {
      this.level.addLabel(x, y, label, value);
   }

   /**
    * Timers are left as they are, because raiseAlert zeroes a direction's timer when it sets its
    * flag.
    */
   public final void resetAlerts() {
      this.alertActive = false;

      for(int index = 0; index < this.alerts.length; ++index) {
         this.alerts[index] = false;
      }

      this.alertTimer = 0;
   }

   /**
    * direction must be 0 to 3. Raising an alert that is already active does not restart its timer,
    * so it still clears 1000 after the first raise.
    */
   public final void raiseAlert(int direction) {
      if (!this.alerts[direction]) {
         this.alerts[direction] = true;
         this.alertTimers[direction] = 0;
      }

      if (!this.alertActive) {
         this.alertActive = true;
         this.alertTimer = 0;
      }

   }

   public final void addBonus(int x, int y, int amount) {
      if (amount > 0) {
         this.player.addPending(amount);
         this.setCellText(x, y, strings.getLine(73), ("+" + amount).toCharArray());
      }

   }

   public final int getWorldWidth() {
      return this.level.getWorldWidth();
   }

   public final int getWorldHeight() {
      return this.level.getWorldHeight();
   }

   public final void addProjectile(Projectile entity) {
      this.level.addProjectile(entity);
   }

   /**
    * Keeps the maximum, so requests of 300 and then 200 leave 300.
    */
   public final void requestDelay(int delay) {
      if (delay > this.pendingDelay) {
         this.pendingDelay = delay;
      }
   }

   /**
    * The exit score is added before commitPending so it counts. levelTime formats this level's
    * ticks only, while totalTicks keeps the sum.
    */
   public final void exitLevel(Trigger exit) {
      this.player.addPending(exit.getScore());
      this.exitMessage = exit.getMessageId();
      this.totalTicks += this.ticks;
      this.levelTime = Draw.formatTime(this.ticks).toCharArray();
      this.state = 4;
      this.player.commitPending();
      Device.resetKeys();
   }

   public final void collectTouched(Sprite sprite, int delay) {
      this.level.collideWith(sprite, delay);
   }

   public final void countDownRemaining() {
      this.level.countDown();
   }

   /**
    * Returns 0 for +x, 2 for -x, 1 for +y and 3 for -y. Ties and a zero vector go to the vertical
    * case: dx 5 and dy -5 give 3, and (0,0) gives 3. Paint places the alert arrows by these
    * indices: 2 at the left edge, 0 at the right, 3 at the top and 1 at the bottom.
    */
   public static byte directionBetween(int fromX, int fromY, int toX, int toY) {
      int dx = toX - fromX;
      int dy = toY - fromY;
      if (Math.abs(dx) > Math.abs(dy)) {
         if (dx > 0) {
            return 0;
         } else {
            return 2;
         }
      } else if (dy > 0) {
         return 1;
      } else {
         return 3;
      }
   }

   /**
    * Clears the map-screen and message flags before rebuilding the level, so the restarted level
    * opens in normal play.
    */
   public final void reset() {
      this.showingMessage = false;
      this.textPending = false;
      this.fadeProgress = 0;
      this.waiting = false;
      this.restartLevel();
   }

   /**
    * Called in state 3 and also in state 4, so the level keeps running while pendingDelay drains
    * after an exit. Ticks count only in state 3 with the map screen not full and no message
    * showing.
    */
   private void updateGame(boolean left, boolean right, boolean up, boolean down, boolean fire, boolean softKey, boolean menuKey, boolean extraKey, boolean actionKey, boolean altKey, int delta) {
      if (this.fadeProgress < 500 && this.state == 3 && !this.screen.isShowing()) {
         this.ticks += delta;
      }

      // In debug mode, an action key press leaves through exit 0 at once.
      if (GameEngine.isDebugMode() && actionKey && !this.prevActionKey) {
         this.exitLevel(this.level.getExit(0));
      }

      if (this.level != null) {
         // With the map screen fully shown, the arrows scroll the map, fire pauses the engine and
         // hides the map, the soft key clears waiting so the fade reverses, and the menu key
         // toggles the level dialog.
         if (this.fadeProgress == 500) {
            if (this.level != null) {
               this.level.scroll(delta, left, right, up, down);
            }

            if (this.showingText) {
               this.screen.updateAnimation(delta, up, down);
               if (fire && !this.fireHeld) {
                  this.showingText = false;
                  this.showingMessage = true;
                  GameEngine.pause();
                  this.level.hideMap = true;
                  // Bits 64 and 128 are the ones update reads as fire and softKey.
                  Device.clearKeyFlags(0xC0);
               }
            } else {
               if (fire && !this.fireHeld) {
                  this.showingMessage = true;
                  GameEngine.pause();
                  this.level.hideMap = true;
                  Device.clearKeyFlags(0xC0);
               }

               if (softKey && !this.prevSoftKey) {
                  this.waiting = false;
                  this.screen.setText((char[])null, false);
                  this.showingText = false;
               }

               if (menuKey && !this.prevMenuKey && this.level != null) {
                  this.level.setInDialog(!this.level.isInDialog());
               }
            }

            return;
         }

         // While the message panel shows, fire closes it and the level and player are not updated.
         // The panel's scrolling is the only thing that advances.
         if (this.screen.isShowing()) {
            this.screen.updateAnimation(delta, up, down);
            if (fire && !this.fireHeld) {
               if (this.showingText) {
                  this.showingText = false;
                  this.showingMessage = true;
                  this.screen.showMessage(-1, false, 0);
                  GameEngine.pause();
                  this.level.hideMap = true;
               } else {
                  this.screen.showMessage(-1, false, 0);
                  this.player.setFireHeld(menuKey);
               }

               Device.clearKeyFlags(0xC0);
               return;
            }
         } else {
            // The map screen opens only when the active piece has no weapon or an idle one;
            // setting waiting makes update raise fadeProgress from the next frame.
            if (softKey && !this.prevSoftKey && (this.player.activePiece().getWeapon() == null || this.player.activePiece().getWeapon().isIdle())) {
               this.level.setInDialog(false);
               this.level.resetScroll();
               this.level.scroll(0, false, false, false, false);
               this.waiting = true;
            }

            for(int index = 0; index < this.alerts.length; ++index) {
               if (this.alerts[index]) {
                  this.alertTimers[index] += delta;
                  if (this.alertTimers[index] >= 1000) {
                     this.alerts[index] = false;
                  }
               }
            }

            if (this.alertActive) {
               this.alertTimer += delta;
               if (this.alertTimer >= 1000) {
                  this.alertActive = false;
               }
            }

            // prevMenuKey is passed so the level can detect its own menu key press.
            this.level.update(left, right, up, down, menuKey, this.prevMenuKey, delta);
            // A fire press reaches player.update only when more than one piece is active. A held
            // fire, or no fire, always does.
            if (fire && !this.fireHeld) {
               if (this.player.countActive() > 1) {
                  this.player.nextPiece(false);
                  this.player.update(left, right, up, down, menuKey, extraKey, softKey, altKey, delta);
               }
            } else {
               this.player.update(left, right, up, down, menuKey, extraKey, softKey, altKey, delta);
            }

            // pendingDelay is floored at 0, so a delay of 30 drained by a delta of 50 ends at 0
            // rather than -20.
            this.screen.updateAnimation(delta, false, false);
            this.pendingDelay -= delta;
            if (this.pendingDelay < 0) {
               this.pendingDelay = 0;
               return;
            }

            return;
         }
      }

   }

   public final void update(int delta) {
      // The first update does the loading, so paint can show the spinner meanwhile. On resume, any
      // exception closes the record and leaves loaded false, so the next frame starts a new game.
      if (!this.loaded) {
         // Spinner limit 14 here, against 13 on the fresh path below.
         if (this.resuming) {
            try {
               this.loading = true;
               ResourceManager resources;
               (resources = ResourceManager.getInstance()).unloadMenu();
               System.gc();
               SpinnerView.getInstance().setLimit(14);
               resources.loadGameSprites();
               this.sprites = resources.effects;
               this.screen = new MessagePanel(this);
               this.player = new Hero(this, resources.effects, 0, 0);
               SpinnerView.getInstance().advance();
               DataInputStream input = Device.loadRecord("Game");
               // Same order as saveGame writes.
               this.state = input.readInt();
               this.levelNumber = input.readInt();
               this.totalTicks = input.readInt();
               this.player.readState(input);
               input.close();
               Device.closeRecordStore();
               SpinnerView.getInstance().advance();
               if (this.state == 9) {
                  this.loadLevelResources();
                  this.text = strings.getLine(15);
                  this.initTextPanel();
                  this.textPanel.setText(this.text);
                  SpinnerView.getInstance().advance();
                  System.gc();
                  this.loading = false;
               } else if (this.state == 10) {
                  this.loadLevelResources();
                  this.showCreditsText();
                  SpinnerView.getInstance().advance();
                  System.gc();
                  this.loading = false;
               } else {
                  // A state 6 record was written with levelNumber already advanced, so resuming
                  // starts that next level directly and switches to play.
                  this.startLevel(true);
                  if (this.state == 6) {
                     this.state = 3;
                  }
               }

               this.loaded = true;
               return;
            } catch (Exception e) {
               Device.closeRecordStore();
               this.resuming = false;
               this.state = 3;
               this.levelNumber = 1;
               this.totalTicks = 0;
               return;
            }
         }

         // Fresh game from level 1; startLevel gets true so it keeps the limit of 13 set here
         // rather than setting 4.
         this.loading = true;
         ResourceManager resources;
         (resources = ResourceManager.getInstance()).unloadMenu();
         System.gc();
         SpinnerView.getInstance().setLimit(13);
         resources.loadGameSprites();
         this.sprites = resources.effects;
         this.screen = new MessagePanel(this);
         this.player = new Hero(this, resources.effects, 0, 0);
         SpinnerView.getInstance().advance();
         this.startLevel(true);
         this.loaded = true;
         return;
      }

      // The periodic garbage collection countdown runs on the raw delta, before the clamp below, so
      // a long stall still triggers it on time.
      this.gcCountdown -= delta;
      if (this.gcCountdown <= 0) {
         Device.collectGarbage();
         // Adding keeps any overshoot: a countdown at -30 becomes 14970.
         this.gcCountdown += 15000;
      }

      // Caps the step so a long stall advances the game by at most 100 in one frame.
      if (delta > 100) {
         delta = 100;
      }

      boolean fire = Device.isKeyHeld(64);
      boolean softKey = Device.isKeyHeld(128);
      boolean menuKey = Device.isKeyHeld(16);
      boolean extraKey = Device.isKeyHeld(4096);
      boolean altKey = Device.isKeyHeld(1024);
      boolean left = Device.isKeyHeld(4);
      boolean right = Device.isKeyHeld(8);
      boolean up = Device.isKeyHeld(1);
      boolean down = Device.isKeyHeld(2);
      boolean actionKey = Device.isKeyHeld(2048);
      // Fading in or out takes 10 frames at a delta of 50, going 0 to 500 or back.
      if (this.waiting && this.state == 3) {
         this.fadeProgress += delta;
         if (this.fadeProgress > 500) {
            this.fadeProgress = 500;
         }
      } else {
         this.waiting = false;
         this.fadeProgress -= delta;
         if (this.fadeProgress < 0) {
            this.fadeProgress = 0;
         }
      }

      if (this.state == 3) {
         this.updateGame(left, right, up, down, fire, softKey, menuKey, extraKey, actionKey, altKey, delta);
      } else if (this.state == 8) {
         this.screen.updateAnimation(delta, up, down);
         if (fire && !this.fireHeld || menuKey && !this.prevMenuKey) {
            this.screen.showMessage(-1, false, 0);
            this.restartLevel();
         }
      } else if (this.state == 4) {
         this.updateGame(left, right, up, down, fire, softKey, menuKey, extraKey, actionKey, altKey, delta);
         if (this.pendingDelay <= 0) {
            this.player.resetActive();
            if (this.exitMessage >= 0) {
               this.screen.showMessage(this.exitMessage, true, 0);
            }

            this.state = 5;
         }
      } else if (this.state == 5) {
         this.screen.updateAnimation(delta, up, down);
         if (fire && !this.fireHeld || menuKey && !this.prevMenuKey) {
            if (!GameEngine.fullVersion && this.levelNumber >= 5) {
               if (!this.hintShown) {
                  this.hintShown = true;
                  char[] hint = GameEngine.getSaveData().getLine(36);
                  this.screen.setText(hint, false);
                  Device.refresh();
                  this.fireHeld = fire;
                  this.prevMenuKey = menuKey;
                  return;
               }

               Device.deleteRecord("Game");
               int[] actions;
               GameEngine.runActionList(actions = Game.newIntArray(13, 0));
               return;
            }

            // The last level is reached when levelNumber is at least the number of rows in
            // MapLoader.tileData[10]; with 12 rows, finishing level 12 submits the score and moves
            // to state 9.
            if (this.levelNumber >= MapLoader.tileData[10].length) {
               this.scoreStore.submit(this.player.getScore(), this.totalTicks);
               this.endLevel();
               this.text = strings.getLine(15);
               this.state = 9;
               this.initTextPanel();
               this.textPanel.setText(this.text);
               this.saveGame();
            } else {
               // levelNumber is raised only for the save, so a resumed game starts the next level.
               // It is then lowered again because the state 6 press does its own increment.
               this.endLevel();
               this.state = 6;
               ++this.levelNumber;
               this.saveGame();
               --this.levelNumber;
            }
         }
      } else if (this.state == 9) {
         if (fire && !this.fireHeld || menuKey && !this.prevMenuKey) {
            this.showCreditsText();
            this.state = 10;
         }
      } else if (this.state == 6) {
         if (fire && !this.fireHeld || menuKey && !this.prevMenuKey) {
            ++this.levelNumber;

            // Level numbers with no matching level file are skipped, so the next level played is
            // the first one whose file exists.
            while(!Draw.fileExists("level" + this.levelNumber + ".slf")) {
               ++this.levelNumber;
            }

            this.startLevel(false);
            this.state = 3;
            Device.clearKeyFlags(0xC0);
         } else if (Device.isKeyHeld(2)) {
            // Down and up scroll the summary panel by 80, scaled by delta.
            this.infoPanel.scrollDown(80, delta);
         } else if (Device.isKeyHeld(1)) {
            this.infoPanel.scrollUp(80, delta);
         }
      } else if (this.state == 10 && (fire && !this.fireHeld || menuKey && !this.prevMenuKey)) {
         this.text = null;
         this.textPanel = null;
         System.gc();
         GameEngine.returnToMainMenu();
      }

      // These previous-key flags turn held keys into press edges for the next frame. Every early
      // return above skips this, so a key that stays held may be seen as a new press next frame;
      // Device.clearKeyFlags, or setting the flags before returning, is used where that matters.
      this.fireHeld = fire;
      this.prevSoftKey = softKey;
      this.prevMenuKey = menuKey;
      this.prevActionKey = actionKey;
   }

   public final void updateScreen(int delta) {
      this.screen.tick(delta);
   }

   /**
    * States 3, 4, 5 and 8 draw the level and message panel; 6 draws the summary; 9 and 10 draw the
    * text panel over a two-part gradient.
    */
   public final void paint(Graphics graphics) {
      if (this.loading) {
         SpinnerView.getInstance().render(graphics);
      } else if (this.loaded) {
         if (this.state != 3 && this.state != 5 && this.state != 4 && this.state != 8) {
            if (this.state == 6) {
               int topColor = 2385956;
               int bottomColor = 0;
               Draw.fillGradient(graphics, 0, 0, 176, 104, topColor, 0);
               Draw.fillGradient(graphics, 0, 104, 176, 104, 0, topColor);
               // Sprite set 18 is drawn only when it has frames.
               if (this.sprites.tiles[18].length > 0) {
                  this.sprites.drawAnimated(graphics, 18, 0, this.width / 2, this.height - 1, 0);
               }

               if (this.infoPanel == null) {
                  StringBuffer buffer = new StringBuffer();
                  BitmapFont table = strings;
                  buffer.append(table.getLine(79));
                  buffer.append("\n\n\n");
                  buffer.append(table.getLine(67));
                  buffer.append("\n\n");
                  if (this.hasBonus) {
                     buffer.append(table.getLine(68));
                     buffer.append("\n");
                     if (this.bonusIsNew) {
                        buffer.append(table.getLine(69));
                     } else {
                        buffer.append(table.getLine(70));
                     }

                     buffer.append("\n\n");
                  }

                  buffer.append(table.getLine(71));
                  buffer.append("\n" + new String(this.levelTime));
                  buffer.append("\n\n");
                  buffer.append(table.getLine(72));
                  buffer.append("\n" + this.player.getPending());
                  this.infoPanel = new Menu();
                  this.infoPanel.init(table, true, false);
                  this.infoPanel.setX(8);
                  this.infoPanel.setWidth(159);
                  // The summary panel is inset top and bottom by twice metric 12, so its height is
                  // the screen height minus four times that value.
                  this.infoPanel.setY(GameEngine.metrics.getRowHeightOr(12, 0) << 1);
                  this.infoPanel.setHeight(Constants.SCREEN_HEIGHT - (GameEngine.metrics.getRowHeightOr(12, 0) << 2));
                  this.infoPanel.setSpacing(3);
                  this.infoPanel.setText(buffer.toString().toCharArray());
               }

               this.infoPanel.draw(graphics, 0, 0);
               int rightIcon = -1;
               int middleIcon = -1;
               int leftIcon = 0;
               GameEngine.drawOverlay(graphics, leftIcon, middleIcon, rightIcon);
            } else if (this.state == 10 || this.state == 9) {
               int lightColor = 3163657;
               int darkColor = 1649939;
               Draw.fillGradient(graphics, 0, 0, 176, 104, lightColor, darkColor);
               Draw.fillGradient(graphics, 0, 104, 176, 104, darkColor, lightColor);
               this.textPanel.draw(graphics, 0, 0);
               int rightIcon = -1;
               int middleIcon = -1;
               int leftIcon = 0;
               GameEngine.drawOverlay(graphics, leftIcon, middleIcon, rightIcon);
            }
         } else {
            // The level is skipped only when the map screen fully covers it.
            if (this.fadeProgress != 500) {
               this.level.render(graphics);
            }

            if (this.screen != null) {
               this.screen.render(graphics, this.fadeProgress);
            }

            // The map screen blends in by fadeProgress out of 500; only when fully shown are icons
            // 5, 7 and 4 drawn.
            if (this.fadeProgress > 0) {
               this.level.renderMapScreen(graphics, 500, this.fadeProgress);
               if (this.fadeProgress == 500) {
                  int rightIcon = 4;
                  int middleIcon = 7;
                  int leftIcon = 5;
                  GameEngine.drawOverlay(graphics, leftIcon, middleIcon, rightIcon);
               }

               if (this.showingMessage) {
                  this.paintOverlay(graphics);
               }

               if (this.showingText) {
                  this.screen.render(graphics, this.fadeProgress);
               }
            } else {
               graphics.setColor(16711680);
               // LevelMap.scale is in 1/1024 units. For example, a scale of 1024 gives a border of
               // 102 px.
               int border = 102 * LevelMap.scale >> 10;
               // The border shows while alertTimer / 125 is odd: 130 gives 1 and is drawn, 260
               // gives 2 and is not, so it is on for 125 of every 250.
               if (this.alertActive && (this.alertTimer / 125 & 1) == 1) {
                  graphics.fillRect(0, 0, 176, border);
                  graphics.fillRect(0, Constants.SCREEN_HEIGHT - border, 176, border);
                  graphics.fillRect(0, 0, border, Constants.SCREEN_HEIGHT);
                  graphics.fillRect(176 - border, 0, border, Constants.SCREEN_HEIGHT);
               }

               // Each arrow's frame advances every 100 of its timer. The bottom arrow sits above
               // the message panel by that panel's height.
               for(int index = 0; index < 4; ++index) {
                  if (this.alerts[index]) {
                     int frame = this.alertTimers[index] / 100;
                     int margin = LevelMap.scale / 2;
                     if (index == 2) {
                        this.sprites.drawAnimated(graphics, 8, frame, margin, 104, 0);
                     } else if (index == 0) {
                        this.sprites.drawAnimated(graphics, 9, frame, 176 - margin, 104, 0);
                     } else if (index == 3) {
                        this.sprites.drawAnimated(graphics, 10, frame, 88, margin, 0);
                     } else if (index == 1) {
                        int panelHeight = this.screen.getHeight();
                        this.sprites.drawAnimated(graphics, 11, frame, 88, Constants.SCREEN_HEIGHT - margin - panelHeight, 0);
                     }
                  }
               }

               // An open message panel takes the icons; otherwise an active weapon shows icon 1 on
               // the right.
               if (this.screen.isShowing()) {
                  int rightIcon = -1;
                  int middleIcon = -1;
                  int leftIcon = 0;
                  GameEngine.drawOverlay(graphics, leftIcon, middleIcon, rightIcon);
               } else if (this.player.activePiece().getWeapon() != null && !this.player.activePiece().getWeapon().isIdle()) {
                  int rightIcon = 1;
                  int middleIcon = -1;
                  int leftIcon = -1;
                  GameEngine.drawOverlay(graphics, leftIcon, middleIcon, rightIcon);
               }

               if (GameEngine.isDebugMode()) {
                  graphics.setColor(16777215);
                  graphics.drawString("FPS = " + GameEngine.getFramesPerSecond(), 0, 32, 0);
               }

            }
         }
      }
   }

   /**
    * This and the two paint helpers below draw nothing before the panel exists or while loading.
    */
   public final void paintOverlay(Graphics graphics) {
      if (this.screen != null && !this.loading) {
         this.screen.renderOverlay(graphics);
      }

   }

   public final void paintSelectionBar(Graphics graphics, int x, int y) {
      if (this.screen != null && !this.loading) {
         this.screen.drawRowHighlight(graphics, x, y);
      }

   }

   public final void paintScrollArrows(Graphics graphics) {
      if (this.screen != null && !this.loading) {
         this.screen.drawArrows(graphics);
      }

   }
}
