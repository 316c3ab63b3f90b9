/*
 * Collects shared helpers kept in static fields of cGame: bit counting, mapping a vector to one of
 * eight directions, loading a resource pack, a seven-slot audio clip table, paged text display,
 * and a screen where up to three of five items are ticked before confirming. loadResources fills
 * cGame.packEntries, and getResource reads from it by index for the page, round setup and
 * selection screen. The audio methods share cGame.clips, currentClipId, volume and clipMuted.
 * Until initAudio creates the clip table, their failures are caught silently and they do nothing.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;

public class cGame32 {

   static int countBits(int value) {
      // Each value &= value - 1 clears the lowest set bit, so the loop runs once per set bit; 11
      // (binary 1011) goes to 1010, then 1000, then 0, giving 3. Zero or negative input returns 0.
      int count;
      for(count = 0; value > 0; value &= value - 1) {
         ++count;
      }

      return count;
   }

   // Maps a vector to one of eight direction indices.
   public static int directionOf(int dx, int dy) {
      int retval;
      // Axis-aligned vectors are settled first, which keeps dx nonzero for the division below; the
      // zero vector yields 0. The even indices are the axis directions: 0 for dy not positive, 2
      // for dx positive, 4 for dy positive, 6 for dx negative. The odd indices are the diagonals
      // between them.
      if(dx == 0) {
         if(dy > 0) {
            retval = 4;
         } else {
            retval = 0;
         }
      } else if(dy == 0) {
         if(dx > 0) {
            retval = 2;
         } else {
            retval = 6;
         }
      } else {
         int slope;
         // slope is |dy|/|dx| scaled by 256, so 58 is about 0.23 and 1033 about 4.0; e.g. dx=3,
         // dy=-2 gives 512/3=170, a diagonal, and with dx>0, dy<0 the result is 1.
         if((slope = ((dy < 0?-dy:dy) << 8) / (dx < 0?-dx:dx)) < 58) {
            if(dx > 0) {
               retval = 2;
            } else {
               retval = 6;
            }
         } else if(slope < 1033) {
            if(dx > 0) {
               if(dy > 0) {
                  retval = 3;
               } else {
                  retval = 1;
               }
            } else if(dy < 0) {
               retval = 7;
            } else {
               retval = 5;
            }
         } else if(dy > 0) {
            retval = 4;
         } else {
            retval = 0;
         }
      }

      return retval;
   }

   static void loadResources(String path, int entry) {
      // The pack holds a count, then one length byte per entry, then each entry's bytes in order.
      int entryIndex = entry;
      cGame31.openPack(path);
      cGame31.loadEntry(entryIndex);
      DataInputStream input = new DataInputStream(cGame.packStream);
      int count;
      byte[] lengths = new byte[count = cGame31.readInt()];

      try {
         for(int i = 0; i < count; ++i) {
            lengths[i] = (byte)cGame.packStream.read();
         }

         cGame.packEntries = new byte[count][];

         for(int i = 0; i < count; ++i) {
            // The & 255 undoes sign extension of the stored byte, so a length written as 200 reads
            // back as 200 rather than -56; no entry can exceed 255 bytes.
            cGame.packEntries[i] = new byte[lengths[i] & 255];
            input.readFully(cGame.packEntries[i]);
         }
      } catch (Exception e) {
         // A read failure stops loading without an error; entries not yet allocated stay null, and
         // closePack below still runs.
         ;
      }

      cGame31.closePack();
      // Entry 0 also caches entries 2 and 21. These references survive later loads that replace
      // packEntries.
      if(entry == 0) {
         cGame.logoImage = getResource(2);
         cGame.helpData = getResource(21);
      }

   }

   static byte[] getResource(int index) {
      // An index past the end gives null. A negative index or an unloaded table still throws.
      return index >= cGame.packEntries.length?null:cGame.packEntries[index];
   }

   static void clearResources() {
      // Each slot is nulled before the array is dropped, so any other holder of the same array
      // also loses the entries.
      if(cGame.packEntries != null) {
         for(int i = 0; i < cGame.packEntries.length; ++i) {
            cGame.packEntries[i] = null;
         }

         cGame.packEntries = null;
      }

   }

   static void initAudio() {
      // Seven slots, matching the indices 6 down to 0 walked by stopAllClips.
      cGame.clips = new AudioClip[7];
      cGame.volume = 5;
      cGame.currentClipId = 0;
   }

   static void stopAllClips() {
      // Stops and releases every slot, so each clip must go through loadClip again before it can
      // play.
      for(int i = 6; i >= 0; --i) {
         stopClip(i);
      }

   }

   static void loadClip(String path, int index) {
      try {
         // A slot already filled is kept. The pack entry read has the same index as the slot, and
         // entries of length 0 or 1 leave the slot null, so the play methods skip it.
         if(cGame.clips[index] == null) {
            cGame31.openPack(path);
            byte[] data;
            int length;
            if((length = (data = cGame31.readEntry(index)).length) > 1) {
               cGame.clips[index] = new AudioClip(1, data, 0, length);
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   static void stopClip(int index) {
      try {
         // Unlike stopCurrentClip, this releases the clip as well as stopping it.
         if(cGame.clips[index] != null) {
            cGame.clips[index].stop();
            cGame.clips[index] = null;
         }
      } catch (Exception e) {
         ;
      }

   }

   static void playClip(int clipId, int level) {
      try {
         if(cGame.clips[clipId] != null) {
            stopCurrentClip();
            // A level of 0 means full level 255.
            if(level == 0) {
               level = 255;
            }

            // With volume 0 the clip is not started but is still made current and flagged muted,
            // so resumeBackground can start it later.
            if(cGame.volume > 0) {
               cGame.clipMuted = false;
               cGame.clips[clipId].play(level, 3);
            } else {
               cGame.clipMuted = true;
            }

            cGame.currentClipId = clipId;
         }
      } catch (Exception e) {
         ;
      }

   }

   static void stopCurrentClip() {
      try {
         // The clip stays loaded, so resumeBackground can restart it.
         if(cGame.clips[cGame.currentClipId] != null) {
            cGame.clips[cGame.currentClipId].stop();
         }
      } catch (Exception e) {
         ;
      }

   }

   static void stopBackground() {
      try {
         if(cGame.clips[cGame.currentClipId] != null) {
            cGame.clips[cGame.currentClipId].stop();
         }
      } catch (Exception e) {
         ;
      }

   }

   static void resumeBackground() {
      try {
         if(cGame.clips[cGame.currentClipId] != null) {
            // A clip skipped while muted is started through playClip at level 1.
            if(cGame.clipMuted) {
               playClip(cGame.currentClipId, 1);
            } else if(cGame.volume > 0) {
               // When looping is off and the current clip is neither 0 nor 6, music modes 0 and 1
               // switch back to clip 0 from its start; other modes leave it silent.
               if(!cGame.loopBackground && cGame.currentClipId != 0 && cGame.currentClipId != 6) {
                  if(cGame.musicMode == 0 || cGame.musicMode == 1) {
                     cGame.clips[0].stop();
                     cGame.clips[0].play(255, 3);
                     cGame.currentClipId = 0;
                  }
               } else {
                  cGame.clips[cGame.currentClipId].play(255, 3);
               }
            }
         }
      } catch (Exception e) {
         ;
      }

   }

   static void stopMusic() {
      stopCurrentClip();
   }

   static boolean isPlaybackBlocked() {
      return false;
   }

   public static void resetState() {
      cGame.font.colorIndex = 1;
      // Replaces packEntries with entry 1 of the same pack that handlePageInput reloads with entry
      // 0.
      loadResources("/10", 1);
      cGame.scrollX = cGame.scrollY = cGame.pageStart = 0;
   }

   public static void drawPage() {
      cGame.graphics.setClip(0, 0, 128, 128 + 12);
      cGame.graphics.setColor(0);
      cGame.graphics.fillRect(0, 0, 128, 128 + 12);

      int line;
      // Lines are 10 pixels apart from y 20 and drawn at x 64 in the cleared 128 by 140 area.
      for(line = cGame.pageStart; line < cGame.pageStart + 10; ++line) {
         byte[] text = getResource(0 + line);
         int y = 20 + (line - cGame.pageStart) * 10;
         cGame.font.drawText(cGame.graphics, text, 64, y, 17);
         // The break after line index 8 caps the text at entries 0 to 8, nine lines.
         if(line + 1 >= 9) {
            break;
         }
      }

   }

   static void handlePageInput() {
      if(cGame.releasedKeys == '\u2000') {
         // From pageStart 0, 0 + 10 < 9 fails, so the page goes back to 0.
         if(cGame.pageStart + 10 < 9) {
            cGame.pageStart += 10;
         } else {
            cGame.pageStart = 0;
         }
      } else if(cGame.releasedKeys == 16384) {
         // Reloading entry 0 also refreshes logoImage and helpData; the method returns without
         // drawing the page.
         loadResources("/10", 0);
         cGame.redrawFlags |= 3;
         cGame25.setState(16);
         playClip(6, 1);
         return;
      }

      drawPage();
   }

   static final void startRound() {
      cGame.actors[5].stateId = 0;
      cGame.selectedItem = -1;
      cGame.remaining = 1;
      cGame.pendingSprite = null;
      cGame.pendingAction = -1;
      cGame.active = true;
      cGame.selectedMask = cGame.selectedCount = 0;
      cGame.cursorIndex = 0;
      cGame.dirtyFlags |= 4;
      cGame.roundPhase = -1;
      cGame.levelData = getResource(cGame.levelIndex);
      cGame.waitTicks = 120;
      // The panel grows by rowSpacing for each line of the level text on top of 50 pixels.
      cGame.panelHeight = 50 + cGame14.countLines(cGame.levelData) * cGame.rowSpacing;
      // State 36 is the selection screen itself, so it is never stored as the state to return to.
      if(cGame.state != 36) {
         cGame.returnState = cGame.state;
      }

      cGame30.loadStringPair(-1, 40);
      cGame.selectionStage = 1;
   }

   static final void drawCheckbox(int x, int y, boolean checked, int iconFrame, boolean focused) {
      cGame.graphics.setColor(0);
      cGame.graphics.drawRect(x, y, 7, 7);
      // The 4 by 4 square sits inset 2 pixels inside the 7 by 7 box.
      if(checked) {
         cGame.graphics.fillRect(x + 2, y + 2, 4, 4);
      }

      cGame.sheets[8].drawFrame(cGame.graphics, iconFrame, x + 19, y + 4, 0, 0, 0);
      if(focused) {
         cGame.graphics.setColor(347857);
         cGame.graphics.drawRect(x - 3, y - 5, 37, 16);
      }

   }

   static final boolean runSelectionScreen() {
      if(!cGame.active) {
         return false;
      } else {
         cGame25.setState(36);
         cGame.inTargeting = true;
         cGame15.drawPanel(4, 23, 120, 2 + 71 + 22, 16777215);
         cGame.font.colorIndex = 2;
         cGame.font.drawLabel(cGame.graphics, getResource(218), 64, 23 + 3, 17, 90, 0, -1);
         int index = 0;
         int y = 40 + 21;

         int row;
         // Five boxes, three per row, 38 pixels apart, 20 pixels per row; index ends at 5, the
         // cursor index of the confirm button.
         for(row = 0; row < 3; ++row) {
            int x = 8;

            for(int col = 0; col < 3 && index < 5; ++index) {
               drawCheckbox(x, y, (cGame.selectedMask & 1 << index) != 0, index, index == cGame.cursorIndex);
               ++col;
               x += 38;
            }

            y += 20;
         }

         // The confirm button only appears once three items are ticked, and moveCursor only
         // reaches index 5 then.
         if(cGame.selectedCount >= 3) {
            cGame17.drawButton(42, 74 + 23, 217, index == cGame.cursorIndex);
         }

         if(cGame.pressedKeys == 16 || cGame.releasedKeys == '\u2000') {
            if(cGame.cursorIndex < 5) {
               // A tick can always be removed, but only added below three, so selectedCount stays
               // 0 to 3 and equals the bits set in selectedMask.
               if((cGame.selectedMask & 1 << cGame.cursorIndex) != 0) {
                  --cGame.selectedCount;
                  cGame.selectedMask ^= 1 << cGame.cursorIndex;
               } else if(cGame.selectedCount < 3) {
                  ++cGame.selectedCount;
                  cGame.selectedMask ^= 1 << cGame.cursorIndex;
               }
            } else if(cGame.cursorIndex == 5) {
               // Unticked items get key flags (0, -1) and are deactivated; ticked items get (1, 0)
               // and are reset.
               for(row = 0; row < 5; ++row) {
                  if((cGame.selectedMask & 1 << row) == 0) {
                     cGame.keyFlags[row][0] = 0;
                     cGame.keyFlags[row][1] = -1;
                     cGame.actors[row].setActive(false);
                  } else {
                     cGame.keyFlags[row][0] = 1;
                     cGame.keyFlags[row][1] = 0;
                     cGame.actors[row].reset();
                  }
               }

               --cGame.remaining;
               cGame16.resetFrameFlags();
               cGame28.setState(0);
               cGame.actors[5].stateId = 2;
               cGame25.setState(cGame.returnState);
               cGame.inTargeting = false;
               cGame.active = false;
               cGame.dirtyFlags |= 4;
               cGame.selectionStage = -1;
               cGame6.runScript(10, 0);
            }
         } else if(cGame.pressedKeys == 1) {
            // Steps of 3 move by rows and 1 by columns of the grid.
            cGame33.moveCursor(-3);
         } else if(cGame.pressedKeys == 2) {
            cGame33.moveCursor(3);
         } else if(cGame.pressedKeys == 4) {
            cGame33.moveCursor(-1);
         } else if(cGame.pressedKeys == 8) {
            cGame33.moveCursor(1);
         }

         return true;
      }
   }

}
