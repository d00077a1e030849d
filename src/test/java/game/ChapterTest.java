package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ChapterTest {

	@BeforeClass
	public static void boot() throws Exception {
		Phone.boot();
		Phone.until(8, 600);
	}

	private static GameScene load(int chapter) {
		GameScene scene = Phone.load(chapter, 0);
		// the chapter's level data, its first wave and its barricades
		assertEquals(10, GameScreen.meshData.length);
		assertTrue(GameScreen.totalSpawn > 0);
		assertEquals(GameScreen.meshData[2].length, GameScreen.actors.length);
		return scene;
	}

	@Test
	public void chapterZeroPlaysItsFirstWave() {
		GameScene scene = load(0);
		for (int i = 0; i < 30 && GameScreen.remaining == GameScreen.totalSpawn; i++) {
			// the story at the start: its picture goes on with 0, its dialogue with fire
			Phone.press('0');
			Phone.press(Phone.FIRE);
			Phone.frames(20);
		}
		assertEquals(0, scene.state);
		assertTrue(GameScreen.remaining < GameScreen.totalSpawn);
		boolean walking = false;
		for (int i = 0; i < GameScreen.enemies.length; i++) {
			walking |= GameScreen.enemies[i].active;
		}
		assertTrue(walking);
	}

	@Test
	public void chaptersOneAndTwoLoadBehindTheTrialLimit() {
		for (int c = 1; c < 3; c++) {
			GameScene scene = load(c);
			Phone.frames(5);
			// an unpaid player meets the unlock offer, and the wave does not start
			assertEquals(23, scene.state);
			Phone.frames(100);
			assertEquals(GameScreen.totalSpawn, GameScreen.remaining);
			Phone.machine().setState((byte) 7);
			Phone.until(8, 600);
		}
	}
}
