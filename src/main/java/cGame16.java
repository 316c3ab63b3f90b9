/**
 * Draws target labels and the action cursor, tracks camera-relative action
 * targets, and resets per-frame game state.
 */
public class cGame16 {

	/**
	 * Leaves hint mode 7 and resets its timer and state.
	 */
	static final void resetPendingMode() {
		// Acts only in mode 7, and any other mode is left as it is. Setting boxType to -1 also
		// makes drawTargetLabel return early unless redrawPending is set.
		if (cGame.boxType == 7) {
			cGame.boxType = -1;
			cGame.delay = -1;
			cGame.phase = 0;
		}
	}

	/**
	 * Renders the floating label next to the current target.
	 */
	static final void drawTargetLabel() {
		// Returns early in a menu, when neither mode 5 nor a pending redraw applies, when the
		// mode-5 countdown has run out, or when actor 5's first component has animation -1.
		if (cGame.inMenu || !(cGame.boxType == 5 || cGame.redrawPending)
				|| (cGame.boxType == 5 && cGame.delay < 0)
				|| cGame.actors[5].components[0].animId == -1) {
			return;
		}
		cGame.graphics.setClip(0, 0, 128, 140);
		cGame.font.fontSpacing = 2;
		int dx = 0, dy = 0;
		// The >> 8 turns component coordinates into pixels; updateCamera scales pixels back up
		// with << 8.
		if (cGame.boxType == 7 && cGame.phase == -1) {
			cGame.boxX = cGame.actors[5].components[0].x >> 8;
			cGame.textOffset = cGame.actors[5].components[0].y >> 8;
		}
		// bit 0: shift left to stay on screen, bit 1: place above the target
		int dir = 2;
		// This places the label below the target whenever textOffset is under 79. For example,
		// textOffset 70 gives 70 - 60 = 10, which is below 19, so dir is 0 and dy is 21.
		if (cGame.textOffset - 40 - 20 < 19) dir = 0;
		if (cGame.boxX + 0 + cGame.boxWidth > 128) {
			// Usually shifting left by 56 is enough. If even that overflows, shift by the exact
			// overshoot: boxX 130, width 60 gives dx = -62.
			if (cGame.boxX - 56 + cGame.boxWidth > 128) dx = -Math.abs(cGame.boxX - (128 - cGame.boxWidth));
			dir++;
		}
		// The -56 default applies only when no exact overshoot was set above. For example, boxX
		// 100 and width 40 give 140 > 128, so dir is incremented; 100 - 56 + 40 = 84 fits, so dx
		// is -56.
		switch (dir) {
		case 0: dy = 21; dx = 0; break;
		case 1: dy = 21; if (dx == 0) dx = -56; break;
		case 2: dy = -40; dx = 0; break;
		case 3: dy = -40; if (dx == 0) dx = -56; break;
		}
		if (cGame.boxType == 5) {
			// Mode 5 keeps the label 5 px inside both screen edges by moving boxX itself, so the
			// change persists.
			if (cGame.boxX + dx + cGame.boxWidth >= 123) cGame.boxX = 123 - cGame.boxWidth - dx;
			if (cGame.boxX + dx < 5) cGame.boxX = 5 - dx;
		}
		cGame15.drawPanel(cGame.boxX + dx, cGame.textOffset + dy, cGame.boxWidth, 20, 0xffffff);
		int textX = cGame.boxX + dx + (cGame.boxWidth >> 1);
		// The text is centred horizontally, one pixel above the vertical middle of the 20-pixel
		// panel.
		int textY = cGame.textOffset + dy + 10 - 1;

		cGame.font.drawLabel(cGame.graphics, cGame.currentText, textX, textY, 
				3, cGame.wrapWidth, 0, -1);

		// Counts down once per drawn frame. Once delay drops below 0, the check at the top stops
		// the drawing.
		if (cGame.boxType == 5) cGame.delay--;
	}

	/**
	 * Configures the cursor arrow for a new action.
	 */
	static final void setAction(int kind, Actor actor, int arg0, int arg1, int arg2) {
		int x = 0, y = 0;
		// Target and both params are cleared first, so only the chosen kind sets them again. Kinds
		// not handled below keep position (0, 0).
		cGame.targetActor = null;
		cGame.actionZoneParam = cGame.actionMenuParam = -1;

		if (kind == 2) {
			cGame.targetActor = actor;
			x = cGame.targetActor.components[0].x;
			y = cGame.targetActor.components[0].y;
		} else if (kind == 3) {
			// Grid cells of 11 pixels. Multiplication binds tighter than the shift, so arg0 2 and
			// arg1 3 give (22 << 8, 33 << 8) = (5632, 8448).
			x = arg0 * 11 << 8;
			y = arg1 * 11 << 8;
		} else if (kind == 6) {
			// Packs arg0 into the low byte and arg1 into the next byte; the position stays (0, 0).
			cGame.packedActionArg = arg0 + (arg1 << 8);
		} else if (kind == 4) {
			x = cGame.decorX[arg0];
			y = cGame.decorY[arg0];
		} else if (kind == 7) {
			// zoneRects holds 5 values per zone, indexed by arg0 - 200. The point is x + w/2 and y
			// + h/2; arg0 201, for example, uses entries 5..8.
			x = (Actor.zoneRects[(arg0 - 200) * 5 + 0] + (Actor.zoneRects[(arg0 - 200) * 5 + 2] >> 1)) << 8;
			y = (Actor.zoneRects[(arg0 - 200) * 5 + 1] + (Actor.zoneRects[(arg0 - 200) * 5 + 3] >> 1)) << 8;
		} else if (kind == 8) {
			x = (Actor.zoneRects[(arg0 - 200) * 5 + 0] + (Actor.zoneRects[(arg0 - 200) * 5 + 2] >> 1)) << 8;
			y = (Actor.zoneRects[(arg0 - 200) * 5 + 1] + (Actor.zoneRects[(arg0 - 200) * 5 + 3] >> 1)) << 8;
			cGame.actionZone = arg0;
		} else if (kind == 9) {
			cGame.actionZoneParam = arg0;
			// Uses the fixed zone row 9 (entries 45..48) whatever arg0 is.
			x = (Actor.zoneRects[45] + (Actor.zoneRects[47] >> 1)) << 8;
			y = (Actor.zoneRects[46] + (Actor.zoneRects[48] >> 1)) << 8;
		} else if (kind == 10) {
			cGame.actionMenuParam = arg0;
		} else if (kind == 11) {
			// A fixed point at pixel (11, 64). It also sets bit value 4 in eventFlags.
			x = 2816;
			y = 16384;
			cGame.eventFlags |= 4;
		}
		cGame.actionX = x;
		cGame.actionY = y;
		cGame.actionKind = kind;
		// arg2 selects the cursor animation.
		cGame.cursorSprite.setAnimation(0 + arg2);
	}

	/**
	 * Clears any active action and its highlight target.
	 */
	static final void clearAction() {
		cGame.targetActor = null;
		// With actionKind 0, both updateCamera and updateCursor draw nothing, since each requires
		// a positive kind.
		cGame.actionKind = 0;
	}

	/**
	 * Renders the animated cursor arrow when no overlay is active.
	 */
	static final void updateCursor(int flag, int x, int y) {
		// flag 0 comes from updateCamera. Kinds 1 and 11 draw only with flag 1, and every other
		// kind only with flag 0. Kind 6, stage 20, state 38 and menus never draw. Neither does
		// actor 8 as a target while its first component has animation 0.
		if (cGame.actionKind > 0 && (cGame.stageId != 20) && cGame.state != 38 && !cGame.inMenu
				&& cGame.actionKind != 6
				&& !((cGame.actionKind == 1 || cGame.actionKind == 11) && flag == 0)
				&& !(cGame.actionKind != 1 && cGame.actionKind != 11 && flag == 1)
				&& !(cGame.actionKind == 2 && cGame.targetActor == cGame.actors[8] && cGame.targetActor.components[0].animId == 0)) {
			cGame.cursorSprite.x = x;
			cGame.cursorSprite.y = y;
			if (cGame.actionKind == 1) {
				// Kind 1 draws only while phase is negative, and then resets the clip to the full
				// 128x140 area.
				if (cGame.phase >= 0) return;
				cGame.graphics.setClip(0, 0, 128, 140);
			}
			// Kind 8 gets no sprite; updateCamera draws a blinking rectangle instead. It still
			// gets the off-screen arrow check.
			if (cGame.actionKind != 8) {
				cGame.cursorSprite.paint(cGame.graphics);
				cGame.cursorSprite.advance();
			}
			drawCursorSprite(cGame.actionX, cGame.actionY, cGame.cursorSprite, false);
		}
	}

	/**
	 * Draws the extra directional cue around the cursor if it is off-screen.
	 */
	static final void drawCursorSprite(int targetX, int targetY, Sprite sprite, boolean force) {
		// Direction from the screen point (64, 71), since 16384 = 64 << 8 and 18176 = 71 << 8.
		// Doubling the direction indexes the x, y pairs in arrowPositions.
		int ang = cGame32.directionOf(targetX - (cGame.cameraX + 16384), targetY - (cGame.cameraY + 18176));
		int di = ang << 1;

		cGame.arrowSprite.x = cGame.arrowPositions[di + 0];
		cGame.arrowSprite.y = cGame.arrowPositions[di + 1];

		if (!force && (cGame.actionKind == 1 || cGame.actionKind == 11)) return;
		// Draws the arrow only when the sprite lies outside x 0..128 px or y 19..124 px, in << 8
		// units.
		if (sprite.x < 0 || sprite.x > 32768 || sprite.y < 4864 || sprite.y > 31744) {
			int dd = di >> 1;
			// For directions 0 and 4 the arrow follows the sprite's x. For 2 and 6 it follows the
			// sprite's y. Other directions keep the table position.
			if (dd == 0 || dd == 4) cGame.arrowSprite.x = sprite.x;
			else if (dd == 2 || dd == 6) cGame.arrowSprite.y = sprite.y;
			cGame.arrowSprite.setAnimation(ang);
			cGame.arrowSprite.paint(cGame.graphics);
			cGame.arrowSprite.advance();
		}
	}

	/**
	 * Computes the on-screen cursor position for the current action target
	 * and draws the cursor there.
	 */
	static final void updateCamera(int dx, int dy, int cx, int cy) {
		int dax = 0, day = 0;
		// Converts the world action point into screen units as actionX - (cx << 8) + (dx << 8).
		// For example, actionX 5632, cx 10 and dx 4 give 5632 - 2560 + 1024 = 4096, which is 16
		// px.
		if (cGame.actionKind <= 0 || cGame.inMenu) return;
		if (cGame.actionKind == 2) {
			int offsetX = 0, offsetY = 0;
			// Actor 2's point is offset by its current frame ids, scaled by << 8.
			if (cGame.targetActor == cGame.actors[2]) {
				offsetX += cGame.targetActor.components[0].getFrameId(false) << 8;
				offsetY += cGame.targetActor.components[0].getFrameId(true) << 8;
			}
			// Re-reads the actor position on every call so the cursor follows a moving target;
			// this overwrites what setAction stored.
			cGame.actionX = cGame.targetActor.posX + offsetX;
			cGame.actionY = cGame.targetActor.posY + offsetY;
			dax = cGame.actionX - (cx << 8) + (dx << 8);
			day = cGame.actionY - (cy << 8) + (dy << 8);
		} else if (cGame.actionKind == 3 || cGame.actionKind == 7 || cGame.actionKind == 9 || cGame.actionKind == 4) {
			dax = cGame.actionX - (cx << 8) + (dx << 8);
			day = cGame.actionY - (cy << 8) + (dy << 8);
		} else if (cGame.actionKind == 8) {
			int lx = Actor.zoneRects[(cGame.actionZone - 200) * 5 + 0] - cx + dx;
			int ly = Actor.zoneRects[(cGame.actionZone - 200) * 5 + 1] - cy + dy;
			int hx = lx + Actor.zoneRects[(cGame.actionZone - 200) * 5 + 2];
			int hy = ly + Actor.zoneRects[(cGame.actionZone - 200) * 5 + 3];
			
			// The zone outline is drawn in pixels on even frames only, so it blinks.
			if ((cGame.frameCounter & 1) == 0) {
				cGame.graphics.setColor(0xffff00);
				cGame.graphics.drawRect(lx, ly, hx - lx, hy - ly);
			}
			dax = cGame.actionX - (cx << 8) + (dx << 8);
			day = cGame.actionY - (cy << 8) + (dy << 8);
		} else if (cGame.actionKind == 6) {
			// Kind 6 uses actionX/Y unchanged, which setAction leaves at (0, 0).
			dax = cGame.actionX;
			day = cGame.actionY;
		}
		updateCursor(0, dax, day);
	}
	
	/**
	 * Clears per-frame control flags and handles menu resets.
	 */
	static final void resetFrameFlags() {
		cGame.frameEvents = 0;
		// The game reset runs before the dialog and checkpoint handling below, so those act on the
		// freshly reset state.
		if (cGame.resetPending) {
			cGame6.resetGameState();
			cGame.resetPending = false;
		}

		if (cGame.dialogContinues) {
			// A queued action kind takes effect only when the dialog continues, and progress
			// advances by one at the same time.
			if (cGame.pendingActionKind > 0) {
				cGame.actionKind = cGame.pendingActionKind;
				cGame.pendingActionKind = 0;
			}
			cGame.progress++;
			cGame.dialogContinues = false;
		}

		if (cGame.dialogLocked) {
			cGame.dialogLocked = false;
		}

		if (cGame.checkpointPending) {
			// Runs after the increment above, so savedStep includes an advance made in the same
			// call. persistGame stores savedStep and savedMarker at bytes 96 and 97.
			cGame.savedStep = cGame.progress;
			cGame.savedMarker = cGame.checkpointValue;
			cGame.checkpointPending = false;
			cGame.checkpointValue = -1;
		}
		cGame.frameFlag = false;
		// In state 54, the string pair is loaded only while both labels are null.
		if (cGame.state == 54 && cGame.topLabel == null && cGame.bottomLabel == null) {
			cGame30.loadStringPair(38, 40);
		}
	}

	static final int getSlotPosition(int orient, int slot) {
		// With orientation 0 the slot only picks row 3 or row 4: slots 4, 7, 10 and so on give 4.
		// For example, with rowSpacing 12, slot 7 returns 4 * 12 + 8 = 56.
		if (orient == 0) slot = (slot > 3 && slot % 3 == 1 ? 4 : 3);
		int b = slot * cGame.rowSpacing;
		b += 8;
		return b;
	}

	static void drawDialogBox() {
		// The background switches between two colours on alternate frames. The title from msgId is
		// centred at x 64 above a divider, and the body wraps from (19, 47).
		cGame.graphics.setColor((cGame.frameCounter & 1) == 0 ? 0xffffc6 : 0xffffff);
		cGame.graphics.fillRect(9, 29, 110, 85);
		cGame.graphics.setColor(0xd62921);
		cGame.graphics.drawRect(9, 29, 110, 85);
		cGame.graphics.setColor(0xff6b4a);
		cGame.graphics.drawRect(11, 31, 106, 81);
		cGame.graphics.setColor(0xefbd94);
		cGame.graphics.drawRect(12, 32, 104, 79);
		
		cGame.font.drawText(cGame.graphics, cGame32.getResource(cGame.msgId), 64, 37, 
				3);
		cGame.graphics.setColor(0xe6a563);
		cGame.graphics.drawRect(19, 43, 90, 1);

		cGame.font.drawLabel(cGame.graphics, cGame.currentText, 19, 47, 
				20, cGame.wrapWidth, 0, -1);
	}
}
