// using cGame class as a namespace
public class cGame15 {

	//--------------
	// code & menus
	//--------------
	static final void drawPanel( int x, int y, int width, int height, int color ) {
		// The outer rectangle is drawn one pixel outside the fill in one colour, and the inner one
		// on the fill's edge in another.
		cGame.graphics.setColor( color );
		cGame.graphics.fillRect( x, y, width, height );
		cGame.graphics.setColor( 3158088 );
		cGame.graphics.drawRect( x - 1, y - 1, width + 2, height + 2 );
		cGame.graphics.setColor( 10526912 );
		cGame.graphics.drawRect( x, y, width, height );
	} 

	/**
	 * A screen message is loaded only while no stage message is busy; up selects timer 1,
	 * otherwise -1.
	 */
	static final void openScreen( int _resId, boolean up ) {
		if ( !cGame.busy
		&& !cGame.busy
		) {
			cGame.redrawPending = true;
			cGame16.resetPendingMode();
			loadMessage( 7, _resId, up ? 1 : -1 );
		}
		return;
	}

	static final void loadMessage( int _type, int str, int timer ) {

		// rtn if any dialog active or not done drawing it
		if ( cGame.delay <= 0
		&& !cGame.drawn
		) {
			cGame.phase = -1;
			cGame.boxType = _type;
			cGame.msgId = str;
			cGame.timer = timer;
			cGame.redrawPending = true;

			// cache the string
			if ( str >= 0 ) {
				cGame.currentText = cGame32.getResource( str );
			} else if ( str == -1 ) {
				if ( timer != -1 ) {
					cGame.currentText = cGame.keyTable[ timer ];
				} else {
					cGame.currentText = cGame32.getResource( 208 );
				}
			}
			cGame.boxWidth = cGame.font.measureBytes( cGame.currentText ) + 20;
			if ( cGame.boxType == 5 ) {
					// The actor's coordinates are shifted right by 8 to get pixel positions; only
					// type 5 also starts a 16-frame delay.
					cGame.boxX = cGame.actors[5].components[0].x >> 8;
					cGame.textOffset = cGame.actors[5].components[0].y >> 8;
					cGame.delay = 16;
			} else {
				cGame.boxX = cGame.actors[5].components[0].x >> 8;
				cGame.textOffset = cGame.actors[5].components[0].y >> 8;
			}
		}
	} // end method

}
