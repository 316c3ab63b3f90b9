import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The contest (level 2), through the world's door from story step 82: two adopted pets race and climb. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContestTest {

    @BeforeClass
    public static void start() {
        Emulator.toWorld();
        // Far enough in the story for the contest (step 82), with a second pet adopted.
        cGame.progress = cGame.savedStep = 82;
        cGame.keyFlags[1][0] = 1;
    }

    /** Through the door into the contest; both pets picked, on to the race. */
    private static void toTheRace() {
        Emulator.goOut(2);
        Emulator.waitState(63);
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
    }

    @Test
    public void a_aWonContestPaysItsPrizeIntoGold() {
        // The opponent's moves are random: a lost contest pays nothing, and the player goes again.
        for (int tries = 1;; tries++) {
            int gold = cGame.gold;
            toTheRace();
            // The player taps fire at each hint in the race and all through the climb.
            for (long end = System.currentTimeMillis() + 180000; cGame.subState != 106;) {
                assertTrue("the contest to end", System.currentTimeMillis() < end);
                if (cGame.subState == 410)
                    Emulator.hold(Emulator.FIRE, 1);
                else if (cGame.subState == 134 || cGame.popupImage == cGame32.getResource(175))
                    Emulator.press(Emulator.FIRE);
                else
                    Emulator.frames(1);
            }
            Emulator.press(Emulator.FIRE);
            Emulator.waitFor("the result", () -> cGame.subState == 110, 5000);
            boolean won = cGame.playerTotal <= cGame.targetTotal;
            Emulator.press(Emulator.FIRE);
            Emulator.loaded();
            Emulator.waitState(35);
            if (won) {
                Emulator.waitFor("the $50 prize to count up", () -> cGame.gold == gold + (50 << 8), 5000);
                return;
            }
            Emulator.frames(20);
            assertEquals("no prize for a lost contest", gold, cGame.gold);
            assertTrue("a contest won in three", tries < 3);
        }
    }

    @Test
    public void b_theMenuOpensInTheRaceAndQuitsToTheWorld() {
        // After a whole contest, the next one's race runs again.
        toTheRace();
        int x = cGame.fighterData[0][7];
        Emulator.waitFor("the runner to move", () -> cGame.fighterData[0][7] > x, 10000);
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

    @Test
    public void c_theWorldAtStep82KeepsRunning() {
        // The level pointer of step 82 shows the way to the door; the frame goes on past it.
        assertEquals(9, cGame.actionKind);
        Emulator.frames(5);
        assertTrue("the HUD", Emulator.pixels(0xffa53b, 0, 0, 128, 18) > 0);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(37);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(35);
    }
}
