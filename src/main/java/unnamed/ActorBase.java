package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 公共基类：资源路径、数据表、文字表、字体、屏幕大小、随机数和日志
 */
public abstract class ActorBase {

	/**
	 * 资源路径：[0]模型和贴图 [3]数据表 [4]音乐 [5]界面 [6]准星图片
	 */
	public static String[] paths = { "/model/", "/", "/", "/data/", "/music/", "/ui/", "/ui/" };

	// 数据表：[0]敌人 [1]枪械 [2]升级 [3]弹药 [4]道具 [5]玩家 [6]军衔 [7]评级
	// [8]进化 [9]保留 [10]抽奖 [11]起始位置 [12]成就 [13]统计 [14]掉落
	public static short[][][] tables;

	// 动作表：[0][1]两种敌人模型，[2+n]第n种枪，动作 -> 动画序列
	public static short[][][] frameSets;

	// 每种敌人的攻击方式
	public static short[][][] attackPatterns;

	private static String[] texts;

	private static Font font;

	private static final Random random = new Random();

	/**
	 * 读取数据表、动作表、攻击表和文字表（只读一次）
	 * 
	 * @return 读取出错时为false
	 */
	public static boolean loadTables() {
		// Text doubles as the loaded flag. If the text table failed, the next call loads every
		// table again.
		if (texts != null) {
			return true;
		}
		TableLoader loader = TableLoader.getInstance();
		if (loader.load(paths[3] + "data", "3d")) {
			tables = loader.get3dTable();
		}
		if (loader.load(paths[3] + "action", "3d")) {
			frameSets = loader.get3dTable();
		}
		if (loader.load(paths[3] + "attack", "3d")) {
			attackPatterns = loader.get3dTable();
		}
		if (loader.load(paths[3] + "text", "cwa")) {
			Object[][] cells = loader.getCells();
			int size = 0;
			for (int i = 0; i < cells.length; i++) {
				// The array is sized by the highest id. Ids 0 and 5 give size 6, and the gaps
				// return "" from getString.
				size = Math.max(size, ((Integer) cells[i][0]).intValue() + 1);
			}
			texts = new String[size];
			for (int i = 0; i < cells.length; i++) {
				// The id cell must be an Integer, or the cast throws.
				texts[((Integer) cells[i][0]).intValue()] = String.valueOf(cells[i][1]);
			}
		}
		loader.reset();
		// Any table that did load stays set even when this returns false.
		return tables != null && frameSets != null && attackPatterns != null && texts != null;
	}

	/**
	 * 文字表中的文字
	 * 
	 * @param id
	 * @return 没有这条文字时为""
	 */
	public static String getString(int id) {
		if (texts == null || id < 0 || id >= texts.length || texts[id] == null) {
			return "";
		}
		return texts[id];
	}

	public static Font getFont() {
		if (font == null) {
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		}
		return font;
	}

	public static int getScreenWidth() {
		// A fixed size, whatever the real canvas measures.
		return 240;
	}

	public static int getScreenHeight() {
		return 320;
	}

	/**
	 * @param n
	 * @return [0, n) 之间的随机数
	 */
	public static int randomInt(int n) {
		// n must be positive; Random.nextInt throws otherwise.
		return random.nextInt(n);
	}

	/**
	 * 角度的正切：视角俯仰或转向角度换算成高度或横向偏移
	 * 
	 * @param degrees
	 */
	public static float tanDegrees(float degrees) {
		// For example, 45 gives about 1.0.
		return (float) Math.tan(Math.toRadians(degrees));
	}

	/**
	 * 读取图片 paths[dir] + name + ".png"
	 * 
	 * @return 出错时为null
	 */
	public static Image loadImage(byte dir, String name) {
		try {
			return Image.createImage(paths[dir] + name + ".png");
		} catch (Exception e) {
			logError(e, paths[dir] + name + ".png error!!");
		}
		return null;
	}

	public static void logError(Throwable t, String message) {
		System.out.println(message);
		if (t != null) {
			t.printStackTrace();
		}
	}
}
