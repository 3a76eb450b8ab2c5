/*
 * Runs the whole game on one full-screen Nokia canvas. The constructor starts a thread whose run
 * method first builds everything in loadSounds, then loops a state machine keyed on screenState
 * that updates fields and repaints at a fixed frame period. Key callbacks on the UI thread change
 * the same fields, mostly by setting screenState, menuPage, menuSelection and the steering flags.
 * In a race the loop walks four-short records in stageData that spawn gates, pickups, bends, zones
 * and a rival car, and paint draws the road row by row from perspective tables before the sprites
 * and HUD. Images are read from one packed resource, one entry per loading frame, and progress and
 * options are kept in a nine-byte RecordStore record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can hand the game loop to its own thread. paint and the
 * key callbacks run on the UI thread and use the same fields with no synchronized blocks; the
 * painting flag only keeps paint from re-entering itself.
 */
public class RaceCanvas extends FullCanvas implements Runnable {
    /**
     * Car sprites indexed as [carSet][profile][animation frame]. The profile index is laneTarget
     * (0..2), so the car picture follows the road profile. The five frames come from
     * /cars{set}{profile}{frame}.png, loaded at loading steps 6 to 10.
     */
    static Image[][][] carImages = new Image[2][3][5];
    /**
     * One city skyline per level (index currentLevel - 1). During a race each is drawn twice, 176
     * pixels apart, so the scrolling picture wraps without a gap.
     */
    static Image[] villeImages = new Image[4];
    /**
     * Drawn on the title screen in place of a sprite cell while startOption is 3, the entry that
     * opens the model-selection screen.
     */
    static Image phoneImage = null;
    static boolean soundReady = false;
    /**
     * Selects the key layout and control texts (0..4). 127 is written by loadSettings when no
     * record exists and marks that no model has been chosen; 5 makes detectPlatform probe the
     * device.
     */
    static int modelIndex = 0;
    /**
     * Set only by detectPlatform (0..4). loadStrings reads it to choose sound gains.
     */
    static int platformKind = 0;
    /**
     * Set when loading ends with no model chosen, so that confirming on the model screen loads the
     * strings and plays title sound 9 as a normal load would.
     */
    static boolean pendingReset = false;
    static boolean alarmOn = false;
    static boolean brakeSoundOn = false;
    /**
     * The images.dat stream stays open across the 48 loading frames because loadImage reads each
     * entry's bytes from it in index order. It is closed at step 47.
     */
    static InputStream dataStream;
    static RaceCanvas instance = null;
    /**
     * Set by the arcade menu entry so the track-select step re-centres its slide animation once
     * (pixelX 0, pixelY 88) and then clears it.
     */
    static boolean startRequested = false;
    /**
     * Set by menus that start a race. The next race step then calls restartRace before updating,
     * so resetting happens on the game thread.
     */
    static boolean restartRequested = false;
    public Graphics graphics = null;
    public SpeedDevils midlet = null;
    /**
     * Proportional, bold, medium font (MIDP face 64, style 1, size 0), set on every paint.
     */
    static Font font = Font.getFont(64, 1, 0);
    /**
     * Missile age thresholds in frames. Each frame missileStep counts how many have passed, 0 to
     * 3, which picks both the missile sprite cell and the hit tolerance.
     */
    static int[] hitSteps = {2, 6, 11};
    /**
     * Extra sideways hit tolerance, read as hitOffsets[3 - missileStep]. A fresh missile (step 0)
     * gets 8 pixels; one older than 11 frames (step 3) gets 4.
     */
    static int[] hitOffsets = {4, 5, 6, 8};
    /**
     * overlayTop, fillBase, fillHeight, sideCounter and the stored edges carry the drawing of the
     * zone between clipBottom and clipTop from frame to frame. All of them are reset once neither
     * view of the zone is visible.
     */
    static int overlayTop = 0;
    static int fillBase = 0;
    static int fillHeight = 0;
    static int sideCounter = 0;
    static int edgeLeft = 0;
    static int edgeRight = 0;
    static boolean edgeStored = false;
    /**
     * sirenOn and skidOn record that looped sound 0 (turbo) or 5 (skid) is running.
     * playSoundLooped clears both, because starting any sound stops the others.
     */
    static boolean sirenOn = false;
    static boolean skidOn = false;
    public Random random = null;
    public Rider player = null;
    public Racer[] racers = null;
    public Racer rival = null;
    /**
     * Counts rival spawns. When the count is a multiple of 3 the rival uses the plain sprite 0
     * instead of a colour variant, and side pushes against it in checkCollision are scaled
     * differently.
     */
    static int rivalCount;
    /**
     * Colour variant 0..5 for the rival, drawn with sprite 42 + rivalColor. It is re-rolled only
     * for spawns whose count is not a multiple of 3.
     */
    static int rivalColor;
    /**
     * Set for the length of paint. A paint call that arrives while another is still drawing
     * returns at once.
     */
    public boolean painting;
    /**
     * Background colour per level, indexed currentLevel - 1. Used for the race intro fill, the sky
     * area above the horizon, and the track-select screen.
     */
    public int[] bgColors = null;
    /**
     * 1 when sound is on, 0 when off. It is toggled as 1 - soundOn and saved in byte 0 of the
     * record.
     */
    public static short soundOn = 1;
    /**
     * While true, CONTINUE CAREER behaves like NEW CAREER. It becomes false once the player leaves
     * the welcome page (menuPage -1).
     */
    public static boolean hasSave = true;
    /**
     * True only after loadSettings had to create the record. It routes the first career briefing
     * through the help screen before racing.
     */
    public boolean firstRun = false;
    /**
     * Career stage 0..8. It is incremented on each career win, so 9 means the final stage was won.
     * saveSettings stores 0 for any value above 8.
     */
    public short stage = 0;
    public boolean careerMode = false;
    /**
     * Highest arcade level the player may pick (1..5). Winning the highest unlocked level raises
     * it, and loadSettings clamps it to 5.
     */
    public short maxUnlocked = 1;
    public short money = 100;
    /**
     * upgradeBought records the $1600 purchase. upgradeLevel then toggles which car is in use, and
     * carSet mirrors it.
     */
    public short upgradeBought = 0;
    public short upgradeLevel = 0;
    /**
     * Screen states: 0 title, 1 race, 2 pause, 3 exit, 4 loading, 5 lost, 6 won, 7 menus, 8 track
     * select, 9 career congratulations, 10 help, 11 stats, 12 while sounds load, 13 single flash
     * screen, 14 credits, 15 model select.
     */
    public short screenState;
    /**
     * Set to 1 by the brake key and cleared on its release. The race step also sets it when time
     * runs out, to brake the car to a stop.
     */
    public short fireHeld;
    public short leftKey;
    public short rightKey;
    public short leftHold;
    public short rightHold;
    /**
     * Toggled every second painted frame while steering or accelerating without turbo. It picks
     * which 8-pixel row of sprite 39 is drawn below the car.
     */
    public short blinkOn = 0;
    public short blinkCounter = 0;
    public long leftPressTime = 0L;
    public long rightPressTime = 0L;
    /**
     * Sub-page of the menu screen (state 7), plus page indices on the help and congratulations
     * screens. -1 is the career welcome page.
     */
    public short menuPage;
    /**
     * Title-screen choice 0..4, wrapping both ways: 0 menus, 1 help, 2 credits, 3 model select, 4
     * exit.
     */
    public short startOption;
    /**
     * Phase 0..63 into sinTable, advanced each frame to bob title arrows, track-select arrows and
     * the win-screen letters.
     */
    public short ticker;
    public short scrollOffset;
    public short menuMax;
    public short messageShown;
    public short messageCount;
    public long menuTimestamp = 0L;
    /**
     * pixelX and pixelY are shared animation values whose meaning depends on screenState. On panel
     * screens they are the growing panel width and height, which reach 166 and 182 before the text
     * appears.
     */
    public int pixelX;
    public int pixelY;
    /**
     * Highlighted entry on the current screen. The title animation also reuses it as a counter
     * toward 20.
     */
    public int menuSelection;
    public int transitionPhase;
    public int transitionTimer;
    /**
     * Slide position of the two title halves. It starts at -55 and grows by 5 per frame to 105, at
     * which point the title is fully built.
     */
    public int roadShift;
    public String difficultyName = "0";
    public String trackName = "0";
    public String lastStageWon = "0";
    /**
     * Sixteen text slots written by the game loop and read by paint. Slots 10..12 hold garage
     * prices. Empty entries are the literal "", which the menu code compares by reference.
     */
    public String[] menuLines;
    /**
     * Start offsets in stageData of tracks 2, 3 and 4, read as stageIndices[currentLevel - 2].
     * Track 1 starts at 0.
     */
    public short[] stageIndices;
    /**
     * rampActive starts a ramp bump. rampFrames then climbs by 2 every other frame to 14, and
     * paint turns it into a bright band and a widened hump on the road.
     */
    public boolean rampActive;
    public int frameCounter;
    /**
     * targetX is the bend strength set by type-50 records. carX eases toward it by speed/2 per
     * frame and drives the road curvature, sky scrolling and skidding.
     */
    public int targetX;
    public int carX;
    public int rampFrames;
    public int roadCenterX;
    public int roadCenterY;
    /**
     * Road tilt in rows. Each paint moves it one step toward a tilt derived from lane-blend
     * progress, positive for profile 0 and negative for profile 2.
     */
    public int wobble = 0;
    public short speedSnapshot;
    public short accelSnapshot;
    public short shotsFired;
    public short carHits;
    public short hitCount;
    /**
     * Sum of speed samples taken every tenth frame. At race end it is turned into the
     * average-speed figure shown on the stats screen.
     */
    public short distanceTravelled;
    /**
     * Cars destroyed this race, drawn as two digits. gameMode 3 in career mode compares it with
     * killsNeeded.
     */
    public static short kills;
    /**
     * Track 1..4. It selects colours, texts, the stageData block and the city image.
     */
    public short currentLevel = 1;
    public short lapCount;
    public short lapTimer;
    public short finishTimer;
    public boolean raceRunning;
    public boolean lapFlash;
    public boolean raceFinished;
    /**
     * 0 while no bomb is active, 1 while the bomb falls onto and sits on the player. With 2, the
     * bomb countdown destroys the rival instead.
     */
    public static short bombState;
    public short bombCooldown;
    public static short bombTimer;
    public static short bombDelay;
    public static int bombFrames = 0;
    public static short bombY;
    public static short bombSpeed;
    public static short bombPhase;
    /**
     * Career winnings per stage in hundreds of dollars. Example: winning stage 1 adds 3 * 100.
     */
    public byte[] stakes = {2, 3, 4, 5, 6, 7, 8, 10};
    public short totalLaps = 3;
    /**
     * Race rules. 0: the clock runs and no time or ammo pickups or rivals appear. 1: extra time
     * pickups spawn regularly. 2: the bomb countdown replaces the clock. 3: kills count toward
     * killsNeeded.
     */
    public short gameMode;
    public int killsNeeded = 10;
    /**
     * Set from rightVisible each paint. While true, steering clamps keep the car between the far
     * road edges, and side pushes leave the rival where it is.
     */
    public boolean nearFinish;
    public boolean leftVisible;
    public boolean rightVisible;
    public boolean crossing;
    /**
     * Frames spent drawing the zone since the last type-10 record. The zone's edge lines are drawn
     * only after 8 frames.
     */
    public short roadFrames;
    public short idleCounter;
    public boolean extraFlag;
    /**
     * Last contact type this frame, -1 for none. handleRacerHit and checkCollision set it, and the
     * race step resets it before checkCollision.
     */
    public short hitType;
    /**
     * Frames during which pickup contacts are ignored after one is taken, and during which gate
     * time bonuses are blocked. Both count down only while the race runs and floor at 0.
     */
    public short eventCooldown;
    public short shotCooldown;
    /**
     * turboFrames counts turbo frames, and flashTimer rises by 1 every second turbo frame. Turbo
     * ends when flashTimer passes 32, about 66 frames.
     */
    public short turboFrames;
    public short flashTimer;
    public static boolean showTurbo;
    public static boolean turboOn;
    public static boolean hintShown;
    public static boolean turboCooling;
    /**
     * Reset whenever turbo starts or stops. Its parity shakes the car and the turbo sprite by one
     * pixel in alternate painted frames.
     */
    int pitFrame;
    /**
     * Frames left to show hint text 0 (turbo) after the first turbo pickup. messageTimer2 does the
     * same for hint 1 after the first ammo pickup.
     */
    int messageTimer;
    static int ammoBonus = 0;
    static int bonusFlag = 0;
    int messageTimer2;
    boolean cueShown;
    /**
     * When true, the menu screen draws two panels, one for the garage list and one for the money
     * line.
     */
    boolean splitPanel = false;
    /**
     * When bounceActive, bounce alternates 0 and 3 while the car moves. At race start bounce is 72
     * and falls by 3 per painted intro frame, so the car drops into place.
     */
    public boolean bounceActive;
    public short bounce;
    /**
     * Remaining time in frames. The clock shows timeLeft >> 4, so 640 displays 40.
     */
    public short timeLeft;
    public short timeDisplay;
    public String scoreText = "0";
    /**
     * Arcade ammo and turbo state saved when entering career mode and restored by BACK on the
     * career hub.
     */
    public short savedLives = 0;
    public boolean savedTurbo = false;
    /**
     * Missile state. missileY counts up from the player's row toward 0, missileX is the screen x,
     * and missileLastX tracks the player's sideways motion so the missile drifts with it.
     */
    public short missileFrames;
    public short hudShake;
    public short ammo;
    public short missileX;
    public short missileY;
    public short missileStep;
    public short missileLastX;
    public short shotLane;
    public boolean missileFlying;
    /**
     * spawnTimer counts down to the next rival spawn and spawnDelay to the next timed pickup in
     * gameMode 1. Both fall only at speeds of 30 and above.
     */
    public short spawnTimer;
    public short spawnDelay;
    public short randomLane;
    /**
     * Race frame counter. It starts at 20 after resetRace, the intro slide ends at 52, and the
     * race starts at 64.
     */
    public short frame;
    public short frameParity;
    /**
     * Next image entry to load, 0..48. It also sets the width of the loading bar.
     */
    public short loadIndex;
    public short stageOffset;
    public short blinkFrame = 0;
    public int spriteX;
    public int spriteY;
    public int spriteType;
    /**
     * Needle angle index for the speedometer, 55 - speed clamped to 0..48.
     */
    public int hudIndex;
    /**
     * Offset of the scrolling checkerboard behind menu panels. It cycles 0 down to -15.
     */
    public int fillOffset;
    public int sceneOffset;
    /**
     * Set to 1 by a gate time bonus and advanced each frame until it passes 20. The bonus sprite
     * flashes while it is above 2.
     */
    public int bonusFlash;
    public String speedText = "0";
    public short flashFrame = 0;
    public short menuMode = 0;
    public short levelOffset;
    /**
     * Distance progress through the current stageData record. It is compared with the record's
     * fourth short and reset each time a record is spawned.
     */
    public short nitroPhase;
    /**
     * When true, the next race step spawns the record at levelOffset and clears the flag.
     */
    public boolean spawnReady;
    public short xOffset = (short) ((getWidth() - 176) / 2);
    /**
     * Car choice 0 or 1. Base top speed is 39 or 47 and turbo top speed 69 or 83.
     */
    public short carSet = 0;
    /**
     * Sine of (index / 64) of a full turn, scaled by 100. Index 16 gives 100 and index 48 gives
     * -100.
     */
    public short[] sinTable = {
            0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100,
            100, 100, 98, 96, 92, 88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10,
            0, -10, -20, -29, -38, -47, -56, -63, -71, -77, -83, -88, -92, -96, -98, -100,
            -100, -100, -98, -96, -92, -88, -83, -77, -71, -63, -56, -47, -38, -29, -20, -10};
    /**
     * Cosine with the same 64-step scale, so cosTable[i] equals sinTable[(i + 16) % 64].
     */
    public short[] cosTable = {
            100, 100, 98, 96, 92, 88, 83, 77, 71, 63, 56, 47, 38, 29, 20, 10,
            0, -10, -20, -29, -38, -47, -56, -63, -71, -77, -83, -88, -92, -96, -98, -100,
            -100, -100, -98, -96, -92, -88, -83, -77, -71, -63, -56, -47, -38, -29, -20, -10,
            0, 10, 20, 29, 38, 47, 56, 63, 71, 77, 83, 88, 92, 96, 98, 100};
    /**
     * Road scroll phase, advanced by speed/2 per paint modulo twice the number of tile rows. The
     * remainder picks the tile row, and whether it lies in the upper half swaps the stripe
     * colours.
     */
    public int roadPhase;
    /**
     * laneTarget is the profile (0..2) being blended toward, and laneCurrent the one being left.
     * laneProgress runs 0 to 100 times the base top speed while the blend runs.
     */
    public int laneTarget;
    public int laneCurrent;
    public int laneProgress;
    /**
     * Three vertical road profiles built with curveValue. laneX holds the blended one, and
     * laneX[0] plus 140 gives the screen row of the far road.
     */
    public int[][] laneOffsets;
    /**
     * Roadside sprite cells per band index 0..4. drawRoadBands reads bandWidths as the source x,
     * bandHeights as the cell width and bandOffsets as the cell height. The second set is for
     * sprite 37.
     */
    public int[] bandWidths = {0, 6, 18, 37, 61};
    public int[] bandHeights = {5, 10, 15, 21, 31};
    public int[] bandOffsets = {13, 25, 40, 52, 84};
    public int[] bandWidths2 = {0, 6, 18, 37, 61};
    public int[] bandHeights2 = {6, 12, 19, 24, 33};
    public int[] bandOffsets2 = {11, 23, 40, 53, 84};
    /**
     * laneX is the blended profile, laneSpans the left road edge x for each of the 100 rows,
     * laneWidths the blended road width per row, and laneSpansBase the three width tables being
     * blended.
     */
    public int[] laneX;
    public int[] laneSpans;
    public int[] laneWidths;
    public int[][] laneSpansBase;
    /**
     * Horizontal scroll of the sky strip and of the city image, each kept in 0..175.
     */
    public int skyPhase;
    public int skyOffset;
    /**
     * Row range of the zone set by type-10 records. Rows from clipBottom to clipTop are drawn
     * dark, and both bounds move down by speed/15 each paint. resetRace sets both to 500, past
     * every row.
     */
    public static int clipTop;
    public static int clipBottom;
    public boolean clipChanged;
    public short[] pixelBuffer;
    public short[][] tileRows;
    public int[] rowShades = {};
    /**
     * RGB triples. Index 0 fills zone rows, 1 is used for edge markings and the bump crest, 2 +
     * rowColor and 3 + rowColor for ground stripes, 4 and 5 for road stripes, and 10 for the band
     * before a bump.
     */
    public int[][] palette = {{30, 30, 30}, {255, 255, 255}, {72, 160, 64}, {56, 136, 48}, {112, 112, 112}, {128, 128, 128}, {216, 176, 112},
            {200, 156, 96}, {80, 72, 96}, {64, 56, 80}, {255, 208, 0}, {240, 224, 160}, {224, 204, 136}};
    /**
     * 48 animation rows of 12 run lengths each. Runs alternate between two colours, and the
     * stepping values across rows make the stripes appear to flow toward the viewer.
     */
    public static char[][] roadTiles = {
            {1, 2, 3, 4, 4, 5, 7, 10, 13, 19, 33, 9},
            {1, 2, 3, 4, 4, 5, 7, 10, 13, 20, 32, 9},
            {1, 2, 3, 4, 4, 6, 7, 9, 13, 20, 33, 8},
            {1, 2, 3, 4, 4, 6, 7, 9, 13, 21, 33, 7},
            {1, 2, 3, 4, 4, 6, 7, 9, 14, 20, 34, 6},
            {1, 2, 3, 4, 4, 6, 7, 10, 13, 21, 34, 5},
            {1, 2, 3, 4, 4, 6, 7, 10, 14, 20, 35, 4},
            {1, 2, 3, 4, 5, 5, 7, 10, 14, 21, 35, 3},
            {1, 2, 4, 3, 5, 5, 8, 9, 14, 21, 36, 2},
            {1, 3, 3, 3, 5, 5, 8, 10, 14, 21, 36, 1},
            {1, 3, 3, 3, 5, 6, 7, 10, 14, 21, 37, 30},
            {1, 3, 3, 3, 5, 6, 7, 10, 14, 22, 36, 30},
            {1, 3, 3, 4, 4, 6, 7, 10, 15, 22, 35, 30},
            {1, 3, 3, 4, 4, 6, 7, 11, 14, 22, 35, 30},
            {1, 3, 3, 4, 4, 6, 8, 10, 14, 23, 34, 30},
            {1, 3, 3, 4, 4, 6, 8, 10, 15, 22, 34, 30},
            {1, 3, 3, 4, 5, 5, 8, 10, 15, 23, 33, 30},
            {1, 3, 3, 4, 5, 6, 7, 11, 14, 23, 33, 30},
            {1, 3, 3, 4, 5, 6, 7, 11, 15, 23, 32, 30},
            {1, 3, 3, 4, 5, 6, 8, 10, 15, 24, 31, 30},
            {1, 3, 3, 4, 5, 6, 8, 10, 16, 23, 31, 30},
            {2, 2, 3, 4, 5, 6, 8, 11, 15, 24, 30, 30},
            {2, 2, 3, 4, 5, 6, 8, 11, 15, 25, 29, 30},
            {2, 2, 4, 3, 5, 6, 8, 11, 16, 24, 29, 30},
            {2, 2, 4, 4, 4, 7, 8, 10, 16, 25, 28, 30},
            {2, 2, 4, 4, 4, 7, 8, 11, 16, 25, 27, 30},
            {2, 3, 3, 4, 5, 6, 8, 11, 16, 25, 27, 30},
            {2, 3, 3, 4, 5, 6, 8, 11, 16, 26, 26, 30},
            {2, 3, 3, 4, 5, 6, 8, 12, 16, 26, 25, 30},
            {2, 3, 3, 4, 5, 6, 8, 12, 16, 26, 25, 30},
            {2, 3, 3, 4, 5, 6, 9, 11, 17, 26, 24, 30},
            {2, 3, 3, 4, 5, 7, 8, 11, 17, 27, 23, 30},
            {2, 3, 3, 4, 5, 7, 8, 12, 17, 27, 22, 30},
            {2, 3, 3, 4, 5, 7, 8, 12, 17, 27, 22, 30},
            {2, 3, 3, 4, 6, 6, 8, 12, 17, 28, 21, 30},
            {2, 3, 3, 5, 5, 6, 9, 11, 18, 28, 20, 30},
            {2, 3, 4, 4, 5, 6, 9, 12, 17, 29, 19, 30},
            {2, 3, 4, 4, 5, 6, 9, 12, 18, 28, 19, 30},
            {2, 3, 4, 4, 5, 7, 8, 12, 18, 29, 18, 30},
            {3, 2, 4, 4, 5, 7, 9, 12, 18, 29, 17, 30},
            {3, 2, 4, 4, 5, 7, 9, 12, 18, 30, 16, 30},
            {3, 2, 4, 4, 5, 7, 9, 12, 19, 29, 16, 30},
            {3, 3, 3, 4, 6, 6, 9, 13, 18, 30, 15, 30},
            {3, 3, 3, 4, 6, 6, 9, 13, 19, 30, 14, 30},
            {3, 3, 3, 4, 6, 7, 9, 12, 19, 31, 13, 30},
            {3, 3, 3, 5, 5, 7, 9, 13, 19, 31, 12, 30},
            {3, 3, 3, 5, 5, 7, 9, 13, 19, 32, 11, 30},
            {3, 3, 3, 5, 5, 7, 9, 13, 19, 33, 10, 30}};
    // tracks 1..4, records {type, a, b, distance}; each track's block ends with a -1 record
    private static final short[] stageData = {
            5, 50, 0, 30,  50, 0, 1, 50,  1, 50, 0, 40,  4, 40, 0, 40,  0, 10, 0, 40,
            5, 30, 0, 30,  50, 400, 1, 60,  100, 0, 0, 40,  4, 60, 0, 70,  5, 70, 0, 20,
            10, 40, 0, 80,  50, -400, 0, 50,  3, 40, 0, 50,  5, 10, 0, 80,  50, 0, 2, 120,
            5, 50, 0, 80,  6, 0, 0, 60,  0, 11, 0, 60,  -1, 0, 0, 0,
            50, 0, 1, 30,  5, 50, 0, 40,  10, 30, 0, 70,  50, 500, 0, 50,  1, 40, 0, 40,
            0, 3, 0, 50,  50, -500, 2, 60,  100, 0, 0, 30,  3, 60, 0, 40,  50, 300, 1, 40,
            4, 35, 0, 40,  6, 0, 0, 30,  50, 0, 1, 30,  0, 4, 0, 60,  -1, 0, 0, 0,
            5, 40, 0, 30,  50, 0, 1, 50,  1, 60, 0, 50,  50, -600, 1, 70,  5, 70, 0, 40,
            100, 0, 0, 40,  4, 40, 0, 40,  50, 600, 0, 40,  0, 10, 0, 40,  5, 20, 0, 60,
            3, 50, 0, 80,  50, 0, 2, 60,  5, 30, 0, 20,  10, 40, 0, 80,  4, 50, 0, 100,
            5, 60, 0, 60,  6, 0, 0, 80,  0, 11, 0, 60,  -1, 0, 0, 0,
            5, 40, 0, 30,  50, 0, 1, 40,  50, 800, 1, 40,  1, 50, 0, 40,  0, 10, 0, 50,
            5, 70, 0, 30,  100, 0, 0, 40,  4, 30, 0, 60,  50, -800, 2, 70,  5, 50, 0, 40,
            4, 60, 0, 60,  50, 0, 1, 60,  0, 10, 0, 40,  5, 20, 0, 20,  10, 40, 0, 80,
            50, 400, 0, 100,  5, 60, 0, 40,  3, 40, 0, 80,  4, 50, 0, 80,  5, 30, 0, 50,
            6, 0, 0, 50,  50, 0, 1, 50,  0, 11, 0, 50,  -1, 0, 0, 0};
    /**
     * Career texts: four story lines and three title and result lines per stage. Titles and
     * results are offset by 3 because entries 0..2 are the arcade texts.
     */
    private static String[] stageTitles;
    private static String[] stageStories;
    private static String[] helpTexts;
    private static String[] resultTexts;
    private static String[] hintTexts;
    private static String[] creditLines;
    /**
     * imageCount entries are listed in the images.dat header. imageSizes[i] is the byte length of
     * entry i, read sequentially by loadImage.
     */
    static int imageCount;
    static int[] imageSizes;
    /**
     * Sound objects and their raw bytes, both filled from music.bin. Indices are fixed: for
     * example 9 plays on the title screen and 10 on a win.
     */
    public static Sound[] sounds = null;
    public static byte[][] soundData = null;
    public static int soundCount = 0;
    /**
     * Stays false until the first loading step has run, so paint draws nothing before images begin
     * to exist.
     */
    public boolean renderReady = false;
    /**
     * Set when time runs out while the car still moves, so the brake is held. The next race step
     * clears it along with fireHeld.
     */
    public boolean resetPending = false;
    /**
     * Frames until pickupValue is added to timeLeft. It is added exactly when the count hits 0,
     * after which the count goes negative and stays inert.
     */
    short pickup = 0;
    int pickupValue = 0;
    /**
     * Frame timing. frameStart is the start time of the current frame, and frameElapsed sums the
     * time between frames until it reaches a second, at which point fps is recomputed.
     */
    static long frameStart = System.currentTimeMillis() - 100L;
    static long frameElapsed = 0L;
    static long frameIndex = 0L;
    static long frameIndexStart = 0L;
    static long fps = 0L;
    /**
     * Vertical slide of the race scene during the intro, frame * 4 up to 208. Drawing subtracts it
     * from 208, so the scene rises into place.
     */
    static int stripOffset = 0;
    /**
     * While true the game loop only spins. showNotify and resumeGame clear it; pauseGame and
     * releaseResources set it.
     */
    static boolean visible = true;
    /**
     * Makes the game loop exit so the midlet is destroyed.
     */
    static boolean disposed = false;
    int sceneCounter = 0;
    /**
     * Extra horizontal shift of road and sprites while skidding. It grows with bend strength and
     * decays by 1 per frame once the skid ends.
     */
    static int roadSway = 0;
    /**
     * Per-row scratch values used while paint draws the road and zone. They hold no state between
     * frames.
     */
    int roadRow = 0;
    int tileIndex;
    int viewX;
    int rowX;
    int rowEnd;
    int rowLeft;
    int rowRight;
    int rowIndex = 0;
    int highlightStart;
    int highlightEnd;
    int farEdgeY;
    int highlightY2;
    int rowTop;
    int rowWidth;
    int rowHalf;
    int rowBand;
    int rowBytes;
    int rowColorIdx;
    int rowColor;
    int spriteXSave;
    int spriteYSave;
    static long lastTime = -1L;
    /**
     * Set by drawRoadBands from the stripe parity. It selects which alternate stripes carry
     * roadside sprites.
     */
    static boolean farSide = true;
    /**
     * Lap and record offset of the last gate contact, so each gate counts once per lap.
     */
    static int lastHitLap = 0;
    static int lastHitOffset = 0;
    /**
     * Last race key pressed and whether it is still down. A new press first releases the stored
     * key, so only one steering or action key is active at a time.
     */
    static int keyAccum = 0;
    static boolean keyHeld = false;
    /**
     * 48 image slots filled by loadImage at matching indices. Slots 42..47 are six palette
     * variants of one image.
     */
    private static Image[] spriteImages = new Image[48];
    /**
     * Width and height of each sprite image, used to clamp source rectangles and to place flipped
     * draws.
     */
    private static int[][] spriteSizes = new int[48][2];
    /**
     * Source rectangles {x, y, width, height} of the rival car for each distance scale (speedIndex
     * 0..5), from nearest and largest to farthest.
     */
    private static int[][] carSpriteRects = {{0, 0, 46, 32}, {46, 0, 42, 29}, {88, 0, 32, 22}, {120, 0, 26, 18}, {146, 0, 18, 13}, {164, 0, 10, 7}};
    private static int[][] carSpriteRects2 = {{0, 0, 46, 32}, {46, 0, 42, 29}, {88, 0, 32, 22}, {120, 0, 26, 18}, {146, 0, 18, 13}, {164, 0, 10, 7}};
    /**
     * Sky strip as palette indices (stripBytes), as 444 pixels (stripPixels) and as palettes
     * (stripPalettes[level][colour]). applyPalette combines them into sprite 40.
     */
    private static int stripWidth = 0;
    private static int stripHeight = 0;
    private static int stripRows = 0;
    private static int stripCols = 0;
    private static byte[] stripBytes = null;
    private static short[] stripPixels = null;
    private static short[][] stripPalettes = null;
    private static byte fxIndex = 0;

    /**
     * The constructor only registers the canvas, shows it and starts the thread. All loading
     * happens on that thread in loadSounds, before the loop.
     */
    RaceCanvas(SpeedDevils speedDevils) {
        instance = this;
        midlet = speedDevils;
        visible = true;
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Plays sound i once, with the same stopping rules as playSoundLooped.
     */
    static final void playSound(int i) {
        playSoundLooped(i, 1);
    }

    /**
     * Stops every sound in state 0 (playing in the Nokia Sound API) before starting the new one,
     * so at most one sound plays. Callers pass 100 loops for the skid and turbo loops.
     */
    static final void playSoundLooped(int i, int loops) {
        for (int j = 0; j < soundCount; j++) {
            if (sounds[j] != null && sounds[j].getState() == 0) {
                sounds[j].stop();
            }
        }
        // Starting any sound stops a running skid or turbo loop, so their flags are cleared.
        // Callers that start a loop set their flag again afterwards.
        if (skidOn || sirenOn) {
            sirenOn = false;
            skidOn = false;
        }
        // Plays nothing when sound is off or the index has no loaded sound.
        if (soundOn != 0 && i >= 0 && i < soundCount && sounds[i] != null) {
            sounds[i].play(loops);
        }
    }

    /**
     * Stops every loaded sound and clears the loop flags. Used by pause, the sound toggle and
     * shutdown.
     */
    private final void stopAll() {
        sirenOn = false;
        skidOn = false;
        for (int i = 0; i < soundCount; i++) {
            if (sounds[i] != null) {
                sounds[i].stop();
            }
        }
    }

    /**
     * Stops one sound, skipping indices that are out of range or not loaded.
     */
    final void stopSound(int i) {
        if (i >= 0 && i < soundCount && sounds[i] != null) {
            sounds[i].stop();
        }
    }

    /**
     * Builds all game state, not just sound. It loads music.bin, creates the racers, fills texts
     * and stage offsets, reads settings, computes road tables, resets the race and opens
     * images.dat, leaving screenState at 4 so the loop begins loading images.
     */
    private final void loadSounds() {
        Runtime.getRuntime().gc();
        // State 12 has no drawing or update step, so the screen stays idle while this runs.
        screenState = 12;
        try {
            InputStream inputstream =
                    getClass().getResourceAsStream("/music.bin");
            // music.bin starts with one count byte, followed by the sounds in order.
            soundCount = inputstream.read();
            soundData = new byte[soundCount][];
            sounds = new Sound[soundCount];
            for (int i = 0; i < soundCount; i++) {
                // Each sound has a 16-bit little-endian length whose top bit picks the format; the
                // lower 15 bits give the byte count. Example: bytes 0x10 0x80 give 0x8010, so the
                // flag is set and the length is 16.
                int j = inputstream.read() + (inputstream.read() << 8);
                boolean flag = (j & 0x8000) != 0;
                j &= 0x7fff;
                soundData[i] = new byte[j];
                for (int k = 0; k < j; k++) {
                    soundData[i][k] = (byte) inputstream.read();
                }

                // Nokia Sound type 5 (WAV) when the flag is set, otherwise type 1 (tone data).
                sounds[i] =
                        new Sound(soundData[i], flag ? 5 : 1);
            }

            inputstream.close();
            inputstream = null;
            Runtime.getRuntime().gc();
        } catch (Exception exception) {
            System.out.println(exception + "");
        }
        // One rival and four pickup or gate slots. A slot in state 2 is free for spawnObject.
        rival = new Racer(this);
        racers = new Racer[4];
        for (int i = 0; i < 4; i++) {
            racers[i] = new Racer(this);
        }

        player = new Rider(this);
        stageStories = new String[36];
        stageTitles = new String[34];
        helpTexts = new String[17];
        creditLines = new String[29];
        resultTexts = new String[30];
        hintTexts = new String[4];
        // Career texts are indexed by stage: stories at stage*4, titles and results at 3 +
        // stage*3. Example: stage 2 uses stories 8..11 and titles 9..11.
        stageStories[0] = "Meet me";
        stageStories[1] = "at Miami";
        stageStories[2] = "my old buddy!";
        stageStories[3] = "Stake: $200";
        stageTitles[3] = "TEMPUS FUGIT";
        stageTitles[4] = "Get time to";
        stageTitles[5] = "finish the race!!";
        resultTexts[3] = "Try again";
        resultTexts[4] = "you lousy";
        resultTexts[5] = "driver!";
        stageStories[4] = "The familia";
        stageStories[5] = "is watchin' you.";
        stageStories[6] = "Impress us!";
        stageStories[7] = "Stake: $300";
        stageTitles[6] = "CRAZY RACE";
        stageTitles[7] = "Run 3 laps and";
        stageTitles[8] = "blast 10 cars";
        resultTexts[6] = "";
        resultTexts[7] = "this to me";
        resultTexts[8] = "again, crapulo!";
        stageStories[8] = "Got caught";
        stageStories[9] = "by alien terrorists";
        stageStories[10] = "in area 51!";
        stageStories[11] = "Stake: $400";
        stageTitles[9] = "BOMB RUN";
        stageTitles[10] = "Keep off";
        stageTitles[11] = "the bomb!";
        resultTexts[9] = "Here lies";
        resultTexts[10] = "our beloved";
        resultTexts[11] = "friend, R.I.P.";
        stageStories[12] = "Cops have";
        stageStories[13] = "spotted you.";
        stageStories[14] = "Get away!";
        stageStories[15] = "Stake: $500";
        stageTitles[12] = "TIME TRIAL";
        stageTitles[13] = "You must escape";
        stageTitles[14] = "in 45 seconds!";
        resultTexts[12] = "Busted!";
        resultTexts[13] = "Good luck in";
        resultTexts[14] = "jail, pretty boy!";
        stageStories[16] = "Don Calzone";
        stageStories[17] = "wanna test";
        stageStories[18] = "your skills!";
        stageStories[19] = "Stake: $600";
        stageTitles[15] = "TEMPUS FUGIT";
        stageTitles[16] = "Get time bonus";
        stageTitles[17] = "to finish race!";
        resultTexts[15] = "Even la";
        resultTexts[16] = "mamma is";
        resultTexts[17] = "faster than U!";
        stageStories[20] = "Outlaw race";
        stageStories[21] = "in Las Vegas.";
        stageStories[22] = "A must!";
        stageStories[23] = "Stake: $700";
        stageTitles[18] = "CRAZY RACE";
        stageTitles[19] = "Run 3 laps and";
        stageTitles[20] = "blast 10 cars";
        resultTexts[18] = "You, fast";
        resultTexts[19] = "and furious?!";
        resultTexts[20] = "No way!!";
        stageStories[24] = "Ready to";
        stageStories[25] = "blast Hollywood";
        stageStories[26] = "stars?";
        stageStories[27] = "Stake: $800";
        stageTitles[21] = "BOMB RUN";
        stageTitles[22] = "Keep off";
        stageTitles[23] = "the bomb!";
        resultTexts[21] = "Once again";
        resultTexts[22] = "B.Wyllis saved";
        resultTexts[23] = "the world...";
        stageStories[28] = "Deliver this";
        stageStories[29] = "parcel bomb";
        stageStories[30] = "to Don Panini.";
        stageStories[31] = "Stake: $1000";
        stageTitles[24] = "TIME TRIAL";
        stageTitles[25] = "You only have";
        stageTitles[26] = "55 seconds!";
        resultTexts[24] = "Tonight you'll";
        resultTexts[25] = "sleep with";
        resultTexts[26] = "the fishes...";
        stageStories[32] = "Apocalypse";
        stageStories[33] = "coming, save";
        stageStories[34] = "your soul!";
        stageStories[35] = "Stake: You!";
        stageTitles[27] = "CRAZY RACE";
        stageTitles[28] = "Run 3 laps and";
        stageTitles[29] = "blast 15 cars";
        resultTexts[27] = "You're on";
        resultTexts[28] = "a highway";
        resultTexts[29] = "to hell!";
        stageTitles[30] = "ARCADE RACE";
        stageTitles[0] = "Finish 3 laps";
        stageTitles[1] = "to unlock";
        stageTitles[2] = "the next level!";
        stageTitles[31] = "Finish 3 laps";
        stageTitles[32] = "to finish";
        stageTitles[33] = "Arcade Mode.";
        resultTexts[0] = "Time's up...";
        resultTexts[1] = "Better luck";
        resultTexts[2] = "next time!";
        helpTexts[0] = "CONTROLS";
        helpTexts[1] = "4,5 : Left";
        helpTexts[2] = "6 : Right";
        helpTexts[3] = "2 : Fire";
        helpTexts[4] = "3 : Turbo";
        helpTexts[5] = "8 : Brake";
        helpTexts[13] = "TIPS";
        helpTexts[14] = "Take the bends";
        helpTexts[15] = "inside to";
        helpTexts[16] = "gain speed.";
        hintTexts[0] = "3 for turbo !";
        hintTexts[1] = "2 to shoot";
        hintTexts[2] = "2 for turbo !";
        hintTexts[3] = "6 to shoot";
        creditLines[0] = "SPEED DEVILS";
        creditLines[1] = "ACME GAMES 2003";
        creditLines[2] = " ";
        creditLines[3] = "PRODUCER";
        creditLines[4] = "JANE DOE";
        creditLines[5] = " ";
        creditLines[6] = "PROGRAMMING";
        creditLines[7] = "JOHN SMITH";
        creditLines[8] = "PAT JONES";
        creditLines[9] = " ";
        creditLines[10] = "GRAPHICS";
        creditLines[11] = "SAM BROWN";
        creditLines[12] = "LEE GREEN";
        creditLines[13] = " ";
        creditLines[14] = "SOUND";
        creditLines[15] = "KIM WHITE";
        creditLines[16] = " ";
        creditLines[17] = "GAME DESIGN";
        creditLines[18] = "ROBIN BLACK";
        creditLines[19] = " ";
        creditLines[20] = "EXECUTIVE PRODUCER";
        creditLines[21] = "CHRIS GRAY";
        creditLines[22] = " ";
        creditLines[23] = "INFO AND SUPPORT";
        creditLines[24] = "";
        creditLines[25] = "SUPPORT@";
        creditLines[26] = "ACMEGAMES.EXAMPLE";
        creditLines[27] = "";
        creditLines[27] = "";
        // Used for rival positions and colours, timed pickup lanes and the help-screen choice
        // after a lost arcade race.
        random = new Random();
        stageIndices = new short[4];
        // menuLines starts as "0" in every slot so no slot is null before a screen fills it.
        menuLines = new String[16];
        for (int i = 0; i < 16; i++) {
            menuLines[i] = "0";
        }

        // each stage block in stageData ends with a -1 marker
        stageOffset = 0;
        while (stageData[stageOffset] != -1) {
            stageOffset += 4;
        }
        stageOffset += 4;
        // Scanning past each -1 marker gives the start of the next track. Track 1 has 18 records
        // plus its marker, 76 shorts, so stageIndices[0] is 76. The last entry ends just past the
        // final marker.
        stageIndices[0] = stageOffset;
        while (stageData[stageOffset] != -1) {
            stageOffset += 4;
        }
        stageOffset += 4;
        stageIndices[1] = stageOffset;
        while (stageData[stageOffset] != -1) {
            stageOffset += 4;
        }
        stageOffset += 4;
        stageIndices[2] = stageOffset;
        while (stageData[stageOffset] != -1) {
            stageOffset += 4;
        }
        stageOffset += 4;
        stageIndices[3] = stageOffset;
        // Must run after stage, money and the other fields have their defaults, because it
        // overwrites them from the stored record.
        loadSettings();
        bgColors = new int[4];
        bgColors[0] = 5292272;
        bgColors[1] = 15761424;
        bgColors[2] = 10506432;
        bgColors[3] = 8417520;
        // Hands the loop to the image-loading state once this method returns.
        screenState = 4;
        laneOffsets = new int[3][100];
        laneX = new int[100];
        laneSpans = new int[100];
        laneWidths = new int[100];
        laneSpansBase = new int[3][100];
        // Both pixelBuffer and tileRows are allocated here; rowShades is empty, so tileRows gets
        // no rows.
        pixelBuffer = new short[17600];
        tileRows = new short[rowShades.length][528];
        for (int i = 0; i < rowShades.length; i++) {
            for (int l = 0; l < 176; l++) {
                tileRows[i][l] = (short) rowShades[i];
            }

        }

        // Profile tables over 100 rows. Width tables run from 50, 25 and 25 at the far row to 400
        // at the near row. Example: laneSpansBase[0] at row 50 is 263, traced in curveValue.
        for (int j = 0; j < 100; j++) {
            laneSpansBase[0][j] = curveValue(50, 300, 400, j);
            laneSpansBase[1][j] = curveValue(25, 187, 400, j);
            laneSpansBase[2][j] = curveValue(25, 85, 400, j);
            // Row values start as profile 1, matching laneTarget = 1 in resetRace.
            laneWidths[j] = laneSpansBase[1][j];
            laneOffsets[0][j] = curveValue(20, 40, 60, j);
            laneOffsets[1][j] = curveValue(0, 40, 80, j);
            laneOffsets[2][j] = curveValue(-10, 60, 99, j);
            laneX[j] = laneOffsets[1][j];
        }

        // resetRace copies profile tables and touches the player and racers, so it must follow
        // their creation above.
        resetRace();
        Runtime.getRuntime().gc();
        try {
            // images.dat header: a count byte, a three-byte total read only to skip it, then a
            // two-byte big-endian size per entry. The image bytes follow in entry order.
            dataStream = "".getClass().getResourceAsStream("/images.dat");
            imageCount = (byte) (dataStream.read() & 0xff);
            int j = 65536 * (dataStream.read() & 0xff) + 256 * (dataStream.read() & 0xff) + (dataStream.read() & 0xff);
            imageSizes = new int[imageCount + 2];
            for (int i = 0; i < imageCount; i++) {
                imageSizes[i] = ((dataStream.read() & 0xff) << 8) + (dataStream.read() & 0xff);
            }

        } catch (Exception exception) {
            System.out.println("ERROR");
        }
    }

    /**
     * Called from paint before the road is drawn. It recomputes each row's left edge from bend
     * strength and the car's position, and advances any profile blend.
     */
    private final void updateRoad() {
        // Car offset from the screen centre, clamped to ±88 so edges shift at most one free
        // margin.
        int i = player.posX - 88;
        if (i < -88) {
            i = -88;
        }
        if (i > 88) {
            i = 88;
        }
        int k = 0;
        // The blend length scales with base top speed: 3900 units for car set 0 and 4700 for car
        // set 1.
        if (carSet == 0) {
            k = 39;
        } else {
            k = 47;
        }
        for (int l = 0; l < 100; l++) {
            // Centres the row, then bends far rows more than near ones. Example: row 0 (width 25)
            // with carX 400 gives 75 + 400/5/2 + 16 = 131, while row 99 (width 400) gives -112 + 0
            // + 16 = -96.
            laneSpans[l] = (176 - laneWidths[l] >> 1)
                    + carX / 5 / (l + 2) + carX / 25;
            // Shifts the road against the car's offset in proportion to each row's free margin, so
            // the near rows, whose margin is negative, move the other way.
            laneSpans[l] += (176 - laneWidths[l] >> 1) * i / 88;
        }

        if (laneCurrent != laneTarget) {
            for (int i1 = 0; i1 < laneX.length; i1++) {
                // Linear blend of profile and width between the two tables. Example: at
                // laneProgress 1950 of 3900, each row lies halfway.
                laneX[i1] = (laneOffsets[laneTarget][i1] - laneOffsets[laneCurrent][i1]) * laneProgress / (k * 100) + laneOffsets[laneCurrent][i1];
                laneWidths[i1] = (laneSpansBase[laneTarget][i1] - laneSpansBase[laneCurrent][i1]) * laneProgress / (k * 100) + laneSpansBase[laneCurrent][i1];
            }

            if (laneProgress < k * 100) {
                if (!turboOn) {
                    // At speed 39 without turbo the blend gains 156 per frame, so 3900 takes 25
                    // frames; turbo makes it 5 per speed unit.
                    laneProgress += player.speed * 4;
                } else {
                    laneProgress += player.speed * 5;
                }
                if (laneProgress > k * 100) {
                    laneProgress = k * 100;
                }
            } else {
                // Blending ends only on the call after progress reaches the cap, so the final
                // frame draws the full target profile.
                laneCurrent = laneTarget;
                return;
            }
        }
    }

    /**
     * Quadratic Bezier in 1/64 fixed point, with t = row * 64 / 99, rounded by adding 2048 before
     * dividing by 4096. Example: start 50, control 300, end 400 at row 50 gives t 32 and (51200 +
     * 614400 + 409600 + 2048) / 4096 = 263; row 0 returns start and row 99 returns end.
     */
    private final short curveValue(int start, int control, int end, int row) {
        int t = (row * 64) / 99;
        int tSquared = t * t;
        int oneMinusT = 64 - t;
        return (short) ((start * (oneMinusT * oneMinusT) + 2 * control * oneMinusT * t + end * tSquared + 2048) / 4096);
    }

    /**
     * Puts every race field back to its start-of-race value. It is called when loading, restarting
     * and returning to the title, and it relies on player, racers and the profile tables existing.
     */
    private final void resetRace() {
        lastHitLap = 0;
        lastHitOffset = 0;
        if (carSet == 0) {
            player.maxSpeed = 39;
        } else {
            player.maxSpeed = 47;
        }
        Runtime.getRuntime().gc();
        // State 2 marks a slot as free, so no pickups remain from the last race.
        for (int i = 0; i < 4; i++) {
            racers[i].state = 2;
        }

        painting = false;
        shotsFired = 0;
        hitCount = 0;
        distanceTravelled = 0;
        carHits = 0;
        raceRunning = false;
        lapCount = 1;
        lapFlash = false;
        lapTimer = 0;
        totalLaps = 3;
        kills = 0;
        raceFinished = false;
        finishTimer = 0;
        // Bomb countdown from 11, first drop after 100 frames; resetBomb later uses 90.
        bombTimer = 11;
        bombFrames = 0;
        bombState = 0;
        bombDelay = 100;
        bombY = -28;
        bombSpeed = 0;
        bombPhase = 0;
        bombCooldown = 0;
        startOption = 0;
        ticker = 0;
        // Start of the title animation. run moves pixelX to 44 and roadShift to 105.
        pixelX = -28;
        pixelY = 74;
        menuSelection = 0;
        transitionPhase = 0;
        transitionTimer = 0;
        scrollOffset = 0;
        menuPage = 0;
        messageShown = 0;
        messageCount = 0;
        loadIndex = 0;
        // Starting at 20 makes the first stripOffset 80, so the scene rises 128 pixels to its
        // place by frame 52.
        frame = 20;
        frameParity = 1;
        carX = 0;
        frameCounter = 0;
        accelSnapshot = 0;
        wobble = 0;
        targetX = 0;
        rampFrames = 0;
        rampActive = false;
        nearFinish = false;
        leftVisible = false;
        rightVisible = false;
        extraFlag = false;
        idleCounter = 0;
        levelOffset = 0;
        spawnReady = true;
        nitroPhase = 0;
        hitType = -1;
        eventCooldown = 0;
        shotCooldown = 0;
        missileFlying = false;
        missileStep = 0;
        hudShake = 0;
        missileFrames = 0;
        ammo = 2;
        shotLane = 0;
        turboFrames = 0;
        turboOn = false;
        showTurbo = false;
        flashTimer = 0;
        hintShown = false;
        messageTimer = 0;
        turboCooling = false;
        cueShown = false;
        messageTimer2 = 0;
        fireHeld = 0;
        leftKey = 0;
        rightKey = 0;
        player.sceneState = 0;
        skidOn = false;
        bounceActive = false;
        bounce = 72;
        // 640 frames shows 40 on the clock. Career stages may overwrite it in setupCareerStage.
        timeLeft = 640;
        spawnTimer = 80;
        spawnDelay = 100;
        rival.state = 2;
        carX = 0;
        targetX = 0;
        rival.engineOn = false;
        randomLane = 0;
        rivalCount = 0;
        rivalColor = 0;
        spriteX = 0;
        hudIndex = 47;
        fillOffset = 0;
        sceneOffset = 0;
        bonusFlash = 0;
        roadPhase = 0;
        laneTarget = 1;
        laneCurrent = laneTarget;
        skyPhase = 0;
        skyOffset = 0;
        for (int j = 0; j < 100; j++) {
            laneWidths[j] = laneSpansBase[1][j];
            laneX[j] = laneOffsets[1][j];
        }

        // Puts the zone's rows past row 99 so no zone is drawn until a type-10 record arrives.
        clipTop = 500;
        clipBottom = 500;
        clipChanged = false;
        // Points at the first record of the chosen track, as in the menu code.
        if (currentLevel > 1) {
            levelOffset = stageIndices[currentLevel - 2];
        } else {
            levelOffset = 0;
        }
    }

    /**
     * Busy-waits with yields until millis has passed since the frame began. A frame that already
     * took longer returns after one yield.
     */
    private final void waitFrame(long since, long millis) {
        do {
            Thread.yield();
        } while (System.currentTimeMillis() - since < millis);
    }

    /**
     * Game thread. It loads everything, then loops until disposed or exit state 3, calling each
     * screen's step once per frame and destroying the midlet at the end.
     */
    public final void run() {
        loadSounds();
        while (!disposed && screenState != 3) {
            Thread.yield();
            // Adds the time since the previous frame start. Once a second has gathered, fps
            // becomes the rounded frame count over it; for example 25 frames in 1000 ms gives
            // (25000 + 500) / 1000 = 25.
            frameElapsed -= frameStart;
            frameStart = System.currentTimeMillis();
            frameElapsed += frameStart;
            if (frameElapsed >= 1000L) {
                fps = ((frameIndex - frameIndexStart) * 1000L + 500L) / frameElapsed;
                frameElapsed = 0L;
                frameIndexStart = frameIndex;
            }
            frameIndex++;
            // No screen advances while visible is true, for example after pauseGame or before
            // showNotify.
            if (visible) {
                continue;
            }
            switch (screenState) {
                // Title build-up. The logo slides right, the two halves close in, transitionPhase
                // accumulates 0, 1, 3, 6, 10, then menuSelection climbs by 2 to 20, after which
                // scrollOffset flickers between 0 and -1.
                case 0:
                    if (pixelX >= 0 && roadShift <= 100) {
                        roadShift += 5;
                    }
                    if (pixelX < 42) {
                        pixelX += 4;
                    } else {
                        if (transitionPhase < 10) {
                            transitionPhase += transitionTimer;
                        } else if (menuSelection < 20) {
                            menuSelection += 2;
                        }
                        transitionTimer++;
                    }
                    if (pixelY > 46) {
                        pixelY -= 2;
                    }
                    if (menuSelection >= 20) {
                        scrollOffset--;
                        if (scrollOffset == -2) {
                            scrollOffset = 0;
                        }
                    }
                    ticker += 4;
                    if (ticker >= 64) {
                        ticker = 0;
                    }
                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 80L);
                    break;

                // Race step, 40 ms per frame. It applies timers, spawns records, updates turbo,
                // missile, bomb and cars, checks contact, repaints, then advances progress by
                // speed.
                case 1:
                    // The intro slide ends at frame 52, where stripOffset reaches 208.
                    if (frame <= 52) {
                        stripOffset = frame * 4;
                    }
                    if (restartRequested) {
                        restartRace();
                    }
                    if (resetPending) {
                        resetPending = false;
                        fireHeld = 0;
                    }
                    accelSnapshot = player.accel;
                    speedSnapshot = player.speed;
                    frameParity = (short) (frame % 2);
                    // A delayed gate bonus lands exactly when the count reaches 0. Later frames
                    // only push the count further negative.
                    if (pickup == 0) {
                        timeLeft += pickupValue;
                        pickup = -1;
                    } else {
                        pickup--;
                    }
                    if (messageTimer > 0) {
                        messageTimer--;
                    }
                    if (messageTimer2 > 0) {
                        messageTimer2--;
                    }
                    // When the clock runs out the car brakes first. Only once it stands still does
                    // the race end as lost, with accuracy and average speed computed.
                    if (timeLeft <= 0) {
                        if (player.speed > 0) {
                            fireHeld = 1;
                            leftKey = 0;
                            rightKey = 0;
                            resetPending = true;
                        } else if (!raceFinished) {
                            playSound(11);
                            if (shotsFired != 0) {
                                // Accuracy in percent, for example 3 hits from 4 shots gives 75.
                                hitCount = (short) ((100 * hitCount) / shotsFired);
                            } else {
                                hitCount = 0;
                            }
                            if ((frame / 10) - 4 != 0) {
                                // Average of the tenth-frame speed samples, scaled by 4. Example:
                                // frame 640 and a sum of 1800 give 1800 / 60 * 4 = 120. A short
                                // sum that wrapped negative is clamped to 0.
                                distanceTravelled /= (frame / 10) - 4;
                            }
                            distanceTravelled *= 4;
                            if (distanceTravelled < 0) {
                                distanceTravelled = 0;
                            }
                            if (!careerMode) {
                                // menuMode 2 makes the stats screen lead on to a help tip instead
                                // of the title.
                                menuMode = 2;
                            }
                            screenState = 5;
                            menuSelection = 0;
                            pixelY = 0;
                            pixelX = 0;
                            // Skips repaint and the frame wait; the next loop pass runs the lost
                            // screen.
                            continue;
                        }
                    }
                    if (frame == 64) {
                        raceRunning = true;
                    }
                    // The bump grows only on even frames, only while moving or high on screen, and
                    // rampActive clears when it reaches 14.
                    if (rampActive && frameParity == 0 && rampFrames < 14 && (player.speed > 0 || player.posY < 50)) {
                        rampFrames += 2;
                    } else if (!rampActive && rampFrames > 0) {
                        rampFrames = 0;
                    }
                    if (rampFrames == 14) {
                        rampActive = false;
                    }
                    if (bounceActive && speedSnapshot > 0) {
                        bounce += 3;
                        if (bounce >= 6) {
                            bounce = 0;
                        }
                    }
                    // Rival spawn in any mode except 0. It is placed at a random 15..84 and given
                    // a start row below the far road; every third spawn keeps the plain sprite and
                    // colour.
                    if (spawnTimer <= 0 && gameMode > 0) {
                        spawnObject((short) 5, (short) ((Math.abs(random.nextInt() % 70) + 15)), (short) ((208 - laneX[99]) + 10));
                        rivalCount++;
                        if (rivalCount % 3 != 0) {
                            rivalColor = Math.abs(random.nextInt() % 6);
                        }
                        if (gameMode == 2) {
                            spawnTimer = 70;
                        } else {
                            spawnTimer = 40;
                        }
                    }
                    // In gameMode 1 a time pickup appears every spawnDelay units in one of three
                    // lanes, with a = -10, 40 or 90.
                    if (gameMode == 1 && spawnDelay <= 0) {
                        randomLane = (short) Math.abs(random.nextInt() % 3);
                        spawnObject((short) 3, (short) (-10 + 50 * randomLane), (short) 20);
                        spawnDelay = 130;
                    }
                    // A record is finished once progress reaches its distance. The next record is
                    // armed, and a -1 marker means the lap ended.
                    if (!spawnReady && nitroPhase >= stageData[3 + levelOffset]) {
                        levelOffset += 4;
                        spawnReady = true;
                        if (stageData[levelOffset] == -1) {
                            if (currentLevel > 1) {
                                levelOffset = stageIndices[currentLevel - 2];
                            } else {
                                levelOffset = 0;
                            }
                            // Below the lap limit, the lap number flashes and the track restarts
                            // from its first record.
                            if (lapCount < totalLaps) {
                                lapFlash = true;
                                lapCount++;
                            } else {
                                if (shotsFired != 0) {
                                    hitCount = (short) ((100 * hitCount) / shotsFired);
                                } else {
                                    hitCount = 0;
                                }
                                if ((frame / 10) - 4 != 0) {
                                    distanceTravelled /= (frame / 10) - 4;
                                }
                                distanceTravelled *= 4;
                                if (distanceTravelled < 0) {
                                    distanceTravelled = 0;
                                }
                                // A career crazy race without enough kills is lost even though all
                                // laps were run.
                                if (gameMode == 3 && careerMode && kills < killsNeeded) {
                                    playSound(11);
                                    screenState = 5;
                                    menuSelection = 0;
                                    pixelY = 0;
                                    pixelX = 0;
                                    continue;
                                }
                                raceFinished = true;
                                raceRunning = false;
                                spawnReady = false;
                                // Winning the final stage resets money, upgrades and car, then
                                // saves.
                                if (careerMode && stage == 8) {
                                    money = 100;
                                    upgradeBought = 0;
                                    upgradeLevel = 0;
                                    carSet = 0;
                                    saveSettings();
                                }
                                // Blocks further gate bonuses for 45 frames after the finish.
                                shotCooldown = 45;
                            }
                        }
                    }
                    // Spawns the record at levelOffset and restarts progress for it.
                    if (spawnReady) {
                        nitroPhase = 0;
                        spawnObject(stageData[0 + levelOffset], stageData[1 + levelOffset], stageData[2 + levelOffset]);
                        spawnReady = false;
                    }
                    if (lapFlash) {
                        lapTimer++;
                        if (lapTimer > 15) {
                            lapTimer = 0;
                            lapFlash = false;
                        }
                    }
                    if (raceFinished) {
                        finishTimer++;
                        // 21 frames after the finish, the win screen starts and rewards are
                        // booked. Career mode adds the stake for stages 0..7 and advances the
                        // stage; arcade mode unlocks the next level if this was the highest one.
                        if (finishTimer > 20) {
                            playSound(10);
                            screenState = 6;
                            pixelY = 0;
                            pixelX = 0;
                            if (careerMode) {
                                if (stage < 8) {
                                    money += (stakes[stage] * 100);
                                }
                                stage++;
                            } else if (maxUnlocked < 5 && maxUnlocked == currentLevel) {
                                maxUnlocked++;
                            }
                            saveSettings();
                            continue;
                        }
                    }
                    // Turbo lifts the car's base row by 1 per frame down to 50 and ends after
                    // flashTimer passes 32, leaving turboCooling to lower the top speed.
                    if (turboOn) {
                        turboFrames++;
                        if (player.baseY > 50) {
                            player.baseY--;
                        }
                        if (turboFrames % 2 == 0) {
                            flashTimer++;
                        }
                        if (flashTimer > 32) {
                            flashTimer = 0;
                            turboCooling = true;
                            turboOn = false;
                            showTurbo = false;
                            sirenOn = false;
                            stopSound(0);
                        }
                    } else {
                        player.baseY = 52;
                    }
                    // Top speed falls by 1 per frame until it is below base. From 69, car set 0
                    // cools in 31 frames.
                    if (turboCooling) {
                        player.maxSpeed--;
                        if (carSet == 0) {
                            if (player.maxSpeed < 39) {
                                turboCooling = false;
                            }
                        } else if (player.maxSpeed < 47) {
                            turboCooling = false;
                        }
                    }
                    // The missile climbs 4 rows per frame and drifts with bend strength and with
                    // half the car's sideways motion since the last frame.
                    if (missileFlying) {
                        missileFrames++;
                        missileY -= 4;
                        missileX -= carX / 45 >> 4;
                        missileStep = 0;
                        // Counts passed thresholds. Example: at age 7, thresholds 2 and 6 have
                        // passed, so missileStep is 2.
                        while (missileStep < hitSteps.length && missileFrames >= hitSteps[missileStep]) {
                            missileStep++;
                        }
                        missileX += (missileLastX - player.posX) / 2;
                        missileLastX = player.posX;
                        if (missileY <= 0) {
                            missileFlying = false;
                            missileFrames = 0;
                            missileStep = 0;
                        } else if (rival.state != 2 && rival.engineOn && !rival.exploded && !rival.waiting) {
                            int distance = Math.abs(missileX - rival.screenX);
                            if (distance < Racer.turnRates[rival.speedIndex] + hitOffsets[3 - missileStep]
                                    && Math.abs(missileY - (rival.screenY - 143)) < rival.hitDepth - 1) {
                                rival.waiting = true;
                                playSound(6);
                                kills++;
                                rival.screenY -= 20;
                                hitCount++;
                                carHits++;
                                missileFlying = false;
                                missileFrames = 0;
                                missileStep = 0;
                            }
                        }
                    }
                    // With no ammo left, the ammo HUD slides out over 19 frames.
                    if (ammo == 0 && hudShake > -19) {
                        hudShake--;
                    }
                    // Bomb-run logic. After bombDelay frames the bomb falls, speeding up to 8 rows
                    // per frame until it sits 16 rows above the car; every 16 frames the countdown
                    // drops.
                    if (gameMode == 2) {
                        if (bombCooldown > 0) {
                            bombCooldown--;
                        }
                        if (bombDelay <= 0 && bombState == 0) {
                            bombState = 1;
                        }
                        if (bombState == 1 && bombPhase < 2) {
                            if (bombY < player.posY - 16 && bombPhase == 0) {
                                if (bombSpeed < 8) {
                                    bombSpeed++;
                                }
                            } else {
                                bombPhase = 1;
                                bombY = (short) (player.posY - 16);
                                bombSpeed = 0;
                            }
                            bombY += bombSpeed;
                        }
                        if (bombState != 0) {
                            // When the countdown reaches 0 with the bomb on the player, the car
                            // explodes. With bombState 2 the rival is destroyed, a kill is
                            // counted, and the bomb resets.
                            if (bombFrames % 16 == 0) {
                                if (bombTimer > 0) {
                                    bombTimer--;
                                } else if (bombState == 1) {
                                    player.sceneState = 2;
                                    playSound(6);
                                } else if (bombState == 2) {
                                    kills++;
                                    rival.waiting = true;
                                    playSound(6);
                                    resetBomb();
                                }
                            }
                            bombFrames++;
                        } else {
                            bombDelay--;
                        }
                    }
                    // Bend strength moves toward its target by half the speed per frame and never
                    // overshoots, so a stopped car freezes the bend.
                    if (carX > targetX) {
                        carX -= (player.speed / 2);
                        if (carX < targetX) {
                            carX = targetX;
                        }
                    } else if (carX < targetX) {
                        carX += (player.speed / 2);
                        if (carX > targetX) {
                            carX = targetX;
                        }
                    }
                    for (int i = 0; i < 4; i++) {
                        if (racers[i].state != 2) {
                            racers[i].updatePhysics();
                            // Contact with a pickup or gate is checked only after the race starts,
                            // outside the cooldown, and while the car is at or below row 50.
                            if (racers[i].state != 3 && eventCooldown == 0 && raceRunning && player.posY >= 50 && !racers[i].waiting) {
                                handleRacerHit(racers[i]);
                            }
                        }
                        if (racers[i].raceType == 100) {
                            roadCenterX = racers[i].screenX;
                            roadCenterY = racers[i].screenY;
                        }
                    }
                    if (bonusFlash > 0) {
                        bonusFlash++;
                        if (bonusFlash > 20) {
                            bonusFlash = 0;
                        }
                    }
                    if (!rival.exploded) {
                        if (rival.state != 2) {
                            rival.updatePhysics();
                        }
                    } else {
                        rival.state = 2;
                    }
                    // If the rival vanished while carrying the bomb, that also counts as a kill.
                    if (rival.state == 2 && bombState == 2) {
                        kills++;
                        resetBomb();
                    }
                    player.update();
                    // When the player signals a reset, the other cars get a second physics step
                    // this frame.
                    if (player.resetFlag) {
                        for (int i = 0; i < 4; i++) {
                            if (racers[i].state != 2) {
                                racers[i].updatePhysics();
                            }
                        }

                        if (rival.state != 2) {
                            rival.updatePhysics();
                        }
                    }
                    hitType = -1;
                    checkCollision();
                    repaint();
                    serviceRepaints();
                    // Speed is sampled every tenth frame for the average-speed statistic.
                    if (frame % 10 == 0) {
                        distanceTravelled += speedSnapshot;
                    }
                    frame++;
                    // Progress per frame depends on speed in tens. Speeds 10..19 add 1 every other
                    // frame, 20..29 add 1, 30..39 add 2, and 40 and up add 3. Example: at 35, a
                    // record of distance 40 lasts 20 frames.
                    if (raceRunning) {
                        if ((speedSnapshot / 10) == 1) {
                            if (frameParity == 0) {
                                frameCounter++;
                                nitroPhase++;
                            }
                        } else if ((speedSnapshot / 10) == 2) {
                            frameCounter++;
                            nitroPhase++;
                        } else if ((speedSnapshot / 10) == 3) {
                            frameCounter += 3;
                            nitroPhase += 2;
                            if (rival.state == 2) {
                                spawnTimer--;
                            }
                            spawnDelay -= 2;
                        } else if ((speedSnapshot / 10) >= 4) {
                            frameCounter += 2;
                            nitroPhase += 3;
                            if (rival.state == 2) {
                                spawnTimer--;
                            }
                            spawnDelay -= 3;
                        }
                        frameCounter %= 4;
                        // The clock does not run in the bomb run.
                        if (gameMode != 2) {
                            timeLeft--;
                        }
                        if (timeLeft < 0) {
                            timeLeft = 0;
                        }
                        eventCooldown--;
                        shotCooldown--;
                        if (eventCooldown < 0) {
                            eventCooldown = 0;
                        }
                        if (shotCooldown < 0) {
                            shotCooldown = 0;
                        }
                    }
                    waitFrame(frameStart, 40L);
                    break;

                // Pause panel grows by 13 and 15 pixels per frame, reaching 169 by 182 after 13
                // frames; the text appears once the height is 182.
                case 2:
                    if (pixelX < 166) {
                        pixelX += 13;
                    }
                    if (pixelY < 182) {
                        pixelY += 15;
                    }
                    if (pixelY > 182) {
                        pixelY = 182;
                    }
                    // Three entries, wrapping both ways.
                    if (menuSelection > 2) {
                        menuSelection = 0;
                    } else if (menuSelection < 0) {
                        menuSelection = 2;
                    }
                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 50L);
                    break;

                // One image entry per frame, so the progress bar moves while the stream is read.
                // Car frames, the phone picture and city images come from separate PNG files at
                // fixed steps.
                case 4:
                    loadImage(loadIndex);
                    repaint();
                    serviceRepaints();
                    try {
                        if (loadIndex == 10) {
                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 3; j++) {
                                    carImages[i][j][4] = Image.createImage((new StringBuffer()).append("/cars").append(i).append("").append(j).append("").append("4").append(".png").toString());
                                }

                            }

                        }
                        if (loadIndex == 9) {
                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 3; j++) {
                                    carImages[i][j][3] = Image.createImage((new StringBuffer()).append("/cars").append(i).append("").append(j).append("").append("3").append(".png").toString());
                                }

                            }

                        }
                        if (loadIndex == 8) {
                            for (int i = 0; i < 2; i++) {
                                for (int j = 0; j < 3; j++) {
                                    carImages[i][j][2] = Image.createImage((new StringBuffer()).append("/cars").append(i).append("").append(j).append("").append("2").append(".png").toString());
                                }

                            }

                        }
                        if (loadIndex == 7) {
                            for (int i = 0; i < 2; i++) {
                                for (int k = 0; k < 3; k++) {
                                    carImages[i][k][1] = Image.createImage((new StringBuffer()).append("/cars").append(i).append("").append(k).append("").append("1").append(".png").toString());
                                }

                            }

                        }
                        if (loadIndex == 6) {
                            for (int i = 0; i < 2; i++) {
                                for (int l = 0; l < 3; l++) {
                                    carImages[i][l][0] = Image.createImage((new StringBuffer()).append("/cars").append(i).append("").append(l).append("").append("0").append(".png").toString());
                                }

                            }

                        }
                        if (loadIndex == 5) {
                            phoneImage = Image.createImage("/phones.png");
                        }
                        if (loadIndex >= 0 && loadIndex < 4) {
                            villeImages[loadIndex] = Image.createImage((new StringBuffer()).append("/villes_").append(loadIndex).append(".png").toString());
                        }
                        if (loadIndex == 47) {
                            dataStream.close();
                        }
                    } catch (IOException ioexception) {
                        System.out.println("Loading cars ERROR.");
                    }
                    loadIndex++;
                    // After step 47, with no model chosen (127), the model screen opens with a
                    // detected default. Otherwise the strings are set up and the title starts.
                    if (loadIndex == 48) {
                        if (modelIndex == 127) {
                            modelIndex = 5;
                            pendingReset = true;
                            screenState = 15;
                            detectPlatform();
                        } else {
                            loadStrings();
                            roadShift = -55;
                            screenState = 0;
                            startOption = 0;
                            playSound(9);
                        }
                    }
                    renderReady = true;
                    break;

                case 5:
                    if (pixelX < 166) {
                        pixelX += 13;
                    }
                    if (pixelY < 182) {
                        pixelY += 15;
                    }
                    if (pixelY > 182) {
                        pixelY = 182;
                    }
                    // Career mode shows the stage's failure lines; arcade mode shows the generic
                    // lines, or entries 21..23 when the player's crashedFlag is set.
                    if (careerMode) {
                        menuLines[0] = resultTexts[3 + stage * 3];
                        menuLines[1] = resultTexts[4 + stage * 3];
                        menuLines[2] = resultTexts[5 + stage * 3];
                    } else if (!player.crashedFlag) {
                        menuLines[0] = resultTexts[0];
                        menuLines[1] = resultTexts[1];
                        menuLines[2] = resultTexts[2];
                    } else {
                        menuLines[0] = resultTexts[21];
                        menuLines[1] = resultTexts[22];
                        menuLines[2] = resultTexts[23];
                    }
                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 50L);
                    break;

                // Win screen slides in by 8 and 12 pixels per frame until pixelX passes 88, and
                // the letter wave keeps moving.
                case 6:
                    if (pixelX <= 88) {
                        pixelX += 8;
                        pixelY += 12;
                    }
                    ticker += 2;
                    if (ticker > 63) {
                        ticker = 0;
                    }
                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 50L);
                    break;

                case 7:
                    // The menu step refreshes the texts of the current page every frame, so money
                    // or sound changes show at once.
                    speedText = Integer.toString(money);
                    if (pixelX < 166) {
                        pixelX += 13;
                    }
                    if (pixelY < 182) {
                        pixelY += 15;
                    }
                    if (pixelY > 182) {
                        pixelY = 186;
                    }
                    // Wraps the selection, and jumps back to 0 when it lands on an empty entry.
                    // The empty check compares by reference with the "" literals this code stores.
                    if (menuSelection < 0) {
                        menuSelection = menuMax;
                    } else if (menuSelection > menuMax || menuLines[menuSelection] == "") {
                        menuSelection = 0;
                    }
                    splitPanel = false;
                    switch (menuPage) {
                        case -1:
                            menuLines[0] = "Welcome to";
                            menuLines[1] = "Speed Devils";
                            menuLines[2] = "championship!";
                            break;

                        case 0:
                            menuMax = 2;
                            menuLines[0] = "ARCADE MODE";
                            menuLines[1] = "CAREER MODE";
                            menuLines[2] = "SOUND";
                            menuLines[3] = "";
                            if (soundOn == 1) {
                                menuLines[4] = "";
                            } else {
                                menuLines[4] = "OFF";
                            }
                            break;

                        case 1:
                            menuMax = 2;
                            menuLines[0] = "CONTINUE CAREER";
                            menuLines[1] = "NEW CAREER";
                            menuLines[2] = "BACK";
                            break;

                        case 2:
                            // The message entry gains its marker, with sound 17, 3 seconds after
                            // the hub was opened.
                            if (messageShown != 1 && System.currentTimeMillis() > menuTimestamp + 3000L) {
                                messageShown = 1;
                                playSound(17);
                            }
                            if (messageCount == 50) {
                                messageShown = 1;
                                playSound(17);
                            }
                            menuMax = 2;
                            if (messageShown != 1) {
                                menuLines[0] = "MESSAGE";
                            } else {
                                menuLines[0] = " MESSAGE (1)";
                            }
                            menuLines[1] = "GARAGE";
                            menuLines[2] = "BACK";
                            break;

                        case 3:
                            splitPanel = true;
                            menuMax = 3;
                            // Entry 0 of the garage is the car upgrade, priced at $1600 until
                            // bought; its other entries are fixed prices.
                            if (upgradeBought == 0) {
                                menuLines[0] = "";
                                menuLines[10] = "$1600";
                            } else {
                                menuLines[10] = "";
                                if (upgradeLevel == 1) {
                                    menuLines[0] = "";
                                } else {
                                    menuLines[0] = "";
                                }
                            }
                            menuLines[1] = "Ammo x3";
                            menuLines[11] = "$300";
                            menuLines[2] = "Boost";
                            menuLines[12] = "$300";
                            menuLines[3] = "Back";
                            menuLines[5] = (new StringBuffer()).append("Money: ").append(money).append(" $").toString();
                            break;

                        case 4:
                            menuMax = 1;
                            // Contact shown by stage: stages 0, 3, 6 and 8 give one face and name,
                            // 1, 4, 7 a second, and 2 and 5 a third.
                            if (stage % 3 == 0 || stage == 8) {
                                menuLines[0] = "El Diablo";
                            } else if (stage % 3 == 1) {
                                menuLines[0] = "Tony";
                            } else if (stage % 3 == 2) {
                                menuLines[0] = "Scully";
                            }
                            menuLines[1] = "BACK";
                            menuLines[2] = "";
                            break;

                        case 5:
                            menuMax = 1;
                            menuLines[0] = stageStories[0 + stage * 4];
                            menuLines[1] = stageStories[1 + stage * 4];
                            menuLines[2] = stageStories[2 + stage * 4];
                            menuLines[3] = stageStories[3 + stage * 4];
                            menuLines[4] = "";
                            menuLines[5] = "BACK";
                            break;

                        case 6:
                            if (careerMode) {
                                menuLines[0] = stageTitles[3 + stage * 3];
                                menuLines[1] = stageTitles[4 + stage * 3];
                                menuLines[2] = stageTitles[5 + stage * 3];
                            } else if (currentLevel < 4) {
                                menuLines[0] = stageTitles[0];
                                menuLines[1] = stageTitles[1];
                                menuLines[2] = stageTitles[2];
                            } else {
                                menuLines[0] = stageTitles[31];
                                menuLines[1] = stageTitles[32];
                                menuLines[2] = stageTitles[33];
                            }
                            break;
                    }
                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 50L);
                    break;

                // Track select. A held direction slides the track picture off screen by 22 pixels
                // per frame, switches the level, and slides the next picture in from the other
                // side.
                case 8:
                    if (startRequested) {
                        startRequested = false;
                        menuSelection = 0;
                        pixelX = 0;
                        pixelY = 88;
                    }
                    if (spriteX == 0) {
                        // Example moving right from 88: six frames reach -44, the level advances
                        // (4 wraps to 1), the picture restarts at 220 and arrives at 88 six frames
                        // later. Meanwhile pixelX dips to -28 and returns, and reaching 0 ends the
                        // slide and releases the key.
                        if (rightKey == 1) {
                            if (transitionPhase != 2) {
                                pixelY -= 22;
                            }
                            if (pixelY <= -44) {
                                currentLevel++;
                                if (currentLevel > 4) {
                                    currentLevel = 1;
                                }
                                pixelY = 220;
                                transitionPhase = 1;
                            }
                            if (pixelY == 88 && transitionPhase == 1) {
                                transitionPhase = 2;
                            }
                            if (transitionTimer == 0) {
                                if (pixelX > -28) {
                                    pixelX -= 4;
                                } else if (pixelX == -28) {
                                    transitionTimer = 1;
                                }
                            } else if (pixelX < 0) {
                                pixelX += 4;
                            } else if (pixelX == 0 && transitionPhase == 2) {
                                rightKey = 0;
                                transitionTimer = 0;
                                transitionPhase = 0;
                            }
                        } else if (leftKey == 1) {
                            if (transitionPhase != 2) {
                                pixelY += 22;
                            }
                            if (pixelY >= 220) {
                                currentLevel--;
                                if (currentLevel < 1) {
                                    currentLevel = 4;
                                }
                                pixelY = -44;
                                transitionPhase = 1;
                            }
                            if (pixelY == 88 && transitionPhase == 1) {
                                transitionPhase = 2;
                            }
                            if (transitionTimer == 0) {
                                if (pixelX > -28) {
                                    pixelX -= 4;
                                } else if (pixelX == -28) {
                                    transitionTimer = 1;
                                }
                            } else if (pixelX < 0) {
                                pixelX += 4;
                            } else if (pixelX == 0 && transitionPhase == 2) {
                                leftKey = 0;
                                transitionTimer = 0;
                                transitionPhase = 0;
                            }
                        }
                        ticker += 4;
                        if (ticker > 63) {
                            ticker = 0;
                        }
                        // Name and difficulty label of the selected track, drawn by paint.
                        switch (currentLevel) {
                            case 1:
                                difficultyName = "Easy";
                                trackName = "Miami Beach";
                                break;

                            case 2:
                                difficultyName = "Medium";
                                trackName = "Area 51 Nevada";
                                break;

                            case 3:
                                difficultyName = "Hard";
                                trackName = "Las Vegas";
                                break;

                            case 4:
                                difficultyName = "Evil";
                                trackName = "Hollywood";
                                break;
                        }
                    } else if (spriteX == 1) {
                        if (pixelX < 166) {
                            pixelX += 8;
                        }
                        if (pixelY < 44) {
                            pixelY += 4;
                        }
                    }
                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 50L);
                    break;

                case 9:
                    if (pixelX < 166) {
                        pixelX += 13;
                    }
                    if (pixelY < 182) {
                        pixelY += 15;
                    }
                    if (pixelY > 182) {
                        pixelY = 182;
                    }
                    if (menuPage == 0) {
                        menuLines[0] = "Congratulations!";
                        menuLines[1] = "You finally";
                        menuLines[2] = "achieve the ";
                    } else if (menuPage == 1) {
                        menuLines[0] = "championship.";
                        menuLines[1] = "You're a great";
                        menuLines[2] = "Speed Devil !!";
                    } else if (menuPage == 2) {
                        menuLines[0] = "Congratulations!!";
                        // stage was already incremented on the win, so the stake of the stage just
                        // won is stakes[stage - 1]. Example: after stage 0, stage is 1 and the
                        // text shows $200.
                        if (stage <= 8) {
                            menuLines[1] = "You win";
                            menuLines[2] = (new StringBuffer()).append("$ ").append(Integer.toString(stakes[stage - 1] * 100)).append(" !").toString();
                        } else {
                            menuLines[1] = "You saved";
                            menuLines[2] = "your soul!";
                        }
                    }
                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 50L);
                    break;

                case 10:
                    if (pixelX < 166) {
                        pixelX += 13;
                    }
                    if (pixelY < 182) {
                        pixelY += 15;
                    }
                    if (pixelY > 182) {
                        pixelY = 182;
                    }
                    // Page 0 lets the selection scroll a five-line window over helpTexts 0..5; any
                    // other menuMode shows the four tip lines from entry 13.
                    if (menuMode == 0) {
                        if (menuSelection > 1) {
                            menuSelection = 0;
                        } else if (menuSelection < 0) {
                            menuSelection = 1;
                        }
                        for (int i = 0; i < 5; i++) {
                            menuLines[i] = helpTexts[menuSelection + i];
                        }

                    } else {
                        menuSelection = 0;
                        for (int j = 0; j < 4; j++) {
                            menuLines[j] = helpTexts[menuSelection + 13 + j];
                        }

                    }
                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 50L);
                    break;

                case 11:
                    if (pixelX < 166) {
                        pixelX += 13;
                    }
                    if (pixelY < 182) {
                        pixelY += 15;
                    }
                    if (pixelY > 182) {
                        pixelY = 182;
                    }
                    // Large averages are divided by 10 before being shown.
                    if (distanceTravelled > 1000) {
                        distanceTravelled /= 10;
                    }
                    menuLines[0] = "STATS";
                    menuLines[1] = (new StringBuffer()).append(" Av. speed: ").append(Integer.toString(distanceTravelled)).append("").toString();
                    menuLines[2] = (new StringBuffer()).append(" Car shots: ").append(Integer.toString(carHits)).toString();
                    menuLines[3] = (new StringBuffer()).append(" Accuracy: ").append(Integer.toString(hitCount)).append("%").toString();
                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 50L);
                    break;

                case 13:
                    flashFrame++;
                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 50L);
                    break;

                // Five-line window over 28 credit lines, wrapping at both ends.
                case 14:
                    if (pixelX < 166) {
                        pixelX += 13;
                    }
                    if (pixelY < 182) {
                        pixelY += 15;
                    }
                    if (pixelY > 182) {
                        pixelY = 182;
                    }
                    if (menuSelection > 27) {
                        menuSelection = 0;
                    } else if (menuSelection < 0) {
                        menuSelection = 27;
                    }
                    for (int k = 0; k < 5; k++) {
                        int l = menuSelection + k;
                        if (l > 27) {
                            l -= 28;
                        }
                        menuLines[k] = creditLines[l];
                    }

                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 50L);
                    break;

                // Model-select panel grows; paint lists the model names once it is full width.
                case 15:
                    if (pixelX < 166) {
                        pixelX += 13;
                    }
                    if (pixelY < 182) {
                        pixelY += 15;
                    }
                    if (pixelY > 182) {
                        pixelY = 182;
                    }
                    repaint();
                    serviceRepaints();
                    waitFrame(frameStart, 50L);
                    break;
            }
        }
        // Reached after exit state 3 or releaseResources.
        midlet.destroyApp(true);
    }

    /**
     * Draws a hint centred at row 90, first as a shadow 1 pixel to the right, then in a colour
     * that alternates every three calls.
     */
    public final void drawMessage(int i) {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        setColorValue(0);
        int k = (176 - font.stringWidth(hintTexts[i])) / 2;
        drawText(hintTexts[i], k + 1, 90);
        blinkFrame++;
        if (blinkFrame >= 6) {
            blinkFrame = 0;
        }
        if (blinkFrame < 3) {
            setColorValue(0xffffff);
        } else if (blinkFrame < 6) {
            setColorValue(0xff0000);
        }
        drawText(hintTexts[i], k, 90);
    }

    /**
     * Draws the current screen. It is skipped while another paint is running or before loading
     * began, and any exception is only printed, so painting ends normally.
     */
    protected final void paint(Graphics graphics1) {
        try {
            if (painting || !renderReady) {
                return;
            }
            graphics = graphics1;
            graphics.setFont(font);
            // Every screen except the race starts from a full white fill; the race covers the
            // screen itself.
            if (screenState != 1) {
                graphics.setClip(0, 0, 176, 208);
                graphics.clipRect(0, 0, 176, 208);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 176, 208);
            }
            painting = true;
            switch (screenState) {
                // Title: background logo, the two halves closing by roadShift (the right one
                // mirrored), then the logo and the option icon once the build-up is done.
                case 0:
                    graphics.setColor(0);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    drawSprite(graphics, 32, 0, pixelX, 0, 0, 176, 208, 0);
                    if (pixelX >= 0) {
                        drawSprite(graphics, 8, roadShift, 30, 0, 0, 86, 87, 0);
                        drawSprite(graphics, 8, 176 - roadShift - 86, 30, 0, 0, 86, 87, 1);
                    }
                    if (pixelX >= 0 && roadShift >= 80) {
                        drawSprite(graphics, 14, 0, 50, 0, 0, 176, 208, 0);
                        if (transitionPhase >= 10 && menuSelection < 20) {
                            drawSprite(graphics, 16, 88, 52, 0, 0, 176, 208, 256);
                        }
                        if (menuSelection >= 20) {
                            // The logo bobs with the sine of ticker; its lower part shifts by
                            // scrollOffset for a one-pixel flicker.
                            drawSprite(graphics, 16, 88, (sinTable[ticker] >> 6) - 2 + 52, 0, 0, 176, 63, 256);
                            drawSprite(graphics, 16, 88, (sinTable[ticker] >> 6) - 2 + 63 + 52, 0, 63 - scrollOffset, 176, 50, 256);
                            switch (startOption) {
                                case 0:
                                    drawSprite(graphics, 10, 88, 176, 0, 20, 54, 20, 256);
                                    break;

                                case 1:
                                    drawSprite(graphics, 10, 88, 176, 47, 0, 42, 20, 256);
                                    break;

                                case 2:
                                    drawSprite(graphics, 10, 88, 176, 0, 61, 69, 20, 256);
                                    break;

                                case 3:
                                    graphics.drawImage(phoneImage, 88, 176, 17);
                                    break;

                                case 4:
                                    drawSprite(graphics, 10, 88, 176, 54, 20, 37, 20, 256);
                                    break;
                            }
                            // Arrows on each side bob in opposite directions, the right one
                            // mirrored.
                            drawSprite(graphics, 10, 20 - (sinTable[ticker] >> 5), 179, 69, 61, 17, 14, 0);
                            drawSprite(graphics, 10, 139 + (sinTable[ticker] >> 5), 179, 69, 61, 17, 14, 1);
                        }
                    }
                    break;

                // Race frame: road geometry, sky and city, ground stripes, road rows with bump and
                // zone overlays, roadside sprites, pickups, rival, player, then HUD.
                case 1: {
                    if (frame < 64) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        graphics.setColor(bgColors[currentLevel - 1]);
                        graphics.fillRect(0, 0, 176, 208);
                    }
                    updateRoad();
                    // Example with 48 tile rows: roadPhase runs 0..95, the tile is roadPhase % 48,
                    // and phases 48..95 swap the stripe colours.
                    roadPhase = (roadPhase + (player.speed / 2)) % (roadTiles.length * 2);
                    int tile = roadPhase % roadTiles.length;
                    // Tilt grows by 1 per 390 blend units up to 6 and is 0 on profile 1. wobble
                    // follows it one step per paint.
                    int tilt = Math.min(6, laneProgress / 390);
                    if (laneTarget == 1) {
                        tilt = 0;
                    } else if (laneTarget == 2) {
                        tilt = -tilt;
                    }
                    if (wobble > tilt) {
                        wobble--;
                    } else if (wobble < tilt) {
                        wobble++;
                    }
                    // Steering into a strong bend (|carX| > 720) skids. The car is pushed outward
                    // by carX/90, roadSway grows to a limit, and the skid sound loops.
                    if (leftKey == 1 && player.speed > 0 && carX < -720) {
                        player.posX -= carX / 90;
                        roadSway++;
                        // Example: carX -800 gives 1 + (-80 * 32) / -280 = 1 + 9 = 10.
                        int limit = 1 + ((carX + 720) * 32) / -280;
                        if (roadSway > limit) {
                            roadSway = limit;
                        }
                        // Inside the zone the car is held 4 pixels within the far road edge.
                        if (nearFinish && player.posX > laneSpans[99] + laneWidths[99]) {
                            player.posX = (short) ((laneSpans[99] + laneWidths[99]) - 4);
                        }
                        if (!skidOn) {
                            playSoundLooped(5, 100);
                            skidOn = true;
                        }
                    } else if (rightKey == 1 && player.speed > 0 && carX > 720) {
                        player.posX -= carX / 90;
                        roadSway--;
                        int limit = 1 + ((carX - 720) * 32) / 280;
                        if (roadSway < -limit) {
                            roadSway = -limit;
                        }
                        if (nearFinish && player.posX < laneSpans[99]) {
                            player.posX = (short) (laneSpans[99] + 4);
                        }
                        if (!skidOn) {
                            playSoundLooped(5, 100);
                            skidOn = true;
                        }
                    } else {
                        // Without a skid, the sway returns to 0 by one pixel per frame and the
                        // skid sound stops.
                        if (roadSway >= 1) {
                            roadSway--;
                        } else if (roadSway <= -1) {
                            roadSway++;
                        } else {
                            roadSway = 0;
                        }
                        if (skidOn) {
                            skidOn = false;
                            stopSound(5);
                        }
                    }
                    DirectUtils.getDirectGraphics(graphics1);
                    graphics.setColor(bgColors[currentLevel - 1]);
                    // After the intro the sky and city sit at fixed rows under the horizon. During
                    // the intro they are shifted down by 208 - stripOffset.
                    if (frame > 64) {
                        int cityY = laneX[0] + 108;
                        graphics.setColor(bgColors[currentLevel - 1]);
                        graphics.fillRect(0, 0, 176, laneX[0]);
                        graphics.drawImage(spriteImages[40], -skyPhase, laneX[0], 4 | 0x10);
                        graphics.drawImage(spriteImages[40], 176 - skyPhase, laneX[0], 4 | 0x10);
                        graphics.drawImage(villeImages[currentLevel - 1], -skyOffset, cityY, 20);
                        graphics.drawImage(villeImages[currentLevel - 1], 176 - skyOffset, cityY, 20);
                    } else {
                        int cityY = laneX[0] + 108;
                        graphics.drawImage(spriteImages[40], -skyPhase, 208 - stripOffset, 4 | 0x10);
                        graphics.drawImage(spriteImages[40], 176 - skyPhase, 208 - stripOffset, 4 | 0x10);
                        graphics.drawImage(villeImages[currentLevel - 1], -skyOffset, -(stripOffset - cityY - 208), 20);
                        graphics.drawImage(villeImages[currentLevel - 1], 176 - skyOffset, -(stripOffset - cityY - 208), 20);
                    }
                    // The city scrolls twice as fast as the sky for parallax. Both are wrapped
                    // into 0..175 because each image is drawn at x and x + 176.
                    skyPhase += (carX * player.speed) / 7020;
                    skyOffset += (carX * player.speed) / 3510;
                    while (skyOffset < 0) {
                        skyOffset += 176;
                    }
                    while (skyOffset >= 176) {
                        skyOffset -= 176;
                    }
                    while (skyPhase < 0) {
                        skyPhase += 176;
                    }
                    while (skyPhase >= 176) {
                        skyPhase -= 176;
                    }
                    // Starts the stripe colour from the phase half. The loop below flips it once
                    // per run, including skipped zero-length runs.
                    rowColorIdx = roadPhase >= roadTiles.length ? 1 : 0;
                    viewX = 88 - player.posX + roadSway;
                    rowBytes = 0;
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    tileIndex = 0;
                    do {
                        rowTop = roadTiles[tile][tileIndex];
                        tileIndex++;
                        rowColorIdx = 1 - rowColorIdx;
                    } while (rowTop == 0);
                    int bumpMid = 1;
                    int bumpHalf = 1;
                    // Bump geometry. highlightStart moves down the road with rampFrames, and the
                    // hump spans up to twice that row. Example on profile 1: rampFrames 7 gives
                    // start 40, end 80, middle 60, half width 20.
                    if (rampFrames != 0) {
                        int start = ((laneX[99] - laneX[0]) * rampFrames) / 14;
                        if (start < 0) {
                            start = 0;
                        }
                        if (start >= laneX.length) {
                            start = laneX.length - 1;
                        }
                        highlightStart = start;
                        highlightEnd = (start * 20) / 10;
                        bumpMid = (highlightEnd + highlightStart) / 2;
                        bumpHalf = (highlightEnd - highlightStart) / 2;
                    } else {
                        highlightStart = -1;
                        highlightEnd = -1;
                    }
                    // Number of road rows drawn, the profile depth plus tilt, capped at 99 rows.
                    int rowCount = laneX[99] + wobble;
                    if (rowCount >= 100) {
                        rowCount = 99;
                    }
                    // Screen row of the far road. During the intro the stripes use the same top
                    // shifted by the slide.
                    int roadTop = (laneX[0] + 140) - wobble;
                    int bandTop;
                    if (frame > 64) {
                        bandTop = roadTop;
                    } else {
                        bandTop = laneX[0] + 140 + 208 - stripOffset;
                    }
                    // Selects the ground colour pair per level: palette 11 and 12 for level 1, 6
                    // and 7 for level 2, 8 and 9 for level 3, 2 and 3 for level 4.
                    rowColor = 0;
                    if (currentLevel == 1) {
                        rowColor = 9;
                    } else if (currentLevel == 2) {
                        rowColor = 4;
                    } else if (currentLevel == 3) {
                        rowColor = 6;
                    }
                    int bandY = 0;
                    // Ground stripes are drawn full width first, using the tile's run lengths as
                    // band heights; the road rows are drawn over them.
                    for (int j = 0; j < roadTiles[tile].length; j++) {
                        graphics.setColor(palette[rowColorIdx + 2 + rowColor][0], palette[rowColorIdx + 2 + rowColor][1], palette[rowColorIdx + 2 + rowColor][2]);
                        rowColorIdx = 1 - rowColorIdx;
                        graphics.fillRect(0, bandTop + bandY, 176, roadTiles[tile][j]);
                        bandY += roadTiles[tile][j];
                    }

                    for (int row = 0; row < rowCount; row++) {
                        roadRow = rowBytes / 176;
                        rowWidth = laneWidths[row];
                        // Zone rows are filled edge to edge in palette 0 before the road span.
                        if (row >= clipBottom && row <= clipTop) {
                            graphics.setColor(palette[0][0], palette[0][1], palette[0][2]);
                            graphics.fillRect(0, bandTop + roadRow, 176, 1);
                        }
                        // Width of each edge marking, 1/16 of the row's road width.
                        rowBand = rowWidth >> 4;
                        rowHalf = rowWidth >> 5;
                        rowX = viewX + laneSpans[row];
                        int savedColor = -1;
                        // The three rows before the bump use palette entry 10. Rows inside it are
                        // widened by a shift that is largest at the middle and rises toward the
                        // far end, and the first bump row uses palette 1.
                        if (highlightStart >= 0) {
                            if (row < highlightStart && row >= highlightStart - 3) {
                                savedColor = rowColorIdx;
                                rowColorIdx = 6;
                            } else if (row >= highlightStart && row <= highlightEnd && bumpHalf > 0) {
                                // Example at the middle row 60 with end 80: rise (20 * 2) / 3 =
                                // 13, shift 13 + 3 = 16, so the row grows by 32 pixels.
                                int rise = ((highlightEnd - row) * 2) / 3;
                                int shift;
                                if (row <= bumpMid) {
                                    shift = rise + (3 - ((bumpMid - row) * 3) / bumpHalf);
                                } else {
                                    shift = rise + (3 - ((row - bumpMid) * 3) / bumpHalf);
                                }
                                rowX -= shift;
                                rowWidth += 2 * shift;
                                rowBand = 2;
                                if (row == highlightStart) {
                                    savedColor = rowColorIdx;
                                    rowColorIdx = -3;
                                } else {
                                    rowColorIdx = 0;
                                }
                            }
                        }
                        // Clips the road span to 0..175 before filling, covering left overhang,
                        // right overhang and both.
                        if (rowX < 0) {
                            if (rowWidth + rowX > 0) {
                                if (rowWidth + rowX <= 176) {
                                    graphics.setColor(palette[rowColorIdx + 4][0], palette[rowColorIdx + 4][1], palette[rowColorIdx + 4][2]);
                                    graphics.fillRect(0, bandTop + roadRow, rowWidth + rowX, 1);
                                } else {
                                    graphics.setColor(palette[rowColorIdx + 4][0], palette[rowColorIdx + 4][1], palette[rowColorIdx + 4][2]);
                                    graphics.fillRect(0, bandTop + roadRow, 176, 1);
                                }
                            }
                        } else if (rowWidth + rowX <= 176) {
                            graphics.setColor(palette[rowColorIdx + 4][0], palette[rowColorIdx + 4][1], palette[rowColorIdx + 4][2]);
                            graphics.fillRect(rowX, bandTop + roadRow, rowWidth, 1);
                        } else if (rowX < 176) {
                            graphics.setColor(palette[rowColorIdx + 4][0], palette[rowColorIdx + 4][1], palette[rowColorIdx + 4][2]);
                            graphics.fillRect(rowX, bandTop + roadRow, 176, 1);
                        }
                        // Restores the stripe colour after a bump-coloured row so the stripe
                        // pattern continues.
                        if (savedColor >= 0) {
                            rowColorIdx = savedColor;
                        }
                        // Edge markings appear only on stripes of colour 0, giving dashed borders.
                        if (rowColorIdx == 0) {
                            if (rowX < 0 && rowBand + rowX > 0 && rowBand + rowX <= 176) {
                                graphics.setColor(palette[1][0], palette[1][1], palette[1][2]);
                                graphics.fillRect(0, bandTop + roadRow, rowBand + rowX, 1);
                            }
                            if (rowX > 0 && rowBand + rowX <= 176) {
                                graphics.setColor(palette[1][0], palette[1][1], palette[1][2]);
                                graphics.fillRect(rowX, bandTop + roadRow, rowBand, 1);
                            }
                            rowEnd = rowX + rowWidth - rowBand;
                            if (rowEnd < 0 && rowBand + rowEnd > 0) {
                                if (rowBand + rowEnd <= 176) {
                                    graphics.setColor(palette[1][0], palette[1][1], palette[1][2]);
                                    graphics.fillRect(0, bandTop + roadRow, rowBand + rowEnd, 1);
                                } else {
                                    graphics.setColor(palette[1][0], palette[1][1], palette[1][2]);
                                    graphics.fillRect(0, bandTop + roadRow, 176, 1);
                                }
                            } else if (rowEnd > 0 && rowBand > 0 && rowBand + rowEnd <= 176) {
                                graphics.setColor(palette[1][0], palette[1][1], palette[1][2]);
                                graphics.fillRect(rowEnd, bandTop + roadRow, rowBand, 1);
                            }
                        }
                        // Counts down the current run; at its end the colour flips and the next
                        // run length is taken.
                        rowTop--;
                        rowBytes += 176;
                        if (rowTop <= 0) {
                            rowColorIdx = 1 - rowColorIdx;
                            rowTop = roadTiles[tile][tileIndex];
                            tileIndex++;
                        }
                    }

                    nearFinish = rowCount > clipBottom && rowCount < clipTop;
                    leftVisible = false;
                    rightVisible = false;
                    crossing = false;
                    // The zone's structure is drawn only while part of it lies above the last
                    // drawn row.
                    if (clipBottom < rowCount) {
                        drawRoadBands(tile, rowColorIdx, rowBytes, viewX);
                        int farRow = clipTop;
                        if (farRow < 0) {
                            farRow = 0;
                        }
                        if (farRow >= rowCount) {
                            farRow = rowCount - 1;
                        }
                        int nearRow = clipBottom;
                        if (nearRow < 0) {
                            nearRow = 0;
                        }
                        rowX = laneSpans[farRow] + viewX;
                        rowEnd = rowX + laneWidths[farRow];
                        rowLeft = laneSpans[nearRow] + viewX;
                        rowRight = rowLeft + laneWidths[nearRow];
                        highlightEnd = roadTop + farRow;
                        highlightY2 = roadTop + nearRow;
                        // Outside view (leftVisible) while the zone's far row is on screen and its
                        // edge is within the screen. Otherwise the inside view is used, with edges
                        // frozen and widened by 2 pixels per frame.
                        if (clipTop + roadTop < 208 && clipTop < rowCount && (rowX >= 0 || rowEnd < 176)) {
                            leftVisible = true;
                        } else {
                            rightVisible = true;
                        }
                        // Computed from the far row's edges and the car's centre; nothing else in
                        // this code reads it.
                        crossing = (rowX < 0 || rowEnd >= 176) && rowX < 88 + roadSway && rowEnd > 88 + roadSway;
                        roadFrames++;
                        if (rightVisible) {
                            if (!edgeStored) {
                                edgeLeft = rowX;
                                edgeRight = rowEnd;
                                sideCounter = 0;
                                edgeStored = true;
                            }
                            rowX = edgeLeft - sideCounter * 2;
                            rowEnd = edgeRight + sideCounter * 2;
                            sideCounter++;
                        }
                        // The wall above the far row grows by 5 pixels per frame up to half the
                        // road width at that row.
                        overlayTop += 5;
                        if (overlayTop > laneWidths[farRow] / 2) {
                            overlayTop = laneWidths[farRow] / 2;
                        }
                        highlightStart = highlightEnd - overlayTop;
                        farEdgeY = highlightY2 - laneWidths[nearRow] / 2;
                        int wallTop = highlightStart - overlayTop;
                        // Outside view: fills beside and above the entrance, a dark fill inside
                        // it, and after 8 frames white lines from the far edges to the near edges.
                        if (leftVisible) {
                            graphics.setColor(-5592406);
                            graphics.fillRect(0, highlightStart, rowX, (highlightEnd - highlightStart) + 1);
                            graphics.fillRect(rowEnd, highlightStart, 176 - rowEnd, (highlightEnd - highlightStart) + 1);
                            graphics.fillRect(0, wallTop, 176, overlayTop);
                            graphics.setColor(-16777216);
                            graphics.fillRect(rowX, highlightStart, rowEnd - rowX, highlightY2 - highlightStart);
                            graphics.setColor(0xffffff);
                            if (roadFrames > 8 && highlightStart < farEdgeY) {
                                if (rowX < rowLeft) {
                                    graphics.drawLine(rowX, highlightStart, rowLeft, farEdgeY);
                                }
                                if (rowEnd > rowRight) {
                                    graphics.drawLine(rowEnd, highlightStart, rowRight, farEdgeY);
                                }
                            }
                        } else {
                            // Inside view: dark fills around the near edges, or a top fill that
                            // shrinks by 15 per frame once the near row spans the screen, plus
                            // white edge lines and a growing fill above.
                            fillBase += 15;
                            graphics.setColor(-16777216);
                            if (rowLeft < 0 && rowRight >= 176) {
                                if (fillHeight > 0) {
                                    graphics.fillRect(0, 0, 176, fillHeight);
                                    fillHeight -= 15;
                                }
                            } else {
                                graphics.fillRect(0, 0, rowLeft, highlightY2);
                                graphics.fillRect(rowLeft, 0, rowRight - rowLeft, farEdgeY);
                                graphics.fillRect(rowRight, 0, 176 - rowRight, highlightY2);
                                fillHeight = farEdgeY;
                            }
                            if (highlightStart < 208) {
                                graphics.setColor(0xffffff);
                                graphics.drawLine(rowX, highlightStart, rowLeft, farEdgeY);
                                graphics.drawLine(rowEnd, highlightStart, rowRight, farEdgeY);
                                if (highlightStart > fillBase) {
                                    graphics.setColor(-5592406);
                                    graphics.fillRect(0, 0, 176, highlightStart - fillBase);
                                }
                            }
                        }
                        // At the near end, once the zone covers half the road, a white block fills
                        // the overlap of the near and far spans.
                        if (nearRow >= 0 && nearRow < 1 && clipTop >= rowCount / 2) {
                            graphics.setColor(0xffffff);
                            if (rowX > rowLeft) {
                                rowLeft = rowX;
                            }
                            if (rowEnd < rowRight) {
                                rowRight = rowEnd;
                            }
                            graphics.fillRect(rowLeft, farEdgeY, rowRight - rowLeft, highlightY2 - farEdgeY);
                        }
                    }
                    nearFinish = rightVisible;
                    // With neither view active, the overlay state resets for the next zone.
                    if (!leftVisible && !rightVisible) {
                        overlayTop = 0;
                        fillBase = 0;
                        fillHeight = 0;
                        sideCounter = 0;
                        edgeStored = false;
                    }
                    // Roadside sprites are skipped only in the inside view, which already called
                    // drawRoadBands before drawing its fills.
                    if (!rightVisible) {
                        drawRoadBands(tile, rowColorIdx, rowBytes, viewX);
                    }
                    // The zone moves toward the player by speed/15 rows per paint, for example 2
                    // rows at speed 39.
                    clipTop += player.speed / 15;
                    clipBottom += player.speed / 15;
                    if (missileFlying) {
                        // The missile cell is chosen by age: 57 - 19 * missileStep gives source x
                        // 57, 38, 19 or 0.
                        drawSprite(graphics, 24, missileX + roadSway, 137 + missileY, 57 - 19 * missileStep, 0, 19, 23, 256);
                    }
                    for (int n = 0; n < 4; n++) {
                        if (racers[n].state != 2) {
                            spriteX = racers[n].screenX + roadSway;
                            spriteY = racers[n].screenY;
                            spriteType = racers[n].speedIndex;
                            switch (racers[n].raceType) {
                                // Gate: two posts and a crossbar in red at the gate's row. Post
                                // width is 1/32 and crossbar height 1/8 of the road width there.
                                case 0: {
                                    int row = (racers[n].screenY - laneX[0]) - (140 - wobble);
                                    if (row < 0) {
                                        row = 0;
                                    }
                                    if (row >= laneX.length) {
                                        row = laneX.length - 1;
                                    }
                                    highlightEnd = racers[n].screenY;
                                    highlightStart = highlightEnd - laneWidths[row] / 2;
                                    rowX = viewX + laneSpans[row];
                                    graphics.setColor(0xff0000);
                                    graphics.setClip(0, 0, 176, 208);
                                    graphics.clipRect(0, 0, 176, 208);
                                    graphics.fillRect(rowX, highlightStart, laneWidths[row] >> 5, highlightEnd - highlightStart);
                                    graphics.fillRect((rowX + laneWidths[row]) - (laneWidths[row] >> 5), highlightStart, laneWidths[row] >> 5, highlightEnd - highlightStart);
                                    graphics.fillRect(rowX + (laneWidths[row] >> 5), highlightStart, laneWidths[row] - (laneWidths[row] >> 5), laneWidths[row] >> 3);
                                    break;
                                }

                                case 1:
                                    // Pickups use cells 16, 17 or 18 pixels wide chosen by
                                    // speedIndex, centred on their position.
                                    drawSprite(graphics, 12, spriteX, spriteY, spriteType * 16, 0, 16, 20, 4096 + 256);
                                    break;

                                case 3:
                                    drawSprite(graphics, 13, spriteX, spriteY, spriteType * 17, 0, 17, 28, 4096 + 256);
                                    break;

                                case 4:
                                    drawSprite(graphics, 31, spriteX, spriteY, spriteType * 18, 0, 18, 24, 4096 + 256);
                                    break;
                            }
                        }
                    }

                    // Rival: a colour variant or the plain sprite, scaled by speedIndex, with the
                    // bomb and blinking fuse on top in bomb state 2. A wrecked rival plays
                    // explosion frames 30 - bumpCount.
                    if (rival.engineOn && !rival.exploded) {
                        spriteY = rival.screenY;
                        spriteX = rival.screenX + roadSway;
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        if (!rival.waiting) {
                            int frameHeight;
                            if (rivalCount % 3 != 0) {
                                fxIndex = (byte) rivalColor;
                                frameHeight = carSpriteRects[rival.speedIndex][3];
                                drawSprite(graphics, 42 + rivalColor, spriteX, spriteY, carSpriteRects[rival.speedIndex][0], carSpriteRects[rival.speedIndex][1], carSpriteRects[rival.speedIndex][2], carSpriteRects[rival.speedIndex][3], 4096 + 256);
                            } else {
                                frameHeight = carSpriteRects2[rival.speedIndex][3];
                                drawSprite(graphics, 0, spriteX, spriteY, carSpriteRects2[rival.speedIndex][0], carSpriteRects2[rival.speedIndex][1], carSpriteRects2[rival.speedIndex][2], carSpriteRects2[rival.speedIndex][3], 4096 + 256);
                            }
                            if (bombState == 2) {
                                drawSprite(graphics, 11, spriteX, spriteY + bounce - frameHeight / 2 - 21, rival.speedIndex * 14, 0, 14, 24, 256);
                                if (frame % 2 == 1) {
                                    drawSprite(graphics, 33, spriteX + 6, spriteY + bounce - frameHeight / 2 - (11 - rival.speedIndex * 2) - bombTimer, 26, 0, 10, 10, 4096 + 256);
                                }
                            }
                        } else {
                            missileY = -100;
                            drawSprite(graphics, 30 - rival.bumpCount, spriteX, spriteY, 0, 0, spriteSizes[30 - rival.bumpCount][0], spriteSizes[30 - rival.bumpCount][1], 4096 + 256);
                            // A wreck that has left the screen jumps to bumpCount 5.
                            if (spriteY < 0 || spriteY > 208) {
                                rival.bumpCount = 5;
                            }
                        }
                    }
                    spriteX = 88 + roadSway;
                    spriteY = player.posY;
                    int carSprite;
                    // The car sprite and base top speed are reapplied every paint: career mode
                    // follows carSet, arcade mode always uses car set 0.
                    if (careerMode) {
                        if (carSet == 0) {
                            carSprite = 36;
                            player.maxSpeed = 39;
                        } else {
                            carSprite = 1;
                            player.maxSpeed = 47;
                        }
                    } else {
                        carSprite = 36;
                        player.maxSpeed = 39;
                    }
                    // During the intro the car is drawn below its place by the slide and the
                    // drop-in bounce.
                    if (frame < 64) {
                        drawSprite(graphics, carSprite, spriteX, spriteY + bounce + 208 + 137 - stripOffset, player.animFrame * 50, 35, 50, 35, 4096 + 256);
                    } else if (player.sceneState == 1) {
                        if (spriteY < 49) {
                            drawSprite(graphics, 33, spriteX, 137 + player.drawY - 6 + bounce, 0, 0, 26, 13, 4096 + 256);
                        }
                        if (!turboOn) {
                            spriteXSave = spriteX;
                            spriteYSave = (137 + spriteY) + bounce - 1 + Math.abs(player.animFrame - 2);
                            if (carSprite == 36) {
                                graphics.drawImage(carImages[0][laneTarget][player.animFrame], spriteXSave, spriteYSave, 3);
                            } else {
                                graphics.drawImage(carImages[1][laneTarget][player.animFrame], spriteXSave, spriteYSave, 3);
                            }
                        } else {
                            pitFrame++;
                            int shake = pitFrame % 2;
                            if (player.wheelAngle == 0) {
                                drawSprite(graphics, 35, spriteX, 137 + spriteY + 14, 0, 15 * shake + 2, 176, 15, 4096 + 256);
                            }
                            spriteXSave = spriteX;
                            spriteYSave = 137 + spriteY + bounce + shake;
                            if (carSprite == 36) {
                                graphics.drawImage(carImages[0][laneTarget][player.animFrame], spriteXSave, spriteYSave, 3);
                            } else {
                                graphics.drawImage(carImages[1][laneTarget][player.animFrame], spriteXSave, spriteYSave, 3);
                            }
                        }
                        // The blinking strip under the car shows while steering or while
                        // accelerating below top speed without turbo. wheelAngle 0 is required to
                        // draw it.
                        if (leftKey == 1 || rightKey == 1 || player.speed < player.maxSpeed && !turboOn && player.moving) {
                            blinkCounter++;
                            if (blinkCounter == 2) {
                                blinkCounter = 0;
                                blinkOn = blinkOn != 0 ? (short) 0 : (short) 1;
                            }
                            if (player.wheelAngle == 0) {
                                drawSprite(graphics, 39, spriteX, 137 + spriteY + 16, 0, 8 * blinkOn, 176, 15, 4096 + 256);
                            }
                        }
                        // The bomb on the player sits at bombY, with a fuse spark that rises as
                        // the countdown falls.
                        if (bombState == 1) {
                            drawSprite(graphics, 11, spriteX, (137 + bombY) - 20 + bounce, 0, 0, 14, 24, 256);
                            if (frame % 2 == 1) {
                                drawSprite(graphics, 33, spriteX + 6, (137 + bombY) - 9 + bounce - bombTimer, 26, 0, 10, 10, 4096 + 256);
                            }
                        }
                    } else if (player.sceneState == 2) {
                        // Explosion frames 30 - hitTicks while the car is destroyed.
                        drawSprite(graphics, 30 - player.hitTicks, spriteX, 137 + spriteY, 0, 0, spriteSizes[30 - player.hitTicks][0], spriteSizes[30 - player.hitTicks][1], 4096 + 256);
                    }
                    if (showTurbo || turboOn) {
                        // Turbo gauge slides right and its source window shifts as flashTimer
                        // grows, cycling three rows by frame.
                        drawSprite(graphics, 17, 144 + flashTimer, 1, 1 + flashTimer, 7 * (frame % 3), 31, 7, 0);
                    }
                    if (hudShake > -19) {
                        // Ammo HUD: icon and count digit, shifted left by hudShake as it slides
                        // out.
                        drawSprite(graphics, 33, 2, 1, 64 - hudShake, 32, 24 + hudShake, 24, 0);
                        drawSprite(graphics, 34, 28 + hudShake, 4, ammo * 8, 0, 8, 12, 0);
                    }
                    // Lap number is shown in the second half of the 15-frame flash.
                    if (lapFlash && lapTimer > 8) {
                        drawSprite(graphics, 33, 60, 100, 63, 56, 36, 21, 0);
                        drawSprite(graphics, 15, 102, 100, lapCount * 13, 0, 13, 22, 0);
                    }
                    drawSprite(graphics, 33, 153, 121, 64, 0, 23, 32, 0);
                    drawSprite(graphics, 33, 141, 169, 70, 77, 35, 37, 0);
                    // Needle example: speed 39 gives index 16, so the tip is at (174, 188),
                    // pointing right; speed 55 or more gives index 0, pointing straight up to
                    // (159, 173).
                    hudIndex = (short) (55 - player.speed);
                    if (hudIndex < 0) {
                        hudIndex = 0;
                    }
                    if (hudIndex > 48) {
                        hudIndex = 48;
                    }
                    graphics.setColor(0xf10909);
                    graphics.drawLine(159, 188, 159 + (sinTable[hudIndex] * 15) / 100, 188 - (cosTable[hudIndex] * 15) / 100);
                    // Kills as two digit cells 8 pixels wide. Example: 12 draws cells 1 and 2.
                    drawSprite(graphics, 34, 156, 155, (kills / 10) * 8, 0, 8, 12, 0);
                    drawSprite(graphics, 34, 164, 155, (kills % 10) * 8, 0, 8, 12, 0);
                    // The bomb run shows the bomb countdown; other modes show timeLeft / 16.
                    if (gameMode == 2) {
                        timeDisplay = bombTimer;
                    } else {
                        timeDisplay = (short) (timeLeft >> 4);
                    }
                    // Below 11 the clock background blinks, and sound 7 plays once until the value
                    // rises again.
                    if (timeDisplay < 11 && raceRunning) {
                        blinkFrame++;
                        if (blinkFrame >= 6) {
                            blinkFrame = 0;
                        }
                        if (blinkFrame < 3) {
                            graphics.setColor(0xffffff);
                        } else if (blinkFrame < 6) {
                            graphics.setColor(0xff0000);
                        }
                        graphics.fillRect(73, 1, 30, 23);
                        if (!alarmOn) {
                            alarmOn = true;
                            playSound(7);
                        }
                    } else {
                        alarmOn = false;
                    }
                    // In the bomb run the clock stays hidden until the bomb starts. Digit cells
                    // are 13 pixels wide.
                    if (gameMode != 2 || bombState > 0) {
                        drawSprite(graphics, 15, 81, 2, 13 * (timeDisplay / 10), 0, 13, 22, 0x100);
                        if (timeDisplay % 10 == 7) {
                            drawSprite(graphics, 15, 95, 2, 13 * (timeDisplay % 10), 0, 13, 22, 0x100);
                        } else {
                            drawSprite(graphics, 15, 95, 2, 13 * (timeDisplay % 10), 0, 13, 22, 0x100);
                        }
                    }
                    // Bonus text flashes on three of every six frames while the gate bonus runs.
                    if (bonusFlash > 2 && !raceFinished && frame % 6 > 2) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        drawSprite(graphics, 33, 88, 70, 0, 114, 89, 12, 4096 + 256);
                    }
                    // Intro overlays: one sprite from frame 11 with sound 14 at frame 25, another
                    // from 45 until the race starts.
                    if (frame < 45) {
                        if (frame > 10) {
                            drawSprite(graphics, 33, 58, 90, 0, 59, 59, 27, 0);
                            if (frame == 25) {
                                playSound(14);
                            }
                        }
                        bounce -= 3;
                        if (bounce < 0) {
                            bounce = 0;
                        }
                    } else if (frame < 64) {
                        drawSprite(graphics, 33, 56, 85, 0, 20, 63, 38, 0);
                    }
                    if (raceFinished && finishTimer > 10) {
                        drawSprite(graphics, 33, 88, 90, 0, 86, 70, 26, 4096 + 256);
                    }
                    // Hints show while their timers, set on the first turbo and ammo pickups, run.
                    if (messageTimer > 0) {
                        drawMessage(0);
                    }
                    if (messageTimer2 > 0) {
                        drawMessage(1);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    break;
                }

                case 2:
                    // Pause menu: the panel grows, then the three entries are drawn in white and
                    // the selected one is redrawn in the highlight colour.
                    drawBackground(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(5, 2, pixelX + 2, pixelY + 4);
                    drawPanel(graphics, 5, 2, pixelX, pixelY);
                    if (pixelY >= 182) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(5, 2, pixelX, pixelY);
                        setColorValue(0xffffff);
                        drawCentered("RESUME", 40);
                        if (soundOn == 1) {
                            drawCentered("SOUND ON", 88);
                        } else {
                            drawCentered("SOUND OFF", 88);
                        }
                        drawCentered("QUIT", 136);
                        setColorValue(0xffd200);
                        if (menuSelection == 0) {
                            drawCentered("RESUME", 40);
                        } else if (menuSelection == 1) {
                            if (soundOn == 1) {
                                drawCentered("SOUND ON", 88);
                            } else {
                                drawCentered("SOUND OFF", 88);
                            }
                        } else {
                            drawCentered("QUIT", 136);
                        }
                    }
                    break;

                case 3:
                case 12:
                default:
                    break;

                case 4:
                    // Loading screen. The bar is loadIndex * 80 / 48 pixels wide, so step 24 fills
                    // 40 of 80.
                    graphics.setColor(0);
                    graphics.setFont(Font.getFont(64, 0, 8));
                    graphics.drawString("Speed Devils", 88, 142, 17);
                    graphics.drawString("\u00a9 Acme Games 2003", 88, 182, 17);
                    graphics.drawRect(48, 159, 80, 16);
                    graphics.fillRect(48, 159, (loadIndex * 80) / 48, 16);
                    break;

                case 5:
                    // Lost screen: a contact face by stage (or a fixed face in arcade mode), then
                    // the three result lines.
                    drawBackground(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(5, 2, pixelX + 2, pixelY + 4);
                    drawPanel(graphics, 5, 2, pixelX, pixelY);
                    if (pixelY >= 182) {
                        if (careerMode) {
                            if (stage % 3 == 0 || stage == 8) {
                                drawSprite(graphics, 10, 12, 38, 0, 40, 21, 21, 4096);
                            } else if (stage % 3 == 1) {
                                drawSprite(graphics, 10, 12, 38, 21, 40, 21, 21, 4096);
                            } else if (stage % 3 == 2) {
                                drawSprite(graphics, 10, 12, 38, 42, 40, 28, 21, 4096);
                            }
                        } else {
                            drawSprite(graphics, 10, 12, 45, 0, 40, 21, 21, 4096);
                        }
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(5, 2, pixelX, pixelY);
                        setColorValue(0xffffff);
                        for (int k = 0; k < 3; k++) {
                            drawCentered(menuLines[k], 2 + (38 * (k + 1) + 10 * k));
                        }

                    }
                    break;

                case 6:
                    // Win screen: sliding sprites, then from pixelY 48 eight letter cells 13
                    // pixels apart bob on sine phases 4 steps apart, by up to ±12 pixels.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 40);
                    graphics.fillRect(0, 168, 176, 40);
                    drawSprite(graphics, 32, 0, 40, 0, 0, 176, 208, 0);
                    drawSprite(graphics, 8, pixelX - 86, 50, 0, 0, 86, 87, 1);
                    drawSprite(graphics, 7, 176 - pixelY, 3, 0, 0, 176, 208, 1);
                    if (pixelY >= 48) {
                        drawSprite(graphics, 9, 40, 120 + (sinTable[ticker] >> 3), 0, 0, 13, 19, 0);
                        drawSprite(graphics, 9, 53, 120 + (sinTable[(ticker + 4) % 64] >> 3), 13, 0, 13, 19, 0);
                        drawSprite(graphics, 9, 66, 120 + (sinTable[(ticker + 8) % 64] >> 3), 26, 0, 13, 19, 0);
                        drawSprite(graphics, 9, 79, 120 + (sinTable[(ticker + 12) % 64] >> 3), 39, 0, 13, 19, 0);
                        drawSprite(graphics, 9, 92, 120 + (sinTable[(ticker + 16) % 64] >> 3), 52, 0, 13, 19, 0);
                        drawSprite(graphics, 9, 105, 120 + (sinTable[(ticker + 20) % 64] >> 3), 65, 0, 13, 19, 0);
                        drawSprite(graphics, 9, 118, 120 + (sinTable[(ticker + 24) % 64] >> 3), 78, 0, 13, 19, 0);
                        drawSprite(graphics, 9, 131, 120 + (sinTable[(ticker + 28) % 64] >> 3), 91, 0, 13, 19, 0);
                    }
                    break;

                case 7:
                    // Menu screen. The clip grows with pixelX; the garage uses two panels.
                    drawBackground(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(5, 2, pixelX + 2, 208);
                    if (!splitPanel) {
                        drawPanel(graphics, 5, 2, pixelX, pixelY);
                    } else {
                        drawPanel(graphics, 5, 2, pixelX, 138);
                        drawPanel(graphics, 5, 150, pixelX, 48);
                    }
                    if (pixelY >= 182) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(5, 2, pixelX, pixelY);
                        setColorValue(0xffffff);
                        // Pages 0..2 draw the unselected entries, then the selected one in the
                        // highlight colour. On page 0 the sound entry also shows its state.
                        if (menuPage == 0 || menuPage == 1 || menuPage == 2) {
                            if (menuPage == 0) {
                                for (int i1 = 0; i1 < 3; i1++) {
                                    if (i1 != menuSelection && menuLines[i1] != "" && menuLines[i1] != "SOUND") {
                                        drawCentered(menuLines[i1], 2 + (38 * (i1 + 1) + 10 * i1));
                                    }
                                }

                            } else {
                                for (int j1 = 0; j1 < 3; j1++) {
                                    if (j1 != menuSelection && menuLines[j1] != "" && menuLines[j1] != "SOUND") {
                                        drawCentered(menuLines[j1], 2 + (38 * (j1 + 1) + 10 * j1));
                                    }
                                }

                            }
                            if (menuPage == 0) {
                                drawCentered((new StringBuffer()).append(menuLines[2]).append(" ").append(menuLines[4]).toString(), 136);
                            } else if (menuPage == 2) {
                                drawArrow(graphics, 12, 40);
                            }
                            setColorValue(0xffd200);
                            if (menuSelection == 0) {
                                if (menuPage == 0) {
                                    drawCentered(menuLines[0], 40);
                                } else {
                                    drawCentered(menuLines[0], 40);
                                }
                                if (menuPage == 2) {
                                    drawArrow(graphics, 12, 40);
                                }
                            } else if (menuSelection == 1) {
                                if (menuPage == 0) {
                                    drawCentered(menuLines[1], 88);
                                } else {
                                    drawCentered(menuLines[1], 88);
                                }
                            } else if (menuSelection == 2) {
                                if (menuPage == 0) {
                                    if (menuLines[2] == "SOUND") {
                                        drawCentered((new StringBuffer()).append(menuLines[2]).append(" ").append(menuLines[4]).toString(), 136);
                                    } else {
                                        drawCentered(menuLines[2], 136);
                                    }
                                } else if (menuLines[2] == "SOUND") {
                                    drawCentered((new StringBuffer()).append(menuLines[2]).append(" ").append(menuLines[4]).toString(), 136);
                                } else {
                                    drawCentered(menuLines[2], 136);
                                }
                            } else if (menuPage != 0) {
                                drawCentered(menuLines[3], 184);
                            }
                        } else if (menuPage == 4) {
                            if (menuSelection == 0) {
                                drawCentered(menuLines[1], 120);
                            } else {
                                drawCentered(menuLines[0], 56);
                            }
                            drawArrow(graphics, 12, 56);
                            setColorValue(0xffd200);
                            if (menuSelection == 0) {
                                drawCentered(menuLines[0], 56);
                            } else {
                                drawCentered(menuLines[1], 120);
                            }
                        } else if (menuPage == -1) {
                            setColorValue(0xffffff);
                            for (int k1 = 0; k1 < 3; k1++) {
                                drawCentered(menuLines[k1], 2 + (38 * (k1 + 1) + 10 * k1));
                            }

                        } else if (menuPage == 3) {
                            // Garage: item names left-aligned, prices right-aligned at x 160
                            // (anchor 24 is TOP|RIGHT), and the money line below.
                            for (int l1 = 0; l1 < 4; l1++) {
                                drawText(menuLines[l1], 12, 2 + (16 * (l1 + 1) + 10 * l1));
                            }

                            for (int i2 = 0; i2 < 3; i2++) {
                                graphics.drawString(menuLines[i2 + 10], 160, 2 + (16 * (i2 + 1) + 10 * i2), 24);
                            }

                            drawText(menuLines[5], 12, 169);
                            if (menuSelection >= 0 && menuSelection < 4) {
                                setColorValue(0xffd200);
                                drawText(menuLines[menuSelection], 12, 2 + (16 * (menuSelection + 1) + 10 * menuSelection));
                            }
                        } else if (menuPage == 5) {
                            // Story page: the contact face, six lines with 27-pixel spacing, and
                            // CONTINUE or BACK highlighted.
                            if (stage % 3 == 0 || stage == 8) {
                                drawSprite(graphics, 10, 12, 17, 0, 40, 21, 21, 0);
                            } else if (stage % 3 == 1) {
                                drawSprite(graphics, 10, 12, 17, 21, 40, 21, 21, 0);
                            } else if (stage % 3 == 2) {
                                drawSprite(graphics, 10, 12, 17, 42, 40, 28, 21, 0);
                            }
                            graphics.setClip(0, 0, 176, 208);
                            graphics.clipRect(5, 2, pixelX, pixelY);
                            setColorValue(0xffffff);
                            for (int j2 = 0; j2 < 6; j2++) {
                                drawCentered(menuLines[j2], 2 + (17 * (j2 + 1) + 10 * j2));
                            }

                            if (menuSelection == 0 || menuSelection == 1) {
                                setColorValue(0xffd200);
                                drawCentered(menuLines[menuSelection + 4], 2 + (17 * (menuSelection + 4 + 1) + 10 * (menuSelection + 4)));
                            }
                        } else if (menuPage == 6) {
                            graphics.setClip(0, 0, 176, 208);
                            graphics.clipRect(5, 2, pixelX, pixelY);
                            setColorValue(0xffffff);
                            for (int k2 = 0; k2 < 3; k2++) {
                                drawCentered(menuLines[k2], 2 + (38 * (k2 + 1) + 10 * k2));
                            }

                        }
                    }
                    break;

                case 8:
                    // Track select: colour fill, label bar, a quarter of sprite 6 for the level
                    // drawn twice side by side, the track picture centred at pixelY, and a lock
                    // banner above the unlocked range.
                    graphics.setColor(bgColors[currentLevel - 1]);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 22);
                    setColorValue(0xffffff);
                    graphics.drawString(difficultyName, 174, 5, 24);
                    // Sprite 6 stacks one band per level, each a quarter of its height; the level
                    // picks the source row.
                    drawSprite(graphics, 6, 0, 208 - spriteSizes[6][1] / 4, 0, (currentLevel - 1) * (spriteSizes[6][1] / 4), 176, spriteSizes[6][1] / 4, 0);
                    drawSprite(graphics, 6, spriteSizes[6][0], 208 - spriteSizes[6][1] / 4, 0, (currentLevel - 1) * (spriteSizes[6][1] / 4), 176, spriteSizes[6][1] / 4, 0);
                    drawSprite(graphics, 18 + (currentLevel - 1), pixelY, 50, 0, 0, 176, 208, 256);
                    drawSprite(graphics, 10, 60, 1, 0, 0, 47, 20, 256);
                    setColorValue(0xffffff);
                    graphics.drawString(trackName, 88, 130, 17);
                    if (currentLevel > maxUnlocked) {
                        int i3 = 104;
                        graphics.setColor(14297);
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(0, 0, 176, 208);
                        graphics.fillRect(0, i3 - 2, 176, 14);
                        setColorValue(0xffffff);
                        drawCentered("Not available", i3);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(0, 0, 176, 208);
                    drawSprite(graphics, 10, 4 - (sinTable[ticker] >> 6), 4, 69, 61, 17, 14, 0);
                    drawSprite(graphics, 10, 99 + (sinTable[ticker] >> 6), 4, 69, 61, 17, 14, 1);
                    break;

                // Congratulations panel, always full width, showing three lines.
                case 9:
                    drawBackground(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(5, 2, pixelX + 2, pixelY + 4);
                    pixelX = 166;
                    drawPanel(graphics, 5, 2, pixelX, pixelY);
                    if (pixelY >= 182) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(5, 2, pixelX, pixelY);
                        setColorValue(0xffffff);
                        for (int j3 = 0; j3 < 3; j3++) {
                            drawCentered(menuLines[j3], 2 + (38 * (j3 + 1) + 10 * j3));
                        }

                    }
                    break;

                case 10:
                    // Help panel. On the controls page a scroll arrow is drawn at the bottom; on
                    // the tips page four lines are spaced further apart.
                    drawBackground(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(5, 2, pixelX + 2, pixelY + 4);
                    if (pixelX > 166) {
                        pixelX = 166;
                    }
                    if (pixelY > 203) {
                        pixelY = 203;
                    }
                    drawPanel(graphics, 5, 2, pixelX, pixelY);
                    if (pixelY >= 182) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(5, 2, pixelX, pixelY);
                        setColorValue(0xffffff);
                        if (menuMode == 0) {
                            for (int k3 = 0; k3 < 5; k3++) {
                                if (menuLines[k3] == "CONTROLES") {
                                    drawCentered(menuLines[k3], 2 + (17 * (k3 + 1) + 10 * k3));
                                } else {
                                    drawCentered(menuLines[k3], 2 + (17 * (k3 + 1) + 10 * k3));
                                }
                            }

                            drawScrollArrow(154);
                        } else {
                            for (int l3 = 0; l3 < 4; l3++) {
                                drawCentered(menuLines[l3], 2 + (28 * (l3 + 1) + 10 * l3));
                            }

                        }
                    }
                    break;

                case 11:
                    // Stats panel: a centred heading and three left-aligned figures.
                    drawBackground(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(5, 2, pixelX + 2, pixelY + 4);
                    pixelX = 166;
                    drawPanel(graphics, 5, 2, pixelX, pixelY);
                    if (pixelY >= 182) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(5, 2, pixelX, pixelY);
                        setColorValue(0xffffff);
                        graphics.drawString(menuLines[0], 88, 30, 17);
                        for (int i4 = 1; i4 < 4; i4++) {
                            drawText(menuLines[i4], 12, 2 + (28 * (i4 + 1) + 10 * i4));
                        }

                    }
                    break;

                case 14:
                    // Credits panel: five lines and a scroll arrow.
                    drawBackground(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(5, 2, pixelX + 2, pixelY + 4);
                    if (pixelX > 166) {
                        pixelX = 166;
                    }
                    if (pixelY > 203) {
                        pixelY = 203;
                    }
                    drawPanel(graphics, 5, 2, pixelX, pixelY);
                    if (pixelY >= 182) {
                        graphics.setClip(0, 0, 176, 208);
                        graphics.clipRect(5, 2, pixelX, pixelY);
                        setColorValue(0xffffff);
                        for (int j4 = 0; j4 < 5; j4++) {
                            drawCentered(menuLines[j4], 2 + (17 * (j4 + 1) + 10 * j4));
                        }

                        drawScrollArrow(154);
                    }
                    break;

                case 15:
                    // Model list, with the current model in the highlight colour.
                    drawBackground(graphics);
                    graphics.setClip(0, 0, 176, 208);
                    graphics.clipRect(5, 2, pixelX + 2, 208);
                    drawPanel(graphics, 5, 2, pixelX, pixelY);
                    if (pixelX >= 166) {
                        for (int k4 = 0; k4 < PhoneModels.MODEL_NAMES.length; k4++) {
                            if (modelIndex == k4) {
                                graphics.setColor(0xffd200);
                            } else {
                                graphics.setColor(0xffffff);
                            }
                            drawCentered(PhoneModels.MODEL_NAMES[k4], 2 + (17 * (k4 + 1) + 10 * k4) + 1);
                        }

                    }
                    break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        painting = false;
    }

    /**
     * Draws the small arrow cell centred at x 88 once the panel is full height.
     */
    private final void drawScrollArrow(int i) {
        if (pixelY >= 182) {
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);
            drawSprite(graphics, 10, 88, i, 69, 76, 9, 5, 256);
        }
    }

    // draws the roadside decorations on both edges of the road
    private final void drawRoadBands(int tile, int colorIdx, int bytes, int offsetX) {
        // Walks the same stripe runs as the road loop. At each run start it places a pair of
        // sprites beside the road at the run's middle row, skipping zone rows and alternate
        // stripes.
        int index = 0;
        int rowCount = laneX[99] + wobble;
        int roadTop = laneX[0] + (140 - wobble);
        if (rowCount >= 100) {
            rowCount = 99;
        }
        // farSide takes the phase half, so the set of stripes with sprites alternates as the road
        // scrolls.
        int parity = roadPhase >= roadTiles.length ? 1 : 0;
        farSide = parity == 0;
        int remaining;
        do {
            remaining = roadTiles[tile][index];
            index++;
            parity = 1 - parity;
        } while (remaining == 0);
        boolean bandStart = true;
        for (int row = 0; row < rowCount; row++) {
            if (bandStart) {
                bandStart = false;
                // Sprites stand at the middle row of their stripe, never past the last drawn row.
                int mid = row + remaining / 2;
                if (mid >= rowCount) {
                    mid = rowCount - 1;
                }
                // No sprites on the first two runs, inside the zone (with a one-row margin), or on
                // the even or odd runs 3..8 chosen by farSide.
                if (index > 2 && (mid < clipBottom - 1 || mid > clipTop + 1)
                        && !(farSide ? index == 4 || index == 6 || index == 8 : index == 3 || index == 5 || index == 7)) {
                    // Run index 3 uses the smallest cell and indices of 7 and more use the
                    // largest.
                    int band = index - 3;
                    if (band > 4) {
                        band = 4;
                    }
                    int sprite;
                    int srcX;
                    int width;
                    int height;
                    int imageHeight;
                    if (currentLevel != 2 && currentLevel != 3) {
                        sprite = 38;
                        srcX = bandWidths[band];
                        width = bandHeights[band];
                        height = bandOffsets[band];
                        imageHeight = spriteSizes[sprite][1];
                    } else {
                        sprite = 37;
                        srcX = bandWidths2[band];
                        width = bandHeights2[band];
                        height = bandOffsets2[band];
                        imageHeight = spriteSizes[sprite][1];
                    }
                    // The left sprite stands 1/8 of the road width outside the left edge and is
                    // mirrored (flag 257). The right one stands the same distance beyond the right
                    // edge without mirroring.
                    int leftX = offsetX + laneSpans[mid] - (laneWidths[mid] >> 3);
                    if (clipTop < 60 || clipBottom > 0) {
                        // Before the race and after no finish, sprites follow the intro slide.
                        if (!raceRunning && !raceFinished) {
                            drawSprite(graphics, sprite, leftX, roadTop + mid - height + 208 - stripOffset, srcX, imageHeight - height, width, height, 257);
                        } else {
                            drawSprite(graphics, sprite, leftX, roadTop + mid - height, srcX, imageHeight - height, width, height, 257);
                        }
                        int rightX = offsetX + laneSpans[mid] + laneWidths[mid] + (laneWidths[mid] >> 3);
                        if (!raceRunning && !raceFinished) {
                            drawSprite(graphics, sprite, rightX, roadTop + mid - height + 208 - stripOffset, srcX, imageHeight - height, width, height, 256);
                        } else {
                            drawSprite(graphics, sprite, rightX, roadTop + mid - height, srcX, imageHeight - height, width, height, 256);
                        }
                    }
                }
            }
            if (--remaining <= 0) {
                bandStart = true;
                parity = 1 - parity;
                remaining = roadTiles[tile][index];
                index++;
            }
        }
    }

    /**
     * Turns a stageData record into game state. Types 50, 100, 10, 5 and 6 are handled directly;
     * any other type takes a free pickup slot.
     */
    private final void spawnObject(short type, short a, short b) {
        if (type == 50) {
            // Type 50 sets a new bend target and starts blending toward profile b.
            targetX = a;
            laneTarget = b;
            laneProgress = 0;
            return;
        }
        if (type == 100) {
            // Type 100 starts a ramp bump.
            rampActive = true;
            roadCenterX = a;
            roadCenterY = b + 5;
            return;
        }
        if (type == 10) {
            // Type 10 places a zone 2a rows long just above the top row. Example: a 40 gives rows
            // -80..0, which then move down with speed.
            clipChanged = false;
            clipTop = 0;
            clipBottom = -a * 2;
            nearFinish = false;
            leftVisible = false;
            roadFrames = 0;
            return;
        }
        if (type == 5) {
            // Type 5 (re)starts the rival at position a and start row b, stepping its physics
            // twice so it is placed before the first paint.
            rival.state = 0;
            rival.raceType = 5;
            rival.spawnValue = a;
            rival.spriteIndex = b;
            rival.updatePhysics();
            rival.updatePhysics();
            return;
        }
        if (type == 6) {
            return;
        }
        boolean flag = false;
        int i = 0;
        // Uses the first free slot. If all four are taken the record is dropped.
        for (int j = 0; j < 4; j++) {
            if (racers[j].state == 2) {
                flag = true;
                i = j;
                break;
            }
        }

        // Modes 0 and 2 get no time or ammo pickups.
        if ((gameMode == 2 || gameMode == 0) && (type == 4 || type == 3)) {
            flag = false;
        }
        if (!flag) {
            return;
        }
        racers[i].state = 0;
        racers[i].raceType = type;
        racers[i].spawnValue = a;
        if (type == 5) {
            racers[i].spriteIndex = b + 10;
        } else {
            racers[i].spriteIndex = b - 10;
        }
        // A gate whose next record is the end marker is the lap's last gate and gets brakeTimer 1.
        // In gameMode 1 it also delays the next timed pickup to 500.
        if (type == 0 && stageData[levelOffset + 4] == -1) {
            racers[i].brakeTimer = 1;
            if (gameMode == 1) {
                spawnDelay = 500;
            }
        } else {
            racers[i].brakeTimer = 0;
        }
        racers[i].updatePhysics();
    }

    /**
     * Applies contact with a pickup or gate. Gates count whenever their timer has run out, other
     * types only when their half-widths overlap the car at x 88.
     */
    private final void handleRacerHit(Racer racer) {
        if (racer.raceType == 0 && racer.timer <= 0) {
            // A gate scores once per lap and record position, even if contact lasts several
            // frames.
            if (lastHitLap == lapCount && lastHitOffset == levelOffset) {
                return;
            }
            hitType = racer.raceType;
            eventCooldown = 3;
            lastHitLap = lapCount;
            lastHitOffset = levelOffset;
        } else if (Math.abs(88 - racer.screenX) < player.halfWidth + racer.halfWidth && racer.timer <= 0) {
            hitType = racer.raceType;
            eventCooldown = 3;
        }
        if (hitType == 0) {
            if (shotCooldown == 0 && (gameMode == 3 || gameMode == 2)) {
                playSound(12);
                bonusFlash = 1;
                // Gate bonus in modes 2 and 3: (spawnValue + 2) * 16 frames, added 5 frames later.
                // Example: spawnValue 10 adds 192 frames, 12 on the clock.
                pickupValue = (racer.spawnValue + 2) * 16;
                pickup = 5;
                shotCooldown = 45;
            }
            hitType = -1;
        } else if (hitType == 1) {
            playSound(8);
            showTurbo = true;
            flashTimer = 0;
            racer.state = 3;
            hitType = -1;
            if (!hintShown) {
                hintShown = true;
                messageTimer = 20;
            }
        } else if (hitType == 3) {
            // Type 3 adds 80 frames (5 on the clock) and frees the slot.
            playSound(8);
            timeLeft += 80;
            racer.state = 2;
            hitType = -1;
        } else if (hitType == 4) {
            // Type 4 adds 3 missiles up to 5, slides the ammo HUD back in, and shows the shooting
            // hint the first time.
            playSound(8);
            ammo += 3;
            if (ammo > 5) {
                ammo = 5;
            }
            hudShake = 0;
            racer.state = 3;
            hitType = -1;
            if (!cueShown) {
                cueShown = true;
                messageTimer2 = 20;
            }
        }
        // Caps time at 1584 frames so the clock shows at most 99.
        if (timeLeft > 1584) {
            timeLeft = 1584;
        }
    }

    /**
     * Handles contact with the rival when both are near the same row. A rival whose timer passed
     * 30 causes a rear bump; otherwise the car and rival push each other sideways by the overlap.
     */
    private final void checkCollision() {
        if (rival.state != 2 && !rival.waiting && Math.abs(player.vertOffset) < 20) {
            int i = Math.abs(88 - rival.screenX);
            // Overlap test against the rival's per-scale turn rate. The push size uses the rival's
            // halfWidth.
            if (i < player.halfWidth + Racer.turnRates[rival.speedIndex]) {
                int j = ((player.halfWidth + rival.halfWidth) - i) + 1;
                int k;
                if (turboOn) {
                    if (carSet == 0) {
                        k = 140;
                    } else {
                        k = 180;
                    }
                } else {
                    k = 80;
                }
                // Contact needs the rival's timer below 80, or 140 or 180 in turbo, which widens
                // the contact window while boosting.
                if (rival.timer < k) {
                    playSound(1);
                    // Rear bump: cancels turbo, costs 10 speed (never below 0), and adds 80 to the
                    // rival's timer so it cannot bump again at once.
                    if (rival.timer > 30) {
                        hitType = 7;
                        if (turboOn) {
                            turboOn = false;
                            player.maxSpeed--;
                            pitFrame = 0;
                            sirenOn = false;
                            stopSound(0);
                        }
                        player.speed -= 10;
                        rival.computeLanePercent(rival.screenX);
                        rival.timer += 80;
                        if (player.speed < 0) {
                            player.speed = 0;
                        }
                    } else if (88 > rival.screenX) {
                        // Side push of half the overlap, for example 4 pixels for an overlap of 9.
                        // Against every third rival, steering into it cuts the push to a third and
                        // otherwise raises it by half.
                        int l = ((carSet / 2) + 1) * j / 2;
                        if (rivalCount % 3 == 0) {
                            if (leftKey == 1) {
                                l /= 3;
                            } else {
                                l = (l * 3) / 2;
                            }
                        }
                        if (!nearFinish) {
                            rival.computeLanePercent(rival.screenX - l);
                        }
                        player.posX += l;
                        hitType = 5;
                    } else {
                        int i1 = ((carSet / 2) + 1) * j / 2;
                        if (rivalCount % 3 == 0) {
                            if (rightKey == 1) {
                                i1 /= 3;
                            } else {
                                i1 = (i1 * 3) / 2;
                            }
                        }
                        if (!nearFinish) {
                            rival.computeLanePercent(rival.screenX + i1);
                        }
                        player.posX -= i1;
                        hitType = 6;
                    }
                }
            }
        }
    }

    /**
     * Puts the bomb back to its idle start, with the next drop after 90 frames.
     */
    public static final void resetBomb() {
        bombState = 0;
        bombTimer = 11;
        bombFrames = 0;
        bombDelay = 90;
        bombY = -28;
        bombPhase = 0;
    }

    /**
     * Repeats of the left and right steering keys for the current model are treated as new
     * presses.
     */
    protected final void keyRepeated(int i) {
        if ((modelIndex == 0 && i == -3) || (modelIndex == 1 && (i == -3 || i == 52 || i == 53)) || (modelIndex == 2 && (i == -3 || i == 52 || i == 53)) || (modelIndex == 3 && (i == -3 || i == 52 || i == 53)) || (modelIndex == 4 && i == -3)) {
            keyPressed(i);
        } else if ((modelIndex == 0 && i == -4) || (modelIndex == 1 && (i == -4 || i == 54)) || (modelIndex == 2 && (i == -4 || i == 54)) || (modelIndex == 3 && (i == -4 || i == 54)) || (modelIndex == 4 && i == -4)) {
            keyPressed(i);
        } else if ((modelIndex == 0 && i == -2) || (modelIndex == 1 && (i == -2 || i == 56)) || (modelIndex == 2 && (i == -2 || i == 56)) || (modelIndex == 3 && (i == -2 || i == 56)) || modelIndex != 4 || i == -2) {
            ;
        }
    }

    /**
     * Dispatches keys by screen. The codes used are the Nokia FullCanvas arrows (-1 up, -2 down,
     * -3 left, -4 right), -5 select, the soft keys -6 and -7, and digits 48..57.
     */
    protected final void keyPressed(int i) {
        switch (screenState) {
            case 0:
                // A press during the title build-up jumps to its final state instead of choosing.
                if (roadShift < 105) {
                    pixelX = 44;
                    pixelY = 46;
                    menuSelection = 20;
                    transitionPhase = 10;
                    roadShift = 105;
                    return;
                }
                if (i == -3 || i == 52) {
                    startOption--;
                    if (startOption < 0) {
                        startOption = 4;
                    }
                } else if (i == -4 || i == 54) {
                    startOption++;
                    if (startOption > 4) {
                        startOption = 0;
                    }
                } else if (i == -5 || i == 53 || i == -7 || i == -6) {
                    if (startOption == 0) {
                        screenState = 7;
                    } else if (startOption == 1) {
                        screenState = 10;
                        menuPage = 0;
                    } else if (startOption == 2) {
                        screenState = 14;
                    } else if (startOption == 3) {
                        screenState = 15;
                    } else {
                        screenState = 3;
                    }
                    pixelX = 0;
                    pixelY = 0;
                    menuSelection = 0;
                    transitionPhase = 0;
                    transitionTimer = 0;
                }
                break;

            case 1:
                // Race keys count only once the race runs and while no forced brake is pending.
                if (!raceRunning || resetPending) {
                    return;
                }
                // Releases the previous key first, so the new key replaces it.
                if (keyHeld) {
                    keyReleased(keyAccum);
                }
                keyAccum = i;
                keyHeld = true;
                // Left for the model's layout. The press time and blink state are reset only on a
                // fresh press.
                if ((modelIndex == 0 && i == -3) || (modelIndex == 1 && (i == -3 || i == 52 || i == 53)) || (modelIndex == 2 && (i == -3 || i == 52 || i == 53)) || (modelIndex == 3 && (i == -3 || i == 52 || i == 53)) || (modelIndex == 4 && i == -3)) {
                    if (leftKey == 0) {
                        leftPressTime = System.currentTimeMillis();
                        leftHold = 0;
                        blinkOn = 0;
                    }
                    leftKey = 1;
                    rightKey = 0;
                } else if ((modelIndex == 0 && i == -4) || (modelIndex == 1 && (i == -4 || i == 54)) || (modelIndex == 2 && (i == -4 || i == 54)) || (modelIndex == 3 && (i == -4 || i == 54)) || (modelIndex == 4 && i == -4)) {
                    if (rightKey == 0) {
                        rightPressTime = System.currentTimeMillis();
                        rightHold = 0;
                        blinkOn = 0;
                    }
                    rightKey = 1;
                    leftKey = 0;
                } else if ((modelIndex == 0 && i == 48) || (modelIndex == 1 && i == 50) || (modelIndex == 2 && i == 50) || (modelIndex == 3 && i == 50) || (modelIndex == 4 && i == 53)) {
                    if (!missileFlying && ammo > 0) {
                        missileFlying = true;
                        shotsFired++;
                        ammo--;
                        missileX = 88;
                        missileY = (short) (player.posY - 7);
                        missileStep = 0;
                        missileLastX = player.posX;
                        shotLane = (short) laneTarget;
                        playSound(4);
                    }
                } else if ((modelIndex == 0 && (i == -1 || i == 50)) || (modelIndex == 1 && (i == -1 || i == 51)) || (modelIndex == 2 && (i == -1 || i == 51)) || (modelIndex == 3 && (i == -1 || i == 51)) || (modelIndex == 4 && (i == -1 || i == 55))) {
                    if (showTurbo) {
                        turboOn = true;
                        pitFrame = 0;
                        if (!player.hazardActive) {
                            if (carSet == 0) {
                                player.maxSpeed = 69;
                            } else {
                                player.maxSpeed = 83;
                            }
                        }
                        player.speed = player.maxSpeed;
                        if (!sirenOn) {
                            playSoundLooped(0, 100);
                            sirenOn = true;
                        }
                    }
                } else if ((modelIndex == 0 && i == -2) || (modelIndex == 1 && (i == -2 || i == 56)) || (modelIndex == 2 && (i == -2 || i == 56)) || (modelIndex == 3 && (i == -2 || i == 56)) || (modelIndex == 4 && i == -2)) {
                    if (turboOn) {
                        turboOn = false;
                        player.maxSpeed--;
                        pitFrame = 0;
                        sirenOn = false;
                        stopSound(0);
                    }
                    if (fireHeld == 0 && (rampFrames < 8 || rampFrames > 12)) {
                        if (brakeSoundOn) {
                            int state = sounds[3].getState();
                            if (state == 1) {
                                playSound(3);
                                brakeSoundOn = true;
                            }
                        } else {
                            playSound(3);
                            brakeSoundOn = true;
                        }
                    }
                    fireHeld = 1;
                }
                // The right soft key pauses, stopping all sound.
                if (i == -7) {
                    screenState = 2;
                    menuSelection = 0;
                    pixelY = 0;
                    pixelX = 0;
                    stopAll();
                }
                break;

            case 2:
                if (i == -1 || i == 50) {
                    menuSelection--;
                } else if (i == -2 || i == 56) {
                    menuSelection++;
                } else if (i == -5 || i == 53 || i == -7 || i == -6) {
                    if (menuSelection == 0) {
                        pixelX = 0;
                        pixelY = 0;
                        menuSelection = 0;
                        screenState = 1;
                    } else if (menuSelection == 2) {
                        // QUIT resets the race and returns to the title with its animation
                        // restarted.
                        resetToMenu();
                        playSound(9);
                        screenState = 0;
                        roadShift = -55;
                        pixelX = -28;
                        pixelY = 74;
                        menuSelection = 0;
                        transitionPhase = 0;
                        transitionTimer = 0;
                        scrollOffset = 0;
                        menuPage = 0;
                        startOption = 0;
                    } else {
                        // The middle entry toggles sound and silences everything when turned off.
                        soundOn = (short) (1 - soundOn);
                        if (soundOn == 0) {
                            stopAll();
                        }
                    }
                }
                break;

            case 5:
                // Career losses go back to the title; arcade losses show the stats first.
                if (i == -5 || i == 53 || i == -7 || i == -6) {
                    if (careerMode) {
                        resetToMenu();
                        playSound(9);
                        screenState = 0;
                        pixelX = -28;
                        pixelY = 74;
                        menuSelection = 0;
                        transitionPhase = 0;
                        transitionTimer = 0;
                        scrollOffset = 0;
                        menuPage = 0;
                        startOption = 0;
                        roadShift = -55;
                    } else {
                        screenState = 11;
                        for (int j = 0; j < 6; j++) {
                            menuLines[j] = "";
                        }

                        menuSelection = 0;
                        pixelY = 0;
                        pixelX = 0;
                    }
                }
                break;

            case 6:
                if (i == -5 || i == 53 || i == -7 || i == -6) {
                    // The win screen accepts confirmation only after its slide passes 58.
                    if (pixelX >= 58) {
                        if (careerMode) {
                            screenState = 9;
                            messageShown = 0;
                            messageCount = 0;
                            if (stage <= 8) {
                                menuPage = 2;
                            } else {
                                menuPage = 0;
                            }
                        } else {
                            screenState = 11;
                            for (int k = 0; k < 6; k++) {
                                menuLines[k] = "";
                            }

                            menuSelection = 0;
                            pixelY = 0;
                            pixelX = 0;
                        }
                    }
                }
                break;

            case 7:
                // Up and down move the selection with sound 15; other keys go to the current page.
                if (i == -1 || i == 50) {
                    menuSelection--;
                    playSound(15);
                } else if (i == -2 || i == 56) {
                    menuSelection++;
                    playSound(15);
                } else
                    switch (menuPage) {
                        // Any key leaves the welcome page for the career hub and clears hasSave.
                        case -1:
                            menuPage = 2;
                            if (messageShown != 1) {
                                menuTimestamp = System.currentTimeMillis();
                            }
                            hasSave = false;
                            pixelX = 0;
                            pixelY = 0;
                            menuSelection = 0;
                            break;

                        case 0:
                            if (i == -5 || i == 53 || i == -7 || i == -6) {
                                switch (menuSelection) {
                                    case 0:
                                        screenState = 8;
                                        currentLevel = 1;
                                        startRequested = true;
                                        careerMode = false;
                                        pixelX = 0;
                                        pixelY = 0;
                                        menuSelection = 0;
                                        break;

                                    case 1:
                                        careerMode = true;
                                        menuPage = 1;
                                        pixelX = 0;
                                        pixelY = 0;
                                        menuSelection = 0;
                                        // Entering career mode keeps the arcade ammo and turbo
                                        // state so BACK can restore it.
                                        savedLives = ammo;
                                        savedTurbo = showTurbo;
                                        break;

                                    case 2:
                                        soundOn = (short) (1 - soundOn);
                                        if (soundOn == 0) {
                                            stopAll();
                                        }
                                        break;
                                }
                                playSound(16);
                            }
                            break;

                        case 1:
                            if (i == -5 || i == 53 || i == -7 || i == -6) {
                                switch (menuSelection) {
                                    case 0:
                                        // CONTINUE with hasSave true starts a fresh career, like
                                        // NEW CAREER. Otherwise it opens the hub with the saved
                                        // stage.
                                        if (hasSave) {
                                            bonusFlag = 0;
                                            ammoBonus = 0;
                                            menuPage = -1;
                                            stage = 0;
                                            showTurbo = false;
                                            ammo = 0;
                                            money = 100;
                                            upgradeBought = 0;
                                            upgradeLevel = 0;
                                            carSet = 0;
                                            saveSettings();
                                        } else {
                                            menuPage = 2;
                                            showTurbo = false;
                                            ammo = 0;
                                        }
                                        break;

                                    case 1:
                                        bonusFlag = 0;
                                        ammoBonus = 0;
                                        menuPage = -1;
                                        stage = 0;
                                        showTurbo = false;
                                        ammo = 0;
                                        money = 100;
                                        upgradeBought = 0;
                                        upgradeLevel = 0;
                                        carSet = 0;
                                        saveSettings();
                                        break;

                                    case 2:
                                        menuPage = 0;
                                        break;
                                }
                                pixelX = 0;
                                pixelY = 0;
                                menuSelection = 0;
                                playSound(16);
                            }
                            break;

                        case 2:
                            if (i == -5 || i == 53 || i == -7 || i == -6) {
                                // The message entry opens only after its marker appeared.
                                if (menuSelection == 0 && messageShown == 1) {
                                    menuPage = 4;
                                } else if (menuSelection == 1) {
                                    menuPage = 3;
                                } else if (menuSelection == 2) {
                                    menuPage = 0;
                                    careerMode = false;
                                    ammo = savedLives;
                                    showTurbo = savedTurbo;
                                }
                                pixelX = 0;
                                pixelY = 0;
                                menuSelection = 0;
                                playSound(16);
                            }
                            break;

                        case 3:
                            if (i == -5 || i == 53 || i == -7 || i == -6) {
                                if (menuSelection == 0) {
                                    // Buying the upgrade costs $1600 once and selects the new car;
                                    // afterwards the entry toggles between the two cars. Each
                                    // change is saved.
                                    if (upgradeBought == 0 && money >= 1600) {
                                        money -= 1600;
                                        upgradeBought = 1;
                                        upgradeLevel = 1;
                                        carSet = 1;
                                        saveSettings();
                                        playSound(16);
                                    } else if (upgradeBought == 1) {
                                        upgradeLevel = (short) (1 - upgradeLevel);
                                        carSet = upgradeLevel == 0 ? (short) 0 : (short) 1;
                                        saveSettings();
                                        playSound(16);
                                    }
                                } else if (menuSelection == 1 && ammoBonus == 0 && money >= 300) {
                                    money -= 300;
                                    ammoBonus = 3;
                                    saveSettings();
                                    playSound(16);
                                } else if (menuSelection == 2 && bonusFlag == 0 && money >= 300) {
                                    bonusFlag = 1;
                                    money -= 300;
                                    flashTimer = 0;
                                    saveSettings();
                                    playSound(16);
                                } else if (menuSelection == 3) {
                                    menuPage = 2;
                                    pixelX = 0;
                                    pixelY = 0;
                                    menuSelection = 0;
                                }
                            }
                            break;

                        case 4:
                            if (i == -5 || i == 53 || i == -7 || i == -6) {
                                // From the contact page, BACK returns to the hub and the contact
                                // opens the story.
                                if (menuSelection == 1) {
                                    menuPage = 2;
                                } else {
                                    menuPage = 5;
                                }
                                pixelX = 0;
                                pixelY = 0;
                                menuSelection = 0;
                                playSound(16);
                            }
                            break;

                        case 5:
                            if (i == -5 || i == 53 || i == -7 || i == -6) {
                                if (menuSelection == 1) {
                                    menuPage = 4;
                                } else {
                                    menuPage = 6;
                                }
                                pixelX = 0;
                                pixelY = 0;
                                menuSelection = 0;
                                playSound(16);
                            }
                            break;

                        case 6:
                            if (i == -5 || i == 53 || i == -7 || i == -6) {
                                // From the briefing the race starts, or on first run the help
                                // screen opens first. Either way restartRequested makes the race
                                // step rebuild the race.
                                if (!firstRun) {
                                    screenState = 1;
                                    menuPage = 2;
                                } else {
                                    screenState = 10;
                                }
                                restartRequested = true;
                                pixelX = 0;
                                pixelY = 0;
                                menuSelection = 0;
                                playSound(16);
                            }
                            break;
                    }
                break;

            case 8:
                // The 0 key leaves track select for the main menu.
                if (i == 48) {
                    menuSelection = 0;
                    pixelY = 0;
                    pixelX = 0;
                    screenState = 7;
                    menuPage = 0;
                    return;
                }
                // Keys are ignored while a slide is running.
                if (leftKey == 1 || rightKey == 1) {
                    return;
                }
                if (i == -3 || i == 52) {
                    playSound(15);
                    leftKey = 1;
                } else if (i == -4 || i == 54) {
                    playSound(15);
                    rightKey = 1;
                } else if ((i == -5 || i == 53 || i == -7 || i == -6) && maxUnlocked >= currentLevel) {
                    if (currentLevel > 1) {
                        levelOffset = stageIndices[currentLevel - 2];
                    } else {
                        levelOffset = 0;
                    }
                    playSound(16);
                    // Replaying an already beaten arcade track starts at once; a new track shows
                    // its briefing first.
                    if (!careerMode && maxUnlocked > currentLevel) {
                        restartRequested = true;
                        screenState = 1;
                        gameMode = 3;
                        menuPage = 0;
                    } else {
                        screenState = 7;
                        gameMode = 3;
                        menuPage = 6;
                    }
                    pixelX = 0;
                    pixelY = 0;
                }
                break;

            case 9:
                if (i == -5 || i == 53 || i == -7 || i == -6) {
                    // The first confirm turns to page 1. The next returns to the hub, or after the
                    // final stage resets the stage, keeps at least $100, goes to the title and
                    // saves.
                    if (menuPage >= 1) {
                        resetToMenu();
                        if (stage <= 8) {
                            screenState = 7;
                            menuPage = 2;
                            playSound(17);
                            pixelX = 0;
                            pixelY = 0;
                            menuSelection = 0;
                        } else {
                            roadShift = -55;
                            screenState = 0;
                            stage = 0;
                            if (money < 100) {
                                money = 100;
                            }
                            playSound(9);
                            pixelX = -28;
                            pixelY = 74;
                            menuSelection = 0;
                            transitionPhase = 0;
                            transitionTimer = 0;
                            scrollOffset = 0;
                            menuPage = 0;
                            startOption = 0;
                        }
                        saveSettings();
                    } else {
                        menuPage = 1;
                    }
                }
                break;

            case 10:
                if (i == -1 || i == 50) {
                    menuSelection--;
                } else if (i == -2 || i == 56) {
                    menuSelection++;
                } else if (i == -5 || i == 53 || i == -7 || i == -6) {
                    // Any mode other than 1 switches to mode 1 on confirm; mode 1 leaves. On first
                    // run it goes on to the race, otherwise to the title.
                    if (menuMode == 1) {
                        menuSelection = 0;
                        pixelY = 0;
                        pixelX = 0;
                        menuMode = 0;
                        if (firstRun && menuPage != 0) {
                            menuPage = 1;
                        }
                        firstRun = false;
                        if (menuPage == 0) {
                            roadShift = -55;
                            screenState = 0;
                            pixelX = -28;
                            pixelY = 74;
                            menuSelection = 0;
                            transitionPhase = 0;
                            transitionTimer = 0;
                            scrollOffset = 0;
                            menuPage = 0;
                            startOption = 0;
                        } else {
                            screenState = 1;
                        }
                        menuPage = 0;
                    } else {
                        menuMode = 1;
                        menuSelection = 0;
                    }
                }
                break;

            case 11:
                if (i == -1 || i == 50) {
                    menuSelection--;
                } else if (i == -2 || i == 56) {
                    menuSelection++;
                } else if (i == -5 || i == 53 || i == -7 || i == -6) {
                    // Stats lead to the title, or after an arcade loss (menuMode 2) to a randomly
                    // chosen tips page.
                    resetToMenu();
                    if (menuMode != 2) {
                        roadShift = -55;
                        screenState = 0;
                        pixelX = -28;
                        pixelY = 74;
                        menuSelection = 0;
                        transitionPhase = 0;
                        transitionTimer = 0;
                        scrollOffset = 0;
                        menuPage = 0;
                        startOption = 0;
                        playSound(9);
                    } else {
                        screenState = 10;
                        if (Math.abs(random.nextInt() % 2) == 0) {
                            menuMode = 1;
                        } else {
                            menuMode = 3;
                        }
                        menuPage = 0;
                        pixelY = 0;
                        pixelX = 0;
                    }
                }
                break;

            case 13:
                // Any key on the flash screen exits the game.
                screenState = 3;
                break;

            case 14:
                if (i == -1 || i == 50) {
                    menuSelection--;
                } else if (i == -2 || i == 56) {
                    menuSelection++;
                } else if (i == -5 || i == 53 || i == -7 || i == -6) {
                    screenState = 0;
                    roadShift = -55;
                    pixelX = -28;
                    pixelY = 74;
                    menuSelection = 0;
                    transitionPhase = 0;
                    transitionTimer = 0;
                    scrollOffset = 0;
                    menuPage = 0;
                    startOption = 0;
                }
                break;

            case 15:
                // Model list wraps both ways. Confirming saves the choice and sets up the strings;
                // after first loading it also plays the title sound.
                if (i == -1 || i == 50) {
                    if (modelIndex > 0) {
                        modelIndex--;
                    } else {
                        modelIndex = PhoneModels.MODEL_NAMES.length - 1;
                    }
                } else if (i == -2 || i == 56) {
                    if (modelIndex < PhoneModels.MODEL_NAMES.length - 1) {
                        modelIndex++;
                    } else {
                        modelIndex = 0;
                    }
                } else if (i == -5 || i == 53) {
                    roadShift = -55;
                    screenState = 0;
                    pixelX = -28;
                    pixelY = 74;
                    menuSelection = 0;
                    transitionPhase = 0;
                    transitionTimer = 0;
                    scrollOffset = 0;
                    menuPage = 0;
                    startOption = 0;
                    if (pendingReset) {
                        pendingReset = false;
                        loadStrings();
                        screenState = 0;
                        startOption = 0;
                        playSound(9);
                        roadShift = -55;
                    } else {
                        loadStrings();
                    }
                    saveSettings();
                }
                break;
        }
    }

    /**
     * Sets up the current career stage. Stages 0..7 map two per level, with stage 8 on level 4;
     * each stage gets its laps, starting ammo, mode and sometimes a clock.
     */
    private final void setupCareerStage() {
        if (stage < 8) {
            currentLevel = (short) ((stage / 2) + 1);
        } else {
            currentLevel = 4;
        }
        if (currentLevel > 1) {
            levelOffset = stageIndices[currentLevel - 2];
        } else {
            levelOffset = 0;
        }
        showTurbo = false;
        killsNeeded = 10;
        switch (stage) {
            case 0:
                totalLaps = 1;
                ammo = 0;
                timeLeft = 160;
                gameMode = 1;
                break;

            case 1:
                totalLaps = 3;
                ammo = 2;
                gameMode = 3;
                break;

            case 2:
                totalLaps = 2;
                ammo = 0;
                gameMode = 2;
                break;

            case 3:
                totalLaps = 1;
                ammo = 0;
                gameMode = 0;
                timeLeft = 720;
                break;

            case 4:
                totalLaps = 1;
                ammo = 0;
                timeLeft = 160;
                gameMode = 1;
                break;

            case 5:
                totalLaps = 3;
                ammo = 2;
                gameMode = 3;
                break;

            case 6:
                totalLaps = 2;
                ammo = 0;
                gameMode = 2;
                break;

            case 7:
                totalLaps = 1;
                ammo = 0;
                timeLeft = 880;
                gameMode = 0;
                break;

            case 8:
                totalLaps = 3;
                ammo = 4;
                gameMode = 3;
                killsNeeded = 15;
                break;
        }
        // Bought ammo is added up to 5, and a bought boost starts the race with turbo available.
        ammo += ammoBonus;
        if (ammo > 5) {
            ammo = 5;
        }
        showTurbo = bonusFlag != 0;
        // The bomb run keeps no ammo and keeps the bought bonus for a later stage; other modes use
        // it up.
        if (gameMode == 2) {
            ammo = 0;
        } else {
            ammoBonus = 0;
        }
        bonusFlag = 0;
        saveSettings();
    }

    /**
     * Rebuilds the race while keeping ammo and turbo state across resetRace, applies career
     * settings, and recolours the sky for the level. It runs on the game thread when
     * restartRequested is set.
     */
    private final void restartRace() {
        short word0 = ammo;
        boolean flag = showTurbo;
        resetRace();
        showTurbo = flag;
        ammo = word0;
        if (careerMode) {
            setupCareerStage();
        }
        applyPalette(currentLevel);
        Runtime.getRuntime().gc();
        restartRequested = false;
    }

    /**
     * Clears race state before returning to the title or hub.
     */
    private final void resetToMenu() {
        roadShift = -55;
        resetRace();
        Runtime.getRuntime().gc();
    }

    /**
     * Clears the steering, brake or turbo state for the released key. On track select releases are
     * ignored so the slide keeps running until run clears the key.
     */
    protected final void keyReleased(int i) {
        keyHeld = false;
        if (screenState == 8) {
            return;
        }
        if ((modelIndex == 0 && i == -3) || (modelIndex == 1 && (i == -3 || i == 52 || i == 53)) || (modelIndex == 2 && (i == -3 || i == 52 || i == 53)) || (modelIndex == 3 && (i == -3 || i == 52 || i == 53)) || (modelIndex == 4 && i == -3)) {
            leftKey = 0;
            leftPressTime = 0L;
            leftHold = 0;
            blinkOn = 0;
        } else if ((modelIndex == 0 && i == -4) || (modelIndex == 1 && (i == -4 || i == 54)) || (modelIndex == 2 && (i == -4 || i == 54)) || (modelIndex == 3 && (i == -4 || i == 54)) || (modelIndex == 4 && i == -4)) {
            rightKey = 0;
            rightPressTime = 0L;
            rightHold = 0;
            blinkOn = 0;
        } else if ((modelIndex == 0 && i == -2) || (modelIndex == 1 && (i == -2 || i == 56)) || (modelIndex == 2 && (i == -2 || i == 56)) || (modelIndex == 3 && (i == -2 || i == 56)) || (modelIndex == 4 && i == -2)) {
            fireHeld = 0;
            brakeSoundOn = false;
        } else if ((modelIndex == 0 && (i == -1 || i == 50)) || (modelIndex == 1 && (i == -1 || i == 51)) || (modelIndex == 2 && (i == -1 || i == 51)) || (modelIndex == 3 && (i == -1 || i == 51)) || (modelIndex == 4 && (i == -1 || i == 55))) {
            // Releasing turbo ends it and leaves one below the turbo top speed, from which the top
            // speed is set again later.
            if (turboOn) {
                turboOn = false;
                player.maxSpeed--;
                pitFrame = 0;
                sirenOn = false;
                stopSound(0);
            }
        }
    }

    /**
     * Called on shutdown. It stops the loop, saves settings, stops sounds and drops references;
     * disposed makes run exit and destroy the midlet.
     */
    final void releaseResources() {
        visible = true;
        disposed = true;
        saveSettings();
        stopAll();
        soundData = null;
        sounds = null;
        racers = null;
        random = null;
        sinTable = null;
        cosTable = null;
        player = null;
        rival = null;
        stripBytes = null;
        stripPixels = null;
        stripPalettes = null;
        for (int i = 0; i < 48; i++) {
            spriteImages[i] = null;
            spriteSizes[i] = null;
        }

        spriteImages = null;
        spriteSizes = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Scrolling checkerboard of 16-pixel squares, two per 32-pixel cell, covering the canvas with
     * one extra column. It shifts diagonally by 1 pixel per call and wraps after 16.
     */
    private final void drawBackground(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        graphics.setColor(136, 136, 136);
        for (int i = 0; i < getHeight() / 32 + 1; i++) {
            for (int j = 0; j < getWidth() / 32 + 2; j++) {
                graphics.fillRect(j * 32 + fillOffset, i * 32 + fillOffset, 16, 16);
                graphics.fillRect(16 + j * 32 + fillOffset, 16 + i * 32 + fillOffset, 16, 16);
            }

        }

        fillOffset--;
        if (fillOffset == -16) {
            fillOffset = 0;
        }
    }

    /**
     * Left-aligned at the top (anchor 20 is TOP|LEFT).
     */
    private final void drawText(String s, int i, int j) {
        graphics.drawString(s, i, j, 20);
    }

    /**
     * Centred horizontally on x 88 (anchor 17 is TOP|HCENTER).
     */
    private final void drawCentered(String s, int i) {
        graphics.drawString(s, 88, i, 17);
    }

    private final void setColorValue(int i) {
        graphics.setColor(i);
    }

    /**
     * Panel of width k and height i1 at (i, j): a black frame, an inner border in a second colour,
     * a few corner pixels, and a filled interior.
     */
    private final void drawPanel(Graphics graphics1, int i, int j, int k, int i1) {
        k -= 2;
        graphics1.setColor(0);
        graphics1.fillRect(i, j, k - 3, 4);
        graphics1.fillRect((i + k) - 4, j + 1, 4, i1 - 3);
        graphics1.fillRect(i, j, 4, i1 - 3);
        graphics1.fillRect(i + 3, (j + i1) - 5, k - 5, 5);
        graphics1.fillRect(i + 2, (j + i1) - 2, 1, 1);
        graphics1.setColor(0xff4300);
        graphics1.fillRect(i + 1, j + 1, k - 4, 1);
        graphics1.fillRect((i + k) - 3, j + 2, 1, i1 - 4);
        graphics1.fillRect(i + 2, (j + i1) - 4, k - 4, 2);
        graphics1.fillRect(i + 1, j + 1, 1, i1 - 4);
        graphics1.fillRect(i + 2, j + 2, 1, 1);
        graphics1.fillRect((i + k) - 4, j + 2, 1, 1);
        graphics1.fillRect(i + 2, (j + i1) - 5, 1, 1);
        graphics1.setColor(14297);
        graphics1.fillRect(i + 4, j + 4, k - 8, i1 - 9);
        graphics1.setColor(136, 136, 136);
        graphics1.fillRect(i + 1, (j + i1) - 3, 1, 1);
    }

    /**
     * A 16 by 12 outline with lines from both top corners to the middle, drawn 6 pixels right of
     * x.
     */
    private final void drawArrow(Graphics graphics1, int i, int j) {
        i += 6;
        graphics1.setColor(0xffffff);
        graphics1.drawRect(i, j, 16, 12);
        graphics1.drawLine(i + 1, j, i + 8, j + 5);
        graphics1.drawLine(i + 8, j + 5, i + 15, j);
    }

    protected final void hideNotify() {
        // MicroEmulator also calls hideNotify when the shown canvas is set current again (resumeGame
        // at the start), which left the game paused on the loading screen
        if (!isShown()) {
            pauseGame();
        }
    }

    /**
     * Resumes the game loop when the canvas becomes visible.
     */
    protected final void showNotify() {
        visible = false;
    }

    /**
     * Writes the nine-byte record, updating record 1 when it exists. Errors are ignored and the
     * store is always closed.
     */
    private final void saveSettings() {
        byte[] data = new byte[9];
        RecordStore store = null;
        try {
            data[0] = (byte) soundOn;
            data[1] = (byte) (hasSave ? 1 : 0);
            data[2] = (byte) (stage <= 8 ? stage : 0);
            // Money is stored in hundreds, so $250 is saved as 2 and reloads as $200.
            data[3] = (byte) (money / 100);
            data[4] = (byte) maxUnlocked;
            data[5] = (byte) upgradeBought;
            data[6] = (byte) upgradeLevel;
            // Bonus ammo is kept in the high nibble and the boost flag in the low nibble.
            data[7] = (byte) ((ammoBonus & 0xf) << 4 | bonusFlag & 0xf);
            data[8] = (byte) modelIndex;
            store = RecordStore.openRecordStore("SPEEDRECORD", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, 9);
            } else {
                store.addRecord(data, 0, 9);
            }
        } catch (Exception exception) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Reads record 1 into the fields and derives carSet. With no record, defaults are written,
     * modelIndex set to 127 and firstRun set.
     */
    private final void loadSettings() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("SPEEDRECORD", true);
            byte[] data = new byte[9];
            if (store.getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                soundOn = (short) data[0];
                hasSave = data[1] != 0;
                stage = (short) data[2];
                money = (short) (data[3] * 100);
                maxUnlocked = (short) data[4];
                upgradeBought = (short) data[5];
                upgradeLevel = (short) data[6];
                ammoBonus = (data[7] & 0xf0) >> 4;
                bonusFlag = data[7] & 0xf;
                modelIndex = data[8];
                carSet = upgradeLevel == 0 ? (short) 0 : (short) 1;
                // Keeps maxUnlocked within the five values the code uses.
                if (maxUnlocked > 5) {
                    maxUnlocked = 5;
                }
            } else {
                data[0] = 1;
                data[1] = 1;
                data[2] = 0;
                data[3] = 1;
                data[4] = 1;
                data[5] = 0;
                data[6] = 0;
                data[7] = 0;
                data[8] = 127;
                modelIndex = 127;
                firstRun = true;
                store.addRecord(data, 0, 9);
            }
        } catch (Exception exception) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Closes a store that may be null, ignoring errors.
     */
    private static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Only a paused game is shown again; the loop continues after showNotify.
     */
    public final void resumeGame() {
        if (visible) {
            visible = false;
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    /**
     * Stops sound and idles the loop; a running race moves to the pause menu.
     */
    public final void pauseGame() {
        visible = true;
        if (!disposed) {
            stopAll();
        }
        if (screenState == 1) {
            screenState = 2;
        }
    }

    // recolours the sky strip image with the palette of the given level
    private static void applyPalette(int i) {
        // Only levels 1..4 have palettes.
        if (i < 1 || i > 4) {
            return;
        }
        i--;
        // Looks up each pixel's index in the level's palette row.
        for (int j = 0; j < stripWidth * stripHeight; j++) {
            stripPixels[j] = stripPalettes[i][stripBytes[j] & 0xff];
        }

        // Writes the 444-format pixels into the mutable strip image created during loading.
        DirectUtils.getDirectGraphics(spriteImages[40].getGraphics()).drawPixels(stripPixels, false, 0, stripWidth, 0, 0, stripWidth, stripHeight, 0, 444);
        Runtime.getRuntime().gc();
    }

    /**
     * Loads entry i from the open stream. Skipped indices read no bytes, so the stream stays
     * aligned only if images.dat omits them.
     */
    private static void loadImage(int i) {
        if (i >= 48) {
            return;
        }
        String s = (new StringBuffer()).append("/").append(i).toString();
        if (i == 22 || i == 23 || i == 41 || i == 2 || i == 3 || i == 4 || i == 5 || i == 43 || i == 44 || i == 45 || i == 46 || i == 47) {
            return;
        }
        spriteImages[i] = null;
        Runtime.getRuntime().gc();
        try {
            // Entry 40 holds width and height (little-endian), palette rows and columns, the
            // palettes as 16-bit little-endian values, then one index byte per pixel.
            if (i == 40) {
                stripWidth = dataStream.read() + (dataStream.read() << 8);
                stripHeight = dataStream.read() + (dataStream.read() << 8);
                stripRows = dataStream.read();
                stripCols = dataStream.read();
                stripBytes = new byte[stripWidth * stripHeight];
                stripPixels = new short[stripWidth * stripHeight];
                stripPalettes = new short[stripRows][stripCols];
                // Palette bytes are first read into stripBytes as scratch space, then overwritten
                // by the pixel indices below.
                for (int k = 0; k < stripRows * stripCols * 2; k++) {
                    stripBytes[k] = (byte) dataStream.read();
                }

                int l = 0;
                for (int row = 0; row < stripRows; row++) {
                    for (int col = 0; col < stripCols; col++) {
                        stripPalettes[row][col] = (short) ((stripBytes[l] & 0xff) + ((stripBytes[l + 1] & 0xff) << 8));
                        l += 2;
                    }

                }

                for (int j = 0; j < stripBytes.length; j++) {
                    stripBytes[j] = (byte) dataStream.read();
                }

                // A blank mutable image, coloured later by applyPalette.
                spriteImages[i] = Image.createImage(stripWidth, stripHeight);
            } else if (i == 42) {
                // Entry 42 is made into six images by patching a different palette chunk into the
                // same bytes each time.
                byte[] imageData = new byte[imageSizes[i]];
                for (int j = 0; j < imageSizes[i]; j++) {
                    imageData[j] = (byte) dataStream.read();
                }

                InputStream inputstream = "".getClass().getResourceAsStream("");
                byte[] paletteData = new byte[1024];
                for (int j = 0; j < 1024; j++) {
                    paletteData[j] = (byte) inputstream.read();
                }

                inputstream.close();
                inputstream = null;
                Runtime.getRuntime().gc();
                // Chunk length is 4 plus 3 per colour, and the patch target is a little-endian
                // offset. Each variant occupies 3 + chunkSize bytes of the palette data.
                int chunkSize = 4 + (0xff & paletteData[0]) * 3;
                int target = (0xff & paletteData[1]) + ((0xff & paletteData[2]) << 8);
                // six colour variants of the same image, each with its own palette chunk
                for (int k = 0; k < 6; k++) {
                    System.arraycopy(paletteData, k * (3 + chunkSize) + 3, imageData, target, chunkSize);
                    spriteImages[42 + k] = Image.createImage(imageData, 0, imageData.length);
                    spriteSizes[42 + k][0] = spriteImages[42 + k].getWidth();
                    spriteSizes[42 + k][1] = spriteImages[42 + k].getHeight();
                }

                imageData = null;
                paletteData = null;
                Runtime.getRuntime().gc();
            } else {
                byte[] imageData = new byte[imageSizes[i]];
                for (int j = 0; j < imageSizes[i]; j++) {
                    imageData[j] = (byte) dataStream.read();
                }

                spriteImages[i] = Image.createImage(imageData, 0, imageData.length);
            }
            // Read failures are swallowed. The slot stays null, and drawSprite skips null images.
            spriteSizes[i][0] = spriteImages[i].getWidth();
            spriteSizes[i][1] = spriteImages[i].getHeight();
        } catch (Exception exception) {
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Draws a source rectangle by clipping to the target area and placing the whole image so the
     * rectangle lands there. Flag 0x100 centres horizontally, 0x1000 vertically, 1 mirrors
     * horizontally and 0x10 vertically.
     */
    private static void drawSprite(Graphics g, int sprite, int x, int y, int srcX, int srcY, int width,
                                   int height, int flags) {
        if (spriteImages[sprite] == null) {
            return;
        }
        int manipulation = 0;
        // Rectangles wider or taller than the image are cut to its size.
        if (width > spriteSizes[sprite][0]) {
            width = spriteSizes[sprite][0];
        }
        if (height > spriteSizes[sprite][1]) {
            height = spriteSizes[sprite][1];
        }
        if ((flags & 0x100) != 0) {
            x -= width >> 1;
        }
        if ((flags & 0x1000) != 0) {
            y -= height >> 1;
        }
        g.setClip(0, 0, 176, 208);
        g.clipRect(x, y, width, height);
        if ((flags & 1) != 0) {
            // When mirrored, the source columns appear reversed. Example: image width 176, srcX 0
            // and width 86 place the image 90 pixels left of x.
            x = x - (spriteSizes[sprite][0] - (srcX + width));
            manipulation |= 0x2000;
        } else {
            x -= srcX;
        }
        if ((flags & 0x10) != 0) {
            y = y - (spriteSizes[sprite][1] - (srcY + height));
            manipulation |= 0x4000;
        } else {
            y -= srcY;
        }
        // Nokia DirectGraphics draws with flip flags 0x2000 (horizontal) and 0x4000 (vertical).
        DirectUtils.getDirectGraphics(g).drawImage(spriteImages[sprite], x, y, Graphics.TOP | Graphics.LEFT, manipulation);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Sets sound gains for the device and the control texts for the chosen model. Detection always
     * runs to refresh platformKind, but a model already chosen is restored afterwards.
     */
    public final void loadStrings() {
        int i = modelIndex;
        modelIndex = 5;
        detectPlatform();
        if (i != 5) {
            modelIndex = i;
        }
        // Two platform kinds get lower gains on the listed sounds. Kinds 0, 1 and 3 then raise
        // every sound to 126, and kind 3 lowers three of them again.
        if (platformKind != 2 && platformKind != 4) {
            sounds[12].setGain(126);
            sounds[3].setGain(126);
            sounds[11].setGain(126);
            sounds[15].setGain(126);
            sounds[16].setGain(126);
            sounds[14].setGain(126);
            sounds[5].setGain(126);
            sounds[10].setGain(126);
            sounds[9].setGain(126);
            sounds[7].setGain(126);
            sounds[17].setGain(126);
            sounds[0].setGain(126);
        } else {
            sounds[12].setGain(96);
            sounds[3].setGain(96);
            sounds[11].setGain(96);
            sounds[15].setGain(96);
            sounds[16].setGain(96);
            sounds[14].setGain(96);
            sounds[5].setGain(96);
            sounds[10].setGain(96);
            sounds[9].setGain(96);
            sounds[7].setGain(96);
            sounds[0].setGain(96);
            sounds[17].setGain(96);
        }
        if (platformKind == 3 || platformKind == 0 || platformKind == 1) {
            for (int j = 0; j < sounds.length; j++) {
                sounds[j].setGain(126);
            }

        }
        if (platformKind == 3) {
            sounds[7].setGain(96);
            sounds[17].setGain(96);
            sounds[0].setGain(96);
        }
        // Control help and hints match the key layout the race code accepts for each model.
        switch (modelIndex) {
            case 0:
                helpTexts[0] = "CONTROLS";
                helpTexts[1] = "Left : Steer left";
                helpTexts[2] = "Right : Steer right";
                helpTexts[3] = "0, 1 : Fire missile";
                helpTexts[4] = "2, 9, Up : Turbo";
                helpTexts[5] = "Down : Brake";
                hintTexts[0] = "2 for turbo !";
                hintTexts[1] = "0 to shoot";
                break;

            case 1:
                helpTexts[0] = "CONTROLS";
                helpTexts[1] = "4,5 : Left";
                helpTexts[2] = "6 : Right";
                helpTexts[3] = "2 : Fire";
                helpTexts[4] = "3 : Turbo";
                helpTexts[5] = "8 : Brake";
                hintTexts[0] = "3 for turbo !";
                hintTexts[1] = "2 to shoot";
                break;

            case 2:
                helpTexts[0] = "CONTROLS";
                helpTexts[1] = "4,5 : Left";
                helpTexts[2] = "6 : Right";
                helpTexts[3] = "2 : Fire";
                helpTexts[4] = "3 : Turbo";
                helpTexts[5] = "8 : Brake";
                hintTexts[0] = "3 for turbo !";
                hintTexts[1] = "2 to shoot";
                break;

            case 3:
                helpTexts[0] = "CONTROLS";
                helpTexts[1] = "4,5 : Left";
                helpTexts[2] = "6 : Right";
                helpTexts[3] = "2 : Fire";
                helpTexts[4] = "3 : Turbo";
                helpTexts[5] = "8 : Brake";
                hintTexts[0] = "3 for turbo !";
                hintTexts[1] = "2 to shoot";
                break;

            case 4:
                helpTexts[0] = "CONTROLS";
                helpTexts[1] = "Use pad to steer";
                helpTexts[2] = "Down to brake";
                helpTexts[3] = "5 : Fire";
                helpTexts[4] = "7 : Turbo";
                helpTexts[5] = "";
                hintTexts[0] = "7 for turbo !";
                hintTexts[1] = "5 to shoot";
                break;
        }
    }

    public final void detectPlatform() {
        // Runs only when modelIndex is 5. It reads the platform property and matches device-name
        // prefixes; if the property is null the model becomes 2 and platformKind keeps its value.
        if (modelIndex == 5) {
            modelIndex = 2;
            String s = System.getProperty("microedition.platform");
            if (s != null) {
                if (s.startsWith("Nokia7650")) {
                    modelIndex = 3;
                    platformKind = 3;
                } else if (s.startsWith("NokiaN-Gage")) {
                    modelIndex = 4;
                    platformKind = 4;
                } else if (s.startsWith("Nokia6600")) {
                    modelIndex = 2;
                    platformKind = 2;
                } else if (s.startsWith("Nokia3660")) {
                    modelIndex = 1;
                    platformKind = 1;
                } else {
                    // probing vibration support tells the remaining device families apart
                    try {
                        DeviceControl.startVibra(0, 0L);
                        // Vibration worked: model 4. An IllegalStateException selects model 0, and
                        // any other error model 2.
                        modelIndex = 4;
                        platformKind = 4;
                    } catch (IllegalStateException illegalstateexception) {
                        modelIndex = 0;
                        platformKind = 0;
                    } catch (Exception exception) {
                        modelIndex = 2;
                        platformKind = 2;
                    }
                }
            }
        }
    }
}
