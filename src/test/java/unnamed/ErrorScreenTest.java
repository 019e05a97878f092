package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import worms2008.NovusMidlet;

/** Job 17: an exception while updating a worm shows the error screen; the right soft key ends the game. */
public class ErrorScreenTest {

    @Test
    public void job17_aWormUpdateErrorShowsItsCodeAndTheRightSoftKeyEnds() {
        Game.boot();
        Game.newMatch(2);
        // An owner of 9 makes the next worm update throw ArrayIndexOutOfBoundsException.
        TileGrid.slotOwner[1] = 9;
        Game.await("error screen", () -> WormsCanvas.state == 7, 5000);
        // The low byte holds the stage and the next byte holds the lane, so stage 3 of lane 1 is 3
        // + 256 = 259.
        assertEquals("stage 3 of lane 1", 3 + (1 << 8), WormsCanvas.errorCode & 0xffff);
        assertEquals(ArrayIndexOutOfBoundsException.class, WormsCanvas.lastError.getClass());
        // the update that failed may still take the first press for its match: the screen shows from the next frame
        for (int tries = 0; WormsCanvas.running && tries < 5; tries++) {
            // This makes at most five presses, and it stops as soon as the game has ended.
            Game.press(Game.RIGHT_SOFT);
        }
        Game.await("the game ends", () -> NovusMidlet.instance == null, 5000);
        assertFalse(WormsCanvas.running);
    }
}
