/**
 * The "time extended" notice: frames left to show it, set on each time bonus and counted down by
 * the canvas.
 */
public class Notice {
	/**
	 * Zero or less hides the notice; the canvas counts it down only in a race, and endRace clears
	 * it.
	 */
	static int timer;
}
