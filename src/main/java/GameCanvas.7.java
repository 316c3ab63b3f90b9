/*
 * Runs a two-racer race mode over state kept in static fields that every method shares. setupRace
 * loads course data from pack "/15", sets the level from currentDay and creates the marker actors.
 * Each frame, updateRace calls handleRaceInput and then advanceRaceState, so a state set by input
 * is acted on in the same call, and paintRace draws whichever screen menuState names. Most screens
 * are drawn once into the off-screen gBuffer/imgBuffer pair while needRedraw is set, then copied
 * to the screen every frame. disposeRace drops the race arrays and actors, and checkAchievements
 * is a separate pass that raises at most one event message per call from the creature slots.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Per slot, a nonzero entry 0 marks the slot as owned; every loop here covers five slots,
     * which match the first five entries of creatures.
     */
    static byte[][] slotInfo = new byte[5][2];
    /**
     * Byte text drawn as each slot's label beside its icon in drawSlot.
     */
    static byte[][] slotNames = new byte[5][5];
    static int menuIndex;
    static int eventId;
    /**
     * Event states: 0 means not yet raised and 3 means shown; checkAchievements also reacts to
     * entry 6 when it is 2.
     */
    static byte[] eventFlags = new byte[7];
    static int cursorX;
    static int cursorY;
    static int scrollOffset;
    static int scrollLimit;
    static Creature activeCreature;
    static byte[] saveData;
    static int stageIndex;
    static Creature[] creatures = new Creature[10];
    static int screenId;
    static long lastTick;
    static int loadStep;
    static int loadCount;
    static BitmapFont[] fMap;
    static Image imgBuffer;
    static Graphics gBuffer;
    static int selectedItem;
    static int itemCount;
    static BitmapFont fontMenu;
    static int dialogType;
    static int dialogResult;
    static int dialogCursor;
    static int dialogItems;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static int textLine;
    static int textLines;
    static int textTop;
    static int scrollStep;
    static int animFrame;
    static int animTimer;
    static int flashTimer;
    static int currentDay;
    static int dayPhase;
    static short[] index;
    static Actor cursorSprite;
    static int money;
    static Actor playerActor;
    static short[][] spriteTable;
    static Graphics screenGraphics;
    static int frameCounter;
    static long frameDelta;
    private static long prevTime;
    static int keyCode;
    static int softKeyCode;
    static final int[] keyTable;
    static int difficulty;
    /**
     * Indexed by difficulty; state 109 sets it to 2 when playerTime <= rivalTime, otherwise to 1.
     */
    static byte[] difficultyResults;
    static int trackLength;
    static Actor cursorSprite2;
    static Actor winSprite;
    static int highlightIndex;
    static int lastSwitchTime;
    /**
     * Race state code; handleRaceInput and advanceRaceState move it through 100–110, 300–320 and
     * 530–531, and paintRace picks the screen from it.
     */
    static int menuState;
    static int selection;
    static int pickIndex;
    /**
     * Milliseconds summed from frameDelta in updateRace; setupCeremony resets it to 0.
     */
    static int elapsed;
    /**
     * Cleared to end the mode; updateRace returns it.
     */
    static boolean running;
    /**
     * Row 0 columns used: 1 is the level from currentDay, 2 the picked slot or -1, 3 a random
     * value kept different from column 2, and 4 and 5 the two race times. setupCeremony reads rows
     * up to 2.
     */
    static int[][] raceData;
    static int[][] resultTable;
    static byte[] messageText;
    static Actor[] racers;
    /**
     * When true, the next paint rebuilds the buffered screen; it is set whenever a key may have
     * changed what that screen shows.
     */
    static boolean needRedraw;
    /**
     * First slot row shown in the selection list; three rows fit.
     */
    static int listTop;
    static short[][] courseData;
    static int playerTime;
    static int rivalTime;
    static InputStream packStream;

    /**
     * Precondition: raceData, cursorSprite and fMap[6] already exist. menuState starts at 100 so
     * the first update saves progress and opens the story screen.
     */
    private static void setupRace() {
        menuState = 100;
        running = true;
        racers = new Actor[2];
        // The pack is opened before readShortMatrix and closed right after, so its stream stays
        // open only for this one read.
        loadAssetPath("/15");
        courseData = readShortMatrix(5);
        closePack();
        // Runs once, and only for row 0. Example: currentDay 65 gives level 1 and difficulty 1,
        // day 64 gives 0, and day 70 or later gives 2.
        for (int i1 = 0; i1 < 1; i1++) {
            // difficulty follows the current day
            if (currentDay == 64) {
                raceData[0][1] = 0;
            } else if (currentDay >= 70) {
                raceData[0][1] = 2;
            } else {
                raceData[0][1] = 1;
            }
            switch (raceData[0][1]) {
                case 0:
                    difficulty = 0;
                    break;
                case 1:
                    difficulty = 1;
                    break;
                case 2:
                    difficulty = 2;
                    break;
                default:
                    break;
            }
            // No car is picked yet; setupCeremony treats -1 as an empty pick and fills it
            // randomly.
            raceData[0][2] = -1;
        }
        // Both race times start at zero before the race fills them.
        raceData[0][4] = 0;
        raceData[0][5] = 0;
        // All three markers start with animation -1; paintSelection and setupCeremony give them
        // real animations later.
        cursorSprite.setAnimation(-1);
        cursorSprite2 = new Actor(fMap[6], 0, 0);
        cursorSprite2.setAnimation(-1);
        winSprite = new Actor(fMap[6], 0, 0);
        winSprite.setAnimation(-1);
        needRedraw = true;
    }

    private static void reshuffleCar() {
        // Redraws column 3 until it differs from the picked slot in column 2, so the two never
        // match on exit.
        do {
            raceData[0][3] = randomRange(0, 3);
        } while (raceData[0][3] == raceData[0][2]);
    }

    private static void disposeRace() {
        // Each row is nulled before its array, and the null checks let a later call skip arrays
        // that are already gone.
        if (courseData != null) {
            for (int i1 = 0; i1 < courseData.length; i1++) {
                courseData[i1] = null;
            }
            courseData = (short[][]) null;
        }
        if (resultTable != null) {
            for (int i1 = 0; i1 < resultTable.length; i1++) {
                resultTable[i1] = null;
            }
            resultTable = (int[][]) null;
        }
        if (racers != null) {
            for (int i1 = 0; i1 < racers.length; i1++) {
                racers[i1] = null;
            }
            racers = null;
        }
        cursorSprite2 = null;
        messageText = null;
        cursorSprite2 = null;
        winSprite = null;
        // This also clears messageText and calls releaseCommon.
        releaseRaceText();
    }

    private static boolean updateRace() {
        // elapsed grows on every update whatever the state; paintCeremony's two-second timers read
        // it.
        elapsed = (int) (elapsed + frameDelta);
        // Any accept or back key forces the buffered screen to be redrawn, since the handler below
        // may change what it shows.
        if (keyCode == 16 || softKeyCode == 8192 || softKeyCode == 16384) {
            needRedraw = true;
        }
        // Input is handled first, then the automatic steps, so a state set by input, such as 109
        // from the results screen, is processed in this same call.
        handleRaceInput();
        advanceRaceState();
        return running;
    }

    private static void paintRace() {
        // States with no case here (100, 105, 109, 300, 320, 530) last a single update and draw
        // only the soft key bar.
        switch (menuState) {
            case 101:
            case 108:
                paintStory();
                break;
            case 102:
                paintSelection(pickIndex);
                break;
            case 104:
                paintIntro(0);
                break;
            case 106:
                paintResults();
                break;
            case 107:
                paintInfo();
                break;
            case 110:
                paintOutcome();
                break;
            case 310:
                M();
                break;
            case 531:
                paintCeremony();
                break;
            default:
                break;
        }
        screenGraphics.setColor(7131896);
        // The race view in state 310 uses the full screen, so the bottom bar is not filled there.
        if (menuState != 310) {
            screenGraphics.fillRect(0, 118, 128, 20);
        }
        fontMenu.palette = 1;
        // soft key labels: left and right, -1 hides one
        int i1 = 32;
        int i2 = 31;
        // 32 and 31 are the default left and right labels. During the race, the left label is 35
        // unless screenId is 40 or 41, and the right is hidden; results and outcome hide the right
        // label, and state 108 hides both.
        if (menuState == 310) {
            if (screenId != 40 && screenId != 41) {
                i1 = 35;
            } else {
                i1 = -1;
            }
            i2 = -1;
        } else if (menuState != 110 && menuState != 106) {
            if (menuState == 108) {
                i1 = -1;
                i2 = -1;
            }
        } else {
            i2 = -1;
        }
        if (i1 > -1) {
            fontMenu.drawText(screenGraphics, getText(i1), 1, 127, 36);
        }
        if (i2 > -1) {
            // i2 only ever holds 31 or -1, so the fixed text id always matches it.
            fontMenu.drawText(screenGraphics, getText(31), 127, 127, 40);
        }
    }

    private static void handleRaceInput() {
        // Throughout, keyCode 16 or soft key 8192 acts as accept, and soft key 16384 acts as back.
        switch (menuState) {
            case 101:
                if (keyCode == 16 || softKeyCode == 8192) {
                    pickIndex = 0;
                    menuState = 107;
                }
                if (softKeyCode == 16384) {
                    // Opens a scrolled text dialog and presets dialogResult to 1; state 108 ends
                    // the mode only if the dialog has set it to 0.
                    startTextScroll(1, 36, 7, 2, -1, 1, null, -1);
                    dialogResult = 1;
                    menuState = 108;
                    return;
                }
                break;
            case 102:
                if (softKeyCode == 16384) {
                    if (pickIndex > 0) {
                        pickIndex--;
                    } else {
                        menuState = 107;
                    }
                    // Clears the pick of whichever racer is now current, so stepping back from
                    // racer 1 frees the first racer's slot again.
                    raceData[pickIndex][2] = -1;
                }
                if (keyCode == 16 || softKeyCode == 8192) {
                    // A pick is refused for an unowned slot, and for the second racer when it
                    // names the same slot as the first.
                    if (slotInfo[selection][0] == 0 || pickIndex == 1 && selection == raceData[0][2]) {
                        break;
                    }
                    raceData[pickIndex][2] = selection;
                    // Each racer gets an actor built from the fMap entry that spriteTable lists
                    // for the chosen slot.
                    racers[pickIndex] = new Actor(fMap[spriteTable[selection][0]], 0, 0);
                    racers[pickIndex].setAnimation(30);
                    menuState = 104;
                    // Column 3 is then redrawn so it differs from the slot just picked.
                    reshuffleCar();
                }
                if (keyCode == 1) {
                    selection--;
                    // Moving before the first entry wraps to the last one, 2, and listTop becomes
                    // 2 - 3 + 1 = 0 because all three rows fit.
                    if (selection < 0) {
                        selection = 2;
                        listTop = selection - 3 + 1;
                        needRedraw = true;
                    } else if (selection < listTop) {
                        listTop = selection;
                        needRedraw = true;
                    }
                }
                if (keyCode == 2) {
                    selection++;
                    // Moving past the last entry wraps to 0; otherwise listTop follows the
                    // selection once it leaves the three visible rows.
                    if (selection > 2) {
                        listTop = 0;
                        selection = 0;
                        needRedraw = true;
                        return;
                    }
                    if (selection >= listTop + 3) {
                        listTop++;
                        needRedraw = true;
                        return;
                    }
                }
                break;
            case 104:
                if (keyCode == 16 || softKeyCode == 8192) {
                    menuState = 300;
                }
                if (softKeyCode == 16384) {
                    menuState = 102;
                    return;
                }
                break;
            case 106:
                if (keyCode != 16 && softKeyCode != 8192) {
                    break;
                }
                // advanceRaceState handles state 109 in this same update.
                menuState = 109;
                saveProgress();
                return;
            case 107:
                if (keyCode == 16 || softKeyCode == 8192) {
                    selection = 0;
                    listTop = 0;
                    menuState = 102;
                }
                if (softKeyCode == 16384) {
                    menuState = 100;
                    return;
                }
                break;
            case 108:
                // Leaves the mode if the dialog set dialogResult to 0; otherwise returns to the
                // story screen.
                if (dialogResult == 0) {
                    running = false;
                }
                menuState = 101;
                return;
            case 110:
                if (keyCode != 16 && softKeyCode != 8192) {
                    break;
                }
                running = false;
                return;
            case 531:
                if (keyCode != 16 && softKeyCode != 8192) {
                    break;
                }
                running = false;
                break;
            default:
                break;
        }
    }

    private static void advanceRaceState() {
        // These states need no input, and each moves on within one update.
        switch (menuState) {
            case 100:
                saveProgress();
                menuState = 101;
                return;
            case 105:
                // The times are copied out of raceData so the result and outcome screens compare
                // fixed values.
                playerTime = raceData[0][4];
                rivalTime = raceData[0][5];
                menuState = 106;
                return;
            case 109:
                saveProgress();
                // A tie counts as playerTime <= rivalTime and gives result 2; otherwise the result
                // is 1 and grantItem(6, 1) is called.
                if (playerTime <= rivalTime) {
                    difficultyResults[difficulty] = 2;
                } else {
                    difficultyResults[difficulty] = 1;
                    grantItem(6, 1);
                }
                menuState = 110;
                return;
            case 300:
                pickIndex = 0;
                // pickIndex is reset before L(), and the race then runs in state 310.
                L();
                menuState = 310;
                return;
            case 310:
                // The race continues while stepRace returns true; false leads to 320, which calls
                // endRace(false), and then to 105, where the times are taken.
                if (!stepRace()) {
                    menuState = 320;
                    return;
                }
                break;
            case 320:
                endRace(false);
                menuState = 105;
                return;
            case 530:
                setupCeremony();
                menuState = 531;
                break;
            default:
                break;
        }
    }

    private static void paintIntro(int i1) {
        // The screen is rebuilt in the buffer only when needRedraw is set; the buffer is then
        // drawn every frame with anchor 0, the top-left.
        if (needRedraw) {
            drawIntroScreen(gBuffer, i1);
            needRedraw = false;
        }
        screenGraphics.drawImage(imgBuffer, 0, 0, 0);
    }

    private static void paintResults() {
        if (needRedraw) {
            drawResultScreen(gBuffer);
            needRedraw = false;
        }
        screenGraphics.drawImage(imgBuffer, 0, 0, 0);
    }

    private static void setupCeremony() {
        // Three racers; any row whose column 2 is still -1 gets a random slot from randomRange(0,
        // 9).
        racers = new Actor[3];
        for (int i1 = 0; i1 < racers.length; i1++) {
            if (raceData[i1][2] == -1) {
                raceData[i1][2] = randomRange(0, 9);
            }
            racers[i1] = new Actor(fMap[spriteTable[raceData[i1][2]][0]], 0, 0);
            racers[i1].setAnimation(9);
            // Positions carry 8 fraction bits, and the addition binds before the shift, so racers
            // stand at x 90, 120 and 150, and y is 46080 >> 8 = 180.
            racers[i1].x = 90 + 30 * i1 << 8;
            racers[i1].y = 46080;
        }
        highlightIndex = 0;
        // The marker animation and the message text are chosen by the same time comparison the
        // result screen uses.
        if (playerTime <= rivalTime) {
            cursorSprite2.setAnimation(12);
            messageText = getText(16);
        } else {
            cursorSprite2.setAnimation(14);
            messageText = getText(15);
        }
        // The two-second timers in paintCeremony count from here.
        elapsed = 0;
        lastSwitchTime = 0;
    }

    private static void paintCeremony() {
        // Each racer is drawn before its update, so the frame shown is the one from before it
        // advances.
        for (int i1 = 0; i1 < racers.length; i1++) {
            racers[i1].draw(screenGraphics);
            racers[i1].update();
        }
        // move the marker to a random racer every two seconds
        if (elapsed >= lastSwitchTime + 2000) {
            highlightIndex = randomRange(0, 3);
            lastSwitchTime = elapsed;
        }
        // highlightIndex also indexes racers, so it has to stay below racers.length, which is 3.
        placeMarker(cursorSprite2, highlightIndex, racers[highlightIndex].x, racers[highlightIndex].y, true, true);
        cursorSprite2.draw(screenGraphics);
        cursorSprite2.update();
        // After two seconds the prompt text 143 is drawn centred at x 64.
        if (elapsed >= 2000) {
            fontMenu.palette = 1;
            fontMenu.drawText(screenGraphics, getText(143), 64, 170, 3);
        }
    }

    private static void paintInfo() {
        if (needRedraw) {
            drawInfoScreen(gBuffer);
            needRedraw = false;
        }
        screenGraphics.drawImage(imgBuffer, 0, 0, 0);
    }

    /**
     * Sets lc to (a1, b1) in 8-bit fixed point, plus an offset that i1 picks from a five-entry
     * table; any other index gives no offset. z2 halves the horizontal offset, z1 applies it to
     * the right rather than the left, and the vertical offset always moves up. Example: i1 0 with
     * z1 and z2 true gives 21 / 2 = 10, so x grows by 10 << 8 = 2560 and y drops by 29 << 8 =
     * 7424.
     */
    private static void placeMarker(Actor lc, int i1, int a1, int b1, boolean z1, boolean z2) {
        int i2 = 0;
        int i3 = 0;
        switch (i1) {
            case 0:
                i2 = 21;
                i3 = 29;
                break;
            case 1:
                i2 = 18;
                i3 = 22;
                break;
            case 2:
                i2 = 22;
                i3 = 25;
                break;
            case 3:
                i2 = 15;
                i3 = 12;
                break;
            case 4:
                i2 = 17;
                i3 = 37;
                break;
            default:
                break;
        }
        if (z2) {
            i2 /= 2;
        }
        lc.x = a1;
        lc.y = b1;
        if (z1) {
            lc.x += i2 << 8;
        } else {
            lc.x -= i2 << 8;
        }
        lc.y -= i3 << 8;
    }

    private static void paintStory() {
        if (needRedraw) {
            drawStoryScreen(gBuffer);
            needRedraw = false;
        }
        screenGraphics.drawImage(imgBuffer, 0, 0, 0);
    }

    /**
     * Reuses drawStoryScreen, which in state 110 picks the outcome text instead of the story text.
     */
    private static void paintOutcome() {
        if (needRedraw) {
            drawStoryScreen(gBuffer);
            needRedraw = false;
        }
        screenGraphics.drawImage(imgBuffer, 0, 0, 0);
    }

    private static void paintSelection(int i1) {
        // Cursor x is (35 + i1 * 45 + 8) << 8 because addition binds before the shift; for i1 0
        // that is 43 << 8 = 11008, and y 31744 is 124 << 8.
        if (needRedraw) {
            drawSelectScreen(gBuffer);
            needRedraw = false;
            cursorSprite.setAnimation(0);
            cursorSprite.x = 35 + i1 * 45 + 8 << 8;
            cursorSprite.y = 31744;
        }
        screenGraphics.drawImage(imgBuffer, 0, 0, 0);
        if (menuState != 103) {
            // blinking frame around the selected slot
            if ((frameCounter & 1) == 0) {
                // Row y uses the same spacing as drawSelectScreen, 37 plus 27 per row, and the 16-
                // and 18-pixel rectangles frame the 16-pixel slot drawn at x 36.
                int i2 = 37 + (selection - listTop) * 27;
                screenGraphics.setColor(15775744);
                screenGraphics.drawRect(36, i2, 16, 16);
                screenGraphics.drawRect(35, i2 - 1, 18, 18);
            }
            cursorSprite.draw(screenGraphics);
            cursorSprite.update();
        }
    }

    /**
     * Draws a 10-pixel header with a white line at row 9 and a black line at row 10, and draws the
     * text at x 5.
     */
    private static void drawTitleBar(String s1) {
        screenGraphics.setColor(6864960);
        screenGraphics.fillRect(0, 0, 128, 10);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 10, 128, 1);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 9, 128, 1);
        fontMenu.palette = 1;
        fontMenu.drawString(screenGraphics, s1, 5, 0, 0);
    }

    /**
     * i1 and i2 are clamped to trackLength and scaled onto the 108-pixel track that starts at x
     * 10; trackLength must be nonzero. Example: trackLength 1000 and i2 500 put frame 20 at 10 +
     * 500 * 108 / 1000 = 64. Frame 19 for i1 is drawn last, so it covers frame 20 where the two
     * overlap.
     */
    private static void drawProgressBar(int i1, int i2) {
        screenGraphics.setColor(8897847);
        screenGraphics.fillRect(0, 108, 128, 20);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 108, 128, 1);
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 109, 128, 1);
        screenGraphics.setColor(16285880);
        screenGraphics.fillRect(10, 116, 108, 2);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(10, 116, 108, 2);
        fMap[17].bind(screenGraphics);
        int i3 = 10 + Math.min(i2, trackLength) * 108 / trackLength;
        fMap[17].drawFrame(screenGraphics, 20, i3, 116);
        int i4 = 10 + Math.min(i1, trackLength) * 108 / trackLength;
        fMap[17].drawFrame(screenGraphics, 19, i4, 116);
    }

    // formats milliseconds as m'ss''hh, capped at 9'99''99
    private static String formatTime(int i1, int i2) {
        // When i2 >= 0, the time in raceData[0][4] is added first; the callers here pass -1.
        // Example: 83456 gives 1 minute, 83 - 60 = 23 seconds and (83456 - 23000 - 60000) / 10 =
        // 45 hundredths, so "1'23''45". Ten minutes or more prints the cap.
        if (i2 >= 0) {
            i1 += raceData[0][4];
        }
        int i3 = i1 / 1000 / 60;
        int i4 = i1 / 1000 - i3 * 60;
        int i5 = (i1 - i4 * 1000 - i3 * 60 * 1000) / 10;
        if (i3 > 9) {
            i3 = 9;
            i4 = 99;
            i5 = 99;
        }
        // Seconds and hundredths are padded to two digits; minutes are not padded.
        String s1 = new StringBuffer().append("").append(i3).append("'").toString();
        String s2;
        if (i4 < 10) {
            s2 = new StringBuffer().append(s1).append("0").append(i4).toString();
        } else {
            s2 = new StringBuffer().append(s1).append("").append(i4).toString();
        }
        String s3 = new StringBuffer().append(s2).append("''").toString();
        String s4;
        if (i5 < 10) {
            s4 = new StringBuffer().append(s3).append("0").append(i5).toString();
        } else {
            s4 = new StringBuffer().append(s3).append("").append(i5).toString();
        }
        return s4;
    }

    /**
     * i3 is the filled width in pixels out of 40, drawn exactly as given.
     */
    private static void drawGauge(int i1, int i2, int i3) {
        screenGraphics.setColor(255);
        screenGraphics.fillRect(i1, i2, 40, 4);
        screenGraphics.setColor(65280);
        screenGraphics.fillRect(i1, i2, i3, 4);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(i1, i2, 40, 4);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(i1 - 1, i2 - 1, 42, 6);
    }

    private static void releaseRaceText() {
        messageText = null;
        releaseCommon();
    }

    /**
     * Fills the 128-by-128 area, draws the header band at rows 3 to 17 and, unless i1 is negative,
     * centres text i1 on it at y 9.
     */
    private static void drawBackground(Graphics graphics, int i1) {
        graphics.setColor(7131896);
        graphics.fillRect(0, 0, 128, 128);
        drawBand(graphics, 3, 15);
        if (i1 >= 0) {
            fontMenu.palette = 2;
            fontMenu.drawText(graphics, getText(i1), 64, 9, 3);
        }
    }

    /**
     * Three nested fills: black across the full height i2 from row i1, white inset by one row,
     * then the colour inset by two, which leaves one-pixel black and white edges at top and
     * bottom; with i2 below 5 no colour row remains.
     */
    private static void drawBand(Graphics graphics, int i1, int i2) {
        graphics.setColor(0);
        graphics.fillRect(0, i1, 128, i2);
        graphics.setColor(16777215);
        graphics.fillRect(0, i1 + 1, 128, i2 - 2);
        graphics.setColor(10545280);
        graphics.fillRect(0, i1 + 2, 128, i2 - 4);
    }

    /**
     * i1 and i2 are the top-left of the 16-pixel cell; after adding 8 they are its centre, where
     * icon frame i3 is drawn, and the label sits 26 pixels right of that centre. An i3 of -1 or an
     * unowned slot leaves the cell empty.
     */
    private static void drawSlot(Graphics graphics, int i1, int i2, int i3, boolean z1) {
        graphics.setColor(10545280);
        graphics.fillRect(i1, i2, 16, 16);
        i1 += 8;
        i2 += 8;
        if (i3 != -1 && slotInfo[i3][0] != 0) {
            fMap[8].drawFrameEx(graphics, i3, i1, i2, 0, 0, 0);
            if (z1) {
                fontMenu.palette = 0;
                fontMenu.drawText(graphics, slotNames[i3], i1 + 16 + 10, i2 - 3, 20);
            }
        }
    }

    // draws a panel on the given graphics by swapping the screen target
    private static void drawPanelOn(Graphics target, int i1, int i2, int i3, int i4) {
        // The previous target must be put back, because later paint code still draws through
        // screenGraphics.
        Graphics previous = screenGraphics;
        screenGraphics = target;
        drawPanel(i1, i2, i3, i4, 16777215);
        screenGraphics = previous;
    }

    private static void drawStoryScreen(Graphics graphics) {
        int i1;
        // The outcome uses two text ids per level: 135 + 2 * level for result 2 and 136 + 2 *
        // level otherwise, so level 1 gives 137 or 138. Other states use 132 + level.
        if (menuState == 110) {
            if (difficultyResults[difficulty] == 2) {
                i1 = 135 + (raceData[0][1] << 1);
            } else {
                i1 = 136 + (raceData[0][1] << 1);
            }
        } else {
            i1 = 132 + raceData[0][1];
        }
        drawBackground(graphics, 125);
        drawPanelOn(graphics, 5, 25, 118, 90);
        fontMenu.drawTextBox(graphics, getText(i1), 10, 30, 20, 108, 0, -1);
    }

    private static void drawInfoScreen(Graphics graphics) {
        // The header text is 158 + level, and the body text is 157.
        drawBackground(graphics, 158 + raceData[0][1]);
        drawPanelOn(graphics, 5, 25, 118, 90);
        fontMenu.palette = 2;
        fontMenu.drawTextBox(graphics, getText(157), 64, 30, 17, 108, 0, -1);
    }

    private static void drawSelectScreen(Graphics graphics) {
        drawBackground(graphics, -1);
        drawBand(graphics, 1, 22);
        fontMenu.palette = 2;
        // The header joins texts 126 and 130 with a space, converting them to a String and back to
        // bytes for drawTextBox.
        String s1 = new String(getText(126));
        String s2 = new StringBuffer().append(s1).append(" ").append(new String(getText(130))).toString();
        fontMenu.drawTextBox(graphics, s2.getBytes(), 64, 11, 3, 128, 0, -1);
        drawPanelOn(graphics, 5, 28, 118, 88);
        int row = listTop;
        int i1 = 37;
        // Draws at most three rows starting at listTop, and never past row 2, since there are
        // three slots here.
        for (; row < 3 && row < listTop + 3; row++) {
            drawSlot(graphics, 36, i1, row, true);
            i1 += 27;
        }
    }

    private static void drawIntroScreen(Graphics graphics, int i1) {
        drawBackground(graphics, 128);
        drawPanelOn(graphics, 5, 25, 118, 90);
        fontMenu.palette = 2;
        // i1 shifts all three text ids, 145, 147 and 150; paintIntro passes 0.
        fontMenu.drawTextBox(graphics, getText(145 + i1), 64, 26, 17, 110, 0, -1);
        fontMenu.drawText(graphics, getText(128), 64, 55, 17);
        fontMenu.palette = 0;
        fontMenu.drawTextBox(graphics, getText(147 + i1), 64, 65, 17, 110, 0, -1);
        fontMenu.palette = 2;
        fontMenu.drawText(graphics, getText(129), 64, 95, 17);
        fontMenu.palette = 0;
        fontMenu.drawTextBox(graphics, getText(150 + i1), 64, 105, 17, 110, 0, -1);
    }

    private static void drawResultScreen(Graphics graphics) {
        // The header is text 141 when playerTime <= rivalTime, otherwise 142. Each time is
        // right-aligned at x 108, and since formatTime gets -1 it shows the raw value.
        drawBackground(graphics, playerTime <= rivalTime ? 141 : 142);
        drawPanelOn(graphics, 5, 25, 118, 90);
        fontMenu.palette = 0;
        fontMenu.drawText(graphics, getText(163), 10, 31, 0);
        fontMenu.drawText(graphics, getText(130), 20, 41, 0);
        fontMenu.drawString(graphics, formatTime(raceData[0][4], -1), 108, 41, 24);
        fontMenu.palette = 2;
        fontMenu.drawText(graphics, getText(125), 10, 63, 0);
        fontMenu.drawText(graphics, getText(130), 20, 73, 0);
        fontMenu.drawString(graphics, formatTime(raceData[0][5], -1), 108, 73, 24);
    }

    private static void drawTiledStrip() {
        // Frame 3 is tiled at x 0, 44 and 88, covering the 128-pixel width.
        for (int i1 = 0; i1 < 132; i1 += 44) {
            fMap[17].drawFrameEx(gBuffer, 3, i1, 0, 0, 0, 0);
        }
    }

    private static void checkAchievements() {
        // Checks run in priority order and at most one message is raised per call; each one sets
        // its flag to 3 so it fires only once. The first two need day 60 or later and every owned
        // creature's stat 2 or stat 1 at 5500 or more.
        if (eventFlags[0] == 0 && currentDay >= 60 && allOwnedReach(2, 5500)) {
            showMessage(86, 92, 1, null, 0);
            eventId = 0;
            eventFlags[0] = 3;
            return;
        }
        if (eventFlags[1] == 0 && currentDay >= 60 && allOwnedReach(1, 5500)) {
            showMessage(86, 93, 1, null, 0);
            eventId = 1;
            eventFlags[1] = 3;
            return;
        }
        // Entry 6 is raised only after other code has set it to 2.
        if (eventFlags[6] == 2) {
            showMessage(91, 101, 1, null, 0);
            eventId = 6;
            eventFlags[6] = 3;
            return;
        }
        if (countOwned() == 5 && eventFlags[2] == 0) {
            int i1;
            // Counts leading creatures of rank 4; reaching 5 means all five owned slots have that
            // rank.
            for (i1 = 0; i1 < 5 && creatures[i1].getRank() == 4; i1++) {}
            if (i1 == 5) {
                showMessage(87, 94, 1, null, 0);
                eventId = 2;
                eventFlags[2] = 3;
            }
        }
    }

    // true when every owned slot has the given stat at or above the limit
    private static boolean allOwnedReach(int i1, int i2) {
        int i3;
        // Unowned slots are skipped, so with no owned slot the result is true; the loop stops at
        // the first owned creature below the limit.
        for (i3 = 0; i3 < 5 && (slotInfo[i3][0] == 0 || creatures[i3].stats[i1] >= i2); i3++) {}
        if (i3 == 5) {
            return true;
        }
        return false;
    }

    /**
     * Counts the slots whose slotInfo entry 0 is nonzero, giving 0 to 5.
     */
    private static int countOwned() {
        int i1 = 0;
        for (int i2 = 0; i2 < 5; i2++) {
            if (slotInfo[i2][0] != 0) {
                i1++;
            }
        }
        return i1;
    }
}
