package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Purchases by SMS (issue 10): the trial limit, revive, gold, ammunition and the SMS shop. The phone
 * has no SMS service, so every real send fails; a purchase is paid only by the test's own call of the
 * SMS result while the game waits for it.
 */
public class SmsTest {
	private static final String FAILED = "\u77ed\u4fe1\u53d1\u9001\u5931\u8d25"; // 短信发送失败

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
		// Waits for machine state 8, which the trial-limit test checks as the main menu.
		Phone.until(8, 600);
	}

	/**
	 * A phone on which nothing was bought and no game saved: "fps_sms" deleted, the save slot unused.
	 * (A purchase saves the progress into a slot that no new game made: its store "fps_rms0" stays open,
	 * so Phone.clearRecords cannot delete it, and the slot is marked unused instead.)
	 */
	@Before
	public void unpaid() throws Exception {
		// listRecordStores gives null when the MIDlet has no store, and deleting an absent store
		// throws, hence both checks.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			if (stores[i].equals("fps_sms")) {
				RecordStore.deleteRecordStore("fps_sms");
			}
		}
		// Reread after the delete, as at a start, so no purchase from an earlier test stays in
		// memory.
		GameScreen.loadSmsSettings();
		GameScreen.slotUsed[0] = false;
		// A test that ended away from the main menu (8) is sent back through state 7, so each test
		// starts from the same screen.
		if (Phone.machine().getState() != 8) {
			Phone.machine().setState((byte) 7);
			Phone.until(8, 600);
		}
	}

	private static GameScene load(int chapter, int stage) {
		GameScene scene = Phone.load(chapter, stage);
		// Five frames let the stage bring up its first screen before the test looks at it.
		Phone.frames(5);
		return scene;
	}

	/** The text that a frame shows. */
	private static String shown() {
		final StringBuffer text = new StringBuffer();
		J2SEMutableImage image = new J2SEMutableImage(240, 320);
		Graphics2D g = ((BufferedImage) image.getImage()).createGraphics();
		// Each drawString call becomes its own line, so a text split over two calls is not found.
		Phone.canvas.paint(new J2SEDisplayGraphics(g, image) {
			public void drawString(String s, int x, int y, int anchor) {
				text.append(s).append('\n');
				super.drawString(s, x, y, anchor);
			}
		});
		return text.toString();
	}

	/** The shown offer sent with LSK; the phone's sender fails on its own thread, and the game says so. */
	private static void sendFails() throws Exception {
		Phone.press(Phone.LEFT_SOFT);
		// The sender runs on its own thread: up to 100 polls of 10 ms each, then the assert fails
		// instead of waiting on.
		for (int i = 0; i < 100 && GameScreen.smsState != 3; i++) {
			Thread.sleep(10);
			Phone.frames(1);
		}
		assertEquals(3, GameScreen.smsState);
		assertTrue(shown().indexOf(FAILED) >= 0);
	}

	/** The ready menu's "continue": the next wave starts. */
	private static void next() {
		// DOWN then FIRE picks the second item.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.frames(10);
	}

	/** Play goes on: the dialogues that come up are read to their end. */
	private static void play(GameScene scene) {
		for (int i = 0; i < 40; i++) {
			if (scene.tutorialShowing) {
				Phone.press(Phone.FIRE);
			}
			Phone.frames(5);
		}
	}

	/** Reads a dialogue to its end. */
	private static void read() {
		// At most 10 presses, so a dialogue that never closes fails the next check rather than
		// hanging the test.
		for (int i = 0; i < 10 && GameScreen.uiForm.getWidget("speak").getVisible(); i++) {
			Phone.press(Phone.FIRE);
		}
	}

	/** The player is hit until he falls. */
	private static void kill(GameScene scene) {
		for (int i = 0; i < 200 && scene.state == 0; i++) {
			if (scene.tutorialShowing) {
				Phone.press(Phone.FIRE);
			}
			// 4 damage a frame for at most 200 frames; the loop stops as soon as the scene leaves
			// play (state 0).
			scene.player.takeDamage(4);
			Phone.frames(1);
		}
	}

	/** The trial limit (chapter 1) passed by two paid SMS, after a failed one. */
	private static GameScene unlock(GameScene scene) throws Exception {
		// LSK on the trial screen brings up the SMS offer, which sendFails then sends once,
		// unpaid.
		Phone.press(Phone.LEFT_SOFT);
		sendFails();
		// RSK leaves the failure notice for the offer; each paySms then pays one SMS, two in all.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.paySms(Phone.LEFT_SOFT);
		assertTrue(shown().indexOf("\u5df2\u53d1\u90011\u6761\u77ed\u4fe1") >= 0); // 已发送1条短信
		Phone.paySms(Phone.LEFT_SOFT);
		assertTrue(shown().indexOf(GameScreen.getLabel(16)) >= 0);
		// LSK closes the confirmation, and play (state 0) goes on.
		Phone.press(Phone.LEFT_SOFT);
		return scene;
	}

	/** The pause menu (LSK in play, once a dialogue that comes up is read), its second item chosen. */
	private static void pauseMenuItem1(GameScene scene) {
		for (int i = 0; i < 20 && scene.state == 0; i++) {
			Phone.press(scene.tutorialShowing ? Phone.FIRE : Phone.LEFT_SOFT);
		}
		assertEquals(11, scene.state);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	/** The pause menu's SMS shop, its gold offer shown. */
	private static void goldOffer(GameScene scene) {
		pauseMenuItem1(scene);
		assertEquals(17, scene.state);
		// FIRE opens the shop's first offer, the gold one (19).
		Phone.press(Phone.FIRE);
		assertEquals(19, scene.state);
		assertTrue(shown().indexOf(first(11)) >= 0);
	}

	/** Tutorial 8 (nothing in the game raises it yet) and the tutorials before it read: the ammunition offer. */
	private static void ammoOffer(GameScene scene) {
		scene.setTutorialState(8, (byte) 0);
		scene.setTutorialState(8, (byte) 1);
		// The tutorials are read until the ammunition offer (22) comes up.
		for (int i = 0; i < 20 && scene.tutorialShowing; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals(22, scene.state);
		assertTrue(shown().indexOf(first(15)) >= 0);
	}

	/** The start of an SMS text, within its first shown line. */
	private static String first(int label) {
		// Only the first 12 characters, since a long label wraps over several drawString calls; a
		// shorter label would make substring throw.
		return GameScreen.getLabel(label).substring(0, 12);
	}

	/** The full version's flag and the unlock's SMS count, as kept in "fps_sms". */
	private static byte[] smsRecord() throws Exception {
		// Not created if absent (false), so a test that bought nothing fails here. Byte 0 is read
		// as the full version's flag, byte 3 as the unlock's SMS count.
		RecordStore store = RecordStore.openRecordStore("fps_sms", false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	// 1. The trial limit

	@Test
	public void trialLimitOffersTheUnlockWhoseFailureIsShownAndDecliningTwiceLeaves() throws Exception {
		GameScene scene = load(1, 0);
		// Chapter 1 opens on the trial limit (23).
		assertEquals(23, scene.state);
		assertTrue(shown().indexOf(first(0)) >= 0);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(shown().indexOf(first(29)) >= 0);
		sendFails();
		// retry: the offer again, and it fails again
		Phone.press(Phone.LEFT_SOFT);
		// The retry clears the failure: smsState is back to 0 and no notice is shown.
		assertEquals(0, GameScreen.smsState);
		assertTrue(shown().indexOf(FAILED) < 0);
		sendFails();
		Phone.press(Phone.RIGHT_SOFT);
		// back: a persuading dialogue, the offer again, back again, a second dialogue, the main menu
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(shown().indexOf(GameScreen.getLabel(2)) >= 0);
		read();
		assertEquals(23, scene.state);
		assertTrue(shown().indexOf(first(29)) >= 0);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(shown().indexOf(GameScreen.getLabel(6)) >= 0);
		// remaining is still totalSpawn, while after play it falls below it (see the unlock test).
		assertEquals(GameScreen.totalSpawn, GameScreen.remaining);
		read();
		Phone.until(8, 600);
		assertEquals(8, Phone.machine().getState());
		assertFalse(GameScreen.extendedMenu);
	}

	// 2. Revive, gold, ammunition, the SMS shop: the offers fail and lead back

	@Test
	public void reviveOfferAfterDeathFailsAndBackEndsTheGame() throws Exception {
		GameScene scene = unlock(load(1, 0));
		kill(scene);
		// Death brings state 18: a dialogue (label 27), then the revive offer.
		assertEquals(18, scene.state);
		assertTrue(shown().indexOf(GameScreen.getLabel(27)) >= 0);
		read();
		assertTrue(shown().indexOf(first(12)) >= 0);
		sendFails();
		// The first RSK leaves the failure notice; the second declines the revive and ends the
		// game (state 2).
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(2, scene.state);
		assertEquals(12, scene.player.getState());
	}

	@Test
	public void goldOfferInTheSmsShopFailsAndLeadsBackToPlay() throws Exception {
		GameScene scene = unlock(load(1, 0));
		int gold = scene.player.score;
		goldOffer(scene);
		sendFails();
		// Each RSK goes one level back: failure notice, offer, shop (17), pause menu (11), play
		// (0).
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(17, scene.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(11, scene.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, scene.state);
		assertEquals(gold, scene.player.score);
	}

	@Test
	public void ammoOfferFailsVisiblyAndLeadsBackToPlay() throws Exception {
		// Chapter 0 shows no trial limit, so no unlock is needed before next().
		GameScene scene = load(0, 1);
		next();
		ammoOffer(scene);
		sendFails();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, scene.state);
	}

	// 3. What a paid SMS grants

	@Test
	public void twoPaidSmsUnlockTheFullVersionForGood() throws Exception {
		GameScene scene = load(1, 0);
		int gold = scene.player.score;
		float health = scene.player.stats[0];
		unlock(scene);
		assertTrue(GameScreen.extendedMenu);
		// The unlock itself grants 5000 gold, a tenth of the shop's 50000.
		assertEquals(gold + 5000, scene.player.score);
		// paying wounds nobody
		assertTrue(scene.player.stats[0] >= health);
		play(scene);
		assertEquals(0, scene.state);
		assertTrue(GameScreen.remaining < GameScreen.totalSpawn);
		assertTrue(new DataInputStream(new ByteArrayInputStream(smsRecord())).readBoolean());
	}

	@Test
	public void onePaidSmsOfTwoIsKeptForTheNextVisit() throws Exception {
		GameScene scene = load(1, 0);
		Phone.press(Phone.LEFT_SOFT);
		sendFails();
		Phone.press(Phone.RIGHT_SOFT);
		// One SMS paid of the two.
		Phone.paySms(Phone.LEFT_SOFT);
		// declined twice: the main menu, one SMS kept
		Phone.press(Phone.RIGHT_SOFT);
		read();
		Phone.press(Phone.RIGHT_SOFT);
		read();
		Phone.until(8, 600);
		assertFalse(GameScreen.extendedMenu);
		assertEquals(1, smsRecord()[3]);
		// the next start reads it; one more paid SMS unlocks
		GameScreen.loadSmsSettings();
		scene = load(1, 0);
		Phone.press(Phone.LEFT_SOFT);
		sendFails();
		Phone.press(Phone.RIGHT_SOFT);
		// One more paid SMS now completes the unlock.
		Phone.paySms(Phone.LEFT_SOFT);
		assertTrue(shown().indexOf(GameScreen.getLabel(16)) >= 0);
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(GameScreen.extendedMenu);
		assertEquals(0, scene.state);
	}

	@Test
	public void aPaidReviveRaisesThePlayerAtFullHealth() throws Exception {
		GameScene scene = unlock(load(1, 0));
		kill(scene);
		read();
		sendFails();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.paySms(Phone.LEFT_SOFT);
		assertTrue(shown().indexOf(GameScreen.getLabel(19)) >= 0);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, scene.state);
		assertEquals(scene.player.getMaxHealth(), scene.player.stats[0], 0f);
		// Twenty more frames show that the revived player stays in play.
		Phone.frames(20);
		assertEquals(0, scene.state);
	}

	@Test
	public void paidGoldAdds50000() throws Exception {
		GameScene scene = unlock(load(1, 0));
		int gold = scene.player.score;
		goldOffer(scene);
		sendFails();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.paySms(Phone.LEFT_SOFT);
		assertTrue(shown().indexOf(GameScreen.getLabel(18)) >= 0);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(gold + 50000, scene.player.score);
		// The confirmation leads back to the shop (17), not to play.
		assertEquals(17, scene.state);
	}

	@Test
	public void paidAmmunitionRefillsTheGuns() throws Exception {
		GameScene scene = load(0, 1);
		next();
		PlayerActor.addWeapon(10);
		// The gun just added is taken to be the last of Creature.units.
		Creature gun = (Creature) Creature.units.lastElement();
		// its ammunition used up
		gun.reserveAmmo = 0;
		gun.clipAmmo = 0;
		ammoOffer(scene);
		sendFails();
		Phone.press(Phone.RIGHT_SOFT);
		Phone.paySms(Phone.LEFT_SOFT);
		assertTrue(shown().indexOf(GameScreen.getLabel(21)) >= 0);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, scene.state);
		assertEquals(gun.maxReserve, gun.reserveAmmo);
		assertEquals(gun.clipSize, gun.clipAmmo);
	}
}
