// Stand-in for the JSR-184 (M3G) class Mesh: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public class Mesh extends Node {
	private final VertexBuffer vertices;
	/**
	 * The index buffers are kept but never handed out, unlike the real Mesh's getIndexBuffer.
	 */
	private final IndexBuffer[] submeshes;
	private final Appearance[] appearances;

	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		if (vertices == null || submesh == null) {
			throw new NullPointerException();
		}
		this.vertices = vertices;
		this.submeshes = new IndexBuffer[] { submesh };
		this.appearances = new Appearance[] { appearance };
	}

	public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
		if (vertices == null || submeshes == null) {
			throw new NullPointerException();
		}
		if (submeshes.length == 0) {
			throw new IllegalArgumentException("no submeshes");
		}
		if (appearances != null && appearances.length < submeshes.length) {
			throw new IllegalArgumentException("too few appearances");
		}
		this.vertices = vertices;
		this.submeshes = new IndexBuffer[submeshes.length];
		this.appearances = new Appearance[submeshes.length];
		for (int i = 0; i < submeshes.length; i++) {
			if (submeshes[i] == null) {
				throw new NullPointerException("submesh " + i + " is null");
			}
			this.submeshes[i] = submeshes[i];
			if (appearances != null) {
				this.appearances[i] = appearances[i];
			}
		}
	}

	public Appearance getAppearance(int index) {
		return appearances[index];
	}

	public void setAppearance(int index, Appearance appearance) {
		appearances[index] = appearance;
	}

	public int getSubmeshCount() {
		return submeshes.length;
	}

	public VertexBuffer getVertexBuffer() {
		return vertices;
	}
}
