/**
 * Draws HUD pieces and drives scripted sequences through static state shared in cGame. runScript
 * finds the 17-byte script entry matching cGame.progress and runs the side effects tied to that
 * state. It then opens text or a stage, queues an action and sets scriptDelay and timerB, and
 * stores the possibly advanced state back into progress. resetGameState and restartLevel switch
 * the letterbox drawn by drawLetterbox on or off (a negative height hides it) and reset actor 5.
 * Early returns in runScript skip the final store, so progress stays as it was or as that branch
 * set it.
 */
public class cGame6 {
	/**
	 * Centres a 64-pixel bar on x and raises it one pixel, inside a white outline and a dark
	 * trough 66 wide. The fill scales value into 0..64: value == max gives 10000*100/15600 = 64,
	 * and 50 of 100 gives 500000/15600 = 32. Nothing is filled when value is zero or negative.
	 * Once value is positive, max must be nonzero or the division throws ArithmeticException.
	 */
	static final void drawProgressBar(int x, int y, int value, int max) {
		x -= 32;
		y--;

		cGame.graphics.setColor(0xFFFFFF);
		cGame.graphics.drawRect(x - 2, y - 2, 67, 6);

		cGame.graphics.setColor(0x505068);
		cGame.graphics.fillRect(x - 1, y - 1, 66, 5);

		if(value > 0) {
			cGame.graphics.setColor(0xFF7575);
			cGame.graphics.fillRect(x, y, (value * 10000 / max) * 100 / 15600, 3);
		}
	}

	/**
	 * Draws black bars 20 pixels high at the top and bottom of a 128 by 140 area, so the bottom
	 * bar covers rows 120 to 139. A negative letterboxHeight, as restartLevel sets, switches the
	 * bars off, and resetGameState's 0 turns them on.
	 */
	static final void drawLetterbox() {
		if(cGame.letterboxHeight >= 0) {
			cGame.letterboxHeight = 0x14;
			if(cGame.letterboxHeight > 0x14) cGame.letterboxHeight = 0x14;
			cGame.graphics.setColor(0x00);
			cGame.graphics.fillRect(0, 0, 128, cGame.letterboxHeight);
			cGame.graphics.fillRect(0, 140 - cGame.letterboxHeight, 128, cGame.letterboxHeight);
		}
	}

	/**
	 * Turns the letterbox on and cancels any selection. If actor 5 is in state 3 or 5, it goes
	 * back to state 0 with order -1.
	 */
	static final void resetGameState() {
		cGame.letterboxHeight = 0;
		cGame5.cancelSelection();
		if(cGame.actors[0x05].stateId == 0x03 || cGame.actors[0x05].stateId == 0x05) {
			cGame.actors[0x05].order = -1;
			cGame.actors[0x05].stateId = 0x00;
		}
	}

	/**
	 * Hides the letterbox, sets the low seven bits of dirtyFlags, drops the focus actor and puts
	 * actor 5 into state 2. cGame28.setState(0) runs only when stageId is -1.
	 */
	static final void restartLevel() {
		cGame.letterboxHeight = -1;
		cGame.dirtyFlags |= 0x7F;
		cGame.focusActor = null;
		if(cGame.stageId == -1) {
			cGame28.setState(0);
		}
		cGame.actors[0x05].stateId = 0x02;
	}

	static final void resetCounters() {
		cGame.heldKeys = 0;
		cGame.pressedKeys = 0;
		cGame.releasedKeys = 0;
	}

	/**
	 * True exactly when releasedKeys has any bit set; resetCounters makes it false.
	 */
	static final boolean hasPendingTimer() {
		if(cGame.releasedKeys != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Runs the first entry of script scriptId whose state byte equals cGame.progress or is the
	 * wildcard 255. Returns true when an entry ran or a branch reported success. scriptId counts
	 * from 1 and reads scriptOffsets[scriptId - 1]; the byte at that offset is the entry count,
	 * and the entries follow it. mode fills any 0xFF argument slot and is tested by state 0x2B.
	 */
	static final boolean runScript(int scriptId, int mode) {
		if(cGame.scriptData == null) return false;
		if(scriptId > cGame.scriptOffsets.length) return false;

		// While unlockFlags[6] is 2, every script is skipped but reported as handled.
		if(cGame.unlockFlags[0x6] == 0x02) return true;

		// At progress 83 with questFlags[0] clear, script 1 is redirected to script 0x15, and
		// progress is rewound to 81 before the lookup.
		if(cGame.progress == 83 && scriptId == 0x1 && cGame.questFlags[0x0] == 0x0) {
			cGame.progress = 81;
			scriptId = 0x15;
		}

		int state = cGame.progress;
		int pos = cGame.scriptOffsets[scriptId - 0x1];
		int count = cGame.scriptData[pos++];

		boolean result = false;
		int entry = 0x00;

		// Each script entry is 17 bytes; the first matching entry for the current state is run
		while(entry < count) {
			// Masking puts the state byte in 0..255, so 255 matches every state.
			int id = cGame.scriptData[pos + 0x00] & 0xFF;
			if(id == -1 || id == state || id == 255) {
				// Flag bits: bit 0 is flagA, bit 2 requests a checkpoint whose value is byte 16,
				// bits 4-5 give the type and bit 7 is flagB.
				int flags = cGame.scriptData[pos + 0x01];
				int flagA = flags & 1;
				int flagB = (flags >> 7) & 1;

				if(((flags >> 2) & 1) != 0) {
					cGame.checkpointPending = true;
					cGame.checkpointValue = cGame.scriptData[pos + 0x10];
				}

				int type = (flags >> 4) & 3;
				// Type 2 clears any reminder and its timer before the state handlers run. A
				// handler that changes type later affects only the type 1 check below.
				if(type == 0x02) {
					cGame.autoTimer = 0x0;
					cGame.reminderText = -1;
				}

				// Little-endian text id: the low byte is unsigned but the high byte keeps its
				// sign, so bytes 0xFF 0xFF give -1, meaning no text.
				int target = (cGame.scriptData[pos + 0x02] & 0xFF) | (cGame.scriptData[pos + 0x03] << 8);
				byte actorId = cGame.scriptData[pos + 0x06];
				byte packed = cGame.scriptData[pos + 0x07];

				// The low three bits are param and the rest is level, so 0x12 gives param 2 and
				// level 2.
				int param = packed & 7;
				int level = packed >> 3;

				SpriteSheet sheet = null;
				// A negative byte 8 means no sprite sheet; otherwise it names the actor whose
				// first component supplies the sheet.
				if(cGame.scriptData[pos + 0x08] >= 0) {
					sheet = cGame.actors[cGame.scriptData[pos + 0x08]].components[0x0].sheet;
				}

				// A return inside these handlers skips everything after the switch, including the
				// store into progress.
				switch(state) {
					case 0x00 -> {
						cGame.currentScreen = 0;
						cGame29.activateSlot(0);
						cGame.actors[0x0].animation = 0x4B;
						cGame.actors[0x0].setLevel(0x0, 0x1388);
						cGame.actors[0x0].setLevel(0x2, 0x1388);
						cGame.actors[0x0].setLevel(0x1, 0x1388);
					}
					case 0x02 -> {
						cGame14.showTextBox(0x8, 0x10, 0x11, 0x5, -1, 0x1, null, -1);
					}
					case 0x04 -> {
						cGame.actors[0x0].setState(0x3E);
					}
					case 0x05 -> {
						cGame.actors[0x0].stalled = true;
					}
					case 0x06 -> {
						cGame.dirtyFlags |= 0x0200;
					}
					case 0x08 -> {
						cGame.actors[0x0].stalled = false;
						cGame.actors[0x0].setState(0x3F);
					}
					case 0x09 -> {
						if(flagA == 0) cGame.actors[0x0].statusFlags |= 0x0020;
					}
					case 0x0C -> {
						cGame.actors[0x0].setAnimation(0x1, 0x0);
					}
					case 0x14 -> {
						cGame.actors[0x0].setAnimation(0x1, 0x10);
					}
					case 0x15 -> {
						resetGameState();
						cGame2.playTrack(0x1);
					}
					case 0x16 -> {
						if(scriptId == 0x1A) {
							// Script 0x1A outside zone 0xC8 does nothing; inside it, progress
							// jumps to 0x18.
							if(!cGame.actors[0x0].isInZone(0xC8)) return false;
							state = 0x18;
							cGame.actors[0x0].timer2 = -1;
							cGame.actors[0x0].carrying = false;
						} else if(flagA == 1) {
							if(cGame.controlledActor != cGame.actors[0x0]) return true;
						} else {
							restartLevel();
						}
					}
					case 0x17 -> {
						if(scriptId == 0x1A) {
							if(!cGame.actors[0x0].isInZone(0xC8)) return false;
							state = 0x18;
							cGame.actors[0x0].timer2 = -1;
							cGame.actors[0x0].carrying = false;
						}
					}
					case 0x18 -> {
						if(!cGame.actors[0x0].isInZone(0xC8)) return false;
						if(scriptId != 0x1A) {
							cGame.actors[0x0].animation = 0x39;
						}
						cGame.actors[0x0].timer2 = -1;
						cGame.actors[0x0].carrying = false;
					}
					case 0x19 -> {
						cGame.actors[0x0].setAnimation(0x1, 0xC);
					}
					case 0x1A -> {
						cGame.actors[0x0].setAnimation(0x1, -1);
					}
					case 0x1C, 0x4F, 0x5E, 0x6A -> {
						if(cGame.mode != 0) return true;
						cGame8.markUnitsOnCurrentTile();
					}
					case 0x1D -> {
						cGame14.setScroll(0x4D, 0x1, 0x3, 0x6D, 0x0, 0x2, true);
					}
					case 0x1E -> {
						// Multiplication binds before the shift: with 2 active pets, (100 << 8) +
						// 128 = 25728, and dividing by 16 gives 1608.
						cGame.scrollStep = ((cGame25.countActivePets() * 0x32 << 8) + 0x80) / 0x10;
						cGame.fadeCounter = 0x10;
					}
					case 0x22 -> {
						Actor actor = cGame.actors[0x0];
						cGame.actors[0x0].velX = 0x0;
						actor.velY = 0x0;
						cGame.focusActor = cGame.actors[0x0];
						cGame.actors[0x1].active = true;
						cGame.keyFlags[0x1][0x1] = (byte) cGame.mode;
						cGame2.playTrack(0x0);
						// continues with the same steps as state 0x23
						cGame30.setViewTarget(cGame.actors[0x5], 0x0, 0x0);
						cGame.actors[0x0].setState(0xA);
						cGame.actors[0x1].setState(0xA);
					}
					case 0x23 -> {
						cGame30.setViewTarget(cGame.actors[0x5], 0x0, 0x0);
						cGame.actors[0x0].setState(0xA);
						cGame.actors[0x1].setState(0xA);
					}
					case 0x24 -> {
						cGame.currentScreen = 0x1;
						cGame14.showTextBox(0x8, 0x10, 0x12, 0x5, -1, 0x1, null, -1);
						cGame.keyFlags[0x1][0x0] = 0x1;
					}
					case 0x25 -> {
						cGame.actors[0x0].setState(0x17);
						Actor.adjustRelation(0x1, 0x0, (byte) 0x33);
					}
					case 0x29 -> {
						Actor.aiEnabled = true;
					}
					case 0x2B -> {
						if(mode != 0x2 || cGame.controlledActor != cGame.actors[0x1]) return true;
					}
					case 0x33 -> {
						if(cGame.actors[0x0].isBusy()) {
							cGame.keyFlags[0x0][0x1] = 0;
							cGame.actors[0x0].reset();
						}
						if(cGame.actors[0x1].isBusy()) {
							cGame.keyFlags[0x1][0x1] = 0;
							cGame.actors[0x1].reset();
						}
					}
					case 0x35 -> {
						// Actors 0 and 1 must both have a key flag matching the mode and must not
						// be busy; otherwise the script waits 80 ticks and returns false.
						if(cGame.keyFlags[0x0][0x1] != cGame.mode ||
								cGame.keyFlags[0x1][0x1] != cGame.mode ||
								cGame.actors[0x0].isBusy() ||
								cGame.actors[0x1].isBusy()) {
							cGame.scriptDelay = 0x50;
							return false;
						}
						cGame.actors[0x0].setState(0x20);
						cGame.actors[0x0].linkedUnit = cGame.actors[0x1];
						cGame.actors[0x1].linkedUnit = cGame.actors[0x0];
						cGame.actors[0x0].setAnimation(0x1, 0xB);
						cGame.actors[0x1].setAnimation(0x1, 0xB);
						Actor.adjustRelation(0x1, 0x0, (byte) 0x1A);
					}
					case 0x36 -> {
						cGame.actors[0x0].setAnimation(0x1, 0x10);
						cGame.actors[0x1].setAnimation(0x1, 0x10);
						cGame.actors[0x0].setState(0xA);
						cGame.actors[0x1].setState(0xA);
					}
					case 0x38 -> {
						// Outside zone 0xC8 this returns true without advancing progress.
						if(!cGame.actors[0x0].isInZone(0xC8)) return true;
						cGame.actors[0x0].setState(0x4F);
					}
					case 0x3A -> {
						if(!cGame.actors[0x1].isInZone(0xC9)) return true;
						cGame8.markUnitsOnCurrentTile();
					}
					case 0x3B -> {
						if(cGame.keyFlags[0x2][0x0] != 0) {
							cGame.keyFlags[0x2][0x0] = 0;
							cGame.actors[0x2].setActive(false);
							cGame.keyFlags[0x2][0x1] = -1;
						}
					}
					case 0x3C -> {
						Actor.aiEnabled = false;
						cGame.actors[0x0].animation = 0x10;
						cGame.actors[0x1].animation = 0x12;
						cGame14.setScroll(0x5A, 0x1, 0x2, 0x6D, 0x0, 0x2, true);
					}
					case 0x3E -> {
						cGame29.activateSlot(0x2);
						cGame.actors[0x2].animation = 0xB;
					}
					case 0x40 -> {
						cGame.currentScreen = 0x2;
						cGame14.showTextBox(0x8, 0x10, 0x13, 0x5, -1, 0x1, null, -1);
					}
					case 0x42 -> {
						cGame.focusActor = cGame.actors[0x2];
						cGame2.playTrack(0x0);
					}
					case 0x43 -> {
						cGame.actors[0x0].setState(0x15);
						cGame.actors[0x2].setLevel(0x0, 0xFA0);
					}
					case 0x44 -> {
						cGame.focusActor = null;
						cGame13.resetCursor();
					}
					case 0x46 -> {
						for(int i = 0x0; i < 0x5; i++) {
							if(i == 0x0) continue;
							if(cGame.actors[i] == null) continue;
							if(cGame.keyFlags[i][0x0] == 0) continue;
							cGame.actors[i].animation = 0x4;
						}
						Actor.adjustRelation(0x2, 0x0, (byte) 0x33);
					}
					case 0x4B -> {
						Actor.aiEnabled = true;
					}
					case 0x4C -> {
						if(cGame.keyFlags[0x1][0x1] != (byte) cGame.mode) {
							cGame.actors[0x1].reset();
							cGame.keyFlags[0x1][0x1] = (byte) cGame.mode;
						}
						cGame.actors[0x2].animation = 0x25;
					}
					case 0x4D -> {
						for(int i = 0x0; i < 0x5; i++) {
							if(cGame.actors[i] == null) continue;
							if(cGame.keyFlags[i][0x0] == 0) continue;
							cGame.actors[i].setAnimation(0x1, -1);
						}
					}
					case 0x50 -> {
						cGame14.setScroll(0x66, 0x1, 0x4, 0x6D, 0x0, 0x2, true);
					}
					case 0x52 -> {
						cGame.questFlags[0x0] = 0;
					}
					case 0x53 -> {
						if(cGame.questFlags[0] == 0x1) {
							// Level 0 sends target 0x69 to a plain text box instead of a stage.
							level = 0;
							target = 0x69;
						}
					}
					case 0x55 -> {
						if(cGame.questFlags[0] == 0x1) {
							// With no text, the entry falls to the no-text branch, which commits
							// any checkpoint.
							type = 2;
							target = -1;
						}
						// continues with the same check as state 0x59
						if(scriptId == 0x18 && (cGame.pendingMoveX != 0 || cGame.pendingMoveY != 0)) {
							return false;
						}
					}
					case 0x56 -> {
						cGame14.setScroll(0xDE, 0x1, 0x2, 0x6D, 0x0, 0x2, true);
					}
					case 0x59 -> {
						if(scriptId == 0x18 && (cGame.pendingMoveX != 0 || cGame.pendingMoveY != 0)) {
							return false;
						}
					}
					case 0x57, 0x61 -> {
						// The text is kept as a reminder rather than shown now.
						cGame.reminderText = target;
						cGame.autoTimer = -1;
						target = -1;
					}
					case 0x5A -> {
						cGame29.activateSlot(0x3);
						cGame.controlledActor = cGame.actors[0x3];
						cGame.currentScreen = 0x3;
						cGame.actors[0x3].reset();
						cGame.actors[0x3].setState(0x5D);
						cGame1.onStateChange(0x3);
					}
					case 0x5B -> {
						cGame.currentScreen = 0x3;
						cGame14.showTextBox(0x8, 0x10, 0x14, 0x5, -1, 0x1, null, -1);
					}
					case 0x60 -> {
						cGame14.setScroll(0x6C, 0x1, 0x2, 0x6D, 0x0, 0x2, true);
					}
					case 0x64 -> {
						cGame29.activateSlot(0x4);
						cGame.controlledActor = cGame.actors[0x4];
						cGame.currentScreen = 0x4;
						cGame.actors[cGame.currentScreen].reset();
						cGame.actors[cGame.currentScreen].setState(0x5D);
						cGame1.onStateChange(0x3);
					}
					case 0x65, 0x66 -> {
						cGame.currentScreen = 0x4;
						cGame14.showTextBox(0x8, 0x10, 0x15, 0x5, -1, 0x1, null, -1);
					}
					case 0x67 -> {
						Actor.aiEnabled = false;
					}
					case 0x68 -> {
						// Waits 80 ticks while actor 3 or 4 still has key flag 1 set, returning
						// true with progress unchanged.
						if(cGame.keyFlags[0x4][0x1] != 0 || cGame.keyFlags[0x3][0x1] != 0) {
							cGame.scriptDelay = 0x50;
							return true;
						}
						resetGameState();
						cGame2.playTrack(0x2);
						cGame.focusActor = cGame.actors[0x3];
					}
					case 0x69 -> {
						restartLevel();
					}
					case 0x6C -> {
						cGame14.setScroll(0x6F, 0x1, 0x1, 0x6D, 0x0, 0x2, true);
					}
					case 0x6E -> {
						cGame.questFlags[0x2] = 0;
					}
					case 0x6F -> {
						if(cGame.questFlags[0x2] != 0x2) {
							// Advances progress and runs script 0xA at the next state; returning
							// here skips the final store, so the nested call's progress stands.
							cGame.progress++;
							runScript(0xA, 0x0);
							return true;
						}
					}
					case 0x70 -> {
						if(cGame.questFlags[0x2] != 0x2) {
							cGame14.showTextBox(0x0, 0x73, -1, 0x0, actorId, param, sheet, 0);
							// Rewinds to 0x6E and records it as the saved step; returning false
							// skips the final store, so progress stays 0x6E.
							cGame.progress = 0x6E;
							cGame.savedStep = cGame.progress;
							cGame16.setAction(0x9, null, 0x2, 0, 0);
							cGame13.resetItemSlots();
							cGame.reminderText = 0x70;
							cGame.autoTimer = -1;
							return false;
						}
					}
					case 0x72 -> {
						cGame32.startRound();
					}
					case 0x73 -> {
						cGame.endCounter = 0x0;
						cGame.finished = true;
					}
				}

				// A positive level with text starts a stage whose effect id is 0x75 + level - 1,
				// so level 2 gives 0x76.
				if(level > 0 && target >= 0) {
					cGame.speakerId = actorId;
					cGame.dialogMode = 0x1;
					int effect = 0x75 + (level - 0x1);
					if(flagA == 1) cGame.dialogContinues = true;
					if(flagB == 1) cGame.dialogLocked = true;
					cGame14.startStage(effect, target, param, sheet, 0x0);
					cGame.dialogActive = true;
				} else if(target >= 0) {
					if(flagA == 1) cGame.dialogContinues = true;
					if(flagB == 1) cGame.dialogLocked = true;
					cGame14.showTextBox(0x0, target, -1, 0x0, actorId, param, sheet, 0);
					// Type 1 keeps the text as a reminder, with autoTimer 0x140 (320).
					if(type == 0x1) {
						cGame.reminderText = target;
						cGame.autoTimer = 0x140;
						cGame.autoParamB = param;
					}
					cGame.dialogActive = true;
				} else {
					// Without text, flagA advances progress by one and a pending checkpoint is
					// committed. With text, the checkpoint stays pending for a later entry.
					if(flagA == 1) state++;
					if(cGame.checkpointPending) {
						cGame.savedStep = state;
						cGame.savedMarker = cGame.checkpointValue;
						cGame.checkpointPending = false;
						cGame.checkpointValue = -1;
					}
				}

				byte action = cGame.scriptData[pos + 0x09];
				byte actorIdx = cGame.scriptData[pos + 0x0A];

				Actor actor = null;
				// Action 6 takes no actor; byte 10 becomes its first argument instead.
				if(actorIdx >= 0 && action != 0x6) {
					actor = cGame.actors[actorIdx];
				}

				// 0xFF in an argument slot means "use the caller's mode"
				int arg1 = cGame.scriptData[pos + 0x0B] & 0xFF;
				if(arg1 == 0xFF) arg1 = mode;

				int arg2 = cGame.scriptData[pos + 0x0C] & 0xFF;
				if(arg2 == 0xFF) arg2 = mode;

				// Action 0 means none, and action 5 clears the current one.
				if(action != 0x0) {
					if(action == 0x5) {
						cGame16.clearAction();
					} else {
						if(action == 0x6) arg1 = actorIdx;
						cGame16.setAction(action, actor, arg1, arg2, 0x0);
						// While a dialog continues, the action timer is parked in savedActionTimer
						// and restarted from zero.
						if(cGame.dialogContinues) {
							cGame.savedActionTimer = cGame.actionTimer;
							cGame.actionTimer = 0x0;
						}
					}
				}

				// A byte 13 of -1 gives a one-tick delay; other values count in units of 16, so 5
				// gives 80.
				if(cGame.scriptData[pos + 0x0D] == -1) {
					cGame.scriptDelay = 0x1;
				} else {
					cGame.scriptDelay = cGame.scriptData[pos + 0x0D] * 0x10;
				}

				cGame.timerB = cGame.scriptData[pos + 0x0E] * 0x10;

				result = true;
				break;
			}
			entry++;
			pos += 0x11;
		}

		// When no entry matched, the unchanged state is stored and false is returned.
		cGame.progress = state;
		return result;
	}
}
