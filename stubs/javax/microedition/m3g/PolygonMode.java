/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * Culling, shading and winding state. The defaults are CULL_BACK (160), SHADE_SMOOTH (165) and
 * WINDING_CCW (168).
 */
public class PolygonMode extends Object3D {

	private int culling = 160;
	private int shading = 165;
	private int winding = 168;

	public PolygonMode() {
	}

	/**
	 * Modes go unchecked; JSR-184 rejects unknown ones.
	 */
	public void setCulling(int mode) {
		culling = mode;
	}

	public void setShading(int mode) {
		shading = mode;
	}

	public void setWinding(int mode) {
		winding = mode;
	}
}
