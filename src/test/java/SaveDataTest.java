/*
 * Checks that SaveData writes the game's settings, best laps, best totals and record times into
 * the "RidgeRacer" record store and that a later load puts them back into the static fields of
 * TrackConstants. The Before method snapshots those fields and RaceState.course4Won; the After
 * method restores them, packs and saves, so the store holds the pre-test values again. Each test
 * deletes the store first, so its outcome does not depend on earlier runs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The settings and records in TrackConstants survive a save and the next start's load. */
public class SaveDataTest {
	private int[] saved;
	private int[] savedBestLaps;
	private int[] savedTotals;
	private int[] savedRecords;
	private boolean savedNewRecord;

	@Before
	public void keepTheValues() {
		EmulatorEnv.init();
		saved = new int[] { TrackConstants.carSetting, TrackConstants.gearboxSetting, TrackConstants.courseSetting,
				TrackConstants.controlSetting, TrackConstants.soundSetting, TrackConstants.wonCourses };
		// Clones are needed because the tests overwrite these arrays in place with
		// System.arraycopy and Arrays.fill.
		savedBestLaps = (int[]) TrackConstants.bestLaps.clone();
		savedTotals = (int[]) TrackConstants.bestTotals.clone();
		savedRecords = (int[]) TrackConstants.recordTimes.clone();
		savedNewRecord = RaceState.course4Won;
	}

	/** Puts the values back and saves them, so a later start loads what it would have loaded. */
	@After
	public void restoreTheValues() {
		setSettings(saved);
		System.arraycopy(savedBestLaps, 0, TrackConstants.bestLaps, 0, 4);
		System.arraycopy(savedTotals, 0, TrackConstants.bestTotals, 0, 4);
		System.arraycopy(savedRecords, 0, TrackConstants.recordTimes, 0, 6);
		RaceState.course4Won = savedNewRecord;
		// packFields runs before saveStore here, as everywhere in these tests.
		SaveData.packFields();
		SaveData.saveStore();
	}

	@Test
	public void firstStartSavesTheValuesItHas() throws Exception {
		deleteStore();
		int[] settings = { 5, 1, 2, 1, 1, 3 };
		setSettings(settings);

		// With the store deleted, loadOrCreate must keep the current fields rather than overwrite
		// them; the reload below shows it also wrote them.
		SaveData.loadOrCreate();
		assertSettings(settings);

		// Zeroing the fields proves the next values come from the store, not from fields left
		// unchanged.
		setSettings(new int[6]);
		// True here means a store exists, which only the loadOrCreate call above could have
		// created.
		assertTrue(SaveData.loadStore());
		SaveData.unpackFields();
		assertSettings(settings);
	}

	@Test
	public void savedSettingsAndRecordsComeBackOnTheNextStart() throws Exception {
		deleteStore();
		setSettings(new int[] { 1, 0, 0, 3, 0, 0 });
		SaveData.packFields();
		SaveData.saveStore();

		// A second save, as at the end of a race, overwrites the first.
		int[] settings = { 12, 1, 3, 2, 1, 0x1F };
		// 1 << 20 is 1048576, above 16 bits, so a value wider than a short must survive the round
		// trip.
		int[] bestLaps = { 61234, 70001, 1 << 20, 77765 };
		int[] totals = { 136000, 169999, 250001, 239999 };
		int[] records = { 199000, 240765, 245765, 250765, 255765, 260765 };
		setSettings(settings);
		System.arraycopy(bestLaps, 0, TrackConstants.bestLaps, 0, 4);
		System.arraycopy(totals, 0, TrackConstants.bestTotals, 0, 4);
		System.arraycopy(records, 0, TrackConstants.recordTimes, 0, 6);
		SaveData.packFields();
		SaveData.saveStore();

		setSettings(new int[6]);
		Arrays.fill(TrackConstants.bestLaps, 0);
		Arrays.fill(TrackConstants.bestTotals, 0);
		Arrays.fill(TrackConstants.recordTimes, 0);
		// Cleared so that a true after loading can only come from the stored won courses.
		RaceState.course4Won = false;
		SaveData.loadOrCreate();

		assertSettings(settings);
		assertArrayEquals(bestLaps, TrackConstants.bestLaps);
		assertArrayEquals(totals, TrackConstants.bestTotals);
		assertArrayEquals(records, TrackConstants.recordTimes);
		// Bit 3 of the won courses is the fourth course, which sets course4Won.
		assertTrue(RaceState.course4Won);
	}

	private static void deleteStore() throws Exception {
		// A missing store is already the wanted state, so not-found is ignored.
		try {
			RecordStore.deleteRecordStore("RidgeRacer");
		} catch (RecordStoreNotFoundException e) {
		}
	}

	// car, gearbox, course, control type, sound, won courses
	private static void setSettings(int[] v) {
		TrackConstants.carSetting = v[0];
		TrackConstants.gearboxSetting = v[1];
		TrackConstants.courseSetting = v[2];
		TrackConstants.controlSetting = v[3];
		TrackConstants.soundSetting = v[4];
		TrackConstants.wonCourses = v[5];
	}

	private static void assertSettings(int[] v) {
		assertArrayEquals(v, new int[] { TrackConstants.carSetting, TrackConstants.gearboxSetting, TrackConstants.courseSetting,
				TrackConstants.controlSetting, TrackConstants.soundSetting, TrackConstants.wonCourses });
	}
}
