/*
 * Follows start-up from the splash and loading to the blinking prompt. It answers the music
 * question and checks the main menu's six entries and that the cursor wraps at both ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void splashLoadingPromptMusicQuestionAndTheMainMenu() {
        GameDriver.start();
        assertNotNull(RacingGame.splashImage);
        assertTrue(RacingGame.loadingStep > 7);
        final boolean first = RacingGame.instance.blinkOn;
        GameDriver.waitUntil("the prompt blinks", 2000, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.instance.blinkOn != first;
            }
        });
        GameDriver.press(GameDriver.FIRE);
        assertEquals(9, RacingGame.gameState);
        // The right soft key at the music question turns music off in both the game's flag and the
        // sound player.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(2, RacingGame.gameState);
        assertEquals(0, RacingGame.screenState);
        assertFalse(RacingGame.musicOn);
        assertFalse(RacingGame.sound.musicEnabled);

        RacingGame game = RacingGame.instance;
        assertEquals(6, game.activeIds.length);
        assertEquals(0, game.selectedIndex);
        // Up from the first entry wraps to the last, 5, and down from there wraps back to 0.
        GameDriver.press(GameDriver.UP);
        assertEquals(5, game.selectedIndex);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, game.selectedIndex);
        GameDriver.press(GameDriver.DOWN, 2);
        assertEquals(2, game.selectedIndex);
    }
}
