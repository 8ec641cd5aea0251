/*
 * Checks what GameDriver.start leaves loaded: the string table, three fonts of 94 glyphs, the menu
 * images and the per-track data. It also checks that runStage, called with rising stage numbers
 * until it returns true, builds each of the 18 tracks with its circuit, background and both layers
 * of 64 road stripes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResourceLibrariesTest {

    @Test
    public void startUpLoadsTheStringsFontsAndMenuImages() {
        GameDriver.start();
        assertEquals(232, RacingGame.strings.length);
        assertEquals("BACK", RacingGame.strings[129]);
        assertTrue(RacingGame.strings[142].endsWith("1.0.0"));
        TextRenderer[] fonts = {RacingGame.smallFont, RacingGame.bigFont, RacingGame.textFont};
        for (TextRenderer font : fonts) {
            assertEquals(94, font.charCount);
            assertNotNull(font.image);
            // Two letters must measure wider than one, which would fail if every glyph width were
            // zero.
            assertTrue(font.measure("AB") > font.measure("A"));
        }
        assertNotNull(RacingGame.menuHeader);
        assertNotNull(RacingGame.menuFooter);
        assertNotNull(RacingGame.menuBackground);
        assertNotNull(RacingGame.cursorImage);
        assertEquals(60, RacingGame.instance.headerHeight);
        assertEquals(18, RacingGame.instance.trackXs.length);
    }

    @Test
    public void everyTrackLoadsItsCircuitBackgroundAndRoadStripes() {
        GameDriver.start();
        RaceScreen race = RacingGame.race;
        for (int track = 0; track < 18; track++) {
            RacingGame.currentTrack = track;
            for (int stage = 0; !race.runStage(stage); stage++) {
            }
            // The circuit length must equal the number of entries in that track's trackXs row.
            assertEquals(RacingGame.instance.trackXs[track].length, race.circuitLength);
            assertNotNull(race.background);
            assertTrue(race.background.getWidth() >= 240);
            for (int layer = 0; layer < 2; layer++) {
                for (int step = 0; step < 64; step++) {
                    assertNotNull(race.roadStripes[layer][step]);
                }
            }
            assertEquals(0, race.segmentBand[0]);
        }
    }
}
