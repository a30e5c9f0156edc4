/*
 * Starts one game in Slums for the whole class and drives the player and traffic by setting fields
 * and holding keys. It covers walking and the view's scrolling, tiles that block, shelter inside
 * buildings, and the movement of cars, trucks and chickens. The tests share the running game and
 * its statics, so each one clears traffic and waits on polled conditions rather than fixed times.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {

    @BeforeClass
    public static void startPlay() throws Exception {
        Phone.startGame();
        Phone.play("Slums");
    }

    /**
     * Holds the key until the condition holds or waitFor times out; the finally releases it either
     * way, so a failed test does not leave the key down for the next one.
     */
    private static void walk(int key, String until, Phone.Condition c) throws Exception {
        Phone.press(key);
        try {
            Phone.waitFor(until, c);
        } finally {
            Phone.release(key);
        }
    }

    /**
     * Clones the array so the values kept here do not change as the game moves its vehicles.
     */
    private static int[] copy(String field) throws Exception {
        return ((int[]) Phone.get(Phone.game(), field)).clone();
    }

    @Test
    public void playerWalksStopsAtBlockingTilesAndTheViewFollows() throws Exception {
        Phone.clearTraffic();
        final Actor p = Phone.player();
        p.x = 66;
        p.y = 51;

        // Starting from y 51, walking up ends at y 48, where the border stops him.
        walk(Canvas.KEY_NUM2, "the border above to stop the player", () -> p.y == 48);
        // Past x 300, GameThread.X has also passed 100, which shows that the view scrolls with
        // him.
        walk(Canvas.KEY_NUM6, "the view to follow the player right",
                () -> p.x > 300 && Phone.getInt(GameThread.class, "X") > 100);
        assertEquals(48, p.y);
        walk(Canvas.KEY_NUM4, "the border on the left to stop the player",
                () -> p.x == 33 && Phone.getInt(GameThread.class, "X") == 0);
        // down the street at column 1; at column 2 the block below the street blocks
        walk(Canvas.KEY_NUM8, "the player to walk down the street", () -> p.y > 180);
        // x 70 lies in column 2 (70 / 33 = 2) and y 48 in row 1, so walking down stops at y 65,
        // still in row 1, before the blocking tile.
        p.x = 70;
        p.y = 48;
        walk(Canvas.KEY_NUM8, "the blocking tile below to stop the player", () -> p.y == 65);
    }

    @Test
    public void playerWalksIntoBuildingsWhereCarsCannotHitHim() throws Exception {
        Phone.clearTraffic();
        final Actor p = Phone.player();
        // on the street at row 5, below the buildings of row 4
        p.x = 70;
        p.y = 190;
        // (70, 140) lies in row 4 (140 / 33 = 4), on tile 1. Walking up from the street enters it
        // and stops at y 147, where the tile above blocks.
        assertEquals(1, Phone.tile(70, 140));
        walk(Canvas.KEY_NUM2, "the blocking tile above the building to stop the player", () -> p.y == 147);
        assertEquals(1, Phone.tile(p.x, p.y));

        // a car over him there does not hit him
        GameThread game = Phone.game();
        ((int[]) Phone.get(game, "carX"))[0] = 60;
        ((int[]) Phone.get(game, "carY"))[0] = 150;
        ((int[]) Phone.get(game, "carDir"))[0] = 3;
        // The tick count is read before carCount is set to 1, so the wait spans at least four
        // ticks with the car placed over the player; mode staying at 1 shows he was not hit.
        final int tick = Phone.getInt(GameThread.class, "tickCount");
        Phone.set(game, "carCount", 1);
        Phone.waitFor("a few game ticks", () -> Phone.getInt(GameThread.class, "tickCount") > tick + 3);
        assertEquals(1, GameThread.mode);
        assertFalse(Phone.destroyed());
        // Cleared again so that the car placed here cannot hit the player in a later test.
        Phone.clearTraffic();
    }

    @Test
    public void trafficTrucksAndChickensMove() throws Exception {
        final GameThread game = Phone.game();
        Actor p = Phone.player();
        // sheltered inside a building of row 4, where nothing hits him
        p.x = 70;
        p.y = 140;
        Phone.clearTraffic();
        // spawnCar is private and is called by reflection; with carCount at 0 it adds one car.
        Phone.call(game, "spawnCar");
        assertEquals(1, Phone.getInt(game, "carCount"));
        final int[] carX = copy("carX");
        final int[] carY = copy("carY");
        Phone.waitFor("a car to move", () -> ((int[]) Phone.get(game, "carX"))[0] != carX[0]
                || ((int[]) Phone.get(game, "carY"))[0] != carY[0]);

        // With maxCars equal to the current count, the next spawnCar adds a truck instead, which
        // shows as bigVehicleCount becoming 1.
        Phone.set(game, "maxCars", Phone.getInt(game, "carCount"));
        Phone.call(game, "spawnCar");
        assertEquals(1, Phone.getInt(game, "bigVehicleCount"));
        final int[] truckX = copy("bigVehicleX");
        Phone.waitFor("the truck to move", () -> ((int[]) Phone.get(game, "bigVehicleX"))[0] != truckX[0]);

        int[][] chickenX = (int[][]) Phone.get(GameThread.class, "chickenXs");
        final int[][] chickenY = (int[][]) Phone.get(GameThread.class, "chickenYs");
        boolean[] active = (boolean[]) Phone.get(GameThread.class, "chickenActive");
        boolean[] flying = (boolean[]) Phone.get(GameThread.class, "chickenFlying");
        // Each of the first three chickens must be active and either flying or standing on a tile
        // numbered 4 to 21, the range the test treats as street.
        for (int i = 0; i < 3; i++) {
            assertTrue(active[i]);
            int street = Phone.tile(chickenX[i][0], chickenY[i][0]);
            assertTrue("chicken on tile " + street, flying[i] || street >= 4 && street <= 21);
        }
        // a chicken flies off when the player walks up to it
        Phone.clearTraffic();
        Phone.waitFor("a chicken standing", () -> !((boolean[]) Phone.get(GameThread.class, "chickenFlying"))[0]);
        final int y = chickenY[0][0];
        // Moves the player into the chicken's 33-pixel tile, 5 pixels in from its left and 20 down
        // from its top. For example, a chicken at (100, 70) puts him at (104, 86).
        p.x = chickenX[0][0] / 33 * 33 + 5;
        p.y = y / 33 * 33 + 20;
        // chickenY was fetched, not copied, so chickenY[0][0] is live; a smaller y shows the
        // chicken flying, and it may also turn inactive first.
        Phone.waitFor("the chicken to fly off", () -> chickenY[0][0] < y || !((boolean[]) Phone.get(GameThread.class, "chickenActive"))[0]);
    }
}
