/*
 * Reads and carves the map of a paused match and checks the sine table; a cell of 1 is air, and 0
 * is ground or off the map.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map's cells, its carving, and the sine table that load stage 51 fills. */
public class LandscapeTest {

    /**
     * The pause keeps worms and shells from changing cells between a test's steps.
     */
    @BeforeClass
    public static void boot() {
        Game.boot();
        Game.pausedMatch();
    }

    @Test
    public void sinAndCosGiveFullStrengthAtTheQuarterTurns() {
        assertEquals(0, Landscape.sinTable[0]);
        // A quarter turn is 1024 and full strength 65536, so index 512 is an eighth turn: 65536 ×
        // sin 45° ≈ 46341, within 8.
        assertEquals(46341, Landscape.sinTable[512], 8);
        int[][] expected = {{0, 65536, 0}, {1024, 0, 65536}, {2048, -65536, 0}, {3072, 0, -65536}};
        for (int[] turn : expected) {
            assertEquals("sin " + turn[0], turn[1], Landscape.sin(turn[0]), 16);
            assertEquals("cos " + turn[0], turn[2], Landscape.cos(turn[0]), 16);
        }
    }

    @Test
    public void drawSpanCarvesAirFromTheLeftEndUpToTheRightEnd() {
        int y = 0;
        int x = 40;
        // Scans rows from the top, columns 40 to 250, for a row where x and x + 3 are both ground.
        while (Landscape.getCell(x, y) != 0 || Landscape.getCell(x + 3, y) != 0) {
            if (++x > 250) {
                x = 40;
                y++;
            }
        }
        Landscape.drawSpan(x + 1, x + 3, y);
        assertEquals("left of the span", 0, Landscape.getCell(x, y));
        assertEquals(1, Landscape.getCell(x + 1, y));
        assertEquals(1, Landscape.getCell(x + 2, y));
        assertEquals("the right end is not carved", 0, Landscape.getCell(x + 3, y));

        // Row y + 200 lies below the map's 128 rows, so this call changes nothing.
        Landscape.drawSpan(x + 3, x + 1, y + 200);
        assertEquals("rows below the map are left alone", 0, Landscape.getCell(x + 3, y));
        // The 300 is clamped to the last column, 255, and the reversed ends still carve every cell
        // from x + 3 across.
        Landscape.drawSpan(300, x + 3, y);
        assertEquals("the span is clamped to the map and may run right to left", 1, Landscape.getCell(x + 3, y));
        assertEquals(1, Landscape.getCell(255, y));
    }

    @Test
    public void cellsOutsideTheMapAreNeitherAirNorGround() {
        assertEquals(0, Landscape.getCell(-1, 10));
        assertEquals(0, Landscape.getCell(10, 128));
        assertEquals(false, TileGrid.isInBounds(-1, 10));
        assertEquals(false, TileGrid.isInBounds(10, 128));
    }
}
