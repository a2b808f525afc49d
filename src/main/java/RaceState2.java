/**
 * Groups a position vector, a rotation vector, three Angle values and two counters. The
 * constructor allocates every object and then calls resetState, which zeroes both vectors and
 * resets the angles but leaves frameIndex and elapsedTicks untouched.
 */
public class RaceState2 {
	
	
    public Vector3 position;
    public Vector3 rotation;
    public Angle wheelPhase;
    public Angle velocityState;
    protected Angle lapState;
    public int frameIndex;
    public int elapsedTicks;
    RaceState2() {
		position = new Vector3();
		rotation = new Vector3();
		wheelPhase = new Angle();
		velocityState = new Angle();
		lapState = new Angle();
        frameIndex = 0;
        elapsedTicks = 0;
        resetState();
    }
    public void resetState() {
        wheelPhase.reset();
        velocityState.reset();
        lapState.reset();
        position.x = position.y = position.z = 0;
        rotation.x = rotation.y = rotation.z = 0;
    }

    public void setFrameIndex(int value) {
        frameIndex = value;
    }
}
