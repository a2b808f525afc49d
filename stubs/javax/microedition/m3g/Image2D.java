/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/**
 * An image for textures. Only its format and size are kept; the pixels are not copied because
 * nothing is drawn from them.
 */
public class Image2D extends Object3D {

	public static final int RGB = 99;

	private final int format;
	private final int width;
	private final int height;

	/**
	 * image is a javax.microedition.lcdui.Image.
	 */
	public Image2D(int format, Object image) {
		// Wrong image types throw ClassCastException here, IllegalArgumentException in JSR-184.
		Image source = (Image) image;
		this.format = format;
		width = source.getWidth();
		height = source.getHeight();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
