/*
 * Runs a two-actor side-scrolling race over a track built from fixed segment rows, moving each
 * actor through a numbered state machine and drawing the scene. buildLevel fills dialogRows with
 * each segment's type, length and start position. advanceTrack then moves each actor's
 * current-segment and next-segment indices along those rows as its track x (actorState column 7)
 * grows. stepActor performs the motion and animation for each state, while updateAi and
 * updateOpponent choose transitions such as entering a zone or launching from the power meter. All
 * state lives in static arrays indexed by actor, so buildLevel must run before anything reads
 * dialogRows.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	static int frameCounter;
	static int cursorMode;
	static int levelIndex;
	static int cursorIndex;
	static int cursorX;
	static boolean angleDirty;
	static boolean paused;
	static int cameraX3 = 0;
	static int cameraY3 = 0;
	static int cursorRow;
	static int cursorColumn;
	static boolean busy;
	static int scrollX;
	static int scrollY;
	static int lastTime;
	static boolean blockedFlag;
	static int elapsed;
	static int currentSpriteId = -1;
	static int gameKey;
	static boolean forceRefresh;
	static boolean firstFrame = true;
	static boolean paused2;
	static int cursorX2;
	static int cursorY2;
	static int cursorZ;
	static BitmapFont[] sprites;
	static byte[][] frameData = new byte[3][];
	static byte[][] rawData = new byte[3][];
	static byte[] buffer;
	static Image backBuffer;
	static Graphics backGraphics;
	static boolean hasSavedGame;
	static BitmapFont dialog;
	static boolean autoPlay;
	static int accentColor;
	static int activePage;
	static int pageOffset = 0;
	static int battleResult;
	static boolean dialogOpen;
	static boolean canUndo;
	static BattleUnit focusSprite;
	static Actor activeActor;
	static BattleUnit heroActor;
	/**
	 * Rows indexed by an actor's column 18; updateOpponent copies columns 3 and 4 into the actor's
	 * columns 2 and 3.
	 */
	static short[][] actorStats;
	static Graphics screenGraphics;
	static int dialogTimer;
	static int dialogRow;
	/**
	 * One row per track segment: column 0 type, column 1 length, column 2 a per-type value set by
	 * the builders, column 3 start position computed by buildLevel.
	 */
	static int[][] dialogRows;
	/**
	 * Track x where the last segment ends, set by buildLevel.
	 */
	static int dialogLines;
	/**
	 * While true, sprites are still drawn but their animations do not advance.
	 */
	static boolean menuReturn;
	static int[][] intCells;
	/**
	 * Per-actor ints: 0 state, 19 step, 7 track x, 8 y, 10 resting y, 11 next segment, 15 current
	 * segment (-1 none), 16 last segment left, 14 power 0..100, 12 actor 1's power target or
	 * launch x, 20 target x, 22/23 last animation offsets, 2–4 stats, 13/24 saved timer and
	 * segment.
	 */
	static int[][] actorState;
	/**
	 * Text drawn by drawBanner; while null nothing is drawn, and loadCue only ever sets it.
	 */
	static byte[] cueSound;
	/**
	 * Sprite per actor; x and y are stored shifted left by 8, so pixel values are shifted back
	 * with >> 8.
	 */
	static Actor[] actorSlots;
	/**
	 * Per-actor extra sprite, non-null only between createEffect and clearEffect.
	 */
	static Actor[] effects;
	static short[][] spriteFrames;
	static InputStream resourceStream;

	private static void stepActor(int actor)
	{
		// Within each state, column 19 counts steps, and step 0 does one-time setup such as
		// choosing the animation.
		switch(actorState[actor][0])
		{
			// Both states only set animation 0 once and then stay; 1500 is entered when the
			// current segment is the finish.
			case 50:
			case 1500:
				switch(actorState[actor][19])
				{
					case 0:
						actorSlots[actor].setAnimation(0);
						actorState[actor][19] ++;
						break;
				}
				break;
			case 100:
				switch(actorState[actor][19])
				{
					case 0:
						actorState[actor][14] = 0;
						actorSlots[actor].setAnimation(4);
						actorState[actor][19] ++;
						break;
					case 1:
						actorState[actor][7] += getDoubleSpeed(actor);
						// Reaching the start of a type 15, 16 or 17 segment while running starts
						// the 1100 fall sequence; the finish check below runs after it and wins if
						// both hold.
						if(isTrackReached(actor))
							setState(actor, 1100);
						if(actorState[actor][15] > -1 && dialogRows[actorState[actor][15]][0] == 254)
						{
							setState(actor, 1500);
						}
						break;
				}
				break;
			// Moves by animation 11's own offsets, then switches to animation 0 and goes to state
			// 300.
			case 200:
				switch(actorState[actor][19])
				{
					case 0:
						actorSlots[actor].setAnimation(11);
						resetMotion(actor);
						actorState[actor][19]++;
						break;
					case 1:
						updateMotion(actor);
						if(actorSlots[actor].isAnimationDone())
						{
							resetMotion(actor);
							actorSlots[actor].setAnimation(0);
							actorState[actor][19]++;
						}
						break;
					case 2:
						setState(actor, 300);
						break;
				}
				break;
			case 300:
				switch(actorState[actor][19])
				{
					case 0:
						actorState[actor][14] = 100;
						actorSlots[actor].setAnimation(1);
						actorState[actor][19] ++;
						break;
					case 1:
						// Leaving the type-15 window before updateAi chooses an exit goes through
						// 900 into the 1100 fall sequence.
						if(isClearOfTrack(actor))
						{
							setState(actor, 900);
						}
						actorState[actor][7] += getStepX(actor);
						break;
				}
				break;
			case 400:
				switch(actorState[actor][19])
				{
					case 0:
						actorSlots[actor].setAnimation(12);
						resetMotion(actor);
						actorState[actor][19]++;
						break;
					case 1:
						updateMotion(actor);
						if(actorSlots[actor].isAnimationDone())
						{
							resetMotion(actor);
							actorSlots[actor].setAnimation(0);
							actorState[actor][19]++;
						}
						break;
					case 2:
						setState(actor, 100);
						break;
				}
				break;
			// Follows animation 14, but x is clamped to at most the next segment's start + 25, and
			// raised to it if short when the animation ends; e.g. a start of 700 gives a target of
			// 725.
			case 500:
				switch(actorState[actor][19])
				{
					case 0:
						actorState[actor][14] = 0;
						actorSlots[actor].setAnimation(14);
						actorState[actor][20] = dialogRows[actorState[actor][11]][3] + 25;
						resetMotion(actor);
						actorState[actor][19]++;
						break;
					case 1:
						updateMotion(actor);
						if(actorSlots[actor].isAnimationDone())
						{
							resetMotion(actor);
							if(actorState[actor][7] < actorState[actor][20])
								actorState[actor][7] = actorState[actor][20];
							actorSlots[actor].setAnimation(0);
							actorState[actor][19] ++;
							break;
						}
						if(actorState[actor][7] > actorState[actor][20])
						{
							actorState[actor][7] = actorState[actor][20];
							resetMotion(actor);
							actorSlots[actor].setAnimation(0);
							actorState[actor][19] ++;
						}
						break;
					case 2:
						// Raises the actor 10 above its resting y for the power phase.
						actorState[actor][8] = actorState[actor][10] - 10;
						setState(actor, 800);
						break;
				}
				break;
			// Like 500, but the target is start + 7, x is only raised to it, and the actor returns
			// to state 300 raised by 15.
			case 600:
				switch(actorState[actor][19])
				{
					case 0:
						actorSlots[actor].setAnimation(14);
						resetMotion(actor);
						actorState[actor][20] = dialogRows[actorState[actor][11]][3] + 7;
						actorState[actor][19]++;
						break;
					case 1:
						updateMotion(actor);
						if(actorSlots[actor].isAnimationDone())
						{
							resetMotion(actor);
							if(actorState[actor][7] < actorState[actor][20])
								actorState[actor][7] = actorState[actor][20];
							actorSlots[actor].setAnimation(0);
							actorState[actor][19] ++;
						}
						break;
					case 2:
						actorState[actor][8] = actorState[actor][10] - 15;
						setState(actor, 300);
						break;
				}
				break;
			// Entered from running in a type-16 zone; behaves like 500 with a start + 20 target.
			case 700:
				switch(actorState[actor][19])
				{
					case 0:
						actorSlots[actor].setAnimation(11);
						resetMotion(actor);
						actorState[actor][20] = dialogRows[actorState[actor][11]][3] + 20;
						actorState[actor][19]++;
						break;
					case 1:
						updateMotion(actor);
						if(actorSlots[actor].isAnimationDone())
						{
							resetMotion(actor);
							if(actorState[actor][7] < actorState[actor][20])
								actorState[actor][7] = actorState[actor][20];
							actorSlots[actor].setAnimation(0);
							actorState[actor][19] ++;
							break;
						}
						if(actorState[actor][7] > actorState[actor][20])
						{
							actorState[actor][7] = actorState[actor][20];
							resetMotion(actor);
							actorSlots[actor].setAnimation(0);
							actorState[actor][19] ++;
						}
						break;
					case 2:
						actorState[actor][8] = actorState[actor][10] - 10;
						setState(actor, 800);
						break;
				}
				break;
			case 800:
				switch(actorState[actor][19])
				{
					case 0:
						// Only actor 1 draws a launch target: ret below 10 gives 50 − 4·ret (3 →
						// 38), below 20 gives 50 + 4·(ret − 10) (15 → 70), otherwise 100.
						if (actor == 1)
						{
							int ret;
							if((ret = randomRange(0, 21)) < 10)
								actorState[actor][12] = 50 - 4 * ret;
							else if(ret < 20)
								actorState[actor][12] = 50 + 4 * (ret - 10);
							else
								actorState[actor][12] = 100;
						}
						actorState[actor][14] = 0;
						actorSlots[actor].setAnimation(2);
						actorState[actor][19]++;
						break;
					case 1:
						// Power rises by 4 plus the level number each step and is capped at 100.
						actorState[actor][14] += getPowerGoal();
						if(actorState[actor][14] >= 100)
						{
							actorState[actor][14] = 100;
							actorState[actor][19]++;
						}
						break;
					case 2:
						// When the cycle ends the step returns to 0, so power restarts at 0 and
						// actor 1 draws a new target; the meter keeps cycling until a launch.
						if(actorSlots[actor].cycleEnded)
						{
							actorState[actor][19] = 0;
						}
						break;
				}
				break;
			// States 900 and 1000 both restore the resting y before the 1100 sequence.
			case 900:
				actorState[actor][8] = actorState[actor][10];
				setState(actor, 1100);
				break;
			case 1000:
				actorState[actor][8] = actorState[actor][10];
				setState(actor, 1100);
				break;
			case 1100:
				switch (actorState[actor][19])
				{
					case 0:
						// Remembers the current segment so step 2 can wait for a later one.
						actorState[actor][24] = actorState[actor][15];
						actorState[actor][13] = dialogTimer;
						createEffect(actor);
						actorSlots[actor].setAnimation(2);
						actorState[actor][19] ++;
						break;
					case 1:
						// After dialogTimer runs more than 1000 past the stored value, the actor
						// and its effect drop by 12; the effect's y is stored shifted by 8.
						if(dialogTimer > actorState[actor][13] + 1000)
						{
							actorState[actor][8] += 12;
							effects[actor].y = actorState[actor][8] << 8;
							actorSlots[actor].setAnimation(1);
							actorState[actor][19] ++;
						}
						break;
					case 2:
						actorState[actor][7] += getSpeed(actor);
						// Recovery ends only on a type-14 segment after the remembered one; y is
						// restored and running resumes.
						if(actorState[actor][15] > actorState[actor][24] && dialogRows[actorState[actor][15]][0] == 14)
						{
							clearEffect(actor);
							actorState[actor][8] = actorState[actor][10];
							setState(actor, 100);
						}
						break;
				}
				break;
			// Rises diagonally until animation 8 ends.
			case 1200:
				actorState[actor][7] += 4;
				actorState[actor][8] -= 4;
				if(actorSlots[actor].isAnimationDone())
				{
					actorSlots[actor].setAnimation(16);
					setState(actor, 1300);
				}
				break;
			// Column 12 now holds the launch x. Power in [low, high) flies 30 past it and lands
			// through 1400; power outside that range flies 20 and goes through 1000 into the fall
			// sequence. With column 2 = 1 the range is 30..69, so power 55 lands and 80 falls.
			case 1300:
				actorState[actor][7] += 9;
				actorState[actor][8] -= 3;
				if(actorState[actor][14] < getLowThreshold(actor))
				{
					if(actorState[actor][7] >= actorState[actor][12] + 20)
					{
						actorSlots[actor].setAnimation(10);
						setState(actor, 1000);
					}
				} else if(actorState[actor][14] < getHighThreshold(actor))
				{
					if(actorState[actor][7] >= actorState[actor][12] + 30)
					{
						actorSlots[actor].setAnimation(10);
						setState(actor, 1400);
					}
				} else
				{
					if(actorState[actor][7] >= actorState[actor][12] + 20)
					{
						actorSlots[actor].setAnimation(10);
						setState(actor, 1000);
					}
				}
				break;
			// Descends until the animation ends; on a type-16 segment the actor goes straight back
			// to the power phase raised by 10, otherwise it runs again.
			case 1400:
				actorState[actor][7] += 15;
				actorState[actor][8] += 10;
				if(actorSlots[actor].isAnimationDone())
				{
					actorState[actor][8] = actorState[actor][10];
					if(actorState[actor][15] >= 0 && dialogRows[actorState[actor][15]][0] == 16) {
						actorState[actor][8] = actorState[actor][10] - 10;
						setState(actor, 800);
					} else
						setState(actor, 100);
				}
				break;
		}
	}

	// Column 0 holds the actor's state, column 19 the step within that state.
	private static void setState(int actor, int state)
	{
		// Resetting the step makes the new state's setup branch run on the next stepActor call.
		actorState[actor][0]	= state;
		actorState[actor][19]	= 0;
	}

	private static void drawScrolling(int c)
	{
		// Tiles backBuffer every 132 pixels; Java's remainder keeps the sign, so x = 150 gives h =
		// −18 and copies at −18 and 114. The condition below draws the start marker only while x
		// is under 128.
		int h = -actorState[c][7] % 132;
		screenGraphics.drawImage(backBuffer, h, 10, 0);
		screenGraphics.drawImage(backBuffer, h + 132, 10, 0);
		if(-actorState[c][7] > -128)
			sprites[17].drawFrame(screenGraphics, 2 + 2, 29-actorState[c][7], 0, 0, 0, 0);
	}

	private static void buildLevel()
	{
		// Exactly 34 rows: each layout makes 29 builder calls, and five of them are addRampGroup,
		// which writes two rows.
		dialogRows = new int[34][4];
		switch(intCells[0][1])
		{
			case 0:
				// The innermost call runs first and writes row 0, so each layout reads from the
				// finish (outermost) back to the start (innermost); every builder returns the next
				// free row.
				addFinish(addGap(addRampGroup(addBarrier(addGap(addEnd(addGap(addRampGroup(addGap(addEnd(
					addRampGroup(addGap(addEnd(addGap(addRampGroup(addGap(addGap(addBarrier(addBarrier(addGap(
					addEnd(addGap(addRampGroup(addGap(addEnd(addGap(addBarrier(addGap(addEnd(0
				))))) ))))) ))))) ))))) ))))) ))));
				break;
			case 1:
				addFinish(addGap(addBarrier(addBarrier(addGap(addGap(addRampGroup(addGap(addBarrier(addBarrier(
					addGap(addEnd(addGap(addRampGroup(addGap(addEnd(addRampGroup(addGap(addEnd(addGap(
					addRampGroup(addGap(addEnd(addEnd(addGap(addRampGroup(addBarrier(addGap(addEnd(0
				))))) ))))) ))))) ))))) ))))) ))));
				break;
			case 2:
				addFinish(addGap(addBarrier(addBarrier(addGap(addGap(addRampGroup(addGap(addBarrier(addBarrier(
					addGap(addEnd(addGap(addRampGroup(addGap(addEnd(addRampGroup(addGap(addEnd(addGap(
					addRampGroup(addGap(addEnd(addEnd(addGap(addRampGroup(addBarrier(addGap(addEnd(0
				))))) ))))) ))))) ))))) ))))) ))));
				break;
		}
		// Starts are cumulative: row 0 starts at 200, and each row starts where the previous one
		// ends, e.g. a 44-long row 0 puts row 1 at 244.
		dialogRows[0][3] = 200;
		int i;
		for (i = 1; i < dialogRows.length; i++)
			dialogRows[i][3] = dialogRows[i - 1][3] + dialogRows[i - 1][1];
		dialogLines = dialogRows[dialogRows.length - 1][3] + dialogRows[dialogRows.length - 1][1];
	}

	private static void drawTrack(int c, int x, int y)
	{
		int o = -actorState[c][7] + x;
		int i;
		// Stops at the first segment starting past pixel 128 and skips those ending left of 0.
		// Type 255 is never drawn; type 254 is drawn as frame 6, raised by 12, and ends the loop.
		for(i = 0; i < dialogRows.length && dialogRows[i][3] + o <= 128; i++)
			if(dialogRows[i][3] + dialogRows[i][1] + o >= 0)
			{
				if(dialogRows[i][0] != 255)
				{
					if(dialogRows[i][0] == 254)
					{
						sprites[17].drawPlainFrame(screenGraphics, 2 + 4, dialogRows[i][3] + o, y - 12);
						break;
					}
					sprites[17].drawFrame(screenGraphics, dialogRows[i][0], dialogRows[i][3] + o, y, 0, 0, 0);
				}
			}
	}

	private static void advanceTrack(int c)
	{
		int a;
		// The current segment moves to column 16 once x passes its end, and the next segment
		// becomes current once x reaches its start. Releasing first lets one call leave a segment
		// and enter the next; column 11 becomes −1 after the last row.
		if((a = actorState[c][15]) >= 0 && a < dialogRows.length && actorState[c][7] > dialogRows[a][3] + dialogRows[a][1])
		{
			actorState[c][16] = a;
			actorState[c][15] = -1;
		}
		if((a = actorState[c][11]) >= 0 && a < dialogRows.length && actorState[c][7] >= dialogRows[a][3])
		{
			actorState[c][15] = a;
			if(a + 1 >= dialogRows.length)
				actorState[c][11] = -1;
			else
				actorState[c][11] = a + 1;
		}
	}
	private static void drawPlayer(int ph)
	{
		// The player stays at screen x 44; the animation offsets already added to the track
		// position by updateMotion are subtracted here.
		actorSlots[ph].x = (44 - actorState[ph][22] ) << 8;
		actorSlots[ph].y = (actorState[ph][8] - actorState[ph][23] ) << 8;
		actorSlots[ph].draw(screenGraphics);
		if(!menuReturn)
			actorSlots[ph].advanceFrame();
	}
	private static void drawRival(int player, int rival)
	{
		// The rival is placed relative to the player's fixed x 44 by the gap between their track
		// positions, or at its own x while that is still left of 44.
		int rivalX = actorState[rival][7] + actorState[rival][9];
		int offsetDiff = actorState[rival][9] - actorState[player][9];
		int distance = actorState[rival][7] - actorState[player][7];

		if(rivalX < 44 + offsetDiff)
			actorSlots[rival].x = (rivalX - actorState[rival][22] ) << 8;
		else if(44 + distance + offsetDiff >= 0 ||
				44 + distance + offsetDiff < 128)
			actorSlots[rival].x = (44 + distance + offsetDiff - actorState[rival][22]) << 8;
		actorSlots[rival].y = (actorState[rival][8] - actorState[rival][23]) << 8;
		actorSlots[rival].draw(screenGraphics);
		if(!menuReturn)
			actorSlots[rival].advanceFrame();
	}
	private static void updateAi(int c)
	{
		// Same transitions as updateOpponent with zone margin 0, except that state 800 launches on
		// every call with no power check, storing the launch x in column 12.
		switch(actorState[c][0])
		{
			case 100:
				if (isInZone(c, 15, 0))
				{
					setState(c, 200);
				} else if (isInZone(c, 16, 0))
				{
					setState(c, 700);
				}
				break;
			case 200:
				break;
			case 300:
				if(isAtStop(c))
				{
					// isAtStop is true for any current segment that is not type 15, so the exit
					// depends on the next segment: type 16 goes to 500, type 15 to 600, anything
					// else to 400.
					if(dialogRows[actorState[c][11]][0] == 16)
						setState(c, 500);
					else if(dialogRows[actorState[c][11]][0] == 15)
						setState(c, 600);
					else
						setState(c, 400);
				} else
				{
					// Power recovers by 25 per call, capped at 100.
					actorState[c][14] += getRecoverRate();
					if(actorState[c][14] > 100)
					{
						actorState[c][14] = 100;
					}
				}
				break;
			case 800:
				{
					actorState[c][12] = actorState[c][7];
					actorSlots[c].setAnimation(8);
					setState(c, 1200);
				}
				break;
		}
	}
	private static void updateOpponent(int c)
	{
		// More than 128 ahead of actor 0, the opponent's stats become 1, which gives the narrowest
		// launch window (30..69) and slow speeds; otherwise the stats come from its rows in
		// actorStats and spriteFrames.
		if(actorState[c][7] > actorState[0][7] + 128)
		{
			actorState[c][2] = 1;
			actorState[c][3] = 1;
			actorState[c][4] = 1;
		}
		else
		{
			actorState[c][2] = actorStats[actorState[c][18]][3];
			actorState[c][3] = actorStats[actorState[c][18]][4];
			actorState[c][4] = spriteFrames[actorState[c][18]][5];
		}
		switch(actorState[c][0])
		{
			case 100:
				// A margin of 10 trims both ends of the zone, so the opponent enters it later and
				// leaves it earlier.
				if(isInZone(c, 15, 10))
				{
					setState(c, 200);
					return;
				} else if(isInZone(c, 16, 10))
				{
					setState(c, 700);
					break;
				}

				break;
			case 200:
				break;
			case 300:
				if (isAtStop(c)) {
					if (dialogRows[actorState[c][11]][0] == 16) {
						setState(c, 500);
						return;
					} else if (dialogRows[actorState[c][11]][0] == 15) {
						setState(c, 600);
						return;
					} else {
						setState(c, 400);
						return;
					}
				} else {
					actorState[c][14] += getRecoverRate();
					if(actorState[c][14] > 100)
					{
						actorState[c][14] = 100;
					}
				}
				break;
			case 800:
				// Launches once the cycling power passes the random target drawn in stepActor;
				// column 12 is then reused for the launch x.
				if(actorState[c][14] > actorState[c][12])
				{
					actorState[c][12] = actorState[c][7];
					actorSlots[c].setAnimation(8);
					setState(c, 1200);
				}
				break;
		}

	}
	private static void showStatus()
	{
		// Shows zero time until dialogRow reaches 300, then actor 0's column 17.
		String mes = formatTime(0, 0); {
			if(dialogRow >= 300)
				mes = formatTime(actorState[0][17], 0);
		}
		drawHeader(mes);
	}
	private static void drawDistance()
	{
		drawProgressBar(actorState[0][7], actorState[1][7]);
	}
	private static void drawBanner()
	{
		if(cueSound != null)
		{
			drawPanel(32, 26, 64, 16, 0xffffff);
			dialog.anchor = 0;
			dialog.drawText(screenGraphics, cueSound, 64, 34, 3);
		}
	}

	private static void updateMotion(int c)
	{
		// Adds only the change in the animation's offsets since the last call, e.g. 3 then 7 moves
		// x by 4. resetMotion must run when an animation starts so the first change counts from 0.
		actorState[c][7] += actorSlots[c].getOffset(false) - actorState[c][22];
		actorState[c][8] += actorSlots[c].getOffset(true) - actorState[c][23];
		actorState[c][22] = actorSlots[c].getOffset(false);
		actorState[c][23] = actorSlots[c].getOffset(true);
	}
	private static void resetMotion(int c)
	{
		actorState[c][22] = 0;
		actorState[c][23] = 0;
	}
	private static int getDoubleSpeed(int c)
	{
		return actorState[c][4] << 1;
	}
	private static int getSpeed(int c)
	{
		return actorState[c][4];
	}
	private static int getStepX(int c)
	{
		return actorState[c][3];
	}
	private static int getRecoverRate()
	{
		return 5 * 5;
	}
	private static int getPowerGoal()
	{
		// Grows with the level in intCells[0][1]; level 2 gives 6 per step.
		return 4 + intCells[0][1];
	}
	private static int getLowThreshold(int c)
	{
		// With column 2 = s the window is [(4 − s)·10, 100 − (4 − s)·10): s = 1 gives 30..69, s =
		// 3 gives 10..89.
		return (4 - actorState[c][2]) * 10;
	}
	private static int getHighThreshold(int c)
	{
		return 100 - (4 - actorState[c][2]) * 10;
	}

	private static void createEffect(int c)
	{
			effects[c] = new Actor(sprites[9], 44, actorState[c][8]);
			effects[c].setAnimation(0);
	}
	private static void clearEffect(int c)
	{
		effects[c] = null;
	}
	private static void drawEffect(int c)
	{
		if(effects[c] != null)
		{
			effects[c].draw(screenGraphics);
			if(!menuReturn)
				effects[c].advanceFrame();
		}
	}
	private static void drawPowerMeter(int c)
	{
		if(actorState[c][0] == 800)
		{
			// Scales power 0..100 to 0..40, e.g. 55 → 22, and draws it 20 left of and 30 above the
			// sprite's pixel position.
			int percent = actorState[c][14]
				* 40 / 100;
			drawMeter((actorSlots[c].x >> 8) - 20,
					(actorSlots[c].y >> 8) - 30,
					percent);
		}
	}

	private static boolean isTrackReached(int c)
	{
		if(actorState[c][11] == -1)
			return false;
		// Types 14, 254 and 255 never trigger it.
		if(dialogRows[actorState[c][11]][0] != 14
				&& dialogRows[actorState[c][11]][0] != 255
				&& dialogRows[actorState[c][11]][0] != 254)
		{
			if(actorState[c][7] >= dialogRows[actorState[c][11]][3])
				return true;
			return false;
		}
		return false;
	}
	private static boolean isInZone(int c, int type, int adjust)
	{
		int ret;
		if((ret = actorState[c][11]) == -1)
			return false;
		if(dialogRows[ret][0] != type)
			return false;
		// A type-15 zone is [start − 35 + adjust, start − adjust), and a type-16 zone runs 10
		// further; start 500 with adjust 10 gives 475..489 for type 15.
		if(dialogRows[ret][0] == 15)
		{
			if(actorState[c][7] >= dialogRows[ret][3] - 35 + adjust
					&& actorState[c][7] < dialogRows[ret][3] - 35 + 35 - adjust)
				return true;
			return false;
		}
		if(dialogRows[ret][0] == 16)
		{
			if(actorState[c][7] >= dialogRows[ret][3] - 35 + adjust
					&& actorState[c][7] < dialogRows[ret][3] - 35 + 45 - adjust)
				return true;
			return false;
		}
		return false;
	}
	private static boolean isAtStop(int c)
	{
		int ret;
		// With no current segment the answer is false; any non-type-15 segment counts as a stop;
		// on type 15, x must be from start + 34 to start + 104 inclusive.
		if((ret = actorState[c][15]) == -1)
			return false;
		else if(dialogRows[ret][0] != 15)
			return true;
		else if(actorState[c][7] >= dialogRows[ret][3] + 69 - 35
				&& actorState[c][7] <= dialogRows[ret][3] + 69 + 35)
			return true;
		return false;
	}
	private static boolean isClearOfTrack(int c)
	{
		int ret;
		// Only x strictly between start + 5 and start + 69 on a type-15 segment counts as not
		// clear.
		if((ret = actorState[c][15]) == -1)
			return false;
		else if(dialogRows[ret][0] == 15
				&& actorState[c][7] > dialogRows[ret][3] + 5
				&& actorState[c][7] < dialogRows[ret][3] + 69)
			return false;
		return true;
	}
	private static	void loadCue(int c)
	{
		// Needs both a current and a next segment; the cue is set exactly where the next move
		// would succeed, and this method never clears it.
		if(actorState[c][15] >= 0 && actorState[c][11] >= 0)
		{
			if(actorState[c][0] == 300)
			{
				if(dialogRows[actorState[c][15]][0] == 15
						&& isAtStop(c))
					cueSound = getEntry(142 + 1);
			}
			else if(actorState[c][0] == 800)
			{
				if((actorState[c][14] >= getLowThreshold(c)) && (actorState[c][14] < getHighThreshold(c)))
					cueSound = getEntry(142 + 1);
			}
			else if(actorState[c][0] == 100)
				if ((dialogRows[actorState[c][11]][0] == 15)
						|| (dialogRows[actorState[c][11]][0] == 16))
					if (isInZone(c, dialogRows[actorState[c][11]][0], 0))
						cueSound = getEntry(142 + 1);
		}
	}

	private static int addRampGroup(int index)
	{
		// Writes a type-16 row and then a type-17 row, so the index advances by 2; the layouts
		// depend on the 34-row total.
		dialogRows[index][0] = 16;
		dialogRows[index][1] = 43;
		dialogRows[index][2] = 19;
		dialogRows[index + 1][0] = 17;
		dialogRows[index + 1][1] = 21;
		dialogRows[index + 1][2] = 27;
		return index + 2;
	}
	private static int addBarrier(int index)
	{
		dialogRows[index][0] = 15;
		dialogRows[index][1] = 89;
		dialogRows[index][2] = 21;

		return index + 1;
	}
	private static int addGap(int index)
	{
		dialogRows[index][0] = 14;
		dialogRows[index][1] = 44;
		dialogRows[index][2] = 11;
		return index + 1;
	}
	private static int addEnd(int index)
	{
		// Type 255 rows add track length but are never drawn; type 254 marks the finish, ending
		// drawTrack and sending a running actor to state 1500.
		dialogRows[index][0] = 255;
		dialogRows[index][1] = 44;
		dialogRows[index][2] = 0;
		return index + 1;
	}
	private static int addFinish(int index)
	{
		dialogRows[index][0] = 254;
		dialogRows[index][1] = 44;
		dialogRows[index][2] = 0;
		return index + 1;
	}
}
