/*
 * Runs one multi-screen game mode as a state machine keyed on pendingInput. Each frame, tickFrame
 * runs updateScreenInput and then updateScreenLogic, and renderScreen paints whatever that state
 * shows. resetGame prepares a round: each of three slots gets a tier and a distinct drawn value,
 * and the player picks three distinct units. Three scenes then run in turn, each followed by a
 * result panel, and their figures are rounded and totalled into two scores whose comparison sets
 * flags and income. stepSequence and drawParticles animate scripted scenes, and releaseResources
 * drops the per-round arrays and sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class MainCanvas extends
        GameCanvas implements Runnable{

    public static int activeIndex = -1;
    /**
     * Read at a stride of 14 by the selection screen, so cursorColumn c checks byte c*14; the 98
     * bytes cover columns 0 to 6, and a zero there makes the column unselectable.
     */
    static byte[] slotFlags = new byte[98];
    static byte[] textBytes;
    static byte[] buffer;
    static byte[] flagBytes = new byte[24];
    static int gameMode;
    static int income;
    static int incomeCode;
    static boolean soundOn;
    static int screenId;
    static boolean vibrateOn;
    static boolean musicOn = true;
    static boolean demoMode;
    static int loadCounter;
    static SpriteSheet[] sprites;
    static int menuIndex;
    static int menuCount;
    static Image backImage;
    static boolean needsRedraw2 = true;
    static int optionIndex;
    static boolean overlayOn;
    static SpriteSheet font;
    static boolean paused;
    static byte[] colorBytes = new byte[3];
    static int menuState;
    static byte[] headerBytes = new byte[4];
    static int transitionStep;
    static int actionPending;
    static byte[] saveData;
    static int sceneStep;
    static int sceneTimer;
    static int frameIndex;
    static int characterCount;
    static int characterType;
    static int stageTimer;
    static int transitionTimer;
    static AnimatedSprite bgSprite;
    static int raceStep;
    static int raceTimer;
    static int raceFrame;
    static int titleFrame;
    static int sequenceTimer;
    static int resetCount;
    static int choiceCount;
    static int cacheSize;
    static int renderCount;
    static AnimatedSprite effectSprite;
    static int inputDelay;
    static int logicDelay;
    static int resultTimer;
    static int unitCount;
    static int unitFrame;
    static int introFrame;
    static int victoryFrame;
    static int defeatFrame;
    static int selectorFrame;
    static int loadStep;
    static short[][] unitStats;
    static short[] valueTable;
    static int[][] gridTable;
    static int playerCount;
    static Graphics graphics;
    /**
     * Polled each frame: keyStates[5] equal to 1 or a negative keyStates[15] confirms, a negative
     * keyStates[14] goes back, and keyStates[1] and keyStates[2] move cursorColumn left and right.
     */
    static byte[] keyStates;
    static long frameDelta;
    static int currentSlot2;
    static byte[] flags;
    static int[][] carStats;

    static int stateAge;
    /**
     * Selects the script branch in stepSequence (100, 200, 300); subState is the step within that
     * branch and moves forward one step at a time.
     */
    static int stateId;
    static int subState;
    static byte[] levelBytes;
    static AnimatedSprite flash;
    static AnimatedSprite rightWidget;
    /**
     * Created lazily by drawParticles on its first call and reused on every later call.
     */
    public static Particle[] dialogs;
    /**
     * Counts drawParticles calls since the last particle respawn; a respawn needs it above 4.
     */
    public static int particleTimer;
    public static AnimatedSprite animatorSprite;
    /**
     * Shrunk by setRevealClip and clamped at zero, so repeated calls close the visible window down
     * to nothing.
     */
    static int clipWidth;
    static int clipHeight;
    /**
     * Current screen state; updateScreenInput, updateScreenLogic and renderScreen all switch on
     * it, and the tens digit groups a scene's load, run and cleanup states (for example 300, 310,
     * 320).
     */
    static int pendingInput;
    /**
     * Snapshot of pendingInput taken before input handling each tick, letting logic tell whether
     * input just changed the state during this tick.
     */
    static int prevScreenState;
    static int cursorColumn;
    static int cursorRow;
    /**
     * Running time summed from frameDelta; lastBlinkTime records its value when the selection
     * screen opens.
     */
    static int elapsedTime2;
    /**
     * Cleared to end the mode; tickFrame returns it so the caller knows when to stop looping.
     */
    static boolean loopActive;
    static boolean introDone;
    /**
     * When set at a scene's cleanup state, the flow goes back to resetGame and state 100 instead
     * of moving to the next result panel.
     */
    static boolean returnToMenu;
    /**
     * One row per slot: column 1 is the tier (0, 1 or 2), column 2 the chosen unit column or -1,
     * column 3 the drawn value, and columns 4 and 5 are score parts summed at state 110.
     */
    static int[][] choiceTable;
    static int[][] actorState;
    static byte[] backgroundBytes;
    /**
     * Holds three sprites in the selection flow, where racers[cursorRow] is rebuilt each time a
     * unit is picked.
     */
    static AnimatedSprite[] racers;
    static AnimatedSprite menuCursor;
    static AnimatedSprite cursorActor;
    /**
     * Shrinks by 9 per tick in scene 300 while curtainHeight shrinks by 12; the scene ends once
     * the width reaches zero or less.
     */
    static int curtainWidth;
    static int curtainHeight;
    static short[][] actorFrameData;

    static int lastBlinkTime;
    static int scoreDelta;
    /**
     * With pathStartB, the unit columns of the two slots that the next result panel compares;
     * scoreDelta holds their affinity.
     */
    static int pathStartA;
    static int pathStartB;
    static int pathStep;
    /**
     * With randomBonus, the extra two-element terms folded into scoreA and scoreB at state 110.
     */
    static int[] finishTimes;
    static int[] randomBonus;
    /**
     * Sum of the first side's rounded terms; state 120 compares it with scoreB, and a tie counts
     * the same as scoreA being lower.
     */
    static int scoreA;
    static int scoreB;
    private static String resourcePath;
    private static Player[] players;
    /**
     * Advances the scripted scene by one tick. Positions are fixed point with 8 fractional bits,
     * so x >> 8 is the pixel, 0x200 moves 2 pixels per tick and 0x400 moves 4.
     */
    private static void stepSequence() {
        switch (stateId) {
            case 100:
                // Only scene 100 ages, by 2 per tick.
                stateAge += 2;
                switch (subState) {
                    case 0:
                        // First tick: all actors get their starting sequence, racers[5] a
                        // different one, before any movement.
                        racers[2].setSequence(7);
                        racers[0].setSequence(7);
                        racers[6].setSequence(7);
                        racers[1].setSequence(7);
                        racers[4].setSequence(7);
                        racers[5].setSequence(20);
                        racers[3].setSequence(7);
                        subState += 1;
                        return;
                    case 1:
                        // The five actors walk right 2 pixels per tick; an actor starting at pixel
                        // 0 reaches pixel 151 after 76 ticks (76 * 2 = 152).
                        racers[2].x += 0x200;
                        racers[0].x += 0x200;
                        racers[6].x += 0x200;
                        racers[1].x += 0x200;
                        racers[4].x += 0x200;
                        // From pixel 88 onward the background bytes are reloaded on every tick
                        // that this test holds.
                        if ((racers[0].x >> 8) >= 88) {
                            backgroundBytes = getPathBytes(373);
                        }
                        // racers[3] follows only once racers[2] is on screen and stops at pixel
                        // 58; racers[5] moves at twice the speed and stops at 88.
                        if (((racers[2].x >> 8) >= 0) && ((racers[3].x >> 8) < 58)) {
                            racers[3].x += 0x200;
                        }
                        if (((racers[4].x >> 8) >= 0) && ((racers[5].x >> 8) < 88)) {
                            racers[5].x += 0x400;
                        }
                        if ((racers[0].x >> 8) >= 151) {
                            subState += 1;
                        }
                        return;
                    case 2:
                        // Compares the raw fixed-point x, not the pixel, so 1000 is just under 4
                        // pixels.
                        if (racers[2].x >= 1000) {
                            racers[3].setSequence(78);
                            subState += 1;
                        }
                        return;
                    case 3:
                        // Waits for the one-shot sequence 78 to finish before the actor turns and
                        // leaves.
                        if (racers[3].isAtEnd()) {
                            racers[3].setSequence(64);
                            subState += 1;
                        }
                        return;
                    case 4:
                        // Walks left 2 pixels per tick until 25 pixels past the left edge.
                        racers[3].x -= 0x200;
                        if ((racers[3].x >> 8) <= -25) {
                            subState += 1;
                        }
                        return;
                    case 5:
                        // Raw fixed-point test again: 3000 is about 11.7 pixels.
                        if (racers[2].x >= 3000) {
                            racers[1].setSequence(74);
                            racers[4].setSequence(55);
                            subState += 1;
                        }
                        return;
                    case 6:
                        // racers[1] moves right and racers[4] left, both at 2 pixels per tick,
                        // until racers[1] reaches pixel 151; racers[4] then switches sequence and
                        // moves right at 4 pixels per tick.
                        racers[1].x += 0x200;
                        racers[4].x -= 0x200;
                        if ((racers[1].x >> 8) >= 151) {
                            racers[4].setSequence(20);
                            subState += 1;
                        }
                        return;
                    case 7:
                        racers[1].x += 0x200;
                        racers[4].x += 0x400;
                        if ((racers[4].x >> 8) >= 201) {
                            subState += 1;
                        }
                        return;
                    case 8:
                        // The remaining actors walk on, and racers[6] changes sequence at pixel
                        // 88, which ends the step.
                        racers[2].x += 0x200;
                        racers[0].x += 0x200;
                        racers[6].x += 0x200;
                        racers[5].x += 0x400;
                        if ((racers[6].x >> 8) >= 88) {
                            racers[6].setSequence(9);
                            subState += 1;
                        }
                        return;
                    case 9:
                        // Hands control to scene 200 (0xc8); this step repeats until setScene
                        // changes stateId.
                        setScene(0xc8);
                        return;
                }
                return;
            case 200:
                switch (subState) {
                    case 0:
                        // racers[5] moves at 4 pixels per tick, so it reaches pixel 226 in at most
                        // 57 ticks if it starts at or above 0.
                        racers[2].x += 0x200;
                        racers[0].x += 0x200;
                        racers[5].x += 0x400;
                        if ((racers[5].x >> 8) >= 226) {
                            subState += 1;
                        }
                        return;
                    case 1:
                        setScene(0x12c);
                        return;
                }
                return;
            case 300:
                // Closing curtain: with a starting width of 176 the width is 5 after 19 ticks and
                // -4 after 20, which ends the scene.
                curtainWidth -= 9;
                curtainHeight -= 12;
                // Applied on every tick once the width is 88 or less, not just once.
                if (curtainWidth <= 88) {
                    racers[6].setSequence(90);
                }
                // Level bytes are loaded before the switch to scene 400, so they are ready when
                // that scene starts.
                if (curtainWidth <= 0) {
                    levelBytes = getPathBytes(372);
                    setScene(400);
                }
                return;
        }
    }
    /**
     * Animates and draws five particles plus one animated sprite, creating them on the first call
     * and recycling particles as they finish.
     */
    private static void drawParticles(Graphics graphics) {
        int baseX = 0;
        int baseY = 0;
        // Five particles built with types i % 4, so types 0, 1, 2, 3 and 0 again.
        if (dialogs == null) {
            animatorSprite = new AnimatedSprite(sprites[116], 0, 0);
            animatorSprite.setSequence(0);
            dialogs = new Particle[5];
            int i = 0;
            while (i < 5) {
                dialogs[i] = new Particle(i % 4);
                i++;
            }
        }
        // A spawn point is drawn every call: a draw of 1000 gives 1000 >> 2 = 250, plus 150 and
        // the increment gives x = 401.
        baseX = (Particle.randomBelow(1800) >> 2) + 150;
        baseX++;
        // A draw of 40 gives 20 + 32 + 1 = 53.
        baseY = (Particle.randomBelow(64) >> 1) + 32;
        baseY++;
        // The timer is reset when a particle respawns, so later particles in the same call fail
        // the > 4 test; at most one particle respawns per call, and only every fifth call or
        // later.
        particleTimer += 1;
        int i = 0;
        while (i < 5) {
            // A finished particle restarts at the shared spawn point, and its third argument is
            // true about when randomBelow(3) returns 0.
            if (dialogs[i].finished && (particleTimer > 4)) {
                dialogs[i].init(baseX, baseY, Particle.randomBelow(3) == 0);
                particleTimer = 0;
            }
            dialogs[i].update();
            i++;
        }
        // Resets the clip to the full 176 x 220 screen so particles are not cut off by an earlier
        // clip.
        graphics.setClip(0, 0, 176, 220);
        animatorSprite.advance();
        // When the sprite's sequence ends, a new one is picked with randomBelow(10), so the sprite
        // keeps cycling through varied sequences.
        if (animatorSprite.isAtEnd()) {
            int aniIndex = Particle.randomBelow(10);
            animatorSprite.setSequence(aniIndex);
        }
        int i1 = 0;
        // Particles are updated in one pass and drawn in a later pass, after the sprite has
        // advanced.
        while (i1 < 5) {
            dialogs[i1].render(graphics);
            i1++;
        }

    }

    /**
     * Blacks out the screen and then narrows the clip to a rectangle centred on the given point;
     * it shrinks by 9 x 12 per call unless finished is true.
     */
    private static void setRevealClip(int centerX, int centerY, boolean finished) {
        graphics.setColor(0);
        graphics.fillRect(0,0,176,220);
        // With finished set, the clip keeps its current size, so a closed reveal stays closed.
        if (!finished) {
            clipWidth -= 9;
            clipHeight -= 12;
        }
        // Clamping stops the size from going negative and keeps the centring below correct.
        if (clipWidth < 0) {
            clipWidth = 0;
        }
        if (clipHeight < 0) {
            clipHeight = 0;
        }
        // Example: centre (88, 110) with a clip of 176 x 220 becomes 167 x 208 after one call, so
        // the origin is (88 - 83, 110 - 104) = (5, 6).
        int clipX = centerX - (clipWidth / 2);
        int clipY = centerY - (clipHeight / 2);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Fills two consecutive carStats rows and returns the index after them; this and the put...Row
     * helpers below chain, each starting where the last one stopped.
     */
    private static int putPairRows(int aiCarStatsRow) {
        carStats[(aiCarStatsRow + 0)][0] = 19;
        carStats[(aiCarStatsRow + 0)][1] = 68;
        carStats[(aiCarStatsRow + 0)][2] = 31;
        carStats[(aiCarStatsRow + 1)][0] = 21;
        carStats[(aiCarStatsRow + 1)][1] = 38;
        carStats[(aiCarStatsRow + 1)][2] = 51;
        return aiCarStatsRow + 2;
    }

    /**
     * Writes one carStats row and returns the next row index for chaining.
     */
    private static int putWideRow(int aiCarStatsRow) {
        carStats[aiCarStatsRow][0] = 18;
        carStats[aiCarStatsRow][1] = 140;
        carStats[aiCarStatsRow][2] = 32;
        return aiCarStatsRow + 1;
    }

    /**
     * Writes one carStats row and returns the next row index for chaining.
     */
    private static int putGreenRow(int aiCarStatsRow) {
        carStats[aiCarStatsRow][0] = 17;
        carStats[aiCarStatsRow][1] = 70;
        carStats[aiCarStatsRow][2] = 18;
        return aiCarStatsRow + 1;
    }

    /**
     * Writes one carStats row and returns the next row index for chaining.
     */
    private static int putOrangeRow(int aiCarStatsRow) {
        carStats[aiCarStatsRow][0] = 0xFF;
        carStats[aiCarStatsRow][1] = 70;
        carStats[aiCarStatsRow][2] = 0;
        return aiCarStatsRow + 1;
    }

    /**
     * Writes one carStats row and returns the next row index for chaining.
     */
    private static int putRedRow(int aiCarStatsRow) {
        carStats[aiCarStatsRow][0] = 0xFE;
        carStats[aiCarStatsRow][1] = 70;
        carStats[aiCarStatsRow][2] = 0;
        return aiCarStatsRow + 1;
    }

    /**
     * Prepares a fresh round and puts the machine in state 100, whose logic step resets players
     * and moves to 101.
     */
    private static void resetGame() {
        needsRedraw2 = true;
        font.tintPalette(14, 0, 37, -1);
        // Start state 100 (0x64); loopActive is set again so tickFrame keeps returning true.
        pendingInput = 0x64;
        loopActive = true;
        introDone = false;
        returnToMenu = false;
        int loopIndex = 0;
        // Only three sprites here, one per selection slot, filled as units are picked.
        racers = new AnimatedSprite[3];
        setResourcePrefix("/20");
        // Reads from resource group "/20"; the prefix must be set before the read, and runLoadStep
        // follows it.
        actorFrameData = readShortArray2D(10);
        runLoadStep();
        // The tier comes from characterType: 124 gives 0, 186 and above give 2, anything else
        // gives 1; pickChoices reads it, so this loop must run first.
        while (loopIndex < 3) {
            if (characterType == 124) {
                choiceTable[loopIndex][1] = 0;
            } else {
                if (characterType >= 186) {
                    choiceTable[loopIndex][1] = 2;
                } else {
                    choiceTable[loopIndex][1] = 1;
                }
            }
            // -1 marks a slot with no unit chosen yet; the selection screen tests against this
            // value.
            choiceTable[loopIndex][2] = -1;
            loopIndex++;
        }
        cursorActor = new AnimatedSprite(sprites[36], 0, 0);
        cursorActor.setSequence(9);
        // Draws column 3 for each slot; it needs the tiers in column 1 set above.
        pickChoices();
        finishTimes = new int[2];
        randomBonus = new int[2];
        // Zeroes every score part so the totals at state 110 start clean.
        choiceTable[0][4] = 0;
        finishTimes[0] = 0;
        choiceTable[1][4] = 0;
        finishTimes[1] = 0;
        choiceTable[2][4] = 0;
        choiceTable[0][5] = 0;
        randomBonus[0] = 0;
        choiceTable[1][5] = 0;
        randomBonus[1] = 0;
        choiceTable[2][5] = 0;
        menuCursor = new AnimatedSprite(sprites[95], 88, 110);
        // The cursor sprite plays its sequence once, without looping.
        menuCursor.model.looping = false;
        bgSprite.setSequence(-1);
        flash = new AnimatedSprite(sprites[37], 0, 0);
        // Sequence -1 leaves these sprites without an active sequence until a screen sets one.
        flash.setSequence(-1);
        rightWidget = new AnimatedSprite(sprites[37], 0, 0);
        rightWidget.setSequence(-1);
        lastBlinkTime = 0;
        elapsedTime2 = 0;
    }
    /**
     * True when an earlier slot (0 to slot-1) has the same column 3 value; slot 0 has nothing
     * earlier and always returns false.
     */
    private static boolean isDuplicateChoice(int slot) {
        boolean duplicate;
        int scanIndex;
        duplicate = false;
        scanIndex = slot;
        // Counting down scans slots slot-1 through 0; the OR keeps the result true once any match
        // is found.
        while (scanIndex > 0) {
            scanIndex--;
            duplicate = duplicate || (choiceTable[slot][3] == choiceTable[scanIndex][3]);
        }
        return duplicate;
    }

    /**
     * Gives each of the three slots a value drawn from its tier's row of a table, so that no two
     * slots share a value.
     */
    private static void pickChoices() {
        setResourcePrefix("/20");
        short[][] table = readShortArray2D(12);
        int len;
        runLoadStep();
        int combId=0;
        int numChoice=0;
                int index;
        for (; combId < 3; combId++) {
            // Table rows are grouped three per slot: slot 1 with tier 2 uses row 1 * 3 + 2 = 5.
            int row = combId * 3;
            row += choiceTable[combId][1];
            len = table[row].length;
            // draw again until this slot differs from the earlier ones
            do {
                // Draws a random index into the row; the bounds are passed as 0 and the row
                // length.
                index = randomBetween(0, len);
                numChoice = table[row][index];
                choiceTable[combId][3] = numChoice;
            } while (isDuplicateChoice(combId));    
        }
    }

    /**
     * Nulls each element and then the array, for the frame data, actor state and racer sprites, so
     * none of them stays referenced.
     */
    private static void releaseResources() {
        if (actorFrameData != null) {
            int index = 0;
            while (index < actorFrameData.length) {
                actorFrameData[index] = (short[])null;
                ++index;
            }
            actorFrameData = (short[][])null;
        }
        if (actorState != null) {
            int index = 0;
            while (index < actorState.length) {
                actorState[index] = (int[])null;
                ++index;
            }
            actorState = (int[][])null;
        }
        if (racers != null) {
            int index = 0;
            while (index < racers.length) {
                racers[index] = (AnimatedSprite)null;
                ++index;
            }
            racers = (AnimatedSprite[])null;
        }
        flash = null;
        backgroundBytes = null;
        menuCursor = null;
        cursorActor = null;
        flash = null;
        rightWidget = null;
        // Finishes the cleanup with the character data.
        releaseCharacters();
    }

    /**
     * One frame of the mode: advance time, snapshot the state, handle input, then run logic for
     * whatever state input left.
     */
    private static boolean tickFrame() {
        // frameDelta is a long, so the sum is narrowed back to int here.
        elapsedTime2 = (int)((long)elapsedTime2 + frameDelta);
        // Must be taken before input handling; state 200 relies on it to wait one tick after input
        // switches into it.
        prevScreenState = pendingInput;
        updateScreenInput();
        updateScreenLogic();
        // False once a state has cleared loopActive, such as 106, 131 or 520.
        return loopActive;
    }

    /**
     * Clears to black and draws the screen for the current pendingInput; states with no case draw
     * nothing but the clear.
     */
    private static void renderScreen() {
        // A full-screen clip is restored first, since setRevealClip and other drawing can leave a
        // narrow clip behind.
        graphics.setClip(0, 0, 176, 220);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        switch (pendingInput) {
            case 101:
                drawVictoryScreen();
                updateTransition();
                break;
            case 102:
                drawStatusScreen(cursorRow);
                break;
            case 103:
                drawStatusScreen(cursorRow);
                break;
            case 104:
                drawResultPanel(0);
                break;
            case 105:
                drawIntroScreen();
                break;
            case 106:
                drawVictoryScreen();
                updateTransition();
                break;
            case 111:
                drawResultScreen();
                break;
            case 121:
                drawDefeatScreen();
                break;
            case 131:
                drawUnits();
                break;
            case 150:
                drawSelectors();
                break;
            case 151:
                drawSelectors();
                break;
            // State 152 shows only the black screen and waits for confirm.
            case 152:
                return;
            case 160:
                drawResultPanel(1);
                break;
            case 161:
                drawResultPanel(2);
                break;
            // Loading states show just the buffer text, centred at x 88 near the bottom, if there
            // is any.
            case 200:
            case 300:
            case 400:
                if (buffer != null) {
                    font.currentPalette = 1;
                    font.drawBytes(graphics, buffer, 88, 200, 17);
                    return;
                }
                return;
            case 210:
                drawFrame();
                break;
            case 310:
                drawTransition();
                break;
            case 410:
                paintRace();
                break;
            case 510:
                paintTitle();
                return;
            // Any other state draws the menu only when screenId is 43 or 44.
            default:
                if ((screenId == 43) || (screenId == 44)) {
                    updateMenu();
                    break;
                }
                break;
        }
        return;
    }

    /**
     * Turns key states into transitions for the menu and result screens; scene states ignore input
     * here.
     */
    private static void updateScreenInput() {
        
        switch (pendingInput) {
            case 100:
                return;
            // 101: confirm opens state 105 at slot 0; back opens a dialog, sets actionPending and
            // moves to 106.
            case 101:
                if (keyStates[5] == 1 || keyStates[15] < 0) {
                    needsRedraw2 = true;
                    cursorRow = 0;
                    pendingInput = 105;
                }

                // Both tests run in the same call, so if confirm and back are both pressed, back
                // wins.
                if (keyStates[14] < 0) {
                    needsRedraw2 = true;
                    showDialog(1, 469, 14, 2, -1, 1, null, -1);
                    actionPending = 1;
                    pendingInput = 106;

                }
                return;
            // 102 is unit selection for slot cursorRow.
            case 102:
                // Back steps to the previous slot, or to state 105 from slot 0, and clears the
                // choice of the slot it lands on.
                if (keyStates[14] < 0) {
                    needsRedraw2 = true;
                    if (cursorRow > 0) {
                        cursorRow--;
                    } else {
                        pendingInput = 105;
                    }
                    choiceTable[cursorRow][2] = -1;
                }

                if (keyStates[5] == 1 || keyStates[15] < 0) {
                    needsRedraw2 = true;
                    // locked entries and entries already taken by an earlier slot cannot be chosen
                    if (slotFlags[(cursorColumn * 7*2) + (0)] == 0 || (cursorRow == 1 && cursorColumn == choiceTable[0][2]) || (cursorRow == 2 && (cursorColumn == choiceTable[0][2] || cursorColumn == choiceTable[1][2]))) {
                        return;
                    }
                    // Stores the unit column and builds the slot's sprite from the sprite index
                    // held in unitStats[column][0].
                    choiceTable[cursorRow][2] = cursorColumn;
                    racers[cursorRow] = new AnimatedSprite(sprites[unitStats[cursorColumn][0]], 0, 0);
                    racers[cursorRow].setSequence(30);
                    // After the third slot the bottom sprite is placed at pixel (16, 213) and the
                    // state moves to 103; otherwise the next slot is selected.
                    if (cursorRow >= 2) {
                        if (bgSprite != null) {
                            bgSprite.x = 16 << 8;
                            bgSprite.y = 213 << 8;
                            bgSprite.setSequence(0);
                        }
                        pendingInput = 103;
                    } else {
                        cursorRow++;
                    }
                }

                // Left and right wrap: with seven rows in unitStats, moving left from 0 gives 6,
                // and moving right from 6 gives 0.
                if (keyStates[1] == 1) {
                    cursorColumn--;
                    if (cursorColumn < 0) {
                        cursorColumn = unitStats.length - 1;
                    }

                }

                if (keyStates[2] == 1) {
                    cursorColumn++;
                    if (cursorColumn > (unitStats.length - 1)) {
                        cursorColumn = 0;
                    }

                }
                return;
            // 103 is the confirm step after three picks: back reopens slot 2 with its choice
            // cleared, and confirm clears returnToMenu and moves to 104.
            case 103:
                if (keyStates[14] < 0) {
                    needsRedraw2 = true;
                    if (bgSprite != null) {
                        bgSprite.setSequence(-1);
                    }
                    cursorRow = 2;
                    choiceTable[cursorRow][2] = -1;
                    pendingInput = 102;
                }

                if (keyStates[5] == 1 || keyStates[15] < 0) {
                    needsRedraw2 = true;
                    if (bgSprite != null) {
                        bgSprite.setSequence(-1);
                    }
                    returnToMenu = false;
                    pendingInput = 104;
                }
                return;
            // 104: confirm paints the loading text at once, marks the intro done and enters 200;
            // back returns to 103.
            case 104:
                if (keyStates[5] == 1 || keyStates[15] < 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    if (buffer != null) {
                        font.currentPalette = 1;
                        font.drawBytes(graphics, buffer, 88, 200, 17);
                    }
                    introDone = true;
                    pendingInput = 200;
                }

                if (keyStates[14] < 0) {
                    if (bgSprite != null) {
                        bgSprite.x = 16 << 8;
                        bgSprite.y = 213 << 8;
                        bgSprite.setSequence(0);
                    }

                    pendingInput = 103;
                }
                return;
            // 105: confirm starts selection at column 0 and records the time; back goes to 100,
            // which resets players.
            case 105:
                if (keyStates[5] == 1 || keyStates[15] < 0) {
                    cursorColumn = 0;
                    pendingInput = 102;
                    lastBlinkTime = elapsedTime2;
                }

                if (keyStates[14] < 0) {
                    pendingInput = 100;
                }
                return;
            // Stays in 101 unless actionPending has been cleared by then, in which case the mode
            // ends.
            case 106:
                if (actionPending == 0) {
                    loopActive = false;
                }
                pendingInput = 101;
                return;
            case 110: 
                return;
            case 111:
                if (keyStates[5] == 1 || keyStates[15] < 0) {
                    pendingInput = 120;
                }
                return;
            case 120: 
                return;
            // After the results, only characterType 186 or 187 with scoreA no greater than scoreB
            // goes to state 500 (0x1f4); everything else goes to 130 (0x82).
            case 121:
                if (keyStates[5] == 1 || keyStates[15] < 0) {
                    if (characterType == 186 || characterType == 187) {
                        if (scoreA <= scoreB) {
                            pendingInput = 0x1f4;
                        } else {
                            pendingInput = 0x82;
                        }
                    } else {
                        pendingInput = 0x82;
                    }
                }
                return;
            case 130: 
                return;
            // Only keyStates[5] ends the unit screen; keyStates[15] is not tested here.
            case 131:
                if (keyStates[5] == 1) {
                    loopActive = false;
                }
                return;
            case 150:
                return;
            case 151:
                return;
            // 152 leads to scoring at 110 (0x6e), or back to 100 if returnToMenu is set.
            case 152:
                if (keyStates[5] == 1 || keyStates[15] < 0) {
                    if (returnToMenu) {
                        pendingInput = 100;
                    } else {
                        pendingInput = 0x6e;
                    }
                }
                return;
            // Result panels: 160 goes on to 150 (0x96) and 161 to 151 (0x97) on confirm.
            case 160:
                if (keyStates[5] == 1 || keyStates[15] < 0) {
                    pendingInput = 0x96;
                }
                return;
            case 161:
                if (keyStates[5] == 1 || keyStates[15] < 0) {
                    pendingInput = 0x97;
                    return;
                }
                return;
            case 200:
                return;
            case 210:
                return;
            case 220: 
                return;
            case 300:
                return;
            case 310:
                return;
            case 320: 
                return;
            case 400:
                return;
            case 410:
                return;
            case 420: 
                return;
            case 500: 
                return;
            case 510:
                return;
            case 520: 
                return;
            default:
                return;
        }
    }

    /**
     * Runs each state's per-tick work. Most states load, run or release a scene and then pass to
     * the next, so one round goes 200 → 160 → 300 → 161 → 400 → 152 → 110 → 120.
     */
    private static void updateScreenLogic() {
        switch (pendingInput) {
            // Entered from resetGame or a cancel: resets players, plays a sound, shows cursor
            // sequence 0, then waits in 101.
            case 100:
                resetPlayers();
                playSound(0, 0, 1, 100, 0);
                menuCursor.setSequence(0);
                pendingInput = 101;
                return;
            case 101:
                return;
            case 102:
                return;
            case 103:
                return;
            case 104:
                return;
            case 105:
                return;
            case 106:
                return;
            case 110:
                // Each bonus comes from randomBetween with bounds 2000 and 2999 and becomes one of
                // scoreB's terms.
                randomBonus[0] = randomBetween(2000, 2999);
                randomBonus[1] = randomBetween(2000, 2999);
                // Each term is rounded toward zero to a multiple of ten before summing: parts of
                // 2457, 1203, 0, 0 and 999 give 2450 + 1200 + 0 + 0 + 990 = 4640.
                scoreA = choiceTable[0][4] / 10 * 10 + finishTimes[0] / 10 * 10 + choiceTable[1][4] / 10 * 10 + finishTimes[1] / 10 * 10 + choiceTable[2][4] / 10 * 10;
                scoreB = choiceTable[0][5] / 10 * 10 + randomBonus[0] / 10 * 10 + choiceTable[1][5] / 10 * 10 + randomBonus[1] / 10 * 10 + choiceTable[2][5] / 10 * 10;
                pendingInput = 0x6f;
                return;
            case 111:
                return;
            case 120:
                resetPlayers();
                playSound(0, 0, 1, 100,0);
                // When scoreA is no greater than scoreB, the slot flag becomes 2 and income is set
                // from characterType; the sequence shown is 2.
                if (scoreA <= scoreB) {
                    flags[currentSlot2] = 2;
                    if (characterType == 124) {
                        income = 8008;
                        incomeCode = 16;
                    } else if (characterType == 186) {
                        income = 16008;
                        incomeCode = 16;
                    } else {
                        income = 808;
                        incomeCode = 16;
                    }
                    menuCursor.setSequence(2);
                } else {
                    // Otherwise the flag is raised to 1 only from 0, so an earlier 2 is never
                    // lowered; income changes only for characterType 124.
                    if (flags[currentSlot2] == 0) {
                        flags[currentSlot2] = 1;
                    }

                    if (characterType == 124) {
                        income = 1208;
                        incomeCode = 16;
                    }

                    menuCursor.setSequence(1);
                    playSound(0, 8, 1, 100,0);
                }
                pendingInput = 0x79;
                return;
            case 121:
                return;
            case 130:
                initUnits();
                pendingInput = 0x83;
                return;
            case 131:
                return;
            case 150:
                updateRaceStart(300);
                return;
            case 151:
                updateRaceStart(400);
                return;
            case 152:
                pendingInput = 110;
                return;
            case 160:
                return;
            case 161:
                return;
            // State 104's input step sets 200 in the same tick, so prevScreenState still differs
            // then; the scene starts on the next tick, after one frame of loading text.
            case 200:
                // Always true when the state was already 200 before this tick's input step.
                if (pendingInput == prevScreenState) {
                    cursorRow = 0;
                    initGameScene();
                    pendingInput = 0xd2;
                }
                return;
            // Each scene has three states: x00 starts it, x10 polls until it reports done, and x20
            // releases it and picks the next state.
            case 210:
                if (!isRunning()) {
                    pendingInput = 220;
                }
                return;
            // Unless the round is cancelled, slots 0 and 1 are compared on result panel 160.
            case 220: 
                clearScene();
                if (returnToMenu) {
                    resetGame();
                    pendingInput = 100;
                } else {
                    cursorRow = 0;
                    pathStep = 0;
                    // pathStartA and pathStartB are the unit columns picked for the two slots, and
                    // getAffinity is given them in that order.
                    pathStartA = choiceTable[0][2];
                    pathStartB = choiceTable[1][2];
                    scoreDelta = Unit.getAffinity(pathStartA, pathStartB);
                    pendingInput = 160;
                }
                return;
            // The second scene runs with cursorRow 1.
            case 300:
                cursorRow = 1;
                startStage();
                pendingInput = 310;
                return;
            // Advances once musicPlaying returns false.
            case 310:
                if (!musicPlaying()) {
                    pendingInput = 320;
                }
                return;
            // Releases the second scene and then compares slots 1 and 2 on result panel 161.
            case 320: 
                releaseStage(false);
                if (returnToMenu) {
                    resetGame();
                    pendingInput = 100;
                } else {
                    cursorRow = 1;
                    pathStep = 0;
                    pathStartA = choiceTable[1][2];
                    pathStartB = choiceTable[2][2];
                    scoreDelta = Unit.getAffinity(pathStartA, pathStartB);
                    pendingInput = 161;
                }
                return;
            // The third scene runs with cursorRow 2 until autoPlay returns false.
            case 400:
                cursorRow = 2;
                initRace();
                pendingInput = 410;
                return;
            case 410:
                if (!autoPlay()) {
                    pendingInput = 420;
                }
                return;
            // After the third scene, 152 waits for confirm before scoring.
            case 420: 
                releaseRace();
                if (returnToMenu) {
                    resetGame();
                    pendingInput = 100;
                } else {
                    pendingInput = 152;
                }
                return;
            // Title scene: starts once, polls until it finishes, then stops and ends the mode.
            case 500: 
                startTitle(true);
                pendingInput = 510;
                return;
            case 510:
                if (!updateTitleScene()) {
                    pendingInput = 520;
                }
                return;
            // Always ends the mode once the title is stopped.
            case 520: 
                stopTitle(true);
                loopActive = false;
                return;
            default:
                return;
        }
    }

    /**
     * Draws a vertical frame: a top glyph (8 if selected, else 5), middle glyphs every 12 pixels,
     * then a bottom glyph.
     */
    private static void drawMenuColumn(int x, int y, int count, boolean selected) {
        int startY = y;
        if (selected) {
            sprites[51].drawGlyph(graphics, 8, x, y, 0, 0, 0);
        } else {
            sprites[51].drawGlyph(graphics, 5, x, y, 0, 0, 0);
        }
        y += 3;
        // count is the pixel span the middle glyphs cover: y 10 and count 30 draw middles at 13,
        // 25 and 37, then the bottom at 61.
        while (y < startY + count) {
            sprites[51].drawGlyph(graphics, 6, x, y, 0, 0, 0);
            y += 12;
        }
        // The bottom glyph sits 12 pixels below the point where the loop stopped.
        y += 12;
        sprites[51].drawGlyph(graphics, 7, x, y, 0, 0, 0);
    }

    /**
     * Draws one of the three result panels: finished picks the text set (0, 1 or 2); any other
     * value draws only the background and heading.
     */
    private static void drawResultPanel(int finished) {
        int for1I;
        // Tiles glyph 0 down the left edge at y 0, 32, ... 192; the next step, 224, is past the
        // 220 limit.
        for (for1I = 0; for1I <= 220; for1I += 32) {
            sprites[51].drawGlyph(graphics, 0, 0, for1I, 0, 0, 0);
        }
        // Glyph 2 is anchored at (88, 110), the centre of the 176 x 220 screen.
        sprites[51].drawGlyph(graphics, 2, 88, 110, 0, 0, 0);
        font.currentPalette = 14;
        font.drawBytes(graphics, getPathBytes(356), 88, 12, 3);
        // Each case draws a heading, two label and body pairs at y 90/94 and 150/154, and a
        // prompt; only panel 0 passes 48 as the prompt's third argument.
        if (finished == 0) {
            font.currentPalette = 14;
            font.drawWrappedText(graphics, getPathBytes(374), 88, 35, 17, 140, 0, -1);
            font.drawBytes(graphics, getPathBytes(356), 88, 90, 33);
            font.currentPalette = 0;
            font.drawWrappedText(graphics, getPathBytes(377), 10, 94, 20, 140, 0, -1);
            font.currentPalette = 14;
            font.drawBytes(graphics, getPathBytes(357), 88, 150, 33);
            font.currentPalette = 0;
            font.drawWrappedText(graphics, getPathBytes(381), 10, 154, 20, 140, 0, -1);
            drawPrompt(14, 49, 48, false, false);
        } else if (finished == 1) {
            font.currentPalette = 14;
            font.drawWrappedText(graphics, getPathBytes(375), 88, 35, 17, 140, 0, -1);
            font.drawBytes(graphics, getPathBytes(356), 88, 90, 33);
            font.currentPalette = 0;
            font.drawWrappedText(graphics, getPathBytes(378), 10, 94, 20, 140, 0, -1);
            font.currentPalette = 14;
            font.drawBytes(graphics, getPathBytes(357), 88, 150, 33);
            font.currentPalette = 0;
            font.drawWrappedText(graphics, getPathBytes(382), 10, 154, 20, 140, 0, -1);
            // Panels 1 and 2 pass -1 here in place of 48.
            drawPrompt(14, 49, -1, false, false);
        } else if (finished == 2) {
            font.currentPalette = 14;
            font.drawWrappedText(graphics, getPathBytes(376), 88, 35, 17, 140, 0, -1);
            font.drawBytes(graphics, getPathBytes(356), 88, 90, 33);
            font.currentPalette = 0;
            font.drawWrappedText(graphics, getPathBytes(379), 10, 94, 20, 140, 0, -1);
            font.currentPalette = 14;
            font.drawBytes(graphics, getPathBytes(357), 88, 150, 33);
            font.currentPalette = 0;
            font.drawWrappedText(graphics, getPathBytes(383), 10, 154, 20, 140, 0, -1);
            drawPrompt(14, 49, -1, false, false);
        }
    }

}
