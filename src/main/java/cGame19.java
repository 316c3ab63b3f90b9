/**
 * Runs a timed two-racer stage whose state lives in the static fields of cGame. startGame builds
 * the racers and sprites and puts the stage in its countdown, updateFrame advances the stage clock
 * and stage state each tick, and renderScene steps each racer and draws the track and overlays.
 * Each racer's row in cGame.fighterData keeps its state in index 0 and a sub-step in index 19.
 * updateFighter switches on both, and cGame20.setState moves a racer to a new state. The stage
 * runs 200 (countdown), then 300 (race), then 600, where running is cleared and updateFrame starts
 * returning false.
 */
public class cGame19
{	
	static final boolean alwaysTrue()
	{
		return true;
	}
	
	/**
	 * The loading flag is cleared before the game state in cGame11 is reset.
	 */
	static void resetState()
	{
		cGame.isLoading = false;
		cGame11.resetGameState();
	}
	
	static final void startGame()
	{
		cGame.rewardGiven = false;
		cGame.running = true;
		cGame.stageTime = 0;
		cGame.roundCounter = 0;
		// fighterData is allocated here, so this call must come before anything that reads it,
		// including renderScene's use of index 9. It also writes sprites[1] and sprites[2], so
		// cGame.sprites must already exist.
		cGame19.initFighters();
		cGame20.buildScrollTable();
		cGame.effects = new Sprite[3];
		cGame.popupImage = null;
		cGame20.setState(0, 50);
		cGame20.setState(1, 50);
		cGame.mainSprite = new Sprite(cGame.sheets[6], 0, 0);
		cGame.mainSprite.setAnimation(12);
		// Indexes 4 and 5 add up the two racers' times at each finish (see updateStage), so they
		// are zeroed at every start.
		cGame.slotInfo[0][4] = 0;
		cGame.slotInfo[0][5] = 0;
		cGame32.stopMusic();
		cGame32.playClip(3, 1);
		cGame.stageState = 200;
		// Sprite 0 uses the sheet of the fighter chosen in slotInfo[0][2], the same value
		// initFighters copies into fighterData[0][18].
		cGame.sprites[0] = new Sprite(cGame.sheets[cGame.fighterInfo[cGame.slotInfo[0][2]][0]], 0, 0);
		cGame.sprites[0].group = 0;
		cGame.sprites[0].setAnimation(3);
		cGame25.drawBanner();
	}
	
	static final void releaseResources(boolean resetAll)
	{
		cGame32.stopMusic();
		
		// When resetAll is false, only the music and flags are reset and the arrays stay
		// allocated. Otherwise each element is nulled before its array is dropped.
		if(resetAll)
		{
			if(cGame.fighterData != null)
			{
				for(int a = 0; a < cGame.fighterData.length; a ++)
				{
					cGame.fighterData[a] = null;
				}
				
				cGame.fighterData = null;
			}
			
			if(cGame.sprites != null)
			{
				for(int a = 0; a < cGame.sprites.length; a ++)
				{
					cGame.sprites[a] = null;
				}
				
				cGame.sprites = null;
			}
			
			if(cGame.effects != null)
			{
				for(int a = 0; a < cGame.effects.length; a ++)
				{
					cGame.effects[a] = null;
				}
				
				cGame.effects = null;
			}
			
			cGame.popupImage = null;
		}
		
		cGame.rewardGiven = false;
		// Clearing running makes updateFrame return false.
		cGame.running = false;
	}
	
	static final boolean updateFrame()
	{
		// Releasing key code 8192 while no script is paused leaves the stage at once and returns
		// true, skipping the clock, the stage logic and the key-16 check below.
		if(cGame.releasedKeys == 8192 && !cGame.scriptPaused)
		{
			cGame13.switchScreen(true);
			return true;
		}
		else
		{
			cGame.stageTime += cGame.frameDelta;
			
			// A negative frameDelta could pull the clock below zero. For example, 10 plus -30
			// gives -20, which is clamped to 0.
			if(cGame.stageTime < 0)
				cGame.stageTime = 0;
			
			cGame19.updateStage();
			cGame20.updateSegment(0);
			cGame20.updateSegment(1);
		}

		// Only an exact match with 16 counts, so 16 combined with other key bits does nothing.
		if(cGame.pressedKeys == 16)
			cGame20.updateState(0);

		cGame21.updateActor(1);
		return cGame.running;
	}
	
	static final void renderScene()
	{
		// Once the stage reaches 600, only the overlays below are drawn.
		if(cGame.stageState != 600)
		{
			// Fighters move only while the race runs, until the reward is given. Fighter 1 is
			// updated before fighter 0.
			if(!cGame.rewardGiven && cGame.stageState == 300)
			{
				cGame19.updateFighter(1);
				cGame19.updateFighter(0);
			}

			// The background is clipped to rows 10 through 119, and then the clip is widened to
			// the full 128 by 140 area for the items.
			cGame.graphics.setClip(0, 10, 128, 110);
			cGame20.drawScrollingBackground(0);
			cGame.graphics.setClip(0, 0, 128, 140);
			// Racer 1's items are offset by the difference of index 9. At start this is 44 + (57 -
			// 84) = 17.
			cGame20.drawScrollItems(0, 44 + (cGame.fighterData[1][9] - cGame.fighterData[0][9]), 79);
			cGame20.updateRelativePosition(0, 1);
			cGame20.drawScrollItems(0, 44, 114);
			cGame21.drawEffect(0);
			cGame21.drawGauge(1);
			cGame21.drawGauge(0);
			cGame21.showHint(0);
		}

		cGame21.drawIcon();
		cGame20.drawActor(0);
		cGame21.showMessage();
		cGame21.showDistance();

		if(cGame.state == 42 || cGame.state == 43)
			cGame13.handleMenuInput();
	}
	
	static final void updateStage()
	{
		switch(cGame.stageState)
		{
		// The countdown shows resource 184 below 1000 ms and 185 below 2000 ms. On the first tick
		// from 2000 ms on, it shows 186 and sends both racers to 100. The clock then resets to 0,
		// so 186 stays up until the race clears it at 1000 ms.
		case 200:
			if(cGame.stageTime < 1000)
				cGame.popupImage = cGame32.getResource(184);
			else
				if(cGame.stageTime < 2000)
					cGame.popupImage = cGame32.getResource(185);
				else
					if(cGame.stageTime < 3500)
					{
						cGame.popupImage = cGame32.getResource(186);
						cGame20.setState(0, 100);
						cGame20.setState(1, 100);
						cGame32.stopMusic();
						cGame.stageTime = 0;
						cGame.stageState = 300;
					}
			break;
			
		case 300:
			// Until the result is settled, each racer's index 17 follows the stage clock. Racer
			// 1's stops once its state is 1500.
			if(!cGame.rewardGiven)
			{
				cGame.fighterData[0][17] = cGame.stageTime;

				if(cGame.fighterData[1][0] != 1500)
					cGame.fighterData[1][17] = cGame.stageTime;
			}

			// The stage result depends only on racer 0 reaching 1500. roundCounter then counts
			// ticks, so the result is handled on the first tick and the stage moves to 600 when
			// the counter reaches 56.
			if(cGame.fighterData[0][0] == 1500)
			{
				cGame.roundCounter ++;

				if(!cGame.rewardGiven)
				{
					if(cGame.fighterData[1][0] != 1500)
					{
						// If racer 1 has not reached 1500, its time gets a random 1000 to 5000
						// extra before both times are added to the slot totals. The rewardGiven
						// flag makes sure this is added once.
						cGame.fighterData[1][17] += cGame31.randomRange(1000, 5000);
						cGame.mainSprite.setAnimation(12);
						cGame32.playClip(4, 1);
						cGame.popupImage = cGame32.getResource(173);
					}
					else
					{
						cGame.mainSprite.setAnimation(14);
						cGame32.playClip(2, 1);
						cGame.popupImage = cGame32.getResource(174);
					}

					cGame.slotInfo[0][4] += cGame.fighterData[0][17];
					cGame.slotInfo[0][5] += cGame.fighterData[1][17];
					cGame.rewardGiven = true;
				}
				else
					if(cGame.roundCounter > 55)
						cGame.stageState = 600;
			}
			else
				if(cGame.stageTime >= 1000)
					cGame.popupImage = null;
			break;
		
		case 600:
			cGame.running = false;
			break;
		}
	}
	
	static final void initFighters()
	{
		// Three rows are allocated, but only rows 0 and 1 are filled here. Each row starts with
		// index 8 equal to index 10, and later states restore 8 from 10 as its baseline.
		cGame.fighterData = new int [3][25];
		cGame.fighterData[0][18] = cGame.slotInfo[0][2];
		cGame.fighterData[0][2] = cGame.fighterInfo[cGame.fighterData[0][18]][3];
		cGame.fighterData[0][3] = cGame.fighterInfo[cGame.fighterData[0][18]][4];
		
		// Fighter 4 takes column 6 directly. Any other fighter uses column 5, scaled to column 5 /
		// 3 + 1 for racer 0 (9 gives 4) and left unscaled for racer 1.
		if(cGame.fighterData[0][18] == 4)
			cGame.fighterData[0][4] = cGame.fighterInfo[cGame.fighterData[0][18]][6];
		else
			cGame.fighterData[0][4] = (cGame.fighterInfo[cGame.fighterData[0][18]][5] / 3) + 1;
		
		cGame.fighterData[0][7] = 0;
		cGame.fighterData[0][8] = 108;
		cGame.fighterData[0][9] = 84;
		cGame.fighterData[0][10] = 108;
		cGame.fighterData[0][15] = 0;
		cGame.fighterData[0][16] = 0;
		cGame.fighterData[0][11] = 1;
		cGame.fighterData[0][17] = 0;
		cGame.fighterData[1][18] = cGame.slotInfo[0][3];
		cGame.fighterData[1][2] = cGame.fighterInfo[cGame.fighterData[1][18]][3];
		cGame.fighterData[1][3] = cGame.fighterInfo[cGame.fighterData[1][18]][4];
		
		if(cGame.fighterData[1][18] == 4)
			cGame.fighterData[1][4] = cGame.fighterInfo[cGame.fighterData[1][18]][6];
		else
			cGame.fighterData[1][4] = cGame.fighterInfo[cGame.fighterData[1][18]][5];
		
		cGame.fighterData[1][7] = 0;
		cGame.fighterData[1][8] = 73;
		cGame.fighterData[1][9] = 57;
		cGame.fighterData[1][10] = 73;
		cGame.fighterData[1][15] = 0;
		cGame.fighterData[1][16] = 0;
		cGame.fighterData[1][11] = 1;
		cGame.fighterData[1][17] = 0;
		cGame.sprites[1] = new Sprite(cGame.sheets[cGame.fighterInfo[cGame.fighterData[1][18]][0]], 0, 0);
		cGame.sprites[1].group = 1;
		cGame.sprites[1].setAnimation(3);
		// Sprite 2 takes its sheet from slotInfo[1][2], not from either racer's row.
		cGame.sprites[2] = new Sprite(cGame.sheets[cGame.fighterInfo[cGame.slotInfo[1][2]][0]], 0, 0);
		cGame.sprites[2].group = 0;
		cGame.sprites[2].setAnimation(3);
	}
	
	static final void updateFighter(int group)
	{
		// Most states follow one pattern. Sub-step 0 picks an animation, sub-step 1 moves the
		// racer until the animation ends, and sub-step 2 hands over to the next state.
		switch(cGame.fighterData[group][0])
		{
		case 50:
		case 1500:
			switch(cGame.fighterData[group][19])
			{
			case 0:
				cGame.sprites[group].setAnimation(3);
				cGame.fighterData[group][19] ++;
				break;
			}
			break;
			
		case 100:
			switch(cGame.fighterData[group][19])
			{
			case 0:
				cGame.fighterData[group][14] = 0;
				cGame.sprites[group].setAnimation(20);
				cGame.fighterData[group][19] ++;
				break;
				
			case 1:
				// While in 100, index 7 grows by getMoveRange each tick. The 254 check below calls
				// setState after the 1100 switch, so it is the later call when both hold.
				cGame.fighterData[group][7] += cGame21.getMoveRange(group);
				
				if(cGame21.canTrigger(group))
					cGame20.setState(group, 1100);
				
				// An index 15 below 0 means there is no current objectTable row, so the table is
				// not read.
				if(cGame.fighterData[group][15] > -1)
				{
					if(cGame.objectTable[cGame.fighterData[group][15]][0] == 254)
						cGame20.setState(group, 1500);
				}
				break;
			}
			break;
			
		case 200:
			switch(cGame.fighterData[group][19])
			{
			case 0:
				cGame.sprites[group].setAnimation(44);
				cGame21.resetOffsets(group);
				cGame.fighterData[group][19] ++;
				break;
				
			case 1:
				cGame21.updatePosition(group);
				
				if(cGame.sprites[group].isAtEnd())
				{
					cGame21.resetOffsets(group);
					cGame.sprites[group].setAnimation(3);
					cGame.fighterData[group][19] ++;
				}
				break;
				
			case 2:
				cGame20.setState(group, 300);
				break;
			}
			break;
			
		case 300:
			switch(cGame.fighterData[group][19])
			{
			case 0:
				cGame.fighterData[group][14] = 100;
				cGame.sprites[group].setAnimation(7);
				cGame.fighterData[group][19] ++;
				break;
				
			case 1:
				// The gate check runs before the move, so index 7 still advances on the tick the
				// racer switches to 900.
				if(cGame21.isOutsideGate(group))
					cGame20.setState(group, 900);

				cGame.fighterData[group][7] += cGame21.getWidth(group);
				break;
			}
			break;
			
		case 400:
			switch(cGame.fighterData[group][19])
			{
			case 0:
				cGame.sprites[group].setAnimation(45);
				cGame21.resetOffsets(group);
				cGame.fighterData[group][19] ++;
				break;
				
			case 1:
				cGame21.updatePosition(group);
				
				if(cGame.sprites[group].isAtEnd())
				{
					cGame21.resetOffsets(group);
					cGame.sprites[group].setAnimation(3);
					cGame.fighterData[group][19] ++;
				}
				break;
				
			case 2:
				cGame20.setState(group, 100);
				break;
			}
			break;
			
		case 500:
			switch(cGame.fighterData[group][19])
			{
			case 0:
				cGame.fighterData[group][14] = 0;
				cGame.sprites[group].setAnimation(47);
				// The target position is column 3 of the object row in index 11, plus 25. It is
				// enforced both ways below: index 7 snaps up to the target when the animation ends
				// short, and snaps down and ends early if it passes the target mid-animation. For
				// example, a column value of 100 gives a target of 125, and a position of 130 is
				// cut back to 125.
				cGame.fighterData[group][20] = cGame.objectTable[cGame.fighterData[group][11]][3] + 25;
				cGame21.resetOffsets(group);
				cGame.fighterData[group][19] ++;
				break;
				
			case 1:
				cGame21.updatePosition(group);
				
				if(cGame.sprites[group].isAtEnd())
				{
					cGame21.resetOffsets(group);
					
					if(cGame.fighterData[group][7] < cGame.fighterData[group][20])
						cGame.fighterData[group][7] = cGame.fighterData[group][20];

					cGame.sprites[group].setAnimation(3);
					cGame.fighterData[group][19] ++;
				}

				else if(cGame.fighterData[group][7] > cGame.fighterData[group][20])
				{
					cGame.fighterData[group][7] = cGame.fighterData[group][20];
					cGame21.resetOffsets(group);
					cGame.sprites[group].setAnimation(3);
					cGame.fighterData[group][19] ++;
				}
				break;
				
			case 2:
				cGame.fighterData[group][8] = cGame.fighterData[group][10] - 10;
				cGame20.setState(group, 800);
				break;
			}
			break;
			
		case 600:
			switch(cGame.fighterData[group][19])
			{
			case 0:
				cGame.sprites[group].setAnimation(47);
				cGame21.resetOffsets(group);
				// The target here is the column value plus 7. Unlike 500 and 700, it is only
				// raised to when the animation ends and is never capped during the move.
				cGame.fighterData[group][20] = cGame.objectTable[cGame.fighterData[group][11]][3] + 7;
				cGame.fighterData[group][19] ++;
				break;
				
			case 1:
				cGame21.updatePosition(group);
				
				if(cGame.sprites[group].isAtEnd())
				{
					cGame21.resetOffsets(group);
					
					if(cGame.fighterData[group][7] < cGame.fighterData[group][20])
						cGame.fighterData[group][7] = cGame.fighterData[group][20];

					cGame.sprites[group].setAnimation(3);
					cGame.fighterData[group][19] ++;
				}
				break;
				
			case 2:
				cGame.fighterData[group][8] = cGame.fighterData[group][10] - 15;
				cGame20.setState(group, 300);
				break;
			}
			break;
			
		case 700:
			switch(cGame.fighterData[group][19])
			{
			case 0:
				cGame.sprites[group].setAnimation(44);
				cGame21.resetOffsets(group);
				cGame.fighterData[group][20] = cGame.objectTable[cGame.fighterData[group][11]][3] + 20;
				cGame.fighterData[group][19] ++;
				break;
				
			case 1:
				cGame21.updatePosition(group);
				
				if(cGame.sprites[group].isAtEnd())
				{
					cGame21.resetOffsets(group);
					
					if(cGame.fighterData[group][7] < cGame.fighterData[group][20])
						cGame.fighterData[group][7] = cGame.fighterData[group][20];

					cGame.sprites[group].setAnimation(3);
					cGame.fighterData[group][19] ++;
				}
				else if(cGame.fighterData[group][7] > cGame.fighterData[group][20])
				{
					cGame.fighterData[group][7] = cGame.fighterData[group][20];
					cGame21.resetOffsets(group);
					cGame.sprites[group].setAnimation(3);
					cGame.fighterData[group][19] ++;
				}
				break;
				
			case 2:
				cGame.fighterData[group][8] = cGame.fighterData[group][10] - 10;
				cGame20.setState(group, 800);
				break;
			}
			break;
			
		case 800:
			switch(cGame.fighterData[group][19])
			{
			case 0:
				if(group == 1)
				{
					int toss;
					// Racer 1 rolls its own index 12. A toss of 0 to 9 gives 50 - 4 * toss (50
					// down to 14), 10 to 19 gives 50 + 4 * (toss - 10) (50 up to 86), and anything
					// higher gives 100. For example, a toss of 13 gives 62.
					toss = cGame31.randomRange(0, 21);
					
					if(toss < 10)
						cGame.fighterData[group][12] = 50 - (toss * 4);
					else
						if(toss < 20)
							cGame.fighterData[group][12] = 50 + ((toss - 10) * 4);
						else
							cGame.fighterData[group][12] = 100;
				}

				cGame.fighterData[group][14] = 0;
				cGame.sprites[group].setAnimation(11);
				cGame.fighterData[group][19] ++;
				break;
				
			case 1:
				// Index 14 fills by getDifficultyOffset each tick and is capped at exactly 100.
				cGame.fighterData[group][14] += cGame21.getDifficultyOffset();
				
				if(cGame.fighterData[group][14] >= 100)
				{
					cGame.fighterData[group][14] = 100;
					cGame.fighterData[group][19] ++;
				}
				break;
				
			case 2:
				// Setting the sub-step back to 0 repeats the state, so racer 1 rolls index 12
				// again and the gauge refills from 0.
				if(cGame.sprites[group].atEnd)
					cGame.fighterData[group][19] = 0;
				break;
			}
			break;
			
		case 900:
			cGame.fighterData[group][8] = cGame.fighterData[group][10];
			cGame20.setState(group, 1100);
			break;
			
		case 1000:
			cGame.fighterData[group][8] = cGame.fighterData[group][10];
			cGame20.setState(group, 1100);
			break;
			
		case 1100:
			switch(cGame.fighterData[group][19])
			{
			case 0:
				// The current object index is saved so sub-step 2 can tell when the racer has
				// moved past it.
				cGame.fighterData[group][24] = cGame.fighterData[group][15];
				cGame.fighterData[group][13] = cGame.stageTime;
				cGame21.spawnEffect(group);
				cGame.sprites[group].setAnimation(11);
				cGame.fighterData[group][19] ++;
				break;
				
			case 1:
				// The racer waits more than 1000 ms of stage time from the value stored in index
				// 13.
				if(cGame.stageTime > (cGame.fighterData[group][13] + 1000))
				{
					cGame.fighterData[group][8] += 12;
					// The effect's y is index 8 in 8.8 fixed point. For example, 85 shifted left
					// by 8 is 21760.
					cGame.effects[group].y = cGame.fighterData[group][8] << 8;
					cGame.sprites[group].setAnimation(7);
					cGame.fighterData[group][19] ++;
				}
				break;
				
			case 2:
				cGame.fighterData[group][7] += cGame21.getHeight(group);

				// The racer returns to 100 only after index 15 passes the saved index and lands on
				// an object whose column 0 is 14.
				if(cGame.fighterData[group][15] > cGame.fighterData[group][24])
				{
					if(cGame.objectTable[cGame.fighterData[group][15]][0] == 14)
					{
						cGame21.clearEffect(group);
						cGame.fighterData[group][8] = cGame.fighterData[group][10];
						cGame20.setState(group, 100);
					}
				}
				break;
			}
			break;
			
		case 1200:
			// Each tick moves index 7 up by 4 and index 8 down by 4 until the animation ends.
			cGame.fighterData[group][7] += 4;
			cGame.fighterData[group][8] -= 4;
			
			if(cGame.sprites[group].isAtEnd())
			{
				cGame.sprites[group].setAnimation(49);
				cGame20.setState(group, 1300);
			}
			break;
			
		case 1300:
			cGame.fighterData[group][7] += 9;
			cGame.fighterData[group][8] -= 3;
			
			// Below the lower bound or at or above the upper bound, the racer lands in 1000 once
			// index 7 reaches index 12 + 20. Between the bounds it goes to 1400 at index 12 + 30,
			// so an index 12 of 62 needs 92.
			if(cGame.fighterData[group][14] < cGame21.getLowerBound(group))
			{
				if(cGame.fighterData[group][7] >= (cGame.fighterData[group][12] + 20))
				{
					cGame.sprites[group].setAnimation(43);
					cGame20.setState(group, 1000);
				}
			}
			else
				if(cGame.fighterData[group][14] < cGame21.getUpperBound(group))
				{
					if(cGame.fighterData[group][7] >= (cGame.fighterData[group][12] + 30))
					{
						cGame.sprites[group].setAnimation(43);
						cGame20.setState(group, 1400);
					}
				}
				else
					if(cGame.fighterData[group][7] >= (cGame.fighterData[group][12] + 20))
					{
						cGame.sprites[group].setAnimation(43);
						cGame20.setState(group, 1000);
					}
			break;
			
		case 1400:
			cGame.fighterData[group][7] += 15;
			cGame.fighterData[group][8] += 10;
			
			if(cGame.sprites[group].isAtEnd())
			{
				cGame.fighterData[group][8] = cGame.fighterData[group][10];

				// Index 8 is restored first. An object with column 0 equal to 16 then lowers it by
				// 10 and sends the racer to 800 instead of 100.
				if(cGame.fighterData[group][15] >= 0 && cGame.objectTable[cGame.fighterData[group][15]][0] == 16)
				{
					cGame.fighterData[group][8] = cGame.fighterData[group][10] - 10;
					cGame20.setState(group, 800);
				}
				else
					cGame20.setState(group, 100);
			}
			break;
		}
	}

}
