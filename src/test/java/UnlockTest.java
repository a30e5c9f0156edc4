import static org.junit.Assert.*;

import org.junit.Test;

public class UnlockTest {

    /*
     * Plays the district from the given stage, earns its 4000 with one job, then pauses:
     * the licence check refuses and behind it the records and the stage are saved.
     * The next start must read back the stage and the records.
     */
    static void unlock(int stage, String district, int unlocked) throws Exception {
        Phone.startGame();
        GameThread.missionStage = stage;
        Phone.play(district);
        Phone.clearTraffic();
        // Ten short of 4000, so the single job below must cross the unlock amount.
        Phone.player().cash = 3990;
        Phone.doJob();
        assertTrue(Phone.player().cash >= 4000);
        assertEquals(unlocked, GameThread.missionStage);
        assertTrue((Boolean) Phone.get(GameThread.class, "showNewCity"));

        int softLeft = Phone.getInt(GameCanvas.class, "softkey_L");
        Phone.press(softLeft);
        Phone.waitFor("the in-game menu", () -> Phone.screen() == 2 && !GameThread.playing);
        assertTrue(Phone.destroyed());
        // A copy, so later writes to the game's array cannot change the expected values.
        int[] records = ((int[]) Phone.get(GameCanvas.class, "highScores")).clone();
        assertEquals(Phone.player().cash, records[1]);

        // Both are wiped so the checks after the new canvas pass only if its construction reads
        // them back.
        GameThread.missionStage = 1;
        Phone.set(GameCanvas.class, "highScores", new int[5]);
        new GameCanvas();
        assertEquals(unlocked, GameThread.missionStage);
        assertArrayEquals(records, (int[]) Phone.get(GameCanvas.class, "highScores"));
    }

    @Test
    public void fourThousandInSlumsUnlocksUptown() throws Exception {
        unlock(1, "Slums", 2);
    }
}
