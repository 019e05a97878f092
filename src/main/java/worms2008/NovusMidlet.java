/*
 * Runs the MIDlet lifecycle: the first start builds the canvas, shows it full-screen and starts
 * its thread, later starts only clear the pause flag that pauseApp sets, and destroyApp drops the
 * static references before notifying the platform.
 */
package worms2008;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.WormsCanvas;

public class NovusMidlet extends MIDlet {

    public static NovusMidlet instance;
    private static WormsCanvas canvas;
    private static Display display;
    public static boolean paused = false;
    public static String version;

    @Override
    public void startApp() {
        // The platform calls startApp again on resume, so this guard keeps a second canvas and
        // thread from being created.
        if (instance == null) {
            version = getAppProperty("MIDlet-Version");
            // getAppProperty returns null when the descriptor lacks the key.
            if (version == null) version = "V?.??";
            instance = this;
            canvas = new WormsCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(canvas);
            canvas.setFullScreenMode(true);
            // Set before the thread starts, so the flag is already true when run begins.
            WormsCanvas.running = true;
            WormsCanvas.gameThread = new Thread(canvas);
            WormsCanvas.gameThread.start();
        } else {
            paused = false;
        }
    }

    @Override
    public void pauseApp() {
        paused = true;
    }

    @Override
    public void destroyApp(boolean unconditional) {
        try {
            display = null;
            WormsCanvas.gameThread = null;
            canvas = null;
            instance = null;
            System.gc();
        } catch (Exception ex) {
        }
        // Reached even if clearing the references throws, since the catch is empty.
        notifyDestroyed();
    }
}
