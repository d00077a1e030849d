/*
 * Camera actor: the constructor places an M3G Camera, set to the screen's aspect ratio, as root's
 * first child, and the rest works from the inherited position and forward.
 */
package unnamed;

import javax.microedition.m3g.Camera;

public abstract class CameraActor extends BaseActor {
	protected float fieldOfView;
	private float nearClip;
	private float farClip;
	private float aspect;
	protected byte cameraType;
	protected int viewport;
	public float[] matrix;

	public CameraActor() {
		fieldOfView = 60.0f;
		nearClip = 0.1f;
		farClip = 300.0f;
		Camera cc = new Camera();
		aspect = getScreenWidth() / (float) getScreenHeight();
		matrix = new float[16];
		cc.setPerspective(fieldOfView, aspect, nearClip, farClip);
		attachNode(cc);
	}

	public final void updateCamera() {
		getCamera().setPerspective(fieldOfView, aspect, nearClip, farClip);
	}
	
	public final void lookAt(Vector3 eye, Vector3 direction) {
		position = eye;
		forward = direction;
		forward.normalize();
		alignUp();
		updateTransform();
	}

	public final void setViewport(int viewPort) {
		viewport = viewPort;
	}

	/**
	 * Relies on the camera staying child 0 of root.
	 */
	public final Camera getCamera() {
		return (Camera) root.getChild(0);
	}

	/**
	 * True only when the dot product with forward is negative and the distance lies within the
	 * clip range. At the origin facing (0,0,1), a target at (0,0,-10) gives dot -10 and range 10,
	 * so it is in view.
	 */
	public final boolean isInView(Vector3 v) {
		Vector3 targetOffset = v.subtract(position);
		if (forward.dot(targetOffset) >= 0) {
			return false;
		}
		float range;
		if ((range = targetOffset.length()) > farClip
				|| range < nearClip) {
			return false;
		}
		return true;
	}
}
