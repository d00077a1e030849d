// Stand-in for the JSR-184 (M3G) class Transformable: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

/**
 * M3G has getters for translation, orientation and scale, plus postRotate, preRotate and scale;
 * none exist here, so these values show only through getCompositeTransform.
 */
public abstract class Transformable extends Object3D {
	private float tx, ty, tz;
	private float angle, axisX, axisY, axisZ;
	private float sx = 1.0f, sy = 1.0f, sz = 1.0f;
	private final Transform transform = new Transform();

	Transformable() {
	}

	public void getCompositeTransform(Transform transform) {
		transform.setIdentity();
		transform.postTranslate(tx, ty, tz);
		transform.postRotate(angle, axisX, axisY, axisZ);
		transform.postScale(sx, sy, sz);
		transform.postMultiply(this.transform);
	}

	public void getTransform(Transform transform) {
		System.arraycopy(this.transform.m, 0, transform.m, 0, 16);
	}

	public void setTransform(Transform transform) {
		if (transform == null) {
			this.transform.setIdentity();
		} else {
			System.arraycopy(transform.m, 0, this.transform.m, 0, 16);
		}
	}

	public void setOrientation(float angle, float ax, float ay, float az) {
		if (angle != 0.0f && ax == 0.0f && ay == 0.0f && az == 0.0f) {
			throw new IllegalArgumentException("zero rotation axis");
		}
		this.angle = angle;
		this.axisX = ax;
		this.axisY = ay;
		this.axisZ = az;
	}

	public void setScale(float sx, float sy, float sz) {
		this.sx = sx;
		this.sy = sy;
		this.sz = sz;
	}

	public void setTranslation(float tx, float ty, float tz) {
		this.tx = tx;
		this.ty = ty;
		this.tz = tz;
	}

	public void translate(float tx, float ty, float tz) {
		this.tx += tx;
		this.ty += ty;
		this.tz += tz;
	}
}
