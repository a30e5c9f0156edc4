/*
 * Runs the game's full-screen canvas: a screen-state number picks which view paint draws (intro,
 * menus, records, info, help, mission select or loading), and keyPressed moves between those
 * states while gameRunning is true. When gameRunning is false, paint hands drawing to the
 * GameThread scene, and key presses and releases are folded into the keyState bit mask instead.
 * runIntro must run first: it loads fonts and images, shows the logo and then the backdrop, resets
 * the game and opens the main menu. High scores, the sound flag and the reached mission stage live
 * in one record of the "Set" record store; saveScores rewrites that record whole and the
 * constructor reads it back. refresh is the common redraw path, and during the intro or play it
 * waits until paint reports a finished frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas 
{
    /**
     * logoImage is drawn on black during the first second of the intro, and backdropImage replaces
     * it after that; both are set to null, followed by System.gc, once they are no longer needed.
     */
    private static Image logoImage, backdropImage;
    /**
     * loadImages loads menuBackground and cursorImage; both are set to null when a mission starts
     * loading, and showMainMenu or resumeGame reloads them.
     */
    public static Image menuBackground, loseImage; 
    private static Image cursorImage;
    /**
     * Labels of the menu being shown. For most states this is the very array passed to setMenu, so
     * updateSoundLabel writing into it also changes that shared CMidlet array; mission selection
     * gets a shortened copy.
     */
    private static String[] menuItems;
    
    /**
     * The single GameThread object created by the constructor; paint and keyPressed read and set
     * its playing, prevMode and gameStarted fields.
     */
    public static GameThread game;
    
    private static int screenState = 0;   // Screen state: 0=intro, 1=menu, 2=resume menu, 3=records, 4=info, 5=help, 6=mission select, 7=loading
    public static boolean gameRunning = false; // true = menus are shown; false = game is playing
    
    private static boolean loadScreenHidden = true;  // false while the loading hint screen is shown
    private int hintIndex;            // Index of current hint displayed during load
    private static int selectedIndex;           // Currently highlighted menu item
    /**
     * Highlight position stored when fire leaves the Info screen; any key on the Records or Help
     * screen copies it back into selectedIndex.
     */
    private static int savedSelection;  
    
    /**
     * needsLoadRedraw makes paint draw each loading-screen text only once per phase. isResumed or
     * hasSavedGame sends the player back to the resume menu rather than the main menu when a
     * sub-screen closes.
     */
    private static boolean needsLoadRedraw = false, isResumed = false, hasSavedGame = false;
    
    /**
     * cursorX and cursorY are recomputed whenever the highlighted row is painted. offsetX and
     * offsetY are the translation that centers the fixed-size menu area on the real screen.
     */
    private static int cursorX, cursorY, offsetX, offsetY;
    public static int screenWidth, screenHeight; 
    
    /**
     * Handle on the "Set" record store. saveScores closes, deletes and reopens it, so the field
     * must be read afresh rather than kept in a local variable across a save.
     */
    private static RecordStore rs;
    private static int[] highScores = {0, 0, 0, 0, 0}; // Current high scores
    private static int[] defaultScores = {4999, 3999, 2999, 1999, 999};  // Default values
    public static boolean soundOn = true;              // Sound toggle flag
    
    /**
     * Key codes found by detectSoftKeys for the left and right soft keys. Zero means none was
     * found; updateKeyState maps them to bits 4096 and 8192.
     */
    private static int softkey_L = 0,  softkey_R = 0;
    /**
     * Bit mask of the keys held during play, built by updateKeyState. A digit key sets its own bit
     * plus a bit it shares with a game action; for example, both key 4 and a LEFT action set 128.
     */
    public static int keyState;
    /**
     * Probes the device in stages. If the first vendor class loads, the codes are -1 and -4. If
     * the second loads, the codes are -21/-22 or 21/22, depending on whether key -21 is named as a
     * soft key. Otherwise the names of keys 21 and -6 are tested, and then every code from -127 to
     * 126 is scanned. A later match overwrites an earlier one.
     */
    private void detectSoftKeys() 
    {
        softkey_L = 0;
        softkey_R = 0;
        try {
            Class.forName("com.siemens.mp.game.Light");
            softkey_L = -1;
            softkey_R = -4;
        } catch (ClassNotFoundException e) {
            try {
                Class.forName("com.motorola.phonebook.PhoneBookRecord");
                // The name is upper-cased so that "Soft", "soft" and "SOFT" all match.
                if (this.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) 
                {
                    softkey_L = -21;
                    softkey_R = -22;
                } else 
                {
                    softkey_L = 21;
                    softkey_R = 22;
                }
            } catch (ClassNotFoundException ee) 
            {
                // A failure in these two direct name checks skips only the checks; the full scan
                // below still runs.
                try {
                    if (this.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                        softkey_L = 21;
                        softkey_R = 22;
                    }
                    if (this.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                        softkey_L = -6;
                        softkey_R = -7;
                    }
                } catch (Exception ex) {
                }
                // For each code whose name contains "SOFT", a name that also contains "1" sets the
                // left key and one that contains "2" sets the right key. A code whose getKeyName
                // call throws instead fills a still-unset left key with -6 and a still-unset right
                // key with -7.
                for (int i = -127; i < 127; i++) 
                {
                    try {
                        if (this.getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) 
                        {
                            if (this.getKeyName(i).indexOf("1") >= 0) 
                            {
                                softkey_L = i;
                            }
                            if (this.getKeyName(i).indexOf("2") >= 0) 
                            {
                                softkey_R = i;
                            }
                        }
                    } catch (Exception ex) 
                    {
                        if (softkey_L == 0) 
                        {
                            softkey_L = -6;
                        }
                        if (softkey_R == 0) 
                        {
                            softkey_R = -7;
                        }
                    }
                }
            }
        }
    }
    
    public static int lastKeyState;
    public static boolean needsClear = false, soundChanged = false;

    /**
     * The constructor sets full-screen mode before calling getWidth and getHeight, because in MIDP
     * those report the canvas size for the current mode.
     */
    public GameCanvas() 
    {
        keyState = 0;
        this.setFullScreenMode(true); 
        screenState = 0;
        
        this.detectSoftKeys();
               
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        
        // Centers an area 176 wide and 208 high, twice the 88 and 104 used as the drawing center.
        // On a 240x320 screen, offsetX = 120 - 88 = 32 and offsetY = 160 - 104 = 56.
        offsetX = (screenWidth / 2 - 88);
        offsetY = (screenHeight / 2  - 104);
        
        // An axis more than four pixels smaller than CMidlet.SCREEN_W or SCREEN_H gets no offset.
        // With SCREEN_W 176, a width of 170 gives 170 + 4 < 176, so offsetX becomes 0 instead of
        // 85 - 88 = -3.
        if (screenWidth + 4 < CMidlet.SCREEN_W) {
            offsetX = 0;
        }
        if (screenHeight + 4 < CMidlet.SCREEN_H) {
            offsetY = 0;
        }
        
        int rsSize = 0;
        try {
            rs = RecordStore.openRecordStore("Set", true);
            rsSize = rs.getNumRecords();
        } catch (Exception e) {
        }
        // Only a store holding exactly one record, the shape saveScores writes, is loaded. No
        // records on a first run, or a failed open leaving rsSize at 0, makes resetScores write
        // the defaults.
        if (rsSize != 1) 
        {
            resetScores(); // If no save data — reset scores to default
        } else 
        {
            loadScores(); // Otherwise — load saved scores
        }
        
        // With playing false, paint never calls renderScene until some other code sets playing to
        // true.
        game = new GameThread();
        game.playing = false;
        exitRequested = false;
    }

    /*
     * Main entry point for game startup
     * Shows logo, loads menu images, displays main menu
     */
    public void runIntro() 
    {
        // Initialize game state
        gameRunning = true;
        // Init and font loading run before anything is drawn. If an image fails to load, the
        // exception is swallowed and that field stays null, and paint then draws nothing for it.
        CMidlet.Init();
        BitmapFont.load();
        loadImages();
        try {
            logoImage = Image.createImage("/176/l");
            backdropImage = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgStart);
        } catch (Exception ex) {
        }

        try {
            // Timeline measured from startIntroTime: before 1000 ms the logo is painted. After
            // 1000 ms the logo is dropped, so paint shows the backdrop. After 2000 ms the backdrop
            // is dropped, the game is reset, the main menu replaces the intro and the loop ends.
            boolean mainLoop = true;
            long startIntroTime = System.currentTimeMillis();
            needsClear = true;
            // Sound state changed flag
            soundChanged = true;
            while (mainLoop) {
                GameThread.yield();
                if (System.currentTimeMillis() - startIntroTime > 1000L) {
                    needsClear = true;
                    if (logoImage != null) {
                        logoImage = null;
                        System.gc();
                    }

                    refresh();
                }
                if (System.currentTimeMillis() - startIntroTime > 2000L) {
                    try {
                        backdropImage = null;
                        System.gc();
                        game.resetGame();
                        gameRunning = true;
                    } catch (Exception ex1) {
                    }

                    showMainMenu();

                    needsClear = true;
                    mainLoop = false;
                }

                // While screenState is still 0, refresh blocks until paint finishes a frame, which
                // paces this loop at one frame per pass.
                refresh();
                GameThread.yield();
            }

        } catch (Exception ex) {
        }
    }

    /*
     * Reset high scores and mission stage to default values
     */
    private static void resetScores() 
    {
        // Copies the five default scores, sets mission stage 1 and saves straight away, so the
        // store again holds one valid record.
        try 
        {
            for (int i = 0; i < highScores.length; i++) 
            {
                highScores[i] = defaultScores[i];
            }
            // Reset to first mission
            GameThread.missionStage = 1;
            saveScores();
        } catch (Exception e) 
        {
        }
    }

    /*
     * Add new score — sort table descending
     * @param score — score value
     */
    public static void addScore(int score) {
        // A score enters the table only if it beats the lowest entry. It overwrites slot 4 and is
        // swapped upward while it is larger than the entry above it. Example: with 4999, 3999,
        // 2999, 1999, 999 and a score of 3500, slot 4 becomes 3500 and moves past 1999 and 2999,
        // stopping below 3999. A score equal to an existing entry stays below it.
        if (highScores[4] < score) {
            highScores[4] = score;
        }
        int i = 4;
        while (i > 0 && highScores[i] > highScores[i - 1]) {
            int temp = highScores[i - 1];
            highScores[i - 1] = highScores[i];
            highScores[i] = temp;
            i--;
        }
        // The table is written to the store even when the score did not qualify.
        try {
            saveScores();
        } catch (Exception e) {
        }
    }

    private static void loadScores() 
    {
        try 
        {
            // Record 1 must hold, in order, five ints, one boolean and one int, the layout
            // saveScores writes. A short or unreadable record throws, and the catch resets
            // everything to defaults.
            int len = rs.getRecordSize(1);

            if (len > 0) 
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(rs.getRecord(1));
                DataInputStream dis = new DataInputStream(bais);
                
                for (int i = 0; i < highScores.length; i++) 
                {
                    highScores[i] = dis.readInt(); // Read next score
                }
                
                soundOn = dis.readBoolean();   // Read sound flag

                GameThread.missionStage = dis.readInt();
                // If invalid — reset
                if (GameThread.missionStage > 3) {
                    resetScores();
                }
                
                dis.close();
                bais.close();
            }
        } catch (Exception e) 
        {
            resetScores();
        }
    }

    /*
     * Show main menu (Play / Sound / Help / Records / About / Exit)
     */
    public void showMainMenu() {
        // Clear resume flag
        isResumed = false;
        
        // Drops the logo and reloads the menu images, which may have been freed when a mission
        // began loading. It sets screenState to 1 before setMenu, so the full main menu is used
        // and the highlight returns to its first entry.
        logoImage = null;
        loadImages();
        System.gc();
        
        screenState = 1;
        setMenu(CMidlet.MenuMain);
    }

    /*
     * Save high scores, sound flag and last mission stage
     */

    public static void saveScores() 
    {
        try 
        {
            // Any existing records are removed by deleting and reopening the whole store, so the
            // new data lands as record 1 and the store holds the single record the constructor
            // expects. Errors are swallowed; if the delete succeeds and a later step fails, the
            // next start finds no record and uses the defaults.
            if (rs.getNumRecords() > 0) 
            {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("Set");
                rs = RecordStore.openRecordStore("Set", true);
            }
            
            // Written layout: five scores as ints, soundOn as a boolean and missionStage as an
            // int. With DataOutputStream that is 5*4 + 1 + 4 = 25 bytes.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            
            for (int i = 0; i < highScores.length; i++) 
            {
                dos.writeInt(highScores[i]);
            }
            
            dos.writeBoolean(soundOn); 

            dos.writeInt(GameThread.missionStage);
            dos.flush();
            
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);

            dos.close();
            baos.close();
        } catch (Exception e) 
        {
        }
    }

    /*
     * Switch to a given menu
     * @param newMenu — new menu (String[])
     */
    private static void setMenu(String[] newMenu) {
        // For mission selection, screenState must already be 6 when this runs. The list keeps the
        // first missionStage entries plus the array's last entry: stage 2 with A, B, C, Back
        // yields A, B, Back, and stage 0 yields only Back. Every call resets the highlight to
        // index 0.
        if (screenState == 6) {
            menuItems = new String[GameThread.missionStage + 1];
            for (int i = 0; i < GameThread.missionStage; i++) {
                menuItems[i] = newMenu[i];
            }
            menuItems[GameThread.missionStage] = newMenu[newMenu.length - 1];
        } else {
            menuItems = newMenu;
        }
        // Reset cursor to start
        selectedIndex = 0;
    }

    /*
     * Fill the whole screen with the current color
     */
    public static void fillBackground(Graphics g) 
    {
        // Fills with whatever color the Graphics already holds; clearScreen sets the color first.
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void clearScreen(Graphics g, int color) 
    {
        g.setColor(color);
        fillBackground(g);
    }

    private static void loadImages() 
    {
        // An exception stops the block, so a failed menu image also skips the cursor image, and
        // both fields keep their previous values.
        try 
        {
            menuBackground = Image.createImage(CMidlet.StrImageFolder + CMidlet.fImgMenu);
            cursorImage = Image.createImage("/176/c");
        } catch (Exception e) 
        {
        }
    }

    /*
     * Paint screen — depending on state: intro, menu, records, loading or game
     */
    public void paint(Graphics g) 
    {
        // A pending clear paints the full screen in the light background color before any clip or
        // translation, and then resets the flag, so only one frame gets it.
        if (needsClear) 
        {
            clearScreen(g, 0xBACEDC);
            needsClear = false;
        }
        // In menu mode, drawing is clipped to the centered SCREEN_W by SCREEN_H area and
        // translated into it, so coordinates such as 88,104 are relative to that area. During play
        // the whole screen is used without translation.
        if (gameRunning) {
            g.setClip(offsetX, offsetY, CMidlet.SCREEN_W, CMidlet.SCREEN_H);
            g.translate(offsetX, offsetY);
        } else {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.translate(0, 0);
        }

        // Loading screen in two phases. While CMidlet.bLoadImage is true, the hint and
        // "Loading..." are drawn once and needsLoadRedraw is cleared. Once bLoadImage is false,
        // the hint and "Press 5 to continue" are drawn once and needsLoadRedraw is set, which
        // blocks both branches from drawing again.
        if (!loadScreenHidden) {
            if (needsLoadRedraw && CMidlet.bLoadImage) {
                clearScreen(g, 0xBACEDC);

                CMidlet.drawStringImage(g, CMidlet.STR_MAS_HINT[hintIndex], 88, 52, CMidlet.HCENTERVCENTER);
                CMidlet.drawStringImage(g, "Loading...", 88, 178, CMidlet.HCENTERVCENTER);

                needsLoadRedraw = false;
            }
            if (!CMidlet.bLoadImage && !loadScreenHidden && !needsLoadRedraw) {
                clearScreen(g, 0xBACEDC);

                CMidlet.drawStringImage(g, CMidlet.STR_MAS_HINT[hintIndex], 88, 52, CMidlet.HCENTERVCENTER);

                CMidlet.drawStringImage(g, "Press 5 to continue", 88, 178, CMidlet.HCENTERVCENTER);
                needsLoadRedraw = true;
            }

            // Progress bar: an 88x4 grey frame with a red fill up to 86 pixels wide, scaled by
            // loadedCount over lastFrameIndex. For example, 5 of 10 gives 86*5/10 = 43 pixels. A
            // lastFrameIndex of 0 skips the bar, which also avoids dividing by zero.
            if (GameThread.lastFrameIndex != 0) {
                
                g.setColor(0xDDDDDD);
                g.fillRect(44, 200, 88, 4);
                
                g.setColor(0xFF0000);
                g.fillRect(45, 201, (88-2) * GameThread.loadedCount / GameThread.lastFrameIndex, 2);
            }
        } else {
            // During play, any mode other than 11 draws the scene, marks the frame done and
            // returns early. Mode 11 draws the busted view and falls through; the menu switch is
            // then skipped because gameRunning is false.
            if (game != null) {
                if (!gameRunning && game.playing && GameThread.mode != 11) {
                    game.renderScene(g);
                    frameDone = true;
                    return;
                } else if (!gameRunning && game.playing && GameThread.mode == 11) {
                    GameThread.drawBusted(g);
                    
                }
            }

            if (gameRunning) {
                switch (screenState) {
                    case 0: // Intro
                        // While the logo exists it is drawn on black; once runIntro drops it, the
                        // backdrop is drawn on the light background instead.
                        if (logoImage == null) { // If no logo image
                            if (backdropImage != null) 
                            {
                                clearScreen(g, 0xBACEDC);
                                GameThread.drawTitleImage(g, backdropImage, 88, 104,
                                        Graphics.HCENTER | Graphics.VCENTER);
                            }
                        } else // Logo exists
                        {
                            clearScreen(g, 0x000000);
                            // Draw logo at screen center
                            GameThread.drawTitleImage(g, logoImage, 88, 104,
                                    Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;

                    case 1: // Main menu
                    case 2: // Resume menu

                    case 6://MissionSel
                        GameThread.drawSplash(g);
                        // Show a window of up to seven items around the selection
                        int start = selectedIndex - 3;
                        int end = selectedIndex + 3;
                        if (start < 0) {
                            end -= start;
                            start = 0;
                        }
                        if (end > menuItems.length - 1) {
                            start = (menuItems.length - 1) - 6;
                            if (start < 0) {
                                start = 0;
                            }
                            end = menuItems.length - 1;
                        }

                        for (int i = start; i <= end; i++) {
                            CMidlet.drawStringImage(g, menuItems[i], 28, 63 + ((i - start) * 15), CMidlet.LEFTTOP);
                            // Draw highlight cursor on selected item
                            if (i == selectedIndex) {

                                // The cursor sits 3 pixels left of the text column at x 28. Its y
                                // is the row's text y (63 plus 15 per row) plus a third of the
                                // menu font's line height; a 12-pixel font adds 4.
                                cursorX = 28 - (cursorImage.getWidth() + 3);
                                cursorY = 53 + 10 + ((i - start) * 15) + (BitmapFont.getLineHeight(BitmapFont.BITMAP_FONT_MENU) / 3);

                                GameThread.drawImageRegion(g, cursorImage, cursorX, cursorY, CMidlet.LEFTTOP);
                            }
                        }

                        // The white bars at y 49 and y 167 mark that more items lie above or below
                        // the visible window.
                        if (start > 0) {
                            g.setColor(0xFFFFFF);
                            g.fillRect(48, 49, 80, 4);
                        }
                        if (end != menuItems.length - 1) {
                            g.setColor(0xFFFFFF);
                            g.fillRect(48, 167, 80, 4);
                        }

                        break;

                    case 3: // Records
                        GameThread.drawSplash(g);

                        CMidlet.drawStringImage(g, "Records", 10, 68, CMidlet.LEFTTOP);
                        for (int i = 0; i < highScores.length; i++) {
                            // Score rows start at y 73 + 15 = 88 and step by 14, so the fifth
                            // score is drawn at y 144.
                            CMidlet.drawStringImage(g, Integer.toString(highScores[i]), 28, 73 + i * 14 + 15,
                                    CMidlet.LEFTTOP);
                        }
                        break;

                    case 4: // Info
                        GameThread.drawSplash(g);

                        int curY = 53;
                        // Each line moves down 15 pixels, and lines at even indexes add another 5.
                        // From 53 this gives y 68, 88, 103, 123 and so on.
                        for (int i = 0; i < CMidlet.Info.length; i++) {
                            curY += 15;

                            CMidlet.drawStringImage(g, CMidlet.Info[i], 5, curY, CMidlet.LEFTTOP);

                            if (i % 2 == 0) {
                                curY += 5;
                            }
                        }
                        break;

                    case 5: // Help

                        GameThread.drawSplash(g);

                        BitmapFont.drawWrapped(g, "Control:", 10, 58, 156,
                                CMidlet.LEFTTOP, BitmapFont.BITMAP_FONT_MENU);
                        BitmapFont.drawWrapped(g, "4/6 - move to the left/right", 10, 88, 156,
                                CMidlet.LEFTTOP, BitmapFont.BITMAP_FONT_MENU);
                        BitmapFont.drawWrapped(g, "8/2 - move up/down", 10, 118, 156,
                                CMidlet.LEFTTOP, BitmapFont.BITMAP_FONT_MENU);
                        BitmapFont.drawWrapped(g, "Press and hold\u00a05\u00a0to make an action", 10, 148,
                                156, CMidlet.LEFTTOP, BitmapFont.BITMAP_FONT_MENU);

                        break;
                    default:
                        break;
                }
            }
        }
        frameDone = true;
    }

    /**
     * Set by paint on both of its exits and cleared by refresh before it starts waiting.
     */
    private static boolean frameDone;

    /*
     * Scheduled screen refresh — calls repaint and waits
     */
    public final void refresh() 
    {
        // In menu states other than the intro, refresh requests a repaint and flushes it. During
        // the intro or play it clears frameDone and alternates serviceRepaints with yields until
        // paint sets frameDone, so the caller continues only after a whole frame has been painted.
        if (gameRunning && screenState != 0) 
        {
            this.repaint();
            this.serviceRepaints();
        } else 
        {
            frameDone = false;
            this.repaint();
            for (; !frameDone; this.serviceRepaints(), GameThread.yield());
        }
    }

    /*
     * Set or clear the bits of a mask in a value
     * @param value — value to modify
     * @param mask — bits to set or clear
     * @param set — desired state (true = set, false = clear)
     * @return new value
     */
    private static int setBits(int value, int mask, boolean set) {
        // Example: value 10 (binary 1010) with mask 2 cleared gives 8; value 10 with mask 4 set
        // gives 14.
        return set ? value | mask : value & ~mask;
    }

    /*
     * Handle key press event — menu navigation, state changes
     * @param keyCode — key code
     */
    public void keyPressed(final int keyCode) 
    {
        try {
            // Key presses during the intro are ignored.
            if (screenState == 0) return;
            
            if (gameRunning) 
            {
                switch (screenState) 
                {
                    case 1: // Main menu
                    case 2: // Resume menu
                    case 4: // Info

                    case 6: // Mission selection
                    case 7:
                        // Key 5 always means FIRE and keys 8 and 2 always mean DOWN and UP,
                        // whatever the device maps them to. Every other key goes through
                        // getGameAction.
                        if (gameRunning) {
                            int ga = 0;
                            if (keyCode == Canvas.KEY_NUM5) 
                            {
                                ga = Canvas.FIRE;
                            } else {
                                ga = this.getGameAction(keyCode);
                            }

                            if (keyCode == Canvas.KEY_NUM8) {
                                ga = Canvas.DOWN;
                            }

                            if (keyCode == Canvas.KEY_NUM2) {
                                ga = Canvas.UP;
                            }
                            
                            switch (ga) {

                                case Canvas.DOWN:
                                    // Both directions wrap around. With 5 items, DOWN from 4 goes
                                    // to 0, and UP from 0 gives (0 + 5 - 1) % 5 = 4.
                                    selectedIndex = (selectedIndex + 1) % menuItems.length;
                                    this.refresh();
                                    break;

                                case Canvas.UP:
                                    selectedIndex = (selectedIndex + menuItems.length - 1) % menuItems.length;
                                    this.refresh();
                                    break;

                                case Canvas.FIRE:
                                    
                                    if (screenState == 4) {
                                        // Remember menu position
                                        savedSelection = selectedIndex;
                                        if (isResumed || hasSavedGame) {
                                            resumeGame();
                                        } else {
                                            showMainMenu();
                                        }
                                        selectedIndex = 0;
                                        // Redraw menu
                                        this.refresh();
                                        break;
                                    }

                                    // On the loading screen, fire is accepted only after
                                    // CMidlet.bLoadImage has been cleared, the same condition
                                    // under which paint shows "Press 5 to continue". It hides the
                                    // load screen, leaves menu mode and sets
                                    // GameThread.startRequested.
                                    if (screenState == 7) {
                                        if (!CMidlet.bLoadImage) 
                                        {
                                            loadScreenHidden = true;
                                            gameRunning = false;
                                            GameThread.startRequested = true; // Flag to start game
                                        }
                                        break;
                                    }

                                    if (screenState == 6) {
                                        // The last entry is always the one setMenu appends from
                                        // the end of the mission array; choosing it leaves mission
                                        // selection.
                                        if (selectedIndex == menuItems.length - 1) {
                                            if (isResumed || hasSavedGame) {
                                                resumeGame();
                                            } else {
                                                showMainMenu();
                                            }
                                            break;
                                        } else {
                                            // Starting a mission frees both menu images, turns on
                                            // loading with a hint picked as CMidlet.nextInt modulo
                                            // the hint count, switches to state 7, and stores the
                                            // chosen list index as GameThread.difficulty.
                                            if (menuBackground != null) {
                                                menuBackground = null;
                                                cursorImage = null;
                                            }
                                            // Enable loading
                                            CMidlet.bLoadImage = true;
                                            needsLoadRedraw = true;

                                            hintIndex = CMidlet.nextInt() % CMidlet.STR_MAS_HINT.length;

                                            loadScreenHidden = false; // Show the loading hint screen
                                            screenState = 7; // State for loading screen
                                            game.gameStarted = false; // Game not ready
                                            GameThread.difficulty = selectedIndex; // Set selected mission
                                            break;
                                        }
                                    } else if (screenState == 1 || screenState == 2) {
                                        // Currently highlighted menu entry
                                        if (menuItems[selectedIndex] == CMidlet.MenuMain[0]) {
                                            showGameMenu();
                                            return;
                                        } else if (menuItems[selectedIndex].equals(CMidlet.STR_SOUND_ON)) {
                                            // Each toggle saves the new sound flag to the store at
                                            // once and then relabels the highlighted entry.
                                            // Turning sound on also sets soundChanged.
                                            CMidlet.StopMusic();
                                            soundOn = false;
                                            saveScores();
                                            updateSoundLabel();
                                            this.refresh();
                                            return;
                                        } else if (menuItems[selectedIndex].equals(CMidlet.STR_SOUND_OFF)) {
                                            soundOn = true;
                                            soundChanged = true;
                                            saveScores();
                                            updateSoundLabel();
                                            // Redraw menu
                                            this.refresh();
                                            return;
                                            
                                            // Help info
                                        } else if (menuItems[selectedIndex] == CMidlet.MenuMain[2]) {
                                            
                                            screenState = 5;
                                            this.refresh();
                                        }
                                        // View records
                                        if (menuItems[selectedIndex] == CMidlet.MenuMain[3]) {
                                            screenState = 3;
                                            needsClear = true;
                                            this.refresh();
                                        }
                                        // Show game info
                                        if (menuItems[selectedIndex] == CMidlet.MenuMain[4]) {
                                            screenState = 4;
                                            needsClear = true;
                                            this.refresh();
                                        }
                                        // Resume game
                                        if (menuItems[selectedIndex] == CMidlet.MenuMainResume[0]) {
                                            System.gc();
                                            gameRunning = false;
                                            game.playing = true; // Resume rendering
                                            GameThread.mode = game.prevMode; // Restore previous mode
                                            CMidlet.StopMusic();
                                            return;
                                        }
                                        // Exit game
                                        if (menuItems[selectedIndex].equals(CMidlet.MenuMain[5])) 
                                        {
                                            CMidlet.StopMusic();
                                            // Only sets exitRequested; this class does not read
                                            // the flag itself.
                                            exitRequested = true;
                                        }
                                        break;
                                    } else {
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }

                        return;

                    case 3: // Records
                    case 5: // Help
                        // The Records and Help screens close on any key, returning to the resume
                        // menu or the main menu with the remembered highlight.
                        if (isResumed || hasSavedGame) {
                            resumeGame();
                        } else {
                            showMainMenu();
                        }
                        // Restore menu position
                        selectedIndex = savedSelection;
                        // Redraw menu
                        refresh();
                        break;
                    default:
                        return;
                }
                return;
            } else {
                // In game — update key state
                updateKeyState(keyCode, true);
            }
        } catch (Exception e) {
        }

    }

    private void updateKeyState(int keyCode, boolean pressed) {
        try {
            // The soft keys are checked before game actions and set only their own bit.
            if (keyCode == softkey_L) {
                keyState = setBits(keyState, 4096, pressed);
                return;
            } else if (keyCode == softkey_R) {
                keyState = setBits(keyState, 8192, pressed);
                return;
            }

            int action = getGameAction(keyCode);

            // A direction or fire clears the other directions and fire while pressed
            switch (action) {
                case Canvas.UP:
                    // The extra digit bit is set only when the action came from the digit key
                    // itself. A non-digit key mapped to UP sets bit 2 alone, while key 2 sets both
                    // 2 and 32768.
                    if (keyCode == Canvas.KEY_NUM2) {
                        keyState = setBits(keyState, 32768, pressed);
                    }
                    keyState = setBits(keyState, 2, pressed);

                    if (pressed) {
                        keyState = setBits(keyState, 8, false);
                        keyState = setBits(keyState, 32, false);
                        keyState = setBits(keyState, 128, false);
                        keyState = setBits(keyState, 2048, false);
                    }
                    break;

                case Canvas.DOWN:
                    if (keyCode == Canvas.KEY_NUM8) {
                        keyState = setBits(keyState, 2097152, pressed);
                    }
                    keyState = setBits(keyState, 32, pressed);

                    if (pressed) {
                        keyState = setBits(keyState, 8, false);
                        keyState = setBits(keyState, 128, false);
                        keyState = setBits(keyState, 2, false);
                        keyState = setBits(keyState, 2048, false);
                    }
                    break;

                case Canvas.LEFT:
                    if (keyCode == Canvas.KEY_NUM4) {
                        keyState = setBits(keyState, 131072, pressed);

                    }
                    keyState = setBits(keyState, 128, pressed);

                    if (pressed) {
                        keyState = setBits(keyState, 8, false);
                        keyState = setBits(keyState, 32, false);
                        keyState = setBits(keyState, 2, false);
                        keyState = setBits(keyState, 2048, false);

                    }
                    break;

                case Canvas.RIGHT:
                    if (keyCode == Canvas.KEY_NUM6) {
                        keyState = setBits(keyState, 524288, pressed);
                    }
                    keyState = setBits(keyState, 8, pressed);

                    if (pressed) {
                        keyState = setBits(keyState, 128, false);
                        keyState = setBits(keyState, 32, false);
                        keyState = setBits(keyState, 2, false);
                        keyState = setBits(keyState, 2048, false);
                    }
                    break;

                case Canvas.FIRE: 
                    if (keyCode == Canvas.KEY_NUM5) {
                        keyState = setBits(keyState, 262144, pressed);
                    }
                    keyState = setBits(keyState, 2048, pressed);

                    if (pressed) {
                        keyState = setBits(keyState, 8, false);
                        keyState = setBits(keyState, 128, false);
                        keyState = setBits(keyState, 32, false);
                        keyState = setBits(keyState, 2, false);
                    }
                    break;
                // Keys with no direction or fire action use this digit table. Here a press does
                // not clear other bits, so these keys can be held together with a direction.
                default:
                    switch (keyCode) {
                        case Canvas.KEY_NUM1:
                            keyState = setBits(keyState, 1, pressed);
                            keyState = setBits(keyState, 16384, pressed);
                            break;
                        case Canvas.KEY_NUM2:
                            keyState = setBits(keyState, 2, pressed);
                            keyState = setBits(keyState, 32768, pressed);
                            break;
                        case Canvas.KEY_NUM3:
                            keyState = setBits(keyState, 4, pressed);
                            keyState = setBits(keyState, 65536, pressed);
                            break;
                        case Canvas.KEY_NUM4:
                            keyState = setBits(keyState, 128, pressed);
                            keyState = setBits(keyState, 131072, pressed);
                            break;
                        case Canvas.KEY_NUM5:
                            keyState = setBits(keyState, 2048, pressed);
                            keyState = setBits(keyState, 262144, pressed);
                            break;
                        case Canvas.KEY_NUM6:
                            keyState = setBits(keyState, 8, pressed);
                            keyState = setBits(keyState, 524288, pressed);
                            break;
                        case Canvas.KEY_NUM7:
                            keyState = setBits(keyState, 64, pressed);
                            keyState = setBits(keyState, 1048576, pressed);
                            break;
                        case Canvas.KEY_NUM8:
                            keyState = setBits(keyState, 32, pressed);
                            keyState = setBits(keyState, 2097152, pressed);
                            break;
                        case Canvas.KEY_NUM9:
                            keyState = setBits(keyState, 16, pressed);
                            keyState = setBits(keyState, 4194304, pressed);
                            break;
                        case Canvas.KEY_STAR:
                            keyState = setBits(keyState, 256, pressed);
                            break;
                        case Canvas.KEY_POUND:
                            keyState = setBits(keyState, 1024, pressed);
                            break;
                        case Canvas.KEY_NUM0:
                            keyState = setBits(keyState, 512, pressed);
                            break;
                        default:
                            break;
                    }
                    break;

            }
        } catch (Exception e) {
        }
    }

    /*
     * Handle key release event
     * @param keyCode — key code
     */
    public void keyReleased(int keyCode) 
    {
        // A release clears only the bits for that key. A bit that a later press cleared is not set
        // again when that press is released.
        try {
            updateKeyState(keyCode, false);
        } catch (Exception e) {
        }
    }

    /*
     * Show the in-game menu (Resume / ...)
     */
    public final void resumeGame() {
        // Game option selected
        isResumed = true;

        // Switches to the in-game menu (state 2) with the resume entries and reloads the menu
        // images. Setting isResumed makes the Info, Records and Help screens return here rather
        // than to the main menu.
        screenState = 2;

        loadImages();
        // Game options menu
        setMenu(CMidlet.MenuMainResume);
    }

    /*
     * Show mission selection menu
     */
    public final void showGameMenu() {
        // Clear resume flag
        isResumed = false;
        // screenState is set to 6 before setMenu, so the list is trimmed to the missions reached
        // so far plus the back entry.
        screenState = 6;
        setMenu(CMidlet.MenuMainSelGame);
    }

    /*
     * Update sound indicator on current menu button
     */

    private static void updateSoundLabel() 
    {
        // Writes into menuItems at the highlight, so it must be called while the sound entry is
        // highlighted, as the main-menu toggle does.
        if (soundOn) 
        {
            menuItems[selectedIndex] = CMidlet.STR_SOUND_ON;
        } else 
        {
            menuItems[selectedIndex] = CMidlet.STR_SOUND_OFF;
        }
    }

    /*
     * Clear input state when the canvas is hidden
     */
    protected final void hideNotify() {
        // Both visibility changes call GameThread.clearInputs, but only once the game object
        // exists.
        if (game != null) {
            GameThread.clearInputs();
        }
    }

    public static boolean exitRequested = false;
    
    
    /**
     * Same input clear as hideNotify, run when the canvas becomes visible again.
     */
    protected final void showNotify() {
        if (game != null) {
            GameThread.clearInputs();
        }
    }
}
