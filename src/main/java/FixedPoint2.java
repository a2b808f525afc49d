/**
 * Fixed-point arithmetic in 20.12 format, where 4096 stands for 1.0, giving multiply, divide,
 * square root and a polynomial sine and cosine built on them. mul and div remove the signs, shift
 * both operands right while the larger one is too big for the 32-bit intermediate, which loses low
 * bits, and restore the sign at the end.
 */
public abstract class FixedPoint2 {
	/*
	 * e^0 .. e^4 in 20.12 fixed point
	 */
	private static final int[] curveTable = { 0x1000, 0x2b7e, 0x763a, 0x1415e,
			0x36994 };

	public static final int mul(int i, int j) {
		byte shift = 12;
		int k = 4095;
		// Operands with no fraction bits skip the split: 2.0 (8192) times 1.5 (6144) returns 2 *
		// 6144 = 12288, which is 3.0.
		if ((i & k) == 0)
			return (i >> shift) * j;
		if ((j & k) == 0)
			return i * (j >> shift);
		boolean negative = ((i < 0) && (j > 0)) || ((i > 0) && (j < 0));
		if (i < 0)
			i = -i;
		if (j < 0)
			j = -j;
		for (; ((i >= j) ? i : j) >= 1 << 31 - shift; k >>= 1) {
			i >>= 1;
			j >>= 1;
			shift--;
		}

		int result = ((((i >> shift) * (j >> shift)) << shift)
				+ (((i & k) * (j & k) >> shift) + ((i & ~k) * (j & k) >> shift)) + ((i & k)
				* (j & ~k) >> shift)) << 12 - shift;
		if (result < 0)
			throw new ArithmeticException("Overflow");
		return !negative ? result : -result;
	}

	public static final int div(int i, int j) {
		byte shift = 12;
		if (j == 4096)
			return i;
		if ((j & 4095) == 0)
			return i / (j >> shift);
		boolean negative = ((i < 0) && (j > 0)) || ((i > 0) && (j < 0));
		if (i < 0)
			i = -i;
		if (j < 0)
			j = -j;
		for (; ((i >= j) ? i : j) >= 1 << 31 - shift; shift--) {
			i >>= 1;
			j >>= 1;
		}

		int result = (i << shift) / j << 12 - shift;
		return !negative ? result : -result;
	}

	public static final int sqrt(int i) {
		if (i < 0)
			i = -i;
		if (i == 0)
			return 0;
		int j = i + 4096 >> 1;
		// Sixteen Newton steps of (j + i/j)/2, starting from (i + 1.0)/2; negative input is
		// treated as its magnitude.
		for (int k = 0; k < 16; k++)
			j = j + div(i, j) >> 1;
		if (j < 0)
			throw new ArithmeticException("Overflow");
		return j;
	}

	/*
	 * Polynomial approximation, argument in radians, 20.12 fixed point
	 */
	public static final int sin(int i) {
		int fullTurn = 1474560;
		int halfTurn = 737280;
		int quarterTurn = 368640;
		int threeQuarterTurn = 1105920;
		int pi = 12868;
		int coef5 = 326;
		int coef3 = 2646;
		int coef1 = 6434;
		// Converts radians to degrees in 20.12, since halfTurn and pi are 180 and π scaled by
		// 4096.
		int degrees = mul(i, div(halfTurn, pi));
		int angle = degrees % fullTurn;
		if (angle < 0)
			angle = fullTurn + angle;
		// Folds the angle into -90..90 degrees by sine symmetry; dividing by 90 then gives a
		// fraction t of a quarter turn, and the polynomial approximates sin(π/2·t).
		if (angle >= quarterTurn && angle < threeQuarterTurn)
			angle = halfTurn - angle;
		else if (angle >= threeQuarterTurn && angle < fullTurn)
			angle = -(fullTurn - angle);
		angle /= 90;
		int angleSq = mul(angle, angle);
		return mul(mul(mul(mul(-18, angleSq) + coef5, angleSq) - coef3, angleSq) + coef1, angle);
	}

	public static final int cos(int i) {
		// 6434 is π/2 in 20.12, using cos x = sin(π/2 − x).
		return sin(6434 - i);
	}
}
