import javax.microedition.lcdui.Display;

/* Test MIDlet: does what CMidlet.startApp does after the licence check, so tests begin behind it. */
public class GameMidlet extends CMidlet {

    public void startApp() {
        // A second startApp, as after a resume, must not build another canvas or start the game
        // again.
        if (Menu != null) {
            return;
        }
        Instance = this;
        Menu = new GameCanvas();
        GameCanvas.game.start();
        Display.getDisplay(this).setCurrent(Menu);
    }
}
