/**
 * Level-flow helpers over cGame's shared state. updateWorldView ticks audio and movement, then
 * calls updateCameraTarget to move cameraX/Y toward the focus, and then renderWorld, which draws
 * the background, actor components, the sprite list and the cursor inside the viewport. When
 * shakeTimer runs out, renderWorld sets deathPhase 4 with fadeStep 16; updateDeathFade then widens
 * a black wipe on each later call, and at fadeStep 0 it applies the level start and persists the
 * game. releaseSelectedUnit drops the selected unit depending on the tile under it and raises its
 * relations with nearby slot units. The slot helpers read keyFlags rows of [active flag, mode].
 */
public class cGame29 {

  // ===================== ANIMATION =====================

  static final void updateDeathFade() {
    // Acts only for a positive phase other than 3, and only when pauseTimer has run out or
    // deathFrame is 5 to 7; only phase 4 draws anything.
    if (cGame.deathPhase > 0 && (cGame.pauseTimer <= 0 || (cGame.deathFrame >= 5 && cGame.deathFrame <= 7)) && cGame.deathPhase != 3) {
      if (cGame.deathPhase == 4) {
        cGame.graphics.setColor(0);
        // The wipe width is (16 - fadeStep) * 8: fadeStep 16 draws nothing, 12 draws 32 px and 0
        // covers the full 128.
        cGame.graphics.fillRect(0, 0, 16 - cGame.fadeStep << 3, 140);
        if (cGame.fadeStep == 0) {
          cGame.savedBy = 0;
          cGame.dirty = true;
          cGame.savedStep = cGame.progress;
          cGame.levelStartPending = true;

          // levelStartPending is set just above, so applyLevelStart does its work here before the
          // game is persisted.
          applyLevelStart();
          cGame17.persistGame(true);
        }
        --cGame.fadeStep;
      }
    }
  }

  static final void setPhaseIdle() {
    cGame.deathPhase = 2;
  }

  static final int getScoreTier() {
    // Maps progress to tiers 0 to 6 by descending thresholds, e.g. 80 to 94 gives 3; negative
    // progress gives -1.
    if (cGame.progress >= 116) return 6;
    if (cGame.progress >= 107) return 5;
    if (cGame.progress >= 95) return 4;
    if (cGame.progress >= 80) return 3;
    if (cGame.progress >= 59) return 2;
    if (cGame.progress >= 29) return 1;
    if (cGame.progress >= 0) return 0;
    return -1;
  }

  static final byte[] wrapWithTags(int id, boolean openTag, boolean closeTag) {
    byte[] tagged = cGame32.getResource(id);
    // The result is four bytes longer than the resource. An open tag writes "< " before the text
    // and a close tag writes " >" after it; when a tag is left out, its two bytes remain zero at
    // the end.
    byte[] result = new byte[tagged.length + 4];
    int pos = 0;
    if (openTag) {
      pos++;
      result[0] = '<';
      pos++;
      result[1] = ' ';
    }
    System.arraycopy(tagged, 0, result, pos, tagged.length);
    pos += tagged.length;
    if (closeTag) {
      result[pos++] = ' ';
      result[pos] = '>';
    }
    return result;
  }

  // ===================== INITIALIZATION & ENGINE =====================

  static final void applyLevelStart() {
    // Runs once per pending flag, which it clears at the end.
    if (cGame.levelStartPending) {
      cGame13.resetItemSlots();
      if (cGame.progress > 29) {
        // Spreads 50 gold per active pet over 16 steps in 8-bit fixed point, with +128 for
        // rounding: 2 pets give (25600 + 128) / 16 = 1608. Sixteen steps add 25728, and
        // updateScrollSpeed drops the fraction, which leaves exactly 100 gold.
        cGame.scrollStep = ((50 * cGame25.countActivePets() << 8) + 128) / 16;
        cGame.fadeCounter = 16;
      }

      cGame.savedTimer = 720 * cGame25.countActivePets();
      cGame.levelStartPending = false;
    }
  }

  static final void activateSlot(int slot) {
    // Column 0 marks the slot active in every case; the current mode is recorded, and the actor
    // reset, only when the slot's sheet is loaded.
    cGame.keyFlags[slot][0] = 1;
    if (cGame.sheets[slot] != null) {
      cGame.keyFlags[slot][1] = (byte) cGame.mode;
      if (cGame.actors[slot] != null) cGame.actors[slot].reset();
    }
  }


  static final void releaseSelectedUnit() {
    // Tile value 4 with flag 1024, or 3 with flag 512, counts as 0; any other nonzero value keeps
    // the unit selected.
    int gameMode = cGame4.tileValueAt(cGame.selectedActor.posX, cGame.selectedActor.posY);
    if (gameMode == 4 && (cGame.selectedActor.flags & 1024) != 0) {
      gameMode = 0;
    } else if (gameMode == 3 && (cGame.selectedActor.flags & 512) != 0) {
      gameMode = 0;
    }
    if (gameMode == 0) {
      // -1 matches neither stage 0 nor stage 19, so setState only swaps the cursor sheet.
      cGame28.setState(-1);
      cGame.actors[5].stateId = 10;

      cGame.selectedActor.alerted = false;
      if (cGame.selectedActor.unitKind < 5) {
        int col = cGame.selectedActor.posX / 11 >> 8;
        int row = cGame.selectedActor.posY / 11 >> 8;
        // Only active slot units 0 to 4 in the current mode, with flag bit 1 clear and not the
        // unit itself, are considered. A unit at column 3, row 4 and another at column 7, row 6
        // are 4 apart, within 5.
        for (int other = 0; other < 5; ++other) {
          if (other != cGame.selectedActor.unitKind && cGame.keyFlags[other][0] != 0 && (cGame.actors[other].flags & 0x1) == 0 && cGame.keyFlags[other][1] == cGame.mode) {
            int otherCol = cGame.actors[other].posX / 11 >> 8;
            int otherRow = cGame.actors[other].posY / 11 >> 8;
            // larger of the column and row distances
            if ((((col - otherCol) < 0 ? -(col - otherCol) : col - otherCol) > (row - otherRow < 0 ? -(row - otherRow) : row - otherRow) ? col - otherCol < 0 ? -(col - otherCol) : col - otherCol : row - otherRow < 0 ? -(row - otherRow) : row - otherRow) <= 5) {
              // Relations below -43 rise to 26 and relations from -43 to 41 rise to 51; 42 and
              // above are left unchanged.
              if (Actor.getRelation(cGame.selectedActor.unitKind, other) < -43) Actor.setRelation(cGame.selectedActor.unitKind, other, (byte) 26);
              else if (Actor.getRelation(cGame.selectedActor.unitKind, other) < 42) Actor.setRelation(cGame.selectedActor.unitKind, other, (byte) 51);
            }
          }
        }
        // Both velocities and waitTicks are cleared so that the released unit stops.
        Actor released = cGame.selectedActor;
        cGame.selectedActor.velX = 0;
        released.velY = 0;
        cGame.selectedActor.waitTicks = 0;
      }
      cGame.selectedActor = null;
    }
  }

  static final int countActiveSlots(int mode) {
    int count = 0;
    for (int slot = 0; slot < 5; ++slot) {
      // Counts slots 0 to 4 that are active and whose recorded mode equals mode.
      if (cGame.keyFlags[slot][0] != 0 && cGame.keyFlags[slot][1] == mode) ++count;
    }
    return count;
  }

  static final boolean anyAnimationBusy() {
    for (int i = 0; i < 5; ++i) {
      // Returns true as soon as one of actors 0 to 4 reports isBusy() false, and false when all
      // five report busy; each of the five must be non-null.
      if (!cGame.actors[i].isBusy()) return true;
    }
    return false;
  }

  static void resetGame() {
    // The defaults apply only when persistGame(false) returns false; only column 0 of each
    // keyTable row is cleared.
    if (!cGame17.persistGame(false)) {
      for (int i = 0; i < cGame.keyTable.length; i++) {
        cGame.keyTable[i][0] = 0;
      }
      cGame.progress = 0;
      cGame.savedStep = cGame.progress;
      cGame.optionValue = 2;
      cGame.loadPending = false;
      cGame.newGame = true;
      cGame12.mapVolume();
    }
  }

  static final void updateWorldView() {
    // All of this is gated by redraw bit 16. Movement is run before the camera update, and the
    // camera before rendering, so the frame draws the positions of this tick.
    if ((cGame.redrawFlags & 16) != 0) {
      if (cGame2.isTrackActive() && !cGame.paused) {
        cGame2.tick();
        cGame2.playQueuedTrack();
      }
      if (cGame.state == 35 && !cGame.scriptPaused && !cGame.inMenu) {
        for (int i = 0; i < 12; ++i) {
          if (cGame.actors[i] != null) cGame.actors[i].updateMovement();
        }
      }
      updateCameraTarget();
      renderWorld();
    }
  }


  static final void renderWorld() {
    int camX = cGame.cameraX >> 8;
    int camY = cGame.cameraY >> 8;
    int focusX = cGame.focusX;
    int focusY = cGame.focusY;
    if (cGame.focusActor != null) {
      focusX = cGame.focusActor.posX >> 8;
      focusY = cGame.focusActor.posY >> 8;
    }
    // The focus offset from the camera, less the half-view (64, 52), is clamped to 0..viewWidth -
    // 128: focus 300 and camera 100 give 136, which viewWidth 256 caps at 128.
    int clampX = focusX - camX - 64;
    int clampY = focusY - camY - 52;
    int maxX = cGame.viewWidth - 128;
    int maxY = cGame.viewHeight - 105;
    if (clampX < 0) {
      clampX = 0;
    } else if (clampX > maxX) {
      clampX = maxX;
    }
    if (clampY < 0) {
      clampY = 0;
    } else if (clampY > maxY) {
      clampY = maxY;
    }
    // The world viewport is rows 19 to 123 of the screen, 105 px tall.
    cGame.graphics.setClip(0, 19, 128, 105);
    int offX = 0 - clampX;
    int offY = 19 - clampY;
    cGame1.updateScroll(camX, camY);
    cGame1.drawWrappedBackground(offX, offY);
    final int drawX = camX + clampX;
    final int drawY = camY + clampY;
    for (int j = 0; j < 12; ++j) {
      if (cGame.actors[j] != null) cGame.actors[j].updateComponents(0, 19, drawX, drawY);
    }
    // With screenType 8 the camera update runs before the sprites; otherwise it runs after them.
    if (cGame.screenType == 8) cGame16.updateCamera(0, 19, drawX, drawY);

    // Sprites still paint but do not advance during phases 0 to 19, in state 40 or while
    // suppressOverlay is set.
    int drawDetails = cGame.phase >= 0 && cGame.phase < 20 || cGame.state == 40 || cGame.suppressOverlay ? 0 : 1;
    Sprite sprite;
    // Both loops walk one list through prevSprite in list order; the first stops at the first
    // sprite of layer 8 or more, and only the second hides actors[5].components[0] during a menu,
    // a cutscene or a phase of 0 or more.
    for (sprite = cGame.listHead; sprite != null && sprite.layer < 8; sprite = sprite.prevSprite) {
      if (sprite.animId != -1) {
        sprite.paint(cGame.graphics);
        if (drawDetails != 0) sprite.advance();
      }
    }
    for (; sprite != null; sprite = sprite.prevSprite) {
      if (sprite.animId != -1 && (sprite != cGame.actors[5].components[0] || !cGame.inMenu && !cGame.inCutscene && cGame.phase < 0)) {
        sprite.paint(cGame.graphics);
        if (drawDetails != 0) sprite.advance();
      }
    }
    if (cGame.cursorSprite != null && cGame.cursorSprite.animId != -1) {
      // Converts the cursor from world fixed point to screen fixed point by removing the view
      // origin and adding the 19 px top offset.
      cGame.cursorSprite.x = cGame.cursorX - (drawX << 8) + 0;
      cGame.cursorSprite.y = cGame.cursorY - (drawY << 8) + 19 * 256;
      cGame.cursorSprite.paint(cGame.graphics);
      if (!cGame.scriptPaused && !cGame.inMenu) cGame.cursorSprite.advance();
    }
    if (cGame.screenType != 8) cGame16.updateCamera(0, 19, drawX, drawY);

    if (cGame.phase < 0) cGame5.drawActionMenu(drawX, drawY);

    // shakeTimer counts down once per frame, and reaching zero starts the wipe that
    // updateDeathFade draws.
    if (cGame.shakeTimer > 0 && --cGame.shakeTimer == 0) {
      cGame.fadeStep = 16;
      cGame.deathPhase = 4;
    }
  }

  static final void updateCameraTarget() {
    if (cGame.followCamera) {
      if (cGame.followActor != null) {
        // A follow actor drags actors[5] onto its own position.
        cGame.actors[5].posX = cGame.followActor.posX;
        cGame.actors[5].posY = cGame.followActor.posY;
      }
      if (cGame.state == 35 || cGame.state == 36) {
        int focusX = cGame.focusX;
        int focusY = cGame.focusY;
        if (cGame.focusActor != null) {
          focusX = cGame.focusActor.posX;
          focusY = cGame.focusActor.posY;
        }
        if (cGame.focusActor == cGame.actors[5] && cGame.followActor == null) {
          // With actors[5] as its own focus, the camera moves only when the focus leaves a dead
          // zone 42 to 84 px right of cameraX (10752 to 21504) and 35 to 70 px below cameraY (8960
          // to 17920); any other focus is placed 66 px and 52 px from the camera's corner.
          if (focusX - cGame.cameraX < 5376 * 2) cGame.cameraX = focusX - 5376 * 2;
          else if (focusX > cGame.cameraX + 5376 * 4) cGame.cameraX = focusX - 5376 * 4;
          if (focusY - cGame.cameraY < 4480 * 2) cGame.cameraY = focusY - 4480 * 2;
          else if (focusY > cGame.cameraY + 4480 * 4) cGame.cameraY = focusY - 4480 * 4;
        } else {
          cGame.cameraX = focusX - 66 * 256;
          cGame.cameraY = focusY - 52 * 256;
        }
        cGame30.clampCameraPosition();
        // needsRedraw is cleared when both axes moved by less than 64, a quarter pixel; this
        // method never sets it.
        if (Math.abs(cGame.cameraX - cGame.prevCameraX) < 64 && Math.abs(cGame.cameraY - cGame.prevCameraY) < 64) cGame.needsRedraw = false;
        cGame.prevCameraX = cGame.cameraX;
        cGame.prevCameraY = cGame.cameraY;
      }
    }
  }
}
