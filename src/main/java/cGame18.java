/*
 * Draws and drives a two-tab purchase screen: a tab view shows two boxes, and each tab opens a
 * list of two items, each with a cost that is paid in gold. Gold is kept in 8.8 fixed point, so
 * displays shift it right by 8 and comparisons shift costs left by 8. enterLevelSelect loads the
 * cost table that updateLevelSelect, updateWorldSelect and buyLevel index, and unloadLevels drops
 * it, so entry must come first. Both update methods read input only when no timer or script holds
 * them, and redraw the static panel into offscreen only when bit 0x8 of redrawFlags is set. Every
 * frame they then copy the cached image to the screen and overlay a blinking highlight and a
 * cursor sprite. A confirm dialog is tracked through bonusTimer (1 for a purchase, 2 for leaving)
 * and pendingUpdate, and is resolved on a later frame.
 */
import javax.microedition.lcdui.Graphics;

public class cGame18
{
    /**
     * Draws the whole-coin part of gold as "$" followed by the number; for example, gold 8000
     * shows "$31", since 8000 >> 8 is 31. The font colour is swapped in for the call and then
     * restored, so the caller's colour is left unchanged.
     */
    static final void drawCoins(int color, int x, int y, int anchor)
    {
        String s = "";
        int c = cGame.gold >> 8;
        String s1 = s + "$";
        String s2 = s1 + c;
        int k = cGame.font.colorIndex;
        cGame.font.colorIndex = color;
        cGame.font.drawLabel(cGame.graphics, s2, x, y, anchor);
        cGame.font.colorIndex = k;
    }// END drawCoins()

    /**
     * Builds a byte string of '$' (ASCII 36) and up to three decimal digits of value, and draws it
     * on cGame.graphics. Style 0 selects colour index 0 and any other style selects colour 2; the
     * colour stays set after the call.
     */
    static void drawCost(int value, int x, int y, int style)
    {
        if(style == 0)
        {
            cGame.font.colorIndex = 0;
        } else
        {
            cGame.font.colorIndex = 2;
        }
        // leading zeros are skipped until the first non-zero digit
        boolean moreDigits = true;
        // Divisor is divided before it is used, so the digits come from 100, 10 and 1. Value 250
        // yields 2, 5 and 0, giving "$250"; value 7 skips two zeros, giving "$7". Once a digit is
        // printed, moreDigits stays false, so an inner zero such as the one in 205 is kept.
        int divisor = 1000;

        int strIdx = 0;
        // Five bytes hold the '$', at most three digits, and the 0 written after them.
        byte[] digits = new byte[5];
        digits[strIdx++] = (byte)36;
        do
        {
            divisor /= 10;
            int digit = value / divisor;
            if(!moreDigits || digit > 0)
            {
                digits[strIdx++] = (byte)(digit + 48);
                moreDigits = false;
            }
            value %= divisor;
        } while(divisor > 1);
        digits[strIdx] = 0;
        cGame.font.drawText(cGame.graphics, digits, x, y, 17);
    }// END drawCost()

    /**
     * Runs one frame of the item list for the current tab. It handles a finished purchase dialog
     * or a key press, redraws the panel when flagged, then draws the highlight and the cursor
     * sprite.
     */
    static void updateLevelSelect()
    {
        int numItems = 0;
        int spriteIdx = 0;
        int textBase = 0;
        int frameBase = 0;
        // Both tabs list two items. Tab 0 takes icons from sheet 8 starting at frame 3 and names
        // from resource 56; tab 1 uses sheet 20, frame 4 and resource 54. Any other tab leaves
        // numItems at 0, so nothing is listed.
        switch(cGame.tab)
        {
            case 0:
                numItems = 2;
                spriteIdx = 8;
                textBase = 56;
                frameBase = 3;
                break;

            case 1:
                numItems = 2;
                spriteIdx = 20;
                textBase = 54;
                frameBase = 4;
                break;
        }
        // Input is ignored while timer is positive or a script is paused, but the drawing below
        // still runs every frame.
        if(cGame.timer <= 0 && !cGame.scriptPaused)
        {
            // bonusTimer 1 marks the purchase dialog opened by the confirm key below, which also
            // sets pendingUpdate to 1. The purchase goes ahead only once pendingUpdate reads 0.
            if(cGame.bonusTimer == 1)
            {
                if(cGame.pendingUpdate == 0)
                {
                    buyLevel(cGame.tab, cGame.cursor);
                }
                cGame.bonusTimer = 0;
                // After the dialog closes, the soft-key pair is refreshed. Label 44 is offered
                // only when gold covers the cost and the item is neither blocked nor already
                // unlocked, the same test the confirm key uses.
                if(cGame.pendingUpdate >= 0)
                {
                    if(cGame.gold >= cGame.costs[cGame.tab][cGame.cursor] << 8)
                    {
                        if(cGame17.isBlocked(cGame.tab, cGame.cursor) || cGame17.isUnlocked(cGame.tab, cGame.cursor))
                        {
                            cGame30.loadStringPair(38, -1);
                        } else
                        {
                            cGame30.loadStringPair(38, 44);
                        }
                    } else
                    {
                        cGame30.loadStringPair(38, -1);
                    }
                }
            } else
            if(cGame.releasedKeys == 1)
            {
                // Up and down wrap: with two items, moving up from 0 gives 1 and moving down from
                // 1 gives 0. The soft keys are then recomputed for the new item.
                cGame.cursor--;
                if(cGame.cursor < 0)
                {
                    cGame.cursor = numItems - 1;
                }
                if(cGame.gold >= cGame.costs[cGame.tab][cGame.cursor] << 8)
                {
                    if(cGame17.isBlocked(cGame.tab, cGame.cursor) || cGame17.isUnlocked(cGame.tab, cGame.cursor))
                    {
                        cGame30.loadStringPair(38, -1);
                    } else
                    {
                        cGame30.loadStringPair(38, 44);
                    }
                } else
                {
                    cGame30.loadStringPair(38, -1);
                }
            } else
            if(cGame.releasedKeys == 2)
            {
                cGame.cursor++;
                if(cGame.cursor >= numItems)
                {
                    cGame.cursor = 0;
                }
                if(cGame.gold >= cGame.costs[cGame.tab][cGame.cursor] << 8)
                {
                    if(cGame17.isBlocked(cGame.tab, cGame.cursor) || cGame17.isUnlocked(cGame.tab, cGame.cursor))
                    {
                        cGame30.loadStringPair(38, -1);
                    } else
                    {
                        cGame30.loadStringPair(38, 44);
                    }
                } else
                {
                    cGame30.loadStringPair(38, -1);
                }
            } else
            if(cGame.releasedKeys == 16 || cGame.releasedKeys == 8192)
            {
                // A purchase dialog opens only for an affordable item that is neither blocked nor
                // unlocked. buyLevel then runs on a later frame through the bonusTimer 1 branch.
                if(cGame.gold >= cGame.costs[cGame.tab][cGame.cursor] << 8 && !cGame17.isBlocked(cGame.tab, cGame.cursor) && !cGame17.isUnlocked(cGame.tab, cGame.cursor))
                {
                    cGame14.showTextBox(1, 48, 12, 2, -1, 1, null, -1);
                    cGame.pendingUpdate = 1;
                    cGame.bonusTimer = 1;
                    cGame30.loadStringPair(-1, -1);
                }
            } else
            if(cGame.releasedKeys == 16384)
            {
                // The back key sets cursor to -1, the value enterLevelSelect starts with, flags a
                // redraw and returns before drawing this frame.
                cGame.cursor = -1;
                cGame.redrawFlags |= 0x8;
                cGame30.loadStringPair(38, 40);
                return;
            }
        }
        // The panel is rebuilt only when bit 0x8 is set, and the bit is cleared afterwards (-9 is
        // ~0x8). Key handlers set the bit when the view changes.
        if((cGame.redrawFlags & 0x8) != 0)
        {
            drawPanel(cGame.offscreen);
            for(int item = 0; item < numItems; item++)
            {
                // Rows are 34 pixels apart starting at y 23, so item 0 sits at 23 and item 1 at
                // 57; the 30-pixel icon box leaves a 4-pixel gap between rows.
                int itemY = 23 + item * 34;
                boolean isUnlocked = true;
                // On tab 0, an item shows as '?' until progress reaches 88 for item 0, or 98 for
                // item 1. Tab 1 items are always shown.
                if(cGame.tab == 0)
                {
                    if(item == 0 && cGame.progress < 88)
                    {
                        isUnlocked = false;
                    } else
                    if(item == 1 && cGame.progress < 98)
                    {
                        isUnlocked = false;
                    }
                }
                cGame.offscreen.setColor(0xffe097);
                cGame.offscreen.fillRect(6, itemY, 30, 30);
                cGame.offscreen.setColor(0xffffff);
                cGame.offscreen.fillRect(8, itemY + 2, 26, 26);
                if(isUnlocked)
                {
                    cGame.sheets[spriteIdx].drawFrame(cGame.offscreen, frameBase + item, 21, itemY + 15, 0, 0, 0);
                } else
                {
                    cGame.font.colorIndex = 2;
                    cGame.font.drawChar(cGame.offscreen, '?', 20, itemY + 15, 3);
                }
                // The name box sits 5 pixels lower than the icon box and spans x 41 to 121, with
                // its text centred at x 83.
                itemY += 5;
                cGame.offscreen.setColor(0xffffff);
                cGame.offscreen.fillRect(41, itemY, 80, 20);
                cGame.offscreen.setColor(0xffe097);
                cGame.offscreen.drawRect(41, itemY, 80, 20);
                if(isUnlocked)
                {
                    // Names and costs are offset by page, which the tab view resets to 0.
                    byte[] nameStr = cGame32.getResource(textBase + cGame.page + item);
                    cGame.font.colorIndex = 2;
                    cGame.font.drawLabel(cGame.offscreen, nameStr, 83, itemY + 2, 17, 80, 0, -1);
                    // drawText and drawCost draw on cGame.graphics, so it is pointed at offscreen
                    // for the cost line and restored afterwards. Left swapped, later frames would
                    // draw into the buffer instead of the screen.
                    Graphics backup = cGame.graphics;
                    cGame.graphics = cGame.offscreen;
                    // A blocked item on tab 0 shows resource 221 in place of its cost.
                    if(cGame.tab == 0 && cGame17.isBlocked(cGame.tab, item))
                    {
                        cGame.font.drawText(cGame.graphics, cGame32.getResource(221), 83, itemY + 10, 17);
                    } else
                    {
                        drawCost(cGame.costs[cGame.tab][item + cGame.page], 83, itemY + 10, 1);
                    }
                    cGame.graphics = backup;
                }
            }
            cGame.redrawFlags &= -9;
        }
        // The cached image is copied to the screen every frame and the highlight is drawn over it,
        // so the highlight can move without a redraw.
        cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 0);
        // frameCounter >> 1 & 1 is set for two frames out of every four (2, 3, 6, 7, and so on),
        // which makes the double red rectangle around the cursor's icon box blink.
        if((cGame.frameCounter >> 1 & 1) != 0)
        {
            int hlY = 23 + cGame.cursor *34;
            cGame.graphics.setColor(0xf06050);
            cGame.graphics.drawRect(6, hlY, 29, 29);
            cGame.graphics.drawRect(7, hlY + 1, 27, 27);
        }
        // actionMenuParam packs the tab into bits 4..7 and the item into bits 0..3. For example,
        // 0x11 is tab 1, item 1.
        if(cGame.actionKind == 10 && cGame.actionMenuParam != -1 && cGame.tab == (cGame.actionMenuParam >> 4 & 0xf))
        {
            int selIdx = cGame.actionMenuParam & 0xf;
            // Sprite coordinates are in 8.8 fixed point. x 21 and y 38 + 34 * item put the sprite
            // on the centre of that item's icon; for example, item 1 is at y 72.
            cGame.cursorSprite.x = 21 << 8;
            cGame.cursorSprite.y = (38 + selIdx * 34) << 8;
            cGame.cursorSprite.advance();
            cGame.cursorSprite.paint(cGame.graphics);
        }
    }// END updateLevelSelect()

    /**
     * Runs one frame of the tab view, where two boxes stand for the two tabs. Keys flip the tab,
     * confirm opens that tab's list, and back asks through a dialog whether to leave.
     */
    static final void updateWorldSelect()
    {
        if(cGame.timer <= 0 && !cGame.scriptPaused)
        {
            // bonusTimer 2 marks the leave dialog. pendingUpdate 0 leaves the screen and any other
            // value closes the dialog, but only a positive value restores soft-key pair 38/40.
            if(cGame.bonusTimer == 2)
            {
                if(cGame.pendingUpdate == 0)
                {
                    // unload and switch to state 32
                    unloadLevels();
                    // The level being left is kept in prevMode, and state 32 loads level 0.
                    cGame.prevMode = cGame.mode;
                    cGame.mode = 0;
                    cGame25.setState(32);
                    return;
                } else
                {
                    cGame.bonusTimer = 0;
                    if(cGame.pendingUpdate > 0)
                    {
                        cGame30.loadStringPair(38, 40);
                    }
                }
            } else
            if(cGame.releasedKeys == 1)
            {
                // Tab wraps between 0 and 1, so up and down both simply flip it. No redraw is
                // needed, because the highlight is drawn every frame.
                cGame.tab--;
                if(cGame.tab < 0)
                {
                    cGame.tab = 1;
                }
            } else
            if(cGame.releasedKeys == 2)
            {
                cGame.tab++;
                if(cGame.tab >= 2)
                {
                    cGame.tab = 0;
                }
            } else
            if(cGame.releasedKeys == 16 || cGame.releasedKeys == 8192)
            {
                // Confirm opens the chosen tab's list at its first item and first page, flags a
                // redraw, and sets the soft keys for item 0 using the list's affordability test.
                // Every path here returns before drawing this frame.
                cGame.cursor = 0;
                cGame.page = 0;
                cGame.redrawFlags |= 0x8;
                if(cGame.gold >= cGame.costs[cGame.tab][cGame.cursor] << 8)
                {
                    if(cGame17.isBlocked(cGame.tab, cGame.cursor) || cGame17.isUnlocked(cGame.tab, cGame.cursor))
                    {
                        cGame30.loadStringPair(38, -1);
                        return;
                    }
                    cGame30.loadStringPair(38, 44);
                } else
                {
                    cGame30.loadStringPair(38, -1);
                }
                return;
            } else
            if(cGame.releasedKeys == 16384)
            {
                // Back opens dialog text 49, and its answer is handled by the bonusTimer 2 branch
                // on later frames.
                cGame14.showTextBox(1, 49, 12, 2, -1, 1, null, -1);
                cGame.pendingUpdate = 1;
                cGame.bonusTimer = 2;
                cGame30.loadStringPair(-1, -1);
            }
        }
        if((cGame.redrawFlags & 0x8) != 0)
        {
            // The top box at y 34 shows frame 2 and resource 46; the bottom box at y 74 shows
            // frame 3 and resource 43.
            drawPanel(cGame.offscreen);
            cGame.offscreen.setColor(0xffe097);
            cGame.offscreen.fillRect(44, 34, 40, 32);
            cGame.offscreen.fillRect(44, 74, 40, 32);
            cGame.offscreen.setColor(0xffffff);
            cGame.offscreen.fillRect(46, 36, 36, 28);
            cGame.offscreen.fillRect(46, 76, 36, 28);
            cGame.sheets[20].drawFrame(cGame.offscreen, 2, 64, 45, 0, 0, 0);
            cGame.sheets[20].drawFrame(cGame.offscreen, 3, 64, 85, 0, 0, 0);
            cGame.font.colorIndex = 2;
            byte[] worldName = cGame32.getResource(46);
            cGame.font.drawText(cGame.offscreen, worldName, 64, 56, 17);
            byte[] shopName = cGame32.getResource(43);
            cGame.font.drawText(cGame.offscreen, shopName, 64, 96, 17);
            cGame.redrawFlags &= -9;
        }
        cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 0);
        if((cGame.frameCounter >> 1 & 1) != 0)
        {
            cGame.graphics.setColor(0xf06050);
            int rectY = 74;
            // Tab 1 highlights the top box and tab 0 the bottom box.
            if(cGame.tab == 1)
            {
                rectY = 34;
            }
            cGame.graphics.drawRect(44, rectY, 39, 31);
            cGame.graphics.drawRect(45, rectY + 1, 37, 29);
        }
        // Bits 4..7 of actionMenuParam pick the box in the same way as tab. The sprite goes at the
        // box's centre x of 64, 16 pixels below its top; for example, (64, 50) for tab 1.
        if(cGame.actionKind == 10 && cGame.actionMenuParam != -1)
        {
            int arrowY = 74;
            if((cGame.actionMenuParam >> 4 & 0xf) == 1)
            {
                arrowY = 34;
            }
            arrowY += 0x10;
            cGame.cursorSprite.x = 64 << 8;
            cGame.cursorSprite.y = arrowY << 8;
            cGame.cursorSprite.advance();
            cGame.cursorSprite.paint(cGame.graphics);
        }
    }// END updateWorldSelect()

    /**
     * Prepares the screen. The cost table is read from pack "/14" between openPack and closePack,
     * and a random greeting text numbered from 50 is shown. The view starts at tab 0 with cursor
     * -1 and a redraw pending.
     */
    static void enterLevelSelect()
    {
        cGame.cursorSprite.flags |= 0x40;
        cGame31.openPack("/14");
        cGame.costs = cGame10.readShortMatrix(1);
        cGame31.closePack();
        cGame.bonusTimer = 0;
        cGame14.showTextBox(0, 50 + cGame31.randomRange(0, 4), -1, 1, -1, 1, null, -1);
        cGame.redrawFlags |= 0x8;
        cGame.scriptPaused = false;
        cGame.cursor = -1;
        cGame.tab = 0;
        cGame6.runScript(4, 0);
    }

    /**
     * Drops the cost table, so the update methods and buyLevel must not run again until
     * enterLevelSelect reloads it.
     */
    static void unloadLevels()
    {
        cGame.costs = null;
        cGame11.resetGameState();
    }

    /**
     * Buys the item if gold still covers its cost, records the result for tab 1, runs script 24
     * and flags a redraw. With too little gold it does nothing.
     */
    static void buyLevel(int shopType, int item)
    {
        short cost = cGame.costs[shopType][item];
        if(cGame.gold >= cost << 8)
        {
            // scrollStep is the negated cost in 8.8 units plus 128, divided by 16, and fadeCounter
            // is set to 16 alongside it. For example, cost 50 gives (-12800 + 128) / 16 = -792.
            cGame.fadeCounter = 16;
            cGame.scrollStep = (-cost << 8) + 128;
            cGame.scrollStep /= 16;
            // A tab 0 purchase gets only the shared effects. On tab 1, item 0 writes 5 to
            // saveHeader[0], while item n writes 3 to saveHeader[n] and selects slot n.
            switch(shopType)
            {
            case 0:
                break;

            case 1:
                if(item == 0)
                {
                    cGame.saveHeader[0] = 5;
                } else
                {
                    cGame.saveHeader[1 + (item - 1)] = 3;
                    cGame.selectedSlot = (byte)item;
                }
                break;
            }
            cGame6.runScript(24, 0);
            cGame.redrawFlags |= 0x8;
        }
    }// END buyLevel()

    /**
     * Draws the shared backdrop onto g: frame 1 of sheet 20 at the origin and a two-pixel red
     * border. It adds a rounded title bar holding text resource 47, centred at (64, 8), and a red
     * bottom strip with a black box in its middle.
     */
    static void drawPanel(Graphics g)
    {
        cGame.sheets[20].drawFrame(g, 1, 0, 0, 0, 0, 0);
        g.setColor(0xf06050);
        g.drawRect(1, 10, 125, 116);
        g.drawRect(2, 11, 123, 114);
        g.fillRoundRect(10, 4, 108, 13, 5, 5);
        g.fillRect(0, 128, 128, 12);
        g.setColor(0);
        g.fillRect(46, 129, 36, 10);
        cGame.font.colorIndex = 1;
        cGame.font.drawText(g, cGame32.getResource(47), 64, 8, 3);
    }// END drawPanel()
}// END class cGame18
