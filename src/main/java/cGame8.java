/**
 * Runs the player's cursor turn each frame. processPlayerTurn first lets processTimedInput count
 * down waitTimer and move the cursor actor (actors[5]) from pressed buttons and held direction
 * keys. It then asks selectTargetUnit which actor lies in the cursor's view, turns that into an
 * action code, and falls back to screen regions 209 and 210 when no actor is found. On a release
 * of key 16, executeAction sends the code to a game start, a stage start, a script or a command
 * menu whose rows it writes into menuItems. All state is shared through cGame statics, so
 * selectTargetUnit must run before executeAction to set activeSlot, focusIndex and lastSelected.
 */
public class cGame8 {

  static final void markUnitsOnCurrentTile() {
    // Only units 0 to 4 are checked. A unit qualifies when its keyFlags row has a nonzero first
    // value and a second value equal to the current mode.
    for (int unit = 0; unit < 5; ++unit) {
      if (cGame.keyFlags[unit][0] != 0 && cGame.keyFlags[unit][1] == cGame.mode) {
        cGame.actors[unit].animation = 44;
      }
    }

  }

  /**
   * Returns true on every path, so callers use it only for its side effects: the wait countdown
   * and cursor moves. While the countdown is still positive after subtracting frameDelta, it
   * returns before reading any input, so the cursor does not move.
   */
  static final boolean processTimedInput(boolean immediate) {
    if (cGame.waitTimer > 0) {
      cGame.waitTimer = (int)(cGame.waitTimer - cGame.frameDelta);
      if (cGame.waitTimer > 0) {
        return true;
      }
      // A countdown that runs out becomes -1 for one call and then 0 on the next, so waitTimer ==
      // 0 in processPlayerTurn holds only once the wait has fully ended. For example, 50 with
      // frameDelta 30 gives 20 (early return), then -10 stored as -1, then 0.
      cGame.waitTimer = -1;
    } else {
      cGame.waitTimer = 0;
    }

    int button;
    if((button = cGame28.getPressedButtonIndex()) != -1) {
      // A pressed button index is passed to moveCursor as both arguments and resets the cursor's
      // timer.
      cGame.actors[5].moveCursor(button, button, immediate);
      cGame.actors[5].timer = 0;
    }
    int direction = -1, axis = 0;
    // Held keys are checked in a fixed order: bits 6 and 7 give direction 2 or 3 on axis 0, and
    // bits 8 and 9 do the same on axis 1. Only the first held key moves the cursor, so two held
    // keys are never combined.
    if ((cGame.heldKeys & 1 << 6) != 0) {
      direction = 2;
      axis = 0;
    } else if ((cGame.heldKeys & 1 << 7) != 0) {
      direction = 3;
      axis = 0;
    } else if ((cGame.heldKeys & 1 << 8) != 0) {
      direction = 2;
      axis = 1;
    } else if ((cGame.heldKeys & 1 << 9) != 0) {
      direction = 3;
      axis = 1;
    }

    if (direction != -1) {
      cGame.actors[5].moveCursor(direction, axis, immediate);
    }
    return true;
  }

  static final void processPlayerTurn() {
    // The turn runs on every frame the cursor's first sprite is animated, since inputPending
    // starts true and nothing clears it.
    if (cGame.actors[5].components[0].animId != -1 && processTimedInput(false) && (cGame.inputPending || cGame.releasedKeys == 16)) {
      boolean handled = false;
      int previousAction = cGame.actionId;
      // The actor chosen as activeSlot on an earlier pass is reset to animation 2 before
      // selectTargetUnit may choose a new one.
      if (cGame.activeSlot != -1 && cGame.actors[cGame.activeSlot] != null) {
        cGame.actors[cGame.activeSlot].setAnimation(2, -1);
      }

      int action = selectTargetUnit();
      cGame.actionId = -1;
      cGame.redrawPending = false;
      int tile = cGame4.tileAt(cGame.actors[5].posX, cGame.actors[5].posY);
      // When no actor is targeted, the cursor's view square is tested against zone 209 (action 6,
      // screen 37) and then zone 210 (action 7, with a screen that depends on mode). Marking
      // either as handled resets lastAction below.
      if (action == -1) {
        if (cGame9.isInRegion(209)) {
          handled = true;
          action = 6;
          cGame.actionId = -1;
          cGame15.openScreen(37, false);
        } else if (cGame9.isInRegion(210)) {
          handled = true;
          action = 7;
          cGame.actionId = -1;
          if (cGame.mode == 0) {
            cGame15.openScreen(24, cGame.progress < 32);
          } else {
            cGame15.openScreen(25, cGame.savedMarker != -1);
          }
        }
      }

      // lastAction follows a real target only on calls where waitTimer is exactly 0. Handled
      // region actions and a missing target reset it to -1.
      if (!handled && action >= 0) {
        if (cGame.waitTimer == 0) {
          if (cGame.lastAction <= 9) {
            if (action != cGame.lastAction) {
              cGame.lastAction = action;
            }
          } else {
            cGame.lastAction = action;
          }
        }
      } else {
        cGame.lastAction = -1;
      }

      // An action runs only on a release of exactly key 16 with cursor state 3 or 5. Otherwise the
      // cursor mode shows 3 when something is targeted and 1 when nothing is.
      if (cGame.releasedKeys == 16 && (cGame.actors[5].stateId == 3 || cGame.actors[5].stateId == 5)) {
        executeAction(action, tile);
      } else if (action != -1) {
        cGame.actors[5].order = 3;
      } else {
        cGame.actors[5].order = 1;
      }

      // Bit 4 of dirtyFlags makes drawHud repaint its lower-left strip and gold box.
      if (cGame.actionId != previousAction) {
        cGame.dirtyFlags |= 4;
      }
    }

  }

  /**
   * Picks the first selectable actor in a fixed priority and returns its action code: actor 8
   * gives 4, slots 10 and 11 give 8 and 9, actor 6 gives 0, actor 7 gives 1, and units 0 to 4 give
   * 2. A result of -1 means nothing was found. It also records actionId, and activeSlot for slots
   * 6, 7, 10 and 11.
   */
  static final int selectTargetUnit() {
    cGame.selectionState = 0;
    if (cGame9.isSelectable(cGame.actors[8], 0)) {
      cGame.actionId = 35;
      // Actor 8 sets actionId 35 whenever it is in view, but returns 4 only while cooldown is
      // negative and cannotAct is false. Otherwise the search goes on, and a later match
      // overwrites actionId.
      if (cGame.cooldown < 0 && !cGame.cannotAct) {
        return 4;
      }
    }

    int slot = 10;
    for(int offset = 0; offset < 2; ++offset, ++slot) {
      // Each slot has its own progress threshold. Slot 10 uses thresholds[4] and returns 8; slot
      // 11 uses thresholds[5] and returns 9.
      if(cGame.progress >= cGame.thresholds[offset + 4] && cGame9.isSelectable(cGame.actors[slot], 0)) {
        cGame.actionId = 36;
        cGame.activeSlot = slot;
        return offset + 8;
      }
    }

    if (cGame.progress >= 7 && cGame.actors[6] != null && cGame9.isSelectable(cGame.actors[6], 0)) {
      cGame.actionId = 27;
      cGame.activeSlot = 6;
      return 0;
    } else if (cGame.progress >= 10 && cGame.actors[7] != null && cGame9.isSelectable(cGame.actors[7], 0)) {
      cGame.actionId = 26;
      cGame.activeSlot = 7;
      return 1;
    } else {
      int result = -1;
      // Units are skipped entirely while a track is active. The first selectable flagged unit
      // becomes focusIndex and lastSelected, and a change of focus requests a full HUD repaint.
      // The loop still runs on, and every later flagged unit with statusFlags bit 128 has that bit
      // cleared and moveTarget[3] set to -1.
      if (!cGame2.isTrackActive()) {
        for(int unit = 0; unit < 5; ++unit) {
          Actor actor;
          if ((actor = cGame.actors[unit]) != null && cGame.keyFlags[unit][0] != 0) {
            int anim = actor.components[0].animId;
            if (result == -1 && cGame9.isSelectable(actor, 0)) {
              if (cGame.focusIndex != unit) {
                cGame.dirtyFlags |= 127;
              }

              cGame.focusIndex = unit;
              cGame.lastSelected = unit;
              result = 2;
            } else if ((actor.statusFlags & 128) != 0) {
              actor.statusFlags &= ~128;
              actor.moveTarget[3] = -1;
              if (anim >= 8 && anim <= 11) {
                // posX / 11 >> 8 turns a position into a tile index. For example, 28160 / 11 =
                // 2560, and 2560 >> 8 = 10.
                actor.turnFacing = actor.pathDirectionAt(actor.posX / 11 >> 8, actor.posY / 11 >> 8);
              }
            }
          }
        }
      }

      return result;
    }
  }

  /**
   * Dispatches the code from selectTargetUnit or a region. Codes 8 and 9 run script 34 and animate
   * slot 10 or 11; 6 starts a new game; 7 goes to the menu entry handler; 4 starts the current
   * stage. Other non-negative codes build a command menu, and negative codes may open the tile
   * action menu.
   */
  static final void executeAction(int action, int tile) {
    if (action == 2 && cGame.lastSelected >= 0) {
      // For a unit target, the remembered unit becomes currentScreen, and its first five menu bits
      // are set before the menu code below reads them.
      cGame.currentScreen = cGame.lastSelected;
      cGame.unitFlags[cGame.currentScreen] |= 31;
    }

    if (action >= 8 && action <= 9) {
      cGame6.runScript(34, action);
      cGame.actors[action - 8 + 10].setAnimation(0, 1);
    } else {
      if (action == 6) {
        cGame.scriptPaused = true;
        cGame3.startNewGame();
        cGame28.setState(-1);
        return;
      }

      if (action == 7) {
        cGame17.handleMenuEntry();
        return;
      }

      if (action == 4) {
        cGame6.resetCounters();
        cGame14.startStage(-1, cGame.stageNumber, 1, null, -1);
        return;
      }

      if (action >= 0) {
        boolean addExtraEntry = true;
        byte baseEntry = 0;
        if (action == 1) {
          cGame.selectedActor = cGame.actors[7];
          if (cGame.selectedActor.components[0].animId == 2) {
            return;
          }

          cGame.menuCount = 1;
          baseEntry = 10;
          cGame.unitFlags[cGame.selectedActor.unitKind] |= 1;
        } else if (action == 0) {
          cGame.selectedActor = cGame.actors[6];
          int anim = cGame.selectedActor.components[0].animId;
          if (anim == 2 || anim == 13) {
            return;
          }

          cGame.menuCount = 4;
          baseEntry = 6;
          // Bits 0 to 3 follow the saveHeader entries, but bit 0 stays set even when saveHeader[0]
          // is not positive; that entry is then shown disabled in the switch below.
          for(int bit = 0; bit < 4; ++bit) {
            if (cGame.saveHeader[bit] > 0) {
              cGame.unitFlags[cGame.selectedActor.unitKind] |= 1 << bit;
            } else if (bit == 0) {
              cGame.unitFlags[cGame.selectedActor.unitKind] |= 1 << bit;
            } else {
              cGame.unitFlags[cGame.selectedActor.unitKind] &= ~(1 << bit);
            }
          }
        } else {
          // No menu opens without a valid currentScreen, for actor state 78, or at the progress
          // values that restrict which screen may be used.
          if (cGame.currentScreen < 0 || cGame.actors[cGame.currentScreen].stateId == 78 || cGame.progress <= 70 && cGame.currentScreen == 2 || (cGame.progress == 69 || cGame.progress == 70) && cGame.currentScreen != 0 || (cGame.progress == 43 || cGame.progress == 44) && cGame.currentScreen != 1 || cGame.progress == 72 && cGame.currentScreen != 2) {
            return;
          }

          cGame.selectedActor = cGame.actors[cGame.currentScreen];
          cGame.selectedActor.guarded = true;
          cGame.menuCount = 5;
          addExtraEntry = false;
        }

        // The row count is the number of set bits, plus one when the extra entry applies, plus one
        // for the final row. For example, actor 6 with bits 0 and 2 gives 2 + 1 + 1 = 4 rows.
        cGame.menuCount = cGame32.countBits(cGame.unitFlags[cGame.selectedActor.unitKind]);
        if (addExtraEntry) {
          ++cGame.menuCount;
        }

        cGame.inTargeting = true;
        cGame.menuIndex = 0;
        ++cGame.menuCount;
        int itemOffset = 0;
        int row = 0;

        // Each menu entry takes five slots: [+2] entry id, [+3] disabled marker, [+4] text id.
        for(int bit = 0; bit < 7; ++bit) {
          cGame.menuItems[itemOffset + 3] = 0;
          // The final two rows are filled by position, not by bit, and each uses up one pass of
          // the loop. Continuing the example: bit 0 gives row 0 entry 6, bit 1 is skipped, bit 2
          // gives row 1 entry 8, the pass for bit 3 writes entry 5 in row 2, and the pass for bit
          // 4 writes entry 11 in row 3.
          if (row == cGame.menuCount - 1) {
            cGame.menuItems[itemOffset + 2] = 11;
            cGame.menuItems[itemOffset + 4] = 32;
          } else if (row == cGame.menuCount - 2 && addExtraEntry) {
            cGame.menuItems[itemOffset + 2] = 5;
            cGame.menuItems[itemOffset + 4] = 29;
          } else {
            if ((cGame.unitFlags[cGame.selectedActor.unitKind] & 1 << bit) == 0) {
              // A continue skips the offset and row increments, so the next bit reuses the same
              // five slots.
              continue;
            }

            cGame.menuItems[itemOffset + 2] = baseEntry + bit;
            int textId = 32;
            // Entries 3 and 4 use thresholds[0] or thresholds[1]. They are dropped before progress
            // 50, disabled when that threshold is 1, and otherwise get text 206 or 207.
            if (cGame.menuItems[itemOffset + 2] >= 3 && cGame.menuItems[itemOffset + 2] <= 4) {
              textId = cGame.menuItems[itemOffset + 2] - 3;
              if (cGame.progress < 50) {
                // Dropping an entry also lowers menuCount and clears its bit in unitFlags, so the
                // two special final rows move up by one.
                --cGame.menuCount;
                cGame.unitFlags[cGame.selectedActor.unitKind] &= ~(1 << bit);
                cGame.menuItems[itemOffset + 2] = -1;
                continue;
              }

              if (cGame.thresholds[textId] == 1) {
                cGame.menuItems[itemOffset + 3] = 1;
              }

              textId += 206;
            } else {
              switch(cGame.menuItems[itemOffset + 2]) {
              // Entries 0, 1 and 2 are dropped until progress passes 13, 20 and 41 respectively.
              case 0:
                if (cGame.progress <= 13) {
                  --cGame.menuCount;
                  cGame.unitFlags[cGame.selectedActor.unitKind] &= ~(1 << bit);
                  cGame.menuItems[itemOffset + 2] = -1;
                  continue;
                }

                textId = 31;
                break;
              case 1:
                if (cGame.progress < 21) {
                  --cGame.menuCount;
                  cGame.unitFlags[cGame.selectedActor.unitKind] &= ~(1 << bit);
                  cGame.menuItems[itemOffset + 2] = -1;
                  continue;
                }

                textId = 30;
                break;
              case 2:
                if (cGame.progress < 42) {
                  --cGame.menuCount;
                  cGame.unitFlags[cGame.selectedActor.unitKind] &= ~(1 << bit);
                  cGame.menuItems[itemOffset + 2] = -1;
                  continue;
                }

                textId = 6;
                break;
              case 3:
              case 4:
              case 5:
              default:
                break;
              // Falls through. Entry 6 is disabled without saveHeader[0], and entries 6 to 9
              // get text 54 plus id minus 6; for example entry 8 gives 56.
              case 6:
                if (cGame.saveHeader[0] <= 0) {
                  cGame.menuItems[itemOffset + 3] = 1;
                }
              case 7:
              case 8:
              case 9:
                textId = 54 + cGame.menuItems[itemOffset + 2] - 6;
                break;
              case 10:
                textId = 28;
              }
            }

            cGame.menuItems[itemOffset + 4] = textId;
          }

          // cursorPos names a bit, so the menu opens at the row produced by the pass whose bit
          // matches cursorPos.
          if (cGame.cursorPos == bit) {
            cGame.menuIndex = row;
          }

          itemOffset += 5;
          ++row;
        }

        cGame.actors[5].order = 3;
        cGame30.setViewTarget(cGame.selectedActor, 0, 0);
        cGame6.runScript(9, action);
        cGame28.setState(18);
      } else if ((tile == 0 || tile == 2 || tile == 3 || tile == 4) && (cGame.progress > 79 || tile == 0)) {
        cGame5.openActionMenu(null, 1, action);
      }

    }
  }
}
