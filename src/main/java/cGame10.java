/**
 * Loads a level in numbered stages: runLoadStep does one stage per call, reading entries from pack
 * "/8" in mode 0 or "/9" otherwise into tile layers, collision flags, sprite sheets, image caches,
 * sounds, actors and camera bounds. Steps 4, 7 and 8 step stepCounter back while data remains, so
 * their work spreads over several calls. Step 6 passes the script blob to cGame1.loadLevelData and
 * resets the scroll trackers. readShortMatrix and initCharMap are separate helpers for row tables
 * and glyph lookup.
 */
public class cGame10 {


    /**
     * Reads a table from entry pIndex: one skipped byte, an int row count, then per row an int
     * length and that many unsigned 16-bit values. A zero length leaves that row null, and values
     * above 32767 come back negative after the cast to short.
     */
    static final short[][] readShortMatrix(int pIndex) {
        cGame31.loadEntry(pIndex);
        cGame31.readByte();
        int length;
        short[][] items = new short[length = cGame31.readInt()][];

        for (int idx = 0; idx < length; ++idx) {
            int rowLen;
            if ((rowLen = cGame31.readInt()) != 0) {
                items[idx] = new short[rowLen];

                for (int col = 0; col < rowLen; ++col) {
                    items[idx][col] = (short) cGame31.readUnsignedShort();
                }
            }
        }

        return items;
    }


    /**
     * Fills cGame.tileFlags row-major at y * mapWidth + x with each stored byte plus one, sized
     * from mapWidth and mapHeight as they stand when called. Example: a stored 0 becomes 1, and
     * 255 wraps to 0. The pack is closed before returning.
     */
    static final void loadCollisionMap(int pIndex) {
        cGame31.openPack((cGame.mode == 0 ? "/8" : "/9"));
        cGame31.loadEntry(pIndex);
        cGame.tileFlags = new byte[cGame.mapHeight * cGame.mapWidth];

        for (int y = 0; y < cGame.mapHeight; ++y) {
            for (int x = 0; x < cGame.mapWidth; ++x) {
                cGame.tileFlags[y * cGame.mapWidth + x] = (byte) (cGame31.readUnsignedByte() + 1);
            }
        }

        cGame31.closePack();
    }


    /**
     * Builds a 256-entry byte-to-frame table in which 0, the default, means no glyph. Text mode
     * maps 'A'..'Z' to frames 1..26, '0'..'9' to 27..36 and charCodes[i] to 37 + i, later writes
     * overwriting earlier ones; index mode maps only digits to 1..10 and charCodes[10] to 11.
     * Example: '5' gives 32 in text mode, 6 in index mode.
     */
    static final void initCharMap(SpriteSheet pSheet, boolean pUseIndexMap) {
        pSheet.charToFrame = new byte[256];
        if (!pUseIndexMap) {
            // letters first, then digits, then the extra characters
            for (int c = 65; c <= 90; ++c) {
                pSheet.charToFrame[c] = (byte) (c - 65 + 1);
            }

            for (int c = 48; c <= 57; ++c) {
                pSheet.charToFrame[c] = (byte) (c - 48 + 26 + 1);
            }

            for (int idx = 0; idx < cGame.charCodes.length; ++idx) {
                pSheet.charToFrame[cGame.charCodes[idx] & 255] = (byte) (37 + idx);
            }
        } else {
            for (int c = 48; c <= 57; ++c) {
                pSheet.charToFrame[c] = (byte) (c - 48 + 1);
            }

            pSheet.charToFrame[cGame.charCodes[10] & 255] = 11;
        }

    }

    /**
     * Steps 10 and any number not listed just return.
     */
    static final void runLoadStep(int pStep) {
        switch (pStep) {
            case 0:
            case 1:
            case 2:
                // Cases 0 to 2 refresh slot pStep, then fall into default's break.
                cGame11.refreshSlots(pStep - 0);
            default:
                break;
            case 3:
                // Step 3 loads level data, the base tile layer from headerData[14] and collision
                // flags from headerData[17]; -1 in either skips that load.
                Actor.zoneRects = new short[70];
                cGame12.loadLevelData(cGame.mode);
                byte entry = cGame.headerData[14];
                cGame31.openPack((cGame.mode == 0 ? "/8" : "/9"));
                if (entry != -1) {
                    cGame.tileLayers[0] = cGame12.readTileMap(entry);
                }

                if ((entry = cGame.headerData[17]) != -1) {
                    loadCollisionMap(entry);
                }

                // visitedFlags starts at -1 for every map cell.
                cGame.visitedFlags = new byte[cGame.mapHeight * cGame.mapWidth];

                for (int i = 0; i < cGame.visitedFlags.length; ++i) {
                    cGame.visitedFlags[i] = -1;
                }

                cGame12.loadSpriteTable();
                cGame11.resetFlags();
                // scriptPos is rewound so step 4 reads scriptBytes from the start.
                cGame.scriptPos = 0;
                cGame.lastEntry = -1;
                break;
            case 4:
                // Step 4 consumes one triple per call: sprite id, animation set, resource id.
                int spriteId = cGame.scriptBytes[cGame.scriptPos++] & 255;
                int animSet = cGame.scriptBytes[cGame.scriptPos++] & 255;
                int resourceId = cGame.scriptBytes[cGame.scriptPos++] & 255;
                cGame12.loadAnimationById(resourceId, animSet, spriteId);
                // Mode 3 starts no sheet, mode 2 only sheets 20 and 17, other modes every sheet
                // loaded here; sheet 20 gets 0 as addStep's last argument, the others -1.
                if (cGame.mode != 3) {
                    if (cGame.mode != 2) {
                        cGame.sheets[spriteId].addStep(0, 0, -1);
                        cGame.sheets[spriteId].start();
                    } else if (spriteId == 20) {
                        cGame.sheets[spriteId].addStep(0, 0, 0);
                        cGame.sheets[spriteId].start();
                    } else if (spriteId == 17) {
                        cGame.sheets[spriteId].addStep(0, 0, -1);
                        cGame.sheets[spriteId].start();
                    }
                }

                new StringBuffer().append("after sprite [").append(spriteId).append("] loading").toString();
                // While triples remain, stepping stepCounter back keeps the load on step 4; after
                // the last one scriptPos is rewound.
                if (cGame.scriptPos < cGame.scriptBytes.length) {
                    --cGame.stepCounter;
                } else {
                    cGame.scriptPos = 0;
                }
                break;
            case 5:
                cGame31.openPack((cGame.mode == 0 ? "/8" : "/9"));

                // Image caches for the three layers come from headerData[11..13]. A missing first
                // entry ends the loop with imageCache untouched; a missing second or third reuses
                // imageCache[0].
                for (int i = 0; i < 3; ++i) {
                    byte imageEntry;
                    if ((imageEntry = cGame.headerData[11 + i]) != -1) {
                        cGame.imageCache[i] = cGame12.loadImages(imageEntry);
                    } else {
                        if (i == 0) {
                            break;
                        }

                        cGame.imageCache[i] = cGame.imageCache[0];
                    }
                }

                if (cGame.headerData[14] != -1) {
                    cGame31.openPack((cGame.mode == 0 ? "/8" : "/9"));
                    // The script comes from entry headerData[14] - 1, the one just before the base
                    // tile layer's entry.
                    cGame.script = cGame31.readEntry(cGame.headerData[14] - 1);

                    for (int i = 0; i < 3; ++i) {
                        byte layerEntry;
                        // Layers 0 to 2 are reread from headerData[14..16], skipping -1.
                        if ((layerEntry = cGame.headerData[14 + i]) != -1) {
                            cGame.tileLayers[i] = cGame12.readTileMap(layerEntry + 0);
                        }
                    }
                }

                cGame.scriptPos = 0;
                cGame.frameCount = -1;
                break;
            case 6:
                cGame.scriptBytes = null;
                cGame31.openPack((cGame.mode == 0 ? "/8" : "/9"));
                // Entry 4 holds the script blob that cGame1.loadLevelData splits into per-entry
                // arrays.
                cGame1.loadLevelData(cGame31.readEntry(4));
                cGame31.closePack();
                // Setting all four to -1 makes the next cGame1.updateScroll repaint the whole
                // view.
                cGame.lastTileX = cGame.lastTileY = cGame.lastX = cGame.lastY = -1;
                break;
            case 7:
                cGame11.loadScript();
                // Step 7 repeats while scriptTick is below frameCount, then releases the script.
                if (cGame.scriptTick < cGame.frameCount) {
                    --cGame.stepCounter;
                } else {
                    cGame.script = null;
                    cGame.scriptPos = 0;
                }
                break;
            case 8:
                // Step 8 loads one sound per call from altData triples (sound id, slot, file id),
                // the clip path being "/" followed by the file id; with altData null the step does
                // nothing.
                if (cGame.altData != null) {
                    byte soundId = cGame.altData[cGame.scriptPos++];
                    byte slot = cGame.altData[cGame.scriptPos++];
                    byte fileId = cGame.altData[cGame.scriptPos++];
                    cGame32.loadClip(new StringBuffer().append("/").append(fileId).toString(), slot);
                    new StringBuffer().append("after sound [").append(soundId).append("] loading").toString();
                    if (cGame.scriptPos >= cGame.altData.length) {
                        cGame31.closePack();
                        cGame.scriptPos = 0;
                    } else {
                        --cGame.stepCounter;
                    }
                }
                break;
            case 9:
                // Step 9 loads resources, then falls through to step 10's break.
                cGame32.loadResources("/10", 2);
            case 10:
                break;
            case 11:
                // With headerData[5] set, actors[5] is created and placed 11 pixels below
                // actors[0] (above it in mode 1), or at the map centre in pixels when actors[0] is
                // absent; posX >> 8 turns the position into pixels.
                if (cGame.headerData[5] != 0) {
                    cGame.actors[5] = new Actor(5, 3);
                    if (cGame.actors[0] != null) {
                        if (cGame.mode != 1) {
                            cGame.actors[5].setPosition(0, cGame.actors[0].posX >> 8, (cGame.actors[0].posY >> 8) + 11, null);
                        } else {
                            cGame.actors[5].setPosition(0, cGame.actors[0].posX >> 8, (cGame.actors[0].posY >> 8) - 11, null);
                        }
                    } else {
                        cGame.actors[5].setPosition(0, (cGame.mapWidth >> 1) * 11, (cGame.mapHeight >> 1) * 11, null);
                    }

                    cGame.cursorSprite = new Sprite(cGame.sheets[7], 0, 0);
                    cGame.cursorSprite.animId = -1;
                }
                break;
            case 12:
                cGame28.setState(0);
                cGame.sortEnabled = cGame.headerData[18] != 0;
                cGame30.setViewTarget(cGame.actors[5], 0, 0);
                cGame.cameraX = 0;
                cGame.cameraY = 0;
                cGame.minScrollX = cGame.minScrollY = 0;
                if (cGame.focusActor != null) {
                    // Positions are in 1/256 pixels: 128 * 132 = 16896 is 66 pixels and 32 * 512 =
                    // 16384 is 64 pixels, subtracted from the focus actor's position.
                    cGame.cameraX = cGame.focusActor.posX - 128 * 132;
                    cGame.cameraY = cGame.focusActor.posY - 32 * 512;
                }

                // The multiply binds before the shift: for mapWidth 20, (20 - 11) * 11 = 99 pixels
                // becomes 25344.
                cGame.maxScrollX = Math.max(0, cGame.mapWidth - 11) * 11 << 8;
                cGame.maxScrollY = Math.max(0, cGame.mapHeight - 9) * 11 << 8;
                cGame.lowerBoundX = cGame.lowerBoundY = 0;
                // Mode 0 sets lower bounds of 3 and 2 pixels and trims the maxima by 10 and 16
                // pixels; other modes keep lower bounds of 0 and trim 7 and 14 pixels.
                if (cGame.mode == 0) {
                    cGame.lowerBoundX = (5 + 1) * 128;
                    cGame.lowerBoundY = 4 * 128;
                    cGame.maxScrollX -= 20 * 128;
                    cGame.maxScrollY -= 4096;
                } else {
                    cGame.maxScrollX -= 14 * 128;
                    cGame.maxScrollY -= 28 * 128;
                }

                // Only one bound is applied per axis, lower first, so when a small map leaves the
                // maximum below the lower bound the result depends on which side the start value
                // lies.
                if (cGame.cameraX < cGame.lowerBoundX) {
                    cGame.cameraX = cGame.lowerBoundX;
                } else if (cGame.cameraX > cGame.maxScrollX) {
                    cGame.cameraX = cGame.maxScrollX;
                }

                if (cGame.cameraY < cGame.lowerBoundY) {
                    cGame.cameraY = cGame.lowerBoundY;
                } else if (cGame.cameraY > cGame.maxScrollY) {
                    cGame.cameraY = cGame.maxScrollY;
                }

                // viewWidth is the smaller of 128 and the map's pixel width; viewHeight is fixed
                // at 112.
                cGame.viewWidth = 128 < cGame.mapWidth * 11 ? 128 : cGame.mapWidth * 11;
                cGame.viewHeight = 112;
                break;
            case 13:
                cGame.dirtyFlags = 127;
                cGame.lastSelect = cGame.selectedIndex = cGame.lastMenu = cGame.lastDir = cGame.lastFire = -1;
                break;
            case 14:
                // Step 14 makes the cursor sprite from sheet 7 when headerData[9] is set, as step
                // 11 does under headerData[5].
                if (cGame.headerData[9] != 0) {
                    cGame.cursorSprite = new Sprite(cGame.sheets[7], 0, 0);
                    cGame.cursorSprite.animId = -1;
                }
                break;
            case 15:
                cGame.arrowSprite = new Sprite(cGame.sheets[13], 0, 0);
                cGame.shadowSprite = new Sprite(cGame.sheets[9], 0, 0);
                cGame.actionX = cGame.actionY = 0;
                cGame.targetActor = null;
                break;
            case 16:
                // Step 16 saves with persistGame(false), writes the mode into slot 1 of each of
                // the first five keyFlags rows and sets timer to 50.
                cGame17.persistGame(false);

                for (int i = 0; i < 5; ++i) {
                    cGame.keyFlags[i][1] = (byte) cGame.mode;
                }

                cGame.timer = 50;
        }

    }
}
