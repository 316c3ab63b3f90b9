/**
 * Tile-grid collision and occupancy helpers over cGame.tileFlags, one byte per tile in rows of
 * mapWidth, plus one input tick for an action menu. isAreaFree and markArea turn a sprite's bounds
 * at a world position into an inclusive tile rectangle, shrunk by 1280 units per side, or into a
 * single point for the sprites of actors 6 and 7. markArea and setTileFlag write marks as 64 +
 * flag only into empty tiles, and clear only tiles with bit 0x40 set. tileAt and tileValueAt read
 * tiles back with different out-of-range codes. handleInputTick cycles the menu on two keys, runs
 * the chosen action on release, and otherwise updates the hover highlight.
 */
public class cGame4 {

   static final boolean isAreaFree(Sprite sprite, int x, int y) {
      int[] bounds;
      if((bounds = sprite.getLocalBounds(false)) != null) {
         // Sprites of actors 6 and 7 ignore their size and test only the tile under x, y.
         if(isGuardedUnit(sprite)) {
            bounds[0] = x;
            bounds[1] = y;
            bounds[2] = x;
            bounds[3] = y;
         } else {
            // Bounds from -2816 to 2816 at x 0 become -1536 to 1536 after the 1280 inset.
            bounds[0] += x + 1280;
            bounds[1] += y + 1280;
            bounds[2] += x - 1280;
            bounds[3] += y - 1280;
         }

         // If the inset inverted the box, it collapses to its low edge.
         if(bounds[2] < bounds[0]) {
            bounds[2] = bounds[0];
         }

         if(bounds[3] < bounds[1]) {
            bounds[3] = bounds[1];
         }

         // Fixed-point world coordinates to tile coordinates.
         bounds[0] = bounds[0] / 11 >> 8;
         bounds[1] = bounds[1] / 11 >> 8;
         bounds[2] = bounds[2] / 11 >> 8;
         bounds[3] = bounds[3] / 11 >> 8;
         // One tile spans 11 * 256 = 2816 units, so x 5632 is tile 2. A negative coordinate gives
         // a negative tile and fails this check. The bottom row may equal mapHeight here; the
         // length test in the scan keeps such rows from indexing past tileFlags.
         if(bounds[0] >= 0 && bounds[1] >= 0 && bounds[2] < cGame.mapWidth && bounds[3] <= cGame.mapHeight) {
            Actor other;
            // When the focus actor is kind 6 or 7, the area is blocked if the other of actors 6
            // and 7 stands on its top-left tile.
            if((cGame.focusActor.unitKind == 6 || cGame.focusActor.unitKind == 7) && (other = cGame.actors[cGame.focusActor.unitKind == 6?7:6]).posX / 11 >> 8 == bounds[0] && other.posY / 11 >> 8 == bounds[1]) {
               return false;
            }

            for(int row = bounds[1]; row <= bounds[3]; ++row) {
               for(int col = bounds[0]; col <= bounds[2]; ++col) {
                  // Value 0 is free. Value 4 blocks only actors 6 and 7, and any other nonzero
                  // value blocks, including marks of 64 + flag.
                  if(row * cGame.mapWidth + col < cGame.tileFlags.length && cGame.tileFlags[row * cGame.mapWidth + col] != 0) {
                     if(cGame.tileFlags[row * cGame.mapWidth + col] != 4) {
                        return false;
                     }

                     if(cGame.tileFlags[row * cGame.mapWidth + col] == 4 && isGuardedUnit(sprite)) {
                        return false;
                     }
                  }
               }
            }

            return true;
         } else {
            return false;
         }
      } else {
         return true;
      }
   }

   static final void setTileFlag(int col, int row, int flag) {
      // No bounds check; e.g. flag 3 stores 67 in an empty tile, and flag 0 clears only tiles
      // carrying bit 0x40.
      int index = row * cGame.mapWidth + col;
      if(flag == 0) {
         if((cGame.tileFlags[index] & 0x40) != 0) {
            cGame.tileFlags[index] = (byte)flag;
         }
      } else if(cGame.tileFlags[index] == 0) {
         cGame.tileFlags[index] = (byte)(64 + flag);
      }

   }

   static final void markArea(Sprite sprite, int x, int y, int flag) {
      int[] bounds;
      // Nothing is marked without a map, a sprite, a valid animId or bounds.
      if(cGame.tileFlags != null && sprite != null && sprite.animId != -1) {
         if((bounds = sprite.getLocalBounds(false)) != null) {
            if(isGuardedUnit(sprite)) {
               bounds[0] = x;
               bounds[1] = y;
               bounds[2] = x;
               bounds[3] = y;
            } else {
               bounds[0] += x + 1280;
               bounds[1] += y + 1280;
               bounds[2] += x - 1280;
               bounds[3] += y - 1280;
            }

            if(bounds[2] < bounds[0]) {
               bounds[2] = bounds[0];
            }

            if(bounds[3] < bounds[1]) {
               bounds[3] = bounds[1];
            }

            bounds[0] = bounds[0] / 11 >> 8;
            bounds[1] = bounds[1] / 11 >> 8;
            bounds[2] = bounds[2] / 11 >> 8;
            bounds[3] = bounds[3] / 11 >> 8;
            // The whole rectangle must lie inside the map, or nothing is marked at all.
            if(bounds[0] >= 0 && bounds[1] >= 0 && bounds[2] < cGame.mapWidth && bounds[3] < cGame.mapHeight) {
               for(int row = bounds[1]; row <= bounds[3]; ++row) {
                  for(int col = bounds[0]; col <= bounds[2]; ++col) {
                     int index = row * cGame.mapWidth + col;
                     if(flag == 0) {
                        if((cGame.tileFlags[index] & 0x40) != 0) {
                           cGame.tileFlags[index] = (byte)flag;
                        }
                     } else if(cGame.tileFlags[index] == 0) {
                        cGame.tileFlags[index] = (byte)(64 + flag);
                     }
                  }
               }
            }

         }
      }
   }

   static final int tileAt(int x, int y) {
      int col;
      int row;
      // Returns -1 outside the map; the last column and row count as outside. A tile whose
      // visitedFlags entry is not -1 reports 9 instead of its stored value.
      return (col = x / 11 >> 8) >= 0 && (row = y / 11 >> 8) >= 0 && col < cGame.mapWidth - 1 && row < cGame.mapHeight - 1?(cGame.tileFlags == null?0:(cGame.visitedFlags[row * cGame.mapWidth + col] != -1?9:cGame.tileFlags[row * cGame.mapWidth + col])):-1;
   }

   static final int tileValueAt(int x, int y) {
      int col;
      // Each edge has its own code: -2 left, -1 right, -4 top, -3 bottom. Inside, the raw byte is
      // returned, marks included.
      if((col = x / 11 >> 8) < 0) {
         return -2;
      } else if(col >= cGame.mapWidth) {
         return -1;
      } else {
         int row;
         if((row = y / 11 >> 8) < 0) {
            return -4;
         } else if(row >= cGame.mapHeight) {
            return -3;
         } else if(cGame.tileFlags == null) {
            return 0;
         } else {
            int index = row * cGame.mapWidth + col;
            return cGame.tileFlags[index];
         }
      }
   }

   static final boolean isGuardedUnit(Sprite sprite) {
      Actor first = cGame.actors[6];
      Actor second = cGame.actors[7];
      // True when the sprite is component 0 or 1 of actor 6 or 7; a missing actor never matches.
      return (first == null || sprite != first.components[0] && sprite != first.components[1]) && (second == null || sprite != second.components[0] && sprite != second.components[1])?false:true;
   }

   static final void handleInputTick() {
      // hoverIndex is cleared here and recomputed only in the final branch, so ticks that handle a
      // key leave it at -1.
      int previousHover = cGame.hoverIndex;
      cGame.hoverIndex = -1;
      if(cGame.selectedActor != null) {
         int animId = cGame.selectedActor.components[0].animId;
         if(cGame.selectedActor.unitKind == 6 && (animId == 2 || animId == 13)) {
            cGame5.cancelSelection();
            return;
         }

         if(cGame.selectedActor.unitKind == 7 && animId == 2) {
            cGame5.cancelSelection();
            return;
         }
      }

      // The menu index wraps at both ends.
      if(cGame.pressedKeys == 2) {
         if(++cGame.menuIndex >= cGame.menuCount) {
            cGame.menuIndex = 0;
         }
      } else if(cGame.pressedKeys == 1) {
         if(--cGame.menuIndex < 0) {
            cGame.menuIndex = cGame.menuCount - 1;
         }
      } else if(cGame.releasedKeys == 16 || cGame.releasedKeys == 32) {
         Actor selected = cGame.selectedActor;
         int action;
         // Code 32 forces action 11, which has no case and takes the default branch.
         if(cGame.releasedKeys == 32) {
            action = 11;
         } else {
            cGame.actors[5].components[0].offsetX = cGame.actors[5].components[0].offsetY = 0;
            if(cGame.menuMode == 2 && cGame.menuIndex < cGame.menuCount - 1) {
               cGame5.useSelectedAction(cGame.selectedActor.unitKind - 10, true);
               return;
            }

            // Without a selected actor, all but the last entry, or the last two once progress
            // exceeds 73, stand for slots and end the phase.
            if(cGame.selectedActor == null && cGame.menuIndex < cGame.menuCount - (cGame.progress <= 73?1:2)) {
               cGame.currentScreen = cGame5.findActiveSlotIndex(cGame.menuIndex);
               cGame5.endActionPhase(cGame.currentScreen);
               return;
            }

            // menuItems has five bytes per entry: byte 2 is the action, byte 3 a flag and byte 4
            // the hover value.
            int dataIndex = cGame.menuIndex * 5 + 2;
            action = cGame.menuItems[dataIndex];
         }

         int dataIndex = cGame.menuIndex * 5 + 3;
         boolean flagged = cGame.menuItems[dataIndex] != 0;
         switch(action) {
         case 0:
            if(cGame.menuFocus == 0) {
               cGame.menuFocus = -1;
            }

            if(!cGame2.hasActorWithId(cGame.selectedActor.unitKind)) {
               cGame.selectedActor.setState(98);
               cGame1.onStateChange(2);
            }
            break;
         case 1:
            if(cGame.menuFocus == 1) {
               cGame.menuFocus = -1;
            }

            cGame1.onStateChange(3);
            cGame.actors[cGame.currentScreen].clearSubAnimations();
            break;
         case 2:
            if(cGame.selectedActor != null && cGame.selectedActor.unitKind < 5) {
               cGame.selectedActor.guarded = false;
            }

            cGame.battle = cGame.selectedActor;
            cGame28.setState(0);
            cGame6.runScript(30, 0);
            cGame25.setState(39);
            break;
         case 3:
         case 4:
            if(flagged) {
               cGame5.cancelSelection();
               return;
            }

            cGame5.useSelectedAction(action - 3, false);
            return;
         case 5:
            cGame9.focusUnit(cGame.selectedActor.unitKind);
            break;
         case 6:
            if(flagged) {
               cGame14.showTextBox(0, 193, -1, 1, -1, 1, null, -1);
               cGame5.cancelSelection();
               return;
            }

            // Action 6 falls through after starting the animation; the progress gate below applies
            // only to actions 7 to 9.
            cGame.selectedActor.setAnimation(0, 1);
         case 7:
         case 8:
         case 9:
            if(action != 6 && cGame.progress < 9) {
               return;
            }

            cGame6.runScript(12, action);
            cGame.actors[6].moveTarget[0] = action;
            if(action != 6) {
               cGame.actors[6].stateId = 14;
               cGame.actors[5].stateId = 14;
            }

            // Actions 6 to 9 each use their own counter, saveHeader 0 to 3.
            --cGame.saveHeader[action - 6];
            cGame28.setState(0);
            cGame.selectedActor = null;
            break;
         case 10:
            cGame.actors[7].moveTarget[0] = action - 10;
            cGame.selectedActor.setAnimation(0, 1);
            cGame28.setState(0);
            cGame.selectedActor = null;
            break;
         case 12:
            if(cGame.progress == 75 && cGame.musicMode == 0 && cGame.keyFlags[0][1] != cGame.musicMode) {
               cGame.actors[0].reset();
               cGame.keyFlags[0][1] = (byte)cGame.musicMode;
            }

            cGame5.endActionPhase(-1);
            cGame6.runScript(36, 0);
            break;
         default:
            if(cGame.selectedActor != null && cGame.selectedActor.unitKind < 5) {
               cGame.selectedActor.guarded = false;
            }

            cGame28.setState(0);
            cGame.selectedActor = null;
         }

         // Actor 5 is moved to the actor that was selected before the action, if a selection
         // remains.
         if(cGame.selectedActor != null) {
            cGame.actors[5].posX = selected.posX;
            cGame.actors[5].posY = selected.posY;
         }

         cGame30.setViewTarget(cGame.actors[5], 0, 0);
         cGame.inTargeting = false;
         cGame.dirtyFlags |= 4;
      } else {
         int base = cGame.menuIndex * 5;
         if(cGame.selectedActor != null) {
            cGame.hoverIndex = cGame.menuItems[base + 4];
         } else {
            cGame.hoverIndex = cGame.menuIndex;
            // The trailing entries that do not stand for slots get no hover highlight.
            if(cGame.hoverIndex >= cGame.menuCount - (cGame.progress <= 73?1:2)) {
               cGame.hoverIndex = -1;
            }
         }

         if(cGame.hoverIndex != previousHover) {
            cGame.dirtyFlags |= 4;
         }

      }
   }
}
