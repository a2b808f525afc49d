/**
 * Scene visibility around the race camera. SettingsScreen hides every scene group for its car
 * preview; reset marks the scene for showing again at each race start, and update shows it on the
 * first 3D frame after the camera has been placed. Groups 0x68 to 0x6e stay hidden, as loading
 * leaves them.
 */
public class CameraRig {
	private static boolean pending;

	public static void reset() {
		pending = true;
	}

	public static void update(CameraController cam) {
		if (!pending) {
			return;
		}
		// Ids below 0x68 are shown; 0x68 to 0x6e stay hidden.
		for (int id = 0; id < 0x6f; id++) {
			SceneRenderer.setMeshRenderEnabled(id, id < 0x68);
		}
		// Cleared only after every group is set, so each reset shows the scene once.
		pending = false;
	}
}
