import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Naming the adopted pet: story step 2 opens the name box (cGame14 box type 8) at the level start. */
public class NameTest {

    static final int CLEAR = -8;

    /** The in-game menu's row (1 main menu, 3 exit), answered yes. */
    private static void inGameMenuYes(int row) {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitState(37);
        for (int i = 0; i < row; i++)
            Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(38);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void theLevelStartAtStep2NamesTheAdoptedPetAndSavesTheName() {
        Emulator.toWorld();
        // A game saved at step 2, back in the world through the main menu.
        cGame.progress = cGame.savedStep = 2;
        inGameMenuYes(1);
        Emulator.waitState(17);
        Emulator.play();
        Emulator.waitFor("the name box", () -> cGame.boxType == 8 && cGame.phase == 0, 20000);
        assertEquals(0, cGame.currentScreen);
        // An empty name is refused: the box stays open.
        Emulator.press(CLEAR);
        Emulator.press(CLEAR);
        assertEquals(0, cGame.keyTable[0][0]);
        Emulator.press(Emulator.FIRE);
        assertEquals(8, cGame.boxType);
        // Multi-tap: 2 2 gives B, 6 6 6 gives O; OK.
        for (int key : new int[] {Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6})
            Emulator.press(key);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the box after the name", () -> cGame.boxType == 0 && cGame.phase == 0, 5000);
        assertEquals("BO", new String(cGame.keyTable[0]).trim());
        assertEquals("the story moved on", 3, cGame.savedStep);
        // Exit from the in-game menu writes the save.
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the box to close", () -> cGame.phase == -1, 5000);
        inGameMenuYes(3);
        Emulator.waitFor("the game to end", () -> cGame.state == -1, 5000);
        byte[] save = Emulator.savedRecord();
        assertEquals("BO", new String(save, 120, 5).trim());
        assertEquals(3, save[96]);
    }
}
