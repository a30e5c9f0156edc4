/*
 * MIDlet entry point that creates the game canvas once, starts its thread, checks the licence and
 * then either exits or shows the canvas. Init builds the menu label arrays and a pool of 80 random
 * numbers that nextInt hands out in a cycle. loadImageRes and readImage decode images from packed
 * resources laid out as a count, a size per image, then the image bytes. Sound uses one looping
 * music player and cached effect players; playing an effect stops the music and is throttled to
 * one per three seconds.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet {

    public static GameCanvas Menu;
    public static CMidlet Instance;
    public static Random Rnd;
    public static int CurRnd;
    public static int[] MasRnd;
    public static final int RND_NUMBER_COUNT = 80;
    public static final long SHOW_LOGO_TIME = 1000;
    public static String[] MenuMain;
    public static String[] MenuMainResume;
    public static String[] MenuOption;
    public static String[] MenuHelp;
    public static String[] MenuRecords;
    public static String[] Info;
    public static String[] Info1;
    public static String[] Help;
    public static String[] MenuMainSelGame;
    public static String[] MenuMainSelGameOneGamePlay;

    public static final String STR_SOUND_ON = "Sound on";
    public static final String STR_SOUND_OFF = "Sound off";
    public static final String STR_MENU_RESUME = "Continue";
    public static final String STR_MENU_ABOUT = "About";
    public static final String STR_MENU_HELP = "Help";
    public static final String STR_MENU_EXIT = "Quit";
    public static final String STR_MENU_PLAY = "Play";

    public static final String STR_MENU_RECORDS = "Records";

    public static final String[] STR_MAS_MENU_INFO = {
             "About","Game design:","Alex Morgan","Programing:","Sam Porter","Grafics:","Dana Rivers"
    };
    public static final String[] STR_MAS_HINT = {
        "Tip: Watch the blinking dots. They will show where the cops are.",
        "Tip: If you provoke cops, they will send a helicopter to track you down.",
        "Tip: Get enough money to open a new district."
    };

    public static final int LEFTTOP = 20;
    public static final int HCENTERVCENTER = 3;
    public static final int RIGHTTOP = 24;

    public static void Init() {
        int i;

        // random numb
        Rnd = new Random();
        // Random values are taken once and Rnd is dropped; later randomness comes only from this
        // pool through nextInt.
        MasRnd = new int[RND_NUMBER_COUNT];
        for (i = 0; i < MasRnd.length; i++) {
            MasRnd[i] = abs(Rnd.nextInt());
        }
        Rnd = null;

        MenuMain = new String[6];
        MenuMain[0] = STR_MENU_PLAY;
        MenuMain[2] = STR_MENU_HELP;
        MenuMain[3] = STR_MENU_RECORDS;
        MenuMain[4] = STR_MENU_ABOUT;
        MenuMain[5] = STR_MENU_EXIT;

        MenuMainResume = new String[7];
        MenuMainResume[0] = STR_MENU_RESUME;
        // The copy shifts every main entry down one slot behind Continue; slot 1 of MenuMain is
        // still null here, which is why the sound label is written into both arrays afterwards.
        for (i = 0; i < MenuMain.length; i++) {
            MenuMainResume[i + 1] = MenuMain[i];
        }

        MenuMainSelGame = new String[4];
        MenuMainSelGame[0] = "Slums";
        MenuMainSelGame[1] = "Uptown";
        MenuMainSelGame[2] = "The Ghetto";
        MenuMainSelGame[3] = "Back";

        Info = STR_MAS_MENU_INFO;

        {
            String s = STR_SOUND_OFF;
            if (GameCanvas.soundOn) {
                s = STR_SOUND_ON;
            }
            MenuMain[1] = s;
            // Slot 2 of the resume menu holds the entry that sits at slot 1 of the main menu.
            MenuMainResume[2] = s;
        }

    }

    public static void drawStringImage(Graphics g, String s, int x, int y, int a) {
        // Wraps to the screen width minus 10 pixels.
        BitmapFont.drawWrapped(g, s, x, y, GameCanvas.screenWidth - 10, a, BitmapFont.BITMAP_FONT_MENU);

    }

    public void startApp() {
        // Guards against a second startApp call, which would otherwise create a new canvas and
        // start another game thread.
        if (Menu != null) {
            return;
        }
        Instance = this;
        Menu = new GameCanvas();
        GameCanvas.game.start();

        try {
            byte retVal = LicenseChecker.checkLicense(this);
            System.out.println("retVal = " + retVal);
            // A result of 1 ends the MIDlet; any other result shows the canvas, and a thrown error
            // leaves nothing shown.
            if (retVal == 1) {
                destroyApp(true);
                notifyDestroyed();
            } else {
                Display.getDisplay(this).setCurrent(Menu);
            }
        } catch (Throwable cause) {
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Sets the canvas flags for clearing, running and sound, calls resumeGame and requests a
     * redraw.
     */
    public void pauseApp() {
        System.gc();

        GameCanvas.needsClear = true;
        Menu.resumeGame();
        GameCanvas.gameRunning = true;
        GameCanvas.soundChanged = true;

        Menu.refresh();
    }

    public static int abs(int x) {
        if (x < 0) {
            return -x;
        }

        return x;
    }

    /**
     * Returns the squared distance, so callers compare it with a squared radius; len(3, 4) gives
     * 25.
     */
    public static int len(int a, int b) {
        return a * a + b * b;
    }

    /**
     * Hands out pool values in order and wraps to the start after the 80th.
     */
    public static int nextInt() {
        if (CurRnd == MasRnd.length) {
            CurRnd = 0;
        }
        return MasRnd[CurRnd++];
    }

    public static final String StrImageFolder = "/176/";

    public static final int SCREEN_W = 176;
    public static final int SCREEN_H = 208;

    public static final String fImgLose = "l176";
    public static final String fImgStart = "o176";
    public static final String fImgMenu = "m176";

    public static boolean bLoadImage;

    /**
     * Fills img[ptr .. ptr+count-1] from the resource. bNeedLoad, indexed from ptr, marks which
     * ones to keep; with null every image is decoded. With bProgressBar set, GameThread progress
     * fields are updated and the canvas is redrawn after each image.
     */
    public static void loadImageRes(Image[] img, int ptr, boolean[] bNeedLoad, String fName, boolean bProgressBar) {
        int k;
        DataInputStream di = new DataInputStream(Instance.getClass().getResourceAsStream(fName));

        try {
            int imgCount = di.readInt();

            if (bProgressBar) {
                GameThread.lastFrameIndex = imgCount - 1;
            }
            int sizes[] = new int[imgCount];
            for (k = 0; k < imgCount; k++) {
                sizes[k] = di.readInt();
            }

            // Unwanted images are released before the gc so their memory is free before new ones
            // are decoded.
            if (bNeedLoad != null) {
                for (int i = ptr; i < ptr + imgCount; i++) {
                    if (!bNeedLoad[i - ptr] && img[i] != null) {
                        img[i] = null;
                    }
                }
            }

            System.gc();
            for (k = ptr; k < ptr + imgCount; k++) {
                if (bNeedLoad != null) {
                    // A wanted image already in memory has its bytes skipped, so repeated calls
                    // decode only what is missing.
                    if (bNeedLoad[k - ptr]) {
                        if (img[k] != null) {
                            di.skipBytes(sizes[k - ptr]);
                        } else {
                            img[k] = readImage(di, sizes[k - ptr]);
                        }
                    } else {
                        di.skipBytes(sizes[k - ptr]);
                        img[k] = null;
                    }
                } else {
                    img[k] = readImage(di, sizes[k - ptr]);
                }
                if (bProgressBar) {
                    GameThread.loadedCount = k - ptr;
                    Menu.refresh();
                }
            }
            di.close();
        } catch (Exception e) {
            // On a read error bLoadImage becomes false and slots not yet reached keep their old
            // values.
            bLoadImage = false;
        }
        System.gc();
    }

    /**
     * Reads exactly length bytes; entries of 10 bytes or fewer produce null.
     */
    static Image readImage(DataInputStream di, int length) {
        Image img = null;
        byte[] buffer = new byte[length];

        try {
            di.readFully(buffer);
        } catch (Exception e) {
        }

        if (length > 10) {
            img = Image.createImage(buffer, 0, length);
        }

        return img;
    }

    /*Sound*/
    private static Player musicPlayer;
    private static Player[] soundPlayers;
    public static final int MAX_SOUND = 5;

    public static void PlayMusic() {
        if (!GameCanvas.soundOn) {
            return;
        }

        try {
            InputStream is = Instance.getClass().getResourceAsStream("/midi/x.mid");
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            // A loop count of -1 repeats the music until it is stopped.
            musicPlayer.setLoopCount(-1);
            if (musicPlayer.getState() != Player.STARTED) {
                musicPlayer.start();
            }
        } catch (Exception ex) {
        }
    }
    public static long TimeNextSoundPlay;
    public static final int TIME_DELAY_TO_PLAY_NEXT_SOUND = 3000;

    public static void PlaySound(int num) {
        if (!GameCanvas.soundOn) {
            return;
        }

        // Any request within 3000 ms of the last accepted one is dropped, not queued.
        if (System.currentTimeMillis() < TimeNextSoundPlay) {
            return;
        }

        TimeNextSoundPlay = System.currentTimeMillis() + TIME_DELAY_TO_PLAY_NEXT_SOUND;

        try {
            // Music is stopped before each effect, and playback is not restarted here.
            StopMusic();
            if (soundPlayers == null) {
                soundPlayers = new Player[MAX_SOUND];
            }
            // Players are created on first use per index and kept, so num must be 0 to 4.
            if (soundPlayers[num] == null) {
                InputStream is = Instance.getClass().getResourceAsStream("/midi/" + num + ".mid");
                soundPlayers[num] = Manager.createPlayer(is, "audio/midi");
            }
            if (soundPlayers[num].getState() != Player.STARTED) {
                soundPlayers[num].start();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops and releases the player and clears the field, so the next PlayMusic builds a new one.
     */
    public static void StopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                musicPlayer.close();
                musicPlayer = null;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Restarts the music from the beginning with a new player.
     */
    public static void ReplayMusic() {
        StopMusic();
        PlayMusic();
    }

    /**
     * Releases LicenseChecker before ending; a failure there is printed and the MIDlet still shuts
     * down.
     */
    public static void quitApp() {
        try {
            System.out.println("1");
            LicenseChecker.release();
            System.out.println("2");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Instance.destroyApp(true);
        Instance.notifyDestroyed();
    }

    public static void staticPauseApp() {
        Instance.pauseApp();
    }
    


}
