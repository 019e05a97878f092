/*
 * Builds a TextRenderer by hand whose only string is the text under test, counts the lines
 * drawWrapped needs by growing its box 16 pixels at a time, and checks that right-aligned drawText
 * stays left of its edge.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Word-wrapped text: '|' breaks the line, a space breaks it where the next word would not fit; only -1 ends a string. */
public class TextRendererTest {
    /**
     * Each character's index in this private static charset is the glyph byte a string stores.
     */
    private static final String CHARSET = (String) Game.field(TextRenderer.class, null, "glyphCharset");
    private static Graphics graphics;

    @BeforeClass
    public static void start() {
        Game.start();
        graphics = Image.createImage(132, 176).getGraphics();
    }

    /** A renderer whose string 0 is the text, as glyph indexes ended by -1. */
    private static TextRenderer renderer(String text) throws ReflectiveOperationException {
        TextRenderer renderer = new TextRenderer();
        renderer.data = new byte[text.length() + 1];
        for (int i = 0; i < text.length(); i++) {
            // A character missing from the charset gives indexOf -1, the end mark, and would cut
            // the string there.
            renderer.data[i] = (byte) CHARSET.indexOf(text.charAt(i));
        }
        renderer.data[text.length()] = -1;
        Field offsets = TextRenderer.class.getDeclaredField("offsets");
        offsets.setAccessible(true);
        // One offset of 0 makes string id 0 start at data[0].
        offsets.set(renderer, new short[] {0});
        return renderer;
    }

    /** The number of 16-pixel lines drawWrapped takes for the text in a box this wide. */
    private static int lines(String text, int width) throws ReflectiveOperationException {
        TextRenderer renderer = renderer(text);
        int height = 16;
        // The first height at which drawWrapped returns true is one line more than the text: one
        // line of text stops the loop at 32, giving 1.
        while (!renderer.drawWrapped(graphics, 0, 0, 0, width, height, 16, 0, 0, 0)) {
            height += 16;
        }
        return height / 16 - 1;
    }

    private static int width(String text) {
        int width = 0;
        for (char c : text.toCharArray()) {
            // Font.getFont(0, 0, 0) is the system face, plain style, medium size, summed one char
            // at a time.
            width += Font.getFont(0, 0, 0).charWidth(c);
        }
        return width;
    }

    @Test
    public void linesBreakAtTheBarAndBeforeAWordThatDoesNotFit() throws ReflectiveOperationException {
        assertEquals(1, lines("Worms and more", 132));
        assertEquals(2, lines("Worms|and more", 132));
        assertEquals("an empty line between two bars", 3, lines("Worms||more", 132));
        // A box exactly as wide as "Worms and " leaves no room for "more", which moves to a second
        // line; at the width of "Worms " each word gets its own line.
        assertEquals(2, lines("Worms and more", width("Worms and ")));
        assertEquals(3, lines("Worms and more", width("Worms ")));
    }

    @Test
    public void theFirstGlyphDoesNotEndTheString() throws ReflectiveOperationException {
        assertEquals("'!' is glyph 0", 0, CHARSET.indexOf('!'));
        assertEquals(2, lines("Go!|more", 132));
        Image image = Image.createImage(132, 20);
        renderer("Go!").drawText(image.getGraphics(), 0, 66, 16, 8, 0);
        int[] pixels = new int[132 * 20];
        image.getRGB(pixels, 0, 132, 0, 0, 132, 20);
        boolean drawn = false;
        for (int i = 0; i < pixels.length; i++) {
            // A new mutable image starts white, so any other colour is a drawn pixel.
            boolean dark = (pixels[i] & 0xFFFFFF) != 0xFFFFFF;
            drawn |= dark;
            assertFalse("right-aligned text drawn past its right edge at x " + i % 132, dark && i % 132 >= 66);
        }
        assertTrue("text drawn", drawn);
    }
}
