/*
 * Runs the hub scene of the game. onKey turns key codes into intents, flags and panel requests;
 * update advances walking, the camera, the lift ride, ambient animation and storage scrolling once
 * per tick; draw paints the frame and also advances most timed effects, such as loading, panel
 * slides, cranes and the dialog reveal. The same mode field picks the branch in all three methods,
 * and only setMode changes it, which also clears the Stage's placeState and storeTransition.
 * Almost all shared UI state lives on gameIns.uiHelper, and the static liftState carries a lift
 * ride from one scene instance to the next. Draw must take loading up to loadProgress 96 before
 * the walking code can run, because the sprites are created only there.
 */
package app.game2;

import static app.game2.MainController.gameIns;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.game.Caption;
import app.game.GameState;
import app.game.Item;
import gfx.Animation;
import util.StringUtil;

/**
 * Main hub scene. onKey, update and draw all branch on mode: 0 loading, 2 walking the hub, 3
 * pause menu, 4 and 5 station entry, 6 bag, 7 storage, 8 shop, 9 and 10 task boards, 11 crafting,
 * 12 saving, 13 to 15 menu sub-panels. Panels open and close through pendingMode and panelOpen
 * rather than by switching mode directly.
 */
public final class MainScene implements J2ME.Scene {
   /**
    * Movement or use intent passed to player.onAction while walking: -1 none, 2 set by KEY_NUM4 or
    * key -3, 3 set by KEY_NUM6 or key -4, 4 a use request that update turns into 5, and 5 set by
    * the stop and lift paths. drawBackground also reads it to speed up the sky planes.
    */
   private int action = -1;
   /**
    * Set by the fire keys when the player stands at a station with no story override. update then
    * plays that station's badge animation and switches to mode 5 once it finishes, or drops the
    * request if the player walks away first.
    */
   private boolean panelRequested;
   /**
    * Changed only through setMode, which also zeroes the Stage's placeState and storeTransition.
    */
   private int mode = 0;
   /**
    * Cached at the start of draw, because the private draw helpers take no Graphics argument and
    * paint with this one.
    */
   private Graphics graphics;
   /**
    * Twenty-three slots filled across the loading steps in draw. Props, panels and labels pick
    * them by fixed index, such as 7 for crates, 13 for the large frame and 20 to 22 for the price
    * box labels.
    */
   private Image[] images;
   private GameState player;
   /**
    * Where the bag panel was opened from: 0 storage, 1 the pause menu, 2 the shop. It picks the
    * mode that closing the bag returns to (7, 3 or 8), and with 2 the fire key sells instead of
    * calling confirm.
    */
   private int bagSource;
   /**
    * Two instances of one pillar animation. The second starts at frame 4 so that neighbouring
    * pillars are out of step, and prop kinds 0 and 1 choose between them.
    */
   private Animation[] pillarSprites;
   private Animation[] machineSprites;
   /**
    * Starting animations for the two machine sprites, used only at load step 62. The second
    * machine is also drawn with transform 2.
    */
   private int[] machineFrames;
   private Animation tableSprite;
   private Animation liftSprite;
   private Animation effectSprite;
   private Animation[] stationSprites;
   private Animation[] planeSprites;
   private Animation[] badgeSprites;
   private Animation floorSprite;
   private Animation hookSprite;
   private Animation weaponSprite;
   private Animation shopSprite;
   private Animation[] nameSprites;
   private Animation blinkSprite;
   /**
    * Index into iconCells and iconOffsets of the shop icon that carries the sparkle. It is read on
    * each shop frame and moves when the sparkle animation finishes.
    */
   private int blinkIndex = 5;
   /**
    * Shop cursor position in pixels. It runs from 42 to 117 across and from 106 to 231 down in
    * 25-pixel cells, which gives the 4 by 6 grid that gridLayout indexes.
    */
   private int cursorX;
   private int cursorY;
   /**
    * Direction of the running shop cursor move as draw mode 8 applies it: 0 none, 1 toward smaller
    * y, 2 toward larger y, 3 toward smaller x, 4 toward larger x.
    */
   private int moveDirection;
   /**
    * Pixels left in the current 25-pixel cursor move. Draw takes 5 off it each frame and ends the
    * move at 0.
    */
   private int moveTimer;
   /**
    * True while a direction key is held in the shop. When a move ends, draw starts another one
    * instead of stopping, and key 1000 clears the flag.
    */
   private boolean moveActive;
   /**
    * Animation of the shared name sprite for each station, by station index.
    */
   private int[] nameAnimations = {4, 3, 2, 0, 1, 5};
   /**
    * Y of each station's name label. The station badge is drawn 20 pixels above it.
    */
   private int[] nameY = {218, 182, 200, 210, 194, 210};
   /**
    * Sky plane {x, y} in screen pixels, not world pixels. Rows 0 and 1 are drawn with
    * planeSprites, and rows 2 and 3 as images[5] and images[6] (image index i + 3).
    */
   private int[][] planePositions = {{0, 60}, {100, 60}, {170, 40}, {30, 40}};
   /**
    * Pixels per frame for each row of planePositions. The sign sets the drift direction and which
    * screen edge the plane wraps at.
    */
   private int[] planeSpeeds = {10, -8, 3, -2};
   /**
    * Each row is {kind, world x, y}. drawProps reads kind as: 0-1 pillar sprite, 2-3 an image of
    * that index, 4 table, 5 weapon rack, 6-7 machine sprite, 8 images[4].
    */
   private int[][] props = {{0, -13, 269}, {1, 296, 269}, {0, 459, 269}, {1, 518, 269}, {0, 577, 269}, {1, 807, 269},
         {3, 51, 265}, {3, 146, 265}, {2, 179, 270}, {2, 224, 270}, {3, 607, 265}, {3, 720, 265}, {3, 954, 265},
         {3, 954, 212}, {3, 989, 265}, {3, 989, 212}, {4, 365, 279}, {4, 880, 279}, {5, 661, 265}, {5, 700, 265},
         {6, 318, 198}, {6, 600, 198}, {7, 782, 198}, {8, 740, 238}};
   /**
    * World {x, y} of the six stations. Index order must match stationSprites, nameSprites,
    * badgeSprites and stationMarks, which all use the station index.
    */
   private int[][] stationPositions = {{33, 268}, {117, 232}, {216, 235}, {368, 274}, {684, 268}, {879, 274}};
   /**
    * Grid cells (column + row * 4) of the shop icons. Entry i draws itemIcons[i] and pairs with
    * iconOffsets[i], so the two arrays must keep the same length.
    */
   private int[] iconCells = {0, 5, 2, 7, 4, 10, 13, 11, 14, 15, 16, 17, 18, 23, 20, 21, 22};
   private int[][] iconOffsets = {{7, 2}, {3, 5}, {5, 2}, {2, 5}, {5, 2}, {1, 2}, {5, 6}, {1, 2}, {0, 1}, {0, 1}, {0, 1}, {0, 1},
         {0, 1}, {0, 10}, {0, 1}, {0, 1}, {8, 1}};
   /**
    * Item id under each shop cell, indexed column + row * 4. A repeated id makes one item span
    * several cells: 6 at indexes 8, 9, 12 and 13 covers a 2 by 2 block. Example: cursor (67, 131)
    * gives (67 - 42) / 25 = 1 and (131 - 106) / 25 = 1, so index 1 + 4 = 5 and item 1.
    */
   private byte[] gridLayout = {0, 1, 2, 3, 4, 1, 5, 3, 6, 6, 5, 7, 6, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 13};
   /**
    * Four ring frames. Each of the 50 ring segments picks one of them through waveFrames, by its
    * wave height.
    */
   private Image[] ringImages;
   /**
    * World x of the lift ring. update treats a player within 20 pixels of it as hoverStation 8,
    * and the idle lift is kept 5 pixels left of it.
    */
   private int ringX = 519;
   private int ringY = 274;
   /**
    * Side task shown on the side task board, 0 to 10. The left and right keys wrap it.
    */
   private int sideTaskId;
   /**
    * Kept for draw's last loading step, which either places the player on the floor or sets up the
    * lift descent.
    */
   private boolean arrivingByLift;
   /**
    * In the shop, this is the item id from gridLayout under the cursor, refreshed every shop
    * frame, and purchaseSelected reads it as an id. In the bag's sell mode, it is an index into
    * player.items taken from cursorIndex.
    */
   private int selectedItem;
   /**
    * Upper bound for quantity in the picker: the owned count or 9, whichever is lower, or 1 for
    * skill books.
    */
   private int maxQuantity;
   /**
    * Storage list scroll request read by update: 0 up, 1 down, -1 none. It stays set until key
    * 1000 clears it, so a held key keeps scrolling.
    */
   private int listDirection;
   /**
    * Ticks to wait before update moves the storage cursor again. Each move sets it to 3, so the
    * list steps on every fourth tick.
    */
   private int scrollDelay = 0;
   /**
    * Station whose badge plays its clearing animation in update. When the animation ends, that
    * station's stationMarks entry is zeroed. -1 when there is none.
    */
   private int clearingStation = -1;
   /**
    * Bounce state of the panel arrows: bobOffset runs from 0 up to 4 and back down, with bobPhase
    * 0 while rising and 1 while falling, one step per drawn frame.
    */
   private int bobPhase;
   private int bobOffset;
   /**
    * Loading bar value from 0 to 100. Draw adds 2 per frame and loads resources at fixed values,
    * and onKey leaves loading only at 100.
    */
   private int loadProgress;
   /**
    * Public so that other code can open the five-entry task popup, which onKey navigates and draw
    * paints over the scene.
    */
   public boolean inTaskMenu;
   /**
    * Highlighted popup entry, 0 to 4. The up and down keys wrap it.
    */
   private byte menuIndex;
   /**
    * Bounce of the popup's side arrows: popupOffset goes from 0 to 3 and back, with popupState 0
    * while rising and 1 while falling.
    */
   private byte popupState;
   private byte popupOffset;
   private Image[] popupImages;
   /**
    * Offset of the panel being opened or closed: 60 is hidden and 0 is in place, changing by 20
    * per frame, so a slide takes three frames. Headers move by this offset and grids by three
    * times it.
    */
   private int panelSlide = 60;
   /**
    * Portrait for the shop or crafting panel. It is loaded on the panel's first drawn frame and
    * cleared when draw applies pendingMode, so each panel loads its own.
    */
   private Image portrait;
   /**
    * Mode to enter once the closing banner is done. Draw applies it only while panelOpen is false,
    * then resets it to -1.
    */
   public int pendingMode = -1;
   /**
    * True while the current panel is shown or sliding in. Setting it false starts the closing
    * slide that comes before the switch to pendingMode.
    */
   public boolean panelOpen;
   /**
    * A nonzero entry draws a badge over the station with that index. markStation sets entries, and
    * the clearing animation in update zeroes them.
    */
   private int[] stationMarks = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * State of the two background cranes, packed as {x0, x1, state0, state1, target0, target1}.
    * drawCrates reads entries i, i + 2 and i + 4 for crane i.
    */
   private int[] cranes = {-100, 960, 0, 0, 240, 720};
   /**
    * Hook y of each crane. It is reset to 0 after a crate has been lifted away.
    */
   private int[] hookY = {0, 0};
   /**
    * Maps a segment's wave height, 0 to 10, to one of the four ringImages.
    */
   private int[] waveFrames = {0, 3, 3, 2, 2, 1, 1, 2, 2, 3, 3};
   /**
    * Wave height per ring segment. It has 60 entries, though drawLift paints only the first 50.
    */
   private int[] waveHeights = new int[60];
   /**
    * The rising wave moves segments waveStart through waveCount - 1. The end of that range grows
    * by two each tick, and the front pair drops back to 0 after passing 10.
    */
   private int waveCount = 2;
   private int waveStart;
   /**
    * Idle ticks between waves. A new wave starts once it passes 50, that is, after 51 ticks.
    */
   private int waveTimer;
   private boolean waveRising = true;
   /**
    * Set when the pause menu hands the display to screen 4 or 6. The next draw puts the player
    * sprite back at savedX, savedY.
    */
   private boolean restorePending;
   private int savedX;
   private int savedY;
   private Random random = new Random();
   /**
    * Walking-mode ticks since the last random ambient change. One change happens every 300 ticks.
    */
   private int animTicks;
   /**
    * Lift ride state shared by all instances: 0 idle, 1 riding up, 2 riding down. Because it is
    * static, a scene built after screen 8 can play the descent.
    */
   private static int liftState;
   /**
    * Bounce after the descent: three 1-pixel steps down and three back up. They sum to zero, so
    * the lift ends where it landed.
    */
   private int[] bounceSteps = {1, 1, 1, -1, -1, -1};
   private int bounceIndex;
   /**
    * Index of the station the player stands at, set on each walking tick: -1 none, 0 to 5 a
    * station, 8 the lift ring.
    */
   private int hoverStation = -1;
   /**
    * Arguments for the bottom banner in walking mode: hoverActive shows it, hoverCommand is 13 at
    * the ring and 0 elsewhere, and hoverText is the label for the hovered spot.
    */
   private boolean hoverActive;
   private int hoverCommand;
   private int hoverText;
   /**
    * Shared 0-to-200 counter for the save bar, the crafting bar and the mode 5 exit check on
    * station 1. Each bar adds 5 per frame, so it fills in 40 frames.
    */
   private int progress;
   /**
    * 0 while the save panel asks its question, 1 once saving runs.
    */
   private int savePhase;
   private int saveChoice;
   /**
    * Position in pulseOffsets for the pulsing arrows of the save panel and the price box. Both of
    * those draw paths advance it.
    */
   private int pulseIndex;
   private int[] pulseOffsets = {0, 0, 1, 1, 2, 2, 1, 1};
   /**
    * Recipe shown in the crafting panel, 0 to 15 with wrap. The recipe's item id is recipeIndex +
    * 17.
    */
   private int recipeIndex;
   /**
    * Centre x and top y of the crafting recipe header.
    */
   private int panelX = 85;
   private int panelY = 100;
   /**
    * Result of the recipe check: 0 not yet checked, 1 every ingredient owned, -1 something
    * missing. setIngredients fills it once per recipe, and setting it back to 0 forces a fresh
    * check.
    */
   private int craftState;
   /**
    * Per ingredient slot, the item id + 1 when the ingredient is owned, or -1 when it is missing
    * or the slot is unused. ingredientCounts holds the amount each slot needs.
    */
   private int[] ingredientIds = new int[3];
   private int[] ingredientCounts = new int[3];
   /**
    * Whether the held task belongs to the board on screen. Draw sets these each frame to choose
    * command 15 over 11 in drawDialog.
    */
   private boolean mainTaskTaken;
   private boolean sideTaskTaken;
   /**
    * True while the quantity picker and price box are open in the bag, storage or shop panel.
    * While it is set, left and right change quantity instead of moving the cursor.
    */
   private boolean selectMode;
   /**
    * Amount in the picker, 1 to maxQuantity. It is reset to 1 each time the picker opens.
    */
   private int quantity = 1;
   /**
    * quantity times the price on show. Only drawPriceBox writes it, so purchases and sales use the
    * value from the last drawn frame.
    */
   private int totalCost;
   /**
    * Images for the crafting overlay's progress and result. They are loaded on the overlay's first
    * frame and dropped when the result is dismissed.
    */
   private Image[] craftImages;
   /**
    * True from the start of a craft until key -7 dismisses the result. While it is set, recipe
    * changes and new crafts are blocked.
    */
   private boolean crafting;
   /**
    * 0 for success, 1 for failure. It is decided when the craft starts, then shown and applied
    * when the bar fills.
    */
   private int craftResult;

   /**
    * arrivingByLift means the player arrives by lift. It starts standing (action 5), and draw sets up
    * the descent once loading reaches frame 96.
    */
   public MainScene(boolean arrivingByLift) {
      GameScreen.hitSide = -1;
      GameScreen.animOffset = 0;
      this.arrivingByLift = arrivingByLift;
      this.player = gameIns.uiHelper.player;
      // Every entry into the hub refills health and energy.
      this.player.health = this.player.maxHealth;
      this.player.energy = this.player.maxEnergy;
      this.player.sprite.setAnimation(0);
      // Camera 0 and screen x 120 put the player at world x 120, which is inside station 1's
      // 20-pixel range (x 117). Screen y 281 is the floor line where the lift descent stops.
      this.player.cameraX = 0;
      this.player.cameraY = 0;
      this.player.screenX = 120;
      this.player.screenY = 281;
      this.player.resetMapSize();
      // Story step 44 starts the hub with a fresh kit: the task is finished, skills and slots are
      // cleared, the bag is emptied, weapon and effect are removed, and station 3 is badged.
      if (gameIns.uiHelper.currentStep == 44) {
         this.player.finishTask();
         // Only reset skillUnlocked[4] when it is not learned. This keeps the array at five entries
         // either way.
         if (gameIns.uiHelper.skillUnlocked[4] == 0) {
            gameIns.uiHelper.skillUnlocked = new int[]{0, 0, 0, 0, 0};
         }

         gameIns.uiHelper.skillSlots = new int[]{-1, -1, -1};
         gameIns.uiHelper.quickKinds = new int[]{-1, -1};
         gameIns.uiHelper.quickSlots = new int[]{-1, -1};
         // items and counts are read by matching index elsewhere in this class, so these vectors
         // are emptied together.
         this.player.items.removeAllElements();
         this.player.counts.removeAllElements();
         this.player.itemSlots.removeAllElements();
         gameIns.uiHelper.upgradeGrid(true);
         this.player.weapon = -1;
         // Only the mark is stored here, because badgeSprites is created later, at load step 52.
         this.markStation(3);
         this.player.activeEffect = -1;
      }

      if (this.arrivingByLift) {
         // The player stands while the descent plays. The lift code in update later sets action
         // back to -1.
         this.action = 5;
         this.player.onAction(this.action);
      }

      // taskStatus holds values whose string form is a number. A state of 2 on the current task
      // badges station 5.
      if (this.player.activeTasks.size() > 0 && Integer.parseInt("" + this.player.taskStatus.elementAt(0)) == 2) {
         this.markStation(5);
      }
   }

   /**
    * Starts a craft only when the last recipe check found every ingredient (craftState 1); any
    * other state does nothing. The ingredients are taken at once, so a failed craft still uses
    * them up, and drawCraftProgress applies the result when the bar fills.
    */
   private void startCraft() {
      // ingredientIds are stored as item id + 1, so useItem gets the id back by subtracting
      // one. A slot of 0 or -1 is skipped.
      if (this.craftState == 1) {
         for (int i = 0; i < 3; ++i) {
            if (this.ingredientIds[i] > 0) {
               // useItem takes one unit per call, so an ingredient count of 3 makes three calls.
               for (int n = 0; n < this.ingredientCounts[i]; ++n) {
                  this.player.useItem(this.ingredientIds[i] - 1, false);
               }
            }
         }

         // crafting makes drawCraftProgress paint the overlay and run progress from 0 to 200.
         this.crafting = true;
         this.progress = 0;
         // recipes above the tenth always succeed, the others fail three times in ten
         if (this.recipeIndex > 9 || Math.abs(this.random.nextInt()) % 10 < 7) {
            // Example: a roll of 4 is below 7, so a recipe with index 3 succeeds, while a roll of
            // 8 falls through and sets craftResult to 1.
            this.craftResult = 0;
            return;
         }

         this.craftResult = 1;
      }
   }

   /**
    * Buys the shop item in selectedItem. Skill books are checked for level and whether already
    * learned, and they charge item.price. Everything else charges totalCost, which drawPriceBox
    * computed as quantity * price on the last frame.
    */
   private void purchaseSelected() {
      // Skill books open the picker with maxQuantity 1, so totalCost equals their price and this
      // money check covers them too.
      if (this.player.money < this.totalCost) {
         gameIns.uiHelper.keepTip = true;
         gameIns.uiHelper.message = "金钱不足！";
      } else {
         // itemTable is keyed by Integer ids, built here from the string form of selectedItem.
         Item item = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("" + this.selectedItem));
         // Ids 10, 11, 12, 14 and 15 are skill books. Each one sets a skillUnlocked slot (4, 1, 2,
         // 3 and 0 in that order) if the level has reached 22, 8, 12, 17 or 5, and stops with a
         // tip when the skill is already learned or the level is too low.
         switch (item.id) {
         case 10:
            if (gameIns.uiHelper.skillUnlocked[4] == 1) {
               gameIns.uiHelper.keepTip = true;
               gameIns.uiHelper.message = "技能已经学会！";
               break;
            }

            if (this.player.level < 22) {
               gameIns.uiHelper.keepTip = true;
               gameIns.uiHelper.message = "级别不够,需要升级到22级！";
               break;
            }

            gameIns.uiHelper.skillUnlocked[4] = 1;
            this.player.money -= item.price;
            break;
         case 11:
            if (gameIns.uiHelper.skillUnlocked[1] == 1) {
               gameIns.uiHelper.keepTip = true;
               gameIns.uiHelper.message = "技能已经学会！";
               break;
            }

            if (this.player.level < 8) {
               gameIns.uiHelper.keepTip = true;
               gameIns.uiHelper.message = "级别不够,需要升级到8级！";
               break;
            }

            gameIns.uiHelper.skillUnlocked[1] = 1;
            this.player.money -= item.price;
            break;
         case 12:
            if (gameIns.uiHelper.skillUnlocked[2] == 1) {
               gameIns.uiHelper.keepTip = true;
               gameIns.uiHelper.message = "技能已经学会！";
               break;
            }

            if (this.player.level < 12) {
               gameIns.uiHelper.keepTip = true;
               gameIns.uiHelper.message = "级别不够,需要升级到12级！";
               break;
            }

            gameIns.uiHelper.skillUnlocked[2] = 1;
            this.player.money -= item.price;
            break;
         case 14:
            if (gameIns.uiHelper.skillUnlocked[3] == 1) {
               gameIns.uiHelper.keepTip = true;
               gameIns.uiHelper.message = "技能已经学会！";
               break;
            }

            if (this.player.level < 17) {
               gameIns.uiHelper.keepTip = true;
               gameIns.uiHelper.message = "级别不够,需要升级到17级！";
               break;
            }

            gameIns.uiHelper.skillUnlocked[3] = 1;
            this.player.money -= item.price;
            break;
         case 15:
            if (gameIns.uiHelper.skillUnlocked[0] == 1) {
               gameIns.uiHelper.keepTip = true;
               gameIns.uiHelper.message = "技能已经学会！";
               break;
            }

            if (this.player.level < 5) {
               gameIns.uiHelper.keepTip = true;
               gameIns.uiHelper.message = "级别不够,需要升级到5级！";
               break;
            }

            gameIns.uiHelper.skillUnlocked[0] = 1;
            this.player.money -= item.price;
            break;
         // Ordinary items are paid for and added to the player, and then the first bag slot that
         // accepts the whole amount is searched for.
         default: {
            this.player.money -= this.totalCost;
            int added = this.player.addItem(item, this.quantity);
            gameIns.uiHelper.keepTip = true;
            gameIns.uiHelper.setCursor(added);
            int slot = 0;
            boolean bagFull = false;
            // Tries each bag slot in turn. Capacity is columns * rows for the current area,
            // which must be at least 1 to index gridSizes.
            while (!gameIns.uiHelper.placeItem(slot, this.quantity)) {
               ++slot;
               // Example: a 4 by 3 area grid gives slots 0 to 11. If none of them accepts the
               // amount, the storage message is shown instead of the bag message.
               if (slot >= gameIns.uiHelper.gridSizes[this.player.area - 1][0] * gameIns.uiHelper.gridSizes[this.player.area - 1][1]) {
                  bagFull = true;
                  gameIns.uiHelper.message = "购买<<" + item.name + ">>成功,背包已满，已放入仓库！";
                  break;
               }
            }

            // bagFull stays false only when the slot search succeeded, and only then is the bag
            // message shown.
            if (!bagFull) {
               gameIns.uiHelper.message = "购买<<" + item.name + ">>成功,已放入背包！";
            }
            break;
         }
         }
      }

      // Clearing items forces the new message to be wrapped again on the next draw.
      gameIns.uiHelper.textLines = null;
      // The picker closes after every attempt, whether it was paid for or refused.
      this.selectMode = false;
   }

   /**
    * Handles one key for the current mode. It mostly sets fields and flags for update and draw to
    * act on, and does no animating itself. Key 1000, which update also sends at story step 143,
    * ends held movement and fast scrolling in the modes that handle it.
    */
   public final void onKey(int key) {
      // While a tip is shown every key is swallowed. Only -5 or KEY_NUM5 dismisses the tip, and
      // textLines is cleared so that the next tip is wrapped again.
      if (gameIns.uiHelper.keepTip) {
         if (key == -5 || key == Canvas.KEY_NUM5) {
            gameIns.uiHelper.keepTip = false;
            gameIns.uiHelper.textLines = null;
         }

         return;
      }

      // During story step 44, keys are ignored outside loading until a dialog is active or the
      // player reaches a station, because update walks the player on its own.
      if (gameIns.uiHelper.currentStep == 44 && !gameIns.uiHelper.dialogActive && this.hoverStation < 0) {
         if (this.mode != 0) {
            return;
         }
      }

      switch (this.mode) {
      case 0:
         // Input is ignored until the loading bar is full (loadProgress reaches 100).
         if (this.loadProgress >= 100) {
            this.setMode(2);
            // Leaving loading calls releaseLoading, then starts music track 0.
            gameIns.uiHelper.releaseLoading();
            gameIns.music.play(0);
         }
         return;
      // Mode 1 takes no keys here.
      case 1:
         return;
      case 2:
         // No walking input is taken while the lift is moving.
         if (liftState == 0) {
            // A talking box takes only the fire keys, and only when it is fully open. The first
            // press reveals the rest at once, and later presses page two lines at a time. Example:
            // with 5 lines, lineIndex goes 0, 2, 4, and because 4 is not below 5 - 2, the next
            // press starts closing.
            if (gameIns.uiHelper.talking) {
               Stage view = gameIns.uiHelper;
               switch (key) {
               case -5:
               case Canvas.KEY_NUM5:
                  if (view.bottomY == 0 && !view.dialogClosing) {
                     if (view.revealWidth < 220) {
                        view.revealLine = 1;
                        view.revealWidth = 240;
                        break;
                     }

                     if (view.revealLine == 1) {
                        if (view.lineIndex < view.messageList.size() - 2) {
                           view.lineIndex += 2;
                           view.revealLine = 0;
                           view.revealWidth = 10;
                           break;
                        }

                        view.dialogClosing = true;
                        view.lineIndex = 0;
                        view.revealLine = 0;
                        view.revealWidth = 50;
                     }
                  }
                  break;
               default:
                  break;
               }

               return;
            }

            // An active story dialog gets every key through the Stage.
            if (gameIns.uiHelper.dialogActive) {
               gameIns.uiHelper.onKeyPressed(key);
               return;
            }

            // In the task popup, the fire keys on entries 0 to 3 start story steps 75 to 78, and
            // entry 4 starts step 79 and closes the popup. Up and down wrap across the five
            // entries.
            if (this.inTaskMenu) {
               switch (key) {
               case -6:
               case -5:
               case Canvas.KEY_NUM5:
                  if (this.menuIndex == 4) {
                     gameIns.uiHelper.dialogActive = true;
                     gameIns.uiHelper.currentStep = 79;
                     this.inTaskMenu = false;
                     break;
                  }

                  if (!gameIns.uiHelper.dialogActive) {
                     gameIns.uiHelper.currentStep = 75 + this.menuIndex;
                     gameIns.uiHelper.dialogActive = true;
                  }
                  break;
               case -2:
               case Canvas.KEY_NUM8:
                  if (this.menuIndex < 4) {
                     this.menuIndex = (byte) (this.menuIndex + 1);
                  } else {
                     this.menuIndex = 0;
                  }
                  break;
               case -1:
               case Canvas.KEY_NUM2:
                  if (this.menuIndex > 0) {
                     this.menuIndex = (byte) (this.menuIndex - 1);
                  } else {
                     this.menuIndex = 4;
                  }
                  break;
               default:
                  break;
               }

               return;
            }

            switch (key) {
            // Key -7 stops the player and opens the pause menu at its first entry.
            case -7:
               this.action = 5;
               this.player.onAction(this.action);
               this.setMode(3);
               gameIns.uiHelper.quickMenuOpen = true;
               gameIns.uiHelper.quickMenuEntry = 0;
               break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
               // Key -6 away from any station hands the display over to screen 12.
               if (this.hoverStation == -1 && key == -6) {
                  gameIns.pendingAction = 1;
                  gameIns.showScreen(12);
                  break;
               }

               // Station index 8 is the lift ring, which is handled in update through action 4.
               if (this.hoverStation >= 0 && this.hoverStation != 8) {
                  if (!gameIns.uiHelper.dialogActive && gameIns.uiHelper.currentStep == 65) {
                     if (this.hoverStation == 4) {
                        gameIns.uiHelper.dialogActive = true;
                        gameIns.mainScene.clearingStation = 4;
                     } else if (this.hoverStation == 2) {
                        if (!gameIns.uiHelper.talking) {
                           gameIns.uiHelper.talking = true;
                           gameIns.uiHelper.dialogId = 1;
                        }
                     } else if (this.hoverStation == 3) {
                        if (!gameIns.uiHelper.talking) {
                           gameIns.uiHelper.talking = true;
                           gameIns.uiHelper.dialogId = 0;
                        }
                     } else if (this.hoverStation == 5) {
                        if (!gameIns.uiHelper.talking) {
                           gameIns.uiHelper.talking = true;
                           gameIns.uiHelper.dialogId = 2;
                        }
                     } else {
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "请先去找艾米丽！";
                     }
                     break;
                  }

                  if (!gameIns.uiHelper.dialogActive && gameIns.uiHelper.currentStep == 87) {
                     if (this.hoverStation == 5) {
                        gameIns.uiHelper.dialogActive = true;
                        gameIns.mainScene.clearingStation = 5;
                     } else if (this.hoverStation == 2) {
                        if (!gameIns.uiHelper.talking) {
                           gameIns.uiHelper.talking = true;
                           gameIns.uiHelper.dialogId = 4;
                        }
                     } else if (this.hoverStation == 3) {
                        if (!gameIns.uiHelper.talking) {
                           gameIns.uiHelper.talking = true;
                           gameIns.uiHelper.dialogId = 3;
                        }
                     } else if (this.hoverStation == 4) {
                        if (!gameIns.uiHelper.talking) {
                           gameIns.uiHelper.talking = true;
                           gameIns.uiHelper.dialogId = 5;
                        }
                     } else {
                        gameIns.uiHelper.keepTip = true;
                        gameIns.uiHelper.message = "请先去找杰拉德！";
                     }
                     break;
                  }

                  if (gameIns.uiHelper.currentStep == 95 && this.hoverStation == 3) {
                     if (!gameIns.uiHelper.talking) {
                        gameIns.uiHelper.talking = true;
                        gameIns.uiHelper.dialogId = 3;
                     }
                     break;
                  }

                  // Normal case: ask update to play the badge animation and then open the
                  // station's panel.
                  this.panelRequested = true;
                  break;
               }

               // action 4 is a request to use whatever is under the player. update turns it into
               // 5 on the next tick.
               this.action = 4;
               break;
            case -4:
            case Canvas.KEY_NUM6:
               this.action = 3;
               break;
            case -3:
            case Canvas.KEY_NUM4:
               this.action = 2;
               break;
            case -2:
               break;
            case -1:
            case Canvas.KEY_NUM2:
               // Keys -1 and KEY_NUM2 restart the ring wave at once, without waiting out
               // waveTimer.
               this.waveRising = true;
               break;
            case 1000:
               // Key 1000 stops walking by setting the standing action.
               this.action = 5;
               break;
            default:
               break;
            }
         }
         return;
      case 3:
         switch (key) {
         // Key -7 first cancels an exit confirmation, and otherwise closes the menu. Draw mode 3
         // then returns to walking once the banner finishes.
         case -7:
            if (gameIns.uiHelper.confirmingExit) {
               gameIns.uiHelper.confirmingExit = false;
            } else if (gameIns.uiHelper.quickMenuOpen) {
               gameIns.uiHelper.quickMenuOpen = false;
            }
            break;
         case -6:
         case -5:
         case Canvas.KEY_NUM5:
            if (gameIns.uiHelper.quickMenuEntry != 0) {
               gameIns.uiHelper.quickMenuSlide = 60;
            }

            switch (gameIns.uiHelper.quickMenuEntry) {
            case 0:
               // Saving from the menu writes at once, without the save panel's progress bar.
               if (gameIns.uiHelper.quickMenuOpen) {
                  this.saveGame();
                  gameIns.uiHelper.message = "保存成功！";
                  gameIns.uiHelper.keepTip = true;
               }
               break;
            case 1:
               // Entries 1, 2 and 4 open the panels of modes 14, 13 and 15 by switching mode at
               // once. The matching pendingMode is replaced with 3 when that panel closes.
               this.panelOpen = true;
               this.pendingMode = 14;
               this.setMode(14);
               gameIns.uiHelper.currentEntry = null;
               break;
            case 2:
               this.panelOpen = true;
               this.pendingMode = 13;
               this.setMode(13);
               break;
            case 3:
               // Screens 4 and 6 take over display. The saved player position is restored by draw
               // via restorePending when this scene draws again.
               this.restorePending = true;
               this.savedX = this.player.sprite.getX();
               this.savedY = this.player.sprite.getY();
               gameIns.pendingAction = 1;
               gameIns.showScreen(4);
               break;
            case 4:
               this.panelOpen = true;
               this.pendingMode = 15;
               this.setMode(15);
               gameIns.uiHelper.menuLevel = 0;
               break;
            case 5:
               this.restorePending = true;
               this.savedX = this.player.sprite.getX();
               this.savedY = this.player.sprite.getY();
               gameIns.pendingAction = 1;
               gameIns.showScreen(6);
               break;
            case 6:
               // Entry 6 opens the bag with bagSource 1, so closing it returns to the pause menu.
               this.bagSource = 1;
               this.panelOpen = true;
               this.pendingMode = 6;
               this.setMode(6);
               gameIns.uiHelper.placing = false;
               gameIns.uiHelper.menuOpen = false;
               break;
            case 7:
               // Exit needs two presses: the first sets confirmingExit, the second stops the music
               // player and releases Stage resources.
               if (gameIns.uiHelper.confirmingExit) {
                  gameIns.uiHelper.confirmingExit = false;
                  gameIns.music.stop();
                  gameIns.uiHelper.reset();
                  gameIns.showScreen(3);
                  break;
               }

               gameIns.uiHelper.confirmingExit = true;
               break;
            default:
               break;
            }
            break;
         case -4:
         case Canvas.KEY_NUM6:
            // The arrow keys queue a menu move in pendingMove (0 for KEY_NUM2, 1 for KEY_NUM8, 2
            // for KEY_NUM4, 3 for KEY_NUM6), except while the exit question is shown.
            if (!gameIns.uiHelper.confirmingExit) {
               gameIns.uiHelper.pendingMove = 3;
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if (!gameIns.uiHelper.confirmingExit) {
               gameIns.uiHelper.pendingMove = 2;
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            if (!gameIns.uiHelper.confirmingExit) {
               gameIns.uiHelper.pendingMove = 1;
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            if (!gameIns.uiHelper.confirmingExit) {
               gameIns.uiHelper.pendingMove = 0;
            }
            break;
         default:
            break;
         }
         return;
      case 4:
         switch (key) {
         // Mode 4: key -7 goes back to walking, and key -6 enters the station through mode 5.
         case -7:
            this.setMode(2);
            break;
         case -6:
            this.setMode(5);
            break;
         default:
            break;
         }
         return;
      case 5:
         switch (key) {
         case -7:
            // On station 1, leaving waits for progress to reach 200.
            if (this.hoverStation == 1 && this.progress < 200) {
               break;
            }

            this.setMode(2);
            break;
         default:
            break;
         }
         return;
      case 6:
         // No bag keys are taken while bagShift is non-zero, that is, while the bag slides to or
         // from storage.
         if (gameIns.uiHelper.bagShift == 0) {
            switch (key) {
            case -7:
               // Key -7 backs out one layer at a time: first the picker, then the Stage's menu,
               // then the bag itself, which queues the mode given by bagSource.
               if (this.selectMode) {
                  this.selectMode = false;
                  break;
               }

               if (!gameIns.uiHelper.moving) {
                  if (gameIns.uiHelper.menuOpen) {
                     gameIns.uiHelper.menuOpen = false;
                     break;
                  }

                  switch (this.bagSource) {
                  case 0:
                     this.panelOpen = false;
                     this.pendingMode = 7;
                     break;
                  case 1:
                     this.panelOpen = false;
                     this.pendingMode = 3;
                     break;
                  case 2:
                     this.panelOpen = false;
                     this.pendingMode = 8;
                     break;
                  default:
                     break;
                  }
               }
               break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
               // On the shop's sell tab, fire first picks an amount, then sells it. The sale is
               // credited with totalCost, which uses half the item price as drawn by draw mode 6.
               if (this.bagSource == 2) {
                  if (this.selectMode) {
                     // sell the chosen amount back from the bag
                     int owned;
                     // Selling the whole stack removes the entry with repeated useItem calls.
                     // Otherwise only the count string is lowered.
                     if ((owned = Integer.parseInt("" + this.player.counts.elementAt(this.selectedItem))) == this.quantity) {
                        for (int i = 0; i < this.quantity; ++i) {
                           this.player.useItem(((Item) this.player.items.elementAt(this.selectedItem)).id, false);
                        }
                     } else {
                        this.player.counts.setElementAt("" + (owned - this.quantity), this.selectedItem);
                     }

                     // Here totalCost is quantity times half the price, as computed by
                     // drawPriceBox in draw mode 6. Example: selling 3 of an item priced 40 pays 3
                     // * 20 = 60.
                     this.player.money += this.totalCost;
                     this.selectMode = false;
                     break;
                  }

                  // The picker opens on the stack under cursorIndex, only when itemSlots is not
                  // empty. The cap keeps quantity at no more than 9 or the owned count.
                  if (this.player.itemSlots.size() > 0) {
                     this.selectMode = true;
                     this.quantity = 1;
                     this.selectedItem = gameIns.uiHelper.cursorIndex;
                     this.maxQuantity = Integer.parseInt("" + this.player.counts.elementAt(this.selectedItem));
                     if (this.maxQuantity > 9) {
                        this.maxQuantity = 9;
                     }
                  }
                  break;
               }

               // Outside the shop, the Stage handles confirm for the selected slot.
               gameIns.uiHelper.confirm();
               break;
            case -4:
            case Canvas.KEY_NUM6:
               if (this.selectMode) {
                  // Left and right clamp between 1 and maxQuantity here. The storage and shop panels
                  // wrap around instead.
                  if (this.quantity < this.maxQuantity) {
                     ++this.quantity;
                  }
                  break;
               }

               gameIns.uiHelper.moveRight();
               break;
            case -3:
            case Canvas.KEY_NUM4:
               if (this.selectMode) {
                  if (this.quantity > 1) {
                     --this.quantity;
                  }
                  break;
               }

               gameIns.uiHelper.moveLeft();
               break;
            case -2:
            case Canvas.KEY_NUM8:
               if (!this.selectMode) {
                  gameIns.uiHelper.moveDown();
               }
               break;
            case -1:
            case Canvas.KEY_NUM2:
               if (!this.selectMode) {
                  gameIns.uiHelper.moveUp();
               }
               break;
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
               // KEY_POUND and KEY_STAR set scrollSpeed to 5, and key 1000 sets it back to 2.
               gameIns.uiHelper.scrollSpeed = 5;
               break;
            case Canvas.KEY_NUM0:
               // KEY_NUM0 first closes an open picker. Otherwise, and only when the bag came from
               // storage, it starts the slide from the bag to storage.
               if (!gameIns.uiHelper.moving) {
                  if (this.selectMode) {
                     this.selectMode = false;
                     break;
                  }

                  // '0' swaps to storage only when the bag was opened from storage (bagSource 0).
                  // The slide is run by update.
                  if (this.bagSource == 0) {
                     gameIns.uiHelper.placeState = 1;
                     gameIns.uiHelper.placing = false;
                  }
               }
               break;
            case 1000:
               gameIns.uiHelper.scrollSpeed = 2;
               break;
            default:
               break;
            }
         }
         return;
      case 7:
         // Storage ignores keys while its slide offset is non-zero.
         if (gameIns.uiHelper.storageShift == 0) {
            switch (key) {
            case -7:
               if (this.selectMode) {
                  this.selectMode = false;
                  break;
               }

               this.panelOpen = false;
               this.pendingMode = 2;
               break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
               // The first fire opens the picker for the highlighted stored stack, capped at 9.
               // The second fire closes it and hands the amount to the Stage's placing routine
               // with storeTransition 1, which also makes update slide storage out toward the bag.
               if (this.player.storedItems.size() > 0) {
                  if (!this.selectMode) {
                     this.selectMode = true;
                     this.quantity = 1;
                     this.maxQuantity = Integer.parseInt("" + this.player.storedCounts.elementAt(gameIns.uiHelper.storageCursor));
                     if (this.maxQuantity > 9) {
                        this.maxQuantity = 9;
                     }
                     break;
                  }

                  this.selectMode = false;
                  // The actual move is done elsewhere when storeTransition is 1 and placing
                  // is set.
                  gameIns.uiHelper.placeCount = this.quantity;
                  gameIns.uiHelper.storeTransition = 1;
                  gameIns.uiHelper.currentCell = 0;
                  gameIns.uiHelper.placing = true;
               }
               break;
            case -4:
            case Canvas.KEY_NUM6:
               if (this.selectMode) {
                  if (this.quantity < this.maxQuantity) {
                     ++this.quantity;
                  } else {
                     this.quantity = 1;
                  }
               }
               break;
            case -3:
            case Canvas.KEY_NUM4:
               if (this.selectMode) {
                  if (this.quantity > 1) {
                     --this.quantity;
                  } else {
                     this.quantity = this.maxQuantity;
                  }
               }
               break;
            case -2:
            case Canvas.KEY_NUM8:
               // Up and down only record a direction. update moves the cursor with a delay, so a
               // held key repeats.
               if (!this.selectMode) {
                  this.listDirection = 1;
               }
               break;
            case -1:
            case Canvas.KEY_NUM2:
               if (!this.selectMode) {
                  this.listDirection = 0;
               }
               break;
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
               if (!this.selectMode) {
                  gameIns.uiHelper.scrollSpeed = 5;
               }
               break;
            // KEY_NUM0 starts the slide back to the bag without moving any item.
            case Canvas.KEY_NUM0:
               if (!this.selectMode) {
                  gameIns.uiHelper.storeTransition = 1;
               }
               break;
            case 1000:
               // Key 1000 ends list scrolling and fast scroll.
               this.listDirection = -1;
               gameIns.uiHelper.scrollSpeed = 2;
               break;
            default:
               break;
            }
         }
         return;
      case 8:
         switch (key) {
         case -7:
            if (this.selectMode) {
               this.selectMode = false;
               break;
            }

            this.panelOpen = false;
            this.pendingMode = 2;
            break;
         case -6:
         case -5:
         case Canvas.KEY_NUM5:
            if (!this.selectMode) {
               // Cell index from the cursor pixels, as in draw mode 8. The item id decides the
               // picker limit.
               byte itemId = this.gridLayout[(this.cursorX - 42) / 25 + ((this.cursorY - 106) / 25 << 2)];
               // skill books can only be bought one at a time
               if (itemId != 10 && itemId != 11 && itemId != 12 && itemId != 14 && itemId != 15) {
                  this.maxQuantity = 9;
               } else {
                  this.maxQuantity = 1;
               }

               this.quantity = 1;
               this.selectMode = true;
               break;
            }

            // The second fire buys quantity items at the totalCost drawn on the last frame.
            this.purchaseSelected();
            break;
         case -4:
         case Canvas.KEY_NUM6:
            if (this.selectMode) {
               if (this.quantity < this.maxQuantity) {
                  ++this.quantity;
               } else {
                  this.quantity = 1;
               }
               break;
            }

            // Starts a 25-pixel cursor move (five 5-pixel steps), which draw mode 8 carries out.
            // Only one move runs at a time.
            if (this.moveDirection == 0) {
               this.moveActive = true;
               this.moveDirection = 4;
               this.moveTimer = 25;
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if (this.selectMode) {
               if (this.quantity > 1) {
                  --this.quantity;
               } else {
                  this.quantity = this.maxQuantity;
               }
               break;
            }

            if (this.moveDirection == 0) {
               this.moveActive = true;
               this.moveDirection = 3;
               this.moveTimer = 25;
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            // Up and down start a move only outside the picker. Inside it they do nothing.
            if (!this.selectMode && this.moveDirection == 0) {
               this.moveActive = true;
               this.moveDirection = 2;
               this.moveTimer = 25;
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            if (!this.selectMode && this.moveDirection == 0) {
               this.moveActive = true;
               this.moveDirection = 1;
               this.moveTimer = 25;
            }
            break;
         case Canvas.KEY_POUND:
         case Canvas.KEY_STAR:
            gameIns.uiHelper.scrollSpeed = 5;
            break;
         case Canvas.KEY_NUM0:
            // KEY_NUM0 opens the bag for selling, and closing the bag returns to the shop.
            this.bagSource = 2;
            this.panelOpen = true;
            this.pendingMode = 6;
            this.setMode(6);
            gameIns.uiHelper.placing = false;
            break;
         case 1000:
            // Key 1000 lets the running cursor move finish and stops further repeats.
            this.moveActive = false;
            gameIns.uiHelper.scrollSpeed = 2;
            break;
         default:
            break;
         }
         return;
      case 9:
         switch (key) {
         case -7:
            // Both boards close through pendingMode 2, back to walking.
            this.panelOpen = false;
            this.pendingMode = 2;
            break;
         case -6:
            // Key -6 either hands in the held task or takes the chapter's main task. Only one task
            // can be held at a time.
            if (this.player.activeTasks.size() > 0) {
               Item task = (Caption) this.player.activeTasks.elementAt(0);
               // Main task ids are chapter + 13. The current task can be handed in only if it is
               // that main task; ids of 12 or less are side tasks.
               if (this.player.chapter + 13 == task.id && task.id > 12) {
                  this.player.finishTask();
               } else {
                  gameIns.uiHelper.keepTip = true;
                  gameIns.uiHelper.message = "有任务在身，不能领取多个任务！";
               }
            } else if (this.boardTaskCount() > 0) {
               this.player.acceptTask(this.player.chapter + 13);
               gameIns.uiHelper.keepTip = true;
               gameIns.uiHelper.message = "任务领取成功，未提交任务保存并退出后该任务将从新开始！";
               // At story step 95, taking the task also closes the board and lets the story dialog
               // continue.
               if (!gameIns.uiHelper.dialogActive && gameIns.uiHelper.currentStep == 95) {
                  this.panelOpen = false;
                  this.pendingMode = 2;
                  gameIns.uiHelper.dialogActive = true;
               }

               // Main task 16 also starts a goal counter of 20.
               if (((Caption) this.player.activeTasks.elementAt(0)).id == 16) {
                  gameIns.uiHelper.taskProgress = 0;
                  gameIns.uiHelper.taskGoal = 20;
               }
            }

            gameIns.uiHelper.currentEntry = null;
            break;
         case Canvas.KEY_POUND:
         case Canvas.KEY_STAR:
            gameIns.uiHelper.scrollSpeed = 5;
            break;
         case 1000:
            gameIns.uiHelper.scrollSpeed = 2;
            break;
         default:
            break;
         }
         return;
      case 10:
         switch (key) {
         case -7:
            this.panelOpen = false;
            this.pendingMode = 2;
            break;
         case -6:
            if (this.player.activeTasks.size() > 0) {
               Item task = (Caption) this.player.activeTasks.elementAt(0);
               // Side tasks are ids 0..10, picked with sideTaskId. Only the one shown can be handed
               // in.
               if (this.sideTaskId == task.id && task.id < 11) {
                  this.player.finishTask();
               } else {
                  gameIns.uiHelper.keepTip = true;
                  gameIns.uiHelper.message = "有任务在身，不能领取多个任务！";
               }
            } else {
               // Lookup of the side task on show. An entry must exist in taskTable for every id
               // from 0 to 10.
               Caption task = (Caption) gameIns.uiHelper.taskTable.get(Integer.valueOf("" + this.sideTaskId));
               // A side task unlocks once chapter has passed its requiredMainTask. The refusal
               // names the main task with id requiredMainTask + 13.
               if (this.player.chapter > task.requiredMainTask) {
                  this.player.acceptTask(this.sideTaskId);
                  gameIns.uiHelper.keepTip = true;
                  gameIns.uiHelper.message = "任务领取成功，未提交任务保存并退出后该任务将从新开始！";
                  // Side tasks with counters start from 0 toward a goal: id 0 needs 20, 1 needs
                  // 30, 4 needs 50, 6 needs 20, 7 needs 100, 8 needs 20, 9 needs 1 and 10 needs 7.
                  // Ids 2, 3 and 5 leave the counters as they were.
                  if (task.id == 0) {
                     gameIns.uiHelper.taskProgress = 0;
                     gameIns.uiHelper.taskGoal = 20;
                  } else if (task.id == 1) {
                     gameIns.uiHelper.taskProgress = 0;
                     gameIns.uiHelper.taskGoal = 30;
                  } else if (task.id == 4) {
                     gameIns.uiHelper.taskProgress = 0;
                     gameIns.uiHelper.taskGoal = 50;
                  } else if (task.id == 6) {
                     gameIns.uiHelper.taskProgress = 0;
                     gameIns.uiHelper.taskGoal = 20;
                  } else if (task.id == 7) {
                     gameIns.uiHelper.taskProgress = 0;
                     gameIns.uiHelper.taskGoal = 100;
                  } else if (task.id == 8) {
                     gameIns.uiHelper.taskProgress = 0;
                     gameIns.uiHelper.taskGoal = 20;
                  } else if (task.id == 9) {
                     gameIns.uiHelper.taskProgress = 0;
                     gameIns.uiHelper.taskGoal = 1;
                  } else if (task.id == 10) {
                     gameIns.uiHelper.taskProgress = 0;
                     gameIns.uiHelper.taskGoal = 7;
                  }
               } else {
                  gameIns.uiHelper.keepTip = true;
                  // Example: requiredMainTask 2 makes the refusal name the task with id 15.
                  Item previous = (Caption) gameIns.uiHelper.taskTable.get(Integer.valueOf("" + (task.requiredMainTask + 13)));
                  gameIns.uiHelper.message = "必须完成" + previous.name + "主线任务，才可以领取该任务！";
               }
            }

            gameIns.uiHelper.currentEntry = null;
            break;
         case -4:
         case Canvas.KEY_NUM6:
            // sideTaskId wraps within 0..10, the range of side task ids.
            if (this.sideTaskId < 10) {
               ++this.sideTaskId;
            } else {
               this.sideTaskId = 0;
            }

            gameIns.uiHelper.currentEntry = null;
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if (this.sideTaskId > 0) {
               --this.sideTaskId;
            } else {
               this.sideTaskId = 10;
            }

            gameIns.uiHelper.currentEntry = null;
            break;
         case Canvas.KEY_POUND:
         case Canvas.KEY_STAR:
            gameIns.uiHelper.scrollSpeed = 5;
            break;
         case 1000:
            gameIns.uiHelper.scrollSpeed = 2;
            break;
         default:
            break;
         }
         return;
      case 11:
         switch (key) {
         case -7:
            // While crafting, key -7 only dismisses a finished result (progress 200). It resets
            // the bar and drops the result images.
            if (this.crafting) {
               if (this.progress >= 200) {
                  this.crafting = false;
                  this.progress = 0;
                  this.craftImages = null;
               }
               break;
            }

            // Leaving clears craftState, so the next visit checks the recipe again.
            this.panelOpen = false;
            this.pendingMode = 2;
            this.craftState = 0;
            break;
         case -6:
            if (!this.crafting) {
               this.startCraft();
            }
            break;
         case -4:
         case Canvas.KEY_NUM6:
            if (!this.crafting) {
               // Changing recipe resets craftState, so drawRecipe checks the new recipe on the
               // next frame, and the description scroll restarts.
               if (this.recipeIndex < 15) {
                  ++this.recipeIndex;
               } else {
                  this.recipeIndex = 0;
               }

               gameIns.uiHelper.scrollTextWidth = -1;
               this.craftState = 0;
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if (!this.crafting) {
               if (this.recipeIndex > 0) {
                  --this.recipeIndex;
               } else {
                  this.recipeIndex = 15;
               }

               gameIns.uiHelper.scrollTextWidth = -1;
               this.craftState = 0;
            }
            break;
         case Canvas.KEY_POUND:
         case Canvas.KEY_STAR:
            if (!this.crafting) {
               gameIns.uiHelper.scrollSpeed = 5;
            }
            break;
         case 1000:
            if (!this.crafting) {
               gameIns.uiHelper.scrollSpeed = 2;
            }
            break;
         default:
            break;
         }
         return;
      case 12:
         switch (key) {
         case -7:
            // While saving runs, key -7 is ignored until progress reaches 200.
            if (this.savePhase != 0 && this.progress != 200) {
               break;
            }

            this.panelOpen = false;
            this.pendingMode = 2;
            return;
         case -6:
            if (this.savePhase == 0) {
               // saveChoice 0 is yes (start saving), 1 is no (close). Left and right just toggle
               // between them.
               if (this.saveChoice == 0) {
                  this.savePhase = 1;
                  return;
               }

               this.panelOpen = false;
               this.pendingMode = 2;
               return;
            }

            if (this.progress == 200) {
               this.panelOpen = false;
               this.pendingMode = 2;
               return;
            }
            break;
         case -4:
         case Canvas.KEY_NUM6:
            // Left and right both flip saveChoice between 0 and 1.
            if (this.savePhase == 0) {
               if (this.saveChoice == 1) {
                  this.saveChoice = 0;
                  return;
               }

               this.saveChoice = 1;
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if (this.savePhase == 0) {
               if (this.saveChoice == 1) {
                  this.saveChoice = 0;
                  return;
               }

               this.saveChoice = 1;
               return;
            }
            break;
         default:
            break;
         }
         return;
      case 13:
         switch (key) {
         case -7:
            // Panels opened from the pause menu return to mode 3.
            this.panelOpen = false;
            this.pendingMode = 3;
            break;
         case -4:
         case Canvas.KEY_NUM6:
            gameIns.uiHelper.toggleTab();
            break;
         case -3:
         case Canvas.KEY_NUM4:
            gameIns.uiHelper.toggleTab();
            break;
         default:
            break;
         }
         return;
      case 14:
         switch (key) {
         case -7:
            this.panelOpen = false;
            this.pendingMode = 3;
            break;
         default:
            break;
         }
         return;
      case 15:
         switch (key) {
         case -7:
            this.panelOpen = false;
            this.pendingMode = 3;
            break;
         case -5:
         case Canvas.KEY_NUM5:
            // The skill panel passes the fire and direction keys to the Stage: -4 and -2 select
            // the next entry, -3 and -1 the previous one.
            gameIns.uiHelper.confirmSelection();
            break;
         case -4:
         case -2:
         case Canvas.KEY_NUM6:
         case Canvas.KEY_NUM8:
            gameIns.uiHelper.selectNext();
            break;
         case -3:
         case -1:
         case Canvas.KEY_NUM2:
         case Canvas.KEY_NUM4:
            gameIns.uiHelper.selectPrevious();
            break;
         case Canvas.KEY_POUND:
         case Canvas.KEY_STAR:
            gameIns.uiHelper.scrollSpeed = 5;
            break;
         case 1000:
            gameIns.uiHelper.scrollSpeed = 2;
            break;
         default:
            break;
         }
         return;
      default:
         break;
      }
   }

   /**
    * One game tick. Outside loading it first updates the player. In walking mode it then advances
    * the sprites, moves the player and camera, picks hoverStation, runs the lift ride and the
    * badge animations. Modes 6 and 7 run the bag and storage slides and storage scrolling, and
    * other modes get only player.update.
    */
   public final void update() {
      if (this.mode == 0) {
         return;
      }

      this.player.update();
      // In the story-44 opening the player, brought down by the lift, walks left on their own
      // until standing at station 3, which then starts the story.
      if (gameIns.uiHelper.currentStep == 44 && !gameIns.uiHelper.dialogActive) {
         // hoverStation here still holds the previous tick's value, because it is recomputed later
         // in this method.
         if (this.hoverStation != 3 && liftState == 0) {
            this.action = 2;
         } else if (this.hoverStation == 3) {
            this.action = 5;
            gameIns.uiHelper.dialogActive = true;
            gameIns.mainScene.clearingStation = 3;
         }
      }

      switch (this.mode) {
      case 2: {
         // Most walking-mode sprites advance one frame per tick here, while draw only positions
         // and paints them.
         this.player.sprite.update();
         for (int i = 0; i < this.pillarSprites.length; ++i) {
            this.pillarSprites[i].update();
         }

         for (int i = 0; i < this.stationSprites.length; ++i) {
            this.stationSprites[i].update();
         }

         for (int i = 0; i < this.machineSprites.length; ++i) {
            this.machineSprites[i].update();
         }

         this.tableSprite.update();
         this.liftSprite.update();
         this.effectSprite.update();
         for (int i = 0; i < this.planeSprites.length; ++i) {
            this.planeSprites[i].update();
         }

         for (int i = 0; i < this.badgeSprites.length; ++i) {
            this.badgeSprites[i].update();
         }

         this.floorSprite.update();
         this.hookSprite.update();
         this.shopSprite.update();
         gameIns.uiHelper.selectorSprite.update();
         for (int i = 0; i < this.nameSprites.length; ++i) {
            this.nameSprites[i].update();
         }

         if (this.action >= 0) {
            // screenX is the player's screen x and cameraX the camera offset, so the world x is
            // their sum. Moving right raises screen x up to 120, then scrolls the camera until it
            // nears the map end, then lets the player walk on to within 20 pixels of it.
            this.player.onAction(this.action);
            // the player walks until the screen edge, then the map scrolls instead
            int steps = Math.abs(this.player.velocity);
            // Example: velocity 3 moves three single pixels. On a 1000-pixel map (mapColumns *
            // tileWidth), screenX first grows to 120, then cameraX runs to 760, and then screenX
            // goes on to 220, where world x 980 stops further steps. Moving left reverses this:
            // screenX falls back to 120, then the camera to 0, then screenX down to 20.
            while (steps > 0) {
               if (steps > 0) {
                  if (this.player.velocity > 0) {
                     if (this.player.screenX < 120) {
                        ++this.player.screenX;
                     } else if (this.player.cameraX + this.player.screenX < this.player.mapColumns * this.player.tileWidth - 20) {
                        if (this.player.cameraX < this.player.mapColumns * this.player.tileWidth - 240) {
                           ++this.player.cameraX;
                        } else {
                           ++this.player.screenX;
                        }
                     }
                  } else if (this.player.screenX > 120) {
                     --this.player.screenX;
                  } else if (this.player.cameraX > 0) {
                     --this.player.cameraX;
                  } else if (this.player.screenX > 20) {
                     --this.player.screenX;
                  }

                  --steps;
               }

               this.player.sprite.setPosition(this.player.screenX, this.player.screenY);
            }
         }

         ++this.animTicks;
         // Every 300 walking ticks, one of four ambient changes happens at random: a new animation
         // for machine 0 or for machine 1, the effect sprite toggled, or a new table animation.
         if (this.animTicks >= 300) {
            switch (Math.abs(this.random.nextInt() % 4)) {
            case 0: {
               int previous = this.machineSprites[0].getState();
               this.machineSprites[0].setAnimation(Math.abs(this.random.nextInt() % 3));
               // If the random pick repeats the current animation, the next one mod 3 is used
               // instead, so the change is visible. Example: previous 2 and pick 2 give 0.
               if (this.machineSprites[0].getState() == previous) {
                  this.machineSprites[0].setAnimation((previous + 1) % 3);
               }
               break;
            }
            case 1: {
               int previous = this.machineSprites[1].getState();
               this.machineSprites[1].setAnimationTransform(Math.abs(this.random.nextInt() % 3), 2);
               if (this.machineSprites[1].getState() == previous) {
                  this.machineSprites[1].setAnimationTransform((previous + 1) % 3, 2);
               }
               break;
            }
            case 2:
               if (this.effectSprite.isActive()) {
                  this.effectSprite.setActive(false);
                  break;
               }

               this.effectSprite.setActive(true);
               break;
            case 3:
               this.tableSprite.setAnimation(Math.abs(this.random.nextInt() % 2));
               break;
            default:
               break;
            }

            this.animTicks = 0;
         }

         // Recomputed each tick: the first station whose x is within 20 pixels (exclusive) wins,
         // and the ring overrides any station. Example: world x 130 lies between 97 and 137, so it
         // is station 1.
         this.hoverStation = -1;
         for (int i = 0; i < this.stationPositions.length; ++i) {
            if (this.player.cameraX + this.player.screenX > this.stationPositions[i][0] - 20 && this.player.cameraX + this.player.screenX < this.stationPositions[i][0] + 20) {
               this.hoverStation = i;
               break;
            }
         }

         if (this.player.cameraX + this.player.screenX > this.ringX - 20 && this.player.cameraX + this.player.screenX < this.ringX + 20) {
            this.hoverStation = 8;
         }

         if (this.hoverStation == 4 && !gameIns.uiHelper.dialogActive && gameIns.uiHelper.currentStep == 143) {
            // At story step 143, reaching station 4 stops the player through key 1000 and starts
            // the dialog.
            this.onKey(1000);
            gameIns.uiHelper.dialogActive = true;
         }

         // A use request is consumed here and the player stands. At the ring the lift starts,
         // unless the story is before step 96 with no dialog active, in which case a tip chosen by
         // the step is shown instead.
         if (liftState == 0 && this.action == 4) {
            this.action = 5;
            if (this.hoverStation == 8) {
               if (!gameIns.uiHelper.dialogActive && gameIns.uiHelper.currentStep < 96) {
                  gameIns.uiHelper.keepTip = true;
                  if (gameIns.uiHelper.currentStep == 65) {
                     gameIns.uiHelper.message = "请先去找艾米丽！";
                  } else if (gameIns.uiHelper.currentStep == 87) {
                     gameIns.uiHelper.message = "请先去找杰拉德";
                  } else {
                     gameIns.uiHelper.message = "请先在杰拉德那里领取任务";
                  }
               } else {
                  liftState = 1;
                  this.liftSprite.setAnimation(1);
               }
            }
         }

         // lift ride: 1 goes up and leaves the scene, 2 comes back down
         if (liftState == 1) {
            // Ride up: when animation 1 ends, lift and player drop slightly and animation 2 plays.
            // When animation 2 ends they drop 2 more and animation 3 is set. After that, whenever
            // animation 3 reports finished, both rise 4 pixels.
            if (this.liftSprite.getState() == 1 && this.liftSprite.finished) {
               this.player.sprite.setY(this.player.sprite.getY() + 2);
               this.liftSprite.setY(this.liftSprite.getY() + 1);
               this.liftSprite.setAnimation(2);
            } else if (this.liftSprite.finished) {
               if (this.liftSprite.getState() == 2) {
                  this.player.sprite.setY(this.player.sprite.getY() + 2);
                  this.liftSprite.setY(this.liftSprite.getY() + 2);
               } else {
                  this.liftSprite.setY(this.liftSprite.getY() - 4);
                  this.player.sprite.setY(this.player.sprite.getY() - 4);
               }

               this.liftSprite.setAnimation(3);
            }

            // Once the player is near the top of the screen, the ride is handed to screen 8. The
            // story step is kept in returnStep, and liftState 2 makes the return trip play when
            // this scene runs again.
            if (this.player.sprite.getY() < 6) {
               liftState = 2;
               gameIns.music.stop();
               gameIns.uiHelper.returnStep = gameIns.uiHelper.currentStep;
               gameIns.showScreen(8);
               // Reset so that the descent bounce starts from its first step.
               this.bounceIndex = 0;
            }
         } else if (liftState == 2) {
            // Descent: 4 pixels per tick down to the floor (player.screenY), then the six-step
            // bounce, then animation 4, after which the lift is idle again.
            if (this.player.sprite.getY() < this.player.screenY) {
               this.player.sprite.setY(this.player.sprite.getY() + 4);
               this.liftSprite.setY(this.liftSprite.getY() + 4);
            } else if (this.bounceIndex < this.bounceSteps.length) {
               this.player.sprite.setY(this.player.sprite.getY() + this.bounceSteps[this.bounceIndex]);
               this.liftSprite.setY(this.liftSprite.getY() + this.bounceSteps[this.bounceIndex]);
               ++this.bounceIndex;
            } else {
               this.liftSprite.setAnimation(4);
               if (this.liftSprite.finished) {
                  this.liftSprite.setAnimation(0);
                  liftState = 0;
                  this.action = -1;
               }
            }
         }

         // Clearing a badge takes priority over a pending panel request, and break leaves the mode
         // switch and ends the tick.
         if (this.clearingStation >= 0) {
            this.badgeSprites[this.clearingStation].setAnimation(1);
            if (this.badgeSprites[this.clearingStation].finished) {
               this.stationMarks[this.clearingStation] = 0;
               this.badgeSprites[this.clearingStation].setFrame(0);
               this.clearingStation = -1;
               break;
            }
         } else if (this.panelRequested) {
            // Walking off the station before its badge ends drops the request.
            if (this.hoverStation < 0 || this.hoverStation >= this.badgeSprites.length) {
               this.panelRequested = false;
               return;
            }

            // The badge plays animation 1 before the panel opens. When it finishes, the station
            // also becomes clearingStation, so its mark is cleared the next time walking mode
            // runs, because mode 5 skips this code.
            this.badgeSprites[this.hoverStation].setAnimation(1);
            if (this.badgeSprites[this.hoverStation].finished) {
               this.panelRequested = false;
               this.badgeSprites[this.hoverStation].setAnimation(0);
               this.clearingStation = this.hoverStation;
               this.setMode(5);
            }
         }
         return;
      }
      case 6:
         // placeState 1 slides the bag out by 30 per tick, and at 210 (seven ticks) storage takes
         // over from -210. Other non-zero states slide the bag back toward 0. storeTransition has
         // to be set after setMode, because setMode zeroes it.
         if (gameIns.uiHelper.placeState != 0) {
            if (gameIns.uiHelper.placeState == 1) {
               if (gameIns.uiHelper.bagShift < 210) {
                  gameIns.uiHelper.bagShift += 30;
                  return;
               }

               this.setMode(7);
               gameIns.uiHelper.bagShift = 0;
               gameIns.uiHelper.storageShift = -210;
               gameIns.uiHelper.storeTransition = 2;
               return;
            }

            if (gameIns.uiHelper.bagShift != 0) {
               gameIns.uiHelper.bagShift -= 30;
            }
         }
         break;
      case 7: {
         // storeTransition 1 slides storage out to -210 and then hands over to the bag at 210 with
         // placeState 2. Other non-zero values slide storage in by 30 per tick to 0. placeState is
         // set after setMode for the same reason as in mode 6.
         if (gameIns.uiHelper.storeTransition != 0) {
            if (gameIns.uiHelper.storeTransition == 1) {
               if (gameIns.uiHelper.storageShift > -210) {
                  gameIns.uiHelper.storageShift -= 30;
               } else {
                  this.setMode(6);
                  gameIns.uiHelper.storageShift = 0;
                  gameIns.uiHelper.bagShift = 210;
                  gameIns.uiHelper.placeState = 2;
               }
            } else if (gameIns.uiHelper.storageShift != 0) {
               gameIns.uiHelper.storageShift += 30;
            }
         }

         // Each cursor step sets scrollDelay to 3, so a held direction moves the cursor on every
         // fourth tick.
         if (this.scrollDelay > 0) {
            --this.scrollDelay;
            break;
         }

         switch (this.listDirection) {
         case 0: {
            this.scrollDelay = 3;
            Stage view = gameIns.uiHelper;
            // Moving up stops at the first stored stack, and scrollTop follows only while it is
            // above 0.
            if (view.storageCursor > 0) {
               --view.storageCursor;
               if (view.scrollTop > 0) {
                  --view.scrollTop;
               }

               view.scrollTextWidth = -1;
            }
            return;
         }
         case 1: {
            this.scrollDelay = 3;
            Stage view = gameIns.uiHelper;
            // Example: with viewSize[0] of 5, each step to cursor 5 or beyond moves the top row
            // down by one.
            if (view.storageCursor < view.player.storedItems.size() - 1) {
               ++view.storageCursor;
               // viewSize[0] is the number of visible rows. The top row moves once the cursor
               // passes it.
               if (view.storageCursor > view.viewSize[0] - 1) {
                  ++view.scrollTop;
               }

               view.scrollTextWidth = -1;
            }
            break;
         }
         default:
            break;
         }
         return;
      }
      default:
         break;
      }
   }

   /**
    * Paints one frame and advances the frame-based parts. In mode 0 it draws the loading bar and
    * creates resources in steps. After loading it draws the world layers, then the current mode's
    * panel, the effects, the pending panel switch, the task popup, the Stage panel, the talking
    * box and the tip, in that order, so later layers cover earlier ones.
    */
   public final void draw(Graphics g) {
      this.graphics = g;
      if (this.mode == 0) {
         gameIns.uiHelper.drawLoading(g, this.loadProgress);
         // loadProgress advances by 2 per draw, so only even values are reached. Every load step
         // below must sit on an even frame or it never runs.
         if (this.loadProgress < 100) {
            this.loadProgress += 2;
         }

         // resources are loaded a few at a time while the loading bar advances
         try {
            // Resources load at fixed loadProgress values, which spreads the work across frames.
            // Later steps use arrays created by earlier ones: step 52 needs badgeSprites from step
            // 30, and step 90 sizes nameSprites from stationSprites.
            if (this.loadProgress == 6) {
               this.images = new Image[23];
               this.images[0] = Image.createImage("/dby/beijing.png");
               this.images[1] = Image.createImage("/dby/beijing2.png");
               this.images[2] = Image.createImage("/dby/shugui.png");
               this.images[3] = Image.createImage("/dby/guizi.png");
            }

            if (this.loadProgress == 10) {
               this.images[4] = Image.createImage("/dby/wuqikuang.png");
               this.images[5] = Image.createImage("/dby/feiji.png");
               this.images[6] = Image.createImage("/dby/feiji2.png");
            }

            if (this.loadProgress == 14) {
               this.images[7] = Image.createImage("/dby/wupinxiangzi.png");
               this.images[9] = Image.createImage("/dby/shangren.png");
            }

            if (this.loadProgress == 18) {
               this.images[11] = Image.createImage("/dby/hecheng.png");
               this.images[12] = Image.createImage("/dby/hechengwupin.png");
               this.images[13] = Image.createImage("/box/dakuangzi.png");
               this.images[14] = Image.createImage("/dby/jiluban.png");
            }

            if (this.loadProgress == 22) {
               this.images[15] = Image.createImage("/dby/baocunwenzi.png");
               this.images[16] = Image.createImage("/dby/shi.png");
               this.images[17] = Image.createImage("/dby/fou.png");
            }

            if (this.loadProgress == 26) {
               this.images[18] = Image.createImage("/dby/baocunchenggong.png");
               this.images[19] = Image.createImage("/dby/jiluzhong.png");
               this.images[20] = Image.createImage("/dby/shuliang.png");
               this.images[21] = Image.createImage("/dby/danjia.png");
               this.images[22] = Image.createImage("/dby/zongjia.png");
            }

            if (this.loadProgress == 30) {
               // Six station slots and six badge slots are created here, one per stationPositions
               // entry. The steps that follow fill stations 5 down to 0.
               this.stationSprites = new Animation[6];
               this.badgeSprites = new Animation[6];
               this.stationSprites[5] = new Animation("/sprite/jielade.sprite", "/sprite/jielade.png");
               this.stationSprites[5].setActive(true);
            }

            if (this.loadProgress == 36) {
               this.stationSprites[4] = new Animation("/sprite/aimili.sprite", "/sprite/aimili.png");
               this.stationSprites[4].setActive(true);
               this.stationSprites[3] = new Animation("/sprite/renwuren.sprite", "/sprite/renwuren.png");
               this.stationSprites[3].setActive(true);
            }

            if (this.loadProgress == 42) {
               this.stationSprites[2] = new Animation("/sprite/shangdianren.sprite", "/sprite/shangdianren.png");
               this.stationSprites[2].setActive(true);
               this.stationSprites[1] = new Animation("/sprite/baocundian.sprite", "/sprite/baocundian.png");
               this.stationSprites[1].setActive(true);
            }

            if (this.loadProgress == 48) {
               this.stationSprites[0] = new Animation("/sprite/cangku.sprite", "/sprite/cangku.png");
               this.stationSprites[0].setActive(true);
            }

            if (this.loadProgress == 52) {
               this.badgeSprites[0] = new Animation("/sprite/gantanhao.sprite", "/sprite/gantanhao.png");
               this.badgeSprites[0].setActive(true);
               for (int i = 1; i < this.badgeSprites.length; ++i) {
                  this.badgeSprites[i] = new Animation(this.badgeSprites[0]);
                  this.badgeSprites[i].setActive(true);
               }
            }

            if (this.loadProgress == 58) {
               this.pillarSprites = new Animation[2];
               this.pillarSprites[0] = new Animation("/sprite/zhuzi.sprite", "/sprite/zhuzi.png");
               this.pillarSprites[1] = new Animation(this.pillarSprites[0]);
               this.pillarSprites[0].setActive(true);
               this.pillarSprites[1].setActive(true);
               this.pillarSprites[1].setFrame(4);
            }

            if (this.loadProgress == 62) {
               this.machineSprites = new Animation[2];
               this.machineFrames = new int[]{2, 1};
               this.machineSprites[0] = new Animation("/sprite/xianshiqi.sprite", "/sprite/xianshiqi.png");
               this.machineSprites[1] = new Animation(this.machineSprites[0]);
               this.machineSprites[0].setActive(true);
               this.machineSprites[0].setAnimation(this.machineFrames[0]);
               this.machineSprites[1].setActive(true);
               this.machineSprites[1].setAnimationTransform(this.machineFrames[1], 2);
            }

            if (this.loadProgress == 66) {
               this.tableSprite = new Animation("/sprite/zhuozi.sprite", "/sprite/zhuozi.png");
               this.tableSprite.setActive(true);
               this.tableSprite.setAnimation(1);
               this.ringImages = new Image[4];
               for (int i = 0; i < 4; ++i) {
                  this.ringImages[i] = Image.createImage("/dby/lingjian" + (i + 1) + ".png");
               }
            }

            if (this.loadProgress == 70) {
               this.weaponSprite = new Animation("/sprite/wuqijia.sprite", "/sprite/wuqijia.png");
               this.weaponSprite.setActive(true);
            }

            if (this.loadProgress == 74) {
               this.liftSprite = new Animation("/sprite/shengjiangti.sprite", "/sprite/shengjiangti.png");
               this.liftSprite.setActive(true);
            }

            if (this.loadProgress == 78) {
               this.effectSprite = new Animation("/sprite/yingxiang.sprite", "/sprite/yingxiang.png");
               this.effectSprite.setActive(true);
            }

            if (this.loadProgress == 80) {
               this.planeSprites = new Animation[2];
               this.planeSprites[0] = new Animation("/sprite/feiji.sprite", "/sprite/feiji.png");
               this.planeSprites[0].setActive(true);
               this.planeSprites[1] = new Animation(this.planeSprites[0]);
               this.planeSprites[1].setActive(true);
               this.planeSprites[1].setAnimationTransform(0, 2);
            }

            if (this.loadProgress == 84) {
               this.floorSprite = new Animation("/sprite/dizuo.sprite", "/sprite/dizuo.png");
               this.floorSprite.setActive(true);
            }

            if (this.loadProgress == 86) {
               this.hookSprite = new Animation("/sprite/guagou.sprite", "/sprite/guagou.png");
               this.hookSprite.setActive(true);
            }

            if (this.loadProgress == 90) {
               this.shopSprite = new Animation("/sprite/shangdian.sprite", "/sprite/shangdian.png");
               this.shopSprite.setActive(true);
               // nameSprites is sized from stationSprites, so both arrays have six entries.
               this.nameSprites = new Animation[this.stationSprites.length];
               this.nameSprites[0] = new Animation("/sprite/mingzi.sprite", "/sprite/mingzi.png");
               this.nameSprites[0].setActive(true);
               for (int i = 1; i < this.nameSprites.length; ++i) {
                  this.nameSprites[i] = new Animation(this.nameSprites[0]);
                  this.nameSprites[i].setActive(true);
               }

               this.blinkSprite = new Animation("/sprite/shanshuo.sprite", "/sprite/shanshuo.png");
               this.blinkSprite.setActive(true);
            }

            // Only step 96 places the player. Every other loading frame ends here.
            if (this.loadProgress != 96) {
               return;
            }

            // Walking in, the sprite takes the screen position set in the constructor, (120, 281).
            if (!this.arrivingByLift) {
               this.player.sprite.setPosition(this.player.screenX, this.player.screenY);
               return;
            }

            // Arriving by lift: the camera is set so the ring is at screen x 120, the player
            // starts at y 4, and liftState 2 runs the descent.
            this.player.cameraX = this.ringX - 120;
            this.player.sprite.setPosition(120, 4);
            // Example: cameraX 519 - 120 = 399 puts the lift at screen x 519 - 399 - 5 = 115,
            // which matches the offset drawLift uses, with the player at screen x 120.
            this.liftSprite.setPosition(-this.player.cameraX + this.ringX - 5, 12);
            this.liftSprite.setAnimation(3);
            liftState = 2;
         } catch (IOException e) {
         }
         return;
      }

      // World layers are painted back to front: sky and planes, props, ring and lift, stations,
      // then the player and the crates.
      this.drawBackground();
      this.drawProps();
      this.drawLift();
      this.drawNpcs();
      // Restores, once, the position saved before screen 4 or 6 took over.
      if (this.restorePending) {
         this.restorePending = false;
         this.player.sprite.setPosition(this.savedX, this.savedY);
         this.player.sprite.setAnimation(0);
      }

      if (this.player.velocity != 0 && liftState == 0) {
         gameIns.uiHelper.setEffectActive(false);
      }

      this.player.sprite.draw(this.graphics);
      if (this.player.labelStep >= 0) {
         gameIns.uiHelper.drawTransition(this.graphics);
      }

      this.drawCrates();
      gameIns.uiHelper.drawStatusBars(this.graphics);
      // Anchor 36 is BOTTOM | LEFT, so mallImage sits in the bottom-left corner whenever no
      // station or ring is hovered.
      if (this.hoverStation < 0) {
         this.graphics.drawImage(gameIns.uiHelper.mallImage, 0, 320, 36);
      }

      switch (this.mode) {
      case 2:
         // Step 44 draws no banner. The first hovered frame resets progress, and the banner
         // command is refreshed only while the lift is idle.
         if (gameIns.uiHelper.currentStep != 44) {
            if (this.hoverStation >= 0) {
               if (!this.hoverActive) {
                  this.progress = 0;
               }

               this.hoverActive = true;
               if (liftState == 0) {
                  if (this.hoverStation == 8) {
                     this.hoverCommand = 13;
                  } else {
                     this.hoverCommand = 0;
                  }
               }

               switch (this.hoverStation) {
               case 0:
                  this.hoverText = 10;
                  break;
               case 1:
                  this.hoverText = 9;
                  break;
               case 2:
                  this.hoverText = 8;
                  break;
               case 3:
                  this.hoverText = 7;
                  break;
               case 4:
                  this.hoverText = 12;
                  break;
               case 5:
                  this.hoverText = 13;
                  break;
               case 8:
                  this.hoverText = 6;
                  break;
               default:
                  break;
               }
            } else {
               this.hoverText = -1;
               this.hoverActive = false;
            }

            gameIns.uiHelper.drawBanner(this.graphics, this.hoverActive, this.hoverCommand, 12, this.hoverText);
         }

         // A lift ride clears hoverActive, so the banner is drawn inactive from the next frame.
         if (liftState != 0) {
            this.hoverActive = false;
         }
         break;
      case 3:
         gameIns.uiHelper.drawQuickMenu(g);
         // Once the menu's closing banner is done with quickMenuOpen false, walking resumes and
         // the flag is set back for the next opening.
         if (Stage.bannerDone && !gameIns.uiHelper.quickMenuOpen) {
            gameIns.uiHelper.quickMenuOpen = true;
            this.setMode(2);
         }
         break;
      case 4:
         Stage.drawDialog(this.graphics, "人物" + (this.hoverStation + 1));
         break;
      case 5:
         // For stations 0 to 5, mode 5 opens the station's panel on its first frame (0 storage, 1
         // save, 2 shop, 3 side task board, 4 crafting, 5 main task board), and setMode leaves
         // mode 5 at once.
         switch (this.hoverStation) {
         case 0:
            this.bagSource = 0;
            this.panelOpen = true;
            this.pendingMode = 7;
            this.setMode(7);
            gameIns.uiHelper.placing = false;
            // Storage starts with no scroll delay, so the first key acts at once.
            this.scrollDelay = 0;
            break;
         case 1:
            this.savePhase = 0;
            this.bagSource = 0;
            this.panelOpen = true;
            this.pendingMode = 12;
            this.setMode(12);
            this.progress = 0;
            break;
         case 2:
            this.panelOpen = true;
            this.pendingMode = 8;
            this.setMode(8);
            // The shop cursor starts again on the top-left cell.
            this.cursorX = 42;
            this.cursorY = 106;
            break;
         case 3:
            this.panelOpen = true;
            this.pendingMode = 10;
            this.setMode(10);
            gameIns.uiHelper.currentEntry = null;
            break;
         case 4:
            this.panelOpen = true;
            this.pendingMode = 11;
            this.setMode(11);
            // The panel's closing frames check the recipe again, so the bag is checked anew on
            // opening.
            this.craftState = 0;
            break;
         case 5:
            this.panelOpen = true;
            this.pendingMode = 9;
            this.setMode(9);
            gameIns.uiHelper.currentEntry = null;
            break;
         default:
            break;
         }

         gameIns.uiHelper.drawBanner(g, this.panelOpen, -1, -1, -1);
         break;
      case 6:
         gameIns.uiHelper.drawBagPanel(g, this.bagSource, this.panelOpen);
         if (this.selectMode) {
            // Selling shows half the unit price, so totalCost becomes the sale value.
            this.drawPriceBox(g, ((Item) this.player.items.elementAt(this.selectedItem)).price / 2);
         }
         break;
      case 7:
         gameIns.uiHelper.drawStoragePanel(g, this.panelOpen);
         // Station 0's sprite steps from animation 0 to 1, then to 2 when 1 finishes. After the
         // panel closes, drawNpcs moves it on through animation 3 back to 0.
         if (this.stationSprites[0].getState() == 0) {
            this.stationSprites[0].setAnimation(1);
         } else if (this.stationSprites[0].finished && this.stationSprites[0].getState() == 1) {
            this.stationSprites[0].setAnimation(2);
         }

         if (this.selectMode) {
            this.drawPriceBox(g, ((Item) this.player.storedItems.elementAt(gameIns.uiHelper.storageCursor)).price);
         }
         break;
      case 8:
         if (this.portrait == null) {
            try {
               this.portrait = Image.createImage("/touxiang/touxiang8.png");
            } catch (IOException e) {
            }
         }

         Stage.drawSlide(g, 18 - this.panelSlide, 61, 42, 1);
         Stage.drawSlide(g, 18 - this.panelSlide, 76, 42, 1);
         Stage.drawSlide(g, 222 + this.panelSlide, 61, 71, 2);
         Stage.drawSlide(g, 222 + this.panelSlide, 76, 71, 2);
         for (int i = 0; i < 2; ++i) {
            Stage.drawSlide(g, 18 - this.panelSlide, 101 + i * 100, 3, 1);
            Stage.drawSlide(g, 18 - this.panelSlide, 116 + i * 100, 3, 1);
            Stage.drawSlide(g, 222 + this.panelSlide, 101 + i * 100, 83, 2);
            Stage.drawSlide(g, 222 + this.panelSlide, 116 + i * 100, 83, 2);
         }

         // Headers slide by panelSlide and the grid by three times it, so with panelSlide 60 the
         // grid starts 180 pixels above its place.
         g.drawImage(this.images[13], 105, 55 - this.panelSlide, 17);
         g.drawImage(this.images[9], 105, 62 - this.panelSlide, 17);
         gameIns.uiHelper.drawFrame(g, -40, 95 - this.panelSlide * 3, 100, 150, 0);
         gameIns.uiHelper.drawGrid(g, -15, 95 - this.panelSlide * 3, 6, 4, 0);
         g.setColor(31, 25, 42);
         g.fillRect(135, 100 - this.panelSlide * 3, 55, 8);
         gameIns.uiHelper.drawFrame(g, 44, 100 - this.panelSlide * 3, 50, 6, 0);
         g.drawImage(Stage.icons[11], 140, 99 - this.panelSlide * 3, 20);
         Stage.drawLeftNumber(g, 155, 100 - this.panelSlide * 3, this.player.money);
         g.setColor(31, 25, 42);
         g.fillRect(135, 115 - this.panelSlide * 3, 55, 8);
         gameIns.uiHelper.drawFrame(g, 44, 115 - this.panelSlide * 3, 50, 6, 0);
         g.drawImage(Stage.icons[11], 140, 114 - this.panelSlide * 3, 20);
         // the shop grid is four cells wide, 25 pixels per cell
         this.selectedItem = this.gridLayout[(this.cursorX - 42) / 25 + ((this.cursorY - 106) / 25 << 2)];
         Stage.drawLeftNumber(g, 155, 115 - this.panelSlide * 3,
               ((Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("" + this.selectedItem))).price);
         for (int i = 0; i < this.iconCells.length; ++i) {
            // Icons sit bottom-right in their 25-pixel cell (anchor 40), shifted by iconOffsets.
            // Panels slide vertically by 3 * panelSlide.
            g.drawImage(gameIns.uiHelper.itemIcons[i], this.iconCells[i] % 4 * 25 + 30 + 25 - this.iconOffsets[i][0],
                  this.iconCells[i] / 4 * 25 + 96 + 25 - this.iconOffsets[i][1] - this.panelSlide * 3, 40);
            Stage.drawRightNumber(g, this.iconCells[i] % 4 * 25 + 25 - 5 + 30, this.iconCells[i] / 4 * 25 + 25 - 8 + 96 - this.panelSlide * 3, 0);
            Stage.drawRightNumber(g, this.iconCells[i] % 4 * 25 + 25 + 30, this.iconCells[i] / 4 * 25 + 25 - 8 + 96 - this.panelSlide * 3, 0);
         }

         // The sparkle is drawn 15 pixels up and left of its icon's anchor point and is advanced
         // here, not in update, so it runs only while the shop is drawn.
         this.blinkSprite.draw(g, this.iconCells[this.blinkIndex] % 4 * 25 + 30 + 25 - this.iconOffsets[this.blinkIndex][0] - 15,
               this.iconCells[this.blinkIndex] / 4 * 25 + 96 + 25 - this.iconOffsets[this.blinkIndex][1] - this.panelSlide * 3 - 15);
         this.blinkSprite.update();
         if (this.blinkSprite.finished) {
            this.blinkSprite.finished = false;
            // When the sparkle finishes, it jumps to a random icon. iconCells' length keeps the
            // index in range.
            this.blinkIndex = Math.abs(this.random.nextInt()) % this.iconCells.length;
         }

         gameIns.uiHelper.selectorSprite.draw(g, this.cursorX, this.cursorY - this.panelSlide * 3 + 2);
         g.drawImage(this.portrait, 240 + this.panelSlide + 40, 291, 40);
         g.drawImage(gameIns.uiHelper.buttonImages[14], 80, 252 - this.panelSlide * 3, 17);
         gameIns.uiHelper.drawBanner(g, this.panelOpen, 14, 3, -1);
         gameIns.uiHelper.drawScrollingText(g,
               ((Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("" + this.selectedItem))).name + ":"
                     + ((Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("" + this.selectedItem))).description,
               58, 318, 116);
         // The slide goes 60, 40, 20, 0 while opening and back up to 60 while closing, after which
         // the pending mode is applied.
         if (this.panelOpen) {
            if (this.panelSlide > 0) {
               this.panelSlide -= 20;
            }
         } else if (this.panelSlide < 60) {
            this.panelSlide += 20;
         }

         // A cursor move goes 5 pixels per frame, so one cell takes five frames. Reaching an edge
         // wraps to the opposite edge at once and ends the move: moving up from y 106 jumps to
         // 231.
         if (this.moveDirection != 0) {
            if (this.moveTimer > 0) {
               switch (this.moveDirection) {
               case 1:
                  if (this.cursorY > 106) {
                     this.cursorY -= 5;
                     break;
                  }

                  this.cursorY = 231;
                  this.moveTimer = 0;
                  break;
               case 2:
                  if (this.cursorY < 231) {
                     this.cursorY += 5;
                     break;
                  }

                  this.cursorY = 106;
                  this.moveTimer = 0;
                  break;
               case 3:
                  if (this.cursorX > 42) {
                     this.cursorX -= 5;
                     break;
                  }

                  this.cursorX = 117;
                  this.moveTimer = 0;
                  break;
               case 4:
                  if (this.cursorX < 117) {
                     this.cursorX += 5;
                     break;
                  }

                  this.cursorX = 42;
                  this.moveTimer = 0;
                  break;
               default:
                  break;
               }

               this.moveTimer -= 5;
               if (this.moveTimer == 0) {
                  // A finished move restarts the description scroll for the new item.
                  gameIns.uiHelper.scrollTextWidth = -1;
               }
            } else if (this.moveActive) {
               this.moveTimer = 25;
            } else {
               this.moveDirection = 0;
            }
         }

         gameIns.uiHelper.drawAnimatedSprite(g, 120, 277);
         // Buying uses the full unit price.
         if (this.selectMode) {
            this.drawPriceBox(g, ((Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("" + this.selectedItem))).price);
         }
         break;
      case 9:
         // Command 15 replaces 11 when the held task is this board's. mainTaskTaken is set after
         // drawing, so it reflects the previous frame.
         if (this.mainTaskTaken) {
            gameIns.uiHelper.drawDialog(g, 1, "5", this.panelSlide, this.panelOpen, 20, this.player.chapter + 13, this.boardTaskCount(), 15, 3);
         } else {
            gameIns.uiHelper.drawDialog(g, 1, "5", this.panelSlide, this.panelOpen, 20, this.player.chapter + 13, this.boardTaskCount(), 11, 3);
         }

         if (this.panelOpen) {
            if (this.panelSlide > 0) {
               this.panelSlide -= 20;
            }
         } else if (this.panelSlide < 60) {
            this.panelSlide += 20;
         }

         if (this.player.activeTasks.size() > 0) {
            Item task = (Caption) this.player.activeTasks.elementAt(0);
            // The left soft key shows command 15 instead of 11 when the current task is this
            // board's main task.
            if (this.player.chapter + 13 == task.id && task.id > 12) {
               this.mainTaskTaken = true;
               break;
            }

            this.mainTaskTaken = false;
            break;
         }

         this.mainTaskTaken = false;
         break;
      case 10:
         if (this.player.activeTasks.size() > 0) {
            Item task = (Caption) this.player.activeTasks.elementAt(0);
            // The side board counts ids below 13 as its own tasks, and the one on show must match
            // sideTaskId.
            if (task.id < 13 && this.sideTaskId == task.id) {
               this.sideTaskTaken = true;
            } else {
               this.sideTaskTaken = false;
            }
         } else {
            this.sideTaskTaken = false;
         }

         if (this.sideTaskTaken) {
            gameIns.uiHelper.drawDialog(g, 2, "1", this.panelSlide, this.panelOpen, 65, this.sideTaskId, 11, 15, 3);
         } else {
            gameIns.uiHelper.drawDialog(g, 2, "1", this.panelSlide, this.panelOpen, 65, this.sideTaskId, 11, 11, 3);
         }

         // The two arrows move apart and back together by bobOffset, 0 to 4 pixels each.
         gameIns.uiHelper.drawSelectorPart(g, 1, 57 - this.bobOffset, 70 - (this.panelSlide << 1));
         gameIns.uiHelper.drawSelectorPart(g, 2, 153 + this.bobOffset, 70 - (this.panelSlide << 1));
         if (this.bobPhase == 0) {
            if (this.bobOffset < 4) {
               ++this.bobOffset;
            } else {
               this.bobPhase = 1;
            }
         } else if (this.bobPhase == 1) {
            if (this.bobOffset > 0) {
               --this.bobOffset;
            } else {
               this.bobPhase = 0;
            }
         }

         if (this.panelOpen) {
            if (this.panelSlide > 0) {
               this.panelSlide -= 20;
            }
            break;
         }

         if (this.panelSlide < 60) {
            this.panelSlide += 20;
         }
         break;
      case 11:
         if (this.portrait == null) {
            try {
               this.portrait = Image.createImage("/touxiang/touxiang2.png");
            } catch (IOException e) {
            }
         }

         Stage.drawSlide(g, 18 - this.panelSlide, 51, 42, 1);
         Stage.drawSlide(g, 18 - this.panelSlide, 66, 42, 1);
         Stage.drawSlide(g, 222 + this.panelSlide, 51, 71, 2);
         Stage.drawSlide(g, 222 + this.panelSlide, 66, 71, 2);
         for (int i = 0; i < 2; ++i) {
            Stage.drawSlide(g, 18 - this.panelSlide, 101 + i * 100, 3, 1);
            Stage.drawSlide(g, 18 - this.panelSlide, 116 + i * 100, 3, 1);
            Stage.drawSlide(g, 222 + this.panelSlide, 101 + i * 100, 83, 2);
            Stage.drawSlide(g, 222 + this.panelSlide, 116 + i * 100, 83, 2);
         }

         g.drawImage(gameIns.uiHelper.buttonImages[10], 105, 45 - this.panelSlide, 17);
         g.drawImage(this.images[11], 105, 52 - this.panelSlide, 17);
         // Shows the recipe number recipeIndex + 1 beside 16, the recipe count.
         Stage.drawLeftNumber(g, 110, 72 - this.panelSlide, 16);
         Stage.drawRightNumber(g, 103, 72 - this.panelSlide, this.recipeIndex + 1);
         g.drawImage(Stage.icons[10], 103, 72 - this.panelSlide, 20);
         g.setColor(31, 25, 42);
         g.fillRect(30, 95 - this.panelSlide * 3, 102, 47);
         g.fillRect(30, 215 - this.panelSlide * 3, 102, 55);
         g.setColor(197, 192, 202);
         g.fillRect(30, 117 - this.panelSlide * 3, 102, 1);
         gameIns.uiHelper.drawFrame(g, -40, 95 - this.panelSlide * 3, 100, 173, 0);
         gameIns.uiHelper.drawGrid(g, -52, 140 - this.panelSlide * 3, 3, 4, 0);
         g.drawImage(this.portrait, 240 + this.panelSlide + 15, 295, 40);
         // Command 10 is offered only when every ingredient is owned.
         if (this.craftState == 1) {
            gameIns.uiHelper.drawBanner(g, this.panelOpen, 10, 3, -1);
         } else {
            gameIns.uiHelper.drawBanner(g, this.panelOpen, -1, 3, -1);
         }

         // drawRecipe runs before drawCraftProgress, so its recipe check is done first and the
         // craft overlay paints over the recipe.
         this.drawRecipe(g);
         gameIns.uiHelper.drawSelectorPart(g, 1, 57 - this.bobOffset, 70 - (this.panelSlide << 1));
         gameIns.uiHelper.drawSelectorPart(g, 2, 153 + this.bobOffset, 70 - (this.panelSlide << 1));
         if (this.bobPhase == 0) {
            if (this.bobOffset < 4) {
               ++this.bobOffset;
            } else {
               this.bobPhase = 1;
            }
         } else if (this.bobPhase == 1) {
            if (this.bobOffset > 0) {
               --this.bobOffset;
            } else {
               this.bobPhase = 0;
            }
         }

         if (this.panelOpen) {
            if (this.panelSlide > 0) {
               this.panelSlide -= 20;
            }
         } else if (this.panelSlide < 60) {
            this.panelSlide += 20;
         }

         this.drawCraftProgress(g);
         break;
      case 12:
         Stage.drawSlide(g, 18 - this.panelSlide, 51, 57, 1);
         Stage.drawSlide(g, 18 - this.panelSlide, 66, 57, 1);
         Stage.drawSlide(g, 222 + this.panelSlide, 51, 56, 2);
         Stage.drawSlide(g, 222 + this.panelSlide, 66, 56, 2);
         g.drawImage(this.images[13], 120, 45 - this.panelSlide, 17);
         g.drawImage(this.images[14], 120, 52 - this.panelSlide, 17);
         g.setColor(31, 25, 42);
         g.fillRect(45, 120 - this.panelSlide * 3, 155, 95);
         gameIns.uiHelper.drawFrame(g, 0, 120 - this.panelSlide * 3, 150, 90, 0);
         switch (this.savePhase) {
         case 0:
            // pulseIndex cycles through the eight pulseOffsets to bounce the arrows.
            if (this.pulseIndex < this.pulseOffsets.length - 1) {
               ++this.pulseIndex;
            } else {
               this.pulseIndex = 0;
            }

            g.drawImage(this.images[15], 120, 150 - this.panelSlide * 3, 17);
            g.drawImage(this.images[16], 80, 180 - this.panelSlide * 3, 17);
            g.drawImage(this.images[17], 160, 180 - this.panelSlide * 3, 17);
            // The arrows frame the chosen option: x 68 and 92 around the option at 80, or 148 and
            // 172 around the option at 160, each pushed outward by the pulse.
            g.drawImage(Stage.icons[17], 68 + 80 * this.saveChoice - this.pulseOffsets[this.pulseIndex], 180 - this.panelSlide * 3, 17);
            g.drawImage(Stage.icons[16], 92 + 80 * this.saveChoice + this.pulseOffsets[this.pulseIndex], 180 - this.panelSlide * 3, 17);
            break;
         case 1:
            g.setColor(31, 25, 42);
            g.fillRect(45, 170, 113, 10);
            gameIns.uiHelper.drawFrame(g, 0, 170, 110, 5, 0);
            this.graphics.setColor(50, 198, 230);
            // The bar is 110 pixels wide at progress 200, so progress 100 fills 55 pixels.
            this.graphics.fillRect(65, 171, this.progress * 110 / 200, 4);
            if (this.progress < 200) {
               this.progress += 5;
               this.graphics.drawImage(this.images[19], 120, 145, 17);
               // saveGame runs once, on the frame progress reaches 200. Later frames show the
               // finished image.
               if (this.progress >= 200) {
                  this.saveGame();
               }
               break;
            }

            this.graphics.drawImage(this.images[18], 120, 145, 17);
            break;
         default:
            break;
         }

         gameIns.uiHelper.drawBanner(g, this.panelOpen, 5, 3, -1);
         if (this.panelOpen) {
            if (this.panelSlide > 0) {
               this.panelSlide -= 20;
            }
            break;
         }

         if (this.panelSlide < 60) {
            this.panelSlide += 20;
         }
         break;
      case 13:
         gameIns.uiHelper.drawRoleInfo(g, this.panelSlide, this.panelOpen);
         if (this.panelOpen) {
            if (this.panelSlide > 0) {
               this.panelSlide -= 20;
            }
            break;
         }

         if (this.panelSlide < 60) {
            this.panelSlide += 20;
         }
         break;
      case 14:
         if (this.player.activeTasks.size() == 0) {
            gameIns.uiHelper.drawDialog(g, 1, "0", this.panelSlide, this.panelOpen, 40, 0, 0, -1, 3);
         } else {
            gameIns.uiHelper.drawDialog(g, 1, "0", this.panelSlide, this.panelOpen, 40,
                  ((Caption) this.player.activeTasks.elementAt(0)).id, this.player.activeTasks.size(), -1, 3);
         }

         if (this.bobPhase == 0) {
            if (this.bobOffset < 4) {
               ++this.bobOffset;
            } else {
               this.bobPhase = 1;
            }
         } else if (this.bobPhase == 1) {
            if (this.bobOffset > 0) {
               --this.bobOffset;
            } else {
               this.bobPhase = 0;
            }
         }

         if (this.panelOpen) {
            if (this.panelSlide > 0) {
               this.panelSlide -= 20;
            }
            break;
         }

         if (this.panelSlide < 60) {
            this.panelSlide += 20;
         }
         break;
      case 15:
         gameIns.uiHelper.drawSkillPanel(g, this.panelSlide, this.panelOpen);
         if (this.panelOpen) {
            if (this.panelSlide > 0) {
               this.panelSlide -= 20;
            }
            break;
         }

         if (this.panelSlide < 60) {
            this.panelSlide += 20;
         }
         break;
      default:
         break;
      }

      gameIns.uiHelper.drawEffects(this.graphics);
      // once the closing animation has finished, switch to the queued panel
      if (Stage.bannerDone && !this.panelOpen && this.pendingMode >= 0) {
         this.setMode(this.pendingMode);
         this.pendingMode = -1;
         // panelOpen goes back to true so the new panel slides in, and portrait and avatarImage
         // are dropped so the new panel loads its own.
         this.panelOpen = true;
         this.portrait = null;
         gameIns.uiHelper.avatarImage = null;
      }

      if (this.inTaskMenu) {
         // The popup images load once, on the first frame the popup shows.
         if (this.popupImages == null) {
            this.popupImages = new Image[5];
            int i = 0;
            try {
               for (; i < 5; ++i) {
                  this.popupImages[i] = Image.createImage("/app/tishi" + i + ".png");
               }
            } catch (IOException e) {
            }
         }

         this.graphics.setColor(0);
         this.graphics.fillRect(60, 100, 122, 121);
         for (int i = 0; i < 5; ++i) {
            gameIns.uiHelper.drawFrame(this.graphics, 0, 100 + i * 25, 120, 16, 0);
            this.graphics.setColor(16777215);
            this.graphics.drawImage(this.popupImages[i], 120, 102 + i * 25, 17);
         }

         // The arrows sit on both sides of row menuIndex, 25 pixels per row, and bounce by
         // popupOffset.
         this.graphics.drawImage(Stage.icons[17], 65 - this.popupOffset, 104 + this.menuIndex * 25, 20);
         this.graphics.drawImage(Stage.icons[16], 175 + this.popupOffset, 104 + this.menuIndex * 25, 24);
         if (this.popupState == 0) {
            if (this.popupOffset < 3) {
               ++this.popupOffset;
            } else {
               this.popupState = 1;
            }
         } else if (this.popupState == 1) {
            if (this.popupOffset > 0) {
               --this.popupOffset;
            } else {
               this.popupState = 0;
            }
         }
      }

      gameIns.uiHelper.drawPanel(this.graphics);
      Stage view = gameIns.uiHelper;
      if (view.talking) {
         // The message is wrapped to 220 pixels once per talk and dropped after the talk ends.
         if (view.messageList == null) {
            view.messageList = StringUtil.wrap(view.hintMessages[view.dialogId][0], Fonts.font, 220, "~");
         }

         // Column 1 of hintMessages holds the portrait number. -1 means no portrait and also turns
         // the text yellow.
         if (view.bottomY <= 0 && !view.dialogClosing) {
            if (Integer.parseInt(view.hintMessages[view.dialogId][1]) >= 0
                  && (view.avatarImages == null || view.avatarImages[Integer.parseInt(view.hintMessages[view.dialogId][1])] == null)) {
               view.avatarImages = new Image[9];
               try {
                  view.avatarImages[Integer.parseInt(view.hintMessages[view.dialogId][1])] = Image.createImage("/touxiang/touxiang"
                        + Integer.parseInt(view.hintMessages[view.dialogId][1]) + ".png");
               } catch (Exception e) {
               }
            }

            if (Integer.parseInt(view.hintMessages[view.dialogId][1]) >= 0 && view.avatarImages[Integer.parseInt(view.hintMessages[view.dialogId][1])] != null) {
               this.graphics.drawImage(view.avatarImages[Integer.parseInt(view.hintMessages[view.dialogId][1])], 260, 320 - (view.lineHeight << 1) - 20, 40);
            }
         }

         this.graphics.setColor(45, 35, 52);
         // The box is two lines plus 20 pixels tall at the bottom of the screen, narrowed from
         // both edges by bottomY. Example: lineHeight 16 gives top 268 and height 52 when fully
         // open.
         this.graphics.fillRect(0, 320 - (view.lineHeight << 1) - 20 + view.bottomY, 240, (view.lineHeight << 1) + 20 - (view.bottomY << 1));
         this.graphics.drawImage(view.dialogFrames[0], 120, 320 - (view.lineHeight << 1) - 20 + view.bottomY, 17);
         this.graphics.drawImage(view.dialogFrames[1], 120, 320 - view.bottomY, 33);
         // blinkTimer wraps before it can overflow. It only times the blinking "more" arrow.
         if (view.blinkTimer < 10000000) {
            ++view.blinkTimer;
         } else {
            view.blinkTimer = 0;
         }

         // Opening: bottomY falls by 2 per frame to 0, and a value of 1 snaps to 0. Closing: it
         // grows by 2 until it reaches at least lineHeight + 3, and then the talk ends.
         if (view.bottomY > 1 && !view.dialogClosing) {
            view.bottomY -= 2;
            if (view.bottomY == 1) {
               view.bottomY = 0;
            }
         } else if (view.dialogClosing) {
            if (view.bottomY < view.lineHeight + 3) {
               view.bottomY += 2;
            } else {
               view.talking = false;
               view.dialogClosing = false;
            }
         }

         if (view.bottomY <= 0) {
            // The next-page cursor shows only once both lines are revealed.
            if (view.revealLine == 1 && view.revealWidth >= 220) {
               this.graphics.drawImage(view.cursorImage, 237, 310 - view.blinkOffset, 40);
            }

            // Every sixth tick the cursor offset toggles between 0 and 2.
            if (view.blinkTimer % 6 == 0 && view.blinkOffset == 0) {
               view.blinkOffset = 2;
            } else if (view.blinkTimer % 6 == 0) {
               view.blinkOffset = 0;
            }

            // text is revealed left to right, one line and then the next
            if (view.revealWidth < 240) {
               view.revealWidth += 5;
               // On the last line, revealing past the text's width finishes at once instead of
               // sweeping the full 240 pixels.
               if (view.revealLine == 0) {
                  if (view.lineIndex == view.messageList.size() - 1
                        && view.revealWidth > Fonts.font.stringWidth(view.messageList.elementAt(view.lineIndex) + "")) {
                     view.revealLine = 1;
                     view.revealWidth = 240;
                  }
               } else if (view.revealLine == 1 && view.lineIndex + 1 == view.messageList.size() - 1
                     && view.revealWidth > Fonts.font.stringWidth(view.messageList.elementAt(view.lineIndex + 1) + "")) {
                  view.revealWidth = 240;
               }
            } else if (view.revealLine == 0) {
               view.revealWidth = 10;
               view.revealLine = 1;
            }

            if (Integer.parseInt(view.hintMessages[view.dialogId][1]) == -1) {
               this.graphics.setColor(255, 234, 0);
            } else {
               this.graphics.setColor(16777215);
            }

            // The clip width is the reveal position. On a single last line the clip also covers
            // the second row's space.
            if (view.revealLine == 0) {
               if (view.lineIndex == view.messageList.size() - 1) {
                  this.graphics.setClip(0, 320 - (view.lineHeight << 1) - 10, view.revealWidth, (view.lineHeight << 1) + 10);
               } else {
                  this.graphics.setClip(0, 320 - (view.lineHeight << 1) - 10, view.revealWidth, view.lineHeight);
               }
            }

            this.graphics.drawString(view.messageList.elementAt(view.lineIndex) + "", 10, 320 - (view.lineHeight << 1) - 10, 20);
            if (view.lineIndex + 1 < view.messageList.size()) {
               if (view.revealLine == 1) {
                  this.graphics.setClip(0, 320 - view.lineHeight - 10, view.revealWidth, view.lineHeight);
               }

               this.graphics.drawString(view.messageList.elementAt(view.lineIndex + 1) + "", 10, 320 - view.lineHeight - 10, 20);
            }

            // The full-screen clip is restored for the layers drawn later.
            this.graphics.setClip(0, 0, 240, 320);
         }
      } else if (!view.dialogActive) {
         // When neither a talk nor a dialog is running, the wrapped message is dropped, so the
         // next talk wraps its own text.
         view.messageList = null;
         ScrollText.finished = false;
      }

      if (gameIns.uiHelper.keepTip) {
         // The tip box is drawn last, over everything else.
         gameIns.uiHelper.drawTextPanel(g);
      }
   }

   /**
    * Draws the fixed sky, moves and draws the four planes, then the scrolling backdrop. The planes
    * move in screen pixels each frame and ignore the camera.
    */
   private void drawBackground() {
      this.graphics.drawImage(this.images[1], 0, 0, 20);
      // The two sky planes drift faster against the player's walking speed (maxSpeed) unless
      // action is 5, and wrap to the other side off-screen with a new random height.
      for (int i = 0; i < 2; ++i) {
         // Sprite planes are positioned before they move, so each one draws where it was at the
         // end of the last frame.
         this.planeSprites[i].setPosition(this.planePositions[i][0], this.planePositions[i][1]);
         // Except during the standing action, a plane's speed grows by maxSpeed in its own
         // direction. Example: with maxSpeed 3, speed 10 moves 13 per frame and speed -8 moves
         // -11.
         if (this.action != 5) {
            if (this.action == 2) {
               if (this.planeSpeeds[i] > 0) {
                  this.planePositions[i][0] += this.planeSpeeds[i] + this.player.maxSpeed;
               } else {
                  this.planePositions[i][0] += this.planeSpeeds[i] - this.player.maxSpeed;
               }
            } else if (this.planeSpeeds[i] > 0) {
               this.planePositions[i][0] += this.planeSpeeds[i] + this.player.maxSpeed;
            } else {
               this.planePositions[i][0] += this.planeSpeeds[i] - this.player.maxSpeed;
            }
         } else {
            this.planePositions[i][0] += this.planeSpeeds[i];
         }

         // Sprite planes wrap at 290 or -50 and come back in with y 60, 90 or 120.
         if (this.planeSpeeds[i] > 0) {
            if (this.planePositions[i][0] > 290) {
               this.planePositions[i][0] = 0;
               this.planePositions[i][1] = 60 + Math.abs(this.random.nextInt() % 3) * 30;
            }
         } else if (this.planePositions[i][0] < -50) {
            this.planePositions[i][0] = 290;
            this.planePositions[i][1] = 60 + Math.abs(this.random.nextInt() % 3) * 30;
         }

         this.planeSprites[i].draw(this.graphics);
      }

      for (int i = 2; i < 4; ++i) {
         if (this.action != 5) {
            if (this.action == 2) {
               if (this.planeSpeeds[i] > 0) {
                  this.planePositions[i][0] += this.planeSpeeds[i] + this.player.maxSpeed;
               } else {
                  this.planePositions[i][0] += this.planeSpeeds[i] - this.player.maxSpeed;
               }
            } else if (this.planeSpeeds[i] > 0) {
               this.planePositions[i][0] += this.planeSpeeds[i] + this.player.maxSpeed;
            } else {
               this.planePositions[i][0] += this.planeSpeeds[i] - this.player.maxSpeed;
            }
         } else {
            this.planePositions[i][0] += this.planeSpeeds[i];
         }

         // Image planes wrap at 240 or -30 and come back in with y 40, 70, 100 or 130.
         if (this.planeSpeeds[i] > 0) {
            if (this.planePositions[i][0] > 240) {
               this.planePositions[i][0] = 0;
               this.planePositions[i][1] = 40 + Math.abs(this.random.nextInt() % 4) * 30;
            }
         } else if (this.planePositions[i][0] < -30) {
            this.planePositions[i][0] = 270;
            this.planePositions[i][1] = 40 + Math.abs(this.random.nextInt() % 4) * 30;
         }

         this.graphics.drawImage(this.images[i + 3], this.planePositions[i][0], this.planePositions[i][1], 20);
      }

      // Four copies of the backdrop, 256 pixels apart, cover world x 0 to 1023 and scroll with the
      // camera.
      for (int i = 0; i < 4; ++i) {
         this.graphics.drawImage(this.images[0], -this.player.cameraX + (i << 8), 0, 20);
      }
   }

   private void drawProps() {
      // each entry is {kind, x, y}; only props near the visible area are drawn
      for (int i = 0; i < this.props.length; ++i) {
         // A prop is drawn when its x is below cameraX + 340, that is, within 100 pixels past the
         // right edge of the 240-pixel screen.
         if (this.props[i][1] < this.player.cameraX + 240 + 100) {
            if (this.props[i][0] < 2) {
               this.pillarSprites[this.props[i][0]].setPosition(-this.player.cameraX + this.props[i][1], this.props[i][2]);
               this.pillarSprites[this.props[i][0]].draw(this.graphics);
            } else if (this.props[i][0] < 4) {
               // Kinds 2 and 3 use images[2] and images[3] with anchor 36 (BOTTOM | LEFT). Kind 8
               // uses images[4] with anchor 20 (TOP | LEFT).
               this.graphics.drawImage(this.images[this.props[i][0]], -this.player.cameraX + this.props[i][1], this.props[i][2], 36);
            } else if (this.props[i][0] < 5) {
               this.tableSprite.setPosition(-this.player.cameraX + this.props[i][1], this.props[i][2]);
               this.tableSprite.draw(this.graphics);
            } else if (this.props[i][0] < 6) {
               this.weaponSprite.setPosition(-this.player.cameraX + this.props[i][1], this.props[i][2]);
               this.weaponSprite.draw(this.graphics);
            } else if (this.props[i][0] < 8) {
               // Machine kinds 6 and 7 map to machineSprites 0 and 1.
               this.machineSprites[this.props[i][0] - 6].setPosition(-this.player.cameraX + this.props[i][1], this.props[i][2]);
               this.machineSprites[this.props[i][0] - 6].draw(this.graphics);
            } else if (this.props[i][0] < 9) {
               this.graphics.drawImage(this.images[4], -this.player.cameraX + this.props[i][1], this.props[i][2], 20);
            }
         }
      }
   }

   private void drawNpcs() {
      for (int i = 0; i < this.stationPositions.length; ++i) {
         // Station sprites, name labels and badges are all placed from stationPositions minus
         // cameraX.
         this.stationSprites[i].setPosition(this.stationPositions[i][0] - this.player.cameraX, this.stationPositions[i][1]);
         this.stationSprites[i].draw(this.graphics);
         if (i == 2) {
            // The shop sprite is drawn 40 pixels below station 2's sprite.
            this.shopSprite.setPosition(this.stationSprites[i].getX(), this.stationPositions[i][1] + 40);
            this.shopSprite.draw(this.graphics);
         }

         if (i == 0) {
            // Back in walking mode, station 0 plays animation 3 until frame 19 and then returns to
            // 0, moving on from the animations started while storage was open.
            if (this.mode == 2 && this.stationSprites[0].getState() != 0) {
               if (this.stationSprites[0].getState() == 3 && this.stationSprites[0].getFrame() >= 19) {
                  this.stationSprites[0].setAnimation(0);
               } else {
                  this.stationSprites[0].setAnimation(3);
               }
            }
         }

         this.nameSprites[i].setAnimation(this.nameAnimations[i]);
         this.nameSprites[i].draw(this.graphics, this.stationSprites[i].getX(), this.nameY[i]);
         if (this.stationMarks[i] > 0) {
            this.badgeSprites[i].setPosition(this.stationSprites[i].getX(), this.nameY[i] - 20);
            this.badgeSprites[i].draw(this.graphics);
         }
      }
   }

   /**
    * Marks a station for a badge. Before load step 52 creates badgeSprites, only the mark is
    * stored, and drawNpcs shows it once loading is done.
    */
   public final void markStation(int station) {
      this.stationMarks[station] = 1;
      if (this.badgeSprites != null) {
         this.badgeSprites[station].setAnimation(0);
      }
   }

   /**
    * Runs two background cranes, each of which carries a crate off the floor and leaves. Each
    * crane's position, state and target live in cranes.
    */
   private void drawCrates() {
      // states per crane: 0 move to target, 1 lower hook, 2 lift crate, 3 leave the screen
      for (int i = 0; i < 2; ++i) {
         this.floorSprite.draw(this.graphics, -this.player.cameraX + this.cranes[i], 320);
         if (this.cranes[i + 2] < 2) {
            this.graphics.drawImage(this.images[7], -this.player.cameraX + this.cranes[i], 260, 17);
         }

         switch (this.cranes[i + 2]) {
         case 0:
            if (this.cranes[i] != this.cranes[i + 4]) {
               // 1 - (i << 1) is +1 for crane 0 and -1 for crane 1, so the cranes move 5 pixels a
               // frame in opposite directions. All start positions and targets are multiples of
               // 10, so the 5-pixel steps land on the target exactly.
               this.cranes[i] += 5 * (1 - (i << 1));
               break;
            }

            this.cranes[i + 2] = 1;
            break;
         case 1:
            this.hookSprite.draw(this.graphics, -this.player.cameraX + this.cranes[i], this.hookY[i]);
            // The hook drops 10 pixels per frame until it reaches 280, which takes 28 frames from
            // 0.
            if (this.hookY[i] < 280) {
               this.hookY[i] += 10;
               break;
            }

            this.cranes[i + 2] = 2;
            break;
         case 2:
            this.graphics.drawImage(this.images[7], -this.player.cameraX + this.cranes[i], this.hookY[i] - 20, 17);
            this.hookSprite.draw(this.graphics, -this.player.cameraX + this.cranes[i], this.hookY[i]);
            // The crate hangs 20 pixels above the hook, and both rise 5 pixels per frame until the
            // hook passes -50.
            if (this.hookY[i] > -50) {
               this.hookY[i] -= 5;
               break;
            }

            this.cranes[i + 2] = 3;
            this.hookY[i] = 0;
            break;
         case 3:
            if (i == 0) {
               if (this.cranes[i] > -100) {
                  this.cranes[i] -= 10;
                  break;
               }

               this.cranes[i + 2] = 0;
               // The new target is 240 + k * 70, where k runs from -3 to 3 because the remainder
               // of a negative int is negative, giving x 30 to 450. Crane 1 gets 510 to 930 the
               // same way.
               this.cranes[i + 4] = 240 + this.random.nextInt() % 4 * 70;
               break;
            }

            if (i == 1) {
               if (this.cranes[i] < 1060) {
                  this.cranes[i] += 10;
                  break;
               }

               this.cranes[i + 2] = 0;
               this.cranes[i + 4] = 720 + this.random.nextInt() % 4 * 70;
            }
            break;
         default:
            break;
         }
      }
   }

   /**
    * Draws the 50-segment ring with its wave, then the lift and the two effect sprites. It also
    * advances the wave by one step per frame.
    */
   private void drawLift() {
      for (int i = 0; i < 50; ++i) {
         // Anchor 33 is HCENTER | BOTTOM. Segment i sits 6 pixels above segment i - 1, so the
         // column runs from ringY up to 274 - 294 = -20.
         this.graphics.drawImage(this.ringImages[this.waveFrames[this.waveHeights[i]]], -this.player.cameraX + this.ringX, 0 + this.ringY - i * 6, 33);
      }

      // A rising wave lasts 29 frames: waveCount grows from 2 by 2 to 60, and then all heights
      // reset. Each pair starts counting one frame after the pair below it, and the front pair is
      // zeroed on the frame it reaches 11, so drawn heights stay within waveFrames' range of 0 to
      // 10.
      if (this.waveRising) {
         for (int index = this.waveStart; index < this.waveCount; ++index) {
            ++this.waveHeights[index];
         }

         this.waveCount += 2;
         if (this.waveHeights[this.waveStart] > 10) {
            for (int i = 0; i < 2; ++i) {
               this.waveHeights[this.waveStart + i] = 0;
            }

            this.waveStart += 2;
         }

         if (this.waveCount >= 60) {
            this.waveStart = 0;
            this.waveCount = 0;
            this.waveHeights = new int[60];
            this.waveRising = false;
         }
      } else {
         // The ring stays idle until waveTimer passes 50, then a new wave starts.
         ++this.waveTimer;
         if (this.waveTimer > 50) {
            this.waveTimer = 0;
            this.waveRising = true;
         }
      }

      // During a ride update moves the lift, so the lift follows the ring only while idle.
      if (liftState == 0) {
         this.liftSprite.setPosition(-this.player.cameraX + this.ringX - 5, 0 + this.ringY + 17);
      }

      this.liftSprite.draw(this.graphics);
      // One effect sprite is drawn twice, over stations 3 and 5, 43 pixels above their positions.
      this.effectSprite.setPosition(-this.player.cameraX + this.stationPositions[3][0] + 9, 0 + this.stationPositions[3][1] - 43);
      this.effectSprite.draw(this.graphics);
      this.effectSprite.setPosition(-this.player.cameraX + this.stationPositions[5][0] + 13, 0 + this.stationPositions[5][1] - 43);
      this.effectSprite.draw(this.graphics);
   }

   /**
    * Every mode change clears placeState and storeTransition, so any slide state for the new mode
    * must be set after this call.
    */
   private void setMode(int mode) {
      this.mode = mode;
      gameIns.uiHelper.placeState = 0;
      gameIns.uiHelper.storeTransition = 0;
   }

   /**
    * Stops the hub music when the scene is hidden.
    */
   public final void onHide() {
      gameIns.music.stop();
   }

   /**
    * Returns true when a single bag entry with this id holds at least count. Counts are stored as
    * strings and parsed here.
    */
   private boolean hasItem(int itemId, int count) {
      for (int i = 0; i < this.player.items.size(); ++i) {
         if (((Item) this.player.items.elementAt(i)).id == itemId
               && Integer.parseInt("" + this.player.counts.elementAt(i)) >= count) {
            return true;
         }
      }

      return false;
   }

   /**
    * Checks a recipe's ingredients once per selection: it works only while craftState is 0, though
    * drawRecipe calls it every frame. Owned ingredients are stored as id + 1 and missing ones as
    * -1 with craftState set to -1. A thirdId below 0 marks a two-ingredient recipe.
    */
   private void setIngredients(int firstId, int firstCount, int secondId, int secondCount, int thirdId, int thirdCount) {
      if (this.craftState == 0) {
         this.craftState = 1;
         if (this.hasItem(firstId, firstCount)) {
            this.ingredientIds[0] = firstId + 1;
            this.ingredientCounts[0] = firstCount;
         } else {
            this.ingredientIds[0] = -1;
            this.craftState = -1;
         }

         if (this.hasItem(secondId, secondCount)) {
            this.ingredientIds[1] = secondId + 1;
            this.ingredientCounts[1] = secondCount;
         } else {
            this.ingredientIds[1] = -1;
            this.craftState = -1;
         }

         // Example: recipe 10 passes thirdId -1, so slot 2 becomes -1 and craftState keeps
         // whatever the first two checks set.
         if (thirdId >= 0) {
            if (this.hasItem(thirdId, thirdCount)) {
               this.ingredientIds[2] = thirdId + 1;
               this.ingredientCounts[2] = thirdCount;
               return;
            }

            this.ingredientIds[2] = -1;
            this.craftState = -1;
            return;
         }

         this.ingredientIds[2] = -1;
      }
   }

   /**
    * Draws the selected recipe and refreshes its ingredient check. Each case paints the result
    * icon, up to three ingredient names with their counts, and a check mark 10 pixels right of
    * each owned count, then passes the same ids and counts to setIngredients. The drawn counts and
    * those arguments must be changed together.
    */
   private void drawRecipe(Graphics g) {
      g.setClip(0, 0, 240, 320);
      Item recipe = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("" + (this.recipeIndex + 17)));
      g.drawImage(this.images[12], this.panelX, this.panelY - this.panelSlide * 3, 17);
      g.drawImage(gameIns.uiHelper.nameImages[recipe.icon], this.panelX, this.panelY + 20 - this.panelSlide * 3, 17);
      gameIns.uiHelper.drawScrollingText(g, recipe.description, 58, 318 - this.panelSlide * 3, 116);
      // In every case, ingredient ids 33 to 40 use nameImages[id - 6] and lower ids use
      // nameImages[id], so ingredient 35 shows nameImages[29].
      switch (recipe.id - 17) {
      case 0:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 43, 142 - this.panelSlide * 3, 17);
         g.drawImage(gameIns.uiHelper.nameImages[16], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[27], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[1], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 107, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 117, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(16, 1, 33, 1, 1, 1);
         break;
      case 1:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 43, 142 - this.panelSlide * 3, 17);
         g.drawImage(gameIns.uiHelper.nameImages[16], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[27], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[13], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 82, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 92, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(16, 1, 33, 1, 13, 1);
         break;
      case 2:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 43, 142 - this.panelSlide * 3, 17);
         g.drawImage(gameIns.uiHelper.nameImages[7], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 97, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 107, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[27], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[29], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(7, 1, 33, 1, 35, 1);
         break;
      case 3:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 43, 142 - this.panelSlide * 3, 17);
         g.drawImage(gameIns.uiHelper.nameImages[8], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 97, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 107, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[27], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 2, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[29], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(8, 1, 33, 2, 35, 1);
         break;
      case 4:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 43, 142 - this.panelSlide * 3, 17);
         g.drawImage(gameIns.uiHelper.nameImages[9], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 105, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 115, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[27], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 3, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[29], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(9, 1, 33, 3, 35, 1);
         break;
      case 5:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 43, 142 - this.panelSlide * 3, 17);
         g.drawImage(gameIns.uiHelper.nameImages[28], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[27], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 3, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[16], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(34, 1, 33, 3, 16, 1);
         break;
      case 6:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 38, 142 - this.panelSlide * 3, 20);
         g.drawImage(gameIns.uiHelper.nameImages[30], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 2, 71, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[29], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 2, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[31], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 81, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 91, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(36, 2, 35, 2, 37, 1);
         break;
      case 7:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 38, 142 - this.panelSlide * 3, 20);
         g.drawImage(gameIns.uiHelper.nameImages[30], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 2, 71, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[29], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 2, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[32], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 81, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 91, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(36, 2, 35, 2, 38, 1);
         break;
      case 8:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 38, 142 - this.panelSlide * 3, 20);
         g.drawImage(gameIns.uiHelper.nameImages[30], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 2, 71, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[29], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 2, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[33], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 81, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 91, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(36, 2, 35, 2, 39, 1);
         break;
      case 9:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 38, 142 - this.panelSlide * 3, 20);
         g.drawImage(gameIns.uiHelper.nameImages[30], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 2, 71, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[29], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 2, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[34], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 81, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 91, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(36, 2, 35, 2, 40, 1);
         break;
      case 10:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 38, 147 - this.panelSlide * 3, 20);
         g.drawImage(gameIns.uiHelper.nameImages[27], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[29], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         // Recipes 10 and 11 need only two ingredients, so only two rows are drawn.
         this.setIngredients(33, 1, 35, 1, -1, 1);
         break;
      case 11:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 38, 147 - this.panelSlide * 3, 20);
         g.drawImage(gameIns.uiHelper.nameImages[29], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 3, 71, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[30], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 3, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         this.setIngredients(35, 3, 36, 3, -1, 1);
         break;
      case 12:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 38, 143 - this.panelSlide * 3, 20);
         g.drawImage(gameIns.uiHelper.nameImages[27], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 3, 71, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[29], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[30], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 1, 71, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(33, 3, 35, 1, 36, 1);
         break;
      case 13:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 38, 143 - this.panelSlide * 3, 20);
         g.drawImage(gameIns.uiHelper.nameImages[27], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 5, 71, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[29], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 5, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[30], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 5, 71, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(33, 5, 35, 5, 36, 5);
         break;
      case 14:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 32, 152 - this.panelSlide * 3, 20);
         g.drawImage(gameIns.uiHelper.nameImages[13], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 2, 81, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 91, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[30], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 2, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[27], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 9, 71, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(13, 2, 36, 2, 33, 9);
         break;
      case 15:
         g.drawImage(gameIns.uiHelper.itemIcons[recipe.icon], 34, 152 - this.panelSlide * 3, 20);
         g.drawImage(gameIns.uiHelper.nameImages[13], 30, 220 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 5, 81, 220 - this.panelSlide * 3);
         if (this.ingredientIds[0] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 91, 222 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[30], 30, 235 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 5, 71, 235 - this.panelSlide * 3);
         if (this.ingredientIds[1] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 237 - this.panelSlide * 3, 20);
         }

         g.drawImage(gameIns.uiHelper.nameImages[27], 30, 250 - this.panelSlide * 3, 20);
         gameIns.uiHelper.drawCount(g, 5, 71, 250 - this.panelSlide * 3);
         if (this.ingredientIds[2] > 0) {
            g.drawImage(gameIns.uiHelper.buttonImages[22], 81, 252 - this.panelSlide * 3, 20);
         }

         this.setIngredients(13, 5, 36, 5, 33, 5);
         break;
      default:
         break;
      }

      // The shop panel also calls drawAnimatedSprite at (120, 277).
      gameIns.uiHelper.drawAnimatedSprite(g, 120, 277);
   }

   /**
    * Draws the picker's three rows, 25 pixels apart: quantity between pulsing arrows, unit price,
    * and total. Example: quantity 3 at price 40 writes totalCost 120, which purchaseSelected and
    * the sale path then use.
    */
   private void drawPriceBox(Graphics g, int price) {
      g.setColor(31, 25, 42);
      for (int i = 0; i < 3; ++i) {
         g.fillRect(85, 120 + i * 25, 75, 18);
         gameIns.uiHelper.drawFrame(g, 0, 120 + i * 25, 70, 16, 0);
         if (i == 0) {
            g.drawImage(Stage.icons[16], 125 - this.pulseOffsets[this.pulseIndex], 124, 17);
            g.drawImage(Stage.icons[17], 150 + this.pulseOffsets[this.pulseIndex], 124, 17);
            if (this.pulseIndex < this.pulseOffsets.length - 1) {
               ++this.pulseIndex;
            } else {
               this.pulseIndex = 0;
            }

            Stage.drawLeftNumber(g, 135, 126, this.quantity);
         } else if (i == 1) {
            Stage.drawLeftNumber(g, 120, 151, price);
         } else {
            this.totalCost = this.quantity * price;
            Stage.drawLeftNumber(g, 120, 176, this.totalCost);
         }

         // The row labels are images 20, 21 and 22.
         g.drawImage(this.images[i + 20], 100, 120 + i * 25 + 3, 17);
      }
   }

   /**
    * Paints the crafting overlay while crafting is true and runs its bar like the save bar, 5 per
    * frame up to 200. On the frame the bar fills, a success adds one recipe item and places it in
    * the first bag slot that accepts it. craftState goes back to 0 either way, so the recipe is
    * checked again against the reduced bag.
    */
   private void drawCraftProgress(Graphics g) {
      if (this.crafting) {
         // The result image is chosen when these images load, which happens after startCraft has
         // set craftResult.
         if (this.craftImages == null) {
            this.craftImages = new Image[2];
            try {
               this.craftImages[0] = Image.createImage("/app/zhengzaihecheng.png");
               if (this.craftResult == 0) {
                  this.craftImages[1] = Image.createImage("/app/hechengchenggong.png");
               } else {
                  this.craftImages[1] = Image.createImage("/app/hechengshibai.png");
               }
            } catch (IOException e) {
            }
         }

         g.setColor(31, 25, 42);
         g.fillRect(45, 120 - this.panelSlide * 3, 155, 95);
         gameIns.uiHelper.drawFrame(g, 0, 120 - this.panelSlide * 3, 150, 90, 0);
         g.setColor(31, 25, 42);
         g.fillRect(45, 170, 113, 10);
         gameIns.uiHelper.drawFrame(g, 0, 170, 110, 5, 0);
         this.graphics.setColor(50, 198, 230);
         this.graphics.fillRect(65, 171, this.progress * 110 / 200, 4);
         if (this.progress < 200) {
            this.progress += 5;
            this.graphics.drawImage(this.craftImages[0], 120, 145, 17);
            if (this.progress >= 200) {
               if (this.craftResult == 0) {
                  Item item = (Item) gameIns.uiHelper.itemTable.get(Integer.valueOf("" + (this.recipeIndex + 17)));
                  int added = gameIns.uiHelper.player.addItem(item, 1);
                  gameIns.uiHelper.setCursor(added);
                  int slot = 0;
                  // Tries slots 0 through columns * rows - 1 of the area grid and stops at the
                  // first one that accepts the item. The body runs at least once.
                  do {
                     if (gameIns.uiHelper.placeItem(slot, 1)) {
                        break;
                     }

                     ++slot;
                  } while (slot < gameIns.uiHelper.gridSizes[this.player.area - 1][0] * gameIns.uiHelper.gridSizes[this.player.area - 1][1]);
               }

               this.craftState = 0;
            }
         } else {
            // After the bar fills, the result image stays until key -7 dismisses it.
            this.graphics.drawImage(this.craftImages[1], 120, 145, 17);
         }
      }
   }

   /**
    * Writes the save record to slot 2 of saveStore through Stage.save, which holds the field order
    * that Stage.load reads back.
    */
   private void saveGame() {
      gameIns.uiHelper.save();
   }

   /**
    * The task count Gerald's board draws: 11 while the task table holds main task chapter + 13,
    * and 0 (an empty list) once the last main task has been handed in.
    */
   private int boardTaskCount() {
      // Example: chapter 2 looks up key 15.
      return gameIns.uiHelper.taskTable.get(Integer.valueOf("" + (this.player.chapter + 13))) != null ? 11 : 0;
   }
}
