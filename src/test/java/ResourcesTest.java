import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Group;

import org.junit.Test;

/** The resources under src/main/resources, read through the game's own loaders. */
public class ResourcesTest {

	@Test
	public void localizationFillsEveryDrawnTextForEachLocale() {
		Game.start();
		// Localization prepends the padded labels to the key lists, as it does once at start-up,
		// so each load here starts again from the bare key lists.
		String[][] keys = new String[4][6];
		for (int type = 0; type < 4; type++) {
			for (int i = 0; i < 6; i++) {
				// The first 10 characters are the padded label; only the key text after them is
				// kept.
				keys[type][i] = SettingsScreen.controlHelp[type][i].substring(10);
			}
		}
		// Type D accelerates by itself: its accelerate line has no key, only the auto text.
		keys[3][1] = "";
		String[][] lines = TextPanel.lines;
		String[] titles = TextPanel.titles;
		try {
			checkLocale("en-US", keys);
			checkLocale("fr-FR", keys);
			assertTrue("fr-FR is French", Localization.isLanguage("fr"));
			// The game builds its Localization once, so a locale without a region meets no
			// variant left from an earlier one.
			Localization.variant = null;
			checkLocale("en", keys);
			assertTrue("en is English", Localization.isLanguage("en"));
		} finally {
			// Reloads en-US so later tests see the game's usual texts.
			load("en-US", keys);
			// GameCanvas.load wrapped these and added the about lines after its Localization.
			TextPanel.lines = lines;
			TextPanel.titles = titles;
		}
	}

	private static void load(String locale, String[][] keys) {
		for (int type = 0; type < 4; type++) {
			System.arraycopy(keys[type], 0, SettingsScreen.controlHelp[type], 0, 6);
		}
		new Localization(locale);
	}

	private static void checkLocale(String locale, String[][] keys) {
		load(locale, keys);
		String[] labels = { Localization.versionLabel, Localization.loadingLabel, Localization.pressCenterLabel,
				Localization.timeTrialLabel, Localization.bestLapLabel, Localization.newGameSetupLabel,
				Localization.winnerLabel, Localization.pausedLabel, Localization.startGameLabel,
				TextPanel.titles[0], GameCanvas.leftCommands[1].getLabel(), GameCanvas.rightCommands[1].getLabel(),
				GameCanvas.leftCommands[2].getLabel(), GameCanvas.rightCommands[2].getLabel(),
				GameCanvas.leftCommands[4].getLabel() };
		assertDrawable(labels);
		assertDrawable(HighScoreTable.rankLabels);
		assertDrawable(SettingsScreen.settingNames);
		assertDrawable(SettingsScreen.carStatLabels);
		for (int i = 0; i < SettingsScreen.optionLabels.length; i++) {
			assertDrawable(SettingsScreen.optionLabels[i]);
		}
		for (int i = 0; i < 4; i++) {
			assertDrawable(SettingsScreen.courseDescriptions[i]);
		}
		for (int page = 1; page <= 4; page++) {
			assertDrawable(MenuPanel.options[page]);
			assertDrawable(MenuPanel.labels[page]);
		}
		for (int i = 0; i < 6; i++) {
			assertNotNull(GameCanvas.pauseMenuItems[i]);
		}
		// Pause and view are never drawn, but a Command needs a label.
		assertNotNull(GameCanvas.leftCommands[3].getLabel());
		assertNotNull(GameCanvas.rightCommands[3].getLabel());
		// Help lines may be blank; each is drawn as it is, less a leading %C%.
		assertTrue(TextPanel.lines[0].length > 1);
		for (int i = 0; i < TextPanel.lines[0].length; i++) {
			assertGlyphs(TextPanel.lines[0][i]);
		}

		LocalizationLoader strings = new LocalizationLoader(null, Localization.language);
		strings.load();
		for (int i = 0; i < 6; i++) {
			String label = strings.lookup("StrSettingsControl-D-" + (i + 1));
			// Labels are padded with spaces to 10 characters, or cut to 10 if longer.
			String padded = (label + "          ").substring(0, 10);
			for (int type = 0; type < 4; type++) {
				// Type D's accelerate line ends in the auto text instead of a key.
				String help = type == 3 && i == 1 ? strings.lookup("StrSettingsAutoKey") : keys[type][i];
				assertEquals(locale, padded + help, SettingsScreen.controlHelp[type][i]);
			}
		}
		for (int type = 0; type < 4; type++) {
			assertDrawable(SettingsScreen.controlHelp[type]);
		}
	}

	private static void assertDrawable(String[] texts) {
		for (int i = 0; i < texts.length; i++) {
			assertTrue("text " + i + " of " + Arrays.toString(texts), texts[i] != null && texts[i].length() > 0);
			assertGlyphs(texts[i]);
		}
	}

	/** The font has no lower case: any character without a cell falls back to the star's cell. */
	private static void assertGlyphs(String text) {
		final int[] stars = new int[1];
		GameHud.drawLabel(new Graphics() {
			public void drawRegion(Image image, int srcX, int srcY, int width, int height, int transform, int x,
					int y, int anchor) {
				// Cell (112, 16) is column 14, row 2 of the 8x8 cells: the star.
				if (srcX == 112 && srcY == 16) {
					stars[0]++;
				}
			}
		}, 0, 0, text);
		int starChars = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '*') {
				starChars++;
			}
		}
		// Equal counts mean no character fell back to the star's cell.
		assertEquals("stars drawn for \"" + text + "\"", starChars, stars[0]);
	}

	@Test
	public void imagesLoadInTwoStepsWithTheSizesTheDrawingNeeds() {
		Game.start();
		Image[] images = GameHud.images;
		Image[] saved = (Image[]) images.clone();
		String language = Localization.language;
		try {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
			GameHud.loadImages(1);
			for (int i = 0; i < images.length; i++) {
				// Step 1 loads only images 0 and 9; step 2 loads the rest.
				assertEquals("image " + i, i == 0 || i == 9, images[i] != null);
			}
			GameHud.loadImages(2);
			for (int i = 0; i < images.length; i++) {
				assertNotNull("image " + i, images[i]);
			}
			// 16 cells of 8x8 a row; the cells reach y 40, and the green tint draws 128 lower.
			assertAtLeast(0, 128, 176);
			// Ten 24-wide digits, and 16x16 digits from y 24.
			assertAtLeast(1, 240, 40);
			// Digits (v*8, 0, 7, 9) and the label at (96, 0, 23, 8).
			assertAtLeast(3, 119, 9);
			// The gauge at (24, 0, 24, 48).
			assertAtLeast(6, 48, 48);
			// drawTiles tiles the background only when it is exactly 24 high.
			assertEquals(24, images[9].getHeight());
			// Bars 160 wide, rank tiles down to y 160.
			assertAtLeast(10, 160, 160);

			// Image 10 is loaded again for French and must keep the same minimum size.
			Localization.language = "fr";
			images[10] = null;
			GameHud.loadImages(2);
			assertAtLeast(10, 160, 160);
		} finally {
			Localization.language = language;
			System.arraycopy(saved, 0, images, 0, images.length);
		}
	}

	private static void assertAtLeast(int index, int width, int height) {
		Image image = GameHud.images[index];
		assertNotNull("image " + index, image);
		assertTrue("image " + index + " width " + image.getWidth(), image.getWidth() >= width);
		assertTrue("image " + index + " height " + image.getHeight(), image.getHeight() >= height);
	}

	@Test
	public void sceneCarModelsAndCarTexturesAllLoad() {
		Game.start();
		// hideAll and setMeshRenderEnabled reach all 0x6f scene meshes. Each scene group adds one
		// mesh: group 0x65's clone to the overlay, all others to the static group; init adds both
		// to the world right after the car group.
		Group world = SceneRenderer.world;
		int at = 0;
		// Finds the car group; the two scene groups follow it.
		while (at < world.getChildCount() && world.getChild(at) != SceneRenderer.meshGroup) {
			at++;
		}
		assertTrue("the scene's groups are in the world", at + 2 < world.getChildCount());
		// 110 static meshes plus the one overlay clone make the 0x6f = 111 scene meshes.
		assertEquals(110, ((Group) world.getChild(at + 1)).getChildCount());
		assertEquals(1, ((Group) world.getChild(at + 2)).getChildCount());

		for (int part = 0; part < 4; part++) {
			// Cleared so the asserts below show that loadModels filled them.
			RaceScene.carParts[part].vertices = null;
			RaceScene.carParts[part].strips = null;
		}
		RaceScene.loadModels();
		for (int part = 0; part < 4; part++) {
			assertNotNull("part " + part, RaceScene.carParts[part].vertices);
			assertNotNull("part " + part, RaceScene.carParts[part].strips);
		}

		// Car i gets texture slot i, so every slot is loaded once.
		int[] cars = new int[RaceScene.textureAppearances.length];
		for (int i = 0; i < cars.length; i++) {
			cars[i] = i;
		}
		RaceScene.loadTextures(cars, cars.length);
		for (int i = 0; i < cars.length; i++) {
			assertNotNull("car " + i, RaceScene.textureAppearances[i].getTexture(0));
		}
	}

	@Test
	public void everySoundNameHasItsFile() {
		Game.start();
		// The game plays slots 0 to 18.
		assertEquals(19, GameCanvas.soundNames.length);
		for (int i = 0; i < GameCanvas.soundNames.length; i++) {
			// SoundPlayer.createPlayer opens the name through its own class.
			assertNotNull(GameCanvas.soundNames[i], SoundPlayer.class.getResourceAsStream(GameCanvas.soundNames[i]));
		}
	}
}
