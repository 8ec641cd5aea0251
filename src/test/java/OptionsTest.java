/*
 * Changes each row of options screen 3 and checks the static setting behind it. The rows are, in
 * order, opponents, difficulty, variety, music, vibrate and name. The name is typed with multi-tap
 * digit keys, where the right key ends a letter. The test then checks that the values survive
 * leaving the screen, and that the next loaded race takes its speed cap and boost limit from the
 * chosen difficulty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    @Test
    public void optionsChangeTheGameAndTheNameIsTypedWithMultiTap() {
        GameDriver.toMainMenu(true);
        GameDriver.choose(6);
        assertEquals(3, RacingGame.screenState);
        RacingGame game = RacingGame.instance;

        GameDriver.press(GameDriver.RIGHT);
        assertFalse(RaceScreen.withOpponents);
        GameDriver.press(GameDriver.LEFT);
        assertTrue(RaceScreen.withOpponents);
        GameDriver.press(GameDriver.DOWN);
        // Two right presses take the difficulty to 2.
        GameDriver.press(GameDriver.RIGHT, 2);
        assertEquals(2, Settings.difficulty);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, Settings.variety);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        // Turning music off clears both the flag and the sound manager's musicEnabled.
        assertFalse(RacingGame.musicOn);
        assertFalse(RacingGame.sound.musicEnabled);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.LEFT);
        assertFalse(RacingGame.vibrateOn);

        // The name: delete the default, then 2, right, 2 2, 5 5 5 spell "ABL".
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(RacingGame.editingName);
        // Four left soft presses delete the default name before the new letters are typed.
        GameDriver.press(GameDriver.LEFT_SOFT, 4);
        GameDriver.press('2');
        // The right key ends the letter, so the next '2' starts a new one instead of cycling A to
        // B.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press('2', 2);
        GameDriver.press('5', 3);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(RacingGame.editingName);
        assertEquals("ABL", RacingGame.playerName);
        GameDriver.press(GameDriver.FIRE);
        // Ten letters are typed in all (three plus seven), yet the name ends at 8 characters.
        for (int letter = 0; letter < 7; letter++) {
            GameDriver.press('9');
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(8, RacingGame.playerName.length());

        // Leaving keeps the values; the opponents of the next race get the hard speeds.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, RacingGame.screenState);
        GameDriver.choose(6);
        // Row 1 still holds difficulty 2, and row 3 holds music off (value 1).
        assertEquals(2, game.activeValues[1]);
        assertEquals(1, game.activeValues[3]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.choose(4);
        GameDriver.choose(3);
        GameDriver.waitUntil("race loaded", 20000, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.raceLoaded;
            }
        });
        // These are the values the loaded race takes with difficulty 2.
        assertEquals(187, Settings.speedCap);
        assertEquals(4, Settings.boostLimit);
    }
}
