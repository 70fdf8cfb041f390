/*
 * Checks a plain ride through RaceCanvas.step in 40 ms frames: its sequence of states, what the
 * fire key does, energy lost on bad landings, and the bounce on landing. Each test starts a fresh
 * ride. tearDown resets DCJump.noDamage, a static flag that would otherwise carry into later
 * tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.GameCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RideTest {
    private RaceCanvas canvas;

    @Before
    public void setUp() {
        Host.setUp();
        this.canvas = new RaceCanvas(null, RaceCanvas.RIDE);
        this.canvas.start();
    }

    @After
    public void tearDown() {
        DCJump.noDamage = false;
    }

    @Test
    public void plainRideCountsDownRidesThrowsTheRiderOffAndEnds() {
        assertEquals(" 1 3 5 7 -1", Host.states(this.canvas, 0, -1, 2000));
    }

    @Test
    public void fireKeyTurnsTheVehicleBackwards() {
        // Steps until state 3, the riding state. Nothing bounds this loop, so a ride that never
        // reaches 3 hangs the test.
        while (this.canvas.step(40, 0) != 3) {
        }
        // After five frames with fire held, field +5 must be below zero and field +4 below this
        // value.
        final int heading = RacingGame.objectData[Host.body() + 4];
        for (int frame = 0; frame < 5; ++frame) {
            this.canvas.step(40, GameCanvas.FIRE_PRESSED);
        }
        assertTrue(RacingGame.objectData[Host.body() + 5] < 0);
        assertTrue(RacingGame.objectData[Host.body() + 4] < heading);
    }

    @Test
    public void badLandingsCostEnergyUnlessNoDamageIsSet() {
        // Field +12 is the energy that SpriteTest sets from maxEnergy.
        final int full = RacingGame.objectData[Host.body() + 12];
        Host.ride(this.canvas, 300);
        assertTrue(RacingGame.objectData[Host.body() + 12] < full);
        DCJump.noDamage = true;
        // A second start begins a new ride, now with noDamage set. It must keep full energy for
        // 300 frames and still be riding.
        this.canvas.start();
        Host.ride(this.canvas, 300);
        assertEquals(full, RacingGame.objectData[Host.body() + 12]);
        assertEquals(3, RacingGame.state);
    }

    @Test
    public void landingBouncesTheVehicleBackOffTheRoad() {
        while (this.canvas.step(40, 0) != 3) {
        }
        // falling and rising hold field +3 on the frame before and the frame after. The loop stops
        // at the first frame where it turns from below zero to above.
        int falling = 0;
        int rising = RacingGame.objectData[Host.body() + 3];
        for (int frame = 0; frame < 500 && (falling >= 0 || rising <= 0); ++frame) {
            falling = rising;
            this.canvas.step(40, 0);
            rising = RacingGame.objectData[Host.body() + 3];
        }
        // The rebound must be more than half the fall, e.g. after -800 it must exceed 400.
        assertTrue(rising > -falling / 2);
    }
}
