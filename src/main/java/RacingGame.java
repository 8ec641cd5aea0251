/*
 * Runs a racing game on a full-screen GameCanvas driven by one thread: run loops until gameState
 * is 0, turning held keys into newly pressed bits, stepping the logic for the current gameState
 * and then painting synchronously through paint. Startup loads resources one stage per frame.
 * Menus, chosen by screenState, edit shared option arrays whose values flow into the RaceScreen
 * held in race, which is loaded step by step and then updated in fixed 40 ms ticks. After a race,
 * recordRaceResults builds the finish order and championship standings, and saveOrLoadRecords
 * writes settings, statistics and high scores as one byte record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keeps most game state in static fields, and instance points at the canvas built by the
 * constructor. Drawing helpers work through the static graphics field, which only paint sets, so
 * they must only be called from paint or after it has run once.
 */
public final class RacingGame extends GameCanvas implements Runnable, GameConstants {

    /**
     * Set by the constructor; stays null until a canvas is built.
     */
    public static RacingGame instance;
    /**
     * run resets it to 0 once it reaches 10000, and paint only clears wasHidden once it is past 1.
     */
    public static long frameTick = 0; //frame counter
    /**
     * Values handled by run and paint: 0 ends the loop and exits, 1 startup loading, 2 menus, 3
     * racing, 4 race loading, 6 final results, 8 championship standings, 9 the music prompt. Other
     * values do nothing each frame.
     */
    public static int gameState = 1; //current game state
    public static boolean started = false; //true when the game thread was started
    public static boolean wasHidden = true; //set on showNotify, cleared after the next paint
    /**
     * Set by hideNotify through pauseGame and cleared by resumeGame. While it is set, run skips
     * all logic and painting but keeps spinning with Thread.yield.
     */
    public static boolean paused = false;
    public static boolean canRender = true;
    /**
     * Seeded from the clock when the class loads, so each launch gives a different sequence;
     * randomInt draws from it.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public static RaceScreen race = null;
    public static TextRenderer smallFont = new TextRenderer();
    /**
     * smallFont loads its own glyph image, while bigFont and textFont share this sheet, which
     * startup stage 2 loads.
     */
    public Image fontSheet;
    public static TextRenderer bigFont = new TextRenderer();
    public static TextRenderer textFont = new TextRenderer();
    public static Image splashImage = null;
    public static Image menuBackground = null;
    /**
     * menuHeader is loaded only once and kept; freeMenuImages drops menuBackground and splashImage
     * but leaves header and footer in place.
     */
    public static Image menuHeader, menuFooter = null;
    public static Image cursorImage;
    /**
     * Current horizontal shift of the menu cursor; drawCursor bounces it between -1 and 3 using
     * cursorDirection.
     */
    public static int cursorOffset = 0;
    public int cursorDirection = 1; //direction of the cursor's horizontal wobble
    /**
     * Drawn at the bottom right of the race HUD, and its width sets how wide the position bar is.
     */
    public static Image dialImage;
    /**
     * String table read in startup stage 1. Nearly every caption is looked up by index, and index
     * 142 gets the MIDlet-Version application property appended.
     */
    public static String[] strings;
    /**
     * Heights of menuHeader and menuFooter, filled by loadMenuImages; titles are drawn 30 px above
     * headerHeight and most lists start from it.
     */
    public int headerHeight;
    /**
     * Guards loadMenuImages and freeMenuImages so each one only acts when the images are in the
     * other state.
     */
    public boolean menuImagesLoaded = false;
    public int footerHeight;
    public int selectedIndex = 0; //which menu item is highlighted
    /**
     * Screens set through setScreen: 0 main menu, 1 track select, 2 setup groups, 3 options, 4
     * how-to pages, 5 about, 6 exit question, 7 pause menu, 8 race setup, 9 championship continue,
     * 10 new-championship question, 11 level screen, 12 race menu, 13 high scores.
     */
    public static int screenState = 0; //which menu screen is shown
    /**
     * Set to 140 in startup stage 3. Option values are drawn from this column, numbers 2 px
     * further right, and sliders fill the space up to 10 px from the right edge.
     */
    public int valueX; //x position for right-side option values
    /**
     * scores and scoreNames are parallel arrays with row 0 as the best entry. Their defaults come
     * from the string table, and saveOrLoadRecords keeps both.
     */
    public int[] scores = new int[10]; //top 10 score values
    public boolean nameEntryPending = false; //set when a new high score was entered
    public String[] scoreNames = new String[10]; //top 10 player names
    /**
     * Each value array is sized to match its GameConstants array and is handed to the menu code as
     * activeValues, so edits made through activeValues land here and last across screens.
     */
    public int[] setupValues = new int[GameConstants.setupChoices.length]; //values for setupItems
    public int[] lapSetupValues = new int[GameConstants.lapSetupChoices.length]; //values for lapSetupItems
    public int[] trackInfoValues = new int[GameConstants.trackInfoItems.length]; //values for trackInfoItems
    public int[] optionValues = new int[GameConstants.optionItems.length]; //values for optionItems
    public int[] pauseValues = new int[GameConstants.pauseItems.length]; //values for pauseItems
    /**
     * Position inside menuGroups of the setup group now shown on screen 2; only selectMenuGroup
     * sets it.
     */
    public int menuGroup; //index into menuGroups
    /**
     * Points at singleRaceGroups, championshipGroups or practiceGroups depending on the chosen
     * mode; selectMenuGroup reads the id at menuGroup to pick which rows to show.
     */
    public int[] menuGroups; //menu group ids of the race setup screens
    public String title = "";
    public String subtitle = "";
    public static int listHeight = 0;
    private static int animFrame = 0; //oscillation frame for selection arrows
    /**
     * drawCursor also counts this, resetting it at 2, and screen 1 counts it in updateMenu while
     * drawScreen resets it at 3, so the two animations share one counter.
     */
    private static int animTick = 0; //oscillation counter for selection arrows
    public int[] activeIds = null;	//ids of currently displayed menu items
    /**
     * The first entry of each row decides how drawMenuItems shows and handleOptionInput steps it:
     * -2 marks a 0 to 255 slider in steps of 25, other first entries mark lists of string ids that
     * wrap around.
     */
    public int[][] activeOptions = null; //currently selectable option string ids
    public int[] activeValues = null; //currently selected values for active options
    /**
     * Index 0 to 17 into the 18 per-track arrays and trackStrings; it also offsets the string
     * groups starting at 60, 78 and 96.
     */
    public static int currentTrack = 0; //currently selected track index
    /**
     * Saved as a signed byte, so -1 survives a save and load.
     */
    public static int lastTrack = -1; //track to continue the championship from, -1 if none
    /**
     * Per-track pole count, shown through option item 14 and kept in the record.
     */
    public static int[] trackPoles = new int[18];
    public static int[] trackWins = new int[18]; //number of wins per track
    public static int[] trackScores = new int[18]; //points scored per track
    public static int[] trackRaces = new int[18]; //number of races per track
    /**
     * Saved as four little-endian bytes per track.
     */
    public static int[] trackBestLap = new int[18]; //time per track in ms, -1 if none
    /**
     * 0 practice with the player spectating, 1 a race on a random track started straight from the
     * race menu, 2 a single race, 3 the championship. Mode 0 skips the HUD lap box and the result
     * building.
     */
    public static int gameMode = 0; //current game mode
    public static boolean musicOn = true; //music enabled flag
    public static boolean vibrateOn = true; //vibration enabled flag
    public static String playerName = "NAME"; //current player name
    public static SoundManager sound; //shared sound manager instance
    public static long fpsFrames = 0; //counter of rendered frames in the current FPS window
    public static long fpsWindowStart = 0; //timestamp marking the start of the current FPS measurement window
    /**
     * Clock value taken after each frame's logic to close the FPS window.
     */
    public static long now = 0;
    public long fps = 0; //latest calculated frames-per-second value
    //frameTime - timestamp at the start of each loop iteration.
    //accumulator - leftover time that hasnt been "spent" on logic updates yet.
    //lastUpdate - timestamp of the last time the game logic was updated
    public static long frameTime = 0; 
    /**
     * Capped in updateRace: a gap over 1000 ms is reduced to a single 40 ms tick instead of a
     * burst of catch-up steps.
     */
    public static long accumulator = 0;
    /**
     * Reset to frameTime whenever a race starts or resumes, so time spent in menus or loading is
     * not counted as race time.
     */
    public static long lastUpdate = 0;
    public String debugInfo = "No debug info"; //debug text, not shown
    public static boolean painting = false; //guards against re-entrant paint
    /**
     * Set from paint's argument; the static drawing helpers use it, so they only work once paint
     * has run.
     */
    public static Graphics graphics = null; //just keeps a reference to the current Graphics
    /**
     * Indexed [track][point]; loadTracks allocates 18 rows, and the points are signed bytes.
     */
    public byte[][] trackXs = null; //x coordinates of track points
    public byte[][] trackYs = null; //y coordinates of track points
    /**
     * Shared by the startup queue in loadNextStage and the race loading in startRace. It is set to
     * 0 before each race load, and drawLoading turns it into the progress bar width.
     */
    public static int loadingStep = 0; //current index into the loading stage queue
    public static boolean raceLoaded = false; //set when race loading is done and waits for a key
    /**
     * drawLoading paints the track title while this is set, and a race start sets it again.
     */
    public static boolean showTitle = true; //if true, draw track title screen
    public boolean showPrompt = false; //if true, show Press prompt
    /**
     * Set for the short qualifying run before a single or championship race; it hides the position
     * readout in the HUD and makes drawFinalResults draw nothing.
     */
    public static boolean qualifying = false;
    /**
     * Championship points of the player, stored as one byte in the record.
     */
    public static int points = 0; //players accumulated points
    /**
     * 23 places: the 22 AI drivers plus the player, marked -1.
     */
    public int[] finishOrder = new int[23]; //driver per finishing position, -1 for the player
    /**
     * A time of -1 means the driver did not finish; drawRankings shows string 172 instead of a
     * time.
     */
    public long[] finishTimes = new long[23]; //finish times (ms)
    public int[] driverPoints = new int[22]; //AI total points
    public int[] rankOrder = new int[23]; //sorted indices (-1 player, 0-21 AI)
    /**
     * Restored as the selected row when setScreen(0) opens the main menu.
     */
    public int savedSelection = 0; //saved menu position when returning to a menu
    public String aboutText = "";
    /**
     * Set while the pause screen is open; updateRace skips physics while it is set.
     */
    public static boolean racePaused = false;
    /**
     * resumeTime - pauseTime is the paused span added to the race clocks when the race resumes.
     */
    public static long pauseTime; //time the race was paused
    public static long resumeTime; //time the race was resumed
    /**
     * blinkTime and blinkOn drive the 500 ms blinking prompts on the splash, loading and level
     * screens.
     */
    public long blinkTime = 0; //blinking texts
    public boolean blinkOn = false;
    public int stepIndex = 1; //howto screen page
    public int pageIndex = 1; //info screen page
    /**
     * Valid range 0 to 11: twelve rows are shown out of 23 entries, so scrollOffset + 12 may not
     * pass 23.
     */
    public static int scrollOffset = 0; //scroll position of the standings lists
    /**
     * While above 0, updateKeys clears all key state each frame and counts it down.
     */
    public static int skipFrames = 0; //frames for which input is ignored
    public static int keysPressed = 0; //bitmask of keys newly pressed this frame
    public static int keysHeld = 0; //bitmask of keys held
    public static int keysPrev = 0; //Keys from last frame
    /**
     * Laps of the race that follows qualifying, while lapsToWin holds the laps of the run being
     * raced.
     */
    public static int selectedLaps; //chosen number of laps
    public static boolean editingName = false; //set while the player name is being edited
    /**
     * Set by key presses and resumeGame. The final results screen only redraws while it is set,
     * and name editing sets it on every paint.
     */
    public static boolean needsRepaint; //manual repaint trigger
    /**
     * Created when editing of the player name starts; its text becomes playerName when editing
     * ends.
     */
    public NameEditor nameEditor = null; //editor for the player name
    /**
     * Loaded from levels.lib when the level screen (11) opens.
     */
    public Image levelImage; //base image
    public Image levelOverlay; //overlay for the base image
    /**
     * 0-based standing set by recordRaceResults; it starts at 22, the last of 23 places.
     */
    public int championshipPlace = 22; //player's position in the championship standings


    /**
     * Returns 0 to bound - 1 for a positive bound: the remainder of nextInt has a magnitude below
     * bound, so Math.abs gives a non-negative result. A raw value of -17 with bound 5 gives
     * remainder -2 and result 2. A bound of 0 throws ArithmeticException.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * Passing false to GameCanvas keeps the normal key events, so keyPressed and keyReleased still
     * fill keysHeld. The constructor only sets up the screen and instance; all loading happens
     * later in run.
     */
    public RacingGame() {
        super(false);
        setFullScreenMode(true);
        log("CGame() constructor ok!");
        instance = this;
        log("New CGame thread started...");
    }

    /**
     * Game loop of the canvas thread. Each pass stamps frameTime, derives keysPressed, runs the
     * update for gameState, repaints and waits for the paint, then pads the frame. When gameState
     * becomes 0 the records are saved and the MIDlet is destroyed.
     */
    public final void run() {
        log("start run()");
        //only one game thread may run
        if (started) {
            return;
        }
        started = true;
        logInit();
        log(new
                StringBuffer().append("Init game ok! _gameState = ")
                .append(gameState).toString());
        while (gameState != 0) {
            frameTime = System.currentTimeMillis();
            // While paused the loop only yields, so it spins without updating or drawing until
            // resumeGame clears paused.
            Thread.yield();
            if (paused) {
                continue;
            }
            frameTick++;
            // Runs before the state update so every handler in the frame sees the same keysPressed
            // edges.
            updateKeys();
            // Wrapping keeps frameTick small; after the wrap, paint's frameTick > 1 check passes
            // again from the third frame on.
            if (frameTick >= 10000L) {
                frameTick = 0L;
            }
            // Timing starts after key handling, so the 30 ms padding below measures only the
            // update and the paint.
            long loopStart = System.currentTimeMillis();
            switch (gameState) {
                case 1:
                    loadNextStage();
                    break;
                case 2:
                    updateMenu();
                    break;
                case 3:
                    updateRace();
                    break;
                case 4:
                    startRace();
                    break;
                case 6:
                    handleFinalResults();
                    break;
                case 8:
                    updateStandings();
                    break;
                case 9:
                    handleMusicPrompt();
                    break;
                default:
                    break;
            }
            // Frames are counted over 2-second windows; 64 frames in one window give fps 32.
            fpsFrames++;
            now = System.currentTimeMillis();
            if (now - fpsWindowStart >= 2000L) {
                fps = fpsFrames / 2L;
                fpsFrames = 0L;
                fpsWindowStart = now;
            }
            // serviceRepaints blocks until paint has run, so each frame's drawing finishes before
            // the next update changes the shared state.
            repaint();
            serviceRepaints();
            Thread.yield();
            //keep each frame at least 30 ms long
            // Frames are padded to at least 30 ms. A frame whose work took 12 ms sleeps for 18 ms,
            // and a slower frame does not sleep at all.
            int elapsed = (int) (System.currentTimeMillis() - loopStart);
            if (elapsed < 30) {
                try {
                    Thread.sleep(30 - elapsed);
                } catch (Exception exception) {
                }
            }
        }
        // Reached once a handler sets gameState to 0; the save happens before the MIDlet is torn
        // down.
        saveOrLoadRecords(true);
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Reads up to 18 tracks into trackXs and trackYs. A read error, or a file holding more than 18
     * tracks, is caught and logged, and the tracks read before it stay loaded.
     */
    private void loadTracks(InputStream input) {
        trackXs = new byte[18][];
        trackYs = new byte[18][];
        int track = 0;
        try {
            InputStream stream = input;
            int firstByte;
            //each track: little-endian 32-bit point count, then the x bytes, then the y bytes
            int pointCount = (firstByte = stream.read()) + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
            // The stream gives -1 at its end, and only the first byte of each count is checked for
            // it. Bytes 44, 1, 0, 0 give 44 + 256 = 300 points.
            while (firstByte != -1) {
                trackXs[track] = new byte[pointCount];
                trackYs[track] = new byte[pointCount];
                for (int point = 0; point < pointCount; point++) {
                    // The cast keeps each coordinate as a signed byte, so stored values above 127
                    // come back negative.
                    trackXs[track][point] = (byte) stream.read();
                }
                for (int point = 0; point < pointCount; point++) {
                    trackYs[track][point] = (byte) stream.read();
                }
                track++;
                pointCount = (firstByte = stream.read()) + (stream.read() << 8) + (stream.read() << 16) + (stream.read() << 24);
            }
            stream.close();

        } catch (Exception exception) {
            System.out.println(new StringBuffer().append("load rallypoints ex !?!?!?!?!!?!?!?!?! ").append(exception.toString()).toString());
        }
    }

    /**
     * Draws the outline of a track as scattered 2x2 dots below top, scaled by 7/5. The first loop
     * finds the bounding box, and only its width and height are used to place the dots.
     */
    private void drawTrackPreview(int track, int top) {
        graphics.setColor(16777215);
        // Start values for the box search; minX 146 is above any byte value, so the first point
        // always replaces it.
        int minX = 146;
        byte maxX = 0;
        byte minY = 85;
        byte maxY = 0;
        for (int point = trackXs[track].length - 1;
             point >= 0;
             point--) {
            if (trackXs[track][point] < minX) {
                minX = trackXs[track][point];
            }
            if (trackXs[track][point] > maxX) {
                maxX = trackXs[track][point];
            }
            if (trackYs[track][point] < minY) {
                minY = trackYs[track][point];
            }
            if (trackYs[track][point] > maxY) {
                maxY = trackYs[track][point];
            }
        }
        int width = (maxX - minX);
        int height = (maxY - minY);
        //points are scaled by 7/5
        for (int point = trackXs[track].length - 1;
             point >= 0;
             point--) {
            // x is 120 - 7*(width/2)/5 + 7*x/5: for width 100, a point at x 0 lands at 50 and one
            // at x 100 at 190. y is placed the same way from top + 85 using the full height.
            // drawRect with size 1 covers 2x2 pixels.
            graphics.drawRect(120 - (7 * (width / 2) / 5) + ((7 * trackXs[track][point]) / 5), top + 85 - ((7 * height) / 5) + ((7 * (trackYs[track][point])) / 5), 1, 1);
        }
    }

    /**
     * Draws the screen for gameState through the shared graphics field; painting drops a paint
     * that arrives while another is still running.
     */
    public final void paint(Graphics target) {
        if (painting) {
            return;
        }
        // A fresh key press lets the results screen redraw on this paint.
        if (keysPressed != 0) {
            needsRepaint = true;
        }
        painting = true;
        graphics = target;
        switch (gameState) {
            case 1:
                drawSplash();
                break;
            case 2:
                drawScreen();
                break;
            case 3:
                drawRace();
                break;
            case 4:
                drawLoading();
                break;
            case 6:
                // Results are drawn only when something asked for it, so the screen is not redrawn
                // every frame.
                if (needsRepaint) {
                    drawFinalResults();
                    needsRepaint = false;
                }
                break;
            case 8:
                drawStandings();
                break;
            case 9:
                drawMusicPrompt();
                break;
            default:
                break;
        }
        painting = false;
        // wasHidden stays set until a paint happens after the first couple of frames following
        // showNotify.
        if (wasHidden && frameTick > 1L) {
            log("_bWasHidden = false in PAINT");
            wasHidden = false;
        }
    }

    /**
     * Stages: 0 splash image, 1 string table and cleared setup values, 2 fonts, 3 menu images and
     * cursor, 4 sound players and tracks, after which every loaded resource is released, 5 records
     * and the RaceScreen, 6 race setup copied into the option arrays, 7 an empty frame.
     */
    private void loadNextStage() {
        // Loading runs as a queue, one stage per frame, so the splash can be repainted between
        // stages. loadingStep goes up after every stage. Values past 7 fall to the default, which
        // waits for a confirm key.
        switch (loadingStep) {
            case 0:
                try {
                    // menu.lib stays loaded through stage 3, which reads its images without
                    // loading the library again.
                    ResourceFile.loadLib("/menu.lib", false);
                    splashImage =
                            Image.createImage(ResourceFile.getBytes(0), 0,
                            (ResourceFile.getBytes(0).length));
                    // Each resource is released once its bytes have become an image or a stream,
                    // so loading does not hold them all at once.
                    ResourceFile.unload(0);
                } catch (Exception exception) {
                    log(new
                            StringBuffer().append("splash ").append(exception)
                            .toString());
                }
                break;

            case 1:
                try {            
                    strings = ResourceFile.readStringTable(null,
                            ResourceFile.openStream(1));
                    // Appends the application's MIDlet-Version attribute to string 142, which the
                    // about screen shows among strings 141 to 145.
                    strings[142] = (new StringBuffer()).append(strings[142]).append(CMIDlet.instance.getAppProperty("MIDlet-Version")).toString();
                    ResourceFile.unload(1);
                } catch (Exception exception) {
                    System.out.println(new
                            StringBuffer().append("EXception in loading CStr ::: ").append(exception.toString())
                            .toString());
                    exception.printStackTrace();
                }
                for (int item = 0; item < setupValues.length;
                        item++) {
                    setupValues[item] = 0;
                }
                for (int item = 0; item < lapSetupValues.length;
                        item++) {
                    lapSetupValues[item] = 0;
                }
                break;
            case 2:
                try {
                    // smallFont reads glyph data from resource 2 and its image from resource 3.
                    // bigFont and textFont both read resource 5, each from its own stream, and
                    // share the fontSheet image.
                    smallFont.load(null, null,
                            ResourceFile.openStream(2),
                            Image.createImage(ResourceFile.getBytes(3), 0,
                            (ResourceFile.getBytes(3).length)));
                    ResourceFile.unload(2);
                    ResourceFile.unload(3);
                    fontSheet =
                            Image.createImage(ResourceFile.getBytes(4), 0,
                            (ResourceFile.getBytes(4).length));
                    bigFont.load(null, null,
                            ResourceFile.openStream(5), fontSheet);
                    textFont.load(null, null,
                            ResourceFile.openStream(5), fontSheet);
                } catch (Exception exception) {
                    System.out.println("EROARE INCARCARE FONTURI !!!!!!");
                    exception.printStackTrace();
                }
                break;

            case 3:
                System.out.println("pas 3");
                try {
                    // false because menu.lib is still loaded from stage 0.
                    loadMenuImages(false);
                    valueX = 140;
                    cursorImage =
                            Image.createImage(ResourceFile.getBytes(9), 0,
                            (ResourceFile.getBytes(9).length));
                    cursorImage.getWidth();
                    ResourceFile.unload(9);
                } catch (Exception exception) {
                    log(new
                            StringBuffer().append("menu images: ")
                            .append(exception).toString());
                    exception.printStackTrace();
                }
                break;
            case 4:
                System.out.println("pas 4");
                try {
                    sound = new SoundManager();
                    SoundManager.createPlayers(10, 2);
                } catch (Exception exception) {
                    System.out.println(new
                            StringBuffer().append("EXception in loading sounds :::").append(exception.toString())
                            .toString());
                    exception.printStackTrace();
                }
                try {
                    loadTracks(ResourceFile.openStream(12));
                } catch (Exception exception) {
                    System.out.println(new StringBuffer().append("Exceptie citire tracks.pak :::").append(exception.toString()).toString());
                }
                // After this no library stays loaded, so later menu image loads must pass true to
                // load menu.lib again.
                ResourceFile.unloadAll();
                break;
            case 5:
                System.out.println("pas 5");
                // Best laps start as -1 (no time); loading a saved record below replaces them.
                for (int track = 0; track < trackBestLap.length;
                        track++) {
                    trackBestLap[track] = -1;
                }
                // Default high scores come from the string table and are overwritten if a record
                // exists.
                loadScoreTable();
                System.out.println("ajunge");
                race = new RaceScreen();
                race.loadAssets();
                // With no record store yet, the defaults are written to create one; otherwise the
                // saved values replace the defaults.
                if (!hasSaveRecord()) {
                    saveOrLoadRecords(true);
                } else {
                    saveOrLoadRecords(false);
                }
                break;
            case 6:
                System.out.println("pas 6");
                for (int item = 0; item < setupItems.length;
                        item++) {
                    // Item ids 48, 49 and 50 mirror steering, brake rate and gears from the
                    // RaceScreen into setupValues.
                    switch (setupItems[item]) {
                        case 48:
                            setupValues[item] = race.steering;
                            break;
                        case 49:
                            setupValues[item] = race.brakeRate;
                            break;
                        case 50:
                            setupValues[item] = race.gears;
                            break;
                    }
                    // lapSetupValues is indexed one place past setupValues, so it must be at least
                    // setupItems.length + 1 long.
                    lapSetupValues[item + 1] = setupValues[item];
                }
                break;
            // Does nothing, so one more frame passes before the prompt.
            case 7:
                break;
            default:
                // From here on the splash blinks its prompt. Key -5, key -6, KEY_STAR or KEY_NUM5
                // (mask 0x98010) moves on to the music prompt.
                showPrompt = true;
                if ((keysPressed & 0x98010) != 0) {
                    gameState = 9;
                }
                break;
        }
        // Also runs during the waiting stage, so loadingStep keeps rising while the prompt waits.
        loadingStep++;
    }

    /**
     * Asks whether music should play. Key -7 or KEY_POUND turns music off; key -6, KEY_STAR or
     * KEY_NUM5 turns it on and starts sound 0 with -1 as the second argument. Either choice opens
     * the main menu.
     */
    private void handleMusicPrompt() {
        // The splash is not drawn after this state, so its image is dropped and collected once.
        if (splashImage != null) {
            splashImage = null;
            System.gc();
        }
        if ((keysPressed & 147456) != 0) {
            gameState = 2;
            musicOn = false;
            sound.musicEnabled = musicOn;
            setScreen(0);
        } else if ((keysPressed & 98320) != 0) {
            gameState = 2;
            musicOn = true;
            sound.musicEnabled = musicOn;
            sound.play(0, -1);
            setScreen(0);
        }
    }

    /**
     * Releases the large menu images before a race loads; header and footer stay.
     */
    public final void freeMenuImages() {
        if (!menuImagesLoaded) {
            return;
        }
        System.out.println("menu items freed");
        menuImagesLoaded = false;
        menuBackground = null;
        splashImage = null;
        System.gc();
        System.out.println("menu items freed done!!");
    }

    /**
     * Loads the menu header, footer and background. loadLibrary must be true once the startup
     * resources have been released.
     */
    public final void loadMenuImages(boolean loadLibrary) {
        if (menuImagesLoaded) {
            return;
        }
        System.out.println("load menu imgs");
        // The flag is set before loading, so a failed load is not retried until freeMenuImages
        // clears it.
        menuImagesLoaded = true;
        if (loadLibrary) {
            ResourceFile.loadLib("/menu.lib", false);
        }
        try {
            // The header is loaded only the first time; footer and background are loaded on every
            // call.
            if (menuHeader == null) {
                menuHeader =
                        Image.createImage(ResourceFile.getBytes(6), 0,
                        (ResourceFile.getBytes(6).length));
                ResourceFile.unload(6);
                menuHeader.getWidth();
                headerHeight = menuHeader.getHeight();
            }
            menuFooter =
                    Image.createImage(ResourceFile.getBytes(7), 0,
                    (ResourceFile.getBytes(7).length));
            ResourceFile.unload(7);
            menuFooter.getWidth();
            footerHeight = menuFooter.getHeight();
            menuBackground =
                    Image.createImage(ResourceFile.getBytes(8), 0,
                    (ResourceFile.getBytes(8).length));
            ResourceFile.unload(8);
        } catch (Exception exception) {
            System.out.println(new
                    StringBuffer().append("reload Menu Images exception : ").append(exception.toString())
                    .toString());
        }
    }

    /**
     * Called each frame while gameState is 4, with loadingStep set to 0 by the code that chose
     * that state. debugInfo grows by one stage number per frame.
     */
    private void startRace() {
        debugInfo = (new
                StringBuffer().append(debugInfo).append(" ")
                .append(loadingStep).toString());
        // runStage does one loading step per frame. It returns true when loading is complete,
        // and then the screen waits for a confirm key before starting the race.
        if (!race.runStage(loadingStep)) {
            loadingStep++;
            return;
        }
        raceLoaded = true;
        // Confirm here is key -5 or KEY_NUM5.
        if ((keysPressed & 524304) != 0) {
                // The setup chosen before the race is saved before racing starts.
                saveOrLoadRecords(true);
                gameState = 3;
                sound.stopCurrent();
                resetKeys();
                // lastUpdate is moved to now so the first updateRace counts only time from this
                // frame, not the loading time.
                lastUpdate = frameTime;
                race.revs = 0;
                fpsFrames = 1;
                raceLoaded = false;
                showTitle = true;
        }
    }

    /**
     * Handles the results screen. Key -6 or KEY_STAR leaves it: championship races go on to the
     * standings with scrolling reset, other modes return to the main menu on its first row.
     */
    private void handleFinalResults() {
        if ((keysPressed & 98304) != 0) {
            if (gameMode == 3) {
                gameState = 8;
                scrollOffset = 0;
            } else {
                savedSelection = 0;
                gameState = 2;
                setScreen(0);
            }
        }
        // Key -1 or KEY_NUM2 scrolls up and key -2 or KEY_NUM8 scrolls down, within 0 to 11 so
        // twelve of the 23 rows stay filled.
        if ((keysPressed & 1026) != 0 && scrollOffset > 0) {
            scrollOffset--;
        }
        if ((keysPressed & 2176) != 0 && (scrollOffset + 12) < 23) {
            scrollOffset++;
        }
    }

    /**
     * Applies confirm, decrease and increase presses to the selected row of the active option
     * arrays, then pushes the new value into the setting it controls. activeIds, activeOptions and
     * activeValues must describe the same rows.
     */
    private void handleOptionInput() {
        // Confirm is key -5 or KEY_NUM5; on screens 3, 7 and 9 key -6 and KEY_STAR also confirm.
        boolean confirm = (keysPressed & 0x80010) != 0
                || ((keysPressed & 0x18000) != 0
                && (screenState == 7
                || screenState == 9
                || screenState == 3));
        if (confirm) {
            switch (activeIds[selectedIndex]) {
                case 39:
                    // Item 39 restores defaults on every row: steering and brake rate 125, gears
                    // option 0, and laps option 1, whose string also becomes selectedLaps outside
                    // practice.
                    for (int item = 0;
                            item < activeValues.length;
                            item++) {
                        switch (activeIds[item]) {
                            case 48:
                                activeValues[item] = 125;
                                race.steering = 125;
                                break;
                            case 49:
                                activeValues[item] = 125;
                                race.brakeRate = 125;
                                break;
                            case 50:
                                activeValues[item] = 0;
                                race.gears = 0;
                                break;
                            case 118:
                                activeValues[item] = 1;
                                if (gameMode != 0) {
                                    selectedLaps = Integer.parseInt(strings[activeOptions[item][1]]);
                                }
                                break;
                        }
                    }
                    break;
                case 131:
                   // Resuming shifts both race clocks forward by the paused span, so lap and race
                   // times leave out the pause. Paused at 10000 ms and resumed at 13000 ms, both
                   // move 3000 ms later.
                   resumeTime = frameTime;
                   race.lapStartTime =  race.lapStartTime + (resumeTime - pauseTime);
                   race.raceStart = race.raceStart + (resumeTime - pauseTime);
                   racePaused = false;
                   gameState = 3;
                    lastUpdate = frameTime;
                    fpsFrames = 0L;
                    // Lowers screenState from 7 to 6 as the race takes over again.
                    screenState--;
                    break;
                case 133:
                    // Item 133 returns to the main menu on its first row; setScreen(0) loads the
                    // menu images if a race freed them.
                    savedSelection = 0;
                    setScreen(0);
                    if (screenState == 7) {
                        loadMenuImages(true);
                    }
                    racePaused = false;
                    return;
                // Item 157 opens the new-championship question; item 158 goes back to track select
                // on the saved championship track.
                case 157:
                    setScreen(10);
                    return;
                case 158:
                    setScreen(1);
                    currentTrack = lastTrack;
                    return;
                case 198:
                    // Item 198 toggles name editing: starting makes a NameEditor on the current
                    // name and shows strings 199 and 200, ending copies its text into playerName
                    // and restores the option screen captions.
                    if (!editingName) {
                    	nameEditor = new NameEditor(playerName);
                        title = strings[199];
                        subtitle = strings[200];
                    } else {
                    	playerName = nameEditor.text;
                        title = strings[129];
                        subtitle = strings[209];
                    }
                    editingName = !editingName;
                    break;
            }
        }
        // Screen 9 rows have no values, so only confirm applies there.
        if (screenState == 9) {
            return;
        }
        // Decrease is key -3 or KEY_NUM4. Increase is key -5, key -4, KEY_NUM6 or KEY_NUM5, and on
        // screen 3 also key -6 and KEY_STAR. When both are set, both run.
        boolean decrease = (keysPressed & 0x1008) != 0;
        boolean increase = (keysPressed & 0x82030) != 0;
        if (screenState == 3) {
            increase = increase || (keysPressed & 0x18000) != 0;
        }
        if (!decrease && !increase) {
            return;
        } else if (increase) {
            // A slider row steps by 25, and increase stops once the value is 250 or more, so from
            // 125 it goes 150, 175, 200, 225, 250.
            if (activeOptions[selectedIndex][0] == -2) {
                if (activeValues[selectedIndex] >= 250) {
                    return;
                }
                activeValues[selectedIndex] += 25;
            } else {
                // List rows wrap: increasing past the last option returns to 0, and decreasing
                // from 0 goes to the last.
                int lastOption =
                        activeOptions[selectedIndex].length - 1;
                if (activeValues[selectedIndex] < lastOption) {
                    activeValues[selectedIndex]++;
                } else {
                    activeValues[selectedIndex] = 0;
                }
            }
        }
        if (decrease) {
            if (activeOptions[selectedIndex][0] == -2) {
                // Values of 25 or less drop to 0 rather than going negative.
                if (activeValues[selectedIndex] <= 25) {
                    activeValues[selectedIndex] = 0;
                } else {
                    activeValues[selectedIndex] -= 25;
                }
            } else if (activeValues[selectedIndex] > 0) {
                activeValues[selectedIndex]--;
            } else {
                int lastOption =
                        activeOptions[selectedIndex].length - 1;
                activeValues[selectedIndex] = lastOption;
            }
        }
        // Pushes the changed value into its setting. For opponents, music and vibration, option 0
        // means on.
        switch (activeIds[selectedIndex]) {
            case 36:
                RaceScreen.withOpponents = activeValues[selectedIndex] == 0;
                return;
            case 37:
                Settings.difficulty =
                        (byte) activeValues[selectedIndex];
                return;
            case 38:
                Settings.variety =
                        (byte) activeValues[selectedIndex];
                return;
            case 48:
                race.steering = activeValues[selectedIndex];
                return;
            case 49:
                race.brakeRate = activeValues[selectedIndex];
                return;
            case 50:
                race.gears = activeValues[selectedIndex];
                return;
            case 116:
                musicOn = activeValues[selectedIndex] == 0;
                sound.musicEnabled = musicOn;
                return;
            case 117:
                vibrateOn = activeValues[selectedIndex] == 0;
                return;
            case 118:
                if (gameMode == 0) {
                    return;
                }
                // Lap rows list numbers as strings, and parsing the chosen option string gives
                // selectedLaps. Practice (mode 0) leaves selectedLaps alone.
                selectedLaps = Integer.parseInt(strings[activeOptions[selectedIndex][activeValues[selectedIndex]]]);
                break;
            case 133:
                setScreen(0);
                racePaused = false;
                return;
        }
    }

    /**
     * Handles menu input for screenState while gameState is 2. Up and down move selectedIndex with
     * wraparound, then the current screen reacts to its own keys.
     */
    private void updateMenu() {
        //Select up and down logic
        if ((keysPressed & 0x880) != 0) {
            // While the name is being edited, only keys -2 and -1 move the selection and finish
            // editing; KEY_NUM8 and KEY_NUM2 are left for the NameEditor.
            if (editingName && (keysPressed & 0x800) != 0) {
                playerName = nameEditor.text;
                editingName = false;
                title = strings[129];
                subtitle = strings[209];
            }
            if (!editingName || (keysPressed & 0x800) != 0) {
                if (selectedIndex < activeIds.length - 1) {
                    selectedIndex++;
                } else {
                    selectedIndex = 0;
                }
            }
        }
        if ((keysPressed & 0x402) != 0) {
            if (editingName && (keysPressed & 0x400) != 0) {
                playerName = nameEditor.text;
                editingName = false;
                title = strings[129];
                subtitle = strings[209];
            }
            if (!editingName || (keysPressed & 0x400) != 0) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else {
                    selectedIndex = activeIds.length - 1;
                }
            }
        }
        switch (screenState) {
            case 0: {
                // The main menu acts on key -5, KEY_NUM5, key -6 or KEY_STAR.
                if (!((keysPressed & 0x80010) != 0
                        || (keysPressed & 0x18000) != 0)) {
                    return;
                }
                // The row is remembered so returning to the main menu lands on it again.
                savedSelection = selectedIndex;
                // Item ids 4 race menu, 5 high scores, 6 options, 7 how-to pages, 8 about, 9 exit
                // question.
                switch (mainMenu[selectedIndex]) {
                    case 4:
                        gameMode = 1;
                        setScreen(12);
                        return;
                    case 5:
                        setScreen(13);
                        return;
                    case 6:
                        setScreen(3);
                        sound.stopCurrent();
                        sound.play(0, -1);
                        return;
                    case 7:
                        setScreen(4);
                        sound.stopCurrent();
                        sound.play(0, -1);
                        return;
                    case 8:
                        setScreen(5);
                        aboutText = "";
                        // The text of the about screen joins strings 141 to 145, plus 146,
                        // using '|' line breaks.
                        for (int line = 0;
                                line < 5;
                                line++) {
                            aboutText = ((new
                                    StringBuffer().append(aboutText)).append(strings[(141 + line)])).append("|").toString();
                        }
                        aboutText = ((new
                                StringBuffer().append(aboutText)).append("||")).append(strings[146]).toString();
                        sound.stopCurrent();
                        sound.play(0, -1);
                        return;
                    case 9:
                        setScreen(6);
                        activeIds = exitItems;
                        sound.stopCurrent();
                        sound.play(0, -1);
                        return;
                    default:
                        return;
                }
            }
            case 1:
                //Track select
                animTick++;
                // Key -6 or KEY_STAR opens the race setup (screen 8); key -7 or KEY_POUND goes
                // back to the race menu.
                if ((keysPressed & 0x18000) != 0) {
                    setScreen(8);
                }
                if ((keysPressed & 0x24000) != 0) {
                    setScreen(12);
                }
                // In the championship the track is fixed, so only confirm and back work.
                if (gameMode == 3) {
                    return;
                }
                if ((keysPressed & 0x1008) != 0 && currentTrack > 0) {
                    currentTrack--;
                    refreshValues();
                }
                // This branch returns at once, so a frame that moved right skips the rest.
                if ((keysPressed & 0x2020) != 0 && currentTrack < trackStrings.length - 1) {
                    currentTrack++;
                    refreshValues();
                    return;
                }
                break;
            case 2:
                //Track list
                if ((keysPressed & 0x98010) != 0) {
                    // Confirm goes to the next setup group in menuGroups. On the last group it
                    // starts loading the race, and championship mode saves first.
                    if (menuGroup < menuGroups.length - 1) {
                        selectMenuGroup(menuGroup + 1);
                    } else if (gameMode == 3) {
                        saveOrLoadRecords(true);
                        gameState = 4;
                        freeMenuImages();
                        loadingStep = 0;
                        // Championship: the chosen lap count is moved into selectedLaps, and
                        // lapsToWin is set to 2.
                        selectedLaps = RaceScreen.lapsToWin;
                        RaceScreen.lapsToWin = 2;
                        RaceScreen.withOpponents = false;
                        qualifying = true;
                        sound.stopCurrent();
                        sound.play(0, -1);
                    } else {
                        gameState = 4;
                        freeMenuImages();
                        loadingStep = 0;
                        qualifying = true;
                        sound.stopCurrent();
                        sound.play(0, -1);
                    }
                }
                if ((keysPressed & 0x24000) != 0) {
                    // Back goes to the previous group. The check is menuGroup > 1, so group 1
                    // returns straight to track select.
                    if (menuGroup > 1) {
                        selectMenuGroup(menuGroup - 1);
                    } else {
                        setScreen(1);
                    }
                }
                handleOptionInput();
                return;
            case 3:
            case 9:
                // While editing the name, every key goes to the NameEditor with the frame time;
                // key -7 or KEY_POUND also ends editing first.
                if (editingName) {
                    if ((keysPressed & 0x24000) != 0) {
                        playerName = nameEditor.text;
                        editingName = false;
                        title = strings[129];
                        subtitle = strings[209];
                    }
                    nameEditor.handleKey(keysPressed, frameTime);
                    return;
                }
                // Back from options (3) reopens the main menu on row 2, and from the championship
                // screen (9) on row 0.
                if ((keysPressed & 0x24000) != 0) {
                    if (screenState == 3) {
                        savedSelection = 2;
                    } else {
                        savedSelection = 0;
                    }
                    setScreen(0);
                }
                handleOptionInput();
                return;
            // How-to has two pages: confirm on page 1 shows page 2 with footer string 133, and
            // confirm on page 2 returns to the menu. Back reverses these steps.
            case 4: {
                if ((keysPressed & 0x18000) != 0) {
                    if (stepIndex == 1) {
                        subtitle = strings[133];
                    } else if (stepIndex == 2) {
                        setScreen(0);
                    }
                    stepIndex++;
                }
                if ((keysPressed & 0x24000) != 0) {
                    if (stepIndex == 1) {
                        setScreen(0);
                    } else if (stepIndex == 2) {
                        subtitle = strings[128];
                    }
                    stepIndex--;
                }
                return;
            }
            // About screen: key -7, KEY_POUND or KEY_NUM5 on page 1 returns to the main menu.
            case 5: {
                if ((keysPressed & 0x24010) != 0) {
                    if (pageIndex == 1) {
                        setScreen(0);
                    } else if (pageIndex == 1) {
                        subtitle = strings[128];
                    }
                    pageIndex--;
                    return;
                }
                break;
            }
            // Exit question: back returns to the menu. Confirming item 114 sets gameState 0, which
            // ends run's loop and saves, while 115 returns.
            case 6: {
                if ((keysPressed & 0x24000) != 0) {
                    setScreen(0);
                }
                if (!((keysPressed & 0x80010) != 0
                        || (keysPressed & 0x18000) != 0)) {
                    return;
                }
                switch (exitItems[selectedIndex]) {
                    case 114:
                        gameState = 0;
                        return;
                    case 115:
                        setScreen(0);
                        return;
                    default:
                        return;
                }
            }
            case 7:
                handleOptionInput();
                return;
            // Race setup screen: confirm prepares laps for the chosen mode and starts loading the
            // race, and back returns to track select.
            case 8:
                if ((keysPressed & 0x18000) != 0) {
                    race.resetRace();
                    switch (gameMode) {
                        case 2: {
                            // Single race: the laps come from the option string chosen in the lap
                            // row (id 118), 4 by default, and a 2-lap qualifying run comes first
                            // through setUpQualifying.
                            int laps = 4;
                            for (int item = 0; item < this.activeValues.length; item++) {
                                if (activeIds[item] == 118) {
                                    laps = Integer.parseInt(strings[lapSetupChoices[item][activeValues[item]]]);
                                    break;
                                }
                            }
                            setUpQualifying(laps);
                            break;
                        }
                        // Championship races always run 4 laps after qualifying; other modes race
                        // 4 laps with no qualifying.
                        case 3:
                            setUpQualifying(4);
                            break;
                        default:
                            selectedLaps = 4;
                            RaceScreen.lapsToWin = 4;
                            break;
                    }
                    gameState = 4;
                    freeMenuImages();
                    loadingStep = 0;
                    sound.stopCurrent();
                    sound.play(0, -1);
                    lastUpdate = frameTime;
                }
                if ((keysPressed & 0x24000) != 0) {
                    setScreen(1);
                }
                handleOptionInput();
                return;
            // New-championship question: item 114 starts over from track 0 with all driver and
            // player points cleared; 115, key -7 or KEY_POUND returns to screen 9.
            case 10:
                if ((keysPressed & 0x224000) != 0) {
                    setScreen(9);
                    return;
                }
                if ((keysPressed & 0x98010) != 0) {
                    switch (activeIds[selectedIndex]) {
                        case 114:
                            setScreen(1);
                            currentTrack = 0;
                            lastTrack = 0;
                            for (int driver = 0;
                                    driver < 22;
                                    driver++) {
                                driverPoints[driver] = 0;
                            }
                            points = 0;
                            return;
                        case 115:
                            setScreen(9);
                            return;
                        default:
                            return;
                    }
                }
                break;
            // Level screen after the championship: confirm clears the championship progress and
            // saves it, keeping the high scores.
            case 11:
                if ((keysPressed & 0x98010) != 0) {
                    savedSelection = 0;
                    setScreen(0);
                    nameEntryPending = false;
                    lastTrack = -1;
                    for (int driver = 0;
                            driver < 22;
                            driver++) {
                        driverPoints[driver] = 0;
                    }
                    points = 0;
                    saveOrLoadRecords(true);
                }
                break;
            // Race menu: confirm picks a mode from raceMenuItems, and back returns to the main
            // menu.
            case 12: {
                boolean pressed;
                if (!(pressed =
                        (keysPressed & 0x80010) != 0
                        || (keysPressed & 0x18000) != 0)) {
                    pressed = (keysPressed & 0x24000) != 0;
                    if (pressed) {
                        savedSelection = 0;
                        setScreen(0);
                        return;
                    }
                    break;
                }
                savedSelection = selectedIndex;
                switch (raceMenuItems[selectedIndex]) {
                    case 0:
                        gameMode = 2;
                        menuGroups = GameConstants.singleRaceGroups;
                        setScreen(1);
                        sound.stopCurrent();
                        sound.play(0, -1);
                        return;
                    // The championship continues from lastTrack when one is saved, asking first on
                    // screen 9; with none it starts at track 0.
                    case 1:
                        currentTrack = lastTrack;
                        if (currentTrack == -1) {
                            currentTrack = 0;
                        }
                        gameMode = 3;
                        menuGroups = GameConstants.championshipGroups;
                        System.out.println(new
                                StringBuffer().append("LAST TRACK : ").append(lastTrack)
                                .toString());
                        if (lastTrack >= 0) {
                            setScreen(9);
                        } else {
                            setScreen(1);
                        }
                        sound.stopCurrent();
                        sound.play(0, -1);
                        return;
                    case 2:
                        gameMode = 0;
                        menuGroups = GameConstants.practiceGroups;
                        race.spectating = true;
                        setScreen(1);
                        sound.stopCurrent();
                        sound.play(0, -1);
                        return;
                    // Item 3 skips setup: a random track of 18, 4 laps with opponents and no
                    // qualifying, straight to loading.
                    case 3:
                        gameMode = 1;
                        RaceScreen.lapsToWin = 4;
                        RaceScreen.withOpponents = true;
                        gameState = 4;
                        freeMenuImages();
                        loadingStep = 0;
                        qualifying = false;
                        currentTrack = ResourceFile.randomBelow(18);
                        sound.stopCurrent();
                        sound.play(0, -1);
                        return;
                    case 129:
                        savedSelection = 0;
                        setScreen(0);
                        return;
                    default:
                        return;
                }
            }
            case 13:
                //HIGHSCORES
                if ((keysPressed & 0x24000) != 0) {
                    setScreen(0);
                    return;
                }
                break;
        }
    }

    /**
     * Switches to a menu screen and sets the rows, captions and selection it needs. selectedIndex
     * is reset first, and refreshValues runs last so the new rows show current values.
     */
    public final void setScreen(int screen) {
        selectedIndex = 0;
        screenState = screen;
        switch (screenState) {
            case 0:
                // Returning to the main menu reloads the menu images that a race freed.
                if (!menuImagesLoaded) {
                    loadMenuImages(true);
                }
                activeValues = null;
                activeIds = null;
                title = "";
                subtitle = strings[130];
                selectedIndex = savedSelection;
                break;
            case 1:
                title = strings[129];
                subtitle = strings[139];
                // Only single race and championship keep their lap count; other modes go back to
                // 4.
                if (gameMode != 3 && gameMode != 2) {
                    RaceScreen.lapsToWin = 4;
                }
                // Resets the RaceScreen banner and event queue fields before the next race.
                RaceScreen.bannerEvent = -1;
                RaceScreen.queueTail = -1;
                RaceScreen.queueHead = 0;
                RaceScreen.eventTime = -1;
                selectMenuGroup(0);
                break;
            case 2:
                title = strings[129];
                subtitle = strings[139];
                break;
            case 3:
                activeIds = GameConstants.optionItems;
                activeOptions = GameConstants.optionItemChoices;
                activeValues = optionValues;
                title = strings[129];
                subtitle = strings[209];
                break;
            case 4:
                title = strings[129];
                subtitle = strings[128];
                stepIndex = 1;
                break;
            case 5:
                title = strings[133];
                subtitle = "";
                pageIndex = 1;
                break;
            case 6:
                title = strings[129];
                subtitle = strings[130];
                break;
            case 7:
                activeIds = GameConstants.pauseItems;
                activeOptions = GameConstants.pauseChoices;
                activeValues = pauseValues;
                title = "";
                subtitle = strings[130];
                break;
            // Single races use the lap setup rows; other modes use the plain setup rows.
            case 8:
                if (gameMode == 2) {
                    activeIds = GameConstants.lapSetupItems;
                    activeOptions = GameConstants.lapSetupChoices;
                    activeValues = lapSetupValues;
                } else {
                    activeIds = setupItems;
                    activeOptions = GameConstants.setupChoices;
                    activeValues = setupValues;
                }
                break;
            // Screens 9 and 10 have no values, so refreshValues does nothing for them.
            case 9:
                activeIds = GameConstants.championshipItems;
                activeOptions = null;
                activeValues = null;
                title = strings[129];
                subtitle = strings[130];
                break;
            case 10:
                activeIds = GameConstants.newChampionshipItems;
                activeOptions = null;
                activeValues = null;
                title = strings[129];
                subtitle = strings[130];
                break;
            // Loads the level screen's base image and, for places 1 and 2, the overlay. Load
            // errors are ignored and leave the earlier images.
            case 11:
                try {
                    ResourceFile.loadLib("/levels.lib", false);
                    levelImage =
                            Image.createImage(ResourceFile.getBytes(23), 0,
                            (ResourceFile.getBytes(23).length));
                    ResourceFile.unload(23);
                    // championshipPlace is the player's standing. Only places 1 and 2 (slots 1 and
                    // 2) load an overlay image.
                    if (championshipPlace < 3) {
                        switch (championshipPlace) {
                            case 1:
                                levelOverlay =
                                        Image.createImage(ResourceFile.getBytes(24), 0,
                                        (ResourceFile.getBytes(24).length));
                                ResourceFile.unload(24);
                                break;
                            case 2:
                                levelOverlay =
                                        Image.createImage(ResourceFile.getBytes(25), 0,
                                        (ResourceFile.getBytes(25).length));
                                ResourceFile.unload(25);
                        }
                    }
                } catch (Exception exception) {
                }
                break;
            case 12:
                title = strings[129];
                subtitle = strings[130];
                // Preselects a race menu row from the mode last played: mode 0 gives row 1, 1 row
                // 0, 2 row 2, 3 row 3.
                switch (gameMode) {
                    case 0: {
                    	selectedIndex = 1;
                    	break;
                    }
                    case 1: {
                    	selectedIndex = 0;
                    	break;
                    }
                    case 2: {
                    	selectedIndex = 2;
                    	break;
                    }
                    case 3: {
                    	selectedIndex = 3;
                    	break;
                    }
                    default: {
                    	selectedIndex = 0;
                    	break;
                    }

                }
                break;
            case 13:
                title = strings[129];
                subtitle = "";
                break;
        }
        refreshValues();
    }

    /**
     * Fills activeValues from stored settings and per-track statistics by item id; ids without a
     * case keep their values. Nothing happens while either active array is null.
     */
    private void refreshValues() {
        if (activeValues == null || activeIds == null) {
            return;
        }
        for (int item = 0;
                item < activeValues.length;
                item++) {
            switch (activeIds[item]) {
                case 14:
                    activeValues[item] = trackPoles[currentTrack];
                    break;
                case 15:
                    activeValues[item] = trackWins[currentTrack];
                    break;
                case 16:
                    activeValues[item] = trackScores[currentTrack];
                    break;
                case 17:
                    activeValues[item] = trackRaces[currentTrack];
                    break;
                case 37:
                    activeValues[item] = Settings.difficulty;
                    break;
                case 38:
                    activeValues[item] = Settings.variety;
                    break;
                case 116:
                    activeValues[item] = musicOn ? 0 : 1;
                    break;
                case 117:
                    activeValues[item] = vibrateOn ? 0 : 1;
                    break;
                case 118:
                    //select the option that matches the chosen lap count
                    activeValues[item] = 0;
                    // Lap rows are matched by value against the option strings of
                    // lapSetupChoices[0]. If nothing matches, option 0 is selected.
                    for (int option = 0; option < lapSetupChoices[0].length; option++) {
                        if (selectedLaps == Integer.parseInt(strings[lapSetupChoices[0][option]])) {
                            activeValues[item] = option;
                            break;
                        }
                    }
                    break;
                // Item 202 shows the best lap in ms; -1 (no time) becomes 0, which formatTime
                // prints as 0:00:00.
                case 202:
                    activeValues[item] = trackBestLap[currentTrack];
                    if (activeValues[item] == -1) {
                        activeValues[item] = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Per race frame: key -6 or KEY_STAR pauses into the pause menu, otherwise the race physics
     * run.
     */
    private void updateRace() {
        if ((keysPressed & 98304) != 0) {
            racePaused = true;
            pauseTime = frameTime;
            if (RaceScreen.phase == 1) {
                // Pausing inside a running race (phase 1) adds the time since raceStart to
                // totalTime.
                race.totalTime += frameTime - race.raceStart;
            }
            // gameState 2 with screen 7 shows the pause menu over the race image.
            gameState = 2;
            setScreen(7);
        }
        if (!racePaused) {
            //race logic runs in fixed 40 ms steps
            accumulator += frameTime - lastUpdate;
            lastUpdate = frameTime;
            if (accumulator > 1000L) {
                accumulator = 40L;
            }
            // Each 40 ms of elapsed time gives one physics step and the rest carries over: 95 ms
            // gives two steps and leaves 15.
            while (accumulator >= 40L) {
                race.updatePhysics();
                accumulator -= 40L;
            }
        }
    }

    /**
     * Draws the race through the last Graphics kept from paint.
     */
    private static void drawRace() {
        race.render(graphics);
    }

    /**
     * Formats ms as minutes:seconds:hundredths, padding the last two to two digits. 83456 gives 83
     * s and 456 ms, so 1:23:45; 5070 gives 0:05:07. The value is cut to int first.
     */
    public static String formatTime(long time) {
        int seconds = ((int) time) / 1000;
        int millis = ((int) time) % 1000;
        int minutes = (seconds / 60);
        int secondsInMinute = seconds % 60;
        int hundredths = millis / 10;
        String text =
                (new StringBuffer().append("")).append(minutes).append(":").toString();
        if (secondsInMinute < 10) {
            text =
                    ((new StringBuffer().append(text)).append("0")).append(secondsInMinute).append(":").toString();
        } else {
            text =
                    ((new StringBuffer().append(text)).append(secondsInMinute)).append(":").toString();
        }
        if (hundredths < 10) {
            text =
                    (new StringBuffer().append(text)).append("0").append(hundredths).toString();
        } else {
            text =
                    (new StringBuffer().append(text)).append(hundredths).toString();
        }
        return text;
    }

    /**
     * Draws the race HUD: position, rev needle, speed, gear, lap count and lap time, a minimap and
     * a bar of relative positions. It is public and static and draws through graphics, so it must
     * run while a paint is in progress.
     */
    public static void drawHud() {
        graphics.clipRect(0, 0, 240, 320);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(RaceScreen.fogNear);
        graphics.fillRect(0, 290, 240, 30);
        graphics.drawImage(dialImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        // Position shows only when it counts: not in practice and not in qualifying.
        if (gameMode != 0 && !qualifying) {
            smallFont.drawText(graphics,
                    "POS      /23", 2,
                    292, 0);
            textFont.drawText(graphics,
                    ((new
                    StringBuffer().append(race.position))).append("").toString(), 56,
                    292, 2);
        }
        // The needle angle runs from 180 down to 45 degrees as revs goes from 0 to 255.
        // sin and cos are scaled by 256, which >> 8 removes again.
        int angle = 180 - (race.revs * 135) / 255;

        // revs 0 points the needle at 180 degrees and 255 at 45; revs 127 gives 180 - 67 = 113
        // degrees. The needle is 21 px long from (182, 319).
        int needleX = (21 * race.sinDegrees(angle)) >> 8;
        int needleY = (21 * race.cosDegrees(angle)) >> 8;
        graphics.setColor(0);
        graphics.drawLine(182, 319, 182 + needleX, 319 - needleY);
        // Speed shown is bikeSpeed scaled by 220/256 with gears option 0 and 240/256 otherwise,
        // plus 1 from 200 up. bikeSpeed 240 with gears 0 gives 206, shown as 207.
        if (race.gears == 0) {
            smallFont.drawText((graphics),
                    ((new
                    StringBuffer().append(""))).append(((race.bikeSpeed * 220) >> 8) < 200 ? ((race.bikeSpeed * 220) >> 8) : ((race.bikeSpeed * 220) >> 8) + 1).toString(),
                    236, 309, 2);
        } else {
            smallFont.drawText((graphics),
                    ((new
                    StringBuffer().append(""))).append(((race.bikeSpeed * 240) >> 8) < 200 ? ((race.bikeSpeed * 240) >> 8) : ((race.bikeSpeed * 240) >> 8) + 1).toString(),
                    236, 309, 2);
        }
        smallFont.drawText((graphics),
                ((new
                StringBuffer().append(""))).append(race.gear).toString(),
                205, 309, 2);
        if (gameMode != 0) {
            graphics.setColor(10092546);
            graphics.fillRect(1, 2, 85, 19);
            graphics.setColor(16777215);
            graphics.drawRect(1, 2, 85, 19);
            String lapText =
                    (new StringBuffer().append("LAP     /").append(RaceScreen.lapsToWin)).toString();
            smallFont.drawText(graphics, lapText, 5, 7, 0);
            // Before the race ends (phase below 2) the current lap is laps + 1; afterwards the
            // total lap count is shown.
            if (RaceScreen.phase < 2) {
                textFont.drawText(graphics,
                        ((new
                        StringBuffer().append(race.laps + 1))).append("").toString(),
                        47, 6, 2);
            } else {
                textFont.drawText(graphics,
                        (new
                        StringBuffer().append(RaceScreen.lapsToWin))
                        .append("").toString(), 47, 6, 2);
            }
        }
        graphics.setColor(10092546);
        graphics.fillRect(161, 2, 76, 19);
        graphics.setColor(16777215);
        graphics.drawRect(161, 2, 76, 19);
        smallFont.drawText((graphics),
                "LAP TIME", 233, 7, 2);
        graphics.setColor(RaceScreen.fogNear);
        graphics.fillRect(161, 22, 76, 19);
        graphics.setColor(16777215);
        graphics.drawRect(161, 22, 76, 19);
        // Lap time runs live in phase 1, shows zero before it and the last lapTime after it.
        if (RaceScreen.phase == 1) {
            smallFont.drawText((graphics),
                    formatTime(frameTime - race.lapStartTime), 233, 26,
                    2);
        } else {
            if (RaceScreen.phase < 1) {
                smallFont.drawText((graphics), formatTime(0L), 233, 26, 2);
            } else {
                smallFont.drawText((graphics),
                        formatTime(race.lapTime), 233, 26, 2);
            }
        }
        int heading = 0;
        int lineX = 20;
        int lineY = 289;
        graphics.setColor(16777215);
        graphics.drawRect(0, 253, 42, 36);
        graphics.setColor(16777215);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 253, 42, 36);
        //minimap of the next road segments
        for (int segment = 19; segment > 0; segment--) {
            // Adds the curve of segments segmentCounter - 19 up to segmentCounter - 1 to heading;
            // adding circuitLength keeps the index from going negative. Each step draws a doubled
            // line inside the 42x36 clipped box, and the clip is restored afterwards.
            heading +=
                    (race.segmentCurve[((race.segmentCounter - segment) + race.circuitLength) % race.circuitLength]) >> 8;
            int dx =
                    (((20 - segment - 1) * race.cosDegrees(heading)) >> 8) * 2;
            int dy =
                    (((20 - segment - 1) * race.sinDegrees(heading)) >> 8) * 2;
            graphics.drawLine(lineX, lineY, 20 + dx, 289 - dy);
            graphics.drawLine(lineX + 1, lineY, (20 + dx) + 1,
                    289 - dy);
            lineX = 20 + dx;
            lineY = 289 - dy;
        }
        graphics.setColor(16743217);
        graphics.fillRoundRect(19, 284, 5, 5, 3, 3);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The bar uses the width left beside the dial. Each live car is drawn at its wrappedOffset
        // (>> 8) scaled to half the bar per circuit length, measured from the red player mark in
        // the middle.
        int barWidth =
                (240 - dialImage.getWidth() - 6 - 10);
        graphics.setColor(16743217);
        graphics.fillRect(12, 308, barWidth, 10);
        graphics.setColor(65280);
        for (int car = 0; car < race.cars.length; car++) {
            if (!race.cars[car].dead) {
                // With barWidth 100 and circuitLength 200, an offset of 100 lands 100 * 100 / 2 /
                // 200 = 25 px right of the middle; marks that would leave the bar are skipped.
                int offset = (race.cars[car].wrappedOffset >> 8) * barWidth / 2 / race.circuitLength;
                if (offset + (barWidth / 2) > 10 && (10 + (barWidth / 2)) + offset < barWidth) {
                    graphics.fillRect((10 + (barWidth / 2)) + offset, 309, 2,
                            9);
                }
            }
        }
        graphics.setColor(16711680);
        graphics.fillRect(10 + (barWidth / 2), 309, 2, 9);
        graphics.setColor(16777215);
        graphics.drawRect(12, 308, barWidth, 10);
        graphics.setColor(16711680);
        graphics.fillTriangle(2, 309, 5, 318, 9, 309);
    }

    /**
     * Shows the splash image or a plain fill, and once loading waits for a key, blinks string 166
     * every 500 ms.
     */
    private void drawSplash() {
        if (splashImage != null) {
            graphics.drawImage(splashImage, 0, 0, 0);
        } else {
            graphics.setColor(527919);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (showPrompt) {
            if (frameTime - blinkTime > 500L) {
                blinkOn = !blinkOn;
                blinkTime = frameTime;
            }
            if (blinkOn) {
                bigFont.drawWrappedText((graphics),
                        strings[166], 120, 160, 225, 20, " ,.!",
                        '|', 1);
            }
        }
    }

    private void drawMusicPrompt() {
        drawMenuBackground();
        textFont.drawText((graphics), strings[148], 120, 160, 1);
        drawFooter(strings[114], strings[115]);
    }

    /**
     * Draws background, header and footer, with plain fills where the images are not loaded.
     */
    private void drawMenuBackground() {
        if (menuBackground != null) {
            graphics.drawImage(menuBackground, 0,
                    menuHeader.getHeight(), 0);
        } else {
            graphics.setColor(527919);
            graphics.fillRect(0, 0, 240, 320);
        }
        if (menuHeader != null) {
            graphics.drawImage(menuHeader, 0, 0, 0);
        }
        if (menuFooter != null) {
            graphics.drawImage(menuFooter, 0, (320 - footerHeight), 0);
        } else {
            graphics.setColor(9276813);
            graphics.fillRect(0, 305, 240, 15);
            graphics.setColor(16777215);
            graphics.drawLine(0, 305, 240, 305);
        }
    }

    /**
     * Draws the cursor right-aligned at x, 6 px above y. Every second call moves it one pixel and
     * the direction flips once it passes 2 or drops below 0, so the offset runs 0, 1, 2, 3, 2, 1,
     * 0, -1, 0 and on.
     */
    private void drawCursor(int x, int y) {
        y -= 6;
        animTick++;
        if (animTick >= 2) {
            animTick = 0;
            cursorOffset += cursorDirection;
            if (cursorOffset > 2
                    || cursorOffset < 0) {
                cursorDirection = -cursorDirection;
            }
        }
        graphics.drawImage(cursorImage, x + cursorOffset, y,
                Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws a heading and a list of string ids 19 px apart from headerHeight + 60, with the cursor
     * beside selectedIndex.
     */
    private void drawOptionList(Graphics target, String heading, int[] items) {
        drawTitle(heading);
        int listTop = headerHeight + 60;
        for (int item = 0; item < items.length; item++) {
            bigFont.drawText((target), strings[items[item]],
                    22, listTop + item * 19, 0);
        }
        drawCursor(19, listTop + selectedIndex * 19 + (bigFont.lineHeight >> 1) - 3);
    }

    /**
     * Draws the menu screen for screenState. Most screens get the menu background and footer
     * first, while the pause screen (7) draws the race instead. Some cases also set activeIds so
     * input matches what is drawn.
     */
    private void drawScreen() {
        if (screenState != 7) {
            drawMenuBackground();
            drawFooter(subtitle, title);
        }
        switch (screenState) {
            case 0:
                activeIds = mainMenu;
                activeOptions = null;
                activeValues = null;
                drawOptionList(graphics, strings[133],
                        mainMenu);
                return;
            case 1: {
                if (gameMode != 3) {
                    textFont.drawText(graphics, strings[10], 7, this.headerHeight - 30, 0);
                } else {
                    textFont.drawText(graphics, strings[147], 7, this.headerHeight - 30, 0);
                }
                int top = this.headerHeight;
                drawTrackPreview(currentTrack, top);
                top += 95;
                //the side arrows move one step every third tick
                if (animTick == 3) {
                    animTick = 0;
                    animFrame++;
                }
                if (animFrame == 6) {
                    animFrame = 0;
                }
                if (gameMode != 3) {
                    int arrowY = top - (listHeight + 10) / 2;
                    graphics.setColor(16743217);
                    // Each arrow is six vertical lines of shrinking height forming a triangle, and
                    // animFrame shifts them by up to 5 px. An arrow only shows when there is a
                    // track in that direction.
                    for (int line = 0; line <= 5; line++) {
                        int halfHeight = 5 - line;
                        if (currentTrack > 0) {
                            graphics.drawLine(10 - line - animFrame + 7, arrowY - halfHeight, 10 - line - animFrame + 7, arrowY + halfHeight);
                        }
                        if (currentTrack < trackStrings.length - 1) {
                            graphics.drawLine(230 + line + animFrame - 7, arrowY - halfHeight, 230 + line + animFrame - 7, arrowY + halfHeight);
                        }
                    }
                }
                top += 19;
                textFont.drawText(graphics, strings[trackStrings[currentTrack]], 120, top - 1, 5);
                graphics.setColor(16777215);
                graphics.drawLine(0, top, 240, top);
                drawMenuItems(top, 7, false);
                return;
            }
            case 2:
                // Setup group screen: the title comes from the group id at menuGroup, and up to 7
                // rows are shown.
                drawMenuItems(drawTitleById(menuGroups[menuGroup]), 7, true);
                return;
            case 3:
                drawMenuItems(drawTitleById(6) + 60, -1, true);
                return;
            case 4: {
                int top = drawTitleById(7);
                // Page 1 stacks strings 149 to 153 and page 2 strings 154 to 156, each starting 5
                // px under where the previous text ended (bottomY).
                if (stepIndex == 1) {
                    smallFont.drawWrappedText(graphics, strings[149], 10, top + 5, 220, 12, " .,;!?", '|', 0);
                    int nextY = smallFont.bottomY;
                    smallFont.drawWrappedText(graphics, strings[150], 10, nextY + 5, 220, 12, " .,;!?", '|', 0);
                    nextY = smallFont.bottomY;
                    smallFont.drawWrappedText(graphics, strings[151], 10, nextY + 5, 220, 12, " .,;!?", '|', 0);
                    nextY = smallFont.bottomY;
                    smallFont.drawWrappedText(graphics, strings[152], 10, nextY + 5, 220, 12, " .,;!?", '|', 0);
                    nextY = smallFont.bottomY;
                    smallFont.drawWrappedText(graphics, strings[153], 10, nextY + 5, 220, 12, " .,;!?", '|', 0);
                    return;
                }
                smallFont.drawWrappedText(graphics, strings[154], 10, top + 5, 220, 12, " .,;!?", '|', 0);
                int nextY = smallFont.bottomY;
                smallFont.drawWrappedText(graphics, strings[155], 10, nextY + 5, 220, 12, " .,;!?", '|', 0);
                nextY = smallFont.bottomY;
                smallFont.drawWrappedText(graphics, strings[156], 10, nextY + 5, 220, 12, " .,;!?", '|', 0);
                return;
            }
            case 5: {
                int top = drawTitleById(8);
                smallFont.drawWrappedText((graphics),
                        aboutText, 120, top + 30, 232,
                        12, " .!@", '|', 1);
                return;
            }
            case 6: {
                activeIds = exitItems;
                int textY = headerHeight + 60;
                smallFont.drawWrappedText((graphics),
                        strings[136], 120, textY, 220,
                        smallFont.lineHeight + 4, " ", '|', 1);
                textY = smallFont.bottomY + 20;
                for (int item = 0;
                        item < exitItems.length;
                        item++) {
                    smallFont.drawText((graphics),
                            strings[exitItems[item]],
                            120, textY + item * 19, 0);
                }
                drawCursor(115, textY + selectedIndex * 19 + (smallFont.lineHeight >> 1) - 3);
                return;
            }
            // Pause menu: the race image stays behind a panel menuHeight pixels tall that holds
            // the items.
            case 7:
                race.render(graphics);
                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(527919);
                graphics.fillRect(0, 0, 240, GameConstants.menuHeight);
                graphics.setColor(16743217);
                graphics.drawRect(0, 0, 239, GameConstants.menuHeight);
                drawMenuItems(8, -1, true);
                return;
            case 8: {
                int top = drawTitleById(57);
                drawMenuItems(top, -1, true);
                // A note under the rows shows string 170 with 220 or 240, matching the speed
                // scales the HUD uses for the gears option.
                int noteY = top + activeOptions.length * 19 + 20;
                for (int item = 0; item < activeValues.length; item++) {
                    if (activeIds[item] == 50) {
                        smallFont.drawText(graphics,
                                new StringBuffer().append(strings[170]).append(" ").append(activeValues[item] == 0 ? "220" : "240")
                                .toString(), 22, noteY, 0);
                        return;
                    }
                }
                return;
            }
            case 9: {
                int textY = drawTitleById(1);
                textY += 30;
                smallFont.drawWrappedText((graphics),
                        strings[134], 120, textY, 230,
                        smallFont.lineHeight + 2, " ", '|', 1);
                textY = smallFont.bottomY + 20;
                for (int item = 0;
                        item < activeIds.length;
                        item++) {
                    smallFont.drawText((graphics),
                            strings[activeIds[item]], 105,
                            textY + item * 19, 0);
                }
                drawCursor(100, textY + selectedIndex * 19 + (smallFont.lineHeight >> 1) - 3);
                return;
            }
            case 10: {
                drawTitle("");
                int textY = headerHeight + 30;
                smallFont.drawWrappedText((graphics),
                        strings[135], 120, textY, 220,
                        smallFont.lineHeight + 2, " ", '|', 1);
                textY = smallFont.bottomY + 20;
                for (int item = 0;
                        item < activeIds.length;
                        item++) {
                    smallFont.drawText((graphics),
                            strings[activeIds[item]], 115,
                            textY + item * 19, 0);
                }
                drawCursor(110, textY + selectedIndex * 19 + (smallFont.lineHeight >> 1) - 3);
                return;
            }
            case 11: {
                graphics.setColor(10092546);
                graphics.fillRect(0, headerHeight, 240,
                        320 - headerHeight);
                int imageY = 160 - levelImage.getHeight() / 2;
                graphics.drawImage(levelImage, 120 - levelImage.getWidth() / 2, imageY, 0);
                textFont.drawText((graphics),
                        strings[203], 120, 250, 1);
                // Place 0 shows only the base image. Places 1 and 2 add the overlay and their own
                // text, and others show place + 1 with string 206, so place 4 prints 5 followed by
                // string 206.
                if (championshipPlace != 0) {
                    graphics.setColor(10092546);
                    // Covers part of the level image before the overlay for slot 1 or 2 is drawn.
                    // Other slots show position championshipPlace + 1.
                    graphics.fillRect(120 - levelImage.getWidth() / 2 + 24, 160 - levelImage.getHeight() / 2, 32, 53); 
                    switch (championshipPlace) {
                        case 1:
                            graphics.drawImage(levelOverlay, 120 - (levelImage.getWidth() / 2) + 36, imageY, 0);
                            textFont.drawWrappedText((graphics),
                                    strings[204], 120, 270, 234,
                                    18, ", .:", '|', 1);
                            break;
                        case 2:
                        	graphics.drawImage(levelOverlay, 120 - (levelImage.getWidth() / 2) + 36, imageY, 0);
                            textFont.drawWrappedText((graphics),
                                    strings[205], 120, 270, 234,
                                    18, ", .:", '|', 1);
                            break;
                        default:
                            textFont.drawText((graphics),
                                    ((new
                                    StringBuffer().append(championshipPlace + 1))).append(strings[206]).toString(),
                                    120, 270, 1);
                    }
                }
                // After a new high score, string 127 blinks under the header.
                if (nameEntryPending) {
                    if (frameTime - blinkTime > 500L) {
                        blinkOn = !blinkOn;
                        blinkTime = frameTime;
                    }
                    if (blinkOn) {
                        textFont.drawText((graphics),
                                strings[127], 120, 15 + headerHeight,
                                1);
                    }
                }
                break;
            }
            case 12:
                activeIds = raceMenuItems;
                drawOptionList(graphics, strings[4], raceMenuItems);
                return;
            // High score table: ten rows of name and points.
            case 13: {
                int top = drawTitleById(5);
                for (int row = 0; row < 10; row++) {
                    smallFont.drawText(graphics, scoreNames[row], 15,
                            top + 30 + row * 19, 0);
                    smallFont.drawText(graphics,
                            ((new
                            StringBuffer().append(scores[row]))).append(" points").toString(),
                            150, top + 30 + row * 19, 0);
                }
                return;
            }
        }
    }

    /**
     * Draws the championship standings: rankOrder from scrollOffset, twelve rows 19 px apart, with
     * scroll arrows while more rows exist above or below.
     */
    private void drawStandings() {
        graphics.setColor(527919);
        graphics.fillRect(0, 0, 240, 320);
        if (menuHeader != null) {
            graphics.drawImage(menuHeader, 0, 0, 0);
        } else {
            graphics.setColor(16743217);
            graphics.fillRect(0, 0, 240, headerHeight);
            graphics.setColor(16777215);
            graphics.drawLine(0, headerHeight, 240, headerHeight);
        }
        int rowY = drawTitleById(137);
        if (menuFooter != null) {
            graphics.drawImage(menuFooter, 0,
                    320 - footerHeight, 0);
        } else {
            graphics.setColor(16743217);
            graphics.fillRect(0, 305, 240, 15);
            graphics.setColor(16777215);
            graphics.drawLine(0, 305, 240, 305);
        }
        drawFooter(strings[139], strings[133]);
        rowY += 15;
        graphics.setColor(10092546);
        int row;
        // The up arrow shows once scrolled down; the down arrow shows while rows remain below and
        // sits 228 px (twelve rows) under the first row.
        for (row = 0; row <= 5; row++) {
            if (scrollOffset > 0) {
                graphics.drawLine(15 + row, rowY - row - 3, 25 - row, rowY - row - 3);
            }
            if ((scrollOffset + 12) < 23) {
                graphics.drawLine(15 + row, ((rowY + 228) + row) + 2, 25 - row, ((rowY + 228) + row) + 2);
            }
        }
        for (row = 0; row < 12; row++) {
            String name;
            String pointsText;
            int driver;
            // -1 in rankOrder is the player, shown with playerName and points; others use driver
            // names from string 176 on and driverPoints.
            if ((driver = rankOrder[row + scrollOffset]) == -1) {
                name = playerName;
                // Points under 10 get a leading space so one-digit values line up.
                if (points < 10) {
                    pointsText = (new
                            StringBuffer().append(" ").append(points)).toString();
                } else {
                    pointsText =
                            ((new
                            StringBuffer().append("").append(points))).toString();
                }
            } else {
                name =
                        strings[176 + driver];
                if (driverPoints[driver] < 10) {
                    pointsText =
                            (new StringBuffer().append(" ").append(driverPoints[driver])).toString();
                } else {
                    pointsText =
                            ((new
                            StringBuffer().append("").append(driverPoints[driver]))).toString();
                }
            }
            bigFont.drawText((graphics),
                    (new
                    StringBuffer().append("").append((row + 1 + scrollOffset))).append(".").toString(),
                    3, rowY, 0);
            bigFont.drawText((graphics),
                    (new
                    StringBuffer().append(" ").append(name)).toString(),
                    21, rowY, 0);
            bigFont.drawText((graphics),
                    (new
                    StringBuffer().append("").append(pointsText)).toString(),
                    238, rowY, 2);
            rowY += 19;
        }
    }

    /**
     * Standings after a championship race: keys scroll, back returns to the main menu, and confirm
     * goes on to the next track or finishes the championship.
     */
    private void updateStandings() {
        if ((keysPressed & 0x402) != 0 && scrollOffset > 0) {
            scrollOffset--;
        }
        if ((keysPressed & 0x880) != 0 && scrollOffset + 12 < 23) {
            scrollOffset++;
        }
        if ((keysPressed & 0x224000) != 0) {
            setScreen(0);
            gameState = 2;
            loadMenuImages(true);
            selectedIndex = 0;
            return;
        }
        if ((keysPressed & 0x98010) != 0) {
            // Tracks run 0 to 17. After the last one the level screen opens and a score that
            // qualifies goes into the high score table.
            if (currentTrack + 1 < 18) {
                gameState = 2;
                loadMenuImages(true);
                menuGroups = GameConstants.championshipGroups;
                currentTrack++;
                setScreen(1);
                return;
            }
            setScreen(11);
            if (qualifiesForScore(points)) {
                insertScore(points, playerName);
                nameEntryPending = true;
                blinkTime = frameTime;
            }
            gameState = 2;
            loadMenuImages(true);
        }
    }

    /**
     * Draws activeIds rows from top + 5, 19 px apart. With visibleRows set, the window scrolls so
     * the selected row is the last visible one, and -1 shows all rows: 7 visible rows and
     * selectedIndex 9 give rows 3 to 9. Triangles mark rows hidden above or below.
     */
    private void drawMenuItems(int top, int visibleRows, boolean showCursor) {
        int rowY = top;
        rowY += 5;
        int itemCount = activeIds.length;
        int firstRow = 0;
        if (visibleRows != -1 && selectedIndex >= visibleRows) {
            firstRow = selectedIndex - visibleRows + 1;
        }
        int endRow = firstRow + visibleRows;
        if (visibleRows == -1 || endRow > activeIds.length) {
            endRow = activeIds.length;
        }
        graphics.setColor(16743217);
        // The arrow bob uses animFrame, which only the track select screen advances.
        int arrowShift = (animFrame + 3) % 5;
        if (firstRow != 0) {
            graphics.fillTriangle(3, rowY + arrowShift, 0,
                    rowY + 6 + arrowShift, 6,
                    rowY + 6 + arrowShift);
        }
        if (endRow != itemCount) {
            graphics.fillTriangle(3, rowY + visibleRows * 19 - arrowShift,
                    0, rowY + visibleRows * 19 - 6 - arrowShift,
                    6, rowY + visibleRows * 19 - 6 - arrowShift);
        }
        int cursorY = top + 5 + (selectedIndex - firstRow) * 19 - 2;
        // The pause menu highlights the selected row with a filled bar.
        if (showCursor && screenState == 7) {
            graphics.setColor(16743217);
            graphics.fillRect(1, cursorY, 240,
                    bigFont.lineHeight + 2);
            graphics.setColor(9276813);
        }
        int numberX = valueX + 2;
        for (int item = firstRow;
                item < endRow;
                item++) {
            smallFont.drawText((graphics),
                    strings[activeIds[item]], 22, rowY, 0);
            if (activeOptions != null && activeValues != null) {
                // The first option of a row decides how its value is drawn: -2 a slider, -1 a
                // plain number (a time for item 202), 47 a string or the player name, 60 and 78 a
                // per-track string, anything else the chosen option string.
                switch (activeOptions[item][0]) {
                    case -2: {
                        //slider from 0 to 255
                        int sliderWidth = 240 - valueX - 10;
                        // With valueX 140 the slider is 90 px wide, so a value of 125 fills 125 *
                        // 90 >> 8 = 43 px. The red line marks the middle.
                        int fillWidth = (activeValues[item] * sliderWidth) >> 8;
                        graphics.setColor(16777215);
                        graphics.drawRect(valueX + 1, rowY + 1,
                                sliderWidth - 1, 13);
                        graphics.setColor(16743217);
                        graphics.fillRect(valueX + 2, rowY + 2, fillWidth, 12);
                        graphics.setColor(16711680);
                        graphics.drawLine((valueX + 1) + (sliderWidth >> 1), rowY + 2, (valueX + 1) + (sliderWidth >> 1), (rowY + 1) + 12);
                        break;
                    }
                    case -1:
                        // The selected row wraps its value in < > to show it can change, except on
                        // screen 1.
                        if (screenState != 1 && selectedIndex == item) {
                            if (activeIds[item] == 202) {
                                smallFont.drawText((graphics),
                                        ((new
                                        StringBuffer().append("<").append(formatTime(activeValues[item]))).append(">")).toString(),
                                        numberX, rowY, 0);
                            } else {
                                smallFont.drawText((graphics),
                                        ((new
                                        StringBuffer().append("<").append(activeValues[item])).append(">")).toString(),
                                        numberX, rowY, 0);
                            }
                        } else if (activeIds[item] == 202) {
                            smallFont.drawText((graphics),
                                    (new
                                    StringBuffer().append("").append(formatTime(activeValues[item]))).toString(),
                                    numberX, rowY, 0);
                        } else {
                            smallFont.drawText((graphics),
                                    (new
                                    StringBuffer().append("").append(activeValues[item])).toString(),
                                    numberX, rowY, 0);
                        }
                        break;
                    case 47:
                        if (activeIds[item] == 198) {
                            if (editingName) {
                            	// While editing, the editor draws the name and needsRepaint is set
                            	// on every paint.
                            	nameEditor.paint(graphics, valueX, rowY, smallFont, 0);
                                needsRepaint = true;
                            } else {
                                smallFont.drawText((graphics),
                                        playerName, valueX,
                                        rowY, 0);
                            }
                        } else {
                            smallFont.drawText((graphics),
                                    strings[activeOptions[item][activeValues[item]]],
                                    valueX, rowY, 0);
                        }
                        break;
                    case 60:
                        smallFont.drawText((graphics),
                                strings[60 + currentTrack],
                                numberX, rowY, 0);
                        break;
                    case 78:
                        smallFont.drawText((graphics),
                                strings[78 + currentTrack],
                                numberX, rowY, 0);
                        break;
                    default:
                        if (screenState != 1
                                && selectedIndex == item) {
                            smallFont.drawText((graphics),
                                    ((new
                                    StringBuffer().append("<").append(strings[activeOptions[item][activeValues[item]]])).append(">")).toString(),
                                    valueX, rowY, 0);
                        } else {
                            smallFont.drawText((graphics),
                                    strings[activeOptions[item][activeValues[item]]],
                                    valueX, rowY, 0);
                        }
                }
            }
            rowY += 19;
        }
        if (showCursor) {
            drawCursor(19, cursorY + (bigFont.lineHeight >> 1) - 3);
        }
    }

    /**
     * Draws a title 30 px above the header bottom and returns headerHeight as the top for the
     * content.
     */
    private int drawTitle(String text) {
        textFont.drawText((graphics), text, 3, headerHeight - 30, 0);
        return headerHeight;
    }

    private int drawTitleById(int stringId) {
        return drawTitle(strings[stringId]);
    }

    /**
     * Shows the setup group at index group: id 56 gives the track info rows, 57 the setup rows, or
     * the lap rows in a single race. Other ids leave all active arrays null.
     */
    private void selectMenuGroup(int group) {
        selectedIndex = 0;
        activeIds = null;
        activeOptions = null;
        activeValues = null;
        switch (menuGroups[group]) {
            case 56:
                activeIds = GameConstants.trackInfoItems;
                activeOptions = GameConstants.trackInfoChoices;
                activeValues = trackInfoValues;
                break;
            case 57:
                if (gameMode == 2) {
                    activeIds = GameConstants.lapSetupItems;
                    activeOptions = GameConstants.lapSetupChoices;
                    activeValues = lapSetupValues;
                } else {
                    activeIds = GameConstants.setupItems;
                    activeOptions = GameConstants.setupChoices;
                    activeValues = setupValues;
                }
                break;
        }
        refreshValues();
        // menuGroup is set after refreshValues, which does not read it.
        menuGroup = group;
    }

    /**
     * Race loading screen: track title, progress bar and, once loaded, a blinking prompt. The bar
     * fills 180 * loadingStep / 5 px, so step 3 draws 108 px.
     */
    private void drawLoading() {
        if (showTitle) {
            graphics.setColor(527919);
            graphics.fillRect(0, 0, 240, 320);
            textFont.drawWrappedText((graphics),
                    strings[96 + currentTrack], 120, 60, 230,
                    20, ",.:! ", '|', 1);
        }
        graphics.setColor(16743217);
        graphics.fillRect(30, 244, (180 * loadingStep) / 5, 10);
        graphics.setColor(16777215);
        graphics.drawRect(30, 244, 180, 10);
        if (qualifying) {
            textFont.drawText((graphics),
                    strings[174], 120, 214, 1);
        }
        textFont.drawText((graphics),
                strings[trackStrings[currentTrack]], 120,
                226, 1);
        if (!raceLoaded) {
            textFont.drawText((graphics),
                    strings[167] + "...", 120, 259, 1);
            return;
        } else {
            graphics.setColor(527919);
            graphics.fillRect(0, 258, 240, 62);
            if (frameTime - blinkTime > 500L) {
                blinkOn = !blinkOn;
                blinkTime = frameTime;
            }
            if (blinkOn) {
                textFont.drawText((graphics),
                        strings[166], 120, 262, 1);
            }
        }
    }

    /**
     * Draws twelve rows of finishOrder from scrollOffset: place, name and finish time, with string
     * 172 for a time of -1. Places under 10 get a leading space.
     */
    private void drawRankings() {
        graphics.setColor(10092546);
        int row = 0;
        for (row = 0; row <= 5; row++) {
            if (scrollOffset > 0) {
                graphics.drawLine(8
                        + row, (headerHeight + 13) - row - 4,
                        18 - row,
                        (headerHeight + 13) - row - 4);
            }
            if ((scrollOffset + 12) < 23) {
                graphics.drawLine(8
                        + row, (headerHeight + 19 + 228) + row + 2,
                        18 - row,
                        (headerHeight + 19 + 228) + row + 2);
            }
        }
        for (row = 0; row < 12; row++) {
            int position;
            if ((position = row + scrollOffset) + 1 < 10) {
                textFont.drawText((graphics),
                        (new
                        StringBuffer().append(" ").append((position + 1))).append(".").toString(),
                        3, headerHeight + 19 + row * 19, 0);
            } else {
                textFont.drawText((graphics),
                        (new
                        StringBuffer().append("").append((position + 1))).append(".").toString(),
                        3, headerHeight + 19 + row * 19, 0);
            }
            String name;
            int driver;
            if ((driver = finishOrder[position]) == -1) {
                name =
                        playerName;
            } else {
                name =
                        strings[176 + driver];
            }
            textFont.drawText((graphics),
                    (new
                    StringBuffer().append(" ").append(name)).toString(),
                    21, headerHeight + 19 + row * 19, 0);
            if (finishTimes[position] != -1L) {
                textFont.drawText((graphics),
                        formatTime(finishTimes[position]), 238,
                        headerHeight + 19 + row * 19, 2);
            } else {
                textFont.drawText((graphics),
                        strings[172], 238,
                        headerHeight + 19 + row * 19, 2);
            }
        }
    }

    /**
     * Race results: nothing is drawn after qualifying. With opponents the full ranking shows;
     * without, only the total race time.
     */
    private void drawFinalResults() {
        if (!qualifying) {
            graphics.setColor(527919);
            graphics.fillRect(0, 0, 240, 320);
            if (menuHeader != null) {
                graphics.drawImage(menuHeader, 0, 0, 0);
            } else {
                graphics.setColor(16743217);
                graphics.fillRect(0, 0, 240, headerHeight);
                graphics.setColor(16777215);
                graphics.drawLine(0, headerHeight, 240, headerHeight);
            }
            int top = drawTitleById(138);
            if (menuFooter != null) {
                graphics.drawImage(menuFooter, 0,
                        320 - footerHeight, 0);
            } else {
                graphics.setColor(16743217);
                graphics.fillRect(0, 305, 240, 15);
                graphics.setColor(16777215);
                graphics.drawLine(0, 305, 240, 305);
            }
            if (gameMode == 3) {
                drawFooter(strings[137], "");
            } else {
                drawFooter(strings[133], "");
            }
            graphics.setColor(0);
            textFont.drawText((graphics),
                    strings[trackStrings[currentTrack]],
                    120, top + 2, 1);
            if (RaceScreen.withOpponents) {
                drawRankings();
                return;
            }
            String timeText = (new
                    StringBuffer().append(strings[169]).append(" = ").append(formatTime(race.totalTime))).toString();
            graphics.drawString(timeText, 120, 145,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void resetKeys() {
        System.out.println("CLEAR");
        keysPressed = keysHeld = keysPrev = 0;
    }

    /**
     * Turns held keys into presses that began this frame: keysHeld 0x18 after keysPrev 0x10 gives
     * keysPressed 0x08. A key pressed and released between two frames is never seen.
     */
    private void updateKeys() {
        if (skipFrames > 0) {
            resetKeys();
            skipFrames--;
            return;
        }
        keysPressed = ~keysPrev & keysHeld;
        keysPrev = keysHeld;
    }

    /**
     * Key code -11 is ignored.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -11) {
            return;
        }
        // keyToMask returns long, and the compound assignment narrows it to int, which keeps every
        // mask it returns.
        keysHeld |= keyToMask(keyCode);
        needsRepaint = true;
    }

    /**
     * Releasing a key clears all its bits, including bits it shares with another key that is still
     * held.
     */
    public final void keyReleased(int keyCode) {
        keysHeld &= ~keyToMask(keyCode);
    }

    /**
     * Maps key codes to bits. Codes -6 and -7 map to two bits each, one shared with KEY_STAR or
     * KEY_POUND, so tests on their masks also fire for star and pound. Unknown keys give 0.
     */
    private static long keyToMask(int keyCode) {
        switch (keyCode) {
            case -8:
                return 1048576;
            case -7:
                return 147456;
            case -6:
                return 98304;
            case -5:
                return 524288;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 2048;
            case -1:
                return 1024;
            case KEY_POUND:
                return 131072;
            case KEY_STAR:
                return 65536;
            case KEY_NUM0:
                return 512;
            case KEY_NUM1:
                return 1;
            case KEY_NUM2:
                return 2;
            case KEY_NUM3:
                return 4;
            case KEY_NUM4:
                return 8;
            case KEY_NUM5:
                return 16;
            case KEY_NUM6:
                return 32;
            case KEY_NUM7:
                return 64;
            case KEY_NUM8:
                return 128;
            case KEY_NUM9:
                return 256;
        }
        return 0L;
    }

    public final void showNotify() {
        resumeGame();
    }

    public final void hideNotify() {
        pauseGame();
    }

/**
 * Called when the canvas is hidden: stops the loop's work and moves a running race to the pause
 * menu, keeping the pause time only while the race clock runs and no pause is active.
 */
public final void pauseGame()
{
        paused = true;
        
        if (gameState == 3) {
            if(RaceScreen.phase == 1 && !racePaused)
            pauseTime = frameTime;
            gameState = 2;
            setScreen(7);
        }

        if (sound != null)
            sound.stopCurrent();
    }

/**
 * Called when the canvas is shown again; forces a redraw and clears the keys so a press held
 * across the switch is not acted on.
 */
public final void resumeGame()
    {
        paused = false;
        wasHidden = true;
        needsRepaint = true;
        // With the pause menu open, the race is redrawn through the Graphics kept from the last
        // paint.
        if(screenState == 7)
            drawRace();
        resetKeys();
    }

    private static void logInit() {
        log("Init game ended ok");
    }

    /**
     * Reports whether the record store can be opened without creating it; any failure to open
     * counts as no record.
     */
    private static boolean hasSaveRecord() {

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("MotoGP", false);
            System.err.println(((new StringBuffer().append("hasRMS recSize: ")).append(store.getSize())).toString());
        } catch (Exception exception) {
            System.err.println(((new StringBuffer().append("hasRMS ERROR: failed writing/loading RMS ")).append(exception)).toString());
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
            System.err.println(("ERROR: failed closing RMS"));
        }
        return true;
    }

    /**
     * Writes (save true) or reads one record holding settings, championship progress, per-track
     * statistics, the player name, the lap count and high scores, in the same byte order both
     * ways. Returns false on a failure.
     */
    public final boolean saveOrLoadRecords(boolean save) {
        RecordStore store = null;
        System.out.println(new StringBuffer().append("RMS ").append(save).toString());
        try {
            store = RecordStore.openRecordStore("MotoGP", true);
            System.err.println(((new
                    StringBuffer().append("recSize: ")
                    .append(store.getSize())).toString()));
            RecordEnumeration enumeration = store.enumerateRecords(null,
                    null, false);
            // Layout: gears, steering, brake rate, lastTrack, points, opponents flag (0 = on),
            // difficulty, variety, 22 driver points, then per track wins, poles, score, races and
            // a 4-byte little-endian best lap, the name length and characters, the lap count, and
            // ten rows of a 4-byte score plus 8 name characters. With the name NAME that is 300
            // bytes.
            if (save) {
                ByteArrayOutputStream stream = new
                        ByteArrayOutputStream();
                // write keeps only the low 8 bits, so single-byte fields round-trip only for 0 to
                // 255.
                stream.write(race.gears);
                stream.write(race.steering);
                stream.write(race.brakeRate);

                stream.write(lastTrack);
                stream.write(points);
                stream.write(RaceScreen.withOpponents ? 0 : 1);
                stream.write(Settings.difficulty);
                stream.write(Settings.variety);
                for (int driver = 0; driver < 22; driver++) {
                    stream.write(driverPoints[driver]);
                }
                for (int track = 0; track < 18; track++) {
                    stream.write(trackWins[track]);
                    stream.write(trackPoles[track]);
                    stream.write(trackScores[track]);
                    stream.write(trackRaces[track]);
                    stream.write(trackBestLap[track]);
                    stream.write(trackBestLap[track] >> 8);
                    stream.write(trackBestLap[track] >> 16);
                    stream.write(trackBestLap[track] >> 24);
                }
                // Each name character is stored as one byte.
                stream.write(playerName.length());
                for (int index = 0; index
                        < playerName.length(); index++) {
                    stream.write(playerName.charAt(index));
                }
                // A stored lap count below 2 is replaced by selectedLaps.
                if (RaceScreen.lapsToWin
                        >= 2) {
                    stream.write(RaceScreen.lapsToWin);
                } else {
                    stream.write(selectedLaps);
                }
                for (int row = 0; row < 10; row++) {
                    stream.write(scores[row]);
                    stream.write(scores[row] >> 8);
                    stream.write(scores[row] >> 16);
                    stream.write(scores[row] >> 24);
                    //names are stored padded to 8 characters
                    while (scoreNames[row].length()
                            < 8) {
                        // The padding changes scoreNames in memory as well as in the record.
                        scoreNames[row] =
                                ((new
                                StringBuffer().append(scoreNames[row])).append(" ")).toString();
                    }
                    // Names longer than 8 characters keep only their first 8 in the record.
                    for (int index = 0; index < 8; index++) {
                        stream.write(scoreNames[row].charAt(index));
                    }
                }
                try {
                    byte[] data;
                    // The first existing record is overwritten; otherwise a new one is added.
                    if (enumeration.hasNextElement()) {
                        data = stream.toByteArray();
                        log(new StringBuffer().append("record length  ").append(data.length).toString());
                        store.setRecord(enumeration.nextRecordId(),
                                data, 0, data.length);
                    } else {
                        data = stream.toByteArray();
                        store.addRecord(data, 0, data.length);
                    }
                } catch (Exception exception) {
                    System.err.println(((new
                            StringBuffer().append("ERROR: could not save record ")
                            .append(exception.getMessage()))
                            .toString()));
                    return false;
                }
            } else {
                try {
                    // Reads the first record of the enumeration; an empty store makes nextRecordId
                    // throw InvalidRecordIDException, and the method returns false.
                    byte[] data =
                            store.getRecord(enumeration.nextRecordId());
                    ByteArrayInputStream stream =
                            new ByteArrayInputStream(data);
                    race.gears = ResourceFile.readUnsignedByte(stream);
                    race.steering = ResourceFile.readUnsignedByte(stream);
                    race.brakeRate = ResourceFile.readUnsignedByte(stream);

                    // lastTrack is read signed, so the byte written for -1 comes back as -1.
                    lastTrack = ResourceFile.readByte(stream);
                    points = ResourceFile.readUnsignedByte(stream);
                    RaceScreen.withOpponents = ResourceFile.readUnsignedByte(stream) == 0;
                    Settings.difficulty = (byte) ResourceFile.readUnsignedByte(stream);
                    Settings.variety = (byte) ResourceFile.readUnsignedByte(stream);
                    for (int driver = 0; driver < 22; driver++) {
                        driverPoints[driver] = ResourceFile.readUnsignedByte(stream);
                    }
                    for (int track = 0; track < 18; track++) {
                        trackWins[track] = ResourceFile.readUnsignedByte(stream);
                        trackPoles[track] = ResourceFile.readUnsignedByte(stream);
                        trackScores[track] = ResourceFile.readUnsignedByte(stream);
                        trackRaces[track] = ResourceFile.readUnsignedByte(stream);
                        // Paired with the four little-endian bytes written for the best lap when
                        // saving.
                        trackBestLap[track] = ResourceFile.readInt(stream);
                    }
                    short nameLength = ResourceFile.readUnsignedByte(stream);
                    playerName = "";
                    for (int index = 0; index < nameLength; index++) {
                        playerName = playerName +  (char) ResourceFile.readByte(stream);

                    }
                    // Reads back the lap count written after the name.
                    RaceScreen.lapsToWin = ResourceFile.readUnsignedByte(stream);
                    for (int row = 0;
                            row < 10; row++) {
                        scores[row] = ResourceFile.readInt(stream);
                        scoreNames[row] = "";
                        for (int index = 0; index < 8; index++) {
                            scoreNames[row] =
                                    ((new
                                    StringBuffer().append(scoreNames[row])).append((char) ResourceFile.readByte(stream))).toString();
                        }
                    }
                } catch (InvalidRecordIDException exception) {
                    System.err.println("ERROR: failed to find the record");
                    enumeration.reset();
                    return false;
                }
            }
        } catch (Exception exception) {
            System.err.println(("ERROR: failed writing/loading RMS ") + exception);
            return false;
        } finally {
            // The store is closed on every return, the early error ones included.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception exception) {
                System.err.println("ERROR: failed closing RMS");
            }
        }
        return true;
    }

    public static void log(String message) {
        System.out.println(message);
    }

   /**
    * Vibrates for 500 ms when vibration is on and the player is not only spectating.
    */
   public static void vibrate() {
        if (vibrateOn && !race.spectating) {
            Display.getDisplay(CMIDlet.instance).vibrate(500);
        }
    }

    
    /**
     * Draws the left text near the bottom-left corner and the right text near the bottom-right
     * corner.
     */
    private static void drawFooter(String left, String right) {
        smallFont.drawText((graphics), left, 2, 318, 4);
        smallFont.drawText((graphics), right, 238, 318, 6);
    }

   /**
    * Tells whether score belongs in the ten-row table; an empty row (score 0) always takes it.
    */
   private boolean qualifiesForScore(int score) {
        for (int row = 0; row < 10; row++) {
            // A score qualifies where insertScore would place it: at an entry that is not higher,
            // or at an empty one.
            if (scores[row] <= score || scores[row] == 0) {
                return true;
            }
        }
       return false;
    }

   /**
    * Puts score at the first row holding a lower, equal or zero score, moving the rows below down
    * by one and dropping the last. Inserting 35 into 50, 40, 30 puts it at row 2 and moves 30 to
    * row 3. A score that fits nowhere changes nothing.
    */
   private void insertScore(int score, String name) {
        for (int row = 0; row < 10; row++) {
            if (scores[row] > score && scores[row] != 0) {
                continue;
            }
            for (int below = 9; below > row; below--) {
                scores[below] = scores[below - 1];
                scoreNames[below] = scoreNames[below - 1];
            }
            scores[row] = score;
            scoreNames[row] = name;
            break;
        }
    }

   /**
    * Default high scores: values from strings 222 to 231 and names from strings 212 to 221.
    */
   private void loadScoreTable() {
        for (int row = 0; row < 10; row++) {
            scores[row] = Integer.parseInt(strings[222 + row]);
            scoreNames[row] = strings[212 + row];
        }
    }

    /**
     * Prepares a 2-lap qualifying run, while laps keeps the distance of the race that follows.
     */
    private static void setUpQualifying(int laps) {
        selectedLaps = laps;
        RaceScreen.lapsToWin = 2;
        qualifying = true;
        RaceScreen.withOpponents = false;
    }

   /**
    * Called after a race: counts it for the track and adds championship points, then outside
    * practice builds the finish order and times around the player, and in the championship updates
    * AI points and standings before saving.
    */
   public final void recordRaceResults() {
        trackRaces[currentTrack]++;
        if (gameMode == 3) {
            // Championship points: places 1 to 8 score 10, 8, 6, 5, 4, 3, 2, 1. race.position
            // holds the player's place here.
            switch (race.position) {
                case 1:
                    points += 10;
                    trackWins[currentTrack]++;
                    break;
                case 2:
                    points +=8;
                    break;
                case 3:
                    points += 6;
                    break;
                case 4:
                    points += 5;
                    break;
                case 5:
                    points += 4;
                    break;
                case 6:
                    points += 3;
                    break;
                case 7:
                    points +=2;
                    break;
                case 8:
                    points++;
                    break;
            }
            // Adds the player's whole running points total to the track's score.
            trackScores[currentTrack] +=points;
            // Progress moves to the next track, except after track 17.
            if (currentTrack + 1 < 18) {
                lastTrack = currentTrack + 1;
            }
        }
       System.out.println("creating results !!!!");
        if (gameMode == 0) {
            // Practice stops here, without saving.
            return;
        }
        try {
           // The player's place is race.position - 1, with a value of 1 or more expected. The try
           // block catches an out-of-range index.
           int playerPosition = race.position - 1;
           finishOrder[playerPosition] =  - 1;
           finishTimes[playerPosition] = race.totalTime;
           // drivers lists the 22 AI cars in finishing order without the player. Dead cars fill it
           // from the end backwards, and freeSlots counts the places still free at the front.
           int[] drivers = new int[22];
            for (int slot = 0; slot < 22; slot++) {
               drivers[slot] =  - 1;
            }
            int freeSlots = 22;
            for (int car = 0; car < 22; car++) {
                if (race.cars[car].dead) {
                   drivers[freeSlots - 1] = car;
                   freeSlots--;
                }
            }
            //fill the remaining places with distinct random drivers
            for (int slot = 0; slot < freeSlots;slot++) {
               // The first three places are drawn from drivers 0 to 2 and the rest from all 22. If
               // another entry already holds the drawn driver, slot is lowered so the same place
               // is drawn again.
               if(slot < 3)
                drivers[slot] = ResourceFile.randomBelow(3);
               else
                drivers[slot] = ResourceFile.randomBelow(22);
               for (int other = 0; other < 22; other++) {
                   if (drivers[other] ==
                           drivers[slot] && slot != other) {
                      slot--;
                       break;
                   }
               }
            }
           long playerTime = finishTimes[playerPosition];
            // Places before the player go straight into finishOrder, and the rest go one place
            // further to leave the player's place free: with the player 3rd (index 2), drivers[2]
            // becomes finishOrder[3]. Times differ from the player's by randomRange with bounds
            // that grow 1000 ms per place, so drivers[0] uses 2000 and 1000.
            for (int slot = 0; slot < 22; slot++) {
                System.out.println(((new
                        StringBuffer().append("").append(race.cars[slot].distance)).toString()));
                 if (slot < playerPosition) {
                    finishOrder[slot] =
                            drivers[slot];
                    finishTimes[slot] = (playerTime - ResourceFile.randomRange((playerPosition - slot) * 1000,
                            (playerPosition - slot - 1) * 1000));
                } else {
                    finishOrder[slot + 1] = drivers[slot];
                    finishTimes[slot + 1] = (playerTime + ResourceFile.randomRange((slot - playerPosition + 1) * 1000,
                            (slot - playerPosition) * 1000));
                }
            }
            // Dead cars were placed last, so one time per dead driver is set to -1 from place 23
            // backwards, which puts the no-time marks on their places.
            int lastSlot = 22;
            for (int position = 0;
                    position < finishOrder.length;
                    position++) {
                if (finishOrder[position] != -1 && race.cars[finishOrder[position]].dead) {
                    finishTimes[lastSlot] = -1L;
                    lastSlot--;
                }
            }
            if (gameMode == 3) {
                // AI drivers earn the same 10, 8, 6, 5, 4, 3, 2, 1 scale for places 1 to 8; the
                // player was scored above and dead cars get nothing.
                for (int position = 0;
                        position < 23;
                        position++) {
                    int driver;
                    if ((driver = finishOrder[position]) != -1
                            && !race.cars[driver].dead) {
                        switch (position) {
                            case 0:
                                driverPoints[driver] +=10;
                                break;
                            case 1:
                                driverPoints[driver] +=8;
                                break;
                            case 2:
                                driverPoints[driver] +=6;
                                break;
                            case 3:
                                driverPoints[driver] +=5;
                                break;
                            case 4:
                                driverPoints[driver] +=4;
                                break;
                            case 5:
                                driverPoints[driver] +=3;
                                break;
                            case 6:
                                driverPoints[driver] +=2;
                                break;
                            case 7:
                                driverPoints[driver]++;
                                break;
                        }
                    }
                }
                // rankOrder starts with drivers 0 to 21 and the player (-1) last. Each entry is
                // compared with every entry above it and swapped when it has more points; equal
                // points never swap.
                for (int rank = 0; rank < 22; rank++) {
                    rankOrder[rank] = rank;
                }
               rankOrder[22] =  - 1;
                //order the standings by points, the player (-1) included
                for (int rank = 1; rank < 23; rank++) {
                    int rankPoints;
                    if (rankOrder[rank] == -1) {
                       rankPoints = points;
                    } else {
                       rankPoints = driverPoints[rankOrder[rank]];
                    }
                    for (int above = 0; above < rank; above++) {
                        int abovePoints;
                        if (rankOrder[above] == -1) {
                           abovePoints = points;
                        } else {
                           abovePoints = driverPoints[rankOrder[above]];
                        }
                        if (rankPoints > abovePoints) {
                           int swap = rankOrder[above];
                           rankOrder[above] = rankOrder[rank];
                           rankOrder[rank] = swap;
                        }
                    }
                }
                for (int rank = 0; rank < 23; rank++) {
                    if (rankOrder[rank] == -1) {
                       // championshipPlace becomes the player's 0-based standing, which the level
                       // screen uses.
                       championshipPlace = rank;
                        break;
                    }
                }
            }
        } catch (Exception exception) {
           System.out.println(((new StringBuffer().append("exceptie rezultate ")).append(exception.toString())).toString());
        }
        // Saves after every race except in practice.
        saveOrLoadRecords(true);
    }
}
