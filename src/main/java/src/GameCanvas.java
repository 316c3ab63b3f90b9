/*
 * Runs a tile-based unit game on a 176x204 full-screen canvas. All of its state is static: up to
 * 56 actors, seven unit slots that each record whether they are occupied and which team owns them,
 * a camera stored in 1/256-pixel fixed point, and the player's cash. For each frame, updateScreen
 * checks dirty bit 0x10, updates actors and effects while the screen state is 36, moves the camera
 * through updateCameraFollow and clampCamera, and then drawScene2 paints the background, actors,
 * effects, speech bubbles and the alert frame. storyStage picks a time slot, and runTimeSlot
 * resets and activates that slot's unit groups once the two-phase black wipe in updateTransition
 * has finished.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static int currentIndex = -1;
    /**
     * Per unit slot: [0] is nonzero when the slot is occupied, and [1] is the owning team, or -1
     * after resetUnit.
     */
    static byte[][] slotFlags = new byte[7][2];
    static byte[][] unitData = new byte[7][5];
    static byte[] frameTable;
    static int pendingAction;
    static boolean needsRedraw;
    static byte[] mapData;
    static byte[] helpText;
    static int stateCode;
    static boolean loadedFlag;
    static byte dayFlags = 0;
    static int gameState;
    static int rowHeight;
    /**
     * Every bit starts set, so each dirty-gated part (the HUD bit 1, the screen bit 0x10) is drawn
     * on the first pass.
     */
    static int dirtyFlags3 = Integer.MAX_VALUE;
    static int levelIndex;
    static Actor cameraOverride;
    static long startTime;
    /**
     * Cash uses 8 fractional bits, so the starting value 12800 is 50 whole units; tickFunds adds
     * to it in fixed point.
     */
    static int cash = 12800;
    static int reserve;
    static int bet;
    static boolean musicOn = true;
    static Sprite2 cursorAnim;
    static boolean busy;
    static int bonusCount;
    static int dayCount;
    static Actor selectedActor;
    static int animPhase2;
    static boolean dialogOpen;
    static boolean aiDone;
    /**
     * Index 11 is treated as a special actor throughout. setEvent, leaveRoom, releaseActor and the
     * camera code read or move it directly, and several of them do not check it for null.
     */
    static Actor[] actors = new Actor[56];
    static Actor hoverActor;
    static int focusedItem = -1;
    static int screenState;
    static boolean active = true;
    static boolean paused3;
    static int gameTimer;
    static int loopEnd;
    static Sprite hudSprite;
    static Sprite[] sprites;
    static int mapWidth;
    static Image backgroundImage;
    static Graphics backBuffer;
    static int[] counters = new int[4];
    static int hoverX;
    static int hoverY;
    static int cursorRow;
    static int hoverIndex;
    static int eventId;
    static Sprite fontSmall;
    static Sprite2 markerAnim;
    static Sprite2 bgImage;
    static Sprite2 blinkSprite;
    static Actor actorTemplate;
    static int dirtyFlags;
    static int zoneId;
    /**
     * 24 stored positions, indexed by an actor's slotIndex. leaveRoom writes [0] as x and [1] as y
     * in fixed point.
     */
    static int[][] slotPositions = new int[24][2];
    static int clockPhase;
    static long lastTick;
    static int alertTimer;
    static boolean roundOver;
    static int storyStage;
    static int savedStage;
    static int savedFocus = 0;
    static int phase;
    static int hitCountDelay;
    static int targetScore;
    static boolean dayStarted;
    static short[] tileData;
    static int accumulator;
    static Sprite2 coinSprite;
    static int dropX;
    static int dropY;
    static Sprite2 arrowSprite;
    static int[] tileFlags;
    static byte[] cellTypes;
    static byte[] cellOwners;
    static int lastCamX;
    static int lastCamY;
    /**
     * Camera origin in 1/256 pixels. clampCamera keeps it inside camMin/camMax, and drawScene2
     * uses camX >> 8 as the whole-pixel view.
     */
    static int camX;
    static int camY;
    static int camMinX;
    static int camMinY;
    static int camMaxX;
    static int camMaxY;
    static int mapPixelW;
    static int mapPixelH;
    static Sprite2 effectList;
    static int teamId;
    static int blinkTimer3;
    static int fadeLevel;
    static int scrollStep;
    static Actor cameraActor;
    static int cameraX;
    static int cameraY;
    static int shakeBits;
    static int shakeTimer;
    static int shakeDx;
    static int shakeDy;
    static int camTargetC = -1;
    static short[][] animTable;
    static int menuDepth;
    static int menuOffset;
    static String[] cheatLabels = {"TEST CINE:", "SKIP DAY:", "CASH:"};
    static byte[][][] textPages;
    static short[] tileIndices;
    static int packIndex;
    static Vector messageQueue;
    static int resourceCount;
    static boolean isPaused;
    static int cueTarget;
    static Graphics screenGraphics;
    static byte[] keyStates;
    static int actionCode;
    /**
     * The static initialiser for these final tables is not part of this code. groupUnits and
     * groupExtras are read as up to three unit indices per group, with -1 ending a shorter list.
     */
    static final int[] levelValues;
    static final int[] stageValues;
    static final int[] rankValues;
    static Sprite2 popupAnim;
    static Sprite2 iconAnim;
    static Sprite[] sharedFrames;
    static final int[][] groupUnits;
    static final int[][] groupExtras;
    static boolean alarmActive;
    static boolean alertActive;
    static int alertCountdown;
    static boolean pendingAlert;
    static Actor alertUnit;
    static Actor alertUnit2;
    static int alertRadius;
    private static String resourcePath;
    static Player music;

    /**
     * Stores the event id and applies its side effects. Event 0 sets actors[11].selection. Event
     * 19 gives up the selected actor's map cell, sends it to state 199 unless it is busy, and
     * cancels a running alert that involves it. Event 8 sets actors[11].capacity without a null
     * check. Event 18 rewinds animPhase2. Every event resets the arrow sprite's image and marks
     * all seven low dirty bits.
     */
    static final void setEvent(final int event) {
        eventId = event;
        if (eventId == 0 && actors[11] != null) {
            actors[11].selection = 1;
        } else if (eventId == 19) {
            if (selectedActor != null && selectedActor.capacity != 199 && selectedActor.capacity != 200) {
                // Fixed-point origin to tile index: dividing by 16 and shifting right 8 gives the
                // 16-pixel column. For example, originY 20480 is pixel 80, which is row 5, so the
                // cell is 5 * mapWidth plus the column.
                final int cell = (selectedActor.originY / 16 >> 8) * mapWidth + (selectedActor.originX / 16 >> 8);
                cellOwners[cell] = -1;
                if (!selectedActor.isBusy()) {
                    selectedActor.nextState = 199;
                    selectedActor.targetPath = null;
                }
            }
            // Ending the alert needs both alert units to be set, and the actor being released must
            // be one of them.
            if (alertActive && alertUnit != null && alertUnit2 != null
                    && (selectedActor == alertUnit || selectedActor == alertUnit2)) {
                alertActive = false;
                alertCountdown = -1;
            }
        } else if (eventId == 8) {
            actors[11].capacity = 28;
        } else if (eventId == 18) {
            animPhase2 = 0;
        }

        if (arrowSprite != null) {
            arrowSprite.sprite = sprites[28];
        }
        dirtyFlags = 127;
    }

    /**
     * Checks the key states in a fixed priority order (1, 2, 3, 4, 8, 10, 9, 7) and maps the first
     * pressed one to slot 0..7. If several keys are down, the earlier one wins. Returns -1 when
     * none is pressed.
     */
    private static int findTriggeredSlot() {
        int slot = -1;
        if (keyStates[1] > 0) {
            slot = 0;
        } else if (keyStates[2] > 0) {
            slot = 1;
        } else if (keyStates[3] > 0) {
            slot = 2;
        } else if (keyStates[4] > 0) {
            slot = 3;
        } else if (keyStates[8] > 0) {
            slot = 4;
        } else if (keyStates[10] > 0) {
            slot = 5;
        } else if (keyStates[9] > 0) {
            slot = 6;
        } else if (keyStates[7] > 0) {
            slot = 7;
        }
        return slot;
    }

    private static void drawHudIfDirty() {
        // Bit 1 of dirtyFlags3 means the HUD needs repainting. The bit is cleared here, so the HUD
        // is painted into the back buffer only once per request.
        if ((dirtyFlags3 & 1) != 0) {
            hudSprite.paint(backBuffer, 0, 88, 0, 0, 0, 0);
            dirtyFlags3 &= ~1;
        }

    }

    private static void drawFrame(final Graphics graphics) {
        drawHudIfDirty();
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the buffered image is copied with its
        // corner at the origin.
        graphics.drawImage(backgroundImage, 0, 0, 20);
    }

    /**
     * Draws one loading-screen frame. On the first call (gameTimer -1) it paints a tip into the
     * back buffer, sets gameTimer to 0 and returns false. Later calls draw the progress bar. They
     * return false only while the last step has been reached but isLoaded still reports false, and
     * return true in every other case.
     */
    private static boolean updateLoading(final int steps) {
        if (gameTimer == -1) {
            screenGraphics.setClip(0, 0, 176, 204);
            screenGraphics.clipRect(0, 0, 176, 204);
            backBuffer.setColor(0xF8A878);
            backBuffer.fillRect(0, 0, 176, 204);
            fontSmall.colorIndex = 1;
            int textId;
            // Picks a tip from text ids 0..20, assuming randomInRange excludes its upper bound; id
            // 13 is always replaced by 14.
            if ((textId = randomInRange(0, 21)) == 13) {
                textId = 14;
            }

            fontSmall.drawWrapped(backBuffer, getResource(textId), 88, 70, 3, 125, 0, -1);
            releaseResources();
            fontSmall.colorIndex = 3;
        }

        final boolean done;
        final int barWidth;
        // Once gameTimer reaches steps - 1, the bar is drawn at its full 130-pixel width. Before
        // that, the width comes from loopEnd in fixed point, so loopEnd 12800 gives 50 pixels.
        if (done = gameTimer >= steps - 1) {
            barWidth = 130;
        } else {
            barWidth = loopEnd >> 8;
        }

        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        screenGraphics.setClip(0, 0, 176, 204);
        screenGraphics.clipRect(0, 0, 176, 204);
        if (done) {
            // blink the prompt once loading is complete
            if ((actionCode & 7) < 4) {
                fontSmall.colorIndex = 3;
                fontSmall.drawText(screenGraphics, mapData, 88, 153, 3);
            }
        } else {
            fontSmall.colorIndex = 3;
            fontSmall.drawText(screenGraphics, helpText, 88, 153, 3);
        }

        screenGraphics.setColor(0xFF6608);
        screenGraphics.fillRect(23, 162, barWidth, 27);
        sprites[101].paint(screenGraphics, 0, 88, 102, 0, 0, 0);
        if (gameTimer == -1) {
            gameTimer = 0;
        } else {
            if (done) {
                if (!isLoaded()) {
                    return false;
                }
                // Frees the loading frame sprite only after loading is confirmed. A later call
                // would fail on sprites[101] unless it is loaded again, as loadMenuAssets does.
                sprites[101] = null;
            }

            return true;
        }
        return false;
    }

    /**
     * Loads a fresh sprite on every call and paints it at once, without caching it.
     */
    private static void drawSprite(final String path, final int entry, final int x, final int y, final int frame) {
        loadSprite(path, entry).paint(backBuffer, x, y, frame, 0, 0, 0);
    }

    /**
     * The pack must be opened by loadResource, read with loadEntry and closed before the sprite
     * decodes the bytes. Sprites built here are not cached.
     */
    private static Sprite loadSprite(final String path, final int entry) {
        loadResource(path);
        final byte[] data = loadEntry(entry);
        closePack();
        final Sprite sprite;
        (sprite = new Sprite()).load(data, 0);
        return sprite;
    }

    /**
     * index is 1-based: pack "/3" lands in sharedFrames[2]. The first request loads the given
     * entry. Later requests with the same index return the cached sprite, whatever id they pass.
     */
    static final Sprite getCachedSprite(final int index, final int id) {
        if (sharedFrames[index - 1] == null) {
            loadResource(new StringBuffer().append("/").append(index).toString());
            final byte[] data = loadEntry(id);
            closePack();
            sharedFrames[index - 1] = new Sprite();
            sharedFrames[index - 1].load(data, 0);
        }
        return sharedFrames[index - 1];
    }

    private static void loadMenuAssets() {
        loadFrameByPath("/18", 0, 101);
        closePack();
        // The small font is loaded only once; later calls reuse it.
        if (fontSmall == null) {
            loadCommonFrame(33);
            fontSmall = sprites[33];
        }
        loadMusic("/26", 3);
    }

    /**
     * Called once per tick. While bet counts down, it adds reserve to cash each tick. With reserve
     * set by startDay for two cars, ((100 << 8) + 128) / 16 = 1608, so 16 ticks add 25728. When
     * bet reaches 0, the fraction is dropped, leaving 100 whole units added if the starting cash
     * was whole.
     */
    private static void tickFunds() {
        if (bet > 0) {
            --bet;
            cash += reserve;
            // Cash is capped at this fixed-point limit on every tick.
            if (cash > 2559744) {
                cash = 2559744;
            }
            if (bgImage != null) {
                bgImage.setAnimation(0);
            }

            dirtyFlags |= 4;
            if (bet == 0) {
                // Clears the 8 fractional bits so that cash ends as a whole number once the payout
                // is finished.
                cash = cash >> 8 << 8;
                if (bgImage != null) {
                    bgImage.setAnimation(-1);
                }
            }
        }

    }

    /**
     * Ends the current interaction with actorTemplate. It snaps actors[11] to the centre of its
     * tile, runs script 21, stores the template's position back into its slot, and clears the
     * template and pending action. The template must be non-null when this is called.
     */
    private static void leaveRoom(final boolean keepMode) {
        // Tile origin plus 2048 (8 pixels in fixed point) gives the tile centre. For example, x
        // 5000 is tile 1, so the result is 4096 + 2048 = 6144, which is pixel 24.
        actors[11].originX = ((actors[11].originX / 16 >> 8) * 16 << 8) + 2048;
        actors[11].originY = ((actors[11].originY / 16 >> 8) * 16 << 8) + 2048;
        runScript(21, actorTemplate.levelIndex);
        blinkSprite.setAnimation(-1);
        if (!keepMode) {
            actorTemplate.setMode(-1);
        }

        if (actorTemplate.slotIndex != -1) {
            slotPositions[actorTemplate.slotIndex][0] = actorTemplate.originX;
            slotPositions[actorTemplate.slotIndex][1] = actorTemplate.originY;
        }

        actorTemplate = null;
        pendingAction = -1;
        setEvent(0);
    }

    /**
     * Runs a two-phase black wipe with levelIndex counting down from 16. Phase 4 covers the screen
     * from the left. At 0 it resets to the menu and starts phase 5, which uncovers the screen from
     * the right. When that also reaches 0, runTimeSlot runs and phase 6 begins.
     */
    private static void updateTransition() {
        // The wipe advances only while no alert timer is running, or while clockPhase is 5..7. It
        // never advances in phase 3.
        if (phase > 0 && (alertTimer <= 0 || clockPhase >= 5 && clockPhase <= 7) && phase != 3) {
            if (phase == 4) {
                screenGraphics.setColor(0);
                // The width grows by 11 pixels a step. levelIndex 16 covers nothing, 8 covers 88
                // pixels, and 0 covers all 176.
                screenGraphics.fillRect(0, 0, (16 - levelIndex) * 11, 204);
                if (levelIndex == 0) {
                    if (actors[26] != null && (storyStage == 32 || storyStage == 96 || storyStage == 122
                            || storyStage == 173)) {
                        triggerActor(26);
                    }

                    resetToMenu();
                    levelIndex = 16;
                    phase = 5;
                    savedStage = storyStage;
                    savedFocus = -1;
                    blinkTimer3 = teamId;
                    targetScore = 720 * countActiveCars();
                    return;
                }

                // The countdown stops while screen states 38, 39, 43 or 44 are shown, so the wipe
                // holds until they close.
                if (screenState != 38 && screenState != 39 && screenState != 43 && screenState != 44) {
                    --levelIndex;
                    return;
                }
            } else if (phase == 5) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(176 - levelIndex * 11, 0, levelIndex * 11, 204);
                if (levelIndex == 0) {
                    runTimeSlot();
                    phase = 6;
                    return;
                }

                if (screenState != 38 && screenState != 39 && screenState != 43 && screenState != 44) {
                    --levelIndex;
                }
            }
        }

    }

    static final void clearHover() {
        hoverActor = null;
        phase = 2;
    }

    /**
     * Walks up to three units of a group and stops at the first -1. Without force, it skips units
     * whose slot is already occupied. Only unit 2 of group 5 and every unit of group 6 are also
     * marked as occupied through activateUnit before they are activated.
     */
    private static void activateGroup(final int group, final boolean force) {
        for (int i = 0; i < 3 && groupUnits[group][i] != -1; ++i) {
            if (force || !force && GameCanvas.slotFlags[groupUnits[group][i]][0] == 0) {
                if (group == 5 && groupUnits[group][i] == 2 || group == 6) {
                    activateUnit(groupUnits[group][i]);
                    if (group == 6) {
                        actors[19].setFlag(0, 1);
                        actors[19].setFlag(1, 0);
                    }
                }

                GameCanvas.actors[groupUnits[group][i]].activate();
            }
        }

    }

    private static void resetUnit(final int unit) {
        GameCanvas.slotFlags[unit][0] = 0;
        GameCanvas.slotFlags[unit][1] = -1;
        GameCanvas.actors[unit].setVisible(false);
        GameCanvas.actors[unit].reset();
    }

    /**
     * Frees, hides and resets the extra units listed for a group, stopping at the first -1 entry.
     */
    private static void resetGroup(final int group) {
        for (int i = 0; i < 3 && groupExtras[group][i] != -1; ++i) {
            resetUnit(groupExtras[group][i]);
        }

    }

    /**
     * Maps storyStage to a time slot using ascending thresholds. For example, stage 100 is at
     * least 96 but below 122, so it gives slot 3. Any negative stage gives -1.
     */
    private static int currentTimeSlot() {
        if (storyStage >= 185) {
            return 7;
        }
        if (storyStage >= 173) {
            return 6;
        }
        if (storyStage >= 139) {
            return 5;
        }
        if (storyStage >= 122) {
            return 4;
        }
        if (storyStage >= 96) {
            return 3;
        }
        if (storyStage >= 68) {
            return 2;
        }
        if (storyStage >= 32) {
            return 1;
        }
        return storyStage >= 0 ? 0 : -1;
    }

    /**
     * Resetting the slot's extras before force-activating its units means units left over from the
     * previous slot are hidden before the new group appears. Slot -1 does nothing.
     */
    private static void runTimeSlot() {
        final int slot;
        if ((slot = currentTimeSlot()) != -1) {
            resetGroup(slot);
            activateGroup(slot, true);
        }

    }

    private static int countActiveUnits() {
        int count = 0;

        for (int i = 0; i < 7; ++i) {
            if (GameCanvas.slotFlags[i][0] != 0) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Copies text into a buffer four bytes longer and adds ASCII "< " before it and " >" after it
     * as asked. For example, "GO" with both arrows becomes "< GO >". With only one arrow, the two
     * unused bytes at the end stay zero, because the length is always text + 4.
     */
    private static byte[] buildLabel(final int textId, final boolean leftArrow, final boolean rightArrow) {
        final byte[] text;
        final byte[] label = new byte[(text = getResource(textId)).length + 4];
        int pos = 0;
        if (leftArrow) {
            ++pos;
            label[0] = 60;
            ++pos;
            label[1] = 32;
        }

        System.arraycopy(text, 0, label, pos, text.length);
        pos += text.length;
        if (rightArrow) {
            label[pos++] = 32;
            label[pos] = 62;
        }

        return label;
    }

    /**
     * musicOn acts as a one-time guard: it is cleared here, so further calls do nothing until it
     * is set again. Past stage 32, a 16-tick cash payout of about 50 units per active car is
     * queued, and the target is set to 720 per car.
     */
    private static void startDay() {
        if (musicOn) {
            clearTemporaryActors();
            if (storyStage > 32) {
                reserve = ((50 * countActiveCars() << 8) + 128) / 16;
                bet = 16;
            }

            targetScore = 720 * countActiveCars();
            dayStarted = false;
            musicOn = false;
            dayFlags = 0;
            boolean allReady = true;

            for (int i = 0; i < 7; ++i) {
                // Bit 8 of dayFlags is set only if every occupied slot has values of at least 10
                // at animTable columns 2, 5 and 7. A single slot below 10 leaves the bit clear.
                if (GameCanvas.slotFlags[i][0] != 0 && (GameCanvas.animTable[i][2] < 10
                        || GameCanvas.animTable[i][5] < 10 || GameCanvas.animTable[i][7] < 10)) {
                    allReady = false;
                    break;
                }
            }

            if (allReady) {
                dayFlags |= 8;
            }

            Actor.eventCounter = 0;
            // From stage 198 on, the state timer starts at 4800 instead of 720.
            if (storyStage >= 198) {
                gameState = 4800;
                dayStarted = false;
            } else {
                gameState = 720;
            }
        }

    }

    /**
     * Marks the slot as occupied and owned by the current team, then spawns the actor if it
     * exists. The team is stored as a byte.
     */
    static final void activateUnit(final int unit) {
        GameCanvas.slotFlags[unit][0] = 1;
        GameCanvas.slotFlags[unit][1] = (byte) teamId;
        if (GameCanvas.actors[unit] != null) {
            GameCanvas.actors[unit].spawn();
        }
    }

    /**
     * Tries to put the held actor down on its current cell. Cell types 4 and 3 are accepted only
     * with flags 0x400 and 0x200 respectively, and a cell with flag 2 is accepted when
     * Actor.isBlocked reports true for it. If the cell is not accepted, selectedActor stays set
     * and nothing changes.
     */
    private static void releaseActor() {
        int cellType = getCellTypeAt(selectedActor.originX, selectedActor.originY);
        final int cellX = selectedActor.originX / 16 >> 8;
        final int cellY = selectedActor.originY / 16 >> 8;
        if (cellType == 4 && (selectedActor.flags & 0x400) != 0) {
            cellType = 0;
        } else if (cellType == 3 && (selectedActor.flags & 0x200) != 0) {
            cellType = 0;
        } else if (isCellFlagged(cellX, cellY, 2) && Actor.isBlocked(200 + selectedActor.levelIndex, cellX, cellY)) {
            cellType = 0;
        }

        if (cellType == 0) {
            setEvent(-1);
            actors[11].capacity = 18;
            selectedActor.selected = false;
            if (selectedActor.levelIndex < 7) {
                // After a drop, every other occupied, same-team unit without flag bit 1 that is
                // within five cells has its relation to the dropped unit raised.
                for (int i = 0; i < 7; ++i) {
                    if (i != selectedActor.levelIndex && GameCanvas.slotFlags[i][0] != 0
                            && (GameCanvas.actors[i].flags & 1) == 0 && GameCanvas.slotFlags[i][1] == teamId) {
                        final int otherX = GameCanvas.actors[i].originX / 16 >> 8;
                        final int otherY = GameCanvas.actors[i].originY / 16 >> 8;
                        // Chebyshev distance between the two units
                        if (((cellX - otherX < 0 ? -(cellX - otherX) : cellX - otherX)
                                > (cellY - otherY < 0 ? -(cellY - otherY) : cellY - otherY)
                                        ? cellX - otherX < 0 ? -(cellX - otherX) : cellX - otherX
                                        : cellY - otherY < 0 ? -(cellY - otherY) : cellY - otherY) <= 5) {
                            // A relation below -43 jumps to 26, and one below 42 jumps to 51; 42
                            // and above is left alone. For example, -50 becomes 26, 0 becomes 51,
                            // and 60 stays 60.
                            if (Actor.getRelation(selectedActor.levelIndex, i) < -43) {
                                Actor.setRelation(selectedActor.levelIndex, i, (byte) 26);
                            } else if (Actor.getRelation(selectedActor.levelIndex, i) < 42) {
                                Actor.setRelation(selectedActor.levelIndex, i, (byte) 51);
                            }
                        }
                    }
                }
            }

            selectedActor = null;
        }

    }

    /**
     * Counts occupied slots owned by the given team.
     */
    private static int countUnitsAt(final int team) {
        int count = 0;

        for (int i = 0; i < 7; ++i) {
            if (GameCanvas.slotFlags[i][0] != 0 && GameCanvas.slotFlags[i][1] == team) {
                ++count;
            }
        }

        return count;
    }

    private static boolean anyUnitAlerted() {
        for (int i = 0; i < 7; ++i) {
            // Capacity 111 on an occupied unit counts as alerted.
            if (GameCanvas.slotFlags[i][0] != 0 && GameCanvas.actors[i].capacity == 111) {
                return true;
            }
        }

        return false;
    }

    /**
     * Without strict, it is true on the listed stages and on any stage from 198 on. With strict,
     * it also needs dayFlags bits 1, 2 and 8 all set (mask 0xb), except at stage 138, which always
     * passes.
     */
    static final boolean isSpecialClock(final boolean strict) {
        if (storyStage != 95 && storyStage != 121 && storyStage != 138 && storyStage != 172 && storyStage != 184
                && storyStage != 193 && storyStage < 198) {
            return false;
        } else if (!strict) {
            return true;
        } else {
            return (dayFlags & 0xb) == 11 || storyStage == 138;
        }
    }

    private static void updateScreen() {
        // Nothing is updated or drawn while dirty bit 0x10 is clear.
        if ((dirtyFlags3 & 0x10) != 0) {
            if (transitionDone()) {
                if (active) {
                    dirtyFlags3 &= ~0x10;
                } else {
                    tickScripts();
                    resumePending();
                }
            }

            // Actors and effects advance only on screen state 36 when not busy. When paused3 is
            // set, they advance only if active is also set.
            if (GameCanvas.screenState == 36 && (!paused3 || active) && !busy) {
                for (int i = 0; i < 56; ++i) {
                    if (GameCanvas.actors[i] != null) {
                        GameCanvas.actors[i].update();
                    }
                }

                updateEffects();
            }

            updateCameraFollow();
            drawScene2();
        }

    }

    /**
     * Draws one game frame into the 176x144 viewport that starts 28 pixels down. It works out a
     * scroll position from the camera and the focus target, then draws the background, actors,
     * effects, the coin, the aim, speech bubbles and the unit menu. It also runs the hitCountDelay
     * countdown and the alert countdown.
     */
    private static void drawScene2() {
        if (!isPaused) {
            if (hitCountDelay > 64 && teamId == 0 || phase == 6) {
                hoverX = -1;
                hoverY = -1;
                cursorRow = -1;
                hoverIndex = -1;
            }

            final int viewX = camX >> 8;
            final int viewY = camY >> 8;
            int targetX = cameraX;
            int targetY = cameraY;
            if (cameraActor != null) {
                targetX = cameraActor.originX >> 8;
                targetY = cameraActor.originY >> 8;
            }

            // Offset of the target from the view centre (88, 72), clamped so the view never shows
            // past the map edges. For example, a target 100 pixels into the view gives 12, and one
            // 50 pixels in gives 0.
            int offsetX = targetX - viewX - 88;
            int offsetY = targetY - viewY - 72;
            final int maxOffsetX = mapPixelW - 176;
            final int maxOffsetY = mapPixelH - 144;
            if (offsetX < 0) {
                offsetX = 0;
            } else if (offsetX > maxOffsetX) {
                offsetX = maxOffsetX;
            }

            if (offsetY < 0) {
                offsetY = 0;
            } else if (offsetY > maxOffsetY) {
                offsetY = maxOffsetY;
            }

            screenGraphics.setClip(0, 28, 176, 144);
            screenGraphics.clipRect(0, 28, 176, 144);
            final int drawX = 0 - offsetX;
            final int drawY = 28 - offsetY;
            updateDirtyRegion(viewX, viewY);
            drawScrolledBackground(drawX, drawY);
            final int scrollX = viewX + offsetX;
            final int scrollY = viewY + offsetY;

            for (int i = 0; i < 56; ++i) {
                if (GameCanvas.actors[i] != null) {
                    GameCanvas.actors[i].draw(0, 28, scrollX, scrollY);
                }
            }

            drawEffects(0, 28, scrollX, scrollY);
            // All animations are frozen during a cue with target 0..31, on screen state 41, or
            // while needsRedraw is set.
            final boolean animate = !(cueTarget >= 0 && cueTarget < 32 || GameCanvas.screenState == 41 || needsRedraw);
            Sprite2 effect;
            // This loop stops at the first effect with layer 8 or more; the second loop carries on
            // from that point.
            for (effect = effectList; effect != null && effect.layer < 8; effect = effect.next) {
                if (effect.animId != -1) {
                    effect.draw(screenGraphics);
                    if (animate) {
                        effect.advance();
                    }
                }
            }

            for (; effect != null; effect = effect.next) {
                // The first animation of actors[11] is drawn only when no cue is running and the
                // game is neither busy nor showing a dialog.
                if ((effect != GameCanvas.actors[11].anims[0] || cueTarget < 0 && !busy && !dialogOpen)
                        && effect.animId != -1) {
                    effect.draw(screenGraphics);
                    if (animate) {
                        effect.advance();
                    }
                }
            }

            if (coinSprite != null && coinSprite.animId != -1) {
                coinSprite.posX = dropX - (scrollX << 8) + 0;
                // 7168 is 28 pixels in fixed point, which moves the coin down to the top of the
                // viewport.
                coinSprite.posY = dropY - (scrollY << 8) + 7168;
                coinSprite.draw(screenGraphics);
                if (!paused3 && !busy) {
                    coinSprite.advance();
                }
            }

            if (accumulator != 6) {
                drawAim(0, 28, scrollX, scrollY);
            }

            // speech bubbles above the units
            for (int i = 0; i < 7; ++i) {
                final Actor speaker;
                // speech[4] being non-negative marks an active bubble. speech[5] indexes the actor
                // it is drawn above, and speech[6] picks the text and the stat shown.
                if ((speaker = GameCanvas.actors[i]) != null && speaker.speech[4] >= 0) {
                    final Actor listener = GameCanvas.actors[speaker.speech[5]];
                    final int textIndex = speaker.speech[6];
                    int bubbleX = (listener.originX >> 8) - scrollX + 0;
                    final int bubbleTop = (listener.originY >> 8) - scrollY + 28 - (rowHeight << 1);
                    // Keeps the 94-pixel-wide margin between x 2 and 174. For example, bubbleX 30
                    // becomes 49.
                    if (bubbleX - 47 < 2) {
                        bubbleX += 2 - (bubbleX - 47);
                    } else if (bubbleX + 47 > 174) {
                        bubbleX -= bubbleX + 47 - 174;
                    }

                    int bubbleY;
                    // The bubble rises as speech[4] falls: at 32 it sits at bubbleTop, and at 0 it
                    // is 30 pixels higher. It is then clamped to the viewport rows.
                    if ((bubbleY = bubbleTop - (32 - speaker.speech[4]) * 30 / 32) > 144 + rowHeight) {
                        bubbleY = 144 + rowHeight;
                    } else if (bubbleY < 28 + rowHeight) {
                        bubbleY = 28 + rowHeight;
                    }

                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.drawRoundRect(bubbleX - 36, bubbleY - 6, 72, 12, 2, 2);
                    screenGraphics.setColor(0xFFE58B);
                    screenGraphics.fillRect(bubbleX + 1 - 36, bubbleY + 1 - 6, 71, 11);
                    fontSmall.colorIndex = 10;
                    fontSmall.drawText(screenGraphics, getResource(429 + textIndex), bubbleX, bubbleY, 3);
                    bubbleX -= 30;
                    drawProgressBar(GameCanvas.animTable[i][frameTable[3 + textIndex]], 10, bubbleX,
                            bubbleY + rowHeight, 0xFFFFFF, 0xFFFFFF);
                    sprites[66].paint(screenGraphics, i, bubbleX - 7 - 4, bubbleY + rowHeight + (rowHeight >> 1), 0, 0,
                            0);
                }
            }

            if (cueTarget < 0) {
                drawUnitMenu(scrollX, scrollY);
            }

            // A positive delay counts down and starts the phase 4 wipe when it reaches 0. In phase
            // 6 it keeps going negative, and four frames later it returns to screen state 33 and
            // phase 0.
            if (hitCountDelay > 0) {
                if (--hitCountDelay == 0) {
                    levelIndex = 16;
                    phase = 4;
                }
            } else if (phase == 6 && --hitCountDelay == -4) {
                GameCanvas.screenState = 33;
                phase = 0;
            }

            // The alert requested by startAlert becomes active one frame later, so it starts
            // drawing on the next pass.
            if (pendingAlert) {
                alertActive = true;
                pendingAlert = false;
            }

            if (alertActive) {
                drawBoardFrame((cameraX >> 8) - scrollX + 0 - alertRadius,
                        (cameraY >> 8) - scrollY + 28 - 28 - alertRadius);
                // actionCode % 6 above 2 holds for three of every six values, which makes the
                // alert icon blink.
                if (actionCode % 6 > 2) {
                    sprites[65].paint(screenGraphics, 0, 62, 93, 0, 0, 0);
                }

                // When the alert runs out, music cue 6 starts, the camera returns to actors[11]
                // and screen state 36 resumes.
                if (--alertCountdown <= 0) {
                    startMusic(6, 1);
                    focusOn(actors[11], 0, 0);
                    GameCanvas.screenState = 36;
                    alertActive = false;
                }
            }

        }
    }

    /**
     * Runs only while alarmActive. A cameraOverride temporarily replaces cameraActor and also
     * moves actors[11] to the override's position, and that move is kept. The original cameraActor
     * is restored at the end.
     */
    private static void updateCameraFollow() {
        if (alarmActive) {
            final Actor savedActor = cameraActor;
            if (cameraOverride != null) {
                actors[11].originX = cameraOverride.originX;
                actors[11].originY = cameraOverride.originY;
                cameraActor = cameraOverride;
            }

            if (GameCanvas.screenState == 36 || GameCanvas.screenState == 37) {
                int targetX = cameraX;
                int targetY = cameraY;
                if (cameraActor != null) {
                    targetX = cameraActor.originX;
                    targetY = cameraActor.originY;
                }

                // shakeTimer counts frames. While it runs, bits 1 and 2 of shakeBits flip the sign
                // of shakeDx and shakeDy every frame, and both are zeroed when it runs out.
                if (shakeTimer >= 0) {
                    --shakeTimer;
                    if (shakeTimer < 0) {
                        shakeDx = 0;
                        shakeDy = 0;
                    } else {
                        if ((shakeBits & 1) != 0) {
                            shakeDx = -shakeDx;
                        }

                        if ((shakeBits & 2) != 0) {
                            shakeDy = -shakeDy;
                        }
                    }
                }

                if (cameraActor == GameCanvas.actors[11] && cameraOverride == null
                        || cameraActor == cameraOverride && cueTarget < 0) {
                    // keep the target inside a dead zone
                    if (targetX - camX < 14848) {
                        camX = targetX - 14848;
                    } else if (targetX > camX + 29696) {
                        camX = targetX - 29696;
                    }

                    if (targetY - camY < 12288) {
                        camY = targetY - 12288;
                    } else if (targetY > camY + 24576) {
                        camY = targetY - 24576;
                    }
                } else {
                    camX = targetX - 22528;
                    camY = targetY - 18432;
                }

                clampCamera();
                // Movement under a quarter pixel on both axes counts as a settled camera and
                // clears aiDone.
                if (Math.abs(camX - lastCamX) < 64 && Math.abs(camY - lastCamY) < 64) {
                    aiDone = false;
                }

                lastCamX = camX;
                lastCamY = camY;
            }

            cameraActor = savedActor;
        }

    }

    /**
     * Takes pixel coordinates and stores them shifted into 1/256-pixel fixed point. A null actor
     * makes the camera use the point.
     */
    static final void focusOn(final Actor actor, final int x, final int y) {
        cameraActor = actor;
        cameraX = x << 8;
        cameraY = y << 8;
    }

    private static void clampCamera() {
        // The first pass clamps and then adds shakeDx and shakeDy, and the second pass clamps
        // again, so a shake can never move the camera past its bounds.
        for (int pass = 0; pass < 2; ++pass) {
            if (camX < camMinX) {
                camX = camMinX;
            } else if (camX > camMaxX) {
                camX = camMaxX;
            }

            if (camY < camMinY) {
                camY = camMinY;
            } else if (camY > camMaxY) {
                camY = camMaxY;
            }

            if (pass == 0 && shakeDx != 0) {
                camX += shakeDx;
            }

            if (pass == 0 && shakeDy != 0) {
                camY += shakeDy;
            }
        }

    }

    /**
     * Runs one camera step with the override in place, which also moves actors[11] to that actor,
     * then clears the override and refreshes focus.
     */
    static final void triggerActor(final int index) {
        cameraOverride = actors[index];
        updateCameraFollow();
        cameraOverride = null;
        refreshFocus();
    }

    static final void startAlert(final int first, final int second, final int duration) {
        // Starts only when one index is a unit slot 0..6, first names an actor and no alert
        // countdown is running. The alert unit is always read from first.
        if ((first >= 0 && first < 7 || second >= 0 && second < 7) && first >= 0
                && first < actors.length && actors[first] != null && alertCountdown <= 0) {
            alertCountdown = duration;
            alertUnit = actors[first];
            // Pixel centre of the unit's tile. For example, pixel x 37 is in tile 2, so centreX is
            // 40.
            final int centerX = (alertUnit.originX >> 8) / 16 * 16 + 8;
            final int centerY = (alertUnit.originY >> 8) / 16 * 16 + 8;
            alertRadius = 49;
            alertUnit.velX = 0;
            alertUnit.velY = 0;
            focusOn((Actor) null, centerX, centerY);
            pendingAlert = true;
            // The override stays set here, unlike in triggerActor, so later camera steps keep
            // tracking alertUnit.
            cameraOverride = alertUnit;
            focusedItem = 41;
        }

    }
}
