/*
 * Runs the hero's per-tick interaction logic and keeps a fixed pool of 30 effect sprites.
 * handleHeroInput moves actors[11] through moveHero, then asks chooseAction which object or team
 * unit is in reach, picks an action code and icon, and either dispatches it on the fire key or
 * records it in actionPending and engaged. The effect pool is filled by spawnEffect, aged by
 * updateProjectiles, stamped into the 12 by 14 collisionMap window by markBlockedTiles and placed
 * on screen by repositionProjectiles. These pool methods share parallel arrays indexed by slot,
 * which initProjectiles must allocate first. All state is static and shared across the class.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class TextTable extends GameCanvas implements Runnable {
    public static int selectedIndex = -1;
    /**
     * Seven team slots of 14 bytes each; byte 0 of a slot marks it present and byte 1 holds the
     * game mode it belongs to, compared with gameMode.
     */
    static byte[] slotFlags = new byte[98];
    static byte[] levelData;
    static byte[] collisionMap2;
    static byte[] statusBytes = new byte[24];
    static byte modeByte = 0;
    static int tick;
    static int limitValue = Integer.MAX_VALUE;
    static boolean followCamera;
    static int cycleCount;
    static boolean engaged;
    static Unit activeStage;
    static long timestamp;
    static int mapLimit = 12800;
    static int bonusTimer;
    static short[] spawnTable;
    static Sprite cursorSprite;
    /**
     * Eight x,y pairs in the same fixed-point units as unit positions, where value / 16 >> 8 gives
     * a tile; 22528 becomes 1408, then tile 5.
     */
    static int[] spawnPoints = {22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512, 27648, 512,
            7680};
    static boolean overlayVisible;
    static int teamSize;
    static int cameraZoom;
    static int actionTimer;
    static int actionIcon;
    static int focusedActor;
    static boolean cameraSettled;
    /**
     * Indexed by fixed role: slots 0 to 6 are team units, 11 is the hero moved by moveHero, and
     * other indices are probed one by one in chooseAction.
     */
    static Unit[] actors = new Unit[56];
    static int nextScreen = -1;
    static int spriteIndex;
    static int flakeCount;
    static int reachX;
    static int reachY;
    static int breakX;
    static int screenX;
    static int armorPercent;
    static BitmapFont[] sprites;
    static byte[][] animFrames = new byte[3][];
    static int mapWidth, mapRows;
    /**
     * A 12 by 14 window of cells relative to the view's top-left tile, written by markBlockedTiles
     * at col + row * 12.
     */
    static byte[] collisionMap;
    static int barWidth;
    static int superFlags;
    static int lastAttacker;
    static int blockTimer;
    static int characterType;
    static int phase;
    static boolean actionQueued;
    static short[] shortTable;
    static byte[] triggerData;
    /**
     * Effect pool: this and the five arrays below are parallel and indexed by slot; actionTimers
     * holds the effect type and zero means free, effectX and effectY are world positions in 1/256
     * pixel units, effectAge counts ticks.
     */
    static Sprite[] actionPool;
    static int[] actionTimers;
    static int[] effectX;
    static int[] effectY;
    static int[] effectAge;
    static byte[] effectFlags;
    static int viewX;
    static int viewY;
    static int gameMode;
    static int[] flakeX;
    static int difficulty;
    static short[] auxShorts;
    static Graphics graphics;
    static byte[] keyStates;
    static boolean actionPending;
    static boolean skipPhysicsTick;
    static int lastObjectId;
    static int cameraObjectId;

    // Looks for a trigger record of the previous step and replays it, or reports why it cannot run.
    private static void retryPreviousTrigger() {
        // Only runs while characterType is below 190 and gameMode is at most 3; each block starts
        // at shortTable[block - 1] with a count byte followed by 17-byte records whose byte 0 is
        // the step and byte 15 the mode.
        if (characterType < 190 && gameMode <= 3) {
            int previousStep = characterType - 1;
            int savedStep = characterType;
            int found = 0;
            for (int block = 1; block < 52; block++) {
                int pos = shortTable[block - 1];
                byte count = triggerData[pos++];
                int record = 0;
                while (record < count) {
                    int step = triggerData[pos + 0] & 0xff;
                    byte mode = triggerData[pos + 15];
                    if (step == previousStep) {
                        found = 1;
                        // A record for the current mode is replayed by stepping characterType back
                        // first; if runTrigger refuses, characterType is restored and found
                        // cleared, so the search goes on to later records.
                        if (mode == gameMode) {
                            characterType = previousStep;
                            if (!runTrigger(block, -1)) {
                                found = 0;
                                characterType = savedStep;
                            }
                        } else {
                            // A matching step recorded for another mode leaves found set, so only
                            // a view is shown and the search stops; for example gameMode 0 with a
                            // record of mode 4 calls setView(9, null, 1, 0, 0).
                            switch (gameMode) {
                                case 0:
                                    switch (mode) {
                                        case 1:
                                            setView(7, (Unit) null, 210, 0, 0);
                                            break;
                                        case 2:
                                            setView(7, (Unit) null, 211, 0, 0);
                                            break;
                                        case 3:
                                            setView(7, (Unit) null, 212, 0, 0);
                                            break;
                                        case 4:
                                            setView(9, (Unit) null, 1, 0, 0);
                                            break;
                                        case 5:
                                            setView(9, (Unit) null, 2, 0, 0);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    setView(7, (Unit) null, 210, 0, 0);
                                    break;
                                case 2:
                                    setView(7, (Unit) null, 211, 0, 0);
                                    break;
                                case 3:
                                    setView(7, (Unit) null, 212, 0, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // Stops at the first record that ended the search, both here and in the outer
                    // loop below.
                    if (found != 0) {
                        break;
                    }
                    record++;
                    pos += 17;
                }
                if (found != 0) {
                    return;
                }
            }
        }
    }

    /**
     * Sends every present team unit of the current mode to nextState 90 and clears its move
     * target, skipping units in state 177 or 199.
     */
    private static void resetTeamUnits() {
        for (int slot = 0; slot < 7; slot++) {
            if (slotFlags[slot * 14 + 0 + 0] != 0 && slotFlags[slot * 14 + 0 + 1] == gameMode
                    && actors[slot].state != 177 && actors[slot].state != 199) {
                Unit follower;
                // For slot 2, also releases actors[32] when that unit targets it, so it no longer
                // tracks the team unit.
                if (slot == 2 && (follower = actors[32]) != null && follower.target == actors[slot]) {
                    follower.target = null;
                    actors[slot].nextState = 35;
                }
                actors[slot].nextState = 90;
                actors[slot].moveTarget = null;
            }
        }
    }

    /**
     * Same slot filter as resetTeamUnits but with no state exclusions, setting nextState 208.
     */
    private static void idleTeamUnits() {
        for (int slot = 0; slot < 7; slot++) {
            if (slotFlags[slot * 14 + 0 + 0] != 0 && slotFlags[slot * 14 + 0 + 1] == gameMode) {
                actors[slot].nextState = 208;
                actors[slot].moveTarget = null;
            }
        }
    }

    /**
     * Must run before any other pool method, since they all index these arrays without checks; seq
     * -1 marks a sprite with no sequence running.
     */
    private static void initProjectiles() {
        actionPool = new Sprite[30];
        actionTimers = new int[30];
        effectX = new int[30];
        effectY = new int[30];
        effectAge = new int[30];
        effectFlags = new byte[30];

        for (int slot = 0; slot < 30; ++slot) {
            actionPool[slot] = new Sprite(null, 0, 0);
            actionPool[slot].seq = -1;
        }
    }

    /**
     * Claims a free pool slot for an effect of the given type at world position x, y and returns
     * its index, or -1 when none can be used.
     */
    static final int spawnEffect(int fontIndex, int sequence, int type, int x, int y, int flags) {
        int slot;
        // Finds the lowest free slot, where a zero in actionTimers means free.
        for (slot = 0; slot < 30 && actionTimers[slot] != 0; slot++) {}
        if (slot == 30) {
            return -1;
        }
        // the last slot is kept for effects of type 92
        if (type == 92) {
            // Type 92 prefers slot 29 when free but otherwise takes the lowest free slot; any
            // other type is refused when the only free slot is 29, so with slots 0 to 28 busy,
            // type 80 gets -1 while type 92 gets 29.
            if (actionTimers[29] == 0) {
                slot = 29;
            }
        } else if (slot == 29) {
            return -1;
        }
        Sprite sprite = actionPool[slot];
        // fontIndex -1 keeps the font the pooled sprite already had from its last use.
        if (fontIndex != -1) {
            sprite.font = sprites[fontIndex];
        }
        sprite.flags = flags;
        sprite.layer = 0;
        sprite.frame = 0;
        sprite.startSequence(sequence);
        effectFlags[slot] = 0;
        actionTimers[slot] = type;
        effectX[slot] = x;
        effectY[slot] = y;
        effectAge[slot] = 0;
        // Flag 0x20 puts the sprite into the sorted list through insertSprite; types 80 and 91 get
        // layers 3 and 2 plus bit 1 in effectFlags, and type 92 gets layer 8, which
        // markBlockedTiles ignores.
        if ((sprite.flags & 0x20) != 0) {
            switch (type) {
                case 80:
                    sprite.layer = 3;
                    effectFlags[slot] |= 1;
                    break;
                case 91:
                    sprite.layer = 2;
                    effectFlags[slot] |= 1;
                    break;
                case 92:
                    sprite.layer = 8;
                    break;
                default:
                    break;
            }
            insertSprite(sprite);
        }
        return slot;
    }

    /**
     * Ages live effects by one tick and keeps sorted sprites ordered by their world y.
     */
    private static void updateProjectiles() {
        for (int slot = 0; slot < 30; slot++) {
            int type;
            if ((type = actionTimers[slot]) != 0) {
                switch (type) {
                    case 92:
                        // Type 92 frees its slot after 40 calls.
                        effectAge[slot]++;
                        if (effectAge[slot] >= 40) {
                            actionTimers[slot] = 0;
                        }
                        break;
                    case 93:
                        // Type 93 only animates on difficulty 2: a finished sequence is parked at
                        // seq -1, and an idle one restarts when randomBetween(0, 100) returns
                        // below 30, at a random point offset from viewX, viewY.
                        if (difficulty == 2) {
                            if (actionPool[slot].finished) {
                                actionPool[slot].seq = -1;
                                actionPool[slot].finished = false;
                                break;
                            }
                            if (actionPool[slot].seq == -1 && randomBetween(0, 100) < 30) {
                                actionPool[slot].startSequence(0);
                                effectX[slot] = viewX + randomBetween(0, 45056);
                                effectY[slot] = viewY + randomBetween(0, 40960);
                            }
                        }
                        break;
                    default:
                        break;
                }
                Sprite sprite;
                if (((sprite = actionPool[slot]).flags & 0x20) != 0) {
                    // Reads actionTimers again because the type 92 case may have just freed the
                    // slot; a freed sorted sprite is unlinked in that same tick instead of being
                    // re-sorted.
                    if (actionTimers[slot] != 0) {
                        resortSprite(effectY[slot], sprite);
                    } else {
                        unlinkSprite(sprite);
                    }
                }
            }
        }
    }

    /**
     * Marks collisionMap cells covered by the collision box of each live effect that has a running
     * sequence and a layer below 8.
     */
    private static void markBlockedTiles() {
        // Positions map to tiles by / 16 >> 8, a division by 4096; for example viewX 40960 gives
        // 2560, then column 10.
        int originCol = viewX / 16 >> 8;
        int originRow = viewY / 16 >> 8;
        for (int slot = 0; slot < 30; slot++) {
            Sprite sprite;
            if (actionTimers[slot] != 0 && (sprite = actionPool[slot]).seq != -1 && sprite.layer < 8) {
                int[] box = sprite.getCollisionBox(false);
                int x = effectX[slot];
                int y = effectY[slot];
                int left = (x + box[0]) / 16 >> 8;
                int top = (y + box[1]) / 16 >> 8;
                int right = (x + box[2]) / 16 >> 8;
                int bottom = (y + box[3]) / 16 >> 8;
                for (int col = left; col <= right; col++) {
                    for (int row = top; row <= bottom; row++) {
                        if (col >= 0 && col < mapWidth && row >= 0 && row < mapRows) {
                            int tile = col + row * mapWidth;
                            // Tiles whose value in animFrames[2] is 255 are never marked; the rest
                            // are marked only if they fall inside the 12 by 14 window.
                            if ((animFrames[2][tile] & 0xff) != 255) {
                                int screenCol = col - originCol;
                                int screenRow = row - originRow;
                                if (screenCol >= 0 && screenCol < 12 && screenRow >= 0 && screenRow < 14) {
                                    collisionMap[screenCol + screenRow * 12] = 1;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Converts each live effect to screen space: offsets and camera are in pixels and shifted left
     * by 8 to match effectX and effectY; e.g. effectX 5120, cameraX 10, offsetX 4 gives 5120 -
     * 2560 + 1024 = 3584.
     */
    private static void repositionProjectiles(int offsetX, int offsetY, int cameraX, int cameraY) {
        for (int slot = 0; slot < 30; ++slot) {
            if (actionTimers[slot] != 0) {
                Sprite sprite = actionPool[slot];
                sprite.x = effectX[slot] - (cameraX << 8) + (offsetX << 8);
                sprite.y = effectY[slot] - (cameraY << 8) + (offsetY << 8);
                // Only sprites outside the sorted list are painted and advanced here.
                if ((sprite.flags & 0x20) == 0) {
                    sprite.paint(graphics);
                    sprite.advance();
                }
            }
        }
    }

    /**
     * Steps the hero using findActiveSlot's result and returns true whenever that slot is not -1,
     * whether or not the hero moved; followCamera records whether the hero is moving after the
     * step.
     */
    private static boolean moveHero(boolean run) {
        int slot = findActiveSlot();
        boolean moved = false;
        actors[11].tryStep(slot, run);
        followCamera = actors[11].isMoving();
        if (slot != -1) {
            moved = true;
        }

        return moved;
    }

    private static void handleHeroInput() {
        // Runs only while the hero has a running sequence and is not in state 18 or 19; moveHero
        // comes first so followCamera is current when actionPending is decided below.
        if (actors[11].sprites[0].seq != -1 && actors[11].state != 18 && actors[11].state != 19) {
            moveHero(false);
            int previousIcon = actionIcon;
            // Clears the highlight on the previously focused actor; chooseAction may set a new one
            // during this call.
            if (focusedActor != -1 && actors[focusedActor] != null) {
                actors[focusedActor].setSprite(2, -1);
            }

            boolean wasEngaged = engaged;
            // lastObjectId and skipPhysicsTick are reset before chooseAction so that values set by
            // the probes in this call can be told apart from earlier ones.
            cameraObjectId = lastObjectId;
            lastObjectId = -1;
            skipPhysicsTick = false;
            int action = chooseAction();
            actionIcon = -1;
            int objectIndex = -1;
            int tile = tileAt(actors[11].px / 16 >> 8, actors[11].py / 16 >> 8);
            // findTopInteractable is only called when chooseAction found nothing; then visible
            // sprites 209 to 212 and 218 are checked in that order, each queuing its message with
            // an unlock flag.
            if (action == -1 && (objectIndex = findTopInteractable()) < 0) {
                if (isSpriteVisible(209)) {
                    action = 20;
                    actionIcon = -1;
                    queueMessage(47, characterType < 77);
                } else if (isSpriteVisible(212)) {
                    action = 44;
                    actionIcon = -1;
                    if (gameMode == 0) {
                        queueMessage(30, isLevelUnlocked(3));
                    } else {
                        queueMessage(33, isLevelUnlocked(0));
                    }
                } else if (isSpriteVisible(210)) {
                    action = 42;
                    actionIcon = -1;
                    if (gameMode == 0) {
                        queueMessage(31, isLevelUnlocked(1));
                    } else {
                        queueMessage(33, isLevelUnlocked(0));
                    }
                } else if (isSpriteVisible(211)) {
                    action = 43;
                    actionIcon = -1;
                    if (gameMode == 0) {
                        queueMessage(32, isLevelUnlocked(2));
                    } else {
                        queueMessage(33, isLevelUnlocked(0));
                    }
                } else if (characterType > 147 && isSpriteVisible(218)) {
                    action = 49;
                } else if (skipPhysicsTick) {
                    halveScrollStep();
                }
            }

            if (objectIndex != -1 || action != -1) {
                halveScrollStep();
            }

            // With the fire key pressed (keyStates[5] negative) in hero state 3 or 5 the key is
            // consumed and the action dispatched; otherwise a hero with nothing to act on gets
            // command 1, and one with a target gets command 3.
            if (keyStates[5] < 0 && (actors[11].state == 3 || actors[11].state == 5)) {
                keyStates[5] = 0;
                dispatchCommand(action, objectIndex, tile);
            } else if (action == -1 && objectIndex == -1) {
                actors[11].counters[2] = Integer.MAX_VALUE;
                actors[11].command = 1;
                actionPending = false;
                // engaged survives only when it was false on entry and chooseAction set it during
                // this call; false then true stays true, while true then true becomes false.
                if (wasEngaged || !engaged) {
                    engaged = false;
                }
            } else {
                actors[11].command = 3;
                if (!followCamera) {
                    actionPending = true;
                }
            }

            // Sets the 4 bit of superFlags whenever the icon changed during this call.
            if (actionIcon != previousIcon) {
                superFlags |= 4;
            }
        }
    }

    /**
     * Probes candidate actors in a fixed priority order with tryMoveObject and returns the first
     * action code that applies, or -1; it may also set actionIcon and focusedActor on the way.
     */
    private static int chooseAction() {
        // Above phase 4 nothing is probed and actionTimer is left untouched.
        if (phase > 4) {
            return -1;
        }
        actionTimer = 0;
        // actors[26] sets icon 45 even when it yields no action, in which case the later probes
        // still run and can replace the icon.
        if (tryMoveObject(actors[26], 0)) {
            actionIcon = 45;
            if (blockTimer < 0 && !cameraSettled) {
                return 17;
            }
        }

        // Actors 52 to 54 map to actions 60 to 62, each gated by characterType reaching
        // levelData[6] to levelData[8]; index 1 is skipped while actors[1] is in state 58 or 64,
        // and only sprite sequences 0 or 2 qualify.
        int actorIndex = 52;
        int index = 0;
        while (index < 3) {
            int seq;
            if (characterType >= levelData[index + 6] && tryMoveObject(actors[actorIndex], 0)
                    && (index != 1 || actors[1].state != 58 && actors[1].state != 64)
                    && ((seq = actors[actorIndex].sprites[0].seq) == 0 || seq == 2)) {
                actionIcon = 46;
                return 60 + index;
            }
            index++;
            actorIndex++;
        }

        if (tryMoveObject(actors[31], 0)) {
            actionIcon = 46;
            return 19;
        }

        if (tryMoveObject(actors[10], 0) && characterType >= 162) {
            actionIcon = 54;
            return 2;
        }

        if (tryMoveObject(actors[25], 0)) {
            actors[25].setSprite(2, 10);
            actionIcon = 54;
            focusedActor = 25;
            return 3;
        }

        // Units 15 to 21 return actions 51 to 57 and are skipped in phase 2; only unit 15 is
        // probed with mode 1.
        if (phase != 2) {
            for (int unitIndex = 15; unitIndex <= 21; unitIndex++) {
                int mode;
                if (unitIndex == 15) {
                    mode = 1;
                } else {
                    mode = 0;
                }
                if (tryMoveObject(actors[unitIndex], mode)) {
                    return 51 + (unitIndex - 15);
                }
            }
        }

        if (tryMoveObject(actors[24], 0)) {
            return 40;
        }

        if (characterType >= 94 && tryMoveObject(actors[32], 0)) {
            actionIcon = 38;
            return 41;
        }

        if (characterType >= 7 && actors[12] != null && tryMoveObject(actors[12], 0)) {
            actors[12].setSprite(2, 3);
            actionIcon = 36;
            focusedActor = 12;
            return 0;
        }

        if (characterType >= 11 && actors[13] != null && tryMoveObject(actors[13], 0)) {
            actors[13].setSprite(2, 3);
            actionIcon = 35;
            focusedActor = 13;
            return 1;
        }

        if (tryMoveObject(actors[39], 0)) {
            return 47;
        }

        // The team scan runs for characterType 174 with actionQueued, for 176, or when actors[33]
        // cannot be reached; otherwise the result is action 46 with icon 38.
        if (characterType == 174 && actionQueued || characterType == 176 || !tryMoveObject(actors[33], 0)) {
            int result = -1;
            for (int slot = 0; slot < 7; slot++) {
                Unit unit;
                // A team unit counts when its slot is present, the mode byte read at slot
                // unit.type matches gameMode, and no running block holds its lookRange sprite.
                if ((unit = actors[slot]) != null && slotFlags[slot * 14 + 0 + 0] != 0
                        && slotFlags[unit.type * 14 + 0 + 1] == gameMode
                        && (!anyBlockRunning() || !isSpriteInRunningBlock(unit.lookRange))) {
                    int seq = unit.sprites[0].seq;
                    boolean hadSkip = skipPhysicsTick;
                    // Only the first unit hit is handled; a hit that came only from this probe
                    // newly setting skipPhysicsTick leaves result at -1 but still goes through the
                    // pause and engage steps below.
                    if (result == -1 && (tryMoveObject(unit, 0) || !hadSkip && skipPhysicsTick)) {
                        if (hadSkip || !skipPhysicsTick) {
                            result = 7;
                        }

                        if (unit.counters[3] <= 0) {
                            // Bit 0x80 marks a paused unit: on the first hit its walk animation is
                            // stopped, counters[3] set to 16 and the bit set, unless it is in
                            // state 19 with its first path node on the hero's tile.
                            if ((unit.abilities & 0x80) == 0) {
                                if (unit.state != 19 || unit.pathNodes[unit.pathStart]
                                        != (actors[11].py / 16 >> 8) * mapWidth + (actors[11].px / 16 >> 8)) {
                                    if (seq >= 17 && seq <= 20 || seq >= 4 && seq <= 7) {
                                        unit.setSprite(0, 8 + unit.facing);
                                        unit.setVelocityFromFacing(0);
                                    }

                                    unit.counters[3] = 16;
                                    unit.abilities |= 0x80;
                                }

                                // Changing lastAttacker resets the slot flags and sets the low
                                // seven bits of superFlags.
                                if (lastAttacker != slot) {
                                    resetSlotFlags();
                                    superFlags |= 0x7f;
                                }

                                lastAttacker = slot;
                                selectedIndex = slot;
                            } else if (!followCamera) {
                                actionPending = true;
                                engaged = true;
                                activeStage = unit;
                                unit.abilities &= ~0x80;
                                unit.nextFacing = unit.pathDirection(unit.px / 16 >> 8, unit.py / 16 >> 8);
                            }
                        }
                    } else if ((unit.abilities & 0x80) != 0) {
                        unit.abilities &= ~0x80;
                        unit.counters[3] = -1;
                        if (seq >= 8 && seq <= 11) {
                            unit.nextFacing = unit.pathDirection(unit.px / 16 >> 8, unit.py / 16 >> 8);
                        }
                    }
                }
            }

            return result;
        }

        actionIcon = 38;
        return 46;
    }
}
