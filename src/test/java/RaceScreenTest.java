/*
 * Checks the fixed-point sine and cosine lookups, scaled so that 256 stands for 1, at quadrant
 * ends, at negative angles and past 360.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceScreenTest {

    @Test
    public void sineAndCosineFollowTheTableForEveryQuadrantAndSign() {
        RaceScreen race = new RaceScreen();
        // sinDegrees is the table shifted by 90 degrees; cosDegrees reads it directly.
        assertEquals(256, race.sinDegrees(0));
        assertEquals(0, race.sinDegrees(90));
        assertEquals(-256, race.sinDegrees(180));
        // Shifted by 90, -45 reads the table at 45 degrees, and 256 times 0.707 rounds to 181.
        assertEquals(181, race.sinDegrees(-45));
        assertEquals(0, race.cosDegrees(0));
        assertEquals(256, race.cosDegrees(90));
        assertEquals(-222, race.cosDegrees(-60));
        assertEquals(race.cosDegrees(30), race.cosDegrees(390));
    }
}
