/*
 * A three-component float vector. add, subtract, scale and cross return new vectors, while set,
 * normalize and scaleNormalized change the receiver in place.
 */
package unnamed;

/**
 * 矢量(向量)
 */
public final class Vector3 {

	public float xComp, yComp, zComp;

	public static final Vector3 UNIT_X = new Vector3(1, 0, 0);
	public static final Vector3 UNIT_Z = new Vector3(0, 0, 1);
	public static final Vector3 ZERO = new Vector3(0, 0, 0);

	public Vector3() {
		this.xComp = 0;
		this.yComp = 0;
		this.zComp = 0;
	}

	public Vector3(float x, float y, float z) {
		this.xComp = x;
		this.yComp = y;
		this.zComp = z;
	}

	public final Vector3 copy() {
		return new Vector3(this.xComp, this.yComp, this.zComp);
	}

	public final float length() {
		return (float) Math.sqrt(this.xComp * this.xComp + this.yComp
				* this.yComp + this.zComp * this.zComp);
	}

	public final void set(float x, float y, float z) {
		this.xComp = x;
		this.yComp = y;
		this.zComp = z;
	}

	public final Vector3 add(Vector3 vec) {
		Vector3 res = new Vector3();
		res.xComp = this.xComp + vec.xComp;
		res.yComp = this.yComp + vec.yComp;
		res.zComp = this.zComp + vec.zComp;
		return res;
	}

	public final Vector3 subtract(Vector3 vec) {
		Vector3 res = new Vector3();
		res.xComp = this.xComp - vec.xComp;
		res.yComp = this.yComp - vec.yComp;
		res.zComp = this.zComp - vec.zComp;
		return res;
	}

	public final Vector3 scale(float s) {
		Vector3 res = new Vector3();
		res.xComp = this.xComp * s;
		res.yComp = this.yComp * s;
		res.zComp = this.zComp * s;
		return res;
	}

	public final float dot(Vector3 vec) {
		return (this.xComp * vec.xComp) + (this.yComp * vec.yComp)
				+ (this.zComp * vec.zComp);
	}

	/**
	 * The result is normalized before it is returned, so (2,0,0) crossed with (0,3,0) gives
	 * (0,0,1), not (0,0,6).
	 */
	public final Vector3 cross(Vector3 v) {
		Vector3 res = new Vector3();
		res.xComp = (this.yComp * v.zComp) - (this.zComp * v.yComp);
		res.yComp = (this.zComp * v.xComp) - (this.xComp * v.zComp);
		res.zComp = (this.xComp * v.yComp) - (this.yComp * v.xComp);

		res.normalize();
		return res;
	}

	public final Vector3 scaleNormalized(float s) {
		// Normalizes this vector in place before scaling, so a nonzero receiver ends at unit
		// length and the returned copy has length s.
		this.normalize();
		return this.scale(s);
	}

	public final void normalize() {
		float len = length();
		// A zero vector is left unchanged rather than divided by zero, and a vector already of
		// length 1 needs no division.
		if (len == 0.0f || len == 1.0f)
			return;

		this.xComp /= len;
		this.yComp /= len;
		this.zComp /= len;
	}

	public final boolean isEqualTo(Vector3 v) {
		// Compares the floats exactly, with no tolerance.
		if (this.xComp == v.xComp && this.yComp == v.yComp
				&& this.zComp == v.zComp)
			return true;
		return false;
	}

}
