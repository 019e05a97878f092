/*
 * Moves the worms of a paused match by hand and runs TileGrid's updates directly to check blast
 * damage, landings, drowning, tombstones and turn handover. As these tests use a worm's slots, 0
 * and 1 are x and y, 4 its health, 13 its pending damage, and 5 and 6 its speeds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The worms: blast damage, falls, water, death, and handing the turn on until the game is over. */
public class TileGridTest {
    private static TileGrid grid;

    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    /** A paused match whose six worms stand far apart, with no damage pending. */
    @Before
    public void pause() {
        grid = Game.pausedMatch();
        for (int lane = 0; lane < 2; lane++) {
            for (int cell = 0; cell < 3; cell++) {
                // Lane 0 stands at x 20, 100 and 180 and lane 1 at 60, 140 and 220, all on row 20,
                // 40 apart.
                place(grid.cells[lane][cell], 20 + 80 * cell + 40 * lane, 20);
                grid.cells[lane][cell][13] = 0;
            }
        }
    }

    private static void place(int[] worm, int x, int y) {
        worm[0] = x;
        worm[1] = y;
        worm[5] = 0;
        worm[6] = 0;
    }

    /** Runs the turn's end: the next update hands the turn on. */
    private static void endTurn() {
        grid.phaseTimer = 2;
        grid.update();
        grid.update();
    }

    @Test
    public void aBlastHurtsAndThrowsTheWormsInItsReachOnly() {
        int[] centre = grid.cells[0][0];
        int[] ring = grid.cells[1][0];
        int[] far = grid.cells[0][1];
        // The ring worm stands 20 right of the centre worm; the far worm is 80 away at x 100.
        place(ring, centre[0] + 20, centre[1]);
        grid.updateAim(centre[0], centre[1], 16);
        assertTrue("full damage at the centre: " + centre[13], centre[13] <= -32 && centre[13] >= -36);
        assertEquals(4, centre[9]);
        assertTrue(centre[5] < 0 || centre[5] > 0);
        assertTrue("less in the outer ring: " + ring[13], ring[13] <= -8 && ring[13] >= -12);
        // Pushed right, since it stands right of the blast.
        assertTrue("thrown away from the blast", ring[5] > 0);
        assertEquals(0, far[13]);
        assertEquals(0, far[9]);
    }

    @Test
    public void aHardLandingHurtsASoftOneDoesNot() {
        int[] hard = grid.cells[1][1];
        int[] soft = grid.cells[1][2];
        int[] ground = Game.surface(10);
        place(hard, ground[0], ground[1] - 20);
        // The hard lander falls at 30 from 20 above the ground, the soft one at 4 from 5 above.
        hard[6] = 30;
        int[] ground2 = Game.surface(ground[0] + 10);
        place(soft, ground2[0], ground2[1] - 5);
        soft[6] = 4;
        grid.update();
        assertEquals(-32, hard[13]);
        assertEquals("stopped", 0, hard[6]);
        for (int i = 0; i < 30; i++) {
            grid.update();
        }
        // Row top - 1 is the last air above the surface, and the 30 updates add no second damage.
        assertEquals("down on the ground", ground[1] - 1, hard[1]);
        assertEquals(-32, hard[13]);
        assertEquals(ground2[1] - 1, soft[1]);
        assertEquals(0, soft[13]);
    }

    @Test
    public void waterDrownsAWormAndADeadWormBecomesATombstone() {
        int[] swimmer = grid.cells[0][1];
        for (int y = 0; y < 128; y++) {
            // Carves columns 28 to 32 through every row, since drawSpan stops before its right
            // end, so the swimmer has no ground under it.
            Landscape.drawSpan(28, 33, y);
        }
        place(swimmer, 30, GameCanvas.waterLevel - 1);
        int[] dead = grid.cells[1][1];
        dead[4] = -1;
        grid.update();
        assertEquals(8, swimmer[9]);
        assertTrue(swimmer[4] < 0);
        assertEquals(8, dead[9]);
        assertEquals(WormsCanvas.tombstoneImageId, dead[7]);
    }

    @Test
    public void theTurnPassesToTheOtherTeamsNextLivingWorm() {
        grid.selLane = 0;
        grid.selCell = 0;
        grid.cells[1][1][4] = -100000;
        endTurn();
        assertEquals(1, grid.selLane);
        // Team 1's worm 1 is dead, so the turn passes over it to worm 2.
        assertEquals("the dead worm is skipped", 2, grid.selCell);
    }

    @Test
    public void theGameIsOverWhenOneTeamIsLeftAndADrawWhenNoneIs() {
        for (int cell = 0; cell < 3; cell++) {
            grid.cells[1][cell][4] = -100000;
        }
        endTurn();
        // State 4 ends the match; hasTarget stays false with one team left and is true when none
        // is.
        assertEquals(4, WormsCanvas.gameCanvas.state);
        assertFalse(WormsCanvas.gameCanvas.hasTarget);
        assertEquals("the camera goes to team 0", 0, WormsCanvas.gameCanvas.targetCol);

        grid = Game.pausedMatch();
        for (int lane = 0; lane < 2; lane++) {
            for (int cell = 0; cell < 3; cell++) {
                grid.cells[lane][cell][4] = -100000;
            }
        }
        endTurn();
        assertEquals(4, WormsCanvas.gameCanvas.state);
        assertTrue("a draw", WormsCanvas.gameCanvas.hasTarget);
    }
}
