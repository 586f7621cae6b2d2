import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SystemTest extends GameTestBase {
	@After
	public void soundBackOn() {
		GameWorld.soundOn = true;
	}

	/** Lets the dialog grow to its size, then presses key on it. */
	static void answer(int code) {
		ticks(6);
		key(code);
	}

	/** MathUtil's music player, the only state playMusic leaves: null while sound is off. */
	static Object music() throws Exception {
		Field f = MathUtil.class.getDeclaredField("music");
		f.setAccessible(true);
		return f.get(null);
	}

	static void joinPurchases() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof CounterThread) {
				t.join(2000);
			}
		}
	}

	/** System menu -> 保存进度 -> slot 1 (used) -> 覆盖 writes the record; the slot name follows it. */
	@Test
	public void saveOverwritesTheSlotAfterConfirm() {
		newGame(0);
		String name = GameWorld.getSlotNames()[0];
		assertTrue(name.endsWith(" Lv1"));
		GameWorld.player.stats[0] = 7;
		key(SOFT_RIGHT); // system menu
		key(FIRE); // 保存进度
		key(FIRE); // slot 1: overwrite?
		assertTrue(GameMenu.active);
		assertEquals(name, GameWorld.getSlotNames()[0]);
		answer(FIRE); // 覆盖
		assertTrue(GameMenu.active); // 保存成功！
		assertEquals(name.replace("Lv1", "Lv7"), GameWorld.getSlotNames()[0]);
		answer(FIRE);

		short[] header = GameWorld.slotHeader;
		GameWorld.slotHeader = null; // the record cannot be written
		GameWorld.player.stats[0] = 8;
		key(FIRE);
		answer(FIRE); // 覆盖: 保存时出现错误！
		GameWorld.slotHeader = header;
		answer(FIRE); // closes the error and saves nothing more
		assertFalse(GameMenu.active);
		assertEquals(name.replace("Lv1", "Lv7"), GameWorld.getSlotNames()[0]);

		key(DOWN);
		key(DOWN); // slot 3
		GameWorld.player.stats[0] = 9;
		boolean used = GameWorld.slotUsed[2];
		key(FIRE);
		if (used) {
			answer(FIRE); // 覆盖
		}
		assertEquals(name.replace("Lv1", "Lv9"), GameWorld.getSlotNames()[2]);
		answer(FIRE);
		key(SOFT_RIGHT);
		assertEquals(8, GameWorld.state);
	}

	/** Title -> 读取进度 -> slot 1 brings back the saved player, bag, money, place and actors. */
	@Test
	public void loadBringsBackTheSavedGame() {
		newGame(0);
		PlayerCharacter p = GameWorld.player;
		p.values[8] = 120;
		p.stats[4] = 50;
		p.stats[11] = 500;
		p.addConsumable(ItemInfo.create((short)1, (short)8));
		short enemyX = GameWorld.actors[1].values[8];
		GameWorld.saveSlotData("szsg_Name", 1);
		hold(RIGHT, 4); // after the save: walk, spend, lose the bag, the enemy dies
		p.stats[11] = 0;
		p.consumables.clear();
		GameWorld.actors[1] = null;
		key(SOFT_RIGHT);
		key(UP);
		key(UP);
		key(FIRE); // 返回标题
		assertEquals(2, GameWorld.state);
		key(DOWN);
		key(FIRE); // 读取进度
		world.keyPressed(FIRE); // slot 1, checked before any play tick
		ticks(1);
		world.keyReleased(FIRE);
		p = GameWorld.player;
		assertEquals(4, GameWorld.state);
		assertEquals(120, p.values[8]);
		assertEquals(400, p.values[9]);
		assertEquals(50, p.stats[4]);
		assertEquals(500, p.stats[11]);
		assertEquals(1, p.consumables.size());
		assertTrue(GameWorld.actors[1] instanceof Soldier);
		assertEquals(enemyX, GameWorld.actors[1].values[8]);

		p.values[8] = 40;
		p.values[9] = 370; // 26 px below the chest, saved closed
		key(FIRE);
		assertEquals("opened, as in a new game", 2, GameWorld.actors[7].values[3]);
	}

	/** Load: an empty slot and a slot that cannot be read each give a dialog and load nothing. */
	@Test
	public void loadOfAnEmptyOrUnreadableSlotShowsADialog() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("szsg_Name", true);
		while (rs.getNumRecords() < 3) {
			rs.addRecord(new byte[0], 0, 0);
		}
		rs.setRecord(3, new byte[0], 0, 0);
		rs.closeRecordStore();
		key(DOWN);
		key(FIRE); // 读取进度
		key(UP);
		key(FIRE); // slot 3, empty
		assertTrue(GameMenu.active);
		answer(FIRE);
		assertFalse(GameMenu.active);
		GameWorld.slotUsed[2] = true; // listed as used, but its record cannot be read
		key(FIRE);
		assertTrue(GameMenu.active);
		assertEquals(3, GameWorld.state);
		answer(FIRE); // closed, so its flag does not block the slot list of a new game
		assertFalse(GameMenu.active);
	}

	/** Purchase: the stand-in says "not paid": failure, nothing counted or granted; a paid answer counts. */
	@Test
	public void purchaseRecordsTheBillingAnswer() throws Exception {
		int count = Request.getCounts()[3];
		Request.failed = Request.succeeded = false;
		Billing.startPurchase((byte)3, false);
		joinPurchases();
		assertTrue(Request.failed);
		assertFalse(Request.succeeded || Request.pending);
		assertEquals(count, Request.getCounts()[3]);
		assertFalse(Billing.purchased[0]);
		BillingService unpaid = BillingService.instance;
		try {
			BillingService.instance = new BillingService() {
				public boolean charge(int i) {
					return true;
				}
			};
			Billing.startPurchase((byte)3, false);
			joinPurchases();
			assertTrue(Request.succeeded);
			assertFalse(Request.failed || Request.pending);
			assertEquals(count + 1, Request.getCounts()[3]);
		} finally {
			BillingService.instance = unpaid;
		}
	}

	/** Confirm on the status page and the title's 声音 entry toggle sound; off means no music. */
	@Test
	public void soundTogglesOnTheStatusPageAndTheTitle() throws Exception {
		newGame(0);
		GameMenu.inMenu = true;
		key(SOFT_LEFT); // status page
		key(FIRE); // leaves the tab row; the page takes the next confirms
		for (int place = 0; place < 2; place++) { // the status page, then the title's 声音 entry
			boolean on = GameWorld.soundOn;
			key(FIRE);
			assertEquals(!on, GameWorld.soundOn);
			assertEquals(!on, music() != null);
			key(FIRE);
			assertEquals(on, GameWorld.soundOn);
			assertEquals(on, music() != null);
			GameWorld.setWorldState(2);
			key(DOWN);
			key(DOWN);
		}
	}

	// The confirm that leaves the status tabs is not also a sound toggle.
	@Test
	public void confirmThatLeavesTheStatusTabsKeepsSound() {
		newGame(0);
		GameMenu.inMenu = true;
		boolean on = GameWorld.soundOn;
		key(SOFT_LEFT);
		key(FIRE);
		assertFalse(GameMenu.inMenu);
		assertEquals(on, GameWorld.soundOn);
	}

	/** Key codes map to their bits; a press is an edge for one tick, held stays down; clearInput drops edges. */
	@Test
	public void keyCodesGiveBitsAndPressesAreOneTickEdges() {
		int[] map = {-1, 1, 50, 1, -2, 2, 56, 2, -3, 4, 52, 4, -4, 8, 54, 8, 48, 16, 49, 32, 51, 64, 53, 128,
				55, 256, 57, 512, 42, 1024, 35, 2048, -6, 4096, -7, 8192, -5, 16384, -8, 32768};
		Input.update();
		for (int i = 0; i < map.length; i += 2) {
			Input.keyPressed(map[i]);
			Input.update();
			assertTrue(Input.isKeyPressed(map[i + 1]) && Input.isDown(map[i + 1]));
			assertFalse(Input.isDown(~map[i + 1]));
			Input.keyReleased(map[i]);
			Input.update();
			assertTrue(Input.isReleased(map[i + 1]));
			assertFalse(Input.isDown(map[i + 1]) || Input.isKeyPressed(map[i + 1]));
		}
		Input.keyPressed(65);
		Input.update();
		assertFalse(Input.isDown(-1));
		Input.keyPressed(FIRE);
		Input.update();
		Input.update();
		assertFalse(Input.isKeyPressed(16384));
		assertTrue(Input.isDown(16384));
		Input.keyPressed(FIRE);
		Input.update();
		assertTrue(Input.isKeyPressed(16384));
		Input.clearInput();
		assertFalse(Input.isKeyPressed(16384));
		assertTrue(Input.isDown(16384));
		Input.keyReleased(FIRE);
		Input.update();
		assertFalse(Input.isDown(16384));
		Input.update();
		assertFalse(Input.isReleased(16384));
		Input.keyPressed(UP);
		Input.keyReleased(UP);
		Input.update();
		assertTrue(Input.isKeyPressed(1) && Input.isDown(1) && Input.isReleased(1));
		Input.update();
		assertFalse(Input.isKeyPressed(1) || Input.isDown(1) || Input.isReleased(1));
	}

	/** angleTo is atan2(dy, dx); offsets round toward 0; boxes are inclusive; facing 90 looks down the screen. */
	@Test
	public void anglesOffsetsDistancesAndBoxesUseScreenY() {
		int[][] angles = {{5, 0, 0}, {0, 5, 90}, {-5, 0, 180}, {0, -5, 270}, {3, 3, 45}, {-3, -3, 225}, {100, 173, 60}, {3, -4, 307}, {0, 0, 0}};
		for (int[] a : angles) {
			assertEquals(a[2], MathUtil.angleTo(a[0], a[1]));
		}
		assertEquals(50, MathUtil.offsetX(100, 60));
		assertEquals(-100, MathUtil.offsetX(100, 180));
		assertEquals(-7, MathUtil.offsetX(10, 495));
		assertEquals(100, MathUtil.offsetY(100, 90));
		assertEquals(-100, MathUtil.offsetY(100, -90));
		assertEquals(-7, MathUtil.offsetY(10, 225));
		assertEquals(5, MathUtil.distance(3, -4));
		assertEquals(1, MathUtil.distance(1, 1));
		assertEquals(50000, MathUtil.distance(30000, -40000));
		short[] box = {0, 0, 10, 10};
		assertTrue(MathUtil.intersects(box, new short[] {10, 10, 20, 20}));
		assertTrue(MathUtil.intersects(box, new short[] {2, 2, 4, 4}));
		assertFalse(MathUtil.intersects(box, new short[] {11, 0, 20, 10}));
		assertFalse(MathUtil.intersects(box, new short[] {0, 11, 10, 20}));
		assertTrue(MathUtil.inRect(10, 10, box) && MathUtil.inRect(0, 0, box));
		assertFalse(MathUtil.inRect(11, 5, box) || MathUtil.inRect(5, -1, box));
		int down = Actor.directionAngle((short)3);
		assertTrue(MathUtil.inFacingRange(down, 100, 100, 40, 10, 110, 140));
		assertFalse(MathUtil.inFacingRange(down, 100, 100, 40, 10, 100, 60));
		assertFalse(MathUtil.inFacingRange(down, 100, 100, 40, 10, 100, 141));
		assertFalse(MathUtil.inFacingRange(down, 100, 100, 40, 10, 111, 120));
		assertTrue(MathUtil.inFacingRange(Actor.directionAngle((short)0), 100, 100, 40, 10, 70, 100));
		assertTrue(MathUtil.inFacingRange(Actor.directionAngle((short)2), 100, 100, 40, 10, 100, 70));
	}

	/** Actor.save/load round trip; a zone is rebuilt by loadParams; a walking PathMover waits again. */
	@Test
	public void actorsComeBackFromASave() throws Exception {
		newGame(0);
		ticks(3);
		Actor ally = GameWorld.actors[2];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ally.save(new DataOutputStream(bytes));
		Actor copy = new Soldier();
		copy.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertArrayEquals(ally.values, copy.values);
		assertArrayEquals(ally.stats, copy.stats);
		assertEquals(10, GameWorld.actors[1].values[3]);
		GameWorld.player.values[8] = 160;
		GameWorld.player.values[9] = 200;
		ticks(1);
		assertEquals(1, GameWorld.actors[5].values[3]);
		assertTrue(GameWorld.saveSlotData("szsg_Name", 1) && GameWorld.loadSlotData("szsg_Name", 1));
		GameWorld.loadGame();
		assertEquals(0, GameWorld.actors[5].values[3]);
		assertEquals(11, GameWorld.actors[1].values[3]);
		ticks(1);
		assertEquals(1, GameWorld.actors[5].values[3]);
		assertEquals(10, GameWorld.actors[1].values[3]);
	}

	// A zone is stored as state 0 but stays active in the running game.
	@Test
	public void savingLeavesTheZoneThatHoldsTheCameraActive() {
		newGame(0);
		GameWorld.player.values[8] = 160;
		GameWorld.player.values[9] = 200;
		ticks(1);
		GameWorld.saveSlotData("szsg_Name", 1);
		ticks(2);
		assertEquals(1, GameWorld.actors[5].values[3]);
		assertNotEquals(11, GameWorld.actors[3].values[3]);
	}
}
