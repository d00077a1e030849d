// Stand-in for the JSR-184 (M3G) class VertexBuffer: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

/**
 * Only positions and texture coordinates are kept; M3G's setNormals and setColors are absent, so
 * getVertexCount and the vertex-count checks look at those two kinds of array alone.
 */
public class VertexBuffer extends Object3D {
	private VertexArray positions;
	private float positionScale = 1.0f;
	private final float[] positionBias = new float[3];
	private final VertexArray[] texCoords = new VertexArray[Appearance.TEXTURE_UNITS];
	private final float[] texCoordScale = new float[Appearance.TEXTURE_UNITS];
	private final float[][] texCoordBias = new float[Appearance.TEXTURE_UNITS][3];
	private int defaultColor = 0xFFFFFFFF;

	public VertexBuffer() {
	}

	public int getVertexCount() {
		if (positions != null) {
			return positions.getVertexCount();
		}
		for (int i = 0; i < texCoords.length; i++) {
			if (texCoords[i] != null) {
				return texCoords[i].getVertexCount();
			}
		}
		return 0;
	}

	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}

	public void setPositions(VertexArray positions, float scale, float[] bias) {
		if (positions != null) {
			if (positions.numComponents != 3) {
				throw new IllegalArgumentException("positions need 3 components");
			}
			if (bias != null && bias.length < 3) {
				throw new IllegalArgumentException("bias too short");
			}
			checkVertexCount(positions, -1);
		}
		this.positions = positions;
		positionScale = scale;
		for (int i = 0; i < 3; i++) {
			positionBias[i] = bias == null ? 0.0f : bias[i];
		}
	}

	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		if (index < 0 || index >= this.texCoords.length) {
			throw new IndexOutOfBoundsException("texture unit " + index);
		}
		if (texCoords != null) {
			int n = texCoords.numComponents;
			if (n != 2 && n != 3) {
				throw new IllegalArgumentException("texture coordinates need 2 or 3 components");
			}
			if (bias != null && bias.length < n) {
				throw new IllegalArgumentException("bias too short");
			}
			checkVertexCount(texCoords, index);
		}
		this.texCoords[index] = texCoords;
		texCoordScale[index] = scale;
		for (int i = 0; i < 3; i++) {
			texCoordBias[index][i] = (bias == null || i >= bias.length) ? 0.0f : bias[i];
		}
	}

	// every array must have the same vertex count, except the one being replaced
	// (slot -1 stands for the positions, 0 and up for the texture units)
	private void checkVertexCount(VertexArray array, int slot) {
		int count = array.getVertexCount();
		if (slot != -1 && positions != null && positions.getVertexCount() != count) {
			throw new IllegalArgumentException("vertex count mismatch");
		}
		for (int i = 0; i < texCoords.length; i++) {
			if (i != slot && texCoords[i] != null && texCoords[i].getVertexCount() != count) {
				throw new IllegalArgumentException("vertex count mismatch");
			}
		}
	}
}
