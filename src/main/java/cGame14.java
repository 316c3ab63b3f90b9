// using cGame class as a namespace
public class cGame14 {

	/**
	 * Counts newline bytes and adds one, so an empty array gives 1, "a\nb" gives 2, and a trailing
	 * newline adds one more line.
	 */
	static int countLines( byte[] ____text ) {
		int l = 1;
		for ( int i = 0; i < ____text.length; i++ ) {
			if ( ____text[i] == '\n' ) {
				l++;
			}
		}
		return l;
	}

	//--------------
	// code & menus
	//--------------

	static final void setScroll( int ________x, int ________y, int spare0, int spare1, int spare2, int spare3, boolean resetTarget ) {
		cGame.scrollX = ________x;
		cGame.scrollY = ________y;
		// Only when resetTarget is set are actor 8's animation and action reset; otherwise just
		// the scroll position changes.
		if ( resetTarget ) {
			cGame.actors[8].setAnimation( 0, 0 );
			cGame16.setAction( 2, cGame.actors[8], 0, 0, 0 );
		}
	}

	/**
	 * Opens a stage message run: busy makes tickStage take over each frame, and timer holds how
	 * many consecutive messages from msgIndex are shown before it closes.
	 */
	static final void startStage( int ____stage, int str, int timer, SpriteSheet sp, int itm ) {
		cGame.phase = 1;
		cGame.msgId = ____stage;
		cGame.msgIndex = str;
		cGame.timer = timer;
		cGame.sheet = sp;
		cGame.boxPortrait = itm;

		cGame.fadeState = 1;
		cGame.currentText = cGame32.getResource( cGame.msgIndex );
		cGame.wrapWidth = 90;

		cGame.busy = true;
		// State 36 is the state tickStage switches into while the box shows, so skipping it keeps
		// returnState pointing at the state to go back to.
		if ( cGame.state != 36 ) {
			cGame.returnState = cGame.state;
		}
		cGame32.playClip( 5, 1 );

		return;
	}

	static final boolean tickStage() {
		boolean postDialog = cGame.state == 37 || cGame.state == 38 || cGame.state == 42 || cGame.state == 43;
		// In states 37 and 38 nothing here runs and false is returned, so updateAndRender goes on
		// with its own box handling.
		if ( !( false
			|| cGame.state == 37
			|| cGame.state == 38
		) ) {
			// False when no stage message is active lets updateAndRender draw the normal boxes
			// instead.
			if ( !cGame.busy ) {
				return false;
			}
			// While delay is still counting, the message is not drawn; the countdown is frozen in
			// the post-dialog states or when skipAllowed is set, and reaching -1 starts the
			// fadeout once.
			if ( cGame.delay >= 0 ) {
				if ( !postDialog && !cGame.skipAllowed ) {
					cGame.delay--;
				}
				// check for fadeout only... background's not drawn in this state
				if ( cGame.delay == -1
				&& cGame.fadeState == 1) {
					cGame.fadeState = 2; // start fadeout
				}
				return true;
			}

			if ( cGame.state != 57 ) {
				cGame25.setState( 36 );
			}
			cGame.locked = true;

			cGame.font.fontSpacing = 2;

			// This compares array identity, so it matches only when currentText is the same array
			// that getResource(131) returns.
			if ( cGame.currentText == cGame32.getResource( 131 ) ) {
				SpriteSheet.setSprite( cGame.keyTable[cGame.firstCharacter], 0 );
				SpriteSheet.setSprite( cGame.keyTable[cGame.secondCharacter], 1 );
			}

			if ( cGame.msgId != -1 ) {
				cGame16.drawDialogBox();
			} else {
				cGame17.drawPortraitFrame( cGame.currentText );
			}

			if ( cGame.releasedKeys == 16 ) { // touched ok key
				if ( cGame.stageNumber == 0 ) {
					cGame32.playClip( cGame.levelClip, 0 );
				}
				// Each ok press uses one message: with timer 3 the presses show msgIndex+1, then
				// msgIndex+2, and the third press drops timer to 0 and closes.
				if ( --cGame.timer <= 0 ) {
					// stop processing
					cGame.busy = false;
					cGame.phase = -1;
					// re-init animation flags
					cGame16.resetFrameFlags();
					cGame25.setState( cGame.returnState );
					cGame.locked = false;

					if ( cGame.pendingSlot > -1 ) {
						// The slot is copied because pendingSlot is cleared before the slot 6
						// check; script stageNumber+1 runs only for that slot.
						int pSl = cGame.pendingSlot;
						cGame.saveHeader[ cGame.pendingSlot ] = 4;
						cGame.pendingSlot = -1;
						if ( pSl == 6 ) {
							cGame6.runScript( cGame.stageNumber + 1, 0 );
						}
					} else if ( cGame.scrollX == cGame.msgIndex ) {
						cGame16.clearAction();
						cGame.actors[8].setAnimation( 0, -1 );
						cGame6.runScript( 21, 0 );
					} else {
						cGame6.runScript( 10, 0 );
					}
				} else {
					// step to next message stored in stringdata
					cGame.msgIndex++;
					cGame.currentText = cGame32.getResource( cGame.msgIndex );
				}
				// Runs on every ok press when flagCode is 33, whether or not the message run just
				// ended.
				if ( cGame.flagCode == 33 ) {
					cGame6.runScript( 2, 0 );
				}
			}
			return true;
		}
		return false;
	}
	
	static final void showTextBox( int type, int msg, int str, int nItems, int delay, int __timer, SpriteSheet ssp, int itm ) {
		// A call made while a stage message is busy is ignored entirely.
		if ( !cGame.busy ) {
			// Phase 8 with direction 0 starts the opening animation, which updateAndRender counts
			// down to 0.
			cGame.phase = 8;
			cGame.direction = 0;
			cGame.boxType = type;
			cGame.delay = delay;
			cGame.timer = __timer;
			cGame.sheet = ssp;
			cGame.boxPortrait = itm;
			cGame.waitCounter = 0;
			cGame.msgIndex = str;
			cGame.optionCount = nItems;
			cGame.currentText = cGame32.getResource( msg );
			cGame.msgId = msg;
			cGame.wrapWidth = 92;

			int h;
			// The wrap result sizes the box through getSlotPosition and, for plain boxes, becomes
			// lineLength, the total charPos must reach.
			int x = cGame.font.wrapText( cGame.currentText, 0, cGame.currentText.length, cGame.wrapWidth );

			h = cGame16.getSlotPosition( cGame.boxType, x );
			if ( cGame.boxType == 1 ) {
				// A menu box grows by one row per option plus one, e.g. 3 options with rowSpacing
				// 10 add 40.
				h += ( cGame.rowSpacing * ( nItems + 1 ) );
			}

			cGame.charPos = 0;
			cGame.lineLength = -1; // default
			// dynamicize response menu
			if ( cGame.boxType == 1 ) {
				// widest option decides the cursor column
				x = -1;
				int _x;
				for ( int i = 0; i < nItems; i++ ) {
					_x = cGame.font.measureBytes( cGame32.getResource( str + i ) );
					// Using >= keeps the widest option, so the cursor column clears every option.
					if ( _x >= x ) {
						x = _x;
					}
				}
				// With a widest option of 40 this gives 24, and updateAndRender draws the cursor
				// at 10 + 24 = 34.
				cGame.boxX = 54 - ( x >> 1 ) - 10;
				cGame.textOffset = h - ( nItems * cGame.rowSpacing ) + 0;
				// pendingUpdate is the selected option index and starts on the first option.
				cGame.pendingUpdate = 0;
			} else if ( cGame.boxType == 8 ) {
				// fill an empty name buffer with the default text
				if (   cGame.keyTable[cGame.currentScreen][0] == 0
					|| new String( cGame.keyTable[cGame.currentScreen] ).trim().length() == 0
				) {
					// Only an empty or all-blank name buffer gets the default text from resource
					// str; an existing name is kept.
					byte[] inName = cGame32.getResource( str );
					System.arraycopy( inName, 0, cGame.keyTable[cGame.currentScreen], 0, inName.length );
				}
				cGame30.resetCursor( 0 );
				cGame.pendingUpdate = 0;
				cGame.textOffset = h;
				// A scrollY of -1 makes updateAndRender recompute the cursor position on the first
				// drawn frame.
				cGame.scrollY = -1;
				h += cGame.rowSpacing << 2;
			} else {
				cGame.lineLength = x;
			}
			
			// Height never goes below 52, and a portrait adds 40 on top of it.
			if ( h > 52 ) {
				cGame.boxWidth = h;
			} else {
				cGame.boxWidth = 52;
			}
			if ( cGame.sheet != null && cGame.boxPortrait != -1 ) {
				// stetch dbox for menu
				cGame.boxWidth += 40;
			}

			// if using delay type box, need fadeout before redraw
			if ( cGame.delay == -1 ) {
				// start fadeout
				if ( cGame.fadeState == 1 ) {
					cGame.fadeState = 2;
				}
				// The switch into the dialog state is skipped while a menu is open, in combat, or
				// in states 54, 57 and 39; state 63 maps to 41 instead of 36.
				if ( cGame.menuLevel == 0
				&& cGame.state != 54
				&& cGame.state != 57
				&& cGame.state != 39
				&& !cGame.combatMode
				) {
					if ( cGame.state != 36 ) {
						cGame.returnState = cGame.state;
					}
					if ( cGame.state == 63 ) {
						cGame25.setState( 41 );
					} else {
						cGame25.setState( 36 );
					}
					cGame.locked = true;
				}
			}
		}
	}

	static final void enterPause() {
		cGame.flags |= 0x10;
		cGame.phase = 2;
		cGame.direction = 1;
		cGame.drawn = false;
	}

	static final void updateAndRender() {
		SpriteSheet.tick();
		// tickStage owns the frame while a stage message runs, so the checks below are reached
		// only when it returns false.
		if ( tickStage() || cGame.scriptPaused ) {
			return;
		}
		if ( cGame.inDialog ) {
			cGame32.runSelectionScreen();
			return;
		}
		if ( cGame.boxType >= 5 && cGame.boxType <= 7 ) {
			cGame16.drawTargetLabel();
			return;
		}
		if ( cGame.phase >= 0 ) {
			boolean postDialog = cGame.state == 37 || cGame.state == 38 || cGame.state == 42 || cGame.state == 43;
			// While delay counts, the box is not drawn; at -1 the state switches once and drawing
			// is locked.
			if ( cGame.delay >= 0 ) {
				if ( !postDialog && !cGame.skipAllowed ) {
					cGame.delay--;
				}
				// check if cue to ready for drop
				if ( cGame.delay == -1
				) {
					if ( cGame.fadeState == 1 ) {
						cGame.fadeState = 2; // start fadeout
					}
					if ( cGame.state != 36 ) {
						cGame.returnState = cGame.state;
					}
					if ( cGame.state != 57
					 && cGame.state != 39 )
					{
						if ( cGame.state == 63 ) {
							cGame25.setState( 41 );
						} else {
							cGame25.setState( 36 );
						}
					}
					cGame.locked = true; // lock out drawing track until new dialog is closed
				}
				return;
			}
			cGame.drawn = false;
			cGame.graphics.setClip( 0, 0, 128, 140 );
			// ph counts the steps of the box opening or closing animation
			int ph;
			// ph counts steps: opening runs phase 8 down to 0, giving ph 0 to 8, while closing
			// runs phase 2 to 0, giving ph 2, 1, 0; input is taken only at ph 8 or above.
			if ( cGame.direction == 0 ) {
				ph = 8 - cGame.phase;
			} else {
				ph = cGame.phase;
			}
			if ( ph == 0 ) {
				// reset the flag
				if ( cGame.direction == 0 && cGame.fadeState == 0 ) {
					cGame.flags &= ~0x10;
				}
				cGame15.drawPanel( 10, 69, 108, 5, 16777215 );
			} else if ( ph == 1 ) {
				cGame15.drawPanel( 10, 63, 108, cGame.boxWidth / 3, 16777215 );
			} else {
				// The box is centred on y 71, e.g. boxWidth 60 gives a top of 41; menu and name
				// boxes draw their text from the top plus 2 instead of the centre.
				int y = 71 - ( cGame.boxWidth >> 1 );
				cGame15.drawPanel( 10, y, 108, cGame.boxWidth, 16777215 );
				y += ( cGame.boxWidth >> 1 );
				int flags = 3;
				if ( cGame.boxType == 8 || cGame.boxType == 1 ) {
					flags = 17;
					y = 71 - ( cGame.boxWidth >> 1 ) + 2;
				}
				cGame.font.fontSpacing = 2;
				int _y = y + 0;
				int phLen = cGame.lineLength;
				// Plain boxes reveal three units per press, or four when exactly four remain: with
				// lineLength 7, charPos 0 shows 3, then charPos 3 shows 4.
				if ( cGame.lineLength >= 0 ) {
					// handle line breaks
					if ( cGame.charPos + 4 == cGame.lineLength ) {
						phLen = 4;
					} else {
						phLen = 3;
					}
				}

				if ( cGame.currentText == cGame32.getResource( 198 ) ) {
					SpriteSheet.setSpriteIndex( 196 + cGame.partyIndex, 0 );
				} else if ( cGame.currentText == cGame32.getResource( 202 )
						|| cGame.currentText == cGame32.getResource( 203 )
					) {
					SpriteSheet.setSprite( cGame.keyTable[cGame.currentScreen], 0 );
				} else if ( cGame.currentText == cGame32.getResource( 209 ) ) {
					SpriteSheet.setSprite( cGame.keyTable[cGame.currentScreen], 0 );
					SpriteSheet.setSpriteIndex( 196 + cGame.partyIndex, 1 );
				}

				cGame.font.drawLabel( cGame.graphics, cGame.currentText, 64, _y, flags, cGame.wrapWidth, cGame.charPos, phLen );

				// The flush comes after drawLabel, so the sprites set above are only used by this
				// label.
				SpriteSheet.flush();

				if ( cGame.boxType == 1 ) {
					if ( cGame.state != 37
					&& cGame.state != 38
					&& ph >= 8
					) {
						// option choice for select
						if ( cGame.releasedKeys == 1 ) {
							// Both moves wrap around: with three options, up from 0 selects 2 and
							// down from 2 selects 0.
							cGame.pendingUpdate = ( cGame.pendingUpdate == 0 ) ? cGame.optionCount - 1 : cGame.pendingUpdate - 1;
						} else if ( cGame.releasedKeys == 2 ) {
							cGame.pendingUpdate = ( cGame.pendingUpdate == cGame.optionCount - 1 ) ? 0 : cGame.pendingUpdate + 1;
						} else if ( cGame.releasedKeys == 16 ) {
							cGame.timer--;
							// Confirming starts the closing animation; the event flags are acted
							// on only when the first option was chosen, and are cleared either
							// way.
							enterPause();
							if ( cGame.eventA ) {
								if ( cGame.pendingUpdate == 0 ) {
									cGame6.runScript( 19, 0 );
									cGame.savedBy = cGame.partyIndex;
									cGame.dirty = true;
									// Only the first five keyFlags entries with a nonzero first
									// byte get savedBy as owner.
									for ( int i = 0; i < 5; i++ ) {
										if ( cGame.keyFlags[i][0] != 0 ) {
											cGame.keyFlags[i][1] = (byte) ( cGame.savedBy );
										}
									}
								}
								cGame.eventA = false;
							}
							if ( cGame.eventB ) {
								if ( cGame.pendingUpdate == 0 ) {
									cGame.keyFlags[cGame.currentScreen][1] = (byte)( cGame.partyIndex );
								}
								cGame.eventB = false;
							}
							if ( cGame.state == 57 && cGame.pendingUpdate == 0 ) {
								cGame3.startNewGame();
							}
						}
					}
					// draw items
					int curX = 10 + cGame.boxX;
					// Options start textOffset below the box top, 40 lower when a portrait widens
					// the box.
					y = 71 - ( cGame.boxWidth >> 1 ) + cGame.textOffset;
					int _yx = cGame.rowSpacing;
					if ( cGame.sheet != null && cGame.boxPortrait != -1 ) {
						y += 40;
					}
					for ( int i = 0; i < cGame.optionCount; i++ ) {
						cGame.font.drawText( cGame.graphics, cGame32.getResource( cGame.msgIndex + i ), 64, y + ( i * _yx ), 3 );
					}
					// frameCounter & 7 shifted right once makes the cursor sway between 0 and 3
					// pixels.
					cGame.font.drawChar( cGame.graphics, '>', curX + ( ( cGame.frameCounter & 7 ) >> 1 ), y + ( cGame.pendingUpdate * _yx ), 6 );
				} else if ( cGame.boxType == 8 ) {
					if (!postDialog) {
						// Confirmation also requires isNameUnique; any other input is passed to
						// the name editor.
						if ( ( ( cGame.releasedKeys == 16 && cGame.waitingForName )
								|| cGame.releasedKeys == 1 << 14
								|| cGame.releasedKeys == 16 && !cGame.softKeyPressed
							)
							&& cGame17.isNameUnique()
						) {
							// Confirm selection
							cGame30.trimTrailingSpaces(cGame.keyTable[cGame.currentScreen]);
							cGame.dirtyFlags |= 127;
							cGame.timer--;
							if (cGame.timer <= 0) {
								enterPause();
								// Setting phase 0 after enterPause makes the closing reach its
								// final step on the next decrement.
								cGame.phase = 0;
								cGame.keyFlags[cGame.currentScreen][0] = 1;
								if (cGame.skipAllowed) {
									cGame5.cancelSelection();
								}
								// The follow-up box is opened here, but showTextBox ignores the
								// call if a stage message is busy.
								showTextBox(0, cGame31.randomRange(134, 137), -1, 0, 1, 1, null, -1);
							}
						} else {
							cGame30.handleKeyInput(cGame.keyTable[cGame.currentScreen]);
						}
					}
					// scrollY holds the name cursor's x and is recomputed only when it is not
					// positive.
					if ( cGame.scrollY <= 0 ) {
						// auto scroll
						int _w = cGame.font.measureBytes( cGame.keyTable[cGame.currentScreen] );
						int x = 0;
						// Sums glyph widths and spacing up to the cursor, counting half the glyph
						// under the cursor so the cursor sits on its centre.
						for ( int i = 0; i <= cGame.pendingUpdate; i++ ) {
							int _ch;
							if ( ( _ch = cGame.keyTable[cGame.currentScreen][i] ) > ' ' ) {
								if ( i == cGame.pendingUpdate ) {
									x += cGame.font.charWidth( (byte) _ch ) >> 1;
								} else {
									x += cGame.font.charWidth( (byte) _ch ) + cGame.font.subFrames[ ( cGame.font.frameStarts[ cGame.font.charToFrame[ _ch ] ] << 2 ) + 1 ] + cGame.font.subFrames[1];
								}
							} else if ( _ch == ' ' ) {
								if ( i == cGame.pendingUpdate ) {
									x += ( cGame.font.glyphRects[ 2 ] & 0xff ) >> 1;
								} else {
									x += ( cGame.font.glyphRects[ 2 ] & 0xff ) + cGame.font.subFrames[ 1 ] - 1;
								}
							}
						}
						// The name is drawn centred at 64, so a width of 40 starts at 44 and x is
						// added to that.
						cGame.scrollY = ( 64 - ( _w >> 1 ) ) + x;
					}

					int fieldY = y + cGame.boxWidth - ( cGame.rowSpacing * ( 2 + 1 ) ) - 12;

					cGame30.drawTextField(
							cGame.keyTable[ cGame.currentScreen ],
							64,
							fieldY
					);
					cGame17.drawButton( 42, 71 - ( cGame.boxWidth >> 1 ) + cGame.boxWidth - 16 - 5, 217, cGame.waitingForName );
				} else if ( cGame.boxType == 0 ) {
					// draw button
					if ( cGame.timer > 1
					|| ( cGame.charPos + phLen < cGame.lineLength )
					) {
						// The '>' marker appears only while more text or more messages remain.
						cGame.font.drawChar( cGame.graphics, '>', 105 + ( ( cGame.frameCounter & 7 ) >> 1 ), 71 - ( cGame.boxWidth >> 1 ) + cGame.boxWidth - 1, 40 );
					}
					// handle progression
					if ( ph >= 8 && !postDialog && ( cGame.releasedKeys == 16
							|| ( ( cGame.timer > 1
									|| ( cGame.charPos + phLen < cGame.lineLength )
								) && (
									cGame.releasedKeys == 8
									|| cGame.releasedKeys == 2
								)

							)
						
					) ) {
						// Keys 8 and 2 advance only while more remains; key 16 always advances,
						// which also closes the last message.
						cGame.charPos += phLen;
						if ( cGame.charPos >= cGame.lineLength ) {
							cGame.timer--;
							cGame.sheet = null;
							cGame.boxPortrait = -1;
							// When timer reaches 0 the box closes; otherwise the next message is
							// loaded, and the box only grows to fit it, never shrinks.
							if ( cGame.timer <= 0 ) {
								cGame.dirtyFlags |= 127;
								enterPause();
							} else {
								cGame.msgId++;
								cGame.currentText = cGame32.getResource( cGame.msgId );
								int s = cGame.font.wrapText( cGame.currentText, 0, cGame.currentText.length, cGame.wrapWidth );
								int h;
								if ( ( h = cGame16.getSlotPosition( cGame.boxType, s ) ) > cGame.boxWidth ) {
									cGame.boxWidth = h;
								}
								cGame.charPos = 0; //prepare continuation
								cGame.lineLength = s;
							}
						}
					}
				}
			}

			// Opening stops at phase 0 and leaves the box open, while closing runs on to -1; in
			// post-dialog states the phase does not move.
			if ( ( cGame.direction == 0 && cGame.phase > 0 )
			|| ( cGame.direction == 1 && cGame.phase >= 0 )
			) {
				if ( !postDialog ) {
					cGame.phase--;
				}
				if ( cGame.direction == 1 && cGame.phase < 0 ) {
					if ( cGame.boxType != 0
					&& cGame.savedBy != -1
					) {
						cGame.dirty = true; // notifier
					}
				}
				if ( cGame.phase < 0 ) {
					if ( cGame.shakeOffset < 0 ) {
						cGame.shakeOffset = -cGame.shakeOffset;
					}
					cGame16.resetFrameFlags();
					// The low three dirty bits are set only when none of bits 7 to 9 are set.
					if ( ( cGame.dirtyFlags & 0x380 ) == 0 ) {
						cGame.dirtyFlags |= 7;
					}
					// The previous state comes back outside menus, states 54 and 57 and combat; in
					// combat it returns only to state 35.
					if ( cGame.menuLevel == 0
					&& cGame.state != 54
					&& cGame.state != 57
					&& !cGame.combatMode
					) {
						cGame25.setState( cGame.returnState );
						cGame.locked = false;
					} else if ( cGame.returnState == 35 && cGame.combatMode ) {
						cGame25.setState( cGame.returnState );
					}
					cGame6.runScript( 10, 0 );
				} // end finished phase
			}
		} // end if phase >= 0
	} // end method

}
