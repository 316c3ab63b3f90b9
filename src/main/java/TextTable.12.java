/*
 * Runs a two-lane race screen and a small shop purchase routine, all through shared static state.
 * drawFrame clears the 176x220 screen and calls updateScene once per frame; that method advances
 * the player's runnerState machine, then updateMotion advances the rival's rightState machine,
 * then everything is drawn back to front. setupRace must run first, because it builds the sprites
 * through setupCharacters and sets runnerState to 0, and state 0 then loads the track through
 * loadTrack. Sprite positions are fixed point with 8 fractional bits, so x >> 8 gives pixels. The
 * release methods only drop references.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class TextTable extends GameCanvas implements Runnable {
  public static int selectedIndex = -1;
  static byte[] buffer;
  static byte[] keyBuffer = new byte[24];
  static int tick;
  static Unit activeButton;
  static Sprite cursorSprite;
  static int mapLimit = 12800;
  static int moneyDelta;
  static int moneyDeltaFrames;
  static int[] cursorOffsets = { 22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512, 27648, 512,
        7680 };
  static boolean menuOpen;
  static int speedLevel;
  static int lineHeight;
  static boolean menuOpen2;
  static boolean cameraSettled;
  static Unit[] actors2 = new Unit[56];
  static int screenId;
  static boolean paused2;
  static long lastTick;
  static BitmapFont[] sprites;
  static byte[][] animFrames = new byte[3][];
  static int cachedA;
  static int cachedB;
  static BitmapFont font;
  static int dirtyFlags;
  static int unlockMask;
  static int pendingUnlockMask;
  static byte[] commandBuffer = new byte[4];
  static int dialogTimer;
  static long deadlineMillis;
  static int income;
  static int cooldown;
  static int planeDistance2;
  static int scrollStep2;
  static int scrollStep3;
  static int fuelPlane2;
  static int dayFlag2;
  static int distanceTravelled2;
  static int stateTimer22;
  static int stateTimer23;
  static int cursorX;
  static int sceneCounter;
  static int cursorX2;
  static int[] animY;
  static int viewX;
  static int viewY;
  static Unit activeStage;
  static int cursorY2;
  static short[][] unitStats;
  static int[][] pathTable;
  static int bonusPoints;
  static Graphics graphics;
  static byte[] keyStates;
  static long frameDelta;
  static BitmapFont[] animObjects;
  static byte dayFlag;
  static int currentSlot2;
  static Sprite menuPanel;
  static boolean isCharacterReady;
  static Sprite leftCharacter;
  static Sprite shadowSprite;
  static Sprite effectSprite;
  static int runnerState;
  static int elapsedTime3;
  static int boostTimer;
  static int stateTimer;
  static int stateTimer2;
  static int[] trackColors;
  static int mapWidth2;
  static int eventEnd;
  static int scrollStep;
  static int slideSpeed;
  static int fuelRunner;
  static int fuelPlane;
  static int trackShift;
  static int eventStart;
  static int eventIndex;
  static int distanceTravelled;
  static int beatPhase;
  static int rightOffset;
  static Sprite plane;
  static int[] planeEvents;
  static int rightState;
  static int hitTimer;
  static int planeDistance;
  static int planeEventIndex;
  static int planeTimer;
  static int planeTimer2;
  static Sprite flash;
  static int clipWidth;
  static int clipHeight;
  static boolean isClipping;
  static boolean introDone;
  static int[][] choiceTable;
  static byte[] backgroundBytes;
  static int raceStep;
  static Sprite[] racers;
  static short[][] actorFrameData;
  private static String resourcePrefix;
  private static Player[] sounds;

  // Pays for an item when the balance covers its cost and marks it as unlocked
  private static void buyItem(int category, int index) {
    int cost = getItemCost(category, index);
    // The balance also carries 8 fractional bits, so cost 50 needs mapLimit of at least 12800,
    // which is exactly the starting value. A failed check changes nothing and plays no step.
    if (mapLimit >= cost << 8) {
      int unlockBit = -1;
      // the cost is taken off the balance over 16 frames
      moneyDeltaFrames = 16;
      // For cost 50 this is (-12800 + 128) / 16 = -792 per frame.
      moneyDelta = ((-cost << 8) + 128) / 16;
      // Categories 0 and 3 mark a keyBuffer slot and pick an unlock bit. Category 1 has a bit only
      // for index 2. Category 2 writes commandBuffer and sets no bit, so unlockBit stays -1.
      switch (category) {
        case 0: {
          int offset = index;
          int flagIndex = 8 + offset;
          // A slot is set to 2 only when it is still 0, so a slot already holding another value
          // keeps it. For index 1 this marks keyBuffer[9] and picks bit 4.
          if (keyBuffer[flagIndex] == 0) keyBuffer[flagIndex] = 2;
          unlockBit = 3 + offset;
          break;
        }
        case 1:
          switch (index) {
            case 2:
              unlockBit = 13;
              break;
            default:
              break;
          }
          break;
        case 2:
          if (index == 0) {
            commandBuffer[0] = (byte) (5 + itemVariant());
            break;
          }
          // Index 2 writes 3 into commandBuffer[2] and records 2 in dayFlag. commandBuffer has
          // four entries, so index must stay at 3 or below.
          commandBuffer[1 + (index - 1)] = 3;
          dayFlag = (byte) index;
          break;
        case 3: {
          int offset = index;
          int flagIndex = 17 + offset;
          if (keyBuffer[flagIndex] == 0) keyBuffer[flagIndex] = 2;
          unlockBit = offset;
          break;
        }
        default:
          break;
      }
      // The same bit is ORed into both masks, so repeated purchases leave them unchanged.
      if (unlockBit != -1) {
        unlockMask |= 1 << unlockBit;
        pendingUnlockMask |= 1 << unlockBit;
      }
      runStep(32, 0);
    }
  }

  /**
   * Drives part 2 of actors2[11] from keyStates[5] and keyStates[6]. Each branch returns or falls
   * through to the end, so at most one change happens per frame.
   */
  private static void updateSwitch() {
    refreshState(false);
    activeButton = null;
    int partState = actors2[11].parts[2].seq;
    // A value of exactly 1 is tested before the general positive case. That value hides the part
    // and resets it, instead of showing it.
    if (keyStates[5] == 1) {
      actors2[11].parts[2].visible = false;
      actors2[11].parts[2].setState(0);
      return;
    }
    if (keyStates[5] > 0) {
      // The part is shown and moved to state 1 only after state 0 has finished, so holding the key
      // does not restart it each frame.
      if (partState == 0 && actors2[11].parts[2].finished) {
        actors2[11].parts[2].visible = true;
        actors2[11].setPartState(2, 1);
        return;
      }
    } else if (keyStates[6] < 0) {
      // A negative keyStates[6] does nothing until sceneCounter passes 149.
      if (sceneCounter > 149) {
        runStep(45, 0);
        enterState(0);
        actors2[11].state = 2;
        return;
      }
    } else if (partState == 0 || partState == 1) {
      actors2[11].parts[2].visible = false;
      actors2[11].parts[2].setState(2);
    }
  }

  private static boolean isAvailable() {
    // Always true; no condition is checked.
    return true;
  }

  /**
   * Drops the scene's menu sprites and sprites[51] before unloadAssets, then clears menuOpen.
   */
  private static void releaseScene() {
    sprites[51] = null;
    menuPanel = null;
    cursorSprite = null;
    menuOpen = false;
    unloadAssets();
  }

  /**
   * Builds the finish racers from unitStats column 0 of each side's choice. choiceTable[0][4] and
   * [0][5] are zeroed because finish state 14 fills [4] with the player's time and computes [5]
   * only while it is zero.
   */
  private static void setupRace() {
    raceStep = 0;
    racers[0] = new Sprite(sprites[unitStats[choiceTable[0][2]][0]],0,0);
    racers[0].mirror = 0;
    racers[0].setSequence(3);
    racers[2] = new Sprite(sprites[unitStats[choiceTable[1][2]][0]],0,0);
    racers[2].mirror = 0;
    racers[2].setSequence(3);
    racers[2].model.prepareImages(0,0,-1,-1);
    flash = new Sprite(sprites[37],0,0);
    flash.setSequence(12);
    effectSprite = new Sprite(sprites[82],0,0);
    effectSprite.setSequence(-1);
    backgroundBytes = null;
    choiceTable[0][4] = 0;
    choiceTable[0][5] = 0;
    // setupCharacters runs last; it resets runnerState to 0, so the next updateScene performs race
    // initialisation.
    setupCharacters();
    isCharacterReady = false;
  }

  private static void releaseRace() {
    isCharacterReady = false;
    for (int i = 0; i < animObjects.length; i++) {
      animObjects[i] = null;
    }
    // Clears sprites 9 through 17 inclusive.
    for (int i = 9; i <= 17; i++) {
      sprites[i] = null;
    }
    leftCharacter = null;
    plane = null;
  }

  private static boolean checkPauseKey() {
    // Pausing is refused while already paused and during the finish sequence (runnerState 14). The
    // return value is introDone, which updateScene clears once runnerState reaches 15.
    if (keyStates[14] < 0 && !paused2 && runnerState != 14) {
      setPaused(true);
    }
    return introDone;
  }

  private static void drawFrame() {
    graphics.setColor(0-0);
    graphics.fillRect(0, 0, 176-0, 220-0);
    // isCharacterReady is passed as updateScene's pause flag. The menu overlay for screens 43 and
    // 44 is drawn afterwards so it lies on top.
    updateScene(isCharacterReady);
    if (screenId == 43  || screenId == 44) updateMenu();
  }

  private static void setupCharacters() {
    short spriteId;
    // Choice 5 takes its sprite id from unitStats column 0; every other choice uses column 1.
    if (choiceTable[0][2] == 5) spriteId = unitStats[choiceTable[0][2]][0];
    else spriteId = unitStats[choiceTable[0][2]][1];
    leftCharacter = new Sprite(sprites[spriteId],65,111);
    leftCharacter.mirror = 0;
    if (choiceTable[0][2] == 5) leftCharacter.setSequence(3);
    else leftCharacter.setSequence(3);

    short spriteId2;
    if (choiceTable[0][3] == 5) spriteId2 = unitStats[choiceTable[0][3]][0];
    else spriteId2 = unitStats[choiceTable[0][3]][1];
    // The rival starts at (113, 56) mirrored, above the player at (65, 111).
    plane = new Sprite(sprites[spriteId2],113,56);
    plane.mirror = 1;
    if (choiceTable[0][3] == 5) plane.setSequence(3);
    else plane.setSequence(3);
    shadowSprite = new Sprite(sprites[38],65,111);
    shadowSprite.setSequence(3);
    sprites[51].prepareImages(0,0,-1,-1);
    sprites[51].releasePixels();
    runnerState = 0;
  }

  private static void releaseCharacters() {
    leftCharacter = null;
    shadowSprite = null;
    plane = null;
    planeEvents = null;
    trackColors = null;
    backgroundBytes = null;
    unloadAssets();
  }

  /**
   * Track resources 3, 4 and 5 match currentSlot2 values 0, 1 and 2. Any other slot returns at
   * once, leaving trackColors and planeEvents as they were.
   */
  private static void loadTrack() {
    setResourcePrefix("/20");
    short[] bytes;
    if (currentSlot2 == 0) {
      bytes = readShortArray(3);
    }
    else if (currentSlot2 == 1) {
      bytes = readShortArray(4);
    }
    else if (currentSlot2 == 2) {
      bytes = readShortArray(5);
    }
    else return;
    // Two shorts make one entry, so an odd trailing short is ignored.
    trackColors = new int[bytes.length >> 1];
    planeEvents = new int[bytes.length >> 1];
    // each entry packs an 8-bit type above a 24-bit position
    for (int i = 0; i < trackColors.length; i++) {
      trackColors[i] = ((bytes[i << 1] & 0xFF) << 24) | (bytes[(i << 1) + 1] & 0xFFFF);
    }
    // planeEvents is a separate copy, so the rival's row and the player's row read different
    // arrays.
    System.arraycopy(trackColors, 0, planeEvents, 0, trackColors.length);

    // The last entry's position is taken as the track length; the resource must hold at least one
    // entry.
    mapWidth2 = trackColors[trackColors.length - 1] & 0x00FFFFFF;
    eventEnd = trackColors.length;
    beginLoad();
  }

  private static void updateScene(boolean pause) {
    // In state 15 the method returns before any drawing, so nothing is painted that frame.
    if (runnerState == 15) {
      introDone = false;
      return;
    }
    // Logic runs when not paused, or during the finish state 14 even while the pause flag is set.
    // It never runs while paused2 is set; drawing below happens in every case.
    if ((!pause || runnerState == 14) && !paused2) {
      switch (runnerState) {
        case 0:
          clipWidth = 176;
          clipHeight = 220;
          isClipping = false;
          dialogTimer = -1;
          stateTimer = 0;
          stateTimer2 = 0;
          beatPhase = 0;
          rightOffset = 0;
          eventStart = 0;
          eventIndex = 0;
          distanceTravelled = 0;
          elapsedTime3 = 0;
          boostTimer = 0;

          dirtyFlags |= 0x7F;
          paused2 = false;
          // Only choices 0 to 2 change currentSlot2; any other value keeps the previous slot.
          switch (choiceTable[0][1]) {
            case 0:
              currentSlot2 = 0;
              break;
            case 1:
              currentSlot2 = 1;
              break;
            case 2:
              currentSlot2 = 2;
              break;
          }
          loadTrack();
          leftCharacter.setSequence(-1);
          trackShift = 768;
          rightState = 0;
          planeDistance = 0;
          planeEventIndex = 0;
          hitTimer = 0;
          planeTimer = 0;
          plane.setSequence(-1);
          fuelRunner = 320;
          fuelPlane = 320;
          viewX = 0;
          viewY = 0;
          cachedA = -1;
          cachedB = -1;
          scrollStep = 2;
          slideSpeed = 2;
          // 28416 is 111 pixels and 7 << 11 is 14336, or 56 pixels, matching the starting rows
          // from setupCharacters.
          leftCharacter.y = 28416;
          plane.y = (7 << 11);
          sprites[52].currentPalette = 0;
          sprites[52].clearImages(1);
          stateTimer2 = 0;
          // Initialisation goes straight to the intro state 2 and does not pass through state 1.
          runnerState = 2;
          resetPlayers();
          playSound(0,1,1,100,0);
          dirtyFlags |= 0x7F;
          break;
        case 1:
          // The sound starts only on this state's first frame. A negative keyStates[5] or
          // keyStates[15] moves on to the intro.
          if (stateTimer2 == 0) {
            resetPlayers();
            playSound(0,0,1,100,0);
          }
          dialogTimer = -1;
          stateTimer2++;
          if (keyStates[5] < 0 || keyStates[15] < 0) {
            stateTimer2 = 0;
            runnerState = 2;
            resetPlayers();
            playSound(0,1,1,100,0);
            dirtyFlags |= 0x7F;
          }
          // Returning here skips updateMotion and all drawing while this state waits.
          return;
        case 2:
          // The intro runs as sub-steps counted by stateTimer2. Both sprites walk in at 768 (3
          // pixels) per frame until the player reaches x 5120 (20 pixels). Messages 387 and 388
          // appear when stateTimer passes 1000 and 2000. Then both hop forward to 65 pixels.
          if (stateTimer2 == 0) {
            leftCharacter.x = 0;

            if (choiceTable[0][2] == 5) leftCharacter.setSequence(20);
            else leftCharacter.setSequence(4);
            plane.x = 12 << 10;
            if (choiceTable[0][3] == 5) plane.setSequence(20);
            else plane.setSequence(4);
            backgroundBytes = readPathBytes(386);
            stateTimer = 0;
            stateTimer2++;

          } else if (stateTimer2 == 1) {
            leftCharacter.x += 768;
            plane.x += 768;
            if (leftCharacter.x >= (5 << 10)) {
              if (choiceTable[0][2] == 5) leftCharacter.setSequence(20);
              else leftCharacter.setSequence(3);
              if (choiceTable[0][3] == 5) plane.setSequence(20);
              else plane.setSequence(3);
              stateTimer2++;
            }
          } else if (stateTimer2 == 2) {

            if (stateTimer >= 1000) {
              backgroundBytes = readPathBytes(387);
              stateTimer2++;
            }
          } else if (stateTimer2 == 3) {
            if (stateTimer >= 2000) {
              backgroundBytes = readPathBytes(388);
              stateTimer2++;
            }
          } else if (stateTimer2 == 4) {
            if (choiceTable[0][2] == 5) leftCharacter.setSequence(20);
            else {
              leftCharacter.setSequence(5);
              // Each frame the hop rises by trackShift, which starts at 768 and falls by 256. The
              // moves run 768, 512, 256, 0, -256 and onward, so the sprite climbs and then comes
              // back down.
              leftCharacter.y -= trackShift;
            }
            if (choiceTable[0][3] == 5) plane.setSequence(20);
            else {
              plane.setSequence(5);
              plane.y -= trackShift;
            }

            leftCharacter.x += 768;
            plane.x += 768;
            trackShift -= 256;
            if (leftCharacter.x >= (65 << 8)) {

              if (choiceTable[0][2] == 5) leftCharacter.setSequence(20);
              else leftCharacter.setSequence(2);
              if (choiceTable[0][3] == 5) plane.setSequence(20);
              else plane.setSequence(2);
              backgroundBytes = null;
              stateTimer2++;
            }
          } else if (stateTimer2 == 5) {
            // The race starts here: the rival is released with rightState 1 and the player enters
            // running state 4.
            backgroundBytes = readPathBytes(372);
            rightState = 1;
            dirtyFlags |= 0x7F;
            playSound(0,4,0,100,0);
            stateTimer2 = 0;
            runnerState = 4;
          }
          stateTimer += frameDelta;

          break;
        case 4:
        case 8:
          elapsedTime3 += frameDelta;
          stateTimer += frameDelta;
          // State 8 is the player's recovery. It counts frames in stateTimer2 for blinking and
          // returns to state 4 once stateTimer passes 3000.
          if (runnerState == 8) {
            stateTimer2++;
            if (stateTimer > 3000) {
              runnerState = 4;
            }
          }
          checkRunnerCollision();

          if (boostTimer > 0) {
            scrollBackground(5);
            advanceTrack(5);
            boostTimer -= frameDelta;
          } else {
            // Normal speed is 4 + (stat / 3 + 1); a speed stat of 6 gives 4 + 3 = 7, against a
            // fixed 5 while boostTimer is positive.
            int id = choiceTable[0][2], speedScale = 4+((unitStats[id][7])/3+1);

            scrollBackground(speedScale);
            advanceTrack(speedScale);
          }
          stepFirstRunner();
          break;

        case 5:
          elapsedTime3 += frameDelta;
          stateTimer += frameDelta;

          scrollBackground(scrollStep);
          advanceTrack(scrollStep);
          // After 300 the scroll step drops by one each frame, down to 1. Fuel refills by 10 per
          // frame and is capped at 320.
          if (stateTimer > 300) {
            scrollStep--;
            if (scrollStep < 1) scrollStep = 1;
          }
          fuelRunner += 10;
          if (fuelRunner > 320) {
            backgroundBytes = readPathBytes(372);
            fuelRunner = 320;
          }
          checkRunnerCollision();
          // A positive keyStates[5] ends this state early and restores scroll step 2.
          if (keyStates[5] > 0) {
            backgroundBytes = null;
            if (choiceTable[0][2] == 5) leftCharacter.setSequence(20);
            else leftCharacter.setSequence(1);
            runnerState = 4;
            scrollStep = 2;
          }
          break;
        case 6:
          elapsedTime3 += frameDelta;
          stateTimer += frameDelta;

          // State 6 stops scrolling and moves the character to y 34560 (135 pixels). For choice 5
          // an overshoot above that row is clamped at once; other choices climb 768 per frame.
          // Fuel refills by 10 per frame only once the row is reached; from 0 that takes 32
          // frames.
          scrollBackground(0);
          advanceTrack(0);
          if (leftCharacter.y > 34560) {
            if (choiceTable[0][2] == 5) {
              leftCharacter.setSequence(20);
              leftCharacter.y += 768;
              if (leftCharacter.y > 34560) leftCharacter.y = 34560;
            } else {
              leftCharacter.setSequence(0);
              leftCharacter.y -= 768;
              if (leftCharacter.y < 34560) leftCharacter.y = 34560;
            }
          } else {
            if (choiceTable[0][2] == 5) leftCharacter.setSequence(20);
            else leftCharacter.setSequence(7);
            fuelRunner += 10;
          }
          if (fuelRunner >= 320) {
            fuelRunner = 320;
            if (choiceTable[0][2] == 5) leftCharacter.setSequence(20);
            else leftCharacter.setSequence(1);
            stateTimer = 0;
            runnerState = 8;
          }
          break;
        case 7:
          elapsedTime3 += frameDelta;
          stateTimer += frameDelta;
          scrollBackground(scrollStep);
          advanceTrack(scrollStep);
          // After 2000 the character enters recovery state 8 with stateTimer reset.
          if (stateTimer >= 2000) {
            if (choiceTable[0][2] == 5) leftCharacter.setSequence(20);
            else leftCharacter.setSequence(1);
            runnerState = 8;
            stateTimer = 0;
          }
          break;
        case 14:
          if (isClipping) setRevealClip(leftCharacter.x >> 8,leftCharacter.y >> 8,pause);
          if (!pause) {
            if (stateTimer2 == 0) {
              backgroundBytes = null;
              // The player's finish time goes into choiceTable[0][4]. If the rival's time is still
              // 0, it is estimated by scaling the player's time by the rival's unfinished share of
              // the track. With time 60000, track 10000 and rival distance 7500: 2500 * 1000 /
              // 10000 = 250, then 250 * 60000 / 1000 = 15000, giving 75000.
              choiceTable[0][4] = elapsedTime3;
              if (choiceTable[0][5] == 0) {
                choiceTable[0][5] = choiceTable[0][4]+((mapWidth2-planeDistance)*1000/mapWidth2)*choiceTable[0][4]/1000;
              }
              resetPlayers();
              // A tie counts as a win and uses flash sequence 12 and sound 2. A loss uses sequence
              // 14 and sound 3.
              if (distanceTravelled >= planeDistance) {
                flash.setSequence(12);
                playSound(0,2,1,100,0);
              } else {
                flash.setSequence(14);
                playSound(0,3,1,100,0);
              }
              isClipping = true;
              stateTimer2++;
            } else if(stateTimer2 == 1) {
              // Waits until the clip has come down to 50 pixels wide or less.
              if (clipWidth <= 50) stateTimer2++;
            }
            else if (stateTimer2 == 2) {
              racers[0].x = leftCharacter.x;
              racers[0].y = leftCharacter.y;
              if (choiceTable[0][2] == 5) racers[0].setSequence(45);
              else racers[0].setSequence(44);
              stateTimer2++;
            } else if (stateTimer2 == 3) {
              if (racers[0].isAtEnd()) {
                // When the jump animation ends, its last frame's cell offset is added in pixels so
                // the next sequence starts where the animation left the figure.
                racers[0].x += (racers[0].getLastFrameCell(false)) << 8;
                racers[0].y += (racers[0].getLastFrameCell(true)) << 8;
                racers[0].setSequence(92);
                effectSprite.x = racers[0].x;
                effectSprite.y = racers[0].y;
                effectSprite.setSequence(0);
                positionActor(flash, choiceTable[0][2], racers[0].x, racers[0].y, true, false);
                stateTimer2++;
              }
            } else if (stateTimer2 == 4) {
              // Slides 5 pixels left and 5 down per frame, clamped at (88, 149). The next step
              // begins only when both clamps hold.
              racers[0].x -= (5 << 8);
              racers[0].y += (5 << 8);
              if (racers[0].x <= (88 << 8)) racers[0].x = (88 << 8);
              if (racers[0].y >= (149 << 8)) racers[0].y = (149 << 8);
              effectSprite.x = racers[0].x;
              effectSprite.y = racers[0].y;
              positionActor(flash, choiceTable[0][2], racers[0].x, racers[0].y, true, false);
              if (racers[0].x == (88 << 8) && racers[0].y == (149 << 8)) stateTimer2++;
            } else if (stateTimer2 == 5 && racers[0].isAtEnd()) {
              effectSprite.setSequence(-1);
              racers[0].setSequence(3);
              stateTimer2 = 0;
              runnerState = 15;
            }
          }
          break;
        case 15:
          if (stateTimer2 > 0) introDone = false;
          stateTimer2++;
          break;

      }

      // Rival logic runs after the player's, so it sees this frame's distanceTravelled.
      updateMotion(pause);

    }

    // Drawing order sets the layering: the rival's rows and sprite, then clouds at 95, then the
    // player's rows and sprite, the shadow, clouds at 146, the players and finally the message
    // overlay.
    drawWorld();
    drawLeftRow(planeEvents, 113, 70, planeDistance);
    drawPlayerTrack(pause);
    drawRightRow(planeEvents, 113, 70, planeTimer, planeDistance);
    drawClouds(95, true);

    drawLeftRow(trackColors, 65, 120, distanceTravelled);

    if (!pause) {
      if (leftCharacter.seq != -1) leftCharacter.advance();
      if (runnerState == 14 && stateTimer2 > 2) {
        racers[0].advance();
        flash.advance();
        if (effectSprite.seq != -1) effectSprite.advance();
      }
    }

    // stateTimer2 keeps counting frames in recovery state 8, and that drives the blink.
    if (runnerState == 8) {
      // blink while recovering
      if (stateTimer2%3 != 0) leftCharacter.paint(graphics);
    } else {
      if (leftCharacter.seq != -1) {
        // While clipping, the clip is widened to the full screen for the character and restored
        // afterwards. The clip is a clipWidth by clipHeight box centred on the character's pixel
        // position.
        if (isClipping) graphics.setClip(0, 0, 176-0, 220-0);
        if (runnerState == 14 && stateTimer2 > 1) {
          racers[0].paint(graphics);
          if (stateTimer2 > 3) {
            flash.paint(graphics);
            if (effectSprite.seq != -1) {
              effectSprite.paint(graphics);
            }
          }
        }
        else if (runnerState <= 14)
          leftCharacter.paint(graphics);
        if (isClipping) {
          int clipX = (leftCharacter.x >> 8)-clipWidth/2;
          int clipY = (leftCharacter.y >> 8)-clipHeight/2;
          graphics.setClip(clipX-(0), clipY-(0), clipWidth, clipHeight);
        }
      }
    }
    // The shadow animates every unpaused frame but is drawn only in the stop states 6 and 7.
    if (!pause) shadowSprite.advance();
    if (runnerState == 6 || runnerState == 7) {
      shadowSprite.x = leftCharacter.x;
      shadowSprite.y = leftCharacter.y;
      shadowSprite.paint(graphics);
    }

    drawClouds(146 , false);
    drawRightRow(trackColors, 65, 120, stateTimer2, distanceTravelled);

    drawPlayers();

    if (backgroundBytes != null) {
      // The message is drawn unclipped at (88, 40) for the same reason as the character, then the
      // reveal clip is restored.
      if (isClipping) graphics.setClip(0, 0, 176-0, 220-0);
      sprites[60].drawBytes(graphics, backgroundBytes, 176 >> 1, 80 >> 1, 3);
      if (isClipping) {
        int clipX = (leftCharacter.x >> 8)- clipWidth/2;
        int clipY = (leftCharacter.y >> 8)-clipHeight/2;
        graphics.setClip(clipX-(0), clipY-(0), clipWidth, clipHeight);
      }
    }
    if (runnerState == 3) updateTransition();
  }

  private static void drawPlayerTrack(boolean pause) {
    int x;
    // The rival's screen x is 113 plus its lead over the player. A lead of 30 places it at 143,
    // and a lead of 63 or more puts it past 175 and skips it entirely.
    if (plane.seq != -1 && (x = 113 + (planeDistance - distanceTravelled)) > 0 && x < 176-0) {
      // During the intro the rival's x is moved directly, so it is not recomputed from distance
      // there.
      if (runnerState != 2) plane.x = x << 8;
      // In recovery state 2 every third planeTimer value skips painting, which makes the rival
      // blink.
      if (!(rightState == 2 && planeTimer%3 == 0)) plane.paint(graphics);
      if (!pause) plane.advance();
      if (rightState == 6 || rightState == 7) {
        shadowSprite.x = plane.x;
        shadowSprite.y = plane.y;
        shadowSprite.paint(graphics);
      }
    }
  }

  private static void updateMotion(boolean pause) {
    if (runnerState == 15) return;
    if (!pause && !paused2) {
      switch (rightState) {
        case 1:
        case 2:
        case 8:
        case 9:
        case 10:
        case 11:
          planeTimer2 += frameDelta;
          // rightState 2 is the rival's recovery; after planeTimer2 passes 3000 it returns to
          // state 1.
          if (rightState == 2) {
            planeTimer++;
            if (planeTimer2 > 3000) {
              rightState = 1;
            }
          }
          int id = choiceTable[0][3];
          // The rival's speed bonus is read from actorFrameData, not from unitStats as the
          // player's is.
          short speedBonus = actorFrameData[id][7];

          if (planeDistance > distanceTravelled+352) {
            planeDistance += 0;
          }
          // Only a lead strictly between 176 and 352 slows the rival to 4 per frame. Any other
          // lead, including one above 352, adds 4 plus the bonus; a bonus of 2 gives 6.
          if (planeDistance > distanceTravelled+176 && planeDistance < distanceTravelled+352) {
            planeDistance += 4;
          } else {
            planeDistance += 4 + speedBonus;
          }

          if (hitTimer > 0) {
            hitTimer -= frameDelta;
          }
          stepSecondRunner();
          break;
        case 5:
          planeTimer2 += frameDelta;

          planeDistance += slideSpeed;
          // After 300 the slide speed falls by one per frame down to 0. The rival runs again at
          // state 1 once fuel is back to 320.
          if (planeTimer2 > 300) {
            slideSpeed--;
            if (slideSpeed < 0) {
              slideSpeed = 0;
            }
          }
          fuelPlane += 10;
          if (fuelPlane > 320) fuelPlane = 320;

          if (fuelPlane >= 320) {
            if (choiceTable[0][3] == 5) plane.setSequence(20);
            else plane.setSequence(1);
            rightState = 1;
            slideSpeed = 2;
          }
          break;
        case 6:
          planeTimer2 += frameDelta;

          // State 6 moves the rival to y 20992 (82 pixels) at 768 per frame and refills fuel only
          // after reaching it. Choice 5 moves down toward that row and other choices move up. Full
          // fuel sends the rival into recovery state 2 with its timer cleared.
          if (choiceTable[0][3] == 5) {
            if (plane.y < 20992) {
              plane.y += 768;
              plane.setSequence(20);
              if (plane.y > 20992) plane.y = 20992;
            } else {
              plane.setSequence(20);
              fuelPlane += 10;
            }
          } else {
            if (plane.y > 20992) {
              plane.y -= 768;
              plane.setSequence(0);
              if (plane.y < 20992) plane.y = 20992;
            } else {
              plane.setSequence(7);
              fuelPlane += 10;
            }
          }

          if (fuelPlane >= 320) {
            fuelPlane = 320;
            if (choiceTable[0][3] == 5) plane.setSequence(20);
            else plane.setSequence(1);
            rightState = 2;
            planeTimer2 = 0;
          }
          break;
        case 7:
          planeTimer2 += frameDelta;
          // The rival holds sequence 7 until planeTimer2 reaches 2000, then enters recovery state
          // 2.
          if (planeTimer2 < 2000) {
            if (choiceTable[0][3] == 5) plane.setSequence(20);
            else plane.setSequence(7);
          } else {
            if (choiceTable[0][3] == 5) plane.setSequence(20);
            else plane.setSequence(1);
            rightState = 2;
            planeTimer2 = 0;
          }
          break;
        case 14:
          // During the finish the rival keeps moving 4 per frame.
          planeTimer++;
          planeDistance += 4;
          break;
        default:
          break;
      }
    }
  }
}
