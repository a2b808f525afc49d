import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

import org.junit.Before;
import org.junit.Test;

/** The screens GameCanvas drives, with keys in and frames stepped as its loop does. */
public class GameCanvasTest {
	/**
	 * Key codes as Game.press takes them; the tests also press -4 for right and -3 for left
	 * directly.
	 */
	private static final int FIRE = -5;
	private static final int LEFT_SOFT = -6;
	private static final int RIGHT_SOFT = -7;
	private static final int DOWN = -2;

	private GameCanvas canvas;

	@Before
	public void onTitle() {
		// Screen, pages and settings live in static fields, so each test first puts them back to
		// the title with known settings.
		canvas = Game.start();
		canvas.keys.reset();
		GameCanvas.screen = GameCanvas.TITLE;
		GameCanvas.menuPage = 0;
		GameCanvas.textPage = -1;
		GameCanvas.paused = false;
		canvas.title.setState(1);
		// A zero idle timer keeps the demo from starting mid-test; it starts only after
		// IDLE_FRAMES frames on the title.
		canvas.title.setTimer(0);
		TrackConstants.courseSetting = 0;
		// Control type D, automatic gears, course setting 0 and sound on are the defaults the
		// tests rely on.
		TrackConstants.controlSetting = 3;
		TrackConstants.gearboxSetting = 0;
		TrackConstants.soundSetting = 0;
		GameCanvas.applySettings();
	}

	private static void down(int times) {
		for (int i = 0; i < times; i++) {
			Game.press(DOWN);
		}
	}

	/** From the title to a race on course 1 that has passed its intro and countdown. */
	private static void startRace() {
		Game.press(FIRE);
		Game.press(FIRE);
		assertEquals(GameCanvas.RACE, GameCanvas.screen);
		// 182 frames cover the intro and countdown; phase 2 is the racing phase, in which the
		// clock runs.
		Game.frames(182, 0);
		assertEquals(2, RaceState.phase);
	}

	@Test
	public void loadingFillsEverythingTheScreensUse() {
		// Loading ran before the logo: texts, sizes, images, sounds and text pages.
		assertEquals(GameCanvas.LOAD_TOTAL, GameCanvas.loadProgress);
		assertEquals(176, GameCanvas.viewSize);
		assertEquals(22, GameCanvas.viewY);
		assertNotNull(Localization.pressCenterLabel);
		assertNotNull(GameHud.images[10]);
		assertEquals(19, GameCanvas.sounds.players.length);
		assertNotNull(TextPanel.maxScroll);
		assertNotNull(TextPanel.lines[1][5]);
	}

	@Test
	public void logoLeadsToTheTitle() {
		// The logo runs 120 frames, then the title takes over by itself and drops the logo.
		GameHud.loadImages(2);
		canvas.title = new TitleScene(0);
		GameCanvas.screen = GameCanvas.LOGO;
		// After 120 frames the logo is still up; the 121st frame switches to the title.
		Game.frames(120, 0);
		assertEquals(GameCanvas.LOGO, GameCanvas.screen);
		Game.frames(1, 0);
		assertEquals(GameCanvas.TITLE, GameCanvas.screen);
		assertEquals(null, GameHud.images[8]);
	}

	@Test
	public void titleMenuOpensTextPagesThatScrollAndGoBack() {
		// Menu, then Help (item 1), scrolled and left with Back.
		Game.press(RIGHT_SOFT);
		assertEquals(1, GameCanvas.menuPage);
		down(1);
		Game.press(FIRE);
		assertEquals(0, GameCanvas.textPage);
		assertTrue(TextPanel.maxScroll[0] > 0);
		down(2);
		// Each DOWN on a text page scrolls by 1536, so two give 3072.
		assertEquals(2 * 1536, TextPanel.scrollOffset);
		Game.press(LEFT_SOFT);
		assertEquals(-1, GameCanvas.textPage);
		assertEquals(1, GameCanvas.menuPage);
		// The controls item shows the keys of the chosen control type.
		Game.press(DOWN);
		Game.press(DOWN);
		Game.press(DOWN);
		Game.press(FIRE);
		assertEquals(2, GameCanvas.textPage);
		assertEquals(SettingsScreen.settingNames[3], TextPanel.titles[2]);
		Game.press(LEFT_SOFT);
		// The first Back leaves the text page, the second leaves the menu for the title in state
		// 1.
		Game.press(LEFT_SOFT);
		assertEquals(0, GameCanvas.menuPage);
		assertEquals(1, canvas.title.getState());
	}

	@Test
	public void menuIsDrawnInTheMiddleOfTheScreen() {
		// Its header row is 8 pixels, 12 above the first of four items drawn 12 pixels apart.
		Game.press(RIGHT_SOFT);
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		Image image = Image.createImage(w, h);
		MenuPanel.drawMenu(image.getGraphics(), Graphics3D.getInstance(), h);
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		int top = -1;
		int bottom = -1;
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) != 0xFFFFFF) {
				bottom = i / w;
				top = top < 0 ? bottom : top;
			}
		}
		// 8 + 12 + 36 + 8 = 64 rows: header, gap, three steps down to the last item, and that
		// item's 8 rows.
		assertEquals(8 + 12 + 3 * 12 + 8, bottom + 1 - top);
		// The margins above and below differ by at most one pixel, so the block is centred
		// vertically.
		assertEquals(h - 1 - bottom, top, 1);
	}

	/**
	 * The timeout makes a wrap that never finishes fail instead of hanging the run.
	 */
	@Test(timeout = 5000)
	public void indentedWordWiderThanThePageStaysWholeOnItsOwnLine() {
		// The controls page is built again each time it opens. 26 letters are 208 pixels.
		String word = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		// %I% indents by one space, and the indent carries to the line the wrap breaks off.
		TextPanel.lines[2] = new String[] { "%I%" + word + " END" };
		TextPanel.wrapLines(2, Font.getDefaultFont(), GameCanvas.screenWidth, GameCanvas.screenHeight);
		assertArrayEquals(new String[] { " " + word, " END" }, TextPanel.lines[2]);
	}

	@Test
	public void recordsOpenFromTheMenuAndLeaveToIt() {
		// Records is the menu's fourth item.
		Game.press(RIGHT_SOFT);
		down(3);
		Game.press(FIRE);
		assertEquals(GameCanvas.RECORDS, GameCanvas.screen);
		assertEquals(2, canvas.title.getState());
		Game.press(FIRE);
		assertEquals(GameCanvas.TITLE, GameCanvas.screen);
		assertEquals(1, GameCanvas.menuPage);
	}

	@Test
	public void setupSavesItsRowsAndStartsTheRace() throws Exception {
		// FIRE on the title opens the setup; the course row is the third.
		Game.press(FIRE);
		assertEquals(GameCanvas.SETUP, GameCanvas.screen);
		Game.press(RIGHT_SOFT);
		assertEquals(0, GameCanvas.textPage);
		Game.press(LEFT_SOFT);
		down(2);
		Game.frames(3, 0);
		// Two rights move the course row from 0 to 2; the race level is the course setting plus
		// one.
		Game.press(-4);
		Game.press(-4);
		Game.press(FIRE);
		assertEquals(GameCanvas.RACE, GameCanvas.screen);
		assertEquals(2, TrackConstants.courseSetting);
		assertEquals(3, RaceState.level);
		// Cleared and then read back from the store, the course setting shows the setup saved it.
		TrackConstants.courseSetting = 0;
		SaveData.loadStore();
		SaveData.unpackFields();
		assertEquals(2, TrackConstants.courseSetting);
		// Back from the setup returns to the title.
		onTitle();
		Game.press(FIRE);
		Game.press(LEFT_SOFT);
		assertEquals(GameCanvas.TITLE, GameCanvas.screen);
	}

	@Test
	public void raceKeysFollowTheControlType() {
		// Type A accelerates with 2, the manual gearbox shifts with right, '*' changes the view.
		TrackConstants.controlSetting = 0;
		TrackConstants.gearboxSetting = 1;
		startRace();
		// The second argument of Game.frames holds key bits; 1 << 2 is key 2, held for 30 frames.
		Game.frames(30, 1 << 2);
		assertTrue(RaceSession.instance.velocity > 0);
		Game.frames(1, 0);
		int gear = RaceSession.instance.gear;
		Game.press(-4);
		assertEquals(gear + 1, RaceSession.instance.gear);
		int view = RaceState.cameraMode;
		Game.press(Canvas.KEY_STAR);
		assertTrue(view != RaceState.cameraMode);
		// Type D accelerates by itself, and its brake key stops that.
		TrackConstants.controlSetting = 3;
		Game.frames(1, 0);
		assertEquals(256, RaceSession.instance.throttle);
		Game.frames(1, 1 << 5);
		assertEquals(0, RaceSession.instance.throttle);
		assertEquals(256, RaceSession.instance.brake);
	}

	@Test
	public void timeOutEndsTheRaceOnTheTitle() {
		// With the time out, the race ends in phase 5 and goes back to the title, each frame painted.
		startRace();
		Graphics g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
		// A zero clock times the race out; 461 frames bound the ending, and painting each frame
		// checks that the ending screens draw.
		RaceState.timeLeft = 0;
		for (int i = 0; i < 461 && GameCanvas.screen == GameCanvas.RACE; i++) {
			Game.frames(1, 0);
			if (i == 60) {
				assertEquals(5, RaceState.phase);
			}
			canvas.paint(g);
		}
		assertEquals(GameCanvas.TITLE, GameCanvas.screen);
		assertEquals(null, RaceSession.instance);
	}

	@Test
	public void pauseStopsTheRaceAndReturnsToTheTitleOnYes() {
		// Pause holds the race and its sound; Back goes on; page 3 Yes returns to the title.
		startRace();
		Game.press(LEFT_SOFT);
		assertTrue(GameCanvas.paused);
		assertTrue(GameCanvas.sounds.paused);
		int time = RaceState.timeLeft;
		Game.frames(10, 0);
		assertEquals(time, RaceState.timeLeft);
		Game.press(LEFT_SOFT);
		assertFalse(GameCanvas.paused);
		assertFalse(GameCanvas.sounds.paused);
		// Hidden, the race stops too, and goes on when shown.
		canvas.hideNotify();
		Game.frames(5, 0);
		assertEquals(time, RaceState.timeLeft);
		canvas.showNotify();
		Game.frames(1, 0);
		assertEquals(time - 1, RaceState.timeLeft);
		Game.press(LEFT_SOFT);
		// Two downs in the pause menu reach the quit item; FIRE opens confirm page 3, and FIRE
		// again answers Yes.
		down(2);
		Game.press(FIRE);
		assertEquals(3, GameCanvas.menuPage);
		Game.press(FIRE);
		assertEquals(GameCanvas.TITLE, GameCanvas.screen);
		assertFalse(GameCanvas.paused);
	}

	@Test
	public void demoStartsWhenTheTitleIsLeftAloneAndEndsOnAKey() {
		// After the idle time the demo runs on its own; any key ends it.
		Game.frames(GameCanvas.IDLE_FRAMES + 1, 0);
		assertEquals(GameCanvas.DEMO, GameCanvas.screen);
		assertEquals(GameCanvas.DEMO, TrackConstants.screen);
		Game.frames(2, 0);
		assertEquals(12, RaceState.phase);
		int start = Racer.racers[0].playerX;
		Game.frames(60, 0);
		assertTrue(Racer.racers[0].playerX != start);
		Game.press(Canvas.KEY_NUM5);
		assertEquals(GameCanvas.TITLE, GameCanvas.screen);
		// Left alone, it ends by itself.
		GameCanvas.screen = GameCanvas.TITLE;
		// With the timer already at the idle time, two frames start the demo again.
		canvas.title.setTimer(GameCanvas.IDLE_FRAMES);
		Game.frames(2, 0);
		for (int i = 0; i < 2500 && GameCanvas.screen == GameCanvas.DEMO; i++) {
			Game.frames(1, 0);
		}
		assertEquals(GameCanvas.TITLE, GameCanvas.screen);
	}

	@Test
	public void soundFollowsTheSetupAndTheRaceMusic() {
		// The setup's last row turns sound off at once; setMusic starts and stops slot 17.
		Game.press(FIRE);
		// Four downs reach the sound row, the setup's last; right turns sound off, left turns it
		// back on.
		down(4);
		Game.frames(3, 0);
		Game.press(-4);
		assertEquals(1, TrackConstants.soundSetting);
		assertFalse(GameCanvas.sounds.enabled);
		Game.press(-3);
		assertTrue(GameCanvas.sounds.enabled);
		GameCanvas.stopMusic();
		GameCanvas.setMusic(1);
		GameCanvas.setMusic(2);
		// Music 1 then 2 leaves slot 17 current; 3 then 0 leaves it stopped.
		assertEquals(17, GameCanvas.sounds.currentIndex);
		GameCanvas.setMusic(3);
		GameCanvas.setMusic(0);
		assertFalse(GameCanvas.sounds.isPlaying(17));
	}
}
