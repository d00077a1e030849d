package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ActorBase;
import unnamed.ModelActor;
import unnamed.Vector3;

/**
 * Playing the campaign: a wave (keys, reload, enemies, grenade, hammer), its results and the save question, the ready
 * menu, game over, the story and tutorial dialogues, the achievement popup and the pause menu.
 */
public class PlayTest {

	@BeforeClass
	public static void boot() throws Exception {
		// Every test of the class starts from this one boot, so each test builds its own slot
		// again rather than relying on what an earlier test left.
		Phone.boot();
		Phone.until(8, 600);
	}

	/**
	 * At the main menu of a phone with no save and no unlock (the boot's loads find no record), the menu's new game
	 * in slot 0 as its state 2 starts it: chapter 0, the campaign, no tutorial seen.
	 */
	private static void newSlot() throws Exception {
		toMenu();
		// The records are cleared before the settings are read again, so the settings come back as
		// on an empty phone and not as an earlier test saved them.
		Phone.clearRecords();
		GameScreen.loadSettings();
		GameScreen.loadSmsSettings();
		GameScreen.saveSlot = 0;
		Phone.screen().newGame();
		// These are set after newGame() so that, whatever it picked, the game starts in the
		// campaign at chapter 0, wave 1 (stage 0).
		GameScreen.gameMode = 0;
		GameScreen.chapter = 0;
		GameScreen.stage = 0;
	}

	/** A new game at wave 1. */
	private static GameScene newGame() throws Exception {
		newSlot();
		return load();
	}

	/**
	 * A new game's slot and kit, opened at the ready menu after the given wave (stage), with the stories of the
	 * waves before it told: as a continued save of that wave opens.
	 */
	private static GameScene afterWave(int stage) throws Exception {
		newSlot();
		GameScreen.stage = stage;
		GameScreen.useDefaultLayout = true;
		short story = 0;
		// Story rows not flagged in column 1 whose wave (column 2) is not after the given stage
		// are passed over as already told. For stage 1, the rows of waves 0 and 1 are skipped and
		// the index stops at the first row of a later wave or with a flag.
		while (GameScreen.storyTable[story][1] == 0 && GameScreen.storyTable[story][2] <= stage) {
			story++;
		}
		GameScreen.storyIndex = story;
		return load();
	}

	private static GameScene load() {
		// Machine state 9 loads the scene and 10 runs it. The 600 frames are only a cap, so the
		// assert catches a load that never ends.
		Phone.machine().setState((byte) 9);
		Phone.until(10, 600);
		assertEquals(10, Phone.machine().getState());
		return (GameScene) Phone.screen();
	}

	private static void toMenu() {
		// State 7 leads back to the main menu (state 8). It is skipped when the menu already
		// shows.
		if (Phone.machine().getState() != 8) {
			Phone.machine().setState((byte) 7);
			Phone.until(8, 600);
		}
	}

	/** Fights until the wave is cleared and its results show. */
	private static void clearWave(GameScene scene) {
		// Capped at 3000 frames so that a wave that is never cleared fails the assert instead of
		// hanging.
		for (int i = 0; i < 3000 && scene.state == 0; i++) {
			Phone.fightStep(scene);
		}
		// Fire is let go so that a key still held from the fight does not carry into the results.
		Phone.canvas.keyReleased(Phone.FIRE);
		Phone.frames(1);
		// Scene state 10 is the wave's results. This is not the machine's state 10.
		assertEquals(10, scene.state);
	}

	@Test
	public void theKeysWalkTurnStrafeAimFireAndSwap() throws Exception {
		GameScene scene = newGame();
		Phone.pastDialogues(scene);
		PlayerActor player = scene.player;
		Vector3 start = player.groundPosition.copy();
		// Ahead is the negated forward vector of the camera rig.
		Vector3 ahead = player.cameraRig.forward.scale(-1);
		Phone.hold(Phone.UP, 5);
		Vector3 walked = player.groundPosition.subtract(start);
		assertTrue(walked.length() > 5);
		// A dot product above 0.9 of the length keeps the walk within about 26 degrees of ahead.
		assertTrue(walked.dot(ahead) > 0.9f * walked.length());

		Phone.hold(Phone.LEFT, 5);
		// Below 0.99 the view has turned by more than about 8 degrees.
		assertTrue(player.cameraRig.forward.scale(-1).dot(ahead) < 0.99f);

		Vector3 side = player.cameraRig.right.copy();
		Vector3 before = player.groundPosition.copy();
		Phone.hold('7', 5);
		Vector3 strafed = player.groundPosition.subtract(before);
		assertTrue(strafed.length() > 2);
		// The strafe may go either way along the right axis, so only the size of the dot product
		// counts.
		assertTrue(Math.abs(strafed.dot(side)) > 0.9f * strafed.length());

		// before its tutorial (wave 7) # throws no grenade
		int grenades = Creature.grenade.reserveAmmo;
		Phone.press('#');
		Phone.frames(10);
		assertEquals(grenades, Creature.grenade.reserveAmmo);

		// aim mode on 3, and out again
		Phone.press('3');
		Phone.frames(10);
		assertTrue(player.aiming);
		// A message can open on entering aim mode. Fire closes it, at most five presses, before 3
		// leaves the mode.
		for (int i = 0; i < 5 && GameScreen.messageType != -1; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.press('3');
		Phone.frames(10);
		assertFalse(player.aiming);

		// one shot: a round less in the clip, a shot counted
		Creature gun = player.currentWeapon;
		int clip = gun.clipAmmo;
		int shots = player.shotCount;
		Phone.press(Phone.FIRE);
		Phone.frames(10);
		assertEquals(clip - 1, gun.clipAmmo);
		assertEquals(shots + 1, player.shotCount);

		// 1 swaps to the weapon of the other quick slot
		assertEquals(0, gun.slot);
		Phone.press('1');
		Phone.frames(10);
		assertEquals(Creature.slots[1], player.currentWeapon);
		Phone.press('1');
		Phone.frames(10);
		assertEquals(gun, player.currentWeapon);
	}

	/** Holds fire until the clip is empty, then lets the reload run. */
	private static void emptyClip(Creature gun) {
		Phone.canvas.keyPressed(Phone.FIRE);
		// Capped at 400 frames, and the reload wait below at 200. Both loops stop early once their
		// goal is met.
		for (int i = 0; i < 400 && gun.clipAmmo > 0; i++) {
			Phone.frames(1);
		}
		Phone.canvas.keyReleased(Phone.FIRE);
		assertEquals(0, gun.clipAmmo);
		for (int i = 0; i < 200 && gun.clipAmmo < gun.clipSize; i++) {
			Phone.frames(1);
		}
	}

	@Test
	public void anEmptyClipReloadsFromTheReserveByItself() throws Exception {
		GameScene scene = newGame();
		Phone.pastDialogues(scene);
		PlayerActor player = scene.player;
		// the pistol of slot 1: its reserve never runs out
		Phone.press('1');
		Phone.frames(10);
		Creature pistol = player.currentWeapon;
		assertEquals(0, pistol.type);
		emptyClip(pistol);
		assertEquals(pistol.clipSize, pistol.clipAmmo);
	}

	/** One frame in which each enemy inside is shot down through the enemies' damage path; dialogues are read on. */
	private static void shootStep(GameScene scene) {
		if (scene.storyState != 0 || scene.tutorialShowing || GameScreen.messageType != -1) {
			// Key 0 closes a story picture and fire closes a dialogue or hint. No enemy is shot in
			// such a step.
			Phone.press('0');
			Phone.press(Phone.FIRE);
			return;
		}
		for (int e = 0; e < GameScreen.enemyCount; e++) {
			// An active enemy with a negative lane index is not inside yet and is left alone.
			if (GameScreen.enemies[e].active && GameScreen.enemies[e].laneIndex >= 0) {
				// One hit of 99999 damage brings the enemy down through its usual damage path.
				GameScreen.enemies[e].takeDamage(99999, false, (byte) 0, (byte) 0);
			}
		}
		Phone.frames(1);
	}

	@Test
	public void aKilledEnemysDropIsPickedUpWhereItLies() throws Exception {
		GameScene scene = newGame();
		// waves fought on, each enemy shot down once it is inside, until a kill leaves a drop (some 15 in 100 do)
		for (int i = 0; i < 20000 && GameScreen.dropModels.isEmpty(); i++) {
			// State 13 is the settings a hint opens, and states 3 and 6 are the ready menus.
			if (scene.state == 13) {
				Phone.press(Phone.RIGHT_SOFT);
			} else if (scene.state == 3 || scene.state == 6) {
				nextWave(scene);
			} else if (scene.state != 0) {
				Phone.press('0');
				Phone.press(Phone.FIRE);
			} else {
				shootStep(scene);
			}
		}
		assertEquals(1, GameScreen.dropModels.size());
		int drop = ((int[]) GameScreen.drops.elementAt(0))[0];
		Vector3 lies = ((ModelActor) GameScreen.dropModels.elementAt(0)).position;
		// Standing on the drop (at height 0) for one frame picks it up.
		scene.player.setPosition(lies.xComp, 0, lies.zComp);
		Phone.frames(1);
		assertEquals(0, GameScreen.dropModels.size());
		// The toast names the picked item from column 2 of table 4.
		assertEquals(ActorBase.getString(ActorBase.tables[4][drop][2]), Phone.text("world", "st14"));
	}

	@Test
	public void enemiesComeAsTheWaveSaysFightBackAndTheLostGameEndsAtTheMenu() throws Exception {
		GameScene scene = newGame();
		short[] wave = scene.spawnCounts[0];
		int total = 0;
		// The wave's row pairs a value with a count, so summing the odd entries gives the wave's
		// total. For example, {a, 3, b, 2} gives 5.
		for (int i = 1; i < wave.length; i += 2) {
			total += wave[i];
		}
		assertEquals(total, GameScreen.totalSpawn);
		Phone.pastDialogues(scene);
		// the player stands still: at most three come at once, they hit him until he falls
		int most = 0;
		for (int i = 0; i < 1500 && scene.state == 0; i++) {
			Phone.frames(1);
			int active = 0;
			for (int e = 0; e < GameScreen.enemies.length; e++) {
				active += GameScreen.enemies[e].active ? 1 : 0;
			}
			most = Math.max(most, active);
		}
		// Exactly three at once, never more.
		assertEquals(3, most);
		assertTrue(GameScreen.remaining < total);
		// Scene state 2 is the lost game.
		assertEquals(2, scene.state);
		assertTrue(Phone.shown("dead"));
		// the figures: killed, hit rate, enemies left
		Phone.press(Phone.FIRE);
		// No shot was fired, and the hit rate still reads 0%.
		assertEquals("0", Phone.text("dead", "st8"));
		assertEquals("0%", Phone.text("dead", "st10"));
		assertEquals("" + total, Phone.text("dead", "st11"));
		Phone.press(Phone.FIRE);
		// The second OK leaves through machine state 7 to the main menu.
		assertEquals(7, Phone.machine().getState());
		Phone.until(8, 600);
		assertEquals(8, Phone.machine().getState());
	}

	@Test
	public void aClearedWaveShowsItsResultsThenTheReadyMenu() throws Exception {
		GameScene scene = newGame();
		Phone.pastDialogues(scene);
		PlayerActor player = scene.player;
		int money = player.score;
		clearWave(scene);
		assertTrue(player.score > money);
		long experience = player.progress;
		int earned = player.bonusExp;
		assertTrue(earned > 0);
		// OK shows every line at once
		Phone.press(Phone.FIRE);
		assertEquals("击败第1批敌人", Phone.text("info", "st3"));
		assertEquals("" + GameScreen.totalSpawn, Phone.text("info", "st5"));
		// This is integer division: 7 hits of 9 shots read as 77%. clearWave fired, so shotCount
		// is not 0.
		assertEquals(player.hitCount * 100 / player.shotCount + "%", Phone.text("info", "st9"));
		assertEquals("" + earned, Phone.text("info", "st14"));
		// then the experience counts up into the player's
		Phone.frames(60);
		assertEquals(experience + earned, player.progress);
		assertEquals("" + (experience + earned), Phone.text("info", "st17"));
		// wave 1 is no third wave: no question, the ready menu
		Phone.press(Phone.FIRE);
		assertEquals(3, scene.state);
		assertTrue(Phone.shown("ready"));
		// A messageType of -1 means that no dialogue is open.
		assertEquals(-1, GameScreen.messageType);
	}

	/** Answers the shown yes/no question. */
	private static void answer(boolean yes) {
		// Message type 1 is the yes/no question. The 10 frames let it come in before a key counts,
		// and LEFT moves to No.
		assertEquals(1, GameScreen.messageType);
		Phone.frames(10);
		if (!yes) {
			Phone.press(Phone.LEFT);
		}
		Phone.press(Phone.FIRE);
	}

	/** Chapter and wave (stage) kept in save slot 0. */
	private static int[] savedWave() throws Exception {
		// Record 1 of slot 0's store starts with the chapter and then the stage, as two ints. The
		// store is not created if it is missing.
		RecordStore store = RecordStore.openRecordStore("fps_rms0", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		int[] wave = {in.readInt(), in.readInt()};
		store.closeRecordStore();
		return wave;
	}

	/** On from the ready menu (its second item) to the next wave. */
	private static void nextWave(GameScene scene) {
		// The menu is given 5 frames to take keys, DOWN picks its second item, and 2 frames let
		// the wave start.
		Phone.frames(5);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.frames(2);
	}

	@Test
	public void theThirdWaveAsksToSaveThenTheReadyMenuGoesOn() throws Exception {
		// After wave 2 the next stage is 2, the third wave, which asks to save.
		GameScene scene = afterWave(1);
		assertEquals(3, scene.state);
		nextWave(scene);
		assertEquals(0, scene.state);
		assertEquals(2, GameScreen.stage);
		Phone.pastDialogues(scene);
		clearWave(scene);
		// OK through the results
		for (int i = 0; i < 10 && GameScreen.messageType != 1; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals("是否保存游戏", Phone.text("msg", "ta0"));
		answer(true);
		// Message type 2 lasts while saving, and type 0 then shows the result.
		for (int i = 0; i < 20 && GameScreen.messageType == 2; i++) {
			Phone.frames(1);
		}
		assertEquals(0, GameScreen.messageType);
		assertEquals("存档成功!", Phone.text("msg", "ta0"));
		assertEquals(0, savedWave()[0]);
		assertEquals(2, savedWave()[1]);
		Phone.frames(5);
		Phone.press(Phone.FIRE);
		// State 6 is the ready menu that follows the save question. State 3 follows a wave that
		// asks nothing.
		assertEquals(6, scene.state);
		assertTrue(Phone.shown("ready"));
		// the ready menu's "continue": wave 4 starts
		nextWave(scene);
		assertEquals(0, scene.state);
		assertEquals(3, GameScreen.stage);
		// A new wave starts with all of its enemies still to come.
		assertEquals(GameScreen.totalSpawn, GameScreen.remaining);
	}

	@Test
	public void theWaveBeforeANewAreaAsksToSaveAndNoGoesOnToTheArea() throws Exception {
		GameScene scene = afterWave(8);
		nextWave(scene);
		// wave 10 is no third wave; wave 11 opens the second area
		assertEquals(9, GameScreen.stage);
		// a save whose settings tutorial is over
		scene.setTutorialState(0, (byte) 3);
		for (int i = 0; i < 3000 && scene.state == 0; i++) {
			shootStep(scene);
		}
		assertEquals(10, scene.state);
		for (int i = 0; i < 10 && GameScreen.messageType != 1; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals("是否保存游戏", Phone.text("msg", "ta0"));
		answer(false);
		// After No, state 5 goes on to the new area. The record still holds stage 0 because
		// nothing was written.
		assertEquals(5, scene.state);
		assertEquals(0, savedWave()[1]);
		nextWave(scene);
		assertEquals(1, scene.areaIndex);
		assertEquals(10, GameScreen.stage);
	}

	@Test
	public void theReadyMenuGoesBackToTheMainMenuWithoutSaving() throws Exception {
		GameScene scene = afterWave(1);
		assertEquals(3, scene.state);
		Phone.frames(5);
		// its last item, one up from the first
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals("是否返回主菜单", Phone.text("msg", "ta0"));
		answer(true);
		assertEquals(7, Phone.machine().getState());
		Phone.until(8, 600);
		assertEquals(8, Phone.machine().getState());
		assertEquals(0, savedWave()[1]);
	}

	/**
	 * Waits for an enemy within 30 (near enough that dead ahead is on it), holds it still there as the freeze item
	 * does, and turns to it until the crosshair is on it.
	 */
	private static Enemy aim(GameScene scene) {
		Enemy enemy = null;
		// The last enemy found within 30 in a frame is taken. The search gives up after 600
		// frames.
		for (int i = 0; i < 600 && enemy == null; i++) {
			Phone.frames(1);
			for (int e = 0; e < GameScreen.enemyCount; e++) {
				Enemy near = GameScreen.enemies[e];
				if (near.active && !near.defeated && near.model.position.subtract(scene.player.groundPosition).length() < 30) {
					enemy = near;
				}
			}
		}
		// 100 paused frames hold it in place while the view turns.
		enemy.pauseFrames = 100;
		for (int i = 0; i < 20; i++) {
			Phone.frames(1);
			// A non-negative hitDistance means that the crosshair's ray meets this enemy.
			if (Phone.turnTo(scene, enemy.model.position) && enemy.hitDistance >= 0) {
				return enemy;
			}
		}
		// Null when the crosshair did not reach it within 20 frames.
		return null;
	}

	@Test
	public void theGrenadeComesWithItsTutorialAtWaveSevenAndKills() throws Exception {
		GameScene scene = afterWave(5);
		nextWave(scene);
		assertEquals(6, GameScreen.stage);
		// the tutorial's talk, then the hint of the key
		Phone.frames(2);
		assertTrue(scene.tutorialShowing);
		assertEquals(1, scene.tutorialIndex);
		assertTrue(Phone.shown("speak"));
		for (int i = 0; i < 10 && scene.tutorialShowing; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals("#键扔手雷", Phone.text("world", "st14"));
		Phone.pastDialogues(scene);
		// # throws one at the enemy in sight: it falls
		int grenades = Creature.grenade.reserveAmmo;
		int shots = scene.player.shotCount;
		int gone = GameScreen.killedCount + GameScreen.headshotKills;
		Enemy enemy = aim(scene);
		Phone.press('#');
		// The reserve drops only once the grenade leaves, which can take some frames.
		for (int i = 0; i < 20 && Creature.grenade.reserveAmmo == grenades; i++) {
			Phone.frames(1);
		}
		assertEquals(grenades - 1, Creature.grenade.reserveAmmo);
		// A grenade counts as a shot.
		assertEquals(shots + 1, scene.player.shotCount);
		assertTrue(enemy.defeated);
		// (a tutorial that opens meanwhile, as the first drop's, is read on)
		for (int i = 0; i < 60 && GameScreen.killedCount + GameScreen.headshotKills == gone; i++) {
			if (scene.tutorialShowing || GameScreen.messageType != -1) {
				Phone.press(Phone.FIRE);
			} else {
				Phone.frames(1);
			}
		}
		assertTrue(GameScreen.killedCount + GameScreen.headshotKills > gone);
	}

	/** Opens the pause menu's item (trial: 0 resume, 1 records, 2 settings, 3 help, 4 main menu) from its top. */
	private static void pauseItem(GameScene scene, int item) {
		assertEquals(11, scene.state);
		// Presses DOWN until the menu's own index matches. The item must exist, or this never
		// ends.
		while (scene.menuIndex != item) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	@Test
	public void thePauseMenuResumesAndLeaves() throws Exception {
		GameScene scene = newGame();
		Phone.pastDialogues(scene);
		// The left soft key pauses, which is scene state 11.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(11, scene.state);
		assertTrue(Phone.shown("system"));
		// the wave stands still while paused
		short remaining = GameScreen.remaining;
		Phone.frames(100);
		assertEquals(remaining, GameScreen.remaining);
		pauseItem(scene, 0);
		assertEquals(0, scene.state);
		assertTrue(Phone.shown("world"));

		Phone.press(Phone.LEFT_SOFT);
		pauseItem(scene, 4);
		assertEquals("是否返回主菜单", Phone.text("msg", "ta0"));
		answer(true);
		assertEquals(7, Phone.machine().getState());
		Phone.until(8, 600);
		assertEquals(8, Phone.machine().getState());
	}

	@Test
	public void theStoriesTalkAtTheirWavesAndTheTenthKillPopsAnAchievement() throws Exception {
		GameScene scene = newGame();
		assertFalse(GameScreen.achievements[22]);
		// wave 1 opens with the story's picture: nothing comes while it shows, key 0 closes it
		Phone.frames(50);
		assertTrue(Phone.shown("screen"));
		assertEquals(GameScreen.messageTexts[GameScreen.storyTable[0][5]], Phone.text("screen", "ta0"));
		// No enemy comes while the picture shows.
		assertEquals(GameScreen.totalSpawn, GameScreen.remaining);
		Phone.press('0');
		assertFalse(Phone.shown("screen"));
		Phone.frames(1);
		// then the talk, line by line on fire, and its hint
		assertTrue(Phone.shown("speak"));
		assertEquals(GameScreen.messageTexts[GameScreen.storyTable[1][5]], Phone.text("speak", "ta0"));
		Phone.press(Phone.FIRE);
		assertEquals(GameScreen.messageTexts[GameScreen.storyTable[1][6]], Phone.text("speak", "ta0"));
		for (int i = 0; i < 10 && Phone.shown("speak"); i++) {
			Phone.press(Phone.FIRE);
		}
		assertFalse(Phone.shown("speak"));
		// Message type 9 is the talk's hint.
		assertEquals(9, GameScreen.messageType);
		Phone.pastDialogues(scene);
		// the wave's last kill brings the talk of its end before the results
		for (int i = 0; i < 3000 && scene.storyState == 0 && scene.state == 0; i++) {
			Phone.fightStep(scene);
		}
		Phone.canvas.keyReleased(Phone.FIRE);
		Phone.frames(1);
		assertEquals(0, scene.state);
		assertTrue(Phone.shown("speak"));
		assertEquals(GameScreen.messageTexts[GameScreen.storyTable[2][5]], Phone.text("speak", "ta0"));
		clearWave(scene);
		// on to wave 2: its fifth kill is the tenth (achievement 22), and the popup shows
		for (int i = 0; i < 10 && scene.state != 3; i++) {
			Phone.press(Phone.FIRE);
		}
		nextWave(scene);
		assertEquals(1, GameScreen.stage);
		// Stops at the first queued achievement.
		for (int i = 0; i < 3000 && GameScreen.achievementQueue.isEmpty() && scene.state == 0; i++) {
			Phone.fightStep(scene);
		}
		Phone.canvas.keyReleased(Phone.FIRE);
		assertTrue(GameScreen.achievements[22]);
		// the 5 of wave 1 and 5 of wave 2
		assertEquals(5, GameScreen.killedCount + GameScreen.headshotKills);
		int achievement = ((int[]) GameScreen.achievementQueue.firstElement())[0];
		Phone.frames(1);
		assertTrue(Phone.shown("success"));
		Phone.frames(3);
		assertEquals(ActorBase.getString(ActorBase.tables[12][achievement][0]), Phone.text("success", "st1"));
		// The popups show one after another, 30 frames each, and then it goes.
		Phone.frames(30 * GameScreen.achievementQueue.size());
		assertFalse(Phone.shown("success"));
	}

	@Test
	public void pastTheTrialWallThorsHammerStrikesEveryEnemyInSight() throws Exception {
		GameScene scene = afterWave(9);
		nextWave(scene);
		assertEquals(10, GameScreen.stage);
		// wave 11 opens a new area (its story first), behind the trial's limit: the unlock paid
		Phone.unlock(scene);
		// the hammer's tutorial comes once three enemies are out; then * strikes, the first times for free
		for (int i = 0; i < 600 && scene.tutorialIndex != 2; i++) {
			if (scene.tutorialShowing || GameScreen.messageType != -1) {
				Phone.press(Phone.FIRE);
			} else {
				Phone.frames(1);
			}
		}
		assertEquals(2, scene.tutorialIndex);
		for (int i = 0; i < 10 && scene.tutorialShowing; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals("*键发射雷神之锤", Phone.text("world", "st14"));
		Phone.pastDialogues(scene);
		java.util.Vector inSight = new java.util.Vector();
		for (int e = 0; e < GameScreen.enemyCount; e++) {
			if (GameScreen.enemies[e].active && !GameScreen.enemies[e].defeated) {
				inSight.addElement(GameScreen.enemies[e]);
			}
		}
		assertFalse(inSight.isEmpty());
		int gone = GameScreen.killedCount + GameScreen.headshotKills;
		int money = scene.player.score;
		Phone.press('*');
		assertEquals(1, Creature.coreHp);
		assertTrue(Creature.coreTimer < Creature.coreMaxHp);
		// Every enemy out at the strike is defeated at once, with no aim.
		for (int e = 0; e < inSight.size(); e++) {
			assertTrue(((Enemy) inSight.elementAt(e)).defeated);
		}
		// the fallen count once down (a tutorial that opens meanwhile is read on)
		for (int i = 0; i < 100 && GameScreen.killedCount + GameScreen.headshotKills < gone + inSight.size(); i++) {
			if (scene.tutorialShowing || GameScreen.messageType != -1) {
				Phone.press(Phone.FIRE);
			} else {
				Phone.frames(1);
			}
		}
		assertEquals(gone + inSight.size(), GameScreen.killedCount + GameScreen.headshotKills);
		// The money may still be coming in as coins fly, so it is only checked not to fall.
		assertTrue(scene.player.score >= money);
	}
}
