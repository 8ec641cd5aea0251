/*
 * Follows tune 0 through the menus and into a race, using GameDriver.playing to require a started
 * player. The tune keeps playing past three seconds, starts again on options screen 3 and is
 * stopped once a race starts. The test then releases the crash player and checks that playing it
 * does nothing, while tune 0 still plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {

    @Test
    public void musicPlaysFromTheQuestionRestartsInTheMenusAndStopsForARace() {
        GameDriver.toMainMenu(true);
        GameDriver.waitUntil("the tune", 5000, GameDriver.playing(0));
        // The tune must still be the playing one after three seconds.
        GameDriver.sleep(3000);
        assertTrue("the tune loops", GameDriver.playing(0).holds());
        GameDriver.choose(6);
        assertEquals(3, RacingGame.screenState);
        GameDriver.waitUntil("the tune again", 5000, GameDriver.playing(0));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.press(GameDriver.UP, 2);
        GameDriver.choose(4);
        GameDriver.choose(3);
        GameDriver.startLoadedRace();
        assertFalse(SoundManager.isPlaying());
        assertTrue(SoundManager.players[0].getState() != Player.STARTED);

        // A tune whose player is gone is not played, and the others still are.
        RacingGame.sound.release(1);
        // The player for tune 1 has been released, so this request produces no sound.
        RacingGame.sound.play(1, 1);
        GameDriver.sleep(200);
        assertFalse(SoundManager.isPlaying());
        // After the failed request, tune 0 can still start.
        RacingGame.sound.play(0, -1);
        GameDriver.waitUntil("the tune after a missing one", 5000, GameDriver.playing(0));
    }
}
