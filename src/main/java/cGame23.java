//////////////////////////////////////////////////////////////////////////////////
//
//	cGame23
//
//////////////////////////////////////////////////////////////////////////////////

public class cGame23
{
	/**
	 * Writes the finish segment (type 254) into row index of objectTable and returns index + 1, so
	 * successive calls can walk through the rows.
	 */
	static final int resetEntry(int index)
	{
		// Only columns 0 to 2 of the row are written; any further columns keep what they held.
		cGame.objectTable[index][0] = 254;
		cGame.objectTable[index][1] = 44;
		cGame.objectTable[index][2] = 0;
		return index + 1;
	}

	/**
	 * Sets up a fresh run of this mode: clears the run flags, reloads fighterInfo from pack /14,
	 * derives slot types and difficulty from cGame.progress, picks slot values through assignSlots
	 * and zeroes the per-slot times. It leaves subState at 100, so the next advanceState stops
	 * music and moves to 101. States 320 and 420 also call it when restartRequested is set.
	 */
	static final void startNewGame()
	{
		cGame.subState = 100;
		cGame.modeRunning = true;
		cGame.modeCompleted = false;
		cGame.restartRequested = false;
		cGame.sprites = new Sprite[3];
		cGame31.openPack("/14");
		cGame.fighterInfo = cGame10.readShortMatrix(5);
		cGame31.closePack();
		for (int slot = 0; slot < 2; slot++) {
			// Only story step 83 gives type 0. Every step from 111 up gives type 2, and all other
			// steps give type 1.
			if (cGame.progress == 83) {
				cGame.slotInfo[slot][1] = 0;
			} else if (cGame.progress >= 111) {
				cGame.slotInfo[slot][1] = 2;
			} else {
				cGame.slotInfo[slot][1] = 1;
			}
			// Both slots get the same type here and difficulty follows slot 0's type, so progress
			// 83 gives difficulty 0, progress 111 or more gives 2 and anything else gives 1.
			switch (cGame.slotInfo[0][1]) {
				case 0:
					cGame.difficulty = 0;
					break;
				case 1:
					cGame.difficulty = 1;
					break;
				case 2:
					cGame.difficulty = 2;
					break;
				default:
					break;
			}
			// -1 marks a slot with no character yet: drawCharacterCard shows a question mark for
			// it and setupRound replaces it with a random id.
			cGame.slotInfo[slot][2] = -1;
		}
		assignSlots();
		// Times are zeroed both in the two arrays and in slotInfo columns 4 and 5; state 105 sums
		// those columns into playerTotal and targetTotal.
		cGame.playerTimes = new int[2];
		cGame.targetTimes = new int[2];
		cGame.playerTimes[0] = 0;
		cGame.slotInfo[0][4] = 0;
		cGame.playerTimes[1] = 0;
		cGame.slotInfo[1][4] = 0;
		cGame.targetTimes[0] = 0;
		cGame.slotInfo[0][5] = 0;
		cGame.targetTimes[1] = 0;
		cGame.slotInfo[1][5] = 0;
		cGame.cursorSprite.setAnimation(-1);
		cGame.presenterSprite = new Sprite(cGame.sheets[6], 0, 0);
		cGame.presenterSprite.setAnimation(-1);
		cGame.partnerSprite = new Sprite(cGame.sheets[6], 0, 0);
		cGame.partnerSprite.setAnimation(-1);
		cGame.redrawNeeded = true;
	}

	/**
	 * Fills column 3 of both slots from their types. Types 0 and 1 take randomRange(0, 5)
	 * directly. For type 2, slot 0 first rolls randomRange(0, 7): a roll below 6 sets 1, and any
	 * other roll falls back to randomRange(0, 5).
	 */
	static final void assignSlots()
	{
		switch (cGame.slotInfo[0][1]) {
			case 0:
				cGame.slotInfo[0][3] = cGame31.randomRange(0, 5);
				break;
			case 1:
				cGame.slotInfo[0][3] = cGame31.randomRange(0, 5);
				break;
			case 2:
			{
				int roll;
				if ((roll = cGame31.randomRange(0, 7)) >= 0 && roll < 6) {
					cGame.slotInfo[0][3] = 1;
				} else {
					cGame.slotInfo[0][3] = cGame31.randomRange(0, 5);
				}
				break;
			}
			default:
				break;
		}
		// the second slot must differ from the first one
		do {
			// For type 2, rolls 0 to 2 give 0 and rolls 3 to 5 give 2, so neither can match a slot
			// 0 that got 1. Types 0 and 1 and the remaining rolls use randomRange(0, 5), and the
			// loop retries until the value differs from slot 0.
			switch (cGame.slotInfo[1][1]) {
				case 0:
					cGame.slotInfo[1][3] = cGame31.randomRange(0, 5);
					break;
				case 1:
					cGame.slotInfo[1][3] = cGame31.randomRange(0, 5);
					break;
				case 2:
				{
					int roll;
					if ((roll = cGame31.randomRange(0, 7)) >= 0 && roll < 3) {
						cGame.slotInfo[1][3] = 0;
					} else if (roll >= 3 && roll < 6) {
						cGame.slotInfo[1][3] = 2;
					} else {
						cGame.slotInfo[1][3] = cGame31.randomRange(0, 5);
					}
					break;
				}
				default:
					break;
			}
		} while (cGame.slotInfo[1][3] == cGame.slotInfo[0][3]);
	}

	/**
	 * Drops the references this mode holds: each row of fighterInfo and modeTable and each sprite
	 * slot is nulled before its array, then the single sprites and text. It ends with
	 * cGame24.clearSession, which also calls cGame11.resetGameState. Arrays that are already null
	 * are skipped.
	 */
	static final void releaseResources()
	{
		if (cGame.fighterInfo != null) {
			for (int index = 0; index < cGame.fighterInfo.length; index++) {
				cGame.fighterInfo[index] = null;
			}
			cGame.fighterInfo = null;
		}
		if (cGame.modeTable != null) {
			for (int index = 0; index < cGame.modeTable.length; index++) {
				cGame.modeTable[index] = null;
			}
			cGame.modeTable = null;
		}
		if (cGame.sprites != null) {
			for (int index = 0; index < cGame.sprites.length; index++) {
				cGame.sprites[index] = null;
			}
			cGame.sprites = null;
		}
		cGame.presenterSprite = null;
		cGame.resultText = null;
		cGame.presenterSprite = null;
		cGame.partnerSprite = null;
		cGame24.clearSession();
	}

	/**
	 * Runs one frame: time first, then handleInput, then advanceState. A key that changes subState
	 * lets the new state's step run in the same frame; for example key 16 in state 106 sets 109,
	 * and advanceState at once settles the result and moves to 110. Returns modeRunning, which
	 * states 108, 110 and 531 clear to end the mode.
	 */
	static final boolean updateFrame()
	{
		cGame.elapsedTime = (int) (cGame.elapsedTime + cGame.frameDelta);
		// Codes 16, 8192 and 16384 are the ones most sub-states in handleInput act on, so the
		// cached screen is repainted after any of them.
		if (cGame.pressedKeys == 16 || cGame.releasedKeys == 8192 || cGame.releasedKeys == 16384) {
			cGame.redrawNeeded = true;
		}
		handleInput();
		advanceState();
		return cGame.modeRunning;
	}

	/**
	 * Draws the current sub-state each frame. States with no screen here, such as 100, 105, 109
	 * and the 3xx and 4xx steps, fall to the default, which only calls cGame13.handleMenuInput
	 * when state is 42 or 43.
	 */
	static final void renderState()
	{
		switch (cGame.subState) {
			case 101:
			case 108:
				cGame.dialogTimer = 0;
				cGame.dialogActive = false;
				cGame24.renderSelectScreen();
				break;
			case 102:
			case 103:
				cGame24.renderSlotPicker(cGame.currentSlot);
				break;
			case 104:
				cGame24.renderMenuFrame(0);
				break;
			case 106:
				cGame24.renderFrame();
				break;
			case 107:
				cGame24.renderAwardScreen();
				break;
			case 110:
				cGame24.renderMainScreen();
				break;
			case 134:
				cGame24.renderMenuFrame(1);
				break;
			case 310:
				cGame19.renderScene();
				break;
			case 410:
				cGame21.drawScene();
				break;
			case 531:
				cGame24.renderRound();
				break;
			default:
				if (cGame.state == 42 || cGame.state == 43) {
					cGame13.handleMenuInput();
				}
				break;
		}
	}

	/**
	 * Reacts to keys per sub-state; key 16 or released key 8192 moves forward. The main path runs
	 * 101, 107, then 102 to pick two characters, 103, 104, and then 300, where advanceState starts
	 * the first game. 106 leads to 109 and 134 to 400. States 108, 110 and 531 end the mode, and
	 * key 16384 mostly returns to an earlier screen.
	 */
	static final void handleInput()
	{
		switch (cGame.subState) {
			case 101:
				if (cGame.pressedKeys == 16 || cGame.releasedKeys == 8192) {
					cGame.currentSlot = 0;
					cGame.subState = 107;
				}
				if (cGame.releasedKeys == 16384) {
					cGame14.showTextBox(1, 49, 12, 2, -1, 1, null, -1);
					// State 108 sends the flow back to 101 while pendingUpdate stays nonzero, and
					// ends the mode once it is zero.
					cGame.pendingUpdate = 1;
					cGame.subState = 108;
					cGame30.loadStringPair(-1, -1);
				}
				break;
			case 102:
				// Moves to the previous slot, or from slot 0 to 107, and in both cases clears the
				// slot now current to -1; from slot 1 this reopens slot 0's choice.
				if (cGame.releasedKeys == 16384) {
					if (cGame.currentSlot > 0) {
						cGame.currentSlot--;
					} else {
						cGame.subState = 107;
					}
					cGame.slotInfo[cGame.currentSlot][2] = -1;
				}
				if (cGame.pressedKeys == 16 || cGame.releasedKeys == 8192) {
					// A row is refused when its key flag is 0, when canSelectOption rejects it, or
					// when an earlier slot already holds it. The break also skips the cursor keys
					// below for this frame.
					if (cGame.keyFlags[cGame.cursorIndex][0] == 0 || !cGame25.canSelectOption(cGame.cursorIndex)
							|| cGame.currentSlot == 1 && cGame.cursorIndex == cGame.slotInfo[0][2]
							|| cGame.currentSlot == 2 && (cGame.cursorIndex == cGame.slotInfo[0][2] || cGame.cursorIndex == cGame.slotInfo[1][2])) {
						break;
					}
					cGame.slotInfo[cGame.currentSlot][2] = cGame.cursorIndex;
					cGame.sprites[cGame.currentSlot] = new Sprite(cGame.sheets[cGame.fighterInfo[cGame.cursorIndex][0]], 0, 0);
					cGame.sprites[cGame.currentSlot].setAnimation(30);
					if (cGame.currentSlot >= 1) {
						cGame.subState = 103;
					} else {
						cGame.currentSlot++;
					}
				}
				// Key 1 moves up and key 2 moves down over rows 0 to 4, with a two-row window
				// starting at listTop. Wrapping up from 0 gives row 4 with listTop 4 - 2 + 1 = 3,
				// which shows rows 3 and 4. With listTop 0, moving down to row 2 scrolls listTop
				// to 1.
				if (cGame.pressedKeys == 1) {
					cGame.cursorIndex--;
					if (cGame.cursorIndex < 0) {
						cGame.cursorIndex = 4;
						cGame.listTop = cGame.cursorIndex - 2 + 1;
						cGame.redrawNeeded = true;
					} else if (cGame.cursorIndex < cGame.listTop) {
						cGame.listTop = cGame.cursorIndex;
						cGame.redrawNeeded = true;
					}
				}
				if (cGame.pressedKeys == 2) {
					cGame.cursorIndex++;
					if (cGame.cursorIndex > 4) {
						cGame.listTop = 0;
						cGame.cursorIndex = 0;
						cGame.redrawNeeded = true;
						break;
					}
					if (cGame.cursorIndex >= cGame.listTop + 2) {
						cGame.listTop++;
						cGame.redrawNeeded = true;
						break;
					}
				}
				break;
			case 103:
				if (cGame.releasedKeys == 16384) {
					if (cGame.cursorSprite != null) {
						cGame.cursorSprite.setAnimation(-1);
					}
					cGame.currentSlot = 1;
					cGame.slotInfo[cGame.currentSlot][2] = -1;
					cGame.subState = 102;
				}
				if (cGame.pressedKeys != 16 && cGame.releasedKeys != 8192) {
					break;
				}
				if (cGame.cursorSprite != null) {
					cGame.cursorSprite.setAnimation(-1);
				}
				// restartRequested is cleared before the games start, so only a request set after
				// this point makes state 320 or 420 restart the run.
				cGame.restartRequested = false;
				cGame.subState = 104;
				break;
			case 104:
				if (cGame.pressedKeys == 16 || cGame.releasedKeys == 8192) {
					cGame.subState = 300;
					cGame30.loadStringPair(-1, 211);
				}
				if (cGame.releasedKeys == 16384) {
					cGame.subState = 103;
				}
				break;
			case 106:
				if (cGame.pressedKeys != 16 && cGame.releasedKeys != 8192) {
					break;
				}
				cGame.subState = 109;
				break;
			case 107:
				if (cGame.pressedKeys == 16 || cGame.releasedKeys == 8192) {
					cGame.cursorIndex = 0;
					cGame.listTop = 0;
					cGame.subState = 102;
				}
				if (cGame.releasedKeys == 16384) {
					cGame.subState = 100;
				}
				break;
			case 108:
				if (cGame.pendingUpdate != 0) {
					cGame30.loadStringPair(38, 39);
					cGame.subState = 101;
					break;
				}
				cGame.modeRunning = false;
				break;
			case 110:
				if (cGame.pressedKeys != 16 && cGame.releasedKeys != 8192) {
					break;
				}
				cGame.modeRunning = false;
				break;
			case 134:
				if (cGame.pressedKeys != 16 && cGame.releasedKeys != 8192) {
					break;
				}
				cGame.subState = 400;
				break;
			case 531:
				if (cGame.pressedKeys != 16 && cGame.releasedKeys != 8192) {
					break;
				}
				cGame.modeRunning = false;
				break;
			default:
				break;
		}
	}

	static final void advanceState()
	{
		switch (cGame.subState) {
			case 100:
				cGame32.stopMusic();
				cGame.subState = 101;
				cGame30.loadStringPair(38, 39);
				break;
			case 105:
				// Sums both slots; for example, slot times 3000 and 4500 give playerTotal 7500,
				// which 109 compares with targetTotal.
				cGame.playerTotal = cGame.slotInfo[0][4] + cGame.slotInfo[1][4];
				cGame.targetTotal = cGame.slotInfo[0][5] + cGame.slotInfo[1][5];
				cGame.subState = 106;
				break;
			case 109:
				cGame32.stopMusic();
				// Only when playerTotal <= targetTotal are the result 2 and the prize set: $50, $500
				// or $1000 counted up into gold over 16 frames. Of the steps above 110, only 111
				// exactly gets 16008.
				if (cGame.playerTotal <= cGame.targetTotal) {
					cGame.difficultyResults[cGame.difficulty] = 2;
					if (cGame.progress == 83) {
						cGame.scrollStep = 8008;
						cGame.fadeCounter = 16;
					} else if (cGame.progress == 111) {
						cGame.scrollStep = 16008;
						cGame.fadeCounter = 16;
					} else {
						cGame.scrollStep = 808;
						cGame.fadeCounter = 16;
					}
				} else {
					// Otherwise the result is 1 and playClip(1, 1) runs instead of the count-up;
					// at 110 drawSummary picks its text from this result.
					cGame.difficultyResults[cGame.difficulty] = 1;
					cGame32.playClip(1, 1);
				}
				cGame.subState = 110;
				break;
			case 300:
				cGame.currentSlot = 0;
				cGame19.startGame();
				cGame.subState = 310;
				break;
			case 310:
				// 310 and 410 stay put while the game's updateFrame returns true; false moves on
				// to release at 320 or 420.
				if (!cGame19.updateFrame()) {
					cGame.subState = 320;
					break;
				}
				break;
			case 320:
				cGame19.releaseResources(false);
				// After the first game, a restart rebuilds the run; otherwise the two chosen
				// character ids are copied out and 134 shows the menu before the second game.
				if (cGame.restartRequested) {
					startNewGame();
					cGame.subState = 100;
				} else {
					cGame.currentSlot = 0;
					cGame.firstCharacter = cGame.slotInfo[0][2];
					cGame.secondCharacter = cGame.slotInfo[1][2];
					cGame.subState = 134;
				}
				break;
			case 400:
				cGame.currentSlot = 1;
				cGame21.startLevel();
				cGame.subState = 410;
				break;
			case 410:
				if (!cGame21.updateFrame()) {
					cGame.subState = 420;
					break;
				}
				break;
			case 420:
				cGame21.releaseState();
				if (cGame.restartRequested) {
					startNewGame();
					cGame.subState = 100;
					break;
				}
				cGame.subState = 105;
				break;
			case 530:
				cGame24.setupRound();
				cGame.subState = 531;
				break;
			default:
				break;
		}
	}
}
