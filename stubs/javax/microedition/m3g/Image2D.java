// Stand-in for the JSR-184 (M3G) class Image2D: no renderer; keeps scene-graph state only.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {
	public static final int RGB = 99;
	public static final int RGBA = 100;

	private final int format;
	private final int width;
	private final int height;

	public Image2D(int format, Object image) {
		// the real API knows the formats ALPHA (96) to RGBA (100)
		if (format < 96 || format > RGBA) {
			throw new IllegalArgumentException("format " + format);
		}
		if (image == null) {
			throw new NullPointerException("image is null");
		}
		if (!(image instanceof Image)) {
			throw new IllegalArgumentException("not an Image");
		}
		// Keeps only the size; M3G copies the pixels.
		this.format = format;
		this.width = ((Image) image).getWidth();
		this.height = ((Image) image).getHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
