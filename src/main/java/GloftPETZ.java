/*
 * Runs the MIDlet lifecycle: the first start creates the shared cGame, shows it and runs it on its
 * own thread, and destroy stops the game and hands any pending IGP exit URL to the device before
 * signalling destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPETZ extends MIDlet {

    static GloftPETZ instance;
    static cGame game;
    static Display display;

    public GloftPETZ() {
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // Later startApp calls, such as after a pause, only reshow the existing game, so no second
        // game thread is started.
        if (game == null) {
            game = new cGame();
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
            cGame.stopGame();
        }
        // Hand any pending platform request over to the device before exiting
        if (IGP.exitUrl != null) {
            try {
                this.platformRequest(IGP.exitUrl);
                IGP.exitUrl = null;
            } catch (Exception e) {
            }

        }
        super.notifyDestroyed();
    }
}
