// Stand-in for the JSR-184 (M3G) class Texture2D: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	public static final int FUNC_ADD = 224;
	public static final int FUNC_BLEND = 225;
	public static final int FUNC_DECAL = 226;
	public static final int FUNC_MODULATE = 227;
	public static final int FUNC_REPLACE = 228;
	public static final int WRAP_CLAMP = 240;
	public static final int WRAP_REPEAT = 241;

	private final Image2D image;
	private int blending = FUNC_MODULATE;
	private int wrappingS = WRAP_REPEAT;
	private int wrappingT = WRAP_REPEAT;

	public Texture2D(Image2D image) {
		if (image == null) {
			throw new NullPointerException("image is null");
		}
		// Power-of-two sizes are checked, but not the implementation's maximum texture size, which
		// M3G also rejects with IllegalArgumentException.
		if (!isPowerOfTwo(image.getWidth()) || !isPowerOfTwo(image.getHeight())) {
			throw new IllegalArgumentException("image size is not a power of two: "
					+ image.getWidth() + "x" + image.getHeight());
		}
		this.image = image;
	}

	private static boolean isPowerOfTwo(int n) {
		return n > 0 && (n & (n - 1)) == 0;
	}

	public void setBlending(int func) {
		if (func < FUNC_ADD || func > FUNC_REPLACE) {
			throw new IllegalArgumentException("blending function " + func);
		}
		blending = func;
	}

	public void setWrapping(int wrapS, int wrapT) {
		if ((wrapS != WRAP_CLAMP && wrapS != WRAP_REPEAT)
				|| (wrapT != WRAP_CLAMP && wrapT != WRAP_REPEAT)) {
			throw new IllegalArgumentException("wrapping mode");
		}
		wrappingS = wrapS;
		wrappingT = wrapT;
	}

	public Image2D getImage() {
		return image;
	}
}
