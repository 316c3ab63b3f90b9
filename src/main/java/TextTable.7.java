/*
 * Runs as a Java ME game canvas whose state lives almost entirely in static fields shared by every
 * method. An interaction code goes through handleAction, which either starts a scripted step,
 * selects a unit, toggles animation slots or fills menuEntries with an option menu. The hit tests
 * compare a small box around actor 11 (position plus velocity, in 8.8 fixed point) with sprite
 * collision boxes, zone rectangles or map tiles. They share farOverlap, which they only ever set
 * to true. The drawing helpers paint through the shared graphics and bottomPanel objects, so both
 * must be assigned before any of them is called.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class TextTable extends GameCanvas implements Runnable {
    static BitmapFont[] sprites;
    static short[] statData;
    public static int currentSlot;
    /**
     * A value of -1 means nothing is selected: action 7 copies this into currentSlot only when it
     * is zero or more.
     */
    public static int selectedIndex = -1;
    static Sprite bottomPanel;
    static Unit activeStage;
    static Graphics graphics;
    static Sprite activeSprite2;
    static int countdown2;
    static int characterType;
    static BitmapFont font;
    static int mapWidth;
    static boolean followCamera;
    static Unit dialogBox;
    static int difficultyLevel = 0;
    static int bonusScore;
    static boolean gaugeFull;
    static int gaugeValue;
    static int hudOffset2;
    static byte[] dataStreamC;
    static int flags2 = Integer.MAX_VALUE;
    static Sprite[] animations;
    /**
     * Per-slot codes for the 30 animation slots that run parallel to animations, animX, animY and
     * animFlags; 0 marks an empty slot, and the codes 80 and 91 get special handling in
     * handleAction.
     */
    static int[] actionTimers;
    static int[] animX;
    static int[] animY;
    static byte[] animFlags;
    static int characterHp;
    static Unit activeObject;
    static int cameraObjectId;
    static int lastObjectId;
    static boolean farOverlap;
    static Unit exemptObject;
    /**
     * Actor 11 is used throughout as the probe: its px/py plus velX/velY fix the box that every
     * hit test checks against.
     */
    static Unit[] actors = new Unit[56];
    /**
     * Bit i of an entry enables menu option baseOption + i in handleAction; options that fail
     * their threshold there get their bit cleared for good.
     */
    static int[] flagTable = new int[56];
    static Unit activeButton;
    static byte dirtyFlags2 = 0;
    /**
     * Holds 7 records of 14 bytes; isEnemyNear reads byte k*14 as the flag that record k is in
     * use.
     */
    static byte[] slotFlags = new byte[98];
    static int stepCounter;
    static boolean active;
    static byte[] progressData;
    static int targetZone;
    static byte[] dataBuffer;
    static byte[] recordData = new byte[24];
    static int tickCount;
    static int sceneIndex;
    static long lastTime;
    static int[] pathPoints = {22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512, 27648, 512,
            7680};
    static int offsetX;
    static int offsetY;
    static int menuOffset;
    static int waitTicks = 0;
    static int menuCursor;
    static int menuCount;
    static boolean menuVisible;
    /**
     * Holds 9 rows of 5 ints, one row per bit that handleAction scans: +2 is the option id (-1
     * when dropped), +3 a 0/1 flag and +4 the label id.
     */
    static int[] menuEntries = new int[45];
    static int lastMenuChoice;
    static boolean endingReached;
    static int actorCount;
    static int viewMode;
    static int pendingEvent;
    /**
     * One count per item; a count above zero enables the matching option bit in the menu for actor
     * 12.
     */
    static byte[] itemCounts = new byte[4];
    static int endingTimer;
    static int textId;
    static int busyLevel;
    static byte[] stateBytes;

    // Handles an interaction; animIndex selects an entry of the animation tables, or -1.
    private static void handleAction(int action, int animIndex, int kind) {
        // At a busyLevel of 5 or more every action is ignored.
        if (busyLevel <= 4) {
            // Action 7 does not return here. With bits 0-3 now set for the slot it falls through
            // every later test and reaches the action >= 0 branch, which builds the menu for
            // actors[currentSlot].
            if (action == 7 && selectedIndex >= 0) {
                currentSlot = selectedIndex;
                flagTable[currentSlot] |= 0xf;
            }
            if (action == 40) {
                actors[11].setSprite(0, -1);
                focusUnit(actors[24], 0, 0);
                viewMode = 22;
                runScriptStep(10, 0);
                return;
            }
            if (action == 47) {
                dirtyFlags2 |= 4;
                if (actors[39].state == 0) {
                    actors[39].state = 1;
                }
                return;
            }
            // Actions 60, 61 and 62 map to units 52, 53 and 54 through 53 + (action - 61). If the
            // first sprite is in neither sequence 0 nor 2, nothing else happens.
            if (action >= 60 && action <= 62) {
                runScriptStep(48, action);
                int unitIndex = 53 + (action - 61);
                int seq;
                if ((seq = actors[unitIndex].sprites[0].seq) == 0 || seq == 2) {
                    actors[unitIndex].setSprite(0, 1);
                }
                // When the sprite was in sequence 2, it jumps to the last frame of the sequence it
                // holds after setSprite instead of playing it from the start.
                if (seq == 2) {
                    Sprite sprite = actors[unitIndex].sprites[0];
                    sprite.frame = sprite.model.getFrameCount(sprite.seq) - 1;
                    return;
                }
            } else {
                if (action == 2) {
                    startNewGame(10);
                    return;
                }
                if (action == 3) {
                    startNewGame(25);
                    return;
                }
                if (action == 20) {
                    // Below characterType 77, action 20 does nothing, because every other test
                    // sits in the else branch.
                    if (characterType >= 77) {
                        endingTimer = 0;
                        endingReached = true;
                        clearScene();
                        setPhase(-1);
                        return;
                    }
                } else {
                    if (action == 49) {
                        stepCounter = 0;
                        runScriptStep(44, 0);
                        setPhase(8);
                        return;
                    }
                    if (action >= 42 && action <= 44) {
                        triggerEvent(action);
                        return;
                    }
                    if (action == 17) {
                        showText(-1, textId, 1, null, -1);
                        return;
                    }
                    if (action == 19) {
                        runSpecialAction();
                        return;
                    }
                    if (action >= 51 && action <= 59) {
                        // Action 53 has a shortcut: while actor 2 overlaps actor 17 and its state
                        // is not 177, actor 2 is activated instead of unit 17.
                        if (action == 53 && overlaps(actors[2].sprites[0], actors[17].sprites[0], false) && actors[2].state != 177) {
                            activateUnit(actors[2], true);
                            return;
                        }
                        // Actions 51..59 map to units 15..23 and targetZone 200..208. Offset 6
                        // gives 206, which becomes 207, so actions 57 and 58 both target zone 207.
                        // With characterType 29, targetZone is left as it was.
                        int offset = action - 51;
                        int unitIndex;
                        if (!isEnemyNear(unitIndex = 15 + offset) && actors[unitIndex].state == 1) {
                            if (characterType != 29) {
                                targetZone = 200 + offset;
                                if (targetZone == 206) {
                                    targetZone++;
                                }
                            }
                            selectObject(unitIndex);
                            return;
                        }
                    } else {
                        if (action == 41) {
                            // A unit attached to actor 32 is detached into activeObject, and actor
                            // 2 becomes the current slot, reset with action 199; only when nothing
                            // is attached is actor 32 itself selected.
                            if (actors[32].attachedUnit != null) {
                                activeObject = actors[32].attachedUnit;
                                actors[32].attachedUnit = null;
                                currentSlot = 2;
                                actors[currentSlot].resetState();
                                actors[currentSlot].setAction(199);
                                changeMode(8);
                                return;
                            }
                            selectObject(32);
                            return;
                        }
                        if (action == 46) {
                            if (!isEnemyNear(33) && actors[33].state == 1) {
                                selectObject(33);
                                return;
                            }
                        } else {
                            // Every other non-negative action opens a menu. Action 1 uses actor 13
                            // (options from 12, bit 0 forced on), action 0 uses actor 12 (options
                            // from 8, bits following itemCounts with bit 0 always on), and any
                            // other action uses the current slot's unit (options from 0, no extra
                            // row).
                            if (action >= 0) {
                                // Builds the option menu for the chosen unit, five ints per entry.
                                int hasExtra = 1;
                                menuOffset = 0;
                                int baseOption;
                                if (action == 1) {
                                    if (actors[13].sprites[0].seq == 2) {
                                        return;
                                    }
                                    activeObject = actors[13];
                                    menuCount = 1;
                                    baseOption = 12;
                                    flagTable[activeObject.type] |= 1;
                                } else if (action == 0) {
                                    int seq;
                                    if ((seq = actors[12].sprites[0].seq) == 2 || seq == 15) {
                                        return;
                                    }
                                    activeObject = actors[12];
                                    menuCount = 4;
                                    baseOption = 8;
                                    for (int i = 0; i < 4; i++) {
                                        if (itemCounts[i] > 0) {
                                            flagTable[activeObject.type] |= 1 << i;
                                        } else if (i == 0) {
                                            flagTable[activeObject.type] |= 1 << i;
                                        } else {
                                            flagTable[activeObject.type] &= ~(1 << i);
                                        }
                                    }
                                } else {
                                    if (currentSlot < 0 || actors[currentSlot].state == 177 || actors[currentSlot].state == 159) {
                                        return;
                                    }
                                    activeObject = actors[currentSlot];
                                    activeObject.selected = true;
                                    menuCount = 4;
                                    baseOption = 0;
                                    hasExtra = 0;
                                }
                                // menuCount is recomputed from the enabled bits, which replaces
                                // the 1 or 4 set above. One row is added for the extra entry
                                // (option 7) and one for the closing entry (option 13). Example:
                                // actor 12 with itemCounts {0,2,0,1} sets bits 0, 1 and 3, giving
                                // 3 + 1 + 1 = 5 rows.
                                menuCount = countBits(flagTable[activeObject.type]);
                                if (hasExtra != 0) {
                                    menuCount++;
                                }
                                menuVisible = true;
                                menuCursor = 0;
                                menuCount++;
                                int entry = 0;
                                int row = 0;
                                // A continue skips both entry += 5 and row++, so an unset or
                                // dropped bit leaves no row. A row marked -1 is overwritten by the
                                // next kept option.
                                for (int bit = 0; bit < 9; bit++) {
                                    menuEntries[entry + 3] = 0;
                                    if (row == menuCount - 1) {
                                        menuEntries[entry + 2] = 13;
                                        menuEntries[entry + 4] = 42;
                                    } else if (row == menuCount - 2 && hasExtra != 0) {
                                        menuEntries[entry + 2] = 7;
                                        menuEntries[entry + 4] = 38;
                                    } else {
                                        if ((flagTable[activeObject.type] & 1 << bit) == 0) {
                                            continue;
                                        }
                                        int option = baseOption + bit;
                                        menuEntries[entry + 2] = option;
                                        int labelId = 42;
                                        // Option 3 is dropped below progressData[7]. Its +3 flag
                                        // stays 1 when characterType is in 69..73 or
                                        // progressData[0..2] are all 1; otherwise it is reset to
                                        // 0.
                                        if (option == 3) {
                                            if (characterType < progressData[7]) {
                                                menuCount--;
                                                flagTable[activeObject.type] &= ~(1 << bit);
                                                menuEntries[entry + 2] = -1;
                                                continue;
                                            }
                                            labelId = 465;
                                            menuEntries[entry + 3] = 1;
                                            if (characterType <= 68 || characterType > 73) {
                                                for (int i = 0; i < 3; i++) {
                                                    if (progressData[i] != 1) {
                                                        menuEntries[entry + 3] = 0;
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            // Options 0, 1 and 2 need characterType of at least
                                            // 14, 22 and 47 respectively. Options 8..11 take
                                            // labels 68..71, and option 8 is flagged when
                                            // itemCounts[0] is zero or less.
                                            switch (option) {
                                                case 0:
                                                    if (characterType < 14) {
                                                        menuCount--;
                                                        flagTable[activeObject.type] &= ~(1 << bit);
                                                        menuEntries[entry + 2] = -1;
                                                        continue;
                                                    }
                                                    labelId = 41;
                                                    break;
                                                case 1:
                                                    if (characterType < 22) {
                                                        menuCount--;
                                                        flagTable[activeObject.type] &= ~(1 << bit);
                                                        menuEntries[entry + 2] = -1;
                                                        continue;
                                                    }
                                                    labelId = 40;
                                                    break;
                                                case 2:
                                                    if (characterType < 47) {
                                                        menuCount--;
                                                        flagTable[activeObject.type] &= ~(1 << bit);
                                                        menuEntries[entry + 2] = -1;
                                                        continue;
                                                    }
                                                    labelId = 8;
                                                    break;
                                                case 8:
                                                    if (itemCounts[0] <= 0) {
                                                        menuEntries[entry + 3] = 1;
                                                    }
                                                    labelId = 68 + (option - 8);
                                                    break;
                                                case 9:
                                                case 10:
                                                case 11:
                                                    labelId = 68 + (option - 8);
                                                    break;
                                                case 12:
                                                    labelId = 37;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        menuEntries[entry + 4] = labelId;
                                    }
                                    // The cursor starts on the row of the bit chosen last time; it
                                    // stays on row 0 when that bit produced no row.
                                    if (lastMenuChoice == bit) {
                                        menuCursor = row;
                                    }
                                    entry += 5;
                                    row++;
                                }
                                // The menu arrays are complete before focusing, the script step
                                // and the phase change, so phase 18 sees a finished menu.
                                actors[11].mode = 3;
                                focusUnit(activeObject, 0, 0);
                                runScriptStep(12, action);
                                setPhase(18);
                                return;
                            }
                            // Negative actions reach here with an animation slot. Slot code 91
                            // acts only from characterType 71: it spawns an effect at the slot
                            // position, then empties the slot and releases its sprite.
                            if (animIndex != -1 && actionTimers[animIndex] == 91) {
                                if (characterType >= 71) {
                                    spawnEffect(62, 0, 92, animX[animIndex], animY[animIndex], 32);
                                    actionTimers[animIndex] = 0;
                                    releaseSprite(animations[animIndex]);
                                    runScriptStep(48, 0);
                                    return;
                                }
                            } else if (animIndex != -1 && actionTimers[animIndex] == 80) {
                                // Any code-80 slot toggles every code-80 slot. Sequence 0 goes to
                                // 1 and runs script step 28; other sequences return to 0 unless
                                // currentMode() is 0 or 3.
                                for (int i = 0; i < 30; i++) {
                                    if (actionTimers[i] == 80) {
                                        if (animations[i].seq == 0) {
                                            runScriptStep(28, 0);
                                            animations[i].setSequence(1);
                                            dirtyFlags2 |= 4;
                                        } else {
                                            int mode;
                                            if ((mode = currentMode()) != 0 && mode != 3) {
                                                animations[i].setSequence(0);
                                            }
                                        }
                                    }
                                }
                            } else if (kind == 0 || kind == 2 || kind == 3 || kind == 4) {
                                interact((Unit) null, 1, action);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true when the unit exists, sprite D has a sequence, flag bit 0 is clear and that
     * sprite's box meets the probe; lastObjectId then holds the unit's type. With followCamera set
     * and cameraObjectId at 0 or more, a unit of another type snaps actor 11's timers[0] and
     * timers[1] to the centre of its 16-pixel tile in 8.8 fixed point. Example: px = 12800 (50 px)
     * gives 12800/16 = 800, >>8 = 3, *16 = 48, <<8 = 12288, + 2048 = 14336, which is pixel 56, the
     * centre of tile 3.
     */
    static final boolean checkUnitTrigger(Unit U, int D) {
        if (U != null && U.sprites[D].seq != -1 && (U.flags & 0x1) == 0x0) {
            if(overlapsView(U.sprites[D], U.px, U.py))
            {
                if (cameraObjectId >= 0 && U.type != cameraObjectId && followCamera) {
                    actors[11].timers[0] = ((U.px / 16) >> 8) * 16;
                    actors[11].timers[0] <<= 8;
                    actors[11].timers[0] += 8 << 8;
                    actors[11].timers[1] = ((U.py / 16) >> 8) * 16;
                    actors[11].timers[1] <<= 8;
                    actors[11].timers[1] += 8 << 8;
                }
                lastObjectId = U.type;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The probe starts 3 px left of and above actor 11's next position and spans 7 px, with
     * inclusive edges on both axes. On a miss it also tries a box grown by 3 px on the left and
     * top and 7 px on the right and bottom, and on a hit there it sets farOverlap; nothing here
     * sets it back to false.
     */
    static final boolean overlapsView(Sprite S, int OX, int OY) {
        int[] B = S.getCollisionBox(S.model.extraData!=null);
        int cbx = OX + B[0];
        int cbx2 = OX + B[2];
        int cby = OY + B[1];
        int cby2 = OY + B[3];
        int x = actors[11].px + actors[11].velX;
        x -= 3 << 8;
        int y = actors[11].py + actors[11].velY;
        y -= 3 << 8;
        int x2 = x + (7 << 8);
        int y2 = y + (7 << 8);
        boolean vl0 = x <= cbx2 && x2 >= cbx && y <= cby2 && y2 >= cby;
        if (!vl0 && !farOverlap) {
            farOverlap = (x - (3 << 8)) <= cbx2 && (x2 + (7 << 8)) >= cbx && (y - (3 << 8)) <= cby2 && (y2 + (7 << 8)) >= cby;
        }
        return vl0;
    }

    /**
     * Returns the active, flagged slot with the highest scratchB whose sprite meets the probe, or
     * -1 when none does. Starting lastZ at -2 lets a scratchB of -1 still win, and on ties the
     * lower slot wins. lastObjectId packs slot and code: slot 5 with code 91 gives 5 << 8 | 91 =
     * 1371. Code-80 slots count only from characterType 37.
     */
    private static int findTopInteractable() {
        int k = -1;
        int lastZ = -2;
        for (int a = 0; a < 30; ++a) {
            if (actionTimers[a] != 0 && (animFlags[a] & 0x1) != 0x0) {
                if (actionTimers[a] == 80 && characterType < 37) {
                    continue;
                }
                if (animations[a].seq != -1) {
                    if (overlapsView(animations[a], animX[a], animY[a])) {
                        if (animations[a].scratchB > lastZ) {
                            lastZ = animations[a].scratchB;
                            k = a;
                            lastObjectId = (a << 8) | actionTimers[a];
                        }
                    }
                }
            }
        }
        return k;
    }

    private static boolean isSpriteVisible(int hs) {
        // Zone ids from 200 become offsets into Unit.zoneBounds with a stride of 5: 203 gives (203
        // - 200) * 5 = 15.
        hs = (hs - 200) * 5;
        int x = actors[11].px + actors[11].velX;
        x -= 3 << 8;
        int y = actors[11].py + actors[11].velY;
        y -= 3 << 8;
        int x2 = x + (7 << 8);
        int y2 = y + (7 << 8);
        boolean vl0 = rectOverlapsTiles(hs, x, x2, y, y2);
        if (!vl0 && !farOverlap) {
            farOverlap = rectOverlapsTiles(hs, (x - (3 << 8)), (x2 + (7 << 8)), (y - (3 << 8)), (y2 + (7 << 8)));
        }
        return vl0;
    }//isSpriteVisible

    /**
     * Zone entries hold x, y, width and height in whole pixels, so the fixed-point probe edges are
     * shifted down by 8 before the inclusive comparison.
     */
    private static boolean rectOverlapsTiles(int i, int x, int x2, int y, int y2) {
        return ((x2 >> 8) >= Unit.zoneBounds[i + 0] && (y2 >> 8) >= Unit.zoneBounds[i + 1] && (x >> 8) <= (Unit.zoneBounds[i + 0] + Unit.zoneBounds[i + 2]) && (y >> 8) <= (Unit.zoneBounds[i + 1] + Unit.zoneBounds[i + 3]));
    }

    /**
     * Hands control to unit OID. Actor 11 moves onto the unit with zero velocity and its sprite is
     * cleared, so later probes centre on the unit. The unit's state becomes 12 when flag 0x40 is
     * set; otherwise a sprite timer is started. The last steps run script step 19 and enter phase
     * 20.
     */
    private static void selectObject(int OID) {
        countdown2 = 0;
        dialogBox = actors[OID];
        markTiles(dialogBox.sprites[0], dialogBox.px, dialogBox.py, 0);
        activeStage = null;
        actors[11].px = dialogBox.px;
        actors[11].py = dialogBox.py;
        actors[11].setSprite(0, -1);
        if ((dialogBox.flags & 0x40) != 0x0) {
            dialogBox.state = 12;
        } else {
            dialogBox.setSpriteTimer(-1, 14);
        }
        actors[11].px = dialogBox.px;
        actors[11].py = dialogBox.py;
        actors[11].velX = 0;
        actors[11].velY = 0;
        runScriptStep(19, OID);
        setPhase(20);
    }

    /**
     * Only ids 10 and 25 reach this method, from actions 2 and 3. Id 10 resets hudOffset2 and any
     * other id resets gaugeValue. The setPhase(2) at the end replaces the phase 20 that
     * selectObject set.
     */
    private static void startNewGame(int OID) {
        runScriptStep(24, 0);
        bonusScore = 4;
        gaugeFull = false;
        if (OID == 10) {
            hudOffset2 = 0;
        }
        else {
            gaugeValue = 0;
        }
        selectObject(OID);
        activeButton = actors[OID];
        activeButton.state = 0;
        activeButton.jumpHeight = 120 << 6;
        activeButton.setSprite(1, 1);
        activeButton.sprites[0].scratchB = 14;
        activeButton.sprites[1].scratchB = 12;
        setPhase(2);
        dirtyFlags2 |= 0x4;
    }

    /**
     * Turns the first sprite's box into tile columns and rows (8.8 fixed point divided by 16 px
     * per tile). It then drops the trailing column or row opposite the direction of motion;
     * without motion, facing 3/2 counts as moving right/left and 1/0 as moving down/up. Example: a
     * box over pixels 30..45 covers tiles 1..2, and moving right leaves only tile 2. When trimming
     * leaves min above max, both collapse to the smaller value.
     */
    static final int countBlockingTiles(Unit U) {
        int[] B = U.sprites[0].getCollisionBox(U.sprites[0].model.extraData!=null);
        int __minX = ((U.px + B[0])/16) >> 8;
        int __maxX = ((U.px + B[2])/16) >> 8;
        int __minY = ((U.py + B[1])/16) >> 8;
        int __maxY = ((U.py + B[3])/16) >> 8;
        if (U.velX > 0) {
            ++__minX;
        } else if (U.velX < 0) {
            --__maxX;
        } else if (U.facing == 3) {
            ++__minX;
        } else if (U.facing == 2) {
            --__maxX;
        }
        if (U.velY > 0) {
            ++__minY;
        } else if (U.velY < 0) {
            --__maxY;
        } else if (U.facing == 1) {
            ++__minY;
        } else if (U.facing == 0) {
            --__maxY;
        }
        int _minX = ((__minX < __maxX) ? __minX : __maxX);
        int _minY = ((__minY < __maxY) ? __minY : __maxY);
        int _maxX = ((__maxX > _minX) ? __maxX : _minX);
        int _maxY = ((__maxY > _minY) ? __maxY : _minY);
        int rVal = 0;
        // Here y walks columns and x walks rows, matching tileAt(column, row) and the row-major
        // index x*mapWidth + y.
        for (int y = _minX; y <= _maxX; ++y) {
            for (int x = _minY; x <= _maxY; ++x) {
                int t = tileAt(y, x);
                if (exemptObject != null && t == 9 && dataStreamC[x*mapWidth + y] == exemptObject.type) {
                    t = 0;
                }
                // The first tile other than 0 or 9 returns 1 at once. Tiles of kind 9 only give 9,
                // and one whose owner byte matches exemptObject.type counts as empty.
                if (t != 0) {
                    if (t != 9) {
                        return 1;
                    }
                    rVal = t;
                }
            }
        }
        return rVal;
    }

    /**
     * Returns 30 when no slot holds AID, so callers must check the result before indexing.
     */
    static final int indexOfAnimation(int AID) {
        int k = 0;
        while (k < 30 && actionTimers[k] != AID) {
            ++k;
        }
        return k;
    }

    /**
     * Checks the sprite of unit EID against units 0..6 whose record in slotFlags is in use, and
     * stops at the first overlap.
     */
    private static boolean isEnemyNear(int EID) {
        boolean vl0 = false;

        for (int k = 0; k < 7; ++k) {
            if (actors[k] != null && slotFlags[k * 14 + 0 + 0] != (byte)0) {
                vl0 = overlaps(actors[EID].sprites[0], actors[k].sprites[0], true);
            }
            if (vl0) {
                break;
            }
        }
        return vl0;
    }

    /**
     * When either velocity component is exactly 8 px per step (2048 in 8.8 fixed point), both are
     * halved; for example velX -2048 becomes -1024 and velY 0 stays 0.
     */
    private static void halveScrollStep() {
        if (((actors[11].velX != 0) ? (Math.abs(actors[11].velX) == (8 << 8)) : false) || ((actors[11].velY != 0) ? (Math.abs(actors[11].velY) == (8 << 8)) : false)) {
            actors[11].velX >>= 1;
            actors[11].velY >>= 1;
        }
    }

    /**
     * With characterHp at 0, level 3 passes for characterType 68..71, and any level LV passes
     * while characterType is below statData[LV - 1], so LV must be at least 1. Otherwise the
     * result is true only when difficultyLevel matches characterHp and is not -1.
     */
    static final boolean isLevelUnlocked(int LV) {
        if (characterHp == 0) {
            if (LV == 3 && (characterType >= 68 && characterType <= 71)) {
                return true;
            }
            if (characterType < statData[LV - 1]) {
                return true;
            }
        } else {
            if (difficultyLevel != -1 && difficultyLevel == characterHp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sequences 0 and 1 of sprites[34] ignore x: the advance width of the frame's first piece sets
     * the position instead. With a width of 10, sequence 1 is placed right-aligned at 176 - 12 =
     * 164 and sequence 0 at 12. drawFlags is saved and restored around the paint.
     */
    private static void placeSprite(BitmapFont M, int A, int f, int x, int y) {
        bottomPanel.model = M;
        bottomPanel.setSequence(A);
        bottomPanel.frame = f;
        int df = bottomPanel.drawFlags;
        if (M == sprites[34] && (A == 1 || A == 0)) {
            int _f = bottomPanel.model.firstPiece[A];
            _f += f;
            _f *= 5;
            _f = (bottomPanel.model.pieceEntries[_f + 0] & 0xFF);
            _f = bottomPanel.model.pieceIndex[_f];
            _f <<= 2;
            _f = (bottomPanel.model.pieceData[_f] & 0xFF);
            _f = (bottomPanel.model.advances[_f] & 0xFF);
            if (A == 1) {
                x = 176 - (_f + 2);
            } else {
                x = 0 + (_f + 2);
            }
        }
        bottomPanel.x = (x << 8);
        bottomPanel.y = (y << 8);
        bottomPanel.paint(graphics);
        bottomPanel.drawFlags = df;
    }

    /**
     * Fills the inside, then draws an optional 16 px strip in c3 along the left edge (c3 = -1
     * skips it). The border lines stop 2 px short of each corner, and single pixels at the inner
     * corners round them; with L = 0 and W = 20 the top line spans x 2..17.
     */
    private static void drawPanel(int L, int T, int W, int H, int c1, int c2, int c3) {
        graphics.setColor(c1);
        graphics.fillRect(L + 1, T + 1, W - 2, H - 2);
        if (c3 != -1) {
            graphics.setColor(c3);
            graphics.fillRect(L + 1, T + 1, 16, H - 2);
        }

        graphics.setColor(c2);
        graphics.drawLine(L + 2, T, L + W - 3, T);
        graphics.drawLine(L + 2, T + H - 1, L + W - 3, T + H - 1);
        graphics.drawLine(L, T + 2, L, T + H - 3);
        graphics.drawLine(L + W - 1, T + 2, L + W - 1, T + H - 3);

        graphics.fillRect(L + 1, T + 1, 1, 1);
        graphics.fillRect(L + W - 2, T + 1, 1, 1);
        graphics.fillRect(L + 1, T + H - 2, 1, 1);
        graphics.fillRect(L + W - 2, T + H - 2, 1, 1);
    }

    /**
     * Paints sequence SEQ of sprites[67] centred on x 88 of the 176 px strip. The clip comes from
     * its bounds, converted from 8.8 fixed point, with CW pixels taken off the right: a 40 px wide
     * frame with CW 10 shows 30 px. The clip is then reset to the 176x28 area.
     */
    private static void drawClippedSprite(int SEQ, int CW) {
        bottomPanel.model = sprites[67];
        bottomPanel.x = (88 << 8);
        bottomPanel.y = 0;
        bottomPanel.setSequence(SEQ);
        int[] B = bottomPanel.getBounds(false);
        int cx = B[0];
        int cy = B[1];
        int cw = B[2];
        int ch = B[3];
        cw -= cx;
        ch -= cy;
        graphics.setClip(cx >> 8, cy >> 8, (cw >> 8) - CW, ch >> 8);
        bottomPanel.paint(graphics);
        graphics.setClip(0, 0, 176, 28);
    }

}//TextTable
