package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ActorBase;

/**
 * The end of a chapter (its last wave, the reward, the ending, the save and the next chapter or round), the rank-up
 * at the results and Thor's hammer past its free uses.
 */
public class ChapterEndTest {

	@BeforeClass
	public static void boot() throws Exception {
		// Every test starts from the main menu, state 8, with a bound of 600.
		Phone.boot();
		Phone.until(8, 600);
	}

	/**
	 * A new game's slot and kit on a phone with no save and no unlock, opened at the ready menu after the given wave
	 * (stage) of the chapter, with the stories before it told: as a continued save of that wave opens.
	 */
	private static GameScene afterWave(int chapter, int stage) throws Exception {
		return afterWave(chapter, stage, -1);
	}

	/**
	 * As above, a save whose kit is the given gun (in hand) fully upgraded, the pistol, the grenade and the hammer.
	 */
	private static GameScene afterWave(int chapter, int stage, int gun) throws Exception {
		// A scene left over from an earlier test is replaced by reloading the main menu (state 7).
		if (Phone.machine().getState() != 8) {
			Phone.machine().setState((byte) 7);
			Phone.until(8, 600);
		}
		// With records cleared and settings reloaded, every scene starts from a phone with no
		// save.
		Phone.clearRecords();
		GameScreen.loadSettings();
		GameScreen.loadSmsSettings();
		GameScreen.saveSlot = 0;
		Phone.screen().newGame();
		if (gun >= 0) {
			Creature.clearAll();
			PlayerActor.addWeapon(gun);
			// Levels come from the gun's row in table 2, so the gun is fully upgraded.
			Creature.slots[0].setLevels(ActorBase.tables[2][gun][0], ActorBase.tables[2][gun][31], 0);
			Creature.slots[0].clipAmmo = Creature.slots[0].clipSize;
			Creature.slots[0].reserveAmmo = Creature.slots[0].maxReserve;
			PlayerActor.addWeapon(0);
			new Creature(16);
			new Creature(17);
			GameScreen.saveInventory();
		}
		GameScreen.gameMode = 0;
		GameScreen.chapter = chapter;
		GameScreen.stage = stage;
		GameScreen.useDefaultLayout = true;
		short story = 0;
		// Skips the stories of earlier chapters and this chapter's stories up to the stage. At
		// stage 0 none of the chapter's own stories are skipped.
		while (GameScreen.storyTable[story][1] < chapter
				|| GameScreen.storyTable[story][1] == chapter && GameScreen.storyTable[story][2] <= stage && stage > 0) {
			story++;
		}
		GameScreen.storyIndex = story;
		Phone.machine().setState((byte) 9);
		Phone.until(10, 600);
		assertEquals(10, Phone.machine().getState());
		return (GameScene) Phone.screen();
	}

	/** On from the ready menu (its second item) to the next wave. */
	private static void nextWave() {
		// The frames let the ready menu start taking keys before the presses.
		Phone.frames(5);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.frames(2);
	}

	/**
	 * One step of a player who fights the wave: the hammer whenever it is charged and can be paid and no dialogue is
	 * open, the gun otherwise;
	 * the settings of the first tutorial are left with RSK, and a player who falls (past the trial) is revived by the
	 * test's own SMS result.
	 */
	private static void playStep(GameScene scene) throws Exception {
		if (scene.state == 13) {
			Phone.press(Phone.RIGHT_SOFT);
		} else if (scene.state == 18) {
			// Fire is released first, since a fight step may still be holding it.
			Phone.canvas.keyReleased(Phone.FIRE);
			for (int k = 0; k < 10 && Phone.shown("speak"); k++) {
				Phone.press(Phone.FIRE);
			}
			Phone.paySms(Phone.LEFT_SOFT);
			Phone.press(Phone.LEFT_SOFT);
			assertEquals(0, scene.state);
		} else if (Creature.coreTimer >= Creature.coreMaxHp && GameScreen.getTutorialState(2) > 1 && Phone.firstEnemy() != null
				&& (Creature.coreHp < 3 || scene.player.score >= scene.player.energy)
				&& scene.storyState == 0 && !scene.tutorialShowing && GameScreen.messageType == -1) {
			Phone.canvas.keyReleased(Phone.FIRE);
			Phone.press('*');
		} else {
			Phone.fightStep(scene);
		}
	}

	/** Fights until the wave is cleared and its results show. */
	private static void clearWave(GameScene scene) throws Exception {
		// The bound makes a stuck wave fail at the assert instead of hanging.
		for (int i = 0; i < 60000 && (scene.state == 0 || scene.state == 18 || scene.state == 13); i++) {
			playStep(scene);
		}
		Phone.canvas.keyReleased(Phone.FIRE);
		Phone.frames(1);
		assertEquals(10, scene.state);
	}

	/** Chapter, wave (stage) and round kept in save slot 0. */
	private static int[] savedWave() throws Exception {
		RecordStore store = RecordStore.openRecordStore("fps_rms0", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// The first three ints of record 1: chapter, stage, round.
		int[] wave = {in.readInt(), in.readInt(), in.readInt()};
		store.closeRecordStore();
		return wave;
	}

	/**
	 * A save late in the chapter (its kit the upgraded sniper rifle 13, its hammer tutorial over, money for the hammer)
	 * opened before the chapter's last wave, which starts past the trial wall.
	 */
	private static GameScene lastWave(int chapter) throws Exception {
		// Chapter 2 starts from 38 and the others from 28, so the next wave is the last; the
		// assert below checks it.
		GameScene scene = afterWave(chapter, chapter == 2 ? 38 : 28, 13);
		scene.setTutorialState(2, (byte) 3);
		nextWave();
		assertEquals(scene.spawnCounts.length - 1, GameScreen.stage);
		Phone.unlock(scene);
		Phone.pastDialogues(scene);
		// Money enough for hammer uses past the free ones.
		scene.player.addScore(200000);
		return scene;
	}

	/**
	 * Plays the chapter's last wave past the trial wall, OK through its results to the chapter won: its reward and,
	 * on LSK, the ending text; key 0 asks the given question.
	 */
	private static void winChapter(int chapter, int reward, int ending, String question) throws Exception {
		GameScene scene = lastWave(chapter);
		clearWave(scene);
		// Read after the wave is cleared, so the reward is exactly the difference.
		int money = scene.player.score;
		for (int i = 0; i < 200 && scene.state != 4; i++) {
			Phone.press(Phone.FIRE);
			Phone.frames(2);
		}
		assertEquals(4, scene.state);
		assertTrue(Phone.shown("youwin"));
		assertEquals(money + reward, scene.player.score);
		assertEquals(reward + "金钱", Phone.text("youwin", "st4"));
		Phone.frames(15);
		Phone.press(Phone.LEFT_SOFT);
		Phone.frames(5);
		assertTrue(Phone.shown("screen"));
		assertEquals(GameScreen.messageTexts[ending], Phone.text("screen", "ta0"));
		Phone.press('0');
		assertEquals(1, GameScreen.messageType);
		assertEquals(question, Phone.text("msg", "ta0"));
		Phone.frames(10);
	}

	/** Yes to the question: the save (the next chapter or round, wave 1), then it loads. */
	private static void saveAndGoOn() {
		Phone.press(Phone.FIRE);
		// Waits while the saving message (type 2) shows.
		for (int i = 0; i < 20 && GameScreen.messageType == 2; i++) {
			Phone.frames(1);
		}
		assertEquals("存档成功!", Phone.text("msg", "ta0"));
		Phone.frames(5);
		Phone.press(Phone.FIRE);
		Phone.until(10, 600);
		assertEquals(10, Phone.machine().getState());
	}

	@Test
	public void chapterZeroWonOnItsLastWaveRewardsSavesAndGoesOnToChapterOne() throws Exception {
		winChapter(0, 1000, 40, "是否保存游戏");
		saveAndGoOn();
		assertEquals(1, GameScreen.chapter);
		assertEquals(0, GameScreen.stage);
		assertEquals(1, savedWave()[0]);
		assertEquals(0, savedWave()[1]);
		assertEquals(0, savedWave()[2]);
		assertEquals(0, ((GameScene) Phone.screen()).state);
	}

	@Test
	public void chapterTwoWonStartsANewRoundAtChapterZero() throws Exception {
		int round = GameScreen.progress;
		winChapter(2, 5000, 38, "是否保存游戏，进入新的一轮作战");
		saveAndGoOn();
		assertEquals(0, GameScreen.chapter);
		assertEquals(0, GameScreen.stage);
		assertEquals(round + 1, GameScreen.progress);
		assertEquals(0, savedWave()[0]);
		assertEquals(0, savedWave()[1]);
		assertEquals(round + 1, savedWave()[2]);
	}

	@Test
	public void noToTheQuestionGoesOnUnsavedToChapterOneAndAfterChapterTwoBackToTheMenu() throws Exception {
		winChapter(0, 1000, 40, "是否保存游戏");
		int[] saved = savedWave();
		// LEFT moves to the "no" answer.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		Phone.until(10, 600);
		assertEquals(10, Phone.machine().getState());
		assertEquals(1, GameScreen.chapter);
		assertEquals(0, GameScreen.stage);
		assertArrayEquals(saved, savedWave());

		winChapter(2, 5000, 38, "是否保存游戏，进入新的一轮作战");
		saved = savedWave();
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		// After chapter 2 a "no" returns to the main menu instead of starting a new round.
		Phone.until(8, 600);
		assertEquals(8, Phone.machine().getState());
		assertArrayEquals(saved, savedWave());
	}

	@Test
	public void experienceEnoughForTheNextRankPromotesAtTheResultsWithItsAchievement() throws Exception {
		GameScene scene = afterWave(0, 0);
		Phone.pastDialogues(scene);
		// a save one point short of rank 3
		PlayerActor player = scene.player;
		player.levelIndex = 2;
		// For example, if the table value is 50, progress is set to 4999.
		player.progress = ActorBase.tables[6][3][1] * 100 - 1;
		assertFalse(GameScreen.achievements[39]);
		clearWave(scene);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 20 && GameScreen.messageType != 3; i++) {
			Phone.frames(1);
		}
		assertEquals(3, player.levelIndex);
		assertTrue(Phone.shown("upexp"));
		assertEquals(ActorBase.getString(ActorBase.tables[6][3][0]), Phone.text("upexp", "st3"));
		assertTrue(GameScreen.achievements[39]);
		// OK closes it, and the rest of the experience counts on
		Phone.frames(20);
		Phone.press(Phone.FIRE);
		assertEquals(-1, GameScreen.messageType);
		Phone.frames(100);
		// By now the bonus experience has all been counted into progress.
		assertEquals(0, player.bonusExp);
		assertTrue(player.progress > ActorBase.tables[6][3][1] * 100);
	}

	@Test
	public void thorsHammerCostsMoneyAfterItsThreeFreeUsesAndAsksForGoldWhenShort() throws Exception {
		GameScene scene = afterWave(0, 0);
		// a save whose hammer tutorial is over
		scene.setTutorialState(2, (byte) 3);
		Phone.pastDialogues(scene);
		PlayerActor player = scene.player;
		int price = player.energy;
		// a save whose charged hammer was used twice: the third use is free
		Creature.coreHp = 2;
		Creature.coreTimer = Creature.coreMaxHp;
		int money = player.score;
		Phone.frames(10);
		Phone.press('*');
		assertEquals(3, Creature.coreHp);
		assertEquals(0, Creature.coreTimer);
		assertTrue(player.score >= money);
		// Each use raises the price by 500.
		assertEquals(price + 500, player.energy);
		// charged again, with money enough: the fourth costs the hammer's price
		Creature.coreTimer = Creature.coreMaxHp;
		player.addScore(price + 500);
		money = player.score;
		Phone.press('*');
		assertEquals(0, Creature.coreTimer);
		assertEquals(money - (price + 500), player.score);
		assertEquals(price + 1000, player.energy);
		// short of its price: the offer to buy gold, and no strike
		Creature.coreTimer = Creature.coreMaxHp;
		player.addScore(-player.score);
		Phone.press('*');
		assertEquals(19, scene.state);
		// With no strike, the hammer stays charged and its price is unchanged.
		assertEquals(Creature.coreMaxHp, Creature.coreTimer);
		assertEquals(price + 1000, player.energy);
	}
}
