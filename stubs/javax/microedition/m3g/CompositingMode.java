/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * Blending and depth/alpha write state. The default blending is REPLACE.
 */
public class CompositingMode extends Object3D {

	public static final int ALPHA = 64;
	public static final int ALPHA_ADD = 65;
	public static final int REPLACE = 68;

	private int blending = REPLACE;
	private boolean depthTestEnabled = true;
	private boolean depthWriteEnabled = true;
	private boolean alphaWriteEnabled = true;

	public CompositingMode() {
	}

	/**
	 * Takes any value; JSR-184 rejects unknown modes.
	 */
	public void setBlending(int mode) {
		blending = mode;
	}

	public int getBlending() {
		return blending;
	}

	public void setDepthTestEnable(boolean enable) {
		depthTestEnabled = enable;
	}

	public void setDepthWriteEnable(boolean enable) {
		depthWriteEnabled = enable;
	}

	public void setAlphaWriteEnable(boolean enable) {
		alphaWriteEnabled = enable;
	}
}
