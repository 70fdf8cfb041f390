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

    /** rides a started run for frames of 40 ms or until it ends; its last state */
    private static int ride(final RaceCanvas canvas, final int frames) {
        int state = 0;
        for (int frame = 0; frame < frames && state != -1; ++frame) {
            state = canvas.step(40, 0);
        }
        return state;
    }

    @Test
    public void raceEndsWithThePlayersPlaceAmongThreeOpponents() {
        final RaceCanvas canvas = new RaceCanvas(null, RaceCanvas.RACE);
        canvas.start();
        assertEquals(-1, MenuTest.ride(canvas, 3000));
        assertEquals(3, RacingGame.getTrackPositions().length);
        assertTrue(RacingGame.racePosition >= 1 && RacingGame.racePosition <= 4);
    }

    @Test
    public void ghostRunStoresItsReplayAndTheNextGhostRidesIt() {
        final RaceCanvas first = new RaceCanvas(null, RaceCanvas.GHOST);
        first.start();
        assertEquals(0, RacingGame.getTrackPositions().length);
        MenuTest.ride(first, 200);
        final int reached = RacingGame.getPlayerPosition();
        assertEquals(-1, MenuTest.ride(first, 3000));
        assertTrue(DCJump.loadGhost() != null);
        final RaceCanvas second = new RaceCanvas(null, RaceCanvas.GHOST);
        second.start();
        assertEquals(1, RacingGame.getTrackPositions().length);
        MenuTest.ride(second, 200);
        assertEquals(reached, RacingGame.getTrackPositions()[0]);
    }

    @Test
    public void cutShortOrEmptyReplayGivesARunWithNoGhost() {
        final RaceCanvas first = new RaceCanvas(null, RaceCanvas.GHOST);
        first.start();
        MenuTest.ride(first, 3000);
        final byte[] replay = DCJump.loadGhost();
        final byte[][] broken = { new byte[replay.length / 2], new byte[0] };
        System.arraycopy(replay, 0, broken[0], 0, broken[0].length);
        for (int i = 0; i < broken.length; ++i) {
            DCJump.saveGhost(broken[i]);
            final RaceCanvas canvas = new RaceCanvas(null, RaceCanvas.GHOST);
            canvas.start();
            assertEquals(0, RacingGame.getTrackPositions().length);
            assertEquals(3, MenuTest.ride(canvas, 100));
        }
    }

    @Test
    public void tutorialReachesTheLandingStepAfterTheTakeOff() {
        final RaceCanvas canvas = new RaceCanvas(null, RaceCanvas.TUTORIAL);
        canvas.start();
        assertEquals(10, RacingGame.state);
        final StringBuffer states = new StringBuffer();
        int state = 10;
        for (int frame = 0; frame < 500 && state != 15; ++frame) {
            final int previous = state;
            state = canvas.step(40, 0);
            if (state != previous) {
                states.append(' ').append(state);
            }
        }
        assertEquals(" 11 12 14 15", states.toString());
    }
}
