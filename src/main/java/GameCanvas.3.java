/*
 * An MIDP canvas that keeps the whole game state in static fields and runs the field-mode input,
 * command-menu, HUD and resource-loading routines. Each frame, processMenu calls pollInput to
 * advance the input delay and step actors[5]. It then calls pickActiveSlot to find what is in
 * view, and hands the result to dispatchAction, which fills commandTable with a command menu for
 * the chosen unit. actors[5] is shared by all view tests: its position plus velocity centres a
 * 1536-unit square that isActorInView, overlapsView and isTileRegionVisible test against. drawHud
 * repaints only the sections marked in redrawFlags. The pack readers assume the stream was
 * positioned by seekEntry first.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static boolean actionTaken;
    public static int currentSlot;
    public static int lastSlot2 = -1;
    /**
     * Per slot 0..4: entry [0] nonzero marks the slot as usable by pickActiveSlot and
     * selectNextSlot, and entry [1] is compared with currentTurn in drawHud to decide whose HUD
     * page shows.
     */
    static byte[][] slotState = new byte[5][2];
    /**
     * Name bytes for each slot, drawn beside the portrait when the HUD is fully repainted.
     */
    static byte[][] slotNames = new byte[5][5];
    static int keyState;
    static boolean soundEnabled;
    static byte[] bitstream;
    static int baseDelay;
    static int multiplier;
    static int sampleRate;
    static int channels;
    static BattleUnit activeUnit;
    static short[] angleTable;
    static int cursorMode;
    static boolean paused;
    static int mapWidth2;
    /**
     * Command bitmasks indexed by unitKind or slot: bit n enables command baseCommand + n in
     * dispatchAction, and that method also clears bits for commands that are not allowed yet.
     */
    static int[] slotMasks = new int[10];
    static BattleUnit activeSprite;
    static int cursorIndex = 0;
    static int cursorRow;
    static int cursorColumn;
    static boolean busy;
    /**
     * Seven menu entries of five ints each. Offset 2 holds the command id, offset 3 a flag set for
     * command 4 when hudBuffer[0] is not positive, and offset 4 the icon frame.
     */
    static int[] commandTable = new int[35];
    static int scrollX;
    static int scrollY;
    static int lastTime;
    static boolean blockedFlag;
    /**
     * Slots 0..4 hold party units; index 5 is the actor whose position centres the view; 6, 7 and
     * 8 are the special actors checked by pickActiveSlot.
     */
    static BattleUnit[] actors = new BattleUnit[10];
    static boolean forceRefresh;
    static boolean paused2;
    static long deadline;
    static int gameTime;
    static BitmapFont[] sprites;
    static int eventTimer;
    static int frameCount;
    static int frameCtr;
    static BitmapFont dialog;
    static boolean autoPlay;
    static BattleUnit focusedActor;
    /**
     * Dirty bits for drawHud: 127 repaints everything, 4 the status text, 16, 64 and 32 the three
     * bars. drawHud clears the field after each repaint.
     */
    static int redrawFlags;
    /**
     * Last drawn pixel widths of the three HUD bars, so a bar is only redrawn when its width
     * changes.
     */
    static byte[] barValues = new byte[3];
    static int activePage;
    static byte[] hudBuffer = new byte[4];
    static int[][] gridSlots = new int[4][2];
    static int attackBonus;
    static byte[] colorData;
    static int actionId;
    static int bonusTimer2;
    static int exitIndex;
    static int currentDay;
    static int musicTrack;
    static boolean hideHud;
    static int frameTimer;
    static byte[] inputBuffer;
    static Actor activeActor;
    static byte[] packData;
    static byte[] buffer;
    static int currentTurn;
    static Graphics screenGraphics;
    static long frameDelta;
    static int keyBitIndex;
    static int displayMode;
    /**
     * Input delay countdown in the same units as frameDelta: positive while waiting, -1 on the
     * frame it runs out, then 0 from the next poll on.
     */
    static int delayTicks;
    static int keyCode;
    static byte[] charset;
    static InputStream resourceStream;

    /**
     * Counts the input delay down and, once it has run out, applies any pending flag step and the
     * direction keys to actors[5]. It returns true on every path. Example: delayTicks 50 with
     * frameDelta 30 leaves 20 and returns early; the next frame gives -10, which is stored as -1
     * and input is processed; the frame after, it becomes 0.
     */
    private static boolean pollInput(boolean playing) {
        if (delayTicks > 0) {
            delayTicks = (int)((long)delayTicks - frameDelta);
            if (delayTicks > 0) {
                return true;
            }
            delayTicks = -1;
        } else {
            delayTicks = 0;
        }

        int flag;
        // A pending flag index from firstFlagIndex is passed as both direction and variant, and
        // the step timer restarts.
        if ((flag = firstFlagIndex()) != -1) {
            actors[5].tryStep(flag, flag, playing);
            actors[5].timer = 0;
        }

        int direction = -1;
        int variant = 0;
        // Key bits 0x40 and 0x80 give directions 2 and 3 with variant 0; 0x100 and 0x200 give the
        // same directions with variant 1. The first bit set wins.
        if ((keyBitIndex & 0x40) != 0) {
            direction = 2;
            variant = 0;
        } else if ((keyBitIndex & 0x80) != 0) {
            direction = 3;
            variant = 0;
        } else if ((keyBitIndex & 0x100) != 0) {
            direction = 2;
            variant = 1;
        } else if ((keyBitIndex & 0x200) != 0) {
            direction = 3;
            variant = 1;
        }

        if (direction != -1) {
            actors[5].tryStep(direction, variant, playing);
        }

        return true;
    }

    /**
     * Per-frame field update. It finds what the view touches, chooses an action code, updates
     * keyCode, and either dispatches the action (display mode 16 with actors[5] in state 3 or 5)
     * or sets actors[5].order to 3 when something is selectable and to 1 when nothing is.
     */
    private static void processMenu() {
        if (actors[5].components[0].state == -1
                || !pollInput(false)) {
            return;
        }

        boolean handled = false;
        int previousScroll = scrollY;
        // Resets the special actor highlighted on the previous frame before a new one is picked.
        if (lastTime != -1 && actors[lastTime] != null) {
            actors[lastTime].setAnimation(2, -1);
        }

        int action = pickActiveSlot();
        scrollY = -1;
        actionTaken = false;
        int tileFlag = getTileFlag(actors[5].posX,actors[5].posY);
        // When no actor is in view, zone records 209 and 210 become actions 6 and 7, and their
        // events fire at once. For zone 210 the event depends on the turn and on the day or music
        // track.
        if (action == -1) {
            if (isTileRegionVisible(209)) {
                handled = true;
                action = 6;
                scrollY = -1;
                triggerEvent(30, false);
            } else if (isTileRegionVisible(210)) {
                handled = true;
                action = 7;
                scrollY = -1;
                if (currentTurn == 0) {
                    triggerEvent(17, currentDay < 29);
                } else {
                    triggerEvent(18, musicTrack != -1);
                }
            }
        }

        // keyCode only follows the action once the delay has fully ended (delayTicks 0). Zone
        // actions and no action reset it to -1.
        if (!handled && action >= 0) {
            if (delayTicks == 0) {
                if (keyCode <= 7) {
                    if (action != keyCode) {
                        keyCode = action;
                    }
                } else {
                    keyCode = action;
                }
            }
        } else {
            keyCode = -1;
        }

        if (displayMode == 16 && (actors[5].stateId == 3 || actors[5].stateId == 5)) {
            dispatchAction(action, tileFlag);
        } else if (action != -1) {
            actors[5].order = 3;
        } else {
            actors[5].order = 1;
        }

        // A change in scrollY queues a repaint of the HUD status text.
        if (scrollY != previousScroll) {
            redrawFlags |= 4;
        }
    }

    /**
     * Picks the action for the first thing in view, in priority order: actors[8] gives 4 when
     * actionId is negative and blockedFlag is clear, actors[6] gives 0 from day 5, actors[7] gives
     * 1 from day 8, and otherwise the first usable party slot in view gives 2 and becomes the
     * active HUD page.
     */
    private static int pickActiveSlot() {
        mapWidth2 = 0;
        if (isActorInView(actors[8], 0)) {
            scrollY = 28;
            if (actionId < 0 && !blockedFlag) {
                return 4;
            }
        }

        if (currentDay >= 5 && actors[6] != null && isActorInView(actors[6], 0)) {
            scrollY = 20;
            lastTime = 6;
            return 0;
        } else if (currentDay >= 8 && actors[7] != null && isActorInView(actors[7], 0)) {
            scrollY = 19;
            lastTime = 7;
            return 1;
        } else {
            int result = -1;

            for(int slot = 0; slot < 5; ++slot) {
                BattleUnit unit;
                if ((unit = actors[slot]) != null && slotState[slot][0] != 0) {
                    int state = unit.components[0].state;
                    if (result == -1 && isActorInView(unit, 0)) {
                        if (activePage != slot) {
                            redrawFlags |= 127;
                        }

                        activePage = slot;
                        lastSlot2 = slot;
                        result = 2;
                    } else if ((unit.statusFlags & 128) != 0) {
                        unit.statusFlags &= -129;
                        unit.moveTarget[3] = -1;
                        if (state >= 8 && state <= 11) {
                            // Position is divided by 8 and shifted right by 8, so posX 5120 gives
                            // tile column 2.
                            unit.turnFacing = unit.pathDirectionAt(unit.posX / 8 >> 8, unit.posY / 8 >> 8);
                        }
                    }
                }
            }

            return result;
        }
    }

    /**
     * Runs the chosen action: 6 resets the game, 7 starts the intro except on days 48..51, 4 opens
     * the exit message. Any other non-negative code builds a command menu for the matching actor
     * and switches to interact mode 18. A negative code opens the default menu only when the tile
     * flag is zero.
     */
    private static void dispatchAction(int actionType, int layer) {
        BattleUnit sprite;
        if (actionType == 2 && lastSlot2 >= 0) {
            currentSlot = lastSlot2;
            slotMasks[currentSlot] |= 3;
        }
        if (actionType == 6) {
            paused2 = true;
            resetGame();
            setInteractMode(-1);
        } else if (actionType == 7) {
            if ((currentDay > 47) && (currentDay < 52))
                return;
            startIntro();
        } else if (actionType == 4) {
            clearKeys();
            startMessage(-1, exitIndex, 1, null, -1);
        } else if (actionType >= 0) {
            // adds an extra (3, 22) entry before the closing one
            boolean withExtraEntry = true;
            int baseCommand;
            if (actionType == 1) {
                sprite = actors[7];
                activeSprite = sprite;
                if (sprite.components[0].state == 2) {
                    return;
                }

                cursorColumn = 1;
                baseCommand = 8;
                slotMasks[sprite.unitKind] |= 1;
            } else if (actionType == 0) {
                sprite = actors[6];
                activeSprite = sprite;
                int state = sprite.components[0].state;
                if (state == 2 || state == 13) {
                    return;
                }

                cursorColumn = 4;
                baseCommand = 4;

                // Bits 0..3 follow hudBuffer: set when the count is positive, cleared otherwise,
                // except bit 0, which is always set.
                for(int bit = 0; bit < 4; ++bit) {
                    if (hudBuffer[bit] > 0) {
                        slotMasks[activeSprite.unitKind] |= 1 << bit;
                    } else if (bit == 0) {
                        slotMasks[activeSprite.unitKind] |= 1 << bit;
                    } else {
                        slotMasks[activeSprite.unitKind] &= ~(1 << bit);
                    }
                }
            } else {
                if (currentSlot < 0 || actors[currentSlot].stateId == 78) {
                    return;
                }

                // Day rules that block certain slots from opening a menu, for example slot 2 up to
                // day 51.
                if (currentDay <= 51 && currentSlot == 2 || (currentDay == 50 || currentDay == 51) && currentSlot != 0 || currentDay == 53 && currentSlot != 2) {
                    return;
                }

                sprite = actors[currentSlot];
                activeSprite = sprite;
                sprite.guarded = true;
                cursorColumn = 3;
                baseCommand = 0;
                withExtraEntry = false;
            }

            // Menu length is the number of enabled commands, plus the optional extra entry, plus
            // the closing (9, 25) entry. The earlier cursorColumn values are replaced here.
            // Example: actors[7] with only bit 0 set gives 1 + 1 + 1 = 3.
            cursorColumn = bitCount(slotMasks[activeSprite.unitKind]);
            if (withExtraEntry) {
                ++cursorColumn;
            }

            busy = true;
            cursorRow = 0;
            ++cursorColumn;
            int offset = 0;
            int row = 0;

            // each command entry takes five slots of commandTable
            for(int bit = 0; bit < 7; ++bit) {
                commandTable[offset + 3] = 0;
                if (row == cursorColumn - 1) {
                    commandTable[offset + 2] = 9;
                    commandTable[offset + 4] = 25;
                } else if (row == cursorColumn - 2 && withExtraEntry) {
                    commandTable[offset + 2] = 3;
                    commandTable[offset + 4] = 22;
                } else {
                    if ((slotMasks[activeSprite.unitKind] & 1 << bit) == 0) {
                        continue;
                    }
                    int command = baseCommand + bit;
                    commandTable[offset + 2] = command;
                    int icon = 25;
                    switch(command) {
                        case 0:
                            // Command 0 is removed up to day 11. The menu is shortened and its
                            // mask bit cleared, so it stays hidden on later opens.
                            if (currentDay <= 11) {
                                --cursorColumn;
                                slotMasks[activeSprite.unitKind] &= ~(1 << bit);
                                commandTable[offset + 2] = -1;
                                continue;
                            }

                            icon = 24;
                            break;
                        case 1:
                            // Command 1 is only offered from day 19 and never on day 37. When it
                            // is kept it falls through to break with icon 23.
                            if (currentDay >= 19 && currentDay != 37) {
                                icon = 23;
                            } else {
                                --cursorColumn;
                                slotMasks[activeSprite.unitKind] &= ~(1 << bit);
                                commandTable[offset + 2] = -1;
                                continue;
                            }
                        case 2:
                        case 3:
                        default:
                            break;
                        case 4:
                            // Command 4 is flagged when hudBuffer[0] is empty, then falls through
                            // to share the icon formula: commands 4..7 use icons 37..40.
                            if (hudBuffer[0] <= 0) {
                                commandTable[offset + 3] = 1;
                            }
                        case 5:
                        case 6:
                        case 7:
                            icon = 37 + (command - 4);
                            break;
                        case 8:
                            icon = 21;
                    }

                    commandTable[offset + 4] = icon;
                }

                // The cursor starts on the entry built in the iteration whose bit equals scrollX.
                if (scrollX == bit) {
                    cursorRow = row;
                }

                offset += 5;
                ++row;
            }

            actors[5].order = 3;
            setFollowTarget(activeSprite, 0, 0);
            runScript(7, actionType);
            setInteractMode(18);
        } else if (layer != 0) {
            ;
        } else {
            openMenu((BattleUnit)null, 1, actionType);
        }
    }

    /**
     * True only when the actor exists, the given component is shown (state not -1), actor flag bit
     * 0 is clear, and the component's bounds overlap the view.
     */
    private static boolean isActorInView(BattleUnit actor, int componentIndex) {
        if (actor != null && actor.components[componentIndex].state != -1 && (actor.flags & 1) == 0) {
            return overlapsView(actor.components[componentIndex], actor.posX, actor.posY);
        } else {
            return false;
        }
    }

    /**
     * Bounds entries 0..3 are offsets for left, top, right and bottom, added to the given
     * position. The view is a 1536-unit square centred on actors[5] position plus velocity, and
     * edges that touch count as overlapping. Example: a camera at (10000, 10000) with no velocity
     * covers 9232..10768 on both axes.
     */
    private static boolean overlapsView(Actor actor, int x, int y) {
        int[] bounds = actor.getBounds(false);
        int left = x + bounds[0];
        int right = x + bounds[2];
        int top = y + bounds[1];
        int bottom = y + bounds[3];
        int viewX = actors[5].posX + actors[5].velX - 768;
        int viewY = actors[5].posY + actors[5].velY - 768;
        return viewX <= right && viewX + 1536 >= left && viewY <= bottom && viewY + 1536 >= top;
    }

    private static boolean isTileRegionVisible(int index) {
        // Zone ids start at 200 and each record takes five entries of BattleUnit.zones (x, y,
        // width, height in the first four), so id 209 reads from offset 45. The view edges are
        // shifted right by 8 to match zone units.
        index = (index - 200) * 5;
        int viewLeft = actors[5].posX + actors[5].velX - 768;
        int viewTop = actors[5].posY + actors[5].velY - 768;
        int viewRight = viewLeft + 1536;
        int viewBottom = viewTop + 1536;
        if (viewRight >> 8 < BattleUnit.zones[index + 0]) {
            return false;
        } else if (viewBottom >> 8 < BattleUnit.zones[index + 1]) {
            return false;
        } else if (viewLeft >> 8 > BattleUnit.zones[index + 0] + BattleUnit.zones[index + 2]) {
            return false;
        } else if (viewTop >> 8 > BattleUnit.zones[index + 1] + BattleUnit.zones[index + 3]) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Moves focus to the given slot's actor. The view actor is placed on it, and the unit takes
     * state 12 when flag bit 64 is set; otherwise it takes pose 14, and for slot 2 the tile flag
     * under it is also cleared. The mode then switches to 20.
     */
    private static void selectActor(int slotIndex) {
        focusedActor = actors[slotIndex];
        markZoneArea(focusedActor.components[0], focusedActor.posX, focusedActor.posY, 0);
        activeUnit = null;
        actors[5].posX = focusedActor.posX;
        actors[5].posY = focusedActor.posY;
        if ((focusedActor.flags & 64) != 0) {
            focusedActor.stateId = 12;
            actors[5].setAnimation(0, -1);
        } else {
            if (slotIndex == 2) {
                setTileFlag(focusedActor.posX / 8 >> 8, focusedActor.posY / 8 >> 8, 0);
            }
            actors[5].setAnimation(0, 0);
            focusedActor.setComponentPose(-1, 14);
        }
        // The position is copied again after the animation calls, and velocity is zeroed so the
        // view centres exactly on the focused actor.
        actors[5].posX = focusedActor.posX;
        actors[5].posY = focusedActor.posY;
        actors[5].velX = 0;
        actors[5].velY = 0;
        setInteractMode(20);
    }

    /**
     * Draws a bar whose first value pixels use the fill colour and the rest the back colour, with
     * a white outline. value is expected to lie in 0..w.
     */
    private static void drawTwoToneBar(int x, int y, int w, int h, int value, int fillColor, int backColor) {
        screenGraphics.setColor(backColor);
        screenGraphics.fillRect(x, y, w, h);
        screenGraphics.setColor(fillColor);
        screenGraphics.fillRect(x, y, value, h);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(x, y, w, h);
    }

    private static void drawHud() {
        screenGraphics.setClip(0, 0, 128, 128);
        int page;
        // A set forceRefresh forces every section to be repainted.
        if ((page = activePage) != activePage || forceRefresh) {
            redrawFlags = 127;
        }

        if (activePage >= 3 || activePage < 0) {
            page = activePage = 0;
        }

        // When the shown page does not belong to the current turn, the first of slots 0..2 that is
        // not free to act and does belong to it takes the page.
        if (page < 0 || slotState[activePage][1] != currentTurn) {
            for(int slot = 0; slot < 5 && slot < 3; ++slot) {
                if (actors[slot] != null && !actors[slot].isFreeToAct() && slotState[slot][1] == currentTurn) {
                    page = activePage = slot;
                    break;
                }
            }
        }

        if ((redrawFlags & 127) == 127) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 20, 128, 1);
            screenGraphics.fillRect(0, 112, 128, 1);
            screenGraphics.setColor(16753979);
            screenGraphics.fillRect(0, 0, 128, 20);
            screenGraphics.setColor(7053351);
            screenGraphics.fillRect(0, 113, 128, 15);
            screenGraphics.setColor(16777113);
            screenGraphics.fillRect(0, 1, 17, 17);
            screenGraphics.setColor(16762468);
            screenGraphics.drawRect(0, 1, 17, 17);
            sprites[8].drawFrameParts(screenGraphics, page, 9, 10, 0, 0, 0);
            dialog.currentImage = 1;
            dialog.drawBytes(screenGraphics, slotNames[page], 30, 1, 0);
            sprites[8].drawFrameParts(screenGraphics, 3, 24, 14, 0, 0, 0);
            sprites[8].drawFrameParts(screenGraphics, 4, 84, 4, 0, 0, 0);
            sprites[8].drawFrameParts(screenGraphics, 5, 84, 13, 0, 0, 0);
        }

        if ((redrawFlags & 4) != 0) {
            dialog.currentImage = 1;
            if (paused) {
                dialog.drawBytes(screenGraphics, getEntry(31), 125, 127, 40);
            } else if (bonusTimer2 > 0 && attackBonus == 8) {
                dialog.drawBytes(screenGraphics, getEntry(32), 125, 127, 40);
                dialog.drawBytes(screenGraphics, getEntry(35), 4, 127, 36);
            } else {
                dialog.drawBytes(screenGraphics, getEntry(35), 4, 127, 36);
            }
        }
        int barWidth;
        // Levels are scaled from a 0..10000 range to bar pixels: levels[0] of 5000 gives 24 of 48
        // pixels. Bars 2 and 3 use 33 pixels, so 5000 gives 16.
        if ((barWidth = actors[page].levels[0] * 48 / 10000) != barValues[0] || (redrawFlags & 16) != 0) {
            barValues[0] = (byte)barWidth;
            drawTwoToneBar(30, 10, 48, 6, barWidth, 16211351, 8784694);
        }

        if ((barWidth = actors[page].levels[2] * 33 / 10000) != barValues[1] || (redrawFlags & 64) != 0) {
            barValues[1] = (byte)barWidth;
            drawTwoToneBar(91, 2, 33, 6, barWidth, 16213302, 9118220);
        }

        if ((barWidth = actors[page].levels[1] * 33 / 10000) != barValues[2] || (redrawFlags & 32) != 0) {
            barValues[2] = (byte)barWidth;
            drawTwoToneBar(91, 11, 33, 6, barWidth, 3588855, 1197463);
        }

        // Every dirty section has been painted, so no bits stay set for the next frame.
        redrawFlags = 0;
    }

    private static void openStatusPanel() {
        dialog.currentImage = 1;
        drawMenuLabels(31, 33, true);
    }

    /**
     * Moves activePage forward, wrapping at 5, to the next slot with an actor, a nonzero
     * slotState[0] and flag bit 0 clear. The current slot is tried last: from page 3 the order is
     * 4, 0, 1, 2, 3. If none qualifies the page becomes -1, and a full repaint is queued when that
     * is a change.
     */
    private static int selectNextSlot() {
        int tries = 0;
        int previousPage = activePage;

        for(; tries < 5; ++tries) {
            activePage = (activePage + 1) % 5;
            if (actors[activePage] != null
                    && slotState[activePage][0] != 0
                    && (actors[activePage].flags & 1) == 0) {
                redrawFlags |= 127;
                break;
            }
        }

        if (tries == 5) {
            activePage = -1;
            if (previousPage != activePage) {
                redrawFlags |= 127;
            }
        }

        return activePage;
    }

    /**
     * Reads a tagged entry as one byte that is discarded, a little-endian count, then count bytes.
     */
    private static byte[] readByteArray(int tag) {
        seekEntry(tag);
        readUnsignedByte();
        int count = readIntLe();
        byte[] values = new byte[count];

        for(int i = 0; i < count; ++i) {
            values[i] = (byte)readUnsignedByte();
        }

        return values;
    }

    private static short[] readShortArray(int tag) {
        seekEntry(tag);
        readUnsignedByte();
        int count = readIntLe();
        short[] values = new short[count];

        for(int i = 0; i < count; ++i) {
            // Unsigned 16-bit values above 32767 become negative when stored as short.
            values[i] = (short)readUnsignedShort();
        }

        return values;
    }

    /**
     * Each row is prefixed by its own length. A row of length 0 is left null, not made empty.
     */
    private static short[][] readShortMatrix(int tag) {
        seekEntry(tag);
        readUnsignedByte();
        int count = readIntLe();
        short[][] rows = new short[count][];

        for(int i = 0; i < count; ++i) {
            int length;
            if ((length = readIntLe()) != 0) {
                rows[i] = new short[length];

                for(int j = 0; j < length; ++j) {
                    rows[i][j] = (short)readUnsignedShort();
                }
            }
        }

        return rows;
    }

    /**
     * Loads the map for the current turn from pack "/8" or "/9". frameCount must already hold the
     * row count and eventTimer the column count. Each cell is stored row-major as the read value
     * plus one: with 20 columns, cell (3, 5) lands at index 65.
     */
    private static void loadTileMap(int tag) {
        loadAssetPath(currentTurn == 0 ? "/8" : "/9");
        seekEntry(tag);
        packData = new byte[frameCount * eventTimer];

        for(int row = 0; row < frameCount; ++row) {
            for(int column = 0; column < eventTimer; ++column) {
                packData[row * eventTimer + column] = (byte)(readUnsignedByteMasked() + 1);
            }
        }

        closePack();
    }

    /**
     * Maps character codes to font frame numbers; 0 means no glyph. The full set maps 'A'..'Z' to
     * 1..26, '0'..'9' to 27..36 and each charset byte to 37 onward, so 'C' gives 3 and '5' gives
     * 32. The symbol set maps digits to 1..10 and charset[10] to 11, which needs charset to hold
     * at least 11 bytes.
     */
    private static void buildGlyphTable(BitmapFont font, boolean symbolsOnly) {
        font.charToFrame = new byte[256];
        int ch;
        if (!symbolsOnly) {
            for(ch = 65; ch <= 90; ++ch) {
                font.charToFrame[ch] = (byte)(ch - 65 + 1);
            }

            for(ch = 48; ch <= 57; ++ch) {
                font.charToFrame[ch] = (byte)(ch - 48 + 26 + 1);
            }

            // Charset entries are written last, so one equal to a letter or digit code replaces
            // that mapping.
            for(ch = 0; ch < charset.length; ++ch) {
                font.charToFrame[charset[ch] & 255] = (byte)(37 + ch);
            }
        } else {
            for(ch = 48; ch <= 57; ++ch) {
                font.charToFrame[ch] = (byte)(ch - 48 + 1);
            }

            font.charToFrame[charset[10] & 255] = 11;
        }

    }
}
