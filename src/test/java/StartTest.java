/*
 * Starts the real CMidlet, whose licence check refuses here, and checks that it is destroyed with
 * its canvas created but not shown.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {

    @Test
    public void licenceIsRefusedAndTheMidletIsDestroyed() throws Exception {
        Phone.start("CMidlet");
        Phone.waitFor("the MIDlet to be destroyed", Phone::destroyed);
        assertNotNull(CMidlet.Menu);
        assertFalse(CMidlet.Menu.isShown());
    }
}
