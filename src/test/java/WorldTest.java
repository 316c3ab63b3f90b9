import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Play: the pet-care world, its pets, their stats and affinities. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.toMainMenu(1);
        Emulator.play();
        Emulator.waitState(35);
    }

    @Test
    public void a_aPetPlacedInTheWorldMovesAbout() {
        Actor pet = cGame.actors[0];
        assertTrue(pet.active);
        int x = pet.posX, y = pet.posY;
        Emulator.waitFor("the pet to move", () -> pet.posX != x || pet.posY != y, 20000);
    }

    @Test
    public void b_itsStatsChangeEachSecond() {
        Actor pet = cGame.actors[0];
        int[] before = pet.levels.clone();
        Emulator.sleep(2500);
        assertFalse(java.util.Arrays.equals(before, pet.levels));
    }

    @Test
    public void c_theCursorMovesWithTheArrows() {
        Actor cursor = cGame.actors[5];
        int x = cursor.posX;
        Emulator.hold(Emulator.RIGHT, 10);
        assertTrue(cursor.posX > x);
    }

    @Test
    public void d_statsAndAffinitiesSurviveASaveAndALoad() {
        GloftPETZ.display.setCurrent(new javax.microedition.lcdui.Form("call"));
        Emulator.waitFor("the pause", () -> cGame.paused, 5000);
        Actor.setRelation(4, 3, (byte) 42);
        Actor.setRelation(0, 1, (byte) -17);
        int[] stats = cGame.actors[0].levels.clone();
        cGame17.persistGame(true);
        Actor.setRelation(4, 3, (byte) 0);
        Actor.setRelation(0, 1, (byte) 0);
        cGame.actors[0].setLevel(0, 1);
        cGame17.persistGame(false);
        assertEquals(42, Actor.getRelation(4, 3));
        assertEquals(-17, Actor.getRelation(0, 1));
        assertEquals(stats[0], cGame.actors[0].levels[0]);
    }
}
