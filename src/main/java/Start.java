import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: shows the one GameCanvas, which runs the whole game.
 */
public class Start extends MIDlet {

    static Display display;

    protected void startApp() throws MIDletStateChangeException {
        // A start after a pause keeps the canvas already made.
        if (display != null) return;

        display = Display.getDisplay(this);
        try {
            display.setCurrent(new GameCanvas(this));
        } catch (IOException e) {
            throw new MIDletStateChangeException(e.toString());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
