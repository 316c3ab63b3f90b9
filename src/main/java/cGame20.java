public class cGame20
{
  static final void setState(int actor, int state)
  {
    // Entering a state also zeroes slot 19.
    cGame.actorData[actor][0] = state;
    cGame.actorData[actor][19] = 0;
  }
  
  static final void drawScrollingBackground(int actor)
  {
    // The remainder keeps the sign of the dividend, so offset lies in -131..0 and two 132-wide
    // copies cover the screen. For example, x 140 gives tiles at -8 and 124.
    int offset = -cGame.actorData[actor][7] % 132;
    cGame.screen.drawImage(cGame.backgroundImage, offset, 10, 0);
    cGame.screen.drawImage(cGame.backgroundImage, offset + 132, 10, 0);
    
    // The start marker follows the world origin and stops being drawn once x reaches 128.
    if ((offset = -cGame.actorData[actor][7]) > -128) {
      cGame.sprites[17].paintFrame(cGame.screen, 4, 29 + offset, 10, 0, 0, 0);
    }
  }
  
  /**
   * Builds 32 segments of [frame, length, unused here, start]. The add calls thread a running
   * index from 0.
   */
  static final void buildScrollTable() { cGame.segments = new int[32][4];
    switch (cGame.scene[0][1])
    {
    case 0: 
      cGame23.resetEntry(cGame22.addBlock(cGame22.addGatePair(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addBlock(cGame22.addHurdle(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(0)))))))))))))))))))))))))));break;case 1: 
      cGame23.resetEntry(cGame22.addBlock(cGame22.addHurdle(cGame22.addHurdle(cGame22.addBlock(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addHurdle(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(0)))))))))))))))))))))))))));break;case 2: 
      cGame23.resetEntry(cGame22.addBlock(cGame22.addHurdle(cGame22.addHurdle(cGame22.addBlock(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addHurdle(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addBlock(cGame22.addWall(cGame22.addWall(cGame22.addBlock(cGame22.addGatePair(cGame22.addHurdle(cGame22.addBlock(cGame22.addWall(0)))))))))))))))))))))))))));break;
    }
    
    // each segment starts where the previous one ends
    cGame.segments[0][3] = 200;
    for (int seg = 1; seg < cGame.segments.length; seg++)
    {
      cGame.segments[seg][3] = (cGame.segments[(seg - 1)][3] + cGame.segments[(seg - 1)][1]);
    }
    
    cGame.totalLength = (cGame.segments[(cGame.segments.length - 1)][3] + cGame.segments[(cGame.segments.length - 1)][1]); }
  
  static final void drawScrollItems(int actor, int px, int py)
  {
    int offset = -cGame.actorData[actor][7] + px;
    for (int seg = 0; seg < cGame.segments.length; seg++) {
      // Segments are sorted by start, so once one begins right of 128 none later can be visible.
      if (cGame.segments[seg][3] + offset > 128)
      {
        return;
      }
      // Frame 255 is never drawn. Frame 254 draws frame 6 twelve pixels higher and ends the pass.
      if ((cGame.segments[seg][3] + cGame.segments[seg][1] + offset >= 0) && (cGame.segments[seg][0] != 255))
      {
        if (cGame.segments[seg][0] == 254)
        {
          cGame.sprites[17].paintFrame(cGame.screen, 6, cGame.segments[seg][3] + offset, py - 12, 0);
          return;
        }
        else
        {
          cGame.sprites[17].paintFrame(cGame.screen, cGame.segments[seg][0], cGame.segments[seg][3] + offset, py, 0, 0, 0);
        }
        
      }
    }
  }
  
  static final void updateSegment(int actor) {
    int index;
    // Slot 15 is the current segment and slot 11 the next. Passing the current segment's end
    // records it in slot 16.
    if (((index = cGame.actorData[actor][15]) >= 0) && (index < cGame.segments.length) && (cGame.actorData[actor][7] > cGame.segments[index][3] + cGame.segments[index][1]))
    {
      cGame.actorData[actor][16] = index;
      cGame.actorData[actor][15] = -1;
    }
    
    if (((index = cGame.actorData[actor][11]) >= 0) && (index < cGame.segments.length) && (cGame.actorData[actor][7] >= cGame.segments[index][3]))
    {
      cGame.actorData[actor][15] = index;
      // After the last segment, slot 11 becomes -1 so no further segment is entered.
      if (index + 1 >= cGame.segments.length)
      {
        cGame.actorData[actor][11] = -1;
        return;
      }
      cGame.actorData[actor][11] = (index + 1);
    }
  }
  
  static final void drawActor(int actor)
  {
    // The actor is pinned at screen column 44. Slots 22 and 23 offset the sprite anchor, and
    // coordinates are shifted into the sprite's 8-bit fixed point.
    cGame.actorSprites[actor].x = (44 - cGame.actorData[actor][22] << 8);
    cGame.actorSprites[actor].y = (cGame.actorData[actor][8] - cGame.actorData[actor][23] << 8);
    cGame.actorSprites[actor].paint(cGame.screen);
    if (!cGame.skipAdvance)
      cGame.actorSprites[actor].advance();
  }
  
  static final void updateRelativePosition(int actor, int leader)
  {
    int leaderX = cGame.actorData[leader][7] + cGame.actorData[leader][9];
    int shiftDiff = cGame.actorData[leader][9] - cGame.actorData[actor][9];
    int distance = cGame.actorData[leader][7] - cGame.actorData[actor][7];
    // Near the start the leader is drawn at its own world x. Otherwise it is drawn at its distance
    // from the pinned actor at column 44.
    if (leaderX < 44 + shiftDiff)
    {
      cGame.actorSprites[leader].x = (leaderX - cGame.actorData[leader][22] << 8);
    }
    else if ((44 + distance + shiftDiff >= 0) || (44 + distance + shiftDiff < 128))
    {
      cGame.actorSprites[leader].x = (44 + distance + shiftDiff - cGame.actorData[leader][22] << 8);
    }
    
    cGame.actorSprites[leader].y = (cGame.actorData[leader][8] - cGame.actorData[leader][23] << 8);
    cGame.actorSprites[leader].paint(cGame.screen);
    if (!cGame.skipAdvance) {
      cGame.actorSprites[leader].advance();
    }
  }
  
  static final void updateState(int actor) {
    switch (cGame.actorData[actor][0])
    {
    case 200: 
    case 400: 
    case 500: 
    case 600: 
    case 700: 
    case 1200: 
      break;
    
    case 100:  if (cGame21.isInRange(actor, 15, 0))
      {
        setState(actor, 200);
        return;
      }if (cGame21.isInRange(actor, 16, 0))
      {
        setState(actor, 700); }
      break;
    
    case 800: 
      cGame.actorData[actor][12] = cGame.actorData[actor][7];
      cGame.actorSprites[actor].setAnimation(41);
      setState(actor, 1200);
      break;
    
    case 300: 
      if (cGame21.isNearGate(actor))
      {
        // At a gate the next segment's frame picks the state: 16 gives 500, 15 gives 600, and any
        // other gives 400.
        if (cGame.segments[cGame.actorData[actor][11]][0] == 16) {
          setState(actor, 500);
        } else if (cGame.segments[cGame.actorData[actor][11]][0] == 15) {
          setState(actor, 600);
        }
        else setState(actor, 400); } else {
        // Away from a gate, slot 14 builds up by the tick step and is capped at 100.
        if ((cGame.actorData[actor][14] += cGame21.getTickStep()) > 100)
        {
          cGame.actorData[actor][14] = 100;
        } else { return;
        }
      }
      break;
    }
  }
}
