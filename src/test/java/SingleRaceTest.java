/*
 * Plays a single race from track select: cycling the 18 tracks, setting the lap count, qualifying
 * alone over two laps, then racing from the grid place the qualifying time earned. The grid place
 * is recomputed here from the same limits the game uses. The track's race count and best lap are
 * checked across both runs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleRaceTest {

    @Test
    public void trackSelectQualifyingAndRaceFromTheGridPlace() {
        GameDriver.toMainMenu(false);
        GameDriver.choose(4);
        GameDriver.choose(0);
        RacingGame game = RacingGame.instance;
        assertEquals(1, RacingGame.screenState);
        assertEquals(0, RacingGame.currentTrack);
        // Left on the first track stays at 0, and right on the last stays at 17, so selection
        // stops at the ends instead of wrapping.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, RacingGame.currentTrack);
        for (int track = 1; track < 18; track++) {
            GameDriver.press(GameDriver.RIGHT);
            assertEquals(track, RacingGame.currentTrack);
        }
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(17, RacingGame.currentTrack);
        // The statistics rows follow the track shown.
        RacingGame.trackRaces[16] = 7;
        GameDriver.press(GameDriver.LEFT);
        assertEquals(16, RacingGame.currentTrack);
        assertEquals(7, game.activeValues[5]);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(8, RacingGame.screenState);
        assertEquals(118, game.activeIds[0]);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(4, RacingGame.selectedLaps);
        GameDriver.press(GameDriver.LEFT);
        // The final selectedLaps of 2 is what lapsToWin takes for both qualifying and the race.
        assertEquals(2, RacingGame.selectedLaps);
        GameDriver.press(GameDriver.LEFT_SOFT);

        // Qualifying: two laps alone, then the time gives the grid place.
        assertTrue(RacingGame.qualifying);
        GameDriver.startLoadedRace();
        assertEquals(0, RacingGame.race.cars.length);
        assertEquals(2, RaceScreen.lapsToWin);
        GameDriver.rideToFinish();
        final RaceScreen race = RacingGame.race;
        // The limit is the track's qualifying limit less 2000 per difficulty level, and each
        // further 3000 of total time costs one grid place, up to 22. For example, at difficulty 1
        // with a time 7000 over the unadjusted limit, the loop stops at 3.
        long limit = GameConstants.qualifyingLimits[16] - Settings.difficulty * 2000;
        int expected = 0;
        while (race.totalTime > limit + expected * 3000L && expected < 22) {
            expected++;
        }
        assertEquals(expected, race.playerSlot);
        int bestLap = RacingGame.trackBestLap[16];
        assertTrue(bestLap > 0);
        GameDriver.pressUntil("the race", GameDriver.FIRE, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.gameState == 4;
            }
        });
        // The qualifying's best lap is kept, not replaced by the record saved before it.
        assertEquals(bestLap, RacingGame.trackBestLap[16]);

        // The race: the chosen two laps, 22 opponents, the player on its grid place.
        GameDriver.startLoadedRace();
        assertFalse(RacingGame.qualifying);
        assertEquals(2, RaceScreen.lapsToWin);
        assertEquals(22, race.cars.length);
        GameDriver.rideToFinish();
        int place = race.position;
        GameDriver.pressUntil("the results", GameDriver.FIRE, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.gameState == 6;
            }
        });
        assertEquals(6, RacingGame.gameState);
        assertEquals(-1, game.finishOrder[place - 1]);
        // The count went from 7 to 8, so only one of the two runs added to it.
        assertEquals(8, RacingGame.trackRaces[16]);
    }
}
