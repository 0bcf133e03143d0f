import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and runs its game loop.
 */
public final class Puzzle extends MIDlet {

    public PuzzleCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new PuzzleCanvas(this);
            canvas.gameThread = new Thread(canvas);
            canvas.gameThread.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.gameThread = null;
        }
        notifyDestroyed();
    }
}
