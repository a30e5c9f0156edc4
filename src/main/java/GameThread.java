/*
 * Runs a top-down city game on its own thread: run() ticks updateGame() about every 50 ms, and the
 * canvas draws the results through renderScene() or drawBusted(). The map is a grid of 33-pixel
 * tiles. Each cell stores a tile type in its low byte and, above that, the slot of the traffic car
 * holding it, so cars reserve road as they drive. Each round chooseTarget() parks a target car;
 * holding action beside it fills a 25-step bar, pays cashValue and starts the next round. Touching
 * traffic switches mode to 10, then 11, until the player continues to the menu.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameThread extends Thread {
    /**
     * Display names for the twelve target car types. chooseTarget() uses one random index for both
     * the name and sprite 57 + index, so this order must match sprite slots 57..68.
     */
    private static final String[] carNames = {
        "Andromeda", "Paris Car", "Tongue", "Gold Lion", "Centaurus", "Bullet Proof",
        "Z-3000", "Batwoman", "Sky Stud", "Midget", "Ninja", "Green Dragon"
    };
    /**
     * playing keeps the inner tick loop of run() going; startRequested asks run() to set up a game
     * (only while gameStarted is false) and to pick a first target.
     */
    public static boolean playing, startRequested;
    /**
     * Start time of the current pass of run()'s loop, compared with secondStart for tick pacing
     * and with bustedTime for the caught sequence.
     */
    private static long frameTime;
    private static int tickCount;
    /**
     * Key flags latched by readInput(). A flag is set on the poll where its key goes down and is
     * cleared only once its bit is released, so a held key stays true across ticks.
     */
    private static boolean pressLeft, pressSelect, pressRight, pressStart, pressUp, pressDown, pressAction;
    /**
     * WIDTH_CAR is the length of a traffic car lying horizontally. COLS and ROWS are the map size
     * in tiles and are replaced by loadMap(). X and Y are the map pixel at the view's top-left,
     * which every draw subtracts.
     */
    private static int WIDTH_CAR = 64, COLS = 20, ROWS = 21, X, Y;
    /**
     * updateGame() does nothing while the clock is before freezeUntil. bustedTime is when the
     * player was hit; modes 10 and 11 time their steps from it.
     */
    private static long freezeUntil, bustedTime;
    /**
     * Horizontal centre of the lose picture in drawBusted(). It starts at minus half the screen
     * width and slides right by 20 per tick until it reaches half the width.
     */
    private static int scrollOffset;
    private static boolean showContinuePrompt, continueRequested;
    static int lastFrameIndex, loadedCount;
    /**
     * Every image sits in one of 150 fixed slots, so each sprite index used below depends on the
     * load layout in run(); spriteLoaded is the flag array handed to the loader.
     */
    private static Image[] sprites;
    private static boolean[] spriteLoaded;
    /**
     * Picks the map and image folder through difficulty % 2. A value of 2 raises the traffic
     * limits and the reward factor, and odd values animate tile type 22.
     */
    public static int difficulty = 0;
    /**
     * Raised by chooseTarget() when cash reaches cityGoal, which also triggers the new-city
     * banner.
     */
    public static int missionStage = 1;
    private static int cityGoal;
    private static boolean showNewCity = false;
    private static int newCityBannerX;
    private int animFrame;
    /**
     * loadMap() picks one of these resources by level % 2.
     */
    private String[] mapResources = {"data1", "data2"};
    /**
     * One short per tile, row-major. value % 256 is the tile type and value / 256 is the 1-based
     * car slot holding the tile, 0 when free.
     */
    private short[] tileMap;
    private int randomRoll;

    private int carCount;
    /**
     * Per-car state for slots 0..carCount-1. carX is the left pixel and carY the bottom pixel row.
     * carDir is 1 left, 2 up, 3 right, 4 down, so a reverse differs by 2.
     */
    private int[] carX, carY, carSpeed;
    private static int carMaxSpeed = 5;
    private static int carAccel = 1;
    /**
     * True while a car has a direction and is driving. Setting it false makes the next tick stop
     * the car and search for a new direction.
     */
    private boolean[] carDone;
    /**
     * Set after a direction search so the car skips the random turn at the next tile boundary;
     * cleared at that boundary.
     */
    private boolean[] carTurned;
    private int[] carDir;
    private int[] carDirOld;
    /**
     * The tile column (horizontal) or row (vertical) that the car's front currently occupies;
     * leaving it triggers the boundary logic in updateGame().
     */
    private int[] carTile;
    private int[] carFlashPhase;
    private int[] carSprite;
    /**
     * carDrawWidth first holds a car's horizontal distance outside the view, then is overwritten
     * with the marker diameter (10 or 5) that drawCarMarkers() draws. carDistY holds the vertical
     * distance.
     */
    private int[] carDrawWidth;
    private int[] carDistY;
    private int[] markerX, markerY, markerColor;
    private int maxCars;
    /**
     * Only slots 0..3 are used. true means that direction has not yet been tried in the current
     * search.
     */
    private boolean[] dirTried;
    /**
     * scoreText is always rebuilt as cash followed by scoreSuffix, the goal part set in loadMap().
     */
    private static String scoreText;
    private static String scoreSuffix;
    /**
     * Time of the latest spawn, which makes the newest HUD icon blink.
     */
    private long lastSpawnTime;

    /**
     * Roaming big vehicles with an 85 by 66 pixel box. DX and DY are pixel steps per tick, and
     * Face 1..4 selects the body sprite and mirroring.
     */
    private int[] bigVehicleX, bigVehicleY, bigVehicleDX, bigVehicleDY, bigVehicleFace, bigVehicleFrame;
    private int maxBigVehicles, bigVehicleCount;
    /**
     * Edge-marker data for big vehicles out of view. Size holds the horizontal distance first and
     * the marker size after; Dist is the vertical distance.
     */
    private int[] bigVehicleDrawX, bigVehicleDrawY, bigVehicleSize, bigVehicleDist, bigVehicleColor;

    /**
     * busted is true during the 3-second payout after a finished job, not when the player is
     * caught; being caught is mode 10.
     */
    private boolean hasTarget, busted;
    /**
     * bustStartTime starts the payout. cityNameTime starts the 5-second job caption.
     */
    private long bustStartTime, cityNameTime;
    private String targetName;
    /**
     * bustFrames holds job progress from 0 to 25, which is also the progress bar width in pixels.
     * During payout it instead counts up to move the reward text and flash the target.
     */
    private int roundNumber, targetSprite, bustFrames, cashValue, targetX, targetY;
    /**
     * targetAnim is the 3 by 3 cell of the target relative to the view (0..8), which picks the
     * edge arrow.
     */
    private int targetDir, targetDrawX, targetDrawY, targetAnim;
    /**
     * Parking spots in tile coordinates read from the map. spawnCar() uses the first 8, and job 4
     * targets the first 10.
     */
    private int spotCount;
    private byte[] spotX;
    private byte[] spotY;
    private static Actor player;
    /**
     * drawableCount entries of drawOrderType and drawOrderY, sorted by y, tell renderScene() when
     * to draw each actor.
     */
    private int drawableCount;
    private int[] drawOrderType, drawOrderY;
    /**
     * Animation timers per building type 1..3 for drawAnimatedBuilding(), indexed by type - 1.
     */
    private int[] animDelay;
    private long[] animStart;

    /**
     * The constructor grows these to the canvas size when the canvas is larger.
     */
    private static int HEIGHT_DISPLAY = CMidlet.SCREEN_H, WIDTH_DISPLAY = CMidlet.SCREEN_W;
    /**
     * Map size in pixels, 33 times COLS and ROWS.
     */
    private static int WIDTH, HEIGHT;
    public int prevMode;
    /**
     * Mode 1 is play, 10 the caught animation, 11 the caught screen and 100 paused.
     */
    public static int mode;
    private static long playTime, lastTick;

    /**
     * tickCounterLoop counts the ticks run since secondStart. baseTime is the clock for looping
     * animations.
     */
    private int tickCounterLoop = 0;
    private long secondStart, baseTime;
    public boolean gameStarted = false; // set once a round has been initialised

    /**
     * Three chickens, each drawn as three parts. Part [0] is the reference used for sorting,
     * visibility, contact and the end of flight.
     */
    private static int[][] chickenXs;
    private static int[][] chickenYs;
    private static int[][] chickenFrame;
    private static int[] chickenDir;
    private static boolean[] chickenFlying;
    private static boolean[] chickenActive;

    /**
     * Allocates fixed capacities: 8 cars, 2 big vehicles, 13 draw entries (player, target, 3
     * chickens, 8 cars) and 3 chickens of 3 parts each.
     */
    public GameThread() {
        player = new Actor();
        sprites = new Image[150];
        spriteLoaded = new boolean[150];
        carX = new int[8];
        carY = new int[8];
        carSpeed = new int[8];
        carDone = new boolean[8];
        carTurned = new boolean[8];
        carDir = new int[8];
        carDirOld = new int[8];
        carTile = new int[8];
        carFlashPhase = new int[8];
        dirTried = new boolean[8];
        carSprite = new int[8];
        markerX = new int[8];
        markerY = new int[8];
        carDrawWidth = new int[8];
        carDistY = new int[8];
        markerColor = new int[8];
        bigVehicleX = new int[2];
        bigVehicleY = new int[2];
        bigVehicleDX = new int[2];
        bigVehicleDY = new int[2];
        bigVehicleFace = new int[2];
        bigVehicleFrame = new int[2];
        bigVehicleDrawX = new int[2];
        bigVehicleDrawY = new int[2];
        bigVehicleSize = new int[2];
        bigVehicleDist = new int[2];
        bigVehicleColor = new int[2];
        drawOrderType = new int[13];
        drawOrderY = new int[13];
        animDelay = new int[3];
        animStart = new long[3];
        chickenXs = new int[3][];
        chickenYs = new int[3][];
        chickenFrame = new int[3][];
        chickenDir = new int[3];
        chickenActive = new boolean[3];
        chickenFlying = new boolean[3];
        for (int i = 0; i < 3; i++) {
            chickenXs[i] = new int[3];
            chickenYs[i] = new int[3];
            chickenFrame[i] = new int[3];
            chickenActive[i] = false;
            chickenFlying[i] = false;
        }
        // The view size only grows here, never dropping below the CMidlet defaults.
        if (GameCanvas.screenHeight > HEIGHT_DISPLAY) {
            HEIGHT_DISPLAY = GameCanvas.screenHeight;
        }
        if (GameCanvas.screenWidth > WIDTH_DISPLAY) {
            WIDTH_DISPLAY = GameCanvas.screenWidth;
        }
    }

    /**
     * Adds a traffic car while carCount < maxCars, otherwise a big vehicle while bigVehicleCount <
     * maxBigVehicles; with both full it does nothing. New vehicles always start outside the view,
     * and lastSpawnTime restarts the HUD blink.
     */
    private void spawnCar() {
        int spotIndex;
        boolean spotFound = false;
        if (carCount < maxCars) {
            while (!spotFound) {
                // carY is the bottom row of the car at pixel 30 of the spot's tile; spot row 2
                // gives 2 * 33 + 30 = 96.
                spotIndex = CMidlet.nextInt() % 8;
                carX[carCount] = spotX[spotIndex] * 33;
                carY[carCount] = spotY[spotIndex] * 33 + 31 - 1;
                // A spot is accepted only when the whole 64 by 31 car box is outside the view and
                // both its back and front tiles are unowned. The loop retries spots until one
                // passes.
                if ((carX[carCount] > X + WIDTH_DISPLAY || carX[carCount] + WIDTH_CAR - 1 < X
                        || carY[carCount] - 31 > Y + HEIGHT_DISPLAY || carY[carCount] < Y)
                        && tileOwner(carX[carCount], carY[carCount]) == 0
                        && tileOwner(carX[carCount] + WIDTH_CAR - 1, carY[carCount]) == 0) {
                    spotFound = true;
                }
            }
            carCount++;
            lastSpawnTime = System.currentTimeMillis();
        } else if (bigVehicleCount < maxBigVehicles) {
            while (!spotFound) {
                // Position is random with room for the 85 by 66 box. The vehicle starts heading
                // right and down (dx 3, dy 1, face 4), and the loop retries until the box is fully
                // out of view.
                bigVehicleX[bigVehicleCount] = CMidlet.nextInt() % (WIDTH - 85);
                bigVehicleY[bigVehicleCount] = CMidlet.nextInt() % (HEIGHT - 66);
                bigVehicleFace[bigVehicleCount] = 4;
                bigVehicleDX[bigVehicleCount] = 3;
                bigVehicleDY[bigVehicleCount] = 1;
                bigVehicleFrame[bigVehicleCount] = 0;
                if (bigVehicleX[bigVehicleCount] > X + WIDTH_DISPLAY ||
                        bigVehicleX[bigVehicleCount] + 85 - 1 < X ||
                        bigVehicleY[bigVehicleCount] > Y + HEIGHT_DISPLAY ||
                        bigVehicleY[bigVehicleCount] + 66 - 1 < Y) {
                    spotFound = true;
                }
            }
            bigVehicleCount++;
            lastSpawnTime = System.currentTimeMillis();
        }
    }

    /**
     * Starts a round: it may add traffic, picks a job, places an out-of-view parked target, and
     * sets its reward, sprite and name, then checks the city goal.
     */
    private void chooseTarget() {
        // Traffic grows on round 0 and on rounds 2, 6, 10 and so on.
        if (roundNumber == 0 || (roundNumber - 2) % 4 == 0) {
            spawnCar();
        }

        hasTarget = false;

        // Jobs 1..4 index player.labels and player.actionSprites with job - 1.
        int targetType = CMidlet.nextInt() % 4 + 1;
        Actor.job = targetType; // the target type also selects the action performed on it

        while (!hasTarget) {
            int spotIndex = 0;
            if (Actor.job == 4) {
                // Hijack targets come only from the first 10 spots; other jobs use any spot.
                spotIndex = CMidlet.nextInt() % 10;
            } else {
                spotIndex = CMidlet.nextInt() % spotCount;
            }

            // Even spot indices park facing right (3) and odd ones facing left (1); direction 1 is
            // drawn mirrored.
            targetDir = (spotIndex % 2 == 0) ? 3 : 1;
            targetX = spotX[spotIndex] * 33;
            // targetY lies 10 pixels below the spot tile's top and is the bottom of the
            // 10-pixel-high contact box. The loop ends only when that 63-wide box is out of view.
            targetY = spotY[spotIndex] * 33 + 10;

            if (targetX > X + WIDTH_DISPLAY || targetX + 63 < X || targetY - 10 > Y + HEIGHT_DISPLAY || targetY < Y) {
                hasTarget = true;
            }
        }

        // Setup target vehicle
        cashValue = (50 * carCount + 50) * (((difficulty / 2) << 1) + 1);
        // cashValue, set just above, is 50 per traffic car plus 50, multiplied by 3 for difficulty
        // 2 or 3 and by 1 for 0 or 1. For example, 3 cars at difficulty 2 pay (150 + 50) * 3 =
        // 600. The type 0..11 then picks both sprite 57 + type and the name.
        int carType = CMidlet.nextInt() % 12;
        targetSprite = 57 + carType;
        targetDrawX = targetX;
        targetDrawY = targetY;
        targetName = carNames[carType];
        // Restarts the 5-second caption in renderScene(). firstCycle makes the next action
        // animation use its 3-frame first pass.
        cityNameTime = System.currentTimeMillis();
        player.firstCycle = true;

        // New city mission handling
        if (player.cash >= cityGoal && (missionStage == 1 || (difficulty == 1 && missionStage == 2))) {
            // Reached when cash covers cityGoal on stage 1, or on stage 2 at difficulty 1. The
            // banner starts at the right screen edge and scrolls left in renderScene().
            missionStage++;
            showNewCity = true;
            newCityBannerX = WIDTH_DISPLAY;
        }
    }

    /**
     * Draws a non-null image centred on the fixed screen point (88, 104).
     */
    public static void drawTitleImage(Graphics graphics, Image image, int anchorX, int anchorY, int anchor) {
        if (image == null) {
            return;
        }
        graphics.drawImage(image, 88, 104, CMidlet.HCENTERVCENTER);
    }

    /**
     * Draws building type index (1..3) at the tile that holds (pixelX, pixelY), with the
     * bottom-left anchor (36) on the tile's lower edge. Each type has three sprites starting at
     * (index - 1) * 3 + 1, so type 2 uses 4..6. Between animation windows only the first is shown.
     */
    private void drawAnimatedBuilding(Graphics g, int index, int pixelX, int pixelY) {
        // Once the delay has passed, the building cycles its three frames every 200 ms. 1500 ms
        // later the window closes and a new delay of 500 ms plus a random remainder starts. Timers
        // are per type, so all buildings of one type animate together.
        if (System.currentTimeMillis() - animStart[index - 1] > animDelay[index - 1]) {
            g.drawImage(sprites[(index - 1) * 3 + 1 + (int) (System.currentTimeMillis() - baseTime) % 600 / 200], pixelX / 33 * 33 - X, pixelY / 33 * 33 - Y + 33, 36);
            if (System.currentTimeMillis() - animStart[index - 1] > animDelay[index - 1] + 1500L) {
                animStart[index - 1] = System.currentTimeMillis();
                animDelay[index - 1] = 500 + CMidlet.nextInt() % 500;
            }
        } else {
            g.drawImage(sprites[(index - 1) * 3 + 1], pixelX / 33 * 33 - X, pixelY / 33 * 33 - Y + 33, 36);
        }
    }

    /**
     * Draws the current player sprite untransformed, bottom-left at the player position. Direction
     * 0, set while a hijacked car drives off, draws nothing.
     */
    private static void drawPlayer(Graphics g) {
        switch (player.direction) {
            case 1:
                drawRegionAt(g, sprites[player.sprite], Sprite.TRANS_NONE, player.x - X, player.y - Y, 36);
                break;

            case 2:
                drawRegionAt(g, sprites[player.sprite], Sprite.TRANS_NONE, player.x - X, player.y - Y, 36);
                break;

            case 3:
                drawRegionAt(g, sprites[player.sprite], Sprite.TRANS_NONE, player.x - X, player.y - Y, 36);
                break;

            case 4:
                drawRegionAt(g, sprites[player.sprite], Sprite.TRANS_NONE, player.x - X, player.y - Y, 36);
                break;

            default:
                break;
        }
    }

    /**
     * Draws a filled circle of diameter carDrawWidth at the edge marker of each car outside the
     * view, using the position and colour updateGame() computed this tick.
     */
    private void drawCarMarkers(Graphics graphics) {
        for (int i = 0; i < carCount; ++i) {
            if (carX[i] > X + WIDTH_DISPLAY || carX[i] + WIDTH_CAR - 1 < X || carY[i] > Y + HEIGHT_DISPLAY
                    || carY[i] + 31 - 1 < Y) {
                graphics.setColor(markerColor[i]);
                graphics.fillRoundRect(markerX[i], markerY[i], carDrawWidth[i], carDrawWidth[i], carDrawWidth[i] - 1,
                        carDrawWidth[i] - 1);
            }
        }
    }

    /**
     * Draws one icon per traffic car and big vehicle, the job progress bar and the score.
     */
    private void drawHud(Graphics graphic) {
        long time = System.currentTimeMillis();

        // Draw blinking car indicators
        for (int k = 0; k < carCount + bigVehicleCount; ++k) {
            // Only the newest vehicle's icon blinks: for 2 s after lastSpawnTime it is hidden
            // during the first 100 ms of every 200 ms.
            int blink = (int) (((time - lastSpawnTime) % 200L) / 100L);
            if (k + 1 != carCount + bigVehicleCount || blink != 0 || (time - lastSpawnTime) >= 2000L) {
                graphic.drawImage(sprites[81], 5 + k * 6, 5, CMidlet.LEFTTOP);
            }
        }

        // Draw action progress bar above the player
        if (player.working) {
            // The bar is the left bustFrames pixels (0..25) of sprite 82, centred above the player
            // at the height of the current job's action sprite, so it fills as the job progresses.
            graphic.drawRegion(sprites[82], 0, 0, bustFrames, sprites[82].getHeight(), Sprite.TRANS_NONE,
                    player.x + 11 - X, player.y - sprites[player.actionSprites[Actor.job - 1]].getHeight() - Y, CMidlet.HCENTERVCENTER);
        }

        // Draw score
        CMidlet.drawStringImage(graphic, scoreText, WIDTH_DISPLAY - 5, 5, CMidlet.RIGHTTOP);
    }

    /**
     * Draws the caught screen. For the first 5 s after bustedTime the lose picture is revealed in
     * 2-pixel strips; then it shows the continue prompt or the BUSTED! caption.
     */
    public static void drawBusted(Graphics graphics) {
        if (System.currentTimeMillis() - bustedTime < 5000L && GameCanvas.loseImage != null) {
            // Each pass paints rows 2i and 2i + 2, so stepping i by 2 up to half the height covers
            // the screen. One clip grows from the left edge and the other starts at half width
            // minus scrollOffset, so both widen as scrollOffset rises. With width 176, offset -88
            // gives strips of width 0 and offset 88 gives full width from x 0.
            for (int i = 0; i < HEIGHT_DISPLAY / 2; i += 2) {
                int left = 0;
                int right = scrollOffset + WIDTH_DISPLAY / 2;
                if (right > WIDTH_DISPLAY) {
                    right = WIDTH_DISPLAY;
                }

                graphics.setClip(left, i << 1, right, 2);
                graphics.setColor(0);
                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), scrollOffset + WIDTH_DISPLAY / 2, graphics.getClipHeight());
                // Anchor 17 is top plus horizontal centre, and this y puts the picture's bottom on
                // the screen's bottom edge, so its centre follows scrollOffset.
                graphics.drawImage(GameCanvas.loseImage, scrollOffset, HEIGHT_DISPLAY - GameCanvas.loseImage.getHeight(), 17);
                left = WIDTH_DISPLAY / 2 - scrollOffset;
                right = scrollOffset + WIDTH_DISPLAY / 2;
                if (left < 0) {
                    left = 0;
                }

                if (right > WIDTH_DISPLAY) {
                    right = WIDTH_DISPLAY;
                }

                graphics.setClip(left, i + 1 << 1, right, 2);
                graphics.setColor(0);
                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), scrollOffset + WIDTH_DISPLAY / 2, graphics.getClipHeight());
                graphics.drawImage(GameCanvas.loseImage, scrollOffset, HEIGHT_DISPLAY - GameCanvas.loseImage.getHeight(), 17);
            }
        }

        // run() sets showContinuePrompt 5 s after the hit. The whole screen is then cleared and
        // the picture is redrawn at its final place.
        if (showContinuePrompt) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.drawImage(GameCanvas.loseImage, scrollOffset, HEIGHT_DISPLAY - GameCanvas.loseImage.getHeight(), 17);
            CMidlet.drawStringImage(graphics, "Press 5 to continue", WIDTH_DISPLAY / 2, 10, CMidlet.HCENTERVCENTER);
        } else {
            CMidlet.drawStringImage(graphics, "BUSTED!", WIDTH_DISPLAY / 2, 10, CMidlet.HCENTERVCENTER);
        }
    }

    /**
     * Paints one frame. Tiles go row by row from the view top, and each sorted actor is drawn
     * right after the tile row holding its y so lower rows overlap it. Then come flying chickens,
     * big vehicles, payout text, the target arrow, HUD, markers, caption and banner.
     */
    public final void renderScene(Graphics graphic) {

        graphic.setColor(0, 0, 0);
        GameCanvas.fillBackground(graphic);
        int mapX = 0;
        int drawX = 0;
        int mapY = 0;

        // Rows run one tile past the bottom so sprites anchored in a lower row still show. Columns
        // go right to left, from the view's right edge to one tile past its left edge. Tiles use
        // anchor 36 (bottom-left) at the tile's bottom, hence the +33.
        for (mapY = Y; mapY <= Y + HEIGHT_DISPLAY + 33; mapY += 33) {
            for (mapX = X + WIDTH_DISPLAY - 1; mapX >= X - 33; mapX -= 33) {
                // Only the left and bottom bounds are checked here; tileAt() returns -1 for any
                // other position off the map.
                if (mapX >= 0 && mapY < HEIGHT) {
                    short tile = tileAt(mapX, mapY);
                    // Types 1..3 are buildings drawn over ground sprite 0; types 4..18 and 21 map
                    // straight to sprite type + 6.
                    if (tile >= 1 && tile <= 3) {
                        graphic.drawImage(sprites[0], mapX / 33 * 33 - X, mapY / 33 * 33 - Y + 33, 36);
                        drawAnimatedBuilding(graphic, tile, mapX, mapY);
                    } else if (tile >= 4 && tile <= 18 || tile == 21) {
                        graphic.drawImage(sprites[tile + 6], mapX / 33 * 33 - X, mapY / 33 * 33 - Y + 33, 36);
                    } else if (tile != 19 && tile != 20) {
                        // Type 22 uses sprite 28. On odd difficulty it cycles sprites 28..30, 300
                        // ms each.
                        if (tile == 22) {
                            if (difficulty % 2 == 1) {
                                graphic.drawImage(sprites[tile + 6 + (int) (System.currentTimeMillis() - baseTime) % 900 / 300], mapX / 33 * 33 - X, mapY / 33 * 33 - Y + 33, 36);
                            } else {
                                graphic.drawImage(sprites[tile + 6], mapX / 33 * 33 - X, mapY / 33 * 33 - Y + 33, 36);
                                int tileLeft = mapX / 33 * 33 - X;
                                int tileTop = mapY / 33 * 33 - Y;

                                // scatter a few dark specks over the tile
                                for (int i = 0; i < 3; ++i) {
                                    int dotX = CMidlet.nextInt() % 33 + tileLeft;
                                    int dotY = CMidlet.nextInt() % 16 + tileTop;
                                    graphic.setColor(0);
                                    graphic.drawRoundRect(dotX, dotY, 1, 1, 1, 1);
                                }
                            }
                        } else if (tile >= 23 && tile <= 34) {
                            // Types 23..34 use sprites 31..42.
                            graphic.drawImage(sprites[tile + 8], mapX / 33 * 33 - X, mapY / 33 * 33 - Y + 33, 36);
                        } else if (tile == 35) {
                            // Type 35 draws ground, then sprite 43 shifted 8 px left and 9 px up.
                            graphic.drawImage(sprites[0], mapX / 33 * 33 - X, mapY / 33 * 33 - Y + 33, 36);
                            graphic.drawImage(sprites[tile + 8], mapX / 33 * 33 - 8 - X, mapY / 33 * 33 - Y + 24, 36);
                        } else if (tile == 36) {
                            // Type 36 redraws the animated sprite of the tile on its left, in that
                            // left column, so the sprite can extend over this cell.
                            graphic.drawImage(sprites[tileAt(mapX - 33, mapY) + 6 + (int) (System.currentTimeMillis() - baseTime)
                                    % 900 / 300],
                                    (mapX / 33 - 1) * 33 - X, mapY / 33 * 33 - Y + 33, 36);
                        } else {
                            // Any other value, including 0 and -1, draws the sprite of the tile
                            // one row below (its type + 8) at that lower row.
                            graphic.drawImage(sprites[tileAt(mapX, mapY + 33) + 8], mapX / 33 * 33 - X,
                                    (mapY / 33 + 1) * 33 - Y + 33, 36);
                        }
                    } else {
                        // Types 19 and 20 draw base sprite 10 or 11 and then overlay sprite 25 or
                        // 26. Type 19 anchors left/vertical-centre (6) near the tile's left edge;
                        // type 20 anchors at the tile's bottom centre (33).
                        graphic.drawImage(sprites[tile - 9], mapX / 33 * 33 - X, mapY / 33 * 33 - Y + 33, 36);
                        if (tile == 19) {
                            graphic.drawImage(sprites[tile + 6], mapX / 33 * 33 - X + 2, mapY / 33 * 33 - Y + 33 - 16, 6);
                        } else {
                            graphic.drawImage(sprites[tile + 6], mapX / 33 * 33 - X + 16, mapY / 33 * 33 - Y + 33 - 1, 33);
                        }
                    }
                }
            }

            // drawX walks the sorted list once per frame. Entries whose row is above the current
            // tile row lie above the view and are skipped; entries in this row are drawn after its
            // tiles.
            if (drawX != drawableCount) {
                while (drawOrderY[drawX] / 33 <= mapY / 33 && drawX < drawableCount) {
                    if (drawOrderY[drawX] / 33 < mapY / 33) {
                        ++drawX;
                        if (drawX == drawableCount) {
                            break;
                        }
                    } else {
                        switch (drawOrderType[drawX]) {
                            // The target is drawn when horizontally in view. During payout it
                            // shows only on even bustFrames, which makes it flash.
                            case 9:
                                if (targetX <= X + WIDTH_DISPLAY && targetX + 63 - 1 >= X) {
                                    if (busted && bustFrames % 2 == 0 || !busted) {
                                        // Direction 1 faces left and uses the mirrored draw.
                                        switch (targetDir) {
                                            case 1:
                                                drawImageRegion(graphic, sprites[targetSprite], targetDrawX - X,
                                                        targetDrawY - Y, 36);
                                                break;
                                            case 3:
                                                graphic.drawImage(sprites[targetSprite], targetDrawX - X, targetDrawY - Y, 36);
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 10:
                                // When a building tile lies 4 px below either lower corner of the
                                // player, that building is drawn again over the player so the
                                // player looks behind it.
                                if (player.x <= X + WIDTH_DISPLAY && player.x + 22 - 1 >= X) {
                                    if (!isBuilding(player.x, player.y + 4)
                                            && !isBuilding(player.x + 22 - 1, player.y + 4)) {
                                        drawPlayer(graphic);
                                    } else {
                                        drawPlayer(graphic);
                                        if (isBuilding(player.x, player.y + 4)) {
                                            drawAnimatedBuilding(graphic, tileAt(player.x, player.y + 4), player.x,
                                                    player.y + 4);
                                        }

                                        if (isBuilding(player.x + 22 - 1, player.y + 4)) {
                                            drawAnimatedBuilding(graphic, tileAt(player.x + 22 - 1, player.y + 4),
                                                    player.x + 22 - 1, player.y + 4);
                                        }
                                    }
                                }
                                break;
                            default:
                                // Entries 11..13 are chickens 0..2; any other entry is car slot
                                // type - 1.
                                if (drawOrderType[drawX] >= 11 && drawOrderType[drawX] < 14) {
                                    if (chickenXs[drawOrderType[drawX] - 11][0] <= X + WIDTH_DISPLAY
                                            && chickenXs[drawOrderType[drawX] - 11][1] + 15 - 1 >= X) {
                                        drawChicken(graphic, drawOrderType[drawX] - 11);
                                    }
                                } else {
                                    try {
                                        if (carX[drawOrderType[drawX] - 1] <= X + WIDTH_DISPLAY
                                                && carX[drawOrderType[drawX] - 1] + WIDTH_CAR - 1 >= X) {
                                            int index = drawOrderType[drawX] - 1;
                                            // Horizontal cars (1 and 3) are drawn 10 px higher
                                            // than vertical ones, the same offset buildDrawOrder()
                                            // sorts them by.
                                            switch (carDir[index]) {
                                                case 1:
                                                    drawRegionAt(graphic, sprites[carSprite[index]], Sprite.TRANS_NONE, carX[index] - X,
                                                            carY[index] - 10 - Y, 36);
                                                    break;
                                                case 2:
                                                    drawRegionAt(graphic, sprites[carSprite[index]], Sprite.TRANS_NONE, carX[index] - X,
                                                            carY[index] - Y, 36);
                                                    break;
                                                case 3:
                                                    drawRegionAt(graphic, sprites[carSprite[index]], Sprite.TRANS_NONE, carX[index] - X,
                                                            carY[index] - 10 - Y, 36);
                                                    break;
                                                case 4:
                                                    drawRegionAt(graphic, sprites[carSprite[index]], Sprite.TRANS_NONE, carX[index] - X,
                                                            carY[index] - Y, 36);
                                                    break;
                                            }
                                        }
                                    } catch (ArrayIndexOutOfBoundsException e) {
                                    }
                                }
                                break;
                        }
                        ++drawX;
                        if (drawX == drawableCount) {
                            break;
                        }
                    }
                }
            }
        }

        int bigVehicle;
        // Flying chickens are drawn again after the whole map so they show above later tile rows.
        for (bigVehicle = 0; bigVehicle < 3; ++bigVehicle) {
            if (chickenFlying[bigVehicle]) {
                drawChicken(graphic, bigVehicle);
            }
        }

        for (bigVehicle = 0; bigVehicle < bigVehicleCount; ++bigVehicle) {
            // A big vehicle overlapping the view is drawn above everything else. Faces 1 and 2 are
            // mirrored (moving left); faces 2 and 3 use body 52 (moving up) and faces 1 and 4 use
            // body 53 (moving down). The moving part 54..56 sits at an offset that depends on the
            // face.
            if (bigVehicleX[bigVehicle] + 85 > X && bigVehicleX[bigVehicle] < X + WIDTH_DISPLAY && bigVehicleY[bigVehicle] + 66 > Y && bigVehicleY[bigVehicle] < Y + HEIGHT_DISPLAY) {
                switch (bigVehicleFace[bigVehicle]) {
                    case 1:
                        drawImageRegion(graphic, sprites[53], bigVehicleX[bigVehicle] - X, bigVehicleY[bigVehicle] - Y, CMidlet.LEFTTOP);
                        drawImageRegion(graphic, sprites[bigVehicleFrame[bigVehicle]], bigVehicleX[bigVehicle] + 35 - X, bigVehicleY[bigVehicle] + 66 - 25 - Y, CMidlet.HCENTERVCENTER);
                        break;
                    case 2:
                        drawImageRegion(graphic, sprites[52], bigVehicleX[bigVehicle] - X, bigVehicleY[bigVehicle] - Y, CMidlet.LEFTTOP);
                        drawImageRegion(graphic, sprites[bigVehicleFrame[bigVehicle]], bigVehicleX[bigVehicle] + 35 - X, bigVehicleY[bigVehicle] + 25 - Y, CMidlet.HCENTERVCENTER);
                        break;
                    case 3:
                        drawRegionAt(graphic, sprites[52], Sprite.TRANS_NONE, bigVehicleX[bigVehicle] - X, bigVehicleY[bigVehicle] - Y, CMidlet.LEFTTOP);
                        drawRegionAt(graphic, sprites[bigVehicleFrame[bigVehicle]], Sprite.TRANS_NONE, bigVehicleX[bigVehicle] + 85 - 35 - X, bigVehicleY[bigVehicle] + 25 - Y, CMidlet.HCENTERVCENTER);
                        break;
                    case 4:
                        drawRegionAt(graphic, sprites[53], Sprite.TRANS_NONE, bigVehicleX[bigVehicle] - X, bigVehicleY[bigVehicle] - Y, CMidlet.LEFTTOP);
                        drawImageRegion(graphic, sprites[bigVehicleFrame[bigVehicle]], bigVehicleX[bigVehicle] + 85 - 35 - X, bigVehicleY[bigVehicle] + 66 - 25 - Y, CMidlet.HCENTERVCENTER);
                }
            } else {
                // off-screen vehicles are shown as a thick cross
                graphic.setColor(bigVehicleColor[bigVehicle]);
                // bigVehicleSize here is the marker size (10 or 5) set in updateGame(). Three
                // lines per diagonal, each shifted by one pixel, make the cross three pixels
                // thick.
                int lineX = bigVehicleDrawX[bigVehicle];
                int lineY = bigVehicleDrawY[bigVehicle];
                int w = bigVehicleSize[bigVehicle];
                int h = bigVehicleSize[bigVehicle];
                graphic.drawLine(lineX, lineY, lineX + w, lineY + h);
                graphic.drawLine(lineX + 1, lineY, lineX + w, lineY + h - 1);
                graphic.drawLine(lineX, lineY + 1, lineX + w - 1, lineY + h);
                graphic.drawLine(lineX, lineY + h, lineX + w, lineY);
                graphic.drawLine(lineX, lineY + h - 1, lineX + w - 1, lineY);
                graphic.drawLine(lineX + 1, lineY + h, lineX + w, lineY + 1);
            }
        }

        // During payout the reward text rises above the player by one pixel per bustFrames step.
        if (busted) {
            CMidlet.drawStringImage(graphic, "+" + cashValue + "$", player.x - X, player.y - 15 - Y - bustFrames, 17);
        }

        // Cell 4 means the target is inside the view and gets no arrow. Every other cell draws its
        // arrow at the matching edge or corner of the screen.
        if (hasTarget && !busted) {
            switch (targetAnim) {
                case 0:
                    graphic.drawImage(sprites[45], 0, 0, CMidlet.LEFTTOP);
                    break;
                case 1:
                    graphic.drawImage(sprites[46], WIDTH_DISPLAY / 2, 0, 17);
                    break;
                case 2:
                    graphic.drawImage(sprites[47], WIDTH_DISPLAY, 0, CMidlet.RIGHTTOP);
                    break;
                case 3:
                    graphic.drawImage(sprites[44], 0, HEIGHT_DISPLAY / 2, 6);
                    break;
                case 5:
                    graphic.drawImage(sprites[48], WIDTH_DISPLAY, HEIGHT_DISPLAY / 2, 10);
                    break;
                case 6:
                    graphic.drawImage(sprites[51], 0, HEIGHT_DISPLAY, 36);
                    break;
                case 7:
                    graphic.drawImage(sprites[50], WIDTH_DISPLAY / 2, HEIGHT_DISPLAY, 33);
                    break;
                case 8:
                    graphic.drawImage(sprites[49], WIDTH_DISPLAY, HEIGHT_DISPLAY, 40);
                    break;
            }
        }

        drawHud(graphic);
        drawCarMarkers(graphic);
        // The caption joins the job's label with the car name for 5 s after chooseTarget().
        if (System.currentTimeMillis() - cityNameTime < 5000L) {
            CMidlet.drawStringImage(graphic, player.labels[Actor.job - 1] + targetName, WIDTH_DISPLAY / 2, HEIGHT_DISPLAY / 4, CMidlet.HCENTERVCENTER);
        }

        // The banner moves one pixel left per frame and is dropped once its x reaches -120.
        if (showNewCity && newCityBannerX > -120) {
            BitmapFont.drawAligned(graphic, "New City Available", newCityBannerX--, HEIGHT_DISPLAY - 20, 36);
        } else {
            showNewCity = false;
        }

    }

    /**
     * True only while the current time is before freezeUntil.
     */
    private static boolean isFrozen() {
        return System.currentTimeMillis() - freezeUntil < 0L;
    }

    /**
     * Resets loadedCount and clears every flag, first creating a 150-entry array if the field is
     * null.
     */
    private static void clearSpriteFlags() {
        loadedCount = 0;
        if (spriteLoaded == null) {
            spriteLoaded = new boolean[150];
        }

        for (int i = 0; i < spriteLoaded.length; ++i) {
            spriteLoaded[i] = false;
        }
    }

    /**
     * Marks every slot in spriteLoaded true, then resets the player for a new game. That means
     * idle sprite 83, no cash, new score text, and per-job action sprite bases and caption labels
     * indexed by job - 1; jobs 3 and 4 share base 108.
     */
    private static void resetPlayer() {
        for (int i = 0; i < spriteLoaded.length; ++i) {
            spriteLoaded[i] = true;
        }

        player.sprite = 83;
        player.cash = 0;
        scoreText = player.cash + scoreSuffix;
        player.actionSprites[0] = 105;
        player.actionSprites[1] = 111;
        player.actionSprites[2] = 108;
        player.actionSprites[3] = 108;
        player.labels[0] = "Crash ";
        player.labels[1] = "Steal rims from ";
        player.labels[2] = "Steal stereo from ";
        player.labels[3] = "Hijack ";
    }

    /**
     * Clears the sprite flags, then resetPlayer() sets them all true and restores the player's
     * starting state.
     */
    public final void resetGame() {
        loadedCount = 0;
        clearSpriteFlags();
        resetPlayer();
    }

    /**
     * Returns the tile type at a map pixel, or -1 off the map. For example, pixel (70, 40) with
     * COLS 20 reads cell 1 * 20 + 2 = 22.
     */
    private short tileAt(int pixelX, int pixelY) {
        if (pixelX >= 0 && pixelX < COLS * 33) {
            if (pixelY >= 0 && pixelY < ROWS * 33) {
                return (short)(tileMap[pixelY / 33 * COLS + pixelX / 33] % 256);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Calls updateView() until X and Y stop changing. Each call moves the view at most 7 px
     * horizontally and 14 px vertically, so this jumps straight to the player at game start.
     */
    private void settleView() {
        int oldX;
        int oldY;
        do {
            oldX = X;
            oldY = Y;
            updateView();
        } while (oldX != X || oldY != Y);
    }

    /**
     * Centres the view on the player, shifted 26 px in the facing direction, clamps it to the map,
     * then limits how far it moved since the last call.
     */
    private static void updateView() {
        int oldX = X;
        int oldY = Y;
        int offsetX = 0;
        if (player.direction == 3) {
            offsetX = 26;
        }

        if (player.direction == 1) {
            offsetX = -26;
        }

        int offsetY = 0;
        if (player.direction == 2) {
            offsetY = 26;
        }

        if (player.direction == 4) {
            offsetY = -26;
        }
        // With WIDTH_DISPLAY 176 and player.x 300 facing right (3), the goal is 300 - 88 + 26 =
        // 238.
        X = player.x - WIDTH_DISPLAY / 2 + offsetX;
        if (X < 0) {
            X = 0;
        }

        if (X + WIDTH_DISPLAY >= WIDTH) {
            X = WIDTH - WIDTH_DISPLAY;
        }

        Y = player.y - HEIGHT_DISPLAY / 2 + offsetY;
        if (Y < 0) {
            Y = 0;
        }

        if (Y + HEIGHT_DISPLAY >= HEIGHT) {
            Y = HEIGHT - HEIGHT_DISPLAY;
        }

        // If the previous X was 200 and the goal is 238, the gap of 38 exceeds 7, so X becomes 207
        // this call.
        if (CMidlet.abs(oldX - X) > 7) {
            if (oldX - X < 0) {
                X = oldX + 7;
            } else {
                X = oldX - 7;
            }
        }

        if (CMidlet.abs(oldY - Y) > 14) {
            if (oldY - Y < 0) {
                Y = oldY + 14;
            } else {
                Y = oldY - 14;
            }
        }

    }

    /**
     * True when any of (x, y), (x + 22, y), (x + 22, y + 15) or (x, y + 15) is on a building tile;
     * checkCarHits() ignores contact in that case.
     */
    private boolean isPlayerBlocked() {
        return isBuilding(player.x, player.y)
                || isBuilding(player.x + 22, player.y)
                || isBuilding(player.x + 22, player.y + 15)
                || isBuilding(player.x, player.y + 15);
    }

    /**
     * Tests one point for a traffic car. The point must not be a building or a blocking type, must
     * be free or already held by this car (slot carIndex + 1), and must lie within 0..WIDTH by
     * 0..HEIGHT.
     */
    private boolean canMoveTo(int nextX, int nextY, int carIndex) {
        return !isBuilding(nextX, nextY)
                && !isBlocked(nextX, nextY)
                && (tileOwner(nextX, nextY) == 0 || tileOwner(nextX, nextY) == carIndex + 1)
                && nextX >= 0 && nextX <= WIDTH && nextY >= 0 && nextY <= HEIGHT;
    }

    /**
     * False for tile types 4, 5 and 19..21. The traffic code uses it when deciding whether to stop
     * and turn at a tile edge.
     */
    private boolean isWalkable(int nextX, int nextY) {
        return tileAt(nextX, nextY) != 4 && tileAt(nextX, nextY) != 5
                && (tileAt(nextX, nextY) < 19 || tileAt(nextX, nextY) > 21);
    }

    /**
     * Types 22..36 and 0 block the player and cars. -1 (off the map) does not, so map bounds are
     * clamped separately.
     */
    private boolean isBlocked(int nextX, int nextY) {
        short tile = tileAt(nextX, nextY);
        return tile >= 22 && tile <= 36 || tile == 0;
    }

    /**
     * Types 1..3 are building tiles.
     */
    private boolean isBuilding(int pixelX, int pixelY) {
        short tile = tileAt(pixelX, pixelY);
        return tile >= 1 && tile <= 3;
    }

    /**
     * Returns the 1-based car slot holding the tile at a pixel: 0 when free, -1 off the map.
     */
    private int tileOwner(int pixelX, int pixelY) {
        if (pixelX >= 0 && pixelX < COLS * 33) {
            if (pixelY >= 0 && pixelY < ROWS * 33) {
                return tileMap[pixelY / 33 * COLS + pixelX / 33] / 256;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Keeps the tile type in the low byte and stores index above it; index 0 frees the tile and
     * off-map pixels are ignored. For example, type 7 with index 3 becomes 7 + 768 = 775.
     */
    private void setTileOwner(int pixelX, int pixelY, int index) {
        if (pixelX >= 0 && pixelX < COLS * 33) {
            if (pixelY >= 0 && pixelY < ROWS * 33) {
                tileMap[pixelY / 33 * COLS + pixelX / 33] = (short)(tileMap[pixelY / 33 * COLS + pixelX / 33] % 256 + (index << 8));
            }
        }
    }

    /**
     * Rebuilds the list renderScene() walks: type 10 for the player, 9 for the target, 11..13 for
     * chickens and 1..carCount for cars, each with its depth y. Then it sorts the list by y,
     * ascending.
     */
    private void buildDrawOrder() {
        drawableCount = 0;
        drawOrderType[drawableCount] = 10;
        drawOrderY[drawableCount++] = player.y;
        drawOrderType[drawableCount] = 9;
        drawOrderY[drawableCount++] = targetY;

        int i;
        for (i = 0; i < 3; ++i) {
            drawOrderType[drawableCount] = 11 + i;
            drawOrderY[drawableCount++] = chickenYs[i][0];
        }

        for (i = 0; i < carCount; ++i) {
            drawOrderType[drawableCount] = i + 1;
            // Horizontal cars sort by carY - 10, the same offset they are drawn with.
            if (carDir[i] % 2 == 1) {
                drawOrderY[drawableCount++] = carY[i] - 10;
            } else {
                drawOrderY[drawableCount++] = carY[i];
            }
        }

        // An exchange sort over at most 13 entries that swaps type and y together so the pairs
        // stay matched.
        for (i = 0; i < drawableCount; ++i) {
            for (int j = i; j < drawableCount; ++j) {
                if (drawOrderY[i] > drawOrderY[j]) {
                    int swap = drawOrderY[i];
                    drawOrderY[i] = drawOrderY[j];
                    drawOrderY[j] = swap;
                    swap = drawOrderType[i];
                    drawOrderType[i] = drawOrderType[j];
                    drawOrderType[j] = swap;
                }
            }
        }

    }

    /**
     * Ends play when the player's box overlaps a traffic car or the inner part of a big vehicle,
     * unless the player is on a building. A hit records bustedTime, switches to mode 10, submits
     * the cash as a score and sets scrollOffset for the slide in drawBusted().
     */
    private void checkCarHits() {
        for (int i = 0; i < carCount; ++i) {
            int carWidth;
            // Horizontal cars are 64 wide and vertical ones 31; both use the vertical span carY -
            // 31 to carY.
            if (carDir[i] % 2 == 1) {
                carWidth = WIDTH_CAR;
            } else {
                carWidth = 31;
            }

            if (player.x < carX[i] + carWidth && player.x + 22 > carX[i]
                    && player.y - 15 < carY[i] && player.y > carY[i] - 31
                    && !isPlayerBlocked()) {
                player.sprite = 114;
                bustedTime = System.currentTimeMillis();
                mode = 10;

                GameCanvas.addScore(player.cash);
                try {
                    // When the check returns 1 the MIDlet is destroyed. Any exception from the
                    // check is ignored and the game continues.
                    byte result = LicenseChecker.check();
                    if (result == 1) {
                        CMidlet.Instance.destroyApp(true);
                        CMidlet.Instance.notifyDestroyed();
                    }
                } catch (Exception e) {
                }
                gameStarted = false;

                scrollOffset = -WIDTH_DISPLAY / 2;
            }
        }
        for (int i = 0; i < bigVehicleCount; ++i) {
            // Only x + 21..x + 63 and y + 16..y + 48 of the vehicle's 85 by 66 box count as
            // contact.
            if (player.x < bigVehicleX[i] + 63 && player.x + 22 > bigVehicleX[i] + 21
                    && player.y > bigVehicleY[i] + 16 && player.y - 15 < bigVehicleY[i] + 48
                    && !isPlayerBlocked()) {
                player.sprite = 114;
                bustedTime = System.currentTimeMillis();
                mode = 10;

                GameCanvas.addScore(player.cash);
                try {
                    byte result = LicenseChecker.check();
                    if (result == 1) {
                        CMidlet.Instance.destroyApp(true);
                        CMidlet.Instance.notifyDestroyed();
                    }
                } catch (Exception e) {
                }
                gameStarted = false;
                scrollOffset = -WIDTH_DISPLAY / 2;
            }
        }
    }

    /**
     * Runs one mode-1 tick. Unless frozen, it moves the player or runs the job, checks hits,
     * drives traffic and big vehicles, updates markers and payout, moves chickens, and recomputes
     * the view and draw order. A repaint is requested every time.
     */
    private void updateGame() {

        if (!isFrozen()) {
            readInput();
            // Local copies keep this tick's input while the flags are cleared around
            // checkCarHits().
            boolean savedMoveLeft = pressLeft;
            boolean savedSelect = pressSelect;
            boolean savedMoveRight = pressRight;
            boolean savedStart = pressStart;
            boolean savedMoveDown = pressDown;
            boolean savedMoveUp = pressUp;
            boolean savedShootOrActivate = pressAction;

            int startX = player.x;
            int startY = player.y;

            // Once a hijack bar is full (25), the target and player slide 14 px per tick in the
            // target's direction, whether or not action is held, until the car leaves the map and
            // payout begins.
            if (hasTarget && !busted && Actor.job == 4 && bustFrames == 25) {
                // hijacked car drives off sideways
                player.direction = 0;
                switch (targetDir) {
                    case 1:
                        targetX -= 14;
                        targetDrawX -= 14;
                        player.x -= 14;
                        break;
                    case 3:
                        targetX += 14;
                        targetDrawX += 14;
                        player.x += 14;
                        break;
                }

                if (targetDrawX + 63 < 0 || targetDrawX > WIDTH) {
                    player.working = false;
                    player.sprite = 83;
                    player.direction = 3;
                    busted = true;
                    bustStartTime = System.currentTimeMillis();
                    bustFrames = 0;
                }
            } else {
                // Each direction tests the two leading corners of the player box (x to x + 22, y -
                // 15 to y). If both are free the player moves, stopping flush against the target
                // car. Otherwise it snaps to the blocking tile's edge and slides a step on the
                // other axis to round corners.
                int savedStep = Actor.step;
                if (savedMoveLeft && !player.working) {
                    if (!isBlocked(player.x - savedStep, player.y) && !isBlocked(player.x - savedStep, player.y - 15)) {
                        if (player.x - savedStep < targetDrawX + 63 && player.x + 22 > targetDrawX + 63 && player.y - 15 < targetDrawY && player.y > targetDrawY - 10) {
                            player.x = targetDrawX + 63;
                        } else {
                            player.x -= savedStep;
                        }
                    } else {
                        // For example, x 70 with step 5 gives (65 / 33) * 33 + 33 = 66, the left
                        // edge of the free tile.
                        player.x = (player.x - savedStep) / 33 * 33 + 33;
                        if (!isBlocked(player.x - savedStep, player.y)) {
                            player.y += savedStep;
                        } else if (!isBlocked(player.x - savedStep, player.y - 15)) {
                            player.y -= savedStep;
                        }
                    }

                    player.direction = 1;
                    // Four walk frames per cycle, one per Actor.frameDuration, so walking left
                    // uses sprites 93..96.
                    animFrame = (int) ((System.currentTimeMillis() - baseTime) % (Actor.frameDuration << 2) / Actor.frameDuration);
                    player.sprite = 93 + animFrame;
                }

                if (savedMoveRight && !player.working) {
                    if (!isBlocked(player.x + 22 + savedStep, player.y) && !isBlocked(player.x + 22 + savedStep, player.y - 15)) {
                        if (player.x + 22 + savedStep >= targetDrawX && player.x < targetDrawX && player.y - 15 < targetDrawY && player.y > targetDrawY - 10) {
                            player.x = targetDrawX - 22;
                        } else {
                            player.x += savedStep;
                        }
                    } else {
                        // For example, x 40 with step 5 gives (67 / 33) * 33 - 23 = 43, which puts
                        // the right edge at 65, one pixel before the blocked tile at 66.
                        player.x = (player.x + 22 + savedStep) / 33 * 33 - 22 - 1;
                        if (!isBlocked(player.x + 22 + savedStep, player.y)) {
                            player.y += savedStep;
                        } else if (!isBlocked(player.x + 22 + savedStep, player.y - 15)) {
                            player.y -= savedStep;
                        }
                    }

                    player.direction = 3;
                    animFrame = (int) ((System.currentTimeMillis() - baseTime) % (Actor.frameDuration << 2) / Actor.frameDuration);
                    player.sprite = 89 + animFrame;
                }

                if (savedMoveDown && !player.working) {
                    if (!isBlocked(player.x, player.y + savedStep)
                            && !isBlocked(player.x + 22, player.y + savedStep)) {
                        if (player.y + savedStep >= targetDrawY - 10
                                && player.y - 15 < targetDrawY - 10
                                && player.x < targetDrawX + 63
                                && player.x + 22 > targetDrawX) {
                            player.y = targetDrawY - 10;
                        } else {
                            player.y += savedStep;
                        }
                    } else {
                        // For example, y 64 with step 5 gives (69 / 33) * 33 - 1 = 65, the last
                        // row of the tile above the blocked one.
                        player.y = (player.y + savedStep) / 33 * 33 - 1;
                        if (!isBlocked(player.x, player.y + savedStep)) {
                            player.x -= savedStep;
                        } else if (!isBlocked(player.x + 22, player.y + savedStep)) {
                            player.x += savedStep;
                        }
                    }

                    player.direction = 2;
                    animFrame = (int) ((System.currentTimeMillis() - baseTime) % (Actor.frameDuration << 2) / Actor.frameDuration);
                    player.sprite = 101 + animFrame;
                }

                if (savedMoveUp && !player.working) {
                    if (!isBlocked(player.x, player.y - 15 - savedStep) && !isBlocked(player.x + 22, player.y - 15 - savedStep)) {
                        if (player.y - 15 - savedStep <= targetDrawY && player.y > targetDrawY && player.x < targetDrawX + 63 && player.x + 22 > targetDrawX) {
                            player.y = targetDrawY + 15;
                        } else {
                            player.y -= savedStep;
                        }
                    } else {
                        // For example, y 50 with step 5 gives (30 / 33 + 1) * 33 + 15 = 48, which
                        // puts the head at 33, the top of the tile below the blocked one.
                        player.y = ((player.y - 15 - savedStep) / 33 + 1) * 33 + 15;
                        if (!isBlocked(player.x, player.y - 15 - savedStep)) {
                            player.x -= savedStep;
                        } else if (!isBlocked(player.x + 22, player.y - 15 - savedStep)) {
                            player.x += savedStep;
                        }
                    }

                    player.direction = 4;
                    animFrame = (int) ((System.currentTimeMillis() - baseTime) % (Actor.frameDuration << 2) / Actor.frameDuration);
                    player.sprite = 97 + animFrame;
                }

                // Action works only while the player box touches the target box, edges included.
                // The player is then locked beside the car, facing the target's direction, at a
                // job-specific x and at y = targetY + 5.
                if (savedShootOrActivate) {
                    if (hasTarget && !busted) {
                        if (player.x <= targetDrawX + 63 && player.x + 22 >= targetDrawX && player.y - 15 <= targetDrawY && player.y >= targetDrawY - 10) {
                            player.working = true;
                            player.direction = targetDir;
                            switch (Actor.job) {
                                case 1:
                                case 3:
                                case 4:
                                    if (targetDir == 1) {
                                        // Jobs 1, 3 and 4 stand 15 px in from the car's left or
                                        // right end; job 2 stands 10 px in.
                                        player.x = targetX + 15;
                                    } else {
                                        player.x = targetX + 63 - 22 - 15;
                                    }
                                    break;
                                case 2:
                                    if (targetDir == 1) {
                                        player.x = targetX + 1 + 9;
                                    } else {
                                        player.x = targetX + 63 - 22 - 9 - 1;
                                    }
                                    break;
                            }

                            player.y = targetY + 5;
                            int numFrames;
                            // The first pass of an action animation has 3 frames. Later passes
                            // have 2 and skip the first sprite through abs(numFrames - 3).
                            if (player.firstCycle) {
                                numFrames = 3;
                            } else {
                                numFrames = 2;
                            }

                            if (Actor.job != 4) {
                                if (bustFrames != 25) {
                                    switch (Actor.job) {
                                        case 1:
                                            // Frames are timed from when the action key went down:
                                            // 3 frames last 200 ms each of 600 ms, 2 frames 300 ms
                                            // each. Progress gains 2 per tick on the last frame
                                            // and is capped at 25.
                                            animFrame = (int) ((System.currentTimeMillis() - player.actionStart) % 600L / (600 / numFrames));
                                            player.sprite = animFrame + player.actionSprites[Actor.job - 1];
                                            if (animFrame == 2) {
                                                bustFrames += 2;
                                            }

                                            if (bustFrames > 25) {
                                                bustFrames = 25;
                                            }
                                            break;
                                        case 2:
                                            animFrame = (int) ((System.currentTimeMillis() - player.actionStart) % 600L / (600 / numFrames));
                                            player.sprite = animFrame + CMidlet.abs(numFrames - 3) + player.actionSprites[Actor.job - 1];
                                            if (animFrame == numFrames - 1) {
                                                bustFrames += 2;
                                            }

                                            if (bustFrames > 25) {
                                                bustFrames = 25;
                                            }

                                            if (animFrame == 2) {
                                                player.firstCycle = false;
                                            }
                                            break;
                                        case 3:
                                            animFrame = (int) ((System.currentTimeMillis() - player.actionStart) % 600L / (600 / numFrames));
                                            player.sprite = animFrame + CMidlet.abs(numFrames - 3) + player.actionSprites[Actor.job - 1];
                                            if (animFrame == numFrames - 1) {
                                                bustFrames += 2;
                                            }

                                            if (bustFrames > 25) {
                                                bustFrames = 25;
                                            }

                                            if (animFrame == 2) {
                                                player.firstCycle = false;
                                            }
                                            break;
                                    }
                                } else {
                                    // With the bar full, jobs 1..3 finish on the next tick with
                                    // action held. The player returns to idle and the 3-second
                                    // payout starts.
                                    player.working = false;
                                    player.sprite = 83;
                                    busted = true;
                                    bustStartTime = System.currentTimeMillis();
                                    bustFrames = 0;
                                }
                            } else if (bustFrames != 25) {
                                // Hijack frames last 200 ms each over a cycle of numFrames * 200
                                // ms.
                                animFrame = (int) ((System.currentTimeMillis() - player.actionStart) % (numFrames * 200) / 200L);
                                player.sprite = animFrame + CMidlet.abs(numFrames - 3) + player.actionSprites[Actor.job - 1];
                                if (animFrame == numFrames - 1) {
                                    bustFrames += 2;
                                }

                                if (bustFrames > 25) {
                                    bustFrames = 25;
                                }

                                if (animFrame == 2) {
                                    player.firstCycle = false;
                                }
                            } else {
                                player.direction = 0;
                                switch (targetDir) {
                                    case 1:
                                        targetX -= 14;
                                        targetDrawX -= 14;
                                        player.x -= 14;
                                        break;
                                    case 3:
                                        targetX += 14;
                                        targetDrawX += 14;
                                        player.x += 14;
                                        break;
                                }

                                if (targetDrawX + 63 < 0 || targetDrawX > WIDTH) {
                                    player.working = false;
                                    player.sprite = 83;
                                    player.direction = 3;
                                    busted = true;
                                    bustStartTime = System.currentTimeMillis();
                                    bustFrames = 0;
                                }
                            }
                        } else {
                            // Holding action without touching the target resets progress to zero.
                            bustFrames = 0;
                            player.working = false;
                        }
                    } else {
                        player.working = false;
                    }
                }

                // Keeps the player box inside the map: x in 0..WIDTH - 22 and y in 15..HEIGHT - 1.
                if (player.x + 22 >= WIDTH) {
                    player.x = WIDTH - 22;
                }

                if (player.y >= HEIGHT) {
                    player.y = HEIGHT - 1;
                }

                if (player.x < 0) {
                    player.x = 0;
                }

                if (player.y - 15 < 0) {
                    player.y = 15;
                }

                // A player who did not move and is not working plays a 3-frame idle loop, each
                // frame two frameDurations long; facing left uses 86..88 and other directions
                // 83..85.
                if (player.x == startX && player.y == startY && !player.working) {
                    animFrame = (int) ((System.currentTimeMillis() - baseTime) % (Actor.frameDuration * 6) / (Actor.frameDuration << 1));
                    if (player.direction == 1) {
                        player.sprite = 86 + animFrame;
                    } else {
                        player.sprite = 83 + animFrame;
                    }
                }

                // inputs are cleared while collisions are checked, then restored
                pressLeft = false;
                pressSelect = false;
                pressRight = false;
                pressStart = false;
                pressDown = false;
                pressUp = false;
                pressAction = false;
                checkCarHits();
                pressLeft = savedMoveLeft;
                pressSelect = savedSelect;
                pressRight = savedMoveRight;
                pressStart = savedStart;
                pressDown = savedMoveDown;
                pressUp = savedMoveUp;
                pressAction = savedShootOrActivate;
            }

            int i;
            // A car without a direction searches for one this tick and stays still. A driving car
            // accelerates and moves, claiming tiles as its front enters them and freeing them as
            // its back leaves.
            for (i = 0; i < carCount; ++i) {
                if (!carDone[i]) {
                    carSpeed[i] = 0;
                    carDirOld[i] = carDir[i];

                    // All four directions start untried.
                    for (int j = 0; j < 4; ++j) {
                        dirTried[j] = true;
                    }

                    while (!carDone[i]) {
                        boolean allTried = true;
                        boolean onlyReverseLeft = true;
                        // allTried stays true only when every direction has been tried.
                        for (int j = 0; j < 4; ++j) {
                            if (dirTried[j]) {
                                allTried = false;
                            }
                        }

                        if (!allTried) {
                            randomRoll = CMidlet.nextInt() % 4;
                            // reversing is only allowed once every other direction was tried
                            if (randomRoll + 1 - carDirOld[i] == 2 || carDirOld[i] - (randomRoll + 1) == 2) {
                                for (int j = 0; j < 4; ++j) {
                                    if (randomRoll != j && dirTried[j]) {
                                        onlyReverseLeft = false;
                                    }
                                }
                                if (!onlyReverseLeft) {
                                    continue;
                                }
                            }
                            // Marks the direction tried. On success the car takes it, records its
                            // front tile in carTile and claims tiles through setTileOwner().
                            dirTried[randomRoll] = false;
                            switch (randomRoll + 1) {
                                case 1:
                                    if (canMoveTo(carX[i] - carMaxSpeed, carY[i], i)) {
                                        if (carDir[i] % 2 == 0) {
                                            // Turning from vertical to heading left shifts x by 31
                                            // so the 64-px body extends left from the old column.
                                            carX[i] = carX[i] - (WIDTH_CAR - 33);
                                            setTileOwner(carX[i], carY[i], i + 1);
                                        }
                                        carDir[i] = 1;
                                        carDone[i] = true;
                                        carTile[i] = carX[i] / 33;
                                    }
                                    break;
                                case 2:
                                    // Going up tests the top edge one full step ahead, measured at
                                    // the front end when the car was heading right.
                                    if (carDir[i] != 3 && canMoveTo(carX[i], carY[i] - 31 + 1 - carMaxSpeed, i)
                                            || carDir[i] == 3 && canMoveTo(carX[i] + WIDTH_CAR - 1, carY[i] - 31 + 1 - carMaxSpeed, i)) {
                                        // Leaving a horizontal heading frees the tile behind. When
                                        // the car was heading right, x also snaps to the column of
                                        // its front end.
                                        if (carDir[i] == 1) {
                                            setTileOwner(carX[i] + WIDTH_CAR, carY[i] - 1, 0);
                                        }
                                        if (carDir[i] == 3) {
                                            setTileOwner(carX[i], carY[i] - 1, 0);
                                            carX[i] = (carX[i] + WIDTH_CAR - 1) / 33 * 33;
                                        }
                                        carDir[i] = 2;
                                        carDone[i] = true;
                                        carTile[i] = carY[i] / 33;
                                    }
                                    break;
                                case 3:
                                    if (canMoveTo(carX[i] + WIDTH_CAR - 1 + carMaxSpeed, carY[i], i) && carDir[i] % 2 == 1
                                            || canMoveTo(carX[i] + WIDTH_CAR / 2 - 1 + carMaxSpeed, carY[i], i) && carDir[i] % 2 == 0) {
                                        setTileOwner(carX[i] + WIDTH_CAR - 1, carY[i], i + 1);
                                        carDir[i] = 3;
                                        carDone[i] = true;
                                        carTile[i] = (carX[i] + WIDTH_CAR - 1) / 33;
                                    }
                                    break;
                                case 4:
                                    if (carDir[i] != 3 && canMoveTo(carX[i], carY[i] + carMaxSpeed, i)
                                            || carDir[i] == 3 && canMoveTo(carX[i] + WIDTH_CAR - 1, carY[i] + carMaxSpeed, i)) {
                                        if (carDir[i] == 1) {
                                            setTileOwner(carX[i] + WIDTH_CAR, carY[i] - 1, 0);
                                        }
                                        if (carDir[i] == 3) {
                                            setTileOwner(carX[i], carY[i] - 1, 0);
                                            carX[i] = (carX[i] + WIDTH_CAR - 1) / 33 * 33;
                                        }
                                        carDir[i] = 4;
                                        carDone[i] = true;
                                        carTile[i] = carY[i] / 33;
                                    }
                                    break;
                            }

                            // The car's own tile is claimed after every attempt, successful or
                            // not.
                            setTileOwner(carX[i], carY[i], i + 1);
                            continue;
                        }

                        // every direction failed: turn around
                        if (carDir[i] == 1) {
                            carDir[i] = 3;
                        } else if (carDir[i] == 3) {
                            carDir[i] = 1;
                        } else if (carDir[i] == 2) {
                            carDir[i] = 4;
                        } else if (carDir[i] == 4) {
                            carDir[i] = 2;
                        }
                        break;
                    }

                    // carTurned is set even when every direction failed and the car reversed.
                    // carDone stays false then, so the next tick searches again.
                    carTurned[i] = true;
                } else {
                    // Speed rises by carAccel per tick up to carMaxSpeed, giving 1, 2, 3, 4, 5
                    // with the defaults. It restarts at 0 after each direction search.
                    if (carSpeed[i] + carAccel > carMaxSpeed) {
                        carSpeed[i] = carMaxSpeed;
                    } else {
                        carSpeed[i] += carAccel;
                    }
                    switch (carDir[i]) {
                        case 1:
                            // Frees the tile behind the back end when the back crosses a tile
                            // boundary.
                            if ((carX[i] + WIDTH_CAR - 1) / 33 != (carX[i] + WIDTH_CAR - 1 - carSpeed[i]) / 33) {
                                setTileOwner(carX[i] + WIDTH_CAR, carY[i], 0);
                            }

                            // Inside carTile the car just moves. On entering a new tile it stops
                            // to search again with a 50% chance when isWalkable holds at (carX,
                            // carY - 1) and it did not just turn, and always when the tile cannot
                            // be entered. Otherwise it claims the tile and moves on.
                            if (carTile[i] == (carX[i] - carSpeed[i]) / 33 && carX[i] - carSpeed[i] >= 0) {
                                carX[i] -= carSpeed[i];
                            } else {
                                randomRoll = CMidlet.nextInt() % 100;
                                if (randomRoll >= 50 && isWalkable(carX[i], carY[i] - 1) && !carTurned[i]
                                        || !canMoveTo(carX[i] - carSpeed[i], carY[i], i)) {
                                    // Snaps the car to its tile's left edge before the search.
                                    carX[i] = carX[i] / 33 * 33;
                                    carDone[i] = false;
                                } else {
                                    setTileOwner(carX[i] - carSpeed[i], carY[i], i + 1);
                                    carTile[i] = (carX[i] - carSpeed[i]) / 33;
                                    carX[i] -= carSpeed[i];
                                }
                                if (carTurned[i]) {
                                    carTurned[i] = false;
                                }
                            }

                            // Three driving frames, one per frameDuration: sprites 72..74 left,
                            // 75..77 up, 69..71 right and 78..80 down.
                            animFrame = (int) ((System.currentTimeMillis() - baseTime) % (Actor.frameDuration * 3) / Actor.frameDuration);
                            carSprite[i] = 72 + animFrame;
                            break;
                        case 2:
                            if (carY[i] / 33 != (carY[i] - carSpeed[i]) / 33) {
                                setTileOwner(carX[i], carY[i], 0);
                            }

                            if (carTile[i] == (carY[i] - 31 + 1 - carSpeed[i]) / 33 && carY[i] - 31 - carSpeed[i] >= 0) {
                                carY[i] -= carSpeed[i];
                            } else {
                                randomRoll = CMidlet.nextInt() % 100;
                                if (randomRoll >= 50 && isWalkable(carX[i] + 1, carY[i] - 1) && !carTurned[i]
                                        || !canMoveTo(carX[i] + 1, carY[i] - 31 - carSpeed[i], i)) {
                                    // Snaps the bottom to the last pixel row of the current tile.
                                    carY[i] = (carTile[i] + 1) * 33 - 1;
                                    carDone[i] = false;
                                } else {
                                    setTileOwner(carX[i], carY[i] - 31 - carSpeed[i], i + 1);
                                    carTile[i] = (carY[i] - 31 - carSpeed[i]) / 33;
                                    carY[i] -= carSpeed[i];
                                }

                                if (carTurned[i]) {
                                    carTurned[i] = false;
                                }
                            }

                            animFrame = (int) ((System.currentTimeMillis() - baseTime) % (Actor.frameDuration * 3) / Actor.frameDuration);
                            carSprite[i] = 75 + animFrame;
                            break;
                        case 3:
                            if (carX[i] / 33 != (carX[i] + carSpeed[i]) / 33) {
                                setTileOwner(carX[i], carY[i], 0);
                            }

                            if (carTile[i] != (carX[i] + WIDTH_CAR - 1 + carSpeed[i]) / 33) {
                                randomRoll = CMidlet.nextInt() % 100;
                                if (randomRoll >= 50 && isWalkable(carX[i] + WIDTH_CAR, carY[i] - 1) && !carTurned[i]
                                        || !canMoveTo(carX[i] + WIDTH_CAR + carSpeed[i], carY[i] - 1, i)) {
                                    // Puts the front on the boundary it reached. For example, x
                                    // 100 at speed 5 gives (100 + 64 + 5) / 33 * 33 - 64 = 165 -
                                    // 64 = 101.
                                    carX[i] = (carX[i] + WIDTH_CAR + carSpeed[i]) / 33 * 33 - WIDTH_CAR;
                                    carDone[i] = false;
                                } else {
                                    setTileOwner(carX[i] + WIDTH_CAR + carSpeed[i], carY[i], i + 1);
                                    carTile[i] = (carX[i] + WIDTH_CAR + carSpeed[i]) / 33;
                                    carX[i] += carSpeed[i];
                                }

                                if (carTurned[i]) {
                                    carTurned[i] = false;
                                }
                            } else {
                                carX[i] += carSpeed[i];
                            }

                            animFrame = (int) ((System.currentTimeMillis() - baseTime) % (Actor.frameDuration * 3) / Actor.frameDuration);
                            carSprite[i] = 69 + animFrame;
                            break;
                        case 4:
                            if ((carY[i] - 31 + 1) / 33 != (carY[i] - 31 + 1 + carSpeed[i]) / 33) {
                                setTileOwner(carX[i], carY[i] - 31 + 1, 0);
                            }

                            if (carTile[i] != (carY[i] + carSpeed[i]) / 33) {
                                randomRoll = CMidlet.nextInt() % 100;
                                if (randomRoll >= 50 && isWalkable(carX[i] + 1, carY[i] - 1) && !carTurned[i]
                                        || !canMoveTo(carX[i], carY[i] + carSpeed[i], i)) {
                                    // For example, y 95 at speed 5 gives 100 / 33 * 33 - 1 = 98.
                                    carY[i] = (carY[i] + carSpeed[i]) / 33 * 33 - 1;
                                    carDone[i] = false;
                                } else {
                                    setTileOwner(carX[i], carY[i] + carSpeed[i], i + 1);
                                    carTile[i] = (carY[i] + carSpeed[i]) / 33;
                                    carY[i] += carSpeed[i];
                                }

                                if (carTurned[i]) {
                                    carTurned[i] = false;
                                }
                            } else {
                                carY[i] += carSpeed[i];
                            }

                            animFrame = (int) ((System.currentTimeMillis() - baseTime) % (Actor.frameDuration * 3) / Actor.frameDuration);
                            carSprite[i] = 78 + animFrame;
                            break;
                    }
                }
                // blinking markers for the cars out of view
                if (carX[i] > X + WIDTH_DISPLAY || carX[i] + WIDTH_CAR - 1 < X || carY[i] > Y + HEIGHT_DISPLAY || carY[i] + 31 - 1 < Y) {
                    // Distances past the view edges: vertical in carDistY and, for now, horizontal
                    // in carDrawWidth, with 0 on any axis where the car overlaps the view.
                    if (carY[i] < Y) {
                        carDistY[i] = Y - carY[i] - 31;
                    } else if (carY[i] > Y + HEIGHT_DISPLAY) {
                        carDistY[i] = carY[i] - Y - HEIGHT_DISPLAY;
                    } else {
                        carDistY[i] = 0;
                    }

                    if (carX[i] < X) {
                        carDrawWidth[i] = X - carX[i] - WIDTH_CAR;
                    } else if (carX[i] > X + WIDTH_DISPLAY) {
                        carDrawWidth[i] = carX[i] - X - WIDTH_DISPLAY;
                    } else {
                        carDrawWidth[i] = 0;
                    }

                    int distance;
                    // The larger distance picks the screen edge. The other coordinate is scaled so
                    // the band from d before to d after the view fits the screen; with
                    // HEIGHT_DISPLAY 200, d 100 and a car 50 px below the view top, (50 + 100) *
                    // 200 / 400 = 75.
                    if (carDrawWidth[i] > carDistY[i]) {
                        if (carX[i] < X) {
                            markerX[i] = 5;
                        } else if (carX[i] > X + WIDTH_DISPLAY) {
                            markerX[i] = WIDTH_DISPLAY - 15;
                        }
                        markerY[i] = (carY[i] - (Y - carDrawWidth[i])) * HEIGHT_DISPLAY / (HEIGHT_DISPLAY + 2 * carDrawWidth[i]);
                        distance = carDrawWidth[i];
                    } else {
                        if (carY[i] < Y) {
                            markerY[i] = 5;
                        } else if (carY[i] > Y + HEIGHT_DISPLAY) {
                            markerY[i] = HEIGHT_DISPLAY - 15;
                        }
                        markerX[i] = (carX[i] - (X - carDistY[i])) * WIDTH_DISPLAY / (WIDTH_DISPLAY + 2 * carDistY[i]);
                        distance = carDistY[i];
                    }

                    int maxTime;
                    // Within 66 px the marker is 10 px and switches colour every 100 ms; within
                    // 198 px it is 5 px at 250 ms; farther away it is 5 px at 500 ms. Each band
                    // alternates between its own pair of colours in the switch below.
                    if (distance < 66) {
                        maxTime = 100;
                    } else if (distance < 198) {
                        maxTime = 250;
                    } else {
                        maxTime = 500;
                    }

                    int stayInterval = (int) ((System.currentTimeMillis() - baseTime) % (maxTime << 1) / maxTime);
                    if (maxTime <= 100) {
                        carFlashPhase[i] = stayInterval;
                        carDrawWidth[i] = 10;
                    } else if (maxTime <= 250) {
                        carFlashPhase[i] = stayInterval + 2;
                        carDrawWidth[i] = 5;
                    } else {
                        carFlashPhase[i] = stayInterval + 4;
                        carDrawWidth[i] = 5;
                    }

                    switch (carFlashPhase[i]) {
                        case 0:
                            markerColor[i] = 16711680;
                            break;
                        case 1:
                            markerColor[i] = 255;
                            break;
                        case 2:
                            markerColor[i] = 255;
                            break;
                        case 3:
                            markerColor[i] = 65280;
                            break;
                        case 4:
                            markerColor[i] = 65280;
                            break;
                        case 5:
                            markerColor[i] = 16776960;
                    }

                    // Markers stay 5 px from the top and left edges and 15 px from the bottom and
                    // right. A 5-px marker on the bottom or right edge moves 5 px closer to that
                    // edge.
                    if (markerX[i] < 5) {
                        markerX[i] = 5;
                    } else if (markerX[i] > WIDTH_DISPLAY - 15) {
                        markerX[i] = WIDTH_DISPLAY - 15;
                    }

                    if (markerY[i] < 5) {
                        markerY[i] = 5;
                    } else if (markerY[i] > HEIGHT_DISPLAY - 15) {
                        markerY[i] = HEIGHT_DISPLAY - 15;
                    }

                    if (markerY[i] == HEIGHT_DISPLAY - 15 && carDrawWidth[i] == 5) {
                        markerY[i] = HEIGHT_DISPLAY - 10;
                    }

                    if (markerX[i] == WIDTH_DISPLAY - 15 && carDrawWidth[i] == 5) {
                        markerX[i] = WIDTH_DISPLAY - 10;
                    }
                }
            }

            // Big vehicles bounce off the map edges, and each bounce sets the face from the new
            // heading for renderScene().
            if (bigVehicleCount > 0) {
                for (i = 0; i < bigVehicleCount; ++i) {
                    if (bigVehicleX[i] + 85 + bigVehicleDX[i] > WIDTH) {
                        bigVehicleDX[i] = -bigVehicleDX[i];
                        if (bigVehicleDY[i] < 0) {
                            bigVehicleFace[i] = 2;
                        } else {
                            bigVehicleFace[i] = 1;
                        }
                    }

                    if (bigVehicleX[i] + bigVehicleDX[i] < 0) {
                        bigVehicleDX[i] = -bigVehicleDX[i];
                        if (bigVehicleDY[i] < 0) {
                            bigVehicleFace[i] = 3;
                        } else {
                            bigVehicleFace[i] = 4;
                        }
                    }

                    if (bigVehicleY[i] + 66 + bigVehicleDY[i] > HEIGHT) {
                        bigVehicleDY[i] = -bigVehicleDY[i];
                        if (bigVehicleDX[i] < 0) {
                            bigVehicleFace[i] = 2;
                        } else {
                            bigVehicleFace[i] = 3;
                        }
                    }

                    if (bigVehicleY[i] + bigVehicleDY[i] < 0) {
                        bigVehicleDY[i] = -bigVehicleDY[i];
                        if (bigVehicleDX[i] < 0) {
                            bigVehicleFace[i] = 1;
                        } else {
                            bigVehicleFace[i] = 4;
                        }
                    }

                    bigVehicleX[i] += bigVehicleDX[i];
                    bigVehicleY[i] += bigVehicleDY[i];
                    // Frames run 0, 1, 2, 1, which gives sprites 54, 55, 56, 55.
                    animFrame = (int) ((System.currentTimeMillis() - baseTime) % (Actor.frameDuration << 2) / Actor.frameDuration);
                    if (animFrame == 3) {
                        animFrame = 1;
                    }

                    bigVehicleFrame[i] = 54 + animFrame;
                    // Marker maths matches the traffic cars but uses the 85 by 66 box.
                    if (bigVehicleY[i] < Y) {
                        bigVehicleDist[i] = Y - bigVehicleY[i] - 66;
                    } else if (bigVehicleY[i] > Y + HEIGHT_DISPLAY) {
                        bigVehicleDist[i] = bigVehicleY[i] - Y - HEIGHT_DISPLAY;
                    } else {
                        bigVehicleDist[i] = 0;
                    }

                    if (bigVehicleX[i] < X) {
                        bigVehicleSize[i] = X - bigVehicleX[i] - 85;
                    } else if (bigVehicleX[i] > X + WIDTH_DISPLAY) {
                        bigVehicleSize[i] = bigVehicleX[i] - X - WIDTH_DISPLAY;
                    } else {
                        bigVehicleSize[i] = 0;
                    }

                    int distance;
                    if (bigVehicleSize[i] > bigVehicleDist[i]) {
                        if (bigVehicleX[i] < X) {
                            bigVehicleDrawX[i] = 5;
                        } else if (bigVehicleX[i] > X + WIDTH_DISPLAY) {
                            bigVehicleDrawX[i] = WIDTH_DISPLAY - 15;
                        }
                        bigVehicleDrawY[i] = (bigVehicleY[i] - (Y - bigVehicleSize[i])) * HEIGHT_DISPLAY / (HEIGHT_DISPLAY + 2 * bigVehicleSize[i]);
                        distance = bigVehicleSize[i];
                    } else {
                        if (bigVehicleY[i] < Y) {
                            bigVehicleDrawY[i] = 5;
                        } else if (bigVehicleY[i] > Y + HEIGHT_DISPLAY) {
                            bigVehicleDrawY[i] = HEIGHT_DISPLAY - 15;
                        }
                        bigVehicleDrawX[i] = (bigVehicleX[i] - (X - bigVehicleDist[i])) * WIDTH_DISPLAY / (WIDTH_DISPLAY + 2 * bigVehicleDist[i]);
                        distance = bigVehicleDist[i];
                    }

                    int maxTime;
                    if (distance < 66) {
                        maxTime = 100;
                    } else if (distance < 198) {
                        maxTime = 250;
                    } else {
                        maxTime = 500;
                    }

                    int anim = (int) ((System.currentTimeMillis() - baseTime) % (maxTime << 1) / maxTime);
                    int flashCol;
                    if (maxTime <= 100) {
                        flashCol = anim;
                        bigVehicleSize[i] = 10;
                    } else if (maxTime <= 250) {
                        flashCol = anim + 2;
                        bigVehicleSize[i] = 5;
                    } else {
                        flashCol = anim + 4;
                        bigVehicleSize[i] = 5;
                    }

                    switch (flashCol) {
                        case 0:
                            bigVehicleColor[i] = 16711680;
                            break;
                        case 1:
                            bigVehicleColor[i] = 255;
                            break;
                        case 2:
                            bigVehicleColor[i] = 255;
                            break;
                        case 3:
                            bigVehicleColor[i] = 65280;
                            break;
                        case 4:
                            bigVehicleColor[i] = 65280;
                            break;
                        case 5:
                            bigVehicleColor[i] = 16776960;
                    }

                    if (bigVehicleDrawX[i] < 5) {
                        bigVehicleDrawX[i] = 5;
                    } else if (bigVehicleDrawX[i] > WIDTH_DISPLAY - 15) {
                        bigVehicleDrawX[i] = WIDTH_DISPLAY - 15;
                    }

                    if (bigVehicleDrawY[i] < 5) {
                        bigVehicleDrawY[i] = 5;
                    } else if (bigVehicleDrawY[i] > HEIGHT_DISPLAY - 15) {
                        bigVehicleDrawY[i] = HEIGHT_DISPLAY - 15;
                    }

                    if (bigVehicleDrawY[i] == HEIGHT_DISPLAY - 15 && bigVehicleSize[i] == 5) {
                        bigVehicleDrawY[i] = HEIGHT_DISPLAY - 10;
                    }

                    if (bigVehicleDrawX[i] == WIDTH_DISPLAY - 15 && bigVehicleSize[i] == 5) {
                        bigVehicleDrawX[i] = WIDTH_DISPLAY - 10;
                    }
                }
            }

            targetUpdate: {
                if (busted) {
                    // During payout bustFrames grows on ticks in the last 150 ms of each 200 ms
                    // window, about three of every four 50 ms ticks.
                    animFrame = (int) ((System.currentTimeMillis() - bustStartTime) % 200L / 10L);
                    if (animFrame >= 5) {
                        ++bustFrames;
                    }

                    // After 3 s the reward is added, the score text refreshed, the round counter
                    // advanced and a new target chosen.
                    if (System.currentTimeMillis() - bustStartTime > 3000L) {
                        busted = false;
                        bustFrames = 0;
                        player.cash += cashValue;
                        scoreText = player.cash + scoreSuffix;
                        // Every fourth payout (roundNumber 3, 7, and so on) runs the check; a
                        // result of 1 destroys the MIDlet and skips starting a new round.
                        if ((roundNumber + 1) % 4 == 0) {
                            try {
                                byte result = LicenseChecker.check();
                                if (result == 1) {
                                    CMidlet.Instance.destroyApp(true);
                                    CMidlet.Instance.notifyDestroyed();
                                    break targetUpdate;
                                }
                            } catch (Exception e) {
                            }
                        }

                        roundNumber++;
                        chooseTarget();
                    }
                }

                // Row part: 0 above the view, 3 inside, 6 below. Column part: add 0 left, 1
                // inside, 2 right.
                if (hasTarget) {
                    if (targetY < Y) {
                        targetAnim = 0;
                    } else if (targetY < Y + HEIGHT_DISPLAY) {
                        targetAnim = 3;
                    } else {
                        targetAnim = 6;
                    }

                    if (targetX < X) {
                        targetAnim += 0;
                    } else if (targetX < X + WIDTH_DISPLAY) {
                        ++targetAnim;
                    } else {
                        targetAnim += 2;
                    }
                }
            }

            updateChickens();

            // The view and draw order are updated last so the next repaint shows this tick's
            // positions.
            updateView();
            buildDrawOrder();
        }

        // A repaint is requested even while frozen.
        CMidlet.Menu.repaint();
    }

    /**
     * Thread body: runs the intro, then loops forever. Each pass services sound and image reloads,
     * sets up a game when startRequested, runs about 20 ticks per second while playing, and
     * otherwise repaints the menu at the same rate.
     */
    @Override
    public final void run() {
        CMidlet.Menu.runIntro();
        tickCounterLoop = 0;

        this.secondStart = System.currentTimeMillis();
        baseTime = System.currentTimeMillis();

        while (true) {
            yield();
            if (GameCanvas.soundChanged) {
                CMidlet.ReplayMusic();
                GameCanvas.soundChanged = false;
            }
            // The reload clears all 150 slots, loads the difficulty-specific set from slot 0 with
            // a 43-entry flag array, then the common set from slot 43 with an 82-entry array.
            // Every sprite index used in drawing depends on this layout.
            if (CMidlet.bLoadImage) {
                int i;
                loadedCount = 0;
                for (i = 0; i < sprites.length; ++i) {
                    sprites[i] = null;
                }
                spriteLoaded = null;
                spriteLoaded = new boolean[43];
                for (i = 0; i < spriteLoaded.length; ++i) {
                    spriteLoaded[i] = true;
                }
                CMidlet.loadImageRes(sprites, 0, spriteLoaded, CMidlet.StrImageFolder + difficulty % 2, true);
                spriteLoaded = null;
                spriteLoaded = new boolean[82];
                for (i = 0; i < spriteLoaded.length; ++i) {
                    spriteLoaded[i] = true;
                }
                CMidlet.loadImageRes(sprites, 43, spriteLoaded, "/176/common", true);
                CMidlet.bLoadImage = false;
            }

            if (startRequested) {
                yield();
                // Set-up runs once per game, because gameStarted is cleared when the player is
                // caught. freezeUntil is set to the current time, so play starts unfrozen.
                if (!gameStarted && !CMidlet.bLoadImage) {

                    carCount = 0;
                    bigVehicleCount = 0;
                    roundNumber = 0;

                    clearSpriteFlags();

                    GameCanvas.saveScores();

                    loadMap(difficulty);

                    resetPlayer();

                    showNewCity = false;
                    mode = 1;
                    playing = true;
                    bustedTime = 0;
                    freezeUntil = System.currentTimeMillis();
                    CMidlet.StopMusic();
                    settleView();
                    gameStarted = true;
                }
                // A pending image reload is handled on the next pass, before the first target is
                // chosen.
                if (CMidlet.bLoadImage) {
                    continue;
                }
                // Difficulty 2 starts with four extra cars, and chooseTarget() adds one more on
                // round 0.
                if (difficulty == 2) {
                    for (int i = 0; i < 4; ++i) {
                        this.spawnCar();
                    }
                }
                this.chooseTarget();
                playing = true;
                startRequested = false;
            }

            lastTick = System.currentTimeMillis();

            while (playing) {
                frameTime = System.currentTimeMillis();
                // tickCounterLoop counts ticks in the current second, and a tick runs while fewer
                // than elapsed / 50 have run, giving about 20 per second. For example, at 120 ms
                // with 2 ticks done, 100 < 120, so a third runs.
                if (frameTime - this.secondStart > 1000L) {
                    this.tickCounterLoop = 0;
                    this.secondStart = frameTime;
                }

                yield();
                if (this.tickCounterLoop * 50 < frameTime - this.secondStart) {
                    ++this.tickCounterLoop;
                    ++tickCount;
                    // Exceptions from a game tick are swallowed so the loop keeps running.
                    if (mode == 1) {
                        try {
                            this.updateGame();
                        } catch (Exception e) {
                        }
                    } else if (mode == 10) {
                        // Mode 10 shows caught sprites 114, 115 and 116 for 300 ms each, then
                        // moves to mode 11.
                        if (frameTime - bustedTime < 300L) {
                            player.sprite = 114;
                        } else if (frameTime - bustedTime < 600L) {
                            player.sprite = 115;
                        } else if (frameTime - bustedTime < 900L) {
                            player.sprite = 116;
                        } else {
                            mode = 11;
                        }
                        CMidlet.Menu.repaint();
                    } else if (mode == 11) {
                        int i;

                        // Mode 11 frees the sprites and loads the lose picture once, slides it in
                        // after 600 ms, shows the prompt after 5 s and waits for continue.
                        if (GameCanvas.loseImage == null) {
                            for (i = 0; i < sprites.length; ++i) {
                                if (sprites[i] != null) {
                                    sprites[i] = null;
                                }
                            }

                            System.gc();

                            try {
                                GameCanvas.loseImage = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgLose);
                            } catch (Exception e) {
                            }
                        }

                        // Adds 20 px per tick until past half width, and the next tick clamps it
                        // back to half width.
                        if (frameTime - bustedTime > 600L && scrollOffset < WIDTH_DISPLAY / 2) {
                            scrollOffset += 20;
                        } else if (scrollOffset > WIDTH_DISPLAY / 2) {
                            scrollOffset = WIDTH_DISPLAY / 2;
                        }

                        if (frameTime - bustedTime > 5000L && !showContinuePrompt) {
                            showContinuePrompt = true;
                        }

                        if (showContinuePrompt) {
                            this.readInput();
                        }

                        // Continue frees the picture, resets counters and cash, ends the inner
                        // loop and returns to the main menu.
                        if (continueRequested) {
                            if (GameCanvas.loseImage != null) {
                                GameCanvas.loseImage = null;
                            }

                            System.gc();
                            showContinuePrompt = false;
                            continueRequested = false;
                            playing = false;
                            carCount = 0;
                            roundNumber = 0;
                            bigVehicleCount = 0;
                            player.cash = 0;
                            scoreText = player.cash + scoreSuffix;
                            GameCanvas.gameRunning = true;
                            CMidlet.ReplayMusic();
                            resetGame();
                            CMidlet.Menu.showMainMenu();
                        }

                        CMidlet.Menu.repaint();
                    }
                }

                // playTime accumulates only unfrozen time between loop passes.
                if (!isFrozen()) {
                    long now = System.currentTimeMillis();
                    playTime += now - lastTick;
                }

                lastTick = System.currentTimeMillis();
            }

            // Outside play the menu repaints at the same 20-per-second pace, with a garbage
            // collection each second.
            if (GameCanvas.gameRunning) {
                frameTime = System.currentTimeMillis();
                if (frameTime - this.secondStart > 1000L) {
                    this.tickCounterLoop = 0;
                    this.secondStart = frameTime;
                    System.gc();
                }
                yield();
                if (this.tickCounterLoop * 50 < frameTime - this.secondStart) {
                    ++this.tickCounterLoop;
                    frameTime = System.currentTimeMillis();
                    CMidlet.Menu.repaint();
                }
                if (GameCanvas.exitRequested) {
                    CMidlet.quitApp();
                }
            }
        }
    }

    /**
     * Reads the map resource chosen by level % 2: a column byte, a row byte, cols * rows tile
     * bytes, a spot count and that many x/y tile pairs; a short file just stops early. Then it
     * sets the map size, player start (66, 51) facing left, limits and goal, respawns chickens and
     * builds the first draw order.
     */
    private void loadMap(int level) {
        int cursor = 0;
        try {
            DataInputStream input = new DataInputStream(CMidlet.Instance.getClass().getResourceAsStream(this.mapResources[level % 2]));
            try {
                byte cols = input.readByte();
                byte rows = input.readByte();
                tileMap = new short[cols * rows];
                COLS = cols;
                ROWS = rows;
                for (cursor = 0; cursor < cols * rows; ++cursor) {
                    // Tile bytes are stored as tile types with no owner.
                    tileMap[cursor] = input.readByte();
                }
                spotCount = input.readByte();
                spotX = new byte[spotCount];
                spotY = new byte[spotCount];
                for (cursor = 0; cursor < spotCount; ++cursor) {
                    spotX[cursor] = input.readByte();
                    spotY[cursor] = input.readByte();
                }
            } catch (EOFException e) {
            } finally {
                input.close();
            }
            WIDTH = 33 * COLS;
            HEIGHT = 33 * ROWS;
            X = 0;
            Y = 0;
            player.x = 66;
            player.y = 51;
            player.direction = 1;
            // Difficulty 2 allows 8 cars and 2 big vehicles; other values allow 4 and 1.
            if (difficulty == 2) {
                maxCars = 8;
                maxBigVehicles = 2;
            } else {
                maxCars = 4;
                maxBigVehicles = 1;
            }
        } catch (IOException e) {
        }
        // Levels 0 and 1 need 4000 to unlock the next city. Higher levels have a goal of 0 and
        // show ~ in place of the goal.
        if (level < 2) {
            cityGoal = 4000;
            scoreSuffix = "$/" + cityGoal + "$";
        } else {
            cityGoal = 0;
            scoreSuffix = "$/~$";
        }
        // Clearing chickenActive first makes spawnChicken() place every chicken anew.
        for (int i = 0; i < 3; i++) {
            chickenActive[i] = false;
            spawnChicken(i);
        }
        bustStartTime = freezeUntil;
        buildDrawOrder();
    }


    /**
     * Draws the whole image through drawRegion with the given transform.
     */
    private static void drawRegionAt(Graphics g, Image image, int transform, int x, int y, int anchor) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }

    /**
     * Same as drawRegionAt() with a fixed horizontal mirror, used for left-facing sprites.
     */
    public static void drawImageRegion(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
    }

    /**
     * Edge test: true only on the poll where the bit is set in keyState but was clear in
     * lastKeyState.
     */
    private static boolean isKeyPressed(int key) {
        return (GameCanvas.lastKeyState & key) == 0 && (GameCanvas.keyState & key) != 0;
    }

    /**
     * In mode 1 it latches the direction and action flags, in mode 11 it records continue, and it
     * handles the pause key. lastKeyState is updated at the end of every call, so the next call
     * sees only new presses.
     */
    private void readInput() {
        if (mode == 1) {
            // A direction press also sets the step to 5 px per tick.
            if (isKeyPressed(32)) {
                pressDown = true;
                Actor.step = 5;
            } else if ((GameCanvas.keyState & 32) == 0) {
                pressDown = false;
            }
            if (isKeyPressed(2)) {
                pressUp = true;
                Actor.step = 5;
            } else if ((GameCanvas.keyState & 2) == 0) {
                pressUp = false;
            }
            if (isKeyPressed(128)) {
                pressLeft = true;
                Actor.step = 5;
            } else if ((GameCanvas.keyState & 128) == 0) {
                pressLeft = false;
            }
            if (isKeyPressed(8)) {
                pressRight = true;
                Actor.step = 5;
            } else if ((GameCanvas.keyState & 8) == 0) {
                pressRight = false;
            }
            // A new action press restarts the action animation clock. Releasing the key stops
            // working but keeps the progress in bustFrames.
            if (isKeyPressed(2048)) {
                pressAction = true;
                player.actionStart = System.currentTimeMillis();
            } else if ((GameCanvas.keyState & 2048) == 0) {
                pressAction = false;
                player.working = false;
            }
        }
        // Continue is accepted only in mode 11 and only more than 5 s after the hit.
        if (mode == 11 && System.currentTimeMillis() - bustedTime > 5000L && isKeyPressed(2048)) {
            continueRequested = true;
        }
        // The pause key saves the mode, switches to 100, runs the check, resumes through the menu,
        // submits the cash as a score and ends the play loop.
        if (isKeyPressed(4096)) {
            GameCanvas.lastKeyState = GameCanvas.keyState;
            prevMode = mode;
            mode = 100;

            try {
                byte result = LicenseChecker.check();
                if (result == 1) {
                    CMidlet.Instance.destroyApp(true);
                    CMidlet.Instance.notifyDestroyed();
                }
            } catch (Exception e) {
            }
            GameCanvas.needsClear = true;
            CMidlet.Menu.resumeGame();

            GameCanvas.addScore(player.cash);
            GameCanvas.gameRunning = true;
            playing = false;
            CMidlet.ReplayMusic();
        } else {
            GameCanvas.lastKeyState = GameCanvas.keyState;
        }
    }

    /**
     * Clears the screen to black and draws the menu background at the top-left.
     */
    public static void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, CMidlet.SCREEN_W, CMidlet.SCREEN_H);
        g.drawImage(GameCanvas.menuBackground, 0, 0, CMidlet.LEFTTOP);
    }

    /**
     * Picks random tiles until one has type 4..21. It then places the three parts around the tile
     * centre, facing -1 when the roll is 0, with grounded frames 117, 117 and 121.
     */
    private void spawnChicken(int nChicken) {
        while (!chickenActive[nChicken]) {
            int chickenCol = CMidlet.nextInt() % COLS;
            int chickenRow = CMidlet.nextInt() % ROWS;
            int tileY = chickenRow * 33;
            int tileX = chickenCol * 33;
            short tile = this.tileAt(tileX, tileY);
            boolean isPedestrian = tile >= 4 && tile <= 21;
            if (isPedestrian) {
                chickenDir[nChicken] = CMidlet.nextInt() % 2;
                if (chickenDir[nChicken] == 0) {
                    chickenDir[nChicken] = -1;
                }

                chickenXs[nChicken][0] = chickenCol * 33 + 16 - 15;
                chickenXs[nChicken][1] = chickenCol * 33 + 16 + 2;
                chickenXs[nChicken][2] = chickenCol * 33 + 16 - 5;
                chickenYs[nChicken][0] = chickenRow * 33 + 16;
                chickenYs[nChicken][1] = chickenRow * 33 + 16 - 5;
                chickenYs[nChicken][2] = chickenRow * 33 + 16 + 5;
                chickenFrame[nChicken][0] = 117;
                chickenFrame[nChicken][1] = 117;
                chickenFrame[nChicken][2] = 121;
                chickenFlying[nChicken] = false;
                chickenActive[nChicken] = true;
            }
        }
    }

    /**
     * True when a mover box, given as bottom-left (carX, carY) and top-right (carNewX, carNewY),
     * reaches the reference part's tile. On x, its left edge lies in that tile or the box spans
     * the part's x; on y, its bottom lies in the tile or the box spans the tile top.
     */
    private static boolean chickenInRange(int nChicken, int carX, int carY, int carNewX, int carNewY) {
        return ((chickenXs[nChicken][0] / 33) * 33 <= carX && carX <= (chickenXs[nChicken][0] / 33) * 33 + 33 || carX <= chickenXs[nChicken][0] && (chickenXs[nChicken][0] / 33) * 33 <= carNewX) && ((chickenYs[nChicken][0] / 33) * 33 <= carY && carY <= (chickenYs[nChicken][0] / 33) * 33 + 33 || carNewY <= (chickenYs[nChicken][0] / 33) * 33 && (chickenYs[nChicken][0] / 33) * 33 <= carY);
    }

    /**
     * A grounded chicken takes off when a non-chicken draw entry within 33 px vertically reaches
     * its tile. A flying one climbs each tick and is deactivated once its reference part passes
     * the view top, and the next call respawns it elsewhere.
     */
    private void updateChickens() {
        for (int b = 0; b < 3; ++b) {
            if (chickenActive[b]) {
                if (!chickenFlying[b]) {
                    for (int b2 = 0; b2 < this.drawableCount; ++b2) {
                        if (this.drawOrderY[b2] <= chickenYs[b][0] + 33
                                && this.drawOrderY[b2] >= chickenYs[b][0] - 33
                                && (this.drawOrderType[b2] < 11
                                || this.drawOrderType[b2] >= 14)) {

                            switch (this.drawOrderType[b2]) {
                                case 9:
                                    chickenFlying[b] = chickenInRange(b, this.targetX,
                                            this.targetY, this.targetX + 63,
                                            this.targetY - 10);
                                    break;
                                case 10:
                                    chickenFlying[b] = chickenInRange(b, player.x, player.y,
                                            player.x + 22, player.y - 15);
                                    break;
                                default:
                                    chickenFlying[b] = chickenInRange(b, this.carX[this.drawOrderType[b2] - 1],
                                            this.carY[this.drawOrderType[b2] - 1], this.carX[this.drawOrderType[b2] - 1]
                                            + WIDTH_CAR, this.carY[this.drawOrderType[b2] - 1] - 31);
                            }
                        }

                        if (chickenFlying[b]) {
                            break;
                        }
                    }
                } else {
                    // Parts move at different speeds, 2, 3 and 1 times the facing sideways and 4,
                    // 5 and 5 px up, so they spread apart while flying.
                    chickenXs[b][0] += chickenDir[b] << 1;
                    chickenYs[b][0] -= 4;
                    chickenXs[b][1] += chickenDir[b] * 3;
                    chickenYs[b][1] -= 5;
                    chickenXs[b][2] += chickenDir[b];
                    chickenYs[b][2] -= 5;

                    if (chickenYs[b][0] < Y) {
                        chickenFlying[b] = false;
                        chickenActive[b] = false;
                    }
                }
            } else {
                this.spawnChicken(b);
            }
        }
    }

    /**
     * Grounded parts draw their fixed frame; flying parts cycle the three frames after it every
     * 100 ms. Facing 1 draws unmirrored, any other value mirrored.
     */
    private void drawChicken(Graphics g, int nChicken) {
        for (int nChickenFoot = 0; nChickenFoot < 3; ++nChickenFoot) {
            if (!chickenFlying[nChicken]) {
                this.animFrame = chickenFrame[nChicken][nChickenFoot];
            } else {
                this.animFrame = (int) ((System.currentTimeMillis() - this.baseTime) % 300L / 100L);
                this.animFrame += (chickenFrame[nChicken][nChickenFoot] + 1);
            }
            if (chickenDir[nChicken] == 1) {
                drawRegionAt(g, sprites[this.animFrame], Sprite.TRANS_NONE, chickenXs[nChicken][nChickenFoot] - X, chickenYs[nChicken][nChickenFoot] - Y, 36);
            } else {
                drawRegionAt(g, sprites[this.animFrame], Sprite.TRANS_MIRROR, chickenXs[nChicken][nChickenFoot] - X, chickenYs[nChicken][nChickenFoot] - Y, 36);
            }
        }
    }

	/**
	 * Clears every latched input flag at once.
	 */
	public static void clearInputs() {
		pressLeft = false;
		pressSelect = false;
		pressRight = false;
		pressStart = false;
		pressDown = false;
		pressUp = false;
		pressAction = false;
	}
}
