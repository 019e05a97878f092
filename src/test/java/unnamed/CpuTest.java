/*
 * Plays team 0's turn in a 1 Player match, then waits up to 20 seconds each for the CPU to aim,
 * charge and fire for team 1, and for team 0's turn to come back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: in a match of 1 Player the CPU plays team 1. */
public class CpuTest {

    @Test
    public void job04_theCpuAimsChargesAndFiresForTeam1() {
        Game.boot();
        TileGrid grid = Game.newMatch(1);
        Game.takeWeapon(3, 0);
        Game.awaitTurnOf(1);
        Game.await("the CPU aiming", () -> grid.aiming, 20000);
        Game.await("the CPU charging", () -> WormsCanvas.gameCanvas.charging, 20000);
        Game.await("the CPU's shot", () -> WormsCanvas.gameCanvas.state == 2, 20000);
        assertEquals(2, WormsCanvas.tileBoard.actionType);
        Game.awaitTurnOf(0);
    }
}
