/*
 * Runs a whole game on a 128-by-128 full-screen canvas. The run thread repaints about every 83 ms,
 * and each paint turns the keys held since the last frame into pressed and released masks before
 * render dispatches on the integer state: boot text, opening, main menu, stage loading, play,
 * wipes, the in-game menu and a soft-key confirm bar. Assets come from .pak resources through
 * loadResource and seekResource, which share one static stream that every loader must close after
 * reading. During play, collectVisible picks on-screen objects from two layers of 48 slots,
 * raiseAlarm and the per-frame decay move a 0 to 1000 alarm gauge, and per-stage scripts edit the
 * map, move the camera and show popups. Progress, stats and the sound flags persist in the first
 * record of one record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Every field except hudSprite and hudCache is static, so GameObject code and scripts reach shared
 * game state through the class name while those two belong to the canvas instance.
 */
public class GameScreen extends FullCanvas implements Runnable {

    public static Random random;
    public static Graphics graphics;
    public static InputStream resourceStream;
    /**
     * Counts frames inside the current state; state changes set it to 0, and many screens draw
     * once when it reaches 1 and then only watch keys.
     */
    public static int frameTick = 0;
    /**
     * Camera position in pixels shifted left by 8; drawScene passes scrollX>>8 to the map and
     * reads back the view the map settled on.
     */
    public static int scrollX;
    public static int scrollY;
    public static GameObject player;

    /**
     * Eleven shades from black at index 0 to the base color at index 10, built by initGame.
     */
    public static int[] gradientColors;

    public static MapView level;
    public static int stageIndex;
    public static int subState;
    public static int[] menuPath;
    public static int menuDepth;
    public static int menuCursor;
    public static boolean musicEnabled = true;
    /**
     * Confirm-bar setup for state 23: [0] first of two label texts, [1] and [2] the command codes
     * run by soft key 2 and soft key 1, [3] the bar color, [4] which screen showNotify must redraw
     * behind the bar.
     */
    public static int[] stateParams;
    /**
     * Checkpoint copy of a type 2 script; when present, loadScripts configures the player from it
     * instead of the level record.
     */
    public static int[] savedState;
    public static int[] savedCounters;
    /**
     * Seven 16-bit values where 0xFFFF means unset; persistState stores the sum of the set ones in
     * the last slot on each save.
     */
    public static int[] progress;
    public static int[] counters;
    /**
     * stats[0] unlocked stage count, stats[1] set by the menu key code and cleared on load,
     * stats[2] stage to resume, stats[3] nonzero keeps stageIndex from advancing after a clear,
     * stats[4] bumped on each initGame.
     */
    public static int[] stats;
    /**
     * Sized to the code string so codeIndex reaching its length means the full sequence was typed.
     */
    public static byte[] codeBuffer = new byte["19371".length()];
    public static byte codeIndex;
    /**
     * Alarm level from 0 to 1000; gaugeBase plus gaugeBonus is the floor it decays toward when not
     * overloaded.
     */
    public static int gauge;
    public static int gaugeBase;
    public static int gaugeBonus;
    /**
     * Set once the gauge passes 1000 and kept until the gauge decays back to 0 in state 12.
     */
    public static boolean overloaded = false;
    public static boolean warning = false;
    public static Tile[] sprites;
    /**
     * All objects of the stage in two layers of 48 slots; activeObjects is rebuilt from them each
     * frame by collectVisible.
     */
    public static GameObject[][] objectSlots;
    public static GameObject[] activeObjects;
    public static Tile[] tilesets;
    public static int activeCount;

    /**
     * fontMap turns a byte character code into a glyph frame; fontMetrics holds glyph spacing,
     * line height and space width in that order.
     */
    public static short[][] fontMap;
    public static short[][] fontMetrics;
    /**
     * Font color last pushed into the font tile; drawTextLines recolors only when the requested
     * color differs, so setting -1 forces a recolor.
     */
    public static int lastTextColor;
    public static byte[][] texts;

    public static byte[] popupText = null;
    public static int popupColor;
    public static int popupDelay;
    public static int popupTimer;
    public static int popupX;
    public static int popupY;

    /**
     * One past the highest script index loaded; runScript treats any index at or above it as a
     * built-in event.
     */
    public static int scriptCount;

    // key masks as produced by keyToMask
    public static int keyUp = 513;
    /**
     * Each direction mask joins an arrow bit with a digit bit, so either key matches: keyDown
     * 32770 is 2 for the down arrow plus 0x8000 for key 8.
     */
    public static int keyDown = 32770;
    public static int keyLeft = 2052;
    public static int keyRight = 8200;
    public static int keyFire = 4112;
    public static int keyZero = 131072;
    public static int key1 = 256;
    public static int key3 = 1024;
    public static int key7 = 16384;
    public static int key9 = 65536;

    /**
     * Entries in tilesets.pak and the palette frame chosen for each; runStage sets all four to -1
     * before loading a level, and loadTilesets stops at the first -1.
     */
    public static byte firstTileset;
    public static byte secondTileset;
    public static byte firstPalette;
    public static byte secondPalette;

    /**
     * Rows are script choices and columns stage indices; raiseAlarm uses row 2, triggerOverload
     * row 4 for the source and row 3 for the others.
     */
    public static short[][] guardScripts
        = { {  87,  87,  87,  87,  86,  87 },
            {  89,  91,  90,  92,  89,  91 },
            {  96,  99, 102,  99,  93,  95 },
            {  98, 102, 107, 103,  94,  96 },
            { 101, 108, 116, 106,  96,  98 } };

    public static short[] turretScripts = {13, 13, 13, 13, 13, 13};
    public static short[] cameraScripts = {8, 8, 8, 8, 8, 8};
    public static short[] sentryScripts = {5, 5, 5, 5, 5, 5};

    public static int[] palette = { -339968, -5373895, -12254081, -118783,
            -14155621, -16775911, -1181185, -5382407,
            -394774, -5582901, -16776961, -16777216 };
    public static byte[] killAlarmShift = { 1, 2, 2, 2, 2, 2 };
    public static byte[] knockOutAlarmShift = { 5, 5, 5, 5, 5, 5 };
    /**
     * collectVisible shifts the stage increment right by these for each alarmed kind 2 object:
     * stage 0 adds 250>>2 = 62 normally and 250>>5 = 7 when the object has flag 8.
     */
    public static byte[] bodyAlarmShift = { 2, 3, 3, 3, 3, 3 };
    public static byte[] hiddenBodyAlarmShift = { 5, 5, 5, 5, 5, 5 };
    /**
     * raiseAlarm adds these in full, halved or quartered by cause; gaugeDecay is added each play
     * frame while the gauge sits above its floor or is overloaded.
     */
    public static short[] gaugeIncrements = { 250, 250, 250, 300, 300, 250 };
    public static byte[] gaugeDecay = { -10, -10, -10, -10, -10, -10 };

    /**
     * Text indices of the entries in the current main-menu list; runMenuAction draws three of them
     * around menuCursor.
     */
    public static byte[] menuItems = null;
    public static byte[] mainMenuItems = { 6, 7, 8, 9, 5 };
    public static byte[] optionsMenuItems = { 11, 12, 10 };
    public static byte[] subMenuItems = { 13, 10 };
    public static byte[] soundMenuItems = { 22, 24, 10 };

    /**
     * Compared by reference in loadResource, so repeated calls with the same string literal skip
     * rereading the header.
     */
    public static String currentResource;
    public static int resourceCount;
    /**
     * Offsets count from the end of the header; each size is the gap to the next offset, so the
     * last entry's size stays 0.
     */
    public static int[] resourceOffsets;
    public static int headerSize;
    public static int[] resourceSizes;

    public static boolean hudVisible = true;
    public GameObject hudSprite;
    /**
     * Last drawn HUD values: [0] player timer, [1] flag 8 as 0 or 1, [2] attributes[5], [6]
     * attributes[7]; -1 forces that part to redraw.
     */
    public int[] hudCache = new int[] { -1, -1, -1, -1, -1, -1, -1, -1 };

    public static boolean vibrationEnabled = true;
    public static boolean soundEnabled = true;
    public static Sound[] sounds = new Sound[12];
    public static int currentSound = -1;
    public static short[][] scripts = new short[200][];

    /**
     * prevKeys is the key set seen by the last paint; heldKeys is filled by the key callbacks, and
     * pendingReleases holds releases that arrived before any paint saw the press.
     */
    public static int prevKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    private static int heldKeys;
    private static int pendingReleases;

    /**
     * -1 ends the run loop, which then saves and closes the application.
     */
    public static int state;
    public static long frameStartMillis;
    public static boolean paused = false;

    /**
     * Pauses drawing when the canvas is hidden; normal play is redirected to the in-game menu so
     * resuming does not drop straight back into action.
     */
    public void hideNotify() {
	paused = true;
	if (state==17) {
	    state = 12 ;
	    level.dirty = true;
	}
	if (state == 12) {
	    // subState 1000 and 1001 are the clear and failure countdowns, which are left running.
	    if (subState==0) {
		state = 16;
	    }
	} else {
	    // In the main menu, subState 0 makes the next frame rerun the menu setup action and redraw
	    // it.
	    subState = 0;
	}
    }

    /**
     * On return, redraws what a confirm bar was covering, chosen by stateParams[4]: 11 the main
     * menu logo and items, 16 the in-game menu panel, 14 the failure wipe replayed from its start.
     */
    public void showNotify() {
	Tile.bindGraphics(graphics);

	if (level!=null) {
	    level.dirty = true;
	}

	if (state==23) {
	    if (stateParams[4]==11) {
		runMenuAction( 2 );
		runMenuAction( 10 );
	    }

	    if (stateParams[4]==16) {
		drawGameMenu( 2 );
	    }

	    if (stateParams[4]==14) {
		state =14;
	    }
	}
	paused = false;
	// With frameTick back at 0, the next render sees frameTick 1 and state 23 repaints its bar
	// over the redrawn screen.
	frameTick=0;
	popupText=null;
    }

    /**
     * Reads a pak header: a 2-byte little-endian entry count, then one 4-byte little-endian offset
     * per entry; with 3 entries headerSize is 2 + 3*4 = 14. Returns false on any read failure.
     */
    public static boolean loadResource(String name) {
	if (name == currentResource) {
	    return true;
	}
	currentResource = name;
	try {
	    // getResourceAsStream on String's class with the leading slash resolves the name from the
	    // root of the application jar.
	    resourceStream = currentResource.getClass().getResourceAsStream(name);
	    resourceCount = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8;
	    headerSize = 2 + (resourceCount << 2);
	    resourceOffsets = new int[resourceCount];
	    resourceSizes = new int[resourceCount];
	    for (int i = 0; i < resourceCount; i++) {
		resourceOffsets[i] = resourceStream.read() & 0xff | (resourceStream.read() & 0xff) << 8
			| ((resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24);
		if (i != 0) {
		    resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
		}
	    }
	    // Only the header is kept; seekResource reopens the stream for each entry.
	    resourceStream.close();
	    resourceStream = null;
	    System.gc();
	    return true;
	} catch (Exception e) {
	    return false;
	}
    }

    /**
     * Reopens the current pak and skips to the entry start; an out-of-range index leaves
     * resourceStream untouched, and the caller must close the stream.
     */
    public static void seekResource(int index) {
	if (index >= 0 && index < resourceCount) {
	    try {
		resourceStream = currentResource.getClass().getResourceAsStream(currentResource);
		resourceStream.skip(resourceOffsets[index] + headerSize);
	    } catch (Exception ignored) {}
	}
    }

    /**
     * Builds shared tables and loads every asset used outside stages: frame table 0, sprites,
     * sounds, fonts and the font tile. progress and stats are allocated only when still null, so
     * boot values survive, and stats[0]=1 before loading leaves one stage unlocked when no record
     * exists.
     */
    public void initGame(Graphics graphics)
    {

      gradientColors = new int[11];
      for (int i = 0 ; i <= 10; i++) {
	// occ is the share of black: i=10 gives 0 and the base color, i=5 gives 50 and a half-dark
	// shade, i=0 gives pure black.
	gradientColors[i]=blendColor(-8063348,0xff000000,100*(10-i)/10);
      }
      stateParams = new int[ 5 ];

      random = new Random();
      menuPath = new int[ 10 ];
      counters = new int[ 9 ];
      savedCounters = new int[ 9 ];
      if (progress==null) {
	progress = new int[ 7 ];
	for (int i=0; i<7 ; i++) {
	    progress[i] = 0xffff;
	}
      }

      if (stats==null) {
	stats = new int[ 5 ];
      }
      stageIndex = 0;
      menuItems=mainMenuItems;
      stats[0]=1;
      Tile.bindGraphics(graphics);

      GameObject.animFrames = new byte[25][][];
      loadResource("/actions.pak");
      seekResource(0);
      GameObject.loadFrames( resourceStream,0);
      try {
	  resourceStream.close();
	  resourceStream=null;
      } catch (Exception ignored) {}
      loadSprites();
      loadSounds();
      loadFonts();
      loadFontSprites();

      persistState(false);
      stats[4]++;
    }

    /**
     * Per-frame dispatcher; each case draws its screen and moves to the next state when its step
     * function reports completion.
     */
    public void render(Graphics graphics)
    {

      GameScreen.graphics = graphics;

      frameTick++;
      Tile.bindGraphics(graphics);
      // The first test is implied by the second, so collection runs every 64 frames.
      if ( (frameTick & 0xf)==0 && (frameTick & 0x3f)==0) {
	  System.gc();
      }
      // Requests light 0 at level 100 every frame through the device control API.
      DeviceControl.setLights(0,100);
      switch (state) {

      // Boot: frame 1 starts fresh progress and stats, loads the saved record and draws the first
      // text of group 6; after 32 frames it moves to the logo.
      case 0:
	// boot
	  if (frameTick==1) {
	      progress = new int[ 7 ];
	      for (int i=0; i<7 ; i++) {
		  progress[i] = 0xffff;
	      }
	      stats = new int[ 5 ];
	      stats[0]=1;

	      persistState(false);

	      stats[4]++;

	      Tile.bindGraphics(graphics);
	      loadFonts();
	      loadFontSprites();
	      loadTexts(6);
	      graphics.setColor(0xff000000);
	      graphics.setClip(0,0,128,128);
	      graphics.fillRect(0,0,128,128 );
	      drawTextLines(texts[0], 0, 64, 64, -8063348,3);
	  } else if (frameTick>=32) {
	      frameTick=0;
	      state=1;
	  }
	break;

      // Frame 1 draws the second text of group 6; frame 2 leaves at once, so the text stays on
      // screen while state 5 runs the slow initGame.
      case 1:
	  // logo
	  if (frameTick==1) {
	      Tile.bindGraphics(graphics);
	      graphics.setColor(0xff000000);
	      graphics.setClip(0,0,128,128);
	      graphics.fillRect(0,0,128,128 );
	      drawTextLines(texts[1], 0, 64, 64, -8063348,3);
	  } else {
	      frameTick=0;
	      state=5;
	  }
	break;

      case 5:
	// intro
	  initGame(graphics);
	  frameTick=0;
	  subState=0;
	  state=10;
	  frameTick=0;
	  break;

      // drawOpening reports true when the opening ends, which starts the main menu at setup step
      // 0.
      case 10:
	if (drawOpening(frameTick)) {
	    state = 11;
	    frameTick = 0;
	    subState = 0;
	}
	break;

      case 11:
	// menu

	if (subState==-1) {
	    // subState -1 only reloads menu texts; the next frame runs setup action 0, which returns
	    // true and moves subState to 2 so the logo is redrawn each frame without rerunning setup.
	    subState=0;
	    runMenuAction( -1 );
	    break;
	}

	if (runMenuAction( subState )) {
	    subState=2;
	}

	runMenuAction(10);

	// the key sequence 1-9-3-7-1 unlocks every stage
	if (pressedKeys!=0 && stats[1]==0) {
	    int code;

	    // A wrong key restarts the match, and the wrong key is not retried as a first digit: after
	    // 1 1 the typist must start again from 1. Any key other than 1, 3, 7 or 9 yields 0, which
	    // never matches.
	    if ((pressedKeys & key1)!=0) {
		code='1';
	    } else if ((pressedKeys & key3)!=0) {
		code='3';
	    } else if ((pressedKeys & key7)!=0) {
		code='7';
	    } else if ((pressedKeys & key9)!=0) {
		code='9';
	    } else {
		code=0;
	    }

	    if ("19371".charAt(codeIndex)==code) {
		codeBuffer[ codeIndex++ ]=(byte) code;
		if (codeIndex>=codeBuffer.length) {
		    playSound(2,1,100,0);
		    // stats[1] stops further matching; stats[0]=6 unlocks all six stages.
		    stats[1]=1;
		    stats[0]=6;
		}
	    } else {
		codeIndex=0;
	    }
	}

	if ((pressedKeys & keyDown)!=0) {
	    playSound(1, 1, 100, 0);

	    // The cursor wraps: down from the last item goes to item 0, up from item 0 to the last.
	    menuCursor++;
	    if (menuCursor>=menuItems.length) {
		  menuCursor = 0;
	    }
	}

	if ((pressedKeys & keyUp)!=0) {
	    playSound(1, 1, 100, 0);

	    menuCursor--;
	    if (menuCursor<0) {
		  menuCursor = menuItems.length-1;
	    }
	}

	if ((pressedKeys & keyLeft)!=0) {
	    playSound(1, 1, 100, 0);

	    if (menuDepth>0) {
		// A menu id is the cursor position plus one, plus sixteen times the parent's id: in the
		// sound list (parent 2) the first row gives 0x21; in the stage list (parent 18) the first
		// row gives 0x121, which cycles stageIndex through the unlocked stages.
		switch ((menuCursor+1)+(menuPath[ menuDepth-1 ])*16) {

		case 0x21:
		    soundEnabled =! soundEnabled;
		    break;

		case 0x22:
		    musicEnabled =! musicEnabled;
		    break;

		case 0x51 :
		case 0x121 :
		    stageIndex--;
		    if (stageIndex<0) {
			stageIndex = stats[0]-1;
		    }
		    break;
		}
	    }
	}

	if ((pressedKeys & keyRight)!=0) {
	    playSound(1, 1, 100, 0);
	    if (menuDepth>0) {
		switch ((menuCursor+1)+(menuPath[ menuDepth-1 ])*16) {

		case 0x21:
		    soundEnabled =! soundEnabled;
		    break;

		case 0x22:
		    musicEnabled =! musicEnabled;
		    break;

		case 0x51 :
		case 0x121 :
		    stageIndex++;
		    if (stageIndex>=stats[0]) {
			stageIndex = 0;
		    }
		    break;
		}
	    }
	}

	// Fire, key 5 or soft key 1 (0x200000) select the highlighted item.
	if ((pressedKeys & (keyFire|0x200000))!=0) {

	    popupText=null;

	    // menuPath is a stack of ids, one per depth; zeroing the next level marks that it has no
	    // remembered cursor.
	    menuPath[menuDepth]=(menuCursor+1);
	    if (menuDepth>0) {
		menuPath[menuDepth]+=(menuPath[ menuDepth-1 ])*16;
	    }

	    menuPath[menuDepth+1]=0;

	    // Tells showNotify that a confirm bar opened from here must redraw the main menu.
	    stateParams[4]=11;

	    switch(menuPath[menuDepth]) {

	    case 1:
		menuItems = optionsMenuItems;
		resetState(true);
		break;

	    case 2:
		menuItems = soundMenuItems;
		break;

	    case 3:
		// Help screen; drawHelp pages through help texts.
		state=21;
		frameTick=0;
		subState=0;
		break;

	    case 4 :
		persistState(true);

		state=23;
		frameTick=0;

		// Quit bar labelled by texts 0 and 1: soft key 2 runs command 1, save and exit, while soft
		// key 1 runs command 2, back to the main menu.
		stateParams[0]=0;
		stateParams[1]=1;
		stateParams[2]=2;
		stateParams[3]=gradientColors[10];
		break;

	    // Continue: starts at the saved resume stage with normal progression; sprites[8] is
	    // dropped to free the logo tile during play.
	    case 5:
		subState=0;
		resetState(true);
		stats[3]=0;
		stageIndex=stats[2];
		sprites[8]=null;

		state=15;
		frameTick=0;
		break;

	    // Options row 1 (id 17) starts a new game from stage 0.
	    case 17:
		sprites[8]=null;
		stats[3]=0;
		state=15;
		frameTick=0;
		stageIndex=0 ;
		subState=0;
		break;

	    case 18:
		stats[3]=1;
		menuItems = subMenuItems;
		break;

	    // The decrement cancels the increment after the switch, so the list stays at the same
	    // depth; the cursor then comes from the stored id, 33 & 15 - 1 = 0.
	    case 33:
		menuDepth--;
		soundEnabled =! soundEnabled;
		stopSound();
		break;

	    case 34:
		menuDepth--;
		musicEnabled =! musicEnabled;
		break;

	    case 81:
	    case 289:
		sprites[8]=null;

		state=15;
		frameTick=0;
		break;

	    // Any other id acts as back. In the sound list at depth 1, back drops depth to 0, sets -1
	    // and the main list; the increment below brings depth to 0, and menuPath[0]=2 puts the
	    // cursor on row 1, the sound entry.
	    default:

		playSound( 3, 1, 100, 1 );

		menuDepth--;

		if (menuDepth<=0) {
		    menuDepth=-1;
		    menuItems = mainMenuItems;

		} else {

		    persistState(true);

		    // From depth 2 this pops twice and selects the list of the grandparent id; the
		    // increment below returns to depth 1, whose stored id restores the cursor: id 18 gives
		    // 18 & 15 - 1 = 1.
		    switch ( menuPath[ --menuDepth ] ) {

			case 1:
			    menuItems = optionsMenuItems;
			    break;

			case 2:
			    menuItems = soundMenuItems;
			    break;

			default:
			    menuItems=mainMenuItems;
		    }
		}
	    }
	    playSound(2,1,100,0);

	    menuDepth++;

	    // Entering a new list starts at row 0, except right after the quit bar (id 4), where the
	    // cursor is left where it was.
	    if (menuPath[menuDepth] != 0) {
		    menuCursor = (menuPath[menuDepth] & 15) - 1;
	    } else {
		    if (menuPath[menuDepth -1]!=4) {
			    menuCursor = 0;
		    }
	    }
	}
	break;

	case 12:

	    // counters[0] grows once per 16 frames, about every 1.3 seconds at the 83 ms frame pace.
	    if ( (frameTick&15)==0) {
               counters[ 0 ]++;
	    }

	    // While warning holds, cause 3 is re-checked every frame, adding a quarter increment each
	    // time until it clears.
	    if (warning) {
		raiseAlarm(player, 3);
	    }

	    // With floor 200 and gauge 500 on stage 0, the gauge loses 10 a frame until it is at or
	    // below 200, then snaps to 200. When overloaded it falls from 1000 to 0 in 100 frames
	    // regardless of the floor, then guards are calmed.
	    if (overloaded) {
	       if (gauge<=0) {
		   overloaded=false;
		   calmGuards();
	       } else {
		   gauge+= gaugeDecay[ stageIndex ];
	       }
	    } else {
		if ( gauge > gaugeBase+gaugeBonus ) {
		    gauge += gaugeDecay[ stageIndex ];
		} else {
		    gauge = gaugeBase+gaugeBonus;
		}
	    }

	    // A floor over 1000 forces overload at once and trims gaugeBase so the floor equals 1000.
	    if (gaugeBase+gaugeBonus > 1000) {
		gauge = 1000;
		gaugeBase=1000-gaugeBonus;
		overloaded=true;
	    }

	    // The camera moves by whole screens: 7<<12 is 112 pixels and 15<<11 is 120 pixels in the
	    // shifted units, the size of the play view; here it moves at most one screen per frame.
	    if (player.posX - scrollX<0) {
		scrollX -= 7 << 12;
	    }

	    if (player.posX- scrollX>0x7000 ) {
		scrollX += 7 << 12;
	    }

	    if (player.posY- scrollY<0) {
		scrollY -= 15 << 11;
	    }

	    if (player.posY- scrollY>(15 << 11) ) {
		scrollY += 15 << 11;
	    }

	    GameScreen.graphics = graphics;
	    Tile.bindGraphics(graphics);

	    // Must run first: it rebuilds activeObjects, visibility flags and gaugeBonus, which the
	    // steps below read.
	    collectVisible();

	    // Any view movement re-applies overload to newly visible objects or calms the alarmed
	    // ones.
	    if (level.dx != 0 || level.dy!=0) {
		// The view movement test reads level.dx and level.dy, which reflect the previous frame's
		// map scroll.
		if (overloaded) {
		    triggerOverload(player);
		} else {
		    calmGuards();
		}
	    }

	    // Animation frames advance before drawing; update runs after drawing, so changes made by
	    // update show from the next frame.
	    for (int i=0; i<activeCount; i++) {
		if (activeObjects[i]==null) {
		    continue;
		}

		activeObjects[i].advanceFrame();
	    }

	    if (player.kind == 1 &&  (player.flags & 512)!=0) {
		player.aim();
	    }

	    drawScene();

	    for (int i=0; i<activeCount; i++) {
		if (activeObjects[i]==null) {
		    continue;
		}

		// Hidden objects (flag 0x20) are updated too: areas, timers and overload triggers start
		// hidden and only their update fires them.
		if (activeObjects[i].kind==9) {
		    continue;
		}

		// Kind 9 objects are drawn but never get update calls here.
		activeObjects[i].update();
	    }

	    // Set by built-in event 1000; the clear wipe starts at once.
	    if (subState==1000) {
		state=13;
		frameTick=0;
		hudVisible=false;
		break;
	    }

	    // Set by built-in event 1001; play continues for 10 more frames before the failure wipe.
	    if (subState==1001) {
		if (frameTick>=10) {
		    state=14;
		    frameTick=0;

		    hudVisible=false;
		}
		break;
	    }

	    // Soft key 2 or the pound key opens the in-game menu at its setup step.
	    if (( pressedKeys & 0x400000)!=0) {
		runScript(1003,null);
		subState=0;
		state=16;
	    }
	    break;

	case 13:

	    // After the wipe the stage data is dropped; stageIndex advances unless stats[3] is set,
	    // and passing stage 5 leads to the ending instead of the next stage card.
	    if (drawClearWipe(frameTick)) {
		resetState(true);
		if (stats[3]==0) {
		    stageIndex++;
		}

		if (stageIndex>=6) {
		    state=19;
		} else {
		    state=15;
		}
		frameTick=0 ;
		subState=0;
	    }

	    break;

	case 14:
	    // Failure bar with texts 2 and 3 in red: soft key 2 runs command 3, retry, and soft key 1
	    // runs command 2, main menu.
	    if (  drawFailureWipe( frameTick ) ) {

		state = 23;
		frameTick=0 ;

		stateParams[0]=2;
		stateParams[1]=3;
		stateParams[2]=2;
		stateParams[3]=0xffff0000;
		stateParams[4]=14;
	    }
	    break;

	case 15:
	    // Frame 1 draws the stage card; from frame 3 one runStage step runs per frame, indices 0
	    // to 5, so the card stays up while loading and play starts at frame 8.
	    if (frameTick==1) {
		drawStageCard();
		persistState(true);
	    } else if (runStage( frameTick-3 )) {
		System.gc();
		subState=0;
		state=12;

		graphics.setColor(0xff000000);
		graphics.setClip(0,0, 128,128 );
		graphics.fillRect(0, 0, 0x80,0x80 );
	    }
	    break;

	case 16:
	    // in game menu
	    if (drawGameMenu( subState )) {

		// drawGameMenu steps: 0 sets up and 1 does nothing, both returning true to advance; 2
		// draws the panel and returns false, so it repeats each frame; 4, set by the resume item,
		// returns true and returns to play.
		if (subState==4) {
		    subState=0;
		    loadTexts(stageIndex);
		    level.dirty = true;

		    state=12;
		} else {
		    subState ++;
		}
	    }

	    // Six rows wrap, matching the six lines of the panel text.
	    if ((pressedKeys & keyUp)!=0) {
		menuCursor--;
		if (menuCursor<0) {
		    menuCursor=5;
		}
	    }

	    if ((pressedKeys & keyDown)!=0) {
		menuCursor++;
		if (menuCursor>=6) {
		    menuCursor=0;
		}
	    }

            // Left or right flips the sound row (2) and the music row (3).
            if ( (pressedKeys & (keyLeft|keyRight))!=0) {
		switch ( menuCursor ) {
		    case 2 :
			soundEnabled=!soundEnabled;
			break;

		    case 3 :
			musicEnabled=!musicEnabled;
			break;
		}
	    }

	    if ((pressedKeys & (keyFire|0x200000))!=0) {

		lastTextColor=-1;
		// 16 tells showNotify to redraw this menu behind a confirm bar.
		stateParams[4]=16;
		// Bar labels texts 0 and 1; soft key 1 runs command 4, back to this menu. Soft key 2 runs
		// the command each row stores: row 1 command 0, restart the stage, or move to the next one
		// once the key code was entered; row 4 command 2; row 5 command 1.
		stateParams[0]=0;
		stateParams[2]=4;
		stateParams[3]=gradientColors[10];

		playSound(2,1,100,0);

		switch(menuCursor) {

		    case 0:
			loadTexts(stageIndex);
			subState=4;
			break;
		    case 1:
			state=23;
			frameTick=0;
			stateParams[1]=0;
			break;

		    case 2:
			soundEnabled=!soundEnabled;
			break;

		    case 3:
			musicEnabled=!musicEnabled;
			break;

		    case 4:
			state=23;
			frameTick=0;
			stateParams[1]=2;
			break;

		    case 5:
			state=23;
			frameTick=0;
			stateParams[1]=1;
			break;
		}
		persistState ( true );
	    }

	    break;

	case 18:
	    // tickPause and tickIdle always report true, so states 18 and 20 pass through in a single
	    // frame.
	    if (tickPause( frameTick )) {

		state=11;

		subState=0;
		stageIndex=0;
		frameTick=0;
	    }
	    break;

	case 19:
	    if (drawEnding( frameTick )) {

		state=20;
		menuCursor=0;
		subState=0;

		stageIndex=0;
		frameTick=0;
	    }
	    break;

	case 20:
	    if (tickIdle(frameTick)) {

		state=11;
		menuCursor=0;
		subState=0;

		stageIndex=0;
		frameTick=0;
	    }
	    break;

	case 21:
	    // Help returns to the main menu at row 0 and stage 0.
	    if (drawHelp( frameTick )) {

		state=11;
		menuCursor=0;
		subState=0;

		stageIndex=0;
		frameTick=0;
	    }
	    break;

	case 22:
	    // reload
	    if (frameTick==1) {
		// Retry path: the stage card shows for one frame, then objects and scripts are rebuilt
		// over the level, tilesets and frame tables kept by resetForRetry.
		drawStageCard();

	    } else {

		reloadStage();
		System.gc();
		subState = 0;
		state = 12 ;
		graphics.setColor( 0xff000000 );
		graphics.setClip( 0, 0, 128 , 128 );
		graphics.fillRect( 0, 0, 128 , 128 );
	    }
	    break;

	case 23:

	    // The bar is one line height plus 5 pixels at the bottom, filled with the bar color 80%
	    // toward black and topped by a 40% line; left and right labels are drawn in the bar color.
	    if (frameTick==1) {

		graphics.setClip( 0 ,0,128,128 );
		graphics.setColor( blendColor(stateParams[3], 0xff000000, 80) );
		graphics.fillRect( 0, 128-fontMetrics[0][1]-5, 0x80, fontMetrics[0][1]+5 );

		graphics.setColor( blendColor(stateParams[3], 0xff000000, 40) );
		graphics.drawLine( 0, 128-fontMetrics[0][1]-5, 128, 128-fontMetrics[0][1]-5);

		Tile.bindGraphics(graphics);

		drawTextColored( texts[stateParams[0]+1], 0, 1, 127,
                    blendColor(stateParams[3], 0xff000000, 80), stateParams[3], 36 );

		drawTextColored( texts[stateParams[0]], 0, 127, 127,
                    blendColor(stateParams[3], 0xff000000, 80), stateParams[3], 40 );
	    }
	    // either soft key
	    if (   ( pressedKeys & 0x600000)!=0) {

		// Both soft keys close the bar, which is blanked one pixel taller than drawn to remove its
		// top line.
		playSound(2,1,100,1);

		frameTick=0;
		subState=0;
		stateParams[4]=0;

		int commandIndex=1;

		// Soft key 2 or pound (0x400000) picks stateParams[1]; soft key 1 leaves index 1 and picks
		// stateParams[2].
		if ((pressedKeys & 0x480000) != 0) {
		    commandIndex=0;
		}

		graphics.setColor(0);
		graphics.fillRect(0, 128-fontMetrics[0][1]-6, 128, fontMetrics[0][1]+6);

		switch ( stateParams[1+commandIndex]) {

		case 4:
		    level.dirty = true;
		    state=16;
		    break;

		case 3:
		    // counters[5] counts retries and is the one counter resetForRetry does not roll back.
		    counters[ 5 ]++;
		    resetForRetry();

		    state=22;
		    break;

		case 2 :
		    resetState(true);
		    state=11;

		    // subState -1 makes the menu reload its texts before setup.
		    subState=-1;
		    stageIndex=0;
		    break;

		case 1:
		    persistState(true);

		    // State -1 stops the run loop, which saves again and destroys the application.
		    state=-1;
		    break;

		case 0:

		    // Restarts the current stage, or moves to the next unlocked one, wrapping to 0, when
		    // the key code has been entered.
		    resetState(true);
		    if (stats[1]!=0) {
			stageIndex++;
			if (stageIndex >= stats[0]) {
			    stageIndex = 0;
			}
		    }

		    state=15;
		    break;
		}
	    }
	    break;
	}
    }


    /**
     * Draws one play frame: the map first, then active objects, the HUD, black side borders and
     * any popup. Borders are painted after objects so sprites overlapping the edges are cut to the
     * 112-pixel view.
     */
    public void drawScene () {

      level.scrollTo( scrollX>>8, scrollY>>8);
      level.paint (graphics);

      // Reading the view back keeps scrollX and scrollY within whatever limits the map applied
      // during scrollTo.
      scrollX = level.vx<<8;
      scrollY = level.vy<<8;

      Tile.bindGraphics(graphics);
      graphics.setClip(8,0,112,120);
      for (int i = 0 ; i < activeCount; i++) {
	if (activeObjects[ i ]==null) {
	    continue;
	}

	// The origin is shifted 8 pixels left to match the map's offX of 8, the width of the left
	// border.
	activeObjects[ i ].render((level.vx-8)<<8, level.vy<<8);
      }
      graphics.setClip(0, 0, 0x80, 0x80);

      drawHud();

      graphics.setColor(0);
      graphics.setClip(0,0,0x80,0x80);
      graphics.fillRect(0,0,8,120);
      graphics.fillRect(120,0,8,120);

      if (popupText!=null) {
	Tile.bindGraphics(graphics);
       graphics.setClip(0,0,128,128);
       drawTextLines( popupText, 0,  popupX, popupY, popupColor, 3 );
       // popupDelay counts frames; the popup disappears the frame it reaches 0.
       popupDelay--;

       if (popupDelay<=0) {
	   popupText=null;
       }
      }
   }

    /**
     * Draws the bottom 8-pixel strip at y 120, redrawing each part only when its value differs
     * from hudCache; the gauge bar and the last sprite are drawn every frame.
     */
    public void drawHud () {

	if (hudVisible==false) {
	    // Forgets what was drawn, so everything is drawn again once the HUD shows.
	    for (int i = 0; i<hudCache.length; i++) hudCache[ i ]= -1;
	    // The strip is blanked so the play view can use the full height without old HUD pixels
	    // left behind.
	    graphics.setColor(0);
	    graphics.setClip(0,0,0x80,0x80);
	    graphics.fillRect(0,0,0x80,0);
	    graphics.fillRect(0,120,0x80,8);
	    return;
	}

	Tile.bindGraphics(graphics);

	// A change in attributes[7] also redraws the timer bar, which lies under the attributes[7] bar
	// drawn next.
	if (player.attributes[7]!=hudCache[6]) {
	    hudCache[0]=-1;
	}

	if (player.timer!=hudCache[0]) {

	    hudCache[0]=player.timer;
	    hudSprite.setAnimation(0);

	    int [] bar=hudSprite.computeBounds();
	    bar[1]+=120;
	    bar[3]+=120;

	    // The timer fills the bar out of 60: a 30-pixel bar with timer 30 is 15 pixels wide.
	    int width = (( (bar[2]-bar[0])*player.timer) /60);

	    graphics.setColor(0xff000000);
	    graphics.fillRect(
		bar[0], bar[1], (bar[2]-bar[0]), bar[3]-bar[1] );

		graphics.setColor(-14418106);
		graphics.fillRect( bar[0], bar[1], width, (bar[3]-bar[1]) );

	    hudSprite.drawSprite(0, -(15<<11));
	}

	if (player.attributes[7]<119) {

	    hudSprite.sprite.setFrame(3);
	    hudSprite.setAnimation( 1 );

	    int [] bar= hudSprite.computeBounds();

	    if (player.attributes[7]>0) {
		// The bar is clipped to (value+1)/120 of its width: 59 shows half, 118 shows 119/120; 119
		// and above skip the bar.
		int width = ((bar[2]-bar[0])*(player.attributes[7]+1))/120;
		bar[1]+=120;
		bar[3]+=120;

		graphics.setClip(bar[0],bar[1],width,(bar[3]-bar[1]));
		hudSprite.drawSprite(0, -(15<<11));
		graphics.setClip(0,0,0x80,0x80);
	    }
	    hudSprite.sprite.setFrame(0);

	}

	hudCache[6] = player.attributes[7];

	// player energy bar
	int shiftBar = -12544;

	// shiftBar is -49 pixels in shifted units, so subtracting shiftBar>>8 moves the bar 49 pixels
	// right, matching where the sprite is drawn.
	hudSprite.setAnimation( 4 );

	int [] bar = hudSprite.computeBounds();

	bar[0]-=shiftBar>>8;
	bar[2]-=shiftBar>>8;

	bar[1]+=120;
	bar[3]+=120;

	graphics.setColor(0xff000000);
	graphics.fillRect( bar[0], bar[1], (bar[2]-bar[0]), bar[3]-bar[1] );

	// Overloaded: sprite color 4 alternates every frame and red fills gauge/1000 of the bar, so a
	// 40-pixel bar at gauge 250 shows 10 red pixels.
	if (overloaded) {
	    if (( frameTick & 1 ) == 0 ) {
		hudSprite.sprite.colors[4]=-256;
	    } else {
		hudSprite.sprite.colors[4]=-3328;
	    }

	    int width = ( (bar[2]-bar[0])*gauge) /1000;
	    graphics.setColor(0xffff0000);
	    graphics.fillRect(bar[0], bar[1], width, (bar[3]-bar[1]) );

	} else {
		// Above the floor, red covers the span from the floor to the gauge; the floor part is
		// drawn over it, shading from the base color toward orange as the floor rises, 50% at a
		// floor of 500.
		if ( ( (gaugeBase+gaugeBonus) < gauge )  ) {

		    hudSprite.sprite.colors[4]=-1800;

		    graphics.setColor(0xffff0000);
		    graphics.fillRect(
			bar[0] + ( ((bar[2]-bar[0])*(gaugeBase+gaugeBonus))/1000),
			bar[1],
			((bar[2]-bar[0])*(gauge-gaugeBase-gaugeBonus))/1000,
			(bar[3]-bar[1]) );

		} else {
		    hudSprite.sprite.colors[4]=-1800;
		}

		int pair = gaugeBase+gaugeBonus;

		int color = blendColor( gradientColors[10], -33024, (100*pair)/1000);

		graphics.setColor(color);
		graphics.fillRect(bar[0], bar[1], ((bar[2]-bar[0])*pair)/1000, (bar[3]-bar[1]));

	}

	hudSprite.drawSprite(shiftBar, -(15<<11));

	// player lives
	if (player.attributes[5]!=hudCache[2]) {

	    // Only a change in attributes[5] redraws this area, including the number from
	    // attributes[6]; icons are placed 3 pixels apart, one per unit of attributes[5].
	    graphics.setColor(0xff000000);
	    graphics.fillRect( 67, 120, 32, 8 );

	    hudCache[2] = player.attributes[5];
	    int shift = -15360;
	    hudSprite.setAnimation( 5 );

	    hudSprite.drawSprite(shift, -(15<<11));

	    drawText(""+player.attributes[6],0,68,122,gradientColors[10],20);

	    shift-=1536;
	    hudSprite.setAnimation( 6);
	    for (int i=0; i<player.attributes[5] ;i++) {

		hudSprite.drawSprite(shift, -(15<<11));
		shift-=(3<<8);
	    }
	}

	// hudCache[1] holds 0 or 1, so multiplying by 8 compares it with the raw flag bit.
	if ((player.flags & 8) != (hudCache[1]*8)) {

	    hudCache[1] = (player.flags & 8) != 0 ?1:0;

	    if ((player.flags & 8) == 0) {
		hudSprite.setAnimation( 2 );

	    } else {
		hudSprite.setAnimation( 3 );
	    }
	    hudSprite.drawSprite(-27648, -(15<<11));
	}

	hudSprite.setAnimation( 9);

	hudSprite.drawSprite(-32768, -32768);
    }


    /**
     * Shows a centred banner of the eight frames of sprites[11] on green, reusing scrollX and
     * scrollY as its width and height: with a cell width of 12 the banner is 96 wide and starts at
     * x 16. It ends on a key after frame 30 or after frame 105 and frees the tile.
     */
    public boolean drawOpening (int frame) {
	Tile tile=sprites[11];

	if (frame==1) {

	    graphics.setColor(0);
	    graphics.fillRect(0,0, 0x80, 0x80);

	    tile.select(0);
	    scrollX=(Tile.drawWidth<<3);
	    scrollY=Tile.drawHeight;

	    Tile.bindGraphics(graphics);
	}

	graphics.setColor(0xff00ff00);
	graphics.fillRect((0x80-scrollX)>>1,(0x80-scrollY)>>1,scrollX,scrollY);

	for (int i=0; i< 8;i++) {
	    tile.drawFrame(i, ((0x80-scrollX)>>1)+(scrollX>>3)*i, (0x80-scrollY)>>1,0);
	}

	if ( ( (frame>30 ) && (pressedKeys!=0) ) || frame>105) {

	    graphics.setColor(0);
	    graphics.fillRect(0,0, 0x80, 0x80);

	    sprites[11] = null;

	    return true;
	}

	return false;
    }

    /**
     * Main-menu helpers by action: -1 reloads texts, 0 sets up the menu and returns true, 2 draws
     * the logo and version, 10 draws the item list; every other call returns false.
     */
    public boolean runMenuAction( int action ) {
	switch (action) {

	case -1:
	    loadTexts(7);
	    frameTick=0;
	    System.gc();
	    break;

	case 0:

	    playSound(8,1,100,1);

	    persistState(true);

	    menuItems = mainMenuItems;
	    menuCursor = 0;
	    menuDepth = 0;
	    graphics.setColor(0);
	    graphics.setClip(0,0,0x80,0x80);
	    graphics.fillRect(0,0,0x80,0x80);

	    loadTexts(7);

	    Tile.bindGraphics(graphics);
	    // The logo tile is loaded only when missing; starting a stage nulls it so its memory is
	    // free during play.
	    if (sprites[8]==null) {
		loadResource("/sprites.pak");
		seekResource(8);

		sprites[8] = new Tile();
		sprites[8].load(resourceStream);
		try {
		    resourceStream.close();
		    resourceStream=null;
		} catch (Exception ignored) {}
	    }
	    System.gc();
	    return true;

	case 2:
	{
	    sprites[8].select(0);

	    for (int i=0; i< 8;i++) {
		sprites[8].drawFrame(i, 16+Tile.drawWidth*i, 24,0);
	    }
	    String str =""+cMIDlet.instance.getAppProperty("MIDlet-Version");
	    drawText(str,0,16+(Tile.drawWidth<<3),24+Tile.drawHeight+1,gradientColors[5],24);
	    break;
	}

	case 10:
	{
	    boolean value=false;

	    // Clears only the bottom six text lines so the logo above stays.
	    graphics.setClip( 0, 128-6*fontMetrics[0][1],  128, 128);
	    graphics.setColor(0);
	    graphics.fillRect( 0, 0, 128, 128);

	    for (int i=0; i< 3;i++) {
		int color;
		if (i==1) {
		    color=gradientColors[10];
		} else {
		    color=gradientColors[6];
		}

		// Shows the previous, current and next items around the cursor, wrapping: with 5 items and
		// the cursor on 0 it draws items 4, 0 and 1, the middle one highlighted.
		byte item = menuItems[ ( menuCursor + i + menuItems.length -1 )% menuItems.length ];

		// Rows sit 5, 4 and 3 line heights above the bottom edge, leaving the last line for the
		// hint text.
		int y= 128-(5-i)*fontMetrics[0][1];

		// Item 13 is the stage picker, showing the stage number with two digits: stageIndex 2
		// shows 03.
		if ( item == 13 ) {
		    drawText("< "+new String( texts[item])
			    +(stageIndex+1 < 10?"0"+(stageIndex+1):""+(stageIndex+1))+" >",0,  64, y,  color,33);
		} else if (item!=22 && item!=23 && item!=24) {
		    drawTextLines(texts[item],0,  64, y,  color,33);
		} else {
		    // Items 22 and 24 append texts 25 or 26 according to the sound or music flag.
		    if (item==22) { value=soundEnabled; }
		    if (item==24) { value=musicEnabled; }
		    drawText(new String(texts[ item ])+new String(
			(value?texts[ 25 ]:texts[ 26])),0,64,y,color,33);
		}
	    }
	    drawTextLines(texts[2] , 0, 64, 128-fontMetrics[0][1],gradientColors[6],33);
            Tile.bindGraphics(graphics);

            hudSprite.setAnimation( 8);

            hudSprite.drawSprite(0, -(8<<12));
            break;
        }
        }
        return false;
    }

    /**
     * Runs the in-game menu one step per call; the panel is ten line heights tall, centred at y
     * 60, with its six rows taken from one multi-line text.
     */
    public boolean drawGameMenu( int step ) {

	int h=10*fontMetrics[0][1]/2;

	switch ( step ) {

	    case 0:
		loadTexts( 8 );
		menuCursor=0;
		frameTick=0;
		hudCache[0]=-1;
		hudCache[2]=-1;
		hudCache[1]=-1;
		return true;

	    case 1:
		return true;

	    case 2:
		graphics.setClip(0, 0, 128, 128 );
		graphics.setColor( gradientColors[1] );
		graphics.fillRect( 8, 60-h, 128-16, h<<1 );
		graphics.setColor( gradientColors[10] );
		graphics.drawRect( 8-1, 60-h, (128-16)+1, h<<1 );
		Tile.bindGraphics(graphics);
		drawTextLines( texts[6], 0, 64, 60-(h>>1),  gradientColors[5], 1);

		// The highlighted row is blanked and redrawn in the bright shade over the full list.
		graphics.setColor(gradientColors[1]);
		graphics.fillRect(8, 60-(h>>1)+menuCursor*fontMetrics[0][1],
	    	    128-16,fontMetrics[0][1]-1);

		if (menuCursor!=2 && menuCursor!=3 ) {
		    int item = menuCursor;
		    // Once the key code was entered, row 1 shows text 13 instead of text 8, matching its
		    // next-stage behaviour.
		    if (menuCursor==1 && stats[1]!=0) {
			item=6;
		    }

		    drawTextLines(texts[ 7+item], 0, 64,
			60-(h>>1)+menuCursor*fontMetrics[0][1], gradientColors[10], 1);
		} else {
		    boolean value;

		    if (menuCursor==2) {
			value=soundEnabled;
		    } else {
			value=musicEnabled;
		    }

		    drawText(new String(texts[ 7+menuCursor ])+new String(value?texts[ 14 ]:texts[ 15 ]),
			0, 64, 60-(h>>1)+menuCursor*fontMetrics[0][1], gradientColors[10], 1);
		}
		graphics.setColor(0xff000000);
		graphics.fillRect(0, 128-8, 128 , 8);

		hudSprite.setAnimation(8);
		hudSprite.drawSprite(0, -(8<<12));

		return false;
	}

	return true;
    }

    /**
     * Failure wipe: for 20 frames draws black lines one tile row apart, moved down by frame/2,
     * covering the view line by line; past 5 + 2*tileH frames (frame 22 for 8-pixel tiles) it
     * draws the red failure text and reports done.
     */
    public boolean drawFailureWipe (int frame) {

        if (frame==1) {
            playSound(10, 1, 100, 1);
        }

	if (frame<0x14 ) {
	    graphics.setColor(0);
	    graphics.setClip(0,0,0x80,0x80);

	    for (int i=0; i < (0x80)/level.tileH  ;i++) {
		graphics.drawLine(0, (frame/2)+i*level.tileH,0x80, (frame/2)+i*level.tileH );
	    }
	}

	if (frame>5+level.tileH*2) {

	    loadTexts( 8 );
	    Tile.bindGraphics(graphics);

	    drawTextColored(texts[4], 0,  64, 64,  -12648448,0xffff0000, 3);
	    return true;
	}

	return false;
    }

    /**
     * Clear wipe: the same scheme with vertical lines spaced by tile width; the green text appears
     * from the same frame as in the failure wipe, and the wipe reports done after frame 32.
     */
    public boolean drawClearWipe (int frame) {

        if (frame==1) {
            playSound(11, 1, 100, 1);
        }

	if (frame<0x14 ) {
	    graphics.setColor(0);
	    graphics.setClip(0,0,0x80,0x80);

	    for (int i=0; i < (0x80)/level.tileW  ;i++) {
		graphics.drawLine((frame/2)+i*level.tileW, 0, (frame/2)+i*level.tileW, 0x80 );
	    }
	}

	if (frame>5+level.tileH*2) {
	    loadTexts( 8 );
	    Tile.bindGraphics(graphics);

	    drawTextColored(texts[5], 0,  64, 64,  -16761088, 0xff00ff00, 3);
	}

	if (frame>0x20) {
	    return true;
	}

	return false;
    }


    public boolean tickPause( int frame ) {
	return true;
    }

    public boolean tickIdle( int frame ) {
	return true;
    }

    /**
     * Frame 1 unlocks all six stages and draws three lines of text group 9 around the centre; any
     * key or frame 177, about 14.6 seconds, ends it.
     */
    public boolean drawEnding ( int frame  ) {

	if (frame==1) {

	    stats[0]=6;

	    loadTexts( 9 );
	    Tile.bindGraphics(graphics);
	    graphics.setColor( 0xff000000 );
	    graphics.fillRect( 0, 0 , 0x80, 0x80 );

	    for (int i=0;i<3;i++) {
		drawTextLines( texts[i] , 0, 64, 64-fontMetrics[0][1]*(1-i), gradientColors[10], 1 );
	    }
	}

	if ( pressedKeys!=0) {
	    return true;
	}

	if ( frame > 22*8 ) {
	    return true;
	}

	return false;
    }

    /**
     * Redraws only on frame 1 or a key press. Right or soft key 2 turns to the next page, left or
     * soft key 1 to the previous, fire exits; each page is text 32 plus the cursor wrapped to 112
     * by 60 pixels, with the arrow texts shown only where a neighbour page exists.
     */
    public boolean drawHelp ( int frame  ) {

	if ( frame == 1 || pressedKeys != 0 ) {

		if  (( pressedKeys & keyRight) != 0 || ( pressedKeys & 0x400000) != 0 ) {
			menuCursor ++;
			// The help page cursor is clamped to pages 0 to 8, matching texts 32 to 40;
			// frameTick is reset only on a real move.
			if   (menuCursor >= 9) {
				// At the last page the cursor stays at 8 and frameTick keeps counting.
				menuCursor = 8;
			} else {
			    frameTick=0;
			}
		}

		if  ((  pressedKeys & keyLeft) != 0 || ( pressedKeys & 0x200000) != 0 ) {
			menuCursor --;
			if  ( menuCursor < 0) {
				menuCursor = 0;
			} else {
			    frameTick=0;
			}
		}

		if  (   (pressedKeys & keyFire) != 0   )    {
			return true;
		}

		graphics.setColor( 0xff000000 );
		graphics.setClip( 0,0,0x80,0x80);
		graphics.fillRect( 0, 0, 0x80, 0x80 );

		drawTextLines( wrapText( texts[ 32 + menuCursor ],
                    0, 0x70, 0x3c) , 0, 64, 64, gradientColors[10],3);

		if  (menuCursor!=0) {
		    drawTextLines(  texts[ 29 ], 0, 1, 127, gradientColors[6],32);
		}

		drawTextLines( texts[ 31 ],0, 64, 1, gradientColors[6], 17);

		if  (menuCursor!=8) {
		    drawTextLines( texts[ 30 ], 0, 127, 127, gradientColors[6] ,40 );
		}
	}

	return false;
    }


    /**
     * Draws the stage card from text group 7: header, the stage label with a two-digit number
     * (stageIndex 2 shows 03) and title text 14 plus stageIndex; it also records the resume stage
     * and extends the unlocked count.
     */
    public void drawStageCard() {

            playSound(0x09,1, 100,1);

            // With stats[3] set, the resume stage is left as it was.
            if (stats[3]==0)
                stats[2] = stageIndex;

            // stats[0] counts unlocked stages, the one starting included, and only grows.
            if (stats[0]<=stageIndex) {
                stats[0]=stageIndex+1;
            }

            loadTexts(7);

            graphics.setColor(0);
            graphics.setClip(0,0,0x80,0x80);
            graphics.fillRect(0,0, 0x80, 0x80 );

            sprites[13].setFrame(0);

            drawTextLines(texts[27],0,0,0,gradientColors[5],0x14);

            drawText( new String(texts[13]) +
                (stageIndex+1<10?"0"+(stageIndex+1):""+(stageIndex+1)),0,0x40,0x3e,gradientColors[10],33);

            drawTextLines( texts[ 14 + stageIndex],0,  66 , 64,
                    gradientColors[10],17);
    }


    /**
     * Reads tiles 0 to 12 back to back from one stream after seeking entry 0, so the pak must
     * store them in that order; the HUD object draws from tile 7.
     */
    public void loadSprites () {

        if (sprites==null)
            sprites = new Tile[14] ;

        if (activeObjects==null)
            activeObjects = new GameObject[ 32 ];

        loadResource("/sprites.pak");
        seekResource(0);

        for (int i=0; i< 13;i++) {

            sprites[i] = new Tile();

            sprites[i].load(resourceStream);
        }

        try {
            resourceStream.close();
            resourceStream=null;
        } catch (Exception ignored) {}

        System.gc();

        hudSprite = new GameObject(sprites[7],-1, null, -1);
    }


    /**
     * Loads the single font tile into slot 13, the slot every text routine draws from.
     */
    public void loadFontSprites () {

        if (sprites==null)
            sprites = new Tile[14] ;

        if (activeObjects==null)
            activeObjects = new GameObject[ 32 ];

        loadResource("/sprites_fonts.pak");
        seekResource(0);

        for (int i=0; i< 1;i++) {

            sprites[13+i] = new Tile();

            sprites[13+i].load(resourceStream);
        }

        try {
            resourceStream.close();
            resourceStream=null;
        } catch (Exception ignored) {}

        System.gc();

    }


    /**
     * Loads up to two tilesets, one per map layer, each from its own pak entry and set to its
     * palette frame; it stops at the first -1 index or when the level has fewer layers.
     */
    public void loadTilesets () {

        tilesets = null;

        System.gc();

        loadResource("/tilesets.pak");

        for (int i=0; i< 2;i++) {

            byte n=(i==0?firstTileset:secondTileset);

            if (tilesets==null)
                tilesets = new Tile[2] ;

            if (n==-1 || i >= level.layers.length) {
                break;
            }

            try {
                // Each seekResource opens a new stream, so the previous tileset's stream is closed
                // first.
                if (i > 0) resourceStream.close();
            } catch (Exception ignored) {}

            seekResource(n);

            tilesets[i] = new Tile();

            tilesets[i].load(resourceStream);

            byte paletteIndex=(i==0?firstPalette:secondPalette);

            tilesets[i].setFrame( paletteIndex );
        }

        try {
            resourceStream.close();
            resourceStream=null;
        } catch (Exception ignored) {}

        resourceStream = null;

        System.gc();
    }

    /**
     * Parses the stage's script entry into objects and scripts. Each record is a count byte v, a
     * big-endian 16-bit code and v-1 signed 16-bit values, 2v+1 bytes in all: v=3 takes 7 bytes,
     * the count, the code and two values. Reading stops once the entry's size is consumed.
     */
    public void loadScripts () {

        int size = 0;
        int[] values = new int[16];
        int code;

        // Set before any object is built from the records below.
        GameObject.cellWidth=level.tileW;
        GameObject.cellHeight=level.tileH;

        scriptCount=0;

	if (scripts==null) {
	    scripts = new short[ 200][ ];
	} else {
	    scriptCount=0;
	    for (int i=0; i<200; i++) {
		scripts[i]=null;
	    }
	    System.gc();
	}

	if (objectSlots!=null) {
	    for (int i=0; i<2; i++) {
		for (int n=0; n<48; n++) {
		    objectSlots[i][n]=null;
		}
	    }
	    System.gc();
	}

	loadResource( "/scripts.pak" );
	seekResource( stageIndex );

	try {
	    while ( size < resourceSizes[ stageIndex ] ) {
		// Zeroing first means values missing from a short record read as 0.
		fillArray(values,0,null);

		int v = resourceStream.read() & 0xFF;

		size += ( ( v << 1 ) + 1 );

		code = ( resourceStream.read() & 0xFF ) << 8;
		code += ( resourceStream.read() & 0xFF );

		v--;

		for ( int i = 0; i < v; i++ ) {
		      values[ i ] =  ( resourceStream.read() & 0xFF ) << 8;
		      values[ i ] += ( resourceStream.read() & 0xFF );

		      // sign-extend 16-bit values
		      if ( ( values[ i ] & 0x8000 )!= 0 ) {
			  values[ i ] -= 0x10000;
		      }
                }

		switch ( code ) {
			case 1:
				GameObject hero;
				hero = new GameObject( sprites[0], -1, null,-1 );

				// With a checkpoint, the object is configured from the saved script, with its
				// first value replaced by this record's first value.
				if ( savedState == null ) {
					hero.configure( code, values );
				} else {
					savedState[0] = values[0];
					hero.configure( code, savedState );
				}

				registerObject( hero,0 );

				// The player is listed in layer 0 and its two parts in layers 0 and 1.
				registerObject( hero.parts[ 0 ], 0 );

				registerObject( hero.parts[ 1 ], 1 );

				GameScreen.player = hero;
				break;

			case 0x02:
				new GameObject( sprites[2], code, values, 1 );
				break;

			case 0x05:
				new GameObject( sprites[3], code, values, 1 );
				break;

			case 10:
				new GameObject( null, code, values, 0 );
				break;

			case 11:
				new GameObject( null, code, values, 0 );
				break;

			case 12:
				new GameObject( null, code, values, 0 );
				break;

			case 50:
				new GameObject( null, code, values, 1 );
				break;

			case 0x33:
				new GameObject( sprites[3], code, values, 1 );
				break;

			case 52:
			case 53:
				new GameObject( sprites[3], code, values, 0 );
				break;

			case 0x37:
				new GameObject( sprites[ values[ 4 ] ], code, values, 0 );
				break;

			case 0x63:
				// Code 0x63 runs a script while loading, so it can only use scripts defined by
				// earlier records.
				runScript( values[0],null);
				break;

			case 0x64:
				// The second decrement leaves the body length: v=5 gives 4 values, of which
				// values[0] is the script index and values[1..3] become a 3-entry script.
				v--;
				scripts[ values[0] ]=new short[ v ];

				if (scriptCount<values[0]+1) {
					scriptCount=values[0]+1;
				}

				for (int i=0; i<v; i++) {
					scripts[ values[0] ][i] = (short) values[  i+1 ] ;
				}
				break;
		}
	    }
	}
	catch (Exception ignored) {}

	try {
	    resourceStream.close();
	    resourceStream=null;
	} catch (Exception ignored) {}

	System.gc();
    }


    /**
     * Loads the stage's map layers from levels.pak; offX 8 leaves room for the left border
     * drawDrawn in drawScene.
     */
    public void loadLevel () {

        level = new MapView();
        loadResource("/levels.pak");
        seekResource(stageIndex);

        level.loadLayers( resourceStream, 1, 1L);

        try {
            resourceStream.close();
            resourceStream=null;
        } catch (Exception ignored) {}

        level.offX=8;
        level.offY=0;

        System.gc();
    }

    /**
     * Drops stage data and objects before a new stage or the menu. A hard reset also clears the
     * checkpoint, gauge floor and counters; a soft one restores counters from the checkpoint
     * snapshot and cuts gaugeBase by an eighth, 400 to 350.
     */
    public void resetState(boolean hard) {

        scrollY=0;
        scrollX=0;
        gauge=0;
        overloaded=false;
        warning=false;
        level=null;
        tilesets=null;
        popupText=null;
        hudVisible=true;
        objectSlots=null;
        scripts=null;

        for (int i=0; i<32; i++) {
            activeObjects[ i ]=null;
        }

        for (int i = 0; i<hudCache.length; i++) {
            hudCache[ i ]= -1;
        }

        if (hard) {

		gaugeBase=0;
		gaugeBonus=0;

		savedState=null;
		for (int i = 0 ; i < 9 ;i++) {
		    savedCounters[i]=counters[i]=0;
		}
        } else {
		gaugeBase-=(gaugeBase>>3);
		for (int i = 0 ; i < 9 ;i++) {
		    counters[ i ]=savedCounters[i];
		}
        }

        // frame table 0 holds the shared actions and is kept
        for (int i=0; i<25; i++) {
            // Frame tables 1 to 24 are the per-stage tables loaded by runStage step 3.
            if (i==0) {
                continue;
            }

            GameObject.animFrames[ i ]=null;
        }

        tilesets=null;

        runScript( 1003,null );

        System.gc();

    }

    /**
     * Loads a stage in steps, one per call: 0 the map, 1 tilesets, 3 frame tables, 4 texts, first
     * setup and scripts, 5 final setup and camera. It returns true only after step 5; other
     * indices do nothing.
     */
    public boolean runStage( int index ) {

	switch ( index ) {
	    case 0:
		firstTileset=-1;
		secondTileset=-1;
		firstPalette=-1;
		secondPalette=-1;

		loadLevel();
		break;

	    case 1:
		loadTilesets();
		break;

	    // Tables 1+s, 7+s, 13+s and 19+s belong to stage s; for stage 5 the highest is 24, the
	    // last of the 25 slots. The last three load only when their entry holds more than one
	    // byte.
	    case 3:

		loadResource( "/actions.pak" );
		seekResource( 1 + stageIndex );
		GameObject.loadFrames( resourceStream,1+stageIndex);

		try {
		    resourceStream.close();
		    resourceStream = null;
		}
		catch ( Exception ignored ) {}

		if (resourceSizes[ 7+stageIndex ]>1) {
		    seekResource( 7+stageIndex );
		    GameObject.loadFrames( resourceStream, 7 + stageIndex );

		    try {
			resourceStream.close();
			resourceStream = null;
		    }
		    catch ( Exception ignored ) {}
		}

		if (resourceSizes[ 13+stageIndex ]>1) {

		    seekResource( 13+stageIndex);
		    GameObject.loadFrames( resourceStream, 13 + stageIndex );

		    try {
			resourceStream.close();
			resourceStream = null;
		    }
		    catch ( Exception ignored ) {}
		}

		if (resourceSizes[ 19+stageIndex ]>1) {

		    seekResource( 19+stageIndex);
		    GameObject.loadFrames( resourceStream, 19 + stageIndex );

		    try {
			resourceStream.close();
			resourceStream = null;
		    }
		    catch ( Exception ignored ) {}
		}
		break;

	    case 4:
		loadTexts(stageIndex);
		// The view is 112 by 120 pixels, the screen minus the side borders and the HUD strip.
		level.setup(112 , 128-8,tilesets,true );
		System.gc();

		loadScripts();
		break;

	    case 5:
		level.setup(112 , 128-8,tilesets,false );
		clampCamera();
		return true;
	}

	return false;
    }


    /**
     * Prepares a retry of the same stage: objects and scripts go, while level, tilesets, frame
     * tables and checkpoint stay for reloadStage. Gauge floor parts are halved and counters roll
     * back to the checkpoint, except the retry count.
     */
    public void resetForRetry () {

	scrollY=0;
	scrollX=0;
	gauge=0;
	overloaded=false;
	warning=false;
	hudVisible = true;

	objectSlots=null;
	scripts=null;

	gaugeBase=gaugeBase >> 1;
	gaugeBonus=gaugeBonus >> 1;

	for (int i = 0 ; i < hudCache.length;i++) {
	    hudCache[ i ]= -1;
	}

	for (int i = 0; i < 9; i++ ) {
	    if (i!=5)
	    counters[ i ]= savedCounters[i];
	}

	runScript( 1003, null );

	System.gc();
    }

    public void reloadStage() {
        loadTexts(stageIndex);
        loadScripts();
        clampCamera ();
        System.gc();
    }


    /**
     * Parses the font entry: glyph count, map size minus one, three metrics, then one 16-bit
     * character code per glyph in glyph order. Codes absent from the entry keep the array default
     * of glyph 0.
     */
    public void loadFonts()  {

        int i = 0;

        fontMap = null;
        fontMetrics = null;

        System.gc();

        fontMap = new short[ 1 ][ ];
        fontMetrics = new short[ 1 ][ 3 ];

        loadResource( "/fonts.pak" );
        seekResource(0);

        try {
            for (  i = 0; i < 1; i++ ) {

                short numChars  = (short) ( resourceStream.read() & 0xFF );
                numChars       |= (short) ( ( resourceStream.read() & 0xFF ) << 8 );
                // A stored 255 gives a 256-entry map, covering every byte code.
                fontMap[ i ] = new short[ 1 + ( ( resourceStream.read() & 0xFF ) | ( ( resourceStream.read() & 0xFF ) << 8 ) ) ];

                for( short n = 0; n < 3; n++ ) {
                    fontMetrics[ i ][ n ]  = (short) ( resourceStream.read() & 0xFF );
                    fontMetrics[ i ][ n ] |= (short) ( ( resourceStream.read() & 0xFF ) << 8 );
                }

                for( short n = 0; n < numChars; n++ ) {

                    int charIndex  = resourceStream.read() & 0xFF;
                    charIndex |= ( resourceStream.read() & 0xFF ) << 8;
                    fontMap[ i ][ charIndex ] = n;
                }
            }
        } catch ( Exception ignored ) {}

        try {
            resourceStream.close();
            resourceStream=null;
        } catch (Exception ignored) {}

        System.gc();

    }

    /**
     * Replaces texts with one group from texts.pak: a count, a length per text, then the raw bytes
     * of each text, one byte per character. Indices used elsewhere are relative to the group
     * loaded.
     */
    public void loadTexts( int index) {

        loadResource( "/texts.pak" );
        seekResource(index);

        try {

            short textCount  = (short) ( resourceStream.read() & 0xFF );
            textCount |= (short) ( ( resourceStream.read() & 0xFF ) << 8 );

            texts = new byte[ textCount ][];

            short[] strCount = new short[ textCount ];

            for ( int i = 0; i < textCount; i++ ) {
                strCount[ i ] = (short) ( resourceStream.read() & 0xFF );
                strCount[ i ] |= (short) ( ( resourceStream.read() & 0xFF ) << 8 );
            }

            for ( int i = 0; i < textCount; i++ ) {
                byte[] buffer = new byte[ strCount[ i ] ];
                new DataInputStream( resourceStream ).readFully( buffer );

                texts[ i ] = buffer;
            }

        } catch (Exception ignored) {

        }

        try {
            resourceStream.close();
            resourceStream=null;
        } catch (Exception ignored) {}

        System.gc();
    }


    /**
     * Creates both layers on first use and places the object in the first free slot; a full layer
     * leaves it unlisted.
     */
    public static void registerObject(GameObject object, int layer){

	if (layer>2)
	    return;

	if ( objectSlots == null ) {
	    objectSlots = new GameObject[2][];
	    for (int i = 0 ; i< 2; i++) {
		objectSlots[ i ] =  new GameObject[48];
	    }
	}

	for (int slot = 0; slot < 48; slot++) {
	    if (objectSlots[ layer ][ slot ] == null ) {
		objectSlots[ layer ][ slot ] = object;
		return;
	    }
	}
    }

    /**
     * Searches layer 0 then layer 1 in slot order and returns the first object whose variant
     * equals id, or null.
     */
    public static GameObject findObjectById ( int id ) {

	for ( int layer = 0; layer < 2; layer++ ) {
	    GameObject[] array = objectSlots[ layer ];
	    for ( int i = 0; i < 48; i++ ) {
		if ( array[ i ] == null ) {
		    continue;
		}

		if ( array[ i ].variant == id) {
		 return array[ i ];
		}
	    }
	}
	return null;
    }

    /**
     * Returns the first active object, in activeObjects order, that has any bit of flag, is not
     * the object itself and overlaps its bounds.
     */
    public static GameObject findOverlap ( GameObject object, int flag) {

	int [] rect = object.computeBounds();

	for (int i = 0; i < activeCount; i++) {
	    if (activeObjects[ i ]==null) {
		continue;
	    }

	    if (  (activeObjects[ i ].flags & flag) == 0 ) {
		continue;
	    }

	    if (activeObjects[ i ]==object) {
		continue;
	    }

	    if ( activeObjects[ i ].overlaps( rect ) ) {
		return  activeObjects[ i ];
	    }
	}
	return null;
    }

    /**
     * Clears the first slot holding the object in each layer.
     */
    public static void unregisterObject(GameObject object) {

	for (int layer = 0; layer < 2; layer++) {
	    for (int slot = 0; slot < 48; slot++) {
		if   (objectSlots[ layer ][ slot ] == object) {
		    objectSlots[ layer ][ slot ] = null;
		    break;
		}
	    }
	}
    }


    /**
     * Rebuilds the per-frame active list from both layers. Objects overlapping the 112 by 120 view
     * get flag 4 and others lose it; any with flag 4 or 0x100 join the list, so flag 0x100 keeps
     * off-screen objects updating. gaugeBonus is recomputed from alarmed kind 2 objects on each
     * call.
     */
    public void collectVisible () {

	int [] view = new int[]{
	    level.vx,
	    level.vy,
	    level.vx+112,
	    level.vy +120
	};

	GameObject[] array;

	activeCount=0;

	gaugeBonus=0;

	for (int layer = 0; layer < 2; layer++) {

	    array = objectSlots[layer];

	    for (int slot = 0; slot < 48; slot++) {

		if (array[ slot ]==null) {
		    continue;
		}

		if (array[ slot ].overlaps(view)) {

		    array[ slot ].flags |= 4;

		} else {

		    array[ slot ].flags &= ~4;
		}

		if (array[slot].kind==2) {
		    if (( (array[ slot ].flags) & 1 )!=0) {
			gaugeBonus+= (gaugeIncrements[stageIndex]>>((array[ slot ].flags&8)==0?bodyAlarmShift[stageIndex]:hiddenBodyAlarmShift[stageIndex]));
		    }
		}

		if ((array[ slot ].flags & 0x104)==0) {
		    continue;
		}

		activeObjects[activeCount++]=array[slot];
	    }
	}
    }

    public static void runScript( int scriptIndex, GameObject object) {

	// indices past the loaded scripts are built-in events
	if ( scriptIndex >= scriptCount ) {

	    // Built-in events: 1000 starts the clear, 1001 the failure with the player timer reset,
	    // 1002 raises a warning check, 1004 forces overload, 1005 damages the player by 60.
	    switch (scriptIndex) {
	    case 1000:
		// Repeats are ignored so frameTick is not reset every frame the event fires.
		if (subState==1000)
		    return;
		subState=1000;
		frameTick=0;
		break;

	    case 1001:
		if (subState==1001)
		    return;
		subState=1001;
		player.timer=0;
		frameTick=0;
		break;

	    // 1004 falls through into 1002 after adding 1000, so raiseAlarm sees a gauge over the
	    // cap and triggers overload.
	    case 1004:
		gauge+=1000;
	    case 1002:
		raiseAlarm( player, 3 );
		break;

	    case 1005:
		player.applyDamage( 0x3c,0,0 );
		break;
	    }
	    return;
	}

	short[] script = scripts[scriptIndex];
	if (script==null)
	    return;

	// Opcode in script[0]: 0 runs a list of scripts, 1 copies a map region, 3 switches player then
	// copies, 2 stores a checkpoint, 4 sets HUD or object flags, 5 restarts an animation, 6 and 7
	// set map bounds or camera, 8 spawns an object, 0x0b plays a sound, 0x14 shows a popup.
	switch ( script[0] ) {

	case 0:
	    // script[1] is the count and the indices follow; nested lists run depth first with the
	    // same object.
	    for (int i = 0; i< script[1]; i++) {
		runScript( script[2 + i] ,object);
	    }
	    break;

	case 3:
	{
	    GameObject target = findObjectById( script[1] );
	    if ( target != null ) {
		player = target;
	    }
	}
	case 1:
	    // Six arguments edit the top map layer, which is then fully redrawn.
	    level.layers[ level.layers.length - 1 ].copyRegion( script[1], script[2], script[3], script[4], script[5], script[6] );
	    level.dirty = true;
	    break;

	case 2:
	    if ( savedState == null ) {
		savedState = new int[16];
	    }
	    // The checkpoint copies the whole script and the counters, which later resets restore.
	    for (int i = 0; i < script.length; i++) {
		savedState[i] = script[i];
	    }
	    for (int i = 0; i < savedCounters.length; i++) {
		savedCounters[i] = counters[i];
	    }
	    break;

	case 4:
	    // Variant 0 addresses the HUD: 0 shows, 1 hides, 2 toggles.
	    if ( script[1] == 0 ) {
		switch ( script[2] ) {
		case 0:
		    hudVisible = true;
		    return;
		case 1:
		    hudVisible = false;
		    return;
		case 2:
		    hudVisible = !hudVisible;
		    return;
		default:
		    return;
		}
	    }
	    for (int layer = 0; layer < 2; layer++) {
		GameObject[] array = objectSlots[ layer ];
		for (int slot = 0; slot < 48; slot++) {
		    GameObject target = array[ slot ];
		    if ( target != null && target.variant == script[1] ) {
			if ( script[2] == 0 ) {
			    target.flags &= ~1;
			}
			if ( script[2] == 1 ) {
			    target.flags |= 1;
			}
			if ( script[2] == 2 ) {
			    // Inverts bit 0 only: flags 5 becomes 4, flags 4 becomes 5.
			    target.flags = target.flags & ~1 | ( target.flags ^ 1 ) & 1;
			}
			// A fourth entry is ORed into the flags of every matched object.
			if ( script.length > 3 ) {
			    target.flags |= script[3];
			}
		    }
		}
	    }
	    break;

	case 5:
	{
	    GameObject target = findObjectById( script[1] );
	    if ( target != null ) {
		// Clearing the animation first makes setAnimation restart it even when the same one is
		// already set.
		target.animation = -1;
		target.setAnimation( script[2] );
	    }
	    break;
	}

	case 0x06:
	    for (int i = 0; i < 2; i++) {
		// Coordinates are rounded down to tile edges in the script itself: x 37 with 8-pixel tiles
		// becomes 32, and later runs see the rounded value.
		script[ 1 + (i<<1)] =  (short) ( ( script[ 1 + ( i << 1 )] / level.tileW) * level.tileW );
		script[ 2 + (i<<1)] =  (short) ( ( script[ 2 + ( i << 1 )] / level.tileH ) * level.tileH );
	    }

	    level.setBounds( script[1], script[2], script[3], script[4] );
	    break;

	case 0x07:
	    script[1] = (short) ( ( script[1] / level.tileW ) * level.tileW );
	    script[2] = (short) ( ( script[2] / level.tileH ) * level.tileH );

	    // Jumps the camera to the rounded position in shifted units; clamping then happens through
	    // the map in drawScene.
	    scrollX=(script[1] << 8);
	    scrollY=(script[2] << 8);
	    break;

	case 0x08:
	{
	    // The script is copied into an int array, opcode included, as configuration for a kind 2
	    // object.
	    int[] item = new int[ script.length ];

	    for (int i = 0; i < script.length; i++) {
		item[i]=script[i];
	    }

	    new GameObject(sprites[2], 2, item, 1);
	    break;
	}

	case 0x0a:
	    noOpSound(script[1], script[2], script[3]);
	    break;

	case 0x0b:
	    playSound( script[1], script[2], script[3], 4 );
	    break;

	case 0x14:

	    // Popups are skipped entirely while musicEnabled is false.
	    if (!musicEnabled) {break;}

	    // Wrapped to 124 pixels wide and as many lines as fit in 64 pixels.
	    popupText = wrapText(texts[script[3]], 0,  124, 64);

	    // expand the 4-bit ARGB value to 8 bits per channel
	    popupColor= ((script[4]&0xf000) >>> 12) * 0x11000000 |
			((script[4]&0x0f00) >>> 8) * 0x00110000 |
			((script[4]&0x00f0) >>> 4) * 0x00001100 |
			((script[4]&0x000f)) * 0x00000011;

	    // Each nibble is repeated into a byte: 0x8F40 becomes 0x88FF4400.
	    popupX=script[1];
	    popupY=script[2];

	    popupTimer=script[6];
	    popupDelay=script[7];
	    popupX=64;
	    break;

	}
    }

    /**
     * Steps the camera by whole screens until the player is inside the view, looping where state
     * 12 moves one screen per frame, so a fresh load starts on the right page.
     */
    public void clampCamera () {

	if ( player == null ) {
	    return;
	}

	while ( player.posX - scrollX < 0 ) {
	    scrollX -= 7 << 12;
	}

	while ( player.posX - scrollX > 0x7000 ) {
	    scrollX += 7 << 12;
	}

	while ( player.posY - scrollY < 0 ) {
	    scrollY -= 15 << 11;
	}

	while ( player.posY - scrollY > (15 << 11) ) {
	    scrollY += 15 << 11;
	}

    }

    /**
     * Raises the alarm from a source. Eligible guards are kind 2 active objects without flag 1 or
     * 0x10000. Cause 1 counts them and rescripts those within 6 tiles across and 2 up or down,
     * adding half the stage increment; cause 2 rescripts all of them and adds the full increment;
     * cause 3 checks for any active object with flag 4096 and adds a quarter.
     */
    public static void raiseAlarm( GameObject source, int cause ) {

	int ax = 0, ay = 0;

	int tx = source.posX;
	int ty = source.posY;

	int n = 0;
	switch ( cause )  {

	    case 1:
		if ( overloaded ) {
		    break;
		}

		// The source's own flag counts as a hit, so the gauge rises even with no guard around.
		if ( ( source.flags & 0x1000 ) != 0 ) {
		    n++;
		}

		for (int i = 0; i< activeCount; i++) {

		    if (activeObjects[i]==null)
			continue;

		    if (activeObjects[i].kind!=2)
			    continue;

		    if ( ( activeObjects[i].flags & 0x00010001 ) != 0 ) {
			    continue;
		    }

		    n++;

		    // Guards whose attributes[5] is 2 or more count toward the rise but are not
		    // rescripted.
		    if ( activeObjects[i].getAttribute(5) >= 2 )
			continue;

		    ax = ( ( tx - activeObjects[i].posX ) >> 8 );
		    ay = ( ( ty - activeObjects[i].posY ) >> 8 );

		    // Case 1 affects only objects within 6 tiles across and 2 tiles up or down of the
		    // source.
		    if ( ( Math.abs( ax ) <= ( level.tileW * 6 ) )
                                &&  ( Math.abs( ay ) <= ( level.tileH * 2 ) ) )
		    {
			// Emptying the script and rewinding its write position makes the new opcode replace
			// what the guard was doing.
			activeObjects[i].script = null;
			activeObjects[i].scriptWrite =
							activeObjects[i].scriptStart;
			activeObjects[i].executeOpcode( 1, guardScripts[2][stageIndex] );
		    }
		}

		// On stage 3 (increment 300) a cause 1 hit adds 150, cause 2 adds 300 and cause 3 adds 75.
		if ( n != 0 ) {
		    gauge += ( gaugeIncrements[stageIndex] >> 1 );
		}
		break;

	    case 2:

		if ( overloaded ) {
		    break;
		}

		if ( ( source.flags & 8192 ) != 0 ) {
		    n++;
		}

		for ( int i = 0; i < activeCount; i++ ) {
		    if (activeObjects[i]==null)
			continue;

		    if (activeObjects[i].kind!=2)
			 continue;

		    if ( ( activeObjects[i].flags & 0x00010001 ) != 0 ) {
			    continue;
		    }

		    n++;

		    if ( activeObjects[i].attributes[ 5 ] < 2 ) {
			activeObjects[i].script=null;
			activeObjects[i].scriptWrite = activeObjects[i].scriptStart;
			activeObjects[i].executeOpcode(1,guardScripts[2][stageIndex]);
		    }
		}

		if ( n != 0 ) {
		    gauge += gaugeIncrements[stageIndex];
		}

		break;

	    case 3:
		if ( ( source.flags & 8192 ) != 0 )  {
		    n++;
		}

		for (int i = 0; i < activeCount; i++) {
		    if (activeObjects[i]==null)
			continue;

		    if ((activeObjects[i].flags & 4096)==0)
			continue;

		    if ((activeObjects[i].flags & 0x00010001) !=0)
			continue;

		    // One match is enough, so the loop stops at the first.
		    n++;
		    break;
		}

		if ( n != 0 ) {
		    warning = true;
		    gauge += ( gaugeIncrements[stageIndex] >> 2 );
		} else {
		    warning = false;
		}
		break;
	}

	// counters[4] counts entries into overload, not frames spent in it; the gauge is capped at
	// 1000 and the warning cleared.
	if ( gauge > 1000 ) {

	    if ( !overloaded ) {
		counters[ 4 ]++;
	    }

	    triggerOverload( source );

	    gauge = 1000;
	    overloaded = true;
	    warning = false;

	}
    }


    /**
     * Puts guards into overload behaviour: the source, when an eligible guard with attributes[5]
     * not 4 or -1, gets the row 4 script; every other eligible active guard whose attributes[5] is
     * not 3, 4 or -1 gets opcode 12 with 503 and the row 3 script.
     */
    public static void triggerOverload( GameObject source ) {

        if ( overloaded && source != null && source.kind == 2 && ( source.flags & 0x00010001 ) == 0
                && source.attributes[5] != 4 && source.attributes[5] != -1 ) {
            source.script=null;
            source.scriptWrite = source.scriptStart;
            source.executeOpcode(1,guardScripts[4][stageIndex]);
        }

        for (int i = 0; i < activeCount;i++) {
            if (activeObjects[i]==null)
                continue;

            if (activeObjects[i].kind!=2)
                continue;

            if ( ( activeObjects[i].flags & 0x00010001 ) != 0 ) {
                continue;
            }

            if (( activeObjects[i].attributes[ 5 ] == 3 )
                    || ( activeObjects[i].attributes[ 5 ] == 4 )
                    || ( activeObjects[i].attributes[ 5 ] == -1 ) ) {
                continue;
            }

            activeObjects[i].script=null;

            activeObjects[i].scriptWrite = activeObjects[i].scriptStart;
            activeObjects[i].executeOpcode(12,503);
            activeObjects[i].executeOpcode(1,guardScripts[3][stageIndex]);
        }
    }

    /**
     * Sends every eligible active guard whose attributes[5] is 3 or 4 back through opcode 1 with
     * 8.
     */
    public static void calmGuards() {

	for (int i = 0; i < activeCount; i++) {
	    if (activeObjects[i]==null)
		continue;

	    if ( activeObjects[i].kind != 2 )
		    continue;

	    if ( activeObjects[i].attributes[5]==-1 ) {
		    continue;
	    }

	    if ( ( activeObjects[i].flags & 0x00010001 ) != 0 ) {
		    continue;
	    }

	    if ( (activeObjects[i].attributes[5]==3) ||
		    (activeObjects[i].attributes[5]==4 )) {

		activeObjects[i].script=null;
		activeObjects[i].scriptWrite = activeObjects[i].scriptStart;
		activeObjects[i].executeOpcode(1,8);
	    }
	}
    }

    /**
     * Reads 12 tone sounds back to back after seeking entry 0, each as long as its entry's size,
     * then sets the gain of two of them.
     */
    public static void loadSounds() {

	loadResource("/sounds.pak");
	seekResource( 0 );

	try {
	    for (int i = 0; i < 12; i++) {

		byte[] buffer = new byte[ resourceSizes[i] ];
		new DataInputStream( resourceStream ).readFully( buffer);
		sounds[ i ] = new Sound(buffer, Sound.FORMAT_TONE);
	    }
	} catch (Exception ignored) {}

	 try {
	     resourceStream.close();
	     resourceStream=null;
	 } catch (Exception ignored) {}

	 System.gc();

	sounds[8].setGain(0xff);
	sounds[2].setGain(0x20);
    }


    public static void noOpSound(int soundId, int delay, int volume ) {}

    /**
     * Only one sound plays at a time; starting one stops the last. Ids whose low byte is 12 or
     * more are ignored, as are loop, vol and flag.
     */
    public static void playSound( int soundId, int loop, int vol, int flag ) {

        if  ( !soundEnabled || ( ( soundId & 0xFF ) >= 0xC ) ) {
            return;
        }

	if  ( currentSound !=-1 && sounds[currentSound]!=null ) {
	    sounds[currentSound].stop();
	}

	sounds[soundId].play(1 );
	currentSound = soundId;
    }

    public static void stopSound() {

        if  ( currentSound !=-1 && sounds[currentSound]!=null ) {
	    sounds[currentSound].stop();
	}

    }

    public static void noOpEvent(int soundId, int loop) {}


    /**
     * Saves or loads a 22-byte record: seven progress values as little-endian pairs, five stats
     * bytes, then sound, vibration and music flags. Saving overwrites the first record or adds
     * one; loading reads the first and keeps defaults when there is none.
     */
    public void persistState( boolean save ) {

        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("SC-PT", true);
            RecordEnumeration enm = store.enumerateRecords(null, null, false);

            if ( save ) {

                // The last slot becomes the sum of all set slots, skipping the 0xFFFF unset
                // marker.
                progress[ progress.length - 1 ] = 0;

                for ( int count = 0; count < progress.length - 1; count++ ) {

                    if ( progress[ count ] == 0xFFFF ) {
                        continue;
                    }

                    progress[ progress.length - 1 ] += progress[ count ];
                }

                byte[] data=new byte[ progress.length * 2 + stats.length + 3 ];

                for ( int i = 0; i < progress.length; i++ ) {

                    data[ i * 2 ] = (byte) ( progress[ i ] & 0xFF );
                    data[ i * 2 + 1 ] = (byte) ( progress[ i ] >> 8 );
                }

                for ( int i = 0; i < stats.length; i++ ) {
                    // Stats are stored as single signed bytes, so loaded values above 127 come
                    // back negative.
                    data[ progress.length * 2 + i ] = (byte) stats[ i ];
                }

                data[ progress.length * 2 + stats.length ] = (byte) ( soundEnabled ? 1 : 0 );

                data[ progress.length * 2 + stats.length + 1 ] = (byte) ( vibrationEnabled ? 1 : 0 );

                data[ progress.length * 2 + stats.length + 2 ] = (byte) ( musicEnabled ? 1 : 0 );

                if ( enm.hasNextElement() ) {

                    store.setRecord( enm.nextRecordId(), data, 0, data.length  );
                }
                else {
                    store.addRecord( data, 0, data.length );
                }
            }
            else {

                try {

                    byte[] record = store.getRecord( enm.nextRecordId() );

                    for ( int i = 0; i < progress.length; i++ ) {

                        progress[ i ] = ( record[ i * 2 ] & 0xFF ) | ( ( record[ i * 2 + 1 ] & 0xFF ) << 8 );
                    }

                    for ( int i = 0; i < stats.length; i++ ) {
                        stats[ i ] = record[ progress.length * 2 + i ];
                    }

                    soundEnabled = record[progress.length*2+stats.length] != 0;
                    vibrationEnabled = record[progress.length*2+stats.length+1] !=0;
                    musicEnabled = record[progress.length*2+stats.length+2] !=0;

                    // The key-code flag is cleared on each load, so the code must be entered again
                    // per run.
                    stats[ 1 ] = 0;
                }
                catch ( InvalidRecordIDException e ) {
                    // No record yet: the enumeration is reset and the defaults stay in place.
                    enm.reset();
                }
            }
        }
        catch ( Exception ignored ) {}

        try {
            if ( store != null ) {
                store.closeRecordStore();
            }
        }
        catch( Exception e ) {}

        System.gc();
    }

    /**
     * Integer square root by binary digits from 2^15 down; trial is (2*root + bit)*bit, the cost
     * of adding bit. For 100: bit 8 takes 64 leaving 36, bit 4 needs 80 and is skipped, bit 2
     * takes 36 leaving 0, giving 10.
     */
    public static final int  integerSqrt( long value ) {
	long root = 0L;
	long bit = 32768L;
	long shift = 15L;
	do {
	    long trial = ((root << 1) + bit) << (int) shift--;
	    if ( value >= trial ) {
		root += bit;
		value -= trial;
	    }
	} while ( ( bit >>= 1 ) > 0L );

	return (int) root;
    }

    /**
     * Greedy word wrap to width pixels, keeping at most height/lineHeight lines and putting '\n'
     * between them. A word that would overflow flushes the current line and rewinds to the word
     * start, so it begins the next line and the spaces before it are dropped.
     */
    public static byte[] wrapText(byte[] text,int index, int width, int height) {

        if ((index)>=1) {
            index=0;
        }

        Tile tile = sprites[ 13 + index ];

        short[] fontMap = GameScreen.fontMap[ index ];
        short[] metrics = GameScreen.fontMetrics[ index ];

        int i, n = 0, lineLength = 0, lineWidth = 0, wordLength = 0, spaceLength = 0, lineCount = 0;

        // A 64-pixel height with a line height of 8 allows 8 lines.
        int limit = height / metrics[1];

        byte[] line = new byte[ 256 ];
        // Room for the text plus one added newline per line of characters that could fit.
        byte[] wrapped = new byte[ text.length + ( text.length / (width / ( metrics[1] - 1 ) ) ) ];

        int wordStart = 0;

        for ( int idx = 0; idx < text.length; idx++ ) {

            i = idx;

            if ( ( i < text.length ) && ( text[ i ] == 0x20 ) ) {
                spaceLength = 0;

                while ( ( i < text.length ) && ( text[ i ] == 0x20 ) ) {

                    spaceLength += metrics[ 2 ];
                    i++;
                }
            }

            if ( ( i < text.length ) && ( text[ i ] != 0x20 ) && ( text[ i ] != '\n' ) ) {

                wordLength = 0;
                wordStart = i;
                while ( ( i < text.length ) && ( text[ i ] != 0x20 ) && ( text[ i ] != '\n' ) ) {

                    if ((text[i]&0xFF)<fontMap.length) {
                        tile.select( fontMap[ ( text[ i ] & 0xFF ) ] );
                        wordLength += (Tile.drawWidth + metrics[ 0 ] );
                    }
                    i++;
                }
            }

            // Fitting words and their leading spaces are copied into the line buffer, and idx
            // jumps past them.
            if ( ( wordLength + spaceLength + lineWidth ) <=  width ) {
                lineWidth += wordLength + spaceLength;
                wordLength = 0;
                spaceLength = 0;

                for ( int i0 = idx; i0 < i; i0++ ) {
                    line[ lineLength++ ] = text[ i0 ];
                }

                if ( i < text.length ) {
                    idx = i - 1;
                }
            }

            if ( ( wordLength + spaceLength + lineWidth ) > width || ( i == text.length || text[ i ] == '\n' ) ) {
                if ( lineLength != 0 ) {
                    // The line buffer is zero-filled after each flush, so copying stops at the
                    // first zero byte.
                    for ( int i2 = 0; line[ i2 ] != 0; i2++ ) {
                        wrapped[ n++ ] = line[ i2 ];
                    }

                    for (int i0=0; i0 < 256; i0++ ) {
                        line[i0]=0;
                    }

                    // An overflowing word is retried at the start of the next line; an explicit
                    // '\n' is skipped by moving idx onto it.
                    if ( (wordLength + spaceLength + lineWidth ) > width ) {
                        idx = wordStart - 1;
                    }
                    else {
                        idx = i;
                    }

                    wordLength = 0; spaceLength = 0; lineLength = 0;
                }
                else {
                    idx = i;
                }

                if ( idx != text.length ) {
                    wrapped[ n++ ] = (byte) '\n';
                }

                lineWidth = 0;
                lineCount++;

                if ( lineCount == limit ) {
                    break;
                }
            }
        }

        byte[] result = new byte[ n ];
        System.arraycopy( wrapped, 0, result, 0, n );

        return result;
    }

    /**
     * Keeps only the low byte of each character, matching the byte-indexed font map.
     */
    public static void drawText (String text, int fontIndex, int x, int y , int rgb, int align) {

	byte[] buffer = new byte[text.length() ];

	for (int i = 0; i < text.length(); i++) {
	    buffer[i] = (byte) text.charAt(i);
	}
	 drawTextLines( buffer, fontIndex, x, y, rgb ,align) ;
    }

    /**
     * Writes the extra color into the font tile's first frame as 4-bit ARGB, 0xFF336699 becoming
     * 0xF369, draws, then restores 0xF000.
     */
    public static void drawTextColored( byte[] text, int index, int x, int y, int outlineColor, int rgb, int align) {
	sprites[ 13+index ].frames[0][2] = (short) ( outlineColor >>> 16 & 0xf000 | outlineColor >>> 12 & 0xf00
		| outlineColor >>> 8 & 0xf0 | outlineColor >>> 4 & 0xf );
	drawTextLines(text, index, x, y, rgb, align);
	sprites[ 13+index ].frames[0][2] = -4096;
    }

    /**
     * Draws byte text with the font tile. Align bits: 8 right, 1 horizontal centre, 0x20 bottom, 2
     * vertical centre, none for left and top. Each line is placed by its own width, the block by
     * its total height.
     */
    public static void drawTextLines( byte[] text, int index, int x, int y, int rgb, int align ) {

        int dy,dx;

        if ((index)>=1) {
            index=0;
        }

        int i; Tile tile; int lw, lh, lc;
        tile = sprites[ 13 + index ];

        short[] fontMap = GameScreen.fontMap[ index ];
        short[] metrics = GameScreen.fontMetrics[ index ];

        lh = metrics[1];
        lc = 0;
        dx = x;
        dy = y;

        // The color goes into the font frame as 4-bit ARGB, 0xFFFF0000 becoming 0xFF00, only when
        // it changed.
        if ( lastTextColor != rgb ) {
            lastTextColor = rgb;
            tile.colors=null;
            tile.frames[0][1] = (short) ( ( rgb >>> 16 & 0xf000 ) | ( rgb >>> 12 & 0x0f00 ) | ( rgb >>> 8 & 0x00f0 ) | ( rgb >>> 4 & 0xf ) );
            tile.setFrame(0);
        }

        // measure the first line and the total height
        for ( int i0 = 0; i0 < text.length;i0++ ) {
            // The width counts only the first line, the height adds one line per '\n': "AB" with
            // 5-pixel glyphs and spacing 1 is 12 wide, so centring at 64 starts at 58.
            i = (text[i0] & 0xFF);

            if ( i >= fontMap.length ) {
                continue;
            }

            if ( i == '\n' ) {
                lh += metrics[ 1 ];
            }
            else if ( lh == metrics[ 1 ] ) {
                if ( i ==  0x20 ) {
                    lc+=metrics[2];
                }
                else {
                    tile.select( fontMap[ i ] );
                    lc+=(Tile.drawWidth+metrics[0]);
                }
            }
        }

        if ( ( align & 8 ) != 0 ) {
            dx -= ( lc - 1 );
        }
        else if ( ( align & 1 ) != 0 ) {
            dx -= ( lc >> 1 );
        }

        if ( ( align & 0x20 ) != 0 ) {
            dy -= lh;
        }
        else if ( ( align & 2 ) != 0 ) {
            dy -= ( lh >> 1 );
        }

        for ( int i0 = 0; i0 < text.length; i0++ ) {

            i = (text[i0] & 0xFF);

            if ( i >= fontMap.length ) {
                continue;
            }

            if ( i == 0x20 ) {
                dx += metrics[2];
                continue;
            }

            // At each newline the next line is measured and realigned from x.
            if ( i == '\n' ) {
                dx = x;
                lw = 0;
                for ( int i1 = i0+1; i1 < text.length; i1++ ) {
                    i = (text[i1] & 0xFF);

                    if ( i >= fontMap.length ) {
                        continue;
                    }

                    if ( i == '\n' ) {
                        break;
                    }
                    else if ( i ==  0x20 ) {
                        lw+=metrics[2];
                        continue;
                    }

                    tile.select( fontMap[ i ] );
                    lw+=(Tile.drawWidth+metrics[0]);
                }

                if ( ( align & 8 ) != 0 ) {
                    dx -= ( lw - 1 );
                }
                else if ( ( align & 1 ) != 0 ) {
                    dx -= ( lw >> 1 );
                }

                dy += metrics[1];
                continue;
            }

            tile.drawFrame( fontMap[ i ], dx, dy,0);
            dx += (Tile.drawWidth+metrics[0]);
	}
   }

    /**
     * Mixes each channel as (rgb1*occ + rgb0*(100-occ))/100, so occ is the percentage of rgb1:
     * channels 200 and 100 at occ 25 give 175.
     */
    public static int blendColor( int rgb0, int rgb1 , int occ ) {
        return (  ( ( ( ( rgb1 >> 24 ) & 0xFF ) * ( occ  ) + ( ( rgb0 >> 24 ) & 0xFF )*( 100-occ ) ) / 100 ) << 24 )
	      + ( ( ( ( rgb1 >> 16 ) & 0xFF ) * ( occ  ) + ( ( rgb0 >> 16 ) & 0xFF )*( 100-occ ) ) / 100 << 16 )
	      + ( ( ( ( rgb1 >> 8 )  & 0xFF ) * ( occ  ) + ( ( rgb0 >> 8 )  & 0xFF )*( 100-occ ) ) / 100 << 8  )
	      + ( ( ( ( rgb1      )  & 0xFF ) * ( occ  ) + ( ( rgb0      )  & 0xFF )*( 100-occ ) ) / 100       );
     }

    /**
     * With a null source fills with value; otherwise copies source element by element, so source
     * needs at least array.length entries.
     */
    public static void fillArray( int[] array, int value, int[]source ) {
	for ( int i = 0; i < array.length; i++ ) {
	    if ( source == null ) {
		array[ i ] = value;
	    }
	    else {
		array[ i ] = source[ i ];
	    }
	}
    }

    public void saveGame () {
	persistState(true);
    }

    /**
     * Repeats keep the bit set; edges are worked out in paint.
     */
    public void keyPressed(int keyCode) {
	heldKeys |= keyToMask(keyCode);
    }

    public void keyRepeated(int keyCode) {
	heldKeys |= keyToMask(keyCode);
    }

    /**
     * If no paint saw the press, the release waits until after the next render so a quick tap
     * still shows as pressed for one frame.
     */
    public void keyReleased(int keyCode) {
	if ((prevKeys & keyToMask(keyCode)) != 0) { /* can release immediately */
	    heldKeys &= ~keyToMask(keyCode);
	} else { /* released before any frame saw the press */
	    pendingReleases |= keyToMask(keyCode);
	}
    }

    /**
     * Soft key 1 and star share 0x200000, soft key 2 and pound share 0x400000, so either key of a
     * pair acts the same.
     */
    private int keyToMask(int keyCode) {
	if (keyCode == KEY_UP_ARROW)	return 1;
	if (keyCode == KEY_DOWN_ARROW)	return 2;
	if (keyCode == KEY_LEFT_ARROW)	return 4;
	if (keyCode == KEY_RIGHT_ARROW)	return 8;
	if (keyCode == KEY_SOFTKEY3)	return 16;
	if (keyCode == KEY_SOFTKEY1)	return 0x200000;
	if (keyCode == KEY_SOFTKEY2)	return 0x400000;
	if (keyCode == KEY_SEND)	return 64;
	if (keyCode == KEY_END)	return 128;
	if (keyCode == KEY_NUM1)	return 0x100;
	if (keyCode == KEY_NUM2)	return 0x200;
	if (keyCode == KEY_NUM3)	return 0x400;
	if (keyCode == KEY_NUM4)	return 0x800;
	if (keyCode == KEY_NUM5)	return 0x1000;
	if (keyCode == KEY_NUM6)	return 0x2000;
	if (keyCode == KEY_NUM7)	return 0x4000;
	if (keyCode == KEY_NUM8)	return 0x8000;
	if (keyCode == KEY_NUM9)	return 0x10000;
	if (keyCode == KEY_NUM0)	return 0x20000;
	if (keyCode == KEY_STAR)	return 0x200000;
	if (keyCode == KEY_POUND)	return 0x400000;
	/* any other keys are ignored */
	return 0;
    }

    public void onIdle() {
    }

    /**
     * Frame loop: repaint and serviceRepaints run paint before the wait, and the busy wait holds
     * each frame to at least 83 ms, about 12 frames a second.
     */
    public void run() {
	while (state != -1) {
	    frameStartMillis = System.currentTimeMillis();
	    if (!paused) {
		repaint();
		serviceRepaints();
	    }
	    try {
		while (System.currentTimeMillis() - frameStartMillis < 83L) {
		    Thread.sleep(0L);
		}
	    } catch (Exception e) {}
	}
	if (state == -1) {
	    saveGame();
	    cMIDlet.instance.destroyApp(true);
	}
    }

    /**
     * Works out key edges before rendering: a key down now but not last frame is pressed, one down
     * last frame but not now is released.
     */
    public void paint(Graphics g) {
	pressedKeys = ~prevKeys & heldKeys;
	releasedKeys = prevKeys & ~heldKeys;
	prevKeys = heldKeys;

	// While paused, edges still advance but pending releases wait for the next drawn frame.
	if (paused) return;

	render(g);

	// A tap pressed and released between frames shows as pressed in this render, then leaves
	// heldKeys so the next paint reports it released.
	heldKeys &= ~pendingReleases;
	pendingReleases = 0;
    }
}
