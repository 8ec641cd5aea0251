/*
 * Visits the high-score, help and about screens from the main menu and checks how a championship's
 * end enters a score. endChampionshipWith skips the race by setting the standings state and points
 * directly, then takes the fire press to end screen 11. The default high-score table is compared
 * with the strings it is loaded from.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuScreensTest {

    @Test
    public void highScoresHelpPagesAndAbout() {
        GameDriver.toMainMenu(false);
        RacingGame game = RacingGame.instance;

        GameDriver.choose(5);
        assertEquals(13, RacingGame.screenState);
        for (int row = 0; row < 10; row++) {
            // Row n's default score and name come from strings 222+n and 212+n; names are padded,
            // hence the trim.
            assertEquals(Integer.parseInt(RacingGame.strings[222 + row]), game.scores[row]);
            assertEquals(RacingGame.strings[212 + row], game.scoreNames[row].trim());
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, RacingGame.screenState);

        // A championship's end enters a score only where it beats one in the table.
        int[] before = game.scores.clone();
        endChampionshipWith(5);
        assertFalse(game.nameEntryPending);
        assertArrayEquals(before, game.scores);
        GameDriver.press(GameDriver.FIRE);
        // With 100 points the score enters at index 3. The old entries from 3 to 8 move down one
        // place, so the old last entry drops off.
        endChampionshipWith(100);
        assertTrue(game.nameEntryPending);
        assertEquals(100, game.scores[3]);
        assertEquals(RacingGame.playerName, game.scoreNames[3]);
        assertEquals(before[3], game.scores[4]);
        assertEquals(before[8], game.scores[9]);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, RacingGame.screenState);

        // Help: forward with the left soft key, back with the right one.
        GameDriver.choose(7);
        assertEquals(4, RacingGame.screenState);
        // Help opens at page 1. The left soft key pages forward and the right one back.
        assertEquals(1, game.stepIndex);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, game.stepIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(1, game.stepIndex);
        assertEquals(4, RacingGame.screenState);
        // Two forward presses from page 1 leave help for the main menu.
        GameDriver.press(GameDriver.LEFT_SOFT, 2);
        assertEquals(0, RacingGame.screenState);

        GameDriver.choose(8);
        assertEquals(5, RacingGame.screenState);
        assertTrue(game.aboutText.contains(RacingGame.strings[141]));
        // The about text holds string 141 and the version text.
        assertTrue(game.aboutText.contains("VERSION 1.0.0"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, RacingGame.screenState);
    }

    /** The standings after the 18th round, with the player's points, then confirm. */
    private static void endChampionshipWith(int points) {
        RacingGame.currentTrack = 17;
        RacingGame.points = points;
        // The scroll is reset so that leftovers from earlier standings do not carry over.
        RacingGame.scrollOffset = 0;
        RacingGame.gameState = 8;
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, RacingGame.screenState);
    }
}
