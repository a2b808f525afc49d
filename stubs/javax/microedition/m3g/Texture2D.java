/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * A texture: keeps its image, wrapping, filtering and blending. The defaults are WRAP_REPEAT
 * (241) both ways, FILTER_BASE_LEVEL (208) and FILTER_NEAREST (210), and FUNC_MODULATE (227).
 */
public class Texture2D extends Transformable {

	private final Image2D image;
	private int wrappingS = 241;
	private int wrappingT = 241;
	private int levelFilter = 208;
	private int imageFilter = 210;
	private int blending = 227;

	/**
	 * Null or non-power-of-two images are accepted; JSR-184 throws.
	 */
	public Texture2D(Image2D image) {
		this.image = image;
	}

	public Image2D getImage() {
		return image;
	}

	public void setWrapping(int wrapS, int wrapT) {
		wrappingS = wrapS;
		wrappingT = wrapT;
	}

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setBlending(int func) {
		blending = func;
	}
}
