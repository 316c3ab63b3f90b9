/*
 * Draws the screens of a contest between two sides of three units each on a 176x220 canvas: an
 * intro, a status and selection screen, the running units, a result table, and closing screens.
 * Every screen tiles background sprite 51 in 32-pixel rows, draws numbered texts from loadText
 * through the shared BitmapFont, and labels the soft keys with drawPrompt. The methods share
 * static state: graphics as the draw target, elapsedTime as the clock, and cutoff and
 * lastBlinkTime as blink timers. Comparing scoreA with scoreB picks the winning side's texts and
 * effects. initUnits must run before drawUnits, drawStatusScreen or drawSelectors, because they
 * index the turtles array it fills.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class TextTable
extends GameCanvas
implements Runnable {

    public static int selectedIndex = -1;
    /**
     * Fourteen bytes per unit slot; drawUnitList treats byte n*14 being zero as an empty slot for
     * kind n, so 98 bytes covers seven slots.
     */
    static byte[] slotFlags = new byte[98];
    static byte[] auxBytes;
    static byte[] buffer;
    static int auxValue;
    static BitmapFont[] sprites;
    static int auxCount;
    static Image backgroundImage;
    static Graphics screenGraphics;
    /**
     * While true, the next drawStatusScreen call re-renders the static layer into the cached image
     * and then clears this flag; anything that changes that layer must set it again.
     */
    static boolean redraw2 = true;
    static BitmapFont font;
    /**
     * drawVictoryScreen shows its soft-key prompt only once this reaches zero or below.
     */
    static int cooldown;
    static Sprite bgSprite;
    static int auxInt0;
    static int auxInt1;
    static int auxInt2;
    static int auxInt3;
    static int auxInt4;
    static int auxInt5;
    static int auxInt6;
    static int auxInt7;
    /**
     * One row per unit kind: column 0 picks the sprite sheet in sprites, and columns 7, 5 and 2
     * feed the three stat bars in drawUnitList.
     */
    static short[][] unitStats;
    static byte[][][] frameTable;
    static short[] infoTable;
    static int[][] pathTable;
    static Graphics graphics;
    static int lastPickTime;
    static int activeUnit;
    static Sprite flash;
    static Sprite rightWidget;
    static int pendingInput;
    static int cursorColumn;
    static int elapsedTime;
    /**
     * One row per team position: column 1 offsets several text ids, columns 2 and 3 hold side A's
     * and side B's unit kind (-1 means not chosen yet), and columns 4 and 5 hold the two sides'
     * times for that position.
     */
    static int[][] choiceTable;
    static byte[] backgroundBytes;
    /**
     * Start of the current blink period, shared by drawResultScreen and drawPrompt; both count 250
     * elapsedTime units per period, visible for the first 100.
     */
    static int cutoff;
    static Sprite[] turtles;
    static Sprite menuCursor;
    static Sprite cursorActor;
    static boolean blinkOn;
    static int lastBlinkTime;
    static int leftIndex;
    static int rightIndex;
    /**
     * Values shown on side A's transition rows, between the first and second and the second and
     * third unit; randomBonus fills the same rows for side B.
     */
    static int[] finishTimes;
    static int[] randomBonus;
    /**
     * Whenever scoreA <= scoreB, a tie included, side A gets the winner's title, the blinking
     * total and the particles.
     */
    static int scoreA;
    static int scoreB;
    static InputStream dataStream;

    private static void drawResultScreen() {
        int n;
        // n takes 0, 32, ... 192, since 224 exceeds 220, so seven tiles cover the screen height.
        for (n = 0; n <= 220; n += 32) {
            TextTable.sprites[51].drawFrame(graphics, 0, 0, n, 0, 0, 0);
        }
        TextTable.sprites[51].drawFrame(graphics, 2, 88, 110, 0, 0, 0);
        font.currentPalette = 14;
        if (scoreA <= scoreB) {
            font.drawText(graphics, TextTable.loadText(370), 88, 8, 17);
        } else {
            font.drawText(graphics, TextTable.loadText(371), 88, 8, 17);
        }
        font.currentPalette = 0;
        // Row pitch: with heights[14] = 10 the rows fall at y = 30, 45, 60 ... and the total sits
        // at 30 + 6*15 = 120.
        int n2 = font.heights[14] + 5;
        // Side A's block starts at y 30 and side B's at 120; rows 1, 3 and 5 are the units, rows 2
        // and 4 the transitions between them, and row 6 the total.
        font.drawText(graphics, TextTable.loadText(406), 5, 30 + n2 * 0, 20);
        font.drawText(graphics, TextTable.loadText(358), 15, 30 + n2 * 1, 20);
        font.drawText(graphics, TextTable.loadText(404), 15, 30 + (n2 << 1), 20);
        font.drawText(graphics, TextTable.loadText(359), 15, 30 + n2 * 3, 20);
        font.drawText(graphics, TextTable.loadText(404), 15, 30 + (n2 << 2), 20);
        font.drawText(graphics, TextTable.loadText(360), 15, 30 + n2 * 5, 20);
        font.drawText(graphics, TextTable.loadText(405), 15, 30 + n2 * 6, 20);
        // the winner's total blinks
        if (scoreA <= scoreB) {
            // Blink: with cutoff 1000 the total shows until 1099, is hidden from 1100 to 1249, and
            // reappears at 1250, when the period restarts.
            if (elapsedTime >= cutoff + 250) {
                font.drawString(graphics, TextTable.formatTime(scoreA, -1), 161, 30 + n2 * 6, 24);
                cutoff = elapsedTime;
            } else if (elapsedTime < cutoff + 100) {
                font.drawString(graphics, TextTable.formatTime(scoreA, -1), 161, 30 + n2 * 6, 24);
            }
        } else {
            font.drawString(graphics, TextTable.formatTime(scoreA, -1), 161, 30 + n2 * 6, 24);
        }
        TextTable.sprites[66].currentPalette = 0;
        // Sprite 66 frame is the unit kind; palette 0 colours side A's icons and palette 1 side
        // B's.
        TextTable.sprites[66].drawFrame(graphics, choiceTable[0][2], 88, 30 + n2 * 1 + 5, 0, 0, 0);
        // Affinity between neighbouring units picks the transition icon: below -43 gives frame 29,
        // -43 to 41 gives frame 4, and 42 or more gives frame 36; side B's transitions always use
        // frame 36.
        if (Unit.affinity(choiceTable[0][2], choiceTable[1][2]) < -43) {
            TextTable.sprites[37].drawFrame(graphics, 29, 98, 30 + (n2 << 1) + 10, 0, 0, 0);
        } else if (Unit.affinity(choiceTable[0][2], choiceTable[1][2]) < 42) {
            TextTable.sprites[37].drawFrame(graphics, 4, 98, 30 + (n2 << 1) + 10, 0, 0, 0);
        } else {
            TextTable.sprites[37].drawFrame(graphics, 36, 98, 30 + (n2 << 1) + 10, 0, 0, 0);
        }
        TextTable.sprites[66].drawFrame(graphics, choiceTable[1][2], 88, 30 + n2 * 3 + 5, 0, 0, 0);
        if (Unit.affinity(choiceTable[1][2], choiceTable[2][2]) < -43) {
            TextTable.sprites[37].drawFrame(graphics, 29, 98, 30 + (n2 << 2) + 10, 0, 0, 0);
        } else if (Unit.affinity(choiceTable[1][2], choiceTable[2][2]) < 42) {
            TextTable.sprites[37].drawFrame(graphics, 4, 98, 30 + (n2 << 2) + 10, 0, 0, 0);
        } else {
            TextTable.sprites[37].drawFrame(graphics, 36, 98, 30 + (n2 << 2) + 10, 0, 0, 0);
        }
        TextTable.sprites[66].drawFrame(graphics, choiceTable[2][2], 88, 30 + n2 * 5 + 5, 0, 0, 0);
        // Times are right-aligned at x 161; anchor 24 matches Graphics.RIGHT | Graphics.TOP.
        font.drawString(graphics, TextTable.formatTime(choiceTable[0][4], -1), 161, 30 + n2 * 1, 24);
        font.drawString(graphics, TextTable.formatTime(finishTimes[0], -1), 161, 30 + (n2 << 1), 24);
        font.drawString(graphics, TextTable.formatTime(choiceTable[1][4], -1), 161, 30 + n2 * 3, 24);
        font.drawString(graphics, TextTable.formatTime(finishTimes[1], -1), 161, 30 + (n2 << 2), 24);
        font.drawString(graphics, TextTable.formatTime(choiceTable[2][4], -1), 161, 30 + n2 * 5, 24);
        font.currentPalette = 5;
        font.drawText(graphics, TextTable.loadText(353), 5, 120 + n2 * 0, 20);
        font.drawText(graphics, TextTable.loadText(358), 15, 120 + n2 * 1, 20);
        font.drawText(graphics, TextTable.loadText(404), 15, 120 + (n2 << 1), 20);
        font.drawText(graphics, TextTable.loadText(359), 15, 120 + n2 * 3, 20);
        font.drawText(graphics, TextTable.loadText(404), 15, 120 + (n2 << 2), 20);
        font.drawText(graphics, TextTable.loadText(360), 15, 120 + n2 * 5, 20);
        font.drawText(graphics, TextTable.loadText(405), 15, 120 + n2 * 6, 20);
        if (scoreA > scoreB) {
            if (elapsedTime >= cutoff + 250) {
                font.drawString(graphics, TextTable.formatTime(scoreB, -1), 161, 120 + n2 * 6, 24);
                cutoff = elapsedTime;
            } else if (elapsedTime < cutoff + 100) {
                font.drawString(graphics, TextTable.formatTime(scoreB, -1), 161, 120 + n2 * 6, 24);
            }
        } else {
            font.drawString(graphics, TextTable.formatTime(scoreB, -1), 161, 120 + n2 * 6, 24);
        }
        TextTable.sprites[66].currentPalette = 1;
        TextTable.sprites[66].drawFrame(graphics, choiceTable[0][3], 88, 120 + n2 * 1 + 5, 0, 0, 0);
        TextTable.sprites[37].drawFrame(graphics, 36, 98, 120 + (n2 << 1) + 10, 0, 0, 0);
        TextTable.sprites[66].drawFrame(graphics, choiceTable[1][3], 88, 120 + n2 * 3 + 5, 0, 0, 0);
        TextTable.sprites[37].drawFrame(graphics, 36, 98, 120 + (n2 << 2) + 10, 0, 0, 0);
        TextTable.sprites[66].drawFrame(graphics, choiceTable[2][3], 88, 120 + n2 * 5 + 5, 0, 0, 0);
        font.drawString(graphics, TextTable.formatTime(choiceTable[0][5], -1), 161, 120 + n2 * 1, 24);
        font.drawString(graphics, TextTable.formatTime(randomBonus[0], -1), 161, 120 + (n2 << 1), 24);
        font.drawString(graphics, TextTable.formatTime(choiceTable[1][5], -1), 161, 120 + n2 * 3, 24);
        font.drawString(graphics, TextTable.formatTime(randomBonus[1], -1), 161, 120 + (n2 << 2), 24);
        font.drawString(graphics, TextTable.formatTime(choiceTable[2][5], -1), 161, 120 + n2 * 5, 24);
        // Only the left soft key is labelled; -1 leaves the right one blank.
        TextTable.drawPrompt(14, 49, -1, false, false);
    }

    private static void initUnits() {
        int n = 0;
        turtles = new Sprite[3];
        for (n = 0; n < turtles.length; ++n) {
            // A position left at -1 gets a random unit kind, so every later unitStats and sprites
            // lookup has a real index.
            if (choiceTable[n][2] == -1) {
                choiceTable[n][2] = TextTable.pickRandom(0, 7);
            }
            turtles[n] = new Sprite(sprites[TextTable.unitStats[choiceTable[n][2]][0]], 0, 0);
            turtles[n].setSequence(9);
            // The shift binds after the addition, so the units stand at x 60, 90 and 120 pixels in
            // 8.8 fixed point; 30720 is 120 << 8.
            turtles[n].x = 60 + 30 * n << 8;
            turtles[n].y = 30720;
        }
        activeUnit = 0;
        // The winning side decides both the flash animation and the banner text that drawUnits
        // shows.
        if (scoreA <= scoreB) {
            flash.setSequence(12);
            backgroundBytes = TextTable.loadText(29);
        } else {
            flash.setSequence(14);
            backgroundBytes = TextTable.loadText(28);
        }
        // Resets the clock so drawUnits' 2000-unit delays count from this point.
        elapsedTime = 0;
        lastPickTime = 0;
    }

    private static void drawUnits() {
        int n;
        for (n = 0; n < turtles.length; ++n) {
            turtles[n].paint(graphics);
            turtles[n].advance();
        }
        // Every 2000 units the flash moves to another randomly chosen unit.
        if (elapsedTime >= lastPickTime + 2000) {
            activeUnit = TextTable.pickRandom(0, 3);
            lastPickTime = elapsedTime;
        }
        // activeUnit doubles as the kind that positionActor uses for its offsets; the flash goes
        // to the right of the unit with half that width.
        TextTable.positionActor(flash, activeUnit, turtles[activeUnit].x, turtles[activeUnit].y, true, true);
        flash.paint(graphics);
        flash.advance();
        TextTable.sprites[60].drawText(graphics, backgroundBytes, 88, 40, 3);
        // The text in 372 appears only after 2000 units have passed since initUnits.
        if (elapsedTime >= 2000) {
            font.currentPalette = 1;
            font.drawText(graphics, TextTable.loadText(372), 88, 170, 3);
        }
        if (scoreA <= scoreB) {
            TextTable.drawParticles(graphics);
        }
    }

    private static void drawIntroScreen() {
        int n = 0;
        for (n = 0; n <= 220; n += 32) {
            TextTable.sprites[51].drawFrame(graphics, 0, 0, n, 0, 0, 0);
        }
        TextTable.sprites[51].drawFrame(graphics, 2, 88, 110, 0, 0, 0);
        font.currentPalette = 14;
        // The title id is 401 plus column 1 of the first team row, so each value there has its own
        // title.
        font.drawText(graphics, TextTable.loadText(401 + choiceTable[0][1]), 88, 7, 17);
        font.currentPalette = 0;
        // Wraps the body text to the 176-pixel screen width, centred on x 88.
        font.drawWrappedText(graphics, TextTable.loadText(400), 88, 54, 17, 176, 0, -1);
        TextTable.drawPrompt(14, 49, 48, false, false);
    }

    /** Places the sprite beside the given point, offset by a per-kind width and height in 8.8 fixed point. */
    private static void positionActor(Sprite sprite, int n, int n2, int n3, boolean bl, boolean bl2) {
        int n4 = 0;
        int n5 = 0;
        // Kinds 0 to 6 have their own width and height; any other value leaves both zero, and the
        // sprite lands exactly on the point.
        switch (n) {
            case 0: {
                n4 = 21;
                n5 = 29;
                break;
            }
            case 1: {
                n4 = 18;
                n5 = 22;
                break;
            }
            case 2: {
                n4 = 12;
                n5 = 12;
                break;
            }
            case 3: {
                n4 = 22;
                n5 = 25;
                break;
            }
            case 4: {
                n4 = 15;
                n5 = 12;
                break;
            }
            case 5: {
                n4 = 17;
                n5 = 37;
                break;
            }
            case 6: {
                n4 = 15;
                n5 = 14;
            }
        }
        // Integer halving: kind 0's width 21 becomes 10.
        if (bl2) {
            n4 /= 2;
        }
        sprite.x = n2;
        sprite.y = n3;
        // Example: kind 1 at x 90 << 8, with bl and bl2 set, gets x (90 + 9) << 8 and y lowered by
        // 22 << 8, so the sprite sits up and to the right.
        if (bl) {
            sprite.x += n4 << 8;
        } else {
            sprite.x -= n4 << 8;
        }
        sprite.y -= n5 << 8;
    }

    private static void drawVictoryScreen() {
        int n = 0;
        for (n = 0; n <= 220; n += 32) {
            TextTable.sprites[51].drawFrame(graphics, 0, 0, n, 0, 0, 0);
        }
        // Frame 13 is drawn under frame 2, which the other screens draw alone.
        TextTable.sprites[51].drawFrame(graphics, 13, 88, 110, 0, 0, 0);
        TextTable.sprites[51].drawFrame(graphics, 2, 88, 110, 0, 0, 0);
        menuCursor.paint(graphics);
        menuCursor.advance();
        TextTable.drawMenuColumn(6, 115, 65, true);
        font.currentPalette = 14;
        font.drawText(graphics, TextTable.loadText(353), 88, 12, 3);
        font.currentPalette = 0;
        // The body text id is 361 plus column 1 of the first team row.
        font.drawWrappedText(graphics, TextTable.loadText(361 + choiceTable[0][1]), 88, 161, 3, 140, 0, -1);
        if (cooldown <= 0) {
            TextTable.drawPrompt(14, 49, 48, false, false);
        }
    }

    private static void drawDefeatScreen() {
        int n = 0;
        for (n = 0; n <= 220; n += 32) {
            TextTable.sprites[51].drawFrame(graphics, 0, 0, n, 0, 0, 0);
        }
        TextTable.sprites[51].drawFrame(graphics, 13, 88, 110, 0, 0, 0);
        TextTable.sprites[51].drawFrame(graphics, 2, 88, 110, 0, 0, 0);
        menuCursor.paint(graphics);
        menuCursor.advance();
        TextTable.drawMenuColumn(6, 115, 65, true);
        font.currentPalette = 14;
        font.drawText(graphics, TextTable.loadText(353), 88, 12, 3);
        // Two texts per column 1 value k: the even id 364 + 2k when side A wins or ties, the odd
        // id 365 + 2k otherwise; k = 1 gives 366 or 367.
        byte[] text = scoreA <= scoreB ? TextTable.loadText(364 + (choiceTable[0][1] << 1)) : TextTable.loadText(365 + (choiceTable[0][1] << 1));
        font.currentPalette = 0;
        font.drawWrappedText(graphics, text, 88, 161, 3, 140, 0, -1);
        TextTable.drawPrompt(14, 49, -1, false, false);
    }

    private static void drawStatusScreen(int n) {
        int n2;
        int n3;
        if (redraw2) {
            // render the static part once into the off-screen image
            Graphics savedGraphics = graphics;
            graphics = screenGraphics;
            for (n3 = 0; n3 <= 220; n3 += 32) {
                TextTable.sprites[51].drawFrame(graphics, 0, 0, n3, 0, 0, 0);
            }
            TextTable.sprites[51].drawFrame(graphics, 2, 88, 110, 0, 0, 0);
            TextTable.sprites[51].drawFrame(graphics, 3, 88, 110, 0, 0, 0);
            TextTable.sprites[51].drawFrame(graphics, 12, 88, 110, 0, 0, 0);
            TextTable.drawMenuColumn(4, 30, 90, false);
            font.currentPalette = 14;
            try {
                String string;
                // In mode 102 the title joins text 354, a space and the name 358 + n; otherwise it
                // is text 355. A failure while building it leaves the title undrawn.
                if (pendingInput == 102) {
                    String prefix = new String(TextTable.loadText(354), "UTF-8");
                    string = new StringBuffer().append(prefix).append(" ").append(new String(TextTable.loadText(358 + n), "UTF-8")).toString();
                } else {
                    string = new String(TextTable.loadText(355), "UTF-8");
                }
                font.drawText(graphics, string.getBytes("UTF-8"), 88, 12, 3);
            }
            catch (Exception exception) {}
            font.currentPalette = 15;
            for (n2 = 0; n2 < choiceTable.length; ++n2) {
                // Column x is 30 + 35k + 7(k + 1) + 7k with k = n2 % 3, giving 37, 86 and 135;
                // names after the first move 4 pixels right.
                n3 = 30 + 35 * (n2 % 3) + 7 * (n2 % 3 + 1) + 7 * (n2 % 3);
                font.drawText(graphics, TextTable.loadText(358 + n2), n3 + (n2 != 0 ? 4 : 0), 155, 17);
            }
            // A column marker is drawn only when n > 0: mode 102 marks column n - 1, mode 103
            // always column 2, any other mode column 0.
            if (n > 0) {
                n2 = 0;
                if (pendingInput == 102) {
                    n2 = n - 1;
                } else if (pendingInput == 103) {
                    n2 = 2;
                }
                // The marker's column x is 43, 105 or 167 for k = 0, 1 or 2.
                n3 = 36 + 48 * (n2 % 3) + 7 * (n2 % 3 + 1) + 7 * (n2 % 3);
                cursorActor.x = n3 - 20 << 8;
                cursorActor.y = 51200;
                graphics.setClip(n3 - 19, 254, 44, 59);
                cursorActor.paint(graphics);
                cursorActor.advance();
                // Restores the full-screen clip so later drawing is not cut to the marker's
                // window.
                graphics.setClip(0, 0, 176, 220);
            }
            graphics = savedGraphics;
            redraw2 = false;
        }
        // From here on everything is drawn every frame over the cached static layer.
        graphics.drawImage(backgroundImage, 0, 0, 20);
        TextTable.drawUnitList();
        if (pendingInput == 102 && elapsedTime >= lastBlinkTime + 250) {
            lastBlinkTime = elapsedTime;
            graphics.setColor(16235008);
            // Six lines widening by one pixel each side form an upward triangle with its tip at
            // (88, 30) and a downward one with its tip at (88, 144).
            for (n2 = 0; n2 < 6; ++n2) {
                graphics.drawLine(88 - n2, 30 + n2, 88 + n2, 30 + n2);
                graphics.drawLine(88 - n2, 144 - n2, 88 + n2, 144 - n2);
            }
        }
        // While bgSprite plays a sequence, the left label 49 blinks; otherwise the left key shows
        // label 50 steadily.
        if (TextTable.bgSprite.seq != -1) {
            TextTable.drawPrompt(14, 49, 48, true, false);
        } else {
            TextTable.drawPrompt(14, 50, 48, false, false);
        }
        if (TextTable.bgSprite.seq != -1) {
            TextTable.bgSprite.paint(graphics);
            TextTable.bgSprite.advance();
        }
        // Each team position uses the same column x as above: an unchosen position shows
        // placeholder frame 7, and a chosen one moves its unit to y 182 << 8, so turtles needs an
        // entry for every chosen row.
        for (n2 = 0; n2 < choiceTable.length; ++n2) {
            n3 = 30 + 35 * (n2 % 3) + 7 * (n2 % 3 + 1) + 7 * (n2 % 3);
            if (choiceTable[n2][2] == -1) {
                TextTable.sprites[66].drawFrame(graphics, 7, n3, 181, 0, 0, 0);
                continue;
            }
            turtles[n2].x = n3 << 8;
            turtles[n2].y = 46592;
            turtles[n2].paint(graphics);
            turtles[n2].advance();
            cursorActor.x = n3 - 20 << 8;
            cursorActor.y = 35840;
            graphics.setClip(n3 - 14, 171, 21, 25);
            cursorActor.paint(graphics);
            cursorActor.advance();
            graphics.setClip(0, 0, 176, 220);
        }
    }

    private static void drawUnitList() {
        int n;
        int n2;
        // Walks every unit kind but draws at most three rows; n2 is the row's place on screen.
        for (n = 0; n < TextTable.unitStats.length; ++n) {
            font.currentPalette = 0;
            n2 = n;
            // only three rows are visible; scroll so the cursor row stays on screen
            if (cursorColumn > 2) {
                if (n < cursorColumn - 2) continue;
                n2 = n - (cursorColumn - 2);
            }
            if (n > cursorColumn - 2 + 2 && n > 2) continue;
            // The row y simplifies to 49 + 33 * n2, giving 49, 82 and 115.
            int rowY = 41 + 17 * n2 + 8 * (n2 + 1) + 8 * n2;
            TextTable.sprites[51].drawFrame(graphics, 9, 27, rowY - 1, 0, 0, 0);
            // In mode 102 the row under the cursor blinks: it is lit for 100 units of every 250,
            // together with the up and down arrows.
            if (pendingInput == 102 && n == cursorColumn) {
                if (elapsedTime >= lastBlinkTime + 250) {
                    blinkOn = true;
                    lastBlinkTime = elapsedTime;
                } else if (elapsedTime >= lastBlinkTime + 100) {
                    blinkOn = false;
                }
                if (blinkOn) {
                    TextTable.sprites[51].drawFrame(graphics, 4, 27, rowY - 1, 0, 0, 0);
                    graphics.setColor(16235008);
                    for (int i = 0; i < 6; ++i) {
                        graphics.drawLine(88 - i, 30 + i, 88 + i, 30 + i);
                        graphics.drawLine(88 - i, 144 - i, 88 + i, 144 - i);
                    }
                }
            }
            // A zero flag for this kind shows the placeholder frame and skips the name and stat
            // bars.
            if (TextTable.slotFlags[n * 14 + 0 + 0] == 0) {
                TextTable.sprites[66].drawFrame(graphics, 7, 27, rowY - 2, 0, 0, 0);
                continue;
            }
            TextTable.sprites[66].drawFrame(graphics, n, 27, rowY - 2, 0, 0, 0);
            font.currentPalette = 0;
            font.drawText(graphics, TextTable.readRecord(n), 27, rowY + 10, 17);
            font.currentPalette = 10;
            font.drawText(graphics, TextTable.loadText(358), 49, rowY - 13, 20);
            font.drawText(graphics, TextTable.loadText(359), 49, rowY - 3, 20);
            font.drawText(graphics, TextTable.loadText(360), 49, rowY + 7, 20);
            // Three bars read unitStats columns 7, 5 and 2, matching the labels 358, 359 and 360
            // above them.
            TextTable.drawStatBar(unitStats[n][7], 10, 105, rowY - 12, 0, 65280);
            TextTable.drawStatBar(unitStats[n][5], 10, 105, rowY - 2, 0, 65280);
            TextTable.drawStatBar(unitStats[n][2], 10, 105, rowY + 8, 0, 65280);
        }
    }

    /** Draws the soft-key labels; a label of -1 is left out, and one side may blink. */
    private static void drawPrompt(int n, int n2, int n3, boolean bl, boolean bl2) {
        // bl wins over bl2, so only one side blinks; the chosen label is hidden from 100 to 249
        // units into each period.
        if (bl) {
            if (elapsedTime >= cutoff + 250) {
                cutoff = elapsedTime;
            } else if (elapsedTime >= cutoff + 100) {
                n2 = -1;
            }
        } else if (bl2) {
            if (elapsedTime >= cutoff + 250) {
                cutoff = elapsedTime;
            } else if (elapsedTime >= cutoff + 100) {
                n3 = -1;
            }
        }
        font.currentPalette = n;
        if (n2 != -1) {
            // The labels sit in the bottom corners; anchors 36 and 40 match LEFT | BOTTOM and
            // RIGHT | BOTTOM.
            font.drawText(graphics, TextTable.loadText(n2), 1, 219, 36);
        }
        if (n3 != -1) {
            font.drawText(graphics, TextTable.loadText(n3), 175, 219, 40);
        }
    }

    private static void drawSelectors() {
        // An optional message, centred near the bottom, drawn only while buffer is set.
        if (buffer != null) {
            font.currentPalette = 1;
            font.drawText(graphics, buffer, 88, 200, 17);
        }
        // Both chosen units must exist; the flash and rightWidget are drawn on top only while each
        // has a sequence running.
        if (turtles[leftIndex] != null && turtles[rightIndex] != null) {
            turtles[leftIndex].paint(graphics);
            turtles[rightIndex].paint(graphics);
            turtles[leftIndex].advance();
            turtles[rightIndex].advance();
            if (flash.seq != -1) {
                flash.paint(graphics);
                flash.advance();
            }
            if (rightWidget.seq != -1) {
                rightWidget.paint(graphics);
                rightWidget.advance();
            }
        }
    }

}
