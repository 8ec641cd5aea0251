/*
 * Runs a quick race from start to finish: 22 opponents over four laps, a forced retirement of one
 * opponent, the finish, and the results table. Dice replaces the shared random source so the test
 * can make one draw low enough to trigger the retirement. The conditions passed to GameDriver.ride
 * read the race state each time they are polled. They track the best position reached and whether
 * a lap banner appeared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class QuickRaceTest {

    /** Answers the next draw with a chosen value when armed, as a lucky roll would. */
    static final class Dice extends Random {
        /**
         * A non-negative value is returned by the next nextInt call and then cleared, and -1
         * passes through to Random. Only the no-argument nextInt is answered this way, because the
         * other Random methods do not go through it. The field is volatile so that a value set on
         * one thread is seen by a draw on another.
         */
        volatile int next = -1;

        public int nextInt() {
            int value = next;
            if (value >= 0) {
                next = -1;
                return value;
            }
            return super.nextInt();
        }
    }

    @Test
    public void aQuickRaceRunsFromTheGridToTheResultsWithARetirement() {
        GameDriver.toMainMenu(false);
        GameDriver.choose(4);
        GameDriver.choose(3);
        GameDriver.waitUntil("race loaded", 20000, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.raceLoaded;
            }
        });
        final RaceScreen race = RacingGame.race;
        assertEquals(4, RaceScreen.lapsToWin);
        assertEquals(22, race.cars.length);
        // With 22 opponents the player starts at position 23, behind all of them, which is why
        // best starts at 23.
        assertEquals(23, race.position);
        GameDriver.startLoadedRace();

        // An opponent retires (event 2: a roll below 10 in 10000) and its banner shows.
        final Dice dice = new Dice();
        ResourceFile.random = dice;
        final int[] retired = {-1};
        final int[] best = {23};
        final boolean[] lapMessage = {false};
        GameDriver.ride("a retirement", 60000, new GameDriver.Condition() {
            public boolean holds() {
                best[0] = Math.min(best[0], race.position);
                boolean outOfView = false;
                for (int car = 0; car < race.cars.length; car++) {
                    if (race.cars[car].dead) {
                        retired[0] = car;
                        return true;
                    }
                    // Cars 0 to 2 never count as out of view. From car 3 onward, a segment below 0
                    // or above 20 is enough to arm the roll.
                    outOfView |= car > 2 && (race.cars[car].segment < 0 || race.cars[car].segment > 20);
                }
                // Event 2 picks a car out of view; the roll waits until there is one.
                dice.next = outOfView ? 5 : -1;
                return false;
            }
        });
        // Disarms the dice so no further draw is forced once a car has retired.
        dice.next = -1;
        GameDriver.ride("its banner", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return RaceScreen.bannerEvent == 2 && race.retiredCar == retired[0];
            }
        });

        GameDriver.ride("the finish", 240000, new GameDriver.Condition() {
            public boolean holds() {
                best[0] = Math.min(best[0], race.position);
                lapMessage[0] |= RaceScreen.bannerEvent == 6;
                return RaceScreen.phase == 2;
            }
        });
        assertTrue("passed opponents", best[0] < 23);
        assertTrue(lapMessage[0]);
        GameDriver.rideToFinish();
        final int place = race.position;
        GameDriver.pressUntil("the results", GameDriver.FIRE, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.gameState == 6;
            }
        });
        assertEquals(6, RacingGame.gameState);
        RacingGame game = RacingGame.instance;
        // The player's own row in finishOrder holds -1, and place - 1 turns the 1-based position
        // into that row.
        assertEquals(-1, game.finishOrder[place - 1]);
        // Each time after the first must be -1 or at least the previous one, so the finishers are
        // in order and a -1 may appear among them.
        for (int i = 1; i < 23; i++) {
            assertTrue(game.finishTimes[i] == -1 || game.finishTimes[i] >= game.finishTimes[i - 1]);
        }
        int row = 0;
        while (game.finishOrder[row] != retired[0]) {
            row++;
        }
        assertEquals(-1L, game.finishTimes[row]);
        // Leaving the results returns to game state 2 and screen state 0, the state StartUpTest
        // reaches at the main menu.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(2, RacingGame.gameState);
        assertEquals(0, RacingGame.screenState);
    }
}
