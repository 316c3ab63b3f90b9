/*
 * Follows a single boot on one shared emulator, with the tests in name order, each continuing from
 * the state the last left. The path runs logo (56), loader (6), states 9 and 13, the sound
 * question, title (15) and main menu (17). Screens are checked by pixel counts on the 128x160
 * display and by the game's static fields.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the start to the title: the jobs of the first screens, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
    }

    @Test
    public void a_bootShowsLogoLoadsShowsSplashAndAsksForSound() {
        Emulator.waitState(56);
        Emulator.frames(2);
        // Fewer black pixels than the area holds means the logo put colour on screen.
        assertTrue("logo drawn", Emulator.pixels(0, 0, 0, 128, 140) < 128 * 140);
        assertNull("an empty record store on first start", Emulator.savedRecord());
        // Waiting past step 10 gives the bar time to be drawn before white is looked for in its
        // strip.
        Emulator.waitFor("the loader's progress", () -> cGame.state == 6 && cGame.stepCounter > 10, 10000);
        assertTrue("progress bar drawn", Emulator.pixels(0xffffff, 0, 100, 128, 12) > 0);
        assertNotNull("the font is loaded", cGame.font);
        Emulator.waitState(9);
        Emulator.waitState(13);
        // Row 1 is no, so b_ presses UP to answer yes.
        assertEquals("the cursor starts on no", 1, cGame.menuState);
    }

    @Test
    public void b_yesTurnsSoundOnAndPersistsIt() {
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(15);
        assertEquals(2, cGame.optionValue);
        assertTrue(cGame.volume > 0);
        // The answer is saved at once, and byte 93 holds 2 for sound on.
        assertEquals(2, Emulator.savedRecord()[93]);
    }

    @Test
    public void c_titleWaitsForAKey() {
        // Twenty frames with no key must leave the title up.
        Emulator.frames(20);
        assertEquals(15, cGame.state);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(17);
    }

    @Test
    public void d_hidingTheCanvasPausesAndShowingResumes() {
        // Showing another Displayable hides the canvas, as an incoming call would.
        GloftPETZ.display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Emulator.waitFor("the pause", () -> cGame.paused, 5000);
        int frame = cGame.frameCounter;
        Emulator.sleep(500);
        // A frame counter unchanged over half a second shows painting has stopped.
        assertEquals("no frame while paused", frame, cGame.frameCounter);
        GloftPETZ.display.setCurrent(GloftPETZ.game);
        // More than two new frames after the canvas returns show the loop running again in the
        // menu state it left.
        Emulator.waitFor("the game to resume", () -> cGame.frameCounter > frame + 2, 5000);
        assertEquals(17, cGame.state);
    }
}
