// Stand-in for the JSR-184 (M3G) class Graphics3D: no renderer (only the clear of a World without a
// Background); keeps scene-graph state only.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
	private static Graphics3D instance;

	private Object target;
	private Camera camera;
	private final Transform cameraTransform = new Transform();
	private int viewportX, viewportY, viewportWidth, viewportHeight;

	private Graphics3D() {
	}

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target) {
		if (target == null) {
			throw new NullPointerException("target is null");
		}
		if (this.target != null) {
			throw new IllegalStateException("a target is already bound");
		}
		if (!(target instanceof Graphics) && !(target instanceof Image2D)) {
			throw new IllegalArgumentException("target is not a Graphics or Image2D");
		}
		this.target = target;
	}

	public void releaseTarget() {
		target = null;
	}

	/**
	 * Neither render throws without a bound target, unlike M3G's IllegalStateException.
	 */
	public void render(Node node, Transform transform) {
		if (node == null) {
			throw new NullPointerException("node is null");
		}
		// draws nothing
	}

	public void render(World world) {
		if (world == null) {
			throw new NullPointerException("world is null");
		}
		// a World without a Background clears the viewport to black; its nodes are not drawn
		if (target instanceof Graphics) {
			((Graphics) target).setColor(0);
			((Graphics) target).fillRect(viewportX, viewportY, viewportWidth, viewportHeight);
		}
	}

	public void setCamera(Camera camera, Transform transform) {
		this.camera = camera;
		if (transform == null) {
			cameraTransform.setIdentity();
		} else {
			System.arraycopy(transform.m, 0, cameraTransform.m, 0, 16);
		}
	}

	public void setViewport(int x, int y, int width, int height) {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("viewport size " + width + "x" + height);
		}
		viewportX = x;
		viewportY = y;
		viewportWidth = width;
		viewportHeight = height;
	}
}
