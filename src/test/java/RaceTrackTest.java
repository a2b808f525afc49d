import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Cars on the road, driven through RaceState.updateState as the canvas does. Track positions fall
 * in the race direction, 256 a segment; lateral offsets are in units of 2 world units, positive to
 * the right; a segment's Bounds maxY (left) and depth (right) are half-widths in 1/16 world units,
 * so maxY / 32 and depth / 32 are half-widths in lateral units.
 */
public class RaceTrackTest {
	// Race bits of updateState.
	private static final int RIGHT = 1;
	private static final int LEFT = 2;
	private static final int ACCELERATE = 4;

	private RaceSession player;
	private RoadTrack track;

	@Test
	public void playerSteeringTowardTheRoadFollowsItAndCountsALapAtTheLine() {
		startRace(1);
		int prev = player.playerX;
		// A lap must come within 600 frames.
		for (int f = 0; player.lapIndex == 0; f++) {
			assertTrue("no lap after " + f + " frames", f < 600);
			int laps = player.lapIndex;
			RaceState.updateState(ACCELERATE | steerTowardRoad(), 0);
			assertOnRoad(player.playerX, player.playerZ);
			// Positions fall going forward, so under this steering playerX never grows.
			assertTrue("moved back from " + hex(prev) + " to " + hex(player.playerX), player.playerX <= prev);
			// The lap line lies between segments 0x2800 and 0x2700; only the frame that crosses it
			// adds a lap.
			boolean lineCrossed = track.segmentBase(prev) == 0x2800 && track.segmentBase(player.playerX) == 0x2700;
			assertEquals("laps at " + hex(prev) + " -> " + hex(player.playerX), lineCrossed ? laps + 1 : laps, player.lapIndex);
			prev = player.playerX;
		}
	}

	@Test
	public void carDrivenIntoTheEdgeIsHeldOnTheRoad() {
		startRace(1);
		// Facing straight across the road, toward its right edge.
		place(0x6000, 1024);
		// depth / 16 turns the right half-width into world units, the unit cornerLateral returns.
		int edge = track.getSegment(0x60).depth / 16;
		int closest = Integer.MAX_VALUE;
		boolean slowedByHit = false;
		for (int f = 0; f < 120; f++) {
			int before = player.velocity;
			RaceState.updateState(ACCELERATE, 0);
			// The front corners of the body (RoadTrack.sampleCorners) are the ones nearest the edge.
			int front = Math.max(cornerLateral(79, 24), cornerLateral(79, -24));
			assertTrue("front corner " + front + " beyond the edge " + edge, front <= edge);
			closest = Math.min(closest, edge - front);
			// With accelerate held only a hit takes speed away; a hit keeps 70 %.
			slowedByHit |= player.velocity < before * 3 / 4;
		}
		assertTrue("the car never reached the edge: " + closest + " short", closest < 16);
		assertTrue("the hit took no speed", slowedByHit);
	}

	@Test
	public void gridWallStopsACarDrivingBackPastTheStartInPhase2() {
		startRace(1);
		// Phase 2 walls off segment 0x4500, the one behind the grid.
		place(0x44C0, 2048);
		int farthest = 0;
		for (int f = 0; f < 90; f++) {
			RaceState.updateState(ACCELERATE, 0);
			assertEquals(2, RaceState.phase);
			assertTrue("entered " + hex(player.playerX), track.segmentBase(player.playerX) == 0x4400);
			farthest = Math.max(farthest, player.playerX);
		}
		// It got past 0x44E0, within 0x20 of the wall at 0x4500.
		assertTrue("the car never drove up to the wall: " + hex(farthest), farthest > 0x44E0);
	}

	@Test
	public void racerLapsTheShortLayoutOnTheRoad() {
		assertRacerLapsOnTheRoad(1, 256);
	}

	@Test
	public void racerLapsTheLongLayoutOnTheRoad() {
		assertRacerLapsOnTheRoad(3, 368);
	}

	@Test
	public void checkpointPaysOnlyAForwardCrossingNotCancelledByABackwardOne() {
		startRace(1);
		int checkpoint = track.getDrag();
		// timeBonusTable[0][2]: 40 seconds on course 1.
		assertEquals(40 * 30, crossFrom(checkpoint + 256 + 0x10, 0, checkpoint));
		// Driving back over it pays nothing, and the next forward crossing only cancels that.
		assertEquals(0, crossFrom(checkpoint + 0xF0, 2048, checkpoint + 256));
		assertEquals(0, crossFrom(checkpoint + 256 + 0x10, 0, checkpoint));
		assertEquals(40 * 30, crossFrom(checkpoint + 256 + 0x10, 0, checkpoint));
		// Fast mode races the other way, so its forward crossing is the one that pays.
		RaceState.fastMode = true;
		assertEquals(40 * 30, crossFrom(checkpoint + 0xF0, 2048, checkpoint + 256));
	}

	@Test
	public void secondCheckpointOfTheLongLayoutPays() {
		startRace(3);
		int checkpoint = track.getPitchLimit();
		// timeBonusTable[2][3]: 26 seconds on course 3.
		assertEquals(26 * 30, crossFrom(checkpoint + 256 + 0x10, 0, checkpoint));
	}

	@Test
	public void slideWithTheBodyFarOffTheHeadingStillDrivesForward() {
		startRace(1);
		place(0x6000, 0);
		// Accelerate pressed again after a coast at speed starts a slide (state 1).
		for (int f = 0; player.velocity < 1050; f++) {
			assertTrue("speed " + player.velocity + " after " + f + " frames", f < 900);
			RaceState.updateState(ACCELERATE | steerTowardRoad(), 0);
		}
		for (int f = 0; f < 20; f++) {
			RaceState.updateState(steerTowardRoad(), 0);
		}
		RaceState.updateState(ACCELERATE, 0);
		assertEquals(1, player.physicsState);
		// With the body turned 768 of 4096 off the heading, the engine still drives it forward.
		player.rotation.y = player.cameraAngle = (player.heading2 + 768) & 0xFFF;
		RaceState.updateState(ACCELERATE, 0);
		assertTrue("engine force " + player.engineForce, player.engineForce > 0);
	}

	@Test
	public void wrongWayBannerShowsOnlyWhileFacingBack() {
		startRace(1);
		place(0x6000, 2048);
		RaceState.updateState(0, 0);
		assertTrue(track.isWrongWay(player.playerX, player.heading2));
		assertTrue("no banner facing back", bannerShown());

		place(0x6000, 0);
		RaceState.updateState(0, 0);
		assertFalse(track.isWrongWay(player.playerX, player.heading2));
		assertFalse("banner facing forward", bannerShown());
	}

	@Test
	public void reverseCrossingOfTheLapLineIsNotALapAndCancelsTheNextForwardOne() {
		startRace(1);
		int line = track.getLimit();
		crossFrom(line + 0xF0, 2048, line + 256);
		assertEquals(0, player.lapIndex);
		crossFrom(line + 256 + 0x10, 0, line);
		assertEquals(0, player.lapIndex);
		crossFrom(line + 256 + 0x10, 0, line);
		assertEquals(1, player.lapIndex);
	}

	/** Starts a race on the course with automatic gears and runs intro and countdown into phase 2. */
	private void startRace(int course) {
		TrackConstants.gearboxSetting = 0;
		Game.race(course);
		while (RaceState.phase != 2) {
			RaceState.updateState(0, 0);
		}
		player = RaceSession.instance;
		track = RoadTrack.current;
	}

	/**
	 * Sets the player on the centre line at pos, facing the race direction turned by turn, the way
	 * RaceSession.startRace sets it on the grid. Its speed is kept.
	 */
	private void place(int pos, int turn) {
		Vector3 road = new Vector3();
		track.fillSegmentState(pos, 0, player.position, road);
		// & 0xFFF keeps the angle in 0 to 4095, one full turn.
		player.rotation.y = player.cameraAngle = player.heading2 = (road.y + turn) & 0xFFF;
		// trackPosAhead moves with playerX, so no position from before the move is left behind.
		player.playerX = player.trackPosAhead = pos;
		player.playerZ = 0;
	}

	/**
	 * Places the player at pos, holds accelerate until it leaves the segment, checks it went into
	 * the segment at into, and returns how much the crossing added to the clock.
	 */
	private int crossFrom(int pos, int turn, int into) {
		place(pos, turn);
		int time = RaceState.timeLeft;
		int frames = 0;
		while (track.segmentBase(player.playerX) == track.segmentBase(pos)) {
			assertTrue("stuck at " + hex(player.playerX), frames < 100);
			RaceState.updateState(ACCELERATE, 0);
			frames++;
		}
		assertEquals(hex(into), hex(track.segmentBase(player.playerX)));
		// Phase 2 takes one frame off the clock every frame.
		return RaceState.timeLeft - time + frames;
	}

	/** The plain steering of a player: toward the centre line a little ahead. */
	private int steerTowardRoad() {
		Vector3 aim = new Vector3();
		// 640 is two and a half segments ahead, since ahead means lower positions.
		track.fillPosition(player.playerX - 640, aim);
		int want = 1024 - TrigMath.atan2(aim.x - player.position.x, aim.z - player.position.z);
		int off = RoadTrack.signedAngleDiff(player.rotation.y, want);
		return off > 16 ? RIGHT : off < -16 ? LEFT : 0;
	}

	/** Lateral offset in world units of the player's body point forward, right of its centre. */
	private int cornerLateral(int forward, int right) {
		int yaw = player.rotation.y;
		Vector3 at = new Vector3();
		// The body point is rotated by yaw; dividing by 4096 brings the sin and cos products back
		// to world units.
		at.x = player.position.x + (forward * TrigMath.sin(yaw) + right * TrigMath.cos(yaw)) / 4096;
		at.z = player.position.z + (forward * TrigMath.cos(yaw) - right * TrigMath.sin(yaw)) / 4096;
		Offset2D hit = new Offset2D();
		track.findNearest(at, new Vector3(), player.playerX, hit);
		// offsetY is in lateral units of 2 world units.
		return hit.offsetY * 2;
	}

	private void assertOnRoad(int pos, int lateral) {
		Bounds segment = track.getSegment(pos >> 8);
		assertTrue("lateral " + lateral + " at " + hex(pos), -segment.maxY / 32 <= lateral && lateral <= segment.depth / 32);
	}

	/**
	 * Runs the race with the player waiting on the grid until AI racer 0 has lapped once from the
	 * line, checking it stays within the half-widths of its own track, passes every segment of the
	 * layout and counts each lap just past the line.
	 */
	private void assertRacerLapsOnTheRoad(int course, int segments) {
		startRace(course);
		Racer racer = Racer.racers[0];
		boolean[] passed = new boolean[segments];
		// The racer is on lap 1 from the line until it crosses again; 5000 frames bound the run.
		for (int f = 0; racer.lapCount < 2; f++) {
			assertTrue("lap " + racer.lapCount + " at " + hex(racer.playerX) + " after " + f + " frames", f < 5000);
			// The waiting player must not run out of time.
			RaceState.timeLeft = 1800;
			int laps = racer.lapCount;
			int pos = racer.playerX;
			RaceState.updateState(0, 0);
			Bounds segment = racer.track.getSegment(racer.playerX >> 8);
			assertTrue("racer lateral " + racer.playerZ + " at " + hex(racer.playerX),
					-segment.maxY / 32 <= racer.playerZ && racer.playerZ <= segment.depth / 32);
			// Racer.tick counts the 0x2800 -> 0x2700 move of the frame before, so it is already past.
			if (racer.lapCount != laps) {
				assertEquals(laps + 1, racer.lapCount);
				// The lap was counted on leaving segment 0x2800, so the position one frame earlier
				// is already in 0x2700.
				assertEquals(hex(0x2700), hex(racer.track.segmentBase(pos)));
			}
			if (racer.lapCount == 1) {
				assertEquals(segments, racer.track.segmentCount);
				passed[racer.playerX >> 8] = true;
			}
		}
		for (int s = 0; s < segments; s++) {
			assertTrue("segment " + hex(s) + " skipped", passed[s]);
		}
	}

	/** Draws the race overlay, which holds only the wrong-way banner, on a white image. */
	private static boolean bannerShown() {
		int w = GameCanvas.screenWidth;
		int h = GameCanvas.screenHeight;
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		// A white fill makes any other pixel part of the banner.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, w, h);
		GameHud.drawOverlay(g, null);
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
				return true;
			}
		}
		return false;
	}

	private static String hex(int v) {
		return Integer.toHexString(v);
	}
}
