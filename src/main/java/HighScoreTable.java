/*
 * Keeps the six record times in TrackConstants.recordTimes sorted lowest first, and draws them
 * with their rank labels and the stored best lap time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public class HighScoreTable {
	static int maxNameLength;
	static final String[] rankLabels = new String[6];
	public static boolean insertScore(int score) {
		// A time equal to or above the sixth entry is rejected; otherwise it goes before the first
		// larger entry and the old sixth entry drops out, e.g. {10,20,30,40,50,60} with 25 becomes
		// {10,20,25,30,40,50}.
		if (TrackConstants.recordTimes[6 - 1] <= score) {
			return false;
		} else {
			int temp = 0;

			while (temp < 6 && TrackConstants.recordTimes[temp] <= score) {
				++temp;
			}

			for (int i = 6 - 1; i > temp; --i) {
				TrackConstants.recordTimes[i] = TrackConstants.recordTimes[i - 1];
			}

			TrackConstants.recordTimes[temp] = score;
			return true;
		}
	}

	public static void drawRecords(Graphics g, Graphics3D g3d) {
		int y = 0;
		y = (GameCanvas.screenHeight - 80 - 12) >> 1;
		GameHud.drawLabelIn3D(g, g3d,
				GameCanvas.screenWidth - Localization.timeTrialLabel.length() * 8 >> 1,
				y, 2160672, Localization.timeTrialLabel);
		y += 16;

		for (int index = 0; index < 6; ++index) {
			// Centers a row of maxNameLength+9 characters at 8 px each: the rank label, a space,
			// then the time.
			int x = GameCanvas.screenWidth - (maxNameLength + 9) * 8 >> 1;
			GameHud.drawLabelIn3D(g, g3d, x, y, 4227296, rankLabels[index]);
			GameHud.drawNumber(g, x + (maxNameLength + 1) * 8, y, TrackConstants.recordTimes[index]);
			y += 10;
		}

		y += 8;
		int x = GameCanvas.screenWidth - (Localization.bestLapLabel.length() + 9) * 8 >> 1;
		GameHud.drawLabelIn3D(g, g3d, x, y, 16728128, Localization.bestLapLabel);
		GameHud.drawTime(g, g3d, x + (Localization.bestLapLabel.length() + 1) * 8,
				y, 2160672, TrackConstants.bestLaps[3]);
	}
}
