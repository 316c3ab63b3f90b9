import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The "more games" screen. It offers the one link that the MIDlet's properties name (IGP-URL); the
 * main menu shows the item only when there is one. Select hands the link to exitUrl, which ends the
 * game so that destroyApp can request it; back returns to the menu.
 */
final class IGP
{

    static String exitUrl;
    static boolean touchEnabled;
    private static String link;
    private static String title;

    static void init()
    {
        link = GloftPETZ.instance.getAppProperty("IGP-URL");
        touchEnabled = link != null && link.length() > 0;
    }

    static void setTitle(String text)
    {
        title = text;
    }

    static void paintScreen(Graphics g)
    {
        g.setClip(0, 0, 128, 140);
        g.setColor(0);
        g.fillRect(0, 0, 128, 140);
        g.setColor(0xffffff);
        g.setFont(Font.getFont(0, 1, 8));
        if(title != null)
            g.drawString(title, 64, 20, 17);
        g.setColor(0xffcc00);
        g.drawString(link, 64, 70, 17);
    }

    /** Codes: 21 up, 32 down, 23 left, 24 right, 25 select, 26 back. True when the screen is done. */
    static boolean isKeyPressed(int code)
    {
        if(code == 25)
            exitUrl = link;
        return code == 25 || code == 26;
    }
}
