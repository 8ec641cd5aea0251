/*
 * Walks the bike set-up screen from the race menu and checks how its rows change the settings on
 * the shared RaceScreen. Rows are visited in order (laps, steering, brakes, gears, reset) by
 * moving the cursor down. Once the reset row has restored the defaults, a race is started with a
 * gear of 240 and two laps. The final check compares the speed shown during the race with the
 * bike's speed scaled by that gear.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BikeSetupTest {

    @Test
    public void slidersGearsLapsAndResetSetUpTheRace() {
        GameDriver.toMainMenu(false);
        GameDriver.choose(4);
        GameDriver.choose(0);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // The left soft key on this row opens set-up screen 8.
        assertEquals(8, RacingGame.screenState);
        RacingGame game = RacingGame.instance;
        RaceScreen race = RacingGame.race;

        GameDriver.press(GameDriver.RIGHT, 2);
        // Two right presses take the laps from the default of 4 to 6.
        assertEquals(6, RacingGame.selectedLaps);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT, 6);
        assertEquals(250, race.steering);
        GameDriver.press(GameDriver.LEFT, 11);
        assertEquals(0, race.steering);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        // One left press lowers the brake rate from its default of 125 to 100.
        assertEquals(100, race.brakeRate);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, race.gears);

        // Reset puts every row, and the bike, back to the defaults.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // After the reset, row 0's value index is 1 and every other field is back at the value the
        // remaining asserts expect.
        assertEquals(1, game.activeValues[0]);
        assertEquals(4, RacingGame.selectedLaps);
        assertEquals(125, race.steering);
        assertEquals(125, race.brakeRate);
        assertEquals(0, race.gears);

        // Gear 240 and two laps for the race.
        GameDriver.press(GameDriver.UP);
        // Up from the reset row lands on gears, and one right press sets gear 1. Three more ups
        // reach the laps row, where one left press from the reset 4 gives the 2 asserted after the
        // race starts.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.UP, 3);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.startLoadedRace();
        assertEquals(2, RacingGame.selectedLaps);
        GameDriver.ride("speed", 20000, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.race.bikeSpeed > 100;
            }
        });
        assertEquals(1, race.gears);
        // With gear 240 the shown speed is the bike speed times 240 divided by 256, within 10. For
        // example, a bikeSpeed of 128 gives 128*240 = 30720, and 30720 >> 8 = 120.
        assertEquals(race.bikeSpeed * 240 >> 8, race.shownSpeed, 10);
    }
}
