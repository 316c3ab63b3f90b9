/**
 * Runs a side-scrolling obstacle course for fighters whose per-fighter values live in rows of
 * cGame.fighterData: column 0 is the state and column 7 the distance travelled. buildScrollTable
 * fills cGame.objectTable with segments (frame in column 0, length in 1, start in 3) and sets
 * progressMax to the course end. drawScrollingBackground and drawScrollItems draw the course
 * offset by a fighter's distance, and updateSegment tracks which segments that fighter has reached
 * or passed. drawActor and updateRelativePosition paint sprites in 1/256 pixel units, and
 * updateState moves fighters between numbered states.
 */
public class cGame20
{
  /**
   * Column 19 restarts at 0 on every state change.
   */
  static final void setState(int actor, int state)
  {
    cGame.fighterData[actor][0] = state;
    cGame.fighterData[actor][19] = 0;
  }
  
  static final void drawScrollingBackground(int actor)
  {
    // The 132-pixel-wide buffer is drawn twice side by side. At distance 300 the offset is -300 %
    // 132 = -36, giving copies at -36 and 96.
    int offset = -cGame.fighterData[actor][7] % 132;
    cGame.graphics.drawImage(cGame.bufferImage, offset, 10, 0);
    cGame.graphics.drawImage(cGame.bufferImage, offset + 132, 10, 0);
    
    // Frame 4 of sheet 17 is drawn at 29 minus the distance, but only while the distance is under
    // 128.
    if ((offset = -cGame.fighterData[actor][7]) > -128) {
      cGame.sheets[17].drawFrame(cGame.graphics, 4, 29 + offset, 10, 0, 0, 0);
    }
  }
  
  /**
   * Picks a segment chain from slotInfo[0][1]. Each add call receives the value returned by the
   * call nested inside it, starting from 0, and resetEntry gets the final value. Values other than
   * 0, 1 and 2 leave the segment columns zero.
   */
  static final void buildScrollTable() { cGame.objectTable = new int[32][4];
    switch (cGame.slotInfo[0][1])
    {
    case 0: 
      cGame23.resetEntry(cGame22.addBlock(cGame22.addGatePair(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addBlock(cGame22.addHurdle(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(0)))))))))))))))))))))))))));break;case 1: 
      cGame23.resetEntry(cGame22.addBlock(cGame22.addHurdle(cGame22.addHurdle(cGame22.addBlock(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addHurdle(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(0)))))))))))))))))))))))))));break;case 2: 
      cGame23.resetEntry(cGame22.addBlock(cGame22.addHurdle(cGame22.addHurdle(cGame22.addBlock(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addHurdle(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(0)))))))))))))))))))))))))));break;
    }
    
    // each segment starts where the previous one ends
    cGame.objectTable[0][3] = 200;
    // Starts add up from 200: with lengths 40 and 60, segments 0, 1 and 2 start at 200, 240 and
    // 300.
    for (int seg = 1; seg < cGame.objectTable.length; seg++)
    {
      cGame.objectTable[seg][3] = (cGame.objectTable[(seg - 1)][3] + cGame.objectTable[(seg - 1)][1]);
    }
    
    // progressMax is the end of the last segment, which equals 200 plus the sum of all segment
    // lengths.
    cGame.progressMax = (cGame.objectTable[(cGame.objectTable.length - 1)][3] + cGame.objectTable[(cGame.objectTable.length - 1)][1]); }
  
  static final void drawScrollItems(int actor, int px, int py)
  {
    // A segment's screen x is its start minus the fighter's distance plus px.
    int offset = -cGame.fighterData[actor][7] + px;
    for (int seg = 0; seg < cGame.objectTable.length; seg++) {
      // Segments are in ascending start order, so drawing stops at the first one whose start lies
      // beyond x 128.
      if (cGame.objectTable[seg][3] + offset > 128)
      {
        return;
      }
      // Segments that end left of the screen are not drawn, and neither are those with frame 255.
      if ((cGame.objectTable[seg][3] + cGame.objectTable[seg][1] + offset >= 0) && (cGame.objectTable[seg][0] != 255))
      {
        // Frame value 254 draws frame 6, 12 pixels higher, and ends the drawing.
        if (cGame.objectTable[seg][0] == 254)
        {
          cGame.sheets[17].drawFrame(cGame.graphics, 6, cGame.objectTable[seg][3] + offset, py - 12, 0, 0, 0);
          return;
        }
        else
        {
          cGame.sheets[17].drawFrame(cGame.graphics, cGame.objectTable[seg][0], cGame.objectTable[seg][3] + offset, py, 0, 0, 0);
        }
        
      }
    }
  }
  
  static final void updateSegment(int actor) {
    int index;
    // Column 15 holds the segment being crossed. Once the distance goes past its end, the index
    // moves to column 16 and column 15 becomes -1.
    if (((index = cGame.fighterData[actor][15]) >= 0) && (index < cGame.objectTable.length) && (cGame.fighterData[actor][7] > cGame.objectTable[index][3] + cGame.objectTable[index][1]))
    {
      cGame.fighterData[actor][16] = index;
      cGame.fighterData[actor][15] = -1;
    }
    
    // Column 11 holds the next segment. When the distance reaches its start, it becomes the
    // current segment and column 11 moves on, or turns -1 after the last segment.
    if (((index = cGame.fighterData[actor][11]) >= 0) && (index < cGame.objectTable.length) && (cGame.fighterData[actor][7] >= cGame.objectTable[index][3]))
    {
      cGame.fighterData[actor][15] = index;
      if (index + 1 >= cGame.objectTable.length)
      {
        cGame.fighterData[actor][11] = -1;
        return;
      }
      cGame.fighterData[actor][11] = (index + 1);
    }
  }
  
  static final void drawActor(int actor)
  {
    // The fighter stays at screen x 44 minus its column-22 offset. Its y is column 8 minus column
    // 23, and both are scaled to 1/256 units.
    cGame.sprites[actor].x = (44 - cGame.fighterData[actor][22] << 8);
    cGame.sprites[actor].y = (cGame.fighterData[actor][8] - cGame.fighterData[actor][23] << 8);
    cGame.sprites[actor].paint(cGame.graphics);
    if (!cGame.skipAdvance)
      cGame.sprites[actor].advance();
  }
  
  static final void updateRelativePosition(int actor, int leader)
  {
    // Column 9 acts as a horizontal shift that is added to the distance.
    int leaderX = cGame.fighterData[leader][7] + cGame.fighterData[leader][9];
    int shiftDiff = cGame.fighterData[leader][9] - cGame.fighterData[actor][9];
    int distance = cGame.fighterData[leader][7] - cGame.fighterData[actor][7];
    // While the leader is still near the start, it is drawn at its own course position. After that
    // it is drawn at 44 plus its lead over the actor; for example, a lead of 20 with equal shifts
    // puts it at 64 before the column-22 offset.
    if (leaderX < 44 + shiftDiff)
    {
      cGame.sprites[leader].x = (leaderX - cGame.fighterData[leader][22] << 8);
    }
    else if ((44 + distance + shiftDiff >= 0) || (44 + distance + shiftDiff < 128))
    {
      cGame.sprites[leader].x = (44 + distance + shiftDiff - cGame.fighterData[leader][22] << 8);
    }
    
    cGame.sprites[leader].y = (cGame.fighterData[leader][8] - cGame.fighterData[leader][23] << 8);
    cGame.sprites[leader].paint(cGame.graphics);
    if (!cGame.skipAdvance) {
      cGame.sprites[leader].advance();
    }
  }
  
  static final void updateState(int actor) {
    // States 200, 400, 500, 600, 700 and 1200 do nothing here.
    switch (cGame.fighterData[actor][0])
    {
    case 200: 
    case 400: 
    case 500: 
    case 600: 
    case 700: 
    case 1200: 
      break;
    
    // isInRange with 15 is checked before 16, so state 200 wins when both hold.
    case 100:  if (cGame21.isInRange(actor, 15, 0))
      {
        setState(actor, 200);
        return;
      }if (cGame21.isInRange(actor, 16, 0))
      {
        setState(actor, 700); }
      break;
    
    case 800: 
      // The current distance is saved in column 12 before the switch to animation 41.
      cGame.fighterData[actor][12] = cGame.fighterData[actor][7];
      cGame.sprites[actor].setAnimation(41);
      setState(actor, 1200);
      break;
    
    case 300: 
      if (cGame21.isNearGate(actor))
      {
        // At a gate, the next segment's frame picks the new state: 16 gives 500, 15 gives 600, and
        // any other value gives 400.
        if (cGame.objectTable[cGame.fighterData[actor][11]][0] == 16) {
          setState(actor, 500);
        } else if (cGame.objectTable[cGame.fighterData[actor][11]][0] == 15) {
          setState(actor, 600);
        }
        else setState(actor, 400); } else {
        // Otherwise column 14 grows by the tick step and is capped at 100, and the state stays
        // 300.
        if ((cGame.fighterData[actor][14] += cGame21.getTickStep()) > 100)
        {
          cGame.fighterData[actor][14] = 100;
        } else { return;
        }
      }
      break;
    }
  }
}
