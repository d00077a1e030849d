/*
 * Scroll-bar sprite that draws a thumb proportional to the current index within count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 滚动条：控件区域是滑槽，按当前项在总数中的位置画滑块
 */
public final class Banner extends Sprite {
	private int count = 1;
	private int index;

	public final void setCount(int count) {
		this.count = count;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	protected final void drawShape(Graphics g) {
		super.drawShape(g);
		// Example: height 100, count 5, index 2 gives thumb 20 and y = top + 80*2/4 = top + 40;
		// the max() calls guard against count 0 or 1.
		int thumb = Math.max(getHeight() / Math.max(count, 1), 4);
		int y = getY() + (getHeight() - thumb) * index / Math.max(count - 1, 1);
		g.fillRect(getX(), y, getWidth(), thumb);
	}
}
