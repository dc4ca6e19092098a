/*
 * MIDlet entry point. The first startApp obtains the Display and builds the MainController; later
 * startApp calls resume the existing game canvas, and pauseApp pauses it.
 */
package J2ME;

import app.game2.MainController;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MyMIDlet extends MIDlet {

    public Display display;

    protected void startApp() {
        try {
            // display doubles as a first-start marker, so the controller is built only once.
            if (display == null) {
                display = Display.getDisplay(this);
                new MainController(this);
            } else {
                MainController.gameIns.canvas.showNotify();
                display.setCurrent(MainController.gameIns.canvas);
            }

        } catch (Exception e) {
            // Any exception during start or resume ends the MIDlet.
            destroyApp(false);
            notifyDestroyed();
        }
    }

    protected void pauseApp() {
        // Guarded because pause can arrive before the controller exists or has created its canvas.
        if (MainController.gameIns != null && MainController.gameIns.canvas != null) {
            MainController.gameIns.canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
    }
}
