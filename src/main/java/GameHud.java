/*
 * Draws a race display on a MIDP Graphics context: a speedometer, a gear gauge, timers, rank, lap
 * lists, a minimap with racer arrows and a result card. Most of it is 2D regions cut from the
 * sheets in images, plus flat or textured quads drawn through M3G. loadImages fills images, and
 * initRendering sets up the camera, compositing mode and appearances that drawQuad and
 * drawSpriteBlended share. drawHud chains the per-frame panels, which read values from
 * RaceSession.instance, RaceState and the speed and rpm stored by setStatus. Text goes through
 * drawGlyphText, which maps characters onto an 8-pixel font grid in images[0]. patchPalette and
 * its CRC helpers rewrite a PNG palette in memory and refresh its checksum.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class GameHud {

    /**
     * Slots 0 to 9 are filled from the sections of image.dat by loadImages, and slot 10 from a
     * language-specific text sheet. A slot stays null when its flag bit was clear or loading
     * failed, and releaseOverlay clears slot 8.
     */
    public static Image[] images = new Image[11];
    private static final byte[] bitmapHeader = new byte[]{66, 77, 50, 3, 0, 0, 0, 0, 0, 0, 74, 0, 0, 0, 40, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 8, 0, 0, 0, 0, 0, -24, 2, 0, 0, -21, 10, 0, 0, -21, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Lookup table for the byte-at-a-time CRC in updateCrc, built on first use by initCrcTable.
     */
    static int[] crcTable;
    /**
     * Zero until initCrcTable has filled crcTable; updateCrc checks it on every call.
     */
    static int crcReady;
    static final Camera camera;
    /**
     * initRendering sets this one compositing mode on both appearances, so a blending change made
     * in drawQuad also applies to drawSpriteBlended, and the other way round.
     */
    static final CompositingMode blending;
    static final VertexArray positions;
    static final VertexArray texCoords;
    static final VertexBuffer quadBuffer;
    /**
     * Four vertices of x, y, z shorts in strip order top-left, top-right, bottom-left,
     * bottom-right; the z slots 2, 5, 8 and 11 are never written and stay zero.
     */
    static final short[] quadPositions;
    /**
     * Four (s, t) pairs in the same vertex order as quadPositions, in texel units before the scale
     * set in drawSpriteBlended.
     */
    static final short[] quadTexCoords;
    static final TriangleStripArray quadStrip;
    static final Appearance plainAppearance;
    static final Appearance textureAppearance;
    private static int frameCounter;
    private static int speedReading;
    /**
     * Character codes for drawTime: slots 1 and 4 keep fixed separator codes, and the other six
     * are overwritten with '0' plus a digit on each call.
     */
    static final int[] timeDigits;
    /**
     * Same layout as timeDigits, with the same separators; drawStatsPanel shows it for laps not
     * yet run.
     */
    static final int[] blankDigits;
    private static boolean bannerVisible;
    /**
     * A negative value hides drawIndicator's graphic, zero shows a fixed graphic and a positive
     * value picks a digit cell.
     */
    private static int indicator;
    /**
     * Scratch output of drawDirectionArrow: four rotated corners as x, y pairs, overwritten on
     * every call.
     */
    private static final int[] polyPoints;
    /**
     * Arrow corners relative to its centre: a tip at (0, -7), two rear points and a notch at (0,
     * 3).
     */
    private static final int[] arrowOffsets;
    private static final String[] labels;
    private static int rpmReading;

    /**
     * Reads image.dat in order, so each section must be either read or skipped in index order to
     * keep the reader on the next image's section. Any exception ends loading quietly and leaves
     * the remaining slots as they were.
     */
    public static void loadImages(int flags) {
        ResourceReader reader = new ResourceReader("image.dat");

        try {
            for (int index = 0; index < 10; ++index) {
                // images 0 and 9 are selected by bit 1, all others by bit 2
                boolean baseImage = index == 0 || index == 9;
                if (!baseImage && (flags & 2) == 0 || baseImage && (flags & 1) == 0) {
                    // Skipping instead of reading keeps the stream aligned with the next index.
                    reader.skipSection();
                } else {
                    byte[] data = reader.readArray();
                    images[index] = Image.createImage(data, 0, data.length);
                }
            }

            reader.close();
            reader = null;
            String path;
            // The text sheet loads only with flag value 2: French gets /text_fr.png, any other
            // language /text_en.png.
            if ((flags & 2) != 0) {
                path = "/text_";
                if (Localization.isLanguage("fr")) {
                    path = path + "fr.png";
                } else {
                    path = path + "en.png";
                }

                images[10] = Image.createImage(path);
            }
        } catch (Exception e) {
        }

        reader = null;
        // Asks for a collection once the reader and the section buffers are no longer referenced.
        System.gc();
    }

    /**
     * Covers the area from the top down to height with images[9] in a checkerboard: each row draws
     * every second 24-pixel cell, and odd rows start one cell further left. The grid is centred by
     * halving the leftover width or height and starting one tile before it. With a width of 176, 7
     * tiles fill 168, the remaining 8 halves to 4 and the start x becomes -20. Nothing is drawn
     * unless images[9] is loaded and exactly 24 pixels tall.
     */
    public static void drawTiles(Graphics g, int height) {
        int startX = (GameCanvas.screenWidth - 24 * (GameCanvas.screenWidth / 24) >> 1) - 24;
        int startY = (height - 24 * (height / 24) >> 1) - 24;
        int row = 0;
        if (GameHud.images[9] != null && GameHud.images[9].getHeight() == 24) {
            for (int y = startY; y <= height; y += 24) {
                for (int x = (row & 1) == 0 ? startX : startX - 24; x <= GameCanvas.screenWidth; x += 48) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, the anchor all the image draws
                    // here use.
                    g.drawImage(GameHud.images[9], x, y, 20);
                }

                ++row;
            }
        }

    }

    // Replaces colours of the PNG "PLTE" chunk using (old, new) pairs from colorMap starting at offset,
    // then rewrites the chunk's CRC.
    static void patchPalette(byte[] png, int[] colorMap, int offset) {
        int pos;
        // Finds the first occurrence of the chunk type bytes; if the array holds none, the scan
        // runs off the end and throws.
        for (pos = 0; (png[pos] != 80 || png[pos + 1] != 76 || png[pos + 2] != 84 || png[pos + 3] != 69); ++pos) {
        }

        // The four bytes before the type are the big-endian data length, so the CRC starts at type
        // start + 4 + length. For a 48-byte palette whose type is at pos 37, that is 37 + 52 = 89.
        int crcPos = pos + ((png[pos - 4] << 24 | 0xff0000 & png[pos - 3] << 16 | '\uff00' & png[pos - 2] << 8 | png[pos - 1] & 255) + 4);
        pos += 4;
        int dataStart = pos;
        int replaced = 0;
        // colorMap holds (old, new) pairs from offset on. The scan stops once as many entries have
        // been changed as there are pairs; 4 values after offset give 2 pairs.
        int maxReplaced = colorMap.length - offset >> 1;

        while (pos < crcPos && replaced < maxReplaced) {
            // Each palette entry is three bytes, R, G, B, combined into one 24-bit value for
            // comparison.
            int rgb = (png[pos] & 255) << 16 | (png[pos + 1] & 255) << 8 | png[pos + 2] & 255;

            // Only the first matching pair is applied to an entry, so a replacement colour is not
            // matched again within the same entry.
            for (int entry = offset; entry < colorMap.length; entry += 2) {
                if (colorMap[entry] == rgb) {
                    rgb = colorMap[entry + 1];
                    png[pos] = (byte) (rgb >>> 16);
                    png[pos + 1] = (byte) (rgb >> 8 & 255);
                    png[pos + 2] = (byte) (rgb & 255);
                    ++replaced;
                    break;
                }
            }

            pos += 3;
        }

        // The CRC covers the four type bytes plus the data, so the copy starts 4 bytes before
        // dataStart and is length + 4 bytes long.
        byte[] chunk = new byte[crcPos - dataStart + 4];
        System.arraycopy(png, dataStart - 4, chunk, 0, chunk.length);
        int crc = crc32(chunk, chunk.length);
        chunk = null;
        // The checksum is stored big-endian in the four bytes after the data.
        png[crcPos] = (byte) (crc >> 24);
        png[crcPos + 1] = (byte) (crc >> 16);
        png[crcPos + 2] = (byte) (crc >> 8);
        png[crcPos + 3] = (byte) crc;
    }

    /**
     * Builds the 256-entry table for a least-significant-bit-first CRC. Each byte value is shifted
     * right eight times, and the constant is XORed in whenever the bit shifted out was 1.
     */
    static void initCrcTable() {
        for (int n = 0; n < 256; ++n) {
            int value = n;

            for (int bit = 0; bit < 8; ++bit) {
                if ((value & 1) != 0) {
                    value = -306674912 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }

            crcTable[n] = value;
        }

        crcReady = 1;
    }

    /**
     * Folds length bytes of data into a running CRC, one byte at a time through the table, so it
     * can be chained over several buffers. The table is built on the first call.
     */
    static int updateCrc(int crc, byte[] data, int length) {
        int value = crc;
        if (crcReady == 0) {
            initCrcTable();
        }

        for (int index = 0; index < length; ++index) {
            value = crcTable[(value ^ data[index]) & 255] ^ value >>> 8;
        }

        return value;
    }

    /**
     * Starting from all ones and inverting the result gives the finished CRC-32 that patchPalette
     * writes.
     */
    static int crc32(byte[] data, int length) {
        return ~updateCrc(-1, data, length);
    }


    /**
     * Fills a screen rectangle (top-left origin, y down) with a flat colour through M3G, so g3d
     * must already be bound to a target. Pixel coordinates become camera units centred on the
     * canvas with y up. On a 176 by 208 canvas, a quad at y 16 with height 40 gets startY 208 - 56
     * - 104 = 48, so its top edge sits at 88, which is 16 below the top at 104.
     */
    public static void drawQuad(Graphics3D g3d, int mode, int color, int x, int y, int width, int height) {
        setupViewport(g3d);
        int startY = GameCanvas.canvas.getHeight() - (y + height) - (GameCanvas.canvas.getHeight() >> 1);
        int startX = x - (GameCanvas.canvas.getWidth() >> 1);
        // Vertices 0 and 2 take the left x and 1 and 3 the right; vertices 0 and 1 take the top y
        // and 2 and 3 the bottom.
        GameHud.quadPositions[0] = GameHud.quadPositions[6] = (short) startX;
        GameHud.quadPositions[1] = GameHud.quadPositions[4] = (short) (startY + height);
        GameHud.quadPositions[3] = GameHud.quadPositions[9] = (short) (startX + width);
        GameHud.quadPositions[7] = GameHud.quadPositions[10] = (short) startY;
        GameHud.positions.set(0, 4, GameHud.quadPositions);
        GameHud.quadBuffer.setPositions(GameHud.positions, 1.0F, null);
        int alpha;

        int blendMode;
        // Mode 0 draws at alpha 127 with ordinary blending, mode 1 at alpha 127 added onto the
        // background and mode 3 fully opaque. Every other mode takes the last branch.
        if (mode == 0) {
            blendMode = CompositingMode.ALPHA;
            alpha = 127 << 24;
        } else if (mode == 1) {
            blendMode = CompositingMode.ALPHA_ADD;
            alpha = 127 << 24;
        } else if (mode == 3) {
            blendMode = CompositingMode.REPLACE;
            alpha = 255 << 24;
        } else {
            // black, with an opacity taken from the brightness of the given colour
            blendMode = CompositingMode.ALPHA;
            int rgb = color & 16777215;
            // Averages the three 8-bit channels; a colour of 0x606060 gives (96 + 96 + 96) / 3 =
            // 96, about 38 percent opacity.
            alpha = ((255 & rgb >> 16) + (255 & rgb >> 8) + (255 & rgb)) / 3 << 24;
            color = 0;
        }

        // Set on every call, because the shared mode may still hold whatever drawSpriteBlended
        // last chose.
        blending.setBlending(blendMode);
        // The colour's low 24 bits are kept, and the chosen alpha goes into the top byte.
        GameHud.quadBuffer.setDefaultColor(color & 16777215 | alpha);
        g3d.render(GameHud.quadBuffer, GameHud.quadStrip, GameHud.plainAppearance, null);
    }

    /**
     * Uses the whole canvas as viewport with the shared parallel camera, so one camera unit is one
     * pixel, as set up in initRendering.
     */
    private static void setupViewport(Graphics3D g3d) {
        g3d.setViewport(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
        g3d.setCamera(camera, null);
    }


    /**
     * Same as drawSpriteBlended with REPLACE compositing, so the texels overwrite what lies
     * beneath.
     */
    public static void drawSprite(Graphics3D g3d, int frameCount, int x, int y, int width, int height, int texX, int texY, int texWidth, int texHeight) {
        drawSpriteBlended(g3d, frameCount, x, y, width, height, texX, texY, texWidth, texHeight, CompositingMode.REPLACE);
    }


    /**
     * Draws a rectangle of the texture installed by initRendering onto a screen rectangle,
     * converting screen coordinates as drawQuad does. Texture coordinates come in texels, and the
     * single scale 1 / width serves both axes, so t is first multiplied by width / height. For a
     * 256 by 128 texture, rowScale is 2 and texY 32 becomes 64, which scales to 0.25, the same as
     * 32 / 128. This is exact only when the width is a whole multiple of the height. Throws if no
     * texture was installed.
     */
    public static void drawSpriteBlended(Graphics3D g3d, int frameCount, int x, int y, int width, int height, int texX, int texY, int texWidth, int texHeight, int blendMode) {
        Appearance appearance = GameHud.textureAppearance;
        setupViewport(g3d);
        Image2D image2d = appearance.getTexture(0).getImage();
        int imageWidth = image2d.getWidth();
        int rowScale = imageWidth / image2d.getHeight();
        int startY = GameCanvas.canvas.getHeight() - (y + height) - (GameCanvas.canvas.getHeight() >> 1);
        int startX = x - (GameCanvas.canvas.getWidth() >> 1);
        GameHud.quadPositions[0] = GameHud.quadPositions[6] = (short) startX;
        GameHud.quadPositions[1] = GameHud.quadPositions[4] = (short) (startY + height);
        GameHud.quadPositions[3] = GameHud.quadPositions[9] = (short) (startX + width);
        GameHud.quadPositions[7] = GameHud.quadPositions[10] = (short) startY;
        GameHud.positions.set(0, 4, GameHud.quadPositions);
        GameHud.quadBuffer.setPositions(GameHud.positions, 1.0F, null);
        // Vertices 0 and 2 take the left s and 0 and 1 the top t, matching the position order.
        GameHud.quadTexCoords[0] = GameHud.quadTexCoords[4] = (short) texX;
        GameHud.quadTexCoords[1] = GameHud.quadTexCoords[3] = (short) (rowScale * texY);
        GameHud.quadTexCoords[2] = GameHud.quadTexCoords[6] = (short) (texX + texWidth);
        GameHud.quadTexCoords[5] = GameHud.quadTexCoords[7] = (short) (rowScale * (texY + texHeight));
        GameHud.texCoords.set(0, 4, GameHud.quadTexCoords);
        GameHud.quadBuffer.setTexCoords(0, GameHud.texCoords, 1.0F / imageWidth, null);
        // Changed only when it differs, since the mode object is shared with drawQuad.
        if (GameHud.blending.getBlending() != blendMode) {
            GameHud.blending.setBlending(blendMode);
        }

        g3d.render(GameHud.quadBuffer, GameHud.quadStrip, appearance, null);
    }

    /**
     * Copies an unflipped source rectangle of images[imageIndex] with its top-left corner at (x,
     * y); the panel helpers below use it.
     */
    public static void drawRegion(Graphics g, int imageIndex, int x, int y, int srcX, int srcY, int srcWidth, int srcHeight) {
        g.drawRegion(images[imageIndex], srcX, srcY, srcWidth, srcHeight, Sprite.TRANS_NONE, x, y, 20);
    }


    /**
     * Picks a cell of a 16-column grid of 8 by 8 cells in images[0]; glyph 82 is row 5, column 2,
     * so the source is (16, 40).
     */
    public static void drawDigit(Graphics g, int x, int y, int glyph) {
        int srcX = glyph % 16 * 8;
        int srcY = glyph / 16 * 8;
        g.drawRegion(images[0], srcX, srcY, 8, 8, Sprite.TRANS_NONE, x, y, 20);
    }


    /**
     * Draws the dial in images[2] at the bottom right, a needle from its centre, the speed as
     * three digits and the gear digit from images[3].
     */
    public static void drawSpeedometer(Graphics g) {
        int width = images[2].getWidth();
        int height = images[2].getHeight();
        int left = GameCanvas.screenWidth - width - 9;
        int top = GameCanvas.screenHeight - height - 1;
        g.drawImage(images[2], left, top, 20);
        // The rpm reading is rescaled onto the 4096-unit circle used by TrigMath, with an offset of
        // 2304. The sine and cosine come back scaled by 4096, which the division removes.
        int angle = rpmReading * 1024 / 4000 + 2304;
        // The needle length is half the dial width, and the y part is negated because screen y
        // grows downwards. With an rpm of 4000, the angle is 1024 + 2304 = 3328.
        int needleX = (width >> 1) * TrigMath.sin(angle) / 4096;
        int needleY = -(images[2].getWidth() >> 1) * TrigMath.cos(angle) / 4096;
        int centerX = left + (images[2].getWidth() >> 1);
        int centerY = top + (images[2].getHeight() >> 1);
        int digitX = centerX + 10;
        int digitY = centerY + 26;
        g.setColor(16776992);
        g.drawLine(centerX, centerY, centerX + needleX, centerY + needleY);
        int value = speedReading;

        // Digits are drawn least significant first, moving 8 pixels left each time, so leading
        // zeros appear and only the lowest three digits show: 1234 displays 234.
        for (int digit = 0; digit < 3; ++digit) {
            drawRegion(g, 3, digitX, digitY, value % 10 * 8, 0, 7, 9);
            value /= 10;
            digitX -= 8;
        }

        int labelX = centerX + 18;
        int labelY = centerY + 26;
        drawRegion(g, 3, labelX, labelY, 96, 0, 23, 8);
        // The gear cell, at x gear * 8 in images[3], is drawn only while a session exists.
        if (RaceSession.instance != null) {
            drawRegion(g, 3, labelX + 11, labelY - 13, RaceSession.instance.gear * 8, 0, 8, 9);
        }

    }

    /**
     * Stores the readings that drawSpeedometer shows on its next call: newSpeed as digits and
     * newRpm as the needle angle.
     */
    public static void setStatus(int newSpeed, int newRpm) {
        speedReading = newSpeed;
        rpmReading = newRpm;
    }

    /**
     * Lays out three groups at y 29, to the right of the minimap: remaining time, rank and racer
     * count. gap splits the width left after the minimap and the groups' fixed widths into thirds.
     */
    private static void drawStatusBars(Graphics g) {
        int left = 10 + images[4].getWidth();
        int y = 29;
        int gap = (GameCanvas.screenWidth - left - 80 - 8 - 48) / 3;
        int x = left + gap;
        drawRegion(g, 10, x, y, 80, 16, 80, 8);
        // timeLeft is divided by 30 and clamped to 0..99 so that it fits two 24-pixel digits; 1475
        // gives 49.
        int seconds = RaceState.timeLeft / 30;
        if (seconds < 0) {
            seconds = 0;
        }

        if (seconds > 99) {
            seconds = 99;
        }

        drawRegion(g, 1, x, y + 8, seconds / 10 * 24, 0, 24, 24);
        // Digits step by 22 though they are 24 wide, so neighbours overlap by two pixels.
        x += 22;
        drawRegion(g, 1, x, y + 8, seconds % 10 * 24, 0, 24, 24);
        x += 22 + gap;
        drawRegion(g, 10, x + 8, y, 0, 24, 80, 8);
        y += 8;
        // The rank is drawn as two digits, so values above 99 pick columns beyond the digit
        // strip.
        int value = RaceSession.instance != null ? RaceSession.instance.rank : 0;
        drawRegion(g, 1, x, y, value / 10 * 24, 0, 24, 24);
        x += 22;
        drawRegion(g, 1, x, y, value % 10 * 24, 0, 24, 24);
        x += 22;
        y += 8;
        // A 16-pixel separator cell, then the racer count as two 16-pixel digits from the row at y
        // 24.
        drawRegion(g, 1, x, y, 160, 24, 16, 16);
        x += 16;
        int stage = RaceState.racerCount;
        drawRegion(g, 1, x, y, stage / 10 * 16, 24, 16, 16);
        x += 16;
        drawRegion(g, 1, x, y, stage % 10 * 16, 24, 16, 16);
    }


    /**
     * Levels below 3 use images[5] as the map background and later levels images[4], while the
     * arrows are always placed against images[4]'s width.
     */
    public static void drawMinimap(Graphics g, Graphics3D g3d) {
        int x = 10;
        int y = 21;
        if (RaceState.level < 3) {
            g.drawImage(images[5], x, y, 20);
        } else {
            g.drawImage(images[4], x, y, 20);
        }

        if (RaceSession.instance != null) {
            // This walks the racers from index 10 down and picks the one whose rank among active
            // racers (active 1) matches rank - 2. During the early phases, racers at index 5
            // and above are not marked.
            int remaining = RaceSession.instance.rank - 2;

            // Counting down from index 10, each active racer uses up one step of remaining: rank 2
            // marks the first active racer met, rank 4 the third.
            for (int index = 10; index >= 0; --index) {
                Racer racer = Racer.racers[index];
                if (racer != null && racer.active == 1) {
                    if (remaining <= 0) {
                        if (RaceState.phase < 2 && index >= 5) {
                            break;
                        }

                        drawDirectionArrow(g, racer, 16776960);
                        break;
                    }

                    --remaining;
                }
            }

            // Drawn last so that the session's own arrow covers any racer arrow at the same spot.
            drawDirectionArrow(g, RaceSession.instance, 16711680);
        }
    }


    /**
     * Formats a millisecond count as a time in white, with no Graphics3D.
     */
    public static void drawNumber(Graphics g, int x, int y, int value) {
        drawTime(g, null, x, y, 16777215, value);
    }


    /**
     * Fills the digit slots of the shared timeDigits array and draws it. 83456 ms gives minutes 1,
     * seconds 23 and milliseconds 456, so the digit slots read 1, 2, 3, 4, 5, 6. Minutes take a
     * single slot, and the array holds only the latest call's time.
     */
    public static void drawTime(Graphics g, Graphics3D g3d, int x, int y, int color, int milliseconds) {
        int totalSeconds = milliseconds / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds % 60;
        int millis = milliseconds % 1000;
        timeDigits[0] = 48 + minutes;
        timeDigits[2] = 48 + seconds / 10;
        timeDigits[3] = 48 + seconds % 10;
        timeDigits[5] = 48 + millis / 100;
        timeDigits[6] = 48 + millis / 10 % 10;
        timeDigits[7] = 48 + millis % 10;
        drawLabelIn3D(g, g3d, x, y, color, timeDigits);
    }

    /**
     * Draws the level's best lap and best total at the top, then a column of lap times at the
     * bottom left. Indexing with level - 1 needs RaceState.level to be at least 1.
     */
    public static void drawStatsPanel(Graphics g) {
        int left = 10 + images[4].getWidth();
        int gap = (GameCanvas.screenWidth - left - 128) / 3;
        int x = left + gap;
        int y = 6;
        drawRegion(g, 10, x + 8, y, 0, 0, 80, 8);
        drawNumber(g, x, y + 8, TrackConstants.bestLaps[RaceState.level - 1]);
        x += 64 + gap;
        drawRegion(g, 10, x + 8, y, 80, 0, 80, 8);
        drawNumber(g, x, y + 8, TrackConstants.bestTotals[RaceState.level - 1]);
        int listX = 34;
        int listY = GameCanvas.screenHeight - 61;
        drawRegion(g, 10, listX, listY, 0, 8, 80, 8);
        listY += 13;
        // Without a session no lap counts as finished, so lapScores is never read while instance
        // is null.
        int laps = RaceSession.instance != null ? RaceSession.instance.lapIndex : 0;
        if (laps >= RaceState.maxLaps) {
            laps = RaceState.maxLaps;
        }

        // Each of the maxLaps rows shows a finished lap's score, or the blank pattern once lap
        // reaches the clamped count; rows are 10 pixels apart.
        for (int lap = 0; lap < RaceState.maxLaps; ++lap) {
            if (lap < laps) {
                drawNumber(g, listX, listY, RaceSession.instance.lapScores[lap]);
            } else {
                drawLabel(g, listX, listY, blankDigits);
            }

            listY += 10;
        }

    }

    /**
     * Draws the full gauge column from x 24 of images[6], then overlays the 8-pixel band for the
     * current gear from column 0 at the same height. Gear 3 gives level 2 and a band at y 16.
     */
    public static void drawGearGauge(Graphics g) {
        int x = 3;
        int y = GameCanvas.screenHeight - 62;
        int level = RaceSession.instance != null ? RaceSession.instance.gear - 1 : 0;
        drawRegion(g, 6, x, y, 24, 0, 24, 48);
        drawRegion(g, 6, x, y + level * 8, 0, level * 8, 24, 8);
    }

    /**
     * Centres a 104 by 15 graphic horizontally, viewSize * 64 / 180 below the view top, on a black
     * box with 8 pixels of margin at the sides and 4 above and below. A view size of 180 puts it
     * 64 below viewY.
     */
    private static void drawBanner(Graphics g) {
        if (bannerVisible) {
            int bx = GameCanvas.screenWidth - 104 >> 1;
            int by = GameCanvas.viewY + (GameCanvas.viewSize << 6) / 180;
            g.setColor(0);
            g.fillRect(bx - 8, by - 4, 120, 23);
            drawRegion(g, 10, bx, by, 0, 97, 104, 15);
        }
    }


    /**
     * drawBanner is the only reader of this flag.
     */
    public static void setBannerVisible(boolean v) {
        bannerVisible = v;
    }

    /**
     * Draws just the banner, and only while it is visible.
     */
    public static void drawOverlay(Graphics g, Graphics3D g3d) {
        drawBanner(g);
    }


    /**
     * The call order sets the overlap: later panels cover earlier ones, with the minimap first and
     * the stats panel last.
     */
    public static void drawHud(Graphics g, Graphics3D g3d) {
        drawMinimap(g, g3d);
        drawSpeedometer(g);
        drawGearGauge(g);
        drawStatusBars(g);
        drawStatsPanel(g);
    }


    /**
     * Draws font glyph 82 in the top-right corner when bottom is true, and nothing otherwise.
     */
    public static void drawEdgeIndicator(Graphics g, boolean bottom) {
        if (bottom) {
            drawDigit(g, GameCanvas.screenWidth - 8 - 1, 1, 82);
        }

    }

    /**
     * Centred in the view: a positive value draws that cell of the 24-pixel digit strip in
     * images[1], zero draws a 48 by 24 graphic from images[10], and a negative value draws
     * nothing.
     */
    public static void drawIndicator(Graphics g) {
        if (indicator >= 0) {
            int y = GameCanvas.viewY + GameCanvas.viewSize / 2 - 12;
            if (indicator > 0) {
                drawRegion(g, 1, GameCanvas.viewX + (GameCanvas.viewSize - 24 >> 1), y, indicator * 24, 0, 24, 24);
            } else {
                drawRegion(g, 10, GameCanvas.viewX + GameCanvas.viewSize / 2 - 24, y, 0, 52, 48, 24);
            }

        }
    }

    /**
     * Setting -1 hides the indicator again.
     */
    public static void setIndicator(int v) {
        indicator = v;
    }

    /**
     * Centres a 160 by 20 region of images[10] within the view area.
     */
    public static void drawTitle(Graphics g) {
        drawRegion(g, 10, GameCanvas.viewX + (GameCanvas.viewSize - 160 >> 1), GameCanvas.viewY + (GameCanvas.viewSize - 20 >> 1), 0, 76, 160, 20);
    }


    /**
     * Clears images[8] and asks for a collection; afterwards drawOverlayImage draws nothing until
     * the slot is loaded again.
     */
    public static void releaseOverlay() {
        images[8] = null;
        System.gc();
    }

    public static void drawOverlayImage(Graphics g, int x, int y) {
        if (images[8] != null) {
            g.drawImage(images[8], x, y, 20);
        }
    }

    /**
     * White text drawn left to right; label is a String or an int[] of character codes.
     */
    public static void drawLabel(Graphics g, int x, int y, Object label) {
        drawGlyphText(g, null, x, y, 16777215, label, false);
    }


    /**
     * Same as drawLabel but with a colour, which selects the glyph band in drawGlyphText.
     */
    public static void drawLabelIn3D(Graphics g, Graphics3D g3d, int x, int y, int color, Object label) {
        drawGlyphText(g, g3d, x, y, color, label, false);
    }


    // Draws a String or an array of character codes with the 8x8 font in images[0].
    // Accented letters are drawn as a base glyph followed by an accent glyph at the same position.
    public static void drawGlyphText(Graphics g, Graphics3D g3d, int x, int y, int color, Object sequence, boolean vertical) {
        String stringRef = null;
        int[] arrayRef = null;
        int length;
        // sequence must be a String or an int[]; any other type, or null, throws here, before the
        // try.
        if (sequence instanceof String) {
            stringRef = (String) sequence;
            length = stringRef.length();
        } else {
            arrayRef = (int[]) sequence;
            length = arrayRef.length;
        }

        int charCode = 0;

        // Errors inside the loop stop the text silently, keeping what was drawn so far.
        try {
            boolean skipIncrement = false;

            // index advances only after a whole character, so an accented letter takes two passes:
            // the base glyph, then the accent at the same x, then the move on.
            for (int index = 0; index < length; ) {
                int textureX;
                int textureY;
                // Second pass of an accented letter: charCode now holds the accent number 0 to 3,
                // which picks x 64 to 88 on the row at y 32. Ä becomes 3 and uses x 88.
                if (skipIncrement) {
                    skipIncrement = false;
                    textureX = 8 * (11 - 3 + charCode);
                    textureY = 32;
                } else {
                    charCode = stringRef != null ? stringRef.charAt(index) : arrayRef[index];
                    // Digits map straight onto the first row. 'A' to 'Z' and '!' to '/' continue
                    // the 16-column grid from indices 10 and 37, so 'A' is at (80, 0) and '!' at
                    // (40, 16).
                    if (48 <= charCode && charCode <= 57) {
                        textureX = 8 * (charCode - 48);
                        textureY = 0;
                    } else if (65 <= charCode && charCode <= 90) {
                        charCode = charCode - 65 + 10;
                        textureX = charCode % 16 * 8;
                        textureY = charCode / 16 * 8;
                    } else if (33 <= charCode && charCode <= 47) {
                        charCode = charCode - 33 + 37;
                        textureX = charCode % 16 * 8;
                        textureY = charCode / 16 * 8;
                    } else if (58 <= charCode && charCode <= 63) {
                        textureX = 8 * (4 + (charCode - 58));
                        textureY = 24;
                    } else if (91 <= charCode && charCode <= 93) {
                        textureX = 8 * (11 + (charCode - 91));
                        textureY = 24;
                    } else {
                        // Any character not listed below falls back to the cell at (112, 16).
                        textureX = 112;
                        textureY = 16;
                        switch (charCode) {
                            // A space only advances the pen by 8 pixels and draws nothing.
                            case ' ':
                                x += 8;
                                ++index;
                                continue;
                            case '@':
                                textureX = 80;
                                textureY = 24;
                                break;
                            case '^':
                                textureX = 0;
                                textureY = 40;
                                break;
                            case 'c':
                                textureX = 32;
                                textureY = 16;
                                break;
                            case 'f':
                                textureX = 16;
                                textureY = 32;
                                break;
                            case '|':
                                textureX = 8;
                                textureY = 40;
                                break;
                            case '\u00a1':
                                textureX = 120;
                                textureY = 32;
                                break;
                            case '\u00aa':
                                textureX = 112;
                                textureY = 32;
                                break;
                            case '\u00b0':
                                textureX = 96;
                                textureY = 32;
                                break;
                            case '\u00bf':
                                textureX = 104;
                                textureY = 32;
                                break;
                            // Ä is shifted down by one, so it takes the fourth accent, as Ë, Ï and Ü
                            // do; Ö does the same.
                            case '\u00c4':
                                --charCode;
                            case '\u00c0':
                            case '\u00c1':
                            case '\u00c2':
                                textureX = 24;
                                textureY = 32;
                                skipIncrement = true;
                                charCode -= 192;
                                break;
                            case '\u00c7':
                                textureX = 0;
                                textureY = 32;
                                break;
                            case '\u00c8':
                            case '\u00c9':
                            case '\u00ca':
                            case '\u00cb':
                                textureX = 32;
                                textureY = 32;
                                skipIncrement = true;
                                charCode -= 200;
                                break;
                            case '\u00cc':
                            case '\u00cd':
                            case '\u00ce':
                            case '\u00cf':
                                textureX = 40;
                                textureY = 32;
                                skipIncrement = true;
                                charCode -= 204;
                                break;
                            case '\u00d1':
                                textureX = 8;
                                textureY = 32;
                                break;
                            case '\u00d6':
                                --charCode;
                            case '\u00d2':
                            case '\u00d3':
                            case '\u00d4':
                                textureX = 48;
                                textureY = 32;
                                skipIncrement = true;
                                charCode -= 210;
                                break;
                            case '\u00d9':
                            case '\u00da':
                            case '\u00db':
                            case '\u00dc':
                                textureX = 56;
                                textureY = 32;
                                skipIncrement = true;
                                charCode -= 217;
                                break;
                            default:
                                break;
                        }
                    }
                }

                // A colour equal to one of three values moves the lookup down by 128, 88 or 48
                // pixels to another band of the font sheet; any other colour, such as white, uses
                // the rows as computed. The pixels come only from the sheet, since no colour is
                // set on g.
                switch (color) {
                    case 2160672:
                        textureY += 128;
                        break;
                    case 4227296:
                        textureY += 88;
                        break;
                    case 16728128:
                        textureY += 48;
                        break;
                    default:
                        break;
                }

                g.drawRegion(images[0], textureX, textureY, 8, 8, Sprite.TRANS_NONE, x, y, 20);
                // While skipIncrement is set the pen stays put, so the accent lands on its base
                // letter.
                if (!skipIncrement) {
                    if (vertical) {
                        y += 8;
                    } else {
                        x += 8;
                    }

                    ++index;
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Marks v on the minimap. Position x and z shrink through a chain of truncating integer
     * divisions, 1/1152 in all: 115200 becomes 100. x is measured leftwards from the map's right
     * edge, and z downwards from y 16. The four offsets are rotated by 2048 - rotation.y and
     * filled as two triangles that meet along the line from the tip to the notch.
     */
    public static void drawDirectionArrow(Graphics g, RaceState2 v, int color) {
        int index = 0;
        int x = 10 + (images[4].getWidth() - 1);
        int y = 16;
        x -= v.position.x * 16 / 12 / 256 / 4 * 2 / 3;
        y += v.position.z * 16 / 12 / 256 / 4 * 2 / 3;
        int sin = TrigMath.sin(2048 - v.rotation.y);
        int cos = TrigMath.cos(2048 - v.rotation.y);

        int dx;
        int dy;
        for (int corner = 0; corner < 4; ++corner) {
            // A 2D rotation in 4096-scaled fixed point, x' = cos·x + sin·y and y' = -sin·x +
            // cos·y, then offset by the arrow's map position.
            dx = x + (cos * GameHud.arrowOffsets[corner * 2] + sin * GameHud.arrowOffsets[corner * 2 + 1]) / 4096;
            dy = y + (-sin * GameHud.arrowOffsets[corner * 2] + cos * GameHud.arrowOffsets[corner * 2 + 1]) / 4096;
            GameHud.polyPoints[index++] = dx;
            GameHud.polyPoints[index++] = dy;
        }

        g.setColor(color);
        // Corners 0, 1, 3 and corners 1, 2, 3 form the two halves; corner 3 is the notch, so the
        // shape is a chevron rather than a full triangle.
        g.fillTriangle(GameHud.polyPoints[0], GameHud.polyPoints[1], GameHud.polyPoints[2], GameHud.polyPoints[3], GameHud.polyPoints[6], GameHud.polyPoints[7]);
        g.fillTriangle(GameHud.polyPoints[2], GameHud.polyPoints[3], GameHud.polyPoints[4], GameHud.polyPoints[5], GameHud.polyPoints[6], GameHud.polyPoints[7]);
    }

    public static void resetFrameCounter() {
        frameCounter = 0;
    }

    /**
     * Draws the result card: a translucent M3G panel, the rank graphic, finished lap times and the
     * total. RaceSession.instance is used without a null check, so a session must exist.
     */
    public static void drawResultCard(Graphics g, Graphics3D g3d) {
        RaceSession session = RaceSession.instance;
        int cardX = GameCanvas.viewX + 16;
        int cardY = GameCanvas.viewY + 16;
        int cardW = 128;
        // The card grows by 8 pixels per lap: with lapIndex 4, (5 + 4) * 8 + 36 = 108.
        int cardH = (5 + session.lapIndex) * 8 + 24 + 12;
        ++frameCounter;
        // The 3D target is bound only around drawQuad; the 2D regions that follow are drawn
        // straight to g after it is released.
        g3d.bindTarget(g, false, 0);
        try {
            // A failure in drawQuad is swallowed so that releaseTarget still runs.
            drawQuad(g3d, 0, 0, cardX, cardY, cardW, cardH);
        } catch (Exception e) {
        }

        g3d.releaseTarget();
        int rankX = cardX + 8;
        int y = cardY + 8;
        // Ranks above 4 share the fourth graphic, which is also drawn 5 pixels wider.
        int rankIcon = session.rank < 4 ? session.rank : 4;

        // Ranks above 10 shift the graphic one digit to the right to make room for a leading
        // digit.
        if (session.rank > 10) {
            rankX += 24;
        }

        // rank values 1 to 4 select one of the rank graphics, two per row. Higher values
        // reuse the fourth graphic and add digits.
        drawRegion(g, 10, rankX, y, (rankIcon & 1) == 0 ? 64 : 0, 32 + (80 + (rankIcon - 1 >> 1) * 24), 64 + (rankIcon >= 4 ? 5 : 0), 24);
        if (rankIcon >= 4) {
            // The tens place is the fixed digit-1 cell at x 24, followed by rank % 10, so rank 12
            // shows cells 1 and 2.
            if (session.rank > 10) {
                drawRegion(g, 1, rankX - 24, y, 24, 0, 24, 24);
            }

            drawRegion(g, 1, rankX, y, session.rank % 10 * 24, 0, 24, 24);
        }

        int textX = cardX + 24;
        y += 32;
        drawRegion(g, 10, textX, y, 0, 16, 80, 8);
        textX += 8;
        y += 12;

        // lapIndex - 1 finished laps are listed, each labelled from labels; labels has three
        // entries, so lapIndex may be at most 4 here.
        for (int lap = 0; lap < session.lapIndex - 1; ++lap) {
            int lapColor = 16777215;
            // The best lap uses the colour that moves its glyphs to another band of the font
            // sheet.
            if (session.bestLap == lap) {
                lapColor = 16728128;
            }

            drawLabelIn3D(g, g3d, textX, y, lapColor, labels[lap]);
            drawTime(g, g3d, textX + 16, y, lapColor, session.lapScores[lap]);
            y += 8;
        }

        int totalX = cardX + 24;
        y += 4;
        drawRegion(g, 10, totalX, y, 80, 8, 80, 8);
        totalX += 24;
        y += 12;
        int totalColor = 16777215;
        // The total gets the same colour when it equals the stored best total for this level.
        if (TrackConstants.bestTotals[RaceState.level - 1] == RaceState.score) {
            totalColor = 16728128;
        }

        drawTime(g, g3d, totalX, y, totalColor, RaceState.score);
    }


    /**
     * Configures the shared M3G objects used by drawQuad and drawSpriteBlended and installs
     * /map1.png as the texture; call it before either of them.
     */
    public static void initRendering() {
        // A parallel camera whose view volume is the canvas height tall with the canvas aspect
        // ratio, so one unit equals one pixel and the origin is the canvas centre.
        GameHud.camera.setParallel(GameCanvas.canvas.getHeight(), (float) GameCanvas.canvas.getWidth() / GameCanvas.canvas.getHeight(), -1.0F, 1.0F);
        PolygonMode polygonMode = new PolygonMode();
        // 162 and 164 are PolygonMode.CULL_NONE and SHADE_FLAT, so a quad shows whichever way its
        // strip winds.
        polygonMode.setCulling(162);
        polygonMode.setShading(164);
        GameHud.plainAppearance.setPolygonMode(polygonMode);
        GameHud.textureAppearance.setPolygonMode(polygonMode);
        // With depth test and depth writes off, quads paint over whatever the target holds, in
        // call order; with alpha writes off, the target's alpha is left unchanged.
        GameHud.blending.setDepthTestEnable(false);
        GameHud.blending.setDepthWriteEnable(false);
        GameHud.blending.setAlphaWriteEnable(false);
        GameHud.plainAppearance.setCompositingMode(GameHud.blending);
        GameHud.textureAppearance.setCompositingMode(GameHud.blending);
        // Default texture coordinates (0,0), (1,0), (0,1), (1,1) cover the whole texture in the
        // same vertex order as quadPositions; drawSpriteBlended replaces them.
        byte[] cornerCoords = new byte[8];
        cornerCoords[4] = 0;
        cornerCoords[3] = 0;
        cornerCoords[1] = 0;
        cornerCoords[0] = 0;
        cornerCoords[7] = 1;
        cornerCoords[6] = 1;
        cornerCoords[5] = 1;
        cornerCoords[2] = 1;
        VertexArray cornerArray = new VertexArray(4, 2, 1);
        cornerArray.set(0, 4, cornerCoords);
        GameHud.quadBuffer.setTexCoords(0, cornerArray, 1.0F, null);

        // If the image cannot be loaded, the texture appearance keeps no texture and
        // drawSpriteBlended will throw.
        try {
            Image mapImage = Image.createImage("/map1.png");
            Texture2D texture = new Texture2D(new Image2D(Image2D.RGB, mapImage));
            // 241 and 240 are Texture2D.WRAP_REPEAT for s and WRAP_CLAMP for t; 228 is
            // FUNC_REPLACE, so texels replace the vertex colour.
            texture.setWrapping(241, 240);
            texture.setBlending(228);
            GameHud.textureAppearance.setTexture(0, texture);
        } catch (Exception e) {
        }

    }

    static {
        crcTable = new int[256];
        crcReady = 0;
        camera = new Camera();
        blending = new CompositingMode();
        // Four vertices of three 16-bit components each.
        positions = new VertexArray(4, 3, 2);
        // Four vertices of two 16-bit components each.
        texCoords = new VertexArray(4, 2, 2);
        quadBuffer = new VertexBuffer();
        quadPositions = new short[12];
        quadTexCoords = new short[8];
        // One strip of four vertices, using implicit indices 0 to 3.
        quadStrip = new TriangleStripArray(0, new int[]{4});
        plainAppearance = new Appearance();
        textureAppearance = new Appearance();
        frameCounter = 0;
        speedReading = 0;
        // Template for drawTime; only slots 1 and 4 are never overwritten.
        timeDigits = new int[]{48, 39, 48, 48, 34, 48, 48, 48};
        blankDigits = new int[]{45, 39, 45, 45, 34, 45, 45, 45};
        bannerVisible = false;
        // The indicator starts hidden.
        indicator = -1;
        polyPoints = new int[8];
        arrowOffsets = new int[]{-5, 5, 0, -7, 5, 5, 0, 3};
        labels = new String[]{"1", "2", "3"};
        rpmReading = 0;
    }
}
