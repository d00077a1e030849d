// Stand-in for the JSR-184 (M3G) class CompositingMode: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int MODULATE = 66;
	public static final int MODULATE_X2 = 67;
	public static final int REPLACE = 68;

	/**
	 * These settings are only stored: no getter reads them back, unlike the real CompositingMode,
	 * and nothing is blended.
	 */
	private int blending = REPLACE;
	private boolean alphaWriteEnabled = true;
	private boolean colorWriteEnabled = true;
	private boolean depthTestEnabled = true;
	private boolean depthWriteEnabled = true;

	public CompositingMode() {
	}

	public void setBlending(int mode) {
		if (mode < ALPHA || mode > REPLACE) {
			throw new IllegalArgumentException("blending mode " + mode);
		}
		blending = mode;
	}

	public void setAlphaWriteEnable(boolean enable) {
		alphaWriteEnabled = enable;
	}

	public void setColorWriteEnable(boolean enable) {
		colorWriteEnabled = enable;
	}

	public void setDepthTestEnable(boolean enable) {
		depthTestEnabled = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWriteEnabled = enable;
	}
}
