/*
 * Runs a tile-based game on a 128x128 canvas, with all state in static fields: the five slot
 * actors and the cursor actor share the actors array, and the camera and the menus are kept
 * alongside them. On each game frame, updateGameScreen advances the actors, updateCamera moves the
 * camera toward its focus and clamps it, and drawMap paints the background, actors, layered
 * sprites, marker and effects into a 128x91 view that starts 21 pixels down. Assets come from
 * resource packs read through one shared stream: loadAssetPath parses the offset table, seekEntry
 * positions the stream, and closePack resets it, so reads must fall between an open and a close.
 * Texts, images and MIDI players all load this way, and positions are fixed-point with 8
 * fractional bits.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Per slot: index 0 is the active flag set by activateSlot, index 1 is the team that
     * countTeamMembers and finishMove compare against.
     */
    static byte[][] slotState = new byte[5][2];
    static byte[][] slotUpgrades = new byte[5][5];
    static int selectedIndex;
    static boolean frozen;
    static byte[] introImage;
    static byte[] inputBuffer;
    static int gameMode;
    static int levelIndex;
    static int score;
    static int lives;
    /**
     * Starts with every bit set so every section redraws on the first frame; bit 0x10 gates
     * updateGameScreen.
     */
    static int dirtyFlags = Integer.MAX_VALUE;
    static int fadeStep;
    static Actor followTarget;
    static short[] tileData;
    static boolean angleDirty;
    static boolean paused;
    static Actor movingActor;
    static boolean targeting;
    static boolean cameraMoving;
    /**
     * Entries 0 to 4 belong to the slots in slotState and entry 5 is the cursor actor that
     * endSelection snaps and updateCamera moves.
     */
    static Actor[] actors = new Actor[10];
    static int screenState;
    static boolean menuOpen;
    static int introStep;
    static int phase;
    static int frameCounter;
    static int frameDelay;
    static BitmapFont[] unitImages;
    static int eventCode;
    static Graphics backGraphics;
    static int lineOffset;
    static boolean newGame;
    static BitmapFont dialog;
    static int continues;
    static boolean levelWon;
    static Actor focusedActor;
    static byte[] padState = new byte[4];
    /**
     * Receives a focused actor's position when endSelection ends a selection on an actor with a
     * slot index.
     */
    static int[][] gridSlots = new int[4][2];
    static int stage;
    static byte[] flagBytes;
    static BitmapFont hudImage;
    static int menuIndex;
    static int messageTimer;
    static int menuCount;
    static int startTurn;
    static int currentTurn;
    static int menuMode;
    static int transitionState;
    static int transitionDelay;
    static int angle;
    static boolean soundFlag;
    static boolean hintFlag;
    static int animTimer;
    static int animFrame;
    static int animSpeed;
    static byte[] messageBytes;
    static int scrollX;
    static int scrollY;
    static Sprite cursorSprite;
    static int effectLayer;
    static int menuSelection;
    static int menuTop;
    static int menuSize;
    static Sprite markerSprite;
    static int markerX;
    static int markerY;
    static Sprite shadowSprite;
    static Sprite[] effectSprites;
    static int[] frameTable;
    static byte[] levelBytes;
    static byte[] mapBytes;
    static int lastCameraX;
    static int lastCameraY;
    /**
     * Camera origin in world units with 8 fractional bits; drawMap shifts it right by 8 to get
     * pixels.
     */
    static int cameraX;
    static int cameraY;
    static int cameraMinX;
    static int cameraMinY;
    static int cameraMaxX;
    static int cameraMaxY;
    static int mapWidth;
    static int mapHeight;
    static Sprite spriteList;
    static boolean roundActive;
    static int activeTeam;
    static int roundTicks;
    static byte[] tileFlags;
    static Actor cameraActor;
    static int cameraFocusX;
    static int cameraFocusY;
    static short[][] pathTable;
    static Graphics screenGraphics;
    static int blinkCounter;
    static int titleState;
    static final int[] colorTable;
    static final int[] offsetTableX;
    static final int[] offsetTableY;
    static Sprite explosionSprite;
    static boolean cameraEnabled;
    private static Command leftCommand;
    private static Command rightCommand;
    private static byte[] skipBuffer;
    static InputStream packStream;
    private static String packName;
    private static int entryCount;
    /**
     * Holds entryCount + 1 end offsets with element 0 fixed at 0, so entry i spans entryOffsets[i]
     * to entryOffsets[i + 1].
     */
    private static int[] entryOffsets;
    /**
     * Byte length of the count and the offset table, added to every entry offset to get a stream
     * position.
     */
    private static int headerSize;
    private static int[] entrySizes;
    /**
     * Bytes consumed from packStream since it was opened; closePack sets it to -1.
     */
    private static int packPosition;
    static Random random;
    private static byte[][] textEntries;
    /**
     * Indexed by pack entry number, so a sound's slot matches the entry it was loaded from.
     */
    static Player[] players;
    static int soundMode;
    static int currentTrack;
    public static int scrollLine;

    /**
     * Draws one loading frame and returns whether to keep showing it. Loading counts as done once
     * phase reaches keyCode - 1; until then frameDelay feeds a progress bar, and afterwards
     * introImage blinks until a key is released.
     */
    private static boolean drawIntroFrame(int keyCode) {
        boolean done = phase >= keyCode - 1;
        // Progress is frameCounter in 8.8 fixed point; for example 12800 gives 50, doubled to 100,
        // which fills the bar, and larger values are capped at 100.
        int offset = done ? 0 : frameCounter >> 8;
        if (!done) {
            frameCounter += frameDelay;
        }
        screenGraphics.setClip(0, 0, 128, 128);
        screenGraphics.setColor(16296056);
        screenGraphics.fillRect(0, 0, 128, 128);
        if (done) {
            // Shows the prompt during four of every eight blinkCounter steps.
            if ((blinkCounter & 7) < 4) {
                dialog.drawBytes(screenGraphics, introImage, 64, 110, 3);
            }
        } else {
            dialog.currentImage = 1;
            dialog.drawBytes(screenGraphics, inputBuffer, 64, 110, 3);
        }
        if (!done) {
            drawHealthBar(64, 120, (offset << 1) > 100 ? 100 : offset << 1, 100);
        }
        // A phase of -1 is reset to 0, and that call returns false after drawing one frame.
        if (phase == -1) {
            phase = 0;
            return false;
        }
        if (done && !isKeyHeld()) {
            return false;
        }
        return true;
    }

    /**
     * Loads an image from a pack entry and draws it onto the back buffer at the given anchor.
     */
    private static void drawPageText(String asset, int entryIndex, int x, int y, int anchor) {
        BitmapFont img = loadImage(asset, entryIndex);
        img.setBounds(0);
        img.releaseBuffers();
        img.drawFrameParts(backGraphics, x, y, anchor, 0, 0, 0);
    }

    /**
     * Each call opens the pack, reads one entry and closes it again, so the next pack read always
     * reopens from the start.
     */
    private static BitmapFont loadImage(String asset, int entryIndex) {
        loadAssetPath(asset);
        byte[] data = sizeTable_read(entryIndex);
        closePack();
        BitmapFont img = new BitmapFont();
        img.load(data, 0);
        img.setBounds(0);
        img.releaseBuffers();
        return img;
    }

    private static void unloadPack() {
        closePack();
    }

    /**
     * Worked example of the snap: posX 5000 gives 5000 / 8 = 625, then 625 >> 8 = tile 2, shifted
     * back to 4096, plus 1024, which is 5120 or pixel 20, the middle of an 8-pixel tile.
     * Afterwards it fires event 15, clears the target unless keepTarget is set, saves the slot
     * position and leaves selection mode.
     */
    private static void endSelection(boolean keepTarget) {
        // snap the cursor actor to the centre of its tile
        actors[5].posX = (actors[5].posX / 8 >> 8 << 3 << 8) + 1024;
        actors[5].posY = (actors[5].posY / 8 >> 8 << 3 << 8) + 1024;
        triggerEvent(15, 0);
        if (!keepTarget) {
            focusedActor.setTarget(-1);
        }
        // Must run before focusedActor is cleared below, since it reads the actor's position.
        if (focusedActor.slotIndex != -1) {
            gridSlots[focusedActor.slotIndex][0] = focusedActor.posX;
            gridSlots[focusedActor.slotIndex][1] = focusedActor.posY;
        }
        focusedActor = null;
        selectedIndex = -1;
        setInteractMode(0);
    }

    /**
     * Once transitionState is 4, draws a black band from the left whose width is (8 - fadeStep) *
     * 16, from 0 at step 8 to the full 128 at step 0.
     */
    private static void drawFadeOut() {
        if (transitionState > 0 && (messageTimer <= 0 || stage >= 5 && stage <= 7) && transitionState != 3
                && transitionState == 4) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 21, (8 - fadeStep) * 16, 91);
            // At step 0 the next round starts: its ticks reset, currentTurn returns to startTurn,
            // and angleDirty forces a new angle before saved state is restored.
            if (fadeStep == 0) {
                roundTicks = 0;
                roundActive = true;
                currentTurn = startTurn;
                angleDirty = true;
                updateAngle();
                restoreState(true);
            }
            fadeStep--;
        }
    }

    /**
     * State 2 is the only value set here; drawFadeOut acts on 4, which drawMap sets once
     * transitionDelay reaches zero.
     */
    static final void requestTransition() {
        transitionState = 2;
    }

    // returns the text entry, optionally framed as "< text >"
    private static byte[] bracketText(int index, boolean open, boolean close) {
        byte[] text = getText(index);
        // Always has room for both markers and their spaces, whether or not they are written.
        byte[] result = new byte[text.length + 4];
        int pos = 0;
        if (open) {
            // Bytes 60 and 32 are '<' and a space; the closing pair below writes a space and '>'.
            result[pos++] = 60;
            result[pos++] = 32;
        }
        System.arraycopy(text, 0, result, pos, text.length);
        pos += text.length;
        if (close) {
            result[pos++] = 32;
            result[pos] = 62;
        }
        return result;
    }

    /**
     * Picks a new angle only when angleDirty is set and then clears the flag, so the angle stays
     * fixed until something marks it dirty again.
     */
    private static void updateAngle() {
        if (angleDirty) {
            angle = 360 * randomDirection();
            angleDirty = false;
        }
    }

    /**
     * Marks a slot active; the team is stamped and the actor activated only when that slot has an
     * entry in unitImages.
     */
    static final void activateSlot(int index) {
        slotState[index][0] = 1;
        if (unitImages[index] != null) {
            slotState[index][1] = (byte) activeTeam;
            if (actors[index] != null) {
                actors[index].activate();
            }
        }
    }

    /**
     * Ends a move only when tileAt returns 0 for the moving actor's position; otherwise
     * movingActor stays set and the check repeats on a later call.
     */
    private static void finishMove() {
        if (tileAt(movingActor.posX, movingActor.posY) == 0) {
            setInteractMode(-1);
            actors[5].cooldown = 10;
            movingActor.moving = false;
            if (movingActor.actorIndex < 5) {
                int tileX = movingActor.posX / 8 >> 8;
                int tileY = movingActor.posY / 8 >> 8;
                for (int other = 0; other < 5; other++) {
                    // Only other active slot actors on the active team whose flags bit 0 is clear
                    // are considered.
                    if (other != movingActor.actorIndex && slotState[other][0] != 0 && (actors[other].flags & 1) == 0
                            && slotState[other][1] == activeTeam) {
                        int otherX = actors[other].posX / 8 >> 8;
                        int otherY = actors[other].posY / 8 >> 8;
                        int distX = tileX - otherX < 0 ? -(tileX - otherX) : tileX - otherX;
                        int distY = tileY - otherY < 0 ? -(tileY - otherY) : tileY - otherY;
                        // team-mates within five tiles react to the move
                        if ((distX > distY ? distX : distY) <= 5) {
                            // Raises poor relations: a value below -43 becomes 26, and a value
                            // from -43 to 41 becomes 51; for example -50 becomes 26 and 10 becomes
                            // 51, while 42 or more is left alone.
                            if (Actor.getRelation(movingActor.actorIndex, other) < -43) {
                                Actor.setRelation(movingActor.actorIndex, other, (byte) 26);
                            } else if (Actor.getRelation(movingActor.actorIndex, other) < 42) {
                                Actor.setRelation(movingActor.actorIndex, other, (byte) 51);
                            }
                        }
                    }
                }
                movingActor.speedY = 0;
                movingActor.speedX = 0;
            }
            movingActor = null;
        }
    }

    /**
     * Counts active slots whose team byte equals team; empty slots never count.
     */
    private static int countTeamMembers(int team) {
        int count = 0;
        for (int i = 0; i < 5; i++) {
            if (slotState[i][0] != 0 && slotState[i][1] == team) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads actors 0 to 4 without null checks, so all five slot actors must exist before it is
     * called.
     */
    private static boolean anyActorBusy() {
        for (int i = 0; i < 5; i++) {
            if (!actors[i].isIdle()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts a fresh game only when restoreState(false) returns false: it clears the first upgrade
     * byte of each slot, sets the turn to 0 and grants two continues.
     */
    private static void resetGame() {
        if (!restoreState(false)) {
            for (int i = 0; i < slotUpgrades.length; i++) {
                slotUpgrades[i][0] = 0;
            }
            startTurn = 0;
            currentTurn = startTurn;
            continues = 2;
            levelWon = false;
            newGame = true;
            startLevel();
        }
    }

    private static void updateGameScreen() {
        // Actors advance only on screen 33 with no menu or pause, but the camera and map still
        // redraw, so a paused game keeps its picture.
        if ((dirtyFlags & 0x10) != 0) {
            if (screenState == 33 && !menuOpen && !paused) {
                for (int i = 0; i < 10; i++) {
                    if (actors[i] != null) {
                        actors[i].update();
                    }
                }
            }
            // Runs after the actor updates so the camera uses this frame's positions.
            updateCamera();
            drawMap();
        }
    }

    private static void drawMap() {
        int originX = cameraX >> 8;
        int originY = cameraY >> 8;
        int focusX = cameraFocusX;
        int focusY = cameraFocusY;
        if (cameraActor != null) {
            focusX = cameraActor.posX >> 8;
            focusY = cameraActor.posY >> 8;
        }
        // Offsets place the focus at pixel (64, 45), the middle of the 128x91 view, clamped to the
        // map; for example a focus at 200 with origin 100 gives an offset of 36.
        int offsetX = focusX - originX - 64;
        int offsetY = focusY - originY - 45;
        int maxX = mapWidth - 128;
        int maxY = mapHeight - 91;
        if (offsetX < 0) {
            offsetX = 0;
        } else if (offsetX > maxX) {
            offsetX = maxX;
        }
        if (offsetY < 0) {
            offsetY = 0;
        } else if (offsetY > maxY) {
            offsetY = maxY;
        }
        // The play area is clipped to rows 21 through 111, leaving the strips above and below
        // untouched.
        screenGraphics.setClip(0, 21, 128, 91);
        int drawX = 0 - offsetX;
        int drawY = 21 - offsetY;
        setViewOrigin(originX, originY);
        drawBackground(drawX, drawY);
        int viewX = originX + offsetX;
        int viewY = originY + offsetY;
        for (int i = 0; i < 10; i++) {
            if (actors[i] != null) {
                actors[i].draw(0, 21, viewX, viewY);
            }
        }
        // With effectLayer 8, effects draw under the sprite list; with any other value they draw
        // over all sprites.
        if (effectLayer == 8) {
            drawEffects(0, 21, viewX, viewY);
        }
        boolean animate = screenState != 38 && !frozen;
        Sprite sprite;
        // Stops at the first sprite whose layer is 8 or more, so spriteList must be ordered by
        // layer for the split to hold.
        for (sprite = spriteList; sprite != null && sprite.layer < 8; sprite = sprite.next) {
            if (sprite.frame != -1) {
                sprite.draw(screenGraphics);
                if (animate) {
                    sprite.animate();
                }
            }
        }
        for (; sprite != null; sprite = sprite.next) {
            // The cursor actor's first sprite is hidden while paused or targeting.
            if (sprite.frame != -1 && (sprite != actors[5].sprites[0] || !paused && !targeting)) {
                sprite.draw(screenGraphics);
                if (animate) {
                    sprite.animate();
                }
            }
        }
        if (markerSprite != null && markerSprite.frame != -1) {
            // Converts the marker's world position to view space in fixed point; 5376 is 21 << 8,
            // the view's top offset.
            markerSprite.x = markerX - (viewX << 8);
            markerSprite.y = markerY - (viewY << 8) + 5376;
            markerSprite.draw(screenGraphics);
            if (!menuOpen && !paused) {
                markerSprite.animate();
            }
        }
        if (effectLayer != 8) {
            drawEffects(0, 21, viewX, viewY);
        }
        drawForeground(viewX, viewY);
        // The pre-decrement means a delay of 1 starts the fade on the very next drawn frame.
        if (transitionDelay > 0 && --transitionDelay == 0) {
            fadeStep = 8;
            transitionState = 4;
        }
    }

    /**
     * Does nothing unless cameraEnabled is set and the screen is 33 or 34.
     */
    private static void updateCamera() {
        if (cameraEnabled) {
            // While a target is followed, the cursor actor is moved onto it, which also sends the
            // camera down the centred branch below.
            if (followTarget != null) {
                actors[5].posX = followTarget.posX;
                actors[5].posY = followTarget.posY;
            }
            if (screenState == 33 || screenState == 34) {
                int focusX = cameraFocusX;
                int focusY = cameraFocusY;
                if (cameraActor != null) {
                    focusX = cameraActor.posX;
                    focusY = cameraActor.posY;
                }
                if (cameraActor == actors[5] && followTarget == null) {
                    // keep the cursor inside a margin of the view
                    if (focusX - cameraX < 10752) {
                        cameraX = focusX - 10752;
                    } else if (focusX > cameraX + 21504) {
                        cameraX = focusX - 21504;
                    }
                    if (focusY - cameraY < 7680) {
                        cameraY = focusY - 7680;
                    } else if (focusY > cameraY + 15360) {
                        cameraY = focusY - 15360;
                    }
                } else {
                    // Other focuses are centred: 16384 and 11520 are 64 and 45 pixels, half the
                    // view in each direction.
                    cameraX = focusX - 16384;
                    cameraY = focusY - 11520;
                }
                clampCamera();
                // The camera counts as settled once both axes moved less than 64 units, a quarter
                // pixel, since the last frame.
                if (Math.abs(cameraX - lastCameraX) < 64 && Math.abs(cameraY - lastCameraY) < 64) {
                    cameraMoving = false;
                }
                lastCameraX = cameraX;
                lastCameraY = cameraY;
            }
        }
    }

    /**
     * Takes the fallback focus in pixels and stores it in fixed point; it is used only while
     * cameraActor is null.
     */
    static final void followActor(Actor actor, int x, int y) {
        cameraActor = actor;
        cameraFocusX = x << 8;
        cameraFocusY = y << 8;
    }

    /**
     * Clamps each axis into its min and max range.
     */
    private static void clampCamera() {
        if (cameraX < cameraMinX) {
            cameraX = cameraMinX;
        } else if (cameraX > cameraMaxX) {
            cameraX = cameraMaxX;
        }
        if (cameraY < cameraMinY) {
            cameraY = cameraMinY;
            return;
        }
        if (cameraY > cameraMaxY) {
            cameraY = cameraMaxY;
        }
    }

    /**
     * Jumps the cursor and camera to an actor once without keeping it as followTarget; it has an
     * effect only under the same screen conditions as updateCamera.
     */
    static final void centerOnActor(int index) {
        followTarget = actors[index];
        updateCamera();
        followTarget = null;
    }

    /**
     * Each soft command replays a full press and release of key code -6 or -7, so commands go
     * through the same key handling as hardware keys.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == leftCommand) {
            keyPressed(-6);
            keyReleased(-6);
            return;
        }
        if (command == rightCommand) {
            keyPressed(-7);
            keyReleased(-7);
        }
    }

    // opens a resource pack: an entry count followed by the end offset of each entry
    private static boolean loadAssetPath(String name) {
        // Reopening the same pack returns at once and keeps the stream position, so consecutive
        // reads from one pack do not rewind.
        if (name.equals(packName)) {
            return true;
        }
        try {
            if (packStream != null) {
                packStream.close();
                packStream = null;
                new StringBuffer().append("after ").append(packName).append(" pack close").toString();
            }
            packName = name;
            // The resource is looked up through the String class, so name must be an absolute
            // resource path.
            packStream = packName.getClass().getResourceAsStream(name);
            packPosition = 0;
            new StringBuffer().append("after ").append(name).append(" pack open").toString();
            // The header is a little-endian count followed by one end offset per entry; headerSize
            // grows by 4 for each value read.
            entryCount = readInt();
            headerSize = 4;
            entryOffsets = new int[entryCount + 1];
            entrySizes = new int[entryCount];
            entryOffsets[0] = 0;
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i + 1] = readInt();
                headerSize += 4;
                // Sizes exclude the first byte of each entry, which seekEntry skips; for example
                // offsets 0, 10, 25 give sizes 9 and 14.
                entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
            }
        } catch (Exception e) {}
        return true;
    }

    // moves the stream to the entry and skips its leading byte
    private static void seekEntry(int index) {
        // Example: with two entries headerSize is 12, so entry 1 begins at stream byte 22.
        int target = entryOffsets[index] + headerSize;
        if (packPosition == target) {
            readByte();
            return;
        }
        // A stream cannot move backward, so a target behind the current position reopens the pack
        // and skips from byte 0.
        if (packPosition > target) {
            try {
                packStream.close();
            } catch (Exception e) {}
            packStream = packName.getClass().getResourceAsStream(packName);
            packPosition = 0;
        } else {
            target -= packPosition;
        }
        skipBytes(target);
        readByte();
    }

    /**
     * Consumes bytes through one reusable 256-byte buffer; 600 bytes are read as 256, 256 and 88,
     * and each read updates packPosition.
     */
    private static void skipBytes(int count) {
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readBytes(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readBytes(skipBuffer, 0, count);
        }
    }

    /**
     * Clears packName so the next loadAssetPath always reopens, even for the same name.
     */
    private static void closePack() {
        if (packName != null) {
            if (packStream != null) {
                try {
                    packStream.close();
                    packStream = null;
                } catch (Exception e) {}
            }
            entryOffsets = null;
            entrySizes = null;
            new StringBuffer().append("after ").append(packName).append(" pack close").toString();
            packPosition = -1;
            packName = null;
        }
    }

    /**
     * Returns -1 at end of stream without advancing packPosition; a failed read returns 0.
     */
    private static int readByte() {
        int value = 0;
        try {
            value = packStream.read();
        } catch (Exception e) {}
        if (value >= 0) {
            packPosition++;
        }
        return value;
    }

    private static int readAll(byte[] buffer) {
        return readBytes(buffer, 0, buffer.length);
    }

    /**
     * Loops until length bytes are read, because one read may return fewer bytes.
     */
    private static int readBytes(byte[] buffer, int offset, int length) {
        int pos = offset;
        int remaining = length;
        try {
            while (remaining > 0) {
                int read = packStream.read(buffer, pos, remaining);
                remaining -= read;
                pos += read;
            }
        } catch (Exception e) {}
        // Adds the requested length to packPosition rather than a count of bytes actually read.
        packPosition += length;
        return length;
    }

    /**
     * Returns null for an index outside the open pack; otherwise it returns a new array of that
     * entry's bytes after its leading byte.
     */
    private static byte[] sizeTable_read(int index) {
        if (index >= 0 && index < entryCount) {
            seekEntry(index);
            byte[] data = new byte[entrySizes[index]];
            readAll(data);
            return data;
        }
        return null;
    }

    private static int readUnsignedByte() {
        return readByte() & 0xff;
    }

    private static int readWord() {
        return readUShort();
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234.
     */
    private static int readUShort() {
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    private static int readInt() {
        return readIntLE();
    }

    /**
     * Little-endian over four bytes; bytes 0x10, 0, 0, 0 give 16.
     */
    private static int readIntLE() {
        return readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
    }

    /**
     * Writes value low byte first and returns the offset just past it, so writes can be chained.
     */
    private static int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xff);
        data[offset++] = (byte) (value >>> 8 & 0xff);
        data[offset++] = (byte) (value >>> 16 & 0xff);
        data[offset++] = (byte) (value >>> 24 & 0xff);
        return offset;
    }

    private static int writeLong(byte[] data, int offset, long value) {
        data[offset++] = (byte) (int) (value & 0xffL);
        data[offset++] = (byte) (int) (value >>> 8 & 0xffL);
        data[offset++] = (byte) (int) (value >>> 16 & 0xffL);
        data[offset++] = (byte) (int) (value >>> 24 & 0xffL);
        data[offset++] = (byte) (int) (value >>> 32 & 0xffL);
        data[offset++] = (byte) (int) (value >>> 40 & 0xffL);
        data[offset++] = (byte) (int) (value >>> 48 & 0xffL);
        data[offset++] = (byte) (int) (value >>> 56 & 0xffL);
        return offset;
    }

    /**
     * The cast to short sign-extends, so bytes 0xFF 0xFF read as -1.
     */
    static short getShort(byte[] data, int offset) {
        return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
    }

    static int getInt(byte[] data, int offset) {
        return data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16
                | (data[offset] & 0xff) << 24;
    }

    private static long getLong(byte[] data, int offset) {
        return data[offset++] & 0xff | (long) (data[offset++] & 0xff) << 8 | (long) (data[offset++] & 0xff) << 16
                | (long) (data[offset++] & 0xff) << 24 | (long) (data[offset++] & 0xff) << 32
                | (long) (data[offset++] & 0xff) << 40 | (long) (data[offset++] & 0xff) << 48
                | (long) (data[offset] & 0xff) << 56;
    }

    /**
     * Returns min plus the random value's magnitude modulo (max - min), from min to max - 1 when
     * max > min; equal bounds return max.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            return min + nextInt % (max - min);
        }
        return max;
    }

    // octagonal approximation of the vector length
    public static int approxDistance(int dx, int dy) {
        int absX = dx < 0 ? -dx : dx;
        int absY = dy < 0 ? -dy : dy;
        int smaller = absY >= absX ? absX : absY;
        // Subtracts about 5/8 of the smaller component from the sum; for example (40, 30) gives 70
        // - 15 - 7 + 3 = 51, close to the exact 50.
        return absX + absY - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
    }

    /**
     * Clears the lowest set bit on each pass, so the loop runs once per set bit; zero or negative
     * input gives 0.
     */
    private static int bitCount(int value) {
        int count = 0;
        for (; value > 0; value &= value - 1) {
            count++;
        }
        return count;
    }

    // loads a table of texts: a count, one length byte per text, then the texts
    private static void loadLevelData(String asset, int index) {
        // Entry layout after the skipped leading byte: a 4-byte count, one length byte per text,
        // then the texts back to back.
        loadAssetPath(asset);
        seekEntry(index);
        DataInputStream stream = new DataInputStream(packStream);
        int count = readInt();
        byte[] lengths = new byte[count];
        try {
            for (int i = 0; i < count; i++) {
                // These reads go straight to packStream and leave packPosition stale, which is
                // harmless because closePack follows.
                lengths[i] = (byte) packStream.read();
            }
            textEntries = new byte[count][];
            for (int i = 0; i < count; i++) {
                // Length bytes are treated as unsigned, so one text holds at most 255 bytes.
                textEntries[i] = new byte[lengths[i] & 0xff];
                stream.readFully(textEntries[i]);
            }
        } catch (Exception e) {}
        closePack();
        // Table 0 also supplies the two prompts that drawIntroFrame shows: text 6 after loading
        // and text 19 during it.
        if (index == 0) {
            introImage = getText(6);
            inputBuffer = getText(19);
        }
    }

    /**
     * Returns null for indexes past the end of the loaded table.
     */
    static byte[] getText(int index) {
        if (index >= textEntries.length) {
            return null;
        }
        return textEntries[index];
    }

    private static void freeTexts() {
        if (textEntries != null) {
            for (int i = 0; i < textEntries.length; i++) {
                textEntries[i] = null;
            }
            textEntries = (byte[][]) null;
        }
    }

    /**
     * Allows 32 players, one per sound entry; releaseAllSounds walks the same range.
     */
    private static void initSound() {
        players = new Player[32];
        currentTrack = 0;
    }

    private static void releaseAllSounds() {
        for (int i = 31; i >= 0; i--) {
            releaseSound(i);
        }
    }

    /**
     * Loads an entry as a MIDI player only if that slot is empty, then prefetches it; any
     * exception leaves the slot as it was.
     */
    private static void loadSound(String asset, int index) {
        try {
            if (players[index] == null) {
                loadAssetPath(asset);
                byte[] data;
                if ((data = sizeTable_read(index)).length > 1) {
                    players[index] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                }
                players[index].prefetch();
            }
        } catch (Exception e) {}
    }

    private static void releaseSound(int index) {
        try {
            if (players[index] != null) {
                players[index].stop();
                players[index].close();
                players[index] = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Only one track plays at a time because the current one is stopped first; with soundMode 0
     * nothing starts and currentTrack is unchanged.
     */
    private static void playTrack(int track, int loops) {
        try {
            if (players[track] != null && soundMode != 0) {
                stopTrack();
                // A loop count of 0 is turned into 200 repeats.
                int loopCount = loops == 0 ? 200 : loops;
                players[track].setLoopCount(loopCount);
                players[track].start();
                currentTrack = track;
            }
        } catch (Exception e) {}
    }

    private static void stopTrack() {
        try {
            if (currentTrack >= 0 && players[currentTrack] != null) {
                players[currentTrack].stop();
            }
        } catch (Exception e) {}
    }

    private static void pauseTrack() {
        try {
            if (currentTrack >= 0 && players[currentTrack] != null) {
                players[currentTrack].stop();
            }
        } catch (Exception e) {}
    }

    /**
     * On screen 33 track 1 is restarted if the current track is not playing; on any other screen
     * the current track is replayed once.
     */
    private static void resumeTrack() {
        try {
            if (currentTrack > -1) {
                if (screenState == 33) {
                    if (currentTrack < 0 || players[currentTrack].getState() != Player.STARTED) {
                        currentTrack = 1;
                        playTrack(currentTrack, 1);
                    }
                } else {
                    playTrack(currentTrack, 1);
                }
            }
        } catch (Exception e) {}
    }

    /**
     * With apply false the mode is only stored and takes effect on the next playTrack.
     */
    private static void setSoundMode(int mode, boolean apply) {
        soundMode = mode;
        if (apply) {
            if (soundMode == 0) {
                stopTrack();
                return;
            }
            resumeTrack();
        }
    }

    private static void stopMusic() {
        stopTrack();
    }

    /**
     * Always reports false.
     */
    private static boolean isOptionAvailable() {
        return false;
    }

    /**
     * Loads text table 1 from pack /10 and resets the scroll so drawTextPage starts at its first
     * line.
     */
    private static void startIntro() {
        dialog.currentImage = 1;
        loadLevelData("/10", 1);
        lineOffset = 0;
        phase = 0;
        scrollLine = 0;
    }

    /**
     * Draws up to 11 centred lines starting at scrollLine, 10 pixels apart from y 9, and stops
     * after text 8; for example scrollLine 0 draws texts 0 to 8 at y 9 to 89.
     */
    private static void drawTextPage(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        for (int line = scrollLine; line < scrollLine + 11; line++) {
            int lineY = 9 + (line - scrollLine) * 10;
            byte[] text = getText(0 + line);
            dialog.drawBytes(graphics, text, 64, lineY, 17);
            if (line + 1 >= 9) {
                break;
            }
        }
        // Text 10 is drawn with RIGHT|TOP at the right edge near the bottom.
        dialog.drawBytes(graphics, getText(10), 127, 120, 24);
    }

    /**
     * When titleState is 16384, loads text table 0, marks the two lowest dirty bits, switches to
     * screen 16 and plays track 0 once; otherwise it draws the text page.
     */
    private static void runStartMenu(Graphics graphics) {
        if (titleState == 16384) {
            loadLevelData("/10", 0);
            dirtyFlags |= 3;
            screenState = 16;
            playTrack(0, 1);
            return;
        }
        drawTextPage(graphics);
    }
}
