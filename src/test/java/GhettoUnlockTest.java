/*
 * Runs UnlockTest.unlock with the arguments 2, "Uptown" and 3.
 */
import org.junit.Test;

public class GhettoUnlockTest {

    @Test
    public void fourThousandInUptownUnlocksTheGhetto() throws Exception {
        UnlockTest.unlock(2, "Uptown", 3);
    }
}
