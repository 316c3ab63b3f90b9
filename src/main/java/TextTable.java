/*
 * Draws a scrolling tile map through a 192x224 off-screen buffer that wraps at its edges, and
 * holds nearly all game state in static fields. updateTileBuffer compares the camera's pixel
 * position with the one from its last call and asks drawTileRegion to repaint only the tile
 * columns and rows that came into view. drawScrollBackground then copies the buffer to the screen,
 * and drawLayerOverlay repaints masked tiles on top. All three read the same per-tile tables:
 * animFrames gives a frame per layer, animFrameData packs a 2-bit transform per tile, and fonts
 * holds each layer's images. The remaining helpers look up record keys, detect a four-key
 * sequence, grab or release a target unit, and unlock stages.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

/**
 * The game loop runs through Runnable on a GameCanvas. Every field except running is static, so
 * all instances share one game state.
 */
public final class TextTable extends GameCanvas implements Runnable {
	static int frameCount;
	static boolean gameStarted;
	public static int targetUnitKind;
	public static int selectedIndex = -1;
	/**
	 * Seven 14-byte records (7 * 14 = 98), read by getRecordKey.
	 */
	static byte[] recordTable = new byte[98];
	/**
	 * Sized to match the 5-byte keys that getRecordKey copies out.
	 */
	static byte[] recordKey = new byte[5];
	static byte[] saveBuffer;
	static int saveSlot;
	static boolean saveDirty;
	static byte[] levelData;
	static byte[] levelHeader;
	static int levelIndex;
	static byte[] progressFlags = new byte[24];
	static int progressCount;
	static boolean progressLoaded;
	static byte language = 0;
	static int screenWidth;
	static int screenHeight;
	static int viewX;
	static int viewY;
	static int bestTime = Integer.MAX_VALUE;
	static boolean timerRunning;
	static int elapsedTime;
	static boolean soundEnabled;
	static Unit player;
	static boolean playerDead;
	static long lastFrameTime;
	static Entity cursor;
	static Entity pointer;
	static int maxEnergy = 12800;
	static int energy;
	static int energyRate;
	static byte[] tileFlags;
	static short[] tileAnimations;
	static boolean firstRun = true;
	static Entity hudEntity;
	/**
	 * Eight x/y pairs, stored flat with x at even indices.
	 */
	static int[] spawnPoints = { 22528, 7680, 44544, 7680, 44544, 27648, 44544, 47616, 22528, 47616, 512, 47616, 512,
			27648, 512, 7680 };
	static Entity shadowEntity;
	static int spawnIndex;
	static boolean spawnPending;
	static int spawnX;
	static int spawnY;
	static int targetX;
	static int targetY;
	/**
	 * actorTimers, actors and actorFlags all have 56 entries and share the same actor index.
	 */
	static int[] actorTimers = new int[56];
	static Unit targetUnit;
	static int scrollSpeedX = 0;
	static int scrollSpeedY = 0;
	static int scrollLimitX;
	static int scrollLimitY;
	static boolean scrollLocked;
	static int[] scoreTable = new int[45];
	static int score;
	static int bonus;
	static int lives;
	static boolean gameOver;
	static Unit[] actors = new Unit[56];
	static Unit focusUnit;
	static int focusIndex;
	static int pendingStage = -1;
	static int transitionTimer;
	static boolean transitioning;
	static boolean musicEnabled = true;
	static boolean vibrationEnabled;
	static int volume;
	static long startTime;
	static int menuIndex;
	static int menuCount;
	static int menuOffset;
	static int menuScroll;
	static int menuState;
	static int menuTimer;
	static int sequenceStep;
	static BitmapFont currentSprite;
	static BitmapFont[] sprites;
	static byte[][] animFrames = new byte[3][];
	static byte[][] animFrameData = new byte[3][];
	static byte[] collisionMap;
	static int mapWidth;
	static int mapRows;
	/**
	 * drawLayerOverlay reads this 12-column by 14-row grid as row * 12 + column, so it needs at
	 * least 168 entries.
	 */
	static byte[] overlayMask;
	/**
	 * drawScrollBackground copies this image as a 192x224 buffer whose contents wrap at the edges.
	 */
	static Image backgroundImage;
	static Graphics screenGraphics;
	static boolean redrawAll = true;
	/**
	 * Camera tile and pixel position from the last updateTileBuffer call. If both tile values are
	 * -1, the next call repaints the whole buffer.
	 */
	static int lastTileX;
	static int lastTileY;
	static int lastPixelX;
	static int lastPixelY;
	static int shakeX;
	static int shakeY;
	static int shakeTimer;
	static boolean shaking;
	static BitmapFont iconSprite;
	static int iconFrame;
	static boolean iconVisible;
	static Entity leftEntity;
	static Entity rightEntity;
	static boolean entitiesActive;
	static Entity controlledEntity;
	static int controlMode;
	static Unit attachedUnit;
	static int attachX;
	static int attachY;
	static byte[] colorsRed = new byte[3];
	static byte[] colorsGreen = new byte[3];
	static byte[] colorsBlue = new byte[3];
	static int fadeLevel;
	static int fadeTarget;
	static int fadeStep;
	static int fadeColor;
	static byte[] digits = new byte[4];
	static int[] particleData = new int[48];
	static int particleCount;
	static int particleIndex;
	static int particleX;
	static int particleY;
	static int particleSpeed;
	static int particleLife;
	static int particleColor;
	static long pauseTime;
	static int dialogX;
	static int dialogY;
	static int dialogWidth;
	static int dialogHeight;
	static byte[] dialogText;
	static int dialogLine;
	static int dialogPage;
	static int dialogTimer;
	static BitmapFont dialogFont;
	static int cursorX;
	static int cursorY;
	static int cursorFrame;
	static int cursorTimer;
	static int selectionX;
	static int selectionY;
	static int selectionWidth;
	static int selectionHeight;
	static int highlightIndex;
	static int highlightTimer;
	static int blinkTimer;
	static int blinkState = 0;
	static int itemCount;
	static int itemIndex;
	static int itemOffset;
	static boolean upPressed;
	static boolean downPressed;
	static boolean leftPressed;
	static boolean rightPressed;
	static boolean firePressed;
	static boolean menuPressed;
	static int inputDelay;
	static int inputRepeat;
	static int lastKey;
	static short[] pathNodes;
	static byte[] pathFlags;
	static int pathLength;
	static int pathIndex;
	static Entity pathEntity;
	static int pathTargetX;
	static int pathTargetY;
	static Unit pathUnit;
	static int hudX;
	static int hudY;
	static int hudWidth;
	static int hudHeight;
	static int barValue;
	static int barMax;
	static int barX;
	static int barY;
	static int counterValue;
	static int counterMax;
	static int counterX;
	static int counterY;
	static Entity markerEntity;
	static int currentChoice;
	static int savedChoice;
	static int choiceCount;
	static boolean choiceLocked;
	static int choiceTimer;
	static Entity gaugeEntity;
	static int gaugeX;
	static int gaugeY;
	static int gaugeValue;
	static Entity arrowEntity;
	static int arrowX;
	static int arrowY;
	static int[] enemyX;
	static int[] enemyY;
	static int[] enemySpeedX;
	static int[] enemySpeedY;
	static Entity[] enemyEntities;
	static int[] enemyStates;
	static int[] enemyTimers;
	static int[] enemyTypes;
	static int[] enemyHealth;
	static byte[] bulletFlags;
	static byte[] bulletTypes;
	static byte[] bulletOwners;
	/**
	 * The camera coordinates are fixed point: shifting right by 8 gives pixels.
	 */
	static int cameraTargetX;
	static int cameraTargetY;
	static int cameraX;
	static int cameraY;
	static int cameraSpeedX;
	static int cameraSpeedY;
	static int cameraMinX;
	static int cameraMinY;
	static int cameraMaxX;
	static int cameraMaxY;
	static Entity focusEntity;
	static boolean cameraLocked;
	static boolean cameraFollow;
	static int bulletCount;
	static int bulletIndex;
	static int bulletSpeed;
	static int bulletX;
	static int bulletY;
	static byte[] itemTypes;
	static byte[] itemStates;
	static byte[] itemCounts;
	static Unit activeUnit;
	static Unit leaderUnit;
	static Unit followerUnit;
	static int moveX;
	static int moveY;
	static int moveSteps;
	static int moveDirection;
	static int moveTimer;
	static int jumpHeight;
	static int jumpTimer;
	static int fallSpeed;
	static int fallTimer;
	static int landTimer;
	static int[] waveX;
	static int[] waveY;
	static int[] wavePhase;
	static int waveCount;
	static int waveIndex;
	static int waveTimer;
	static byte[] doorStates;
	static boolean doorOpen;
	static Unit doorUnit;
	static int doorIndex = -1;
	static short[][] scriptTable;
	static byte[][][] scriptData;
	static short[] scriptOffsets;
	static short[] scriptLengths;
	static int[][] scriptVars;
	static boolean scriptRunning;
	static int scriptIndex;
	static int scriptPos;
	static Vector eventQueue;
	static byte[] actorFlags;
	static int[][] actorPaths;
	static int selectedActor;
	static int actorCount;
	static int[] animationSequence;
	static boolean editMode;
	static byte[] directionOffsets;
	static int heldKey;
	static Graphics graphics;
	static long lastKeyTime;
	static byte[] keyStates;
	static byte[] keyLatch;
	static int keyPressCount;
	static boolean keysLocked;
	static long frameStart;
	private boolean running;
	static int frameDelay;
	static long frameTime;
	private static long lastTick;
	static long idleTime;
	static boolean isPaused;
	static boolean wasPaused;
	static int pendingKey;
	static int keyRepeat;
	static byte[] fontWidths;
	static byte[] charTable;
	static BitmapFont[] fonts;
	static boolean fontsLoaded;
	static int stage;
	static int stageCount;
	static int[] stageCodes;
	static final int[] specialIds;
	static final int[] exitIds;
	static final int[] walkableIds;
	static int mapOriginX;
	static int mapOriginY;
	static int mapScrollX;
	static int mapScrollY;
	static byte[] mapFlags;
	static int mapIndex;
	static boolean mapLoaded;
	static boolean mapChanged;
	static short[] tileMap;
	static short[][] tileMaps;
	static int tileCount;
	static int tileSize;
	static byte[] tileTypes;
	static int tileFrame;
	static byte tileMode;
	static int tileTimer;
	static Entity bossEntity;
	static byte[] bossFlags;
	static int bossHealth;
	static boolean bossActive;
	static Entity bossHead;
	static Entity bossBody;
	static Entity bossTail;
	static int bossX;
	static int bossY;
	static int bossState;
	static int bossTimer;
	static int bossPhase;
	static int[] bossPattern;
	static int hitX;
	static int hitY;
	static int hitWidth;
	static int hitHeight;
	static int hitTimer;
	static int hitCount;
	static int comboCount;
	static int comboTimer;
	static int bonusCount;
	static int bonusTimer;
	static int flashTimer;
	static int flashColor;
	static int messageTimer;
	static int messageIndex;
	static Entity messageEntity;
	static int[] messageQueue;
	static int introTimer;
	static int introStep;
	static int outroTimer;
	static int outroStep;
	static int creditsOffset;
	static int creditsTimer;
	static boolean creditsShown;
	static int gridWidth;
	static int gridHeight;
	static int[][] grid;
	static int gridX;
	static int gridY;
	static int gridCursor;
	static int gridSelected;
	static int gridMoves;
	static Entity[] gridEntities;
	static boolean gridSolved;
	static boolean gridActive;
	static boolean gridVisible;
	static int puzzleIndex;
	static int puzzleMoves;
	static int puzzleBest;
	static int puzzleTimer;
	static int puzzleState;
	static int puzzleCount;
	static byte[] puzzleData;
	static Entity puzzleCursor;
	static Entity puzzlePiece;
	public static Starfield[] dialogs;
	public static int dialogCount;
	public static Entity animator;
	static int animatorFrame;
	static int animatorTimer;
	static boolean animatorActive;
	static int effectX;
	static int effectY;
	static int effectType;
	static int effectTimer;
	static int effectFrame;
	static boolean effectActive;
	static boolean effectLoop;
	static boolean effectDone;
	static int[][] slotValues;
	static int[][] slotLimits;
	static byte[] slotStates;
	static int slotIndex;
	static Entity[] iconsOn;
	static Entity[] iconsOff;
	static Entity titleEntity;
	static Entity logoEntity;
	static int titleX;
	static int titleY;
	static int titleTimer;
	static short[][] textOffsets;
	static boolean textReady;
	static int textX;
	static int textY;
	static int textWidth;
	static int textHeight;
	static int textLine;
	static int textLines;
	static int textSpeed;
	static int[] lineStarts;
	static int[] lineWidths;
	static int scrollText;
	static int scrollTextTimer;
	static int scrollTextMax;
	static boolean textScrolling;
	static int textDelay;
	static boolean textSkip;
	static int textColor;
	static boolean textDone;
	static Unit speakerUnit;
	static Unit listenerUnit;
	static int conversationIndex;
	static long conversationTime;
	static int loadStep;
	static int loadTotal;
	static int loadProgress;
	static byte[][] resourceCache;
	static boolean resourcesLoaded;
	static boolean resourceError;
	private static byte[] readBuffer;
	static InputStream inputStream;
	private static String resourceName;
	private static int resourcePosition;
	private static int[] resourceOffsets;
	private static int resourceCount;
	private static int[] resourceSizes;
	private static int resourceIndex;
	static int randomSeed;
	static final String[] mimeTypes;
	static Random random;
	static int[] valueTable;
	static int[] stepTable;
	static int[] limitTable;
	private static byte[] soundData;
	private static short[] soundLengths;
	static int soundVolume;
	static int soundIndex;
	private static byte[][] soundBuffers;
	private static int[] soundTypes;
	private static Hashtable soundCache;
	static boolean soundInitialized;
	private static Player[] players;
	private static int[] playerStates;
	private static int[] playerLoops;
	private static int[] playerPriorities;
	private static int[] playerVolumes;
	private static int[] playerDurations;
	private static int[] playerStartTimes;
	static int[] currentSounds;
	static int[] musicState;
	static boolean vibrating;
	public static int vibrationTime;

	static {
		( new String[1] )[0] = "jordan";
		actorFlags = new byte[56];
		selectedActor = -1;
		animationSequence = new int[] { 1, 1, 1, 0, 2, 1, 3, 2, 0, 0, 2, 0, 1, 0, 2, 1, 1, 1 };
		editMode = false;
		// x and y offsets for the four directions
		directionOffsets = new byte[] { 0, -1, 1, 0, 0, 1, -1, 0 };
		heldKey = -1;
		pendingKey = -1;
		charTable = new byte[] { '.', ',', '!', -95, '?', -65, '\'', '\"', ':', ';', '$', -64, -63, -62, -60, -61,
				-56, -55, -54, -53, -52, -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, '-',
				'+', '/', -87, '(', ')', '#', '%', '&', '*', '<', '=', '>', -33, -47 };
		fonts = new BitmapFont[3];
		fontsLoaded = false;
		stage = 1;
		specialIds = new int[] { 7, 9, 10, 11, 12 };
		exitIds = new int[] { 13, 15 };
		walkableIds = new int[] { 0, 1, 3, 4, 6, 7 };
		tileTimer = 0;
		bossFlags = new byte[3];
		animator = null;
		slotValues = new int[3][6];
		speakerUnit = null;
		listenerUnit = null;
		// The entry at index 0 is a placeholder rather than a real content type.
		mimeTypes = new String[] { "unknown", "audio/x-wav", "audio/midi", "audio/mpeg", "ott", "audio/amr",
				"application/x-smaf", "audio/basic", "audio/x-vorbis", "audio/3gpp", "audio/amr-wb", "audio/amr-wb+",
				"audio/x-gsm", "audio/x-gsmefr", "audio/qcelp", "audio/spmidi", "audio/x-realaudio", "audio/x-aiff",
				"audio/x-ms-wma" };
		soundInitialized = false;
		currentSounds = new int[] { -1, -1, 0 };
		musicState = new int[2];
		vibrationTime = 0;
	}

	// Each record in the table is 14 bytes long; its key starts at offset 2.
	static byte[] getRecordKey( int index ) {
		// For index 2 this copies bytes 30 to 34. With 98 bytes in the table, an index of 7 or
		// more throws ArrayIndexOutOfBoundsException.
		byte[] key = new byte[5];
		System.arraycopy( recordTable, index * 14 + 2, key, 0, 5 );
		return key;
	}

	/**
	 * Returns false if either array is null, so two nulls do not count as equal. Two empty arrays
	 * count as equal.
	 */
	static boolean bytesEqual( byte[] first, byte[] second ) {
		if ( first != null && second != null && first.length == second.length ) {
			for ( int i = 0; i < first.length; i++ ) {
				if ( first[i] != second[i] ) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	private static void handleSelectKey() {
		// Does anything only when key state 5 equals 1.
		if ( keyStates[5] == 1 ) {
			// A unit of kind 10 brings back its remembered choice. If that choice is -1, it
			// becomes 0 and is stored back so the default is kept.
			if ( activeUnit != null && activeUnit.kind == 10 ) {
				currentChoice = savedChoice;
			}
			if ( currentChoice == -1 ) {
				currentChoice = 0;
				if ( activeUnit != null && activeUnit.kind == 10 ) {
					savedChoice = currentChoice;
				}
			}
			keyLatch[8] = 0;
			int level;
			// Level 0 maps to 15, and any other level maps to level - 1. The result is subtracted
			// from 16 and scaled by 16. So level 0 gives 16, level 1 gives 256, and level 5 gives
			// (16 - 4) * 16 = 192.
			gaugeValue = 16 - ( ( level = gaugeEntity.level ) == 0 ? 15 : level - 1 );
			gaugeValue *= 16;
			gaugeEntity.index = -1;
			// Puts the active unit, if any, into state 2 with its counter restarted, then drops the
			// selection, the attached unit and the control state.
			if ( activeUnit != null ) {
				activeUnit.state = 2;
				activeUnit.counter = 0;
			}
			controlledEntity.select( -1 );
			attachedUnit = null;
			resetControls();
			gaugeEntity.index = -1;
		}
	}

	// Redraws only the tile rows and columns that scrolled into view since the last call.
	private static void updateTileBuffer( int pixelX, int pixelY ) {
		// Tiles are 16 pixels square, and the buffer holds 12 columns by 14 rows (192 / 16 and 224
		// / 16).
		int tileX = pixelX / 16;
		int tileY = pixelY / 16;
		// Within the same tile only the pixel position is stored. This keeps the later direction
		// tests comparing against the latest pixel position.
		if ( tileX == lastTileX && tileY == lastTileY ) {
			lastTileX = tileX;
			lastTileY = tileY;
			lastPixelX = pixelX;
			lastPixelY = pixelY;
			return;
		}
		int oldTileX = lastPixelX / 16;
		int oldTileY = lastPixelY / 16;
		// A full repaint happens on the first call, or when the jump is at least a whole buffer
		// width or height. In those cases no old tile can be reused.
		if ( lastTileX == -1 && lastTileY == -1 || Math.abs( tileX - oldTileX ) >= 12
				|| Math.abs( tileY - oldTileY ) >= 14 ) {
			drawTileRegion( tileX, tileY, tileX + 12, tileY + 14 );
		} else {
			// minX and minY are the smaller of the old and new tile positions, and maxX and maxY
			// are the larger. For example, old 3 and new 4 give minX 3 and maxX 4.
			int minX = pixelX >= lastPixelX ? oldTileX : tileX;
			int minY = pixelY >= lastPixelY ? oldTileY : tileY;
			int maxX = tileX + oldTileX - minX;
			int maxY = tileY + oldTileY - minY;
			int columnStart;
			int columnEnd;
			// Moving right from tile 3 to 4 gives columns 15 to 16, the column entering at the
			// right edge. Moving left from 4 to 3 gives columns 3 to 4. If the tile column did not
			// change, the span would be empty, so it is widened to one column whenever the pixel X
			// moved.
			if ( ( columnEnd = ( columnStart = lastPixelX < pixelX ? minX + 12 : minX ) - minX + maxX ) == columnStart ) {
				if ( pixelX > lastPixelX ) {
					columnStart--;
				} else if ( pixelX < lastPixelX ) {
					columnEnd++;
				}
			}
			int columnTop;
			// columnTop is always the new tile row, so the strip covers the full 14-row view
			// height.
			int columnBottom = columnTop = lastPixelY <= pixelY ? maxY : minY;
			drawTileRegion( columnStart, columnTop, columnEnd, columnBottom + 14 );
			// The row strip spans only columns maxX to minX + 12, which leaves out the column the
			// column strip already drew. Moving down from row 5 to 6 draws row 19 (minY + 14), and
			// moving up draws rows minY to maxY.
			int rowLeft = maxX;
			int rowRight = minX + 12;
			int rowStart = lastPixelY < pixelY ? minY + 14 : minY;
			int rowEnd;
			if ( ( rowEnd = lastPixelY < pixelY ? maxY + 14 : maxY ) == rowStart ) {
				if ( pixelY > lastPixelY ) {
					rowStart--;
				} else if ( pixelY < lastPixelY ) {
					rowEnd++;
				}
			}
			drawTileRegion( rowLeft, rowStart, rowRight, rowEnd );
		}
		lastTileX = tileX;
		lastTileY = tileY;
		lastPixelX = pixelX;
		lastPixelY = pixelY;
	}

	/**
	 * End bounds are exclusive and are clamped to the map size. An empty span in either direction
	 * draws nothing.
	 */
	private static void drawTileRegion( int screenX, int screenY, int endX, int endY ) {
		if ( endX > mapWidth ) {
			endX = mapWidth;
		}
		if ( endY > mapRows ) {
			endY = mapRows;
		}
		if ( screenX != endX && screenY != endY ) {
			int rowOffset = screenY * mapWidth;
			// Clips drawing to the buffer's 192x224 area.
			TextTable.screenGraphics.setClip( 0, 0, 192, 224 );
			int row = screenY;
			while ( row < endY ) {
				int x = screenX * 16;
				// Buffer positions wrap, so tile column 13 (pixel 208) lands at x = 16 and row 15
				// lands at y = 16.
				int y = row * 16 % 224;
				int column = screenX;
				while ( column < endX ) {
					int idx = column + rowOffset;
					int layer = 1;
					int frame;
					// A layer-1 frame of 255 means layer 1 has no tile here, and the tile falls
					// back to layer 0. A missing layer 1 counts as all 255.
					if ( ( frame = TextTable.animFrames[1] == null ? 255 : TextTable.animFrames[1][idx] & 0xFF ) == 255 ) {
						--layer;
						frame = TextTable.animFrames[0][idx] & 0xFF;
					}
					// two bits of transform per tile, four tiles per byte
					int f = TextTable.animFrameData[layer][idx >> 2] >> ( 3 - ( idx & 0x3 ) << 1 ) & 0x3;
					final int bufferX = x % 192;
					// Transparency is turned off so the base tile fully overwrites the old buffer
					// contents at that spot. It is turned back on afterwards.
					TextTable.fonts[layer].hasTransparency = false;
					TextTable.fonts[layer].drawPieceImage( TextTable.screenGraphics, frame, bufferX, y, f );
					TextTable.fonts[layer].hasTransparency = true;
					int topFrame;
					// Layer 2 is drawn over the base tile with transparency wherever its frame is
					// not 255.
					if ( TextTable.animFrames[2] != null && ( topFrame = TextTable.animFrames[2][idx] & 0xFF ) != 255 ) {
						int topF = TextTable.animFrameData[2][idx >> 2] >> ( 3 - ( idx & 0x3 ) << 1 ) & 0x3;
						TextTable.fonts[2].drawPieceImage( TextTable.screenGraphics, topFrame, bufferX, y, topF );
					}
					column++;
					x += 16;
				}
				row++;
				rowOffset += mapWidth;
			}
		}
	}

	// Copies the wrapping tile buffer to the screen in four pieces.
	private static void drawScrollBackground( final int destX, final int destY ) {
		// Converts the camera to pixels and wraps it into the buffer to find the buffer point that
		// belongs at the top-left of the screen.
		int backgroundX = ( cameraX >> 8 ) * 16 / 16 % 192;
		int backgroundY = ( cameraY >> 8 ) * 16 / 16 % 224;
		// d0w runs from that point to the buffer's right edge, and d1w is the wrapped remainder
		// taken from the buffer's left side. With backgroundX = 50, the first piece copies columns
		// 50 to 191 (142 wide) and the second copies columns 0 to 49, placed 142 pixels to the
		// right. Heights split the same way.
		int d0w = 192 - backgroundX;
		final int d1w = 192 - d0w;
		int d0h = 224 - backgroundY;
		final int d1h = 224 - d0h;
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		TextTable.graphics.drawRegion( TextTable.backgroundImage, backgroundX, backgroundY, d0w, d0h, 0, destX + 0,
				destY + 0, 20 );
		TextTable.graphics.drawRegion( TextTable.backgroundImage, backgroundX - d1w, backgroundY, d1w, d0h, 0,
				destX + d0w, destY + 0, 20 );
		TextTable.graphics.drawRegion( TextTable.backgroundImage, backgroundX, backgroundY - d1h, d0w, d1h, 0, destX,
				destY + d0h, 20 );
		TextTable.graphics.drawRegion( TextTable.backgroundImage, backgroundX - d1w, backgroundY - d1h, d1w, d1h, 0,
				destX + d0w, destY + d0h, 20 );
	}

	// Draws the tiles of one layer where the overlay mask is set; layer 0 draws the top base layer.
	private static void drawLayerOverlay( int layer, int offsetX, int offsetY ) {
		// The starting tile is the camera pixel divided by 16. The fine offset shifts every tile
		// left or up, so partly scrolled tiles line up with the screen.
		int startTileX = cameraX / 16 >> 8;
		int startTileY = cameraY / 16 >> 8;
		int fineX = ( cameraX >> 8 ) % 16;
		int fineY = ( cameraY >> 8 ) % 16;
		int left = offsetX - fineX;
		int drawY = offsetY - fineY;
		int maskIndex = 0;
		int rowOffset = startTileY * mapWidth;
		int row = 0;
		while ( row < 14 ) {
			int column = 0;
			int drawX = left;
			while ( column < 12 ) {
				if ( overlayMask[maskIndex] != 0 ) {
					int idx;
					// Stops the whole overlay, including any remaining rows, once the index passes
					// the end of layer 0.
					if ( ( idx = column + startTileX + rowOffset ) >= animFrames[0].length ) {
						return;
					}
					int frame;
					int f;
					// For layer 0 the tile is chosen the same way as in drawTileRegion: layer 1
					// unless its frame is 255, otherwise layer 0.
					if ( layer == 0 ) {
						int baseLayer = 1;
						if ( ( frame = animFrames[1] == null ? 255 : animFrames[1][idx] & 0xFF ) == 255 ) {
							baseLayer = 0;
							frame = animFrames[0][idx] & 0xFF;
						}
						f = animFrameData[baseLayer][idx >> 2] >> ( 3 - ( idx & 0x3 ) << 1 ) & 0x3;
						fonts[baseLayer].drawPieceImage( graphics, frame, drawX, drawY, f );
					} else if ( ( frame = animFrames[layer][idx] & 0xFF ) != 255 ) {
						f = animFrameData[layer][idx >> 2] >> ( 3 - ( idx & 0x3 ) << 1 ) & 0x3;
						fonts[layer].drawPieceImage( graphics, frame, drawX, drawY, f );
					}
				}
				column++;
				drawX += 16;
				maskIndex++;
			}
			row++;
			drawY += 16;
			rowOffset += mapWidth;
		}
	}

	private static void performTargetAction( int action ) {
		// Does nothing without a target. Action 7 releases the target and action 8 grabs it again;
		// any other action is ignored.
		if ( targetUnit != null ) {
			switch ( action ) {
				case 7: {
					triggerEvent( 17, 0 );
					startEffect( 4 );
					// Moves actors[11] to the target and sets it to state 24. The target is marked
					// released, hidden, halted and detached, but targetUnit keeps pointing at it.
					actors[11].posX = targetUnit.posX;
					actors[11].posY = targetUnit.posY;
					actors[11].state = 24;
					targetUnit.released = true;
					targetUnit.visible = false;
					targetUnit.halt();
					targetUnit.frame = 204;
					targetUnit.owner = null;
					break;
				}
				case 8:
					grabUnit( targetUnit, false );
					return;
				default:
					break;
			}
		}
	}

	private static void grabUnit( Unit unit, boolean resetFrame ) {
		// Stores the unit and its kind before triggerEvent, so event 19 receives that kind.
		// actors[11] must already exist, because it is moved to the unit and set to state 16.
		targetUnitKind = unit.kind;
		targetUnit = unit;
		triggerEvent( 19, targetUnit.kind );
		startEffect( -1 );
		actors[11].posX = targetUnit.posX;
		actors[11].posY = targetUnit.posY;
		actors[11].state = 16;
		targetUnit.grabbed = true;
		targetUnit.visible = false;
		// Only when resetFrame is set does the unit get frame 199 and lose its owner.
		if ( resetFrame ) {
			targetUnit.frame = 199;
			targetUnit.owner = null;
		}
	}

	// Returns true once the four keys have been pressed in order.
	private static boolean checkKeySequence( int first, int second, int third, int fourth ) {
		// sequenceStep is static and shared. Only one sequence can be tracked at a time, and it
		// advances at most one step per call.
		switch ( sequenceStep ) {
			case 0:
				// Step 0 waits with no time limit. In steps 1 to 3, any key press that is not the
				// expected key resets progress to step 0. That press is not re-checked as a new
				// first key.
				if ( keyStates[first] < 0 ) {
					sequenceStep++;
				}
				break;
			case 1:
				if ( keyStates[second] < 0 ) {
					sequenceStep++;
					break;
				}
				if ( keyPressCount > 0 ) {
					sequenceStep = 0;
				}
				break;
			case 2:
				if ( keyStates[third] < 0 ) {
					sequenceStep++;
					break;
				}
				if ( keyPressCount > 0 ) {
					sequenceStep = 0;
				}
				break;
			case 3:
				if ( keyStates[fourth] < 0 ) {
					// Resets to step 0 on success, so the full sequence must be entered again to
					// fire a second time.
					sequenceStep = 0;
					return true;
				}
				if ( keyPressCount > 0 ) {
					sequenceStep = 0;
				}
				break;
			default:
				break;
		}
		return false;
	}

	private static void unlockReachedStages() {
		// Stage n unlocks stages 0 to n - 2, up to stage 5. For example, stage 4 unlocks 0, 1 and
		// 2, and stage 1 unlocks nothing.
		if ( stage > 1 ) {
			unlockStage( 0 );
			if ( stage > 2 ) {
				unlockStage( 1 );
				if ( stage > 3 ) {
					unlockStage( 2 );
					if ( stage > 4 ) {
						unlockStage( 3 );
						if ( stage > 5 ) {
							unlockStage( 4 );
							if ( stage > 6 ) {
								unlockStage( 5 );
							}
						}
					}
				}
			}
			// A stage code of 190 for the current stage unlocks all seven stages, 0 to 6.
			// stageCodes must therefore have at least stage entries.
			if ( stageCodes[stage - 1] == 190 ) {
				unlockStage( 1 );
				unlockStage( 0 );
				unlockStage( 2 );
				unlockStage( 3 );
				unlockStage( 4 );
				unlockStage( 5 );
				unlockStage( 6 );
			}
		}
	}
}
