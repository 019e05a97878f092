/*
 * Works the main menu, options, about, help and the interruption page by key presses, returning to
 * the main menu first so each test starts on the same page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import worms2008.NovusMidlet;

/** Jobs 3, 12, 13 and 16 in the menus. */
public class MenuTest {
    private static final MenuScreen menu = WormsCanvas.menuScreen;

    @BeforeClass
    public static void boot() {
        Game.boot();
    }

    /**
     * Presses '8' until the item is selected, then '5'; the menu wraps, so any of the six items is
     * reached.
     */
    private static void select(int item) {
        Game.toMainMenu();
        while (menu.selectedItem != item) {
            Game.press('8');
        }
        Game.press('5');
    }

    @Test
    public void job03_mainMenuMovesWrapsAndSelects() {
        Game.toMainMenu();
        assertEquals(6, menu.sectionItems[0].length);
        Game.press('2');
        assertEquals("2 wraps to Exit", 5, menu.selectedItem);
        Game.press('8');
        assertEquals("8 wraps to 1 Player", 0, menu.selectedItem);
        // Two '8' presses from 1 Player select item 2, and the left soft key opens it as '5' does
        // in select.
        Game.press('8');
        Game.press('8');
        Game.press(Game.LEFT_SOFT);
        Game.await("options page", () -> menu.section == 1, 2000);
    }

    @Test
    public void job12_optionsToggleTheMusic() {
        select(2);
        Game.await("options page", () -> menu.section == 1, 2000);
        boolean before = MenuScreen.musicOn;
        Game.press('5');
        assertEquals(!before, MenuScreen.musicOn);
        // The second '5' waits until holdFrames, set by the first toggle, is back at 0, so it
        // flips the music back.
        Game.await("the toggle's pause", () -> menu.holdFrames == 0, 5000);
        Game.press('5');
        assertEquals(before, MenuScreen.musicOn);
        Game.press(Game.RIGHT_SOFT);
        Game.await("main menu", () -> menu.section == 0, 2000);
    }

    @Test
    public void job13_aboutShowsTheVersionAndHelpScrolls() {
        select(3);
        Game.await("about page", () -> menu.section == 2, 2000);
        assertEquals("1.0.0", NovusMidlet.version);
        Game.press(Game.RIGHT_SOFT);
        Game.await("main menu", () -> menu.section == 0, 2000);

        select(4);
        Game.await("help page", () -> menu.section == 3, 2000);
        Game.press('8');
        // scrollOffset is a private static of ScrollList, read by reflection; '8' moves it below 0
        // and one '2' brings it back to exactly 0.
        int scrolled = (Integer) Game.field(ScrollList.class, null, "scrollOffset");
        assertTrue("8 scrolls the help text up", scrolled < 0);
        Game.press('2');
        assertEquals(0, Game.field(ScrollList.class, null, "scrollOffset"));
        Game.press(Game.RIGHT_SOFT);
        Game.await("main menu", () -> menu.section == 0, 2000);
    }

    @Test
    public void job16_interruptionInTheMenusShowsPage8ThenReturns() {
        select(2);
        Game.await("options page", () -> menu.section == 1, 2000);
        // hideNotify stands for an interruption: the menu switches to page 8, keeps the options
        // page in resumeSection and sets no pending resume; the left soft key goes back to it.
        Game.canvas.hideNotify();
        Game.await("page 8", () -> menu.section == 8, 2000);
        assertEquals(1, menu.resumeSection);
        assertFalse(WormsCanvas.resumePending);
        Game.press(Game.LEFT_SOFT);
        Game.await("the page before", () -> menu.section == 1, 2000);
    }
}
