/*
 * Starts the game once for the whole class and walks its menus: the intro's logo and title
 * screens, cursor movement with wrap-round, the Help, Records and About screens, and the district
 * list. The tests share one running MIDlet and its static state. Phone.choose searches from
 * wherever the cursor is, so the tests need no set order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    /**
     * Set by the polling condition in startGame. It sees the logo as screen 0 with the logo
     * loaded, and the title as screen 0 with the logo gone and the backdrop loaded; both must be
     * seen before the menu appears.
     */
    private static boolean sawLogo, sawTitle;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start("GameMidlet");
        Phone.waitFor("the main menu", () -> {
            boolean logo = Phone.get(GameCanvas.class, "logoImage") != null;
            boolean title = Phone.get(GameCanvas.class, "backdropImage") != null;
            sawLogo |= Phone.screen() == 0 && logo;
            sawTitle |= Phone.screen() == 0 && !logo && title;
            return Phone.screen() == 1 && Phone.menu() == CMidlet.MenuMain;
        });
    }

    @Test
    public void introShowsLogoThenTitleThenMainMenu() throws Exception {
        assertTrue(sawLogo);
        assertTrue(sawTitle);
        assertEquals(1, Phone.screen());
        assertArrayEquals(new String[] {"Play", "Sound on", "Help", "Records", "About", "Quit"}, Phone.menu());
    }

    @Test
    public void cursorMovesWithEightTwoAndArrowsAndWrapsRound() throws Exception {
        Phone.tap(Canvas.KEY_NUM8);
        assertEquals(1, Phone.selected());
        Phone.tap(Canvas.KEY_NUM2);
        // From entry 1, two presses of 2 go to 0 and then wrap round to the last of the six
        // entries, 5.
        Phone.tap(Canvas.KEY_NUM2);
        assertEquals(5, Phone.selected());
        Phone.tap(Phone.arrow(Canvas.DOWN));
        assertEquals(0, Phone.selected());
        Phone.tap(Phone.arrow(Canvas.UP));
        assertEquals(5, Phone.selected());
        // Leaves the cursor back on entry 0.
        Phone.tap(Phone.arrow(Canvas.DOWN));
    }

    @Test
    public void helpRecordsAndAboutOpenAndAKeyBringsBackTheMenu() throws Exception {
        Phone.choose("Help");
        assertEquals(5, Phone.screen());
        // Help is left with key 1 here, Records and About with key 5.
        Phone.tap(Canvas.KEY_NUM1);
        assertEquals(1, Phone.screen());

        Phone.choose("Records");
        assertEquals(3, Phone.screen());
        // These five defaults are the same DEFAULTS that SettingsTest expects when no record is
        // saved.
        assertArrayEquals(new int[] {4999, 3999, 2999, 1999, 999}, (int[]) Phone.get(GameCanvas.class, "highScores"));
        Phone.tap(Canvas.KEY_NUM5);
        assertEquals(1, Phone.screen());

        Phone.choose("About");
        assertEquals(4, Phone.screen());
        Phone.tap(Canvas.KEY_NUM5);
        assertEquals(1, Phone.screen());
        assertArrayEquals(CMidlet.MenuMain, Phone.menu());
    }

    @Test
    public void districtChoiceListsUnlockedDistrictsAndBackReturns() throws Exception {
        Phone.choose("Play");
        assertEquals(6, Phone.screen());
        assertArrayEquals(new String[] {"Slums", "Back"}, Phone.menu());
        Phone.choose("Back");
        assertEquals(1, Phone.screen());
        assertArrayEquals(CMidlet.MenuMain, Phone.menu());
    }

    @Test
    public void districtListFollowsTheStage() throws Exception {
        // missionStage is static and read when the district list is built: stage 2 adds Uptown and
        // stage 3 adds The Ghetto.
        GameThread.missionStage = 2;
        Phone.choose("Play");
        assertArrayEquals(new String[] {"Slums", "Uptown", "Back"}, Phone.menu());
        Phone.choose("Back");
        GameThread.missionStage = 3;
        Phone.choose("Play");
        assertArrayEquals(new String[] {"Slums", "Uptown", "The Ghetto", "Back"}, Phone.menu());
        Phone.choose("Back");
        // Put back to stage 1 so later tests see only Slums.
        GameThread.missionStage = 1;
        assertEquals(1, Phone.screen());
    }
}
