/**
 * Builds and draws a party action menu for targeting mode, and keeps a doubly linked sprite draw
 * list in order. openActionMenu fills cGame.menuItems with five-int records and sets inTargeting.
 * While that flag is set, drawActionMenu renders the records, and findActiveSlotIndex maps a row
 * back to a party slot for both labels and useSelectedAction. cancelSelection (stage 18 only) and
 * endActionPhase leave targeting and point the view back at actors[5]. The list methods share
 * cGame.listHead, the node whose nextSprite is null, and repositionNode combines them to move one
 * sprite.
 */
public class cGame5 {

	static final void drawActionMenu(int viewX, int viewY) {
		if (cGame.inTargeting) {
			int originX;
			int originY;
			// Positions carry 8 fractional bits, so >> 8 gives pixels. The menu anchors on the
			// selected actor, or on the cursor when none is selected.
			if (cGame.selectedActor != null) {
				originX = (cGame.selectedActor.posX >> 8) - viewX;
				originY = (cGame.selectedActor.posY >> 8) - viewY;
			} else {
				originX = (cGame.cursorX >> 8) - viewX;
				originY = (cGame.cursorY >> 8) - viewY;
			}
			int menuHeight = cGame.menuCount * 10;
			// The 80-wide box keeps x within 2..46, so its right edge ends by 126, and y at 21 or
			// more.
			if (originX < 2) {
				originX = 2;
			}
			if (originX + 80 > 126) {
				originX = 46;
			}
			if (originY < 21) {
				originY = 21;
			}
			// The box is pushed up so its bottom lands at 122; menuCount 4 gives height 40, so an
			// origin of 100 becomes 82.
			if (originY + menuHeight > 122) {
				originY = 124 - menuHeight - 2;
			}
			cGame.graphics.setColor(16775377);
			cGame.graphics.fillRect(originX, originY, 80, menuHeight);
			cGame.graphics.setColor(16236650);
			cGame.graphics.drawRect(originX, originY, 80, menuHeight);
			int rowY = originY;
			int shownCount = 0;
			int optionIndex = 0;
			int recordIndex = 0;
			// The low byte picks the option to flash; the rest is the unitKind the selected actor
			// must have.
			int targetMask = cGame.actionInfo & 255;
			int ownerKey = cGame.actionInfo >> 8;
			// Each menu record is five ints wide; offsets 2, 3 and 4 hold type, style and label
			while (shownCount < cGame.menuCount) {
				// With no actor, the first menuCount options show. With one, options 0 to 6 need
				// their bit in that kind's unitFlags, and later options always show. recordIndex
				// moves only for shown rows, so records stay packed while optionIndex keeps the
				// bit position.
				if (cGame.selectedActor == null ? optionIndex < cGame.menuCount : optionIndex >= 7 || (cGame.unitFlags[cGame.selectedActor.unitKind] & 1 << optionIndex) != 0) {
					int optionType = cGame.menuItems[recordIndex + 2];
					if (cGame.menuItems[recordIndex + 3] != 0) {
						cGame.font.colorIndex = 2;
					} else {
						cGame.font.colorIndex = 0;
					}
					if (shownCount == cGame.menuIndex) {
						cGame.graphics.setColor(16759651);
						cGame.graphics.fillRect(originX, rowY, 80, 10);
						cGame.graphics.setColor(16476683);
						cGame.graphics.drawRect(originX, rowY, 80, 10);
					}
					// The flash runs only on screen 6. Masks 7 and 8 match by type 5 or 11 instead
					// of index, and frameCounter & 15 above 6 lights the row for 9 of every 16
					// frames.
					if (cGame.currentScreen == 6 && cGame.selectedActor != null && ownerKey == cGame.selectedActor.unitKind && (optionIndex == targetMask || (targetMask == 7 && optionType == 5) || (targetMask == 8 && optionType == 11)) && (cGame.frameCounter & 15) > 6) {
						cGame.graphics.setColor(65280);
						cGame.graphics.fillRect(originX + 1, rowY + 1, 79, 9);
					}
					// Labels below 5 mark party entries; they show the name of the nth active
					// member.
					cGame.font.drawText(cGame.graphics, cGame.menuItems[recordIndex + 4] < 5 ? cGame.keyTable[findActiveSlotIndex(shownCount)] : cGame32.getResource(cGame.menuItems[recordIndex + 4]), originX + 2, rowY + 1, 0);
					// Types 6 to 9 read saveHeader 0 to 3; type 6 counts out of 5, the others
					// out of 3.
					if (optionType >= 6 && optionType <= 9) {
						drawProgressBar(originX, rowY, cGame.saveHeader[0 + (optionType - 6)], optionType == 6 ? 5 : 3);
					}
					shownCount++;
					rowY += 10;
					recordIndex += 5;
				}
				optionIndex++;
			}
		}
	}

	/**
	 * Draws a 20-pixel gauge at a row's right, filled as current/total with integer division, so
	 * total must not be zero. For 3 of 5 the fill is 60 / 5 = 12 pixels.
	 */
	static final void drawProgressBar(int originX, int originY, int current, int total) {
		int x = originX + 58;
		int y = originY + 3;
		int cg = (current * 20) / total;
		cGame.graphics.setColor(65280);
		cGame.graphics.fillRect(x, y, cg, 4);
		cGame.graphics.setColor(0);
		cGame.graphics.drawRect(x, y, 20, 4);
	}

	/**
	 * onlySlot picks one party slot, or -1 for all five.
	 */
	static final void endActionPhase(int onlySlot) {
		for (int slot = 0; slot < 5; slot++) {
			// A slot qualifies when it has an actor and its first key flag is set. It must also
			// not be busy, have a stateId outside 78..81, and have no actor of its unitKind per
			// hasActorWithId. Finally, its side must match cGame.mode, or progress must be 74.
			if (cGame.actors[slot] != null && cGame.keyFlags[slot][0] != 0 && !cGame.actors[slot].isBusy() && ((cGame.actors[slot].stateId < 78 || cGame.actors[slot].stateId > 81) && (slot == onlySlot || onlySlot == -1) && !cGame2.hasActorWithId(cGame.actors[slot].unitKind) && ((cGame.keyFlags[slot][1] == (byte) cGame.mode || cGame.keyFlags[slot][1] != (byte) cGame.mode && cGame.progress == 74) && cGame.actors[slot].stateId != 78))) {
				cGame.actors[slot].animation = 87;
				cGame.actors[slot].reset();
				cGame.keyFlags[slot][1] = (byte) cGame.mode;
				cGame.actors[slot].waitTicks = 0;
			}
		}
		cGame28.setState(0);
		// Actor 5 moves back to the cursor, reversing openActionMenu's copy of its position.
		cGame.actors[5].posX = cGame.cursorX;
		cGame.actors[5].posY = cGame.cursorY;
		cGame30.setViewTarget(cGame.actors[5], 0, 0);
		cGame.actors[5].updateMovement();
		cGame.actors[5].order = 2;
		cGame15.loadMessage(5, -1, onlySlot);
		cGame.inTargeting = false;
		cGame.dirtyFlags |= 4;
	}

	/**
	 * Only party kinds below 5 have guarded cleared.
	 */
	static final void cancelSelection() {
		if (cGame.stageId == 18) {
			if (cGame.selectedActor != null && cGame.selectedActor.unitKind < 5) {
				cGame.selectedActor.guarded = false;
			}
			cGame28.setState(0);
			cGame.selectedActor = null;
			cGame30.setViewTarget(cGame.actors[5], 0, 0);
			cGame.inTargeting = false;
			cGame.dirtyFlags |= 4;
		}
	}

	static final void openActionMenu(Actor actor, int mode, int scriptParam) {
		// Refuses while a menu is open, before progress 18, and at progress 35-36 or 61-65.
		if (cGame.progress >= 18 && !cGame.inTargeting && ((cGame.progress < 35 || cGame.progress > 36) && (cGame.progress < 61 || cGame.progress > 65))) {
			cGame.targetMode = mode;
			cGame.selectedActor = actor;
			cGame.menuCount = 0;
			cGame.menuIndex = 0;
			for (int slot = 0; slot < 5; slot++) {
				if (cGame.keyFlags[slot][0] != 0 && cGame.keyFlags[slot][1] == cGame.mode && !cGame.actors[slot].isBusy()) {
					cGame.menuCount++;
				}
				// Mode 2 sets all five party bits for this kind, so drawActionMenu shows every
				// party option.
				if (mode == 2) {
					cGame.unitFlags[actor.unitKind] |= 1 << slot;
				}
			}
			// One extra entry closes the list; targetMode 1 past progress 73 adds a second.
			cGame.menuCount++;
			if (cGame.targetMode == 1 && cGame.progress > 73) {
				cGame.menuCount++;
			}
			int recordIndex = 0;
			int optionIndex = 0;
			// continue skips the record and option increments, so inactive slots leave no gap.
			// With slots 0 and 2 active, menuCount is 3: records 0 and 1 get type 5 and labels 0
			// and 1, and slot 3 takes the closing type 11.
			for (int slot = 0; slot < 7; slot++) {
				cGame.menuItems[recordIndex + 3] = 0;
				if (optionIndex == cGame.menuCount - 1) {
					cGame.menuItems[recordIndex + 2] = 11;
					cGame.menuItems[recordIndex + 4] = 32;
				} else if (cGame.targetMode == 1 && optionIndex == cGame.menuCount - 2 && cGame.progress > 73) {
					cGame.menuItems[recordIndex + 2] = 12;
					cGame.menuItems[recordIndex + 4] = 116;
				} else {
					// Party slots that are empty, on the other side or inactive get no entry
					if (slot < 5 && (cGame.keyFlags[slot][0] == 0 || cGame.keyFlags[slot][1] != cGame.mode || cGame.actors[slot].isBusy())) {
						continue;
					}
					cGame.menuItems[recordIndex + 2] = 5;
					cGame.menuItems[recordIndex + 4] = optionIndex;
				}
				cGame.font.measureBytes(cGame32.getResource(cGame.menuItems[recordIndex + 4]));
				recordIndex += 5;
				optionIndex++;
			}
			cGame.actors[5].order = 3;
			cGame6.runScript(9, scriptParam);
			cGame28.setState(18);
			cGame.inTargeting = true;
			cGame.cursorX = cGame.actors[5].posX;
			cGame.cursorY = cGame.actors[5].posY;
		}
	}

	/**
	 * Returns the slot of the targetIndex-th active member, counting from 0, using the same test
	 * openActionMenu counts with.
	 */
	static final int findActiveSlotIndex(int targetIndex) {
		int activeIndex = 0;
		for (int slot = 0; slot < 5; slot++) {
			if (cGame.keyFlags[slot][0] != 0 && cGame.keyFlags[slot][1] == cGame.mode && !cGame.actors[slot].isBusy()) {
				if (activeIndex == targetIndex) {
					return slot;
				}
				activeIndex++;
			}
		}
		// Too few active members gives 0, the same as a match in slot 0.
		return 0;
	}

	/**
	 * Without selectedTarget, the target is actors[10 + action] and the previously set activeSlot
	 * acts.
	 */
	static final void useSelectedAction(int action, boolean selectedTarget) {
		Actor targetActor;
		if (selectedTarget) {
			int slotIndex = findActiveSlotIndex(cGame.menuIndex);
			// At progress 49 only slot 0 may act; other rows return before anything changes.
			if (cGame.progress == 49 && slotIndex != 0) {
				return;
			}
			cGame.activeSlot = slotIndex;
			targetActor = cGame.selectedActor;
		} else {
			targetActor = cGame.actors[10 + action];
		}
		// 204 stays when tryAction fails; success shows 202 + action, so action 1 gives 203.
		int feedbackMessage = 204;
		if (cGame.actors[cGame.activeSlot].tryAction(action)) {
			feedbackMessage = 202 + action;
			if (targetActor != null) {
				targetActor.applyAction();
			}
		}
		cGame14.showTextBox(0, feedbackMessage, -1, 1, 4, 1, null, -1);
		// Any other message runs script 35 and leaves targeting.
		if (feedbackMessage != 204) {
			cGame6.runScript(35, 0);
			cancelSelection();
		}
	}

	/**
	 * The old head becomes node's prevSprite, and node's nextSprite is null.
	 */
	static final void linkAtHead(Sprite node) {
		node.nextSprite = null;
		node.prevSprite = cGame.listHead;
		if (cGame.listHead != null) {
			cGame.listHead.nextSprite = node;
		}
		cGame.listHead = node;
	}

	/**
	 * Splices source in on the prevSprite side of after, so source.nextSprite becomes after.
	 * listHead is untouched because after stays nearer the head.
	 */
	static final void linkAfter(Sprite source, Sprite after) {
		source.nextSprite = null;
		source.prevSprite = null;
		if (after.prevSprite != null) {
			after.prevSprite.nextSprite = source;
		}
		source.prevSprite = after.prevSprite;
		source.nextSprite = after;
		after.prevSprite = source;
	}

	/**
	 * Removing the head moves listHead to the node's prevSprite.
	 */
	static final void unlinkNode(Sprite node) {
		Sprite nextNode = node.nextSprite;
		Sprite prevNode = node.prevSprite;
		if (prevNode != null) {
			prevNode.nextSprite = nextNode;
		}
		if (cGame.listHead == node) {
			cGame.listHead = prevNode;
		} else if (nextNode != null) {
			nextNode.prevSprite = prevNode;
		}
		node.nextSprite = null;
		node.prevSprite = null;
	}

	// Moves the node to keep the draw list ordered by layer, then by depth
	static final void repositionNode(int depth, Sprite node) {
		if (!cGame.petsVisible) {
			return;
		}
		if (cGame.sortEnabled && node.animId != -1) {
			// Depth 2560 plus a fourth bound value of 512, shifted down 8 bits, gives 12.
			node.sortDepth = (depth + node.getLocalBounds(false)[3]) >> 8;
		} else {
			node.sortDepth = 0;
		}
		// Toward the head, layer and then sortDepth fall. Neighbours ranking above node are
		// skipped, and node goes just before the first one that doesn't, or at the head.
		Sprite targetNode = node.nextSprite;
		while (targetNode != null && (targetNode.layer > node.layer || (targetNode.layer == node.layer && targetNode.sortDepth > node.sortDepth))) {
			targetNode = targetNode.nextSprite;
		}
		if (targetNode != node.nextSprite) {
			if (targetNode == null) {
				unlinkNode(node);
				linkAtHead(node);
			} else {
				unlinkNode(node);
				linkAfter(node, targetNode);
			}
		}
		// The walk then goes tailward past lower-ranked neighbours; if even the tail ranks lower,
		// node becomes the new tail.
		Sprite targetNode2 = node.prevSprite;
		while (targetNode2 != null && (targetNode2.layer < node.layer || (targetNode2.layer == node.layer && targetNode2.sortDepth < node.sortDepth)) && targetNode2.prevSprite != null) {
			targetNode2 = targetNode2.prevSprite;
		}
		if (targetNode2 != null && targetNode2.prevSprite == null && (targetNode2.layer < node.layer || (targetNode2.layer == node.layer && targetNode2.sortDepth < node.sortDepth))) {
			unlinkNode(node);
			linkAfter(node, targetNode2);
			return;
		}
		// Nothing moves when node already follows the stopping node.
		if (targetNode2 == null || targetNode2.nextSprite == node) {
			return;
		}
		// Otherwise node goes between the stopping node and its next neighbour, or at the head.
		Sprite neighbor = targetNode2.nextSprite;
		if (neighbor == null) {
			unlinkNode(node);
			linkAtHead(node);
		} else {
			unlinkNode(node);
			linkAfter(node, neighbor);
		}
	}
}
