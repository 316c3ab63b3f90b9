/**
 * Draws the option, confirm and title panels, steps the option menu and places units for mode
 * screens, all through static state held in cGame. switchScreen enters menu state 37, or 42 when
 * the current state is 63, and saves the current state in prevState. Leaving restores that saved
 * state, so enter must be called before leave. handleMenuInput runs in three steps each call: it
 * reads navigation and updates menuState, optionValue or selection; it draws the current panel;
 * then it commits any pending state through cGame25.setState. layoutItems lines up actors 0 to 4
 * and puts actor 5 beside the first one placed.
 */
public class cGame13 {

    /**
     * Draws one row per actionKeys entry at y 70 + i * rowSpacing. Only row 0 gets a second text,
     * drawn at x 99: resource 16 when optionValue is above zero, otherwise 17.
     */
    static final void drawItemList() {
        cGame12.drawPanel(9, 64, 110, 30);
        for (int i = 0; i < cGame.actionKeys.length; i++) {
            cGame.font.colorIndex = 2;
            cGame.font.drawText(cGame.graphics, cGame32.getResource(cGame.actionKeys[i]),
                    29, 70 + i * cGame.rowSpacing, 20);
            byte[] desc = null;
            switch (i) {
                case 0:
                    desc = cGame29.wrapWithTags(cGame.optionValue > 0 ? 16 : 17,
                            cGame.optionValue > 0, cGame.optionValue < 1);
                    break;
            }
            if (desc != null) {
                cGame.font.drawText(cGame.graphics, desc, 99, 70 + i * cGame.rowSpacing, 24);
            }
        }
    }

    /**
     * Draws title resource 15, then two entries in reverse resource order: i 0 shows 17 and i 1
     * shows 16. They sit on rows 2 and 3, which leaves row 1 empty under the title.
     */
    static final void drawTitleMenu() {
        cGame12.drawPanel(9, 64, 110, 50);
        cGame.font.colorIndex = 2;
        cGame.font.drawText(cGame.graphics, cGame32.getResource(15), 64, 70, 17);
        for (int i = 0; i < 2; i++) {
            cGame.font.drawText(cGame.graphics, cGame32.getResource(16 + (1 - i)),
                    64, 70 + (i + 2) * cGame.rowSpacing, 17);
        }
    }

    /**
     * Fills and then outlines the same rectangle, then draws frame 8 of sheet 8 at its top-left
     * corner. handleMenuInput uses it as the highlight bar behind the selected row.
     */
    static final void drawPanel(int x, int y, int w, int h) {
        cGame.graphics.setColor(6856440);
        cGame.graphics.fillRect(x, y, w, h);
        cGame.graphics.setColor(1073328);
        cGame.graphics.drawRect(x, y, w, h);
        cGame.sheets[8].drawFrame(cGame.graphics, 8, x, y, 0, 0, 0);
    }

    static final void resetCursor() {
        cGame28.setState(0);
        // Actor 5 is the cursor actor that layoutItems places.
        cGame30.setViewTarget(cGame.actors[5], 0, 0);
    }

    /**
     * Zeroes both slot values and puts actors 10 and 11, where present, back on animation 0.
     */
    static final void resetItemSlots() {
        for (int i = 0; i < 2; i++) {
            cGame.slotValues[i] = 0;
            if (cGame.actors[10 + i] != null && cGame.actors[10 + i] != null) {
                cGame.actors[10 + i].setAnimation(0, 0);
            }
        }
    }

    /**
     * Does nothing unless mode is at most 1 and prevMode is not -1. Mode 0 starts at (136, 270)
     * when prevMode is above 1, otherwise at (140, 52). Any other mode starts at (82, 134).
     */
    static final void layoutItems() {

        // Levels 100 and 90 always use prevMode 3, so on level 0 their units start at (136,
        // 270).
        if (cGame.levelId == 100 || cGame.levelId == 90) {
            cGame.prevMode = 3;
        }

        if (cGame.mode <= 1 && cGame.prevMode != -1) {
            boolean cursorPlaced = false;
            int offsetX = -11;
            int startX;
            int startY;
            if (cGame.mode == 0) {
                if (cGame.prevMode > 1) {
                    startX = 136;
                    startY = 270;
                } else {
                    startX = 140;
                    startY = 52;
                }
            } else {
                startX = 82;
                startY = 134;
            }

            for (int i = 0; i < 5; i++) {
                Actor unit = cGame.actors[i];
                // Forces actor 4 on level 100 and actor 3 on level 90 into the row, even when its
                // key flag is clear or it is busy.
                boolean found = i == 4 && cGame.levelId == 100 || i == 3 && cGame.levelId == 90;

                // An actor is placed only when it exists and either has key flag 0 set and is not
                // busy, or is forced. Actor 0 is never placed on level 0, and actor 2 only on
                // levels above 65.
                if (unit != null &&
                        (cGame.keyFlags[i][0] != 0 && !unit.isBusy() || found) &&
                        (i != 0 || cGame.levelId != 0) &&
                        (i != 2 || cGame.levelId > 65)) {
                    // Positions are fixed point with 8 fraction bits. Units sit 11 px apart, the
                    // first 11 px left of startX. For example, level 1 puts the first at x
                    // 71, which is posX 18176.
                    unit.posX = (startX + offsetX) << 8;
                    unit.posY = startY << 8;
                    offsetX += 11;
                    // the cursor goes next to the first unit shown
                    if (!cursorPlaced) {
                        // The camera is read only after runUnitTurn(i) returns. The cursor then
                        // goes 64 px right and 56 px down from it (16384 >> 8 and 14336 >> 8).
                        cGame30.runUnitTurn(i);
                        cGame.actors[5].posX = cGame.cameraX + 16384;
                        cGame.actors[5].posY = cGame.cameraY + 14336;
                        // Going from mode 1 to mode 0 moves the cursor a further 22 px on each
                        // axis (5632 >> 8).
                        if (cGame.prevMode == 1 && cGame.mode == 0) {
                            cGame.actors[5].posX += 5632;
                            cGame.actors[5].posY += 5632;
                        }
                        cursorPlaced = true;
                    }
                }
            }
        }
    }

    /**
     * Entering does nothing while menuLocked is set. Leaving from state 63 also clears inGameMenu
     * and reloads string pair 211.
     */
    static final void switchScreen(boolean enter) {
        if (enter) {
            if (cGame.menuLocked) {
                return;
            }

            cGame.prevState = cGame.state;
            if (cGame.state == 63) {
                cGame.inGameMenu = true;
                cGame25.setState(42);
            } else {
                cGame25.setState(37);
            }
        } else {
            if (cGame.prevState == 63) {
                cGame.inGameMenu = false;
                cGame25.setState(63);
                cGame30.loadStringPair(-1, 211);
            } else {
                cGame25.setState(cGame.prevState);
            }
        }

        // After the switch, either menu state resets its selection to entry 0 and stops the
        // background. Any other state sets redraw bit 16 and the low seven dirty bits.
        if (cGame.state == 37) {
            cGame.menuState = 0;
            cGame.needsRedraw = true;
            cGame32.stopBackground();
        } else if (cGame.state == 42) {
            cGame.menuState = 0;
            cGame.needsRedraw = true;
            cGame32.stopBackground();
        } else {
            cGame.redrawFlags |= 16;
            cGame.dirtyFlags |= 0x7f;
            // When leaving, prevState is the state being returned to, so needsRedraw is kept only
            // when returning to state 36.
            if (cGame.prevState != 36) {
                cGame.needsRedraw = false;
            }

            // Music restarts only outside state 63 and only on level 0.
            if (cGame.state != 63 && cGame.mode == 0) {
                cGame32.playClip(cGame.levelClip, 0);
            }
        }

        // Reached on every path except a locked enter.
        cGame6.resetCounters();
    }

    /**
     * Handles the option menu (states 37 and 42, numberKeys.length entries) and the two-entry
     * confirm panel (38 and 43). 42 and 43 are the in-game versions. nextState -2 means no change.
     * The panel is drawn for the current state before any change is committed.
     */
    static final void handleMenuInput() {
        if (cGame.state == 37 || cGame.state == 38 || cGame.state == 42 || cGame.state == 43) {
            int itemCount = 2;
            if (cGame.state == 37 || cGame.state == 42) {
                itemCount = cGame.numberKeys.length;
            }

            int nextState = -2;
            // A negative movement means back. In the option menu it forces entry 0, which leaves
            // the menu, and in the confirm panel it returns to state - 1, for example 43 to 42.
            int movement = cGame12.navigateMenu(itemCount);
            if (cGame.state == 37 || cGame.state == 42) {
                // entry 1 is only selectable in the in-game menu
                while (cGame.menuState == 1 && cGame.state != 42) {
                    movement = cGame12.navigateMenu(itemCount);
                }
            }

            // Bit 16 (0xFFFFFFEF masks only it) is cleared every call and set again only when the
            // menu is left.
            cGame.redrawFlags &= 0xFFFFFFEF;

            // Each key test compares the whole mask, so a release of exactly 4 or 8, a press of
            // exactly 16 or a release of exactly 8192 counts.
            boolean toggleLeft = cGame.releasedKeys == 4;
            boolean toggleRight = cGame.releasedKeys == 8;
            boolean toggleCenter = cGame.pressedKeys == 16 || cGame.releasedKeys == 8192;

            if ((cGame.state == 37 || cGame.state == 42) &&
                    (movement != 0 || toggleLeft || toggleRight || toggleCenter)) {

                cGame6.resetCounters();
                if (movement < 0) {
                    cGame.menuState = 0;
                }

                // Entries 1, 2 and 4 store their index in selection and open the confirm panel.
                // Entry 3 changes optionValue in place. Entry 0 closes the menu.
                switch (cGame.menuState) {
                    case 0:
                        if (movement != 0) {
                            cGame.redrawFlags |= 16;
                            switchScreen(false);
                            return;
                        }
                        break;

                    case 1:
                        if (movement != 0) {
                            cGame.selection = 1;
                            if (cGame.state == 42) {
                                nextState = 43;
                            } else {
                                nextState = 38;
                            }
                        }
                        break;

                    case 2:
                        if (movement != 0) {
                            cGame.selection = 2;
                            if (cGame.state == 42) {
                                nextState = 43;
                            } else {
                                nextState = 38;
                            }
                        }
                        break;

                    case 3:
                        // Left sets 0 and right sets 2. Centre then flips between them, so 2
                        // becomes 0 and anything else becomes 2. mapVolume runs before volume is
                        // read, and clip 5 plays only when the value actually changed and volume
                        // is non-zero.
                        int oldVolume = cGame.optionValue;
                        if (toggleLeft) {
                            cGame.optionValue = 0;
                        } else if (toggleRight) {
                            cGame.optionValue = 2;
                        }

                        if (toggleCenter) {
                            cGame.optionValue = cGame.optionValue == 0 ? 2 : 0;
                        }

                        cGame12.mapVolume();
                        if (oldVolume != cGame.optionValue) {
                            if (cGame.volume != 0)
                                cGame32.playClip(5, 1);
                            else
                                cGame32.stopCurrentClip();
                        }
                        break;

                    case 4:
                        if (movement != 0) {
                            cGame.selection = 4;
                            if (cGame.state == 42) {
                                nextState = 43;
                            } else {
                                nextState = 38;
                            }
                        }
                        break;
                }
            } else if ((cGame.state == 38 || cGame.state == 43) && movement != 0) {
                if (movement < 0) {
                    nextState = cGame.state - 1;
                } else {
                    // Entry 0 cancels back to the option menu. Entry 1 confirms the stored
                    // selection: 1 resets and goes to state 32, 2 goes to 5 and 4 goes to 47.
                    switch (cGame.menuState) {

                        case 0:
                            if (cGame.state == 43) {
                                nextState = 42;
                            } else {
                                nextState = 37;
                            }
                            break;

                        case 1:
                            if (cGame.selection == 1) {
                                if (cGame.prevState == 63) {
                                    cGame23.releaseResources();
                                }
                                cGame19.resetState();

                                cGame.prevMode = -1;
                                cGame.mode = 0;
                                // prevMode -1 makes layoutItems skip placement until a level is left
                                // again. Returning here also skips this call's drawing.
                                cGame25.setState(32);
                                return;
                            } else if (cGame.selection == 2) {
                                nextState = 5;
                            } else {
                                nextState = 47;
                            }

                            // This is true only for nextState 5, in which case prevMode takes the
                            // level.
                            if (nextState != 47 && nextState == 5) {
                                cGame.prevMode = cGame.mode;
                            }

                            // The final setState(nextState) still runs afterwards, with 5 or 47.
                            if (cGame.prevState == 63) {
                                cGame23.releaseResources();
                                cGame19.resetState();
                                cGame25.setState(32);
                            }
                            break;
                    }
                }
            }

            // The panel is centred on y 70. For example, with fontHeight 8 and 5 entries, rowH is
            // 11, menuHeight is 65, panelY is 38 and the first row is at 44.
            int rowH = cGame.fontHeight + 3;
            int menuHeight = itemCount * rowH + 10;
            int panelY = 70 - (menuHeight >> 1);
            int rowY = panelY + 6;

            cGame.graphics.setClip(0, 0, 128, 140);
            cGame.font.colorIndex = 2;

            if (cGame.state == 37 || cGame.state == 42) {
                int offset = 0;
                if (cGame.state != 42) {
                    // Outside state 42, entry 1 is hidden, so one row fewer counts: 4 * 11 + 10 =
                    // 54, giving panelY 43.
                    menuHeight = (itemCount - 1) * rowH + 10;
                    panelY = 70 - (menuHeight >> 1);
                    rowY = panelY + 6;
                }

                cGame15.drawPanel(9, panelY, 110, menuHeight, 16777215);

                for (int i = 0; i < itemCount; i++) {
                    if (i == 1 && cGame.state != 42) {
                        // Setting offset moves every later row up one place, so the hidden entry
                        // leaves no gap.
                        offset = 1;
                    } else {
                        if (i == cGame.menuState) {
                            drawPanel(9, rowY + (i - offset) * rowH - 1, 110, 10);
                        }

                        byte[] desc = null;
                        // Entry 3 shows its current value, resource 12 when optionValue is above
                        // zero, otherwise 13, drawn at x 110.
                        if (i == 3) {
                            desc = cGame29.wrapWithTags(cGame.optionValue > 0 ? 12 : 13,
                                    cGame.optionValue > 0, cGame.optionValue < 1);
                        }

                        if (i == cGame.menuState) {
                            cGame.font.colorIndex = 1;
                        } else {
                            cGame.font.colorIndex = 2;
                        }

                        int ry = rowY + (i - offset) * rowH;
                        if (desc != null) {
                            cGame.font.drawText(cGame.graphics, desc, 110, ry, 24);
                        }
                        cGame.font.drawText(cGame.graphics, cGame32.getResource(cGame.numberKeys[i]),
                                27, ry, 20);
                    }
                }
            } else if (cGame.state == 38 || cGame.state == 43) {
                // The confirm panel has a fixed size. Its title sits at y 56 and the rows start
                // one rowH lower: i 0 shows resource 13 and i 1 shows 12.
                cGame15.drawPanel(9, 48, 110, 44, 16777215);

                int ty = 56;
                cGame.font.drawText(cGame.graphics, cGame32.getResource(11), 64, 56, 17);

                for (int i = 0; i < itemCount; i++) {
                    ty += rowH;
                    if (i == cGame.menuState) {
                        drawPanel(9, ty - 1, 110, 10);
                        cGame.font.colorIndex = 1;
                    } else {
                        cGame.font.colorIndex = 2;
                    }
                    cGame.font.drawText(cGame.graphics, cGame32.getResource(12 + (1 - i)),
                            64, ty, 17);
                }
            }

            if (nextState != -2) {
                cGame25.setState(nextState);

                // Opening the confirm panel highlights entry 0. Returning to the option menu puts
                // the cursor back on the entry that was chosen. Any other state clears
                // needsRedraw.
                if (nextState == 38 || nextState == 43) {
                    cGame.menuState = 0;
                    cGame.dirtyFlags |= 0x7f;
                } else if (nextState == 37 || nextState == 42) {
                    cGame.menuState = cGame.selection;
                } else {
                    cGame.needsRedraw = false;
                }
            }
        }
    }
}
