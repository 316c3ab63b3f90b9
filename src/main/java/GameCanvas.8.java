/*
 * Drives a 128×128 MIDP canvas through a numbered screen-state machine, with runStateMachine
 * called once per frame to dispatch on screenState. Most screens have an entry state that does
 * one-time setup and then moves to its steady state, either by falling through or by breaking to
 * the same shared handler. That way the screen's first frame is drawn at once. All state is held
 * in static fields shared by every screen: key bits (newKeys, heldKeys, keyState), dirtyFlags bits
 * that force repaints, menuIndex, the step/deadline/waitCounter timers, and the actors array with
 * slotState for gameplay. The backdrop is cached in backBuffer and repainted only when bit 0 of
 * dirtyFlags is set.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * When true, the gameplay body calls updateScene every frame, even with no spawn pending and
     * no action running.
     */
    static boolean soundEnabled;
    /**
     * Starts at -1. It is set to the chosen unit's kind just before dispatchAction(2, -1) runs.
     */
    public static int selectedSlot = -1;
    /**
     * One row of two bytes per slot. Byte 0 non-zero marks the slot as in use: erasing progress
     * zeroes it, and area 1 rolls a status flag only for such slots. Byte 1 is compared with
     * currentArea before the cursor may select that slot.
     */
    static byte[][] slotState = new byte[5][2];
    /**
     * Five-by-five byte matrix that is zeroed entry by entry when progress is erased.
     */
    static byte[][] slotMatrix = new byte[5][5];
    static int menuValue;
    static boolean hudHidden;
    static byte[] packBytes;
    static int dialogValue;
    /**
     * Seven flag bytes that erasing replaces with a fresh zeroed array. Index 6 is set to 2 on
     * entering area 1, but only while it is still zero and countSlots(1) is positive.
     */
    static byte[] flagBytes = new byte[7];
    static int actionCount;
    static int fadeValue;
    static int gridValue;
    static int lineHeight;
    static int infoValue;
    /**
     * Bit set of pending repaints. Bit 0 makes drawBackdrop repaint backBuffer, and menu screens
     * also set bit 1. It starts with every bit set, so the first paint always rebuilds the
     * backdrop.
     */
    static int dirtyFlags = Integer.MAX_VALUE;
    static int keyValue;
    /**
     * Unit picked with the cursor while cursorMode is 0. While it is null, processMenu handles
     * input instead.
     */
    static BattleUnit activeUnit;
    static byte[] tileBytes;
    static short[] angleTable;
    static boolean progressDirty;
    static int levelValue;
    static boolean paused;
    static int modeValue;
    /**
     * Unit receiving orders in cursor modes 4 and 19. setInteractMode(19) clears its map tile and
     * moves it to state 93.
     */
    static BattleUnit commandUnit;
    static int offsetValue = 0;
    static int pageValue;
    static int queueValue;
    static boolean effectFlag;
    static int rowValue;
    /**
     * Ten unit slots. Indices 0 to 4 are the units updated, morale-ticked and selected during
     * play. Index 5 is the unit whose state the selection code sets and whose position is tested
     * for zone placement.
     */
    static BattleUnit[] actors = new BattleUnit[10];
    /**
     * Millisecond countdown reduced by frameDelta. Each time it reaches zero a one-second tick
     * runs, then 1000 is added back. It is clamped to 1000 so a large value never delays the next
     * tick.
     */
    static int globalTimer;
    /**
     * Queued state applied after the frame's work, overriding whatever state that frame chose. A
     * value of -1 means nothing is queued.
     */
    static int nextScreenState = -1;
    static int screenState;
    static boolean firstFrame;
    static boolean showBackdrop = true;
    static boolean animPaused;
    static int sceneId;
    /**
     * Used two ways. On the splash screen it is an absolute time compared with
     * System.currentTimeMillis(). On the boot screen it is a remaining budget of 2500 ms that is
     * reduced by frameDelta.
     */
    static long deadline;
    /**
     * Per-screen progress counter. It counts fade steps 0 to 8, boot chunks from -1, and load
     * steps from -1 up to 17.
     */
    static int step;
    static int baseDelay;
    static int frameDelay;
    static BitmapFont logoSprite;
    static BitmapFont[] sprites;
    static int mapWidth;
    static int sceneValue;
    /**
     * Off-screen image that drawBackdrop paints into. It is blitted whole each frame, so unchanged
     * backdrops cost one drawImage.
     */
    static Image backBuffer;
    static Graphics backGraphics;
    static int cursorMode;
    static int menuIndex;
    static int dragValue;
    static BitmapFont font;
    /**
     * Holds 0 or 2, switched from the two menus. When it is 0, loading starts without waiting out
     * waitCounter.
     */
    static int playMode;
    static boolean autoPlay;
    static BattleUnit placingUnit;
    static byte[] extraBytes = new byte[3];
    static int cursorIndex;
    static int progressValue = 0;
    static byte[] hudBuffer = new byte[4];
    static int[][] gridSlots = new int[4][2];
    static int spawnCounter;
    static int raceValue;
    static int pendingAction;
    static int resultValue;
    static int widthValue;
    static int spawnX;
    /**
     * Idle frames left before the repeating bonus text scroll. After firing it reloads 160; zero
     * disables it, and entering the title screen sets it to zero.
     */
    static int bonusCountdown;
    static int spawnY;
    static int achievementValue;
    static int stateValue;
    static int backdropValue;
    static int actionId;
    static int fadeLevel;
    static int gameValue;
    static boolean loadedFlag;
    static int stage;
    static int savedStage;
    static int savedSlot;
    static int autoMode;
    static boolean slotFlag;
    static int packValue;
    /**
     * Counts down only on idle gameplay frames. Reaching zero runs script 4 once.
     */
    static int turnCountdown;
    /**
     * Counts down on every timed gameplay frame, idle or not. On reaching zero it runs script 4,
     * but only on stages 4, 23 and 24.
     */
    static int actionTimer;
    static short[] angleData;
    static byte[] imageData;
    static int musicValue;
    static Actor mapActor;
    static int resumeValue;
    static int optionValue;
    static Actor cursorActor;
    static byte[] tileMap;
    /**
     * When set during gameplay, it switches to loading state 30 for nextArea. The shown code does
     * not clear it.
     */
    static boolean levelDone;
    static int currentArea;
    static int nextArea;
    static int previousArea;
    /**
     * Multi-purpose frame counter. On the main-menu-to-load path, -1 arms a 10-frame delay once
     * nothing is pending. On the acknowledgement screen it counts 16 frames before closing
     * automatically.
     */
    static int waitCounter;
    /**
     * Track started when an area finishes loading. A negative value starts nothing.
     */
    static int areaTrack;
    /**
     * Option bytes. Entry 2 non-zero enables the per-frame update call for active units during
     * play.
     */
    static byte[] options;
    /**
     * Cleared each menu frame and set again only while isPending() is false. It therefore ends
     * each frame true exactly when nothing was pending.
     */
    static boolean pendingCheck;
    static boolean hasContinue;
    static short[][] stateTable;
    static Graphics screenGraphics;
    /**
     * Cleared after every gated load step.
     */
    static long frameTime;
    static int blinkCounter;
    /**
     * Milliseconds that the timers subtract each frame (globalTimer, boot deadline).
     */
    static long frameDelta;
    private static long lastFrameTime;
    static int keyState;
    /**
     * Key bits compared with exact values, so a combination of keys matches none of the single-key
     * tests.
     */
    static int heldKeys;
    /**
     * Keys newly pressed this frame, compared with single values such as 16, 1024, 2048 and 8192.
     */
    static int newKeys;
    static int playCount;
    static final int[] primaryTable;
    static final int[] secondaryTable;
    static int commandTarget;
    /**
     * Set together with pendingAction = 1 when a command target is accepted in cursor mode 19.
     */
    static boolean commandPending;
    static byte[] statsBuffer;
    static int rewardLevel;
    static Actor selectedActor;
    private static Command backCommand;
    static InputStream resourceStream;
    static int soundMode;

    // Per-frame state machine. Each state draws its screen and handles
    // the transition to the next one.
    private static void runStateMachine() {
        // Each label ends just above the shared handler for one screen, counting outward. Breaking
        // mainMenu runs the main-menu code, pressKey the press-any-key code, soundMenu the
        // two-entry choice, splash the splash text and fade the fade-in. A plain break from the
        // switch runs the confirmation-dialog code. Breaking done skips every handler and runs
        // only the end-of-frame bookkeeping.
        done: {
            fade: {
                splash: {
                    soundMenu: {
                        pressKey: {
                            mainMenu: {
                                // Entry states do their setup, set screenState to the next state
                                // and break to the same label that state uses. The screen is
                                // therefore drawn on the same frame the setup happens.
                                switch (screenState) {
                                    // Reset path: releases loaded data, reloads the game, forgets
                                    // the current area with -1, clears the screen to black and
                                    // hands over to fade state 7.
                                    case 5:
                                        dirtyFlags |= 1;
                                        if (screenState == 5) {
                                            imageData = null;
                                            angleData = null;
                                            releaseResources();
                                            loadGame(true);
                                            currentArea = -1;
                                        }
                                        screenGraphics.setClip(0, 0, 128, 128);
                                        screenGraphics.setColor(0);
                                        screenGraphics.fillRect(0, 0, 128, 128);
                                        screenState = 7;
                                        // The fade handler counts step from 0 to 8, so step must
                                        // be reset before entering it.
                                        step = 0;
                                        break fade;
                                    case 6:
                                    // States 6 and 7 share the fade. When it finishes, state 6
                                    // continues to the splash (state 8) and state 7 continues to
                                    // the title (state 16).
                                    case 7:
                                        break fade;
                                    case 8:
                                        font.style = 1;
                                        clearKeys();
                                        screenState = 9;
                                        // Absolute time three seconds ahead. The splash handler
                                        // compares it with the current clock rather than counting
                                        // frames.
                                        deadline = System.currentTimeMillis() + 3000L;
                                        break splash;
                                    case 9:
                                        break splash;
                                    case 12:
                                        // Preselects the second of the two entries on the choice
                                        // screen.
                                        menuIndex = 1;
                                        font.style = 1;
                                        clearKeys();
                                        screenState = 13;
                                        break soundMenu;
                                    case 13:
                                        break soundMenu;
                                    case 14:
                                        font.style = 1;
                                        playTrack(0, 1);
                                        dirtyFlags |= 1;
                                        clearKeys();
                                        screenState = 15;
                                        break pressKey;
                                    case 15:
                                        break pressKey;
                                    case 16:
                                        // Title entry: loads screen resource "/10" and repaints
                                        // both dirty bits. It restores stage from savedStage,
                                        // disables the bonus countdown and puts the cursor on row
                                        // 0.
                                        loadScreen("/10", 0);
                                        dirtyFlags |= 3;
                                        stage = savedStage;
                                        bonusCountdown = 0;
                                        menuIndex = 0;
                                        clearKeys();
                                        screenState = 17;
                                        break mainMenu;
                                    case 17:
                                        break mainMenu;
                                    case 18:
                                    // Two confirmation dialogs share this setup. State 18 comes
                                    // from main-menu row 3 and leads to 19; state 20 comes from
                                    // options row 1 and leads to 21. The plain break leaves the
                                    // switch into the dialog handler.
                                    case 20:
                                        menuIndex = 0;
                                        dirtyFlags |= 3;
                                        clearKeys();
                                        if (screenState == 18) {
                                            screenState = 19;
                                            break;
                                        }
                                        screenState = 21;
                                        break;
                                    case 19:
                                    case 21:
                                        break;
                                    case 22:
                                        dirtyFlags |= 3;
                                        menuIndex = 0;
                                        clearKeys();
                                        // There is no break here, so the entry frame also runs the
                                        // state 23 body below.
                                        screenState = 23;
                                    case 23:
                                        {
                                            int choice;
                                            // The settings branch runs on a positive menu result,
                                            // on newKeys 4 or 8 or 8192, or on heldKeys 16.
                                            // Otherwise only a negative result (back) acts: it
                                            // reloads the game, restarts track 0 and returns to
                                            // the title.
                                            if ((choice = handleMenu(2)) <= 0 && newKeys != 4 && newKeys != 8 && heldKeys != 16 && newKeys != 8192) {
                                                if (choice < 0) {
                                                    loadGame(true);
                                                    screenState = 16;
                                                    playTrack(0, 1);
                                                }
                                            } else {
                                                dirtyFlags |= 2;
                                                switch (menuIndex) {
                                                    case 0:
                                                        {
                                                            // newKeys 4 forces mode 0 and newKeys 8 forces mode
                                                            // 2. Held 16 or new 8192 toggles the mode, so from 0
                                                            // it becomes 2 and from 2 it becomes 0. Only a real
                                                            // change starts track 7 (when soundMode is non-zero)
                                                            // or stops the music.
                                                            int previousMode = playMode;
                                                            if (newKeys == 4) {
                                                                playMode = 0;
                                                            } else if (newKeys == 8) {
                                                                playMode = 2;
                                                            }
                                                            if (heldKeys == 16 || newKeys == 8192) {
                                                                playMode = playMode == 0 ? 2 : 0;
                                                            }
                                                            applyPlayMode();
                                                            if (previousMode != playMode) {
                                                                if (soundMode != 0) {
                                                                    playTrack(7, 1);
                                                                    break;
                                                                }
                                                                stopMusic();
                                                            }
                                                            break;
                                                        }
                                                    case 1:
                                                        // The row is confirmed only by a positive selection,
                                                        // not by the side keys, and it opens erase
                                                        // confirmation state 20.
                                                        if (choice == 1) {
                                                            screenState = 20;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            drawMenuDots(1);
                                            break done;
                                        }
                                    case 25:
                                        // Options are initialised once, then the frame falls
                                        // through to draw them.
                                        initOptions();
                                        clearKeys();
                                        screenState = 26;
                                    case 26:
                                        drawOptions(screenGraphics);
                                        break done;
                                    case 29:
                                    case 30:
                                        // States 29 (new game from the menu) and 30 (area change)
                                        // wait until nothing is pending. They also wait until the
                                        // delay counter reaches 0, unless playMode is 0, in which
                                        // case the wait is skipped.
                                        if (!isPending() && (waitCounter == 0 || playMode == 0)) {
                                            if (screenState == 29) {
                                                clearSprites();
                                                // A saved slot replaces the starting area only on
                                                // the first play (playCount at most 1) and only when
                                                // one was stored.
                                                if (playCount <= 1 && savedSlot != -1) {
                                                    currentArea = savedSlot;
                                                }
                                            } else if (screenState == 30) {
                                                releaseResources();
                                                loadGame(true);
                                            }
                                            beginLoading();
                                            // Starting at -1 means the first gated call is
                                            // runLoadStep(-1). step reaches 17 after 18 calls,
                                            // covering -1 through 16.
                                            step = -1;
                                            baseDelay = 0;
                                            frameDelay = 256;
                                            screenState = 32;
                                            break done;
                                        }
                                        // The -1 sentinel from the main menu becomes a 10-frame
                                        // delay the first frame nothing is pending. The frames
                                        // after that count it down to 0.
                                        if (waitCounter == -1 && !isPending()) {
                                            waitCounter = 10;
                                            break done;
                                        }
                                        if (waitCounter > 0) {
                                            waitCounter--;
                                        }
                                        break done;
                                    case 32:
                                        // Loading advances only on frames where
                                        // advanceTransition(17) allows it, so one step is spread
                                        // over several frames.
                                        if (advanceTransition(17)) {
                                            runLoadStep(step++);
                                            if (step >= 17) {
                                                // Once every step has run, unit state is reset and
                                                // each actor's non-null parts are placed again at
                                                // that actor's posY.
                                                BattleUnit.resetAll();
                                                for (int i = 0; i < 10; i++) {
                                                    if (actors[i] != null) {
                                                        for (int j = 0; j < actors[i].parts.length; j++) {
                                                            if (actors[i].parts[j] != null) {
                                                                placeComponent(actors[i].posY, actors[i].parts[j]);
                                                            }
                                                        }
                                                    }
                                                }
                                                // This is set before the area switch, which may
                                                // still override it, as area 2 does with race state
                                                // 57.
                                                screenState = 33;
                                                if (areaTrack >= 0) {
                                                    playTrack(areaTrack, 0);
                                                }
                                                switch (currentArea) {
                                                    case 0:
                                                        // Area 0 counts as a return when playCount exceeds
                                                        // 1. In that case progress is marked dirty and the
                                                        // current stage is saved before starting a new game.
                                                        if (playCount > 1) {
                                                            progressDirty = true;
                                                            savedStage = stage;
                                                        }
                                                        playCount = 1;
                                                        startNewGame();
                                                        break;
                                                    case 1:
                                                        if (flagBytes[6] == 0 && countSlots(1) > 0) {
                                                            flagBytes[6] = 2;
                                                        }
                                                        for (int i = 0; i < 5; i++) {
                                                            BattleUnit unit;
                                                            // Units in use get status bit 0x40 by chance. Above
                                                            // 8000 in levels[0] the chance is 15%, at 2000 or
                                                            // less it is certain, and otherwise it is 33%. For
                                                            // example, 5000 lands in the 33% case.
                                                            if (slotState[i][0] != 0 && ((unit = actors[i]).levels[0] > 8000
                                                                    ? randomRange(0, 100) < 15
                                                                    : unit.levels[0] <= 2000 || randomRange(0, 100) < 33)) {
                                                                unit.statusFlags |= 0x40;
                                                            }
                                                        }
                                                        break;
                                                    case 2:
                                                        screenState = 57;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                layoutSprites();
                                                // Runs area script 1 + currentArea. If the script
                                                // does not run, resetSpeed restores the default
                                                // speed.
                                                if (!runScript(1 + currentArea, 0)) {
                                                    resetSpeed();
                                                }
                                            }
                                            frameTime = 0L;
                                        }
                                        break done;
                                    case 33:
                                        // State 33 calls this on every frame it is active, then
                                        // shares the body below with states 34 to 49.
                                        resumeMusic();
                                    case 34:
                                    case 35:
                                    case 36:
                                    case 38:
                                    case 49:
                                        {
                                            // newKeys 8192 pauses, but only in states 33 and 34
                                            // and only when not already paused.
                                            if ((screenState == 33 || screenState == 34) && !paused && newKeys == 8192) {
                                                setPaused(true);
                                            }
                                            int tick = 0;
                                            // Timers advance only in state 33 with no spawn
                                            // pending, no action running, and neither animation
                                            // nor the game paused.
                                            if (screenState == 33 && spawnCounter < 0 && actionId == -1 && !animPaused && !paused) {
                                                // Example: with globalTimer 40 and frameDelta 50 the
                                                // result is -10. That fires a tick that updates
                                                // morale for active units 0 to 4 and leaves 990.
                                                globalTimer = (int) (globalTimer - frameDelta);
                                                if (globalTimer <= 0) {
                                                    tick = 1;
                                                    for (int i = 0; i < 5; i++) {
                                                        if (actors[i].active) {
                                                            actors[i].updateMorale();
                                                        }
                                                    }
                                                    globalTimer += 1000;
                                                } else if (globalTimer > 1000) {
                                                    globalTimer = 1000;
                                                }
                                                int idle;
                                                // A frame is idle when the cursor mode is 0, no unit
                                                // is acting and canIdle() agrees. Only idle frames
                                                // drive auto-play and the turn and bonus countdowns.
                                                if ((idle = cursorMode == 0 && !BattleUnit.anyActing() ? 1 : 0) != 0 && !canIdle()) {
                                                    idle = 0;
                                                }
                                                if (idle != 0 && autoMode == 1) {
                                                    runAutoPlay();
                                                }
                                                if (turnCountdown > 0 && idle != 0) {
                                                    turnCountdown--;
                                                    if (turnCountdown <= 0) {
                                                        runScript(4, 0);
                                                    }
                                                }
                                                if (actionTimer > 0) {
                                                    actionTimer--;
                                                    if (actionTimer <= 0 && (stage == 24 || stage == 23 || stage == 4)) {
                                                        runScript(4, 0);
                                                    }
                                                }
                                                if (bonusCountdown > 0 && idle != 0) {
                                                    bonusCountdown--;
                                                    if (bonusCountdown <= 0) {
                                                        // After firing, the scroll repeats every 160 idle
                                                        // frames.
                                                        startTextScroll(0, spawnX, -1, 1, -1, spawnY, null, -1);
                                                        bonusCountdown = 160;
                                                    }
                                                }
                                            }
                                            // Input is read only in state 33 while unpaused, and
                                            // only once spawning is finished or an action is
                                            // running.
                                            if (screenState == 33 && (spawnCounter < 0 || actionId != -1) && !paused) {
                                                if (tick != 0) {
                                                    // Achievements are checked once per one-second tick,
                                                    // not every frame.
                                                    checkAchievements();
                                                }
                                                switch (cursorMode) {
                                                    case 0:
                                                        if (screenState == 33) {
                                                            // newKeys 1024 on a slot in the current area selects
                                                            // its unit. If a unit is already selected, the
                                                            // cursor first advances with selectNextSlot and then
                                                            // takes the unit at the new cursorIndex.
                                                            if (newKeys == 1024 && cursorIndex >= 0 && slotState[cursorIndex][1] == currentArea) {
                                                                if (cursorIndex > -1) {
                                                                    if (activeUnit != null) {
                                                                        selectNextSlot();
                                                                        if (cursorIndex > -1) {
                                                                            activeUnit = actors[cursorIndex];
                                                                            actors[5].state = 0;
                                                                            System.currentTimeMillis();
                                                                        }
                                                                    } else {
                                                                        activeUnit = actors[cursorIndex];
                                                                        actors[5].state = 0;
                                                                    }
                                                                }
                                                            } else if (newKeys == 2048 && cursorIndex >= 0 && slotState[cursorIndex][1] == currentArea) {
                                                                selectNextSlot();
                                                                if (activeUnit == null) {
                                                                    System.currentTimeMillis();
                                                                }
                                                                runScript(20, 0);
                                                            } else if (activeUnit != null && (heldKeys == 64 || heldKeys == 128
                                                                    || heldKeys == 256 || heldKeys == 512 || heldKeys == 1 || heldKeys == 2
                                                                    || heldKeys == 4 || heldKeys == 8)) {
                                                                activeUnit = null;
                                                                actors[5].state = 2;
                                                            }
                                                        }
                                                        if (activeUnit == null) {
                                                            processMenu();
                                                            break;
                                                        }
                                                        // newKeys 16 acts only while actors[5] is in state 3
                                                        // or 5. It records the unit's kind, dispatches
                                                        // action 2 and clears the selection.
                                                        if (newKeys == 16 && (actors[5].state == 3 || actors[5].state == 5)) {
                                                            selectedSlot = activeUnit.kind;
                                                            dispatchAction(2, -1);
                                                            activeUnit = null;
                                                        }
                                                        break;
                                                    case 4:
                                                        if (newKeys == 16) {
                                                            // Runs script 12, then cycles the mode through -1 to
                                                            // 0, which resets actors[5].mode to 1. The command
                                                            // unit is made visible again before it is dropped.
                                                            runScript(12, 0);
                                                            setInteractMode(-1);
                                                            actors[5].state = 2;
                                                            commandUnit.hidden = false;
                                                            commandUnit = null;
                                                            setInteractMode(0);
                                                        }
                                                        break;
                                                    case 18:
                                                        updateInput();
                                                        break;
                                                    case 19:
                                                        {
                                                            pollInput(true);
                                                            if (newKeys == 16) {
                                                                int target;
                                                                // A target counts only for kinds below 5 on stage 51
                                                                // or later. Kind 2 is refused on stages 52 to 58,
                                                                // and kind 1 on 51 to 58. For example, stage 55 kind
                                                                // 2 is refused and stage 60 kind 2 is accepted.
                                                                // finishDrop runs either way.
                                                                if (commandUnit.kind < 5 && (target = commandUnit.findCommandTarget()) >= 0
                                                                        && (stage < 52 || stage > 58 || commandUnit.kind != 2)
                                                                        && (stage < 51 || stage > 58 || commandUnit.kind != 1)
                                                                        && stage >= 51) {
                                                                    commandTarget = target;
                                                                    startTextScroll(1, 176, 7, 2, -1, 1, null, -1);
                                                                    pendingAction = 1;
                                                                    commandPending = true;
                                                                }
                                                                finishDrop();
                                                            }
                                                            break;
                                                        }
                                                    case 20:
                                                        {
                                                            pollInput(true);
                                                            if (newKeys == 16) {
                                                                // Flag bit 0x40 chooses part 1 over part 0 for the
                                                                // reach test against actors[5]'s position.
                                                                boolean flipped = (placingUnit.flags & 0x40) != 0;
                                                                int partIndex = 0;
                                                                if (flipped) {
                                                                    partIndex = 1;
                                                                }
                                                                if (canReachZone(placingUnit.parts[partIndex], actors[5].posX, actors[5].posY)) {
                                                                    if (flipped) {
                                                                        placingUnit.state = 10;
                                                                    } else {
                                                                        // Bits 14 to 17 of the flags give the zone value.
                                                                        // For example, flags 0x14000 shifted right 14 and
                                                                        // masked with 0xf gives 5.
                                                                        markZoneArea(placingUnit.parts[0], placingUnit.posX, placingUnit.posY, placingUnit.flags >> 14 & 0xf);
                                                                    }
                                                                    endSelection(flipped);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    default:
                                                        break;
                                                }
                                            }
                                            // Per-frame unit updates need option 2 on, state 33,
                                            // no pause and the HUD shown.
                                            if (options[2] != 0 && screenState == 33 && !paused && !hudHidden) {
                                                for (int i = 0; i < 5; i++) {
                                                    if (actors[i].active) {
                                                        actors[i].update();
                                                    }
                                                }
                                            }
                                            // Drawing order is camera, HUD, pause overlay, fade,
                                            // scene, then menu, so later layers paint over earlier
                                            // ones.
                                            updateCamera();
                                            drawHud();
                                            if (paused) {
                                                updatePauseMenu();
                                            }
                                            updateFade();
                                            if (spawnCounter >= 0 || actionId >= 0 || soundEnabled) {
                                                updateScene();
                                            }
                                            updateMenu();
                                            if (levelDone) {
                                                // Records where play came from, then reloads through
                                                // state 30 into nextArea.
                                                previousArea = currentArea;
                                                currentArea = nextArea;
                                                screenState = 30;
                                            }
                                            break done;
                                        }
                                    case 39:
                                        drawRace();
                                        updateScene();
                                        break done;
                                    case 40:
                                    case 41:
                                        // These states draw the race view only when sceneId is 58;
                                        // otherwise the frame draws nothing.
                                        if (sceneId == 58) {
                                            drawRace();
                                        }
                                        break done;
                                    // Acknowledgement after erasing progress: repaints the
                                    // backdrop, then falls through into state 44.
                                    case 43:
                                        dirtyFlags |= 1;
                                        paintFrame(screenGraphics);
                                        menuIndex = 0;
                                        clearKeys();
                                        font.style = 2;
                                        waitCounter = 16;
                                        screenState = 44;
                                    case 44:
                                        {
                                            fillPanel(9, 64, 110, 50);
                                            font.drawText(screenGraphics, getEntry(16), 64, 89, 3);
                                            // The message closes on newKeys 16 or by itself.
                                            // Starting from 16, the counter reaches 0 on the
                                            // sixteenth frame, and the screen then returns to
                                            // settings state 22.
                                            waitCounter--;
                                            if (newKeys != 16 && waitCounter != 0) {
                                                break done;
                                            }
                                            menuIndex = 0;
                                            screenState = 22;
                                            break done;
                                        }
                                    case 45:
                                        releaseResources();
                                        // -1 matches no case, so from here on every frame goes
                                        // through default and only the end-of-frame bookkeeping
                                        // runs.
                                        screenState = -1;
                                        break done;
                                    case 50:
                                        clearKeys();
                                        backGraphics.setColor(0);
                                        backGraphics.fillRect(0, 0, 128, 128);
                                        step = -1;
                                        // A relative budget in milliseconds, reduced by frameDelta
                                        // below, not a clock time.
                                        deadline = 2500L;
                                        screenState = 51;
                                    case 51:
                                        // Loads one chunk of data per frame while the logo is shown.
                                        switch (step) {
                                            case 0:
                                                drawPageText("/6", 0, 0, 64, 64);
                                                break;
                                            case 1:
                                                sprites = new BitmapFont[27];
                                                break;
                                            case 2:
                                                {
                                                    openPack("/15");
                                                    tileBytes = readBytes(2);
                                                    angleTable = readShorts(3);
                                                    readBytes(4);
                                                    stateTable = readShortTable(5);
                                                    closePack();
                                                    break;
                                                }
                                            case 3:
                                                hasContinue = true;
                                                resetLevel();
                                                break;
                                            default:
                                                break;
                                        }
                                        // step starts at -1, so the first frame loads nothing.
                                        // Chunks 0 to 3 load on frames 2 to 5, and step reaches 5
                                        // on frame 6. The logo therefore stays up for at least six
                                        // frames and at least 2500 ms of frame time.
                                        step++;
                                        deadline -= frameDelta;
                                        if (deadline <= 0L && step >= 5) {
                                            step = 0;
                                            // Moves on to fade state 6, which leads to the splash.
                                            screenState = 6;
                                        }
                                        screenGraphics.drawImage(backBuffer, 0, 0, 0);
                                        break done;
                                    case 52:
                                        // Nothing is updated or drawn until isReady() returns
                                        // true.
                                        if (isReady()) {
                                            updateScene();
                                            updatePauseMenu();
                                        }
                                        break done;
                                    case 57:
                                        // Race setup runs exactly once before switching to the
                                        // steady race state.
                                        setupRace();
                                        screenState = 58;
                                        break done;
                                    case 58:
                                        // When the race reports it is over, play returns to area 0
                                        // through loading state 30.
                                        if (!updateRace()) {
                                            endRace();
                                            previousArea = currentArea;
                                            currentArea = 0;
                                            screenState = 30;
                                            break done;
                                        }
                                        drawRace();
                                        break done;
                                    default:
                                        break done;
                                }
                                // Confirmation dialogs (states 19 and 21).
                                int choice;
                                // State 19 is the quit dialog and state 21 is the erase dialog. In
                                // both, a positive result on row 1 means the confirming action.
                                if ((choice = handleMenu(2)) > 0) {
                                    if (screenState != 19) {
                                        if (menuIndex == 1) {
                                            // Erase the saved game and reset all progress.
                                            try {
                                                // Any exception from deletion, such as when no store
                                                // exists, is ignored, and the resets below still
                                                // run.
                                                RecordStore.deleteRecordStore("Petz");
                                            } catch (Exception e) {}
                                            stage = 0;
                                            savedStage = 0;
                                            savedSlot = -1;
                                            progressValue = 0;
                                            statsBuffer = new byte[3];
                                            flagBytes = new byte[7];
                                            gridSlots = new int[4][2];
                                            actionCount = 0;
                                            rewardLevel = 0;
                                            progressDirty = true;
                                            for (int i = 0; i < 5; i++) {
                                                slotState[i][0] = 0;
                                            }
                                            // Actor stats are rebuilt even when deletion failed.
                                            for (int i = 0; i < 5; i++) {
                                                if (actors[i] != null) {
                                                    actors[i].initStats();
                                                }
                                            }
                                            savedStage = 0;
                                            stage = savedStage;
                                            bonusCountdown = 0;
                                            playMode = 0;
                                            applyPlayMode();
                                            applySoundMode(soundMode, true);
                                            autoPlay = false;
                                            hudBuffer[0] = 5;
                                            hudBuffer[1] = 0;
                                            hudBuffer[2] = 0;
                                            hudBuffer[3] = 0;
                                            // Every relation between the five units is zeroed,
                                            // then two entries are set to -128.
                                            for (int i = 0; i < 5; i++) {
                                                for (int j = 0; j < 5; j++) {
                                                    BattleUnit.setRelation(i, j, (byte) 0);
                                                }
                                            }
                                            BattleUnit.setRelation(2, 1, (byte) -128);
                                            BattleUnit.setRelation(2, 0, (byte) -128);
                                            for (int i = 0; i < slotMatrix.length; i++) {
                                                for (int j = 0; j < slotMatrix[i].length; j++) {
                                                    slotMatrix[i][j] = 0;
                                                }
                                            }
                                            // Reloads the state table from pack entry 5, the same
                                            // entry read during boot, replacing the copy changed
                                            // during play.
                                            openPack("/15");
                                            stateTable = readShortTable(5);
                                            closePack();
                                            loadGame(true);
                                            screenState = 43;
                                            break done;
                                        }
                                        screenState = 22;
                                        break done;
                                    }
                                    // In the quit dialog, row 1 goes to exit state 45. Any other
                                    // row returns to the title, whose entry puts the cursor on row 0.
                                    if (menuIndex != 1) {
                                        dirtyFlags |= 2;
                                        menuIndex = 3;
                                        screenState = 16;
                                        playTrack(0, 1);
                                        break done;
                                    }
                                    screenState = 45;
                                } else if (choice < 0) {
                                    if (screenState == 19) {
                                        menuIndex = 3;
                                        screenState = 16;
                                        playTrack(0, 1);
                                        break done;
                                    }
                                    screenState = 22;
                                    break done;
                                }
                                drawMenuDots(2);
                                break done;
                            }
                            // Main menu.
                            if (pendingCheck) {
                                pendingCheck = false;
                                if (!isPending()) {
                                    pendingCheck = true;
                                }
                            }
                            // Four rows, and any selection stops the music first. Row 0 starts a
                            // new game in area 0 through state 29 using the -1 delay sentinel.
                            // Rows 1 and 3 return early, which skips drawMenuDots and the
                            // end-of-frame bookkeeping for this frame.
                            if (handleMenu(4) > 0) {
                                stopMusic();
                                switch (menuIndex) {
                                    case 0:
                                        waitCounter = -1;
                                        currentArea = 0;
                                        screenState = 29;
                                        break;
                                    case 1:
                                        screenState = 22;
                                        return;
                                    case 2:
                                        screenState = 25;
                                        break;
                                    case 3:
                                        screenState = 18;
                                        return;
                                    default:
                                        break;
                                }
                            }
                            drawMenuDots(0);
                            break done;
                        }
                        // "Press any key" screen.
                        if (pendingCheck) {
                            pendingCheck = false;
                            if (!isPending()) {
                                pendingCheck = true;
                            }
                        }
                        screenGraphics.setClip(0, 0, 128, 128);
                        paintFrame(screenGraphics);
                        // The text is visible for three of every six counter values. Values 3, 4
                        // and 5 show it; 0, 1 and 2 hide it.
                        if (blinkCounter % 6 > 2) {
                            font.drawText(screenGraphics, getEntry(6), 64, 64, 3);
                        }
                        if (anyKeyPressed()) {
                            screenState = 16;
                        }
                        break done;
                    }
                    // Two-entry choice shown before the title screen.
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 128, 128);
                    screenGraphics.fillRect(0, 0, 128, 128);
                    drawMenuBackground(false, true);
                    if (handleMenu(2) > 0) {
                        // Row 0 turns mode 0 into 2 and leaves any other mode as it is; row 1
                        // forces 0. The game is then reloaded, modes are applied and the title
                        // entry follows.
                        if (menuIndex == 0) {
                            if (playMode == 0) {
                                playMode = 2;
                            }
                        } else {
                            playMode = 0;
                        }
                        loadGame(true);
                        applyPlayMode();
                        applySoundMode(soundMode, false);
                        screenState = 14;
                    }
                    font.drawText(screenGraphics, getEntry(0), 64, 32, 17);
                    int rowY = 64;
                    int item = 0;
                    while (item < 2) {
                        if (item == menuIndex) {
                            // The marker bobs up to three pixels. For example, blinkCounter 6
                            // gives (6 & 7) >> 1 = 3, so x is 37.
                            font.drawChar(screenGraphics, '>', 34 + ((blinkCounter & 7) >> 1), rowY, 20);
                        }
                        font.drawText(screenGraphics, getEntry(14 + item), 64, rowY, 17);
                        item++;
                        rowY += lineHeight;
                    }
                    break done;
                }
                // Splash text, shown until the deadline passes.
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 128, 128);
                screenGraphics.fillRect(0, 0, 128, 128);
                font.drawTextWrapped(screenGraphics, getEntry(1), 64, 64, 3, 108, 0, -1);
                // Compares against the absolute time set in state 8, then moves on to the choice
                // screen (state 12).
                if (deadline < System.currentTimeMillis()) {
                    screenState = 12;
                }
                break done;
            }
            // Fade-in over eight steps.
            fadeIn(step++);
            if (showBackdrop) {
                screenGraphics.drawImage(backBuffer, 0, 0, 20);
            }
            drawProgress(64, 96, step, 8);
            if (step == 8) {
                if (screenState == 6) {
                    screenState = 8;
                } else {
                    screenState = 16;
                    playTrack(0, 1);
                }
            }
        }
        // firstFrame is cleared once per frame and the queued state is applied last. A state
        // queued elsewhere therefore wins over the one set during this frame.
        firstFrame = false;
        if (nextScreenState >= 0) {
            screenState = nextScreenState;
            nextScreenState = -1;
        }
    }

    /**
     * Switches the cursor mode. Mode 0 resets actors[5] to mode 1. Mode 19 frees the command
     * unit's links and tile and moves it to state 93, and the check against 93 keeps a repeat call
     * from clearing them twice. The cursor sprite is reset on every call.
     */
    static final void setInteractMode(int mode) {
        cursorMode = mode;
        if (cursorMode == 0 && actors[5] != null) {
            actors[5].mode = 1;
        } else if (cursorMode == 19 && commandUnit != null && commandUnit.state != 93) {
            for (int i = 0; i < 2; i++) {
                BattleUnit.clearLink(i, commandUnit.kind);
            }
            // Positions are divided by 2048 to get tiles. For example, posX 20480 and posY 40960
            // give column 10 and row 20, so the index is 20 × mapWidth + 10.
            int tile = (commandUnit.posY / 8 >> 8) * mapWidth + (commandUnit.posX / 8 >> 8);
            tileMap[tile] = -1;
            commandUnit.setState(93);
        }
        if (cursorActor != null) {
            cursorActor.sprite = sprites[7];
        }
    }

    // Index of the first pressed key in priority order, or -1 when none is pressed.
    private static int pressedKeyIndex() {
        // Bits map to 1, 2, 4, 8, 0x80, 0x200, 0x100 and 0x40 in that priority. For example,
        // keyState 0x300 returns 5 because 0x200 is tested before 0x100.
        int index = -1;
        if ((keyState & 1) != 0) {
            index = 0;
        } else if ((keyState & 2) != 0) {
            index = 1;
        } else if ((keyState & 4) != 0) {
            index = 2;
        } else if ((keyState & 8) != 0) {
            index = 3;
        } else if ((keyState & 0x80) != 0) {
            index = 4;
        } else if ((keyState & 0x200) != 0) {
            index = 5;
        } else if ((keyState & 0x100) != 0) {
            index = 6;
        } else if ((keyState & 0x40) != 0) {
            index = 7;
        }
        return index;
    }

    /**
     * Repaints the cached backdrop only when bit 0 of dirtyFlags is set: the fill, string entry 25
     * anchored near the bottom and the logo frame. It then clears the bit so later frames reuse
     * the image.
     */
    private static void drawBackdrop() {
        if ((dirtyFlags & 1) != 0) {
            backGraphics.setColor(14284799);
            backGraphics.fillRect(0, 0, 128, 128);
            backGraphics.setColor(8185087);
            backGraphics.fillRect(0, 0, 128, 0);
            font.style = 2;
            font.drawText(backGraphics, getEntry(25), 64, 126, 33);
            logoSprite.drawFrame(backGraphics, 0, 64, 2, 0, 0, 0);
            dirtyFlags &= ~1;
        }
    }

    /**
     * The backdrop is brought up to date first, so the blit never shows a stale image after
     * dirtyFlags bit 0 is set.
     */
    private static void paintFrame(Graphics graphics) {
        drawBackdrop();
        graphics.drawImage(backBuffer, 0, 0, 0);
    }
}
