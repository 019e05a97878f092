package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text rendering system. Strings are stored as glyph indexes into a fixed
 * character set and drawn one character at a time with the system font.
 * Handles alignment and word-wrap.
 */
public final class TextRenderer {

    // Character set string - all supported characters
    private static String glyphCharset;

    // Current text rendering settings
    private static Font font;
    /**
     * It is part of glyphCharset, so it draws as an ordinary glyph.
     */
    private static char separatorChar;

    // Per-glyph widths, indexed by position in glyphCharset.
    // A width of 0 ends a line when word-wrapping.
    private static int[] glyphWidths;

    // Font rendering properties
    private static int lineHeight;

    /**
     * Language index.
     */
    int languageIndex = 0;

    /**
     * Language file names for localization.
     * Index corresponds to: English, French, Italian, German, Spanish
     */
    String[] textFileNames = {
        "english.mbg",
        "french.mbg",
        "italian.mbg",
        "german.mbg",
        "spanish.mbg"
    };

    /**
     * Language offset table files for localization.
     */
    String[] textOffsetFileNames = {
        "english.mbgt",
        "french.mbgt",
        "italian.mbgt",
        "german.mbgt",
        "spanish.mbgt"
    };

    // ========================================================================
    // Static Initializer
    // ========================================================================

    static {
        // Separator character included in the glyph set
        separatorChar = '#';

        // Build character set string
        glyphCharset = "!\"(),.:;=?ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz\u00a1\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cc\u00cd\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00dc\u00df\u00e0\u00e1\u00e2\u00e3\u00e4\u00e7\u00e8\u00e9\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc"
                      + " /'0123456789-" + separatorChar + "*@| ";

        // Create default font for rendering
        font = Font.getFont(0, 0, 0);

        // Initialize character width table
        // Characters are indexed by their position in glyphCharset
        glyphWidths = new int[] {
            5, 3, 7, 7, 3, 3, 4, 3, 6, 8, 10, 10, 10, 10, 10, 10, 10, 11, 7, 9, 10, 11, 12, 10, 11,
            10, 10, 10, 10, 10, 10, 10, 12, 10, 10, 10, 10, 8, 8, 8, 9, 8, 10, 8, 5, 6, 8, 5, 13, 8, 8, 8, 8, 8, 8, 5,
            8, 8, 12, 8, 8, 8, 3, 5, 10, 10, 10, 10, 10, 10, 10, 10, 10, 6, 6, 10, 10, 10, 10, 10, 10, 10, 10, 10, 8, 8,
            8, 8, 8, 8, 8, 8, 8, 8, 8, 4, 4, 4, 4, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 6, 8, 5, 10, 5, 10, 10, 10, 10, 10, 10,
            10, 10, 8, 10, 10, 12, 0, 0
        };

        // Set default line height
        lineHeight = 12;
    }

    // ========================================================================
    // Instance Fields (Text Layout)
    // ========================================================================

    // Alignment offsets (calculated from alignment mode)
    private int offsetX;
    private int offsetY;

    // Text layout state (for word-wrap)
    private int lineWidth;      // Current line width (fixed-point)
    private int breakIndex;     // Character index for line break (word boundary)
    /**
     * Set by findBreak; it ends the drawWrapped loop.
     */
    private boolean pageDone;   // True when the rest of the text fits on the current line

    // Word-wrap line tracking
    private int firstLine;      // Start of current line in text
    private int lastLine;       // End of current line in text
    private int currentY;       // Current Y coordinate for line

    // ========================================================================
    // Instance Fields (Text Data)
    // ========================================================================

    // Text rendering state
    private int cursor;         // Current reading position in glyph data
    /**
     * Advances come from font.charWidth in 16.16. glyphWidths is consulted only for its zero-width
     * line-break test.
     */
    private int glyphWidth;     // Width of current character (fixed-point)
    private char[] charBuffer = new char[2];  // Temporary buffer for character lookups

    int loopCount;              // Loop counter used while loading offsets
    int entryCount;             // Number of strings in the offset table

    // Glyph data
    byte[] data;                // Text data (glyph indexes)
    /**
     * Offsets are signed 16-bit values, so string starts must stay below 32768. Each string runs
     * until its first negative byte.
     */
    private short[] offsets;    // Per-string starting positions in data

    // ========================================================================
    // Text Rendering Methods
    // ========================================================================

    /**
     * Draws a string at a specified position with alignment options.
     * Iterates through the glyph data and renders each character.
     *
     * @param graphics Graphics context
     * @param textId Index of string to render
     * @param xPosition X coordinate (before alignment adjustment)
     * @param yPosition Y coordinate (before alignment adjustment)
     * @param flags Alignment flags (1 = center horizontally, 2 = center vertically,
     *              8 = right-align, 32 = shift up one line height)
     * @param color RGB color value
     */
    public final void drawText(Graphics graphics, int textId, int xPosition, int yPosition, int flags, int color) {
        // Reset alignment offsets
        this.offsetY = 0;
        // Later flags override earlier ones: 8 replaces the offset from 1, and 32 replaces the
        // offset from 2.
        this.offsetX = 0;

        // Apply alignment flags
        // Flag 2: Center vertically
        if ((flags & 2) != 0) {
            this.offsetY = lineHeight >> 1;
        }
        // Flag 1: Center horizontally
        if ((flags & 1) != 0) {
            // measureWidth moves the shared cursor, so it must run before the read position is set
            // below.
            this.offsetX = -(measureWidth(textId) >> 1);
        }
        // Flag 8: Align to right edge
        if ((flags & 8) != 0) {
            this.offsetX = -measureWidth(textId);
        }
        // Flag 32: Shift up by one line height
        if ((flags & 32) != 0) {
            this.offsetY = -lineHeight;
        }

        // Calculate final draw position
        int drawY = yPosition + offsetY;
        int drawX = xPosition + offsetX;

        // Start reading at the specified text offset
        cursor = offsets[textId];

        // Convert start X to fixed-point (16.16) for cursor
        int cursorX = drawX << 16;

        // A glyph index past the end of the charset, or a string with no end marker, throws here.
        // Drawing then stops with the earlier glyphs already on screen.
        try {
            // Loop through glyph entries until end-of-string marker (negative byte)
            while (data[cursor] >= 0) {
                // Look up character in glyph string at index
                glyphCharset.getChars(data[cursor], data[cursor] + 1, charBuffer, 0);
                char character = charBuffer[0];

                // Get character width and convert to fixed-point
                glyphWidth = font.charWidth(character) << 16;

                // Set color for rendering
                graphics.setColor(color);

                // Draw character; glyph index 127 is skipped
                if (data[cursor] < 127) {
                    // Extract single character from glyph string
                    String charStr = glyphCharset.substring(data[cursor], data[cursor] + 1);

                    // Convert fixed-point position back to pixel
                    int pixelX = cursorX >> 16;

                    // 36 = BOTTOM (32) + LEFT (4)
                    graphics.drawString(charStr, pixelX, drawY, 36);
                }

                // Advance cursor by character width
                cursorX += glyphWidth;
                cursor++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calculates the pixel width of a string by summing character widths.
     *
     * @param textIndex Index of string to measure
     * @return Width in pixels (after fixed-point shift)
     */
    private int measureWidth(int textIndex) {
        // Start at beginning of this string
        cursor = offsets[textIndex];
        // A string whose first byte is negative measures 0, so centring and right-aligning leave x
        // unchanged.
        lineWidth = 0;

        try {
            // Accumulate character widths until end-of-string marker
            while (data[cursor] >= 0) {
                // Look up character string
                glyphCharset.getChars(data[cursor], data[cursor] + 1, charBuffer, 0);
                char character = charBuffer[0];

                // Get character width in fixed-point
                glyphWidth = font.charWidth(character) << 16;

                // Accumulate to line width
                lineWidth += glyphWidth;

                cursor++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Convert from fixed-point to pixels
        return lineWidth >> 16;
    }

    // ========================================================================
    // Word-Wrap Text Rendering
    // ========================================================================

    /**
     * Finds the next line break in text.
     * Returns the character offset of the last space that fits within maxWidth,
     * or the end of the string if the rest fits.
     *
     * @param textIndex Index of string to process
     * @param startOffset Starting character offset within string
     * @param maxWidth Maximum pixel width for line
     * @return Character offset of the line break
     */
    private int findBreak(int textIndex, int startOffset, int maxWidth) {
        // Break offsets are counted from the string start, not from the start of data.
        pageDone = false;
        cursor = offsets[textIndex] + startOffset;
        lineWidth = 0;

        // Track last space character for word break point
        breakIndex = startOffset;

        try {
            // Scan ahead to measure line width
            while (data[cursor] >= 0 && lineWidth < maxWidth << 16) {
                // A glyph with zero width forces a line break here
                if (glyphWidths[data[cursor]] << 16 == 0) {
                    // A zero-width glyph ends the line at its own offset. drawWrapped draws
                    // through that index and resumes one glyph after it.
                    return cursor - offsets[textIndex];
                }

                // Look up character
                glyphCharset.getChars(
                    data[cursor],
                    data[cursor] + 1,
                    charBuffer,
                    0
                );
                char character = charBuffer[0];

                // Get character width
                glyphWidth = font.charWidth(character) << 16;

                // Track last space for word break (glyph index 109 is a space)
                if (data[cursor] == 109) {
                    // The space's own offset is stored, so the line draws up to and including the
                    // space and the next line starts after it.
                    breakIndex = cursor - offsets[textIndex];
                }

                // Width is checked before this add, so the scan can run one glyph past maxWidth.
                // Only spaces seen before that point count as breaks.
                lineWidth += glyphWidth;
                cursor++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Check if the rest of the line fits
        // If we reached end of string without exceeding maxWidth, return entire string
        if (data[cursor] < 0 && lineWidth >> 16 <= maxWidth) {
            // This applies only when the end marker is reached within maxWidth. The break then
            // points at the marker, which the draw loop never renders.
            pageDone = true;
            breakIndex = cursor - offsets[textIndex];
        }

        // If no space fitted, the break stays at startOffset, and drawWrapped then draws a single
        // glyph on that line.
        return breakIndex;
    }

    /**
     * Renders text with automatic word-wrapping, one line every 16 pixels.
     *
     * @param graphics Graphics context
     * @param textId String to render
     * @param xPosition Left X coordinate of the text box
     * @param yPosition Top Y coordinate of the text box
     * @param maxWidth Maximum pixel width per line
     * @param maxHeight Height of the text box
     * @param lineSpacing Not used
     * @param color RGB color
     * @param initialOffset Not used
     * @param scrollOffset Scroll offset added to the Y of every line
     * @return False if the final Y position passed maxHeight, true otherwise
     */
    public final boolean drawWrapped(Graphics graphics, int textId, int xPosition, int yPosition, int maxWidth, int maxHeight, int lineSpacing, int color, int initialOffset, int scrollOffset) {
        // Initialize line scanning state
        pageDone = false;
        firstLine = 0;
        lastLine = 0;
        // Text is bottom-anchored, so the first line's bottom sits 16 pixels below the box top,
        // moved by scrollOffset.
        currentY = yPosition;
        currentY += 16;  // Start at y + one line height
        currentY += scrollOffset;  // Add scroll offset

        // Process lines of text until entire string is drawn
        while (!pageDone) {
            // Find the last character (breaking at word boundary)
            lastLine = findBreak(textId, firstLine, maxWidth);

            // Set drawing clip to text bounding box with margins
            graphics.setClip(xPosition, yPosition - 1, maxWidth, maxHeight + 2);

            // Draw this line
            // Start at first character of line
            cursor = offsets[textId] + firstLine;
            // lineEnd is inclusive.
            int lineEnd = offsets[textId] + lastLine;

            // Line starts at the left edge of the box
            int cursorX = xPosition << 16;

            // Lines with Y outside -16 to 191 are measured but not drawn, so scrolled-off lines
            // still advance the layout.
            try {
                // Draw characters until end of line or end of string
                while (data[cursor] >= 0 && cursor <= lineEnd) {
                    // Look up character
                    glyphCharset.getChars(
                        data[cursor],
                        data[cursor] + 1,
                        charBuffer,
                        0
                    );
                    char character = charBuffer[0];

                    // Get character width
                    glyphWidth = font.charWidth(character) << 16;

                    // Only render if visible on screen
                    if (currentY >= -16 && currentY < 192) {
                        // Set color
                        graphics.setColor(color);

                        // Glyph indexes 126 and above are not drawn
                        if (data[cursor] < 126) {
                            String charStr = glyphCharset.substring(
                                data[cursor],
                                data[cursor] + 1
                            );

                            // 33 = BOTTOM (32) + HCENTER (1)
                            // Position = cursor + half-width, for center justification
                            int centerX = cursorX + (glyphWidth >> 1);
                            // Centring at the glyph's midpoint puts its left edge at the cursor,
                            // the same as left anchoring with this font width.
                            graphics.drawString(charStr, centerX >> 16, currentY, 33);
                        }
                    }

                    // Advance cursor and x position
                    cursorX += glyphWidth;
                    cursor++;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Move to next line
            currentY += 16;  // Line height
            // The +1 skips the break glyph. Once pageDone is set, the loop ends after this line.
            firstLine = lastLine + 1;
        }

        // Reset clip
        graphics.setClip(0, 0, 132, 176);

        // Check if text fit in available space
        if (maxHeight < currentY) {
            // currentY here is one line step past the last line drawn, and it includes yPosition
            // and scrollOffset.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Loads the string offset table from a resource file.
     * Reads the entry count and per-string offsets.
     *
     * @param filename Path to offset table resource file
     */
    void loadData(String filename) {
        // Reads a signed 16-bit count, then that many signed 16-bit big-endian offsets.
        DataInputStream dataStream = null;
        try {
            // Open resource stream
            InputStream inputStream = getClass().getResourceAsStream("/" + filename);
            // A missing resource or a negative count throws before offsets is replaced. A
            // truncated file leaves the new array with trailing zeros.
            dataStream = new DataInputStream(inputStream);

            // Read entry count (16-bit)
            entryCount = dataStream.readShort();

            // Allocate offset array
            offsets = new short[entryCount];

            // Read offset for each string
            loopCount = 0;
            while (loopCount < entryCount) {
                offsets[loopCount] = dataStream.readShort();
                loopCount++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                // Errors from close are ignored, so a failed load reports only its first
                // exception.
                dataStream.close();
            } catch (Exception ex) {}
        }
    }
}
