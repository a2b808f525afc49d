/**
 * Applies per-frame motion effects to the kart in a RaceSession: a decaying sideways push, a timed
 * pitch or roll wobble, bump-triggered jumps, a throttle and brake pitch trim, and tilt and lift
 * from the four road corner heights. update runs these in a fixed order, and most of them add onto
 * the kart's rotation and position, so each step builds on what earlier steps wrote that frame.
 * trigger starts the push, setMode starts the wobble, and reset stops both and zeroes the pitch
 * fields the effects write.
 */
public class DriftController {
	private RaceSession kart;
	private int phase;
	private int amplitude;
	private int duration;
	private boolean active;
	private int timer;
	private Vector3 impulse;
	/**
	 * Indexed by bump type minus one; type 1 at velocity 1280 gives a jump pitch of -1280/32 =
	 * -40.
	 */
	private static final int[] divisors = { 32, 32, 64, 64, 8, 16 };

	DriftController(RaceSession kart) {
		impulse = new Vector3();
		this.kart = kart;
		reset();
	}

	public void reset() {
		phase = 0;
		active = false;
		kart.pitchTrim = 0;
		kart.tiltPitch = 0;
		kart.jumpPitchDelta = 0;
		kart.wobblePitch = 0;
	}

	public void trigger(int forceX, int forceZ) {
		active = true;
		timer = 30;
		impulse.x = forceX;
		impulse.z = forceZ;
		// Takes the first step at once, so with timer 30 the push moves the kart on 30 calls in
		// all.
		decay();
	}

	private void decay() {
		if (active) {
			if (--timer <= 0)
				active = false;
			kart.position.x += impulse.x / 8;
			kart.position.z += impulse.z / 8;
			// Keeps seven eighths per call with truncation: an impulse of 800 moves 100, then 87,
			// and an impulse below 8 no longer moves the kart.
			impulse.x = impulse.x * 7 / 8;
			impulse.z = impulse.z * 7 / 8;
		}
	}

	public void setMode(int m) {
		phase = m;
		switch (phase) {
		case 1:
			amplitude = kart.impact * 8;
			duration = 30;
			break;

		case 2:
			int roadDriftAngle = RoadTrack.instance.yawAt(kart.playerX);
			int theta = RoadTrack.angleDistance(roadDriftAngle, kart.rotation.y);
			if (theta > 1024)
				theta = 2048 - theta;
			amplitude = (theta * kart.velocity) / 2048;
			amplitude /= 2;
			duration = 30;
			if ((TrigMath.randomInt() & 0x80) != 0)
				amplitude = -amplitude;
			break;
		}
	}

	private void updateEffect() {
		if (phase != 0) {
			// Decrements before use; on the last frame the envelope is 0 and the cleared phase
			// skips the switch, so nothing is added.
			if (--duration == 0) {
				phase = 0;
				kart.wobblePitch = 0;
			}
			int envelope = (duration * amplitude) / 128;
			int wave = (envelope * TrigMath.sin(((duration * 3) * 4096) / 30)) / 2048;
			switch (phase) {
			case 1:
				kart.wobblePitch = wave + envelope;
				kart.rotation.x += kart.wobblePitch;
				break;

			case 2:
				kart.rotation.z += wave;
				break;
			}
		}
	}

	private int classifyBump() {
		if (kart.velocity < 1216)
			return 0;
		if (phase != 0)
			return 0;
		int lastSeg = RoadTrack.instance.segmentBase(kart.playerX);
		if (RaceState.fastMode
				^ RoadTrack.instance.isWrongWay(kart.playerX, kart.heading2)) {
			if (RaceState.level < 3) {
				if (lastSeg == 13312)
					return 5;
				if (lastSeg == 30976)
					return 6;
			} else {
				if (lastSeg == 13312)
					return 5;
				if (lastSeg == 59648)
					return 6;
			}
		} else {
			if (RaceState.level < 3) {
				if (lastSeg == 30976)
					return 1;
			} else {
				if (lastSeg == 59648)
					return 2;
				else if (lastSeg == 30464)
					return 3;
				else if (lastSeg == 23808)
					return 4;
			}
		}
		return 0;
	}

	private void applyBump() {
		if (kart.jumping) {
			int heightBefore = kart.rotation.x;
			kart.rotation.x = kart.jumpBasePitch + kart.jumpPitch;
			kart.jumpPitchDelta = kart.rotation.x - heightBefore;
		} else {
			int type;
			if ((type = classifyBump()) != 0) {
				kart.jumping = true;
				// The base is chosen so that base plus jumpPitch equals the current pitch, leaving
				// rotation.x unchanged on the first jump frame.
				kart.jumpPitch = (-kart.velocity) / divisors[type - 1];
				kart.jumpBasePitch = kart.rotation.x - kart.jumpPitch;
				kart.impact = 0;
			}
		}
	}

	private void updateSpeedTrim() {
		if (RaceState.phase < 2) {
			kart.pitchTrim = 0;
			return;
		}
		if (RaceState.timeLeft < 30) {
			kart.pitchTrim++;
			if (kart.pitchTrim > 16)
				kart.pitchTrim = 16;
		} else if (kart.throttle > 128 && kart.velocity > 80) {
			kart.pitchTrim++;
			if (kart.pitchTrim > 8)
				kart.pitchTrim = 8;
		} else if (kart.brake > 128) {
			kart.pitchTrim -= 2;
			if (kart.pitchTrim < -16)
				kart.pitchTrim = -16;
		} else
			kart.pitchTrim = (kart.pitchTrim * 3) / 4;
		kart.rotation.x += kart.pitchTrim;
	}

	private void applyTilt() {
		Vector3[] corners = RoadTrack.corners;
		int roll = corners[0].y - corners[1].y + (corners[2].y - corners[3].y);
		kart.rotation.z -= roll * 4;
		if (roll > 4)
			kart.bumpShake += (roll * kart.bumpScale) / 64;
		int lift = ((corners[0].y + corners[1].y + corners[2].y + corners[3].y) * 30) / 100;
		kart.position.y += lift;
		kart.liftTotal += lift;
		int pitch = corners[0].y - corners[2].y + (corners[1].y - corners[3].y);
		kart.tiltPitch = -pitch * 4;
		kart.rotation.x += kart.tiltPitch;
		int rollLift = TrigMath.sin(kart.rotation.z) / 64;
		if (rollLift < 0)
			rollLift = -rollLift;
		kart.position.y += rollLift;
	}

	public void update() {
		// While jumping, applyBump overwrites rotation.x, which discards the wobble pitch
		// updateEffect added just before; trim and tilt still add after it.
		decay();
		updateEffect();
		applyBump();
		updateSpeedTrim();
		applyTilt();
	}
}
