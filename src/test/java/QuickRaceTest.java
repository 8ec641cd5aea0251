import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickRaceTest {

    @Test
    public void aQuickRaceRunsFromTheGridToTheResults() {
        GameDriver.toMainMenu(false);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.choose(3);
        GameDriver.waitUntil("race loaded", 20000, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.busy;
            }
        });
        final RaceScreen race = RacingGame.race;
        assertEquals(4, RaceScreen.lapsToWin);
        assertEquals(22, race.cars.length);
        assertEquals(23, race.lapCount);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil("the start", 15000, new GameDriver.Condition() {
            public boolean holds() {
                return RaceScreen.phase == 1;
            }
        });
        final int[] best = {23};
        final boolean[] lapMessage = {false};
        GameDriver.ride("the finish", 240000, new GameDriver.Condition() {
            public boolean holds() {
                best[0] = Math.min(best[0], race.lapCount);
                lapMessage[0] |= RaceScreen.hudEvent == 6;
                return RaceScreen.phase == 2;
            }
        });
        assertTrue("passed opponents", best[0] < 23);
        assertTrue(lapMessage[0]);
        assertTrue(race.bestTime > 0 && race.bestTime < 60000);
        final int place = race.lapCount;
        GameDriver.sleep(1500);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil("results", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.gameState == 6;
            }
        });
        RacingGame game = RacingGame.instance;
        assertEquals(-1, game.finishOrder[place - 1]);
        for (int i = 1; i < 23; i++) {
            assertTrue(game.finishTimes[i] == -1 || game.finishTimes[i] >= game.finishTimes[i - 1]);
        }
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, RacingGame.gameState);
        assertEquals(0, RacingGame.screenState);
    }
}
