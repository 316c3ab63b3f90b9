/*
 * Shared static state and routines for a game canvas. Per-unit slot records live in slotFlags,
 * world actors in actors, and the current world-map unit in activeObject. setPhase,
 * releaseSelection and handleUnitRelease move that selection through its stages. The loading
 * screen draws a progress bar and then waits for a key. A countdown in bossTimer darkens sprite
 * palettes in steps through updateDetailLevel and refreshImages, while updateFadeTransition wipes
 * the screen to black and back. Every field is static, so all methods read and write one shared
 * copy, and the order of calls decides what each one sees.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class TextTable extends GameCanvas implements Runnable {

    public static int selectedIndex = -1;
    /**
     * Seven slots of 14 bytes each. activateUnit sets byte 0 as the active flag and byte 1 to the
     * gameMode at activation, which countUnits and handleUnitRelease later compare against.
     */
    static byte[] slotFlags = new byte[98];
    static byte[] keyState = new byte[5];
    static byte[] levelData;
    static int messageId;
    static byte[] nameData;
    static byte[] buffer;
    static boolean needsRedraw;
    static byte dirtyFlags2 = 0;
    static int tick;
    static int lineHeight;
    static int counter;
    /**
     * Starts with every low bit set. Bit 1 lets drawPending draw its glyph exactly once, and bit
     * 0x10 gates updateGameLogic.
     */
    static int flags2 = Integer.MAX_VALUE;
    static int cycleCount;
    /**
     * Fixed point with 8 fractional bits: 12800 is 50 << 8. advanceMeter caps it at 2559744, which
     * is 9999 << 8.
     */
    static int mapLimit = 12800;
    static int income;
    static int cameraX2;
    static boolean enabled = true;
    static int[] cursorOffsets = {22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512,
            27648, 512, 7680};
    static int menuSelection;
    static boolean menuOpen;
    static Unit activeObject;
    static int cloudOffset;
    static Unit[] actors = new Unit[56];
    static Unit exemptObject;
    static int screenId;
    static boolean autoPlay = true;
    static boolean paused2;
    static int alertTimer;
    static int damageTaken;
    static int hitPoints;
    static int barWidth;
    static BitmapFont activeSprite;
    static BitmapFont[] sprites;
    static byte[][] animFrames = new byte[3][];
    static int mapWidth;
    static byte[] collisionMap;
    static Image backgroundImage;
    static Graphics screenGraphics;
    static int cachedA;
    static int cachedB;
    static int cachedC;
    static int cachedD;
    static int stageId;
    static BitmapFont font;
    static Sprite camera;
    static Sprite countdownSprite;
    static Unit dialogBox;
    static int dirtyFlags;
    static int barColor;
    /**
     * Holds x,y pairs indexed by idleAnim * 2, so the 48 ints give 24 pairs.
     */
    static int[]eventTimers=new int[48];
    static int panelKind;
    static BitmapFont currentIcon;
    static int cooldown;
    static int characterType;
    static int lastStage;
    static int difficultyLevel = 0;
    static int phase;
    static int bossTimer;
    static boolean soundEnabled;
    static boolean alertPending;
    static byte[] collisionMap2;
    static Sprite buttonEntity;
    static int[]intTable;
    static int[] hitPoints2;
    static Sprite animations[];
    static int[]actionTimers;
    static int[] animY;
    static byte[] animFlags;
    static byte[] dataStreamC;
    static Sprite drawListHead;
    static int gameMode; //current mode
    static int savedTier;
    static int prevCommandMode; // previous mode
    static int boardOffset;
    static int exitIndex;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static int ammo;
    static int lives;
    static int shakeDx;
    static int[] flakeX;
    static int[]flakeSpeed;
    static int loadStep;
    static int lastResult;
    static int clearIndex=-1;
    static short[][] unitStats;
    static short[] spawnTable;
    static short[] blockState;
    static int[][]blockOffsets;
    static int[][] pathTable;
    static Graphics graphics;
    static byte[] keyStates;
    static int frameTick;
    static BitmapFont[] animObjects;
    static int detailLevel;
    static boolean endingActive;
    static int dangerIndex;
    static Unit cameraSubject;
    static Unit rightUnit;
    private static String resourcePrefix;
    private static Hashtable imageCache;

    /**
     * Stores the new stage and applies its side effects. Stage 8 writes actors[11] with no null
     * check, so that actor must exist. Every call, whatever the stage, resets buttonEntity's model
     * to sprites[28].
     */
    static final void setPhase(int phase) {
        stageId = phase;
        if (stageId == 0 && actors[11] != null) {
            actors[11].command = 1;
        }
        else if (stageId == 19) {
            if (activeObject!=null&&activeObject.state != 199 && activeObject.state != 200) { 
                // Positions are pixels times 256 and tiles are 16 pixels, so px 20480 gives 20480
                // / 16 = 1280, and 1280 >> 8 is column 5. The index is row-major with mapWidth
                // columns.
                int x = (activeObject.px / 16 >> 8) + (activeObject.py / 16 >> 8) * mapWidth;
                dataStreamC[x] = -1;
                // A harvesting unit keeps its current state; any other unit is queued into state
                // 199 with its target cleared.
                if (!activeObject.isHarvesting()) {
                    activeObject.pendingState = 199;
                    activeObject.pendingTarget = null;
                }
            }
            // The ending sequence stops when the unit being handled is either of its two tracked
            // units.
            if (endingActive&&cameraSubject!=null&&rightUnit!=null) {
                if(activeObject == cameraSubject || activeObject == rightUnit){
                    endingActive = false;
                    dangerIndex = -1;
                }
            }
        }
        else if (stageId == 8) {
            actors[11].state = 28;
        }
        else if (stageId == 18) {
            cloudOffset = 0;
        }
        if (buttonEntity != null) buttonEntity.model = sprites[28];
    }
    
    /**
     * Checks keyStates in a fixed priority order and maps the first held entry to 0..7. Returns -1
     * when none is held.
     */
    private static int findActiveSlot() {
        int a = -1;
        if (keyStates[1] > 0) a = 0;
        else if (keyStates[2] > 0) a = 1;
        else if (keyStates[3] > 0) a = 2;
        else if (keyStates[4] > 0) a = 3;
        else if (keyStates[8] > 0) a = 4;
        else if (keyStates[10] > 0) a = 5;
        else if (keyStates[9] > 0) a = 6;
        else if (keyStates[7] > 0) a = 7;
        return a;
    }
    
    private static void drawPending() {
        // The glyph is drawn at most once, because the bit is cleared and nothing shown here sets
        // it again.
        if ((flags2 & 1) != 0) {
            activeSprite.drawGlyph(screenGraphics, 0, 88, 0, 0, 0, 0);
            flags2 &= ~1;
        }
    }
    
    private static void paintFrame(Graphics graphics) {
        drawPending();
        graphics.drawImage(backgroundImage, 0, 0, 20);
    }
 
    /**
     * On the first call (alertTimer == -1) it paints the static background and message, then
     * returns false. Once alertTimer reaches required - 1 the bar is drawn full. After that it
     * returns false until a key is queued; when one is, it drops sprites[101] and returns true.
     * While loading is still in progress it returns true.
     */
    private static boolean updateLoading(int required) {
        boolean done;
        int barLen;
        if (alertTimer == -1) {
            TextTable.graphics.setClip(0, 0, 176, 220);
            screenGraphics.setColor(16296056);
            screenGraphics.fillRect(0, 0, 176, 220);
            font.currentPalette = 1;
            int textId;
            // Text 13 is swapped for text 14 before drawing.
            if ((textId = getTextIndex(0, 21)) == 13) textId = 14;
            font.drawWrappedText(screenGraphics, getTextBytes(textId), 88, 70, 3, 125, 0, -1);
            clearIndexBuffer();
            font.currentPalette = 3;
        }
        if (done = (alertTimer >= required - 1 ? 1 : 0) != 0) {
            barLen = 130;
        } else {
            // barWidth is fixed point, so the shift gives whole pixels.
            barLen = barWidth >> 8;
        }
        graphics.drawImage(backgroundImage, 0, 0, 20);
        graphics.setClip(0, 0, 176, 220);
        if (done) {
            // Blinks: the prompt shows on 4 frames of every 8.
            if ((frameTick & 7) < 4) {
                font.currentPalette = 3;
                font.drawBytes(graphics, nameData, 88, 161, 3);
            }
        } else {
            font.currentPalette = 3;
            font.drawBytes(graphics, buffer, 88, 161, 3);
        }
        graphics.setColor(0xff6608);
        // The full bar spans x 23 to 153, which is centred on x 88 of the 176-pixel-wide screen.
        graphics.fillRect(23, 170, barLen, 27);
        sprites[101].drawGlyph(graphics, 0, 88, 110, 0, 0, 0);
        if (alertTimer == -1) {
            alertTimer = 0;
            return false;
        }
        if (done) {
            if (hasQueuedKey()) {
                sprites[101] = null;
            } else {
                return false;
            }
        }
        return true;
    }
    
    private static void drawSpriteAt(String name, int slot, int x, int y, int frame) {
        BitmapFont font;
        (font = loadSprite(name, slot)).cacheImages = false;
        font.drawGlyph(screenGraphics, x, y, frame, 0, 0, 0);
    }
    
    /**
     * Selects the resource prefix, reads the slot's bytes and clears the load buffer. It then
     * parses the bytes into a new BitmapFont from offset 0.
     */
    private static BitmapFont loadSprite(String name, int slot) {
        setResourcePrefix(name);
        byte[] bytes = readResource(slot);
        clearLoadBuffer();
        BitmapFont font;
        (font = new BitmapFont()).load(bytes, 0);
        return font;
    }
    
    private static void loadTitleScreen() {
        loadSpriteSlot("/10", 0, 101);
        sprites[101].cacheImages = false;
        clearLoadBuffer();
        if (font == null) {
            loadImageSlot(33);
            font = sprites[33];
        }
        cacheImage("/14", 3);
    }
    
    /**
     * Each call spends one of cameraX2 steps, adding income to mapLimit. When the last step is
     * spent, the fraction is dropped. For example, 2 active slots give income ((100 << 8) + 128) /
     * 16 = 1608, and 16 steps add 25728, which is then rounded down to 25600.
     */
    private static void advanceMeter() {
        if (cameraX2 > 0) {
            cameraX2--;
            mapLimit += income;
            if (mapLimit > 2559744) mapLimit = 2559744;
            if (camera != null) camera.setSequence(0);
            dirtyFlags |= 4;
            if (cameraX2 == 0) {
                mapLimit = mapLimit >> 8 << 8;
                if (camera != null) camera.setSequence(-1);
            }
        }
    }
 
    /**
     * full is 720 per active slot, and work only happens at full or at three quarters of it and
     * below. detailLevel only rises: to 1 at 3/4, 2 at 1/2 and 3 at 1/4 of full. Example: with 2
     * slots, full is 1440 and bossTimer 700 is under 720, so detailLevel 1 becomes 2. A loadStep
     * of 4 or more adds 4, which selects the second offset range.
     */
    private static void updateDetailLevel(boolean force) {
        if (gameMode <= 3) {
            int full = 720 * countActiveSlots();
            if (bossTimer == full || bossTimer <= full * 3 >> 2) {
                int step=0;
                int count=animObjects.length;
                int extra=0;
                if(loadStep>=4) extra=4;
                int prevDetail=detailLevel;
                if (bossTimer <= full >> 2&& detailLevel <= 2) {
                    step = 3;
                    detailLevel = 3;
                }
                else if (bossTimer <= full >> 1&& detailLevel <= 1) {
                    step = 2;
                    detailLevel = 2;
                }
                else if (bossTimer <= full * 3 >> 2&& detailLevel== 0) {
                    step = 1;
                    detailLevel = 1;
                }
                int level=extra+step;
                if(detailLevel!=prevDetail||force){
                    for (int idx = 0; idx< count; idx++) {
                        if (animObjects[idx]!= null) {
                            // A forced pass uses only 0 or -35, whichever level was computed.
                            if(force){
                                if(level==0){
                                    animObjects[idx].adjustPalette(0, 0);
                                }else{
                                    animObjects[idx].adjustPalette(0, -35);
                                }
                            }else{
                                int offset=getImageOffset(level);
                                animObjects[idx].adjustPalette(0, offset);
                            }
                        }
                    }
                    cachedA=-1;
                    cachedB=-1;
                    cachedC=-1;
                    cachedD=-1;
                    refreshImages(level);
                }
            }
        }
    }
    
    /**
     * Shifts the palettes of flagged actors (0x80) and of running animations with flag 2 by the
     * offset for this level. Each image cache is dropped and mirror is set to 17, so their images
     * are built again.
     */
    private static void refreshImages(int level) {
        int offset=getImageOffset(level);
        for (int i = 0; i < 56; i++) {
            Unit unit;
            if ((unit= actors[i]) != null && (unit.flags & 0x80) != 0) {
                unit.sprites[0].model.imageCache = (Image[][]) null;
                unit.sprites[0].model.adjustPalette(0, offset);
                for (int j = 0; j < unit.sprites.length; j++) {
                    if (unit.sprites[j] != null) unit.sprites[j].mirror = 17;
                }
            }
        }
        for (int i = 0; i < 30; i++) {
            if (actionTimers[i] != 0 && (animFlags[i] & 2) != 0) {
                animations[i].model.imageCache = (Image[][]) null;
                animations[i].model.adjustPalette(0, offset);
                animations[i].mirror = 17;
            }
        }
    }
    
    /**
     * Levels 0 to 3 give 0, -20, -40 and -60. Levels 4 and up start at -35 and fall by 20, so
     * level 5 gives -55.
     */
    private static int getImageOffset(int level){
        if (level >= 4) {
            return -35 + (level -4) * -20;
        } else {
            return (level - 0) * -20;
        }
    }
 
    private static void releaseSelection(boolean keepSlot) {
        // Snaps to the centre of the tile: the tile origin plus 2048, which is 8 pixels times 256.
        actors[11].px = ((actors[11].px / 16 >> 8) * 16 << 8) + 2048;
        actors[11].py = ((actors[11].py / 16 >> 8) * 16 << 8) + 2048;
        runScriptStep(21, dialogBox.type);
        countdownSprite.setSequence(-1);
        if (!keepSlot) {
            dialogBox.restoreSpriteTimer(-1);
        }
        if (dialogBox.idleAnim != -1) {
            eventTimers[dialogBox.idleAnim << 1] = dialogBox.px;
            eventTimers[(dialogBox.idleAnim << 1) + 1] = dialogBox.py;
        }
        dialogBox = null;
        messageId = -1;
        // Ends the selection by returning to stage 0, which also sends actors[11] command 1.
        setPhase(0);
    }
    
    private static void updateFadeTransition() {
        // Runs only while the cooldown has expired or the panel kind is 5 to 7. Phase 3 is
        // skipped.
        if (phase > 0 && (cooldown <= 0 || panelKind >= 5 && panelKind <= 7) && phase != 3) {
            if (phase == 4) {
                graphics.setColor(0);
                // 16 steps of 11 pixels cover the full 176-pixel width. Phase 4 grows black from
                // the left, and phase 5 then shrinks it back toward the right edge.
                graphics.fillRect(0, 0, (16 - cycleCount) * 11, 220);
                if (cycleCount == 0) {
                    if (actors[26] != null
                            && (characterType == 32 || characterType == 96 || characterType == 121 || characterType == 169)) {
                        focusOnActor(26);
                    }
                    resetCursorState();
                    cycleCount = 16;
                    phase = 5;
                    lastStage = characterType;
                    difficultyLevel = -1;
                    prevCommandMode = gameMode;
                    lastResult=currentZone();
                    if(lastResult!=0){
                        loadStep = 4;
                    }else{
                        loadStep = 0;
                    }
                    // On full black, level timers reset as in initLevel and a forced detail pass
                    // restores the palettes.
                    bossTimer = 720 * countActiveSlots();
                    detailLevel = 0;
                    updateDetailLevel(true);
                    return;
                }
                // The countdown stops on screens 38, 39, 43 and 44, which holds the wipe until the
                // screen changes.
                if (screenId != 38 && screenId != 39 && screenId != 43 && screenId != 44) cycleCount--;
            } else if (phase == 5) {
                graphics.setColor(0);
                graphics.fillRect(176 - cycleCount * 11, 0, cycleCount * 11, 220);
                if (cycleCount == 0) {
                    phase = 6;
                    return;
                }
                if (screenId != 38 && screenId != 39 && screenId != 43 && screenId != 44) cycleCount--;
            }
        }
    }

    final static void clearOverlay() {
        exemptObject = null;
        phase = 2;
    }

    /**
     * The output is always text length + 4. Any part left out stays as zero bytes at the end: text
     * "AB" with only a prefix gives '<', ' ', 'A', 'B', 0, 0.
     */
    private static byte[] wrapTag(int id, boolean prefix, boolean suffix) {
        byte[] text;
        byte[] out = new byte[(text = getTextBytes(id)).length + 4];
        int pos = 0;
        if (prefix) {
            out[pos++] = '<';
            out[pos++] = ' ';
        }
        System.arraycopy(text, 0, out, pos, text.length);
        pos += text.length;
        if (suffix) {
            out[pos++] = ' ';
            out[pos] = '>';
        }
        return out;
    }

    /**
     * Runs once per enabled flag, then clears it. Stages above 32 start the income meter over 16
     * steps.
     */
    private static void initLevel() {
        if (enabled) {
            resetLevelState();
            if (characterType > 32) {
                income = ((50 * countActiveSlots() << 8) + 128) / 16;
                cameraX2 = 16;
            }
            lastResult = currentZone();
            if (lastResult != 0) {
                loadStep = 4;
            } else {
                loadStep = 0;
            }
            bossTimer = 720 * countActiveSlots();
            soundEnabled = false;
            detailLevel = 0;
            enabled = false;
            dirtyFlags2 = 0;
            boolean allTrained = true;
            for (int i = 0; i < 7; i++) {
                // One active slot with stat 2, 5 or 7 below 10 is enough to withhold bit 8.
                if (slotFlags[i * 14 + 0] != 0 && (unitStats[i][2] < 10 || unitStats[i][5] < 10 || unitStats[i][7] < 10)) {
                    allTrained = false;
                    break;
                }
            }
            if (allTrained) dirtyFlags2 |= 8;
            Unit.levelCounter = 0;
            // Stages 190 and up get 4800 ticks instead of 720.
            if (characterType >= 190) {
                tick = 4800;
                soundEnabled = false;
                return;
            }
            tick = 720;
        }
    }

    final static void activateUnit(int i) {
        slotFlags[i * 14 + 0] = 1;
        slotFlags[i * 14 + 1 ] =(byte) gameMode;
        if (actors[i] != null) actors[i].onActivated();
    }

    /**
     * The drop is accepted as kind 0 in three cases. A tile of kind 4 counts as kind 0 when the
     * unit has flag 0x400, and a tile of kind 3 does when it has flag 0x200. A tile with flag 2
     * does when it lies inside zone 200 + type.
     */
    private static void handleUnitRelease() {
        int kind = tileAtPixel(activeObject.px, activeObject.py);
        int tx = activeObject.px / 16 >> 8;
        int ty = activeObject.py / 16 >> 8;
        if (kind == 4 && (activeObject.flags & 0x400) != 0) kind = 0;
        else if (kind == 3 && (activeObject.flags & 0x200) != 0) kind = 0;
        else if (tileHasFlag(tx,ty,2)&&Unit.isInZoneRect(200+activeObject.type,tx,ty)){
            kind=0;
        }
        if (kind == 0) {
            setPhase(-1);
            actors[11].state = 18;
            activeObject.canMoveTo = false;
            if (activeObject.type < 7) {
                for (int i = 0; i < 7; i++) {
                    if (i != activeObject.type && slotFlags[i * 14 + 0] != 0 && (actors[i].flags & 1) == 0&& slotFlags[i * 14 + 1] == gameMode) {
                        int ox = actors[i].px / 16 >> 8;
                        int oy = actors[i].py / 16 >> 8;
                        // larger of the tile distances along x and y
                        if (((tx - ox < 0 ? -(tx - ox) : tx - ox) > (ty - oy < 0 ? -(ty - oy) : ty - oy)
                                ? tx - ox < 0 ? -(tx - ox) : tx - ox : ty - oy < 0 ? -(ty - oy) : ty - oy) <= 5) {
                            // Affinity below -43 gains 26, and from -43 up to 41 it gains 51.
                            // Units at 42 or above gain nothing.
                            if (Unit.getAffinity(activeObject.type, i) < -43) {
                                Unit.adjustAffinity(activeObject.type, i, (byte) 26);
                            } else if (Unit.getAffinity(activeObject.type, i) < 42) {
                                Unit.adjustAffinity(activeObject.type, i, (byte) 51);
                            }
                        }
                    }
                }
            }
            activeObject = null;
        }
    }
    
    /**
     * Counts active slots whose recorded gameMode equals id.
     */
    private static int countUnits(int id) {
        int count = 0;
        for (int i = 0; i < 7; i++) {
            if (slotFlags[i * 14 + 0] != 0 &&slotFlags[i * 14 + 1 ]==id) count++;
        }
        return count;
    }
    
    private static boolean anyUnitInState() {
        for (int i = 0; i < 7; i++) {
            if (slotFlags[i * 14 + 0] != 0 && actors[i].state == 111) return true;
        }
        return false;
    }
    
    /**
     * Non-strict mode matches the listed stages. Strict mode also needs dirtyFlags2 bits 1, 2 and
     * 8 all set, except on stage 136.
     */
    final static boolean isSpecialStage(boolean strict) {
        if (characterType == 95 || characterType == 120 || characterType == 136 || characterType == 168 || characterType == 178 || characterType == 189 || characterType >= 190) {
            if(!strict)return true;
            if((dirtyFlags2 & 0xb) == 11||characterType == 136)return true;
        }
        return false;
    }
    
    private static void updateGameLogic() {
        if ((flags2 & 0x10) != 0) {
            // With autoplay on, a running block clears bit 0x10 so later frames skip this logic,
            // but this frame still renders.
            if (anyBlockRunning()) {
                if (autoPlay) {
                    flags2 &= ~0x10;
                } else {
                    updateScripts();
                    startPendingBlock();
                }
            }
            if (screenId== 36 && (!paused2 || autoPlay) && !menuOpen) {
                if (animFrames[2] != null) {
                    // The 168-byte collision map is wiped before units move, then rebuilt by
                    // markTiles and markBlockedTiles after the camera update.
                    for (int i = 167; i >= 0; i--) collisionMap[i] = 0;
                }
                for (int i= 0; i < 56; i++) if (actors[i] != null) actors[i].updateFrame();
                updateProjectiles();
            }
            updateCameraTarget();
            if (animFrames[2] != null) {
                for (int i = 0; i < 56; i++) if (actors[i] != null) actors[i].markTiles();
                markBlockedTiles();
            }
            renderWorld();
        }
    }

    /**
     * Lowers red and green by 4 each and floors them at 0, leaving blue and alpha unchanged.
     * 0xFF804020 becomes 0xFF7C3C20. The cache is dropped so that images are rebuilt from the new
     * palette.
     */
    private static void darkenPalette(BitmapFont font) {
        int [] palette;
        palette = font.palettes[font.currentPalette];
        font.imageCache = (Image[][]) null;
        font.cacheImages = false;
        for (int i= 0; i < palette.length; i++) {
            int color,alpha=(color=palette[i]) & ~(0xffffff);
            int r = (color & 0xff0000) >> 16;
            int g=(color & 0xff00) >> 8;
            int b=color & 0xff;
            r-=4;
            if (r < 0) r=0;
            g-=4;
            if(g<0)g=0;
            palette[i]=alpha+(r << 16)+(g << 8)+b;
        }
    }

}
