/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * Positions, normals, texture coordinates and the default colour of a mesh. Scales and biases are
 * kept with their arrays.
 */
public class VertexBuffer extends Object3D {

	private VertexArray positions;
	private float positionScale = 1.0f;
	private float[] positionBias;
	private VertexArray normals;
	// one texture unit
	private final VertexArray[] texCoords = new VertexArray[1];
	private final float[] texCoordScales = new float[1];
	private final float[][] texCoordBiases = new float[1][];
	private int defaultColor = 0xFFFFFFFF;

	public VertexBuffer() {
	}

	public void setPositions(VertexArray positions, float scale, float[] bias) {
		this.positions = positions;
		positionScale = scale;
		positionBias = copyOf(bias, 3);
	}

	public void setNormals(VertexArray normals) {
		this.normals = normals;
	}

	/**
	 * Only texture unit 0 exists here; JSR-184 may offer more.
	 */
	public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
		this.texCoords[index] = texCoords;
		texCoordScales[index] = scale;
		texCoordBiases[index] = copyOf(bias, 2);
	}

	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}

	private static float[] copyOf(float[] values, int length) {
		if (values == null) {
			return null;
		}
		float[] copy = new float[length];
		System.arraycopy(values, 0, copy, 0, length);
		return copy;
	}
}
