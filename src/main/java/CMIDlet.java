/*
 * Starts the game under the MIDP lifecycle. startApp builds one GameWorld on its first call and
 * shows it, and destroyApp signals exit and clears both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
	public CMIDlet() {
		instance = this;
	}

	public void startApp() {
		if (gameScreen == null) {
			gameScreen = new GameWorld();
		}

		Display.getDisplay(instance).setCurrent(gameScreen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean destroying) {
		instance.notifyDestroyed();
		instance = null;
		gameScreen = null;
	}

	private static GameWorld gameScreen = null;
	public static CMIDlet instance = null;
}
