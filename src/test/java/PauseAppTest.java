/*
 * Checks that when the emulator pauses the MIDlet during play, the game shows the in-game menu
 * (screen 2) headed by Continue, with gameRunning set again.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseAppTest {

    @Test
    public void phonePausingTheMidletShowsTheInGameMenu() throws Exception {
        Phone.startGame();
        Phone.play("Slums");
        MIDletBridge.getMIDletAccess(CMidlet.Instance).pauseApp();
        assertEquals(2, Phone.screen());
        assertTrue(GameCanvas.gameRunning);
        assertArrayEquals(CMidlet.MenuMainResume, Phone.menu());
        assertEquals("Continue", Phone.menu()[0]);
    }
}
