/*
 * A game canvas whose static fields hold the shared state of a scripted story: units, per-slot
 * flags, screen and dialog state, timers and a table of script entries. runScriptStep takes a
 * command index and uses readFully to find that command's block in collisionMap2. It scans the
 * block's 17-byte entries for the first one whose state byte matches characterType (0xFF matches
 * any) and whose mode byte equals gameMode. For that entry it applies the side effects for the
 * current state, then opens a dialog or screen or advances the state, and finally issues a view
 * action and sets frameTime and nextStepDelay. characterType acts as the story cursor: it is
 * copied at the start and written back at the end, so any change a case makes decides which
 * entries match on the next call.
 */
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class TextTable extends GameCanvas implements Runnable {

    /**
     * Read by state 149, which refuses its entry until this is at least 2.
     */
    static int stageIndex;

    /**
     * Set to the slot index (0 to 5) of the unit a script case is bringing in, before that case
     * opens the unit's screen.
     */
    public static int currentSlot;

    /**
     * Seven slots of 14 bytes each (7 × 14 = 98). Byte u*14 is nonzero when slot u is present, and
     * byte u*14+1 holds the mode that slot is in, which is compared with gameMode. So index 15 is
     * slot 1's mode byte, 43 is slot 3's, 57 is slot 4's, 71 is slot 5's, and 56 and 70 are the
     * presence bytes of slots 4 and 5.
     */
    static byte[] slotFlags = new byte[98];
    static byte[] keyState = new byte[5];
    static byte[] buffer;
    static byte[] auxBuffer;
    /**
     * If any of entries 20 to 22 equals 2, runScriptStep reports success without reading the
     * script or changing state.
     */
    static byte[] keyBuffer = new byte[24];

    static int lineSpacing;
    static boolean sceneActive;
    static Unit activeStage;
    static Scene mainScene;
    static int income;
    static int cameraX2;
    static boolean needsRepaint = true;
    static int[] cornerPoints = {22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512,
            27648, 512, 7680};
    static int menuTab;
    static int cursorX;
    static Unit activeObject;
    /**
     * Indices 0 to 6 line up with the seven slot groups in slotFlags. Script cases address the
     * higher indices directly by fixed number.
     */
    static Unit[] actors = new Unit[56];
    static int sceneIndex;
    static Scene overlayScene;
    static Unit focusedUnit;
    static int dirtyFlags;
    static byte[] commandBuffer = new byte[4];
    static int alarmId;
    static int menuRows;
    static int alarmStyle;
    static BitmapFont currentFont;
    static int dialogParam;
    static int characterType;
    static int savedCharacterType;
    static int savedCommandArg = 0;
    static int bossTimer;
    static boolean menuOpen;
    static boolean actionQueued;
    static boolean holdDialog;
    /**
     * Set by bit 2 of an entry's flag byte. It is only consumed by an entry that shows no text,
     * which copies the state and commandArg into the saved fields.
     */
    static boolean commitRequested;
    static int commandArg;
    /**
     * Delay before the next step. It comes from entry byte 13 times 16, or it is a retry delay
     * (32, 80 or 300) set by a case that refuses to run yet.
     */
    static int frameTime;
    static int nextStepDelay;

    /**
     * Offsets of each command's block in collisionMap2, indexed from 1: command 1 reads element 0.
     */
    static short[] readFully;
    /**
     * Script data. Each block starts with an entry count, followed by that many 17-byte entries.
     */
    static byte[] collisionMap2;

    static int accumulator;
    static int lastAccumulator;
    static int dialogMode;
    /**
     * For action type 4, a nonzero argument is replaced by the index of the first of the first 30
     * elements that equals it.
     */
    static int[] actionTimers;
    static int[] slotValues;
    static int gameMode;
    static int[] zoneTable;
    static int lastResult;
    static short[] frameData;
    static long startTime;
    static byte dayFlag;
    /**
     * Element 0 steers states 122 to 125, and element 2 steers states 185 to 187.
     */
    static byte[] flags;

    private static Player[] sounds;

    // Runs one script step: reads the script entries for the given command, applies the first one
    // matching the current state to actors and screens, and dispatches the follow-up action.
    static final boolean runScriptStep(int index, int value) {
        // Without loaded script data no entry can match, so the step is reported as not consumed.
        if (collisionMap2 == null) return false;
        if (index > readFully.length) return false;

        // Any of these key entries equal to 2 makes the step count as handled, without touching
        // the script or characterType.
        for (int k = 20; k <= 22; k++) {
            if (keyBuffer[k] == 2) { return true; }
        }

        // Special redirect: in state 124 with flags[0] cleared, command 1 is served from command
        // 27's block in state 122 instead.
        if (characterType == 124 && index == 1 && flags[0] == 0) {
            characterType = 122;
            index = 27;
        }

        // Cases work on this copy. It is written back only when the method reaches its end, so an
        // early return leaves characterType unchanged.
        int charState = characterType;
        // pos first points at the block's count byte and then moves on to the first entry.
        int pos = readFully[index - 1];
        int entryCount = collisionMap2[pos++];
        boolean consumed = false;
        // Each script entry is 17 bytes long.
        for (int entry = 0; entry < entryCount; entry++) {
            // Entry layout: 0 is the state, 1 the flags, 2 and 3 the text id, 6 the text
            // parameter, 7 the style and dialog type, 8 the icon actor, 9 to 12 the action, 13 and
            // 14 the timings, 15 the mode and 16 the commit argument.
            int entryState = collisionMap2[pos+0] & 0xFF;
            int entryMode  = collisionMap2[pos+15];
            // Only the first matching entry is applied. The break at the end stops the scan; a
            // non-matching entry skips 17 bytes.
            if ((entryState == -1 || entryState == charState || entryState == 0xFF) && entryMode == gameMode) {
                int entryFlags = collisionMap2[pos+1];
                // Flag bits: bit 0 is advance, bit 2 is commit, bits 4 and 5 are alarmMode and bit
                // 7 is hold. For example, a byte of 0x85 gives advance 1, commit set, alarmMode 0
                // and hold 1.
                int advance = entryFlags & 0x01;
                int hold    = (entryFlags >> 7) & 0x01;
                int zone = currentZone();
                // A result of 2 stays in lastResult while the current zone is 1. Any other zone
                // overwrites it.
                if (zone != 1 || lastResult != 2) {
                    lastResult = zone;
                }
                if (((entryFlags >> 2) & 0x01) != 0) { commitRequested = true; commandArg = collisionMap2[pos+16]; }
                int alarmMode = (entryFlags >> 4) & 0x03;
                // The low byte is read unsigned and the high byte signed, so bytes 0x10,0x01 give
                // 272 while 0xFF,0xFF give -1, which means no text.
                int textId    = collisionMap2[pos+2] & 0xFF | collisionMap2[pos+3] << 8;
                int textParam = collisionMap2[pos+6];
                // Byte 7 packs the style in its low 3 bits and the dialog type above them. For
                // example, 0x1A gives style 2 and dialog type 3.
                int style = collisionMap2[pos+7] & 0x07, dialogType = collisionMap2[pos+7] >> 3;
                int iconActor = collisionMap2[pos+8];
                int icon = 0; BitmapFont iconFont = null;
                // A negative icon actor means no font and no icon. An icon is looked up only when
                // a dialog with text will be shown.
                if (iconActor >= 0) {
                    iconFont = actors[iconActor].sprites[0].model;
                    if (dialogType > 0 && textId >= 0) icon = iconForSlot(iconActor);
                }
                // Side effects for the current state. A case that returns false skips the entry's
                // text and action. Cases that set frameTime first make the caller retry after that
                // delay.
                switch (charState) {
        case   0: currentSlot=0; activateUnit(0); actors[0].pendingState=172; actors[0].pendingTarget=null; actors[0].stats[0]=5000; actors[0].stats[2]=0; actors[0].stats[1]=0; actors[11].px=actors[0].px+8192; actors[11].py=actors[0].py+8192; break;
        case   2: openScreen(8,18,19,5,1,1,null,-1); break;
        case   3: commandBuffer[0]=5; break;
        case   4: actors[0].pendingState=124; actors[0].pendingTarget=null; break;
        case   5: actors[0].noMove=true; break;
        case   6: dirtyFlags|=0x0200; break;
        case   8: actors[0].noMove=false; actors[0].pendingState=125; actors[0].pendingTarget=null; break;
        case   9: case 10: actors[0].abilities|=0x20; break;
        case  21: actors[0].setSprite(1,16); break;
        case  22: restoreMenu(); startBlock(5); break;
        case  23:
                    // In states 23 and 24, command 35 runs only once actor 0 is in zone 200. It
                    // then switches to state 25 and clears that actor's cooldown and movement
                    // flag.
                    if (index == 35) {
                        if (!actors[0].isInZone(200)) return false;
                        charState = 25; actors[0].cooldown2 = -1; actors[0].moveDone = false;
                    } else if (advance==1) {
                        if (activeObject!=actors[0]) return true;
                    } else { closeMenu(); }
                    break;
        case  24:
                    if (index == 35) {
                        if (!actors[0].isInZone(200)) return false;
                        charState = 25; actors[0].cooldown2 = -1; actors[0].moveDone = false;
                    }
                    break;
        case  25:
                    if (!actors[0].isInZone(200)) return false;
                    if (index != 35) { actors[0].pendingState=118; actors[0].pendingTarget=null; }
                    actors[0].cooldown2 = -1; actors[0].moveDone = false;
                    break;
        case  26: actors[0].setSprite(1,12); break;
        case  27: actors[0].setSprite(1,-1); break;
        case  28: actors[15].setSprite(0,0); actors[15].setSprite(1,4); actors[15].px=actors[31].px; actors[15].py=actors[31].py; break;
        case  29: if(value!=15)return false; break;
        case  30: focusOnActor(0); actors[11].px+=8192; break;
        case  31: resetTeamUnits(); break;
        case  32: showPanel(133,1,3,48,0,7,true); break;
        // Income scales with the number of active slots. For 3 slots: ((150 << 8) + 128) / 16 =
        // 38528 / 16 = 2408.
        case  33: if(value!=-1){ income=((50*countActiveSlots()<<8)+128)/16; cameraX2=16; }break;
        case  37: if(slotFlags[1]!=3)return false; Unit.enabled=false; restoreMenu(); activeStage=actors[0]; actors[0].pendingState=91; actors[0].pendingTarget=null; break;
        case  38: actors[55].setSprite(0,1); closeMenu(); break;
        case  39: if(!actors[0].isInZone(219))return false; actors[55].setSprite(0,0); actors[1].active=true; slotFlags[15]=(byte)gameMode; startBlock(1);
                  // falls through
        case  40: setCameraFocus(actors[11],0,0); break;
        case  41: currentSlot=1; openScreen(8,18,20,5,1,1,null,-1); break;
        // Waits, retrying every 80, until actor 1 is in state 18 and no block is running. Only
        // then does unit 1 take the stage.
        case  42: Unit.enabled=false; if(actors[1].state!=18||anyBlockRunning()){frameTime=80;return false;} restoreMenu(); activeStage=actors[1]; actors[1].pendingState=58; actors[1].pendingTarget=null; Unit.adjustAffinity(1,0,(byte)51); break;
        case  46: closeMenu(); Unit.enabled=true; break;
        case  48: case 49: if(activeObject!=actors[1]) return true; break;
        case  50: actors[52].setSprite(2,4); break;
        case  54: actors[54].setSprite(2,4); break;
        case  58:
                 // Both slot 0's mode byte (index 1) and slot 1's mode byte (index 15) must equal
                 // gameMode, and neither unit may be busy.
                 if (slotFlags[1]!=gameMode||slotFlags[15]!=gameMode||
                     actors[0].isBusy()||actors[1].isBusy()){frameTime=80;return false;}
                 actors[0].pendingState=68; actors[0].pendingTarget=actors[1];
                 actors[1].target=actors[0]; actors[0].setSprite(1,11);
                 actors[1].setSprite(1,11);
                 Unit.adjustAffinity(1,0,(byte)26);
                 break;
        case  59: actors[0].setSprite(1,16); actors[1].setSprite(1,16); break;
        case  60: case 107:
                  if(activeObject==null||activeObject.type!=0)return false; break;
        case  62: if(!actors[0].isInZone(200))return false; actors[0].pendingState=178; actors[0].pendingTarget=null; break;
        case  63: restoreMenu(); startBlock(4); break;
        case  64: closeMenu(); break;
        case  65: if(activeObject==null||activeObject.type!=1)return false; break;
        case  67: if(!actors[1].isInZone(201))return false; resetTeamUnits(); break;
        case  69: if(tileAtPixel(actors[0].px,actors[0].py)!=0){frameTime=32;return true;}
                  actors[0].stats[0]=1000; actors[0].pendingState=171; actors[0].pendingTarget=null; focusOnActor(0); break;
        // Only present slots whose mode byte is 3 are changed.
        case  72: for(int u=0;u<7;u++) if(slotFlags[u*14]!=0&&slotFlags[u*14+1]==3){ actors[u].setSprite(1,12); actors[u].idleTimer=48; } break;
        case  73: restoreMenu(); focusOnActor(53); actors[52].setSprite(0,6); actors[53].setSprite(0,6); actors[54].setSprite(0,6); break;
        case  74: closeMenu(); break;
        case  75: if(advance==0) alarmId=141; break;
        case  76: {Unit anchor=actors[1];anchor.pendingState=68;anchor.pendingTarget=actors[0];actors[0].pendingTarget=actors[1];
                   anchor.setSprite(1,12);actors[0].setSprite(1,12);break;}
        case  79: if(index==32){
                      // Any menu state other than tab 2 with cursor 1 to 3 refuses the entry
                      // (its one caller passes value 0). Otherwise the entry's text is shown as a
                      // plain screen here and textId is cleared, so it is not shown again below.
                      if(menuTab==2&&(cursorX==1||cursorX==2||cursorX==3)){ openScreen(0,textId,-1,1,-1,1,null,-1); textId=-1; break; }
                      return false;
                  }
                  break;
        case  80: actors[11].px=actors[2].px; actors[11].py=actors[2].py; break;
        case  81: activateUnit(2); actors[17].setSprite(0,0); activeObject=actors[2]; currentSlot=2; actors[currentSlot].stopSecondaries(); actors[currentSlot].pendingState=199; actors[currentSlot].pendingTarget=null; onCommand(8); break;
        case  82: actors[1].pendingTarget=actors[2]; actors[1].pendingState=163; actors[0].pendingTarget=actors[2]; actors[0].pendingState=163; actors[2].pendingTarget=null; actors[2].pendingState=144; break;
        case  84: currentSlot=2; openScreen(8,18,21,5,1,1,null,-1); break;
        case  87:
                 if(value!=0)return false;
                 {
                     // This equals dayFlag: dayFlag 2 gives view 2. State 88 likewise accepts
                     // value -1 or 8 + dayFlag.
                     int view = 1+(dayFlag-1);
                     setView(6,actors[12],view,12,0);
                 }
                 break;
        case  88:
                 if(value!=-1&&value!=9+(dayFlag-1))return false;
                 actors[1].pendingState=187; actors[1].pendingTarget=null;
                 actors[0].pendingState=187; actors[0].pendingTarget=null;
                 actors[2].pendingState=187; actors[2].pendingTarget=null;
                 break;
        case  89: showPanel(161,1,0,48,0,7,true); break;
        case  90: hideDialog(); break;
        case  91:
                 actors[32].setSprite(0,0);
                 actors[32].px=actors[31].px;
                 actors[32].py=actors[31].py; break;
        case  93:
                  if(slotFlags[1]!=gameMode||slotFlags[15]!=gameMode||
                     actors[0].isBusy()||actors[1].isBusy()){frameTime=80;return false;}
                  actors[1].stopSecondaries(); actors[0].stopSecondaries(); actors[2].stopSecondaries();
                  activeStage=actors[2]; startBlock(0);
                  break;
        case  94: {
                  Unit em=actors[0x20]; em.restoreSpriteTimer(-1); em.target=null;
                  actors[2].pendingState=35; actors[2].pendingTarget=null;
                  // Sets the affinity of every ordered pair of units 0 to 2 to 127, skipping
                  // self-pairs.
                  for(int u=0;u<=2;u++){for(int w=0;w<=2;w++){if(w!=u)Unit.setAffinity(u,w,(byte)127);}actors[u].setSprite(1,12);actors[u].idleTimer=48;}
                  activeStage=null; break; }
        case  96: Unit.enabled=false; actors[0].pendingState=49; actors[0].pendingTarget=null; actors[1].pendingState=51; actors[1].pendingTarget=null; showPanel(165,1,2,75,0,7,true); break;
        case  98: activateUnit(3); actors[3].pendingState=44; actors[3].pendingTarget=null; actors[2].pendingTarget=actors[3]; actors[2].pendingState=163; break;
        case 100: actors[18].setSprite(0,0); selectObject(18); break;
        case 102: currentSlot=3; openScreen(8,18,22,5,1,1,null,-1); break;
        case 104: if(slotFlags[1]!=gameMode||slotFlags[43]!=gameMode){frameTime=300;return false;}
                  actors[3].adjustStat(0,-3000); activeStage=actors[3]; startBlock(1); break;
        case 105:
                  actors[3].adjustStat(0,-3000); actors[3].pendingState=53; actors[3].pendingTarget=null; actors[0].pendingState=54; actors[0].pendingTarget=null;
                  playSound(1,6,1,100,0); break;
        case 106: activeStage=null; clearActiveUnit(); break;
        case 108:
                  if(activeObject==null||activeObject.type!=0)return false; setClock(1); break;
        // Value -1 skips the slot check but suppresses the entry's text. Otherwise slot 0's mode
        // byte must be 1.
        case 109: if(value!=-1){ if(slotFlags[1]!=1)return false; } else { textId=-1; }
                  for(int u=0;u<7;u++){
                      if(u!=0&&actors[u]!=null&&slotFlags[u*14]!=0){
                          // A unit not yet in the current mode is moved into it and given state
                          // 111. A unit already in the mode gets state 35.
                          if(slotFlags[u*14+1]!=gameMode){ slotFlags[u*14+1]=(byte)gameMode; actors[u].pendingState=111; actors[u].pendingTarget=null; }
                          else { actors[u].pendingState=35; actors[u].pendingTarget=null; }
                      }
                  }
                  Unit.adjustAffinity(3,0,(byte)51); break;
        case 111:
                  if(activeObject==null||activeObject.type!=3)return false; break;
        case 112:
                  if(value!=-1&&(activeObject==null||activeObject.type!=3))return false; break;
        case 113:
                  if(actors[0].state!=135){textId=-1;break;}
                  actors[0].setState(132); actors[0].pendingTarget=null; break;
        case 117:
                  actors[1].adjustStat(0,-3000); actors[3].pendingState=83; actors[3].pendingTarget=null; break;
        case 118: for(int u=0;u<7;u++) if(actors[u]!=null&&slotFlags[u*14]!=0) actors[u].setSprite(1,-1);
                  Unit.enabled=true; break;
        case 121: showPanel(181,1,4,82,0,7,true); break;
        case 123: flags[0]=0; break;
        // With flags[0] set, the entry's text is replaced by text 185, shown as a plain screen
        // without an icon font.
        case 124: if(flags[0]==1){ dialogType=0; textId=185; iconFont=null; } break;
        case 125: if(flags[0]==1){ alarmMode=2; textId=-1; } break;
        case 127: if(index==32&&(menuTab!=1||cursorX!=0)) return false; slotFlags[56]=1; break;
        case 128: activateUnit(4); activeObject=actors[4]; currentSlot=4; actors[4].stopSecondaries(); actors[4].pendingState=199; actors[4].pendingTarget=null; actors[19].setSprite(0,1); actors[19].setSprite(1,0); onCommand(8); break;
        case 129:
                  actors[4].pendingState=160; actors[4].pendingTarget=null; break;
        case 130: currentSlot=4; openScreen(8,18,23,5,1,1,null,-1); break;
        case 135:
                  if(countUnits(1)==0)return false; bossTimer=3;break;
        case 138: showPanel(190,1,0,48,0,7,true); break;
        case 139: hideDialog(); break;
        case 140: actors[24].setSprite(0,7); break;
        case 147: actors[4].setSprite(1,11); break;
        case 149: if(stageIndex<2)return false; break;
        case 151: showPanel(194,1,2,75,0,7,true); break;
        case 152: case 170: alarmId=textId; menuRows=-1; textId=-1; break;
        case 153: openScreen(0,195,-1,1,-1,1,null,-1); break;
        case 154: if(menuTab!=1||cursorX!=1)return false; slotFlags[70]=1; break;
        case 155: activateUnit(5); activeObject=actors[5]; currentSlot=5; actors[currentSlot].stopSecondaries(); actors[currentSlot].pendingState=199; actors[currentSlot].pendingTarget=null; onCommand(8); break;
        case 156: for(int u=0;u<=4;u++){ actors[u].pendingTarget=actors[5]; actors[u].pendingState=163; }
                  actors[5].pendingState=160; actors[5].pendingTarget=null; break;
        case 157: currentSlot=5; openScreen(8,18,24,5,1,1,null,-1); break;
        case 158: Unit.enabled=false; break;
        case 159: if(slotFlags[71]!=gameMode||actors[5].isBusy()){frameTime=300;return false;} restoreMenu(); activeStage=actors[5]; actors[5].pendingState=81; actors[5].pendingTarget=null; actors[31].setSpriteTimer(0,10); break;
        case 160: closeMenu(); activeStage=null; actors[31].restoreSpriteTimer(0); break;
        case 161: actors[10].px=actors[31].px; actors[10].py=actors[31].py; actors[10].setSprite(0,0); break;
        case 162: actors[3].resetMotion(); actors[3].pendingState=5; actors[3].pendingTarget=null; Unit.resetAffinity(0,actors[3].type); break;
        case 164: Unit.enabled=false; activeStage=actors[3]; restoreMenu(); break;
        case 165: actors[2].abilities&=~0x80; activeStage=actors[2]; actors[2].pendingState=13; actors[2].pendingTarget=null; actors[2].resetMotion(); break;
        case 167: activeStage=null; closeMenu(); actors[3].setSprite(1,11); actors[2].setSprite(1,11); Unit.enabled=true;
                  Unit.setAffinity(2,3,(byte)51); actors[2].adjustStat(0,2000); actors[3].adjustStat(0,2000); break;
        case 169: showPanel(208,1,2,75,0,7,true); break;
        case 171:
                  // Each present unit in the current mode gets its own pending state. Unit 2 also
                  // drops actor 32's target if it points at unit 2.
                  for(int u=0;u<7;u++) if(slotFlags[u*14]!=0&&slotFlags[u*14+1]==gameMode){ if(u==0)actors[u].pendingState=93; else if(u==3)actors[u].pendingState=92; else if(u==2){ Unit em=actors[0x20]; if(em!=null&&em.target==actors[u]) em.target=null; actors[u].pendingState=96; } else if(u==4)actors[u].pendingState=98; else actors[u].pendingState=95; actors[u].pendingTarget=null; } break;
        case 173: actors[33].setSprite(0,0); selectObject(33); break;
        case 174: if(value!=33) textId=-1;
                  for(int u=0;u<7;u++){
                      if(slotFlags[u*14]!=0&&slotFlags[u*14+1]==gameMode&&actors[u].state!=199){
                          Unit em;
                          if(u==2&&(em=actors[0x20])!=null&&em.target==actors[u]) em.target=null;
                          int st=actors[u].state;
                          // Units already in one of these states keep them, and all qualifying
                          // units lose their pending target. State 175 also spares state 79, and
                          // it does nothing when the entry's advance bit is set.
                          if(st!=76&&st!=77&&st!=80&&st!=78&&st!=75) actors[u].pendingState=76;
                          actors[u].pendingTarget=null;
                      }
                  }
                  break;
        case 175: if(advance!=1){
                      for(int u=0;u<7;u++){
                          if(slotFlags[u*14]!=0&&slotFlags[u*14+1]==gameMode){
                              Unit em;
                              if(u==2&&(em=actors[0x20])!=null&&em.target==actors[u]) em.target=null;
                              if(actors[u].state!=199){
                                  int st=actors[u].state;
                                  if(st!=76&&st!=77&&st!=80&&st!=78&&st!=75&&st!=79) actors[u].pendingState=76;
                                  actors[u].pendingTarget=null;
                              }
                          }
                      }
                  }
                  break;
        case 176: for(int u=0;u<7;u++) for(int w=u+1;w<7;w++) Unit.setAffinity(u,w,(byte)127); break;
        case 177: for(int u=0;u<7;u++) if(slotFlags[u*14]!=0&&slotFlags[u*14+1]==gameMode) actors[u].stopSecondaries(); break;
        // Unlike the other waiting cases, this one returns true while slots 4 and 5 are not yet in
        // the current mode.
        case 180: if(slotFlags[71]!=gameMode||slotFlags[57]!=gameMode){frameTime=80;return true;}
                  restoreMenu(); startBlock(6); activeStage=actors[4]; break;
        case 181: actors[4].adjustStat(0,2000); actors[5].adjustStat(0,2000); closeMenu(); break;
        case 182: showPanel(218,1,1,53,0,7,true); break;
        case 185: flags[2]=0; break;
        // Bumps characterType and reruns command 14 with value 0. Returning false then keeps the
        // outer call from overwriting the state the nested call wrote.
        case 186: if(flags[2]!=2){ characterType++; runScriptStep(14,0); return false; } break;
        case 187: if(flags[2]!=2){
                      openScreen(0,224,-1,0,960,style,iconFont,icon);
                      // Jumps straight to state 184, saves it as the committed state and raises
                      // alarm 219.
                      characterType=184; savedCharacterType=characterType; alarmId=219; menuRows=-1;
                      return false;
                  }
                  break;
        default:
                    break;
                }
                // alarmMode 2 cancels any alarm.
                if (alarmMode == 2) { menuRows = 0; alarmId = -1; }
                if (dialogType > 0 && textId >= 0) {
                    dialogParam = textParam;
                    dialogMode = 1;
                    // Dialog types map to ids 227 upward: type 1 gives 227 and type 3 gives 229.
                    int dialogId = 227 + (dialogType - 1);
                    // With text shown, the advance bit only queues the action instead of bumping
                    // the state.
                    if (advance == 1) actionQueued = true;
                    if (hold == 1) holdDialog = true;
                    startDialog(dialogId, textId, style, iconFont, icon);
                } else if (textId >= 0) {
                    if (advance == 1) actionQueued = true;
                    if (hold == 1) holdDialog = true;
                    openScreen(0, textId, -1, 0, textParam, style, iconFont, icon);
                    // alarmMode 1 keeps this text as the alarm, with menuRows set to 320 and the
                    // entry's style.
                    if (alarmMode == 1) { alarmId = textId; menuRows = 320; alarmStyle = style; }
                } else {
                    // With no text, the advance bit moves the state on at once. A pending commit
                    // is saved only here, so it survives through entries that show text.
                    if (advance == 1) charState++;
                    if (commitRequested) {
                        savedCharacterType = charState;
                        savedCommandArg = commandArg;
                        commitRequested = false;
                        commandArg = -1;
                    }
                }
                int actionType = collisionMap2[pos+9], actionActor = collisionMap2[pos+10];
                // Action type 6 takes the actor byte as its argument and has no target.
                Unit actionTarget = null; if (actionActor >= 0 && actionType != 6) actionTarget = actors[actionActor];
                int actionArg = collisionMap2[pos+11] & 0xFF;
                // An argument byte of 0xFF stands for the caller's value.
                if (actionArg == 0xFF) actionArg = value;
                else if (actionArg > 0 && actionType == 4) { for (int k=0; k<30; k++) if (actionTimers[k]==actionArg){actionArg=k; break;} }
                int actionArg2 = collisionMap2[pos+12] & 0xFF;
                if (actionArg2 == 0xFF) actionArg2 = value;
                if (actionType != 0) {
                    // Type 0 performs no action, and type 5 clears the focus instead of setting a
                    // view.
                    if (actionType == 5) clearFocus();
                    else {
                        if (actionType == 6) actionArg = actionActor;
                        setView(actionType,actionTarget,actionArg,actionArg2,0);
                        // A queued action restarts the accumulator and keeps its previous total in
                        // lastAccumulator.
                        if (actionQueued) { lastAccumulator = accumulator; accumulator = 0; }
                    }
                }
                // Timings are stored divided by 16: a byte of 5 gives 80. A byte of -1 gives the
                // minimal delay of 1.
                if      (collisionMap2[pos+13] == -1) frameTime = 1;
                else              frameTime = collisionMap2[pos+13] << 4;
                nextStepDelay = collisionMap2[pos+14] << 4;
                consumed = true; break;
            } else { pos += 17; }
        }
        // Commits any state change made by a case or by the advance bit, or leaves the state as it
        // was when no entry matched.
        characterType = charState;
        return consumed;
    }
}
