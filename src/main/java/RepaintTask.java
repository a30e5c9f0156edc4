/*
 * Timer task that asks the canvas held by LicenseChecker to repaint, ignoring any failure.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask {
  public final void run() {
    try {
      Canvas canvas = (Canvas) LicenseChecker.getCanvas();

      // Redraw the canvas
      canvas.repaint();
    } catch (Exception ex) {

    }
  }
}
