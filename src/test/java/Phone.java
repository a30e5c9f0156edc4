import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/* Runs a MIDlet in MicroEmulator's headless mode in this JVM, presses its keys and reads its state. */
final class Phone {

    /**
     * Messages from the emulator's logger; destroyed() looks for notifyDestroyed among them.
     */
    static final Vector log = new Vector();

    interface Condition {
        boolean holds() throws Exception;
    }

    static void start(String midlet) {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) {
                log.addElement(e.getMessage());
            }
        });
        // Record stores are kept in memory; TestDevice is the device class in this package.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--device", "TestDevice", midlet});
    }

    /* Starts the game behind the licence check and waits for the main menu. */
    static void startGame() {
        start("GameMidlet");
        waitFor("the main menu", () -> screen() == 1 && menu() == CMidlet.MenuMain);
    }

    /**
     * Polls every 5 ms for up to 60 s. An exception from the condition counts as not yet, so a
     * field still missing or null is waited out.
     */
    static void waitFor(String what, Condition c) {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (Exception e) {
            }
            // Checked after the condition, so a condition that holds at the deadline still passes.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
            }
        }
    }

    static boolean destroyed() {
        return log.contains("notifyDestroyed");
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = field(owner, name);
        // A Class owner means a static field, read with a null instance.
        return f.get(owner instanceof Class ? null : owner);
    }

    static int getInt(Object owner, String name) throws Exception {
        return ((Integer) get(owner, name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    static Object call(Object owner, String name) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        Method m = c.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner instanceof Class ? null : owner);
    }

    private static Field field(Object owner, String name) throws Exception {
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int screen() throws Exception {
        return getInt(GameCanvas.class, "screenState");
    }

    static String[] menu() throws Exception {
        return (String[]) get(GameCanvas.class, "menuItems");
    }

    static int selected() throws Exception {
        return getInt(GameCanvas.class, "selectedIndex");
    }

    static GameThread game() {
        return GameCanvas.game;
    }

    static Actor player() throws Exception {
        return (Actor) get(GameThread.class, "player");
    }

    static int tile(int x, int y) throws Exception {
        Method m = GameThread.class.getDeclaredMethod("tileAt", int.class, int.class);
        m.setAccessible(true);
        // tileAt returns a short, which comes back boxed as Short.
        return ((Short) m.invoke(game(), x, y)).intValue();
    }

    /* Chooses Play and the district, waits for "Press 5 to continue" and presses 5. */
    static void play(String district) throws Exception {
        choose("Play");
        choose(district);
        // needsLoadRedraw with bLoadImage clear means loading is done and the prompt is up.
        waitFor("Press 5 to continue", () -> screen() == 7 && !CMidlet.bLoadImage
                && (Boolean) get(GameCanvas.class, "needsLoadRedraw"));
        tap(Canvas.KEY_NUM5);
        // doJob reads the target's position, so play counts only once a target exists.
        waitFor("play", () -> GameThread.playing && GameThread.mode == 1 && game().gameStarted
                && (Boolean) get(game(), "hasTarget"));
    }

    /* No traffic, so that no car or truck hits the player. */
    static void clearTraffic() throws Exception {
        set(game(), "carCount", 0);
        set(game(), "bigVehicleCount", 0);
    }

    /* Stands at the target car and holds 5 until the job is paid or the licence check ends the MIDlet. */
    static void doJob() throws Exception {
        // Read before 5 is pressed, so a round counted during the wait is still seen.
        final int round = getInt(game(), "roundNumber");
        Actor p = player();
        // The player stands 20 right of where the target car is drawn.
        p.x = getInt(game(), "targetDrawX") + 20;
        p.y = getInt(game(), "targetDrawY");
        press(Canvas.KEY_NUM5);
        waitFor("the job", () -> getInt(game(), "roundNumber") > round || destroyed());
        // the tick that counted the round goes on to choose the new target: wait for the next tick
        final int tick = getInt(GameThread.class, "tickCount");
        waitFor("the new target", () -> getInt(GameThread.class, "tickCount") > tick || destroyed());
        release(Canvas.KEY_NUM5);
    }

    /* Hands the key to the game's canvas the way the phone does, on the event thread; once the
       licence check has destroyed the MIDlet its canvas is off the display, so straight to it. */
    static void press(int key) throws Exception {
        key(key, true);
    }

    static void release(int key) throws Exception {
        key(key, false);
    }

    private static void key(int key, boolean pressed) throws Exception {
        if (destroyed()) {
            if (pressed) {
                CMidlet.Menu.keyPressed(key);
            } else {
                CMidlet.Menu.keyReleased(key);
            }
            return;
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess(CMidlet.Instance).getDisplayAccess();
        if (pressed) {
            display.keyPressed(key);
        } else {
            display.keyReleased(key);
        }
        // The runnable is queued behind the key event on the event thread, so done is set only
        // after the key is handled.
        final boolean[] done = {false};
        Display.getDisplay(CMidlet.Instance).callSerially(() -> done[0] = true);
        waitFor("the key to be handled", () -> done[0]);
    }

    static void tap(int key) throws Exception {
        press(key);
        release(key);
    }

    static int arrow(int gameAction) {
        return CMidlet.Menu.getKeyCode(gameAction);
    }

    /* Moves the menu cursor to the entry and chooses it with 5. */
    static void choose(final String entry) throws Exception {
        // At most one lap of the menu; if the entry is never found, 5 chooses whatever is
        // selected.
        for (int i = 0; i < menu().length && !menu()[selected()].equals(entry); i++) {
            tap(Canvas.KEY_NUM8);
        }
        tap(Canvas.KEY_NUM5);
    }
}
