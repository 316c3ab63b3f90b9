/*
 * Builds a known save, then opens the options screen (state 25) and answers the delete question
 * both ways, reading the record store through Emulator.savedRecord. The tests share one emulator
 * and run in name order. a_ must run before b_, since b_ erases the save that a_ reads.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Options, delete save: asks first; yes deletes the store and starts over from defaults. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeleteSaveTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.toMainMenu(0);
        // Money is fixed point (<<8), so this is 100, which differs from the fresh game's 50 that
        // b_ expects after the reset.
        cGame.gold = 100 << 8;
        cGame.keyTable[0][0] = 'A';
        // Saved now so both tests start from a record holding the 'A' and the sound-on value that
        // toMainMenu(0) chose.
        cGame17.persistGame(true);
        // Two rows down the main menu is options, which opens as state 25.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(25);
    }

    private static void askToDelete() {
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // State 21 is the delete question.
        Emulator.waitState(21);
    }

    @Test
    public void a_noKeepsTheSave() {
        askToDelete();
        // Fire with the cursor where the question opened answers no and returns to options.
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(25);
        assertEquals('A', Emulator.savedRecord()[120]);
        assertEquals(2, Emulator.savedRecord()[93]);
    }

    @Test
    public void b_yesDeletesTheSaveAndShowsTheMessage() {
        askToDelete();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        // By state 46 both the stored record and the in-memory money are already back to their
        // defaults.
        Emulator.waitState(46);
        byte[] record = Emulator.savedRecord();
        assertEquals("names cleared", 0, record[120]);
        assertEquals("sound back to off", 0, record[93]);
        assertEquals("money back to the start", 50 << 8, cGame.gold);
        // Waits for the message to give way to options.
        Emulator.waitState(25);
    }
}
