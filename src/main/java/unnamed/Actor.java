package unnamed;

/**
 * 绘画对象基类：父级、可见性、偏移和大小
 */
public abstract class Actor extends ActorBase {

	private Actor parent;

	private boolean visible;

	private short offsetX, offsetY;

	// 大小
	protected short width, height;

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

	public void setOffsetX(short x) {
		this.offsetX = x;
	}

	public void setOffsetY(short y) {
		this.offsetY = y;
	}

	public final short getOffsetX() {
		return this.offsetX;
	}

	public final short getOffsetY() {
		return this.offsetY;
	}

	public final short getWidth2() {
		return this.width;
	}

	public final short getHeight2() {
		return this.height;
	}

}
