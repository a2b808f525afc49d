import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The cameras stand behind the car they follow, or look at it, at any yaw. World x and z are
 * position.x and position.z; a car with yaw a moves along (sin a, cos a).
 */
public class CameraControllerTest {
	/**
	 * The four axes plus 555, off every axis; 4096 steps a turn.
	 */
	private static final int[] YAWS = { 0, 1024, 2048, 3072, 555 };

	private final CameraController camera = CameraController.controller;
	private RaceSession car;

	@Before
	public void startRace() {
		car = Game.race(1);
	}

	@Test
	public void raceViewThreeFollowsBehindThePlayerAtAnyYaw() {
		// Steps the race until its phase reaches 2 before switching the view.
		while (RaceState.phase < 2) {
			RaceState.updateState(0, 0);
		}
		// Key bit 0x10 switches the race from the in-car view to camera mode 3.
		RaceState.updateState(0, 0x10);
		assertEquals(3, RaceState.cameraMode);
		assertBehindAndFacing(car.rotation.y, 200);

		for (int i = 0; i < YAWS.length; i++) {
			// The car drives straight along its yaw; a reset camera takes the new heading at once.
			car.rotation.y = YAWS[i];
			car.heading2 = YAWS[i];
			camera.reset();
			camera.onEvent(RaceState.cameraMode, car);
			assertBehindAndFacing(YAWS[i], 200);
		}
	}

	@Test
	public void replayChaseCameraIsBehindAndFrontCameraLooksBack() {
		for (int i = 0; i < YAWS.length; i++) {
			car.rotation.y = YAWS[i];
			camera.applyState(2, car);
			assertBehindAndFacing(YAWS[i], 250);

			camera.applyState(3, car);
			assertTrue("in front at yaw " + YAWS[i], along(YAWS[i]) > 300);
			// The side-to-side sway swings the camera by at most 128 steps, about 11 degrees.
			assertTrue("faces the car at yaw " + YAWS[i], facing() > 0.97);
		}
	}

	@Test
	public void tracksideCameraFacesTheCarAroundTheTrack() {
		int[] trackPositions = { 0x4400, 0x9000, 0xC800, 0x1800, 0xF000 };
		for (int i = 0; i < trackPositions.length; i++) {
			// Puts the car on the centre line at each position, facing along the road.
			RoadTrack.instance.fillSegmentState(trackPositions[i], 0, car.position, car.rotation);
			car.playerX = trackPositions[i];
			camera.applyState(0, car);
			// The spot is the table row for the nearest track position, beside the road, pulled
			// halfway to the car; read with x and z swapped it would lie across the map.
			double dx = car.position.x - camera.position.x;
			double dz = car.position.z - camera.position.z;
			assertTrue("near the car at " + trackPositions[i], Math.sqrt(dx * dx + dz * dz) < 4096);
			assertTrue("faces the car at " + trackPositions[i], facing() > 0.999);
		}
	}

	private void assertBehindAndFacing(int yaw, int minDistance) {
		assertTrue("behind at yaw " + yaw + ": " + along(yaw), along(yaw) < -minDistance);
		// Within 3 units of the car's line.
		assertEquals("sideways at yaw " + yaw, 0, side(yaw), 3);
		assertTrue("faces the car at yaw " + yaw, facing() > 0.999);
	}

	// Camera minus car along the car's forward (sin yaw, cos yaw).
	private double along(int yaw) {
		// 2048 steps make pi.
		double a = yaw * Math.PI / 2048;
		return (camera.position.x - car.position.x) * Math.sin(a) + (camera.position.z - car.position.z) * Math.cos(a);
	}

	// Camera minus car across the car's forward.
	private double side(int yaw) {
		double a = yaw * Math.PI / 2048;
		return (camera.position.x - car.position.x) * Math.cos(a) - (camera.position.z - car.position.z) * Math.sin(a);
	}

	// Cosine between the camera's own yaw and the line from the camera to the car, ground plane.
	private double facing() {
		double a = camera.rotation.y * Math.PI / 2048;
		double dx = car.position.x - camera.position.x;
		double dz = car.position.z - camera.position.z;
		// 1 means straight at the car; 0.999 allows about 2.6 degrees, 0.97 about 14.
		return (dx * Math.sin(a) + dz * Math.cos(a)) / Math.sqrt(dx * dx + dz * dz);
	}
}
