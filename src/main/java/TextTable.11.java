/*
 * Runs the shop screen of the game canvas and saves or restores game state in a record store.
 * drawScene draws one frame: with special below zero it shows a 2×2 category menu, otherwise a
 * two-row scrolling item list for category games, and both read keyStates only while no dialog is
 * up. Buying and leaving go through a confirm dialog opened with openScreen; itemMenu remembers
 * which one is pending, and activeObject is read back on a later frame. Prices come from the
 * itemMenuCursor table that initGame loads and clearWorld frees. The lock and restriction checks
 * read stage, slot flags and bit masks that linkedList keeps at fixed offsets of a 508-byte
 * record.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class TextTable extends GameCanvas implements Runnable {
    public static int selectedIndex = -1;
    /**
     * Seven slots of 14 bytes each. Bytes 0–6 of each slot are saved, and byte 0 of slot 4 and
     * slot 5 (indexes 56 and 70) gate two category-1 items.
     */
    static byte[] slotFlags = new byte[98];
    static byte[] levelData;
    static byte[] buffer;
    static byte[] keyBuffer = new byte[24];
    static int frameCounter;
    static byte dirtyFlags2 = 0;
    static int phase;
    /**
     * Starts with every bit set, so bit 8 already asks for the static shop panel to be drawn on
     * the first frame. Each view clears that bit after drawing the panel.
     */
    static int flags2 = Integer.MAX_VALUE;
    /**
     * Money scaled by 256. Only the whole part, mapLimit >> 8, is shown, and prices are shifted
     * left by 8 before comparing, so the starting 12800 shows as $50.
     */
    static int mapLimit = 12800;
    static int income;
    static int cameraX2;
    static boolean enabled = true;
    static int[] cornerPoints = {22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512,
            27648, 512, 7680};
    static boolean menuOpen;
    static int games;
    static int special;
    static int hudOffset;
    static Actor currentActor;
    /**
     * Only the first seven entries have their stats saved; null entries keep their stats from the
     * earlier record.
     */
    static Actor[] actors = new Actor[56];
    static Actor selectedActor;
    static int countdown;
    static int screenId;
    static ImageFont[] sprites;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static int overlay;
    static boolean pendingLoad;
    static ImageFont villageFont;
    static int profileIndex;
    static boolean alarmOn;
    static AnimSprite pointerSprite;
    static int unlockMask;
    static int abilityIndex;
    static byte[] commandBuffer = new byte[4];
    /**
     * Stored as 24 pairs of ints, one pair per 8 bytes in the save record.
     */
    static int[] eventTimers = new int[48];
    static int transitionStep;
    static int activeObject;
    static int sceneState;
    static int itemState;
    static int menuRows;
    static int initState;
    static int worldState;
    static int fuzzyItemMenu;
    static int characterType;
    static int lastStage;
    static int difficultyLevel = 0;
    static int bossTimer;
    static AnimSprite bgSprite;
    static int drawPhase;
    static int cameraX;
    static int[] stageTable;
    static int layer;
    static int confirmState;
    static int meterLevel;
    static Actor focusActor;
    static int loadCounter;
    static short[][] width;
    static short[] rangeTable;
    static int[][] pathTable;
    static Graphics graphics;
    static byte[] keyStates;
    static long elapsedTime4;
    static short[][] itemMenuCursor;
    static int animFrame;
    static int itemMenu;
    static byte[] saveData;
    static int textColor2;
    static byte day;
    static byte[] flags;
    static int roomCount;
    static int[][] choiceTable;
    private static String resourcePrefix;
    static final String[] texts;
    static Random random;

    /**
     * Loads the save record when {@code brown} is false, otherwise writes it.
     * Returns false on an empty store while loading or on any failure.
     */
    private static boolean linkedList(boolean brown) {
        // The store is opened with create set to true, so a first run makes an empty store and
        // takes this branch.
        if (!brown) {
            try {
                RecordStore store;
                // An empty store means no save exists: affinities are reset to 0, three pairs are
                // set to -128, and false is returned so the caller knows nothing was loaded.
                if ((store = RecordStore.openRecordStore("Petz", true)).getNumRecords() == 0) {
                    store.closeRecordStore();

                    for (int i = 0; i < 7; i++) {
                        for (int j = 0; j < 7; j++) {
                            Actor.setAffinity(i, j, (byte) 0);
                        }
                    }

                    Actor.setAffinity(3, 1, (byte) -128);
                    Actor.setAffinity(3, 2, (byte) -128);
                    Actor.setAffinity(3, 0, (byte) -128);
                    return false;
                }

                byte[] record = store.getRecord(1);
                store.closeRecordStore();

                for (int i = 0; i < 7; i++) {
                    if (actors[i] != null) {
                        for (int j = 0; j < 3; j++) {
                            // Stats are three ints per actor at offset 12*i + 4*j; actor 2, stat 1
                            // reads bytes 28..31.
                            actors[i].stats[j] = readInt(record, 0 + 4 * i * 3 + (j << 2));
                        }
                    }
                }

                countdown = readInt(record, 84);

                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 7; j++) {
                        Actor.setAffinity(i, j, record[88 + i * 7 + j]);
                    }
                }

                long y = readLong(record, 133);
                long x = System.currentTimeMillis() - y;
                profileIndex = record[141];
                alarmOn = (record[142] != 0);
                pendingLoad = (record[143] != 0);
                // Masked with 255 so stage numbers above 127 read back unsigned, for example 154
                // instead of -102.
                characterType = lastStage = record[144] & 255;
                dirtyFlags2 = record[146];
                menuRows = 0;
                difficultyLevel = record[145];
                mapLimit = readInt(record, 147);
                income = readInt(record, 147 + 4);
                cameraX2 = readInt(record, 147 + 8);
                enabled = (record[147 + 12] != 0);
                abilityIndex = readInt(record, 147 + 13);

                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 2; j++) {
                        // Slot bytes 0–1 are packed two per slot from offset 164, and slot bytes
                        // 2–6 five per slot from offset 178, skipping the other seven bytes of
                        // each 14-byte slot.
                        slotFlags[i * 14 + 0 + j] = record[164 + (i << 1) + j];
                    }
                }

                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 5; j++) {
                        slotFlags[i * 14 + 2 + j] = record[178 + i * 5 + j];
                    }
                }

                flags[0] = record[214];
                flags[1] = record[215];
                flags[2] = record[216];
                roomCount = readInt(record, 217);
                unlockMask = readInt(record, 217 + 4);

                for (int i = 0; i < 4; i++) {
                    commandBuffer[i] = record[217 + 8 + i];
                }

                for (int i = 0; i < 24; i++) {
                    // Each timer pair takes 8 bytes: pair 3 is at 229+24 = 253 and 257.
                    eventTimers[i << 1] = readInt(record, 229 + (i << 3));
                    eventTimers[(i << 1) + 1] = readInt(record, 229 + (i << 3) + 4);
                }

                for (int i = 0; i < keyBuffer.length; i++) {
                    keyBuffer[i] = record[427 + i];
                }

                frameCounter = readInt(record, 451);
                bossTimer = readInt(record, 455);
                day = record[459];

                for (int i = 0; i < 3; i++) {
                    levelData[i] = record[460 + i];
                }

                for (int i = 0; i < 3; i++) {
                    choiceTable[i][2] = record[463 + i];
                }

                for (int i = 0; i < 7; i++) {
                    for (int j = 0; j < 6; j++) {
                        // Widened back from a signed byte, so only values from -128 to 127 come
                        // back as they were stored.
                        width[i][2 + j] = (short) record[466 + i * 6 + j];
                    }
                }

                if (x >= 0L) {
                    return true;
                }
                return true;
            } catch (Exception exception) {
                // Any record-store or index failure during loading gives false, and fields
                // assigned before the failure keep their new values.
                return false;
            }
        }

        // Saving reads the old record first so that actors absent from the array keep their stored
        // stats instead of being overwritten.
        RecordStore writeStore = null;
        try {
            RecordStore readStore;
            byte[] oldData;
            if ((readStore = RecordStore.openRecordStore("Petz", true)).getNumRecords() == 0) {
                oldData = null;
                readStore.closeRecordStore();
            } else {
                oldData = readStore.getRecord(1);
                readStore.closeRecordStore();
            }

            // 508 bytes: the last block, 7×6 bytes at offset 466, ends exactly at 508.
            byte[] newData = new byte[508];
            writeStore = RecordStore.openRecordStore("Petz", true);

            for (int i = 0; i < 7; i++) {
                if (actors[i] != null) {
                    for (int j = 0; j < 3; j++) {
                        writeInt(newData, 0 + i * (3 * 4) + (j << 2), actors[i].stats[j]);
                    }
                } else if (oldData != null) {
                    System.arraycopy(oldData, 0 + i * (3 * 4), newData, 0 + i * (3 * 4), 12);
                } else {
                    // With no old record and no actor, the defaults 9900, 6000 and 6000 are
                    // written for that slot's three stats.
                    writeInt(newData, 0 + i * (3 * 4) + 0, 9900);
                    writeInt(newData, 0 + i * (3 * 4) + 4, 6000);
                    writeInt(newData, 0 + i * (3 * 4) + 8, 6000);
                }
            }

            writeInt(newData, 84, countdown);

            // The time at 133..140 shares bytes 133..136 with the affinities' last row, so it is
            // written first and the affinities keep those bytes.
            writeLong(newData, 133, System.currentTimeMillis());
            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 7; j++) {
                    newData[88 + i * 7 + j] = Actor.getAffinity(i, j);
                }
            }

            newData[141] = (byte) profileIndex;
            newData[142] = (byte) (alarmOn ? 1 : 0);
            newData[143] = (byte) (pendingLoad ? 1 : 0);
            // The assignment also copies lastStage into characterType as a side effect of saving.
            newData[144] = (byte) (characterType = lastStage);
            newData[146] = dirtyFlags2;
            newData[145] = (byte) difficultyLevel;
            writeInt(newData, 147, mapLimit);
            writeInt(newData, 151, income);
            writeInt(newData, 155, cameraX2);
            newData[159] = (byte) (enabled ? 1 : 0);
            writeInt(newData, 160, abilityIndex);

            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 2; j++) {
                    newData[164 + (i << 1) + j] = slotFlags[i * 14 + 0 + j];
                }
            }

            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 5; j++) {
                    newData[178 + i * 5 + j] = slotFlags[i * 14 + 2 + j];
                }
            }

            newData[214] = flags[0];
            newData[215] = flags[1];
            newData[216] = flags[2];
            writeInt(newData, 217, roomCount);
            writeInt(newData, 217 + 4, unlockMask);

            for (int i = 0; i < 4; i++) {
                newData[217 + 8 + i] = commandBuffer[i];
            }

            for (int i = 0; i < 24; i++) {
                writeInt(newData, 229 + (i << 3), eventTimers[i << 1]);
                writeInt(newData, 229 + (i << 3) + 4, eventTimers[(i << 1) + 1]);
            }

            for (int i = 0; i < keyBuffer.length; i++) {
                newData[427 + i] = keyBuffer[i];
            }

            writeInt(newData, 451, frameCounter);
            writeInt(newData, 455, bossTimer);
            newData[459] = day;

            for (int i = 0; i < 3; i++) {
                newData[460 + i] = levelData[i];
            }

            for (int i = 0; i < 3; i++) {
                newData[463 + i] = (byte) choiceTable[i][2];
            }

            for (int i = 0; i < 7; i++) {
                for (int j = 0; j < 6; j++) {
                    newData[466 + i * 6 + j] = (byte) width[i][2 + j];
                }
            }

            // A first save adds the record, which takes id 1 in a new store; later saves overwrite
            // id 1, which is the id the load path reads.
            if (writeStore.getNumRecords() == 0) {
                writeStore.addRecord(newData, 0, newData.length);
            } else {
                writeStore.setRecord(1, newData, 0, newData.length);
            }

            writeStore.closeRecordStore();
            return true;
        } catch (Exception exception) {
            if (writeStore != null) {
                try {
                    writeStore.closeRecordStore();
                } catch (Exception closeException) {
                }
            }
            return false;
        }
    }

    /** Check whether a menu column is locked at the current stage. */
    private static boolean isLocked(int i) {
        // Stages 78–79 leave only category 2 open; stages 126–127 and 153–154 leave only category
        // 1; every other stage locks nothing.
        if (characterType >= 78 && characterType <= 79) {
            return i != 2;
        }
        if (characterType >= 126 && characterType <= 127) {
            return i != 1;
        }

        if (characterType >= 153 && characterType <= 154) {
            return i != 1;
        } else {
            return false;
        }
    }

    /** Check if an item is blocked by a game condition. */
    private static boolean isBlocked(int column, int row) {
        switch (column) {
            case 0: {
                // Category 0 checks byte 0 of the row's slot. When it is zero, rows 0–5 are
                // blocked, while rows 6 and above are blocked only if bit 13+(row-6) of
                // abilityIndex is clear. Row 6 tests bit 13 (8192).
                if (slotFlags[row * 14 + 0 + 0] == 0) {
                    if (row >= 6) {
                        return (abilityIndex & 1 << 13 + (row - 6)) == 0;
                    } else {
                        return true;
                    }
                }
                break;
            }
            case 1: {
                switch (row) {
                    case 0: {
                        // Category 1 items open by stage: row 0 from 126, row 1 from 153, row 2
                        // only above 155.
                        return characterType < 126;
                    }
                    case 1: {
                        return characterType < 153;
                    }
                    case 2: {
                        return characterType <= 155;
                    }
                    default: {
                        return false;
                    }
                }
            }
            default: {
                break;
            }
        }

        return false;
    }

    /** Check if an item is restricted (already owned or not offered at this stage). */
    private static boolean hasRestriction(int menu, int row) {
        // On the three stages that lock categories, every item outside the open category counts as
        // restricted.
        if (characterType == 79 && menu != 2) {
            return true;
        }

        if (characterType == 127 && menu != 1) {
            return true;
        }

        if (characterType == 154 && menu != 1) {
            return true;
        }

        int bit = -1;

        switch (menu) {
            case 0: {
                // Category 0 rows map to unlockMask bits 3 upward: row 4 tests bit 7.
                bit = 3 + (row - 0);
                break;
            }
            case 1: {
                switch (row) {
                    case 0: {
                        // Also restricted while the stage is below the threshold that isBlocked
                        // uses for the same row.
                        return slotFlags[56] != 0 || characterType < 126;
                    }
                    case 1: {
                        return slotFlags[70] != 0 || characterType < 153;
                    }
                    case 2: {
                        bit = 13;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (row) {
                    case 0: {
                        // Category 2 items compare a level in commandBuffer with a cap: row 0 uses
                        // 5 plus bonusOffset(), and rows 1–3 use 3.
                        return commandBuffer[0] == 5 + bonusOffset();
                    }
                    case 1: {
                        return commandBuffer[1] == 3;
                    }
                    case 2: {
                        return commandBuffer[2] == 3;
                    }
                    case 3: {
                        return commandBuffer[3] == 3;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 3: {
                switch (row) {
                    case 0: {
                        bit = 0;
                        break;
                    }
                    case 1: {
                        bit = 1;
                        break;
                    }
                    default: {
                        return false;
                    }
                }
                break;
            }
            default: {
                return false;
            }
        }

        // Reached only for category 0, category 1 row 2 (bit 13) and category 3 rows 0–1 (bits 0
        // and 1).
        return (unlockMask & 1 << bit) != 0;
    }

    /** Draws the shop screen: the category menu or the item list of the selected category. */
    private static void drawScene() {
        // Clip covers the whole 176×220 area, because the list and the menu both draw full-screen
        // glyphs.
        graphics.setClip(0, 0, 176, 220);
        villageFont.currentPalette = 3;

        // special is -1 while the category menu is shown, and it becomes a row index once a
        // category is entered.
        if (special >= 0) {
            drawItemList();
        } else {
            drawMenu();
        }

        advanceMeter();
        // Font 33 with palette 1, centred horizontally (anchor 17 is HCENTER|TOP) near the bottom
        // edge.
        drawMoneyLabel(33, 1, 88, 207, 17);
        updateTransition();
        drawGameScreen();
    }

    /** Draw the money amount with a thousands separator using the given font and palette. */
    private static void drawMoneyLabel(int i, int b, int x, int y, int anchor) {
        String word = "";
        // For example, mapLimit 12345<<8 gives 12345, which becomes "$12345" and then "$12,345"
        // after the comma is inserted before the last three digits.
        int pointer = mapLimit >> 8;
        String shit = word + "$";
        String readInt = shit + pointer;

        if (pointer >= 1000) {
            readInt = readInt.substring(0, readInt.length() - 3) + "," + readInt.substring(readInt.length() - 3);
        }

        ImageFont font;
        if ((font = sprites[i]) != null) {
            // The font's palette is restored after drawing, so the caller's palette choice is not
            // disturbed.
            int b2 = font.currentPalette;
            font.currentPalette = b;
            font.drawString(graphics, readInt, x, y, anchor);
            font.currentPalette = b2;
        }
    }

    /** Draw a price as "$" followed by its digits; a zero dimmed flag uses palette 4. */
    private static void drawNumber(int item, int lz, int ly, int countdownNumber) {
        // In the item list, flag 0 marks an affordable, unrestricted item; flags 1 are for the
        // rest.
        if (countdownNumber == 0) {
            villageFont.currentPalette = 4;
        } else {
            villageFont.currentPalette = 3;
        }

        int leading = 1;
        // Starts at 1000 and is divided before use, so the digits run from hundreds down. The
        // 5-byte buffer holds '$', up to three digits and the terminating 0.
        int decimals = 1000;
        byte[] bytes = new byte[5];
        int p = 0;
        bytes[p++] = (byte) 36;

        do {
            decimals /= 10;
            int digit = item / decimals;
            // Leading zeros are skipped, but the units digit is always written: 45 gives "$45",
            // and 0 gives "$0".
            if (leading == 0 || digit > 0 || decimals == 1) {
                bytes[p++] = (byte) (48 + digit);
                leading = 0;
            }

            item %= decimals;
        } while (decimals > 1);

        bytes[p] = 0;
        villageFont.drawBytes(graphics, bytes, lz, ly, 3);
    }

    /** Draw the item list of the selected category and handle its input. */
    private static void drawItemList() {
        int count = 0, icon_offset = 0, desc_offset = 0, val_offset = 0;

        // Each category sets its row count, the sprite (or sprite base) for icons, the first
        // description text and the glyph index.
        switch (games) {
            case 0: {
                count = 7;
                icon_offset = 117;
                desc_offset = 77;
                break;
            }
            case 1: {
                count = 3;
                icon_offset = 4;
                desc_offset = 72;
                val_offset = 9;
                break;
            }
            case 2: {
                count = 4;
                icon_offset = 44;
                desc_offset = 68;
                val_offset = 0;
                break;
            }
            case 3: {
                count = 2;
                icon_offset = 42;
                desc_offset = 86;
                val_offset = 0;
                break;
            }
            default: {
                break;
            }
        }

        if (fuzzyItemMenu <= 0 && !menuOpen) {
            // A purchase dialog is pending. The flag is cleared on this frame either way, so the
            // item is bought only if activeObject already reads 0.
            if (itemMenu == 1) {
                if (activeObject == 0) {
                    purchaseUpgrade(games, special);
                }

                itemMenu = 0;
            } else if (keyStates[1] < 0) {
                if (special > 0) {
                    special--;
                    // The view shows two rows starting at hudOffset; moving above it pages back by
                    // two. From special 2 with hudOffset 2, moving up gives special 1 and
                    // hudOffset 0.
                    if (special < hudOffset) {
                        hudOffset -= 2;
                    }
                }
            } else if (keyStates[2] < 0) {
                // Moving down stops at the last row, and the view pages forward once the selection
                // reaches hudOffset+2.
                if (special < count - 1 && ++special >= hudOffset + 2) {
                    hudOffset += 2;
                }
            } else if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                if (keyStates[14] < 0) {
                    special = -1;
                    flags2 |= 8;
                    return;
                }
            } else if (mapLimit >= getCellValue(games, special) << 8 && !hasRestriction(games, special) && !isBlocked(games, special)) {
                // Opens the confirm dialog with text 62; activeObject is set to 1 so the purchase
                // waits for it to return to 0.
                openScreen(1, 62, 14, 2, -1, 1, null, -1);
                activeObject = 1;
                itemMenu = 1;
            }
        }

        // The static panel and its title are drawn onto screenGraphics only on request, and the
        // bit is then cleared. backgroundImage is redrawn to graphics every frame.
        if ((flags2 & 8) != 0) {
            sprites[41].drawGlyph(screenGraphics, 12, 88, 110, 0, 0, 0);
            sprites[60].drawBytes(screenGraphics, getPathBytes(61), 88, 8, 17);
            flags2 &= ~8;
        }

        graphics.drawImage(backgroundImage, 0, 0, 20);

        if (hudOffset > 0) {
            // The arrows bob by animFrame>>1, that is 0 to 3 pixels, as animFrame cycles from 0 to
            // 7.
            sprites[41].drawGlyph(graphics, 8, 88, 35 - (animFrame >> 1), 0, 0, 0);
        }

        if (hudOffset + 2 < count) {
            sprites[41].drawGlyph(graphics, 9, 88, 189 + (animFrame >> 1), 0, 0, 0);
        }

        // Tutorial pointer at the scroll arrows when the hinted item is off screen
        if (drawPhase == 10 && cameraX != -1 && cameraX != 36 && games == (cameraX >> 4 & 0xf)) {
            int end = hudOffset + 2;
            if (hudOffset > (cameraX & 0xf)) {
                bgSprite.x = 22528;
                bgSprite.y = 8960;
                bgSprite.paint(graphics);
                bgSprite.advance();
            } else if (end <= (cameraX & 0xf)) {
                bgSprite.x = 22528;
                bgSprite.y = 48384;
                bgSprite.paint(graphics);
                bgSprite.advance();
            }
        }

        int yPos = 81;
        int j = hudOffset;
        int i = 0;
        // i is the on-screen slot (0 or 1) and j is the item index; they always satisfy j ==
        // hudOffset + i.
        for (; i < 2 && j < count; j++) {
            sprites[41].drawGlyph(graphics, 18 + i, 88, 110, 0, 0, 0);
            // The highlight blinks by bit 0x100 of elapsedTime4 and is hidden while saveData is
            // set.
            if (i == special - hudOffset && (elapsedTime4 & 0x100L) != 0L && saveData == null) {
                sprites[41].drawGlyph(graphics, 21 + i, 88, 110, 0, 0, 0);
            }

            textColor2 = 61;
            // Text ids 74 and 87 are skipped by raising desc_offset, which also shifts every later
            // row. In category 1, row 2 would be 74 and draws text 75 instead.
            if (desc_offset + j == 74 || desc_offset + j == 87) {
                desc_offset++;
            }

            byte[] desc = getPathBytes(desc_offset + j);

            // Blocked items show only a lock glyph, with no price, icon or description.
            if (isBlocked(games, i + hudOffset)) {
                sprites[41].drawGlyph(graphics, 28, 38, yPos, 0, 0, 0);
            } else {
                if (hasRestriction(games, i + hudOffset)) {
                    drawNumber(getCellValue(games, i + hudOffset), 152, yPos + 16, 1);
                    villageFont.currentPalette = 3;
                } else if (mapLimit < getCellValue(games, i + hudOffset) << 8) {
                    drawNumber(getCellValue(games, i + hudOffset), 152, yPos + 16, 1);
                    villageFont.currentPalette = 3;
                } else {
                    drawNumber(getCellValue(games, i + hudOffset), 152, yPos + 16, 0);
                    villageFont.currentPalette = 0;
                }

                if (games == 3) {
                    sprites[icon_offset].drawGlyph(graphics, val_offset + j, 38, yPos, 0, 0, 0);
                } else if (games == 1) {
                    // Sprite 5, row 1 of category 1, is drawn 8 pixels lower than the other icons.
                    if (icon_offset + j == 5) {
                        sprites[icon_offset + j].drawPieceFlipped(graphics, val_offset, 0, 38, yPos + 8, 0, 0, 0);
                    } else {
                        sprites[icon_offset + j].drawPieceFlipped(graphics, val_offset, 0, 38, yPos, 0, 0, 0);
                    }
                } else {
                    sprites[icon_offset + j].drawGlyph(graphics, val_offset, 38, yPos, 0, 0, 0);
                }

                villageFont.drawWrappedText(graphics, desc, 86, yPos - 4, 6, textColor2, 0, -1);
            }

            i++;
            // Rows are 58 pixels apart, starting at y 81.
            yPos += 58;
        }

        villageFont.currentPalette = 1;
        if (!menuOpen && fuzzyItemMenu <= 0) {
            drawFooter(57, 48);
        }

        animFrame = (animFrame + 1) % 8;
        if (drawPhase == 10 && cameraX != -1 && games == (cameraX >> 4 & 0xf)) {
            // Hint 36 has category 2 in its high bits. The loop's k from 33 to 35 gives rows 1 to
            // 3, and every one of them that is visible gets a pointer.
            if (cameraX == 36) {
                for (int k = 33; k < 36; k++) {
                    int u;
                    if ((u = k & 0xf) >= hudOffset && u < hudOffset + 2) {
                        bgSprite.x = 9728;
                        // The shift binds after the addition, so this is (81 + 58*(u - hudOffset))
                        // << 8: the second slot gives 139 << 8, the same scaled form used by the
                        // menu pointer.
                        bgSprite.y = 81 + 58 * (u - hudOffset) << 8;
                        bgSprite.paint(graphics);
                    }
                }

                bgSprite.advance();
                return;
            }

            int u;
            if ((u = cameraX & 0xf) >= hudOffset && u < hudOffset + 2) {
                bgSprite.x = 9728;
                bgSprite.y = 81 + 58 * (u - hudOffset) << 8;
                bgSprite.advance();
                bgSprite.paint(graphics);
            }
        }
    }

    /** Draw the category menu with four quadrant buttons and handle its input. */
    private static void drawMenu() {
        if (fuzzyItemMenu <= 0 && !menuOpen) {
            // The leave dialog is pending. When activeObject reads 0, the price table is freed,
            // layer is stored in confirmState and screenId switches to 32.
            if (itemMenu == 2) {
                if (activeObject == 0) {
                    clearWorld();
                    confirmState = layer;
                    layer = 0;
                    screenId = 32;
                    return;
                }

                itemMenu = 0;
            } else if (keyStates[1] < 0) {
                // games encodes the 2×2 grid, with bit 0 for the column and bit 1 for the row.
                // Vertical moves add or subtract 2 and wrap with a column change: 0 goes to 3, 1
                // to 2, 2 to 1 and 3 to 0.
                games -= 2;
                if (games == -2) {
                    games = 3;
                } else if (games == -1) {
                    games = 2;
                }
            } else if (keyStates[3] < 0) {
                // Horizontal moves step through 0..3 and wrap at both ends.
                if (--games < 0) {
                    games = 3;
                }
            } else if (keyStates[2] < 0) {
                games += 2;
                if (games == 4) {
                    games = 1;
                } else if (games > 4) {
                    games = 0;
                }
            } else if (keyStates[4] < 0) {
                if (++games >= 4) {
                    games = 0;
                }
            } else if (keyStates[5] >= 0 && keyStates[15] >= 0) {
                if (keyStates[14] < 0) {
                    // Back opens the leave dialog with text 63, and itemMenu 2 marks it as the
                    // pending one.
                    openScreen(1, 63, 14, 2, -1, 1, null, -1);
                    activeObject = 1;
                    itemMenu = 2;
                }
            } else if (!isLocked(games)) {
                special = 0;
                hudOffset = 0;
                flags2 |= 8;
                return;
            }
        }

        if ((flags2 & 8) != 0) {
            sprites[41].drawGlyph(screenGraphics, 13, 88, 110, 0, 0, 0);
            sprites[60].drawBytes(screenGraphics, getPathBytes(61), 88, 8, 17);
            flags2 &= ~8;
        }

        graphics.drawImage(backgroundImage, 0, 0, 20);

        // The button of the focused category blinks by the same timer bit and the same saveData
        // condition as the list highlight.
        if ((elapsedTime4 & 0x100L) != 0L && saveData == null) {
            sprites[41].drawGlyph(graphics, 14 + games, 88, 110, 0, 0, 0);
        }

        villageFont.currentPalette = 0;
        villageFont.drawBytes(graphics, getPathBytes(55), 51, 91, 17);
        villageFont.drawBytes(graphics, getPathBytes(56), 127, 91, 17);
        villageFont.drawBytes(graphics, getPathBytes(59), 51, 160, 17);
        villageFont.drawBytes(graphics, getPathBytes(60), 127, 160, 17);

        // Each locked category gets a lock glyph over its quadrant, using the same isLocked rule
        // that refuses to open it.
        if (isLocked(0)) {
            sprites[67].drawGlyph(graphics, 21, 46, 68, 0, 0, 0);
        }

        if (isLocked(1)) {
            sprites[67].drawGlyph(graphics, 21, 122, 68, 0, 0, 0);
        }

        if (isLocked(2)) {
            sprites[67].drawGlyph(graphics, 21, 46, 137, 0, 0, 0);
        }

        if (isLocked(3)) {
            sprites[67].drawGlyph(graphics, 21, 122, 137, 0, 0, 0);
        }

        // While menuOpen is set, the footer still appears with palette 2 and a different first
        // label.
        if (!menuOpen && fuzzyItemMenu <= 0) {
            villageFont.currentPalette = 1;
            drawFooter(50, 7);
        } else if (menuOpen) {
            villageFont.currentPalette = 2;
            drawFooter(-1, 48);
        }

        // Tutorial pointer at the hinted category
        if (drawPhase == 10 && cameraX != -1) {
            int u = 49;
            int v = 71;
            int fi;
            // Odd hinted categories sit in the right column (x 125), and categories 2 and 3 sit in
            // the lower row (y 140).
            if (((fi = cameraX >> 4 & 0xf) & 1) != 0) {
                u = 125;
            }

            if ((fi & 2) != 0) {
                v = 140;
            }

            bgSprite.x = u << 8;
            bgSprite.y = v << 8;
            bgSprite.advance();
            bgSprite.paint(graphics);
        }
    }

    /** Load the shop resources and reset its menu state. */
    private static void initGame() {
        // Sets bit 0x40 on the pointer sprite's draw flags before the shop starts drawing.
        bgSprite.drawFlags |= 0x40;
        setResourcePrefix("/20");
        // The price table, indexed as [category][row], is read after the prefix is set;
        // getCellValue depends on it until clearWorld frees it.
        itemMenuCursor = readShortArray2D(6);
        resetLoadStep();
        itemMenu = 0;
        // The opening dialog text is 64 plus a value from randomRange(0, 4).
        openScreen(0, 64 + randomRange(0, 4), -1, 1, -1, 1, null, -1);
        flags2 |= 8;
        menuOpen = false;
        // Shop opens on the category menu with the first category focused and the panel redraw
        // requested.
        special = -1;
        games = 0;
        runScriptStep(6, 0);
        runScriptStep(31, 0);
    }

    /** Free the shop price table. */
    private static void clearWorld() {
        // After this, getCellValue must not run until initGame loads the table again.
        itemMenuCursor = (short[][]) null;
        unloadAssets();
    }

    /** Price of an item, adjusted for the current stage. */
    private static int getCellValue(int menu, int row) {
        if (characterType == 154 && menu == 1 && row == 1) {
            // On stage 154 this item's price is capped at the current whole money, so it is always
            // affordable: a table price of 300 with $200 gives 200.
            if (itemMenuCursor[menu][row] < mapLimit >> 8) {
                return itemMenuCursor[menu][row];
            } else {
                return mapLimit >> 8;
            }
        }

        if (characterType >= 169 && characterType <= 178) {
            // Stages 169–178 halve every price, rounding down: 151 becomes 75.
            return itemMenuCursor[menu][row] >> 1;
        } else {
            return itemMenuCursor[menu][row];
        }
    }
}
