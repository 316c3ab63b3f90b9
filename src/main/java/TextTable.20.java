/*
 * Holds shared static state for a game canvas and uses it to draw a unit detail screen, read
 * records from packed resource files, decode little-endian numbers, load text and lookup tables,
 * and drive two media players. Pack access runs openPack, then seekRecord, loadRecord or the read
 * helpers, then loadStep to close. packPosition tracks the stream offset, so a seek can skip
 * forward or reopen the stream to go back. Sound calls such as requestSound and stopSound only
 * store a pending command in playerStates, and updateSounds carries out and clears those commands
 * once per pass.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class TextTable extends GameCanvas implements Runnable
{
	public static int selectedIndex = -1;
	/**
	 * Read as seven 14-byte entries, one per unit type; the draw code only checks the byte at
	 * offset 0 of each entry.
	 */
	static byte[] slotFlags = new byte[98];
	static byte[] nameData;
	static byte[] buffer;
	static byte[] smallBuffer = new byte[24];
	static int screenId;
	static BitmapFont[] sprites;
	static int difficulty;
	static int stageId;
	static int levelA;
	static int rowCursor;
	static BitmapFont font;
	static int lastResult;
	static int lastAttacker;
	static int dirtyFlags;
	static int cursorMode;
	static int countdown2;
	static int hudOffset;
	static int drawCount;
	static int menuCursor;
	static int cooldown;
	static boolean paused;
	static boolean running;
	static boolean visible;
	static short[] shortData;
	static int[] intData;
	static byte[] tileData;
	static byte[] collisionData;
	static byte[] layerData;
	static byte[] objectData;
	static byte[] eventData;
	static byte[] extraData;
	static Unit currentUnit;
	static int tickCount;
	static int animFrame;
	static int scrollOffset;
	static Unit activeState;
	/**
	 * Sequence the shown unit had before the detail screen forced sequence 9, so it can be
	 * restored on exit; -1 means nothing is saved.
	 */
	static int clearIndex = -1;
	static short[][] unitStats;
	static short[] shortValues;
	static int cursorX;
	static int cursorY;
	static int[][] grid;
	static int cellCount;
	static Graphics graphics;
	static long startTime;
	static byte[] keyStates;
	static long lastTime;
	static Session session;
	private static byte[] scratchBuffer;
	static InputStream packStream;
	private static String packPath;
	private static int packEntryCount;
	/**
	 * Start of each record relative to the end of the header, with one extra entry so record i
	 * ends where record i+1 begins.
	 */
	private static int[] packOffsets;
	private static int packHeaderSize;
	private static int[] packSizes;
	/**
	 * Bytes consumed from packStream since it was opened, so seekRecord can skip forward; loadStep
	 * sets it to -1.
	 */
	private static int packPosition;
	/**
	 * Leading byte of the record last reached by seekRecord; loadSound stores it as an index into
	 * mimeTypes.
	 */
	static int packValue;
	static final String[] mimeTypes;
	static Random random;
	static int curveA[];
	static int curveB[];
	static int curveC[];
	private static byte[] textBytes;
	private static short textOffsets[];
	/**
	 * Master volume percentage: each player's level is soundVolume * menuSlot / 100, and 0 stops
	 * players from being started or resumed.
	 */
	static int menuSlot;
	static int soundSlots;
	private static byte[][] soundData;
	private static int[] mimeIndex;
	/**
	 * Maps a sound's pack record index (as Integer) to the soundData slot that holds its bytes.
	 */
	private static Hashtable imageCache;
	private static Player sounds[];
	/**
	 * Pending command per player, run by updateSounds: 1 realize, 2 start, 3 stop, 4 pause, 5
	 * resume, 6 realize with loop count and volume applied; 0 means none.
	 */
	private static int[] playerStates;
	private static int[] playerIds;
	private static int[] soundPriority;
	/**
	 * Player phase rather than a loop count: 1 realized or stopped, 2 started, 3 prefetched with
	 * settings applied or paused.
	 */
	private static int[] playerLoops;
	private static int[] soundVolume;
	/**
	 * Loop count per player, where 0 becomes -1 (endless) when applied to the Player.
	 */
	private static int[] playerVolumes;
	/**
	 * When a request for slot 1 takes over player 0, this stores player 0's handle, sound slot and
	 * loop count; index 0 at -1 means nothing is stored.
	 */
	static int[] lastSoundSlots;
	static int[] lastSoundIds;
	static boolean soundsMuted;

	/**
	 * Without a selected unit, it goes straight back to screen 36. Otherwise it paints a full
	 * detail page each frame and leaves on key 14 once cooldown has run out.
	 */
	private static void drawCharacterSelect() {
		if (activeState == null) {
			screenId = 36;
			return;
		}

		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 220);

		// Top panel
		graphics.setColor(11785060);
		graphics.fillRect(69, 15, 107, 40);
		graphics.setColor(7258084);
		graphics.fillRect(0, 55, 176, 48);
		graphics.setColor(11785060);
		graphics.fillRect(0, 103, 176, 59);
		graphics.setColor(7258084);
		graphics.fillRect(0, 162, 176, 43);

		graphics.setColor(0);
		graphics.drawLine(0, 55, 176, 55);
		graphics.drawLine(0, 103, 176, 103);
		graphics.drawLine(0, 162, 176, 162);

		graphics.setColor(16777215);
		graphics.drawRect(69, 15, 106, 39);
		graphics.drawLine(0, 56, 176, 56);
		graphics.drawLine(0, 104, 176, 104);
		graphics.drawLine(0, 163, 176, 163);

		// Level icon
		sprites[103].drawFrame(graphics, 0, 34, 40, 0, 0, 0);
		// Level is 1 + stats[0] * 10 / 10000, capped at 10, and the frame is one past it; for
		// example, stats[0] = 4500 gives level 5 and frame 6.
		sprites[103].drawFrame(graphics, 1 + (10<(1 + activeState.stats[0] * 10 / 10000)?10:(1 + activeState.stats[0] * 10 / 10000)), 37, 180, 0, 0, 0);

		font.currentPalette = 1;
		drawTextLine(33, 1, 2, 2, 20);

		if (cooldown <= 0) {
			queueAction(-1, 48);
		}

		// The original sequence is saved only on the first frame; later frames would otherwise
		// save the forced sequence 9 in its place.
		if (clearIndex == -1) {
			clearIndex = activeState.sprites[0].seq;
		}
		activeState.setSprite(0, 9);
		activeState.sprites[0].x = 9216;
		activeState.sprites[0].y = 11008;
		activeState.sprites[0].paint(graphics);
		activeState.sprites[0].advance();

		font.currentPalette = 1;
		font.drawBytes(graphics, getText(320), 75, 21, 20);
		font.drawBytes(graphics, readRecord(activeState.type), 120, 21, 20);
		font.drawBytes(graphics, getText(321), 75, 35, 20);
		// Type 6 would land on text 328, so it moves to 329; types 0 to 5 use texts 322 to 327.
		if (322 + activeState.type == 328) {
			font.drawBytes(graphics, getText(322 + activeState.type + 1), 120, 35, 20);
		} else {
			font.drawBytes(graphics, getText(322 + activeState.type), 120, 35, 20);
		}

		// Stats labels
		font.drawBytes(graphics, getText(412), 43, 61, 17);
		font.drawBytes(graphics, getText(413), 43, 75, 17);
		font.drawBytes(graphics, getText(414), 43, 89, 17);

		drawStatBar(unitStats[activeState.type][2], 10, 93, 61, 16777215, 16777215);
		drawStatBar(unitStats[activeState.type][5], 10, 93, 75, 16777215, 16777215);
		drawStatBar(unitStats[activeState.type][7], 10, 93, 89, 16777215, 16777215);

		int row = 0;
		// Lists every other unit type whose flag is set, three per row; the fifth listed entry
		// (row 4) lands at x 67, y 131.
		for (int i = 0; i < 7; i++) {
			if (i != activeState.type && slotFlags[i * 14 + 0 + 0] != 0) {
				byte score = Unit.getAffinity(activeState.type, i);
				int x;
				switch (row % 3) {
				case 0: x = 8; break;
				case 1: x = 67; break;
				default: x = 127; break;
				}
				int y;
				switch (row / 3) {
				case 0: y = 113; break;
				case 1: y = 131; break;
				default: y = 149; break;
				}

				int textIndex;
				// Affinity below -43 picks text 331, -43 to 41 picks 332, and 42 or more picks
				// 333.
				if (score < -43) {
					textIndex = 331;
				} else if (score < 42) {
					textIndex = 332;
				} else {
					textIndex = 333;
				}

				sprites[66].drawFrame(graphics, i, x, y, 0, 0, 0);
				font.drawBytes(graphics, getText(textIndex), x + 10, y - 3, 20);
				row++;
			}
		}

		font.drawBytes(graphics, getText(334), 96, 172, 17);
		BitmapFont.setNumberArg(10<(1 + activeState.stats[0] * 10 / 10000)?10:(1 + activeState.stats[0] * 10 / 10000),0);
		font.drawBytes(graphics, getText(335), 96, 182, 17);

		updateTransition();

		// On leaving, the saved sequence is put back and the marker cleared before dirty bits 0x7f
		// force a redraw on screen 36.
		if (keyStates[14] < 0 && cooldown <= 0) {
			activeState.setSprite(0, clearIndex);
			clearIndex = -1;
			activeState = null;
			dirtyFlags |= 0x7f;
			screenId = 36;
		}
	}

	/**
	 * Draws count circles 6 pixels apart and fills the first filled ones; filled 3 with count 10
	 * fills the circles at x, x+6 and x+12.
	 */
	private static void drawStatBar(int filled, int count, int x, int y, int emptyColor, int fillColor) {
		for (int i = 0; i < count; i++) {
			if (i < filled) {
				graphics.setColor(fillColor);
				graphics.fillArc(x + i * 6, y, 6, 6, 0, 360);
			}
			graphics.setColor(emptyColor);
			graphics.drawArc(x + i * 6, y, 5, 5, 0, 360);
		}
	}
	
	/**
	 * Opening the path that is already open does nothing. Otherwise the old stream is closed and
	 * the header is read again: an int entry count, then one int end offset per record. It returns
	 * true even when reading throws.
	 */
	private static boolean openPack(String path) {
		if (packPath != null) {
			if (path.equals(packPath)) {
				return true;
			}
		}
		try {
			if (packStream != null) {
				packStream.close();
				packStream = null;
			}
			packPath = path;
			packStream = packPath.getClass().getResourceAsStream(path);
			packPosition = 0;
			new StringBuffer().append("after ").append(path).append(" pack open").toString();
			packEntryCount = readInt();
			// The header holds the count plus one int per record, so it is 4 + 4 * count bytes
			// long.
			packHeaderSize = 4;
			packOffsets = new int[packEntryCount + 1];
			packSizes = new int[packEntryCount];
			packOffsets[0] = 0;
			for (int i = 0; i < packEntryCount; i++) {
				packOffsets[i + 1] = readInt();
				packHeaderSize += 4;
				// Each size leaves out the record's leading type byte, which seekRecord reads;
				// offsets 0, 10, 25 give sizes 9 and 14.
				packSizes[i] = packOffsets[i + 1] - packOffsets[i] - 1;
			}
		} catch (Exception ex1) {
		}

		return true;
	}
	
	// Positions the stream at a record and reads its leading type byte
	private static void seekRecord(int index) {
		// The pack must be open. The target position is absolute: the record's relative offset
		// plus the header length.
		int position = packOffsets[index] + packHeaderSize;
		
		if (packPosition == position) {
			packValue = readStreamByte();
			return;
		}

		// A stream cannot move backwards, so a target behind the current position reopens the
		// resource and skips from byte 0. A target ahead skips only the gap, e.g. from 100 to 140
		// it skips 40.
		if (packPosition > position) {
			try {
				packStream.close();
			} catch (Exception ex) {
			}
			packStream = packPath.getClass().getResourceAsStream(packPath);
			packPosition = 0;
		} else {
			position -= packPosition;
		}
		
		skipBytes(position);
		packValue = readStreamByte();
	}

	/**
	 * Skips by reading into a 256-byte scratch buffer, so 600 bytes are read as 256, 256 and 88,
	 * and packPosition stays correct.
	 */
	private static void skipBytes(int count) {
		if (scratchBuffer == null) {
			scratchBuffer = new byte[256];
		}
		while (count > 256) {
			readBytes(scratchBuffer, 0, 256);
			count -= 256;
		}
		if (count > 0) {
			readBytes(scratchBuffer, 0, count);
		}
	}

	/**
	 * Closes the open pack. Clearing packPath makes the next openPack read the header again, even
	 * for the same path.
	 */
	private static void loadStep() {
		if (packPath != null) {
			if (packStream != null) {
				try {
					packStream.close();
					packStream = null;
				} catch (Exception ex) {
				}
			}
			packOffsets = null;
			packSizes = null;
			new StringBuffer().append("after ").append(packPath).append(" pack close").toString();

			packPosition = -1;
			packPath = null;
		}
	}
	
	/**
	 * Returns the next byte as 0 to 255, or -1 at end of stream, and moves packPosition on only
	 * when a value of 0 or more comes back.
	 */
	private static int readStreamByte() {
		int value = 0;
		
		try {
			value = packStream.read();
		} catch (Exception ex) {
		}
		
		if (value >= 0) {
			packPosition++;
		}
		return value;
	}
	
	private static int readFully(byte[] buf) {
		return readBytes(buf, 0, buf.length);
	}
	
	/**
	 * Loops because InputStream.read may return fewer bytes than asked. packPosition moves on by
	 * the full len requested.
	 */
	private static int readBytes(byte[] buf, int off, int len) {
		int pos = off;
	    int remaining = len;	    
	    
		try {
			while (remaining > 0) {
				int read = packStream.read(buf, pos, remaining);
				
				remaining -= read;
				pos += read;
			}
		} catch (Exception ex) {
		}
		
		packPosition += len;
		return len;
	}
	
	/**
	 * An index out of range returns null. seekRecord reads the type byte into packValue, so the
	 * array returned holds only the body.
	 */
	private static byte[] loadRecord(int index) {
		if (index < 0 || index >= packEntryCount) {
			return null;
		}

		seekRecord(index);
		byte[] buffer = new byte[packSizes[index]];
		
		readFully(buffer);
		return buffer;
	}
	
	private static int readU8() {
		return readStreamByte() & 0xff;
	}
	
	private static int readU16() {
		return readU16Le();
	}
	
	/**
	 * First byte is the low half: bytes 0x34, 0x12 give 0x1234.
	 */
	private static int readU16Le() {
		int value = readStreamByte() & 0xff;
		return value | ((readStreamByte() & 0xff) << 8);
	}
	
	private static int readInt() {
		return readIntLe();
	}
	
	/**
	 * Java evaluates the operands left to right, so the first byte read becomes the lowest 8 bits.
	 */
	private static int readIntLe() {
		return  readStreamByte() & 0xff |
				(readStreamByte() & 0xff) << 8 |
				(readStreamByte() & 0xff) << 16 |
				(readStreamByte() & 0xff) << 24;
	}
	
	/**
	 * Stores v little-endian and returns the index just past it, pos + 4, so writes can be
	 * chained.
	 */
	private static int writeInt(byte[] buf, int pos, int v) {
		buf[pos++] = (byte) (v & 0xFF);
		buf[pos++] = (byte) (v >>> 8 & 0xFF);
		buf[pos++] = (byte) (v >>> 16 & 0xFF);
		buf[pos++] = (byte) (v >>> 24 & 0xFF);
		
		return pos;
	}
	
	private static int writeLong(byte[] buf, int pos, long v) {
		buf[pos++] = (byte) (v & 0xFF);
		buf[pos++] = (byte) (v >>> 8 & 0xFF);
		buf[pos++] = (byte) (v >>> 16 & 0xFF);
		buf[pos++] = (byte) (v >>> 24 & 0xFF);
		buf[pos++] = (byte) (v >>> 32 & 0xFF);
		buf[pos++] = (byte) (v >>> 40 & 0xFF);
		buf[pos++] = (byte) (v >>> 48 & 0xFF);
		buf[pos++] = (byte) (v >>> 56 & 0xFF);
		
		return pos;
	}
	
	/**
	 * The cast to short sign-extends, so bytes 0xFF, 0xFF give -1.
	 */
	static short readShort(byte[] src, int pos) {
		return (short) (src[pos++] & 0xFF | (src[pos] & 0xFF) << 8);
	}
	
	static int readIntAt(byte[] src, int pos) {
		return (int) (src[pos++] & 0xFF | (src[pos++] & 0xFF) << 8 |
				(src[pos++] & 0xFF) << 16 |
				(src[pos++] & 0xFF) << 24);
	}
	
	/**
	 * Each byte is widened to long before shifting, because int shifts only use the low 5 bits of
	 * the count and would wrap for shifts of 32 and above.
	 */
	private static long readLongAt(byte[] src, int pos) {
		return src[pos++] & 0xFF | (long) (src[pos++] & 0xFF) << 8 |
			   (long) (src[pos++] & 0xFF) << 16 | (long) (src[pos++] & 0xFF) << 24 |
			   (long) (src[pos++] & 0xFF) << 32 | (long) (src[pos++] & 0xFF) << 40 |
			   (long) (src[pos++] & 0xFF) << 48 | (long) (src[pos] & 0xFF) << 56;
	}
	
	/**
	 * Each index of 0 or more fills a 256-int table from the body of that record; a negative index
	 * leaves that table unchanged. The pack is closed at the end.
	 */
	private static void loadTables(String path, int idxA, int idxB, int idxC) {
		openPack(path);
		
		if (idxA >= 0) {
			seekRecord(idxA);
	
			curveA = new int[256];
			for (int i = 0; i < curveA.length; i++) {
				curveA[i] = identity(readInt());
			}
		}
		if (idxB >= 0) {
			seekRecord(idxB);
	
			curveB = new int[256];
			for (int i = 0; i < curveB.length; i++) {
				curveB[i] = identity(readInt());
			}
		}
		if (idxC >= 0) {
			seekRecord(idxC);
	
			curveC = new int[256];
			for (int i = 0; i < curveC.length; i++) {
				curveC[i] = readInt();
			}
		}
		loadStep();
	}

	private static void clearTables() {
		curveA = null;
		curveB = null;
		curveC = null;
	}
	
	private static int identity(int value) {
		return value;
	}
	
	/**
	 * For high greater than low it returns a value from low up to high - 1: with low 3 and high 7
	 * it is 3 + r % 4, so 3 to 6. Equal bounds return high.
	 */
	static int randomRange(int low, int high) {
		if (high != low) {
			int r;
			if ((r = random.nextInt()) < 0) {
				r = -r;
			}
			return low + r % (high - low);	
		}
		
		return high;
	}
	
	// Approximate distance without a square root
	public static int approxHypot(int a, int b) {
		int n1 = (a < 0) ? -a : a;
		int n2 = (b < 0) ? -b : b;
		int min = (n2 >= n1) ? n1 : n2;
		
		// Works out as max + 3/8 of min, using shifts; for 3 and 4 it gives 7 - 1 = 6, where the
		// true distance is 5.
		return n1 + n2 - (min >> 1) - (min >> 2) + (min >> 3);
	}
	
	/**
	 * Each pass clears the lowest set bit, so 12 (binary 1100) takes two passes; zero and negative
	 * values return 0.
	 */
	private static int countBits(int value) {
		int count = 0;
		
		while (value > 0) {
			count++;
			value &= (value - 1);
		}
		
		return count;
	}
	
	// Eight-way direction: 0 is up, counting clockwise
	private static int directionOf(int dx, int dy) {
		int dir = 0;
		
		if (dx == 0) {
			dir = (dy > 0) ? 4 : 0;
		} else if (dy == 0) {
			dir = (dx > 0) ? 2 : 6;
		} else {
			int absY = (dy < 0) ? -dy : dy;
			int absX = (dx < 0) ? -dx : dx;
			// Slope |dy| * 256 / |dx|. Below 58 (|dy| under about 0.23 of |dx|) counts as
			// horizontal, and 1033 or more (about four times) counts as vertical. For dx 10 and dy
			// -10 the slope is 256, giving direction 1.
			int value = (absY << 8) / absX;
			
			if (value < 58) {
				dir = (dx > 0) ? 2 : 6;
			} else if (value < 1033) {
				if (dx > 0) {
					dir = (dy > 0) ? 3 : 1;
				} else {
					dir = (dy < 0) ? 7 : 5;
				}
			} else {
				dir = (dy > 0) ? 4 : 0;
			}
		}
				
		return dir;
	}
	
	/**
	 * Record layout: an int count, then one length byte per string, then all string bytes joined
	 * together. Lengths 3 and 5 give offsets 0, 3, 8.
	 */
	private static void loadTextTable(String path, int index) {
		openPack(path);
		seekRecord(index);
		
		DataInputStream stream = new DataInputStream(packStream);
		int textCount = readInt();
		textOffsets = new short[textCount + 1];
		
		int total = 0;
		try {
			int i = 0;
			for (; i < textCount; i++) {
				textOffsets[i] = (short) total;
				total += packStream.read() & 0xff;
			}
			
			textOffsets[i] = (short) total;
			textBytes = new byte[total];
			stream.readFully(textBytes);
		} catch (Exception ex) {
		}
		
		loadStep();
		// Loading table 0 also keeps texts 6 and 65 in nameData and buffer, as separate arrays
		// that outlive clearText.
		if (index == 0) {
			nameData = getText(6);
			buffer = getText(65);
		}
	}
	
	static byte[] getText(int index) {
		// Offsets are stored as shorts, so the length is masked to its unsigned 16-bit value.
		int len = (textOffsets[index + 1] - textOffsets[index]) & 0xffff;
		byte[] text = new byte[len];
		
		System.arraycopy(textBytes, textOffsets[index], text, 0, len);
		return text;
	}
	
	private static void clearText() {
		textBytes = null;
		textOffsets = null;
	}

	/**
	 * Always sets up two players; soundSlotCount only sizes the store of loaded sound data. Master
	 * volume starts at 100.
	 */
	private static void initSounds(int soundSlotCount) {
		sounds = new Player[2];
		playerStates = new int[2];
		playerIds = new int[2];
		soundPriority = new int[2];
		playerLoops = new int[2];
		soundVolume = new int[2];
		playerVolumes = new int[2];
		soundSlots = soundSlotCount;
		imageCache = new Hashtable(soundSlots);
		soundData = new byte[soundSlots][];
		mimeIndex = new int[soundSlots];
		menuSlot = 100;
	}
	
	private static void freeSounds() {
		resetPlayers();
		for (int i = 0; i < soundSlots; i++) {
			soundData[i] = null;
		}
		soundData = null;
		mimeIndex = null;
		imageCache = null;
		for (int i = 0; i < 2; i++) {
			closePlayer(i);
		}
		sounds = null;
		playerStates = null;
		playerIds = null;
		soundPriority = null;
		playerLoops = null;
		soundVolume = null;
		playerVolumes = null;
	}
	
	/**
	 * The record goes into the first empty data slot. Records shorter than 10 bytes are not kept,
	 * so findSoundSlot returns -1 for them.
	 */
	private static void loadSound(String path, int index) {
		int slot = 0;
		if (index >= 0) {
			while (soundData[slot] != null) {
				slot++;
			}
			openPack(path);
	
			byte[] data = loadRecord(index);
	
			if (data.length >= 10) {
				soundData[slot] = data;
				mimeIndex[slot] = packValue;
				imageCache.put(new Integer(index), new Integer(slot));
			}
		}
	}

	/**
	 * Removes only the data and its mapping; a player already built from that data is left as it
	 * is.
	 */
	private static void unloadSound(int index) {
		if (index >= 0) {
			int slot = 0;
			Integer key = new Integer(index);
			if ((slot = findSoundSlot(index)) != -1) {
				imageCache.remove(key);
				soundData[slot] = null;
			}
		}
	}

	private static int findSoundSlot(int handle) {
		int slot = -1;
		Integer key = new Integer(handle);
		Integer idx = (Integer) imageCache.get(key);

		if (idx == null) {
			return -1;
		}

		slot = idx.intValue();
		return slot;
	}
	
	/**
	 * For a player holding a sound, it closes the player and queues command 6, which rebuilds and
	 * prefetches it with loop count and volume applied. Without a sound it clears the pending
	 * command and returns false.
	 */
	private static boolean playSound(int slot) {
		if (sounds == null) {
			return false;
		}
	
		if (playerIds[slot] == -1) {
			playerStates[slot] = 0;
			return false;
		} else {
			closePlayer(slot);
			playerStates[slot] = 6;
			playerLoops[slot] = 0;
			return true;
		}
	}
	
	/**
	 * Slot 1 shares player 0: if player 0 has a sound and nothing is stored yet, its handle, sound
	 * slot and loop count are saved and it is stopped. A handle that was never loaded queues
	 * nothing, but lastSoundIds still records it.
	 */
	static void requestSound(int slot, int handle, int loopCount, int volume, int priority) {
		int playerState = 2;
		lastSoundIds[slot] = handle;
		
		int index = 0;
		if (slot == 1) {
			if (playerIds[0] >= 0 && lastSoundSlots[0] == -1) {
				lastSoundSlots[0] = lastSoundIds[0];
				lastSoundSlots[1] = playerIds[0];
				lastSoundSlots[2] = playerVolumes[0];
				stopPlayer(0);
			}
			index = 0;
		} else {
			index = 0 + slot;
		}
		
		int i;
		if ((i = findSoundSlot(handle)) >= 0) {
			// The same sound already realized and stopped (phase 1) is reused without closing its
			// player.
			boolean flag = playerIds[index] == i && playerLoops[index] == 1;
			
			if (!flag) {
				// The request is dropped while a playing sound has a lower priority number, or
				// while this same sound is playing and its Player reports STARTED (400).
				if ((playerLoops[index] == 2 && soundPriority[index] < priority)
						|| (playerIds[index] == i && playerLoops[index] == 2 && sounds[index] != null
						&& sounds[index].getState() == 400)) {
					return;
				}
				
				closePlayer(index);
			}

			playerStates[index] = playerState;
			playerIds[index] = i;
			soundPriority[index] = priority;
			playerVolumes[index] = loopCount;
			soundVolume[index] = volume;
			
			if (!flag) {
				playerLoops[index] = 0;
			}
		}
	}
	
	static void stopSound(int slot) {
		playerStates[0 + slot] = 3;
	}
	
	/**
	 * Queues a pause when isPlayerActive reports the player active; the second argument is true
	 * only for a loop count of 1.
	 */
	private static void stopWhenDone(int slot) {
		if (sounds[slot] != null) {
			boolean loop;
			if (playerVolumes[slot] == 1) {
				loop = true;
			} else {
				loop = false;
			}
	
			if (isPlayerActive(slot, loop)) {
				playerStates[slot]  = 4;
			}
		}
	}
	
	/**
	 * Only a player in phase 3 gets a resume queued.
	 */
	private static void resumePaused(int slot) {
		if (playerLoops[slot] == 3) {
			playerStates[slot] = 5;
		}
	}
	
	/**
	 * The Player is built from the stored bytes only when none exists yet, using the MIME type
	 * chosen by the record's type byte. With soundVolume 80 and master volume 50 the level is set
	 * to 40.
	 */
	private static void realizeSound(int slot, boolean playImmediately) {
		int soundSlot = playerIds[slot];
		
		try {
			if (sounds != null && sounds[slot] == null) {
				sounds[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundSlot]), mimeTypes[mimeIndex[soundSlot]]);
			} 
		} catch (Exception ex) {
		}

		if (sounds[slot] != null) {
			try {
				sounds[slot].realize();
				sounds[slot].prefetch();
			} catch (MediaException ex) {
			}
			
			if (playImmediately) {
				if (playerVolumes[slot] == 0) {
					sounds[slot].setLoopCount(-1);
				} else {
					sounds[slot].setLoopCount(playerVolumes[slot]);
				}
				
				((VolumeControl) ((Controllable) sounds[slot]).getControl("VolumeControl")).setLevel(soundVolume[slot] * menuSlot / 100);
				playerLoops[slot] = 3;
			} else {
				playerLoops[slot] = 1;
			}
		}
	}
	
	private static void startPlayer(int slot) {
		if (playerIds[slot] == -1) {
			playerStates[slot] = 0;
			return;
		}
		int soundSlot = playerIds[slot];
		
		// soundSlot was just read from playerIds[slot], so the first test is always false; the
		// realize step runs whenever the phase is not 1.
		if (playerIds[slot] != soundSlot || playerLoops[slot] != 1) {
			realizeSound(slot, false);
		}
		
		// With master volume 0 the player is realized but not started, and its phase stays as
		// realizeSound left it.
		if (menuSlot != 0) {
			if (playerVolumes[slot]  == 0) {
				sounds[slot].setLoopCount(-1);
			} else {
				sounds[slot].setLoopCount(playerVolumes[slot]);				
			}
			
			((VolumeControl) ((Controllable) sounds[slot]).getControl("VolumeControl")).setLevel(soundVolume[slot] * menuSlot / 100);
			try {
				sounds[slot].start();
			} catch (MediaException ex) {
			}
			playerLoops[slot] = 2;
		}
	}
	
	/**
	 * Rescales every existing player. When active is true, volume 0 queues pauses and a nonzero
	 * volume queues resumes for players in PREFETCHED state (300). The new volume is stored last.
	 */
	private static void setMasterVolume(int volume, boolean active) {
		try {
			for (int i = 0; i < 2; i++) {
				if (sounds[i] != null) {
					((VolumeControl) ((Controllable) sounds[i]).getControl("VolumeControl")).setLevel(soundVolume[i] * volume / 100);
					if (active) {
						if (volume == 0) {
							stopWhenDone(i);
						} else if (sounds[i].getState() == 300) {
							resumePaused(i);
						}
					}
				}
			}
		} catch (Exception ex) {
		}
		menuSlot = volume;
	}

	private static void stopPlayer(int slot) {
		if (sounds[slot] != null) {
			try {
				sounds[slot].stop();
			} catch (MediaException ex) {
			}

			// Phase 1 lets startPlayer restart this Player without building and realizing it
			// again.
			playerLoops[slot] = 1;
		}
	}
	
	private static void pausePlayer(int slot) {
		try {
			sounds[slot].stop();
		} catch (MediaException ex) {
		}
		// Phase 3 is what resumePaused checks before it queues a resume.
		playerLoops[slot] = 3;
	}
	
	private static void resumePlayer(int slot) {
		if (menuSlot != 0) {
			try {
				sounds[slot].start();
			} catch (MediaException ex) {
			}
			playerLoops[slot] = 2;
		}
	}
	
	/**
	 * Call once per pass. Every pending command is cleared after its attempt, even when it throws,
	 * so a failing command is not retried.
	 */
	private static void updateSounds() {
		if (playerStates != null) {
			for (int i = 0; i < 2; i++) {
				try {
					if (playerStates[i] != 0) {
						switch (playerStates[i]) {
							case 6:
								realizeSound(i, true);
							break;
							case 5:
								resumePlayer(i);
							break;
							case 1:
								realizeSound(i, false);
							break;
							case 2:
								startPlayer(i);
							break;
							case 3:
								stopPlayer(i);
							break;
							case 4:
								pausePlayer(i);
							break;
						}
					}
				} catch (Exception ex) {
				}

				playerStates[i] = 0;
			}

			// soundsMuted is true only while screenId is 15 to 28 and player 0 is reported active.
			if (screenId >= 15 && screenId <= 28 && isPlayerActive(0, true)) {
				soundsMuted = true;
			} else {
				soundsMuted = false;
			}
		}
	}
}
