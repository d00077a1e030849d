// Stand-in for the JSR-184 (M3G) class TriangleStripArray: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

/**
 * Unlike M3G, indices outside 0 to 65535 are accepted, and the firstIndex constructor is absent.
 */
public class TriangleStripArray extends IndexBuffer {
	private final int[] indices;
	private final int[] stripLengths;

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		if (indices == null || stripLengths == null) {
			throw new NullPointerException();
		}
		if (stripLengths.length == 0) {
			throw new IllegalArgumentException("no strips");
		}
		int total = 0;
		for (int i = 0; i < stripLengths.length; i++) {
			if (stripLengths[i] < 3) {
				throw new IllegalArgumentException("strip shorter than 3");
			}
			total += stripLengths[i];
		}
		if (indices.length < total) {
			throw new IllegalArgumentException("too few indices");
		}
		this.indices = new int[total];
		System.arraycopy(indices, 0, this.indices, 0, total);
		this.stripLengths = new int[stripLengths.length];
		System.arraycopy(stripLengths, 0, this.stripLengths, 0, stripLengths.length);
	}
}
