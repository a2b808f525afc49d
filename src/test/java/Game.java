/** The game as the MIDlet joins it, loaded once per test JVM on the emulator's headless device. */
class Game {
	static Ridge midlet;
	static GameCanvas canvas;

	static synchronized GameCanvas start() {
		if (canvas == null) {
			EmulatorEnv.init();
			midlet = new Ridge();
			canvas = new GameCanvas(midlet);
			// Full screen before load, which reads the canvas size.
			canvas.setFullScreenMode(true);
			// load is called directly with no canvas thread, so tests drive frames through step.
			canvas.load();
		}
		return canvas;
	}

	/** Starts a race on the course as the setup does, with the first frame run: the cars are on the grid. */
	static RaceSession race(int course) {
		start();
		// courseSetting counts from 0.
		TrackConstants.courseSetting = course - 1;
		RaceState.startRace();
		RaceState.updateState(0, 0);
		return RaceSession.instance;
	}

	/** Runs n frames with the given key bits held, then lets go; the first frame also sees them pressed. */
	static void frames(int n, int held) {
		// Pressed once only: step clears it after the first frame.
		canvas.keys.pressedKeys = held;
		for (int i = 0; i < n; i++) {
			canvas.keys.heldKeys = held;
			canvas.step();
		}
		canvas.keys.heldKeys = 0;
	}

	/** Presses and releases the key with the given code, then runs one frame. */
	static void press(int code) {
		canvas.keyPressed(code);
		// Released before the frame runs, so step sees the key pressed but no longer held.
		canvas.keyReleased(code);
		canvas.step();
	}
}
