/*
 * Puts the player beside the first car so that it hits him, then checks the outcome in order. His
 * cash becomes the top high score and the first int of record 1 in the "Set" store. The licence
 * check then destroys the MIDlet. Behind it, BUSTED and "Press 5 to continue" lead back to the
 * main menu with his cash reset to zero.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HitTest {

    @Test
    public void hitByACarRecordsTheScoreThenTheLicenceCheckRefuses() throws Exception {
        Phone.startGame();
        Phone.play("Slums");
        GameThread game = Phone.game();
        Actor p = Phone.player();
        p.cash = 7777;
        // The player is placed ten pixels right of and eight pixels above the first car's
        // position.
        p.x = ((int[]) Phone.get(game, "carX"))[0] + 10;
        p.y = ((int[]) Phone.get(game, "carY"))[0] - 8;
        Phone.waitFor("the licence check", () -> Phone.destroyed());

        assertEquals(7777, ((int[]) Phone.get(GameCanvas.class, "highScores"))[0]);
        byte[] saved = RecordStore.openRecordStore("Set", false).getRecord(1);
        assertEquals(7777, new DataInputStream(new ByteArrayInputStream(saved)).readInt());

        // behind the check: BUSTED, then "Press 5 to continue", and 5 returns to the main menu
        Phone.waitFor("BUSTED", () -> GameThread.mode == 11 && GameCanvas.loseImage != null);
        Phone.waitFor("Press 5 to continue", () -> (Boolean) Phone.get(GameThread.class, "showContinuePrompt"));
        Phone.press(Canvas.KEY_NUM5);
        Phone.waitFor("the main menu", () -> Phone.screen() == 1 && Phone.menu() == CMidlet.MenuMain
                && GameCanvas.gameRunning && !GameThread.playing);
        // Key 5 stays held until the main menu is up, so one press is enough to leave BUSTED.
        Phone.release(Canvas.KEY_NUM5);
        assertEquals(0, p.cash);
    }
}
