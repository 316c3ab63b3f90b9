/**
 * Holds per-frame race and actor logic that works only through the shared cGame tables. In
 * fighterData, rows are actors and columns hold the state (0), stats (1–4), x and y (7, 8), linked
 * objectTable indexes (11, 15), a 0–100 gauge (14) and a type (18). startLevel prepares a race
 * between actors 1 and 2, with actor 2 driven by key 16. It calls initActors, sets stage 110 and
 * picks lane height and opponent pace from the difficulty. updateFrame applies input through
 * updateState and then hands timing, phases and gate lights to cGame22, while drawScene paints the
 * scrolled track, actors, gates and any popup. updateActor, the range checks and showHint form a
 * separate state machine keyed on objectTable entry types.
 */
public class cGame21
{
    
    static final void updateActor(int g)
    {
        // actors far ahead of actor 0 fall back to minimal stats
        if (cGame.fighterData[g][7] > cGame.fighterData[0][7] + 128)
        {
            cGame.fighterData[g][2] = 1;
            cGame.fighterData[g][3] = 1;
            cGame.fighterData[g][4] = 1;
        }
        else
        {
            // Otherwise the stats come from the fighterInfo row for the actor's type in column 18;
            // type 4 fills column 4 from fighterInfo column 6 instead of column 5.
            cGame.fighterData[g][2] = cGame.fighterInfo[cGame.fighterData[g][18]][3];
            cGame.fighterData[g][3] = cGame.fighterInfo[cGame.fighterData[g][18]][4];
            if (cGame.fighterData[g][18] == 4)
                cGame.fighterData[g][4] = cGame.fighterInfo[cGame.fighterData[g][18]][6];
            else
                cGame.fighterData[g][4] = cGame.fighterInfo[cGame.fighterData[g][18]][5];
        }
        
        switch(cGame.fighterData[g][0])
        {
            case 100:
                // With margin 20, isInRange accepts only a 5-pixel window: for an object at 200, x
                // from 175 through 179.
                if (isInRange(g,15,20))
                {
                    cGame20.setState(g,200);
                    return;
                }
                if (isInRange(g,16,20))
                {
                    cGame20.setState(g,700);
                    return;
                }
            break;
            case 300:
                if (isNearGate(g))
                {
                    // The next state depends on the type of the object in column 11: 16 leads to
                    // 500, 15 leads to 600 and any other type leads to 400.
                    if (cGame.objectTable[cGame.fighterData[g][11]][0] == 16)
                    {
                        cGame20.setState(g,500);
                        return;
                    }
                    else if (cGame.objectTable[cGame.fighterData[g][11]][0] == 15)
                    {
                        cGame20.setState(g,600);
                        return;
                    }
                    cGame20.setState(g,400);
                    return;
                }
                // Away from a gate, the gauge grows by 25 per call and is capped at 100, so it is
                // full after four calls from zero.
                cGame.fighterData[g][14]+= getTickStep();
                if (cGame.fighterData[g][14] > 100)
                    cGame.fighterData[g][14] = 100;
            break;
            case 800:
                if (cGame.fighterData[g][14] > cGame.fighterData[g][12])
                {
                    cGame.fighterData[g][12] = cGame.fighterData[g][7];
                    cGame.sprites[g].setAnimation(41);
                    cGame20.setState(g,1200);
                }
            break;
        }
    }
    
    static final void showMessage()
    {
        // The time shown is zero unless gameTime has reached 300 and the intro flag is still
        // clear; in that case actor 0's column 17 is formatted.
        String s = cGame24.formatTime(0,0);
        if (cGame.gameTime >= 300 && !cGame.hasSeenIntro)
            s = cGame24.formatTime(cGame.fighterData[0][17],0);
        cGame24.drawTitleBar(s);
    }
    
    static final void showDistance()
    {
        // The bar compares the x positions of actor 0 and actor 1.
        cGame24.drawProgressBar(cGame.fighterData[0][7],cGame.fighterData[1][7]);
    }
    
    static final void drawIcon()
    {
        if (cGame.popupImage != null)
        {
            // A 75-by-16 panel at (25,32) sits behind the popup, which is drawn at (64,40) with
            // font color index 0.
            cGame15.drawPanel(25,32,75,16,16777215);
            cGame.font.colorIndex = 0;
            cGame.font.drawText(cGame.graphics,cGame.popupImage,64,40,3);
        }
    }
    
    static final void updatePosition(int type)
    {
        // Each axis moves by the change in the sprite's frame offset since the last call, and then
        // the new offset is stored. For example, a stored x offset of 3 and a current one of 7
        // move the actor 4 to the right.
        cGame.fighterData[type][7]+= cGame.sprites[type].getFrameId(false) - cGame.fighterData[type][22];
        cGame.fighterData[type][8]+= cGame.sprites[type].getFrameId(true) - cGame.fighterData[type][23];
        cGame.fighterData[type][22] = cGame.sprites[type].getFrameId(false);
        cGame.fighterData[type][23] = cGame.sprites[type].getFrameId(true);
    }
    
    static final void resetOffsets(int a1)
    {
        // These must be zeroed when a new animation starts. Otherwise the first updatePosition
        // subtracts the previous animation's last offset.
        cGame.fighterData[a1][22] = 0;
        cGame.fighterData[a1][23] = 0;
    }
    
    static final int getMoveRange(int w)
    {
        // Type 4 reaches three times column 4 and the others reach twice column 4; with column 4 =
        // 6 that is 18 or 12.
        if (cGame.fighterData[w][18] == 4)
            return cGame.fighterData[w][4] * 3;
        return cGame.fighterData[w][4] << 1;
    }
    
    static final int getHeight(int g)
    {
        return cGame.fighterData[g][4];
    }
    
    static final int getWidth(int g)
    {
        return cGame.fighterData[g][3];
    }
    
    static final int getTickStep()
    {
        return 25;
    }
    
    static final int getDifficultyOffset()
    {
        return 4 + cGame.slotInfo[0][1];
    }
    
    static final int getLowerBound(int a)
    {
        // Together with getUpperBound this gives a window centred on 50 that narrows as column 2
        // falls. Column 2 = 3 gives 20 to 80, 1 gives 40 to 60, and 5 gives 0 to 100.
        return (5 - cGame.fighterData[a][2]) * 10;
    }
    
    static final int getUpperBound(int i)
    {
        return 100 - (5 - cGame.fighterData[i][2]) * 10;
    }
    
    static final void spawnEffect(int a)
    {
        // The effect sprite is built from sheet 9 with the value 44 and the actor's y from column
        // 8, and starts at animation 0.
        cGame.effects[a] = new Sprite(cGame.sheets[9],44,cGame.fighterData[a][8]);
        cGame.effects[a].setAnimation(0);
    }
    
    static final void clearEffect(int a2)
    {
        cGame.effects[a2] = null;
    }
    
    static final void drawEffect(int a4)
    {
        // The effect is painted on every call but advanced only while stageReady is false, so
        // otherwise it holds its frame.
        if (cGame.effects[a4] != null)
        {
            cGame.effects[a4].paint(cGame.graphics);
            if (cGame.stageReady != true)
                cGame.effects[a4].advance();
        }
    }
    
    static final void drawGauge(int e)
    {
        if (cGame.fighterData[e][0] == 800)
        {
            // Scales the 0–100 gauge to 0–40, so 75 gives 30. Sprite coordinates are 8.8 fixed
            // point, hence the shift by 8 before the meter is placed 20 left of and 30 above the
            // sprite.
            int g = cGame.fighterData[e][14] * 40 / 100;
            cGame24.drawMeter((cGame.sprites[e].x >> 8)-20,(cGame.sprites[e].y >> 8)-30,g,getLowerBound(e));
        }
    }
    
    static final boolean canTrigger(int c)
    {
        // Returns true only once the actor's x reaches the linked object's column 3. With no link
        // (-1), or with types 14, 0xFF and 0xFE, it never triggers.
        if (cGame.fighterData[c][11] == -1)
            return false;
        if (cGame.objectTable[cGame.fighterData[c][11]][0] != 14 && cGame.objectTable[cGame.fighterData[c][11]][0] != 0xFF && cGame.objectTable[cGame.fighterData[c][11]][0] != 0xFE)
        {
            if(cGame.fighterData[c][7] >= cGame.objectTable[cGame.fighterData[c][11]][3])
                return true;
        }
        return false;
    }
    
    static final boolean isInRange(int a3,int g,int i)
    {
        int c;
        // The linked object must have the requested type, and that type must be 15 or 16. The
        // window runs from column 3 minus 45 plus i up to, but not including, column 3 minus i,
        // and it is empty when i exceeds 22. With i = 0 and column 3 = 200 that is x 155 through
        // 199.
        if ((c = cGame.fighterData[a3][11]) == -1)
            return false;
        if (cGame.objectTable[c][0] != g)
            return false;
        if (cGame.objectTable[c][0] == 15)
        {
            if (cGame.fighterData[a3][7] >= cGame.objectTable[c][3] - 45 + i && cGame.fighterData[a3][7] < (cGame.objectTable[c][3] - 45 + 45)-i)
                return true;
            return false;
        }
        if (cGame.objectTable[c][0] == 16)
        {
            if (cGame.fighterData[a3][7] >= cGame.objectTable[c][3] - 45 + i && cGame.fighterData[a3][7] < (cGame.objectTable[c][3] - 45 + 45)-i)
                return true;
            return false;
        }
        return false;
    }
    
    static final boolean isNearGate(int b)
    {
        int e;
        // With no link the result is false, and a linked object other than type 15 always counts
        // as near. For type 15, x must lie within 20 of column 3 plus 69; with column 3 = 100 that
        // is 149 through 189.
        if ((e = cGame.fighterData[b][15]) == -1)
            return false;
        if (cGame.objectTable[e][0] != 15)
            return true;
        if (cGame.fighterData[b][7] >= cGame.objectTable[e][3] + 45 + 24 - 20 && cGame.fighterData[b][7] <= cGame.objectTable[e][3] + 45 + 24 + 20)
            return true;
        return false;
    }
    
    static final boolean isOutsideGate(int c1)
    {
        int a;
        // Returns false with no link, or for a type 15 object when x is strictly between column 3
        // plus 10 and column 3 plus 69. Every other case returns true.
        if ((a = cGame.fighterData[c1][15]) == -1)
            return false;
        if (cGame.objectTable[a][0] == 15)
        {
            if (cGame.fighterData[c1][7] > cGame.objectTable[a][3] + 10 && cGame.fighterData[c1][7] < cGame.objectTable[a][3] + 45 + 24)
                return false;
        }
        return true;
    }
    
    static final void showHint(int d)
    {
        // A hint needs both links set and input unblocked. When it applies, the popup becomes
        // resource 175; this method never clears the popup.
        if (cGame.fighterData[d][15] < 0)
            return;
        if (cGame.fighterData[d][11] < 0)
            return;
        if (cGame.inputBlocked != 0)
            return;
        if (cGame.fighterData[d][0] == 300)
        {
            if (cGame.objectTable[cGame.fighterData[d][15]][0] == 15)
            {
                if (isNearGate(d))
                {
                    cGame.popupImage = cGame32.getResource(175);
                    return;
                }
            }
        }
        else if (cGame.fighterData[d][0] == 800) 
        {
            // In state 800 the hint shows while the gauge is inside the same window whose lower
            // bound drawGauge marks on the meter.
            if (cGame.fighterData[d][14] >= getLowerBound(d) && cGame.fighterData[d][14] < getUpperBound(d))
            {
                cGame.popupImage = cGame32.getResource(175);
                return;
            }
        }
        else if (cGame.fighterData[d][0] == 100)
        {
            if (cGame.objectTable[cGame.fighterData[d][11]][0] == 15 ||cGame.objectTable[cGame.fighterData[d][11]][0] == 16)
            {
                // A margin of 0 gives the widest window, so this hint covers the full 45 pixels
                // before the object.
                if (isInRange(d,cGame.objectTable[cGame.fighterData[d][11]][0],0))
                {
                    cGame.popupImage = cGame32.getResource(175);
                    return;
                }
            }
        }
    }
    
    static final void initActors()
    {
        // A fresh 3-by-25 array leaves row 0 all zero. Actor 2 takes its type from slotInfo[1][2]
        // and actor 1 from slotInfo[1][3].
        cGame.fighterData = new int[3][25];
        cGame.fighterData[2][18] = cGame.slotInfo[1][2];
        cGame.fighterData[2][2] = cGame.fighterInfo[cGame.fighterData[2][18]][3];
        cGame.fighterData[2][3] = cGame.fighterInfo[cGame.fighterData[2][18]][4];
        // Actor 2's climb step is a third of fighterInfo column 2 plus one, using integer
        // division, while actor 1 uses the value unchanged; with 6, they climb 3 and 6 per step.
        cGame.fighterData[2][1] = (cGame.fighterInfo[cGame.fighterData[2][18]][2] / 3) + 1;
        cGame.fighterData[2][7] = 0x29;
        cGame.fighterData[2][8] = 0x6D;
        cGame.fighterData[2][17] = 0;
        cGame.scoreA = 0;
        
        cGame.fighterData[1][18] = cGame.slotInfo[1][3];
        cGame.fighterData[1][2] = cGame.fighterInfo[cGame.fighterData[1][18]][3];
        cGame.fighterData[1][3] = cGame.fighterInfo[cGame.fighterData[1][18]][4];
        cGame.fighterData[1][1] = cGame.fighterInfo[cGame.fighterData[1][18]][2];
        cGame.fighterData[1][7] = 10;
        cGame.fighterData[1][8] = 74;
        cGame.fighterData[1][17] = 0;
        cGame.scoreB = 0;
        // Only actor 1's sprite is built here, so cGame.sprites[2] must already exist because
        // updatePhase and drawScene use it.
        cGame.sprites[1] = new Sprite(cGame.sheets[cGame.fighterInfo[cGame.fighterData[1][18]][0]],0,0);
        cGame.sprites[1].group = 1;
        cGame.sprites[1].setAnimation(3);
    }
    
    static final void startLevel()
    {
        cGame.stageReady = false;
        cGame.lastHintTick = 0;
        initActors();
        cGame.running = true;
        cGame.gateSprites = new Sprite[3];
        cGame.gateSprites[2] = new Sprite(cGame.sheets[17],0,0);
        cGame.gateSprites[2].setAnimation(0);
        cGame.gate2Open = false;
        cGame.gateSprites[1] = new Sprite(cGame.sheets[17],0,0);
        cGame.gateSprites[1].setAnimation(0);
        cGame.gate1Open = false;
        // Stage 110 makes the next updatePhase reset positions and start the countdown.
        cGame.stage = 110;
        cGame.stageTime = 0;
        // slotInfo[1][4] and slotInfo[1][5] hold the finish times of actor 2 and actor 1, and the
        // result compares them.
        cGame.slotInfo[1][4] = 0;
        cGame.slotInfo[1][5] = 0;
        cGame.popupImage = null;
        // The difficulty in slotInfo[1][1] sets the lane height in rows and the opponent's delay
        // between moves. A value outside 0–2 keeps the previous rowCount and stageInterval.
        switch (cGame.slotInfo[1][1])
        {
            case 0:
                cGame.rowCount = 7;
                cGame.stageInterval = 750;
            break;
            case 1:
                cGame.rowCount = 9;
                cGame.stageInterval = 500;
            break;
            case 2:
                cGame.rowCount = 11;
                cGame.stageInterval = 250;
            break;
        }
        // 7 rows give 69, 9 rows give 93 and 11 rows give 117.
        cGame.progressMax = ((12*cGame.rowCount)-15) ;
        cGame32.stopMusic();
        cGame32.playClip(3,1);
        for (int i = 0;i < 5; i++)
            cGame.sheets[i+21].frames = null;
        cGame25.drawBanner();
        // This runs after rowCount is set because drawLane sizes each lane from it.
        cGame22.renderTrackImage();
        cGame30.loadStringPair(-1,211);
    }
    
    static final void releaseState()
    {
        cGame32.stopMusic();
        if (cGame.fighterData != null)
        {
            for (int i = 0;i < cGame.fighterData.length;i++)
                cGame.fighterData[i] = null;
            cGame.fighterData = null;
        }
        if (cGame.sprites != null)
        {
            for (int i = 0;i < cGame.sprites.length;i++)
                cGame.sprites[i] = null;
            cGame.sprites = null;
        }
        if (cGame.gateSprites != null)
        {
            for (int i = 0;i < cGame.gateSprites.length;i++)
                cGame.gateSprites[i] = null;
            cGame.gateSprites = null;
        }
        cGame.stageReady = false;
    }
    
    static final boolean updateFrame()
    {
        // Releasing key 0x2000 while scripts are not paused switches screens. A finished stage
        // returns true without updating anything.
        if (cGame.releasedKeys == 0x2000 && !cGame.scriptPaused)
        {
            cGame13.switchScreen(true);
            return true;
        }
        if (cGame.stageOver)
            return true;
        // Player input is handled before the clock advances and before the opponent's turn, the
        // phase step and the lights. Returning false ends the level.
        updateState();
        cGame.stageTime+= cGame.frameDelta;
        cGame22.updateRaceState();
        cGame22.updatePhase();
        cGame22.updateLights();
        return cGame.running;
    }
    
    static final void drawScene()
    {
        // In stage 150 the track, actors and gates are not drawn; only the popup and menu input
        // remain.
        int w = getScrollOffset();
        if (cGame.stage != 150)
        {
            cGame22.drawTrack(w);
            cGame22.placeActor(1,w);
            cGame22.placeActor(2,w);
            // The gate sprites are positioned by drawLane inside drawTrack, so they must be
            // painted after it.
            cGame.gateSprites[2].paint(cGame.graphics);
            cGame.gateSprites[1].paint(cGame.graphics);
            cGame22.playCueSound();
            cGame22.showStatusText();
            cGame22.showScores();
            if (cGame.stageReady != true)
            {
                cGame.sprites[2].advance();
                cGame.sprites[1].advance();
                cGame.gateSprites[2].advance();
                cGame.gateSprites[1].advance();
            }
        }
        if (cGame.popupImage != null)
            drawIcon();
        if (cGame.state == 42 || cGame.state == 43)
            cGame13.handleMenuInput();
    }
    
    // scrolls the view down once actor 2 climbs above y 62
    static final int getScrollOffset()
    {
        // For example, actor 2 at y 18 gives an offset of 44, which shifts the track and both
        // actors down by 44 pixels.
        int a = 0;
        if (cGame.fighterData[2][8] <= 62)
            a = 62 - cGame.fighterData[2][8];
        return a;
    }
    
    static final void updateState()
    {
        // In stage 130, key 16 starts actor 2's jump from the waiting state 110 and requests
        // another climb from states 140 or 150. In stage 150 it ends the level, but only once 1000
        // ms have passed since actor 2's finish time.
        switch (cGame.stage)
        {
            case 130:
                switch (cGame.fighterData[2][0])
                {
                    case 140:
                    case 150:
                        if (cGame.pressedKeys == 16)
                            cGame.fighterData[2][0] = 150;
                    break;
                    case 110:
                        if (cGame.pressedKeys == 16)
                        {
                            cGame.sprites[2].setAnimation(41);
                            cGame.fighterData[2][0] = 120;
                        }
                    break;
                }
            break;
            case 150:
                if (cGame.pressedKeys == 16)
                    if (cGame.stageTime > cGame.slotInfo[1][4] + 1000)
                        cGame.running = false;
            break;
        }
    }
    
}
