/*
 * Runs the overlay menu shown on top of gameplay as a message-driven state machine: the
 * constructor, update and notify methods turn input and game events into integer messages, and
 * processMessage passes each one to processState for the current state. A handler asks for a new
 * state through switchState, and processMessage then runs the old state's exit step and the new
 * state's enter step. Each screen is a fixed row of ScreenElement slots, and the slot index is
 * also its touch region ID and the selection cursor. Moving from one screen to another slides the
 * old screen's elements out over 800 ms, slides the new one in, and then enters the target state.
 * update must be called every frame with elapsed milliseconds, because it drives both input
 * polling and the animations.
 */
package com.talvatra.puzzle;

public class IngameMenu
{
	/** Menu state type : hidden */
	private static final int STATE_HIDDEN = -1;
	
	/** Menu state type : ingame menu */
	private static final int STATE_INGAME_MENU = 0;

	/** Menu state type : exit to menu question */
	private static final int STATE_EXIT_TO_MENU_QUESTION = 1;

	/** Menu state type : restart game question */
	private static final int STATE_RESTART_GAME_QUESTION = 2;

	/** Menu state type : settings */
	private static final int STATE_SETTINGS = 3;

	/** Menu state type : help */
	private static final int STATE_HELP = 4;

	/** Menu state type : highscores */
	private static final int STATE_HIGHSCORES = 5;

	/** Menu state type : ingame statistics */
	private static final int STATE_INGAME_STATISTICS = 6;
	
	/** Menu state type : level finished message */
	private static final int STATE_LEVEL_FINISHED_MESSAGE = 7;

	/** Menu state type : show screen animation */
	private static final int STATE_SHOW_SCREEN_ANIMATION = 8;
	
	/** Menu state type : hide screen animation */
	private static final int STATE_HIDE_SCREEN_ANIMATION = 9;
	
	/** Screen ID : help */
	public static final int SCREEN_ID_HELP = 2;
	
	/** Screen ID : highscores */
	public static final int SCREEN_ID_HIGHSCORES = 7;
	
	/** Screen ID : ingame */
	public static final int SCREEN_ID_INGAME = 6;
	
	/** Screen ID : level finish message */
	public static final int SCREEN_ID_LEVEL_FINISH_MESSAGE = 17;
	
	/** Screen ID : question */
	public static final int SCREEN_ID_QUESTION = 9;
	
	/** Screen ID : settings */
	public static final int SCREEN_ID_SETTINGS = 16;
	
	/** Screen ID : statistics */
	public static final int SCREEN_ID_STATS = 8;
	
	/** Menu element ID : left softkey */
	public static final int SCREEN_ELEMENT_ID_LSK = 2;
	
	/** Menu element ID : right softkey */
	public static final int SCREEN_ELEMENT_ID_RSK = 3;
	
	/** Menu element ID : up */
	public static final int SCREEN_ELEMENT_ID_UP = 4;
	
	/** Menu element ID : down */
	public static final int SCREEN_ELEMENT_ID_DOWN = 5;
	
	/** Menu element ID : left */
	public static final int SCREEN_ELEMENT_ID_LEFT = 6;
	
	/** Menu element ID : right */
	public static final int SCREEN_ELEMENT_ID_RIGHT = 7;
	
	/** Menu element ID : menu item 0 */
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_0 = 8;
    
    /** Menu element ID : menu item 1 */
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_1 = 9;
    
    /** Menu element ID : menu item 2 */
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_2 = 10;
    
    /** Menu element ID : menu item 3 */
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_3 = 11;
    
    /** Menu element ID : menu item 4 */
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_4 = 12;
    
    /** Menu element ID : menu item 5 */
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_5 = 13;
    
    /** Menu element ID : menu item 6 */
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_6 = 14;
    
    /** Menu element ID : menu item 7 */
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_7 = 15;
    
    /** Menu element ID : menu item 8 */
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_8 = 16;
    
    /** Menu element ID : menu item 9 */
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_9 = 17;
    
    /** Menu element ID : text 0 */
    public static final int SCREEN_ELEMENT_ID_TEXT_0 = 18;
    
    /** Menu element ID : text 1 */
    public static final int SCREEN_ELEMENT_ID_TEXT_1 = 19;
    
    /** Menu element ID : text 2 */
    public static final int SCREEN_ELEMENT_ID_TEXT_2 = 20;
    
    /** Menu element ID : popup */
    public static final int SCREEN_ELEMENT_ID_POPUP = 21;
    
    /** Menu element ID : custom 0 */
	public static final int SCREEN_ELEMENT_ID_CUSTOM_0 = 22;
	
	/** Menu element ID : custom 1 */
	public static final int SCREEN_ELEMENT_ID_CUSTOM_1 = 23;
	
	/** Menu element ID : custom 2 */
	public static final int SCREEN_ELEMENT_ID_CUSTOM_2 = 24;
	
	/** Menu element ID : custom 3 */
	public static final int SCREEN_ELEMENT_ID_CUSTOM_3 = 25;
	
	/** Menu element ID : custom 4 */
	public static final int SCREEN_ELEMENT_ID_CUSTOM_4 = 26;

	/** Menu element ID : icon back */
	public static final int SCREEN_ELEMENT_ID_ICON_BACK = 27;
	
	/** Screen element ID : entering highscore invalid name text */
	public static final int SCREEN_ELEMENT_ENTERING_HISCORE_INVALID_NAME_TEXT = SCREEN_ELEMENT_ID_TEXT_0;
	
	/** Screen element ID : entering highscore 1st character selection */
	public static final int SCREEN_ELEMENT_ENTERING_HISCORE_NAME_CHARACTER_0 = SCREEN_ELEMENT_ID_CUSTOM_0;
	
	/** Screen element ID : settings audio */
	public static final int SCREEN_ELEMENT_SETTINGS_AUDIO = SCREEN_ELEMENT_ID_MENU_ITEM_0;
	
	/** Screen element ID : settings volume */
	public static final int SCREEN_ELEMENT_SETTINGS_VOLUME = SCREEN_ELEMENT_ID_MENU_ITEM_1;
	
	/** Screen element ID : settings motion sensor */
	public static final int SCREEN_ELEMENT_SETTINGS_MOTION_SENSOR = SCREEN_ELEMENT_ID_MENU_ITEM_2;
	
	/** Screen element ID : settings reset highscores */
	public static final int SCREEN_ELEMENT_SETTINGS_RESET_HISCORES = SCREEN_ELEMENT_ID_MENU_ITEM_3;
	
	/** Screen element ID : settings reset game */
	public static final int SCREEN_ELEMENT_SETTINGS_RESET_GAME = SCREEN_ELEMENT_ID_MENU_ITEM_4;
	
	/** Screen element ID : settings language */
	public static final int SCREEN_ELEMENT_SETTINGS_LANGUAGE = SCREEN_ELEMENT_ID_MENU_ITEM_5;
	
	/** Screen element ID : level number */
	public static final int SCREEN_ELEMENT_LEVEL_LEVEL_NUMBER = SCREEN_ELEMENT_ID_CUSTOM_1;
	
	/** Screen element ID : level label */
	public static final int SCREEN_ELEMENT_LEVEL_LEVEL_LABEL = SCREEN_ELEMENT_ID_CUSTOM_0;
	
	/** Number of all screens */
	public static final int NUM_SCREENS = 19;
	
	/** Number of all screen elements (menu items and other elements, such as custom elements) */
	public static final int NUM_SCREEN_ELEMENTS = 28;
	
	/** Parameter : no parameter */
	private static final int PARAM_NONE = 1;
	
	/** Message : enter */
	private static final int MSG_ENTER = 0;
	
	/** Message : exit */
	private static final int MSG_EXIT = 1;
	
	/** Message : update */
	private static final int MSG_UPDATE = 2;
	
	/** Message : show ingame menu */
	private static final int MSG_SHOW_INGAME_MENU = 3;
	
	/** Message : show level finish message */
	private static final int MSG_SHOW_LEVEL_FINISH_MESSAGE = 15;

	/** Message : select menu item */
	private static final int MSG_SELECT_MENU_ITEM = 12;
	
	/** Message : action up */
	private static final int MSG_ACTION_UP = 5;
	
	/** Message : action down */
	private static final int MSG_ACTION_DOWN = 6;
	
	/** Message : action left */
	private static final int MSG_ACTION_LEFT = 7;
	
	/** Message : action right */
	private static final int MSG_ACTION_RIGHT = 8;
	
	/** Message : action cancel */
	private static final int MSG_ACTION_CANCEL = 9;
	
	/** Message : action ok */
	private static final int MSG_ACTION_OK = 10;
	
	/** Message : language changed */
	private static final int MSG_LANGUAGE_CHANGED = 14;
	
	/** Menu item ID : play */
	private static final int MENU_ITEM_ID_PLAY = 0;
	
	/** Menu item ID : random game */
	private static final int MENU_ITEM_ID_RANDOM_GAME = 1;
	
	/** Menu item ID : help */
	private static final int MENU_ITEM_ID_HELP = 2;
	
	/** Menu item ID : about */
	private static final int MENU_ITEM_ID_ABOUT = 3;
	
	/** Menu item ID : highscores */
	private static final int MENU_ITEM_ID_HISCORES = 4;
	
	/** Menu item ID : settings */
	private static final int MENU_ITEM_ID_SETTINGS = 5;
	
	/** Menu item ID : resume */
	private static final int MENU_ITEM_ID_RESUME = 6;
	
	/** Menu item ID : reset level */
	private static final int MENU_ITEM_ID_RESET_LEVEL = 7;
	
	/** Menu item ID : level */
    private static final int MENU_ITEM_ID_LEVEL = 8;
	
	/** Menu item ID : audio */
	private static final int MENU_ITEM_ID_AUDIO = 9;
	
	/** Menu item ID : volume */
	private static final int MENU_ITEM_ID_VOLUME = 10;
	
	/** Menu item ID : reset game */
	private static final int MENU_ITEM_ID_RESET_GAME = 11;
	
	/** Menu item ID : reset HiScores */
	private static final int MENU_ITEM_ID_RESET_HIGHSCORES = 12;
	
	/** Menu item ID : more games */
	private static final int MENU_ITEM_ID_MORE_GAMES = 13;
	
	/** Menu item ID : language */
	private static final int MENU_ITEM_ID_LANGUAGE = 14;
	
	/** Menu item ID : motion sensor */
	private static final int MENU_ITEM_ID_MOTION_SENSOR = 15;
	
	/** Menu item ID : yes */
	private static final int MENU_ITEM_ID_YES = 16;
	
	/** Menu item ID : no */
	private static final int MENU_ITEM_ID_NO = 17;
	
	/** Menu item ID : ok */
	private static final int MENU_ITEM_ID_OK = 18;
	
	/** Menu item ID : exit */
	private static final int MENU_ITEM_ID_EXIT = 19;
	
	/** Max number of all menu items */
	private static final int NUM_MENU_ITEMS = 20;
	
	/** Menu item ID to text ID mapping */
	private static final int[] menuItemsToTextMapping = new int[NUM_MENU_ITEMS];

	/** Menu label vertical margin between 2 adjacent menu labels, per resolution */
    private static final int[] MENU_ITEMS_MARGIN = { 2, 4, 4, 2 };

    /** Timer input repeat wait before firing in ms */
	private static final int TIMER_INPUT_REPEAT_WAIT_BEFORE_START = 750;

    /** Timer input repeat in ms */
	private static final int TIMER_INPUT_REPEAT = 150;
	
	/** Animator : wipe in / out time ms */
	private static final int ANIMATOR_WIPE_TIME_MS = 800;
	
	/** Animator playback type : forward */
	private static final int ANIMATOR_PLAYBACK_FORWARD = 0;

	/** Animator playback type : backward */
	private static final int ANIMATOR_PLAYBACK_BACKWARD = 1;

	/** Current state */
	private int currentState;
	
	/** Current screen ID */
	private int currentScreenId;
	
	/** Touch screen : currently pressed menu item ID */
	private int pressedMenuItem;

	/** Visual elements of the screen */
	private ScreenElement[][] screens;
	
    /** Custom sprite : SFKS */
    private ScreenElement spriteSfks;
	
    /** SFKS sprite width */
    private int menuSfkWidth;
    
    /** SFKS sprite height */
    private int menuSfkHeight;

    /** Button label sprite */
    private ScreenElement spriteButtons;
    
    /** Button selection sprite - Xperia Play only */
    private ScreenElement spriteButtonsSelection;
    
    /** Button label sprite width */
    private int menuLabelWidth;
    
    /** Button label sprite height */
    private int menuLabelHeight;

	/** Icon back */
	private ScreenElement spriteIconBack;

	/** Text chunk ID : show level finish message */
	private int textChunkIdLevelFinishMessage;

	/** Menu font - selected */
	private BitmapFont menuFontSelected;
	
	/** Menu font - normal */
	private BitmapFont menuFontNormal;

    /** State to switch to */
    private int newState;
    
    /** Ingame menu state changed flag */
    private boolean stateChanged;

    /**
     * Per screen and element slot: the end arrays hold each element's resting layout position,
     * captured by initializeAnimator, and the start arrays hold the off-screen point it slides in
     * from or out to.
     */
    private int[][] animatorStartPositionX;
    private int[][] animatorStartPositionY;
    private int[][] animatorEndPositionX;
    private int[][] animatorEndPositionY;

    /**
     * FORWARD moves elements from start to end (showing a screen) and BACKWARD moves them from end
     * to start (hiding it); animatorInitialize, animatorUpdate and animatorFinalize all read it,
     * so it must be set before animatorInitialize runs.
     */
    private int animatorPlaybackType;
    
    /** Animator : current time */
    private int animatorCurrentTime;
    
    /** Animator : current screen ID */
    private int animatorCurrentScreenId;
    
    /** Animator : next screen ID */
    private int animatorNextScreenId;
    
    /** Animator : next state */
    private int animatorNextState;
    
    /** Current menu item ID */
    private int currentMenuItem;

	/** Current number of displayed menu items in current menu screen */
	private int numCurrentMenuItems;
	
	/** Screen size : width */
	private static int canvasWidth;
	
	/** Screen size : height */
	private static int canvasHeight;
	
	/** Popup scroll timer */
	private int popupTimer;
	
	/** Popup drag Y */
	private int popupY;
	
	/** Desired offset y */
	private int desiredOffsetY;
	
	/** Remembered offset Y */
	private int remOffsetY;
	
	/** Timer input repeat */
	private int timerInputRepeat;
    
	/** Cheat : number of correct keys for unlocking all levels cheat */
  	private int numCorrectCheatKeysForUnlockingAllLevels;
	
	/** Cheat : number of correct keys for unlocking next level cheat */
  	private int numCorrectCheatKeysForUnlockingNextLevel;
	
	/** Cheat : number of correct keys for finishing current level cheat */
  	private int numCorrectCheatKeysForFinishingCurrentLevel;

	/**
	 * Maps each menu item ID to the text ID that addMenuItem(screenId, menuItemId) passes to
	 * GameCanvas.getText for the item's label; it is indexed directly by the MENU_ITEM_ID
	 * constants, so every ID must stay below NUM_MENU_ITEMS.
	 */
	static
	{
        menuItemsToTextMapping[MENU_ITEM_ID_PLAY] = 0;
        menuItemsToTextMapping[MENU_ITEM_ID_RANDOM_GAME] = 2;
        menuItemsToTextMapping[MENU_ITEM_ID_HELP] = 5;
        menuItemsToTextMapping[MENU_ITEM_ID_ABOUT] = 4;
        menuItemsToTextMapping[MENU_ITEM_ID_HISCORES] = 3;
        menuItemsToTextMapping[MENU_ITEM_ID_SETTINGS] = 7;
        menuItemsToTextMapping[MENU_ITEM_ID_RESUME] = 1;
        menuItemsToTextMapping[MENU_ITEM_ID_RESET_LEVEL] = 38;
        menuItemsToTextMapping[MENU_ITEM_ID_LEVEL] = 15;
        menuItemsToTextMapping[MENU_ITEM_ID_AUDIO] = 33;
        menuItemsToTextMapping[MENU_ITEM_ID_VOLUME] = -1;
        menuItemsToTextMapping[MENU_ITEM_ID_RESET_GAME] = 16;
        menuItemsToTextMapping[MENU_ITEM_ID_RESET_HIGHSCORES] = 17;
        menuItemsToTextMapping[MENU_ITEM_ID_MORE_GAMES] = 41;
        menuItemsToTextMapping[MENU_ITEM_ID_LANGUAGE] = 45;
        menuItemsToTextMapping[MENU_ITEM_ID_MOTION_SENSOR] = 47;
        menuItemsToTextMapping[MENU_ITEM_ID_YES] = 9;
        menuItemsToTextMapping[MENU_ITEM_ID_NO] = 10;
        menuItemsToTextMapping[MENU_ITEM_ID_OK] = 11;
        menuItemsToTextMapping[MENU_ITEM_ID_EXIT] = 6;
	}
	
	/**
	 * The order of steps matters: canvas size and fonts must be set before initializeScreens,
	 * because element layout reads canvasWidth and canvasHeight and addMenuItem and the question
	 * screen take menuFontNormal. The GameCanvas and ResourceManager singletons must already be
	 * usable.
	 */
	public IngameMenu()
	{
        // Every screen gets a full row of NUM_SCREEN_ELEMENTS slots; unused slots stay null, and
        // every loop over a row skips nulls.
        screens = new ScreenElement[NUM_SCREENS][NUM_SCREEN_ELEMENTS];
        animatorStartPositionX = new int[NUM_SCREENS][NUM_SCREEN_ELEMENTS];
        animatorStartPositionY = new int[NUM_SCREENS][NUM_SCREEN_ELEMENTS];
        animatorEndPositionX = new int[NUM_SCREENS][NUM_SCREEN_ELEMENTS];
        animatorEndPositionY = new int[NUM_SCREENS][NUM_SCREEN_ELEMENTS];

        stateChanged = false;
        
        // canvasWidth and canvasHeight are static, so constructing a second instance or calling
        // setNewDimension changes the size seen by every instance.
        canvasWidth = GameCanvas.getInstance().getWidth();
        canvasHeight = GameCanvas.getInstance().getHeight();
        
        menuFontNormal = ResourceManager.getInstance().getFont(58);
        menuFontSelected = ResourceManager.getInstance().getFont(59);

        // Builds every screen and then records the animator's resting positions from the layout
        // that was just built.
        initializeScreens();

        currentState = STATE_HIDDEN;
        // STATE_HIDDEN has no MSG_ENTER case, so this call changes nothing and the menu starts
        // hidden until a show message arrives.
        processMessage(MSG_ENTER, PARAM_NONE);
	}
	
	/**
	 * Drops the font references and clears the screen table through Utils.clearArray; the sprite
	 * fields and animator arrays keep their values.
	 */
	public void deinit()
	{
		menuFontNormal = null;
        menuFontSelected = null;
        Utils.clearArray(screens);
	}
	
	/**
	 * Only records the request; the move to the new state happens in processMessage after the
	 * current handler returns, so code after this call still runs in the old state. If a handler
	 * calls it twice, the last target wins.
	 */
	public void switchState(int newState)
    {
        stateChanged = true;
        this.newState = newState;
    }

    /**
     * Sends the message to the current state and then applies any pending switch: it runs the old
     * state's MSG_EXIT, changes currentState, and runs the new state's MSG_ENTER. Handlers may
     * call processMessage again (for example SELECT_MENU_ITEM turning into ACTION_OK), and each
     * nested call applies its own switches. Trace: OK on Settings in the in-game menu calls
     * animatorSwitchToScreen, which requests HIDE_SCREEN_ANIMATION; the loop then deselects the
     * in-game items (EXIT) and sets up backward playback (ENTER).
     */
    public void processMessage(int message, int param)
    {
        // in case an "enter state" message was called from with a "exit state" message, we keep processing
        // it again and again until we process it without any call to switchState
        int safetyCounter = 0;

        // The message goes to the state that is current now; any switch it requests is applied
        // only in the loop below.
        processState(currentState, message, param);

        while (stateChanged)
        {
            // The exit step receives the same param as the original message, and currentState
            // changes only after it, so the exit handler still sees its own screen.
            processState(currentState, MSG_EXIT, param);
            currentState = newState;
            // The flag is cleared before ENTER so that a switchState called inside the enter
            // handler is caught and starts another pass of the loop.
            stateChanged = false;
            processState(currentState, MSG_ENTER, param);

            if (safetyCounter <= 20)
            {
                safetyCounter++;
            }
        }
    }
    
    /**
     * Process a given messageId for a given state
     * 
     * @param id State ID
     * @param messageId Message ID
     * @param param Parameter value
     */
    private void processState(int id, int messageId, int param)
    {
        // Each state reacts only to the messages listed under it and ignores all others. No state
        // here handles MSG_ACTION_LEFT, MSG_ACTION_RIGHT or MSG_LANGUAGE_CHANGED, so those
        // messages have no effect.
        switch (id)
        {
        // While hidden, every input message is dropped, so key and touch polling in update does
        // nothing here; processCheats does not go through processMessage and keeps running.
        case STATE_HIDDEN:
            switch (messageId)
            {
            case MSG_SHOW_INGAME_MENU:
                // animatorShowScreen skips the hide phase because no screen is visible yet, and
                // moves straight to the slide-in.
                animatorShowScreen(SCREEN_ID_INGAME, STATE_INGAME_MENU);
            	break;
            	
            case MSG_SHOW_LEVEL_FINISH_MESSAGE:
                animatorShowScreen(SCREEN_ID_LEVEL_FINISH_MESSAGE, STATE_LEVEL_FINISHED_MESSAGE);
                break;
            }
            break;

        case STATE_INGAME_MENU:
            switch (messageId)
            {
            // The screen ID has to be set first, because updateTouchRegions and selectNextMenuItem
            // both work on screens[currentScreenId]. If the previous exit step cleared
            // currentMenuItem to -1, selectNextMenuItem starts its scan from slot 0.
            case MSG_ENTER:
                setCurrentScreenId(SCREEN_ID_INGAME);
                updateTouchRegions();
            	selectNextMenuItem();
                break;
                
            case MSG_EXIT:
            	// Clears the selection flags and fonts before the slide-out. The back icon element
            	// is shared by the in-game, settings and help screens, so clearing it here also
            	// affects those screens.
            	deselectMenuItems();
            	break;
            	
            // param is an element slot index. Selecting a slot that is already highlighted acts as
            // a confirm; selecting any other slot only moves the highlight.
            case MSG_SELECT_MENU_ITEM:
            	if (currentMenuItem == param)
            	{
            		processMessage(MSG_ACTION_OK, PARAM_NONE);
            	}
            	else
            	{
            		selectMenuItem(param);
            	}
            	break;
            	
            // DOWN and UP step through the slots whose element has a non-negative ID, wrapping
            // around at either end of the row.
            case MSG_ACTION_DOWN:
            	selectNextMenuItem();
            	break;

            case MSG_ACTION_UP:
            	selectPreviousMenuItem();
            	break;

            // Cancel resumes the game and hides the menu at once, without playing the slide-out
            // animation.
            case MSG_ACTION_CANCEL:
            	GameCanvas.getInstance().notifyResume();
            	switchState(STATE_HIDDEN);
            	break;
            	
            case MSG_ACTION_OK:
            	// getCurrentMenuItemId returns the menu item ID stored in the highlighted element,
            	// or -1; an ID with no case here, including -1, does nothing.
            	switch (getCurrentMenuItemId())
            	{
            	case MENU_ITEM_ID_RESUME:
            		GameCanvas.getInstance().notifyResume();
            		switchState(STATE_HIDDEN);
            		break;
            		
            	// Fills the question text before the screen switch so the slide-in shows the right
            	// message. The text is wrapped to a width 20 px narrower than the canvas, and the
            	// state's ENTER writes the same text again.
            	case MENU_ITEM_ID_RESET_LEVEL:
            		{
            			int width = canvasWidth - 20;
            			String[] textLines = Utils.splitTextToLines(getText(27), width, menuFontNormal);
            			screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_TEXT_0].setText(textLines);
            			// Hides the in-game screen, slides in the question screen, and then enters
            			// the restart question state.
            			animatorSwitchToScreen(SCREEN_ID_QUESTION, STATE_RESTART_GAME_QUESTION);
            		}
            		break;

            	case MENU_ITEM_ID_SETTINGS:
            		animatorSwitchToScreen(SCREEN_ID_SETTINGS, STATE_SETTINGS);
            		break;
            		
            	case MENU_ITEM_ID_HELP:
            		animatorSwitchToScreen(SCREEN_ID_HELP, STATE_HELP);
            		break;

            	case MENU_ITEM_ID_HISCORES:
            		animatorSwitchToScreen(SCREEN_ID_HIGHSCORES, STATE_HIGHSCORES);
            		break;

            	// Leaves for the main menu at once; this path does not go through the exit
            	// question state.
            	case MENU_ITEM_ID_EXIT:
            		GameCanvas.getInstance().notifyBackToMenuFromInGameMenu();
            		switchState(STATE_HIDDEN);
            		break;
            	}
            	break;
            }
            break;

        case STATE_EXIT_TO_MENU_QUESTION:
        	switch (messageId)
        	{
        	// The exit and restart questions share one question screen; only text 0 differs, so
        	// each enter handler rewrites it before rebuilding the touch regions.
        	case MSG_ENTER:
        		setCurrentScreenId(SCREEN_ID_QUESTION);
        		{
        			int width = canvasWidth - 20;
        			String[] textLines = Utils.splitTextToLines(getText(36), width, menuFontNormal);
        			screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_TEXT_0].setText(textLines);
        		}
        		updateTouchRegions();
        		break;
        		
        	// Only an explicit NO counts as declining: it is re-sent as CANCEL. Any other ID,
        	// including -1 when nothing is highlighted, falls through and confirms.
        	case MSG_ACTION_OK:
        		if (getCurrentMenuItemId() == MENU_ITEM_ID_NO)
        		{
        			processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
        			break;
        		}
				GameCanvas.getInstance().notifyBackToMenuFromInGameMenu();
				switchState(STATE_HIDDEN);
        		break;
        		
        	// Tells GameCanvas that the in-game menu is showing again, then animates back to it.
        	case MSG_ACTION_CANCEL:
        		GameCanvas.getInstance().notifyInGameMenu();
        		animatorSwitchToScreen(SCREEN_ID_INGAME, STATE_INGAME_MENU);
        		break;
        		
        	// The first selection of a slot moves the highlight; selecting the already highlighted
        	// slot again answers the question by sending OK or CANCEL, depending on which slot it
        	// is.
        	case MSG_SELECT_MENU_ITEM:
            	if (currentMenuItem == param)
            	{
            		if (currentMenuItem == 0)
            		{
            			processMessage(MSG_ACTION_OK, PARAM_NONE);
            		}
            		else
            		{
            			processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
            		}
            	}
            	else
            	{
            		selectMenuItem(param);
            	}
        		break;
        	}
        	break;
        	
        // Built the same way as the exit question. A confirm restarts the level and hides without
        // animation; a cancel animates back without the notifyInGameMenu call that the exit
        // question makes.
        case STATE_RESTART_GAME_QUESTION:
        	switch (messageId)
        	{
        	case MSG_ENTER:
        		setCurrentScreenId(SCREEN_ID_QUESTION);
        		{
        			int width = canvasWidth - 20;
        			String[] textLines = Utils.splitTextToLines(getText(27), width, menuFontNormal);
        			screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_TEXT_0].setText(textLines);
        		}
        		updateTouchRegions();
        		break;
        		
        	case MSG_ACTION_OK:
        		if (getCurrentMenuItemId() == MENU_ITEM_ID_NO)
        		{
        			processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
        			break;
        		}
        		GameCanvas.getInstance().notifyRestartLevel();
        		switchState(STATE_HIDDEN);
        		break;
        		
        	case MSG_ACTION_CANCEL:
        		animatorSwitchToScreen(SCREEN_ID_INGAME, STATE_INGAME_MENU);
        		break;
        		
        	case MSG_SELECT_MENU_ITEM:
            	if (currentMenuItem == param)
            	{
            		if (currentMenuItem == 0)
            		{
            			processMessage(MSG_ACTION_OK, PARAM_NONE);
            		}
            		else
            		{
            			processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
            		}
            	}
            	else
            	{
            		selectMenuItem(param);
            	}
        		break;
        	}
            break;
        	
        // The settings screen is a list of toggles. Each OK applies a change at once and rewrites
        // that item's label, and leaving by cancel saves the parameters.
        case STATE_SETTINGS:
            switch (messageId)
            {
            case MSG_ENTER:
                setCurrentScreenId(SCREEN_ID_SETTINGS);
                updateTouchRegions();
                // Refreshes the audio label on every entry, because the audio mode may have
                // changed since the label was created in initializeIngameSettingsScreen.
                screens[SCREEN_ID_SETTINGS][SCREEN_ELEMENT_SETTINGS_AUDIO].setText(getCurrentAudioSettingsString());
                selectNextMenuItem();
                break;

            case MSG_EXIT:
            	deselectMenuItems();
                break;

            // Returns to the in-game menu directly, with no slide animation and without the
            // saveGameParams call that cancel makes.
            case MSG_SHOW_INGAME_MENU:
            	switchState(STATE_INGAME_MENU);
            	break;

            case MSG_SELECT_MENU_ITEM:
            	if (currentMenuItem == param)
            	{
            		processMessage(MSG_ACTION_OK, PARAM_NONE);
            	}
            	else
            	{
            		selectMenuItem(param);
            	}
            	break;
            	
            case MSG_ACTION_DOWN:
                selectNextMenuItem();
                break;

            case MSG_ACTION_UP:
                selectPreviousMenuItem();
                break;

            // Saving happens on cancel, before the animation starts, so the settings are written
            // even if the menu is left while the slide is still playing.
            case MSG_ACTION_CANCEL:
                GameCanvas.getInstance().saveGameParams();
            	animatorSwitchToScreen(SCREEN_ID_INGAME, STATE_INGAME_MENU);
            	break;

            case MSG_ACTION_OK:
            	switch (getCurrentMenuItemId())
            	{
            	// Toggles the mode first, then reads it back for the label, so the label always
            	// shows the new mode.
            	case MENU_ITEM_ID_AUDIO:
					GameCanvas.getInstance().notifyToggleAudioMode();
					screens[SCREEN_ID_SETTINGS][SCREEN_ELEMENT_SETTINGS_AUDIO].setText(getCurrentAudioSettingsString());
            		break;
            		
            	// Raises the volume through GameCanvas and shows the level AudioSystem now
            	// reports, as a number followed by "%".
            	case MENU_ITEM_ID_VOLUME:
            		GameCanvas.getInstance().changeVolumeUp();
					screens[SCREEN_ID_SETTINGS][SCREEN_ELEMENT_SETTINGS_VOLUME].setText("" + AudioSystem.getInstance().getCurrentVolume() + "%");
					break;
            	}
            	break;
            }
            break;

        // The help screen is a scrolling popup. Keys set desiredOffsetY, and updatePopup moves the
        // real offset toward it on every MSG_UPDATE.
        case STATE_HELP:
        	switch (messageId)
        	{
        	case MSG_ENTER:
        		// updatePopup subtracts a fixed 50 per call whatever the frame time, so 3000 holds
        		// off scrolling for 60 updates; an offset of 0 shows the top of the text.
        		popupTimer = 3000;
        		desiredOffsetY = 0;
        		setCurrentScreenId(SCREEN_ID_HELP);
        		screens[SCREEN_ID_HELP][SCREEN_ELEMENT_ID_POPUP].setOffsetY(0);
        		updateTouchRegions();
        		break;
        		
        	// MSG_UPDATE is only used by help and the two animation states; every other state
        	// ignores it.
        	case MSG_UPDATE:
        		updatePopup(SCREEN_ID_HELP);
        		break;
        		
        	// Scrolls back by half a screen, capped at offset 0. Example: canvasHeight 480 moves
        	// -600 to -360, while -100 would become 140 and is clamped to 0.
        	case MSG_ACTION_UP:
        		desiredOffsetY += canvasHeight / 2;
        		desiredOffsetY = Math.min(desiredOffsetY, 0);
        		break;
        		
        	// Scrolls forward by half a screen, capped at the popup's visible height minus its
        	// content height. Example: height 300 and content 900 give a floor of -600. Until
        	// popupTimer drops below 0, updatePopup does not move the popup toward this target.
        	case MSG_ACTION_DOWN:
        		{
        			int top = screens[SCREEN_ID_HELP][SCREEN_ELEMENT_ID_POPUP].getHeight();
        			int bottom = screens[SCREEN_ID_HELP][SCREEN_ELEMENT_ID_POPUP].getPopupComponentHeight();
        			
	        		desiredOffsetY -= canvasHeight / 2;
	        		desiredOffsetY = Math.max(desiredOffsetY, top - bottom);
        		}
        		break;
        		
        	case MSG_ACTION_CANCEL:
        	case MSG_ACTION_OK:
        		animatorSwitchToScreen(SCREEN_ID_INGAME, STATE_INGAME_MENU);
        		break;
        	}
        	break;

        // OK goes on to the statistics screen and cancel goes back to the in-game menu; both
        // switches animate.
        case STATE_HIGHSCORES:
            switch (messageId)
            {
            case MSG_ENTER:
                setCurrentScreenId(SCREEN_ID_HIGHSCORES);
                updateTouchRegions();
            	break;
            	
            case MSG_ACTION_CANCEL:
            	animatorSwitchToScreen(SCREEN_ID_INGAME, STATE_INGAME_MENU);
            	break;
            	
            case MSG_ACTION_OK:
            	animatorSwitchToScreen(SCREEN_ID_STATS, STATE_INGAME_STATISTICS);
            	break;
            }
            break;

        // Either key returns to the highscores screen, so statistics can only be left through
        // highscores.
        case STATE_INGAME_STATISTICS:
            switch (messageId)
            {
            case MSG_ENTER:
            	setCurrentScreenId(SCREEN_ID_STATS);
                updateTouchRegions();
            	break;
            	
            case MSG_ACTION_CANCEL:
            case MSG_ACTION_OK:
            	animatorSwitchToScreen(SCREEN_ID_HIGHSCORES, STATE_HIGHSCORES);
            	break;
            }
            break;
            
        // The level-finished message is dismissed by OK, cancel or a menu item selection.
        // GameCanvas is notified, and the menu hides without a slide-out.
        case STATE_LEVEL_FINISHED_MESSAGE:
            switch (messageId)
            {
            case MSG_ENTER:
            	setCurrentScreenId(SCREEN_ID_LEVEL_FINISH_MESSAGE);
                updateTouchRegions();
            	break;
            	
            case MSG_ACTION_CANCEL:
            case MSG_ACTION_OK:
            	GameCanvas.getInstance().notifyExitedFromLevelFinishMessage();
        		switchState(STATE_HIDDEN);
            	break;

            case MSG_SELECT_MENU_ITEM:
                processMessage(MSG_ACTION_OK, PARAM_NONE);
            	break;
            }
            break;

        // Slide-in phase: the screen becomes current at once so paint draws it, and
        // animatorInitialize puts its elements at their off-screen start points and resets the
        // clock.
        case STATE_SHOW_SCREEN_ANIMATION:
        	switch (messageId)
        	{
        	case MSG_ENTER:
        		animatorPlaybackType = ANIMATOR_PLAYBACK_FORWARD;
        		animatorCurrentScreenId = animatorNextScreenId;
        		setCurrentScreenId(animatorNextScreenId);
        		animatorInitialize(animatorCurrentScreenId);
        		break;
        		
        	case MSG_UPDATE:
        		// param is the timeDelta that update passed along. Once 800 ms have elapsed,
        		// animatorFinalize snaps the elements to their resting positions and the stored
        		// target state is entered; that state's ENTER rebuilds the touch regions.
        		animatorUpdate(animatorCurrentScreenId, param);
        		
        		if (isAnimatorFinished())
        		{
        			animatorFinalize(animatorCurrentScreenId);
        			switchState(animatorNextState);
        		}
        		break;
        	}
        	break;

        // Slide-out phase for the screen recorded by animatorSwitchToScreen: elements start at
        // their resting positions and move to their off-screen start points.
        case STATE_HIDE_SCREEN_ANIMATION:
        	switch (messageId)
        	{
        	case MSG_ENTER:
        		animatorPlaybackType = ANIMATOR_PLAYBACK_BACKWARD;
        		animatorInitialize(animatorCurrentScreenId);
        		break;
        		
        	case MSG_UPDATE:
        		animatorUpdate(animatorCurrentScreenId, param);
        		
        		if (isAnimatorFinished())
        		{
        			// Leaves the old screen's elements parked off-screen, then starts the
        			// slide-in, whose ENTER replaces animatorCurrentScreenId with the next screen.
        			animatorFinalize(animatorCurrentScreenId);
        			switchState(STATE_SHOW_SCREEN_ANIMATION);
        		}
        		break;
        	}
        	break;
        }
    }

    /**
     * Select next menu item
     */
    private void selectNextMenuItem()
    {
    	// Scans forward from the current slot and picks the first non-null element whose ID is
    	// non-negative, wrapping past the last slot to 0. From -1 the scan starts at slot 0.
    	// Example: with items in slots 8 and 9 and slot 9 current, it checks 10 to 27, wraps
    	// through 0 to 7, and stops at 8 unless a slot in between holds an element with a
    	// non-negative ID.
    	int safetyCounter = 0;
    	int currentIndex = currentMenuItem;
    	boolean foundNextMenuItem = false;
    	
    	do
    	{
    		currentIndex++;
    		safetyCounter++;
    		// The row length is NUM_SCREEN_ELEMENTS, so the cursor wraps from 27 back to 0.
    		if (currentIndex >= screens[currentScreenId].length)
    		{
    			currentIndex = 0;
    		}
    		
    		ScreenElement element = screens[currentScreenId][currentIndex];
    		foundNextMenuItem = (element != null && element.getId() >= 0);
    	}
    	while (!foundNextMenuItem && safetyCounter < screens[currentScreenId].length);
    	
    	if (foundNextMenuItem)
    	{
    		selectMenuItem(currentIndex);
    	}
    	else
    	{
    		currentMenuItem = -1;
    	}
    }
    
    /**
     * Select previous menu item
     */
    private void selectPreviousMenuItem()
    {
    	// The mirror of selectNextMenuItem: it scans backward. From -1 the first step gives -2,
    	// which wraps to the last slot, so the scan starts at slot 27.
    	int safetyCounter = 0;
    	int currentIndex = currentMenuItem;
    	boolean foundNextMenuItem = false;

    	do
    	{
    		currentIndex--;
    		safetyCounter++;
    		if (currentIndex < 0)
    		{
    			currentIndex = screens[currentScreenId].length - 1;
    		}

    		ScreenElement element = screens[currentScreenId][currentIndex];
    		foundNextMenuItem = (element != null && element.getId() >= 0);
    	}
    	while (!foundNextMenuItem && safetyCounter < screens[currentScreenId].length);

    	if (foundNextMenuItem)
    	{
    		selectMenuItem(currentIndex);
    	}
    	else
    	{
    		currentMenuItem = -1;
    	}
    }

    /**
     * Select a menu item with provided index
     * 
     * @param index Index of menu item to select
     */
    private void selectMenuItem(int index)
    {
    	if (currentMenuItem >= 0)
    	{
    		if (screens[currentScreenId][currentMenuItem] != null)
    		{
    			screens[currentScreenId][currentMenuItem].setSelected(false);
    		}
    	}
    	
    	// If the target slot is empty the selection ends up cleared, because the previous slot has
    	// already been deselected above.
    	if (screens[currentScreenId][index] == null)
    	{
    		currentMenuItem = -1;
    	}
    	else
    	{
    		// currentMenuItem holds a slot index, not a menu item ID; getCurrentMenuItemId does
    		// that translation.
    		screens[currentScreenId][index].setSelected(true);
    		currentMenuItem = index;
    	
	    	// Change all the other menu items to normal fonts
	    	for (int i = SCREEN_ELEMENT_ID_MENU_ITEM_0; i < SCREEN_ELEMENT_ID_MENU_ITEM_9; ++i)
	    	{
	    		if (screens[currentScreenId][i] != null)
	    		{
		    		if (i == index)
		    		{
		    			screens[currentScreenId][i].setFont(menuFontSelected);
		    		}
		    		else
		    		{
		    			screens[currentScreenId][i].setFont(menuFontNormal);
		    		}
	    		}
	    	}
    	}
    }
    
    /**
     * Deselect a menu item with provided index
     * 
     * @param index Index of menu item to deselect
     */
    private void deselectMenuItem(int index)
    {
    	if (index >= 0 && index < screens[currentScreenId].length)
    	{
    		if (screens[currentScreenId][index] != null)
    		{
        		if (index >= SCREEN_ELEMENT_ID_MENU_ITEM_0 && index <= SCREEN_ELEMENT_ID_MENU_ITEM_9)
        		{
        			screens[currentScreenId][index].setFont(menuFontNormal);
        		}

    			screens[currentScreenId][index].setSelected(false);
    			
    			if (currentMenuItem == index)
    			{
    				currentMenuItem = -1;
    			}
    		}
    	}
    }
    
    /**
     * Deselect all menu items
     */
    private void deselectMenuItems()
    {
    	for (int i = 0; i < screens[currentScreenId].length; ++i)
    	{
    		deselectMenuItem(i);
    	}
    }

    /**
     * Update
     * 
     * @param timeDelta Time delta (ms)
     */
    public void update(int timeDelta)
	{
		processInput(timeDelta);
		processMessage(MSG_UPDATE, timeDelta);
	}

    /**
     * Process input
     * 
     * @param timeDelta Time delta (ms)
     */
    private void processInput(int timeDelta)
    {
        final GameCanvas gameCanvas = GameCanvas.getInstance();

        if (GameCanvas.isXperiaPlay)
        {
        	if (gameCanvas.isKeyDown(GameCanvas.KEY_UP | GameCanvas.KEY_2))
        	{
        		processMessage(MSG_ACTION_UP, PARAM_NONE);
        	}
        	else if (gameCanvas.isKeyDown(GameCanvas.KEY_DOWN | GameCanvas.KEY_8))
        	{
        		processMessage(MSG_ACTION_DOWN, PARAM_NONE);
        	}
        	
        	if (gameCanvas.isKeyDown(GameCanvas.KEY_LEFT | GameCanvas.KEY_4))
        	{
        		processMessage(MSG_ACTION_LEFT, PARAM_NONE);
        	}
        	else if (gameCanvas.isKeyDown(GameCanvas.KEY_RIGHT | GameCanvas.KEY_6))
        	{
        		processMessage(MSG_ACTION_RIGHT, PARAM_NONE);
        	}

        	if (gameCanvas.isKeyDown(GameCanvas.KEY_SOFTKEY_OK | GameCanvas.KEY_5))
        	{
        		processMessage(MSG_ACTION_OK, PARAM_NONE);
        	}
        }
        
        if (gameCanvas.isKeyDown(GameCanvas.KEY_SOFTKEY_LEFT))
        {
            processMessage(MSG_ACTION_OK, PARAM_NONE);
        }
        else if (gameCanvas.isKeyDown(GameCanvas.KEY_SOFTKEY_RIGHT))
        {
            processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
        }
        
        // Touch and cheats run after the key messages, so a key in the same frame has already
        // changed state before touch is read.
        processTouchInput();
        processCheats();
    }
    
    /**
     * Process touch input
     */
    private void processTouchInput()
	{
		GameCanvas gameCanvas = GameCanvas.getInstance();
		
        if (gameCanvas.isPointerDown())
        {
        	pressedMenuItem = -1;
        	deselectMenuItems();
        }

		if (GameCanvas.isPointerReleased())
        {
        	pressedMenuItem = -1;
        }
		
		// Menu items are checked before the softkey and arrow regions, and both can act in the
		// same frame if the touch point lies in two regions.
		processTouchInputForMenuItemsSelection();
		
        if (gameCanvas.isPointerDown())
        {
        	if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_LSK))
            {
        		// Plays a click through GameMenu before sending the confirm message.
        		GameMenu.clickSound(0);
        		processMessage(MSG_ACTION_OK, PARAM_NONE);
            }
        	else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_RSK))
            {
        		GameMenu.clickSound(2);
        		processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
            }
        	else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_UP))
            {
        		processMessage(MSG_ACTION_UP, PARAM_NONE);
        		// Sets timerInputRepeat to the 750 ms start delay after the first up step.
        		timerInputRepeat = TIMER_INPUT_REPEAT_WAIT_BEFORE_START;
            }
        	else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_DOWN))
            {
        		processMessage(MSG_ACTION_DOWN, PARAM_NONE);
        		timerInputRepeat = TIMER_INPUT_REPEAT_WAIT_BEFORE_START;
            }
        	else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_LEFT))
            {
        		processMessage(MSG_ACTION_LEFT, PARAM_NONE);
            }
        	else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_RIGHT))
            {
        		processMessage(MSG_ACTION_RIGHT, PARAM_NONE);
            }
        	else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_ICON_BACK))
        	{
        		GameMenu.clickSound(2);
        		processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
        	}
        	
        	if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_UP))
            {
        		if (timerInputRepeat <= 0)
        		{
        			processMessage(MSG_ACTION_UP, PARAM_NONE);
        			timerInputRepeat = TIMER_INPUT_REPEAT;
        		}
            }
        	else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_DOWN))
            {
        		if (timerInputRepeat <= 0)
        		{
        			processMessage(MSG_ACTION_DOWN, PARAM_NONE);
        			timerInputRepeat = TIMER_INPUT_REPEAT;
        		}
            }
        }
	}

    /**
     * Process touch input for menu items selection
     */
    private void processTouchInputForMenuItemsSelection()
    {
    	for (int i = SCREEN_ELEMENT_ID_MENU_ITEM_0; i <= SCREEN_ELEMENT_ID_MENU_ITEM_9; ++i)
    	{
    		if (GameCanvas.getInstance().isPointerInRegion(i) && GameCanvas.getInstance().isPointerDown())
    		{
    			GameCanvas.getInstance().notifyPlaySfx(157);
    			currentMenuItem = i;
    			pressedMenuItem = i;
    			processMessage(MSG_ACTION_OK, PARAM_NONE);
    			break;
    		}
    	}
    }
    
    /**
     * Process cheats input
     */
    private void processCheats()
    {
    	int key = 0;
    	
        if (GameCanvas.getInstance().isKeyDown(GameCanvas.KEY_UP | GameCanvas.KEY_2))
        {
        	key = GameCanvas.KEY_UP;
        }
    	else if (GameCanvas.getInstance().isKeyDown(GameCanvas.KEY_DOWN | GameCanvas.KEY_8))
    	{
    		key = GameCanvas.KEY_DOWN;
		}
    	else if (GameCanvas.getInstance().isKeyDown(GameCanvas.KEY_LEFT | GameCanvas.KEY_4))
    	{
    		key = GameCanvas.KEY_LEFT;
    	}
    	else if (GameCanvas.getInstance().isKeyDown(GameCanvas.KEY_RIGHT | GameCanvas.KEY_6))
    	{
    		key = GameCanvas.KEY_RIGHT;
    	}
    	
    	// Drag gestures map to the same cheat keys as the directions
    	if (GameCanvas.getInstance().gestureDragOccurred())
    	{
    		if (GameCanvas.getInstance().getGestureDragDirection() == GameCanvas.GESTURE_DRAG_DIR_UP)
    			key = GameCanvas.KEY_UP;
    		else if (GameCanvas.getInstance().getGestureDragDirection() == GameCanvas.GESTURE_DRAG_DIR_DOWN)
    			key = GameCanvas.KEY_DOWN;
    		else if (GameCanvas.getInstance().getGestureDragDirection() == GameCanvas.GESTURE_DRAG_DIR_LEFT)
    			key = GameCanvas.KEY_LEFT;
    		else if (GameCanvas.getInstance().getGestureDragDirection() == GameCanvas.GESTURE_DRAG_DIR_RIGHT)
    			key = GameCanvas.KEY_RIGHT;
    	}
        
        // Frames with no direction input return here, so idle frames never reset a sequence's
        // progress; only a wrong direction does.
        if (key == 0)
        {
            return;
        }
        
        processUnlockNextLevelCheat(key);
        processUnlockAllLevelsCheat(key);
        processFinishLevelCheat(key);
    }
    
    /**
     * Process unlock all levels cheat
     * 
     * @param currentKeyCode Current key code
     */
    private void processUnlockAllLevelsCheat(int currentKeyCode)
    {
    	int nextCheatKeyId = Utils.clamp(numCorrectCheatKeysForUnlockingAllLevels, 0, Config.cheatUnlockAllLevels.length - 1);
    	int nextCheatKey = Config.cheatUnlockAllLevels[nextCheatKeyId];
    	
    	if (currentKeyCode == nextCheatKey)
    		numCorrectCheatKeysForUnlockingAllLevels++;
    	else
    		numCorrectCheatKeysForUnlockingAllLevels = 0;
    	
    	if (numCorrectCheatKeysForUnlockingAllLevels == Config.cheatUnlockAllLevels.length)
    	{
    		Debug.log("CHEAT ENABLED", "All levels unlocked!");
    		GameCanvas.getInstance().notifyEnableAllLevels();
    		numCorrectCheatKeysForUnlockingAllLevels = 0;
    	}
    }
    
    /**
     * Process unlock next level cheat
     * 
     * @param currentKeyCode Current key code
     */
    private void processUnlockNextLevelCheat(int currentKeyCode)
    {
    	int nextCheatKeyId = Utils.clamp(numCorrectCheatKeysForUnlockingNextLevel, 0, Config.cheatUnlockNextLevel.length - 1);
    	int nextCheatKey = Config.cheatUnlockNextLevel[nextCheatKeyId];
    	
    	if (currentKeyCode == nextCheatKey)
    		numCorrectCheatKeysForUnlockingNextLevel++;
    	else
    		numCorrectCheatKeysForUnlockingNextLevel = 0;
    	
    	if (numCorrectCheatKeysForUnlockingNextLevel == Config.cheatUnlockNextLevel.length)
    	{
    		Debug.log("CHEAT ENABLED", "Next level unlocked!");
    		GameCanvas.getInstance().notifyEnableNextLevel();
    		numCorrectCheatKeysForUnlockingNextLevel = 0;
    	}
    }
    
    /**
     * Process finish current level cheat
     * 
     * @param currentKeyCode Current key code
     */
    private void processFinishLevelCheat(int currentKeyCode)
    {
    	int nextCheatKeyId = Utils.clamp(numCorrectCheatKeysForFinishingCurrentLevel, 0, Config.cheatFinishLevel.length - 1);
    	int nextCheatKey = Config.cheatFinishLevel[nextCheatKeyId];

    	if (currentKeyCode == nextCheatKey)
    		numCorrectCheatKeysForFinishingCurrentLevel++;
    	else
    		numCorrectCheatKeysForFinishingCurrentLevel = 0;
    	
    	if (numCorrectCheatKeysForFinishingCurrentLevel == Config.cheatFinishLevel.length)
    	{
    		Debug.log("CHEAT ENABLED", "Current level is finished!");
    		GameCanvas.getInstance().notifyFinishCurrentLevel();
    		numCorrectCheatKeysForFinishingCurrentLevel = 0;
    	}
    }
    
    /**
     * Repaint
     * 
     * @param g Graphics reference
     */
    public void paint(Graphics g)
    {
        switch (currentState)
        {
        case STATE_LEVEL_FINISHED_MESSAGE:
        	GameCanvas.getInstance().drawTextChunk(g, textChunkIdLevelFinishMessage,
												canvasWidth / 2, canvasHeight / 2,
												20);
            paintScreen(g, currentScreenId);
        	break;
        	
        default:
            paintScreen(g, currentScreenId);
        	break;
        }
    }

    /**
     * Paint screen
     * 
     * @param g Graphics reference
     * @param screenId Screen ID to paint
     */
    private void paintScreen(Graphics g, int screenId)
    {
        for (int i = 0; i < screens[screenId].length; i++)
        {
            ScreenElement sc = screens[screenId][i];
            if (sc == null)
            {
                continue;
            }
            if (sc.getType() == ScreenElement.TYPE_TEXT_LABEL)
            {
	            switch (sc.getTextSubtype())
	            {
	            // LSFK has no break and falls through, so both softkey subtypes draw the same
	            // softkey sprite centered on the element.
	            case ScreenElement.TEXT_LABEL_SUBTYPE_LSFK:
	            	// same painting as subtype 1
	
	            case ScreenElement.TEXT_LABEL_SUBTYPE_RSFK:
	            	if (spriteSfks != null)
	            	{
	            		spriteSfks.setPosition(sc.getCenterX() - menuSfkWidth / 2, sc.getCenterY() - menuSfkHeight / 2);
	            		spriteSfks.getPlayer().setAnimation(0);
	            		spriteSfks.paint(g);
	            	}
	                break;
	
	            case ScreenElement.TEXT_LABEL_SUBTYPE_MENUITEM:
	            	if (spriteButtons != null)
	            	{
	            		// The button is centered horizontally on the label and placed at the
	            		// label's top plus a per-resolution offset; frame 1 marks the slot
	            		// currently held down by touch.
	            		spriteButtons.setPosition(sc.getCenterX() - menuLabelWidth / 2, sc.getPositionY() + GameMenu.BUTTONS_OFFSET_Y[ResourceManager.currentResolution]);
	            		spriteButtons.getPlayer().setAnimation(i == pressedMenuItem ? 1 : 0);
	            		spriteButtons.paint(g);
	            	}
	                break;
	            }
            }
            sc.paint(g);
            
            // Only slots 8 to 17 count as menu items for the selection highlight.
            boolean isMenuItem = (i >= SCREEN_ELEMENT_ID_MENU_ITEM_0 && i <= SCREEN_ELEMENT_ID_MENU_ITEM_9);
            if (GameCanvas.isXperiaPlay && isMenuItem && sc.isSelected())
            {
            	spriteButtonsSelection.setPosition(sc.getCenterX() - spriteButtonsSelection.getWidth() / 2, sc.getCenterY() - spriteButtonsSelection.getHeight() / 2);
            	spriteButtonsSelection.paint(g);
            }
        }
    }

    /**
     * Only the hidden state (slide-in) and settings (direct switch) react to this message; every
     * other state ignores it.
     */
    public void notifyEnterIngameMenu()
    {
        processMessage(MSG_SHOW_INGAME_MENU, PARAM_NONE);
    }
    
    public String getText(int textId)
    {
    	return GameCanvas.getInstance().getText(textId);
    }
    
    /**
     * Get current audio settings string
     * 
     * @return Current audio settings string
     */
    private String getCurrentAudioSettingsString()
    {
		return GameCanvas.getInstance().isAudioOff() ? GameCanvas.getInstance().getText(35) :
													(GameCanvas.getInstance().isMusicEnabled() ? GameCanvas.getInstance().getText(33) : GameCanvas.getInstance().getText(34));
    }

    /**
     * Show level finish message
     * 
     * @param textChunkId Text chunk ID
     */
    public void notifyShowLevelFinishMessage(int textChunkId)
    {
    	GameMenu.gameWonByPlayer = true;
    	this.textChunkIdLevelFinishMessage = textChunkId;
    	processMessage(MSG_SHOW_LEVEL_FINISH_MESSAGE, PARAM_NONE);
    }
    
    public void notifyLanguageChanged()
    {
    	processMessage(MSG_LANGUAGE_CHANGED, PARAM_NONE);
    }
   
    /**
     * Update touch regions
     */
    private void updateTouchRegions()
    {
        GameCanvas.getInstance().clearAllTouchRegions();
        for (int i = 0; i < NUM_SCREEN_ELEMENTS; ++i)
        {
        	if (screens[currentScreenId][i] != null)
        	{
        		GameCanvas.getInstance().setTouchRegion(i, screens[currentScreenId][i].getRectInScreenSpace());
        	}
        }

        switch (currentState)
        {
        case STATE_HIDE_SCREEN_ANIMATION:
        case STATE_SHOW_SCREEN_ANIMATION:
        	break;
        }
    }
    
    /**
     * Initialize screens
     */
    private void initializeScreens()
    {
    	initializeNewMenuSprites();
        initializeIngameScreen();
        initializeHelpScreen();
        initializeHighscoresScreen();
        initializeStatisticsScreen();
        initializeQuestionScreen();
        initializeIngameSettingsScreen();
        initializeLevelFinishMessageScreen();
        initializeAnimator();
    }
    
    /**
     * Initialize animator
     */
    private void initializeAnimator()
    {
    	animatorCurrentTime = 0;
    	animatorPlaybackType = ANIMATOR_PLAYBACK_FORWARD;

        // Check all possible screens
    	for (int screenId = 0; screenId < NUM_SCREENS; ++screenId)
    	{
    		// Not used, skipping
    		if (screens[screenId] == null)
    		{
    			continue;
    		}
    		
    		ScreenElement[] currentScreen = screens[screenId];
    		
    		// Iterate through all possible elements
        	for (int elementId = 1; elementId < NUM_SCREEN_ELEMENTS; ++elementId)
        	{
        		// Element not used, skip
        		if (currentScreen[elementId] == null)
        		{
        			continue;
        		}

        		// Obtain the screen element reference
        		ScreenElement element = currentScreen[elementId];
        		
        		// Set the current position as target position
        		animatorEndPositionX[screenId][elementId] = element.getPositionX();
        		animatorEndPositionY[screenId][elementId] = element.getPositionY();
        		
        		switch (elementId)
        		{
        		case SCREEN_ELEMENT_ID_LSK:
        		case SCREEN_ELEMENT_ID_LEFT:
        		case SCREEN_ELEMENT_ID_MENU_ITEM_0:
        		case SCREEN_ELEMENT_ID_MENU_ITEM_2:
        		case SCREEN_ELEMENT_ID_MENU_ITEM_4:
        		case SCREEN_ELEMENT_ID_MENU_ITEM_6:
        		case SCREEN_ELEMENT_ID_MENU_ITEM_8:
        		case SCREEN_ELEMENT_ID_CUSTOM_0:
        		case SCREEN_ELEMENT_ID_CUSTOM_1:
            		animatorStartPositionX[screenId][elementId] = -element.getWidth();
            		animatorStartPositionY[screenId][elementId] = animatorEndPositionY[screenId][elementId];
            		break;
            		
        		case SCREEN_ELEMENT_ID_RSK:
        		case SCREEN_ELEMENT_ID_RIGHT:
        		case SCREEN_ELEMENT_ID_MENU_ITEM_1:
        		case SCREEN_ELEMENT_ID_MENU_ITEM_3:
        		case SCREEN_ELEMENT_ID_MENU_ITEM_5:
        		case SCREEN_ELEMENT_ID_MENU_ITEM_7:
        		case SCREEN_ELEMENT_ID_MENU_ITEM_9:
        		case SCREEN_ELEMENT_ID_CUSTOM_3:
        		case SCREEN_ELEMENT_ID_CUSTOM_4:
            		animatorStartPositionX[screenId][elementId] = canvasWidth + element.getWidth();
            		animatorStartPositionY[screenId][elementId] = animatorEndPositionY[screenId][elementId];
            		break;
            		
        		case SCREEN_ELEMENT_ID_UP:
        		case SCREEN_ELEMENT_ID_TEXT_0:
        		case SCREEN_ELEMENT_ID_TEXT_1:
        		case SCREEN_ELEMENT_ID_TEXT_2:
        		case SCREEN_ELEMENT_ID_CUSTOM_2:
            		animatorStartPositionX[screenId][elementId] = animatorEndPositionX[screenId][elementId];
            		animatorStartPositionY[screenId][elementId] = -element.getHeight();
            		break;
            		
        		case SCREEN_ELEMENT_ID_DOWN:
        		case SCREEN_ELEMENT_ID_POPUP:
            		animatorStartPositionX[screenId][elementId] = animatorEndPositionX[screenId][elementId];
            		animatorStartPositionY[screenId][elementId] = canvasHeight + element.getHeight();
            		break;
            		
        		case SCREEN_ELEMENT_ID_ICON_BACK:
            		animatorStartPositionX[screenId][elementId] = canvasWidth;
            		animatorStartPositionY[screenId][elementId] = animatorEndPositionY[screenId][elementId];
            		break;
        		}
        	}
    	}
    }
    
    /**
     * Initialize in game screen
     */
    private void initializeIngameScreen()
    {
        addSoftkeys(SCREEN_ID_INGAME, 160, 11, 6);
        screens[SCREEN_ID_INGAME][SCREEN_ELEMENT_ID_ICON_BACK] = spriteIconBack;

        addMenuItem(SCREEN_ID_INGAME, MENU_ITEM_ID_HELP);
        addMenuItem(SCREEN_ID_INGAME, MENU_ITEM_ID_SETTINGS);
        addMenuItem(SCREEN_ID_INGAME, MENU_ITEM_ID_EXIT);

        int itemHeight = spriteButtons.getHeight();
        int itemsHeight = (4 * itemHeight) + MENU_ITEMS_MARGIN[ResourceManager.currentResolution];
        int startingHeight = (canvasHeight - itemsHeight) / 4 + itemHeight/2;
        updateMenuItemsPosition(IngameMenu.SCREEN_ID_INGAME, startingHeight);
    }
    
    /**
     * Initialize audio settings screen
     */
    private void initializeIngameSettingsScreen()
    {
        addSoftkeys(SCREEN_ID_SETTINGS, 160, 11, 8);
        screens[SCREEN_ID_SETTINGS][SCREEN_ELEMENT_ID_ICON_BACK] = spriteIconBack;
        addMenuItem(SCREEN_ID_SETTINGS, MENU_ITEM_ID_AUDIO, getCurrentAudioSettingsString());
        updateMenuItemsPosition(SCREEN_ID_SETTINGS, 0);
    }
    
    /**
     * Initialize help screen
     */
    private void initializeHelpScreen()
    {
        addSoftkeys(SCREEN_ID_HELP, 160, -1, 8);
        screens[SCREEN_ID_HELP][SCREEN_ELEMENT_ID_ICON_BACK] = spriteIconBack;
        
        int width = GameMenu.HELP_ABOUT_WIDTH[ResourceManager.currentResolution];
        int height = GameMenu.HELP_ABOUT_HEIGHT[ResourceManager.currentResolution];
        
        int startingHeight = canvasHeight / 2 - height / 2;
        
        String text = GameCanvas.getInstance().getText(20) + GameCanvas.getInstance().getText(18);
        if (GameCanvas.isXperiaPlay)
        {
        	text = GameCanvas.getInstance().getText(51) + GameCanvas.getInstance().getText(50);
        }
        
        screens[SCREEN_ID_HELP][SCREEN_ELEMENT_ID_POPUP] = ScreenElement.createPopupWindowScreenElement(text,
        															canvasWidth / 2 - width / 2 + GameMenu.HELP_OFFSET_X[ResourceManager.currentResolution],
        															startingHeight, width, height);
    }
    
    /**
     * Initialize highscores screen
     */
    private void initializeHighscoresScreen()
    {
    }
    
    /**
     * Initialize statistics screen
     */
    private void initializeStatisticsScreen()
    {
    }
    
    /**
     * Initialize question screen
     */
    private void initializeQuestionScreen()
    {
        addSoftkeys(SCREEN_ID_QUESTION, 160, 9, 10);
        screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_TEXT_0] = ScreenElement.createTextScreenElement(new String[] { "" }, menuFontNormal, canvasWidth / 2, canvasHeight / 2, 36);
        addMenuItem(SCREEN_ID_QUESTION, MENU_ITEM_ID_YES);
        addMenuItem(SCREEN_ID_QUESTION, MENU_ITEM_ID_NO);
        
        int x = canvasWidth / 2;

		x -= screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_0].getWidth() / 2;
		screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_0].setPosition(x, canvasHeight / 2 + GameMenu.SETTINGS_DRAW_OFFSET_Y_QUESTION[ResourceManager.currentResolution]);
		
		x = canvasWidth / 2;

		x += screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_0].getWidth() / 2;
		screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_1].setPosition(x, canvasHeight / 2 + GameMenu.SETTINGS_DRAW_OFFSET_Y_QUESTION[ResourceManager.currentResolution]);
    }
    
    /**
     * The OK item keeps the x set by addMenuItem, and only its y moves to a per-resolution offset
     * from the canvas center.
     */
    private void initializeLevelFinishMessageScreen()
    {
        addSoftkeys(SCREEN_ID_LEVEL_FINISH_MESSAGE, 160, 11, -1);
        addMenuItem(SCREEN_ID_LEVEL_FINISH_MESSAGE, MENU_ITEM_ID_OK);
        
        int y = canvasHeight / 2;
        y += GameMenu.SETTINGS_DRAW_OFFSET_Y_LEVEL_FINISHED[ResourceManager.currentResolution];
		
        screens[SCREEN_ID_LEVEL_FINISH_MESSAGE][SCREEN_ELEMENT_ID_MENU_ITEM_0].setPositionY(y);
    }
    
    private void addSoftkeys(int screenId, int lskTextChunkId, int lskTextId, int rskTextId)
    {
    }
    
    /**
     * Add menu item
     * 
     * @param screenId Screen ID
     * @param menuItemId Menu item ID
     */
    private void addMenuItem(int screenId, int menuItemId)
    {
    	String menuItemText = GameCanvas.getInstance().getText(menuItemsToTextMapping[menuItemId]);
    	
    	for (int i = SCREEN_ELEMENT_ID_MENU_ITEM_0; i <= SCREEN_ELEMENT_ID_MENU_ITEM_9; ++i)
    	{
    		if (screens[screenId][i] != null)
    		{
    			continue;
    		}

    		int x = canvasWidth / 2;
			screens[screenId][i] = ScreenElement.createTextLabelScreenElement(menuItemText, menuFontNormal, x, 0, 36, ScreenElement.TEXT_LABEL_SUBTYPE_MENUITEM);
			screens[screenId][i].setId(menuItemId);
			screens[screenId][i].setNewDimension(spriteButtons.getWidth(), spriteButtons.getHeight(), GameMenu.BUTTONS_OFFSET_Y[ResourceManager.currentResolution]);
			break;
    	}
    }
    
    /**
     * Add menu item
     * 
     * @param screenId Screen ID
     * @param menuItemId Menu item ID
     * @param menuItemText Menu item settings text
     */
    private void addMenuItem(int screenId, int menuItemId, String menuItemText)
    {
    	for (int i = SCREEN_ELEMENT_ID_MENU_ITEM_0; i <= SCREEN_ELEMENT_ID_MENU_ITEM_9; ++i)
    	{
    		if (screens[screenId][i] != null)
    		{
    			continue;
    		}

    		int x = canvasWidth / 2;
			screens[screenId][i] = ScreenElement.createTextLabelScreenElement(menuItemText, menuFontNormal, x, 0, 36, ScreenElement.TEXT_LABEL_SUBTYPE_MENUITEM);
			screens[screenId][i].setId(menuItemId);
			screens[screenId][i].setNewDimension(spriteButtons.getWidth(), spriteButtons.getHeight(), GameMenu.BUTTONS_OFFSET_Y[ResourceManager.currentResolution]);
			break;
    	}
    }
    
    /**
     * Update menu items Y position
     * 
     * @param screenId Screen ID
     * @param positionOffsetY Position offset Y
     */
    private void updateMenuItemsPosition(int screenId, int positionOffsetY)
    {
		int numMenuItems = 0;
		for (int i = SCREEN_ELEMENT_ID_MENU_ITEM_0; i <= SCREEN_ELEMENT_ID_MENU_ITEM_9; ++i)
		{
			numMenuItems++;
			if (screens[screenId][i] == null)
			{
				break;
			}
		}
		
		int menuItemHeight = spriteButtons.getHeight();
		int TOTAL_MENU_ITEMS_MARGIN = 8;
		int totalHeight = (numMenuItems * menuItemHeight) + ((numMenuItems - 1) * TOTAL_MENU_ITEMS_MARGIN);
		int paintY = (canvasHeight - totalHeight) / 2 + positionOffsetY;

		for (int i = SCREEN_ELEMENT_ID_MENU_ITEM_0; i <= SCREEN_ELEMENT_ID_MENU_ITEM_9; ++i)
		{
			if (screens[screenId][i] == null)
	    	{
				break;
	    	}
			
			screens[screenId][i].setPositionY(paintY);
			
			paintY += menuItemHeight + TOTAL_MENU_ITEMS_MARGIN;
			paintY += MENU_ITEMS_MARGIN[ResourceManager.currentResolution];
		}
    }
    
    /**
     * Set current screen ID
     * 
     * @param currentScreenId Current screen ID
     */
    private void setCurrentScreenId(int currentScreenId)
    {
    	this.currentScreenId = currentScreenId;

		numCurrentMenuItems = 0;
		for (int i = SCREEN_ELEMENT_ID_MENU_ITEM_0; i <= SCREEN_ELEMENT_ID_MENU_ITEM_9; ++i)
		{
			if (screens[currentScreenId][i] == null)
	    	{
				break;
	    	}
			
			numCurrentMenuItems++;
		}
    }
    
    /**
     * Get current menu item ID
     * 
     * @return Current menu item ID
     */
    private int getCurrentMenuItemId()
    {
    	return (currentMenuItem < 0 ? -1 : (screens[currentScreenId][currentMenuItem] == null ? -1 : screens[currentScreenId][currentMenuItem].getId()));
    }

	/**
	 * Initialize animator
	 * 
	 * @param screenId Screen ID to animate
	 */
	private void animatorInitialize(int screenId)
	{
		animatorCurrentTime = 0;
		
		for (int elementId = 1; elementId < NUM_SCREEN_ELEMENTS; ++elementId)
		{
			ScreenElement e = screens[screenId][elementId];
			if (e == null)
			{
				continue;
			}
			
			switch (animatorPlaybackType)
			{
			case ANIMATOR_PLAYBACK_FORWARD:
				e.setPositionX(animatorStartPositionX[screenId][elementId]);
				e.setPositionY(animatorStartPositionY[screenId][elementId]);
				break;
				
			case ANIMATOR_PLAYBACK_BACKWARD:
				e.setPositionX(animatorEndPositionX[screenId][elementId]);
				e.setPositionY(animatorEndPositionY[screenId][elementId]);
				break;
			}
		}
	}
	
	/**
	 * Finalize animator
	 * 
	 * @param screenId Screen ID to animate
	 */
	private void animatorFinalize(int screenId)
	{
		for (int elementId = 1; elementId < NUM_SCREEN_ELEMENTS; ++elementId)
		{
			ScreenElement e = screens[screenId][elementId];
			if (e == null)
			{
				continue;
			}
			
			switch (animatorPlaybackType)
			{
			case ANIMATOR_PLAYBACK_FORWARD:
				e.setPositionX(animatorEndPositionX[screenId][elementId]);
				e.setPositionY(animatorEndPositionY[screenId][elementId]);
				break;
				
			case ANIMATOR_PLAYBACK_BACKWARD:
				e.setPositionX(animatorStartPositionX[screenId][elementId]);
				e.setPositionY(animatorStartPositionY[screenId][elementId]);
				break;
			}
		}
	}

	/**
	 * Update animator
	 * 
	 * @param screenId Screen ID to animate
	 * @param timeDeltaMs Time delta (ms)
	 */
	private void animatorUpdate(int screenId, int timeDeltaMs)
	{
		animatorCurrentTime += timeDeltaMs;
		if (isAnimatorFinished())
		{
			return;
		}

		for (int elementId = 1; elementId < NUM_SCREEN_ELEMENTS; ++elementId)
		{
			ScreenElement e = screens[screenId][elementId];
			if (e == null)
			{
				continue;
			}
			
			int positionX = 0;
			int positionY = 0;
			
			int originX = animatorStartPositionX[screenId][elementId];
			int targetX = animatorEndPositionX[screenId][elementId];
			int differentialX = targetX - originX;
			
			if (animatorPlaybackType == ANIMATOR_PLAYBACK_BACKWARD)
			{
				originX = animatorEndPositionX[screenId][elementId];
				differentialX = animatorStartPositionX[screenId][elementId] - originX;
			}
			
			// delta = (timeMs) / maxTimeMs
			positionX = originX + (animatorCurrentTime * differentialX) / ANIMATOR_WIPE_TIME_MS;

			// The same variables are reused for the vertical axis; from here on they hold y
			// values.
			originX = animatorStartPositionY[screenId][elementId];
			targetX = animatorEndPositionY[screenId][elementId];
			differentialX = targetX - originX;

			if (animatorPlaybackType == ANIMATOR_PLAYBACK_BACKWARD)
			{
				originX = animatorEndPositionY[screenId][elementId];
				differentialX = animatorStartPositionY[screenId][elementId] - originX;
			}

			// delta = (timeMs) / maxTimeMs
			positionY = originX + (animatorCurrentTime * differentialX) / ANIMATOR_WIPE_TIME_MS;
			
			e.setPositionX(positionX);
			e.setPositionY(positionY);
		}
	}
	
	/**
	 * Animate - hide the current screen, then show the given one
	 * 
	 * @param screenId Screen ID to animate
	 * @param newScreenState State to go to
	 */
	private void animatorSwitchToScreen(int screenId, int newScreenState)
	{
		animatorCurrentScreenId = currentScreenId;
		animatorNextScreenId = screenId;
		animatorNextState = newScreenState;
		switchState(STATE_HIDE_SCREEN_ANIMATION);
	}

	/**
	 * Makes the target screen current at once, because there is no old screen to slide out, and
	 * goes straight to the slide-in.
	 */
	private void animatorShowScreen(int screenId, int newScreenState)
	{
		setCurrentScreenId(screenId);
		animatorNextScreenId = screenId;
		animatorCurrentScreenId = screenId;
		animatorNextState = newScreenState;
		switchState(STATE_SHOW_SCREEN_ANIMATION);
	}
	
	/**
	 * Is screen state wipe finished
	 * 
	 * @return If screen state wipe is finished
	 */
	private boolean isAnimatorFinished()
	{
		return animatorCurrentTime >= ANIMATOR_WIPE_TIME_MS;
	}
	
	/**
	 * Rebuild screens
	 */
	private void rebuildScreens()
	{
		for (int i = 0; i < screens.length; ++i)
		{
			for (int j = 0; j < screens[i].length; ++j)
			{
				screens[i][j] = null;
			}
		}
		
		initializeScreens();
		updateTouchRegions();
	}
	
	/**
	 * Set new dimension
	 * 
	 * @param width New dimension : width
	 * @param height New dimenssion : height
	 */
	public void setNewDimension(int width, int height)
	{
		canvasWidth = width;
		canvasHeight = height;
		
		rebuildScreens();
	}
	
	/**
	 * Loads the button, button selection, softkey and back icon graphics by resource ID and caches
	 * the sizes that paintScreen uses for centering. The back icon is placed in the bottom-right
	 * corner, inset by a per-resolution margin. Example: canvasWidth 320, icon width 40 and margin
	 * 8 give x = 272.
	 */
	private void initializeNewMenuSprites()
	{
		MSpriteData spriteData = ResourceManager.getInstance().getSprite(174);
		spriteButtons = ScreenElement.createSpriteScreenElement(spriteData, 0, 0, 0);
		
		spriteButtonsSelection = ScreenElement.createImageScreenElement(212, 0, 0, 0);
		
		spriteData = ResourceManager.getInstance().getSprite(175);
		spriteSfks = ScreenElement.createSpriteScreenElement(spriteData, 0, 0, 0);

		menuSfkWidth = spriteSfks.getWidth();
		menuSfkHeight = spriteSfks.getHeight();
		
		menuLabelWidth = spriteButtons.getWidth();
		menuLabelHeight = spriteButtons.getHeight();
		
		int margin = GameMenu.ICONS_MARGIN[ResourceManager.currentResolution];
		int y = 0;
		int x = 0;
		
		// Back icon
		spriteData = ResourceManager.getInstance().getSprite(191);
		spriteIconBack = ScreenElement.createSpriteScreenElement(spriteData, 3, 0, 0);

		int width = spriteIconBack.getWidth();
		int height = spriteIconBack.getHeight();
		x = canvasWidth - width - margin;
		y = canvasHeight - height - margin;
		spriteIconBack.setPosition(x, y);
	}
	
	/**
	 * Runs on each help MSG_UPDATE. While isPointerReleased reports false, the popup follows the
	 * finger and auto-scroll is held off. After a drag gesture it jumps its target by one screen.
	 * Once popupTimer drops below 0, it eases toward desiredOffsetY, or scrolls by itself one
	 * pixel per update when already there.
	 */
	private void updatePopup(int screenId)
	{
		// The timer drops by a fixed 50 per call, not by the real frame time.
		popupTimer -= 50;
		
		int offsetY = screens[screenId][SCREEN_ELEMENT_ID_POPUP].getOffsetY();
		
		int top = screens[screenId][SCREEN_ELEMENT_ID_POPUP].getHeight();
		int bottom = screens[screenId][SCREEN_ELEMENT_ID_POPUP].getPopupComponentHeight();
		
		if (!GameCanvas.isPointerReleased())
		{
			popupTimer = 1000;
			if (GameCanvas.getInstance().isPointerDown())
			{
				popupY = GameCanvas.getInstance().getPointerY();
				remOffsetY = offsetY;
			}
			else
			{
				// The offset follows the finger from where the touch began. Example: pressed at y
				// 300 with offset -100, a finger now at 250 gives -100 - (300 - 250) = -150. The
				// drag is clamped to [-bottom, top], a wider range than the keys allow.
				offsetY = remOffsetY - (popupY - GameCanvas.getRealY());
				desiredOffsetY = offsetY;
				offsetY = Utils.clamp(desiredOffsetY, -bottom, top);	
			}
		}
		else if (GameCanvas.getInstance().gestureDragOccurred())
		{
			// Sets the timer below zero so the easing branch starts on the next update.
			popupTimer = -1;
			
			switch (GameCanvas.getInstance().getGestureDragDirection())
	    	{
	    	case GameCanvas.GESTURE_DRAG_DIR_UP:
	    		desiredOffsetY = offsetY - canvasHeight;
	    		desiredOffsetY = Math.max(desiredOffsetY, -bottom);
	    		break;
	    		
	    	case GameCanvas.GESTURE_DRAG_DIR_DOWN:
	    		desiredOffsetY = canvasHeight + offsetY;
	    		desiredOffsetY = Math.min(desiredOffsetY, top);
	    		break;
	    	}
		}
		else if (popupTimer < 0)
		{
			// Already at the target, the text scrolls on by itself one pixel per update and wraps
			// back to top after passing -bottom, and the target follows so it keeps scrolling.
			if (desiredOffsetY == offsetY)
			{
				offsetY--;
				if (offsetY < -bottom)
				{
					offsetY = top;
				}
				desiredOffsetY = offsetY;
			}
			else
			{
				// Each step covers 5% of the remaining distance, but at least 1 pixel, and stops
				// exactly on the target if it would pass it. Example: offset 0 and target -400
				// give a step of 20 to -20, then a step of 19.
				int d = Math.abs(desiredOffsetY - offsetY);
				if (desiredOffsetY > offsetY)
				{
					offsetY = (int) (offsetY + Math.max(1.0f, (d * 0.05f)));
					if (desiredOffsetY < offsetY)
					{
						offsetY = desiredOffsetY;
					}
				}
				
				if (desiredOffsetY < offsetY)
				{
					offsetY = (int) (offsetY - Math.max(1.0f, (d * 0.05f)));
					if (desiredOffsetY > offsetY)
					{
						offsetY = desiredOffsetY;
					}
				}
			}
		}
		
		// The offset is written back on every call, including the drag branch, where it is clamped
		// before being stored.
		screens[screenId][SCREEN_ELEMENT_ID_POPUP].setOffsetY(offsetY);
	}
}
