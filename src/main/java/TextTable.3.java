/*
 * Runs a three-entry overlay menu, a two-hand dial gadget, tile-grid placement and occupancy
 * tests, and a unit command popup, all through static state shared across one canvas. Positions
 * are kept in 1/256-pixel units and turned into 16-pixel tiles of collisionMap3, a row-major grid
 * mapWidth tiles wide. The menu and popup read keyStates each frame, change menuSelection,
 * cloudOffset, gameMode and screenId, and set bits in dirtyFlags to ask for redraws. canPlace and
 * markTiles use the same box arithmetic, so the tiles a sprite marks are the tiles it was tested
 * against.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class TextTable extends GameCanvas implements Runnable {
    public static int currentSlot;
    public static int selectedId = -1;
    /**
     * Seven records of 14 bytes (7 × 14 = 98), one per actors slot 0..6; byte 0 must be nonzero
     * for a unit to be selectable and byte 1 must equal gameMode.
     */
    static byte[] slotFlags = new byte[98];
    static byte[] headerBytes = new byte[5];
    static boolean loaded;
    static byte[] resourceBytes;
    static byte[] stateBytes = new byte[24];
    static byte dirtyFlags2 = 0;
    static int tickCount;
    static int frameCount;
    static long lastTime;
    static Sprite cursorSprite;
    static int moveStep = 12800;
    static int viewX;
    static int viewY;
    static int[] cursorOffsets = {22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512, 27648, 512,
            7680};
    static Sprite menuButton;
    static int menuSelection;
    static boolean menuOpen;
    static int roundTimer;
    static int roundCount;
    static int actionTimer;
    /**
     * Indexed by unit type; bit i set means option row i (for i below 9) is offered in that unit's
     * popup.
     */
    static int[] flagTable = new int[56];
    static Unit activeObject;
    static int cursorWorldX = 0;
    static int cursorWorldY = 0;
    static int cloudOffset;
    static int animTick3;
    static boolean menuOpen2;
    /**
     * Popup rows packed five ints each (9 × 5 = 45): offset 2 is the action code, 3 is nonzero
     * when the row is greyed, 4 is the label id.
     */
    static int[] menuItems = new int[45];
    static int counter;
    static int activeSlot2;
    static Unit[] actors = new Unit[56];
    static int screenId;
    static boolean paused2;
    static int focusIndex;
    static BitmapFont[] sprites;
    static byte[][] animFrames = new byte[3][];
    static int mapWidth;
    static int mapRows;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static int cachedA;
    static int cachedB;
    static int stageId;
    static BitmapFont font;
    static int dirtyFlags;
    /**
     * Four counters, one per action 8..11, shown by drawBar and decremented when that action runs.
     */
    static byte[] commandBuffer = new byte[4];
    static int alertTimer;
    static int statusTimer;
    static int cooldown;
    static int characterType;
    static int phase;
    static int currentLevel;
    static int cameraTargetX;
    static Sprite bgSprite;
    static int accumulator;
    static int hitCount;
    static int highlightId;
    static int carStep;
    static int radarSweep;
    static int penaltyTime;
    static int lastSpeed;
    static int pitOffset;
    static int radarTipX;
    static int bgOffset;
    static Sprite buttonEntity;
    static int[] slotValues;
    static byte[] collisionMap3;
    static byte[] dataStreamC;
    static int gameMode;
    static int prevCommandMode;
    static byte[] tileData;
    static Unit activeState;
    static int[][] pathTable;
    static boolean backgroundDrawn;
    static int cursorSpan;
    static Graphics graphics;
    static byte[] keyStates;
    static long frameDelta;
    static int[] curveA;

    /**
     * Does nothing unless menuOpen is set; otherwise paints the menu, moves the cursor sprite to
     * the chosen entry and handles the keys for that frame.
     */
    private static void drawGameScreen() {
        if (!menuOpen) {
            return;
        }
        // backgroundDrawn stops glyph 0 from being drawn again every frame; both close paths clear
        // it, so the next opening draws it once more.
        if (!backgroundDrawn) {
            // graphics points at screenGraphics only for this draw and is put back, so the rest of
            // the frame keeps drawing to the usual target.
            Graphics g = graphics;
            graphics = screenGraphics;
            sprites[40].drawGlyph(graphics, 0, 88, 110, 0, 0, 0);
            graphics = g;
            backgroundDrawn = true;
        }
        // Clipping keeps the image and sprites inside the 168×118 menu panel at (4,54).
        graphics.setClip(4, 54, 168, 118);
        graphics.drawImage(backgroundImage, 0, 0, 0);

        // The button animation sequence follows menuSelection, which stays within 0..2.
        menuButton.setSequence(0 + menuSelection);
        menuButton.paint(graphics);
        menuButton.advance();
        // Glyph 6 or 5 shows whether entry 2 is available, using the same test the cursor keys use
        // to skip it.
        if (checkRequirement(2)) {
            sprites[40].drawGlyph(graphics, 6, 88, 110, 0, 0, 0);
        } else {
            sprites[40].drawGlyph(graphics, 5, 88, 110, 0, 0, 0);
        }
        // highlightId 0, 1 and 2 place bgSprite at (142,73), (36,74) and (49,127) pixels, times
        // 256 for sprite units; any other value leaves it where it was.
        if (accumulator == 9) {
            switch (highlightId) {
                case 0: {
                    bgSprite.x = 142 * 256;
                    bgSprite.y = 73 * 256;
                    break;
                }
                case 1: {
                    bgSprite.x = 36 * 256;
                    bgSprite.y = 74 * 256;
                    break;
                }
                case 2: {
                    bgSprite.x = 49 * 256;
                    bgSprite.y = 127 * 256;
                    break;
                }
            }
            bgSprite.drawFlags |= 0x40;
            bgSprite.paint(graphics);
            bgSprite.advance();
        }
        // Selection 1 sits at (49,127) and 2 at (36,74); a selection outside 0..2 returns here, so
        // no key is read that frame.
        switch (menuSelection) {
            case 0: {
                buttonEntity.x = 142 * 256;
                buttonEntity.y = 73 * 256;
                break;
            }
            case 1: {
                buttonEntity.x = 49 * 256;
                buttonEntity.y = 127 * 256;
                break;
            }
            case 2: {
                buttonEntity.x = 36 * 256;
                buttonEntity.y = 74 * 256;
                break;
            }
            default: {
                return;
            }
        }

        buttonEntity.drawFlags |= 0x40;
        buttonEntity.setSequence(4);
        buttonEntity.advance();
        buttonEntity.paint(graphics);
        /* No input while these screens are shown or the cooldown runs. */
        if ((screenId == 38) || (screenId == 39)) {
            return;
        } else if (cooldown > 0) {
            // While cooldown runs, keys are read only once actors[26] exists and its first sprite
            // is at sequence 0.
            if ((actors[26] == null) || (actors[26].sprites[0].seq != 0)) {
                return;
            }
        }

        // Key 14 or 6 closes the menu: the cached values go back to -1, the three low dirty bits
        // are set, and the cursor sprite gets sequence -1.
        if ((keyStates[14] < 0) || (keyStates[6] < 0)) {
            backgroundDrawn = false;
            cachedA = cachedB = -1;
            if (screenId == 36) {
                paused2 = false;
                setPhase(0);
                screenId = 36;
            }
            if (menuButton != null)
                menuButton.model.imageCache = (Image[][]) null;
            menuOpen = false;
            dirtyFlags |= 7;
            buttonEntity.seq = -1;
        } else if ((keyStates[1] < 0) || (keyStates[3] < 0)) {
            do {
                menuSelection--;
                if (menuSelection < 0)
                    menuSelection = 2;
            } while (!checkRequirement(menuSelection));
        } else if ((keyStates[2] < 0) || (keyStates[4] < 0)) {
            do {
                menuSelection++;
                if (menuSelection >= 3)
                    menuSelection = 0;
            } while (!checkRequirement(menuSelection));
        } else if (keyStates[5] < 0) {
            backgroundDrawn = false;
            cachedA = cachedB = -1;
            dirtyFlags |= 7;
            keyStates[5] = 0;
            switch (menuSelection) {
                // Entry 0 returns to mode 0 on screen 32 after clearWorld for screen 58 or
                // releaseScene for screen 61; on any other screen it closes the menu and resumes
                // on screen 36 with phase 0.
                case 0: {
                    if (screenId == 58) {
                        clearWorld();
                        gameMode = 0;
                        screenId = 32;
                        return;
                    }
                    if (screenId == 61) {
                        releaseScene();
                        gameMode = 0;
                        screenId = 32;
                        return;
                    }
                    paused2 = false;
                    setPhase(0);
                    screenId = 36;
                    if (menuButton != null)
                        menuButton.model.imageCache = (Image[][]) null;
                    menuOpen = false;
                    buttonEntity.seq = -1;
                    return;
                }
                case 1: {
                    // prevCommandMode keeps the mode in use so it can be restored after mode 5;
                    // menuOpen stays set.
                    prevCommandMode = gameMode;
                    gameMode = 5;
                    screenId = 32;
                    return;
                }
                case 2: {
                    // Entry 2 is tested again on confirm, so a refused entry does nothing even if
                    // it is selected.
                    if (checkRequirement(menuSelection)) {
                        if (screenId == 58)
                            clearWorld();
                        // From screen 61 gameMode is left as it is and only the screen changes to
                        // 32.
                        if (screenId != 61) {
                            prevCommandMode = gameMode;
                            gameMode = 4;
                        }
                        screenId = 32;
                        if (screenId == 61) {
                            menuOpen = false;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * penaltyTime counts 0..61 and then wraps, adding one to radarSweep, so the slow hand moves
     * one step every 62 calls; the two hand angles are then rebuilt from the counters.
     */
    private static void advanceRadar() {
        if (penaltyTime > 60) {
            radarSweep++;
            penaltyTime = 0;
        } else {
            penaltyTime++;
        }

        /* Hand end points from the curve table. */
        int enemies = (256 - ((radarSweep * 256) / 12)) + 64;
        // Angles use 256 units per turn, with 12 slow steps and 60 fast steps per turn, offset by
        // 64. Sweep 0 gives 320, brought down to 64; sweep 3 gives 256, which stays and masks to
        // 0.
        while (enemies > 256)
            enemies -= 256;
        // Masking with 0xff also folds negative angles: sweep 24 gives 256 − 512 + 64 = −192, and
        // −192 & 0xff = 64, the same as sweep 0. The table is read at a and at 64 − a, and the
        // second value is negated for y.
        lastSpeed = (curveA[enemies & 0xff] << 2);
        pitOffset = (curveA[(64 - enemies) & 0xff] << 2);
        pitOffset *= -1;
        lastSpeed >>= 8;
        pitOffset >>= 8;

        // penaltyTime 30 gives 256 − 128 + 64 = 192. The fast hand scales by 7 and the slow by 4
        // before the 8-bit shift, so it is 7/4 as long for the same table value.
        int time = (256 - ((penaltyTime * 256) / 60)) + 64;
        while (time > 256)
            time -= 256;
        radarTipX = (curveA[time & 0xff] * 7);
        bgOffset = (curveA[(64 - time) & 0xff] * 7);
        bgOffset *= -1;
        radarTipX >>= 8;
        bgOffset >>= 8;
    }

    /**
     * Draws nothing when tileData[3] is 0, cursorSpan is 32 or phase is above 2; the clock runs
     * only on screen 36 with the menu closed.
     */
    private static void drawRadar() {
        if ((tileData != null) && (tileData[3] == 0))
            return;
        if ((cursorSpan == 32) || (phase > 2))
            return;
        if ((screenId == 36) && !menuOpen) {
            // carStep counts down by frameDelta; the period is 5000/6 = 833 in integer math.
            carStep -= frameDelta;
            if (carStep < 0) {
                // However many periods have passed, advanceRadar runs only once: carStep 100 less
                // 2000 is −1900, three additions bring it to 599, and the hands step once.
                while (carStep < 0)
                    carStep += 1000 * 5 / 6;
                advanceRadar();
            }
        }

        // Clip is reset to the full 176×220 screen, since the menu draw may have left a smaller
        // one.
        graphics.setClip(0, 0, 176, 220);

        graphics.setColor(4417299);
        graphics.drawRect(145, 2, 21, 3);

        // Four 5×2 cells sit side by side from x = 146 inside the outline drawn just before.
        graphics.setColor(8772861);
        graphics.fillRect(146, 3, 5, 2);

        graphics.setColor(16769866);
        graphics.fillRect(146 + 5, 3, 5, 2);

        graphics.setColor(16759114);
        graphics.fillRect(146 + 10, 3, 5, 2);

        graphics.setColor(3961599);
        graphics.fillRect(146 + 15, 3, 5, 2);

        sprites[67].drawGlyph(graphics, 13, 88, 0, 0, 0, 0);

        graphics.setColor(4417299);
        // Both hands start at (155,22); their ends add the offsets from advanceRadar.
        int x2 = 155 + lastSpeed;
        int y2 = 22 + pitOffset;
        graphics.drawLine(155, 22, x2, y2);

        x2 = 155 + radarTipX;
        y2 = 22 + bgOffset;
        graphics.drawLine(155, 22, x2, y2);
    }

    /**
     * Rectangles are {x, y, width, height}. The far edges of w1 count as inside and those of w2 do
     * not: {0,0,10,10} against {10,0,5,5} overlaps, but with the two swapped it does not.
     */
    private static boolean rectsIntersect(int[] w1, int[] w2) {
        // The checks run from vertical to horizontal; any one of them rules out overlap.
        if ((w1[1] + w1[3]) < w2[1])
            return false;
        if (w1[1] >= (w2[1] + w2[3]))
            return false;
        if ((w1[0] + w1[2]) < w2[0])
            return false;
        if (w1[0] >= (w2[0] + w2[2]))
            return false;
        return true;
    }

    /**
     * With checkTilt, s2 is taken as a fixed 2048-unit (8-pixel) square centred on its position,
     * kept in s2.bounds; otherwise both sprites use their own bounds.
     */
    static final boolean overlaps(Sprite s1, Sprite s2, boolean checkTilt) {
        // getBounds gives corner pairs {x1,y1,x2,y2}; the array is rewritten in place to width and
        // height as rectsIntersect expects.
        int[] w1 = s1.getBounds(false);
        w1[2] -= w1[0];
        w1[3] -= w1[1];
        int[] w2;
        // s2.bounds is created once and filled again on every call.
        if (checkTilt) {
            if (s2.bounds == null)
                s2.bounds = new int[4];
            w2 = s2.bounds;
            w2[0] = s2.x - (128 * 8);
            w2[1] = s2.y - (128 * 8);
            w2[2] = 256 * 8;
            w2[3] = 256 * 8;
        } else {
            w2 = s2.getBounds(false);
            w2[2] -= w2[0];
            w2[3] -= w2[1];
        }
        return rectsIntersect(w1, w2);
    }

    /**
     * Tests whether sprite s fits at offset (dx, dy): all covered tiles must allow it, and it must
     * not overlap the sprites of actors 24 or 32. A sprite with sequence -1 never fits; one with
     * no collision box always fits.
     */
    static final boolean canPlace(Sprite s, int dx, int dy, boolean terrainMode) {
        if (s.seq == -1)
            return false;
        int[] w = s.getCollisionBox(s.model.drawFlags != null);
        if (w == null)
            return true;

        // Only the two sprites of actors 12 and 13 get a nonnegative slot; findSlotIndex gives -1
        // for every other sprite.
        int slot = findSlotIndex(s);
        // With more than three active slots in mode 0 even slot sprites use the full box.
        boolean shouldCheckBuilding = (countActiveSlots() <= 3) || (gameMode != 0);
        // The box is shifted by (dx, dy) and shrunk by 2048 units (8 pixels) on each side; slot
        // sprites are tested as the single point (dx, dy).
        if ((slot < 0) || !shouldCheckBuilding) {
            w[0] += dx + (128 * 16);
            w[1] += dy + (128 * 16);
            w[2] += dx - (128 * 16);
            w[3] += dy - (128 * 16);
        } else {
            w[0] = dx;
            w[1] = dy;
            w[2] = dx;
            w[3] = dy;
        }

        // A box narrower than 16 pixels would invert after shrinking, so its far edge is clamped
        // to the near one.
        if (w[2] < w[0])
            w[2] = w[0];
        if (w[3] < w[1])
            w[3] = w[1];

        // Dividing by 16 and shifting by 8 turns 1/256-pixel units into 16-pixel tiles: 40960 →
        // 2560 → tile 10.
        w[0] = ((w[0] / 16) >> 8);
        w[1] = ((w[1] / 16) >> 8);
        w[2] = ((w[2] / 16) >> 8);
        w[3] = ((w[3] / 16) >> 8);
        /* Outside the map. */
        if ((w[0] < 0) || (w[1] < 0) || (w[2] >= mapWidth) || (w[3] > mapRows))
            return false;
        int index;
        byte t;
        // Every tile in the box, edges included, is checked; an index past the array end counts as
        // blocked.
        for (int y = w[1]; y <= w[3]; y++) {
            for (int x = w[0]; x <= w[2]; x++) {
                if ((index = ((y * mapWidth) + x)) >= collisionMap3.length)
                    return false;
                if ((slot >= 0) && hasOverlay(index))
                    return false;

                t = collisionMap3[index];
                // Only tile value 0 or 5 lets a sprite through, plus 4 in terrainMode; marks from
                // markTiles (64 and above) block too.
                if ((t != 0) && (!terrainMode || (t != 4)) && (t != 5)) {
                    return false;
                }
            }
        }
        Unit u;
        // The sprite does not collide with itself when it belongs to actors 24 or 32.
        if (((u = actors[24]) != null) && (u.sprites[0].seq != -1) && (s != u.sprites[0])) {
            if (overlaps(s, u.sprites[0], false))
                return false;
        }
        if (((u = actors[32]) != null) && (u.sprites[0].seq != -1) && (s != u.sprites[0])) {
            if (overlaps(s, u.sprites[0], false))
                return false;
        }
        return true;
    }

    /* Special tile flag. */
    static final boolean tileHasFlag(int x, int y, int flags) {
        if (collisionMap3 == null)
            return false;
        int t = collisionMap3[((y * mapWidth) + x)];
        // markTiles stores values as 64 + flags, so 70 holds flags 6 and matches a mask of 2. x
        // and y are not range-checked.
        if (t > 64) {
            t -= 64;
            if ((t & flags) != 0)
                return true;
        }
        return false;
    }

    /**
     * Uses the same box arithmetic as canPlace to write or clear occupancy marks over the sprite's
     * tiles.
     */
    static final void markTiles(Sprite s, int dx, int dy, int value) {
        int[] w;

        if (collisionMap3 == null)
            return;
        // Does nothing for a missing sprite, sequence -1 or no collision box, the same cases
        // canPlace treats specially.
        if ((s == null) || (s.seq == -1) || ((w = s.getCollisionBox(s.model.drawFlags != null)) == null))
            return;

        boolean shouldCheckBuilding = (countActiveSlots() <= 3) || (gameMode != 0);
        // Slot sprites with the building check mark one tile; all others mark the shrunk, shifted
        // box.
        if ((findSlotIndex(s) < 0) || !shouldCheckBuilding) {
            w[0] += dx + (128 * 16);
            w[1] += dy + (128 * 16);
            w[2] += dx - (128 * 16);
            w[3] += dy - (128 * 16);
        } else {
            w[0] = dx;
            w[1] = dy;
            w[2] = dx;
            w[3] = dy;
        }
        if (w[2] < w[0])
            w[2] = w[0];
        if (w[3] < w[1])
            w[3] = w[1];

        w[0] = ((w[0] / 16) >> 8);
        w[1] = ((w[1] / 16) >> 8);
        w[2] = ((w[2] / 16) >> 8);
        w[3] = ((w[3] / 16) >> 8);
        /* Outside the map. */
        int index;
        if ((w[0] < 0) || (w[1] < 0) || (w[2] >= mapWidth) || (w[3] > mapRows))
            return;
        for (int y = w[1]; y <= w[3]; y++) {
            for (int x = w[0]; x <= w[2]; x++) {
                if ((index = ((y * mapWidth) + x)) >= collisionMap3.length)
                    continue;

                // Clearing resets only tiles with bit 64 set, so terrain values are kept. Indexes
                // past the array are skipped, unlike in canPlace.
                if (value == 0) {
                    if ((collisionMap3[index] & 64) != 0)
                        collisionMap3[index] = (byte) value;
                } else {
                    // Marking writes only empty tiles: value 3 turns 0 into 67 and leaves a 4
                    // alone, and a later clear puts 67 back to 0.
                    if (collisionMap3[index] == 0)
                        collisionMap3[index] = (byte) (64 + value);
                }
            }
        }
    }

    /**
     * Off-map results tell the side apart: −2 left, −1 right, −4 above, −3 below. In mode 0 the
     * outer ring of tiles reads as 1.
     */
    static final int tileAt(int x, int y) {
        if (x < 0)
            return -2;
        if (x >= mapWidth)
            return -1;
        if (y < 0)
            return -4;
        if (y >= mapRows)
            return -3;
        if (gameMode == 0) {
            if (x < 1)
                return 1;
            if (x >= (mapWidth - 1))
                return 1;
            if (y < 1)
                return 1;
            if (y >= (mapRows - 1))
                return 1;
        }
        if (collisionMap3 == null)
            return 0;
        int index = (y * mapWidth + x);
        // A tile with a dataStreamC entry other than −1 reads as 9 whatever collisionMap3 holds
        // there; dataStreamC must be loaded alongside collisionMap3.
        if (dataStreamC[index] != -1)
            return 9;
        return collisionMap3[index];
    }

    /**
     * Takes 1/256-pixel coordinates and converts them as canPlace does, but has no border ring and
     * no dataStreamC check.
     */
    static final int tileAtPixel(int px, int py) {
        int x, y;

        // The same negative codes as tileAt mark which side of the map was left.
        if ((x = (((px / 16) >> 8))) < 0)
            return -2;
        if (x >= mapWidth)
            return -1;
        if ((y = (((py / 16) >> 8))) < 0)
            return -4;
        if (y >= mapRows)
            return -3;
        if (collisionMap3 == null)
            return 0;
        int index = (y * mapWidth + x);
        return collisionMap3[index];
    }

    /**
     * Returns 12 or 13 when s is either sprite of actors 12 or 13, otherwise −1; only these two
     * get the single-tile placement.
     */
    private static int findSlotIndex(Sprite s) {
        Unit comm;
        Unit heli;
        comm = actors[12];
        heli = actors[13];
        if (comm != null) {
            if ((s == comm.sprites[0]) || (s == comm.sprites[1])) {
                return 12;
            }
        }
        if (heli != null) {
            if ((s == heli.sprites[0]) || (s == heli.sprites[1])) {
                return 13;
            }
        }
        return -1;
    }

    /**
     * animFrames[2] runs parallel to the tile grid, with −1 meaning no overlay; while it is not
     * loaded, no tile has one.
     */
    static final boolean hasOverlay(int index) {
        if ((animFrames[2] != null) && (animFrames[2][index] != -1)) {
            return true;
        }
        return false;
    }

    /**
     * Handles one frame of popup input; oldZ keeps the last highlight so that rowBase can tell
     * whether a redraw is needed.
     */
    private static void handleInput() {
        int oldZ = activeSlot2;
        activeSlot2 = -1;
        if (activeObject != null) {
            // The popup is dropped when the active unit can no longer take orders: type below 7 in
            // a running block, type 12 at sequence 2 or 15, or type 13 at sequence 2.
            if ((activeObject.type < 7) && isSpriteInRunningBlock(activeObject.lookRange)) {
                cancelSelection();
                return;
            }
            if (activeObject.type == 12) {
                int seqValue = activeObject.sprites[0].seq;
                if ((seqValue == 2) || (seqValue == 15)) {
                    cancelSelection();
                    return;
                }
            } else if (activeObject.type == 13) {
                if ((activeObject.sprites[0].seq == 2)) {
                    cancelSelection();
                    return;
                }
            }
        }

        // Keys 2 and 1 move through rows 0..animTick3−1, wrapping at both ends; they are tested
        // for the value 1, not for a negative value.
        if (keyStates[2] == 1) {
            cloudOffset++;
            if (cloudOffset >= animTick3)
                cloudOffset = 0;
        } else if (keyStates[1] == 1) {
            cloudOffset--;
            if (cloudOffset < 0)
                cloudOffset = animTick3 - 1;
        } else if ((keyStates[5] < 0) || (keyStates[6] < 0)) {
            int rowBase;
            int action;
            Unit previousActive = activeObject;
            // Key 6 gives action 13, which has no case and goes to the default close path.
            if (keyStates[6] < 0) {
                action = 13;
            } else {
                keyStates[5] = 0;
                actors[11].sprites[0].vx = 0;
                actors[11].sprites[0].vy = 0;
                // With actionTimer 2 every row except the last picks item type − 52. With no
                // active unit, every row except the last two selects a slot whose mode byte
                // matches gameMode.
                if (actionTimer == 2) {
                    if (cloudOffset < (animTick3 - 1)) {
                        selectItem(activeObject.type - 52, true);
                        return;
                    }
                } else if (activeObject == null) {
                    if (cloudOffset < (animTick3 - 2)) {
                        currentSlot = selectedSlot();
                        if (slotFlags[currentSlot * 14 + 0 + 1] == gameMode) {
                            selectUnits(currentSlot);
                        }
                        return;
                    }
                }
                // Row r keeps its action at menuItems[r*5+2] and its greyed flag at r*5+3; for
                // cloudOffset 2 these are entries 12 and 13.
                rowBase = cloudOffset * 5 + 2;
                action = menuItems[rowBase];
            }
            rowBase = cloudOffset * 5 + 3;
            boolean hasCost = menuItems[rowBase] != 0;

            // Actions 3 to 6 return early and leave the popup open; the others fall to the shared
            // close code below.
            switch (action) {
                case 0: {
                    if (counter == 0)
                        counter = -1;
                    if (!isSpriteInRunningBlock(activeObject.lookRange)) {
                        activeObject.setState(204);
                        onCommand(7);
                    }
                    break;
                }
                case 1: {
                    if (counter == 1) {
                        counter = -1;
                    }
                    onCommand(8);
                    actors[currentSlot].stopSecondaries();
                    break;
                }
                case 2: {
                    if ((activeObject != null) && (activeObject.type < 7)) {
                        activeObject.isBusy = false;
                    }
                    activeState = activeObject;
                    setPhase(0);
                    cooldown = 0;
                    runScriptStep(41, 0);
                    screenId = 40;
                    break;
                }
                case 3: {
                    if (hasCost) {
                        cancelSelection();
                        return;
                    }
                    layoutButtons();
                    return;
                }
                case 4:
                case 5:
                case 6: {
                    if (hasCost) {
                        cancelSelection();
                        return;
                    }

                    selectItem(action - 4, false);
                    return;
                }
                case 7: {
                    selectObject(activeObject.type);
                    break;
                }
                // A greyed action 8 shows message 411 and cancels. Otherwise it falls through into
                // the 9..11 case, which runs its script step and counter but skips the state
                // changes.
                case 8: {
                    if (hasCost) {
                        openScreen(0, 411, -1, 1, -1, 1, null, -1);
                        cancelSelection();
                        return;
                    }

                    activeObject.setSprite(0, 1);
                }
                case 9:
                case 10:
                case 11: {
                    runScriptStep(16, action);
                    actors[12].timers[0] = action;
                    if (action != 8) {
                        actors[12].state = 14;
                        actors[11].state = 26;
                    }

                    // Actions 8..11 map to commandBuffer 0..3.
                    commandBuffer[action - 8]--;
                    setPhase(0);
                    activeObject = null;
                    dirtyFlags2 |= 1;
                    break;
                }
                // actions 12 sets actors[13].timers[0] to 0 and dirty bit 2, just as 8..11 set bit
                // 1.
                case 12: {
                    actors[13].timers[0] = action - 12;
                    activeObject.setSprite(0, 1);
                    setPhase(0);
                    activeObject = null;
                    dirtyFlags2 |= 2;
                    break;
                }
                case 14: {
                    selectUnits(-1);
                    runScriptStep(52, 0);
                    break;
                }
                // With characterType 54 unknown actions do nothing and the popup stays open.
                default: {
                    if (characterType != 54) {
                        if ((activeObject != null) && (activeObject.type < 7)) {
                            activeObject.isBusy = false;
                        }
                        setPhase(0);
                        activeObject = null;
                    } else {
                        return;
                    }
                    break;
                }
            }
            // If the unit is still active, the cursor actor is placed on it before the camera is
            // moved.
            if (activeObject != null) {
                actors[11].px = previousActive.px;
                actors[11].py = previousActive.py;
            }
            setCameraFocus(actors[11], 0, 0);

            // Closing clears menuOpen2 and sets dirty bit 4 so the popup area is redrawn.
            menuOpen2 = false;
            dirtyFlags |= 4;
            return;
        } else {
            rowBase(oldZ);
        }
    }

    /* Updates the highlighted row while no menu key is pressed. */
    private static void rowBase(int oldZ) {
        // With a unit active, the highlight is the row's label id. Otherwise it is the row index,
        // with −1 for the last row. Bit 4 is set only when this changes.
        int rowBase = cloudOffset * 5;
        if (activeObject != null) {
            activeSlot2 = menuItems[rowBase + 4];
        } else {
            activeSlot2 = cloudOffset;
            if (activeSlot2 >= (animTick3 - 1))
                activeSlot2 = -1;
        }
        if (activeSlot2 != oldZ) {
            dirtyFlags |= 4;
        }
    }

    /**
     * Draws the popup near the active unit, or near the cursor, with screen position = world
     * position >> 8 minus the view (x, y), moved 37 pixels down.
     */
    private static void drawPopupMenu(int x, int y) {
        if (!menuOpen2)
            return;
        int startX;
        int startY;
        // Each row is 10 pixels tall.
        int height = animTick3 * 10;
        if (activeObject != null) {
            startX = (activeObject.px >> 8) - x;
            startY = (activeObject.py >> 8) - y;
        } else {
            startX = (cursorWorldX >> 8) - x;
            startY = (cursorWorldY >> 8) - y;
        }
        startY += 37;

        // The box is 105 wide: if it would pass 174 it moves to 69, so its right edge sits exactly
        // at 174.
        if (startX < 2)
            startX = 2;
        if ((startX + 105) > 174) {
            startX = 69;
        }

        if (startY < 30)
            startY = 30;

        // The bottom is kept at 186: four rows (40 high) starting at 160 would reach 200, so they
        // start at 146.
        if ((startY + height) > 186) {
            startY = 188 - height - 2;
        }
        int k;
        int n = 0;
        int i = 0;
        int menuY = startY;

        int width = 105;
        graphics.setColor(16775377);
        graphics.fillRect(startX, startY, width, height);
        graphics.setColor(16236650);
        graphics.drawRect(startX, startY, width, height);

        // n counts drawn rows and i counts option bits; rowBase moves only with n, so menuItems
        // holds the offered rows packed in drawn order.
        int rowBase = 0;
        int atTile = hitCount & 0xff;
        font.drawMode = 3;
        while (n < animTick3) {
            /* Skip the rows this unit does not offer. */
            if (activeObject != null) {
                // Bits that flagTable does not set for this unit type produce no row.
                if ((i < 9) && ((flagTable[activeObject.type] & (1 << i)) == 0)) {
                    i++;
                    continue;
                }
            } else {
                if (i >= animTick3) {
                    i++;
                    continue;
                }
            }

            if (n == cloudOffset) {
                graphics.setColor(16759651);
                graphics.fillRect(startX, menuY, width, 10);
                graphics.setColor(16476683);
                graphics.drawRect(startX, menuY, width, 10);
            }
            if (menuItems[rowBase + 3] != 0) {
                graphics.setColor(9474192);
                graphics.fillRect(startX, menuY, width, 10);
                graphics.setColor(5263440);
                graphics.drawRect(startX, menuY, width, 10);
            }

            // Label ids below 7 come from readRecord, the rest from readPathBytes.
            byte[] label;
            if (menuItems[rowBase + 4] < 7)
                label = readRecord(menuItems[rowBase + 4]);
            else
                label = readPathBytes(menuItems[rowBase + 4]);
            font.drawBytes(graphics, label, startX + 2, menuY + 1, 0);

            // Actions 8..11 show a counter bar; action 8's limit grows with the number of active
            // slots, the others use 3.
            k = menuItems[rowBase + 2];
            if ((k >= 8) && (k <= 11)) {
                drawBar(startX, menuY, commandBuffer[0 + (k - 8)], (k == 8) ? (4 + countActiveSlots()) : 3);
            }

            // With accumulator 6, the centre of the matching row (startX + 52, menuY + 5) is
            // stored in 1/256 units: the row whose bit matches hitCount's low byte, or action 7
            // for 9, or action 13 for 10.
            if ((accumulator == 6) && ((i == atTile) || ((atTile == 9) && (k == 7)) || ((atTile == 10) && (k == 13)))) {
                currentLevel = (startX + 52) << 8;
                cameraTargetX = (menuY + 5) << 8;
            }

            n++;
            menuY += 10;
            rowBase += 5;
            i++;
        }
    }

    /**
     * Draws a 20×4 bar 80 pixels into the row. The fill is min(value, max) × 20 / max: value 2 of
     * max 3 fills 13 pixels. Callers pass max 3 or more.
     */
    private static void drawBar(int x, int
            y,
                                int
                                        value, int max
    ) {
        x += 80;
        y += 3;
        int w = (value < max) ? (value) : max;
        w *= 20;
        w /= max;
        graphics.setColor(0x00ff00);
        graphics.fillRect(x, y, w, 4);
        graphics.setColor(0x000000);
        graphics.drawRect(x, y, 20, 4);
    }

    /**
     * Sends a move order to actor slots 0..6, either slot obj alone or all of them for −1, and
     * then places the cursor actor at the cursor and closes the popup.
     */
    private static void selectUnits(int obj) {
        boolean onBridge = false;
        Unit u;
        int i;

        // When the cursor's tile value is 2, only units with flag bit 0x100 take the order.
        if (tileAtPixel(actors[11].px, actors[11].py) == 2) {
            onBridge = true;
        }

        for (i = 0; i < 7; i++) {
            // A unit must have byte 0 of its slot record set, its mode byte equal to gameMode, be
            // outside a running block and not be in state 177.
            if (((u = actors[i]) != null) && (slotFlags[i * 14 + 0 + 0] != 0) && ((i == obj) || (obj == -1))
                    && !isSpriteInRunningBlock(actors[i].lookRange)
                    && (slotFlags[i * 14 + 0 + 1] == (byte) gameMode)
                    && (u.state != 177)
                    && (!onBridge || ((u.flags & 0x100) != 0))) {
                // The order is queued, not applied: pending state 193 with no target, held for a
                // waitTimer of 150.
                u.waitTimer = 150;
                u.pendingState = 193;
                u.pendingTarget = null;
            }
        }
        setPhase(0);

        // The cursor actor goes to the cursor's world position and gets command 2 after the camera
        // focus is set.
        actors[11].px = cursorWorldX;
        actors[11].py = cursorWorldY;
        setCameraFocus(actors[11], 0, 0);
        actors[11].updateFrame();
        actors[11].command = 2;

        setMessage(5, -1, obj);

        menuOpen2 = false;
        dirtyFlags |= 4;
    }

    /**
     * Drops the active unit and the popup and sets the camera back on the cursor actor, but only
     * while stageId is 18.
     */
    static final void cancelSelection() {
        // On any other stage the call does nothing, and the callers that return right after it
        // leave the popup as it was.
        if (stageId != 18)
            return;
        if ((activeObject != null) && (activeObject.type < 7)) {
            activeObject.isBusy = false;
        }
        setPhase(0);
        activeObject = null;
        setCameraFocus(actors[11], 0, 0);

        menuOpen2 = false;
        dirtyFlags |= 4;
    }

}
