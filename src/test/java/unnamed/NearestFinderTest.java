/*
 * Places the six worms of a paused match by hand and checks which one findTarget reports for team
 * 0 at (100, 50).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The CPU's target: the nearest living worm of another team beyond a least distance. */
public class NearestFinderTest {

    @Test
    public void findsTheNearestLivingEnemyBeyondTheLeastDistance() {
        Game.boot();
        TileGrid grid = Game.pausedMatch();
        // Team 0 stands at x 101 and 300, team 1 at 110, 130 and 200, all on row 50.
        int[][] at = {{101, 50}, {300, 50}, {300, 50}, {110, 50}, {130, 50}, {200, 50}};
        for (int i = 0; i < 6; i++) {
            int[] worm = grid.cells[i / 3][i % 3];
            worm[0] = at[i][0];
            worm[1] = at[i][1];
        }
        NearestFinder finder = WormsCanvas.nearestFinder;
        assertTrue(finder.findTarget(100, 50, 0, 10));
        assertEquals("its own team is not a target", 110, finder.foundX);
        // With 1024, the enemies 10 and 30 away are passed over while the one 100 away is taken,
        // so the least distance is not counted in pixels.
        assertTrue(finder.findTarget(100, 50, 0, 1024));
        assertEquals("closer than the least distance", 200, finder.foundX);
        grid.cells[1][1][4] = -1;
        grid.cells[1][0][4] = -100000;
        assertTrue(finder.findTarget(100, 50, 0, 10));
        assertEquals("the dead are not targets", 200, finder.foundX);
        grid.cells[1][2][4] = -1;
        assertFalse(finder.findTarget(100, 50, 0, 10));
    }
}
