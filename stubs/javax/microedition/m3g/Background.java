/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * The clear colour (ARGB, default transparent black) and whether colour clearing is on.
 */
public class Background extends Object3D {

	int color = 0x00000000;
	boolean colorClearEnabled = true;

	public Background() {
	}

	public void setColor(int argb) {
		color = argb;
	}

	public void setColorClearEnable(boolean enable) {
		colorClearEnabled = enable;
	}
}
