/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * A mesh node: keeps its vertex buffer, index buffers and appearances. It is never drawn.
 */
public class Mesh extends Node {

	private final VertexBuffer vertices;
	private final IndexBuffer[] submeshes;
	private final Appearance[] appearances;

	/**
	 * Null buffers are kept here; JSR-184 throws NullPointerException.
	 */
	public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
		this.vertices = vertices;
		submeshes = new IndexBuffer[] { submesh };
		appearances = new Appearance[] { appearance };
	}

	/**
	 * A new mesh that shares the buffers and appearance and copies the node state.
	 */
	public Object3D duplicate() {
		Mesh copy = new Mesh(vertices, submeshes[0], appearances[0]);
		copyNodeTo(copy);
		return copy;
	}
}
