/*
 * Checks how the sound setting, the five high scores and the mission stage are saved to and read
 * back from the "Set" record store. Each test rebuilds the stored record with store() and
 * record(), then constructs a new GameCanvas to see what it loads.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {

    private static final int[] DEFAULTS = {4999, 3999, 2999, 1999, 999};

    @BeforeClass
    public static void startGame() {
        Phone.startGame();
    }

    /* Closes the game's record store and leaves "Set" holding just this record (none if null). */
    private static void store(byte[] record) throws Exception {
        ((RecordStore) Phone.get(GameCanvas.class, "rs")).closeRecordStore();
        RecordStore.deleteRecordStore("Set");
        if (record != null) {
            RecordStore rs = RecordStore.openRecordStore("Set", true);
            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        }
    }

    /**
     * Builds a record in the layout the game reads: five ints, a boolean for sound, then an int
     * for the stage. For example, five scores, false and 3 make 20 + 1 + 4 = 25 bytes.
     */
    private static byte[] record(int[] scores, boolean sound, int stage) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        for (int i = 0; i < scores.length; i++) {
            d.writeInt(scores[i]);
        }
        d.writeBoolean(sound);
        d.writeInt(stage);
        return b.toByteArray();
    }

    private static int[] scores() throws Exception {
        return (int[]) Phone.get(GameCanvas.class, "highScores");
    }

    @Test
    public void soundFlipsLabelStopsAndRestartsMusicAndIsReadBackAtNextStart() throws Exception {
        // The entry reads "Sound on" while sound is on; choosing it turns sound off, relabels the
        // entry "Sound off" and drops the music player.
        Phone.choose("Sound on");
        assertEquals("Sound off", Phone.menu()[1]);
        assertFalse(GameCanvas.soundOn);
        assertNull(Phone.get(CMidlet.class, "musicPlayer"));

        Phone.choose("Sound off");
        assertEquals("Sound on", Phone.menu()[1]);
        assertTrue(GameCanvas.soundOn);
        // The music comes back only later, so the test waits until soundChanged is cleared and a
        // player exists again.
        Phone.waitFor("the music to restart", new Phone.Condition() {
            public boolean holds() throws Exception {
                return !GameCanvas.soundChanged && Phone.get(CMidlet.class, "musicPlayer") != null;
            }
        });

        Phone.choose("Sound on");
        // soundOn is forced to true before a new canvas and CMidlet.Init, so the false seen
        // afterwards can come only from the saved setting.
        GameCanvas.soundOn = true;
        new GameCanvas();
        CMidlet.Init();
        assertFalse(GameCanvas.soundOn);
        assertEquals("Sound off", CMidlet.MenuMain[1]);
    }

    @Test
    public void loadingSavedSettings() throws Exception {
        store(null);
        // Setting stage 2 beforehand shows that a missing store resets the stage to 1; the canvas
        // also writes a fresh record, so the store then holds one.
        GameThread.missionStage = 2;
        new GameCanvas();
        assertArrayEquals(DEFAULTS, scores());
        assertEquals(1, GameThread.missionStage);
        assertEquals(1, RecordStore.openRecordStore("Set", false).getNumRecords());

        // A complete record with sound off and stage 3 is loaded as saved.
        store(record(new int[] {9000, 800, 70, 6, 5}, false, 3));
        new GameCanvas();
        assertArrayEquals(new int[] {9000, 800, 70, 6, 5}, scores());
        assertFalse(GameCanvas.soundOn);
        assertEquals(3, GameThread.missionStage);

        // Three bytes are too short for the layout, so the defaults and stage 1 are used.
        store(new byte[] {1, 2, 3});
        new GameCanvas();
        assertArrayEquals(DEFAULTS, scores());
        assertEquals(1, GameThread.missionStage);

        // With stage 4, the whole record is rejected, scores included.
        store(record(new int[] {9000, 800, 70, 6, 5}, true, 4));
        new GameCanvas();
        assertArrayEquals(DEFAULTS, scores());
        assertEquals(1, GameThread.missionStage);
    }
}
