/*
 * Loads a paged bitmap font from a resource into static arrays and uses it to measure, wrap and
 * draw text. Each page has an image strip, cumulative glyph x offsets, a character-set descriptor
 * and a vertical top. findGlyphIndex maps a character to a glyph index and, as a side effect, sets
 * the shared currentPage; getGlyphOffsets then reads that page, so the two calls are made together
 * under lock. drawGlyphs shows each glyph by clipping to its width and drawing the page strip
 * shifted left by the glyph's offset. SYSTEM_FONT routes to the device font; bitmap styles index
 * the arrays at style minus BITMAP_FONT_MENU.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private static Font font = Font.getDefaultFont();
    private static Image[][] glyphImages;
    /**
     * Indexed [style][page][glyph]; entry k is the x where glyph k starts in the page strip, so
     * glyph k spans offsets[k] to offsets[k+1].
     */
    private static int[][][] glyphOffsets;
    private static int[][] glyphTops;
    private static String[][] charSets;
    /**
     * Written by findGlyphIndex and read by getGlyphOffsets and drawGlyphs; it only holds the page
     * of the last character looked up.
     */
    private static int currentPage = 0;
    /**
     * Guards the pairing of findGlyphIndex and getGlyphOffsets so another thread cannot change
     * currentPage between them.
     */
    private static Object lock = new Object();
    private static int[] lineHeights;
    /**
     * Characters per forced chunk are width divided by this, e.g. a 166-pixel line gives 27
     * characters.
     */
    private static int wrapDivisor = 6;
    public static final int BITMAP_FONT_MENU = 101;
    public static final int SYSTEM_FONT = 100;

    public static void load() {
        try {
            // Loading runs once; later calls return at once because glyphImages is already set.
            if (glyphImages == null) {
                lineHeights = new int[3];
                glyphTops = new int[3][];
                glyphImages = new Image[3][];
                glyphOffsets = new int[3][][];
                charSets = new String[3][];
                int glyphCount = 0;
                // Only slot 0 of the three style slots is filled, which is the one
                // BITMAP_FONT_MENU maps to.
                int style = 0;
                DataInputStream dis = new DataInputStream(CMidlet.Instance.getClass().getResourceAsStream("fontB"));

                try {

                    lineHeights[style] = dis.readByte();
                    int count = dis.readByte();
                    glyphImages[style] = new Image[count];
                    glyphOffsets[style] = new int[count][];
                    charSets[style] = new String[count];
                    glyphTops[style] = new int[count];
                    // Widths are read one byte per glyph into slots 1..n and then turned into
                    // running sums, so slot 0 stays 0; e.g. widths 3, 5, 4 become offsets 0, 3, 8,
                    // 12.
                    for (int i = 0; i < count; i++) {
                        glyphCount = dis.readByte();
                        glyphOffsets[style][i] = new int[glyphCount + 1];

                        for (int j = 1; j <= glyphCount; j++) {
                            glyphOffsets[style][i][j] = dis.readByte();
                        }

                        for (int j = 1; j <= glyphCount; j++) {
                            glyphOffsets[style][i][j] += glyphOffsets[style][i][j - 1];
                        }
                        System.out.println("");
                    }
                    // The stream holds every page's glyph table first, then all character sets,
                    // then all tops, then all image sizes, then the image bytes, so these loops
                    // must run in this order.
                    for (int i = 0; i < count; i++) {
                        charSets[style][i] = dis.readUTF();
                    }

                    for (int i = 0; i < count; i++) {
                        glyphTops[style][i] = dis.readByte();
                    }

                    int[] len = new int[count];

                    for (int i = 0; i < count; i++) {
                        len[i] = dis.readInt();
                    }

                    for (int i = 0; i < count; i++) {
                        glyphImages[style][i] = CMidlet.readImage(dis, len[i]);
                    }

                    dis.close();
                } catch (Exception e) {
                }
                System.gc();

            }
        } catch (Exception e) {
        }
    }

    public static int getLineHeight(int style) {
        if (style == SYSTEM_FONT) {
            return font.getHeight();
        } else {
            // Bitmap style 101 maps to lineHeights[0].
            return lineHeights[style - BITMAP_FONT_MENU];
        }
    }

    /**
     * Sums glyph widths in pixels, with each character found on no page counted as 4 pixels, the
     * same advance drawGlyphs gives a space.
     */
    public static int getWidth(String text, int style) {
        if (style == SYSTEM_FONT) {
            return font.stringWidth(text);
        } else {
            style -= BITMAP_FONT_MENU;
        }
        int w = 0;
        int missing = 0;
        for (int i = 0; i < text.length(); i++) {
            int ind;
            synchronized (lock) {
                // The lookup and the offset reads stay inside one synchronized block because both
                // depend on currentPage.
                if ((ind = findGlyphIndex(text.charAt(i), style)) == -1) {
                    missing++;
                } else {
                    try {
                        w += getGlyphOffsets(style)[ind + 1] - getGlyphOffsets(style)[ind];
                    } catch (Exception ex) {
                    }
                }
            }
        }

        // Example: glyphs of width 3 and 5 plus one unknown character give 8 + 4 = 12.
        return w + (missing << 2);
    }

    /**
     * Stacks each line one line height below the previous one; the return value is always 0.
     */
    private static int drawLines(Graphics g, String[] lines, int x, int y, int alignment, int style) {
        for (int i = 0; i < lines.length; i++) {
            drawGlyphs(g, lines[i], x, y + i * getLineHeight(style), alignment, style);

        }
        return 0;
    }

    /**
     * Measures and draws with BITMAP_FONT_MENU whatever style is passed; text that fits in width
     * is drawn as one line, otherwise it is split into words and packed into lines.
     */
    public static int drawWrapped(Graphics g, String text, int x, int y, int width, int alignment, int style) {
        int fontStyle = BitmapFont.BITMAP_FONT_MENU;
        String t = text;

        int start = 0;

        if (getWidth(text, fontStyle) <= width) {
            drawGlyphs(g, text, x, y, alignment, BitmapFont.BITMAP_FONT_MENU);
            return 0;
        }
        // number of characters cut off when a single word is wider than the line
        int step = width / wrapDivisor;

        t = t.trim();
        Vector wordList = new Vector();

        int cut = 0;

        int index = 0;

        // Words split at spaces; at a '\r' the word keeps the following two characters, so a
        // "\r\n" pair stays at the end of its word.
        for (int i = 0; i < t.length(); i++) {
            if (t.charAt(i) == ' ') {
                wordList.addElement(t.substring(index, i));
                index = i + 1;
            }


            if (t.charAt(i) == '\r') {
                wordList.addElement(t.substring(index, i + 2));
                index = i + 2;
            }

        }


        // The text after the last separator becomes the final word, so words always has at least
        // one entry.
        wordList.addElement(t.substring(index, t.length()));

        String[] words = new String[wordList.size()];
        wordList.copyInto(words);


        String[] result = null;

        Vector lineList = new Vector();

        String line = words[0];
        int currentWidth = getWidth(line, fontStyle);
        int j = 0;
        if (words.length == 1) {
            if (currentWidth <= width) {
                lineList.addElement(words[0]);
            }
        }

        // A first word wider than the line is cut into chunks of step characters, or cut earlier
        // at an embedded "\r\n"; j keeps the start of the next chunk within words[0] and line
        // holds the remainder.
        while (currentWidth > width) {
            String tmp;

            start = j;

            tmp = words[0];
            int end = Math.min(start + step, tmp.length());

            if (tmp.substring(start, end).indexOf("\r\n") != -1) {
                lineList.addElement(tmp.substring(start, tmp.indexOf("\r\n", start)));
                tmp = tmp.substring(tmp.indexOf("\r\n", start) + 2);
                line = tmp;
                j = words[0].indexOf("\r\n", start) + 2;
            } else {
                lineList.addElement(tmp.substring(start, end));
                tmp = tmp.substring(end);
                line = tmp;
                j += step;
            }

            currentWidth = getWidth(line, fontStyle);

            // With a single word there is no later loop to flush the remainder, so it is added
            // here once it fits.
            if (words.length == 1) {
                if (currentWidth <= width) {
                    lineList.addElement(tmp);
                }
            }
        }

        for (int i = 1; i < words.length; i++) {
            // A word is joined with a space only if the result, plus one pixel, fits and the word
            // carries no line break; otherwise the current line is flushed and the word starts a
            // new one.
            if (currentWidth + getWidth(words[i], fontStyle) + 1 <= width && words[i].indexOf("\r\n") < 0) {
                line = line + " " + words[i];
                currentWidth = getWidth(line, fontStyle);
            } else {
                lineList.addElement(line);
                line = words[i];
                currentWidth = getWidth(line, fontStyle);
                cut = 0;

                // An over-wide word is emitted in chunks of step characters until its remainder
                // fits; cut tracks the start of the next chunk.
                while (currentWidth > width) {
                    int end = Math.min(cut + step, words[i].length());
                    lineList.addElement(words[i].substring(cut, end));
                    line = words[i].substring(end);
                    currentWidth = getWidth(line, fontStyle);
                    cut += step;
                }
            }

            // The line being built after the last word is flushed here.
            if (i == words.length - 1) {
                lineList.addElement(line);
            }
        }


        result = new String[lineList.size()];
        lineList.copyInto(result);

        drawLines(g, result, x, y, alignment, BITMAP_FONT_MENU);

        return 0;
    }

    public static void drawAligned(Graphics g, String text, int x, int y, int alignment) {
        drawGlyphs(g, text, x, y, alignment, BitmapFont.BITMAP_FONT_MENU);
    }

    /**
     * Draws one line, calling itself through drawAligned for text after a '\r'; the caller's clip
     * rectangle is saved and restored.
     */
    private static void drawGlyphs(Graphics g, String text, int x, int y, int alignment, int style) {
        if (style == SYSTEM_FONT) {
            // The system-font path replaces centred-vertical anchoring with HCENTER|TOP and draws
            // in white, putting back the caller's colour afterwards.
            if (alignment == (Graphics.HCENTER | Graphics.VCENTER)) {
                alignment = Graphics.HCENTER | Graphics.TOP;
            }
            int color = g.getColor();
            g.setColor(0xffffff);
            g.drawString(text, x, y, alignment);
            g.setColor(color);
        } else {
            style -= BITMAP_FONT_MENU;

            int rest = 0;
            int lineHeight = lineHeights[style];
            int offs = 0;
            int cH = g.getClipHeight();
            int cW = g.getClipWidth();
            int cX = g.getClipX();
            int cY = g.getClipY();

            int screenHeight = GameCanvas.screenHeight;
            int screenWidth = GameCanvas.screenWidth;

            // HCENTERVCENTER is HCENTER|VCENTER (1|2) and RIGHTTOP is RIGHT|TOP (8|16); both shift
            // the start point, since glyphs are always drawn from the left top.
            if (alignment == CMidlet.HCENTERVCENTER) {
                x = x - getWidth(text, style + BITMAP_FONT_MENU) / 2;
                y = y - (lineHeight / 2);
            }
            if (alignment == CMidlet.RIGHTTOP) {
                x = x - getWidth(text, style + BITMAP_FONT_MENU);
            }
            int currentX = x;
            int iIndex;

            for (int i = 0; i < text.length(); i++) {
                try {
                    iIndex = 0;
                    offs = 0;
                    rest = 0;

                    synchronized (lock) {
                        if ((iIndex = findGlyphIndex(text.charAt(i), style)) != -1) {
                            rest = getGlyphOffsets(style)[iIndex + 1];
                            offs = getGlyphOffsets(style)[iIndex];
                        } else {
                            // At a '\r' the rest of the string, starting with the character after
                            // it, is drawn one line lower from the aligned start x, and this call
                            // ends.
                            if (text.charAt(i) == '\r') {
                                g.setClip(cX, cY, cW, cH);
                                drawAligned(g, text.substring(i + 1), currentX, y + getLineHeight(style + BITMAP_FONT_MENU), alignment);
                                return;
                            }
                        }
                    }
                    int x_ = x;
                    int y_ = y + glyphTops[style][currentPage];
                    int w = rest - offs;
                    int h = lineHeight;

                    boolean onScreen = true;

                    // The clip rectangle is clamped to the screen; a glyph starting past the right
                    // or bottom edge is not drawn but still advances x.
                    if (x_ < 0) {
                        x_ = 0;
                    }
                    if (y_ < 0) {
                        y_ = 0;
                    }

                    if (x_ + w > screenWidth) {
                        if (x_ < screenWidth) {
                            w = screenWidth - x_;
                        } else {
                            onScreen = false;
                        }

                    }
                    if (y_ + h > screenHeight) {
                        if (y_ < screenHeight) {
                            h = screenHeight - y_;
                        } else {
                            onScreen = false;
                        }
                    }

                    if (text.charAt(i) != ' ' && iIndex != -1) {
                        g.setClip(x_, y_, w, h);
                        if (onScreen) {
                            // Example: a glyph at offsets 8 to 12 with x = 50 draws the strip at
                            // 42, and the 4-pixel clip at 50 shows only strip pixels 8 to 11.
                            g.drawImage(glyphImages[style][currentPage], (x - offs), (y + glyphTops[style][currentPage]), CMidlet.LEFTTOP);
                        }
                        x += rest - offs;
                    } else {
                        // A space always advances 4 pixels, even when a page lists it; other
                        // unknown characters add no advance.
                        if (text.charAt(i) == ' ') {
                            x += 4;
                        }
                    }

                } catch (Exception ex) {
                }

            }
            g.setClip(cX, cY, cW, cH);

        }
    }

    private static int[] getGlyphOffsets(int style) {

        return glyphOffsets[style][currentPage];
    }

    /**
     * Scans pages in order and the first match wins; a two-character descriptor is an inclusive
     * range, a three-character one adds one extra character mapped to the page's last glyph, and
     * any other string lists characters by position. E.g. range "AZ" gives 'C' index 2. Returns -1
     * when no page matches.
     */
    private static int findGlyphIndex(char c, int style) {
        for (int i = 0; i < glyphOffsets[style].length; i++) {
            if (charSets[style][i].length() == 2) {
                if ((charSets[style][i].charAt(0) <= c) && (c <= charSets[style][i].charAt(1))) {
                    currentPage = i;
                    return c - charSets[style][i].charAt(0);
                }
            } else {
                if (charSets[style][i].length() == 3) {
                    if ((charSets[style][i].charAt(0) <= c) && (c <= charSets[style][i].charAt(1))) {
                        currentPage = i;
                        return c - charSets[style][i].charAt(0);
                    }

                    if (charSets[style][i].charAt(2) == c) {
                        currentPage = i;
                        return glyphOffsets[style][i].length - 2;
                    }
                } else {
                    if (charSets[style][i].indexOf(c) != -1) {
                        currentPage = i;
                        return charSets[style][i].indexOf(c);
                    }
                }
            }
        }
        return -1;
    }
}
