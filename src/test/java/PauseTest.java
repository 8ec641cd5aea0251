/*
 * Pauses a running race and checks that time stops. The segment counter stays still during the
 * pause, and the lap clock loses no more than a second to it. A row in the pause menu changes
 * vibrate. Fire resumes the race, and hideNotify reopens the same menu, from which id 133 quits to
 * the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    @Test
    public void thePauseMenuLeavesThePausedTimeOutAndQuitsToTheMenu() {
        GameDriver.toMainMenu(false);
        GameDriver.choose(4);
        GameDriver.choose(3);
        GameDriver.startLoadedRace();
        RaceScreen race = RacingGame.race;
        GameDriver.ride("some speed", 20000, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.race.bikeSpeed > 80;
            }
        });
        // The lap's elapsed time is taken before pausing, for comparison after the resume.
        long lapClock = RacingGame.frameTime - race.lapStartTime;
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, RacingGame.gameState);
        assertEquals(7, RacingGame.screenState);
        int segment = race.segmentCounter;
        GameDriver.sleep(2000);
        // Two seconds in the pause menu leave the segment counter unchanged.
        assertEquals(segment, race.segmentCounter);

        // A row of the pause menu changes its setting.
        assertTrue(RacingGame.vibrateOn);
        // Two rows down is the vibrate row, where right turns it off.
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.RIGHT);
        assertFalse(RacingGame.vibrateOn);

        GameDriver.press(GameDriver.UP, 2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, RacingGame.gameState);
        // The two paused seconds do not count toward the lap: the elapsed time grows by less than
        // one second.
        assertTrue(RacingGame.frameTime - race.lapStartTime < lapClock + 1000);
        GameDriver.sleep(500);
        assertTrue(race.segmentCounter > segment);

        // Hiding the application goes to the same menu; quit returns to the main menu.
        RacingGame.instance.hideNotify();
        GameDriver.sleep(200);
        assertEquals(7, RacingGame.screenState);
        RacingGame.instance.showNotify();
        GameDriver.choose(133);
        // Id 133 leaves the race for the main menu, state 2 and screen 0.
        assertEquals(2, RacingGame.gameState);
        assertEquals(0, RacingGame.screenState);
    }
}
