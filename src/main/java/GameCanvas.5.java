/*
 * Holds the game's shared state in static fields and implements a canvas's cursor drawing, message
 * and notice boxes, day commits, the partner visit check, save and load through a record store,
 * and a two-racer race mini game. Every method is static and works only through these shared
 * fields, so call order matters: startRace must fill racers, racerSprites and raceRecords before
 * updateRace or drawRace read them. Cursor and pet positions are fixed-point with 8 fractional
 * bits, so pixel offsets are shifted left by 8 before being mixed with them. persist writes most
 * of this state into one 246-byte record at fixed offsets and reads it back from the same offsets.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static byte[][] petPairs = new byte[5][2];
    static byte[][] petAttributes = new byte[5][5];
    static int viewX;
    static int viewY;
    static byte[] unlockFlags = new byte[7];
    static int bestScore;
    static int menuIndex;
    static int menuCount;
    static int menuOffset;
    static int lineHeight;
    static byte[] textBuffer;
    static short[] frameTable;
    static boolean inputLocked;
    static int scrollOffset = 0;
    static int scrollTarget = 0;
    static int pointerX;
    static int pointerY;
    static boolean dirty;
    static int selectedRow;
    static int selectedIndex;
    /**
     * Ten pet slots exist, but persist saves and loads stats only for slots 0 to 2 and skips any
     * null slot.
     */
    static Pet[] pets = new Pet[10];
    static int coins;
    static int screenState;
    static boolean confirmShown;
    /**
     * Pixel offsets such as originX and offsetX are subtracted from or added to cursorX and
     * cursorY in drawCursor, which puts these camera values in plain pixel units rather than the
     * 8-bit fixed-point units of the cursor.
     */
    static int cameraX;
    static int cameraY;
    static int zoomLevel;
    static int delayTicks;
    static SpriteSet[] spriteSets;
    static int keyCode;
    static int keyRepeat;
    static int gameMode;
    static int level;
    static int moodLevel;
    static boolean vibrationEnabled;
    static SpriteSet font;
    static int activePet;
    static boolean soundEnabled;
    static int targetX;
    static int targetY;
    static int targetIndex;
    static int bonusPoints = 0;
    static byte[] toyFlags = new byte[4];
    static int[][] toyTimers = new int[4][2];
    static int soundIndex;
    static int dialogMode;
    static int textColor;
    static int idleTicks;
    static byte[] messageText;
    static int messageTitleId;
    static int animTick;
    static boolean keyHandled;
    static int day;
    static int savedDay;
    static int lastEvent;
    static int eventCounter;
    static boolean dayAdvanced;
    static boolean refreshPending;
    static boolean commitPending;
    /**
     * Holds -1 when no event is pending; commitDayState copies it into lastEvent and then sets it
     * back to -1.
     */
    static int pendingEvent;
    /**
     * Fixed-point position with 8 fractional bits, so a pixel position of 10 is stored as 2560.
     */
    static int cursorX;
    static int cursorY;
    static Sprite cursorSprite;
    static int cursorMode;
    static int nextCursorMode;
    static Pet currentPet;
    static int inputDelay;
    static int hotspotId;
    static Sprite[] sprites;
    static int storyBranch;
    static short[][] petTable;
    static Graphics screen;
    static int frameCount;
    static long deltaTime;
    /**
     * heldKeys and newKeys are compared with == rather than masked, so a key action fires only
     * when that one key value is set alone.
     */
    static int heldKeys;
    static int newKeys;
    static int partnerIndex;
    static boolean partnerShown;
    static byte[] settings;
    static int playTime;
    static boolean raceRunning;
    static int raceTime;
    /**
     * Values are 200, 300 and 600, as listed above updateRacePhase; startRace sets 200 and only
     * updateRacePhase moves it forward.
     */
    static int racePhase;
    static boolean racePaused;
    static Sprite raceBanner;
    /**
     * Row 0 holds the race slots: [2] is the player's petTable row, [3] is the opponent's row, and
     * [4] and [5] receive the two finish times.
     */
    static int[][] raceRecords;
    /**
     * One int row per racer; column [0] equal to 1500 marks a finished racer, [17] is its elapsed
     * race time, and [18] is its petTable row.
     */
    static int[][] racers;
    static byte[] raceMessage;
    static Sprite[] racerSprites;
    static Sprite[] raceEffects;
    static short[][] petDefaults;
    static InputStream resourceStream;

    /**
     * The first three guard conditions tie layers to cursor modes: modes 1 and 11 draw on any
     * layer except 0, and every other mode draws on any layer except 1. drawCursor always passes
     * layer 0, so modes 1 and 11 never draw through that path. Mode 2 is also hidden while the
     * current pet is pets[8] and its part 0 has state 0.
     */
    private static void drawCursorAt(int layer, int x, int y) {
        if (cursorMode > 0 && gameMode != 20 && screenState != 36 && !inputLocked && cursorMode != 6
                && (cursorMode != 1 && cursorMode != 11 || layer != 0)
                && (cursorMode == 1 || cursorMode == 11 || layer != 1)
                && (cursorMode != 2 || currentPet != pets[8] || currentPet.parts[0].state != 0)) {
            cursorSprite.x = x;
            cursorSprite.y = y;
            // In mode 1 the cursor is hidden while a row is selected (selectedIndex >= 0).
            // Otherwise the clip is widened to the full 128 by 128 area, so any clip set earlier
            // by the caller is dropped.
            if (cursorMode == 1) {
                if (selectedIndex >= 0) {
                    return;
                }
                screen.setClip(0, 0, 128, 128);
            }
            // Mode 8 only moves the sprite here; drawCursor marks mode 8 with a blinking hotspot
            // rectangle instead of the sprite.
            if (cursorMode != 8) {
                cursorSprite.draw(screen);
                cursorSprite.update();
            }
        }
    }

    /**
     * Turns the cursor's fixed-point world position into a fixed-point screen position by
     * subtracting the origin and adding the offset, both shifted left by 8. Example: cursorX 5120
     * (20 px), originX 8 and offsetX 2 give 5120 - 2048 + 512 = 3584, or 14 px. Mode 6 uses the
     * raw cursor position. Modes with no branch here, such as 5 or 10, keep drawX and drawY at 0.
     */
    private static void drawCursor(int offsetX, int offsetY, int originX, int originY) {
        int drawX = 0;
        int drawY = 0;
        if (cursorMode > 0 && !inputLocked) {
            if (cursorMode == 2) {
                int partX = 0;
                int partY = 0;
                // Only pets[2] adds the pixel offset of its part 0, so the cursor follows that
                // part and not the pet's own origin.
                if (currentPet == pets[2]) {
                    partX = 0 + (currentPet.parts[0].getOffset(false) << 8);
                    partY = 0 + (currentPet.parts[0].getOffset(true) << 8);
                }
                cursorX = currentPet.posX + partX;
                cursorY = currentPet.posY + partY;
                drawX = cursorX - (originX << 8) + (offsetX << 8);
                drawY = cursorY - (originY << 8) + (offsetY << 8);
            } else if (cursorMode != 3 && cursorMode != 7 && cursorMode != 9 && cursorMode != 4) {
                if (cursorMode == 8) {
                    // hotspot rectangle: x, y, width, height
                    int left = Pet.hotspots[(hotspotId - 200) * 5 + 0] - originX + offsetX;
                    int top = Pet.hotspots[(hotspotId - 200) * 5 + 1] - originY + offsetY;
                    int right = left + Pet.hotspots[(hotspotId - 200) * 5 + 2];
                    int bottom = top + Pet.hotspots[(hotspotId - 200) * 5 + 3];
                    // The rectangle is drawn only on even frames, so it blinks every other frame.
                    if ((frameCount & 1) == 0) {
                        screen.setColor(16776960);
                        screen.drawRect(left, top, right - left, bottom - top);
                    }
                    drawX = cursorX - (originX << 8) + (offsetX << 8);
                    drawY = cursorY - (originY << 8) + (offsetY << 8);
                } else if (cursorMode == 6) {
                    drawX = cursorX;
                    drawY = cursorY;
                }
            } else {
                drawX = cursorX - (originX << 8) + (offsetX << 8);
                drawY = cursorY - (originY << 8) + (offsetY << 8);
            }
            drawCursorAt(0, drawX, drawY);
        }
    }

    /**
     * Applies the changes queued during a day. day is incremented before the commit block runs, so
     * a day advance and a commit in the same call save the new day into savedDay. A queued cursor
     * mode of 0 or less leaves cursorMode unchanged. inputDelay and keyHandled are reset on every
     * call, whatever flags are set.
     */
    private static void commitDayState() {
        inputDelay = 0;
        if (dayAdvanced) {
            if (nextCursorMode > 0) {
                cursorMode = nextCursorMode;
                nextCursorMode = 0;
            }
            day++;
            dayAdvanced = false;
        }
        if (refreshPending) {
            refreshPending = false;
        }
        if (commitPending) {
            savedDay = day;
            lastEvent = pendingEvent;
            commitPending = false;
            pendingEvent = -1;
        }
        keyHandled = false;
    }

    /**
     * List type 0 lays items out three per row and allows one extra row only when more than three
     * items leave a remainder of 1. For example, 7 items give 4 rows, while 5 or 8 items give 3.
     * Any other list type uses one row per item. The 8 added pixels are padding on top of rows
     * times lineHeight.
     */
    private static int getListHeight(int listType, int itemCount) {
        int rows;
        if (listType == 0) {
            if (itemCount > 3 && itemCount % 3 == 1) {
                rows = 4;
            } else {
                rows = 3;
            }
        } else {
            rows = itemCount;
        }
        int height = rows * lineHeight;
        height += 8;
        return height;
    }

    private static void drawMessageBox(Graphics graphics) {
        // The box fill switches between two colours on even and odd frames, which makes it flash.
        // The three outlines that follow form a nested border inset by 2 and then 1 pixel.
        graphics.setColor((frameCount & 1) == 0 ? 16777158 : 16777215);
        graphics.fillRect(9, 31, 110, 71);
        graphics.setColor(14035233);
        graphics.drawRect(9, 31, 110, 71);
        graphics.setColor(16739146);
        graphics.drawRect(11, 33, 106, 67);
        graphics.setColor(15711636);
        graphics.drawRect(12, 34, 104, 65);
        font.drawText(graphics, getText(messageTitleId), 64, 39, 3);
        graphics.setColor(15115619);
        graphics.drawRect(19, 45, 90, 1);
        // The wrapped message starts just below the divider line at y 45, using the current
        // textColor.
        font.drawWrappedText(graphics, messageText, 19, 49, 20, textColor, 0, -1);
    }

    private static void drawNotice(Graphics graphics, byte[] text) {
        graphics.setColor(16770006);
        graphics.fillRect(10, 25, 108, 83);
        graphics.drawRect(11, 26, 108, 83);
        graphics.setColor(15769728);
        graphics.drawRect(10, 25, 108, 83);
        graphics.drawRect(13, 28, 102, 77);
        // The text is anchored at x 64, y 66, the middle of the box, using anchor value 3, the
        // same value drawMessageBox uses for its title at x 64.
        font.drawWrappedText(graphics, text, 64, 66, 3, textColor, 0, -1);
    }

    /**
     * Opens the refusal dialog (text 173) whenever one of the day or event windows matches.
     * Otherwise it opens dialog 172 and sets partnerShown. Example: branch 0 on day 30 misses
     * every window and gets the visit; on day 45 it is refused. Branch 1 needs lastEvent to be -1
     * and day to be at least 34. Any other branch value always gets the visit, with partnerIndex
     * 0.
     */
    private static void checkPartnerVisit() {
        if (storyBranch == 0 && day < 29 || storyBranch == 1 && lastEvent != -1
                || storyBranch == 0 && day >= 34 && day <= 48 || storyBranch == 1 && day <= 33
                || storyBranch == 0 && day >= 42 && day < 59) {
            openDialog(0, 173, -1, 0, -1, 1, null, -1);
            return;
        }
        partnerIndex = storyBranch == 0 ? 1 : 0;
        openDialog(1, 172, 7, 2, -1, 1, null, -1);
        dialogMode = 1;
        partnerShown = true;
    }

    // Loads the saved game when save is false, otherwise writes it.
    private static boolean persist(boolean save) {
        // Loading needs settings, raceRecords and petTable to be allocated already; otherwise the
        // resulting exception is caught and the method returns false.
        if (!save) {
            try {
                RecordStore store;
                // openRecordStore with true creates an empty store on first run. Loading then
                // returns false after resetting the 3 by 3 pet flags and setting flags (2,0) and
                // (2,1) to -128.
                if ((store = RecordStore.openRecordStore("Petz", true)).getNumRecords() == 0) {
                    store.closeRecordStore();
                    for (int row = 0; row < 3; row++) {
                        for (int col = 0; col < 3; col++) {
                            Pet.setFlag(row, col, (byte) 0);
                        }
                    }
                    Pet.setFlag(2, 1, (byte) -128);
                    Pet.setFlag(2, 0, (byte) -128);
                    return false;
                }
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                // Each pet takes 12 bytes, four per stat, so pet 2's stat 1 is read at 24 + 4 =
                // 28. Pets 0 to 2 fill bytes 0 to 35.
                for (int petIndex = 0; petIndex < 3 && petIndex <= 2; petIndex++) {
                    if (pets[petIndex] != null) {
                        for (int stat = 0; stat < 3; stat++) {
                            pets[petIndex].setStat(stat, readInt(record, 0 + 4 * petIndex * 3 + (stat << 2)));
                        }
                    }
                }
                coins = readInt(record, 60);
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        // Flags use a row stride of 5 with only 3 columns, so row 2, column 2 sits
                        // at byte 76.
                        Pet.setFlag(row, col, record[64 + row * 5 + col]);
                    }
                }
                // Offset 85 is followed by the next field at 93, which leaves 8 bytes for the
                // saved timestamp.
                long savedTime = readLong(record, 85);
                long elapsed = System.currentTimeMillis() - savedTime;
                activePet = record[93];
                soundEnabled = record[94] != 0;
                vibrationEnabled = record[95] != 0;
                // The day is stored as one byte and masked with 0xff when read, so days 0 to 255
                // survive the round trip. For example, day 200 is stored as -56 and read back as
                // 200.
                savedDay = record[96] & 0xff;
                day = savedDay;
                idleTicks = 0;
                // lastEvent is read back as a signed byte, so -1 (no event) survives the round
                // trip.
                lastEvent = record[97];
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 2; col++) {
                        petPairs[row][col] = record[110 + (row << 1) + col];
                    }
                }
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 5; col++) {
                        petAttributes[row][col] = record[120 + row * 5 + col];
                    }
                }
                settings[0] = record[146];
                settings[1] = record[147];
                settings[2] = record[148];
                playTime = readInt(record, 149);
                bonusPoints = readInt(record, 153);
                for (int index = 0; index < 4; index++) {
                    toyFlags[index] = record[157 + index];
                }
                for (int index = 0; index < 4; index++) {
                    // Each toy uses 8 bytes for its two timers, so toy 3 uses offsets 185 and 189.
                    toyTimers[index][0] = readInt(record, 161 + (index << 1 << 2));
                    toyTimers[index][1] = readInt(record, 161 + (index << 1 << 2) + 4);
                }
                for (int index = 0; index < unlockFlags.length; index++) {
                    unlockFlags[index] = record[199 + index];
                }
                bestScore = readInt(record, 206);
                eventCounter = readInt(record, 210);
                for (int index = 0; index < 1; index++) {
                    raceRecords[0][2] = record[215];
                }
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 6; col++) {
                        // Each saved row fills petTable columns 2 to 7 from 6 signed bytes, so row
                        // 2, column 7 comes from byte 233.
                        petTable[row][2 + col] = (short) record[216 + row * 6 + col];
                    }
                }
                if (elapsed >= 0L) {
                    return true;
                }
                return true;
            } catch (Exception ex) {
                return false;
            }
        }
        RecordStore target = null;
        try {
            RecordStore store;
            byte[] previous;
            // The existing record is read before writing so that pets whose slot is null keep
            // their previously saved 12 bytes.
            if ((store = RecordStore.openRecordStore("Petz", true)).getNumRecords() == 0) {
                previous = null;
                store.closeRecordStore();
            } else {
                previous = store.getRecord(1);
                store.closeRecordStore();
            }
            byte[] data = new byte[246];
            target = RecordStore.openRecordStore("Petz", true);
            for (int petIndex = 0; petIndex < 3 && petIndex <= 2; petIndex++) {
                if (pets[petIndex] != null) {
                    for (int stat = 0; stat < 3; stat++) {
                        writeInt(data, 0 + 4 * petIndex * 3 + (stat << 2), pets[petIndex].stats[stat]);
                    }
                } else if (previous != null) {
                    System.arraycopy(previous, 0 + 4 * petIndex * 3, data, 0 + 4 * petIndex * 3, 12);
                } else {
                    // When there is neither a loaded pet nor an earlier save, the pet is stored
                    // with starting stats 9900, 6000 and 6000.
                    writeInt(data, 0 + 4 * petIndex * 3 + 0, 9900);
                    writeInt(data, 0 + 4 * petIndex * 3 + 4, 6000);
                    writeInt(data, 0 + 4 * petIndex * 3 + 8, 6000);
                }
            }
            writeInt(data, 60, coins);
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    data[64 + row * 5 + col] = Pet.getFlag(row, col);
                }
            }
            writeLong(data, 85, System.currentTimeMillis());
            data[93] = (byte) activePet;
            data[94] = (byte) (soundEnabled ? 1 : 0);
            data[95] = (byte) (vibrationEnabled ? 1 : 0);
            data[96] = (byte) savedDay;
            // day is set back to savedDay, so day advances that were never committed through
            // commitDayState are dropped on save, matching what a later load would restore.
            day = savedDay;
            data[97] = (byte) lastEvent;
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 2; col++) {
                    data[110 + (row << 1) + col] = petPairs[row][col];
                }
            }
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 5; col++) {
                    data[120 + row * 5 + col] = petAttributes[row][col];
                }
            }
            data[146] = settings[0];
            data[147] = settings[1];
            data[148] = settings[2];
            writeInt(data, 149, playTime);
            writeInt(data, 153, bonusPoints);
            for (int index = 0; index < 4; index++) {
                data[157 + index] = toyFlags[index];
            }
            for (int index = 0; index < 4; index++) {
                writeInt(data, 161 + (index << 1 << 2), toyTimers[index][0]);
                writeInt(data, 161 + (index << 1 << 2) + 4, toyTimers[index][1]);
            }
            for (int index = 0; index < unlockFlags.length; index++) {
                data[199 + index] = unlockFlags[index];
            }
            writeInt(data, 206, bestScore);
            writeInt(data, 210, eventCounter);
            for (int index = 0; index < 1; index++) {
                data[215] = (byte) raceRecords[0][2];
            }
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 6; col++) {
                    data[216 + row * 6 + col] = (byte) petTable[row][2 + col];
                }
            }
            // The first save adds the record, which the record store numbers 1; later saves
            // overwrite record 1, the same id the load path reads.
            if (target.getNumRecords() == 0) {
                target.addRecord(data, 0, data.length);
            } else {
                target.setRecord(1, data, 0, data.length);
            }
            target.closeRecordStore();
            return true;
        } catch (Exception ex) {
            if (target != null) {
                try {
                    target.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
            return false;
        }
    }

    private static boolean canSave() {
        return true;
    }

    /**
     * The lock is cleared before resumeUpdates runs, so anything resumeUpdates triggers already
     * sees input as unlocked.
     */
    private static void unlockInput() {
        inputLocked = false;
        resumeUpdates();
    }

    /**
     * The racers start at speed 50 during the countdown, and updateRacePhase raises both to 100
     * when the race starts. The finish-time slots are cleared so that a new race never shows the
     * previous result. The player's sprite set is taken from column 0 of the player's petTable
     * row, as initRacers does for the opponent.
     */
    private static void startRace() {
        racePaused = false;
        raceRunning = true;
        raceTime = 0;
        initRacers();
        loadRaceSprites();
        raceEffects = new Sprite[3];
        raceMessage = null;
        setRacerSpeed(0, 50);
        setRacerSpeed(1, 50);
        raceBanner = new Sprite(spriteSets[6], 0, 0);
        raceBanner.setAnimation(12);
        raceRecords[0][4] = 0;
        raceRecords[0][5] = 0;
        syncRaceClock();
        playSound(3, 1);
        racePhase = 200;
        racerSprites[0] = new Sprite(spriteSets[petTable[raceRecords[0][2]][0]], 0, 0);
        racerSprites[0].frame = 0;
        racerSprites[0].setAnimation(0);
        resetRaceView();
    }

    /**
     * Passing false keeps the racer arrays and sprites, so only the running and paused flags are
     * cleared. Passing true also drops the arrays, after which startRace must run again before
     * drawRace, which reads racers.
     */
    private static void endRace(boolean release) {
        if (release) {
            if (racers != null) {
                for (int index = 0; index < racers.length; index++) {
                    racers[index] = null;
                }
                racers = (int[][]) null;
            }
            if (racerSprites != null) {
                for (int index = 0; index < racerSprites.length; index++) {
                    racerSprites[index] = null;
                }
                racerSprites = null;
            }
            if (raceEffects != null) {
                for (int index = 0; index < raceEffects.length; index++) {
                    raceEffects[index] = null;
                }
                raceEffects = null;
            }
            raceMessage = null;
        }
        racePaused = false;
        raceRunning = false;
    }

    /**
     * Returns true at once when the exit key arrives and no confirm dialog is showing; otherwise
     * returns raceRunning. Phase 600 clears raceRunning, so the update that first runs in phase
     * 600 returns false. The boost key counts only when heldKeys equals 16 exactly.
     */
    private static boolean updateRace() {
        if (newKeys == 8192 && !confirmShown) {
            finishMiniGame(true);
            return true;
        }
        raceTime = (int) (raceTime + deltaTime);
        updateRacePhase();
        updateRacer(0);
        updateRacer(1);
        if (heldKeys == 16) {
            boostRacer(0);
        }
        updateOpponent(1);
        return raceRunning;
    }

    private static void drawRace() {
        if (racePhase != 600) {
            if (!racePaused && racePhase == 300) {
                startRacer(1);
                startRacer(0);
            }
            screen.setClip(0, 10, 128, 98);
            drawTrack(0);
            screen.setClip(0, 0, 128, 128);
            // The opponent is drawn at a position relative to the player using column 9. With the
            // starting values from initRacers, 44 + (52 - 84) places it at x 12.
            drawRacerAt(0, 44 + (racers[1][9] - racers[0][9]), 69);
            drawRaceBar(0, 1);
            drawRacerAt(0, 44, 104);
            drawRacerShadow(0);
            drawRacerName(1);
            drawRacerName(0);
            drawRacerStats(0);
        }
        drawRaceMessage();
        if (racePhase != 600) {
            drawRacerHud(0);
        }
        drawRaceOverlay();
        drawRaceTimer();
        // Screen states 40 and 41 put a popup over the race, and it is drawn last so it covers
        // everything else.
        if (screenState == 40 || screenState == 41) {
            drawPopup();
        }
    }

    // Race phases: 200 countdown, 300 running, 600 finished.
    private static void updateRacePhase() {
        switch (racePhase) {
            case 200:
                // The countdown shows text 152, then 153, then 154 at 1 and 2 seconds of raceTime.
                // As soon as 2 seconds have passed the race starts and the clock resets, so text
                // 154 stays on screen until phase 300 clears it after another second.
                if (raceTime < 1000) {
                    raceMessage = getText(152);
                    return;
                }
                if (raceTime < 2000) {
                    raceMessage = getText(153);
                    return;
                }
                if (raceTime < 3500) {
                    raceMessage = getText(154);
                    setRacerSpeed(0, 100);
                    setRacerSpeed(1, 100);
                    syncRaceClock();
                    raceTime = 0;
                    racePhase = 300;
                    return;
                }
                break;
            case 300:
                // Column 17 keeps following the clock until a racer reaches 1500, so the value it
                // holds when the player finishes is that racer's finish time.
                racers[0][17] = raceTime;
                if (racers[1][0] != 1500) {
                    racers[1][17] = raceTime;
                }
                if (raceTime >= 1000) {
                    raceMessage = null;
                }
                if (racers[0][0] == 1500) {
                    syncRaceClock();
                    raceMessage = null;
                    if (racers[1][0] != 1500) {
                        // A tie while the opponent has not finished adds 800 ms to the opponent's
                        // time. Example: both at 5230 gives the opponent 6030, so the recorded
                        // times always differ.
                        if (racers[1][17] == racers[0][17]) {
                            racers[1][17] += 800;
                        }
                        raceBanner.setAnimation(12);
                        playSound(4, 1);
                    } else {
                        raceBanner.setAnimation(14);
                        playSound(2, 1);
                    }
                    raceRecords[0][4] = racers[0][17];
                    raceRecords[0][5] = racers[1][17];
                    racerSprites[0].setAnimation(0);
                    racePhase = 600;
                    return;
                }
                break;
            case 600:
                raceRunning = false;
                break;
            default:
                break;
        }
    }

    /**
     * Starts each racer from its petTable row: columns 3 and 4 feed racer columns 2 and 3, and
     * column 4 takes the player's table column 5 or the opponent's petDefaults column 5. Positions
     * start at 98/84/98 for the player and 63/52/63 for the opponent. The opponent's sprite is
     * created here, so racerSprites must already be allocated.
     */
    private static void initRacers() {
        racers = new int[3][25];
        petTable[racers[0][18]][3] = petTable[racers[1][18]][3];
        petTable[racers[0][18]][4] = petTable[racers[1][18]][4];
        petTable[racers[0][18]][5] = petDefaults[racers[1][18]][5];
        racers[0][18] = raceRecords[0][2];
        racers[0][2] = petTable[racers[0][18]][3];
        racers[0][3] = petTable[racers[0][18]][4];
        racers[0][4] = petTable[racers[0][18]][5];
        racers[0][7] = 0;
        racers[0][8] = 98;
        racers[0][9] = 84;
        racers[0][10] = 98;
        racers[0][15] = 0;
        racers[0][16] = 0;
        racers[0][11] = 1;
        racers[0][17] = 0;
        racers[1][18] = raceRecords[0][3];
        racers[1][2] = petTable[racers[1][18]][3];
        racers[1][3] = petTable[racers[1][18]][4];
        racers[1][4] = petDefaults[racers[1][18]][5];
        racers[1][7] = 0;
        racers[1][8] = 63;
        racers[1][9] = 52;
        racers[1][10] = 63;
        racers[1][15] = 0;
        racers[1][16] = 0;
        racers[1][11] = 1;
        racers[1][17] = 0;
        racerSprites[1] = new Sprite(spriteSets[petTable[racers[1][18]][0]], 0, 0);
        racerSprites[1].frame = 0;
        racerSprites[1].setAnimation(0);
    }
}
