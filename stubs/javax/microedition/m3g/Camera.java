// Stand-in for the JSR-184 (M3G) class Camera: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public class Camera extends Node {
	private float fovy, aspectRatio, near, far;

	public Camera() {
	}

	/**
	 * No argument checks, unlike M3G.
	 */
	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		this.fovy = fovy;
		this.aspectRatio = aspectRatio;
		this.near = near;
		this.far = far;
	}
}
