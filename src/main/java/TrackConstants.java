/**
 * The saved settings and records, and other values read and written globally.
 */
public class TrackConstants {
	/**
	 * Public, static and mutable, so every value here is shared by all code that reads or writes
	 * it; the initialisers set only the starting values.
	 */
	public static int kickForce;
	public static int speedLimit;
	public static int frameDelay;
	public static int gearCount = 1;
	public static int scale = 1;
	public static int accelRate;
	public static int nitroLeft = 0;
	public static int carSetting = 0;
	public static int lapTime;
	public static int turnRate;
	public static int gravity;

	/**
	 * Four entries, as in bestTotals; recordTimes holds six.
	 */
	public static int[] bestLaps = { 67765, 56765, 82765, 77765 };

	public static int[] bestTotals = { 136765, 170765, 250765, 240765 };

	public static int[] recordTimes = { 240765, 245765, 250765, 255765, 260765,
			265765 };

	/**
	 * 0xf000 covers bits 12 to 15.
	 */
	public static int angleMask = 0xf000;

	public static int screen = 0;

	public static int maxDistance = 2000;

	public static int soundSetting = 0;

	public static int cameraMode = 0;

	public static int wonCourses = 0;

	public static int shiftBits = 32;

	public static int gearboxSetting = 0;
	public static int courseSetting = 0;
	public static int baseAngle = 0;
	public static int controlSetting = 3;
}
