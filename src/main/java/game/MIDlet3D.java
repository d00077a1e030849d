package game;

import javax.microedition.midlet.MIDlet;

public class MIDlet3D extends MIDlet {
	protected void startApp() {
	}

	protected void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
