import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/** The game screen: starts a run of RacingGame, then updates and draws it each frame until it ends. */
public final class RaceCanvas extends GameCanvas implements Runnable {
    private final DCJump midlet;

    public RaceCanvas(final DCJump midlet) {
        super(false);
        this.midlet = midlet;
    }

    /** starts a plain ride and loads what it draws */
    public void start() {
        Platform.canvas = this;
        RacingGame.startRace(50, 50, 50, 50, 0, 200, 100, 10, 0, 0, 0, 0, 0);
        for (int p = 0; !RacingGame.isFinished(); p += 10) {
            RacingGame.loadAssets(p);
        }
    }

    /** one frame: updates the run by ms with the keys held and draws it; -1 once the run is over */
    public int step(final int ms, final int keys) {
        final int state = RacingGame.updateGame(ms, keys);
        RacingGame.render(this.getGraphics());
        this.flushGraphics();
        return state;
    }

    public void run() {
        while (true) {
            this.start();
            long last = System.currentTimeMillis();
            int state;
            do {
                try {
                    Thread.sleep(20);
                }
                catch (InterruptedException ex) {}
                final long now = System.currentTimeMillis();
                state = this.step((int)(now - last), this.getKeyStates());
                last = now;
            } while (state != -1);
        }
    }
}
