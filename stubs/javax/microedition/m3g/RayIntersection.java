// Stand-in for the JSR-184 (M3G) class RayIntersection: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public class RayIntersection {
	public RayIntersection() {
	}

	/**
	 * This is always 0 here; M3G returns the distance found by the last pick.
	 */
	public float getDistance() {
		return 0.0f;
	}

	public Node getIntersected() {
		return null;
	}

	public void getRay(float[] ray) {
		if (ray.length < 6) {
			throw new IllegalArgumentException("ray array too short");
		}
		for (int i = 0; i < 6; i++) {
			ray[i] = 0.0f;
		}
	}
}
