package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import unnamed.ControlPanel;
import unnamed.RichTextBox;

/**
 * The main menu (MenuScreen) driven as GameCanvas drives it: keys into the canvas, one frame at a time.
 */
public class MenuTest {
	// the option frames of the carousel (st6), for the options 3 continue .. 10 exit
	private static final int[] OPTION_FRAMES = { 1, 0, 4, 142, 5, 6, 246, 7 };
	/**
	 * Option numbers are an index into OPTION_FRAMES plus 3, so CONTINUE (3) is frame 1 and EXIT
	 * (10) is frame 7; shown() relies on this offset.
	 */
	private static final int CONTINUE = 3, NEW_GAME = 4, RECORDS = 5, SETTINGS = 6, HELP = 7, ABOUT = 8,
			MORE_GAMES = 9, EXIT = 10;
	private static final String URL = "http://games.example/more";

	// what the phone showed after boot: the machine's state, then the first menu's screen
	private static int bootState, bootMenu;

	/**
	 * Runs once for the class. Each test rebuilds its own menu from this point, so the order JUnit
	 * picks does not matter.
	 */
	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
		// Read before any frame has run, so this is the state the machine boots into.
		bootState = Phone.machine().getState();
		Phone.until(8, 10);
		MenuScreen menu = (MenuScreen) Phone.screen();
		bootMenu = menu.menuState;
		// The opening demo gets up to 300 frames, then state 15 gets up to 30 frames to build the
		// carousel.
		runWhile(menu, 0, 300);
		runWhile(menu, 15, 30);
	}

	// ---- 1. start

	@Test
	public void startLoadsTheMenuPlaysTheOpeningDemoThenOffersTheCarousel() throws Exception {
		// boot: the loading screen (7), then the menu with the opening demo
		assertEquals(7, bootState);
		assertEquals(0, bootMenu);
		// the same on a phone that has never run the game: boot asks for the demo, the menu loads
		noSave();
		// This mimics a first run. The menu consumes the flag, as the assertFalse below shows.
		GameScreen.playIntro = true;
		Phone.machine().setState((byte) 7);
		Phone.frames(1);
		assertEquals(8, Phone.machine().getState());
		MenuScreen menu = (MenuScreen) Phone.screen();
		assertEquals(0, menu.menuState);
		assertFalse(GameScreen.playIntro);
		// the first run cannot skip the demo; it plays to its end, then the menu builds up
		Phone.press(Phone.FIRE);
		assertEquals(0, menu.menuState);
		runWhile(menu, 0, 300);
		assertEquals(15, menu.menuState);
		runWhile(menu, 15, 30);
		assertEquals(1, menu.menuState);
		assertTrue(widget("menu").getVisible());
		// no save: the carousel opens on "new game" and never offers "continue"
		assertEquals(NEW_GAME, shown());
		key(Phone.RIGHT);
		assertEquals(RECORDS, shown());
		key(Phone.LEFT);
		// Two LEFTs from "new game" go straight to "exit", because "continue" is left out when
		// there is no save.
		key(Phone.LEFT);
		assertEquals(EXIT, shown());
		key(Phone.RIGHT);
		assertEquals(NEW_GAME, shown());
	}

	@Test
	public void theOpeningDemoCanBeSkippedOnceTheMenuHasBeenSeen() throws Exception {
		mainMenu();
		GameScreen.playIntro = true;
		MenuScreen menu = restartMenu();
		assertEquals(0, menu.menuState);
		// Here the boot already showed the demo, and FIRE jumps to state 15 at once.
		Phone.press(Phone.FIRE);
		assertEquals(15, menu.menuState);
	}

	// ---- 2. new game

	@Test
	public void newGameInAnEmptySlotStartsChapterZeroAtWaveOneAndSavesTheSlot() throws Exception {
		MenuScreen menu = mainMenu();
		open(menu, NEW_GAME);
		assertEquals(11, menu.menuState);
		assertEquals(146, control("rms", "st10").getFrameIds()[0]);
		// The slot list opens on slot 0, and each DOWN moves one slot.
		key(Phone.DOWN);
		assertEquals(1, GameScreen.saveSlot);
		assertEquals(GameScreen.describeSlot(1), control("rms", "ta0").getText());
		key(Phone.FIRE);
		// an empty slot: "use this slot?"
		assertEquals(1, GameScreen.messageType);
		assertEquals(GameScreen.getString(83), control("msg", "ta0").getText());
		key(Phone.FIRE);
		Phone.until(10, 50);
		assertEquals(10, Phone.machine().getState());
		assertTrue(Phone.screen() instanceof GameScene);
		assertEquals(0, GameScreen.gameMode);
		assertEquals(0, GameScreen.chapter);
		assertEquals(0, GameScreen.stage);
		// the slot is kept: its records, and its summary in the slot list
		RecordStore slot = RecordStore.openRecordStore("fps_rms1", false);
		// Slot 1 is kept in the record store "fps_rms1", which holds five records.
		assertEquals(5, slot.getNumRecords());
		slot.closeRecordStore();
		// a restart reads the slot table back from the settings record store
		GameScreen.slotUsed[1] = false;
		GameScreen.loadSettings();
		assertTrue(GameScreen.slotUsed[1]);
		menu = restartMenu();
		// With a used slot, the carousel opens on "continue".
		assertEquals(CONTINUE, shown());
		open(menu, NEW_GAME);
		key(Phone.DOWN);
		assertTrue(control("rms", "ta0").getText().startsWith("  荒野旧屋  第1批"));
	}

	@Test
	public void newGameOnAUsedSlotWarnsFirstAndNoKeepsTheSave() throws Exception {
		MenuScreen menu = save(mainMenu(), 0, 1, 4);
		String summary = GameScreen.describeSlot(0);
		assertTrue(summary.startsWith("  废弃工厂  第35批"));
		open(menu, NEW_GAME);
		key(Phone.FIRE);
		assertEquals(GameScreen.getString(82), control("msg", "ta0").getText());
		// No: still the slot list, the save untouched
		key(Phone.RIGHT);
		key(Phone.FIRE);
		assertEquals(-1, GameScreen.messageType);
		assertEquals(11, menu.menuState);
		assertEquals(summary, GameScreen.describeSlot(0));
		// Yes: the slot starts again at chapter 0, wave 1
		key(Phone.FIRE);
		key(Phone.FIRE);
		Phone.until(10, 50);
		assertEquals(10, Phone.machine().getState());
		assertEquals(0, GameScreen.chapter);
		assertEquals(0, GameScreen.stage);
		assertTrue(GameScreen.describeSlot(0).startsWith("  荒野旧屋  第1批"));
	}

	// ---- 3. continue

	@Test
	public void continueLoadsTheSavedChapterAndWave() throws Exception {
		MenuScreen menu = save(mainMenu(), 1, 1, 4);
		open(menu, CONTINUE);
		assertEquals(3, menu.menuState);
		assertEquals(13, control("rms", "st10").getFrameIds()[0]);
		key(Phone.DOWN);
		assertEquals(1, GameScreen.saveSlot);
		assertEquals(GameScreen.describeSlot(1), control("rms", "ta0").getText());
		key(Phone.FIRE);
		assertEquals(GameScreen.getString(87), control("msg", "ta0").getText());
		key(Phone.FIRE);
		Phone.until(10, 50);
		assertEquals(10, Phone.machine().getState());
		assertEquals(0, GameScreen.gameMode);
		assertEquals(1, GameScreen.chapter);
		assertEquals(4, GameScreen.stage);
	}

	@Test
	public void continueOffersOnlyUsedSlotsAndAnEmptySlotDoesNothing() throws Exception {
		// Only slot 1 is used (chapter 0, wave index 2), and slot 0 stays empty.
		MenuScreen menu = save(mainMenu(), 1, 0, 2);
		// "continue" is first in the carousel now, and the carousel wraps through it
		assertEquals(CONTINUE, shown());
		key(Phone.LEFT);
		assertEquals(EXIT, shown());
		key(Phone.RIGHT);
		open(menu, CONTINUE);
		// slot 1 is preselected though empty: OK does nothing
		assertEquals(0, GameScreen.saveSlot);
		key(Phone.FIRE);
		assertEquals(-1, GameScreen.messageType);
		assertEquals(3, menu.menuState);
		// up and down stop only on the used slot
		key(Phone.DOWN);
		assertEquals(1, GameScreen.saveSlot);
		key(Phone.DOWN);
		assertEquals(1, GameScreen.saveSlot);
		key(Phone.UP);
		assertEquals(1, GameScreen.saveSlot);
		// Backing out returns to the carousel, and the machine stays in state 8.
		key(Phone.RIGHT_SOFT);
		assertEquals(1, menu.menuState);
		assertEquals(8, Phone.machine().getState());
	}

	// ---- 4. records

	@Test
	public void recordsShowTheChosenSlotsAchievementsWeaponsAndStatistics() throws Exception {
		// slot 3 has won achievement 0, slot 1 nothing, slot 2 is empty
		newGame(mainMenu(), 2);
		GameScreen.unlockAchievement((byte) 0);
		assertTrue(Phone.screen().saveProgress());
		// This fills slot 0 with an empty game. Slot 1 is left unused, and slot 2 keeps the
		// achievement saved above.
		MenuScreen menu = save(restartMenu(), 0, 0, 0);
		open(menu, RECORDS);
		assertEquals(5, menu.menuState);
		key(Phone.FIRE);
		assertEquals(12, menu.menuState);
		assertTrue(widget("infosuc").getVisible());
		// Slot 0 has won nothing, so the achievement name shows as "? ? ?".
		assertEquals("? ? ?", control("infosuc", "st10").getText());
		key(Phone.RIGHT_SOFT);
		assertEquals(5, menu.menuState);
		// an empty slot opens nothing
		key(Phone.DOWN);
		key(Phone.FIRE);
		assertEquals(5, menu.menuState);
		key(Phone.DOWN);
		assertEquals(2, GameScreen.saveSlot);
		key(Phone.FIRE);
		// achievements: up and down through the list, which wraps
		assertEquals(12, menu.menuState);
		assertEquals(GameScreen.getString(GameScreen.tables[12][0][0]), control("infosuc", "st10").getText());
		key(Phone.UP);
		// UP from the first achievement wraps to the last one.
		assertEquals(GameScreen.tables[12].length - 1, menu.listCursor);
		key(Phone.DOWN);
		key(Phone.DOWN);
		assertEquals(1, menu.listCursor);
		// right: weapons, statistics, achievements again; left the other way
		key(Phone.RIGHT);
		assertEquals(13, menu.menuState);
		assertEquals(0, menu.listCursor);
		key(Phone.UP);
		assertEquals(GameScreen.tables[1].length - 1, menu.listCursor);
		key(Phone.RIGHT);
		assertEquals(14, menu.menuState);
		key(Phone.UP);
		// The statistics list wraps to its length minus 2, one row short of its table.
		assertEquals(GameScreen.tables[13].length - 2, menu.listCursor);
		key(Phone.RIGHT);
		assertEquals(12, menu.menuState);
		key(Phone.LEFT);
		assertEquals(14, menu.menuState);
		key(Phone.LEFT);
		assertEquals(13, menu.menuState);
		key(Phone.RIGHT_SOFT);
		assertEquals(5, menu.menuState);
		assertFalse(widget("infogun").getVisible());
		key(Phone.RIGHT_SOFT);
		assertEquals(1, menu.menuState);
	}

	@Test
	public void recordsInTheGameTurnThroughTheirPagesAndGoBackToThePauseMenu() throws Exception {
		newGame(mainMenu(), 0);
		GameScene scene = pause();
		key(Phone.DOWN);
		key(Phone.FIRE);
		// The pause menu numbers the same pages 14, 15 and 16 where the main menu uses 12, 13 and
		// 14. Going back leads to the pause menu (11).
		assertEquals(14, scene.state);
		assertTrue(widget("infosuc").getVisible());
		key(Phone.UP);
		assertEquals(GameScreen.tables[12].length - 1, scene.listCursor);
		// right: weapons, statistics, achievements again; left the other way
		key(Phone.RIGHT);
		assertEquals(15, scene.state);
		key(Phone.UP);
		assertEquals(GameScreen.tables[1].length - 1, scene.listCursor);
		key(Phone.RIGHT);
		assertEquals(16, scene.state);
		key(Phone.UP);
		assertEquals(GameScreen.tables[13].length - 2, scene.listCursor);
		key(Phone.RIGHT);
		assertEquals(14, scene.state);
		key(Phone.LEFT);
		assertEquals(16, scene.state);
		key(Phone.RIGHT_SOFT);
		assertEquals(11, scene.state);
		assertFalse(widget("infostat").getVisible());
	}

	// ---- 5. settings

	@Test
	public void settingsKeptWithTheLeftSoftKeyAreThereAfterARestart() throws Exception {
		MenuScreen menu = mainMenu();
		open(menu, SETTINGS);
		assertEquals(6, menu.menuState);
		// effects off, blood green, music loud, speed fast, vibration off
		key(Phone.RIGHT);
		key(Phone.DOWN);
		key(Phone.RIGHT);
		key(Phone.DOWN);
		key(Phone.RIGHT);
		assertEquals("< 大 >", control("setting", "st14").getText());
		key(Phone.DOWN);
		key(Phone.RIGHT);
		key(Phone.DOWN);
		key(Phone.RIGHT);
		assertEquals(4, menu.settingIndex);
		assertSettingsShown("< 关 >", "< 绿 >", "< 快 >", "< 关 >");
		// LEFT_SOFT keeps the values and writes them to the settings record store.
		key(Phone.LEFT_SOFT);
		assertEquals(1, menu.menuState);
		// a restart: the phone's defaults, then the settings record store as boot reads it
		GameScreen.effectsOn = true;
		GameScreen.bloodColor = 1;
		GameScreen.gameSpeed = 1.0f;
		GameScreen.vibrateOn = true;
		GameScreen.loadSettings();
		menu = restartMenu();
		open(menu, SETTINGS);
		assertSettingsShown("< 关 >", "< 绿 >", "< 快 >", "< 关 >");
		assertEquals("< 大 >", control("setting", "st14").getText());
		assertFalse(GameScreen.effectsOn);
		// One RIGHT moves blood from 1 to 2 and speed from 1.0 to 2.0.
		assertEquals(2, GameScreen.bloodColor);
		assertEquals(2.0f, GameScreen.gameSpeed, 0);
		assertFalse(GameScreen.vibrateOn);
	}

	@Test
	public void settingsLeftWithTheRightSoftKeyGoBackToTheValuesFromBefore() throws Exception {
		MenuScreen menu = mainMenu();
		open(menu, SETTINGS);
		String volume = control("setting", "st14").getText();
		// every row changed, the rows wrap from the top to the bottom
		key(Phone.RIGHT);
		// UP from row 0 wraps to row 4. Each following UP then steps one row up to change the next
		// row.
		key(Phone.UP);
		assertEquals(4, menu.settingIndex);
		key(Phone.LEFT);
		key(Phone.UP);
		key(Phone.LEFT);
		key(Phone.UP);
		key(Phone.RIGHT);
		key(Phone.UP);
		key(Phone.LEFT);
		assertEquals(1, menu.settingIndex);
		assertSettingsShown("< 关 >", "< 关 >", "< 慢 >", "< 关 >");
		assertFalse(volume.equals(control("setting", "st14").getText()));
		// RIGHT_SOFT restores the values held before the screen opened, which are the defaults
		// true, 1, 1.0 and true.
		key(Phone.RIGHT_SOFT);
		assertEquals(1, menu.menuState);
		assertTrue(GameScreen.effectsOn);
		assertEquals(1, GameScreen.bloodColor);
		assertEquals(1.0f, GameScreen.gameSpeed, 0);
		assertTrue(GameScreen.vibrateOn);
		open(menu, SETTINGS);
		assertSettingsShown("< 开 >", "< 红 >", "< 中 >", "< 开 >");
		assertEquals(volume, control("setting", "st14").getText());
	}

	@Test
	public void settingsInTheGameLeftWithTheRightSoftKeyGoBackToTheValuesOnEntry() throws Exception {
		// effects off, kept in the menu
		MenuScreen menu = mainMenu();
		open(menu, SETTINGS);
		// RIGHT on row 0 turns effects off, and LEFT_SOFT keeps it, so the game starts with
		// effects off.
		key(Phone.RIGHT);
		key(Phone.LEFT_SOFT);
		newGame(menu, 0);
		GameScene scene = pause();
		// settings: the third item of the trial's pause menu
		key(Phone.DOWN);
		key(Phone.DOWN);
		key(Phone.FIRE);
		assertEquals(13, scene.state);
		assertEquals("< 关 >", control("setting", "st12").getText());
		// The in-game screen may open on another row. The five rows wrap, so at most five DOWNs
		// bring the cursor back to row 0.
		for (int i = 0; i < 5 && scene.settingIndex != 0; i++) {
			key(Phone.DOWN);
		}
		key(Phone.RIGHT);
		assertTrue(GameScreen.effectsOn);
		// Leaving restores the value from entry (off), not the phone's default.
		key(Phone.RIGHT_SOFT);
		assertEquals(11, scene.state);
		assertFalse(GameScreen.effectsOn);
	}

	// ---- 6. help and about

	@Test
	public void helpTurnsItsPagesAndGoesBack() throws Exception {
		MenuScreen menu = mainMenu();
		open(menu, HELP);
		assertEquals(7, menu.menuState);
		RichTextBox text = (RichTextBox) control("help", "ta0");
		// the controls picture first, then the pages of the help text
		assertEquals(1 + text.getPageCount(), menu.menuSize);
		assertEquals(0, menu.pageIndex);
		assertTrue(control("help", "st9").getVisible());
		assertFalse(text.getVisible());
		key(Phone.RIGHT);
		assertEquals(1, menu.pageIndex);
		assertFalse(control("help", "st9").getVisible());
		assertTrue(text.getVisible());
		assertEquals(0, text.getFirstLine());
		// the pages wrap both ways
		for (int i = 1; i < menu.menuSize; i++) {
			key(Phone.RIGHT);
		}
		assertEquals(0, menu.pageIndex);
		key(Phone.LEFT);
		assertEquals(menu.menuSize - 1, menu.pageIndex);
		key(Phone.RIGHT_SOFT);
		assertEquals(1, menu.menuState);
		assertFalse(widget("help").getVisible());
	}

	@Test
	public void helpInTheGameHasTheSamePagesAsInTheMenu() throws Exception {
		newGame(mainMenu(), 0);
		GameScene scene = pause();
		// help is the fourth item of the trial's pause menu
		key(Phone.DOWN);
		key(Phone.DOWN);
		key(Phone.DOWN);
		assertEquals(3, scene.menuIndex);
		key(Phone.FIRE);
		assertEquals(12, scene.state);
		RichTextBox text = (RichTextBox) control("help", "ta0");
		assertEquals(1 + text.getPageCount(), scene.menuSize);
		key(Phone.LEFT);
		assertEquals(scene.menuSize - 1, scene.pageIndex);
		assertTrue(text.getVisible());
		// On the last page the text is scrolled to a line that still exists.
		assertTrue(text.getFirstLine() < text.getLineCount());
		key(Phone.RIGHT_SOFT);
		assertEquals(11, scene.state);
	}

	@Test
	public void aboutShowsTheGameAndGoesBack() throws Exception {
		MenuScreen menu = mainMenu();
		open(menu, ABOUT);
		assertEquals(8, menu.menuState);
		assertFalse(widget("menu").getVisible());
		assertTrue(control("about", "ta0").getText().indexOf("杀戮机器-纳粹僵尸") >= 0);
		key(Phone.RIGHT_SOFT);
		assertEquals(1, menu.menuState);
		assertTrue(widget("menu").getVisible());
		assertFalse(widget("about").getVisible());
	}

	// ---- 7. more games and exit

	@Test
	public void moreGamesOpensTheDownloadLinkThenClosesTheGame() throws Exception {
		MenuScreen menu = mainMenu();
		// This stub stands in for the emulator. remove() runs in finally, so a failing assertion
		// still restores the emulator and reloads the menu for the next test.
		Platform phone = new Platform(false);
		try {
			open(menu, MORE_GAMES);
		} finally {
			phone.remove();
		}
		// The game passes the JAD's "Download-URL" value unchanged.
		assertEquals(URL, phone.request);
		assertTrue(phone.destroyed);
	}

	@Test
	public void moreGamesClosesTheGameEvenWhenThePhoneCannotOpenTheLink() throws Exception {
		MenuScreen menu = mainMenu();
		Platform phone = new Platform(true);
		try {
			open(menu, MORE_GAMES);
		} finally {
			phone.remove();
		}
		assertEquals(URL, phone.request);
		assertTrue(phone.destroyed);
	}

	@Test
	public void exitClosesTheGame() throws Exception {
		MenuScreen menu = mainMenu();
		Platform phone = new Platform(false);
		try {
			turnTo(menu, EXIT);
			// Exit switches to state 4 at once, but the MIDlet is destroyed only on the next
			// frame.
			Phone.press(Phone.FIRE);
			assertEquals(4, Phone.machine().getState());
			assertFalse(phone.destroyed);
			Phone.frames(1);
		} finally {
			phone.remove();
		}
		assertTrue(phone.destroyed);
		// Exit never asks the phone to open a link.
		assertNull(phone.request);
	}

	// ---- helpers

	/** A phone with no save and no settings, as boot reads its empty record store. */
	private static void noSave() throws Exception {
		// Settings are loaded after clearing, so the static fields hold what an empty store
		// yields.
		Phone.clearRecords();
		GameScreen.loadSettings();
	}

	/** The main menu of a phone with no save. */
	private static MenuScreen mainMenu() throws Exception {
		noSave();
		return restartMenu();
	}

	/** The machine loads the main menu again and runs it until the carousel takes keys. */
	private static MenuScreen restartMenu() {
		Phone.machine().setState((byte) 7);
		Phone.until(8, 10);
		assertEquals(8, Phone.machine().getState());
		return (MenuScreen) Phone.screen();
	}

	/** From the carousel: a new game in the slot (0-2), saved there at the chapter and wave, back to the menu. */
	private static MenuScreen save(MenuScreen menu, int slot, int chapter, int stage) {
		newGame(menu, slot);
		GameScreen.chapter = chapter;
		GameScreen.stage = stage;
		assertTrue(Phone.screen().saveProgress());
		// what the scene played is gone with it
		GameScreen.stage = 0;
		return restartMenu();
	}

	/** From the carousel: a new game in the slot (0-2), played until its scene runs. */
	private static void newGame(MenuScreen menu, int slot) {
		open(menu, NEW_GAME);
		for (int i = 0; i < slot; i++) {
			key(Phone.DOWN);
		}
		// The first FIRE picks the slot. The second answers Yes to whichever dialog appears, "use
		// this slot?" or the overwrite warning.
		key(Phone.FIRE);
		key(Phone.FIRE);
		Phone.until(10, 50);
		assertEquals(10, Phone.machine().getState());
	}

	/** The running scene's pause menu: the story at the start goes on with 0 and fire, the left soft key pauses. */
	private static GameScene pause() {
		GameScene scene = (GameScene) Phone.screen();
		// The story can hold off the pause. Each round presses 0 and FIRE, lets 10 frames run,
		// then tries the left soft key, for at most 40 rounds.
		for (int i = 0; i < 40 && scene.state != 11; i++) {
			Phone.press('0');
			Phone.press(Phone.FIRE);
			Phone.frames(10);
			Phone.press(Phone.LEFT_SOFT);
			Phone.frames(3);
		}
		assertEquals(11, scene.state);
		return scene;
	}

	/** Turns the carousel to the option and opens it. */
	private static void open(MenuScreen menu, int option) {
		turnTo(menu, option);
		key(Phone.FIRE);
	}

	private static void turnTo(MenuScreen menu, int option) {
		assertEquals(1, menu.menuState);
		// Eight turns cover all eight options, and the carousel wraps, so any option shown can be
		// reached.
		for (int i = 0; i < 8 && shown() != option; i++) {
			key(Phone.RIGHT);
		}
		assertEquals(option, shown());
	}

	/** The option the carousel shows. */
	private static int shown() {
		short frame = control("menu", "st6").getFrameIds()[0];
		for (int i = 0; i < OPTION_FRAMES.length; i++) {
			if (OPTION_FRAMES[i] == frame) {
				return i + 3;
			}
		}
		// The value is -1 while st6 shows a frame that is no option, such as a mid-animation
		// frame.
		return -1;
	}

	/** A key, then the frames the screen's animation takes before it reads keys again. */
	private static void key(int keyCode) {
		Phone.press(keyCode);
		// The screen ignores keys for six frames while its animation plays.
		Phone.frames(6);
	}

	private static void runWhile(MenuScreen menu, int variant, int limit) {
		// The limit keeps a stuck state from hanging the test, and the caller's next assertion
		// then fails.
		for (int i = 0; i < limit && menu.menuState == variant; i++) {
			Phone.frames(1);
		}
	}

	private static void assertSettingsShown(String effects, String blood, String speed, String vibration) {
		assertEquals(effects, control("setting", "st12").getText());
		assertEquals(blood, control("setting", "st13").getText());
		assertEquals(speed, control("setting", "st15").getText());
		assertEquals(vibration, control("setting", "st16").getText());
	}

	private static ControlPanel widget(String name) {
		return GameScreen.uiForm.getWidget(name);
	}

	private static unnamed.Sprite control(String widget, String name) {
		return widget(widget).getControl(name);
	}

	/**
	 * The phone's platform as the MIDlet sees it: the JAD's download link, and what the game asks of the
	 * phone (a link to open, the MIDlet destroyed).
	 */
	private static final class Platform implements MicroEmulator {
		/**
		 * The emulator in place at construction is kept, so remove() can put it back.
		 */
		private final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		private final boolean failing;
		String request;
		boolean destroyed;

		Platform(boolean failing) {
			this.failing = failing;
			MIDletBridge.setMicroEmulator(this);
		}

		void remove() {
			MIDletBridge.setMicroEmulator(phone);
			Phone.machine().setState((byte) 7);
			Phone.until(8, 10);
		}

		public String getAppProperty(String key) {
			return "Download-URL".equals(key) ? URL : phone.getAppProperty(key);
		}

		public boolean platformRequest(String url) {
			request = url;
			if (failing) {
				// A failing phone throws ConnectionNotFoundException, as a device that cannot open
				// the link would.
				MenuTest.<RuntimeException> raise(new ConnectionNotFoundException(url));
			}
			return false;
		}

		public void notifyDestroyed(MIDletContext context) {
			destroyed = true;
		}

		public void destroyMIDletContext(MIDletContext context) {
		}

		public RecordStoreManager getRecordStoreManager() {
			return phone.getRecordStoreManager();
		}

		public Launcher getLauncher() {
			return phone.getLauncher();
		}

		public InputStream getResourceAsStream(String name) {
			return phone.getResourceAsStream(name);
		}

		public int checkPermission(String permission) {
			return phone.checkPermission(permission);
		}
	}

	/** Throws the checked exception that MIDlet.platformRequest declares, through the bridge that does not. */
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void raise(Throwable e) throws E {
		// Generic casts are unchecked at runtime, so a checked exception passes through code that
		// does not declare it. The call site chooses E as RuntimeException.
		throw (E) e;
	}
}
