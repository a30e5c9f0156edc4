import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

    private static Font font = Font.getDefaultFont();
    private static Image[][] glyphImages;
    private static int[][][] glyphOffsets;
    private static int[][] glyphTops;
    private static String[][] charSets;
    private static int currentPage = 0;
    private static Object lock = new Object();
    private static int[] lineHeights;
    private static int wrapDivisor = 6;
    public static final int BITMAP_FONT_MENU = 101;
    public static final int SYSTEM_FONT = 100;

    static {
        int[] colors = {0, 2162464};
    }

    public static void load() {
        try {
            if (glyphImages == null) {
                lineHeights = new int[3];
                glyphTops = new int[3][];
                glyphImages = new Image[3][];
                glyphOffsets = new int[3][][];
                charSets = new String[3][];
                int pos = 0;
                int pos3 = 0;
                DataInputStream dis = new DataInputStream(CMidlet.Instance.getClass().getResourceAsStream("fontB"));

                try {

                    lineHeights[pos3] = dis.readByte();
                    int count = dis.readByte();
                    glyphImages[pos3] = new Image[count];
                    glyphOffsets[pos3] = new int[count][];
                    charSets[pos3] = new String[count];
                    glyphTops[pos3] = new int[count];
                    for (int i = 0; i < count; i++) {
                        pos = dis.readByte();
                        glyphOffsets[pos3][i] = new int[pos + 1];

                        for (int j = 1; j <= pos; j++) {
                            glyphOffsets[pos3][i][j] = dis.readByte();
                        }

                        for (int j = 1; j <= pos; j++) {
                            glyphOffsets[pos3][i][j] += glyphOffsets[pos3][i][j - 1];
                        }
                        System.out.println("");
                    }
                    for (int i = 0; i < count; i++) {
                        charSets[pos3][i] = dis.readUTF();
                    }

                    for (int i = 0; i < count; i++) {
                        glyphTops[pos3][i] = dis.readByte();
                    }

                    int[] len = new int[count];

                    for (int i = 0; i < count; i++) {
                        len[i] = dis.readInt();
                    }

                    for (int i = 0; i < count; i++) {
                        glyphImages[pos3][i] = readImage(dis, len[i]);
                    }

                    dis.close();
                } catch (Exception e) {
                }
                System.gc();

            }
        } catch (Exception e) {
        }
    }

    private static Image readImage(DataInputStream di, int offset) {
        Image img = null;
        byte[] Buffer = new byte[offset];

        try {
            di.readFully(Buffer);
        } catch (Exception e) {
        }

        if (offset > 10) {
            img = Image.createImage(Buffer, 0, offset);
        }

        return img;
    }

    public static int getLineHeight(int style) {
        if (style == SYSTEM_FONT) {
            return font.getHeight();
        } else {
            return lineHeights[style - BITMAP_FONT_MENU];
        }
    }

    public static int getWidth(String text, int style) {
        if (style == SYSTEM_FONT) {
            return font.stringWidth(text);
        } else {
            style -= BITMAP_FONT_MENU;
        }
        int w = 0;
        int w_void = 0;
        for (int i = 0; i < text.length(); i++) {
            int ind;
            synchronized (lock) {
                if ((ind = findGlyphIndex(text.charAt(i), style)) == -1) {
                    w_void++;
                } else {
                    try {
                        w += getGlyphOffsets(style)[ind + 1] - getGlyphOffsets(style)[ind];
                    } catch (Exception ex) {
                    }
                }
            }
        }

        return w + (w_void << 2);
    }

    private static int drawLines(Graphics g, String[] lines, int x, int y, int alignment, int style) {
        for (int i = 0; i < lines.length; i++) {
            drawGlyphs(g, lines[i], x, y + i * getLineHeight(style), alignment, style);

        }
        return 0;
    }

    public static int drawWrapped(Graphics g, String text, int x, int y, int width, int alignment, int style) {
        int f_width = BitmapFont.BITMAP_FONT_MENU;
        int w = width;
        String t = text;

        int h, subStrInd = 0, beforFind = 0;

        if (getWidth(text, f_width) <= w) {
            drawGlyphs(g, text, x, y, alignment, BitmapFont.BITMAP_FONT_MENU);
            return 0;
        }
        int f_width1 = BitmapFont.BITMAP_FONT_MENU;


        int w1 = width;
        String t1 = text;

        f_width = f_width1;
        w = w1;
        t = t1;

        subStrInd = -1;
        int del = wrapDivisor;
        // number of characters cut off when a single word is wider than the line
        int step = w / del;

        t = t.trim();
        Vector vText = new Vector();

        int index1 = 0;

        int index = 0;

        for (int i = 0; i < t.length(); i++) {
            if (t.charAt(i) == ' ') {
                vText.addElement(t.substring(index, i));
                index = i + 1;
            }


            if (t.charAt(i) == '\r') {
                vText.addElement(t.substring(index, i + 2));
                index = i + 2;
            }

        }


        vText.addElement(t.substring(index, t.length()));

        String[] text1 = new String[vText.size()];
        vText.copyInto(text1);


        String[] result = null;

        Vector v_result = new Vector();

        String lines = text1[0];
        int currentWidth = getWidth(lines, f_width);
        int j = 0;
        if (text1.length == 1) {
            if (currentWidth <= w) {
                v_result.addElement(text1[0]);
            }
        }

        while (currentWidth > w) {
            String tmp;

            beforFind = j;

            tmp = text1[0];
            int end = Math.min(beforFind + step, tmp.length());

            if (tmp.substring(beforFind, end).indexOf("\r\n") != -1) {
                tmp = text1[0];
                v_result.addElement(tmp.substring(beforFind, tmp.indexOf("\r\n", beforFind)));
                tmp = text1[0];
                tmp = tmp.substring(tmp.indexOf("\r\n", beforFind) + 2);
                lines = tmp;
                j = text1[0].indexOf("\r\n", beforFind) + 2;
            } else {
                tmp = text1[0];
                v_result.addElement(tmp.substring(beforFind, end));
                tmp = text1[0];
                tmp = tmp.substring(end);
                lines = tmp;
                j += step;
            }

            currentWidth = getWidth(lines, f_width);

            if (text1.length == 1) {
                if (currentWidth <= w) {
                    v_result.addElement(tmp);
                }
            }
        }

        for (int i = 1; i < text1.length; i++) {
            if (currentWidth + getWidth(text1[i], f_width) + 1 <= w) {
                if (text1[i].indexOf("\r\n") < 0) {
                    lines = lines + " " + text1[i];
                    currentWidth = getWidth(lines, f_width);
                } else {
                    v_result.addElement(lines);
                    lines = text1[i];
                    currentWidth = getWidth(lines, f_width);
                    index1 = 0;

                    while (currentWidth > w) {
                        int end = Math.min(index1 + step, text1[i].length());
                        v_result.addElement(text1[i].substring(index1, end));
                        lines = text1[i].substring(end);
                        currentWidth = getWidth(lines, f_width);
                        index1 += step;
                    }
                }
            } else {
                v_result.addElement(lines);
                lines = text1[i];
                currentWidth = getWidth(lines, f_width);
                index1 = 0;

                while (currentWidth > w) {
                    int end = Math.min(index1 + step, text1[i].length());
                    v_result.addElement(text1[i].substring(index1, end));
                    lines = text1[i].substring(end);
                    currentWidth = getWidth(lines, f_width);
                    index1 += step;
                }
            }

            if (i == text1.length - 1) {
                v_result.addElement(lines);
            }
        }


        h = 0;
        result = new String[v_result.size()];
        v_result.copyInto(result);

        drawLines(g, result, x, y, alignment, BITMAP_FONT_MENU);

        return h;
    }

    public static void drawAligned(Graphics g, String text, int x, int y, int alignment) {
        drawGlyphs(g, text, x, y, alignment, BitmapFont.BITMAP_FONT_MENU);
    }

    private static void drawGlyphs(Graphics g, String text, int x, int y, int alignment, int style) {
        if (style == SYSTEM_FONT) {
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
            int ssrrenWidth = GameCanvas.screenWidth;

            if (alignment == 3) {
                x = x - getWidth(text, style + BITMAP_FONT_MENU) / 2;
                y = y - (lineHeight / 2);
            }
            if (alignment == 24) {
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

                    boolean flag = true;

                    if (x_ < 0) {
                        x_ = 0;
                    }
                    if (y_ < 0) {
                        y_ = 0;
                    }

                    if (x_ + w > ssrrenWidth) {
                        if (x_ < ssrrenWidth) {
                            w = ssrrenWidth - x_;
                        } else {
                            flag = false;
                        }

                    }
                    if (y_ + h > screenHeight) {
                        if (y_ < screenHeight) {
                            h = screenHeight - y_;
                        } else {
                            flag = false;
                        }
                    }

                    if (text.charAt(i) != ' ' && iIndex != -1) {
                        g.setClip(x_, y_, w, h);
                        if (flag) {
                            g.drawImage(glyphImages[style][currentPage], (x - offs), (y + glyphTops[style][currentPage]), 20);
                        }
                        x += rest - offs;
                    } else {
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
