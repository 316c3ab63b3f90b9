import static org.junit.Assert.*;

import org.junit.Test;

/** "More games": select hands the JAD's link to the phone, which ends the game. */
public class IgpTest {

    @Test
    public void selectEndsTheGameAndRequestsTheLink() {
        Emulator.start();
        Emulator.toMainMenu(1);
        assertTrue("the menu offers the item", IGP.touchEnabled);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(23);
        Emulator.press(Emulator.FIRE);
        String link = GloftPETZ.instance.getAppProperty("IGP-URL");
        Emulator.waitFor("the link request", () -> Emulator.platformRequests.contains(link), 5000);
        assertEquals(-1, cGame.state);
        assertNull("handed over", IGP.exitUrl);
    }
}
