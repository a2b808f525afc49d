/**
 * Holds one integer offset along x and one along y.
 */
public class Offset2D {
	int offsetX;
	int offsetY;
}
