/*
 * Checks HighScoreTable.insertScore against a known table of times 100 to 600, set before each
 * test and put back afterwards, since the table is shared static state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The six record times (TrackConstants.recordTimes) stay ascending: lower is better. */
public class HighScoreTableTest {
	private int[] saved;

	@Before
	public void setTable() {
		saved = (int[]) TrackConstants.recordTimes.clone();
		// Copied into the existing array rather than replaced, so code holding that array sees the
		// test values.
		System.arraycopy(new int[] { 100, 200, 300, 400, 500, 600 }, 0, TrackConstants.recordTimes, 0, 6);
	}

	@After
	public void restoreTable() {
		System.arraycopy(saved, 0, TrackConstants.recordTimes, 0, 6);
	}

	@Test
	public void betterTimeTakesItsPlaceAndPushesTheRestDown() {
		// 250 falls between 200 and 300; 600 drops off the end.
		assertTrue(HighScoreTable.insertScore(250));
		assertArrayEquals(new int[] { 100, 200, 250, 300, 400, 500 }, TrackConstants.recordTimes);
	}

	@Test
	public void timeNoBetterThanTheSixthIsRefused() {
		// A tie with the sixth time is refused too.
		assertFalse(HighScoreTable.insertScore(600));
		assertFalse(HighScoreTable.insertScore(601));
		assertArrayEquals(new int[] { 100, 200, 300, 400, 500, 600 }, TrackConstants.recordTimes);
	}
}
