/**
 * Tears down and rebuilds level state around one data block, the script. resetGameState saves the
 * game, stops audio and drops caches, sprites, actors and most animation slots. loadScript first
 * counts the script's records to derive fadeLimit, then on later calls decodes records from
 * scriptPos and spawns one actor per call. resetFlags restores per-level flags. refreshSlots keeps
 * only the sheet slots 0–4 that the current score tier uses, and loads the one picked by its
 * argument. handleAction loads and sets up the font, animations, clips and resources for a
 * numbered command.
 */
public class cGame11 {

    static final void resetGameState() {
        // Widens the offscreen clip to the whole buffer so that a clip narrowed by earlier drawing
        // does not limit what follows.
        cGame.offscreen.setClip(0, 0, cGame.bufferImage.getWidth(), cGame.bufferImage.getHeight());

        cGame17.persistGame(true);

        cGame32.stopMusic();
        if (cGame.altData != null) {
            // altData is read in strides of 3, and only the first byte of each triple names a clip
            // to stop. A length of 7 stops the clips at altData[0], [3] and [6].
            for (int i = 0; i < cGame.altData.length; i += 3) {
                cGame32.stopClip(cGame.altData[i]);
            }
            cGame.altData = null;
        }
        cGame.extraPack = null;

        // The bound comes from tileLayers, so resourceBlobs must be at least as long.
        for (int i = 0; i < cGame.tileLayers.length; i++) {
            cGame.tileLayers[i] = null;
            cGame.resourceBlobs[i] = null;
        }

        if (cGame.spriteCache != null) {
            for (int i = 0; i < cGame.spriteCache.length; i++) {
                cGame.spriteCache[i] = null;
            }
        }

        Sprite s;
        // The loop ends only when unlinking the head node changes cGame.listHead.
        while ((s = cGame.listHead) != null) {
            cGame5.unlinkNode(s);
        }
        cGame.listHead = null;

        cGame.selectedSprite = null;
        cGame.focusSprite = null;
        cGame.menuSprite = null;
        cGame.cursorSprite = null;
        cGame.activeSprite = null;
        cGame.dialogSprite = null;
        cGame.layerBuffer = null;
        cGame.headerData = null;
        cGame.bgSprite = null;
        cGame.tileSprite = null;

        // Only the first 12 actor slots are cleared, and each actor is disposed before its slot is
        // nulled.
        for (int i = 0; i < 12; i++) {
            if (cGame.actors[i] != null) {
                cGame.actors[i].dispose();
                cGame.actors[i] = null;
            }
        }
        cGame.controlledActor = null;

        if (cGame.imageCache != null) {
            for (int i = 0; i < cGame.imageCache.length; i++) {
                cGame.imageCache[i] = null;
            }
        }

        cGame.charBuffer = null;
        cGame.mapData = null;

        for (int i = 0; i < cGame.sheets.length; i++) {
            // Frees slot 5 and every slot above 15. Slots 0–4 and 6–15 stay loaded.
            if (i >= 5 && i < 6 || i > 15) {
                cGame.sheets[i] = null;
            }
        }

        cGame.shortMatrix = null;
        cGame.multiTap = null;
        cGame.hasSave = false;
        cGame.partyIndex = 0;

        // counts is the same array as Actor.keyBits, so both lines zero the one array's entries 0
        // and 1.
        int[] counts = Actor.keyBits;
        Actor.keyBits[1] = 0;
        counts[0] = 0;
        cGame.soundReady = false;
    }

    static final void loadScript() {
        // A missing or empty script does nothing, whatever frameCount holds.
        if (cGame.script == null || cGame.script.length <= 0) {
            return;
        }

        // A frameCount of -1 selects a counting pass that executes nothing. Later calls run the
        // records.
        if (cGame.frameCount == -1) {
            cGame.frameCount = 0;
            cGame.scriptPos = 0;
            boolean hasHigh = false;

            // Each record is a parameter count followed by that many little-endian shorts
            for (int i = 0; i < cGame.script.length;) {
                byte paramCount = cGame.script[i++];
                // The high byte is signed, so a second byte of 0xFF gives a negative command.
                short cmdType = (short)((cGame.script[i] & 0xFF) + (cGame.script[i + 1] << 8));
                // Each command below 100 counts as one frame. All zone and waypoint commands
                // together add only the single extra frame below.
                if (cmdType >= 200 || cmdType >= 100) {
                    hasHigh = true;
                } else {
                    cGame.frameCount++;
                }
                i += paramCount << 1;
            }

            if (hasHigh) {
                cGame.frameCount++;
            }

            // For example, 4 frames and an altData of length 6 give a divisor of 19. With
            // fadeLevel 0, fadeLimit is 25600 / 19 = 1347.
            int divisor = cGame.frameCount + 9;
            if (cGame.altData != null) {
                divisor += cGame.altData.length;
            }
            cGame.fadeLimit = (25600 - cGame.fadeLevel) / divisor;

            return;
        }

        // scriptTick rises only on executing calls, not on the counting pass.
        cGame.scriptTick++;
        // args holds at most 8 parameters per record. It is reused across records without
        // clearing, so slots a record does not fill keep the previous record's values, and
        // setPosition receives them.
        short[] args = new short[8];
        // Zone and waypoint records are consumed in one go. The first actor record ends the call,
        // and the next call resumes at scriptPos.
        while (cGame.scriptPos < cGame.script.length) {
            byte count = cGame.script[cGame.scriptPos++];
            for (int j = 0; j < count; j++) {
                int lo = cGame.script[cGame.scriptPos++] & 0xFF;
                int hi = cGame.script[cGame.scriptPos++] << 8;
                args[j] = (short)(lo + hi);
            }

            if (args[0] >= 200) {
                // Command 200+n fills zoneRects[5n..5n+4] from args 2–6. For example, 202 writes
                // entries 10–14.
                int entry = (args[0] - 200) * 5;
                Actor.zoneRects[entry + 0] = args[2];
                Actor.zoneRects[entry + 1] = args[3];
                Actor.zoneRects[entry + 2] = args[4];
                Actor.zoneRects[entry + 3] = args[5];
                Actor.zoneRects[entry + 4] = args[6];
            } else if (args[0] >= 100) {
                // Command 100+n fills waypoints[3n..3n+2]. The third value comes from args[1],
                // not args[4].
                int entry = (args[0] - 100) * 3;
                Actor.waypoints[entry + 0] = args[2];
                Actor.waypoints[entry + 1] = args[3];
                Actor.waypoints[entry + 2] = args[1];
            } else {
                // args[0] is used directly as the index into actors, so it must be below that
                // array's length.
                short objId = args[0];
                cGame.actors[objId] = new Actor(objId, 3);
                cGame.actors[objId].setPosition(0, args[2], args[3], args);
                // For ids below 5, the frame table is loaded, and the actor is deactivated unless
                // keyFlags[objId][1] matches the current mode, which refreshSlots records.
                if (objId < 5) {
                    cGame12.loadFrameTable();
                    if (cGame.keyFlags[objId][1] != cGame.mode) {
                        cGame.actors[objId].setActive(false);
                        return;
                    }
                    cGame.actors[objId].timer = 0;
                }
                return;
            }
        }
    }

    static final void resetFlags() {
        cGame.scriptPaused = false;
        cGame.prevCursor = -1;
        cGame.nextCursor = -1;
        cGame3.resetTargetOverrides();
        cGame.pendingAction = -1;
        Actor.aiEnabled = true;
        cGame.fadeOut = false;
        cGame.followCamera = true;
        cGame.scriptTick = 0;
        cGame.fadeStep = 0;
        cGame.deathPhase = 0;
        cGame.shakeTimer = 0;
        cGame.targetId = -1;
        cGame.controlledActor = null;
        cGame.dirty = false;
        cGame.savedBy = -1;
        cGame.scrolling = false;
        cGame.targetSlot = -1;
        cGame.flagA = false;
        cGame.flagB = false;
        cGame.flagC = false;
        cGame.bonusIndex = -1;
        cGame.selectedItem = -1;
        cGame.inTargeting = false;
        cGame.gameOver = false;
        cGame.pendingSlot = -1;
        cGame.inMenu = false;
        // Sets bit 16 of redrawFlags and leaves the other bits as they are.
        cGame.redrawFlags |= 16;
    }

    static final void refreshSlots(int mode) {
        // The mode parameter is separate from cGame.mode. A value of 0 also prunes the slots, and
        // the value is used as the index of the slot to load.
        int phase = cGame29.getScoreTier();

        // At cGame.mode 2 or above, nothing is loaded. A call with 0 just frees slots 0–4.
        if (cGame.mode >= 2) {
            if (mode == 0) {
                for (int i = 0; i < 5; i++) {
                    cGame.sheets[i] = null;
                }
            }
            return;
        }

        if (mode == 0) {
            cGame.offscreen.setClip(0, 0, cGame.bufferImage.getWidth(), cGame.bufferImage.getHeight());
            for (int i = 0; i < 5; i++) {
                boolean active = false;
                // Below tier 6, a slot is kept if it appears in the tier's three directionTable
                // entries. From tier 6 on, it is kept if keyFlags[i][0] is set.
                if (phase < 6) {
                    for (int j = 0; j < 3; j++) {
                        if (i == cGame.directionTable[phase][j]) {
                            active = true;
                            break;
                        }
                    }
                } else {
                    active = cGame.keyFlags[i][0] != 0;
                }
                if (!active) {
                    cGame.sheets[i] = null;
                    // -1 marks the slot as belonging to no mode.
                    cGame.keyFlags[i][1] = -1;
                }
            }
        }

        int slot = -1;
        if (phase >= 6) {
            // Picks the (mode+1)-th slot whose keyFlags[i][0] is set. With flags set at 1, 3 and
            // 4, mode 1 gives slot 3. With too few set slots, slot stays -1 and the call returns.
            int counter = -1;
            for (int i = 0; i < 5; i++) {
                if (cGame.keyFlags[i][0] != 0) {
                    counter++;
                }
                if (counter == mode) {
                    slot = i;
                    break;
                }
            }
        } else {
            slot = cGame.directionTable[phase][mode];
        }
        if (slot < 0) {
            return;
        }

        // At tier 3 with progress of at least 83 and unlockFlags[0] set, slot 2 is freed and slot
        // 3 is loaded in its place.
        if (phase == 3 && cGame.progress >= 83 && slot == 2 && cGame.unlockFlags[0] != 0) {
            cGame.sheets[slot] = null;
            cGame.keyFlags[slot][1] = -1;
            slot = 3;
        }

        if (cGame.sheets[slot] == null) {
            // Reads entry 0 of pack "/(slot+1)", but only into an empty slot.
            cGame12.loadAnimationById(slot + 1, 0, slot);
        }

        if (cGame.keyFlags[slot][0] != 0) {
            // Records the mode that owns this slot. loadScript compares this value with cGame.mode
            // for actors below 5.
            cGame.keyFlags[slot][1] = (byte)cGame.mode;
        }
    }

    static final void handleAction(int cmd) {
        // Commands 3 to 15 are ignored while state is 7.
        if (cmd >= 3 && cmd <= 15 && cGame.state == 7) {
            return;
        }

        int extraAnim = -1;

        switch (cmd) {
            case 0:
                if (cGame.font == null) {
                    // Sheet 5 is the font's source, so command 0 must run before command 1 can
                    // build the font.
                    cGame12.loadDefaultAnimation(5);
                }
                cGame12.loadDefaultAnimation(8);
                break;

            case 1:
                if (cGame.font == null) {
                    // The font takes over sheet 5, and the slot is then emptied, so a later
                    // refresh does not free it.
                    cGame.font = cGame.sheets[5];
                    cGame.fontHeight = cGame.font.glyphRects[3];
                    // Row spacing is the font height (rectangle 0) plus 3 pixels.
                    cGame.rowSpacing = cGame.fontHeight + 3;
                    cGame.cursorRight = cGame.fontHeight + cGame.font.fontSpacing;
                    cGame.sheets[5] = null;
                    cGame10.initCharMap(cGame.font, false);
                    cGame.font.releaseAfterUse = false;
                    cGame.font.addStep(2, 0, 37);
                }
                break;

            case 2:
                if (cGame.state == 6) {
                }
                break;

            case 3: case 4: case 5: case 6: case 7:
                // Commands 3–7 map to slots 6–10. For example, command 5 gives slot 8, which is
                // loaded and started after the switch.
                extraAnim = 6 + (cmd - 3);
                break;

            case 10: case 11: case 12:
                // Requires the font to exist. Commands 10–12 add steps 0–2, and only 12 starts the
                // animation.
                cGame.font.addStep(cmd - 10, 0, -1);
                if (cmd == 12) {
                    cGame.font.start();
                }
                break;

            case 13:
                cGame12.loadDefaultAnimation(13);
                cGame.sheets[13].addStep(0, 0, 0);
                cGame.sheets[13].addStep(0, 1, 1);
                cGame.sheets[13].addStep(0, 2, 2);
                cGame.sheets[13].addStep(0, 3, 3);
                cGame.sheets[13].start();
                break;

            case 14: case 15: {
                extraAnim = cmd == 14 ? 14 : 15;
                SpriteSheet anim = null;
                cGame12.loadDefaultAnimation(extraAnim);
                anim = cGame.sheets[extraAnim];
                anim.addStep(0, 0, 0);
                anim.addStep(0, 1, 1);
                anim.addStep(0, 2, 2);
                anim.start();
                // Reset to -1 so that the shared block after the switch does not load and start
                // the slot a second time.
                extraAnim = -1;
                break;
            }

            case 16:
                cGame.menuActor = cGame28.loadAnimation("/7", 0);
                cGame.menuActor.releaseAfterUse = false;
                break;

            case 18:
                cGame32.loadResources("/10", 0);
                break;

            case 20:
                cGame32.loadClip("/13", 5);
                cGame32.loadClip("/13", 6);
                cGame31.closePack();
                break;
        }

        if (extraAnim >= 0) {
            cGame12.loadDefaultAnimation(extraAnim);
            cGame.sheets[extraAnim].addStep(0, 0, -1);
            cGame.sheets[extraAnim].start();
        }
    }
}
