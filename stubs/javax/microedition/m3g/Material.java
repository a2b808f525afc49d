/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * Material colours. setColor sets every colour whose bit is in the target mask.
 */
public class Material extends Object3D {

	public static final int AMBIENT = 1024;
	public static final int DIFFUSE = 2048;
	public static final int EMISSIVE = 4096;
	public static final int SPECULAR = 8192;

	private int ambient = 0x00333333;
	private int diffuse = 0xFFCCCCCC;
	private int emissive = 0;
	private int specular = 0;

	public Material() {
	}

	/**
	 * A mask naming no colour is ignored; JSR-184 throws.
	 */
	public void setColor(int target, int argb) {
		if ((target & AMBIENT) != 0) {
			ambient = argb;
		}
		if ((target & DIFFUSE) != 0) {
			diffuse = argb;
		}
		if ((target & EMISSIVE) != 0) {
			emissive = argb;
		}
		if ((target & SPECULAR) != 0) {
			specular = argb;
		}
	}
}
