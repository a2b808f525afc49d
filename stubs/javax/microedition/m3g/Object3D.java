/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * Base of the scene objects. Of its members only duplicate() is called, on Appearance and Mesh,
 * which declare it themselves.
 */
public abstract class Object3D {

	Object3D() {
	}
}
