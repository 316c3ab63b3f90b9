/*
 * Runs the race between actors 1 and 2 on two vertical lanes built from rowCount segments of 12
 * pixels. updateRaceState feeds actor 1 the same transitions that key 16 gives actor 2, spaced
 * stageInterval ms apart. updatePhase moves the stage from reset (110) through countdown (120) and
 * race (130) to result (150), and calls advanceActor, the per-actor state machine that moves
 * positions, scores and finish times. The drawing helpers prerender the static scene offscreen,
 * then draw lanes, gates and actors over it with the scroll offset. The add methods fill
 * objectTable entries whose types cGame21's range checks test.
 */
import javax.microedition.lcdui.Graphics;

public class cGame22
{
    
    static final void updateRaceState()
    {
        switch (cGame.stage)
        {
            case 130:
                switch (cGame.fighterData[1][0])
                {
                    case 110:
                        // Actor 1 is the timed side. From the waiting state it jumps once
                        // stageInterval ms have passed since its last move, for example 500 ms on
                        // difficulty 1.
                        if (cGame.stageTime >= cGame.lastStageTick + cGame.stageInterval)
                        {
                            cGame.sprites[1].setAnimation(41);
                            cGame.fighterData[1][0] = 120;
                            cGame.lastStageTick = cGame.stageTime;
                        }
                    break;
                    case 140:
                    case 150:
                        
                        // Climb steps use the same pacing. Resetting lastStageTick keeps actor 1
                        // to at most one step per interval.
                        if (cGame.stageTime >= cGame.lastStageTick + cGame.stageInterval)
                        {
                            cGame.fighterData[1][0] = 150;
                            cGame.lastStageTick = cGame.stageTime;
                        }
                    break;
                }
            break;
        }
    }
    
    static final void updatePhase()
    {
        switch (cGame.stage)
        {
            
            case 110:
                // Resets both x positions and idle animations, and zeroes stageTime so that the
                // countdown starts from 0.
                cGame.fighterData[2][7] = 0x29;
                cGame.fighterData[1][7] = 10;
                cGame.sprites[2].setAnimation(3);
                cGame.sprites[1].setAnimation(3);
                cGame.stageTime = 0;
                cGame.stage = 120;
            break;
            case 120:
                // Resource 184 shows for the first second and 185 for the second. On the first
                // frame at or after 2000 ms, 186 shows, the clock resets and the race starts.
                if (cGame.stageTime < 1000)
                {
                    cGame.popupImage = cGame32.getResource(184);
                    return;
                }
                else if (cGame.stageTime < 2000)
                {
                    cGame.popupImage = cGame32.getResource(185);
                    return;
                }
                
                if (cGame.stageTime < 3500)
                {
                    cGame.popupImage = cGame32.getResource(186);
                    cGame.stageTime = 0;
                    cGame.lastStageTick = 0;
                    cGame.fighterData[2][0] = 100;
                    cGame.fighterData[1][0] = 100;
                    cGame32.stopMusic();
                    cGame.stage = 130;
                    return;
                }
            break;
            case 130:
                advanceActor(2);
                advanceActor(1);
                // The result is decided only when actor 2 finishes. If actor 1 has not finished,
                // its time is set to actor 2's time plus cGame31.randomRange(1000,5000). Actor 2
                // wins when its time is not above actor 1's, which plays clip 4 with resource 173;
                // otherwise clip 2 plays with 174.
                if (cGame.fighterData[2][0] == 170)
                {
                    cGame32.stopMusic();
                    
                    if (cGame.fighterData[1][0] != 170)
                        cGame.slotInfo[1][5] = cGame.slotInfo[1][4] + cGame31.randomRange(1000,5000);
                    cGame.popupImage = null;
                    if (cGame.slotInfo[1][4] <= cGame.slotInfo[1][5])
                    {
                        cGame32.playClip(4,1);
                        cGame.popupImage = cGame32.getResource(173);
                    }
                    else
                    {
                        cGame32.playClip(2,1);
                        cGame.popupImage = cGame32.getResource(174);
                    }
                    cGame.stage = 150;
                    return;
                }
            break;
            case 150:
                // The level ends 4000 ms after actor 2's finish time, unless key 16 ends it
                // sooner.
                if (cGame.stageTime > cGame.slotInfo[1][4] + 4000)
                    cGame.running = false;
            break;
        }
    }
    
    static final void advanceActor(int a1)
    {
        // States run in this order: 100 starts, 101 waits and places the actor, 110 waits for go,
        // 120 jumps, 130 walks to the lane, 151 and 150 climb with 140 between steps, 160 records
        // the finish, and 170 is done.
        switch (cGame.fighterData[a1][0])
        {
            case 100:
                cGame.sprites[a1].setAnimation(44);
                cGame.fighterData[a1][0] = 101;
            break;
            case 101:
                if (cGame.sprites[a1].isAtEnd())
                {
                    if (a1 == 2)
                    {
                        // The start spots are (75,95) for actor 2 and (45,60) for actor 1.
                        cGame.fighterData[a1][7] = 75;
                        cGame.fighterData[a1][8] = 95;
                    }
                    else if (a1 == 1)
                    {
                        cGame.fighterData[a1][7] = 45;
                        cGame.fighterData[a1][8] = 60;
                    }
                    cGame.sprites[a1].setAnimation(3);
                    cGame.fighterData[a1][0] = 110;
                }
            break;
            case 110:
                if (a1 == 2)
                    cGame.popupImage = null;
                cGame.sprites[a1].setAnimation(3);
            break;
            case 120:
                if (cGame.sprites[a1].isAtEnd())
                {
                    // The jump result follows column 2. Values 3, 2 and 1 move x by 35 and raise y
                    // by 20, 10 and 5, and that amount also becomes the score. Any other value
                    // moves nothing.
                    if (cGame.fighterData[a1][2] == 3)
                    {
                        cGame.fighterData[a1][7]+=35;
                        cGame.fighterData[a1][8]-=20;
                        if (a1 == 2)
                            cGame.scoreA = 20;
                        else if (a1 == 1)
                            cGame.scoreB = 20;
                    }
                    else if (cGame.fighterData[a1][2] == 2)
                    {
                        cGame.fighterData[a1][7]+=35;
                        cGame.fighterData[a1][8]-=10;
                        if (a1 == 2)
                            cGame.scoreA = 10;
                        else if (a1 == 1)
                            cGame.scoreB = 10;
                    }
                    else if (cGame.fighterData[a1][2] == 1)
                    {
                        cGame.fighterData[a1][7]+=35;
                        cGame.fighterData[a1][8]-=5;
                        if (a1 == 2)
                            cGame.scoreA = 5;
                        else if (a1 == 1)
                            cGame.scoreB = 5;
                    }
                    cGame.fighterData[a1][0] = 130;
                }
            break;
            case 130:
                cGame.sprites[a1].setAnimation(42);
                // x moves by column 2 each frame until the lane is reached. Actor 2 snaps from 110
                // to 121 and actor 1 from 56 to 92, and then animation 84 plays before state 151.
                cGame.fighterData[a1][7]+=cGame.fighterData[a1][2];
                if (a1 == 2)
                {
                    if (cGame.fighterData[a1][7] >= 0x6E)
                    {
                        cGame.fighterData[a1][7] = 0x79;
                        cGame.sprites[a1].setAnimation(84);
                        cGame.fighterData[a1][0] = 151;
                        return;
                    }
                }
                else if (a1 == 1)
                {
                    if (cGame.fighterData[a1][7] >= 0x38)
                    {
                        cGame.fighterData[a1][7] = 0x5C;
                        cGame.sprites[a1].setAnimation(84);
                        cGame.fighterData[a1][0] = 151;
                        return;
                    }
                }
            break;
            
            case 140:
                // Between climbs the animation stops looping. Only key 16 for actor 2, or
                // updateRaceState's timer for actor 1, returns the actor to state 150.
                cGame.sprites[a1].looping = false;
            break;
            case 150:
                cGame.sprites[a1].looping = true;
                cGame.sprites[a1].setAnimation(0x55);
                // Every frame in state 150 lifts the actor by its step in column 1 and adds the
                // step to its score. This continues until the animation ends (state 140) or the
                // top is reached.
                cGame.fighterData[a1][8]-= cGame.fighterData[a1][1];
                if (a1 == 2)
                {
                    cGame.scoreA+= cGame.fighterData[a1][1];
                }
                else if (a1 == 1)
                {
                    cGame.scoreB+= cGame.fighterData[a1][1];
                }
                // z is each lane's base y, and the top sits 12 pixels per row above it.
                int z = 0;
                if (a1 == 2)
                {
                    z = 100;
                }
                else if (a1 == 1)
                {
                    z= 62;
                }
                // top of the lane: reaching it finishes the climb
                int i = z - (12 * cGame.rowCount) + 2;
                // Example with 7 rows: actor 2 stops at 18 and actor 1 at -20. The y is snapped
                // there and the score set to progressMax.
                if (cGame.fighterData[a1][8] <= i)
                {
                    if (a1 == 2)
                        cGame.scoreA = cGame.progressMax;
                    else if (a1 == 1)
                        cGame.scoreB = cGame.progressMax;
                    // The y snaps exactly to the top so that drawLane's cap and the gate line up
                    // with the actor.
                    cGame.fighterData[a1][8] = i;
                    cGame.fighterData[a1][0] = 160;
                }
                else
                {
                    if (cGame.sprites[a1].isAtEnd())
                    {
                        cGame.sprites[a1].looping = false;
                        cGame.fighterData[a1][0] = 140;
                    }
                }
            break;
            case 151:
                if (cGame.sprites[a1].isAtEnd())
                {
                    cGame.sprites[a1].setAnimation(0x55);
                    cGame.fighterData[a1][0] = 150;
                }
            break;
            case 160:
                cGame.sprites[a1].looping = false;
                if (a1 == 2)
                {
                    // The gate flag drives updateLights, and the finish time goes into
                    // slotInfo[1][4] for actor 2 or slotInfo[1][5] for actor 1 for updatePhase and
                    // showStatusText to compare.
                    cGame.gate2Open = true;
                    cGame.slotInfo[1][4] = cGame.stageTime;
                }
                else if (a1 == 1)
                {
                    cGame.gate1Open = true;
                    cGame.slotInfo[1][5] = cGame.stageTime;
                }
                cGame.fighterData[a1][0] = 170;
            break;
        }
    }
    
    static final void updateLights()
    {
        if (cGame.gate2Open)
            cGame.gateSprites[2].setAnimation(1);
        else
            cGame.gateSprites[2].setAnimation(0);
        if (cGame.gate1Open)
            cGame.gateSprites[1].setAnimation(1);
        else
            cGame.gateSprites[1].setAnimation(0);
    }
    
    static final void drawTrack(int i)
    {
        // i is the scroll offset; while scrolling, a solid band fills the gap it opens above the
        // image.
        if (i > 0)
        {
            cGame.graphics.setColor(11040864);
            cGame.graphics.fillRect(0,10,128,i);
        }
        // The clip keeps the drawn cGame.bufferImage within y 10–119. It is reset to the full
        // 128-by-140 area so that lane tops can be drawn above it.
        cGame.graphics.setClip(0,10,128,110);
        cGame.graphics.drawImage(cGame.bufferImage,0,10+i,0);
        
        cGame.graphics.setClip(0,0,128,140);
        drawLane(2,0x6F,112,i);
        drawLane(1,0x52,74,i);
    }
    
    static final void drawLane(int id,int x,int y,int offset)
    {
        // With y 112 and 7 rows, segments go at 100, 88 and so on up to 16, which is eight in
        // total. Cap frame 8 is drawn at 16 and the gate at y 10 plus the offset.
        int i = y - 12;
        int h = i - (12 * cGame.rowCount);
        // segments are drawn bottom-up; on screen only those near the top are redrawn
        while (h <= i)
        {
            if (cGame.graphics == cGame.offscreen || i <= 22)
                cGame.sheets[17].drawFrame(cGame.graphics,7,x,i+offset,0,0,0);
            i-=12;
        }
        cGame.sheets[17].drawFrame(cGame.graphics,8,x,h+offset,0,0,0);
        // Sprite coordinates are 8.8 fixed point, so the gate's x and y are shifted left by 8.
        cGame.gateSprites[id].x = (x - 2) << 8;
        cGame.gateSprites[id].y = ((h+offset)-6) << 8;
        
    }
    
    static final void placeActor(int a,int offset)
    {
        // Converts the actor's position to 8.8 fixed point, with the scroll offset added to y.
        cGame.sprites[a].x = cGame.fighterData[a][7] << 8;
        cGame.sprites[a].y = (cGame.fighterData[a][8]+offset) << 8;
        cGame.sprites[a].paint(cGame.graphics);
    }
    
    static final void playCueSound()
    {
        // Only sets the popup. While actor 2 waits to jump, hint 175 stays up. While it climbs,
        // the hint reappears every 250 ms and clears 100 ms later: shown at 1250, cleared from
        // 1350, shown again at 1500. Blocked input clears it.
        if (cGame.stage == 130)
        {
            if (cGame.fighterData[2][0] == 110)
            {
                if (cGame.inputBlocked != 0)
                {
                    cGame.popupImage = null;
                    return;
                }
                cGame.popupImage = cGame32.getResource(175);
                return;
            }
            else if (cGame.fighterData[2][0] == 150 || cGame.fighterData[2][0] == 140)
            {
                if (cGame.inputBlocked != 0)
                {
                    cGame.popupImage = null;
                    return;
                }
                if (cGame.stageTime >= cGame.lastHintTick + 250)
                {
                    cGame.popupImage = cGame32.getResource(175);
                    cGame.lastHintTick = cGame.stageTime;
                    return;
                }
                else if (cGame.stageTime >= cGame.lastHintTick + 100)
                    cGame.popupImage = null;
            }
        }
    }
    
    static final void showStatusText()
    {
        String s = cGame24.formatTime(0,1);
        // 0x82 is stage 130, which shows the live clock. 0x96 is stage 150, which shows the larger
        // of the two finish times. Any other stage shows zero.
        if (cGame.stage == 0x82)
        {
            s = cGame24.formatTime(cGame.stageTime,1);
        }
        else if (cGame.stage == 0x96)
        {
            if (cGame.slotInfo[1][4] <= cGame.slotInfo[1][5])
                s = cGame24.formatTime(cGame.slotInfo[1][5],1);
            else
                s = cGame24.formatTime(cGame.slotInfo[1][4],1);
        }
        cGame24.drawTitleBar(s);
    }
    
    static final void showScores()
    {
        cGame24.drawProgressBar(cGame.scoreA,cGame.scoreB);
    }
    
    static void renderTrackImage()
    {
        Graphics s = cGame.graphics;
        // cGame.graphics points at the offscreen target so that drawLane's check draws every
        // segment. The previous value is restored afterwards so that later drawing goes back to
        // it. The lanes are drawn 10 pixels higher because drawTrack draws cGame.bufferImage 10
        // pixels down.
        cGame.graphics = cGame.offscreen;
        cGame.sheets[17].drawFrame(cGame.graphics,4,12,0,0,0,0);
        cGame.sheets[17].drawFrame(cGame.graphics,5,51,102,0,0,0);
        cGame.sheets[17].drawFrame(cGame.graphics,5,20,67,0,0,0);
        cGame.sheets[17].drawFrame(cGame.graphics,6,0x6F,102,0,0,0);
        cGame.sheets[17].drawFrame(cGame.graphics,6,82,64,0,0,0);
        drawLane(2,0x6F,112,-10);
        drawLane(1,82,74,-10);
        cGame.graphics = s;
    }
    
    static final int addGatePair(int a)
    {
        // Each add method writes a type and two values at index a and returns the next free index;
        // a gate pair uses two slots, types 16 then 17. cGame21's isInRange looks for 15 and 16,
        // and canTrigger skips 14 and 255.
        cGame.objectTable[a][0] = 16;
        cGame.objectTable[a][1] = 43;
        cGame.objectTable[a][2] = 19;
        cGame.objectTable[a+1][0] = 17;
        cGame.objectTable[a+1][1] = 21;
        cGame.objectTable[a+1][2] = 27;
        return a+2;
    }
    
    static final int addHurdle(int a)
    {
        cGame.objectTable[a][0] = 15;
        cGame.objectTable[a][1] = 89;
        cGame.objectTable[a][2] = 21;
        return a+1;
    }
    
    static final int addBlock(int a)
    {
        cGame.objectTable[a][0] = 14;
        cGame.objectTable[a][1] = 44;
        cGame.objectTable[a][2] = 11;
        return a+1;
    }
    
    static final int addWall(int a)
    {
        cGame.objectTable[a][0] = 255;
        cGame.objectTable[a][1] = 44;
        cGame.objectTable[a][2] = 0;
        return a+1;
    }
    
}
