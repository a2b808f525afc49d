/*
 * Part of the plain JSR-184 (javax.microedition.m3g) stand-in: no implementation is served for the
 * emulator, so this keeps only what the game calls. Meshes are not drawn.
 */
package javax.microedition.m3g;

/**
 * A 4x4 float matrix, stored row-major as JSR-184 specifies. The post* methods multiply the given
 * matrix in from the right: M' = M * T.
 */
public class Transform {

	private final float[] matrix = new float[16];

	/**
	 * Starts as the identity.
	 */
	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			matrix[i] = (i % 5 == 0) ? 1.0f : 0.0f;
		}
	}

	public void set(Transform transform) {
		System.arraycopy(transform.matrix, 0, matrix, 0, 16);
	}

	/**
	 * Copies the matrix out row by row: elements 3, 7 and 11 are the translation.
	 */
	public void get(float[] matrix) {
		System.arraycopy(this.matrix, 0, matrix, 0, 16);
	}

	public void postMultiply(Transform transform) {
		postMultiply(transform.matrix);
	}

	public void postTranslate(float tx, float ty, float tz) {
		for (int row = 0; row < 16; row += 4) {
			matrix[row + 3] += matrix[row] * tx + matrix[row + 1] * ty + matrix[row + 2] * tz;
		}
	}

	public void postScale(float sx, float sy, float sz) {
		for (int row = 0; row < 16; row += 4) {
			matrix[row] *= sx;
			matrix[row + 1] *= sy;
			matrix[row + 2] *= sz;
		}
	}

	/**
	 * Rotates counter-clockwise by angle degrees about the axis (ax, ay, az), which is normalised
	 * first. A zero angle leaves the matrix as it is.
	 */
	public void postRotate(float angle, float ax, float ay, float az) {
		if (angle == 0.0f) {
			return;
		}
		// A zero axis with a nonzero angle fills the matrix with NaN here; JSR-184 throws
		// IllegalArgumentException instead.
		double length = Math.sqrt(ax * ax + ay * ay + az * az);
		double x = ax / length;
		double y = ay / length;
		double z = az / length;
		double radians = Math.toRadians(angle);
		double c = Math.cos(radians);
		double s = Math.sin(radians);
		double t = 1.0 - c;
		float[] rotation = new float[16];
		rotation[0] = (float) (x * x * t + c);
		rotation[1] = (float) (x * y * t - z * s);
		rotation[2] = (float) (x * z * t + y * s);
		rotation[4] = (float) (y * x * t + z * s);
		rotation[5] = (float) (y * y * t + c);
		rotation[6] = (float) (y * z * t - x * s);
		rotation[8] = (float) (z * x * t - y * s);
		rotation[9] = (float) (z * y * t + x * s);
		rotation[10] = (float) (z * z * t + c);
		rotation[15] = 1.0f;
		postMultiply(rotation);
	}

	private void postMultiply(float[] right) {
		float[] product = new float[16];
		for (int row = 0; row < 16; row += 4) {
			for (int col = 0; col < 4; col++) {
				product[row + col] = matrix[row] * right[col] + matrix[row + 1] * right[4 + col]
						+ matrix[row + 2] * right[8 + col] + matrix[row + 3] * right[12 + col];
			}
		}
		System.arraycopy(product, 0, matrix, 0, 16);
	}
}
