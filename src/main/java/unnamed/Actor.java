/*
 * Holds the state every drawable shares: a parent link, a visibility flag, a size and a position,
 * each read and written through plain accessors with no checks or side effects.
 */
package unnamed;

/**
 * 绘画对象基类：父级、可见性、位置和大小
 */
public abstract class Actor extends ActorBase {

	private Actor parent;

	/**
	 * Starts false, so a new actor stays hidden until setVisible(true) is called.
	 */
	private boolean visible;

	// 大小
	private short width, height;

	// 位置
	protected short x, y;

	/**
	 * 设置父级绘画对象
	 * 
	 * @param p
	 *            Actor 父级绘画对象
	 */
	public final void setParent(Actor p) {
		this.parent = p;
	}

	/**
	 * 获得父级绘画对象
	 * 
	 * @return 父级绘画对象
	 */
	public final Actor getParent() {
		return parent;
	}

	/**
	 * 获取绘画状态
	 * 
	 * @return 是否绘画
	 */
	public final boolean getVisible() {
		return this.visible;
	}

	/**
	 * 设置绘画状态
	 * 
	 * @param visible
	 */
	public final void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setWidth(short width) {
		this.width = width;
	}

	public void setHeight(short height) {
		this.height = height;
	}

	public final short getWidth() {
		return this.width;
	}

	public final short getHeight() {
		return this.height;
	}

	public final short getX() {
		return this.x;
	}

	public final short getY() {
		return this.y;
	}

}
