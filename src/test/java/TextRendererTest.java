/*
 * Checks that wrap breaks at spaces within the width and at the break character even when the line
 * fits, and keeps an over-wide word whole. Also checks that measure adds glyph widths, with
 * spaceWidth for each space.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextRendererTest {

    @Test
    public void wrapBreaksAtSpacesWithinTheWidthAndAtTheBreakCharacter() {
        GameDriver.start();
        TextRenderer font = RacingGame.smallFont;
        String line = "ONE TWO THREE";
        // This width fits "ONE TWO" but not THREE, so the break falls after TWO.
        int width = font.measure("ONE TWO ");
        assertArrayEquals(new String[] {"ONE TWO", "THREE"}, font.wrap(line, width, " ", '|'));
        assertArrayEquals(new String[] {"ONE", "TWO THREE"}, font.wrap("ONE|TWO THREE", 500, " ", '|'));
        String[] lines = font.wrap("LONGWORD", 5, " ", '|');
        assertEquals("LONGWORD", lines[lines.length - 1]);
        assertEquals(font.measure("AB"), font.measure("A") + font.measure("B"));
        assertEquals(font.measure("A B"), font.measure("A") + font.spaceWidth + font.measure("B"));
        // A character past the font's last glyph counts as a space.
        assertEquals(font.spaceWidth, font.measure(String.valueOf((char) (33 + font.charCount))));
    }
}
