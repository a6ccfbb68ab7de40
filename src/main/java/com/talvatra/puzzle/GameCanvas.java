/*
 * Runs the puzzle game on an Android SurfaceView. A render thread started in surfaceCreated paces
 * frames at about 33 ms, and each unpaused frame runs one fixed 50 ms logic step and then draws
 * the current state. Logic is a message-driven state machine that moves through preloading, menu,
 * level loading, play, in-game menu, level finish and an error screen, beside a smaller
 * music/effects/off audio machine. Key and touch callbacks on the UI thread fill "Temp" fields and
 * a point buffer, which grabInput copies each step and turns into taps or drags. Progress, scores,
 * language and audio mode persist in SharedPreferences, and levels are read from binary assets.
 */
package com.talvatra.puzzle;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.IOException;

public class GameCanvas extends SurfaceView implements Runnable, SurfaceHolder.Callback
{

	/**
	 * Capacity of the touch point buffer, counted in points. touchInputPoints stores x and y side
	 * by side, so it holds twice this many ints, and addTouchPoint drops any point beyond it.
	 */
	private static final int MAX_TOUCH_INPUT_POINTS = 100;
	/**
	 * In translateTouchInputToGestures, a summed movement of at most this many pixels on both axes
	 * is a tap. When both axes reach it, the diagonal direction rules apply.
	 */
	private static final int MIN_DRAG_DISTANCE = 50;
	public static final int MULTITOUCH_ACTION_MS = 1000;
	/**
	 * Countdown in milliseconds used by grabInput. While the pointer stays pressed, the collected
	 * points are turned into a gesture each time this countdown, lowered by 50 per update, falls
	 * below zero.
	 */
	private static final int MAX_GESTURE_DURATION = 750;

	public static final int MAX_MEASUREMENT = 100;

	/**
	 * Bounds and per-frame step for the scale animation in run(). Going from 1.0 to 0.5 in steps
	 * of 0.05 takes about ten frames.
	 */
	public static final float MIN_SCALE = 0.5f;
	public static final float MAX_SCALE = 1.0f;
	public static final float SCALE_STEP = 0.05f;
	
	private boolean invalidScreenOrientation;
	private BitmapFont invalidScreenOrientationFont;
	private String invalidScreenOrientationMessage; 
	private int invalidScreenOrientationTextChunkId;
	private String invalidScreenOrientationMessageDefault;
	
	private String playerName;

	
	private static GameCanvas instance;
	
	
	/**
	 * Static, so it is shared through the class. setDefaultScreenOrientation loads it from its own
	 * preferences file, and saveCurrentScreenOrientation writes it back there.
	 */
	public static int currentScreenOrientation;
	public static float currentScale = MAX_SCALE;
	/**
	 * Direction of the scale animation, flipped by rescale(). True shrinks currentScale toward
	 * MIN_SCALE; false grows it back toward MAX_SCALE.
	 */
	private boolean rescale;

	
	public static final int SETTINGS_MAIN_LOOP_LOADING_MAX_UPDATES_PER_RENDER = 1;

	
	// Key presses flags
	public static final int KEY_SOFTKEY_LEFT = 0x01;
	public static final int KEY_SOFTKEY_RIGHT = 0x02;
	public static final int KEY_SOFTKEY_OK = 0x04;
	public static final int KEY_UP = 0x08;
	public static final int KEY_DOWN = 0x10;
	public static final int KEY_LEFT = 0x20;
	public static final int KEY_RIGHT = 0x40;
	public static final int KEY_1 = 0x80;
	public static final int KEY_2 = 0x100;
	public static final int KEY_3 = 0x200;
	public static final int KEY_4 = 0x400;
	public static final int KEY_5 = 0x800;
	public static final int KEY_6 = 0x1000;
	public static final int KEY_7 = 0x2000;
	public static final int KEY_8 = 0x4000;
	public static final int KEY_9 = 0x8000;
	public static final int KEY_0 = 0x10000;
	public static final int KEY_STAR = 0x20000;
	public static final int KEY_HASH = 0x40000;
	public static final int KEY_VOLUME_UP = 0x80000;
	public static final int KEY_VOLUME_DOWN = 0x100000;
	public static final int KEY_MENU = 0x200000;
	
	// Xperia Play keys
	public static final int KEY_PSP_TRIANGLE = 0x400000;
	public static final int KEY_PSP_SQUARE = 0x800000;

	// Gesture Handling
	public static final int DOUBLE_TAP_MS = 500;

	public static final int MAX_MOVES = 0x7FFFFFFF;

	// State machine constants
	private static final int STATE_PRELOADING_INTRO_SCREEN_RESOURCES = 0;
	/**
	 * Values held by currentState and newState. processState switches on them, and a state with no
	 * case for a message simply ignores it.
	 */
	private static final int STATE_PRELOADING_LOADING_SCREEN_RESOURCES = 1;
	private static final int STATE_MENU = 2;
	private static final int STATE_GAME = 3;
	private static final int STATE_LOADING_LEVEL = 4;
	private static final int STATE_INGAME_MENU = 5;
	private static final int STATE_EXITING_GAME = 6;
	private static final int STATE_LOADING_INTERNATIONAL_RESOURCES = 7;
	private static final int STATE_SCREEN_OF_DEATH = 8;
	private static final int STATE_LEVEL_FINISHED = 9;
	private static final int STATE_LOADING_MENU = 10;

	// Audio state machine constants
	private static final int AUDIO_SETTINGS_STATE_AUDIO_OFF = 0;
	private static final int AUDIO_SETTINGS_STATE_MUSIC = 1;
	private static final int AUDIO_SETTINGS_STATE_SFX = 2;

	// State machine message IDs
	private static final int MSG_ENTER = 0;
	private static final int MSG_EXIT = 1;
	private static final int MSG_UPDATE = 2;
	private static final int MSG_START_LEVEL = 4;
	private static final int MSG_RESUME = 5;
	private static final int MSG_PAUSE = 6;
	private static final int MSG_LEVEL_FINISHED = 7;
	private static final int MSG_MENU = 8;
	private static final int MSG_IN_GAME_MENU = 9;
	private static final int MSG_CHEAT_FINISH_CURRENT_LEVEL = 12;
	private static final int MSG_EXIT_GAME = 13;
	private static final int MSG_LANGUAGE_CHANGED = 14;
	private static final int MSG_RESTART_LEVEL = 15;
	private static final int MSG_EXCEPTION_CAUGHT = 16;
	private static final int MSG_ENTER_MENU = 17;
	private static final int MSG_POST_INTERRUPT = 18;
	
	
	// Audio state machine message IDs
	public static final int MSG_AUDIO_SETTINGS_TOGGLE = 2;
	public static final int MSG_AUDIO_PLAY_MUSIC = 3;
	public static final int MSG_AUDIO_STOP_MUSIC = 4;
	public static final int MSG_AUDIO_PLAY_SFX = 5;
	public static final int MSG_AUDIO_RESUME_MUSIC = 6;
	public static final int MSG_AUDIO_PAUSE_MUSIC = 7;
	public static final int MSG_AUDIO_DISABLE = 8;
	public static final int MSG_AUDIO_BG_MUSIC_CHANGED = 9;
	public static final int MSG_AUDIO_ENABLE = 10;

	/**
	 * A single flag shared by all keys. A down event in handleKeyEvent sets it, and the next
	 * non-down event clears it, whichever key that event belongs to.
	 */
	private boolean pressed;

	
	// Other codes
	private static final int PARAM_NONE = 0;
	/**
	 * STATE_LOADING_MENU adds 10 to fakeLoadingProgress on each update and moves on to the menu
	 * once the value is above this limit.
	 */
	private static final int FAKE_LOADING_NUM_STEPS = 100;

	// Preferences constants
	public static final String PREFS_NAME = "AMA_PUZZLE2";
	/**
	 * Level best scores are stored under this prefix plus the level index, for example
	 * "highscores0" for level 1 and "highscores99" for level 100.
	 */
	public static final String PREFS_HIGHSCORES = "highscores";
	public static final String PREFS_AUDIO = "audioSettingsState";
	public static final String PREFS_ACTIVE_LANGUAGE = "activeLanguage";
	public static final String PREFS_PLAYER_NAME = "playerName";
	public static final String PREFS_NEEDS_TO_CHOOSE_LANGUAGE = "needsToChooseLanguage";
	public static final String PREFS_SUM_OF_MOVES_ON_ALL_LEVELS = "sumOfMovesOnAllLevels";
	public static final String PREFS_NO_OF_COMPLETED_LEVELS = "numberOfCompletedLevels";
	/**
	 * The orientation key lives in a separate preferences file named PREFS_ORIENTATION_NAME, so
	 * saveGameParams never writes it.
	 */
	public static final String PREFS_ORIENTATION = "currentScreenOrientation";
	public static final String PREFS_ORIENTATION_NAME = "PUZZLE2_ORIENTATION";
	
	
	// Key mappings 
	private static final int[] keyMapping =
	{
		// Equivalent key bits                       Mapped key codes
		KEY_SOFTKEY_LEFT, Integer.MIN_VALUE,
		KEY_SOFTKEY_RIGHT, KeyEvent.KEYCODE_BACK, 
		KEY_SOFTKEY_OK, KeyEvent.KEYCODE_DPAD_CENTER, 
		KEY_UP, KeyEvent.KEYCODE_DPAD_UP, KEY_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KEY_LEFT, KeyEvent.KEYCODE_DPAD_LEFT, KEY_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KEY_1, Integer.MIN_VALUE, KEY_2, Integer.MIN_VALUE, KEY_3, Integer.MIN_VALUE, KEY_4, Integer.MIN_VALUE, KEY_5, Integer.MIN_VALUE, KEY_6, Integer.MIN_VALUE, KEY_7, Integer.MIN_VALUE, KEY_8, Integer.MIN_VALUE, KEY_9, Integer.MIN_VALUE, KEY_0, Integer.MIN_VALUE, KEY_STAR, Integer.MIN_VALUE, KEY_HASH, Integer.MIN_VALUE, KEY_VOLUME_UP, Integer.MIN_VALUE, KEY_VOLUME_DOWN, Integer.MIN_VALUE,

		KEY_MENU, KeyEvent.KEYCODE_MENU,
		KEY_PSP_TRIANGLE, KeyEvent.KEYCODE_BUTTON_Y,
		KEY_PSP_SQUARE, KeyEvent.KEYCODE_BUTTON_X,
	};

	public static final int ACCELEROMETER_ROLL_LEFT = 0x02;
	public static final int ACCELEROMETER_ROLL_RIGHT = 0x04;
	public static final int ACCELEROMETER_PITCH_UP = 0x08;
	public static final int ACCELEROMETER_PITCH_DOWN = 0x10;

	public static final int GESTURE_TYPE_NONE = -1;
	public static final int GESTURE_TYPE_TAP = 0;
	public static final int GESTURE_TYPE_DRAG = 1;

	public static final int GESTURE_DRAG_DIR_UP = 0;
	public static final int GESTURE_DRAG_DIR_DOWN = 1;
	public static final int GESTURE_DRAG_DIR_LEFT = 2;
	public static final int GESTURE_DRAG_DIR_RIGHT = 3;

	private static final int TEXT_CHUNK_WORD_BREAK_CHARACTER = ' ';
	/**
	 * Each entry in textChunks is an Object array of this size, indexed by the three
	 * TEXT_CHUNK_CACHE_ID_ constants: the source text, the packed short[] line table and the
	 * BitmapFont.
	 */
	private static final int TEXT_CHUNK_CACHE_SIZE = 3;
	private static final int TEXT_CHUNK_CACHE_LINES_OFFSET_START = 0;
	private static final int TEXT_CHUNK_CACHE_LINES_OFFSET_LENGTH = 1;
	private static final int TEXT_CHUNK_CACHE_LINES_PACK_SIZE = 2;	// two words (16-bit values) per line: start offset, length
	private static final int TEXT_CHUNK_CACHE_ID_TEXT = 0;
	private static final int TEXT_CHUNK_CACHE_ID_LINES = 1;
	private static final int TEXT_CHUNK_CACHE_ID_FONT = 2;
	
	/**
	 * Set in the constructor by probing the assets for the D-pad help image.
	 */
	public static boolean isXperiaPlay; 
	
	private Puzzle mParentActivity;
	
	/**
	 * Static fields assigned by every constructor call, so they refer to the most recently
	 * constructed canvas.
	 */
	private static Context mContext;
	private static Vibrator mVibrator;
	private static boolean makeSnapshot;
    Thread mThread;
    /**
     * Work times of the first MAX_MEASUREMENT frames spent in STATE_MENU. Once the array is full,
     * run() averages them to decide optimizePerformance.
     */
    private int [] timeElapsedValues = new int[MAX_MEASUREMENT];
    private int currentBenchmark;
    /**
     * Average frame work time in milliseconds above which run() sets optimizePerformance.
     */
    public static final int MAX_BENCHMARK_RESULT = 40;
    public static boolean optimizePerformance;
    
    /**
     * Also serves as the lock around each frame in run() and around setSurfaceSize, so the surface
     * dimensions cannot change in the middle of an update and draw.
     */
    private SurfaceHolder mHolder;
	/**
	 * Loop condition of run(). It is cleared by setRunning(false) from surfaceDestroyed and by
	 * entering STATE_EXITING_GAME, and the loop then ends after the current frame.
	 */
	private boolean mRun;

	private boolean isRunning;
	
	/** Canvas' dimensions. */
	private int mCanvasWidth;
	private int mCanvasHeight;
	
	/**
	 * While true, run() still locks and posts the canvas but skips both the logic update and
	 * drawing, so no message advances the state machine.
	 */
	private boolean isPaused;
	/**
	 * Set by resumeBackgroundMusic. fixedRateUpdate then lowers audioResumeTimer by 50 and sends
	 * MSG_AUDIO_PLAY_MUSIC once the timer is negative; starting from 0, that happens on the next
	 * update.
	 */
	private boolean audioResume;
	private int audioResumeTimer;
	
	/** Menu instance. */
	private GameMenu menu;
	

	/** Current state of the application. */
	private int currentState;

	/** Id of next state if state had been changed. */
	private int newState;

	/** If true, state will be switched after the current message is processed. */
	private boolean stateChanged;

	private long accumulator;
	private int maxAccumulatedTime;
	private long timeDelta;


	/**
	 * A reused Graphics wrapper. Before each draw, run() points it at the freshly locked Canvas
	 * with setCanvas.
	 */
	private Graphics mG = new Graphics();
	/**
	 * Exists only while a level is loaded or played. STATE_LOADING_LEVEL creates it, and
	 * STATE_LOADING_MENU sets it back to null.
	 */
	private GameLogic gameLogic;
	
	/** Bounding rectangles of touch regions (buttons, map, ...). */
	private int touchRegions[][] = new int[GameMenu.NUM_SCREEN_ELEMENTS][4];

	/** Accelerometer instance. */
	private Accelerometer accelerometer;

	/** Accelerometer state flags. */
	public int accelerometerState;

	/** Key presses (current frame). */
	private int keysPressed;

	/** Key presses (next frame). */
	private int keysPressedTemp;

	/** Key repeat (hold) flags (current frame). */
	private int keysRepeated;

	/** Key repeat (hold) flags (next frame). */
	private int keysRepeatedTemp;

	/** Flag indicating pointer state (true if pointer has been released). */
	private static boolean pointerReleased;
	
	/**
	 * True from a non-drag press until the next release. While it is true, grabInput runs the
	 * gesture countdown.
	 */
	private boolean pointerPressed;

	/** Flag indicating pointer state (true if pointer has been put down on screen). */
	private boolean pointerDown;

	/** Flag indicating pointer state (true if pointer has been put down on screen) (next frame). */
	private boolean pointerDownTemp;

	/** Pointer horizontal position (current frame). */
	private int pointerX;

	/** Pointer horizontal position (next frame). */
	private int pointerXTemp;

	/** Pointer vertical position (current frame). */
	private int pointerY;

	/** Pointer vertical position (next frame). */
	private int pointerYTemp;

	/** Backbuffer image. */
	private Image backBufferImage;

	/** Backbuffer graphics. */
	private Graphics backBufferGraphics;

	/** Flag indicating if backbuffer has already been created. */
	private boolean backBufferCreatedForPortraitMode;

	private String exceptionMessage;
	/**
	 * Text chunk and vertical offset used to draw exceptionMessage on the error screen. The offset
	 * changes by 5 for each update in which an up or down key press is reported.
	 */
	private int exceptionTextChunkId;
	private int exceptionTextScrollY;
	/**
	 * Counter for the artificial delay in STATE_LOADING_MENU. It is reset to 0 on entering either
	 * loading state.
	 */
	private int fakeLoadingProgress;

	/** If this flag is true, extra KEY_UP event is generated on RSK key release. */
	private boolean generateRskInput;

	/** Most recent RSK key code. */
	private int deviceRskKeyCode;

	/** If this flag is true, extra KEY_UP flag for RSK key has already been generated. */
	private boolean rskInputGenerated;

	/** Time limit for multitouch action. */
	private int multiTouchActionMs;

	/** Time limit for double tap event. */
	private int doubleTapMs;

	/** Recently tapped point (x or y coordinate). */
	private float doubleTapX;
	private float doubleTapY;

	/** Flag indicating if rescaling triggered by double tap is in progress. */
	private boolean doubleTap;
	
	/**
	 * Running totals used by getStatistics. Only level finishes outside random mode add to them.
	 */
	private int sumOfMovesOnAllLevels;
	private int averageMovesPerLevel;
	private int numberOfCompletedLevels;
	/**
	 * Sizes highScoresTab, highscoresMoves and highscoresBlocks in the constructor. It is also the
	 * bound for the random level choice and the clamp on numberOfCompletedLevels.
	 */
	private int numberOfAllLevels = 100;
	
	/** If true, specific gradient used for "load level" screen and any other subsequent screens will be drawn. */
	private boolean gradientPainted;

	/**
		Current audio state.

		@see #AUDIO_SETTINGS_STATE_AUDIO_OFF
		@see #AUDIO_SETTINGS_STATE_MUSIC
		@see #AUDIO_SETTINGS_STATE_SFX
	*/
	private int audioSettingsState;

	/** ID of state after change occurs. */
	private int audioSettingsNewState;

	/** Set to true when audio state changes to force safe exit from state machine loop. */
	private boolean audioSettingsStateChanged;

	/**
		ID of resource containing background music currently playing or that is about to start
		playing.
	*/
	private int currentBgMusicResId;

	/** ID of currently playing music. */
	private int musicResId;

	/** ID of next newly created text chunk. */
	private int nextTextChunkId;

	/** All text chunks currently existing in Chunks cache. */
	private SimpleMap textChunks;
	
	/** Currently displayed level number. */
	private int currentLevelNumber;

	/** Array with texts identificators for high score. */
	private String[] highScoresTab;

	/** Information about current activive language. */
	private int activeLanguage;
	
	/**
	 * Best move count per level, indexed by level number minus one. Integer.MAX_VALUE marks a
	 * level with no recorded finish, so any real score beats it.
	 */
	private int [] highscoresMoves;

	/**
	 * Block rating per level, derived from highscoresMoves by getBlocksNo. It is not stored in
	 * preferences and is recomputed on load.
	 */
	private int[] highscoresBlocks;

	private int lastAction;

	/**
	 * Read from preferences with a default of true. saveGameParams forces it to false before
	 * writing, so after the first save the menu starts without language selection.
	 */
	private boolean needsToChooseLanguage;
	
	private IngameMenu ingameMenu;
	/**
	 * Interleaved coordinates: point i is at index 2i (x) and 2i+1 (y), and numTouchInputPoints
	 * counts the valid points.
	 */
	private int[] touchInputPoints = new int[MAX_TOUCH_INPUT_POINTS*2];
	
	/**
	 * Set by notifyStartRandomLevel and cleared by notifyStartLevel. Finishes in random mode
	 * neither set records nor change progress.
	 */
	private boolean isRandomGame;
	private int numTouchInputPoints;
	private int gestureTapX, gestureTapY;
	/**
	 * Translation writes gestureTypeTemp. grabInput copies it into gestureType and resets the
	 * temporary value, so a recognised gesture is visible for exactly one update.
	 */
	private int gestureType, gestureTypeTemp;
	private int gestureDragDirection;
	private boolean touchInputNeedsToBeTranslated;
	/**
	 * Milliseconds left before the next forced translation while the pointer is held. It starts at
	 * 0 and is reset to MAX_GESTURE_DURATION after every translation.
	 */
	private int timerTouchInput;
	
	/** Number of moves on the recently finished level. */
	private int lastLevelScore;
	
	/**
	 * Results of the last level finish, passed to the menu when STATE_LOADING_MENU completes.
	 */
	boolean hasSetNewRecord;
	boolean hasFinishedAllLevels;

	private boolean motionSensorEnabled;
	
	private int validScreenOrientation;
	
    private Image mBuffer;
    private Graphics mBufferGraphics;
    /**
     * Raw y of the latest touch event. onTouchEvent stores it before any filtering, and getRealY
     * returns it.
     */
    private static int realY;
    /**
     * Paint that run() uses to clear the whole surface to opaque black before each draw.
     */
    private Paint mPaint;
	
	public static GameCanvas getInstance()
	{
		return instance;
	}

	/**
	 * Static flag written directly by onTouchEvent on the UI thread, so unlike pointerDown it is
	 * not tied to update boundaries.
	 */
	public static boolean isPointerReleased()
	{
		return pointerReleased;
	}
	
	public boolean isPointerPressed()
	{
		return pointerPressed;
	}

	public boolean isPointerDown()
	{
		return pointerDown;
	}
	
	public int getPointerX()
	{
		return pointerX;
	}

	public int getPointerY()
	{
		return pointerY;
	}

	public int getPointerDragDistanceX()
	{
		return 0;
	}

	public int getPointerDragDistanceY()
	{
		return 0;
	}

	public String getText(int textsResId, int textId)
	{
		return ResourceManager.getInstance().getText(textsResId, textId);
	}
	
	public String getText(int textId)
	{
		return getText(160, textId);
	}

	public String getCommonText(int textId)
	{
		return getText(161, textId);
	}

	/**
	 * The order matters: moves and defaults are cleared first so that saveGameParams writes the
	 * reset values, including the empty player name, to preferences.
	 */
	public void notifyResetGame()
	{
		clearMovesTable();
		setDefaultParams();
		saveGameParams();
	}

	/**
	 * isRandomGame is set before the message so that the finish handling in STATE_GAME skips
	 * records for this level. Only STATE_MENU copies param into currentLevelNumber; in
	 * STATE_INGAME_MENU the message reloads the current level and the random number goes unused.
	 */
	public void notifyStartRandomLevel()
	{
		isRandomGame = true;
		int randomLevel = Utils.randomization(numberOfAllLevels, 1);
		processMessage(MSG_START_LEVEL, randomLevel);
		
	}

	/**
	 * Clears memory only. The cleared moves reach preferences at the next saveGameParams, for
	 * example when STATE_LOADING_MENU is entered.
	 */
	public void notifyResetHiscores()
	{
		clearHighScoresTable();
		clearMovesTable();
	}

	public void notifyStartLevel(int level)
	{
		isRandomGame = false;
		processMessage(MSG_START_LEVEL, level);
	}
	
	/**
	 * Acted on only in STATE_INGAME_MENU, where GameLogic restarts the level in place and play
	 * resumes without re-reading the level file.
	 */
	public void notifyRestartLevel()
	{
		processMessage(MSG_RESTART_LEVEL, 0);
	}

	public void notifyResume()
	{
		processMessage(MSG_RESUME, PARAM_NONE);
	}

	public void notifyExitGame()
	{
		processMessage(MSG_EXIT_GAME, PARAM_NONE);
	}
	
	public void notifyLevelFinished(int score)
	{
		processMessage(MSG_LEVEL_FINISHED, score);	
	}

	/**
	 * Uses the level and move count stored by the last MSG_LEVEL_FINISHED. The name is kept in
	 * memory and written to preferences by the next saveGameParams.
	 */
	public void notifyPlayerHasEnteredNewHighscore(String playerName)
	{
		setHighScore(currentLevelNumber, lastLevelScore, playerName);
		setPlayerName(playerName);
	}

	public void notifyBackToMenuFromInGameMenu()
	{
		processMessage(MSG_MENU, PARAM_NONE);
	}

	public void notifyExitedFromLevelFinishMessage()
	{
		processMessage(MSG_ENTER_MENU, PARAM_NONE);
	}

	public void notifyInGameMenu()
	{
		processMessage(MSG_IN_GAME_MENU, 0);
	}
	
	/**
	 * The activity switches language first. The message is handled only in STATE_MENU, which
	 * stores languageId, saves it and reloads the international resources; in any other state
	 * activeLanguage stays unchanged.
	 */
	public void notifySetLanguage(int languageId)
	{
		mParentActivity.changeLang(languageId);
		processMessage(MSG_LANGUAGE_CHANGED, languageId);
	}
	
	/**
	 * Reads three layers from the level's asset file and adds each tile and special object to the
	 * current GameLogic, so gameLogic must be assigned before this call. Each returned row holds
	 * size-x, size-y, then the two shorts read ahead of them. Any exception ends reading: rows and
	 * objects already done remain, and later rows stay zero.
	 */
	public int[][] loadLevel(int level)
	{
		int layersDataTab[][] = new int[3][4];
		try
		{
			MSpriteData decorations = ResourceManager.getInstance().getSprite(42);
			String nameLevel="/l"+level+".dat";
			// For level 12 this opens "/assets/levels/high/l12.dat" through the class's resource
			// lookup.
			DataInputStream dis = new DataInputStream(getClass()
					.getResourceAsStream("/assets/levels/high"+nameLevel));
			// Iterate over levels layers, containing objects.
			for(int layerIndex = 0; layerIndex < 3; layerIndex++)
			{
				// Each layer record starts with one byte that is read and discarded.
				dis.readByte();
				layersDataTab[layerIndex][2] = dis.readShort();
				layersDataTab[layerIndex][3] = dis.readShort();
				layersDataTab[layerIndex][0] = dis.readShort();	// read size-x
				layersDataTab[layerIndex][1] = dis.readShort();	// read size-y
				
				// Load normal tile data.
				int dataLength = layersDataTab[layerIndex][0] * layersDataTab[layerIndex][1];
				byte[] tiles = new byte[dataLength];
				dis.read(tiles, 0, dataLength);
				GameObject object;
				
				for(int j=0; j<dataLength; j++)
				{
					// Only the four listed tile types create objects; any other byte leaves that
					// cell without a tile.
					switch(tiles[j])
					{
					case Tile.TYPE_START:
					case Tile.TYPE_EXIT:
					case Tile.TYPE_FLOOR:
					case Tile.TYPE_COLLAPSIBLE:
						object = Tile.createNormalTile(decorations, tiles[j], layerIndex);
						// Cell index j maps to column j % size-x and row j / size-x, so with
						// size-x 10, index 23 becomes (3, 2).
						object.setPosition(j % layersDataTab[layerIndex][0], j / layersDataTab[layerIndex][0]);
						getGameLogic().addGameObject(object);
					break;
					}
				}
				
				// Load special tiles data.
				int numberOfSpecialTiles = dis.readShort();
				for(int i = 0; i < numberOfSpecialTiles; i++)
				{
					int typeId = dis.readByte();
					int uid = dis.readShort();
					int positionIndex = dis.readShort();
					int initialState = dis.readByte();
					
					int positionX = positionIndex % layersDataTab[layerIndex][0];
					int positionY = positionIndex / layersDataTab[layerIndex][0];
					Tile tileUnderLaser;
					GameObject specialObject = null;
					boolean isEnabled;

					// Only an initial state of exactly 1 starts the object enabled.
					isEnabled = (initialState == 1);
					
					switch(typeId)
					{
					// Switch record: a type byte, a count byte, then that many uid shorts naming
					// the linked objects.
					case Tile.TYPE_SWITCH:
						int switchType = dis.readByte();
						int numberOfLinkedObjects = dis.readByte();
						short[] linkedObjectsUids = new short[numberOfLinkedObjects];
						for(int j=0; j<numberOfLinkedObjects; j++)
						{
							linkedObjectsUids[j] = dis.readShort();
						}
						specialObject = Tile.createSwitch(decorations, layerIndex, switchType, linkedObjectsUids, isEnabled);
					break;
	
					// Teleport record: a target cell index short and a target layer byte.
					case Tile.TYPE_TELEPORT:
						int teleportPositionIndex = dis.readShort();
						byte teleportTeleportPositionLayer = dis.readByte();
						specialObject = Tile.createTeleportTile(decorations, layerIndex, teleportPositionIndex, teleportTeleportPositionLayer, isEnabled);
					break;
					
					// Type 8 adds a Laser and also a floor tile in the same cell, with the laser
					// set as the object on that tile.
					case 8:
						int laserDirection = dis.readByte();
						specialObject = new Laser(decorations, layerIndex, laserDirection, isEnabled);
	
						tileUnderLaser = Tile.createNormalTile(decorations, Tile.TYPE_FLOOR, layerIndex);
						tileUnderLaser.setPosition(positionX, positionY);
						tileUnderLaser.setObjectOnTile(specialObject);
						gameLogic.addGameObject(tileUnderLaser);
					break;
					case Tile.TYPE_BRIDGE:
						specialObject = Tile.createBridgeTile(decorations, layerIndex, isEnabled);
						break;
					// Spawner record: a spawner type byte, a spawn cell index short and a spawn
					// layer byte.
					case Tile.TYPE_SPAWNER:
						int spawnerType = dis.readByte();
						int spawnPositionIndex = dis.readShort();
						byte spawnerSpawnPositionLayer = dis.readByte();
						specialObject = Tile.createSpawnerTile(decorations, layerIndex, spawnerType, spawnPositionIndex, spawnerSpawnPositionLayer, isEnabled);
						break;
					}
					// The uid and position are set here for every special type after creation, so
					// the factory calls do not take them.
					specialObject.setUid(uid);
					specialObject.setPosition(positionX, positionY);
					getGameLogic().addGameObject(specialObject);
				}
			}
			dis.close();
		}
		catch(Exception e)
		{
		}
		
		return layersDataTab;
	}
	
	/**
	 * Raises the volume by 20 and snaps it with Utils.roundToNearestMultiple to a step of 20; from
	 * 40, the value before rounding is 60. At 100 or above, the volume wraps to 20.
	 */
	public void changeVolumeUp(){
		int currentVolume = AudioSystem.getInstance().getCurrentVolume();
		if(currentVolume<100){
			int volume = currentVolume+20;
			volume = Utils.roundToNearestMultiple(volume, 20);
			AudioSystem.getInstance().setVolume(volume);
		}else
			AudioSystem.getInstance().setVolume(20);
			
		
	}
	
	/**
	 * Lets a consumer clear the gesture of the current update so that later code in the same
	 * update does not react to it again. grabInput replaces the value at the next update anyway.
	 */
	public void resetGestureType()
	{
		gestureType = GESTURE_TYPE_NONE;
	}

	public boolean gestureTapOccurred()
	{
		return gestureType == GESTURE_TYPE_TAP;
	}

	public boolean gestureDragOccurred()
	{
		return gestureType == GESTURE_TYPE_DRAG;
	}

	public int getGestureTapX()
	{
		return gestureTapX;
	}

	public int getGestureTapY()
	{
		return gestureTapY;
	}

	public int getGestureDragDirection()
	{
		return gestureDragDirection;
	}

	public boolean isRunning()
	{
		return isRunning;
	}
	
	public int getCurrentLevelNumber()
	{
		return currentLevelNumber;
	}
	
	/**
	 * Resets only the in-memory progress, name and score texts. highscoresMoves, the audio mode
	 * and the language are left as they are, and nothing is written until saveGameParams.
	 */
	public void setDefaultParams()
	{
		playerName = "";
		clearHighScoresTable();
		numberOfCompletedLevels = 0;
		sumOfMovesOnAllLevels = 0;
		averageMovesPerLevel = 0;
	}

	/**
	 * Writes every persistent setting through one editor and commits synchronously.
	 * needsToChooseLanguage is forced to false first, so any save also stops the language prompt
	 * on later starts. This needs mParentActivity from setParent.
	 */
	public void saveGameParams()
	{
		needsToChooseLanguage = false;
		SharedPreferences settings = mParentActivity.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREFS_NEEDS_TO_CHOOSE_LANGUAGE, this.needsToChooseLanguage);
		editor.putString(PREFS_PLAYER_NAME, this.playerName);
		editor.putInt(PREFS_AUDIO, this.audioSettingsState);
		editor.putInt(PREFS_ACTIVE_LANGUAGE, this.activeLanguage);
		for(int i = 0; i < highscoresMoves.length; i++)
		{
			editor.putInt(PREFS_HIGHSCORES+i, this.highscoresMoves[i]);
		}
		editor.putInt(PREFS_SUM_OF_MOVES_ON_ALL_LEVELS, this.sumOfMovesOnAllLevels);
		editor.putInt(PREFS_NO_OF_COMPLETED_LEVELS, this.numberOfCompletedLevels);
		editor.commit();
	}

	/**
	 * Loads the values written by saveGameParams, with first-run defaults: language prompt on,
	 * empty name, audio off, language 0 and no moves. Block ratings are recomputed inside the loop
	 * after each level's moves are loaded, because getBlocksNo reads the moves for the same index.
	 */
	public void readGameParams()
	{
		SharedPreferences settings = mParentActivity.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
		needsToChooseLanguage = settings.getBoolean(PREFS_NEEDS_TO_CHOOSE_LANGUAGE, true);
		playerName = settings.getString(PREFS_PLAYER_NAME, "");
		audioSettingsState = settings.getInt(PREFS_AUDIO, AUDIO_SETTINGS_STATE_AUDIO_OFF);
		activeLanguage = settings.getInt(PREFS_ACTIVE_LANGUAGE, 0);
		
		for(int i = 0; i < highscoresMoves.length; i++)
		{
			highscoresMoves[i] = settings.getInt(PREFS_HIGHSCORES+i, Integer.MAX_VALUE);
			highscoresBlocks[i] = getBlocksNo(i);
		}
		sumOfMovesOnAllLevels = settings.getInt(PREFS_SUM_OF_MOVES_ON_ALL_LEVELS, 0);
		numberOfCompletedLevels = settings.getInt(PREFS_NO_OF_COMPLETED_LEVELS, 0);
	}
	
	/**
	 * Orientation 0 is the default. When the key is absent, it is written back at once, and then
	 * screenOrientationChange stores the value in currentScreenOrientation.
	 */
	public void setDefaultScreenOrientation()
	{
		SharedPreferences settings = mParentActivity.getSharedPreferences(PREFS_ORIENTATION_NAME,Context.MODE_PRIVATE);
		currentScreenOrientation = settings.getInt(PREFS_ORIENTATION, 0);
		if(!settings.contains(PREFS_ORIENTATION)){
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(PREFS_ORIENTATION, GameCanvas.currentScreenOrientation);
			editor.commit();
		}
		screenOrientationChange(currentScreenOrientation);
	}
	
	public void saveCurrentScreenOrientation()
	{
		SharedPreferences settings = mParentActivity.getSharedPreferences(PREFS_ORIENTATION_NAME,Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(PREFS_ORIENTATION, GameCanvas.currentScreenOrientation);
		editor.commit();
	}
	
	/**
	 * Marks every level as unfinished, and block ratings drop to 0 to match.
	 */
	public void clearMovesTable()
	{
		for(int i = 0; i < highscoresMoves.length; i++)
		{
			highscoresMoves[i] = Integer.MAX_VALUE;
			highscoresBlocks[i] = 0;
		}
	}
	/**
	 * level is a 0-based index. The block rating is recomputed right away so the two arrays stay
	 * in step.
	 */
	public void setMove(int level,int moves)
	{
		highscoresMoves[level] = moves;
		highscoresBlocks[level]=getBlocksNo(level);
	}
	
	public int getMoves(int level)
	{
		return highscoresMoves[level];
	}
	
	/**
	 * Scans Config.LEVEL_MOVES[level] from the start and returns the array length minus the index
	 * of the first threshold above the move count. With thresholds {10, 15, 20}, 12 moves stops at
	 * index 1 and gives 2, and 8 moves gives 3. If no threshold is larger, the result is raised to
	 * 1; an unfinished level gives 0.
	 */
	public int getBlocksNo(int level)
	{
		int blocks=0;
		int moves=getMoves(level);
		if(moves==Integer.MAX_VALUE)
			return 0;
		for(int i=0;i<Config.LEVEL_MOVES[level].length;i++)
		{
			if(moves<Config.LEVEL_MOVES[level][i])
			{
				blocks=Config.LEVEL_MOVES[level].length-i;
				break;
			}
		}
		blocks=Math.max(1, blocks);
		return blocks;
	}
	
	/**
	 * Counts how many of the pack's 20 levels have more blocks than the given number. Pack 2
	 * covers level indexes 40 to 59, so with 100 levels packNo must stay below 5.
	 */
	public int getSortedBlocksNoForLevelPack(int packNo,int blocks)
	{
		int counter=0;
		
		for(int i = 0; i < 20; i++)
		{
			if(highscoresBlocks[packNo*20+i]>blocks)
				counter++;
		}
		return counter;
	}
	
	/**
	 * Sums the block ratings over the pack's 20 levels; unfinished levels add 0.
	 */
	public int getBlocksNoForLevelPack(int packNo)
	{
		int counter=0;
		for(int i = 0; i < 20; i++)
		{
			counter+=highscoresBlocks[packNo*20+i];
		}
		return counter;
	}
	
	public void clearHighScoresTable()
	{
		for(int i = 0; i < highScoresTab.length; i++)
		{
			highScoresTab[i] = "";
		}
	}
	public void setHighScore(int level, int moves, String playerName)
	{
		highScoresTab[level - 1] = level + " " + moves + " " + playerName;
	}
	
	/**
	 * Returns the moves from the last entry whose first field equals the level number and whose
	 * moves and name fields are both non-empty; otherwise it returns
	 * Config.defaultHighScoreMovesOnLevel. The middle field must parse as an integer.
	 */
	public int getHighScore(int level)
	{
		int moves = Config.defaultHighScoreMovesOnLevel;
		for(int i = 0; i < highScoresTab.length; i++)
		{
			String[] tmpLine = Utils.splitLine(highScoresTab[i], 3, " ");
			if(tmpLine[0].equals(String.valueOf(level)))
			{
				if(!tmpLine[1].equals("") && !tmpLine[2].equals(""))
				{
					moves = Integer.parseInt(tmpLine[1]);
				}
			}
		}
		return moves;
	}
	
	/**
	 * Builds one text with a line per level from text 28, filled with the 1-based index, the moves
	 * and the name; null fields become empty strings. Lines are joined by a literal backslash-n
	 * sequence with spaces around it, not by a newline character.
	 */
	public String getHighScores()
	{
		String highScores = "";
		for(int i = 0; i < highScoresTab.length; i++)
		{
			String[] tmpLine = Utils.splitLine(highScoresTab[i], 3, " ");
			if(tmpLine[1] == null)
				tmpLine[1] = "";
			if(tmpLine[2] == null)
				tmpLine[2] = "";
			
			highScores += Utils.getFormattedText(getText(28), new Object[]{new Integer(i + 1), tmpLine[1], tmpLine[2]}) + " " + "\\n" + " ";
		}
		return highScores;
	}

	

	/**
	 * Runs last in the constructor, because entering the first state starts resource loading and
	 * needs the fields set before it. The language defaults to the first available one until
	 * readGameParams replaces it.
	 */
	private void finishConstructor()
	{
		activeLanguage = Parameters.LANG_AVAILABLE[0];
		clearHighScoresTable();
		ResourceManager.initializeInstance(Parameters.RES_CONFIGS, Parameters.RES_NAMES);

		AudioSystem.initializeInstance(ResourceManager.getInstance());

		currentState = STATE_PRELOADING_INTRO_SCREEN_RESOURCES;
		processMessage(MSG_ENTER, PARAM_NONE);

		validScreenOrientation = 0;
	}
	
	/**
	 * The average uses integer division, so 250 moves over 4 levels gives 62. With no completed
	 * levels, the previous average is returned, which is 0 after setDefaultParams.
	 */
	public String getStatistics()
	{
		if(numberOfCompletedLevels != 0)
			averageMovesPerLevel = sumOfMovesOnAllLevels / numberOfCompletedLevels;

		return Utils.getFormattedText(getText(31), new Object[]{new Integer(numberOfCompletedLevels), new Integer(sumOfMovesOnAllLevels), new Integer(averageMovesPerLevel)});
	}
	
	

	public int getAudioMode()
	{
		return audioSettingsState;
	}

	public int getActiveLanguage()
	{
		return activeLanguage;
	}

	/**
	 * Maps language ids 0 to 4 to two-letter codes; any other id returns null.
	 */
	public String getActiveLanguageShortName()
	{
		String shortName = null;

		switch(getInstance().getActiveLanguage())
		{
		case 1:
			shortName = "de";
		break;
				
		case 0:
			shortName = "en";
		break;
				
		case 2:
			shortName = "es";
		break;
				
		case 3:
			shortName = "fr";
		break;
				
		case 4:  
			shortName = "it";
		break;
		}

		return shortName;
	}

	public boolean isMotionSensorEnabled()
	{
		return false;
	}
	
	public void initializeMotionSensor()
	{
		
	}

	public void notifyMotionSensorSwitchedOn()
	{
	}

	public void notifyMotionSensorSwitchedOff()
	{
	}

	/**
	 * Marks all levels completed by setting the count to numberOfAllLevels, without touching moves
	 * or saving.
	 */
	public void notifyEnableAllLevels()
	{
		numberOfCompletedLevels = numberOfAllLevels;
	}
	
	public void notifyEnableNextLevel()
	{
		incrementNumberOfCompletedLevels();
	}
	
	
	public void notifyFinishCurrentLevel()
	{
		processMessage(MSG_CHEAT_FINISH_CURRENT_LEVEL, PARAM_NONE);
	}

	public String getPlayerName()
	{
		return playerName;
	}

	public void setPlayerName(String playerName)
	{
		this.playerName = playerName;
	}

	public void incrementSumOfMovesOnAllLevels(int numberOfMovesOnCurrentLevel)
	{
		sumOfMovesOnAllLevels += numberOfMovesOnCurrentLevel;
	}

	/**
	 * Clamped, so at 100 completed levels a further call leaves the count at 100.
	 */
	public void incrementNumberOfCompletedLevels()
	{
		numberOfCompletedLevels = Utils.clamp(numberOfCompletedLevels + 1, 0, numberOfAllLevels);
	}
	
	public int getNumberOfCompletedLevels()
	{
		return numberOfCompletedLevels;
	}

	/**
	 * Turns a state and message pair into a readable label for the menu, game, level-loading and
	 * in-game menu states. Any other pair gives an empty string.
	 */
	private String debugChangeMessageIdToStringName(int state, int msg)
	{
		String result = "";

		switch(state)
		{
			// Game menu.
			case STATE_MENU:
				switch(msg)
				{
					case MSG_ENTER:
						result = "STATE_MENU :: MSG_ENTER";
					break;

					case MSG_EXIT:
						result = "STATE_MENU :: MSG_EXIT";
					break;

					case MSG_START_LEVEL:
						result = "STATE_MENU :: MSG_START_LEVEL";
					break;

					case MSG_IN_GAME_MENU:
						result = "STATE_MENU :: MSG_IN_GAME_MENU";
					break;
				}
			break;

			// Game state.
			case STATE_GAME:
				switch(msg)
				{
					case MSG_ENTER:
						result = "STATE_GAME :: MSG_ENTER";
					break;

					case MSG_EXIT:
						result = "STATE_GAME :: MSG_EXIT";
					break;

					case MSG_PAUSE:
						result = "STATE_GAME :: MSG_PAUSE";
					break;

					case MSG_LEVEL_FINISHED:
						result = "STATE_GAME :: MSG_LEVEL_FINISHED";
					break;
				}
			break;

			// Loading level state.
			case STATE_LOADING_LEVEL:
				switch(msg)
				{
					case MSG_ENTER:
						result = "STATE_LOADING_LEVEL :: MSG_ENTER";
					break;

					case MSG_EXIT:
						result = "STATE_LOADING_LEVEL :: MSG_EXIT";
					break;
				}
			break;

			// Ingame menu.
			case STATE_INGAME_MENU:
				switch(msg)
				{
					case MSG_ENTER:
						result = "STATE_IN_GAME_MENU :: MSG_ENTER";
					break;

					case MSG_EXIT:
						result = "STATE_IN_GAME_MENU :: MSG_EXIT";
					break;

					case MSG_RESUME:
						result = "STATE_IN_GAME_MENU :: MSG_RESUME";
					break;

					case MSG_START_LEVEL:
						result = "STATE_IN_GAME_MENU :: MSG_START_LEVEL";
					break;

					case MSG_MENU:
						result = "STATE_IN_GAME_MENU :: MSG_MENU";
					break;
				}
			break;
		}

		return result;
	}

	/**
	 * Stores the rectangle as x, y, width and height, then grows it on every side: regions 9 to 14
	 * get 10 pixels and the others get 4. For example, (100, 50, 40, 20) with margin 4 becomes
	 * (96, 46, 48, 28).
	 */
	public void setTouchRegion(int touchRegionId, int rectX, int rectY, int rectWidth, int rectHeight)
	{
		touchRegions[touchRegionId][0] = rectX;
		touchRegions[touchRegionId][1] = rectY;
		touchRegions[touchRegionId][2] = rectWidth;
		touchRegions[touchRegionId][3] = rectHeight;

		switch(touchRegionId)
		{
			case 9:
			case 10:
				addMarginToTouchRegion(touchRegionId, 10);	// bigger touch region
			break;

			case 11:
			case 12:
			case 13:
			case 14:
				addMarginToTouchRegion(touchRegionId, 10);	// bigger touch region
			break;

			// Default case.
			default:
				addMarginToTouchRegion(touchRegionId, 4);
			break;
		}
	}

	public void setTouchRegion(int touchRegionId, int[] regionRect)
	{
		setTouchRegion(touchRegionId, regionRect[0], regionRect[1], regionRect[2], regionRect[3]);
	}

	/**
	 * Moving the corner up and left by margin and growing the size by twice the margin widens the
	 * region equally on all four sides.
	 */
	private void addMarginToTouchRegion(int touchRegionId, int margin)
	{
		touchRegions[touchRegionId][0] -= margin;
		touchRegions[touchRegionId][1] -= margin;
		touchRegions[touchRegionId][2] += margin * 2;
		touchRegions[touchRegionId][3] += margin * 2;
	}

	/**
	 * Tests the pointer position of the current update, not the newest raw touch.
	 */
	public boolean isPointerInRegion(int touchRegionId)
	{
		return Utils.pointIsInRect(pointerX, pointerY, touchRegions[touchRegionId]);
	}

	public void clearAllTouchRegions()
	{
		for(int i=0; i<touchRegions.length; i++)
		{
			for(int j=0; j<touchRegions[i].length; j++)
			{
				touchRegions[i][j] = 0;
			}
		}
	}
	
	/**
	 * Any exception from the activity while opening the browser is swallowed, so the game carries
	 * on.
	 */
	public void notifyOpenMoreGamesUrl(String url)
	{
		try
		{
			mParentActivity.openBrowser(url);
			
		}
		catch(Exception e)
		{
		}
	}
	
	/** Set up audio system (either enable or disable) - disabled value switches audio state machine to AUDIO_SETTINGS_STATE_AUDIO_OFF state, whereas enable value switches music on when audio is off. */
	public void notifySetupAudio(boolean enabled)
	{
		if(enabled)
			processAudioSettingsMessage(MSG_AUDIO_ENABLE, 0);
		else
			processAudioSettingsMessage(MSG_AUDIO_DISABLE, 0);
	}

	/** Switches between audio modes (modes are circularly switched, using this order: music, sound effects, no audio). */ 
	public void notifyToggleAudioMode()
	{
		processAudioSettingsMessage(MSG_AUDIO_SETTINGS_TOGGLE, 0);
	}

	/** Plays given sound effect resource, only if SFX mode is enabled. */
	public void notifyPlaySfx(int sfxId)
	{
		processAudioSettingsMessage(MSG_AUDIO_PLAY_SFX, sfxId);
	}

	/** Setup background music (only when starting a resource different than current one). */
	public void setupBackgroundMusic(int resId)
	{
		// Only a change of resource sends a message, so repeated calls with the same id do not
		// restart the track. An id of -1 means no background music and, in music mode, stops
		// whatever is playing.
		if(resId != currentBgMusicResId)
		{
			currentBgMusicResId = resId;
			processAudioSettingsMessage(MSG_AUDIO_BG_MUSIC_CHANGED, 0);
		}
	}

	/**
	 * Does not play at once: fixedRateUpdate picks up the flag on the next update and sends
	 * MSG_AUDIO_PLAY_MUSIC from the render thread.
	 */
	private void resumeBackgroundMusic()
	{
		audioResume = true;
		audioResumeTimer = 0;
	}

	/**
	 * Stopping rather than pausing clears musicResId. A later resume therefore starts
	 * currentBgMusicResId again through MSG_AUDIO_PLAY_MUSIC.
	 */
	private void pauseBackgroundMusic()
	{
		processAudioSettingsMessage(MSG_AUDIO_STOP_MUSIC, 0);
	}

	private void initializeAudioSettings()
	{
	}

	private void finalizeAudioSettings()
	{
	}

	/**
	 * Uses the same exit-then-enter loop as processMessage, but for the audio machine. Audio
	 * message ids start at 2 because MSG_ENTER and MSG_EXIT (0 and 1) are also sent here. The
	 * counter is checked before it is raised, so the exception comes after the 22nd state switch
	 * within one call.
	 */
	private void processAudioSettingsMessage(int message, int param)
	{
		int safetyCounter = 0;
		//state machine loop
		processAudioSettingsState(audioSettingsState, message, param);
        while(audioSettingsStateChanged)
		{
			// first exit
			processAudioSettingsState(audioSettingsState, MSG_EXIT, param);

			// then enter
			audioSettingsState = audioSettingsNewState;
			audioSettingsStateChanged = false;
			processAudioSettingsState(audioSettingsState, MSG_ENTER, param);

			if(safetyCounter > 20)	// 20 should be enough for any application to survive such a stress test
			{
				throw new RuntimeException("State machine encountered error: there were " + safetyCounter + " state switches during one processMessage() call");
			}

			++safetyCounter;
		}
	}

	/**
	 * Modes cycle on MSG_AUDIO_SETTINGS_TOGGLE from off to music to sound effects and back to off.
	 * MSG_AUDIO_ENABLE only leaves the off state, and MSG_AUDIO_DISABLE reaches it from either
	 * other mode. Music messages are acted on only in music mode, and sound effects only in
	 * effects mode.
	 */
	private void processAudioSettingsState(int state, int message, int param)
	{
		switch(state)
		{
			case AUDIO_SETTINGS_STATE_AUDIO_OFF:
				switch(message)
				{
					case MSG_AUDIO_SETTINGS_TOGGLE:
					case MSG_AUDIO_ENABLE:
						switchAudioSettingsState(AUDIO_SETTINGS_STATE_MUSIC);
					break;
				}
			break;

			case AUDIO_SETTINGS_STATE_MUSIC:
				switch(message)
				{
					// Entering music mode restarts the current background track, and leaving it
					// stops the music, so the effects and off modes start without a track.
					case MSG_ENTER:

						// music enabled, continue background music playback
						if(currentBgMusicResId != -1)
							playMusic(currentBgMusicResId);
					break;

					case MSG_EXIT:

						// music disabled
						stopMusic();
					break;

					case MSG_AUDIO_SETTINGS_TOGGLE:
						switchAudioSettingsState(AUDIO_SETTINGS_STATE_SFX);
					break;

					case MSG_AUDIO_DISABLE:
						switchAudioSettingsState(AUDIO_SETTINGS_STATE_AUDIO_OFF);
					break;

					// A new background resource replaces the old one at once. With -1, the old
					// track is stopped and nothing replaces it.
					case MSG_AUDIO_BG_MUSIC_CHANGED:

						stopMusic();

						// next background music loaded, play it
						if(currentBgMusicResId != -1)
							playMusic(currentBgMusicResId);
					break;

					// Play/stop music - optimized for background music
					case MSG_AUDIO_PLAY_MUSIC:
						if(currentBgMusicResId != -1)
							playMusic(currentBgMusicResId);
					break;

					case MSG_AUDIO_STOP_MUSIC:
						stopMusic();	// stop same music
					break;

					case MSG_AUDIO_RESUME_MUSIC:
						resumeMusic();	// resume music after pause
					break;

					case MSG_AUDIO_PAUSE_MUSIC:
						pauseMusic();	// pause music temporarily
					break;
				}
			break;

			case AUDIO_SETTINGS_STATE_SFX:
				switch(message)
				{
					// param carries the effect's resource id.
					case MSG_AUDIO_PLAY_SFX:
						playSfx(param);
					break;

					case MSG_AUDIO_SETTINGS_TOGGLE:
						switchAudioSettingsState(AUDIO_SETTINGS_STATE_AUDIO_OFF);
					break;

					case MSG_AUDIO_DISABLE:
						switchAudioSettingsState(AUDIO_SETTINGS_STATE_AUDIO_OFF);
					break;
				}
			break;
		}
	}

	private void switchAudioSettingsState(int newState)
	{
		audioSettingsStateChanged = true;
		audioSettingsNewState = newState;
	}

	public boolean isMusicEnabled()
	{
		return audioSettingsState == AUDIO_SETTINGS_STATE_MUSIC;
	}

	public boolean isSfxEnabled()
	{
		return audioSettingsState == AUDIO_SETTINGS_STATE_SFX;
	}

	public boolean isAudioOff()
	{
		return audioSettingsState == AUDIO_SETTINGS_STATE_AUDIO_OFF;
	}
	
	public int getAudioSettingsState()
	{
		return audioSettingsState;
	}

	/**
	 * Stops whatever musicResId holds before starting the new resource, so at most one tracked
	 * music stream plays. musicResId then records it for later stop, pause and resume.
	 */
	private void playMusic(int resId)
	{
		stopMusic();

		AudioSystem.getInstance().playSound(resId, 1, 0);

		musicResId = resId;
	}

	/**
	 * -1 means nothing is tracked, which makes repeated stops harmless.
	 */
	private void stopMusic()
	{
		if(musicResId != -1)
		{
			AudioSystem.getInstance().stopSound(musicResId);
			musicResId = -1;
		}
	}

	private void pauseMusic()
	{
		if(musicResId != -1)
		{
			AudioSystem.getInstance().pauseSound(musicResId);
		}
	}

	/**
	 * Resumes only a tracked stream, and only when it is not already playing.
	 */
	private void resumeMusic()
	{
		AudioSystem audioSystem = AudioSystem.getInstance();

		if(musicResId != -1)
		{
			if(!audioSystem.isSoundPlaying(musicResId))
			{
				audioSystem.resumeSound(musicResId);
			}
		}
	}

	private void playSfx(int sfxId)
	{
		AudioSystem.getInstance().playSound(sfxId, 10, 1);
	}
	
	public GameLogic getGameLogic()
	{
		return gameLogic;
	}

	public void drawImageId(Graphics g, int imageResId, int x, int y, int anchor)
	{
		g.drawImage(ResourceManager.getInstance().getImage(imageResId), x, y, anchor);
	}

	public Image getImage(int imageResId)
	{
		return ResourceManager.getInstance().getImage(imageResId);
	}

	public int getImageWidth(int imageResId)
	{
		return ResourceManager.getInstance().getImage(imageResId).getWidth();
	}

	public int getImageHeight(int imageResId)
	{
		return ResourceManager.getInstance().getImage(imageResId).getHeight();
	}

	public int[] getAvailableLanguages()
	{
		return Parameters.LANG_AVAILABLE;
	}

	/**
		Creates formatted text chunk ready for drawing (also recreates existing, if such text chunk already exists).

		@param text         text data to chunk
		@param font         font to be used to draw text
		@param width        chunk width
		@param lineBreak    line break string
		@param chunkId      id of previously created chunk to use (create new id if -1)

		@return id of created text chunk (or id passed by chunkId if not equal to -1)
	*/
	public int createTextChunk(String text, BitmapFont font, int width, String lineBreak, int chunkId)
	{
		int id = -1;

		if(chunkId != -1)
		{
			// chunk being re-created, no need to generate new id
			id = chunkId;
		}
		else
		{
			// create new id
			id = nextTextChunkId;
			nextTextChunkId++;
		}

		Object[] chunkInfo;
		
		// Re-creating an existing id reuses its array, so the cache keeps one entry per id. A new
		// id starts with a fresh array.
		chunkInfo = (Object[])textChunks.get(id);
		if(chunkInfo == null)
		{
			chunkInfo = new Object[TEXT_CHUNK_CACHE_SIZE];
		}

		// first pass only counts lines, second pass fills lines info
		int linesCount = splitText(text, font, width, lineBreak, null);
		// Uses two passes: the first, given null, only counts lines so the array can be sized
		// exactly, and the second fills in the start and length of each line. Offsets are stored
		// as short, so they hold only for text positions up to 32767.
		short[] linesInfo = new short[linesCount * TEXT_CHUNK_CACHE_LINES_PACK_SIZE];
		splitText(text, font, width, lineBreak, linesInfo);
		
		chunkInfo[TEXT_CHUNK_CACHE_ID_TEXT] = text;
		chunkInfo[TEXT_CHUNK_CACHE_ID_LINES] = linesInfo;
		chunkInfo[TEXT_CHUNK_CACHE_ID_FONT] = font;

		textChunks.put(id, chunkInfo);

		return id;
	}

	/** Releases given text chunk. */
	public void destroyTextChunk(int id)
	{
		textChunks.remove(id);
	}

	/** Destroys all currently cached text chunks and resets ID number. */
	public void destroyAllTextChunks()
	{
		textChunks.removeAll();
		nextTextChunkId = 0;
	}

	/** Draws previously created text chunk. */
	public void drawTextChunk(Graphics g, int id, int destX, int destY, int anchor)
	{
		short[] linesInfo;
		Object[] chunkInfo;

		// The id must name an existing chunk, created by createTextChunk and not yet destroyed.
		chunkInfo = (Object[])textChunks.get(id);

		String fullText = (String)chunkInfo[TEXT_CHUNK_CACHE_ID_TEXT];
		linesInfo = (short[])chunkInfo[TEXT_CHUNK_CACHE_ID_LINES];
		BitmapFont font = (BitmapFont)chunkInfo[TEXT_CHUNK_CACHE_ID_FONT];
		int lineHeight = font.getFontSize();
		int linesCount = linesInfo.length / TEXT_CHUNK_CACHE_LINES_PACK_SIZE;

		int actualDestY = destY;
		int currentLineStartIndex = 0;
		int currentLineLength = 0;
		String currentLine;
		int horizontalAnchor;

		int height = linesCount * font.getFontSize();

		// Vertical placement is handled here for the whole block: with bit 0x10 the block moves up
		// by half its height, and with 0x08 by all of it. Each line is then drawn with only the
		// horizontal bits of anchor (mask 0x46) plus 0x20. Three lines of a 20-pixel font with
		// 0x10 start 30 pixels above destY.
		horizontalAnchor = anchor & 0x46;

		if((anchor & 0x10) != 0)
		{
			actualDestY -= height / 2;
		}
		else if((anchor & 0x08) != 0)
		{
			actualDestY -= height;
		}

		// Each line is cut out of the stored text by its start and length, and is drawn one font
		// size below the previous one.
		for(int pos=0; pos<linesInfo.length; pos+=TEXT_CHUNK_CACHE_LINES_PACK_SIZE)
		{
			currentLineStartIndex = linesInfo[pos+TEXT_CHUNK_CACHE_LINES_OFFSET_START];
			currentLineLength = linesInfo[pos+TEXT_CHUNK_CACHE_LINES_OFFSET_LENGTH];

			currentLine = fullText.substring(currentLineStartIndex, currentLineStartIndex+currentLineLength);

			font.paintString(g, currentLine, destX, actualDestY, horizontalAnchor | 0x20);

			actualDestY += lineHeight;
		}
	}

	/** Returns full height of previously created text chunk. */
	public int getTextChunkHeight(int id)
	{
		// Gives the same height that drawTextChunk uses for anchoring: line count times font size.
		short[] linesInfo;
		Object[] chunkInfo;

		chunkInfo = (Object[])textChunks.get(id);
		linesInfo = (short[])chunkInfo[TEXT_CHUNK_CACHE_ID_LINES];

		BitmapFont font = (BitmapFont)chunkInfo[TEXT_CHUNK_CACHE_ID_FONT];
		int linesCount = linesInfo.length / TEXT_CHUNK_CACHE_LINES_PACK_SIZE;
		return font.getFontSize() * linesCount;
	}

	/** Counts lines of given text and, if linesInfo is not null, stores start offset and length of each line in it. */
	private int splitText(String text, BitmapFont font, int width, String lineBreak, short[] linesInfo)
	{
		int lineStartIndex = 0;
		int lineLength = 0;
		int nextLineIndex = 0;
		int totalTextLength = text.length();
		int totalLineBreakLength = lineBreak.length();
		int totalLines = 0;
		boolean generateLinesInfo = false;

		if(linesInfo != null)
		{
			generateLinesInfo = true;
		}

		while(lineStartIndex < totalTextLength)
		{
			// selects next line
			nextLineIndex = text.indexOf(lineBreak, lineStartIndex) + totalLineBreakLength;
			// indexOf returns -1 when no break follows, which after adding the break length equals
			// that length minus 1; the end is then placed one break length past the text. For
			// "ab\ncd" with "\n", this gives "ab" (start 0, next 3), then "cd" (start 3, next 6).
			if(nextLineIndex == totalLineBreakLength-1)	// no more line breaks
				nextLineIndex = totalTextLength+totalLineBreakLength;

			// The length excludes the line break. A text ending in a break yields no empty final
			// line, while two adjacent breaks yield an empty line of length 0.
			lineLength = nextLineIndex - totalLineBreakLength - lineStartIndex;

			String currentLineText = text.substring(lineStartIndex, lineStartIndex+lineLength);
			int currentLineWidth = font.getTextWidth(currentLineText);
			// The width is measured on the whole line. If it fits, it becomes one line; otherwise
			// it is broken into word-aligned pieces below.
			if(currentLineWidth <= width)		// text width of current line is below justification rectangle width
			{
				// found entire line in current bounds
				if(generateLinesInfo)
				{
					// pass back line offset and length
					linesInfo[totalLines*TEXT_CHUNK_CACHE_LINES_PACK_SIZE+TEXT_CHUNK_CACHE_LINES_OFFSET_START] = (short)lineStartIndex;
					linesInfo[totalLines*TEXT_CHUNK_CACHE_LINES_PACK_SIZE+TEXT_CHUNK_CACHE_LINES_OFFSET_LENGTH] = (short)lineLength;
				}

				++totalLines;
				lineStartIndex = nextLineIndex;
			}
			else
			{
				// line is too wide, split it into several lines
				int lineEnd = nextLineIndex - totalLineBreakLength;

				// Pieces are taken up to the end of this line; the break itself belongs to no
				// piece.
				while(lineStartIndex < lineEnd)
				{
					lineLength = findNextLineSplitLength(text, lineStartIndex, lineEnd - lineStartIndex, font, width);
					if(generateLinesInfo)
					{
						int lineLengthDelta = 0;
						// If a piece ends in a space, the stored length drops it so it is not
						// drawn. lineStartIndex still advances by the full length, so the next
						// piece starts after the space.
						int lastCharacterOffset = lineStartIndex + lineLength - 1;
						if(text.charAt(lastCharacterOffset) == TEXT_CHUNK_WORD_BREAK_CHARACTER)
							lineLengthDelta = -1;

						linesInfo[totalLines*TEXT_CHUNK_CACHE_LINES_PACK_SIZE+TEXT_CHUNK_CACHE_LINES_OFFSET_START] = (short)lineStartIndex;
						linesInfo[totalLines*TEXT_CHUNK_CACHE_LINES_PACK_SIZE+TEXT_CHUNK_CACHE_LINES_OFFSET_LENGTH] = (short)(lineLength + lineLengthDelta);

					}

					++totalLines;
					lineStartIndex += lineLength;
				}

				// Moves past the line break once all pieces of this line are stored.
				lineStartIndex = nextLineIndex;

			}
		}

		return totalLines;
	}

	/** Returns length of the longest word-aligned part of text fitting in given width (a single too long word is broken). */
	private int findNextLineSplitLength(String text, int lineStartIndex, int sourceTextLength, BitmapFont font, int justificationWidth)
	{
		// Grows the excerpt one word at a time, where a word runs up to and including the next
		// space, and stops before the first word that makes it too wide. For "hello big world",
		// where "hello big " fits but the whole text does not, it passes 6 and 10 and returns 10,
		// measured with the trailing space.
		int currentCharacter = lineStartIndex;
		int lastCharacter = lineStartIndex+sourceTextLength;

		int currentLineWidth;
		String currentLine;

		while(currentCharacter < lastCharacter)
		{
			int nextWordIndex = text.indexOf(TEXT_CHUNK_WORD_BREAK_CHARACTER, currentCharacter) + 1;
			// When no space remains, or the next one lies beyond the line end, the rest of the
			// line is taken as the last word.
			if(nextWordIndex == 0 || nextWordIndex > lastCharacter)
			{
				nextWordIndex = lastCharacter;
			}

			int splitLength = nextWordIndex - lineStartIndex;
			currentLine = text.substring(lineStartIndex, lineStartIndex + splitLength);
			currentLineWidth = font.getTextWidth(currentLine);

			if(currentLineWidth <= justificationWidth)
			{
				currentCharacter = nextWordIndex;
				continue;
			}

			// first word alone doesn't fit - break it into pieces
			if(currentCharacter == lineStartIndex)
			{
				// The first word alone is too wide, so the longest prefix that fits is used: the
				// loop finds the first prefix length that is too wide and stops one character
				// earlier. If 5 characters fit and 6 do not, the piece is 5 characters long. If no
				// shorter prefix is too wide, the piece is the whole word minus its last
				// character.
				currentCharacter = lineStartIndex + splitLength - 1;
				for(int wordSplitLength = 1; wordSplitLength < splitLength; wordSplitLength++)
				{
					int wordSplitWidth = font.getTextWidth(text.substring(lineStartIndex, lineStartIndex + wordSplitLength));
					if(wordSplitWidth > justificationWidth)
					{
						currentCharacter = lineStartIndex + wordSplitLength - 1;
						break;
					}
				}
			}
			break;
		}

		return currentCharacter - lineStartIndex;	// length of found excerpt matching justification area 'width'
	}

	/**
	 * The back key is mapped to KEY_SOFTKEY_RIGHT, so pressing back during the loading states
	 * quits the application.
	 */
	private void quitApplicationIfExitKeyPressed()
	{
		if(isKeyDown(KEY_SOFTKEY_RIGHT) == true)
		{
			mParentActivity.quitApp();
		}
	}
	

	/**
	 * Converts a count of 50 ms updates into milliseconds, plus one; 2 updates give 101.
	 */
	public void setMaxAccumulatedTime(int updateCounter)
	{
		maxAccumulatedTime = updateCounter * 50 + 1;
	}
	
	/**
	 * Runs at the start of each logic update and turns the UI-thread "Temp" values into this
	 * update's snapshot.
	 */
	private void grabInput()
	{
		// Presses are edge-triggered: the pending flags are taken and then cleared, so each key
		// press is seen by exactly one update.
		keysPressed = keysPressedTemp;
		keysPressedTemp = 0;

		// Held keys are level-triggered: keysRepeatedTemp is copied but not cleared, because
		// keyReleased removes bits from it.
		keysRepeated = keysRepeatedTemp;

		pointerDown = pointerDownTemp;
		pointerDownTemp = false;

		pointerX = pointerXTemp;
		pointerY = pointerYTemp;

		// While the finger stays down, the countdown drops by 50 per update. When it goes
		// negative, the points gathered so far become a gesture and the countdown restarts at 750,
		// so a long drag yields a new gesture on every 16th update.
		if(pointerPressed == true)
		{
			timerTouchInput -= 50;

			if(timerTouchInput < 0)
			{
				timerTouchInput = MAX_GESTURE_DURATION;

				if(touchInputNeedsToBeTranslated)
					translateTouchInputToGestures();
			}
		}

		gestureType = gestureTypeTemp;
		gestureTypeTemp = GESTURE_TYPE_NONE;
	}

	/**
	 * Sums the differences between consecutive points, which equals the last point minus the
	 * first. A small total on both axes is a tap at the current pointerX and pointerY, not at a
	 * buffered point. Otherwise it is a drag, whose direction comes from the dominant axis, or
	 * from the quadrant when both axes reach MIN_DRAG_DISTANCE. The buffer, countdown and pending
	 * flag are reset at the end.
	 */
	private void translateTouchInputToGestures()
	{
		int summarizedDragX = 0;
		int summarizedDragY = 0;
		int offsetX;
		int offsetY;

		for(int i=0; i<numTouchInputPoints-1; i++)
		{
			offsetX = touchInputPoints[(i+1)*2+0] - touchInputPoints[i*2+0];
			offsetY = touchInputPoints[(i+1)*2+1] - touchInputPoints[i*2+1];

			summarizedDragX += offsetX;
			summarizedDragY += offsetY;
		}

		int absDragX = Math.abs(summarizedDragX);
		int absDragY = Math.abs(summarizedDragY);

		// At most 50 on both axes is a tap, so (50, 30) is a tap, while (60, 50) reaches the
		// diagonal rules below.
		if(absDragX <= MIN_DRAG_DISTANCE && absDragY <= MIN_DRAG_DISTANCE)
		{
			// this was very small move - treat it as a tap
			gestureTypeTemp = GESTURE_TYPE_TAP;

			gestureTapX = pointerX;
			gestureTapY = pointerY;
		}
		else
		{
			// Each quadrant maps to one direction: right and down is DOWN, right and up is RIGHT,
			// left and down is LEFT, and left and up is UP.
			if((absDragX >= MIN_DRAG_DISTANCE) && (absDragY >= MIN_DRAG_DISTANCE))
			{
				// diagonal drag
				if(summarizedDragX > 0 && summarizedDragY > 0)
				{
					gestureDragDirection = GESTURE_DRAG_DIR_DOWN;
				}
				else if(summarizedDragX > 0 && summarizedDragY < 0)
				{
					gestureDragDirection = GESTURE_DRAG_DIR_RIGHT;
				}
				else if(summarizedDragX < 0 && summarizedDragY > 0)
				{
					gestureDragDirection = GESTURE_DRAG_DIR_LEFT;
				}
				else if(summarizedDragX < 0 && summarizedDragY < 0)
				{
					gestureDragDirection = GESTURE_DRAG_DIR_UP;
				}	
			}
			else if(absDragX > absDragY)
			{
				// A single axis dominates. For points (100, 200) then (180, 210), the sum is (80,
				// 10), so the drag is RIGHT.
				gestureDragDirection = summarizedDragX < 0 ? GESTURE_DRAG_DIR_LEFT : GESTURE_DRAG_DIR_RIGHT;
			}
			else
			{
				gestureDragDirection = summarizedDragY < 0 ? GESTURE_DRAG_DIR_UP : GESTURE_DRAG_DIR_DOWN;
			}

			gestureTypeTemp = GESTURE_TYPE_DRAG;
		}

		numTouchInputPoints = 0;

		timerTouchInput = MAX_GESTURE_DURATION;

		touchInputNeedsToBeTranslated = false;
	}

	/**
	 * Fills one square tile of fadeTileWidth squared pixels with alpha shifted into the top byte
	 * and ORed with color, then draws it across the screen in a grid; the clip trims tiles that
	 * run past the right or bottom edge. Alpha 0x80 with color 0 gives 0x80000000, and color must
	 * carry no alpha bits of its own.
	 */
	private void paintSemiTransparentFrame(Graphics g, int alpha, int color, int fadeTileWidth, int screenWidth, int screenHeight)
	{
		int[] fadeTile = new int[fadeTileWidth * fadeTileWidth];
		int argb = alpha << 24;
		argb |= color;

		for(int i=0; i<fadeTile.length; i++)
		{
			fadeTile[i] = argb;
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		for(int y=0; y<screenHeight; y+=fadeTileWidth)
		{
			for(int x=0; x<screenWidth; x+=fadeTileWidth)
			{
				g.drawRGB(fadeTile, 0, fadeTileWidth, x, y, fadeTileWidth, fadeTileWidth, true);
			}
		}
	}

	/**
	 * Draws an outline of every touch region in red, including regions still at zero size.
	 */
	private void paintTouchRegions(Graphics g)
	{
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(0xFFFF0000);

		for(int region=0; region<touchRegions.length; region++)
		{
			g.drawRect(touchRegions[region][0], touchRegions[region][1], touchRegions[region][2], touchRegions[region][3]);
		}
	}

	/**
	 * The bar width is the canvas width scaled by progress out of 100, so 25 on a 480-pixel screen
	 * gives 120 pixels. The bar sits 15 pixels above the bottom and is 5 pixels high.
	 */
	public void paintProgressBar(Graphics g, int loadingProgress)
	{
		g.setColor(0x88FF0000);
		g.setClip(0, 0, getWidth(), getHeight());
		int width = getWidth() * loadingProgress / 100;
		g.fillRect(0, mCanvasHeight - 15, width, 5);
	}

	public void screenOrientationChange(int orientationDegrees){
		currentScreenOrientation=orientationDegrees;
	}
	
	/**
	 * Consumes every touch event. Events reach the input buffer only once multiTouchActionMs is
	 * negative; it starts at 0 and fixedRateUpdate lowers it by 50 per update while it is
	 * non-negative, so touches before the first update are ignored.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		realY=(int) event.getY();
		
		
		// The static pointerReleased flag is updated for up and down events before the filtering
		// below.
		if(event.getAction() ==MotionEvent.ACTION_UP){
			pointerReleased = true;
		}
		else if(event.getAction() ==MotionEvent.ACTION_DOWN){
			pointerReleased = false;
		}
	
		int action = MotionEvent.ACTION_CANCEL;
		
		Integer.parseInt(Build.VERSION.SDK);
		
		lastAction= action;

		if(action == MotionEvent.ACTION_CANCEL && multiTouchActionMs < 0)
		{
			// A lift ends the gesture. In STATE_GAME, its position and a DOUBLE_TAP_MS window,
			// counted down by fixedRateUpdate, are also recorded.
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				pointerReleased((int)event.getX(), (int)event.getY());

				if(currentState == STATE_GAME)
				{
					doubleTapX = event.getX();
					doubleTapY = event.getY();

					doubleTapMs = DOUBLE_TAP_MS;
				}
			}
			else
			{
				// Down, move and any other action go through pointerPressed. Only ACTION_MOVE
				// counts as a drag, which adds a point without moving pointerXTemp.
				pointerPressed((int)event.getX(), (int)event.getY(), event.getAction() == MotionEvent.ACTION_MOVE);
			}
		}
		
		
		try {Thread.sleep(0);} catch(Exception e){}
		
		return true;
	}
	
	public static int getRealY(){
		return realY;
	}
	

	
	/**
	 * A down event records a press and sets pressed, and a later non-down event releases the key.
	 * A non-down event with no down before it is recorded as a press instead, so the game still
	 * receives it.
	 */
	public void handleKeyEvent(int keyCode, KeyEvent event){
		
		
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			keyPressed(keyCode);
			pressed=true;
		} else 	{
			if(pressed){
				keyReleased(keyCode);
			}else{
				keyPressed(keyCode);
			}
			
			pressed=false;
		}
	}
	
	/**
	 * Loops until mRun is false. Each pass sleeps for the rest of a 33 ms interval, then locks the
	 * canvas and, when not paused, runs one logic update, clears to black, steps the scale
	 * animation and draws, all while holding mHolder.
	 */
	public void run()
    {
		lastUpdateTime = System.currentTimeMillis();
		
        long msLastSleepEnd = System.currentTimeMillis();
        
        while (mRun)
        {
            try {
                long msNow = System.currentTimeMillis();

                // measure frame times in menu to decide whether performance optimizations are needed
                if((currentState == STATE_MENU) && currentBenchmark<MAX_MEASUREMENT)
                {
                	// Only the first 100 frames spent in the menu are sampled. A total of 4500 ms
                	// gives an average of 45, which is above MAX_BENCHMARK_RESULT, so
                	// optimizePerformance becomes true; this code only ever sets the flag.
                	timeElapsedValues[currentBenchmark] = (int) (msNow - msLastSleepEnd);
                	currentBenchmark++;

                	if(currentBenchmark==MAX_MEASUREMENT){
                		int counter = 0;
                		for(int i=0;i<timeElapsedValues.length;i++){
                			counter=counter+timeElapsedValues[i];
                		}
                		if(counter/MAX_MEASUREMENT>MAX_BENCHMARK_RESULT) optimizePerformance=true;
                	}
                }

                // Math.max keeps the sleep at zero when the interval already exceeded 33 ms. The
                // next interval is measured from the end of this sleep, so it covers only the work.
                Thread.sleep(Math.max(0L, 33L-(msNow - msLastSleepEnd)));
                	
                msLastSleepEnd = System.currentTimeMillis();
            }
            catch(Exception e)
            {}

            // lockCanvas can return null; that frame is skipped. The finally block posts only a
            // canvas that was obtained.
            Canvas c = mHolder.lockCanvas();
            synchronized (mHolder)
            {
            	try {
                if(!isPaused && c != null) {
            		updateLogic();
                    mG.setCanvas(c);    	
                    	mPaint.setColor(0xFF000000);
                    	mPaint.setStyle(Paint.Style.FILL);

                       	c.drawRect(0, 0, getWidth(), getHeight(), mPaint);
                        	
                    	// After rescale(), each frame moves currentScale by SCALE_STEP toward the
                    	// bound that rescale chose, and doubleTap is cleared once that bound is
                    	// reached, which ends the animation.
                    	if(rescale&&doubleTap){
                    		if(currentScale>MIN_SCALE)
                    			currentScale-=SCALE_STEP;
                    		else
                    			doubleTap=false;
                    	}else if(doubleTap){
                    		if(currentScale<MAX_SCALE)
                    			currentScale+=SCALE_STEP;
                    		else
                    			doubleTap=false;
                    	}
                    	doDraw(mG);
                    }
            	}
            	finally{
            		if (c!= null) {
                        mHolder.unlockCanvasAndPost(c);
            		}
                }
               }
		   }
    }
    
    public boolean isRescaled(){
    	return rescale;
    }
    
    /**
     * Flips the target and starts the animation that run() steps each frame.
     */
    public void rescale(){
    	rescale=!rescale;
    	
    	doubleTap=true;
    }

	private long lastUpdateTime;

	/**
	 * Locks mHolder again, which run() already holds, so the lock is simply re-entered.
	 * fixedRateUpdate also locks this object, the same lock the synchronized pointer handlers use,
	 * so a touch handler cannot run in the middle of an update.
	 */
	private void updateLogic()
	{
		synchronized (mHolder) {
			fixedRateUpdate();
		}
	}

	/**
	 * Called once the loading-screen resources are in. It loads the saved settings and creates the
	 * menu, which the menu state needs right after.
	 */
	private void initialize()
	{
		readGameParams();

		initializeMotionSensor();

		// Menu.
		menu = new GameMenu();
		
	}

	/**
	 * The loading states draw text 13 at the screen centre point. The level-finished and in-game
	 * menu states draw the game under the menu, the latter with a translucent overlay between
	 * them, and the error screen draws the exception chunk on white at the current scroll offset.
	 * Other states draw nothing beyond run()'s black clear.
	 */
	private void doDraw(Graphics g)
	{

		// In any orientation other than landscape,
		// frames show only the black clear from run().
		if(mParentActivity.getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			switch(currentState)
			{	    	
				case STATE_LOADING_LEVEL:
				case STATE_LOADING_MENU:
					// Menu.
					menu.getNormalBitmapFont().paintString(g, getText(13), mCanvasWidth / 2, mCanvasHeight/2, 20);
					break;
				case STATE_MENU:
					// Menu.
					menu.paint(g);
					break;
				case STATE_GAME:
					// GAME
					gameLogic.paint(g);
					break;
				case STATE_LEVEL_FINISHED:
					gameLogic.paint(g);
					ingameMenu.paint(g);
					break;
				case STATE_INGAME_MENU:
					this.getGameLogic().paint(g);
					g.setClip(0, 0, mCanvasWidth, mCanvasHeight);
					g.setColor(0x8A93EAF1);
					g.fillRect(0, 0, mCanvasWidth, mCanvasHeight);
					this.ingameMenu.paint(g);
					break;
				case STATE_SCREEN_OF_DEATH:
					int w = getWidth(), h = getHeight();
					g.setClip(0, 0,w,h);
					g.setColor(0xFFFFFF);
					g.fillRect(0,0,w, h);
					drawTextChunk(g, exceptionTextChunkId, 0, exceptionTextScrollY, 96);
					break;
			}

		}

	
	}

	public void setRunning(boolean b) {
        mRun = b;
    }
    
    /**
     * Holds mHolder, the frame lock, while it stores the size and passes it to whichever of the
     * in-game menu, menu or game logic is active in the current state. Nothing is forwarded while
     * the menu is missing or still loading resources.
     */
    public void setSurfaceSize(int width, int height) {
        // synchronized to make sure these all change atomically
        synchronized (mHolder)
        {
            mCanvasWidth = width;
            mCanvasHeight = height;
            
            if(menu != null){
                if(menu.getState() != GameMenu.STATE_LOADING_RESOURCES){
                	if( ingameMenu!=null&&currentState==STATE_INGAME_MENU)
                		ingameMenu.setNewDimension(mCanvasWidth, mCanvasHeight);
                	if( menu!=null && currentState == STATE_MENU)
                		menu.setNewDimension(mCanvasWidth, mCanvasHeight);
                	if( gameLogic!=null&&currentState==STATE_GAME)
                		gameLogic.setNewDimension(mCanvasWidth, mCanvasHeight);
            	}
               
            }
            
        }
    }
    
	/**
	 * Allocates the per-level arrays and sentinel values before finishConstructor starts the state
	 * machine. The render thread is created here but started in surfaceCreated. setParent must be
	 * called before the loading-screen resources finish, because initialize reads preferences
	 * through the activity.
	 */
	public GameCanvas(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxAccumulatedTime = 100;
		playerName = "";
		highScoresTab = new String[numberOfAllLevels];
		highscoresMoves = new int[numberOfAllLevels];
		highscoresBlocks = new int[numberOfAllLevels];
		invalidScreenOrientationMessageDefault = "Switch to portrait mode";
		invalidScreenOrientationTextChunkId = -1;
		currentBgMusicResId = -1;
		musicResId = -1;
		nextTextChunkId = 0;
		textChunks = new SimpleMap();
		// The static instance lets other classes reach this canvas through getInstance.
		instance = this;
		
		
		// We need to be able to paint, otherwise it's useless
        mPaint = new Paint();  
		
		mContext = context;
		
		mThread = new Thread(this);
    	
    	pointerReleased=true;
    	
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
        
        setFocusable(true); // So we can handle key/touch events
        
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        
        setKeepScreenOn(true);
        
        AssetManager assets = this.getResources().getAssets();
        
        // the D-pad help image is only bundled for Xperia Play
        try
        {
	        assets.open("big/images/android/help_dpad.png").close();
	        isXperiaPlay = true;
        }
        catch(IOException e){
	        isXperiaPlay = false;
        }

		finishConstructor();
		
	}

	public void setParent(Puzzle puzzle)
	{
		mParentActivity = puzzle;
	}

	/**
	 * keyMapping holds pairs of a game key flag and an Android key code; the first pair whose code
	 * matches gives the flag, so KEYCODE_DPAD_UP yields KEY_UP. Integer.MIN_VALUE entries match no
	 * real key code. An unmatched code gives 0, which leaves the flag fields unchanged when ORed
	 * in.
	 */
	private int getMappedKeyCode(int keyCode)
	{
		int mappedKeyCode = 0;

		for(int i=0; i<keyMapping.length; i+=2)
		{
			if(keyMapping[i+1] == keyCode)
			{
				mappedKeyCode = keyMapping[i];
				break;
			}
		}

		return mappedKeyCode;
	}

	/**
	 * Only records the target; processMessage performs the switch after the current handler
	 * returns. A later call within the same handler overwrites an earlier target.
	 */
	public void switchState(int newState)
	{
		stateChanged = true;
		this.newState = newState;
	}

	/**
	 * Delivers a message to the current state. Then, while a switch is pending, it sends MSG_EXIT
	 * to the old state, changes currentState and sends MSG_ENTER with the same param to the new
	 * one. An ENTER handler can request another switch, and the loop follows it. For example,
	 * MSG_START_LEVEL in the menu leads to exiting the menu and entering level loading.
	 */
	public void processMessage(int message, int param)
	{
		processState(currentState, message, param);

		while(stateChanged)
		{
			// first exit
			processState(currentState, MSG_EXIT, param);

			// then enter
			currentState = newState;
			stateChanged = false;
			processState(currentState, MSG_ENTER, param);
		}
	}

	private void processState(int state, int message, int param)
	{
		// MSG_EXCEPTION_CAUGHT leads to the error screen from any state, before the state switch
		// is consulted.
		if(message == MSG_EXCEPTION_CAUGHT)
		{
			switchState(STATE_SCREEN_OF_DEATH);
			return;
		}

		switch(state)
		{
			case STATE_PRELOADING_INTRO_SCREEN_RESOURCES:
				switch(message)
				{
					case MSG_ENTER:
					{
						// The permanent queue comes first, then the intro resources, both loaded
						// in the active language.
						int[] queue = new int[Config.everlastingQueue.length + Config.introResourcesQueue.length];
						System.arraycopy(Config.everlastingQueue, 0, queue, 0, Config.everlastingQueue.length);
						System.arraycopy(Config.introResourcesQueue, 0, queue, Config.everlastingQueue.length, Config.introResourcesQueue.length);
						ResourceManager.getInstance().startLoading(queue, getActiveLanguage());
					}
					break;

					// Loading advances one tick per update, and back quits the application while
					// loading.
					case MSG_UPDATE:
						quitApplicationIfExitKeyPressed();
						ResourceManager.getInstance().tickLoading();
						if(ResourceManager.getInstance().isResourceLoadingFinished())
							switchState(STATE_PRELOADING_LOADING_SCREEN_RESOURCES);
					break;
				}
			break;

			case STATE_PRELOADING_LOADING_SCREEN_RESOURCES:
				switch(message)
				{
					case MSG_ENTER:
						ResourceManager.getInstance().startLoading(Config.loadingScreenResources, getActiveLanguage());
					break;

					case MSG_UPDATE:
						quitApplicationIfExitKeyPressed();
						ResourceManager.getInstance().tickLoading();
						if(ResourceManager.getInstance().isResourceLoadingFinished())
						{
							// Settings and the menu are created before the switch so the menu
							// state's first update finds them. The menu is then told whether to
							// start with language selection.
							initialize();
							switchState(STATE_MENU);

							if(needsToChooseLanguage)
								menu.notifyStartWithLanguageSelection();
							else
								menu.notifyStartWithoutLanguageSelection();
						}
					break;
				}
			break;

			case STATE_MENU:
				switch(message)
				{
					case MSG_UPDATE:
						menu.update(param);
					break;

					// Clears the previous finish results and takes param as the level number. The
					// number is 1-based, as getMoves(currentLevelNumber - 1) shows.
					case MSG_START_LEVEL:
						hasSetNewRecord = false;
						hasFinishedAllLevels = false;
						currentLevelNumber = param;
						switchState(STATE_LOADING_LEVEL);
					break;

					case MSG_IN_GAME_MENU:
						switchState(STATE_INGAME_MENU);
					break;

					case MSG_EXIT_GAME:
						switchState(STATE_EXITING_GAME);
					break;

					// The new language is saved before the international resources are reloaded
					// for it.
					case MSG_LANGUAGE_CHANGED:
						activeLanguage = param;
						saveGameParams();
						switchState(STATE_LOADING_INTERNATIONAL_RESOURCES);
					break;
				}
			break;

			case STATE_GAME:
				switch(message)
				{
					case MSG_ENTER:
						getGameLogic().notifyResume();
					break;

					case MSG_UPDATE:
						getGameLogic().update(param);
					break;

					// makeSnapshot is set before switching to the in-game menu, whose ENTER pauses
					// the game logic.
					case MSG_PAUSE:
						makeSnapshot = true;
						switchState(STATE_INGAME_MENU);
					break;

					// Compares the score with the stored best and records it when lower. Outside
					// random mode it also raises progress when this level is beyond the completed
					// count, adds the moves to the total and saves. It then builds a message
					// wrapped to three quarters of the width less 20, plays the finish effect and
					// switches to STATE_LEVEL_FINISHED.
					case MSG_LEVEL_FINISHED:
					{
						lastLevelScore = param;
						// With no stored best, the value is Integer.MAX_VALUE, so the first finish
						// of a level counts as a record.
						int highscore = getMoves(currentLevelNumber - 1);
						hasSetNewRecord = lastLevelScore < highscore && !isRandomGame;
						// Finishing level 100 outside random mode marks all levels as finished,
						// whatever happened on earlier ones.
						hasFinishedAllLevels = currentLevelNumber == 100 && !isRandomGame;

						if(hasSetNewRecord)
							setMove(currentLevelNumber - 1, lastLevelScore);

						if(!isRandomGame)
						{
							// With 3 levels completed, finishing level 4 raises the count to 4,
							// while replaying level 2 leaves it unchanged. The total moves still
							// grow on a replay.
							if(currentLevelNumber > numberOfCompletedLevels)
								incrementNumberOfCompletedLevels();

							incrementSumOfMovesOnAllLevels(lastLevelScore);
							saveGameParams();
						}

						String levelFinishMessage;
						if(hasSetNewRecord)
							levelFinishMessage = Utils.getFormattedText(getText(23), new Integer[]{new Integer(lastLevelScore)});
						else
							levelFinishMessage = Utils.getFormattedText(getText(22), new Integer[]{new Integer(lastLevelScore)});

						BitmapFont font = ResourceManager.getInstance().getFont(58);
						// On a 480-pixel wide screen, the wrap width is (480 - 20) * 3 / 4 = 345.
						int maxTextWidth = (getWidth() - 20) * 3 / 4;
						int levelFinishMessageTextChunkId = createTextChunk(levelFinishMessage, font, maxTextWidth, "\n", -1);
						ingameMenu.notifyShowLevelFinishMessage(levelFinishMessageTextChunkId);
						notifyPlaySfx(151);
						switchState(STATE_LEVEL_FINISHED);
					}
					break;
				}
			break;

			case STATE_LOADING_LEVEL:
				switch(message)
				{
					// Entering clears the background music and the progress counter; the level
					// itself is built on the next update.
					case MSG_ENTER:
						gradientPainted = false;
						setupBackgroundMusic(-1);
						fakeLoadingProgress = 0;
					break;

					case MSG_UPDATE:
						ingameMenu = new IngameMenu();
						// A fresh GameLogic must exist before loadLevel, because loadLevel adds
						// objects through getGameLogic(). The layer data it returns is handed
						// over, then the level starts and the state switches to play.
						gameLogic = new GameLogic();
						gameLogic.setLevelLayersDataTab(loadLevel(currentLevelNumber));
						gameLogic.notifyStartLevel();
						switchState(STATE_GAME);
					break;

					case MSG_POST_INTERRUPT:
						gradientPainted = false;
					break;
				}
			break;

			case STATE_INGAME_MENU:
				switch(message)
				{
					case MSG_ENTER:
						getGameLogic().notifyPause();
						ingameMenu.notifyEnterIngameMenu();
					break;

					case MSG_UPDATE:
						ingameMenu.update(param);
					break;

					// currentLevelNumber is kept, so this reloads the same level from its file.
					case MSG_START_LEVEL:
						switchState(STATE_LOADING_LEVEL);
					break;

					case MSG_RESUME:
						switchState(STATE_GAME);
					break;

					case MSG_MENU:
						switchState(STATE_LOADING_MENU);
					break;

					case MSG_CHEAT_FINISH_CURRENT_LEVEL:
						getGameLogic().notifyFinishLevel();
					break;

					// Restarts inside the existing GameLogic without reading the level file again.
					case MSG_RESTART_LEVEL:
						gameLogic.notifyRestartLevel();
						switchState(STATE_GAME);
					break;
				}
			break;

			case STATE_EXITING_GAME:
				switch(message)
				{
					// Clearing mRun ends the render loop after the current frame while the
					// activity quits.
					case MSG_ENTER:
						mRun = false;
						mParentActivity.quitApp();
					break;
				}
			break;

			case STATE_LOADING_INTERNATIONAL_RESOURCES:
				switch(message)
				{
					// Unloads the international queue and loads it again, using the language just
					// stored.
					case MSG_ENTER:
						ResourceManager.getInstance().unloadQueue(Config.internationalResourcesQueue, getActiveLanguage());
						ResourceManager.getInstance().startLoading(Config.internationalResourcesQueue, getActiveLanguage());
					break;

					case MSG_UPDATE:
						quitApplicationIfExitKeyPressed();
						ResourceManager.getInstance().tickLoading();
						if(ResourceManager.getInstance().isResourceLoadingFinished())
						{
							menu.notifyLanguageChanged();
							switchState(STATE_MENU);
						}
					break;
				}
			break;

			case STATE_SCREEN_OF_DEATH:
				switch(message)
				{
					// Wraps exceptionMessage to the full screen width with font 60.
					case MSG_ENTER:
					{
						BitmapFont font = ResourceManager.getInstance().getFont(60);
						exceptionTextChunkId = createTextChunk(exceptionMessage, font, (short)getWidth(), "\n", -1);
					}
					break;

					// OK or 5, or a tap, resets the scale to full and quits. Up or 2 and down or 8
					// scroll the text by 5 pixels for each update in which such a press is
					// reported.
					case MSG_UPDATE:
						if(isKeyDown(KEY_SOFTKEY_OK | KEY_5) || gestureTapOccurred())
						{
							currentScale = MAX_SCALE;
							rescale = false;
							mParentActivity.quitApp();
						}
						else if(isKeyDown(KEY_UP | KEY_2))
						{
							exceptionTextScrollY += 5;
						}
						else if(isKeyDown(KEY_DOWN | KEY_8))
						{
							exceptionTextScrollY -= 5;
						}
					break;
				}
			break;

			case STATE_LEVEL_FINISHED:
				switch(message)
				{
					case MSG_UPDATE:
						ingameMenu.update(param);
					break;

					case MSG_ENTER_MENU:
						switchState(STATE_LOADING_MENU);
					break;
				}
			break;

			case STATE_LOADING_MENU:
				switch(message)
				{
					// Saves progress and drops the level objects and the in-game menu. The menu is
					// entered only after the artificial delay below.
					case MSG_ENTER:
						saveGameParams();
						gradientPainted = false;
						setupBackgroundMusic(-1);
						gameLogic = null;
						ingameMenu = null;
						fakeLoadingProgress = 0;
					break;

					// From 0, the counter goes 10, 20, up to 110, and the switch happens on the
					// update after it passes 100, which is the 12th update after entering.
					case MSG_UPDATE:
						if(fakeLoadingProgress > FAKE_LOADING_NUM_STEPS)
						{
							menu.notifyEnterMainMenu(isRandomGame, hasSetNewRecord, hasFinishedAllLevels);
							switchState(STATE_MENU);
						}
						else
						{
							fakeLoadingProgress += 10;
						}
					break;

					case MSG_POST_INTERRUPT:
						gradientPainted = false;
					break;
				}
			break;
		}
	}
	
    /**
     * A Thread can be started only once, so a thread that has terminated is replaced by a new one
     * before start.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        setRunning(true);
	    if(mThread.getState() == Thread.State.TERMINATED){
	    	mThread = null;
  	    	mThread = new Thread(this);
	    }
	    android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
        mThread.start();
    }
    
    /**
     * Picks the resource resolution from the surface area: 800x480 (384000 pixels) gives RES_BIG,
     * 1280x720 gives RES_LARGE, 480x320 gives RES_NORMAL and 320x240 gives RES_SMALL.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	
        // choose resource resolution by screen area
        int totalPixels = width * height;
        if(totalPixels > 600000)
            ResourceManager.currentResolution = ResourceManager.RES_LARGE;
        else if(totalPixels > 320000)
            ResourceManager.currentResolution = ResourceManager.RES_BIG;
        else if(totalPixels > 144000)
            ResourceManager.currentResolution = ResourceManager.RES_NORMAL;
        else
            ResourceManager.currentResolution = ResourceManager.RES_SMALL;

        setSurfaceSize(width, height);
        
    }

    /**
     * Pauses audio and logic first, then stops the loop and waits for the render thread to end.
     * The join is retried after each interrupt, so the method returns only once the thread has
     * finished.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stop the rendering thread and wait for it to finish.
        
		hideNotify();
		
		boolean retry = true;
		setRunning(false);
        while (retry) {
            try {
                mThread.join();
                retry = false;
            } catch (InterruptedException e) {
                // we will try it again and again...
            }
        }

    }
	
	/**
	 * Handled only in STATE_GAME, which moves to the in-game menu.
	 */
	public void notifyPause()
	{
		processMessage(MSG_PAUSE, PARAM_NONE);
	}

	public void pauseApp()
	{
		isPaused = true;
	}

	public void resumeApp()
	{
		isPaused = false;
	}

	/**
	 * Each call counts as exactly 50 ms. The audio resume, the multitouch and double-tap timers,
	 * the audio system and the state update all advance by that fixed step, however much real time
	 * has passed.
	 */
	private synchronized void fixedRateUpdate()
	{
		if(audioResume)
		{
			audioResumeTimer -= 50;
			
			if(audioResumeTimer < 0)
			{
				processAudioSettingsMessage(MSG_AUDIO_PLAY_MUSIC, 0);
				audioResume = false;
			}
		}
		
		// Input is snapshotted before the state update so that all code in one update sees the
		// same keys and pointer.
		grabInput();	// Input must be gathered before each update.

		// Update audio, then current state.
		AudioSystem.getInstance().update(50);

		// Stops at the first value below zero. Once negative it stays there, and onTouchEvent then
		// forwards touches.
		if(multiTouchActionMs >= 0)
		{
			multiTouchActionMs -= 50;
		}

		if(doubleTapMs > 0)
		{
			doubleTapMs -= 50;
		}

		processMessage(MSG_UPDATE, 50);
	}
	
	/**
	 * Compares a fixed orientation of 0 with validScreenOrientation. When they differ, it picks a
	 * localized message by activeLanguage, using the default text for an unknown language or a
	 * missing string. The chunk is re-created at width 480 and reuses its stored id once one
	 * exists.
	 */
	private void checkForInvalidScreenOrientation()
	{
		int orientation = 0;
		
		invalidScreenOrientation = orientation != validScreenOrientation;

		if(invalidScreenOrientation)
		{
			switch(activeLanguage)
			{
				case 0:
				{
					invalidScreenOrientationMessage = getCommonText(6);
				}
				break;

				case 1:
				{
					invalidScreenOrientationMessage = getCommonText(9);
				}
				break;

				case 2:
				{
					invalidScreenOrientationMessage = getCommonText(10);
				}
				break;

				case 3:
				{
					invalidScreenOrientationMessage = getCommonText(7);
				}
				break;

				case 4:
				{
					invalidScreenOrientationMessage = getCommonText(8);
				}
				break;

				default:
				{
					invalidScreenOrientationMessage = invalidScreenOrientationMessageDefault;
				}
				break;
			}			

			if(invalidScreenOrientationMessage == null)
				invalidScreenOrientationMessage = invalidScreenOrientationMessageDefault;

			invalidScreenOrientationTextChunkId = createTextChunk(invalidScreenOrientationMessage, invalidScreenOrientationFont, 480, "\n", invalidScreenOrientationTextChunkId);
		}
	}

	/**
	 * Tests keys pressed in this update. Passing several flags ORed together returns true if any
	 * of them was pressed, as with KEY_SOFTKEY_OK | KEY_5.
	 */
	public boolean isKeyDown(int keyCode)
	{
		return (keysPressed & keyCode) != 0;
	}

	/**
	 * Tests keys held down, whose bits stay set from press until release.
	 */
	public boolean isKeyPressed(int keyCode)
	{
		return (keysRepeated & keyCode) != 0;
	}

	public boolean isAccelerometerState(int state)
	{
		return (accelerometerState & state) != 0;
	}
	
	/**
	 * Sets both the one-update press bit and the held bit for the mapped key.
	 */
	public void keyPressed(int keyCode)
	{
		keysPressedTemp |= getMappedKeyCode(keyCode);
		keysRepeatedTemp |= getMappedKeyCode(keyCode);
	}

	/**
	 * XOR removes the held bit that keyPressed set; handleKeyEvent calls this only after a down
	 * event.
	 */
	protected void keyReleased(int keyCode)
	{
		keysRepeatedTemp ^= getMappedKeyCode(keyCode);
	}

	protected void keyRepeated(int keyCode)
	{
		
	}
	
	/**
	 * On resume, the music restarts on the next update, logic resumes and the loading states clear
	 * gradientPainted through MSG_POST_INTERRUPT.
	 */
	protected void showNotify()
	{
		resumeBackgroundMusic();
		isPaused = false;

		processMessage(MSG_POST_INTERRUPT, PARAM_NONE);
	}
	
	/**
	 * Stops the music and pauses logic; surfaceDestroyed calls this before ending the render
	 * thread.
	 */
	protected void hideNotify()
	{
		pauseBackgroundMusic();
		
		isPaused = true;
	}
	
	/**
	 * Moves the pending pointer position and records a point, but does not mark the input for
	 * translation.
	 */
	protected void pointerDragged(int x, int y)
	{
		pointerXTemp = x;
		pointerYTemp = y;

		addTouchPoint(x, y);
	}
	
	protected synchronized void pointerPressed(int x, int y, boolean dragged)
	{
		// Only a real press moves the pending position and sets the down flags. A move adds just
		// its point, so pointerX keeps the press position during a drag.
		if(!dragged)
		{
			pointerXTemp = x;
			pointerYTemp = y;
			pointerPressed = true;

			pointerDownTemp = true;
		}

		addTouchPoint(x, y);

		touchInputNeedsToBeTranslated = true;
	}
	
	protected synchronized void pointerReleased(int x, int y)
	{
		// Runs on the UI thread under this object's lock, so any gesture it produces is ready for
		// the next grabInput.
		pointerXTemp = x;
		pointerYTemp = y;
		pointerPressed = false;

		// A release only yields a gesture if a press or drag was recorded since the last
		// translation. Otherwise its point would stay in the buffer and turn the next tap into a
		// drag.
		if(touchInputNeedsToBeTranslated) {
			addTouchPoint(x, y);
			translateTouchInputToGestures();
		}
	}

	/**
	 * Points beyond MAX_TOUCH_INPUT_POINTS are dropped, so the summed drag then ends at the 100th
	 * point rather than at the release.
	 */
	private void addTouchPoint(int x, int y)
	{
		if(numTouchInputPoints < MAX_TOUCH_INPUT_POINTS)
		{
			touchInputPoints[numTouchInputPoints*2 + 0] = x;
			touchInputPoints[numTouchInputPoints*2 + 1] = y;

			numTouchInputPoints++;
		}
	}
}
