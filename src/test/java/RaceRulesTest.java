import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The race's rules, run tick by tick on a loaded race while the game itself waits at its start
 * prompt, so nothing else moves the race.
 */
public class RaceRulesTest {

    private static RaceScreen loadRace(int track) {
        GameDriver.start();
        RacingGame.gameMode = 1;
        RaceScreen.withOpponents = true;
        RacingGame.currentTrack = track;
        RaceScreen race = RacingGame.race;
        // runStage returns true once loading is done; the loop body is empty.
        for (int stage = 0; !race.runStage(stage); stage++) {
        }
        // Phase 1 is the value a running race shows in the other tests; set here without passing
        // the start prompt.
        RaceScreen.phase = 1;
        return race;
    }

    @Test
    public void hittingAnOpponentAheadInTheLaneSlowsTheBike() {
        RaceScreen race = loadRace(0);
        Graphics g = Image.createImage(240, 320).getGraphics();
        Settings car = race.cars[0];
        for (int tick = 0; tick < 8; tick++) {
            // Just ahead of the player, in the middle of the road, standing (render draws
            // nothing on its first four calls, then places the car on the screen).
            car.distance = race.offsetZ + 400;
            car.offsetX = 0;
            car.speed = 0;
            car.accumulator = -100000;
            race.bikeSpeed = 200;
            race.updatePhysics();
            race.render(g);
        }
        assertTrue("speed " + race.bikeSpeed, race.bikeSpeed < 100);
    }

    @Test
    public void aWallBeyondTheEdgeStopsTheBike() {
        // Track 2 starts with walls (edge type 3 at 190) on both sides.
        RaceScreen race = loadRace(1);
        assertEquals(3, race.segmentCode[0] >> 24);
        race.bikeSpeed = 200;
        race.cameraX += 2000;
        race.updatePhysics();
        // The camera shift puts the bike more than 32 past the wall edge at 190.
        assertTrue("offset " + race.roadOffset, race.roadOffset > 190 + 32);
        assertEquals(0, race.bikeSpeed);
        // Far off the road on the right, the heading turns the way of every right-side hit.
        assertEquals(race.roadHeading + 768, race.cameraAngle);
    }

    /**
     * The timeout turns an endless search for a car into a failure instead of a hang.
     */
    @Test(timeout = 30000)
    public void aRetirementWithNoOpponentOutOfViewIsNoEvent() throws Exception {
        RaceScreen race = loadRace(0);
        // Only cars 0 to 2 stay alive, and those are never counted as out of view, so event 2 has
        // no car to pick.
        for (int car = 3; car < race.cars.length; car++) {
            race.cars[car].dead = true;
        }
        int tail = RaceScreen.queueTail;
        Method queueEvent = RaceScreen.class.getDeclaredMethod("queueEvent", int.class);
        queueEvent.setAccessible(true);
        queueEvent.invoke(race, 2);
        // No event was queued: the tail index is unchanged.
        assertEquals(tail, RaceScreen.queueTail);
    }

    @Test
    public void takingTheLeadShowsTheLeadMessage() {
        RaceScreen race = loadRace(0);
        Graphics g = Image.createImage(240, 320).getGraphics();
        race.playerSlot = 5;
        for (int tick = 0; tick < 6 && RaceScreen.bannerEvent != 4; tick++) {
            for (int car = 0; car < race.cars.length; car++) {
                // Every opponent 2000 or more behind offsetZ, 100 apart, so the player is first.
                race.cars[car].distance = race.offsetZ - 2000 - car * 100;
            }
            race.updatePhysics();
            race.render(g);
        }
        assertEquals(1, race.position);
        assertEquals(4, RaceScreen.bannerEvent);
        // Banner texts start at string 158; event 4 reads string 158 + 4.
        assertEquals("YOU LEAD THE RACE!", RacingGame.strings[158 + 4]);
    }
}
