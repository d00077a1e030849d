package game;

import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import unnamed.Vector3;

/**
 * The phone for tests: MicroEmulator without a window, the game's MIDlet and canvas, and the frames
 * that the canvas's loop would run, stepped one by one (100 ms each), with keys fed as the canvas
 * receives them.
 */
final class Phone {
	/**
	 * Game keys arrive as these negative codes, and digit keys arrive as their character codes
	 * through press(char).
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static MIDlet3D midlet;
	static GameCanvas canvas;

	private Phone() {
	}

	/** Brings up the phone and boots the game once per JVM (each test class runs in a JVM of its own). */
	static synchronized void boot() throws Exception {
		// Later calls return at once, because the game boots only once per JVM.
		if (midlet != null) {
			return;
		}
		// Headless mode must be set before any AWT-backed device class loads.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent display = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		Common emulator = new Common(context);
		// Record stores live only in memory, so nothing outlives the JVM.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		emulator.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION,
				J2SEDevice.class));
		midlet = new MIDlet3D();
		MIDletBridge.setCurrentMIDlet(midlet);
		canvas = new GameCanvas(midlet);
		GameStateMachine.getInstance().boot();
	}

	static GameStateMachine machine() {
		return GameStateMachine.getInstance();
	}

	static GameScreen screen() {
		return machine().screen;
	}

	/** Runs n frames of the canvas's loop. */
	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// Each frame advances 100 ms, so 10 frames make one second of game time.
			machine().update(100);
			// paint needs a Graphics. A fresh 240x320 image supplies one that nothing displays.
			canvas.paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
		}
	}

	/** Runs frames until the state machine reaches the state, at most limit frames. */
	static void until(int state, int limit) {
		// Returns quietly when the limit runs out, so callers assert the state afterwards.
		for (int i = 0; i < limit && machine().getState() != state; i++) {
			frames(1);
		}
	}

	/** A campaign game loaded at the chapter and wave (its index), as a save is continued. */
	static GameScene load(int chapter, int stage) {
		GameScreen.chapter = chapter;
		GameScreen.stage = stage;
		GameScreen.gameMode = 0;
		machine().setState((byte) 9);
		until(10, 600);
		org.junit.Assert.assertEquals(10, machine().getState());
		return (GameScene) screen();
	}

	/** A key pressed and released within one frame, then that frame. */
	static void press(int keyCode) {
		// Both the press and the release land before the frame runs, like a quick tap between two
		// frames.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frames(1);
	}

	/** A key held for the frames, then released. */
	static void hold(int key, int n) {
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
		frames(1);
	}

	/** Goes through the story and the tutorial dialogues (picture: key 0, talk: fire) until the wave runs. */
	static void pastDialogues(GameScene scene) {
		for (int i = 0; i < 40 && (scene.storyState != 0 || scene.tutorialShowing || GameScreen.messageType != -1); i++) {
			press('0');
			press(FIRE);
		}
		org.junit.Assert.assertEquals(0, scene.storyState);
		org.junit.Assert.assertFalse(scene.tutorialShowing);
	}

	/** A digit key, '*' or '#'. */
	static void press(char key) {
		press((int) key);
	}

	/**
	 * The shown SMS offer sent with the key; the SMS result is the test's own, given while the game waits for it
	 * (smsState 4): the phone's sender has no WMA and fails on its own thread, so it is held meanwhile.
	 */
	static void paySms(int key) throws Exception {
		GameScreen screen = screen();
		// smsConnection stays null until the first SMS opens the phone's sender.
		for (int i = 0; i < 10 && screen.smsConnection == null; i++) {
			// the first SMS (once the offer shows) opens the phone's sender, which fails at once
			press(key);
			senderIdle();
			frames(1);
			if (GameScreen.smsState == 4) {
				// its failure came before the game waited for it: the game still waits
				screen.onSmsResult("", "", true);
				org.junit.Assert.assertEquals(2, GameScreen.smsState);
				return;
			}
			if (GameScreen.smsState == 3) {
				// "sending failed": a soft key shows the offer again
				press(LEFT_SOFT);
			}
		}
		senderIdle();
		// Holding the connection's monitor means a sender waiting on it cannot resume and report
		// its own failure between the press and the test's result.
		synchronized (screen.smsConnection) {
			press(key);
			frames(1);
			org.junit.Assert.assertEquals(4, GameScreen.smsState);
			screen.onSmsResult("", "", true);
		}
		senderIdle();
		org.junit.Assert.assertEquals(2, GameScreen.smsState);
	}

	/** The wave behind the trial's limit: the unlock offer, paid by the test's own SMS results. */
	static void unlock(GameScene scene) throws Exception {
		for (int i = 0; i < 20 && scene.state != 23; i++) {
			press('0');
			press(FIRE);
		}
		org.junit.Assert.assertEquals(23, scene.state);
		// The offer shows before any enemy of the wave is spawned.
		org.junit.Assert.assertEquals(GameScreen.totalSpawn, GameScreen.remaining);
		press(LEFT_SOFT);
		// The unlock needs two SMS results, one for each paySms call.
		paySms(LEFT_SOFT);
		paySms(LEFT_SOFT);
		press(LEFT_SOFT);
		org.junit.Assert.assertTrue(GameScreen.extendedMenu);
		org.junit.Assert.assertEquals(0, scene.state);
	}

	/** Waits until the thread of every SMS sender waits for its next SMS (in SmsSender.run, Object.wait). */
	static void senderIdle() throws Exception {
		for (int i = 0; i < 200; i++) {
			boolean busy = false;
			java.util.Iterator threads = Thread.getAllStackTraces().entrySet().iterator();
			while (threads.hasNext()) {
				java.util.Map.Entry thread = (java.util.Map.Entry) threads.next();
				StackTraceElement[] stack = (StackTraceElement[]) thread.getValue();
				for (int j = 0; j < stack.length; j++) {
					if (stack[j].getClassName().equals("unnamed.SmsSender")) {
						// A sender counts as idle only when it is WAITING with Object's frame
						// directly above its own. If j is 0, SmsSender is the top frame, so the
						// thread is still running.
						busy |= ((Thread) thread.getKey()).getState() != Thread.State.WAITING || j == 0
								|| !stack[j - 1].getClassName().equals("java.lang.Object");
						break;
					}
				}
			}
			if (!busy) {
				return;
			}
			// The wait is at most 200 × 10 ms, about 2 s, before the check fails.
			Thread.sleep(10);
		}
		throw new AssertionError("the SMS sender did not finish");
	}

	/** Turns toward the point with the arrow keys; true when it is dead ahead (the view looks along -forward). */
	static boolean turnTo(GameScene scene, Vector3 point) {
		Vector3 to = point.subtract(scene.player.groundPosition);
		to.yComp = 0;
		to.normalize();
		Vector3 look = scene.player.cameraRig.forward;
		// The view looks along -forward, so the dot product is negated. A value of 1 means the
		// point is dead ahead.
		float facing = -(look.xComp * to.xComp + look.zComp * to.zComp);
		// Since acos(0.995) ≈ 5.7°, the point counts as ahead within about 5.7 degrees.
		if (facing >= 0.995f) {
			return true;
		}
		// The sign of the cross product's y-component picks the turning direction.
		float side = look.zComp * to.xComp - look.xComp * to.zComp;
		// The key is held for about one frame per 8 degrees, so 90° gives 1 + 11 = 12 frames.
		// Clamping at -1 keeps rounding from making acos return NaN.
		int frames = 1 + (int) (Math.toDegrees(Math.acos(Math.max(-1f, facing))) / 8);
		hold(side > 0 ? RIGHT : LEFT, frames);
		return false;
	}

	/** The first enemy on the field, or null. */
	static Enemy firstEnemy() {
		for (int i = 0; i < GameScreen.enemyCount; i++) {
			if (GameScreen.enemies[i].active && !GameScreen.enemies[i].defeated) {
				return GameScreen.enemies[i];
			}
		}
		return null;
	}

	/** One step of a player who turns to the first enemy on the field and fires while it is dead ahead. */
	static void fightStep(GameScene scene) {
		Enemy target = firstEnemy();
		if (target == null || scene.storyState != 0 || scene.tutorialShowing || GameScreen.messageType != -1) {
			// FIRE is released, then tapped, so a held shot does not swallow the tap that moves a
			// dialogue on.
			canvas.keyReleased(FIRE);
			press(FIRE);
		} else if (turnTo(scene, target.model.position)) {
			// FIRE stays held across frames for as long as the target is ahead.
			canvas.keyPressed(FIRE);
			frames(1);
		} else {
			canvas.keyReleased(FIRE);
		}
	}

	/** The text of a screen's control. */
	static String text(String screen, String control) {
		return GameScreen.uiForm.getWidget(screen).getControl(control).getText();
	}

	/** Whether the screen is shown. */
	static boolean shown(String screen) {
		return GameScreen.uiForm.getWidget(screen).getVisible();
	}

	/** Deletes every record store: each test starts on a phone with no save. */
	static void clearRecords() throws Exception {
		String[] stores = RecordStore.listRecordStores();
		// A null array means there are no record stores, and nothing is deleted.
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
	}
}
