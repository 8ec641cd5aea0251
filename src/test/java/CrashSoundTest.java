/*
 * Crashes the bike into the left roadside and checks the crash sound, tune 1. While sound is on,
 * it must play for each of two crashes. Once music is turned off from the pause menu, a third
 * crash must play nothing. rideLeft holds the left key and watches wheelAngle for -40, the mark of
 * a hit. Between crashes, GameDriver.ride steers back to the road and regains speed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class CrashSoundTest {

    /**
     * Rides into the left side of the road until the condition holds; returns whether the bike
     * hit the side (a hit on the left sets the wheel to -40, which steering left alone never does).
     */
    private static boolean rideLeft(long millis, GameDriver.Condition until) {
        boolean hit = false;
        RacingGame.instance.keyPressed(GameDriver.LEFT);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !until.holds()) {
            // The angle is sampled every 5 ms, since the -40 may last only briefly.
            hit |= RacingGame.race.wheelAngle == -40;
            GameDriver.sleep(5);
        }
        // The key is let go even when the time runs out, so later riding is not left steering.
        RacingGame.instance.keyReleased(GameDriver.LEFT);
        return hit;
    }

    @Test
    public void aCrashPlaysItsSoundEachTimeWhileSoundIsOnAndNothingWhenOff() {
        GameDriver.toMainMenu(true);
        GameDriver.choose(4);
        GameDriver.choose(3);
        GameDriver.startLoadedRace();
        GameDriver.ride("speed", 15000, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.race.bikeSpeed > 60;
            }
        });
        // Two crashes in a row show that the sound plays each time and not just once.
        for (int time = 0; time < 2; time++) {
            rideLeft(10000, GameDriver.playing(1));
            assertTrue("the crash sound", GameDriver.playing(1).holds());
            // Before the next crash, wait until the sound has ended and the bike is back near the
            // centre at speed, so the next start of tune 1 comes from a new hit.
            GameDriver.ride("the sound's end, back on the road", 30000, new GameDriver.Condition() {
                public boolean holds() {
                    return !SoundManager.isPlaying() && Math.abs(RacingGame.race.roadOffset) < 60
                        && RacingGame.race.bikeSpeed > 60;
                }
            });
        }
        // The left soft key in a race opens pause menu 7. Down and then right on that row turns
        // music off.
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(7, RacingGame.screenState);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertFalse(RacingGame.sound.musicEnabled);
        GameDriver.press(GameDriver.UP);
        // Back up to the first row, fire resumes the race (gameState 3).
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, RacingGame.gameState);
        GameDriver.ride("speed", 30000, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.race.bikeSpeed > 60;
            }
        });
        // One-element arrays let the anonymous condition record what it sees, since it can only
        // capture final locals.
        final boolean[] played = {false};
        final boolean[] hit = {false};
        boolean sawHit = rideLeft(15000, new GameDriver.Condition() {
            public boolean holds() {
                played[0] |= SoundManager.isPlaying();
                hit[0] |= RacingGame.race.wheelAngle == -40;
                return hit[0];
            }
        });
        // The short wait gives a sound that would start late after the hit time to show up.
        GameDriver.sleep(300);
        assertTrue(sawHit || hit[0]);
        assertFalse(played[0] || SoundManager.isPlaying());
        assertTrue(SoundManager.players[1].getState() != Player.STARTED);
    }
}
