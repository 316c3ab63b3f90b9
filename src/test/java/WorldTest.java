/*
 * Plays into the world once in @BeforeClass, then runs the tests in name order on that one game,
 * each leaving the state the next needs. actors[0] is the adopted pet and actors[5] the cursor the
 * arrows move. e_ leaves the game paused behind a Form, and f_ begins by showing the canvas again.
 * f_ ends the game, so it must run last.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play: the pet-care world, its pets, their stats and affinities, travel and the in-game menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    @BeforeClass
    public static void start() {
        Emulator.toWorld();
    }

    @Test
    public void a_aPetPlacedInTheWorldMovesAbout() {
        Actor pet = cGame.actors[0];
        assertTrue(pet.active);
        int x = pet.posX, y = pet.posY;
        // Any change in either coordinate counts as movement.
        Emulator.waitFor("the pet to move", () -> pet.posX != x || pet.posY != y, 20000);
    }

    @Test
    public void b_itsStatsChangeEachSecond() {
        Actor pet = cGame.actors[0];
        // Cloned, because comparing the live array with itself would always pass.
        int[] before = pet.levels.clone();
        // Two and a half seconds spans at least two of the once-a-second stat changes.
        Emulator.sleep(2500);
        assertFalse(java.util.Arrays.equals(before, pet.levels));
    }

    @Test
    public void c_theCursorMovesWithTheArrows() {
        Actor cursor = cGame.actors[5];
        int x = cursor.posX;
        // Held for ten frames rather than tapped, so the cursor travels a measurable distance.
        Emulator.hold(Emulator.RIGHT, 10);
        assertTrue(cursor.posX > x);
    }

    @Test
    public void d_theTravelZoneTakesThePetsToTheOtherAreaAndBack() {
        // Far enough in the story to travel both ways (cGame17.handleMenuEntry).
        cGame.progress = cGame.savedStep = 78;
        // The first pass travels to area 1 and the second comes back to area 0, and mode reports
        // the area reached.
        for (int area = 1; area >= 0; area--) {
            // A phase of 0 or more means a box has opened, and the travel question proper is phase
            // 0.
            Emulator.fireAtZone(210, () -> cGame.phase >= 0);
            Emulator.waitFor("the question", () -> cGame.phase == 0, 5000);
            // pendingUpdate 1 is the no row, so UP selects yes before fire.
            assertEquals("no by default", 1, cGame.pendingUpdate);
            Emulator.press(Emulator.UP);
            Emulator.press(Emulator.FIRE);
            Emulator.loaded();
            Emulator.waitState(35);
            assertEquals(area, cGame.mode);
            assertTrue("the adopted pet came along", cGame.actors[0].active);
            // Only the first trip raises the unlock message (msgIndex 130). It must be closed
            // (phase -1) before the cursor can fire at the zone again.
            if (area == 1) {
                // A first visit with pets unlocks something (cGame25.checkUnlocks): its message first.
                Emulator.waitFor("the unlock message", () -> cGame.msgIndex == 130 && cGame.phase > 0, 5000);
                Emulator.press(Emulator.FIRE);
                Emulator.waitFor("the message to close", () -> cGame.phase == -1, 5000);
            }
        }
    }

    @Test
    public void e_statsAndAffinitiesSurviveASaveAndALoad() {
        // Pausing first stops the game loop, so nothing changes relations or stats between the
        // save and the load.
        GloftPETZ.display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Emulator.waitFor("the pause", () -> cGame.paused, 5000);
        Actor.setRelation(4, 3, (byte) 42);
        Actor.setRelation(0, 1, (byte) -17);
        int[] stats = cGame.actors[0].levels.clone();
        // persistGame(true) writes and persistGame(false) reads back. The values zeroed in between
        // and the stat set to 1 must all return to what was written, including the negative
        // relation.
        cGame17.persistGame(true);
        Actor.setRelation(4, 3, (byte) 0);
        Actor.setRelation(0, 1, (byte) 0);
        cGame.actors[0].setLevel(0, 1);
        cGame17.persistGame(false);
        assertEquals(42, Actor.getRelation(4, 3));
        assertEquals(-17, Actor.getRelation(0, 1));
        assertEquals(stats[0], cGame.actors[0].levels[0]);
    }

    @Test
    public void f_theInGameMenuResumesTogglesSoundLeavesAndExits() {
        // Back from the call: the game comes back with its menu open; resume returns to the world.
        GloftPETZ.display.setCurrent(GloftPETZ.game);
        // After e_'s pause, the canvas comes back with the in-game menu open as state 37.
        Emulator.waitState(37);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(35);
        // Main menu asks; no returns to the menu, yes goes to the main menu.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(37);
        // One DOWN reaches the main-menu row, whose yes/no question is state 38.
        Emulator.press(Emulator.DOWN);
        assertEquals(2, cGame.menuState);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(38);
        // Fire on the question's opening row answers no and returns to state 37.
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(37);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(38);
        // DOWN moves to yes, which leaves for the main menu (state 17).
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(17);
        // Back in the world: the sound row toggles, exit asks, yes ends the game with the save written.
        Emulator.play();
        Emulator.waitState(35);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(37);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(3, cGame.menuState);
        int sound = cGame.optionValue;
        // Fire on the sound row (menuState 3) toggles the option without leaving the menu.
        Emulator.press(Emulator.FIRE);
        assertNotEquals(sound, cGame.optionValue);
        // The next row is exit. Yes ends the game, and the save's byte 93 must then hold the
        // toggled option.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(38);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the game to end", () -> cGame.state == -1, 5000);
        // Byte 93 is read only after state -1, since exit writes the save on the way out.
        assertEquals("saved on exit", cGame.optionValue, Emulator.savedRecord()[93]);
    }
}
