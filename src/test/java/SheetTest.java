/*
 * Draws onto off-screen images cleared to black, then reads pixels back, so any non-zero colour
 * means something was painted there. The emulator first reaches the main menu, so the packs behind
 * cGame.sheets and cGame.font are loaded. The font test sets arguments with setSprite and
 * drawNumber, then lays out "{ }", where the braces take the place of those arguments.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sheets from the packs draw their frames and animations; the font lays out text with arguments. */
public class SheetTest {

    @BeforeClass
    public static void start() {
        Emulator.start();
        Emulator.toMainMenu(1);
    }

    private static int colour(Image image, int x, int y) {
        int[] rgb = new int[1];
        // The mask drops the alpha byte so the value compares with 0xRRGGBB colours.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The x of the last non-black pixel on row y, or -1. */
    private static int rightEdge(Image image, int y) {
        // Scanning from the right makes the first non-black pixel found the rightmost one.
        for (int x = image.getWidth() - 1; x >= 0; x--)
            if (colour(image, x, y) != 0)
                return x;
        return -1;
    }

    @Test
    public void aSheetFromAPackDrawsItsFramesAndAnimations() {
        Image image = Image.createImage(128, 64);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 64);
        SpriteSheet title = cGame28.loadAnimation("/7", 0);
        // Anchored at x 64, frame 0 should cover the point (64, 10).
        title.drawFrame(g, 0, 64, 0, 0, 0, 0);
        assertNotEquals("frame 0 drawn", 0, colour(image, 64, 10));

        // Sheet 8's animation 3 at (10, 50) must light its origin while the pixel 20 to the right
        // stays black.
        Sprite sprite = new Sprite(cGame.sheets[8], 10, 50);
        sprite.setAnimation(3);
        sprite.paint(g);
        assertNotEquals("animation 3 drawn", 0, colour(image, 10, 50));
        assertEquals("nothing beyond the frame", 0, colour(image, 30, 50));
    }

    @Test
    public void theFontLaysOutAndDrawsByteTextWithItsArguments() {
        SpriteSheet font = cGame.font;
        SpriteSheet.setSprite("AB".getBytes(), 0);
        SpriteSheet.drawNumber(407, 0);
        int withArguments = font.measureBytes("{ }".getBytes());
        // With the arguments in place, "{ }" measures exactly as wide as the literal "AB 407" and
        // wider than "AB" alone.
        assertEquals(font.measureBytes("AB 407".getBytes()), withArguments);
        assertTrue(withArguments > font.measureBytes("AB".getBytes()));

        Image image = Image.createImage(128, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 20);
        font.colorIndex = 1;
        font.drawText(g, "{ }".getBytes(), 0, 5, 20);
        SpriteSheet.flush();
        int drawn = rightEdge(image, 8);
        // The last lit pixel on row 8 must lie in the 5 pixels before the measured width. For
        // example, a width of 40 accepts 35 to 39, allowing for blank columns at a glyph's end.
        assertTrue("drawn as wide as laid out", drawn > withArguments - 6 && drawn < withArguments);
    }
}
