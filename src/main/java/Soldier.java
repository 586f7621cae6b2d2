/*
 * Drives a path-following combat unit. loadParams copies its tuning from values into the stats
 * array, and the per-tick handlers (updateWalk, think, seekTarget, defend, advanceTimer,
 * updateTargeting, activate) move it between numbered states with changeState. The private checks
 * beginSegment, isTargetInRange and isInSkillRange test the enemy from findEnemy against facing
 * boxes of different sizes, and their answers choose between chasing (12), wandering (14),
 * attacking (5) and state 1. Hits against the unit pass through attackUnit or tryActivate, which
 * may turn the hit into a dodge (state 7). The fields cooldown, lock, phase, subPhase and ticks
 * carry state from one call to the next.
 */
import javax.microedition.lcdui.Graphics;

public final class Soldier extends PathMover {
	public final void loadParams() {
		// A fresh 59-slot array replaces any earlier one, so every slot not set below starts at 0.
		this.stats = new int[59];
		this.stats[8] = this.values[28];
		this.stats[9] = this.values[29];
		this.stats[42] = this.values[26]; // skill range x
		this.stats[43] = this.values[25]; // skill range y
		this.stats[40] = this.values[24]; //look ahead x
		this.stats[41] = this.values[23]; //look ahead y
		this.stats[51] = this.stats[40]; //skill trigger look ahead x
		// The trigger box keeps the look-ahead width but is 30 shorter, so a look-ahead y of 80
		// gives a trigger y of 50; isTargetInRange and seekTarget use it.
		this.stats[52] = this.stats[41] - 30; //skill trigger look ahead y
		this.stats[2] = this.values[22];
		this.stats[3] = this.values[50];
		this.stats[21] = this.values[51];
		this.stats[45] = this.values[30]; //lock frames
		this.stats[48] = this.values[31];
		this.stats[44] = this.values[32];
		this.stats[47] = this.values[33];
		this.stats[46] = this.values[34]; //dodging
		this.stats[18] = this.values[44];
		this.stats[19] = this.values[46];
		this.stats[20] = this.values[48];
		this.stats[4] = this.stats[5] = this.values[39]; //hp
		this.stats[10] = this.values[40];
		this.stats[49] = this.values[27];
		this.stats[50] = this.values[41];
		this.stats[53] = this.values[42];
		this.stats[54] = this.values[43];
		this.stats[24] = 0;
		this.stats[32] = this.values[52]; //sub type
		// Sub type 1 sets stats[24]. Elsewhere that flag forces walk speed 6, makes the skill box
		// 20 taller and lets updateTargeting also hit active units.
		if (this.stats[32] == 1){
			this.stats[24] = 1; 
		}
		// stats[23] == 2 is what a sub type 1 soldier's updateTargeting reads to skip other
		// soldiers.
		if (isSoldier()){
			this.stats[23] = 2;
			this.stats[30] = 2;
		} else {
			this.stats[30] = 3;
			this.stats[23] = 0;
		}
		// The parent loader runs only after every stat above is in place.
		super.loadParams();
	}

	/**
	 * Row is the state, column is (offset * 4) + facing. Rows with 4 entries therefore need offset
	 * 0. State 5 uses the phase (row of 16), state 6 the subPhase (row of 8); state 5, phase 2,
	 * facing 1 gives index 9, frame 12.
	 */
	public final void chooseFrame() {
		byte directionOffset = 0;
		// States 5 and 6 pick the column group from phase and subPhase. State 9 and every other
		// state use group 0, the only valid group for four-entry rows.
		switch (this.values[3]) {
		case 5:
			directionOffset = this.phase;
			break;
		case 6:
			directionOffset = this.subPhase;
		case 7:
		case 8:
		default:
			break;
		case 9:
			directionOffset = 0;
		}

		super
				.setFrame(Soldier.frameTable[this.values[3]][(directionOffset << 2)
						+ this.values[15]]);
	}

	public final boolean updateWalk() {
		Actor actor = this;
		// Speed is forced to 6 at the start of every walk tick, before burning may drop it to 2
		// later in the same tick.
		if (this.stats[24] == 1)
			actor.stats[2] = 6;
		actor = this;
		// stats[31] counts down by one per tick, and burning acts only on ticks where it is a
		// multiple of 10.
		actor.stats[31] -= 1;
		boolean burnedOut = false;
		// While burning (stats[25] == 1), each such tick sets speed 2. If more than 1 point
		// remains in stats[26], a roll of 2, 3 or 4 takes that much hp, shows it as floating text
		// and spends the same amount of stats[26]; any other roll does no damage. stats[26] can go
		// below zero (3 - 4 = -1), and the next such tick then ends the burn with speed 5.
		if (actor.stats[25] == 1 && actor.stats[31] % 10 == 0) {
			actor.stats[2] = 2;
			if (actor.stats[26] > 1) {
				int burnDamage = 0;
				switch (MathUtil.random(2, 5)) {
				case 2:
					burnDamage = -2;
					actor.adjustHp(burnDamage);
					actor.showFloatingText(0, String.valueOf(burnDamage));
					actor.stats[26] -= 2;
					break;
				case 3:
					burnDamage = -3;
					actor.adjustHp(burnDamage);
					actor.showFloatingText(0, String.valueOf(burnDamage));
					actor.stats[26] -= 3;
					break;
				case 4:
					burnDamage = -4;
					actor.adjustHp(burnDamage);
					actor.showFloatingText(0, String.valueOf(burnDamage));
					actor.stats[26] -= 4;
					break;
				default:
					break;
				}
			} else {
				actor.stats[25] = 0;
				actor.stats[2] = 5;
				burnedOut = true;
			}
		}

		// the counter is not reset on the tick the burn ends
		if (!burnedOut && actor.stats[31] % 10 == 0)
			actor.stats[31] = 0;

		this.updateNearby();
		// Dying takes priority: with hp at 0 or less, the unit enters state 8, unless it is
		// already there.
		if (this.stats[4] <= 0 && this.values[3] != 8) {
			this.changeState((short) 8);
		}

		// When the parent walk step reports that it handled the tick, the state logic below is
		// skipped.
		if (super.updateWalk()) {
			return true;
		}

		boolean moving = false;
		Soldier me = this;
		
		// States 12 and 13 and 15 return true, while state 14 and every other state end in false.
		switch (this.values[3]) {
		case 12:
			me = this;
			me.ticks++;
			if (me.ticks >= 1 || me.animDone()) {
				// chasePhase is refilled from stats[48] only once it has run down to 0, and the
				// unit turns to face the enemy at that moment.
				if (me.chasePhase == 0) {
					me.setDirection(sideOf(me.findEnemy()));
					me.chasePhase = (byte) me.stats[48];					
				}
			}
			moving = me.moveToward(me.values[15]);
			// Leaving the chase box or being blocked ends the chase with a 15-tick rest in state
			// 0. The attack checks below still run on the same tick and may replace that state.
			if (!me.beginSegment() || !moving) {
				me.cooldown = 15;
				me.changeState((short) 0);
			}
		
		// attack when the enemy is within reach
		if (me.isTargetInRange() && me.stats[50] > 0){
			if (me.isInSkillRange()) {
				if (me.lock == 0) {
					me.phase = (byte) MathUtil.random(1, 4);
					me.changeState((short) 5);
				} else {
					me.changeState((short) 1);
				}
			} else if (me.lock == 0) {
				me.phase = 1;
				me.changeState((short) 5);
			}
		}
		
		// Being in the skill box with no lock starts an attack even without the trigger box, here
		// with a phase drawn by random(0, 4) instead of random(1, 4).
		if (me.isInSkillRange() && me.lock == 0) {
			me.phase = (byte) MathUtil.random(0, 4);
			me.changeState((short) 5);
		}
		
			return true;
		case 13:
			return true;
		case 14:
			me = this;
			// A blocked walk picks a random facing, steps once that way and restarts state 14.
			if (!(moving = me.moveToward(me.values[15]))) {
				me.setDirection((short) MathUtil.random(4));
				me.moveToward(me.values[15]);
				me.changeState((short) 14);
			}
			
			// attack while walking
			if (me.isTargetInRange() && me.stats[50] > 0){
				if (me.isInSkillRange()) {
					if (me.lock == 0) {
						me.phase = (byte) MathUtil.random(1, 4);
						me.changeState((short) 5);
					} else {
						me.changeState((short) 1);
					}
				} else if (me.lock == 0) {
					me.phase = 1;
					me.changeState((short) 5);
				}
			} else if (me.beginSegment()) {
				me.changeState((short) 12);
			} else if (me.animDone()) {
				if (me.canUseSkill()) {
					me.changeState((short) 14);
				} else {
					me.cooldown = 10;
					me.changeState((short) 0);
				}					
			}

			break;
		case 15:
			return true;
		}

		return false;
	}

	public final void think() {
		// While cooldown runs the unit does nothing, and each call spends one tick of it.
		if (this.cooldown > 0) {
			--this.cooldown;
			return;
		}
		Soldier me = this;
		// Checks run in order: trigger box attack, then chase box, then for soldiers the
		// canUseSkill wander, then the sub type 1 skill test. A soldier that fails canUseSkill
		// without sub type 1 goes to state 1, and so does a unit that is not a soldier.
		if (me.isTargetInRange()&& me.stats[50] > 0) {
			if (me.isInSkillRange()) {
				if (me.lock == 0) {
					me.phase = (byte) MathUtil.random(1, 4);
					me.changeState((short) 5);
					return;
				} else {
					me.changeState((short) 1);
					return;
				}
			} else if (me.lock == 0) {
				me.phase = (byte) 1;
				me.changeState((short) 5);
				return;
			}			
		} else if (me.beginSegment()) {
			me.changeState((short) 12);
			return;
		} else if (me.isSoldier()) {
			if (me.canUseSkill()) {
				me.changeState((short) 14);
				return;
			} else {
				if (this.stats[24] == 1) {
					if (me.isHero()) {
						if (me.target instanceof PlayerCharacter) {
							if (MathUtil.isNear(me.values[8], me.values[9],
									me.target.values[8], me.target.values[9])) {
								;
							} else {
								return;
							}
						}
						if (me.target instanceof PlayerCharacter) {
							if (!GameWorld.playerDead) {
								;
							} else {
								return;
							}
						}
					}
					if (me.isSoldier()) {
						if (me.target == me) {
							return;
						}
						if (me.target instanceof PlayerCharacter) {
							return;
						}
					}
					// A sub type 1 soldier turns to the enemy and attacks with a random phase when
					// the enemy lies in a square built from stats[43] on both axes, with 20 more
					// on the far sides. Otherwise it returns without changing state.
					if (me.stats[24] == 1){
						if (!(!MathUtil.inRect(me.findEnemy().values[8], me.findEnemy().values[9], 
								me.values[8] - this.stats[43], me.values[9] - this.stats[43], 
								me.values[8] + this.stats[43] + 20, me.values[9] + this.stats[43] + 20) )){
							me.setDirection(sideOf(me.findEnemy()));
							me.phase = (byte) MathUtil.random(1, 4);
							me.changeState((short) 5);
							return;
						} else {
							return;
						}
					} else {
					if (MathUtil.inFacingRange(Actor
							.directionAngle(me.values[15]), me.values[8],
							me.values[9], me.stats[42], me.stats[43],
							me.findEnemy().values[8], me.findEnemy().values[9])) {
						me.setDirection(sideOf(me.findEnemy()));
						me.phase = (byte) MathUtil.random(1, 4);
						me.changeState((short) 5);
						return;
					} else {
						return;
					}
				}
				} else {
					me.changeState((short) 1);
					return;
				}
			}
		} else {
			me.changeState((short) 1);
			return;
		}
	}

	public final void seekTarget() {
		// A blocked move does not return here: the unit faces getSide and rests, yet the checks
		// below may still start an attack or a chase on this tick.
		boolean moving = this.moveToward(this.values[15]);
		if (!moving) {
			this.setDirection((short) this.getSide());
			this.cooldown = 10;
			this.changeState((short) 0);
		}
		Soldier me = this;
		if (me.isTargetInRange()&& me.stats[50] > 0) {
			if (me.isInSkillRange()) {
				if (me.lock == 0) {
					me.phase = (byte) MathUtil.random(1, 4);
					me.changeState((short) 5);
					return;
				} else {
					me.changeState((short) 1);
					return;
				}
			} else if (me.lock == 0) {
				me.phase = (byte) 1;
				me.changeState((short) 5);
				return;
			}			
		} else if (me.beginSegment()) {
			me.changeState((short) 12);
			return;
		}else if (this.animDone()) {
			int newDirection = MathUtil.random(4);
			me = this;
			if (me.stats[52] > MathUtil.distance(me.findEnemy().values[8]- me.values[8], me.findEnemy().values[9] - me.values[9])) {
				if (MathUtil.rollPercent(50)) {
					newDirection = sideOf(me.findEnemy());
				}
			}
			this.setDirection((short) newDirection);
			this.cooldown = 10;
			this.changeState((short) 0);
			return;
		}
	}

	public final void updateTargeting() {
		// While not engaged, the bonus accumulates in offsets[1] every tick.
		if (this.hitLanded==false) {
			if (this.getFrameStep() > 0) {
				Actor me = this;
				me.offsets[1] += this.getFrameStep();
			}
		}
		// Hit testing runs only while the unit is active and has a target. attackUnit is the last
		// term of each condition, so it is called only on units whose bounds overlap this hit box,
		// and its result decides whether a hit landed.
		if (this.isActive()) {
			this.refreshTarget();
			if (this.hasTarget()) {
				Actor me = this;
				boolean engagedCheck = false;
				int i;
				Actor unit;
				if (me.isSoldier()) {
					// Soldiers test every actor. A sub type 1 soldier then also tests the active
					// list, skipping units with stats[23] == 2, so an actor in both lists is
					// tested once per list.
					for (i = GameWorld.actorCountAll; --i >= 0;) {
						if ((unit = GameWorld.actors[GameWorld.actorIds[i]])!= null
								&& unit != me 
								&& unit.isAlive()
								&& MathUtil.intersects(me.getHitBox(), unit.getBounds()) 
								&& unit.attackUnit(me)) {
							engagedCheck = true;
						}
					}
					unit = null;
					if (me.stats[24] == 1) {
						for (i = GameWorld.activeCount; --i >= 0;) {
							if ((unit = GameWorld.actors[GameWorld.activeIds[i]])!= null
									&& unit != me 
									&& unit.isAlive()
									&& unit.stats[23] != 2 
									&& MathUtil.intersects(me.getHitBox(), unit.getBounds()) 
									&& unit.attackUnit(me)) {
								engagedCheck = true;
							}
						}
					}
				} else if (me.isHero()) {
					// Heroes test the player first, then active units. With stats[23] other than
					// 0, only active units whose stats[24] is nonzero count.
					if (me.stats[23] == 0) {
						for (i = 0; i < 1; i++) {
							if (!MathUtil.intersects(me.getHitBox(), GameWorld.player.getBounds())) {
								;
							} else if (GameWorld.player.attackUnit(me)) {
								engagedCheck = true;
							}
						}
						unit = null;
						for (i = GameWorld.activeCount; --i >= 0;) {
							if ((unit = GameWorld.actors[GameWorld.activeIds[i]])!= null 
									&& unit != me 
									&& unit.isAlive() 
									&& MathUtil.intersects(me.getHitBox(), unit.getBounds()) 
									&& unit.attackUnit(me)) {
								engagedCheck = true;
							}
						}
					} else {
						for (i = 0; i < 1; i++) {
							if (!MathUtil.intersects(me.getHitBox(), GameWorld.player.getBounds())) {
								;
							} else if (GameWorld.player.attackUnit(me)) {
								engagedCheck = true;
							}
						}
						unit = null;
						for (i = GameWorld.activeCount; --i >= 0;) {
							if ((unit = GameWorld.actors[GameWorld.activeIds[i]])!= null 
									&& unit != me 
									&& unit.isAlive()
									&& unit.stats[24] != 0
									&& MathUtil.intersects(me.getHitBox(), unit.getBounds()) 
									&& unit.attackUnit(me)) {
								engagedCheck = true;
							}
						}
					}
				}
										
				// A landed hit stops the offsets[1] accumulation at the top of the next call.
				this.hitLanded = engagedCheck;
				
				// In phase 1 with stats[50] == 1, every call fires a sprite from hitBox[0],
				// hitBox[1] toward a point 18 above the enemy. skillId stays 0 for a unit that is
				// neither hero nor soldier. With stats[53] = 2 the start frame is 18 + rotFrame
				// and the next frame argument is 26.
				if (this.phase == 1 && this.stats[50] == 1) {
					int skillId = 0;
					int damageFrame = 0;
					if (me.isHero()){
						if (me.stats[23] == 0){
							skillId = 5;
						} else {
							skillId = 1029;
						}
					}
					if (me.isSoldier()){
						if (me.stats[24] == 0){
							skillId = 25;
						} else {
							skillId = 1049;
						}
					}
				
					short[] hitBox = me.getHitBox();
					int rot = MathUtil.angleTo(
							this.findEnemy().values[8] - hitBox[0],
							(this.findEnemy().values[9] - 18) - hitBox[1]);
					short rotFrame = Actor.quantizeAngle(rot, 8);
					Sprite.create(
							null, skillId, 
							GameWorld.spriteSheet, 
							damageFrame + (this.stats[53] * 9) + rotFrame, 
							8 + (this.stats[53] * 9), 
							hitBox[0], hitBox[1], 0, 0, rot, 13, this.stats[8], this, false);
					}
			}
		}

		// When the attack animation ends, lock is loaded from stats[45]. While it stays nonzero,
		// the lock == 0 attack checks in think, seekTarget and updateWalk stay closed.
		if (this.animDone()) {
			this.lock = (short) this.stats[45];
			this.changeState((short) 0);
		}

		super.updateTargeting();
	}

	public final void defend() {
		this.ticks++;
		if (this.ticks == 1)
			this.showFloatingText(-1, '#' + "防御");
		// Speed is swapped for the animation's own step for this frame, so the move follows the
		// defend animation, and is then restored.
		short speed = (short) this.stats[2];
		this.stats[2] = GameWorld.animations[this.values[6]].move(this.values[7],
				this.offsets[0]);
		this.moveToward(this.getSide());
		this.stats[2] = speed;
		if (this.animDone()) {
			// After the defend animation, a stats[47] percent roll counterattacks with phase 0;
			// otherwise the unit returns to state 0.
			if (MathUtil.rollPercent(this.stats[47])) {
				this.phase = 0;
				this.changeState((short) 5);
				return;
			}

			this.changeState((short) 0);
		}

	}

	public final void advanceTimer() {
		this.ticks++;
		boolean decided = false;
		// Sub phases 0 and 1 share the default update and sub phase 2 runs the patrol that can end
		// early. Any other sub phase only counts ticks.
		switch (this.subPhase) {
		case 0:
		case 1:
			this.updateDefault();
			break;
		case 2:
			this.updateAttack();
			// Leaves far patrol at the last path point, after offsets[1] passes 20, on a 1 in 100
			// roll.
			if (this.offsets[0] + 1 >= GameWorld.animations[this.values[6]].stepCount(this.values[7])
					&& this.offsets[1] > 20
					&& MathUtil.rollPercent(1)) {
				decided = true;
			}
		}

		// The ticks > 1 guard keeps a state that was just entered from ending on its first tick.
		// Leaving resets subPhase to 0.
		if (decided || (this.ticks > 1 && this.animDone())) {
			this.changeState((short) 0);
			this.subPhase = (byte) 0;
		}

	}

	public final void activate() {
		this.ticks++;
		// The first tick is skipped, so drops come at least one tick after entering this state.
		if (this.ticks <= 1)
			return;
		// A non-negative values[37] gives a type 0 pickup without a roll. Types 1 and 2 each need
		// their own values[35] percent roll. A unit with stats[23] == 1 also lowers soldierCount.
		if (this.animDone() && !this.skipDrop) {
			if (this.stats[23] == 1) {
				GameWorld.soldierCount--;
			}

			if (this.values[37] >= 0) {
				Pickup.create((byte) 0, this.values[37]);
			}

			if (MathUtil.rollPercent(this.values[35])
					&& this.values[36] >= 0) {
				Pickup.create((byte) 1, this.values[36]);
			}

			if (MathUtil.rollPercent(this.values[35])
					&& this.values[38] > 0) {
				Pickup.create((byte) 2, this.values[38]);
			}

			// stats[57] ties the unit to a saved spawn entry. The player's rage drops by stats[55]
			// and the key is removed, and zeroing stats[57] stops this from repeating.
			if (this.stats[57] > 0) {
				GameWorld.player.addRage(-this.stats[55]);
				GameWorld.player.savedSpawns.remove(String
						.valueOf(this.stats[57]));
				this.stats[57] = 0;
			}
		}

		super.activate();
	}

	/**
	 * Chase test with the look-ahead box grown by 40 on each axis. A hero whose target is the
	 * player fails when the player is not near or is dead. A soldier fails with no target, with
	 * itself as target, or with the player as target.
	 */
	private boolean beginSegment() {
		
		if (this.isHero()) {
			if (this.target instanceof PlayerCharacter) {
				if (MathUtil.isNear(this.values[8], this.values[9],
						this.target.values[8], this.target.values[9])) {
					;
				} else {
					return false;
				}
			}

			if (this.target instanceof PlayerCharacter) {
				if (!GameWorld.playerDead) {
					;
				} else {
					return false;
				}
			}
		}
		if (this.isSoldier()) {
			if (this.target == this) {
				return false;
			}
			if (this.target instanceof PlayerCharacter) {
			return false;
		}
			if (this.target == null) {
				return false;
			}
		}
		return MathUtil.inFacingRange(Actor.directionAngle(this.values[15]),
				this.values[8], this.values[9], this.stats[40] + 40,
				this.stats[41] + 40, this.findEnemy().values[8], this
						.findEnemy().values[9]);

	}

	/**
	 * Trigger test using stats[51] and stats[52], which is 30 shorter than the look-ahead box. It
	 * applies the same target rules as beginSegment.
	 */
	private boolean isTargetInRange() {
		if (this.isHero()) {
			if (this.target instanceof PlayerCharacter) {
				if (MathUtil.isNear(this.values[8], this.values[9],
						this.target.values[8], this.target.values[9])) {
					;
				} else {
					return false;
				}
			}

			if (this.target instanceof PlayerCharacter) {
				if (!GameWorld.playerDead) {
					;
				} else {
					return false;
				}
			}
		}
			if (this.isSoldier()) {
				if (this.target == this) {
					return false;
				}
				if (this.target instanceof PlayerCharacter) {
				return false;
			}
				if (this.target == null) {
					return false;
				}
			}
			return MathUtil.inFacingRange(Actor.directionAngle(this.values[15]),
					this.values[8], this.values[9], this.stats[51],
					this.stats[52], this.findEnemy().values[8], this
							.findEnemy().values[9]);

		}
	
	/**
	 * Skill box test with stats[42] by stats[43], made 20 taller for sub type 1.
	 */
	private boolean isInSkillRange() {
		if (this.isHero()) {
				if (this.target instanceof PlayerCharacter) {
					if (MathUtil.isNear(this.values[8], this.values[9],
							this.target.values[8], this.target.values[9])) {
						;
					} else {
						return false;
					}
				}

				if (this.target instanceof PlayerCharacter) {
					if (!GameWorld.playerDead) {
						;
					} else {
						return false;
					}
				}
			}
			if (this.isSoldier()) {
				if (this.target == this) {
					return false;
				}
				if (this.target instanceof PlayerCharacter) {
					return false;
				}
			}
			if (this.stats[24] == 1) {
				return MathUtil.inFacingRange(Actor.directionAngle(this.values[15]), this.values[8],
						this.values[9], this.stats[42],
						this.stats[43] + 20, this.findEnemy().values[8], this
								.findEnemy().values[9]);				
			} else {
			return MathUtil.inFacingRange(Actor.directionAngle(this.values[15]), this.values[8],
					this.values[9], this.stats[42],
					this.stats[43], this.findEnemy().values[8], this
							.findEnemy().values[9]);
			}
		}
	
	/**
	 * For a soldier whose findTarget result is not the player: it faces that unit and gets true.
	 * With the player, only sub type 1 can get true: it turns toward the player, which must be
	 * inside the look-ahead box made 30 taller but outside a box 256 wide and stats[43] + 20 tall.
	 * Units that are not soldiers get false.
	 */
	private boolean canUseSkill() {
		if (this.isSoldier()) {
			Actor enemy = findTarget();
			if (enemy instanceof PlayerCharacter) {
				if (this.stats[24] == 1){
					this.setDirection(sideOf(enemy));
				}
				Actor lookAheadTarget = this.findTarget();
				if (lookAheadTarget != null && MathUtil.inFacingRange(
						Actor.directionAngle(this.values[15]), this.values[8],
						this.values[9], this.stats[40], this.stats[41] + 30,
						lookAheadTarget.values[8], lookAheadTarget.values[9]) && this.stats[24] == 1) {
					Actor boxTarget = this.findTarget();
					if (!(boxTarget != null && MathUtil.inFacingRange(
							Actor.directionAngle(this.values[15]),
							this.values[8], this.values[9], 256,
							this.stats[43] + 20, boxTarget.values[8],
							boxTarget.values[9]))
							&& this.stats[24] == 1) {
						return true;
					}
				}
			} else {
				this.setDirection(sideOf(enemy));
				return true;
			}
		}

		return false;
	}

	/**
	 * Follows a chain of actor ids kept in stats[54]. A found actor whose values[17] names a count
	 * above 0 sends the unit to the player instead. Standing inside its bounds moves stats[54] on
	 * to its values[16]. A negative id or an id with no actor gives the player.
	 */
	private Actor findTarget() {
		if (this.stats[54] >= 0) {
			Actor idTarget = GameWorld.findActor(this.stats[54]);
			if (idTarget != null) {
				this.stats[56] = idTarget.values[17];
				if (this.stats[56] > 0) {
					if (GameWorld.counts[this.stats[56]] > 0) {
						return GameWorld.player;
					}
				}
				if (MathUtil.inRect(this.values[8], this.values[9],
						idTarget.getBounds())) {
					this.stats[54] = idTarget.values[16];
				}
				return idTarget;
			}
		}
		return GameWorld.player;
	}

	public final boolean attackUnit(Actor attacker) {
		// The hit is refused, with false, without flag 16, in states 7 and 2, or in state 6 while
		// bonus remains.
		if (!this.hasFlag(16))
			return false;
		if (this.values[3] == 7) {
			return false;
		}
		if (this.values[3] == 2) {
			return false;
		}

		if (this.values[3] == 6) {
			if (this.bonus > 0) {
				return false;
			}
		}

		// Dodge chance depends on facing compared with the player's side. stats[46] = 30 gives 30
		// when facing that side, 10 when getSide matches it, and 30 / 3 * 2 = 20 otherwise.
		// Integer division makes 31 give 10 and 20. immune[2] turns dodging off.
		int dodgeRate;
		if (this.sideOf(GameWorld.player) == this.values[15]) {
			dodgeRate = this.stats[46];
		} else if (this.getSide() == this.sideOf(GameWorld.player)) {
			dodgeRate = this.stats[46] / 3;
		} else {
			dodgeRate = this.stats[46] / 3 * 2;
		}

		if (MathUtil.rollPercent(dodgeRate) && !this.immune[2]) {
			// The dodge turns toward the attacker here; tryActivate keeps the facing.
			this.setDirection(this.sideOf(attacker));
			this.changeState((short) 7);
			return false;
		} else {
			return super.attackUnit(attacker);
		}
	}

	public final boolean tryActivate(Sprite attacker) {
		if (this.values[3] == 7) {
			return false;
		}
		if (this.values[3] == 2) {
			return false;
		}

		if (this.values[3] == 6) {
			if (this.bonus > 0) {
				return false;
			}
		}

		// Same dodge rules as attackUnit, for hits that come from a sprite.
		int dodgeRate;
		if (this.sideOf(GameWorld.player) == this.values[15]) {
			dodgeRate = this.stats[46];
		} else if (this.getSide() == this.sideOf(GameWorld.player)) {
			dodgeRate = this.stats[46] / 3;
		} else {
			dodgeRate = this.stats[46] / 3 * 2;
		}

		if (MathUtil.rollPercent(dodgeRate) && !this.immune[2]) {
			this.changeState((short) 7);
			return false;
		} else {
			return super.tryActivate(attacker);
		}
	}

	public final void paint(Graphics graphics, int offsetX, int offsetY) {
		// Health bar and label are drawn after the body so they stay on top.
		super.paint(graphics, offsetX, offsetY);
		this.paintHealthBar(graphics, offsetX, offsetY);
		this.drawLabel(graphics, offsetX, offsetY);
	}

	/**
	 * Indexed by the state in values[3]. Rows 5 and 6 hold four facings per phase, and row 8
	 * repeats its four frames.
	 */
	private static short[][] frameTable = { { 0, 0, 1, 2 },
			{ 3, 3, 4, 5 },
			{ 0, 0, 1, 2 },
			{ 0, 0, 1, 2 }, 
			{ 3, 3, 4, 5 }, 
			{ 6, 6, 7, 8, 9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17 },
			{ 21, 21, 22, 23, 24, 24, 25, 26 }, 
			{ 18, 18, 19, 20 }, 
			{ 27, 27, 28, 29, 27, 27, 28, 29 }, 
			{ 0, 0, 1, 2 }, 
			{ 3, 3, 4, 5 },
			{ 3, 3, 4, 5 },
			{ 3, 3, 4, 5 },
			{ 3, 3, 4, 5 },
			{ 3, 3, 4, 5 },
			{ 30, 30, 31, 32 } };
}
