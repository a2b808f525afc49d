/**
 * Three integer components; Vector3 adds the copy and scale helpers.
 */
public class Vector32 {
	public int x;
	public int y;
	public int z;

	/**
	 * Starts at (0, 0, 0).
	 */
	Vector32() {
	}

	Vector32(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
