/*
 * Counts MicroEmulator's live media players, read from MIDletBridge's private static list, to see
 * which clips reach the phone. Sound is answered no at boot. It is then turned on in options, and
 * the count is followed back to the main menu.
 */
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game's clips reach the phone's media players (live ones are listed) only while sound is on. */
public class SoundTest {

    @SuppressWarnings("unchecked")
    private static int players() throws Exception {
        java.lang.reflect.Field field = MIDletBridge.class.getDeclaredField("players");
        field.setAccessible(true);
        // The field is static, so get(null) reads it without an instance.
        return ((List<Object>) field.get(null)).size();
    }

    @Test
    public void clipsPlayOnlyWithSoundOn() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(1);
        assertEquals("silent title and menu with sound off", 0, players());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.waitState(25);
        Emulator.press(Emulator.RIGHT);
        // Turning sound on starts exactly one player, for the option's own sound.
        assertEquals("the option sound plays", 1, players());
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitState(17);
        // Still one player: the option sound's player is gone once the title music (clip 6)
        // starts.
        assertEquals("the title music replaces it", 1, players());
        assertEquals(6, cGame.currentClipId);
    }
}
