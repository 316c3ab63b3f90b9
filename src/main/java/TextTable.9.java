/*
 * Runs the game's story pages, its dialog boxes (plain text, choice list and name entry) and the
 * pause menu with its confirmation screen, all drawn on a 176 by 220 canvas. Nearly all state is
 * static and shared. showStory and showDialog only store a request in these fields, and
 * updateStoryText, updateDialog and updatePauseMenu then read input and draw each frame. Opening a
 * box saves gameState in savedState and moves to a dialog state (37 or 42); closing it restores
 * savedState and fires an event through triggerEvent. A story page takes priority: updateDialog
 * handles a box only when updateStoryText reports that no story is showing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * The canvas keeps no per-instance state; every method below is static and works through the
 * fields declared here.
 */
public final class TextTable extends GameCanvas implements Runnable {
    public static int currentSlot;
    /**
     * Starts at -1, which the code uses as "nothing chosen".
     */
    public static int selectedIndex = -1;
    // Each of the 7 save slots takes 14 bytes: used flag, chosen value, then the name.
    static byte[] slotFlags = new byte[98];
    /**
     * Working copy of the name being typed, five bytes long, the same size as the name area copied
     * into a slot. A zero first byte makes showDialog reload the default name.
     */
    static byte[] nameBuffer = new byte[5];
    static byte[] saveBuffer;
    static byte[] resourceData;
    /**
     * Index into itemStates, or -1 for none; when the last story page is confirmed, the entry it
     * names is set to 4 and this is reset to -1.
     */
    static int pendingItem;
    static byte[] itemStates = new byte[24];
    static int counter;
    static int fontHeight;
    static int lineHeight;
    /**
     * Starts with every bit but the sign bit set. Bit 0x10 is cleared at the start of each menu or
     * dialog frame and set again when a menu action is taken or a box starts closing.
     */
    static int stateFlags = Integer.MAX_VALUE;
    static Animation dialogAnim;
    static Animation portraitAnim;
    static byte[] levelData;
    static boolean soundEnabled = true;
    static int[] waypoints = {22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512, 27648, 512,
            7680};
    static boolean scriptRunning;
    static int scriptIndex;
    static boolean paused;
    static boolean dialogBlocked;
    static Actor[] actors = new Actor[56];
    static int tickCount;
    static int gameState;
    static boolean dialogShown;
    static int returnState;
    static SpriteSet[] characterSprites;
    static int redrawCount;
    static int cursorPos;
    static int menuIndex;
    static int menuMode;
    static SpriteSet font;
    static int soundLevel;
    static Animation effectAnim;
    static Animation overlayAnim;
    static Actor focusActor;
    static int redrawFlags;
    static int offsetX;
    static int offsetY;
    static int targetX;
    /**
     * Counts down from 8 while a box opens; closing restarts it at 0, and once it falls below 0
     * updateDialog draws no box.
     */
    static int dialogStep;
    /**
     * 0 shows paged text, 1 shows a choice list, 8 shows name entry.
     */
    static int dialogType;
    /**
     * Selected row of a choice list; in name entry it is the character position under the caret.
     */
    static int choiceIndex;
    static int wrapWidth;
    static int savedState;
    /**
     * First wrapped line shown in a type 0 box.
     */
    static int textOffset;
    /**
     * Total wrapped lines of a type 0 text, or -1 so that the whole text is drawn at once.
     */
    static int textLength;
    static long dialogStartTime;
    static int textId;
    static byte[] dialogText;
    static int titleId;
    static int currentTextId;
    static int choiceCount;
    static SpriteSet portraitSprite;
    static int portraitFrame;
    static int dialogClosing;
    /**
     * Height of the box in pixels, never less than 52.
     */
    static int dialogHeight;
    static int cursorX;
    static int choiceOffsetY;
    /**
     * Frames left before a pending box appears; -1 means it is already showing.
     */
    static int dialogDelay;
    /**
     * Story pages or dialog texts still to show; each confirmed page lowers it, and the box closes
     * when it reaches zero or below.
     */
    static int pageCount;
    static int lastTextId;
    /**
     * Caret x for name entry; a value of 0 or below makes updateDialog recompute it.
     */
    static int caretX;
    static int eventId;
    static int lockLevel;
    static int scrollValue;
    static Actor targetActor;
    /**
     * 1 while a request waits out its delay and 2 once it is on screen; non-choice boxes blink
     * only in phase 2.
     */
    static int dialogPhase;
    static int bonusValue;
    static int[] counters;
    static int[] scores;
    static boolean needsSave;
    static int controlMode;
    static int chosenValue;
    static int savedMode;
    static int lastChoice;
    static short[] shortTable;
    static int[][] tileGrid;
    static int cooldown;
    static Graphics graphics;
    /**
     * An entry is negative while its key is pressed; writing 0 consumes a press so it is not
     * handled again.
     */
    static byte[] keys;
    static int frameCount;
    static final int[] menuTextIds;
    static int textColor;
    static int choiceValue;
    static boolean globalChoice;
    static boolean slotChoice;
    static byte regionIndex;
    static int[][] slotInfo;
    static boolean fireConfirms;
    static boolean doneSelected;
    static int currentTrack;
    private static Player[] players;

    /**
     * Runs one frame of the pause menu (states 38 and 43) or of its two-row confirmation screen
     * (39 and 44), only once the cooldown has expired or no pages are left. Input is read first
     * and picks nextState, then the panel is drawn and flushed, and only after that is the state
     * switched. As a result, the frame that makes a choice still shows the old screen.
     */
    private static void updatePauseMenu() {
        if ((cooldown < 0 || pageCount <= 0) && (gameState == 38 || gameState == 39 || gameState == 43 || gameState == 44)) {
            // The confirmation screen always has two rows; the main menu has one row per entry of
            // menuTextIds.
            int itemCount = gameState != 38 && gameState != 43 ? 2 : menuTextIds.length;
            int nextState = -2;
            int input = readMenuInput(itemCount);
            if (gameState == 38 || gameState == 43) {
                // In state 38, row 1 is hidden, so input is read again until the index leaves that
                // row; state 43 shows every row.
                while (menuIndex == 1 && gameState != 43) {
                    input = readMenuInput(itemCount);
                }
            }
            stateFlags &= ~0x10;
            int leftPressed = keys[3] < 0 ? 1 : 0;
            int rightPressed = keys[4] < 0 ? 1 : 0;
            // This branch handles every non-main-menu frame, as well as main-menu frames with no
            // input and no left or right press (which then do nothing). The else branch runs
            // main-menu actions.
            if (gameState != 38 && gameState != 43 || input == 0 && leftPressed == 0 && rightPressed == 0) {
                if ((gameState == 39 || gameState == 44) && input != 0) {
                    // A negative input means back, and each confirmation state sits one above its
                    // menu state, so 39 returns to 38 and 44 to 43.
                    if (input < 0) {
                        nextState = gameState - 1;
                    } else {
                        switch (menuIndex) {
                            case 0:
                                if (gameState == 44) {
                                    nextState = 43;
                                    break;
                                }
                                nextState = 38;
                                break;
                            case 1:
                                // menuMode records which menu row opened the confirmation. Mode 1
                                // leaves for state 32 immediately and parks controlMode in
                                // savedMode, setting controlMode to 0.
                                if (menuMode == 1) {
                                    if (returnState == 67) {
                                        leaveSubState();
                                    }
                                    exitToMainMenu();
                                    savedMode = controlMode;
                                    controlMode = 0;
                                    gameState = 32;
                                    return;
                                }
                                // Mode 2 leads to state 5 and keeps the current controlMode in
                                // savedMode; every other mode leads to state 51.
                                if ((nextState = menuMode == 2 ? 5 : 51) != 51 && nextState == 5) {
                                    savedMode = controlMode;
                                }
                                if (returnState == 67) {
                                    leaveSubState();
                                    exitToMainMenu();
                                    gameState = 32;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } else {
                resetInput();
                // Going back from the main menu acts like picking row 0, so it resumes the game.
                if (input < 0) {
                    menuIndex = 0;
                }
                switch (menuIndex) {
                    case 0:
                        if (input != 0) {
                            // Rows 1, 2 and 5 do not act directly; they store their row number in
                            // menuMode and open the confirmation screen in the matching pair
                            // state.
                            stateFlags |= 0x10;
                            resumeGame(false);
                            return;
                        }
                        break;
                    case 1:
                        if (input != 0) {
                            menuMode = 1;
                            if (gameState == 43) {
                                nextState = 44;
                            } else {
                                nextState = 39;
                            }
                            stateFlags |= 0x10;
                        }
                        break;
                    case 2:
                        if (input != 0) {
                            menuMode = 2;
                            if (gameState == 43) {
                                nextState = 44;
                            } else {
                                nextState = 39;
                            }
                            stateFlags |= 0x10;
                        }
                        break;
                    case 3:
                        {
                            // Left turns sound off (0) and right sets level 2. The current track
                            // is restarted only when the level really changed, so holding a key
                            // does not restart it every frame.
                            int previousLevel = soundLevel;
                            if (leftPressed != 0) {
                                soundLevel = 0;
                            } else if (rightPressed != 0) {
                                soundLevel = 2;
                            }
                            applySoundSetting();
                            if (previousLevel != soundLevel) {
                                playTrack(currentTrack, false);
                            }
                            break;
                        }
                    case 4:
                        if (input != 0) {
                            if (gameState == 43) {
                                nextState = 64;
                                break;
                            }
                            nextState = 62;
                        }
                        break;
                    case 5:
                        if (input != 0) {
                            menuMode = 5;
                            if (gameState == 43) {
                                nextState = 44;
                            } else {
                                nextState = 39;
                            }
                            stateFlags |= 0x10;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Centres the panel around y = 110. For example, with fontHeight 10 and six rows,
            // rowHeight is 12, panelHeight is 82, panelY is 69 and the first row sits at 73.
            int rowHeight = fontHeight + 2;
            int panelHeight = itemCount * rowHeight + 10;
            int panelY;
            int firstRowY = (panelY = 110 - (panelHeight >> 1)) + 4;
            graphics.setClip(0, 0, 176, 220);
            font.color = 3;
            if (gameState != 38 && gameState != 43) {
                if (gameState == 39 || gameState == 44) {
                    // The confirmation panel has a fixed top of 83 and enough height for a title
                    // plus its two rows.
                    drawPanel(22, 83, 132, (itemCount + 1) * rowHeight + 24, 16777215);
                    int rowY = 93;
                    font.drawText(graphics, text(13), 88, 93, 17);
                    rowY += 8;
                    for (int row = 0; row < itemCount; row++) {
                        rowY += rowHeight;
                        if (row == menuIndex) {
                            drawHighlight(22, rowY - 1, 132, 12);
                            font.color = 1;
                        } else {
                            font.color = 3;
                        }
                        // Row 0 shows text 15 and row 1 shows text 14, so the label order is the
                        // reverse of the text ids.
                        font.drawText(graphics, text(14 + (1 - row)), 88, rowY, 17);
                    }
                }
            } else {
                int skipped = 0;
                if (gameState != 43) {
                    // State 38 skips row 1, so the panel is sized for one row fewer and centred
                    // again; skipped then shifts each later row up one slot.
                    panelHeight = (itemCount - 1) * rowHeight + 10;
                    firstRowY = (panelY = 110 - (panelHeight >> 1)) + 4;
                }
                drawPanel(22, panelY, 132, panelHeight, 16777215);
                for (int row = 0; row < itemCount; row++) {
                    if (row == 1 && gameState != 43) {
                        skipped = 1;
                    } else {
                        if (row == menuIndex) {
                            drawHighlight(22, firstRowY + (row - skipped) * rowHeight - 1, 132, 12);
                        }
                        byte[] valueLabel = null;
                        if (row == 3) {
                            // The sound row draws its current value right-aligned at x = 134, next
                            // to its label at x = 42.
                            valueLabel = optionLabel(soundLevel > 0 ? 14 : 15, soundLevel > 0, soundLevel < 1);
                        }
                        if (row == menuIndex) {
                            font.color = 1;
                        } else {
                            font.color = 3;
                        }
                        int rowY = firstRowY + (row - skipped) * rowHeight;
                        if (valueLabel != null) {
                            font.drawText(graphics, valueLabel, 134, rowY, 24);
                        }
                        font.drawText(graphics, text(menuTextIds[row]), 42, rowY, 20);
                    }
                }
            }
            flushScreen();
            if (nextState != -2) {
                gameState = nextState;
                // On entering a confirmation, row 0 is selected and all seven low redraw bits are
                // set so the whole screen is repainted.
                if (nextState == 39 || nextState == 44) {
                    menuIndex = 0;
                    redrawFlags |= 0x7f;
                    return;
                }
                if (nextState == 38 || nextState == 43) {
                    // On returning to the main menu, the cursor goes back to the row that opened
                    // the confirmation, because menuMode holds that row number.
                    menuIndex = menuMode;
                    return;
                }
                // States 62 and 64 keep dialogShown as it is; every other new state clears it.
                if (nextState != 64 && nextState != 62) {
                    dialogShown = false;
                }
            }
        }
    }

    /**
     * Records endTextId as lastTextId, so that updateStoryText ends the sequence once that text is
     * confirmed. It also stores the caret and text colour, and when animate is set, restarts actor
     * 26's first animation as a loop and sends it event 2.
     */
    private static void startScene(int endTextId, int caret, int x, int y, int z, int color, boolean animate) {
        playSound(1, 30, 1, 100, 0);
        lastTextId = endTextId;
        caretX = caret;
        textColor = color;
        if (animate) {
            actors[26].anims[0].looping = true;
            actors[26].setState(0, 0);
            sendActorEvent(2, actors[26], 0, 0, 0);
        }
    }

    /**
     * Restarts the actor in slot 31 and sends it event 2, returning false when that slot is empty.
     */
    private static boolean startGuide() {
        Actor guide;
        if ((guide = actors[31]) == null) {
            return false;
        }
        guide.setState(0, 0);
        sendActorEvent(2, guide, 0, 0, 0);
        return true;
    }

    /**
     * Moves the actor in slot 31 to state (0, 2) when present; an empty slot is ignored.
     */
    private static void stopGuide() {
        Actor guide;
        if ((guide = actors[31]) != null) {
            guide.setState(0, 2);
        }
    }

    /**
     * Maps a character slot 0 to 6 to the animation used for its portrait; any other value gives
     * animation 0.
     */
    private static int portraitFrameFor(int character) {
        switch (character) {
            case 0:
                return 60;
            case 1:
                return 55;
            case 2:
                return 53;
            case 3:
                return 73;
            case 4:
                return 95;
            case 5:
                return 55;
            case 6:
                return 89;
            default:
                return 0;
        }
    }

    /**
     * Queues a story page sequence that shows text ids firstText, firstText + 1 and so on, one per
     * page, for pages pages. A title of -1 selects the untitled layout, which uses dialog
     * animation 1 and puts actor 26 into state (0, -1).
     */
    static final void showStory(int title, int firstText, int pages, SpriteSet portrait, int frame) {
        titleId = title;
        currentTextId = firstText;
        pageCount = pages;
        portraitSprite = portrait;
        portraitFrame = frame;
        dialogPhase = 1;
        textId = currentTextId;
        dialogText = text(currentTextId);
        wrapWidth = 113;
        if (title == -1) {
            actors[26].setState(0, -1);
        }
        if (title != -1) {
            dialogAnim.setAnimation(0);
            dialogAnim.looping = false;
            dialogAnim.flags |= 0x40;
        } else {
            dialogAnim.setAnimation(1);
            dialogAnim.looping = false;
            dialogAnim.flags |= 0x40;
        }
        // A dialog state is never saved as the return state, so a page opened from another dialog
        // still returns to the state from before the first one.
        if (gameState != 37 && gameState != 42) {
            savedState = gameState;
        }
        // With no portrait given, the scan starts at the slot picked by randomRange(0,
        // partySize()) and moves forward to the first slot that is marked used and has an actor.
        // If no slot up to 6 qualifies, no portrait is set.
        if (portraitSprite == null || portraitFrame == -1) {
            int slot;
            for (slot = randomRange(0, partySize()); slot < 7 && (slotFlags[slot * 14 + 0 + 0] == 0 || actors[slot] == null); slot++) {}
            if (slot < 7) {
                portraitSprite = characterSprites[0 + slot];
                portraitFrame = portraitFrameFor(slot);
            }
        }
        if (portraitSprite != null && portraitFrame != -1) {
            portraitAnim.sprites = portraitSprite;
            portraitAnim.setAnimation(portraitFrame);
        }
        playSound(1, 7, 1, 100, 0);
    }

    /**
     * True only outside states 38 and 39 while the story animation holds an animation;
     * updateStoryText sets animIndex to -1 when the last page closes.
     */
    private static boolean isDialogActive() {
        if (gameState != 38 && gameState != 39) {
            if (dialogAnim != null && dialogAnim.animIndex != -1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws and advances the active story page and returns true whenever a story is active, which
     * stops updateDialog from also drawing a box that frame.
     */
    private static boolean updateStoryText() {
        if (!isDialogActive()) {
            return false;
        }
        // menuOpen is 1 in the pause and confirmation states, and in state 40 unless eventId is
        // 49; the delay does not run down while it is set.
        int menuOpen = gameState != 38 && gameState != 39 && gameState != 43 && gameState != 44 && (gameState != 40 || eventId == 49) ? 0 : 1;
        // While the delay runs nothing is drawn. When it reaches -1, phase 1 becomes 2 and the
        // page appears from the next frame.
        if (dialogDelay >= 0) {
            if (menuOpen == 0 && !paused) {
                dialogDelay--;
            }
            if (dialogDelay == -1 && dialogPhase == 1) {
                dialogPhase = 2;
            }
            return true;
        }
        if (gameState != 61) {
            gameState = 37;
        }
        dialogShown = true;
        font.color = 3;
        // Text 258 takes the hero's and the companion's names as its two arguments.
        if (textId == 258) {
            SpriteSet.setArgument(nameOf(Actor.heroId), 0);
            SpriteSet.setArgument(nameOf(Actor.companionId), 1);
        }
        if (titleId == -1) {
            // A textColor of -1 means the default colour 3.
            if (textColor == -1) {
                font.color = 3;
            } else {
                font.color = textColor;
            }
            dialogAnim.draw(graphics);
            dialogAnim.update();
            font.drawText(graphics, dialogText, 88, 108, 3, wrapWidth, 0, -1);
        } else {
            dialogAnim.draw(graphics);
            dialogAnim.update();
            font.drawText(graphics, text(titleId), 88, 55, 3);
            font.drawText(graphics, dialogText, 32, 70, 20, wrapWidth, 0, -1);
        }
        if (titleId != -1) {
            drawContinueIcon(65, 165);
        }
        // A press counts only after the page animation has finished, so the opening animation
        // cannot be skipped.
        if (dialogAnim.finished && isConfirmPressed()) {
            if (--pageCount <= 0) {
                dialogAnim.animIndex = -1;
                restoreAfterDialog();
                gameState = savedState;
                dialogShown = false;
                // An item waiting on this page is marked with state 4. Items 20 to 22 also fire
                // the event numbered 1 + controlMode.
                if (pendingItem > -1) {
                    int item = pendingItem;
                    itemStates[pendingItem] = 4;
                    pendingItem = -1;
                    if (item >= 20 && item <= 22) {
                        triggerEvent(1 + controlMode, 0);
                    }
                } else if (lastTextId == currentTextId) {
                    finishSequence();
                    actors[26].setState(0, -1);
                    triggerEvent(27, 0);
                } else {
                    triggerEvent(14, 0);
                }
            } else {
                currentTextId++;
                textId = currentTextId;
                dialogText = text(currentTextId);
            }
            // Event 36 adds event 4 after every confirmed page, not only the last.
            if (eventId == 36) {
                triggerEvent(4, 0);
            }
        }
        return true;
    }

    /**
     * Queues a box of the given type, showing text and, for choice lists, the choices firstChoice
     * to firstChoice + choices - 1. The request is dropped while a story page is active, and while
     * actor 26 plays animation 0 unless type is 0.
     */
    static final void showDialog(int type, int text, int firstChoice, int choices, int delay, int pages, SpriteSet portrait, int frame) {
        if (!isDialogActive() && (actors[26] == null || actors[26].anims[0].animIndex != 0 || type == 0)) {
            dialogStep = 8;
            dialogClosing = 0;
            dialogType = type;
            dialogDelay = delay;
            pageCount = pages;
            portraitSprite = portrait;
            portraitFrame = frame;
            dialogStartTime = System.currentTimeMillis();
            currentTextId = firstChoice;
            choiceCount = choices;
            textId = text;
            dialogText = text(text);
            titleId = text;
            wrapWidth = 131;
            // Text is wrapped at 131 pixels, and dialogHeightFor turns the line count into the
            // base box height.
            int lineTotal = font.lineCount(dialogText, 0, dialogText.length, wrapWidth);
            int height = dialogHeightFor(dialogType, lineTotal);
            if (dialogType == 1) {
                // A choice list adds two lines of space plus one line per choice after the first.
                // With 3 choices that is 2 + 2 = 4 extra lines.
                height += lineHeight << 1;
                for (int choice = 0; choice < choices; choice++) {
                    if (choice + 1 < choices) {
                        height += lineHeight;
                    }
                }
            }
            textOffset = 0;
            textLength = -1;
            if (dialogType == 1) {
                int maxWidth = -1;
                for (int choice = 0; choice < choices; choice++) {
                    int width;
                    if ((width = font.textWidth(text(firstChoice + choice))) >= maxWidth) {
                        maxWidth = width;
                    }
                }
                // Places the cursor 15 pixels left of the widest choice. Choices are centred at 88
                // and the box starts at x = 15, so a widest width of 40 gives cursorX 38, a cursor
                // at x = 53 and that choice starting at 68.
                cursorX = 73 - (maxWidth >> 1) - 15;
                // The choice rows take the bottom of the box, one font line each.
                choiceOffsetY = height - choices * font.lineHeights[0] + 0;
                choiceIndex = 0;
            } else if (dialogType == 8) {
                resetNameEntry();
                portraitAnim.sprites = characterSprites[0 + currentSlot];
                portraitAnim.setAnimation(portraitFrameFor(currentSlot));
                // An empty or all-blank name is replaced with the default name text; that text
                // must fit in the five-byte buffer for the copy to succeed.
                if (nameBuffer[0] == 0 || new String(nameBuffer).trim().length() == 0) {
                    for (int index = 0; index < nameBuffer.length; index++) {
                        nameBuffer[index] = 0;
                    }
                    byte[] defaultName;
                    System.arraycopy(defaultName = text(currentTextId), 0, nameBuffer, 0, defaultName.length);
                }
                resetCursor(0);
                choiceIndex = 0;
                choiceOffsetY = height;
                caretX = -1;
                // Name entry adds four lines for the name, caret and button, plus the portrait's
                // height, taken from its bounds and shifted right by 8.
                int textHeight = height + (lineHeight << 2);
                int[] bounds = new int[4];
                portraitAnim.sprites.getBounds(bounds, 2, 0, 0, 0, 0, 0, 0, false);
                height = textHeight + (bounds[3] - bounds[1] >> 8);
            } else {
                // Only type 0 pages through its lines; the other types keep textLength at -1.
                textLength = lineTotal;
            }
            if (height > 52) {
                dialogHeight = height;
            } else {
                dialogHeight = 52;
            }
            // With no delay, the box shows at once. The state only changes when nothing holds the
            // lock: lockLevel 0, not state 58, 61 or 40, and no script running.
            if (dialogDelay == -1) {
                if (dialogPhase == 1) {
                    dialogPhase = 2;
                }
                if (lockLevel == 0 && gameState != 58 && gameState != 61 && gameState != 40 && !scriptRunning) {
                    if (gameState != 37 && gameState != 42) {
                        savedState = gameState;
                    }
                    // States 67, 47, 42, 43 and 44 move to dialog state 42 instead of 37.
                    if (gameState != 67 && gameState != 47 && gameState != 42 && gameState != 43 && gameState != 44) {
                        gameState = 37;
                    } else {
                        gameState = 42;
                    }
                    dialogShown = true;
                }
            }
        }
    }

    /**
     * Starts the closing phase from step 0; updateDialog drops the step below 0 on the next
     * unpaused frame and then finishes the close. All seven low redraw bits are set so the screen
     * behind is repainted.
     */
    private static void beginCloseDialog() {
        stateFlags |= 0x10;
        dialogStep = 0;
        dialogClosing = 1;
        redrawFlags |= 0x7f;
    }

    /**
     * Draws the queued box each frame, handles its input and finishes it once it has closed.
     * Nothing runs in states 62 and 63, while a story page is showing, while dialogBlocked is set,
     * when no box is queued, or while actor 26 plays animation 0.
     */
    private static void updateDialog() {
        if (gameState != 62 && gameState != 63) {
            SpriteSet.resetArguments();
            if (!updateStoryText() && !dialogBlocked && dialogStep >= 0 && (actors[26] == null || actors[26].anims[0].animIndex != 0)) {
                int menuOpen = gameState != 38 && gameState != 39 && gameState != 43 && gameState != 44 && (gameState != 40 || eventId == 49) ? 0 : 1;
                if (dialogDelay >= 0) {
                    if (menuOpen == 0 && !paused) {
                        dialogDelay--;
                    }
                    // When the delay expires this does the same state change as an immediate
                    // showDialog; states 61 and 40 keep their state but still mark the dialog as
                    // shown.
                    if (dialogDelay == -1) {
                        if (dialogPhase == 1) {
                            dialogPhase = 2;
                        }
                        if (gameState != 37 && gameState != 42) {
                            savedState = gameState;
                        }
                        if (gameState != 61 && gameState != 40) {
                            if (gameState != 67 && gameState != 47 && gameState != 42 && gameState != 44) {
                                gameState = 37;
                            } else {
                                gameState = 42;
                            }
                        }
                        dialogShown = true;
                    }
                    return;
                }
                graphics.setClip(0, 0, 176, 220);
                int step;
                if (dialogClosing == 0) {
                    // While opening, step rises from 0 to 8; input is only accepted once it
                    // reaches 8, that is, when dialogStep has counted down to 0.
                    step = 8 - dialogStep;
                } else {
                    step = dialogStep;
                }
                stateFlags &= ~0x10;
                int boxY = 108 - (dialogHeight >> 1);
                int boxColor = 16777215;
                // Bit 1 of frameCount makes the box colour alternate every two frames while it
                // waits for the player.
                if (dialogType != 1 && dialogPhase == 2 && (frameCount & 2) == 0) {
                    boxColor = 16645041;
                }
                drawPanel(15, boxY, 147, dialogHeight, boxColor);
                int textY = boxY + (dialogHeight >> 1);
                int anchor = 3;
                // Choice lists and name entry draw their text from the top of the box, 2 pixels
                // down; type 0 text is centred in the box.
                if (dialogType == 8 || dialogType == 1) {
                    anchor = 17;
                    textY = 108 - (dialogHeight >> 1) + 2;
                }
                font.color = 3;
                int lineY = textY + 0;
                int linesPerPage = textLength;
                if (textLength >= 0) {
                    if (textOffset + 4 == textLength) {
                        linesPerPage = 4;
                    } else {
                        linesPerPage = 3;
                    }
                }
                // Some texts take arguments: 188 takes three names (a slot's own name when its
                // slotInfo entry is -1); 419 and 448 take the text for choiceValue; 159 takes the
                // region's text; 429 to 431 and 448 take the current slot's name.
                if (textId == 188) {
                    for (int slot = 0; slot < 3; slot++) {
                        if (slotInfo[slot][2] == -1) {
                            SpriteSet.setArgument(nameOf(slot), slot);
                        } else {
                            SpriteSet.setArgument(nameOf(slotInfo[slot][2]), slot);
                        }
                    }
                } else if (textId == 419) {
                    SpriteSet.setArgumentText(415 + choiceValue, 0);
                } else if (textId != 429 && textId != 430 && textId != 431) {
                    if (textId == 159) {
                        SpriteSet.setArgumentText(68 + regionIndex, 0);
                    } else if (textId == 448) {
                        SpriteSet.setArgument(nameOf(currentSlot), 0);
                        SpriteSet.setArgumentText(415 + choiceValue, 1);
                    }
                } else {
                    SpriteSet.setArgument(nameOf(currentSlot), 0);
                }
                font.drawText(graphics, dialogText, 88, lineY, anchor, wrapWidth, textOffset, linesPerPage);
                // Arguments are cleared right after drawing so they cannot leak into other texts.
                SpriteSet.clearArguments();
                if (dialogType == 1) {
                    if (gameState != 38 && gameState != 39 && step >= 8) {
                        // In control modes 4 and 5 only the fire key (keys[5]) confirms; otherwise
                        // isConfirmPressed decides.
                        int useFireKey = controlMode != 5 && controlMode != 4 ? 0 : 1;
                        if (keys[1] < 0) {
                            // Up and down wrap around, so up from row 0 selects the last choice.
                            choiceIndex = choiceIndex == 0 ? choiceCount - 1 : choiceIndex - 1;
                        } else if (keys[2] < 0) {
                            choiceIndex = choiceIndex == choiceCount - 1 ? 0 : choiceIndex + 1;
                        } else if (useFireKey != 0 && keys[5] < 0 || isConfirmPressed() && useFireKey == 0) {
                            pageCount--;
                            beginCloseDialog();
                            // Row 0 accepts. A global choice stores choiceValue as chosenValue and
                            // writes it into byte 1 of every used slot; a slot choice writes it
                            // only for currentSlot. applySlotChoice runs whatever row was picked.
                            if (globalChoice) {
                                if (choiceIndex == 0) {
                                    triggerEvent(23, 0);
                                    chosenValue = choiceValue;
                                    needsSave = true;
                                    for (int slot = 0; slot < 7; slot++) {
                                        if (slotFlags[slot * 14 + 0 + 0] != 0) {
                                            slotFlags[slot * 14 + 0 + 1] = (byte) chosenValue;
                                        }
                                    }
                                }
                                globalChoice = false;
                            }
                            if (slotChoice) {
                                if (choiceIndex == 0) {
                                    slotFlags[currentSlot * 14 + 0 + 1] = (byte) choiceValue;
                                }
                                applySlotChoice();
                                slotChoice = false;
                            }
                            if (gameState == 61 && choiceIndex == 0) {
                                applyOption();
                            }
                        }
                    }
                    // The cursor bobs right by 0 to 3 pixels over each 8-frame cycle and stays
                    // level with the selected row.
                    int cursorLeft = 15 + cursorX;
                    int listY = 108 - (dialogHeight >> 1) + choiceOffsetY;
                    int spacing = lineHeight;
                    for (int choice = 0; choice < choiceCount; choice++) {
                        font.drawText(graphics, text(currentTextId + choice), 88, listY + choice * spacing, 3);
                    }
                    font.drawChar(graphics, '>', cursorLeft + ((frameCount & 7) >> 1), listY + choiceIndex * spacing, 6);
                } else if (dialogType == 8) {
                    int nameSaved = 0;
                    boolean nameValid = isNameValid();
                    if (menuOpen == 0) {
                        // The name is accepted by fire with Done selected, by keys[15], or by fire
                        // when fireConfirms is false, but only 1.5 seconds after opening and only
                        // when isNameValid passes.
                        if ((keys[5] < 0 && doneSelected || keys[15] < 0 || keys[5] < 0 && !fireConfirms)
                                && System.currentTimeMillis() - dialogStartTime > 1500L && nameValid) {
                            trimName(nameBuffer);
                            // The trimmed name fills the slot bytes from offset 2. Its first byte
                            // is then cleared so the next entry starts from the default again, and
                            // the fire key is consumed.
                            System.arraycopy(nameBuffer, 0, slotFlags, currentSlot * 14 + 2, nameBuffer.length);
                            nameBuffer[0] = 0;
                            redrawFlags |= 0x7f;
                            keys[5] = 0;
                            pageCount--;
                            if (pageCount <= 0) {
                                beginCloseDialog();
                                dialogStep = 0;
                                // The slot is marked used only when the last page is confirmed;
                                // nameSaved then makes this frame draw the stored name instead of
                                // the cleared buffer.
                                slotFlags[currentSlot * 14 + 0 + 0] = 1;
                                triggerEvent(14, 0);
                                nameSaved = 1;
                            }
                        } else {
                            editName(nameBuffer);
                        }
                    }
                    // Sums the advance of each character before choiceIndex plus half the width of
                    // the character at choiceIndex, so the caret sits over the middle of that
                    // character. The sum is measured from the left edge of the name, centred at
                    // 88. Bytes below 32 add nothing.
                    if (caretX <= 0) {
                        int nameWidth = font.textWidth(nameBuffer);
                        int offset = 0;
                        for (int index = 0; index <= choiceIndex; index++) {
                            byte ch;
                            if ((ch = nameBuffer[index]) > 32) {
                                if (index == choiceIndex) {
                                    offset += font.charWidth(ch) >> 1;
                                } else {
                                    offset += font.charWidth(ch) + font.glyphMetrics[(font.glyphFrames[font.glyphIndex(ch)] << 2) + 1] + font.glyphMetrics[1];
                                }
                            } else if (ch == 32) {
                                if (index == choiceIndex) {
                                    offset += (font.glyphWidths[0] & 0xff) >> 1;
                                } else {
                                    offset += (font.glyphWidths[0] & 0xff) + font.glyphMetrics[1] - 1;
                                }
                            }
                        }
                        caretX = 88 - (nameWidth >> 1) + offset;
                    }
                    // The Done button sits 21 pixels above the box bottom, the name one and a half
                    // lines above the button, and the continue icon one more line above the name.
                    int buttonY = boxY + dialogHeight - 16 - 5;
                    drawNameButton(66, buttonY, text(49), doneSelected, nameValid);
                    int nameY = buttonY - (lineHeight * 3 >> 1);
                    if (nameSaved != 0) {
                        drawName(graphics, nameOf(currentSlot), 88, nameY);
                    } else {
                        drawName(graphics, nameBuffer, 88, nameY);
                    }
                    drawContinueIcon(88, nameY - lineHeight);
                } else if (dialogType == 0) {
                    // The back and more arrows appear only after the 1.5-second guard, the same
                    // one that gates confirming.
                    if (textOffset > 0 && System.currentTimeMillis() - dialogStartTime > 1500L) {
                        font.drawChar(graphics, '<', 20 - ((frameCount & 7) >> 1), boxY + dialogHeight - 1, 36);
                    }
                    if ((pageCount > 1 || textOffset + linesPerPage < textLength) && System.currentTimeMillis() - dialogStartTime > 1500L) {
                        font.drawChar(graphics, '>', 149 + ((frameCount & 7) >> 1), boxY + dialogHeight - 1, 40);
                    }
                    if (step >= 8 && menuOpen == 0) {
                        if (keys[1] >= 0 && keys[3] >= 0) {
                            if (isConfirmPressed() && System.currentTimeMillis() - dialogStartTime > 1500L) {
                                textOffset += linesPerPage;
                                if (textOffset >= textLength) {
                                    pageCount--;
                                    // The portrait belongs only to the first text, so it is
                                    // dropped once that text has been read.
                                    portraitSprite = null;
                                    portraitFrame = -1;
                                    if (pageCount <= 0) {
                                        beginCloseDialog();
                                    } else {
                                        titleId++;
                                        textId = titleId;
                                        dialogText = text(titleId);
                                        int lines = font.lineCount(dialogText, 0, dialogText.length, wrapWidth);
                                        int height;
                                        // The box only grows for a longer next text and never
                                        // shrinks, so it keeps its place on screen.
                                        if ((height = dialogHeightFor(dialogType, lines)) > dialogHeight) {
                                            dialogHeight = height;
                                        }
                                        textOffset = 0;
                                        textLength = lines;
                                    }
                                }
                            }
                        } else {
                            textOffset -= 3;
                            if (textOffset < 0) {
                                textOffset = 0;
                            }
                        }
                    }
                }
                // The step only changes while no menu is open, so pausing freezes the open or
                // close animation.
                if (dialogClosing == 0 && dialogStep > 0 || dialogClosing == 1 && dialogStep >= 0) {
                    if (menuOpen == 0) {
                        dialogStep--;
                    }
                    if (dialogClosing == 1 && dialogStep < 0 && dialogType != 0 && chosenValue != -1) {
                        needsSave = true;
                    }
                    if (dialogStep < 0) {
                        // A closed name entry box chains straight into a plain message picked by
                        // randomRange(314, 320) instead of returning to the game.
                        if (dialogType == 8) {
                            showDialog(0, randomRange(314, 320), -1, 0, 1, 1, null, -1);
                            return;
                        }
                        if (scrollValue < 0) {
                            scrollValue = -scrollValue;
                        }
                        restoreAfterDialog();
                        // If none of the bits in 0x380 is set, the three lowest redraw bits are
                        // set so the area behind the box is repainted.
                        if ((redrawFlags & 0x380) == 0) {
                            redrawFlags |= 7;
                        }
                        // Closing allows a lock level up to 2, unlike opening, which needs level
                        // 0; states 58 and 61 and a running script keep their state.
                        if (lockLevel < 3 && gameState != 58 && gameState != 61 && !scriptRunning) {
                            gameState = savedState;
                            dialogShown = false;
                        }
                        triggerEvent(14, 0);
                    }
                }
            }
        }
    }
}
