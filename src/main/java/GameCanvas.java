/*
 * Runs a tile-map game screen whose state lives almost entirely in static fields that every method
 * shares. Map tiles are rendered into a wrapping offscreen image 17 by 13 tiles in size. scrollTo
 * repaints only the strips that come into view, and drawBackdrop copies the image to the screen in
 * four clipped pieces. Movement and placement checks turn 8.8 fixed-point positions into tile
 * indices and consult collisionMap, where bit 0x40 marks cells written at run time. Two menus read
 * the frame's key bits: a two-option panel started by openMenu and run by drawMenu, and an action
 * list built from menuData, run by updateActionMenu and drawn by drawActionMenu.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    static boolean soundEnabled;
    public static int gameLoop;
    public static int selectedSlot = -1;
    static byte[][] display = new byte[5][2];
    static byte[][] cellFlags = new byte[5][5];
    static int pendingCount;
    static boolean pendingRedraw;
    static byte[] tileBytes;
    static byte[] saveBuffer;
    static int tileCount;
    static byte[] progressFlags = new byte[7];
    static int menuIndex;
    static int cursorX;
    static int cursorY;
    static int lineHeight;
    static int scrollOffset;
    /**
     * Starts with every bit below the sign bit set.
     */
    static int dirtyFlags = Integer.MAX_VALUE;
    static int pageIndex;
    static BattleUnit focusedPet;
    static byte[] petStates;
    static short[] shortTable;
    static boolean saveDirty;
    static int animStep;
    static boolean busy;
    static int waitCounter;
    /**
     * Bit n of slotMasks[s] lets action-menu entry n (n below 7) appear for the pet in slot s;
     * entries 7 and above are not masked.
     */
    static int[] slotMasks = new int[10];
    static BattleUnit targetPet;
    static int pointerX = 0;
    static int promptIndex = 0;
    static int cooldown;
    static int lastKey;
    static boolean dialogOpen;
    /**
     * Seven action-menu rows of five ints each: offset 2 is the command, offset 3 a flag and
     * offset 4 the label entry. Rows are packed in the order they are displayed.
     */
    static int[] menuData = new int[35];
    static int retryCount;
    static int scrollLimit;
    static int tickCount;
    static boolean blockedFlag;
    /**
     * Slot 5 is moved onto the action-menu target, and slots 6 and 7 own the animations that
     * isHeldAnimation tests.
     */
    static BattleUnit[] pets = new BattleUnit[10];
    static int roundTimer;
    static int pendingState = -1;
    static int gameState;
    static boolean inTransition;
    static boolean showFrame = true;
    static boolean hidden;
    static int currentKey;
    static long deadline;
    static int phase;
    static int zoneCount;
    static int actorCount;
    static int bufferIndex;
    static int scrollPos;
    static int scrollTarget;
    static BitmapFont hud;
    static BitmapFont[] tiles;
    /**
     * mapRows[0] holds tile indices row by row, mapWidth bytes per row; drawTiles draws tile 255
     * when it is null.
     */
    static byte[][] mapRows = new byte[3][];
    static byte[][] mapCols = new byte[3][];
    static byte[] bufferBytes;
    static int mapWidth;
    static int mapHeight;
    static Image backdrop;
    static Graphics offscreen;
    /**
     * Tile of the last scroll position; scrollTo treats -1 in both this and cursorTileY as an
     * empty buffer that needs a full redraw.
     */
    static int cursorTileX;
    static int cursorTileY;
    /**
     * Pixel position passed to the last scrollTo call; its tile, not cursorTileX, is the base for
     * the strip calculation.
     */
    static int cursorPixelX;
    static int cursorPixelY;
    static int mode;
    static int subMode;
    static int selectionFlags;
    static boolean spriteLoaded;
    static BitmapFont font;
    static int menuSelection;
    static boolean firstRun;
    static BattleUnit hoverPet;
    /**
     * 127 requests all seven low redraw bits at once, while the action menu sets only bit 4.
     */
    static int redrawMask;
    static int screenFlags;
    static byte[] directionBytes = new byte[3];
    static int hoverSlot;
    static int dropCount = 0;
    static byte[] settings = new byte[4];
    static int[][] gridSlots = new int[4][2];
    static int scrollDelta;
    static int pressHold;
    static int pendingAction;
    static int lastAction;
    static int repeatCount;
    static int dragX;
    static int dragY;
    static int spawnX;
    static int spawnTimer;
    static int spawnY;
    static byte[] bitstream;
    static int nextId;
    static int bonusTimer;
    static int idleTicks;
    static BitmapFont hudFont;
    static int cacheDirty;
    static int fadeStep;
    static int bubbleWidth;
    static int animIndex;
    static int bubbleY;
    static int actionId;
    static int idleTimer;
    static int idleFrames;
    static boolean paused;
    static int stage;
    static int savedStage;
    static int savedSlot;
    static int autoMode;
    static int pendingY;
    static int angleOffset;
    static boolean canUndo;
    static boolean hasFood;
    static boolean gridDirty;
    static int loadStage;
    static int reminderTimer;
    static int hungerTimer;
    static short[] valueTable;
    static byte[] eventBytes;
    static int markerX;
    static int markerY;
    static Animation cursorAnimation;
    static int tutorialStep;
    static int tutorialTimer;
    static BattleUnit tutorialPet;
    static int tutorialFlags;
    /**
     * Packs an entry index in the low byte and a pet slot above it, as unpacked in drawActionMenu.
     */
    static int tutorialHint;
    static int tutorialTarget;
    static int tutorialCounter;
    static Animation markerAnimation;
    static int markerPosX;
    static int markerPosY;
    static Animation selectionAnimation;
    static Animation[] effectAnimations;
    static int[] effectX;
    static int[] effectY;
    /**
     * One byte per tile, row-major. Zero is free, values carrying bit 0x40 are written by markArea
     * and markTile, and 4 blocks only the animations of pets 6 and 7.
     */
    static byte[] collisionMap;
    /**
     * Parallel to collisionMap; any entry other than -1 makes tileAt report 9.
     */
    static byte[] objectMap;
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * 8.8 fixed point; drawBackdrop takes the integer pixel modulo the buffer size.
     */
    static int cameraX;
    static int cameraY;
    static int cameraSpeedX;
    static int cameraSpeedY;
    static int viewMinX;
    static int viewMinY;
    static int viewMaxX;
    static int viewMaxY;
    static Animation pointerAnimation;
    static boolean pointerVisible;
    static boolean pointerPressed;
    static int nextState;
    static int returnState;
    static int previousState;
    static int waitTicks;
    static int dropSlot;
    static byte[] levelData;
    static byte[] audioData;
    static byte[] introBank;
    static BattleUnit heroActor;
    static int sliderX;
    static int sliderY;
    static boolean menuLocked;
    static boolean introDone;
    static short[][] animTable;
    static Graphics screenGraphics;
    private Image backBuffer2;
    private Graphics backBufferGraphics;
    static long elapsed;
    static boolean musicPlaying;
    static long lastFrameMillis;
    static int globalFrame;
    static long frameDelta;
    private static long lastFrameTime;
    static int keyFlags;
    static int keysHeld;
    static int keysRepeated;
    /**
     * The menus compare this with ==, so a key only matches when it is the only bit set.
     */
    static int keysPressed;
    static int keysReleased;
    static int keyTimer;
    static int pressedKeyCode;
    static byte[] charMap;
    static BitmapFont[] tileSets;
    static int activeTileSet;
    static final int[] groupStates;
    static final int[] extraStates;
    static final int[] baseStates;
    static boolean introShown;
    static int introTimer;
    static boolean introSkipped;
    static boolean introFinished;
    static int messageIndex;
    static byte[] messageBytes;
    static int messageTimer;
    static boolean messageVisible;
    static int messageX;
    static int messageY;
    static int[][] messageRects;
    static int messageCount;
    static boolean popupVisible;
    static Animation popupAnimation;
    static Animation iconAnimation;
    static int popupX;
    static int popupY;
    static int popupWidth;
    static int popupHeight;
    static int popupTimer;
    static int popupType;
    static boolean popupClosing;
    static int[][] shopRects;
    static int[][] shopItems;
    static byte[] shopStock;
    static Animation[] shopIcons;
    static Animation[] shopLabels;
    static boolean firstVisit;
    static int shopIndex;
    static short[][] pathTable;
    static int pathStart;
    static int pathEnd;
    static boolean pathFound;
    private static Command OK_COMMAND;
    private static Command BACK_COMMAND;
    private static byte[] packBuffer;
    static InputStream packStream;
    private static String packName;
    private static int packCount;
    private static int[] packOffsets;
    private static int packHeaderSize;
    private static int[] packSizes;
    private static int packTotal;
    static Random random;
    private static byte[][] packEntries;
    static Player[] players;
    static int soundIndex;
    static int soundVolume;
    public static int soundState;

    static {
        settings[0] = 5;
        settings[1] = 0;
        settings[2] = 0;
        settings[3] = 0;
        savedSlot = 0;
        previousState = -1;
        menuLocked = false;
        introDone = false;
        int[] bounds = {0, 0, 4096, 4096};
        keyFlags = 0;
        pressedKeyCode = -1;
        charMap = new byte[]{46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54, -53, -52,
                -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 45, 43, 47, -87, 40, 41, 35, 37,
                38, 42, 60, 61, 62, -33, -47};
        tileSets = new BitmapFont[3];
        activeTileSet = 1;
        groupStates = new int[]{7, 8, 9, 10};
        extraStates = new int[]{11, 12};
        baseStates = new int[]{0, 1, 2, 3, 4};
        introShown = false;
        messageIndex = 0;
        messageBytes = new byte[3];
        shopRects = new int[1][6];
        firstVisit = true;
        String[] mimeTypes = {null, "audio/x-wav", "audio/midi", null, null, "audio/amr", null, null, null, null, null, null,
                null, null, null, null, null, null, null};
        soundState = 0;
    }

    // Redraws only the tile strips of the offscreen buffer that scrolled into view.
    private static void scrollTo(int x, int y) {
        // Tiles are 8 pixels, matching the 17 by 13 tiles that the offscreen buffer holds.
        int tileX = x / 8;
        int tileY = y / 8;
        // Same tile as last time: nothing new enters the buffer, so only the pixel position is
        // stored for the next call.
        if (tileX == cursorTileX && tileY == cursorTileY) {
            cursorTileX = tileX;
            cursorTileY = tileY;
            cursorPixelX = x;
            cursorPixelY = y;
            return;
        }
        int oldTileX = cursorPixelX / 8;
        int oldTileY = cursorPixelY / 8;
        // A first call, or a jump of a full buffer width (17 columns) or height (13 rows), leaves
        // nothing reusable, so the whole new view is drawn.
        if (cursorTileX == -1 && cursorTileY == -1 || Math.abs(tileX - oldTileX) >= 17 || Math.abs(tileY - oldTileY) >= 13) {
            drawTiles(tileX, tileY, tileX + 17, tileY + 13);
        } else {
            // minX and maxX become the smaller and larger of the old and new tile columns, and
            // minY/maxY do the same for rows; maxX is the sum of both minus minX.
            int minX = x >= cursorPixelX ? oldTileX : tileX;
            int minY = y >= cursorPixelY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            int columnLeft;
            int columnRight;
            // Column strip, right bounds exclusive. Moving right from tile 3 to 5 gives minX 3,
            // maxX 5, columnLeft 20 and columnRight 22, so columns 20 and 21 at the right edge of
            // the new view 5..21 are drawn. Moving left from 5 to 3 draws columns 3 and 4.
            if ((columnRight = (columnLeft = cursorPixelX < x ? minX + 17 : minX) - minX + maxX) == columnLeft) {
                // With an unchanged tile column the strip would be empty. It is widened by one
                // column on the side the pixel position moved toward; with no horizontal pixel
                // movement it stays empty and drawTiles draws nothing.
                if (x > cursorPixelX) {
                    columnLeft--;
                } else if (x < cursorPixelX) {
                    columnRight++;
                }
            }
            int columnTop;
            // The column strip spans all 13 rows of the new view, starting at the new tile row:
            // maxY when moving down, minY when moving up.
            int columnBottom = columnTop = cursorPixelY <= y ? maxY : minY;
            drawTiles(columnLeft, columnTop, columnRight, columnBottom + 13);
            // The row strip covers only columns maxX up to minX + 17, which the old and new view
            // share, so it does not repaint the column strip. In the example above that is columns
            // 5..19.
            int rowLeft = maxX;
            int rowRight = minX + 17;
            // Moving down from row 2 to 4 gives rowTop 15 and rowBottom 17, so rows 15 and 16 at
            // the bottom of the new view 4..16 are drawn.
            int rowTop = cursorPixelY < y ? minY + 13 : minY;
            int rowBottom;
            // An empty row range is widened by one row toward the movement, mirroring the column
            // case.
            if ((rowBottom = cursorPixelY < y ? maxY + 13 : maxY) == rowTop) {
                if (y > cursorPixelY) {
                    rowTop--;
                } else if (y < cursorPixelY) {
                    rowBottom++;
                }
            }
            drawTiles(rowLeft, rowTop, rowRight, rowBottom);
        }
        // Stored last so that the next call measures its movement from this position.
        cursorTileX = tileX;
        cursorTileY = tileY;
        cursorPixelX = x;
        cursorPixelY = y;
    }

    // Draws map tiles into the wrapping 136x104 offscreen buffer.
    private static void drawTiles(int left, int top, int right, int bottom) {
        // Right and bottom are exclusive and cut to the map size; left and top are used as given.
        if (right > mapWidth) {
            right = mapWidth;
        }
        if (bottom > mapHeight) {
            bottom = mapHeight;
        }
        // An empty range in either direction draws nothing.
        if (left != right && top != bottom) {
            int rowStart = top * mapWidth;
            // The clip covers the whole 136x104 buffer, which is 17 by 13 tiles of 8 pixels.
            offscreen.setClip(0, 0, 136, 104);
            tileSets[0].beginTiles(offscreen);
            int row = top;
            while (row < bottom) {
                int pixelX = left << 3;
                // Map pixel positions wrap by the buffer size, so tile (20, 3) lands at x 160 %
                // 136 = 24, y 24. Each map tile has one fixed buffer cell, and scrolling
                // overwrites the cells that left the view.
                int pixelY = (row << 3) % 104;
                int column = left;
                while (column < right) {
                    // Map bytes are read unsigned; when there is no map row data, tile 255 is
                    // drawn.
                    int tile = mapRows[0] == null ? 255 : mapRows[0][column + rowStart] & 0xff;
                    int drawX = pixelX % 136;
                    tileSets[0].drawTile(offscreen, tile, drawX, pixelY);
                    column++;
                    pixelX += 8;
                }
                row++;
                rowStart += mapWidth;
            }
        }
    }

    // Copies the wrapping offscreen buffer to the screen in four pieces.
    private static void drawBackdrop(int x, int y) {
        // cameraX is 8.8, so >> 8 gives the pixel, and for non-negative values the << 3 followed
        // by / 8 leaves it unchanged. Taken modulo 136, it is the buffer column where the view
        // begins.
        int srcX = (cameraX >> 8 << 3) / 8 % 136;
        int srcY = (cameraY >> 8 << 3) / 8 % 104;
        // With srcX 14, the first piece is 122 pixels wide and the wrapped piece is 14 wide. The
        // wrapped piece is copied from buffer column srcX - wrapWidth = 0 and placed right of the
        // first; rows split the same way using 104.
        int firstWidth = 136 - srcX;
        int wrapWidth = 136 - firstWidth;
        int firstHeight = 104 - srcY;
        int wrapHeight = 104 - firstHeight;
        // drawRegion narrows the clip with clipRect, so the caller's clip is saved and put back
        // after every piece. Otherwise later pieces would be clipped to the earlier rectangle and
        // vanish.
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        drawRegion(screenGraphics, backdrop, srcX, srcY, firstWidth, firstHeight, x, y);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawRegion(screenGraphics, backdrop, srcX - wrapWidth, srcY, wrapWidth, firstHeight, x + firstWidth, y);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawRegion(screenGraphics, backdrop, srcX, srcY - wrapHeight, firstWidth, wrapHeight, x, y + firstHeight);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawRegion(screenGraphics, backdrop, srcX - wrapWidth, srcY - wrapHeight, wrapWidth, wrapHeight, x + firstWidth, y + firstHeight);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY) {
        // clipRect intersects the current clip with the destination rectangle. The whole image is
        // then drawn offset so that its (srcX, srcY) falls on (destX, destY), and only that window
        // shows. The clip stays narrowed after return.
        graphics.clipRect(destX, destY, width, height);
        graphics.drawImage(image, destX - srcX, destY - srcY, 0);
    }

    /**
     * Acts on targetPet for action commands 3 and 2; any other value does nothing.
     */
    private static void handleMenuCommand(int i) {
        switch(i) {
        case 3:
            enterActorMenu(targetPet, false);
            return;
        case 2:
            // Stops the target, puts pets[5] on its position with state 12, then hides the target
            // and leaves it pending state 98.
            targetPet.velY = 0;
            targetPet.velX = 0;
            runScript(11, 0);
            setInteractMode(4);
            pets[5].posX = targetPet.posX;
            pets[5].posY = targetPet.posY;
            pets[5].stateId = 12;
            targetPet.hidden = true;
            targetPet.guarded = false;
            targetPet.clearSubAnimations();
            targetPet.pendingState = 98;
            break;
        default:
            break;
        }
    }

    /**
     * Makes unit the menu target and runs script 13. pets[5] is placed on the target with state 8
     * and the target is marked alerted; with flag set the target also gets pending state 93.
     */
    private static void enterActorMenu(BattleUnit unit, boolean flag) {
        targetPet = unit;
        runScript(13, 0);
        setInteractMode(-1);
        pets[5].posX = targetPet.posX;
        pets[5].posY = targetPet.posY;
        pets[5].stateId = 8;
        targetPet.alerted = true;
        targetPet.guarded = false;
        if(flag)
            targetPet.pendingState = 93;
    }

    /**
     * Only option 1 is gated: it is available when stage is 63 to 66 or above 68. Every other
     * index is enabled, so option 0 always passes and drawMenu's skip loops end.
     */
    private static boolean isOptionEnabled(int index) {
        switch (index) {
            case 1:
                if(stage >= 63 && stage <= 66 || stage > 68)
                    return true;
                return false;
            default:
                return true;
        }
    }

    private static void openMenu() {
        // Option 0 starts highlighted. busy makes drawMenu draw and read keys, and cursorX -1
        // means option 1 has not been confirmed yet; resetKeys runs before the first menu frame.
        animStep = 0;
        busy = true;
        redrawMask = 127;
        cursorX = -1;
        resetKeys();
        runScript(24, 0);
        prepareMenu(-1, 31, true);
    }

    /**
     * Draws the panel and handles its keys in the same call, so it has to run once per frame while
     * busy; with busy false it does nothing.
     */
    private static void drawMenu() {
        if (busy) {
            drawPanel(10, 31, 108, 71, 16777215);
            // Options start at y 53, 10 pixels apart, and option n is labelled with entry 181 + n.
            int rowY = 53;
            font.color = 2;
            for (int option = 0; option < 2; option++) {
                if (isOptionEnabled(option)) {
                    // blinks the option the tutorial points at
                    if (tutorialStep == 9 && tutorialTarget == option && (globalFrame >> 1 & 1) == 0) {
                        font.color = 0;
                    } else {
                        font.color = 2;
                    }
                    font.drawBytes(screenGraphics, getEntry(181 + option), 49, rowY, 0);
                    if (option == animStep) {
                        font.color = 2;
                        font.drawString(screenGraphics, ">", 39, rowY, 0);
                    }
                }
                rowY += 10;
            }
            font.color = 2;
            // The title is entry 188; anchor 17 is Graphics.HCENTER | Graphics.TOP, so it is
            // centred on x 64.
            font.drawBytes(screenGraphics, getEntry(188), 64, 36, 17);
            // Keys are ignored while idleTimer is positive or gameState is 35 or 36.
            if (idleTimer <= 0 && gameState != 35 && gameState != 36) {
                if (keysPressed == 16384) {
                    redrawMask = 127;
                    closeMenu();
                    redrawMask = 127;
                    return;
                }
                if (keysPressed == 1) {
                    // Moving up wraps from 0 to 1 and skips disabled options; when option 1 is
                    // disabled the highlight stays on 0.
                    do {
                        if (--animStep < 0) {
                            animStep = 1;
                        }
                    } while (!isOptionEnabled(animStep));
                    return;
                }
                if (keysPressed == 2) {
                    do {
                        if (++animStep >= 2) {
                            animStep = 0;
                        }
                    } while (!isOptionEnabled(animStep));
                    return;
                }
                // Once cursorX is above -1, option 1 counts as confirmed without a key press, so
                // this branch runs again every frame while option 1 is current and busy stays set.
                if (keysPressed == 16 || animStep == 1 && cursorX > -1) {
                    redrawMask = 127;
                    switch (animStep) {
                        case 0:
                            closeMenu();
                            return;
                        case 1:
                            if (cursorX == -1) {
                                cursorX = 0;
                            }
                            // nextState is saved in previousState before it is switched to 2.
                            previousState = nextState;
                            nextState = 2;
                            gameState = 30;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reverses openMenu: busy false stops drawMenu, and the selection animation gets animId -1,
     * which markArea skips.
     */
    private static void closeMenu() {
        hidden = false;
        setInteractMode(0);
        gameState = 33;
        busy = false;
        selectionAnimation.animId = -1;
        redrawMask = 127;
    }

    // Positions are 8.8 fixed point; a tile is 8 pixels wide.
    private static boolean canMoveTo(Animation animation, int x, int y) {
        // Returns true when the animation has no bounds. Otherwise the box placed at (x, y) has to
        // stay in the map and touch no blocking cell.
        int[] bounds;
        if ((bounds = animation.getBounds(false)) != null) {
            // Animations of pets 6 and 7 are tested as the single point (x, y). Others use their
            // bounds shifted to (x, y) and shrunk by 1024, which is 4 pixels in 8.8, on every
            // side.
            if (isHeldAnimation(animation)) {
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = x;
                bounds[3] = y;
            } else {
                bounds[0] += x + 1024;
                bounds[1] += y + 1024;
                bounds[2] += x - 1024;
                bounds[3] += y - 1024;
            }
            // A box narrower than 8 pixels turns inverted after shrinking, so it is collapsed onto
            // its left or top edge.
            if (bounds[2] < bounds[0]) {
                bounds[2] = bounds[0];
            }
            if (bounds[3] < bounds[1]) {
                bounds[3] = bounds[1];
            }
            // Dividing by 8 then shifting by 8 turns an 8.8 position into a tile: x 25600 is pixel
            // 100, 25600 / 8 = 3200, and 3200 >> 8 = 12.
            bounds[0] = bounds[0] / 8 >> 8;
            bounds[1] = bounds[1] / 8 >> 8;
            bounds[2] = bounds[2] / 8 >> 8;
            bounds[3] = bounds[3] / 8 >> 8;
            // A bottom tile equal to mapHeight still passes this check.
            if (bounds[0] < 0 || bounds[1] < 0 || bounds[2] >= mapWidth || bounds[3] > mapHeight) {
                return false;
            }
            BattleUnit other;
            // Pets 6 and 7 cannot move onto the tile holding the other one; only the box's
            // top-left tile is compared.
            if ((hoverPet.slot == 6 || hoverPet.slot == 7) && (other = pets[hoverPet.slot == 6 ? 7 : 6]).posX / 8 >> 8 == bounds[0]
                    && other.posY / 8 >> 8 == bounds[1]) {
                return false;
            }
            for (int row = bounds[1]; row <= bounds[3]; row++) {
                for (int column = bounds[0]; column <= bounds[2]; column++) {
                    // The index is checked against the array length. Nonzero cells block, except
                    // value 4, which blocks only the animations of pets 6 and 7; marked cells (64
                    // + value) block everything.
                    if (row * mapWidth + column < collisionMap.length && collisionMap[row * mapWidth + column] != 0
                            && (collisionMap[row * mapWidth + column] != 4 || collisionMap[row * mapWidth + column] == 4 && isHeldAnimation(animation))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Applies markArea's marking rule to one tile given in tile coordinates, without a range
     * check.
     */
    private static void markTile(int x, int y, int value) {
        int index = y * mapWidth + x;
        // Clearing only touches cells with bit 0x40, so map obstacles survive. Marking writes 64 +
        // value only into free cells, so value 3 stores 67; values 1 to 63 keep bit 0x40 and can
        // be cleared later.
        if (value == 0) {
            if ((collisionMap[index] & 0x40) != 0) {
                collisionMap[index] = (byte) value;
                return;
            }
        } else if (collisionMap[index] == 0) {
            collisionMap[index] = (byte) (64 + value);
        }
    }

    /**
     * Marks (value nonzero) or unmarks (value 0) every tile under the animation's box at (x, y),
     * using canMoveTo's box and tile conversion. It does nothing without a collision map, an
     * animation, an animId other than -1, or bounds. A box that leaves the map is skipped whole,
     * not cut.
     */
    static final void markArea(Animation animation, int x, int y, int value) {
        int[] bounds;
        if (collisionMap != null && animation != null && animation.animId != -1 && (bounds = animation.getBounds(false)) != null) {
            if (isHeldAnimation(animation)) {
                bounds[0] = x;
                bounds[1] = y;
                bounds[2] = x;
                bounds[3] = y;
            } else {
                bounds[0] += x + 1024;
                bounds[1] += y + 1024;
                bounds[2] += x - 1024;
                bounds[3] += y - 1024;
            }
            if (bounds[2] < bounds[0]) {
                bounds[2] = bounds[0];
            }
            if (bounds[3] < bounds[1]) {
                bounds[3] = bounds[1];
            }
            bounds[0] = bounds[0] / 8 >> 8;
            bounds[1] = bounds[1] / 8 >> 8;
            bounds[2] = bounds[2] / 8 >> 8;
            bounds[3] = bounds[3] / 8 >> 8;
            if (bounds[0] >= 0 && bounds[1] >= 0 && bounds[2] < mapWidth && bounds[3] <= mapHeight) {
                for (int row = bounds[1]; row <= bounds[3]; row++) {
                    for (int column = bounds[0]; column <= bounds[2]; column++) {
                        int index = row * mapWidth + column;
                        if (index >= collisionMap.length) {
                            continue;
                        }
                        if (value == 0) {
                            if ((collisionMap[index] & 0x40) != 0) {
                                collisionMap[index] = (byte) value;
                            }
                        } else if (collisionMap[index] == 0) {
                            collisionMap[index] = (byte) (64 + value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the cell under an 8.8 position. Negative tiles and the last column and last row
     * return -1, and no collision map reads as 0. An object (objectMap not -1) reports 9 over the
     * collision value, so objectMap has to exist whenever collisionMap does.
     */
    static final int tileAt(int x, int y) {
        int column = x / 8 >> 8;
        int row = y / 8 >> 8;
        if (column >= 0 && row >= 0 && column < mapWidth - 1 && row < mapHeight - 1) {
            if (collisionMap == null) {
                return 0;
            }
            int index = row * mapWidth + column;
            if (objectMap[index] != -1) {
                return 9;
            }
            return collisionMap[index];
        }
        return -1;
    }

    // Returns a negative code for the map edge that was crossed.
    static final int tileOrEdgeAt(int x, int y) {
        // Left gives -2, right -1, top -4 and bottom -3. Columns are checked first, so a corner
        // reports its column edge. Unlike tileAt, the last row and column count as inside and
        // objectMap is ignored.
        int column;
        if ((column = x / 8 >> 8) < 0) {
            return -2;
        }
        if (column >= mapWidth) {
            return -1;
        }
        int row;
        if ((row = y / 8 >> 8) < 0) {
            return -4;
        }
        if (row >= mapHeight) {
            return -3;
        }
        if (collisionMap == null) {
            return 0;
        }
        int index = row * mapWidth + column;
        return collisionMap[index];
    }

    /**
     * True for animation 0 or 1 of pets[6] or pets[7], compared by identity; an empty slot is
     * skipped.
     */
    private static boolean isHeldAnimation(Animation animation) {
        BattleUnit first = pets[6];
        BattleUnit second = pets[7];
        if (first != null && (animation == first.animations[0] || animation == first.animations[1])
                || second != null && (animation == second.animations[0] || animation == second.animations[1])) {
            return true;
        }
        return false;
    }

    /**
     * Runs one frame of the open action menu: cooldown is the highlighted row among lastKey rows.
     * Key 16 confirms the row's command and key 32 runs command 9; otherwise scrollLimit is
     * refreshed.
     */
    private static void updateActionMenu() {
        int oldLimit = scrollLimit;
        // Rebuilt every call and compared with its old value at the end, so redraw bit 4 is set
        // only on a change.
        scrollLimit = -1;
        if (targetPet != null) {
            int animId = targetPet.animations[0].animId;
            // The menu closes by itself when the target in slot 6 shows animation 2 or 13, or the
            // target in slot 7 shows animation 2.
            if (targetPet.slot == 6 && (animId == 2 || animId == 13)) {
                closeActionMenu();
                return;
            }
            if (targetPet.slot == 7 && animId == 2) {
                closeActionMenu();
                return;
            }
        }
        // keysRepeated 2 moves down and 1 moves up, both wrapping; with lastKey 4, going up from
        // row 0 lands on row 3.
        if (keysRepeated == 2) {
            if (++cooldown >= lastKey) {
                cooldown = 0;
            }
        } else if (keysRepeated == 1) {
            if (--cooldown < 0) {
                cooldown = lastKey - 1;
            }
        } else if (keysPressed == 16 || keysPressed == 32) {
            BattleUnit unit = targetPet;
            int command;
            if (keysPressed == 32) {
                command = 9;
            } else {
                pets[5].animations[0].frame = 0;
                pets[5].animations[0].frameTime = 0;
                // Without a target, each row before the last one (before the last two when stage
                // is above 54) picks a pet through petAtRow and focuses it instead of running a
                // command.
                if (targetPet == null && cooldown < lastKey - (stage <= 54 ? 1 : 2)) {
                    gameLoop = petAtRow(cooldown);
                    focusPet(gameLoop);
                    return;
                }
                // Rows are 5 ints wide, so row 2's command is menuData[12] and its flag is
                // menuData[13].
                int commandIndex = cooldown * 5 + 2;
                command = menuData[commandIndex];
            }
            int flagIndex = cooldown * 5 + 3;
            int flag = menuData[flagIndex] != 0 ? 1 : 0;
            switch (command) {
                case 0:
                    // retryCount drops to -1 when it is 0 for command 0, or 1 for command 1.
                    if (retryCount == 0) {
                        retryCount = -1;
                    }
                    targetPet.queueState(98);
                    handleMenuCommand(2);
                    break;
                case 1:
                    if (retryCount == 1) {
                        retryCount = -1;
                    }
                    handleMenuCommand(3);
                    pets[gameLoop].clearSubAnimations();
                    break;
                case 3:
                    applyToPet(targetPet.slot);
                    break;
                case 4:
                    {
                        // With its flag set, command 4 shows message 167 and closes the menu.
                        // Without the flag, the target plays animation 1 and control falls through
                        // into the shared code for 5 to 7.
                        if (flag != 0) {
                            showMessage(0, 167, -1, 1, -1, 1, null, -1);
                            closeActionMenu();
                            return;
                        }
                        targetPet.playAnimation(0, 1);
                    }
                case 5:
                case 6:
                case 7:
                    {
                        // Commands 5 to 7 return early before stage 7, which leaves the menu open
                        // and skips the cleanup below.
                        if (command != 4 && stage < 7) {
                            return;
                        }
                        runScript(10, command);
                        pets[6].params[0] = command;
                        // Only commands 5 to 7 put pets 5 and 6 into state 14; command 4 just
                        // stores its number in params[0] like them.
                        if (command != 4) {
                            pets[6].stateId = 14;
                            pets[5].stateId = 14;
                        }
                        setInteractMode(0);
                        targetPet = null;
                        break;
                    }
                case 8:
                    {
                        // command is 8 here, so params[0] becomes 0.
                        pets[7].params[0] = command - 8;
                        targetPet.playAnimation(0, 1);
                        setInteractMode(0);
                        targetPet = null;
                        break;
                    }
                case 10:
                    {
                        // On stage 56 with nextState 0, pets[0]'s progress is reset once;
                        // display[0][1] records nextState so that a second confirm does not repeat
                        // it.
                        if (stage == 56 && nextState == 0 && display[0][1] != nextState) {
                            pets[0].resetProgress();
                            display[0][1] = (byte) nextState;
                        }
                        focusPet(-1);
                        runScript(25, 0);
                        break;
                    }
                default:
                    // Command 9 and unknown commands end here: a target below slot 5 loses guarded
                    // and the menu drops its target.
                    if (targetPet != null && targetPet.slot < 5) {
                        targetPet.guarded = false;
                    }
                    setInteractMode(0);
                    targetPet = null;
                    break;
            }
            // unit holds the target from before the switch; pets[5] follows it only when a command
            // kept a target.
            if (targetPet != null) {
                pets[5].posX = unit.posX;
                pets[5].posY = unit.posY;
            }
            placeUnit(pets[5], 0, 0);
            // Every confirmed command except the early returns closes the menu and requests redraw
            // bit 4.
            dialogOpen = false;
            redrawMask |= 4;
            return;
        }
        // On a frame with no confirm, scrollLimit takes the row's label entry when there is a
        // target. Without one it takes the row index, or -1 on the last row.
        int rowIndex = cooldown * 5;
        if (targetPet != null) {
            scrollLimit = menuData[rowIndex + 4];
        } else {
            scrollLimit = cooldown;
            if (scrollLimit >= lastKey - 1) {
                scrollLimit = -1;
            }
        }
        if (scrollLimit != oldLimit) {
            redrawMask |= 4;
        }
    }

    /**
     * Draws the menu box beside the target or the pointer. Positions are 8.8, so >> 8 gives
     * pixels, and the offsets turn them into screen coordinates; the box is 80 pixels wide with
     * 10-pixel rows.
     */
    private static void drawActionMenu(int offsetX, int offsetY) {
        if (dialogOpen) {
            int left;
            int top;
            if (targetPet != null) {
                left = (targetPet.posX >> 8) - offsetX;
                top = (targetPet.posY >> 8) - offsetY;
            } else {
                left = (pointerX >> 8) - offsetX;
                top = (promptIndex >> 8) - offsetY;
            }
            int height = lastKey * 10;
            // The box is kept within x 2..126 and y 23..110. With lastKey 4 it is 40 tall, so a
            // top of 90 becomes 70.
            if (left < 2) {
                left = 2;
            }
            if (left + 80 > 126) {
                left = 46;
            }
            if (top < 23) {
                top = 23;
            }
            if (top + height > 110) {
                top = 112 - height - 2;
            }
            screenGraphics.setColor(16775377);
            screenGraphics.fillRect(left, top, 80, height);
            screenGraphics.setColor(16236650);
            screenGraphics.drawRect(left, top, 80, height);
            int rowY = top;
            int dataIndex = 0;
            int entry = 0;
            int row = 0;
            int hintEntry = tutorialHint & 0xff;
            int hintSlot = tutorialHint >> 8;
            // row counts drawn rows and entry counts candidates. dataIndex advances only for drawn
            // rows, so menuData follows display order, not entry numbers. With a target, entries
            // from 7 up always pass, so the loop ends.
            while (row < lastKey) {
                // entries below 7 are shown only if the pet's slot mask allows them
                if (targetPet != null ? entry >= 7 || (slotMasks[targetPet.slot] & 1 << entry) != 0 : entry < lastKey) {
                    int command = menuData[dataIndex + 2];
                    int flag = menuData[dataIndex + 3];
                    font.color = 2;
                    if (row == cooldown) {
                        screenGraphics.setColor(16759651);
                        screenGraphics.fillRect(left, rowY, 80, 10);
                        screenGraphics.setColor(16476683);
                        screenGraphics.drawRect(left, rowY, 80, 10);
                    }
                    // During tutorial step 6 the hinted row flashes for 9 of every 16 frames. A
                    // hint entry of 7 matches command 3 and 8 matches command 9, instead of an
                    // entry number.
                    if (tutorialStep == 6 && targetPet != null && hintSlot == targetPet.slot
                            && (entry == hintEntry || hintEntry == 7 && command == 3 || hintEntry == 8 && command == 9) && (globalFrame & 0xf) > 6) {
                        screenGraphics.setColor(65280);
                        screenGraphics.fillRect(left + 1, rowY + 1, 79, 9);
                    }
                    // Label values below 5 show the cellFlags bytes of the pet at that row; other
                    // values are looked up with getEntry.
                    font.drawBytes(screenGraphics, menuData[dataIndex + 4] < 5 ? cellFlags[petAtRow(row)] : getEntry(menuData[dataIndex + 4]), left + 2, rowY + 1, 0);
                    row++;
                    rowY += 10;
                    dataIndex += 5;
                }
                entry++;
            }
        }
    }
}
