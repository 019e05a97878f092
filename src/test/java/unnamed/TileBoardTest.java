/*
 * Calls TileBoard's shot code directly in a paused match: traces through the map, worm hits,
 * weapon counts, the weapon panel's take, the wind's push and cluster bursts. Each test sets the
 * fields it needs, such as the shooting team, the panel cursor or the match state, and runs single
 * updates by hand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Shots: the terrain trace, hitting worms, weapon counts, the panel's take and the wind. */
public class TileBoardTest {
    private static final TileBoard board = WormsCanvas.tileBoard;
    private static TileGrid grid;

    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    /**
     * A fresh paused match for each test, since the tests change worms, counts and the map.
     */
    @Before
    public void pause() {
        grid = Game.pausedMatch();
    }

    @Test
    public void findPathReportsAnAirPointBeforeTheGround() {
        int[] ground = Game.surface(40);
        int x = ground[0];
        int top = ground[1];
        // Straight down from row 0 to 5 rows into the ground, the trace reports the last air point
        // above the top.
        assertTrue(board.findPath(x, 0, x, top + 5));
        assertEquals(x, board.resultX);
        assertTrue("above the ground", board.resultY < top);
        assertFalse("a trace through air alone hits nothing", board.findPath(x, 0, x, top - 2));
        assertTrue("a trace that starts in the ground finds the air above", board.findPath(x, top + 1, x, top + 1));
        assertEquals(1, Landscape.getCell(board.resultX, board.resultY));
        // Row 130 is past the map's 128 rows, so the trace stops on row 127.
        assertTrue("the bottom of the map stops everything", board.findPath(x, 0, x, 130));
        assertEquals(127, board.resultY);

        ground = Game.surface(40);
        // Moves right until exactly one of these four cells is air; (ground[0] - 10, 0) is where
        // the slanted trace starts.
        while (Landscape.getCell(ground[0] - 1, ground[1] + 1) + Landscape.getCell(ground[0] - 1, ground[1] + 2)
                + Landscape.getCell(ground[0], ground[1] + 2) + Landscape.getCell(ground[0] - 10, 0) != 1) {
            ground = Game.surface(ground[0] + 1);
        }
        assertTrue(board.findPath(ground[0] - 10, 0, ground[0], ground[1] + 3));
        assertEquals("a slanted trace ends on the last air", 1, Landscape.getCell(board.resultX, board.resultY));
        // A product of 0 means the result touches ground to its right, below it or diagonally
        // below right.
        assertEquals(0, Landscape.getCell(board.resultX + 1, board.resultY + 1)
                * Landscape.getCell(board.resultX + 1, board.resultY) * Landscape.getCell(board.resultX, board.resultY + 1));
    }

    @Test
    public void hitTestStopsAShellOnAnyLivingWormIncludingTeam0sFirst() {
        board.actionType = 2;
        // Worms stand 40 apart from x 20 to 220 on row 40; team 0 holds the first three.
        for (int i = 0; i < 6; i++) {
            grid.cells[i / 3][i % 3][0] = 20 + 40 * i;
            grid.cells[i / 3][i % 3][1] = 40;
        }
        // (20, 35) is 5 above team 0's first worm, and (20, 10) is 30 above it.
        assertTrue(board.hitTest(20, 35));
        assertTrue(board.hitTest(220, 35));
        grid.cells[1][2][4] = -100000;
        assertFalse("a dead worm lets the shell through", board.hitTest(220, 35));
        assertFalse(board.hitTest(20, 10));
    }

    @Test
    public void launchShotSpendsTheShootingTeamsWeaponOnly() {
        grid.selLane = 0;
        // Both teams start with one of weapon 1; only the shooting team's count drops.
        board.launchShot(1, 100, 10, 3072, 20);
        assertEquals(0, TileBoard.counts[0][1][0]);
        assertEquals(1, TileBoard.counts[1][1][0]);
        board.launchShot(2, 100, 10, 3072, 20);
        board.launchShot(2, 100, 10, 3072, 20);
        assertNotEquals("the bazooka never runs out", 0, TileBoard.counts[0][2][0]);
        // Cleared again before the assert, so a failure cannot leave time frozen for later tests.
        GameCanvas.timeFrozen = true;
        board.launchShot(5, 100, 10, 3072, 20);
        GameCanvas.timeFrozen = false;
        assertEquals("no shot while the time is frozen", 1, TileBoard.counts[0][5][0]);
    }

    @Test
    public void thePanelTakesOnlyAWeaponTheTeamStillHas() {
        grid.selLane = 0;
        TileBoard.counts[0][1][0] = 0;
        // Phase 2 is the open panel, and the cursor sits on column 0, row 1, which holds weapon 1.
        TileBoard.phase = 2;
        board.cursorCol = 0;
        board.cursorRow = 1;
        TileBoard.locked = true;
        WormsCanvas.gameCanvas.update();
        assertEquals("an empty slot is not taken", 2, TileBoard.phase);
        TileBoard.counts[0][1][0] = 1;
        TileBoard.locked = true;
        WormsCanvas.gameCanvas.update();
        assertEquals(3, TileBoard.phase);
        assertEquals(1, board.nextShot());
    }

    @Test
    public void theWindPushesTheBazookaButNotTheGrenade() {
        GameCanvas game = WormsCanvas.gameCanvas;
        game.setMeterValue(500);
        assertEquals("the wind is at most 100", 100, game.meterValue);
        board.launchShot(2, 128, 5, 3072, 0);
        game.state = 2;
        game.update();
        // One frame adds the wind, 100, shifted left by 9: 51200.
        assertEquals(100 << 9, board.offsetX);
        board.launchShot(1, 128, 5, 3072, 0);
        game.state = 2;
        game.update();
        assertEquals(0, board.offsetX);
    }

    @Test
    public void everyClusterBombBurstsIntoFragmentsWhereItsTimeRunsOut() {
        GameCanvas game = WormsCanvas.gameCanvas;
        for (int x = 100; x <= 140; x += 40) {
            board.launchShot(5, x, 5, 3072, 0);
            // A lifetime of 0 makes the bomb burst in the next update, at x 100 and then at 140.
            board.lifeTime = 0;
            game.state = 2;
            game.update();
            assertTrue(board.dirty);
            assertEquals("burst where the bomb was", x, board.stage);
            assertTrue(board.history[0][4] > 0);
        }
    }
}
