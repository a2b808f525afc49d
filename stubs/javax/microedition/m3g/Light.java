/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * A light node: keeps its mode, colour and intensity. The default mode is DIRECTIONAL (129).
 */
public class Light extends Node {

	private int mode = 129;
	private int color = 0xFFFFFF;
	private float intensity = 1.0f;

	public Light() {
	}

	/**
	 * Takes any mode, unlike JSR-184.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setColor(int rgb) {
		color = rgb;
	}

	public void setIntensity(float intensity) {
		this.intensity = intensity;
	}
}
