/*
 * Runs a short two-racer race sequence, draws parts of the race display (message box, progress
 * bar, gauge), formats race times, applies the player character's speed and collision response,
 * and awards achievements. All state is static and shared: updateRaceStart advances raceStep one
 * step per call and reads clock, ratingDiff and racerStats, then fills raceTimes, which
 * cumulativeTime and formatTime later add up. Sprite and unit coordinates are 8.8 fixed point, so
 * x >> 8 is the pixel column, and speeds are in 1/256 pixel. Drawing goes to gfxBuffer, whose clip
 * is the full 176x220 area.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class TextTable extends GameCanvas implements Runnable {

	/**
	 * Seven slots of 14 bytes each; a slot counts as active when its first byte is non-zero.
	 */
	static byte[] racerSlots = new byte[98];
	static byte[] byteTable;
	static int lastAchievement;
	/**
	 * Each entry is 0 while not earned; checkAchievements awards entries at 0 when a condition
	 * holds, or entries already set to 2, and marks them 3.
	 */
	static byte[] achievements = new byte[24];
	static int currentStage;
	static int auxCounter;
	static Unit touchedMapEntity;
	/**
	 * Same 8.8 form as sprite coordinates; for example 0x5800 >> 8 is pixel 88.
	 */
	static int[] framePositions = {
		0x5800, 0x1E00, 0xAE00, 0x1E00, 0xAE00, 0x6C00, 0xAE00, 0xBA00, 0x5800, 0xBA00, 0x200, 0xBA00, 0x200, 0x6C00, 0x200,
		0x1E00
	};
	/**
	 * Indices 0 to 6 are the racers checked by the achievement code, 11 is the unit placed near
	 * the player when it stops, and 24 is the player character.
	 */
	static Unit[] actors = new Unit[56];
	/**
	 * Unit dragged along with the player; updatePlayerMovement updates its action and facing, and
	 * sets it to null once it is released.
	 */
	static Unit pushedUnit;
	static BitmapFont[] sheets;
	static int mapWidth;
	static int mapRows;
	static int auxIndex;
	static int touchedMapEntityId;
	static BitmapFont sDebugFont;
	static AnimatedSprite gaugeSprite;
	static boolean toggled;
	static int unlockMask;
	static int[] bMapObjects = new int[48];
	static int characterType;
	static int[] intTable;
	static int[] offsets;
	static int stepCount;
	static int stepLimit;
	static byte[] tileBytes;
	static int[] slotValues;
	static byte[][][] layerData;
	static short[] shortTable;
	static int resetCount;
	static Graphics gfxBuffer;
	static byte[] state;
	static int elapsedTime;
	static AnimatedSprite leftEffect;
	static AnimatedSprite rightEffect;
	static int lastCommand;
	static int clock;
	/**
	 * Column 2 is passed to positionActor for the race effects, and column 4 is the fixed part of
	 * a leg's time in cumulativeTime.
	 */
	static int[][] racerStats;
	static AnimatedSprite[] raceSprites;
	static int ratingDiff;
	/**
	 * Current step (0 to 5) of updateRaceStart; step 5 is final and holds.
	 */
	static int raceStep;
	static int leftIndex;
	static int rightIndex;
	/**
	 * Entry 0 or 1 first holds the clock value when a runner arrives, then step 4 replaces it with
	 * a random leg time.
	 */
	static int[] raceTimes;
	private static Player[] sounds;

	/**
	 * Command 300 puts sprite 0 on the left and sprite 2 on the right, and 400 swaps them. Any
	 * other command keeps the previous leftIndex and rightIndex. Step 0 falls straight into step 1
	 * so the first frame already moves.
	 */
	private static void updateRaceStart(int commandIndex) {
		switch (raceStep) {
			case 0:
			if (commandIndex == 300) {
				leftIndex = 0;
				raceSprites[leftIndex].x = 17408;
				raceSprites[leftIndex].y = 38144;
				rightIndex = 2;
				raceSprites[rightIndex].x = 57856;
				raceSprites[rightIndex].y = 38144;
			}
			else if (commandIndex == 400) {
				leftIndex = 2;
				raceSprites[leftIndex].x = 17408;
				raceSprites[leftIndex].y = 38144;
				rightIndex = 0;
				raceSprites[rightIndex].x = 57856;
				raceSprites[rightIndex].y = 38144;
			}

			leftEffect.setSequence(-1);
			rightEffect.setSequence(-1);
			raceSprites[leftIndex].setSequence(3);
			raceSprites[rightIndex].setSequence(19);
			resetPlayers();
			playSound(0, 7, 1, 100, 0);
			// Later steps compare clock against the arrival time, so it must start from zero here.
			clock = 0;
			raceStep++;
			// falls through
			case 1:
			// Moves 5 px per call: from 57856 (226 px) it reaches 136 px after 18 calls, then
			// snaps to exactly 136 px (34816).
			raceSprites[rightIndex].x -= 1280;

			if (raceSprites[rightIndex].x >> 8 <= 136) {
				raceSprites[rightIndex].x = 34816;

				if (commandIndex == 300)
					raceTimes[0] = clock;
				else if (commandIndex == 400) {
					raceTimes[1] = clock;
				}

				// ratingDiff picks one of three outcomes: below -43 gives effect 10, -43 to 41
				// gives effect 1, and 42 or more gives effect 12. Command 300 uses racerStats rows
				// 0 and 1, and 400 uses rows 1 and 2.
				if (ratingDiff < -43) {
					if (commandIndex == 300) {
						leftEffect.setSequence(10);
						rightEffect.setSequence(10);
						positionActor(leftEffect, racerStats[0][2],
								raceSprites[leftIndex].x,
								raceSprites[leftIndex].y, true, false);
						positionActor(rightEffect, racerStats[1][2],
								raceSprites[rightIndex].x,
								raceSprites[rightIndex].y, false, false);
					}
					else if (commandIndex == 400) {
						leftEffect.setSequence(10);
						rightEffect.setSequence(10);
						positionActor(leftEffect, racerStats[1][2],
								raceSprites[leftIndex].x,
								raceSprites[leftIndex].y, true, false);
						positionActor(rightEffect, racerStats[2][2],
								raceSprites[rightIndex].x,
								raceSprites[rightIndex].y, false, false);
					}
					raceSprites[leftIndex].setSequence(34);

					if (rightIndex == 3)
						raceSprites[rightIndex].setSequence(54);
					else {
						raceSprites[rightIndex].setSequence(33);
					}

				}
				else if (ratingDiff < 42) {
					if (commandIndex == 300) {
						leftEffect.setSequence(1);
						rightEffect.setSequence(1);
						positionActor(leftEffect, racerStats[0][2],
								raceSprites[leftIndex].x,
								raceSprites[leftIndex].y, true, false);
						positionActor(rightEffect, racerStats[1][2],
								raceSprites[rightIndex].x,
								raceSprites[rightIndex].y, false, false);
					}
					else if (commandIndex == 400) {
						leftEffect.setSequence(1);
						rightEffect.setSequence(1);
						positionActor(leftEffect, racerStats[1][2],
								raceSprites[leftIndex].x,
								raceSprites[leftIndex].y, true, false);
						positionActor(rightEffect, racerStats[2][2],
								raceSprites[rightIndex].x,
								raceSprites[rightIndex].y, false, false);
					}
					raceSprites[leftIndex].setSequence(3);
					raceSprites[rightIndex].setSequence(2);
				}
				else {
					if (commandIndex == 300) {
						leftEffect.setSequence(12);
						rightEffect.setSequence(12);
						positionActor(leftEffect, racerStats[0][2],
								raceSprites[leftIndex].x,
								raceSprites[leftIndex].y, true, false);
						positionActor(rightEffect, racerStats[1][2],
								raceSprites[rightIndex].x,
								raceSprites[rightIndex].y, false, false);
					}
					else if (commandIndex == 400) {
						leftEffect.setSequence(12);
						rightEffect.setSequence(12);
						positionActor(leftEffect, racerStats[1][2],
								raceSprites[leftIndex].x,
								raceSprites[leftIndex].y, true, false);
						positionActor(rightEffect, racerStats[2][2],
								raceSprites[rightIndex].x,
								raceSprites[rightIndex].y, false, false);
					}
					raceSprites[leftIndex].setSequence(95);
					raceSprites[rightIndex].setSequence(96);
				}

				raceStep++;
			}
			break;
			// Waits 2000 or 1000 clock units after the stored arrival time, or for the left
			// sprite's animation to end when ratingDiff is 42 or more, then clears both effects.
			case 2:
			if (ratingDiff < -43) {
				if (commandIndex == 300) {
					if (clock >= raceTimes[0] + 2000) {
						leftEffect.setSequence(-1);
						rightEffect.setSequence(-1);
						raceStep++;
					}
					// Leaves the whole switch, so command 300 never reaches the 400 check below.
					break;
				}

				if (commandIndex == 400) {
					if (clock >= raceTimes[1] + 2000) {
						leftEffect.setSequence(-1);
						rightEffect.setSequence(-1);
						raceStep++;
					}

				}

			}
			else if (ratingDiff < 42) {
				if (commandIndex == 300) {
					if (clock >= raceTimes[0] + 1000) {
						leftEffect.setSequence(-1);
						rightEffect.setSequence(-1);
						raceStep++;
					}
					break;
				}

				if (commandIndex == 400) {
					if (clock >= raceTimes[1] + 1000) {
						leftEffect.setSequence(-1);
						rightEffect.setSequence(-1);
						raceStep++;
					}

				}

			}
			else if (raceSprites[leftIndex].isAtEnd()) {
				leftEffect.setSequence(-1);
				rightEffect.setSequence(-1);
				raceSprites[leftIndex].setSequence(3);
				raceSprites[rightIndex].setSequence(3);
				raceStep++;
			}

			break;
			// Both sprites move left each call, the right one at 5 px and the left one at 10 px.
			// The right one stops at 68 px (17408) for command 300, or at 65 px (16640) for
			// command 400.
			case 3:
			raceSprites[rightIndex].setSequence(3);
			raceSprites[rightIndex].x -= 1280;

			if (commandIndex == 300) {
				if (raceSprites[rightIndex].x >> 8 <= 68) {
					raceSprites[rightIndex].setSequence(3);
					raceSprites[rightIndex].x = 17408;
					raceStep++;
				}

			}
			else if (commandIndex == 400) {
				if (raceSprites[rightIndex].x >> 8 <= 65) {
					raceSprites[rightIndex].setSequence(3);
					raceSprites[rightIndex].x = 16640;
					raceStep++;
				}

			}

			raceSprites[leftIndex].setSequence(19);
			raceSprites[leftIndex].x -= 2560;
			break;
			// A higher ratingDiff gives a shorter leg time: below -43 draws from 4000 to 4999, up
			// to 41 from 3000 to 3999, and otherwise from 2000 to 2999.
			case 4:
			if (commandIndex == 300) {
				if (ratingDiff < -43) {
					raceTimes[0] = randomBetween(4000, 4999);
				}
				else if (ratingDiff < 42) {
					raceTimes[0] = randomBetween(3000, 3999);
				}
				else {
					raceTimes[0] = randomBetween(2000, 2999);
				}

			}
			else if (commandIndex == 400) {
				if (ratingDiff < -43) {
					raceTimes[1] = randomBetween(4000, 4999);
				}
				else if (ratingDiff < 42) {
					raceTimes[1] = randomBetween(3000, 3999);
				}
				else {
					raceTimes[1] = randomBetween(2000, 2999);
				}

			}

			raceStep++;
			break;
			case 5:
			// Final step; raceStep is not advanced, so each later call only records the command
			// again.
			lastCommand = commandIndex;
			break;
			default:
			break;
		}

	}

	/**
	 * Paints frame 0 of sheet 49 at pixel (88, 110), then draws the text in palette 14 of the
	 * debug font.
	 */
	private static void showMessage(String text) {
		sheets[49].paint(gfxBuffer, 0, 88, 110, 0, 0, 0);
		sDebugFont.currentPalette = 14;
		sDebugFont.drawString(gfxBuffer, text, 22, 1, 20);
	}

	/**
	 * Both values are clamped to elapsedTime and mapped to x = 6 + v * 143 / elapsedTime, which
	 * runs from 6 to 149. For example, with elapsedTime 60000 and v 30000, x is 77. elapsedTime
	 * must be non-zero. Marker 8 for i is painted after marker 9, so it is drawn on top.
	 */
	private static void drawProgressBar(int i, int state) {
		gfxBuffer.setColor(8897847);
		gfxBuffer.fillRect(0, 180, 176, 40);
		gfxBuffer.setColor(16777215);
		// The 3-px white strip is partly covered by the 2-px black strip that follows, which
		// leaves a 1-px white line at y 182.
		gfxBuffer.fillRect(0, 180, 176, 3);
		gfxBuffer.setColor(0);
		gfxBuffer.fillRect(0, 180, 176, 2);
		sheets[52].paint(gfxBuffer, 0, 88, 190, 0, 0, 0);
		state = 6 + Math.min(state, elapsedTime) * 143 / elapsedTime;
		sheets[52].paint(gfxBuffer, 9, state, 196, 0, 0, 0);
		i = 6 + Math.min(i, elapsedTime) * 143 / elapsedTime;
		sheets[52].paint(gfxBuffer, 8, i, 196, 0, 0, 0);
		gfxBuffer.setColor(255);
		gfxBuffer.fillTriangle(168, 214, 174, 214, 171, 217);
	}

	/**
	 * Sums racerStats[k][4] + raceTimes[k] over the legs before leg l. Leg 0 and any value other
	 * than 1 or 2 give 0.
	 */
	private static int cumulativeTime(int l) {

		if (l == 0)
			return 0;

		if (l == 1) {
			return racerStats[0][4] + raceTimes[0];
		}

		if (l == 2) {
			return racerStats[0][4] + raceTimes[0] + racerStats[1][4] +
					raceTimes[1];
		}

		return 0;
	}

	// formats milliseconds as mm:ss:cc, optionally adding the times of earlier legs
	private static String formatTime(int l, int i) {

		// A negative i skips the earlier legs and formats l on its own.
		if (i >= 0)
			l += cumulativeTime(i);

		// Example: 83456 gives 1 minute, 23 seconds and (83456 - 23000 - 60000) / 10 = 45
		// hundredths, so "01:23:45".
		i = l / 1000 / 60;
		int sec = l / 1000 - i * 60;
		l = (l - sec * 1000 - i * 60 * 1000) / 10;

		// More than 99 minutes does not fit in two digits, so the result is capped at 99:59:99.
		if (i > 99) {
			i = 99;
			sec = 59;
			l = 99;
		}

		String s;

		if (i < 10)
			s = "" + 0 + i;
		else
			s = "" + "" + i;

		s += ":";

		if (sec < 10)
			s += "" + 0 + sec;
		else
			s += "" + "" + sec;

		s += ":";

		if (l < 10)
			s += "" + 0 + l;
		else
			s += "" + "" + l;

		return s;
	}

	/**
	 * x and y are 8.8 coordinates. bounds are in 8.8 as well, which is why they are shifted before
	 * setClip.
	 */
	private static void drawGauge(int x, int y, int sequence, int clipInset, int fill) {
		gaugeSprite.model = sheets[67];
		gaugeSprite.x = x;
		gaugeSprite.y = y;
		gaugeSprite.setSequence(sequence);
		int[] bounds = gaugeSprite.getBounds(false);
		int left = bounds[0];
		int top = bounds[1];
		int width = bounds[2] - left;
		int height = bounds[3] - top;

		// The gauge background is frame 9 of the same sheet, drawn 8 px below y.
		sheets[67].paint(gfxBuffer, 9, (x >> 8) + 0, (y >> 8) + 0 + 8, 0, 0, 0);

		// The bar shrinks toward the centre as fill grows. For fill 20 it starts 19 px right of x
		// and is 19 px wide. The outline drawn after the sprite is 1 px wider on each side.
		if (fill > 0) {
			gfxBuffer.setColor(1638144);
			gfxBuffer.fillRect((x >> 8) + 0 + fill * 30 / 100 +
							13, (y >> 8) + 0 + 15,
					32 - fill * 60 / 100 - 1, 5);
		}

		// clipInset cuts that many pixels off the right edge of the sprite.
		if (clipInset != 0) {
			gfxBuffer.setClip(left >> 8, top >> 8, (width >> 8) - clipInset, height >> 8);
		}
		gaugeSprite.paint(gfxBuffer);
		// Restores the full-screen clip so that later drawing is not cut off.
		gfxBuffer.setClip(0, 0, 176, 220);

		if (fill > 0) {
			gfxBuffer.setColor(16777215);
			gfxBuffer.drawRect(
					(x >> 8) + 0 + fill * 30 / 100 + 13 - 1,
					(y >> 8) + 0 + 15, 32 - fill * 60 / 100,
					5);
		}

	}

	private static void updatePlayerMovement() {
		// Directions are 0 up, 1 down, 2 left and 3 right, as the speed changes below show; values
		// of 4 or more count as no input.
		int l4 = findActiveSlot();
		Unit character = actors[24];
		int l = character.posX;
		int l1 = character.posY;
		setCameraFocus(character, 0, 0);

		if (l4 >= 4) {
			l4 = -1;
		}

		int character_dir = character.direction;

		// only check for collisions if we're turning
		if (l4 != -1 && character_dir != l4) {
			// The old sequence is kept so a blocked turn can be undone. Codes 1, 2, 3, 4 and 6, or
			// bit 0x40, block a turn.
			int k2 = character.layers[0].sequence;
			character.setSprite(0, 8 + l4);
			character.direction = l4;
			int i2 = countBlockingTiles(character);

			// cancel turn
			if (i2 == 1 || i2 == 2 || i2 == 3 || i2 == 6 || i2 == 4 || (i2 & 0x40) != 0) {
				l4 = -1;
				character.direction = character_dir;
				character.setSprite(0, k2);
			}

		}

		// The pressed direction adds 56 per call. Speed on the other axis drops by 112 toward zero
		// and never changes sign. Moving sequences are 8 to 11, one per direction.
		if (l4 != -1) {
			character.direction = l4;

			if (l4 == 3) {
				if (character.speedY != 0) {
					if (character.speedY > 0) {
						character.speedY -= 112;

						if (character.speedY < 0) {
							character.speedY = 0;
						}

					}
					else if (character.speedY < 0) {
						character.speedY += 112;

						if (character.speedY > 0) {
							character.speedY = 0;
						}

					}

				}

				character.setSprite(0, 11);
				character.speedX += 56;
			}
			else if (l4 == 2) {
				if (character.speedY != 0) {
					if (character.speedY > 0) {
						character.speedY -= 112;

						if (character.speedY < 0) {
							character.speedY = 0;
						}

					}
					else if (character.speedY < 0) {
						character.speedY += 112;

						if (character.speedY > 0) {
							character.speedY = 0;
						}

					}

				}

				character.setSprite(0, 10);
				character.speedX -= 56;
			}
			else if (l4 == 0) {
				if (character.speedX != 0) {
					if (character.speedX > 0) {
						character.speedX -= 112;

						if (character.speedX < 0) {
							character.speedX = 0;
						}

					}
					else if (character.speedX < 0) {
						character.speedX += 112;

						if (character.speedX > 0) {
							character.speedX = 0;
						}

					}

				}

				character.setSprite(0, 8);
				character.speedY -= 56;
			}
			else if (l4 == 1) {
				if (character.speedX != 0) {
					if (character.speedX > 0) {
						character.speedX -= 112;

						if (character.speedX < 0) {
							character.speedX = 0;
						}

					}
					else if (character.speedX < 0) {
						character.speedX += 112;

						if (character.speedX > 0) {
							character.speedX = 0;
						}

					}

				}

				character.setSprite(0, 9);
				character.speedY += 56;
			}

		}
		else {
			// With no input, each axis drops by 112 per call; 150 becomes 38 and then 0. When an
			// axis reaches zero, a moving sequence (8 or more) becomes its idle form, 4 lower.
			if (character.speedX != 0) {
				if (character.speedX > 0) {
					character.speedX -= 112;

					if (character.speedX <= 0) {
						character.speedX = 0;

						if (character.layers[0].sequence >= 8) {
							character.setSprite(0, character.layers[0].sequence - 4);
						}
					}
				}
				else if (character.speedX < 0) {
					character.speedX += 112;

					if (character.speedX >= 0) {
						character.speedX = 0;

						if (character.layers[0].sequence >= 8) {
							character.setSprite(0, character.layers[0].sequence - 4);
						}

					}

				}

			}

			if (character.speedY != 0) {
				if (character.speedY > 0) {
					character.speedY -= 112;

					if (character.speedY <= 0) {
						character.speedY = 0;

						if (character.layers[0].sequence >= 8) {
							character.setSprite(0, character.layers[0].sequence - 4);
						}

					}

				}
				else if (character.speedY < 0) {
					character.speedY += 112;

					if (character.speedY >= 0) {
						character.speedY = 0;

						if (character.layers[0].sequence >= 8) {
							character.setSprite(0, character.layers[0].sequence - 4);
						}

					}

				}

			}

		}

		// momentum
		int character_seq = character.layers[0].sequence;

		// While the player moves, the pushed unit takes action 65 and follows the input direction.
		// When the player idles (sequences 4 to 7), it takes action 69 and faces the same way.
		if (pushedUnit != null) {
			if (character_seq >= 8) {
				if (l4 != -1) {
					pushedUnit.direction = l4;
					pushedUnit.facing = l4;
				}

				pushedUnit.action = 65;
			}
			else if (character_seq >= 4) {
				pushedUnit.direction = character_seq - 4;
				pushedUnit.facing = character_seq - 4;
				pushedUnit.action = 69;
			}

		}

		// The position is only moved for the blocking test; the values saved at entry are put back
		// afterward, so this method changes speeds but never the position.
		character.posX += character.speedX;
		character.posY += character.speedY;

		int l3;

		// bounce back off blocking tiles at the moved position
		if (character.direction != -1) {
			l3 = countBlockingTiles(character);

			// Code 9 also blocks here, though not when turning.
			if (l3 == 1 || l3 == 2 || l3 == 3 || l3 == 6 ||
					l3 == 4 || l3 == 9 || (l3 & 0x40) != 0) {

				if (pushedUnit != null) {
					pushedUnit.setSprite(1, 13);
					pushedUnit.timer = 32;
				}

				// Bounces back at a quarter of the speed, so 400 becomes -100. A result smaller
				// than 56 in size is zeroed, so 200 becomes -50 and then 0.
				character.speedX = -1 * (character.speedX >> 2);
				character.speedY = -1 * (character.speedY >> 2);

				if (character.speedX > -56 && character.speedX < 56) {
					character.speedX = 0;
				}

				if (character.speedY > -56 && character.speedY < 56) {
					character.speedY = 0;
				}

				if (character.speedX == 0 && character.speedY == 0 &&
						character.layers[0].sequence >= 8) {
					character.setSprite(0, character.layers[0].sequence - 4);
				}

			}

		}

		character.posX = l;
		character.posY = l1;

		if (!character.isMoving() && characterType >= 142) {
			if (state[6] < 0 || state[5] < 0) {
				if (character_seq >= 8) {
					character.setSprite(0, character_seq - 4);
				}

				if (pushedUnit != null) {
					pushedUnit.snapToTile();
					pushedUnit.resting = true;
					pushedUnit = null;
				}

				bMapObjects[36] = character.posX;
				bMapObjects[37] = character.posY;

				actors[11].posX = character.posX;
				actors[11].posY = character.posY;

				if (((actors[11].posX / 16) >> 8) + 3 <
						mapWidth) {
					actors[11].posX += 8192;
				}
				else {
					actors[11].posX -= 8192;
				}

				if (((actors[11].posY / 16) >> 8) + 3 <
						mapRows) {
					actors[11].posY += 8192;
				}
				else {
					actors[11].posY -= 8192;
				}

				actors[11].mode = 2;
				setCameraFocus(actors[11], 0, 0);
				touchedMapEntity = null;
				touchedMapEntityId = 0;
				runScriptStep(11, 0);
			}

		}

	}

	/**
	 * Awards at most one achievement per call, with earlier checks taking priority. Each award
	 * sets lastAchievement, starts a dialog and marks the entry 3.
	 */
	private static void checkAchievements() {

		if (achievements[0] == 0 && characterType >= 95) {
			if (allRacersAbove(2, 5500)) {
				startDialog(228, 237, 1, null, 0);
				lastAchievement = 0;
				achievements[0] = 3;
				return;
			}
		}

		if (achievements[1] == 0 && characterType >= 95) {
			if (allRacersAbove(1, 5500)) {
				startDialog(228, 238, 1, null, 0);
				lastAchievement = 1;
				achievements[1] = 3;
				return;
			}
		}

		if (achievements[3] == 0 && characterType >= 121) {
			if (allRacersAbove(0, 7500)) {
				startDialog(228, 240, 1, null, 0);
				lastAchievement = 3;
				achievements[3] = 3;
				return;
			}
		}

		if (achievements[20] == 2) {
			startDialog(236, 255, 1, null, 0);
			lastAchievement = 20;
			achievements[20] = 3;
			return;
		}

		if (achievements[21] == 2) {
			startDialog(236, 257, 1, null, 0);
			lastAchievement = 21;
			achievements[21] = 3;
			return;
		}

		if (achievements[22] == 2) {
			startDialog(236, 256, 1, null, 0);
			lastAchievement = 22;
			achievements[22] = 3;
			return;
		}

		if (achievements[23] == 2) {
			startDialog(232, 464, 1, null, 0);
			lastAchievement = 23;
			achievements[23] = 3;
			return;
		}

		// Achievements 17, 18 and 19 need the medal count to be exactly 1, 3 or 5.
		int l = countMedals();

		if (achievements[17] == 0 && l == 1) {
			startDialog(233, 248, 1, null, 0);
			lastAchievement = 17;
			achievements[17] = 3;
			return;
		}

		if (achievements[18] == 0 && l == 3) {
			startDialog(233, 249, 1, null, 0);
			lastAchievement = 18;
			achievements[18] = 3;
			return;
		}

		if (achievements[19] == 0 && l == 5) {
			startDialog(233, 250, 1, null, 0);
			lastAchievement = 19;
			achievements[19] = 3;
			return;
		}

		if (countActiveSlots() == 7) {
			if (achievements[2] == 0) {
				int l1;

				// Stops at the first racer whose countFriendly is not 6, so l1 reaches 7 only if
				// all seven pass.
				for (l1 = 0; l1 < 7 &&
						actors[l1].countFriendly() == 6; l1++) {
					;
				}

				if (l1 == 7) {
					startDialog(229, 239, 1, null, 0);
					lastAchievement = 2;
					achievements[2] = 3;
					return;
				}

			}

			// This is the last check, so it ends without a return.
			if (achievements[4] == 0 && tileCount(currentStage) == 7) {
				startDialog(231, 245, 1, null, 0);
				lastAchievement = 4;
				achievements[4] = 3;
			}

		}

	}

	/**
	 * Fails only when an active racer's stat is below the limit, so equal values pass. Inactive
	 * slots are skipped, which means no active slots at all gives true.
	 */
	private static boolean allRacersAbove(int l, int stat) {
		int i = 0;

		while (i < 7) {

			if (racerSlots[i * 14 + 0 + 0] != 0) {
				if (actors[i].stats[l] < stat) {
					break;
				}
			}

			i++;
		}

		if (i == 7) {
			return true;
		}

		return false;
	}

	private static int countActiveSlots() {
		int count = 0;

		for (int l = 0; l < 7; l++) {

			if (racerSlots[l * 14 + 0 + 0] != 0) {
				count++;
			}

		}

		return count;
	}

	/**
	 * Adds one for each characterType threshold passed (91, 140, 161) and one for each of bits 0
	 * and 1 of unlockMask. For example, characterType 150 with unlockMask 1 gives 3.
	 */
	private static int countMedals() {
		int i = 0;

		if (characterType > 161) {
			i++;
		}

		if (characterType > 91) {
			i++;
		}

		if (characterType > 140) {
			i++;
		}

		for (int l = 0; l <= 1; l++) {
			if ((unlockMask & 1 << l) != 0) {
				i++;
			}
		}

		return i;
	}

}
