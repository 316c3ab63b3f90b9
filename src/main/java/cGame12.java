import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class cGame12 {

    static final void resetScreen() {
        cGame.menuActor = null;
        cGame32.clearResources();
        cGame32.stopClip(6);
    }

    /**
     * Entry layout is [bank length][bank][alt length][alt][level offset][25 palette bytes]. The
     * lengths are unsigned, 0–255.
     */
    static final void loadLevelData(int index) {
        cGame31.openPack("/11");
        byte[] data = cGame31.readEntry(index);
        cGame31.closePack();

        int pos = 0;
        // With an empty bank, pos stays at 1, which points at the alt length.
        pos++;

        int bankLength;
        if ((bankLength = data[0] & 255) > 0) {
            cGame.bankA = new byte[bankLength];
            System.arraycopy(data, 1, cGame.bankA, 0, bankLength);
            pos = 1 + bankLength;
        }

        int altLength;
        if ((altLength = data[pos++] & 255) > 0) {
            cGame.altData = new byte[altLength];
            System.arraycopy(data, pos, cGame.altData, 0, altLength);
            pos += altLength;
        }

        // The level offset is read as a signed byte.
        cGame.levelOffset = data[pos++];
        cGame.paletteData = new byte[25];
        System.arraycopy(data, pos, cGame.paletteData, 0, 25);
        cGame.offsetCounter = 0;
        cGame31.openPack("/14");
        cGame.tileMatrix = cGame9.readByteMatrix(0);
        cGame31.closePack();
    }

    static final void loadSpriteTable() {
        cGame31.openPack("/12");
        byte[] data = cGame31.readEntry(0);
        cGame31.closePack();

        int pos = 0;
        // The count is a signed byte. More than 127 entries would make it negative.
        byte count = data[pos++];
        cGame.shortTable = new short[count];

        for(int i = 0; i < count; i++) {
            cGame.shortTable[i] = cGame31.decodeShort(data, pos);
            pos += 2;
        }

        // Every byte after the short table is kept as extraData.
        cGame.extraData = new byte[data.length - pos];

        for(int i = pos; i < data.length; i++) {
            cGame.extraData[i - pos] = data[i];
        }

    }

    static final void loadFrameTable() {
        // Loads only once. If parsing throws, dataBlock stays null and the next call reads the
        // pack again.
        if (Actor.dataBlock == null) {
            cGame31.openPack("/16");
            byte[] data = cGame31.readEntry(0);
            cGame31.closePack();

            int pos = 0;

            try {
                short count = cGame31.decodeShort(data, 0);
                pos += 2;
                Actor.frameRects = new short[count][];

                // Each rectangle is four shorts, or 8 bytes.
                for(int i = 0; i < count; i++) {
                    Actor.frameRects[i] = new short[4];
                    Actor.frameRects[i][0] = cGame31.decodeShort(data, pos);
                    pos += 2;
                    Actor.frameRects[i][1] = cGame31.decodeShort(data, pos);
                    pos += 2;
                    Actor.frameRects[i][2] = cGame31.decodeShort(data, pos);
                    pos += 2;
                    Actor.frameRects[i][3] = cGame31.decodeShort(data, pos);
                    pos += 2;
                }

                Actor.dataBlock = new byte[data.length - pos];

                for(int i = pos; i < data.length; i++) {
                    Actor.dataBlock[i - pos] = data[i];
                }
            } catch (Exception e) {
            }
        }

    }

    static final void loadAnimation(String path, int entry, int slot) {
        // An occupied slot is never reloaded. It must be nulled first to force a fresh load.
        if (cGame.sheets[slot] == null) {
            cGame31.openPack(path);
            byte[] data = cGame31.readEntry(entry);
            cGame.sheets[slot] = new SpriteSheet();
            cGame.sheets[slot].load(data, 0);
        }

    }

    static final void loadAnimationById(int id, int entry, int slot) {
        loadAnimation("/" + id, entry, slot);
    }

    static final void loadDefaultAnimation(int slot) {
        // Pack "/0" uses the slot number as its entry number.
        loadAnimation("/0", slot, slot);
    }

    static final byte[] readTileMap(int index) {
        cGame31.loadEntry(index);
        cGame.mapWidth = cGame31.readUnsignedByte();
        cGame.mapHeight = cGame31.readUnsignedByte();
        // The map has width × height bytes, each 0–255.
        byte[] data = new byte[cGame.mapWidth * cGame.mapHeight];

        for(int i = 0; i < data.length; i++) {
            data[i] = (byte)cGame31.readUnsignedByte();
        }

        return data;
    }

    static final Image[] loadImages(int entry) {
        byte[] data = cGame31.readEntry(entry);
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(data, 0);
        sheet.addStep(0, 0, -1);
        return sheet.frames[0];
    }

    /**
     * Returns 1 on confirm (16 or 8192), -1 on back (16384), and 0 otherwise. Keys are matched
     * exactly, so combined keys do nothing.
     */
    static final int navigateMenu(int count) {
        if (cGame.releasedKeys == 16 || cGame.releasedKeys == 8192) {
            return 1;
        } else if (cGame.releasedKeys == 16384) {
            return -1;
        } else {
            // Selection wraps within 0..count-1. With count 4, moving up from 0 gives 3.
            count--;
            if (cGame.releasedKeys == 1) {
                cGame.selectedIndex--;
                if (cGame.selectedIndex < 0) {
                    cGame.selectedIndex = count;
                }
            } else if (cGame.releasedKeys == 2) {
                cGame.selectedIndex++;
                if (cGame.selectedIndex > count) {
                    cGame.selectedIndex = 0;
                }
            }

            return 0;
        }
    }

    static final void drawPanel(int x, int y, int w, int h) {
        cGame15.drawPanel(x, y, w, h, 16053486);
    }

    static final void mapVolume() {
        // Steps 0–3 map to 0/33/66/100. Any other step leaves volume unchanged.
        switch(cGame.volumeStep) {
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
        cGame.drawGraphics.setClip(0, 0, 128, 140);
        cGame28.drawPanel();
        // The menu is drawn into the back buffer only when bit 2 is set, and the bit is then
        // cleared. The buffer is copied to the screen every frame.
        if ((cGame.redrawFlags & 2) != 0) {
            Graphics savedGraphics = cGame.drawGraphics;
            cGame.drawGraphics = cGame.backGraphics;
            if (mode == 0) {
                drawMenuItems();
            } else if (mode == 1) {
                cGame13.drawItemList();
            } else {
                cGame13.drawTitleMenu();
            }

            cGame.drawGraphics = savedGraphics;
            cGame.redrawFlags &= -3;
        }

        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        cGame.drawGraphics.drawImage(cGame.backImage, 0, 0, 20);
        cGame.cursorSprite.colorIndex = 1;
        if (mode == 0) {
            cGame13.drawPanel(9, 60 + cGame.selectedIndex * cGame.rowSpacing, 110, 10);
            // Without touch, item 1 is not drawn, so a selected row of 1 or more shows the label
            // one id further on.
            if (!IGP.touchEnabled && cGame.selectedIndex >= 1) {
                cGame.cursorSprite.draw(cGame.drawGraphics, cGame32.getResource(cGame.menuIds[cGame.selectedIndex + 1]), 29, 61 + cGame.selectedIndex * cGame.rowSpacing, 20);
            } else {
                cGame.cursorSprite.draw(cGame.drawGraphics, cGame32.getResource(cGame.menuIds[cGame.selectedIndex]), 29, 61 + cGame.selectedIndex * cGame.rowSpacing, 20);
            }
        } else if (mode == 1) {
            cGame13.drawPanel(9, 69 + cGame.selectedIndex * cGame.rowSpacing, 110, 10);
            cGame.cursorSprite.draw(cGame.drawGraphics, cGame32.getResource(cGame.menuIcons[cGame.selectedIndex]), 29, 70 + cGame.selectedIndex * cGame.rowSpacing, 20);
            byte[] data = null;
            switch(cGame.selectedIndex) {
            case 0:
                data = cGame29.wrapWithTags(cGame.volumeStep > 0 ? 16 : 17, cGame.volumeStep > 0, cGame.volumeStep < 1);
                break;
            default:
                break;
            }

            if (data != null) {
                // Anchor 24 is TOP | RIGHT, so the value ends at x 99.
                cGame.cursorSprite.draw(cGame.drawGraphics, data, 99, 70 + cGame.selectedIndex * cGame.rowSpacing, 24);
            }
        } else {
            // Mode 2 highlights two rows lower. Index 0 shows resource 17 and index 1 shows 16.
            cGame13.drawPanel(9, 69 + (cGame.selectedIndex + 2) * cGame.rowSpacing, 110, 10);
            cGame.cursorSprite.draw(cGame.drawGraphics, cGame32.getResource(16 + (1 - cGame.selectedIndex)), 64, 70 + (cGame.selectedIndex + 2) * cGame.rowSpacing, 17);
        }

        if (IGP.touchEnabled && cGame.hasPointer && mode == 0 && (cGame.touchFlags & 512L) != 0L) {
            cGame.sheets[8].draw(cGame.drawGraphics, 9, cGame.pointerX, cGame.pointerY, 0, 0, 0);
        }

    }

    static final void drawMenuItems() {
        drawPanel(9, 55, 110, 60);
        int y = 61;

        for(int i = 0; i < cGame.menuIds.length; i++) {
            // Item 1 is listed only on touch devices. Its position sets where the pointer marker
            // is drawn.
            if (i != 1 || IGP.touchEnabled) {
                if (i == 1) {
                    cGame.cursorSprite.colorIndex = 0;
                } else {
                    cGame.cursorSprite.colorIndex = 2;
                }

                cGame.cursorSprite.draw(cGame.drawGraphics, cGame32.getResource(cGame.menuIds[i]), 29, y, 20);
                if (cGame.hasPointer && i == 1) {
                    cGame.pointerX = 33 + cGame.cursorSprite.measure(cGame32.getResource(4));
                    cGame.pointerY = y + (cGame.cursorLeft >> 1);
                }

                y += cGame.rowSpacing;
            }
        }

    }
}
