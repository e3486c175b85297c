/*
 * Shows a GameScreen and runs it on a new thread on the first startApp only; pauseApp sets the
 * shared static paused flag and startApp clears it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MM extends MIDlet {
	static Display display;
	static MM midlet;

	protected final void startApp() {
		GameScreen.paused = false;
		// Resuming after a pause calls startApp again; this check stops a second screen and thread
		// being made.
		if (midlet == null) {
			midlet = this;
			display = Display.getDisplay(this);
			GameScreen screen = new GameScreen();
			display.setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected final void pauseApp() {
		GameScreen.paused = true;
	}

	protected final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
