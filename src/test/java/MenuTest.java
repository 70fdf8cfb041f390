/*
 * Drives whole runs of the other modes through RaceCanvas. A race must end with three opponents
 * and a place from 1 to 4. A ghost run must store its replay, and the next ghost must follow it. A
 * broken replay must give a run with no ghost. The tutorial must step through its early states.
 * setUp deletes the "ghost" record store when loadGhost finds one, so each test starts with no
 * replay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
        if (DCJump.loadGhost() != null) {
            RecordStore.deleteRecordStore("ghost");
        }
    }

    @Test
    public void raceEndsWithThePlayersPlaceAmongThreeOpponents() {
        final RaceCanvas canvas = new RaceCanvas(null, RaceCanvas.RACE);
        canvas.start();
        // 3000 frames of 40 ms give the race 120 s of game time to end.
        assertEquals(-1, Host.ride(canvas, 3000));
        assertEquals(3, RacingGame.getTrackPositions().length);
        assertTrue(RacingGame.racePosition >= 1 && RacingGame.racePosition <= 4);
    }

    @Test
    public void ghostRunStoresItsReplayAndTheNextGhostRidesIt() {
        final RaceCanvas first = new RaceCanvas(null, RaceCanvas.GHOST);
        first.start();
        // With no stored replay the ghost run has no other rider.
        assertEquals(0, RacingGame.getTrackPositions().length);
        Host.ride(first, 200);
        // Where the player is after 200 frames with no keys held. The second run's ghost must be
        // at the same place after the same frames.
        final int reached = RacingGame.getPlayerPosition();
        assertEquals(-1, Host.ride(first, 3000));
        assertTrue(DCJump.loadGhost() != null);
        final RaceCanvas second = new RaceCanvas(null, RaceCanvas.GHOST);
        second.start();
        assertEquals(1, RacingGame.getTrackPositions().length);
        Host.ride(second, 200);
        assertEquals(reached, RacingGame.getTrackPositions()[0]);
    }

    @Test
    public void cutShortOrEmptyReplayGivesARunWithNoGhost() {
        final RaceCanvas first = new RaceCanvas(null, RaceCanvas.GHOST);
        first.start();
        Host.ride(first, 3000);
        final byte[] replay = DCJump.loadGhost();
        // Two broken replays: the first half of the stored bytes, and no bytes at all.
        final byte[][] broken = { new byte[replay.length / 2], new byte[0] };
        System.arraycopy(replay, 0, broken[0], 0, broken[0].length);
        for (int i = 0; i < broken.length; ++i) {
            DCJump.saveGhost(broken[i]);
            final RaceCanvas canvas = new RaceCanvas(null, RaceCanvas.GHOST);
            canvas.start();
            assertEquals(0, RacingGame.getTrackPositions().length);
            // After 100 frames the run is in state 3, as a plain ride is.
            assertEquals(3, Host.ride(canvas, 100));
        }
    }

    @Test
    public void tutorialReachesTheLandingStepAfterTheTakeOff() {
        final RaceCanvas canvas = new RaceCanvas(null, RaceCanvas.TUTORIAL);
        canvas.start();
        // start puts the tutorial at its first state, 10.
        assertEquals(10, RacingGame.state);
        // By RaceCanvas.STEPS, 11 and 12 show the first hint, and 14 and 15 the second.
        assertEquals(" 11 12 14 15", Host.states(canvas, 10, 15, 500));
    }
}
