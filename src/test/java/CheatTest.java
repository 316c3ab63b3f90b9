/*
 * Drives the cheat menu through emulator key presses, with the tests run in name order because
 * each starts where the one before left off. b opens the menu with the combo, c and d press keys
 * inside it without reopening it, and e opens it again after d has returned to the world (state
 * 35). The combo is four single presses in a fixed order, and a held key among them does not
 * count.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The cheat menu (states 48/49): its key combo in the world, CASH, TEST CINE and SKIP DAY. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {

    @BeforeClass
    public static void start() {
        Emulator.toWorld();
    }

    private static void combo() {
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.press(Canvas.KEY_NUM9);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
    }

    @Test
    public void a_aKeyHeldInPlayStartsTheComboOver() {
        Emulator.press(Canvas.KEY_NUM1);
        Emulator.hold(Canvas.KEY_NUM9, 10);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.LEFT);
        // These few frames give the menu time to open had the combo counted, so state 35 here
        // shows it did not.
        Emulator.frames(5);
        assertEquals(35, cGame.state);
    }

    @Test
    public void b_theComboOpensTheCheatMenu() {
        combo();
        Emulator.waitState(49);
    }

    @Test
    public void c_cashAddsAHundred() {
        int gold = cGame.gold;
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        // Gold is kept with 8 fraction bits, so a hundred adds 25600.
        assertEquals(gold + (100 << 8), cGame.gold);
    }

    @Test
    public void d_testCinePlaysTheTrackToItsEndAndSkipDayNoKeepsTheDay() {
        // SKIP DAY to NO, back to TEST CINE (track 0), leave.
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(35);
        assertTrue(cGame2.isTrackActive());
        // The track waits, shows its text and ends, and does not start over.
        Emulator.waitFor("the track's text", () -> cGame.phase == 0, 10000);
        assertFalse(cGame2.isTrackActive());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the text to close", () -> cGame.phase < 0, 10000);
        Emulator.frames(20);
        assertFalse(cGame2.isTrackActive());
        assertEquals(35, cGame.state);
        assertEquals(0, cGame.deathPhase);
    }

    @Test
    public void e_skipDayEndsTheDayAndTheNextOneStarts() {
        // The stored save is copied first, so the comparison at the end shows that ending the day
        // wrote a new one.
        byte[] save = Emulator.savedRecord();
        combo();
        Emulator.waitState(49);
        // SKIP DAY back to YES, leave.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        // Phase 4 is reached during the fade, before the next day loads.
        Emulator.waitFor("the fade", () -> cGame.deathPhase == 4, 10000);
        Emulator.loaded();
        Emulator.waitState(35);
        assertFalse("saved", java.util.Arrays.equals(save, Emulator.savedRecord()));
        assertEquals(0, cGame.deathPhase);
    }
}
