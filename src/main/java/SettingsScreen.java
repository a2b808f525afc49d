/*
 * The constructor copies the five saved settings from TrackConstants into rowIndices and sets up a
 * race session, textures and camera for the first row's preview. handleKeys runs once per frame:
 * it applies at most one key action and returns true when the player backs out. drawScreen then
 * renders from rowIndices, selectedRow and the scroll state. saveSettings writes rows 0 to 3 back
 * to TrackConstants. The static label tables are filled by the Localization constructor, which
 * must run before anything is drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

// Settings screen: scrolls through the setting rows and lets the player
// change the value of the selected one. The first row also shows a 3D
// preview and stat bars for the chosen entry.
public class SettingsScreen {
	/**
	 * Current option index per row, in the order car, gearbox, course, control, sound; handleKeys
	 * keeps each one from 0 to rowLimits[row]-1.
	 */
	private int[] rowIndices;
	/**
	 * Index of the centered row, 0 to 4; moving past either end wraps around.
	 */
	private int selectedRow;
	/**
	 * 1 after moving to the previous row, -1 after moving to the next, 0 when idle; drawScreen
	 * uses it to pick the sign of the slide.
	 */
	private int scrollDirection;
	/**
	 * Set to 10 on a row move and lowered by 4 per handleKeys call (10, 6, 2, then 0), so each
	 * slide lasts three frames.
	 */
	private int scrollOffset;

	static final String[] settingNames = new String[5];
	/**
	 * Maps a first-row option index to the id stored as the session stage and used to index
	 * RaceScene.carStats; the 13 entries match the 13 names in optionLabels[0].
	 */
	public static final int[] carIds = {
		0,
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		10,
		11,
		12
	};

	/**
	 * Number of options per row; entry 0 is static and is overwritten by every constructor call,
	 * depending on the courses won.
	 */
	public static int[] rowLimits = new int[]{4, 2, 4, 4, 2, 2};
	/**
	 * Width in characters of the widest option label; Localization recomputes it, and drawScreen
	 * uses it to place the arrow markers.
	 */
	static int maxLabelLength = 16;
	/**
	 * Row 0 has fixed names; rows 1 to 4 are filled by Localization, and their lengths set how
	 * many labels it looks up.
	 */
	static final String[][] optionLabels = new String[][]{
			{"F/A RACING #3", "RYUKYU #4", "SOLVALOU #2", "SOLVALOU #12",
				"MAPPY #15", "MAPPY #5",
				"GALAGA #16", "GALAGA #6", "BOSCONIAN #18",
				"NEBULASRAY #8",
				"XEVIOUS #7", "XEVIOUS #17", "DEVIL #13"
			},
			{null, null},
			{null, null, null, null},
			{null, null, null, null},
			{null, null}
	};
	/**
	 * Four courses with three lines each, filled by Localization and shown for row 2.
	 */
	static final String[][] courseDescriptions = new String[4][];
	static final String[][] controlHelp = new String[][]{
			{"[%" + "]" + " / [" + "$" + "]", "[" + "2" + "]" + "[" + "5" + "]" +
	"[" + "8" + "]" + "[" + "f" + "]", "[" + "0" + "]", "[" + "3" + "]" +
	"[" + "6" + "]" + "[" + "9" + "]", "[" + "1" + "]" + "[" + "4" + "]" +
	"[" + "7" + "]" + "[" + "#" + "]", "[" + "*" + "]"},
		{"[%" + "]" + " / [" + "$" + "]", "[" + "f" + "]" + "[" + "5" + "]" +
				"[" + "#" + "]", "[" + "0" + "]", "[" + "&" + "]" + "[" + "1" + "]" +
	"[" + "2" + "]" + "[" + "6" + "]", "[" + "@" + "]" + "[" + "4" + "]" +
	"[" + "8" + "]" + "[" + "9" + "]", "[" + "*" + "]"},
		{"[%" + "]" + " / [" + "$" + "]", "[" + "&" + "]" + "[" + "f" + "]" +
					"[" + "5" + "]" + "[" + "#" + "]", "[" + "@" + "]" +
						"[" + "0" + "]", "[" + "1" + "]" + "[" + "2" + "]" +
					"[" + "6" + "]", "[" + "4" + "]" + "[" + "8" + "]" +
				"[" + "9" + "]", "[" + "*" + "]"},
		{"[%" + "]" + " / [" + "$" + "]", "", "[" + "f" + "]" + "[" + "5" +
						"]" + "[" + "#" + "]", "[" + "1" + "]" + "[" + "2" + "]" +
					"[" + "6" + "]", "[" + "4" + "]" + "[" + "8" + "]" +
				"[" + "9" + "]", "[" + "*" + "]"}
	};
	/**
	 * One empty line for each sound option, drawn for row 4.
	 */
	private final String[][] extraRowText = new String[][]{{""},
		{""}};
	static final String[] carStatLabels = new String[4];

	SettingsScreen() {
		rowIndices = new int[5];
		selectedRow = 0;
		rowIndices[0] = TrackConstants.carSetting;
		rowIndices[1] = TrackConstants.gearboxSetting;
		rowIndices[2] = TrackConstants.courseSetting;
		rowIndices[3] = TrackConstants.controlSetting;
		rowIndices[4] = TrackConstants.soundSetting;
		// How many entries the first row offers depends on the courses won.
		if (TrackConstants.wonCourses == 0x1F) {
			rowLimits[0] = 13;
		} else if ((TrackConstants.wonCourses & 0x7) == 0x7) {
			rowLimits[0] = 12;
		} else {
			rowLimits[0] = 4;
		}
		Racer.initRacers();
		// Clears the active flag on the twelve racers that initRacers prepared, so only the
		// session entry is used.
		for (int i = 11; i >= 0; --i) {
			Racer.racers[i].active = 0;
		}

		// Reuses an existing session, so the preview keeps any state it already had.
		if (RaceSession.instance == null) {
			RaceSession.instance = new RaceSession();
		}

		// rowIndices[0] came from saved data, so it has to stay below 13 to index carIds.
		RaceSession.instance.stage = carIds[rowIndices[0]];
		RaceSession.instance.active = 1;
		// Loads textures only for the one stage shown, which the preview in slot 11 needs before
		// it is drawn.
		RaceScene.loadTextures(new int[]{RaceSession.instance.stage}, 1);
		SceneRenderer.rebuildSlotMeshes();
		SceneRenderer.hideAll();
		SceneRenderer.slotLights[11].setIntensity(0.35F);
		// Puts the camera 80 units along negative y and 384 along negative z, looking back toward
		// the preview at the origin.
		CameraController.controller.position.x = 0;
		CameraController.controller.position.y = -80;
		CameraController.controller.position.z = -(24 * 16);
		// Aims the camera back at the origin from its offset position: atan2 gives the angle of
		// (y, z), and adding 2048 plus a quarter turn of 1024 turns it around on the 4096-step
		// circle the preview angles also use.
		CameraController.controller.rotation.x = 2048 + (1024 - TrigMath.atan2(CameraController.controller
				.position.y, CameraController.controller.position.z));
		CameraController.controller.rotation.y = 0;
		CameraController.controller.rotation.z = 0;
		SceneRenderer.updateCamera(CameraController.controller);
	}

	/**
	 * Key masks are tested in a fixed order (previous, next, increase, decrease, back), and only
	 * the first match in a frame takes effect.
	 */
	public boolean handleKeys(int frameTicks, int keys) {
		boolean back_pressed = false;
		int selection_changed = 0;
		int selectSfx = -1;
		// Re-read each frame because soundSetting can also change outside this screen.
		rowIndices[4] = TrackConstants.soundSetting;
		// Decays the slide by 4 per frame and clears the direction once it reaches 0.
		scrollOffset -= 4;
		if (scrollOffset <= 0) {
			scrollOffset = 0;
			scrollDirection = 0;
		}

		if ((keys & 0x1004) != 0) {
			// Previous setting row.
			selectSfx = 13;
			selectedRow--;
			if (selectedRow < 0) {
				selectedRow = 4;
			}

			scrollDirection = 1;
			scrollOffset = 10;
		} else if ((keys & 0x8100) != 0) {
			// Next setting row.
			selectSfx = 13;
			selectedRow++;
			if (selectedRow >= 5) {
				selectedRow = 0;
			}

			scrollDirection = -1;
			scrollOffset = 10;
		} else if ((keys & 0x4040) != 0) {
			// Increase option value.
			if (rowIndices[selectedRow] < rowLimits[selectedRow] - 1) {
				selectSfx = 12;
				rowIndices[selectedRow]++;
				selection_changed = 1;
			}
		} else if ((keys & 0x2010) != 0) {
			// Decrease option value.
			if (rowIndices[selectedRow] > 0) {
				selectSfx = 11;
				rowIndices[selectedRow]--;
				selection_changed = 1;
			}
		} else if ((keys & 0x10000) != 0) {
			// Leave the settings screen.
			scrollDirection = 0;
			scrollOffset = 0;
			back_pressed = true;
		}

		// Only the car and sound rows take effect at once; gearbox, course and control wait for
		// saveSettings.
		if (selection_changed != 0) {
			if (selectedRow == 0) {
				// Reloads textures and meshes so the preview shows the newly chosen car.
				RaceSession.instance.stage = carIds[rowIndices[0]];
				RaceScene.loadTextures(new int[]{RaceSession.instance.stage}, 1);
				SceneRenderer.rebuildSlotMeshes();
			} else if (selectedRow == 4) {
				TrackConstants.soundSetting = rowIndices[4];
				GameCanvas.applySettings();
			}
		}

		// A sound plays only when the row moved or a value actually changed.
		if (selectSfx != -1) {
			GameCanvas.sounds.play(selectSfx, true);
		}

		return back_pressed;
	}

	private int drawLines(Graphics g, int start_x, int start_y, String[] lines) {
		int y = start_y;

		for (int i = 0; i < lines.length; ++i) {
			GameHud.drawLabel(g, start_x, y, lines[i]);
			y += 8;
		}

		return y;
	}

	private void drawCarStats(Graphics g, int x, int y) {
		// Reads columns 1 to 4 of the stat row for the selected car.
		int[] car_stats = RaceScene.carStats[carIds[rowIndices[0]]];

		for (int stat_index = 0; stat_index < 4; ++stat_index) {
			int stat_value = 0;
			switch (stat_index) {
				case 0:
					// Doubles the distance from the base of 226 (or multiplies it by 1.5 from the
					// base of 1000) before scaling the base to 50, so the differences between cars
					// show more; e.g. 1200 in column 1 gives 1300*50/1000 = 65.
					stat_value = ((car_stats[4] - 0xe2) * 2 + 0xe2) * 50 / 0xe2;
					break;
				case 1:
					stat_value = ((car_stats[1] - 0x3e8) * 3 / 2 + 0x3e8) * 50 / 0x3e8;
					break;
				case 2:
					stat_value = ((car_stats[3] - 0x3e8) * 3 / 2 + 0x3e8) * 50 / 0x3e8;
					break;
				case 3:
					stat_value = ((car_stats[2] - 0x3e8) * 3 / 2 + 0x3e8) * 50 / 0x3e8;
			}

			// Rounds to tenths: 65 becomes 7 bars, and a base value of 50 becomes 5; a zero or
			// negative result draws no bars.
			stat_value = (stat_value + 5) / 10;
			GameHud.drawLabel(g, x, y, carStatLabels[stat_index]);
			g.setColor(2160672);

			for (int j = 0; j < stat_value; ++j) {
				// Bars are 3 px wide on a 4 px pitch, starting 104 px right of the label.
				g.fillRect(x + 104 + j * 4, y, 3, 7);
			}

			y += 8;
		}
	}

	public void drawScreen(Graphics g, Graphics3D g3d) {
		int center_x = GameCanvas.screenWidth >> 1;
		int panel_top_y;
		// Centers a panel 163 px tall; panel_top_y is kept for the fill above it.
		panel_top_y = (GameCanvas.screenHeight - 163) >> 1; // top of panel
		int panel_start_y = panel_top_y;
		int selected_label_y;

		GameHud.drawLabel(g, center_x - Localization.newGameSetupLabel.length() * 4,
				panel_start_y, Localization.newGameSetupLabel);
		panel_start_y += 13;
		GameHud.drawDigit(g, center_x - 4, panel_start_y, 80);
		panel_start_y += 8;
		selected_label_y = panel_start_y;
		// Clips to a 28 px band, so rows sliding past it are cut off rather than drawn over the
		// markers.
		g.setClip(0, panel_start_y, GameCanvas.screenWidth, 28);
		int slide_offset;
		// When moving to the previous row, the offset starts at -10, so each row is drawn where it
		// was one slot higher and then slides down into place; the next-row move mirrors this.
		slide_offset = scrollDirection == -1 ? scrollOffset : -scrollOffset;

		// Draw the two rows above the center (pre-previous, previous).
		int idx;
		idx = selectedRow - 2;
		if (idx < 0) {
			// Wraps backwards, e.g. selectedRow 1 gives -1 and then row 4.
			idx = settingNames.length + idx;
		}

		GameHud.drawLabel(g, center_x - (settingNames[idx].length() * 8 >> 1),
				panel_start_y - 10 + slide_offset, settingNames[idx]);

		idx = selectedRow > 0 ? selectedRow - 1 :  settingNames.length - 1;
		GameHud.drawLabel(g, center_x - (settingNames[idx].length() * 8 >> 1),
				panel_start_y + slide_offset, settingNames[idx]);
		panel_start_y += 10;
		// The centered label is drawn without the clip, then the band clip is restored for the
		// rows below it.
		GameCanvas.resetClip(g);
		GameHud.drawLabelIn3D(g, g3d,
				center_x - (settingNames[selectedRow].length() * 8 >> 1),
				panel_start_y + slide_offset,
				4227296, settingNames[selectedRow]);
		g.setClip(0, selected_label_y, GameCanvas.screenWidth, 28);
		panel_start_y += 10;

		// Draw the two rows below the center (next, next-next).
		idx = selectedRow < settingNames.length - 1 ? selectedRow + 1 : 0;
		GameHud.drawLabel(g, center_x - (settingNames[idx].length() * 8 >> 1),
				panel_start_y + slide_offset, settingNames[idx]);
		idx = selectedRow + 2;
		// Wraps forwards, e.g. selectedRow 4 gives 6 and then row 1.
		if (idx >= settingNames.length) {
			idx -= settingNames.length;
		}

		GameHud.drawLabel(g, center_x - (settingNames[idx].length() * 8 >> 1),
				panel_start_y + 10 + slide_offset, settingNames[idx]);
		panel_start_y += 8;
		GameCanvas.resetClip(g);
		GameHud.drawDigit(g, center_x - 4, panel_start_y, 81);
		panel_start_y += 13;
		int selectedOptionDigitX;
		// Centers a strip of maxLabelLength+4 characters: left marker, bracket, label field,
		// bracket, right marker; with 16 that is 160 px, starting 80 px left of center.
		selectedOptionDigitX = center_x - ((maxLabelLength + 4) * 8 >> 1);

		// Marker shown when a lower value is available.
		if (rowIndices[selectedRow] > 0) {
			GameHud.drawDigit(g, selectedOptionDigitX, panel_start_y, 54);
		}

		selectedOptionDigitX += 8;
		GameHud.drawDigit(g, selectedOptionDigitX, panel_start_y, 59);
		String label = optionLabels[selectedRow][rowIndices[selectedRow]];
		// The label is centered on its own, so it stays between the brackets when it is shorter
		// than maxLabelLength.
		GameHud.drawLabel(g, center_x - (label.length() * 8 >> 1), panel_start_y, label);
		selectedOptionDigitX += (maxLabelLength + 1) * 8;
		GameHud.drawDigit(g, selectedOptionDigitX, panel_start_y, 61);
		selectedOptionDigitX += 8;
		if (rowIndices[selectedRow] < rowLimits[selectedRow] - 1) {
			// Marker shown when a higher value is available.
			GameHud.drawDigit(g, selectedOptionDigitX, panel_start_y, 56);
		}

		panel_start_y += 13;
		int panel_x = center_x -
				96;
		// Every bindTarget needs one releaseTarget; row 0 keeps the target bound until its 3D
		// preview has rendered, and the other rows release it just below.
		g3d.bindTarget(g);


		try {
			if (GameCanvas.screenHeight > GameCanvas.screenWidth) {
				// Fill the area above the panel on tall screens.
				GameHud.drawQuad(g3d, 3,
						-15191928, 0, 0,
						GameCanvas.screenWidth, panel_top_y - 4);
			}

			// The backing panel is 192 px wide and is 48 px tall for the car row, 64 px for the
			// others.
			GameHud.drawQuad(g3d, 0, 0, panel_x, panel_start_y,
					192, selectedRow == 0 ? 48 : 64);
		} catch (Exception e) {
		}

		if (selectedRow != 0) {
			g3d.releaseTarget();
		}

		panel_x += 8;
		panel_start_y += 8;

		switch (selectedRow) {
			case 0:
				// Rotate the preview position a little each frame.
				RaceSession.instance.position.x = -(24 * TrigMath.sin(RaceSession.instance.rotation.y)) >> 12;
				RaceSession.instance.position.y = 100;
				RaceSession.instance.position.z = -(24 * TrigMath.cos(RaceSession.instance.rotation.y)) >> 12;
				// Adding 68 per frame on the 4096-step circle makes one full turn take about 60
				// frames.
				RaceSession.instance.rotation.y += 0x44;
				if (RaceSession.instance.rotation.y > 4096) {
					RaceSession.instance.rotation.y -= 4096;
				}

				// Render slot 11 into the preview panel.
				try {
					SceneRenderer.setSlotRenderEnabled(11, true);
					SceneRenderer.updateSlotTransform(RaceSession.instance, 11);
					SceneRenderer.world.setBackground(SceneRenderer.depthBackground);
					// A camera scope of 2 renders only nodes in that scope during the preview, and
					// -1 restores all scopes for the race view; the background is swapped the same
					// way and restored.
					SceneRenderer.camera.setScope(2);
					g3d.render(SceneRenderer.world);
					SceneRenderer.camera.setScope(-1);
					SceneRenderer.world.setBackground(SceneRenderer.background);
				} catch (Exception e) {
				}

				g3d.releaseTarget();
				// The stat bars use 2D drawing, so they come after the 3D target is released.
				drawCarStats(g, panel_x, panel_start_y);

				break;
			case 2:
				panel_start_y =
						drawLines(g, panel_x, panel_start_y, courseDescriptions[rowIndices[2]]);

				// The winner line appears when the bit for the chosen course is set in wonCourses,
				// e.g. course 2 checks 0x4.
				if ((TrackConstants.wonCourses & (1 << rowIndices[2])) != 0) {
					GameHud.drawLabelIn3D(g, g3d, panel_x, panel_start_y + 4,
							16728128, Localization.winnerLabel);
				}
				break;
			case 3:
				panel_start_y =
						drawLines(g, panel_x, panel_start_y, controlHelp[rowIndices[3]]);
				break;
			case 4:
				panel_start_y =
						drawLines(g, panel_x, panel_start_y + 16, extraRowText[rowIndices[4]]);
		}

		// The two prompts sit 24 px and 14 px above the bottom edge, whatever the panel layout.
		GameHud.drawLabel(g, center_x - (Localization.startGameLabel.length() * 8 >> 1),
				GameCanvas.screenHeight - 24, Localization.startGameLabel);
		GameHud.drawLabel(g, center_x - (Localization.pressCenterLabel.length() * 8 >> 1),
				GameCanvas.screenHeight - 24 + 10,
				Localization.pressCenterLabel);
	}

	/**
	 * Changes to rows 1 to 3 are kept only if this is called; the car row is also written here,
	 * since handleKeys only updates the preview for it.
	 */
	public void saveSettings() {
		// soundSetting is not written here, because handleKeys already stores it when it changes.
		TrackConstants.carSetting = rowIndices[0];
		TrackConstants.gearboxSetting = rowIndices[1];
		TrackConstants.courseSetting = rowIndices[2];
		TrackConstants.controlSetting = rowIndices[3];
	}
}
