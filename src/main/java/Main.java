/*
 * Creates the single Game canvas on first start, makes it current, then calls init, repaint and
 * start; later startApp calls, such as resuming after pause, skip this because instance is already
 * set, and destroy raises Game's stop flags before stopping sound and shutting down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public static Display display;
	public static Main instance;
	public static Game gameScreen;
	public static Object lock = new Object();

	@Override
	public void startApp() {
		if (instance == null) {
			instance = this;
			display = Display.getDisplay(this);
			gameScreen = new Game();
			display.setCurrent(gameScreen);
			gameScreen.init();
			gameScreen.repaint();
			gameScreen.start();
		}
	}

	@Override
	public void pauseApp() {
		Game.pause();
		notifyPaused();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		Game.exiting = true;
		Game.stopped = true;
		SoundCanvas.stopPlayer();
		Game.shutdown();
		instance = null;
		notifyDestroyed();
	}

}
