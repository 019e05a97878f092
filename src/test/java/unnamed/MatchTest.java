package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 5 to 11, 15 and 16 in a match of 2 Players. */
public class MatchTest {
    /**
     * These are read once, so the tests expect the game to keep the same canvas and board objects
     * across matches.
     */
    private static final GameCanvas game = WormsCanvas.gameCanvas;
    private static final TileBoard board = WormsCanvas.tileBoard;

    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    private static int[] current(TileGrid grid) {
        // This is the worm whose turn it is: the current team's lane and the selected cell.
        return grid.cells[grid.selLane][grid.selCell];
    }

    /** Waits until the worm whose turn it is stands still (a worm that fell in the water hands the turn on). */
    private static void awaitPlayable(TileGrid grid) {
        // Field 9 is 1 during a jump and 8 for a tombstone. A worm at rest has 0 in fields 9, 5
        // and 6.
        Game.await("a worm at rest to play", () -> game.state == 1 && grid.phaseTimer == 0 && current(grid)[9] == 0
                && current(grid)[5] == 0 && current(grid)[6] == 0, 15000);
    }

    @Test
    public void job05_twoPlayersTakeAlternateTurnsFromTheKeys() {
        TileGrid grid = Game.newMatch(2);
        // Taking the weapon at column 3, row 0 uses up team 0's turn, so team 1 then plays from
        // the keys.
        Game.takeWeapon(3, 0);
        Game.awaitTurnOf(1);
        // Field 2 is the facing: it becomes 1 after the key 4 and 0 after the key 6.
        Game.holdUntil('4', "team 1 turning left from the keys", () -> current(grid)[2] == 1, 2000);
        Game.holdUntil('6', "team 1 turning right", () -> current(grid)[2] == 0, 2000);
        Game.takeWeapon(3, 0);
        Game.awaitTurnOf(0);
    }

    @Test
    public void job06_levelBuildCarvesTheMapAndDropsThreeWormsATeam() {
        TileGrid grid = Game.newMatch(2);
        assertTrue("the build page's bar ran", WormsCanvas.menuScreen.buildProgress >= 20);
        int solid = 0;
        for (int x = 0; x < 256; x++) {
            for (int y = 0; y < 128; y++) {
                // Cell 0 is ground. The count must leave both some ground and some air.
                solid += Landscape.getCell(x, y) == 0 ? 1 : 0;
            }
        }
        // There must be at least 1000 cells of each kind out of 32768.
        assertTrue("terrain was carved: " + solid, solid > 1000 && solid < 256 * 128 - 1000);
        assertEquals(2, grid.laneCount);
        assertEquals(3, grid.cellsPerLane);
        for (int lane = 0; lane < 2; lane++) {
            for (int cell = 0; cell < 3; cell++) {
                int[] worm = grid.cells[lane][cell];
                // Every worm starts with 100 in field 4.
                assertEquals(100, worm[4]);
                // isInBounds holds for a ground cell, so the cell under each worm must be ground.
                assertTrue("worm " + lane + "/" + cell + " stands on the ground", TileGrid.isInBounds(worm[0], worm[1] + 1));
            }
            // Each team gets one grenade (slot 1) and a bazooka of -1, which never runs out. It
            // also gets the starting counts of slots 3 to 5.
            assertEquals(1, TileBoard.counts[lane][1][0]);
            assertEquals(-1, TileBoard.counts[lane][2][0]);
            assertEquals(2, TileBoard.counts[lane][3][0]);
            assertEquals(0, TileBoard.counts[lane][4][0]);
            assertEquals(1, TileBoard.counts[lane][5][0]);
        }
    }

    @Test
    public void job07_aTurnWalksJumpsAimsChargesFiresAndPasses() {
        TileGrid grid = Game.newMatch(2);
        // The turn clock starts at 60 seconds, and up to two may pass before this reads it.
        assertTrue(grid.getSecondsLeft() >= 58 && grid.getSecondsLeft() <= 60);
        int[] worm = current(grid);
        int x = worm[0];
        Game.holdUntil('4', "turning left", () -> worm[2] == 1, 2000);
        int left = worm[0];
        Game.holdUntil('6', "turning right", () -> worm[2] == 0, 2000);
        // Either press may have moved the worm, so the check allows a first press that only turns
        // it.
        assertTrue("the worm walked", left != x || worm[0] != left);
        awaitPlayable(grid);
        // The jump is read from whichever worm has the turn now.
        int[] jumper = current(grid);
        int y = jumper[1];
        // A jump shows as field 9 at 1 and a smaller y, since y grows downwards.
        Game.holdUntil('9', "a jump", () -> jumper[9] == 1 && jumper[1] < y, 1000);

        awaitPlayable(grid);
        int lane = grid.selLane;
        int angle = grid.aimAngle;
        // The key 2 raises the aim and turns aiming on.
        Game.press('2');
        assertTrue(grid.aiming);
        assertNotEquals(angle, grid.aimAngle);
        // Releasing 5 once the charge passes 12 fires the bazooka.
        Game.holdUntil('5', "charging", () -> game.charging && game.chargeLevel > 12, 3000);
        Game.await("bazooka fired", () -> game.state == 2, 2000);
        assertEquals(2, board.actionType);
        Game.awaitTurnOf(1 - lane);
        // The camera settles 66 pixels left of the worm it follows.
        Game.await("camera on the next worm", () -> game.cursorX == grid.getCurX() - 66, 2000);
    }

    @Test
    public void job08_weaponPanelTakesAWeaponCountedPerTeam() {
        TileGrid grid = Game.newMatch(2);
        Game.press(Game.LEFT_SOFT);
        Game.await("weapon panel", () -> TileBoard.phase == 2, 5000);
        // The cursor opens on the bazooka, which is action 2.
        assertEquals("bazooka first", 2, TileBoard.slotMap[board.cursorCol][board.cursorRow]);
        Game.press('8');
        Game.press('6');
        // Down then right lands on slot 7, the surrender, and left goes back to the grenade.
        assertEquals("surrender beside the grenade", 7, TileBoard.slotMap[board.cursorCol][board.cursorRow]);
        Game.press('4');
        Game.press('5');
        Game.await("panel closed", () -> TileBoard.phase == 0, 5000);
        // Field 11 holds the weapon taken, and 1 is the grenade.
        assertEquals("grenade taken", 1, current(grid)[11]);
        Game.press('2');
        Game.press('5');
        Game.await("grenade thrown", () -> game.state == 2 && board.actionType == 1, 3000);
        // Only team 0's grenade is spent; team 1 keeps its one.
        assertEquals(0, TileBoard.counts[0][1][0]);
        assertEquals(1, TileBoard.counts[1][1][0]);
    }

    @Test
    public void job09_selfDestructShowsTheDamageThenLeavesATombstoneAndACrater() {
        TileGrid grid = Game.newMatch(2);
        int[] worm = current(grid);
        int x = worm[0];
        int y = worm[1];
        Game.takeWeapon(2, 0);
        // Field 12 holds the damage shown, and field 13 is -500 while the damage shows.
        Game.await("damage shown", () -> worm[12] > 0 && worm[13] == -500, 5000);
        // Field 9 at 8 marks a tombstone, which is drawn with the image in field 7.
        Game.await("tombstone", () -> worm[9] == 8, 10000);
        assertEquals(WormsCanvas.tombstoneImageId, worm[7]);
        // Field 4 below 0 marks the worm dead.
        assertTrue(worm[4] < 0);
        Game.await("the ground under the worm blown away", () -> !TileGrid.isInBounds(x, y + 1), 2000);
        Game.awaitTurnOf(1);
        // Team 0's count of living worms drops from 3.
        assertTrue("team 0's bar lost a worm", grid.laneAlive[0] < 3);
    }

    @Test
    public void job10_surrenderEndsTheGameAndTheLeftSoftKeyReturnsToTheMenu() {
        TileGrid grid = Game.newMatch(2);
        // Slot 1, 1 is the surrender (job 8), so team 0 gives up.
        Game.takeWeapon(1, 1);
        Game.await("game over", () -> game.state == 4, 10000);
        // hasTarget being false means a single winner rather than a draw, and targetCol is the
        // winning team.
        assertFalse("one team is left, no draw", game.hasTarget);
        assertEquals(1, game.targetCol);
        // The private field targetRow names the surviving worm of team 1.
        int[] survivor = grid.cells[1][(Integer) Game.field(GameCanvas.class, game, "targetRow")];
        Game.await("camera on the survivor", () -> game.cursorX == survivor[0] - 66, 3000);
        Game.press(Game.LEFT_SOFT);
        Game.await("main menu", () -> WormsCanvas.state == 1 && WormsCanvas.menuScreen.section == 0, 3000);
    }

    @Test
    public void job11_pauseMenuContinuesOrQuitsAfterAskingTwice() {
        Game.newMatch(2);
        MenuScreen menu = WormsCanvas.menuScreen;
        Game.press(Game.RIGHT_SOFT);
        Game.await("pause menu", () -> WormsCanvas.state == 1 && menu.section == 4, 2000);
        // Pressing 5 on the first item continues the match.
        Game.press('5');
        Game.await("back in the match", () -> WormsCanvas.state == 2, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.await("pause menu", () -> WormsCanvas.state == 1 && menu.section == 4, 2000);
        Game.press('8');
        Game.press('5');
        Game.await("help", () -> menu.section == 3, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.await("pause menu", () -> menu.section == 4, 2000);
        // Moving up from the pause menu's selection reaches quit, which asks on page 7 before
        // leaving.
        Game.press('2');
        Game.press('5');
        Game.await("are you sure", () -> menu.section == 7, 2000);
        // The right soft key answers no and goes back to the pause menu.
        Game.press(Game.RIGHT_SOFT);
        Game.await("pause menu", () -> menu.section == 4, 2000);
        Game.press('2');
        Game.press('5');
        Game.await("are you sure", () -> menu.section == 7, 2000);
        // Only the second yes leaves: the left soft key on page 7 ends the match.
        Game.press(Game.LEFT_SOFT);
        Game.await("main menu", () -> menu.section == 0, 2000);
        assertEquals(1, WormsCanvas.state);
    }

    @Test
    public void job15_freeLookMovesTheCameraUntilKey1Again() {
        Game.newMatch(2);
        // The key 1 toggles free look, which is match state 0.
        Game.press('1');
        Game.await("free look", () -> game.state == 0, 2000);
        int x = game.cursorX;
        Game.press('6');
        // One press of 6 moves the camera at least 8 pixels right.
        assertTrue(game.cursorX >= x + 8);
        Game.press('1');
        Game.await("back to the worm", () -> game.state == 1, 2000);
    }

    @Test
    public void job16_interruptionDuringAMatchOpensThePauseMenu() {
        Game.newMatch(2);
        // This is called directly, as the host would call it on an interruption.
        Game.canvas.hideNotify();
        Game.await("pause menu", () -> WormsCanvas.state == 1 && WormsCanvas.menuScreen.section == 4, 2000);
        // No resume stays pending once the pause menu shows.
        assertFalse(WormsCanvas.resumePending);
        Game.press('5');
        Game.await("back in the match", () -> WormsCanvas.state == 2, 2000);
    }
}
