/**
 * Shared tuning values that are read and written globally.
 */
public class TrackConstants {
	public static int kickForce;
	public static int speedLimit;
	public static int frameDelay;
	public static int gearCount = 1;
	public static int scale = 1;
	public static int accelRate;
	public static int nitroLeft = 0;
	public static int bonusScore = 0;
	public static int lapTime;
	public static int turnRate;
	public static int gravity;

	public static int[] curveX = { 67765, 56765, 82765, 77765 };

	public static int[] curveY = { 136765, 170765, 250765, 240765 };

	public static int[] curveZ = { 240765, 245765, 250765, 255765, 260765,
			265765 };

	public static int angleMask = 0xf000;

	public static int startOffset = 0;

	public static int maxDistance = 2000;

	public static int velocityBias = 0;

	public static int cameraMode = 0;

	public static int roadWidth = 0;

	public static int shiftBits = 32;

	public static int itemCount = 0;
	public static int hitCount = 0;
	public static int baseAngle = 0;
	public static int lapTarget = 3;
}
