/*
 * Draws the screens of the mode that cGame23 steps through. Most screens paint into
 * cGame.offscreen only while cGame.redrawNeeded is set, then clear the flag and load a string
 * pair, and draw cGame.bufferImage on every frame. The picker and round screens add sprites on top
 * each frame. Because drawProgressDots and cGame15.drawPanel paint through the shared
 * cGame.graphics field, the helpers that call them swap that field to their target and put it
 * back.
 */
import javax.microedition.lcdui.Graphics;

//////////////////////////////////////////////////////////////////////////////////
//
//	cGame24
//
//////////////////////////////////////////////////////////////////////////////////

public class cGame24
{
	/**
	 * State 104 passes option 0, which loads string 38 with 39; state 134 passes 1, which leaves
	 * the first string at -1.
	 */
	static final void renderMenuFrame(int option)
	{
		if (cGame.redrawNeeded) {
			cGame25.drawSelectionMenu(cGame.offscreen, option);
			cGame.redrawNeeded = false;
			cGame30.loadStringPair(option == 0 ? 38 : -1, 39);
		}
		cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 0);
	}

	static final void renderFrame()
	{
		if (cGame.redrawNeeded) {
			cGame25.drawStatusScreen(cGame.offscreen);
			cGame.redrawNeeded = false;
			cGame30.loadStringPair(-1, 39);
		}
		cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 0);
	}

	/**
	 * Builds three sprites from slotInfo rows 0 to 2, so slotInfo needs three rows here; a row
	 * still at -1 gets randomRange(0, 9). The presenter animation and text follow the same
	 * playerTotal <= targetTotal test as state 109. Both timers are zeroed, so renderRound starts
	 * on sprite 0 and makes its first switch 2000 later.
	 */
	static final void setupRound()
	{
		cGame.sprites = new Sprite[3];
		for (int index = 0; index < cGame.sprites.length; index++) {
			if (cGame.slotInfo[index][2] == -1) {
				cGame.slotInfo[index][2] = cGame31.randomRange(0, 9);
			}
			cGame.sprites[index] = new Sprite(cGame.sheets[cGame.fighterInfo[cGame.slotInfo[index][2]][0]], 0, 0);
			cGame.sprites[index].setAnimation(9);
			// positions are in 8-bit fixed point
			cGame.sprites[index].x = 90 + 30 * index << 8;
			cGame.sprites[index].y = 46080;
		}
		cGame.highlightIndex = 0;
		if (cGame.playerTotal <= cGame.targetTotal) {
			cGame.presenterSprite.setAnimation(12);
			cGame.resultText = cGame32.getResource(23);
		} else {
			cGame.presenterSprite.setAnimation(14);
			cGame.resultText = cGame32.getResource(22);
		}
		cGame.elapsedTime = 0;
		cGame.highlightTime = 0;
	}

	/**
	 * Each frame paints and advances all three sprites, and every 2000 of elapsedTime picks a new
	 * highlightIndex. For example, with highlightTime 2000, an elapsedTime of 4016 triggers a pick
	 * and sets highlightTime to 4016. The presenter is then placed against that sprite with halved
	 * X offsets, and from 2000 on a text line is drawn at 64, 170.
	 */
	static final void renderRound()
	{
		for (int index = 0; index < cGame.sprites.length; index++) {
			cGame.sprites[index].paint(cGame.graphics);
			cGame.sprites[index].advance();
		}
		if (cGame.elapsedTime >= cGame.highlightTime + 2000) {
			cGame.highlightIndex = cGame31.randomRange(0, 3);
			cGame.highlightTime = cGame.elapsedTime;
		}
		placeSprite(cGame.presenterSprite, cGame.highlightIndex, cGame.sprites[cGame.highlightIndex].x, cGame.sprites[cGame.highlightIndex].y, true, true);
		cGame.presenterSprite.paint(cGame.graphics);
		cGame.presenterSprite.advance();
		if (cGame.elapsedTime >= 2000) {
			cGame.font.colorIndex = 1;
			cGame.font.drawText(cGame.graphics, cGame32.getResource(175), 64, 170, 3);
		}
	}

	static final void renderAwardScreen()
	{
		if (cGame.redrawNeeded) {
			drawInfoScreen(cGame.offscreen);
			cGame.redrawNeeded = false;
			cGame30.loadStringPair(38, 39);
		}
		cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 0);
	}

	/**
	 * Places sprite relative to a base point in 8-bit fixed point, using a per-index offset;
	 * indexes outside 0 to 4 get no offset. half halves only X, with integer division, and Y
	 * always moves up. Example: index 0, half, facing right gives x = baseX + (10 << 8) = baseX +
	 * 2560 and y = baseY - (29 << 8) = baseY - 7424.
	 */
	static final void placeSprite(Sprite sprite, int index, int baseX, int baseY, boolean facingRight, boolean half)
	{
		int offsetX = 0;
		int offsetY = 0;
		switch (index) {
			case 0:
				offsetX = 21;
				offsetY = 29;
				break;
			case 1:
				offsetX = 18;
				offsetY = 22;
				break;
			case 2:
				offsetX = 22;
				offsetY = 25;
				break;
			case 3:
				offsetX = 15;
				offsetY = 12;
				break;
			case 4:
				offsetX = 17;
				offsetY = 37;
				break;
			default:
				break;
		}
		if (half) {
			offsetX /= 2;
		}
		sprite.x = baseX;
		sprite.y = baseY;
		if (facingRight) {
			sprite.x += offsetX << 8;
		} else {
			sprite.x -= offsetX << 8;
		}
		sprite.y -= offsetY << 8;
	}

	/**
	 * Serves states 101 and 108. Only 101 reloads strings 38 and 39 every frame, so 108 keeps the
	 * pair handleInput set on entering it.
	 */
	static final void renderSelectScreen()
	{
		if (cGame.redrawNeeded) {
			drawSummary(cGame.offscreen);
			cGame.redrawNeeded = false;
		}
		cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 0);
		if (cGame.subState == 101) {
			cGame30.loadStringPair(38, 39);
		}
	}

	static final void renderMainScreen()
	{
		if (cGame.redrawNeeded) {
			drawSummary(cGame.offscreen);
			cGame.redrawNeeded = false;
			cGame30.loadStringPair(-1, 39);
		}
		cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 0);
	}

	/**
	 * slot is cGame.currentSlot. On redraw, the cursor goes to (35 + 45 * slot + 8) << 8, the
	 * center of that slot's card in drawRankings' bottom strip; for example, slot 1 gives 88 << 8
	 * = 22528. The y value 31744 is 124 << 8, which is card row 116 plus 8.
	 */
	static final void renderSlotPicker(int slot)
	{
		if (cGame.redrawNeeded) {
			drawRankings(cGame.offscreen, slot);
			cGame.redrawNeeded = false;
			cGame30.loadStringPair(38, 39);
			cGame.cursorSprite.setAnimation(0);
			cGame.cursorSprite.x = 35 + slot * 45 + 8 << 8;
			cGame.cursorSprite.y = 31744;
		}
		cGame.graphics.drawImage(cGame.bufferImage, 0, 0, 0);
		if (cGame.subState != 103) {
			// blinking selection frame
			if ((cGame.frameCounter >> 1 & 1) == 0) {
				// Matches drawRankings' rows at 37 and 65; for example, listTop 3 with cursor 4
				// gives 65.
				int rowY = 37 + (cGame.cursorIndex - cGame.listTop) * 28;
				cGame.graphics.setColor(15775744);
				cGame.graphics.drawRect(14, rowY, 16, 16);
				cGame.graphics.drawRect(13, rowY - 1, 18, 18);
				cGame.sheets[17].drawFrame(cGame.graphics, 20, 64, 27, 0, 0, 0);
				cGame.sheets[17].drawFrame(cGame.graphics, 21, 64, 97, 0, 0, 0);
			}
			cGame.cursorSprite.paint(cGame.graphics);
			cGame.cursorSprite.advance();
		}
	}

	static final void drawTitleBar(String title)
	{
		cGame.graphics.setColor(6864960);
		cGame.graphics.fillRect(0, 0, 128, 10);
		cGame.graphics.setColor(0);
		cGame.graphics.fillRect(0, 10, 128, 1);
		cGame.graphics.setColor(16777215);
		cGame.graphics.fillRect(0, 9, 128, 1);
		cGame.font.colorIndex = 1;
		cGame.font.drawLabel(cGame.graphics, title, 5, 0, 0);
	}

	/**
	 * Maps both values onto the 108-pixel track starting at x 10, clamped at progressMax. For
	 * example, with progressMax 200, current 50 gives 10 + 50 * 108 / 200 = 37. progressMax must
	 * be nonzero, or the division throws ArithmeticException.
	 */
	static final void drawProgressBar(int current, int total)
	{
		cGame.graphics.setColor(8897847);
		cGame.graphics.fillRect(0, 120, 128, 20);
		cGame.graphics.setColor(0);
		cGame.graphics.fillRect(0, 120, 128, 1);
		cGame.graphics.setColor(16777215);
		cGame.graphics.fillRect(0, 121, 128, 1);
		cGame.graphics.setColor(16285880);
		cGame.graphics.fillRect(10, 128, 108, 2);
		cGame.graphics.setColor(0);
		cGame.graphics.drawRect(10, 128, 108, 2);
		int totalX = 10 + Math.min(total, cGame.progressMax) * 108 / cGame.progressMax;
		cGame.sheets[17].drawFrame(cGame.graphics, 26, totalX, 128, 0, 0, 0);
		int currentX = 10 + Math.min(current, cGame.progressMax) * 108 / cGame.progressMax;
		cGame.sheets[17].drawFrame(cGame.graphics, 25, currentX, 128, 0, 0, 0);
	}

	/**
	 * Formats a millisecond count as MM:SS:HH, first adding both slots' column 4 times when adjust
	 * is not negative. Example: 83456 gives 1 minute, 23 seconds and (83456 - 23000 - 60000) / 10
	 * = 45 hundredths, so 01:23:45. More than 99 minutes shows 99:59:99.
	 */
	static final String formatTime(int time, int adjust)
	{
		if (adjust >= 0) {
			time = time + cGame.slotInfo[0][4] + cGame.slotInfo[1][4];
		}
		int minutes = time / 1000 / 60;
		int seconds = time / 1000 - minutes * 60;
		int hundredths = (time - seconds * 1000 - minutes * 60 * 1000) / 10;
		if (minutes > 99) {
			minutes = 99;
			seconds = 59;
			hundredths = 99;
		}
		String minuteText;
		if (minutes < 10) {
			minuteText = new StringBuffer().append("0").append(minutes).toString();
		} else {
			minuteText = new StringBuffer().append("").append(minutes).toString();
		}
		String minuteColon = new StringBuffer().append(minuteText).append(":").toString();
		String minuteSecond;
		if (seconds < 10) {
			minuteSecond = new StringBuffer().append(minuteColon).append("0").append(seconds).toString();
		} else {
			minuteSecond = new StringBuffer().append(minuteColon).append("").append(seconds).toString();
		}
		String secondColon = new StringBuffer().append(minuteSecond).append(":").toString();
		String result;
		if (hundredths < 10) {
			result = new StringBuffer().append(secondColon).append("0").append(hundredths).toString();
		} else {
			result = new StringBuffer().append(secondColon).append("").append(hundredths).toString();
		}
		return result;
	}

	/**
	 * Draws a 40 by 4 bar. value is a percentage turned into an inset from each end, and fill is a
	 * width in pixels from the left. Example: value 25 gives inset 10, so the middle band and its
	 * outline start at x + 10 with width 20.
	 */
	static final void drawMeter(int x, int y, int fill, int value)
	{
		int inset = value * 40 / 100;
		cGame.graphics.setColor(9447440);
		cGame.graphics.fillRect(x, y, 40, 4);
		if (inset > 0) {
			cGame.graphics.setColor(1638144);
			cGame.graphics.fillRect(x + inset, y, 40 - (inset << 1), 4);
		}
		cGame.graphics.setColor(4245752);
		cGame.graphics.fillRect(x, y, fill, 4);
		cGame.graphics.setColor(16777215);
		cGame.graphics.drawRect(x, y, 40, 4);
		cGame.graphics.drawRect(x + inset, y, 40 - (inset << 1), 4);
	}

	static void clearSession()
	{
		cGame.resultText = null;
		cGame11.resetGameState();
	}

	/**
	 * Picks the text by state, with type taken from slot 0's column 1. On 110, a result of 2 gives
	 * 167 + 2 * type and any other result 168 + 2 * type; other states give 164 + type. For type 1
	 * these are 169, 170 and 165.
	 */
	static final void drawSummary(Graphics graphics)
	{
		int index;
		if (cGame.subState == 110) {
			if (cGame.difficultyResults[cGame.difficulty] == 2) {
				index = 167 + (cGame.slotInfo[0][1] << 1);
			} else {
				index = 168 + (cGame.slotInfo[0][1] << 1);
			}
		} else {
			index = 164 + cGame.slotInfo[0][1];
		}
		drawResultScreen(graphics, 157);
		fillArea(graphics, 5, 22, 118, 112);
		cGame.font.drawLabel(graphics, cGame32.getResource(index), 10, 27, 20, 108, 0, -1);
		cGame.sheets[17].drawFrame(graphics, 22, 123, 134, 0, 0, 0);
	}

	static final void drawInfoScreen(Graphics graphics)
	{
		drawResultScreen(graphics, 188 + cGame.slotInfo[0][1]);
		fillArea(graphics, 5, 22, 118, 112);
		cGame.font.colorIndex = 2;
		cGame.font.drawLabel(graphics, cGame32.getResource(187), 64, 30, 17, 108, 0, -1);
	}

	/**
	 * index is the current slot. State 102 titles the screen with string 158 and, on a second
	 * line, the slot's label 162 + index; other states use 159. The list shows at most two rows
	 * from listTop, never past row 4. The bottom strip shows one card per slotInfo row, at x 35,
	 * 80 and onward, each with its label.
	 */
	static final void drawRankings(Graphics graphics, int index)
	{
		drawResultScreen(graphics, -1);
		drawPanel(graphics, 1, 22);
		cGame.font.colorIndex = 2;
		if (cGame.subState == 102) {
			String title = new String(cGame32.getResource(158));
			String text = new StringBuffer().append(title).append("\n").append(new String(cGame32.getResource(162 + index))).toString();
			cGame.font.drawLabel(graphics, text.getBytes(), 64, 11, 3, 128, 0, -1);
		} else {
			cGame.font.drawText(graphics, cGame32.getResource(159), 64, 11, 3);
		}
		fillArea(graphics, 5, 27, 118, 70);
		int row = cGame.listTop;
		int rowY = 37;
		for (; row < 5 && row < cGame.listTop + 2; row++) {
			drawCharacterCard(graphics, 14, rowY, row, true, true);
			rowY += 28;
		}
		graphics.setColor(16777215);
		graphics.fillRect(0, 103, 128, 34);
		graphics.setColor(0);
		graphics.fillRect(0, 104, 128, 32);
		graphics.setColor(6864960);
		graphics.fillRect(0, 105, 128, 30);
		int slotX = 35;
		cGame.font.colorIndex = 1;
		for (int slot = 0; slot < cGame.slotInfo.length; slot++) {
			drawCharacterCard(graphics, slotX, 116, cGame.slotInfo[slot][2], false, false);
			cGame.font.drawText(graphics, cGame32.getResource(162 + slot), slotX + 8, 106, 17);
			slotX += 45;
		}
	}

	static final void drawResultScreen(Graphics graphics, int index)
	{
		cGame.sheets[20].drawFrame(graphics, 1, 0, 0, 0, 0, 0);
		drawPanel(graphics, 3, 15);
		if (index >= 0) {
			cGame.font.colorIndex = 2;
			cGame.font.drawText(graphics, cGame32.getResource(index), 64, 9, 3);
		}
	}

	/**
	 * Three nested fills, each one pixel further in at top and bottom, leave one-pixel black and
	 * white edges; with y 3 and height 15 the inner fill covers rows 5 to 15.
	 */
	static final void drawPanel(Graphics graphics, int y, int height)
	{
		graphics.setColor(0);
		graphics.fillRect(0, y, 128, height);
		graphics.setColor(16777215);
		graphics.fillRect(0, y + 1, 128, height - 2);
		graphics.setColor(10545280);
		graphics.fillRect(0, y + 2, 128, height - 4);
	}

	static final void drawCharacterCard(Graphics graphics, int x, int y, int id, boolean showName, boolean showStats)
	{
		graphics.setColor(10545280);
		graphics.fillRect(x, y, 16, 16);
		// x and y move from the tile's top-left corner to its center for what follows. The -1 test
		// below comes first, so keyFlags is never indexed with -1.
		x = x + 8;
		y = y + 8;
		// locked or empty slots show a question mark
		if (id == -1 || cGame.keyFlags[id][0] == 0 || !cGame25.canSelectOption(id)) {
			cGame.font.colorIndex = 2;
			cGame.font.drawChar(graphics, '?', x - 1, y - 1, 3);
			return;
		}
		cGame.sheets[8].drawFrame(graphics, id, x, y, 0, 0, 0);
		if (showName) {
			cGame.font.colorIndex = 0;
			cGame.font.drawText(graphics, cGame.keyTable[id], x, y + 8, 17);
		}
		if (showStats) {
			cGame.font.colorIndex = 0;
			// Stat labels and dots use fixed x 34 and 77 whatever x is; only y follows the card.
			cGame.font.drawText(graphics, cGame32.getResource(195), 34, y - 7, 0);
			cGame.font.drawText(graphics, cGame32.getResource(194), 34, y + 1, 0);
			Graphics previous = cGame.graphics;
			// drawProgressDots paints to cGame.graphics, so that field is pointed at the
			// target and restored afterwards. fillArea does the same.
			cGame.graphics = graphics;
			cGame30.drawProgressDots(cGame.fighterInfo[id][5], 10, 77, y - 7, 0, 65280);
			cGame30.drawProgressDots(cGame.fighterInfo[id][2], 10, 77, y + 1, 0, 65280);
			cGame.graphics = previous;
		}
	}

	static final void fillArea(Graphics graphics, int x, int y, int width, int height)
	{
		Graphics previous = cGame.graphics;
		cGame.graphics = graphics;
		cGame15.drawPanel(x, y, width, height, 16777215);
		cGame.graphics = previous;
	}
}
