/*
 * Reads entries from resource packs through cGame31's open, read and close calls, and parses them
 * into level data, script offsets, actor state tables, sprite sheets and tile maps. Animations go
 * into cGame.sheets slots and are loaded only into empty slots, so callers free a slot before
 * reloading it. Menu helpers move menuState on key releases. They also redraw the menu into the
 * offscreen buffer when redraw bit 2 is set, then copy it to the screen with the highlighted row
 * on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class cGame12 {

    static final void resetScreen() {
        cGame.menuActor = null;
        cGame32.clearResources();
        cGame32.stopClip(6);
    }

    /**
     * The entry's layout is a length byte and that many script bytes, a length byte and that many
     * altData bytes, a signed levelOffset byte, then 25 header bytes. For example, data[0]=4 and
     * data[5]=0 give script bytes 1–4, no altData, levelOffset at 6 and the header at 7–31.
     */
    static final void loadLevelData(int index) {
        cGame31.openPack("/11");
        byte[] data = cGame31.readEntry(index);
        cGame31.closePack();

        int pos = 0;
        // Skips the first length byte, so a zero-length script still leaves pos at 1. In that
        // case, scriptBytes keeps its previous value.
        pos++;

        int bankLength;
        if ((bankLength = data[0] & 255) > 0) {
            cGame.scriptBytes = new byte[bankLength];
            System.arraycopy(data, 1, cGame.scriptBytes, 0, bankLength);
            pos = 1 + bankLength;
        }

        int altLength;
        if ((altLength = data[pos++] & 255) > 0) {
            cGame.altData = new byte[altLength];
            System.arraycopy(data, pos, cGame.altData, 0, altLength);
            pos += altLength;
        }

        cGame.levelOffset = data[pos++];
        cGame.headerData = new byte[25];
        System.arraycopy(data, pos, cGame.headerData, 0, 25);
        cGame.offsetCounter = 0;
        cGame31.openPack("/14");
        cGame.multiTap = cGame9.readByteMatrix(0);
        cGame31.closePack();
    }

    static final void loadSpriteTable() {
        cGame31.openPack("/12");
        byte[] data = cGame31.readEntry(0);
        cGame31.closePack();

        int pos = 0;
        // The count is a signed byte, followed by that many 2-byte offsets and then the script
        // data. A count of 3 puts the data at byte 7.
        byte count = data[pos++];
        cGame.scriptOffsets = new short[count];

        for(int i = 0; i < count; i++) {
            cGame.scriptOffsets[i] = cGame31.decodeShort(data, pos);
            pos += 2;
        }

        cGame.scriptData = new byte[data.length - pos];

        for(int i = pos; i < data.length; i++) {
            cGame.scriptData[i - pos] = data[i];
        }

    }

    static final void loadFrameTable() {
        // Loads only once. If parsing throws, scriptBytes stays null and the next call reads the
        // pack again.
        if (Actor.scriptBytes == null) {
            cGame31.openPack("/16");
            byte[] data = cGame31.readEntry(0);
            cGame31.closePack();

            int pos = 0;

            try {
                // A 2-byte count is followed by four shorts (8 bytes) per state. A count of 2 puts
                // the remaining script bytes at offset 18. stateTable is assigned before
                // scriptBytes, so a failure can leave it partly filled.
                short count = cGame31.decodeShort(data, 0);
                pos += 2;
                Actor.stateTable = new short[count][];

                for(int i = 0; i < count; i++) {
                    Actor.stateTable[i] = new short[4];
                    Actor.stateTable[i][0] = cGame31.decodeShort(data, pos);
                    pos += 2;
                    Actor.stateTable[i][1] = cGame31.decodeShort(data, pos);
                    pos += 2;
                    Actor.stateTable[i][2] = cGame31.decodeShort(data, pos);
                    pos += 2;
                    Actor.stateTable[i][3] = cGame31.decodeShort(data, pos);
                    pos += 2;
                }

                Actor.scriptBytes = new byte[data.length - pos];

                for(int i = pos; i < data.length; i++) {
                    Actor.scriptBytes[i - pos] = data[i];
                }
            } catch (Exception e) {
            }
        }

    }

    static final void loadAnimation(String path, int entry, int slot) {
        // An occupied slot is left untouched, even if path or entry differ.
        if (cGame.sheets[slot] == null) {
            cGame31.openPack(path);
            byte[] data = cGame31.readEntry(entry);
            cGame.sheets[slot] = new SpriteSheet();
            cGame.sheets[slot].load(data, 0);
        }

    }

    static final void loadAnimationById(int id, int entry, int slot) {
        // For example, id 3 reads from pack "/3".
        loadAnimation("/" + id, entry, slot);
    }

    static final void loadDefaultAnimation(int slot) {
        // Entry number and slot number are the same, both taken from pack "/0".
        loadAnimation("/0", slot, slot);
    }

    static final byte[] readTileMap(int index) {
        // Reads two unsigned bytes as width and height, then width times height tile bytes. Zero
        // dimensions give an empty array. As a side effect, it sets mapWidth and mapHeight.
        cGame31.loadEntry(index);
        cGame.mapWidth = cGame31.readUnsignedByte();
        cGame.mapHeight = cGame31.readUnsignedByte();
        byte[] data = new byte[cGame.mapWidth * cGame.mapHeight];

        for(int i = 0; i < data.length; i++) {
            data[i] = (byte)cGame31.readUnsignedByte();
        }

        return data;
    }

    static final Image[] loadImages(int entry) {
        // Does not open a pack, so the caller must already have one open.
        byte[] data = cGame31.readEntry(entry);
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(data, 0);
        sheet.addStep(0, 0, -1);
        return sheet.frames[0];
    }

    static final int navigateMenu(int count) {
        // Exact comparisons, so keys released together match none of the cases. Returns 1 for
        // confirm codes 16 and 8192, -1 for 16384, and otherwise 0 after moving the selection.
        if (cGame.releasedKeys == 16 || cGame.releasedKeys == 8192) {
            return 1;
        } else if (cGame.releasedKeys == 16384) {
            return -1;
        } else {
            count--;
            if (cGame.releasedKeys == 1) {
                cGame.menuState--;
                // The selection wraps at both ends. With a count of 4, moving up from 0 goes to 3,
                // and moving down from 3 goes to 0.
                if (cGame.menuState < 0) {
                    cGame.menuState = count;
                }
            } else if (cGame.releasedKeys == 2) {
                cGame.menuState++;
                if (cGame.menuState > count) {
                    cGame.menuState = 0;
                }
            }

            return 0;
        }
    }

    static final void drawPanel(int x, int y, int w, int h) {
        cGame15.drawPanel(x, y, w, h, 16053486);
    }

    static final void mapVolume() {
        // An optionValue outside 0–3 leaves volume unchanged.
        switch(cGame.optionValue) {
        case 0:
            cGame.volume = 0;
            break;
        case 1:
            cGame.volume = 33;
            break;
        case 2:
            cGame.volume = 66;
            break;
        case 3:
            cGame.volume = 100;
        }

    }

    static final void drawMenu(int mode) {
        cGame.graphics.setClip(0, 0, 128, 140);
        cGame28.drawPanel();
        // The menu is drawn into the offscreen buffer only while bit 2 is set, and &= -3 then
        // clears that bit. The buffer is copied to the screen on every call.
        if ((cGame.redrawFlags & 2) != 0) {
            Graphics savedGraphics = cGame.graphics;
            cGame.graphics = cGame.offscreen;
            if (mode == 0) {
                drawMenuItems();
            } else if (mode == 1) {
                cGame13.drawItemList();
            } else {
                cGame13.drawTitleMenu();
            }

            cGame.graphics = savedGraphics;
            cGame.redrawFlags &= -3;
        }

        cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 20);
        cGame.font.colorIndex = 1;
        if (mode == 0) {
            cGame13.drawPanel(9, 60 + cGame.menuState * cGame.rowSpacing, 110, 10);
            // Without touch, row 1 is left out of the list, so highlighted row n at 1 or above
            // shows menuIds[n+1].
            if (!IGP.touchEnabled && cGame.menuState >= 1) {
                cGame.font.drawText(cGame.graphics, cGame32.getResource(cGame.menuIds[cGame.menuState + 1]), 29, 61 + cGame.menuState * cGame.rowSpacing, 20);
            } else {
                cGame.font.drawText(cGame.graphics, cGame32.getResource(cGame.menuIds[cGame.menuState]), 29, 61 + cGame.menuState * cGame.rowSpacing, 20);
            }
        } else if (mode == 1) {
            cGame13.drawPanel(9, 69 + cGame.menuState * cGame.rowSpacing, 110, 10);
            cGame.font.drawText(cGame.graphics, cGame32.getResource(cGame.actionKeys[cGame.menuState]), 29, 70 + cGame.menuState * cGame.rowSpacing, 20);
            byte[] data = null;
            switch(cGame.menuState) {
            case 0:
                // Chooses resource 16 when optionValue is above 0 and 17 otherwise, and passes the
                // two boolean conditions on.
                data = cGame29.wrapWithTags(cGame.optionValue > 0 ? 16 : 17, cGame.optionValue > 0, cGame.optionValue < 1);
                break;
            default:
                break;
            }

            if (data != null) {
                cGame.font.drawText(cGame.graphics, data, 99, 70 + cGame.menuState * cGame.rowSpacing, 24);
            }
        } else {
            cGame13.drawPanel(9, 69 + (cGame.menuState + 2) * cGame.rowSpacing, 110, 10);
            // The highlight sits two rows lower. menuState 0 shows resource 17, and 1 shows
            // resource 16.
            cGame.font.drawText(cGame.graphics, cGame32.getResource(16 + (1 - cGame.menuState)), 64, 70 + (cGame.menuState + 2) * cGame.rowSpacing, 17);
        }

        // The pointer is drawn only while bit 512 of cGame.now is set, so it blinks as that bit
        // toggles.
        if (IGP.touchEnabled && cGame.hasPointer && mode == 0 && (cGame.now & 512L) != 0L) {
            cGame.sheets[8].drawFrame(cGame.graphics, 9, cGame.pointerX, cGame.pointerY, 0, 0, 0);
        }

    }

    static final void drawMenuItems() {
        drawPanel(9, 55, 110, 60);
        int y = 61;

        for(int i = 0; i < cGame.menuIds.length; i++) {
            // Row 1 is drawn only with touch enabled. y advances only for drawn rows, so the rows
            // stay contiguous.
            if (i != 1 || IGP.touchEnabled) {
                if (i == 1) {
                    cGame.font.colorIndex = 0;
                } else {
                    cGame.font.colorIndex = 2;
                }

                cGame.font.drawText(cGame.graphics, cGame32.getResource(cGame.menuIds[i]), 29, y, 20);
                if (cGame.hasPointer && i == 1) {
                    // Places the pointer 33 pixels plus the width of resource 4 from the left, and
                    // vertically centred on row 1.
                    cGame.pointerX = 33 + cGame.font.measureBytes(cGame32.getResource(4));
                    cGame.pointerY = y + (cGame.fontHeight >> 1);
                }

                y += cGame.rowSpacing;
            }
        }

    }
}
