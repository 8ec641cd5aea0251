/*
 * Calls the MIDlet's pauseApp and startApp directly and checks the game's response. In the menus,
 * pausing stops the music and the frame counter, and resuming restarts the loop on the same
 * RacingGame instance. During a race, pausing also moves the game to the pause menu, where a row
 * resumes the race.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LeaveAndReturnTest {

    @Test
    public void pauseAppStopsTheLoopAndMusicAndStartAppResumesTheSameGame() {
        GameDriver.toMainMenu(true);
        // The music must be playing first, so that stopping it is something the test can observe.
        GameDriver.waitUntil("music", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return SoundManager.isPlaying();
            }
        });
        RacingGame game = RacingGame.instance;
        CMIDlet.instance.pauseApp();
        assertTrue(RacingGame.paused);
        assertFalse(SoundManager.isPlaying());
        // The wait lets any frame already running finish before frameTick is sampled.
        GameDriver.sleep(100);
        long frames = RacingGame.frameTick;
        GameDriver.sleep(300);
        assertEquals(frames, RacingGame.frameTick);
        CMIDlet.instance.startApp();
        assertFalse(RacingGame.paused);
        assertSame(game, RacingGame.instance);
        GameDriver.sleep(300);
        // After the resume, frameTick has moved, so the loop runs again.
        assertTrue(RacingGame.frameTick != frames);

        // During a race, leaving opens the pause menu.
        GameDriver.choose(4);
        GameDriver.choose(3);
        GameDriver.startLoadedRace();
        CMIDlet.instance.pauseApp();
        // Leaving mid-race puts the game in menu state 2 with pause screen 7.
        assertEquals(2, RacingGame.gameState);
        assertEquals(7, RacingGame.screenState);
        CMIDlet.instance.startApp();
        assertSame(game, RacingGame.instance);
        // Id 131 resumes the race (gameState 3).
        GameDriver.choose(131);
        assertEquals(3, RacingGame.gameState);
    }
}
