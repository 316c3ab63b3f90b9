import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Caring for a pet in the world: its action menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareTest {

    @BeforeClass
    public static void start() {
        Emulator.toWorld();
        // Far enough in the story for every row of the pet's menu.
        cGame.progress = cGame.savedStep = 50;
    }

    /** Points at the pet (it wanders) and opens its menu on the given row. */
    private static void petMenuRow(Actor pet, int row) {
        Emulator.cursorTo(() -> pet.posX, () -> pet.posY, () -> cGame.actors[5].stateId == 5
                && cGame9.isSelectable(pet, 0) && !cGame9.isSelectable(cGame.actors[6], 0));
        Emulator.press(Emulator.FIRE);
        assertTrue("the pet's menu", cGame.inTargeting && cGame.selectedActor == pet);
        for (int i = 0; i < row; i++)
            Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse("the menu closes", cGame.inTargeting);
    }

    @Test
    public void a_careRaisesAStatCarryingPlacesAndTheStatusScreenCloses() {
        Actor pet = cGame.actors[0];
        int stat = pet.levels[0];
        petMenuRow(pet, 0);
        Emulator.waitFor("the stat to rise", () -> pet.levels[0] > stat + 500, 5000);
        Emulator.press(Emulator.FIRE);
        assertFalse(pet.hidden);

        petMenuRow(pet, 1);
        int x = pet.posX;
        Emulator.hold((x >> 8) < 110 ? Emulator.RIGHT : Emulator.LEFT, 10);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the pet placed", () -> cGame.selectedActor == null && cGame.stageId == 0, 5000);
        assertNotEquals(x, pet.posX);

        petMenuRow(pet, 2);
        Emulator.waitState(39);
        assertSame(pet, cGame.battle);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(35);
    }
}
