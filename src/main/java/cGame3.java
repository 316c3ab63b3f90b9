/**
 * Runs script opcodes and the in-game pause menu. executeScriptOp reads its operand bytes at pos,
 * resolves actor ids through findActorById, which follows overrideIndex redirects, queues moved
 * actors on pendingActors and in every case returns stepTable[op - 100], read before any effect.
 * startNewGame opens the menu; updateMenu draws three options on each frame and acts on
 * releasedKeys, skipping the options canSelectMenuItem rejects. confirmMenuSelection closes the
 * menu and moves to stage 0 and state 35.
 */
public class cGame3 {

  // ===================== SEARCH & QUERY =====================
  static final Actor findActorById(int id) {
    // Returns the first of the 12 actors whose unitKind matches, or the actor its overrideIndex
    // redirects to; returns null when none matches, and the opcodes below use the result without a
    // check.
    for (int i = 0; i < 12; i++) {
      if (cGame.actors[i] != null && cGame.actors[i].unitKind == id) {
        if (cGame.overrideIndex[i] != -1) return cGame.actors[cGame.overrideIndex[i]];
        return cGame.actors[i];
      }
    }
    return null;
  }

  // ===================== INITIALIZATION & ENGINE =====================

  static final void resetTargetOverrides() {
    // -1 in all 12 entries means that no actor is redirected.
    int i = 12;
    while (--i >= 0) cGame.overrideIndex[i] = -1;
  }

  static void setScrollTarget(int x, int y) {
    // timerMode receives the opcode itself and timerValue its operand.
    cGame2.suspendUpdates();

    cGame.timerMode = x;
    cGame.timerValue = y;
  }

  static int getVariableValue(int id) {
    // Ids start at 100, so id 103 reads stepTable[3].
    return cGame.stepTable[id - 100];
  }

  static int executeScriptOp(int op, byte[] code, int pos, int cond, int target) {
    int value = getVariableValue(op);

    // When cond differs from target the op has no effect, but the variable value is still
    // returned.
    if (cond != target) return value;

    int arg1;
    int arg2;
    int arg3;
    switch (op) {
      case 100:
        // Operands are read as unsigned bytes; 101 multiplies by 16, so 5 becomes 80, and 103 and
        // 111 pass 0.
        setScrollTarget(op, code[pos] & 0xff);
        break;
      case 102:
        setScrollTarget(op, code[pos] & 0xff);
        break;
      case 103:
        setScrollTarget(op, 0);
        break;
      case 111:
        setScrollTarget(op, 0);
        break;
      case 112:
        // Any nonzero operand sets suppressOverlay, which stops sprites from advancing in
        // renderWorld.
        if ((code[pos] & 0xff) == 0) cGame.suppressOverlay = false;
        else cGame.suppressOverlay = true;
        break;
      case 101:
        setScrollTarget(op, (code[pos] & 0xff) * 16);
        break;
      case 104:
        arg1 = code[pos++] & 0xff;
        arg2 = code[pos] & 0xff;
        findActorById(arg1).setAnimation(1, arg2);
        break;
      case 105:
        findActorById(code[pos] & 0xff).setAnimation(1, -1);
        break;
      case 114:
        arg1 = code[pos++] & 0xff;
        arg2 = code[pos] & 0xff;
        findActorById(arg1).setComponentPose(-1, arg2);
        break;
      case 106:
        arg1 = code[pos++] & 0xff;
        arg2 = code[pos++] & 0xff;
        arg3 = code[pos] & 0xff;
        Actor actor = findActorById(arg1);
        Actor other = findActorById(arg2);
        // Directions 0 to 3 pick the offset pair at directionOffsets[2 * dir], a tile next to the other
        // actor; larger values walk to the actor itself.
        if (arg3 <= 3) {
          int tx = other.posX / 11 >> 8;
          int ty = other.posY / 11 >> 8;
          actor.moveToTile(tx + Actor.directionOffsets[(arg3 << 1) + 0], ty + Actor.directionOffsets[(arg3 << 1) + 1], false);
        } else actor.moveToUnit(other, true);
        // Queued actors are the ones whose move the script waits on.
        cGame.pendingActors.addElement(actor);
        break;
      case 107:
        arg1 = code[pos++] & 0xff;
        arg2 = code[pos] & 0xff;
        actor = findActorById(arg1);
        // The waypoint code is turned into a 100-based index by findScriptCodeIndex.
        actor.moveToWaypoint(findScriptCodeIndex(arg2));
        cGame.pendingActors.addElement(actor);
        break;
      case 108:
        cGame6.resetGameState();
        break;
      case 109:
        cGame6.restartLevel();
        break;
      case 110:
        // The text id is two bytes, low byte first: 0x34, 0x02 gives 0x0234 = 564.
        cGame14.showTextBox(0, (code[pos] & 0xff) + ((code[pos + 1] & 0xff) << 8), -1, 1, -1, 1, null, -1);
        break;
      case 116:
        findActorById(code[pos] & 0xff).restorePose(0);
        break;
      case 113:
        cGame6.runScript(29, 0);
        break;
      case 115:
        findActorById(code[pos] & 0xff).restorePose(-1);
        break;
      case 117:
        // Stores the unitKind of the resolved actor, which may differ from the operand when a
        // redirect applies.
        cGame.currentScreen = findActorById(code[pos] & 0xff).unitKind;
        break;
    }
    return value;
  }

  static final int findScriptCodeIndex(int code) {
    // waypoints holds triples whose third entry is the code. The result shares the variable base
    // of 100, so a match at i = 6 gives 102.
    for (int i = 0; i < Actor.waypoints.length; i += 3) {
      if (Actor.waypoints[i + 2] == code) return 100 + (i / 3);
    }
    return -1;
  }

  static boolean canSelectMenuItem(final int index) {
    switch (index) {
      case 2:
        // Option 2 becomes selectable only from progress 82.
        if (cGame.progress >= 82) return true;
        return false;
      default:
        return true;
    }
  }

  static final void startNewGame() {
    cGame.started = false;
    cGame.pauseTimer = 0;
    cGame.battleMenuIndex = 0;
    cGame.inMenu = true;
    cGame.pendingOption = -1;

    cGame6.resetCounters();

    cGame6.runScript(31, 0);
    cGame30.loadStringPair(38, -1);
  }

  static void updateMenu() {
    if (cGame.inMenu) {
      cGame15.drawPanel(10, 44, 118 - 10, 99 - 44, 0xffffff);
      int y = 66;
      int optionIndex;
      cGame.font.colorIndex = 2;
      // Options sit at y 66, 76 and 86; a rejected option still advances y, so the layout stays
      // fixed.
      for (optionIndex = 0; optionIndex < 3; optionIndex++) {
        if (canSelectMenuItem(optionIndex)) {
          // On screenType 9 the highlighted option blinks, switching colour every two frames.
          if (cGame.screenType == 9 && (cGame.highlightIndex == optionIndex && (cGame.frameCounter >> 1 & 1) == 0)) {
            cGame.font.colorIndex = 0;
          } else {
            cGame.font.colorIndex = 2;
          }
          cGame.font.drawText(cGame.graphics, cGame32.getResource(212 + optionIndex), 49, y, 0);
          if (optionIndex == cGame.battleMenuIndex) {
            cGame.font.colorIndex = 2;
            cGame.font.drawLabel(cGame.graphics, ">", 39, y, 0);
          }
        }
        y += 10;
      }
      cGame.font.colorIndex = 2;
      cGame.font.drawText(cGame.graphics, cGame32.getResource(220), 64, 49, 17);
      // Input is ignored while pauseTimer is positive and in states 37 and 38.
      if (cGame.pauseTimer <= 0 && cGame.state != 37 && cGame.state != 38) {
        if (cGame.releasedKeys == 16384) {
          confirmMenuSelection();
        } else if (cGame.releasedKeys == 1) {
          // Moves up or down with wraparound, skipping rejected options; options 0 and 1 are
          // always accepted, so the loop ends.
          do {
            if (--cGame.battleMenuIndex < 0) cGame.battleMenuIndex = 2;
          } while (!canSelectMenuItem(cGame.battleMenuIndex));
        } else if (cGame.releasedKeys == 2) {
          do {
            if (++cGame.battleMenuIndex >= 3) cGame.battleMenuIndex = 0;
          } while (!canSelectMenuItem(cGame.battleMenuIndex));
        } else if (cGame.releasedKeys == 16 || cGame.battleMenuIndex == 2 && cGame.pendingOption > -1) {
          switch (cGame.battleMenuIndex) {
            case 0:
              confirmMenuSelection();
              break;
            case 1:
              cGame.prevMode = cGame.mode;
              cGame.mode = 3;
              cGame25.setState(32);
              return;
            case 2:
              if (cGame.pendingOption == -1) cGame.pendingOption = 0;
              cGame.prevMode = cGame.mode;
              cGame.mode = 2;
              cGame25.setState(32);
              break;
          }
        }
      }
    }
  }

  static void confirmMenuSelection() {
    // cursorSprite must be non-null when the menu is confirmed.
    cGame.scriptPaused = false;
    cGame28.setState(0);
    cGame25.setState(35);
    cGame.inMenu = false;
    cGame.cursorSprite.animId = -1;
    cGame30.loadStringPair(-1, 211);
  }
}
