// Stand-in for the JSR-184 (M3G) class Appearance: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public class Appearance extends Object3D {
	// number of texture units this stand-in offers
	static final int TEXTURE_UNITS = 2;

	private CompositingMode compositingMode;
	private PolygonMode polygonMode;
	private Material material;
	/**
	 * Two units here; real devices report their own count.
	 */
	private final Texture2D[] textures = new Texture2D[TEXTURE_UNITS];

	public Appearance() {
	}

	public CompositingMode getCompositingMode() {
		return compositingMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public void setPolygonMode(PolygonMode polygonMode) {
		this.polygonMode = polygonMode;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public void setTexture(int index, Texture2D texture) {
		if (index < 0 || index >= TEXTURE_UNITS) {
			throw new IndexOutOfBoundsException("texture unit " + index);
		}
		textures[index] = texture;
	}
}
