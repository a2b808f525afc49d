import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

/**
 * Vertical menu with keyboard navigation.
 * options[ ][ ] -- header rows drawn in 0x4080E0
 * labels [ ][ ] -- selectable items; null entry = spacer row
 * selectedIndex -- index of the highlighted item in the current page
 */
public class MenuPanel {

  static String[][] options;
  static String[][] labels;
  static int pageIndex;
  static int selectedIndex;

  /** Moves the selection by the key mask; returns true when the key confirms. */
  public static boolean handleKey(int keyPressed) {
    boolean confirmed = false;
    // Up and down wrap around the item list, and a confirm key takes priority over movement.
    if ((keyPressed & 0x10020) != 0) {
      confirmed = true;
    } else if ((keyPressed & 0x1004) != 0) {
      if (selectedIndex > 0) {
        selectedIndex--;
      } else {
        selectedIndex = labels[pageIndex].length - 1;
      }
    } else if ((keyPressed & 0x8100) != 0) {
      if (selectedIndex < labels[pageIndex].length - 1) {
        selectedIndex++;
      } else {
        selectedIndex = 0;
      }
    }
    return confirmed;
  }

  /**
   * Draws the header rows and the items, vertically centred, with markers around the selected item.
   */
  public static void drawMenu(Graphics g, Graphics3D g3d, int canvasHeight) {
    if (labels == null || labels[pageIndex] == null) {
      return;
    }
    int optCount = options[pageIndex] != null ? options[pageIndex].length : 0;
    // The height counts 8 pixels per row, 1-pixel gaps between headers, a 12-pixel gap after the
    // headers, and 4-pixel gaps between items, which are drawn 12 pixels apart. Spacer rows are
    // still counted as 8-pixel rows.
    int panelHeight = (optCount > 0 ? 12 : 0) + (optCount > 0 ? (optCount - 1) * 1 : 0)
        + (optCount + labels[pageIndex].length) * 8 + 4 * (labels[pageIndex].length - 1);
    int y = canvasHeight - panelHeight >> 1;

    for (int i = 0; i < optCount; i++) {
      if (i > 0) {
        y++;
      }
      GameHud.drawLabelIn3D(g, g3d, GameCanvas.screenWidth - options[pageIndex][i].length() * 8 >> 1, y,
          0x4080E0, options[pageIndex][i]);
      y += 8;
    }

    if (optCount > 0) {
      y += 12;
    }
    for (int i = 0; i < labels[pageIndex].length; i++) {
      // Spacer rows advance the layout but can still become selected, because handleKey does not
      // skip them.
      if (labels[pageIndex][i] == null) {
        y += 12;
        continue;
      }
      int labelWidth = labels[pageIndex][i].length() * 8;
      int labelX = GameCanvas.screenWidth - labelWidth >> 1;
      if (selectedIndex == i) {
        GameHud.drawDigit(g, labelX - 16, y, 56);
        GameHud.drawDigit(g, labelX + labelWidth + 8, y, 54);
      }
      GameHud.drawLabel(g, labelX, y, labels[pageIndex][i]);
      y += 12;
    }
  }
}
