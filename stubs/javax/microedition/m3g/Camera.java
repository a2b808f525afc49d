/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * A camera node: keeps its projection kind and parameters.
 */
public class Camera extends Node {

	// The JSR-184 values of Camera.GENERIC, PARALLEL and PERSPECTIVE; the game names none of them.
	private static final int GENERIC = 48;
	private static final int PARALLEL = 49;
	private static final int PERSPECTIVE = 50;

	private int projection = GENERIC;
	/**
	 * Field of view (perspective) or height (parallel), aspect ratio, near and far distance.
	 */
	private final float[] params = new float[4];

	public Camera() {
	}

	public void setParallel(float height, float aspectRatio, float near, float far) {
		setProjection(PARALLEL, height, aspectRatio, near, far);
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		setProjection(PERSPECTIVE, fovy, aspectRatio, near, far);
	}

	/**
	 * No argument is checked here; JSR-184 throws IllegalArgumentException on a non-positive
	 * aspect ratio.
	 */
	private void setProjection(int kind, float size, float aspectRatio, float near, float far) {
		projection = kind;
		params[0] = size;
		params[1] = aspectRatio;
		params[2] = near;
		params[3] = far;
	}
}
