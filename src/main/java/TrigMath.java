/*
 * Integer trigonometry on a 4096-step circle built on FixedPoint2 and FixedPoint, plus a random
 * value and a frame-to-time conversion. sin and cos rescale the step angle before handing it to
 * FixedPoint2. atan2 reduces each octant to a ratio of the smaller to the larger coordinate,
 * passes it through hash, and adds or subtracts it from that octant's base angle. hash is
 * synchronized because every call reuses one shared FixedPoint.
 */
import java.util.Random;

public abstract class TrigMath {

    private static FixedPoint hashState = new FixedPoint();
    private static Random random = new Random();

    public static int sin(int i) {
        // The angle is multiplied by 12868 and shifted right 11 before FixedPoint2 sees it; e.g.
        // 1024 becomes 6434.
        return FixedPoint2.sin(i * 12868 >> 11);
    }

    public static int cos(int i) {
        return FixedPoint2.cos(i * 12868 >> 11);
    }

    public static synchronized int sqrt(int i) {
        return FixedPoint2.sqrt(i);
    }

    public static synchronized int hash(int i) {
        hashState.setValue(i);
        hashState.atan(hashState);
        hashState.scale(42722829);
        return hashState.getIntegerPart();
    }

    // Angle of (x, y) on a 4096-step circle.
    public static int atan2(int x, int y) {
        int angle;
        if (x == 0 || y == 0) {
            if (x == 0 && y == 0) {
                angle = 0;
            } else if (x == 0) {
                if (y > 0) {
                    angle = 1024;
                } else {
                    angle = 3072;
                }
            } else if (x > 0) {
                angle = 0;
            } else {
                angle = 2048;
            }
        } else if (x > 0) {
            if (y > 0) {
                if (x < y) {
                    // The ratio is scaled so that equal sides give 65536; the larger side is
                    // always the divisor, which keeps the input at or below that.
                    angle = 1024 - hash((x * 1024 / y) * 64);
                } else {
                    angle = hash((y * 1024 / x) * 64);
                }
            } else {
                int absY = -y;
                if (x < absY) {
                    angle = 3072 + hash((x * 1024 / absY) * 64);
                } else {
                    angle = -hash((absY * 1024 / x) * 64);
                }
            }
        } else if (y > 0) {
            int absX = -x;
            if (absX < y) {
                angle = 1024 + hash((absX * 1024 / y) * 64);
            } else {
                angle = 2048 - hash((y * 1024 / absX) * 64);
            }
        } else {
            int absY = -y;
            if (-x < absY) {
                angle = 3072 - hash(((-x) * 1024 / absY) * 64);
            } else {
                angle = 2048 + hash((absY * 1024 / (-x)) * 64);
            }
        }
        // Masking wraps negative results into range, e.g. -100 becomes 3996.
        return angle & 0xfff;
    }

    public static int randomInt() {
        // Keeps the low 15 bits, giving 0 to 32767.
        return random.nextInt() & 0x7fff;
    }

    public static int framesToMillis(int frames) {
        // Works at 30 frames per second; e.g. 45 frames is 1000 for the whole second plus 15 * 100
        // / 3 = 500, giving 1500.
        return frames / 30 * 1000 + (frames % 30) * 100 / 3;
    }
}
