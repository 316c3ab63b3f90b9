/*
 * A game canvas that keeps all game, loading and menu state in static fields shared by the static
 * methods below. Loading runs in small steps: loadHeader, loadShorts, loadPhase and runScript each
 * read packed resource blocks into these fields, and each reports progress through
 * updateLoadProgress. runScript must first be called with loadStep set to -1, which sizes
 * progressStep; later calls build units from heightMap records. Menus draw a page into
 * backgroundImage only when bit 0x2 of flags2 asks for it, then copy that image to the screen
 * every frame and paint the cursor row on top. Unit positions are fixed point, with the pixel
 * value shifted left by 8.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class TextTable extends GameCanvas implements Runnable {
    static boolean running;
    public static int selectedOption = -1;
    /**
     * Holds 14 bytes for each of the seven actors 0 to 6 (7 × 14 = 98); updateUnitPositions reads
     * byte i*14 to decide whether actor i is placed.
     */
    static byte[] slotFlags = new byte[98];
    static byte[] levelData;
    static int activeDialog;
    static byte[] recordData;
    static int pendingScreen;
    static byte[] settingsData = new byte[24];
    static boolean actionDone;
    /**
     * Set from the font's first glyph height in loadPhase case 1; counter (lineHeight + 2) is the
     * row pitch that every menu page uses.
     */
    static int lineHeight;
    static int counter;
    static int lineSpacing;
    /**
     * Starts with every bit below the sign bit set, so bit 0x2 and the other bits tested in
     * drawMenu are raised before the first frame.
     */
    static int flags2 = Integer.MAX_VALUE;
    static int stepCounter;
    static boolean soundOn;
    static Unit targetUnit;
    static boolean vibrationOn;
    static int frameDelay;
    static int tick;
    static Sprite cursorSprite;
    static int menuIndex;
    static boolean menuOpen;
    static int menuCount;
    static int[] unitTimers = new int[56];
    static boolean targetLocked;
    static int selectedItem;
    static int focusSlot;
    static int targetSlot;
    /**
     * Indexed by the id in a heightMap record: ids below 7 are party actors, actor 11 is the
     * camera target that resetBoard and updateUnitPositions move, and slots 52 to 54 are freed by
     * clearUnitFlags.
     */
    static Unit[] actors = new Unit[56];
    static int levelIndex;
    static int screenId;
    static boolean musicPlaying;
    static boolean paused2;
    static int achievementIndex;
    static int cooldown;
    static int loadStep;
    static int phase;
    /**
     * loadProgress and progressStep go together: runScript sets progressStep so that the remaining
     * steps share the distance from loadProgress up to 33280.
     */
    static int loadProgress;
    static int progressStep;
    static BitmapFont activeSprite;
    static BitmapFont[] sprites;
    static byte[] heightMap;
    static int mapWidth;
    static int mapRows;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static int cameraX;
    static int cameraY;
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * Also used as the highlighted row in every menu page; handleKeys wraps it within the row
     * count it is given.
     */
    static int difficulty;
    static int menuOffset;
    static BitmapFont font;
    static int menuTab;
    static Sprite bottomPanel;
    static Sprite countdownSprite;
    static int countdown2;
    static int dirtyFlags;
    static int hudOffset;
    static int bonus;
    static int abilityIndex;
    static int moveCount;
    static int lastHit;
    static int inputDelay;
    static int characterType;
    static int eventTimer;
    static int eventStep;
    static boolean messageShown;
    static boolean hintShown;
    static boolean warningShown;
    static int selectedAbility;
    static short[] shortTable;
    static byte[] collisionMap2;
    static int[] recordOffsets;
    static Sprite[] animations;
    static int[] animX;
    static int[] animY;
    static byte[] readBuffer;
    static int viewX;
    static int viewY;
    static boolean cutscene;
    static int gameMode;
    static int activeTrigger;
    static int prevCommandMode;
    static int boardOffset;
    static int exitIndex;
    static byte[] packBytesD;
    static byte[] identity;
    static byte[] tileData;
    static Unit activeButton;
    static int paletteIndex;
    static int lastSlot = -1;
    static short[][] pathTable;
    static short[] pathData;
    static int[][] stringOffsets;
    static int pathLength;
    static int countdown;
    static Graphics graphics;
    static byte[] keyStates;
    static int lastObjectId;
    static boolean selectionArmed;
    static int chainLength;
    static int dayTimer;
    static int[] levelLimits;
    /**
     * Label indices for the rows of menu page 0 and page 1; their lengths fix how many rows
     * drawPageA and drawPageB draw.
     */
    static final int[] leftRows;
    static final int[] rightRows;
    static boolean gameOver;
    static int frameCount;
    static boolean firstFrame;
    static int pendingAction;
    static byte[][] byteArrays;
    private static String resourceName;
    static int volume;
    private static Hashtable imageCache;
    private static Player[] players;

    /**
     * Each heightMap record is one count byte followed by that many 16-bit little-endian values,
     * the first being an id. Ids 200 and above fill zoneBounds, 100 to 199 fill waypointPos, and
     * lower ids create an actor or projectile. The low byte is masked and the high byte keeps its
     * sign, so bytes 0x2C, 0x01 give 44 + 256 = 300.
     */
    private static void runScript() {
        int n;
        int n2;
        int n3;
        if (TextTable.heightMap == null || TextTable.heightMap.length <= 0) {
            return;
        }
        // First pass only counts the entries to size the loading progress step
        if (TextTable.loadStep == -1) {
            n = 0;
            TextTable.loadStep = 0;
            TextTable.phase = 0;
            n3 = 0;
            while (n < TextTable.heightMap.length) {
                n2 = TextTable.heightMap[n++];
                final short id = (short) ((TextTable.heightMap[n] & 0xFF) + (TextTable.heightMap[n + 1] << 8));
                // All zone and waypoint records together count as one loading step; each actor
                // record counts as one.
                if (id >= 200 || id >= 100) {
                    n3 = 1;
                }
                else {
                    ++TextTable.loadStep;
                }
                n += n2 << 1;
            }
            if (n3 != 0) {
                ++TextTable.loadStep;
            }
            int loadStep = TextTable.loadStep + 10;
            if (TextTable.identity != null) {
                loadStep += TextTable.identity.length;
            }
            TextTable.progressStep = (33280 - TextTable.loadProgress) / loadStep;
            return;
        }
        // Every call after the counting pass resumes at phase, reads any run of zone and waypoint
        // records, then handles at most one actor or projectile record and returns, so loading
        // spreads over several frames.
        ++TextTable.cooldown;
        // Records are expected to carry at most eight values, the size of this buffer.
        final short[] array = new short[8];
        while (TextTable.phase < TextTable.heightMap.length) {
            n = TextTable.heightMap[TextTable.phase++];
            n2 = 0;
            while (n2 < n) {
                array[n2] = (short) ((TextTable.heightMap[TextTable.phase++] & 0xFF) + (TextTable.heightMap[TextTable.phase++] << 8));
                ++n2;
            }
            if (array[0] >= 200) {
                // Each zone takes five slots; id 203, for example, writes values 2 to 6 into
                // zoneBounds[15..19].
                n3 = (array[0] - 200) * 5;
                Unit.zoneBounds[n3 + 0] = array[2];
                Unit.zoneBounds[n3 + 1] = array[3];
                Unit.zoneBounds[n3 + 2] = array[4];
                Unit.zoneBounds[n3 + 3] = array[5];
                Unit.zoneBounds[n3 + 4] = array[6];
            }
            else if (array[0] >= 100) {
                // Each waypoint takes three slots: values 2 and 3 first, then value 1 last.
                n3 = (array[0] - 100) * 3;
                Unit.waypointPos[n3 + 0] = array[2];
                Unit.waypointPos[n3 + 1] = array[3];
                Unit.waypointPos[n3 + 2] = array[1];
            }
            else {
                // Ids below 7 get 4 as the second Unit constructor argument and the others get 3.
                if (array[0] < 7) {
                    n3 = 4;
                }
                else {
                    n3 = 3;
                }
                if (array[0] >= 80) {
                    // Ids 80 and above spawn a projectile instead of an actor; positions are
                    // shifted into fixed point.
                    spawnProjectile(array[4], array[5], array[0], array[2] << 8, array[3] << 8, 32);
                    return;
                }
                (TextTable.actors[array[0]] = new Unit(array[0], n3)).setup(0, array[2], array[3], array);
                if (array[0] < 7) {
                    // Animation data is needed only once a party actor exists, and
                    // loadAnimationData returns at once if it is already loaded.
                    loadAnimationData();
                }
                return;
            }
        }
    }

    /**
     * Clears per-level state before a level starts: targets, pending actions, dialogs, hints and
     * the command list. It raises bit 0x10 of flags2, the same bit changeScreen raises when
     * resuming a screen.
     */
    private static void resetGameState() {
        TextTable.paused2 = false;
        TextTable.pendingScreen = -1;
        TextTable.selectedItem = -1;
        resetCommands();
        TextTable.activeDialog = -1;
        Unit.refreshAll = true;
        TextTable.gameOver = false;
        TextTable.firstFrame = true;
        TextTable.frameCount = 0;
        TextTable.stepCounter = 0;
        TextTable.eventTimer = 0;
        TextTable.eventStep = 0;
        TextTable.targetSlot = -1;
        TextTable.targetUnit = null;
        TextTable.pendingAction = -1;
        TextTable.actionDone = false;
        TextTable.countdown = -1;
        TextTable.cutscene = false;
        TextTable.activeTrigger = -1;
        TextTable.messageShown = false;
        TextTable.hintShown = false;
        TextTable.warningShown = false;
        TextTable.selectedAbility = -1;
        TextTable.lastHit = -1;
        TextTable.targetLocked = false;
        TextTable.focusSlot = -1;
        TextTable.menuOpen = false;
        TextTable.flags2 |= 0x10;
    }
    
    /**
     * One loading stage per call, chosen by n. Case 0 loads sprite slots 27 and 34, plus 33 while
     * no font exists. Case 1 then turns slot 33 into the font, so case 0 must run before case 1.
     */
    private static void loadPhase(final int n) {
        switch (n) {
            case 0: {
                loadSpriteById(27);
                if (TextTable.font == null) {
                    loadSpriteById(33);
                }
                loadSpriteById(34);
                updateLoadProgress();
                break;
            }
            case 1: {
                if (TextTable.font == null) {
                    TextTable.font = TextTable.sprites[33];
                    TextTable.lineHeight = TextTable.font.heights[0];
                    // counter is the menu row pitch; for example, a 10-pixel glyph gives rows 12
                    // pixels apart.
                    TextTable.counter = TextTable.lineHeight + 2;
                    TextTable.lineSpacing = TextTable.lineHeight + TextTable.font.lineSpacing;
                    // The slot is emptied because the sprite now lives in font, so a later clear
                    // or reload of slot 33 does not touch it.
                    TextTable.sprites[33] = null;
                    buildCharTable(TextTable.font, false);
                    updateLoadProgress();
                    TextTable.font.ownsData = false;
                    TextTable.font.prepareImages(3, 0, 37, -1);
                    break;
                }
                break;
            }
            case 2: {
                if (TextTable.screenId == 6) {
                    return;
                }
                break;
            }
            case 3: {
                // Case 3 falls through into the empty case 4.
                TextTable.activeSprite = loadSprite("/5", 0);
                TextTable.activeSprite.ownsData = false;
            }
            case 4: {
                break;
            }
            case 5: {
                loadImage("/14", 0);
                break;
            }
            case 6: {
                TextTable.bottomPanel = new Sprite(null, 0, 0);
                break;
            }
            case 7: {
                loadSound("/18", 0);
                loadSound("/18", 9);
                updateLoadProgress();
                break;
            }
        }
    }
    
    /**
     * Drops the sprites and panels that loadPhase set up (active sprite, bottom panel, slots 27
     * and 34) and clears the slots and panels they used.
     */
    private static void clearScreens() {
        TextTable.activeSprite = null;
        TextTable.bottomPanel = null;
        TextTable.sprites[27] = null;
        TextTable.sprites[34] = null;
        clearIndex();
        clearSlot(0);
        clearSlot(30);
        clearPanelSlot(0);
        clearPanelSlot(1);
    }
    
    /**
     * Layout of the level header block: a length-prefixed packBytesD, a length-prefixed identity,
     * one exitIndex byte, 25 tileData bytes, then a count of RGB triples. identity's length also
     * feeds the progress divisor in runScript.
     */
    private static void loadHeader(final int n) {
        setResourcePrefix("/16");
        final byte[] block = readBlock(n);
        updateLoadProgress();
        int n2 = 0 + 1;
        int n3 = block[0] & 0xFF;
        if (n3 > 0) {
            TextTable.packBytesD = new byte[n3];
            System.arraycopy(block, n2, TextTable.packBytesD, 0, n3);
            // n2 was 1, so this is the same as advancing by n3.
            n2 = 1 + n3;
        }
        if ((n3 = (block[n2++] & 0xFF)) > 0) {
            TextTable.identity = new byte[n3];
            System.arraycopy(block, n2, TextTable.identity, 0, n3);
            n2 += n3;
        }
        TextTable.exitIndex = block[n2++];
        TextTable.tileData = new byte[25];
        System.arraycopy(block, n2, TextTable.tileData, 0, 25);
        n2 += 25;
        final byte count = block[n2++];
        int red = 0;
        int green = 0;
        int blue = 0;
        // Only the first RGB entry is used; the others are skipped
        for (int i = 0; i < count; ++i) {
            if (i == 0) {
                red = (block[n2++] & 0xFF);
                green = (block[n2++] & 0xFF);
                blue = (block[n2++] & 0xFF);
            }
            else {
                n2 += 3;
            }
        }
        // Packs the first triple as 0xRRGGBB; red 0x12, green 0x34 and blue 0x56 give 0x123456.
        TextTable.hudOffset = red << 16 | green << 8 | blue & 0xFF;
        TextTable.boardOffset = 0;
        setResourcePrefix("/20");
        TextTable.byteArrays = readByteArray2D(0);
        updateLoadProgress();
    }
    
    /**
     * The block starts with a count byte, then that many shorts; every remaining byte goes to
     * collisionMap2. Example: an 11-byte block with count 3 reads shorts from bytes 1 to 6 and
     * copies bytes 7 to 10.
     */
    private static void loadShorts() {
        setResourcePrefix("/17");
        final byte[] block = readBlock(0);
        updateLoadProgress();
        int n = 0 + 1;
        final int n2 = block[0];
        TextTable.shortTable = new short[n2];
        int i = 0;
        while (i < n2) {
            TextTable.shortTable[i] = readShort(block, n);
            n += 2;
            ++i;
        }
        TextTable.collisionMap2 = new byte[block.length - n];
        for (i = n; i < block.length; ++i) {
            TextTable.collisionMap2[i - n] = block[i];
        }
    }
    
    /**
     * Runs only while Unit.script is null, so it loads once. The block holds a short count, then
     * four shorts per entry for animTable, then the script bytes. If reading throws before script
     * is assigned, script stays null and the next call tries again.
     */
    private static void loadAnimationData() {
        if (Unit.script == null) {
            setResourcePrefix("/22");
            final byte[] block = readBlock(0);
            updateLoadProgress();
            int n = 0;
            try {
                final short count = readShort(block, n);
                n += 2;
                Unit.animTable = new short[count << 2];
                int i = 0;
                while (i < count) {
                    final int n2 = i << 2;
                    Unit.animTable[n2 + 0] = readShort(block, n);
                    n += 2;
                    Unit.animTable[n2 + 1] = readShort(block, n);
                    n += 2;
                    Unit.animTable[n2 + 2] = readShort(block, n);
                    n += 2;
                    Unit.animTable[n2 + 3] = readShort(block, n);
                    n += 2;
                    ++i;
                }
                Unit.script = new byte[block.length - n];
                for (i = n; i < block.length; ++i) {
                    Unit.script[i - n] = block[i];
                }
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Loads sprite slot n2 from record n under prefix s, only if the slot is empty, so repeat
     * calls reuse the loaded sprite. Slot 60 also gets a character table.
     */
    private static void loadSpriteSlot(final String s, final int n, final int n2) {
        if (TextTable.sprites[n2] == null) {
            setResourcePrefix(s);
            final byte[] block = readBlock(n);
            (TextTable.sprites[n2] = new BitmapFont()).load(block, 0);
            if (n2 == 60) {
                buildCharTable(TextTable.sprites[n2], n2 == 68);
            }
        }
    }
    
    private static void loadNumberedSprite(final int n, final int n2, final int n3) {
        loadSpriteSlot(new StringBuffer().append("/").append(n).toString(), n2, n3);
    }
    
    /**
     * Slot 60 comes from record 1 under "/21"; every other id loads the record with the same
     * number under "/0".
     */
    private static void loadSpriteById(final int n) {
        if (n == 60) {
            loadSpriteSlot("/21", 1, n);
        }
        else {
            loadSpriteSlot("/0", n, n);
        }
    }
    
    /**
     * Reads width and row count, then width × rows cell values; mapWidth and mapRows are updated
     * as a side effect.
     */
    private static byte[] readGrid(final int n) {
        seekRecord(n);
        TextTable.mapWidth = readValue();
        TextTable.mapRows = readValue();
        final byte[] array = new byte[TextTable.mapWidth * TextTable.mapRows];
        for (int i = 0; i < array.length; ++i) {
            array[i] = (byte)readValue();
        }
        return array;
    }
    
    /**
     * Loads a font from record n and sets its palette by game mode. In modes 0, 1 and 3, a day
     * chain longer than one whose last limit is 169 forces paletteIndex to 4, and any positive
     * paletteIndex darkens the palette by 35. In other modes n2 is never assigned, so
     * currentPalette is always set to 0.
     */
    private static BitmapFont loadBitmapFont(final int n) {
        int n2 = 0;
        BitmapFont currentPalette = null;
        final byte[] block = readBlock(n);
        (currentPalette = new BitmapFont()).load(block, 0);
        if (TextTable.gameMode == 0 || TextTable.gameMode == 3 || TextTable.gameMode == 1) {
            if (TextTable.chainLength > 1 && TextTable.levelLimits[TextTable.chainLength - 1] == 169) {
                TextTable.paletteIndex = 4;
            }
            n2 = TextTable.paletteIndex;
        }
        currentPalette.ownsData = false;
        if (TextTable.gameMode == 0 || TextTable.gameMode == 3 || TextTable.gameMode == 1) {
            if (n2 > 0) {
                currentPalette.adjustPalette(0, -35);
            }
            else {
                currentPalette.adjustPalette(0, 0);
            }
        }
        else {
            currentPalette.currentPalette = n2;
        }
        return currentPalette;
    }
    
    /**
     * A negative key state counts as pressed. Returns 1 for keys 5 or 15, -1 for key 14, and
     * otherwise 0 after moving the cursor. With n = 3, moving up from row 0 wraps to row 2, and
     * moving down from row 2 wraps to row 0.
     */
    private static int handleKeys(final int n) {
        int i = n;
        if (TextTable.keyStates[5] < 0 || TextTable.keyStates[15] < 0) {
            return 1;
        }
        if (TextTable.keyStates[14] < 0) {
            return -1;
        }
        i -= 1;
        if (TextTable.keyStates[1] < 0) {
            if (--TextTable.difficulty < 0) {
                TextTable.difficulty = i;
            }
        }
        else if (TextTable.keyStates[2] < 0 && ++TextTable.difficulty > i) {
            TextTable.difficulty = 0;
        }
        // On screen 17, advanceState toggles selectionArmed. While it is armed, keys 11 and 12
        // cycle chainLength through 1..levelLimits.length. Each change sets dayTimer to 32 so
        // drawMenu shows the "DAY" label for 32 frames.
        if (TextTable.screenId == 17) {
            if (advanceState(7, 10, 9, 8)) {
                TextTable.selectionArmed = !TextTable.selectionArmed;
                TextTable.dayTimer = 32;
            }
            if (TextTable.keyStates[11] < 0 && TextTable.selectionArmed) {
                if (++TextTable.chainLength > TextTable.levelLimits.length) {
                    TextTable.chainLength = 1;
                }
                TextTable.dayTimer = 32;
            }
            if (TextTable.keyStates[12] < 0 && TextTable.selectionArmed) {
                if (--TextTable.chainLength < 1) {
                    TextTable.chainLength = TextTable.levelLimits.length;
                }
                TextTable.dayTimer = 32;
            }
        }
        return 0;
    }
    
    private static void drawPanelFrame(final int n, final int n2, final int n3, final int n4) {
        drawFramedBox(n, n2, n3, n4, 16053486);
    }
    
    /**
     * Frame 1 of sprite 34 goes at the bottom-left corner and frame 0 at the bottom-right (x 176);
     * either one can be turned off.
     */
    private static void drawCursors(final boolean b, final boolean b2) {
        if (b) {
            placeSprite(TextTable.sprites[34], 1, 0, 0, 219);
        }
        if (b2) {
            placeSprite(TextTable.sprites[34], 0, 0, 176, 219);
        }
    }
    
    /**
     * Draws text labels in the bottom corners; -1 leaves that corner empty.
     */
    private static void drawSelectionIcons(final int n, final int n2) {
        final int n3 = n;
        final int n4 = n2;
        if (n3 != -1) {
            TextTable.font.drawBytes(TextTable.graphics, getPathBytes(n3), 3, 217, 36);
        }
        if (n4 != -1) {
            TextTable.font.drawBytes(TextTable.graphics, getPathBytes(n4), 173, 217, 40);
        }
    }
    
    /**
     * Tab 0 mutes and tabs 1 to 3 set 100; any other tab leaves the volume unchanged. On screens
     * 23 and 38 a change plays sound 9 as feedback, with a different first argument on each
     * screen.
     */
    private static void updateVolume() {
        final int volume = TextTable.volume;
        switch (TextTable.menuTab) {
            case 0: {
                TextTable.volume = 0;
                break;
            }
            case 3: {
                TextTable.volume = 100;
                break;
            }
            case 2: {
                TextTable.volume = 100;
                break;
            }
            case 1: {
                TextTable.volume = 100;
                break;
            }
        }
        if ((TextTable.screenId == 23 || TextTable.screenId == 38) && volume != TextTable.volume) {
            if (TextTable.screenId == 23) {
                playSound(0, 9, 1, 100, 0);
            }
            else {
                playSound(1, 9, 1, 100, 0);
            }
        }
    }
    
    /**
     * The page is drawn into backgroundImage only while flags2 bit 0x2 is set or music is playing.
     * graphics is swapped to screenGraphics during that draw and then restored, so the page
     * routines draw off screen. After that the image is copied every frame and the highlighted row
     * is painted over it.
     */
    private static void drawMenu(final int n) {
        TextTable.graphics.setClip(0, 0, 176, 220);
        drawPending();
        if ((TextTable.flags2 & 0x2) != 0x0 || TextTable.musicPlaying) {
            final Graphics graphics = TextTable.graphics;
            TextTable.graphics = TextTable.screenGraphics;
            if (n == 0) {
                drawPageA();
            }
            else if (n == 1) {
                drawPageB();
            }
            else {
                drawPageC();
            }
            TextTable.graphics = graphics;
            // Clears bit 0x2 so the page is not redrawn next frame until something sets the bit
            // again.
            TextTable.flags2 &= 0xFFFFFFFD;
        }
        TextTable.graphics.drawImage(TextTable.backgroundImage, 0, 0, 20);
        if (TextTable.dayTimer > 0) {
            --TextTable.dayTimer;
            TextTable.graphics.setColor(0);
            TextTable.graphics.fillRect(0, 0, 40, 12);
            (TextTable.font).currentPalette = 1;
            TextTable.font.drawString(TextTable.graphics, new StringBuffer().append("DAY ").append(TextTable.chainLength).toString(), 2, 1, 20);
            // When the label times out, bits 0x1 and 0x2 are set so the page is redrawn over the
            // spot where "DAY" was.
            if (TextTable.dayTimer == 0) {
                TextTable.flags2 |= 0x3;
            }
        }
        (TextTable.font).currentPalette = 1;
        if (n == 0) {
            // Highlight row y = 97 + difficulty × counter; with counter 12 and difficulty 2 the
            // box sits at y 121 and its text at 123.
            drawBox(12, 97 + TextTable.difficulty * TextTable.counter, 152, 13);
            TextTable.font.drawBytes(TextTable.graphics, getPathBytes(TextTable.leftRows[TextTable.difficulty]), 32, 99 + TextTable.difficulty * TextTable.counter, 20);
        }
        else if (n == 1) {
            drawBox(12, 95 + TextTable.difficulty * TextTable.counter, 152, 13);
            TextTable.font.drawBytes(TextTable.graphics, getPathBytes(TextTable.rightRows[TextTable.difficulty]), 32, 97 + TextTable.difficulty * TextTable.counter, 20);
            byte[] array = null;
            switch (TextTable.difficulty) {
                case 0: {
                    // The first row of page 1 shows label 22 while menuTab is above 0 and label 23
                    // otherwise, with the wrapTag flags set the same way.
                    array = wrapTag((TextTable.menuTab > 0) ? 22 : 23, TextTable.menuTab > 0, TextTable.menuTab < 1);
                    break;
                }
                default: {
                    drawCursors(false, true);
                    break;
                }
            }
            if (array != null) {
                TextTable.font.drawBytes(TextTable.graphics, array, 144, 97 + TextTable.difficulty * TextTable.counter, 24);
            }
        }
        else {
            // Page 2 rows start two pitches down, below the title; difficulty 0 shows label 23 and
            // difficulty 1 shows label 22.
            drawBox(12, 92 + (TextTable.difficulty + 2) * TextTable.counter, 152, 13);
            TextTable.font.drawBytes(TextTable.graphics, getPathBytes(22 + (1 - TextTable.difficulty)), 88, 94 + (TextTable.difficulty + 2) * TextTable.counter, 17);
        }
    }
    
    /**
     * Draws the static part of page 0: right cursor, frame and every left-row label in palette 3;
     * drawMenu then paints the selected row again in palette 1.
     */
    private static void drawPageA() {
        drawCursors(false, true);
        drawPanelFrame(12, 95, 152, 68);
        int n = 99;
        for (int i = 0; i < TextTable.leftRows.length; ++i) {
            (TextTable.font).currentPalette = 3;
            TextTable.font.drawBytes(TextTable.graphics, getPathBytes(TextTable.leftRows[i]), 32, n, 20);
            n += TextTable.counter;
        }
    }
    
    /**
     * Same as page 0 for the right-hand rows, with the left cursor and the on/off tag after row 0.
     */
    private static void drawPageB() {
        drawCursors(true, false);
        drawPanelFrame(12, 93, 152, 34);
        for (int i = 0; i < TextTable.rightRows.length; ++i) {
            (TextTable.font).currentPalette = 3;
            TextTable.font.drawBytes(TextTable.graphics, getPathBytes(TextTable.rightRows[i]), 32, 97 + i * TextTable.counter, 20);
            byte[] array = null;
            switch (i) {
                case 0: {
                    array = wrapTag((TextTable.menuTab > 0) ? 22 : 23, TextTable.menuTab > 0, TextTable.menuTab < 1);
                    break;
                }
            }
            if (array != null) {
                TextTable.font.drawBytes(TextTable.graphics, array, 144, 97 + i * TextTable.counter, 24);
            }
        }
    }
    
    /**
     * Title label 21, then labels 23 and 22 two and three row pitches below it, matching the rows
     * highlighted in drawMenu.
     */
    private static void drawPageC() {
        drawCursors(true, true);
        drawPanelFrame(12, 90, 152, 57);
        (TextTable.font).currentPalette = 3;
        TextTable.font.drawBytes(TextTable.graphics, getPathBytes(21), 88, 94, 17);
        for (int i = 0; i < 2; ++i) {
            TextTable.font.drawBytes(TextTable.graphics, getPathBytes(22 + (1 - i)), 88, 94 + (i + 2) * TextTable.counter, 17);
        }
    }
    
    /**
     * Filled, outlined box with glyph 0 of sprite 34 drawn at its top-left corner; used for the
     * highlighted menu row.
     */
    private static void drawBox(final int n, final int n2, final int n3, final int n4) {
        TextTable.graphics.setColor(6856440);
        TextTable.graphics.fillRect(n, n2, n3, n4);
        TextTable.graphics.setColor(1073328);
        TextTable.graphics.drawRect(n, n2, n3, n4);
        TextTable.sprites[34].drawGlyph(TextTable.graphics, 0, n, n2, 0, 0, 0);
    }
    
    /**
     * Returns to phase 0, points the camera at actor 11 and, when a countdown sprite exists,
     * restarts it with sequence -1 for 32 ticks.
     */
    static final void resetBoard() {
        setPhase(0);
        setCameraFocus(TextTable.actors[11], 0, 0);
        if (TextTable.countdownSprite != null) {
            TextTable.countdownSprite.seq = -1;
            TextTable.countdown2 = 32;
        }
    }
    
    /**
     * Requires activeButton to be non-null. Sets its flag bit 0x1, blanks both sprite layers and
     * drops the reference.
     */
    static final void releaseButton() {
        final Unit activeButton = TextTable.activeButton;
        activeButton.flags |= 0x1;
        TextTable.activeButton.setSprite(0, -1);
        TextTable.activeButton.setSprite(1, -1);
        TextTable.activeButton = null;
    }
    
    /**
     * Zeros the first three levelData bytes and frees actors 52 to 54, the same three slots.
     */
    private static void clearUnitFlags() {
        for (int i = 0; i < 3; ++i) {
            TextTable.levelData[i] = 0;
            final Unit unit;
            if ((unit = TextTable.actors[52 + i]) != null) {
                unit.setSprite(0, 0);
                unit.setFree();
            }
        }
    }
    
    /**
     * Places party actors 0 to 6 at level start, only in modes up to 3. An actor is skipped if it
     * does not exist, if its slotFlags byte is 0 (actor 6 also passes with abilityIndex bit
     * 0x2000), or if it is actor 0 while characterType is 0.
     */
    private static void updateUnitPositions() {
        if (TextTable.gameMode <= 3) {
            for (int i = 0; i < 7; ++i) {
                final Unit unit;
                if ((unit = TextTable.actors[i]) != null && (TextTable.slotFlags[i * 14 + 0 + 0] != 0 || (i > 5 && (TextTable.abilityIndex & 0x2000) != 0x0)) && (i != 0 || TextTable.characterType != 0)) {
                    if (TextTable.prevCommandMode == -1) {
                        // With no previous command mode the actor starts at the centre of zone i.
                        // Shift binds after +, so x 32 and width 16 give (32 + 8) << 8 = 10240.
                        final int n = (200 + i - 200) * 5;
                        unit.px = Unit.zoneBounds[n + 0] + (Unit.zoneBounds[n + 2] >> 1) << 8;
                        unit.py = Unit.zoneBounds[n + 1] + (Unit.zoneBounds[n + 3] >> 1) << 8;
                    }
                    else {
                        int n2;
                        if (TextTable.gameMode == 0) {
                            if (TextTable.prevCommandMode > 3) {
                                n2 = 87;
                            }
                            else {
                                // In mode 0, modes 1 to 3 pick waypoints 26 to 28 (mode 2 gives
                                // index 81) and higher modes pick waypoint 29 (index 87); other
                                // modes use waypoint 7 (index 21).
                                n2 = (126 + (TextTable.prevCommandMode - 1) - 100) * 3;
                            }
                        }
                        else {
                            n2 = 21;
                        }
                        // Snaps to a 16-pixel grid and adds 2048 (8 pixels) to reach the cell
                        // centre: x 37 becomes 32, then 8192 + 2048 = 10240.
                        unit.px = (Unit.waypointPos[n2 + 0] / 16 * 16 << 8) + 2048;
                        unit.py = (Unit.waypointPos[n2 + 1] / 16 * 16 << 8) + 2048;
                        unit.state = 111;
                        if (i == 0) {
                            focusOnActor(i);
                            // The camera target goes 88 pixels right and 80 pixels down from the
                            // view origin, and 32 more on each axis when arriving from command
                            // mode 3 in mode 0.
                            TextTable.actors[11].px = TextTable.viewX + 22528;
                            TextTable.actors[11].py = TextTable.viewY + 20480;
                            if (TextTable.prevCommandMode == 3 && TextTable.gameMode == 0) {
                                final Unit unit2 = TextTable.actors[11];
                                unit2.px += 8192;
                                final Unit unit3 = TextTable.actors[11];
                                unit3.py += 8192;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Ids below 80 name an actor. Higher ids keep an animation slot in the bits above 8, so 0x305
     * selects animations[3]. currentX and currentY follow the same rule.
     */
    static final Sprite currentSprite() {
        int n = 1;
        if (TextTable.lastObjectId >= 80) {
            n = 0;
        }
        if (n != 0) {
            return TextTable.actors[TextTable.lastObjectId].sprites[0];
        }
        return TextTable.animations[TextTable.lastObjectId >> 8];
    }
    
    static final int currentX() {
        int n = 1;
        if (TextTable.lastObjectId >= 80) {
            n = 0;
        }
        if (n != 0) {
            return TextTable.actors[TextTable.lastObjectId].px;
        }
        return TextTable.animX[TextTable.lastObjectId >> 8];
    }
    
    static final int currentY() {
        int n = 1;
        if (TextTable.lastObjectId >= 80) {
            n = 0;
        }
        if (n != 0) {
            return TextTable.actors[TextTable.lastObjectId].py;
        }
        return TextTable.animY[TextTable.lastObjectId >> 8];
    }
    
    /**
     * Nothing happens while a countdown runs and input is still delayed. Opening (b true) saves
     * the current screen in achievementIndex and moves screen 67 to 68 and any other screen to 38.
     * Closing returns to the saved screen, except that 67 goes to 69. Opening is skipped if the
     * menu is open.
     */
    private static void changeScreen(final boolean b) {
        if (TextTable.countdown < 0 || TextTable.inputDelay <= 0) {
            if (b) {
                clearMessage();
                if (TextTable.menuOpen) {
                    return;
                }
                TextTable.achievementIndex = TextTable.screenId;
                final int n = 67;
                if (TextTable.screenId == n) {
                    TextTable.screenId = 68;
                }
                else {
                    resetPlayers();
                    TextTable.screenId = 38;
                }
            }
            else if (TextTable.achievementIndex == 67) {
                TextTable.screenId = 69;
            }
            else {
                TextTable.screenId = TextTable.achievementIndex;
            }
            // Screens 38 and 43 are menus, so the cursor starts at row 0 and the game is paused;
            // any other screen is resumed with its dirty bits raised so it redraws.
            if (TextTable.screenId == 38) {
                TextTable.difficulty = 0;
                TextTable.paused2 = true;
                showMenuScreen(0);
            }
            else if (TextTable.screenId == 43) {
                TextTable.difficulty = 0;
                TextTable.paused2 = true;
                showMenuScreen(0);
            }
            else {
                TextTable.flags2 |= 0x10;
                TextTable.dirtyFlags |= 0x7F;
                // Returning to saved screen 37 keeps the game paused.
                if (TextTable.achievementIndex != 37) {
                    TextTable.paused2 = false;
                }
                resumeScreen(0);
            }
            // Key states are cleared so the key that caused the change does not also act on the
            // new screen.
            clearKeyStates();
        }
    }
}
