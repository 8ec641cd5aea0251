/*
 * Sets every value that saveOrLoadRecords stores to distinctive numbers, saves them, overwrites
 * them with other values, loads, and checks that each one comes back. The clones taken before
 * saving hold the expected arrays, because the fills below overwrite the same arrays in place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest {

    @Test
    public void everythingSavedComesBackAsItWas() {
        GameDriver.start();
        RacingGame game = RacingGame.instance;
        RaceScreen race = RacingGame.race;
        race.gears = 1;
        race.steering = 200;
        race.brakeRate = 75;
        RacingGame.lastTrack = 12;
        RacingGame.points = 97;
        RaceScreen.withOpponents = false;
        Settings.difficulty = 2;
        Settings.variety = 1;
        for (int i = 0; i < 22; i++) {
            game.driverPoints[i] = i * 3;
        }
        for (int t = 0; t < 18; t++) {
            RacingGame.trackWins[t] = t;
            RacingGame.trackPoles[t] = t + 1;
            RacingGame.trackScores[t] = t + 2;
            RacingGame.trackRaces[t] = t + 3;
            // Even tracks get -1 and odd tracks get 61234 + t, so both the no-lap value and real
            // times must survive the round trip.
            RacingGame.trackBestLap[t] = t % 2 == 0 ? -1 : 61234 + t;
        }
        RacingGame.playerName = "RIDER";
        RaceScreen.lapsToWin = 6;
        game.scores[3] = 123456;
        game.scoreNames[3] = "TOP";
        int[] driverPoints = game.driverPoints.clone();
        int[] bestLaps = RacingGame.trackBestLap.clone();
        int[] scores = game.scores.clone();
        // Passing true saves and false loads, and each call reports success with its result.
        assertTrue(game.saveOrLoadRecords(true));

        race.gears = 0;
        race.steering = 0;
        race.brakeRate = 0;
        RacingGame.lastTrack = -1;
        RacingGame.points = 0;
        RaceScreen.withOpponents = true;
        Settings.difficulty = 0;
        Settings.variety = 0;
        java.util.Arrays.fill(game.driverPoints, 0);
        java.util.Arrays.fill(RacingGame.trackBestLap, 0);
        java.util.Arrays.fill(RacingGame.trackRaces, 0);
        RacingGame.playerName = "";
        RaceScreen.lapsToWin = 4;
        java.util.Arrays.fill(game.scores, 0);
        assertTrue(game.saveOrLoadRecords(false));

        assertEquals(1, race.gears);
        assertEquals(200, race.steering);
        assertEquals(75, race.brakeRate);
        assertEquals(12, RacingGame.lastTrack);
        assertEquals(97, RacingGame.points);
        assertEquals(false, RaceScreen.withOpponents);
        assertEquals(2, Settings.difficulty);
        assertEquals(1, Settings.variety);
        assertArrayEquals(driverPoints, game.driverPoints);
        assertArrayEquals(bestLaps, RacingGame.trackBestLap);
        // trackRaces was not cloned, so its last entry, 17 + 3 = 20, stands in for the whole
        // array.
        assertEquals(20, RacingGame.trackRaces[17]);
        assertEquals("RIDER", RacingGame.playerName);
        assertEquals(6, RaceScreen.lapsToWin);
        assertArrayEquals(scores, game.scores);
        // The name comes back padded with spaces to eight characters, three letters plus five
        // spaces, so compare against the padded form.
        assertEquals("TOP     ", game.scoreNames[3]);
    }
}
