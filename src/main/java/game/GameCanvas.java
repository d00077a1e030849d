/*
 * Full-screen canvas with its own loop thread. That thread calls boot once, then each frame passes
 * the elapsed milliseconds to GameStateMachine.update, repaints, and waits out the rest of the 100
 * ms frame. Key events become bit masks in GameScreen, and visibility changes pause or resume the
 * music.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏画布：全屏，主循环线程每帧把经过的毫秒数交给当前画面，收集按键，重画
 */
public class GameCanvas extends Canvas implements Runnable {
	// 每帧的时间（毫秒）
	private static final int FRAME_TIME = 100;

	private static GameCanvas instance;

	private MIDlet3D midlet;

	private volatile boolean running;

	public GameCanvas(MIDlet3D midlet) {
		// The static instance is set here, so getInstance returns null until a canvas has been
		// built.
		instance = this;
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	public static GameCanvas getInstance() {
		return instance;
	}

	public MIDlet3D getMidlet() {
		return midlet;
	}

	public void start() {
		running = true;
		new Thread(this).start();
	}

	public void stop() {
		running = false;
	}

	public void run() {
		GameStateMachine machine = GameStateMachine.getInstance();
		machine.boot();
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			machine.update((int) (now - last));
			last = now;
			repaint();
			serviceRepaints();
			// Example: if update and paint take 30 ms, the loop sleeps 70; a frame over 100 ms
			// does not sleep at all.
			long wait = FRAME_TIME - (System.currentTimeMillis() - now);
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	protected void paint(Graphics g) {
		GameStateMachine.getInstance().paint(g);
	}

	protected void keyPressed(int keyCode) {
		GameScreen.setKeyState(keyMask(keyCode), true);
	}

	protected void keyReleased(int keyCode) {
		GameScreen.setKeyState(keyMask(keyCode), false);
	}

	protected void hideNotify() {
		GameStateMachine.getInstance().pauseMusic(true);
	}

	protected void showNotify() {
		GameStateMachine.getInstance().pauseMusic(false);
	}

	/**
	 * 按键码 -> 按键位：数字n 1<<n，'*' 0x400，'#' 0x800，上 0x1000，下 0x2000，左 0x4000，右 0x8000，
	 * 确定 0x10000，左软键 0x20000，右软键 0x40000
	 */
	private static int keyMask(int keyCode) {
		// Digit codes 48..57 map to bits 0..9; unlisted codes map to 0.
		if (keyCode >= 48 && keyCode <= 57) {
			return 1 << (keyCode - 48);
		}
		switch (keyCode) {
		case 42:
			return 0x400;
		case 35:
			return 0x800;
		case -1:
			return 0x1000;
		case -2:
			return 0x2000;
		case -3:
			return 0x4000;
		case -4:
			return 0x8000;
		case -5:
			return 0x10000;
		case -6:
			return 0x20000;
		case -7:
			return 0x40000;
		default:
			return 0;
		}
	}
}
