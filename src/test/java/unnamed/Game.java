package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import worms2008.NovusMidlet;

/** Starts NovusMidlet in MicroEmulator's headless host, once a JVM, and presses the game's keys. */
final class Game {
    /**
     * These are the key codes the canvas takes for the left and right soft keys.
     */
    static final int LEFT_SOFT = -1;
    static final int RIGHT_SOFT = -4;

    /**
     * This is set once by start, and a value other than null means the MIDlet already runs in this
     * JVM.
     */
    static WormsCanvas canvas;

    /** Starts the MIDlet the way the host does and waits on its language screen. */
    static void start() {
        // Every test class calls this, but the MIDlet starts only once a JVM and later calls reuse
        // it.
        if (canvas != null) {
            return;
        }
        // The JAD file named by the system property jad supplies the MIDlet's properties.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", System.getProperty("jad"),
                "worms2008.NovusMidlet"});
        // State 6 alone is not enough, because the canvas is read through NovusMidlet.instance,
        // which must be set too.
        await("language screen", () -> WormsCanvas.state == 6 && NovusMidlet.instance != null, 20000);
        canvas = (WormsCanvas) Display.getDisplay(NovusMidlet.instance).getCurrent();
    }

    /** Starts the game in English with the music off and waits on the main menu. */
    static void boot() {
        start();
        // The first press confirms the default language and the second answers the music question.
        press('5');
        await("music question", () -> WormsCanvas.menuScreen.menuState == 1, 5000);
        press('5');
        // Loading can take long, so this waits up to 60 seconds.
        await("main menu", () -> WormsCanvas.state == 1, 60000);
    }

    /** Presses a key: a menu takes it by clearing its flag, a match reads it for as long as it is held. */
    static void press(int key) {
        canvas.keyPressed(key);
        long start = System.currentTimeMillis();
        long held;
        do {
            sleep(10);
            held = System.currentTimeMillis() - start;
        } while (held < 200 || held < 1000 && isDown(key));
        release(key);
    }

    private static boolean isDown(int key) {
        switch (key) {
            case '2':
                return WormsCanvas.keyUp;
            case '8':
                return WormsCanvas.keyDown;
            case '5':
                return WormsCanvas.keyFire;
            case LEFT_SOFT:
                return (Boolean) field(WormsCanvas.class, null, "softLeftHeld");
            case RIGHT_SOFT:
                return (Boolean) field(WormsCanvas.class, null, "softRightHeld");
            // Other keys have no flag to watch, so they are held only for the 200 ms minimum.
            default:
                return false;
        }
    }

    /** Presses a key, waits for what it should do, then lets it go. */
    static void holdUntil(int key, String what, BooleanSupplier condition, long timeoutMillis) {
        canvas.keyPressed(key);
        try {
            // The finally releases the key even when the wait fails, so the next test does not
            // start with it held.
            await(what, condition, timeoutMillis);
        } finally {
            release(key);
        }
    }

    private static void release(int key) {
        canvas.keyReleased(key);
        // This lets a frame see the release before the next press.
        sleep(120);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void await(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // The condition is checked before the deadline, so one that is already true passes even
        // with a zero timeout.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (" + describe() + ")");
            }
            sleep(20);
        }
    }

    /**
     * This builds a snapshot of the game's states that is added to timeout messages.
     */
    private static String describe() {
        TileGrid grid = WormsCanvas.tileGrid;
        return "state " + WormsCanvas.state + ", page " + WormsCanvas.menuScreen.section + ", match state "
                + WormsCanvas.gameCanvas.state + ", build " + WormsCanvas.gameCanvas.setupStep + ", turn " + grid.selLane
                + "/" + grid.selCell + ", phase timer " + grid.phaseTimer + ", panel " + TileBoard.phase;
    }

    /** Goes back to the main menu through the game's own pages. */
    static void toMainMenu() {
        MenuScreen menu = WormsCanvas.menuScreen;
        long end = System.currentTimeMillis() + 30000;
        // This allows 30 seconds in all. Each round presses one key that fits the current page,
        // then checks again.
        while (!(WormsCanvas.state == 1 && menu.section == 0)) {
            if (System.currentTimeMillis() > end) {
                fail("could not return to the main menu (" + describe() + ")");
            }
            if (WormsCanvas.state == 2) {
                // At game over (match state 4) the left soft key returns to the menu; otherwise
                // the right soft key opens the pause menu.
                press(WormsCanvas.gameCanvas.state == 4 ? LEFT_SOFT : RIGHT_SOFT);
            } else if (menu.section == 4) {
                // Item 3 of the pause menu quits the match, which leads to page 7.
                while (menu.selectedItem != 3) {
                    press('8');
                }
                press('5');
            } else if (menu.section == 7 || menu.section == 8) {
                // Pages 7 and 8 go on with the left soft key: page 7 confirms quitting and page 8
                // returns to the page before.
                press(LEFT_SOFT);
            } else if (menu.section != 5) {
                press(RIGHT_SOFT);
            }
            sleep(100);
        }
    }

    /** Starts a match of 1 or 2 players and waits until team 0's first turn can be played. */
    static TileGrid newMatch(int players) {
        toMainMenu();
        // Items 0 and 1 of the main menu are 1 Player and 2 Players.
        while (WormsCanvas.menuScreen.selectedItem != players - 1) {
            press('8');
        }
        press('5');
        // A phase timer of 0 marks the first turn as playable.
        await("the first turn", () -> WormsCanvas.state == 2 && WormsCanvas.gameCanvas.state == 1
                && WormsCanvas.tileGrid.phaseTimer == 0, 30000);
        return WormsCanvas.tileGrid;
    }

    /** A fresh match of 2 Players, left in the pause menu so that its worms, shells and map stand still. */
    static TileGrid pausedMatch() {
        TileGrid grid = newMatch(2);
        // In a match, the right soft key opens the pause menu.
        press(RIGHT_SOFT);
        // once the menu is drawn, the match's last frame is over and nothing moves the worms
        await("pause menu", () -> WormsCanvas.state == 1 && WormsCanvas.menuScreen.section == 4
                && !WormsCanvas.menuScreen.dirty, 3000);
        return grid;
    }

    /** Waits until the current turn is over and the next one can be played. */
    static void awaitTurnOf(int lane) {
        // Sixty seconds covers a shot's flight and the hand-over of the turn.
        await("the turn of team " + lane, () -> WormsCanvas.tileGrid.selLane == lane
                && WormsCanvas.gameCanvas.state == 1 && WormsCanvas.tileGrid.phaseTimer == 0, 60000);
    }

    /** Opens the weapon panel, moves to the slot at col, row and takes it. */
    static void takeWeapon(int col, int row) {
        TileBoard board = WormsCanvas.tileBoard;
        press(LEFT_SOFT);
        await("weapon panel", () -> TileBoard.phase == 2, 5000);
        while (board.cursorRow != row) {
            // This fails here, rather than pressing forever, if a press closed the panel.
            assertEquals("weapon panel open (" + describe() + ")", 2, TileBoard.phase);
            // The key 8 moves down a row and 6 moves right a column, rows first.
            press('8');
        }
        while (board.cursorCol != col) {
            assertEquals("weapon panel open (" + describe() + ")", 2, TileBoard.phase);
            press('6');
        }
        press('5');
        await("panel closed", () -> TileBoard.phase == 0, 5000);
    }

    /** The first column from x on whose ground starts under open sky between rows 30 and 100: {x, top}. */
    static int[] surface(int x) {
        // The map is 256 by 128 cells. Cell 1 is air, so the loop walks down through the air to
        // the ground's top.
        for (; x < 256; x++) {
            int top = 0;
            while (top < 128 && Landscape.getCell(x, top) == 1) {
                top++;
            }
            // Rows 30 to 99 keep the ground away from the top and the bottom of the map.
            if (top >= 30 && top < 100) {
                return new int[] {x, top};
            }
        }
        throw new AssertionError("no open ground on this map");
    }

    /** The string with this id in the loaded language, decoded through TextRenderer's glyph charset. */
    static String text(int id) {
        TextRenderer renderer = WormsCanvas.textRenderer;
        String charset = (String) field(TextRenderer.class, null, "glyphCharset");
        short[] offsets = (short[]) field(TextRenderer.class, renderer, "offsets");
        StringBuilder text = new StringBuilder();
        // A negative byte ends the string, and each other byte indexes the glyph charset.
        for (int i = offsets[id]; renderer.data[i] >= 0; i++) {
            text.append(charset.charAt(renderer.data[i]));
        }
        return text.toString();
    }

    /**
     * This reads a private field; owner is null for a static one.
     */
    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
