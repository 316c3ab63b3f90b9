/*
 * Draws the playfield in a 176 by 160 pixel view placed 28 pixels down the screen, and keeps the
 * camera, weather, particles and a multi-tap name entry in shared static state. World positions
 * and the view origin viewX, viewY are fixed point with 8 fractional bits. renderWorld turns them
 * into pixel offsets, draws background, actors, layered sprites, stat popups and menus, then runs
 * the fade and spotlight countdowns. updateCameraTarget and clampCamera move the view toward
 * cameraTarget inside limits, and beginCameraMove sets up a spotlight that renderWorld draws
 * through drawBorderMask until dangerIndex runs out. Text entry expects resetTextInput first, then
 * handleTextInput once per frame from keyStates and clock, with drawTypedText showing the result.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class TextTable extends GameCanvas implements Runnable {

    public static int activeIndex = -1;
    static byte[] levelData;
    static boolean paused2;
    static byte[] resourceData;
    static int auxCounter;
    static int lineHeight;
    static int auxState;
    /**
     * Starts with every bit but the sign bit set; updateSnow draws weather only while bit 0x10 is
     * set.
     */
    static int featureFlags = Integer.MAX_VALUE;
    static int transitionStep;
    static boolean engaged;
    static Unit activeStage;
    static int mapLimit = 12800;
    static boolean menuOpen;
    static boolean menuOpen2;
    static boolean cameraMoving;
    /**
     * All loops cover 56 slots; slots 0 to 6 can show stat popups, and slot 11 is the camera
     * anchor that takes activeStage's position.
     */
    static Unit[] actors = new Unit[56];
    static int nextScreen = -1;
    static int screenId;
    static boolean paused;
    static SpriteSheet[] sprites;
    static byte[][] animFrames = new byte[3][];
    static int cachedA;
    static int cachedB;
    static int cachedC;
    static int cachedD;
    static SpriteSheet font;
    static int dirtyFlags;
    static int characterType;
    static int menuType;
    static int fadeTimer;
    static int transition;
    static int particleMode;
    static Sprite bonusPanel;
    /**
     * cellHeight and lifeCount hold bonusPanel's world position in 8.8 fixed point; renderWorld
     * converts them to screen position each frame.
     */
    static int cellHeight;
    static int lifeCount;
    /**
     * intTable and levelB hold particle x and y, hitPoints2 and actionCosts their per-frame
     * velocities, all in 8.8 fixed point.
     */
    static int[] intTable;
    static int[] levelB;
    static int[] actionCosts;
    static int[] hitPoints2;
    static Sprite[] animations;
    static int[] actionTimers;
    static byte[] animFlags;
    /**
     * lastCamX and bounceCounter keep the previous viewX and viewY so updateCameraTarget can tell
     * when the view has stopped.
     */
    static int lastCamX;
    static int bounceCounter;
    /**
     * Top left of the view in world coordinates, 8.8 fixed point.
     */
    static int viewX;
    static int viewY;
    /**
     * camMinX, camMaxX, ammoCount and camMaxY bound viewX and viewY in clampCamera; ammoCount is
     * the lower Y limit.
     */
    static int camMinX;
    static int ammoCount;
    static int camMaxX;
    static int camMaxY;
    /**
     * effectTimer and timerAnim are the world extent in pixels; renderWorld keeps scroll within
     * them minus the view size.
     */
    static int effectTimer;
    static int timerAnim;
    static Sprite drawListHead;
    static int gameMode;
    static Unit cameraTarget;
    static int cameraOffsetX;
    static int cameraOffsetY;
    /**
     * During the spotlight screens, lives counts down frames of shake and the low two bits of ammo
     * pick which shake axes flip sign each frame.
     */
    static int ammo;
    static int lives;
    static int shakeDx;
    static int shakeDy;
    static int rainAngle;
    static int rainAngleStep;
    static int rainAngleTarget;
    static int rainAngleTimer;
    static int[] flakeX;
    static int[] flakeY;
    static int[] flakeSpeed;
    static int lightningTimer;
    static int lastResult;
    static byte[] tables;
    static short[][] unitStats;
    static short[] baseValues;
    static short[] extraValues;
    static Vector activeSprites;
    static int[][] pathTable;
    static boolean backgroundDrawn;
    static int selectedIndex;
    static Graphics graphics;
    static byte[] keyStates;
    static long clock;
    static int frameStart;
    static SpriteSheet[] animObjects;
    public static Record[] records;
    static boolean cameraActive;
    static int zoneCache;
    static boolean endingActive;
    /**
     * Frames left of the spotlight; while positive, beginCameraMove refuses to start another.
     */
    static int dangerIndex;
    static boolean cameraPending;
    static Unit cameraSubject;
    /**
     * Half the 98 pixel spotlight box, so the box is centred on the focus point.
     */
    static int shakeAmount;
    static long keyHoldStart;
    static int lastKey;
    static int keyRepeat;
    static int textCursor;
    static byte[][] keyTable;
    static boolean isA;
    static boolean inputPaused;
    static InputStream resourceStream;
    static int[] curveA;
    private static Player[] players;

    /**
     * Draws one frame of the playfield unless backgroundDrawn is set, and advances the fade and
     * spotlight counters as it goes.
     */
    private static void renderWorld() {
        int scrollX, scrollY;

        if (!backgroundDrawn) {
            Graphics g = graphics;

            // While fadeTimer is above 64 every qualifying palette is passed to darkenPalette each
            // frame; at exactly 96, the first such frame, palette 17 is prepared and selected.
            if (fadeTimer > 64) {
                if (fadeTimer == 0x60) {
                    for (int i = 0; i < 56; i++) {
                        Unit actor = actors[i];

                        // Qualifying actors have flag 0x80 set, flag 1 clear and an active first
                        // sprite sequence.
                        if (actor != null && (actor.flags & 0x80) != 0 && (actor.flags & 1) == 0
                                && actor.sprites[0].seq != -1) {
                            actor.sprites[0].model.currentPalette = 17;

                            for (int p = 0; p < actor.sprites.length; p++) {
                                if (actor.sprites[p] != null)
                                    actor.sprites[p].mirror = 17;
                            }
                        }
                    }

                    for (int k = 0; k < 30; k++) {
                        if (actionTimers[k] == 0 ||
                                (animFlags[k] & 2) == 0 ||
                                animations[k].seq == -1) {
                            continue;
                        }

                        // palette 17 starts as a copy of the current one
                        animations[k].model.palettes[17] = new int[animations[k].model.palettes[animations[k].model.currentPalette].length];
                        System.arraycopy(animations[k].model.palettes[animations[k].model.currentPalette], 0, animations[k].model.palettes[17], 0, animations[k].model.palettes[animations[k].model.currentPalette].length);
                        // Points the animation at the copied palette so changes to it leave the
                        // original untouched.
                        animations[k].mirror = 17;
                    }
                }

                for (int i = 0; i < 56; i++) {
                    Unit actor = actors[i];

                    if (actor != null && (actor.flags & 0x80) != 0 && (actor.flags & 1) == 0
                            && actor.sprites[0].seq != -1) {

                        darkenPalette(actor.sprites[0].model);
                    }
                }

                for (int k = 0; k < 30; k++) {
                    if (actionTimers[k] != 0 &&
                            (animFlags[k] & 2) != 0 &&
                            animations[k].seq != -1) {

                        darkenPalette(animations[k].model);
                    }
                }

                for (int i = 0; i < animObjects.length; i++) {
                    if (animObjects[i] != null) {
                        darkenPalette(animObjects[i]);
                    }
                }

                // The four cached values are reset to -1 after the palettes have changed this
                // frame.
                cachedA = cachedB = cachedC = cachedD = -1;
            }

            // Shifting by 8 drops the fractional bits, giving the view origin in whole pixels.
            int originX = viewX >> 8;
            int originY = viewY >> 8;
            scrollX = cameraOffsetX;
            scrollY = cameraOffsetY;

            if (cameraTarget != null) {
                scrollX = cameraTarget.px >> 8;
                scrollY = cameraTarget.py >> 8;
            }

            // Subtracting half the view (88, 80) gives the scroll that centres the target; a
            // target at pixel x 200 with originX 50 gives 62.
            scrollX -= originX + 88;
            scrollY -= originY + 80;

            // Scroll is clamped to 0 through extent minus view size, so nothing past the world
            // edge is shown.
            int maxScrollX = effectTimer - 176;
            int maxScrollY = timerAnim - 160;

            if (scrollX < 0) {
                scrollX = 0;
            } else if (scrollX > maxScrollX) {
                scrollX = maxScrollX;
            }

            if (scrollY < 0) {
                scrollY = 0;
            } else if (scrollY > maxScrollY) {
                scrollY = maxScrollY;
            }

            graphics.setClip(0, 28, 176, 160);
            // Screen position of the world origin: negative scroll, shifted down 28 to the top of
            // the view.
            int drawX = 0 - scrollX;
            int drawY = 28 - scrollY;

            moveCursor(originX, originY);
            drawScrollBackground(drawX, drawY);

            // From here originX and originY are the world pixel at the view's top left, which
            // every later draw subtracts.
            originX += scrollX;
            originY += scrollY;

            for (int i = 0; i < 56; i++) {
                if (actors[i] != null) {
                    actors[i].updateSprites(0, 28, originX, originY);
                }
            }

            repositionProjectiles(0, 28, originX, originY);

            // When the third animFrames entry exists, layer 0 is drawn with transparency off and
            // the flag is then restored for other users of the sheet.
            if (animFrames[2] != null) {
                animObjects[0].hasTransparency = false;
                drawSpriteLayer(0, drawX, drawY);
                animObjects[0].hasTransparency = true;
            }

            Sprite sprite = drawListHead;
            // Animations advance only when no selection in 0 to 31 is active, the screen is not 41
            // and paused2 is clear; otherwise they are painted frozen.
            boolean doRedraw = (selectedIndex < 0 || selectedIndex >= 32) && screenId != 41 && !paused2;

            // sprites below layer 8 are drawn under the foreground layer
            for (; sprite != null && sprite.finished < 8; sprite = sprite.next) {
                if (sprite.seq != -1) {
                    sprite.paint(g);
                    if (doRedraw) sprite.advance();
                }
            }

            if (animFrames[2] != null) {
                drawSpriteLayer(2, drawX, drawY);
            }

            // Continues from the sprite where the first pass stopped, drawing the remaining
            // sprites over layer 2.
            for (; sprite != null; sprite = sprite.next) {
                // The slot 11 anchor sprite is hidden while a selection or either menu is open.
                if (sprite == actors[11].sprites[0]
                        && (selectedIndex >= 0 || menuOpen || menuOpen2)) {
                    continue;
                }

                if (sprite.seq != -1) {
                    sprite.paint(g);

                    if (doRedraw) {
                        sprite.advance();
                    }
                }
            }

            if (bonusPanel != null && bonusPanel.seq != -1) {
                // World position minus the origin in fixed point, plus 0x1c00 (28 pixels) for the
                // view's top margin.
                bonusPanel.x = 0 + (cellHeight - (originX << 8));
                bonusPanel.y = 0x1c00 + (lifeCount - (originY << 8));

                bonusPanel.paint(graphics);

                if (!paused && !menuOpen) {
                    bonusPanel.advance();
                }
            }

            if (transition != 6) {
                scrollView(0, 28, originX, originY);
            }

            // Stat popups: a unit shows one while timers[4] is non-negative, placed over
            // actors[timers[5]] and labelled by stat timers[6].
            for (int i = 0; i < 7; i++) {
                Unit unit = actors[i];

                if (unit == null)
                    continue;

                if (unit.timers[4] < 0)
                    continue;

                Unit other = actors[unit.timers[5]];
                int statIndex = unit.timers[6];

                SpriteSheet pFont = font;

                int boxX = (other.px >> 8) - originX;
                int targetY = (other.py >> 8) - originY;

                boxX += 0;
                targetY += 28 - (lineHeight << 1);

                // Keeps 47 pixels each side inside 2 to 174; boxX 40 gives 40 - 47 = -7, so it
                // moves by 9 to 49.
                if (boxX - 47 < 2) {
                    boxX += 2 - (boxX - 47);
                } else if (boxX + 47 > 174) {
                    boxX -= (boxX + 47) - 174;
                }

                // The popup rises as timers[4] falls: at 32 it sits at the target, at 0 it is 30
                // pixels higher.
                int boxY = targetY - (32 - unit.timers[4]) * 30 / 32;

                // Clamped so the popup stays between 28 + lineHeight and 160 + lineHeight.
                if (boxY > 160 + lineHeight) {
                    boxY = 160 + lineHeight;
                } else if (boxY < 28 + lineHeight) {
                    boxY = 28 + lineHeight;
                }

                g.setColor(0xFFFFFF);
                g.drawRoundRect(boxX - 36, boxY - 6, 72, 12, 2, 2);
                g.setColor(0xFFE58B);
                g.fillRect(boxX + 1 - 36, boxY + 1 - 6, 71, 11);
                pFont.currentPalette = 10;
                pFont.drawBytes(g, loadPathBytes(429 + statIndex), boxX, boxY, 3);

                boxX -= 30;
                // The value comes from row i of unitStats, at the column stored in levelData at 3
                // + statIndex.
                int statValue = unitStats[i][levelData[3 + statIndex]];
                drawStatBar(statValue, 10, boxX, boxY + lineHeight, 0xffffff, 0xffffff);
                sprites[66].drawGlyph(g, i, (boxX - 7) - 4, (boxY + lineHeight + (lineHeight >> 1)), 0, 0, 0);
            }

            if (selectedIndex < 0) {
                drawPopupMenu(originX, originY);
            }

            // When the fade reaches 0 the transition starts with transitionStep 16 and menuType 4.
            if (fadeTimer > 0) {
                fadeTimer--;
                if (fadeTimer == 0) {
                    transitionStep = 16;
                    menuType = 4;
                }
            } else if (menuType == 6 && (--fadeTimer) == -4) {
                screenId = 33;
                menuType = 0;
            }

            // A spotlight queued by beginCameraMove starts drawing on the next frame rendered.
            if (cameraPending) {
                endingActive = true;
                cameraPending = false;
            }

            if (endingActive) {
                // Focus point in view coordinates minus shakeAmount gives the top left of the 98
                // pixel box.
                scrollX = (cameraOffsetX >> 8) - originX + 0 - shakeAmount;
                scrollY = (cameraOffsetY >> 8) - originY + 28 - shakeAmount;
                drawBorderMask(scrollX, scrollY);

                // The glyph blinks, shown in three of every six frames.
                if (frameStart % 6 > 2) {
                    sprites[65].drawGlyph(g, 0, 65, 101, 0, 0, 0);
                }

                dangerIndex--;

                // When the count runs out the focus returns to the slot 11 anchor and screen 36
                // follows.
                if (dangerIndex <= 0) {
                    playSound(1, 6, 1, 100, 0);
                    setCameraFocus(actors[11], 0, 0);

                    screenId = 36;
                    endingActive = false;
                }
            }
        }
    }

    /**
     * Moves the view toward the camera target on screens 36 and 37 only; activeStage, when set,
     * temporarily replaces cameraTarget and moves the slot 11 anchor to it.
     */
    private static void updateCameraTarget() {
        if (!cameraActive) {
            return;
        }

        // The caller's target is restored at the end, so activeStage never stays as cameraTarget.
        Unit oldTarget = cameraTarget;

        if (activeStage != null) {
            actors[11].px = activeStage.px;
            actors[11].py = activeStage.py;
            cameraTarget = activeStage;
        }

        if (screenId == 36 || screenId == 37) {
            int camX = cameraOffsetX;
            int camY = cameraOffsetY;

            if (cameraTarget != null) {
                camX = cameraTarget.px;
                camY = cameraTarget.py;
            }

            // Once lives goes negative the shake offsets are cleared; until then the chosen axes
            // flip each frame so the view shakes back and forth.
            if (lives >= 0) {
                lives--;

                if (lives < 0) {
                    shakeDx = shakeDy = 0;
                } else {
                    if ((ammo & 1) != 0) {
                        shakeDx = -shakeDx;
                    }
                    if ((ammo & 2) != 0) {
                        shakeDy = -shakeDy;
                    }
                }
            }

            // Following the anchor or an unselected stage uses a dead zone; any other target snaps
            // the view to centre it.
            if ((cameraTarget == actors[11] && activeStage == null) ||
                    (cameraTarget == activeStage && selectedIndex < 0)) {

                // The view moves only when the target is closer than 58 pixels (0x3a00) to the
                // left edge or beyond 116 (0x7400); 53 and 106 apply vertically.
                if (camX - viewX < 0x3a00) {
                    viewX = camX - 0x3a00;
                } else if (camX > viewX + 0x7400) {
                    viewX = camX - 0x7400;
                }

                if (camY - viewY < 0x3500) {
                    viewY = camY - 0x3500;
                } else if (camY > viewY + 0x6a00) {
                    viewY = camY - 0x6a00;
                }
            } else {
                // 0x5800 and 0x5000 are 88 and 80 pixels, half the view, so the target lands in
                // the centre.
                viewX = camX - 0x5800;
                viewY = camY - 0x5000;
            }

            clampCamera();
            // Movement below 64 units, a quarter pixel, on both axes marks the camera as settled.
            if (Math.abs(viewX - lastCamX) < 64 && Math.abs(viewY - bounceCounter) < 64) {
                cameraMoving = false;
            }

            lastCamX = viewX;
            bounceCounter = viewY;
        }

        cameraTarget = oldTarget;
    }

    /**
     * Offsets are in pixels and stored in 8.8 fixed point; they are used as the view centre when
     * unit is null.
     */
    static final void setCameraFocus(Unit unit, int offsetX, int offsetY) {
        cameraTarget = unit;
        cameraOffsetX = offsetX << 8;
        cameraOffsetY = offsetY << 8;
    }

    /**
     * Clamps the view, adds shakeDx and shakeDy on the first pass and clamps again on the second,
     * so the shake can never push past the limits.
     */
    private static void clampCamera() {
        for (int i = 0; i < 2; i++) {
            if (viewX < camMinX) {
                viewX = camMinX;
            } else if (viewX > camMaxX) {
                viewX = camMaxX;
            }

            if (viewY < ammoCount) {
                viewY = ammoCount;
            } else if (viewY > camMaxY) {
                viewY = camMaxY;
            }

            if (i == 0 && shakeDx != 0) {
                viewX += shakeDx;
            }

            if (i == 0 && shakeDy != 0) {
                viewY += shakeDy;
            }
        }
    }

    /**
     * Snaps or moves the camera toward actors[idx] once by making it activeStage for a single
     * update, then clears it.
     */
    static final void focusOnActor(int idx) {
        activeStage = actors[idx];
        updateCameraTarget();
        activeStage = null;
        updateEngaged();
    }

    // the table holds triples: range start, range end, zone
    private static int findZone() {
        for (int i = 0; i < tables.length; i += 3) {
            // Bounds compare as unsigned bytes with the end exclusive, and the first matching
            // triple wins; with triple 10, 20, 2 a characterType of 15 gives zone 2.
            if (characterType >= (tables[0x0 + i] & 0xFF)
                    && characterType < (tables[0x1 + i] & 0xFF)) {

                return tables[0x2 + i];
            }
        }

        return -1;
    }

    /**
     * Falls back to a value from randomInRange(0, 3) when no range matches, kept in zoneCache so
     * it stays the same until zoneCache is set back to -1.
     */
    private static int currentZone() {
        int r = findZone();

        if (r >= 0) {
            return r;
        }

        if (zoneCache == -1) {
            zoneCache = randomInRange(0, 3);
        }

        return zoneCache;
    }

    /**
     * Scatters 20 flakes across the view with random speeds and sets the starting lightning delay
     * and angle.
     */
    private static void initSnow() {
        flakeX = new int[20];
        flakeY = new int[20];
        flakeSpeed = new int[20];

        for (int i = 0; i < 20; i++) {
            flakeX[i] = randomInRange(0, 176);
            flakeY[i] = randomInRange(28, 28 + 160);
            flakeSpeed[i] = randomInRange(5, 15);
        }

        lightningTimer = 100;
        rainAngle = 192;
    }

    /**
     * Skipped unless gameMode is 3, feature bit 0x10 is set, particles are not in mode 2 and the
     * screen is not 38 or 39.
     */
    private static void updateSnow() {
        if (particleMode == 2 || screenId == 38 || screenId == 39
                || gameMode != 3 || (featureFlags & 0x10) == 0) {
            return;
        }

        int drift = 0;

        // With weather active the angle eases by one step per frame toward a target picked in
        // randomInRange(160, 224), and a new target is picked when rainAngleTimer runs out.
        if (lastResult != 0) {
            if (rainAngleTimer <= 0) {
                int previousAngle = rainAngle;
                rainAngleTarget = randomInRange(128 + 32, 256 - 32);
                rainAngleStep = 1;
                rainAngleTimer = randomInRange(24, 128);

                if (rainAngleTarget < previousAngle) {
                    rainAngleStep = -rainAngleStep;
                }
            }

            rainAngleTimer--;
            rainAngle += rainAngleStep;

            if (rainAngleStep > 0 && rainAngle > rainAngleTarget) {
                rainAngle = rainAngleTarget;
            } else if (rainAngleStep < 0 && rainAngle < rainAngleTarget) {
                rainAngle = rainAngleTarget;
            }

            int targetX;
            if (cameraTarget != null) {
                targetX = cameraTarget.px;
            } else {
                targetX = 0;
            }

            // Horizontal drift opposes the camera target's offset from view centre: an offset of
            // 0x900 (9 pixels) gives 0x900 / 9 >> 8 = 1, so drift is -1.
            if (Math.abs(drift = targetX - viewX - 0x5800) > 1) {
                drift = -(drift / 9 >> 8);
            }

            // No drift at either end of the camera range.
            if (viewX <= 0 || viewX >= camMaxX) {
                drift = 0;
            }
        }

        // Flakes and lightning are drawn only when lastResult is 2.
        if (lastResult == 2) {
            boolean flag = false;

            lightningTimer--;
            graphics.setColor(0xffffff);

            // Two frames before the timer ends the screen may flash an extra time; on a flash
            // frame the flakes are neither moved nor drawn.
            if (lightningTimer == 2 && randomInRange(0, 3) != 0) {
                flag = true;
                graphics.fillRect(0, 28, 176, 160);
            }

            if (lightningTimer == 0) {
                flag = true;
                graphics.fillRect(0, 28, 176, 160);
                lightningTimer = randomInRange(10 * 8, 30 * 8);
            }

            if (!flag) {
                graphics.setColor(0x7F96BC);
                for (int i = 0; i < 20; i++) {
                    // A flake below the view restarts above the top at a random x; x wraps between
                    // 0 and 176.
                    if (flakeY[i] > 188) {
                        flakeX[i] = randomInRange(0, 176);
                        flakeY[i] = 28 - flakeSpeed[i];
                    } else {
                        flakeX[i] += drift;
                        flakeY[i] += flakeSpeed[i];
                    }

                    if (flakeX[i] > 176) {
                        flakeX[i] = 0;
                    } else if (flakeX[i] < 0) {
                        flakeX[i] = 176;
                    }

                    final int x1 = flakeX[i];
                    final int y1 = flakeY[i];
                    // Each streak's length is the flake speed; x and y come from curveA at the
                    // angle and at 64 minus it, both wrapped to 0..255, shifted down 8 bits.
                    final int x2 = x1 + ((flakeSpeed[i] * curveA[rainAngle & 0xff]) >> 8);
                    final int y2 = y1 - ((flakeSpeed[i] * curveA[(64 - rainAngle) & 0xff]) >> 8);

                    graphics.drawLine(x1, y1, x2, y2);
                }
            }
        }
    }

    /**
     * All 20 particles start at pixel 88, 110 in fixed point, with speed 10 times randomInRange(1,
     * 2) in a random direction from curveA.
     */
    private static void initParticles() {
        for (int i = 0; i < 20; i++) {
            intTable[i] = 22528;
            levelB[i] = 28160;

            int speed = 10 * randomInRange(1, 2);
            int angle = randomInRange(0, 256);

            hitPoints2[i] = speed * curveA[angle & 0xff];
            actionCosts[i] = speed * curveA[(64 - angle) & 0xff];
        }
    }

    /**
     * Runs only in particle mode 2 or higher; a particle leaving 0..176 by 0..188 returns to the
     * start point, then every particle is drawn with a random frame.
     */
    private static void updateParticles() {
        if (particleMode < 2 || screenId == 38 || screenId == 39) {
            return;
        }

        for (int i = 0; i < 20; i++) {
            int x = intTable[i] >> 8;
            int y = levelB[i] >> 8;

            if (y > 188 || y < 0 || x > 176 || x < 0) {
                intTable[i] = 22528;
                levelB[i] = 28160;
            } else {
                intTable[i] += hitPoints2[i];
                levelB[i] += actionCosts[i];
            }

            x = intTable[i] >> 8;
            y = levelB[i] >> 8;

            int frame = randomInRange(0, 7);
            placeSprite(sprites[36], 2 + frame, 0, x, y);
        }
    }

    /**
     * Starts a spotlight on actors[idx] lasting time frames, unless one is running; the unit is
     * stopped and the screen switch to 41 is queued.
     */
    static final void beginCameraMove(int idx, int idxB, int time) {
        if (!(idx >= 0 && idx < 7 || idxB >= 0 && idxB < 7) || idx < 0 || idx >= actors.length || actors[idx] == null) {
            return;
        }

        if (dangerIndex > 0) {
            return;
        }

        dangerIndex = time;
        cameraSubject = actors[idx];

        // centre of the 16x16 tile the unit stands on
        int x = (cameraSubject.px >> 8) / 16 * 16 + 8;
        // Example: a unit at pixel x 37 gives 37 / 16 * 16 + 8 = 40, and likewise for y.
        int y = (cameraSubject.py >> 8) / 16 * 16 + 8;

        shakeAmount = 49;
        cameraSubject.velX = cameraSubject.velY = 0;

        setCameraFocus((Unit) null, x, y);

        // renderWorld turns this into endingActive on its next frame, and activeStage lets the
        // next camera update follow the unit.
        cameraPending = true;
        activeStage = cameraSubject;
        nextScreen = 41;
    }

    // hatches the view outside the 98x98 box whose top left corner is given
    private static void drawBorderMask(int x, int y) {
        // Adding and then subtracting 49 leaves left and top equal to the given corner.
        x += 49;
        y += 49;
        int left = x - 49;
        int top = y - 49;

        // Left and top move to even offsets from the view edge so the two-pixel hatch lines up on
        // all four bands.
        if (((left - 0) & 1) == 1) left++;

        if (((top - 28) & 1) == 1) top++;

        // The sprite 110 glyph is drawn in the box, then the bands above, below, left and right of
        // it are hatched.
        sprites[110].drawGlyph(graphics, 0, left, top, 0, 0, 0);

        if (top > 28) fillHatchedRect(0, 28, 176, top - 28);

        if (top + 98 < 188) fillHatchedRect(0, top + 98, 176, (188 - (top + 98)));

        // The side bands span only the rows the box covers inside the view.
        int minA = Math.max(top, 28), maxA = Math.min(top + 98, 188);

        if (left > 0) fillHatchedRect(0, minA, (left - 0), (maxA - minA));

        if (left + 98 < 176) fillHatchedRect((left + 98), minA, (176 - (left + 98)), (maxA - minA));

        graphics.setClip(0, 28, 176, 160);
    }

    /**
     * Clips to the rectangle and draws 45 degree lines two pixels apart, first from the top edge,
     * then from the left edge to fill the lower left triangle.
     */
    private static void fillHatchedRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.setColor(0);
        for (int xx = x; xx < x + w; xx += 2) graphics.drawLine(xx, y, xx + h, y + h);
        for (int i = 2; i < h; i += 2) graphics.drawLine(x, y + i, x + h - i, y + h);
    }

    /**
     * Sets bits 0 to 2 of dirtyFlags along with clearing the key state.
     */
    private static void resetTextInput(int cursor) {
        keyHoldStart = 0;
        lastKey = -1;
        keyRepeat = 0;
        textCursor = cursor;
        inputPaused = false;
        dirtyFlags |= 0x7;
    }

    // multi-tap text entry: repeated presses of a key cycle through its characters
    private static void handleTextInput(byte[] name) {
        // While paused only a press of key 1, 2, 3 or 4 resumes, and that press is not typed.
        if (inputPaused) {
            if (keyStates[1] == 1 || keyStates[3] == 1 || keyStates[4] == 1 || keyStates[2] == 1) {
                inputPaused = false;
            }
            return;
        }

        // A character held for more than 1500 clock units is committed by moving the cursor on, so
        // the next press starts a new character.
        if (lastKey != -1) {
            long delta = clock - keyHoldStart;
            if (delta > 1500 && lastKey != 8) {
                lastKey = -1;
                keyRepeat = 0;
                if (textCursor < name.length - 1) {
                    textCursor++;
                }
            }
        }

        int ch = -1;
        // Eight keys pick character groups 0 to 7; five of them act only when isA is set and
        // otherwise work as cursor and pause keys.
        if (keyStates[1] == 1 && isA) {
            ch = 0;
        } else if (keyStates[8] == 1) {
            ch = 1;
        } else if (keyStates[3] == 1 && isA) {
            ch = 2;
        } else if (keyStates[5] == 1 && isA) {
            ch = 3;
        } else if (keyStates[4] == 1 && isA) {
            ch = 4;
        } else if (keyStates[9] == 1) {
            ch = 5;
        } else if (keyStates[2] == 1 && isA) {
            ch = 6;
        } else if (keyStates[10] == 1) {
            ch = 7;
        } else if (keyStates[3] == 1 && !isA) {
            // Cursor left, stopping at 0, and any pending multi-tap is dropped.
            textCursor--;

            if (textCursor < 0) {
                textCursor = 0;
            }

            keyHoldStart = 0;
            lastKey = -1;
            keyRepeat = 0;
            return;
        } else if (keyStates[4] == 1 && !isA) {
            // Cursor right only past a non-zero character and never onto the last slot.
            if (name[textCursor] != 0 && textCursor < name.length - 1) {
                textCursor++;
            }

            keyHoldStart = 0;
            lastKey = -1;
            keyRepeat = 0;

            return;
        } else {
            // Keys 1 and 2 pause input; key 13 removes the character at the cursor by shifting the
            // rest left and zeroing the last byte.
            if (keyStates[1] == 1 || keyStates[2] == 1) {
                inputPaused = true;
                return;
            }

            if (keyStates[13] == 1) {
                name[textCursor] = keyTable[8][0];

                for (int i = textCursor + 1; i < name.length; i++) {
                    name[i - 1] = name[i];
                }

                name[name.length - 1] = 0;
                --textCursor;

                if (textCursor < 0) {
                    textCursor = 0;
                }

                keyHoldStart = 0;
                lastKey = -1;
                keyRepeat = 0;
            }
            return;
        }

        // Pressing a different key commits the pending character and moves on to the next slot.
        if (lastKey != -1 && lastKey != ch) {
            keyRepeat = 0;

            if (textCursor < name.length - 1 && lastKey != 8) {
                textCursor++;
            }
        }

        // Writes the current slot of the key's group, up to four slots with -1 marking unused
        // ones.
        name[textCursor] = keyTable[ch][keyRepeat];

        // Finds the next used slot cyclically; with two used slots the third press finds slot 0
        // again.
        int i = 1;

        while (i < 4) {
            keyRepeat = (keyRepeat + 1) % 4;

            if (keyTable[ch][keyRepeat] != -1) {
                break;
            } else {
                i++;
            }
        }

        // Only one usable slot means nothing can cycle, so the character is committed and the
        // cursor advances at once.
        if (i == 4) {
            keyRepeat = 0;

            if (textCursor < name.length - 1) {
                textCursor++;
            }
        }

        lastKey = ch;
        keyHoldStart = clock;
    }

    /**
     * Draws name centred on x with a blinking highlight on the cursor character, after dropping
     * leading spaces and moving the cursor back by the same count.
     */
    private static void drawTypedText(Graphics g, byte[] name, int x, int y) {
        textCursor -= skipLeadingSpaces(name);

        if (textCursor < 0) {
            textCursor = 0;
        }

        // Moving left by half the measured width centres the text.
        x -= font.measureBytes(name) >> 1;

        // blinking cursor
        if ((clock & 0x80) != 0) {
            int offsetH = 0;

            // The highlight starts after the measured width of the characters before the cursor,
            // plus one pixel.
            if (textCursor != 0) {
                offsetH = font.measureRange(name, 0, textCursor);
                offsetH += 1;
            }

            if (!inputPaused) {
                g.setColor(0x4098F8);
                // The highlight and underline are only as wide as the character under the cursor
                // and are hidden while input is paused.
                g.fillRect(x + offsetH, y + 3, font.getAdvance(name[textCursor]), lineHeight - 3);

                g.setColor(0);
                g.fillRect(x + offsetH, y + lineHeight + 1,
                        font.getAdvance(name[textCursor]), 2);
            }
        }

        font.drawText(g, name, x, y, 20, 0, name.length);
    }

    /**
     * Shifts the array left while its first byte is a space, padding the end with spaces, and
     * returns how many were removed.
     */
    private static int skipLeadingSpaces(byte[] s) {
        int n = 0;

        while (n < s.length && (char) s[0] == ' ') {
            for (int i = 1; i < s.length; i++) {
                s[i - 1] = s[i];
            }

            s[s.length - 1] = ' ';
            n++;
        }

        return n;
    }

    /**
     * Zeroes spaces and zero bytes from the end back to the last other character; earlier bytes
     * are untouched.
     */
    private static void trimTrailingSpaces(byte[] s) {
        for (int i = s.length - 1; i >= 0; i--) {
            if ((char) s[i] != ' ' && s[i] != 0) {
                break;
            }

            s[i] = 0;
        }
    }
}
