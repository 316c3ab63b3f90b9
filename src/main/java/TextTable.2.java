/*
 * Runs scripted cutscene timelines on top of the game canvas: loadScripts splits a packed byte
 * stream into blocks of per-sprite scripts, startBlock arms one block, and updateScripts is meant
 * to be called once per tick to advance it. Each script is a list of timeline entries (a 2-byte
 * due tick, an opcode count, then the opcodes), and a per-script read offset in blockOffsets
 * advances entry by entry as the block's tick counter in blockState passes each due tick. Opcodes
 * 100 and up go through executeOpcode and can set a wait (levelA, drawCount) that locks the
 * timeline until updateScripts sees the condition met. Lower opcodes move the camera or a sprite
 * toward a target, keeping the dataStreamC unit grid in step, and finishBlock tears the block down
 * when every script has reached its end.
 */
import java.util.Vector;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: script loading, timeline start and finish, sprite movement along
// scripts and execution of the script opcodes.
public final class TextTable extends GameCanvas implements Runnable {

    /**
     * Set by opcode 117 to the slot of the named sprite.
     */
    public static int currentSlot;
    public static int selectedIndex = -1;
    /**
     * Sized 98 here; not read or written by the code below.
     */
    static byte[] slotFlags = new byte[98];
    static byte[] workBytes;
    /**
     * Switched by opcode 112 (0 clears, anything else sets) and cleared when a block finishes.
     */
    static boolean isPaused;
    static byte[] rawData;
    static byte gameMode = 0;
    static int frameCounter;
    static int frameTimer;
    static int nextEventTime = Integer.MAX_VALUE;
    static int eventTimer;
    static boolean stageCleared;
    static Scene currentScene;
    static Scene nextScene;
    static int scrollSpeed = 12800;
    static int scrollX;
    static int scrollY;
    static int[] anchorPoints = {22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512,
            27648, 512, 7680};
    static int menuSelection;
    static boolean menuOpen;
    static int menuCursor;
    static int menuScroll;
    static Unit activeObject;
    static Unit[] actors = new Unit[56];
    static int dirtyFlags;
    static int dialogTimer;
    static int blockTimer;
    static int storyProgress;

    // terrain types and the unit standing on each map cell
    static byte[] collisionMap3;
    /**
     * Holds the actor slot standing on each cell or -1; the script mover only writes slots below 7
     * and only clears a cell that still holds the moving sprite's slot.
     */
    static byte[] dataStreamC;

    static int stageId;
    /**
     * Cleared together with ending the stage when a block finishes while stageId is -1.
     */
    static Unit activeStage;

    static int mapWidth;

    // camera
    static int viewX, viewY, shakeDy;

    static Vector activeSprites;      // Vector<Unit>
    static short[] spawnTable;        // per-block id
    static int[][] blockOffsets;      // [blockId][subId] → current script read pos
    /**
     * For type-2 scripts, the sprite id the script drives; left at 0 for other script types.
     */
    static int[][] pathTable;
    static byte[][][] frameTable;     // [blockId][subId] → script bytecode
    /**
     * The counter is read as elapsed and then incremented on each tick the timeline is not locked,
     * so waits freeze the block's clock as well.
     */
    static short[] blockState;        // -1 idle, -2 finished, >=0 = tick counter
    /**
     * Per actor slot: another actor slot that findSprite returns instead, or -1 for none.
     */
    static byte[] spriteRedirect;
    /**
     * Id of a block waiting to be started by startPendingBlock, or -1 when none is pending.
     */
    static int bossLife;
    /**
     * Bit 1 set turns off camera scrolling from type-1 scripts.
     */
    static int gridY;
    static boolean scrollLocked;
    /**
     * levelA is the active wait opcode (0 for none) and drawCount its argument: a sprite id for
     * 100 and 102, a tick countdown for 101.
     */
    static int levelA, drawCount;
    /**
     * Operand byte counts of opcodes 100 and up, indexed by opcode minus 100.
     */
    static int[] opcodeSizes;
    static boolean backgroundDrawn;
    static boolean cameraActive;

    /**
     * Layout: one count byte, then per block a 2-byte little-endian spawn id, a script count byte
     * and two ignored bytes; each script has a type byte, an ignored byte, a 2-byte sprite id for
     * type 2 only, a 2-byte entry count and then its entries. Empty input leaves all tables
     * untouched.
     */
    private static void loadScripts(byte[] data) {
        if (data.length == 0) return;

        gridY = 0;
        bossLife = -1;
        int li = 0;
        short blockCount;

        frameTable = new byte[blockCount = (short) data[li++]][][];
        spawnTable = new short[blockCount];
        blockOffsets = new int[blockCount][];
        pathTable = new int[blockCount][];

        for (int i = 0; i < blockCount; i++) {
            spawnTable[i] = (short) ((data[li] & 0xFF) + ((data[li + 1] & 0xFF) << 8));
            li += 2;
            int scriptCount = data[li++];
            // Two header bytes follow the script count that nothing here reads.
            li += 2;

            frameTable[i] = new byte[scriptCount][];
            blockOffsets[i] = new int[scriptCount];
            pathTable[i] = new int[scriptCount];

            for (int c = 0; c < scriptCount; c++) {
                int scriptStart = li, opcodeSize;
                byte scriptType = data[li++];
                // Second header byte of a script, never read.
                li++;

                // scripts of type 2 name the sprite they drive
                switch (scriptType) {
                    case 2:
                        pathTable[i][c] = (data[li] & 0xFF) + ((data[li + 1] & 0xFF) << 8);
                        li += 2;
                        break;
                }

                short timelineLength = (short) ((data[li] & 0xFF)
                        + ((data[li + 1] & 0xFF) << 8));
                li += 2;

                // Offset of the first timeline entry; becomes the script's initial read position.
                int rememPos = li;
                // skip over the timeline entries to find the script's length
                for (int f = 0; f < timelineLength; f++) {
                    // Each entry starts with its 2-byte due tick.
                    li += 2;

                    int opcodeCount = data[li++];

                    for (int o = 0; o < opcodeCount; o++) {
                        // Opcodes 100 and up take their operand length from opcodeSizes; lower
                        // ones are sized by the branches below, and any code not listed has no
                        // operands.
                        if ((opcodeSize = data[li++] & 0xFF) >= 100) {
                            opcodeSize = getOpcodeSize(opcodeSize);
                            li += opcodeSize;
                        } else {
                            if (opcodeSize == 13) {
                                // Opcode 13 carries a 1-byte script index and two 2-byte focus
                                // offsets, 5 bytes in total, matching how updateScripts reads it.
                                li++;
                                li += 2;
                                li += 2;
                                continue;
                            }
                            if (opcodeSize >= 34 && opcodeSize <= 36) {
                                // 34, 35 and 36 give 2, 4 and 6 bytes, plus 2 more, so 4, 6 and 8
                                // operand bytes are skipped.
                                opcodeSize = ((opcodeSize - 34) % 3 + 1) << 1;
                                li += opcodeSize + 2;
                                continue;
                            }
                            if (opcodeSize >= 37 && opcodeSize <= 39) {
                                // Same formula without the extra 2: 37 gives (3 % 3 + 1) << 1 = 2,
                                // 38 gives 4 and 39 gives 6.
                                opcodeSize = ((opcodeSize - 34) % 3 + 1) << 1;
                                li += opcodeSize;
                                continue;
                            }
                            switch (opcodeSize) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    // Movement opcodes carry a 2-byte x and a 2-byte y target.
                                    li += 2;
                                    li += 2;
                                    break;
                                case 42: // 0x2A
                                case 32: // 0x20
                                case 22: // 0x16
                                    // Animation opcodes carry a single animation byte.
                                    li++;
                                    break;
                                case 43:
                                case 44:
                                case 23:
                                case 24:
                                    // Hide and show opcodes carry four flag bytes.
                                    li += 4;
                            }
                        }
                    }
                }
                int scriptSize = li - scriptStart;

                // Two extra bytes are reserved at the end so the initial read offset can be
                // restored when a block restarts; updateScripts treats a script as finished once
                // its offset reaches length - 2.
                frameTable[i][c] = new byte[scriptSize + 2];
                blockOffsets[i][c] = rememPos - scriptStart;
                System.arraycopy(data, scriptStart, frameTable[i][c], 0, scriptSize);

                // the timeline start offset is kept in the last two bytes
                frameTable[i][c][scriptSize] = (byte) (blockOffsets[i][c] & 0xFF);
                frameTable[i][c][scriptSize + 1] = (byte) ((blockOffsets[i][c] >> 8) & 0xFF);
            }
        }
        blockState = new short[spawnTable.length];
        // Every block starts idle (-1) with its scripts positioned at their first entry.
        resetAllBlocks();
    }

    /**
     * Prepares block i for a run: rewinds its scripts and clears the moving-sprite list and any
     * wait. Called by startBlock, and before it by startPendingBlock.
     */
    private static void initBlock(int i) {
        int j;

        byte[][] scripts = frameTable[i];

        for (j = 0; j < scripts.length; j++) {
            // Rewinds the script's read position from the two trailer bytes that loadScripts
            // appended.
            blockOffsets[i][j] = (scripts[j][scripts[j].length - 2] & 0xFF) + ((scripts[j][scripts[j].length - 1] << 8) & 0xFF);
        }

        activeSprites = new Vector<Unit>();
        levelA = drawCount = 0;
    }

    private static void resetAllBlocks() {
        scrollLocked = false;
        int i, j;
        byte[][] scripts;

        for (i = 0; i < blockState.length; i++) {
            blockState[i] = -1;
        }

        for (i = 0; i < spawnTable.length; i++) {
            scripts = frameTable[i];

            for (j = 0; j < scripts.length; j++) {
                blockOffsets[i][j] = (scripts[j][scripts[j].length - 2] & 0xFF) + ((scripts[j][scripts[j].length - 1] << 8) & 0xFF);
            }
        }
        levelA = drawCount = 0;
    }

    // start a timeline
    static void startBlock(int i) {
        // Only one block can run at a time; a request while another runs is dropped, not queued.
        if (anyBlockRunning()) return;

        initBlock(i);
        blockState[i] = 0;

        Unit unit;

        // reset the sprites taking part in the running block
        for (i = 0; i < 7; i++) {
            if ((unit = actors[i]) != null && isSpriteInRunningBlock(unit.scriptId)) {
                unit.speedX = unit.speedY = 0;
                unit.animState = 8;
                unit.setAnimation(0, 8 + unit.animBase);

                // Clears bit 0x80 of the unit's state flags before the cutscene takes it over.
                unit.stateFlags &= ~0x80;

                unit.status[3] = -1;

                // A unit pulled into the cutscene cannot stay as the player's selection.
                if (activeObject == unit) cancelSelection();
            }
        }
    }

    /**
     * Starts the block queued in bossLife once nothing is running; returns true only when it did
     * so, and clears the queue.
     */
    private static boolean startPendingBlock() {
        if (!anyBlockRunning() && bossLife >= 0) {
            initBlock(bossLife);
            startBlock(bossLife);
            bossLife = -1;
            return true;
        }
        return false;
    }

    // stop a timeline
    private static void finishBlock(int i) {
        // Opcodes that add to the moving list run only while a block is active; initBlock creates
        // a fresh list on the next start.
        activeSprites = null;

        isPaused = false;

        cameraActive = true;

        // Units in slots 0 to 6 that isSpriteInRunningBlock still counts as taking part are put
        // into state 20.
        for (int k = 0; k < 7; k++) {
            if (actors[k] != null && isSpriteInRunningBlock(actors[k].scriptId)) {
                actors[k].changeState(20);
            }
        }
        blockState[i] = -2;
        clearRedirects();

        Unit.clearScriptState();

        if (stageId == -1) {
            activeStage = null;
            endStage();
        }
        // Camera returns to actor 11 after every finished block.
        setCameraFocus(actors[11], 0, 0);
        runScriptStep(39, 0);
    }

    private static void lockScroll() {
        scrollLocked = true;
    }

    /**
     * Releases the timeline lock only once no wait is pending.
     */
    private static void unlockScrollIfIdle() {
        if (levelA == 0) scrollLocked = false;
    }

    /**
     * A block is running while its state is a tick counter (0 or more); -1 and -2 both count as
     * not running.
     */
    static boolean anyBlockRunning() {
        if (blockState != null) {
            for (int i = 0; i < blockState.length; i++) {
                if (blockState[i] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int firstRunningBlock() {
        if (blockState != null) {
            for (int i = 0; i < blockState.length; i++) {
                if (blockState[i] >= 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Compares against the scriptId of whatever findSprite returns for each script's sprite, so a
     * redirected sprite counts through its redirect target.
     */
    static boolean isSpriteInRunningBlock(int spriteId) {
        for (int i = 0; i < spawnTable.length; i++) {
            if (blockState[i] >= 0) {
                for (int j = 0; j < frameTable[i].length; j++) {
                    if (findSprite(pathTable[i][j]).scriptId == spriteId) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void clearWait() {
        levelA = 0;
        unlockScrollIfIdle();
    }

    private static void finishAllBlocks() {
        if (frameTable != null) {
            for (int i = 0; i < spawnTable.length; i++) {
                if (blockState[i] >= 0) {
                    finishBlock(i);
                }
            }
        }
    }

    /**
     * Per tick: first checks the pending wait, then steers sprites that were told to move, and,
     * only when not locked by a wait, advances every running block by one tick.
     */
    private static void updateScripts() {
        int i, j;
        Unit unit;

        // wait condition
        if (levelA != 0) {
            switch (levelA) {
                case 100:
                    // until the sprite's animation is done
                    if (findSprite(drawCount).isAnimationDone(0)) {
                        clearWait();
                    }
                    break;

                case 101:
                    // decrement the timer
                    if (--drawCount <= 0) {
                        clearWait();
                    }
                    break;

                case 102:
                    // until the sprite has finished moving
                    if (findSprite(drawCount).moveDone) {
                        clearWait();
                    }
                    break;

                case 103:
                    // until every moving sprite is done
                    for (i = 0; i < activeSprites.size() && ((Unit) activeSprites.elementAt(i)).moveDone; i++)
                        ;
                    if (i == activeSprites.size()) {
                        clearWait();
                    }
                    break;

                case 111:
                    // Waits until the dialog timer is negative and blockTimer is back at -1.
                    if (dialogTimer < 0 && blockTimer == -1) {
                        clearWait();
                    }
                    break;
            }
        }

        // update moving sprites
        do {
            for (i = 0; i < activeSprites.size(); i++) {
                // a sprite that has arrived is taken off the list
                if ((unit = (Unit) activeSprites.elementAt(i)).moveDone) {
                    unit.setAnimation(0, 8 + unit.animBase);
                    activeSprites.removeElementAt(i);
                    break;
                }

                // Positions are fixed point with 8 fractional bits and cells are 16 pixels, so
                // posX 40960 (160 px) gives column 40960 / 16 >> 8 = 10.
                j = (unit.posY / 16 >> 8) * mapWidth + (unit.posX / 16 >> 8);

                // choose the movement mode from the terrain under the sprite
                if (collisionMap3[j] == 4 && (unit.flags & 0x400) != 0) {
                    unit.setMovement(104, 512);
                } else {
                    unit.setMovement(17, 768);
                }
            }
        } while (i < activeSprites.size());

        // execute opcodes
        if (!scrollLocked) {
            int allDone, targetX, targetY, timelineDuration, rememIndex;
            short elapsed, arrivalTime, scriptReaminingTime;
            byte scriptType;
            byte[][] scripts;
            byte[] script;
            for (i = 0; i < spawnTable.length; i++) {
                // skip idle timelines
                if (blockState[i] < 0) continue;

                allDone = 1;
                scripts = frameTable[i];

                // elapsed is the tick number before this tick's increment, so a block's first pass
                // runs with elapsed 0.
                elapsed = blockState[i]++;

                for (j = 0; j < scripts.length; j++) {
                    unit = null;
                    script = scripts[j];
                    // A read offset at length - 2 means the script has reached its trailer and has
                    // nothing left to run.
                    if (blockOffsets[i][j] < script.length - 2) {
                        // fetch the sprite we're processing
                        switch (scriptType = script[0]) {
                            // sprite referenced by sprite_id
                            case 2:
                                unit = findSprite(pathTable[i][j]);
                                break;
                        }

                        targetX = targetY = 0;
                        arrivalTime = -1;

                        // get the time in which the script becomes active
                        scriptReaminingTime = (short) ((script[rememIndex = blockOffsets[i][j]] & 0xFF)
                                + ((script[rememIndex + 1] & 0xFF) << 8));
                        rememIndex += 2;

                        // determine how many opcodes follow
                        timelineDuration = script[rememIndex++];

                        byte opcode = 0;
                        // execute each opcode
                        for (int t = 0; t < timelineDuration; t++) {
                            if ((opcode = script[rememIndex++]) >= 100) {
                                // executeOpcode always returns the operand size, whether or not
                                // the opcode fired this tick.
                                rememIndex += executeOpcode(opcode, script, rememIndex, elapsed, scriptReaminingTime);
                            } else {
                                switch (opcode) {
                                    case 21:
                                    case 11:
                                    case 31:
                                    case 41:
                                    case 12: {
                                        int destX = (short) ((script[rememIndex] & 0xFF)
                                                + ((script[rememIndex + 1] & 0xFF) << 8));
                                        rememIndex += 2;
                                        int destY = (short) ((script[rememIndex] & 0xFF)
                                                + ((script[rememIndex + 1] & 0xFF) << 8));
                                        rememIndex += 2;
                                        // -1: keep the camera's position when no sprite is driven
                                        if (destX == -1) {
                                            if (unit == null) {
                                                destX = viewX >> 8;
                                            }
                                        } else
                                        // -2: relative to unit 11
                                        if (destX == -2) {
                                            destX = (actors[11].posX >> 8) - 88;
                                        }

                                        if (destY == -1) {
                                            if (unit == null) {
                                                destY = viewY >> 8;
                                            }
                                        }
                                        // -2: 80 px above unit 11
                                        else if (destY == -2) {
                                            destY = (actors[11].posY >> 8) - 80;
                                        }

                                        // The target is only taken while the entry is due now or
                                        // later, and arrivalTime is set so the mover below runs.
                                        if (elapsed <= scriptReaminingTime) {
                                            targetX = destX;
                                            targetY = destY;
                                            arrivalTime = scriptReaminingTime;
                                        }
                                        break;
                                    }

                                    case 13: {
                                        short scriptIndex = (short) (script[rememIndex++] & 0xFF);
                                        short focusX = (short) ((script[rememIndex] & 0xFF)
                                                + ((script[rememIndex + 1] & 0xFF) << 8));
                                        rememIndex += 2;

                                        short focusY = (short) ((script[rememIndex] & 0xFF)
                                                + ((script[rememIndex + 1] & 0xFF) << 8));
                                        rememIndex += 2;
                                        // Camera focus fires exactly on the due tick.
                                        if (elapsed == scriptReaminingTime) {
                                            setCameraFocus(findSprite(pathTable[i][scriptIndex]), focusX, focusY);
                                            arrivalTime = scriptReaminingTime;
                                        }
                                        break;
                                    }

                                    case 22:
                                    case 32:
                                    case 42:
                                        if (scriptReaminingTime <= elapsed) {
                                            unit.setAnimation(0, script[rememIndex]);
                                        }
                                        rememIndex++;
                                        break;

                                    // hide the sprite
                                    case 23:
                                    case 43:
                                        // Hides the sprite when due and a test on the four flag
                                        // bytes passes; the operand is skipped either way.
                                        if (scriptReaminingTime <= elapsed && ((script[rememIndex] & 0xFF)
                                                + ((script[rememIndex + 1] & 0xFF) << 8)
                                                + (script[rememIndex + 2] & 0xFF) << 16
                                                + ((script[rememIndex + 3] & 0xFF) << 24)
                                                & 0x800000) != 0) {
                                            unit.flags |= 1;
                                            unit.setAnimation(0, -1);
                                        }
                                        rememIndex += 4;
                                        break;

                                    // show the sprite
                                    case 24:
                                    case 44:
                                        if (scriptReaminingTime <= elapsed && ((script[rememIndex] & 0xFF)
                                                + ((script[rememIndex + 1] & 0xFF) << 8)
                                                + (script[rememIndex + 2] & 0xFF) << 16
                                                + ((script[rememIndex + 3] & 0xFF) << 24)
                                                & 0x800000) != 0) {
                                            unit.flags &= ~1;
                                        }
                                        rememIndex += 4;
                                        break;

                                    case 34:
                                    case 35:
                                    case 36:
                                        rememIndex += (((opcode - 34) % 3 + 1) << 1) + 2;
                                        break;

                                    case 37:
                                    case 38:
                                    case 39:
                                        rememIndex += ((opcode - 34) % 3 + 1) << 1;
                                        break;
                                }
                            }
                        } // and process

                        // Once the due tick is reached or passed, the offset moves past this
                        // entry; before that it stays so the entry is read again next tick.
                        if (scriptReaminingTime == elapsed) {
                            blockOffsets[i][j] = rememIndex;
                        } else if (scriptReaminingTime < elapsed) {
                            blockOffsets[i][j] = rememIndex;
                        }

                        // if there's anything else to process, the timeline goes on
                        if (blockOffsets[i][j] < script.length - 2) {
                            allDone = 0;
                        }

                        // move the camera or the sprite toward the target
                        if (arrivalTime >= 0) {
                            // Type-1 scripts move the camera; the check uses the last opcode read,
                            // so an entry ending in camera focus does not scroll.
                            if (scriptType == 1 && (gridY & 2) == 0) {
                                if (opcode != 13) { // camera scrolling
                                    // spread the remaining distance over the remaining ticks
                                    int stepX = ((targetX << 8) - viewX)
                                            / (arrivalTime - elapsed + 1);
                                    int stepY = ((targetY << 8) - viewY)
                                            / (arrivalTime - elapsed + 1);

                                    // move the camera
                                    viewX += stepX;
                                    viewY += stepY;
                                    updateCamera();
                                    cameraActive = false;
                                }
                            } else if (unit != null && targetX != 0 && targetY != 0 && !activeSprites.contains(unit)) {
                                // spread the remaining distance over the remaining ticks
                                int stepX = ((targetX << 8) - unit.posX) / (arrivalTime - elapsed + 1);
                                int stepY = ((targetY << 8) - unit.posY) / (arrivalTime - elapsed + 1);

                                // the cell the sprite is leaving
                                int oldCell = (unit.posY / 16 >> 8) * mapWidth + (unit.posX / 16 >> 8);

                                // move it
                                unit.posX += stepX;
                                unit.posY += stepY;

                                // keep the map's unit grid in step with the sprite
                                if (unit.slot < 7) {
                                    int newCell;
                                    // On changing cells the old cell is released only if it still
                                    // holds this slot.
                                    if ((newCell = (unit.posY / 16 >> 8) * mapWidth + (unit.posX / 16 >> 8)) != oldCell) {
                                        if (dataStreamC[oldCell] == unit.slot) {
                                            dataStreamC[oldCell] = -1;
                                        }
                                    }

                                    // The new cell is claimed only when free, so another unit
                                    // already there keeps it.
                                    if (dataStreamC[newCell] == -1) {
                                        dataStreamC[newCell] = (byte) unit.slot;
                                    }
                                }
                            }
                        } // move the camera or the sprite?
                    } // script still active?
                } // go through each script

                // have all scripts in the timeline processed?
                if (allDone != 0) {

                    // Runs once every script in the block has reached its trailer.
                    finishBlock(i); // yes, finish it
                }
            } // check all timelines
        } // if script isn't locked
    }

    // get sprite by animation ID (if it exists)
    private static Unit findSprite(int id) {
        int i;

        // Scans all 56 actor slots and returns the first with a matching scriptId, or null when
        // none matches.
        for (i = 0; i < 56; i++) {
            if (actors[i] != null) {
                if (actors[i].scriptId == id) {
                    // found sprite, see if it needs to be redirected
                    if (spriteRedirect[i] != -1) {
                        return actors[spriteRedirect[i]];
                    }
                    return actors[i];
                }
            }
        }

        return null;
    }

    // reset all sprite redirects
    private static void clearRedirects() {
        for (int i = 0; i < 56; i++) {
            spriteRedirect[i] = -1;
        }
    }

    /**
     * Every wait also locks the timeline until clearWait releases it.
     */
    private static void setWait(int level, int count) {
        lockScroll();

        levelA = level;
        drawCount = count;
    }

    private static int getOpcodeSize(int opcode) {
        return opcodeSizes[opcode - 100];
    }

    /**
     * Runs a high opcode only on the tick equal to its entry's due tick; the returned operand size
     * lets the caller step over it either way.
     */
    private static int executeOpcode(int opcodeID, byte[] script, int pos, int elapsedTime, int opcodeElapsedTime) {
        int spriteId, counter = getOpcodeSize(opcodeID);

        // skip this opcode if the time isn't up
        if (elapsedTime != opcodeElapsedTime) {
            return counter;
        }

        switch (opcodeID) {

            case 100:
                // wait for the sprite's animation to finish
                setWait(opcodeID, script[pos] & 0xFF);
                break;

            case 102:
                // wait for the sprite to stop moving
                setWait(opcodeID, script[pos] & 0xFF);
                break;

            case 103:
                // wait until all moving sprites are done
                setWait(opcodeID, 0);
                break;

            case 110:
                // Opens a dialog with a 2-byte little-endian id taken from the operand.
                openDialog(0, ((script[pos] & 0xFF) + ((script[pos + 1] & 0xFF) << 8)), -1, 1, -1, 1, null, -1);
                break;

            case 108: // 0x6C:
                beginEvent();
                break;

            case 109:
                endEvent();
                break;

            case 113: // 0x71:
                runScriptStep(40, 0);
                break;

            case 107: { // 0x6B:
                // start an action on a sprite and wait for it
                spriteId = script[pos++] & 0xFF;
                int action = script[pos] & 0xFF;
                Unit sprite = findSprite(spriteId);
                // The action id is turned into its opcode number through the action table before
                // the sprite is started.
                sprite.startAction(findOpcodeIndex(action));
                // Listed so updateScripts steers it each tick and wait 103 can wait for it.
                activeSprites.addElement(sprite);
                break;
            }

            case 106: { // 0x6A:
                // move a sprite beside another one, or make it follow it
                spriteId = script[pos++] & 0xFF;
                int targetId = script[pos++] & 0xFF;
                int side = script[pos] & 0xFF;
                Unit mover = findSprite(spriteId);
                Unit target = findSprite(targetId);
                if (side <= 3) {
                    // Sides 0 to 3 pick an offset pair from Unit.directionOffsets, added to the
                    // target's cell: side 2 reads entries 4 and 5.
                    mover.moveTo(((target.posX / 16) >> 8) + Unit.directionOffsets[(side << 1) + 0],
                            ((target.posY / 16) >> 8) + Unit.directionOffsets[(side << 1) + 1], false);
                } else {
                    mover.follow(target, true);
                }
                activeSprites.addElement(mover);
                break;
            }

            case 101: // 0x65:
                // wait a number of ticks
                setWait(opcodeID, 16 * (script[pos] & 0xFF));
                break;

            case 111:
                setWait(opcodeID, 0);
                break;

            case 112: // 0x70:
                if ((script[pos] & 0xFF) == 0) {
                    isPaused = false;
                } else {
                    isPaused = true;
                }
                break;

            case 105: // 0x69:
                findSprite(script[pos] & 0xFF).setAnimation(1, -1);
                break;

            case 115: // 0x73:
                findSprite(script[pos] & 0xFF).clearEffect(-1);
                break;

            case 104: // 0x68:
                spriteId = script[pos++] & 0xFF;

                findSprite(spriteId).setAnimation(1, script[pos] & 0xFF);
                break;

            case 114: { // 0x72:
                spriteId = script[pos++] & 0xFF;
                int effect = script[pos] & 0xFF;
                findSprite(spriteId).applyEffect(-1, effect);
                break;
            }

            case 116: { // 0x74:
                Unit sprite = findSprite(script[pos] & 0xFF);
                sprite.setControl(1);
                // Status entries 5 and 6 are set to the sprite's own slot and 1 after control mode
                // 1 is set.
                sprite.status[5] = sprite.slot;
                sprite.status[6] = 1;
                break;
            }

            case 117: // 0x75:
                currentSlot = findSprite(script[pos] & 0xFF).slot;
                break;
        }
        return counter;
    }

    // map an action id to its script opcode (100 + table row)
    private static int findOpcodeIndex(int action) {
        for (int i = 0; i < Unit.actionTable.length; i += 3) {
            if (Unit.actionTable[i + 2] == action) {
                return 100 + i / 3;
            }
        }
        return -1;
    }

    /**
     * Only id 2 is gated, on storyProgress reaching 123; every other id is always met.
     */
    private static boolean isConditionMet(int id) {
        switch (id) {
            case 2:
                if (storyProgress >= 123) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * Reopens the menu at selection 0, asks for the background to be redrawn, runs script step 42
     * and sets the three low dirty bits.
     */
    private static void resetGame2() {
        menuSelection = 0;

        menuOpen = true;
        backgroundDrawn = false;
        runScriptStep(42, 0);
        dirtyFlags |= 7;
    }
}
