/*
 * Drives map 0 through GameTestBase's helpers (newGame, key, hold, ticks) and then reads actors'
 * values and stats arrays and GameWorld's statics to check what play did. The static helpers build
 * fixtures on a running game: heldSoldier pins actor 1, quietGame takes it out of play, shot
 * spawns an enemy projectile, and menuState reads GameMenu's private state by reflection. All of
 * this state is static and is rebuilt by newGame, so each test starts with newGame or quietGame
 * and places its fixtures afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

/** Play on map 0: walking, fighting, skills, enemies, death, then the rules they rest on. */
public class PlayTest extends GameTestBase {
	/**
	 * MIDP key codes of the number keys 1, 3 and 9, which are the character codes of those digits.
	 */
	static final int KEY1 = 49, KEY3 = 51, KEY9 = 57;

	/** The enemy soldier taken off its path at x, y, hittable, making no decisions and never dodging. */
	static Soldier heldSoldier(int x, int y) {
		// The cast holds only for map 0's actor 1, so this must run after newGame has built the
		// actors.
		Soldier s = (Soldier) GameWorld.actors[1];
		s.values[8] = (short) x;
		s.values[9] = (short) y;
		// -1 is what a path mover holds once its path is over, as the path test shows, so this
		// stops any walking.
		s.stats[38] = -1;
		// State 0 is idle; walking is state 10.
		s.changeState((short) 0);
		// 24 sets flags 8 and 16, the pair the path test checks as hittable.
		s.setFlags(24);
		s.cooldown = 1000;
		s.stats[46] = 0;
		return s;
	}

	/** New game with the enemy soldier out of play, past the player's hit cooldown of the first 60 ticks. */
	static PlayerCharacter quietGame() {
		newGame(0);
		// Flag 256 is the flag a finished enemy carries in the fire test.
		GameWorld.actors[1].setFlags(256);
		ticks(60);
		return GameWorld.player;
	}

	/** An enemy shot as Monster2 fires it (flags 5: flies, hits the player; end frame 8). */
	static Sprite shot(int x, int y, int dir, int attack) {
		// Actor 6 is given as the owner. The created sprite is not kept, and later ticks still
		// move it and test it against the player.
		return Sprite.create(null, 5, GameWorld.spriteSheet, 0, 8, x, y, 0, 0, dir, 13, attack, GameWorld.actors[6], false);
	}

	/**
	 * Reflection breaks if curState is renamed; value 18 is the revive menu.
	 */
	static int menuState() throws Exception {
		Field f = GameMenu.class.getDeclaredField("curState");
		f.setAccessible(true);
		return f.getInt(null);
	}

	@Test
	public void holdingRightWalksToTheWallAndTheCameraFollowsWithinTheMap() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		hold(RIGHT, 20);
		// values[15] is the facing. The map sets the player to 2 (up), and holding right turns it
		// to 1.
		assertEquals(1, p.values[15]);
		assertEquals("6 px a tick, stopped by the wall block at x 144", 140, p.values[8]);
		assertEquals(400, p.values[9]);
		assertEquals("x - 120", 20, Camera.getCameraX());
		assertEquals("y - 160 clamped to 480 - 320", 160, Camera.getCameraY());
	}

	@Test
	public void fireHurtsKnocksBackAndKillsAnEnemyWhoseExpLevelsThePlayerUp() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		Soldier s = heldSoldier(80, 376); // just above the player, who faces up
		s.stats[4] = 10;
		key(FIRE);
		ticks(2);
		assertEquals("attack 12 - defence 4", 2, s.stats[4]);
		// State 6 is the hurt action.
		assertEquals(6, s.values[3]);
		assertTrue("pushed up", s.values[9] < 376);
		// The bound keeps the loop finite if hits stop landing. The loop lets FIRE wait out the
		// attack cooldown; one more 8 hp hit finishes the remaining 2 hp.
		for (int i = 0; i < 10 && s.stats[4] > 0; i++) {
			key(FIRE);
		}
		assertEquals(0, s.stats[4]);
		// State 8 is dying.
		assertEquals(8, s.values[3]);
		// Ten ticks let the dying action end, and only then is flag 256 set.
		ticks(10);
		assertTrue("finished", s.hasFlag(256));
		assertFalse("its item drop", p.items.isEmpty());
		assertEquals("its 30 exp met the threshold 30", 2, p.stats[0]);
		assertEquals(0, p.stats[10]);
	}

	@Test
	public void skillKeysRefuseUnlearnedOrUnaffordableSkillsElseSpendMpAndStartTheCooldown() {
		newGame(0); // learned: skill 0 (key 1), cost 10 MP, cooldown 2 s = 24 ticks
		PlayerCharacter p = GameWorld.player;
		key(KEY3); // skill 1, not learned
		// Neither MP nor state moved, so the unlearned skill was refused outright.
		assertEquals(20, p.stats[6]);
		assertEquals(0, p.values[3]);
		p.stats[6] = 5;
		// 5 MP is under the cost of 10, so nothing is spent.
		key(KEY1);
		assertEquals(5, p.stats[6]);
		assertEquals(0, p.values[3]);
		p.stats[6] = 20;
		key(KEY1);
		assertEquals(10, p.stats[6]);
		assertEquals("the skill's swing", 5, p.values[3]);
		assertEquals("phase 3: skill 0", 3, p.phase);
		// 8 ticks is inside the 24-tick cooldown, so the next press is refused.
		ticks(8);
		key(KEY1);
		assertEquals("cooling down", 10, p.stats[6]);
		// 8 + 24 = 32 ticks have passed since the cast, so the cooldown is over: 10 - 10 = 0 MP.
		ticks(24);
		key(KEY1);
		assertEquals(0, p.stats[6]);
	}

	@Test
	public void stealthHidesTheAssassinForItsOwnLevelsTimeThenEnds() {
		newGame(2);
		PlayerCharacter p = GameWorld.player;
		Rng.skillLevels[2][15] = 0; // 破甲 unlearned
		Rng.skillLevels[2][16] = 1; // 潜行 at level 1: 5 s = 62 ticks
		key(KEY9);
		assertTrue(GameWorld.stealthActive);
		// Speed stats[2] is 3 while hidden.
		assertEquals(3, p.stats[2]);
		// 15 ticks is over one second at 12 ticks a second (24 ticks = 2 s).
		ticks(15);
		assertTrue("still hidden after more than a second", GameWorld.stealthActive);
		// 15 + 50 = 65 ticks passes the 62-tick duration.
		ticks(50);
		assertFalse("ended by itself", GameWorld.stealthActive);
		assertEquals("speed back", 6 + Rng.getSkillStat(17, 0), p.stats[2]);
	}

	@Test
	public void theSoldierWalksItsPathTheChestDropsAndTheCameraZoneWakesTheBoss() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		Actor soldier = GameWorld.actors[1], boss = GameWorld.actors[6], chest = GameWorld.actors[7];
		int x = soldier.values[8];
		ticks(10);
		// State 10 is walking the path.
		assertEquals(10, soldier.values[3]);
		assertEquals("3 px a tick along the first side", x + 30, soldier.values[8]);
		assertEquals(296, soldier.values[9]);

		p.values[8] = 40;
		p.values[9] = 370; // 26 px below the chest
		key(FIRE);
		// State 2 is the opened chest.
		assertEquals("opened", 2, chest.values[3]);
		assertEquals("its gold", 50, p.stats[11]);
		assertEquals("its potion", 1, p.consumables.size());
		assertFalse("its items", p.items.isEmpty());

		ticks(6);
		// Starting just below y 240, the edge of zone 5's upper-half rectangle, so walking up
		// crosses into the zone.
		p.values[9] = 250;
		assertEquals(-1, GameWorld.variables[5]);
		hold(UP, 4);
		assertTrue(p.values[9] <= 240);
		assertEquals(1, GameWorld.variables[5]);
		// 11 is the waiting state the boss holds until the zone sets variables[5].
		assertTrue("the boss waiting on variables[5] woke", boss.values[3] != 11);

		Actor ally = GameWorld.actors[2]; // awake from the start, it fights the nearest enemy
		Soldier enemy = heldSoldier(80, 300);
		ally.values[8] = 80;
		ally.values[9] = 330;
		// Direction 2 faces up, towards the enemy 30 px above.
		ally.setDirection((short) 2);
		ticks(20);
		// The enemy's hp starts at 60.
		assertTrue("the ally's swings took hp off the enemy", enemy.stats[4] < 60);
	}

	@Test
	public void deathOpensTheReviveMenuWhoseOnlyOptionRevivesWithHalfHpAndMp() throws Exception {
		PlayerCharacter p = quietGame();
		// Attack 999 leaves any hp at 0 in one hit. y 385 is inside the body box 368..400.
		shot(80, 385, 90, 999);
		ticks(1);
		assertEquals(0, p.stats[4]);
		assertEquals("dying", 8, p.values[3]);
		ticks(1);
		assertEquals("the dying action plays first", 4, GameWorld.state);
		ticks(10);
		// State 3 is the menu world state, and 4 is play.
		assertEquals(3, GameWorld.state);
		assertEquals(18, menuState());
		assertTrue(GameWorld.playerDead);
		key(DOWN); // wraps on the single option while the paid one is hidden (Billing.purchased[0] false)
		key(FIRE);
		assertEquals(4, GameWorld.state);
		// Half of max hp 120 and of max MP 20.
		assertEquals(60, p.stats[4]);
		assertEquals(10, p.stats[6]);
		// Flag 128 is the dead flag set when hp reaches 0.
		assertFalse(p.hasFlag(128));
		hold(LEFT, 3);
		assertTrue("play resumes", p.values[8] < 80);
	}

	@Test
	public void damageIsAtLeastOneHpClampsAtZeroAndHurtDodgingOrDeadTargetsRefuseHits() {
		PlayerCharacter p = quietGame(); // attack 12
		Actor boss = GameWorld.actors[6]; // Monster2 takes hits by Actor's own rules; hp 250
		// With defence 100, 12 - 100 is negative, so the floor of 1 applies: 250 - 1 = 249.
		boss.stats[9] = 100;
		assertTrue(boss.attackUnit(p));
		assertEquals("at least 1", 249, boss.stats[4]);
		assertEquals(6, boss.values[3]);
		for (int st : new int[] {2, 6, 7, 8}) {
			boss.values[3] = (short) st; // set bare: Monster2 has no frame row for 7
			assertFalse("state " + st, boss.attackUnit(p));
			assertEquals(249, boss.stats[4]);
		}
		// Back to idle so hits are taken again. Defence 0 then gives 12 damage against 5 hp,
		// clamped to 0.
		boss.changeState((short) 0);
		boss.stats[9] = 0;
		boss.stats[4] = 5;
		assertTrue(boss.attackUnit(p));
		assertEquals("clamped", 0, boss.stats[4]);
		assertTrue(boss.hasFlag(128));
		assertEquals(8, boss.values[3]);

		Soldier s = heldSoldier(80, 376); // one swing, its attack box over the player on its last 3 ticks
		// Clearing 256 puts it back in play so its swing runs.
		s.clearFlags(256);
		s.phase = 2;
		s.changeState((short) 5);
		// Four ticks reach the last 3 ticks of the swing, where its attack box covers the player.
		ticks(4);
		// 120 - 4 = 116.
		assertEquals("hit: attack 12 - defence 8", 116, p.stats[4]);
		assertEquals(6, p.values[3]);
		ticks(3);
		assertEquals("hurt refuses the rest of the swing", 116, p.stats[4]);
		assertEquals("the hurt action plays its length", 6, p.values[3]);
	}

	@Test
	public void enemyShotsHitThePlayersBodyAndEndThereAndShotsLeavingTheViewAreFreed() {
		PlayerCharacter p = quietGame(); // at 80,400: body 68..92 x 368..400, defence 8
		// Attack 20 - defence 8 = 12, and 120 - 12 = 108.
		Sprite hit = shot(80, 385, 90, 20);
		ticks(1);
		assertEquals(108, p.stats[4]);
		assertEquals(6, p.values[3]);
		// attrs[7] is the shot's y, and attrs[6] its x.
		assertEquals("stopped where it hit", 385, hit.attrs[7]);
		assertEquals("ending", 1, hit.attrs[1]);
		Sprite away = shot(10, 300, 180, 20);
		ticks(1);
		assertEquals(10, away.attrs[6]);
		assertEquals("ending", 1, away.attrs[1]);
		// Eight more ticks play the shots to end frame 8; attrs[0] of -1 marks each as freed.
		ticks(8);
		assertEquals(-1, hit.attrs[0]);
		assertEquals(-1, away.attrs[0]);
	}

	@Test
	public void theCameraClampsToTheMapAndItsZoneAtTheCornersAndScrollsTenPixelsATick() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		p.values[8] = 20;
		p.values[9] = 20;
		// true jumps to the target and returns true; 20 - 120 is below 0 and clamps to 0.
		assertTrue(Camera.scrollToTarget(true));
		assertEquals(0, Camera.getCameraX());
		assertEquals(0, Camera.getCameraY());
		p.values[8] = 300;
		p.values[9] = 460;
		// false moves at most 10 px an axis and returns false while not there yet.
		assertFalse(Camera.scrollToTarget(false));
		assertEquals(10, Camera.getCameraX());
		assertEquals(10, Camera.getCameraY());
		Camera.scrollToTarget(true);
		assertEquals("320 - 240", 80, Camera.getCameraX());
		assertEquals("480 - 320", 160, Camera.getCameraY());
		p.values[9] = 20;
		ticks(1); // into camera zone 5 (0,0 to 320,240): its height under 320 is centred, then clamped
		Camera.scrollToTarget(true);
		assertEquals(80, Camera.getCameraX());
		assertEquals(0, Camera.getCameraY());
	}

	@Test
	public void aPathMoverWalksTileByTileRoundItsPathThenStandsIdleAndHittable() {
		newGame(0);
		Soldier s = (Soldier) GameWorld.actors[1]; // path 0 from tile 6,18: 6 tiles right, 4 down, 6 left, 4 up
		int maxX = 0, maxY = 0;
		ticks(1);
		assertEquals(10, s.values[3]);
		assertFalse("not hittable while walking", s.hasFlag(16));
		// The loop is bounded at 300 ticks in case the walk never ends.
		for (int i = 0; i < 300 && s.values[3] == 10; i++) {
			ticks(1);
			maxX = Math.max(maxX, s.values[8]);
			maxY = Math.max(maxY, s.values[9]);
		}
		assertEquals(0, s.values[3]);
		// It starts on tile 104/16 = 6, 296/16 = 18; six right gives 12, four down gives 22.
		assertEquals("six tiles right", 12, maxX / 16);
		assertEquals("four tiles down", 22, maxY / 16);
		assertEquals("back on its first tile", 6, s.values[8] / 16);
		assertEquals(18, s.values[9] / 16);
		assertEquals(-1, s.stats[38]);
		assertTrue("hittable again", s.hasFlag(16) && s.hasFlag(8));

		PathData.paths[0] = new short[][] {{3, 3, 3}, {1, 2, 3}}; // 4 up three times, then 4 down twice
		// 0 restarts path 0; update() starts it before the first tick.
		s.stats[38] = 0;
		s.update();
		int minY = s.values[9];
		for (int i = 0; i < 600 && s.values[3] == 10; i++) {
			ticks(1);
			minY = Math.min(minY, s.values[9]);
		}
		// Row 3 is four tiles up, walked 3 times: 18 - 12 = 6. Row 1 is four down, walked twice: 6
		// + 8 = 14.
		assertEquals("twelve tiles up", 6, minY / 16);
		assertEquals("then eight down", 14, s.values[9] / 16);
	}

	@Test
	public void levelUpsSpendExpThresholdByThresholdAndAddTheClassGrowthRows() {
		newGame(1); // GameData.attributeTable[1]: max hp 80 + 12, max mp 60 + 8 a level; thresholds 30, 60, 110
		PlayerCharacter p = GameWorld.player;
		assertEquals(80, p.stats[5]);
		p.stats[10] = 30 + 60 + 5;
		// 95 - 30 = 65, then 65 - 60 = 5, which is below 110: two level-ups from 1, and the new
		// level 3 is returned.
		assertEquals(3, p.checkLevelUp());
		assertEquals(3, p.stats[0]);
		assertEquals(5, p.stats[10]);
		// 80 + 12 × 2 = 104. For MP, 60 + 8 × 2 = 76.
		assertEquals(104, p.stats[5]);
		assertEquals("refilled", 104, p.stats[4]);
		assertEquals(76, p.stats[7]);
		// stats[33] holds the next threshold.
		assertEquals(110, p.stats[33]);
	}
}
