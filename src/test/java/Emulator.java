import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game as a phone starts it, in MicroEmulator's headless mode inside the test's JVM
 * (one JVM per test class), and drives it with the device's keys.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The links the game handed to the emulator's platformRequest. */
    static final Vector<String> platformRequests = new Vector<>();

    static void start() {
        System.setProperty("java.awt.headless", "true");
        Message.addListener((level, title, text, error) -> {
            String all = title + " " + text;
            int at = all.indexOf("following URL:");
            if (at >= 0)
                platformRequests.add(all.substring(at + 14).trim());
        });
        Headless.main(new String[] {"--appclassloader", "system", "--device", "device/device128x160.xml",
                "--rms", "memory", "GloftPETZ", "--propertiesjad", "target/GloftPETZ.jad"});
        waitFor("the game to start", () -> GloftPETZ.game != null, 5000);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + cGame.state + ")");
            sleep(2);
        }
    }

    static void waitState(int state) {
        waitFor("state " + state, () -> cGame.state == state, 20000);
    }

    /** Waits until the canvas has painted n more frames (the counter may be reset meanwhile). */
    static void frames(int n) {
        int[] seen = {0, cGame.frameCounter};
        waitFor(n + " frames", () -> {
            if (cGame.frameCounter != seen[1]) {
                seen[0]++;
                seen[1] = cGame.frameCounter;
            }
            return seen[0] >= n || cGame.state < 0;
        }, 10000);
    }

    /** A quick tap: the key goes down and up within one frame, as a player taps a phone's key. */
    static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        frames(5);
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        frames(n);
        display.keyReleased(keyCode);
        frames(2);
    }

    /** Boots to the main menu, answering the sound question with the given row (0 yes, 1 no). */
    static void toMainMenu(int soundRow) {
        waitState(13);
        if (soundRow == 0)
            press(UP);
        press(FIRE);
        waitState(15);
        press(Canvas.KEY_NUM5);
        waitState(17);
    }

    /** Boots, answers no to the sound question and plays into the world. */
    static void toWorld() {
        start();
        toMainMenu(1);
        play();
        waitState(35);
    }

    /** The game's save, record 1 of the record store "Petz", or null when there is none. */
    static byte[] savedRecord() {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("Petz", false);
            try {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            return null;
        }
    }

    /** Counts the screen's pixels of the given colour (0xRRGGBB) in a rectangle. */
    static int pixels(int rgb, int x, int y, int w, int h) {
        BufferedImage screen = screen();
        int n = 0;
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if ((screen.getRGB(i, j) & 0xffffff) == rgb)
                    n++;
        return n;
    }

    /** From the main menu: Play, through the level's loading, into the level. */
    static void play() {
        press(FIRE);
        loaded();
    }

    /** Waits out a level's loading screen, which then waits for a key. */
    static void loaded() {
        waitFor("the level to load", () -> cGame.state == 34 && cGame.stepCounter >= 16, 20000);
        press(FIRE);
    }

    /** The emulator's screen, 128x160: what the player sees. */
    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent()
                .getDisplayImage()).getImage();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Steps the cursor with the arrows towards a point (fixed point, <<8) until done. */
    static void cursorTo(IntSupplier x, IntSupplier y, BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            int dx = (x.getAsInt() - cGame.actors[5].posX) >> 8, dy = (y.getAsInt() - cGame.actors[5].posY) >> 8;
            hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), 1);
        }
        if (!done.getAsBoolean())
            throw new AssertionError("the cursor did not get there");
    }

    /**
     * In the world: the cursor onto a zone (209 the door, 210 travel) and fire, until the zone's box
     * opens. The zone is the cursor's target (its state 5); should a pet wander under it meanwhile,
     * fire opens the pet's menu instead, which key 0 closes for another try.
     */
    static void fireAtZone(int zone, BooleanSupplier opened) {
        int at = (zone - 200) * 5;
        for (int i = 0; !opened.getAsBoolean(); i++) {
            if (i == 5)
                throw new AssertionError("zone " + zone + " did not open its box");
            cursorTo(() -> (Actor.zoneRects[at] + 11) << 8, () -> (Actor.zoneRects[at + 1] + 11) << 8,
                    () -> cGame9.isInRegion(zone) && cGame.actors[5].stateId == 5);
            press(FIRE);
            if (cGame.inTargeting)
                press(Canvas.KEY_NUM0);
        }
    }

    /** In the world: through the door (zone 209) and a row of the go-out box. */
    static void goOut(int row) {
        fireAtZone(209, () -> cGame.inMenu);
        for (int i = 0; i < 4 && cGame.battleMenuIndex != row; i++)
            press(DOWN);
        press(FIRE);
        loaded();
    }
}
