// Stand-in for the JSR-184 (M3G) class Transform: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

/**
 * Unlike M3G's Transform, there is no invert, transpose, postRotateQuat or transforming of vectors
 * and vertex arrays; only identity, get, set and the post-multiplications exist.
 */
public class Transform {
	// 4x4 matrix, row-major (element [row * 4 + col])
	final float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public Transform(Transform transform) {
		System.arraycopy(transform.m, 0, m, 0, 16);
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = 0.0f;
		}
		m[0] = 1.0f;
		m[5] = 1.0f;
		m[10] = 1.0f;
		m[15] = 1.0f;
	}

	public void get(float[] matrix) {
		if (matrix.length < 16) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	public void set(float[] matrix) {
		if (matrix.length < 16) {
			throw new IllegalArgumentException();
		}
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void postMultiply(Transform transform) {
		mul(transform.m);
	}

	public void postScale(float sx, float sy, float sz) {
		for (int r = 0; r < 4; r++) {
			m[r * 4] *= sx;
			m[r * 4 + 1] *= sy;
			m[r * 4 + 2] *= sz;
		}
	}

	public void postTranslate(float tx, float ty, float tz) {
		for (int r = 0; r < 4; r++) {
			m[r * 4 + 3] += m[r * 4] * tx + m[r * 4 + 1] * ty + m[r * 4 + 2] * tz;
		}
	}

	public void postRotate(float angle, float ax, float ay, float az) {
		if (angle == 0.0f) {
			return;
		}
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0.0f) {
			throw new IllegalArgumentException("zero rotation axis");
		}
		float x = ax / len;
		float y = ay / len;
		float z = az / len;
		double rad = Math.toRadians(angle);
		float c = (float) Math.cos(rad);
		float s = (float) Math.sin(rad);
		float t = 1.0f - c;
		float[] r = new float[16];
		r[0] = t * x * x + c;
		r[1] = t * x * y - s * z;
		r[2] = t * x * z + s * y;
		r[4] = t * x * y + s * z;
		r[5] = t * y * y + c;
		r[6] = t * y * z - s * x;
		r[8] = t * x * z - s * y;
		r[9] = t * y * z + s * x;
		r[10] = t * z * z + c;
		r[15] = 1.0f;
		mul(r);
	}

	// this = this * b
	private void mul(float[] b) {
		float[] res = new float[16];
		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 4; c++) {
				res[r * 4 + c] = m[r * 4] * b[c] + m[r * 4 + 1] * b[4 + c]
						+ m[r * 4 + 2] * b[8 + c] + m[r * 4 + 3] * b[12 + c];
			}
		}
		System.arraycopy(res, 0, m, 0, 16);
	}
}
