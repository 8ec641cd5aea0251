/*
 * Drives the game through its menus into a practice race on track 3 with one opponent. It rides
 * two laps while sampling each lap banner and how far the opponent strays. It then checks the
 * stored best lap and that the track select screen shows it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTest {

    @Test
    public void practiceKeepsOneOpponentNearAndStoresTheBestLap() {
        GameDriver.toMainMenu(false);
        GameDriver.choose(4);
        GameDriver.choose(2);
        assertEquals(0, RacingGame.gameMode);
        GameDriver.press(GameDriver.RIGHT, 3);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.startLoadedRace();
        final RaceScreen race = RacingGame.race;
        assertEquals(1, race.cars.length);
        assertEquals(-1, RacingGame.trackBestLap[3]);
        final long[] lapTimes = new long[2];
        final int[] messages = {0};
        final boolean[] showing = {false};
        final int[] farthest = {0};
        GameDriver.ride("two laps", 200000, new GameDriver.Condition() {
            public boolean holds() {
                boolean lapMessage = RaceScreen.bannerEvent == 6;
                // A banner is counted only on its rising edge, because showing remembers the
                // previous poll. A banner that lasts many polls therefore records one lap time,
                // and at most two times are kept to fit lapTimes.
                if (lapMessage && !showing[0] && messages[0] < 2) {
                    lapTimes[messages[0]++] = race.lapTime;
                }
                showing[0] = lapMessage;
                farthest[0] = Math.max(farthest[0], Math.abs(race.cars[0].wrappedOffset));
                // The ride ends only after the second lap banner has cleared, so both lap times
                // have been captured.
                return race.laps >= 2 && !lapMessage;
            }
        });
        assertEquals(2, messages[0]);
        assertTrue(RacingGame.trackBestLap[3] > 0);
        assertEquals(Math.min(lapTimes[0], lapTimes[1]), RacingGame.trackBestLap[3]);
        assertTrue("the opponent stays near", farthest[0] <= 16384);
        assertTrue(RaceScreen.phase == 1);

        // The pause menu leaves it, and the track select screen shows the best lap.
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.choose(133);
        assertEquals(0, RacingGame.screenState);
        GameDriver.choose(4);
        GameDriver.choose(2);
        assertEquals(3, RacingGame.currentTrack);
        assertEquals(RacingGame.trackBestLap[3], RacingGame.instance.activeValues[6]);
    }
}
