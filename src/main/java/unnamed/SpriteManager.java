/*
 * Loads images from length-prefixed resource files and keeps a named registry of ControlPanel
 * widgets. Only the active widgets are drawn and advanced each frame. A single shared instance
 * comes from getInstance. loadFrames fills an indexed frame array that getFrame reads back, and
 * setWidgetActive moves a widget into or out of the active list according to its visibility.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager extends ActorBase {

	private static SpriteManager instance;
	private Hashtable widgets = new Hashtable();
	/**
	 * Holds only the widgets made visible through setWidgetActive, in activation order, which is
	 * also the draw and update order.
	 */
	private Vector activeWidgets = new Vector(); // 当前激活的widget
	private Image[] frames;
	public short frameCount = 0;
	public short widgetCount = 0;

	private SpriteManager() {
	}

	public static SpriteManager getInstance() {
		if (instance == null) {
			instance = new SpriteManager();
		}
		return instance;
	}

	/**
	 * 加载图片
	 * 
	 * @param name
	 * @return 出错时为null
	 */
	public static Image loadPng(String name) {
		InputStream is = SpriteManager.class.getResourceAsStream(
				paths[5] + name + ".png");

		try {

			// Four bytes form a big-endian length for the PNG data that follows; bytes 00 00 01 00
			// give 256.
			int size = (is.read() & 0xFF) << 24;
			size |= (is.read() & 0xFF) << 16;
			size |= (is.read() & 0xFF) << 8;
			size |= (is.read() & 0xFF);

			byte[] data = new byte[size];
			new DataInputStream(is).readFully(data);
			Image mf = Image.createImage(data, 0, data.length);
			is.close();
			System.gc();
			return mf;

		} catch (OutOfMemoryError e) {
			logError(e, paths[5] + name + ".png OutOfMemoryError!!");
		} catch (Exception e) {
			logError(e, paths[5] + name + ".png error!!");
		}
		// Reached after any read or decode error, including a missing resource, because
		// getResourceAsStream then returns null.
		return null;
	}

	/**
	 * 加载动画序列
	 * 
	 * @param name
	 * @param n
	 * @return 总是true
	 */
	public final boolean loadFrames(String name, int n) {
		frames = null;
		System.gc();
		int i = 0;
		frames = new Image[n];
		InputStream is = getClass().getResourceAsStream(
				paths[5] + name + ".bin");
		try {
			// The .bin file holds n such length-prefixed images back to back; after an error,
			// slots from the failing index onward stay null, yet the method still returns true.
			for (i = 0; i < frames.length; i++) {
				int size = (is.read() & 0xFF) << 24;
				size |= (is.read() & 0xFF) << 16;
				size |= (is.read() & 0xFF) << 8;
				size |= (is.read() & 0xFF);
				byte[] data = new byte[size];
				new DataInputStream(is).readFully(data);
				frames[i] = Image.createImage(data, 0, data.length);
				frameCount++;
			}
			is.close();
			System.gc();
		} catch (OutOfMemoryError e) {
			logError(e, paths[5] + name + ".png OutOfMemoryError at index " + i);
		} catch (Exception e) {
			logError(e, paths[5] + name + ".png error at index " + i);
		}
		return true;
	}

	public final Image getFrame(int i) {
		// -1 means no frame; any other index must lie within the array built by the last
		// loadFrames call.
		if (i == -1) {
			return null;
		}
		return frames[i];
	}

	public final void paint(Graphics g) {
		// 绘制所有绘画控件
		if (activeWidgets != null) {
			for (int i = 0; i < activeWidgets.size(); i++) {
				((ControlPanel) activeWidgets.elementAt(i)).drawAll(g);
			}
		}
	}

	public final void updateWidgets(int delay) {
		// 调用所有控件的update方法
		if (activeWidgets != null) {
			for (int i = 0; i < activeWidgets.size(); i++) {
				((ControlPanel) activeWidgets.elementAt(i)).advance(delay);
			}
		}
	}

	public final void addWidget(String name, ControlPanel widget) {
		widgets.put(name, widget);
	}

	public final ControlPanel getWidget(String name) {
		final Object ob = widgets.get(name);
		if (ob != null) {
			return (ControlPanel) ob;
		} else
			return null;
	}

	public final void setWidgetActive(String name, boolean enable) {
		final ControlPanel wd = (ControlPanel) widgets.get(name);
		if (wd == null)
			return;
		// The visible flag doubles as list membership, so returning when it already matches keeps
		// a widget from being added twice.
		if (wd.getVisible() == enable)
			return;
		wd.setVisible(enable);
		if (wd.getVisible()) {
			activeWidgets.addElement(wd);
		} else {
			activeWidgets.removeElement(wd);
		}
	}

}
