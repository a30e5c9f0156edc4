/*
 * Follows a district choice through the loading screen (screen 7) into play. It waits until image
 * loading ends and the redraw is due, then checks that 81 frames were counted, that sprites 0 to
 * 124 are loaded and that a hint from STR_MAS_HINT was picked. Key 5 then starts play with the
 * score text at zero of 4000.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LoadingTest {

    @Test
    public void artLoadsWithProgressAndHintThenFiveStartsPlay() throws Exception {
        Phone.startGame();
        Phone.choose("Play");
        Phone.choose("Slums");
        assertEquals(7, Phone.screen());
        Phone.waitFor("Press 5 to continue", () -> !CMidlet.bLoadImage
                && (Boolean) Phone.get(GameCanvas.class, "needsLoadRedraw"));
        assertEquals(81, Phone.getInt(GameThread.class, "lastFrameIndex"));
        assertEquals(81, Phone.getInt(GameThread.class, "loadedCount"));
        Image[] sprites = (Image[]) Phone.get(GameThread.class, "sprites");
        for (int i = 0; i <= 124; i++) {
            assertNotNull("sprite " + i, sprites[i]);
        }
        int tip = Phone.getInt(CMidlet.Menu, "hintIndex");
        assertTrue(tip >= 0 && tip < CMidlet.STR_MAS_HINT.length);
        assertFalse(GameThread.playing);

        Phone.tap(Canvas.KEY_NUM5);
        Phone.waitFor("play", () -> GameThread.playing && GameThread.mode == 1 && Phone.game().gameStarted);
        // gameRunning is true on the menus and false in play, as PauseTest also checks.
        assertFalse(GameCanvas.gameRunning);
        assertEquals("0$/4000$", Phone.get(GameThread.class, "scoreText"));
    }
}
