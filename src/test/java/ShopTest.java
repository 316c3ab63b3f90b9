import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The shop (level 3), through the world's door: buying takes the cost and marks the item; leaving goes back to the world. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {

    @BeforeClass
    public static void start() {
        Emulator.toWorld();
        // Through the world's door: the go-out box's row 1 is the shop.
        Emulator.goOut(1);
        Emulator.waitState(54);
        Emulator.frames(5);
        Emulator.press(Emulator.FIRE);
    }

    @Test
    public void a0_anItemThePlayerCannotAffordShowsNoBuyLabel() {
        // A save with one of the five first items used, so both items of tab 1 are on sale.
        cGame.saveHeader[0] = 4;
        cGame.gold = 35 << 8;
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertNotNull("tab 1's first item costs 30", cGame.bottomLabel);
        Emulator.press(Emulator.DOWN);
        assertNull("its second costs 40", cGame.bottomLabel);
        Emulator.press(Emulator.RIGHT_SOFT);
        cGame.gold = 25 << 8;
        Emulator.press(Emulator.FIRE);
        assertNull("opened on the first item", cGame.bottomLabel);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.UP);
        cGame.saveHeader[0] = 5;
        cGame.gold = 50 << 8;
    }

    @Test
    public void a_buyingAnItemTakesItsCostAndMarksItBought() {
        assertEquals("the starting $50", 50 << 8, cGame.gold);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the box to open", () -> cGame.phase == 0, 5000);
        assertEquals("asks first, no by default", 1, cGame.pendingUpdate);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the money to count down", () -> cGame.gold == (50 - cGame.costs[1][1]) << 8, 5000);
        assertEquals(3, cGame.saveHeader[1]);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(5);
        assertEquals("bought once only", (50 - cGame.costs[1][1]) << 8, cGame.gold);
    }

    @Test
    public void b_leavingAsksAndGoesBackToTheWorld() {
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the box to open", () -> cGame.phase == 0, 5000);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        Emulator.loaded();
        Emulator.waitState(35);
        assertEquals(0, cGame.mode);
    }

    @Test
    public void c_theBoughtFoodIsServedInTheWorld() {
        // Far enough in the story for the food.
        cGame.progress = cGame.savedStep = 50;
        // The food object's menu: row 1 serves the bought item (action 7).
        Actor food = cGame.actors[6];
        Emulator.cursorTo(() -> food.posX, () -> food.posY, () -> cGame.actors[5].stateId == 5 && cGame9.isSelectable(food, 0));
        Emulator.press(Emulator.FIRE);
        assertSame(food, cGame.selectedActor);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("the item served", () -> food.stateId == 0 && cGame.busy, 5000);
        assertEquals("one used", 2, cGame.saveHeader[1]);
        assertEquals("its message marked shown", 3, cGame.unlockFlags[5]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(35);
    }
}
