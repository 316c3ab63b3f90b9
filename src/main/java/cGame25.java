/*
 * Runs the front end's per-frame state machine and draws a few fixed screens: the selection menu,
 * the status comparison and a tiled banner. updateState switches on cGame.state every frame. Many
 * entry states do one-time setup, call setState for the next state, then fall through into that
 * state's case so its first frame runs in the same call. setState stores the new state and picks
 * the string pair for it through cGame30.loadStringPair. During gameplay, checkUnlocks runs on
 * frames where actors were updated, and it reads pet stats and presence through allPetsAtLeast and
 * countActivePets over slots 0 to 4.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Menu and start-up state-machine helpers: menu rendering, the status screen,
 * unlock checks and the main {@code updateState()} dispatcher.
 */
public class cGame25 {
	/**
	 * Renders the selection menu from the text resources 160 and 161 and the
	 * ones picked by {@code mode}.
	 *
	 * @param g    the graphics context to draw into
	 * @param mode offset added to the mode-dependent text resources
	 */
	static final void drawSelectionMenu(Graphics g, int mode) {
		// Draws the frame with resource 160, fills the panel at (5,22) sized 118x113, then lays
		// out three text blocks. Each mode-dependent id is a base plus mode, so mode 1 reads
		// resources 178, 180 and 183.
		cGame24.drawResultScreen(g, 160);
		cGame24.fillArea(g, 5, 22, 118, 113);
		// font.colorIndex is a field on the shared font and stays set between calls, so each block
		// assigns it before drawing.
		cGame.font.colorIndex = 2;
		cGame.font.drawLabel(g, cGame32.getResource(177 + mode), 64, 27, 17, 110, 0, -1);
		cGame.font.colorIndex = 2;
		cGame.font.drawText(g, cGame32.getResource(160), 64, 55, 17);
		cGame.font.colorIndex = 0;
		cGame.font.drawLabel(g, cGame32.getResource(179 + mode), 64, 65, 17, 110, 0, -1);
		cGame.font.colorIndex = 2;
		cGame.font.drawText(g, cGame32.getResource(161), 64, 103, 17);
		cGame.font.colorIndex = 0;
		cGame.font.drawLabel(g, cGame32.getResource(182 + mode), 64, 113, 17, 110, 0, -1);
	}

	/**
	 * Renders the status comparison screen (resources 173/174) showing the players'
	 * scores formatted by {@code cGame24.formatTime}.
	 *
	 * @param g the graphics context to draw into
	 */
	static final void drawStatusScreen(Graphics g) {
		// Resource 173 is used when playerTotal is at most targetTotal, so a tie such as 500
		// against 500 also shows 173. Only a higher playerTotal shows 174.
		cGame24.drawResultScreen(g, cGame.playerTotal <= cGame.targetTotal ? 173 : 174);
		cGame24.fillArea(g, 5, 25, 118, 110);
		cGame.font.colorIndex = 0;
		cGame.font.drawText(g, cGame32.getResource(192), 10, 35, 0);
		cGame.font.drawText(g, cGame32.getResource(162), 20, 45, 0);
		cGame.font.drawText(g, cGame32.getResource(163), 20, 55, 0);
		cGame.font.drawText(g, cGame32.getResource(191), 20, 65, 0);
		// Anchor 24 is Graphics.TOP|Graphics.RIGHT, so every value ends at x=108 and the column
		// lines up. The first block reads column 4 of slotInfo rows 0 and 1.
		cGame.font.drawLabel(g, cGame24.formatTime(cGame.slotInfo[0][4], -1), 108, 45, 24);
		cGame.font.drawLabel(g, cGame24.formatTime(cGame.slotInfo[1][4], -1), 108, 55, 24);
		cGame.font.drawLabel(g, cGame24.formatTime(cGame.playerTotal, -1), 108, 65, 24);
		cGame.font.colorIndex = 2;
		cGame.font.drawText(g, cGame32.getResource(157), 10, 90, 0);
		cGame.font.drawText(g, cGame32.getResource(162), 20, 100, 0);
		cGame.font.drawText(g, cGame32.getResource(163), 20, 110, 0);
		cGame.font.drawText(g, cGame32.getResource(191), 20, 120, 0);
		// The second block reads column 5 of the same two slotInfo rows and compares them with
		// targetTotal.
		cGame.font.drawLabel(g, cGame24.formatTime(cGame.slotInfo[0][5], -1), 108, 100, 24);
		cGame.font.drawLabel(g, cGame24.formatTime(cGame.slotInfo[1][5], -1), 108, 110, 24);
		cGame.font.drawLabel(g, cGame24.formatTime(cGame.targetTotal, -1), 108, 120, 24);
	}

	/**
	 * Draws the banner decoration by tiling frame 3 of sprite 17 horizontally
	 * across the top of the screen.
	 */
	static final void drawBanner() {
		// Steps of 44 give copies at x=0, 44 and 88, which span 132 pixels. They are drawn into
		// cGame.offscreen, not into a passed context.
		for (int x = 0; x < 132; x += 44)
			cGame.sheets[17].drawFrame(cGame.offscreen, 3, x, 0, 0, 0, 0);
	}

	/**
	 * Checks whether the given option may be selected given the current progress
	 * tier, validating the requested {@code option} id against the tier's
	 * allowed-options table.
	 *
	 * @param option the requested option id
	 * @return {@code true} if the option is selectable
	 */
	static boolean canSelectOption(int option) {
		// -1 is rejected before the tier is even computed.
		if (option == -1)
			return false;
		int tier = cGame29.getScoreTier();
		// From tier 6 up, every option other than -1 is accepted without consulting the table.
		if (tier >= 6)
			return true;
		// This tier 3 exception runs before the table lookup, so once progress reaches 85, option
		// 2 is refused even if the tier's row lists it.
		if (tier == 3 && cGame.progress >= 85 && option == 2)
			return false;
		// In tier 3, option 3 is allowed while keyFlags[3][0] is non-zero, even when the row does
		// not contain it.
		if (tier == 3 && cGame.keyFlags[3][0] != 0 && option == 3)
			return true;
		// Otherwise the option must equal one of the first three entries in directionTable[tier].
		for (int i = 0; i < 3; i++)
			if (cGame.directionTable[tier][i] == option)
				return true;
		return false;
	}

	/**
	 * Checks the unlock conditions (per-pet stats against thresholds and the
	 * unlock flags) and, for the first one met, shows the matching message and
	 * marks it as done.
	 */
	static final void checkUnlocks() {
		// The conditions are tried in a fixed order and each success returns, so at most one
		// unlock fires per call. Setting the flag to 3 stops it from matching its ==0 test again.
		// This first one needs progress of at least 79 and every present pet's levels[2] at 5500
		// or more.
		if (cGame.unlockFlags[0] == 0 && cGame.progress >= 79
				&& allPetsAtLeast(2, 5500)) {
			cGame14.startStage(118, 123, 1, null, 0);
			cGame.lastUnlock = 0;
			cGame.unlockFlags[0] = 3;
			return;
		}
		if (cGame.unlockFlags[1] == 0 && cGame.progress >= 79
				&& allPetsAtLeast(1, 5500)) {
			cGame14.startStage(118, 124, 1, null, 0);
			cGame.lastUnlock = 1;
			cGame.unlockFlags[1] = 3;
			return;
		}
		// Slot 3 has stricter numbers: progress of at least 95 and levels[0] of at least 7500 on
		// every present pet.
		if (cGame.unlockFlags[3] == 0 && cGame.progress >= 95
				&& allPetsAtLeast(0, 7500)) {
			cGame14.startStage(118, 126, 1, null, 0);
			cGame.lastUnlock = 3;
			cGame.unlockFlags[3] = 3;
			return;
		}
		// Slot 6 fires when it holds 2, which updateState sets on entering mode 1 if
		// cGame29.countActiveSlots(1) is positive.
		if (cGame.unlockFlags[6] == 2) {
			cGame14.startStage(122, 130, 1, null, 0);
			cGame.lastUnlock = 6;
			cGame.unlockFlags[6] = 3;
			return;
		}
		// This one needs all five pets present. The loop stops at the first actor whose
		// countFriendly() is not 4, so idle reaches 5 only when every one of the five returns
		// exactly 4.
		if (countActivePets() == 5 && cGame.unlockFlags[2] == 0) {
			int idle;
			for (idle = 0; idle < 5; idle++)
				if (cGame.actors[idle].countFriendly() != 4)
					break;
			if (idle == 5) {
				cGame14.startStage(119, 125, 1, null, 0);
				cGame.lastUnlock = 2;
				cGame.unlockFlags[2] = 3;
			}
		}
	}

	/**
	 * Returns whether every active pet's stat at {@code statIndex} is at
	 * least {@code threshold}.
	 *
	 * @param statIndex the Actor stat index to compare
	 * @param threshold the minimum stat value (inclusive)
	 * @return {@code true} if all present pets meet or exceed the threshold
	 */
	static final boolean allPetsAtLeast(int statIndex, int threshold) {
		// Slots whose keyFlags[i][0] is 0 are skipped, so absent pets never fail the test. With no
		// pet present, the loop runs to 5 and the result is true.
		int i = 0;
		for (; i < 5;
				i++)
			if (cGame.keyFlags[i][0] != 0 && cGame.actors[i].levels[statIndex] < threshold)
				break;
		// i reaches 5 only if no present pet broke the loop by being below the threshold.
		if (i == 5)
			return true;
		return false;
	}

	/**
	 * Returns the number of party members currently in the game.
	 *
	 * @return the count of present pets
	 */
	static final int countActivePets() {
		// Counts slots 0 to 4 whose keyFlags[i][0] is non-zero, so the result ranges from 0 to 5.
		int count = 0;
		for (int i = 0; i < 5; i++)
			if (cGame.keyFlags[i][0] != 0)
				count++;
		return count;
	}

	/**
	 * Switches the game to the given state and loads the string pair shown for
	 * that state.
	 *
	 * @param state the new top-level state id
	 */
	static final void setState(int state) {
		// The state is stored before the switch, so the inMenu and phase checks below and any
		// later reader see the new state.
		cGame.state = state;
		switch (state) {
			case 13 :
			case 17 :
				cGame30.loadStringPair(-1, 24);
				return;
			case 19 :
			case 20 :
			case 21 :
			case 25 :
				cGame30.loadStringPair(22, 24);
				return;
			case 28 :
				cGame30.loadStringPair(10, -1);
				return;
			case 35 :
				// For state 35, the pair depends on whether a menu is open at the moment of the
				// switch.
				if (cGame.inMenu) {
					cGame30.loadStringPair(38, -1);
					return;
				}
				cGame30.loadStringPair(-1, 211);
				return;
			case 36 :
				if (cGame.inMenu) {
					// An open go-out menu is closed before the pair for state 36 is picked.
					cGame28.setState(0);
					cGame.inMenu = false;
					cGame.cursorSprite.animId = -1;
				}
				// phase 8 is checked before menuLocked, so it picks the pair 210/211 even while
				// the menu is locked.
				if (cGame.phase == 8) {
					cGame30.loadStringPair(210, 211);
					return;
				}
				// With menuLocked set, break leaves the switch and no pair is loaded in this call.
				if (cGame.menuLocked) {
					break;
				}
				cGame30.loadStringPair(-1, cGame.inMenu ? -1 : 211);
				return;
			case 37 :
			case 38 :
			case 42 :
			case 43 :
				cGame30.loadStringPair(38, 40);
				return;
			case 39 :
				// The first id is 38 only while selectedIndex is negative; otherwise both ids are
				// -1.
				cGame30.loadStringPair(cGame.selectedIndex < 0 ? 38 : -1,
						-1);
				return;
			case 54 :
				cGame30.loadStringPair(-1, -1);
				return;
			default :
				cGame30.loadStringPair(-1, -1);
		}
	}

	/**
	 * Per-frame state-machine dispatcher: handles each top-level state (menus,
	 * transitions, battle, minigames, dialogues).
	 */
	static final void updateState() {
		// Fall-through between cases is deliberate. For example, state 5 does its setup, calls
		// setState(7) and drops into the loader case in the same frame, and 8 drops into 9, 12
		// into 13, and so on.
		switch (cGame.state) {
			case 5 :
				// The game state is reset and persisted and the screen is cleared to black before
				// loading starts at step 0.
				cGame.redrawFlags |= 1;
				if (cGame.state == 5) {
					cGame.pendingMenu = null;
					cGame.cachedSprite = null;
					cGame11.resetGameState();
					cGame17.persistGame(true);
					cGame.mode = -1;
				}
				cGame.graphics.setClip(0, 0, 128, 140);
				cGame.graphics.setColor(0);
				cGame.graphics.fillRect(0, 0, 128, 140);
				setState(7);
				cGame.stepCounter = 0;
			case 6 :
			case 7 :
				// handleAction receives the counter before it is incremented, so steps 0 to 20
				// run. After the call with 20 the counter is 21 and the transition fires. State 6
				// goes on to 8; state 7 goes to 16 and starts clip 6.
				cGame11.handleAction(cGame.stepCounter++);
				if (cGame.showBackground)
					cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 20);
				cGame6.drawProgressBar(64, 105, cGame.stepCounter, 21);
				if (cGame.stepCounter == 21) {
					if (cGame.state == 6)
						setState(8);
					else {
						setState(16);
						cGame32.playClip(6, 1);
					}
				}
				break;
			case 8 :
				cGame.font.colorIndex = 1;
				cGame6.resetCounters();
				setState(9);
				// The deadline is an absolute time 3000 ms ahead. State 9 redraws resource 1 each
				// frame until the clock passes it, then moves to 12.
				cGame.deadline = System.currentTimeMillis()
						+ 3000L;
			case 9 :
				cGame.graphics.setColor(0);
				cGame.graphics.setClip(0, 0, 128, 140);
				cGame.graphics.fillRect(0, 0, 128, 140);
				cGame.font.drawLabel(cGame.graphics,
						cGame32.getResource(1), 64,
						70, 3, 108, 0, -1);
				if (cGame.deadline < System.currentTimeMillis())
				{
					setState(12);
				}
				break;
			case 12 :
				// menuState 1 preselects the second of the two rows drawn below.
				cGame.menuState = 1;
				cGame.font.colorIndex = 1;
				cGame6.resetCounters();
				setState(13);
			case 13 : {
				cGame.graphics.setColor(0);
				cGame.graphics.setClip(0, 0, 128, 140);
				cGame.graphics.fillRect(0, 0, 128, 140);
				// A positive navigateMenu result is a confirm. Row 0 turns an optionValue of 0
				// into 2 and keeps any other value; row 1 forces 0. The choice is then persisted
				// and the volume remapped before state 14.
				if (cGame12.navigateMenu(2) > 0) {
					if (cGame.menuState == 0) {
						if (cGame.optionValue == 0)
							cGame.optionValue = 2;
					} else
						cGame.optionValue = 0;
					cGame17.persistGame(true);
					cGame12.mapVolume();
					setState(14);
				}
				cGame.font.drawText(cGame.graphics, cGame32.getResource(0), 64,
						35, 17);
				int y = 70;
				for (int i = 0; i < 2; i++) {
					// (frameCounter & 7) >> 1 cycles 0,0,1,1,2,2,3,3, so the '>' marker slides
					// from x=34 to 37 and repeats every eight frames.
					if (i == cGame.menuState)
						cGame.font.drawChar(cGame.graphics, '>',
								34 + ((cGame.frameCounter & 7) >> 1), y, 20);
					cGame.font.drawText(cGame.graphics, cGame32.getResource(16 + i),
							64, y, 17);
					y += cGame.rowSpacing;
				}
				break;
			}
			case 14 :
				cGame.font.colorIndex = 1;
				cGame32.playClip(6, 1);
				cGame.redrawFlags |= 1;
				cGame6.resetCounters();
				setState(15);
			case 15 :
				// Once waitingForSound is cleared it is set again only if playback is not blocked,
				// so it stays true only while isPlaybackBlocked() returns false.
				if (cGame.waitingForSound)
				{
					cGame.waitingForSound = false;
					if (!cGame32.isPlaybackBlocked())
					{
						cGame.waitingForSound = true;
					}
				}
				cGame.graphics.setClip(0, 0, 128, 140);
				cGame28.renderScreen();
				// blink the prompt text
				if (cGame.frameCounter % 6 > 2)
					cGame.font.drawText(cGame.graphics, cGame32.getResource(2), 64, 112, 3);
				// The title screen stays up until cGame6.hasPendingTimer() reports true.
				if (cGame6.hasPendingTimer())
					setState(16);
				break;
			case 16 :
				// Entering the main menu restores progress from savedStep, clears autoTimer and
				// selects row 0.
				cGame32.loadResources("/10", 0);
				cGame.redrawFlags |= 3;
				cGame.progress = cGame.savedStep;
				cGame.autoTimer = 0;
				cGame.menuState = 0;
				cGame6.resetCounters();
				setState(17);
			case 17 : {
				if (cGame.waitingForSound) {
					cGame.waitingForSound = false;
					if (!cGame32.isPlaybackBlocked())
						cGame.waitingForSound = true;
				}
				int level;
				// The touch flag adds one row. Without it, rows 1 and above are shifted up by one
				// so that the case numbers stay the same: row 1 becomes item 2 (state 24), and
				// item 1 (state 22) is reachable only with touch.
				level = IGP.touchEnabled ? 5 : 4;
				if (cGame12.navigateMenu(level) > 0) {
					cGame32.stopCurrentClip();
					int menuItem = cGame.menuState;
					if (!IGP.touchEnabled && menuItem >= 1)
						menuItem++;
					switch (menuItem) {
						case 0 :
							// waitTimer -1 tells state 31 to arm its ten-frame wait (see the
							// waitTimer handling in case 31).
							cGame.waitTimer = -1;
							cGame.mode = 0;
							setState(31);
							break;
						case 1 :
							setState(22);
							if (cGame.resetNeeded) {
								cGame.resetNeeded = false;
								cGame17.persistGame(true);
							}
							break;
						case 2 :
							setState(24);
							// Cases 2 and 4 return at once, so drawMenu(0) is skipped for that
							// frame.
							return;
						case 3 :
							setState(27);
							break;
						case 4 :
							setState(18);
							return;
						default :
							break;
					}
				}
				cGame12.drawMenu(0);
				break;
			}
			case 18 :
			case 20 :
				// States 18 and 20 share this entry code; 18 continues in 19 and 20 continues in
				// 21, and both fall into the shared handler.
				cGame.menuState = 0;
				cGame.redrawFlags |= 3;
				cGame6.resetCounters();
				if (cGame.state == 18)
					setState(19);
				else
					setState(21);
			case 19 :
			case 21 : {
				int result;
				// A positive result is a confirm and a negative one is back. In state 21, row 1
				// wipes the save and any other row goes to 24. In state 19, row 1 goes to 47 and
				// any other row returns to the main menu with row 4 selected.
				if ((result = cGame12.navigateMenu(2)) > 0) {
					if (cGame.state != 19) {
						if (cGame.menuState == 1) {
							// If deleting throws, for example when no store of that name exists,
							// the error is ignored and all the resets still run.
							try {
								try {
									RecordStore.deleteRecordStore("Petz");
								} catch (Exception ignored) {
								}
								cGame.progress = 0;
								cGame.savedStep = 0;
								cGame.savedLevel = (-1);
								cGame.savedValue = 0;
								cGame.bitMask = 0;
								cGame.settings = new byte[3];
								cGame.unlockFlags = new byte[7];
								cGame.highScores = new int[4][2];
								cGame.credit = 0;
								cGame.bonus = 0;
								cGame.gold = 0;
								cGame.dirtyScreen = true;
								for (int i = 0; i < 5; i++)
									cGame.keyFlags[i][0] = 0;
							} catch (Exception ignored) {
							}
							// After the wipe, actors 0 to 4 that exist are reset. Progress, the
							// option value and the volume mapping are then set back to their
							// starting values.
							for (int i = 0; i < 5; i++) {
								if (cGame.actors[i] != null)
									cGame.actors[i].reset();
							}
							cGame.savedStep = 0;
							cGame.progress = cGame.savedStep;
							cGame.autoTimer = 0;
							cGame.optionValue = 0;
							cGame12.mapVolume();
							cGame.inMenu = false;
							cGame.saveHeader[0] = 5;
							cGame.saveHeader[1] = 0;
							cGame.saveHeader[2] = 0;
							cGame.saveHeader[3] = 0;
							// All 5x5 relations are cleared first, so only the two entries set
							// next are non-zero. 0x80 cast to byte is -128.
							for (int i = 0; i < 5; i++) {
								for (int j = 0; j < 5; j++)
									Actor.setRelation(i, j, (byte) 0);
							}
							Actor.setRelation(2, 1, (byte) 0x80);
							Actor.setRelation(2, 0, (byte) 0x80);
							cGame.gold = 12800;
							for (int i = 0; i < cGame.keyTable.length; i++) {
								for (int j = 0; j < cGame.keyTable[i].length; j++)
									cGame.keyTable[i][j] = 0;
							}
							// The pack must be opened before readShortMatrix and closed after it.
							// The same sequence is used in state 56.
							cGame31.openPack("/14");
							cGame.fighterInfo = cGame10.readShortMatrix(5);
							cGame31.closePack();
							// The fresh state is persisted before state 45 shows its message,
							// which then leads to state 24.
							cGame17.persistGame(true);
							setState(45);
							break;
						}
						setState(24);
						break;
					}
					if (cGame.menuState != 1) {
						cGame.redrawFlags |= 2;
						cGame.menuState = 4;
						setState(16);
						cGame32.playClip(6, 1);
						break;
					}
					setState(47);
				} else if (result < 0) {
					if (cGame.state == 19) {
						cGame.menuState = 4;
						setState(16);
						cGame32.playClip(6, 1);
						break;
					}
					setState(24);
					break;
				}
				cGame12.drawMenu(2);
				break;
			}
			case 22 :
				try {
					// A failure to decode textData as UTF-8 is ignored, and the state change to 23
					// still happens.
					IGP.setTitle(new String(cGame.textData, "UTF-8"));
				} catch (Exception ignored) {
				}
				cGame32.stopMusic();
				setState(23);
			case 23 : {
				int chat = 0;
				// The tests use exact equality, pressedKeys first and releasedKeys after, so
				// combined keys or no match leave chat at 0.
				if (cGame.pressedKeys == 0x1)
					chat = 21;
				else if (cGame.pressedKeys == 0x2)
					chat = 32;
				else if (cGame.pressedKeys == 0x4)
					chat = 23;
				else if (cGame.pressedKeys == 8)
					chat = 24;
				else if (cGame.releasedKeys == 16384)
					chat = 26;
				else if (cGame.releasedKeys == 16 || cGame.releasedKeys == 8192)
					chat = 25;
				// When IGP.isKeyPressed(chat) is true, the game returns to the main menu with clip
				// 6; otherwise IGP paints the screen this frame.
				if (IGP.isKeyPressed(chat)) {
					cGame.redrawFlags |= 3;
					setState(16);
					cGame32.playClip(6, 1);
				} else
					IGP.paintScreen(cGame.graphics);
				break;
			}
			case 24 :
				cGame.redrawFlags |= 3;
				cGame.menuState = 0;
				cGame6.resetCounters();
				setState(25);
			case 25 : {
				int result;
				// Besides a navigateMenu confirm, the single key values listed here also act on
				// the selected row.
				if ((result = cGame12.navigateMenu(2)) > 0
						|| cGame.releasedKeys == 4
						|| cGame.releasedKeys == 8
						|| cGame.pressedKeys == 16
						|| cGame.releasedKeys == 8192) {
					cGame.redrawFlags |= 2;
					switch (cGame.menuState) {
						case 0 :
							// The local keeps the old optionValue. Released key 4 sets 0, released
							// key 8 sets 2, and pressed 16 or released 8192 toggles between 0 and
							// 2, so 2 becomes 0. Clip 5 plays only if the value changed and volume
							// is non-zero.
							int state = cGame.optionValue;
							if (cGame.releasedKeys == 4)
								cGame.optionValue = 0;
							else if (cGame.releasedKeys == 8)
								cGame.optionValue = 2;
							if (cGame.pressedKeys == 16 || cGame.releasedKeys == 8192)
								cGame.optionValue = cGame.optionValue == 0 ? 2 : 0;
							cGame12.mapVolume();
							if (state != cGame.optionValue) {
								if (cGame.volume != 0)
									cGame32.playClip(5, 1);
								else
									cGame32.stopCurrentClip();
							}
							break;
						case 1 :
							// Row 1 reacts only to a real confirm (result 1), not to the extra
							// keys accepted above.
							if (result == 1)
								setState(20);
							break;
					}
				} else if (result < 0) {
					// Leaving with back persists the settings before returning to the main menu.
					cGame17.persistGame(true);
					setState(16);
					cGame32.playClip(6, 1);
				}
				cGame12.drawMenu(1);
				break;
			}
			case 27 :
				// State 27 resets, then state 28 forwards input to handlePageInput every frame.
				cGame32.resetState();
				cGame6.resetCounters();
				setState(28);
			case 28 :
				cGame32.handlePageInput();
				break;
			case 31 :
			case 32 :
				// Loading proceeds once playback is not blocked and either waitTimer is 0 or
				// optionValue is 0. With optionValue 2 and waitTimer -1, the first free frame sets
				// the timer to 10, ten frames count it down to 0, and the next frame proceeds.
				if (!cGame32.isPlaybackBlocked()
						&& (cGame.waitTimer == 0 || cGame.optionValue == 0)) {
					if (cGame.state == 31) {
						cGame12.resetScreen();
						// savedLevel -1 means nothing was saved, and the current mode is kept in
						// that case.
						if (cGame.savedLevel != -1)
							cGame.mode = cGame.savedLevel;
					} else if (cGame.state == 32) {
						cGame11.resetGameState();
						cGame17.persistGame(true);
					}
					cGame28.releaseAssets();
					// stepCounter -1 makes the first load step in state 34 run with -1. The fade
					// starts at 0 with a limit of 256.
					cGame.stepCounter = -1;
					cGame.fadeLevel = 0;
					cGame.fadeLimit = 256;
					cGame.pendingSelection = -1;
					setState(34);
					break;
				}
				if (cGame.waitTimer == -1 && !cGame32.isPlaybackBlocked()) {
					cGame.waitTimer = 10;
					break;
				}
				if (cGame.waitTimer > 0)
					cGame.waitTimer--;
				break;
			case 34 :
				// Load steps run only on frames where updateFade(17) returns true. The
				// post-increment passes -1 through 16, 18 calls in all, before the counter reaches
				// 17.
				if (cGame28.updateFade(17)) {
					cGame10.runLoadStep(cGame.stepCounter++);
					if (cGame.stepCounter >= 17) {
						Actor.clearKeys();
						// Every component of actors 0 to 11 that exists is repositioned from its
						// actor's posY once loading completes.
						for (int i = 0; i < 12; i++) {
							if (cGame.actors[i] != null)
								for (int j = 0; j < cGame.actors[i].components.length; j++) {
									if (cGame.actors[i].components[j] != null)
										cGame5.repositionNode(
										cGame.actors[
										i].posY, cGame.actors[i].components[j]);
								}
						}
						setState(35);
						if (cGame.levelClip >= 0)
							cGame32.playClip(cGame.levelClip, 0);
						// Each mode finishes differently: mode 0 runs progress-specific actions,
						// mode 1 can arm unlock slot 6 and flag pets, mode 2 hands over to state
						// 62, and mode 3 opens the level select in state 54.
						switch (cGame.mode) {
							case 0 :
								if (cGame.progress == 82 || cGame.progress == 110)
									cGame16.setAction(9, null, 2, 0, 0);
								if (cGame.progress == 88 || cGame.progress == 98)
									cGame16.setAction(9, null, 1, 0, 0);
								cGame29.applyLevelStart();
								break;
							case 1 :
								if (cGame.unlockFlags[6] == 0
										&& cGame29.countActiveSlots(1) > 0)
									cGame.unlockFlags[6] = 2;
								for (int i = 0; i < 5; i++) {
									if (cGame.keyFlags[i][0] != 0) {
										Actor lb = cGame.actors[i];
										// A pet with levels[0] above 8000 gets flag 0x40 when
										// randomRange(0, 100) is below 15, and one above 2000 when
										// it is below 33. Every other pet always gets it.
										if (lb.levels[0] > 8000 ?
												cGame31.randomRange(0, 100) < 15 :
												lb.levels[0] > 2000 ?
												cGame31.randomRange(0, 100) < 33
												: true)
											lb.statusFlags |= 0x40;
									}
								}
								break;
							case 2 :
								setState(62);
								break;
							case 3 :
								cGame18.enterLevelSelect();
								setState(54);
								break;
						}
						cGame13.layoutItems();
						// With no bits in bitMask, the mode's script runs immediately. When
						// runScript returns false, a pause delay is set instead.
						if (cGame.bitMask == 0
								&& !cGame6.runScript(1 + cGame.mode, 0))
							cGame7.setPauseDelay();
					}
					// frameStartTime is zeroed on every frame where the fade allowed a step.
					cGame.frameStartTime = 0L;
				}
				break;
			case 35 :
			case 36 :
			case 37 :
			case 38 :
			case 40 :
			case 51 : {
				// Walks the set bits of bitMask one per call, lowest first. For mask 1010 binary
				// with bitIndex -1, the index becomes 0 and then skips to 1. The next call clears
				// bit 1 and moves to 3, and the call after clears bit 3. The mask is then 0, so
				// the mode's script runs.
				if (cGame.bitMask != 0 && cGame.delay <= 0 && cGame.phase <= 0 && cGame.state == 35) {
					if (cGame.bitIndex == -1) {
						cGame.bitIndex = 0;
					} else {
						cGame.bitMask &= ~(1 << cGame.bitIndex);
						cGame.bitIndex++;
					}
					if (cGame.bitMask != 0) {
						while ((cGame.bitMask & 1 << cGame.bitIndex) == 0)
							cGame.bitIndex++;
					} else if (!cGame6.runScript(1 + cGame.mode, 0))
						cGame7.setPauseDelay();
				}
				cGame1.updateComboInput();
				if ((cGame.state == 35 || cGame.state == 36) && !cGame.inMenu &&
						cGame.releasedKeys == 8192 && !cGame.menuLocked)
					cGame13.switchScreen(true);
				boolean worldUpdate = false;
				if (cGame.state == 35 && cGame.selectedIndex < 0 &&
						cGame.phase == -1 && !cGame.inputLocked && !cGame.inMenu) {
					// countdown drops by frameDelta. On reaching 0 or less, active actors 0 to 4
					// update and 1000 is added so the overshoot carries over: 30 minus 50 gives
					// -20, then 980. Values above 1000 are clamped.
					cGame.countdown = (int) (cGame.countdown - cGame.frameDelta);
					if (cGame.countdown <= 0) {
						worldUpdate = true;
						for (int i = 0; i < 5; i++) {
							if (cGame.actors[i].active)
								cGame.actors[i].update();
						}
						cGame.countdown += 1000;
					} else if (cGame.countdown > 1000)
						cGame.countdown = 1000;
					boolean actorsIdle;
					// actorsIdle starts true only for stageId 0 with no Actor key pressed. It is
					// then cleared if a track is active or if anyAnimationBusy() returns false.
					if (actorsIdle = (cGame.stageId == 0 && !Actor.anyKeyPressed())) {
						if (cGame2.isTrackActive())
							actorsIdle = false;
						else if (!cGame29.anyAnimationBusy())
							actorsIdle = false;
					}
					if (actorsIdle && cGame.deathPhase == 1)
						cGame29.setPhaseIdle();
					// scriptDelay counts down only on idle frames. timerB counts down every frame
					// but runs script 6 only at progress 6, 25 or 26.
					if (cGame.scriptDelay > 0 && actorsIdle) {
						cGame.scriptDelay--;
						if (cGame.scriptDelay <= 0)
							cGame6.runScript(6, 0);
					}
					if (cGame.timerB > 0) {
						cGame.timerB--;
						if (cGame.timerB <= 0 && (cGame.progress == 26 || cGame.progress == 25
								|| cGame.progress == 6))
							cGame6.runScript(6, 0);
					}
					// On idle frames, autoTimer reaching 0 shows the reminder text box and rearms
					// the timer at 320.
					if (cGame.autoTimer > 0 && actorsIdle) {
						cGame.autoTimer--;
						if (cGame.autoTimer <= 0) {
							cGame14.showTextBox(0, cGame.reminderText,
									-1, 1, -1,
									cGame.autoParamB, null, -1);
							cGame.autoTimer = 320;
						}
					}
				}
				// This block also runs while selectedIndex is 0 or more, provided phase is not -1.
				// Unlocks are checked only on frames where actors were updated.
				if (cGame.state == 35 && (cGame.selectedIndex < 0 || cGame.phase != -1) &&
						!cGame.inMenu) {
					if (worldUpdate)
						checkUnlocks();
					if (cGame.pendingSelection < 0) {
						switch (cGame.stageId) {
							case 0 :
								if (cGame.state == 35) {
									// Taking control needs released key 1024 and a focused actor
									// whose keyFlags[focus][1] equals the current mode. If an
									// actor is already controlled, focus is cycled first and
									// control moves to the new focus. actors[5].stateId becomes 0
									// when control is taken.
									if (cGame.releasedKeys == 1024 && cGame.focusIndex >= 0
											&& cGame.keyFlags[cGame.focusIndex][1]
											== cGame.mode) {
										if (cGame.focusIndex > -1) {
											if (cGame.controlledActor != null) {
												cGame9.cycleFocus();
												if (cGame.focusIndex > -1) {
													cGame.controlledActor =
															cGame.actors[cGame.focusIndex];
													cGame.actors[5].stateId = 0;
													System.currentTimeMillis();
												}
											} else {
												cGame.controlledActor =
														cGame.actors[cGame.focusIndex];
												cGame.actors[5].stateId = 0;
											}
										}
									} else if (cGame.releasedKeys == 2048 && cGame.focusIndex >= 0 &&
											cGame.keyFlags[cGame.focusIndex][1] ==
											cGame.mode) {
										cGame9.cycleFocus();
										if (cGame.controlledActor == null) {
											System.currentTimeMillis();
										}
										cGame6.runScript(22, 0);
									} else if (cGame.controlledActor != null &&
											(cGame.pressedKeys == 64 || cGame.pressedKeys ==
											128 || cGame.pressedKeys ==
											256 || cGame.pressedKeys ==
											512 || cGame.pressedKeys ==
											1 || cGame.pressedKeys == 2 ||
											cGame.pressedKeys == 4 ||
											cGame.pressedKeys == 8)) {
										cGame.controlledActor = null;
										cGame.actors[5].stateId = 2;
									}
								}
								// Without a controlled actor the normal player turn runs. With
								// one, released key 16 while actors[5].stateId is 3 or 5 records
								// its unitKind, executes action 2 and drops control.
								if (cGame.controlledActor == null) {
									cGame8.processPlayerTurn();
									break;
								}
								if (cGame.releasedKeys == 16 && (cGame.actors[5]
										.stateId == 3 || cGame.actors[5]
										.stateId == 5)) {
									cGame.lastSelected = cGame.controlledActor.unitKind;
									cGame8.executeAction(2, -1);
									cGame.controlledActor = null;
								}
								break;
							case 4 :
								// Released key 16 runs script 14, unhides and clears
								// selectedActor, and calls cGame28.setState with -1 and then 0.
								if (cGame.releasedKeys == 16) {
									cGame6.runScript(14, 0);
									cGame28.setState(-1);
									cGame.actors[5].stateId = 2;
									cGame.selectedActor.hidden = false;
									cGame.selectedActor = null;
									cGame28.setState(0);
								}
								break;
							case 18 :
								cGame4.handleInputTick();
								break;
							case 19 :
								cGame8.processTimedInput(true);
								// Released key 16 is refused at progress 91 for unitKind 3 outside
								// region 203, and at progress 101 for unitKind 4 outside region
								// 204. Otherwise the selected unit is always released afterwards.
								if (cGame.releasedKeys == 16 && (cGame.progress != 91 ||
										cGame.selectedActor.unitKind != 3 ||
										cGame9.isInRegion(203)) &&
										(cGame.progress != 101 || cGame.selectedActor.unitKind != 4 ||
										cGame9.isInRegion(204))) {
									int onClick;
									if (cGame.selectedActor.unitKind < 5 && (onClick =
											cGame.selectedActor.findCommandTarget()) >= 0) {
										// The text box needs progress of at least 70 and excludes
										// kind 2 at 71 to 77 and kind 1 at 70 to 77. So kind 2 at
										// progress 75 gets no box, while kind 2 at 80 gets one.
										if ((cGame.progress < 71 || cGame.progress > 77 ||
												cGame.selectedActor.unitKind != 2) &&
												(cGame.progress < 70 ||
												cGame.progress > 77 ||
												cGame.selectedActor.unitKind != 1) &&
												cGame.progress >= 70) {
											cGame.partyIndex = onClick;
											cGame14.showTextBox(1, 209, 12, 2, -1, 1, null, -1);
											cGame.pendingUpdate = 1;
											cGame.eventB = true;
										}
									}
									cGame29.releaseSelectedUnit();
								}
								break;
							case 20 :
								cGame8.processTimedInput(true);
								if (cGame.releasedKeys == 16) {
									// Flag 0x40 selects component 1 instead of 0 for the area test
									// at actors[5]'s position. If the area is free, stateId
									// becomes 10 when the flag is set; otherwise the area is
									// marked using bits 14 to 17 of flags. Case 20 then falls into
									// default.
									boolean lockedOn = (cGame.currentActor.flags & 0x40) != 0;
									int i = 0;
									if (lockedOn)
										i = 1;
									if (cGame4.isAreaFree(cGame.currentActor.components[i],
											cGame.actors[5].posX, cGame.actors[5].posY)) {
										if (lockedOn)
											cGame.currentActor.stateId = 10;
										else {
											cGame4.markArea(cGame.currentActor.components[0],
													cGame.currentActor.posX, cGame.currentActor.posY,
													cGame.currentActor.flags >> 14 & 0xf);
										}
										cGame28.resetLevel(lockedOn);
									}
								}
							default :
								break;
						}
					}
				}
				// A non-zero headerData[2] makes active actors 0 to 4 take a turn every frame in
				// state 35, outside menus and the intro.
				if (cGame.headerData[2] != 0 && cGame.state == 35 && !cGame.inMenu && !cGame.introActive) {
					for (int i = 0; i < 5; i++) {
						if (cGame.actors[i].active)
							cGame.actors[i].performTurn();
					}
				}
				// These update and draw calls run on every frame in all six states, whatever the
				// branches above did.
				cGame29.updateWorldView();
				cGame28.updateScrollSpeed();
				cGame9.drawHud();
				if (cGame.inMenu)
					cGame3.updateMenu();
				cGame29.updateDeathFade();
				cGame6.drawLetterbox();
				if (cGame.selectedIndex >= 0 || cGame.phase >= 0 || cGame.redrawPending)
					cGame14.updateAndRender();
				cGame13.handleMenuInput();
				// A dirty flag saves the current mode in prevMode, switches to savedBy and reloads
				// through state 32.
				if (cGame.dirty) {
					cGame.prevMode = cGame.mode;
					cGame.mode = cGame.savedBy;
					setState(32);
				}
				break;
			}
			case 39 :
				cGame30.drawMainMenu();
				cGame14.updateAndRender();
				break;
			case 41 :
				cGame23.renderState();
				cGame14.updateAndRender();
				break;
			case 42 :
			case 43 :
				// States 42 and 43 draw only when entered from state 63.
				if (cGame.prevState == 63)
					cGame23.renderState();
				break;
			case 45 :
				cGame.redrawFlags |= 1;
				cGame28.renderScreen();
				cGame.menuState = 0;
				cGame6.resetCounters();
				cGame.font.colorIndex = 2;
				// The message in state 46 closes after 32 frames or on released key 16, then state
				// 24 opens with row 0.
				cGame.waitTimer = 32;
				setState(46);
			case 46 :
				cGame12.drawPanel(9, 64, 110, 50);
				cGame.font.drawText(cGame.graphics, cGame32.getResource(18),
						64, 89, 3);
				cGame.waitTimer--;
				if (cGame.releasedKeys == 16 || cGame.waitTimer == 0) {
					cGame.menuState = 0;
					setState(24);
				}
				break;
			case 47 :
				cGame11.resetGameState();
				setState(-1);
				break;
			case 48 :
				// The state is assigned directly here, bypassing setState, so no string pair is
				// loaded for 49.
				cGame.state = 49;
			case 49 :
				cGame1.updateMenu();
				break;
			case 54 :
				cGame17.drawScreen();
				break;
			case 55 :
				cGame6.resetCounters();
				cGame.offscreen.setColor(0);
				cGame.offscreen.fillRect(0, 0, 128, 140);
				cGame.stepCounter = -1;
				// Unlike the absolute time used in state 8, this deadline is a 2500 budget counted
				// down by frameDelta. Frame 1 runs no step, frames 2 to 5 run steps 0 to 3, and
				// exit needs stepCounter of at least 5 as well as an exhausted budget.
				cGame.deadline = 2500L;
				setState(56);
			case 56 :
				switch (cGame.stepCounter) {
					case 0 :
						cGame28.drawAnimation("/6", 0, 0, 64, 70);
						break;
					case 1 :
						// Any previously loaded sheets are dropped by replacing the array with 27
						// empty slots.
						cGame.sheets = new SpriteSheet[27];
						break;
					case 2 :
						cGame31.openPack("/14");
						cGame.loadedA = cGame9.readByteArray(2);
						cGame.loadedTable = cGame9.readShortArray(3);
						Actor.mapData = cGame9.readByteArray(4);
						cGame.fighterInfo = cGame10.readShortMatrix(5);
						cGame31.closePack();
						break;
					case 3 :
						cGame29.resetGame();
						break;
				}
				cGame.stepCounter++;
				cGame.deadline -= cGame.frameDelta;
				if (cGame.deadline <= 0L && cGame.stepCounter >= 5) {
					// The counter is reset to 0 because state 6 reuses it for its 21 loader steps
					// before going on to state 8.
					cGame.stepCounter = 0;
					setState(6);
				}
				cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 0);
				break;
			case 57 :
				if (cGame19.alwaysTrue()) {
					cGame14.updateAndRender();
					cGame3.updateMenu();
				}
				break;
			case 62 :
				cGame23.startNewGame();
				setState(63);
				break;
			case 63 :
				// The minigame runs until updateFrame returns false. Its resources are then
				// released and the game returns to mode 0 through state 32, remembering the old
				// mode in prevMode.
				if (!cGame23.updateFrame()) {
					cGame23.releaseResources();
					cGame.prevMode = cGame.mode;
					cGame.mode = 0;
					setState(32);
					break;
				}
				cGame23.renderState();
				break;
			default :
				break;
		}
		cGame.needsRepaint = false;
		// A pendingState set during the frame overrides whatever state the switch chose. It is
		// applied directly, without setState, so no string pair is loaded for it.
		if (cGame.pendingState >= 0) {
			cGame.state = cGame.pendingState;
			cGame.pendingState = -1;
		}
	}
}
