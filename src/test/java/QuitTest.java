import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quitting from the title; it ends the MIDlet, so it runs in a JVM of its own. */
public class QuitTest {
	@Test
	public void quitConfirmEndsTheMidletOnYesOnly() {
		// End, then No stays on the title; End, then Yes destroys the MIDlet.
		Game.start();
		// 120 frames of logo, then the title on the 121st.
		Game.frames(121, 0);
		assertEquals(GameCanvas.TITLE, GameCanvas.screen);
		// Left soft on the title opens the quit confirm on menu page 4; down then FIRE picks No,
		// FIRE alone picks Yes.
		Game.press(-6);
		assertEquals(4, GameCanvas.menuPage);
		Game.press(-2);
		Game.press(-5);
		assertEquals(0, GameCanvas.menuPage);
		assertFalse(Ridge.killed);
		Game.press(-6);
		Game.press(-5);
		assertTrue(Ridge.killed);
	}
}
