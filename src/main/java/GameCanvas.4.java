/*
 * Holds the game's shared state in static fields and builds a level through numbered load steps
 * (runLoadStep), which read packed assets into sprites, tile maps, actors, sounds and camera
 * limits. Some steps handle one record per call and move phase back by one so that the next
 * advance runs the same step again, with elapsed as the read cursor. releaseResources undoes that
 * work when leaving a level. The menu code draws a page's fixed panel into backBuffer only while
 * bit 2 of dirtyFlags is set, then blits it and draws the highlighted row on top each frame.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
	/**
	 * Five rows of two bytes: column 0 is a nonzero switch, and column 1 holds the currentTurn the
	 * row was last stamped with; runScript deactivates units 0 to 4 whose stamp differs from the
	 * current turn.
	 */
	static byte[][] display = new byte[5][2];
	static int frameCounter;
	static int cursorMode;
	static byte[] flagBytes = new byte[7];
	static int cursorIndex;
	static int glyphHeight;
	static int lineHeight;
	static int textHeight;
	/**
	 * Starts with every bit set so that each cached layer is drawn on first use; drawMenuPage
	 * clears bit 2 after redrawing its panel.
	 */
	static int dirtyFlags = Integer.MAX_VALUE;
	static int countdown;
	static BattleUnit activeUnit;
	static byte[] extraData;
	static boolean angleDirty;
	static int actorFlags;
	static boolean paused;
	static int menuState;
	static BattleUnit activeSprite;
	static boolean busy;
	static int retryCount;
	static int scrollY;
	static int lastKeyValue;
	static BattleUnit[] actors = new BattleUnit[10];
	static int tickCount;
	static int currentSpriteId = -1;
	static int state;
	static boolean hidden;
	static int offsetX;
	static int phase;
	static int elapsed;
	static int attackFlag;
	static int attackCooldown;
	static int baseDelay;
	static int eventTimer;
	static BitmapFont mapLayer;
	static BitmapFont[] sprites;
	static byte[][] frameData = new byte[3][];
	static byte[][] rawData = new byte[3][];
	static byte[] buffer;
	static int mapWidth;
	static int mapHeight;
	static Image backBuffer;
	static Graphics backGraphics;
	static int cursorTileX;
	static int cursorTileY;
	static int cursorPixelX;
	static int cursorPixelY;
	static int cursorOffset;
	static BitmapFont dialog;
	static int volumeLevel;
	static Actor hoverPet;
	static int redrawFlags;
	static int accentColor;
	static int activePage;
	static int[][] gridSlots = new int[4][2];
	static int battleResult;
	static int attackBonus;
	static int bestLap;
	static byte[] bitstream;
	static int bubbleY;
	static int actionId;
	static int exitIndex;
	static boolean dialogOpen;
	static int currentDay;
	static int playerY;
	static int blockedTicks;
	static int pendingY;
	static boolean canUndo;
	static boolean actionDone;
	static boolean gridDirty;
	static int bonusPoints;
	static int menuCursorOffset;
	static short[] routeNodes;
	static byte[] decodedBuffer;
	static Actor activeActor;
	static int cameraMode;
	static int cameraTimer;
	static Actor focusSprite;
	static int playState;
	static Actor cursorSprite;
	static Actor cursorSprite2;
	static Actor[] actorList;
	static int[] spriteXs;
	static int[] sizeTable;
	static byte[] packData;
	static byte[] tileMap;
	static int cameraMinX;
	static int cameraMinY;
	static int cameraX;
	static int cameraY;
	static int cameraLimitLow;
	static int cameraLimitHigh;
	static int cameraMaxX;
	static int cameraMaxY;
	static int viewWidth;
	static int viewHeight;
	static Actor headSprite;
	static boolean hasMultiplayer;
	static boolean levelDone;
	static int currentTurn;
	static int exitCounter;
	static int loadProgress;
	static int audioFlags;
	static byte[] levelData;
	static byte[] audioData;
	static byte[] flags;
	static BattleUnit heroActor;
	static Graphics screenGraphics;
	static int displayMode;
	static BitmapFont[] spriteCache;
	static final int[] colorTable;
	static final int[] cosTable;
	static boolean messageActive;
	static boolean introDone;
	static boolean followEnabled;
	private static Command command;
	static InputStream packStream;
	static int volumePercent;

	/**
	 * Runs a single load step i; the steps depend on each other's order, for example step 3 sets
	 * mapWidth and mapHeight before step 12 uses them for camera limits.
	 */
	private static void runLoadStep(int i) {
		switch (i) {
		// When currentTurn is 2 or more, drops sprite slots 0 to 4, resets the clip, then falls
		// through into steps 1 and 2; for turns below 2, step 0 therefore also loads slot 0.
		case 0:
			if (currentTurn >= 2) {
				for (int n = 0; n < 5; n++)
					sprites[n] = null;
			}
			backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
		case 1:
		case 2:
			if (currentTurn < 2)
				ensureSprite(i - 0);
			break;

		case 3: // read level data
			BattleUnit.zones = new short[70];

			readLevelHeader(currentTurn);
			// flags[14] equal to -1 means no tile map; readTileMap also sets mapWidth and
			// mapHeight as a side effect.
			byte tileA = flags[14];
			loadAssetPath(currentTurn == 0 ? "/8" : "/9");
			if (tileA != -1)
				frameData[0] = readTileMap(tileA);
			byte tileB;
			if ((tileB = flags[17]) != -1)
				loadTileMap(tileB);

			// Allocated only after the tile maps are read so that its size matches the dimensions
			// they set; every cell starts as -1.
			tileMap = new byte[mapHeight * mapWidth];
			for (int n = 0; n < tileMap.length; n++)
				tileMap[n] = -1;
			loadTileData();

			resetGameState();
			elapsed = 0;

			break;
		case 4: // sprite
			// Each sprite record is three bytes, slot then entry then asset number: the record 20,
			// 0, 4 loads entry 0 of "/4" into sprites[20], and elapsed advances by three.
			int spriteId = levelData[elapsed++] & 0xFF, frameIndex = levelData[elapsed++] & 0xFF;
			loadSpriteById(levelData[elapsed++] & 0xFF, frameIndex, spriteId);
			if (currentTurn != 3) {
				if (currentTurn == 2 && spriteId == 20) {
					sprites[20].loadImage(0);
					sprites[20].releaseBuffers();
				} else {
					sprites[spriteId].loadImage(0);
					sprites[spriteId].releaseBuffers();
				}
			}
			new StringBuffer().append("after sprite [").append(spriteId).append("] loading").toString();
			// While levelData still has records, phase steps back so that this step repeats; at
			// the end, elapsed is reset for the next stepped loop.
			if (elapsed < levelData.length)
				--phase;
			else
				elapsed = 0;
			break;

		case 5: // tilemap
			if (currentTurn != 2) {
				// The 136x104 back buffer is rebuilt for every turn except 2, which keeps the
				// existing one.
				backBuffer = Image.createImage(136, 104);
				backGraphics = backBuffer.getGraphics();
				System.gc();
			}
			loadAssetPath(currentTurn == 0 ? "/8" : "/9");
			// Up to three layers come from flags[11..13]; a -1 in the first stops the loop, later
			// -1 entries are skipped, and a repeated id shares the earlier instance, so for 5, 5,
			// 7 slot 1 reuses slot 0 and only slot 2 loads asset 7.
			for (int n = 0; n < 3; n++) {
				byte b1;
				if ((b1 = flags[11 + n]) != -1) {
					if (n > 0) {
						// reuse an image already loaded for an identical id
						int m;
						for (m = 0; m < n; m++) {
							if (b1 == flags[11 + m]) {
								spriteCache[n] = spriteCache[m];
								break;
							}
						}
						// m differs from n only when the search above broke on a match, so the
						// load is skipped.
						if (m != n)
							continue;
					}
					spriteCache[n] = loadImageAsset(b1);
				} else if (n == 0) {
					break;
				}
			}
			if (flags[14] != -1) { // tilemap
				loadAssetPath(currentTurn == 0 ? "/8" : "/9");
				// buffer holds the script records that step 7 parses; each readTileMap call below
				// overwrites mapWidth and mapHeight, so the last map read sets them.
				buffer = readAssetBytes(flags[14] - 1);
				for (int n = 0; n < 3; n++) {
					byte b1;
					if ((b1 = flags[14 + n]) != -1)
						frameData[n] = readTileMap(b1 + 0);
				}
			}

			elapsed = 0;
			// -1 tells runScript that its next call is the counting pass.
			attackFlag = -1; // script
			break;

		case 6:
			levelData = null;
			loadAssetPath(currentTurn == 0 ? "/8" : "/9");
			readAssetBytes(4);
			closePack();
			System.gc();
			// -1 marks the cursor tile and pixel position as unset.
			cursorTileX = -1;
			cursorTileY = -1;
			cursorPixelX = -1;
			cursorPixelY = -1;
			break;

		// Repeats until elapsed reaches the record count found by the counting pass; the first
		// call only counts, and each later call spawns at most one actor.
		case 7:
			runScript();
			if (elapsed >= attackFlag) {
				buffer = null;
				elapsed = 0;
			} else
				--phase;
			break;
		// Each sound record is three bytes: id, volume and an asset index opened as "/index"; the
		// pack is closed once all records are read, and nothing happens when audioData is null.
		case 8: // sound
			if (audioData != null) {
				byte soundId = audioData[elapsed++];
				byte soundVol = audioData[elapsed++];
				byte soundIndex = audioData[elapsed++];
				preloadTrack(new StringBuffer().append("/").append(soundIndex).toString(), soundVol);
				new StringBuffer().append("after sound [").append(soundId).append("] loading").toString();
				if (elapsed < audioData.length)
					--phase;
				else {
					closePack();
					elapsed = 0;
				}
			}
			break;
		case 9:
			loadLevelData("/10", 2);
			break;
		case 11:
			// Positions are 8.8 fixed point, so posX >> 8 gives pixels; unit 5 appears 8 pixels
			// above actor 0 in turn 1, below it otherwise, or at the map centre in pixels
			// (mapWidth 40 gives x 160) when actor 0 is absent.
			if (flags[5] != 0) {
				actors[5] = new BattleUnit(5, 3);
				if (actors[0] != null) {
					if (currentTurn == 1)
						actors[5].spawn(0, actors[0].posX >> 8, (actors[0].posY >> 8) - 8, null);
					else
						actors[5].spawn(0, actors[0].posX >> 8, (actors[0].posY >> 8) + 8, null);
				} else {
					actors[5].spawn(0, (mapWidth >> 1) << 3, (mapHeight >> 1) << 3, null);
				}

				cursorSprite2 = new Actor(sprites[7], 0, 0);
				cursorSprite2.mode = -1;
			}

			break;
		// Camera values are 8.8 fixed point; 0x4000 and 0x3C00 are 64 and 60 pixels, which places
		// the hero near the centre of the view.
		case 12:
			setInteractMode(0);
			hasMultiplayer = flags[18] != 0;
			setFollowTarget(actors[5], 0, 0);
			cameraX = 0;
			cameraY = 0;
			cameraMinX = 0;
			cameraMinY = 0;
			if (heroActor != null) {
				cameraX = heroActor.posX - 0x4000;
				cameraY = heroActor.posY - 0x3C00;
			}
			// Tiles are 8 pixels, so mapWidth 40 gives (40 - 16) << 11 = 49152, which is 192
			// pixels of horizontal scroll.
			cameraMaxX = Math.max(0, (mapWidth - 16)) << 3 << 8;
			cameraMaxY = Math.max(0, (mapHeight - 11)) << 3 << 8;
			cameraLimitLow = 0;
			cameraLimitHigh = 0;

			// Turn 0 lowers the Y limit by 12 pixels and raises the minimum Y to 1 pixel; other
			// turns lower it by 14 pixels.
			if (currentTurn == 0) {
				cameraLimitLow = 0;
				cameraLimitHigh = 256;
				cameraMaxX -= 0;
				cameraMaxY -= 3072;
			} else {
				cameraMaxX -= 0;
				cameraMaxY -= 0x0E00;
			}
			// The lower bound is tested first, so it wins when a maximum falls below its minimum.
			if (cameraX < cameraLimitLow)
				cameraX = cameraLimitLow;
			else if (cameraX > cameraMaxX)
				cameraX = cameraMaxX;

			if (cameraY < cameraLimitHigh)
				cameraY = cameraLimitHigh;
			else if (cameraY > cameraMaxY)
				cameraY = cameraMaxY;

			// The view is the map's pixel width, capped at 128.
			viewWidth = 128 < mapWidth << 3 ? 128 : mapWidth << 3;
			viewHeight = 96;

			break;
		case 13:
			redrawFlags = 0x7f;
			activePage = -1;
			battleResult = -1;
			actionId = -1;
			attackBonus = -1;
			exitIndex = -1;
			break;

		case 14:
			if (flags[9] != 0) {
				cursorSprite2 = new Actor(sprites[7], 0, 0);
				cursorSprite2.mode = -1;
			}
			break;

		case 15:
			activeActor = new Actor(sprites[9], 0, 0);
			cameraMode = 0;
			cameraTimer = 0;
			focusSprite = null;
			break;

		// Stamps every display row with the current turn; unless both currentDay and playerY are
		// at least 27, rows 1 and 2 are switched off and units 1 and 2 frozen, so those units must
		// exist by this step.
		case 16:
			loadGame(false);
			for (int n = 0; n < 5; n++)
				display[n][1] = (byte) currentTurn;
			menuCursorOffset = 50;
			if (currentDay >= 27 && playerY >= 27)
				;
			else {
				display[1][0] = 0;
				display[2][0] = 0;
				actors[1].freeze();
				actors[2].freeze();
			}
			break;
		}
		// Collects garbage after every step to keep peak memory low between asset loads.
		System.gc();
	}

	/**
	 * Tears down a level: tracks are released by the first byte of each three-byte sound record,
	 * the back buffer is replaced with a 136x128 one, and all actor, sprite and table references
	 * are dropped.
	 */
	private static void releaseResources() {
		backGraphics.setClip(0, 0, backBuffer.getWidth(), backBuffer.getHeight());

		loadGame(true);
		pauseMusic();
		if (audioData != null) {
			for (int n = 0; n < audioData.length; n += 3)
				releaseTrack(audioData[n]);
			audioData = null;
		}
		activeSprite = null;
		for (int n = 0; n < frameData.length; n++) {
			frameData[n] = null;
			rawData[n] = null;
		}

		backBuffer = Image.createImage(136, 128);
		backGraphics = backBuffer.getGraphics();
		System.gc();
		for (int n = 0; n < spriteCache.length; n++)
			spriteCache[n] = null;

		Actor drop;
		// Relies on listRemove moving headSprite on; otherwise this loop would not end.
		while ((drop = headSprite) != null)
			listRemove(drop);
		headSprite = null;
		hoverPet = null;
		cursorSprite = null;
		cursorSprite2 = null;
		activeActor = null;
		packData = null;
		flags = null;
		heroActor = null;
		focusSprite = null;
		for (int n = 0; n < 10; n++) {
			if (actors[n] != null) {
				actors[n].dispose();
				actors[n] = null;
			}
		}
		activeUnit = null;
		if (actorList != null) {
			for (int n = 0; n < actorList.length; n++)
				actorList[n] = null;
			actorList = null;
		}
		spriteXs = null;
		sizeTable = null;
		for (int n = 0; n < sprites.length; n++)
			sprites[n] = null;
		System.gc();
		messageActive = false;
		playState = 0;
		int[] keyBits = BattleUnit.keyBits;
		BattleUnit.keyBits[1] = 0;
		keyBits[0] = 0;
	}

	/**
	 * Script records are one length byte followed by that many little-endian shorts; the first
	 * short selects the record type: under 100 is an actor id, 100 to 199 a waypoint and 200 or
	 * more a zone.
	 */
	private static void runScript() {
		if (buffer != null && buffer.length > 0) {
			if (attackFlag == -1) {
				// first pass: count the actor entries to size the progress step
				int n = 0;
				attackFlag = 0;
				attackCooldown = 0;
				int hasMarkers = 0;
				byte length;
				for (; n < buffer.length; n += length << 1) {
					length = buffer[n++];
					short value;
					// Both tests reduce to value < 100, so only actor records are counted and any
					// waypoint or zone record adds one extra step.
					if ((value = (short) ((buffer[n] & 0xFF) + (buffer[n + 1] << 8))) < 200 && value < 100)
						++attackFlag;
					else
						hasMarkers = 1;
				}

				if (hasMarkers != 0)
					++attackFlag;

				int steps = attackFlag + 9;

				if (audioData != null)
					steps += audioData.length;

				// Splits the progress budget over the steps: 4 actors, markers and 6 audio bytes
				// with baseDelay 0 give 4 + 1 + 9 + 6 = 20 steps and eventTimer 1280; the added 9
				// keeps the divisor above zero.
				eventTimer = (25600 - baseDelay) / steps;
			} else {
				byte length;
				++elapsed;

				// Records must hold at most eight fields.
				short[] ss = new short[8];
				while (attackCooldown < buffer.length) {
					length = buffer[attackCooldown++];
					for (int n = 0; n < length; n++)
						ss[n] = (short) ((buffer[attackCooldown++] & 0xFF) + (buffer[attackCooldown++] << 8));

					// Zone records fill five shorts starting at (id - 200) * 5, so 203 writes
					// zones[15..19]; field 1 is ignored, and the loop continues without ending the
					// call.
					if (ss[0] >= 200) {
						int n = (ss[0] - 200) * 5;
						BattleUnit.zones[n + 0] = ss[2];
						BattleUnit.zones[n + 1] = ss[3];
						BattleUnit.zones[n + 2] = ss[4];
						BattleUnit.zones[n + 3] = ss[5];
						BattleUnit.zones[n + 4] = ss[6];
						continue;
					} else if (ss[0] >= 100) {
						// Waypoint records store x, y and then field 1 in three shorts at (id -
						// 100) * 3.
						int n = (ss[0] - 100) * 3;
						BattleUnit.waypoints[n + 0] = ss[2];
						BattleUnit.waypoints[n + 1] = ss[3];
						BattleUnit.waypoints[n + 2] = ss[1];
						continue;
					}

					// Spawns the actor at fields 2 and 3 with the full record; ids below 5 first
					// make sure the state table is loaded, and in every case the loop stops after
					// one actor.
					short id = ss[0];
					actors[id] = new BattleUnit(id, 3);
					actors[id].spawn(0, ss[2], ss[3], ss);

					if (id < 5) {
						loadSpriteFrames();
						if (display[id][1] != currentTurn) {
							actors[id].setActive(false);
							break;
						}
					}

					break;
				}
			}
		}
	}

	/**
	 * Puts per-level flags back to their start values, with -1 marking unset, and sets dirty bit
	 * 0x10 to force that layer to redraw.
	 */
	private static void resetGameState() {
		hidden = false;
		cursorMode = -1;
		retryCount = -1;
		frameCounter = -1;
		BattleUnit.aiEnabled = true;
		introDone = false;
		followEnabled = true;
		cursorIndex = 0;
		countdown = 0;
		blockedTicks = 0;
		pendingY = 0;
		lastKeyValue = -1;
		activeUnit = null;
		levelDone = false;
		exitCounter = -1;
		canUndo = false;
		actionDone = false;
		gridDirty = false;
		bonusPoints = -1;
		bestLap = -1;
		dialogOpen = false;
		busy = false;
		scrollY = -1;
		paused = false;
		dirtyFlags |= 0x10;
	}

	/**
	 * Loads sprite slot id from asset "/(id + 1)" only when it is empty, builds its image and
	 * frees the source buffers, then stamps the display row with the current turn.
	 */
	private static void ensureSprite(int i) {
		int id = i;

		if (id >= 0 && id < 5) {
			if (sprites[id] == null) {
				loadSpriteById(id + 1, 0, id);
				sprites[id].loadImage(0);
				sprites[id].releaseBuffers();
			}
			if (display[id][0] != 0) {
				display[id][1] = (byte) currentTurn;
			}
		}
		if (display[id][0] != 0) {
			display[id][1] = (byte) currentTurn;
		}
	}

	/**
	 * Action 0 must run before action 1, because action 1 moves the loaded sprites[5] into dialog;
	 * a glyph height of 8 gives lineHeight 11, so menu rows sit at y 70, 81 and 92.
	 */
	private static void runMenuAction(int action) {
		switch (action) {
		case 0:
			if (dialog == null) {
				loadFixedSprite(5);
				sprites[5].preloadImages();
			}
			return;

		case 1:
			if (dialog == null) {
				dialog = sprites[5];
				glyphHeight = dialog.metrics[3];
				lineHeight = glyphHeight + 3;
				textHeight = glyphHeight + dialog.spacing;
				sprites[5] = null;
				buildGlyphTable(dialog, false);
				dialog.loadImage(2);
				dialog.releaseBuffers();
			}
			return;

		case 2:
			if (state == 6) {
				return;
			}
			break;
		// Action 3 falls through to the return in case 4, and action 7 falls through to default.
		case 3: {
			mapLayer = loadFont("/7", 0);
			mapLayer.loadImage(0);
			mapLayer.releaseBuffers();
		}
		case 4:
			return;

		case 5:
			loadLevelData("/10", 0);
			return;

		case 7:
			preloadTrack("/13", 0);
			preloadTrack("/13", 7);
			closePack();
		default:
			return;
		}
	}

	/**
	 * Undoes menu actions 3 and 7: drops the map layer and releases tracks 0 and 7.
	 */
	private static void clearSprites() {
		mapLayer = null;
		releaseEntries();
		releaseTrack(0);
		releaseTrack(7);
	}

	/**
	 * Header layout: a size byte and levelData, a size byte and audioData, one audioFlags byte, 25
	 * flag bytes, a colour count, then RGB triples; a zero size leaves the earlier array in place.
	 */
	private static void readLevelHeader(int i) {
		loadAssetPath("/11");
		byte[] header = readAssetBytes(i);
		closePack();
		int pos = 0;

		pos += 1;
		int size;
		if ((size = header[0] & 0xFF) > 0) {
			levelData = new byte[size];
			System.arraycopy(header, 1, levelData, 0, size);
			pos = 1 + size;
		}
		int audioSize;
		if ((audioSize = header[pos++] & 0xFF) > 0) {
			audioData = new byte[audioSize];
			System.arraycopy(header, pos, audioData, 0, audioSize);
			pos += audioSize;
		}
		audioFlags = header[pos++];
		flags = new byte[25];
		System.arraycopy(header, pos, flags, 0, 25);
		pos += 25;

		byte count = header[pos++];

		int r = 0, g = 0, b = 0;

		// Only the first triple becomes accentColor; the rest are skipped, and a count of 0 leaves
		// it black.
		for (int n = 0; n < count; n++) {
			if (n == 0) {
				r = header[pos++] & 0xFF;
				g = header[pos++] & 0xFF;
				b = header[pos++] & 0xFF;
			} else {
				pos += 3;
			}
		}

		accentColor = (r << 16) | (g << 8) | (b & 0xFF);
		loadProgress = 0;
	}

	/**
	 * Entry 0 of "/12" holds a count byte, that many shorts for routeNodes, then the remaining
	 * bytes copied into decodedBuffer; the count is read signed, so it must be under 128.
	 */
	private static void loadTileData() {
		loadAssetPath("/12");
		byte[] data = readAssetBytes(0);
		closePack();

		int pos = 0;
		pos += 1; // skip count byte

		byte n;
		routeNodes = new short[n = data[0]];

		for (int i = 0; i < n; i++) {
			routeNodes[i] = readShortAt(data, pos);
			pos += 2;
		}

		decodedBuffer = new byte[data.length - pos];
		for (int i = pos; i < data.length; i++)
			decodedBuffer[i - pos] = data[i];
	}

	/**
	 * Runs once, guarded by scriptBytes: a short count, four shorts per state row, then the rest
	 * as script bytes; an exception is swallowed and leaves scriptBytes null, so a later call
	 * tries again.
	 */
	private static void loadSpriteFrames() {
		if (BattleUnit.scriptBytes == null) {
			loadAssetPath("/17");
			byte[] data = readAssetBytes(0);
			closePack();

			int n;
			int pos = 0;
			try {
				n = readShortAt(data, 0);
				pos += 2;
				BattleUnit.stateTable = new short[n][];
				for (int i = 0; i < n; i++) {
					BattleUnit.stateTable[i] = new short[4];
					BattleUnit.stateTable[i][0] = readShortAt(data, pos);
					pos += 2;
					BattleUnit.stateTable[i][1] = readShortAt(data, pos);
					pos += 2;
					BattleUnit.stateTable[i][2] = readShortAt(data, pos);
					pos += 2;
					BattleUnit.stateTable[i][3] = readShortAt(data, pos);
					pos += 2;
				}
				BattleUnit.scriptBytes = new byte[data.length - pos];
				for (int i = pos; i < data.length; i++)
					BattleUnit.scriptBytes[i - pos] = data[i];
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Does nothing when the slot is already filled, so a sprite already in that slot is kept; the
	 * opened pack is not closed here.
	 */
	private static void loadSpriteFromAsset(String path, int index, int slot) {
		if (sprites[slot] == null) {
			loadAssetPath(path);
			byte[] data = readAssetBytes(index);
			sprites[slot] = new BitmapFont();
			sprites[slot].load(data, 0);
		}
	}

	private static void loadSpriteById(int index, int arg, int slot) {
		loadSpriteFromAsset("/" + index, arg, slot);
	}

	private static void loadFixedSprite(int index) {
		loadSpriteFromAsset("/0", index, index);
	}

	/**
	 * Reads width and height bytes, then width * height tile bytes, and leaves the dimensions in
	 * mapWidth and mapHeight.
	 */
	private static byte[] readTileMap(int index) {
		seekEntry(index);
		mapWidth = readUnsignedByteMasked();
		mapHeight = readUnsignedByteMasked();
		byte[] tiles = new byte[mapWidth * mapHeight];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = (byte) readUnsignedByteMasked();
		return tiles;
	}

	/**
	 * Redraws the first image onto a fixed canvas of 80x56, or 56x24 in turn 1, so a larger source
	 * is cropped at the top left.
	 */
	private static BitmapFont loadImageAsset(int i) {
		byte[] data = readAssetBytes(i);
		BitmapFont item;
		(item = new BitmapFont()).load(data, 0);
		item.loadImage(0);

		int w = 80, h = 8 * 7;
		if (currentTurn == 1) {
			w = 7 * 8;
			h = 3 * 8;
		}
		Image image = Image.createImage(w, h);
		image.getGraphics().drawImage(item.images[0], 0, 0, 0);
		item.images[0] = image;
		item.releaseBuffers();
		return item;
	}

	/**
	 * Returns 1 for modes 16 and 8192 and -1 for mode 16384; otherwise mode 1 moves up and mode 2
	 * moves down with wrap-around, so with count 3, offset 0 in mode 1 becomes 2, and 0 is
	 * returned.
	 */
	private static int wrapMenuIndex(int count) {
		if (displayMode == 16 || displayMode == 8192)
			return 1;
		if (displayMode == 16384)
			return -1;
		--count;
		if (displayMode == 1) {
			if (--cursorOffset < 0)
				cursorOffset = count;
		} else if (displayMode == 2) {
			if (++cursorOffset > count)
				cursorOffset = 0;
		}
		return 0;
	}

	private static void fillDefaultRect(int x, int y, int w, int h) {
		drawPanel(x, y, w, h, 0x00F4F4EE);
	}

	/**
	 * Draws entries 20 and 22 in the bottom corners with colour mode 0, then restores the previous
	 * mode.
	 */
	private static void drawMenuButtons(boolean first, boolean second) {
		int savedMode = dialog.colorMode;
		dialog.colorMode = 0;
		if (first)
			dialog.drawBytes(screenGraphics, getEntry(20), 126, 127, 40);
		if (second)
			dialog.drawBytes(screenGraphics, getEntry(22), 2, 127, 36);
		dialog.colorMode = savedMode;
	}

	private static void drawMenuLabels(int firstId, int secondId, boolean clear) {
		int second = secondId;
		int first = firstId;
		// Paints the 16-pixel bottom bar in accentColor with a black top line before drawing the
		// labels.
		if (clear) {
			screenGraphics.setColor(accentColor);
			screenGraphics.fillRect(0, 112, 128, 16);
			screenGraphics.setColor(0);
			screenGraphics.drawLine(0, 112, 128, 112);
		}
		if (second != -1)
			dialog.drawBytes(screenGraphics, getEntry(second), 3, 125, 36);

		if (first != -1)
			dialog.drawBytes(screenGraphics, getEntry(first), 125, 125, 40);
	}

	/**
	 * Values outside 0 to 3 leave volumePercent unchanged.
	 */
	private static void updateVolumeLevel() {
		switch (volumeLevel) {
		case 0:
			volumePercent = 0;
			return;
		case 1:
			volumePercent = 33;
			return;
		case 2:
			volumePercent = 66;
			return;
		case 3:
			volumePercent = 100;
		}
	}

	private static void drawMenuPage(int page) {
		screenGraphics.setClip(0, 0, 128, 128);
		drawIntroFrame();

		// Points screenGraphics at backGraphics so that the page routines draw offscreen, then
		// restores it; callers set bit 2 again when the page or its contents change.
		if ((dirtyFlags & 2) != 0) {
			// redraw the static panel into the back buffer
			Graphics savedG = screenGraphics;
			screenGraphics = backGraphics;

			if (page == 0)
				drawPageOne();
			else if (page == 1)
				drawPageTwo();
			else
				drawPageThree();

			screenGraphics = savedG;
			dirtyFlags &= ~2;
		}

		screenGraphics.drawImage(backBuffer, 0, 0, 20);
		dialog.colorMode = 1;

		if (page == 0) {
			// The highlight starts one pixel above the text row at 70 + cursorOffset * lineHeight.
			drawPanelRect(9, 69 + cursorOffset * lineHeight, 110, 10);
			dialog.drawBytes(screenGraphics, getEntry(colorTable[cursorOffset]), 29, 70 + cursorOffset * lineHeight, 20);
		} else if (page == 1) {
			drawPanelRect(9, 69 + cursorOffset * lineHeight, 110, 10);
			dialog.drawBytes(screenGraphics, getEntry(cosTable[cursorOffset]), 29, 70 + cursorOffset * lineHeight, 20);

			byte[] label = null;
			switch (cursorOffset) {
			case 0:
				// Row 0 shows entry 14 when volume is on and 15 when it is off.
				label = readEntryWrapped(volumeLevel > 0 ? 14 : 15, volumeLevel > 0, volumeLevel < 1);
				break;
			}

			if (label != null)
				dialog.drawBytes(screenGraphics, label, 99, 70 + cursorOffset * lineHeight, 24);
		} else {
			// Page three options start two rows down; 14 + (1 - i) lists entry 15 first, then 14.
			drawPanelRect(9, 69 + (cursorOffset + 2) * lineHeight, 110, 10);
			dialog.drawBytes(screenGraphics, getEntry(14 + (1 - cursorOffset)), 64, 70 + (cursorOffset + 2) * lineHeight, 17);
		}
	}

	private static void drawPageOne() {
		drawMenuButtons(false, true);
		fillDefaultRect(9, 64, 110, 50);
		int y = 70;
		for (int i = 0; i < colorTable.length; i++) {
			dialog.colorMode = 2;
			dialog.drawBytes(screenGraphics, getEntry(colorTable[i]), 29, y, 20);
			y += lineHeight;
		}
	}

	private static void drawPageTwo() {
		drawMenuButtons(true, true);
		fillDefaultRect(9, 64, 110, 30);

		for (int i = 0; i < cosTable.length; i++) {
			dialog.colorMode = 2;
			dialog.drawBytes(screenGraphics, getEntry(cosTable[i]), 29, 70 + i * lineHeight, 20);

			byte[] label = null;
			switch (i) {
			case 0:
				label = readEntryWrapped(volumeLevel > 0 ? 14 : 15, volumeLevel > 0, volumeLevel < 1);
				break;
			}

			if (label != null)
				dialog.drawBytes(screenGraphics, label, 99, 70 + i * lineHeight, 24);
		}
	}

	private static void drawPageThree() {
		drawMenuButtons(true, true);
		fillDefaultRect(9, 64, 110, 50);

		dialog.colorMode = 2;
		dialog.drawBytes(screenGraphics, getEntry(13), 64, 70, 17);

		for (int i = 0; i < 2; i++) {
			dialog.drawBytes(screenGraphics, getEntry(14 + (1 - i)), 64, 70 + (i + 2) * lineHeight, 17);
		}
	}

	private static void drawPanelRect(int x, int y, int w, int h) {
		screenGraphics.setColor(0x689EF8);
		screenGraphics.fillRect(x, y, w, h);
		screenGraphics.setColor(0x1060B0);
		screenGraphics.drawRect(x, y, w, h);
	}

	/**
	 * Repeats the first two actions of load step 12 without touching the camera.
	 */
	private static void resetPlayerView() {
		setInteractMode(0);
		setFollowTarget(actors[5], 0, 0);
	}

}// class GameCanvas
