/*
 * Runs the whole game one frame at a time through a single state machine in updateState. Each case
 * either handles its frame and jumps to the common tail, or prepares a screen and jumps to a
 * labelled block whose code below the switch draws that screen and reads its input. Many screens
 * come in pairs: a setup state that runs once, then a state that runs every frame. All data lives
 * in static fields shared with the helpers the method calls: petRecords holds the per-pet bytes,
 * actors the live objects, keys the input, and frameDelta the elapsed time. At the end of each
 * frame a pendingState set during that frame replaces state.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Every field and the shown method are static, so all screens share one copy of the game data even
 * though this is a GameCanvas and a Runnable; updateState reads keys and frameDelta as they stand
 * when it is called.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Cleared every frame in interaction mode 0 before the cursor is handled, so a value left from
     * an earlier frame is not carried into handleCursor.
     */
    static boolean itemHighlighted;
    /**
     * Set to 6 by queued event 13 together with that pet's presence byte; the shown code does not
     * read it.
     */
    public static int focusPetIndex;
    /**
     * Holds -1 until a held pet is confirmed with key 5 in interaction mode 0; it then gets
     * heldPet.id just before openMenu(7) is called.
     */
    public static int chosenPetId = -1;
    // seven pets, 14 bytes each
    static byte[] petRecords = new byte[98];
    static byte[] miscData;
    static byte[] eventData;
    /**
     * Index, from 8 to 16, of the unlock whose notice is shown after a location loads; its
     * unlockStates entry is set to 3 at that moment.
     */
    static int activeUnlock;
    /**
     * Values used here: 0, 2 (set by arrival rules and waiting for a notice), 3 (being announced)
     * and 4 (queued behind the announced one). Entries 20, 21 and 22 are set on the first visit to
     * locations 3, 1 and 2 with a pet present. The data reset replaces the whole array with a
     * fresh zeroed one.
     */
    static byte[] unlockStates = new byte[24];
    /**
     * Bit n is set when object id 15 + n is placed in mode 20, so ids 15 to 21 use bits 0 to 6;
     * for example id 17 sets bit 2, value 4. The data reset clears it.
     */
    static int collectedMask;
    static boolean introSeen;
    /**
     * The hint code tests bit 0 (hint 408 while clear), bit 1 (hint 409 while clear) and the mask
     * 0xb, which means bits 0, 1 and 3 together; the value 11 means all three are set.
     */
    static byte tutorialBits = 0;
    /**
     * Counts frames, not milliseconds: it drops by one per frame in the idle block and is reloaded
     * with 720 after each hint.
     */
    static int hintTimer;
    static int loadProgress;
    static int lineHeight;
    static int scrollOffset;
    /**
     * Starts with every bit below the sign bit set, so any bit tested on the first frame is
     * already on; the code here only ORs in 1, 2, 3 and 0x10.
     */
    static int redrawMask = Integer.MAX_VALUE;
    static boolean cursorMoved;
    static int cursorIndex;
    /**
     * Taken from actors[hoverPet] by key 11 in mode 0. It is released by entries 1 to 4 or 7 to 10
     * of keys equal to 1, or when key 5 opens menu 7 for it.
     */
    static Actor heldPet;
    static boolean menuRequested;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis, stamped whenever menuRequested is
     * raised, both when switching to another held pet and on key 12.
     */
    static long menuRequestTime;
    static AnimSprite cursorSprite;
    static AnimSprite pointerSprite;
    /**
     * Starts at 12800, and the data reset in the confirm screen sets it back to the same value.
     */
    static int money = 12800;
    static int dayCount;
    static int daysPlayed;
    static byte[] roomData;
    static short[] roomLayout;
    /**
     * Starts true. It is raised again before storeProgress in state 33, after pets are renamed on
     * a chapter load, and by the data reset.
     */
    static boolean saveDirty = true;
    static int[] spawnPoints = {22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512, 27648, 512,
            7680};
    static int menuIndex;
    static boolean paused;
    static int menuTop;
    static int musicTrack;
    static int textSpeed;
    /**
     * Same length, 56, as actors.
     */
    static int[] actorStates = new int[56];
    static Actor activePet;
    static int viewX = 0;
    static int viewY = 0;
    static int viewWidth;
    static int viewHeight;
    static boolean vibrationOn;
    static int[] itemCounts = new int[45];
    /**
     * Slots 0 to 6 line up with the seven petRecords entries, slot n using bytes n * 14 onward.
     * Other fixed slots used here are 11, whose position is the point where pets and objects are
     * placed, and 39 and 25, which events 0 and 1 focus on.
     */
    static Actor[] actors = new Actor[56];
    /**
     * Milliseconds left until the next once-per-second pet tick. frameDelta is subtracted each
     * frame and 1000 is added when it reaches zero, so any overshoot carries into the next second.
     */
    static int secondTimer;
    /**
     * -1 means nothing is pending. Any other value replaces state in the tail of updateState,
     * after the frame's own transitions, so it wins over them.
     */
    static int pendingState = -1;
    /**
     * The screen selector that updateState switches on. The -1 set by state 51 matches no case and
     * only reaches the default branch.
     */
    static int state;
    static boolean stateChanged;
    static boolean showSplash = true;
    static boolean dialogOpen;
    static int shopKey;
    /**
     * Has two meanings. In state 9 it is an absolute System.currentTimeMillis deadline, now plus
     * 3000. In state 60 it is a 2500 countdown that frameDelta is subtracted from every frame.
     */
    static long stateTimer;
    /**
     * Drives three step-by-step loaders: the splash steps in states 6 and 7 (up to 8), the startup
     * steps in state 60, and the location steps in state 35 (up to 14). Each state that enters a
     * loader resets it first, to 0 or to -1.
     */
    static int loadStep;
    static int pressedKeys;
    /**
     * Grows by fadeStep on every location loading step in state 35; states 31 and 32 reset it to 0
     * with a step of 256.
     */
    static int fadeLevel;
    static int fadeStep;
    /**
     * 134 slots are allocated in startup step 1. Slot 60 is filled by loadGlyphs(60) for the help
     * screens and set back to null when they are left, except when returning to state 43.
     */
    static BitmapFont[] fonts;
    static byte[][] textBuffers = new byte[3][];
    static int mapWidth;
    static byte[] imageFlags;
    static Image splashImage;
    static Graphics splashGraphics;
    static int menuCount;
    static int selectedRow;
    static int interactionMode;
    static int menuSelection;
    static int selectedColumn;
    static boolean firstRun;
    static BitmapFont font;
    static int volume;
    static boolean resumeAvailable;
    static AnimSprite targetMarker;
    /**
     * Frames left until the target marker's animation 0 is set again; it is reloaded with 32
     * whenever the cursor moves in mode 20.
     */
    static int markerTimer;
    static Actor targetObject;
    /**
     * Bitmask; 0x7f raises its low seven bits at once.
     */
    static int hudDirty;
    /**
     * Index into actors, or negative when nothing is under the cursor; key 11 picks up a pet only
     * when it is 0 or more.
     */
    static int hoverPet;
    static int eventMask;
    /**
     * Bit n queues event n. The bits are cleared one at a time as currentEvent moves past each
     * event it has handled.
     */
    static int pendingEvents;
    /**
     * -1 before the first queued event is taken and again once the queue is empty; otherwise, the
     * bit number of the event being handled.
     */
    static int currentEvent = -1;
    /**
     * Four bytes that the data reset sets to 5, 0, 0 and 0.
     */
    static byte[] settings = new byte[4];
    static int[] statistics = new int[48];
    static int dialogId;
    static int promptType;
    static int menuKey;
    static int itemIndex;
    static int itemCount;
    static int reminderText;
    /**
     * Frames until reminderSpeaker says reminderText. It counts only while canAct holds and is
     * reloaded with 320 after each reminder, so the reminder repeats until something sets it to 0.
     */
    static int reminderTimer;
    static int reminderSpeaker;
    static byte[] nameData;
    static int shopIndex;
    /**
     * -1 is needed for the one-second tick and the timers. Any other value lets input run even
     * while a dialog id is set, and a value at or below 0 lets queued events start.
     */
    static int cutsceneStep;
    static int transitionTimer;
    static int storyStep;
    static int savedStoryStep;
    /**
     * Where a new game from state 31 starts while chapter is at most 1; -1 keeps the current
     * location. The chapter ending at story step 136 sets it to 1.
     */
    static int nextLocation = 0;
    /**
     * 0 lets the idle and hint logic run. 1 makes runOutro run on frames when the player can act.
     * 3 is set when every present pet is in actor state 177.
     */
    static int outroPhase;
    static int outroTimer;
    /**
     * Frames until the chapter-ending dialog, armed to 720 * getIdleFactor() while the tutorial is
     * unfinished. The ending fires only on the frame the value becomes exactly 0; later decrements
     * go negative, so it fires once per arming.
     */
    static int endingCountdown;
    static boolean introHintPending;
    static boolean idleHintPending;
    static boolean inGame;
    static int eventDelay;
    static int storyDelay;
    static short[] menuLayout;
    static byte[] menuData;
    static AnimSprite effectSprite;
    static Actor followTarget;
    static int shopPage;
    static int shopSelection;
    static int shopScroll;
    static int markerX;
    static int markerY;
    static int[] itemPrices;
    /**
     * The hint code scans its first 30 entries for the value 91.
     */
    static int[] inventory;
    static int[] shopStock;
    /**
     * One type per map tile, indexed row * mapWidth + column; tiles of type 4 accept only objects
     * whose typeFlags has 0x400.
     */
    static byte[] tileTypes;
    /**
     * One pet id per map tile, negative for no owner; mode 19 refuses to drop a pet on a tile
     * owned by a different pet.
     */
    static byte[] tileOwners;
    static int inventoryPage;
    static int inventorySelection;
    static AnimSprite highlightSprite;
    static boolean locationChangeRequested;
    static int location;
    static int targetLocation;
    static int previousLocation;
    static int messageTimer;
    static int locationMusic;
    /**
     * A nonzero entry 2 turns on the per-frame update of every present pet in state 36.
     */
    static byte[] options;
    /**
     * Falls back to actors[0] on the first frame of interaction mode 2 if nothing has set it.
     */
    static Actor walkingPet;
    static int tutorialStage;
    static int sleepTimer;
    static int weatherType;
    static int cameraX;
    static int cameraY;
    static int cameraTarget;
    static int scrollSpeed;
    static byte[] fontData;
    /**
     * Raised again whenever startMusic(0) did not leave sound 0 playing, so the title, menu and
     * help screens keep retrying each frame.
     */
    static boolean musicPending;
    static short[][] petTraits;
    static short[] itemIds;
    static int[][] roomBounds;
    static int[][] pathNodes;
    static int pathLength;
    static int pathIndex;
    static int popupId;
    static Graphics screenGraphics;
    static long lastFrameTime;
    /**
     * One byte per key. The code here acts on negative entries and, for entries 1 to 4 and 7 to
     * 10, on the value 1. It zeroes keys[5] and keys[15] after use so later checks in the same
     * frame do not see them again.
     */
    static byte[] keys;
    static int frameCount;
    /**
     * Treated as the milliseconds elapsed per frame: it is subtracted from secondTimer,
     * Actor.clock and the startup countdown.
     */
    static long frameDelta;
    static int selectedSlot;
    static byte[] dialogData;
    static int chapter;
    /**
     * Story step used for chapter n, read as chapterSteps[n - 1]; for example chapter 3 reads
     * chapterSteps[2].
     */
    static int[] chapterSteps;
    static int pendingEventId;
    static boolean eventPrompted;
    static short[] dialogIndex;
    static byte[] saveHeader;
    static int bonusPoints;
    static boolean shopOpen;
    static int idleTicks;
    private static String resourcePath;
    static int currentTrack;
    private static Hashtable imageCache;
    private static Player[] players;

    /**
     * Advances and draws one frame for the current state. The nested labelled blocks are exit
     * targets: a case that breaks to a label lands on the code written just after that label's
     * closing brace. Each screen's per-frame code therefore sits below the switch in reverse
     * nesting order, and a plain break from the switch reaches the help-screen code. Breaking to
     * stateDone skips all of these and runs only the tail that clears stateChanged and applies
     * pendingState; an early return skips that tail as well.
     */
    private static void updateState() {
        stateDone: {
            splash: {
                notice: {
                    soundPrompt: {
                        title: {
                            mainMenu: {
                                confirm: {
                                    optionsMenu: {
                                        // Setup cases either fall through into their running state
                                        // (27, 49 and 59) or break to their label, so a screen
                                        // starts drawing on the same frame its setup runs.
                                        switch (state) {
                                            case 5:
                                                // Leaving a game: frees the menu data, stops sounds
                                                // and saves with syncSave(true), then blanks the
                                                // full 176 by 220 area and reloads through the
                                                // splash loader in state 7 from step 0. Location -1
                                                // leaves no location current until one is entered
                                                // again.
                                                redrawMask |= 1;
                                                if (state == 5) {
                                                    menuData = null;
                                                    menuLayout = null;
                                                    unloadMenu();
                                                    stopSounds();
                                                    syncSave(true);
                                                    location = -1;
                                                }
                                                // State 31 sets this back to false.
                                                inGame = true;
                                                screenGraphics.setClip(0, 0, 176, 220);
                                                screenGraphics.setColor(0);
                                                screenGraphics.fillRect(0, 0, 176, 220);
                                                state = 7;
                                                loadStep = 0;
                                                break splash;
                                            // States 6 and 7 share the splash loader; only what
                                            // happens at step 8 differs.
                                            case 6:
                                            case 7:
                                                break splash;
                                            // Sets up the notice: fixes the font style, clears
                                            // input and sets a deadline 3000 ms from now, which
                                            // the notice code compares against the clock.
                                            case 8:
                                                font.style = 1;
                                                clearKeys();
                                                state = 9;
                                                stateTimer = System.currentTimeMillis() + 3000L;
                                                break notice;
                                            case 9:
                                                break notice;
                                            // Setup for the sound prompt, with row 1 preselected;
                                            // confirming row 1 sets volume to 0.
                                            case 12:
                                                menuSelection = 1;
                                                font.style = 1;
                                                clearKeys();
                                                state = 13;
                                                break soundPrompt;
                                            case 13:
                                                break soundPrompt;
                                            // Setup for the title: sound 0 starts through
                                            // playSound before the keys are cleared.
                                            case 14:
                                                font.style = 1;
                                                playSound(0, 0, 1, 100, 0);
                                                redrawMask |= 1;
                                                clearKeys();
                                                state = 15;
                                                break title;
                                            case 15:
                                                break title;
                                            // Main menu entry, reached from the title, the help
                                            // screens, the options back key, quit cancel and the
                                            // state 7 loader. Sound 0 is started only if it is not
                                            // already playing, so music that is running is not
                                            // started again. Resource /14 is reloaded, storyStep
                                            // is restored from savedStoryStep and any reminder is
                                            // cancelled.
                                            case 16:
                                                if (!isSoundPlaying(0, true)) {
                                                    playSound(0, 0, 1, 100, 0);
                                                }
                                                loadResource("/14", 0);
                                                redrawMask |= 3;
                                                storyStep = savedStoryStep;
                                                reminderTimer = 0;
                                                menuSelection = 0;
                                                clearKeys();
                                                state = 17;
                                                break mainMenu;
                                            case 17:
                                                break mainMenu;
                                            // 18 leads to the quit confirmation (19) and 20 to the
                                            // reset confirmation (21); both share the confirm
                                            // code, which tells them apart by state.
                                            case 18:
                                            case 20:
                                                menuSelection = 0;
                                                redrawMask |= 3;
                                                clearKeys();
                                                if (state == 18) {
                                                    state = 19;
                                                    break confirm;
                                                }
                                                state = 21;
                                                break confirm;
                                            case 19:
                                            case 21:
                                                break confirm;
                                            // Setup for the options screen, starting on row 0.
                                            case 22:
                                                redrawMask |= 3;
                                                menuSelection = 0;
                                                clearKeys();
                                                state = 23;
                                                break optionsMenu;
                                            case 23:
                                                break optionsMenu;
                                            // Three help-style screens share one loader.
                                            // loadGlyphs(60) fills fonts[60] for the title line,
                                            // then 25 becomes 26, 62 becomes 63 and 64 becomes 65.
                                            // The plain break leaves the switch into the help
                                            // drawing code on this same frame.
                                            case 25:
                                            case 62:
                                            case 64:
                                                loadGlyphs(60);
                                                refreshData();
                                                if (state == 62) {
                                                    state = 63;
                                                    break;
                                                }
                                                if (state == 64) {
                                                    state = 65;
                                                    break;
                                                }
                                                state = 26;
                                                break;
                                            case 26:
                                            case 63:
                                            case 65:
                                                break;
                                            // initCredits runs once and the case falls through to
                                            // 28, so drawCredits also draws on the setup frame.
                                            case 27:
                                                initCredits();
                                                clearKeys();
                                                state = 28;
                                            case 28:
                                                drawCredits(screenGraphics);
                                                break stateDone;
                                            // 31 starts play from the main menu; 32 switches
                                            // location while playing, stopping sounds and saving
                                            // first. Both prepare the stepwise load in state 35.
                                            case 31:
                                            case 32:
                                                transitionTimer = 0;
                                                if (state == 31) {
                                                    resetRoom();
                                                    // Up to chapter 1, a new game starts at nextLocation
                                                    // unless that is -1; later chapters restore their
                                                    // saved chapter state instead.
                                                    if (chapter <= 1) {
                                                        if (nextLocation != -1) {
                                                            location = nextLocation;
                                                        }
                                                    } else {
                                                        restoreChapter();
                                                    }
                                                    inGame = false;
                                                } else if (state == 32) {
                                                    stopSounds();
                                                    syncSave(true);
                                                }
                                                // From chapter 2 on, the story step is forced to
                                                // that chapter's entry and mirrored into
                                                // savedStoryStep; for example chapter 4 uses
                                                // chapterSteps[3].
                                                if (chapter > 1) {
                                                    storyStep = chapterSteps[chapter - 1];
                                                    savedStoryStep = storyStep;
                                                }
                                                enterLocation();
                                                selectedSlot = -1;
                                                // With loadStep at -1, the first call in state 35 is
                                                // loadLocationStep(-1). popupId -1 means no popup,
                                                // which the interaction switch requires.
                                                loadStep = -1;
                                                fadeLevel = 0;
                                                fadeStep = 256;
                                                popupId = -1;
                                                state = 35;
                                                break stateDone;
                                            // Saves and returns straight to play in state 36
                                            // without the stepwise load. All seven hudDirty bits
                                            // are raised, camera and actors are reset, and the
                                            // location's entry event (1 + location) starts;
                                            // resumeControl runs when startEvent returns false.
                                            case 33:
                                                {
                                                    saveDirty = true;
                                                    storeProgress();
                                                    syncSave(true);
                                                    state = 36;
                                                    hudDirty |= 0x7f;
                                                    resetCamera();
                                                    resetActors();
                                                    if (!startEvent(1 + location, 0)) {
                                                        resumeControl();
                                                    }
                                                    setCursorMode(0);
                                                    selectedSlot = -1;
                                                    break stateDone;
                                                }
                                            case 35:
                                                // Loading waits until isFadeDone(14) is true, then
                                                // runs as many steps per frame as the time budget
                                                // allows.
                                                if (isFadeDone(14)) {
                                                    // load the location in steps for at most one second per frame
                                                    int budget = 1000;
                                                    long startTime;
                                                    // The budget is checked after each step, so every
                                                    // frame runs at least one step and a slow step can
                                                    // overrun the budget. The loop stops once loadStep
                                                    // reaches 13, so even a fast device needs a second
                                                    // frame: there the do body runs step 13, loadStep
                                                    // becomes 14, and the completion block runs.
                                                    do {
                                                        startTime = System.currentTimeMillis();
                                                        loadLocationStep(loadStep++);
                                                        fadeLevel += fadeStep;
                                                    } while ((budget = (int) (budget
                                                            - (System.currentTimeMillis() - startTime))) > 0
                                                            && loadStep < 13);
                                                    // Completion runs once, because only the call with
                                                    // step 13 brings loadStep to 14. The location's
                                                    // music starts only when locationMusic is 0 or more.
                                                    if (loadStep >= 14) {
                                                        Actor.clearAll();
                                                        state = 36;
                                                        if (locationMusic >= 0) {
                                                            playSound(0, locationMusic, 2, 100, 0);
                                                        }
                                                        // Arrival rules for each location; 4 and 5 leave
                                                        // play for the shop (66) and the ending (58).
                                                        switch (location) {
                                                            case 0:
                                                                // After restoreChapter, a chapter of 2 or more
                                                                // copies text 19 + slot into every record whose byte
                                                                // at offset 2 is 0, and from chapter 8 sets traits
                                                                // 2, 5 and 7 of every pet to 7. chapter is then set
                                                                // to 1 and progress is stored.
                                                                restoreChapter();
                                                                if (chapter > 1) {
                                                                    for (int slot = 0; slot < 7; slot++) {
                                                                        if (petRecords[slot * 14 + 2] == 0) {
                                                                            System.arraycopy(getText(19 + slot), 0, petRecords,
                                                                                    slot * 14 + 2, getText(19 + slot).length);
                                                                        }
                                                                        if (chapter >= 8) {
                                                                            petTraits[slot][2] = 7;
                                                                            petTraits[slot][5] = 7;
                                                                            petTraits[slot][7] = 7;
                                                                        }
                                                                    }
                                                                    saveDirty = true;
                                                                    storyStep = chapterSteps[chapter - 1];
                                                                    savedStoryStep = storyStep;
                                                                }
                                                                chapter = 1;
                                                                storeProgress();
                                                                break;
                                                            case 1:
                                                                // The first arrival at locations 1, 2 and 3 while
                                                                // countPetsIn reports at least one pet sets unlock
                                                                // entries 21, 22 and 20 to 2.
                                                                if (unlockStates[21] == 0 && countPetsIn(1) > 0) {
                                                                    unlockStates[21] = 2;
                                                                }
                                                                break;
                                                            case 2:
                                                                if (unlockStates[22] == 0 && countPetsIn(2) > 0) {
                                                                    unlockStates[22] = 2;
                                                                }
                                                                break;
                                                            case 3:
                                                                if (unlockStates[20] == 0 && countPetsIn(3) > 0) {
                                                                    unlockStates[20] = 2;
                                                                }
                                                                // Each present pet may get flag 0x40, depending on
                                                                // stats[0]. Above 8000 it needs randomRange(0, 100)
                                                                // below 15; at 2000 or less it always gets the flag;
                                                                // in between it needs a draw below 33. For example,
                                                                // 1500 always gets it and 5000 needs a draw under
                                                                // 33.
                                                                for (int slot = 0; slot < 7; slot++) {
                                                                    Actor pet;
                                                                    // pet is assigned inside the condition, so it is
                                                                    // read only when the slot's presence byte is
                                                                    // nonzero.
                                                                    if (petRecords[slot * 14 + 0 + 0] != 0
                                                                            && ((pet = actors[slot]).stats[0] > 8000
                                                                            ? randomRange(0, 100) < 15
                                                                            : pet.stats[0] <= 2000 || randomRange(0, 100) < 33)) {
                                                                        pet.flags |= 0x40;
                                                                    }
                                                                }
                                                                break;
                                                            case 4:
                                                                state = 66;
                                                                break;
                                                            case 5:
                                                                startEnding();
                                                                state = 58;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        // With no queued events, the location's entry event
                                                        // starts at once; otherwise the queue is left for
                                                        // state 36, and only the unlock notices are handled
                                                        // here.
                                                        placeActors();
                                                        if (pendingEvents == 0) {
                                                            if (!startEvent(1 + location, 0)) {
                                                                resumeControl();
                                                            }
                                                        } else {
                                                            // announce the first new unlock, queue the rest
                                                            int shown = 0;
                                                            // Entries 8 to 16 are scanned in order. The lowest
                                                            // one at 2 becomes 3, is announced with notice
                                                            // 234/251 and is kept in activeUnlock; every later
                                                            // one at 2 becomes 4.
                                                            for (int unlock = 8; unlock <= 16; unlock++) {
                                                                if (unlockStates[unlock] == 2) {
                                                                    if (shown != 0) {
                                                                        unlockStates[unlock] = 4;
                                                                    } else {
                                                                        shown = 1;
                                                                        showNotice(234, 251, 1, null, 0);
                                                                        activeUnlock = unlock;
                                                                        unlockStates[unlock] = 3;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // Zeroed on every frame in which the fade is done,
                                                    // whether or not loading finished.
                                                    lastFrameTime = 0L;
                                                }
                                                break stateDone;
                                            // The play states share one handler. Several steps
                                            // check state == 36, so the other states keep drawing
                                            // the world while events, time and input advance only
                                            // in 36.
                                            case 36:
                                            case 37:
                                            case 38:
                                            case 39:
                                            case 41:
                                            case 55:
                                                {
                                                    // Queued events start only in state 36 with no
                                                    // transition or cutscene running. Each pass clears
                                                    // the bit of the event just handled and scans up to
                                                    // the next set bit. For example, with pendingEvents
                                                    // 0b1010 and currentEvent -1 the scan lands on 1; on
                                                    // the next pass bit 1 is cleared and the scan lands
                                                    // on 3.
                                                    if (pendingEvents != 0 && transitionTimer <= 0 && cutsceneStep <= 0 && state == 36) {
                                                        if (currentEvent == -1) {
                                                            currentEvent = 0;
                                                        } else {
                                                            pendingEvents &= ~(1 << currentEvent);
                                                            currentEvent++;
                                                        }
                                                        if (pendingEvents != 0) {
                                                            while ((pendingEvents & 1 << currentEvent) == 0) {
                                                                currentEvent++;
                                                            }
                                                            Actor pet = null;
                                                            int dialogText = -1;
                                                            switch (currentEvent) {
                                                                case 0:
                                                                    pet = actors[39];
                                                                    dialogText = 348;
                                                                    break;
                                                                case 1:
                                                                    pet = actors[25];
                                                                    dialogText = 350;
                                                                    break;
                                                                // Event 13 sets byte 84, the first byte of pet slot
                                                                // 6 (6 * 14), and opens dialog 18/27. The gathering
                                                                // step below is skipped when that actor's id is 6.
                                                                case 13:
                                                                    petRecords[84] = 1;
                                                                    pet = actors[6];
                                                                    focusPetIndex = 6;
                                                                    showDialog(8, 18, 27, 5, 1, 1, null, -1);
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                            // Actor 11 moves to the focus actor. When the focus
                                                            // is a pet (id below 7), every other present pet at
                                                            // this location is pointed at it with action 163,
                                                            // and the focus pet takes action 160.
                                                            if (pet != null && pet.id != 6) {
                                                                actors[11].posX = pet.posX;
                                                                actors[11].posY = pet.posY;
                                                                if (pet.id < 7) {
                                                                    for (int slot = 0; slot < 7; slot++) {
                                                                        if (petRecords[slot * 14 + 0 + 0] != 0 && slot != pet.id
                                                                                && petRecords[slot * 14 + 0 + 1] == location) {
                                                                            actors[slot].target = pet;
                                                                            actors[slot].setAction(163);
                                                                        }
                                                                    }
                                                                    pet.setAction(160);
                                                                }
                                                            }
                                                            // Events 0 and 1 also open their dialog text, 348 or
                                                            // 350.
                                                            if (dialogText != -1) {
                                                                showDialog(0, dialogText, -1, 1, -1, 1, null, -1);
                                                            }
                                                        } else {
                                                            currentEvent = -1;
                                                            if (!startEvent(1 + location, 0)) {
                                                                resumeControl();
                                                            }
                                                        }
                                                    }
                                                    // Idle hints and chapter endings run only while no
                                                    // dialog, pause, outro or interaction mode is
                                                    // active.
                                                    if (!dialogOpen && !paused && outroPhase == 0 && interactionMode == 0) {
                                                        // Once isTutorialDone(false) is true, Actor.clock
                                                        // drops by frameDelta every frame. The intro hint
                                                        // 446 is shown once, which restarts the 720-frame
                                                        // hint countdown.
                                                        if (isTutorialDone(false)) {
                                                            Actor.clock -= frameDelta;
                                                            if (introHintPending) {
                                                                showDialog(0, 446, -1, 1, 10, 1, null, -1);
                                                                introHintPending = false;
                                                                hintTimer = 720;
                                                            }
                                                            // The late hints and the ending check need bits 0, 1
                                                            // and 3 of tutorialBits, or story step 136. For
                                                            // example, 0b1011 masks to 11 and passes, while
                                                            // 0b0011 masks to 3 and does not.
                                                            if ((tutorialBits & 0xb) == 11 || storyStep == 136) {
                                                                if (--hintTimer <= 0) {
                                                                    if (idleHintPending) {
                                                                        showDialog(0, 450, -1, 1, 8, 1, null, -1);
                                                                        idleHintPending = false;
                                                                    } else {
                                                                        // After the one-time idle hint has been shown, text
                                                                        // 410 appears when at least two of the first 30
                                                                        // inventory slots hold 91, unless state is 40.
                                                                        int count = 0;
                                                                        for (int slot = 0; slot < 30; slot++) {
                                                                            if (inventory[slot] == 91) {
                                                                                count++;
                                                                            }
                                                                        }
                                                                        if (count >= 2 && state != 40) {
                                                                            showDialog(0, 410, -1, 1, 8, 1, null, -1);
                                                                        }
                                                                    }
                                                                    hintTimer = 720;
                                                                }
                                                                // The outro begins once every present pet is in
                                                                // actor state 177. The countdown is zeroed so the
                                                                // decrement below yields -1 and the ending dialog
                                                                // cannot fire; outro phase 3 starts with outroTimer
                                                                // 96, the cursor is switched off and storyStep
                                                                // advances.
                                                                int allIdle = 1;
                                                                for (int slot = 0; slot < 7; slot++) {
                                                                    if (petRecords[slot * 14 + 0 + 0] != 0 && actors[slot] != null
                                                                            && actors[slot].state != 177) {
                                                                        allIdle = 0;
                                                                        break;
                                                                    }
                                                                }
                                                                if (allIdle != 0) {
                                                                    endingCountdown = 0;
                                                                    outroTimer = 96;
                                                                    outroPhase = 3;
                                                                    beginOutro();
                                                                    setCursorMode(-1);
                                                                    storyStep++;
                                                                }
                                                                // The ending fires only when the countdown reaches
                                                                // exactly 0: at home it shows text from
                                                                // randomRange(393, 396), elsewhere text 177, then
                                                                // finishChapter runs, and at step 136 the next new
                                                                // game is sent to location 1. While the countdown is
                                                                // still positive, updateOutro(false) runs every
                                                                // frame.
                                                                if (--endingCountdown == 0) {
                                                                    if (location == 0) {
                                                                        showDialog(0, randomRange(393, 396), -1, 1, -1, 1, null, -1);
                                                                    } else {
                                                                        showDialog(0, 177, -1, 1, -1, 1, null, -1);
                                                                    }
                                                                    finishChapter();
                                                                    if (storyStep == 136) {
                                                                        nextLocation = 1;
                                                                    }
                                                                    storyStep++;
                                                                } else if (endingCountdown > 0) {
                                                                    updateOutro(false);
                                                                }
                                                            } else if (--hintTimer <= 0) {
                                                                if ((tutorialBits & 1) == 0) {
                                                                    showDialog(0, 408, -1, 1, 8, 1, null, -1);
                                                                } else if ((tutorialBits & 2) == 0) {
                                                                    showDialog(0, 409, -1, 1, 8, 1, null, -1);
                                                                } else if (storyStep >= 52) {
                                                                    showDialog(0, 433, -1, 1, 8, 1, null, -1);
                                                                }
                                                                hintTimer = 720;
                                                            }
                                                        } else {
                                                            // While the tutorial is unfinished, everything is
                                                            // re-armed every frame, so the ending countdown of
                                                            // 720 * getIdleFactor() frames and both one-time
                                                            // hints start fresh on the frame it completes.
                                                            endingCountdown = 720 * getIdleFactor();
                                                            introHintPending = true;
                                                            idleHintPending = true;
                                                            hintTimer = 720;
                                                            idleTicks = 0;
                                                        }
                                                    }
                                                    // Key 14 opens the pause menu only in states 36 and
                                                    // 37, and only when not already paused.
                                                    if ((state == 36 || state == 37) && !paused && keys[14] < 0) {
                                                        openPauseMenu(true);
                                                    }
                                                    // Set only on frames where the one-second tick
                                                    // fired, so updateClock below runs on those frames
                                                    // alone.
                                                    int secondPassed = 0;
                                                    if (state == 36 && dialogId < 0 && cutsceneStep == -1 && !dialogOpen && !paused) {
                                                        // Example: secondTimer 200 and frameDelta 350 give
                                                        // -150, every present pet ticks, and adding 1000
                                                        // leaves 850, keeping the 150 ms overshoot.
                                                        secondTimer = (int) (secondTimer - frameDelta);
                                                        if (secondTimer <= 0) {
                                                            secondPassed = 1;
                                                            for (int slot = 0; slot < 7; slot++) {
                                                                if (actors[slot] != null && petRecords[slot * 14 + 0 + 0] != 0) {
                                                                    actors[slot].tick();
                                                                }
                                                            }
                                                            secondTimer += 1000;
                                                        }
                                                        if (keys[15] < 0) {
                                                            keys[15] = 0;
                                                        }
                                                        // canAct is 1 only with interaction mode 0, no busy
                                                        // actor, no active dialog and, at locations 0 to 3,
                                                        // at least one pet present. It gates the outro, the
                                                        // event delay and reminders, but not storyDelay.
                                                        int canAct;
                                                        if ((canAct = interactionMode == 0 && !Actor.isBusy() ? 1 : 0) != 0) {
                                                            if (isDialogActive()) {
                                                                canAct = 0;
                                                            } else if (location <= 3 && countPetsIn(location) == 0) {
                                                                canAct = 0;
                                                            }
                                                        }
                                                        if (canAct != 0 && outroPhase == 1) {
                                                            runOutro();
                                                        }
                                                        // eventDelay counts down only on frames where the
                                                        // player can act and no event is running; when it
                                                        // runs out, event 7 starts.
                                                        if (eventDelay > 0 && canAct != 0 && !isEventRunning()) {
                                                            eventDelay--;
                                                            if (eventDelay <= 0) {
                                                                startEvent(7, 0);
                                                            }
                                                        }
                                                        // storyDelay counts down on every frame of unblocked
                                                        // play; when it expires, event 7 starts only at
                                                        // story steps 6, 26 and 27.
                                                        if (storyDelay > 0) {
                                                            storyDelay--;
                                                            if (storyDelay <= 0) {
                                                                switch (storyStep) {
                                                                    case 6:
                                                                    case 26:
                                                                    case 27:
                                                                        {
                                                                            startEvent(7, 0);
                                                                            break;
                                                                        }
                                                                    default:
                                                                        break;
                                                                }
                                                            }
                                                        }
                                                        if (reminderTimer > 0 && canAct != 0) {
                                                            reminderTimer--;
                                                            if (reminderTimer <= 0) {
                                                                showDialog(0, reminderText, -1, 1, -1, reminderSpeaker, null, -1);
                                                                reminderTimer = 320;
                                                            }
                                                        }
                                                    }
                                                    // Input runs in state 36 when dialogId is below 0 or
                                                    // a cutscene step is set, and the game is not
                                                    // paused. The one-second block above instead needs
                                                    // dialogId below 0 and cutsceneStep at -1 together.
                                                    if (state == 36 && (dialogId < 0 || cutsceneStep != -1) && !paused) {
                                                        if (secondPassed != 0) {
                                                            updateClock();
                                                        }
                                                        // A popup (popupId 0 or more) blocks every
                                                        // interaction mode.
                                                        if (popupId < 0) {
                                                            // interactionMode selects the handler: free cursor
                                                            // (0), handleWalk (2), handleFeeding (3), waiting
                                                            // for key 5 (4), handleShop (8), handleCare (18),
                                                            // moving a pet (19), placing an object (20) and
                                                            // handleTraining (22).
                                                            switch (interactionMode) {
                                                                case 0:
                                                                    if (state == 36) {
                                                                        // Key 11 over a pet picks it up. If one was already
                                                                        // held, the open menu is closed and a menu request
                                                                        // is stamped with the current time before switching.
                                                                        // Key 12 closes the menu, stamps a request and
                                                                        // starts event 30.
                                                                        if (keys[11] < 0 && hoverPet >= 0) {
                                                                            if (heldPet != null) {
                                                                                closeMenu();
                                                                                heldPet = actors[hoverPet];
                                                                                actors[11].state = 0;
                                                                                menuRequested = true;
                                                                                menuRequestTime = System.currentTimeMillis();
                                                                            } else {
                                                                                heldPet = actors[hoverPet];
                                                                                actors[11].state = 0;
                                                                            }
                                                                        } else if (keys[12] < 0) {
                                                                            closeMenu();
                                                                            menuRequested = true;
                                                                            menuRequestTime = System.currentTimeMillis();
                                                                            startEvent(30, 0);
                                                                        } else if (heldPet != null && (keys[7] == 1
                                                                                || keys[8] == 1 || keys[9] == 1
                                                                                || keys[10] == 1 || keys[1] == 1
                                                                                || keys[2] == 1 || keys[3] == 1
                                                                                || keys[4] == 1)) {
                                                                            heldPet = null;
                                                                            actors[11].state = 2;
                                                                        }
                                                                    }
                                                                    itemHighlighted = false;
                                                                    // Without a held pet the cursor handler runs. With
                                                                    // one, key 5 opens menu 7 for it only while actor 11
                                                                    // is in state 3 or 5, and the key is zeroed so it is
                                                                    // not seen again this frame.
                                                                    if (heldPet == null) {
                                                                        handleCursor();
                                                                        break;
                                                                    }
                                                                    if (keys[5] < 0
                                                                            && (actors[11].state == 3 || actors[11].state == 5)) {
                                                                        keys[5] = 0;
                                                                        chosenPetId = heldPet.id;
                                                                        openMenu(7, -1, -1);
                                                                        heldPet = null;
                                                                    }
                                                                    break;
                                                                case 2:
                                                                    if (walkingPet == null) {
                                                                        walkingPet = actors[0];
                                                                    }
                                                                    handleWalk();
                                                                    break;
                                                                case 3:
                                                                    handleFeeding();
                                                                    break;
                                                                case 4:
                                                                    // Key 5 ends mode 4: event 18 starts, the cursor is
                                                                    // switched off and back to mode 0, and activePet is
                                                                    // deselected and cleared, so activePet must be set
                                                                    // whenever mode 4 is active.
                                                                    if (keys[5] < 0) {
                                                                        startEvent(18, 0);
                                                                        setCursorMode(-1);
                                                                        actors[11].state = 2;
                                                                        activePet.selected = false;
                                                                        activePet = null;
                                                                        setCursorMode(0);
                                                                    }
                                                                    break;
                                                                case 8:
                                                                    handleShop();
                                                                    break;
                                                                case 18:
                                                                    handleCare();
                                                                    break;
                                                                case 19:
                                                                    {
                                                                        // Moving a pet: pets 0 to 6 show their info panel,
                                                                        // text 200 + id, while the cursor moves.
                                                                        moveCursor(false);
                                                                        if (activePet.id < 7) {
                                                                            showPetInfo(200 + activePet.id);
                                                                        }
                                                                        if (keys[5] < 0) {
                                                                            // The tile comes from the fixed-point position:
                                                                            // divide by 16, then shift right by 8. For example,
                                                                            // posX 8192 gives 512 and then column 2; the row is
                                                                            // multiplied by mapWidth.
                                                                            int tile = (activePet.posY / 16 >> 8) * mapWidth
                                                                                    + (activePet.posX / 16 >> 8);
                                                                            // The drop is refused, and key 5 is left unconsumed,
                                                                            // when a different pet owns the tile, or when pet 2,
                                                                            // 4 or 5 is at its story step (82, 129 or 156)
                                                                            // without its condition (202, 204 or 205).
                                                                            if (tileOwners[tile] >= 0 && tileOwners[tile] != activePet.id || activePet.id
                                                                                    == 2 && storyStep == 82 && !actors[2].checkCondition(202)
                                                                                    || activePet.id == 4 && storyStep == 129
                                                                                    && !actors[4].checkCondition(204) || activePet.id == 5
                                                                                    && storyStep == 156 && !actors[5].checkCondition(205)) {
                                                                                break;
                                                                            }
                                                                            // Accepting stops actor 11. A pet with a next event
                                                                            // gets prompt dialog 448 first, with the event kept
                                                                            // in pendingEventId and promptType set to 1;
                                                                            // otherwise placement ends at once.
                                                                            keys[5] = 0;
                                                                            actors[11].velX = 0;
                                                                            actors[11].velY = 0;
                                                                            actors[11].halt();
                                                                            int eventId;
                                                                            if (activePet.id < 7 && (eventId = activePet.nextEventId()) >= 0) {
                                                                                pendingEventId = eventId;
                                                                                showDialog(1, 448, 14, 2, -1, 1, null, -1);
                                                                                promptType = 1;
                                                                                eventPrompted = true;
                                                                                break;
                                                                            }
                                                                            endPlacement();
                                                                        }
                                                                        break;
                                                                    }
                                                                case 20:
                                                                    {
                                                                        // Any cursor move hides the marker and reloads the
                                                                        // 32-frame timer; once the timer runs out, animation
                                                                        // 0 is set on every later frame.
                                                                        moveCursor(true);
                                                                        if (cursorMoved) {
                                                                            markerTimer = 32;
                                                                            targetMarker.setAnimation(-1);
                                                                        }
                                                                        if (markerTimer-- <= 0) {
                                                                            targetMarker.setAnimation(0);
                                                                        }
                                                                        // Key 5 accepts when canPlace allows the sprite at
                                                                        // actor 11's position, story steps 30 and 101 have
                                                                        // their conditions 200 and 203, and the tile there
                                                                        // is not type 4 unless typeFlags has 0x400. Objects
                                                                        // with flag 0x40 use sprite 1 and switch to state
                                                                        // 10; others are stamped with placeObject, using
                                                                        // sprite 0 and bits 16 to 19 of typeFlags.
                                                                        if (keys[5] < 0) {
                                                                            boolean toggle = (targetObject.typeFlags & 0x40) != 0;
                                                                            int spriteIndex = 0;
                                                                            if (toggle) {
                                                                                spriteIndex = 1;
                                                                            }
                                                                            if (canPlace(targetObject.sprites[spriteIndex], actors[11].posX, actors[11].posY,
                                                                                    (targetObject.typeFlags & 0x400) != 0)
                                                                                    && (storyStep != 30 || targetObject.checkCondition(200))
                                                                                    && (storyStep != 101 || targetObject.checkCondition(203))
                                                                                    && (tileTypes[(actors[11].posY / 16 >> 8) * mapWidth
                                                                                    + (actors[11].posX / 16 >> 8)] != 4
                                                                                    || (targetObject.typeFlags & 0x400) != 0)) {
                                                                                if (toggle) {
                                                                                    targetObject.state = 10;
                                                                                } else {
                                                                                    placeObject(targetObject.sprites[0], targetObject.posX, targetObject.posY, targetObject.typeFlags >> 16 & 0xf);
                                                                                }
                                                                                // Objects 15 to 21 record themselves in
                                                                                // collectedMask; for example id 20 sets bit 5, value
                                                                                // 32.
                                                                                if (targetObject.id >= 15 && targetObject.id <= 21) {
                                                                                    collectedMask |= 1 << targetObject.id - 15;
                                                                                }
                                                                                finishPlacement(toggle);
                                                                            }
                                                                        }
                                                                        break;
                                                                    }
                                                                case 22:
                                                                    handleTraining();
                                                                    break;
                                                                default:
                                                                    break;
                                                            }
                                                        }
                                                    }
                                                    // With option 2 on, every present pet also updates
                                                    // once per frame, in addition to the once-per-second
                                                    // tick.
                                                    if (options[2] != 0 && state == 36 && !paused) {
                                                        for (int slot = 0; slot < 7; slot++) {
                                                            if (actors[slot] != null && petRecords[slot * 14 + 0 + 0] != 0) {
                                                                actors[slot].update();
                                                            }
                                                        }
                                                    }
                                                    // The drawing order sets the layering: the room and
                                                    // actors are clipped to the band 160 high starting
                                                    // at y 28, and effects, HUD, menus, dialog, cursor,
                                                    // messages and notices then paint over them in that
                                                    // order.
                                                    updateWorld();
                                                    screenGraphics.setClip(0, 28, 176, 160);
                                                    drawRoom();
                                                    drawActors();
                                                    // The marker follows the target object's first
                                                    // sprite while that sprite animates, lowered by its
                                                    // Y offset converted to fixed point with << 8;
                                                    // otherwise it sits at markerX, markerY in the same
                                                    // units. The clip goes back to the full screen
                                                    // afterwards.
                                                    if (targetMarker.animId != -1) {
                                                        screenGraphics.setClip(0, 28, 176, 160);
                                                        if (targetObject != null && targetObject.sprites[0].animId != -1) {
                                                            targetMarker.x = targetObject.sprites[0].x;
                                                            targetMarker.y = targetObject.sprites[0].y + (targetObject.sprites[0].getOffsetY(true) << 8);
                                                        } else {
                                                            targetMarker.x = markerX << 8;
                                                            targetMarker.y = markerY << 8;
                                                        }
                                                        targetMarker.paint(screenGraphics);
                                                        targetMarker.advanceFrame();
                                                        screenGraphics.setClip(0, 0, 176, 220);
                                                    }
                                                    drawEffects();
                                                    drawHud();
                                                    drawBubbles();
                                                    drawMenus();
                                                    drawDialog();
                                                    drawPopups();
                                                    drawCursor();
                                                    drawTutorial();
                                                    drawMessages();
                                                    drawNotices();
                                                    // A location change is applied after drawing:
                                                    // previousLocation keeps the old location, and state
                                                    // 32 saves and reloads on the next call.
                                                    if (locationChangeRequested) {
                                                        previousLocation = location;
                                                        location = targetLocation;
                                                        state = 32;
                                                    }
                                                    updateMusic();
                                                    break stateDone;
                                                }
                                            // The pause menu runs its own update and drawing.
                                            case 40:
                                                updatePauseMenu();
                                                break stateDone;
                                            // Shop menus update only when their key field equals
                                            // 67.
                                            case 42:
                                                if (menuKey == 67) {
                                                    updateShopMenu();
                                                }
                                                break stateDone;
                                            case 43:
                                            case 44:
                                                if (shopKey == 67) {
                                                    updateShopMenu();
                                                }
                                                break stateDone;
                                            // Shown after the data reset: the title is drawn once
                                            // behind a panel holding text 24, and the case falls
                                            // through, so the panel also draws on this frame.
                                            case 49:
                                                redrawMask |= 1;
                                                drawTitle(screenGraphics);
                                                menuSelection = 0;
                                                clearKeys();
                                                font.style = 2;
                                                messageTimer = 32;
                                                state = 50;
                                            case 50:
                                                {
                                                    drawPanel(12, 90, 152, 57);
                                                    font.drawText(screenGraphics, getText(24), 88, 118, 3);
                                                    messageTimer--;
                                                    // The panel stays until key 5 or until messageTimer,
                                                    // started at 32, reaches 0; the options screen (22)
                                                    // then returns.
                                                    if (keys[5] >= 0 && messageTimer != 0) {
                                                        break stateDone;
                                                    }
                                                    menuSelection = 0;
                                                    state = 22;
                                                    break stateDone;
                                                }
                                            // Quit: sounds stop and state -1 matches no case.
                                            case 51:
                                                stopSounds();
                                                state = -1;
                                                break stateDone;
                                            case 58:
                                                updateEnding();
                                                break stateDone;
                                            // Startup: the splash buffer is filled black, loadStep
                                            // -1 makes the first frame only advance, and a 2500 ms
                                            // minimum display time starts before the case falls
                                            // through into 60.
                                            case 59:
                                                clearKeys();
                                                splashGraphics.setColor(0);
                                                splashGraphics.fillRect(0, 0, 176, 220);
                                                loadStep = -1;
                                                stateTimer = 2500L;
                                                state = 60;
                                            case 60:
                                                // Startup work, one step per frame: 0 draws the
                                                // logo, 1 allocates the font and image arrays, 2
                                                // reads the data tables, and 3 loads the save.
                                                switch (loadStep) {
                                                    case 0:
                                                        drawLogo("/4", 0, 0, 88, 110);
                                                        break;
                                                    case 1:
                                                        fonts = new BitmapFont[134];
                                                        imageFlags = new byte[168];
                                                        break;
                                                    case 2:
                                                        {
                                                            // Every table comes from resource /20, which
                                                            // openResource must open before any read;
                                                            // refreshData runs only after all of them are set.
                                                            openResource("/20");
                                                            readShortTable(1);
                                                            fontData = readBytes(2);
                                                            readShortTable(7);
                                                            roomData = readBytes(8);
                                                            roomLayout = readShorts(9);
                                                            Actor.needData = readBytes(11);
                                                            petTraits = readShortTable(10);
                                                            dialogData = readBytes(17);
                                                            dialogIndex = readShorts(19);
                                                            chapterSteps = readInts(18);
                                                            miscData = readBytes(20);
                                                            Actor.moodData = readBytes(21);
                                                            Actor.animData = readBytes(15);
                                                            Actor.soundData = readBytes(16);
                                                            Actor.reactionData = readBytes(13);
                                                            Actor.speechData = readBytes(14);
                                                            refreshData();
                                                            break;
                                                        }
                                                    case 3:
                                                        // When syncSave(false) fails, defaults are set: the
                                                        // byte at offset 2 of every record is cleared, story
                                                        // step 0, volume 2 applied, no resume, and firstRun
                                                        // set.
                                                        if (!syncSave(false)) {
                                                            for (int slot = 0; slot < 7; slot++) {
                                                                petRecords[slot * 14 + 2] = 0;
                                                            }
                                                            storyStep = 0;
                                                            savedStoryStep = storyStep;
                                                            volume = 2;
                                                            resumeAvailable = false;
                                                            firstRun = true;
                                                            applyVolume();
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                loadStep++;
                                                stateTimer -= frameDelta;
                                                // Leaving needs both the 2500 ms countdown spent and
                                                // loadStep at 5. loadStep runs -1, 0, 1, 2, 3 and 4
                                                // over six frames and reaches 5 after the sixth, so
                                                // this screen lasts at least six frames and 2.5
                                                // seconds; state 6 then runs its splash steps from
                                                // 0.
                                                if (stateTimer <= 0L && loadStep >= 5) {
                                                    loadStep = 0;
                                                    state = 6;
                                                }
                                                // The splash image is drawn at the origin with
                                                // anchor 20, top-left in Graphics terms, on every
                                                // startup frame.
                                                screenGraphics.drawImage(splashImage, 0, 0, 20);
                                                break stateDone;
                                            // Messages and dialog draw only once isResumeReady is
                                            // true.
                                            case 61:
                                                if (isResumeReady()) {
                                                    drawMessages();
                                                    drawDialog();
                                                }
                                                break stateDone;
                                            // Shop flow: 66 opens the shop and 67 runs it until
                                            // isShopActive is false. 68 and 69 open and close page
                                            // 0, moving to and from state 43. 70 closes the shop
                                            // and returns to location 0 through state 32.
                                            case 66:
                                                openShop();
                                                state = 67;
                                                break stateDone;
                                            case 67:
                                                if (!isShopActive()) {
                                                    state = 70;
                                                    break stateDone;
                                                }
                                                updateShopMenu();
                                                break stateDone;
                                            case 68:
                                                openShopPage(0);
                                                shopOpen = true;
                                                state = 43;
                                                break stateDone;
                                            case 69:
                                                closeShopPage(0);
                                                shopOpen = false;
                                                state = 67;
                                                break stateDone;
                                            case 70:
                                                closeShop();
                                                previousLocation = location;
                                                location = 0;
                                                state = 32;
                                                break stateDone;
                                            default:
                                                break stateDone;
                                        }
                                        // help screens
                                        if (state == 26 && musicPending) {
                                            startMusic(0);
                                            musicPending = false;
                                            if (!isSoundPlaying(0, true)) {
                                                musicPending = true;
                                            }
                                        }
                                        // Key 14 leaves: 63 returns to state 38 and releases
                                        // fonts[60]; 65 returns to 43 and keeps it; 26 releases it
                                        // and returns to the main menu. These returns skip the
                                        // tail, so a pendingState is applied one call later.
                                        if (keys[14] < 0) {
                                            if (state == 63) {
                                                fonts[60] = null;
                                                redrawMask |= 0x10;
                                                hudDirty |= 0x7f;
                                                state = 38;
                                                return;
                                            }
                                            if (state == 65) {
                                                redrawMask |= 0x10;
                                                hudDirty |= 0x7f;
                                                state = 43;
                                                return;
                                            }
                                            fonts[60] = null;
                                            redrawMask |= 3;
                                            state = 16;
                                            return;
                                        }
                                        // The background is redrawn in full every frame: the whole
                                        // screen, then a top band 23 high and a bottom band 15
                                        // high in a second colour, then the inner panel from (5,
                                        // 29).
                                        screenGraphics.setColor(7053351);
                                        screenGraphics.fillRect(0, 0, 176, 220);
                                        screenGraphics.setColor(3421252);
                                        screenGraphics.fillRect(0, 0, 176, 23);
                                        screenGraphics.fillRect(0, 205, 176, 15);
                                        screenGraphics.setColor(8897847);
                                        screenGraphics.fillRect(5, 29, 166, 170);
                                        int lineY = 34;
                                        int textId;
                                        int lastTextId;
                                        int softkeys;
                                        // State 26 uses title 37, entries 38 to 56 and softkey set
                                        // 34; states 63 and 65 use title 89, entries 90 to 108 and
                                        // set 48.
                                        if (state == 26) {
                                            textId = 37;
                                            lastTextId = 56;
                                            softkeys = 34;
                                        } else {
                                            textId = 89;
                                            lastTextId = 108;
                                            softkeys = 48;
                                        }
                                        screenGraphics.setClip(0, 0, 176, 220);
                                        fonts[60].drawText(screenGraphics, getText(textId++), 88, 11, 3);
                                        // Entries after the title come in pairs: a label at x 15
                                        // and its value drawn against x 161. The last entry is a
                                        // paragraph wrapped to width 146. textId grows by 2 per
                                        // row, so the number of entries between title and last
                                        // must be even: 38 to 55 gives nine rows and lands exactly
                                        // on 56.
                                        while (textId <= lastTextId) {
                                            if (textId == lastTextId) {
                                                font.style = 2;
                                                lineY += 14 * (font.drawWrapped(screenGraphics, getText(textId++), 15, lineY, 20, 146, 0, -1) - 1);
                                            } else {
                                                font.style = 2;
                                                font.drawText(screenGraphics, getText(textId + 1), 161, lineY, 24);
                                                font.style = 1;
                                                // A label too long for width 100 wraps. drawWrapped
                                                // returns its line count, so each extra line adds
                                                // 14; a two-line label moves lineY by 14 here, plus
                                                // the usual 14 below.
                                                if (font.countLines(getText(textId), 100, 0, -1) > 1) {
                                                    lineY += 14 * (font.drawWrapped(screenGraphics, getText(textId++), 15, lineY, 20, 100, 0, -1) - 1);
                                                } else {
                                                    font.drawText(screenGraphics, getText(textId++), 15, lineY, 20);
                                                }
                                                textId++;
                                            }
                                            lineY += 14;
                                        }
                                        font.style = 1;
                                        drawSoftkeys(-1, softkeys);
                                        break stateDone;
                                    }
                                    // options menu
                                    int choice;
                                    // A positive readMenuInput(2) result is treated as confirm, a
                                    // negative one as back, and 0 as nothing, while left and right
                                    // (keys 3 and 4) also act. Back saves and returns to the main
                                    // menu.
                                    if ((choice = readMenuInput(2)) <= 0 && keys[3] >= 0 && keys[4] >= 0) {
                                        if (choice < 0) {
                                            syncSave(true);
                                            state = 16;
                                        }
                                    } else {
                                        redrawMask |= 2;
                                        switch (menuSelection) {
                                            // Row 0 is volume: left sets 0, right sets 2, and the
                                            // current track restarts only if the value changed.
                                            case 0:
                                                {
                                                    int oldVolume = volume;
                                                    if (keys[3] < 0) {
                                                        volume = 0;
                                                    } else if (keys[4] < 0) {
                                                        volume = 2;
                                                    }
                                                    applyVolume();
                                                    if (oldVolume != volume) {
                                                        playTrack(currentTrack, true);
                                                    }
                                                    break;
                                                }
                                            // Row 1 opens the reset confirmation (20) only on
                                            // confirm, not on left or right.
                                            case 1:
                                                if (choice == 1) {
                                                    state = 20;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    drawMenu(1);
                                    break stateDone;
                                }
                                // quit and reset confirmations
                                int choice;
                                // In the reset confirmation (21), row 1 wipes all progress; any
                                // other row goes back to options.
                                if ((choice = readMenuInput(2)) > 0) {
                                    if (state != 19) {
                                        if (menuSelection == 1) {
                                            // The record store is deleted, progress fields,
                                            // unlocks, statistics and pet presence bytes are
                                            // cleared, and pet traits are reloaded from /20. If
                                            // any of this throws, the remaining in-memory reset
                                            // below still runs; a failed delete is ignored.
                                            try {
                                                try {
                                                    RecordStore.deleteRecordStore("Petz");
                                                } catch (Exception ex) {}
                                                storyStep = 0;
                                                savedStoryStep = 0;
                                                nextLocation = -1;
                                                eventMask = 0;
                                                pendingEvents = 0;
                                                saveHeader = new byte[3];
                                                unlockStates = new byte[24];
                                                statistics = new int[48];
                                                collectedMask = 0;
                                                bonusPoints = 0;
                                                daysPlayed = 0;
                                                saveDirty = true;
                                                for (int slot = 0; slot < 7; slot++) {
                                                    petRecords[slot * 14 + 0 + 0] = 0;
                                                }
                                                openResource("/20");
                                                petTraits = readShortTable(10);
                                                refreshData();
                                            } catch (Exception ex) {}
                                            // The in-memory reset runs either way. It resets actor
                                            // states, sets volume 0 and restarts the track, sets
                                            // settings to 5, 0, 0, 0, zeroes all pet relations
                                            // except pet 3 toward 1, 2 and 0 at -128, restores
                                            // money to 12800 and clears bytes 2 to 6 of every
                                            // record. The result is saved, and state 49 follows.
                                            for (int slot = 0; slot < 7; slot++) {
                                                if (actors[slot] != null) {
                                                    actors[slot].resetState();
                                                }
                                            }
                                            savedStoryStep = 0;
                                            storyStep = savedStoryStep;
                                            reminderTimer = 0;
                                            volume = 0;
                                            applyVolume();
                                            playTrack(currentTrack, true);
                                            resumeAvailable = false;
                                            settings[0] = 5;
                                            settings[1] = 0;
                                            settings[2] = 0;
                                            settings[3] = 0;
                                            for (int slot = 0; slot < 7; slot++) {
                                                for (int other = 0; other < 7; other++) {
                                                    Actor.setRelation(slot, other, (byte) 0);
                                                }
                                            }
                                            Actor.setRelation(3, 1, (byte) -128);
                                            Actor.setRelation(3, 2, (byte) -128);
                                            Actor.setRelation(3, 0, (byte) -128);
                                            money = 12800;
                                            for (int slot = 0; slot < 7; slot++) {
                                                for (int field = 0; field < 5; field++) {
                                                    petRecords[slot * 14 + 2 + field] = 0;
                                                }
                                            }
                                            syncSave(true);
                                            state = 49;
                                            break stateDone;
                                        }
                                        state = 22;
                                        break stateDone;
                                    }
                                    // In the quit confirmation (19), row 1 quits through state 51;
                                    // other rows return to the main menu with row 4, the quit
                                    // entry, selected.
                                    if (menuSelection != 1) {
                                        redrawMask |= 2;
                                        menuSelection = 4;
                                        state = 16;
                                        break stateDone;
                                    }
                                    state = 51;
                                } else if (choice < 0) {
                                    if (state == 19) {
                                        menuSelection = 4;
                                        state = 16;
                                        break stateDone;
                                    }
                                    state = 22;
                                    break stateDone;
                                }
                                drawMenu(2);
                                break stateDone;
                            }
                            // main menu
                            if (musicPending) {
                                startMusic(0);
                                musicPending = false;
                                if (!isSoundPlaying(0, true)) {
                                    musicPending = true;
                                }
                            }
                            // Five rows; the chosen row is read before confirmMenu runs. Row 0
                            // starts play in state 31 at location 0 with no previous location, row
                            // 2 opens help and row 3 credits. Rows 1 and 4 return at once, so
                            // drawMenu(0) and the tail are skipped that frame.
                            if (readMenuInput(5) > 0) {
                                int selection = menuSelection;
                                confirmMenu();
                                switch (selection) {
                                    case 0:
                                        messageTimer = -1;
                                        previousLocation = -1;
                                        location = 0;
                                        state = 31;
                                        break;
                                    case 1:
                                        state = 22;
                                        return;
                                    case 2:
                                        state = 25;
                                        break;
                                    case 3:
                                        state = 27;
                                        break;
                                    case 4:
                                        state = 18;
                                        return;
                                    default:
                                        break;
                                }
                            }
                            drawMenu(0);
                            break stateDone;
                        }
                        // title screen
                        if (musicPending) {
                            startMusic(0);
                            musicPending = false;
                            if (!isSoundPlaying(0, true)) {
                                musicPending = true;
                            }
                        }
                        screenGraphics.setClip(0, 0, 176, 220);
                        drawTitle(screenGraphics);
                        // The prompt blinks: frameCount % 6 above 2 shows it on three of every six
                        // frames.
                        if (frameCount % 6 > 2) {
                            font.drawText(screenGraphics, getText(6), 88, 165, 3);
                        }
                        // isTitleDone decides when the main menu (16) takes over.
                        if (isTitleDone()) {
                            state = 16;
                        }
                        break stateDone;
                    }
                    // sound on/off prompt
                    screenGraphics.setColor(0);
                    screenGraphics.setClip(0, 0, 176, 220);
                    screenGraphics.fillRect(0, 0, 176, 220);
                    drawBackground(false, true);
                    // Confirming row 0 turns sound on at volume 2 unless a volume is already set;
                    // row 1 sets 0. The choice is saved and applied, and the track restarts before
                    // the title (14).
                    if (readMenuInput(2) > 0) {
                        if (menuSelection == 0) {
                            if (volume == 0) {
                                volume = 2;
                            }
                        } else {
                            volume = 0;
                        }
                        syncSave(true);
                        applyVolume();
                        playTrack(currentTrack, false);
                        state = 14;
                    }
                    font.drawText(screenGraphics, getText(0), 88, 55, 17);
                    int lineY = 110;
                    int option = 0;
                    // The two rows show texts 22 and 23, lineHeight apart from y 110. The selected
                    // row gets a '>' whose x moves from 58 to 61 as (frameCount & 7) >> 1 counts 0
                    // to 3.
                    while (option < 2) {
                        if (option == menuSelection) {
                            font.drawChar(screenGraphics, '>', 58 + ((frameCount & 7) >> 1), lineY, 20);
                        }
                        font.drawText(screenGraphics, getText(22 + option), 88, lineY, 17);
                        option++;
                        lineY += lineHeight;
                    }
                    break stateDone;
                }
                // notice screen: two texts joined by a space
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, 0, 176, 220);
                screenGraphics.fillRect(0, 0, 176, 220);
                // Example: lengths 5 and 7 give 13 bytes, with the space byte 32 at index 5 and
                // the second text starting at 6.
                byte[] firstLine = getText(1);
                byte[] secondLine = getText(2);
                byte[] combined = new byte[firstLine.length + secondLine.length + 1];
                System.arraycopy(firstLine, 0, combined, 0, firstLine.length);
                System.arraycopy(secondLine, 0, combined, firstLine.length + 1, secondLine.length);
                combined[firstLine.length] = 32;
                font.drawWrapped(screenGraphics, combined, 88, 110, 3, 156, 0, -1);
                // Once the deadline set in state 8 has passed, the sound prompt (12) follows.
                if (stateTimer < System.currentTimeMillis()) {
                    state = 12;
                }
                break stateDone;
            }
            // splash loading
            loadSplashStep(loadStep++);
            if (showSplash) {
                if (state == 6) {
                    screenGraphics.drawImage(splashImage, 0, 0, 20);
                } else {
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 176, 220);
                }
            }
            drawProgress(88, 165, loadStep, 8);
            if (loadStep == 8) {
                if (state == 6) {
                    state = 8;
                } else {
                    state = 16;
                }
            }
        }
        // The tail runs for every state except the early returns; a pendingState overrides
        // whatever state this frame chose.
        stateChanged = false;
        if (pendingState >= 0) {
            state = pendingState;
            pendingState = -1;
        }
    }
}
