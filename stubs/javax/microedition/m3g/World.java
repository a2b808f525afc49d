/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * The root group: keeps its background, which Graphics3D.render(World) clears with, and its
 * active camera.
 */
public class World extends Group {

	Background background;
	private Camera activeCamera;

	public World() {
	}

	public void setBackground(Background background) {
		this.background = background;
	}

	public void setActiveCamera(Camera camera) {
		activeCamera = camera;
	}
}
