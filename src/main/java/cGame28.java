/**
 * Static screen and mode helpers that work only through shared cGame fields. setState records the
 * stage and adjusts the player actors, and resetLevel leads back into it: it snaps actor 5 to a
 * tile centre, runs script 17, saves the current actor's position and then calls setState(0).
 * renderScreen paints the panel into offscreen when redraw bit 1 asks for it and then copies
 * bufferImage to the screen. updateFade draws a loading screen with a progress bar on each call,
 * and updateScrollSpeed counts gold upward in fixed-point steps. loadAnimation opens a pack, reads
 * one entry and closes the pack before parsing the bytes into a SpriteSheet.
 */
public class cGame28 {

  // ===================== MODE & SCREEN CONTROL =====================

  static final void setState(int stage) {
    // Stage 0 only resets actors[5] to order 1; stage 19 retires the player unless the player
    // is already in state 93, so entering 19 again does not repeat the flag clearing or tile
    // marking.
    cGame.stageId = stage;

    if (cGame.stageId == 0 && cGame.actors[5] != null)  cGame.actors[5].order = 1;
    else if (cGame.stageId == 19 && cGame.selectedActor != null && cGame.selectedActor.stateId != 93) {
      for (int i = 0; i < 2; i++) Actor.clearKeyBit(i, cGame.selectedActor.unitKind);

      // World coordinates carry 8 fraction bits and tiles are 11 pixels, so posX 5632 (22 px)
      // gives column 2; the index is row * mapCols + column.
      int tile = (cGame.selectedActor.posY / 11 >> 8) * cGame.mapWidth + (cGame.selectedActor.posX / 11 >> 8);
      cGame.visitedFlags[tile] = -1;

      cGame.selectedActor.setState(93);
    }


    // Every stage change swaps the cursor onto sheet 7, whichever branch above ran.
    if (cGame.cursorSprite != null) cGame.cursorSprite.sheet = cGame.sheets[7];
  }

  static final int getPressedButtonIndex() {
    // Returns the first held bit in the fixed order 1, 2, 4, 8, 128, 512, 256, 64, so with bits 2
    // and 128 both held the result is 1; -1 when none of them is held.
    int index = -1;
    if ((cGame.heldKeys & 1) != 0) index = 0;
    else if ((cGame.heldKeys & 2) != 0) index = 1;
    else if ((cGame.heldKeys & 4) != 0) index = 2;
    else if ((cGame.heldKeys & 8) != 0) index = 3;
    else if ((cGame.heldKeys & 128) != 0) index = 4;
    else if ((cGame.heldKeys & 512) != 0) index = 5;
    else if ((cGame.heldKeys & 256) != 0) index = 6;
    else if ((cGame.heldKeys & 64) != 0) index = 7;

    return index;
  }


  static final void drawPanel() {
    // The panel is painted only while redraw bit 1 is set, and the bit is cleared afterwards, so
    // it is drawn once until something sets the bit again.
    if ((cGame.redrawFlags & 1) != 0) {
      cGame.offscreen.setColor(0xD9F7FF);
      cGame.offscreen.fillRect(0, 0, 128, 140);
      cGame.offscreen.setColor(0x7CE4FF);
      cGame.offscreen.fillRect(0, 0, 128, 0);
      cGame.font.colorIndex = 2;
      cGame.font.drawText(cGame.offscreen, cGame32.getResource(27), 64, 138, 33);
      cGame.menuActor.drawFrame(cGame.offscreen, 0, 64, 0, 0, 0, 0);
      cGame.redrawFlags &= ~1;
    }
  }

  // ===================== RENDERING =====================
  static final void renderScreen() {
    drawPanel();
    cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 0);
  }

  // ===================== EXTRA UI =====================

  static final boolean updateFade(int target) {
    int finished;
    // Finishes once stepCounter reaches target - 1, so target 10 finishes at step 9. Until then
    // the bar value is fadeLevel's whole part, read before fadeLimit is added, doubled and capped
    // at 100: fadeLevel 30 << 8 shows 60.
    if ((finished = cGame.stepCounter >= target - 1 ? 1 : 0) != 0) {
      target = 0;
    } else {
      target = cGame.fadeLevel >> 8;
      cGame.fadeLevel += cGame.fadeLimit;
    }
    cGame.graphics.setClip(0, 0, 128, 140);
    cGame.graphics.setColor(0xf8a878);
    cGame.graphics.fillRect(0, 0, 128, 140);
    if (finished != 0) {
      // Once finished the text blinks, drawn in four of every eight frames.
      if ((cGame.frameCounter & 7) < 4) cGame.font.drawText(cGame.graphics, cGame.logoImage, 64, 110, 3);
    } else {
      cGame.font.colorIndex = 1;
      cGame.font.drawText(cGame.graphics, cGame.helpData, 64, 110, 3);
    }
    if (finished == 0) cGame6.drawProgressBar(64, 120, target << 1 > 100 ? 100 : target << 1, 100);
    // A stepCounter of -1 is consumed here: it becomes 0 and this one call returns false.
    if (cGame.stepCounter == -1) {
      cGame.stepCounter = 0;
      return false;
    }
    // Returns false when finished with no timer pending, and true otherwise.
    if (finished != 0 && !cGame6.hasPendingTimer()) return false;
    return true;
  }


  static final void drawAnimation(String name, int id, int x, int y, int frame) {
    SpriteSheet sheet;
    (sheet = loadAnimation(name, id)).releaseAfterUse = false;
    sheet.drawFrame(cGame.offscreen, x, y, frame, 0, 0, 0);
  }

  static final SpriteSheet loadAnimation(String name, int id) {
    // The pack is closed before parsing, so the sheet is built only from the bytes of this one
    // entry.
    cGame31.openPack(name);
    byte[] bytes = cGame31.readEntry(id);
    cGame31.closePack();

    SpriteSheet sheet;
    (sheet = new SpriteSheet()).load(bytes, 0);
    return sheet;
  }

  static final void releaseAssets() {
    cGame31.closePack();
  }

  static void updateScrollSpeed() {
    // fadeCounter counts the remaining steps; each step adds scrollStep, which has 8 fraction
    // bits, to gold, capped at 9999 << 8.
    if (cGame.fadeCounter > 0) {
      --cGame.fadeCounter;
      cGame.gold += cGame.scrollStep;
      if (cGame.gold > 9999 << 8) cGame.gold = 9999 << 8;
      cGame.dirtyFlags |= 4;
      if (cGame.fadeCounter == 0) {
        // On the last step the fraction bits are dropped, e.g. 0x1234F becomes 0x12300, and
        // activeUnit is put into state -1.
        cGame.gold = cGame.gold >> 8 << 8;
        if (cGame.activeUnit != null) cGame.activeUnit.setState(-1);
      }
    }
  }


  // ===================== RESET =====================
  static final void resetLevel(boolean keepPosition) {
    // Snaps actor 5 to the centre of its 11 px tile, 0x0500 being 5 px: posX 8000 gives 8000 / 11
    // = 727, 727 >> 8 = 2, 2 * 11 << 8 = 5632, plus 1280 = 6912 (27 px).
    cGame.actors[5].posX = ((cGame.actors[5].posX / 11 >> 8) * 11 << 8) + 0x0500;
    cGame.actors[5].posY = ((cGame.actors[5].posY / 11 >> 8) * 11 << 8) + 0x0500;

    cGame6.runScript(17, 0);

    // currentActor must be non-null here; its position is saved before the reference is dropped.
    if (!keepPosition) cGame.currentActor.restorePose(-1);
    if (cGame.currentActor.slotIndex != -1) {
      cGame.savedPositions[cGame.currentActor.slotIndex][0] = cGame.currentActor.posX;
      cGame.savedPositions[cGame.currentActor.slotIndex][1] = cGame.currentActor.posY;
    }

    cGame.currentActor = null;
    cGame.selectedIndex = -1;

    // Stage 0 sets actors[5].order back to 1 and swaps the cursor sheet.
    setState(0);
  }
}
