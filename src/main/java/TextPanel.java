/*
 * Lays out and shows scrollable pages of text on a grid of 8 pixels per character. wrapLines
 * rewrites one page of lines in place. It splits long lines at spaces for Latin scripts and
 * between any characters otherwise, keeps %C% centring and %I% indents, then calls
 * computeMaxScroll for that page. scroll moves scrollOffset, held in 8.8 fixed point, between 0
 * and the page's maxScroll. draw paints the title, arrows, panel and visible lines of
 * currentIndex. A page must be wrapped before it is scrolled or drawn, since only that fills its
 * maxScroll.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public class TextPanel {
    static int scrollOffset;
    static String[] titles;
    static String[][] lines;
    static int currentIndex;
    /**
     * Per-page scroll limit in pixels shifted left by 8, the same units as scrollOffset.
     */
    static int[] maxScroll;

    public static void scroll(int keyPressed) {
        if ((keyPressed & 0x1004) != 0) {
            // 1536 is 6 pixels per key press in 8.8 units, clamped at 0.
            int s = TextPanel.scrollOffset - 1536;
            TextPanel.scrollOffset = s > 0 ? s : 0;
        } else if ((keyPressed & 0x8100) != 0) {
            int s = TextPanel.scrollOffset + 1536;
            TextPanel.scrollOffset = s < TextPanel.maxScroll[TextPanel.currentIndex] ? s : TextPanel.maxScroll[TextPanel.currentIndex];
        }
    }

    public static void computeMaxScroll(int screenIndex, int canvasHeight) {
        // Height of the text area; 44 pixels go to title, arrows and margins.
        int panelHeight = canvasHeight - 44;
        if (TextPanel.maxScroll == null) {
            // Allocated once with one entry per page; later calls only refill entries.
            TextPanel.maxScroll = new int[TextPanel.lines.length];
        }
        int n = TextPanel.lines[screenIndex].length;
        // n lines on a 12-pixel pitch take 12n − 4 pixels. With canvasHeight 208 the area is 164,
        // so 20 lines leave 236 − 164 = 72 pixels, stored as 72 << 8 = 18432.
        TextPanel.maxScroll[screenIndex] = 8 * n + 4 * (n - 1) - panelHeight;
        if (TextPanel.maxScroll[screenIndex] < 0) {
            TextPanel.maxScroll[screenIndex] = 0;
        }
        TextPanel.maxScroll[screenIndex] <<= 8;
    }

    public static void wrapLines(int screenIndex, Font font, int canvasWidth, int canvasHeight) {
        Vector result = new Vector(0, 1);
        // 8-pixel margins on each side: a 176-pixel canvas leaves 160 pixels, 20 characters.
        int maxWidth = canvasWidth - 16;

        for (int i = 0; i < TextPanel.lines[screenIndex].length; i++) {
            String content = (TextPanel.lines[screenIndex][i].indexOf("%C%") == 0
                    ? TextPanel.lines[screenIndex][i].substring("%C%".length())
                    : TextPanel.lines[screenIndex][i]).trim();

            String indentChar = "";

            // Each leading %I% becomes one space, which is repeated on every continuation line.
            while (content.indexOf("%I%") == 0) {
                content = content.substring("%I%".length());
                indentChar += " ";
            }

            content = indentChar + content;
            boolean done = false;

            while (!done) {
                int breakPoint = -1;

                if (Localization.latinScript) {
                    // A line with no space stays whole however long.
                    if (8 * content.length() > maxWidth && content.indexOf(" ", 0) != -1) {
                        boolean found = false;
                        int pos = 0;
                        while (!found) {
                            // With 20 characters allowed and spaces at 9, 19 and 25, prefixes of
                            // 9, 19 and 25 are tested. 25 is too wide, so the break is the
                            // previous space at 19.
                            int lastValid = pos - 1;
                            pos = content.indexOf(" ", pos);
                            // A space inside the indent is no break. With no space after it that
                            // fits and pos at -1, breakPoint becomes -1, which ends the line unbroken.
                            if (pos == -1 || 8 * content.substring(0, pos).length() > maxWidth) {
                                found = true;
                                // If the first space past the indent already overflows, the break
                                // lands on it and the line runs past maxWidth.
                                breakPoint = lastValid >= indentChar.length() ? lastValid : pos;
                            } else {
                                pos++;
                            }
                        }
                    }
                } else if (content.length() * 8 > maxWidth) {
                    boolean found = false;
                    int pos = 0;
                    while (!found) {
                        pos++;
                        // Non-Latin text breaks between any two characters at the widest prefix
                        // that fits. The space skip of the Latin branch does not apply here, so no
                        // character is lost.
                        if (pos <= content.length() && 8 * content.substring(0, pos).length() <= maxWidth) {
                            continue;
                        }
                        found = true;
                        // If 20 characters fit, pos reaches 21 and the break is at 20.
                        breakPoint = pos > content.length() ? -1 : pos - 1;
                    }
                }

                if (breakPoint == -1) {
                    done = true;
                    // Each piece of a centred source line keeps %C%, so draw centres it too.
                    result.addElement((TextPanel.lines[screenIndex][i].indexOf("%C%") != 0 ? "" : "%C%") + content);
                } else {
                    result.addElement((TextPanel.lines[screenIndex][i].indexOf("%C%") != 0 ? "" : "%C%") + content.substring(0, breakPoint));
                    if (Localization.latinScript) {
                        // A Latin break sits on a space, which is dropped. A non-Latin break keeps
                        // its character.
                        content = indentChar + content.substring(breakPoint + 1);
                    } else {
                        content = indentChar + content.substring(breakPoint);
                    }
                }
            }
        }

        TextPanel.lines[screenIndex] = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            TextPanel.lines[screenIndex][i] = (String) result.elementAt(i);
        }
        result = null;
        System.gc();
        // Refreshes the scroll limit for the page just rewrapped.
        computeMaxScroll(screenIndex, canvasHeight);
    }

    public static void draw(Graphics g, Graphics3D g3d, int canvasWidth, int canvasHeight) {
        int panelHeight = canvasHeight - 44;
        // Title row at 4, up arrow at 16, and text area from 28 to canvasHeight − 16, with the
        // down arrow 4 pixels below it.
        int y = 4;

        if (TextPanel.titles[TextPanel.currentIndex] != null) {
            String title = TextPanel.titles[TextPanel.currentIndex];
            GameHud.drawLabelIn3D(g, g3d, canvasWidth - 8 * title.length() >> 1, y, 0x4080E0, title);
        }
        y += 12;

        if (TextPanel.scrollOffset > 0) {
            GameHud.drawDigit(g, canvasWidth - 8 >> 1, y, 80);
        }
        y += 12;
        int scrollTop = y;
        int scrollBottom = y + panelHeight;

        if (TextPanel.scrollOffset < TextPanel.maxScroll[TextPanel.currentIndex]) {
            GameHud.drawDigit(g, canvasWidth - 8 >> 1, scrollBottom + 4, 81);
        }

        // Exceptions from the quads are caught, so releaseTarget still runs before 2D drawing
        // resumes.
        g3d.bindTarget(g);
        try {
            if (GameCanvas.screenHeight > GameCanvas.screenWidth) {
                GameHud.drawQuad(g3d, 3, -15191928, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                GameHud.drawQuad(g3d, 3, 2112, 0,
                        GameCanvas.screenHeight - GameCanvas.screenHeight / 6 - 2, GameCanvas.screenWidth,
                        GameCanvas.screenHeight / 6 + 2);
            }
            // The panel extends 2 pixels past the text clip on each side.
            GameHud.drawQuad(g3d, 0, 0, 6, y - 2, canvasWidth - 16 + 4, panelHeight + 4);
        } catch (Exception e) {
        }
        g3d.releaseTarget();

        g.setClip(8, y, canvasWidth - 16, panelHeight);
        // Converts the 8.8 scroll offset to whole pixels.
        y -= TextPanel.scrollOffset >> 8;

        for (int i = 0; i < TextPanel.lines[TextPanel.currentIndex].length && y < scrollBottom; i++) {
            // Lines ending above the area are skipped; partly visible ones are cut by the clip.
            if (y + 8 >= scrollTop) {
                String line = TextPanel.lines[TextPanel.currentIndex][i];
                if (line.indexOf("%C%") != 0) {
                    GameHud.drawLabel(g, 8, y, line);
                } else {
                    String trimmed = line.substring("%C%".length());
                    GameHud.drawLabel(g, canvasWidth - 8 * trimmed.length() >> 1, y, trimmed);
                }
            }
            y += 12;
        }

        // Restores the full-canvas clip for later drawing.
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }
}
