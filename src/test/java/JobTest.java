/*
 * Does one job in Slums from the start and checks that it pays in full. The round counts to 1, the
 * player gets the target's cash value, and the score text shows that value against 4000. The city
 * name is shown again and a new target is chosen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class JobTest {

    @Test
    public void holdingFiveAtTheTargetDoesTheJobAndPays() throws Exception {
        Phone.startGame();
        Phone.play("Slums");
        GameThread game = Phone.game();
        Phone.clearTraffic();
        Actor p = Phone.player();
        // The job's label, picked by Actor.job, is joined to the target's name, for example
        // "Hijack " followed by a capitalised name.
        String job = p.labels[Actor.job - 1] + Phone.get(game, "targetName");
        assertTrue(job, job.matches("(Crash |Steal rims from |Steal stereo from |Hijack )[A-Z].*"));
        int cash = Phone.getInt(game, "cashValue");
        assertTrue(cash > 0);
        long named = ((Long) Phone.get(game, "cityNameTime")).longValue();

        Phone.doJob();

        assertFalse(Phone.destroyed());
        assertEquals(1, Phone.getInt(game, "roundNumber"));
        assertEquals(cash, p.cash);
        assertEquals(cash + "$/4000$", Phone.get(GameThread.class, "scoreText"));
        assertTrue(((Long) Phone.get(game, "cityNameTime")).longValue() > named);
        assertTrue((Boolean) Phone.get(game, "hasTarget"));
    }
}
