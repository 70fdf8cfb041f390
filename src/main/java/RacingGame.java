/*
 * Simulates and draws a side-view race in which vehicles made of point bodies with attached parts
 * bounce over hash-generated terrain, all held in static state. startRace sets the terrain inputs
 * and packs every body into the flat objectData array. The host then alternates updateGame, which
 * advances a state machine and steps physics in fixed 40 ms ticks, with render, which projects
 * world coordinates through an easing camera and zoom. loadAssets must have filled the overlays
 * and vehicle images before updateGame and render use them; it builds those images by scaling and
 * rotating indexed pixels into in-memory PNG files. Replays store the player's key changes per
 * tick and can later steer a replay-driven rival.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class RacingGame {
    /**
     * Width of one terrain segment in whole world units. Positions are stored shifted left by 8,
     * so one segment spans segLength << 8 stored units, which is 110 << 8 = 28160 with the static
     * value.
     */
    public static int segLength;
    public static int screenWidth;
    public static int screenHeight;
    public static int viewWidth;
    public static int viewHeight;
    public static int baseWidth;
    public static int baseHeight;
    /**
     * Running pixel counters for image building; loadAssets zeroes both when it is called with a
     * percentage of zero or less.
     */
    public static int pixelsEncoded;
    public static int pixelsScaled;
    /**
     * Image set the player body is spawned with; it is also the second index into vehicleImages.
     */
    public static int level;
    /**
     * Maps an object index to the start of its record in objectData. Each record has a 31-int
     * header (0 x, 1 y, 2 x velocity, 3 y velocity, 4 heading, 5 spin, 6 type, 7 flags, 8 part
     * count, 10 own index, 11 parent link, 12 energy, 16 control, 17 image set, 20 heading saved
     * at last contact, 30 contact state) followed by 9 ints per part.
     */
    public static int[] objectOffsets;
    public static int[] objectData;
    /**
     * Next free slot in objectData. startRace sets it to 1, so slot 0 never starts a record and a
     * parent link of 0 can stand for no parent.
     */
    public static int nextObjectIndex;
    public static int objectCount;
    /**
     * Indexed as [image kind][image set][heading frame 0..15][size 0..2]; sizes run from smallest
     * to full scale and cameraLevel chooses among them.
     */
    public static Image[][][][] vehicleImages;
    private static int seedBase;
    private static int steerRecover;
    /**
     * Terrain inputs from startRace: terrainScale is the height drop per control point,
     * terrainDetail the range of the hashed offset at each control point, and terrainOffset the
     * range of the hashed jitter per segment.
     */
    public static int terrainScale;
    public static int terrainDetail;
    public static int terrainOffset;
    /**
     * Number of segments between terrain control points, read from Config once when the class
     * loads.
     */
    public static int trackScale;
    public static int distance;
    public static int raceProgress;
    /**
     * Accumulated player spin while racing, never below zero; getSpeed divides it by 262144.
     */
    public static int speedRaw;
    public static int throwOffs;
    public static int partsLost;
    public static int collisions;
    public static int peakHeightDiff;
    public static int peakVelocityX;
    public static int peakTurnRate;
    public static int playerTrackPos;
    /**
     * Game state driven by updateGame: 0 prepares, 1 counts down, 3 races, 5 follows the player
     * being thrown and 6 its landing, 7 to 9 wait before becoming -1, and 10 to 21 form a separate
     * scripted sequence.
     */
    public static int state;
    public static int stateStartTime;
    public static int racePosition;
    /**
     * Mode 3 records the player's keys each tick, can add a replay-driven rival and also loads
     * image set 1.
     */
    public static int gameMode;
    public static int maxEnergy;
    public static int boostPower;
    public static int maxSpin;
    public static int throwSpeed;
    public static int ghostEnergy;
    public static int ghostBoostPower;
    public static int ghostMaxSpin;
    public static int ghostThrowSpeed;
    public static int comboCount;
    public static int missCount;
    /**
     * Unit direction of the current road segment scaled by 256, and its start point;
     * updateRoadSegment sets them and the road-frame helpers read them.
     */
    public static int roadCos;
    public static int roadSin;
    public static int roadOriginX;
    public static int roadOriginY;
    /**
     * Segment whose direction and start height are held in segDirX, segDirY and roadHeightBase;
     * the static block starts it at 1048575 so the first lookup of any other segment computes
     * them.
     */
    public static int cachedSegment;
    public static int segDirX;
    public static int segDirY;
    public static int roadHeightBase;
    public static int cameraX;
    public static int cameraY;
    /**
     * Object index the camera, HUD and ranking follow; it moves from the body to the type-2
     * attachment when the player is thrown.
     */
    public static int playerIndex;
    public static int randomState;
    /**
     * Time up to which fixed physics steps have run; runPhysics keeps it within a window around
     * elapsedTime.
     */
    private static int physicsClock;
    public static int elapsedTime;
    private static int physicsTicks;
    private static int keyState;
    /**
     * Key bits currently applied to a replay-controlled (control 4) body.
     */
    private static int playbackKey;
    /**
     * Recorded replay as parallel arrays: each entry is a key mask and the tick at which that mask
     * began.
     */
    public static int[] recordedKeys;
    public static int[] recordedTimes;
    public static int recordedCount;
    public static int recordTicks;
    public static int[] playbackKeys;
    public static int[] playbackTimes;
    public static int playbackIndex;
    public static int playbackTicks;
    /**
     * Image size index 0..2 chosen by zoom: 0 when the view is widest, 2 when it is closest.
     */
    public static int cameraLevel;
    public static int spriteHeight;
    public static int targetViewWidth;
    public static int targetViewHeight;
    private static int horizonOffset;
    /**
     * sqrtTable[i] holds floor(sqrt(i * 256)); sineTable covers one turn in 1024 steps with
     * amplitude 1023.
     */
    private static short[] sqrtTable;
    public static short[] sineTable;
    /**
     * Palette loaded once, each colour packed with resource byte 0 at bits 8..15, byte 1 at bits
     * 16..23 and byte 2 at bits 24..31.
     */
    public static int[] paletteColors;
    /**
     * CRC of the palette chunk, computed by the first encodePng call and reused by every later
     * one.
     */
    public static int paletteCrc;
    /**
     * One-entry caches of raw image resources keyed by resource id, so building several sizes or
     * headings from one resource loads it only once.
     */
    public static byte[] sourceBytesA;
    public static int resourceIdA;
    public static byte[] sourceBytesB;
    public static int resourceIdB;
    private static int[] crcTable;
    public static Sprite[] overlays;
    public static boolean overlaysReady;
    public static Sprite hudSprite;
    /**
     * trackIndices holds the object index of each tracked rival body; the positions are read from
     * the object right after each body, its type-2 attachment.
     */
    public static int[] trackPositions;
    public static int[] trackIndices;
    /**
     * Start x of the player and the replay rival, set in the static block to 7/4 of a segment in
     * stored units.
     */
    public static final int spawnOffsetBase;
    public static int[] dotColors;
    public static Image[][] roadsideImages;
    /**
     * Set once loadAssets reaches 100 percent; startRace clears it when the mode or level changes.
     */
    public static boolean finished;
    
    public static int getCollisions() {
        return RacingGame.collisions;
    }
    
    public static int getDistance() {
        return RacingGame.distance;
    }
    
    public static int getRaceProgress() {
        return RacingGame.raceProgress;
    }
    
    public static int getSpeed() {
        return RacingGame.speedRaw / 262144;
    }
    
    /**
     * Besides recording the state, this resets physicsClock to the current time, so the first
     * runPhysics after a change starts with no backlog of steps, and stateStartTime gives each
     * state's timers their zero.
     */
    private static void setState(final int n) {
        RacingGame.state = n;
        RacingGame.physicsClock = RacingGame.elapsedTime;
        RacingGame.stateStartTime = RacingGame.physicsClock;
    }
    
    /**
     * Race position is 1 plus the number of tracked rivals whose attachment lies further along x
     * than the player. The player's x is shifted down and back up, so its low 8 bits are dropped
     * before the compare. States -1, 7, 8 and 9 keep the last ranking, and state 6 becomes 7 here,
     * which is how the default branch of updateGame leaves the race.
     */
    private static void updateRanking() {
        if (RacingGame.state != 9 && RacingGame.state != 8 && RacingGame.state != 7 && RacingGame.state != -1) {
            RacingGame.playerTrackPos = RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 0] >> 8;
            RacingGame.racePosition = 1;
            for (int i = 0; i < RacingGame.trackPositions.length; ++i) {
                // trackIndices[i] + 1 is the object spawned right after that rival's body, which
                // spawnVehicle makes the type-2 attachment.
                final int n = RacingGame.objectOffsets[RacingGame.trackIndices[i] + 1];
                if (RacingGame.objectData[n + 0] > RacingGame.playerTrackPos << 8) {
                    ++RacingGame.racePosition;
                }
            }
            if (RacingGame.state == 6) {
                setState(7);
            }
        }
    }
    
    private static int getPlayerAngle() {
        // Converts the heading gained since the last ground contact from 1024ths of a turn to
        // degrees, e.g. 853 * 360 >> 10 = 299, still short of the 300 that state 17 waits for.
        return getHeadingDelta(RacingGame.objectOffsets[RacingGame.playerIndex]) * 360 >> 10;
    }
    
    public static final int getPlayerPosition() {
        return RacingGame.playerTrackPos;
    }
    
    public static final int getPlayerVelocityX() {
        return RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 2];
    }
    
    public static final int[] getTrackPositions() {
        // Refreshes the positions in place and returns the shared array itself, so a caller's
        // reference changes on the next call.
        for (int i = 0; i < RacingGame.trackPositions.length; ++i) {
            final int n = RacingGame.objectOffsets[RacingGame.trackIndices[i] + 1];
            RacingGame.trackPositions[i] = RacingGame.objectData[n + 0] >> 8;
        }
        return RacingGame.trackPositions;
    }
    
    public static final boolean isFinished() {
        return RacingGame.finished;
    }
    
    /**
     * Loads assets in stages: n is a percentage, and each loader fills only the first n percent of
     * its table and skips entries already present, so calls with a rising n spread the work. Zero
     * or less restarts the pixel counters, and values above 100 are capped.
     */
    public static void loadAssets(int n) {
        final int gameMode = RacingGame.gameMode;
        final int level = RacingGame.level;
        if (n <= 0) {
            n = (RacingGame.pixelsEncoded = (RacingGame.pixelsScaled = 0));
        }
        if (n > 100) {
            n = 100;
        }
        loadOverlays(n);
        // Image set 1, which rivals and the replay rival are spawned with, is loaded in mode 3 in
        // addition to the player's level set.
        if (gameMode == 3) {
            loadVehicleImages(1, n);
        }
        loadVehicleImages(level, n);
        loadRoadsideImages(n);
        // overlaysReady switches drawHud to its sprite form; the HUD sprite is rebuilt on every
        // call.
        RacingGame.overlaysReady = true;
        RacingGame.hudSprite = new Sprite(Sprite.loadData(131152), false);
        if (n >= 100) {
            RacingGame.finished = true;
        }
    }
    
    /**
     * Visits n * 2 / 100 entries, so the first overlay arrives at 50 percent and both slots are
     * visited at 100; entries marked -1 stay null.
     */
    public static void loadOverlays(final int n) {
        final int[] array = { 131195, -1 };
        if (RacingGame.overlays == null) {
            RacingGame.overlays = new Sprite[array.length];
        }
        for (int i = 0; i < n * array.length / 100; ++i) {
            if (RacingGame.overlays[i] == null && array[i] != -1) {
                RacingGame.overlays[i] = new Sprite(Sprite.loadData(array[i]), (0x0 & 1 << i) != 0x0);
            }
        }
    }
    
    public static void loadRoadsideImages(final int n) {
        // Six roadside kinds, each built at three sizes with no rotation; at n = 50 the first 6 *
        // 50 / 100 = 3 kinds are loaded.
        final int[] array = { 65552, 65553, 65554, 65555, 65556, 65557 };
        if (RacingGame.roadsideImages == null) {
            RacingGame.roadsideImages = new Image[array.length][3];
        }
        for (int i = 0; i < array.length * n / 100; ++i) {
            if (RacingGame.roadsideImages[i][0] == null && array[i] != -1) {
                RacingGame.roadsideImages[i] = loadImages(array[i], 3, 25, 100, 0);
            }
        }
    }
    
    /**
     * Fills image set n for the first 10 * n2 / 100 kinds, 16 headings 64 table steps apart and
     * three sizes each. Rows 0 to 9 of the id table give the resource per kind and set; rows 10 to
     * 12 are read only for kind 0 of set 0, whose even headings combine rows 0 and 10 and odd
     * headings rows 11 and 12 through loadImagesBlended. Ids of -1 are skipped.
     */
    private static void loadVehicleImages(final int n, final int n2) {
        final int[][] array = { { 65545, 65549 }, { 65550, 65551 }, { 65544, 65544 }, { 65544, 65544 }, { 65544, 65544 }, { 65544, 65544 }, { 65544, 65544 }, { 65544, 65544 }, { 65544, 65544 }, { 65544, 65544 }, { 65547, 65544 }, { 65546, 65544 }, { 65548, 65544 } };
        if (RacingGame.vehicleImages == null) {
            RacingGame.vehicleImages = new Image[10][2][16][3];
        }
        for (int i = 0; i < 10 * n2 / 100; ++i) {
            for (int j = 0; j < 16; ++j) {
                if (RacingGame.vehicleImages[i][n][j][0] == null && array[i][n] != -1) {
                    if (n == 0 && i == 0 && array[i + 10][n] != -1) {
                        if ((j & 0x1) > 0 && array[i + 11][n] != -1) {
                            // (j - 1) * 1024 / 16 rotates an odd frame by the heading of the even
                            // frame before it, e.g. j = 3 uses 128.
                            RacingGame.vehicleImages[i][n][j] = loadImagesBlended(array[i + 11][n], array[i + 12][n], 3, 25, 100, (j - 1) * 1024 / 16);
                        }
                        else {
                            RacingGame.vehicleImages[i][n][j] = loadImagesBlended(array[i][n], array[i + 10][n], 3, 25, 100, j * 1024 / 16);
                        }
                    }
                    else {
                        RacingGame.vehicleImages[i][n][j] = loadImages(array[i][n], 3, 25, 100, j * 1024 / 16);
                    }
                }
            }
        }
        // spriteHeight becomes the height of the smallest heading-0 image of kind 0 once the
        // full-size one exists, and updateScale sizes the view from it.
        if (RacingGame.vehicleImages[0][n][0][2] != null) {
            RacingGame.spriteHeight = RacingGame.vehicleImages[0][n][0][0].getHeight();
        }
    }
    
    /**
     * Appends one vehicle as four records: a type-1 body with four corner contact parts and three
     * kind-2 anchor parts at its centre, then type-2, type-5 and type-6 records, each with one
     * contact part, pinned to anchors 4, 5 and 6. The body is finished while its position is still
     * zero, so computeLocalOffsets takes the addPart coordinates as local offsets; the spawn
     * position is written afterwards and updateParts then places the parts. One vehicle uses 94 +
     * 3 * 40 = 214 ints, so at most four fit in 1000.
     */
    private static void spawnVehicle(final int positionX, final int control, final int energy, final int boostPower, final int maxSpin, final int throwSpeed, final int imageSet) {
        beginObject(10, -1, 0, 1);
        addPart(10, 15, 0, 1);
        addPart(-10, 15, 0, 1);
        addPart(-10, -15, 0, 1);
        addPart(10, -15, 0, 1);
        addPart(0, 0, 0, 2);
        addPart(0, 0, 0, 2);
        addPart(0, 0, 0, 2);
        finishObject();
        final int n7 = RacingGame.objectOffsets[RacingGame.objectCount - 1];
        RacingGame.objectData[n7 + 0] = positionX;
        // Bodies start 6400 stored units, 25 world units, above the track surface at their x.
        RacingGame.objectData[n7 + 1] = getTrackHeight(RacingGame.objectData[n7 + 0]) + 6400;
        RacingGame.objectData[n7 + 16] = control;
        RacingGame.objectData[n7 + 12] = energy;
        RacingGame.objectData[n7 + 13] = boostPower;
        RacingGame.objectData[n7 + 14] = maxSpin;
        RacingGame.objectData[n7 + 15] = throwSpeed;
        RacingGame.objectData[n7 + 17] = imageSet;
        // Rival bodies (control 2) start tilted by 128 table steps, an eighth of a turn, and at
        // rest; all others start with forward speed 6400.
        if (control == 2) {
            RacingGame.objectData[n7 + 4] = 32768;
        }
        else {
            RacingGame.objectData[n7 + 2] = 6400;
        }
        RacingGame.randomState *= -1644122274;
        updateParts(n7);
        // The image set goes into field 17 of the next record before beginObject, which writes
        // only fields 6, 7 and 11, so the value survives. objectCount - 1, - 2 and - 3 all name
        // the same body because objectCount grows after each finishObject.
        RacingGame.objectData[RacingGame.nextObjectIndex + 17] = imageSet;
        beginObject(10, RacingGame.objectCount - 1, 4, 2);
        addPart(0, 20, 0, 1);
        finishObject();
        RacingGame.objectData[RacingGame.nextObjectIndex + 17] = imageSet;
        beginObject(10, RacingGame.objectCount - 2, 5, 5);
        addPart(-5, -20, 0, 1);
        finishObject();
        RacingGame.objectData[RacingGame.nextObjectIndex + 17] = imageSet;
        beginObject(10, RacingGame.objectCount - 3, 6, 6);
        addPart(5, -20, 0, 1);
        finishObject();
    }
    
    /**
     * Resets the race: stores terrain inputs, builds the lookup tables on first use, reallocates
     * the object arrays, which invalidates every earlier offset, then spawns rivals, an optional
     * replay rival and the player last. The player index is stored before its spawn so it names
     * the body. Finally the camera and zoom are settled and state 0 is entered.
     */
    public static void startRace(final int energyFigure, final int boostFigure, final int spinFigure, final int throwFigure, final int n5, final int terrainScale, final int terrainDetail, final int terrainOffset, final int opponentSkill, final int opponentCount, final int horizonOffset, final int gameMode, final int level) {
        if (RacingGame.gameMode != gameMode || RacingGame.level != level) {
            RacingGame.gameMode = gameMode;
            RacingGame.level = level;
            RacingGame.finished = false;
        }
        RacingGame.collisions = 0;
        RacingGame.horizonOffset = horizonOffset;
        RacingGame.terrainScale = terrainScale;
        RacingGame.terrainDetail = terrainDetail;
        RacingGame.terrainOffset = terrainOffset;
        if (RacingGame.sqrtTable == null) {
            initTables();
        }
        // Figures are percentages turned into stats: energy 1000..1600, boost 30..60, maximum spin
        // 6300..7000, spin recovery 150..500 and throw speed 60..200; an energy figure of 50 gives
        // 1000 + 50 * 600 / 100 = 1300.
        final int n9 = 1000 + energyFigure * 600 / 100;
        final int n10 = 30 + boostFigure * 30 / 100;
        final int n11 = 6300 + spinFigure * 700 / 100;
        RacingGame.steerRecover = 150 + spinFigure * 350 / 100;
        final int n12 = 60 + throwFigure * 140 / 100;
        // seedBase mixes the three terrain inputs into the hash seed, so the same inputs always
        // rebuild the same terrain.
        RacingGame.seedBase = terrainScale + terrainDetail * terrainOffset;
        int n13 = 0;
        RacingGame.objectCount = 0;
        RacingGame.nextObjectIndex = 1;
        RacingGame.objectOffsets = new int[50];
        RacingGame.objectData = new int[1000];
        RacingGame.peakHeightDiff = 0;
        RacingGame.peakVelocityX = 0;
        RacingGame.peakTurnRate = 0;
        RacingGame.raceProgress = 0;
        RacingGame.speedRaw = 0;
        RacingGame.throwOffs = 0;
        RacingGame.distance = 0;
        RacingGame.partsLost = 0;
        RacingGame.playerTrackPos = 0;
        RacingGame.trackPositions = new int[opponentCount];
        RacingGame.trackIndices = new int[opponentCount];
        // Each rival starts a quarter segment further on from 19/4 segments, e.g. 110 * 19 / 4 =
        // 522 units for the first, and gets 4 more boost than the one before.
        for (int i = 0; i < opponentCount; ++i) {
            RacingGame.playbackTimes = null;
            RacingGame.trackIndices[i] = RacingGame.objectCount;
            spawnVehicle(RacingGame.segLength * (19 + i) / 4 << 8, 2, 3000, opponentSkill + n13, 9200, n12, 1);
            n13 += 4;
        }
        // The replay rival is added only in mode 3 when playbackTimes is still set at this point;
        // it is control 4, uses the stats stored with the replay, and becomes the only tracked
        // rival.
        if (RacingGame.playbackTimes != null && gameMode == 3) {
            RacingGame.trackPositions = new int[1];
            RacingGame.trackIndices = new int[1];
            RacingGame.trackIndices[0] = RacingGame.objectCount;
            spawnVehicle(RacingGame.spawnOffsetBase, 4, RacingGame.ghostEnergy, RacingGame.ghostBoostPower, RacingGame.ghostMaxSpin, RacingGame.ghostThrowSpeed, 1);
        }
        RacingGame.boostPower = n10;
        RacingGame.maxSpin = n11;
        RacingGame.throwSpeed = n12;
        RacingGame.maxEnergy = n9;
        RacingGame.playerIndex = RacingGame.objectCount;
        spawnVehicle(RacingGame.spawnOffsetBase, 1, n9, n10, n11, n12, RacingGame.level);
        // The view starts 280 units tall with its width from the screen aspect ratio, both shifted
        // by 8; updateScale later replaces these with sprite-based limits.
        RacingGame.baseHeight = 280;
        RacingGame.baseWidth = RacingGame.baseHeight * Platform.getWidth() / Platform.getHeight() << 8;
        RacingGame.baseHeight <<= 8;
        RacingGame.viewWidth = RacingGame.baseWidth;
        RacingGame.viewHeight = RacingGame.baseHeight;
        // The camera starts at the spawn point 12800 above the track; ten easing calls each close
        // a quarter of the gap, leaving (3/4)^10, under 6 percent, before the first frame.
        RacingGame.cameraX = RacingGame.spawnOffsetBase;
        RacingGame.cameraY = getTrackHeight(RacingGame.cameraX) + 12800;
        Effects.setFocus(0, 0, 0, 0);
        updateScale();
        for (int j = 0; j < 10; ++j) {
            updateCamera();
        }
        setState(0);
    }
    
    /**
     * Scatters one dot per 25600-unit world cell over the cells the view covers, placed by hashing
     * the cell coordinates, so each dot keeps a fixed world position as the camera moves. n and n2
     * are the view size and n3, n4 the camera centre; the four colours come from Effects and cycle
     * in drawing order.
     */
    private static void drawSky(final int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        RacingGame.dotColors[0] = Effects.getBackgroundColor(0);
        RacingGame.dotColors[1] = Effects.getBackgroundColor(1);
        RacingGame.dotColors[2] = Effects.getBackgroundColor(2);
        RacingGame.dotColors[3] = Effects.getBackgroundColor(3);
        final int n5 = n3 / 25600;
        final int n6 = n4 / 25600;
        final int n7 = n / 25600 >> 1;
        final int n8 = n2 / 25600 >> 1;
        int n9 = 0;
        // Dots are 2048 stored units wide, converted to pixels at the current zoom, and one pixel
        // tall.
        final int scaleWidth = scaleWidth(2048);
        for (int i = -n8; i <= n8; ++i) {
            for (int j = -n7; j <= n7; ++j) {
                final int n10 = (n5 + j) * 25600;
                final int n11 = (n6 + i) * 25600;
                // pseudo-random placement of the dots inside each cell
                final int n12 = ((n5 + j) * -1644122275 + 1) * -1644122275;
                final int n13 = (n12 + n6 + i) * -1644122275 ^ n12 >> 10;
                final int n14 = ((n13 + 1) * -1644122275 + 1) * -1644122275;
                // Bits 20..27 of the hash give an x offset of 0..255/256 of a cell, e.g. 128 gives
                // 12800, half a cell.
                final int worldX = n10 + ((n14 >> 20 & 0xFF) * 25600 >> 8);
                final int n15 = (n14 + 1) * -1644122275 ^ n14 >> 10;
                final int worldY = n11 + (((n15 + 1) * -1644122275 >> 15 & 0xFF) * 25600 >> 8);
                final int screenX = toScreenX(worldX);
                final int screenY = toScreenY(worldY);
                graphics.setColor(RacingGame.dotColors[n9 & 0x3]);
                graphics.fillRect(screenX, screenY, scaleWidth, 1);
                ++n9;
            }
        }
    }
    
    /**
     * Returns the terrain height, unshifted, at segment index n. Control points every trackScale
     * segments fall by terrainScale each plus a hashed 0..255/256 share of terrainDetail; between
     * them the height is interpolated linearly, and each segment adds its own hashed share of
     * terrainOffset. Segments at index 2 or lower are overridden with one fixed height so the
     * start is level, and the result is lowered by 300.
     */
    private static int getTerrainHeight(final int n) {
        final int n2 = 65536 / RacingGame.trackScale;
        // With trackScale 4, for example, segment 10 has control point 10 * 16384 >> 16 = 2 and
        // lies 10 - 8 = 2 segments, half the way, toward control point 3.
        final int n3 = n * n2 >> 16;
        final int n4 = n3 + 1;
        final int n5 = -n3 * RacingGame.terrainScale;
        final int n6 = -n4 * RacingGame.terrainScale;
        final int n7 = (n3 + 1) * -1644122275 + RacingGame.seedBase << 9;
        final int n8 = n7 ^ (n7 + 1) * -1644122275 >> 13;
        final int n9 = (n8 + 1) * -1644122275;
        final int n10 = (n4 + 1) * -1644122275 + RacingGame.seedBase << 9;
        final int n11 = n10 ^ (n10 + 1) * -1644122275 >> 13;
        final int n12 = (n11 + 1) * -1644122275;
        final int n13 = n5 + ((n9 >> 10 & 0xFF) * RacingGame.terrainDetail >> 8);
        final int n14 = n6 + ((n12 >> 10 & 0xFF) * RacingGame.terrainDetail >> 8);
        final int n15 = ((n14 - n13) * (n - n3 * RacingGame.trackScale) * n2 >> 16) + n13;
        final int n16 = (n - 1) * -1644122275;
        final int n17 = n16 ^ (n16 + 1) * -1644122275 + n >> 10;
        final int n18 = (n17 + 1) * -1644122275 - n;
        final int n19 = (n18 + 1) * -1644122275;
        int n20 = n15 + (RacingGame.terrainOffset * (n19 >> 15 & 0xFF) >> 8);
        if (n <= 2) {
            n20 = RacingGame.terrainOffset + (RacingGame.terrainDetail * n2 >> 16);
        }
        return n20 - 300;
    }
    
    /**
     * Height of the track surface at stored x, shifted left by 8, interpolated linearly between
     * the end heights of the segment holding x. The index uses a 65536 / segLength reciprocal:
     * with segLength 110, x = 300 << 8 gives segment 300 * 595 >> 16 = 2 and an offset of 80
     * units, so the result lies 80/110 of the way from segment 2 to segment 3.
     */
    private static int getTrackHeight(final int n) {
        final int n2 = 65536 / RacingGame.segLength;
        final int n3 = (n >> 8) * n2 >> 16;
        final int n4 = n - (n3 * RacingGame.segLength << 8);
        final int terrainHeight = getTerrainHeight(n3);
        return terrainHeight + (((getTerrainHeight(n3 + 1) - terrainHeight) * n4 >> 8) * n2 >> 16) << 8;
    }
    
    /**
     * Starts a record at nextObjectIndex without advancing it; addPart and finishObject must
     * follow. The parent link stores the objectData index of the parent's part numbered
     * parentPart, not the parent's object index, so a child is pinned to one point of its parent.
     */
    private static void beginObject(final int flags, final int parent, final int parentPart, final int type) {
        RacingGame.objectOffsets[RacingGame.objectCount] = RacingGame.nextObjectIndex;
        RacingGame.objectData[RacingGame.nextObjectIndex + 7] = flags;
        RacingGame.objectData[RacingGame.nextObjectIndex + 6] = type;
        if (parent != -1) {
            RacingGame.objectData[RacingGame.nextObjectIndex + 11] = RacingGame.objectOffsets[parent] + 31 + parentPart * 9;
        }
    }
    
    /**
     * Appends a 9-int part after the header and earlier parts: 0/1 world position, 2/3 velocity,
     * 4/5 local offset, 7 owning record, 8 kind. Kind 1 parts are checked against the ground, kind
     * 2 are skipped there and serve as anchors. Coordinates come in whole units and are stored
     * shifted by 8.
     */
    private static void addPart(final int x, final int y, final int n3, final int kind) {
        final int n5 = x << 8;
        final int n6 = y << 8;
        final int n7 = RacingGame.nextObjectIndex + 31 + RacingGame.objectData[RacingGame.nextObjectIndex + 8] * 9;
        RacingGame.objectData[n7 + 0] = n5;
        RacingGame.objectData[n7 + 2] = 0;
        RacingGame.objectData[n7 + 1] = n6;
        RacingGame.objectData[n7 + 3] = 0;
        RacingGame.objectData[n7 + 7] = RacingGame.nextObjectIndex;
        RacingGame.objectData[n7 + 8] = kind;
        ++RacingGame.objectData[RacingGame.nextObjectIndex + 8];
    }
    
    /**
     * Closes the record opened by beginObject: derives local offsets from current positions,
     * copies the parent's anchor state, places the parts, then advances nextObjectIndex past the
     * 31-int header, 9 ints per part and 3 per item counted in field 9.
     */
    private static void finishObject() {
        RacingGame.objectData[RacingGame.nextObjectIndex + 10] = RacingGame.objectCount;
        computeLocalOffsets(RacingGame.nextObjectIndex);
        applyParentTransform(RacingGame.nextObjectIndex);
        updateParts(RacingGame.nextObjectIndex);
        RacingGame.nextObjectIndex += 31 + RacingGame.objectData[RacingGame.nextObjectIndex + 8] * 9 + RacingGame.objectData[RacingGame.nextObjectIndex + 9] * 3;
        ++RacingGame.objectCount;
    }
    
    /**
     * Places each part from its record's position and heading: the local offset is rotated with
     * two sineTable entries (amplitude 1023, hence >> 10), and the part velocity is the record's
     * velocity plus the spin in field 5 times the rotated offset, so parts far from the centre
     * move faster while the body spins.
     */
    private static void updateParts(final int n) {
        final int n2 = RacingGame.objectData[n + 8];
        final int n3 = n + 31;
        if (n2 > 0) {
            final int n4 = RacingGame.objectData[n + 0];
            final int n5 = RacingGame.objectData[n + 1];
            // Heading is stored shifted by 8 with 1024 steps per turn, so >> 8 & 0x3FF gives the
            // table index and wraps any number of full turns.
            final int n6 = RacingGame.objectData[n + 4] >> 8 & 0x3FF;
            final short n7 = RacingGame.sineTable[n6];
            final short n8 = RacingGame.sineTable[256 - n6 & 0x3FF];
            for (int i = 0; i < n2; ++i) {
                final int n9 = n3 + i * 9;
                final int n10 = RacingGame.objectData[n9 + 4] * n7 + RacingGame.objectData[n9 + 5] * n8 >> 10;
                final int n11 = RacingGame.objectData[n9 + 5] * n7 - RacingGame.objectData[n9 + 4] * n8 >> 10;
                RacingGame.objectData[n9 + 0] = n4 + n10;
                RacingGame.objectData[n9 + 1] = n5 + n11;
                final int n12 = -RacingGame.objectData[n + 5];
                RacingGame.objectData[n9 + 2] = RacingGame.objectData[n + 2] + (n11 * (n12 >> 8) >> 10);
                RacingGame.objectData[n9 + 3] = RacingGame.objectData[n + 3] + (n10 * (n12 >> 8) >> 10);
            }
        }
    }
    
    /**
     * While the record at n has a parent link, copies the linked part's position and velocity and
     * the owning record's heading and spin into it, then continues from that owner. Records with
     * no parent are left unchanged.
     */
    private static void applyParentTransform(int n) {
        while (RacingGame.objectData[n + 11] != 0) {
            final int n2 = RacingGame.objectData[n + 11];
            final int n3 = RacingGame.objectData[n2 + 7];
            RacingGame.objectData[n + 0] = RacingGame.objectData[n2 + 0];
            RacingGame.objectData[n + 1] = RacingGame.objectData[n2 + 1];
            RacingGame.objectData[n + 4] = RacingGame.objectData[n3 + 4];
            RacingGame.objectData[n + 2] = RacingGame.objectData[n2 + 2];
            RacingGame.objectData[n + 3] = RacingGame.objectData[n2 + 3];
            RacingGame.objectData[n + 4] = RacingGame.objectData[n3 + 4];
            RacingGame.objectData[n + 5] = RacingGame.objectData[n3 + 5];
            n = n3;
        }
    }
    
    /**
     * Only records with flag 0x2 get local offsets, each the part's world position minus the
     * record's position; without the flag fields 4 and 5 keep what they held.
     */
    private static void computeLocalOffsets(final int n) {
        final int n2 = RacingGame.objectData[n + 8];
        final int n3 = n + 31;
        if (n2 > 0) {
            final int n7 = RacingGame.objectData[n + 0];
            final int n8 = RacingGame.objectData[n + 1];
            if ((RacingGame.objectData[n + 7] & 0x2) != 0x0) {
                for (int i = 0; i < n2; ++i) {
                    final int n9 = n3 + i * 9;
                    RacingGame.objectData[n9 + 4] = RacingGame.objectData[n9 + 0] - n7;
                    RacingGame.objectData[n9 + 5] = RacingGame.objectData[n9 + 1] - n8;
                }
            }
        }
    }
    
    /**
     * Runs objects from the last index down, so the attachments, which get higher indices than
     * their body, are processed before it in every step.
     */
    private static void updateObjects() {
        for (int i = RacingGame.objectCount - 1; i >= 0; --i) {
            updateObject(i);
        }
    }
    
    /**
     * One physics step for an active record (flag 0x1 clear): ground contact for kind-1 parts,
     * snapping to the parent, heading plus spin, motion, part placement, then steering for type-1
     * bodies. Steering runs after the motion, so the spin it sets takes effect on the next step.
     */
    private static void updateObject(final int n) {
        final int n2 = RacingGame.objectOffsets[n];
        if ((RacingGame.objectData[n2 + 7] & 0x1) == 0x0) {
            final int n3 = RacingGame.objectData[n2 + 8];
            final int n4 = n2 + 31;
            for (int i = 0; i < n3; ++i) {
                final int n5 = n4 + i * 9;
                if (RacingGame.objectData[n5 + 8] == 1) {
                    updateContact(n5);
                }
            }
            applyParentTransform(n2);
            // While racing, the player's spin also feeds speedRaw; negative spin can lower it but
            // the floor keeps it at zero or above.
            if (n == RacingGame.playerIndex && RacingGame.state == 3) {
                RacingGame.speedRaw += RacingGame.objectData[n2 + 5];
                RacingGame.speedRaw = Math.max(0, RacingGame.speedRaw);
            }
            RacingGame.objectData[n2 + 4] += RacingGame.objectData[n2 + 5];
            integrateMotion(n2);
            updateParts(n2);
            if (RacingGame.objectData[n2 + 6] == 1) {
                updateSteering(n2);
            }
            // Every third tick dust appears when field 19 is at least (boost + 45) << 6; for boost
            // 40 that threshold is 5440.
            if (RacingGame.physicsTicks % 3 == 0 && RacingGame.objectData[n2 + 19] >= (RacingGame.objectData[n2 + 13] + 45 << 6)) {
                Effects.spawnDust(RacingGame.objectData[n2 + 0], RacingGame.objectData[n2 + 1], 10);
            }
        }
    }
    
    /**
     * Handles one contact part n. Attachments of types 3 to 6 first break off once the root body's
     * energy drops below a per-type limit. Then, only when the part is below the track and its
     * body is moving into it, the body is lifted to the surface, the hit takes its per-type effect
     * and the body bounces. n2 is the part's own record and i, after the loop, the root body.
     */
    private static void updateContact(final int n) {
        int i;
        final int n2 = i = RacingGame.objectData[n + 7];
        final int type = RacingGame.objectData[i + 6];
        final int control = RacingGame.objectData[i + 16];
        // follow the parent links up to the root body
        while (RacingGame.objectData[i + 11] != 0) {
            final int link = RacingGame.objectData[i + 11];
            i = RacingGame.objectData[link + 7];
        }
        // Energy and contact state come from the root, so attachments react to the body's
        // condition rather than their own.
        final int n3 = RacingGame.objectData[i + 12];
        final int n5 = RacingGame.objectData[i + 30];
        switch (type) {
            case 3: {
                // Detach limits are below 0 energy for type 3, below 1000 for type 4, below 350
                // for type 5 and below 700 for type 6. Clearing field 11 frees the record from its
                // anchor, and the spin kick is 1500 plus 0..1023 from randomState.
                if (n3 < 0 && RacingGame.objectData[n2 + 11] != 0) {
                    if (i == RacingGame.objectOffsets[RacingGame.playerIndex]) {
                        ++RacingGame.partsLost;
                    }
                    RacingGame.objectData[n2 + 11] = 0;
                    RacingGame.objectData[n2 + 2] -= (RacingGame.randomState & 0x1FF);
                    RacingGame.randomState *= -1644122274;
                    RacingGame.objectData[n2 + 5] += 1500 + (RacingGame.randomState & 0x3FF);
                    break;
                }
                break;
            }
            case 4: {
                if (n3 < 1000 && RacingGame.objectData[n2 + 11] != 0) {
                    if (i == RacingGame.objectOffsets[RacingGame.playerIndex]) {
                        ++RacingGame.partsLost;
                    }
                    RacingGame.objectData[n2 + 11] = 0;
                    RacingGame.objectData[n2 + 2] += (RacingGame.randomState & 0x1FF);
                    RacingGame.randomState *= -1644122274;
                    RacingGame.objectData[n2 + 5] += 1500 + (RacingGame.randomState & 0x3FF);
                    break;
                }
                break;
            }
            case 5: {
                if (n3 < 350 && RacingGame.objectData[n2 + 11] != 0) {
                    if (i == RacingGame.objectOffsets[RacingGame.playerIndex]) {
                        ++RacingGame.partsLost;
                    }
                    RacingGame.objectData[n2 + 11] = 0;
                    RacingGame.objectData[n2 + 2] += 1000;
                    RacingGame.randomState *= -1644122274;
                    RacingGame.objectData[n2 + 5] += 1500 + (RacingGame.randomState & 0x3FF);
                    break;
                }
                break;
            }
            case 6: {
                if (n3 < 700 && RacingGame.objectData[n2 + 11] != 0) {
                    if (i == RacingGame.objectOffsets[RacingGame.playerIndex]) {
                        ++RacingGame.partsLost;
                    }
                    RacingGame.objectData[n2 + 11] = 0;
                    RacingGame.objectData[n2 + 2] += 1000;
                    RacingGame.randomState *= -1644122274;
                    RacingGame.objectData[n2 + 5] += 1500 + (RacingGame.randomState & 0x3FF);
                    break;
                }
                break;
            }
        }
        // A hit counts only when the part is under the track surface at its x; the segment frame
        // is refreshed first because the road helpers below read it.
        if (RacingGame.objectData[n + 1] < getTrackHeight(RacingGame.objectData[n + 0])) {
            updateRoadSegment(RacingGame.objectData[n + 0]);
            final int n18 = getLateralOffset(n);
            final int forwardOffset = getForwardOffset(i);
            final int lateralSpeed;
            // Only bodies moving into the road, with negative speed along the normal, react;
            // moveByRoad first lifts the body by the part's depth along the normal so the part
            // sits on the surface.
            if ((lateralSpeed = getLateralSpeed(i)) < 0) {
                moveByRoad(i, 0, -n18);
                final int n19 = RacingGame.objectData[i + 4] >> 8 & 0x3FF;
                final int sin = getSin(n19);
                final int cos = getCos(n19);
                int n20;
                int n21;
                if (type == 1 || type == 2) {
                    // Contact state 4 means energy already ran out; this hit throws: the object
                    // after the body is released, takes over its control value and gets the body's
                    // velocity plus throwSpeed << 6 along the heading, while the body becomes
                    // control 3 and inactive. If the player was on it, playerIndex moves to that
                    // object and the state becomes 5.
                    switch (n5) {
                        case 4: {
                            pushVelocity(i, 0, -lateralSpeed);
                            RacingGame.objectData[i + 30] = 5;
                            n20 = RacingGame.objectData[i + 10] + 1;
                            if (RacingGame.objectData[i + 16] == 1) {
                                Effects.setFocus(RacingGame.objectData[RacingGame.objectOffsets[n20] + 0] - RacingGame.objectData[RacingGame.objectOffsets[n20] + 2], RacingGame.objectData[RacingGame.objectOffsets[n20] + 1] - RacingGame.objectData[RacingGame.objectOffsets[n20] + 3], 3000, 1);
                                Effects.spawnBurst(RacingGame.objectData[n + 0], RacingGame.objectData[n + 1], 1024, 0, 1);
                            }
                            RacingGame.objectData[RacingGame.objectOffsets[n20] + 11] = 0;
                            RacingGame.objectData[RacingGame.objectOffsets[n20] + 16] = RacingGame.objectData[i + 16];
                            RacingGame.objectData[RacingGame.objectOffsets[n20] + 30] = 5;
                            RacingGame.objectData[i + 16] = 3;
                            RacingGame.objectData[i + 7] |= 1;
                            n21 = (RacingGame.objectData[i + 15] << 6);
                            RacingGame.objectData[RacingGame.objectOffsets[n20] + 2] = RacingGame.objectData[i + 2];
                            RacingGame.objectData[RacingGame.objectOffsets[n20] + 3] = RacingGame.objectData[i + 3];
                            RacingGame.objectData[RacingGame.objectOffsets[n20] + 2] += n21 * cos >> 10;
                            RacingGame.objectData[RacingGame.objectOffsets[n20] + 3] += n21 * sin >> 10;
                            if (RacingGame.objectData[RacingGame.objectOffsets[n20] + 16] == 1) {
                                ++RacingGame.throwOffs;
                                RacingGame.playerIndex = n20;
                                setState(5);
                                break;
                            }
                            break;
                        }
                        case 0:
                        case 3: {
                            // In contact state 0 or 3 with negative energy the body is only marked
                            // state 4 and the method returns with no bounce, so the throw happens
                            // on a later contact.
                            if (n3 < 0) {
                                RacingGame.objectData[i + 30] = 4;
                                return;
                            }
                            break;
                        }
                    }
                }
                Effects.spawnParticles(RacingGame.objectData[n + 0], RacingGame.objectData[n + 1], 3, 0);
                Effects.spawnParticles(RacingGame.objectData[n + 0], RacingGame.objectData[n + 1], 3, 2);
                // Field 19 is cleared on every hit that reaches this point.
                RacingGame.objectData[i + 19] = 0;
                // Hit effects by the part's record type: type 1 loses 170 energy and all spin,
                // type 2 loses 240, types 3 and 4 lose 170 and their spin while attached, types 5
                // and 6 lose 90 while attached, all unless DCJump.noDamage is set. For the player,
                // hits other than type-5/6 pushes reset comboCount and count a miss, pushes raise
                // comboCount, and while racing both advance raceProgress.
                switch (type) {
                    case 1: {
                        if (!DCJump.noDamage) {
                            RacingGame.objectData[i + 12] -= 170;
                        }
                        RacingGame.objectData[i + 5] = 0;
                        if (i == RacingGame.objectOffsets[RacingGame.playerIndex]) {
                            Effects.setFocus(0, 0, 0, 0);
                            RacingGame.comboCount = 0;
                            ++RacingGame.missCount;
                            if (RacingGame.state == 3) {
                                ++RacingGame.raceProgress;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (!DCJump.noDamage) {
                            RacingGame.objectData[i + 12] -= 240;
                        }
                        switch (n5) {
                            // A type-2 record landing after a throw (contact state 5) stops dead
                            // and enters contact state 6, setting game state 6 when it is
                            // player-controlled; it returns early, so no bounce follows.
                            case 5: {
                                RacingGame.objectData[i + 5] = 0;
                                RacingGame.objectData[i + 2] = 0;
                                RacingGame.objectData[i + 3] = 0;
                                RacingGame.objectData[i + 30] = 6;
                                if (control == 1) {
                                    setState(6);
                                }
                                Effects.spawnBurst(RacingGame.objectData[n + 0], RacingGame.objectData[n + 1], 1024, 0, 1);
                                return;
                            }
                            default: {
                                if (i == RacingGame.objectOffsets[RacingGame.playerIndex]) {
                                    Effects.setFocus(0, 0, 0, 0);
                                    if (RacingGame.objectData[n2 + 11] != 0) {
                                        ++RacingGame.collisions;
                                    }
                                    RacingGame.comboCount = 0;
                                    ++RacingGame.missCount;
                                    if (RacingGame.state == 3) {
                                        ++RacingGame.raceProgress;
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        if (RacingGame.objectData[n2 + 11] != 0) {
                            if (!DCJump.noDamage) {
                                RacingGame.objectData[i + 12] -= 170;
                                RacingGame.objectData[i + 5] = 0;
                            }
                        }
                        if (i == RacingGame.objectOffsets[RacingGame.playerIndex]) {
                            Effects.setFocus(0, 0, 0, 0);
                            RacingGame.comboCount = 0;
                            ++RacingGame.missCount;
                            if (RacingGame.state == 3) {
                                ++RacingGame.raceProgress;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 5:
                    case 6: {
                        // Types 5 and 6 push at most once every four ticks; a hit within 3 ticks
                        // of the last push is ignored entirely. The push is (boost + extra) << 6
                        // along the heading, with extra 12 per full turn spun since the last
                        // contact plus 20 once when flag 0x10 is set; boost 40 after one turn
                        // gives (40 + 12) << 6 = 3328.
                        if (RacingGame.objectData[i + 18] + 3 < RacingGame.physicsTicks) {
                            int n27 = 12 * getHeadingDelta(i) >> 10;
                            if (RacingGame.objectData[n2 + 11] != 0) {
                                if (!DCJump.noDamage) {
                                    RacingGame.objectData[i + 12] -= 90;
                                }
                            }
                            if ((RacingGame.objectData[n2 + 7] & 0x10) != 0x0) {
                                RacingGame.objectData[n2 + 7] &= 0xFFFFFFEF;
                                n27 += 20;
                            }
                            final int boost = RacingGame.objectData[i + 13] + n27 << 6;
                            RacingGame.objectData[i + 2] += boost * cos >> 10;
                            RacingGame.objectData[i + 3] += boost * sin >> 10;
                            RacingGame.objectData[i + 18] = RacingGame.physicsTicks;
                            // For the player, more than 360 table steps of spin, about 127
                            // degrees, adds boost effects and a camera focus on the push.
                            if (i == RacingGame.objectOffsets[RacingGame.playerIndex]) {
                                if (getHeadingDelta(i) > 360) {
                                    Effects.spawnBoost(RacingGame.objectData[n + 0], RacingGame.objectData[n + 1], boost);
                                }
                                if (getHeadingDelta(i) > 360) {
                                    Effects.setFocus(RacingGame.objectData[n + 0], RacingGame.objectData[n + 1], boost, 0);
                                }
                                else {
                                    Effects.setFocus(RacingGame.objectData[n + 0], RacingGame.objectData[n + 1], 0, 0);
                                }
                                ++RacingGame.comboCount;
                                if (RacingGame.state == 3) {
                                    ++RacingGame.raceProgress;
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        else {
                            return;
                        }
                    }
                    default: {
                        if (i == RacingGame.objectOffsets[RacingGame.playerIndex]) {
                            RacingGame.comboCount = 0;
                            ++RacingGame.missCount;
                            if (RacingGame.state == 3) {
                                ++RacingGame.raceProgress;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                // The bounce keeps 76/256, about 30 percent, of the speed along the road and
                // reflects the speed into it by 255/256 plus a fixed 1280 lift. A normal speed of
                // -2000 becomes -2000 + 2000 + 1993 + 1280 = 3273, and a forward speed of 5000
                // drops to 5000 - 3515 = 1485.
                pushVelocity(i, -forwardOffset * 180 >> 8, -lateralSpeed - (lateralSpeed * 255 >> 8) + 1280);
                // Saving the heading makes getHeadingDelta measure rotation from this landing; the
                // part's own record is then re-snapped and re-placed because its root has moved.
                saveHeading(i);
                applyParentTransform(RacingGame.objectData[n + 7]);
                updateParts(RacingGame.objectData[n + 7]);
            }
        }
    }
    
    private static void saveHeading(final int n) {
        RacingGame.objectData[n + 20] = RacingGame.objectData[n + 4];
    }
    
    /**
     * Tracks per-race peaks while the player is still the type-1 body: largest spin since the last
     * contact, largest x velocity and greatest height above the track.
     */
    private static void updateRecords() {
        if (RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 6] == 1) {
            final int n = RacingGame.objectOffsets[RacingGame.playerIndex];
            final int headingDelta = getHeadingDelta(n);
            if (headingDelta > RacingGame.peakTurnRate) {
                RacingGame.peakTurnRate = headingDelta;
            }
            if (RacingGame.objectData[n + 2] > RacingGame.peakVelocityX) {
                RacingGame.peakVelocityX = RacingGame.objectData[n + 2];
            }
            final int n2;
            if ((n2 = RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 1] - getTrackHeight(RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 0])) > RacingGame.peakHeightDiff) {
                RacingGame.peakHeightDiff = n2;
            }
        }
    }
    
    /**
     * Rotation since the last saved heading in table steps, 1024 per turn; backward rotation
     * counts as zero.
     */
    private static int getHeadingDelta(final int n) {
        int n2;
        if ((n2 = RacingGame.objectData[n + 4] - RacingGame.objectData[n + 20] >> 8) < 0) {
            n2 = 0;
        }
        return n2;
    }
    
    /**
     * One explicit Euler step: position moves by velocity with x kept at 1 or more, gravity takes
     * 87 from y velocity, then both velocities lose 3/1024 to drag; a y velocity of 1000 becomes
     * 913 and then 911.
     */
    private static void integrateMotion(final int n) {
        RacingGame.objectData[n + 0] += RacingGame.objectData[n + 2];
        RacingGame.objectData[n + 0] = Math.max(1, RacingGame.objectData[n + 0]);
        RacingGame.objectData[n + 1] += RacingGame.objectData[n + 3];
        RacingGame.objectData[n + 3] -= 87;
        RacingGame.objectData[n + 2] -= RacingGame.objectData[n + 2] * 3 >> 10;
        RacingGame.objectData[n + 3] -= RacingGame.objectData[n + 3] * 3 >> 10;
    }
    
    /**
     * Sets the road frame for the segment holding stored x: its start point and a unit direction
     * scaled by 256, recomputed only when the segment changes. With segLength 110 and a drop of 30
     * units the length is isqrt(12100 + 900) | 1 = 115, giving the direction (244, -66).
     */
    private static void updateRoadSegment(final int n) {
        final int n2 = n / (RacingGame.segLength << 8);
        final int n3 = n2 * (RacingGame.segLength << 8);
        if (RacingGame.cachedSegment != n2) {
            final int n4 = n2 + 1;
            RacingGame.cachedSegment = n2;
            RacingGame.roadHeightBase = getTerrainHeight(n2) << 8;
            final int n5 = n3 + (RacingGame.segLength << 8);
            final int n6 = getTerrainHeight(n4) << 8;
            final int n7 = n5 - n3 >> 8;
            final int n8 = n6 - RacingGame.roadHeightBase >> 8;
            // The | 1 keeps the divisor above zero even for a zero-length vector.
            final int n9 = isqrt(n7 * n7 + n8 * n8) | 0x1;
            RacingGame.segDirX = (n7 << 8) / n9;
            RacingGame.segDirY = (n8 << 8) / n9;
        }
        RacingGame.roadCos = RacingGame.segDirX;
        RacingGame.roadSin = RacingGame.segDirY;
        RacingGame.roadOriginX = n3;
        RacingGame.roadOriginY = RacingGame.roadHeightBase;
    }
    
    /**
     * Signed distance of a point from the road line along its upward normal, from the cached
     * frame; negative means below the surface.
     */
    private static int getLateralOffset(final int n) {
        final int n2 = RacingGame.objectData[n + 0] - RacingGame.roadOriginX;
        return (RacingGame.objectData[n + 1] - RacingGame.roadOriginY) * RacingGame.roadCos - n2 * RacingGame.roadSin >> 8;
    }
    
    /**
     * Velocity component of record n along the road direction, used to damp the bounce.
     */
    private static int getForwardOffset(final int n) {
        final int n2 = RacingGame.objectData[n + 2];
        final int n3 = RacingGame.objectData[n + 3];
        return n2 * RacingGame.roadCos + n3 * RacingGame.roadSin >> 8;
    }
    
    /**
     * Velocity component along the road's upward normal; negative means moving into the road.
     */
    private static int getLateralSpeed(final int n) {
        final int n2 = RacingGame.objectData[n + 2];
        final int n3 = RacingGame.objectData[n + 3];
        return n3 * RacingGame.roadCos - n2 * RacingGame.roadSin >> 8;
    }
    
    /**
     * Converts a move given in road coordinates (along, normal) to world x and y; pushVelocity
     * does the same for velocity.
     */
    private static void moveByRoad(final int n, final int n2, final int n3) {
        RacingGame.objectData[n + 0] += n2 * RacingGame.roadCos - n3 * RacingGame.roadSin >> 8;
        RacingGame.objectData[n + 1] += n2 * RacingGame.roadSin + n3 * RacingGame.roadCos >> 8;
    }
    
    private static void pushVelocity(final int n, final int n2, final int n3) {
        RacingGame.objectData[n + 2] += n2 * RacingGame.roadCos - n3 * RacingGame.roadSin >> 8;
        RacingGame.objectData[n + 3] += n2 * RacingGame.roadSin + n3 * RacingGame.roadCos >> 8;
    }
    
    /**
     * Draws in index order, so later records such as attachments appear over their body.
     */
    private static void drawObjects(final Graphics graphics) {
        for (int i = 0; i < RacingGame.objectCount; ++i) {
            drawObject(graphics, i);
        }
    }
    
    /**
     * Draws an energy bar for percentage n. With the HUD sprite, the frame rectangle of animation
     * 3 gives the bar area and the fill is clipped to n percent of its width, using animations 1
     * and 3 above 30 percent and 2 and 4 otherwise. Without it a plain bar is drawn: green above
     * 70, cyan above 30, red below.
     */
    private static void drawHud(final Graphics graphics, final int n) {
        if (RacingGame.overlaysReady) {
            RacingGame.hudSprite.setAnimation(0);
            RacingGame.hudSprite.draw(graphics, 0, 0);
            RacingGame.hudSprite.setAnimation(3);
            final int frame = RacingGame.hudSprite.getFrameOffset();
            final short[] frameData = RacingGame.hudSprite.getFrameData();
            if (n > 30) {
                RacingGame.hudSprite.setAnimation(1);
                RacingGame.hudSprite.draw(graphics, 0, 0);
                graphics.setClip(frameData[frame + 2], frameData[frame + 3], frameData[frame + 4] * n / 100, frameData[frame + 5]);
                RacingGame.hudSprite.setAnimation(3);
                RacingGame.hudSprite.draw(graphics, 0, 0);
            }
            else {
                RacingGame.hudSprite.setAnimation(2);
                RacingGame.hudSprite.draw(graphics, 0, 0);
                graphics.setClip(frameData[frame + 2], frameData[frame + 3], frameData[frame + 4] * n / 100, frameData[frame + 5]);
                RacingGame.hudSprite.setAnimation(4);
                RacingGame.hudSprite.draw(graphics, 0, 0);
            }
        }
        else {
            // The fallback bar scales with the screen: a 240x320 screen gives a 48x8 frame, and 50
            // percent fills 46 * 50 / 100 = 23 pixels.
            final int n2 = RacingGame.screenWidth / 5;
            final int n3 = 6 + 2 * (RacingGame.screenHeight / 200);
            graphics.setColor(16777215);
            graphics.fillRect(4, 4, n2, n3);
            graphics.setColor(0);
            graphics.fillRect(5, 5, n2 - 2, n3 - 2);
            if (n > 70) {
                graphics.setColor(65280);
            }
            else if (n > 30) {
                graphics.setColor(65535);
            }
            else {
                graphics.setColor(16711680);
            }
            graphics.fillRect(5, 5, Math.max(0, Math.min(n2 - 2, (n2 - 2) * n / 100)), n3 - 2);
        }
    }
    
    /**
     * Only active records with flag 0x8 are drawn. The type picks the image kind, type 2 using
     * kind 1 instead of kind 4 during states 5 and 6, types with no entry are not drawn, and field
     * 17 chooses the image set.
     */
    private static void drawObject(final Graphics graphics, final int n) {
        final int n2 = RacingGame.objectOffsets[n];
        if ((RacingGame.objectData[n2 + 7] & 0x1) != 0x0) {
            return;
        }
        if ((RacingGame.objectData[n2 + 7] & 0x8) != 0x0) {
            final int n3 = RacingGame.objectData[n2 + 17];
            Image[][] vehicleImages = null;
            switch (RacingGame.objectData[n2 + 6]) {
                case 1: {
                    vehicleImages = RacingGame.vehicleImages[0][n3];
                    break;
                }
                case 2: {
                    if (RacingGame.state != 5 && RacingGame.state != 6) {
                        vehicleImages = RacingGame.vehicleImages[4][n3];
                        break;
                    }
                    vehicleImages = RacingGame.vehicleImages[1][n3];
                    break;
                }
                case 3: {
                    vehicleImages = RacingGame.vehicleImages[2][n3];
                    break;
                }
                case 4: {
                    vehicleImages = RacingGame.vehicleImages[3][n3];
                    break;
                }
                case 5: {
                    vehicleImages = RacingGame.vehicleImages[4][n3];
                    break;
                }
                case 6: {
                    vehicleImages = RacingGame.vehicleImages[5][n3];
                    break;
                }
                case 7: {
                    vehicleImages = RacingGame.vehicleImages[7][n3];
                    break;
                }
                case 8: {
                    vehicleImages = RacingGame.vehicleImages[9][n3];
                    break;
                }
                default: {
                    return;
                }
            }
            drawVehicle(graphics, RacingGame.objectData[n2 + 0], RacingGame.objectData[n2 + 1], 0, RacingGame.objectData[n2 + 4], vehicleImages);
        }
    }
    
    /**
     * Moves the camera a quarter of the remaining gap toward a point one eighth of the target view
     * height below the player, so the player sits above centre; a gap of 1000 closes by 250. The
     * camera holds still in contact state 6, while the zoom keeps easing the same way and the
     * width follows the screen aspect ratio.
     */
    private static void updateCamera() {
        final int n = RacingGame.objectOffsets[RacingGame.playerIndex];
        final int n2 = RacingGame.objectData[n + 0];
        final int n3 = RacingGame.objectData[n + 1] - (RacingGame.targetViewHeight >> 3);
        if (RacingGame.objectData[n + 30] != 6) {
            RacingGame.cameraX += n2 - RacingGame.cameraX >> 2;
            RacingGame.cameraY += n3 - RacingGame.cameraY >> 2;
        }
        RacingGame.viewHeight += RacingGame.targetViewHeight - RacingGame.viewHeight >> 2;
        RacingGame.viewWidth = (RacingGame.viewHeight >> 8) * Platform.getWidth() / Platform.getHeight() << 8;
    }
    
    /**
     * Replay buffers hold up to 1000 key changes.
     */
    private static void initReplay() {
        RacingGame.recordedKeys = new int[1000];
        RacingGame.recordedTimes = new int[1000];
        RacingGame.recordedCount = 0;
        RacingGame.recordTicks = 0;
    }
    
    /**
     * Counts ticks and stores an entry only on the first tick and when the mask differs from the
     * last stored one, so held keys cost nothing; once 1000 entries exist recording stops, tick
     * counting included. Pressing fire on ticks 5 to 9 stores (0, 1), (fire, 5) and (0, 10).
     */
    private static void recordReplayFrame(final int n) {
        if (RacingGame.recordedKeys != null && RacingGame.recordedCount < RacingGame.recordedKeys.length) {
            ++RacingGame.recordTicks;
            if (RacingGame.recordTicks == 1 || n != RacingGame.recordedKeys[RacingGame.recordedCount - 1]) {
                RacingGame.recordedKeys[RacingGame.recordedCount] = n;
                RacingGame.recordedTimes[RacingGame.recordedCount] = RacingGame.recordTicks;
                ++RacingGame.recordedCount;
            }
        }
    }
    
    /**
     * Advances the playback tick and, on reaching the next stored tick, switches playbackKey to
     * that entry's mask; one entry per tick matches recording, whose stored ticks strictly
     * increase.
     */
    private static void playReplay() {
        if (RacingGame.playbackTimes != null && RacingGame.playbackIndex < RacingGame.playbackKeys.length) {
            if (++RacingGame.playbackTicks >= RacingGame.playbackTimes[RacingGame.playbackIndex]) {
                RacingGame.playbackKey = RacingGame.playbackKeys[RacingGame.playbackIndex];
                ++RacingGame.playbackIndex;
            }
        }
    }
    
    /**
     * Writes the player's four stats, the buffer length and each key and tick pair as big-endian
     * ints. The whole 1000-slot buffer is written, unused slots as zeros, giving 20 + 1000 * 8 =
     * 8020 bytes. Any exception is swallowed and whatever was written is returned, so with no
     * buffer only the stats come back.
     */
    public static byte[] serializeReplay() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(RacingGame.maxEnergy);
            dataOutputStream.writeInt(RacingGame.boostPower);
            dataOutputStream.writeInt(RacingGame.maxSpin);
            dataOutputStream.writeInt(RacingGame.throwSpeed);
            dataOutputStream.writeInt(RacingGame.recordedKeys.length);
            for (int i = 0; i < RacingGame.recordedKeys.length; ++i) {
                dataOutputStream.writeInt(RacingGame.recordedKeys[i]);
                dataOutputStream.writeInt(RacingGame.recordedTimes[i]);
            }
        }
        catch (Exception ex) {}
        return byteArrayOutputStream.toByteArray();
    }
    
    private static void resetReplay() {
        RacingGame.playbackIndex = 0;
        RacingGame.playbackTicks = 0;
        RacingGame.playbackKey = 0;
    }
    
    /**
     * Reads the layout serializeReplay writes and gives its stats to the replay rival; null or
     * unreadable data clears playbackTimes, so startRace spawns no replay rival. Zero-filled
     * trailing slots load as tick 0, which playReplay treats as already due, so after the real
     * entries it applies one of them per tick.
     */
    public static void loadReplay(final byte[] array) {
        if (array == null) {
            RacingGame.playbackTimes = null;
            return;
        }
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
            RacingGame.ghostEnergy = dataInputStream.readInt();
            RacingGame.ghostBoostPower = dataInputStream.readInt();
            RacingGame.ghostMaxSpin = dataInputStream.readInt();
            RacingGame.ghostThrowSpeed = dataInputStream.readInt();
            final int count = dataInputStream.readInt();
            RacingGame.playbackKeys = new int[count];
            RacingGame.playbackTimes = new int[count];
            for (int i = 0; i < RacingGame.playbackKeys.length; ++i) {
                RacingGame.playbackKeys[i] = dataInputStream.readInt();
                RacingGame.playbackTimes[i] = dataInputStream.readInt();
            }
        }
        catch (Exception ex) {
            RacingGame.playbackTimes = null;
        }
    }
    
    /**
     * Advances the game by n milliseconds with the given key mask and returns the new state. Most
     * states step physics through runPhysics, and state 0 prepares the camera and replay buffers
     * before the countdown. Afterwards the effects focus follows the player, and a trail appears
     * while the player has turned over half a turn since the last contact and is not in contact
     * state 4, 5 or 6.
     */
    public static final int updateGame(final int n, final int keyState) {
        RacingGame.keyState = keyState;
        RacingGame.elapsedTime += n;
        switch (RacingGame.state) {
            case 0: {
                updateScale();
                updateCamera();
                if (RacingGame.gameMode == 3) {
                    initReplay();
                    resetReplay();
                }
                RacingGame.overlays[0].setAnimation(0);
                setState(1);
                break;
            }
            // The countdown overlay runs for 3000 ms before racing begins; no physics runs during
            // it.
            case 1: {
                RacingGame.overlays[0].update(n);
                if (RacingGame.elapsedTime - RacingGame.stateStartTime > 3000) {
                    setState(3);
                    break;
                }
                break;
            }
            case 2: {
                RacingGame.overlays[1].update(n);
                if (RacingGame.overlays[1].loopCount >= 1) {
                    setState(3);
                    break;
                }
                break;
            }
            // States 7 to 9 keep the simulation running for 3000 ms, then end at -1.
            case 7:
            case 8:
            case 9: {
                if (RacingGame.elapsedTime - RacingGame.stateStartTime > 3000) {
                    setState(-1);
                    break;
                }
                runPhysics(n);
                break;
            }
            case 10: {
                setState(11);
                break;
            }
            case 11: {
                setState(12);
                break;
            }
            // States 10 to 21 form a scripted sequence: wait for upward motion after 1000 ms, then
            // three type-5/6 pushes with no other hit, then 300 degrees of spin within 20 s, then
            // wait for energy to run out; energy is pinned at 1000 during the push and spin steps.
            case 12: {
                runPhysics(n);
                if (RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 3] > 0 && RacingGame.elapsedTime - RacingGame.stateStartTime > 1000) {
                    setState(14);
                    break;
                }
                break;
            }
            case 14: {
                RacingGame.comboCount = 0;
                RacingGame.missCount = 0;
                setState(15);
                break;
            }
            case 15: {
                runPhysics(n);
                RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 12] = 1000;
                // Both checks run in the same call, so if the third push and the seventh miss
                // coincide the state ends at 14.
                if (RacingGame.comboCount >= 3) {
                    setState(16);
                }
                if (RacingGame.missCount > 6) {
                    setState(14);
                    break;
                }
                break;
            }
            case 16: {
                saveHeading(RacingGame.objectOffsets[RacingGame.playerIndex]);
                setState(17);
                break;
            }
            case 17: {
                runPhysics(n);
                RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 12] = 1000;
                if (getPlayerAngle() >= 300) {
                    setState(18);
                    break;
                }
                if (RacingGame.elapsedTime - RacingGame.stateStartTime > 20000) {
                    setState(16);
                    break;
                }
                break;
            }
            case 18: {
                setState(19);
                break;
            }
            case 19: {
                runPhysics(n);
                if (RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 12] <= 0) {
                    setState(20);
                    break;
                }
                break;
            }
            case 20: {
                setState(21);
                break;
            }
            case 21: {
                runPhysics(n);
                break;
            }
            // Racing and all other states, -1 included, step physics and refresh the ranking;
            // updateRanking itself ignores -1, 7, 8 and 9.
            default: {
                runPhysics(n);
                updateRanking();
                break;
            }
        }
        final int n2 = RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 0];
        final int n3 = RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 1];
        final int n4 = RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 30];
        Effects.setFocus(n2, n3, -1, 0);
        Effects.updateFocus(n);
        final int headingDelta = getHeadingDelta(RacingGame.objectOffsets[RacingGame.playerIndex]);
        // Trail strength is 4 per full turn, e.g. 768 steps give 3.
        final int n5 = 4 * headingDelta >> 10;
        Effects.updateTrails(n);
        if (headingDelta > 512 && n4 != 4 && n4 != 5 && n4 != 6) {
            Effects.spawnTrail(n2, n3, n5, n);
        }
        return RacingGame.state;
    }
    
    private static void runPhysics(final int n) {
        Effects.updateParticles(n);
        Effects.updateBursts(n);
        Effects.updateDust(n);
        Effects.updateBoosts(n);
        // physicsClock is held within 240 ms behind and 40 ms ahead of elapsedTime, so a long
        // stall runs at most six steps: after a 1000 ms pause the clock moves to 240 ms behind and
        // 240 / 40 = 6 steps follow.
        if (RacingGame.physicsClock < RacingGame.elapsedTime - 240) {
            RacingGame.physicsClock = RacingGame.elapsedTime - 240;
        }
        if (RacingGame.physicsClock > RacingGame.elapsedTime + 40) {
            RacingGame.physicsClock = RacingGame.elapsedTime + 40;
        }
        // fixed 40 ms physics steps
        while (RacingGame.physicsClock < RacingGame.elapsedTime) {
            RacingGame.physicsClock += 40;
            // distance counts simulated milliseconds, not a position.
            RacingGame.distance += 40;
            // Recording and playback share the same tick, so a replay applies each key change at
            // the step where it was recorded.
            if (RacingGame.gameMode == 3) {
                recordReplayFrame(RacingGame.keyState);
                playReplay();
            }
            updateObjects();
            switch (RacingGame.state) {
                case -1:
                case 7:
                case 8:
                case 9: {
                    break;
                }
                default: {
                    updateRecords();
                    break;
                }
            }
            updateCamera();
            ++RacingGame.physicsTicks;
        }
    }
    
    /**
     * Sets the spin (field 5) of a body for the next step. Player and replay bodies lose 4000 per
     * tick while fire is held and regain steerRecover otherwise, kept within -1900 and the body's
     * maximum spin; from 0, one fire tick gives -1900 after the clamp. Rival bodies follow a
     * simple rule, and other control values leave the spin unchanged.
     */
    private static void updateSteering(final int n) {
        int n2 = RacingGame.objectData[n + 5];
        final int control = RacingGame.objectData[n + 16];
        switch (control) {
            case 1:
            case 4: {
                int n3;
                if (control == 1) {
                    n3 = RacingGame.keyState;
                }
                else {
                    n3 = RacingGame.playbackKey;
                }
                if ((n3 & GameCanvas.FIRE_PRESSED) != 0x0) {
                    n2 -= 4000;
                }
                else {
                    n2 += RacingGame.steerRecover;
                }
                if (n2 < -1900) {
                    n2 = -1900;
                }
                if (n2 > RacingGame.objectData[n + 14]) {
                    n2 = RacingGame.objectData[n + 14];
                    break;
                }
                break;
            }
            case 2: {
                // Rival rule: n4 is 5/4 of the height above the track and n5 the heading index.
                // The target heading n7 is 139 behind the camera centre, 75 up to one view width
                // ahead of it and 39 beyond. Too high, or more than 64 past target, adds 250; 128
                // short of target with spin above 500, or past target with positive spin, takes
                // 6000; otherwise 250 is added, then spin is held within -1200 and the maximum.
                final int n4 = 5 * (RacingGame.objectData[n + 1] - getTrackHeight(RacingGame.objectData[n + 0])) / 4;
                final int n5 = RacingGame.objectData[n + 4] >> 8 & 0x3FF;
                int n6 = 102400;
                int n7 = 139;
                if (RacingGame.objectData[n + 0] < RacingGame.cameraX) {
                    n6 = 76800;
                }
                else if (RacingGame.objectData[n + 0] < RacingGame.cameraX + RacingGame.viewWidth) {
                    n6 = 102400;
                    n7 -= 64;
                }
                else {
                    n6 = 76800;
                    n7 -= 100;
                }
                if (n4 > n6 || n5 + 1024 > 1024 + n7 + 64) {
                    n2 += 250;
                }
                else if (n5 + 1024 < 1024 + n7 - 128 && n2 > 500) {
                    n2 -= 6000;
                }
                else if (n5 + 1024 > 1024 + n7 && n2 > 0) {
                    n2 -= 6000;
                }
                else {
                    n2 += 250;
                }
                if (n2 < -1200) {
                    n2 = -1200;
                }
                if (n2 > RacingGame.objectData[n + 14]) {
                    n2 = RacingGame.objectData[n + 14];
                    break;
                }
                break;
            }
        }
        RacingGame.objectData[n + 5] = n2;
    }
    
    /**
     * Draws every segment that can touch the view, from one before the segment at its left edge to
     * two past its width, then all roadside sprites over them.
     */
    private static void drawRoad(final Graphics graphics) {
        final int n = (RacingGame.cameraX - RacingGame.viewWidth / 2) / (RacingGame.segLength << 8) - 1;
        final int n2 = n + RacingGame.viewWidth / (RacingGame.segLength << 8) + 2;
        for (int i = n; i <= n2; ++i) {
            drawRoadSegment(graphics, i);
        }
        for (int j = n; j <= n2; ++j) {
            drawRoadsideSprite(graphics, j);
        }
    }
    
    /**
     * Mixes an int by repeated multiplication by a fixed constant and a fold of the high half into
     * the low, giving roadside sprites a fixed layout per segment.
     */
    private static int hashInt(final int n) {
        final int n2 = ((n * -1644122275 + 1) * -1644122275 + 1) * -1644122275;
        return ((n2 ^ n2 >> 16) + 1) * -1644122275;
    }
    
    /**
     * Draws three sprites per segment, each chosen by a hash chain started from the segment index,
     * so a segment always shows the same sprites. Ten hash bits place each one within the segment;
     * kinds 0 to 2 sit on the track, kinds 3 to 5 are lowered by one segment length plus up to
     * 255/256 of half a segment.
     */
    private static void drawRoadsideSprite(final Graphics graphics, final int n) {
        final int n2 = n * RacingGame.segLength << 8;
        int n3 = n;
        for (int i = 0; i < 3; ++i) {
            final int hash = hashInt(n3);
            // A hash value of 512 gives 110 * 512 >> 2 = 14080, half of the 28160-unit segment.
            final int n7 = n2 + (RacingGame.segLength * (hash & 0x3FF) >> 2);
            int n4 = getTrackHeight(n7);
            n3 = hashInt(hash);
            final int n5 = 6 * (n3 & 0x3FF) >> 10;
            if (n5 > 2) {
                n3 = hashInt(n3);
                n4 = n4 - (RacingGame.segLength << 8) - (RacingGame.segLength >> 1) * (n3 & 0xFF);
            }
            graphics.drawImage(RacingGame.roadsideImages[n5][RacingGame.cameraLevel], toScreenX(n7), toScreenY(n4), Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /**
     * Fills the ground under one segment to the bottom of the screen as a rectangle below its
     * lower end plus a triangle between its two ends, then draws the surface two pixels thick.
     * Screen y grows downward, so the first branch is the case where the right end is lower on
     * screen; flat segments need no triangle.
     */
    private static void drawRoadSegment(final Graphics graphics, final int n) {
        final int n2 = n * RacingGame.segLength << 8;
        final int n3 = getTerrainHeight(n) << 8;
        final int screenX = toScreenX(n2);
        final int screenY = toScreenY(n3);
        final int n4 = (n + 1) * RacingGame.segLength << 8;
        final int n5 = getTerrainHeight(n + 1) << 8;
        final int screenX2 = toScreenX(n4);
        final int screenY2 = toScreenY(n5);
        graphics.setColor(16574374);
        if (screenY2 > screenY && RacingGame.screenHeight > screenY) {
            if (RacingGame.screenHeight > screenY2) {
                graphics.fillRect(screenX, screenY2, screenX2 - screenX, RacingGame.screenHeight - screenY2);
            }
            Sprite.fillTriangle(graphics, screenX, screenY, screenX, screenY2, screenX2, screenY2, 1);
        }
        else if (screenY2 <= screenY && RacingGame.screenHeight > screenY2) {
            if (RacingGame.screenHeight > screenY) {
                graphics.fillRect(screenX, screenY, screenX2 - screenX, RacingGame.screenHeight - screenY);
            }
            if (screenY2 != screenY) {
                Sprite.fillTriangle(graphics, screenX, screenY, screenX2, screenY2, screenX2, screenY, 1);
            }
        }
        graphics.setColor(Effects.getLineColor(0));
        drawLine(graphics, screenX, screenY, screenX2, screenY2);
        drawLine(graphics, screenX, screenY + 1, screenX2, screenY2 + 1);
    }
    
    /**
     * Derives the zoom limits: the closest view is 11520 * screenHeight / spriteHeight tall and
     * the widest four times that. The target view is twice the player's height above the track
     * within those limits, and the current view height picks cameraLevel. With a 320-pixel screen
     * and spriteHeight 50 the limits are 73728 and 294912, and a view halfway between gives 2 - 3
     * * 110592 / 221184 = 1.
     */
    private static void updateScale() {
        RacingGame.screenWidth = Platform.getWidth();
        RacingGame.screenHeight = Platform.getHeight();
        final int n = 11520 * RacingGame.screenHeight / RacingGame.spriteHeight;
        final int n2 = n * 100 / 25;
        RacingGame.baseWidth = (RacingGame.baseHeight = n) * Platform.getWidth() / Platform.getHeight();
        int targetViewHeight;
        if ((targetViewHeight = (RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 1] - getTrackHeight(RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 0])) * 2) < n) {
            targetViewHeight = n;
        }
        if (targetViewHeight > n2) {
            targetViewHeight = n2;
        }
        RacingGame.targetViewWidth = (RacingGame.targetViewHeight = targetViewHeight) * RacingGame.screenWidth / RacingGame.screenHeight;
        int cameraLevel;
        if (RacingGame.viewHeight >= n2) {
            RacingGame.viewHeight = n2;
            cameraLevel = 0;
        }
        else if (RacingGame.viewHeight <= n) {
            RacingGame.viewHeight = n;
            cameraLevel = 2;
        }
        else {
            cameraLevel = 2 - 3 * (RacingGame.viewHeight - n) / (n2 - n);
        }
        RacingGame.cameraLevel = cameraLevel;
    }
    
    /**
     * Draws one frame back to front: background with parallax from the player position, a flash
     * while the player body has turned over half a turn since its last contact, sky dots, road and
     * roadside sprites, effects and objects, the countdown overlay, then the energy bar as a
     * percentage of maxEnergy. updateScale runs first so the frame uses one set of limits.
     */
    public static final int render(final Graphics graphics) {
        updateScale();
        Effects.drawBackground(graphics, RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 0] >> 11, -((RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 1] >> 10) * 30 >> 8), RacingGame.horizonOffset);
        if (getHeadingDelta(RacingGame.objectOffsets[RacingGame.playerIndex]) > 512 && RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 6] == 1 && RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 30] != 6) {
            Effects.drawFlash(graphics);
        }
        drawSky(RacingGame.viewWidth, RacingGame.viewHeight, RacingGame.cameraX, RacingGame.cameraY, graphics);
        drawRoad(graphics);
        Effects.drawDust(graphics);
        Effects.drawParticles(graphics);
        drawObjects(graphics);
        Effects.drawBursts(graphics);
        Effects.drawBoosts(graphics);
        Effects.drawOverlay(graphics);
        if (RacingGame.state == 1) {
            final int n;
            // The countdown overlay shows during the first 3000 ms of state 1, while the counter
            // of twelfths stays below 12.
            if ((n = (RacingGame.elapsedTime - RacingGame.stateStartTime) * 12 / 3000) < 12) {
                RacingGame.overlays[0].draw(graphics, RacingGame.screenWidth / 2, RacingGame.screenHeight / 2);
            }
        }
        drawHud(graphics, RacingGame.objectData[RacingGame.objectOffsets[RacingGame.playerIndex] + 12] * 100 / RacingGame.maxEnergy);
        return RacingGame.state;
    }
    
    /**
     * Projects stored x to pixels with the camera at the screen centre; x = cameraX + viewWidth /
     * 4 lands at three quarters of the screen width.
     */
    public static int toScreenX(final int n) {
        return (n + (-RacingGame.cameraX + (RacingGame.viewWidth >> 1))) * RacingGame.screenWidth / RacingGame.viewWidth;
    }
    
    /**
     * The vertical projection is flipped because world y grows upward while screen y grows
     * downward.
     */
    public static int toScreenY(final int n) {
        return RacingGame.screenHeight - (n + (-RacingGame.cameraY + (RacingGame.viewHeight >> 1))) * RacingGame.screenHeight / RacingGame.viewHeight;
    }
    
    public static int scaleWidth(final int n) {
        return n * RacingGame.screenWidth / RacingGame.viewWidth;
    }
    
    // builds the square-root and sine lookup tables
    private static void initTables() {
        // Each square-root entry is found bit by bit from 256 down, keeping a bit only while the
        // square stays within i << 8; i = 2 gives floor(sqrt(512)) = 22.
        RacingGame.sqrtTable = new short[256];
        for (int i = 0; i < 256; ++i) {
            final int n = i << 8;
            int n2 = 0;
            for (int j = 256; j != 0; j >>= 1) {
                if ((n2 ^= j) * n2 > n) {
                    n2 ^= j;
                }
            }
            RacingGame.sqrtTable[i] = (short)n2;
        }
        RacingGame.sineTable = new short[1024];
        // The sine values come from a rotation recurrence: 201 / 32768 is close to one 1024th of a
        // turn in radians, and 256 steps sweep a quarter turn. Shifting by 5 gives amplitude up to
        // 1024, capped at 1023; each step fills four symmetric slots, and the four axis entries
        // are then set exactly.
        int n4 = 0;
        int n5 = 32768;
        for (int k = 1; k <= 256; ++k) {
            n4 += 201 * n5 >> 15;
            n5 -= 201 * n4 >> 15;
            short n6;
            if ((n6 = (short)(n4 >> 5)) > 1023) {
                n6 = 1023;
            }
            RacingGame.sineTable[256 - k] = n6;
            RacingGame.sineTable[767 + k] = n6;
            RacingGame.sineTable[255 + k] = (short)(-n6);
            if (n6 > 1023) {
                n6 = 1023;
            }
            RacingGame.sineTable[256 - k] = n6;
            RacingGame.sineTable[767 + k] = n6;
            RacingGame.sineTable[255 + k] = (short)(-n6);
            RacingGame.sineTable[768 - k] = (short)(-n6);
        }
        RacingGame.sineTable[0] = 1023;
        RacingGame.sineTable[256] = 0;
        RacingGame.sineTable[512] = -1023;
        RacingGame.sineTable[768] = 0;
    }
    
    /**
     * getCos reads a quarter turn back from n; both lookups mask with 0x3FF, so any int index
     * wraps into the table.
     */
    public static final int getCos(final int n) {
        return RacingGame.sineTable[256 - n & 0x3FF];
    }
    
    public static final int getSin(final int n) {
        return RacingGame.sineTable[n & 0x3FF];
    }
    
    // integer square root from the lookup table, refined by Newton steps
    private static int isqrt(final int n) {
        // Negative input returns 1; the branches below scale n down into the table's range and
        // scale the estimate back up.
        if (n < 0) {
            return 1;
        }
        if (RacingGame.sqrtTable == null) {
            initTables();
        }
        final short[] sqrtTable = RacingGame.sqrtTable;
        if (n >= 65536) {
            if (n >= 16777216) {
                int l;
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        l = sqrtTable[n >> 24] << 8;
                    }
                    else {
                        l = sqrtTable[n >> 22] << 7;
                    }
                }
                else if (n >= 67108864) {
                    l = sqrtTable[n >> 20] << 6;
                }
                else {
                    l = sqrtTable[n >> 18] << 5;
                }
                // Above 2^24 two Newton averages refine the table estimate, followed by one
                // downward correction.
                final int n12 = l + 1 + n / l >> 1;
                int n13;
                if ((n13 = n12 + 1 + n / n12 >> 1) * n13 > n) {
                    --n13;
                }
                return n13;
            }
            int k;
            if (n >= 1048576) {
                if (n >= 4194304) {
                    k = sqrtTable[n >> 16] << 4;
                }
                else {
                    k = sqrtTable[n >> 14] << 3;
                }
            }
            else if (n >= 262144) {
                k = sqrtTable[n >> 12] << 2;
            }
            else {
                k = sqrtTable[n >> 10] << 1;
            }
            int n8;
            if ((n8 = k + 1 + n / k >> 1) * n8 > n) {
                --n8;
            }
            return n8;
        }
        if (n >= 256) {
            int i;
            if (n >= 4096) {
                if (n >= 16384) {
                    i = sqrtTable[n >> 8] + 1;
                }
                else {
                    i = (sqrtTable[n >> 6] >> 1) + 1;
                }
            }
            else if (n >= 1024) {
                i = (sqrtTable[n >> 4] >> 2) + 1;
            }
            else {
                // For n = 1000 this reads entry 250, which is 252, giving 31 + 1 = 32; 32 * 32 =
                // 1024 exceeds 1000, so the result is 31.
                i = (sqrtTable[n >> 2] >> 3) + 1;
            }
            if (i * i > n) {
                --i;
            }
            return i;
        }
        // Below 256 the entry is 16 * sqrt(n) rounded down, so >> 4 gives floor(sqrt(n)); n = 50
        // gives 113 >> 4 = 7.
        return sqrtTable[n] >> 4;
    }
    
    /**
     * Shifts the heading by 64 table steps, one bucket, and picks one of 16 buckets. Buckets 0 to
     * 3 use frames 0 to 3 as loaded; the other twelve reuse those frames with a MIDP transform (3
     * for 180, 5 for 90, 6 for 270 degrees), since scaleImage returns null for their angles.
     * Heading 300 becomes 364, bucket 5, drawn as frame 1 with transform 5. Sprites more than one
     * width off either side are skipped.
     */
    private static void drawVehicle(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final Image[][] array) {
        final int off = RacingGame.cameraLevel;
        final int screenX = toScreenX(n);
        final int screenY = toScreenY(n2);
        int n5 = (n4 >> 8) + 64 & 0x3FF;
        n5 = 16 * n5 / 1024;
        int n6 = 0;
        // pick the base frame and the transform for the other quadrants
        switch (1024 * n5 / 16) {
            case 512: {
                n5 = 0;
                n6 = 3;
                break;
            }
            case 256: {
                n5 = 0;
                n6 = 5;
                break;
            }
            case 576: {
                n5 = 1;
                n6 = 3;
                break;
            }
            case 320: {
                n5 = 1;
                n6 = 5;
                break;
            }
            case 640: {
                n5 = 2;
                n6 = 3;
                break;
            }
            case 384: {
                n5 = 2;
                n6 = 5;
                break;
            }
            case 704: {
                n5 = 3;
                n6 = 3;
                break;
            }
            case 448: {
                n5 = 3;
                n6 = 5;
                break;
            }
            case 768: {
                n5 = 0;
                n6 = 6;
                break;
            }
            case 832: {
                n5 = 1;
                n6 = 6;
                break;
            }
            case 896: {
                n5 = 2;
                n6 = 6;
                break;
            }
            case 960: {
                n5 = 3;
                n6 = 6;
                break;
            }
        }
        final int width = array[n5][off].getWidth();
        final int height = array[n5][off].getHeight();
        if (screenX > -width && screenX < RacingGame.screenWidth + width) {
            graphics.drawRegion(array[n5][off], 0, 0, width, height, n6, screenX, screenY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /**
     * Skips lines whose ends are both left of, right of, above or below the screen; the rest are
     * left to Graphics clipping.
     */
    private static void drawLine(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if ((n < 0 && n3 < 0) || (n2 < 0 && n4 < 0) || (n > RacingGame.screenWidth && n3 > RacingGame.screenWidth)) {
            return;
        }
        if (n2 > RacingGame.screenHeight && n4 > RacingGame.screenHeight) {
            return;
        }
        graphics.drawLine(n, n2, n3, n4);
    }
    
    // builds an indexed-colour PNG (IHDR, PLTE, tRNS, stored IDAT, IEND) from raw palette indices
    private static byte[] encodePng(final int[] array, final byte[] array2) {
        // The input is palette indices row by row followed by width and height as big-endian
        // 16-bit values, the layout scaleImage produces; pixelsEncoded adds each image's area.
        final int width = (array2[array2.length - 4] & 0xFF) << 8 | array2[array2.length - 3] & 0xFF;
        final int height = (array2[array2.length - 2] & 0xFF) << 8 | array2[array2.length - 1] & 0xFF;
        RacingGame.pixelsEncoded += width * height;
        // The buffer size is fixed up front from the palette size and image area: signature and
        // header chunk, palette chunk with 3 bytes per colour, a one-entry transparency chunk, a
        // zlib stream holding width * height bytes plus one filter byte per row, and the end
        // chunk.
        final byte[] array3 = new byte[41 + 3 * array.length + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 7 + width * height + height + 4 + 4 + 12];
        int i = 0;
        ++i;
        array3[0] = -119;
        ++i;
        array3[1] = 80;
        ++i;
        array3[2] = 78;
        ++i;
        array3[3] = 71;
        ++i;
        array3[4] = 13;
        ++i;
        array3[5] = 10;
        ++i;
        array3[6] = 26;
        ++i;
        array3[7] = 10;
        i += 3;
        ++i;
        array3[11] = 13;
        ++i;
        array3[12] = 73;
        ++i;
        array3[13] = 72;
        ++i;
        array3[14] = 68;
        ++i;
        array3[15] = 82;
        i += 2;
        ++i;
        array3[18] = (byte)(width >> 8);
        ++i;
        array3[19] = (byte)width;
        i += 2;
        ++i;
        array3[22] = (byte)(height >> 8);
        ++i;
        array3[23] = (byte)height;
        ++i;
        array3[24] = 8;
        ++i;
        array3[25] = 3;
        i += 3;
        // Each chunk CRC covers the 4 type bytes and the data, here 4 + 13 = 17 bytes from offset
        // 12.
        final int crc32 = crc32(array3, 12, 17);
        ++i;
        array3[29] = (byte)(crc32 >> 24);
        ++i;
        array3[30] = (byte)(crc32 >> 16);
        ++i;
        array3[31] = (byte)(crc32 >> 8);
        ++i;
        array3[32] = (byte)crc32;
        final int n3 = array.length * 3;
        i += 2;
        ++i;
        array3[35] = (byte)(n3 >> 8);
        ++i;
        array3[36] = (byte)n3;
        ++i;
        array3[37] = 80;
        ++i;
        array3[38] = 76;
        ++i;
        array3[39] = 84;
        ++i;
        array3[40] = 69;
        // Each colour is written from its top byte down, which reverses the byte order of the
        // palette resource.
        for (int j = 0; j < array.length; ++j) {
            array3[i++] = (byte)(array[j] >> 24);
            array3[i++] = (byte)(array[j] >> 16);
            array3[i++] = (byte)(array[j] >> 8);
        }
        // The palette CRC is computed once and reused, which holds only while every image uses the
        // one palette loaded into paletteColors.
        if (RacingGame.paletteCrc == 0) {
            RacingGame.paletteCrc = crc32(array3, i - n3 - 4, n3 + 4);
        }
        final int paletteCrc = RacingGame.paletteCrc;
        array3[i++] = (byte)(paletteCrc >> 24);
        array3[i++] = (byte)(paletteCrc >> 16);
        array3[i++] = (byte)(paletteCrc >> 8);
        array3[i++] = (byte)paletteCrc;
        // The transparency chunk has length 1 and a single 0, making palette index 0 fully
        // transparent, the value scaleImage leaves outside its circle.
        i += 3;
        array3[i++] = 1;
        array3[i++] = 116;
        array3[i++] = 82;
        array3[i++] = 78;
        array3[i++] = 83;
        array3[i++] = 0;
        final int crc33 = crc32(array3, i - 5, 5);
        array3[i++] = (byte)(crc33 >> 24);
        array3[i++] = (byte)(crc33 >> 16);
        array3[i++] = (byte)(crc33 >> 8);
        array3[i++] = (byte)crc33;
        final int n4 = width * height + height;
        final int n5 = n4 + 7 + 4;
        // The data length n5 is the rows plus 2 zlib header bytes, 5 block header bytes and the
        // 4-byte checksum, written in the low three bytes.
        ++i;
        array3[i++] = (byte)(n5 >> 16);
        array3[i++] = (byte)(n5 >> 8);
        array3[i++] = (byte)n5;
        array3[i++] = 73;
        array3[i++] = 68;
        array3[i++] = 65;
        array3[i++] = 84;
        // Zlib header, then one stored deflate block marked final with its length and that
        // length's complement in little-endian order. A stored block holds at most 65535 bytes, so
        // width * height + height must fit; 200 x 200 gives 40200.
        array3[i++] = 120;
        array3[i++] = 1;
        array3[i++] = 1;
        array3[i++] = (byte)n4;
        array3[i++] = (byte)(n4 >> 8);
        final int n6 = n4 ^ 0xFFFF;
        array3[i++] = (byte)n6;
        array3[i++] = (byte)(n6 >> 8);
        int n7 = 0;
        for (int k = 0; k < height; ++k) {
            // Every row starts with filter type 0, none, followed by its indices copied unchanged.
            array3[i++] = 0;
            for (int l = 0; l < width; ++l) {
                array3[i++] = array2[n7++];
            }
        }
        // The Adler-32 of the uncompressed rows closes the zlib stream, and the chunk CRC covers
        // the type and all n5 data bytes.
        final int adler = adler32(array3, i - n4, n4);
        array3[i++] = (byte)(adler >> 24);
        array3[i++] = (byte)(adler >> 16);
        array3[i++] = (byte)(adler >> 8);
        array3[i++] = (byte)adler;
        final int crc34 = crc32(array3, i - n5 - 4, n5 + 4);
        array3[i++] = (byte)(crc34 >> 24);
        array3[i++] = (byte)(crc34 >> 16);
        array3[i++] = (byte)(crc34 >> 8);
        array3[i++] = (byte)crc34;
        // The end chunk is constant, its CRC included.
        i += 4;
        array3[i++] = 73;
        array3[i++] = 69;
        array3[i++] = 78;
        array3[i++] = 68;
        array3[i++] = -82;
        array3[i++] = 66;
        array3[i++] = 96;
        array3[i] = -126;
        return array3;
    }
    
    /**
     * Builds n2 images from resource n, rotated by table angle n5, with sizes stepping evenly from
     * above n3 percent up to n4; with 3, 25 and 100 they are 50, 75 and 100 percent. The palette
     * is loaded on first use and the source is cached by id; where scaleImage returns null the
     * slot stays null.
     */
    private static Image[] loadImages(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (RacingGame.paletteColors == null) {
            final byte[] paletteBytes = Platform.loadResource(65558);
            if (paletteBytes != null) {
                RacingGame.paletteColors = new int[paletteBytes.length / 3];
                for (int i = 0; i < paletteBytes.length; i += 3) {
                    RacingGame.paletteColors[i / 3] = ((paletteBytes[i] & 0xFF) << 8 | (paletteBytes[i + 1] & 0xFF) << 16 | (paletteBytes[i + 2] & 0xFF) << 24);
                }
            }
        }
        if (RacingGame.resourceIdA != n) {
            RacingGame.sourceBytesA = Platform.loadResource(n);
            RacingGame.resourceIdA = n;
        }
        final byte[] sourceBytesA = RacingGame.sourceBytesA;
        final Image[] array = new Image[n2];
        for (int j = 0; j < n2; ++j) {
            final byte[] scaleImage;
            if ((scaleImage = scaleImage(sourceBytesA, n3 + (j + 1) * (n4 - n3) / n2, n5)) != null) {
                final byte[] encodePng = encodePng(RacingGame.paletteColors, scaleImage);
                array[j] = Image.createImage(encodePng, 0, encodePng.length);
            }
        }
        return array;
    }
    
    /**
     * Uses the same sizes as loadImages, but every size except the largest is scaled from resource
     * n2 and the largest from n, each source cached in its own slot.
     */
    private static Image[] loadImagesBlended(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        if (RacingGame.paletteColors == null) {
            final byte[] paletteBytes = Platform.loadResource(65558);
            if (paletteBytes != null) {
                RacingGame.paletteColors = new int[paletteBytes.length / 3];
                for (int i = 0; i < paletteBytes.length; i += 3) {
                    RacingGame.paletteColors[i / 3] = ((paletteBytes[i] & 0xFF) << 8 | (paletteBytes[i + 1] & 0xFF) << 16 | (paletteBytes[i + 2] & 0xFF) << 24);
                }
            }
        }
        if (RacingGame.resourceIdA != n) {
            RacingGame.sourceBytesA = Platform.loadResource(n);
            RacingGame.resourceIdA = n;
        }
        if (RacingGame.resourceIdB != n2) {
            RacingGame.sourceBytesB = Platform.loadResource(n2);
            RacingGame.resourceIdB = n2;
        }
        final byte[] sourceBytesA = RacingGame.sourceBytesA;
        final byte[] sourceBytesB = RacingGame.sourceBytesB;
        final Image[] array = new Image[n3];
        for (int j = 0; j < n3; ++j) {
            final int n7 = n4 + (j + 1) * (n5 - n4) / n3;
            byte[] array2;
            if (j < n3 - 1) {
                array2 = scaleImage(sourceBytesB, n7, n6);
            }
            else {
                array2 = scaleImage(sourceBytesA, n7, n6);
            }
            if (array2 != null) {
                final byte[] encodePng = encodePng(RacingGame.paletteColors, array2);
                array[j] = Image.createImage(encodePng, 0, encodePng.length);
            }
        }
        return array;
    }
    
    // scales and rotates a square indexed image into a circular mask; quadrant angles are handled by drawRegion transforms
    private static byte[] scaleImage(final byte[] array, final int n, final int n2) {
        if (RacingGame.sqrtTable == null) {
            initTables();
        }
        // At 100 percent and angle 0 the source is returned unchanged. The twelve angles from 256
        // to 960 in steps of 64 return null, leaving those headings to the transforms in
        // drawVehicle.
        if (n != 100 || n2 != 0) {
            if (n2 == 256 || n2 == 512 || n2 == 768 || n2 == 384 || n2 == 640 || n2 == 896 || n2 == 320 || n2 == 576 || n2 == 832 || n2 == 448 || n2 == 704 || n2 == 960) {
                return null;
            }
            final int width = (array[array.length - 4] & 0xFF) << 8 | array[array.length - 3] & 0xFF;
            final int height = (array[array.length - 2] & 0xFF) << 8 | array[array.length - 1] & 0xFF;
            // The output is square, using the smaller scaled side, while its buffer keeps the
            // source area plus 4 bytes, enough for any percentage up to 100.
            int n4 = width * n / 100;
            int n5 = height * n / 100;
            if (n4 > n5) {
                n4 = n5;
            }
            else {
                n5 = n4;
            }
            final int sin = getSin(n2);
            final int cos = getCos(n2);
            final byte[] array2;
            (array2 = new byte[width * height + 4])[array2.length - 4] = (byte)(n4 >> 8);
            array2[array2.length - 3] = (byte)n4;
            array2[array2.length - 2] = (byte)(n5 >> 8);
            array2[array2.length - 1] = (byte)n5;
            final int n6 = n4 >> 1;
            final int n7 = n5 >> 1;
            final int n8 = width >> 1;
            final int n9 = height >> 1;
            // n10 is the source step per output pixel scaled by 1024; at 50 percent it is 2046, so
            // each output pixel advances about two source pixels.
            final int n10 = 102300 / n;
            // Only pixels inside a circle of radius n7 are written, each row spanning plus or
            // minus isqrt(r^2 - i^2); the rest stay 0, the transparent index.
            final int n12 = n7 * n7;
            if (n2 == 0) {
                for (int i = -n7; i < n7; ++i) {
                    final int n14 = (n7 + i) * n4 + n6;
                    final int n15 = isqrt(n12 - i * i);
                    for (int j = -n15; j < n15; ++j) {
                        array2[n14 + j] = array[(n9 + (i * n10 >> 10)) * width + n8 + (j * n10 >> 10)];
                        ++RacingGame.pixelsScaled;
                    }
                }
            }
            else {
                for (int i = -n7; i < n7; ++i) {
                    final int n16 = (n7 + i) * n4 + n6;
                    final int n17 = isqrt(n12 - i * i);
                    for (int k = -n17; k < n17; ++k) {
                        // Rotated sampling multiplies by table values (scale 1023) and n10 (scale
                        // 1024), so the shifts total 20 bits; samples falling outside the source
                        // stay transparent.
                        final int n18 = (k * sin + i * cos >> 6) * n10 >> 14;
                        final int n19 = (i * sin - k * cos >> 6) * n10 >> 14;
                        if (n9 + n19 >= 0 && n9 + n19 < width && n8 + n18 >= 0 && n8 + n18 < height) {
                            array2[n16 + k] = array[(n9 + n19) * width + n8 + n18];
                            ++RacingGame.pixelsScaled;
                        }
                    }
                }
            }
            return array2;
        }
        return array;
    }
    
    /**
     * Standard Adler-32 over n2 bytes from n: two running sums modulo 65521, the second packed
     * into the high half.
     */
    private static int adler32(final byte[] array, final int n, final int n2) {
        int n3 = 1;
        int n4 = 0;
        for (int n5 = n2 + n, i = n; i < n5; ++i) {
            n3 = (n3 + (array[i] & 0xFF)) % 65521;
            n4 = (n4 + n3) % 65521;
        }
        return (n4 << 16) + n3;
    }
    
    /**
     * Standard CRC-32 with the reflected polynomial 0xEDB88320, a table built on first use, a
     * starting value of -1 and a final complement.
     */
    private static int crc32(final byte[] array, final int n, final int n2) {
        if (RacingGame.crcTable == null) {
            RacingGame.crcTable = new int[256];
            for (int i = 0; i < 256; ++i) {
                int n3 = i;
                for (int j = 0; j < 8; ++j) {
                    if ((n3 & 0x1) != 0x0) {
                        // Masking after the arithmetic shift clears the sign bit, matching an
                        // unsigned shift.
                        n3 = 0xEDB88320 ^ (n3 >> 1 & Integer.MAX_VALUE);
                    }
                    else {
                        n3 >>>= 1;
                    }
                    RacingGame.crcTable[i] = n3;
                }
            }
        }
        int n5 = -1;
        for (int n6 = n + n2, k = n; k < n6; ++k) {
            // The >> 8 & 0xFFFFFF likewise acts as an unsigned shift of the running value.
            n5 = RacingGame.crcTable[(n5 ^ array[k]) & 0xFF] ^ (n5 >> 8 & 0xFFFFFF);
        }
        return ~n5;
    }
    
    static {
        // Static defaults: spriteHeight stays 50 until vehicle images load, the target view starts
        // 100 units square in stored form, and randomState is seeded from the clock.
        RacingGame.segLength = 110;
        RacingGame.pixelsEncoded = 0;
        RacingGame.pixelsScaled = 0;
        RacingGame.trackScale = Config.trackScale;
        RacingGame.cameraX = 0;
        RacingGame.cameraY = 0;
        RacingGame.playerIndex = 0;
        RacingGame.randomState = (int)System.currentTimeMillis();
        RacingGame.spriteHeight = 50;
        RacingGame.targetViewWidth = 25600;
        RacingGame.targetViewHeight = 25600;
        spawnOffsetBase = RacingGame.segLength * 7 / 4 << 8;
        RacingGame.dotColors = new int[4];
        RacingGame.cachedSegment = 1048575;
        RacingGame.finished = false;
    }
}
