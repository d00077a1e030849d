/*
 * Builds a panel of child controls from a table of short rows, one row per control, then draws and
 * advances them. buildControls must run first, because it creates the keyed table, the ordered
 * list and the per-type counters that the other methods read.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ControlPanel extends Actor {
	private Hashtable /* String[Sprite] */controlsByName;
	private Vector /* Sprite[] */controlList;
	// 不同类型控件的数量统计
	private byte[] typeCounts;

	/**
	 * Draws children in the order their rows appeared, and only while the panel itself is visible.
	 */
	public final void drawAll(Graphics g) {
		if (!getVisible()) return;

		for (int i = 0; i < controlList.size(); i++) {
			Sprite s = (Sprite) controlList.elementAt(i);
			s.render(g);
		}
	}

	/**
	 * Ignores the panel's own visibility and walks the keyed table, so the order is unspecified.
	 */
	public final void advance(int time) {
		for (Enumeration e = controlsByName.elements(); e.hasMoreElements();) {
			Sprite s = (Sprite) e.nextElement();
			if (s.getVisible()) s.advance(time);
		}
	}

	/**
	 * @param controls - [[]],原始数据
	 * @param width - Int, 宽
	 * @param height - Int, 高
	 * @return 遇到不可识别的控件类型时返回false
	 */
	public final boolean buildControls(short[][] controls, short width, short height) {
		controlsByName = new Hashtable();
		controlList = new Vector();
		typeCounts = new byte[5];

		setWidth(width);
		setHeight(height);

		if (this.getParent() == null) { // 没有父容器时，控件位置为(0,0)
			x = 0;
			y= 0;
		} else {
			x = this.getParent().getX();
			y = getParent().getY();
		}

		for (int i = 0; i < controls.length; i++) {
			// Each key joins a type prefix to the row's first value, e.g. a button row with id 3
			// becomes "bt3", the form getControl expects. A repeated key replaces the table entry,
			// while both children stay in the draw list.
			String key = "" + controls[i][0];
			short type = controls[i][1];
			Sprite sp = null;

			switch (type) {
			case 0: // 静态文字
				key = "st" + key;
				sp = new Sprite();
				break;
			case 1: // 按钮
				key = "bt" + key;
				sp = new OverlayView();
				break;
			case 2: // 多行文字框
				key = "ta" + key;
				sp = new RichTextBox();
				break;
			case 3: // 进度条
				key = "gu" + key;
				sp = new ProgressBar();
				break;
			case 4: // 滚动条
				key = "sb" + key;
				sp = new Banner();
				break;
			default:  // 不可识别控件类型
				logError(null, "不可识别的控件类型！！");
				// Rows before the unknown one stay registered.
				return false;
			}
			typeCounts[type]++;

			sp.setParent(this);
			controlsByName.put(key, sp);
			controlList.addElement(sp);
			sp.loadData(controls[i]);
		}

		setVisible(false); // 默认不显示
		return true;
	}

	public final Sprite getControl(String id) {
		Object o = controlsByName.get(id);
		return (o != null) ? (Sprite) o : null;
	}

	public final byte getTypeCount(int controlType) {
		return typeCounts[controlType];
	}
}
