import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPETZ extends MIDlet {

    static GloftPETZ instance;
    static e game;
    static Display display;

    public GloftPETZ() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // startApp also runs on resume, so the game and its thread start only once; later calls
        // just reshow it.
        if (game == null) {
            game = new e();
            display.setCurrent(game);
            (new Thread(game)).start();
        } else {
            display.setCurrent(game);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (game != null) {
            e.c();
        }
        // Hand any pending platform request over to the device before exiting
        if (c.c_4 != null) {
            try {
                this.platformRequest(c.c_4);
                // Cleared only on success; an exception leaves it set.
                c.c_4 = null;
            } catch (Exception e) {
            }

        }
        super.notifyDestroyed();
    }
}
