/*
 * Timer task that asks the game canvas for a repaint.
 */
package game;

import java.util.TimerTask;

/**
 * 载入画面的计时任务：每次重画画布（GameScreen.startTimer/startLoading 每100毫秒执行一次）
 */
public class FrameTask extends TimerTask {
	public void run() {
		GameCanvas.getInstance().repaint();
	}
}
