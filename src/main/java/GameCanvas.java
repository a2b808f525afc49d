import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

/**
 * The game's main canvas. Its thread loads everything, then runs the 30-frames-a-second loop until
 * the MIDlet is destroyed: keys in, one update of the current screen, one paint.
 */
public class GameCanvas extends Canvas implements Runnable {
	// Screens. RACE and DEMO are the values that RaceState.updateView and SceneRenderer.render
	// expect in TrackConstants.screen, which mirrors the screen.
	static final int LOADING = 0;
	static final int LOGO = 1;
	static final int TITLE = 2;
	static final int SETUP = 3;
	static final int RECORDS = 4;
	static final int RACE = 5;
	static final int DEMO = 6;

	// Frames the title waits untouched before the attract demo starts.
	static final int IDLE_FRAMES = 600;
	/**
	 * Progress steps that fill the loading bar; the drawn width is clamped to it.
	 */
	static final int LOAD_TOTAL = 65;

	static final String[] soundNames = new String[19];
	// One channel: the race music (17) loops at the lowest priority, so it never cuts a voice.
	static final int[] soundPriorities = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1 };
	static final int[] soundLoops = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1 };

	// Race key masks per control type A to D, as SettingsScreen.controlHelp lists them: keypad
	// digit d is bit 1 << d, '*' 0x400, '#' 0x800, then up, left, right, down and fire.
	static final int[] accelKeys = { 0x10124, 0x10820, 0x11820, 0 };
	static final int[] brakeKeys = { 0x1, 0x1, 0x8001, 0x10820 };
	static final int[] rightKeys = { 0x248, 0x1046, 0x46, 0x46 };
	static final int[] leftKeys = { 0x892, 0x8310, 0x310, 0x310 };

	static GameCanvas canvas;
	static int screenWidth;
	static int screenHeight;
	// The game area starts at the top of the canvas.
	static int topY;
	static int viewX;
	static int viewY;
	static int viewSize;
	static int loadProgress;
	static int frameTicks;
	static String[] pauseMenuItems = new String[6];
	static Command[] leftCommands = new Command[5];
	static Command[] rightCommands = new Command[5];
	static SoundPlayer sounds;

	static int screen;
	// The open MenuPanel page (0 for none) and TextPanel page (-1 for none), shown over the screen.
	static int menuPage;
	static int textPage = -1;
	static boolean paused;
	private static boolean hidden;

	private final Ridge midlet;
	final KeyState keys;
	private Graphics3D g3d;
	TitleScene title;
	SettingsScreen settings;

	GameCanvas(Ridge midlet) {
		this.midlet = midlet;
		canvas = this;
		keys = new KeyState(this);
		MenuPanel.options = new String[5][];
		MenuPanel.labels = new String[5][];
		for (int i = 0; i < soundNames.length; i++) {
			soundNames[i] = "/snd" + i + ".mid";
		}
	}

	public void run() {
		// The full-screen size is known once the canvas is shown.
		for (int i = 0; i < 30 && !isShown(); i++) {
			sleep(33);
		}
		load();
		long start = System.currentTimeMillis();
		int frames = 0;
		while (!Ridge.killed) {
			step();
			repaint();
			serviceRepaints();
			frames++;
			// Deadline of this frame counted from start, so a slow frame is made up by shorter
			// waits later instead of pushing every later frame back.
			long wait = start + TrigMath.framesToMillis(frames) - System.currentTimeMillis();
			if (wait > 0) {
				sleep(wait);
			} else if (wait < -100) {
				// Too far behind: start counting again instead of catching up.
				start = System.currentTimeMillis();
				frames = 0;
			} else {
				// Up to 100 ms behind: run the next frame at once, letting other threads in first.
				Thread.yield();
			}
		}
	}

	private static void sleep(long millis) {
		try {
			// An interrupt only ends the wait early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	private void progress(int steps) {
		loadProgress += steps;
		// Painted at once, because load runs on the canvas thread before the loop does any
		// repaint.
		repaint();
		serviceRepaints();
	}

	void load() {
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Square 3D view centred on the canvas; e.g. 240 x 320 gives size 240 at (0, 40).
		viewSize = Math.min(screenWidth, screenHeight);
		viewX = (screenWidth - viewSize) / 2;
		viewY = (screenHeight - viewSize) / 2;
		TrackConstants.accelRate = 8;
		String locale = System.getProperty("microedition.locale");
		new Localization(locale != null ? locale : "en");
		GameHud.loadImages(1);
		screen = LOADING;
		progress(2);
		SaveData.loadOrCreate();
		sounds = new SoundPlayer(true, true);
		sounds.loadSounds(soundNames, null, soundPriorities, soundLoops);
		applySettings();
		GameHud.loadImages(2);
		progress(2);
		GameHud.initRendering();
		// A failed 3D renderer setup does not stop the load.
		try {
			SceneRenderer.init();
		} catch (Exception e) {
		}
		RaceScene.loadModels();
		progress(4);
		TitleScene.initMesh();
		// One bar step per sound loaded, until loadNext reports none left.
		while (sounds.loadNext() != 0) {
			progress(1);
		}
		TextPanel.lines[1][3] = "%C%" + Localization.versionLabel;
		TextPanel.lines[1][4] = "";
		TextPanel.lines[1][5] = "%C%c 1993-2006 SAMPLE SOFT";
		TextPanel.wrapLines(0, Font.getDefaultFont(), screenWidth, screenHeight);
		TextPanel.wrapLines(1, Font.getDefaultFont(), screenWidth, screenHeight);
		g3d = Graphics3D.getInstance();
		title = new TitleScene(0);
		// title exists before the screen leaves LOADING; paint shows the loading view while title
		// is null.
		screen = LOGO;
	}

	/** Opens text page 0 (help), 1 (about) or 2, which is filled with the controls of the chosen type. */
	static void openText(int page) {
		if (page == 2) {
			TextPanel.titles[2] = SettingsScreen.settingNames[3];
			TextPanel.lines[2] = SettingsScreen.controlHelp[TrackConstants.controlSetting];
			TextPanel.wrapLines(2, Font.getDefaultFont(), screenWidth, screenHeight);
		}
		TextPanel.currentIndex = textPage = page;
		TextPanel.scrollOffset = 0;
	}

	static void openMenu(int page) {
		MenuPanel.pageIndex = menuPage = page;
		MenuPanel.selectedIndex = 0;
	}

	/** One frame of the current screen, with the keys pressed since the last frame; none while hidden. */
	void step() {
		if (hidden) {
			return;
		}
		int held;
		int pressed;
		// Read and cleared under the lock the key callbacks take, so a press between the read and
		// the clear is not lost. Held keys carry over; presses count once.
		synchronized (keys) {
			held = keys.heldKeys;
			pressed = keys.pressedKeys;
			keys.pressedKeys = 0;
			keys.clearSoftKeys();
		}
		frameTicks++;
		if (textPage >= 0) {
			TextPanel.scroll(pressed);
			// Left soft key (0x20000) closes the page.
			if ((pressed & 0x20000) != 0) {
				textPage = -1;
			}
		} else if (menuPage != 0) {
			menuKeys(pressed);
		} else {
			switch (screen) {
			case LOGO:
				if (title.updateState(held, pressed)) {
					screen = TITLE;
				}
				break;
			case TITLE:
				// Left soft key opens menu 4, whose other choices quit the MIDlet; right soft key
				// (0x40000) opens menu 1.
				if ((pressed & 0x20000) != 0) {
					openMenu(4);
					title.setState(3);
				} else if ((pressed & 0x40000) != 0) {
					openMenu(1);
					title.setState(3);
				} else if (title.updateState(held, pressed)) {
					settings = new SettingsScreen();
					screen = SETUP;
				} else if (pressed != 0) {
					title.setTimer(0);
				} else if (title.getTimer() > IDLE_FRAMES) {
					startDemo();
				}
				break;
			case SETUP:
				if ((pressed & 0x20000) != 0) {
					settings = null;
					toTitle();
				} else if ((pressed & 0x40000) != 0) {
					openText(0);
				} else if (settings.handleKeys(frameTicks, pressed)) {
					// Settings are stored before the race starts.
					settings.saveSettings();
					SaveData.packFields();
					SaveData.saveStore();
					settings = null;
					RaceState.startRace();
					screen = RACE;
				}
				break;
			case RECORDS:
				// Fire or the left soft key.
				if ((pressed & 0x30000) != 0) {
					screen = TITLE;
					openMenu(1);
					title.setState(3);
				}
				break;
			case RACE:
				if ((pressed & 0x20000) != 0) {
					// Sound stays suspended until the pause menu is left with the back key.
					paused = true;
					sounds.suspend();
					openMenu(2);
					break;
				}
				if (Notice.timer > 0) {
					Notice.timer--;
				}
				int scheme = TrackConstants.controlSetting;
				// Race keys: 1 right, 2 left, 4 accelerate, 8 brake.
				int raceHeld = 0;
				if ((held & rightKeys[scheme]) != 0) {
					raceHeld |= 1;
				}
				if ((held & leftKeys[scheme]) != 0) {
					raceHeld |= 2;
				}
				// Type D accelerates by itself while the brake is not held.
				if (scheme == 3 ? (held & brakeKeys[3]) == 0 : (held & accelKeys[scheme]) != 0) {
					raceHeld |= 4;
				}
				if ((held & brakeKeys[scheme]) != 0) {
					raceHeld |= 8;
				}
				int racePressed = 0;
				// '*' or the right soft key gives 0x10, which the tests use to change the view;
				// right 0x20, left 0x40, fire or digit 5 0x80.
				if ((pressed & 0x40400) != 0) {
					racePressed |= 0x10;
				}
				if ((pressed & 0x4000) != 0) {
					racePressed |= 0x20;
				}
				if ((pressed & 0x2000) != 0) {
					racePressed |= 0x40;
				}
				if ((pressed & 0x10020) != 0) {
					racePressed |= 0x80;
				}
				if (RaceState.updateState(raceHeld, racePressed)) {
					endRace();
				} else {
					RaceState.updateView();
				}
				break;
			case DEMO:
				// Any key ends the demo.
				if (pressed != 0 || RaceState.updateState(0, 0)) {
					endRace();
				} else {
					RaceState.updateView();
				}
				break;
			}
		}
		TrackConstants.screen = screen;
	}

	private void menuKeys(int pressed) {
		boolean back = (pressed & 0x20000) != 0;
		// The back key never counts as a choice.
		boolean chosen = !back && MenuPanel.handleKey(pressed);
		int item = MenuPanel.selectedIndex;
		switch (menuPage) {
		case 1:
			if (back) {
				menuPage = 0;
				toTitle();
			} else if (chosen) {
				if (item == 3) {
					menuPage = 0;
					screen = RECORDS;
					title.setState(2);
				} else {
					// Item 0 opens the controls page; items 1 and 2 open text pages 0 and 1.
					openText(item == 0 ? 2 : item - 1);
				}
			}
			break;
		case 2:
			if (back) {
				menuPage = 0;
				paused = false;
				sounds.resumeAll();
			} else if (chosen) {
				if (item == 2) {
					openMenu(3);
				} else {
					// Item 0 opens the controls page, item 1 the help page.
					openText(item == 0 ? 2 : 0);
				}
			}
			break;
		case 3:
			// Item 1 or back returns to the pause menu; any other item ends the race.
			if (back || chosen && item == 1) {
				openMenu(2);
			} else if (chosen) {
				endRace();
			}
			break;
		case 4:
			if (back || chosen && item == 1) {
				menuPage = 0;
				toTitle();
			} else if (chosen) {
				sounds.stopAll();
				midlet.destroyApp(true);
			}
			break;
		}
	}

	private void toTitle() {
		screen = TITLE;
		title.setState(1);
		title.setTimer(0);
	}

	private void startDemo() {
		RaceState.startRace();
		// Racer.startRace(1) runs the demo on course 2, the short layout.
		RaceState.level = 2;
		RoadTrack.setZones(0);
		RaceState.phase = 11;
		screen = DEMO;
	}

	/** Leaves a race or the demo for the title, with the settings and records saved. */
	private void endRace() {
		// Saved before the sounds are reset and the objects cleared.
		SaveData.packFields();
		SaveData.saveStore();
		sounds.reset();
		paused = false;
		menuPage = 0;
		Notice.timer = 0;
		RaceScene.resetObjects();
		toTitle();
	}

	static void setMusic(int state) {
		// 1 and 2 start the race music, 3 and 0 stop it; each pair comes in one frame.
		if (state == 2) {
			sounds.play(17, false);
		} else if (state == 0) {
			sounds.stopSound(17);
		}
	}

	static void stopMusic() {
		sounds.stopAll();
	}

	/** Turns sound on or off from the setup's last row. */
	static void applySettings() {
		if (TrackConstants.soundSetting == 0) {
			sounds.resume();
		} else {
			sounds.disable();
		}
	}

	/** The short feedback effect: 1 on impact and landing, 2 while sliding. */
	static void playEffect(int effect) {
		// Vibrates 100 ms for effect 1 and 20 ms for anything else.
		Display.getDisplay(canvas.midlet).vibrate(effect == 1 ? 100 : 20);
	}

	static void resetClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/** The sprite layer of the race: the wrong-way banner and the time-extended mark. */
	void drawSprites(Graphics g) {
		GameHud.drawOverlay(g, null);
		GameHud.drawEdgeIndicator(g, Notice.timer > 0);
	}

	protected void paint(Graphics g) {
		resetClip(g);
		if ((screen == RACE || screen == DEMO) && RaceState.phase < 0) {
			// The race loads its cars on its first frame.
			return;
		}
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (screen == LOADING || title == null) {
			GameHud.drawTiles(g, screenHeight);
			if (Localization.loadingLabel != null) {
				int y = screenHeight / 2 - 12;
				// Labels run 8 pixels a character, so this centres them; e.g. 7 characters on 240
				// pixels start at x 92.
				GameHud.drawLabel(g, screenWidth - Localization.loadingLabel.length() * 8 >> 1, y,
						Localization.loadingLabel);
				g.setColor(0xffffff);
				g.drawRect(16, y + 14, screenWidth - 33, 6);
				// e.g. 33 of 65 steps on a 240-pixel canvas fill 33 * 204 / 65 = 103 pixels.
				g.fillRect(18, y + 16, Math.min(loadProgress, LOAD_TOTAL) * (screenWidth - 36) / LOAD_TOTAL, 3);
			}
			return;
		}
		// Index into leftCommands and rightCommands; 3 draws no labels.
		int commands = 4;
		if (screen == RACE || screen == DEMO) {
			// Tiles fill the margins the square view leaves.
			if (viewSize < screenWidth || viewSize < screenHeight) {
				GameHud.drawTiles(g, screenHeight);
			}
			g3d.bindTarget(g);
			try {
				SceneRenderer.render(g3d);
			} finally {
				// Released in finally, so an exception from render does not leave the target
				// bound.
				g3d.releaseTarget();
			}
			RaceState.renderFrame(g, g3d, this, paused);
			if (RaceState.phase == 14) {
				RaceState.drawSlideBars(g);
			}
			resetClip(g);
			if (paused && textPage < 0) {
				GameHud.drawLabelIn3D(g, g3d, screenWidth - Localization.pausedLabel.length() * 8 >> 1, 8, 0x4080E0,
						Localization.pausedLabel);
			}
			commands = screen == DEMO ? 0 : 3;
		} else {
			title.render(g, g3d, screen == TITLE && menuPage == 0 ? 0 : 1);
			if (screen == SETUP) {
				settings.drawScreen(g, g3d);
				commands = 2;
			} else if (screen == LOGO) {
				commands = 0;
			} else if (screen == TITLE) {
				commands = 1;
			}
		}
		resetClip(g);
		if (textPage >= 0) {
			TextPanel.draw(g, g3d, screenWidth, screenHeight);
			commands = 4;
		} else if (menuPage != 0) {
			MenuPanel.drawMenu(g, g3d, screenHeight);
			commands = 4;
		}
		if (commands != 3) {
			String left = leftCommands[commands].getLabel();
			String right = rightCommands[commands].getLabel();
			GameHud.drawLabel(g, 2, screenHeight - 10, left);
			GameHud.drawLabel(g, screenWidth - right.length() * 8 - 2, screenHeight - 10, right);
		}
	}

	protected void keyPressed(int code) {
		int bit = keyBit(code);
		synchronized (keys) {
			keys.heldKeys |= bit;
			// Presses pile up until the next step, so a key pressed and released within one frame
			// is still seen.
			keys.pressedKeys |= bit;
		}
	}

	protected void keyReleased(int code) {
		int bit = keyBit(code);
		synchronized (keys) {
			// Only the held bit clears; a press not yet read stays.
			keys.heldKeys &= ~bit;
		}
	}

	/** The key bit of a key code: digits first, then '*', '#', the soft keys and the game actions. */
	int keyBit(int code) {
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			// Digit d gives bit d; e.g. '7' gives 0x80.
			return 1 << (code - KEY_NUM0);
		}
		switch (code) {
		case KEY_STAR:
			return 0x400;
		case KEY_POUND:
			return 0x800;
		// Two codes each for the left and right soft keys, as handsets report them.
		case -6:
		case -21:
			return 0x20000;
		case -7:
		case -22:
			return 0x40000;
		}
		try {
			// getGameAction throws on codes that are not valid keys; those give 0.
			switch (getGameAction(code)) {
			case UP:
				return 0x1000;
			case LEFT:
				return 0x2000;
			case RIGHT:
				return 0x4000;
			case DOWN:
				return 0x8000;
			case FIRE:
				return 0x10000;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	protected void hideNotify() {
		hidden = true;
		// No key stays held while the canvas is hidden.
		keys.reset();
		if (sounds != null) {
			sounds.suspend();
		}
	}

	protected void showNotify() {
		hidden = false;
		// A paused race keeps its sound off; the pause menu resumes it.
		if (!paused && sounds != null) {
			sounds.resumeAll();
		}
	}
}
