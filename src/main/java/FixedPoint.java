class FixedPoint {
    private int value;

    private static int mulFixed(int x, int y) {
        // 16.16 product computed in long, so the intermediate value does not overflow before the
        // shift.
        return (int)((long)x * y >> 16);
    }

    private static int divFixed(int numerator, int denominator) {
        // The shift by 32, then by 16, gives a 16.16 quotient. A zero denominator throws.
        return (int)(((long)numerator << 32) / denominator >> 16);
    }

    public void setValue(int newValue) {
        value = newValue;
    }

    public int getIntegerPart() {
        // The unsigned shift means a negative value returns a large positive number.
        return value >>> 16;
    }

    /** Scales this value by the given fixed-point factor. */
    public FixedPoint scale(int factor) {
        value = mulFixed(value, factor);
        return this;
    }

    /** Evaluates the odd polynomial on the input; inputs beyond ±1.0 use their reciprocal. */
    public FixedPoint atan(FixedPoint input) {
        if (input.value < -0x10000) {
            // For |x|>1 the result is ±102943 minus p(1/x), with the sign of x. 102943 is about π/2
            // in 16.16.
            value = -102943 - polynomial(divFixed(0x10000, input.value));
        } else if (input.value > 0x10000) {
            value = 102943 - polynomial(divFixed(0x10000, input.value));
        } else {
            value = polynomial(input.value);
        }
        return this;
    }

    // Odd polynomial in 16.16 fixed point
    private static int polynomial(int x) {
        int x2 = mulFixed(x, x);
        // Horner evaluation of the odd series with coefficients in 16.16. It expects |x| ≤ 1.0
        // (0x10000).
        return mulFixed(mulFixed(mulFixed(mulFixed(mulFixed(1365, x2) - 5579, x2) + 11805, x2) - 21646, x2) + 65527, x);
    }
}
