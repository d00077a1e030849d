// Stand-in for the JSR-184 (M3G) class VertexArray: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
	private final int numVertices;
	final int numComponents;
	private final int componentSize;
	private final short[] values;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		if (numVertices < 1 || numVertices > 65535) {
			throw new IllegalArgumentException("numVertices " + numVertices);
		}
		if (numComponents < 2 || numComponents > 4) {
			throw new IllegalArgumentException("numComponents " + numComponents);
		}
		if (componentSize != 1 && componentSize != 2) {
			throw new IllegalArgumentException("componentSize " + componentSize);
		}
		this.numVertices = numVertices;
		this.numComponents = numComponents;
		this.componentSize = componentSize;
		this.values = new short[numVertices * numComponents];
	}

	/**
	 * Only the short overload of set exists; M3G also has a byte overload, so here 1-byte arrays
	 * can never be filled and stay zero.
	 */
	public void set(int firstVertex, int numVertices, short[] values) {
		if (values == null) {
			throw new NullPointerException("values is null");
		}
		if (componentSize != 2) {
			throw new IllegalStateException("not a 16-bit array");
		}
		if (numVertices < 0 || values.length < numVertices * numComponents) {
			throw new IllegalArgumentException("too few values");
		}
		if (firstVertex < 0 || firstVertex + numVertices > this.numVertices) {
			throw new IndexOutOfBoundsException("vertex range");
		}
		System.arraycopy(values, 0, this.values, firstVertex * numComponents,
				numVertices * numComponents);
	}

	public int getVertexCount() {
		return numVertices;
	}
}
