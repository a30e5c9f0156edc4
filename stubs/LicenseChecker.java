import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * Stand-in for the distributor's licence checker, which cannot be had here.
 * It acts as a licence server that always refuses: every check answers 1,
 * the value on which the game destroys the MIDlet.
 */
public final class LicenseChecker {

    public static final byte REFUSED = 1;

    private static MIDlet midlet;

    public static byte checkLicense(MIDlet m) {
        midlet = m;
        return REFUSED;
    }

    public static byte check() {
        return REFUSED;
    }

    public static Object getCanvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    public static void release() {
        // nothing is held, so nothing is freed
    }
}
