package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet: creates the game canvas once and keeps it in {@link #canvas}, which the canvas
 * itself reads to tell whether it is the current screen.
 */
public class Main extends MIDlet {
    public static GameCanvas canvas;

    protected void startApp() {
        // The null check keeps the same canvas, and so the game state, when the platform calls
        // startApp again after a pause.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Ends the application; the game stops its music before it calls this. */
    public void exitGame() {
        // destroyApp is empty here, so notifyDestroyed is what actually ends the MIDlet.
        destroyApp(true);
        notifyDestroyed();
    }
}
