/*
 * Drives the screens through a byte state. States 7 and 9 build a menu or game screen behind the
 * loading picture and then switch to 8 or 10; state 4 destroys the MIDlet. Any other state feeds
 * keys and elapsed time to the current screen. The loading flag, read by paint and pauseMusic,
 * keeps both away from a screen that is still being built.
 */
package game;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.ActorBase;
import unnamed.ModelActor;
import unnamed.SpriteManager;

/**
 * 顶层状态：7 载入主菜单，8 主菜单运行中，9 载入游戏场景，10 游戏场景运行中，4 退出
 */
public class GameStateMachine {
	// 机型能播放音乐（N73 之类的机型为 false：不能开音乐，战役画面上下留黑边，不画场景物件）
	public static boolean musicEnabled = true;

	// 敌人在所在区域内转向
	public static boolean steerInZone = true;

	// 载入场景的附加模型
	public static boolean extrasEnabled = true;

	private static GameStateMachine instance;

	private byte state = 7;

	GameScreen screen;

	/**
	 * Volatile because paint and the visibility callbacks read it on another thread than the loop
	 * that runs load.
	 */
	private volatile boolean loading = true;

	public static GameStateMachine getInstance() {
		if (instance == null) {
			instance = new GameStateMachine();
		}
		return instance;
	}

	public int getState() {
		return state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	/**
	 * 启动时读取一次：数据表、文字表、模型、准星、载入画面图片和设置
	 */
	public void boot() {
		GameScreen.startTimer();
		ActorBase.loadTables();
		try {
			ModelActor.loadResources();
		} catch (IOException e) {
			ActorBase.logError(e, "loadResources");
		}
		Creature.loadData();
		GameScreen.images = new Image[] { SpriteManager.loadPng("logo"), SpriteManager.loadPng("bar0"),
				SpriteManager.loadPng("bar1") };
		GameScreen.manualImage = SpriteManager.loadPng("manual");
		GameScreen.cursorImage = SpriteManager.loadPng("cursor");
		GameScreen.loadSettings();
		GameScreen.loadSmsSettings();
		// 第一次进入主菜单时播放开场动画
		GameScreen.playIntro = true;
		GameScreen.stopTimer();
	}

	/**
	 * 每帧：按状态载入画面、退出，或把经过的毫秒数交给当前画面
	 */
	public void update(int dt) {
		switch (state) {
		case 7:
		case 9:
			load();
			break;
		case 4:
			GameCanvas.getInstance().getMidlet().destroyApp(true);
			break;
		default:
			// Keys are polled before the screen update and cleared after it, so each frame sees
			// one key snapshot.
			GameScreen.pollKeys();
			screen.update(dt);
			GameScreen.resetKeys();
			break;
		}
	}

	// 在载入画面后面换画面：清掉旧画面，建新画面并载入
	private void load() {
		loading = true;
		GameScreen next;
		if (screen == null) {
			// 第一个画面：先建界面和剧情表（只建一次）
			next = new MenuScreen();
			next.initUi();
			next.loadStory();
			GameScreen.startLoading();
		} else {
			GameScreen.startLoading();
			screen.clearScene();
			screen = null;
			if (state == 9) {
				next = new GameScene();
			} else {
				next = new MenuScreen();
			}
		}
		// The return value is ignored; the screen is installed right after this call.
		next.isReady();
		screen = next;
		GameScreen.stopTimer();
		loading = false;
		// Loading state 9 leads to 10; any other loading state leads to 8.
		state = (byte) (state == 9 ? 10 : 8);
	}

	public void paint(Graphics g) {
		if (loading) {
			g.setColor(0);
			g.fillRect(0, 0, ActorBase.getScreenWidth(), ActorBase.getScreenHeight());
			GameScreen.drawLoading(g);
		} else {
			screen.drawScene(g);
		}
	}

	/**
	 * 画布隐藏时停音乐，显示时接着放
	 */
	public void pauseMusic(boolean pause) {
		if (loading) {
			return;
		}
		if (pause) {
			screen.stopMusic();
		} else if (GameScreen.musicState == 0) {
			screen.resumeMusic();
		}
	}
}
