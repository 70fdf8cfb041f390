import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        final StringBuffer states = new StringBuffer();
        int state = 0;
        for (int frame = 0; frame < 2000 && state != -1; ++frame) {
            final int previous = state;
            state = this.canvas.step(40, 0);
            if (state != previous) {
                states.append(' ').append(state);
            }
        }
        assertEquals(" 1 3 5 7 -1", states.toString());
    }

    @Test
    public void fireKeyTurnsTheVehicleBackwards() {
        while (this.canvas.step(40, 0) != 3) {
        }
        final int heading = RacingGame.objectData[Host.body() + 4];
        for (int frame = 0; frame < 5; ++frame) {
            this.canvas.step(40, 0x100);
        }
        assertTrue(RacingGame.objectData[Host.body() + 5] < 0);
        assertTrue(RacingGame.objectData[Host.body() + 4] < heading);
    }

    @Test
    public void badLandingsCostEnergyUnlessNoDamageIsSet() {
        final int full = RacingGame.objectData[Host.body() + 12];
        for (int frame = 0; frame < 300; ++frame) {
            this.canvas.step(40, 0);
        }
        assertTrue(RacingGame.objectData[Host.body() + 12] < full);
        DCJump.noDamage = true;
        this.canvas.start();
        for (int frame = 0; frame < 300; ++frame) {
            this.canvas.step(40, 0);
        }
        assertEquals(full, RacingGame.objectData[Host.body() + 12]);
        assertEquals(3, RacingGame.state);
    }
}
