import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/*
 * MicroEmulator's default device, with one fault of MicroEmulator 2.0.4 worked round: its event thread
 * clears the pending paint under another lock than the one put() reads it under, so now and then a
 * repaint from the game's thread dies of a NullPointerException and the game stops. Here put() tries
 * again, and then finds no pending paint and queues its own.
 */
public class TestDevice extends J2SEDevice {

    static final class Dispatcher extends EventDispatcher {
        public void put(Event event) {
            // Loops until a put goes through, so the event is never dropped.
            while (true) {
                try {
                    super.put(event);
                    return;
                } catch (NullPointerException e) {
                }
            }
        }
    }

    public UIFactory getUIFactory() {
        final UIFactory ui = super.getUIFactory();
        // Only the event dispatcher is replaced; every other UI element comes from the default
        // factory.
        return new UIFactory() {
            public EventDispatcher createEventDispatcher(Display display) {
                EventDispatcher dispatcher = new Dispatcher();
                // Same thread name as the emulator's own dispatcher; as a daemon thread it does
                // not keep the JVM running after the tests.
                Thread thread = new Thread(dispatcher, EventDispatcher.EVENT_DISPATCHER_NAME);
                thread.setDaemon(true);
                thread.start();
                return dispatcher;
            }

            public AlertUI createAlertUI(Alert alert) {
                return ui.createAlertUI(alert);
            }

            public CanvasUI createCanvasUI(Canvas canvas) {
                return ui.createCanvasUI(canvas);
            }

            public CommandUI createCommandUI(Command command) {
                return ui.createCommandUI(command);
            }

            public FormUI createFormUI(Form form) {
                return ui.createFormUI(form);
            }

            public ListUI createListUI(List list) {
                return ui.createListUI(list);
            }

            public TextBoxUI createTextBoxUI(TextBox textBox) {
                return ui.createTextBoxUI(textBox);
            }
        };
    }
}
