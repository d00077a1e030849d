// Stand-in for the JSR-184 (M3G) class World: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public class World extends Group {
	private Camera activeCamera;

	public World() {
	}

	public void setActiveCamera(Camera camera) {
		if (camera == null) {
			throw new NullPointerException("camera is null");
		}
		activeCamera = camera;
	}
}
