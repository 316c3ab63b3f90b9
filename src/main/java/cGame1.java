/**
 * Renders the scrolling tile map through an offscreen ring of 13 by 12 tiles of 11 pixels:
 * updateScroll works out which column and row strips a move exposes, drawTiles paints them at
 * wrapped positions, and drawWrappedBackground copies the ring to the screen in four pieces based
 * on the camera. The scroll trackers lastX, lastY, lastTileX and lastTileY live in cGame, and
 * runLoadStep step 6 sets them to -1 to force a full repaint. The class also switches the selected
 * player actor between two states, reads a key combo and runs a three-row settings screen. It also
 * parses a level's script blob into per-entry arrays.
 */
public class cGame1 {

    /**
     * Takes the view's top-left in map pixels and repaints only the tiles that entered the 13 by
     * 12 tile view since the last call. Example: moving from pixel 55 to 66 in x goes from tile 5
     * to tile 6, so only column 18 (6 + 12) and the missing row strip are drawn.
     */
    static final void updateScroll(int pX, int pY) {
        int tileX = pX / 11;
        int tileY = pY / 11;
        // Still inside the same tile, so nothing new is exposed; only the pixel position is
        // recorded, which the strip code later compares against to tell the direction of motion.
        if (tileX == cGame.lastTileX && tileY == cGame.lastTileY) {
            cGame.lastTileX = tileX;
            cGame.lastTileY = tileY;
            cGame.lastX = pX;
            cGame.lastY = pY;
            return;
        }
        // Taken from lastX rather than read from lastTileX; after a reset to -1, -1 / 11 truncates
        // to 0 in Java.
        int prevTileX = cGame.lastX / 11;
        int prevTileY = cGame.lastY / 11;
        // Full repaint on the first call after a reset, or when the jump spans a whole view width
        // (13 columns) or height (12 rows), since no old tiles remain visible.
        if ((cGame.lastTileX == -1 && cGame.lastTileY == -1) || Math.abs(tileX - prevTileX) >= 13 || Math.abs(tileY - prevTileY) >= 12) {
            drawTiles(tileX, tileY, tileX + 13, tileY + 12);
        } else {
            // only redraw the newly exposed column strip and row strip
            int baseX = pX >= cGame.lastX ? prevTileX : tileX;
            int baseY = pY >= cGame.lastY ? prevTileY : tileY;
            // baseX and baseY are the smaller of the old and new tile, oppX and oppY the larger,
            // whichever way the camera moved.
            int oppX = tileX + prevTileX - baseX;
            int oppY = tileY + prevTileY - baseY;
            int colTo;
            int colFrom;
            // colFrom..colTo is the exposed column: moving right from tile 5 to 6 gives 18..19
            // (column 18), moving left from 6 to 5 gives 5..6. When the tile column is unchanged
            // the range comes out empty; a pixel move then still redraws one edge column, and no x
            // move leaves it empty so drawTiles draws nothing.
            if ((colTo = ((colFrom = cGame.lastX < pX ? baseX + 13 : baseX) - baseX + oppX)) == colFrom) {
                if (pX > cGame.lastX) {
                    colFrom--;
                } else if (pX < cGame.lastX) {
                    colTo++;
                }
            }

            int rowFrom;
            // rowFrom works out to tileY in every direction, so the column strip covers all 12
            // rows of the new view.
            int rowTo = rowFrom = cGame.lastY <= pY ? oppY : baseY;
            drawTiles(colFrom, rowFrom, colTo, rowTo + 12);
            // The row strip spans oppX to baseX + 13, the columns both views share, leaving out
            // the column drawn just above. Moving right 5 to 6 and moving left 6 to 5 both give
            // 6..18.
            int stripX1 = oppX;
            int stripX2 = baseX + 13;
            // Same rule as the columns: moving down from tile 3 to 4 draws row 15 (4 + 11), moving
            // up from 4 to 3 draws row 3, and an unchanged tile row redraws one edge row only when
            // the pixel position changed.
            int stripY1 = cGame.lastY < pY ? baseY + 12 : baseY;
            int stripY2;
            if ((stripY2 = cGame.lastY < pY ? oppY + 12 : oppY) == stripY1) {
                if (pY > cGame.lastY) {
                    stripY1--;
                } else if (pY < cGame.lastY) {
                    stripY2++;
                }
            }
            drawTiles(stripX1, stripY1, stripX2, stripY2);
        }
        // Recorded only after drawing, so the strip arithmetic above always compares against the
        // previous call.
        cGame.lastTileX = tileX;
        cGame.lastTileY = tileY;
        cGame.lastX = pX;
        cGame.lastY = pY;
    }

    /**
     * Paints tiles in the half-open ranges pX1..pX2 and pY1..pY2 into cGame.offscreen at positions
     * taken modulo 143 by 132 pixels, so the buffer acts as a ring and a scroll only needs its new
     * strips. Only the upper ends are clamped to the map size, and equal ends in either axis draw
     * nothing.
     */
    static final void drawTiles(int pX1, int pY1, int pX2, int pY2) {
        int mapWidth;
        if (pX2 > (mapWidth = cGame.mapWidth)) {
            pX2 = mapWidth;
        }

        int mapHeight;
        if (pY2 > (mapHeight = cGame.mapHeight)) {
            pY2 = mapHeight;
        }

        if (pX1 != pX2 && pY1 != pY2) {
            // rowOffset indexes the row-major map arrays as row * mapWidth and advances by
            // mapWidth per row.
            int rowOffset = pY1 * cGame.mapWidth;
            cGame.offscreen.setClip(0, 0, 11 * 13, 11 * 12);

            for (int row = pY1; row < pY2; ++row) {
                int pixelX = pX1 * 11;
                // Example: row 13 gives 143 % 132 = 11, the second tile slot of the ring.
                int pixelY = row * 11 % (11 * 12);
                for (int col = pX1; col < pX2; ++col) {
                    int cell = col + rowOffset;
                    int layer = 1;
                    int tile;
                    // 255 in the upper layer means empty: fall back to the base layer
                    if ((tile = ((cGame.tileLayers[1] == null ? 255 : (cGame.tileLayers[1][cell] & 0xff))))
                            == 255) {
                        --layer;
                        tile = cGame.tileLayers[0][cell] & 0xff;
                    }

                    // Example: column 14 is pixel 154 and is drawn at 154 % 143 = 11.
                    int drawX = pixelX % (11 * 13);
                    // imageCache is indexed by the layer that supplied the tile, so a base-layer
                    // tile is drawn from imageCache[0].
                    cGame.offscreen.drawImage(cGame.imageCache[layer][tile], drawX, pixelY, 0);

                    pixelX += 11;
                }

                rowOffset += cGame.mapWidth;
            }
        }

    }

    /**
     * Copies bufferImage to the screen at (pX, pY) in four pieces so the ring appears unwrapped.
     * The camera value is shifted right by 8 to pixels and reduced modulo the ring size; secondW
     * simplifies to offX and secondH to offY. Example: offX 20 draws 123 columns from x 20 at pX,
     * then 20 columns from x 0 at pX + 123.
     */
    static final void drawWrappedBackground(int pX, int pY) {
        int offX = (cGame.cameraX >> 8) * 11 / 11 % (11 * 13);
        int offY = (cGame.cameraY >> 8) * 11 / 11 % (11 * 12);
        int firstW = (11 * 13) - offX;
        int secondW = firstW - (firstW - offX);
        int firstH = (11 * 12) - offY;
        int secondH = firstH - (firstH - offY);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the pieces are the main block, the right
        // wrap, the bottom wrap and the corner.
        cGame.graphics.drawRegion(cGame.bufferImage, offX, offY, firstW, firstH, 0, pX + 0, pY + 0, 20);
        cGame.graphics.drawRegion(cGame.bufferImage, offX - secondW, offY, secondW, firstH, 0, pX + firstW, pY + 0, 20);
        cGame.graphics.drawRegion(cGame.bufferImage, offX, offY - secondH, firstW, secondH, 0, pX, pY + firstH, 20);
        cGame.graphics.drawRegion(cGame.bufferImage, offX - secondW, offY - secondH, secondW, secondH, 0, pX + firstW, pY + firstH, 20);
    }

    /**
     * Only states 2 and 3 act; any other value returns without changes.
     */
    static final void onStateChange(int pState) {
        switch (pState) {
            case 3:
                startPlayerSequence(cGame.selectedActor, false);
                return;
            case 2:
                // State 2 halts the selected actor, runs script 13, puts cGame28 in state 4 and
                // moves actors[5] onto the actor's position with state 12 while the actor itself
                // is hidden.
                cGame.selectedActor.velX = 0;
                cGame.selectedActor.velY = 0;
                cGame6.runScript(13, 0);
                cGame28.setState(4);
                cGame.actors[5].posX = cGame.selectedActor.posX;
                cGame.actors[5].posY = cGame.selectedActor.posY;
                cGame.actors[5].stateId = 12;
                cGame.selectedActor.hidden = true;
                cGame.selectedActor.guarded = false;
                cGame.selectedActor.clearSubAnimations();
                // This is set after clearSubAnimations(), so 98 is what remains whatever it does.
                cGame.selectedActor.animation = 98;
                return;
            default:
                break;
        }

    }

    /**
     * Makes pPlayer the selected actor, runs script 15, sets cGame28 to state -1 and moves
     * actors[5] onto the player with state 8. onStateChange calls it for state 3 with the actor
     * already selected and pRestart false.
     */
    static final void startPlayerSequence(Actor pPlayer, boolean pRestart) {
        // Stored first, since every following line reads cGame.selectedActor.
        cGame.selectedActor = pPlayer;
        cGame6.runScript(15, 0);
        cGame28.setState(-1);
        cGame.actors[5].posX = cGame.selectedActor.posX;
        cGame.actors[5].posY = cGame.selectedActor.posY;
        cGame.actors[5].stateId = 8;
        cGame.selectedActor.alerted = true;
        cGame.selectedActor.guarded = false;
        // Without pRestart, animation keeps its previous value.
        if (pRestart) {
            cGame.selectedActor.animation = 93;
        }

    }

    // key sequence 64, 512, 2, 4 opens the state 48 screen
    static void updateComboInput() {
        // Only runs in state 35, and keys count only as exact released masks. A key held past one
        // frame (idleTicks above 0) starts the sequence over; a quick tap of a wrong key keeps it.
        if (cGame.state == 35) {
            // comboStep counts matched keys; step 0 has no reset branch because there is no
            // progress to undo.
            switch (cGame.comboStep) {
            case 0:
                if (cGame.releasedKeys == 64) {
                    ++cGame.comboStep;
                }
                break;
            case 1:
                if (cGame.releasedKeys == 512) {
                    ++cGame.comboStep;
                } else if (cGame.idleTicks > 0) {
                    cGame.comboStep = 0;
                }
                break;
            case 2:
                if (cGame.releasedKeys == 2) {
                    ++cGame.comboStep;
                } else if (cGame.idleTicks > 0) {
                    cGame.comboStep = 0;
                }
                break;
            case 3:
                if (cGame.releasedKeys == 4) {
                    // The last key opens state 48 with menuCursor and selectedLevel zeroed and the
                    // combo rearmed at step 0.
                    cGame25.setState(48);
                    cGame.startRequested = true;
                    cGame.comboStep = 0;
                    cGame.menuCursor = 0;
                    cGame.selectedLevel = 0;
                } else if (cGame.idleTicks > 0) {
                    cGame.comboStep = 0;
                }
                break;
            }
        }
    }

    /**
     * Runs the three-row settings screen in state 49 and redraws it every call. Masks 1 and 2 move
     * the cursor on release, 8 raises and 4 lowers the current row's value on a press or, while
     * held, once idleTicks passes 6, and a release of 16 or 32 confirms.
     */
    static void updateMenu() {
        if (cGame.state == 49) {
            if (cGame.releasedKeys == 1) {
                --cGame.menuCursor;
                // The cursor wraps over rows 0 to 2: up from 0 goes to 2, down from 2 goes to 0.
                if (cGame.menuCursor < 0) {
                    cGame.menuCursor = 2;
                }
            } else if (cGame.releasedKeys == 2) {
                ++cGame.menuCursor;
                if (cGame.menuCursor >= 3) {
                    cGame.menuCursor = 0;
                }
            } else if (cGame.pressedKeys == 8 ||
                    ((cGame.heldKeys & 8) == 8
                            && cGame.idleTicks > 6)) {
                // Row 0 cycles the selected level through the loaded scripts, row 1 flips toggleOn
                // between 0 and 1, and row 2 adds 25600 to gold, capped at 2559744.
                switch (cGame.menuCursor) {
                case 0:
                    // With no scripts loaded the level number cannot change.
                    if (cGame.scripts != null) {
                        ++cGame.selectedLevel;
                        if (cGame.selectedLevel >= cGame.scripts.length) {
                            cGame.selectedLevel = 0;
                        }
                    }
                    break;
                case 1:
                    if (cGame.toggleOn > 0) {
                        cGame.toggleOn = 0;
                    } else {
                        cGame.toggleOn = 1;
                    }
                    break;
                case 2:
                    cGame.gold += 25600;
                    if (cGame.gold > 2559744) {
                        cGame.gold = 2559744;
                    }
                    break;
                }
            } else if (cGame.pressedKeys != 4 && ((cGame.heldKeys & 4) != 4 || cGame.idleTicks <= 6)) {
                if (cGame.releasedKeys == 16 || cGame.releasedKeys == 32) {
                    if (cGame.menuCursor == 0) {
                        // Confirming with row 0 under the cursor plays the selected level's track.
                        cGame2.playTrack(cGame.selectedLevel);
                    }

                    // SKIP DAY on YES (0): a shake delay of 1 starts the day end's fade on the
                    // next world frame (cGame29.renderWorld).
                    if (cGame.toggleOn == 0) {
                        cGame.shakeTimer = 1;
                    }

                    // Confirm returns to state 35 and sets the seven low dirtyFlags bits, the same
                    // 127 that runLoadStep step 13 stores.
                    cGame.startRequested = false;
                    cGame25.setState(35);
                    cGame.dirtyFlags |= 0x7F;
                }
            } else {
                // Mirror of the raise branch: the level wraps from 0 to the last script, and gold
                // drops by 25600 but not below 0.
                switch (cGame.menuCursor) {
                case 0:
                    if (cGame.scripts != null) {
                        --cGame.selectedLevel;
                        if (cGame.selectedLevel < 0) {
                            cGame.selectedLevel = cGame.scripts.length - 1;
                        }
                    }
                    break;
                case 1:
                    if (cGame.toggleOn > 0) {
                        cGame.toggleOn = 0;
                    } else {
                        cGame.toggleOn = 1;
                    }
                    break;
                case 2:
                    cGame.gold -= 25600;
                    if (cGame.gold < 0) {
                        cGame.gold = 0;
                    }
                    break;
                }
            }

            // A black 128 by 140 fill, then rows 20 pixels apart from y 2, with labels at x 10 and
            // values at x 96.
            cGame.graphics.setColor(0);
            cGame.graphics.fillRect(0, 0, 128, 140);
            int savedSpacing = cGame.font.fontSpacing;
            int rowY = 2;
            // fontSpacing is narrowed to 1 for this screen and restored from savedSpacing at the
            // end.
            cGame.font.fontSpacing = 1;

            for (int row = 0; row < 3; ++row) {
                cGame.font.drawLabel(cGame.graphics, cGame.debugLabels[row], 10, rowY, 20);
                String value;
                switch (row) {
                case 0:
                    value = cGame.selectedLevel + "";
                    cGame.font.drawLabel(cGame.graphics, value, 96, 2, 20);
                    break;
                case 1:
                    if (cGame.toggleOn > 0) {
                        // Resource 13 is shown while toggleOn is set, resource 12 while it is 0.
                        value = new String(cGame32.getResource(13));
                    } else {
                        value = new String(cGame32.getResource(12));
                    }

                    cGame.font.drawLabel(cGame.graphics, value, 96, 2 + 20, 20);
                    break;
                case 2:
                    // 128 - 10 - 22 puts the coin counter at x 96, in line with the other values.
                    cGame18.drawCoins(1, 128 - 10 - 22, 2 + 40, 20);
                }

                rowY += 20;
            }

            // The cursor marker sits at x 2 on the selected row's y.
            cGame.font.drawChar(cGame.graphics, '>', 2, 2 + cGame.menuCursor * 20, 20);
            cGame.font.fontSpacing = savedSpacing;
        }

    }

    /**
     * Splits the level script blob into per-script, per-entry byte arrays; an empty blob leaves
     * all script state as it was. Layout: a script count byte, then per script a little-endian
     * 16-bit track slot, an entry count byte and two skipped bytes.
     */
    static void loadLevelData(byte[] pData) {
        if (pData.length != 0) {
            cGame.loadedCount = 0;
            cGame.loadedId = -1;
            int pos = 0;
            ++pos;
            short scriptCount;
            cGame.scripts = new byte[scriptCount = (short) pData[0]][][];
            cGame.trackSlots = new short[scriptCount];
            cGame.sequencePos = new int[scriptCount][];
            cGame.actorIds = new int[scriptCount][];

            for (int script = 0; script < scriptCount; ++script) {
                // Little-endian: bytes 0x34 then 0x12 give 0x1234.
                cGame.trackSlots[script] = (short) ((pData[pos] & 255) + ((pData[pos + 1] & 255) << 8));
                pos += 2;
                byte entryCount = pData[pos++];
                ++pos;
                ++pos;
                cGame.scripts[script] = new byte[entryCount][];
                cGame.sequencePos[script] = new int[entryCount];
                cGame.actorIds[script] = new int[entryCount];

                for (int entry = 0; entry < entryCount; ++entry) {
                    int entryStart = pos;
                    // Each entry holds a type byte, one skipped byte, for type 2 a 16-bit value
                    // kept in actorIds, then a 16-bit line count; bodyStart marks the first line.
                    byte entryType = pData[pos++];
                    ++pos;
                    switch (entryType) {
                    case 2:
                        int jumpTarget = (pData[pos] & 0xFF) + ((pData[pos + 1] & 0xFF) << 8);
                        cGame.actorIds[script][entry] = jumpTarget;
                        pos += 2;
                        break;
                    }

                    short lineCount = (short) ((pData[pos] & 255) + ((pData[pos + 1] & 255) << 8));
                    pos += 2;
                    int bodyStart = pos;

                    // walk the opcodes only to find where this entry ends
                    for (int line = 0; line < lineCount; ++line) {
                        // Each line has two skipped bytes, then an operation count and the
                        // operations.
                        ++pos;
                        ++pos;
                        byte opCount = pData[pos++];

                        for (int op = 0; op < opCount; ++op) {
                            int opcode;
                            // Opcodes of 100 and up take their operand length from
                            // cGame3.getVariableValue; the rest have fixed sizes, and opcodes not
                            // listed take no operand bytes.
                            if ((opcode = pData[pos++] & 255) >= 100) {
                                pos += cGame3.getVariableValue(opcode);
                            } else {
                                switch (opcode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 13:
                                    ++pos;
                                    pos += 2;
                                    pos += 2;
                                    break;
                                case 22:
                                case 32:
                                case 42:
                                    ++pos;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // Example: 34 skips 4 bytes, 35 skips 6, 36 skips 8.
                                    pos +=  ( ((opcode - 34) % 3 + 1) << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    // Example: 37 skips 2 bytes, 38 skips 4, 39 skips 6.
                                    pos += ((opcode - 34) % 3 + 1) << 1;
                                }
                            }
                        }
                    }

                    int entryLength = pos - entryStart;
                    // Each copy keeps the entry from its type byte and gains two trailing bytes
                    // holding bodyStart - entryStart little-endian, the offset also stored in
                    // sequencePos: 6 for a type 2 entry, 4 otherwise.
                    cGame.scripts[script][entry] = new byte[entryLength + 2];
                    cGame.sequencePos[script][entry] = bodyStart - entryStart;
                    System.arraycopy(pData, entryStart, cGame.scripts[script][entry], 0, entryLength);
                    cGame.scripts[script][entry][entryLength] = (byte) (cGame.sequencePos[script][entry] & 255);
                    cGame.scripts[script][entry][entryLength + 1] = (byte) (cGame.sequencePos[script][entry] >> 8 & 255);
                }
            }

            // trackState is sized to the script count after parsing, before cGame2.resetTracks
            // runs.
            cGame.trackState = new short[scriptCount];
            cGame2.resetTracks();
        }

    }
}
