/*
 * Plays animations from a SpriteManager sheet. animIndex picks a sequence, frameStep picks an
 * aframe in it, and frameTicks counts the calls spent on that aframe. The setAnimation methods
 * restart at step 0. advance() moves the timing forward, and the paint methods draw the current
 * aframe's frame, one fmodule at a time, relative to offsetX and offsetY. Callers may also set
 * frameStep directly, without advance().
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteActor {

	public int animIndex;

	public int offsetX = 0;

	public int offsetY = 0;

	public int frameTicks;

	public int frameStep;

	public boolean finished = false;

	public final void setAnimationAt(int anim, int x, int y) {
		animIndex = anim;
		offsetX = x;
		offsetY = y;
		frameTicks = 0;
		frameStep = 0;
		finished = false;
	}

	public final void setAnimation(int anim) {
		animIndex = anim;
		frameTicks = 0;
		frameStep = 0;
		finished = false;
	}

	/**
	 * Returns 0 while the current aframe is held, 1 when an aframe starts or the animation loops
	 * back, and 2 once a non-looping animation has ended. It needs a sheet loaded with
	 * aframeDurations (flag 0x1000).
	 */
	public final int advance(SpriteManager spriteSheet, boolean applyOffsets) {
		int result = 0;
		if (finished) {
			return 2;
		}
		short rawAFrame = spriteSheet.animSequences[animIndex][frameStep];
		if (frameTicks == 0) {
			result = 1;
			// The movement is applied once, when the aframe starts, and only if the sheet has
			// aframe offsets (flag 0x0400).
			if (applyOffsets && (spriteSheet.flags & 0x0400) != 0) {
				offsetX += spriteSheet.aframeDx[rawAFrame];
				offsetY += spriteSheet.aframeDy[rawAFrame];
			}
		}
		frameTicks++;
		// An aframe with duration 3 is held for three calls: ticks 1 and 2 keep it, and 3 resets
		// the count and steps on.
		if (frameTicks >= spriteSheet.aframeDurations[rawAFrame]) {
			frameTicks = 0;
			frameStep++;
			if (!(frameStep < spriteSheet.animSequences[animIndex].length)) {
				if ((spriteSheet.animFlags[animIndex] & 0x01) == 0) {
					// Steps back so frameStep still indexes the last aframe, and paint keeps
					// showing the end pose.
					frameStep--;
					finished = true;
					result = 2;
				} else {
					frameStep = 0;
					result = 1;
				}
			}
		}
		return result;
	}

	public final void paint(Graphics g, SpriteManager spriteSheet) {
		// The sequence gives an aframe, aframeIndices turns it into a frame, and frameModules
		// lists that frame's fmodules.
		short rawAFrame = spriteSheet.aframeIndices[spriteSheet.animSequences[animIndex][frameStep]];
		int parts = spriteSheet.frameModules[rawAFrame].length;
		for (int i = 0; i < parts; i++) {
			short fmod = spriteSheet.frameModules[rawAFrame][i];
			int flip = 0;
			if ((spriteSheet.flags & 0x0080) != 0) {
				byte f = spriteSheet.fmoduleFlags[fmod];
				// With fmodule flags on (0x0080), bit 0x01 rotates and bit 0x02 mirrors, and the
				// two combine.
				if ((f & 0x01) != 0) {
					flip = Sprite.TRANS_MIRROR_ROT180;
				}
				if ((f & 0x02) != 0) {
					flip |= Sprite.TRANS_MIRROR;
				}
			}
			short mod = spriteSheet.moduleIndex[fmod];
			try {
				// The source image comes from each module's entry in moduleImages, so the sheet
				// needs flag 0x0040.
				g.drawRegion(spriteSheet.images[spriteSheet.moduleImages[mod]],
				    spriteSheet.srcX[mod], spriteSheet.srcY[mod],
				    spriteSheet.srcWidth[mod], spriteSheet.srcHeight[mod], flip,
				    offsetX + spriteSheet.offsetX[fmod],
				    offsetY + spriteSheet.offsetY[fmod],
				    0);
			} catch (Exception e) {
				RacingGame.log("CActor.paint error:\n" + e.toString());
			}
		}
	}

	public final void paintWithImage(Graphics g, SpriteManager spriteSheet, int img) {
		short rawAFrame = spriteSheet.aframeIndices[spriteSheet.animSequences[animIndex][frameStep]];
		int parts = spriteSheet.frameModules[rawAFrame].length;
		for (int i = 0; i < parts; i++) {
			short fmod = spriteSheet.frameModules[rawAFrame][i];
			int flip = 0;
			if ((spriteSheet.flags & 0x0080) != 0) {
				byte f = spriteSheet.fmoduleFlags[fmod];
				if ((f & 0x01) != 0) {
					flip = Sprite.TRANS_MIRROR_ROT180;
				}
				if ((f & 0x02) != 0) {
					flip |= Sprite.TRANS_MIRROR;
				}
			}
			short mod = spriteSheet.moduleIndex[fmod];
			try {
				// The caller picks the image, not moduleImages. One frame layout can so be drawn
				// from several image variants that share the same rectangles.
				g.drawRegion(spriteSheet.images[img], spriteSheet.srcX[mod], spriteSheet.srcY[mod],
				    spriteSheet.srcWidth[mod], spriteSheet.srcHeight[mod], flip,
				    offsetX + spriteSheet.offsetX[fmod], offsetY + spriteSheet.offsetY[fmod],
				    0);
			} catch (Exception e) {
				RacingGame.log("CActor.paint error:\n" + e.toString());
			}
		}
	}
}
