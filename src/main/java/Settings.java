/*
 * Moves and draws one opponent car in a race. update() runs each tick: in phase 1 it builds speed
 * and distance, then turns the car's distance gap to level.offsetZ into a wrapped offset, a
 * visible segment and a fraction within it. Near the player it then steers, slows or collides.
 * draw() uses the segment and fraction from the last update() to place the sprite between two
 * projected road points and pick its frame. setDifficulty() must run before racing, because
 * update() reads the static boostLimit and speedCap it sets.
 */
import javax.microedition.lcdui.Graphics;

public final class Settings implements GameConstants {

	public static final int sliceSizes[] = new int[] {
	        0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 4, 4, 5, 5, 7
	};

	public static int boostLimit;

	public static int speedCap;

	public static byte difficulty = 0;

	public static byte variety = 0;

	public int offsetX;

	public int distance;

	public int speed;

	public int screenX;

	public int screenY;

	public int screenOffset = -1;

	public int wrappedOffset = -1;

	public int frameFraction;

	public int boost;

	public int accumulator;

	public int segment = -1;

	public int turnStep;

	public static int laneCenter;

	public static int hitLow;

	public static int hitHigh;

	public boolean braking = false;

	public int accelBase;

	public int speedBase;

	public int steerFactor;

	public RaceScreen level;

	public boolean dead = false;

	public boolean visible = true;

	public int variant = 0;

	public int prevOffset;

	public int viewOffset = 0;

	public static final int[] sizeRows = new int[] {
	        160, 176, 191, 201, 211, 235, 272
	};

	public Settings() {
		level = RacingGame.race;
	}

	public final void reset(int newOffset, int newDistance) {
		// variant picks the image that paintWithImage draws from opponentSheet, so each car can
		// look different with one frame layout.
		variant = ResourceFile.randomBelow(level.opponentSheet.imageCount);
		distance = newDistance;
		offsetX = newOffset;
		speed = 0;
		turnStep = 20;
		boost = 0;
		accumulator = 0;
		accelBase = ResourceFile.randomRange(180, 255);
		speedBase = ResourceFile.randomRange(180, 255);
		ResourceFile.randomRange(128, 255);
		if (variety == 1) {
			// Only when variety is 1 do cars steer at different rates; otherwise each steers at
			// full strength, 255/256.
			steerFactor = ResourceFile.randomRange(128, 255);
		} else {
			steerFactor = 255;
		}
		ResourceFile.randomBelow(4);
	}

	public final void update() {
		if (dead) {
			return;
		}
		if (RaceScreen.phase == 1) {
			// The accumulator grows 80 per tick, so boost rises slowly until boostLimit caps it:
			// 320>>8 is 1 after 4 ticks, and 560>>8 is 2 after 7.
			accumulator += 80;
			boost = accumulator >> 8;
			if (boost > boostLimit) {
				boost = boostLimit;
			}
			// The cap is checked before the step is added, so speed can pass it by one step. With
			// speedCap 165 and speedBase 180 the cap is 116; with boost 3 and accelBase 180 each
			// step is 540>>8 = 2.
			if (speed < (speedCap * speedBase) >> 8) {
				speed += (boost * accelBase) >> 8;
			}
			if (speed < 0) {
				speed = 0;
			}
			distance += speed;
		}
		screenOffset = (distance - level.offsetZ) >> 1;
		wrappedOffset = screenOffset;
		// Wraps the offset into plus or minus half a lap, in units of 256 per segment. With
		// circuitLength 100 that range is -12800..12800, so a car just behind across the start
		// line still reads as close.
		while (wrappedOffset < -(level.circuitLength << 8) / 2) {
			wrappedOffset += level.circuitLength << 8;
		}
		while (wrappedOffset > (level.circuitLength << 8) / 2) {
			wrappedOffset -= level.circuitLength << 8;
		}
		viewOffset = screenOffset + ((512 - level.segmentFraction) >> 1);
		frameFraction = viewOffset & 0xFF;
		// Each segment spans 256 units. viewOffset 768 gives segment 19-3 = 16 with frameFraction
		// 0, and -256 gives 19+1 = 20; the loop below lifts negative remainders from %.
		segment = (18 - (viewOffset >> 8)) + 1;
		segment %= level.circuitLength;
		while (segment < 0) {
			segment += level.circuitLength;
		}
		if (RaceScreen.phase != 1) {
			return;
		}
		int diff = (offsetX - level.roadOffset);
		// A car up to 2000 units behind the player and within 40 of the player's road offset slows
		// in proportion: at -1000 the scale is 128, so speed halves. It also steers 20 away from
		// the player's side, turning back at the ±127 edges.
		if (wrappedOffset < 0 && wrappedOffset > -2000 && Math.abs(diff) < 40) {
			int steerScale = (-(wrappedOffset << 8)) / 2000;
			speed = (speed * steerScale) >> 8;
			if (diff > 0) {
				turnStep = 20;
			} else {
				turnStep = -20;
			}
			if (turnStep > 0 && offsetX > 127) {
				turnStep = -20;
			}
			if (turnStep < 0 && offsetX < -127) {
				turnStep = 20;
			}
			offsetX += (turnStep * steerFactor) >> 8;
		}
		// Only segments 0..19 are tested for hits. prevOffset is still kept so the crossing test
		// below stays correct.
		if (segment < 0 || segment >= 20) {
			prevOffset = wrappedOffset;
			return;
		}
		laneCenter = 120;
		// The player's hit band runs from 38 above to 33 below carSprite.offsetY, and the player
		// spans laneCenter ±15.
		hitLow = (level.carSprite.offsetY - 33) - 5;
		hitHigh = level.carSprite.offsetY + 33;
		// The car's 30-wide, 66-tall box overlaps the player's bottom edge, so the car stops and
		// is pushed 32 to the side away from the player, within ±120.
		if (screenY > hitHigh && (screenY - 66) < hitHigh
		        && screenX + 15 > laneCenter - 15 && (screenX - 15) < laneCenter + 15) {
			speed = 0;
			if (level.roadOffset > 0) {
				offsetX -= 32;
			} else {
				offsetX += 32;
			}
			if (offsetX > 120) {
				offsetX = 120;
			}
			if (offsetX < -120) {
				offsetX = -120;
			}
		}
		if (screenY >= hitLow && wrappedOffset >= 0) {
			// The offset turned from negative to non-negative during this tick, so the car passed
			// through the player; it is pushed aside as above.
			if (prevOffset < 0) {
				speed = 0;
				if (level.roadOffset > 0) {
					offsetX -= 32;
				} else {
					offsetX += 32;
				}
				if (offsetX > 120) {
					offsetX = 120;
				}
				if (offsetX < -120) {
					offsetX = -120;
				}
			} else if (screenX > laneCenter - 15 && screenX < laneCenter + 15) {
				// On a centred hit the player's speed drops below this car's speed, by 10 or 20,
				// and never below 0.
				if (level.bikeSpeed > 190) {
					level.bikeSpeed = speed - 10;
				} else {
					level.bikeSpeed = speed - 20;
				}
				if (level.bikeSpeed < 0) {
					level.bikeSpeed = 0;
				}
				if (!level.spectating) {
					RacingGame.sound.play(1, 1);
				}
				RacingGame.vibrate();
			} else if (screenX + 15 > laneCenter - 15 && (screenX - 15) < laneCenter - 15) {
				level.bikeSpeed = speed;
				if (!level.spectating) {
					RacingGame.sound.play(1, 1);
				}
				RacingGame.vibrate();
				offsetX -= 20;
				level.spin = -64 + 127;
				// crashed is set only if more than 1000 ms have passed since crashTime and
				// shownSpeed is above 120.
				if (!RaceScreen.crashed && (RacingGame.frameTime - RaceScreen.crashTime) > 1000L
				        && level.shownSpeed > 120) {
					RaceScreen.crashed = true;
				}
			} else if (screenX - 15 < laneCenter + 15 && (screenX + 15) > laneCenter + 15) {
				if (!level.spectating) {
					RacingGame.sound.play(1, 1);
				}
				RacingGame.vibrate();
				level.bikeSpeed = speed;
				offsetX += 20;
				level.spin = -64;
				if (!RaceScreen.crashed && (RacingGame.frameTime - RaceScreen.crashTime) > 1000L
				        && level.shownSpeed > 120) {
					RaceScreen.crashed = true;
				}
			} else {
				if (offsetX > 120) {
					offsetX = 120;
				}
				if (offsetX < -120) {
					offsetX = -120;
				}
			}
		}
		// Kept for the next tick's crossing test.
		prevOffset = wrappedOffset;
	}

	public final void draw(Graphics g) {
		if (dead || !visible) {
			return;
		}
		int x0 = level.screenX[segment - 1];
		int y0 = level.screenY[segment - 1];
		int w0 = level.screenScale[segment - 1] >> 8;
		int x1 = level.screenX[segment];
		int y1 = level.screenY[segment];
		int w1 = level.screenScale[segment] >> 8;
		int dy = (y1 - y0) + 1;
		int dw = (w1 - w0) + 1;
		int dx = (x1 - x0) + 1;
		// frameFraction 0 puts the car at x1 with width w1. For y0 200, y1 210 and fraction 128,
		// baseY is 200 + (11*127>>8) = 205.
		int curX = x1 - ((dx * frameFraction) >> 8);
		int baseY = y0 + ((dy * (255 - frameFraction)) >> 8);
		// offsetX scales with the road width at this depth: offsetX 100 at width 128 moves the car
		// 50 pixels.
		screenX = curX + (((offsetX * (w1 - ((dw * frameFraction) >> 8))) >> 8));
		screenY = baseY;
		if (screenY < 160 || screenY > 278) {
			return;
		}
		int row;
		// row counts how many sizeRows screenY exceeds, 0..6. Then 6 - row picks the size, and
		// +7 or +14 picks the lean, so frameStep stays within 0..20.
		for (row = 0; row < 6 && screenY > sizeRows[row]
		        && screenY < 320; row++) {
		}
		if (row < 0 || row > 6) {
			return;
		}
		level.opponentSprite.setAnimation(0);
		level.opponentSprite.frameStep = 6 - row;
		// The curve is read at segmentCounter minus segment, wrapped into 0..circuitLength-1.
		// Below speed 75 the car leans as if the road were straight.
		int curveOffset = level.segmentCurve[(((level.segmentCounter - segment) + level.circuitLength) % level.circuitLength)];
		if (speed < 75) {
			curveOffset = 0;
		}
		if (curveOffset < 0) {
			level.opponentSprite.frameStep += 7;
		} else if (curveOffset > 0) {
			level.opponentSprite.frameStep += 14;
		}
		// Phases -1 and 0 pin frame 0 when braking and frame 3 otherwise, whatever the size and
		// lean.
		if (RaceScreen.phase == -1 || RaceScreen.phase == 0) {
			if (braking) {
				level.opponentSprite.frameStep = 0;
			} else {
				level.opponentSprite.frameStep = 3;
			}
		}
		level.opponentSprite.offsetX = screenX;
		level.opponentSprite.offsetY = screenY;
		if (level.opponentSprite.frameStep < 0 || level.opponentSprite.frameStep > 20) {
			System.out.println("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
		}
		try {
			// Errors are caught so that one car failing to draw does not stop the rest of the
			// frame.
			level.opponentSprite.paintWithImage(g, level.opponentSheet, variant);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("ERROR DRAWING ENEMIES :::: " + e.toString());
		}
	}

	public static void setDifficulty() {
		// Any other difficulty value keeps the earlier limits.
		switch (difficulty) {
			case 0:
				boostLimit = 2;
				speedCap = 165;
				break;
			case 1:
				boostLimit = 3;
				speedCap = 176;
				break;
			case 2:
				boostLimit = 4;
				speedCap = 187;
				break;
		}
	}
}
