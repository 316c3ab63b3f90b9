/*
 * Runs a MIDP game screen: a thread loop repaints about every 125 ms, and each paint measures the
 * elapsed time, runs the state machine into a 128x128 back buffer, copies that to the screen and
 * then advances key state. Key events become bit flags in static fields; the paint-time logic
 * reads them and updateKeys clears them. Most game state is static and shared by every method,
 * including five unit slots indexed alike in slotState, slotNames and actors, and a doubly linked
 * sprite list rooted at headSprite. Scripted events are 17-byte records in decodedBuffer, chosen
 * by the current day and applied by runScript, which may change the day, units, camera and dialog.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{

  //  ***********************************************
  //                               *
  //                               ***** Globals
  //  ***********************************************

  public static int currentSlot;

  /**
   * Pair per slot for actors 0 to 4: index 0 non-zero marks the slot in use, index 1 holds the
   * turn the slot last acted on, compared against (byte) currentTurn.
   */
  static byte[][]    slotState = new byte[5][2];

  /**
   * Name bytes for each of the five slots, filled by System.arraycopy from getEntry; an entry
   * longer than five bytes would throw.
   */
  static byte    slotNames[][] = new byte[5][5];

  static int        countdown;

  static byte[]     introImage;

  static int        cursorY;

  static byte[]     flagBytes = new byte[7];

  static int        keyRepeat;
  static int        countdown2;
  static int        cameraMode;

  static int        dirtyFlags = Integer.MAX_VALUE;

  static int        cameraY2;

  static BattleUnit  activeUnit;

  static short[]    angleTable;

  static int        animIndex;

  static int        mapWidth2;

  static BattleUnit  activeSprite;

  static int cameraX3=0;
  static int cameraY3=0;

  static int        cursorRow;
  static int        cursorColumn;

  static boolean    busy;

  /**
   * Seven menu rows of five ints each; openMenu writes offsets 2 to 4 of a row, and offset 4 is
   * the entry id passed to getEntry.
   */
  static int[]      commandTable = new int[7 * 5];

  /**
   * Actors 0 to 4 match the slots in slotState; index 5 is moved to the saved cameraX3/cameraY3
   * and given follow targets by sendHome, cancelTarget and openMenu.
   */
  static BattleUnit[] actors = new BattleUnit[10];

  static int        screenState;

  static boolean    forceRefresh;
  static boolean    firstFrame = true;
  static boolean    paused;

  static long deadline;

  static int        world;

  static BitmapFont[] fonts;

  static Image      sceneImage;
  static Graphics   sceneGraphics;

  static int      cursorMode;

  static int        cursorOffset;

  static BitmapFont dialog;

  static int        redrawFlags;

  static int        gridSlots[][] = new int[4][2];

  static int   bestLap;
  static int   levelScore;
  static int   paintRace;

  static int   countdown3;

  static int   actionId;

  static boolean dialogOpen;

  static int currentDay;

  static int playerY;
  static int musicTrack;

  static boolean canUndo;
  static boolean actionDone;
  static boolean gridDirty;
  static int   bonusPoints;

  static int        cursorHold;
  static int        cursorRepeat;

  /**
   * Per-script offsets into decodedBuffer; runScript reads entry idx - 1, so script ids start at
   * 1.
   */
  static short[]    routeNodes;
  static byte[]     decodedBuffer;

  static int   saveBase;
  static int        deltaTime;

  //  ***********************************************
  //                               *
  //                               ***** GameCanvas::engine
  //  ***********************************************

  static int      cameraX2;
  static int      cameraTimer;
  static int   attackFlag;

  static Actor lastSprite;
  /**
   * Front of the sprite list; listPushFront, listRemove and listInsertSorted keep it on the node
   * that has no prev.
   */
  static Actor headSprite;

  static boolean hasMultiplayer;

  static int currentTurn;

  static boolean saveRequired;

  static Graphics screenGraphics;

  private Image     backBuffer2;
  private Graphics  backBufferGraphics;

  static long frameStart;
  static boolean musicPlaying;
  static long lastFrameMillis;
  static int        blinkCounter;
  static long       frameDelta;
  /**
   * Time of the previous paint; zero means none yet, which makes paintFrame use a 125 ms delta.
   */
  private static long lastFrameTime;

  static int        gcCounter;

  /**
   * Key bits from mapKeyCode: keyState holds the held key, fieldState a press new this frame,
   * displayMode a release this frame, and keyPressed counts frames the key stayed held.
   */
  static int    keyState;
  static int    fieldState;
  static int    displayMode;
  static int keyPressed;

  static byte[]     flagValues;

  static int        bannerTimer;

  private static Command okCommand;
  private static Command cancelCommand;

  static InputStream resourceStream;

  static Random     random;


  /**
   * Sends every qualifying slot unit to pending state 0x57, or only the given slot when slot is
   * not -1, and stamps its slot with the current turn. A unit qualifies if present, its slot is in
   * use, it is not free to act, its state lies outside 0x4E to 0x51, and its slot acted this turn
   * or currentDay is 55. Actor 5 then goes back to the position openMenu saved, and the busy menu
   * lock is released.
   */
  private static void sendHome( int slot )
  {
    for( int i = 0; i < 5; i++ )
    {
      if( actors[ i ] != null &&
          slotState[ i ][ 0 ] != 0 && 
          !actors[ i ].isFreeToAct() && 
          ( actors[ i ].stateId < 0x4E || actors[ i ].stateId > 0x51 ) && 
          (i == slot || slot == -1) &&
          (slotState[i][1] == (byte) currentTurn || 
          (slotState[i][1] != (byte) currentTurn && currentDay == 55 ))
          && actors[i].stateId!=0x4E )
      {
        actors[ i ].pendingState = 0x57;
        
        actors[ i ].resume();

        slotState[ i ][ 1 ] = ( byte )currentTurn;
      }
    }
    setInteractMode( 0 );
    actors[ 5].posX = cameraX3;
    actors[ 5].posY = cameraY3;
    setFollowTarget( actors[ 5], 0, 0 );
    actors[ 5].updateMovement();
    actors[ 5].order = 2;

    startAnimation( 5, -1, slot );
    
    busy = false;
    // Bit 4 of redrawFlags is raised once the menu closes; cancelTarget does the same.
    redrawFlags |= 4;

  }

  /**
   * Acts only while interact mode 0x12, the mode openMenu sets, is current: clears guarded on the
   * selected unit when its kind is below 5, drops the selection, re-targets actor 5 and releases
   * busy.
   */
  private static void cancelTarget()
  {
    if( cursorMode == 0x12 )
    {
      if( activeSprite != null && activeSprite.unitKind < 5 )
      {
        activeSprite.guarded = false;
      }
      setInteractMode( 0 );
      activeSprite = null;
      setFollowTarget( actors[ 5], 0, 0 );
      busy = false;
      redrawFlags |= 4;
    }
  }

  /**
   * Builds the command menu for unit u. It is refused before day 16, on days 32 and 44, and while
   * busy is held by an open menu. cursorColumn becomes the number of slot units that acted this
   * turn and are not free to act, plus one fixed row, plus one more when x is 1 after day 54.
   */
  private static void openMenu( BattleUnit u, int x, int y )
  {
    
    if( currentDay < 0x10 || busy || currentDay == 32 || currentDay == 44 )
    {
      return;
    }
    mapWidth2 = x;
    activeSprite = u;


    cursorColumn = 0;
    cursorRow = 0;
    for( int k = 0; k < 5; k++ )
    {
      if( slotState[ k ][ 0 ] != 0 && slotState[ k ][ 1 ] == currentTurn && !actors[ k ].isFreeToAct() )
      {
        cursorColumn++;
      }
    }
    cursorColumn++;
    if( mapWidth2 == 1 && currentDay > 0x36 /*54*/)
    {
      cursorColumn++;
    }
    int n = 0;
    int m = 0;
    // Walks up to seven candidate rows; n is the int offset of the next row and m its index, and
    // both advance only when a row is written. Example: with slots 0 and 2 qualifying,
    // cursorColumn is 3 and rows get entries 0, 1, 0x19, then j = 5 and 6 add entries 3 and 4.
    for( int j = 0; j < 7; j++ )
    {
      commandTable[ n + 3 ] = 0;
      if( m == cursorColumn - 1 )
      {
        commandTable[ n + 2 ] = 9;
        commandTable[ n + 4 ] = 0x19;
      }
      else if( mapWidth2 == 1 && m == cursorColumn - 2 && currentDay > 54)
      {
        commandTable[ n + 2 ] = 10;
        commandTable[ n + 4 ] = 84;
      }
      else
      {
        // The j >= 5 test short-circuits before slotState[j] is read, as slotState has only five
        // entries; rows for j 5 and 6 are always added.
        if( j >= 5 || slotState[ j ][ 0 ] != 0 && slotState[ j ][ 1 ] == currentTurn && !actors[ j ].isFreeToAct() )
        {
          commandTable[ n + 2 ] = 3;
          commandTable[ n + 4 ] = m;
        }
        else
        {
          continue;
        }
      }
      dialog.measureBytes( getEntry( commandTable[ n + 4 ] ) );



      n += 5;
      m++;
    }

    actors[5].order = 3;

    runScript( 7, y );
    setInteractMode( 0x12 );
    busy = true;
    // Actor 5's position is saved here so sendHome can put it back.
    cameraX3 = actors[ 5 ].posX;
    cameraY3 = actors[ 5 ].posY;
  }

  /**
   * Maps a menu column back to its slot by counting slots with the same test openMenu uses; with
   * slots 0 and 2 qualifying, column 1 returns 2. A column past the last qualifying slot returns
   * 0, the same as column 0.
   */
  private static int findActiveSlot( int col )
  {
    int n = 0;
    for( int j = 0; j < 5; j++ )
    {
      if( slotState[ j ][ 0 ] != 0 && slotState[ j ][ 1 ] == currentTurn && !actors[ j ].isFreeToAct() )
      {
        if( n == col )
        {
          return j;
        }
        n++;
      }
    }
    return 0;
  }

  /**
   * Puts node at the front; node must already be unlinked, since its old neighbours are not
   * updated.
   */
  static final void listPushFront( Actor node )
  {
    node.prev = null;
    node.next = headSprite;
    if( headSprite != null )
    {
      headSprite.prev = node;
    }
    headSprite = node;
  }

  /**
   * Links anchor directly after node; anchor must already be unlinked, because its links are
   * overwritten rather than detached.
   */
  private static void listInsertAfter( Actor anchor, Actor node )
  {
    anchor.prev = null;
    anchor.next = null;
    if( node.next != null )
    {
      node.next.prev = anchor;
    }
    anchor.next = node.next;
    anchor.prev = node;
    node.next = anchor;
  }

  /**
   * Unlinks node and clears its links; the head moves when node is the head, otherwise prev.next
   * is patched.
   */
  static final void listRemove( Actor node )
  {
    Actor prev = node.prev;
    Actor next;
    if( ( next = node.next ) != null )
    {
      next.prev = prev;
    }
    if( headSprite == node )
    {
      headSprite = next;
    }
    else if( prev != null )
    {
      prev.next = next;
    }
    node.prev = null;
    node.next = null;
  }

  // keeps the sprite list ordered by layer, then by sub key
  static final void listInsertSorted( int baseX, Actor s )
  {
    int xPos;
    // subKey is computed only in multiplayer mode for grouped sprites: baseX plus bound index 3,
    // shifted right by 8, so baseX 0x500 with bound 0x80 gives 5. All other sprites share subKey 0
    // and sort by layer alone.
    if( hasMultiplayer && s.group != -1 )
    {
      xPos = baseX + ( s.getBounds( false ) )[ 3 ];
      s.subKey = xPos >> 8;
    }
    else
    {
      s.subKey = 0;
    }


    // First pass walks back past every node that should come after s; if it stopped anywhere but
    // s.prev, s moves just after that node, or to the front when none is left.
    Actor probe;
    for( probe = s.prev; probe != null && ( probe.layer > s.layer || probe.layer == s.layer && probe.subKey > s.subKey ); probe = probe.prev )
    {
      ;
    }
    
    if( probe != s.prev )
    {
      if( probe == null )
      {
        listRemove( s );
        listPushFront( s );
      }
      else
      {
        listRemove( s );
        listInsertAfter( s, probe );
      }
    }
    // Second pass walks forward past nodes that should come before s; the node.next check stops it
    // on the tail, and s goes after the tail when the tail should come before s.
    Actor node;
    for( node = s.next; node != null && ( node.layer < s.layer || node.layer == s.layer && node.subKey < s.subKey ) && node.next != null; node = node.next )
    {
      ;
    }
    // node.prev != s means s is not already directly before node, so it has to move.
    if( node != null && ( node.layer < s.layer || node.layer == s.layer && node.subKey < s.subKey ) )
    {
      listRemove( s );
      listInsertAfter( s, node );
    }
    else if( node != null && node.prev != s )
    {
      probe = node.prev;
      if( probe == null )
      {
        listRemove( s );
        listPushFront( s );
      }
      else
      {
        listRemove( s );
        listInsertAfter( s, probe );
      }
    }
  }

  
  /**
   * Draws a bar centred on x: a white outline, a dark 66-pixel track and a fill scaled by value
   * against max. The fill is value/max in hundredths of a percent, times 100, divided by 15600, so
   * a full bar is 1000000 / 15600 = 64 pixels and half is 32. max must be non-zero, and a value
   * above max draws wider than the track.
   */
  private static void drawHealthBar( int x, int y, int value, int max )
  {
    x -= 32;
    y--;

    screenGraphics.setColor( 0xFFFFFF); //white
    screenGraphics.drawRect( x - 2, y - 2, 66 + 1, 5 + 1 );
    screenGraphics.setColor( 0x505068); //darkgray
    screenGraphics.fillRect( x - 1, y - 1, 66, 4 + 1 );
    if( value > 0 )
    {
      
      int w = ( ( value * 10000 / max ) * 100 ) / 15600;
      screenGraphics.setColor( 0xFF7575);
      screenGraphics.fillRect( x, y, w, 3 );
    }
  }

  /**
   * Creates the 136x128 scene image and the 128x128 back buffer that paintFrame draws into and
   * copies to the screen, and seeds the shared Random from the clock; screenState 50 is the first
   * state the state machine sees.
   */
  GameCanvas()
  {
    sceneImage = Image.createImage( 136, 128 );
    sceneGraphics = sceneImage.getGraphics();
    backBuffer2 = Image.createImage( 128, 128 );
    backBufferGraphics = backBuffer2.getGraphics();
    screenState = 50;
    forceRefresh = true;
    paused = false;
    random = new Random( System.currentTimeMillis() );
  }


  /**
   * Called by the platform when the canvas leaves the screen: drops held keys and pauses, which
   * stops painting until showNotify.
   */
  public final void hideNotify()
  {
    forceRefresh = true;
    
    clearKeys();

    pauseGame();
  }


  public final void showNotify()
  {
    forceRefresh = true;
    firstFrame = true;
    
    resumeGame2();
  }

  /**
   * musicPlaying works as the pause marker: while true, run skips repaints and paintFrame returns
   * at once; resumeGame2 clears it.
   */
  private static void pauseGame()
  {
    musicPlaying = true;
    forceRefresh = true;

    stopMusic();

    clearKeys();
  }

  /**
   * Restores per-state details after a pause: restarts the frame clock, sets cursorOffset or
   * re-runs setScreenState for some states, gives states 8 to 11 a new 3-second deadline, and
   * resumes music for states 15 to 17. Any exception from setScreenState is swallowed.
   */
  private void resumeGame2()
  {
    if( musicPlaying )
    {
      // dirtyFlags gets every bit set again, as at start-up, only when a pause had actually
      // happened.
      dirtyFlags = Integer.MAX_VALUE;
      musicPlaying = false;
    }

    frameStart = System.currentTimeMillis();


    if( screenState == 19 || screenState == 21 || screenState == 36 || screenState == 41 )
    {
      cursorOffset = 0;
    }
    else if( screenState == 13 )
    {
      cursorOffset = 1;
    }
    else if( screenState == 33 || ( screenState == 58 && bannerTimer > 0x86 ) || screenState == 34 )
    {
      try
      {
          setScreenState( true );

      }
      catch( Exception e )
      {
      }
    }
    else if( screenState >= 8 && screenState <= 11 )
    {
      deadline = System.currentTimeMillis() + 3000L;
    }

    if( screenState >= 15 && screenState <= 17 )
    {
      resumeMusic();
    }

    forceRefresh = true;
    firstFrame = true;

    clearKeys();

    repaint();
  }

  /**
   * Saves first when a save is pending; the negative screenState then ends the run loop.
   */
  static void requestExit()
  {
    if( saveRequired )
    {
      saveData( true );
    }
    screenState = -1;
  }


  /**
   * Thread body: registers this canvas as command listener, adds two blank-labelled screen
   * commands, then runs one frame per pass until screenState goes negative. Each pass asks for a
   * synchronous repaint unless paused, forces garbage collection every 71 passes, and spins with
   * yield until 125 ms have passed. An exception leaves the loop and skips releasePlayers; the app
   * is destroyed on every exit.
   */
  public final void run()
  {
    
    try
    {
      setCommandListener( this );
      Displayable dsp = GloftPETZ.gameLoop;
            okCommand = new Command( "  ", Command.SCREEN, 1 );
            dsp.addCommand( okCommand );

            cancelCommand = new Command( "  ", Command.SCREEN, 1 );
            dsp.addCommand( cancelCommand );


      initPlayers();
      while( screenState >= 0 )
      {
        // resumeGame2 also sets frameStart, which restarts the current 125 ms wait.
        frameStart = System.currentTimeMillis();

        if( !musicPlaying )
        {
          repaint();
          serviceRepaints();
        }
        gcCounter++;

        if( gcCounter > 70 )
        {
          System.gc();
          gcCounter = 0;
        }

        // hold each frame for 125 ms
        while( System.currentTimeMillis() - frameStart < 125L )
        {
          Thread.yield();
        }
      }

      releasePlayers();



    }
    catch( Exception e )
    {
    }

    GloftPETZ.instance.destroyApp( true );
  }

  public final void paint( Graphics g )
  {
    paintFrame( g );
  }


  /**
   * Skipped entirely while paused. frameDelta is the time since the last paint, set to 125 ms on
   * the first frame or when the clock went backwards, and capped at 500 ms, so a 2 s stall counts
   * as 500. The back buffer is copied at the top-left anchor (TOP | LEFT = 0x14).
   */
  private void paintFrame( Graphics g )
  {
    if( musicPlaying )
    {
      return;
    }
    
    lastFrameMillis = System.currentTimeMillis();

    frameDelta = lastFrameMillis - lastFrameTime;

    if( frameDelta < 0L || lastFrameTime == 0L )
    {
      frameDelta = 125L;
    }

    if( frameDelta > 500L )
    {
      frameDelta = 500L;
    }
    lastFrameTime = lastFrameMillis;
    blinkCounter++;
    screenGraphics = backBufferGraphics;
    runStateMachine();
    
    g.drawImage( backBuffer2, 0, 0, 0x14 );
    
    // updateKeys must run after runStateMachine so this frame's logic still sees fieldState and
    // displayMode before they are cleared.
    updateKeys();

    firstFrame = false;
  }


  /**
   * A press replaces the held bit rather than adding to it, marks the same bit as new for this
   * frame, and resets the pending release and the held-frame count.
   */
  protected final void keyPressed( int key )
  {
    int code = mapKeyCode( key );
    keyState = code;

    displayMode = 0;
    fieldState = code;
    keyPressed = 0;
  }

  /**
   * The released bit waits in displayMode until updateKeys removes it from keyState at the end of
   * the frame, so even a quick tap is seen as held for one frame.
   */
  protected final void keyReleased( int key )
  {
    displayMode = mapKeyCode( key );
    keyPressed = 0;
  }

  /**
   * Turns a key code into one bit: digits 2, 4, 8, 6 and 5 give up 1, left 4, down 2, right 8 and
   * fire 16 before game actions are consulted, and -6 and -7 give 0x2000 and 0x4000. Other digits,
   * '*', '#' and -8 get their own bits; anything else returns 0.
   */
  private int mapKeyCode( int k )
  {
    if( k == '2' )
    {
      return 1;
    }
    if( k == '4' )
    {
      return 4;
    }
    if( k == '6' )
    {
      return 8;
    }
    if( k == '8' )
    {
      return 2;
    }
    if( k == '5' )
    {
      return 16;
    }
    if( k == -6 )
    {
      return 0x2000;
    }
    
    if( k == -7 )
    {
      return 0x4000;
    }
    
    // Canvas game action constants are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8; an invalid key
    // code makes getGameAction throw IllegalArgumentException.
    int gameAction = getGameAction( k );
    
    if( gameAction == 1 )
    {
      return 1;
    }
    if( gameAction == 2 )
    {
      return 4;
    }
    if( gameAction == 5 )
    {
      return 8;
    }
    if( gameAction == 6 )
    {
      return 2;
    }
    if( gameAction == 8 )
    {
      return 16;
    }
    if( k == '0' )
    {
      return 32;
    }
    if( k == '1' )
    {
      return 64;
    }
    if( k == '3' )
    {
      return 128;
    }
    if( k == '7' )
    {
      return 256;
    }
    if( k == '9' )
    {
      return 512;
    }
    if( k == -8 )
    {
      return 4096;
    }
    if( k == '#' )
    {
      return 2048;
    }
    if( k == '*' )
    {
      return 1024;
    }
    return 0;
  }

  /**
   * End-of-frame key bookkeeping: new-press bits are dropped, a held 0x4000 or 0x2000 key is
   * released at once so it lasts one frame only, any other held key raises the keyPressed count,
   * and bits released this frame leave keyState.
   */
  private void updateKeys()
  {
    fieldState = 0;

    if( keyState != 0 )
    {
      if( ( keyState & 0x4000 ) != 0 )
      {
        keyReleased( -7 );
        
      }
      else if( ( keyState & 0x2000 ) != 0 )
      {
        keyReleased( -6 );
      }
      else
      {
        keyPressed++;
      }
    }
    keyState &= ~displayMode;
    displayMode = 0;
  }

  /**
   * Clears held, new and released bits together so no key stays stuck across a pause or resume.
   */
  private static void clearKeys()
  {
    keyState = fieldState
     = displayMode = 0;
  }

  /**
   * True while a release is waiting for updateKeys to apply it.
   */
  private static boolean isKeyHeld()
  {
    if( displayMode != 0 )
    {
      return true;
    }
    
    return false;
  }

  // each script record is 17 bytes; the first byte is the day it applies to
  static final boolean runScript( int idx, int arg )
  {
    if( decodedBuffer == null )
    {
      return false;
    }
    // idx equal to routeNodes.length is allowed because routeNodes is read at idx - 1; idx must be
    // at least 1.
    if( idx > routeNodes.length )
    {
      return false;
    }
    
    // On day 64, script 1 with flag 0 clear is redirected to script 19 and the day reset to 62
    // before records are matched.
    if( currentDay == 64 && idx==1 && flagValues[0]==0 )
    {
      currentDay = 62;
      idx =19;
    }
    
    // When flag byte 6 equals 2 no record runs, yet true is returned as if one had.
    if( flagBytes[6] == 2 )
    {
      return true;
    }
    
    // day is a working copy that cases may change; it is written back to currentDay at the end,
    // but a case that returns early leaves currentDay as that case set it.
    int day = currentDay;

    int pos = routeNodes[ idx - 1 ];

    // The script begins with a record count, read as a signed byte, followed by that many 17-byte
    // records.
    byte count = decodedBuffer[ pos++ ];

    boolean ran = false;
    for( int n = 0; n < count; n++ )
    {
      int kind = decodedBuffer[ pos + 0 ] & 255;

      // A record applies when its first byte equals the day or is 255, meaning any day; others are
      // skipped whole.
      if( kind != -1 && kind != day && kind != 255 )
      {
        pos += 17;
      }
      else
      {

        // Flag bits: bit 0 is flagA, bit 7 flagB, bit 2 arms a pending day and track change with
        // the track from byte 16, and bits 4 and 5 give mode; mode 2 resets levelScore and bestLap
        // here, mode 1 is applied after a text scroll starts.
        byte flagsByte = decodedBuffer[ pos + 1 ];

        int flagA = flagsByte & 1;
        int flagB = ( flagsByte >> 7 ) & 1;

        if( ( ( flagsByte >> 2 ) & 1 ) != 0 )
        {
          gridDirty = true;
          bonusPoints = decodedBuffer[ pos + 16 ];

        }

        int mode = ( flagsByte >> 4 ) & 3;
        if( mode == 2 )
        {
          levelScore = 0;
          bestLap = -1;
        }

        // Bytes 2 and 3 form a little-endian target whose high byte keeps its sign, so 0x10 then
        // 0xFF gives -240, which counts as no target.
        int target = ( decodedBuffer[ pos + 2 ] & 255 ) | decodedBuffer[ pos + 3 ] << 8;

        byte owner = decodedBuffer[ pos + 6 ];
        byte dirByte = decodedBuffer[ pos + 7 ];
        // Byte 7 packs the facing in its low three bits and a message index above them; 0x1A gives
        // facing 2 and extra 3.
        int facing = dirByte & 7;

        int extra = dirByte >> 3;

        byte actorIdx = decodedBuffer[ pos + 8 ];
        BitmapFont sprite = null;

        // A non-negative byte 8 picks the actor whose first component sprite is passed along with
        // the text.
        if( actorIdx >= 0 )
        {
          sprite =
            actors[ actorIdx ].components[ 0 ].sprite;
        }

        switch( day )
        {
          case 69:
            flagValues[2] = 0;
            break;
          case 71:
            // Once flag 2 equals 2, days 70 and 71 fall back to ordinary record handling.
            if (flagValues[2]==2)
            {
              break;
            }
            
            // Day 71 shows text 83 with this record's owner and facing, moves the day back to 69
            // (also stored in playerY) and returns false.
            startTextScroll( 0, 83, -1, 0, owner, facing, sprite, 0 );
            
            currentDay = 69;
            
            playerY = currentDay;
            setCameraTarget( 9, null, 1, 0, 0 );
            bestLap = 80;
            levelScore = -1;
            return false;
            
            
          case 70:
            if( flagValues[2] == 2)
            {
              break;
            }
            
            // Advances to day 71 and runs script 8 for it; the nested call writes its own
            // currentDay and this call returns before the final write.
            currentDay++;
            
            runScript(8,0);
            
            return true;
          
            
          case 10:
            actors[ 0 ].setAnimation( 1, 0 );
            break;
          case 18:
            actors[ 0 ].setAnimation( 1, 16 );
            break;
          case 43:
            BattleUnit.aiEnabled =false;
            actors[0].pendingState = 16;
            actors[1].pendingState = 18;

            setPendingSlot(63,1,2,109,0,2,true);
            
            break;
          case 24:
            actors[ 0 ].setAnimation( 1, -1 );
            break;
          // Day 31 brings slot 1 into this turn and then continues into day 32's steps, so
          // moveToUnit runs twice.
          case 31:
            actors[ 1].active=true;
            slotState[1][1] = ( byte )currentTurn;
            activeUnit = actors[ 0 ];
            markSlotUsed( 1 );
            actors[ 0 ].moveToUnit( actors[ 1 ], true ); 
            actors[ 0 ].active = true;
            actors[ 0 ].setAnimation( 1, 0xC );
            
            actors[ 1 ].active=false;
            // falls through
          case 32:
            actors[ 0 ].moveToUnit( actors[ 1 ], true );
            actors[ 0 ].pendingState = 8;
            actors[ 1 ].setAnimation( 1, 12 );
            setFollowTarget( actors[ 5 ], 0, 0 );
            byte[] nme = getEntry( 13 );
            System.arraycopy( nme, 0, slotNames[ 1 ], 0, nme.length );
            break;
          case 33:
            actors[1].active = true;
            
            break;
          case 34:
            if( actors[ 0 ].isFreeToAct() )
            {
              slotState[ 0 ][ 1 ] = 0;
              actors[ 0 ].resume();
            }
            if( actors[ 1 ].isFreeToAct() )
            {
              slotState[ 1 ][ 1 ] = 0;
              actors[ 1 ].resume();
            }
            break;
          // Day 36 needs slots 0 and 1 both to have acted this turn and neither unit free to act;
          // otherwise it sets cursorHold to 40 and returns false.
          case 36:
            if( slotState[ 0 ][ 1 ] != currentTurn || slotState[ 1 ][ 1 ] != currentTurn || actors[ 0 ].isFreeToAct() || actors[ 1 ].isFreeToAct() )
            {
              cursorHold = 0x28;
              return false;
            }
            actors[ 0 ].setState( 0x20 );
            actors[ 0].linkedUnit = actors[ 1 ];

            actors[ 1].linkedUnit = actors[ 0 ];
            
            actors[0].setAnimation( 1, 0xB );
            actors[1].setAnimation( 1, 0xB );

            BattleUnit.adjustRelation( 1, 0, ( byte )0x1A );
            break;
          case 37:
            actors[ 0 ].setState( 10 );
            actors[ 1 ].setState( 10 );
            actors[0].setAnimation( 1, 0x10 );
            actors[1].setAnimation( 1, 0x10 );
            break;
          // Days 39 and 41 wait for the named actor to be in zone 0xC8 or 0xC9, returning true
          // without running the record until then.
          case 39:
            if( !actors[ 0 ].isInZone( 0xC8 ) )
            {
              return true;
            }
            actors[ 0 ].setState( 79 );
            break;
          case 41:
            if( !actors[ 1 ].isInZone( 0xC9 ) )
            {
              return true;
            }
            retreatTeam();
            break;
          case 49:
            activeUnit = null;
            resetPlayerView();
            break;
          case 42:
            if( slotState[ 2 ][ 0 ] != 0 )
            {
              slotState[ 2 ][ 0 ] = 0;
              actors[ 2 ].setActive(false);
              slotState[ 2 ][1] = -1;
            }
            break;
          case 45:
            markSlotUsed(2);
            actors[ 2 ].pendingState = 11;
            byte[] clk = getEntry( 14 );
            
            System.arraycopy( clk, 0, slotNames[2 ], 0, clk.length );
            break;
          case 47:
            activeUnit = actors[ 2 ];
            break;
          case 48:
            actors[ 0 ].setState( 21 );
            actors[ 2 ].setLevel( 0, 4000 );
            break;
          case 51:
            for( int i = 0; i < 5; i++ )
            {
              if( i != 0 && actors[ i ] != null && slotState[ i ][ 0 ] != 0 )
              {
                actors[ i ].pendingState = 4;
              }
            }
          
            BattleUnit.adjustRelation( 2, 0, ( byte )0x33 );
            break;
          case 56:
            BattleUnit.aiEnabled = true;

            break;
          
          case 58:
            for( int i = 0; i < 5; i++ )
            {
              if( actors[ i ] != null && slotState[ i ][ 0 ] != 0 )
              {
                actors[ i ].setAnimation( 1, -1 );
              }
            }
            break;
          case 57:
            if( slotState[ 1 ][ 1 ] != ( byte )currentTurn )
            {
              actors[ 1 ].resume();
              slotState[ 1 ][ 1 ] = ( byte )currentTurn;
            }
            actors[ 2 ].pendingState = 37;
            break;
          
          // Days 60, 65 and 26 act only on turn 0; on other turns they return true without running
          // the record.
          case 60:
          case 65:
          case 26:
            if( currentTurn != 0 )
            {
              return true;
            }
            retreatTeam();
            break;
          case 61:
            setPendingSlot( 76, 1, 4, 0x6D, 0, 2, true );
            break;
          case 67:
            setPendingSlot(79,1,1,0x6D,0,2,true);
            break;
          case 63:
            flagValues[0]=0;
            break;
          // With flag 0 at 1, day 64 swaps in target 0x4E and drops the message index.
          case 64:
            if(flagValues[0]==1){
              target = 0x4E;
              extra=0;
            }
            break;
          // Day 0 makes slot 0 current, sets three of its levels to 5000 and names it from entry
          // 12.
          case 0:
            currentSlot = 0;
            markSlotUsed( 0 );
            actors[ 0 ].pendingState = 75;
            actors[ 0 ].setLevel( 0, 5000 );
            actors[ 0 ].setLevel( 2, 5000 );
            actors[ 0 ].setLevel( 1, 5000 );
            byte[] pet = getEntry( 12 );
            System.arraycopy( pet, 0, slotNames[ currentSlot ], 0, pet.length );
            break;
          case 4:
            redrawFlags |= 512;
            break;
          case 7:
            if( flagA == 0 )
            {
              actors[ 0 ].statusFlags |= 32; 
            }
            break;
          case 3:
            actors[ 0 ].stalled = true;
            break;
          case 6:
            actors[ 0 ].stalled = false;
            actors[ 0 ].setState( 63 );
            break;

          case 2:
            actors[ 0 ].setState( 62 );
            break;
          // While script 22 runs, days 20 to 22 wait for actor 0 in zone 0xC8, treat the record as
          // day 22 and reset timer2; on day 20 in other scripts, flagA with a unit other than
          // actor 0 selected returns true early.
          case 20:
            if( idx == 22 )
            {
              if( !actors[ 0 ].isInZone( 0xC8 ) )
              {
                return false;
              }
              day = 22;
              actors[ 0 ].timer2 = -1;
              actors[ 0 ].timer2Expired = false;
            }
            else if( flagA == 1 && activeSprite != actors[ 0 ] )
            {
              return true;
            }
            break;
          case 21:
            if( idx == 22 )
            {
              if( !actors[ 0 ].isInZone( 0xC8 ) )
              {
                return false;
              }
              day = 22;
              actors[ 0 ].timer2 = -1;
              actors[ 0 ].timer2Expired = false;
            }
            break;
          case 22:
            if( !actors[ 0 ].isInZone( 0xC8 ) )
            {
              return false;
            }
            if( idx != 22 )
            {
              actors[ 0 ].pendingState = 57;
            }
            actors[ 0 ].timer2 = -1;
            actors[ 0 ].timer2Expired = false;
            break;
          case 23:
            actors[ 0 ].setAnimation( 1, 12 );
            break;
          default:
            break;
        }

        // The record then opens a message when extra > 0, using id 85 + extra - 1 (extra 3 gives
        // 87), or a text scroll when only a target is set; with no target, flagA advances day by
        // one and a pending change stores day in playerY and the track in musicTrack.
        if( extra > 0 && target >= 0 )
        {
          actionId = owner;
          attackFlag = 1;
          int msgId = ( 133 - 48 + ( extra - 1 ) );
          if( flagA == 1 )
          {
            canUndo = true;
          }
          if( flagB == 1 )
          {
            actionDone = true;
          }
          startMessage( msgId, target, facing, sprite, 0 );
          dialogOpen = true;
        }
        else if( target >= 0 )
        {
          if( flagA == 1 )
          {
            canUndo = true;
          }
          if( flagB == 1 )
          {
            actionDone = true;
          }
          startTextScroll( 0, target, -1, 0, owner, facing, sprite, 0 );
          if( mode == 1 )
          {
            bestLap = target;
            levelScore = 160;
            paintRace = facing;
          }
          dialogOpen = true;
        }
        else
        {
          if( flagA == 1 )
          {
            day++;
          }
          if( gridDirty )
          {
            playerY = day;
            musicTrack = bonusPoints;
            gridDirty = false;
            bonusPoints = -1;
          }
        }
        // Bytes 9 to 12 give a camera action, a target actor and x, y, where 255 in x or y takes
        // the caller's arg; action 5 clears the active sprite, and action 6 passes the target
        // index as x instead of an actor.
        byte actionType = decodedBuffer[ pos + 9 ];

        byte targetIdx = decodedBuffer[ pos + 10 ];

        BattleUnit targetUnit = null;

        if( targetIdx >= 0 && actionType != 6 )
        {
          targetUnit = actors[ targetIdx ];
        }
        int x = decodedBuffer[ pos + 11 ] & 255;

        if( x == 255 )
        {
          x = arg;
        }
        int y = decodedBuffer[ pos + 12 ] & 255;

        if( y == 255 )
        {
          y = arg;
        }
        if( actionType != 0 )
        {
          if( actionType == 5 )
          {
            clearActiveSprite();
          }
          else
          {
            if( actionType == 6 )
            {
              x = targetIdx;
            }
            setCameraTarget( actionType, targetUnit, x, y, 0 );

            // canUndo can remain set from an earlier record; while set, cameraX2 is moved into
            // cameraTimer and cleared.
            if( canUndo )
            {
              cameraTimer = cameraX2;
              cameraX2 = 0;
            }
          }
        }

        // Byte 13 of -1 gives a hold of 1; any other value is multiplied by 8, so 5 gives 40. Byte
        // 14 times 8 goes to cursorRepeat.
        if( decodedBuffer[ pos + 13 ] == -1 )
        {
          cursorHold = 1;
        }
        else
        {
          cursorHold = decodedBuffer[ pos + 13 ] << 3;
        }
        cursorRepeat = decodedBuffer[ pos + 14 ] << 3;

        ran = true;
        // Only the first matching record runs.
        break;
      }
    }
    currentDay = day;
    return ran;
  }

  /**
   * The same hold of 40 that day 36 sets while it waits.
   */
  private static void resetSpeed()
  {
    cursorHold = 40;
  }

  /**
   * Gives pending state 0x2C to every in-use slot unit that acted this turn; unlike sendHome it
   * does not check whether the unit is free to act.
   */
  private static void retreatTeam()
  {
    for( int i = 0; i < 5; i++ )
    {
      if( slotState[ i ][ 0 ] != 0 && slotState[ i ][ 1 ] == currentTurn )
      {
        actors[ i ].pendingState = 0x2C;
      }
    }
  }

}
