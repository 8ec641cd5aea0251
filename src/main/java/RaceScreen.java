/*
 * Runs one race on a 240 by 320 screen. Setup goes through runStage 0 to 4 in order: reset, the
 * track background and road stripe images, the circuit file, the car grid with 40 settling ticks,
 * and the gear limits. Stage 3 needs the background from stage 1 and the segment arrays from stage
 * 2, and loadAssets supplies the sprites. Each tick, updatePhysics turns keys into speed and
 * heading, moves the camera, lets advanceTrack slide a 20-point road window along the circuit,
 * projects that window into screenX, screenY and screenScale, then updates opponents, lap times
 * and random events. render paints sky, background, ground bands, road rows, roadside shapes and
 * cars from those arrays, and it drives the intro, start lights, crash and finish overlays. The
 * static phase field sequences the race: -1 intro, 0 start lights, 1 racing, 2 after the finish,
 * and 3, in which updatePhysics only handles the exit key.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Race screen: pseudo-3D road rendering, player car handling and opponent cars.
 */
public final class RaceScreen implements GameConstants {

    /**
     * Set once the phase-1 startup animation (state 9) reaches frame 1. Until then updatePhysics
     * keeps showing state 9 and nudges shownSpeed above 0 so the standstill state cannot override
     * it.
     */
    private boolean startupDone = false;
    /**
     * Becomes true 1000 ms after bootTime, which ends the launch pose (state 7). A drift can only
     * begin once it is set.
     */
    private boolean launchDone = false;
    /**
     * Base vertical offset added, together with heightOffset, to every road point's height
     * difference before projection. Larger values place the road lower on screen.
     */
    public static int cameraHeight = 600;
    /**
     * Multiplied each phase-1 tick by the current gear's factor from gearLimits and added into
     * accelRemainder.
     */
    public int acceleration = 125;
    /**
     * Selects handling. 0 scales shownSpeed by 220/256, any other value by 240/256. Steering grip
     * is 26 when this is 1 and 40 otherwise.
     */
    public int gears = 0;
    public int steering = 125;
    /**
     * Brake strength: each braking tick removes 10 * brakeRate >> 8 from bikeSpeed, so the default
     * 125 removes 4.
     */
    public int brakeRate = 125;
    /**
     * Ceiling for bikeSpeed while accelerating. Together with stepCount it is also the top of gear
     * 5's rev span.
     */
    public int topSpeed = 255;
    /**
     * Steering rate factor: cameraAngle moves by turnRate * maxTurn >> 8 per tick. applyGears sets
     * 512, which at full turnRate 256 is 2 degrees per tick, because cameraAngle holds degrees
     * times 256.
     */
    public int maxTurn = 255;
    /**
     * Shifts the projected road and the car sprite together. It is added to every projected
     * height, counts down by 20 from 600 during the intro, and later alternates between 0 and 51
     * for the off-track shake.
     */
    public int heightOffset = 600;
    /**
     * Player's sideways place on the road, in 256ths of the projected road width at the player,
     * negative to the left. Plus or minus 125 counts as on track, and edge hazards compare it with
     * the per-segment edge codes.
     */
    public int roadOffset = 0;
    /**
     * Track heading at the player, in the same degrees-times-256 units as cameraAngle,
     * interpolated between the two nearest road points.
     */
    public int roadHeading = 0;
    /**
     * Steering build-up. It grows by a grip-based step while a steer key is held, halves each tick
     * without steering, and picks the leaning car animation.
     */
    public int wheelAngle = 0;
    /**
     * Together with velocity, a value that advanceTrack grows by an increasing step each tick. It
     * is capped at horizonY, and hitting the cap zeroes velocity.
     */
    public int distance = 0;
    /**
     * Player speed in internal units, 0 up to topSpeed while accelerating. It drives movement,
     * gear choice, revs and the shown speed.
     */
    public int bikeSpeed = 0;
    /**
     * Sideways push applied in the next movement step and then cleared. Edge hits and steering
     * changes feed it.
     */
    public int spin = 0;
    public int velocity = 0;
    /**
     * Player heading in degrees times 256. Steering keeps it within 25 degrees (6400) of
     * roadHeading, and edge hits kick it by 3 degrees (768).
     */
    public int cameraAngle = 0;
    /**
     * Speed shown to the player: bikeSpeed scaled by 220/256 or 240/256 depending on gears.
     * Animation and drift thresholds compare against it.
     */
    public int shownSpeed = 0;
    /**
     * Direction components from the trig helpers, recomputed each tick from cameraAngle. sinAngle
     * and cosAngle move the car forward; tiltSin and tiltCos, 90 degrees further round, move it
     * sideways by spin.
     */
    public int sinAngle;
    public int cosAngle;
    public int tiltSin;
    public int tiltCos;
    /**
     * Road height one segment further ahead, interpolated between road points 17 and 18.
     * advanceTrack uses it as the cap for distance.
     */
    public int horizonY = 0;
    /**
     * Player's segment count since the start, segmentCounter - 18. Taken modulo circuitLength it
     * gives the lap segment used for lap timing and dust.
     */
    public int segmentIndex;
    /**
     * Distance along the circuit in road units: 512 per segment plus the part of the current
     * segment already covered. For example, segmentIndex 10 with segmentFraction 200 gives 5120 +
     * 312 = 5432.
     */
    public int offsetZ;
    /**
     * Pairs of (speed limit, acceleration factor) per gear. A gear applies while bikeSpeed is
     * below its limit, and its factor multiplies acceleration.
     */
    public short[] gearLimits = {50, 4, 100, 4, 160, 3, 190, 2, 220, 1, 256, 1};
    /**
     * Pairs of (start, end) speeds per gear. revs is computed as the fraction of the gear's range
     * already covered.
     */
    public short[] speedBreakpoints = {0, 64, 32, 100, 84, 160, 100, 200, 140, 230, 170, 255};
    public short gear = 0;
    /**
     * Rev fraction within the current gear in 1/256 units. Values above 256 occur when bikeSpeed
     * is past the gear's end speed.
     */
    public int revs;
    /**
     * Set by resetRace. updatePhysics clears it in phase 2 and stamps startTime, from which the
     * post-finish slowdown in advanceTrack counts 15 s.
     */
    public boolean raceStartPending;
    public long startTime;
    public SpriteManager carSheet;
    public SpriteActor carSprite;
    public SpriteActor overlaySprite;
    /**
     * Time and previous state of the last car animation switch, used to delay switching back to
     * lastState for 300 ms.
     */
    public long lastChange;
    public int lastState;
    /**
     * Frame counter cycling 0 to 3 for the post-finish overlay animation, advanced once per new
     * segment.
     */
    public int overlayFrame;
    public SpriteManager startLightsSheet;
    public SpriteActor startLightsSprite;
    /**
     * Static flag for whether dust is drawn this frame. Braking and driving far off the road set
     * it; updatePhysics clears it outside phase 1, while paused, or at standstill.
     */
    public static boolean showDust = false;
    public SpriteManager dustSheet;
    public SpriteActor dustSprite;
    /**
     * Race place, 1-based. setupCars sets the grid place, and in phase 1 updatePhysics recounts it
     * every tick from the cars ahead.
     */
    public int position;
    /**
     * Place from the last change, so the take-the-lead event fires only on the tick the place
     * becomes 1.
     */
    public int lastPosition;
    /**
     * Race time in ms, recorded once on the first phase-2 tick as frameTime minus raceStart.
     */
    public long totalTime;
    /**
     * Timestamps that pace the intro rise (every 100 ms) and the start-lights frames (every 550
     * ms) in render.
     */
    public long lastRiseTime;
    public long lastLightsTime;
    /**
     * Static start time of the current crash overlay frame, and then of the 2 s blink that
     * follows.
     */
    public static long crashTime = 0L;
    /**
     * When the phase-1 launch pose started; launchDone is set 1000 ms later.
     */
    public long bootTime;
    /**
     * When the current drift began. The drift cannot be ended within 300 ms of this, and animation
     * state 7 shows for its first 300 ms.
     */
    public long driftStart;
    /**
     * When a drift end was requested. The drift ends on the first tick 50 ms or more later.
     */
    public long lastSteer;
    /**
     * When the finish was crossed. The overlay shows animation 15 for the first second after it.
     */
    public long finishTime;
    /**
     * Time of the last drift-end request. A new drift needs 500 ms since it, and a new end request
     * needs 300 ms.
     */
    public long lastAction;
    /**
     * Counts the first render calls; render draws nothing until it exceeds 3.
     */
    public int frameCount;
    /**
     * Latched when laps reaches lapsToWin outside mode 0, so the finish switch runs only once.
     */
    public boolean finished;
    /**
     * Set when the launch pose timer has been started, so bootTime is stamped only once.
     */
    public boolean wasStarted;
    /**
     * True while roadOffset is within plus or minus 125. A drift needs it, and leaving the track
     * ends the drift.
     */
    public boolean onTrack;
    /**
     * Drift state. drifting stays on from the start until the end completes, driftStarted marks
     * the accelerating part, and driftEnding marks the 50 ms wind-down after an end request.
     */
    public boolean drifting;
    /**
     * Set after a finish in second or third place. It shows animation 14 and keeps the overlay
     * sprite painted.
     */
    public boolean raceOver;
    public boolean driftStarted;
    public boolean driftEnding;
    /**
     * Static crash flag. While it is set, speed is held at 0 and render plays the crash overlay
     * frames, then hands over to blinking.
     */
    public static boolean crashed = false;
    public static boolean blinking = false;
    public static int blinkCounter = 0;
    /**
     * Render latches for a crash: crashShown starts the overlay once, and crashSideSet picks
     * crashSide (-1 or 1) once.
     */
    public boolean crashShown;
    public boolean crashSideSet;
    public int crashSide;
    /**
     * Per-frame crash displacement in pixels: for each overlay frame the car rises crashRise and
     * moves crashSpread sideways.
     */
    public static int crashRise = 10;
    public static int crashSpread = 25;
    public int carCount;
    /**
     * Static switch for opponents. When false, setupCars creates no cars and the opponent, place
     * and event code is skipped.
     */
    public static boolean withOpponents = true;
    /**
     * Opponent cars. Index order matters, because events only remove cars from index 3 up.
     */
    public Settings[] cars;
    public SpriteManager opponentSheet;
    public SpriteActor opponentSprite;
    /**
     * carDist holds each car's wrappedOffset for the place count. carOrder is a copy that the
     * visibility pass marks with -1 as it takes cars.
     */
    public int[] carDist;
    public int[] carOrder;
    /**
     * Static race phase. It is -1 at reset; render moves it to 0 and then 1, and advanceTrack
     * moves it to 2.
     */
    public static int phase = -1;
    /**
     * Index into segmentClimb of the next climb to apply, wrapping at circuitLength.
     */
    public int climbIndex;
    /**
     * Per-segment shape index and ground band index from the circuit file, -1 for none.
     */
    public int[] segmentShape;
    public int[] segmentBand;
    /**
     * 20-slot rings matching the road window. Each slot holds a band (fill type, color) or -1, and
     * a shape record copied from objectShapes with the part count in element 0 and room for 400
     * ints.
     */
    public int[][] sliceBands;
    public int[][] sliceShapes;
    /**
     * Ring slot written for the newest far segment; it moves down by one per new segment.
     */
    public int headIndex;
    /**
     * Number of segments in a lap, read from the circuit file. Every per-segment array has this
     * length, and indices into them wrap by it.
     */
    public int circuitLength;
    /**
     * Per-segment curve: whole degrees of heading change in the high bits, and a low byte carried
     * through to the road rows' inset.
     */
    public int[] segmentCurve;
    public long tick;
    /**
     * Number of segments appended to the road window since the race reset; laps and segmentIndex
     * derive from it.
     */
    public int segmentCounter;
    /**
     * Height change per segment, added to each new far road point.
     */
    public int[] segmentClimb;
    /**
     * Packed edge codes per segment in roadOffset units: bits 24-31 are the left hazard type,
     * 16-23 the left edge distance, 8-15 the right type and 0-7 the right edge distance.
     */
    public int[] segmentCode;
    /**
     * Roadside shape library. Each entry holds a part count, then per part its type, a color, and
     * 9, 5, 6 or 3 parameters for types 0 to 3.
     */
    public int[][] objectShapes;
    /**
     * Ground bands as (fill type, color) pairs, indexed by band number times 2.
     */
    public int[] groundBands;
    /**
     * Per-segment curve class from -3 to 3, filled by loadCircuit: the sign gives the turn
     * direction and the size gives the sharpness.
     */
    public int[] segmentSide;
    /**
     * Scale factors in 1/256 for sprite levels 0 to 5; level 6 is the unscaled image. A
     * 100-pixel-wide sprite becomes 10 pixels wide at level 0 and 83 at level 5.
     */
    public static final int[] spriteScales = {27, 50, 67, 82, 107, 151, 215};
    /**
     * Per sprite slot, seven images from smallest (level 0) to original (level 6).
     */
    public Image[][] spriteFrames;
    /**
     * Per slot and level, the half width shifted left 8 and ORed with the height, so render can
     * place the sprite by its bottom centre.
     */
    public int[][] spriteAnchors;
    /**
     * Two alternating sets of 64 pre-scaled, one-pixel-tall road rows with widths from 48 to 630,
     * chosen per screen row by width.
     */
    public Image[][] roadStripes;
    /**
     * Half width of each stripe row, subtracted from the row centre so the image is centred.
     */
    public short[] stripeOffsets;
    /**
     * Default colors. loadLevelBackground replaces sky, road, ground and line per track, while
     * fogNear and fogFar keep these values.
     */
    public static int skyColor = 3494296;
    public static int groundColor = 5219417;
    public static int roadColor = 1987393;
    public static int lineColor = 7250837;
    public static int fogNear = 4144955;
    public static int fogFar = 4807767;
    /**
     * Color channels cached for blending. They must be recomputed whenever the matching colors
     * change, as loadLevelBackground does.
     */
    public static int groundR = (groundColor & 0xff0000) >> 16;
    public static int groundG = (groundColor & 0xff00) >> 8;
    public static int groundB = groundColor & 0xff;
    public static int roadR = (roadColor & 0xff0000) >> 16;
    public static int roadG = (roadColor & 0xff00) >> 8;
    public static int roadB = roadColor & 0xff;
    public static int lineR = (lineColor & 0xff0000) >> 16;
    public static int lineG = (lineColor & 0xff00) >> 8;
    public static int lineB = lineColor & 0xff;
    public Image background;
    /**
     * Per-track row. Columns 0 to 3 give the sky, road, ground and line colors, column 6 is the
     * variant passed when loading road stripes, and column 7 is the background resource id.
     */
    public static final int[][] levelConfig = {{7133694, 11178345, 15324326, 11178345, 13611650, 15526606, 0, 2},
    {13029355, 2506766, 5998387, 2506766, 2506766, 2506766, 1, 3},
    {4818883, 4087815, 5998387, 3165461, 5666084, 7575885, 2, 1},
    {11653106, 4087815, 5998387, 3165461, 5666084, 7575885, 2, 0},
    {11653106, 2506766, 5998387, 7443627, 5202023, 4341814, 1, 0},
    {4818883, 2506766, 5998387, 2506766, 2506766, 2506766, 3, 1},
    {11653106, 2832654, 3640355, 9150394, 11178345, 15324326, 2, 0},
    {13029355, 2506766, 5998387, 7443627, 5202023, 4341814, 1, 3},
    {7133694, 4087815, 5998387, 3165461, 5666084, 7575885, 1, 2},
    {4818883, 4087815, 5998387, 3165461, 5666084, 7575885, 2, 1},
    {13029355, 2506766, 5998387, 7443627, 5202023, 4341814, 1, 3},
    {4818883, 4087815, 5998387, 3165461, 5666084, 7575885, 1, 1},
    {7133694, 4087815, 5998387, 3165461, 5666084, 7575885, 2, 2},
    {4818883, 4087815, 5998387, 3165461, 5666084, 7575885, 1, 1},
    {13029355, 2506766, 5998387, 7443627, 5202023, 4341814, 1, 3},
    {11653106, 2506766, 5998387, 7443627, 5202023, 4341814, 1, 0},
    {7133694, 2506766, 5998387, 7443627, 5202023, 4341814, 2, 2},
    {13029355, 2506766, 5998387, 7443627, 5202023, 4341814, 3, 3}};
    /**
     * Horizontal scroll of the background in pixels, between minus and plus backgroundWidth. A
     * 90-degree turn scrolls exactly one full width.
     */
    public int backgroundOffset;
    public int backgroundWidth;
    public int backgroundHeight;
    /**
     * Player's grid slot in rows of three. Outside modes 0, 2 and 3, setupCars puts the player
     * last, and qualifying stores its result here.
     */
    public int playerSlot;
    /**
     * Static number of laps needed to finish. Leaving qualifying reloads it from
     * RacingGame.selectedLaps.
     */
    public static int lapsToWin = 4;
    /**
     * Whole laps done, derived from segmentCounter.
     */
    public int laps;
    /**
     * Camera position in road units. cameraY follows the road height, and cameraX starts in the
     * grid lane.
     */
    public int cameraY;
    public int cameraX;
    public int cameraZ;
    /**
     * Direction vector for advanceTrack's passed-point test, copied each tick from sinAngle and
     * cosAngle.
     */
    public int sinCam;
    public int cosCam;
    /**
     * Heading used for projection, equal to cameraAngle after steering.
     */
    public int lookAngle;
    /**
     * Distance from the camera to the nearest road point along the heading, kept between 0 and 512
     * by advanceTrack. It weights the interpolation between neighbouring points.
     */
    public int segmentFraction;
    /**
     * Road window of 20 points 512 units apart, index 0 farthest and 19 nearest. roadAngle packs
     * the heading in degrees times 256 with the curve low byte.
     */
    public int[] roadX;
    public int[] roadY;
    public int[] roadZ;
    public int[] roadAngle;
    /**
     * Projection of the window: screen centre x, screen y, and the projected half width shifted
     * left 8 and ORed with the curve low byte.
     */
    public int[] screenX;
    public int[] screenY;
    public int[] screenScale;
    /**
     * Counts appended segments like segmentCounter. It selects the band and shape of each new far
     * segment, the edge code under the player, and the stripe layer.
     */
    public int frameIndex;
    /**
     * Multiplier in 1/256 applied to each stored curve when the circuit loads.
     */
    public int curveScale;
    /**
     * Scratch view-space coordinates of the point being projected.
     */
    public int viewX;
    public int viewY;
    public int viewZ;
    /**
     * Cars removed by the latest multi-car event, read by the banner.
     */
    public int[] crashedCars;
    /**
     * Ring of 20 pending banner events, -1 meaning empty. queueTail is the last written slot and
     * queueHead the next to show.
     */
    public int[] eventQueue;
    public static int queueTail = -1;
    public static int queueHead = 0;
    /**
     * Time of the last queued event; maybeTriggerEvent waits 15 s after it.
     */
    public static long eventTime = -1L;
    /**
     * Start time and id of the banner on screen; -1 means none.
     */
    public long bannerStart;
    public static int bannerEvent = -1;
    /**
     * Index of the car removed by the single-car event, named in its banner.
     */
    public int retiredCar;
    /**
     * True while a banner is on screen; the exit keys are ignored then.
     */
    public boolean bannerVisible;
    /**
     * Race start time, set when the lights release phase 1.
     */
    public long raceStart;
    public long now;
    /**
     * Fractional acceleration carried between ticks, always below 256 after each step.
     */
    public int accelRemainder;
    /**
     * Offset added to the dust animation index for off-road dust.
     */
    public int turnBias;
    /**
     * Player's segment within the lap; 0 is the start line.
     */
    public int lapSegment;
    /**
     * Last completed lap time, the start of the current lap, and the best lap this race, all in
     * ms.
     */
    public long lapTime;
    public long lapStartTime;
    public long bestTime;
    /**
     * Latch so that lap timing runs only once while the player is on segment 0.
     */
    public boolean lineCrossed;
    /**
     * Whether the last lap set the track record; the lap banner adds a line for it.
     */
    public boolean newRecord;
    /**
     * Extra allowance added to gear 5's rev span.
     */
    public int stepCount;
    /**
     * First road point that render draws; points before it are hidden behind a rise.
     */
    public int clipStart;
    /**
     * True once the race time is recorded. The constructor sets it so that nothing is recorded
     * before resetRace.
     */
    public boolean finishRecorded;
    /**
     * Set at the finish. The heading then follows the road, and edge hits make no sound.
     */
    public boolean spectating;
    /**
     * Scratch trapezoid for the slice being drawn: x, y and half width at its far end (0) and near
     * end (1), plus their differences plus one. These place roadside shapes by a position t from 0
     * to 256.
     */
    public int boundX0;
    public int boundY0;
    public int boundZ0;
    public int boundX1;
    public int boundY1;
    public int boundZ1;
    public int boundH0;
    public int boundW1;
    public int boundH1;

    /**
     * Decodes resource resId into an image, builds all seven scale levels in the slot, and
     * releases the resource. Any exception leaves the slot's images as they were, which is null
     * right after loadAssets allocates them.
     */
    private void loadSprite(int slot, int resId) {
        try {
            buildSprite(slot, Image.createImage(ResourceFile.getBytes(resId), 0, ResourceFile.getBytes(resId).length));
            ResourceFile.unload(resId);
        } catch (Exception ex) {
        }
    }

    /**
     * Stores the image as level 6. For levels 0 to 5 it resamples by nearest neighbour using
     * spriteScales and blends each pixel toward the line color, keeping alpha. Smaller levels get
     * more line color, because the weight is 200 - level * 255 / 7: 200/256 at level 0 and 18/256
     * at level 5. A failure is printed and leaves the remaining levels unset.
     */
    private void buildSprite(int slot, Image image) {
        try {
            spriteFrames[slot][6] = image;
            int width = spriteFrames[slot][6].getWidth();
            int height = spriteFrames[slot][6].getHeight();
            spriteAnchors[slot][6] = width / 2 << 8 | height;
            int[] pixels = new int[width * height];
            spriteFrames[slot][6].getRGB(pixels, 0, width, 0, 0, width, height);

            for (int level = 0; level < 6; ++level) {
                int scaledWidth = width * spriteScales[level] >> 8;
                int scaledHeight = height * spriteScales[level] >> 8;
                // A very small scale can round to 0. At least one pixel is kept so the step
                // divisions below stay valid.
                if (scaledWidth == 0) {
                    scaledWidth = 1;
                }

                if (scaledHeight == 0) {
                    scaledHeight = 1;
                }

                spriteAnchors[slot][level] = scaledWidth / 2 << 8 | scaledHeight;
                int[] scaled = new int[scaledWidth * scaledHeight];
                // Source steps in 8.8 fixed point: a 100-pixel width scaled to 10 gives a step of
                // 2560, which is 10 source pixels per output pixel.
                int stepX = (width << 8) / scaledWidth;
                int stepY = (height << 8) / scaledHeight;
                int srcX = 0;
                int srcY = 0;

                for (int y = 0; y < scaledHeight; ++y) {
                    for (int x = 0; x < scaledWidth; ++x) {
                        int pixel = pixels[(srcY >> 8) * width + (srcX >> 8)];
                        int fog = 200 - level * 255 / 7;
                        if (fog > 255) {
                            fog = 255;
                        } else if (fog < 0) {
                            fog = 0;
                        }

                        // blend towards the line color, keeping the alpha channel
                        scaled[y * scaledWidth + x] = pixel & ~0xffffff
                                | (lineR * fog >> 8) + (((pixel & 0xff0000) >> 16) * (255 - fog) >> 8) << 16
                                | (lineG * fog >> 8) + (((pixel & 0xff00) >> 8) * (255 - fog) >> 8) << 8
                                | (lineB * fog >> 8) + ((pixel & 0xff) * (255 - fog) >> 8);
                        srcX += stepX;
                    }

                    srcY += stepY;
                    srcX = 0;
                }

                // Builds the level with alpha from the ARGB array. System.gc between levels lets
                // each temporary array go.
                spriteFrames[slot][level] = Image.createRGBImage(scaled, scaledWidth, scaledHeight, true);
                if (spriteFrames[slot][level] == null) {
                    System.out.println(new StringBuffer().append("null la").append(level).append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!").toString());
                }

                System.gc();
            }

            System.gc();
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("!!!! ---- error loading sprite images !\n").append(ex.toString()).toString());
        }

    }

    /**
     * Builds the opponent list for the current mode. Outside mode 0 there are 22 opponents on a
     * grid of 23 slots in rows of three, with lanes -160, 0 and 160. Each row ahead of the
     * player's row adds 1024 units of start distance, and cars in the player's row start at -585
     * with braking set. For example, player slot 22 is row 7, so slot 0 starts at 7168 and slot 21
     * at -585. Mode 0 has one car 1024 behind, and with opponents off the list is empty.
     */
    private void setupCars() {
        if (withOpponents) {
            Settings.setDifficulty();
            if (RacingGame.gameMode != 0) {
                int lane = -160;
                carCount = 22;
                cars = new Settings[carCount];
                if (RacingGame.gameMode != 3 && RacingGame.gameMode != 2) {
                    playerSlot = carCount;
                }

                // position is the 1-based starting place here.
                position = playerSlot + 1;
                int row = playerSlot / 3;
                // The player's column sets the starting cameraX: -300, 0 or 300.
                if (playerSlot % 3 == 0) {
                    cameraX = -300;
                } else if (playerSlot % 3 == 1) {
                    cameraX = 0;
                } else if (playerSlot % 3 == 2) {
                    cameraX = 300;
                }

                int carIndex = 0;

                // Walks all 23 slots so that lane keeps cycling past the player's slot; carIndex
                // counts only opponents.
                for (int slot = 0; slot < carCount + 1; ++slot) {
                    if (slot == playerSlot) {
                        lane += 160;
                        if (lane > 160) {
                            lane = -160;
                        }
                    } else {
                        cars[carIndex] = new Settings();
                        int rowOffset;
                        if ((rowOffset = row - slot / 3) == 0) {
                            cars[carIndex].braking = true;
                        } else {
                            cars[carIndex].braking = false;
                        }

                        if (rowOffset == 0) {
                            cars[carIndex].reset(lane, rowOffset * 512 * 2 - 585);
                        } else {
                            cars[carIndex].reset(lane, rowOffset * 512 * 2);
                        }

                        lane += 160;
                        if (lane > 160) {
                            lane = -160;
                        }

                        ++carIndex;
                    }
                }

            } else {
                carCount = 1;
                cars = new Settings[1];
                cars[0] = new Settings();
                cars[0].reset(0, -1024);
            }
        } else {
            carCount = 0;
            cars = new Settings[0];
            cameraX = 0;
        }
    }

    /**
     * Loads sprites and images using the indexed binary file format.
     */
    public final void loadAssets() {
        // Resource 0 is the speed dial image. Resources 1 and 2 are the object shapes and the
        // ground bands. 13 and 14 fill sprite slots 7 and 8. The library is released at the end.
        ResourceFile.loadLib("/game.lib", false);

        try {
            RacingGame.dialImage = Image.createImage(ResourceFile.getBytes(0), 0, ResourceFile.getBytes(0).length);
        } catch (Exception ex) {
        }

        loadObjects(1, 2);
        startLightsSheet = new SpriteManager();
        startLightsSheet.load(3, true);
        // Coordinates place sprites on the 240-wide view: 120 is the horizontal centre, and 297 is
        // the car's rest row used throughout.
        startLightsSprite.setAnimationAt(0, 120, 160);
        dustSheet = new SpriteManager();
        dustSheet.load(5, true);
        dustSprite.setAnimationAt(6, 120, 297);
        carSheet = new SpriteManager();
        carSheet.load(9, true);
        carSprite.setAnimationAt(2, 120, 297);
        overlaySprite.setAnimationAt(13, 120, 297);
        opponentSheet = new SpriteManager();
        opponentSheet.load(11, true);
        opponentSprite.setAnimationAt(0, 0, 0);
        // Nine sprite slots of seven levels each. This method fills slots 7 and 8, and type-3
        // roadside shapes refer to a slot by number.
        spriteFrames = new Image[9][7];
        spriteAnchors = new int[9][7];
        loadSprite(7, 13);
        loadSprite(8, 14);
        RacingGame.instance.debugInfo = "loadGame";
        // Releases the whole library, so any later use of these resources needs it loaded again.
        ResourceFile.unloadAll();
    }

    /**
     * Loads the track background from /levels.lib, switches the four track colors and their cached
     * channels, then builds both sets of 64 road stripe rows from resource 4. A background failure
     * is only printed and leaves the previous colors in place.
     */
    private void loadLevelBackground() {
        ResourceFile.loadLib("/levels.lib", false);

        try {
            background = Image.createImage(ResourceFile.getBytes(0 + levelConfig[RacingGame.currentTrack][7]), 0, ResourceFile.getBytes(0 + levelConfig[RacingGame.currentTrack][7]).length);
            ResourceFile.unload(0 + levelConfig[RacingGame.currentTrack][7]);
            backgroundWidth = background.getWidth();
            backgroundHeight = background.getHeight();
            skyColor = levelConfig[RacingGame.currentTrack][0];
            roadColor = levelConfig[RacingGame.currentTrack][1];
            groundColor = levelConfig[RacingGame.currentTrack][2];
            lineColor = levelConfig[RacingGame.currentTrack][3];
            groundR = (groundColor & 0xff0000) >> 16;
            groundG = (groundColor & 0xff00) >> 8;
            groundB = groundColor & 0xff;
            roadR = (roadColor & 0xff0000) >> 16;
            roadG = (roadColor & 0xff00) >> 8;
            roadB = roadColor & 0xff;
            lineR = (lineColor & 0xff0000) >> 16;
            lineG = (lineColor & 0xff00) >> 8;
            lineB = lineColor & 0xff;
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("eroare la incarcarea fundalului!\n").append(ex.toString()).toString());
        }

        stripeOffsets = new short[64];
        roadStripes = new Image[2][64];

        try {
            for (int layer = 0; layer < 2; ++layer) {
                Image strip;
                int width = (strip = ResourceFile.loadImage(ResourceFile.openStream(4), layer, levelConfig[RacingGame.currentTrack][6])).getWidth();
                int height = strip.getHeight();
                int[] row = new int[width];

                // Step 0 is the narrowest row (48 pixels) and step 63 the widest (630). Each step
                // reads a source row counted from the bottom, spread by a quarter so the 64 steps
                // cover source rows 0 to 78, wrapping at the strip height.
                for (int step = 0; step < 64; ++step) {
                    int srcRow;
                    strip.getRGB(row, 0, width, 0, ((srcRow = 64 - step - 1) + (srcRow * 64 >> 8)) % height, width, 1);
                    int fogColor = 16777215;
                    int blend = 0;
                    // Rows from the wide end (srcRow below 16) fade toward fogNear, and rows from
                    // the narrow end (above 48) fade toward fogFar, reaching 240/256 at srcRow 63.
                    // The middle 33 steps keep their colors with blend 0.
                    if (srcRow < 16) {
                        fogColor = fogNear;
                        blend = (16 - srcRow << 8) / 16;
                    } else if (srcRow > 48) {
                        fogColor = fogFar;
                        blend = (srcRow - 48 << 8) / 16;
                    }

                    // The width for step s is 48 + (2368 * s >> 8), the inverse of render's (width
                    // - 48) * 64 / 592. Step 29 gives 316, and a 320-pixel row maps back to step
                    // 29.
                    stripeOffsets[step] = (short) ((48 + (2368 * step >> 8)) / 2);
                    roadStripes[layer][step] = scaleStripe(row, width, 48 + (2368 * step >> 8), fogColor, blend);
                }
            }

        } catch (Exception ex) {
            RacingGame.log(new StringBuffer().append("error on initRoadImages \n").append(ex.toString()).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Resizes one pixel row to dstWidth. Each output pixel averages every source pixel between the
     * previous and the current 8.8 source position, both ends included, and then mixes in fogColor
     * by blend/256. The result is opaque, and null is returned if the image cannot be created.
     */
    private static Image scaleStripe(int[] pixels, int srcWidth, int dstWidth, int fogColor, int blend) {
        int end = 0;
        // With srcWidth 100 and dstWidth 50 the step is 512, so output 0 averages source pixels 0
        // to 2 and output 1 averages pixels 2 to 4.
        int step = (srcWidth << 8) / dstWidth;
        int[] scaled = new int[dstWidth];
        int start = 0;

        for (int x = 0; x < dstWidth; ++x) {
            // Clamps the source position to the last pixel so the averaging never reads past the
            // row.
            if ((end += step) >> 8 >= srcWidth - 1) {
                end = srcWidth - 1 << 8;
            }

            int blue = 0;
            int green = 0;
            int red = 0;

            // average the source pixels covered by this destination pixel
            for (int k = 0; k <= (end >> 8) - (start >> 8); ++k) {
                red += (pixels[(start >> 8) + k] & 0xff0000) >> 16;
                green += (pixels[(start >> 8) + k] & 0xff00) >> 8;
                blue += pixels[(start >> 8) + k] & 0xff;
            }

            scaled[x] = -16777216
                    | (red / ((end >> 8) - (start >> 8) + 1) * (255 - blend) >> 8) + (((fogColor & 0xff0000) >> 16) * blend >> 8) << 16
                    | (green / ((end >> 8) - (start >> 8) + 1) * (255 - blend) >> 8) + (((fogColor & 0xff00) >> 8) * blend >> 8) << 8
                    | (blue / ((end >> 8) - (start >> 8) + 1) * (255 - blend) >> 8) + ((fogColor & 0xff) * blend >> 8);
            start = end;
        }

        Image image = null;

        try {
            image = Image.createRGBImage(scaled, dstWidth, 1, false);
        } catch (Exception ex) {
            RacingGame.log(new StringBuffer().append("could not scale image(createRGBImage failed):\n").append(ex.toString()).toString());
        }

        return image;
    }

    /**
     * Moves the road window along the circuit. When the camera has passed the nearest point, it
     * shifts the four point arrays one place toward the camera, appends a far point 512 units
     * along the updated heading, fills the matching ring slot with that segment's band and shapes,
     * and checks for the finish. It then interpolates the camera height and runs the
     * distance/velocity step. At most one segment is appended per call.
     */
    private void advanceTrack() {
        ++tick;
        int dx = roadX[19] - cameraX;
        int dz = roadZ[19] - cameraZ;
        // Distance from the camera to the nearest point (index 19) along the heading; a negative
        // value means the camera is past it.
        segmentFraction = (dx * cosCam >> 8) + (dz * sinCam >> 8);
        if (segmentFraction < 0) {
            // the camera passed the nearest segment: shift the window and append a new far segment
            int heading = ((roadAngle[0] & -256) >> 8) + (segmentCurve[segmentCounter % circuitLength] >> 8);
            System.arraycopy(roadX, 0, roadX, 1, 19);
            System.arraycopy(roadY, 0, roadY, 1, 19);
            System.arraycopy(roadZ, 0, roadZ, 1, 19);
            System.arraycopy(roadAngle, 0, roadAngle, 1, 19);
            roadX[0] = roadX[1] + (cosDegrees(heading) * 512 >> 8);
            roadZ[0] = roadZ[1] + (sinDegrees(heading) * 512 >> 8);
            // climbIndex walks segmentClimb, the climb per segment, and wraps at circuitLength,
            // below.
            roadY[0] = roadY[1] + segmentClimb[climbIndex++];
            roadAngle[0] = heading << 8 | segmentCurve[segmentCounter % circuitLength] & 255;
            if (climbIndex == circuitLength) {
                climbIndex = 0;
            }

            ++segmentCounter;
            // The window starts 20 points long, so laps counts from 0. With circuitLength 100,
            // segmentCounter 420 gives 4.
            laps = (segmentCounter - 20) / circuitLength;
            // Outside mode 0, reaching lapsToWin laps ends the race once: phase 2, spectating, the
            // finish animations and finishTime.
            if (laps >= lapsToWin && RacingGame.gameMode != 0 && !finished) {
                phase = 2;
                spectating = true;
                carSprite.setAnimation(3);
                overlaySprite.setAnimationAt(15, 120, 297);
                if (!finished) {
                    finishTime = RacingGame.frameTime;
                    finished = true;
                }
            } else if (phase == 2 && RacingGame.frameTime - finishTime < 1000L && raceOver) {
                overlaySprite.setAnimation(15);
            } else if (phase == 2 && raceOver) {
                overlaySprite.setAnimation(16);
                overlayFrame = (overlayFrame + 1) % 4;
                overlaySprite.frameStep = overlayFrame;
            }

            // After the finish, bikeSpeed drains by 20 per new segment once 15 s have passed since
            // startTime, and it is clamped at 0.
            if (phase == 2 && System.currentTimeMillis() - startTime > 15000L && !raceStartPending) {
                if (bikeSpeed > 0) {
                    bikeSpeed -= 20;
                }

                if (bikeSpeed < 0) {
                    bikeSpeed = 0;
                }
            }

            // sliceBands and sliceShapes are a ring of 20 entries, written at headIndex and read
            // in render as (slice + headIndex + 1) % 20. Decrementing headIndex below keeps the
            // newest entry at the far end.
            int bandSlot = frameIndex % circuitLength;
            if (segmentBand[bandSlot] >= 0) {
                int band = segmentBand[bandSlot];
                sliceBands[headIndex][0] = groundBands[band * 2];
                sliceBands[headIndex][1] = groundBands[band * 2 + 1];
            } else {
                sliceBands[headIndex][0] = -1;
            }

            int shapeSlot = frameIndex % circuitLength;
            if (segmentShape[shapeSlot] >= 0) {
                int shape = segmentShape[shapeSlot];
                int dst = 1;
                sliceShapes[headIndex][0] = objectShapes[shape][0];
                int src = 1;

                // Parts are copied with lengths 11, 7, 8 and 5 for types 0, 1, 2 and 3, matching
                // what loadObjects stores per part. Source and destination offsets advance
                // together.
                for (int part = 0; part < objectShapes[shape][0]; ++part) {
                    if (objectShapes[shape][src] == 1) {
                        System.arraycopy(objectShapes[shape], dst, sliceShapes[headIndex], dst, 7);
                        dst += 7;
                        src += 7;
                    } else if (objectShapes[shape][src] == 0) {
                        System.arraycopy(objectShapes[shape], dst, sliceShapes[headIndex], dst, 11);
                        dst += 11;
                        src += 11;
                    } else if (objectShapes[shape][src] == 2) {
                        System.arraycopy(objectShapes[shape], dst, sliceShapes[headIndex], dst, 8);
                        dst += 8;
                        src += 8;
                    } else if (objectShapes[shape][src] == 3) {
                        System.arraycopy(objectShapes[shape], dst, sliceShapes[headIndex], dst, 5);
                        dst += 5;
                        src += 5;
                    }
                }
            } else {
                sliceShapes[headIndex][0] = 0;
            }

            --headIndex;
            if (headIndex < 0) {
                headIndex = 19;
            }

            ++frameIndex;
            // The nearest point is now the former index 18, one segment further on, so the
            // remaining distance grows by a segment.
            segmentFraction += 512;
        }

        // Both heights interpolate between neighbouring points by segmentFraction/512.
        cameraY = roadY[18] + (roadY[19] - roadY[18]) * segmentFraction / 512;
        horizonY = roadY[17] + (roadY[18] - roadY[17]) * segmentFraction / 512;
        // distance climbs by a growing step each tick. When it passes horizonY it is pulled back
        // to it and the step restarts from zero.
        ++velocity;
        distance += velocity;
        if (distance > horizonY) {
            distance = horizonY;
            velocity = 0;
        }

    }

    /**
     * Magnitude used for trig indices, edge distances and car spacing.
     */
    private static int absValue(int n) {
        if (n > 0) {
            return n;
        } else {
            return -n;
        }
    }

    /**
     * Reads sinTable at abs(angle + 90) mod 360 and negates it when angle + 90 is negative;
     * callers treat results as fractions of 256. For example, angle -100 gives index 10 and
     * returns -sinTable[10].
     */
    public final int sinDegrees(int angle) {
        int index = absValue(angle + 90) % 360;
        if (angle + 90 < 0) {
            return -sinTable[index];
        } else {
            return sinTable[index];
        }
    }

    /**
     * Reads sinTable at abs(angle) mod 360 and negates it for a negative angle; for example, -30
     * returns -sinTable[30].
     */
    public final int cosDegrees(int angle) {
        int index = absValue(angle) % 360;
        if (angle < 0) {
            return -sinTable[index];
        } else {
            return sinTable[index];
        }
    }

    /**
     * Reads the roadside shape library from resource objResId and the ground band list from
     * bandsResId. Each resource is released right after it is opened. If either stream is missing,
     * the method prints and returns, leaving objectShapes or groundBands unset. Each shape uses
     * the length declared in the file, which must leave room for all of its parts.
     */
    private void loadObjects(int objResId, int bandsResId) {
        InputStream stream;
        try {
            stream = ResourceFile.openStream(objResId);
            ResourceFile.unload(objResId);
            if (stream == null) {
                System.err.println(new StringBuffer().append("obj file: ").append(objResId).toString());
                throw new Exception("File Does Not Exist");
            }
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("CBack::loadObjects\n").append(ex.toString()).toString());
            return;
        }

        short shapeCount = ResourceFile.readShort(stream);
        objectShapes = new int[shapeCount][];

        for (int shape = 0; shape < shapeCount; ++shape) {
            short length = ResourceFile.readShort(stream);
            objectShapes[shape] = new int[length];
            int pos = 1;
            objectShapes[shape][0] = ResourceFile.readShort(stream);

            for (int part = 0; part < objectShapes[shape][0]; ++part) {
                short type = ResourceFile.readShort(stream);
                objectShapes[shape][pos++] = type;
                short byte0 = ResourceFile.readShort(stream);
                short byte1 = ResourceFile.readShort(stream);
                short byte2 = ResourceFile.readShort(stream);
                short byte3 = ResourceFile.readShort(stream);
                // Colors arrive as four values, lowest byte first, and are packed into one int.
                objectShapes[shape][pos++] = byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;
                switch (type) {
                    case 0:
                        for (int k = 0; k < 9; ++k) {
                            // Each parameter combines a short with a following byte shifted up 8
                            // bits.
                            objectShapes[shape][pos++] = ResourceFile.readShort(stream) | ResourceFile.readByte(stream) << 8;
                        }
                        break;
                    case 1:
                        for (int k = 0; k < 5; ++k) {
                            objectShapes[shape][pos++] = ResourceFile.readShort(stream) | ResourceFile.readByte(stream) << 8;
                        }
                        break;
                    case 2:
                        for (int k = 0; k < 6; ++k) {
                            objectShapes[shape][pos++] = ResourceFile.readShort(stream) | ResourceFile.readByte(stream) << 8;
                        }
                        break;
                    case 3:
                        for (int k = 0; k < 3; ++k) {
                            objectShapes[shape][pos++] = ResourceFile.readShort(stream) | ResourceFile.readByte(stream) << 8;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        try {
            stream.close();
        } catch (Exception ex) {
            RacingGame.log("could not close objects InputStream");
        }

        InputStream bandStream;
        try {
            bandStream = ResourceFile.openStream(bandsResId);
            ResourceFile.unload(bandsResId);
            if (bandStream == null) {
                System.err.println(new StringBuffer().append("obj file: ").append(bandsResId).toString());
                throw new Exception("File Does Not Exist");
            }
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("CBack::loadObjects\n").append(ex.toString()).toString());
            return;
        }

        short bandCount = ResourceFile.readShort(bandStream);
        // Each band takes two ints: a short fill type followed by a 4-byte color assembled from
        // four reads.
        groundBands = new int[bandCount * 2];
        int pos = 0;

        for (int band = 0; band < bandCount; ++band) {
            groundBands[pos++] = ResourceFile.readShort(bandStream);
            short byte0 = ResourceFile.readShort(bandStream);
            short byte1 = ResourceFile.readShort(bandStream);
            short byte2 = ResourceFile.readShort(bandStream);
            short byte3 = ResourceFile.readShort(bandStream);
            groundBands[pos++] = byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;
        }

        try {
            bandStream.close();
        } catch (Exception ex) {
            RacingGame.log("could not close objects InputStream");
        }

    }

    /**
     * Reads a circuit into the per-segment arrays, preferring the given stream and falling back to
     * the resource at path; with neither, it prints and returns before touching the arrays. It
     * also hides the start lights, resets the overlay frame and empties eventQueue. Each segment
     * record holds a curve byte, the climb, the curve low part, the shape, the band (255 meaning
     * none) and four edge code bytes, high byte first. A second pass groups runs of same-sign
     * curves and writes segmentSide.
     */
    private void loadCircuit(String path, InputStream stream) {
        startLightsSprite.finished = true;
        overlaySprite.frameStep = -1;

        InputStream input;
        try {
            if (stream != null) {
                input = stream;
            } else {
                input = this.getClass().getResourceAsStream(path);
            }

            if (input == null) {
                System.err.println(new StringBuffer().append("circuit: ").append(path).toString());
                throw new Exception("File Does Not Exist");
            }
        } catch (Exception ex) {
            System.err.println(new StringBuffer().append("CBack::loadCircuit\n").append(ex.toString()).toString());
            return;
        }

        for (int k = 0; k < eventQueue.length; ++k) {
            eventQueue[k] = -1;
        }

        circuitLength = ResourceFile.readShort(input);
        segmentCurve = new int[circuitLength];
        segmentClimb = new int[circuitLength];
        segmentCode = new int[circuitLength];
        segmentShape = new int[circuitLength];
        segmentBand = new int[circuitLength];
        segmentSide = new int[circuitLength];

        for (int seg = 0; seg < circuitLength; ++seg) {
            // The curve is scaled by curveScale/256. With the default 170, it becomes about two
            // thirds of the stored value.
            int curve = ResourceFile.readByte(input) * curveScale >> 8;
            short climb = ResourceFile.readShort(input);
            short curveLow = ResourceFile.readShort(input);
            segmentCurve[seg] = curve << 8 | curveLow;
            segmentClimb[seg] = climb;
            segmentShape[seg] = ResourceFile.readShort(input);
            if (segmentShape[seg] == 255) {
                segmentShape[seg] = -1;
            }

            segmentBand[seg] = ResourceFile.readShort(input);
            if (segmentBand[seg] == 255) {
                segmentBand[seg] = -1;
            }

            short byte3 = ResourceFile.readShort(input);
            short byte2 = ResourceFile.readShort(input);
            short byte1 = ResourceFile.readShort(input);
            short byte0 = ResourceFile.readShort(input);
            segmentCode[seg] = byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;
        }

        // Segment 0 always gets ground band 0.
        segmentBand[0] = 0;
        int runStart = 0;
        int direction = 0;
        int runTotal = 0;

        // classify each run of same-direction curves by its sharpness
        for (int seg = 0; seg < segmentSide.length; ++seg) {
            if (segmentCurve[seg] != 0 || direction != 0) {
                if (direction == 0) {
                    direction = ResourceFile.signum(segmentCurve[seg]);
                    runTotal = segmentCurve[seg];
                    runStart = seg;
                } else if (direction == ResourceFile.signum(segmentCurve[seg])) {
                    runTotal += segmentCurve[seg];
                } else {
                    // Turn of the finished run is its total curve * 3 / 512, plus the average per
                    // segment. For example, four segments of curve 25 (6400 each) give 25600 * 3
                    // >> 9 = 150 and 37 per segment, so each segment is class 3.
                    int turn = runTotal * 3 >> 9;
                    int perSegment = turn / (seg - runStart);

                    for (int k = runStart; k < seg; ++k) {
                        // Classes are set by turn size and sharpness: 1 to 3 on the positive side
                        // and -1 to -3 on the negative side. A turn within plus or minus 30, or
                        // exactly on a band boundary such as 70 or 120, leaves the run at 0.
                        if (turn > 30 && turn < 70) {
                            if (perSegment > 10) {
                                segmentSide[k] = 2;
                            } else {
                                segmentSide[k] = 1;
                            }
                        }

                        if (turn > 70 && turn < 120) {
                            if (perSegment < 7) {
                                segmentSide[k] = 1;
                            } else {
                                segmentSide[k] = 2;
                            }
                        }

                        if (turn > 120) {
                            if (perSegment > 10) {
                                segmentSide[k] = 3;
                            } else if (perSegment > 5) {
                                segmentSide[k] = 2;
                            } else {
                                segmentSide[k] = 1;
                            }
                        }

                        if (turn < -30 && turn > -70) {
                            if (perSegment < -10) {
                                segmentSide[k] = -2;
                            } else {
                                segmentSide[k] = -1;
                            }
                        }

                        if (turn < -70 && turn > -120) {
                            if (perSegment > -7) {
                                segmentSide[k] = -1;
                            } else {
                                segmentSide[k] = -2;
                            }
                        }

                        if (turn < -120) {
                            if (perSegment < -8) {
                                segmentSide[k] = -3;
                            } else if (perSegment < -5) {
                                segmentSide[k] = -2;
                            } else {
                                segmentSide[k] = -1;
                            }
                        }
                    }

                    // A sign change starts a new run at this segment, while a straight closes the
                    // run and is class 0. A run still open when the loop ends stays at 0.
                    if (ResourceFile.signum(segmentCurve[seg]) != 0) {
                        direction = ResourceFile.signum(segmentCurve[seg]);
                        runTotal = segmentCurve[seg];
                        runStart = seg;
                    } else {
                        segmentSide[seg] = 0;
                        direction = 0;
                        runTotal = 0;
                    }
                }
            } else {
                segmentSide[seg] = 0;
                direction = 0;
                runTotal = 0;
            }
        }

        try {
            input.close();
        } catch (Exception ex) {
            RacingGame.log("could not close circuit InputStream");
        }

    }

    /**
     * Gives each field its starting value and allocates the fixed-size arrays. The per-track
     * arrays stay null until loadCircuit, loadObjects and loadAssets fill them.
     */
    public RaceScreen() {
        int[] speedSteps = {125, 145, 180, 205, 230, 255};
        carSheet = null;
        carSprite = new SpriteActor();
        overlaySprite = new SpriteActor();
        lastChange = 0L;
        lastState = -1;
        overlayFrame = 0;
        startLightsSheet = null;
        startLightsSprite = new SpriteActor();
        dustSheet = null;
        dustSprite = new SpriteActor();
        position = 0;
        lastPosition = -1;
        totalTime = 0L;
        lastRiseTime = 0L;
        lastLightsTime = 0L;
        bootTime = 0L;
        driftStart = 0L;
        lastSteer = 0L;
        finishTime = 0L;
        lastAction = 0L;
        frameCount = 0;
        finished = false;
        wasStarted = false;
        onTrack = false;
        drifting = false;
        raceOver = false;
        driftStarted = false;
        driftEnding = false;
        crashShown = false;
        crashSideSet = false;
        crashSide = 1;
        carCount = 22;
        opponentSprite = new SpriteActor();
        // Sized for 22 cars, the most that setupCars creates.
        carDist = new int[carCount];
        carOrder = new int[carCount];
        climbIndex = 0;
        segmentShape = null;
        segmentBand = null;
        sliceBands = new int[20][2];
        sliceShapes = new int[20][400];
        circuitLength = 0;
        segmentCurve = null;
        tick = 0L;
        segmentCounter = 0;
        segmentClimb = null;
        segmentCode = null;
        objectShapes = null;
        groundBands = null;
        segmentSide = null;
        spriteFrames = null;
        spriteAnchors = null;
        roadStripes = null;
        stripeOffsets = null;
        background = null;
        backgroundOffset = 0;
        backgroundWidth = 0;
        backgroundHeight = 0;
        playerSlot = 0;
        laps = 0;
        cameraY = 0;
        cameraX = 0;
        cameraZ = 0;
        sinCam = 0;
        cosCam = 0;
        lookAngle = 0;
        segmentFraction = 0;
        roadX = new int[20];
        roadY = new int[20];
        roadZ = new int[20];
        roadAngle = new int[20];
        screenX = new int[20];
        screenY = new int[20];
        screenScale = new int[20];
        frameIndex = 0;
        curveScale = 170;
        eventQueue = new int[20];
        bannerVisible = false;
        accelRemainder = 0;
        turnBias = 0;
        lapSegment = 0;
        // Acts as "no time yet", so that the first lapTime recorded is lower.
        bestTime = 16777215L;
        lineCrossed = false;
        newRecord = false;
        stepCount = 0;
        clipStart = 0;
        finishRecorded = true;
        spectating = false;
        frameIndex = 0;
    }

    /**
     * Sets topSpeed to 255 for gears 0 and 1, and sets the steering rate maxTurn to 512.
     */
    public final void applyGears() {
        if (gears == 0) {
            topSpeed = 255;
        } else if (gears == 1) {
            topSpeed = 255;
        }

        maxTurn = 512;
    }

    /**
     * Returns the race to the intro state. It clears motion, timing, flags, the event queue and
     * the slices, and rebuilds the window as a straight, flat line of 20 points with roadZ running
     * from 9728 at index 0 down to 0 at index 19. Ring writing restarts at slot 19, so the first
     * appended segment lands in the last slot.
     */
    public final void resetRace() {
        phase = -1;
        segmentCounter = 0;
        gear = 0;
        finished = false;
        raceOver = false;
        spectating = false;
        crashed = false;
        blinking = false;
        raceStartPending = true;
        backgroundOffset = 0;
        backgroundWidth = 0;
        backgroundHeight = 0;
        segmentFraction = 0;
        frameIndex = 0;
        heightOffset = 600;
        // With heightOffset 600, the car starts 80 pixels below its rest row at 297. The intro in
        // render raises it by 20 per 100 ms.
        carSprite.offsetY = 297 + heightOffset * 80 / 600;
        climbIndex = 0;
        headIndex = 0;
        roadOffset = 0;
        cameraY = 0;
        cameraX = 0;
        lookAngle = 0;
        cameraZ = 0;
        cosCam = 0;
        sinCam = 0;
        cameraAngle = 0;
        roadHeading = 0;
        horizonY = 0;
        wheelAngle = 0;
        spin = 0;
        velocity = 0;
        distance = 0;
        sinAngle = 0;
        cosAngle = 0;
        tiltSin = 0;
        tiltCos = 0;
        bikeSpeed = 0;
        tick = 0L;
        frameCount = 0;
        // Hides the lights until the intro has raised the car.
        startLightsSprite.finished = true;
        totalTime = 0L;
        bannerVisible = false;
        stepCount = 0;
        lineCrossed = false;
        newRecord = false;
        lapTime = 0L;
        finishRecorded = false;
        clearEventQueue();

        for (int slice = 0; slice < 20; ++slice) {
            roadX[slice] = 0;
            roadY[slice] = 0;
            roadZ[slice] = (20 - slice - 1) * 512;
            roadAngle[slice] = 0;
            sliceShapes[slice][0] = 0;
            sliceBands[slice][0] = -1;
        }

        headIndex = 19;
    }

    /**
     * Runs one step of race loading and is called with stages 0, 1, 2 and so on, in order. It
     * returns false after each loading step, and true for any other stage value after releasing
     * all resources.
     */
    public final boolean runStage(int stage) {
        switch (stage) {
            case 0:
                if (RacingGame.instance.menuImagesLoaded) {
                    RacingGame.instance.freeMenuImages();
                }

                resetRace();
                break;
            case 1:
                startLightsSprite.setAnimationAt(0, 120, 80);
                loadLevelBackground();
                break;
            case 2:
                // The circuit resource is 5 plus the track number; the path is used only when that
                // stream is missing.
                loadCircuit(GameConstants.circuitPaths[RacingGame.currentTrack], ResourceFile.openStream(5 + RacingGame.currentTrack));
                ResourceFile.unload(5 + RacingGame.currentTrack);
                break;
            case 3:
                spectating = false;
                setupCars();
                // Runs 40 physics ticks at full speed so the road window and cars settle before
                // the first frame. Boost is then returned to 0.
                bikeSpeed = 256;
                backgroundWidth = background.getWidth();
                backgroundHeight = background.getHeight();

                for (int k = 0; k < 40; ++k) {
                    updatePhysics();
                }

                bikeSpeed = 0;
                backgroundWidth = background.getWidth();
                backgroundHeight = background.getHeight();
                break;
            case 4:
                applyGears();
                break;
            default:
                ResourceFile.unloadAll();
                return true;
        }

        System.gc();
        return false;
    }

    /**
     * Adds an event to the banner ring. Events 2 and 5 first remove opponents that are out of view
     * (segment outside 0 to 20, index 3 or more), and are dropped when none qualify; event 0 is
     * ignored. An event equal to the last queued one is skipped unless it is 2. Each queued event
     * restarts eventTime, and with it the 15 s event pause.
     */
    private void queueEvent(int event) {
        if (event == 0) {
            return;
        }

        switch (event) {
            case 2: {
                // take one random car that is out of view out of the race
                int carIndex;
                // Picks a random car index above 2 that is not removed and is outside the visible
                // segments 0..20. With no such car there is no event.
                for (carIndex = 3; carIndex < cars.length && (cars[carIndex].dead || cars[carIndex].segment >= 0 && cars[carIndex].segment <= 20); ++carIndex) {
                }
                if (carIndex == cars.length) {
                    return;
                }
                // Draws random indices below 22 until one qualifies. The scan above proved that
                // one exists, so the loop ends.
                while ((carIndex = ResourceFile.randomBelow(22)) <= 2 || cars[carIndex].dead || cars[carIndex].segment >= 0 && cars[carIndex].segment <= 20) {
                }

                cars[carIndex].dead = true;
                retiredCar = carIndex;
                break;
            }
            case 5: {
                // take 1-3 cars that are out of view out of the race
                int remaining = 1 + ResourceFile.randomBelow(3);
                crashedCars = new int[remaining];
                int count = 0;

                // Removes up to the rolled count of cars, scanning from index 3. Fewer are taken
                // if not enough are out of view, and crashedCars is cut to them; none is no event.
                for (int carIndex = 3; carIndex < cars.length && remaining > 0; ++carIndex) {
                    if (!cars[carIndex].dead && (cars[carIndex].segment < 0 || cars[carIndex].segment > 20)) {
                        cars[carIndex].dead = true;
                        crashedCars[count] = carIndex;
                        ++count;
                        --remaining;
                    }
                }
                if (count == 0) {
                    return;
                }
                int[] taken = new int[count];
                System.arraycopy(crashedCars, 0, taken, 0, count);
                crashedCars = taken;
                break;
            }
            default:
                break;
        }

        if (queueTail >= 0 && event == eventQueue[queueTail] && event != 2) {
            return;
        }

        ++queueTail;
        if (queueTail == 20) {
            queueTail = 0;
        }

        eventQueue[queueTail] = event;
        eventTime = RacingGame.frameTime;
    }

    /**
     * Returns the event at queueHead and frees its slot, or returns -1 when that slot is empty.
     */
    private int dequeueEvent() {
        int event;
        if ((event = eventQueue[queueHead]) == -1) {
            return -1;
        } else {
            eventQueue[queueHead] = -1;
            ++queueHead;
            queueHead %= 20;
            return event;
        }
    }

    /**
     * Resets the ring indices, the event pause and the banner; loadCircuit empties the slots
     * themselves.
     */
    private void clearEventQueue() {
        queueTail = -1;
        queueHead = 0;
        eventTime = -1L;
        bannerStart = -1L;
        bannerEvent = -1;
    }

    /**
     * In phase 1, once 15 s have passed since the last event, rolls a number from 0 to 9999. With
     * opponents and outside mode 0, below 2 queues event 5 and 2 to 9 queues event 2. Anything
     * else queues 0, which does nothing.
     */
    private void maybeTriggerEvent() {
        if (phase == 1 && RacingGame.frameTime - eventTime > 15000L) {
            int roll = ResourceFile.randomBelow(10000);
            int event = 0;
            if (RacingGame.gameMode != 0 && withOpponents) {
                if (roll < 2) {
                    event = 5;
                } else if (roll < 10) {
                    event = 2;
                }
            }

            queueEvent(event);
        }
    }

    /**
     * Shows the current banner for 2500 ms. When none is shown or its time is up, it restarts the
     * timer and takes the next queued event, which then draws on the next call. Messages come from
     * RacingGame.strings at 158 plus the event, and car names at 176 plus the car index.
     */
    private void drawEventBanner(Graphics g) {
        if (bannerEvent != -1 && RacingGame.frameTime - bannerStart <= 2500L) {
            switch (bannerEvent) {
                case 2:
                    drawMessageBox(g, new StringBuffer().append(RacingGame.strings[176 + retiredCar]).append(RacingGame.strings[158 + bannerEvent]).toString());
                    break;
                case 5:
                    String message = new StringBuffer().append("").append(RacingGame.strings[158 + bannerEvent]).append(". ").toString();

                    // Lists every removed car with commas between them; the last one is followed
                    // by strings[172].
                    for (int k = 0; k < crashedCars.length - 1; ++k) {
                        message = new StringBuffer().append(message).append(RacingGame.strings[176 + crashedCars[k]]).append(", ").toString();
                    }

                    drawMessageBox(g, new StringBuffer().append(message).append(RacingGame.strings[176 + crashedCars[crashedCars.length - 1]]).append(" ").append(RacingGame.strings[172]).toString());
                    break;
                case 6:
                    if (newRecord) {
                        // '|' is the line-break character that drawMessageBox passes to wrap, so
                        // the record text goes on its own line under the lap time.
                        drawMessageBox(g, new StringBuffer().append(RacingGame.strings[164]).append(" ").append(RacingGame.formatTime(lapTime)).append("|").append(RacingGame.strings[165]).toString());
                        break;
                    }

                    drawMessageBox(g, new StringBuffer().append(RacingGame.strings[164]).append(" ").append(RacingGame.formatTime(lapTime)).toString());
                    break;
                default:
                    drawMessageBox(g, RacingGame.strings[158 + bannerEvent]);
            }

            bannerVisible = true;
        } else {
            bannerStart = RacingGame.frameTime;
            bannerEvent = dequeueEvent();
            bannerVisible = false;
        }
    }

    /**
     * Draws a filled, outlined box at (6, 37), 227 wide, with text wrapped to 224 pixels. The box
     * is 34 pixels tall for up to two lines, 51 for three and 68 for more. A single line is
     * centred vertically; otherwise the lines start 7 pixels down, spaced lineHeight + 3 apart.
     */
    private static void drawMessageBox(Graphics g, String s) {
        int height = 34;
        String[] lines;
        if ((lines = RacingGame.bigFont.wrap(s, 224, " .!", '|')).length == 3) {
            height += 17;
        }

        if (lines.length > 3) {
            height += 34;
        }

        g.setColor(527919);
        int left = 6;
        int top = 37;
        g.fillRect(left, top, 227, height);
        g.setColor(16743217);
        g.drawRect(left, top, 227, height);
        if (lines.length == 1) {
            RacingGame.smallFont.drawLines(g, lines, 120, top + (height - RacingGame.smallFont.lineHeight) / 2, RacingGame.smallFont.lineHeight + 3, 1);
        } else {
            RacingGame.smallFont.drawLines(g, lines, 120, top + 7, RacingGame.smallFont.lineHeight + 3, 1);
        }

    }

    /**
     * One simulation tick. It updates the player's speed (bikeSpeed), steering, camera, road
     * projection, edge hits, the other cars, lap timing and events.
     */
    public final void updatePhysics() {
        // Runs once, on the first phase-2 tick. It records totalTime and, in qualifying, turns
        // that time into a grid slot and ends the tick.
        if (phase == 2 && !finishRecorded) {
            now = RacingGame.frameTime;
            totalTime = (int) (now - raceStart);
            finishRecorded = true;
            if (RacingGame.qualifying) {
                int rank = 0;
                // The grid slot is the number of 3 s steps by which the time exceeds the limit,
                // capped at 22. For example, limit 60000 and time 65500 give slot 2.
                long limit = GameConstants.qualifyingLimits[RacingGame.currentTrack] - Settings.difficulty * 2000;

                for (; totalTime > limit && rank < 22; rank++, limit += 3000L) {
                }

                playerSlot = rank;
                // Slot 0 counts as a pole for this track.
                if (rank == 0) {
                    RacingGame.trackPoles[RacingGame.currentTrack]++;
                }

                return;
            }
        }

        // In phases 2 and 3 the exit keys leave the race unless a banner is showing. Mode 0
        // reloads the menu images and switches screen. Qualifying saves records, sets state 4,
        // reloads lapsToWin and turns opponents back on. Other races record their results and set
        // state 6.
        if (phase == 3 || phase == 2) {
            if ((RacingGame.keysPressed & 524304) != 0 && !bannerVisible) {
                if (RacingGame.gameMode == 0) {
                    RacingGame.gameState = 2;
                    RacingGame.instance.loadMenuImages(true);
                    RacingGame.instance.savedSelection = 0;
                    RacingGame.instance.setScreen(0);
                } else if (RacingGame.qualifying) {
                    RacingGame.instance.saveOrLoadRecords(true);
                    RacingGame.gameState = 4;
                    RacingGame.instance.freeMenuImages();
                    RacingGame.loadingStep = 0;
                    lapsToWin = RacingGame.selectedLaps;
                    RacingGame.qualifying = false;
                    withOpponents = true;
                } else {
                    RacingGame.instance.recordRaceResults();
                    RacingGame.gameState = 6;
                }

                RacingGame.scrollOffset = 0;
                RacingGame.resetKeys();
            }

            if (phase == 3) {
                return;
            }
        }

        // Picks the first gear whose gearLimits threshold (50, 100, 160, 190, 220, 256) is above
        // bikeSpeed. For speed 120 this is gear 2.
        for (int candidate = 0; candidate < 6; ++candidate) {
            // A bikeSpeed of 256 or more matches no limit and keeps the previous gear.
            if (bikeSpeed < gearLimits[candidate * 2]) {
                gear = (short) candidate;
                break;
            }
        }

        int gearOffset = bikeSpeed - speedBreakpoints[gear * 2];
        int gearSpan;
        if (gear == 5) {
            gearSpan = topSpeed + stepCount - speedBreakpoints[gear * 2];
        } else {
            gearSpan = speedBreakpoints[gear * 2 + 1] - speedBreakpoints[gear * 2];
        }

        // Progress within the gear in 1/256 units. For speed 120 in gear 2: (120 - 84) * 256 /
        // (100 - 84) = 576. Gear 5 measures against topSpeed + stepCount instead of the table.
        revs = (gearOffset << 8) / gearSpan;
        // The road heading is negated to match cameraAngle's direction, then moved from point 19's
        // heading toward point 18's as segmentFraction falls from 512 to 0.
        int heading = -(roadAngle[19] & -256);
        roadHeading = heading + (-(roadAngle[18] & -256) - heading) * (512 - segmentFraction) / 512;
        int previousAngle = cameraAngle;
        boolean leaveDrift = false;
        boolean driftKey;
        // When not drifting, a drift is requested by holding the keys in mask 524304 below
        // shownSpeed 170, in animation 3, on track. When drifting, releasing them on track
        // requests the end.
        if (!drifting) {
            driftKey = (RacingGame.keysHeld & 524304) != 0 && shownSpeed < 170 && carSprite.animIndex == 3 && onTrack;
        } else {
            driftKey = (RacingGame.keysHeld & 524304) == 0 && onTrack;
        }

        if (drifting && !onTrack) {
            leaveDrift = true;
        }

        if (phase == 2) {
            if (raceStartPending) {
                raceStartPending = false;
                startTime = System.currentTimeMillis();
            }

            // After the finish, the position decides the end state. First place keeps
            // drift on, second and third set raceOver, and any other place returns the car to
            // state 3.
            if (position == 1) {
                driftKey = true;
            } else if (position != 3 && position != 2) {
                driftKey = false;
                drifting = false;
                carSprite.setAnimation(3);
            } else {
                driftKey = false;
                raceOver = true;
            }
        }

        // A drift starts only after launch and 500 ms after the last end request. An end,
        // requested or caused by leaving the track, needs 300 ms since both the drift start and
        // the last request, and only applies before the finish.
        if (!drifting && driftKey && RacingGame.frameTime - lastAction > 500L) {
            if (launchDone) {
                driftStart = RacingGame.frameTime;
                drifting = true;
                driftStarted = true;
                driftEnding = false;
            }
        } else if (driftKey && drifting && RacingGame.frameTime - driftStart > 300L && RacingGame.frameTime - lastAction > 300L && phase < 2) {
            lastAction = RacingGame.frameTime;
            lastSteer = RacingGame.frameTime;
            driftStarted = false;
            driftEnding = true;
        } else if (leaveDrift && RacingGame.frameTime - driftStart > 300L && RacingGame.frameTime - lastAction > 300L && phase < 2) {
            lastAction = RacingGame.frameTime;
            lastSteer = RacingGame.frameTime;
            driftStarted = false;
            driftEnding = true;
        }

        // Steer keys apply only in phase 1, not while drifting and not in animations 7 and 8. The
        // decreasing key is also blocked while the keys in mask 524304 are held.
        boolean increaseAngle = (RacingGame.keysPrev & 4104) != 0 && phase == 1 && !drifting && carSprite.animIndex != 7 && carSprite.animIndex != 8;
        boolean decreaseAngle = (RacingGame.keysPrev & 8224) != 0 && phase == 1 && (RacingGame.keysPrev & 524304) == 0 && !drifting && carSprite.animIndex != 7 && carSprite.animIndex != 8;
        if (bikeSpeed > 0) {
            // Below speed 50 the turn rate shrinks with speed. At 25 the heading moves 25 * 512 >>
            // 8 = 50, about 0.2 degrees per tick.
            int turnRate = 256;
            if (bikeSpeed < 50) {
                turnRate = bikeSpeed;
            }

            if (spectating) {
                cameraAngle = roadHeading;
            } else {
                int grip = 40;
                if (gears == 1) {
                    grip = 26;
                }

                // Steering against a strongly opposite wheelAngle first halves it instead of
                // turning. wheelAngle then moves 16 per tick at full rate with grip 40, or 10 with
                // grip 26.
                if (increaseAngle) {
                    if (wheelAngle > -100) {
                        cameraAngle += turnRate * maxTurn >> 8;
                        if (cameraAngle > roadHeading + 6400) {
                            cameraAngle = roadHeading + 6400;
                        }
                    } else {
                        wheelAngle /= 2;
                    }

                    wheelAngle += 2 * turnRate * grip / 5 >> 8;
                } else if (decreaseAngle) {
                    if (wheelAngle < 100) {
                        cameraAngle -= turnRate * maxTurn >> 8;
                        if (cameraAngle < roadHeading - 6400) {
                            cameraAngle = roadHeading - 6400;
                        }
                    } else {
                        wheelAngle /= 2;
                    }

                    wheelAngle -= 2 * turnRate * grip / 5 >> 8;
                } else {
                    wheelAngle /= 2;
                }
            }
        }

        int dustState = -1;
        showDust = false;
        // The braking keys (mask 2176), outside a drift, slow the car and show dust state 6 in any
        // phase.
        if ((RacingGame.keysPrev & 2176) != 0 && !drifting) {
            showDust = true;
            dustState = 6;
            bikeSpeed -= 10 * brakeRate >> 8;
            if (bikeSpeed < 0) {
                bikeSpeed = 0;
            }
        } else if (phase == 1) {
            // A wheelAngle above 600 in either direction costs 1 speed per tick.
            int slowdown = 0;
            if (absValue(wheelAngle) > 600) {
                slowdown = 1;
            }

            bikeSpeed -= 1 * slowdown;
            if (bikeSpeed < 0) {
                bikeSpeed = 0;
            }

            // accelRemainder accumulates in 8.8 fixed point. Whole units go into gain and the
            // fraction carries over. For example, acceleration 125 times 4 gives 500, so 256 goes
            // into gain and 244 is kept.
            accelRemainder += acceleration * gearLimits[gear * 2 + 1];
            int gain = accelRemainder & -256;
            accelRemainder -= gain;
            // On track, in animations other than 3, 10, 4, 2, 7 and 9, speed only rises at the
            // start of a drift, and then by double gain. Otherwise the whole gain is added.
            if ((carSprite.animIndex != 3 && carSprite.animIndex != 10 && carSprite.animIndex != 4 && carSprite.animIndex != 2 && carSprite.animIndex != 7 && carSprite.animIndex != 9 || phase != 1 && phase != 2)
                    && onTrack) {
                if (drifting && driftStarted) {
                    bikeSpeed += 2 * (gain >> 8);
                }
            } else {
                bikeSpeed += gain >> 8;
            }

            if (bikeSpeed > topSpeed) {
                bikeSpeed = topSpeed;
            }

            if (blinking || crashed) {
                bikeSpeed = 0;
            }
        }

        // Trig uses whole degrees of cameraAngle. The tilt values are the heading turned by 90
        // degrees and carry the sideways spin push.
        sinAngle = -cosDegrees(cameraAngle >> 8);
        cosAngle = sinDegrees(cameraAngle >> 8);
        tiltSin = -cosDegrees((cameraAngle >> 8) + 90);
        tiltCos = sinDegrees((cameraAngle >> 8) + 90);
        // Moves forward by bikeSpeed * 200/256 along the heading, plus a sideways push from spin.
        // spin is used once and then cleared.
        int moveZ = (cosAngle * (bikeSpeed * 200 >> 8) >> 8) + (-tiltCos * (spin * 255 >> 8) >> 8);
        // At bikeSpeed 256, with one direction component at 256, the car moves 200 units per tick,
        // so a 512-unit segment takes about 2.6 ticks.
        int moveX = (sinAngle * (bikeSpeed * 200 >> 8) >> 8) + (-tiltSin * (spin * 255 >> 8) >> 8);
        spin = 0;
        cameraZ += moveZ;
        cameraX += moveX;
        // The default animation is 3. Off the road above shown speed 25, the wheel picks 4 or 2.
        // On the road before the finish, larger wheel angles and speeds pick 0 to 2 or 4 to 6.
        int animState = 3;
        if (gears == 0) {
            shownSpeed = bikeSpeed * 220 >> 8;
        } else {
            shownSpeed = bikeSpeed * 240 >> 8;
        }

        if (!onTrack && shownSpeed > 25) {
            drifting = false;
            if (wheelAngle < -100) {
                animState = 4;
            } else if (wheelAngle > 100) {
                animState = 2;
            }
        } else if (phase < 2) {
            if (wheelAngle < -200 && shownSpeed > 100) {
                animState = 6;
            } else if (wheelAngle < -120 && shownSpeed > 75) {
                animState = 5;
            } else if (wheelAngle < -50 && shownSpeed > 50) {
                animState = 4;
            } else if (wheelAngle > 200 && shownSpeed > 100) {
                animState = 0;
            } else if (wheelAngle > 120 && shownSpeed > 75) {
                animState = 1;
            } else if (wheelAngle > 50 && shownSpeed > 50) {
                animState = 2;
            }
        }

        // Before the race, the car shows the standing state 10 at frame 0.
        if (phase == 0 || phase == -1) {
            animState = 10;
            carSprite.frameStep = 0;
        }

        // Startup order in phase 1: state 9 until its frame 1 sets startupDone, then the launch
        // timer starts once and state 7 shows for 1000 ms until launchDone.
        if (phase == 1 && startupDone && !launchDone && !wasStarted) {
            bootTime = RacingGame.frameTime;
            wasStarted = true;
        }

        if (phase == 1 && !launchDone) {
            animState = 7;
            if (RacingGame.frameTime - bootTime > 1000L) {
                launchDone = true;
                animState = 3;
            }
        }

        if (phase == 1 && !startupDone) {
            animState = 9;
            ++shownSpeed;
            if (carSprite.frameStep == 1) {
                startupDone = true;
                launchDone = false;
            }
        }

        // Standstill overrides every state except the finish pose and ends any drift. A starting
        // drift shows state 7 for 300 ms, or while shownSpeed is 100 or less, and then state 8.
        if (shownSpeed == 0) {
            animState = 10;
            carSprite.frameStep = 0;
            drifting = false;
        } else if (drifting) {
            if (driftStarted) {
                if (RacingGame.frameTime - driftStart < 300L || shownSpeed <= 100) {
                    animState = 7;
                } else {
                    animState = 8;
                }
            }

            // After an end request, state 7 shows for 50 ms; then the car returns to state 3 and
            // all drift flags clear.
            if (driftEnding) {
                if (RacingGame.frameTime - lastSteer < 50L) {
                    animState = 7;
                } else {
                    animState = 3;
                    drifting = false;
                    driftStarted = false;
                    driftEnding = false;
                }
            }
        }

        if (raceOver) {
            animState = 14;
        }

        // A new state applies at once, but returning to the state just left waits 300 ms since the
        // last switch, so the car does not flicker between two poses. While crashed, the animation
        // is left alone.
        if (!crashed && carSprite.animIndex != animState) {
            if (animState != lastState) {
                lastState = carSprite.animIndex;
                carSprite.setAnimation(animState);
                lastChange = RacingGame.frameTime;
            } else if (RacingGame.frameTime - lastChange > 300L) {
                lastState = carSprite.animIndex;
                carSprite.setAnimation(animState);
                lastChange = RacingGame.frameTime;
            }
        }

        // Driving poses and the finish pose take frame 0 or 1 from RacingGame.randomInt(2) each
        // tick.
        if (animState >= 0 && animState <= 8 || animState == 14) {
            carSprite.frameStep = RacingGame.randomInt(2);
        }

        // Projection uses the heading after steering, and the direction copies feed advanceTrack's
        // passed-point test.
        lookAngle = cameraAngle;
        cameraY = roadY[18] + (roadY[19] - roadY[18]) * segmentFraction / 512;
        cosCam = sinAngle;
        sinCam = cosAngle;
        advanceTrack();
        clipStart = 0;

        // project the road segments, far to near
        for (int seg = 19; seg >= 0; --seg) {
            // Index 19 is the nearest point, so the loop walks outward. Each point is translated
            // by the camera, rotated by lookAngle into view space, and lifted by the camera
            // heights.
            int dx = roadX[seg] - cameraX;
            int dy = roadY[seg] - cameraY;
            int dz = roadZ[seg] - cameraZ;
            int rotX = (dz * cosDegrees(lookAngle >> 8) >> 8) + (dx * sinDegrees(lookAngle >> 8) >> 8);
            int rotZ = (dz * sinDegrees(lookAngle >> 8) >> 8) - (dx * cosDegrees(lookAngle >> 8) >> 8);
            viewX = rotX;
            viewY = dy;
            viewZ = rotZ;
            viewY += cameraHeight + heightOffset;
            // Keeps the division defined for a point at the camera's depth.
            if (viewZ == 0) {
                viewZ = 1;
            }

            // Perspective: the half width is 149400 / viewZ, x is 120 + 180 * viewX / viewZ, and y
            // is 160 + 130 * viewY / viewZ. For example, viewY 600 at viewZ 1000 lands at y 238
            // with half width 149.
            screenScale[seg] = 149400 / viewZ << 8 | roadAngle[seg] & 255;
            screenX[seg] = 120 + (viewX * 46080 >> 8) / viewZ;
            screenY[seg] = 160 + (viewY * 33280 >> 8) / viewZ;
            // Beyond the three nearest points, a point off the side of the screen that appears
            // lower than the nearer point is hidden behind a rise. Projection stops there,
            // clipStart marks the first drawn point, and screenY[0] takes the last visible height
            // for the ground bands.
            if (seg < 17 && (screenX[seg] < 0 || screenX[seg] + 2 * screenScale[seg] > 240) && screenY[seg] > screenY[seg + 1]) {
                screenY[0] = screenY[seg + 1];
                clipStart = seg + 1;
                break;
            }
        }

        // Full road width at the player, interpolated between points 17 and 18 and doubled from
        // the half widths.
        int roadWidth = (screenScale[17] >> 8) + ((screenScale[18] >> 8) - (screenScale[17] >> 8)) * segmentFraction / 512 << 1;
        // After the finish, the car eases back toward the centre by 10 per tick. Otherwise the
        // offset is measured from the screen centre: a road centre at x 100 with width 320 gives
        // (20 << 8) / 320 = 16.
        if (phase == 2) {
            if (roadOffset < -10) {
                roadOffset += 10;
            } else if (roadOffset > 10) {
                roadOffset -= 10;
            }
        } else {
            roadOffset = (120 - (screenX[17] + (screenX[18] - screenX[17]) * segmentFraction / 512) << 8) / roadWidth;
        }

        // Edge code of the segment under the player, 18 segments behind the newest far one.
        int code = segmentCode[absValue((frameIndex - 20 + 1) % circuitLength)];
        int leftType = (code & -16777216) >> 24;
        int leftEdge = -1 * ((code & 0xff0000) >> 16);
        int rightType = (code & 0xff00) >> 8;
        int rightEdge = code & 0xff;
        // The left distance is negated so it compares with negative offsets. Type 1 hits within 16
        // of the edge halve speed, and type 2 hits set speed 20 with a strong spin. Type 3 stops
        // the car more than 32 past the edge and halves speed just past it. Types 1 and 3 also
        // turn the car 3 degrees and set wheelAngle to 40 toward that side; every hit vibrates and
        // sounds unless spectating.
        if (roadOffset < 0) {
            switch (leftType) {
                case 1:
                    if (roadOffset < leftEdge + 16 && roadOffset > leftEdge - 16) {
                        bikeSpeed /= 2;
                        wheelAngle = -40;
                        cameraAngle -= 768;
                        spin = 255;
                        if (!spectating) {
                            RacingGame.sound.play(1, 1);
                        }

                        RacingGame.vibrate();
                    }
                    break;
                case 2:
                    if (roadOffset < leftEdge + 16 && roadOffset > leftEdge - 16) {
                        bikeSpeed = 20;
                        spin = 5100;
                        if (!spectating) {
                            RacingGame.sound.play(1, 1);
                        }

                        RacingGame.vibrate();
                    }
                    break;
                case 3:
                    if (roadOffset < leftEdge - 32) {
                        bikeSpeed = 0;
                        wheelAngle = -40;
                        cameraAngle -= 768;
                        spin = 510;
                        if (!spectating) {
                            RacingGame.sound.play(1, 1);
                        }

                        RacingGame.vibrate();
                    } else if (roadOffset < leftEdge) {
                        bikeSpeed /= 2;
                        wheelAngle = -40;
                        cameraAngle -= 768;
                        spin = 255;
                        if (!spectating) {
                            RacingGame.sound.play(1, 1);
                        }

                        RacingGame.vibrate();
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (rightType) {
                case 1:
                    if (roadOffset < rightEdge + 16 && roadOffset > rightEdge - 16) {
                        bikeSpeed /= 2;
                        wheelAngle = 40;
                        cameraAngle += 768;
                        spin = -255;
                        if (!spectating) {
                            RacingGame.sound.play(1, 1);
                        }

                        RacingGame.vibrate();
                    }
                    break;
                case 2:
                    if (roadOffset < rightEdge + 16 && roadOffset > rightEdge - 16) {
                        bikeSpeed = 20;
                        spin = -5100;
                        if (!spectating) {
                            RacingGame.sound.play(1, 1);
                        }

                        RacingGame.vibrate();
                    }
                    break;
                case 3:
                    if (roadOffset > rightEdge + 32) {
                        bikeSpeed = 0;
                        wheelAngle = 40;
                        cameraAngle += 768;
                        spin = -510;
                        if (!spectating) {
                            RacingGame.sound.play(1, 1);
                        }

                        RacingGame.vibrate();
                    } else if (roadOffset > rightEdge) {
                        bikeSpeed /= 2;
                        wheelAngle = 40;
                        cameraAngle += 768;
                        spin = -255;
                        if (!spectating) {
                            RacingGame.sound.play(1, 1);
                        }

                        RacingGame.vibrate();
                    }
                    break;
                default:
                    break;
            }
        }

        // Far off the road, outside segments 5-10 of the lap and above speed 30, speed drops to
        // 250/256 each tick and dust is shown.
        if ((segmentIndex % circuitLength < 5 || segmentIndex % circuitLength > 10) && (roadOffset < -120 || roadOffset > 120) && bikeSpeed > 30) {
            bikeSpeed = bikeSpeed * 250 >> 8;
            showDust = true;
            // Dust animation is 2 far out (over 150), 0 on the left and 1 on the right, each plus
            // turnBias.
            if (absValue(roadOffset) > 150) {
                dustState = 2 + turnBias;
            } else {
                if (roadOffset < 0) {
                    dustState = 0 + turnBias;
                }

                if (roadOffset > 0) {
                    dustState = 1 + turnBias;
                }
            }
        }

        if (dustState != -1 && dustSprite.animIndex != dustState) {
            dustSprite.setAnimation(dustState);
        }

        // A steering change adds a sideways push scaled by speed. Turning 2 degrees (512) gives
        // 512 * 256 / 1792 = 73, which stays 73 at speed 256.
        int angleChange = cameraAngle - previousAngle;
        if (!spectating) {
            spin += (angleChange << 8) / 1792;
            spin = spin * bikeSpeed >> 8;
        }

        // The remainder keeps the offset within one width of either sign; render wraps a nonzero
        // offset with two draws.
        backgroundOffset = 4 * cameraAngle * backgroundWidth / 360 >> 8;
        backgroundOffset %= backgroundWidth;
        // segmentCounter - 18 counts the player's segments, and offsetZ adds the covered part of
        // the current one.
        segmentIndex = segmentCounter - 20 + 2;
        offsetZ = segmentIndex * 512 + (512 - segmentFraction);
        if (withOpponents) {
            if (phase == 1) {
                position = 1;
            }

            // Lowest offset among the cars not counted as ahead; the lead event requires it to be
            // below -300.
            int closestBehind = -1;

            // Each live car is updated and its wrappedOffset stored; cars removed by events are
            // skipped throughout.
            for (int car = 0; car < cars.length; ++car) {
                if (!cars[car].dead) {
                    cars[car].visible = false;
                    cars[car].update();
                    carDist[car] = cars[car].wrappedOffset;
                    carOrder[car] = cars[car].wrappedOffset;
                    // During the race, position restarts at 1 and gains one for each car more than
                    // 70 ahead. This gives the player's position.
                    if (phase == 1) {
                        if (carDist[car] > 70) {
                            ++position;
                        } else if (closestBehind == -1 || closestBehind > carOrder[car]) {
                            closestBehind = carOrder[car];
                        }

                        // Mode 0 keeps its single car in range: more than 1024 behind, it jumps
                        // 15360 ahead; more than 15360 ahead, it drops 16384 back.
                        if (RacingGame.gameMode == 0) {
                            if (carDist[car] < -1024) {
                                cars[0].reset(0, cars[0].distance + 15360);
                            } else if (carDist[car] > 15360) {
                                cars[0].reset(0, cars[0].distance - 16384);
                            }
                        }
                    }
                }
            }

            // mark the six nearest cars as visible
            for (int round = 0; round < 6; ++round) {
                int best = -1;
                int bestIndex = -1;

                for (int car = 0; car < cars.length; ++car) {
                    // Only cars ahead (positive offset) qualify, nearest first; each taken entry
                    // becomes -1.
                    if (carOrder[car] > 0 && (carOrder[car] < best || best == -1)) {
                        best = carOrder[car];
                        bestIndex = car;
                    }
                }

                if (bestIndex == -1) {
                    break;
                }

                carOrder[bestIndex] = -1;
                cars[bestIndex].visible = true;
            }

            // Taking the lead queues event 4 when a car trails by more than 300, outside mode 0,
            // except from pole (slot 0) before segmentIndex 2.
            if (phase == 1 && position != lastPosition) {
                if (position == 1 && lastPosition != 1 && closestBehind < -300 && RacingGame.gameMode != 0 && (playerSlot != 0 || segmentIndex >= 2)) {
                    queueEvent(4);
                }

                lastPosition = position;
            }

            // push apart visible cars that overlap
            for (int car = 0; car < cars.length; ++car) {
                // Cars on drawn segments 1 to 19 that overlap (under 1024 apart and under 100
                // sideways) are nudged by 22. If the rear car is right of the front one, it steps
                // left, unless it is at -110 or less, where it steps right. Otherwise it steps
                // right, unless it is at 110 or more, where it steps left.
                if (!cars[car].dead && cars[car].segment > 0 && cars[car].segment < 20) {
                    for (int other = 0; other < cars.length; ++other) {
                        if (!cars[other].dead && cars[other].segment > 0 && cars[other].segment < 20 && car != other
                                && absValue(cars[car].distance - cars[other].distance) < 1024 && absValue(cars[car].offsetX - cars[other].offsetX) < 100) {
                            int back = other;
                            int front = car;
                            if (cars[car].distance < cars[other].distance) {
                                back = car;
                                front = other;
                            }

                            cars[front].speed += 0;
                            cars[back].speed -= 0;
                            if (cars[back].offsetX > cars[front].offsetX) {
                                if (cars[back].offsetX <= -110) {
                                    cars[back].offsetX += 22;
                                } else {
                                    cars[back].offsetX -= 22;
                                }
                            } else if (cars[back].offsetX < 110) {
                                cars[back].offsetX += 22;
                            } else {
                                cars[back].offsetX -= 22;
                            }
                        }
                    }
                }
            }
        }

        if (roadOffset >= -125 && roadOffset <= 125) {
            onTrack = true;
        } else {
            onTrack = false;
        }

        if (!crashed) {
            if (!onTrack && shownSpeed > 0) {
                // Off-track, heightOffset alternates between 0 and 51, so the car shakes by up to 7
                // pixels.
                heightOffset = (heightOffset + 1) % 2;
                heightOffset *= 51;
                carSprite.offsetY = 297 + heightOffset * 7 / 51;
            } else if (phase == 1) {
                carSprite.offsetY = 297;
                carSprite.offsetX = 120;
            }
        }

        // Far past either edge (over 200), the car is pushed back and held 3 degrees off the road
        // heading. Sound and vibration follow unless spectating or a sound is already playing.
        if (roadOffset < -200) {
            spin += 100;
            wheelAngle = -40;
            cameraAngle = roadHeading - 768;
            if (!spectating && !SoundManager.isPlaying()) {
                RacingGame.sound.play(1, 1);
                RacingGame.vibrate();
            }
        } else if (roadOffset > 200) {
            spin -= 100;
            wheelAngle = 40;
            cameraAngle = roadHeading + 768;
            if (!spectating && !SoundManager.isPlaying()) {
                RacingGame.sound.play(1, 1);
                RacingGame.vibrate();
            }
        }

        lapSegment = segmentIndex % circuitLength;
        if (phase != 1 || RacingGame.racePaused || shownSpeed == 0) {
            showDust = false;
        }

        // Lap timing runs once per crossing of segment 0, latched by lineCrossed. The best lap is
        // stored only after at least one whole lap, and -1 in the table means no lap yet.
        if (lapSegment == 0) {
            if (!lineCrossed) {
                long time = RacingGame.frameTime;
                // The lap time stops updating once laps reaches lapsToWin.
                if (laps < lapsToWin) {
                    lapTime = time - lapStartTime;
                }

                int completedLaps = segmentIndex / circuitLength;
                if (RacingGame.trackBestLap[RacingGame.currentTrack] <= lapTime && RacingGame.trackBestLap[RacingGame.currentTrack] != -1 || completedLaps <= 0) {
                    newRecord = false;
                } else {
                    RacingGame.trackBestLap[RacingGame.currentTrack] = (int) lapTime;
                    newRecord = true;
                }

                if (bestTime > lapTime) {
                    bestTime = lapTime;
                }

                lineCrossed = true;
                // From the first full lap on, each crossing starts the next lap and queues the lap
                // banner for every lap before the last.
                if (completedLaps > 0) {
                    lapStartTime = time;
                    if (completedLaps < lapsToWin) {
                        queueEvent(6);
                    }
                }
            }
        } else {
            lineCrossed = false;
        }

        maybeTriggerEvent();

        try {
            // The car animation only advances above speed 15, outside pauses and crashes; a
            // failure is printed.
            if (bikeSpeed > 15 && !RacingGame.racePaused && !crashed) {
                carSprite.advance(carSheet, false);
            }
        } catch (Exception ex) {
            System.out.println("LIFE IS LIFE");
        }

    }

    /**
     * Draws five white streaks from just above the car centre to below it, fanning out by random
     * offsets from randomMod.
     */
    private void drawSpeedLines(Graphics g) {
        int topY = carSprite.offsetY - 15;
        int bottomY = carSprite.offsetY + 30;

        for (int k = 0; k < 5; ++k) {
            int dx = ResourceFile.randomMod(30);
            int dy = ResourceFile.randomMod(7);
            g.setColor(16777215);
            g.drawLine(120 + dx, topY + dy, 120 + 2 * dx, bottomY);
        }

    }

    /**
     * Draws six black rays at random angles around (120, 160), from radius 110 to 150; each ray's
     * random jitter is added to both radii.
     */
    private void drawRays(Graphics g) {
        for (int k = 0; k < 6; ++k) {
            int angle = ResourceFile.randomBelow(360);
            int jitter = ResourceFile.randomMod(10);
            int x0 = cosDegrees(angle) * (110 + jitter) >> 8;
            int y0 = sinDegrees(angle) * (110 + jitter) >> 8;
            int x1 = cosDegrees(angle) * (150 + jitter) >> 8;
            int y1 = sinDegrees(angle) * (150 + jitter) >> 8;
            g.setColor(0);
            g.drawLine(120 + x0, 160 + y0, 120 + x1, 160 + y1);
        }

    }

    /**
     * Paints one frame from the state updatePhysics left. The order is: sky, scrolling background
     * and ground bands; slice fills and road rows; cars and roadside shapes from far to near; then
     * the player car, crash, dust, start lights, HUD, banner and end message. It also advances the
     * intro, start-lights, crash and blink sequences by elapsed time, so those sequences progress
     * only while render is called.
     */
    public final void render(Graphics g) {
        // The first four calls only count and draw nothing.
        if (frameCount <= 3) {
            ++frameCount;
            return;
        }

        g.setClip(0, 0, 240, 320);
        // Drawing stays in the top 290 rows; screen state 7 also keeps off the HUD rows.
        g.setClip(0, 0, 240, 290);
        g.setColor(skyColor);
        g.fillRect(0, 0, 240, 160);
        if (RacingGame.screenState == 7) {
            g.setClip(0, GameConstants.hudHeight, 240, 320 - GameConstants.hudHeight);
        }

        g.setColor(roadColor);
        g.fillRect(0, 160, 240, backgroundHeight - screenY[0]);
        // A zero offset draws the background once; otherwise it is drawn in two regions so it
        // wraps horizontally. Its bottom edge sits at row 164.
        if (backgroundOffset == 0) {
            g.drawImage(background, backgroundOffset, 160 - backgroundHeight + 4, 0);
        } else if (backgroundOffset < 0) {
            g.drawRegion(background, -backgroundOffset, 0, backgroundWidth + backgroundOffset, backgroundHeight, 0, 0, 160 - backgroundHeight + 4, 0);
            g.drawRegion(background, 0, 0, -backgroundOffset - 1, backgroundHeight, 0, backgroundWidth + backgroundOffset, 160 - backgroundHeight + 4, 0);
        } else {
            g.drawRegion(background, 0, 0, backgroundWidth - backgroundOffset, backgroundHeight, 0, backgroundOffset, 160 - backgroundHeight + 4, 0);
            g.drawRegion(background, backgroundWidth - backgroundOffset, 0, backgroundOffset, backgroundHeight, 0, 0, 160 - backgroundHeight + 4, 0);
        }

        int bandBottom = 0;

        // Five bands below the horizon blend the road color into the ground color, with mix 0, 51,
        // 102, 153 and 204 of 256. Band k covers screenY[0] + k*k to screenY[0] + (k+1)*(k+1), and
        // band 0 starts at row 164 to meet the background.
        for (int band = 0; band < 5; ++band) {
            int mix = (band << 8) / 5;
            g.setColor((roadR * (255 - mix) >> 8) + (groundR * mix >> 8) << 16 | (roadG * (255 - mix) >> 8) + (groundG * mix >> 8) << 8 | (roadB * (255 - mix) >> 8) + (groundB * mix >> 8));
            int bandTop = screenY[0] + band * band;
            bandBottom = screenY[0] + (band + 1) * (band + 1);
            if (band == 0) {
                bandTop = 164;
            }

            if (bandBottom > 320) {
                bandBottom = 320;
            }

            g.fillRect(0, bandTop, 240, bandBottom - bandTop);
        }

        g.setColor(groundColor);
        g.fillRect(0, bandBottom, 240, 320 - bandBottom);
        // 1000 means no near-fog row was drawn; the fill after the loop then draws nothing.
        int fogTop = 1000;

        // Slice fills: type 0 covers the full width, type 1 the area right of the slice's x, type
        // 2 the area left of it, and type 4 a column right of the road edge up to the top of the
        // screen. Shade grows from 53/256 at the farthest slice to 245/256 at slice 18.
        for (int slice = clipStart; slice < 19; ++slice) {
            int sliceSlot = (slice + headIndex + 1) % 20;
            if (sliceBands[sliceSlot][0] >= 0) {
                int x0 = screenX[slice];
                int y0 = screenY[slice];
                int x1 = screenX[slice + 1];
                int y1;
                if ((y1 = screenY[slice + 1]) > 320) {
                    y1 = 320;
                }

                int fillType = sliceBands[sliceSlot][0];
                int baseColor = sliceBands[sliceSlot][1];
                int shade = (slice + 5 << 8) / 24;
                int color = ((baseColor & 0xff0000) >> 16) * shade >> 8 << 16 | ((baseColor & 0xff00) >> 8) * shade >> 8 << 8
                        | (baseColor & 0xff) * shade >> 8;
                g.setColor(color);
                switch (fillType) {
                    case 0:
                        g.fillRect(0, y0, 240, y1 - y0);
                        break;
                    case 1:
                        g.fillRect(x0, y0, 240 - x0, y1 - y0);
                        break;
                    case 2:
                        g.fillRect(0, y0, x0, y1 - y0);
                        break;
                    case 4: {
                        // Type 4 blends toward the line color more for far slices: slice 0 is all
                        // line color, and slice 18 keeps 242/256 of its own color.
                        int fade = (slice << 8) / 19;
                        g.setColor((lineR * (255 - fade) >> 8) + (((color & 0xff0000) >> 16) * fade >> 8) << 16
                                | (lineG * (255 - fade) >> 8) + (((color & 0xff00) >> 8) * fade >> 8) << 8
                                | (lineB * (255 - fade) >> 8) + ((color & 0xff) * fade >> 8));
                        int halfWidth = screenScale[slice] >> 8;
                        g.fillRect(x0 + halfWidth, 0, x1 + (screenScale[slice + 1] >> 8) - x0 - halfWidth, y1 + 1);
                        break;
                    }
                    default:
                        break;
                }
            }

            // Road rows are drawn for all but the three farthest points. Each screen row
            // interpolates the centre and half width and narrows by the curve low byte. It then
            // draws a fogFar line when 48 wide or less, a fogNear line when 640 or more, or the
            // matching stripe image in between.
            if (slice >= 3 && slice < 20) {
                int centerX = screenX[slice];
                int halfWidth = screenScale[slice] >> 8;
                int top = screenY[slice];
                int rows;
                if ((rows = screenY[slice + 1] - screenY[slice]) > 0) {
                    int stepX = (screenX[slice + 1] - centerX << 8) / rows;
                    int stepWidth = ((screenScale[slice + 1] >> 8) - halfWidth << 8) / rows;

                    for (int row = 0; row < rows && top + row <= 320; ++row) {
                        int rowHalf = halfWidth + (row * stepWidth >> 8);
                        int rowX = centerX + (row * stepX >> 8);
                        int inset = rowHalf * (screenScale[slice] & 255) >> 8;
                        if (rowHalf << 1 <= 48) {
                            g.setColor(fogFar);
                            g.drawLine(rowX - (rowHalf - inset), top + row, rowX + (rowHalf - inset), top + row);
                        } else if (rowHalf << 1 >= 640) {
                            g.setColor(fogNear);
                            g.drawLine(rowX - (rowHalf - inset), top + row, rowX + (rowHalf - inset), top + row);
                            fogTop = top + row;
                        } else {
                            int stripe = ((rowHalf << 1) - 48) * 64 / 592;
                            // The stripe set alternates with the slice and flips as frameIndex
                            // grows, so the bands move toward the player.
                            g.drawImage(roadStripes[(frameIndex + slice) % 2][stripe], rowX - stripeOffsets[stripe], top + row, 0);
                        }
                    }
                }
            }
        }

        // Fills from the last near-fog row down to row 290.
        for (int row = 0; row < 290 - fogTop; ++row) {
            g.setColor(fogNear);
            g.drawLine(0, fogTop + row, 240, fogTop + row);
        }

        // Second pass, far to near, so nearer cars and shapes cover farther ones. Each car is
        // drawn with the slice whose near end is its segment.
        for (int slice = 0; slice < 19; ++slice) {
            boundX0 = screenX[slice];
            boundY0 = screenY[slice];
            boundZ0 = screenScale[slice] >> 8;
            boundX1 = screenX[slice + 1];
            boundY1 = screenY[slice + 1];
            boundZ1 = screenScale[slice + 1] >> 8;
            boundH0 = boundY1 - boundY0 + 1;
            boundH1 = boundZ1 - boundZ0 + 1;
            boundW1 = boundX1 - boundX0 + 1;
            if (withOpponents) {
                for (int car = 0; car < cars.length; ++car) {
                    if (cars[car].segment == slice + 1) {
                        cars[car].draw(g);
                    }
                }
            }

            int slot = (slice + headIndex + 1) % 20;
            // Shape parts hold (x, y, t) points: t from 0 to 256 places a point along the slice
            // from its far end to its near end, and x and y are scaled by the half width there.
            // The nearest slice gets no shapes.
            if (sliceShapes[slot][0] > 0 && slice < 18) {
                int pos = 1;

                for (int part = 0; part < sliceShapes[slot][0]; ++part) {
                    switch (sliceShapes[slot][pos]) {
                        case 0: {
                            ++pos;
                            int color = sliceShapes[slot][pos++];
                            int fade = (slice << 8) / 19;
                            g.setColor((lineR * (255 - fade) >> 8) + (((color & 0xff0000) >> 16) * fade >> 8) << 16
                                    | (lineG * (255 - fade) >> 8) + (((color & 0xff00) >> 8) * fade >> 8) << 8
                                    | (lineB * (255 - fade) >> 8) + ((color & 0xff) * fade >> 8));
                            int x0 = sliceShapes[slot][pos++];
                            int y0 = sliceShapes[slot][pos++];
                            int t0 = sliceShapes[slot][pos++];
                            int x1 = sliceShapes[slot][pos++];
                            int y1 = sliceShapes[slot][pos++];
                            int t1 = sliceShapes[slot][pos++];
                            int x2 = sliceShapes[slot][pos++];
                            int y2 = sliceShapes[slot][pos++];
                            int t2 = sliceShapes[slot][pos++];
                            int scale0 = boundZ0 + (boundH1 * t0 >> 8);
                            int baseX0 = boundX0 + (boundW1 * t0 >> 8);
                            int baseY0 = boundY0 + (boundH0 * t0 >> 8);
                            int scale1 = boundZ0 + (boundH1 * t1 >> 8);
                            int baseX1 = boundX0 + (boundW1 * t1 >> 8);
                            int baseY1 = boundY0 + (boundH0 * t1 >> 8);
                            int scale2 = boundZ0 + (boundH1 * t2 >> 8);
                            g.fillTriangle(baseX0 + (x0 * scale0 >> 8), baseY0 + (y0 * scale0 >> 8),
                                    baseX1 + (x1 * scale1 >> 8), baseY1 + (y1 * scale1 >> 8),
                                    boundX0 + (boundW1 * t2 >> 8) + (x2 * scale2 >> 8),
                                    boundY0 + (boundH0 * t2 >> 8) + (y2 * scale2 >> 8));
                            break;
                        }
                        case 1: {
                            ++pos;
                            int color = sliceShapes[slot][pos++];
                            int fade = (slice << 8) / 19;
                            g.setColor((lineR * (255 - fade) >> 8) + (((color & 0xff0000) >> 16) * fade >> 8) << 16
                                    | (lineG * (255 - fade) >> 8) + (((color & 0xff00) >> 8) * fade >> 8) << 8
                                    | (lineB * (255 - fade) >> 8) + ((color & 0xff) * fade >> 8));
                            int offX = sliceShapes[slot][pos++];
                            int offY = sliceShapes[slot][pos++];
                            int t = sliceShapes[slot][pos++];
                            int w = sliceShapes[slot][pos++];
                            int h = sliceShapes[slot][pos++];
                            int scale = boundZ0 + (boundH1 * t >> 8);
                            int baseX = boundX0 + (boundW1 * t >> 8);
                            int baseY = boundY0 + (boundH0 * t >> 8);
                            int rectX = baseX + (offX * scale >> 8);
                            int rectY = baseY + (offY * scale >> 8);
                            int rectW = w * scale >> 8;
                            int rectH = h * scale >> 8;
                            // Rectangles hanging off the left or top are trimmed to start at 0,
                            // and the trimmed size is capped at the screen size.
                            if (rectX < 0) {
                                if ((rectW += rectX) > 240) {
                                    rectW = 240;
                                }

                                rectX = 0;
                            }

                            if (rectY < 0) {
                                if ((rectH += rectY) > 320) {
                                    rectH = 320;
                                }

                                rectY = 0;
                            }

                            g.fillRect(rectX, rectY, rectW, rectH);
                            break;
                        }
                        case 2: {
                            ++pos;
                            int color = sliceShapes[slot][pos++];
                            int fade = (slice << 8) / 19;
                            g.setColor((lineR * (255 - fade) >> 8) + (((color & 0xff0000) >> 16) * fade >> 8) << 16
                                    | (lineG * (255 - fade) >> 8) + (((color & 0xff00) >> 8) * fade >> 8) << 8
                                    | (lineB * (255 - fade) >> 8) + ((color & 0xff) * fade >> 8));
                            int x0 = sliceShapes[slot][pos++];
                            int y0 = sliceShapes[slot][pos++];
                            int t0 = sliceShapes[slot][pos++];
                            int x1 = sliceShapes[slot][pos++];
                            int y1 = sliceShapes[slot][pos++];
                            int t1 = sliceShapes[slot][pos++];
                            int scale0 = boundZ0 + (boundH1 * t0 >> 8);
                            int baseX0 = boundX0 + (boundW1 * t0 >> 8);
                            int baseY0 = boundY0 + (boundH0 * t0 >> 8);
                            int scale1 = boundZ0 + (boundH1 * t1 >> 8);
                            g.drawLine(baseX0 + (x0 * scale0 >> 8), baseY0 + (y0 * scale0 >> 8),
                                    boundX0 + (boundW1 * t1 >> 8) + (x1 * scale1 >> 8),
                                    boundY0 + (boundH0 * t1 >> 8) + (y1 * scale1 >> 8));
                            break;
                        }
                        case 3: {
                            ++pos;
                            int spriteId = sliceShapes[slot][pos++];
                            int offX = sliceShapes[slot][pos++];
                            int offY = sliceShapes[slot][pos++];
                            int t = sliceShapes[slot][pos++];
                            int scale = boundZ0 + (boundH1 * t >> 8);
                            int baseX = boundX0 + (boundW1 * t >> 8);
                            int baseY = boundY0 + (boundH0 * t >> 8);
                            int frame;
                            // Far slices map to the smallest sprite level. Settings.sliceSizes
                            // gives the level per slice, clamped to 0..6.
                            if ((frame = Settings.sliceSizes[slice]) >= 6) {
                                frame = 6;
                            } else if (frame < 0) {
                                frame = 0;
                            }

                            if (frame >= 6) {
                                frame = 6;
                            } else if (frame < 0) {
                                frame = 0;
                            }

                            // The image is placed by its bottom centre using the packed anchor; a
                            // missing slot or level is printed and skipped.
                            try {
                                g.drawImage(spriteFrames[spriteId][frame], baseX + (offX * scale >> 8) - (spriteAnchors[spriteId][frame] >> 8),
                                        baseY + (offY * scale >> 8) - (spriteAnchors[spriteId][frame] & 0xff), 0);
                                break;
                            } catch (Exception ex) {
                                System.out.println(new StringBuffer().append("id :::").append(spriteId)
                                        .append(" frame ::::").append(frame).append("  ").append(ex.toString())
                                        .toString());
                                break;
                            }
                        }
                        default:
                            break;
                    }
                }
            }
        }

        // While racing, the car sits 0 or 2 pixels below its rest row, depending on the last shake
        // value.
        if (phase != -1 && phase != 0 && !crashed) {
            carSprite.offsetY = 297 + heightOffset * 2 / 51;
        }

        // Speed lines and rays show during a drift above shown speed 120.
        if (drifting && !driftEnding && shownSpeed > 120) {
            drawSpeedLines(g);
            drawRays(g);
        }

        // Blinking paints the car one frame in five for 2 s after the crash ends, then stops.
        if (blinking) {
            if (RacingGame.frameTime - crashTime < 2000L && blinkCounter % 5 == 0) {
                try {
                    carSprite.paint(g, carSheet);
                } catch (Exception ex) {
                    System.out.println("ERoare de carActor ");
                }
            }

            if (RacingGame.frameTime - crashTime > 2000L) {
                blinking = false;
            }

            blinkCounter = (blinkCounter + 1) % 5;
        } else {
            try {
                if (carSprite.animIndex == 10) {
                    carSprite.frameStep = 0;
                }

                // When canRender is set, the car is skipped for this frame and the flag is
                // cleared.
                if (!RacingGame.canRender) {
                    carSprite.paint(g, carSheet);
                } else {
                    RacingGame.canRender = false;
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("caranim ::: ").append(carSprite.animIndex).append("  frame ::: ").append(carSprite.frameStep).toString());
                System.out.println(new StringBuffer().append("ERROR DRAWPLAYER ::: ").append(ex.toString()).toString());
                ex.printStackTrace();
            }
        }

        if (crashed) {
            // Crash start sets overlay animation 13, car animation 12 and the crash time, then
            // picks a random side.
            if (!crashShown) {
                overlaySprite.setAnimation(13);
                carSprite.setAnimation(12);
                crashShown = true;
                crashTime = RacingGame.frameTime;
            }

            if (!crashSideSet) {
                crashSide = RacingGame.randomInt(2) == 0 ? -1 : 1;
                crashSideSet = true;
            }

            // The crash overlay steps one frame every 300 ms. On frame 2 it ends the crash, stops
            // the car and starts 2 s of blinking.
            if (overlaySprite.frameStep < 2 && RacingGame.frameTime - crashTime > 300L) {
                ++overlaySprite.frameStep;
                crashTime = RacingGame.frameTime;
            }

            try {
                overlaySprite.paint(g, carSheet);
            } catch (Exception ex) {
                System.out.println("CEVVVVV");
            }

            if (overlaySprite.frameStep == 2) {
                crashed = false;
                crashTime = RacingGame.frameTime;
                blinking = true;
                blinkCounter = 0;
                overlaySprite.frameStep = -1;
                bikeSpeed = 0;
                crashTime = RacingGame.frameTime;
                crashShown = false;
                crashSideSet = false;
                crashed = false;
            }
        }

        // After a second or third place finish, the overlay keeps being painted.
        if (raceOver) {
            try {
                overlaySprite.paint(g, carSheet);
            } catch (Exception ex) {
                System.out.println("CEVVVVV");
            }
        }

        // Dust shows only away from lap segments 5 to 10, and it animates unless paused.
        if ((segmentIndex % circuitLength < 5 || segmentIndex % circuitLength > 10) && showDust) {
            dustSprite.offsetY = carSprite.offsetY;
            if (!RacingGame.racePaused) {
                dustSprite.advance(dustSheet, false);
            }

            dustSprite.paint(g, dustSheet);
        }

        // The intro raises the car 20 units per 100 ms until heightOffset goes below 0. It then
        // starts phase 0.
        if (phase == -1 && startLightsSprite.finished) {
            if (RacingGame.frameTime - lastRiseTime > 100L) {
                carSprite.offsetY = 297 + heightOffset * 80 / 600;
                heightOffset -= 20;
                lastRiseTime = RacingGame.frameTime;
            }

            if (heightOffset < 0) {
                startLightsSprite.finished = false;
                phase = 0;
            }
        }

        if (crashed) {
            // Crash pose: for each overlay frame the car rises crashRise and slides crashSpread
            // toward crashSide, while the overlay slides the other way. Frame 0 gives 10 pixels up
            // and 25 across.
            carSprite.offsetY = 297 - crashRise * (overlaySprite.frameStep + 1);
            overlaySprite.offsetY = 297 - crashRise * (overlaySprite.frameStep + 1);
            carSprite.offsetX = 120 + crashSide * crashSpread * (overlaySprite.frameStep + 1);
            overlaySprite.offsetX = 120 - crashSide * crashSpread * (overlaySprite.frameStep + 1);
        }

        // The start lights stay drawn until they scroll above -50. A dark 5-pixel bar is drawn
        // above them with the full-screen clip, then the clip is restored; frames advance every
        // 550 ms.
        if (!startLightsSprite.finished && startLightsSprite.offsetY > -50) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            g.setClip(0, 0, 240, 320);
            g.setColor(1118481);
            g.fillRect(0, startLightsSprite.offsetY - 5, 240, 5);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            startLightsSprite.paint(g, startLightsSheet);
            if (RacingGame.frameTime - lastLightsTime > 550L) {
                if (!startLightsSprite.finished && !RacingGame.racePaused) {
                    startLightsSprite.advance(startLightsSheet, false);
                }

                lastLightsTime = RacingGame.frameTime;
            }

            // Start-lights frame 6 starts the race at phase 1 and sets both race timers. Later
            // on, the lights scroll off upward.
            if (startLightsSprite.frameStep == 6) {
                if (phase == 0) {
                    phase = 1;
                    raceStart = RacingGame.frameTime;
                    lapStartTime = raceStart;
                    totalTime = 0L;
                } else {
                    startLightsSprite.offsetY -= 3;
                }

                // While frame 6 is showing, the lights' own finished flag queues event 1.
                if (startLightsSprite.finished) {
                    queueEvent(1);
                }
            }
        }

        // The HUD goes first, then the banner, then the end-of-race message in phases 2 and 3.
        RacingGame.drawHud();
        drawEventBanner(g);
        switch (phase) {
            case 2:
            case 3: {
                String message;
                // Qualifying shows strings[168] with the grid place. A race shows the place with
                // 1st, 2nd, 3rd or a "th" suffix, and strings[166] follows on a second line.
                if (RacingGame.qualifying) {
                    message = new StringBuffer().append(RacingGame.strings[168]).append(":").append(playerSlot + 1).toString();
                } else {
                    String label = RacingGame.strings[201];
                    switch (position) {
                        case 1:
                            message = new StringBuffer().append(label).append(" 1st").toString();
                            break;
                        case 2:
                            message = new StringBuffer().append(label).append(" 2nd").toString();
                            break;
                        case 3:
                            message = new StringBuffer().append(label).append(" 3rd").toString();
                            break;
                        default:
                            message = new StringBuffer().append(label).append(" ").append(position).append("th").toString();
                            break;
                    }
                }

                if (phase == 3 || phase == 2) {
                    message = new StringBuffer().append(message).append(".|").append(RacingGame.strings[166]).toString();
                }

                // In qualifying, the box waits until the race time has been recorded.
                if (phase != 2 && phase != 3 || !RacingGame.qualifying || finishRecorded) {
                    drawMessageBox(g, message);
                }
                break;
            }
            default:
                break;
        }
    }
}
