/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * Base of the index buffers that a Mesh or Graphics3D.render takes.
 */
public abstract class IndexBuffer extends Object3D {

	IndexBuffer() {
	}
}
