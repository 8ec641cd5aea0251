/*
 * Plays the last round of a championship from a saved state and checks the scoring, the standings
 * and the end of the championship. The state is written through saveOrLoadRecords and read back
 * first, so the round starts from what the record store holds. The player is ranked with the 22
 * drivers, taking part as the entry -1 in rankOrder. Once the round's races are ridden, the test
 * checks the points table, the scrolling of the standings, the high-score entry and the reset that
 * follows. Finally a fresh start is confirmed over an unfinished championship.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {

    /**
     * From the main menu, choose row 4 and then row 1; both are string ids rather than positions.
     */
    private static void openChampionship() {
        GameDriver.choose(4);
        GameDriver.choose(1);
    }

    @Test
    public void theLastRoundScoresPointsShowsTheStandingsAndEndsTheChampionship() {
        GameDriver.toMainMenu(false);
        RacingGame game = RacingGame.instance;

        // With none under way it starts at the first track.
        openChampionship();
        assertEquals(1, RacingGame.screenState);
        assertEquals(0, RacingGame.currentTrack);
        // With no championship under way, a right press leaves the track at 0.
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, RacingGame.currentTrack);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        // Back in the race menu, the cursor stays on the championship's row.
        assertEquals(1, GameConstants.raceMenuItems[game.selectedIndex]);
        GameDriver.press(GameDriver.RIGHT_SOFT);

        // A championship saved at its last round, as the record store keeps it.
        RacingGame.lastTrack = 17;
        RacingGame.points = 150;
        for (int driver = 0; driver < 22; driver++) {
            // Drivers 0 to 7 hold 160 points and the other 14 hold 10, which makes 1420 before the
            // round.
            game.driverPoints[driver] = driver < 8 ? 160 : 10;
        }
        game.saveOrLoadRecords(true);
        RacingGame.lastTrack = -1;
        game.saveOrLoadRecords(false);
        assertEquals(17, RacingGame.lastTrack);

        // The continue screen: a new championship waits behind yes and no.
        openChampionship();
        assertEquals(9, RacingGame.screenState);
        // Id 157 leads to screen 10. Id 115 there returns to screen 9 with the points kept, and id
        // 158 continues at track 17.
        GameDriver.choose(157);
        assertEquals(10, RacingGame.screenState);
        GameDriver.choose(115);
        assertEquals(9, RacingGame.screenState);
        assertEquals(150, RacingGame.points);
        GameDriver.choose(158);
        assertEquals(1, RacingGame.screenState);
        assertEquals(17, RacingGame.currentTrack);

        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.startLoadedRace();
        // The round is ridden as two loaded races: this one with 2 laps, then one with 4.
        assertEquals(2, RaceScreen.lapsToWin);
        GameDriver.rideToFinish();
        // Keys in a race are only read on its ticks, so fire is repeated until gameState becomes
        // 4.
        GameDriver.pressUntil("the race", GameDriver.FIRE, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.gameState == 4;
            }
        });
        GameDriver.startLoadedRace();
        assertEquals(4, RaceScreen.lapsToWin);
        GameDriver.rideToFinish();
        // The place is read before the results screen takes over.
        int place = RacingGame.race.position;
        GameDriver.pressUntil("the results", GameDriver.FIRE, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.gameState == 6;
            }
        });
        assertEquals(6, RacingGame.gameState);
        int[] table = {10, 8, 6, 5, 4, 3, 2, 1};
        // Places 1 to 8 score from the table, and lower places score 0. For example, 3rd gives 150
        // + 6 = 156.
        assertEquals(150 + (place <= 8 ? table[place - 1] : 0), RacingGame.points);
        int total = 0;
        for (int driver = 0; driver < 22; driver++) {
            total += game.driverPoints[driver];
        }
        // The table's points sum to 39, and the drivers share all of it except the player's part.
        // If the player is 3rd, the total is 1420 + 39 - 6 = 1453.
        assertEquals(8 * 160 + 14 * 10 + 39 - (place <= 8 ? table[place - 1] : 0), total);

        // The standings: all 23 by points, scrolling.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(8, RacingGame.gameState);
        for (int rank = 1; rank < 23; rank++) {
            // Checks that all 23 entries are sorted by points, highest first.
            assertTrue(pointsOf(game.rankOrder[rank - 1]) >= pointsOf(game.rankOrder[rank]));
        }
        GameDriver.press(GameDriver.DOWN, 20);
        // Twenty down presses stop at 11, so the offset does not go past 11.
        assertEquals(11, RacingGame.scrollOffset);
        GameDriver.press(GameDriver.UP);
        assertEquals(10, RacingGame.scrollOffset);

        // After the 18th track: the end screen with the player's place, and the high score.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(11, RacingGame.screenState);
        // championshipPlace matches the player's index in rankOrder.
        assertEquals(game.championshipPlace, indexOfPlayer(game.rankOrder));
        assertTrue(game.nameEntryPending);
        // The player's final points go in as the top high score, under the player's name.
        assertEquals(RacingGame.points, game.scores[0]);
        assertEquals(RacingGame.playerName, game.scoreNames[0]);
        GameDriver.press(GameDriver.FIRE);
        // Fire on the end screen goes back to the main menu, with lastTrack at -1 and the points
        // at 0.
        assertEquals(0, RacingGame.screenState);
        assertEquals(-1, RacingGame.lastTrack);
        assertEquals(0, RacingGame.points);

        // Started again, a new championship is confirmed with yes and resets the points.
        RacingGame.lastTrack = 4;
        RacingGame.points = 30;
        openChampionship();
        GameDriver.choose(157);
        // Id 114, taken from the confirm screen, starts over at track 0 with the points at 0.
        GameDriver.choose(114);
        assertEquals(1, RacingGame.screenState);
        assertEquals(0, RacingGame.currentTrack);
        assertEquals(0, RacingGame.points);
    }

    private static int pointsOf(int driver) {
        // Driver -1 stands for the player, whose points live in RacingGame.points.
        return driver == -1 ? RacingGame.points : RacingGame.instance.driverPoints[driver];
    }

    private static int indexOfPlayer(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == -1) {
                return i;
            }
        }
        // Returns -1 when the order holds no player entry.
        return -1;
    }
}
