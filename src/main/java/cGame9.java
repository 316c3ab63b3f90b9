/**
 * Supplies the hit tests, HUD drawing and data loaders the turn code relies on. isSelectable
 * (through isInView) and isInRegion both test against a 2304-unit square built from the cursor
 * actor's position plus velocity: isInView against a sprite's bounds, isInRegion against a
 * five-value record in Actor.zoneRects. focusUnit and cycleFocus move the focus and set
 * dirtyFlags, and drawHud reads those bits to repaint parts of a 128 by 140 area, then clears
 * them. The readers load a cGame31 entry, skip one byte, read an int count and then the values.
 */
public class cGame9 {

  /**
   * False for a null actor, an unanimated sprite or flags bit 1. Otherwise the result is the view
   * test.
   */
  static final boolean isSelectable(Actor actor, int spriteIndex) {
    if (actor != null && actor.components[spriteIndex].animId != -1 && (actor.flags & 1) == 0) {
      return isInView(actor.components[spriteIndex], actor.posX, actor.posY) ? true : false;
    } else {
      return false;
    }
  }

  static final boolean isInView(Sprite sprite, int x, int y) {
    Actor cursor = cGame.actors[5];
    int[] bounds = sprite.getLocalBounds(false);
    // Both rectangles are in position units with inclusive edges, and they overlap unless one lies
    // fully to one side. For example, a cursor at x 10000 with velX 0 covers 8976 to 11280, so a
    // sprite whose right edge is exactly 8976 still counts.
    int left = x + bounds[0];
    int right = x + bounds[2];
    int top = y + bounds[1];
    int bottom = y + bounds[3];
    // Square around the cursor, starting 1024 before its point and 2304 wide.
    int viewLeft = cursor.posX + cursor.velX - 1024;
    int viewTop = cursor.posY + cursor.velY - 1024;
    return viewLeft <= right && viewLeft + 2304 >= left && viewTop <= bottom && viewTop + 2304 >= top ? true : false;
  }

  static final boolean isInRegion(int region) {
    // Region ids start at 200, and each record holds x, y, width and height at offsets 0 to 3 of a
    // five-int stride; region 209 reads from index 45.
    int base = (region - 200) * 5;
    int left = cGame.actors[5].posX + cGame.actors[5].velX - 1024;
    int top = cGame.actors[5].posY + cGame.actors[5].velY - 1024;
    int right = left + 2304;
    int bottom = top + 2304;
    // Box edges are shifted right by 8 before comparing with the zone values. Each test rejects
    // only a box fully past one side, so touching edges count as inside.
    if (right >> 8 < Actor.zoneRects[base + 0]) {
      return false;
    } else if (bottom >> 8 < Actor.zoneRects[base + 1]) {
      return false;
    } else if (left >> 8 > Actor.zoneRects[base + 0] + Actor.zoneRects[base + 2]) {
      return false;
    } else if (top >> 8 > Actor.zoneRects[base + 1] + Actor.zoneRects[base + 3]) {
      return false;
    } else {
      return true;
    }
  }

  static final void focusUnit(int unit) {
    cGame.currentActor = cGame.actors[unit];
    cGame4.markArea(cGame.currentActor.components[0], cGame.currentActor.posX, cGame.currentActor.posY, 0);
    cGame.controlledActor = null;
    cGame.actors[5].posX = cGame.currentActor.posX;
    cGame.actors[5].posY = cGame.currentActor.posY;
    // With flags bit 64 clear, the unit gets layer 14, and unit 2 also sets a tile flag at its
    // tile. With bit 64 set, its state becomes 12 and the cursor action is -1.
    if ((cGame.currentActor.flags & 64) == 0) {
      if (unit == 2) {
        int tileX = cGame.currentActor.posX / 11 >> 8;
        int tileY = cGame.currentActor.posY / 11 >> 8;
        cGame4.setTileFlag(tileX, tileY, 0 );
      }

      cGame.actors[5].setAnimation(0, 0);
      cGame.currentActor.setComponentPose(-1, 14);
    } else {
      cGame.currentActor.stateId = 12;
      cGame.actors[5].setAnimation(0, -1);
    }

    // The cursor is placed on the unit again after the branch and its velocity is zeroed, so the
    // view square used by isInView and isInRegion depends on the unit's position alone.
    cGame.actors[5].posX = cGame.currentActor.posX;
    cGame.actors[5].posY = cGame.currentActor.posY;
    cGame.actors[5].velX = 0;
    cGame.actors[5].velY = 0;
    cGame28.setState(20);
  }

  static final void drawTwoToneBar(int x, int y, int width, int height, int fillWidth, int fillColor, int backColor) {
    // Paints the whole bar in backColor, then the left fillWidth pixels in fillColor, then a white
    // outline over the full size. A fillWidth of 0 leaves only the background.
    cGame.graphics.setColor(backColor);
    cGame.graphics.fillRect(x, y, width, height);
    cGame.graphics.setColor(fillColor);
    cGame.graphics.fillRect(x, y, fillWidth, height);
    cGame.graphics.setColor(16777215);
    cGame.graphics.drawRect(x, y, width, height);
  }

  static final void drawHud() {
    cGame.graphics.setClip(0, 0, 128, 140);
    int unit = cGame.focusIndex;
    if (unit != cGame.focusIndex || cGame.needsRepaint) {
      cGame.dirtyFlags = 127;
    }

    // If the focus is unset or belongs to another mode, the first non-busy unit in the current
    // mode takes it.
    if (unit < 0 || cGame.keyFlags[cGame.focusIndex][1] != cGame.mode) {
      for(int candidate = 0; candidate < 5; ++candidate) {
        if (cGame.actors[candidate] != null && !cGame.actors[candidate].isBusy() && cGame.keyFlags[candidate][1] == cGame.mode) {
          cGame.focusIndex = candidate;
          unit = candidate;
          break;
        }
      }
    }

    // A full repaint needs all seven low bits, as focus changes set them. The unit's name is drawn
    // for unit 2 from progress 65 and for unit 1 from 37. Unit 0's name is drawn after progress 3,
    // or at progress 3 outside state 37 and menus.
    if ((cGame.dirtyFlags & 127) == 127) {
      cGame.graphics.setColor(0);
      cGame.graphics.fillRect(0, 18, 128, 1);
      cGame.graphics.fillRect(0, 124, 128, 1);
      cGame.graphics.setColor(16753979);
      cGame.graphics.fillRect(0, 0, 128, 18);
      cGame.graphics.setColor(7053351);
      cGame.graphics.fillRect(0, 125, 128, 15);
      cGame.graphics.setColor(16777113);
      cGame.graphics.fillRect(0, 0, 17, 17);
      cGame.graphics.setColor(16762468);
      cGame.graphics.drawRect( 0, 0, 17, 17);
      cGame.sheets[8].drawFrame(cGame.graphics, unit, 9, 9, 0, 0, 0);
      cGame.font.colorIndex = 1;
      if ((unit != 2 || cGame.progress >= 65) && (unit != 1 || cGame.progress >= 37) && (unit != 0 || cGame.progress > 3 || cGame.progress == 3 && cGame.state != 37 && !cGame.inMenu)) {
        cGame.font.drawText(cGame.graphics, cGame.keyTable[unit], 30, 0, 0);
      }

      cGame.sheets[8].drawFrame(cGame.graphics, 5, 24, 13, 0, 0, 0);
      cGame.sheets[8].drawFrame(cGame.graphics, 6, 84, 4, 0, 0, 0);
      cGame.sheets[8].drawFrame(cGame.graphics, 7, 85, 13, 0, 0, 0);
    }

    int value;
    // Bit 4 redraws the lower-left strip with one icon per available unit, spaced 16 pixels apart
    // from x 9, and the gold box, whose value shows gold >> 8.
    if ((cGame.dirtyFlags & 4) != 0) {
      cGame.graphics.setColor(16770443);
      cGame.graphics.fillRect(0, 125, 50, 15);
      cGame.graphics.setColor(16777215);
      cGame.graphics.drawRect(0, 125, 50, 15);
      value = 9;

      for(int slot = 0; slot < 5; ++slot) {
        if (cGame.actors[slot] != null && cGame.keyFlags[slot][0] != 0 && cGame.keyFlags[slot][1] == cGame.mode && !cGame.actors[slot].isBusy()) {
          cGame.sheets[8].drawFrame(cGame.graphics, slot, value, 133, 0, 0, 0);
          value += 16;
        }
      }

      cGame.graphics.setColor(0);
      cGame.graphics.fillRect(86, 127, 30, 10);
      cGame.graphics.setColor(16777215);
      cGame.graphics.drawRect( 86, 127, 30, 10);
      cGame.font.colorIndex = 1;
      cGame.font.drawLabel(cGame.graphics, "$" + (cGame.gold >> 8), 90, 128, 0);
    }

    // Each bar scales a level out of 10000 to its pixel width and is redrawn when that width
    // changes or its own dirty bit is set. For example, levels[0] of 5000 gives 5000 * 48 / 10000
    // = 24 pixels.
    if ((value = cGame.actors[unit].levels[0] * 48 / 10000) != cGame.hudCache[0] || (cGame.dirtyFlags & 16) != 0) {
      cGame.hudCache[0] = (byte)value;
      drawTwoToneBar(30, 10, 48, 6, value, 16211351, 8784694);
    }

    if ((value = cGame.actors[unit].levels[2] * 33 / 10000) != cGame.hudCache[1] || (cGame.dirtyFlags & 64) != 0) {
      cGame.hudCache[1] = (byte)value;
      drawTwoToneBar(91, 1, 33, 6, value, 16213302, 9118220);
    }

    if ((value = cGame.actors[unit].levels[1] * 33 / 10000) != cGame.hudCache[2] || (cGame.dirtyFlags & 32) != 0) {
      cGame.hudCache[2] = (byte)value;
      drawTwoToneBar(91, 10, 33, 6, value, 3588855, 1197463);
    }

    // Clearing all dirty bits here means each request causes one repaint only.
    cGame.dirtyFlags = 0;
    cGame.graphics.setColor(0);
    cGame.graphics.drawLine(0, 124, 128, 124);
  }

  /**
   * Focus steps round-robin at most five times to the next present, flagged unit without flags
   * bit 1. It becomes -1 when none qualifies.
   */
  static final int cycleFocus() {
    int tries = 0;
    int previous = cGame.focusIndex;

    for(; tries < 5; ++tries) {
      // The step wraps with modulo 5, so a focus of 4 tries 0 first, and a focus of -1 also starts
      // at 0. Finding a unit requests a full HUD repaint even when it is the same unit.
      cGame.focusIndex = (cGame.focusIndex + 1) % 5;
      if (cGame.actors[cGame.focusIndex] != null && cGame.keyFlags[cGame.focusIndex][0] != 0 && (cGame.actors[cGame.focusIndex].flags & 1) == 0) {
        cGame.dirtyFlags |= 127;
        break;
      }
    }

    // tries reaches 5 only when the loop found no unit.
    if (tries == 5) {
      cGame.focusIndex = -1;
      if (previous != cGame.focusIndex) {
        cGame.dirtyFlags |= 127;
      }
    }

    return cGame.focusIndex;
  }

  static final byte[] readByteArray(int entry) {
    cGame31.loadEntry(entry);
    // The byte after loadEntry is read and discarded before the int count, and each value is then
    // read one byte at a time.
    cGame31.readByte();
    int count;
    byte[] result = new byte[count = cGame31.readInt()];

    for(int index = 0; index < count; ++index) {
      int value = cGame31.readByte();
      result[index] = (byte)value;
    }

    return result;
  }

  static final byte[][] readByteMatrix(int entry) {
    cGame31.loadEntry(entry);
    cGame31.readByte();
    int count;
    byte[][] result = new byte[count = cGame31.readInt()][];

    for(int row = 0; row < count; ++row) {
      int length;
      // A row with length 0 is left null rather than given an empty array.
      if ((length = cGame31.readInt()) != 0) {
        result[row] = new byte[length];

        for(int column = 0; column < length; ++column) {
          int value = cGame31.readByte();
          result[row][column] = (byte)value;
        }
      }
    }

    return result;
  }

  static final short[] readShortArray(int entry) {
    cGame31.loadEntry(entry);
    cGame31.readByte();
    int count;
    short[] result = new short[count = cGame31.readInt()];

    for(int index = 0; index < count; ++index) {
      // Values are read unsigned and then narrowed, so any above 32767 become negative in the
      // short array.
      int value = cGame31.readUnsignedShort();
      result[index] = (short)value;
    }
    return result;
  }
}
