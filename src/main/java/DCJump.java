/*
 * Runs the app's screens: a menu list picks a mode, whose index starts a RaceCanvas on its own
 * thread, and showResults later fills a form from RacingGame's static figures. Exit ends the app,
 * and any other command, including Menu on the results form, returns to the menu through startApp.
 * Ghost replays persist as one record in the "ghost" record store, read by loadGhost and written
 * by saveGhost.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The MIDlet: the menu of runs, the game screen and the results of a run. */
public final class DCJump extends MIDlet implements CommandListener {
    /** when true, landings cost no energy */
    public static boolean noDamage = false;
    /**
     * The order of these entries gives the selected index that commandAction passes to RaceCanvas
     * as the mode.
     */
    private final List menu = new List("DC Jump", List.IMPLICIT, new String[] { "Ride", "Race", "Ghost", "Tutorial" }, null);
    private final Command exit = new Command("Exit", Command.EXIT, 1);
    private final Command back = new Command("Menu", Command.BACK, 1);

    public DCJump() {
        this.menu.addCommand(this.exit);
        this.menu.setCommandListener(this);
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(this.menu);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }

    public void commandAction(final Command command, final Displayable displayable) {
        if (command == this.exit) {
            this.notifyDestroyed();
        }
        else if (command == List.SELECT_COMMAND) {
            // A new canvas per selection, so each run starts from its own object; the game runs on
            // the thread started next, not on the UI callback.
            final RaceCanvas canvas = new RaceCanvas(this, this.menu.getSelectedIndex());
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
        else {
            // Reached by the Menu command on the results form, which shares this listener.
            this.startApp();
        }
    }

    /** the figures of the run just ended, with a command back to the menu */
    void showResults(final int mode) {
        final Form form = new Form("Results");
        form.append("Distance: " + RacingGame.getDistance() + "\n");
        form.append("Progress: " + RacingGame.getRaceProgress() + "\n");
        form.append("Speed: " + RacingGame.getSpeed() + "\n");
        form.append("Collisions: " + RacingGame.getCollisions() + "\n");
        final int[] others = RacingGame.getTrackPositions();
        if (mode == RaceCanvas.RACE) {
            // The field counts the player plus every other track position, so with two opponents
            // it reads "of 3".
            form.append("Position: " + RacingGame.racePosition + " of " + (1 + others.length) + "\n");
        }
        if (others.length > 0) {
            form.append("You: " + RacingGame.getPlayerPosition() + "\n");
        }
        for (int i = 0; i < others.length; ++i) {
            // A ghost run labels each entry "Ghost"; other modes number opponents from 1.
            form.append((mode == RaceCanvas.GHOST ? "Ghost: " : "Opponent " + (i + 1) + ": ") + others[i] + "\n");
        }
        form.addCommand(this.back);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    /** the replay stored by the last Ghost run, or null */
    static byte[] loadGhost() {
        try {
            final RecordStore store = RecordStore.openRecordStore("ghost", true);
            // A new store gives its first record id 1, which saveGhost writes and overwrites.
            final byte[] replay = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return replay;
        }
        catch (Exception ex) {
            // Any store failure reads as no replay.
            return null;
        }
    }

    static void saveGhost(final byte[] replay) {
        try {
            final RecordStore store = RecordStore.openRecordStore("ghost", true);
            // Overwrites record 1 so the store never holds more than one replay.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, replay, 0, replay.length);
            }
            else {
                store.addRecord(replay, 0, replay.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
}
