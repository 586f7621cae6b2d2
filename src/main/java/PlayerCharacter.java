/*
 * Drives the player-controlled actor on top of Actor. Each tick, updateWalk runs timers,
 * auto-potions and status expiry, reads keys into pendingAction and nextDirection, and handles
 * states 10, 11 and 12. think, seekTarget, updateTargeting and advanceTimer then turn the pending
 * action into state changes, combo steps, skill casts and hit reactions. hitTargets deals the
 * player's hits across three GameWorld actor lists, and attackUnit handles hits taken. Levels grow
 * chosen stats by a per-class polynomial, and equipment and consumables live in two Hashtables
 * keyed by item key, with counts in state[2] and equipped keys in stats[35] to stats[40]. Static
 * fields such as hitCooldown, comboStep, bonusTicks and frozen, plus GameWorld flags like
 * stealthActive, targetLocked, strongHit and areaHit, carry state between these methods, and
 * saveState and loadState must agree on field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class PlayerCharacter extends Actor {

   /**
    * Ticks of protection after a reset. While this is above zero, attackUnit and tryActivate
    * refuse, and updateWalk lowers it by one per tick, so 60 means 60 ticks.
    */
   private static int hitCooldown = 60;
   /**
    * Phase in which a plain attack starts, shared by every path that begins state 5 from
    * pendingAction 3. Only the state 12 approach advances it, cycling 0, 1, 2 and back to 0.
    */
   private static int comboStep = 0;
   /**
    * Rows are indexed by the state in values[3]. Within a row, the entry is (frameSet << 2) +
    * direction, with four entries per frame set. Example: state 5, phase 2, direction 1 reads
    * entry 9, which is 19.
    */
   private static short[][] animFrames = new short[][]{{0, 0, 1, 2, 3, 3, 4, 5}, {6, 6, 7, 8, 9, 9, 10, 11}, {0, 0, 1, 2}, {0, 0, 1, 2}, {6, 6, 7, 8}, {12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26, 27, 27, 28, 29, 30, 30, 31, 32}, {33, 33, 34, 35}, {0, 0, 1, 2}, {36, 36, 37, 38}, {6, 6, 7, 8, 6, 6, 7, 8}, {6, 6, 7, 8}, {6, 6, 7, 8}, {6, 6, 7, 8}, {6, 6, 7, 8}, {6, 6, 7, 8}, {6, 6, 7, 8}};
   /**
    * Counts ticks while neither flag 128 nor flag 256 is set. Every twelfth tick, updateWalk moves
    * the actor by stats[41] and stats[42]. It is saved and restored with the player.
    */
   private int tickCount;
   /**
    * Action read from input for the current tick: -1 none, 1 start state 1, 2 start state 10, 3
    * attack, 4 continue a combo, 5, 6, 7 and 10 the skill actions set by castSkill, and 11 a
    * weapon mode switch in think. updateWalk resets it to -1 on every tick it runs.
    */
   private short pendingAction;
   /**
    * Direction to turn to, 0 to 3, or -1 for no change. The state handlers apply it only when it
    * differs from values[15].
    */
   private short nextDirection;
   /**
    * While this is set, chooseFrame keeps the current frame, and think and updateTargeting drop
    * pending actions. It is written to and read back from saves.
    */
   public static boolean frozen;
   /**
    * When set, absorbExp doubles the experience taken from a creature.
    */
   public static boolean doubleExp = false;
   /**
    * Spawn records keyed by a numeric String, since saveState parses each key with
    * Integer.parseInt. Each short[] holds spawn data followed by two values that are copied into
    * stats[55] and stats[57] of the spawned actor.
    */
   public Hashtable savedSpawns = new Hashtable();
   /**
    * Only saved and restored here.
    */
   private int counter = 0;
   /**
    * Scratch output for Animation.update in drawEffects, reused each frame.
    */
   private short[] tmpPos = new short[2];
   /**
    * Frame set that chooseFrame uses for states 0 and 1. It is 1 while class 2 stealth is on and
    * goes back to 0 after stealth ends.
    */
   private int attackIndex = 0;
   /**
    * Tick count toward the class 1 MP regeneration, reset at 12.
    */
   private static int regenTimer = 0;
   /**
    * Ticks spent in the class 0 charge inside updateTargeting. At 20 the charge ends and the
    * player is put back at homeX and homeY.
    */
   private static int dwellTicks;
   /**
    * Counted down to zero in updateWalk.
    */
   private int recoveryTimer;
   /**
    * Set when the attack key is pressed again during phases 0 to 2 of state 5. When the animation
    * ends, updateTargeting then moves to the next phase instead of returning to state 0.
    * changeState clears it.
    */
   private boolean comboReady = false;
   /**
    * Maps row i of GameData.attributeTable to a stats index, where -1 means the row is not
    * applied. Rows 2, 4, 5, 6 and 11 feed stats[5], stats[7], stats[8], stats[9] and stats[33];
    * stats[33] is the experience threshold that checkLevelUp uses.
    */
   private static final short[] statIndices = new short[]{-1, -1, 5, -1, 7, 8, 9, -1, -1, -1, -1, 33};
   /**
    * Ticks left on the class 0 attack bonus. updateWalk lowers it every tick with no floor, so it
    * can go negative. Only a value above zero counts, and getAttackPower sets it back to 0 when it
    * is not above zero.
    */
   public static int bonusTicks;
   /**
    * Key bits checked in order for skills. The first held key picks the skill in the same column
    * of skillSlots.
    */
   private static int[] keyMasks = new int[]{32, 64, 256, 512};
   /**
    * Four values written by saveSkills. loadSkills replaces an entry only when the stored value is
    * not negative.
    */
   private static int[] savedSlots = new int[4];
   /**
    * One row per player class and one column per skill key, holding skill ids. Column 0 is also
    * the class's first skill id and serves as the base for skill stats and icon frames; for
    * example, class 1 skills start at 6.
    */
   public static int[][] skillSlots = new int[][]{{0, 1, 2, 3}, {6, 7, 8, 9}, {13, 14, 15, 16}};
   /**
    * Screen rectangles of the four skill icons, filled by initIcons, which must run before
    * drawSkills.
    */
   private static short[][] skillIcons;
   /**
    * Three timed status slots. When a slot's timer reaches zero while the slot is active, slot 0
    * takes its value back off stats[8] and slot 1 takes its value off stats[9]; slot 2 is only
    * marked inactive.
    */
   public boolean[] statusActive = new boolean[3];
   public int[] statusTimers = new int[3];
   public short[] statusValues = new short[3];
   /**
    * Extra healing added to the class 1 area heal, set by applyLevelBonus.
    */
   private int bonusPower;
   /**
    * Attack value of the creature that last hit the player. advanceTimer runs updateAttack when it
    * is 2 and updateDefault otherwise.
    */
   private static byte lastMode = 0;
   /**
    * Remaining cooldown ticks for each skill id from 0 to 18. castSkill sets them, updateWalk
    * counts them down to zero, and drawSkills shades icons from them.
    */
   private int[] skillCooldowns = new int[19];
   /**
    * Owned equipment keyed by String.valueOf(getKey()), with each ItemInfo keeping its count in
    * state[2].
    */
   public Hashtable items = new Hashtable();
   /**
    * Owned consumables, keyed and counted like items. addConsumable stops counts at 999.
    */
   public Hashtable consumables = new Hashtable();
   /**
    * Ticks spent in state 12 without a target. think resets it, and a count above 20 returns the
    * player to state 0.
    */
   private int idleTicks = 0;
   /**
    * Result of the last findNearestTarget call, or null.
    */
   private Actor target = null;


   /**
    * Restores the full 60-tick protection.
    */
   public static void resetHitCooldown(int value) {
      hitCooldown = 60;
   }

   /**
    * Adds to stats[66] and clamps the result to 0 to 99, so 95 plus 10 gives 99. It always returns
    * true.
    */
   public final boolean addRage(int amount) {
      this.stats[66] += amount;
      if(this.stats[66] > 99) {
         this.stats[66] = 99;
      } else if(this.stats[66] < 0) {
         this.stats[66] = 0;
      }

      return true;
   }

   /**
    * Respawns every record in savedSpawns near the player. The record without its last two entries
    * goes to GameWorld.spawnActor, those two entries go to stats[55] and stats[57], and flags 16,
    * 8 and 4 are set. Each actor is placed at the player's position plus MathUtil.random(8) on
    * each axis, faces the player's direction, and is added and sorted at once. The records stay in
    * the table.
    */
   public final void spawnSavedMonsters() {
      Enumeration keys = this.savedSpawns.keys();

      while(keys.hasMoreElements()) {
         short[] entry = (short[])this.savedSpawns.get(keys.nextElement());
         // A record needs at least two entries; otherwise the array size below is negative.
         int length = entry.length - 2;
         short[] spawnData = new short[length];
         System.arraycopy(entry, 0, spawnData, 0, length);
         Actor actor;
         (actor = GameWorld.spawnActor(spawnData)).stats[55] = entry[length];
         actor.stats[57] = entry[length + 1];
         actor.setFlags(16);
         actor.setFlags(8);
         actor.setFlags(4);
         short x = this.values[8];
         short y = this.values[9];
         actor.setPosition((short)(x + MathUtil.random(8)), (short)(y + MathUtil.random(8)));
         actor.setDirection(this.values[15]);
         GameWorld.addActor(actor);
         GameWorld.sortActors();
      }

   }

   /**
    * Needs values to be loaded first. Equipment slots 35 to 40 start at -1, meaning empty.
    * setLevel(1, true) adds level-one growth to the zeroed stats and fills HP and MP.
    */
   public final void loadParams() {
      // Replaces any earlier stats array with 69 zeroed entries.
      this.stats = new int[69];
      this.stats[2] = this.values[16];
      this.stats[44] = this.values[19];
      this.stats[10] = 0;
      this.stats[3] = this.values[17];
      this.stats[21] = this.values[18];
      // Equipment slots. equipItem uses slots 35 to 39 by item weight, while think and useItem
      // read slot 40 as the weapon.
      this.stats[36] = -1;
      this.stats[37] = -1;
      this.stats[38] = -1;
      this.stats[39] = -1;
      this.stats[35] = -1;
      this.stats[40] = -1;
      this.stats[41] = 0;
      this.stats[42] = 0;
      this.stats[43] = 5;
      this.stats[48] = 100;
      this.stats[12] = 0;
      this.stats[13] = 0;
      this.stats[14] = 0;
      this.stats[18] = 0;
      this.stats[19] = 0;
      this.stats[20] = 0;
      this.stats[15] = 0;
      this.stats[16] = 0;
      this.stats[17] = 0;
      this.stats[30] = 0;
      this.stats[51] = 100;
      this.stats[52] = 100;
      this.stats[56] = this.stats[58] = 3;
      this.stats[28] = 1;
      // At level 1, setLevel evaluates the growth polynomial at 0, so each grown stat gets only
      // its constant term divided by 100; a constant of 250 adds 2.
      this.setLevel((short)1, true);
      this.stats[30] = 1;
      this.stats[45] = this.values[20];
      this.stats[46] = 0;
      this.stats[47] = 15;
      this.stats[50] = -1;
      this.stats[67] = 2;
      this.stats[68] = 0;
   }

   /**
    * Stores an effect id in stats[50]. drawEffects plays the effect until it finishes and then
    * sets stats[50] to -1.
    */
   public final void setPendingEffect(int effect) {
      this.stats[50] = effect;
   }

   /**
    * Draws the optional overlay 16 pixels above the anchor, then the pending effect, then the
    * effects drawn by Actor.
    */
   public final void drawEffects(Graphics graphics, int x, int y) {
      if(GameWorld.overlayImage != null) {
         MathUtil.drawSprite(graphics, GameWorld.overlayImage, x, y - 16, 33, 65535, 255);
      }

      if(this.stats[50] >= 0) {
         Animation animation;
         (animation = GameWorld.animations[0]).update((short)this.stats[50], this.tmpPos);
         // Animation.update reporting zero for both values marks the effect as finished.
         if(this.tmpPos[0] == 0 && this.tmpPos[1] == 0) {
            this.stats[50] = -1;
         } else {
            animation.drawFrame(graphics, this.stats[50], this.tmpPos[0], x, y, false);
         }
      }

      super.drawEffects(graphics, x, y);
   }

   /**
    * Adds to stats[11] and clamps the result to 0 to 999999, so 999990 plus 20 stores 999999. It
    * always returns true.
    */
   public final boolean addCoins(int amount) {
      int total = this.stats[11] + amount;
      if(total > 999999) {
         total = 999999;
      } else if(total < 0) {
         total = 0;
      }

      this.stats[11] = total;
      return true;
   }

   /**
    * Handles a hit on the player by creature. It refuses during hitCooldown, during phases 3 to 6
    * of state 5, and in any state other than 0, 1, 3, 5 and 10. Damage uses creature.stats[8]
    * against this.stats[9], plus the skill 2 bonus while bonusTicks is positive. With flag 4096 in
    * values[2], no damage is taken but the call still counts as a hit. Each accepted hit adds 2 to
    * stats[51], capped at stats[52], so 99 with a cap of 100 gives 100.
    */
   public final boolean attackUnit(Actor creature) {
      if(hitCooldown > 0) {
         return false;
      } else if(this.values[3] == 5 && (this.phase == 3 || this.phase == 4 || this.phase == 5 || this.phase == 6)) {
         return false;
      } else {
         switch(this.values[3]) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 10:
               if((this.values[2] & 4096) != 4096) {
                  int attack = creature.stats[8];
                  int defense = this.stats[9];
                  if(bonusTicks > 0) {
                     defense = this.stats[9] + Rng.getSkillStat(2, 8);
                  }

                  // A hidden class 2 player cannot be hit, and returning false here also skips the
                  // stats[51] gain.
                  if(GameWorld.playerClass == 2 && GameWorld.stealthActive) {
                     return false;
                  }

                  int damage;
                  if((damage = this.getDamage(attack, defense)) > 0) {
                     // Damage of 12 shows the text "$-12".
                     this.showFloatingText(0, "$" + String.valueOf(-damage));
                  }

                  // With flag 128, the player goes to state 8. Otherwise the hit direction and
                  // attack value are kept and the player enters state 6.
                  if(this.hasFlag(128)) {
                     this.changeState((short)8);
                  } else {
                     this.hitDirection = creature.values[15];
                     lastMode = (byte)creature.getAttackValue();
                     this.applyHit(creature, lastMode);
                     this.changeState((short)6);
                  }
               }

               this.stats[51] += 2;
               this.stats[51] = Math.min(this.stats[51], this.stats[52]);
               return true;
            default:
               return false;
         }
      }
   }

   /**
    * Runs only once the current animation is done. It sets flag 128, swaps the top menu state for
    * state 18 and sends event 42.
    */
   public final void activate() {
      if(this.animDone()) {
         this.setFlags(128);
         GameMenu.popState();
         GameMenu.pushState(18);
         GameWorld.sendEvent((byte)42);
      }

   }

   /**
    * Accepts only in states 0, 1, 3, 5 and 10 and only outside hitCooldown, then defers to the
    * Actor version.
    */
   public final boolean tryActivate(Sprite source) {
      if(this.values[3] != 0 && this.values[3] != 1 && this.values[3] != 10 && this.values[3] != 3 && this.values[3] != 5) {
         return false;
      } else if(hitCooldown > 0) {
         return false;
      } else {
         return super.tryActivate(source);
      }
   }

   /**
    * Every state change drops a queued combo and sets hitLanded. hitLanded stops the forward step
    * in updateTargeting until hitTargets reports a miss.
    */
   public final void changeState(short state) {
      super.changeState(state);
      this.comboReady = false;
      this.hitLanded = true;
   }

   /**
    * The frame set comes from attackIndex in states 0 and 1, from phase in state 5, from subPhase
    * in state 6, and is 0 otherwise. For example, state 0 with attackIndex 1 and direction 2 reads
    * entry 6 of row 0, which is 4.
    */
   public final void chooseFrame() {
      int frameSet = 0;
      switch(this.values[3]) {
         case 0:
            frameSet = this.attackIndex;
            break;
         case 1:
            frameSet = this.attackIndex;
            break;
         case 5:
            frameSet = this.phase;
            break;
         case 6:
            frameSet = this.subPhase;
            break;
      }

      if(!frozen) {
         super.setFrame(animFrames[this.values[3]][(frameSet << 2) + this.values[15]]);
      }
   }

   /**
    * Only delegates to Actor.
    */
   public final void updateLogic() {
      super.updateLogic();
   }

   /**
    * Runs once per game tick, and the order of steps matters. Timers and auto-potions run first,
    * then input is turned into pendingAction and nextDirection, and then the state is handled.
    * Returns true when this method or Actor.updateWalk consumed the tick.
    */
   public final boolean updateWalk() {
      // There is no floor here; see bonusTicks.
      --bonusTicks;
      ++regenTimer;
      // Class 1 regains MP every 12 ticks by the amount of skill 10 at its current level, and only
      // while MP is not above its maximum.
      if(GameWorld.playerClass == 1 && regenTimer >= 12) {
         regenTimer = 0;
         // The sum is not clamped. With 95 of 100 and a regeneration of 10 the value becomes 105,
         // and regeneration then waits until the value is 100 or below.
         if(GameWorld.player.stats[6] <= GameWorld.player.stats[7]) {
            short level = Rng.getSkillLevel(10);
            // The regeneration amount is column 7 of the item stats for skill 10 at its current
            // level.
            short regen = GameData.itemStats[GameData.skillItemIds[10][level]][7];
            GameWorld.player.stats[6] += regen;
         }
      }

      // stealthTimer drives class 2's hidden state. It counts down while stealthActive is set, and
      // -2 ends the hidden state and restores speed. From -8, the state goes back to 0 and the timer
      // moves to -3 unless the player is in state 4 or 5.
      if(GameWorld.playerClass == 2) {
         if(GameWorld.stealthActive) {
            // Speed is held at 3 while hidden.
            this.stats[2] = 3;
            // At zero the timer jumps to -2, which the check below handles in the same tick.
            if(--GameWorld.stealthTimer <= 0) {
               GameWorld.stealthTimer = -2;
            }
         } else if(GameWorld.stealthTimer == -8) {
            this.attackIndex = 0;
            if(this.values[3] != 5 && this.values[3] != 4) {
               this.changeState((short)0);
               // Leaving -8 makes this reset happen once. In state 4 or 5 the timer stays at -8
               // and the check repeats every tick.
               GameWorld.stealthTimer = -3;
            }
         }

         if(GameWorld.stealthTimer == -2) {
            GameWorld.stealthActive = false;
            // Speed returns to 6 plus column 0 of skill 17.
            this.stats[2] = 6 + (short)Rng.getSkillStat(17, 0);
            GameWorld.stealthTimer = -8;
            if(this.values[3] != 5) {
               this.changeState((short)0);
            }
         }
      }

      if(hitCooldown > 0) {
         --hitCooldown;
      }

      // try the potions in order until one of them is used
      if(this.stats[4] <= this.stats[5] * 30 / 100) {
         for(int potion = 8; potion <= 9 && !this.useConsumable(ItemInfo.create((short)1, (short)potion)); ++potion) {
         }
      }

      // Same rule for MP, using kinds 10 and 11.
      if(this.stats[6] <= this.stats[7] * 30 / 100) {
         for(int potion = 10; potion <= 11 && !this.useConsumable(ItemInfo.create((short)1, (short)potion)); ++potion) {
         }
      }

      // Timers keep falling below zero. Because statusActive is cleared on the first expired tick,
      // the stat is given back only once.
      for(int slot = 0; slot < 3; ++slot) {
         if(this.statusTimers[slot] <= 0) {
            if(this.statusActive[slot]) {
               switch(slot) {
                  case 0:
                     this.stats[8] -= this.statusValues[slot];
                     break;
                  case 1:
                     this.stats[9] -= this.statusValues[slot];
                     break;
               }
            }

            this.statusActive[slot] = false;
         }

         --this.statusTimers[slot];
      }

      if(this.recoveryTimer > 0) {
         --this.recoveryTimer;
      }

      // Cooldowns stop at zero, and castSkill and drawSkills read zero as ready.
      for(int skill = 0; skill < this.skillCooldowns.length; ++skill) {
         if(this.skillCooldowns[skill] > 0) {
            --this.skillCooldowns[skill];
         }
      }

      // With flag 128 or 256 set, no input is read and no drift applies, but the base walk update
      // and the state handlers below still run.
      if(!this.hasFlag(128) && !this.hasFlag(256)) {
         ++this.tickCount;
         // Both drift values start at 0 in loadParams.
         if((this.tickCount % 12) == 0) {
            this.moveX(this.stats[41]);
            this.moveY(this.stats[42]);
         }

         // Each tick starts with no action, so an action lives only for the tick in which its key
         // is read. Flag 8192 in values[2] blocks input entirely and leaves nextDirection as it
         // was.
         this.pendingAction = -1;
         if((this.values[2] & 8192) != 8192) {
            this.pendingAction = -1;
            this.nextDirection = -1;
            int skill = -1;

            // The first held key in keyMasks order wins, and a column holding a negative id is
            // skipped.
            for(int key = 0; key < keyMasks.length; ++key) {
               if(Input.isDown(keyMasks[key]) && skillSlots[GameWorld.playerClass][key] >= 0) {
                  skill = skillSlots[GameWorld.playerClass][key];
                  break;
               }
            }

            // Checked every tick, so autoMode flips again on each tick that both conditions hold.
            if(GameWorld.keyState[41] == 1 && Input.isDown(16)) {
               GameWorld.autoMode = !GameWorld.autoMode;
               this.nextDirection = this.values[15];
            }

            // In state 0 the checks run in priority order. Key 16 only keeps the facing, keys 2048
            // or 1024 ignore the rest, and 16384 attacks. A released direction key starts state
            // 10, a newly pressed one starts state 1, a held one only turns, and a skill key casts
            // last. Direction bits map 1 to 2, 2 to 3, 4 to 0 and 8 to 1.
            switch(this.values[3]) {
               case 0:
                  if(Input.isDown(16)) {
                     this.nextDirection = this.values[15];
                  } else if(Input.isDown(2048) || Input.isDown(1024)) {
                     break;
                  } else if(Input.isDown(16384) || Input.isKeyPressed(16384)) {
                     this.pendingAction = 3;
                     this.nextDirection = this.values[15];
                     if(GameWorld.stealthActive) {
                        // Zeroing the timer ends stealth on the next tick: the countdown takes it
                        // to -1, it becomes -2, and stealth is switched off.
                        GameWorld.stealthTimer = 0;
                        this.showFloatingText(-1, "#潜行消失");
                     }
                  } else if(Input.isReleased(1)) {
                     this.pendingAction = 2;
                     this.nextDirection = 2;
                  } else if(Input.isReleased(2)) {
                     this.pendingAction = 2;
                     this.nextDirection = 3;
                  } else if(Input.isReleased(4)) {
                     this.pendingAction = 2;
                     this.nextDirection = 0;
                  } else if(Input.isReleased(8)) {
                     this.pendingAction = 2;
                     this.nextDirection = 1;
                  } else if(Input.isKeyPressed(1)) {
                     this.pendingAction = 1;
                     this.nextDirection = 2;
                  } else if(Input.isKeyPressed(2)) {
                     this.pendingAction = 1;
                     this.nextDirection = 3;
                  } else if(Input.isKeyPressed(4)) {
                     this.pendingAction = 1;
                     this.nextDirection = 0;
                  } else if(Input.isKeyPressed(8)) {
                     this.pendingAction = 1;
                     this.nextDirection = 1;
                  } else if(Input.isDown(1)) {
                     this.nextDirection = 2;
                  } else if(Input.isDown(2)) {
                     this.nextDirection = 3;
                  } else if(Input.isDown(4)) {
                     this.nextDirection = 0;
                  } else if(Input.isDown(8)) {
                     this.nextDirection = 1;
                  } else if(skill >= 0) {
                     this.castSkill(skill);
                  }
                  break;
               // While walking, keys 128 or 16384 attack and break stealth. Otherwise only a newly
               // pressed direction turns the player, and a skill key casts when no direction is
               // new.
               case 1:
                  if(!Input.isDown(128) && !Input.isDown(16384)) {
                     if(Input.isKeyPressed(1)) {
                        this.pendingAction = 1;
                        this.nextDirection = 2;
                     } else if(Input.isKeyPressed(2)) {
                        this.pendingAction = 1;
                        this.nextDirection = 3;
                     } else if(Input.isKeyPressed(4)) {
                        this.pendingAction = 1;
                        this.nextDirection = 0;
                     } else if(Input.isKeyPressed(8)) {
                        this.pendingAction = 1;
                        this.nextDirection = 1;
                     } else if(skill >= 0) {
                        this.castSkill(skill);
                     }
                  } else {
                     if(GameWorld.stealthActive) {
                        GameWorld.stealthTimer = 0;
                        this.showFloatingText(-1, "#潜行消失");
                     }

                     this.pendingAction = 3;
                     this.nextDirection = this.values[15];
                  }
                  break;
               // During an attack, pressing the attack key in phases 0 to 2 queues the combo step.
               // The player may turn only while in the phase equal to comboStep.
               case 5:
                  if((Input.isKeyPressed(16384) || Input.isDown(16384)) && (this.phase == 1 || this.phase == 2 || this.phase == 0)) {
                     this.pendingAction = 4;
                     this.nextDirection = this.values[15];
                  }

                  if(this.phase == comboStep) {
                     if(Input.isDown(1)) {
                        this.nextDirection = 2;
                     } else if(Input.isDown(2)) {
                        this.nextDirection = 3;
                     } else if(Input.isDown(8)) {
                        this.nextDirection = 1;
                     } else if(Input.isDown(4)) {
                        this.nextDirection = 0;
                     } else if(skill >= 0) {
                        this.castSkill(skill);
                     }

                     if(this.values[15] != this.nextDirection && this.nextDirection != -1) {
                        // turning must not reset the current offsets
                        short offsetY = this.offsets[1];
                        short offsetX = this.offsets[0];
                        this.setDirection(this.nextDirection);
                        this.offsets[1] = offsetY;
                        this.offsets[0] = offsetX;
                     }
                  }

                  // Any tick spent in state 5 breaks stealth.
                  if(GameWorld.stealthActive) {
                     GameWorld.stealthTimer = 0;
                     this.showFloatingText(-1, "#潜行消失");
                  }
                  break;
               default:
                  break;
            }

            // turnCounter alternates between 0 and 1 while key 16 is held, and both values clear
            // playerPause.
            if(Input.isDown(16)) {
               if(++GameWorld.turnCounter > 1) {
                  GameWorld.turnCounter = 0;
               }

               switch(GameWorld.turnCounter) {
                  case 0:
                     GameWorld.playerPause = false;
                     break;
                  case 1:
                     GameWorld.playerPause = false;
                     break;
               }
            }
         }
      }

      // Actor's walk update goes first. When it consumes the tick, the state handling below is
      // skipped.
      if(super.updateWalk()) {
         return true;
      } else {
         switch(this.values[3]) {
            // In state 10, no input returns the player to state 0 at once. The attack key starts
            // an attack in phase comboStep unless flag 16384 forbids attacks.
            case 10:
               ++this.ticks;
               switch(this.pendingAction) {
                  case -1:
                     this.changeState((short)0);
                     break;
                  case 3:
                     if(!this.hasFlag(16384)) {
                        this.phase = (byte)comboStep;
                        this.changeState((short)5);
                     }
                     break;
               }

               if(this.nextDirection != -1 && this.values[15] != this.nextDirection) {
                  this.setDirection(this.nextDirection);
               }

               if(this.pendingAction == -1 && this.animDone()) {
                  this.changeState((short)0);
               }

               // For moveToward, stats[2] briefly holds the frame's movement value and is
               // restored right after.
               if(this.isReady()) {
                  int frameValue = this.getFrameValue();
                  int savedSpeed = this.stats[2];
                  this.stats[2] = frameValue;
                  this.moveToward(this.values[15]);
                  this.stats[2] = savedSpeed;
                  if(this.hasFrameEvent()) {
                     // hitLanded records whether this frame's hit reached anyone.
                     this.hitLanded = this.hitTargets();
                  }
               }

               return true;
            // State 11 returns to state 0 when its animation ends and leaves the tick unconsumed.
            case 11:
               if(this.animDone()) {
                  this.changeState((short)0);
               }
               break;
            // State 12 moves toward the nearest target and searches again every tick. After more
            // than 20 ticks without a target it gives up. Within 30 units on both axes it attacks
            // in phase comboStep and advances comboStep, with 2 wrapping to 0.
            case 12:
               this.findNearestTarget();
               if(this.target != null) {
                  this.approach(this.target.values[8], this.target.values[9], this.sideOf(this.target), false);
               } else {
                  ++this.idleTicks;
                  if(this.idleTicks > 20) {
                     this.changeState((short)0);
                  }
               }

               if(this.target != null && this.isNear(this.target)) {
                  this.phase = (byte)comboStep;
                  if(++comboStep == 3) {
                     comboStep = 0;
                  }

                  this.changeState((short)5);
               }

               return true;
            default:
               break;
         }

         return false;
      }
   }

   /**
    * Turns the pending action into a state. For players[0], speed is capped at 6 while
    * targetLocked is set. In autoMode, with no key action and a target, the player switches to the
    * approach state 12. Skill actions 5, 6, 7 and 10 start state 5 in phases 3, 4, 5 and 6, which
    * getAttackPower maps to the class's skills 0 to 3.
    */
   public final void think() {
      if(GameWorld.player == GameWorld.players[0] && GameWorld.targetLocked && this.stats[2] >= 6) {
         this.stats[2] = 6;
      }

      this.idleTicks = 0;
      if(GameWorld.autoMode) {
         this.findNearestTarget();
      }

      if(this.pendingAction == -1 && GameWorld.autoMode && this.target != null) {
         this.changeState((short)12);
      }

      if(this.nextDirection != -1 && this.values[15] != this.nextDirection) {
         this.setDirection(this.nextDirection);
      }

      // Only action 1 survives a freeze with effect; action 3 is stopped by its own frozen check.
      if(frozen && this.pendingAction != 1 && this.pendingAction != 3) {
         this.pendingAction = -1;
      }

      switch(this.pendingAction) {
         case 1:
            this.changeState((short)1);
            break;
         case 2:
            this.changeState((short)10);
            break;
         case 3:
            if(!this.hasFlag(16384) && !frozen) {
               this.phase = (byte)comboStep;
               this.changeState((short)5);
            }
            break;
         case 5:
            if(!this.hasFlag(16384) && !frozen) {
               this.phase = 3;
               if(GameWorld.playerClass == 0) {
                  this.changeState((short)5);
               } else if(GameWorld.playerClass == 1) {
                  this.changeState((short)5);
               } else {
                  this.changeState((short)5);
               }
            }
            break;
         case 6:
            if(!this.hasFlag(16384) && !frozen) {
               this.phase = 4;
               if(GameWorld.playerClass == 0) {
                  this.changeState((short)5);
               } else if(GameWorld.playerClass == 1) {
                  this.changeState((short)5);
                  // strongHit makes the next hitTargets call stagger each hit target whose
                  // stats[28] is 0.
                  GameWorld.strongHit = true;
               } else {
                  this.changeState((short)5);
               }
            }
            break;
         case 7:
            // phase is set even when flag 16384 or frozen blocks the state change.
            this.phase = 5;
            if(!this.hasFlag(16384) && !frozen) {
               if(GameWorld.playerClass == 0) {
                  short level = Rng.getSkillLevel(2);
                  // The duration is column 7 of skill 2's item at its level, times 1000 divided by
                  // speedScale with integer division. A value of 4 with a speedScale of 40 gives 4
                  // * 25 = 100 ticks.
                  bonusTicks = GameData.itemStats[GameData.skillItemIds[2][level]][7] * (1000 / GameWorld.speedScale);
                  this.changeState((short)5);
               } else if(GameWorld.playerClass == 1) {
                  this.changeState((short)5);
                  // areaHit makes the next ready frame in updateTargeting heal nearby actors and
                  // the player.
                  GameWorld.areaHit = true;
               } else {
                  GameWorld.strongHit = true;
                  this.changeState((short)5);
               }
            }
            break;
         case 10:
            this.phase = 6;
            if(!this.hasFlag(16384) && !frozen) {
               if(GameWorld.playerClass == 0) {
                  // Locking first makes findNearestTarget reject targets more than 200 away. The
                  // raised speed of 30 drives the charge, which updateTargeting finishes before
                  // restoring speed to 6.
                  GameWorld.targetLocked = true;
                  this.findNearestTarget();
                  if(this.target != null) {
                     GameWorld.targetLocked = true;
                     this.stats[2] = 30;
                     this.chargeAt(this.target.values[8], this.target.values[9], this.sideOf(this.target));
                     this.changeState((short)5);
                  } else {
                     GameWorld.targetLocked = false;
                  }
               } else if(GameWorld.playerClass == 1) {
                  this.changeState((short)5);
               } else {
                  // Class 2 goes hidden. The timer uses the same formula with skill 16, stats[31]
                  // is cleared, and the player returns to state 0 with frame set 1.
                  GameWorld.stealthActive = true;
                  short level = Rng.getSkillLevel(16);
                  GameWorld.stealthTimer = GameData.itemStats[GameData.skillItemIds[16][level]][7] * (1000 / GameWorld.speedScale);
                  GameWorld.player.stats[31] = 0;
                  this.attackIndex = 1;
                  this.changeState((short)0);
               }
            }
            break;
         // Switches the weapon mode in values[6]. Weapon index 37 toggles between 1 and 3, and
         // other weapons toggle between 1 and 2. The key in stats[40] must be present in items.
         // Moving away from 1 goes through useItem, which adds the weapon's properties; moving
         // back only sets values[6].
         case 11:
            if(!this.hasFlag(32768) && this.stats[40] != -1) {
               ItemInfo weapon = (ItemInfo)this.items.get(String.valueOf(this.stats[40]));
               switch(weapon.getIndex()) {
                  case 37:
                     if(this.values[6] == 1) {
                        this.useItem((short)3);
                     } else if(this.values[6] == 3) {
                        this.values[6] = 1;
                     }
                     break;
                  default:
                     if(this.values[6] == 1) {
                        this.useItem((short)2);
                     } else if(this.values[6] == 2) {
                        this.values[6] = 1;
                     }
                     break;
               }

               this.changeState((short)0);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Sets the mode and adds each non-zero weapon property to the stats index that ItemInfo.codes
    * gives for it, skipping codes of -1. The player then returns to state 0.
    */
   private void useItem(short mode) {
      if(!this.hasFlag(32768) && this.stats[40] != -1) {
         this.values[6] = mode;
         ItemInfo weapon = (ItemInfo)this.items.get(String.valueOf(this.stats[40]));
         short[] properties = weapon.getProperties();

         for(int i = 0; i < properties.length; ++i) {
            if(properties[i] != 0 && ItemInfo.codes[i] != -1) {
               this.stats[ItemInfo.codes[i]] += properties[i];
            }
         }

         this.changeState((short)0);
      }

   }

   /**
    * First moves every active actor with stats[24] equal to 1 that is outside Camera.viewRectOut
    * onto the player's position. Then no action returns the player to state 0 and the attack key
    * starts an attack. Only in state 1 does the player turn and step.
    */
   public final void seekTarget() {
      int index = GameWorld.activeCount;

      while(--index >= 0) {
         Actor actor;
         if((actor = GameWorld.actors[GameWorld.activeIds[index]]) != null && actor.stats[24] == 1
               && !MathUtil.inRect(actor.values[8], actor.values[9], Camera.viewRectOut[0], Camera.viewRectOut[1], Camera.viewRectOut[2], Camera.viewRectOut[3])) {
            actor.setPosition(GameWorld.player.values[8], GameWorld.player.values[9]);
         }
      }

      switch(this.pendingAction) {
         case -1:
            this.changeState((short)0);
            break;
         case 3:
            if(!this.hasFlag(16384)) {
               this.phase = (byte)comboStep;
               this.changeState((short)5);
            }
            break;
      }

      if(this.values[3] != 1) {
         return;
      }

      if(this.nextDirection != -1 && this.values[15] != this.nextDirection) {
         this.setDirection(this.nextDirection);
      }

      this.moveToward(this.values[15]);
   }

   /**
    * Only delegates to Actor.updateLogic.
    */
   public final void updateBaseState() {
      super.updateLogic();
   }

   /**
    * Runs the attack state. For players[0] in phase 6 while targetLocked is set, only the class 0
    * charge runs and the method returns. Otherwise it takes mid-attack skill actions, applies the
    * forward step, the area heal and the frame's hits, and then chains or ends the combo.
    */
   public final void updateTargeting() {
      if(GameWorld.player == GameWorld.players[0] && this.phase == 6 && GameWorld.targetLocked) {
         if(GameWorld.playerClass == 0 && GameWorld.targetLocked) {
            // The charge re-aims at the target each tick. It ends when moveState is 4, after 20
            // ticks, or on reaching homeX and homeY.
            ++dwellTicks;
            if(this.target != null) {
               this.chargeAt(this.target.values[8], this.target.values[9], this.sideOf(this.target));
            }

            this.superUpdateLogic();
            if(this.moveState == 4 || dwellTicks >= 20 || this.values[8] == this.homeX && this.values[9] == this.homeY) {
               this.stats[2] = 6;
               GameWorld.targetLocked = false;
               // A charge that timed out puts players[0] back at home.
               if(dwellTicks >= 20) {
                  GameWorld.players[0].values[8] = this.homeX;
                  GameWorld.players[0].values[9] = this.homeY;
               }

               // strongHitDone lets the target's knockdown below apply, and it is cleared again
               // before returning.
               GameWorld.strongHitDone = true;
               dwellTicks = 0;
               if(this.target != null) {
                  // The player strikes the target directly through attackUnit. A target whose
                  // stats[28] is 0 goes to state 9 with stats[27] set to 80.
                  this.target.attackUnit(this);
                  if(GameWorld.strongHitDone && this.target.stats[28] == 0) {
                     this.target.stats[29] = 1;
                     this.target.playAction((byte)0, 1000);
                     this.target.changeState((short)9);
                     this.target.stats[27] = 80;
                  }
               }
            }
         }

         // Cleared on every tick of this branch, for all classes.
         GameWorld.strongHitDone = false;
         return;
      }

      ++this.ticks;
      // Frozen cancels any action for this tick.
      if(frozen) {
         this.pendingAction = -1;
      }

      // Action 4 queues the next combo step unless flag 16384 forbids attacks.
      if(this.pendingAction == 4) {
         if(!this.hasFlag(16384)) {
            this.comboReady = true;
         }

         System.out.println("combo");
      }

      // Skill actions here set phases 1 to 4, whereas think sets phases 3 to 6. getAttackPower
      // treats phases below 3 as plain attacks, and phase 4 for class 1 uses the skill stat alone.
      switch(this.pendingAction) {
         case 5:
            if(!this.hasFlag(16384) && !frozen) {
               this.phase = 1;
               if(GameWorld.playerClass == 0) {
                  this.changeState((short)5);
               } else if(GameWorld.playerClass == 1) {
                  this.changeState((short)5);
               } else {
                  this.changeState((short)5);
               }
            }
            break;
         case 6:
            if(!this.hasFlag(16384) && !frozen) {
               this.phase = 2;
               if(GameWorld.playerClass == 0) {
                  this.changeState((short)5);
               } else if(GameWorld.playerClass == 1) {
                  this.changeState((short)5);
                  GameWorld.strongHit = true;
               } else {
                  this.changeState((short)5);
               }
            }
            break;
         case 7:
            this.phase = 3;
            if(!this.hasFlag(16384) && !frozen) {
               if(GameWorld.playerClass == 0) {
                  short level = Rng.getSkillLevel(2);
                  bonusTicks = GameData.itemStats[GameData.skillItemIds[2][level]][7] * (1000 / GameWorld.speedScale);
                  this.changeState((short)5);
               } else if(GameWorld.playerClass == 1) {
                  this.changeState((short)5);
                  GameWorld.areaHit = true;
               } else {
                  GameWorld.strongHit = true;
                  this.changeState((short)5);
               }
            }
            break;
         case 10:
            this.phase = 4;
            if(!this.hasFlag(16384) && !frozen) {
               if(GameWorld.playerClass == 0) {
                  GameWorld.targetLocked = true;
                  this.findNearestTarget();
                  if(this.target != null) {
                     GameWorld.targetLocked = true;
                     this.stats[2] = 20;
                     this.chargeAt(this.target.values[8], this.target.values[9], this.sideOf(this.target));
                     this.changeState((short)5);
                  } else {
                     GameWorld.targetLocked = false;
                     // Without a target the method returns at once, skipping the frame advance and
                     // the combo handling for this tick.
                     return;
                  }
               } else if(GameWorld.playerClass == 1) {
                  this.changeState((short)5);
               } else {
                  GameWorld.stealthActive = true;
                  short level = Rng.getSkillLevel(16);
                  GameWorld.stealthTimer = GameData.itemStats[GameData.skillItemIds[16][level]][7] * (1000 / GameWorld.speedScale);
                  this.attackIndex = 1;
                  this.changeState((short)0);
               }
            }
            break;
         default:
            break;
      }

      // When the last frame event hit nothing and the frame has a positive step, the player slides
      // forward on offsets[1] by that step.
      if(!this.hitLanded && this.getFrameStep() > 0) {
         this.offsets[1] += this.getFrameStep();
      }

      if(this.isReady()) {
         // For the area heal, every active actor within the square from 120 units before the
         // player to 180 units after on each axis gains column 1 of skill 8 plus bonusPower. At
         // (100, 100) that square covers -20 to 280. The player is healed separately, and areaHit
         // is consumed here.
         if(GameWorld.areaHit) {
            int index = GameWorld.activeCount;

            while(--index >= 0) {
               Actor actor;
               // only actors around the player are healed
               if((actor = GameWorld.actors[GameWorld.activeIds[index]]) == null
                     || !MathUtil.inRect(actor.values[8], actor.values[9], this.values[8] - 120, this.values[9] - 120, this.values[8] + 180, this.values[9] + 180)) {
                  continue;
               }

               int heal = (short)Rng.getSkillStat(8, 1) + this.bonusPower;
               actor.stats[4] += heal;
               actor.showFloatingText(0, "@" + String.valueOf(heal));
            }

            int heal = (short)Rng.getSkillStat(8, 1) + this.bonusPower;
            GameWorld.player.stats[4] += heal;
            GameWorld.player.showFloatingText(0, "@" + String.valueOf(heal));
            GameWorld.areaHit = false;
         }

         // Hits land only on frames that carry an event.
         this.advanceFrame();
         if(this.hasFrameEvent()) {
            this.hitLanded = this.hitTargets();
            // In phases 0 and 1, classes 1 and 2 also launch a sprite from the hit box facing the
            // player's direction. Its frame offset from directionOffset is added to 45 or 50, and
            // it carries stats[8].
            if(GameWorld.playerClass == 1 && (this.phase == 0 || this.phase == 1)) {
               short[] hitBox = this.getHitBox();
               short facing = Actor.directionAngle(this.values[15]);
               short frame = Actor.directionOffset(facing);
               Sprite.create(null, 25, GameWorld.spriteSheet, frame + 45, 49, hitBox[0], hitBox[1], 0, 0, facing, 13, this.stats[8], this, false);
            }

            if(GameWorld.playerClass == 2 && (this.phase == 0 || this.phase == 1)) {
               short[] hitBox = this.getHitBox();
               short facing = Actor.directionAngle(this.values[15]);
               short frame = Actor.directionOffset(facing);
               Sprite.create(null, 25, GameWorld.spriteSheet, frame + 50, 54, hitBox[0], hitBox[1], 0, 0, facing, 13, this.stats[8], this, false);
            }
         }
      }

      // Combo handling and the base update apply only while still in state 5.
      if(this.values[3] != 5) {
         return;
      }

      // With a combo queued, a finished animation restarts state 5 in the next phase, cycling 0,
      // 1, 2. Without one the player returns to state 0.
      if(this.comboReady) {
         if(this.animDone()) {
            ++this.phase;
            if(this.phase == 3) {
               this.phase = 0;
            }

            this.changeState((short)5);
         }
      } else if(this.animDone()) {
         this.hitLanded = true;
         this.changeState((short)0);
      }

      super.updateTargeting();
   }

   /**
    * Uses lastMode, the attack value of the last hit taken: 2 runs updateAttack and anything else
    * runs updateDefault. When the animation ends, subPhase 0 returns to state 0 and any other
    * value goes to state 11, and both phase counters reset.
    */
   public final void advanceTimer() {
      switch(lastMode) {
         case 2:
            this.updateAttack();
            break;
         default:
            this.updateDefault();
            break;
      }

      if(this.animDone()) {
         if(this.subPhase == 0) {
            this.changeState((short)0);
         } else {
            this.changeState((short)11);
         }

         this.subPhase = 0;
         this.phase = 0;
      }
   }

   /**
    * Spends the experience in stats[10] while it reaches the threshold stats[33], which setLevel
    * itself raises. For example, 250 against 100 leaves 150 and levels up, and if the new
    * threshold is 200 the loop stops. At level 45, setLevel is called with 45 again, which removes
    * and re-adds the same growth and refills HP and MP. Each pass adds 168 to stats[34]. Returns
    * the last level reached, or -1 when no pass ran.
    */
   public final int checkLevelUp() {
      short level = -1;

      while(this.stats[10] >= this.stats[33] && this.stats[33] > 0) {
         this.stats[10] -= this.stats[33];
         if((level = (short)this.stats[0]) < 45) {
            ++level;
            this.showFloatingText(0, "升至" + String.valueOf(level) + "级");
            GameWorld.logMessage(0, "%你升至" + String.valueOf(level) + "级");
         } else {
            this.showFloatingText(0, "已升至最高45等级");
            GameWorld.logMessage(0, "%你已升至最高45等级");
         }

         this.setLevel(level, false);
         this.stats[34] += 168;
      }

      return level;
   }

   /**
    * Applies ten level steps whatever the argument, each like one pass of checkLevelUp but without
    * spending experience. Past level 45 the steps only repeat the message, the refill and the
    * stats[34] gain.
    */
   public final void forceLevelUp(int amount) {
      for(int step = 0; step < 10; ++step) {
         short level;
         if((level = (short)this.stats[0]) < 45) {
            ++level;
            this.showFloatingText(0, "#升至" + String.valueOf(level) + "级");
            GameWorld.logMessage(0, "%你升至" + String.valueOf(level) + "级");
         } else {
            this.showFloatingText(0, "#已升至最高45等级");
            GameWorld.logMessage(0, "%你已升至最高45等级");
         }

         this.setLevel(level, false);
         this.stats[34] += 168;
      }

   }

   private void setLevel(short level, boolean initialize) {
      // Growth is evaluated at level minus one, so level 1 uses 0, while stats[0] keeps the
      // 1-based level.
      --level;
      // Outside initialization, the growth for the level stored in stats[0] is taken off first, so
      // only one level's growth is ever counted. With initialize set, nothing is removed, so the
      // stats must hold no growth yet, as after loadParams zeroes them.
      if(!initialize) {
         // remove the growth of the current level first
         for(int i = 0; i < statIndices.length; ++i) {
            if(statIndices[i] != -1) {
               int previous = this.stats[0] - 1;
               short cubic = GameData.attributeTable[GameWorld.playerClass][i][0];
               short quadratic = GameData.attributeTable[GameWorld.playerClass][i][1];
               short linear = GameData.attributeTable[GameWorld.playerClass][i][2];
               short constant = GameData.attributeTable[GameWorld.playerClass][i][3];
               int growth;
               // Removes the growth at previous = stats[0] - 1, the same point at which the add
               // step evaluated the current level.
               if((growth = cubic * previous * previous * previous / 100 + quadratic * previous * previous / 100 + linear * previous / 100 + constant / 100) > 32767) {
                  growth = 32767;
               }

               this.stats[statIndices[i]] -= growth;
            }
         }
      }

      for(int i = 0; i < statIndices.length; ++i) {
         if(statIndices[i] != -1) {
            short cubic = GameData.attributeTable[GameWorld.playerClass][i][0];
            short quadratic = GameData.attributeTable[GameWorld.playerClass][i][1];
            short linear = GameData.attributeTable[GameWorld.playerClass][i][2];
            short constant = GameData.attributeTable[GameWorld.playerClass][i][3];
            int growth;
            // Each term is divided by 100 separately and the total is capped at 32767. For
            // example, coefficients 0, 50, 200 and 1000 at level 3 are evaluated at 2: 0 + 200/100
            // + 400/100 + 1000/100 = 16.
            if((growth = cubic * level * level * level / 100 + quadratic * level * level / 100 + linear * level / 100 + constant / 100) > 32767) {
               growth = 32767;
            }

            this.stats[statIndices[i]] += growth;
         }
      }
      // Every level change refills HP and MP to their maxima.
      this.stats[4] = this.stats[5];
      this.stats[6] = this.stats[7];
      this.stats[0] = level + 1;
   }

   /**
    * Runs three passes, over actorIds, staticIds and activeIds, and returns true if any attackUnit
    * succeeded. A target counts only if it is alive, is not this actor, has a box that overlaps
    * the hit box, and has its center inside Camera.viewRectOut.
    */
   private boolean hitTargets() {
      boolean hit = false;
      short[] hitBox = this.getHitBox();
      int index = GameWorld.actorCountAll;

      while(--index >= 0) {
         Actor actor;
         short[] box;
         // a box with zero width or height cannot be hit
         if((actor = GameWorld.actors[GameWorld.actorIds[index]]) != null && actor != this && actor.isAlive()
               && (box = actor.getBounds())[0] != box[2] && box[1] != box[3] && MathUtil.intersects(hitBox, box)
               && MathUtil.inRect(actor.getCenterX(), actor.getCenterY(), Camera.viewRectOut) && actor.attackUnit(this)) {
            hit = true;
            // A strongHit staggers targets whose stats[28] is 0: stats[25] and stats[31] are set
            // and action 1 plays.
            if(GameWorld.strongHit && actor.stats[28] == 0) {
               actor.stats[25] = 1;
               actor.stats[31] = 12;
               actor.playAction((byte)1, 1000);
            }

            // A strongHitDone knocks the target into state 9 with stats[27] at 80, while a normal
            // hit instead clears an earlier knockdown mark.
            if(GameWorld.strongHitDone && actor.stats[28] == 0) {
               actor.stats[29] = 1;
               actor.playAction((byte)0, 1000);
               actor.changeState((short)9);
               actor.stats[27] = 80;
            }

            if(!GameWorld.strongHitDone && actor.stats[29] == 1) {
               actor.stats[27] = 0;
               actor.stats[29] = 0;
            }

            // A hit that leaves the target with flag 128 adds 8 to stats[51], capped at stats[52].
            if(actor.hasFlag(128)) {
               this.stats[51] += 8;
               this.stats[51] = Math.min(this.stats[51], this.stats[52]);
            }
         }
      }

      // Static actors only take the hit, with no stagger, knockdown or stats[51] gain.
      index = GameWorld.staticCount;

      while(--index >= 0) {
         Actor actor;
         short[] box;
         if((actor = GameWorld.actors[GameWorld.staticIds[index]]) != null && actor != this && actor.isAlive()
               && (box = actor.getBounds())[0] != box[2] && box[1] != box[3] && MathUtil.intersects(hitBox, box)
               && MathUtil.inRect(actor.getCenterX(), actor.getCenterY(), Camera.viewRectOut) && actor.attackUnit(this)) {
            hit = true;
         }
      }

      index = GameWorld.activeCount;

      while(--index >= 0) {
         Actor actor;
         short[] box;
         // Active actors with stats[24] of 1 are skipped, and the whole pass is off while
         // ignoreFriends is set. Actors hit here get stats[23] = 1, and stagger in this pass does
         // not set stats[31].
         if((actor = GameWorld.actors[GameWorld.activeIds[index]]) != null && actor != this && actor.isAlive()
               && actor.stats[24] != 1 && !GameWorld.ignoreFriends
               && (box = actor.getBounds())[0] != box[2] && box[1] != box[3] && MathUtil.intersects(hitBox, box)
               && MathUtil.inRect(actor.getCenterX(), actor.getCenterY(), Camera.viewRectOut) && actor.attackUnit(this)) {
            actor.stats[23] = 1;
            if(GameWorld.strongHit && actor.stats[28] == 0) {
               actor.stats[25] = 1;
               actor.playAction((byte)1, 1000);
            }

            if(GameWorld.strongHitDone && actor.stats[28] == 0) {
               actor.stats[29] = 1;
               actor.playAction((byte)0, 1000);
               actor.changeState((short)9);
               actor.stats[27] = 80;
            }

            if(!GameWorld.strongHitDone && actor.stats[29] == 1) {
               actor.stats[27] = 0;
               actor.stats[29] = 0;
            }

            if(actor.hasFlag(128)) {
               this.stats[51] += 8;
               this.stats[51] = Math.min(this.stats[51], this.stats[52]);
            }

            hit = true;
         }
      }

      // Both hit flags last for one call, so a skill's stagger or knockdown applies only to the
      // first frame event after the flag was set.
      GameWorld.strongHitDone = false;
      GameWorld.strongHit = false;
      return hit;
   }

   /**
    * Checks in order that the skill is unlocked, that attacks are allowed (the message shows
    * before the stealth check), that a hidden player is not recasting skill 16, that the cooldown
    * is over, that the id is below 19, and that MP covers the cost. Class 0 skill 3 also needs a
    * target in range whose type class is not 52. It then sets the cooldown, keeps the facing, and
    * maps each class's four skill ids to pendingAction 5, 6, 7 or 10, paying the cost. Other ids
    * get a cooldown but no action.
    */
   private void castSkill(int skill) {
      if(!Rng.skillUnlocked(skill)) {
         return;
      }
      if(this.hasFlag(16384)) {
         this.showFloatingText(-1, "#当前地图不能攻击");
      }

      if(GameWorld.stealthActive && skill >= 0 && skill == 16) {
         return;
      }

      if(this.hasFlag(16384)) {
         return;
      }
      if(this.skillCooldowns[skill] > 0) {
         this.showFloatingText(-1, "#技能未就绪");
         return;
      }
      if((skill / 19) != 0) {
         this.showFloatingText(-1, "#当前不能使用这个技能");
         return;
      }

      if(this.stats[6] < Rng.skillCost((byte)skill)) {
         this.showFloatingText(0, "#魔法不足");
         return;
      }
      if(GameWorld.playerClass == 0 && skill == 3) {
         // Locking first limits findNearestTarget to 200 units, and on success the lock stays set
         // for the charge.
         GameWorld.targetLocked = true;
         this.findNearestTarget();
         if(this.target == null || GameWorld.typeClasses[this.target.values[0]] == 52) {
            this.showFloatingText(0, "#没有目标");
            GameWorld.targetLocked = false;
            return;
         }
      }

      // The cooldown is column 12 times 1000 / speedScale, so 3 with a speedScale of 100 gives 30
      // ticks.
      this.skillCooldown = (short)(Rng.getSkillStat((byte)skill, 12) * (1000 / GameWorld.speedScale));
      this.nextDirection = this.values[15];
      switch(skill) {
         case 0:
         case 6:
         case 13:
            this.pendingAction = 5;
            this.stats[6] -= Rng.skillCost((byte)skill);
            break;
         case 1:
         case 7:
         case 14:
            this.pendingAction = 6;
            this.stats[6] -= Rng.skillCost((byte)skill);
            break;
         case 2:
         case 8:
         case 15:
            this.pendingAction = 7;
            this.stats[6] -= Rng.skillCost((byte)skill);
            break;
         case 3:
         case 9:
         case 16:
            // A fourth-slot skill cast while facing 1 turns the player to 3.
            if(this.values[15] == 1) {
               this.nextDirection = 3;
            }

            this.pendingAction = 10;
            this.stats[6] -= Rng.skillCost((byte)skill);
            break;
         default:
            break;
      }

      this.skillCooldowns[skill] = this.skillCooldown;
   }


   /**
    * Adds the creature's stats[10], doubled when doubleExp is set (50 becomes 100), and then
    * levels up as far as the total reaches.
    */
   public final void absorbExp(Actor creature) {
      int experience = creature.stats[10];
      if(doubleExp) {
         experience <<= 1;
      }

      this.stats[10] += experience;
      this.checkLevelUp();
   }

   /**
    * Writes in a fixed order that loadState reads back: values, stats, tickCount, then the item
    * count and each item's state and data, then the consumable count and each state. After that
    * come counter, the spawn count and each numeric key with its record, an extraData marker of 1
    * or -1, the current class's skill levels, and frozen. The item, consumable and spawn tables
    * are taken from GameWorld.player.
    */
   public final void saveState(DataOutputStream output) throws IOException {
      MathUtil.writeShorts(this.values, output);
      MathUtil.writeInts(this.stats, output);
      output.writeInt(this.tickCount);
      Enumeration keys = GameWorld.player.items.keys();
      output.writeInt(GameWorld.player.items.size());

      while(keys.hasMoreElements()) {
         ItemInfo item;
         MathUtil.writeShorts((item = (ItemInfo)GameWorld.player.items.get(keys.nextElement())).state, output);
         MathUtil.writeShorts(item.data, output);
      }

      keys = GameWorld.player.consumables.keys();
      output.writeInt(GameWorld.player.consumables.size());

      while(keys.hasMoreElements()) {
         ItemInfo item = (ItemInfo)GameWorld.player.consumables.get(keys.nextElement());
         MathUtil.writeShorts(item.state, output);
      }

      output.writeInt(this.counter);
      keys = GameWorld.player.savedSpawns.keys();
      output.writeInt(GameWorld.player.savedSpawns.size());

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         output.writeInt(Integer.parseInt(key));
         MathUtil.writeShorts((short[])GameWorld.player.savedSpawns.get(key), output);
      }

      if(this.extraData != null) {
         output.writeByte(1);
         MathUtil.writeShorts(this.extraData, output);
      } else {
         output.writeByte(-1);
      }

      MathUtil.writeBytes(Rng.skillLevels[GameWorld.playerClass], output);
      output.writeBoolean(frozen);
   }

   public final void loadState(DataInputStream input) throws IOException {
      // Reads in the order saveState writes. GameWorld.playerClass must already match the saved
      // class, since it picks the skill level row.
      this.values = MathUtil.readShorts(input);
      this.stats = MathUtil.readInts(input);
      this.tickCount = input.readInt();
      int count = input.readInt();
      this.items = new Hashtable();

      ItemInfo item;
      for(int i = 0; i < count; ++i) {
         (item = new ItemInfo()).state = MathUtil.readShorts(input);
         item.data = MathUtil.readShorts(input);
         // Item keys are rebuilt with getKey rather than stored.
         this.items.put(item.getKey() + "", item);
      }

      count = input.readInt();
      this.consumables = new Hashtable();

      for(int i = 0; i < count; ++i) {
         (item = new ItemInfo()).state = MathUtil.readShorts(input);
         // Consumables get only state back, since only state was written.
         this.consumables.put(item.getKey() + "", item);
      }

      this.counter = input.readInt();
      count = input.readInt();
      this.savedSpawns = new Hashtable();

      for(int i = 0; i < count; ++i) {
         int key = input.readInt();
         short[] spawnData = MathUtil.readShorts(input);
         this.savedSpawns.put(String.valueOf(key), spawnData);
      }

      // A negative marker leaves extraData as it was.
      if(input.readByte() >= 0) {
         this.extraData = MathUtil.readShorts(input);
      }

      Rng.skillLevels[GameWorld.playerClass] = MathUtil.readBytes(input);
      frozen = input.readBoolean();
   }

   /**
    * States 0, 1, 3, 4 and 10 allow movement.
    */
   public final boolean canMove() {
      switch(this.values[3]) {
         case 0:
         case 1:
         case 3:
         case 4:
         case 10:
            return true;
         default:
            return false;
      }
   }

   /**
    * In skill phases 3 and up, the skill id is phase plus the class's first skill minus 3. Class 1
    * phase 4 gives 7, and class 2 phase 6 gives 16; for both, column 5 is the whole power, while
    * other skills add column 5 to stats[8]. Below phase 3, skill 3's column 5 is added while
    * bonusTicks is positive; otherwise bonusTicks is reset to 0.
    */
   public final int getAttackPower() {
      if(this.phase >= 3) {
         if(GameWorld.playerClass == 1 && this.phase == 4) {
            return Rng.getSkillStat((byte)(this.phase + skillSlots[GameWorld.playerClass][0] - 3), 5);
         } else if(GameWorld.playerClass == 2 && this.phase == 6) {
            return Rng.getSkillStat((byte)(this.phase + skillSlots[GameWorld.playerClass][0] - 3), 5);
         } else {
            return this.stats[8] + Rng.getSkillStat((byte)(this.phase + skillSlots[GameWorld.playerClass][0] - 3), 5);
         }
      } else if(bonusTicks > 0) {
         return this.stats[8] + Rng.getSkillStat(3, 5);
      } else {
         bonusTicks = 0;
         return this.stats[8];
      }
   }

   /**
    * Takes the four icon rectangles from UiRenderer.getBounds(10, 5) through (10, 8).
    */
   public static void initIcons() {
      skillIcons = new short[4][4];

      for(int i = 0; i < skillIcons.length; ++i) {
         skillIcons[i] = UiRenderer.getBounds(10, i + 5);
      }

   }

   /**
    * Writes the class's slot row as ints, then the four savedSlots values as shorts.
    */
   public static void saveSkills(DataOutputStream output) throws IOException {
      MathUtil.writeInts(skillSlots[GameWorld.playerClass], output);

      for(int i = 0; i < savedSlots.length; ++i) {
         if(savedSlots[i] != -1) {
            output.writeShort(savedSlots[i]);
         } else {
            output.writeShort(-1);
         }
      }

   }

   /**
    * Replaces the class's row with whatever length the stream holds, and negative shorts keep the
    * current savedSlots entry.
    */
   public final void loadSkills(DataInputStream input) throws IOException {
      skillSlots[GameWorld.playerClass] = MathUtil.readInts(input);

      for(int i = 0; i < savedSlots.length; ++i) {
         short value;
         if((value = input.readShort()) >= 0) {
            savedSlots[i] = value;
         }
      }
   }

   /**
    * Draws each slot's icon. Unlock is tested for the class's first id plus the slot position, and
    * the frame is the class's base frame plus the skill's offset from the first id. A skill on
    * cooldown gets a shade covering the remaining share of the icon from the bottom: height 40
    * with 15 of 30 ticks left gives a shade 20 high starting 20 down. A full cooldown of zero or
    * less skips the rest of that slot.
    */
   public final void drawSkills(Graphics graphics) {
      for(int slot = 0; slot < skillSlots[GameWorld.playerClass].length; ++slot) {
         if(skillSlots[GameWorld.playerClass][slot] != -1 && Rng.skillUnlocked(slot + skillSlots[GameWorld.playerClass][0])) {
            UiRenderer.playAnimationCentered(graphics, UiRenderer.skillIconFrames[GameWorld.playerClass] + skillSlots[GameWorld.playerClass][slot] - skillSlots[GameWorld.playerClass][0], skillIcons[slot]);
            if(this.skillCooldowns[skillSlots[GameWorld.playerClass][slot]] > 0) {
               int fullCooldown;
               if((fullCooldown = Rng.getSkillStat(skillSlots[GameWorld.playerClass][slot], 12) * (1000 / GameWorld.speedScale)) <= 0) {
                  continue;
               }

               int remaining = this.skillCooldowns[skillSlots[GameWorld.playerClass][slot]];
               short[] shade = new short[]{skillIcons[slot][0], (short)(skillIcons[slot][1] + skillIcons[slot][3] - skillIcons[slot][3] * remaining / fullCooldown), skillIcons[slot][2], (short)((skillIcons[slot][3] * remaining) / fullCooldown)};
               MathUtil.fillRect(graphics, shade, -1879048192);
            }

            // Resets the clip to the 240 by 320 area before the next drawing.
            graphics.setClip(0, 0, 240, 320);
            // Skills whose id is at least five away from the class's first id get an extra
            // overlay.
            if(((skillSlots[GameWorld.playerClass][slot] - skillSlots[GameWorld.playerClass][0]) / 5) != 0) {
               MathUtil.fillRect(graphics, skillIcons[slot], -2130706433);
            }
         } else {
            UiRenderer.playAnimationCentered(graphics, UiRenderer.lockedSkillIconFrames[GameWorld.playerClass] + skillSlots[GameWorld.playerClass][slot] - skillSlots[GameWorld.playerClass][0], skillIcons[slot]);
         }
      }

   }

   /**
    * Swaps one skill level's bonuses on the player. When the level is 1 or more, the row at level
    * - 1 of Rng.skillTable is taken off stats[2], [8], [5], [9] and [43], and then getSkillStat
    * columns 0, 7, 2, 6 and 9 are added. stats[4] gains column 2 and loses nothing, and bonusPower
    * is replaced by column 4.
    */
   public static void applyLevelBonus(short index) {
      short level;
      if((level = Rng.getSkillLevel(index)) >= 1) {
         GameWorld.player.stats[2] -= Rng.skillTable[index][level - 1][0];
         GameWorld.player.stats[8] -= Rng.skillTable[index][level - 1][7];
         GameWorld.player.stats[5] -= Rng.skillTable[index][level - 1][2];
         GameWorld.player.bonusPower = (short)Rng.getSkillStat(index, 4);
         GameWorld.player.stats[9] -= Rng.skillTable[index][level - 1][6];
         GameWorld.player.stats[43] -= Rng.skillTable[index][level - 1][9];
      }

      GameWorld.player.stats[2] += (short)Rng.getSkillStat(index, 0);
      GameWorld.player.stats[8] += (short)Rng.getSkillStat(index, 7);
      GameWorld.player.stats[5] += (short)Rng.getSkillStat(index, 2);
      GameWorld.player.stats[4] += (short)Rng.getSkillStat(index, 2);
      GameWorld.player.bonusPower = (short)Rng.getSkillStat(index, 4);
      GameWorld.player.stats[9] += (short)Rng.getSkillStat(index, 6);
      GameWorld.player.stats[43] += (short)Rng.getSkillStat(index, 9);
   }

   /**
    * Stacks onto an owned item with the same name, adding one to its count and dropping the new
    * object. Otherwise the new item's own count goes up by one and it is stored under its key.
    * There is no 999 cap here, and it always returns true.
    */
   public final boolean addItem(ItemInfo item) {
      Enumeration keys = this.items.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         ItemInfo existing;
         if(ItemInfo.sameName(existing = (ItemInfo)this.items.get(key), item)) {
            ++existing.state[2];
            return true;
         }
      }

      ++item.state[2];
      this.items.put(String.valueOf(item.getKey()), item);
      return true;
   }

   /**
    * Subtracts amount from the count and removes the entry at zero or below, so removing 5 from 3
    * removes the item. A null item, a negative key or an unowned key returns false. Equipment
    * slots are not touched.
    */
   public final boolean removeItem(ItemInfo item, int amount) {
      if(item == null) {
         return false;
      } else {
         short key = item.getKey();
         ItemInfo existing;
         if(key >= 0 && (existing = (ItemInfo)this.items.get(String.valueOf(key))) != null) {
            int remaining;
            if((remaining = existing.state[2] - amount) > 0) {
               existing.state[2] = (short)remaining;
            } else {
               this.items.remove(String.valueOf(key));
            }

            return true;
         }

         return false;
      }
   }

   /**
    * Equips an item only if the class may use it, it is owned (its key must be in items), and its
    * attribute 2 does not exceed stats[0]. Weights 0 to 4 pick slot 36, 37, 38, 35 or 39, and
    * other weights refuse. The old item in that slot is unequipped first, so its properties come
    * off before the new ones are added through ItemInfo.codes and updateBase recomputes.
    */
   public final boolean equipItem(ItemInfo item) {
      if(item != null && canUseItem(item)) {
         short key = item.getKey();
         ItemInfo owned = (ItemInfo)this.items.get(String.valueOf(key));
         if(this.stats[0] < owned.getAttribute(2)) {
            return false;
         } else {
            int slot = -1;
            switch(owned.getWeight()) {
               case 0:
                  slot = 36;
                  break;
               case 1:
                  slot = 37;
                  break;
               case 2:
                  slot = 38;
                  break;
               case 3:
                  slot = 35;
                  break;
               case 4:
                  slot = 39;
                  break;
               default:
                  break;
            }

            if(slot == -1) {
               return false;
            } else {
               if(this.stats[slot] != -1) {
                  this.unequipSlot(this.stats[slot]);
               }

               this.stats[slot] = (short)key;
               short[] properties = owned.getProperties();

               for(int i = 0; i < properties.length; ++i) {
                  if(properties[i] != 0 && ItemInfo.codes[i] != -1) {
                     this.stats[ItemInfo.codes[i]] += properties[i];
                  }
               }

               this.updateBase();
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * True when the item's index is in the class's list in GameData.classItems.
    */
   public static boolean canUseItem(ItemInfo item) {
      for(int i = 0; i < GameData.classItems[GameWorld.playerClass].length; ++i) {
         if(GameData.classItems[GameWorld.playerClass][i] == item.getIndex()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Checks all six slots, including the weapon slot 40.
    */
   public final boolean isEquipSlot(ItemInfo item) {
      return item.getKey() == this.stats[36] || item.getKey() == this.stats[39] || item.getKey() == this.stats[35] || item.getKey() == this.stats[40] || item.getKey() == this.stats[37] || item.getKey() == this.stats[38];
   }

   /**
    * Takes an item key and finds its slot from the weight as equipItem does. It then empties the
    * slot and takes the item's properties back off before updateBase.
    */
   private boolean unequipSlot(int slotIndex) {
      ItemInfo equipped;
      if((equipped = (ItemInfo)this.items.get(String.valueOf(slotIndex))) == null) {
         return false;
      } else {
         int slot = -1;
         switch(equipped.getWeight()) {
            case 0:
               slot = 36;
               break;
            case 1:
               slot = 37;
               break;
            case 2:
               slot = 38;
               break;
            case 3:
               slot = 35;
               break;
            case 4:
               slot = 39;
               break;
            default:
               break;
         }

         this.stats[slot] = -1;
         short[] properties = equipped.getProperties();

         for(int i = 0; i < properties.length; ++i) {
            if(properties[i] != 0 && ItemInfo.codes[i] != -1) {
               this.stats[ItemInfo.codes[i]] -= properties[i];
            }
         }

         this.updateBase();
         return true;
      }
   }

   public final boolean unequip(ItemInfo item) {
      return item == null ? false : this.unequipSlot(item.getKey());
   }

   /**
    * Same stacking as addItem, but a stack stops at 999.
    */
   public final boolean addConsumable(ItemInfo item) {
      Enumeration keys = this.consumables.keys();

      while(keys.hasMoreElements()) {
         String key = (String)keys.nextElement();
         ItemInfo existing;
         if(ItemInfo.sameName(existing = (ItemInfo)this.consumables.get(key), item)) {
            ++existing.state[2];
            if(existing.state[2] > 999) {
               existing.state[2] = 999;
            }

            return true;
         }
      }

      ++item.state[2];
      this.consumables.put(String.valueOf(item.getKey()), item);
      return true;
   }

   /**
    * False only when HP is full and the item restores HP.
    */
   final boolean canUseHpItem(ItemInfo item) {
      short hpGain = item.getProperties()[1];
      boolean wasted = this.isHpFull() && hpGain > 0;
      return !wasted;
   }

   final boolean canUseMpItem(ItemInfo item) {
      short mpGain = item.getProperties()[3];
      boolean wasted = this.isMpFull() && mpGain > 0;
      return !wasted;
   }

   private boolean isHpFull() {
      return this.stats[4] >= this.stats[5];
   }

   private boolean isMpFull() {
      return this.stats[6] >= this.stats[7];
   }

   /**
    * Looks the item up by key in consumables, so any ItemInfo with the same key works, such as
    * those updateWalk builds with ItemInfo.create. Use is refused if any restore would be wasted:
    * HP full with an item that also gives MP is refused even if MP is low. All non-zero properties
    * are added, updateBase runs, and an emptied stack is removed.
    */
   public final boolean useConsumable(ItemInfo item) {
      short key = item.getKey();
      ItemInfo owned;
      if((owned = (ItemInfo)this.consumables.get(String.valueOf(key))) != null) {
         short[] properties = owned.getProperties();
         short hpGain = properties[1];
         short mpGain = properties[3];
         boolean usable = !(hpGain > 0 && this.isHpFull()) && !(mpGain > 0 && this.isMpFull());
         if(usable && owned.state[2] > 0) {
            --owned.state[2];
            short[] effects = owned.getProperties();

            for(int i = 0; i < effects.length; ++i) {
               if(effects[i] != 0 && ItemInfo.codes[i] != -1) {
                  this.stats[ItemInfo.codes[i]] += effects[i];
               }
            }

            this.updateBase();
            if(owned.state[2] <= 0) {
               this.consumables.remove(String.valueOf(key));
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Works like removeItem, except the argument must not be null and the count is written even
    * when the stack is removed.
    */
   public final boolean removeConsumable(ItemInfo item, int amount) {
      short key = item.getKey();
      ItemInfo existing;
      if((existing = (ItemInfo)this.consumables.get(String.valueOf(key))) == null) {
         return false;
      } else {
         int remaining;
         if((remaining = existing.state[2] - amount) > 0) {
            existing.state[2] = (short)remaining;
         } else {
            existing.state[2] = (short)remaining;
            this.consumables.remove(String.valueOf(key));
         }

         return true;
      }
   }

   /**
    * True within a 60-unit square centered on the player; at (100, 100), an actor at (125, 80)
    * qualifies.
    */
   public final boolean isNear(Actor creature) {
      return MathUtil.inRect(creature.values[8], creature.values[9], this.values[8] - 30, this.values[9] - 30, this.values[8] + 30, this.values[9] + 30);
   }

   /**
    * Scans actorIds from the last entry down for living actors that MathUtil.isNear reports close,
    * keeping the smallest dx + dy below 10000; on a tie the one found first stays. Offsets of -30
    * and 50 score 80. With targetLocked set, a best score above 200 gives null. The result is
    * stored in target.
    */
   private Actor findNearestTarget() {
      this.target = null;
      int nearestDistance = 10000;
      Actor nearest = null;
      int index = GameWorld.actorCountAll;

      while(--index >= 0) {
         Actor actor;
         if((actor = GameWorld.actors[GameWorld.actorIds[index]]) != null && actor != this && actor.isAlive()
               && MathUtil.isNear(this.values[8], this.values[9], actor.values[8], actor.values[9])) {
            int dx = this.values[8] - actor.values[8];
            int dy = this.values[9] - actor.values[9];
            if(dx < 0) {
               dx = -dx;
            }

            if(dy < 0) {
               dy = -dy;
            }

            int distance;
            if((distance = dx + dy) < nearestDistance) {
               nearestDistance = distance;
               nearest = actor;
            }
         }
      }

      if(GameWorld.targetLocked && nearestDistance > 200) {
         nearest = null;
      }

      this.target = nearest;
      return this.target;
   }

   /**
    * For a slotted item with something already equipped there, returns the new value minus the
    * equipped value for each property, so attack 12 over 8 gives 4. With the slot empty it returns
    * the getProperties array itself, while items of other weights get a fresh copy.
    */
   public final short[] getEquipDelta(ItemInfo item) {
      int slot = -1;
      switch(item.getWeight()) {
         case 0:
            slot = 36;
            break;
         case 1:
            slot = 37;
            break;
         case 2:
            slot = 38;
            break;
         case 3:
            slot = 35;
            break;
         case 4:
            slot = 39;
            break;
         default:
            break;
      }

      short[] properties = item.getProperties();
      short[] copy = new short[properties.length];
      if(slot != -1) {
         ItemInfo equipped;
         if((equipped = (ItemInfo)this.items.get(String.valueOf(this.stats[slot]))) == null) {
            return properties;
         }

         short[] equippedProperties = equipped.getProperties();
         short[] delta = new short[properties.length];

         for(int i = 0; i < equippedProperties.length; ++i) {
            delta[i] = (short)(properties[i] - equippedProperties[i]);
         }

         return delta;
      }

      System.arraycopy(properties, 0, copy, 0, properties.length);
      return copy;
   }

   /**
    * Returns a fresh copy of the item's properties.
    */
   public static short[] copyStats(ItemInfo item) {
      short[] properties = item.getProperties();
      short[] copy = new short[properties.length];
      System.arraycopy(properties, 0, copy, 0, properties.length);
      return copy;
   }

   /**
    * Gives updateTargeting access to Actor.updateLogic during the charge.
    */
   private void superUpdateLogic() {
      super.updateLogic();
   }

}
