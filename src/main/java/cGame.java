/*
 * Runs the game as a full-screen Canvas. The constructor prepares an offscreen image, initialises
 * IGP and enters state 55. run() repaints roughly every 62 ms until state goes negative or
 * IGP.exitUrl is set, then stops audio and destroys the app. Each paint clamps the elapsed time,
 * lets cGame25.updateState advance the game, clears the per-frame key edges and draws the bottom
 * label bar. Key events become bit masks in heldKeys, pressedKeys and releasedKeys. Hide and show
 * notifications pause and resume, and the many static fields hold the state shared with the helper
 * classes.
 */
import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas runs the game loop on its own thread; game state is static and a negative state ends
 * the loop.
 */
public final class cGame extends Canvas implements Runnable
{

    /**
     * The offscreen Graphics stays in offscreen for the helper classes; the Random is seeded from
     * the clock, so sequences differ per run.
     */
    cGame()
    {
        bufferImage = Image.createImage(143, 140);
        offscreen = bufferImage.getGraphics();
        IGP.init();
        cGame25.setState(55);
        needsRepaint = true;
        spritesFrozen = false;
        random = new Random(System.currentTimeMillis());
    }

    /**
     * Called by MIDP when the canvas leaves the screen; counters are reset before pausing.
     */
    public final void hideNotify()
    {
        needsRepaint = true;
        cGame6.resetCounters();
        pauseGame();
    }

    /**
     * Sets both redraw flags so the first paint after returning repaints everything, then restores
     * per-state details.
     */
    public final void showNotify()
    {
        needsRepaint = true;
        needsRedraw = true;
        resumeGame();
    }

    /**
     * paused makes paintFrame return at once and keeps run() from requesting repaints.
     */
    private static void pauseGame()
    {
        paused = true;
        needsRepaint = true;
        // && binds tighter than ||: state 15 always, and state 17 only while roundTimer is
        // positive, set waitingForSound.
        if(state == 15 || state == 17 && roundTimer > 0)
            waitingForSound = true;
        cGame6.resetCounters();
    }

    private void resumeGame()
    {
        if(paused)
        {
            // nextTick goes back to its initial maximum only when the game really was paused.
            nextTick = 0x7fffffff;
            paused = false;
        }
        // Restarting frameStartTime makes run()'s 62 ms wait measure from the resume, not from
        // before the pause.
        frameStartTime = System.currentTimeMillis();
        // States 19, 21, 38 and 43 reset menuState to 0, state 13 sets it to 1, state 54 flags
        // pendingUpdate when bonusTimer is non-zero, and states 8 to 11 get a deadline 3 s from
        // now.
        if(state == 19 || state == 21 || state == 38 || state == 43)
        {
            menuState = 0;
        } else
        if(state == 13)
        {
            menuState = 1;
        } else
        if(state == 54)
        {
            if(bonusTimer != 0)
                pendingUpdate = 1;
        } else
        if(state == 35 || state == 63 && subState > 134 || state == 36)
            try
            {
                // Reached for states 35 and 36, and for 63 only when subState exceeds 134; a
                // failing switch is ignored so resume still finishes.
                cGame13.switchScreen(true);
            }
            catch(Exception _ex) { }
        else
        if(state >= 8 && state <= 11)
            deadline = System.currentTimeMillis() + 3000L;
        // waitingForSound is set by pauseGame in states 15 and 17, so background audio resumes
        // only after a pause in those states.
        if(waitingForSound)
            cGame32.resumeBackground();
        needsRepaint = true;
        needsRedraw = true;
        cGame6.resetCounters();
        repaint();
    }

    /**
     * Persists the game and then sets state -1; the run loop continues only while state is
     * non-negative.
     */
    static void stopGame()
    {
        // The game is saved before state changes, so persistGame sees the state as it was.
        cGame17.persistGame(true);
        cGame25.setState(-1);
    }

    public final void run()
    {
        try
        {
            setFullScreenMode(true);
            cGame32.initAudio();
            // Each pass sets frameStartTime; the inner for loop runs its body at most once,
            // repainting only while not paused, and serviceRepaints blocks until that paint
            // finishes.
            while(state >= 0) 
            {
                for(frameStartTime = System.currentTimeMillis(); !paused;)
                {
                    repaint();
                    serviceRepaints();
                    break;
                }

            	// Spins with yields until 62 ms have passed since the pass began, so paint time
            	// counts toward the frame, capping the rate at about 16 frames per second.
            	while (System.currentTimeMillis() - frameStartTime < 62) {
            		Thread.yield();
            	}
                
                // A non-null exit URL ends the loop on the next check.
                if(IGP.exitUrl != null)
                    state = -1;
            }
            // An exception from the loop skips stopAllClips but still reaches destroyApp.
            cGame32.stopAllClips();
        }
        catch(Exception _ex) { }
        GloftPETZ.instance.destroyApp(true);
    }

    public final void paint(Graphics g)
    {
        paintFrame(g);
    }

    private void paintFrame(Graphics g)
    {
        if(paused)
            return;
        // A negative gap, or the first frame, counts as 62 ms, and any gap is capped at 248 ms; a
        // 400 ms stall therefore adds only 248 to accumulatedTime.
        now = System.currentTimeMillis();
        frameDelta = now - lastFrameTime;
        if(frameDelta < 0L || lastFrameTime == 0L)
            frameDelta = 62L;
        if(frameDelta > 248L)
            frameDelta = 248L;
        lastFrameTime = now;
        accumulatedTime += frameDelta;
        frameCounter++;
        // tenthFrame is true on every tenth frame, e.g. frames 10, 20, 30.
        tenthFrame = frameCounter % 10 == 0;
        // Exposed to the helper classes for the duration of updateState.
        graphics = g;
        // updateState runs before clearKeys, so each pressedKeys or releasedKeys value is seen by
        // exactly one update.
        cGame25.updateState();
        clearKeys();
        needsRedraw = false;
        // The bar is drawn after the update, over whatever it painted, with the clip reset to the
        // full 128 by 160 area.
        g.setClip(0, 0, 128, 160);
        g.setColor(0x111111);
        g.fillRect(0, 140, 128, 20);
        g.setColor(0x555555);
        g.drawLine(0, 140, 128, 140);
        g.setColor(0xffffff);
        // MIDP constants: system face, bold style, small size.
        g.setFont(Font.getFont(0, 1, 8));
        if(topLabel != null)
            g.drawString(topLabel, 127, 157, 40);
        if(bottomLabel != null)
            g.drawString(bottomLabel, 1, 157, 36);
    }

    protected final void keyPressed(int i)
    {
        // heldKeys gains the bit while pressedKeys is replaced, so only the last press before a
        // frame is reported; an unmapped key gives 0 and changes nothing held.
        int key = mapKey(i);
        heldKeys |= key;
        pressedKeys = key;
        idleTicks = 0;
    }

    protected final void keyReleased(int i)
    {
        // Clears only this key's bit, leaving other held keys set.
        int key = mapKey(i);
        heldKeys &= ~key;
        releasedKeys = key;
        idleTicks = 0;
    }

    // maps a device key code to the game's key bit
    private int mapKey(int i)
    {
        // softKeyPressed is cleared on every call and set only for digits 2, 4, 5, 6 and 8.
        softKeyPressed = false;
        if(i == 50)
        {
            softKeyPressed = true;
            return 1;
        }
        if(i == 52)
        {
            softKeyPressed = true;
            return 4;
        }
        if(i == 54)
        {
            softKeyPressed = true;
            return 8;
        }
        if(i == 56)
        {
            softKeyPressed = true;
            return 2;
        }
        if(i == 53)
        {
            softKeyPressed = true;
            return 0x10;
        }
        // Digits 0, 1, 3, 7, 9 and the star and pound keys each get their own bit.
        if(i == 48)
            return 0x20;
        if(i == 49)
            return 0x40;
        if(i == 51)
            return 0x80;
        if(i == 55)
            return 0x100;
        if(i == 57)
            return 0x200;
        // Negative codes are device-specific keys with their own high bits.
        if(i == -8)
            return 0x1000;
        if(i == 35)
            return 0x800;
        if(i == 42)
            return 0x400;
        if(i == -6)
            return 8192;
        if(i == -7)
            return 0x4000;
        int j;
        // Fallback through MIDP game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8; any other
        // action maps to 0.
        if((j = getGameAction(i)) == 1)
            return 1;
        if(j == 2)
            return 4;
        if(j == 5)
            return 8;
        if(j == 6)
            return 2;
        return j != 8 ? 0 : 0x10;
    }

    private void clearKeys()
    {
        pressedKeys = 0;
        releasedKeys = 0;
        if(heldKeys != 0)
        {
            // Keys with bits 0x4000 and 0x2000 are released on the frame after their press.
            // Example: pressing code -7 sets heldKeys 0x4000; after the next update this calls
            // keyReleased(-7), so the following frame sees releasedKeys 0x4000.
            if((heldKeys & 0x4000) != 0)
            {
                keyReleased(-7);
                return;
            }
            if((heldKeys & 0x2000) != 0)
            {
                keyReleased(-6);
                return;
            }
            // Counts frames in which a key stays held with no new key event, since both key
            // handlers reset it.
            idleTicks++;
        }
    }

    static int volume;
    public static int statusCode;
    public static int lastKey = -1;
    static byte keyFlags[][] = new byte[5][2];
    static byte keyTable[][] = new byte[5][5];
    static byte defaultKeys[] = {
        0, 0, 5, 2, 47, 47
    };
    static int selection;
    static boolean muted;
    static byte saveData[];
    static byte loadData[];
    static int saveSlot;
    static byte unlockFlags[] = new byte[7];
    static int timer;
    static boolean dirty;
    static int mode = 0;
    static int cameraX;
    static int cameraY;
    static int menuIndex;
    static int cursorCol;
    /**
     * Reset to this maximum by resumeGame after a pause.
     */
    static int nextTick = 0x7fffffff;
    static int pageIndex;
    static Actor focusActor;
    static int gold = 12800;
    static int roundCount;
    static int coinCount;
    static byte tileData[];
    static short tileIndex[];
    static boolean petsSpawned;
    static Sprite playerSprite;
    /**
     * Eight pairs of values, each a multiple of 256, e.g. 0x4000 >> 8 = 64.
     */
    static int arrowPositions[] = {
        0x4000, 5376, 0x7e00, 5376, 0x7e00, 18176, 0x7e00, 31232, 0x4000, 31232, 
        512, 31232, 512, 18176, 512, 5376
    };
    static int progress;
    static boolean animPaused;
    static int spawnDelay;
    static int ticksLeft;
    static int waveIndex;
    static int levelIndex;
    static int unitFlags[] = new int[12];
    static Actor targetActor;
    static int hungerTicks = 0;
    static int thirstTicks = 0;
    static int energy;
    static int happiness;
    static boolean isNight;
    static int menuItems[] = new int[35];
    static int weather;
    static int timeOfDay;
    static int dayCount;
    static boolean gameOver;
    /**
     * Twelve entries, the same length as unitFlags and overrideIndex.
     */
    static Actor actors[] = new Actor[12];
    static byte selectedPet;
    static int pendingState = -1;
    /**
     * Changed through cGame25.setState; run() continues only while it is non-negative, and
     * pauseGame and resumeGame branch on it.
     */
    static int state;
    static boolean needsRepaint;
    static boolean needsRedraw = true;
    static boolean spritesFrozen;
    static int pulseTimer;
    static long deadline;
    static int itemCount;
    static int startX;
    static int startY;
    static int world;
    static int menuWidth;
    static int menuHeight;
    static int tempIndex;
    static SpriteSheet mainSheet;
    static SpriteSheet sheets[];
    static byte tileLayers[][] = new byte[3][];
    static byte resourceBlobs[][] = new byte[3][];
    static byte pixelBuffer[];
    static int currentClipId;
    static int clipCount;
    /**
     * Both are created once in the constructor and never replaced there.
     */
    static Image bufferImage;
    static Graphics offscreen;
    static int scriptPos;
    static int lastX;
    static int lastY;
    static int gridCols;
    static int gridRows;
    static int menuState;
    static int menuPage;
    static boolean inTargeting;
    static SpriteSheet font;
    static int fontIndex;
    static boolean inputLocked;
    static Sprite cursorSprite;
    static Actor cursorActor;
    static int musicTrack;
    static byte hudCache[] = new byte[3];
    static int sfxIndex;
    static int sfxVolume = 0;
    static int musicVolume = 0;
    static int soundTimer = 0;
    static byte saveHeader[] = new byte[4];
    static int highScores[][] = new int[4][2];
    static int slotX;
    static int slotY;
    static int pendingUpdate;
    static int animStep;
    static int animFrames;
    static int animDelay;
    static int transitionStep;
    static int transitionLen;
    static int rowSpacing;
    static int colWidth;
    static byte headerData[];
    static int scrollTarget;
    static int scrollSpeed;
    static int lastScroll;
    static SpriteSheet backgroundSheet;
    static int bgX;
    static int bgY;
    static int bgTileW;
    static int bgTileH;
    static int bgMode;
    static int bgAlpha;
    static int bgFrame;
    static int bgSpeed;
    static int bgTimer;
    static boolean touchMode;
    static int fadeLevel;
    static int fadeLimit;
    static int tapX;
    static int tapY;
    static int tapCount;
    static int tapTimeout;
    static boolean dialogOpen;
    static boolean soundEnabled;
    static boolean vibrateEnabled;
    static int prevState;
    static int nextState;
    static int frameSkip;
    static short spriteFrames[];
    static byte spriteData[];
    static int lootCount;
    static int lootMax;
    static Sprite focusSprite;
    static int wanderX;
    static int wanderY;
    static Actor wanderActor;
    static int weatherTimer;
    static int rainLevel;
    static int snowLevel;
    static int cloudLevel;
    static int windLevel;
    static Sprite houseSprite;
    static int houseX;
    static int houseY;
    static Sprite doorSprite;
    static Sprite decorSprites[];
    static int decorX[];
    static int decorY[];
    static byte decorFlags[];
    static byte decorTypes[];
    static int soundLevel;
    static int musicLevel;
    static int optionValue;
    static int menuDepth;
    static int historyIndex;
    static int historyMax;
    static int inputBuffer;
    static int inputCursor;
    static int inputLength;
    static int inputFlags;
    static Sprite hudSprite;
    static boolean hudVisible;
    static boolean hudDirty;
    static int hudX;
    static int hudY;
    static int hudSlot;
    static int hudW;
    static int hudH;
    static byte textBuffer[];
    static byte nameBuffer[];
    static byte tagBuffer[];
    static Actor selectedActor;
    static int selectionStart;
    static int selectionEnd;
    static boolean showDebug;
    static Actor hoverActor;
    static short frameTable[][];
    static int frameX;
    static int frameY;
    static String debugLabels[];
    static byte animTable[][][];
    static short animStarts[];
    static short animEnds[];
    static int animRects[][];
    static boolean loadingAssets;
    static int loadProgress;
    static int loadTotal;
    static Vector eventQueue;
    static byte overrideIndex[];
    static int eventArgs[][];
    static int eventIndex;
    static int eventCount;
    static boolean eventPending;
    static int stepTable[];
    static int activeStep;
    /**
     * Set at the start of each paint so updateState and its helpers draw to the current Graphics.
     */
    static Graphics graphics;
    /**
     * Set at the start of each run() pass and again on resume.
     */
    static long frameStartTime;
    static int loopCount;
    static boolean paused;
    static long now;
    static int frameCounter;
    static boolean tenthFrame;
    /**
     * Clamped to 62..248 ms by paintFrame before use.
     */
    static long frameDelta;
    static long lastFrameTime;
    static long accumulatedTime;
    /**
     * Bit masks from mapKey: heldKeys accumulates, pressedKeys and releasedKeys last for one
     * frame.
     */
    static int heldKeys;
    static int pressedKeys;
    static int releasedKeys;
    static int idleTicks;
    static int touchCount;
    static int touchIndex;
    static byte charCodes[];
    static Image imageCache[][];
    static int cacheHits;
    static int cacheMisses;
    static final int menuIds[];
    static final int actionKeys[];
    static final int numberKeys[];
    static boolean tutorialShown;
    static int tutorialStep;
    static boolean soundReady;
    static boolean musicReady;
    static short spriteTable[][];
    static int bonusTimer;
    static byte flashIndex;
    static int comboCount;
    static int comboTimer;
    static boolean bossActive;
    static int bossX;
    static int bossY;
    static int bossRects[][];
    static int bossPhase;
    static boolean bossDefeated;
    static int rewardX;
    static int rewardY;
    static int rewardTimer;
    static int rewardCount;
    static int rewardIndex;
    static Sprite rewardSprites[];
    static boolean rewardShown;
    static boolean rewardSound;
    static boolean rewardDone;
    static int shopX;
    static int shopY;
    static int shopIndex;
    static boolean shopOpen;
    static Sprite shopSprite;
    static Sprite shopIcon;
    static int bankX;
    static int bankY;
    static int subState;
    static int bankCount;
    static int bankTimer;
    static int bankMode;
    static boolean bankOpen;
    static boolean bankDirty;
    static boolean bankLocked;
    static int slotInfo[][];
    static int statValues[][];
    static byte statBytes[];
    static int statTimer;
    static Sprite petSprites[];
    static Sprite toySprites[];
    static boolean petsVisible;
    static int petIndex;
    static short petTable[][];
    static int petX;
    static int petY;
    static int petStats[];
    static int petMoods[];
    static int petAge;
    static int petHunger;
    static final int directionTable[][];
    static boolean mapLoaded;
    /**
     * Drawn by paintFrame on the bottom bar when non-null.
     */
    static String topLabel;
    static String bottomLabel;
    static long lastSaveTime;
    static int lastSaveCount;
    static int saveCount;
    static int loadCount;
    static byte saveBlocks[][];
    static boolean softKeyPressed;
    static boolean saveInProgress;
    static byte scratch[];
    static InputStream packStream;
    static String packName;
    static int entryCount;
    static int entryOffsets[];
    static int dataOffset;
    static int entrySizes[];
    static int packPos;
    static Random random;
    static byte soundBlocks[][];
    static AudioClip clips[];
    /**
     * Read by pauseGame: state 17 waits for sound only while this is positive.
     */
    static int roundTimer;
    static int roundsWon;
    static boolean waitingForSound;
    public static int scene;
    static int tickCounter;
    static int tickMax;
    static boolean exitRequested;

    static
    {
        // Only the first byte of the header is non-zero.
        saveHeader[0] = 5;
        saveHeader[1] = 0;
        saveHeader[2] = 0;
        saveHeader[3] = 0;
        tapX = 0;
        hudSlot = -1;
        showDebug = false;
        hoverActor = null;
        debugLabels = (new String[] {
            "TEST CINE:", "SKIP DAY:", "CASH:"
        });
        overrideIndex = new byte[12];
        eventIndex = -1;
        (new String[1])[0] = "robin";
        stepTable = new int[] {
            1, 1, 1, 0, 2, 1, 3, 2, 0, 0, 
            2, 0, 1, 0, 2, 1, 1, 1
        };
        int fullRect[] = {
            0, 0, 4096, 4096
        };
        activeStep = -1;
        touchIndex = -1;
        charCodes = (new byte[] {
            46,  44, 33, -95, 63, -65, 39, 34,  58, 
            59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, 
            -52, -51, -50, -49, -46, -45, -44, -42, -43, -39, 
            -38, -37, -36, -57, 64, 45,  43, 47, -87, 
            40, 41, 35, 37,   38, 42, 60, 61,   62, -33, -47
        });
        imageCache = new Image[3][];
        int rowOffsets[] = {
            0, 29, 59, 80, 95, 107, 117
        };
        // These static final arrays have no initializer, so the language requires them to be
        // assigned once here.
        menuIds = new int[] {
            3, 4, 5, 6, 7
        };
        actionKeys = new int[] {
            8, 10
        };
        numberKeys = new int[] {
            0, 1, 2, 3, 5
        };
        tutorialShown = false;
        comboCount = 0;
        // settings is declared further down without an initializer, so this assignment stands;
        // fields declared below with initializers are set after this block runs.
        settings = new byte[3];
        bossPhase = 0;
        bossDefeated = false;
        slotInfo = new int[2][6];
        petsVisible = true;
        // Six rows of three ints each.
        directionTable = new int[][] {
            {
                0, -1, -1
            }, {
                0, 1, -1
            }, {
                0, 1, 2
            }, {
                0, 1, 2
            }, {
                1, 3, 4
            }, {
                1, 3, 4
            }
        };
        String mimeTypes[] = {
            null, "audio/x-wav", "audio/midi", null, null, "audio/amr", null, null, null, null, 
            null, null, null, null, null, null, null, null, null
        };
        // Starts false; only pauseGame sets it.
        waitingForSound = false;
        scene = 0;
    }

    // Values the helper classes share, under the names they use.
    static int actionId;
    static int actionInfo;
    static int actionKind;
    static int actionMenuParam;
    static int actionTimer;
    static int actionX;
    static int actionY;
    static int actionZone;
    static int actionZoneParam;
    static boolean active;
    static int activeSlot;
    static Object activeSprite;
    static Actor activeUnit;
    static int[][] actorIds;
    static byte[] altData;
    static Sprite arrowSprite;
    static int autoParamB;
    static int autoTimer;
    static Actor battle;
    static int battleMenuIndex;
    static Object bgSprite;
    static int bitIndex;
    static int bitMask;
    static int bonus;
    static int bonusIndex;
    static int boxPortrait;
    static int boxType;
    static int boxWidth;
    static int boxX;
    static boolean busy;
    static Object cachedSprite;
    static boolean cannotAct;
    static Object charBuffer;
    static int charPos;
    static boolean checkpointPending;
    static int checkpointValue;
    static boolean clipMuted;
    static boolean combatMode;
    static int comboStep;
    static Actor controlledActor;
    static int cooldown;
    static short[][] costs;
    static int countdown;
    static int credit;
    static Actor currentActor;
    static int currentScreen;
    static int currentSlot;
    static byte[] currentText;
    static int cursor;
    static int cursorIndex;
    static int fontHeight;
    static int cursorPos;
    static int cursorRight;
    static int cursorX;
    static int cursorY;
    static int deathFrame;
    static int deathPhase;
    static int delay;
    static boolean dialogActive;
    static boolean dialogContinues;
    static boolean dialogLocked;
    static int dialogMode;
    static Object dialogSprite;
    static int dialogTimer;
    static int difficulty;
    static int[] difficultyResults = new int[3];
    static int direction;
    static int dirtyFlags;
    static boolean dirtyScreen;
    static boolean drawn;
    static Sprite[] effects;
    static int elapsedTime;
    static int endCounter;
    static boolean eventA;
    static boolean eventB;
    static int eventFlags;
    static int extraCounter;
    static Object extraPack;
    static int extraValue;
    static int fadeCounter;
    static boolean fadeOut;
    static int fadeState;
    static int fadeStep;
    static int fieldHeight;
    static int[][] fighterData;
    static short[][] fighterInfo;
    static boolean finished;
    static int firstCharacter;
    static boolean firstOptionEnabled;
    static int firstStat;
    static boolean flagA;
    static boolean flagB;
    static boolean flagC;
    static int flagCode;
    static int flags;
    static int focusIndex;
    static int focusX;
    static int focusY;
    static Actor followActor;
    static boolean followCamera;
    static int frameCount;
    static int frameEvents;
    static boolean frameFlag;
    static int gameTime;
    static boolean gate1Open;
    static boolean gate2Open;
    static Sprite[] gateSprites;
    static boolean hasPointer;
    static boolean hasSave;
    static boolean hasSeenIntro;
    static byte[] helpData;
    static int highlightIndex;
    static int highlightTime;
    static int hoverIndex;
    static boolean inCutscene;
    static boolean inDialog;
    static boolean inGameMenu;
    static boolean inMenu;
    static int inputBlocked;
    /**
     * Starts true, unlike the other flags here, which default to false.
     */
    static boolean inputPending = true;
    static boolean introActive;
    static boolean isLoading;
    static int lastAction;
    static int lastDir;
    static int lastEntry;
    static int lastFire;
    static int lastHintTick;
    static long lastKeyTime;
    static int lastMenu;
    static int lastSelect;
    static int lastSelected;
    static int lastStageTick;
    static int lastTileX;
    static int lastTileY;
    static int lastUnlock;
    static Object layerBuffer;
    /**
     * Starts at -1 rather than the default 0.
     */
    static int letterboxHeight = -1;
    static int levelClip;
    static byte[] levelData;
    static int levelId;
    static int levelOffset;
    static boolean levelStartPending;
    static int lineLength;
    static Sprite listHead;
    static int listTop;
    static byte[] loadedA;
    static int loadedCount;
    static int loadedId;
    static short[] loadedTable;
    static boolean loadPending;
    static boolean locked;
    static byte[] logoImage;
    static boolean loopBackground;
    static int lowerBoundX;
    static int lowerBoundY;
    static Sprite mainSprite;
    static Object mapData;
    static int mapHeight;
    static int mapWidth;
    static int maxScrollX;
    static int maxScrollY;
    static SpriteSheet menuActor;
    static int menuCount;
    static int menuCursor;
    static int menuFocus;
    static int menuLevel;
    static boolean menuLocked;
    static int menuMode;
    static Object menuSprite;
    static int minScrollX;
    static int minScrollY;
    static boolean modeCompleted;
    static boolean modeRunning;
    static int[][] modeTable;
    static int msgId;
    static int msgIndex;
    static byte[][] multiTap;
    static int musicMode;
    static boolean newGame;
    static int nextCursor;
    static int[][] objectTable;
    static int offsetCounter;
    static int optionCount;
    static int packedActionArg;
    static byte[][] packEntries;
    static int page;
    static int pageStart;
    static int panelHeight;
    static Sprite partnerSprite;
    static int partyIndex;
    static int pauseTimer;
    static int pendingAction;
    static int pendingActionKind;
    static java.util.Vector pendingActors;
    static Object pendingMenu;
    static int pendingMoveX;
    static int pendingMoveY;
    static int pendingOption;
    static int pendingSelection;
    static int pendingSlot;
    static Object pendingSprite;
    static int pendingX;
    static int pendingY;
    static byte[] petSlots = new byte[2];
    /**
     * Starts at -1, as queuedTrack does.
     */
    static int phase = -1;
    static int[] playerTimes;
    static int playerTotal;
    static int pointerX;
    static int pointerY;
    static byte[] popupImage;
    static Sprite presenterSprite;
    static int prevCameraX;
    static int prevCameraY;
    static int prevCursor;
    static int prevMode;
    static int progressMax;
    static int[] questFlags = new int[3];
    static int queuedTrack = -1;
    static int redrawFlags;
    static boolean redrawNeeded;
    static boolean redrawPending;
    static int remaining;
    static int reminderText;
    static int repeatCount;
    static boolean resetNeeded;
    static boolean resetPending;
    static boolean restartRequested;
    static byte[] resultText;
    static int returnState;
    static boolean rewardGiven;
    static int roundCounter;
    static int roundPhase;
    static int rowCount;
    static boolean running;
    static int savedActionTimer;
    static int savedBy;
    static int savedCount;
    static int savedLevel;
    static int savedMarker;
    /**
     * Four pairs allocated up front.
     */
    static int[][] savedPositions = new int[4][2];
    static int savedStep;
    static int savedTimer;
    static int savedValue;
    static int scoreA;
    static int scoreB;
    static int screenType;
    static byte[] script;
    static byte[] scriptBytes;
    static byte[] scriptData;
    static int scriptDelay;
    static short[] scriptOffsets;
    static boolean scriptPaused;
    static byte[][][] scripts;
    static int scriptTick;
    static boolean scrolling;
    static int scrollStep;
    static int scrollX;
    static int scrollY;
    static int secondCharacter;
    static boolean secondOptionEnabled;
    static int secondStat;
    static int selectedCount;
    static int selectedIndex;
    static int selectedItem;
    static int selectedLevel;
    static int selectedMask;
    static int selectedSlot;
    static Object selectedSprite;
    static int selectionStage;
    static int selectionState;
    static int[][] sequencePos;
    static byte[] settings;
    static Sprite shadowSprite;
    static int shakeOffset;
    static int shakeTimer;
    static SpriteSheet sheet;
    static short[][] shortMatrix;
    static boolean showBackground;
    static boolean skipAdvance;
    static boolean skipAllowed;
    static int[] slotValues = new int[2];
    static boolean sortEnabled;
    static int speakerId;
    static Object[] spriteCache;
    static Sprite[] sprites;
    static int stage;
    static int stageId;
    static int stageInterval;
    static int stageNumber;
    static boolean stageOver;
    static boolean stageReady;
    static int stageState;
    static int stageTime;
    static boolean started;
    static boolean startRequested;
    static int stepCounter;
    static int stepTimer;
    static boolean suppressOverlay;
    static int tab;
    static int targetId;
    static int targetMode;
    static int targetSlot;
    static int[] targetTimes;
    static int targetTotal;
    static byte[] textData;
    static int textOffset;
    static int thirdStat;
    /**
     * Six slots allocated up front; they start at zero.
     */
    static int[] thresholds = new int[6];
    static byte[] tileFlags;
    static Object tileSprite;
    static int timerB;
    static int timerMode;
    static int timerValue;
    static int toggleOn;
    static Object trackAction;
    static boolean trackActive;
    static short[] trackSlots;
    static short[] trackState;
    static int viewHeight;
    static int viewWidth;
    static byte[] visitedFlags;
    static int waitCounter;
    static boolean waitingForName;
    static int waitTicks;
    static int waitTimer;
    static int wrapWidth;
}
