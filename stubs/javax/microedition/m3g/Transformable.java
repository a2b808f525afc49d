/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * An object with a generic 4x4 transformation.
 */
public abstract class Transformable extends Object3D {

	final Transform transform = new Transform();

	Transformable() {
	}

	/**
	 * Copies the given matrix in; null sets the identity.
	 */
	public void setTransform(Transform transform) {
		if (transform == null) {
			this.transform.setIdentity();
		} else {
			this.transform.set(transform);
		}
	}
}
