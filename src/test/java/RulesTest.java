import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

    private static final int FONT = BitmapFont.BITMAP_FONT_MENU;

    @BeforeClass
    public static void startGame() {
        Phone.startGame();
    }

    private static int[] scores() throws Exception {
        return (int[]) Phone.get(GameCanvas.class, "highScores");
    }

    @Test
    public void recordTableKeepsTheFiveBestInOrder() throws Exception {
        // Set first, since other tests in this class may already have added scores.
        Phone.set(GameCanvas.class, "highScores", new int[] {4999, 3999, 2999, 1999, 999});
        // 3500 goes in at its rank and pushes 999 off the end; 500 is below all five and changes
        // nothing.
        GameCanvas.addScore(3500);
        assertArrayEquals(new int[] {4999, 3999, 3500, 2999, 1999}, scores());
        GameCanvas.addScore(500);
        assertArrayEquals(new int[] {4999, 3999, 3500, 2999, 1999}, scores());
        GameCanvas.addScore(6000);
        assertArrayEquals(new int[] {6000, 4999, 3999, 3500, 2999}, scores());
    }

    /**
     * Returns the key state while all the keys are held, then releases them so the next call
     * starts from 0.
     */
    private static int keys(int... pressed) throws Exception {
        for (int k : pressed) {
            Phone.press(k);
        }
        int state = GameCanvas.keyState;
        for (int k : pressed) {
            Phone.release(k);
        }
        return state;
    }

    @Test
    public void keysMapToGameBits() throws Exception {
        // in play the canvas keeps the key state; no game runs here, so nothing acts on it
        GameCanvas.gameRunning = false;
        try {
            // A number key sets its direction bit and a bit of its own, as 2 gives 2 | 32768; an
            // arrow sets the direction bit alone.
            assertEquals(4096, keys(Phone.getInt(GameCanvas.class, "softkey_L")));
            assertEquals(8192, keys(Phone.getInt(GameCanvas.class, "softkey_R")));
            assertEquals(2 | 32768, keys(Canvas.KEY_NUM2));
            assertEquals(2, keys(Phone.arrow(Canvas.UP)));
            assertEquals(32 | 2097152, keys(Canvas.KEY_NUM8));
            assertEquals(1 | 16384, keys(Canvas.KEY_NUM1));
            assertEquals(512, keys(Canvas.KEY_NUM0));
            // a direction or fire clears the other directions and fire that are held
            assertEquals(8, keys(Phone.arrow(Canvas.UP), Phone.arrow(Canvas.RIGHT)));
            // The 4 key keeps its own bit 131072 while fire clears its direction bit.
            assertEquals(131072 | 2048, keys(Canvas.KEY_NUM4, Phone.arrow(Canvas.FIRE)));
            assertEquals(32, keys(Phone.arrow(Canvas.FIRE), Phone.arrow(Canvas.DOWN)));
            // With every key released no bit is left set.
            assertEquals(0, GameCanvas.keyState);
        } finally {
            GameCanvas.gameRunning = true;
        }
    }

    /* Draws the text wrapped to the width on a black image and counts the lines that hold ink. */
    private static int lines(String text, int width) {
        // 176 by 208 pixels, filled black so that any drawn pixel shows.
        Image image = Image.createImage(176, 208);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        BitmapFont.drawWrapped(g, text, 0, 0, width, Graphics.TOP | Graphics.LEFT, FONT);
        int[] row = new int[176];
        int height = BitmapFont.getLineHeight(FONT);
        int count = 0;
        // Only whole line heights within 208 pixels are counted, so a part line at the bottom is
        // ignored.
        for (int line = 0; line < 208 / height; line++) {
            boolean ink = false;
            for (int y = line * height; y < (line + 1) * height; y++) {
                image.getRGB(row, 0, 176, 0, y, 176, 1);
                for (int x = 0; x < 176; x++) {
                    // Any pixel that is not black counts as ink; alpha is masked off.
                    ink |= (row[x] & 0xFFFFFF) != 0;
                }
            }
            if (ink) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void fontWidthsAndLineBreaking() throws Exception {
        int a = BitmapFont.getWidth("a", FONT);
        int w = BitmapFont.getWidth("W", FONT);
        assertTrue(a > 0 && w > a);
        // Widths add up with no spacing between glyphs.
        assertEquals(a + w, BitmapFont.getWidth("aW", FONT));
        // a space, the no-break space and a character the font lacks are 4 wide
        assertEquals(a + 4 + w, BitmapFont.getWidth("a W", FONT));
        assertEquals(4, BitmapFont.getWidth("\u00a0", FONT));
        assertEquals(4, BitmapFont.getWidth("\u00e9", FONT));

        assertEquals(1, lines("Press 5 to continue", 166));
        assertEquals(3, lines("Tip: Watch the blinking dots. They will show where the cops are.", 166));
        // a word wider than the line is cut every width / 6 characters
        assertEquals(3, lines("abcdefghijabcdefghijabcdefgh", 60));
        // the last piece has fewer characters than the cut and is still wider than the line
        assertEquals(2, lines("WWWWWWWWWWWWWWWWWWW", 60));
        // The "a" alone takes the first line, because the long word after it does not fit beside
        // it.
        assertEquals(3, lines("a WWWWWWWWWWWWWWWWWWW", 60));
        // a line break inside the first cut ends that line, and the rest starts on the next
        assertEquals(3, lines("WWWWWWWW\r\nab cd ef gh ij", 60));

        // a line break draws the rest a line lower and leaves the clip as it was
        Graphics g = Image.createImage(176, 208).getGraphics();
        BitmapFont.drawAligned(g, "a\r\nb", 0, 0, Graphics.TOP | Graphics.LEFT);
        assertEquals(176, g.getClipWidth());
        assertEquals(208, g.getClipHeight());
    }

    @Test
    public void imagesAreReadWholeFromAStreamThatHandsThemOverInPieces() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/176/l"));
        // Two copies back to back show that readImage reads exactly the given length and leaves
        // the stream at the next image.
        byte[] two = new byte[2 * png.length];
        System.arraycopy(png, 0, two, 0, png.length);
        System.arraycopy(png, 0, two, png.length, png.length);
        // a resource in a jar is inflated as it is read, and a read may give fewer bytes than asked
        // (the font's glyph pages are read through the same CMidlet.readImage)
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(two) {
            public synchronized int read(byte[] b, int off, int len) {
                // At most 64 bytes come back from each read.
                return super.read(b, off, Math.min(len, 64));
            }
        });
        for (int i = 0; i < 2; i++) {
            Image image = CMidlet.readImage(in, png.length);
            assertEquals(120, image.getWidth());
            assertEquals(40, image.getHeight());
        }
    }
}
