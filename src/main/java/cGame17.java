/*
 * Draws menu frames and buttons, checks that an entered name is unique, decides which menu slots
 * are unlocked or blocked, and saves or loads game state as one 249-byte record in the "Petz"
 * record store. persistGame maps actor levels, gold, the relation matrix, a timestamp, progress,
 * key tables, settings, scores and pet data to fixed byte offsets, and the load branch reads back
 * the offsets the save branch writes. isUnlocked and isBlocked both key off the shared progress
 * counter. drawScreen chains the level or world selector, the scroll speed, the coin display, the
 * text box and the menu update.
 */
import javax.microedition.rms.RecordStore;

public class cGame17 {
	/**
	 * Fills the panel, then draws a rectangle of the same size shifted one pixel right and down in
	 * the fill colour, then an outer and an inset border in a darker colour. The text goes at (64,
	 * 71), near the panel's centre, and wraps at the shared wrapWidth.
	 */
	static void drawPortraitFrame(byte[] text) {
		cGame.graphics.setColor(0xffe3d6);
		cGame.graphics.fillRect(10, 23, 108, 97);
		cGame.graphics.drawRect(11, 24, 108, 97);
		cGame.graphics.setColor(0xf0a080);
		cGame.graphics.drawRect(10, 23, 108, 97);
		cGame.graphics.drawRect(13, 26, 102, 91);
		cGame.font.drawLabel(cGame.graphics, text, 64, 71, 
				3, cGame.wrapWidth, 0, -1);
	}

	/**
	 * Buttons are always 44x16. The selected flag swaps both the fill and the border colour, and
	 * the label is drawn at the centre point (x+22, y+8).
	 */
	static final void drawButton(int x, int y, int textId, boolean selected) {
		cGame.graphics.setColor(selected ? 0x689ef8 : 0xffe58b);
		cGame.graphics.fillRect(x, y, 44, 16);
		cGame.graphics.setColor(selected ? 0x1060b0 : 0x5e646a);
		cGame.graphics.drawRect(x, y, 44, 16);
		cGame.font.drawText(cGame.graphics, cGame32.getResource(textId), 
				x + 22, y + 8, 3);
	}

	static final void handleMenuEntry()
	{
		// Any of these mode and progress windows opens text box 205 and returns without touching
		// partyIndex or the flags. Mode 1 is refused whenever a checkpoint marker exists or
		// progress is 50 or less. For example, mode 0 at progress 60 falls in both the 51..67 and
		// the 59..77 windows.
		if ((cGame.mode == 0 && cGame.progress < 32) ||
				(cGame.mode == 1 && cGame.savedMarker != -1)
		|| (cGame.mode == 0 && cGame.progress >= 51 && cGame.progress <= 67) ||
				(cGame.mode == 1 && cGame.progress <= 50)
		|| (cGame.mode == 0 && cGame.progress >= 59 && cGame.progress < 78)) {
			cGame14.showTextBox(0, 205, -1, 0, -1, 1, null, -1);
			return;
		}

		// Mode 0 selects party index 1 and mode 1 selects index 0, before text box 198 opens.
		cGame.partyIndex = (cGame.mode == 0 ? 1 : 0);
		cGame14.showTextBox(1, 198, 12, 2, -1, 1, null, -1);

		cGame.pendingUpdate = 1;
		cGame.eventA = true;
	}

	/**
	 * Returns true if the entry of the current screen is non-empty and differs
	 * from every other used entry.
	 */
	static final boolean isNameUnique() {
		// An entry that starts with a space or a zero byte counts as empty, so it is never unique.
		if (cGame.keyTable[cGame.currentScreen][0] == ' ' || cGame.keyTable[cGame.currentScreen][0] == 0)
			return false;

		for (int a = 0; a < cGame.keyTable.length; a++) {
			// Only other entries whose keyFlags[a][0] is non-zero are compared.
			if (a == cGame.currentScreen || cGame.keyFlags[a][0] == 0) continue;
			boolean nu = false;

			// Stops at the first differing byte, or right after comparing the current entry's zero
			// terminator, so the terminator has to match as well. "AB" plus 0 equals another "AB"
			// plus 0 but differs from "ABC". If no byte differs, the name is a duplicate.
			for (int b = 0; !nu && b < cGame.keyTable[cGame.currentScreen].length; b++) {
				if (cGame.keyTable[cGame.currentScreen][b] != cGame.keyTable[a][b]) nu = true;
				if (cGame.keyTable[cGame.currentScreen][b] == 0) break;
			}
			if (!nu)
				return false;
		}
		return true;
	}

	/**
	 * Loads (save == false) or stores (save == true) the game state in the
	 * "Petz" record store.
	 */
	static final boolean persistGame(boolean save) {
		if (!save) {
			try {
				// Opening with create set to true makes a missing store come back empty, which
				// sends it down the first-run branch.
				RecordStore rs = RecordStore.openRecordStore("Petz", true);

				if (rs.getNumRecords() == 0) {
					rs.closeRecordStore();

					// First run: all 25 relations are zeroed, then (2,1) and (2,0) are set to
					// 0x80. Returning false reports that nothing was loaded.
					for (int a = 0; a < 5; a++)
						for (int b = 0; b < 5; b++)
							Actor.setRelation(a, b, (byte) 0);

					Actor.setRelation(2, 1, (byte) 0x80);
					Actor.setRelation(2, 0, (byte) 0x80);

					return false;
				} else {
					int a, b;
					byte[] data = rs.getRecord(1);
					rs.closeRecordStore();

					// Each actor owns 12 bytes, three 4-byte ints at 12*a + 4*b; for example,
					// actor 4, level 2 sits at byte 56. Null actors are skipped, but their slots
					// still take up bytes 0..59.
					for (a = 0; a < 5; a++) {
						if (cGame.actors[a] == null) continue;
						for (b = 0; b < 3; b++)
							cGame.actors[a].setLevel(b, cGame31.decodeInt(data, 0 + 4 * a * 3 + (b << 2)));
					}

					cGame.gold = cGame31.decodeInt(data, 60);

					for (a = 0; a < 5; a++)
						for (b = 0; b < 5; b++)
							Actor.setRelation(a, b, data[64 + a * 5 + b]);

					long tmp = cGame31.decodeLong(data, 85);
					long tmp2 = System.currentTimeMillis() - tmp;

					cGame.optionValue = data[93];
					cGame.firstOptionEnabled = (data[94] != 0);
					cGame.secondOptionEnabled = (data[95] != 0);
					// The step is read unsigned (0..255) and progress restarts from it, while
					// savedMarker stays signed so that -1 comes back as -1.
					cGame.savedStep = data[96] & 0xff;
					cGame.progress = cGame.savedStep;
					cGame.stepTimer = 0; // not saved
					cGame.savedMarker = data[97];

					cGame.firstStat = cGame31.decodeInt(data, 98);
					cGame.secondStat = cGame31.decodeInt(data, 102);
					cGame.thirdStat = cGame31.decodeInt(data, 106);

					for (a = 0; a < 5; a++)
						for (b = 0; b < 2; b++)
							cGame.keyFlags[a][b] = data[110 + (a << 1) + b];

					for (a = 0; a < 5; a++)
						for (b = 0; b < 5; b++)
							cGame.keyTable[a][b] = data[120 + a * 5 + b];

					cGame.settings[0] = data[146];
					cGame.settings[1] = data[147];
					cGame.settings[2] = data[148];

					cGame.extraCounter = cGame31.decodeInt(data, 149);
					cGame.extraValue = cGame31.decodeInt(data, 153);

					for (a = 0; a < 4; a++)
						cGame.saveHeader[a] = data[157 + a];

					// Each score is at 161 + 8a + 4b, so the four pairs fill bytes 161..192.
					for (a = 0; a < 4; a++)
						for (b = 0; b < 2; b++)
							cGame.highScores[a][b] = cGame31.decodeInt(data, 161 + ((a << 1) << 2) + (b << 2));

					for (a = 0; a < cGame.unlockFlags.length; a++)
						cGame.unlockFlags[a] = data[199 + a];

					cGame.savedCount = cGame31.decodeInt(data, 206);
					cGame.savedTimer = cGame31.decodeInt(data, 210);

					cGame.selectedPet = data[214];

					for (a = 0; a < 2; a++)
						cGame.petSlots[a] = data[215 + a];

					for (a = 0; a < 2; a++)
						cGame.slotInfo[a][2] = data[217 + a];

					// Entries 2..7 of each of the 5 fighters fill 30 bytes, 219..248, which is the
					// last byte of the 249-byte buffer.
					for (a = 0; a < 5; a++)
						for (b = 0; b < 6; b++)
							cGame.fighterInfo[a][2 + b] = data[219 + a * 6 + b];

					if (tmp2 < 0) return true;
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		} else {
			RecordStore rs = null;
			try {
				byte[] prev = null;
				rs = RecordStore.openRecordStore("Petz", true);

				// The old record is read first so that actors that are null now keep their stored
				// levels instead of being overwritten.
				if (rs.getNumRecords() == 0)
					rs.closeRecordStore();
				else {
					prev = rs.getRecord(1);
					rs.closeRecordStore();
				}

				byte[] data = new byte[249];
				rs = RecordStore.openRecordStore("Petz", true);
				int a, b;

				for (a = 0; a < 5; a++) {
					if (cGame.actors[a] != null) {
						for (b = 0; b < 3; b++)
							cGame31.writeIntLittleEndian(data, 0 + 4 * a * 3 + (b << 2), cGame.actors[a].levels[b]);
					} else if (prev != null) {
						System.arraycopy(prev, 0 + 4 * a * 3, data, 0 + 4 * a * 3, 12);
					} else {
						// With no old record, a missing actor gets levels 9900, 6000 and 6000.
						cGame31.writeIntLittleEndian(data, 0 + 4 * a * 3 + 0, 9900);
						cGame31.writeIntLittleEndian(data, 0 + 4 * a * 3 + 4, 6000);
						cGame31.writeIntLittleEndian(data, 0 + 4 * a * 3 + 8, 6000);
					}
				}

				cGame31.writeIntLittleEndian(data, 60, cGame.gold);

				// The time at 85..92 shares bytes 85..88 with the matrix's last row, so it is
				// written first and the matrix keeps those bytes.
				cGame31.writeLongLittleEndian(data, 85, System.currentTimeMillis());
				for (a = 0; a < 5; a++)
					for (b = 0; b < 5; b++)
						data[64 + a * 5 + b] = Actor.getRelation(a, b);

				// Each of these is cast to a single byte, so only its low 8 bits are stored.
				data[93] = (byte) cGame.optionValue;
				data[94] = (byte) (cGame.firstOptionEnabled ? 1 : 0);
				data[95] = (byte) (cGame.secondOptionEnabled ? 1 : 0);
				data[96] = (byte) cGame.savedStep;
				// Saving also sets progress back to the checkpoint step, which matches what a
				// later load produces.
				cGame.progress = cGame.savedStep;
				data[97] = (byte) cGame.savedMarker;

				cGame31.writeIntLittleEndian(data, 98, cGame.firstStat);
				cGame31.writeIntLittleEndian(data, 102, cGame.secondStat);
				cGame31.writeIntLittleEndian(data, 106, cGame.thirdStat);

				for (a = 0; a < 5; a++)
					for (b = 0; b < 2; b++)
						data[110 + (a << 1) + b] = cGame.keyFlags[a][b];

				for (a = 0; a < 5; a++)
					for (b = 0; b < 5; b++)
						data[120 + a * 5 + b] = cGame.keyTable[a][b];

				data[146] = cGame.settings[0];
				data[147] = cGame.settings[1];
				data[148] = cGame.settings[2];

				cGame31.writeIntLittleEndian(data, 149, cGame.extraCounter);
				cGame31.writeIntLittleEndian(data, 153, cGame.extraValue);

				for (a = 0; a < 4; a++)
					data[157 + a] = cGame.saveHeader[a];

				for (a = 0; a < 4; a++)
					for (b = 0; b < 2; b++)
						cGame31.writeIntLittleEndian(data, 161 + ((a << 1) << 2) + (b << 2), cGame.highScores[a][b]);

				for (a = 0; a < cGame.unlockFlags.length; a++)
					data[199 + a] = cGame.unlockFlags[a];

				cGame31.writeIntLittleEndian(data, 206, cGame.savedCount);
				cGame31.writeIntLittleEndian(data, 210, cGame.savedTimer);

				data[214] = cGame.selectedPet;

				for (a = 0; a < 2; a++)
					data[215 + a] = cGame.petSlots[a];

				for (a = 0; a < 2; a++)
					data[217 + a] = (byte) cGame.slotInfo[a][2];

				for (a = 0; a < 5; a++)
					for (b = 0; b < 6; b++)
						data[219 + a * 6 + b] = (byte) cGame.fighterInfo[a][2 + b];

				// Only record 1 is used. An empty store gets its first record added, which MIDP
				// numbers 1; otherwise record 1 is overwritten.
				if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
				else rs.setRecord(1, data, 0, data.length);

				rs.closeRecordStore();
				return true;
			} catch (Exception e) {
				// On any failure, the store is closed if it was opened, and false is returned.
				if (rs != null) {
					try {
						rs.closeRecordStore();
					} catch (Exception e2) {
					}
				}
			}

			return false;
		}
	}

	static boolean isUnlocked(int i, int b) {
		// Only i 0 qualifies: b 0 before step 88, and b 1 before step 98.
		if (i == 0 && ((b == 0 && cGame.progress < 88) || (b == 1 && cGame.progress < 98))) return true;
		return false;
	}

	static boolean isBlocked(int i, int b) {
		// At step 89 every slot except (0,0) is blocked, and at step 99 every slot except (0,1).
		if (cGame.progress == 89 && (i != 0 || b != 0)) return true;
		if (cGame.progress == 99 && (i != 0 || b != 1)) return true;

		if (i == 1) {
			if (b == 0) {
				// For i 1, b 0 closes at saveHeader[0] 5 and other b at saveHeader[1] 3. Any
				// other i opens only at step 89 (b 0) or 99.
				if (cGame.saveHeader[0] == 5) return true;
			} else if (cGame.saveHeader[1] == 3) return true;
		} else if (b == 0) {
			if (cGame.progress != 89) return true;
		} else if (cGame.progress != 99) return true;

		return false;
	}

	static void drawScreen() {
		cGame.font.fontSpacing = 2;

		// A negative cursor means no tab is chosen yet, so the tab list is shown.
		if (cGame.cursor >= 0) cGame18.updateLevelSelect();
		else cGame18.updateWorldSelect();

		cGame28.updateScrollSpeed();
		cGame18.drawCoins(1, 74, 130, 24);
		// The text box is updated and rendered only in state 54, after the coins are drawn.
		if (cGame.state == 54) cGame14.updateAndRender();
		cGame3.updateMenu();
	}
}
