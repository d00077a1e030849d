/*
 * Keeps a scene actor's position, a forward/up/right frame and a scale, and mirrors them onto an
 * M3G Group root whose composite transform is copied into transform. Movement methods change
 * position and then call updateTransform, which pushes the translation to root and reads the
 * composite back. Heading changes go through alignUp, which writes a yaw-only rotation built from
 * forward. Nodes join root through attachNode. After release the vectors and transform are null,
 * so the movement methods cannot run.
 */
package unnamed;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public abstract class BaseActor extends ActorBase {
	public Transform transform;
	public Group root;
	protected int state;
	public boolean visible;
	public Vector3 position;
	public Vector3 scale;
	public float boxWidth,boxDepth,boxHeight;
	public Zone zone;
	public Vector3 up;
	public Vector3 forward;
	public Vector3 right;

	public BaseActor() {
		this.root = null;
		this.root = new Group();
		this.position = new Vector3(0.0f, 0.0f, 0.0f);
		this.forward = new Vector3(0.0f, 0.0f, 1.0f);
		this.up = new Vector3(0.0f, 1.0f, 0.0f);
		this.right = this.forward.cross(this.up);
		this.forward.normalize();
		this.up.normalize();
		this.right.normalize();
		this.scale = new Vector3(1.0f, 1.0f, 1.0f);
		this.transform = new Transform();
		this.visible = false;
		this.boxWidth = 0.0f;
		this.boxDepth = 0.0f;
		this.boxHeight = 0.0f;
	}

	/**
	 * Children stay attached and only stop rendering. The box sizes are reset inside the zone
	 * branch, so an actor without a zone keeps its box values.
	 */
	public void release() {
		if (root != null) {
			for (int i = 0; i < root.getChildCount(); i++) {
				root.getChild(i).setRenderingEnable(false);
			}
			root = null;
		}
		if (position != null) {
			position = null;
		}
		if (forward != null) {
			forward = null;
		}
		if (up != null) {
			up = null;
		}
		if (right != null) {
			right = null;
		}
		if (scale != null) {
			scale = null;
		}
		if (transform != null) {
			transform = null;
		}
		if (zone != null) {
			zone.dispose();
			zone = null;
			boxWidth = 0.0f;
			boxDepth = 0.0f;
			boxHeight = 0.0f;
		}
	}

	/**
	 * position takes the arguments as an absolute value, while transform gets them as a relative
	 * step. The next composite read in updateTransform or alignUp overwrites transform.
	 */
	public final void translate(float x, float y, float z) {
		position.set(x,y,z);
		transform.postTranslate(x, y, z);
	}

	public final void rotate(float aroundX, float aroundY, float aroundZ) {
		if (aroundX != 0.0f) {
			transform.postRotate(aroundX, 1.0f, 0.0f, 0.0f);
		}
		if (aroundY != 0.0f) {
			transform.postRotate(aroundY, 0.0f, 1.0f, 0.0f);
		}
		if (aroundZ != 0.0f) {
			transform.postRotate(aroundZ, 0.0f, 0.0f, 1.0f);
		}
	}
	
	/**
	 * Only the translation is pushed. Rotation and scale already on root are kept in M3G's T·R·S·M
	 * composite.
	 */
	public final void updateTransform() {
		root.setTranslation(position.xComp, position.yComp, position.zComp);
		root.getCompositeTransform(transform);
	}
	
	public final void alignUp() {
		right = forward.cross(up);
		right.normalize();
		Vector3 f = forward.copy();
		f.yComp = 0.0f;
		f.normalize();
		// yaw of the forward vector around the Y axis, as cosine and sine
		float cosY = Vector3.UNIT_Z.dot(f);
		// The square root gives only a non-negative sine, so the sign comes from forward.xComp: a
		// forward along -X gives a cosY of 0 and a sinY of -1.
		float sinY = (float)Math.sqrt(1 - cosY * cosY);
		if (forward.xComp < 0) {
			sinY = -sinY;
		}
		Rotation rotation = new Rotation();
		rotation.load(transform);
		// These rows replace the whole matrix, which is then set as root's generic transform,
		// apart from its translation and scale components.
		rotation.setRow(0, cosY, 0.0f, sinY, 0.0f);
		rotation.setRow(1, 0.0f, 1.0f, 0.0f, 0.0f);
		rotation.setRow(2, -sinY, 0.0f, cosY, 0.0f);
		rotation.setRow(3, 0.0f, 0.0f, 0.0f, 1.0f);
		rotation.store(transform);
		root.setTransform(transform);
		rotation.clear();
		root.getCompositeTransform(transform);
	}
	
	public final void updateAll() {
		alignUp();
		root.setScale(scale.xComp, scale.yComp, scale.zComp);
		root.getCompositeTransform(transform);
		updateTransform();
	}
	
	public final void moveRight(float distance) {
		position = position.add(right.scale(distance));
		updateTransform();
	}

	public final void moveUp(float distance) {
		position = position.add(up.scale(distance));
		updateTransform();
	}

	public final void moveForward(float forwardModifier) {
		position = position.add(forward.scale(forwardModifier));
		updateAll();
	}

	/**
	 * Moves along a world axis, not along forward, taking the sign from forward's component on
	 * that axis. It returns 1 for +X, 2 for -X, 3 for +Z and 4 for -Z. A component of exactly 0
	 * counts as negative.
	 */
	public final byte steer(float distance, boolean alongX) {
		int dir = 0;
		if (alongX) {
			if (forward.xComp > 0) {
				position = position.add(Vector3.UNIT_X.scale(distance));
				dir = 1;
			} else {
				position = position.add(Vector3.UNIT_X.scale(-distance));
				dir = 2;
			}
		} else {
			if (forward.zComp > 0) {
				position = position.add(Vector3.UNIT_Z.scale(distance));
				dir = 3;
			} else {
				position = position.add(Vector3.UNIT_Z.scale(-distance));
				dir = 4;
			}
		}
		updateTransform();
		return (byte) dir;
	}

	public final void yawBy(float turn) {
		float turnAngle = tanDegrees(turn);
		Vector3 axis = forward.cross(up);
		Vector3 deltaForward = axis.scaleNormalized(turnAngle);
		forward = forward.add(deltaForward);
		forward.normalize();
		right = forward.cross(up);
		right.normalize();
		alignUp();
	}

	/**
	 * Unlike yawBy, the offset is also scaled by forward's length, nothing is assigned and the sum
	 * is returned unnormalized.
	 */
	public final Vector3 rotatedForward(float turn) {
		float turnAngle = forward.length() * tanDegrees(turn);
		Vector3 axis = forward.cross(up);
		Vector3 deltaForward = axis.scaleNormalized(turnAngle);
		return forward.add(deltaForward);
	}

	public final void setForward(Vector3 v) {
		forward = v.subtract(position);
		forward.normalize();
		updateAll();
	}

	public final void setState(int state) {
		this.state = state;
	}

	public final int getState() {
		return this.state;
	}

	/**
	 * An M3G node has only one parent, so n leaves its current one first; the cast assumes that
	 * parent is a Group.
	 */
	public final void attachNode(Node n) {
		if (n.getParent() != null) {
			((Group) n.getParent()).removeChild(n);
		}
		if (root == null) {
			root = new Group();
		}
		root.addChild(n);
	}
}
