/*
 * Checks Sprite's frame timing on animation 0 of resource 131195, a sprite that does not repeat.
 * Then it checks the energy bar that RacingGame.render draws at 100, 60 and 30 percent of
 * maxEnergy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
    @Test
    public void updateAdvancesFramesByTheirDurationsAndHoldsTheLastAfterOnePass() {
        Host.setUp();
        final Sprite countdown = new Sprite(Sprite.loadData(131195), false);
        countdown.setAnimation(0);
        final int first = countdown.getFrameOffset();
        countdown.update(249);
        // After 249 ms the first frame still shows, so its duration is above 249.
        assertEquals(first, countdown.getFrameOffset());
        countdown.update(252);
        // After 501 ms in all, two frames are done.
        assertEquals(first + 2 * 6, countdown.getFrameOffset());
        // 3000 ms in all finishes one pass. The sprite holds frame 11, the last, and loopCount
        // becomes 1.
        countdown.update(2499);
        assertEquals(1, countdown.loopCount);
        assertEquals(first + 11 * 6, countdown.getFrameOffset());
        // With loopCount above 0 a sprite that does not repeat returns at once, so nothing
        // changes.
        countdown.update(1000);
        assertEquals(1, countdown.loopCount);
        assertEquals(first + 11 * 6, countdown.getFrameOffset());
    }

    @Test
    public void hudBarShortensAsEnergyFallsAndChangesColourAtThirtyPercent() {
        Host.setUp();
        new RaceCanvas(null, RaceCanvas.RIDE).start();
        final int bar = 0x40E040;
        final int low = 0xE04040;
        final int[] energies = { 100, 60, 30 };
        final int[] bars = new int[energies.length];
        final int[] lows = new int[energies.length];
        for (int i = 0; i < energies.length; ++i) {
            // Energy is field +12 of the player's object, set here to a share of maxEnergy.
            RacingGame.objectData[Host.body() + 12] = RacingGame.maxEnergy * energies[i] / 100;
            final Image image = Image.createImage(176, 176);
            RacingGame.render(image.getGraphics());
            bars[i] = Host.count(image, bar);
            lows[i] = Host.count(image, low);
        }
        assertTrue(bars[0] > bars[1] && bars[1] > 0);
        // Only at 30 percent is the bar drawn in the low colour, and then none is green.
        assertEquals(0, lows[0] + lows[1] + bars[2]);
        // The low bar's pixels are about 30 percent of the full bar's, within 8 pixels.
        assertEquals(bars[0] * 30 / 100, lows[2], 8);
    }
}
