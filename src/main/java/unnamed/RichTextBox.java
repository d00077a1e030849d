/*
 * Wraps text into drawing segments, each with its own color and x, y position, and shows them
 * either as plain lines paged by firstLine or as a pre-rendered image that scrolls by itself.
 * setText runs the recursive wrapText, which fills the lines and colors arrays and switches to
 * still mode when color markers appear. setText then decides whether to render the buffer image.
 * advance moves the scroll offset over time, and drawText reads whichever form the current mode
 * selects.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RichTextBox extends Sprite {
	private short lineSpacing = 1;
	// 设定描述对应行每个字符串首字符的坐标,和每一行的颜色(内带一个行结尾颜色).
	//    该数据用来控制色彩
	private int/*Int[行][颜色,X,Y]*/[][] colors;
	// 存放所有的行
	private String[] lines;
	/**
	 * Holds the visual line count from wrapText, or -1 when a color span has no closing marker.
	 * Several segments can share one visual line, so this can be smaller than the number of filled
	 * segments.
	 */
	private short lineCount;
	// 实际绘制第1行位置的索引
	private short firstLine;
	// 滚动偏移量
	private int scrollOffset;
	// 文本内容的绘制缓冲器
	private Image buffer;
	// 是否滚动
	private boolean scrolling;
	private final static String[] PUNCTUATION = { "，", "。", "？", "！", "：", "；",
		"’", "”", "、" };

	public RichTextBox() {
		scrollStep = 2;
		frameDuration = 100;
		scrolling = false;
		setMode(MODE_NONE);
	}

	public final void advance(int time) {
		if (getMode() == MODE_NONE) return;

		frameTick += time;

		// After more than 2000 accumulated time units the box starts scrolling. From then on it
		// moves scrollStep pixels every frameDuration; for example, a 60-pixel buffer in a
		// 40-pixel box steps 0, 2, ... 58 and then wraps to 0 on reaching 60.
		if (!scrolling && frameTick > 2000) {
			scrolling = true; frameTick = 0;
		} else if (scrolling) { // 自动转向图像缓冲滚动
			if (frameTick >= frameDuration && buffer != null) {
				frameTick = 0;
				// 缓冲区图像高于文字框时才滚动，滚到底部后折回顶部
				if (buffer.getHeight() > getHeight()) scrollOffset += scrollStep;
				if (scrollOffset >= buffer.getHeight()) scrollOffset = 0;
			}
		}
	}

	public final void setText(String text) {
		// Scrolling pauses even when the text is unchanged, so the 2000-unit delay starts over.
		scrolling = false;
		if (text.equals(getText())) return;
		super.setText(text);

		buffer = null;
		firstLine = 0;
		// 重置颜色和行内容
		colors = new int[10][3]; lines = new String[10];
		// 初始化文字行
		lineCount = wrapText(text, 0, 0, 0, 0);

		// A result of -1 or 0 leaves buffer null and the mode as it is. Otherwise the buffer is
		// used when the text overflows a page in scroll mode, or whenever wrapText has switched to
		// still mode.
		if (lineCount != 0 && lineCount != -1) {
			// 当文字行数量大于文字框一屏所能容纳的行数时，或者，显示方式为静止模式的时候，才执行采用滚动方式或自动换页方式
			boolean scroll = (lineCount > getLinesPerPage() && getMode() == MODE_SCROLL)
			|| (getMode() == MODE_STILL);

			if (scroll) {
				scrollOffset = 0;

				// 生成文本内容缓冲区
				int bufferWidth = getWidth() + getFont().charWidth(',');
				int bufferHeight = (getFont().getHeight() + lineSpacing) * lineCount;
				buffer = Image.createImage(bufferWidth, bufferHeight);
				Graphics g = buffer.getGraphics();

				// 填充文本框(背景~~~)
				g.setFont(getFont());
				g.setColor(0);
				g.fillRect(0, 0, bufferWidth, bufferHeight);

				// 逐行分别绘制文本
				for (int i=0; i<lines.length; i++) {
					if (lines[i] == null)  break;
					g.setColor(colors[i][0]);
					g.drawString(lines[i], colors[i][1], colors[i][2], Graphics.LEFT | Graphics.TOP);
				}

				int[] array = new int[bufferWidth + bufferWidth * bufferHeight];

				buffer.getRGB(array, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight);
				for (int i=0; i<array.length; i++) { // 处理透明色颜色值
					// Opaque black becomes fully transparent so the box background shows through;
					// text drawn in pure black turns transparent with it.
					if (array[i] == 0xFF000000) array[i] = 0;
				}

				buffer = null;
				// processAlpha true keeps the zeroed pixels transparent.
				buffer = Image.createRGBImage(array, bufferWidth, bufferHeight, true);

			} else { // 否则滚动偏移量设为控件的Y坐标，按照静态文本模式显示
				// In plain mode scrollOffset holds the absolute y of the first drawn line, and
				// drawText offsets every later line from it.
				scrollOffset = getY();
				setMode(MODE_NONE);
			}

		}
	}

	public final void scroll(int firstRow) {
		// Only plain-mode drawing reads this, and it is not checked against lineCount.
		firstLine = (short) firstRow;
	}

	public final int getFirstLine() {
		return firstLine;
	}

	public final int getLineCount() {
		return lineCount;
	}

	public final int getLinesPerPage() {
		// For example, height 60 with a 14-pixel font and spacing 1 gives 4 lines.
		return getHeight() / (getFont().getHeight() + lineSpacing);
	}

	/**
	 * 获得文字框内容的分页总数
	 * @return int
	 */
	public final int getPageCount() {
		// For example, 9 lines at 4 per page gives 8/4+1 = 3. A count of 0 still gives 1, since
		// integer division truncates toward zero. The box must hold at least one line.
		return (lineCount - 1) / getLinesPerPage() + 1;
	}

	protected final void drawText(Graphics g) {
		// 画行
		if (getMode() == MODE_NONE) {
			// 检查边界
			if (getText() == null || lines == null) return;

			// 从首行开始画所有行
			for (short i = firstLine; i < lineCount; i++) {
				// 以第一行与缓冲器首位置为基准
				int offset = scrollOffset + (i - firstLine) * (getFont().getHeight() + lineSpacing);
				// 如果剩下的缓冲器区域容纳不下需要绘制的文字行,则放弃绘制
				int needHeight = offset + getFont().getHeight() + lineSpacing - getY();

				// Stops at the first line whose bottom would pass the box. With y 100, height 45
				// and 15-pixel lines, three lines fit (needing 15, 30 and 45) and the fourth (60)
				// stops the loop. Every line uses getColor(), not the per-segment colors.
				if (needHeight > getHeight()) break;
				// 画一行文字.

				g.setColor(getColor());
				if (lines[i] != null) g.drawString(lines[i], getX(), offset, Graphics.LEFT | Graphics.TOP);
			}
		} else {
			// Near the end of the buffer the source height shrinks to what remains, because
			// drawRegion rejects a source area outside the image; the rest of the box stays empty
			// until the offset wraps.
			if (buffer != null) {
				// 在缓冲器到达底部后不用再向下绘制了
				if (scrollOffset + getHeight() > buffer.getHeight())
					g.drawRegion(buffer, 0, scrollOffset, getWidth(), (buffer
							.getHeight()
							- scrollOffset), 0,
							getX(), getY(), Graphics.LEFT | Graphics.TOP);
				else
					g.drawRegion(buffer, 0, scrollOffset, getWidth(),
							getHeight(), 0, getX(),
							getY(), Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/**
	 *
	 * 初始化文字行,该方法是一个递归调用的方法.
	 *
	 * 以反斜杠结尾的片段强制断行,当行长度大于1列宽度时,自动断行;
	 * %c之间的文字按指定颜色绘制
	 * @param text
	 *            String
	 * @param row
	 *            Int
	 * @param rowCount
	 *            Int
	 * @param x
	 *            Int
	 * @param y
	 *            Int
	 * @return Int
	 */
	private short wrapText(String text, int row, int rowCount, int x, int y) {
		// Base case: the line in progress is counted here, so the result is rowCount + 1.
		if (text.length() == 0)
			return (short) (rowCount + 1);

		// A continuation row that would begin with a listed punctuation mark moves that mark onto
		// the end of the previous segment.
		if (row != 0) {
			boolean isPunctuation = false;
			for (int i = 0; i < PUNCTUATION.length; i++) {
				if (text.startsWith(PUNCTUATION[i])) {
					isPunctuation = true;
					break;
				}
			}

			if (isPunctuation) {
				lines[row - 1] = new StringBuffer().append(lines[row - 1])
				.append(text.substring(0, 1)).toString();
				text = text.substring(1, text.length());
			}
		}

		int width = measureText(text);
		int currentRowCount = rowCount;

		// 检查是否需要扩充空间,如果是,则重新生成数组
		if (row >= lines.length) {
			// Grows both arrays by 10 together, so every row index is valid in each.
			String[] fresh = new String[lines.length + 10];
			System.arraycopy(lines, 0, fresh, 0, lines.length);
			lines = null;
			lines = fresh;

			int[][] colorsFresh = new int[colors.length + 10][3];
			System.arraycopy(colors, 0, colorsFresh, 0, colors.length);
			colors = null;
			colors = colorsFresh;
		}

		// Overflow case: findFitLength gives how many characters fit after x. The fitted piece's
		// ending then chooses a backslash break, a color marker or a plain wrap.
		if (width > getWidth() - x) {
			// 获得该行为满的字串处理
			int i = findFitLength(text, (short) (getWidth() - x));
			String substr = text.substring(0, i);
			// 判断是否因为\
			if (substr.endsWith("\\")) {
				// The segment drops the trailing backslash, and the rest starts at x 0 one visual
				// line lower.
				colors[row][0] = getColor();
				colors[row][1] = x;
				colors[row][2] = y;
				lines[row] = substr.substring(0, i - 1); // 去掉结尾的反斜杠

				// 采用递归调用
				currentRowCount = wrapText(text.substring(i), row + 1,
						currentRowCount + 1, 0, y + getFont().getHeight()
						+ lineSpacing);
			} else if (substr.endsWith("%c")) {
				// 1.画左边剩下的内容
				colors[row][0] = getColor();
				colors[row][1] = x;
				colors[row][2] = y;

				// The text before the marker keeps the default color; curX is where the colored
				// span starts on the same y.
				lines[row] = substr.substring(0, i - 2);
				int curX = x + getFont().stringWidth(lines[row]);

				if (lines[row].length() > 0)
					row = nextLine(row);

				// 2.拾取颜色(先处理新颜色)
				// 先尝试解析6位十六进制颜色值,失败时按单个颜色字母处理
				try {
					// Six hex digits after the marker give the color, e.g. "%cff8800" sets
					// 0xff8800 and skips six characters. A tail that is not hex or is too short
					// throws, and the code falls back to a one-letter code. An unknown letter
					// leaves colors[row][0] as it was.
					String num = text.substring(i, i + 6);
					int intcolor = Integer.parseInt(num, 16);
					colors[row][0] = intcolor;
					colors[row][1] = curX;
					colors[row][2] = y;
					i += 6;

				} catch (Exception e) {
					String c = text.substring(i, i + 1);
					switch (c.charAt(0)) {
					case 'r': // 红色文字
						colors[row][0] = 0xff0000;
						break;
					case 'g': // 绿色文字
						colors[row][0] = 0xff00;
						break;
					case 'd': // 黑色文字
						colors[row][0] = 0;
						break;
					case 'y': // 黄色文字
						colors[row][0] = 0xffff00;
						break;
					case 'b': // 兰色文字
						colors[row][0] = 0xff;
						break;
					case 'w': // 白色文字
						colors[row][0] = 0xfefefe;
						break;
					case 'c': // 青色文字
						colors[row][0] = 0xffff;
						break;
					case 'p': // 紫色文字
						colors[row][0] = 0xff00ff;
						break;
					}

					colors[row][1] = curX;
					colors[row][2] = y;
					i++;
				}

				// 3.处理右半部分尚未处理的文字
				int rpos = text.indexOf("%c", i);
				// Without a closing marker the whole wrap ends with -1, which setText treats as no
				// text.
				if (rpos == -1)  return -1;

				// Still mode makes setText render the buffer image.
				setMode(MODE_STILL);  //切换到静态显示模式,以换页的方式滚动显示内容

				String string = text.substring(i, rpos);
				// The space left on the visual line is the box width minus the previous segment's
				// x and width. On row 0 it is the full width.
				int availX = (row == 0) ? getWidth() : (short) (getWidth()
						- colors[row - 1][1] - getFont().stringWidth(
								lines[row - 1]));

				if (getFont().stringWidth(string) > availX) { // 如果文字长度超过
					// 分行处理,并且调整row与Y
					while (getFont().stringWidth(string) > availX) {
						// Each overflowing piece goes on a new visual line at x 0 and takes the
						// span's color.
						int tempPos = findFitLength(string, (short) (availX));
						lines[row] = string.substring(0, tempPos);
						string = string.substring(tempPos);

						availX = getWidth();
						row = nextLine(row);
						currentRowCount++;
						y += getFont().getHeight() + lineSpacing;
						colors[row][0] = colors[row - 1][0];
						colors[row][1] = 0;
						colors[row][2] = y;
					}

					lines[row] = string;
					// The text after the closing marker continues as a new segment on the same y,
					// after the span. The row count is not raised here, because the visual line is
					// the same.
					currentRowCount = wrapText(text.substring(rpos + 2), row + 1,
							currentRowCount, getFont().stringWidth(lines[row]), y);
				} else {
					// 移动x到末尾
					lines[row] = string;
					currentRowCount = wrapText(text.substring(rpos + 2), row + 1,
							currentRowCount, curX + getFont().stringWidth(lines[row]),
							y);
				}
			} else {
				colors[row][0] = getColor();
				colors[row][1] = x;
				colors[row][2] = y;

				lines[row] = substr.substring(0, i); // 剩下的字符均为新行.
				// 采用递归调用
				currentRowCount = wrapText(text.substring(i), row + 1,
						currentRowCount + 1, 0, y + getFont().getHeight()
						+ lineSpacing);
			}

		} else if (width > 0) {
			// 获得该行为满的字串处理
			int i = findFitLength(text, (short) (getWidth() - x));
			String substr = text.substring(0, i);
			// 判断是否因为\
			if (substr.endsWith("\\")) {
				colors[row][0] = getColor();
				colors[row][1] = x;
				colors[row][2] = y;
				lines[row] = substr.substring(0, i - 1); // 去掉结尾的反斜杠
				// 采用递归调用
				currentRowCount = wrapText(text.substring(i), row + 1,
						currentRowCount + 1, 0, y + getFont().getHeight()
						+ lineSpacing);

			} else if (substr.endsWith("%c")) {
				// 1.画左边剩下的内容
				colors[row][0] = getColor();
				colors[row][1] = x;
				colors[row][2] = y;

				lines[row] = substr.substring(0, i - 2);
				int curX = x + getFont().stringWidth(lines[row]);

				if (lines[row].length() > 0)
					row = nextLine(row);

				// 2.拾取颜色(先处理新颜色)
				// 先尝试解析6位十六进制颜色值,失败时按单个颜色字母处理
				try {
					String num = text.substring(i, i + 6);
					int intcolor = Integer.parseInt(num, 16);
					colors[row][0] = intcolor;
					colors[row][1] = curX;
					colors[row][2] = y;
					i += 6;

				} catch (Exception e) {
					String c = text.substring(i, i + 1);
					switch (c.charAt(0)) {
					case 'r': // 红色文字
						// This letter table is separate from the one in the overflow branch, where
						// 'r' and 'p' map to other values.
						colors[row][0] = 0xff0033;
						break;
					case 'g': // 绿色文字
						colors[row][0] = 0xff00;
						break;
					case 'd': // 黑色文字
						colors[row][0] = 0;
						break;
					case 'y': // 黄色文字
						colors[row][0] = 0xffff00;
						break;
					case 'b': // 兰色文字
						colors[row][0] = 0xff;
						break;
					case 'w': // 白色文字
						colors[row][0] = 0xfefefe;
						break;
					case 'c': // 青色文字
						colors[row][0] = 0xffff;
						break;
					case 'p': // 紫色文字
						colors[row][0] = 10027263;
						break;
					}
					colors[row][1] = curX;
					colors[row][2] = y;
					i++;
				}

				// 3.处理右半部分尚未处理的文字
				int rpos = text.indexOf("%c", i);
				if (rpos == -1) return -1;
				setMode(MODE_STILL);

				String string = text.substring(i, rpos);
				int availX = (row == 0) ? getWidth() : (short) (getWidth()
						- colors[row - 1][1] - getFont().stringWidth(
								lines[row - 1]));

				if (getFont().stringWidth(string) > availX) { // 如果文字长度超过
					// 分行处理,并且调整row与Y
					while (getFont().stringWidth(string) > availX) {
						int tempPos = findFitLength(string, (short) (availX));
						lines[row] = string.substring(0, tempPos);
						string = string.substring(tempPos);

						availX = getWidth();
						row = nextLine(row);

						currentRowCount++;
						y += getFont().getHeight() + lineSpacing;
						colors[row][0] = colors[row - 1][0];
						colors[row][1] = 0;
						colors[row][2] = y;
					}

					lines[row] = string;
					currentRowCount = wrapText(text.substring(rpos + 2), row + 1,
							currentRowCount, getFont().stringWidth(lines[row]), y);
				} else {
					// 移动x到末尾
					lines[row] = string;
					currentRowCount = wrapText(text.substring(rpos + 2), row + 1,
							currentRowCount, curX + getFont().stringWidth(lines[row]),
							y);
				}
			} else {
				colors[row][0] = getColor();
				colors[row][1] = x;
				colors[row][2] = y;

				lines[row] = substr.substring(0, i); // 剩下的字符均为新行.
				// 采用递归调用
				currentRowCount = wrapText(text.substring(i), row + 1,
						currentRowCount, 0, y + getFont().getHeight() + lineSpacing);
			}
		}

		return (short) currentRowCount;
	}

	/**
	 * Used when a row advances partway through a call, after the growth check at the top of
	 * wrapText. It grows both arrays by 10 when the new index would fall outside them.
	 */
	private int nextLine(int row) {
		row = row + 1;
		if (row >= lines.length) {
			// 扩充数组空间
			String[] fresh = new String[lines.length + 10];
			System.arraycopy(lines, 0, fresh, 0, lines.length);
			lines = null;
			lines = fresh;

			int[][] colorsFresh = new int[colors.length + 10][3];
			System.arraycopy(colors, 0, colorsFresh, 0, colors.length);
			colors = null;
			colors = colorsFresh;
		}

		return row;
	}
}
