/*
 * MIDlet entry point that creates one GameCanvas, shows it and starts its loop. It also offers
 * destroy and a static vibrate.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDlet3D extends MIDlet {
	private static MIDlet3D instance;

	private GameCanvas canvas;

	public MIDlet3D() {
		instance = this;
	}

	protected void startApp() {
		// The canvas is built only on the first start; later starts show the same canvas again.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	/**
	 * 结束游戏：停止主循环并退出
	 */
	public void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
		notifyDestroyed();
	}

	/**
	 * 振动
	 * 
	 * @param ms
	 *            毫秒
	 */
	public static void vibrate(int ms) {
		// Uses the static instance set by the constructor.
		Display.getDisplay(instance).vibrate(ms);
	}
}
