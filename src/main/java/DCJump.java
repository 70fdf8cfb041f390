import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: the start of the game. */
public final class DCJump extends MIDlet {
    /** when true, landings cost no energy */
    public static boolean noDamage = false;

    protected void startApp() {
        final RaceCanvas canvas = new RaceCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }
}
