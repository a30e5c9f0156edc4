/*
 * Chooses Quit from the main menu and checks that the MIDlet is destroyed and that the first two
 * lines printed are 1 and 2.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class QuitTest {

    @Test
    public void quitReleasesTheLicenceCheckerAndDestroysTheMidlet() throws Exception {
        Phone.startGame();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Output is captured only while Quit runs, and the finally puts the console back even on a
        // timeout.
        System.setOut(new PrintStream(out, true));
        try {
            Phone.choose("Quit");
            Phone.waitFor("the MIDlet to be destroyed", Phone::destroyed);
        } finally {
            System.setOut(console);
        }
        // quitApp prints 1, releases the checker, then prints 2
        assertTrue(out.toString().replace("\r", "").startsWith("1\n2\n"));
    }
}
