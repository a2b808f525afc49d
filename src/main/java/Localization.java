import javax.microedition.lcdui.Command;

// Localization. Loads localized strings from local.txt (a text file in
// the resources). This text file contains strings of the following format:
//
// <key>=<text>
//
// where <key> is the key used to look up the string, and <text> is the text
// to be assigned to the key. Keys are case-sensitive. If there are more than
// one <text> for a key, then the last one found is used. <text> begins after the
// first equal sign after <key>. Multi-line strings may be represented by
// placing a backslash (\) at the end of the line. For example:
//
// SoftkeyView=This is a long string, but seriously, soft\
// keys only allow up to 6 chars.
//
// The backslash is replaced by a newline, so this text has two lines.
//
// Note that any spaces and tabs at the start of the next line are ignored.
//
// Lines that start with a number sign (#) or an exclamation mark (!) are
// considered as comments.
//
// Strings for another language carry an ISO language code and an optional
// variant name as a suffix:
//
// <key>_<language>_<variant>=<text>
// <key>_<language>=<text>
//
// Strings without a suffix are the default.
//
public class Localization {
	static boolean latinScript = true;

	protected static String language;

	protected static String variant;

	public static boolean isLanguage(String language_code) {
		return language.equals(language_code.toLowerCase());
	}

	/**
	 * Splits on newline only. A text with no newline gives one element, and a trailing newline
	 * yields an empty last line.
	 */
	private String[] splitLines(String text) {
		if (text == null) {
			return null;
		}

		int index = -1;
		int line_count = 1;

		while (true) {
			++index;
			if ((index = text.indexOf('\n', index)) == -1) {
				break;
			}

			++line_count;
		}

		String[] result = new String[line_count];
		int offset = 0;

		for (int i = 0; i < line_count - 1; ++i) {
			int end = offset;
			offset = text.indexOf('\n', offset);
			result[i] = text.substring(end, offset);
			++offset;
		}

		result[line_count - 1] = text.substring(offset);
		return result;
	}

	public Localization(String locale) {
		if (locale != null) {
			// For "lang-X-Y" the variant is the part after the second dash; for "lang-X" it is X.
			// The language is lowercased only when a dash is present.
			int dash_index = locale.indexOf('-');
			if (dash_index != -1) {
				language = locale.substring(0, dash_index).toLowerCase();
				String variant_part = locale.substring(dash_index + 1);
				dash_index = variant_part.indexOf('-');
				if (dash_index == -1) {
					variant = variant_part;
				} else {
					variant = variant_part.substring(dash_index + 1);
				}
			} else {
				language = locale;
			}
		}

		// language must be set by now; with a null locale it relies on an earlier value.
		if (language.equals("ja") || language.equals("zh")) {
			latinScript = false;
		}

		// load() must run before any lookup, because lookup reads a table that load creates.
		LocalizationLoader localeLoader = new LocalizationLoader(this, language);
		localeLoader.load();
		versionLabel = localeLoader.lookup("StrVersion");
		loadingLabel = localeLoader.lookup("Loading");
		pressCenterLabel = localeLoader.lookup("PressCenter");
		timeTrialLabel = localeLoader.lookup("StrTimeTrialRecords");
		bestLapLabel = localeLoader.lookup("StrBestLap");
		newGameSetupLabel = localeLoader.lookup("StrNewGameSetup");
		winnerLabel = "** " + localeLoader.lookup("StrWinner") + " **";
		pausedLabel = localeLoader.lookup("StrPaused");
		startGameLabel = localeLoader.lookup("StrStartGame");
		TextPanel.lines = new String[3][];
		TextPanel.lines[0] = splitLines(localeLoader.lookup("HelpText1"));


		// One loop fills arrays of different sizes; each index guard keeps i within its array. The
		// control help entries need i up to 5.
		for (int i = 6 - 1; i >= 0; --i) {
			HighScoreTable.rankLabels[i] = localeLoader.lookup("StrRank" + (i + 1));
			int name_length;
			if ((name_length = HighScoreTable.rankLabels[i].length()) > HighScoreTable.maxNameLength) {
				HighScoreTable.maxNameLength = name_length;
			}

			if (i < SettingsScreen.settingNames.length) {
				SettingsScreen.settingNames[i] = localeLoader.lookup("StrSettings" + (i + 1));
			}

			String label = localeLoader.lookup("StrSettingsControl-D-" + (i + 1));
			// Pads the label to nine characters plus a space; a label longer than nine characters
			// throws here.
			label = label + "         ".substring(label.length()) + ' ';
			SettingsScreen.controlHelp[0][i] = label + SettingsScreen.controlHelp[0][i];
			SettingsScreen.controlHelp[1][i] = label + SettingsScreen.controlHelp[1][i];
			SettingsScreen.controlHelp[2][i] = label + SettingsScreen.controlHelp[2][i];
			SettingsScreen.controlHelp[3][i] = label + SettingsScreen.controlHelp[3][i];
			if (i > 0 && i < 4) {
				for (int col = SettingsScreen.optionLabels[i].length - 1; col >= 0; --col) {
					if (i != 3) {
						SettingsScreen.optionLabels[i][col]
								= localeLoader.lookup("StrSettings" + (i + 1) + '-' + (col + 1));
					} else {
						// Row 3 labels are a shared prefix followed by A, B, C and so on.
						SettingsScreen.optionLabels[i][col] =
										localeLoader.lookup("StrSettings" + (i + 1) + "-Pre")
										+ ' ' + (char) (65 + col);
					}
				}
			}

			if (i < SettingsScreen.carStatLabels.length) {
				SettingsScreen.carStatLabels[i] = localeLoader.lookup("StrSettingsCar-D-" + (i + 1));
			}

			if (i < GameCanvas.pauseMenuItems.length) {
				GameCanvas.pauseMenuItems[i] = localeLoader.lookup("StrPauseMenuItem" + (i + 1));
			}
		}

		SettingsScreen.optionLabels[4][0] = localeLoader.lookup("StrOn");
		SettingsScreen.optionLabels[4][1] = localeLoader.lookup("StrOff");
		SettingsScreen.courseDescriptions[0] = new String[3];
		SettingsScreen.courseDescriptions[1] = new String[3];
		SettingsScreen.courseDescriptions[2] = new String[3];
		SettingsScreen.courseDescriptions[3] = new String[3];
		SettingsScreen.courseDescriptions[0][0] = SettingsScreen.courseDescriptions[1][0] = localeLoader.lookup("StrNormalCourse");
		SettingsScreen.courseDescriptions[2][0] = SettingsScreen.courseDescriptions[3][0] = localeLoader.lookup("StrLongCourse");

		String restart_text = localeLoader.lookup("StrRaceXLapsPre");
		String middle_part = localeLoader.lookup("StrRaceXLapsPost");

		if (!restart_text.equals("")) {
			restart_text += ' ';
		}

		SettingsScreen.courseDescriptions[0][1] = restart_text + "2 " + middle_part;
		SettingsScreen.courseDescriptions[1][1] = SettingsScreen.courseDescriptions[2][1]
				= SettingsScreen.courseDescriptions[3][1] = restart_text + "3 " + middle_part;
		String max_speed_text = localeLoader.lookup("StrMaxSpeedPre");
		String speed_units = localeLoader.lookup("StrMaxSpeedPost");
		SettingsScreen.courseDescriptions[0][2] = max_speed_text + " 160" + speed_units;
		SettingsScreen.courseDescriptions[1][2] = SettingsScreen.courseDescriptions[2][2]
				= max_speed_text + " 200" + speed_units;
		SettingsScreen.courseDescriptions[3][2] = max_speed_text + " 220" + speed_units;
		SettingsScreen.controlHelp[3][1] += localeLoader.lookup("StrSettingsAutoKey");
		// Computed after every option label exists, including row 4; any null label would throw
		// here.
		SettingsScreen.maxLabelLength = 0;

		for (int i = SettingsScreen.optionLabels.length - 1; i >= 0; --i) {
			for (int j = SettingsScreen.optionLabels[i].length - 1; j >= 0; --j) {
				int name_length;
				if ((name_length = SettingsScreen.optionLabels[i][j].length()) > SettingsScreen.maxLabelLength) {
					SettingsScreen.maxLabelLength = name_length;
				}
			}
		}

		MenuPanel.options[1] = new String[1];
		MenuPanel.options[1][0] = localeLoader.lookup("StrMenuHeading");
		MenuPanel.options[2] = MenuPanel.options[1];
		MenuPanel.options[3] = new String[2];
		MenuPanel.options[4] = new String[2];
		MenuPanel.options[3][0] = localeLoader.lookup("StrTitleReturnConfirm1");
		MenuPanel.options[3][1] = localeLoader.lookup("StrTitleReturnConfirm2");
		MenuPanel.options[4][0] = localeLoader.lookup("StrQuitGameConfirm1");
		MenuPanel.options[4][1] = localeLoader.lookup("StrQuitGameConfirm2");
		MenuPanel.labels[1] = new String[4];
		MenuPanel.labels[2] = new String[3];
		MenuPanel.labels[3] = new String[2];
		MenuPanel.labels[4] = MenuPanel.labels[3];
		MenuPanel.labels[1][1] = MenuPanel.labels[2][1]
				= localeLoader.lookup("StrMenuItemHelp");
		MenuPanel.labels[1][2] = localeLoader.lookup("StrMenuItemAbout");
		MenuPanel.labels[1][3] = localeLoader.lookup("StrMenuItemRecords");
		// Reuses the fourth setting name as the first menu item.
		MenuPanel.labels[1][0] = MenuPanel.labels[2][0]
				= SettingsScreen.settingNames[3];
		MenuPanel.labels[3][0] = localeLoader.lookup("StrYes");
		MenuPanel.labels[3][1] = localeLoader.lookup("StrNo");
		GameCanvas.rightCommands[4] = GameCanvas.rightCommands[0]
				= GameCanvas.leftCommands[0]
				= new Command("",  1, 1);
		GameCanvas.leftCommands[1] = new Command(localeLoader.lookup("SoftkeyEnd"), 1, 1);
		GameCanvas.rightCommands[1] = new Command(localeLoader.lookup("SoftkeyMenu"), 1, 1);
		GameCanvas.leftCommands[2] = GameCanvas.leftCommands[4]
				= new Command(localeLoader.lookup("SoftkeyBack"), 1, 1);
		// Must come after labels[1][1] is set.
		GameCanvas.rightCommands[2] = new Command(MenuPanel.labels[1][1], 1, 1);
		GameCanvas.leftCommands[3] = new Command(localeLoader.lookup("SoftkeyPause"), 1, 1);
		GameCanvas.rightCommands[3] = new Command(localeLoader.lookup("SoftkeyView"), 1, 1);
		MenuPanel.labels[2][2] = localeLoader.lookup("StrMenuItemTitle");
		TextPanel.titles = new String[3];
		TextPanel.titles[0] = MenuPanel.labels[1][1];
		TextPanel.lines[1] = new String[6];
		TextPanel.lines[1][0] = TextPanel.lines[1][2] = "";
		TextPanel.lines[1][1] = "%C%[" + MenuPanel.labels[1][2] + ']';

	}

	public static String versionLabel;
	public static String loadingLabel;
	public static String pressCenterLabel;
	public static String timeTrialLabel;
	public static String bestLapLabel;
	public static String newGameSetupLabel;
	public static String winnerLabel;
	public static String pausedLabel;
	public static String startGameLabel;
}
