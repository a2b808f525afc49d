/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * Triangle strips, with implicit indices from firstIndex or with explicit ones. The arrays are
 * copied in.
 */
public class TriangleStripArray extends IndexBuffer {

	private final int firstIndex;
	private final int[] indices;
	private final int[] stripLengths;

	/**
	 * Strip lengths are not checked; JSR-184 rejects any below 3.
	 */
	public TriangleStripArray(int firstIndex, int[] stripLengths) {
		this.firstIndex = firstIndex;
		indices = null;
		this.stripLengths = copyOf(stripLengths, stripLengths.length);
	}

	public TriangleStripArray(int[] indices, int[] stripLengths) {
		firstIndex = 0;
		this.stripLengths = copyOf(stripLengths, stripLengths.length);
		int count = 0;
		for (int i = 0; i < stripLengths.length; i++) {
			count += stripLengths[i];
		}
		this.indices = copyOf(indices, count);
	}

	private static int[] copyOf(int[] values, int length) {
		int[] copy = new int[length];
		System.arraycopy(values, 0, copy, 0, length);
		return copy;
	}
}
