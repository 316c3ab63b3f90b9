/*
 * Runs a two-lane race between a player-driven character and a computer-driven plane, followed by
 * a staged finish sequence, all kept in static fields and drawn on a 176x220 screen. Each frame
 * the update methods move both sprites, drain or refill their fuel, walk packed event lists and
 * test obstacle overlaps. The draw methods then place obstacles, clouds and meters relative to
 * distanceTravelled. Sprite coordinates are fixed point with 8 fractional bits, so a step of 512
 * is two pixels. startStage prepares the sequence; updateTransition2 and drawTransition are then
 * called each frame until updateTransition2 returns false, and releaseResources drops the stage
 * objects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class TextTable extends GameCanvas implements Runnable {
   public static int selection = -1;
   static byte[] recordData;
   static int frameCount;
   static int keyCode;
   static int keyRepeat;
   static int menuIndex;
   static int scrollX;
   static int scrollY;
   static int loadStep = 0;
   static int loadTotal = 0;
   static int cursorX;
   static int cursorY;
   static int cursorCol;
   static int cursorRow;
   static int pageIndex;
   static int pageCount;
   static int screenId;
   static boolean soundEnabled;
   static boolean paused2;
   static int textOffset;
   static int textLines;
   static int textWidth;
   static SpriteSheet[] sprites;
   static SpriteSheet font;
   static int levelIndex;
   static int roundNumber;
   static int roundCount;
   static int scoreLeft;
   static int scoreRight;
   static int bestScore;
   static int bestTime;
   static int bonusPoints = 0;
   static int menuX;
   static int menuY;
   static int menuWidth;
   static int menuHeight;
   static int itemCount;
   static int itemIndex;
   static int itemOffset;
   static int blinkTimer;
   static int blinkState;
   static int viewX;
   static int viewY;
   static int bonusCount;
   static int hazardCount;
   static Actor cameraTarget;
   static short[][] unitStats;
   static byte[][][] levelData;
   static short[] valueTable;
   static int[][] pathTable;
   static int currentTrack;
   static Graphics graphics;
   static byte[] keyStates;
   static long frameDelta;
   static boolean stageReady;
   static Sprite leftCharacter;
   static int runnerState;
   static int elapsedTime3;
   static int stateTimer;
   static int stateTimer2;
   /**
    * Runner event list: each entry packs an event type in the top byte and a track position in the
    * low 24 bits; type 2 is tested for collisions and type 9 ends the run.
    */
   static int[] trackColors;
   static int mapWidth2;
   /**
    * Exclusive upper index of the events that drawLeftRow and drawRightRow walk; eventStart is the
    * inclusive lower index.
    */
   static int eventEnd;
   /**
    * Runner fuel, clamped by updateRunner to 0..320; drawPlayers scales it to a 30-pixel meter.
    */
   static int fuelRunner;
   /**
    * Plane fuel, clamped by updatePlane to 0..320 like fuelRunner.
    */
   static int fuelPlane;
   static int eventStart;
   static int eventIndex;
   static int distanceTravelled;
   static int animTick3;
   /**
    * Kept in 0..99 by advanceTrack so drawClouds can tile its 100-pixel strips from it.
    */
   static int cursorWorldY;
   /**
    * Cycles 0..3, advanced by scrollBackground each time cloudOffset wraps.
    */
   static int frameSlot;
   static int cloudOffset;
   static Sprite plane;
   /**
    * Plane event list in the same packed type/position form as trackColors, indexed by
    * planeEventIndex.
    */
   static int[] planeEvents;
   /**
    * Plane state machine value; updatePlane and checkCollisionAhead move it between values such as
    * 5, 6, 7, 8, 9, 10, 11 and 14.
    */
   static int rightState;
   static int planeDistance;
   static int planeEventIndex;
   static int planeTimer;
   static int planeTimer2;
   static boolean isCharacterReady;
   static int elapsedTime;
   /**
    * Finish-sequence phase driven by stepTransition: 100 wipe, 200 countdown, 300 race, 400 iris
    * close, 500 wait for the last animation, 600 done.
    */
   static int introState;
   static Sprite flash;
   static int clipWidth;
   static int clipHeight;
   static int[][] choiceTable;
   /**
    * Per-actor stage values, created by initLevelSprites with rows 1 and 2 filled; column 0
    * reaching 1500 marks a finished actor, column 7 is its position and column 17 its time.
    */
   static int[][] actorState;
   static byte[] backgroundBytes;
   static int cutoff;
   static Sprite[] racers;
   static Sprite[] effectSprites;
   /**
    * Left edge of the reveal clip while introState is 100; it shrinks from 176 to 0.
    */
   static int hudWidth;
   /**
    * Width of the iris clip while introState is 400 or 500; clipHeight2 is its height.
    */
   static int clipLimit;
   static int clipHeight2;
   static short[][] actorFrameData;
   private static Player[] players;

   /**
    * Decides the plane's moves itself. In state 9 it moves toward the rest line at y 20992 and
    * settles into state 5; otherwise it moves toward its bound and, when fuel falls under 20
    * percent, randomly picks state 9 or 10. The plane then burns or gains fuel by height, is
    * checked for an obstacle hit, and reacts to the next event on its list.
    */
   private static void updatePlane() {
      if (rightState == 9) {
         if (choiceTable[0][3] == 5) {
            plane.y += 512;
            if (plane.y > 20992) {
               plane.y = 20992;
               plane.setSequence(20);
               rightState = 5;
               planeTimer2 = 0;
            } else {
               plane.setSequence(20);
            }
         } else {
            // Reaching the rest line from either side stops the plane there, so the move never
            // overshoots by more than one 512 step.
            plane.y -= 512;
            if (plane.y < 20992) {
               plane.y = 20992;
               plane.setSequence(6);
               rightState = 5;
               planeTimer2 = 0;
            } else {
               plane.setSequence(0);
            }
         }
      } else {
         if (choiceTable[0][3] == 5) {
            plane.y -= 512;
            if (plane.y < 12032) {
               plane.y = 12032;
               plane.setSequence(20);
            } else {
               plane.setSequence(20);
            }
         } else {
            plane.y += 512;
            if (plane.y > 27904) {
               plane.y = 27904;
               plane.setSequence(1);
            } else {
               plane.setSequence(2);
            }
         }

         if (rightState != 10) {
            // 320 is the fuel ceiling, so the test means fuel below 64.
            int var0 = 320;
            if (fuelPlane * 100 / var0 < 20) {
               if (pickRandom(0, 2) != 0) {
                  rightState = 9;
               } else {
                  rightState = 10;
               }
            }
         }
      }

      // Refuelling only happens at or above y 26112 while sequence 6 or 7 plays; lower down the
      // drain rises to 2, then 3 per frame below y 31488.
      if (plane.y <= 26112) {
         if (plane.seq == 6 || plane.seq == 7) {
            fuelPlane += 10;
         } else {
            fuelPlane--;
         }
      } else if (plane.y < 31488) {
         fuelPlane -= 2;
      } else {
         fuelPlane -= 3;
      }

      if (fuelPlane <= 0) {
         fuelPlane = 0;
         planeTimer2 = 0;
         // When choiceTable[0][3] is 5, an empty tank only clamps to zero and resets the timer
         // without moving to state 6.
         if (choiceTable[0][3] != 5) {
            rightState = 6;
         }
      } else if (fuelPlane > 320) {
         fuelPlane = 320;
      }

      checkCollisionAhead();
      // A hit from checkCollisionAhead (state 7) skips all event handling this frame.
      if (rightState != 7) {
         int var2;
         if ((var2 = planeEvents[planeEventIndex] & 16777215) <= planeDistance) {
            switch((planeEvents[planeEventIndex] & -16777216) >> 24) {
            // Type 9 ends the plane's run; the first arrival time is kept because the slot is
            // written only while it is still zero.
            case 9:
               if (choiceTable[0][5] == 0) {
                  choiceTable[0][5] = elapsedTime3;
               }
               rightState = 14;
               planeTimer = 0;
               return;
            default:
               // Other events are left behind only once the plane is more than 110 units past
               // them, so the index keeps pointing at an obstacle that may still overlap.
               if (planeDistance - var2 > 110) {
                  planeEventIndex++;
                  return;
               }
            }
         } else if (rightState != 8 && rightState != 9 && rightState != 11 && rightState != 10) {
            switch((planeEvents[planeEventIndex] & -16777216) >> 24) {
            case 2:
            case 4:
               // Within 28 units of an obstacle of type 2 or 4, the plane picks state 8 or 11.
               // When it is 65 or more units behind distanceTravelled it always picks 8; otherwise
               // the choice is random. For example, plane at 400 and runner at 480 gives a gap of
               // 80, so state 8.
               if (var2 - planeDistance <= 28) {
                  int var3;
                  if ((var3 = distanceTravelled - planeDistance) < 0) {
                     var3 = pickRandom(0, 2);
                  } else if (var3 < 65) {
                     var3 = pickRandom(0, 2);
                  } else {
                     var3 = 1;
                  }

                  if (var3 != 0) {
                     rightState = 8;
                     return;
                  }

                  rightState = 11;
               }
            // Cases 2 and 4 fall through into this empty default, which has no effect.
            default:
            }
         }
      }
   }

   /**
    * Moves the runner from input: while key 5 is held it moves toward one bound (up to 25600 when
    * choiceTable[0][2] is 5, otherwise down to 41472). When released it moves back toward the rest
    * line at y 34560 and enters state 5 there. Fuel then changes by height in the same way as the
    * plane's, with thresholds at 39680 and 45056.
    */
   private static void updateRunner() {
      if (keyStates[5] > 0) {
         // Any held frame clears the background image loaded by the countdown.
         backgroundBytes = null;
         if (choiceTable[0][2] == 5) {
            leftCharacter.y -= 512;
            if (leftCharacter.y < 25600) {
               leftCharacter.y = 25600;
               leftCharacter.setSequence(20);
            } else {
               leftCharacter.setSequence(20);
            }
         } else {
            leftCharacter.y += 512;
            if (leftCharacter.y > 41472) {
               leftCharacter.y = 41472;
               leftCharacter.setSequence(1);
            } else {
               leftCharacter.setSequence(2);
            }
         }
      } else if (choiceTable[0][2] == 5) {
         leftCharacter.y += 512;
         if (leftCharacter.y > 34560) {
            leftCharacter.y = 34560;
            if (choiceTable[0][2] == 5) {
               leftCharacter.setSequence(20);
            } else {
               leftCharacter.setSequence(6);
            }

            runnerState = 5;
            stateTimer = 0;
         } else {
            leftCharacter.setSequence(20);
         }
      } else {
         leftCharacter.y -= 512;
         if (leftCharacter.y < 34560) {
            leftCharacter.y = 34560;
            if (choiceTable[0][2] == 5) {
               leftCharacter.setSequence(3);
            } else {
               leftCharacter.setSequence(6);
            }

            runnerState = 5;
            stateTimer = 0;
         } else {
            leftCharacter.setSequence(0);
         }
      }

      if (leftCharacter.y < 39680) {
         if (leftCharacter.seq == 6 || leftCharacter.seq == 7) {
            fuelRunner += 10;
         } else {
            fuelRunner--;
         }
      } else if (leftCharacter.y < 45056) {
         fuelRunner -= 2;
      } else {
         fuelRunner -= 3;
      }

      // An empty tank sends the runner to state 6 unless choiceTable[0][2] is 5, which only clamps
      // it.
      if (fuelRunner <= 0) {
         fuelRunner = 0;
         stateTimer = 0;
         if (choiceTable[0][2] != 5) {
            runnerState = 6;
            return;
         }
      } else if (fuelRunner > 320) {
         fuelRunner = 320;
      }

   }

   /**
    * Tests the plane's collision box against the obstacle at planeEventIndex, skipping the last
    * entry, states 2 and 6, and obstacles more than 110 units behind. The obstacle's screen x is
    * (113 + event position − planeDistance) shifted into fixed point; the shift applies to the
    * whole sum. For example, event at 500 and planeDistance 450 gives 163 << 8 = 41728. The
    * obstacle box comes from glyph 0 of sprite sheet 58, placed at y 17920, with its right edge
    * pulled in 2560 (10 pixels). Any overlap puts the plane in state 7.
    */
   private static void checkCollisionAhead() {
      // Events pack a type in the top byte and a track position in the low 24 bits.
      if (planeEventIndex < planeEvents.length - 1) {
         if (rightState != 2 && rightState != 6 && (planeEvents[planeEventIndex] & 16777215) - planeDistance > -110) {
            // The box is relative to the sprite, so the plane's position is added to each edge to
            // match the obstacle's coordinates.
            int[] var0 = plane.getCollisionBox(false);
            var0[0] += plane.x;
            var0[1] += plane.y;
            var0[2] += plane.x;
            var0[3] += plane.y;
            int var1 = 113 + (planeEvents[planeEventIndex] & 16777215) - planeDistance << 8;
            switch((planeEvents[planeEventIndex] & -16777216) >> 24) {
            case 2:
               int[] var2 = new int[4];
               sprites[58].computeGlyphBounds(var2, 0, 0, 0, 0, 0, 0, false);
               var2[0] += var1;
               var2[1] += 17920;
               var2[2] += var1 - 2560;
               var2[3] += 17920;
               if (var0[2] >= var2[0] && var0[0] <= var2[2] && var0[3] >= var2[1] && var0[1] <= var2[3]) {
                  planeTimer2 = 0;
                  rightState = 7;
               }
            default:
            }
         }
      }
   }

   /**
    * Draws the runner lane's events from eventStart to eventEnd at x = var1 + position −
    * distanceTravelled and y = var2. Type 0 is drawn from sheet 57, shifted 90 left, and type 9
    * uses frame 1 of sheet 52. The loop stops at the first event right of x 176, relying on the
    * list being in increasing position order.
    */
   private static void drawLeftRow(int[] var0, int var1, int var2, int var3) {
      for(int var7 = eventStart; var7 < eventEnd; ++var7) {
         int var4;
         if ((var4 = var1 + ((var0[var7] & 16777215) - distanceTravelled)) > 176) {
            return;
         }

         switch((var0[var7] & -16777216) >> 24) {
         case 0:
            sprites[57].drawGlyph(graphics, 0, var4 - 90, var2, 0, 0, 0);
            break;
         case 9:
            sprites[52].drawGlyph(graphics, 1, var4, var2, 0, 0, 0);
         }
      }

   }

   /**
    * Draws the plane lane's events using the same camera as drawLeftRow, so both lanes scroll with
    * distanceTravelled. A second x, measured against var4, chooses the finish marker's frame:
    * while that x is right of var1 it is frame 2, otherwise 2 + min(var3, 5), which is 7 for var3
    * = 9.
    */
   private static void drawRightRow(int[] var0, int var1, int var2, int var3, int var4) {
      for(int var7 = eventStart; var7 < eventEnd; ++var7) {
         int var8 = var1 + ((var0[var7] & 16777215) - distanceTravelled);
         int var5 = var1 + ((var0[var7] & 16777215) - var4);
         if (var8 > 176) {
            return;
         }

         int var6;
         switch((var0[var7] & -16777216) >> 24) {
         case 2:
            sprites[58].drawGlyph(graphics, 0, var8, var2, 0, 0, 0);
            break;
         case 9:
            if (var5 > var1) {
               var6 = 2;
            } else {
               var6 = 2 + (var3 < 5 ? var3 : 5);
            }

            sprites[52].drawGlyph(graphics, var6, var8, var2, 0, 0, 0);
         }
      }

   }

   /**
    * Scrolls the background by dx pixels. viewX moves in fixed point, animTick3 wraps at 50, and
    * cloudOffset counts down. Once it passes −70, frameSlot advances and 70 is added back. For
    * example, −72 becomes −2.
    */
   private static void scrollBackground(int dx) {
      animTick3 = (animTick3 + dx) % 50;
      viewX += dx << 8;
      cloudOffset -= dx;
      if (cloudOffset + 70 < 0) {
         frameSlot = (frameSlot + 1) % 4;
         cloudOffset += 70;
      }
   }

   /**
    * Advances the runner by dx units and handles the event at eventIndex. Reaching a type 9 starts
    * the finish state 14 with both timers reset. Any other event is passed only once it lies more
    * than 110 units behind. eventStart moves at most one entry per call, once its event is more
    * than 190 units behind, which trims what the row drawers walk.
    */
   private static void advanceTrack(int dx) {
      cursorWorldY = (cursorWorldY + dx) % 100;
      distanceTravelled += dx;
      int var2;
      if ((var2 = trackColors[eventIndex] & 16777215) <= distanceTravelled && runnerState != 14) {
         if ((trackColors[eventIndex] & -16777216) >> 24 == 9) {
            stateTimer = 0;
            stateTimer2 = 0;
            runnerState = 14;
         } else if (distanceTravelled - var2 > 110) {
            ++eventIndex;
         }
      }

      if ((trackColors[eventStart] & 16777215) + 125 < distanceTravelled - 65) {
         ++eventStart;
      }

   }

   /**
    * Runner counterpart of checkCollisionAhead: it uses screen x 65 + position − distanceTravelled
    * and obstacle y 30720, and puts the runner in state 7 with a hit sequence. The gate skips
    * runnerState values 6 and 8.
    */
   private static void checkRunnerCollision() {
      if (eventIndex < trackColors.length - 1 && runnerState != 8 && runnerState != 6 && (trackColors[eventIndex] & 16777215) - distanceTravelled > -110) {
         int[] var0 = leftCharacter.getCollisionBox(false);
         var0[0] += leftCharacter.x;
         var0[1] += leftCharacter.y;
         var0[2] += leftCharacter.x;
         var0[3] += leftCharacter.y;
         int var1 = 65 + (trackColors[eventIndex] & 16777215) - distanceTravelled << 8;
         switch((trackColors[eventIndex] & -16777216) >> 24) {
         case 2:
            int[] var2 = new int[4];
            sprites[58].computeGlyphBounds(var2, 0, 0, 0, 0, 0, 0, false);
            var2[0] += var1;
            var2[1] += 30720;
            var2[2] += var1 - 2560;
            var2[3] += 30720;
            if (var0[2] >= var2[0] && var0[0] <= var2[2] && var0[3] >= var2[1] && var0[1] <= var2[3]) {
               if (choiceTable[0][2] == 5) {
                  leftCharacter.setSequence(20);
               } else {
                  leftCharacter.setSequence(7);
               }

               stateTimer = 0;
               runnerState = 7;
            }
         default:
         }
      }
   }

   /**
    * Clears the screen and centres the camera on cameraTarget, or on the origin when there is
    * none. The offset is target − view minus half the 176x160 viewport, clamped to 0..(bonusCount
    * − 176) and 0..(hazardCount − 160). The lower bound is checked first, so extents smaller than
    * the viewport give an offset of 0.
    */
   private static void drawWorld() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      int var0 = viewX >> 8;
      int var1 = viewY >> 8;
      int var2;
      int var3;
      if (cameraTarget != null) {
         var2 = cameraTarget.pathX >> 8;
         var3 = cameraTarget.pathY >> 8;
      } else {
         var2 = 0;
         var3 = 0;
      }

      int var4 = var2 - var0 - 88;
      int var5 = var3 - var1 - 80;
      int var6 = bonusCount - 176;
      int var7 = hazardCount - 160;
      if (var4 < 0) {
         var4 = 0;
      } else if (var4 > var6) {
         var4 = var6;
      }

      if (var5 < 0) {
         var5 = 0;
      } else if (var5 > var7) {
         var5 = var7;
      }

      // Only on a full 176x220 clip does the world draw restrict itself to the band between y 15
      // and 180; drawPlayers restores the clip.
      if (clipWidth == 176 && clipHeight == 220) {
         graphics.setClip(0, 15, 176, 165);
      }

      int var8 = 0 - var4;
      int var9 = 16 - var5;
      moveCursor(var0, var1);
      drawScrollBackground(var8, var9);
   }

   /**
    * Draws a cloud strip at y var0, shifted 48 left when var1 is false. Near the start it lays
    * glyph-0 tiles every 100 pixels from 69 − distanceTravelled up to 135 − distanceTravelled,
    * then three glyph-1 tiles. At distance 0 that is glyph 0 at 69 and glyph 1 at 169, 269 and
    * 369. Once 135 − distanceTravelled is −100 or less, the tiles start at −cursorWorldY and
    * repeat every 100.
    */
   private static void drawClouds(int var0, boolean var1) {
      int var2;
      int var3;
      if ((var2 = 135 - distanceTravelled) > -100) {
         if (var2 > -100) {
            var3 = 69 - distanceTravelled;
         } else {
            var3 = 0 - cursorWorldY;
         }

         while(var3 < var2) {
            sprites[56].drawGlyph(graphics, 0, var3 - (var1 ? 0 : 48), var0, 0, 0, 0);
            var3 += 100;
         }
      } else {
         var3 = 0 - cursorWorldY;
      }

      for(var2 = 0; var2 < 3; ++var2) {
         sprites[56].drawGlyph(graphics, 1, var3 - (var1 ? 0 : 48), var0, 0, 0, 0);
         var3 += 100;
      }

   }

   private static void drawHud2() {
      drawTimeText(formatTime(elapsedTime3, 0));
   }

   private static void drawHudBars() {
      int var0 = distanceTravelled;
      int var1 = planeDistance;
      drawProgressBar(var0, var1);
   }

   /**
    * Draws the timer, progress bar and fuel meters over the world. A meter's fill is fuel * 30 /
    * 320, so 160 fuel gives 15 and the meter is passed 30 − 15. No meters are drawn in states 2,
    * 14 and 15.
    */
   private static void drawPlayers() {
      if (clipWidth == 176 && clipHeight == 220) {
         graphics.setClip(0, 0, 176, 220);
      }

      drawHud2();
      drawHudBars();
      font.currentPalette = 1;
      if (runnerState != 2 && runnerState != 14 && runnerState != 15) {
         int var1 = fuelRunner * 30 / 320;
         int var0 = fuelPlane * 30 / 320;
         if (choiceTable[0][2] != 5) {
            drawMeter(leftCharacter.x - 6400, leftCharacter.y - 9728, 3, 30 - var1, 0);
         }

         // The plane's meter is drawn only while the plane is on screen (x 0..176) and
         // choiceTable[0][3] is not 5; var1 is reused here for that screen x.
         if ((var1 = 113 + (planeDistance - distanceTravelled)) >= 0 && var1 <= 176 && choiceTable[0][3] != 5) {
            drawMeter(plane.x - 6400, plane.y - 9728, 3, 30 - var0, 0);
         }
      }

   }

   /**
    * Prepares the finish sequence: builds actor data and segments, resets accumulated times and
    * clip sizes, plays the opening sound and starts phase 100 with the wipe at full width.
    * choiceTable and unitStats must already be filled, as initLevelSprites reads them.
    */
   private static void startStage() {
      stageReady = false;
      isCharacterReady = true;
      elapsedTime = 0;
      cutoff = 0;
      initLevelSprites();
      buildSegmentTable();
      effectSprites = new Sprite[3];
      backgroundBytes = null;
      setState(2, 50);
      setState(1, 50);
      hudWidth = 176;
      flash = new Sprite(sprites[37], 0, 0);
      flash.setSequence(12);
      choiceTable[1][4] = 0;
      choiceTable[1][5] = 0;
      actorState[2][25] = 0;
      actorState[1][25] = 0;
      clipLimit = 176;
      clipHeight2 = 220;
      resetPlayers();
      playSound(0, 1, 1, 100, 0);
      introState = 100;
   }

   /**
    * Always stops players and clears both readiness flags. Only when var0 is true are the actor
    * table, racer and effect sprites and background image dropped, each array slot first and then
    * the array.
    */
   private static void releaseResources(boolean var0) {
      resetPlayers();
      int var1;
      if (var0) {
         if (actorState != null) {
            for(var1 = 0; var1 < actorState.length; ++var1) {
               actorState[var1] = null;
            }

            actorState = null;
         }

         if (racers != null) {
            for(var1 = 0; var1 < racers.length; ++var1) {
               racers[var1] = null;
            }

            racers = null;
         }

         if (effectSprites != null) {
            for(var1 = 0; var1 < effectSprites.length; ++var1) {
               effectSprites[var1] = null;
            }

            effectSprites = null;
         }

         backgroundBytes = null;
      }

      isCharacterReady = false;
      stageReady = false;
   }

   /**
    * One frame of the finish sequence. It opens the pause menu on key 14 outside the wipe and iris
    * phases, adds frameDelta to elapsedTime, steps the phase and updates both actors. Actor 2's
    * action runs only when key 5's state is exactly 1. The return value turns false after phase
    * 600, which tells the caller to stop.
    */
   private static boolean updateTransition2() {
      if (keyStates[14] < 0 && !paused2 && introState != 100 && introState != 400 && introState != 500) {
         showPauseMenu(true);
      }

      elapsedTime = (int)(elapsedTime + frameDelta);
      stepTransition();
      updateSegmentIndex(2);
      updateSegmentIndex(1);
      if (keyStates[5] == 1) {
         updateActorAction(2);
      }

      updateTargetAction(1);
      return isCharacterReady;
   }

   /**
    * Renders the finish sequence. Phase 100 clips to the part right of hudWidth so the scene is
    * revealed as it shrinks. Phases 400 and 500 clip to a box centred at x 68 and at actor 2's
    * column 8, with negative sizes raised to 0. The flash sprite appears once the iris is under
    * 100 wide, and its animation advances only while stageReady is false.
    */
   private static void drawTransition() {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 220);
      if (introState != 600) {
         if (!stageReady && introState >= 300) {
            updateActorState(1);
            updateActorState(2);
         }

         if (introState == 100) {
            graphics.setClip(hudWidth, 0, 176 - hudWidth, 220);
         } else if (introState == 400 || introState == 500) {
            int var1 = 68 - clipLimit / 2;
            int var0 = actorState[2][8] - clipHeight2 / 2;
            if (clipLimit < 0) {
               clipLimit = 0;
            }

            if (clipHeight2 < 0) {
               clipHeight2 = 0;
            }

            graphics.setClip(var1, var0, clipLimit, clipHeight2);
         }

         drawGround(2);
         drawCloudLayer(2);
         drawSegments(2, 68 + (actorState[1][9] - actorState[2][9]), 106);
         placeFollower(2, 1);
         drawSegments(2, 68, 160);
         drawEffect(2);
         drawActorGauge(1);
         drawActorGauge(2);
         if (introState != 500) {
            showStageTitle();
            drawDistanceBar();
         }

         showHint(2);
         if (introState == 100 || introState == 400 || introState == 500) {
            graphics.setClip(0, 0, 176, 220);
         }
      }

      drawBanner();
      placeActor(2);
      drawFlyingObjects(2);
      if (introState == 400 && clipLimit < 100 || introState == 500) {
         flash.paint(graphics);
         if (!stageReady) {
            flash.advance();
         }
      }

      if (screenId == 43 || screenId == 44) {
         updateMenu();
      }

   }

   /**
    * Advances introState. The wipe loses 10 per frame, so 176 takes 18 frames. The countdown shows
    * three images, and the first frame at or after 2000 ms starts the race at once. The race ends
    * when actor 2's column 0 reaches 1500.
    */
   private static void stepTransition() {
      switch(introState) {
      case 100:
         hudWidth -= 10;
         if (hudWidth <= 0) {
            elapsedTime = 0;
            introState = 200;
            return;
         }
         break;
      case 200:
         if (elapsedTime < 1000) {
            backgroundBytes = loadPathData(386);
            return;
         }

         if (elapsedTime < 2000) {
            backgroundBytes = loadPathData(387);
            return;
         }

         if (elapsedTime < 3500) {
            backgroundBytes = loadPathData(388);
            setState(2, 100);
            setState(1, 100);
            resetPlayers();
            playSound(0, 4, 0, 100, 0);
            elapsedTime = 0;
            introState = 300;
            return;
         }
         break;
      case 300:
         actorState[2][17] = elapsedTime;
         if (actorState[1][0] != 1500) {
            actorState[1][17] = elapsedTime;
         }

         if (elapsedTime >= 1000) {
            backgroundBytes = null;
         }

         if (actorState[2][0] == 1500) {
            resetPlayers();
            backgroundBytes = null;
            if (actorState[1][0] != 1500) {
               // An unfinished actor 1 has its time scaled up by its remaining share of the track.
               // For example, mapWidth2 1000, position 800 and time 20000 give 200 * 20000 / 1000
               // = 4000 extra, so 24000.
               actorState[1][17] += (mapWidth2 - actorState[1][7]) * 1000 / mapWidth2 * actorState[1][17] / 1000;
               flash.setSequence(12);
               playSound(0, 2, 1, 100, 0);
            } else {
               flash.setSequence(14);
               playSound(0, 3, 1, 100, 0);
            }

            choiceTable[1][4] += actorState[2][17];
            choiceTable[1][5] += actorState[1][17];
            racers[2].setSequence(3);
            introState = 400;
            return;
         }
         break;
      // The iris shrinks by 9 and 12 per frame. From 176 it is at or under 100 after 9 frames,
      // when the flash is placed at racers[2] plus an offset for unit type 0..6; other types leave
      // it on the racer. It reaches 0 after 20 frames.
      case 400:
         clipLimit -= 9;
         clipHeight2 -= 12;
         if (clipLimit <= 100) {
            flash.x = racers[2].x;
            flash.y = racers[2].y;
            switch(choiceTable[1][2]) {
            case 0:
               flash.x += 5376;
               flash.y -= 7424;
               break;
            case 1:
               flash.x += 4608;
               flash.y -= 5632;
               break;
            case 2:
               flash.x += 3072;
               flash.y -= 3072;
               break;
            case 3:
               flash.x += 5632;
               flash.y -= 6400;
               break;
            case 4:
               flash.x += 3840;
               flash.y -= 3072;
               break;
            case 5:
               flash.x += 4352;
               flash.y -= 9472;
               break;
            case 6:
               flash.x += 3840;
               flash.y -= 3584;
            }

            racers[2].setSequence(9);
         }

         if (clipLimit <= 0) {
            racers[2].setSequence(99);
            introState = 500;
            return;
         }
         break;
      case 500:
         if (racers[2].isAtEnd()) {
            introState = 600;
            return;
         }
         break;
      case 600:
         isCharacterReady = false;
      }

   }

   /**
    * Fills actor rows 2 and 1 from the units chosen in choiceTable[1][2] and choiceTable[1][3],
    * using unitStats columns 3 and 4 and start positions 149/108 and 96/53. It then creates racers
    * 1 (mirrored) and 0 from their units' sprite sheets. racers must already be allocated with at
    * least two slots, since only its elements are assigned here.
    */
   private static void initLevelSprites() {
      actorState = new int[3][26];
      int var0 = 2;
      actorState[var0][18] = choiceTable[1][var0];
      actorState[var0][2] = unitStats[actorState[var0][18]][3];
      actorState[var0][3] = unitStats[actorState[var0][18]][4];
      if (actorState[var0][18] == 5) {
         actorState[var0][4] = unitStats[actorState[var0][18]][6];
      } else {
         actorState[var0][4] = unitStats[actorState[var0][18]][5] / 3 + 1;
      }

      actorState[var0][7] = 0;
      actorState[var0][8] = 149;
      actorState[var0][9] = 108;
      actorState[var0][10] = 149;
      actorState[var0][15] = 0;
      actorState[var0][16] = 0;
      actorState[var0][11] = 1;
      actorState[var0][17] = 0;
      var0 = 1;
      actorState[var0][18] = choiceTable[1][3];
      actorState[var0][2] = unitStats[actorState[var0][18]][3];
      actorState[var0][3] = unitStats[actorState[var0][18]][4];
      // Actor 1's column 4 comes from unitStats column 6 when its own unit is type 5, and from
      // actorFrameData otherwise.
      if (actorState[var0][18] == 5) {
         actorState[var0][4] = unitStats[actorState[var0][18]][6];
      } else {
         actorState[var0][4] = actorFrameData[actorState[var0][18]][5];
      }

      actorState[var0][7] = 0;
      actorState[var0][8] = 96;
      actorState[var0][9] = 53;
      actorState[var0][10] = 96;
      actorState[var0][15] = 0;
      actorState[var0][16] = 0;
      actorState[var0][11] = 1;
      actorState[var0][17] = 0;
      racers[1] = new Sprite(sprites[unitStats[actorState[var0][18]][0]], 0, 0);
      racers[1].mirror = 1;
      racers[1].setSequence(3);
      racers[0] = new Sprite(sprites[unitStats[choiceTable[2][2]][0]], 0, 0);
      racers[0].mirror = 0;
      racers[0].setSequence(3);
   }
}
