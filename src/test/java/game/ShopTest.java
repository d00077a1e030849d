package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ActorBase;

/** Spending the game's money: upgrades, quick slots, selling, lives, and the shops reached with key 0. */
public class ShopTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
		Phone.until(8, 600);
	}

	/** A campaign game loaded at the chapter and wave, its dialogues closed. */
	private static GameScene load(int chapter, int stage) throws Exception {
		// the saves of the gold offer, written on a phone without a slot, can leave fps_rms0 open: close the stores
		// before the phone is cleared, and read its cleared settings as the boot does
		String[] stores = RecordStore.listRecordStores();
		// listRecordStores() gives null when the phone has no store, and the loop allows for that.
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.openRecordStore(stores[i], false).closeRecordStore();
		}
		Phone.clearRecords();
		GameScreen.loadSettings();
		GameScreen.loadSmsSettings();
		// State 7 leads to the main menu before the next load.
		Phone.machine().setState((byte) 7);
		Phone.until(8, 600);
		GameScene scene = Phone.load(chapter, stage);
		closeDialogues(scene);
		return scene;
	}

	/** Closes the story pictures (key 0), dialogues and hints (OK), and the settings a hint opens (Back). */
	private static void closeDialogues(GameScene scene) {
		// Up to 30 rounds of 5 frames. It returns as soon as nothing is open.
		for (int i = 0; i < 30; i++) {
			Phone.frames(5);
			if (scene.state == 13) {
				Phone.press(Phone.RIGHT_SOFT);
			} else if (scene.storyState != 0 || scene.tutorialShowing || GameScreen.messageType != -1) {
				Phone.press('0');
				Phone.press(Phone.FIRE);
			} else {
				return;
			}
		}
	}

	/** Wave 7 (stage 6): a game continued at wave 6 that goes on from its ready menu. */
	private static GameScene waveSeven() throws Exception {
		// Wave 6 is a third wave, so its save opens at the ready menu of state 6.
		GameScene scene = load(0, 5);
		assertEquals(6, scene.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		closeDialogues(scene);
		assertEquals(0, scene.state);
		assertEquals(6, GameScreen.stage);
		return scene;
	}

	/** Frames of play in which every enemy that comes is shot down (through the enemies' damage path). */
	private static void shootFrames(int n) {
		for (int i = 0; i < n; i++) {
			// Unlike an inside check, every active enemy is shot, even one not yet inside.
			for (int e = 0; e < GameScreen.enemies.length; e++) {
				if (GameScreen.enemies[e].active) {
					GameScreen.enemies[e].takeDamage(99999, false, (byte) 0, (byte) 0);
				}
			}
			Phone.frames(1);
		}
	}

	/** Kills the wave through the enemies' damage path, then goes through the results to the ready menu. */
	private static void clearWave(GameScene scene) {
		for (int i = 0; i < 600 && scene.state == 0; i++) {
			shootFrames(1);
			// Kills can open tutorials, so they are closed every frame.
			closeDialogues(scene);
		}
		assertEquals(10, scene.state);
		// Only used on waves that ask no save question, so the OKs end at state 3.
		for (int i = 0; i < 100 && scene.state == 10; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals(3, scene.state);
	}

	/** Key 0 at a place of the level data (CJ0 group 6: x, z, kind). */
	private static void keyZeroAt(GameScene scene, int kind) {
		short[][] places = GameScreen.levelData[6];
		int i = 0;
		// The first place row of the kind is used. A kind with no row runs past the table.
		while (places[i][2] != kind) {
			i++;
		}
		scene.player.setPosition(places[i][0], 0, places[i][1]);
		// A frame lets the new position count before key 0.
		Phone.frames(1);
		Phone.press('0');
	}

	/**
	 * A paid offer (gold 19, trial unlock 23): each SMS sent with the left soft key and answered by the test's own
	 * success result, until the offer is left.
	 */
	private static void pay(GameScene scene) throws Exception {
		byte offer = scene.state;
		assertTrue(offer == 19 || offer == 23);
		for (int i = 0; i < 8 && scene.state == offer; i++) {
			// smsState 2 with every SMS sent means that the offer is paid.
			if (GameScreen.smsState == 2 && scene.getSmsSent() >= scene.getSmsTotal()) {
				// all its SMS paid: a soft key takes what they bought
				Phone.press(Phone.LEFT_SOFT);
			} else {
				Phone.paySms(Phone.LEFT_SOFT);
			}
		}
		assertTrue(scene.state != offer);
	}

	/** A game at the trial limit, unlocked by SMS: the full version and 5000 gold more. */
	private static void unlock(GameScene scene) throws Exception {
		assertEquals(23, scene.state);
		assertFalse(GameScreen.extendedMenu);
		int money = scene.player.score;
		pay(scene);
		assertTrue(GameScreen.extendedMenu);
		// The unlock adds 5000 gold: for example, 1000 becomes 6000.
		assertEquals(money + 5000, scene.player.score);
		assertEquals(0, scene.state);
		closeDialogues(scene);
	}

	/** A dialogue's text once its frame has come in. */
	private static String message() {
		Phone.frames(5);
		return GameScreen.uiForm.getWidget("msg").getControl("ta0").getText();
	}

	private static String toast() {
		return GameScreen.uiForm.getWidget("world").getControl("st14").getText();
	}

	/** A short dialogue closed with OK. */
	private static void closeMessage() {
		Phone.frames(5);
		Phone.press(Phone.FIRE);
		assertEquals(-1, GameScreen.messageType);
	}

	/** Wave 7 with 50000 gold from the gold offer and gun 2 bought at the gun shop. */
	private static GameScene richWithGunTwo() throws Exception {
		GameScene scene = waveSeven();
		keyZeroAt(scene, 2);
		pay(scene);
		keyZeroAt(scene, 2);
		// The first key 0 at the gun shop leads to the gold offer, and the second one buys.
		assertEquals(2, Creature.units.size());
		return scene;
	}

	/** From the ready menu, item 0: the panel of the weapon at the list position, on the row. */
	private static void openUpgrade(int weapon, int row) {
		Phone.press(Phone.FIRE);
		for (int i = 0; i < weapon; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		for (int i = 0; i < row; i++) {
			Phone.press(Phone.DOWN);
		}
	}

	/** OK on the row, and Yes to its price. */
	private static void upgrade() {
		// Message type 1 is the price question. The 5 frames let it come in before Yes.
		Phone.press(Phone.FIRE);
		assertEquals(1, GameScreen.messageType);
		Phone.frames(5);
		Phone.press(Phone.FIRE);
	}

	@Test
	public void upgradeTakesItsPriceAndStopsWhenMoneyIsShort() throws Exception {
		GameScene scene = load(0, 0);
		clearWave(scene);
		int money = scene.player.score;
		// The rows cost 250, 500 and then 750. With 1000 gold the player pays 250 and 500, and the
		// 250 left is short of 750.
		assertTrue(money >= 750 && money < 1500);
		openUpgrade(0, 2);
		assertEquals(7, scene.state);
		Creature pistol = (Creature) Creature.units.elementAt(0);
		Phone.press(Phone.FIRE);
		assertEquals("是否花费250金钱提升枪械最大装弹量和最大携弹量?", message());
		Phone.press(Phone.FIRE);
		assertEquals(money - 250, scene.player.score);
		assertEquals(1, pistol.capacityLevel);
		upgrade();
		assertEquals(money - 750, scene.player.score);
		assertEquals(2, pistol.capacityLevel);
		// the third level costs 750: not enough money, nothing taken
		Phone.press(Phone.FIRE);
		assertEquals(ActorBase.getString(0x95), message());
		closeMessage();
		assertEquals(money - 750, scene.player.score);
		assertEquals(2, pistol.capacityLevel);
		// back to the list, then to the ready menu
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, scene.state);
	}

	@Test
	public void evolutionOpensWhenEveryRowIsFull() throws Exception {
		GameScene scene = richWithGunTwo();
		clearWave(scene);
		openUpgrade(1, 0);
		Creature gun = (Creature) Creature.units.elementAt(1);
		assertEquals(2, gun.type);
		// evolution not yet open
		Phone.press(Phone.FIRE);
		assertEquals(ActorBase.getString(0x9c), message());
		closeMessage();
		int money = scene.player.score;
		int paid = 0;
		for (int row = 1; row < 4; row++) {
			Phone.press(Phone.DOWN);
			// isStage stays true while the row can rise. The price is read before each buy, which
			// gives the total taken.
			while (gun.isStage(row)) {
				paid += gun.getNextValue((byte) row);
				upgrade();
			}
		}
		assertEquals(5, gun.attackLevel);
		assertEquals(3, gun.capacityLevel);
		assertEquals(3, gun.reloadLevel);
		assertEquals(money - paid, scene.player.score);
		// every row full: the gun can evolve, and the cursor is back on row 0
		assertEquals(ActorBase.getString(0x9d), message());
		closeMessage();
		// a row at its top
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(ActorBase.getString(0x96), message());
		closeMessage();
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		// Message type 5 is the choice of evolution, and OK takes its first entry.
		assertEquals(5, GameScreen.messageType);
		Phone.frames(5);
		Phone.press(Phone.FIRE);
		assertEquals("是否花费3000进化枪械？", message());
		Phone.press(Phone.FIRE);
		// gun 2 evolves into its first choice of the data (group 8: {2, 3, 4}), its levels from 0
		assertEquals(money - paid - 3000, scene.player.score);
		assertEquals(3, gun.type);
		assertEquals(0, gun.attackLevel);
	}

	@Test
	public void gunShopSellsFromWaveSixForItsPrice() throws Exception {
		GameScene scene = load(0, 0);
		keyZeroAt(scene, 2);
		assertEquals(ActorBase.getString(317), message());
		closeMessage();
		assertEquals(1, Creature.units.size());

		scene = waveSeven();
		// 1000 gold is short of 1500: the gold offer
		keyZeroAt(scene, 2);
		pay(scene);
		assertEquals(0, scene.state);
		// 1000 from the start plus 50000 from the offer.
		assertEquals(51000, scene.player.score);
		keyZeroAt(scene, 2);
		assertEquals(51000 - 1500, scene.player.score);
		assertEquals(2, ((Creature) Creature.units.elementAt(1)).type);
		// A bought gun goes to the empty slot 1.
		assertEquals(2, Creature.slots[1].type);
		assertEquals("获得" + ActorBase.getString(ActorBase.tables[1][2][0]), toast());
		// a full inventory buys nothing
		while (Creature.units.size() < Creature.maxUnits) {
			keyZeroAt(scene, 2);
		}
		int money = scene.player.score;
		keyZeroAt(scene, 2);
		assertEquals(ActorBase.getString(126), toast());
		assertEquals(money, scene.player.score);
		assertEquals(Creature.maxUnits, Creature.units.size());
	}

	@Test
	public void quickSlotTakesAWeaponNotInTheOtherSlot() throws Exception {
		GameScene scene = richWithGunTwo();
		keyZeroAt(scene, 2);
		Creature pistol = (Creature) Creature.units.elementAt(0);
		Creature spare = (Creature) Creature.units.elementAt(2);
		// The right soft key in play opens the quick slots (state 8), and OK picks slot 0.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(8, scene.state);
		Phone.press(Phone.FIRE);
		Phone.frames(4);
		// slot 0's list: gun 2 is in slot 1
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(ActorBase.getString(0x14b), message());
		closeMessage();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.frames(4);
		assertSame(spare, Creature.slots[0]);
		// A slot of -1 means that the weapon is in no slot.
		assertEquals(-1, pistol.slot);
		// back to play: the weapon in hand is no longer slotted, the slot-0 weapon is drawn
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, scene.state);
		Phone.frames(10);
		assertSame(spare, scene.player.currentWeapon);
	}

	@Test
	public void sellingAddsThePriceAndDropsTheWeapon() throws Exception {
		GameScene scene = richWithGunTwo();
		keyZeroAt(scene, 2);
		clearWave(scene);
		int money = scene.player.score;
		// The fourth item of the ready menu sells, in state 9.
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(9, scene.state);
		// the pistol is in slot 0, gun 2 in slot 1
		Phone.press(Phone.FIRE);
		assertEquals(ActorBase.getString(0x149), message());
		closeMessage();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(ActorBase.getString(0x14b), message());
		closeMessage();
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// 375 against the 1500 the shop took: a quarter.
		assertEquals("卖价375金钱，是否卖出" + ActorBase.getString(ActorBase.tables[1][2][0]) + "？", message());
		Phone.press(Phone.FIRE);
		assertEquals(money + 375, scene.player.score);
		assertEquals(2, Creature.units.size());
		closeMessage();
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(3, scene.state);
	}

	@Test
	public void aLifeIsBoughtBetweenWaves() throws Exception {
		GameScene scene = load(0, 0);
		clearWave(scene);
		// The third item of the ready menu buys a life.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		// lives full
		Phone.press(Phone.FIRE);
		assertEquals(ActorBase.getString(321), message());
		closeMessage();
		scene.player.takeDamage(4);
		int money = scene.player.score;
		float hp = scene.player.statValue((byte) 0);
		Phone.press(Phone.FIRE);
		// Message type 7 comes first, and OK then asks the price.
		assertEquals(7, GameScreen.messageType);
		Phone.press(Phone.FIRE);
		assertEquals("是否花费1000金钱回复1颗生命？", message());
		Phone.press(Phone.FIRE);
		assertEquals(money - 1000, scene.player.score);
		assertEquals(hp + 1, scene.player.statValue((byte) 0), 0);
		Phone.press(Phone.RIGHT_SOFT);
		// not enough money for the next one
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.frames(5);
		Phone.press(Phone.FIRE);
		assertEquals(ActorBase.getString(322), message());
		assertEquals(money - 1000, scene.player.score);
	}

	@Test
	public void keyZeroRefusesWhatIsFullOrWrongAndElseShowsTheMap() throws Exception {
		GameScene scene = load(0, 0);
		// grenades full
		keyZeroAt(scene, 16);
		assertEquals(ActorBase.getString(193), toast());
		// ammunition: not for the pistol
		keyZeroAt(scene, 18);
		assertEquals(ActorBase.getString(194), toast());
		// Nothing was taken from the 1000 the game starts with.
		assertEquals(1000, scene.player.score);
		// the map anywhere else; key 0 closes it
		scene.player.setPosition(0, 0, 0);
		Phone.frames(1);
		Phone.press('0');
		assertEquals(4, GameScreen.messageType);
		assertTrue(GameScreen.uiForm.getWidget("map").getVisible());
		Phone.press('0');
		assertEquals(-1, GameScreen.messageType);
		assertEquals(0, scene.state);
	}

	@Test
	public void theLotteryTakes2000ASpinAndAddsAPrizeWeapon() throws Exception {
		GameScene scene = load(0, 0);
		// 1000 gold is short of a spin: the gold offer
		keyZeroAt(scene, 19);
		pay(scene);
		int money = scene.player.score;
		keyZeroAt(scene, 19);
		assertEquals(money - 2000, scene.player.score);
		// The prize comes after the spin, within 120 frames.
		for (int i = 0; i < 120 && Creature.units.size() == 1; i++) {
			Phone.frames(1);
		}
		assertEquals(2, Creature.units.size());
		Creature prize = (Creature) Creature.units.elementAt(1);
		assertTrue(prize.type < ActorBase.tables[10][0].length);
		// the prize goes to the empty slot 1
		assertSame(prize, Creature.slots[1]);
		assertEquals(money - 2000, scene.player.score);
	}

	@Test
	public void keyZeroAtABrokenBarricadeRepairsIt() throws Exception {
		GameScene scene = load(0, 0);
		StageProp barricade = GameScreen.barricades[0];
		// two boards torn off, as an enemy does
		barricade.nudge(-50);
		scene.player.setPosition(barricade.position.xComp, 0, barricade.position.zComp);
		Phone.frames(2);
		assertTrue(GameScreen.uiForm.getWidget("world").getControl("gu0").getVisible());
		Phone.press('0');
		assertTrue(barricade.repairing);
		// one point a frame while no enemy tears at it
		shootFrames(20);
		// One point a frame: 50 plus 20 is about 70, give or take 1.
		assertEquals(70, barricade.progress, 1);
		shootFrames(40);
		// whole again: the repair stops and the bar goes
		assertEquals(100, barricade.progress);
		assertFalse(barricade.repairing);
		assertFalse(GameScreen.uiForm.getWidget("world").getControl("gu0").getVisible());
	}

	@Test
	public void ammunitionRefillsTheReserveOfTheGunInHand() throws Exception {
		GameScene scene = richWithGunTwo();
		keyZeroAt(scene, 2);
		Creature spare = (Creature) Creature.units.elementAt(2);
		// the spare gun 2 into slot 0, and in hand
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.FIRE);
		Phone.frames(4);
		// Two rows down is the spare, which is the third weapon.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.frames(4);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.frames(10);
		assertSame(spare, scene.player.currentWeapon);
		// full
		keyZeroAt(scene, 18);
		assertEquals(ActorBase.getString(128), toast());
		// a clip fired and reloaded from the reserve: 30 of its 120 bullets gone
		for (int i = 0; i < 200 && spare.reserveAmmo == spare.maxReserve; i++) {
			Phone.press(Phone.FIRE);
			shootFrames(2);
		}
		// Waits for the clip to be full and the input to be back.
		for (int i = 0; i < 100 && (spare.clipAmmo < spare.clipSize || !scene.player.canInput); i++) {
			shootFrames(1);
		}
		// 120 minus the 30 of one clip.
		assertEquals(90, spare.reserveAmmo);
		// the enemies and their drops taken off the field, so that no kill pays and no drop refills in the purchase's
		// frames
		for (int i = 0; i < GameScreen.enemies.length; i++) {
			if (GameScreen.enemies[i].active) {
				GameScreen.enemies[i].finish();
			}
		}
		GameScreen.dropModels.removeAllElements();
		GameScreen.drops.removeAllElements();
		// and the kills before paid: each reward comes in as its coin flies to the money, one after another
		for (int i = 0, still = 0; i < 300 && still < 10; i++) {
			int paid = scene.player.score;
			Phone.frames(1);
			still = scene.player.score == paid ? still + 1 : 0;
		}
		int money = scene.player.score;
		// less money than a pack costs: nothing bought
		assertFalse(GameScreen.extendedMenu);
		// One gold short of a 120 pack.
		scene.player.score = 119;
		keyZeroAt(scene, 18);
		assertEquals(ActorBase.getString(127), toast());
		assertEquals(119, scene.player.score);
		assertEquals(90, spare.reserveAmmo);
		scene.player.score = money;
		keyZeroAt(scene, 18);
		// 120 gold a pack of 60 bullets: the 30 missing cost 60
		assertEquals(money - 60, scene.player.score);
		assertEquals(120, spare.reserveAmmo);
	}

	@Test
	public void theLifeShopRefillsTheLivesFor10000() throws Exception {
		// chapter 1 is behind the trial limit
		GameScene scene = load(1, 0);
		unlock(scene);
		// pause menu, item 1: the SMS shop; its last item: lives
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(17, scene.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(20, scene.state);
		// 6000 gold is not more than 10000: the gold offer, then back
		Phone.press(Phone.LEFT_SOFT);
		pay(scene);
		assertEquals(20, scene.state);
		int money = scene.player.score;
		int lives = scene.player.getMaxHealth();
		Phone.press(Phone.LEFT_SOFT);
		// A life adds to both the maximum and the current value.
		assertEquals(money - 10000, scene.player.score);
		assertEquals(lives + 1, scene.player.getMaxHealth());
		assertEquals(lives + 1, scene.player.statValue((byte) 0), 0);
		closeMessage();
		assertEquals(17, scene.state);
	}

	@Test
	public void theRadarIsOfferedAfterWave21For20000() throws Exception {
		GameScene scene = load(0, 19);
		// wave 21, behind the trial limit
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		closeDialogues(scene);
		unlock(scene);
		assertEquals(20, GameScreen.stage);
		for (int i = 0; i < 600 && scene.state == 0; i++) {
			shootFrames(1);
			closeDialogues(scene);
		}
		// State 21 is the radar offer, which opens once the wave is cleared.
		assertEquals(21, scene.state);
		// not more than 20000 gold: the gold offer, then back to the radar
		Phone.press(Phone.LEFT_SOFT);
		pay(scene);
		assertEquals(21, scene.state);
		int money = scene.player.score;
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(money - 20000, scene.player.score);
		assertTrue(GameScreen.showMinimap);
		closeMessage();
		assertEquals(0, scene.state);
		// The bought radar shows on the play screen.
		assertTrue(GameScreen.uiForm.getWidget("world").getControl("st7").getVisible());
		// the cleared wave goes on to its results
		Phone.frames(1);
		// One frame after the offer, the cleared wave reaches its results.
		assertEquals(10, scene.state);
	}
}
