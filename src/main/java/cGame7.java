/**
 * Sets the shared script delay to 80, as runScript does when waiting.
 */
public class cGame7 {
	static final void setPauseDelay() {
		cGame.scriptDelay = 0x50;
	}
}
