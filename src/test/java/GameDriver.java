import javax.microedition.media.Player;

import org.microemu.app.Headless;

/**
 * Starts the game in-process in MicroEmulator's headless host and plays it through key presses,
 * as a player would. The game keeps its state in statics, so each test class runs in its own JVM.
 */
public final class GameDriver {

    /**
     * Game keys are negative codes; digit keys are passed as their characters, such as '2'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public interface Condition {
        boolean holds();
    }

    private static boolean started;

    /** Starts the game and waits for the "press fire" prompt after the loading stages. */
    public static synchronized void start() {
        // The emulator is launched once per JVM; later calls only wait for the prompt.
        if (!started) {
            started = true;
            // "--rms memory" keeps the record stores in memory, so each test JVM starts without
            // saved records.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "--device", "org/microemu/device/large/device.xml", "--propertiesjad", "target/racing.jad", "CMIDlet"});
        }
        waitUntil("loading done", 30000, new Condition() {
            public boolean holds() {
                return RacingGame.instance != null && RacingGame.instance.showPrompt;
            }
        });
    }

    /** From the start-up prompt to the main menu, answering the music question. */
    public static void toMainMenu(boolean music) {
        // Music on or off is answered with the left or the right soft key.
        start();
        press(FIRE);
        waitUntil("music question", 5000, new Condition() {
            public boolean holds() {
                return RacingGame.gameState == 9;
            }
        });
        press(music ? LEFT_SOFT : RIGHT_SOFT);
        waitUntil("main menu", 5000, new Condition() {
            public boolean holds() {
                return RacingGame.gameState == 2 && RacingGame.screenState == 0;
            }
        });
    }

    /** Holds a key over two frames of the game loop, then lets it go, so it counts as one press. */
    public static void press(int key) {
        RacingGame.instance.keyPressed(key);
        sleep(90);
        RacingGame.instance.keyReleased(key);
        sleep(90);
    }

    /**
     * Presses the key again until the game takes it: during a race, keys are read by the race's
     * 40 ms ticks, and a press that falls in a frame without a tick is not seen.
     */
    public static void pressUntil(String what, int key, Condition taken) {
        // Gives up after 20 presses, about 3.6 s.
        for (int tries = 0; !taken.holds(); tries++) {
            if (tries == 20) {
                throw new AssertionError("the game did not take the key for " + what);
            }
            press(key);
        }
    }

    public static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Moves the menu cursor to the row showing string id, then selects it with the left soft key. */
    public static void choose(int stringId) {
        // If the id is not shown, the scan runs off the array and throws.
        int[] ids = RacingGame.instance.activeIds;
        int row = 0;
        while (ids[row] != stringId) {
            row++;
        }
        // Only moves down, so a row above the cursor is reached only if the menu wraps round.
        while (RacingGame.instance.selectedIndex != row) {
            press(DOWN);
        }
        press(LEFT_SOFT);
    }

    /** Tune (0 music, 1 crash) is the one SoundManager plays, and its player has started. */
    public static Condition playing(final int tune) {
        return new Condition() {
            public boolean holds() {
                return SoundManager.isPlaying() && SoundManager.currentIndex == tune
                    && SoundManager.players[tune].getState() == Player.STARTED;
            }
        };
    }

    public static void waitUntil(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so one that already holds returns at once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /**
     * Rides the race as a player watching the road: keeps the bike near the road's centre
     * (RaceScreen.roadOffset, 0 in the middle) until the condition holds.
     */
    public static void ride(String what, long millis, Condition until) {
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        try {
            while (!until.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out riding until " + what);
                }
                int offset = RacingGame.race.roadOffset;
                // Dead zone of ±25: an offset of 30 steers left, -30 steers right, and 20 holds no
                // key.
                int want = offset > 25 ? LEFT : offset < -25 ? RIGHT : 0;
                // Keys change only when the wanted direction changes, so a held key stays held
                // across polls.
                if (want != held) {
                    if (held != 0) {
                        RacingGame.instance.keyReleased(held);
                    }
                    if (want != 0) {
                        RacingGame.instance.keyPressed(want);
                    }
                    held = want;
                }
                sleep(20);
            }
        } finally {
            if (held != 0) {
                RacingGame.instance.keyReleased(held);
            }
        }
    }

    /** Waits for the race to load, starts it with fire and waits for the start lights' end. */
    public static void startLoadedRace() {
        waitUntil("race loaded", 20000, new Condition() {
            public boolean holds() {
                return RacingGame.raceLoaded;
            }
        });
        // Fire starts the race; phase 1 is reached after the start lights.
        press(FIRE);
        waitUntil("the start", 15000, new Condition() {
            public boolean holds() {
                return RaceScreen.phase == 1;
            }
        });
    }

    /** Rides to the finish line and waits until fire is taken (no banner over the finish). */
    public static void rideToFinish() {
        // Up to 300 s for a whole race.
        ride("the finish", 300000, new Condition() {
            public boolean holds() {
                return RaceScreen.phase == 2;
            }
        });
        waitUntil("the finish message", 10000, new Condition() {
            public boolean holds() {
                // Fire is only taken once the finish is recorded and the banner is gone.
                return RacingGame.race.finishRecorded && !RacingGame.race.bannerVisible;
            }
        });
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns the interrupt into an AssertionError so callers need no checked exception.
            throw new AssertionError(e);
        }
    }
}
