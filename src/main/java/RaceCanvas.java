import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/** The game screen: starts a run of RacingGame, then updates and draws it each frame until it ends. */
public final class RaceCanvas extends GameCanvas implements Runnable {
    /** the kinds of run, in the order of DCJump's menu */
    public static final int RIDE = 0;
    public static final int RACE = 1;
    public static final int GHOST = 2;
    public static final int TUTORIAL = 3;
    /** the last state of each tutorial step, and what the step asks */
    private static final int[] STEPS = { 12, 15, 17, 19, 21 };
    /**
     * HINTS[i] is the hint for the step that ends at STEPS[i], so both arrays must keep the same
     * length and order.
     */
    private static final String[] HINTS = { "Ride off a hill into the air", "Land on wheels 3x in a row", "No fire: flip 300 deg, 20 s", "Ride till the energy is out", "Free ride" };
    private final DCJump midlet;
    private final int mode;

    public RaceCanvas(final DCJump midlet, final int mode) {
        super(false);
        this.midlet = midlet;
        this.mode = mode;
    }

    /** starts the run and loads what it draws */
    public void start() {
        Platform.canvas = this;
        if (this.mode == RaceCanvas.GHOST) {
            // The replay goes in before startRace so that the run starts with the stored ghost in
            // it.
            RacingGame.loadReplay(DCJump.loadGhost());
        }
        RacingGame.startRace(50, 50, 50, 50, 0, 200, 100, 10, 0, this.mode == RaceCanvas.RACE ? 3 : 0, 0, this.mode == RaceCanvas.GHOST ? 3 : 0, this.mode == RaceCanvas.RACE ? 1 : 0);
        if (this.mode == RaceCanvas.TUTORIAL) {
            // 10 is the first tutorial state. Every state from 10 on draws a hint in step().
            RacingGame.state = 10;
        }
        // Keeps loading in steps of 10 until RacingGame reports that loading is finished. If that
        // never happens, this loop never ends.
        for (int p = 0; !RacingGame.isFinished(); p += 10) {
            RacingGame.loadAssets(p);
        }
    }

    /** one frame: updates the run by ms with the keys held and draws it; -1 once the run is over */
    public int step(final int ms, final int keys) {
        final int state = RacingGame.updateGame(ms, keys);
        final Graphics graphics = this.getGraphics();
        RacingGame.render(graphics);
        if (state >= 10) {
            int step = 0;
            // Picks the first step whose last state is at or above state. For example, state 14
            // passes 12, stops at 15 and shows the landing hint. A state above 21 would run past
            // STEPS.
            while (state > RaceCanvas.STEPS[step]) {
                ++step;
            }
            // Opens the clip to the whole screen, so whatever clip render left cannot cut off the
            // hint.
            graphics.setClip(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(0);
            graphics.drawString(RaceCanvas.HINTS[step], this.getWidth() / 2, this.getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        this.flushGraphics();
        if (state == -1 && this.mode == RaceCanvas.GHOST) {
            // Saved only once, on the frame that ends a ghost run.
            DCJump.saveGhost(RacingGame.serializeReplay());
        }
        return state;
    }

    public void run() {
        this.start();
        long last = System.currentTimeMillis();
        int state;
        do {
            try {
                Thread.sleep(20);
            }
            catch (InterruptedException ex) {}
            final long now = System.currentTimeMillis();
            // Passes the real time elapsed since the last frame, so a late wake-up gives a longer
            // step.
            state = this.step((int)(now - last), this.getKeyStates());
            last = now;
        } while (state != -1);
        this.midlet.showResults(this.mode);
    }
}
