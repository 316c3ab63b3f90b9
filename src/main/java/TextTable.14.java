/*
 * Runs a side-scrolling race in which every actor is one row of actorState, and carStats holds the
 * course as segments laid end to end. buildSegmentTable must fill carStats first, because nearly
 * every other method reads it. On each tick, updateSegmentIndex keeps an actor's current and next
 * segment up to date, and updateActorAction or updateTargetAction inspects the segment ahead to
 * choose a state. updateActorState then plays that state step by step, moving the actor's world x
 * and y. The drawing methods subtract an actor's world x so the track scrolls past a fixed screen
 * column at 68 on a 176-pixel-wide view.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Per-actor state machine, sprite placement for the racers and the scrolling background
// layers, and the helpers that build and draw the track segments.
public final class TextTable extends GameCanvas implements Runnable {
    /**
     * Starts at -1, before any index is chosen.
     */
    public static int selectedIndex = -1;
    static byte[] buffer;
    static int alertColor;
    static int screenHeight;
    static int menuTimer;
    static int alertTimer2;
    static boolean menuOpen;
    static int offsetCounter = 0;
    static int offsetX3 = 0;
    static int cursorWorldX;
    static int cursorWorldY;
    static int cloudOffset;
    static int animTick3;
    static int focusIndex;
    static int activeSlot2;
    /**
     * Starts at -1 rather than zero.
     */
    static int countdown = -1;
    static int nextScreen;
    static int screenId;
    static int comboCount;
    static int alertTimer;
    static int damageTaken;
    static BitmapFont[] sprites;
    /**
     * Holds three byte arrays, which are assigned elsewhere.
     */
    static byte[][] animFrameData = new byte[3][];
    static byte[] heightMap;
    static byte[] collisionMap;
    static boolean needsRedraw2 = true;
    static boolean pendingLoad;
    static boolean alarmOn;
    static byte[] hpThresholds = new byte[3];
    static byte[] rangeHigh = new byte[3];
    static byte[] attackTable = new byte[3];
    static byte[] commandBuffer = new byte[4];
    static int idleTimer;
    static int currentLevel;
    static int cameraTargetX;
    static Sprite bgSprite;
    static int accumulator;
    static Sprite bossActor;
    static Sprite bonusPanel;
    static int[] actionCosts;
    static int[] actionTimers;
    static short[][] unitStats;
    static byte[][][] frameTable;
    static short[] spawnTable;
    static Graphics graphics;
    /**
     * While this is true, racers and effect sprites are still painted but never advanced, so their
     * animations hold still.
     */
    static boolean isCharacterReady;
    /**
     * Set by buildSegmentTable to the x where the last segment ends, which is the full course
     * length.
     */
    static int mapWidth2;
    /**
     * Compared against a time stored in actorState column 13; state 1100 waits until this is more
     * than 1000 past that time.
     */
    static int elapsedTime;
    static int introState;
    /**
     * One row per track segment: column 0 is the segment type code, column 1 its width, and column
     * 3 its start x; column 2 is not touched here.
     */
    static int[][] carStats;
    static int[][] choiceTable;
    /**
     * One row per actor. Column 0 is the state and 19 the step within it; 7 and 8 are world x and
     * y; 10 is the base y; 11 and 15 are the next and current segment index, with 16 the last
     * segment left. Column 14 is a 0–100 gauge and 12 a target value. Columns 2–4 are per-tick
     * stats, 20 a landing x, 22 and 23 the frame offsets already applied, and 25 a counter.
     */
    static int[][] actorState;
    static byte[] backgroundBytes;
    /**
     * Indexed by actor number, the same index as actorState; placeActor and placeFollower position
     * these in 8-bit fixed point.
     */
    static Sprite[] racers;
    /**
     * A slot is non-null only between spawnEffect and removeEffect, which is while an actor is in
     * state 1100.
     */
    static Sprite[] effectSprites;
    /**
     * Tested against the full width 176 and against 96 and 24 to decide which flying-object glyphs
     * drawFlyingObjects paints.
     */
    static int clipLimit;
    static short[][] actorFrameData;

    /**
     * Advances one actor by one tick of its current state. Most states run step 0 once on entry to
     * pick an animation and reset motion, then repeat step 1 until a condition calls setState.
     * Because setState zeroes column 19, the next state always begins at its own step 0.
     */
    private static void updateActorState(final int actor) {
        switch (actorState[actor][0]) {
            case 50: {
                switch (actorState[actor][19]) {
                    case 0: {
                        // State 50 only sets an animation and then does nothing on later ticks,
                        // since no case handles step 1.
                        racers[actor].setSequence(3);
                        actorState[actor][19]++;
                        break;
                    }
                }
                break;
            }
            case 100: {
                switch (actorState[actor][19]) {
                    case 0: {
                        // The gauge is cleared on entering the running state.
                        actorState[actor][14] = 0;
                        racers[actor].setSequence(20);
                        actorState[actor][19]++;
                        break;
                    }
                    case 1: {
                        // The actor moves forward by computeMoveSpeed each tick; for example, a
                        // step of 3 gives 6 pixels, or 9 for unit type 5.
                        actorState[actor][7] += computeMoveSpeed(actor);
                        if (canReachTarget(actor)) {
                            // This check runs before the 254 test below, so if the actor is also
                            // on a type-254 segment, state 1500 replaces 1100 in the same tick.
                            setState(actor, 1100);
                        }
                        // Column 15 is -1 between segments, so the check on it keeps carStats from
                        // being indexed at -1.
                        if (actorState[actor][15] > -1 && carStats[actorState[actor][15]][0] == 254) {
                            setState(actor, 1500);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 200: {
                switch (actorState[actor][19]) {
                    case 0: {
                        racers[actor].setSequence(44);
                        // Offsets are zeroed before the new sequence starts, so syncActorMotion
                        // measures its first delta from frame cell 0.
                        resetActorMotion(actor);
                        actorState[actor][19]++;
                        break;
                    }
                    case 1: {
                        syncActorMotion(actor);
                        // Frame motion is applied every tick, but the state only moves on once the
                        // sequence has finished.
                        if (!racers[actor].isAtEnd()) {
                            break;
                        }
                        // Offsets are zeroed again so the frame motion already applied is not
                        // undone by the next sequence's first delta.
                        resetActorMotion(actor);
                        if (actorState[actor][18] == 5) {
                            racers[actor].setSequence(89);
                        }
                        else {
                            racers[actor].setSequence(3);
                        }
                        actorState[actor][19]++;
                        break;
                    }
                    case 2: {
                        // Step 2 waits one extra tick after the idle sequence is set before the
                        // state changes to 300.
                        setState(actor, 300);
                        break;
                    }
                }
                break;
            }
            case 300: {
                switch (actorState[actor][19]) {
                    case 0: {
                        // The gauge is filled to its maximum of 100 on entry.
                        actorState[actor][14] = 100;
                        if (actorState[actor][18] == 5) {
                            racers[actor].setSequence(54);
                        }
                        else {
                            racers[actor].setSequence(7);
                        }
                        actorState[actor][19]++;
                        break;
                    }
                    case 1: {
                        // The state is set to 900 here, but the step below still runs this tick,
                        // so the actor advances once more.
                        if (isPastPitZone(actor)) {
                            setState(actor, 900);
                        }
                        // Moves x, not y, despite the name of the helper: the actor advances by
                        // stats column 3.
                        actorState[actor][7] += getActorSpeedY(actor);
                        break;
                    }
                }
                break;
            }
            case 400: {
                switch (actorState[actor][19]) {
                    case 0: {
                        racers[actor].setSequence(45);
                        resetActorMotion(actor);
                        actorState[actor][19]++;
                        break;
                    }
                    case 1: {
                        syncActorMotion(actor);
                        if (!racers[actor].isAtEnd()) {
                            break;
                        }
                        resetActorMotion(actor);
                        racers[actor].setSequence(3);
                        actorState[actor][19]++;
                        break;
                    }
                    case 2: {
                        // Same pattern as state 200, but this one returns to running state 100
                        // instead of 300.
                        setState(actor, 100);
                        break;
                    }
                }
                break;
            }
            case 500: {
                switch (actorState[actor][19]) {
                    case 0: {
                        actorState[actor][14] = 0;
                        racers[actor].setSequence(47);
                        // The landing x is the next segment's start plus 40; for example, a
                        // segment starting at 600 gives a landing x of 640.
                        actorState[actor][20] = carStats[actorState[actor][11]][3] + 40;
                        resetActorMotion(actor);
                        actorState[actor][19]++;
                        break;
                    }
                    case 1: {
                        syncActorMotion(actor);
                        if (racers[actor].isAtEnd()) {
                            resetActorMotion(actor);
                            // If the animation ends short of the landing x, the actor is moved
                            // forward to it.
                            if (actorState[actor][7] < actorState[actor][20]) {
                                actorState[actor][7] = actorState[actor][20];
                            }
                            if (actorState[actor][18] == 5) {
                                racers[actor].setSequence(89);
                            }
                            else {
                                racers[actor].setSequence(3);
                            }
                            ++actorState[actor][19];
                        }
                        // Overshooting the landing x while the animation plays stops it early at
                        // that x.
                        else if (actorState[actor][7] > actorState[actor][20]) {
                            actorState[actor][7] = actorState[actor][20];
                            resetActorMotion(actor);
                            if (actorState[actor][18] == 5) {
                                racers[actor].setSequence(89);
                            }
                            else {
                                racers[actor].setSequence(3);
                            }
                            ++actorState[actor][19];
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Lifts the actor 10 pixels above its base y before it starts charging in
                        // state 800.
                        actorState[actor][8] = actorState[actor][10] - 10;
                        setState(actor, 800);
                        break;
                    }
                }
                break;
            }
            case 600: {
                switch (actorState[actor][19]) {
                    case 0: {
                        racers[actor].setSequence(46);
                        resetActorMotion(actor);
                        // Uses a shorter landing margin of 30. Unlike states 500 and 700, this one
                        // has no early stop on overshoot.
                        actorState[actor][20] = carStats[actorState[actor][11]][3] + 30;
                        actorState[actor][19]++;
                        break;
                    }
                    case 1: {
                        syncActorMotion(actor);
                        if (racers[actor].isAtEnd()) {
                            resetActorMotion(actor);
                            if (actorState[actor][7] < actorState[actor][20]) {
                                actorState[actor][7] = actorState[actor][20];
                            }
                            if (actorState[actor][18] == 5) {
                                racers[actor].setSequence(89);
                            }
                            else {
                                racers[actor].setSequence(3);
                            }
                            actorState[actor][19]++;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        // Lifts the actor 20 pixels above its base y and returns it to state 300,
                        // not 800.
                        actorState[actor][8] = actorState[actor][10] - 20;
                        setState(actor, 300);
                        break;
                    }
                }
                break;
            }
            case 700: {
                switch (actorState[actor][19]) {
                    case 0: {
                        racers[actor].setSequence(44);
                        resetActorMotion(actor);
                        actorState[actor][20] = carStats[actorState[actor][11]][3] + 40;
                        actorState[actor][19]++;
                        break;
                    }
                    case 1: {
                        syncActorMotion(actor);
                        if (racers[actor].isAtEnd()) {
                            resetActorMotion(actor);
                            if (actorState[actor][7] < actorState[actor][20]) {
                                actorState[actor][7] = actorState[actor][20];
                            }
                            if (actorState[actor][18] == 5) {
                                racers[actor].setSequence(89);
                            }
                            else {
                                racers[actor].setSequence(3);
                            }
                            ++actorState[actor][19];
                        }
                        else if (actorState[actor][7] > actorState[actor][20]) {
                            actorState[actor][7] = actorState[actor][20];
                            resetActorMotion(actor);
                            if (actorState[actor][18] == 5) {
                                racers[actor].setSequence(89);
                            }
                            else {
                                racers[actor].setSequence(3);
                            }
                            ++actorState[actor][19];
                            break;
                        }
                        break;
                    }
                    case 2: {
                        actorState[actor][8] = actorState[actor][10] - 10;
                        setState(actor, 800);
                        break;
                    }
                }
                break;
            }
            case 800: {
                switch (actorState[actor][19]) {
                    case 0: {
                        // Only actor 1 rolls a random target for the gauge. A roll r below 10
                        // gives 50−4r (r=3 gives 38), a roll from 10 to 19 gives 50+4(r−10) (r=15
                        // gives 70), and any other roll gives 100.
                        if (actor == 1) {
                            final int roll = randomRange(0, 21);
                            if (roll < 10) {
                                actorState[actor][12] = 50 - 4 * roll;
                            }
                            else if (roll < 20) {
                                actorState[actor][12] = 50 + 4 * (roll - 10);
                            }
                            else {
                                actorState[actor][12] = 100;
                            }
                        }
                        actorState[actor][14] = 0;
                        if (actorState[actor][18] == 5) {
                            racers[actor].setSequence(89);
                        }
                        else {
                            racers[actor].setSequence(11);
                        }
                        actorState[actor][19]++;
                        break;
                    }
                    case 1: {
                        // The gauge charges by 4 plus the course index each tick. On course 2 that
                        // is 6 per tick, so it reaches 100 after 17 ticks, where 102 is clamped to
                        // 100.
                        actorState[actor][14] += getDifficultyIncrement();
                        if (actorState[actor][14] >= 100) {
                            actorState[actor][14] = 100;
                            ++actorState[actor][19];
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (racers[actor].isAtEnd()) {
                            // Once the animation ends at full gauge, the step resets to 0. This
                            // re-rolls actor 1's target and restarts charging from an empty gauge.
                            actorState[actor][19] = 0;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 900:
            case 1000: {
                // Both states put the actor back on its base y and hand over to state 1100.
                actorState[actor][8] = actorState[actor][10];
                setState(actor, 1100);
                break;
            }
            case 1100: {
                switch (actorState[actor][19]) {
                    case 0: {
                        // Records the segment the actor was on. Step 2 can then tell when a later
                        // segment has been reached.
                        actorState[actor][24] = actorState[actor][15];
                        actorState[actor][13] = elapsedTime;
                        spawnEffect(actor);
                        racers[actor].setSequence(11);
                        actorState[actor][19]++;
                        break;
                    }
                    case 1: {
                        // The actor stays still until elapsedTime is more than 1000 past the time
                        // stored at entry.
                        if (elapsedTime > actorState[actor][13] + 1000) {
                            actorState[actor][8] += 25;
                            // The effect sprite follows the actor's new y, shifted into the
                            // sprite's 8-bit fixed-point coordinates.
                            effectSprites[actor].y = actorState[actor][8] << 8;
                            racers[actor].setSequence(7);
                            ++actorState[actor][19];
                            break;
                        }
                        break;
                    }
                    case 2: {
                        actorState[actor][7] += getActorStep(actor);
                        // The actor keeps moving by its stats step until it is on a later segment
                        // of type 17. Then the effect is removed, the actor drops back to base y
                        // and runs again.
                        if (actorState[actor][15] > actorState[actor][24] && carStats[actorState[actor][15]][0] == 17) {
                            removeEffect(actor);
                            actorState[actor][8] = actorState[actor][10];
                            setState(actor, 100);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 1200: {
                // Each tick of the rising phase moves the actor 5 forward and 6 up until the
                // takeoff animation ends.
                actorState[actor][7] += 5;
                actorState[actor][8] -= 6;
                if (racers[actor].isAtEnd()) {
                    // An extra 5 forward and 16 up are applied once, at the switch to state 1300.
                    actorState[actor][7] += 5;
                    actorState[actor][8] -= 16;
                    racers[actor].setSequence(49);
                    setState(actor, 1300);
                    break;
                }
                break;
            }
            case 1300: {
                actorState[actor][7] += 9;
                actorState[actor][8] -= 3;
                // The gauge at takeoff picks the landing. With stats column 2 equal to 2, the
                // thresholds are 20 and 80. A gauge of 50 falls in the middle band, lands 50 past
                // the takeoff x in column 12 and goes to 1400; below 20 or from 80 up, it lands 35
                // past and goes to 1000.
                if (actorState[actor][14] < getLowHealthThreshold(actor)) {
                    if (actorState[actor][7] >= actorState[actor][12] + 35) {
                        racers[actor].setSequence(43);
                        setState(actor, 1000);
                        break;
                    }
                    break;
                }
                else if (actorState[actor][14] < getHighHealthThreshold(actor)) {
                    if (actorState[actor][7] >= actorState[actor][12] + 50) {
                        racers[actor].setSequence(43);
                        setState(actor, 1400);
                        break;
                    }
                    break;
                }
                else {
                    if (actorState[actor][7] >= actorState[actor][12] + 35) {
                        racers[actor].setSequence(43);
                        setState(actor, 1000);
                        break;
                    }
                    break;
                }
            }
            case 1400: {
                // The actor moves 20 forward and 10 down each tick until the animation ends, then
                // is snapped to base y.
                actorState[actor][7] += 20;
                actorState[actor][8] += 10;
                if (racers[actor].isAtEnd()) {
                    actorState[actor][8] = actorState[actor][10];
                    // Column 15 is used as an index with no -1 check here, so it must hold a
                    // segment when this animation ends.
                    if (carStats[actorState[actor][15]][0] == 19) {
                        actorState[actor][8] = actorState[actor][10] - 10;
                        setState(actor, 800);
                        break;
                    }
                    setState(actor, 100);
                    break;
                }
                break;
            }
            case 1500: {
                switch (actorState[actor][19]) {
                    case 0: {
                        racers[actor].setSequence(3);
                        actorState[actor][19]++;
                        break;
                    }
                    case 1: {
                        // Counts ticks spent in this state without limit; drawFlyingObjects caps
                        // its use at 5.
                        ++actorState[actor][25];
                        break;
                    }
                }
                break;
            }
        }
    }

    // Switches an actor to a new state and restarts its step counter.
    private static void setState(final int actor, final int state) {
        actorState[actor][0] = state;
        actorState[actor][19] = 0;
    }

    private static void drawGround(final int actor) {
        // Tiles glyph 5 every 67 pixels, starting at the scrolled origin. With x = 100, tiles
        // start at −100, −33, 34, … and the one at −100 is skipped because its right edge is at
        // −33.
        for (int i = 0 - actorState[actor][7]; i <= 176; i += 67) {
            if (i + 67 >= 0) {
                sprites[53].drawGlyph(TextTable.graphics, 5, i, 110, 0, 0, 0);
            }
        }
        final int offset = 0 - actorState[actor][7];
        // Glyph 6 is drawn at 23 + offset only while x 96 + offset is not left of the screen and
        // its left edge is still before 176.
        if (96 + offset >= 0 && 23 + offset < 176) {
            sprites[53].drawGlyph(TextTable.graphics, 6, 23 + offset, 82, 0, 0, 0);
        }
    }

    private static void drawFlyingObjects(final int actor) {
        final int offset = 0 - actorState[actor][7];
        // These objects sit at the end of the course, which is the last segment's start plus its
        // width; nothing is drawn unless that x is on screen.
        if (carStats[carStats.length - 1][3] + carStats[carStats.length - 1][1] + offset >= 0 && carStats[carStats.length - 1][3] + carStats[carStats.length - 1][1] + offset < 176) {
            if (TextTable.clipLimit == 176 || TextTable.clipLimit > 96) {
                // The frame is 2 plus actor 1's state-1500 counter, capped at 5, so the glyph
                // stops changing at frame 7.
                TextTable.sprites[52].drawGlyph(TextTable.graphics, 2 + ((actorState[1][25] < 5) ? actorState[1][25] : 5), carStats[carStats.length - 1][3] + carStats[carStats.length - 1][1] + offset - 55, 75, 0, 0, 0);
            }
            if (TextTable.clipLimit == 176 || TextTable.clipLimit > 24) {
                // This object uses actor 2's counter and is drawn 55 pixels to the right of and
                // below the first.
                TextTable.sprites[52].drawGlyph(TextTable.graphics, 2 + ((actorState[2][25] < 5) ? actorState[2][25] : 5), carStats[carStats.length - 1][3] + carStats[carStats.length - 1][1] + offset, 127, 0, 0, 0);
            }
        }
    }

    private static void drawCloudLayer(final int actor) {
        final int offset = 0 - actorState[actor][7];
        if (carStats[carStats.length - 1][3] + carStats[carStats.length - 1][1] + offset >= 0 && carStats[carStats.length - 1][3] + carStats[carStats.length - 1][1] + offset < 176) {
            // Uses the same two positions as drawFlyingObjects but always draws glyph 1, so it can
            // act as the base layer under those objects.
            TextTable.sprites[52].drawGlyph(TextTable.graphics, 1, carStats[carStats.length - 1][3] + carStats[carStats.length - 1][1] + offset - 55, 75, 0, 0, 0);
            TextTable.sprites[52].drawGlyph(TextTable.graphics, 1, carStats[carStats.length - 1][3] + carStats[carStats.length - 1][1] + offset, 127, 0, 0, 0);
        }
    }

    // Fills the 32 track segments for the chosen course, then lays them out end to end from x = 200.
    private static void buildSegmentTable() {
        // A new table is made on every call, so slots the course does not fill stay all zero: type
        // 0 and width 0.
        carStats = new int[32][4];
        switch (choiceTable[1][1]) {
            case 0: {
                // The innermost call starts at index 0, and each result is passed to the call
                // around it. The segment order reads from the innermost call outward and ends with
                // the finish call.
                appendFinishSegment(appendTrackSegment(appendHurdleSegment(appendWaterSegment(appendTrackSegment(appendSandSegment(appendTrackSegment(appendHurdleSegment(appendHurdleSegment(appendTrackSegment(appendSandSegment(appendTrackSegment(appendHurdleSegment(appendTrackSegment(appendTrackSegment(appendWaterSegment(appendWaterSegment(appendTrackSegment(appendSandSegment(appendTrackSegment(appendHurdleSegment(appendTrackSegment(appendSandSegment(appendTrackSegment(appendWaterSegment(appendTrackSegment(appendSandSegment(0)))))))))))))))))))))))))));
                break;
            }
            case 1: {
                // Courses 1 and 2 build the same segment sequence; they differ only in how
                // choiceTable[1][1] is used elsewhere, such as the charge rate.
                appendFinishSegment(appendTrackSegment(appendWaterSegment(appendWaterSegment(appendTrackSegment(appendTrackSegment(appendHurdleSegment(appendTrackSegment(appendWaterSegment(appendWaterSegment(appendTrackSegment(appendSandSegment(appendTrackSegment(appendHurdleSegment(appendHurdleSegment(appendTrackSegment(appendSandSegment(appendTrackSegment(appendHurdleSegment(appendTrackSegment(appendSandSegment(appendSandSegment(appendTrackSegment(appendHurdleSegment(appendWaterSegment(appendTrackSegment(appendSandSegment(0)))))))))))))))))))))))))));
                break;
            }
            case 2: {
                appendFinishSegment(appendTrackSegment(appendWaterSegment(appendWaterSegment(appendTrackSegment(appendTrackSegment(appendHurdleSegment(appendTrackSegment(appendWaterSegment(appendWaterSegment(appendTrackSegment(appendSandSegment(appendTrackSegment(appendHurdleSegment(appendHurdleSegment(appendTrackSegment(appendSandSegment(appendTrackSegment(appendHurdleSegment(appendTrackSegment(appendSandSegment(appendSandSegment(appendTrackSegment(appendHurdleSegment(appendWaterSegment(appendTrackSegment(appendSandSegment(0)))))))))))))))))))))))))));
                break;
            }
            // For any other course value the table stays all zero and only the layout below is
            // applied.
            default: {
                break;
            }
        }
        // Each start x is the previous start plus the previous width. Widths of 50 and 80 give
        // starts of 200, 250 and 330, and unused zero-width slots all start where the last real
        // segment ends.
        carStats[0][3] = 200;
        for (int i = 1; i < carStats.length; ++i) {
            carStats[i][3] = carStats[i - 1][3] + carStats[i - 1][1];
        }
        TextTable.mapWidth2 = carStats[carStats.length - 1][3] + carStats[carStats.length - 1][1];
    }

    /**
     * Draws segments with the same scroll origin as drawGround, shifted by shiftX. The segments
     * are sorted by start x, so the loop stops at the first one that starts past the right edge.
     */
    private static void drawSegments(final int actor, final int shiftX, final int y) {
        final int baseX = 0 - actorState[actor][7] + shiftX;
        for (int i = 0; i < carStats.length; ++i) {
            if (carStats[i][3] + baseX > 176) {
                break;
            }
            // Segments entirely left of the screen are skipped, and types 254 and 255 are never
            // drawn here.
            if (carStats[i][3] + carStats[i][1] + baseX >= 0 && carStats[i][0] != 255 && carStats[i][0] != 254) {
                sprites[53].drawGlyph(TextTable.graphics, carStats[i][0], carStats[i][3] + baseX, y, 0, 0, 0);
                if (carStats[i][0] == 19) {
                    // Type 19 segments get glyph 20 drawn over their own glyph.
                    sprites[53].drawGlyph(TextTable.graphics, 20, carStats[i][3] + baseX, y, 0, 0, 0);
                }
            }
        }
    }

    private static void updateSegmentIndex(final int actor) {
        int segment;
        // Leaving the current segment needs x strictly past its end. The segment is then kept in
        // column 16 and column 15 becomes -1.
        if ((segment = actorState[actor][15]) >= 0 && segment < carStats.length && actorState[actor][7] > carStats[segment][3] + carStats[segment][1]) {
            actorState[actor][16] = segment;
            actorState[actor][15] = -1;
        }
        // Entering the next segment includes both ends. The next segment starts where the current
        // one ends, so at that exact x this check still makes the next one current.
        if ((segment = actorState[actor][11]) >= 0 && segment < carStats.length && actorState[actor][7] >= carStats[segment][3] && actorState[actor][7] <= carStats[segment][3] + carStats[segment][1]) {
            actorState[actor][15] = segment;
            // After the last slot, column 11 becomes -1, which canReachTarget treats as nothing
            // ahead.
            if (segment + 1 >= carStats.length) {
                actorState[actor][11] = -1;
                return;
            }
            actorState[actor][11] = segment + 1;
        }
    }

    private static void placeActor(final int actor) {
        // The actor is always drawn at screen column 68 while the world scrolls under it. Shift
        // binds looser than minus, so this is (68 − offset) << 8. The frame offset already added
        // to world x is subtracted so it is not counted twice.
        racers[actor].x = 68 - actorState[actor][22] << 8;
        racers[actor].y = actorState[actor][8] - actorState[actor][23] << 8;
        racers[actor].paint(TextTable.graphics);
        if (!TextTable.isCharacterReady) {
            racers[actor].advance();
        }
    }

    private static void placeFollower(final int leader, final int follower) {
        // Column 9 is a per-actor lane offset in x.
        final int ownX = actorState[follower][7] + actorState[follower][9];
        final int laneOffset = actorState[follower][9] - actorState[leader][9];
        final int distance = actorState[follower][7] - actorState[leader][7];
        // Before the course has scrolled past the follower's own position, the follower is drawn
        // at its world x. After that it is drawn relative to the leader's column 68. For example,
        // a leader at 300 and a follower at 280 in the same lane puts the follower at 48.
        if (ownX < 68 + laneOffset) {
            racers[follower].x = ownX - actorState[follower][22] << 8;
        }
        else if (68 + distance + laneOffset >= 0 || 68 + distance + laneOffset < 176) {
            racers[follower].x = 68 + distance + laneOffset - actorState[follower][22] << 8;
        }
        racers[follower].y = actorState[follower][8] - actorState[follower][23] << 8;
        racers[follower].paint(TextTable.graphics);
        if (!TextTable.isCharacterReady) {
            racers[follower].advance();
        }
    }

    /**
     * Picks a state change from the track ahead with a look-ahead of 0. In state 800 this version
     * takes off at once, storing the takeoff x in column 12.
     */
    private static void updateActorAction(final int actor) {
        switch (actorState[actor][0]) {
            case 100: {
                if (isNearObstacle(actor, 18, 0)) {
                    setState(actor, 200);
                    break;
                }
                if (isNearObstacle(actor, 19, 0)) {
                    setState(actor, 700);
                    break;
                }
                break;
            }
            case 200: {
                break;
            }
            case 300: {
                if (isInPitZone(actor)) {
                    // Column 11 is used as an index without a -1 check, so isInPitZone must only
                    // pass when a next segment exists.
                    if (carStats[actorState[actor][11]][0] == 19) {
                        setState(actor, 500);
                        break;
                    }
                    if (carStats[actorState[actor][11]][0] == 18) {
                        setState(actor, 600);
                        break;
                    }
                    setState(actor, 400);
                    break;
                }
                else {
                    // Outside that zone the gauge refills by 16 per tick and is clamped at 100.
                    actorState[actor][14] += getBaseIncrement();
                    if (actorState[actor][14] > 100) {
                        actorState[actor][14] = 100;
                        break;
                    }
                    break;
                }
            }
            case 800: {
                actorState[actor][12] = actorState[actor][7];
                racers[actor].setSequence(41);
                setState(actor, 1200);
                break;
            }
        }
    }

    /**
     * Like updateActorAction, but it first reloads stats columns 2–4 and looks 10 pixels further
     * ahead. In state 800 it takes off only once the gauge is above the target in column 12.
     */
    private static void updateTargetAction(final int actor) {
        // More than one screen width ahead of actor 2, all three stats drop to 1. This slows the
        // actor and moves the landing thresholds to 30 and 70.
        if (actorState[actor][7] > actorState[2][7] + 176) {
            actorState[actor][2] = 1;
            actorState[actor][3] = 1;
            actorState[actor][4] = 1;
        }
        else {
            actorState[actor][2] = unitStats[actorState[actor][18]][3];
            actorState[actor][3] = unitStats[actorState[actor][18]][4];
            // Unit type 5 takes its step from unitStats column 6; every other type reads
            // actorFrameData column 5.
            if (actorState[actor][18] == 5) {
                actorState[actor][4] = unitStats[actorState[actor][18]][6];
            }
            else {
                actorState[actor][4] = actorFrameData[actorState[actor][18]][5];
            }
        }
        switch (actorState[actor][0]) {
            case 100: {
                if (isNearObstacle(actor, 18, 10)) {
                    setState(actor, 200);
                    break;
                }
                if (isNearObstacle(actor, 19, 10)) {
                    setState(actor, 700);
                    break;
                }
                break;
            }
            case 200: {
                break;
            }
            case 300: {
                if (isInPitZone(actor)) {
                    if (carStats[actorState[actor][11]][0] == 19) {
                        setState(actor, 500);
                        break;
                    }
                    if (carStats[actorState[actor][11]][0] == 18) {
                        setState(actor, 600);
                        break;
                    }
                    setState(actor, 400);
                    break;
                }
                else {
                    actorState[actor][14] += getBaseIncrement();
                    if (actorState[actor][14] > 100) {
                        actorState[actor][14] = 100;
                        break;
                    }
                    break;
                }
            }
            case 800: {
                // Before takeoff, column 12 holds the target rolled in state 800. It is then
                // replaced by the takeoff x that state 1300 measures landings from.
                if (actorState[actor][14] > actorState[actor][12]) {
                    actorState[actor][12] = actorState[actor][7];
                    racers[actor].setSequence(41);
                    setState(actor, 1200);
                    break;
                }
                break;
            }
        }
    }

    private static void showStageTitle() {
        // Shows a zero time until introState reaches 300, then actor 2's value from column 17.
        String title = formatTime(0, 1);
        if (TextTable.introState >= 300) {
            title = formatTime(actorState[2][17], 1);
        }
        showMessage(title);
    }

    private static void drawDistanceBar() {
        // Passes actor 2's x first and actor 1's x second.
        drawProgressBar(actorState[2][7], actorState[1][7]);
    }

    private static void drawBanner() {
        // Nothing is drawn until backgroundBytes has been set.
        if (TextTable.backgroundBytes != null) {
            sprites[60].drawBytes(TextTable.graphics, TextTable.backgroundBytes, 88, 40, 3);
        }
    }

    // Applies the movement baked into the current animation frame to the actor's position.
    private static void syncActorMotion(final int actor) {
        // Only the change since the last frame cell is added. If the previous cell was 4 and the
        // new one is 10, x moves by 6.
        actorState[actor][7] += racers[actor].getFrameCell(false) - actorState[actor][22];
        actorState[actor][8] += racers[actor].getFrameCell(true) - actorState[actor][23];
        actorState[actor][22] = racers[actor].getFrameCell(false);
        actorState[actor][23] = racers[actor].getFrameCell(true);
    }

    private static void resetActorMotion(final int actor) {
        actorState[actor][22] = 0;
        actorState[actor][23] = 0;
    }

    private static int computeMoveSpeed(final int actor) {
        // Unit type 5 runs at three times its step; every other type runs at twice its step.
        if (actorState[actor][18] == 5) {
            return actorState[actor][4] * 3;
        }
        return actorState[actor][4] << 1;
    }

    private static int getActorStep(final int actor) {
        return actorState[actor][4];
    }

    private static int getActorSpeedY(final int actor) {
        return actorState[actor][3];
    }

    private static int getBaseIncrement() {
        return 16;
    }

    private static int getDifficultyIncrement() {
        // Charge per tick grows with the course index: 4, 5 or 6 for courses 0–2.
        return 4 + choiceTable[1][1];
    }

    private static int getLowHealthThreshold(final int actor) {
        // With stats column 2 at 1, 2 or 3, this gives 30, 20 or 10; the high threshold is 100
        // minus the same value.
        return (4 - actorState[actor][2]) * 10;
    }

    private static int getHighHealthThreshold(final int actor) {
        return 100 - (4 - actorState[actor][2]) * 10;
    }

    private static void spawnEffect(final int actor) {
        // A new sprite replaces any earlier one. It is placed at screen column 68 and the actor's
        // current y, and its y is later moved in fixed point by state 1100.
        effectSprites[actor] = new Sprite(sprites[38], 68, actorState[actor][8]);
        effectSprites[actor].setSequence(3);
    }

    private static void removeEffect(final int actor) {
        effectSprites[actor] = null;
    }

    private static void drawEffect(final int actor) {
        if (effectSprites[actor] != null) {
            effectSprites[actor].paint(TextTable.graphics);
            if (!TextTable.isCharacterReady) {
                effectSprites[actor].advance();
            }
        }
    }

    private static void drawActorGauge(final int actor) {
        if (actorState[actor][0] == 800) {
            // Shown only while charging. A gauge of 50 fills 15 of the 30 units, and the 30 − 15
            // empty part is what gets passed. The x and y offsets are 26 and 42 pixels in the
            // sprite's 8-bit fixed-point coordinates.
            final int filled = actorState[actor][14] * 30 / 100;
            drawMeter(racers[actor].x - 6656, racers[actor].y - 10752, 3, 30 - filled, getLowHealthThreshold(actor));
        }
    }

    // True once the actor has run onto the start of the next segment and that segment is an obstacle.
    private static boolean canReachTarget(final int actor) {
        if (actorState[actor][11] == -1) {
            return false;
        }
        // Types 17, 254 and 255 never count as a target, so a run ends only when the actor steps
        // onto another kind of segment.
        if (carStats[actorState[actor][11]][0] != 17 && carStats[actorState[actor][11]][0] != 255 && carStats[actorState[actor][11]][0] != 254) {
            return actorState[actor][7] >= carStats[actorState[actor][11]][3];
        }
        return false;
    }
}
