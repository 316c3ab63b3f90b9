/*
 * Drives the main menu (state 17) with key taps on one emulator, started in @BeforeClass with
 * sound answered no. The tests run in name order, and each returns to state 17 so the next starts
 * from the menu with the cursor wherever the last left it. f_ ends the MIDlet and so must run
 * last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and the screens it opens, as a player drives them with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.toMainMenu(1);
    }

    /** Moves the cursor down to a main-menu row and opens it. */
    private static void open(int row, int state) {
        // Taps until the row is reached rather than counting, since a test may start with the
        // cursor on any row.
        while (cGame.menuState != row)
            Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(state);
    }

    @Test
    public void a_menuMovesWithUpAndDown() {
        // Row 0 is Play, where toMainMenu leaves the cursor.
        assertEquals(0, cGame.menuState);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, cGame.menuState);
        Emulator.press(Emulator.UP);
        assertEquals(1, cGame.menuState);
        Emulator.press(Emulator.UP);
        assertEquals(0, cGame.menuState);
    }

    @Test
    public void b_moreGamesShowsTheLinkAndBackReturns() {
        open(1, 23);
        // Two frames make sure state 23 has been painted before its pixels are counted.
        Emulator.frames(2);
        // Looks for the link's yellow in a 20-pixel strip across the screen.
        assertTrue("the link is shown", Emulator.pixels(0xffcc00, 0, 60, 128, 20) > 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(17);
        assertNull(IGP.exitUrl);
    }

    @Test
    public void c_optionsTogglesSoundAndKeepsItOnBack() {
        open(2, 25);
        // 0 is sound off, from the no given at boot, and 2 is sound on. One RIGHT or LEFT moves
        // straight between them.
        assertEquals(0, cGame.optionValue);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, cGame.optionValue);
        assertTrue(cGame.volume > 0);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, cGame.optionValue);
        assertEquals(0, cGame.volume);
        // Fire toggles as well, turning sound back on from off.
        Emulator.press(Emulator.FIRE);
        assertEquals(2, cGame.optionValue);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(17);
        // Byte 93 of the save holds the option value and is written when options are left.
        assertEquals("kept in the save", 2, Emulator.savedRecord()[93]);
    }

    @Test
    public void d_helpPagesWithLeftSoftAndReturnsWithRightSoft() {
        open(3, 28);
        // Nine lines fit on one page, so paging forward keeps pageStart at 0 and the state on
        // help.
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(28, cGame.state);
        assertEquals("nine lines fit one page", 0, cGame.pageStart);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(17);
    }

    @Test
    public void e_exitAsksAndNoReturnsToTheMenu() {
        open(4, 19);
        // The exit question opens on no, so fire alone goes back to the menu.
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(17);
    }

    @Test
    public void f_exitYesSavesAndEndsTheMidlet() {
        open(4, 19);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the MIDlet to end", () -> cGame.state == -1, 5000);
        // State -1 marks the MIDlet's end, and by then exit has written the save.
        assertNotNull("saved on exit", Emulator.savedRecord());
    }
}
