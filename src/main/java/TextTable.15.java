/*
 * Runs a two-car race mini-game and a title scene on a fixed 176x220 canvas, with every piece of
 * state held in static fields shared by all methods. initRace fills actorState rows 0 (player) and
 * 1 (rival). Each frame, updateRace handles input, the rival's timed moves and the race state
 * machine, and paintRace draws track, cars, gauges and hints from the same fields. The race state
 * runs 100 (the HUD strip slides away), 110 (positions reset), 120 (countdown), 130 (both cars run
 * a per-car state machine), 140 (the clip closes) and 150 (wait), and then updateRace returns
 * false. startTitle, updateTitleScene, paintTitle and stopTitle form the same
 * start/update/paint/release cycle for the title scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class TextTable extends GameCanvas implements Runnable
{
	public static int activeIndex = -1;
	static byte[] slotFlags = new byte[98];
	static byte[] resourceBytes;
	static byte[] smallBuffer = new byte[24];
	static int tickCount;
	static int frameIndex;
	static int bestValue = Integer.MAX_VALUE;
	static int levelIndex;
	static int screenId;
	static boolean firstRun = true;
	static boolean paused2;
	static int boxX;
	static int boxY;
	static int boxWidth;
	static int boxHeight;
	static SpriteSheet[] sprites;
	static byte[][] slotData = new byte[3][];
	static TextFont font;
	static byte[] primaryBytes = new byte[3];
	static byte[] secondaryBytes = new byte[3];
	static int menuState;
	static int scrollX;
	static int scrollY;
	static int scrollSpeed;
	static int menuX;
	static int menuY;
	static int menuWidth;
	static int menuHeight;
	static int itemCount;
	static int itemOffset;
	static int pageIndex;
	static int pageCount;
	static int timerStart;
	static int timerEnd;
	static int blinkTime;
	static int blinkState;
	static int fadeLevel;
	static GameSprite cursor;
	static int[] scoreTable;
	static int[] timeTable;
	static short[][] unitStats;
	static byte[][][] stringBank;
	static short[] frameOffsets;
	static int[][] levelData;
	static int currentTrack;
	static Graphics graphics;
	static byte[] keyStates;
	static long frameDelta;
	static boolean isCharacterReady;
	/**
	 * Progress value that a car's distance jumps to when it crosses the finish; it is
	 * 18*maxLanes-15, so 93 for six lanes.
	 */
	static int mapWidth;
	static int playerDistance;
	static int planeDistance;
	static int[][] carStats;
	static int state;
	static int raceTime;
	/**
	 * Despite the name, this is the delay between the rival's moves, so a larger value makes a
	 * slower rival.
	 */
	static int maxSpeed;
	static int lastEventTime;
	static int maxLanes;
	static GameSprite[] gauges;
	static boolean playerFinished;
	static boolean rivalFinished;
	static boolean overlayActive;
	static int titleTime;
	static int stateAge;
	static int stateId;
	static int subState;
	static int lastPickTime;
	static int activeUnit;
	static byte[] levelBytes;
	static GameSprite flash;
	static boolean introDone;
	/**
	 * Row 2 holds race setup and results: [1] picks lanes and rival delay, [2] and [3] are the
	 * player and rival unit indexes, and [4] and [5] are their finish times in raceTime units.
	 */
	static int[][] choiceTable;
	/**
	 * One row per car with 26 slots: [0] car state code, [1] climb per step, [2] launch level, [7]
	 * x, [8] y, [11] and [15] carStats indexes (-1 for none), [14] compared with the threshold
	 * getters, [18] unitStats index.
	 */
	static int[][] actorState;
	static byte[] backgroundBytes;
	static int cutoff;
	static GameSprite[] racers;
	/**
	 * Width of the black strip painted over the left of the race screen; state 100 shrinks it by
	 * 10 per frame.
	 */
	static int hudWidth;
	/**
	 * Width and height of the clip rectangle that shrinks during the closing transitions of both
	 * scenes.
	 */
	static int clipLimit;
	static int clipHeight2;
	static short[][] actorFrameData;
	private static Player[] players;

    private static boolean isNearObstacle(int carnum, int type, int tolerance)
	{
		// Returns false on -1 before carStats is indexed.
		int slot = actorState[carnum][11]; 
		if(slot==-1) return false;
		if(carStats[slot][0]!=type) return false;

		// Kind 18 uses a window 45 wide that ends at [3], narrowed by tolerance on both sides, and
		// unit 4 moves the lower bound 20 further in. With [3]=200 and tolerance 5 this gives x in
		// [160,195), or [180,195) for unit 4.
		if(carStats[slot][0]==18)
		{
			if(actorState[carnum][18]==4)
			{
				if(actorState[carnum][7]>=carStats[slot][3]-45+tolerance+20 &&
					actorState[carnum][7]<carStats[slot][3]-45+45-tolerance)
						return true;
			}
			else if(actorState[carnum][7]>=carStats[slot][3]-45+tolerance &&
					actorState[carnum][7]<carStats[slot][3]-45+45-tolerance)
					  return true;
		}
		else if(carStats[slot][0]==19)
		{
			// Kind 19 uses a 50-wide window, so [3]=200 and tolerance 5 gives [155,195).
			if(actorState[carnum][7]>=carStats[slot][3]-50+tolerance &&
				actorState[carnum][7]<carStats[slot][3]-50+50-tolerance)
					return true;
		}
		
		return false;
	}

	private static boolean isInPitZone(int carnum)
	{
		int slot = actorState[carnum][15];
		if(slot==-1) return false;
		// The window is 40 wide and starts 65 before [3]+[1] of the slot's entry; with [3]=100 and
		// [1]=80 it is [115,155).
		if(actorState[carnum][7]>=carStats[slot][3]+carStats[slot][1]-65 &&
			actorState[carnum][7]<carStats[slot][3]+carStats[slot][1]-65+40)
			  return true;
		return false;
	}

	private static boolean isPastPitZone(int carnum)
	{
		int slot = actorState[carnum][15];
		if(slot==-1) return false;
		// Starts exactly where the isInPitZone window ends, so for the same slot the two tests
		// never both hold.
		if(actorState[carnum][7]>=carStats[slot][3]+carStats[slot][1]-65+40)
			return true;
		return false;
	}

	private static void showHint(int carnum)
	{
		// Each state code tests its own condition and, when it holds, loads resource 372 for
		// paintRace to draw. This method never clears backgroundBytes.
		if(actorState[carnum][0]==300)
		{
			if(carStats[actorState[carnum][15]][0]==18 &&
				isInPitZone(carnum))
				backgroundBytes=(loadBytes(372));
		}
		else if(actorState[carnum][0]==800)
		{
			if(actorState[carnum][14]>=getLowHealthThreshold(carnum) &&
				actorState[carnum][14]<getHighHealthThreshold(carnum))
				backgroundBytes=(loadBytes(372));
		}
		else if(actorState[carnum][0]==100)
		{
			// A tolerance of 0 tests the full obstacle window.
			if((carStats[actorState[carnum][11]][0]==18 ||
				carStats[actorState[carnum][11]][0]==19)
				&& isNearObstacle(carnum, carStats[actorState[carnum][11]][0], 0))
				backgroundBytes=(loadBytes(372));
		}
	}

	private static void initPlayers()
	{
		// Row 2 is allocated but not filled here. racers[0] is not created here either, so racers
		// must already hold a sprite at index 0.
		actorState=new int[3][26];

		actorState[0][18]=choiceTable[2][2];
		actorState[0][2]=unitStats[actorState[0][18]][3];
		actorState[0][3]=unitStats[actorState[0][18]][4];
		// The player's climb per step comes from the unit table: a value of 7 gives 7/3+1 = 3.
		actorState[0][1]=(unitStats[actorState[0][18]][2]/3)+1;
		// player start position
		actorState[0][7]=41; 
		actorState[0][8]=159;

		actorState[0][17]=0;
		playerDistance=0;

		actorState[1][18]=choiceTable[2][3];
		actorState[1][2]=unitStats[actorState[1][18]][3];
		actorState[1][3]=unitStats[actorState[1][18]][4];
		// The rival's climb comes from actorFrameData rather than the player's formula.
		actorState[1][1]=actorFrameData[actorState[1][18]][2];
		// rival start position
		actorState[1][7]=10;	
		actorState[1][8]=98;

		actorState[1][17]=0;
		planeDistance=0;

		// The rival sprite faces the other way and starts on idle sequence 3.
		racers[1]=new GameSprite(sprites[unitStats[actorState[1][18]][0]], 0, 0);
		racers[1].mirror=1;
		racers[1].setSequence(3);
	}

	private static void initRace()
	{
		isCharacterReady=false;
		cutoff=0;

		initPlayers();
		introDone=true;
		
		gauges=new GameSprite[3];
		gauges[0]=new GameSprite(sprites[53], 0, 0);
		gauges[0].setSequence(0);
		playerFinished=false;

		gauges[1]=new GameSprite(sprites[53], 0, 0);
		gauges[1].setSequence(0);
		rivalFinished=false;

		// Starts the slide-out: hudWidth falls from 176 by 10 per frame and reaches zero or below
		// on the 18th frame.
		state = 100;
		raceTime  = 0;

		choiceTable[2][4]=0; // player time
		choiceTable[2][5]=0; // rival time
		
		backgroundBytes=null;

		// Harder settings add lanes, which makes the climb longer, and shorten the rival's delay;
		// any other value keeps the previous maxLanes and maxSpeed.
		switch(choiceTable[2][1])
		{
			case 0 : 
				maxLanes=6; 
				maxSpeed=750; 
				break;
			case 1 : 
				maxLanes=8; 
				maxSpeed=500; 
				break;
			case 2 : 
				maxLanes=10; 
				maxSpeed=250; 
				break;
			default: ;
		}
		
		hudWidth = 176;
		mapWidth = 18*maxLanes-15;
		
		resetPlayers();

		playSound(0, 1, 1, 100, 0);
	}

	private static void releaseRace()
	{
		// Everything is set to null, so initRace must run before updateRace or paintRace again.
		// The title's racers are gone too, so the title needs startTitle(true).
		resetPlayers();
		if (actorState != null) {
			for (int i = 0; i < actorState.length; i++) {
			    actorState[i] = null;
			}
			actorState = null;
		}
		if (racers != null) {
			for (int i = 0; i < racers.length; i++) {
			    racers[i] = null;
			}
			racers = null;
		}
		if (gauges != null) {
			for (int i = 0; i < gauges.length; i++) {
			    gauges[i] = null;
			}
			gauges = null;
		}
		isCharacterReady=false;
	}

	private static boolean updateRace()
	{
		// Pausing is blocked once the player has finished (state 170).
		if(keyStates[14]<0 && !paused2 && actorState[0][0]!=170)
			setPaused(true);
		
		// Player input is read before raceTime advances. The rival's timer then compares against
		// the updated time in the same frame.
		updateLeadCar();
		raceTime+=frameDelta;
		controlRivalCar();

		updateRaceState();

		updateGauges();
		
		// Becomes false when state 150 times out or the player presses key 5, which ends the race
		// scene.
		return introDone;
	}

	private static void paintRace()
	{
		int viewY=0;

		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);

		viewY=getHorizonOffset();

		if(state!=150)
		{
			// While the race closes, drawing is clipped to a shrinking rectangle centred on the
			// player car.
			if(state==140)
			{
				int dx=actorState[0][7]-clipLimit/2;
				int dy=actorState[0][8]+viewY-clipHeight2/2;

				// The clamps apply to the next frame's clip; this frame's offsets were already
				// worked out from the unclamped sizes.
				if(clipLimit<0) clipLimit=0;
				if(clipHeight2<0) clipHeight2=0;

				graphics.setClip(dx, dy, clipLimit, clipHeight2);

				drawTimer();
			}

			drawTrack(viewY);

			drawCar(1, viewY);
			drawCar(0, viewY);

			gauges[0].paint(graphics);
			gauges[1].paint(graphics);

			updateHint();

			drawTimer();
			drawScore();

			graphics.setColor(0);
			// During state 100 this strip hides the scene, and car 0 is then drawn on top of it.
			// If hudWidth is zero or less, nothing is filled.
			graphics.fillRect(0, 0, hudWidth, 220);

			if(hudWidth>0) drawCar(0, viewY);

			// isCharacterReady freezes every animation frame in the race.
			if(!isCharacterReady)
			{
				racers[0].advance();
				racers[1].advance();
				gauges[0].advance();
				gauges[1].advance();
			}
		}

		// The clip is reset so that hints and the menu draw on the full screen.
		if(state==140) graphics.setClip(0, 0, 176, 220);

		// draw hints 
		if(backgroundBytes!=null)
			sprites[60].drawBytes(graphics, backgroundBytes, 88, 40, Graphics.HCENTER | Graphics.VCENTER);
		
		if(screenId == 43 || 
			screenId == 44)
			updateMenu();
	}

	private static int getHorizonOffset()
	{
		int viewY=0;
		// Keeps the player no higher than row 89 on screen: y=60 gives viewY=29, which shifts the
		// whole scene down.
		if(actorState[0][8]<=89) viewY=89-actorState[0][8];
		return viewY;
	}
	
	private static void updateLeadCar()
	{
		switch(state)
		{
			case 130:
			// Key 5 launches the player from the waiting state 110, or gives another climb step
			// from 140 or 150.
			switch(actorState[0][0])
			{
				case 110:
				if(keyStates[5]==1)
				{
					racers[0].setSequence(41);
					actorState[0][0]=120;
				}
				break;

				case 140:
				case 150:
				if(keyStates[5]==1)
				{
					actorState[0][0]=150;
				}
				break;
			}
			break;

			case 150:
			// Ending early needs at least 1000 past the player's finish time, the same time state
			// 150 waits for.
			if(keyStates[5]==1 && raceTime>choiceTable[2][4]+1000)
				introDone=false;
		}
	}

	private static void controlRivalCar()
	{
		switch(state)
		{
			case 130:
			switch(actorState[1][0])
			{
				case 110:
				// The rival gets the same transitions as the player, but on a timer: one move each
				// maxSpeed units, 500 on difficulty 1.
				if(raceTime>=lastEventTime+maxSpeed)
				{
					racers[1].setSequence(41);
					actorState[1][0]=120;
					lastEventTime=raceTime;
				}
				break;
				
				case 140:
				case 150:
				if(raceTime>=lastEventTime+maxSpeed)
				{
					actorState[1][0]=150;
					lastEventTime=raceTime;
				}
			}
			break;
		}
	}

	private static void updateRaceState()
	{
		switch(state)
		{
			case 100 :
			hudWidth-=10;
			if(hudWidth<=0) state=110;
			break;

			case 110 :
			actorState[0][7]=41;
			actorState[1][7]=10;
			racers[0].setSequence(3);
			racers[1].setSequence(3);
			raceTime=0;
			state=120;
			break;

			case 120 :
			// Countdown: resource 386 before 1000 and 387 before 2000. The first frame at or past
			// 2000 shows 388 and starts the race at once, resetting raceTime to 0.
			if(raceTime<1000)
				backgroundBytes=(loadBytes(386));
			else if(raceTime<2000)
				backgroundBytes=(loadBytes(387));
			else if(raceTime<3500)
			{
				backgroundBytes=(loadBytes(388));
				raceTime=0;
				lastEventTime=0;
				actorState[0][0]=100;
				actorState[1][0]=100;
				resetPlayers();
				playSound(0, 4, 0, 100, 0);
				state=130;
			}
			break;

			case 130 :
			updateCar(0);
			updateCar(1);
			if(actorState[0][0]==170)
			{
				resetPlayers();
				// If the rival has not finished, its time is made up as the player's time plus
				// randomBetween(1000, 5000).
				if(actorState[1][0]!=170)
					choiceTable[2][5]=choiceTable[2][4]+randomBetween(1000, 5000);
				backgroundBytes=null;
				// A tie counts for the player, so sound 2 plays when the player's time is less
				// than or equal to the rival's.
				if(choiceTable[2][4]<=choiceTable[2][5])
					playSound(0, 2, 1, 100, 0);
				else playSound(0, 3, 1, 100, 0);
				clipLimit=176;
				clipHeight2=220;
				state=140;
			}
			break;

			case 140 :
			// The width reaches zero or below after 20 frames. The height goes negative first, and
			// paintRace clamps it.
			clipLimit-=9;
			clipHeight2-=12;
			if(clipLimit<=0) state=150;
			break;

			case 150 :
			if(raceTime>choiceTable[2][4]+1000)
				introDone=false;
		}
	}

	private static void updateCar(int carnum)
	{
		// Per-car states: 100/101 play the intro and place the car, 110 waits for a move, 120
		// launches, 130 rolls forward, 151/150 climb, 140 waits after a climb, 160 records the
		// finish, and 170 is terminal.
		switch(actorState[carnum][0])
		{
			case 100:
			{
				racers[carnum].setSequence(44);
				actorState[carnum][0]=101;
			}
			break;

			case 101:
			if(racers[carnum].isAtEnd())
			{
				if(carnum==0){
					actorState[carnum][7]=105;
					actorState[carnum][8]=136;
				}
				else if(carnum==1) {
					actorState[carnum][7]=90;
					actorState[carnum][8]=83;
				}

				racers[carnum].setSequence(3);
				actorState[carnum][0]=110;
			}
			break;

			case 110:
			if(carnum==0)
			{
				backgroundBytes=null;
				racers[carnum].setSequence(3);
			}
			break;

			case 120:
			if(racers[carnum].isAtEnd())
			{
				// The launch level in [2] sets the first rise: levels 1, 2 and 3 lift the car by
				// 8, 16 and 32 and set its distance to that value. Any other level adds nothing.
				if(actorState[carnum][2]==3)
				{
					actorState[carnum][7]+=40;
					actorState[carnum][8]-=32;
					if(carnum==0) 
						playerDistance=32;
					else if(carnum==1)
						planeDistance=32;
				}
				else if(actorState[carnum][2]==2)
				{
					actorState[carnum][7]+=40;
					actorState[carnum][8]-=16;
					if(carnum==0) 
						playerDistance=16;
					else if(carnum==1) 
						planeDistance=16;
				}
				else if(actorState[carnum][2]==1)
				{
					actorState[carnum][7]+=40;
					actorState[carnum][8]-=8;
					if(carnum==0)
						playerDistance=8;
					else if(carnum==1)
						planeDistance=8;
				}
				actorState[carnum][0]=130;
			}
			break;

			case 130:
			{
				racers[carnum].setSequence(42);
				// The car rolls right by [2] per frame until it passes its row's limit, then jumps
				// to its climb column.
				actorState[carnum][7]+=actorState[carnum][2];
				if(carnum == 0)
				{
					if(actorState[carnum][7] >= 110) {
						actorState[carnum][7] = 165;
						racers[carnum].setSequence(86);
						actorState[carnum][0]=151;
					}
				} else if(carnum == 1) {
					if(actorState[carnum][7] >= 56) {
						actorState[carnum][7] = 136;
						racers[carnum].setSequence(86);
						actorState[carnum][0]=151;
					}
				}
			}
			break;

			case 140:
			racers[carnum].loops=false;
			break;

			case 151:
			if(racers[carnum].isAtEnd())
			{
				racers[carnum].setSequence(87);
				actorState[carnum][0]=150;
			}
			break;

			case 150:
			{
				racers[carnum].loops=true;
				racers[carnum].setSequence(87);
				// Each climb step lifts the car by [1] and adds the same amount to its progress.
				actorState[carnum][8]-=actorState[carnum][1];
				if(carnum == 0)
					playerDistance+=actorState[carnum][1];
				else if(carnum == 1)
					planeDistance+=actorState[carnum][1];

				int car_ypos = 0, dist = 0;
				// update car position & distance
				if(carnum == 0) car_ypos = 136;
				else if(carnum == 1) car_ypos = 84;
				// Finish row: the car's base y, minus 18 per lane, plus the unit's [8]. For the
				// player with six lanes and [8]=0, this is 136-108 = 28.
				dist = car_ypos - (18*maxLanes);
				dist += unitStats[actorState[carnum][18]][8];
				// check if reached the finish line
				if(actorState[carnum][8] <= dist)
				{
					if(carnum == 0) playerDistance=mapWidth;
					else if(carnum == 1) planeDistance=mapWidth;
					actorState[carnum][0]=160;
				} 
				else if(racers[carnum].isAtEnd())
				{
					racers[carnum].loops=false;
					actorState[carnum][0]=140;
				}
			}
			break;

			case 160:
			racers[carnum].loops = false;
			if(carnum == 0) { //check to which car set raceResult
				playerFinished=true;
				// Finish times are taken from raceTime, which counts from the start signal.
				choiceTable[2][4]=raceTime;
			} else if(carnum == 1) {
				rivalFinished=true;
				choiceTable[2][5]=raceTime;
			}
			
			actorState[carnum][0]=170;
			break;
		}
	}
    
    private static void updateGauges()
    {
        // Recomputed every frame, so a gauge shows sequence 1 only while its car is finished.
        if(playerFinished)
            gauges[0].setSequence(1);
        else gauges[0].setSequence(0);

        if(rivalFinished)
            gauges[1].setSequence(1);
        else gauges[1].setSequence(0);
    }

	private static void drawTrack(int viewY)
	{
		// The ground tile repeats every 67 pixels, at x = 0, 67 and 134.
		for(int dx=0; dx<=176; dx+=64+3)
			sprites[53].drawGlyph(graphics, 5, dx, 110+viewY, 0, 0, 0);
		
		sprites[53].drawGlyph(graphics, 7, 15, 82+viewY, 0, 0, 0);
		sprites[53].drawGlyph(graphics, 8, 60, 161+viewY, 0, 0, 0);
		sprites[53].drawGlyph(graphics, 8, 31, 107+viewY, 0, 0, 0);
		sprites[53].drawGlyph(graphics, 9, 151, 156+viewY, 0, 0, 0);
		sprites[53].drawGlyph(graphics, 9, 122, 104+viewY, 0, 0, 0);

		// The gauge columns sit on the glyph 9 posts drawn just above.
		drawGauge(0, 151, 156, viewY);
		drawGauge(1, 122, 104, viewY);
	}

	private static void drawGauge(int carnum, int dx, int dy, int viewY)
	{
		// Draws maxLanes+1 line glyphs 18 apart, upward from 20 above dy, with a cap at the top.
		// With dy=156 and six lanes, lines run from 136 to 28, and the cap is at 28.
		int dy2=dy-20;
		int dy1=dy2-18*maxLanes;

		// draw the lines
		while(dy1<=dy2)
		{
			sprites[53].drawGlyph(graphics, 10, dx, dy2+viewY, 0, 0, 0);
			dy2-=18;
		}
		sprites[53].drawGlyph(graphics, 11, dx, dy1+viewY, 0, 0, 0);

		// place the gauge marker on top of the lines
		gauges[carnum].x=(dx-2)<<8;
		gauges[carnum].y=(dy1+viewY-6)<<8;
	}

	private static void drawCar(int carnum, int viewY)
	{
		// Sprites take 8.8 fixed-point coordinates, so pixel positions are shifted left by 8, with
		// viewY added to y.
		racers[carnum].x=actorState[carnum][7]<<8;
		racers[carnum].y=(actorState[carnum][8]+viewY)<<8;
		racers[carnum].paint(graphics);
	}

	private static void updateHint()
	{
		if(state==130)
		{
			// While the player waits at 110, the hint stays on steadily.
			if(actorState[0][0]==110)
			{
				backgroundBytes=(loadBytes(372));
				return;
			}else if(actorState[0][0]==150 || 
				actorState[0][0]==140)
			{
				// While climbing, the hint blinks: it shows at each 250-step mark and clears 100
				// later. For example, with cutoff 0 it shows at 250, clears at 350 and shows again
				// at 500. This runs at paint rate.
				if(raceTime>=cutoff+250)
				{
					backgroundBytes=(loadBytes(372));
					cutoff=raceTime;
				}
				else if(raceTime>=cutoff+100) backgroundBytes=null;
				return;
			}
		}
	}

	private static void drawTimer()
	{
		String timeText=formatTime(0, 2);

		// Any other state shows formatTime(0, 2).
		if(state==130)
			timeText=formatTime(raceTime, 2);
		else if(state==150)
		{
			// After the race, the larger of the two finish times is shown.
			if(choiceTable[2][4]<=choiceTable[2][5])
				timeText=formatTime(choiceTable[2][5], 2);
			else timeText=formatTime(choiceTable[2][4], 2);
		}

		showMessage(timeText);
	}

	private static void drawScore()
	{
		drawProgressBar(playerDistance, planeDistance);
	}

	/**
	 * With create false, racers must still hold the seven title sprites from an earlier
	 * startTitle(true). After releaseRace it holds nothing.
	 */
	private static void startTitle(boolean create)
	{
		overlayActive=true;
		titleTime=0;
		stateAge=0;
		lastPickTime=0;

		setScene(100);

		if(create)
		{
			racers=new GameSprite[7];
			racers[0]=new GameSprite(sprites[unitStats[0][0]], 0, 123);
			racers[1]=new GameSprite(sprites[unitStats[2][0]], 0, 130);
			racers[2]=new GameSprite(sprites[unitStats[6][0]], 0, 116);
			racers[4]=new GameSprite(sprites[unitStats[3][0]], 0, 130);
			racers[6]=new GameSprite(sprites[unitStats[1][0]], 0, 123);
			racers[5]=new GameSprite(sprites[unitStats[5][0]], 0, 116);
			racers[3]=new GameSprite(sprites[unitStats[4][0]], 0, 130);
		}

		// Start x values are in 8.8 fixed point and all lie left of the screen, so the cars start
		// offscreen.
		racers[0].x=-18*256;
		racers[1].x=-42*256;
		racers[2].x=-53*256;
		racers[4].x=-74*256;
		racers[6].x=-158*256;
		racers[5].x=-18*256;
		racers[3].x=-18*256;

		clipLimit=176;
		clipHeight2=220;

		backgroundBytes=null;
		levelBytes=null;

		// The flash sprite is rebuilt on every start, whatever create is.
		flash=new GameSprite(sprites[37], 0, 0);
		flash.setSequence(12);
		activeUnit=0;

		resetPlayers();
		
		playSound(0, 9, 1, 100, 0);
	}

	private static void stopTitle(boolean destroy)
	{
		resetPlayers();

		// With destroy false, racers is kept so that startTitle(false) can reuse it.
		if(destroy && racers!=null) {
			for (int i = 0; i < racers.length; i++) {
			    racers[i] = null;
			}
			racers = null;
		}
		backgroundBytes=null;
		levelBytes=null;
		flash=null;

		overlayActive=false;
	}

	private static boolean updateTitleScene()
	{
		// Pausing is allowed only before scene 300.
		if(keyStates[14]<0 && stateId<300 && !paused2)
			setPaused(true);

		titleTime+=frameDelta;

		// Key 5 or key 15 ends the title, but only in scene 400. The caller sees false on the next
		// return.
		if((keyStates[5]==1 ||keyStates[15]<0 ) && stateId==400)
		{
			overlayActive=false;
		}

		return overlayActive;
	}

	private static void paintTitle()
	{
		int dx, dy;

		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);

		if(stateId<400)
		{
			if(stateId==300)
			{
				// In scene 300, a clip centred on (88,123) narrows the sky and caption.
				dx=88-clipLimit/2;
				dy=123-clipHeight2/2;

				if(clipLimit<0) clipLimit=0;
				if(clipHeight2<0) clipHeight2=0;

				graphics.setClip(dx, dy, clipLimit, clipHeight2);
			}

			if(!isCharacterReady) stepSequence();
			
			drawSky();

			font.currentPalette=14;
			font.drawBytes(graphics, loadBytes(53), 175, 219, Graphics.RIGHT | Graphics.BOTTOM);

			if(stateId==300) graphics.setClip(0, 0, 176, 220);
		}

		drawTitleCars();

		// Every 2000 units of titleTime, a new car is picked for the flash, and the offsets below
		// place the flash relative to that car.
		if(titleTime>=lastPickTime+2000)
		{
			activeUnit=randomBetween(0, 7);
			lastPickTime=titleTime;
		}

		flash.x=racers[activeUnit].x;
		flash.y=racers[activeUnit].y;
		// flash offset position
		switch(activeUnit)
		{
			case 0: flash.x+=21*256; flash.y-=29*256; break;
			case 1: flash.x+=12*256; flash.y-=12*256; break;
			case 2: flash.x+=15*256; flash.y-=14*256; break;
			case 3: flash.x+=15*256; flash.y-=12*256; break;
			case 4: flash.x+=22*256; flash.y-=25*256; break;
			case 5: flash.x+=17*256; flash.y-=37*256; break;
			case 6: flash.x+=18*256; flash.y-=22*256; break;
		}

		// paint the flash at that position
		if(!(activeUnit==2 && slotFlags[84]==0) && 
			flash.x>>8 >=0 && flash.x>>8 <176)
			flash.paint(graphics);

		if(!isCharacterReady)
			flash.advance();

		if(backgroundBytes!=null)
		{
			sprites[60].drawWrappedText(graphics, backgroundBytes, 88, 50, Graphics.HCENTER | Graphics.BOTTOM, 176, 0, -1);
			drawOverlay();
		}

		if(levelBytes!=null)
		{
			font.currentPalette=1;
			font.drawBytes(graphics, levelBytes, 88, 170, Graphics.HCENTER | Graphics.VCENTER);
		}
		
		if(stateId<300){
			if(screenId == 43 || 
				screenId == 44)
				updateMenu();
		}
		else if(isCharacterReady)
		{
			isCharacterReady=false;
			setPaused(false);
		}
	}

	private static void setScene(int newStateId)
	{
		stateId=newStateId;
		// Every scene change restarts subState at 0.
		subState=0;
	}

	private static void drawSky()
	{
		for(int dx=0-stateAge; dx<=176; dx+=64+3)
			if(dx+64+3>=0) sprites[53].drawGlyph(graphics, 5, dx, 110, 0, 0, 0);
	}

	private static void drawTitleCars()
	{
		// Paint order decides overlap, with later cars drawn on top. Car 2 is drawn only when
		// slotFlags[84] is set, but all seven cars are advanced.
		if(slotFlags[84]!=0) racers[2].paint(graphics);
		racers[0].paint(graphics);
		racers[6].paint(graphics);
		racers[1].paint(graphics);
		racers[4].paint(graphics);
		racers[5].paint(graphics);
		racers[3].paint(graphics);

		if(!isCharacterReady)
		{
			for(int i=0; i<racers.length; i++)
				racers[i].advance();
		}
	}

	private static void drawOverlay()
	{
		drawParticles(graphics);
	}

}
