/*
 * Runs two media players, where slot 1 takes priority over slot 0, and draws a paged credits
 * screen. updatePlayback suspends slot 0 while slot 1 is held in state 2 with a non-wav type, and
 * resumes it once slot 0 is idle, except on some screens. Credits repaint only while flag bit 0x20
 * is set: updateCredits sets it on a key press and drawCredits clears it after painting.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// This file is one piece of the TextTable class; the other pieces hold the rest of it.
// This piece handles player sound playback, the reset of players and credits, and
// scrolling the credits text on screen.
// Used here, declared in other parts:
//   private static void loadTextRange(int i1, int i2)
//   private static void stopPlayer(int i1)
//   private static void preparePlayer(int i1)
//   static void resetPlayer(int i1)
//   static byte[] loadPathBytes(int i1)
//   private static void loadSprite(String s1, int i1)
public final class TextTable extends GameCanvas implements Runnable {

	private static Player sounds[];
	private static int playerStates[];
	static int screenId;
	static int flags2 = 0x7fffffff;
	private static int playerLoops[];
	public static int dx;
	static byte buffer[];
	private static int playerIds[];
	static int lastAttacker;
	private static Hashtable imageCache;
	static int pathTable[][];
	static byte keyBuffer[] = new byte[24];
	static BitmapFont font;
	private static int mimeIndex[];
	static boolean paused;
	static final String mediaTypes[];
	static int difficulty;
	static byte keyStates[];
	static long clock;
	static int abilityIndex;
	static int cursorSpan;
	static int bossLife;
	static int gridY;
	static int unlockMask;
	static int alertTimer;

	/**
	 * Active means STARTED (400), or also PREFETCHED (300) when flag2 is false; a null slot is
	 * never active.
	 */
	private static boolean isPlayerActive(int i1, boolean flag2) {
		if (sounds[i1] == null) {
			return false;
		}
		boolean flag3 = false;
		if (sounds[i1].getState() == 400) {
			flag3 = true;
		}
		if (!flag2 && sounds[i1].getState() == 300) {
			flag3 = true;
		}
		return flag3;
	}

	/**
	 * Steps down from STARTED to PREFETCHED to released before closing. A MediaException skips the
	 * remaining steps, but the slot is still nulled and its loop and state entries zeroed.
	 */
	private static void closePlayer(int i1) {
		if (sounds[i1] != null) {
			try {
				if (sounds[i1].getState() == 400) {
					sounds[i1].stop();
				}
				if (sounds[i1].getState() == 300) {
					sounds[i1].deallocate();
				}
				sounds[i1].close();
			} catch (MediaException mediaexception) {
			}
			sounds[i1] = null;
		}
		playerLoops[i1] = 0;
		playerStates[i1] = 0;
	}

	private static void resetPlayers() {
		for (int i1 = 0; i1 < 2; i1++) {
			resetPlayer(i1);
		}
	}

	private static void updatePlayback() {
		if (sounds[0] == null) {
			return;
		}
		// A started slot 1 blocks any change to slot 0.
		if (sounds[1] != null && isPlayerActive(1, true)) {
			return;
		}
		if (isPlayerActive(0, false)) {
			// Slot 0 is stopped and released, slot 1 is stopped and released too, and paused
			// records that slot 0 needs resuming.
			if (playerStates[1] == 2 && mediaTypes[mimeIndex[playerIds[1]]] != "audio/x-wav") {
				stopPlayer(0);
				try {
					sounds[0].deallocate();
					if (sounds[1] != null && sounds[1].getState() == 400) {
						sounds[1].stop();
					}
					if (sounds[1] != null && sounds[1].getState() == 300) {
						sounds[1].deallocate();
					}
				} catch (MediaException mediaexception) {
				}
				paused = true;
			}
		} else if (paused && screenId != 38 && screenId != 43 && screenId != 23 && screenId != 39 && screenId != 62) {
			try {
				sounds[0].prefetch();
			} catch (MediaException mediaexception1) {
			}
			preparePlayer(0);
			paused = false;
		}
	}

	private static void resetCredits() {
		font.style = 1;
		loadSprite("/14", 1);
		difficulty = 0;
		alertTimer = 0;
		dx = 0;
	}

	private static void drawCredits(Graphics g1) {
		if ((flags2 & 0x20) != 0) {
			g1.setClip(0, 0, 176, 220);
			g1.setColor(0);
			g1.fillRect(0, 0, 176, 220);
			loadTextRange(157, 158);
			// Draws up to 15 lines, 10 pixels apart from y 35, centred at x 88 (anchor 17 is
			// HCENTER|TOP). For example, dx 15 draws entries 15 to 29 at y 35 to 175. The loop
			// breaks after entry 155.
			for (int dx1 = dx; dx1 < dx + 15; dx1++) {
				int dy1 = 35 + (dx1 - dx) * 10;
				byte[] xyBytes = loadPathBytes(0 + dx1);
				if (0 + dx1 == 117) {
					xyBytes = "PHAM MINH KHOA".getBytes();
				}
				font.drawString(g1, xyBytes, 88, dy1, 17);
				if (dx1 + 1 >= 156) {
					break;
				}
			}

			// Clearing the bit stops repainting on later frames until a key sets it again.
			flags2 &= ~0x20;
		}
	}

	private static void updateCredits(Graphics g1) {
		if (keyStates[15] < 0) {
			// Pages forward by 15. Once dx reaches 150, 150 + 15 = 165 is not below 156, so dx
			// wraps back to 0.
			if (dx + 15 < 156) {
				dx += 15;
			} else {
				dx = 0;
			}
			flags2 |= 0x20;
		} else if (keyStates[14] < 0) {
			// Leaves the credits by switching to screen 16 with bits 0x03 and 0x20 set, and
			// returns without drawing.
			loadSprite("/14", 0);
			flags2 |= 0x03;
			screenId = 16;
			flags2 |= 0x20;
			return;
		}
		drawCredits(g1);
	}

}
