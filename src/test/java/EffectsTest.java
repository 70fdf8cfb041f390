/*
 * Checks Effects by drawing its live pieces on black and counting the pixels that changed. The
 * pieces sit in static arrays shared by every test, so setUp readies the emulator, starts a plain
 * ride for RacingGame's screen mapping, ages out any leftovers and clears the focus. The first
 * test follows spawned pieces through their lives. The second moves the focus ring and fades it
 * out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class EffectsTest {
    private static final int BLACK = 0;

    @Before
    public void setUp() {
        Host.setUp();
        new RaceCanvas(null, RaceCanvas.RIDE).start();
        // Ten seconds outlasts every life the spawn methods give here (dust 600 ms, debris 700,
        // burst 1000, boost 500, trail eight frames), so no earlier test's pieces are left to be
        // counted.
        this.update(10000);
        // All zeros clear the focus, so drawOverlay draws only the flip trail.
        Effects.setFocus(0, 0, 0, 0);
    }

    /**
     * Each Effects update call moves only items of its own type, so all five are needed to age
     * everything by the same ms.
     */
    private void update(final int ms) {
        Effects.updateDust(ms);
        Effects.updateParticles(ms);
        Effects.updateBursts(ms);
        Effects.updateBoosts(ms);
        Effects.updateTrails(ms);
    }

    /** the pixels that are not black after drawing the live pieces, kind by kind, on black */
    private int[] drawn() {
        // Kind 4 uses drawOverlay, which draws the cleared focus ring (nothing) and then the
        // trail, so that count is the trail's.
        final int[] drawn = new int[5];
        for (int kind = 0; kind < drawn.length; ++kind) {
            // A fresh image for each kind keeps the counts apart.
            final Image image = Image.createImage(176, 176);
            final Graphics graphics = image.getGraphics();
            graphics.setColor(EffectsTest.BLACK);
            graphics.fillRect(0, 0, 176, 176);
            switch (kind) {
                case 0: Effects.drawDust(graphics); break;
                case 1: Effects.drawParticles(graphics); break;
                case 2: Effects.drawBursts(graphics); break;
                case 3: Effects.drawBoosts(graphics); break;
                default: Effects.drawOverlay(graphics); break;
            }
            // Pieces fade towards the sky colour, never to black, so a piece stops counting only
            // when its life ends and draw skips it.
            drawn[kind] = 176 * 176 - Host.count(image, EffectsTest.BLACK);
        }
        return drawn;
    }

    @Test
    public void whatIsSpawnedIsDrawnUntilTheEndOfItsLife() {
        final int x = RacingGame.cameraX;
        final int y = RacingGame.cameraY;
        Effects.spawnDust(x, y, 10);
        Effects.spawnParticles(x, y, 3, 0);
        Effects.spawnParticles(x, y, 3, 2);
        // A spread of 1024 is a full turn. Kind 1 picks the second burst colour.
        Effects.spawnBurst(x, y, 1024, 0, 1);
        Effects.spawnBoost(x, y, 6000);
        // With 40 ms the trail point lives 8 * 40 = 320 ms.
        Effects.spawnTrail(x, y, 3, 40);
        final int[] spawned = this.drawn();
        for (int kind = 0; kind < spawned.length; ++kind) {
            assertTrue("kind " + kind, spawned[kind] > 0);
        }
        // At 300 ms every piece is still alive, the shortest life being the trail's 320 ms.
        this.update(300);
        final int[] later = this.drawn();
        for (int kind = 0; kind < later.length; ++kind) {
            assertTrue("kind " + kind, later[kind] > 0);
        }
        // 1300 ms in all is past the longest life, the burst's 1000 ms.
        this.update(1000);
        final int[] gone = this.drawn();
        for (int kind = 0; kind < gone.length; ++kind) {
            assertEquals("kind " + kind, 0, gone[kind]);
        }
    }

    @Test
    public void focusKeepsItsStrengthWhenMovedAndFadesToNothing() {
        final int x = RacingGame.cameraX;
        final int y = RacingGame.cameraY;
        Effects.setFocus(x, y, 3000, 1);
        // Strength -1 moves the point 2560 world units (10 after the 8 fraction bits) and keeps
        // strength 3000 and mode 1, the red ring.
        Effects.setFocus(x + 2560, y, -1, 0);
        // 3000 - 4 * 100 leaves 2600, so the ring is still drawn in red.
        Effects.updateFocus(100);
        final Image image = Image.createImage(176, 176);
        Effects.drawOverlay(image.getGraphics());
        assertTrue(Host.count(image, 0xFF0000) > 0);
        // 2600 - 4 * 650 reaches 0, so drawOverlay skips the ring.
        Effects.updateFocus(650);
        final Image faded = Image.createImage(176, 176);
        Effects.drawOverlay(faded.getGraphics());
        assertEquals(0, Host.count(faded, 0xFF0000));
    }
}
