/*
 * Loads two sprite sets from /game.lib and steps one SpriteActor through them, checking advance's
 * results. It returns 1 and 0 while frames play, and 2 once a non-looping animation has ended,
 * after which the actor stays on its last frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteActorTest {

    @Test
    public void aNonLoopingAnimationEndsOnItsLastFrameAndALoopingOneWraps() {
        GameDriver.start();
        ResourceFile.loadLib("/game.lib", false);
        SpriteManager title = new SpriteManager();
        title.load(3, true);
        SpriteManager dust = new SpriteManager();
        dust.load(5, true);
        ResourceFile.unloadAll();

        SpriteActor actor = new SpriteActor();
        // Animation 0 of the title set plays once: after its last frame, every further call
        // returns 2 and frameStep stays on the last index.
        actor.setAnimationAt(0, 120, 80);
        int last = title.animSequences[0].length - 1;
        for (int step = 0; step < last; step++) {
            assertEquals(1, actor.advance(title, false));
        }
        assertEquals(last, actor.frameStep);
        assertEquals(2, actor.advance(title, false));
        assertTrue(actor.finished);
        assertEquals(last, actor.frameStep);
        assertEquals(2, actor.advance(title, false));

        // Dust frames last two ticks each and the animation loops.
        actor.setAnimation(6);
        assertEquals(1, actor.advance(dust, false));
        assertEquals(0, actor.advance(dust, false));
        assertEquals(1, actor.frameStep);
        actor.advance(dust, false);
        assertEquals(1, actor.advance(dust, false));
        assertEquals(0, actor.frameStep);
    }
}
