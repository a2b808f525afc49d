/**
 * The per-car wheel animation word: the low 12 bits are a 4096-step phase, bit 0x1000 is set at
 * speed.
 */
public class Angle {
	public int frame;

	public void reset() {
		// Clears the phase and the at-speed bit in one write.
		frame = 0;
	}
}
