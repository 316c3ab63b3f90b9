/**
 * Static helpers over shared cGame state for camera targeting and clamping, on-screen label text,
 * a multi-tap text field and a unit information screen. The text field works as a cycle:
 * resetCursor clears the tap state, handleKeyInput edits the caller's byte buffer in place through
 * cursor, lastKey, lastKeyTime and repeatCount, and drawTextField moves leading spaces to the end,
 * pulls the cursor back by the same amount and draws the centred text with a blinking cursor box.
 * drawMainMenu either leaves for state 35 or paints the info panel for cGame.battle, using
 * drawProgressDots for its two stat bars.
 */
public class cGame30 {
    static final void setViewTarget(Actor target, int x, int y) {
        cGame.focusActor = target;
        // Stores the focus point with 8 fractional bits, so x = 10 becomes 2560.
        cGame.focusX = x << 8;
        cGame.focusY = y << 8;
    }

    static final void clampCameraPosition() {
        // The lower bound is tested first, so if it ever exceeds the maximum, a position below it
        // ends at the lower bound and one above the maximum ends at the maximum.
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
    }

    static final void runUnitTurn(int unit) {
        // followActor is set only for the camera update and is cleared again afterwards.
        cGame.followActor = cGame.actors[unit];
        cGame29.updateCameraTarget();
        cGame.followActor = null;
    }

    public static void loadStringPair(int id1, int id2) {
        try {
            // A -1 id gives a null label. Both strings are built before setTextPair runs, so if
            // reading or decoding either one throws, neither label changes.
            setTextPair(id1 == -1 ? null : new String(cGame32.getResource(id1), "UTF-8"),
                    id2 == -1 ? null : new String(cGame32.getResource(id2), "UTF-8"));
        } catch (Exception _ex) {
        }
    }

    public static void setTextPair(String first, String second) {
        cGame.topLabel = first;
        cGame.bottomLabel = second;
    }

    static void resetCursor(int cursor) {
        // Clears all multi-tap state, so the next key press starts a new character at the given
        // cursor instead of cycling the one before it.
        cGame.lastKeyTime = 0L;
        cGame.lastKey = -1;
        cGame.repeatCount = 0;
        cGame.cursor = cursor;
        cGame.waitingForName = false;
    }

    // Multi-tap text entry: repeated presses of a key cycle through its characters.
    static void handleKeyInput(byte[] text) {
        int key;
        // While waitingForName is set, any of the key values 1, 4, 8 or 2 only clears the flag,
        // and every press is consumed without editing the text.
        if (cGame.waitingForName) {
            if (cGame.pressedKeys == 1 || cGame.pressedKeys == 4 || cGame.pressedKeys == 8 || cGame.pressedKeys == 2) {
                cGame.waitingForName = false;
            }

            return;
        }

        // After more than 1500 time units with no further press, the pending character is
        // committed: the cycle restarts and the cursor moves one slot right, but never past the
        // last slot.
        if (cGame.lastKey != -1 && cGame.now - cGame.lastKeyTime > 1500L && cGame.lastKey != 8) {
            cGame.lastKey = -1;
            cGame.repeatCount = 0;
            if (cGame.cursor < text.length - 1) {
                ++cGame.cursor;
            }
        }

        // Maps the pressed key value to a multiTap row from 0 to 7; the values 1, 4, 16, 8 and 2
        // count as character keys only while softKeyPressed is set.
        if (cGame.pressedKeys == 1 && cGame.softKeyPressed) {
            key = 0;
        } else if (cGame.pressedKeys == 128) {
            key = 1;
        } else if (cGame.pressedKeys == 4 && cGame.softKeyPressed) {
            key = 2;
        } else if (cGame.pressedKeys == 16 && cGame.softKeyPressed) {
            key = 3;
        } else if (cGame.pressedKeys == 8 && cGame.softKeyPressed) {
            key = 4;
        } else if (cGame.pressedKeys == 256) {
            key = 5;
        } else if (cGame.pressedKeys == 2 && cGame.softKeyPressed) {
            key = 6;
        } else if (cGame.pressedKeys == 512) {
            key = 7;
        } else {
            int attempt;
            // Without softKeyPressed, 4 moves the cursor left, stopping at 0, and ends any pending
            // cycle.
            if (cGame.pressedKeys == 4 && !cGame.softKeyPressed) {
                --cGame.cursor;
                if (cGame.cursor < 0) {
                    cGame.cursor = 0;
                }

                cGame.lastKeyTime = 0L;
                cGame.lastKey = -1;
                cGame.repeatCount = 0;
                return;
            }

            if (cGame.pressedKeys == 8 && !cGame.softKeyPressed) {
                // Moving right is allowed only over a slot that already holds a character, so the
                // cursor cannot run past the end of the typed text.
                if (text[cGame.cursor] != 0 && cGame.cursor < text.length - 1) {
                    ++cGame.cursor;
                }

                cGame.lastKeyTime = 0L;
                cGame.lastKey = -1;
                cGame.repeatCount = 0;
                return;
            }

            if ((cGame.pressedKeys == 1 || cGame.pressedKeys == 2) && cGame17.isNameUnique()) {
                cGame.waitingForName = true;
                return;
            }

            // Deletes the character at the cursor by shifting the rest left and padding the end
            // with 0; for "ABC" with cursor 1 the buffer becomes "AC" plus a 0 and the cursor goes
            // to 0.
            if (cGame.pressedKeys == 4096) {
                text[cGame.cursor] = cGame.multiTap[8][0];
                for (attempt = cGame.cursor + 1; attempt < text.length; ++attempt) {
                    text[attempt - 1] = text[attempt];
                }

                text[text.length - 1] = 0;
                --cGame.cursor;
                if (cGame.cursor < 0) {
                    cGame.cursor = 0;
                }

                cGame.lastKeyTime = 0L;
                cGame.lastKey = -1;
                cGame.repeatCount = 0;
            }

            return;
        }

        // Pressing a different character key commits the previous character, moving right unless
        // at the last slot, and restarts the cycle for the new key.
        if (cGame.lastKey != -1 && cGame.lastKey != key) {
            cGame.repeatCount = 0;
            if (cGame.cursor < text.length - 1 && cGame.lastKey != 8) {
                ++cGame.cursor;
            }
        }

        text[cGame.cursor] = cGame.multiTap[key][cGame.repeatCount];
        // Advances repeatCount to the next entry in this row that is not -1, wrapping after index
        // 3. For a row {a, b, -1, -1}, presses write a, b, a and so on; for {a, -1, -1, -1} all
        // three other entries are -1, attempt reaches 4 and the single character is committed at
        // once.
        int attempt = 1;
        while (attempt < 4) {
            cGame.repeatCount = (cGame.repeatCount + 1) % 4;
            if (cGame.multiTap[key][cGame.repeatCount] != -1) {
                break;
            }

            ++attempt;
        }

        if (attempt == 4) {
            cGame.repeatCount = 0;
            if (cGame.cursor < text.length - 1) {
                ++cGame.cursor;
            }
        }

        // Remembered so the next call can detect a key change or the 1500-unit timeout.
        cGame.lastKey = key;
        cGame.lastKeyTime = cGame.now;
    }

    static void drawTextField(byte[] text, int x, int y) {
        // Leading spaces are moved to the end of the buffer, and the cursor moves back by the same
        // number so it stays on the same character.
        cGame.cursor -= rotateLeadingSpaces(text);
        if (cGame.cursor < 0) {
            cGame.cursor = 0;
        }

        int width = cGame.font.measureBytes(text);
        // Centres the text horizontally on the given x.
        x -= width >> 1;
        // Bit 7 of now switches the cursor box on and off, so it shows for 128 time units and then
        // hides for 128.
        if ((cGame.now & 128L) != 0L) {
            int offset;
            if (cGame.cursor == 0) {
                offset = 0;
            } else {
                // The box starts one pixel after the width of the text before the cursor and is as
                // wide as the character under it.
                offset = cGame.font.measureText(text, 0, cGame.cursor);
                ++offset;
            }

            if (!cGame.waitingForName) {
                cGame.graphics.setColor(4233464);
                cGame.graphics.fillRect(x + offset, y + 2, cGame.font.charWidth(text[cGame.cursor]), cGame.fieldHeight);
            }
        }

        cGame.font.drawText(cGame.graphics, text, x, y, 20);
    }

    static int rotateLeadingSpaces(byte[] text) {
        int count = 0;
        // Each pass shifts the whole buffer left by one and puts a space at the end; the count
        // bound stops an all-space buffer after length passes. For "  AB" the buffer becomes "AB
        // " and 2 is returned.
        while (count < text.length && text[0] == 32) {
            for (int i = 1; i < text.length; ++i) {
                text[i - 1] = text[i];
            }

            text[text.length - 1] = 32;
            ++count;
        }

        return count;
    }

    static void trimTrailingSpaces(byte[] text) {
        int index = text.length - 1;
        // Walks back from the end, turning spaces and zeros into 0 and stopping at the first other
        // byte, so "AB  " becomes "AB" followed by two zeros while inner spaces stay.
        while (index >= 0 && (text[index] == 32 || text[index] == 0)) {
            text[index] = 0;
            --index;
        }
    }

    static final void drawMainMenu() {
        // Without a battle there is nothing to show, so control goes straight to state 35.
        if (cGame.battle == null) {
            cGame25.setState(35);
            return;
        }

        if (cGame.releasedKeys == 16384 && cGame.phase < 0) {
            cGame.battle = null;
            // Sets the low seven dirty bits before leaving.
            cGame.dirtyFlags |= 127;
            cGame25.setState(35);
            return;
        }

        // Paints the 128 by 140 panel as horizontal bands divided at y 49, 84 and 119, each
        // divider a black line with a white line just below it.
        cGame.graphics.setColor(6338632);
        cGame.graphics.fillRect(0, 0, 128, 140);
        cGame.graphics.setColor(0);
        cGame.graphics.fillRect(0, 0, 128, 12);
        cGame.graphics.setColor(11785060);
        cGame.graphics.fillRect(45, 12, 84, 37);
        cGame.graphics.setColor(7258084);
        cGame.graphics.fillRect(0, 49, 128, 35);
        cGame.graphics.setColor(11785060);
        cGame.graphics.fillRect(0, 84, 128, 35);
        cGame.graphics.setColor(7258084);
        cGame.graphics.fillRect(0, 119, 128, 21);
        cGame.graphics.setColor(0);
        cGame.graphics.drawLine(0, 49, 128, 49);
        cGame.graphics.drawLine(0, 84, 128, 84);
        cGame.graphics.drawLine(0, 119, 128, 119);
        cGame.graphics.setColor(16777215);
        cGame.graphics.drawRect(45, 12, 82, 36);
        cGame.graphics.drawLine(0, 50, 128, 50);
        cGame.graphics.drawLine(0, 85, 128, 85);
        cGame.graphics.drawLine(0, 120, 128, 120);
        cGame18.drawCoins(1, 126, 2, 24);
        cGame.battle.setAnimation(0, 9);
        cGame.battle.components[0].x = 5120;
        cGame.battle.components[0].y = 7680;
        cGame.battle.components[0].paint(cGame.graphics);
        cGame.battle.components[0].advance();
        cGame.font.colorIndex = 1;
        cGame.font.drawText(cGame.graphics, cGame32.getResource(137), 50, 18, 20);
        cGame.font.drawText(cGame.graphics, cGame.keyTable[cGame.battle.unitKind], 82, 18, 20);
        cGame.font.drawText(cGame.graphics, cGame32.getResource(138), 50, 30, 20);
        cGame.font.drawText(cGame.graphics, cGame32.getResource(139 + cGame.battle.unitKind), 82, 30, 20);
        cGame.font.drawText(cGame.graphics, cGame32.getResource(194), 30, 55, 17);
        cGame.font.drawText(cGame.graphics, cGame32.getResource(195), 30, 69, 17);
        // Both stat bars show up to 10 squares, filled to the unit's fighterInfo entries 2 and 5.
        drawProgressDots(cGame.fighterInfo[cGame.battle.unitKind][2], 10, 60, 55, 16777215, 16777215);
        drawProgressDots(cGame.fighterInfo[cGame.battle.unitKind][5], 10, 60, 69, 16777215, 16777215);

        int slot = 0;
        for (int unit = 0; unit < 5; ++unit) {
            // Lists the other units, skipping the selected one, those whose keyFlags entry is 0
            // and those with bit 1 of flags set.
            if (unit == cGame.battle.unitKind || cGame.keyFlags[unit][0] == 0 || (cGame.actors[unit].flags & 1) != 0) {
                continue;
            }

            byte affinity = Actor.getRelation(cGame.battle.unitKind, unit);
            int x;
            // Shown units fill three columns, at x 22, 80 and 90, and then move down a row at y
            // 102, 118 and 134.
            switch (slot % 3) {
                case 0:
                    x = 22;
                    break;
                case 1:
                    x = 80;
                    break;
                default:
                    x = 90;
            }

            int y;
            switch (slot / 3) {
                case 0:
                    y = 102;
                    break;
                case 1:
                    y = 118;
                    break;
                default:
                    y = 134;
            }

            int icon;
            // The relation value picks one of three labels: below -43, from -43 to 41, or 42 and
            // above.
            if (affinity < -43) {
                icon = 144;
            } else if (affinity < 42) {
                icon = 145;
            } else {
                icon = 146;
            }

            cGame.sheets[8].drawFrame(cGame.graphics, unit, x, y, 0, 0, 0);
            cGame.font.drawText(cGame.graphics, cGame32.getResource(icon), x + 10, y - 3, 20);
            ++slot;
        }

        cGame.font.drawText(cGame.graphics, cGame32.getResource(147), 64, 123, 17);
        // Multiplies by 10 and divides by 10000, so a level value of 25000 is drawn as 25.
        SpriteSheet.drawNumber(cGame.battle.levels[0] * 10 / 10000, 0);
        cGame.font.drawText(cGame.graphics, cGame32.getResource(148), 64, 132, 17);
    }

    static final void drawProgressDots(int count, int max, int x, int y, int outlineColor, int fillColor) {
        // Each of max squares is 4 pixels wide on a 4-pixel stride; the first count are filled and
        // all are outlined, so count 3 with max 10 spans 40 pixels with three filled.
        y += 2;
        for (int i = 0; i < max; ++i) {
            if (i < count) {
                cGame.graphics.setColor(fillColor);
                cGame.graphics.fillRect(x + (i << 2), y, 4, 4);
            }

            cGame.graphics.setColor(outlineColor);
            cGame.graphics.drawRect(x + (i << 2), y, 4, 4);
        }
    }
}
