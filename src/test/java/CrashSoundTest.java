import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class CrashSoundTest {

    private static GameDriver.Condition playing(final int tune) {
        return new GameDriver.Condition() {
            public boolean holds() {
                return SoundManager.isPlaying() && SoundManager.currentIndex == tune
                    && SoundManager.players[tune].getState() == Player.STARTED;
            }
        };
    }

    /** Rides into the left side of the road for a while; returns the furthest it got. */
    private static int rideLeft(long millis, GameDriver.Condition until) {
        int furthest = 0;
        RacingGame.instance.keyPressed(GameDriver.LEFT);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !until.holds()) {
            furthest = Math.min(furthest, RacingGame.race.steerAngle);
            GameDriver.sleep(5);
        }
        RacingGame.instance.keyReleased(GameDriver.LEFT);
        return furthest;
    }

    @Test
    public void aCrashPlaysItsSoundEachTimeWhileSoundIsOnAndNothingWhenOff() {
        GameDriver.toMainMenu(true);
        GameDriver.choose(4);
        GameDriver.choose(3);
        GameDriver.waitUntil("race loaded", 20000, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.busy;
            }
        });
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitUntil("the start", 15000, new GameDriver.Condition() {
            public boolean holds() {
                return RaceScreen.phase == 1 && RacingGame.race.boost > 60;
            }
        });
        for (int time = 0; time < 2; time++) {
            rideLeft(10000, playing(1));
            assertTrue("the crash sound", playing(1).holds());
            GameDriver.ride("the sound's end", 10000, new GameDriver.Condition() {
                public boolean holds() {
                    return !SoundManager.isPlaying();
                }
            });
        }
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals(7, RacingGame.screenState);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.RIGHT);
        assertFalse(RacingGame.sound.ready);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(3, RacingGame.gameState);
        GameDriver.ride("speed", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return RacingGame.race.boost > 60;
            }
        });
        final boolean[] played = {false};
        int furthest = rideLeft(15000, new GameDriver.Condition() {
            public boolean holds() {
                played[0] |= SoundManager.isPlaying();
                return RacingGame.race.steerAngle < -200;
            }
        });
        GameDriver.sleep(300);
        assertTrue("furthest " + furthest, furthest < -200 || RacingGame.race.steerAngle < -200);
        assertFalse(played[0] || SoundManager.isPlaying());
        assertTrue(SoundManager.players[1].getState() != Player.STARTED);
    }
}
