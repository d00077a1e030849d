// Stand-in for the JSR-184 (M3G) class PolygonMode: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

/**
 * Settings are stored but nothing reads them; M3G's PolygonMode also has getters and setWinding,
 * absent here.
 */
public class PolygonMode extends Object3D {
	public static final int CULL_BACK = 160;
	public static final int CULL_FRONT = 161;
	public static final int CULL_NONE = 162;
	public static final int SHADE_FLAT = 164;
	public static final int SHADE_SMOOTH = 165;

	private int culling = CULL_BACK;
	private int shading = SHADE_SMOOTH;
	private boolean localCameraLighting;
	private boolean perspectiveCorrection;
	private boolean twoSidedLighting;

	public PolygonMode() {
	}

	public void setCulling(int mode) {
		if (mode != CULL_BACK && mode != CULL_FRONT && mode != CULL_NONE) {
			throw new IllegalArgumentException("culling mode " + mode);
		}
		culling = mode;
	}

	public void setShading(int mode) {
		if (mode != SHADE_FLAT && mode != SHADE_SMOOTH) {
			throw new IllegalArgumentException("shading mode " + mode);
		}
		shading = mode;
	}

	public void setLocalCameraLightingEnable(boolean enable) {
		localCameraLighting = enable;
	}

	public void setPerspectiveCorrectionEnable(boolean enable) {
		perspectiveCorrection = enable;
	}

	public void setTwoSidedLightingEnable(boolean enable) {
		twoSidedLighting = enable;
	}
}
