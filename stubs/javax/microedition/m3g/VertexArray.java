/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * Per-vertex data of 8-bit (componentSize 1) or 16-bit (componentSize 2) components. set copies
 * the values in.
 */
public class VertexArray extends Object3D {

	private final int numComponents;
	private byte[] bytes;
	private short[] shorts;

	public VertexArray(int numVertices, int numComponents, int componentSize) {
		this.numComponents = numComponents;
		// Sizes other than 1 act as 2; JSR-184 rejects them.
		if (componentSize == 1) {
			bytes = new byte[numVertices * numComponents];
		} else {
			shorts = new short[numVertices * numComponents];
		}
	}

	public void set(int firstVertex, int numVertices, short[] values) {
		System.arraycopy(values, 0, shorts, firstVertex * numComponents, numVertices * numComponents);
	}

	public void set(int firstVertex, int numVertices, byte[] values) {
		System.arraycopy(values, 0, bytes, firstVertex * numComponents, numVertices * numComponents);
	}
}
