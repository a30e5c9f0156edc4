import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

public final class RepaintTask extends TimerTask {
  public final void run() {
    try {
      Canvas canvas = (javax.microedition.lcdui.Canvas) LicenseChecker.getCanvas();

      // Обновление содержимого канвы
      canvas.repaint();
    } catch (Exception ex) {

    }
  }
}
