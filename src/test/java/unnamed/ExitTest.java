/*
 * Opens the exit page from the main menu twice: the right soft key backs out to the main menu, and
 * the left soft key ends the MIDlet and its game loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import worms2008.NovusMidlet;

/** Job 14: Exit asks "Are you sure?"; back returns, the left soft key ends the MIDlet. */
public class ExitTest {

    @Test
    public void job14_exitAsksThenEndsTheMidlet() {
        Game.boot();
        MenuScreen menu = WormsCanvas.menuScreen;
        // From 1 Player, '2' wraps up to Exit, the last item, and '5' opens it.
        Game.press('2');
        Game.press('5');
        Game.await("exit page", () -> menu.section == 6, 2000);
        Game.press(Game.RIGHT_SOFT);
        Game.await("main menu", () -> menu.section == 0, 2000);
        // Backing out leaves the selection on 1 Player, so the same keys reach Exit again.
        assertEquals(0, menu.selectedItem);
        Game.press('2');
        Game.press('5');
        Game.await("exit page", () -> menu.section == 6, 2000);
        Game.press(Game.LEFT_SOFT);
        Game.await("MIDlet destroyed", () -> NovusMidlet.instance == null, 5000);
        assertFalse(WormsCanvas.running);
        assertNull(WormsCanvas.gameThread);
    }
}
