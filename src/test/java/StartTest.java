import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest extends GameTestBase {
	/** Exit on the title ends the MIDlet; the host's next start boots again to the title. */
	@Test
	public void exitEndsTheMidletAndStartBootsToTheTitle() throws Exception {
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE); // 退出
		assertNull(CMIDlet.instance);
		Arrays.fill(GameWorld.animations, null);
		Camera.viewRectOut = null;
		start();
		assertTrue(Display.getDisplay(midlet).getCurrent() instanceof GameWorld);
		assertEquals(240, world.getWidth());
		assertEquals(320, world.getHeight());
		assertEquals(2, GameWorld.state);
		assertTrue(UiRenderer.getBoundsOf((short)10, (short)11)[2] > 0);
		assertNotNull(GameWorld.animations[0]);
		assertArrayEquals(new short[] {0, 0, 240, 320}, Camera.viewRectOut);
		Image img = screen();
		assertEquals(GameWorld.colors[6], pixel(img, 62, 112));
		assertEquals(0, pixel(img, 62, 112 + FontPalette.lineHeight + 8));
	}

	/** A used slot asks to overwrite, the class page shows each class's text, play starts on map 0. */
	@Test
	public void newGameOverwritesASlotChoosesAClassAndPlays() {
		GameWorld.slotUsed[0] = true;
		GameWorld.selectedClass = -1;
		key(FIRE); // 新游戏
		key(FIRE); // slot 1 is used: the overwrite box, still on the slot list
		assertEquals(-1, GameWorld.selectedClass);
		assertEquals(7400946, pixel(screen(), 20, 160));
		key(FIRE); // 确定: class choice
		short[] b = UiRenderer.getBoundsOf((short)1, (short)6);
		int[][] text = new int[3][b[2] * b[3]];
		int first = GameWorld.selectedClass;
		for (int c = 0; c < 3; c++) {
			assertEquals((first + c) % 3, GameWorld.selectedClass);
			screen().getRGB(text[c], 0, b[2], b[0], b[1], b[2], b[3]);
			key(RIGHT);
		}
		assertFalse(Arrays.equals(text[0], text[1]) || Arrays.equals(text[1], text[2]) || Arrays.equals(text[0], text[2]));
		key(LEFT);
		int cls = GameWorld.selectedClass;
		key(FIRE);
		PlayerCharacter p = GameWorld.player;
		assertEquals(4, GameWorld.state);
		assertEquals(0, GameWorld.mapId);
		assertEquals(cls, GameWorld.playerClass);
		assertEquals(GameData.attributeTable[cls][2][3] / 100, p.stats[5]);
		assertEquals(p.stats[5], p.stats[4]);
		assertEquals(80, p.values[8]);
		assertEquals(400, p.values[9]);
		short[] hp = UiRenderer.getBoundsOf((short)10, (short)11);
		assertEquals(0x00FF00, pixel(screen(), hp[0] + 1, hp[1] + 1));
	}

	// Entering the class choice starts it on class 0 again.
	@Test
	public void classChoiceStartsOnTheFirstClassEachNewGame() {
		newGame(0);
		GameWorld.setWorldState(2);
		key(FIRE);
		key(FIRE);
		key(FIRE); // 新游戏, slot 1, 确定
		for (int i = 0; i < 3 && GameWorld.selectedClass != 1; i++) {
			key(RIGHT);
		}
		key(FIRE);
		assertEquals(1, GameWorld.playerClass);
		GameWorld.setWorldState(2);
		key(FIRE);
		key(FIRE);
		key(FIRE); // the next new game
		assertEquals(0, GameWorld.selectedClass);
	}
}
