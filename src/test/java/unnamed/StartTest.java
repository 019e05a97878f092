/*
 * Walks from the language screen through the music question and loading into the main menu,
 * choosing French with music on, then checks the loaded texts.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 1 and 2: the language screen, the music question and the loading screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * job02 goes on from the music question job01 leaves open, so name order must run job01 first;
     * only job01 starts the MIDlet.
     */
    @Test
    public void job01_languageScreenListsFiveLanguagesAndConfirms() {
        Game.start();
        MenuScreen menu = WormsCanvas.menuScreen;
        assertArrayEquals(new String[] {"English", "Français", "Italiano", "Deutsch", "Español"},
                (String[]) Game.field(MenuScreen.class, menu, "languageNames"));
        Game.press('2');
        assertEquals("2 wraps to the last language", 4, MenuScreen.selected);
        // From the last language, two '8' presses wrap to 0 and stop on 1, Français.
        Game.press('8');
        Game.press('8');
        assertEquals(1, MenuScreen.selected);
        Game.press(Game.LEFT_SOFT);
        Game.await("music question", () -> menu.menuState == 1, 5000);
    }

    @Test
    public void job02_musicOnThenLoadingOpensTheMenuInTheChosenLanguage() {
        // The left soft key answers yes to the music question, so musicOn is true.
        Game.press(Game.LEFT_SOFT);
        Game.await("loading screen", () -> WormsCanvas.state == 4, 5000);
        assertTrue(MenuScreen.musicOn);
        Game.await("main menu", () -> WormsCanvas.state == 1, 60000);
        assertEquals(65536, Landscape.sinTable[1023], 16);
        assertEquals("french.mbg", WormsCanvas.textRenderer.textFileNames[WormsCanvas.textRenderer.languageIndex]);
        assertEquals("1 joueur", Game.text(12));
        assertEquals("Quitter", Game.text(17));
    }
}
