import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots MicroEmulator headless once per JVM and starts the real MIDlet; its game thread is then
 * stopped so that each test drives GameWorld.tick() itself, with key codes fed through the
 * canvas as the host does.
 */
public abstract class GameTestBase {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8, STAR = 42;
	static boolean booted;
	static CMIDlet midlet;
	static GameWorld world;

	@Before
	public void startGame() throws Exception {
		if (!booted) {
			Headless.main(new String[] {"--quiet", "--resizableDevice", "240", "320"});
			booted = true;
		}
		if (CMIDlet.instance == null || world == null) {
			start();
		}
		for (int i = 0; i < 15; i++) {
			GameMenu.popState();
		}
		GameMenu.active = false;
		GameMenu.inMenu = true;
		Input.update();
		GameWorld.setWorldState(2);
	}

	/** Starts CMIDlet as the host does, waits for the boot tick, then stops the game thread. */
	static void start() throws Exception {
		GameWorld.state = -1;
		midlet = new CMIDlet();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		for (int i = 0; i < 500 && !(Display.getDisplay(midlet).getCurrent() instanceof GameWorld && GameWorld.state == 2); i++) {
			Thread.sleep(20);
		}
		world = (GameWorld) Display.getDisplay(midlet).getCurrent();
		GameWorld.running = false;
		Thread.sleep(300);
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			GameWorld.tick();
		}
	}

	/** Press in one tick, release in the next. */
	static void key(int code) {
		world.keyPressed(code);
		GameWorld.tick();
		world.keyReleased(code);
		GameWorld.tick();
	}

	/** Held for n ticks, with the host's key repeats, then released. */
	static void hold(int code, int n) {
		for (int i = 0; i < n; i++) {
			world.keyPressed(code);
			GameWorld.tick();
		}
		world.keyReleased(code);
		GameWorld.tick();
	}

	/** Title -> new game -> first slot (overwrite confirmed) -> class cls -> play. */
	static void newGame(int cls) {
		GameWorld.setWorldState(2);
		key(FIRE);
		key(FIRE);
		if (GameWorld.state == 3 && GameWorld.slotUsed[0]) {
			key(FIRE);
		}
		for (int i = 0; i < cls; i++) {
			key(RIGHT);
		}
		key(FIRE);
	}

	static Image screen() {
		Image img = Image.createImage(240, 320);
		world.paint(img.getGraphics());
		return img;
	}

	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}
}
