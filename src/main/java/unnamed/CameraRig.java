/*
 * First-person camera actor whose setters fill in the inherited field of view and camera type,
 * plus a step distance and eye height.
 */
package unnamed;

import javax.microedition.m3g.Transform;

/**
 * 玩家的第一人称摄像机
 */
public final class CameraRig extends CameraActor {
	// 每步移动距离和视线高度
	public float distance, height;

	public CameraRig(byte type) {
		cameraType = type;
	}

	public final Transform getTransform() {
		return transform;
	}

	/**
	 * 设置视角（20为瞄准放大，60为正常）
	 */
	public final void setAngle(float fov) {
		fieldOfView = fov;
	}

	public final void setDistance(float d) {
		distance = d;
	}

	public final void setHeight(float h) {
		height = h;
	}
}
