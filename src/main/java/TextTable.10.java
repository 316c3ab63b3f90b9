/*
 * Keeps the game's shared interface state in static fields and draws the heads-up parts onto the
 * shared Graphics. These parts are a framed speech bubble anchored to actors[11], a view marker
 * with an edge arrow for off-screen targets, fixed-size buttons and a swinging gauge. setView
 * picks a view kind and stores its target point in currentLevel and faceCount. scrollView
 * recomputes that point each frame and passes it to drawOverlay, which paints the marker and then
 * calls drawCursorTile. setMessage and queueMessage fill messageText and messageWidth, which
 * drawMessageBubble later consumes and clears. Everything is static, so graphics, font, sprites,
 * actors and the marker sprites must be assigned before any draw method runs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class TextTable extends GameCanvas implements Runnable
{
    static boolean dirty;
    public static int currentSlot               = 0;
    public static int selectedIndex             = -1;
    /**
     * Seven slots of 14 bytes each. isNameTaken treats byte 0 of a slot as its in-use flag and
     * reads the slot's name from byte 2 onward.
     */
    static byte[] slotFlags                     = new byte[98];
    /**
     * Compared byte for byte against the name bytes of each slot. A 0 byte ends the name early.
     */
    static byte[] enteredName                   = new byte[5];
    static byte[] inputBuffer;
    static byte[] scratchBytes                  = new byte[24];
    static boolean needsRedraw;
    static int spacingValue;
    static int lineHeight;
    static int lineSpacing;
    static boolean followCamera;
    static long startTime;
    static Sprite activeMenu;
    static byte[] recordBuffer;
    static boolean enabled                      = true;
    static Sprite loopSprite;

    // Screen edge positions (x, y pairs in 8.8 fixed point) for the off-screen marker.
    static int moveBtnTiles[]                   = { 22528, 7680, 44544, 7680, 44544, 27648, 44544,
            47616, 22528, 47616, 512, 47616, 512, 27648, 512, 7680 };

    static boolean menuOpen;
    static int rowIndex;
    static int cursorDelay;
    /**
     * Index 11 anchors the speech bubble and has its velocity zeroed by updateGauge. drawOverlay
     * checks index 26 as a special focus target.
     */
    static Unit[] actors                        = new Unit[56];
    static int screenId;
    static BitmapFont[] sprites;
    static int stageId;
    static BitmapFont font;
    static Sprite effectSprite;
    static Sprite countdownSprite;
    static int countdown2;
    static int dirtyFlags;
    static int menuState;
    static int actionPending;
    static int textColor;
    static int scrollX;
    static int scrollY;
    static int commandArg;
    static int lastStage;
    static int difficultyLevel                  = 0;
    static boolean actionQueued;
    static boolean findSoundSlot;
    static boolean commitRequested;
    static int pendingLevel;
    /**
     * X of the current view target, in 8.8 fixed point. setView sets it, and scrollView refreshes
     * it while following a unit.
     */
    static int currentLevel;
    /**
     * Y of the current view target, in 8.8 fixed point, paired with currentLevel.
     */
    static int faceCount;
    /**
     * Sprite drawn as the view marker. In view kind 8 it is also tiled over the target zone, and
     * setView uses its sequence as the delay.
     */
    static Sprite cameraTargetX;
    static int viewKind;
    static int pendingViewKind;
    static Unit focusEntity;
    static int whichTim;
    /**
     * Set only by view kind 6, which packs viewArg in the low byte and arg2 above it.
     */
    static int viewParam;
    static int highlightId;
    static int viewTargetId;
    static int zoneId;
    static Sprite bossActor;
    static int gaugeValue;
    static int hudOffset2;
    static int bonusScore;
    static boolean gaugeFull;
    static int bonusTimer2;
    static Sprite bonusPanel;
    static int lifeCount;
    static int cellHeight;
    static int[] animX;
    static int[] animY;
    static int viewX;
    static int viewY;
    static Unit activeButton;
    static Unit otherUnit;
    static int[][] layoutTable;
    static int popupState;
    static Graphics graphics;
    static byte[] statusData;
    static int messageKind;
    static int messageTimer;
    static int messageWidth;
    static byte[] messageText;
    static int caughtItem;
    static boolean noticeShown;

    // Clears the status block when any of its checked entries went negative.
    private static boolean resetStatusIfCorrupt()
    {
        // Index 0 and indices 13 to 15 are not checked, but they are still cleared when the reset
        // runs. The return value tells the caller whether a reset happened.
        if( statusData[5] >= 0 && statusData[1] >= 0 && statusData[2] >= 0 && statusData[3] >= 0
                && statusData[4] >= 0 && statusData[6] >= 0 && statusData[7] >= 0
                && statusData[8] >= 0 && statusData[9] >= 0 && statusData[10] >= 0
                && statusData[11] >= 0 && statusData[12] >= 0 )
            return false;

        for( int j = 0; j < 16; j++ )
            statusData[j] = 0;
        return true;
    }

    // Returns true when the entered name is not blank and matches no other used slot.
    private static boolean isNameTaken()
    {
        // A first byte of space (32) or 0 counts as blank and is rejected before any slot is
        // compared.
        if( enteredName[0] == 32 || enteredName[0] == 0 )
            return false;

        for( int slot = 0; slot < 7; slot++ )
        {
            // The slot being edited is skipped, so re-entering its own name is accepted. Slots
            // whose flag byte is 0 are unused and also skipped.
            if( slot == currentSlot || slotFlags[slot * 14] == 0 )
                continue;

            boolean mismatch = false;
            // The compare stops after the first 0 in the entered name, so the terminator must
            // match too. For example, entered "AB" matches a slot holding "AB", but not one
            // holding "ABC", because 0 differs from 'C' at index 2.
            for( int i = 0; !mismatch && i < enteredName.length; i++ )
            {
                if( enteredName[i] != slotFlags[slot * 14 + 2 + i] )
                    mismatch = true;
                if( enteredName[i] == 0 )
                    break;
            }

            // Every compared byte matched, so another slot already holds this name and it is
            // refused.
            if( !mismatch )
                return false;
        }

        return true;
    }

    private static void drawFramedBox( int x, int y, int width, int height, int fillColor )
    {
        // The interior is filled first. The border lines drawn next sit one to three pixels
        // outside it: a single outline at offset 2 on all sides, two inner lines on the top and
        // left, two on the bottom and right, and an outer black line along the bottom and right
        // edges.
        graphics.setColor( fillColor );
        graphics.fillRect( x, y, width, height );
        graphics.setColor( 7895195 );
        graphics.fillRect( x - 1, y - 1, width + 3, 1 );
        graphics.fillRect( x - 1, y - 1, 1, height + 3 );
        graphics.setColor( 5263464 );
        graphics.drawRect( x - 2, y - 2, width + 4, height + 4 );
        graphics.setColor( 12698077 );
        graphics.fillRect( x, y + height, width + 1, 1 );
        graphics.fillRect( x + width, y, 1, height + 1 );
        graphics.setColor( 10526912 );
        graphics.fillRect( x, y + height + 1, width + 2, 1 );
        graphics.fillRect( x + width + 1, y, 1, height + 2 );
        graphics.setColor( 0x000000 );
        graphics.fillRect( x - 1, y + height + 3, width + 5, 1 );
        graphics.fillRect( x + width + 3, y - 1, 1, height + 4 );
    }

    private static void queueMessage( int textIndex, boolean alignRight )
    {
        // Nothing is queued while isCursorActive returns true. Otherwise any bubble in progress is
        // cancelled and replaced with a kind 7 message.
        if( !isCursorActive() )
        {
            dirty = true;
            clearMessage();
            // alignRight maps to style 1, which makes setMessage prefix the text with a backquote
            // and a space. Any other value maps to -1.
            setMessage( 7, textIndex, alignRight ? 1 : -1 );
        }
    }

    private static void setMessage( int kind, int textIndex, int style )
    {
        messageKind = kind;
        dirty = true;

        // A non-negative index loads text from readPathBytes. An index of -1 loads record "style"
        // through readRecord, or entry 447 when style is also -1. Any other negative index keeps
        // the previous messageText.
        if( textIndex >= 0 )
            messageText = readPathBytes( textIndex );
        else if( textIndex == -1 )
        {
            if( style != -1 )
                messageText = readRecord( style );
            else
                messageText = readPathBytes( 447 );
        }

        // The width is the measured text plus a 20 pixel margin, so 60 measured pixels give 80. It
        // is measured before the two prefix bytes are added below.
        messageWidth = font.measureBytes( messageText ) + 20;
        if( messageKind == 5 )
        {
            // Kind 5 messages last for a countdown and never get the prefix.
            messageTimer = 16;
            return;
        }

        if( style == 1 )
        {
            byte[] padded = new byte[messageText.length + 2];
            padded[0] = '`';
            padded[1] = ' ';
            System.arraycopy( messageText, 0, padded, 2, messageText.length );
            messageText = padded;
        }
    }

    private static void clearMessage()
    {
        messageKind = -1;
        messageTimer = -1;
    }

    private static void drawMessageBubble()
    {
        // A bubble is drawn only when no menu or popup is open and a message exists. Kind 5 is
        // drawn while its timer is at least 0; any other kind is drawn only while dirty is set.
        if( !menuOpen && messageKind >= 0 && ( messageKind == 5 || dirty )
                && ( messageKind != 5 || messageTimer >= 0 ) && popupState < 0 )
        {
            // The bubble is dropped when actors[11] has no running sequence or the stage is not 0.
            if( actors[11].sprites[0].seq == -1 || stageId != 0 )
            {
                clearMessage();
                return;
            }

            // The clip is limited to the play area, from y 28 to y 188.
            graphics.setClip( 0, 28, 176, 160 );
            font.currentPalette = 3;

            int shiftX = 0;
            int shiftY = 0;
            // side 2 places the bubble above the anchor and side 0 below it. Adding 1 moves it to
            // the left.
            int side = 2;
            int bubbleX = actors[11].sprites[0].x >> 8;
            int bubbleY = actors[11].sprites[0].y >> 8;
            // For example, an anchor at y 80 would put the top at 22, above row 28, so the bubble
            // flips below with shiftY 5.
            if( bubbleY - 58 - shiftY < 28 )
                side = 0;

            // Example: bubbleX 120 and width 80 overflow, since 205 is more than 176. The -66
            // shift fits (134), so the box lands at x 54. With bubbleX 170 that shift still
            // overflows, so shiftX becomes -79, putting the box at x 91 with its right edge plus 5
            // at exactly 176.
            if( bubbleX + shiftX + messageWidth + 5 > 176 )
            {
                if( bubbleX - 66 + messageWidth > 176 )
                    shiftX = -Math.abs( bubbleX - ( 176 - messageWidth - 5 ) );
                side++;
            }

            if( side == 0 )
            {
                shiftX = 0;
                shiftY = 5;
            }
            else if( side == 1 )
            {
                shiftX = shiftX == 0 ? -66 : shiftX;
                shiftY = 5;
            }
            else if( side == 2 )
            {
                shiftX = 0;
                shiftY = -58;
            }
            else if( side == 3 )
            {
                shiftX = shiftX == 0 ? -66 : shiftX;
                shiftY = -58;
            }

            // The result is used as a line count. Each line adds lineHeight, plus 10 pixels of
            // padding for the whole box.
            int lines = font.getVisibleLength( messageText, textColor, 0, -1 );
            int bubbleH = lineHeight * lines + 10;

            drawFramedBox( bubbleX + shiftX, bubbleY + shiftY, messageWidth, bubbleH,
                    16777215 );

            if( messageKind == 5 )
            {
                // Kind 5 bubbles get glyphs 0 and 1 of sprites[129] at their left and right edges.
                sprites[129].drawGlyph( graphics, 0, bubbleX + shiftX, bubbleY
                        + shiftY, 0, 0, 0 );
                sprites[129].drawGlyph( graphics, 1, bubbleX + shiftX
                        + messageWidth, bubbleY + shiftY, 0, 0, 0 );
            }

            // The text is drawn around the box centre using anchor 3.
            int textX = bubbleX + shiftX + ( messageWidth >> 1 );
            font.drawWrappedText( graphics, messageText, textX, bubbleY + shiftY
                    + ( bubbleH >> 1 ), 3, textColor, 0, -1 );

            // A kind 5 message set to 16 is drawn 17 times (16 down to 0). Other kinds are drawn
            // once and then cleared.
            if( messageKind == 5 )
                messageTimer--;
            else
                messageKind = -1;

            graphics.setClip( 0, 0, 176, 220 );
        }
    }

    private static void setView( int kind, Unit target, int viewArg, int arg2,
            int delay )
    {
        // Any previous focus, highlight and target id are cleared, so only the new kind's fields
        // stay set.
        focusEntity = null;
        highlightId = -1;
        viewTargetId = -1;

        int camX = 0;
        int camY = 0;
        viewKind = kind;
        if( kind == 1 )
        {
            if( viewArg == 254 )
            {
                camX = 39424;
                camY = 55296;
            }
            else
            {
                // A row of positions 28 pixels apart. For example, viewArg 2 gives (96 + 56) << 8
                // = 38912. Bit 4 of dirtyFlags is also raised.
                camX = ( 96 + 28 * viewArg ) << 8;
                camY = 50944;
            }
            dirtyFlags |= 4;
        }
        else if( kind == 2 )
        {
            focusEntity = target;
            camX = focusEntity.sprites[0].x;
            camY = focusEntity.sprites[0].y;
        }
        else if( kind == 3 )
        {
            // The arguments are tile coordinates, converted at 16 pixels per tile and then to 8.8.
            camX = ( viewArg * 16 ) << 8;
            camY = ( arg2 * 16 ) << 8;
        }
        else if( kind == 6 )
        {
            // Returns early, so the target point and the marker sequence stay unchanged.
            viewParam = viewArg + ( arg2 << 8 );
            return;
        }
        else if( kind == 4 )
        {
            camX = animX[viewArg];
            camY = animY[viewArg];
        }
        else if( kind == 7 )
        {
            // zoneBounds holds five values per zone, starting at viewArg - 200. The target is the
            // zone's x plus half its width, and its y plus half its height. For example, viewArg
            // 203 reads entries 15 to 18.
            camX = ( Unit.zoneBounds[( viewArg - 200 ) * 5 + 0] + ( Unit.zoneBounds[( viewArg
                    - 200 )
                    * 5 + 2] >> 1 ) ) << 8;
            camY = ( Unit.zoneBounds[( viewArg - 200 ) * 5 + 1] + ( Unit.zoneBounds[( viewArg
                    - 200 )
                    * 5 + 3] >> 1 ) ) << 8;
        }
        else if( kind == 8 )
        {
            camX = ( Unit.zoneBounds[( viewArg - 200 ) * 5 + 0] + ( Unit.zoneBounds[( viewArg
                    - 200 )
                    * 5 + 2] >> 1 ) ) << 8;
            camY = ( Unit.zoneBounds[( viewArg - 200 ) * 5 + 1] + ( Unit.zoneBounds[( viewArg
                    - 200 ) * 5 + 3] >> 1 ) ) << 8;
            zoneId = viewArg;
        }
        else if( kind == 9 )
        {
            highlightId = viewArg;
            // Kind 9 always centres on zone 9, which starts at entry 45. viewArg is kept only as
            // highlightId.
            camX = ( Unit.zoneBounds[45] + ( Unit.zoneBounds[47] >> 1 ) ) << 8;
            camY = ( Unit.zoneBounds[46] + ( Unit.zoneBounds[48] >> 1 ) ) << 8;
        }
        else if( kind == 10 )
            viewTargetId = viewArg;
        else if( kind == 11 )
        {
            camX = 7168;
            camY = 20992;
            dirtyFlags |= 4;
        }

        // Kind 10 and unknown kinds reach this point with both coordinates still 0.
        currentLevel = camX;
        faceCount = camY;
        // The delay argument is used directly as the marker's sequence number.
        cameraTargetX.setSequence( 0 + delay );
    }

    static final void clearFocus()
    {
        // A view kind of 0 makes scrollView and drawOverlay do nothing until setView is called
        // again.
        focusEntity = null;
        viewKind = 0;
    }

    private static void drawOverlay( int mode, int x, int y )
    {
        // Kinds 1 and 11 are drawn only in mode 1; all other kinds only in modes other than 1.
        // Kind 6 and the menu suppress drawing, stage 20 allows only kind 8, and the marker is
        // hidden while focused on actors[26] at sequence 0.
        if( ( stageId != 20 || viewKind == 8 ) && screenId != 39 && !menuOpen
                && viewKind > 0 && viewKind != 6 && ( viewKind != 1 && viewKind != 11 || mode != 0 )
                && ( viewKind == 1 || viewKind == 11 || mode != 1 )
                && ( viewKind != 2 || focusEntity != actors[26] || focusEntity.sprites[0].seq != 0 ) )
        {
            cameraTargetX.x = x;
            cameraTargetX.y = y;

            if( viewKind == 1 )
            {
                // Kind 1 waits until cursorDelay goes negative.
                if( cursorDelay >= 0 )
                    return;

                graphics.setClip( 0, 0, 176, 220 );
            }

            // Kind 8 skips the marker paint here because scrollView has already tiled it over the
            // zone.
            if( viewKind != 8 )
            {
                cameraTargetX.paint( graphics );
                cameraTargetX.advance();
            }

            drawCursorTile( currentLevel, faceCount, cameraTargetX, false );
        }
    }

    // Draws the edge marker pointing toward a target that lies outside the visible area.
    private static void drawCursorTile( int worldX, int worldY, Sprite sprite,
            boolean force )
    {
        // cellIndexOf receives the target's offset from viewX + 22528 and viewY + 27648. Its
        // result is read as a pair index into moveBtnTiles, so it must fall between 0 and 7.
        int cell = cellIndexOf( worldX - ( viewX + 22528 ),
                worldY - ( viewY + 27648 ) );
        int pos = cell << 1;
        loopSprite.x = moveBtnTiles[pos + 0];
        loopSprite.y = moveBtnTiles[pos + 1];

        // The marker position is set before this check, even when it returns. No arrow is drawn
        // when the sprite lies within x 0..176 and y 28..188 (in 8.8 units). Without force, kinds
        // 1 and 11 never get an arrow.
        if( !force && ( viewKind == 1 || viewKind == 11 ) || sprite.x >= 0
                && sprite.x <= 45056
                && sprite.y >= 7168
                && sprite.y <= 48128 )
            return;

        // On cells 0 and 4 the arrow slides horizontally to follow the target. On cells 2 and 6 it
        // slides vertically.
        int dir = pos >> 1;
        if( dir == 0 || dir == 4 )
            loopSprite.x = sprite.x;
        else if( dir == 2 || dir == 6 )
            loopSprite.y = sprite.y;
        // Positions past x 124 and above y 48 are moved to a fixed spot and shown with cell 1's
        // sequence.
        if( loopSprite.x > 31744 && loopSprite.y < 12288 )
        {
            cell = 1;
            loopSprite.x = 32256;
            loopSprite.y = 11776;
        }

        loopSprite.setSequence( cell );
        loopSprite.paint( graphics );
        loopSprite.advance();
    }

    private static void scrollView( int dx, int dy, int originX, int originY )
    {
        int vx = 0;
        int vy = 0;
        if( viewKind > 0 && !menuOpen )
        {
            if( viewKind == 2 )
            {
                int offX = 0;
                int offY = 0;
                // Units with type below 7 add the frame cell offset of their first sprite. The
                // view is skipped entirely when that sprite has no sequence.
                if( focusEntity.type < 7 )
                {
                    if( focusEntity.sprites[0].seq == -1 )
                        return;

                    offX += focusEntity.sprites[0].getFrameCell( false ) << 8;
                    offY += focusEntity.sprites[0].getFrameCell( true ) << 8;
                }

                currentLevel = focusEntity.px + offX;
                faceCount = focusEntity.py + offY;
                // Target minus the origin, plus the scroll delta, all in 8.8. The result is the
                // on-screen position passed to drawOverlay.
                vx = currentLevel - ( originX << 8 ) + ( dx << 8 );
                vy = faceCount - ( originY << 8 ) + ( dy << 8 );
            }
            else if( viewKind == 3 || viewKind == 7 || viewKind == 9 || viewKind == 4 )
            {
                vx = currentLevel - ( originX << 8 ) + ( dx << 8 );
                vy = faceCount - ( originY << 8 ) + ( dy << 8 );
            }
            else if( viewKind == 8 )
            {
                int x1 = Unit.zoneBounds[( zoneId - 200 ) * 5 + 0] - originX + dx;
                int y1 = Unit.zoneBounds[( zoneId - 200 ) * 5 + 1] - originY + dy;
                int x2 = x1 + Unit.zoneBounds[( zoneId - 200 ) * 5 + 2];
                int y2 = y1 + Unit.zoneBounds[( zoneId - 200 ) * 5 + 3];

                // The zone rectangle is clamped to the play area: x 0..176 and y 28..188.
                int cx1 = x1 > 0 ? x1 : 0;
                cx1 = cx1 < 176 ? cx1 : 176;
                int cx2 = x2 > 0 ? x2 : 0;
                cx2 = cx2 < 176 ? cx2 : 176;
                int cy1 = y1 > 28 ? y1 : 28;
                cy1 = cy1 < 188 ? cy1 : 188;
                int cy2 = y2 > 28 ? y2 : 28;
                cy2 = cy2 < 188 ? cy2 : 188;

                // The marker is advanced once before tiling, so every tile shows the same frame.
                // Tiles repeat every 94 pixels across and 89 down inside the clipped zone.
                cameraTargetX.setSequence( 9 );
                cameraTargetX.advance();
                graphics.setClip( cx1, cy1, cx2 - cx1, cy2 - cy1 );

                for( int gx = cx1; gx <= cx2; gx += 94 )
                    for( int gy = cy1; gy <= cy2; gy += 89 )
                    {
                        cameraTargetX.x = gx << 8;
                        cameraTargetX.y = gy << 8;
                        cameraTargetX.paint( graphics );
                    }

                graphics.setClip( 0, 28, 176, 160 );
                vx = currentLevel - ( originX << 8 ) + ( dx << 8 );
                vy = faceCount - ( originY << 8 ) + ( dy << 8 );
            }
            else if( viewKind == 6 )
                return;

            // Kinds 1 and 11 reach here with the position still 0,0, and drawOverlay then rejects
            // them in mode 0.
            drawOverlay( 0, vx, vy );
        }
    }

    private static void resetFrameFlags()
    {
        // Clearing the model makes drawCursor draw nothing until a menu cursor is assigned again.
        activeMenu.model = null;
        activeMenu.seq = -1;
        whichTim = 0;

        if( needsRedraw )
        {
            restoreMenu();
            needsRedraw = false;
        }

        // A queued action promotes any pending view kind and advances commandArg.
        if( actionQueued )
        {
            if( pendingViewKind > 0 )
            {
                viewKind = pendingViewKind;
                pendingViewKind = 0;
            }

            commandArg++;
            actionQueued = false;
        }

        if( findSoundSlot )
            findSoundSlot = false;

        // This runs after the increment above, so when both flags are set, lastStage receives the
        // already incremented commandArg. pendingLevel goes back to -1.
        if( commitRequested )
        {
            lastStage = commandArg;
            difficultyLevel = pendingLevel;
            commitRequested = false;
            pendingLevel = -1;
        }

        // Marks the low seven dirty bits so each part is redrawn.
        dirtyFlags |= 0x7f;
    }

    private static int computeRowOffset( int group, int count )
    {
        int rows;
        // Group 0 uses three rows, or four when count is above 3 and leaves remainder 1 when
        // divided by 3 (4, 7, 10 and so on). Example: lineSpacing 12, group 0, count 7 gives 4 *
        // 12 + 8 = 56.
        if( group == 0 )
            if( count > 3 && count % 3 == 1 )
                rows = 4;
            else
                rows = 3;
        else
            rows = count;
        int offset = rows * lineSpacing;
        offset += 8;
        return offset;
    }

    private static void drawButton( int x, int y, byte[] label,
            boolean pressed, boolean enabledState )
    {
        // Buttons are always 44 by 16. The disabled look takes priority over pressed.
        if( !enabledState )
        {
            graphics.setColor( 0xAAAAAA );
            graphics.fillRect( x, y, 44, 16 );
            graphics.setColor( 0x222222 );
            graphics.drawRect( x, y, 44, 16 );
        }
        else if( pressed )
        {
            graphics.setColor( 6856440 );
            graphics.fillRect( x, y, 44, 16 );
            graphics.setColor( 1073328 );
            graphics.drawRect( x, y, 44, 16 );
        }
        else
        {
            graphics.setColor( 16770443 );
            graphics.fillRect( x, y, 44, 16 );
            graphics.setColor( 6186090 );
            graphics.drawRect( x, y, 44, 16 );
            graphics.setColor( 16378535 );
            graphics.drawLine( x + 1, y + 1, x + 44 - 1, y + 1 );
            graphics.drawLine( x + 1, y + 1, x + 1, y + 16 - 1 );
            graphics.setColor( 14929279 );
            graphics.drawLine( x + 1, y + 16 - 1, x + 44 - 1, y
                    + 16 - 1 );
            graphics.drawLine( x + 44 - 1, y + 1, x + 44 - 1, y + 16
                    - 1 );
        }

        // The surrounding outline is drawn in every state. Each line stops one pixel short of the
        // corners, so the corners stay open.
        graphics.setColor( 10790072 );
        graphics.drawLine( x + 1, y - 1, x + 44 - 1, y - 1 );
        graphics.drawLine( x + 1, y + 16 + 1, x + 44 - 1, y
                + 16 + 1 );
        graphics.drawLine( x - 1, y + 1, x - 1, y + 16 - 1 );
        graphics.drawLine( x + 44 + 1, y + 1, x + 44 + 1, y
                + 16 - 1 );
        // The label is drawn at the button centre using anchor 3.
        font.drawBytes( graphics, label, x + 22, y + 8, 3 );
    }

    private static void showNotice( int noticeId )
    {
        short code;
        // The zone index is 10 + (noticeId - 42), and its fifth value is read as a level code. For
        // example, noticeId 43 reads entry 59. The notice opens only when that level is not
        // unlocked.
        if( !isLevelUnlocked( code = Unit.zoneBounds[( 210 + ( noticeId - 42 ) - 200 )
                * 5 + 4] ) )
        {
            caughtItem = code;
            openScreen( 1, 419, 14, 2, -1, 1, null, -1 );
            actionPending = 1;
            noticeShown = true;
        }
    }

    private static void drawCursor( int x, int y )
    {
        // Pixel coordinates are converted to 8.8 for the sprite.
        if( activeMenu.model != null )
        {
            activeMenu.x = x << 8;
            activeMenu.y = y << 8;
            activeMenu.paint( graphics );
            activeMenu.advance();
        }
    }

    private static void drawGauge()
    {
        // For a type 10 button, the gauge mirrors hudOffset2. A value of -1 hides the gauge.
        if( activeButton != null && activeButton.type == 10 )
            gaugeValue = hudOffset2;

        if( gaugeValue == -1 )
            return;

        graphics.setClip( 0, 0, 176, 220 );
        placeSprite( sprites[63], 0, 0, 11, 150 );

        if( gaugeFull )
            bossActor.setSequence( 3 );
        else
            bossActor.setSequence( 2 );

        bossActor.paint( graphics );
        bossActor.advance();

        BitmapFont gaugeFont = sprites[63];
        // Walks the sprites[63] tables from piece 1 to find the width and full height of the fill
        // graphic.
        int entry = gaugeFont.firstPiece[1] * 5;
        int pieceNo = gaugeFont.pieceEntries[entry] & 0xFF;
        int pieceOff = gaugeFont.pieceIndex[pieceNo] << 2;
        int pieceId = gaugeFont.pieceData[pieceOff] & 0xFF;
        int gaugeW = gaugeFont.advances[pieceId] & 0xFF;
        // The fill height scales with the percentage. For example, a full height of 40 at 55 gives
        // 22.
        int gaugeH = ( gaugeFont.heights[pieceId] & 0xFF ) * gaugeValue / 100;

        // The clip exposes only the band from 150 - gaugeH down to 150, so the fill appears to
        // rise from the baseline. A zero height is skipped.
        graphics.setClip( 11, 150 - gaugeH, gaugeW, gaugeH );
        if( gaugeH != 0 )
            placeSprite( sprites[63], 1, 0, 11, 150 );

        graphics.setClip( 0, 0, 176, 220 );
        // Piece 4 is drawn at the top of the fill.
        placeSprite( sprites[63], 4, 0, 11, 150 - gaugeH );
    }

    private static void updateGauge()
    {
        if( activeButton != null && activeButton.type == 10 )
            gaugeValue = hudOffset2;

        moveHero( false );

        // While the camera follows, the countdown is held at 32 and its sprite is hidden. Once
        // following stops, the post-decrement reaches 0 after 32 more calls, and the sprite
        // restarts at sequence 0.
        if( followCamera )
        {
            countdown2 = 32;
            countdownSprite.setSequence( -1 );
        }

        if( countdown2-- <= 0 )
            countdownSprite.setSequence( 0 );

        if( statusData[5] == 1 )
        {
            // The tile under activeButton is px / 16 >> 8, which is its pixel position divided by
            // 16. The bonus fires only on tile 0 with a non-zero gauge, and it counts as full only
            // at exactly 100.
            if( gaugeValue > 0
                    && tileAt( activeButton.px / 16 >> 8, activeButton.py / 16 >> 8 ) == 0 )
            {
                if( gaugeValue == 100 )
                    gaugeFull = true;

                runScriptStep( 25, 0 );
                setPhase( 3 );
                bonusPanel.drawFlags &= ~0x80;
                lifeCount = activeButton.px;
                // Records the button position, with y raised by 30 pixels (7680 in 8.8).
                cellHeight = activeButton.py - 7680;
                bonusPanel.setSequence( 0 );
                actors[11].velX = 0;
                actors[11].velY = 0;
                followCamera = false;
            }
        }
        else
        {
            // The gauge swings between 0 and 100, speeding up as it fills.
            gaugeValue += bonusTimer2 * ( bonusScore + ( gaugeValue << 3 ) / 100 );
            // Example: direction 1, bonusScore 2, gauge 50 gives 400 / 100 = 4, so the gauge steps
            // by 6 to 56. Reaching a bound clamps the value and reverses bonusTimer2.
            if( gaugeValue >= 100 )
            {
                gaugeValue = 100;
                bonusTimer2 *= -1;
            }
            else if( gaugeValue <= 0 )
            {
                gaugeValue = 0;
                bonusTimer2 *= -1;
            }

            if( activeButton != null && activeButton.type == 10 )
                hudOffset2 = gaugeValue;
        }
    }

}
