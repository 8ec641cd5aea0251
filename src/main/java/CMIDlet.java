/*
 * The first startApp stores this MIDlet, creates the RacingGame canvas, runs it on its own thread
 * and shows it. Later startApp calls resume that game and pauseApp pauses it. destroyApp clears
 * the display and the started flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
	public static CMIDlet instance;

	public void startApp() {
		if (RacingGame.instance != null) {
			RacingGame.instance.resumeGame();
		} else {
			instance = this;
			RacingGame.log("startApp() - new CGame()");
			RacingGame.instance = new RacingGame();
			new Thread(RacingGame.instance).start();
			Display.getDisplay(this).setCurrent(RacingGame.instance);
		}
	}

	public void destroyApp(boolean unconditional) {
		RacingGame.log("CMIDlet.destroyApp() called!");
		Display.getDisplay(this).setCurrent(null);
		RacingGame.started = false;
		notifyDestroyed();
	}

	public void pauseApp() {
		RacingGame.instance.pauseGame();
	}
}
