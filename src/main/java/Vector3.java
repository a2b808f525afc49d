/**
 * Three-component vector with an in-place copy and a scale by s/d that multiplies before dividing.
 */
public class Vector3 extends Vector32 {
	void copyFrom(Vector3 v) {
		x = v.x;
		y = v.y;
		z = v.z;
	}

	void scale(int s, int d) {
		x = (x * s) / d;
		y = (y * s) / d;
		z = (z * s) / d;
	}
}
