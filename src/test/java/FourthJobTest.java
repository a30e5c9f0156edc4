/*
 * Checks that doing the job that would be the fourth ends in the licence check destroying the
 * MIDlet before the job pays or counts.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FourthJobTest {

    @Test
    public void everyFourthJobChecksTheLicenceWhichRefuses() throws Exception {
        Phone.startGame();
        Phone.play("Slums");
        GameThread game = Phone.game();
        Phone.clearTraffic();
        // the state right after three finished jobs
        Phone.set(game, "roundNumber", 3);
        int cash = Phone.getInt(game, "cashValue");

        Phone.doJob();

        assertTrue(Phone.destroyed());
        assertEquals(cash, Phone.player().cash);
        // The round stays at 3 and the cash is unchanged, so the refused check comes before the
        // job is counted.
        assertEquals(3, Phone.getInt(game, "roundNumber"));
    }
}
