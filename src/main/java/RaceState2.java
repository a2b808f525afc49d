public class RaceState2 {
	
	
    public Vector3 steerState;
    public Vector3 speedState;
    public Angle positionState;
    public Angle velocityState;
    protected Angle lapState;
    public int frameIndex;
    public int elapsedTicks;
    /**
     * resetState zeroes the vectors and angles as well; frameIndex and elapsedTicks are set only
     * here.
     */
    RaceState2() {
		steerState = new Vector3();
		speedState = new Vector3();
		positionState = new Angle();
		velocityState = new Angle();
		lapState = new Angle();
        frameIndex = 0;
        elapsedTicks = 0;
        resetState();
    }
    public void resetState() {
        positionState.reset();
        velocityState.reset();
        lapState.reset();
        steerState.x = steerState.y = steerState.z = 0;
        speedState.x = speedState.y = speedState.z = 0;
    }

    public void setFrameIndex(int value) {
        frameIndex = value;
    }
}
