import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The contest (level 2): two adopted pets are picked and race; quitting goes back to the world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContestTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.toMainMenu(1);
        // The saved level is the contest: Play resumes it.
        cGame.savedLevel = 2;
        Emulator.play();
        Emulator.waitState(63);
        // Far enough in the story, with three pets adopted.
        cGame.progress = cGame.savedStep = 60;
        for (int i = 0; i < 3; i++)
            cGame.keyFlags[i][0] = 1;
    }

    @Test
    public void a_twoPickedPetsRace() {
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the picker", () -> cGame.subState == 102, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("both picks", () -> cGame.subState == 103, 5000);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the rules", () -> cGame.subState == 104, 5000);
        assertNotEquals(cGame.slotInfo[0][2], cGame.slotInfo[1][2]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the race", () -> cGame.subState >= 300 && cGame.fighterData != null, 5000);
        int x = cGame.fighterData[0][7];
        Emulator.waitFor("the runner to move", () -> cGame.fighterData[0][7] > x, 10000);
    }

    @Test
    public void b_quittingFromTheMenuGoesBackToTheWorld() {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(42);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(43);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.loaded();
        Emulator.waitState(35);
        assertEquals(0, cGame.mode);
    }
}
