/*
 * Copy of a Transform's 4x4 matrix that is edited row by row and then written back; load, setRow
 * and store are meant to be used in that order.
 */
package unnamed;

import javax.microedition.m3g.Transform;

/**
 * 4x4矩阵：从Transform读出，按行改写，再写回
 */
public final class Rotation {
	private float[] matrix = new float[16];

	public final void load(Transform t) {
		t.get(matrix);
	}

	public final void setRow(int row, float a, float b, float c, float d) {
		// Row-major: row r occupies indices 4r..4r+3.
		matrix[row * 4] = a;
		matrix[row * 4 + 1] = b;
		matrix[row * 4 + 2] = c;
		matrix[row * 4 + 3] = d;
	}

	public final void store(Transform t) {
		t.set(matrix);
	}

	/**
	 * 恢复为单位矩阵
	 */
	public final void clear() {
		for (int i = 0; i < 16; i++) {
			// Indices 0, 5, 10 and 15 are the diagonal, so this yields the identity matrix.
			matrix[i] = (i % 5 == 0) ? 1.0f : 0.0f;
		}
	}
}
