/*
 * Holds the player's state and applies the game's rules to it: movement and facing, bag and
 * storage, damage and healing, experience and levels, timed effects and tasks. Most gains are
 * queued rather than applied at once. useItem and applyEffect fill pendingHeal or pendingEnergy,
 * and update drains those queues step by step, adds pendingExp and performs level-ups. Bag and
 * storage live in parallel vectors whose counts are decimal strings, so items, itemSlots and
 * counts (and storedItems with storedCounts) must be changed together at the same index. Many
 * methods reach shared UI state through MainController.gameIns.uiHelper for tip messages, quick
 * slots, bag cells and guide steps.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.game2.GameScreen;
import app.game2.MainController;
import util.StringUtil;
import gfx.Animation;

public final class GameState {

   /**
    * Starts at 5, which is neither 2 nor 3, so the first move in either direction runs the
    * per-action transform loop in onAction.
    */
   public int facing = 5;
   /**
    * Bag contents. items, counts and itemSlots are index-aligned, and each count is read back
    * through toString and Integer.parseInt, so it must hold only digits.
    */
   public Vector items;
   public Vector counts;
   public Vector itemSlots;
   /**
    * Storage filled by addItem. storedCounts holds the count of the entry at the same index as a
    * digit string.
    */
   public Vector storedItems;
   public Vector storedCounts;
   /**
    * acceptTask refuses a second task while one is held. taskStatus holds its state as "1" after
    * acceptance and "2" once markTaskReady runs.
    */
   public Vector activeTasks;
   public Vector taskStatus;
   /**
    * Set from the task id in acceptTask and advanced by finishTask. In chapter 0 a task can be
    * finished without being marked ready.
    */
   public int chapter;
   /**
    * Within this class only addItem adds to it, and only Creep items.
    */
   private Vector pendingItems;
   public int maxSpeed;
   public int money;
   public int health;
   public int energy;
   public int maxHealth;
   public int maxEnergy;
   /**
    * Energy still to be added; update drains it in steps of 30, 10 or 4 per call.
    */
   private int pendingEnergy;
   /**
    * Healing still to be added, drained by update in the same steps as pendingEnergy.
    */
   public int pendingHeal;
   /**
    * Added to exp in one go by update, doubled while the UI's expBoost flag is set.
    */
   public int pendingExp;
   public int exp;
   public int level;
   /**
    * Level cap; update and levelUp both stop raising the level here.
    */
   public int maxLevel;
   public int area;
   /**
    * Grows by 100 per level, so after starting at 500 the second level-up needs 600.
    */
   public int expToLevel;
   public int attack;
   public int defense;
   public int buffTimer;
   public int rageTimer;
   /**
    * Absorbs doubled damage before health does; item 6 sets it to 200.
    */
   public int armor;
   public Animation sprite;
   public int screenX;
   public int screenY;
   public int cameraX;
   public int cameraY;
   public int velocity;
   /**
    * Index of the equipped weapon, or -1 once its item is given up in removeItem; it starts at 8.
    */
   public int weapon;
   public int ammo;
   public int maxAmmo;
   /**
    * Nine rows of two values, one row per weapon index 0 to 8.
    */
   public int[][] weaponStats;
   /**
    * Effect index 0 to 3 used by applyEffect, or -1 for none. drawEffect picks the sprite action
    * by it.
    */
   public int activeEffect;
   public int effectLevel;
   public int effectExp;
   public int effectLimit;
   /**
    * Set to 0, together with a labelImage value, on level-up and by some items; it starts at -1.
    */
   public int labelStep;
   public int labelImage;
   public int mapColumns;
   public int tileWidth;
   public int skillC;
   public int offsetX;
   public int offsetY;
   private boolean showEffect;
   /**
    * Loaded on the first drawEffect call that shows an effect.
    */
   private Animation effectSprite;

   /**
    * Several fields are assigned twice; the later values win, so ammo and maxAmmo
    * start at 100, not 300.
    */
   public GameState() {
      this.pendingItems = new Vector();
      this.maxSpeed = 10;
      this.money = 50000;
      this.health = 100;
      this.energy = 100;
      this.maxHealth = 100;
      this.maxEnergy = 100;
      this.exp = 0;
      this.level = 1;
      this.maxLevel = 52;
      this.area = 1;
      this.expToLevel = 500;
      this.attack = 2;
      this.defense = 20;
      this.buffTimer = 0;
      this.rageTimer = 0;
      this.armor = 0;
      this.screenX = 20;
      this.screenY = 281;
      this.cameraX = 0;
      this.cameraY = 0;
      this.weapon = 8;
      this.ammo = 300;
      this.maxAmmo = 300;
      this.weaponStats = new int[][]{{2, 15}, {4, 20}, {6, 25}, {3, 7}, {6, 15}, {9, 20}, {5, 100}, {10, 200}, {15, 300}};
      this.activeEffect = 0;
      this.effectLevel = 1;
      this.effectExp = 0;
      this.effectLimit = 500;
      this.labelStep = -1;
      this.labelImage = 15;
      this.showEffect = true;
      this.items = new Vector();
      this.counts = new Vector();
      this.itemSlots = new Vector();
      this.storedItems = new Vector();
      this.storedCounts = new Vector();
      this.activeTasks = new Vector();
      this.taskStatus = new Vector();
      this.chapter = 0;
      this.weapon = 8;
      this.ammo = 100;
      this.maxAmmo = 100;
      this.attack = 2;
      this.buffTimer = 0;
      this.rageTimer = 0;
      this.armor = 0;
   }

   /**
    * Actions 2 and 3 set the velocity to the full speed in one direction, never above maxSpeed in
    * magnitude. The transform is applied to every action of the sprite only when the facing
    * changes. Action 5 stops movement, and 0, 1, 4 and unknown values do nothing.
    */
   public final void onAction(int action) {
      switch(action) {
      case 0:
      case 1:
         return;
      case 2:
         if(this.velocity > -this.maxSpeed) {
            this.velocity = -this.maxSpeed;
         }

         if(this.facing != 2) {
            this.facing = 2;

            // The loop leaves the sprite on its last action, so the following setAnimation(1) must
            // reselect the action to show.
            for(int i = 0; i < this.sprite.getActionCount(); ++i) {
               this.sprite.setAnimation(i);
               this.sprite.setFacing(2);
            }
         }

         this.sprite.setAnimation(1);
         return;
      case 3:
         if(this.velocity < this.maxSpeed) {
            this.velocity = this.maxSpeed;
         }

         if(this.facing != 3) {
            this.facing = 3;

            for(int i = 0; i < this.sprite.getActionCount(); ++i) {
               this.sprite.setAnimation(i);
               // Facing right uses transform 0 on every action, facing left uses 2.
               this.sprite.setFacing(0);
            }
         }

         this.sprite.setAnimation(1);
         return;
      case 4:
      default:
         return;
      case 5:
         this.velocity = 0;
         // The action index is 0 plus GameScreen.animOffset, so what is shown depends on that
         // shared value.
         this.sprite.setAnimation(0 + GameScreen.animOffset);
      }
   }

   /**
    * Creep items go to pendingItems and return -1, so callers must accept -1 as an index. Other
    * items merge into storedItems by id, and their count is kept as a decimal string in storedCounts
    * at the same index.
    */
   public final int addItem(Item item, int amount) {
      if(item instanceof Creep) {
         this.pendingItems.addElement(item);
         return -1;
      } else {
         int id = item.id;
         Vector list = this.storedItems;
         int index = 0;

         int found;
         // Linear search for the first stored entry with the same id; found stays -1 when none
         // matches, including when storage is empty.
         while(true) {
            if(index < list.size()) {
               if(id != ((Item)list.elementAt(index)).id) {
                  ++index;
                  continue;
               }

               found = index;
               break;
            }

            found = -1;
            break;
         }

         if(found >= 0) {
            // The stored string is parsed back to an int, so storedCounts must only ever hold
            // digits. For example, "3" plus an amount of 2 becomes "5".
            String text = (new StringBuffer()).append("").append(Integer.parseInt(this.storedCounts.elementAt(found).toString()) + amount).toString();
            this.storedCounts.setElementAt(text, found);
            return found;
         } else {
            // A new id is appended to both vectors together so their indexes stay aligned, and the
            // new last index is returned.
            this.storedItems.addElement(item);
            this.storedCounts.addElement((new StringBuffer()).append("").append(amount).toString());
            return this.storedItems.size() - 1;
         }
      }
   }

   /**
    * Moves a bag item into storedItems with its whole count, then drops it from items, itemSlots and
    * counts. These three vectors must stay index-aligned.
    */
   public final void removeItem(int index) {
      Item item = (Item)this.items.elementAt(index);
      // The bag count is parsed twice the same way: once for the UI's placeCount and once as the
      // amount to store.
      MainController.gameIns.uiHelper.placeCount = Integer.parseInt((new StringBuffer()).append("").append(this.counts.elementAt(index)).toString());
      int entryIndex = this.addItem(item, Integer.parseInt((new StringBuffer()).append("").append(this.counts.elementAt(index)).toString()));

      // For a Creep, addItem returns -1, and that value goes to setCursor unchanged.
      MainController.gameIns.uiHelper.setCursor(entryIndex);
      // The three bag vectors shrink at the same index to stay aligned.
      this.items.removeElementAt(index);
      this.itemSlots.removeElementAt(index);
      this.counts.removeElementAt(index);
      int i;
      // Only the first quick slot bound to this item id is cleared.
      for(i = 0; i < MainController.gameIns.uiHelper.quickKinds.length; ++i) {
         if(MainController.gameIns.uiHelper.quickSlots[i] == item.id) {
            MainController.gameIns.uiHelper.quickKinds[i] = -1;
            MainController.gameIns.uiHelper.quickSlots[i] = -1;
            break;
         }
      }

      // Giving up the equipped weapon's item unequips it, marked by -1. An item of another weapon
      // leaves the equipped one unchanged.
      if(this.weapon >= 0) {
         // Item ids map to weapon indexes: 41 to 0, 27 to 1, 28 to 2, 42 to 3, 29 to 4, 30 to 5,
         // 43 to 6, 31 to 7 and 32 to 8.
         switch(item.id) {
         case 27:
            if(this.weapon == 1) {
               this.weapon = -1;
            }
            break;
         case 28:
            if(this.weapon == 2) {
               this.weapon = -1;
            }
            break;
         case 29:
            if(this.weapon == 4) {
               this.weapon = -1;
            }
            break;
         case 30:
            if(this.weapon == 5) {
               this.weapon = -1;
            }
            break;
         case 31:
            if(this.weapon == 7) {
               this.weapon = -1;
            }
            break;
         case 32:
            if(this.weapon == 8) {
               this.weapon = -1;
            }
            break;
         case 41:
            if(this.weapon == 0) {
               this.weapon = -1;
            }
            break;
         case 42:
            if(this.weapon == 3) {
               this.weapon = -1;
            }
            break;
         case 43:
            if(this.weapon == 6) {
               this.weapon = -1;
            }
         }

      }
   }

   /**
    * Damage is doubled. While armor is positive it absorbs the hit, and only the overflow
    * below zero reaches health. For example, an armor of 5 hit for 4 loses 8, becomes -3, and
    * health drops by 3.
    */
   public final void damage(int amount) {
      if(this.armor > 0) {
         this.armor -= amount << 1;
         if(this.armor < 0) {
            this.health += this.armor;
         }
      } else {
         this.health -= amount << 1;
         // Auto-heal runs only when armor was not positive. The threshold uses integer maths:
         // maxHealth 100 gives 100 / 10 * 3 = 30, and 95 gives 27.
         if(MainController.gameIns.uiHelper.autoHeal) {
            if(this.health < this.maxHealth / 10 * 3) {
               this.useItem(0, true);
            }

            // useItem only queues healing in pendingHeal, so health is unchanged between the two
            // checks and item 1 is also used when it is held.
            if(this.health < this.maxHealth / 10 * 3) {
               this.useItem(1, true);
            }
         }
      }

      // Health is floored at 0 only when it went below zero; exactly 0 is left as is. The active
      // effect is dropped.
      if(this.health < 0) {
         this.health = 0;
         this.activeEffect = -1;
         this.applyEffect(false);
      }

   }

   /**
    * Each call drains the healing and energy queues by one step and applies all queued experience,
    * levelling up when the bar is full.
    */
   public final void update() {
      if(this.pendingHeal > 0) {
         // Larger queues drain faster: 110 pending gives +30 (80 left), then +10 steps down to 30,
         // then +4 steps until it is no longer positive.
         if(this.pendingHeal > 100) {
            this.health += 30;
            this.pendingHeal -= 30;
         } else if(this.pendingHeal > 30) {
            this.health += 10;
            this.pendingHeal -= 10;
         } else {
            this.health += 4;
            this.pendingHeal -= 4;
         }

         // Reaching maxHealth discards whatever healing is still queued.
         if(this.health > this.maxHealth) {
            this.health = this.maxHealth;
            this.pendingHeal = 0;
         }
      }

      if(this.pendingEnergy > 0) {
         if(this.pendingEnergy > 100) {
            this.energy += 30;
            this.pendingEnergy -= 30;
         } else if(this.pendingEnergy > 30) {
            this.energy += 10;
            this.pendingEnergy -= 10;
         } else {
            this.energy += 4;
            this.pendingEnergy -= 4;
         }

         if(this.energy > this.maxEnergy) {
            this.energy = this.maxEnergy;
            this.pendingEnergy = 0;
         }
      }

      if(this.pendingExp > 0) {
         if(MainController.gameIns.uiHelper.expBoost) {
            // With expBoost the queued amount counts double, so 30 pending adds 60.
            this.exp += this.pendingExp << 1;
         } else {
            this.exp += this.pendingExp;
         }

         this.pendingExp = 0;
         // Exp is capped at expToLevel, so a surplus does not carry over: 480 plus 30 becomes 500,
         // not 510.
         if(this.exp > this.expToLevel) {
            this.exp = this.expToLevel;
            this.pendingExp = 0;
         }

         // At the cap, exp stays full. Otherwise a full bar resets exp to 0, sets the label to
         // image 15, raises the next threshold by 100 and refills health and energy to the new
         // maxima.
         if(this.level < this.maxLevel && this.exp >= this.expToLevel) {
            this.exp = 0;
            this.labelStep = 0;
            this.labelImage = 15;
            ++this.level;
            this.expToLevel += 100;
            this.maxHealth += 50;
            this.maxEnergy += 50;
            this.attack += 5;
            this.defense += 2;
            this.health = this.maxHealth;
            this.energy = this.maxEnergy;
         }
      }

   }

   /**
    * Adds (apply true) or removes (apply false) the bonus of activeEffect, so callers must set
    * activeEffect first. Effect 0 queues 10% of maxHealth as healing, and its removal calls damage
    * with 10%, which damage doubles: 20 lost at maxHealth 100.
    */
   private void applyEffect(boolean apply) {
      switch(this.activeEffect) {
      case 0:
         if(apply) {
            this.pendingHeal += this.maxHealth * 10 / 100;
         } else {
            this.damage(this.maxHealth * 10 / 100);
         }

         return;
      case 1:
         if(apply) {
            // Removal takes 10% of the current, already raised attack with integer division: 20
            // becomes 22, then back to 20.
            this.attack += this.attack * 10 / 100;
         } else {
            this.attack -= this.attack * 10 / 100;
         }

         return;
      case 2:
         if(apply) {
            // 5% with integer division, so a defense below 20 gains nothing: 19 * 5 / 100 = 0.
            this.defense += this.defense * 5 / 100;
         } else {
            this.defense -= this.defense * 5 / 100;
         }

         return;
      case 3:
         if(apply) {
            // Adds 10% of the current threshold, 50 when expToLevel is 500; the level-up check in
            // update does not run here.
            this.exp += this.expToLevel * 10 / 100;
         } else {
            this.exp -= this.expToLevel * 10 / 100;
         }
      default:
      }
   }

   /**
    * Finds the first bag entry with the given id, applies its effect when apply is true, then
    * consumes one unit unless keep is set or a case returned early. Every path returns true,
    * including when no such item is in the bag. With apply false the item is consumed without any
    * effect.
    */
   public final boolean useItem(int id, boolean apply) {
      // When set, the item is not consumed after use
      boolean keep = false;
      int index = -1;
      Item item = null;

      for(int i = 0; i < this.items.size(); ++i) {
         if((item = (Item)this.items.elementAt(i)).id == id) {
            index = i;
            break;
         }
      }

      if(index == -1) {
         return true;
      }

      if(apply) {
         switch(item.id) {
         case 0:
            // Healing items replace any queued amount instead of adding to it: maxHealth 100
            // queues 30 here.
            this.pendingHeal = this.maxHealth * 30 / 100;
            break;
         case 1:
            this.pendingHeal = this.maxHealth * 80 / 100;
            break;
         case 2:
            this.pendingEnergy = this.maxEnergy * 30 / 100;
            break;
         case 3:
            this.pendingEnergy = this.maxEnergy * 30 / 100;
            break;
         case 4:
            this.buffTimer = 300;
            this.labelStep = 0;
            this.labelImage = 25;
            break;
         case 5:
            MainController.gameIns.uiHelper.equipped = true;
            break;
         case 6:
            this.armor = 200;
            this.labelStep = 0;
            this.labelImage = 25;
            break;
         case 7:
            // Ammo items refill only when their matching weapon is equipped, and they are consumed
            // either way; the total is capped at maxAmmo.
            if(this.weapon == 0) {
               this.ammo += 50;
               if(this.ammo > this.maxAmmo) {
                  this.ammo = this.maxAmmo;
               }
            }
            break;
         case 8:
            if(this.weapon == 3) {
               this.ammo += 10;
               if(this.ammo > this.maxAmmo) {
                  this.ammo = this.maxAmmo;
               }
            }
            break;
         case 9:
            if(this.weapon == 6) {
               this.ammo += 100;
               if(this.ammo > this.maxAmmo) {
                  this.ammo = this.maxAmmo;
               }
            }
            break;
         case 13:
            // The 20% attack gain is granted only while no rage is running, so using another one
            // cannot stack it.
            if(this.rageTimer == 0) {
               this.rageTimer = 300;
               this.attack = this.attack * 120 / 100;
               this.labelStep = 0;
               this.labelImage = 24;
            }
            break;
         case 14:
            // Consumed with no effect.
            break;
         case 15:
            keep = true;
            break;
         case 16:
            // Item 16 returns before the consumption step, so it is neither applied nor used up.
            return true;
         case 17:
            this.maxHealth += 50;
            break;
         case 18:
            this.attack += 5;
            break;
         case 19:
            // Item 19 serves weapons 1 and 2, item 20 weapons 4 and 5, and item 21 weapons 7 and
            // 8.
            if(this.weapon != 1 && this.weapon != 2) {
               break;
            }

            this.ammo += 10;
            if(this.ammo > this.maxAmmo) {
               this.ammo = this.maxAmmo;
            }
            break;
         case 20:
            if(this.weapon != 4 && this.weapon != 5) {
               break;
            }

            this.ammo += 8;
            if(this.ammo > this.maxAmmo) {
               this.ammo = this.maxAmmo;
            }
            break;
         case 21:
            if(this.weapon != 7 && this.weapon != 8) {
               break;
            }

            this.ammo += 50;
            if(this.ammo > this.maxAmmo) {
               this.ammo = this.maxAmmo;
            }
            break;
         case 22:
            this.pendingHeal = this.maxHealth;
            this.pendingEnergy = this.maxEnergy;
            break;
         case 23:
         case 24:
         case 25:
         case 26:
            // The old bonus is removed before switching; at -1 nothing is undone. Using the same
            // effect item again removes it and reapplies it from level 1.
            if(this.activeEffect >= 0) {
               this.applyEffect(false);
            }

            // Ids 23 to 26 map to effects 0 to 3.
            this.activeEffect = item.id - 23;
            this.effectLevel = 1;
            this.effectExp = 0;
            this.effectLimit = 500;
            this.applyEffect(true);
            break;
         case 27:
         case 28:
         case 29:
         case 30:
            keep = true;
            break;
         case 31:
            // Ids 31 to 34 feed experience to effects 0 to 3 and are consumed only while that
            // effect is active.
            if(!this.addEffectExp(0)) {
               return true;
            }
            break;
         case 32:
            if(!this.addEffectExp(1)) {
               return true;
            }
            break;
         case 33:
            if(!this.addEffectExp(2)) {
               return true;
            }
            break;
         case 34:
            if(!this.addEffectExp(3)) {
               return true;
            }
            break;
         default:
            // Unknown ids, including 10 to 12, stay in the bag.
            keep = true;
         }
      }

      if(!keep) {
         int count = Integer.parseInt((new StringBuffer()).append("").append(this.counts.elementAt(index)).toString());
         // The last unit removes the entry from all three aligned vectors and clears its bag cells
         // and the first quick slot bound to it.
         if(count <= 1) {
            MainController.gameIns.uiHelper.clearCells(index);
            this.items.removeElementAt(index);
            this.itemSlots.removeElementAt(index);
            this.counts.removeElementAt(index);

            for(int i = 0; i < MainController.gameIns.uiHelper.quickKinds.length; ++i) {
               if(MainController.gameIns.uiHelper.quickSlots[i] == item.id) {
                  MainController.gameIns.uiHelper.quickKinds[i] = -1;
                  MainController.gameIns.uiHelper.quickSlots[i] = -1;
                  return true;
               }
            }

            return true;
         }

         // Otherwise the count is written back one lower as a string, so "3" becomes "2".
         this.counts.setElementAt((new StringBuffer()).append("").append(count - 1).toString(), index);
      }

      return true;
   }

   /**
    * Each call adds 10 to effectExp. At the limit, level 1 raises the limit by 100 (500 to 600),
    * moves to level 2 and reapplies the effect. At level 2 effectExp stays at the limit.
    */
   private boolean addEffectExp(int effect) {
      // When effect is not the active one, nothing changes and false tells useItem to keep the
      // item.
      if(this.activeEffect == effect) {
         this.effectExp += 10;
         // From a fresh level 1, 50 uses reach the limit of 500.
         if(this.effectExp >= this.effectLimit) {
            if(this.effectLevel < 2) {
               this.effectLimit += 100 * this.effectLevel;
               ++this.effectLevel;
               this.effectExp = 0;
               this.applyEffect(true);
            } else {
               this.effectExp = this.effectLimit;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Sets all three map sizes to 32.
    */
   public final void resetMapSize() {
      this.mapColumns = 32;
      this.tileWidth = 32;
      this.skillC = 32;
   }

   public final void acceptTask(int taskId) {
      // The task is looked up in the UI's taskTable with its id as an Integer key, and the entry
      // must be a Caption.
      Item task = (Caption)MainController.gameIns.uiHelper.taskTable.get(Integer.valueOf((new StringBuffer()).append("").append(taskId).toString()));
      // While a task is held, a second one is refused with a tip message and nothing else changes.
      if(this.activeTasks.size() > 0) {
         MainController.gameIns.uiHelper.keepTip = true;
         MainController.gameIns.uiHelper.message = "\u4e0d\u80fd\u9886\u53d6\u591a\u4e2a\u4efb\u52a1\uff01";
         return;
      }

      // taskStates is indexed by the task's own id and set to 1, matching the "1" stored in
      // taskStatus.
      MainController.gameIns.uiHelper.taskStates[task.id] = 1;
      this.activeTasks.addElement(task);
      this.taskStatus.addElement("1");
      // Ids from 13 set the chapter: task 13 gives chapter 0, task 15 gives 2.
      if(taskId > 12) {
         this.chapter = taskId - 13;
         // Advance the guide when it waits on this step
         if(!MainController.gameIns.uiHelper.dialogActive && MainController.gameIns.uiHelper.currentStep == 139) {
            MainController.gameIns.mainScene.panelOpen = false;
            MainController.gameIns.mainScene.pendingMode = 2;
            MainController.gameIns.uiHelper.dialogActive = true;
         }
      }
   }

   /**
    * Requires a held task, since elementAt(0) throws on an empty vector. Marks it ready with state
    * 2 in both taskStates and taskStatus.
    */
   public final void markTaskReady() {
      Item task = (Caption)this.activeTasks.elementAt(0);
      MainController.gameIns.uiHelper.taskStates[task.id] = 2;
      this.taskStatus.setElementAt("2", 0);
   }

   /**
    * Pays out the held task's reward and clears the task. Nothing happens when no task is held. A
    * task not yet in state 2 only shows a tip, except in chapter 0, where it completes anyway.
    */
   public final void finishTask() {
      if(this.taskStatus.size() > 0) {
         if(Integer.parseInt((new StringBuffer()).append("").append(this.taskStatus.elementAt(0)).toString()) == 2 || this.chapter == 0) {
            Caption task = (Caption)this.activeTasks.elementAt(0);
            // The reward is a comma-separated string whose first field picks the case: -1 for
            // none, 0 for money with the amount second ("0,500" adds 500), 1 for an item with its
            // id and count ("1,7,3" gives three of item 7).
            String[] parts = StringUtil.split(task.reward, ",");
            int rewardType = Integer.parseInt(parts[0]);
            // Chapters 4 and 6 upgrade the grid before the reward is handed out.
            if(this.chapter == 4 || this.chapter == 6) {
               MainController.gameIns.uiHelper.upgradeGrid(false);
            }

            switch(rewardType) {
            case -1:
               // Each guide check needs dialogActive false and sets it true, so at most one of
               // these checks fires per call.
               if(!MainController.gameIns.uiHelper.dialogActive && MainController.gameIns.uiHelper.currentStep == 167) {
                  MainController.gameIns.mainScene.panelOpen = false;
                  MainController.gameIns.mainScene.pendingMode = 2;
                  MainController.gameIns.uiHelper.dialogActive = true;
               }

               if(!MainController.gameIns.uiHelper.dialogActive && MainController.gameIns.uiHelper.currentStep == 210) {
                  MainController.gameIns.mainScene.panelOpen = false;
                  MainController.gameIns.mainScene.pendingMode = 2;
                  MainController.gameIns.uiHelper.dialogActive = true;
               }

               if(!MainController.gameIns.uiHelper.dialogActive && MainController.gameIns.uiHelper.currentStep == 259) {
                  MainController.gameIns.mainScene.panelOpen = false;
                  MainController.gameIns.mainScene.pendingMode = 2;
                  MainController.gameIns.uiHelper.dialogActive = true;
               }
               break;
            case 0:
               this.money += Integer.parseInt(parts[1]);
               MainController.gameIns.uiHelper.keepTip = true;
               MainController.gameIns.uiHelper.message = (new StringBuffer()).append("\u4efb\u52a1\u5b8c\u6210,\u5956\u52b1\u91d1\u94b1").append(Integer.parseInt(parts[1].trim())).append("\uff01").toString();
               break;
            case 1: {
               // The item goes to storage through addItem, and the returned index positions the UI
               // cursor.
               int entryIndex = this.addItem((Item)MainController.gameIns.uiHelper.itemTable.get(Integer.valueOf(parts[1])), Integer.parseInt(parts[2].trim()));
               MainController.gameIns.uiHelper.setCursor(entryIndex);

               // Find a free bag cell for the reward
               int cell = 0;
               // Tries cells from 0 until placeItem accepts the count or every cell of the area's
               // grid, rows times columns from gridSizes[area - 1], has been tried.
               while(!MainController.gameIns.uiHelper.placeItem(cell, Integer.parseInt(parts[2].trim()))) {
                  ++cell;
                  if(cell >= MainController.gameIns.uiHelper.gridSizes[this.area - 1][0] * MainController.gameIns.uiHelper.gridSizes[this.area - 1][1]) {
                     break;
                  }
               }

               // At guide step 127 the reward tip is skipped.
               if(MainController.gameIns.uiHelper.currentStep != 127) {
                  MainController.gameIns.uiHelper.keepTip = true;
                  MainController.gameIns.uiHelper.message = (new StringBuffer()).append("\u4efb\u52a1\u5b8c\u6210,\u5956\u52b1").append(((Item)MainController.gameIns.uiHelper.itemTable.get(Integer.valueOf(parts[1]))).name).toString();
               }

               if(!MainController.gameIns.uiHelper.dialogActive && MainController.gameIns.uiHelper.currentStep == 127) {
                  MainController.gameIns.mainScene.panelOpen = false;
                  MainController.gameIns.mainScene.pendingMode = 2;
                  MainController.gameIns.uiHelper.dialogActive = true;
               }

               if(!MainController.gameIns.uiHelper.dialogActive && MainController.gameIns.uiHelper.currentStep == 187) {
                  MainController.gameIns.mainScene.panelOpen = false;
                  MainController.gameIns.mainScene.pendingMode = 2;
                  MainController.gameIns.uiHelper.dialogActive = true;
               }

               if(!MainController.gameIns.uiHelper.dialogActive && MainController.gameIns.uiHelper.currentStep == 237) {
                  MainController.gameIns.mainScene.panelOpen = false;
                  MainController.gameIns.mainScene.pendingMode = 2;
                  MainController.gameIns.uiHelper.dialogActive = true;
               }
               break;
            }
            default:
               break;
            }

            // The task state resets to 0, tasks from id 13 advance the chapter, and both task
            // vectors are emptied together.
            MainController.gameIns.uiHelper.taskStates[task.id] = 0;
            if(task.id >= 13) {
               ++this.chapter;
            }

            this.activeTasks.removeAllElements();
            this.taskStatus.removeAllElements();
            return;
         }

         // Outside chapter 0 a task not yet marked ready stays held, and a tip is shown.
         MainController.gameIns.uiHelper.keepTip = true;
         MainController.gameIns.uiHelper.message = "\u4efb\u52a1\u672a\u5b8c\u6210\uff01";
      }

   }

   /**
    * Draws and advances the effect sprite when showEffect is set and an effect is active, choosing
    * its animation by activeEffect. The sprite loads on first use and sits 60 pixels above y,
    * shifted by offsetX and offsetY.
    */
   public final void drawEffect(Graphics g, int x, int y) {
      if(this.showEffect && this.activeEffect >= 0) {
         if(this.effectSprite == null) {
            this.effectSprite = new Animation("/sprite/jingling.sprite", "/sprite/jingling.png");
         }

         this.effectSprite.setX(x + this.offsetX);
         this.effectSprite.setY(y + this.offsetY - 60);
         this.effectSprite.setAnimation(this.activeEffect);
         this.effectSprite.draw(g);
         this.effectSprite.update();
      }
   }

   /**
    * Applies the same stat gains as the level-up in update but leaves exp, labelStep and
    * labelImage untouched; it does nothing at maxLevel.
    */
   public final void levelUp() {
      if(this.level < this.maxLevel) {
         ++this.level;
         this.expToLevel += 100;
         this.maxHealth += 50;
         this.maxEnergy += 50;
         this.attack += 5;
         this.defense += 2;
         this.health = this.maxHealth;
         this.energy = this.maxEnergy;
      }

   }
}
