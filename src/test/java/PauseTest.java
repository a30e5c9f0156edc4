/*
 * Pausing with the left soft key during play shows the in-game menu. The licence check then
 * destroys the MIDlet, after the cash has been recorded as the top score. From then on Phone sends
 * keys straight to the canvas, and Continue resumes play with the position and cash unchanged.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {

    @Test
    public void leftSoftKeyPausesBehindARefusedLicenceCheck() throws Exception {
        Phone.startGame();
        Phone.play("Slums");
        Phone.clearTraffic();
        Actor p = Phone.player();
        p.cash = 6666;
        int x = p.x;
        int y = p.y;
        int softLeft = Phone.getInt(GameCanvas.class, "softkey_L");

        Phone.press(softLeft);
        Phone.waitFor("the in-game menu", () -> Phone.screen() == 2 && !GameThread.playing);
        Phone.release(softLeft);
        assertTrue(Phone.destroyed());
        assertEquals(6666, ((int[]) Phone.get(GameCanvas.class, "highScores"))[0]);
        assertTrue(GameCanvas.gameRunning);
        assertEquals("Continue", Phone.menu()[0]);
        assertEquals(0, Phone.selected());

        Phone.choose("Continue");
        Phone.waitFor("play again", () -> GameThread.playing && GameThread.mode == 1);
        assertFalse(GameCanvas.gameRunning);
        assertEquals(x, p.x);
        assertEquals(y, p.y);
        assertEquals(6666, p.cash);
    }
}
