/*
 * Runs the game's canvas. A thread loop paces frames, and each frame plays any queued sound,
 * advances the clocks, updates game state, draws the HUD and takes a snapshot of input. Key events
 * write press counts into keyPressCount, and updateKeyStates copies them into keyStates once per
 * frame, so game logic reads a stable view. Shared static fields hold menu records, a doubly
 * linked draw list of sprites kept in layer and depth order, letterbox state and sound-player
 * bookkeeping. Hiding the app stops sound and clears input; showing it restores full screen mode
 * and per-screen state before the loop draws again.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class TextTable extends GameCanvas implements Runnable {
	public static int currentSlot;
	public static int selectSlot2Focus = -1;
	static byte[] slotFlags = new byte[7 * 14];	// 7 records of 14 bytes: [0] present, [1] team.
	static byte[] levelData;
	static byte[] nameData;
	static byte[] buffer;
	static byte[] keyBuffer = new byte[6 * 4];
	static boolean needsRedraw;
	static int flags2 = 0x7fffffff;
	static boolean followCamera;
	static Unit stageArrow;
	static Sprite cursorSprite;
	static Sprite activeMenu;
	static short[] shortTable;
	static int[] cursorOffsets = {22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512, 27648, 512,
			7680};
	static int menuMode;
	static Unit menuOwner;
	static int cursorWorldX = 0;
	static int cursorWorldY = 0;
	static int focusedItem;			// Visible menu item that has the focus.
	static int menuItemCount;
	static boolean menuOpen;
	static int[] menuItems = new int[9 * 5];	// 9 items of 5 ints each.
	static int focusIndex;			// Slot of the item to focus when a menu is built.
	static int menuParam;
	static int activeSlot2;
	static Unit[] actors = new Unit[56];
	static int countdown;
	static int screenId;
	static boolean musicPlaying;
	static boolean autoPlay = true;
	static boolean paused2;
	static long deadlineMillis;
	static Image backgroundImage;
	static Graphics screenGraphics;
	static int cachedA;
	static int cachedB;
	static int pendingState;
	static int difficulty;
	static BitmapFont font;
	static int slideId;
	static int dirtyFlags;
	static int AA55State;
	static int actionPending;
	static int cooldown;
	static int storyStep;
	static boolean gameOver;
	static Sprite drawListHead;	// Draw list of sprites, ordered by layer and depth.
	static boolean ySortEnabled;
	static int currentTeam;
	static int exitIndex;
	static boolean hasSaved;
	static int pendingArg1;
	static int pendingArg2;
	static int[][] gridData;
	static boolean backgroundDrawn;
	/**
	 * A value of -1 turns the bars off, a value of 0 or more turns them on, and drawFade draws
	 * them 32 pixels high.
	 */
	static int letterboxHeight;
	static Graphics graphics;
	static long frameStartTime;
	static byte[] keyStates;		// Key states seen by the current frame.
	/**
	 * A positive count is the number of frames a key has been held, capped at 126. A negative
	 * count marks a release that the next frame will report. Zero means the key is idle.
	 */
	static byte[] keyPressCount;	// Key states updated by the key events.
	static int releasedKey;
	static boolean suspended;		// App is suspended in background.
	static long clock;
	private boolean running;
	static int frameTick;
	static long frameDelta;
	private static long lastFrameTime;
	static long elapsedTime4;
	static int confirmState;
	static Sprite auxSprite;
	static int pendingInput;
	static boolean numericKeyPressed;
	static Random random;
	private static Player[] players;
	private static int[] playerIds;
	private static int[] playerLoops;
	private static int[] playerVolumes;
	static int[] queuedSound;	// [0] sound id or -1, [1] player id, [2] volume.
	static boolean soundsMuted;

	/**
	 * Writes offsets 2 (kind), 3 (disabled flag) and 4 (text id) of each 5-int record. It builds
	 * three level entries plus a closing entry of kind 13. A record's offset and item index
	 * advance only when an entry is kept, so a skipped slot lets the next slot overwrite the same
	 * record.
	 */
	private static void buildLevelMenu() {
		menuItemCount = 3;
		focusedItem = 0;
		menuItemCount++;
		int offset = 0;
		int item = 0;
		for (int slot = 0; slot < 9; slot++) {
			menuItems[offset + 3] = 0;
			if (item == menuItemCount - 1) {
				menuItems[offset + 2] = 13;
				menuItems[offset + 4] = 42;
			} else {
				if (item >= menuItemCount) {
					continue;
				}
				int level = item;
				menuItems[offset + 2] = 4 + level;
				// While storyStep is below levelData[7], each pass drops one level and shrinks the
				// count. From a count of 4, slots 0 to 2 drop it to 1, and slot 3 then matches
				// item 0 == count - 1, so only the closing entry is left.
				if (storyStep < levelData[7]) {
					menuItemCount--;
					menuItems[offset + 2] = -1;
					continue;
				}
				// A level is greyed out when its levelData byte is 1, or for any storyStep from 69
				// to 73.
				if (levelData[level] == 1 || storyStep > 68 && storyStep <= 73) {
					menuItems[offset + 3] = 1;
				}
				menuItems[offset + 4] = 442 + level;
			}
			if (focusIndex == slot) {
				focusedItem = item;
			}
			font.prepare(getText(menuItems[offset + 4]));
			offset += 5;
			item++;
		}
	}

	/**
	 * Does nothing before storyStep 19 or while a menu is already open. The count is the number of
	 * present slot records, plus the closing entry, plus an extra entry of kind 14 in mode 1. For
	 * example, with three present records, mode 1 gives 5 items.
	 */
	static final void openUnitMenu(Unit owner, int mode, int param) {
		if (storyStep >= 19 && !menuOpen) {
			menuMode = mode;
			menuOwner = owner;
			menuItemCount = 0;
			for (int i = 0; i < 7; i++) {
				if (slotFlags[i * 14] != 0) {
					menuItemCount++;
				}
			}
			menuItemCount++;
			if (menuMode == 1) {
				menuItemCount++;
			}
			int offset = 0;
			int item = 0;
			for (int slot = 0; slot < 9; slot++) {
				// At storyStep 53, every entry except the one from slot 0 starts disabled.
				menuItems[offset + 3] = storyStep == 53 && slot != 0 ? 1 : 0;
				if (item == menuItemCount - 1) {
					menuItems[offset + 2] = 13;
					menuItems[offset + 4] = 42;
				} else if (menuMode == 1 && item == menuItemCount - 2) {
					menuItems[offset + 2] = 14;
					menuItems[offset + 4] = 225;
				} else {
					if (slot < 7 && slotFlags[slot * 14] == 0) {
						continue;
					}
					// Entries of another team are shown disabled.
					if (slot < 7 && slotFlags[slot * 14] != 0 && slotFlags[slot * 14 + 1] != currentTeam) {
						menuItems[offset + 3] = 1;
					}
					menuItems[offset + 2] = 7;
					if (menuMode != 0) {
						// Mode 0 stores the visible index, and other modes store the slot number.
						// The same value is also passed to getText below.
						menuItems[offset + 4] = slot;
					} else {
						menuItems[offset + 4] = item;
					}
				}
				if (focusIndex == slot) {
					focusedItem = item;
				}
				font.prepare(getText(menuItems[offset + 4]));
				offset += 5;
				item++;
			}
			// Records the menu's world anchor from actor 11 after that actor is switched to
			// command 3, the action is started and the mode has changed.
			actors[11].command = 3;
			startAction(12, param);
			changeMode(18);
			menuOpen = true;
			cursorWorldX = actors[11].posX;
			cursorWorldY = actors[11].posY;
		}
	}

	/**
	 * Returns the slot of the focused menu item.
	 */
	private static int focusedSlot() {
		// Counts only present records, so with slots 0, 2 and 5 present, a focusedItem of 2
		// returns slot 5. A focus beyond the present records, such as the closing entry, returns
		// 0.
		int item = 0;
		for (int slot = 0; slot < 7; slot++) {
			if (slotFlags[slot * 14] != 0) {
				if (item == focusedItem) {
					return slot;
				}
				item++;
			}
		}
		return 0;
	}

	private static void selectItem(int choice, boolean fromMenu) {
		// Choice 1 is ignored while actor 1 is in state 58 or 64.
		if (choice != 1 || actors[1].state != 58 && actors[1].state != 64) {
			if (fromMenu) {
				int slot = focusedSlot();
				// At storyStep 54, only slot 0 can be picked from the menu.
				if (storyStep == 54 && slot != 0) {
					return;
				}
				currentSlot = slot;
				menuOwner.deselect();
			} else {
				Unit unit;
				if ((unit = actors[52 + choice]) != null) {
					unit.deselect();
				}
			}
			resetMenu();
			// On success, the slot and choice go into params 5 and 6 of the acting unit for action
			// 49. Otherwise message 432 is shown.
			if (actors[currentSlot].canPerform(choice)) {
				actors[currentSlot].params[5] = currentSlot;
				actors[currentSlot].params[6] = choice;
				startAction(49, 0);
				return;
			}
			showMessage(0, 432, -1, 1, 4, 1, null, -1);
		}
	}

	/**
	 * With one node, order is decided by layer alone, and a sprite of equal layer goes in front of
	 * the head. With more nodes, the scan starts at the second node and stops at the first node
	 * whose layer is not lower, or at the last node. The sprite is then spliced in just before
	 * that node, unless it already sits there.
	 */
	static final void insertSprite(Sprite sprite) {
		if (drawListHead == null) {
			drawListHead = sprite;
			return;
		}
		if (drawListHead.next == null) {
			if (drawListHead.layer < sprite.layer) {
				drawListHead.next = sprite;
				sprite.prev = drawListHead;
				return;
			}
			sprite.next = drawListHead;
			drawListHead.prev = sprite;
			drawListHead = sprite;
			return;
		}
		Sprite node;
		for (node = drawListHead.next; node != null && node.layer < sprite.layer && node.next != null; node = node.next) {}
		if (node != null && node.prev != sprite) {
			Sprite before = node.prev;
			unlinkSprite(sprite);
			if (before == null) {
				insertSprite(sprite);
				return;
			}
			linkAfter(sprite, before);
		}
	}

	/**
	 * Splices the sprite between after and after.next. It clears the sprite's own links first, so
	 * the caller must already have unlinked it from any old position.
	 */
	private static void linkAfter(Sprite sprite, Sprite after) {
		sprite.prev = null;
		sprite.next = null;
		if (after.next != null) {
			after.next.prev = sprite;
		}
		sprite.next = after.next;
		sprite.prev = after;
		after.next = sprite;
	}

	/**
	 * Also moves the head forward when the sprite is the head. A sprite with no links that is not
	 * the head leaves the list unchanged.
	 */
	static final void unlinkSprite(Sprite sprite) {
		Sprite prev = sprite.prev;
		Sprite next;
		if ((next = sprite.next) != null) {
			next.prev = prev;
		}
		if (drawListHead == sprite) {
			drawListHead = next;
		} else if (prev != null) {
			prev.next = next;
		}
		sprite.prev = null;
		sprite.next = null;
	}

	/**
	 * Recomputes the sprite's depth and moves it to its place in the draw list.
	 */
	static final void resortSprite(int baseY, Sprite sprite) {
		if (ySortEnabled && sprite.animId != -1) {
			// Addition binds tighter than the shift, so baseY 22528 with a frame bottom of 1024
			// gives 23552 >> 8 = 92.
			sprite.depth = baseY + sprite.getFrameRect(false)[3] >> 8;
		} else {
			sprite.depth = 0;
		}
		Sprite before;
		// Walks back past nodes that should follow this sprite: a higher layer, or the same layer
		// with a greater depth.
		for (before = sprite.prev; before != null && (before.layer > sprite.layer || before.layer == sprite.layer && before.depth > sprite.depth); before = before.prev) {}
		if (before != sprite.prev) {
			unlinkSprite(sprite);
			if (before == null) {
				insertSprite(sprite);
			} else {
				linkAfter(sprite, before);
			}
		}
		Sprite after;
		// Walks forward past nodes that should precede this sprite, stopping at the last node so
		// that after is never null for a non-empty tail; the sprite goes after that node when it
		// should precede the sprite too.
		for (after = sprite.next; after != null && (after.layer < sprite.layer || after.layer == sprite.layer && after.depth < sprite.depth) && after.next != null; after = after.next) {}
		if (after != null && after.next == null && (after.layer < sprite.layer || after.layer == sprite.layer && after.depth < sprite.depth)) {
			unlinkSprite(sprite);
			linkAfter(sprite, after);
			return;
		}
		if (after != null && after.prev != sprite) {
			unlinkSprite(sprite);
			Sprite prev;
			if ((prev = after.prev) == null) {
				insertSprite(sprite);
				return;
			}
			linkAfter(sprite, prev);
		}
	}

	/**
	 * The frame is 67 by 6 pixels around a 66 by 5 fill, centred on x. The fill width is
	 * value*10000/max*100/15600: a full bar gives 1000000/15600 = 64 pixels, and value 50 of max
	 * 100 gives 500000/15600 = 32. Integer math truncates at every step.
	 */
	private static void drawBar(int x, int y, int value, int max) {
		x -= 32;
		y--;
		graphics.setColor(16777215);
		graphics.drawRect(x - 2, y - 2, 67, 6);
		graphics.setColor(5263464);
		graphics.fillRect(x - 1, y - 1, 66, 5);
		if (value > 0) {
			graphics.setColor(16741749);
			graphics.fillRect(x, y, value * 10000 / max * 100 / 15600, 3);
		}
	}

	/**
	 * Draws the black bars at the top and the bottom of the screen.
	 */
	private static void drawFade() {
		if (letterboxHeight >= 0) {
			letterboxHeight = 32;
			if (letterboxHeight > 32) {
				letterboxHeight = 32;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, letterboxHeight);
			// The screen area is 176 by 220, so the bottom bar starts 220 - letterboxHeight pixels
			// down.
			graphics.fillRect(0, 220 - letterboxHeight, 176, letterboxHeight);
			// Once cooldown has run out, the font switches to mode 1 and screen 53 is requested.
			if (cooldown <= 0) {
				font.mode = 1;
				changeScreen(-1, 53);
			}
		}
	}

	static final void beginLetterbox() {
		letterboxHeight = 0;
		resetMenu();
		// Actor 11 is reset to state 0 with no command only if it is in state 3 or 5.
		if (actors[11].state == 3 || actors[11].state == 5) {
			actors[11].command = -1;
			actors[11].state = 0;
		}
	}

	static final void endLetterbox() {
		letterboxHeight = -1;
		// Sets the low seven dirty bits so that those parts are redrawn.
		dirtyFlags |= 0x7f;
		stageArrow = null;
		if (pendingState == -1) {
			changeMode(0);
		}
		actors[11].state = 2;
	}

	TextTable() {
		super(false); // false: key events still reach keyPressed/keyReleased
		// The offscreen image is 192 by 224, a little larger than the 176 by 220 drawing area.
		backgroundImage = Image.createImage(192, 224);
		screenGraphics = backgroundImage.getGraphics();
		keyStates = new byte[16];
		keyPressCount = new byte[16];
		screenId = 59;
		musicPlaying = true;
		paused2 = false;
		gameOver = false;
		// Seeding from the clock gives a different random sequence on each launch.
		random = new Random(System.currentTimeMillis());
	}

	public final void hideNotify() {
		musicPlaying = true;
		clearKeyStates();
		suspendGame();
	}

	public final void showNotify() {
		musicPlaying = true;
		autoPlay = true;
		refreshScreen();
	}

	/**
	 * A queued sound that has not started is moved into slot 0's id and volume and taken off the
	 * queue, so it is not started while suspended.
	 */
	private static void suspendGame() {
		suspended = true;
		musicPlaying = true;

		// Keep the queued sound as the one to play on resume.
		if (queuedSound[0] != -1) {
			playerIds[0] = queuedSound[1];
			playerVolumes[0] = queuedSound[2];
			queuedSound[0] = -1;
		}

		if (screenId >= 15 && screenId <= 28) {
			// On screens 15 to 28, hasSaved records whether player 0 was still active, or sound
			// was muted, when the app was hidden.
			if (!isPlayerActive(0, true) && !soundsMuted) {
				playerIds[0] = -1;
				hasSaved = false;
			} else {
				hasSaved = true;
			}
		}

		// Errors from closing players are ignored, so suspension always reaches the key reset.
		try {
			closePlayer(0);
			closePlayer(1);
		} catch (Exception ex) {}

		clearKeyStates();
	}

	/**
	 * Restores the game state after the application is shown again.
	 */
	private void refreshScreen() {
		// Restore the full screen mode.
		if (suspended) {
			flags2 = Integer.MAX_VALUE;
			suspended = false;

			setFullScreenMode(true);
		}

		// Resetting the frame start keeps the pacing loop from seeing the hidden time as one long
		// frame.
		frameStartTime = System.currentTimeMillis();

		if (screenId == 19 || screenId == 21 || screenId == 39 || screenId == 44) {
			difficulty = 0;
		} else if (screenId == 13) {
			difficulty = 1;
		} else if (screenId == 58) {
			if (confirmState != 0) {
				actionPending = 1;
			}
		} else if (screenId == 36 || (screenId == 67 && pendingInput > 161 && pendingInput != 200 && pendingInput != 300 && pendingInput != 400) || screenId == 37) {
			// On these screens a redraw failure is swallowed so that resuming still finishes.
			try { updateScreen(true); } catch (Exception ex) {}
		} else if (screenId >= 8 && screenId <= 11) {
			// Screens 8 to 11 get a fresh 3 second deadline counted from the moment of resume.
			deadlineMillis = System.currentTimeMillis() + 3000L;
		}

		try {
			boolean busy = isPlayerBusy(0);
			if (screenId >= 15 && screenId <= 28) {
				if (busy || soundsMuted) {
					stopPlayer(0);
					hasSaved = false;
					if (!isPlayerActive(0, true)) {
						hasSaved = true;
					}
				}
			} else if (screenId == 37 && letterboxHeight >= 0) {
				stopPlayer(0);
			} else if (screenId == 58) {
				playSound(0, 4, 0, 100, 0);
			} else if (screenId == 40) {
				playSound(0, exitIndex, 2, 100, 0);
			}
		} catch (Exception ex) {}

		musicPlaying = true;
		autoPlay = true;
		backgroundDrawn = false;
		// Forcing the cached values to -1 and clearing backgroundDrawn makes the next frame redraw
		// everything.
		cachedA = cachedB = -1;

		clearKeyStates();
		repaint();
	}

	static void quitGame() {
		persistGame(true);
		// A negative screenId ends the loop in run.
		screenId = -1;
	}

	public final void run() {
		try {
			setFullScreenMode(true);
			running = true;

			// The loop stops once screenId goes negative. Any exception also ends it silently, and
			// destroyApp is still reached afterwards.
			enterScreen(20);

			// The main game loop.
			while (screenId >= 0) {
				frameStartTime = System.currentTimeMillis();

				if (!suspended) {
					renderFrame(getGraphics());
					flushGraphics();
				}

				// Wait until at least 62 ms have passed since the frame started.
				while (System.currentTimeMillis() - frameStartTime < 62L) {
					// Sleeping in 30 ms steps means a frame lasts at least 62 ms and may run up to
					// one sleep longer.
					Thread.sleep(30L);
				}
			}

			stopAllSounds();
		} catch (Exception ex) {}

		GloftPETZ.instance.destroyApp(true);
	}

	public final void paint(Graphics graphics) {
		graphics.setColor(0x000000);
		// Fills the 5 pixel strip below the 176 by 220 drawing area.
		graphics.fillRect(0, 220, 176, 5);
	}

	private void renderFrame(Graphics g) {
		if (running && !suspended) {

			// A queued sound starts only once player 0 is no longer active, so it never cuts off a
			// sound that is playing.
			if (queuedSound[0] != -1 && !isPlayerActive(0, true)) {
				playSound(0, queuedSound[0], queuedSound[2], 100, 0);
				if (screenId == 38) {
					final int playerId = playerIds[0];
					if (playerIds[0] != playerId || playerLoops[0] != 1) {
						setPlayerLoop(0, false);
					}
					playerLoops[0] = 2;
					resetPlayer(0);
				}
				queuedSound[0] = -1;
			}

			clock = System.currentTimeMillis();

			frameDelta = clock - lastFrameTime;
			// The first frame, or a clock that moves backwards, falls back to the nominal 62 ms
			// step.
			if (frameDelta < 0 || lastFrameTime == 0) {
				frameDelta = 62;
			}
			lastFrameTime = clock;
			elapsedTime4 += frameDelta;
			frameTick++;

			graphics = g;
			updateState();
			drawHud();
			// Input is copied after the update and the drawing, so the next frame's logic reads a
			// snapshot taken at the end of this frame.
			updateKeyStates();
			autoPlay = false;
		}
	}

	protected final void keyPressed(final int keyCode) {
		final int keyIndex = mapKeyCode(keyCode);
		// Only an idle or released key is counted. A key that is already held is not restarted,
		// and a pending release is overwritten by the new press.
		if (keyPressCount[keyIndex] <= 0) {
			if (keyPressCount[keyIndex] < 0) {
				keyPressCount[keyIndex] = 0;
			}

			if (keyPressCount[keyIndex] < 126) {
				++keyPressCount[keyIndex];
			}
		}
	}

	protected final void keyRepeated(final int keyCode) {
	}

	/**
	 * On key release.
	 */
	protected final void keyReleased(final int keyCode) {
		final int keyIndex = mapKeyCode(keyCode);

		final byte pressed = keyPressCount[keyIndex];

		// A negative count marks a released key.
		for (int i = 0; i < 16; ++i) {
			// Releasing any key marks every held key as released.
			if (keyPressCount[i] > 0) {
				keyPressCount[i] *= -1;
			}
		}

		if (pressed > 0) {
			keyPressCount[keyIndex] = (byte) -pressed;
		}
	}

	/**
	 * Maps a key code to an index in the key state arrays.
	 */
	private int mapKeyCode(final int keyCode) {
		// The soft keys map to 15 and 14. These two indices are treated as one-frame presses in
		// updateKeyStates.
		if (keyCode == -6 || keyCode == 6) {
			return 15;
		} else if (keyCode == -7 || keyCode == 7) {
			return 14;
		} else {
			try {
				numericKeyPressed = false;
				if (keyCode == '1') numericKeyPressed = true;
				if (keyCode == '2') numericKeyPressed = true;
				if (keyCode == '3') numericKeyPressed = true;
				if (keyCode == '4') numericKeyPressed = true;
				if (keyCode == '5') numericKeyPressed = true;
				if (keyCode == '6') numericKeyPressed = true;
				if (keyCode == '7') numericKeyPressed = true;
				if (keyCode == '8') numericKeyPressed = true;
				if (keyCode == '9') numericKeyPressed = true;
				if (keyCode == '0') numericKeyPressed = true;

				// Game actions are checked first, so on a device that maps '2' to UP, that branch
				// returns 1 before the digit fallbacks below are tried.
				int gameAction = getGameAction(keyCode);
				if (gameAction == UP) {
					return 1;
				} else if (gameAction == DOWN) {
					return 2;
				} else if (gameAction == RIGHT) {
					return 4;
				} else if (gameAction == LEFT) {
					return 3;
				} else if (gameAction == FIRE) {
					return 5;
				}
			} catch (Exception ex) {}

			if (keyCode == Canvas.LEFT) {
				return 3;
			} else if (keyCode == Canvas.RIGHT) {
				return 4;
			} else if (keyCode == Canvas.UP) {
				return 1;
			} else if (keyCode == Canvas.DOWN) {
				return 2;
			} else if (keyCode == '#') {
				return 12;
			} else if (keyCode == '*') {
				return 11;
			} else if (keyCode == '0') {
				numericKeyPressed = true;
				return 6;
			} else if (keyCode == '1') {
				numericKeyPressed = true;
				return 7;
			} else if (keyCode == '2') {
				numericKeyPressed = true;
				return 1;
			} else if (keyCode == '3') {
				numericKeyPressed = true;
				return 8;
			} else if (keyCode == '4') {
				numericKeyPressed = true;
				return 3;
			} else if (keyCode == '5') {
				numericKeyPressed = true;
				return 5;
			} else if (keyCode == '6') {
				numericKeyPressed = true;
				return 4;
			} else if (keyCode == '7') {
				numericKeyPressed = true;
				return 9;
			} else if (keyCode == '8') {
				numericKeyPressed = true;
				return 2;
			} else if (keyCode == '9') {
				numericKeyPressed = true;
				return 10;
			} else if (keyCode == -16) {
				return 13;
			}
		}

		// Unmapped keys land on index 0, which hasQueuedKey ignores.
		return 0;
	}

	private static void updateKeyStates() {
		releasedKey = -1;

		for (int i = 0; i < 16; ++i) {
			keyStates[i] = keyPressCount[i];
			if (keyPressCount[i] != 0) {
				if (keyPressCount[i] < 0) {
					releasedKey = i;
					keyPressCount[i] = 0;
				} else if (keyPressCount[i] < 126) {
					++keyPressCount[i];
					// Soft keys count as released after one frame.
					if (i >= 14) {
						keyPressCount[i] *= -1;
					}
				}
			}
		}
	}

	/**
	 * Clears all key states.
	 */
	private static void clearKeyStates() {
		// Clearing both arrays stops a key held across a suspend from staying down after resume.
		for (int i = 0; i < 16; ++i) {
			keyStates[i] = 0;
			keyPressCount[i] = 0;
		}
	}

	/**
	 * Returns whether any key other than index 0 was released in this frame.
	 */
	private static boolean hasQueuedKey() {
		for (int i = 1; i < 16; ++i) {
			if (keyStates[i] < 0) {
				return true;
			}
		}

		return false;
	}

}
