/*
 * Runs the game's menus as a message-driven state machine built on a grid of ScreenElement slots:
 * screens[screenId][slot] holds what each screen shows, and SCREEN_ID_* and SCREEN_ELEMENT_ID_*
 * index it. processMessage hands an MSG_* code to processState for currentState. When a handler
 * calls switchState, the old state gets MSG_EXIT and the new one gets MSG_ENTER, and this repeats
 * until no further switch is pending. Each frame, update ticks the animated background items,
 * turns keys, taps and drags into action messages, then sends MSG_UPDATE; paint draws the gradient
 * and background items and then the current screen. Moving between screens slides elements out
 * through STATE_HIDE_SCREEN_ANIMATION and in through STATE_SHOW_SCREEN_ANIMATION, using start and
 * end positions captured by initializeAnimator. initialize builds the screens once the menu
 * resources have loaded, and rebuildScreens builds them again after a language or canvas size
 * change.
 */
package com.talvatra.puzzle;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;

import java.io.InputStreamReader;

/**
 * One instance holds the menu state. canvasWidth, canvasHeight, currentLevelPack and
 * gameWonByPlayer are static, so every instance and any outside code that touches them share the
 * same values.
 */
public class GameMenu {

    /**
     * One Gradient per level pack, built by initializeGradients from the three GRADIENT_* tables.
     * paintNewMenuElements picks entry currentLevelPack, or entry 0 while resources are loading,
     * so the array needs at least five entries.
     */
    private Gradient    gradients[];
    
     /**
      * Animation indices within the round-icon sprite that initializeNewMenuSprites loads. Each
      * index picks which icon a ScreenElement shows, so several elements can share one sprite data
      * object.
      */
     public static final int ICON_ANIMATION_ID_INFO = 0;
     public static final int ICON_ANIMATION_ID_SETTINGS = 1;
     public static final int ICON_ANIMATION_ID_MORE_GAMES = 2;
     public static final int ICON_ANIMATION_ID_BACK = 3;
     public static final int ICON_ANIMATION_ID_RESTART = 4;
    
    /**
     * Animation numbers set on a level icon's player by updateLevelIcons. Values 0 to 3 come
     * straight from GameCanvas.getBlocksNo for an unlocked level. LEVEL_ICON_LOCKED is used for a
     * level not yet reached, and that also gives the icon id -1 so keyboard navigation skips it.
     */
    public static final int     LEVEL_ICON_NO_STARS = 0;
    public static final int     LEVEL_ICON_ONE_STAR = 1;
    public static final int     LEVEL_ICON_TWO_STARS = 2;
    public static final int     LEVEL_ICON_THREE_STARS = 3;
    public static final int     LEVEL_ICON_LOCKED = 4;

    /**
     * loadGmgConfig builds the config path as GMG_HOME[resolution] + GMG_CONFIG_NAME + "_" +
     * language short name + GMG_CONFIG_EXTENSION. For example, resolution 1 and short name "en"
     * give "/assets/big/adverts/gmg/GMG_App_description_en.txt", read as UTF-8 from the class
     * path.
     */
    private static final String GMG_CONFIG_NAME = "GMG_App_description";
    private static final String GMG_CONFIG_EXTENSION = ".txt";
    /**
     * parseGmgConfigLine records the current item index as gmgOperatorItemIndex whenever a line
     * contains this text anywhere, in the key or in the value.
     */
    private static final String GMG_OPERATOR_ITEM_PATTERN = "Operator";
    /**
     * Keys accepted before the separator. The App and Operator variants of each key fill the same
     * array, so both kinds of item are stored alike.
     */
    private static final String GMG_PARAM_APP_IMAGE = "AppImage";
    private static final String GMG_PARAM_APP_URL = "AppUrl";
    private static final String GMG_PARAM_APP_TEXT = "AppText";
    private static final String GMG_PARAM_OPERATOR_URL = "OperatorUrl";
    private static final String GMG_PARAM_OPERATOR_IMAGE = "OperatorImage";
    private static final String GMG_PARAM_OPERATOR_TEXT = "OperatorText";
    /**
     * Base folder for each resolution, indexed by ResourceManager.currentResolution. It prefixes
     * the config file name and also every item image name read from that file.
     */
    private static final String GMG_HOME[] =
    {
        "/assets/adverts/gmg/",
        "/assets/big/adverts/gmg/",
        "/assets/adverts/gmg/",
        "/assets/adverts/gmg/"
    };
    /**
     * Lines per item: the outer loop in loadGmgConfig parses the first non-empty line, then reads
     * and parses GMG_NUM_PARAMETERS - 1 more before counting the item.
     */
    private static final int GMG_NUM_PARAMETERS = 3;
    /**
     * Only the first '=' splits key from value, so a value such as a URL may contain further '='
     * characters.
     */
    private static final char GMG_SEPARATOR = '=';
    /**
     * Capacity of every gmg array that loadGmgConfig allocates. A config with more items than this
     * runs past the arrays, and the exception is caught in loadGmgConfig.
     */
    private static final int MAX_ITEMS = 10;

    /**
     * Parallel arrays indexed by item number, filled by parseGmgConfigLine using gmgNumItems as
     * the slot for the item being read.
     */
    private String          gmgImageNames[];
    private String          gmgTexts[];
    private String          gmgUrls[];
    /**
     * Images loaded from GMG_HOME plus each name. cleanGMG nulls the entries when the main menu is
     * entered.
     */
    private Image           gmgImage[];
    /**
     * Selected item, 0 to gmgNumItems - 1. The select helpers wrap it around, while drag gestures
     * stop at either end.
     */
    private int             gmgCurrentItem;
    private int             gmgNumItems;
    /**
     * Width of the widest item image seen so far. It serves as the uniform slot width for layout,
     * painting and tap hit boxes.
     */
    private int             gmgMaxWidth;
    /**
     * Current left x of each item. updateGmg moves each value 40 px per update toward its target
     * slot.
     */
    private int             gmgX[];
    /**
     * -1 until a config line contains GMG_OPERATOR_ITEM_PATTERN.
     */
    private int             gmgOperatorItemIndex;
    /**
     * Text chunk id obtained from GameCanvas.createTextChunk. STATE_GMG_DISPLAYING_URL destroys
     * the old chunk before it creates a new one, and -1 marks that none exists.
     */
    private int             gmgUrlTextChunkId;

    /**
     * Static canvas size. The constructor and setNewDimension set it, and nearly every layout
     * calculation reads it.
     */
    private static int      canvasWidth;
    private static int      canvasHeight;

    /**
     * Indices into newMenuItems and first index into NEW_MENU_OFFSETS. Their order must match the
     * order of the table rows: four clouds, stones, platform, lights.
     */
    public static final int MENU_CLOUD_1 = 0;
    public static final int MENU_CLOUD_2 = 1;
    public static final int MENU_CLOUD_3 = 2;
    public static final int MENU_CLOUD_4 = 3;
    private static final int MENU_STONES = 4;
    private static final int MENU_PLATFORM = 5;
    private static final int MENU_LIGHTS = 6;

    // cloud image ids for each level pack
    public static final int[][]    CLOUDS_IDS = new int[][]
    {
        {
            162, 163, 164, 165
        },
        {
            162, 163, 164, 165
        },
        {
            162, 163, 164, 165
        },
        {
            180, 181, 182, 183
        },
        {
            184, 185, 186, 187
        }
    };
    
    /**
     * Slots per screen, one more than the highest element id (SCREEN_ELEMENT_ID_LOCKPAD, 71).
     * Every row of screens and of the animator arrays has this length.
     */
    public static final int NUM_SCREEN_ELEMENTS= 72;
    public static final int  NUM_OF_NEW_MENU_SCREEN_ELEMENTS= 7;

    /**
     * Slot indices within a screen row. updateTouchRegions registers each slot's rectangle under
     * the same number, so isPointerInRegion(SCREEN_ELEMENT_ID_X) tests whatever element sits in
     * slot X of the current screen. The slot number also sets paint order and animation side.
     */
    public static final int SCREEN_ELEMENT_ID_BACKGROUND = 0;
    public static final int SCREEN_ELEMENT_ID_CLOUD_1 = 1;
    public static final int SCREEN_ELEMENT_ID_CLOUD_2 = 2;
    public static final int SCREEN_ELEMENT_ID_CLOUD_3 = 3;
    public static final int SCREEN_ELEMENT_ID_CLOUD_4 = 4;
    public static final int SCREEN_ELEMENT_ID_STONES = 5;
    public static final int SCREEN_ELEMENT_ID_PLATFORM = 6;
    public static final int SCREEN_ELEMENT_ID_LIGHT = 7;
    public static final int SCREEN_ELEMENT_ID_BACKGROUND_TITLE = 8;
    public static final int SCREEN_ELEMENT_ID_LSK = 9;
    public static final int SCREEN_ELEMENT_ID_RSK = 10;
    public static final int SCREEN_ELEMENT_ID_UP = 11;
    public static final int SCREEN_ELEMENT_ID_DOWN = 12;
    public static final int SCREEN_ELEMENT_ID_LEFT = 13;
    public static final int SCREEN_ELEMENT_ID_RIGHT = 14;
    /**
     * Ten button slots, 15 to 24. addMenuItem fills them in order, and selectMenuItem swaps their
     * fonts when the selection changes.
     */
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_0 = 15;
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_1 = 16;
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_2 = 17;
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_3 = 18;
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_4 = 19;
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_5 = 20;
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_6 = 21;
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_7 = 22;
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_8 = 23;
    public static final int SCREEN_ELEMENT_ID_MENU_ITEM_9 = 24;
    /**
     * Text slots. initializeAnimator slides TEXT_0 to TEXT_2 in from above the top edge.
     */
    public static final int SCREEN_ELEMENT_ID_TEXT_0 = 25;
    public static final int SCREEN_ELEMENT_ID_TEXT_1 = 26;
    public static final int SCREEN_ELEMENT_ID_TEXT_2 = 27;
    public static final int SCREEN_ELEMENT_ID_POPUP = 28;
    /**
     * General-purpose slots reused by several screens; the SCREEN_ELEMENT_* aliases below name
     * their use on particular screens.
     */
    public static final int SCREEN_ELEMENT_ID_CUSTOM_0 = 29;
    public static final int SCREEN_ELEMENT_ID_CUSTOM_1 = 30;
    public static final int SCREEN_ELEMENT_ID_CUSTOM_2 = 31;
    public static final int SCREEN_ELEMENT_ID_CUSTOM_3 = 32;
    public static final int SCREEN_ELEMENT_ID_CUSTOM_4 = 33;
    /**
     * Five level pack cards. The pack index is the slot minus SCREEN_ELEMENT_ID_LEVEL_PACK_1,
     * which is also the value of currentLevelPack when that card is centred.
     */
    public static final int SCREEN_ELEMENT_ID_LEVEL_PACK_1 = 34;
    public static final int SCREEN_ELEMENT_ID_LEVEL_PACK_2 = 35;
    public static final int SCREEN_ELEMENT_ID_LEVEL_PACK_3 = 36;
    public static final int SCREEN_ELEMENT_ID_LEVEL_PACK_4 = 37;
    public static final int SCREEN_ELEMENT_ID_LEVEL_PACK_5 = 38;
    /**
     * Twenty level icons, slots 39 to 58. The level within a pack is slot minus
     * SCREEN_ELEMENT_ID_LEVEL_ICON_1, so the overall zero-based level is currentLevelPack * 20
     * plus that value.
     */
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_1 = 39;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_2 = 40;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_3 = 41;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_4 = 42;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_5 = 43;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_6 = 44;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_7 = 45;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_8 = 46;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_9 = 47;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_10 = 48;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_11 = 49;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_12 = 50;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_13 = 51;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_14 = 52;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_15 = 53;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_16 = 54;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_17 = 55;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_18 = 56;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_19 = 57;
    public static final int SCREEN_ELEMENT_ID_LEVEL_ICON_20 = 58;
    /**
     * Round icon slots. The shared sprite ScreenElements from initializeNewMenuSprites are placed
     * here on several screens at once.
     */
    public static final int SCREEN_ELEMENT_ID_ICON_INFO = 59;
    public static final int SCREEN_ELEMENT_ID_ICON_SETTINGS = 60;
    public static final int SCREEN_ELEMENT_ID_ICON_MORE_GAMES = 61;
    public static final int SCREEN_ELEMENT_ID_ICON_BACK = 62;
    /**
     * Five language flag slots. The language index passed to notifySetLanguage is the slot minus
     * SCREEN_ELEMENT_ID_FLAG_0.
     */
    public static final int SCREEN_ELEMENT_ID_FLAG_0 = 63;
    public static final int SCREEN_ELEMENT_ID_FLAG_1 = 64;
    public static final int SCREEN_ELEMENT_ID_FLAG_2 = 65;
    public static final int SCREEN_ELEMENT_ID_FLAG_3 = 66;
    public static final int SCREEN_ELEMENT_ID_FLAG_4 = 67;
    public static final int SCREEN_ELEMENT_ID_RESTART = 68;
    public static final int SCREEN_ELEMENT_ID_ZOOM_IN = 69;
    public static final int SCREEN_ELEMENT_ID_ZOOM_OUT = 70;
    public static final int SCREEN_ELEMENT_ID_LOCKPAD = 71;

    /**
     * Aliases naming button slots on particular screens. The audio alias matches
     * initializeSettingsScreen, which adds the audio item first, so it lands in MENU_ITEM_0.
     */
    public static final int SCREEN_ELEMENT_SETTINGS_VOLUME =      SCREEN_ELEMENT_ID_MENU_ITEM_1;
    public static final int SCREEN_ELEMENT_SETTINGS_AUDIO =       SCREEN_ELEMENT_ID_MENU_ITEM_0;
    public static final int SCREEN_ELEMENT_SETTINGS_MOTION_SENSOR=SCREEN_ELEMENT_ID_MENU_ITEM_2;
    public static final int SCREEN_ELEMENT_SETTINGS_RESET_HISCORES =      SCREEN_ELEMENT_ID_MENU_ITEM_3;
    public static final int SCREEN_ELEMENT_SETTINGS_RESET_GAME =      SCREEN_ELEMENT_ID_MENU_ITEM_4;
    public static final int SCREEN_ELEMENT_SETTINGS_LANGUAGE =      SCREEN_ELEMENT_ID_MENU_ITEM_5;

    public static final int SCREEN_ELEMENT_LEVEL_LEVEL_LABEL = SCREEN_ELEMENT_ID_CUSTOM_0;
    public static final int SCREEN_ELEMENT_LEVEL_LEVEL_NUMBER = SCREEN_ELEMENT_ID_CUSTOM_1;

    /**
     * On the name-entry screen TEXT_0 holds the invalid-name message, and the five name characters
     * occupy CUSTOM_0 to CUSTOM_4, one slot per hiScoreName entry.
     */
    public static final int SCREEN_ELEMENT_ENTERING_HISCORE_INVALID_NAME_TEXT = SCREEN_ELEMENT_ID_TEXT_0;
    public static final int SCREEN_ELEMENT_ENTERING_HISCORE_NAME_CHARACTER_0 = SCREEN_ELEMENT_ID_CUSTOM_0;

    /**
     * Animation indices in the arrow sprite used by initializeEnteringHiscoreScreen for the four
     * arrows around the name.
     */
    private static final int ID_HISCORE_ARROW_LEFT = 0;
    private static final int ID_HISCORE_ARROW_RIGHT = 1;
    private static final int ID_HISCORE_ARROW_UP = 2;
    private static final int ID_HISCORE_ARROW_DOWN = 3;

    /**
     * The flag pickers step by LANGUAGE_FLAGS_SELECT_SKIP_SIZE and wrap by LANGUAGE_FLAGS_COUNT.
     * Starting at flag 0, selectFlagNext visits 3, 1, 4, 2 and then 0, so all five flags are
     * reached.
     */
    private static final int LANGUAGE_FLAGS_COUNT = 5;
    private static final int LANGUAGE_FLAGS_SELECT_SKIP_SIZE = 3;
    private static final int MARGIN = 5;

    /**
     * Each updatePopup call moves the popup by this fraction of the remaining distance, and never
     * less than 1 px.
     */
    public static final float POPUP_SPEED = 0.05f;
    /**
     * Value popupTimer gets while the pointer is held. updatePopup subtracts 50 per call, so 1000
     * gives 20 updates, and the 3000 set on entry gives 60, before the text starts scrolling by
     * itself.
     */
    public static final int   POPUP_TIMEOUT = 1000;

     public static final float TEXT_SIZE = 16;
     public static final int     TEXT_COLOR = 0xffffff00;
     public static final Typeface TEXT_TYPEFACE = Typeface.MONOSPACE;
     public static final Paint.Style TEXT_STYLE = Paint.Style.FILL;
     public static final Paint.Align TEXT_ALIGN = Paint.Align.CENTER;

    /**
     * Per-resolution tables: one entry for each ResourceManager.currentResolution, 0 to 3.
     */
    private static final int[]  SETTINGS_DRAW_MARGIN_IGA_TITLE = {
        20,20,20,30
    };
    /**
     * Vertical offset from a button label's y to its button sprite. paintScreen uses it to draw
     * the sprite, and addMenuItem passes it to setNewDimension so the hit rectangle matches the
     * sprite.
     */
    public static final int[]  BUTTONS_OFFSET_Y =
    {
        -12,-26,-26,-8
    };
    /**
     * Gap in pixels between the round icons and between an icon and the canvas edges, used in
     * initializeNewMenuSprites.
     */
    public static final int[]  ICONS_MARGIN = 
    {
        10,10,10,10
    };
    private static final int[]  ICONS_OFFSET = 
    {
        -30,-70,-70,-10
    };
    /**
     * Extra shift to the right for buttons in orientation 0, applied in addMenuItem after the
     * button is placed near the right edge.
     */
    static final int[]  MENU_ITEMS_OFFSET_X = 
    {
        20,40,40,20
    };
    /**
     * Added to the fixed 8-pixel gap between stacked buttons in updateMenuItemsPosition; negative
     * values pull the buttons closer together.
     */
    private static final int[]  MENU_ITEMS_MARGIN = 
    {
        -2,2,2,-2
    };
    /**
     * Vertical shift of the level pack cards from the canvas centre.
     */
    private static final int[]  LEVEL_PACKS_OFFSET_Y = 
    {
        -10,-40,-40,-20
    };
    /**
     * Multiplied by 4 to give the total margin around each level icon. Resolution 0 gives 16 px,
     * of which half is used as the left inset of the grid.
     */
    private static final int[] LEVEL_SELECTING_MARGIN_MULTIPLIER = 
    {
        4,2,2,1
    };
    /**
     * Size of the help and about popup windows for each resolution. The window is centred and then
     * shifted by HELP_OFFSET_X.
     */
    public static final int[] HELP_ABOUT_WIDTH = 
    {
        323,581,581,192
    };


    public static final int[] HELP_ABOUT_HEIGHT = 
    {
        210,323,323,128
    };
    /**
     * Distance below the canvas centre for the first answer button on the question screen and for
     * the outro OK button.
     */
    public static final int[] SETTINGS_DRAW_OFFSET_Y_QUESTION = 
    {
        60,100,100,60
    };
    /**
     * Offset of the lock sprite from a locked pack card's position, used in paintScreen.
     */
    private static final int[] LOCKPAD_OFFSET_X = 
    {
        60,75,75,60
    };
    private static final int[] LOCKPAD_OFFSET_Y = 
    {
        90,120,120,80
    };
    public static final int[] HELP_OFFSET_X = 
    {
        -10,-20,-20,-10
    };
    /**
     * addBackgroundTitle adds this to every title x. initializeIntroScreen subtracts it first, so
     * the intro title ends up at exactly canvasWidth / 2.
     */
    private static final int[] TITLE_OFFSET_X = 
    {
        10,20,20,10
    };
    /**
     * The gap between neighbouring level pack cards, and between gmg items, is canvasWidth divided
     * by this value. A 480-pixel canvas at resolution 1 gives 80 px.
     */
    private static final int[] MENU_LEVEL_PACK_MARGIN_DIVIDER = 
    {
        6,6,6,16
    };
    /**
     * Vertical offsets of the button stacks on the main and settings screens, passed to
     * updateMenuItemsPosition.
     */
    private static final int[] SETTINGS_DRAW_OFFSET_Y_MENU_MAIN_LIST =
    {
        10,50,50,10
    };
    public static final int[] SETTINGS_DRAW_OFFSET_Y_MENU_SETTINGS_LIST =
    { 
        0,25,25,0
    };
    public static final int[] SETTINGS_DRAW_OFFSET_Y_LEVEL_FINISHED =
    {
        100,100,100,80
    };

    /**
     * Offsets within one group of MENU_PARAM_NO values in NEW_MENU_OFFSETS. Each resolution owns
     * one group, so resolution 2 reads entries 14 to 20 of a row; getNewMenuParams copies the
     * first seven.
     */
    private static final int MENU_PARAM_X = 0;
    private static final int MENU_PARAM_Y = 1;
    private static final int MENU_PARAM_START_X = 2;
    private static final int MENU_PARAM_START_Y = 3;
    private static final int MENU_PARAM_DX = 4;
    private static final int MENU_PARAM_DY = 5;
    private static final int MENU_PARAM_DELAY = 6;
    private static final int MENU_PARAM_NO = 7;

    /**
     * Row count of screens, one more than the highest SCREEN_ID (SCREEN_ID_INFO, 21).
     */
    public static final int NUM_SCREENS = 22;
    
    /**
     * Row indices into screens. A row stays all null until its initialize method runs, and
     * paintScreen skips null slots.
     */
    public static final int SCREEN_ID_MAIN = 0;
    public static final int SCREEN_ID_LEVEL_PACKS = 1;
    public static final int SCREEN_ID_HELP = 2;
    public static final int SCREEN_ID_ABOUT = 3;
    public static final int SCREEN_ID_SETTINGS = 4;
    public static final int SCREEN_ID_ENTERING_HISCORE = 5;
    public static final int SCREEN_ID_HIGHSCORES = 6;
    public static final int SCREEN_ID_STATS = 7;
    public static final int SCREEN_ID_QUESTION = 8;
    public static final int SCREEN_ID_GMG = 9;
    public static final int SCREEN_ID_INTRO = 10;
    public static final int SCREEN_ID_SOUND_QUESTION = 11;
    public static final int SCREEN_ID_LOADING_RESOURCES = 12;
    public static final int SCREEN_ID_LANGUAGE_SELECTION = 13;
    public static final int SCREEN_ID_LANGUAGE_SELECTION_IN_SETTINGS = 14;
    public static final int SCREEN_ID_LEVEL_FINISH_MESSAGE = 15;
    public static final int SCREEN_ID_OUTRO = 16;
    public static final int SCREEN_ID_GMG_STATIC = 17;
    public static final int SCREEN_ID_GMG_EXIT_APP_AND_OPEN_BROWSER_QUESTION = 18;
    public static final int SCREEN_ID_INTRO_PORTRAIT_MODE_INFO = 19;
    public static final int SCREEN_ID_LEVEL_SELECTING = 20;
    public static final int SCREEN_ID_INFO = 21;

    /**
     * Outro scrolling state. The *FP values are Utils fixed-point numbers, and
     * levelFinishMessagePositionY is their integer form used for painting. The step is negative,
     * so the text rises.
     */
    private int levelFinishMessagePositionY;
    private int levelFinishMessageStepPerSecondFP;
    private int levelFinishMessageFastStepPerSecondFP;
    private int levelFinishMessagePositionYFP;
    private int textChunkIdOutroMessage;
    private boolean levelFinishedMessageAnimationFinished;
    /**
     * The first OK during the outro multiplies the rising speed by this factor.
     */
    private static final int LEVEL_FINISH_MESSAGE_STEP_MULTIPLIER_FOR_ANIMATION_SPEEDUP = 10;

    /**
     * Fonts taken from ResourceManager in the constructor. menuFontSelected marks the selected
     * button, and menuFontMoves draws the block and move counts.
     */
    private BitmapFont  menuFontNormal;
    private BitmapFont  menuFontSelected;
    private BitmapFont  menuFontBlocks;
    private BitmapFont  menuFontMoves;
    /**
     * Size of the button sprite, kept by initializeNewMenuSprites so paintScreen can centre it
     * under a label.
     */
    private int         menuLabelWidth;
    private int         menuLabelHeight;
    private int         menuSfkWidth;
    private int         menuSfkHeight;
    /**
     * Shared sprites that are positioned just before each paint rather than stored in any slot:
     * button background, selection highlight and softkey background.
     */
    private ScreenElement   spriteButtonsSelection;
    private ScreenElement   spriteSfks;
    private ScreenElement   spriteButtons;
    private ScreenElement  newMenuBackground;
    private ScreenElement  spriteLevelIconSelection;

    /**
     * Round icon elements shared by several screens. Since one object sits in many rows, moving it
     * on one screen moves it on all of them.
     */
    private ScreenElement   spriteIconSettings;
    private ScreenElement   spriteIconInfo;
    private ScreenElement   spriteIconBack;
    private ScreenElement   spriteIconMoreGames;
    private ScreenElement   spriteIconSelection;
    /**
     * initializeNewMenuSprites positions the round icons but never spriteIconMoreGames, so its
     * position stays at 0, 0.
     */
    private static final int[]    SETTINGS_FLAG_SELECTION_RECT_COLORS =
    {
        0xff00ff00,
        0xe700e42b,
        0xc300cf56
    };
    
    /**
     * Popup scrolling state for help and about. desiredOffsetY is the target offset, remOffsetY
     * and popupY are the offset and pointer y saved when a press starts, and popupTimer delays the
     * idle auto-scroll.
     */
    private int         desiredOffsetY;
    private int         popupTimer;
    private int         remOffsetY;
    private int         popupY;
    /**
     * Pending transition written by switchState and consumed by the loop in processMessage.
     */
    private boolean     stateChanged;
    private int         newState;
    private int         currentState;

    private int         currentScreenId;
    /**
     * Selected slot index on the current screen, or -1 for none. Note that it is a slot number,
     * not a MENU_ITEM_ID; the ids come from getId on the element in that slot.
     */
    private int         currentMenuItem;
    /**
     * Slot whose button paintScreen draws with the pressed animation (animation 1). Pointer down
     * and pointer release both reset it to -1.
     */
    private int         pressedMenuItem;
    private int         currentPositionOffsetY;
    private int         currentResolution;
    private ScreenElement   screens[][];

    /**
     * Per screen and slot start and end positions for the slide animation, captured by
     * initializeAnimator. The level pack slide also rewrites the end x.
     */
    private int         animatorStartPositionX[][];
    /**
     * Ids passed to clickSound, which plays the same effect whatever id it gets.
     */
    public static final int SOUND_MENU_BUTTON = 0;
    public static final int SOUND_ROUND_BUTTON = 1;
    public static final int SOUND_BACK = 2;

    /**
     * Level pack shown, 0 to 4. It picks the gradient, the cloud images, the slide target of the
     * pack cards and the level range of the icons.
     */
    public static int     currentLevelPack;
    /**
     * Moves per level of the current pack, one entry per icon, read from GameCanvas in
     * updateLevelIcons.
     */
    private int[]       levelMoves = new int[20];
    /**
     * Three block counts for each of the five packs, filled by updateLevelPackBlocks and drawn on
     * the pack cards.
     */
    private int         levelPacksBlocks[][] = new int[5][3];

    private int         animatorStartPositionY[][];
    private int         animatorEndPositionX[][];
    private int         animatorEndPositionY[][];

    /**
     * Elapsed milliseconds in the running slide; the slide finishes at 800.
     */
    private int         animatorCurrentTime;
    /**
     * animatorCurrentScreenId is the screen being animated, animatorNextScreenId the screen shown
     * next, and animatorNextState the state entered after the show animation.
     */
    private int         animatorCurrentScreenId;
    private int         animatorNextScreenId;
    private int         animatorNextState;
    /**
     * 0 slides elements from start to end (show), 1 slides them from end back to start (hide).
     */
    private int         animatorPlaybackType;

    /**
     * One-based level started by OK on the level grid. processInput and the tap handler only set
     * it to levels already unlocked.
     */
    private int         currentLevelNumber = 1;
    /**
     * Set by notifyEnterMainMenu; after a high score is entered it decides between the outro and
     * the level packs.
     */
    private boolean     playerHasFinishedAllLevels;

    public  static boolean gameWonByPlayer;
    
    /**
     * While true, language-selection input is ignored and MSG_UPDATE advances the fade.
     */
    private boolean     languageSelectionFading;
    private boolean     introPortraitModeInfoFading;
    
    /**
     * currentIntroImage indexes Config.introCfg. timerIntro counts down the milliseconds left for
     * the current image.
     */
    private int         currentIntroImage;
    private int         timerIntro;
    /**
     * Set to 750 or 150 ms when an up or down touch arrow fires; further firing of the held arrow
     * waits for it to reach 0.
     */
    private int         timerInputRepeat;
    /**
     * Height, y and ARGB colour of the loading bar; paintProgressBar draws it three bar heights
     * above the bottom edge.
     */
    private int         progressBarHeight = 5;
    private int         progressBarPaintY = 384;
    private int         progressBarColor = 0x88ff0000;

    private boolean     needToChangeLanguage;

    /**
     * Number of consecutive inputs that matched each sequence in Config; a mismatch resets the
     * count to 0.
     */
    private int         numCorrectCheatKeysForUnlockingAllLevels;
    private int         numCorrectCheatKeysForUnlockingNextLevel;
    private int         numCorrectCheatKeysForFinishingCurrentLevel;
    
    /**
     * One slot per row of NEW_MENU_OFFSETS, indexed by the MENU_* constants. The static table is
     * initialised when the class loads, so its length is known here even though it is declared
     * further down.
     */
    private ScreenElement   newMenuItems[] = new ScreenElement[GameMenu.NEW_MENU_OFFSETS.length];
    /**
     * MSG_ENTER and MSG_EXIT are sent by processMessage around each transition. MSG_UPDATE carries
     * the frame's time delta in param, and MSG_SELECT_MENU_ITEM carries a slot index.
     */
    private static final int MSG_ENTER = 0;
    private static final int MSG_EXIT = 1;
    private static final int MSG_UPDATE = 2;

    private static final int MSG_ACTION_UP = 5;
    private static final int MSG_ACTION_DOWN = 6;
    private static final int MSG_ACTION_LEFT = 7;
    private static final int MSG_ACTION_RIGHT = 8;

    private static final int MSG_ACTION_CANCEL = 9;
    private static final int MSG_ACTION_OK = 10;
    
    private static final int MSG_SELECT_MENU_ITEM = 12;
    
    
    private static final int MSG_LANGUAGE_CHANGED = 14;
    private static final int MSG_SHOW_ENTERING_HIGHSCORE = 18;
    
    private static final int MSG_SHOW_MAIN_MENU =16;
    private static final int MSG_SHOW_LEVEL_SELECTING =17;
    private static final int MSG_SHOW_OUTRO =19;
    private static final int MSG_SHOW_LANGUAGE_SELECTION=20;
    
    private static final int MSG_WAIT_FOR_INTRO_RESOURCES_TO_BE_LOADED = 21;
    private static final int MSG_SHOW_PORTRAIT_MODE_INFO = 22;
    private static final int MSG_SHOW_LEVEL_PACK = 23;

    /**
     * State codes are not contiguous. STATE_HIDDEN (-1) means no menu is shown, and in that state
     * only the MSG_SHOW_* messages and their relatives are handled.
     */
    private static final int STATE_MAIN_MENU = 0;
    private static final int STATE_LEVEL_PACK_SELECTING = 1;
    private static final int STATE_SETTINGS = 2;
    private static final int STATE_EXIT_GAME_QUESTION = 3;
    private static final int STATE_CLEAR_HISCORES_QUESTION = 4;
    private static final int STATE_CLEAR_GAME_PROGRESS_QUESTION = 5;
    private static final int STATE_HIGHSCORES = 6;
    private static final int STATE_STATISTICS = 7;
    private static final int STATE_HELP = 8;
    private static final int STATE_ABOUT = 9;
    private static final int STATE_ENTERING_HIGHSCORE = 12;
    private static final int STATE_GMG = 13;
    private static final int STATE_INTRO = 15;
    private static final int STATE_SOUND_QUESTION = 16;
    public static final int STATE_LOADING_RESOURCES = 17;
    
    private static final int STATE_LANGUAGE_SELECTION = 18;
    private static final int STATE_LANGUAGE_SELECTION_SETTINGS=19;
    private static final int STATE_WAITING_FOR_INTRO_RESOURCES_TO_BE_LOADED = 20;
    private static final int STATE_LEVEL_SELECTING = 27;
    
    private static final int STATE_GMG_DISPLAYING_URL = 21;
    private static final int STATE_GMG_EXIT_APP_AND_OPEN_BROWSER_QUESTION = 22;
    
    private static final int STATE_SHOW_SCREEN_ANIMATION   = 24;
    private static final int STATE_HIDE_SCREEN_ANIMATION  = 25;
    
    private static final int STATE_INTRO_PORTRAIT_MODE_INFO=26;
    private static final int STATE_OUTRO=23;
    private static final int STATE_HIDDEN = -1;
    private static final int STATE_INFO=28;


    /**
     * Sent as param when a message needs none.
     */
    private static final int PARAM_NONE = 1;

    /**
     * The first touch on an up or down arrow fires at once and waits 750 ms; the later branch at
     * the end of processTouchInput then waits 150 ms between repeats.
     */
    private static final int TIMER_INPUT_REPEAT_WAIT_BEFORE_START = 750;
    private static final int TIMER_INPUT_REPEAT = 150;

        /**
         * Placement of the three block counts on a pack card: the middle count sits at the card
         * centre and the other two TEXT width MENU_BLOCKS_OFFSET_X to its left and right.
         */
        private static final int[]    MENU_BLOCKS_OFFSET_X =
    {
        40,60,60,30
    };
    private static final int[]    MENU_BLOCKS_OFFSET_Y =
    {
        0,2,4,2
    };
    /**
     * Gap below a level icon for its moves count.
     */
    private static final int[]    MENU_MOVES_OFFSET_Y =
    {
        2,0,0,0
    };

    /**
     * Name being entered; '_' marks a blank. On OK everything from the first '_' on is dropped,
     * and hiScoreNameIndex is the character being edited, 0 to 4.
     */
    private char[]      hiScoreName = new char[5];
    private int         hiScoreNameIndex;

    // [menu element][0 = portrait, 1 = landscape][resolution * MENU_PARAM_NO + MENU_PARAM_*]
    private static final    int[][][] NEW_MENU_OFFSETS =
    {
        //first cloud
        {
            {
           -40, 240, -400, 20, 1, 0, 30,
           -40, 240, -400, 20, 1, 0, 30,
           -40, 240, -400, 20, 1, 0, 30,
           -40, 240, -400, 20, 1, 0, 30
            },
            {
           -40, 240, -400, 20, 1, 0, 30,
           -40, 240, -400, 20, 1, 0, 30,
           -40, 240, -400, 20, 1, 0, 30,
           -40, 240, -400, 20, 1, 0, 30
            }
        },
        //second cloud
        {
            {
           0, 40, -360, 40, 1, 0, 20,
           0, 40, -360, 40, 1, 0, 20,
           0, 40, -360, 40, 1, 0, 20,
           0, 40, -360, 40, 1, 0, 20
            },
            {
           0, 40, -360, 40, 1, 0, 20,
           0, 40, -360, 40, 1, 0, 20,
           0, 40, -360, 40, 1, 0, 20,
           0, 40, -360, 40, 1, 0, 20
            }
        },
        //third cloud
        {
            {
           75, 150, -300, 80, 2, 0, 15,
           75, 150, -300, 80, 2, 0, 15,
           75, 150, -300, 80, 2, 0, 15,
           75, 150, -300, 80, 2, 0, 15
            },
            {
           75, 150, -300, 80, 2, 0, 15,
           75, 150, -300, 80, 2, 0, 15,
           75, 150, -300, 80, 2, 0, 15,
           75, 150, -300, 80, 2, 0, 15
            }
        },
        //fourth cloud
        {
            {
           100, 200, -240, 100, 3, 0, 10,
           100, 200, -240, 100, 3, 0, 10,
           100, 200, -240, 100, 3, 0, 10,
           100, 200, -240, 100, 3, 0, 10
            },
            {
           100, 200, -240, 100, 3, 0, 10,
           100, 200, -240, 100, 3, 0, 10,
           100, 200, -240, 100, 3, 0, 10,
           100, 200, -240, 100, 3, 0, 10
            }
        },
        //stones
        {
            {
          10, -50, 0, 0, 0, 0, 0,
          20, -100, 0, 0, 0, 0, 0,
          20, -100, 0, 0, 0, 0, 0,
          10, -50, 0, 0, 0, 0, 0
            },
            {
          10, -50, 0, 0, 0, 0, 0,
          20, -100, 0, 0, 0, 0, 0,
          20, -100, 0, 0, 0, 0, 0,
          10, -50, 0, 0, 0, 0, 0
            }
        },
        //platform
        {
            {
           0, 0, 0, 0, 0, 0, 0,
           0, 0, 0, 0, 0, 0, 0,
           0, 0, 0, 0, 0, 0, 0,
           0, 0, 0, 0, 0, 0, 0
            },
            {
           -10, 0, 0, 0, 0, 0, 0,
           -20, 0, 0, 0, 0, 0, 0,
           -20, 0, 0, 0, 0, 0, 0,
           -10, 0, 0, 0, 0, 0, 0
            }
        },
        //shine
        {
            {
          80, -69, 0, 0, 0, 0, 0,
          160, -140, 0, 0, 0, 0, 0,
          160, -140, 0, 0, 0, 0, 0,
          80, -69, 0, 0, 0, 0, 0
            },
            {
          80, -69, 0, 0, 0, 0, 0,
          160, -140, 0, 0, 0, 0, 0,
          160, -140, 0, 0, 0, 0, 0,
          60, -51, 0, 0, 0, 0, 0
            }
        },
    };

    /**
     * Count of MENU_ITEM_ID values, 0 to 21, and the length of menuItemsToTextMapping.
     */
    private static final int NUM_MENU_ITEMS = 22;

    /**
     * Ids given to elements with setId. An element with a non-negative id can be reached by the
     * select helpers; a locked level icon gets -1. processState branches on these ids, not on slot
     * numbers.
     */
    private static final int MENU_ITEM_ID_PLAY = 0;
    private static final int MENU_ITEM_ID_RANDOM_GAME = 1;
    private static final int MENU_ITEM_ID_HELP = 2;
    private static final int MENU_ITEM_ID_ABOUT = 3;
    private static final int MENU_ITEM_ID_HISCORES = 4;
    private static final int MENU_ITEM_ID_SETTINGS = 5;
    private static final int MENU_ITEM_ID_RESUME = 6;
    private static final int MENU_ITEM_ID_RESET_LEVEL = 7;
    private static final int MENU_ITEM_ID_LEVEL = 8;
    private static final int MENU_ITEM_ID_AUDIO = 9;
    private static final int MENU_ITEM_ID_VOLUME = 10;
    private static final int MENU_ITEM_ID_RESET_GAME = 11;
    private static final int MENU_ITEM_ID_RESET_HIGHSCORES = 12;
    private static final int MENU_ITEM_ID_MORE_GAMES = 13;
    private static final int MENU_ITEM_ID_LANGUAGE = 14;
    private static final int MENU_ITEM_ID_MOTION_SENSOR = 15;
    private static final int MENU_ITEM_ID_ROTATE_SCREEN = 16;
    private static final int MENU_ITEM_ID_YES = 17;
    private static final int MENU_ITEM_ID_NO = 18;
    private static final int MENU_ITEM_ID_OK = 19;
    private static final int MENU_ITEM_ID_INFO = 20;
    private static final int MENU_ITEM_ID_LANGUAGE_FLAG = 21;

    // text id for every menu item id
    private static final int menuItemsToTextMapping[] =
    {
        0,
        2,
        5,
        4,
        3,
        7,
        1,
        38,
        15,
        33,
        -1,
        16,
        17,
        41,
        45,
        47,
        49,
        9,
        10,
        11,
        0,
        0,
    };

     /**
      * Five entries each, indexed by level pack: gradient direction, start colour and end colour.
      */
     private static final GradientDrawable.Orientation GRADIENT_ORIENTATION[] =
     {
            GradientDrawable.Orientation.BOTTOM_TOP,
            GradientDrawable.Orientation.BOTTOM_TOP,
            GradientDrawable.Orientation.BOTTOM_TOP,
            GradientDrawable.Orientation.BOTTOM_TOP,
            GradientDrawable.Orientation.BOTTOM_TOP
     };

     private static final int GRADIENT_START_COLORS[] =
     {
            0xff51b1cf,
            0xffa296f8,
            0xff7266c8,
            0xffa966c8,
            0xff960c1f,
     };
      private static final int GRADIENT_END_COLORS[] =
     {
            0xff93eaf1,
            0xffffdc71,
            0xffaab4cd,
            0xffe4b3dc,
            0xffc45277,
     };

    /**
     * Needs the GameCanvas singleton and the font resources already available. Only the arrays and
     * fonts are set up here; the screens stay empty until initialize runs from
     * STATE_LOADING_RESOURCES.
     */
    public GameMenu()
    {
        screens = new ScreenElement[NUM_SCREENS][NUM_SCREEN_ELEMENTS];
        animatorStartPositionX = new int[NUM_SCREENS][NUM_SCREEN_ELEMENTS];
        animatorStartPositionY = new int[NUM_SCREENS][NUM_SCREEN_ELEMENTS];
        animatorEndPositionX = new int[NUM_SCREENS][NUM_SCREEN_ELEMENTS];
        animatorEndPositionY = new int[NUM_SCREENS][NUM_SCREEN_ELEMENTS];
        canvasWidth = GameCanvas.getInstance().getWidth();
        canvasHeight = GameCanvas.getInstance().getHeight();
        menuFontNormal = ResourceManager.getInstance().getFont(58);
        menuFontSelected = ResourceManager.getInstance().getFont(59);
        menuFontBlocks = ResourceManager.getInstance().getFont(61);
        menuFontMoves = ResourceManager.getInstance().getFont(189);
        // Starts hidden. The MSG_ENTER that follows reaches STATE_HIDDEN, which has no handler for
        // it.
        currentState = STATE_HIDDEN;
        processMessage(MSG_ENTER, 0);
    }
    
    /**
     * Entry points chosen by the caller at startup: either the flag picker or a wait for the intro
     * resources in the saved language.
     */
    public void notifyStartWithLanguageSelection()
    {
        processMessage(MSG_SHOW_LANGUAGE_SELECTION, PARAM_NONE);
    }
    
    public void notifyStartWithoutLanguageSelection()
    {
        processMessage( MSG_WAIT_FOR_INTRO_RESOURCES_TO_BE_LOADED, PARAM_NONE);
    }

    
    /**
     * Only records the request. The exit and enter messages are sent by the loop in processMessage
     * after the current handler returns, so if a handler calls this twice the last call wins.
     */
    public void switchState(int newState)
    {
        stateChanged = true;
        this.newState = newState;
    }

    /**
     * Reentrant: handlers often call processMessage themselves, for example MSG_SELECT_MENU_ITEM
     * forwarding MSG_ACTION_OK, and the inner call runs its own transition loop. The same param is
     * passed on to MSG_EXIT and MSG_ENTER.
     */
    public void processMessage(int message, int param)
    {
        processState(currentState, message, param);
        int safetyCounter = 0;
        // keep exiting and entering states until no more state changes are requested
        while (stateChanged)
        {
            processState(currentState, MSG_EXIT, param);
            currentState = newState;
            stateChanged = false;
            processState(currentState, MSG_ENTER, param);
            if (safetyCounter <= 20) {
                safetyCounter++;
            }
        }
    }

    /**
     * One case per state and, inside it, one case per message. Messages a state does not list are
     * ignored.
     */
    private void processState(final int state, final int msg, final int param)
    {
        switch (state)
        {

            // Only the show messages are handled. Language selection, the intro wait and the
            // portrait info switch straight to their state; the rest go through
            // animatorShowScreen, which slides the screen in without a hide step because nothing
            // is on screen.
            case STATE_HIDDEN:
                switch (msg) {
                    case MSG_SHOW_MAIN_MENU:
                        animatorShowScreen(SCREEN_ID_MAIN, STATE_MAIN_MENU);
                        break;
                    case MSG_SHOW_LEVEL_SELECTING:
                        animatorShowScreen(SCREEN_ID_LEVEL_SELECTING, STATE_LEVEL_SELECTING);
                        break;

                    case MSG_SHOW_ENTERING_HIGHSCORE:
                        animatorShowScreen(SCREEN_ID_ENTERING_HISCORE, STATE_ENTERING_HIGHSCORE);
                        break;
                    case MSG_SHOW_OUTRO:
                        animatorShowScreen(SCREEN_ID_OUTRO, STATE_OUTRO);
                        break;
                    case MSG_SHOW_LANGUAGE_SELECTION:
                        switchState(STATE_LANGUAGE_SELECTION);
                        break;
                    case MSG_WAIT_FOR_INTRO_RESOURCES_TO_BE_LOADED:
                        switchState(STATE_WAITING_FOR_INTRO_RESOURCES_TO_BE_LOADED);
                        break;
                    case MSG_SHOW_PORTRAIT_MODE_INFO:
                        switchState(STATE_INTRO_PORTRAIT_MODE_INFO);
                        break;

                    case MSG_SHOW_LEVEL_PACK:
                        animatorShowScreen(SCREEN_ID_LEVEL_PACKS, STATE_LEVEL_PACK_SELECTING);
                        break;
                }
                break;
            case STATE_MAIN_MENU:
                switch (msg)
                {
                    // Entering the main menu drops gmg images, registers this screen's touch
                    // regions, sets the music, and highlights the first selectable slot after
                    // currentMenuItem.
                    case MSG_ENTER:
                        cleanGMG();
                        setCurrentScreenId(SCREEN_ID_MAIN);
                        updateTouchRegions();
                        GameCanvas.getInstance().setupBackgroundMusic(145);
                        selectNextMenuItem();
                        break;
                    case MSG_EXIT:
                        deselectMenuItems();
                        break;

                    case MSG_ACTION_OK:
                        // Branches on the id of the element in the selected slot, so any slot
                        // holding, for example, the settings icon acts like a settings button.
                        if (currentMenuItem>=0)
                        {
                            switch (screens[currentScreenId][currentMenuItem].getId())
                            {
                                case MENU_ITEM_ID_PLAY:
                                    animatorSwitchToScreen(SCREEN_ID_LEVEL_PACKS, STATE_LEVEL_PACK_SELECTING);
                                    break;

                                case MENU_ITEM_ID_RANDOM_GAME:
                                    // The random level starts outside the menu, so the menu hides
                                    // itself once this handler returns.
                                    GameCanvas.getInstance().notifyStartRandomLevel();
                                    switchState(STATE_HIDDEN);
                                    break;

                                case MENU_ITEM_ID_HELP:
                                    animatorSwitchToScreen(SCREEN_ID_HELP, STATE_HELP);
                                    break;

                                case MENU_ITEM_ID_ABOUT:
                                    animatorSwitchToScreen(SCREEN_ID_ABOUT, STATE_ABOUT);
                                    break;
                                case MENU_ITEM_ID_HISCORES:
                                    animatorSwitchToScreen(SCREEN_ID_HIGHSCORES, STATE_HIGHSCORES);
                                    break;
                                case MENU_ITEM_ID_SETTINGS:
                                    animatorSwitchToScreen(SCREEN_ID_SETTINGS, STATE_SETTINGS);
                                    break;
                                case MENU_ITEM_ID_MORE_GAMES:
                                    animatorSwitchToScreen(SCREEN_ID_GMG, STATE_GMG);
                                    break;
                                case MENU_ITEM_ID_INFO:
                                    animatorSwitchToScreen(SCREEN_ID_INFO, STATE_INFO);
                                    break;
                            }
                        }
                        break;
                    // param is the touched slot. The first touch selects it and a second touch on
                    // the same slot confirms it, by forwarding MSG_ACTION_OK through
                    // processMessage.
                    case MSG_SELECT_MENU_ITEM:
                        {
                            if (currentMenuItem == param) {
                                processMessage(MSG_ACTION_OK, PARAM_NONE);
                            } else {
                                selectMenuItem(param);
                            }
                            break;
                        }
                    case MSG_ACTION_LEFT:
                    case MSG_ACTION_UP:
                        selectPreviousMenuItem();
                        break;
                    // Back from the main menu asks before quitting. The question text is wrapped
                    // to canvasWidth - 20 here, and STATE_EXIT_GAME_QUESTION wraps it again on
                    // entry.
                    case MSG_ACTION_CANCEL:
                        {
                            int w = canvasWidth - 20;
                            String text[] = Utils.splitTextToLines(GameCanvas.getInstance().getText(24), w, menuFontNormal);
                            screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_TEXT_0].setText(text);
                            animatorSwitchToScreen(SCREEN_ID_QUESTION, STATE_EXIT_GAME_QUESTION);
                        }
                        break;
                    case MSG_ACTION_RIGHT:
                    case MSG_ACTION_DOWN:
                        selectNextMenuItem();
                        break;
                }
                break;
            case STATE_LEVEL_PACK_SELECTING:
                switch (msg)
                {
                    // Refreshes the block counts drawn on the pack cards before the slide in
                    // finishes.
                    case MSG_ENTER:
                        setCurrentScreenId(SCREEN_ID_LEVEL_PACKS);
                        updateLevelPackBlocks();
                        updateTouchRegions();
                        break;
                    case MSG_ACTION_CANCEL:
                        animatorSwitchToScreen(SCREEN_ID_MAIN, STATE_MAIN_MENU);
                        break;
                    // Refreshes the icons for currentLevelPack before the level grid slides in.
                    // There is no lock check here; locked packs only get the lock sprite in
                    // paintScreen.
                    case MSG_ACTION_OK:
                        updateLevelIcons();
                        animatorSwitchToScreen(SCREEN_ID_LEVEL_SELECTING, STATE_LEVEL_SELECTING);
                        break;
                    case MSG_UPDATE:
                        {
                            // slide the level packs towards the position of the selected pack
                            int w = screens[SCREEN_ID_LEVEL_PACKS][SCREEN_ELEMENT_ID_LEVEL_PACK_1].getWidth();
                            // Target x for pack i is centre - w/2 + (gap + w) * (i -
                            // currentLevelPack). With canvas 480, card 200 and divider 6, the
                            // spacing is 280, so pack 0 with pack 1 selected aims at 140 - 280 =
                            // -140. Each update moves 40 px toward the target without
                            // overshooting.
                            for (int i = 0; i < 5; i++) 
                            {
                                int x = screens[SCREEN_ID_LEVEL_PACKS][i + SCREEN_ELEMENT_ID_LEVEL_PACK_1].getPositionX();
                                int destination = canvasWidth / 2 - w / 2;
                                destination += (canvasWidth / MENU_LEVEL_PACK_MARGIN_DIVIDER[ResourceManager.currentResolution] + w) * i;
                                destination -= currentLevelPack * (canvasWidth / MENU_LEVEL_PACK_MARGIN_DIVIDER[ResourceManager.currentResolution] + w);
                                if (x < destination) {
                                    x += 40;
                                    if (x > destination) {
                                        x = destination;
                                    }
                                }
                                if (x > destination) {
                                    x -= 40;
                                    if (x < destination) {
                                        x = destination;
                                    }
                                }
                                screens[SCREEN_ID_LEVEL_PACKS][i + SCREEN_ELEMENT_ID_LEVEL_PACK_1].setPositionX(x);
                                // Keeping the end position in step makes the hide animation start
                                // from where the card actually is; touch regions are refreshed
                                // because the cards moved.
                                animatorEndPositionX[SCREEN_ID_LEVEL_PACKS][i + SCREEN_ELEMENT_ID_LEVEL_PACK_1] = x;
                                updateTouchRegions();
                            }
                        }
                        break;
                    case MSG_ACTION_LEFT:
                        // Changes only the target pack, clamped to 0 to 4, and recolours the
                        // clouds; the cards move on the following MSG_UPDATE calls.
                        if (currentLevelPack > 0) {
                            currentLevelPack--;
                        }
                        updateClouds();
                        break;
                    case MSG_ACTION_RIGHT:
                        if (currentLevelPack < 4) {
                            currentLevelPack++;
                        }
                        updateClouds();
                        break;
                }
                break;

            case STATE_LEVEL_SELECTING:
                switch (msg) {
                    case MSG_ENTER:
                        GameCanvas.getInstance().setupBackgroundMusic(145);
                        setCurrentScreenId(SCREEN_ID_LEVEL_SELECTING);
                        updateTouchRegions();
                        // Highlights the last unlocked icon of the pack by scanning down from icon
                        // 20.
                        selectHighestUnlockedLevel();
                        break;
                    case MSG_EXIT:
                        deselectMenuItems();
                        break;
                    case MSG_ACTION_CANCEL:
                        animatorSwitchToScreen(SCREEN_ID_LEVEL_PACKS, STATE_LEVEL_PACK_SELECTING);
                        break;
                    // processInput keeps currentLevelNumber in step with the highlighted icon. The
                    // hide transition is applied by processMessage after notifyStartLevel returns.
                    case MSG_ACTION_OK:
                        switchState(STATE_HIDDEN);
                        GameCanvas.getInstance().notifyStartLevel(currentLevelNumber);
                        break;
                    case MSG_ACTION_DOWN:
                        selectLevelIconDown();
                        break;
                    case MSG_ACTION_UP:
                        selectLevelIconUp();
                        break;
                    case MSG_ACTION_LEFT:
                        selectLevelIconLeft();
                        break;
                    case MSG_ACTION_RIGHT:
                        selectLevelIconRight();
                        break;
                }
                break;
            // The info screen offers help and about; both of those return here.
            case STATE_INFO:
                {
                    switch (msg) {
                        case MSG_ENTER:
                        setCurrentScreenId(SCREEN_ID_INFO);
                        updateTouchRegions();
                        selectNextMenuItem();
                        break;
                    case MSG_SELECT_MENU_ITEM:
                        if (currentMenuItem == param) {
                            processMessage(MSG_ACTION_OK, PARAM_NONE);
                        } else {
                            selectMenuItem(param);
                        }
                        break;
                    case MSG_ACTION_UP:
                        selectPreviousMenuItem();
                        break;
                    case MSG_ACTION_CANCEL:
                        animatorSwitchToScreen(SCREEN_ID_MAIN, STATE_MAIN_MENU);
                        break;
                    case MSG_ACTION_DOWN:
                        selectNextMenuItem();
                        break;
                    case MSG_EXIT:
                        deselectMenuItems();
                        break;
                    case MSG_ACTION_OK:
                        if (currentMenuItem >= 0) {
                            switch (screens[currentScreenId][currentMenuItem].getId()) {
                                case MENU_ITEM_ID_ABOUT:
                                    animatorSwitchToScreen(SCREEN_ID_ABOUT, STATE_ABOUT);
                                    break;
                                case MENU_ITEM_ID_HELP:
                                    animatorSwitchToScreen(SCREEN_ID_HELP, STATE_HELP);
                                    break;
                            }
                        }
                        break;
                        }
                }break;
            

            case STATE_SETTINGS:
                switch (msg) {
                    // The audio label is re-read on every entry because the audio mode can change
                    // outside this screen.
                    case MSG_ENTER:
                        setCurrentScreenId(SCREEN_ID_SETTINGS);
                        updateTouchRegions();
                        screens[SCREEN_ID_SETTINGS][SCREEN_ELEMENT_SETTINGS_AUDIO].setText(getCurrentAudioSettingsString());
                        selectNextMenuItem();
                        break;
                    case MSG_ACTION_CANCEL:
                        // Saves settings before leaving so audio and other changes persist.
                        GameCanvas.getInstance().saveGameParams();
                        animatorSwitchToScreen(SCREEN_ID_MAIN, STATE_MAIN_MENU);
                        break;
                    case MSG_SELECT_MENU_ITEM:
                        if (currentMenuItem == param) {
                            processMessage(MSG_ACTION_OK, PARAM_NONE);
                        } else {
                            selectMenuItem(param);
                        }
                        break;
                    case MSG_ACTION_UP:
                        selectPreviousMenuItem();
                        break;
                    case MSG_ACTION_DOWN:
                        selectNextMenuItem();
                        break;
                    case MSG_EXIT:
                        deselectMenuItems();
                        break;
                    case MSG_ACTION_OK:
                        if (currentMenuItem >= 0) {
                            // Branches on the selected element's id; each question prepares its
                            // text here before sliding to the question screen.
                            switch (screens[currentScreenId][currentMenuItem].getId()) {
                                case MENU_ITEM_ID_RESET_GAME:
                                    {
                                        int w = canvasWidth - 20;
                                        String text[] = Utils.splitTextToLines(GameCanvas.getInstance().getText(26), w, menuFontNormal);
                                        screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_TEXT_0].setText(text);
                                        animatorSwitchToScreen(SCREEN_ID_QUESTION, STATE_CLEAR_GAME_PROGRESS_QUESTION);
                                    }
                                    break;
                                case MENU_ITEM_ID_AUDIO:
                                    // Toggles the audio mode in GameCanvas and then rebuilds the
                                    // label from the new mode.
                                    GameCanvas.getInstance().notifyToggleAudioMode();
                                    screens[SCREEN_ID_SETTINGS][SCREEN_ELEMENT_SETTINGS_AUDIO].setText(getCurrentAudioSettingsString());
                                    break;
                                case MENU_ITEM_ID_RESET_HIGHSCORES:
                                    {
                                        int w = canvasWidth - 20;
                                        String text[] = Utils.splitTextToLines(GameCanvas.getInstance().getText(25), w, menuFontNormal);
                                        screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_TEXT_0].setText(text);
                                        animatorSwitchToScreen(SCREEN_ID_QUESTION, STATE_CLEAR_HISCORES_QUESTION);
                                    }
                                    break;
                                case MENU_ITEM_ID_VOLUME:
                                    GameCanvas.getInstance().changeVolumeUp();
                                    break;
                                case MENU_ITEM_ID_LANGUAGE:
                                    animatorSwitchToScreen(SCREEN_ID_LANGUAGE_SELECTION_IN_SETTINGS, STATE_LANGUAGE_SELECTION_SETTINGS);
                                    break;
                                case MENU_ITEM_ID_MOTION_SENSOR:
                                    // Flips the sensor setting and shows the label for the new
                                    // setting.
                                    if (GameCanvas.getInstance().isMotionSensorEnabled()) {
                                        GameCanvas.getInstance().notifyMotionSensorSwitchedOff();
                                        screens[SCREEN_ID_SETTINGS][SCREEN_ELEMENT_SETTINGS_MOTION_SENSOR].setText(GameCanvas.getInstance().getText(48));
                                    } else {
                                        GameCanvas.getInstance().notifyMotionSensorSwitchedOn();
                                        screens[SCREEN_ID_SETTINGS][SCREEN_ELEMENT_SETTINGS_MOTION_SENSOR].setText(GameCanvas.getInstance().getText(47));
                                    }
                                    break;
                                case MENU_ITEM_ID_ROTATE_SCREEN:
                                    {
                                        // Orientation 0 becomes 1 and any other value becomes 0;
                                        // the new orientation is saved at once.
                                        int orientation = 0;
                                        if (GameCanvas.currentScreenOrientation == 0) {
                                            orientation = 1;
                                        }
                                        GameCanvas.getInstance().screenOrientationChange(orientation);
                                        GameCanvas.getInstance().saveCurrentScreenOrientation();
                                    }
                                    break;
                            }
                        }
                        break;
                }
                break;
            case STATE_ENTERING_HIGHSCORE:
                switch (msg) {
                    // Hides any earlier invalid-name message; the name itself keeps whatever
                    // createHighScoreName or earlier edits left.
                    case MSG_ENTER:
                        GameCanvas.getInstance().setupBackgroundMusic(145);
                        setCurrentScreenId(SCREEN_ID_ENTERING_HISCORE);
                        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_INVALID_NAME_TEXT].setVisible(false);
                        updateTouchRegions();
                        break;
                    case MSG_ACTION_UP:
                        // Up cycles the character '_' → 'A' → ... → 'Z' → '_', so 'Z' plus one
                        // wraps back to blank.
                        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_INVALID_NAME_TEXT].setVisible(false);
                        if (hiScoreName[hiScoreNameIndex] == '_') {
                            hiScoreName[hiScoreNameIndex] = 'A';
                        } else {
                            hiScoreName[hiScoreNameIndex]++;
                            if (hiScoreName[hiScoreNameIndex] > 'Z') {
                                hiScoreName[hiScoreNameIndex] = '_';
                            }
                        }
                        // a blank is not allowed before an entered character
                        if (hiScoreNameIndex + 1 < hiScoreName.length) {
                            if (hiScoreName[hiScoreNameIndex + 1] != '_') {
                                if (hiScoreName[hiScoreNameIndex] == '_') {
                                    hiScoreName[hiScoreNameIndex] = 'A';
                                }
                            }
                        }
                        // Only the edited character's label is refreshed.
                        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_NAME_CHARACTER_0 + hiScoreNameIndex].setText(hiScoreName[hiScoreNameIndex] + "");
                        break;
                    // Back clears all five characters and moves the arrows to the first one, but
                    // stays on this screen.
                    case MSG_ACTION_CANCEL:
                        clearHighScoreName();
                        updateTouchRegions();
                        break;
                    case MSG_ACTION_OK:
                        // Joins the five characters and cuts at the first blank: "AB_C_" becomes
                        // "AB", and a name starting with '_' becomes empty and shows the
                        // invalid-name text.
                        String newName = "";
                        for (int i = 0; i < hiScoreName.length; i++) {
                            newName = newName + hiScoreName[i];
                        }
                        if (newName.indexOf('_') != -1) {
                            newName = newName.substring(0, newName.indexOf('_'));
                        }
                        if (newName.equals("")) {
                            screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_INVALID_NAME_TEXT].setVisible(true);
                        } else {
                            GameCanvas.getInstance().notifyPlayerHasEnteredNewHighscore(newName);
                            updateHighscores();
                            // Once all levels are done, the outro follows the score entry;
                            // otherwise progress is saved and the pack picker is shown.
                            if (playerHasFinishedAllLevels) {
                                animatorSwitchToScreen(SCREEN_ID_OUTRO, STATE_OUTRO);
                            } else {
                                GameCanvas.getInstance().saveGameParams();
                                animatorSwitchToScreen(SCREEN_ID_LEVEL_PACKS, STATE_LEVEL_PACK_SELECTING);
                            }
                        }
                        break;
                    case MSG_ACTION_DOWN:
                        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_INVALID_NAME_TEXT].setVisible(false);
                        // Down cycles the other way: '_' → 'Z', and 'A' minus one becomes '_'. As
                        // with up, a blank before a filled character is replaced, here by 'Z'.
                        if (hiScoreName[hiScoreNameIndex] == '_') {
                            hiScoreName[hiScoreNameIndex] = 'Z';
                        } else {
                            hiScoreName[hiScoreNameIndex]--;
                            if (hiScoreName[hiScoreNameIndex] < 'A') {
                                hiScoreName[hiScoreNameIndex] = '_';
                            }
                        }
                        if (hiScoreNameIndex + 1 < hiScoreName.length) {
                            if (hiScoreName[hiScoreNameIndex + 1] != '_') {
                                if (hiScoreName[hiScoreNameIndex] == '_') {
                                    hiScoreName[hiScoreNameIndex] = 'Z';
                                }
                            }
                        }
                        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_NAME_CHARACTER_0 + hiScoreNameIndex].setText(hiScoreName[hiScoreNameIndex] + "");
                        break;
                    case MSG_ACTION_LEFT:
                        // The cursor stops at index 0. The up and down arrows move to x = first
                        // character x + 24 * index, matching the 24-pixel spacing used when the
                        // labels were built.
                        hiScoreNameIndex--;
                        if (hiScoreNameIndex < 0) {
                            hiScoreNameIndex = 0;
                        }
                        {
                            int x = screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_NAME_CHARACTER_0].getPositionX();
                            x += hiScoreNameIndex * 24;
                            screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_UP].setPositionX(x);
                            screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_DOWN].setPositionX(x);
                            updateTouchRegions();
                        }
                        break;
                    case MSG_ACTION_RIGHT:
                        // The cursor only moves right past a filled character, so it cannot go
                        // beyond the first blank, and it stops at index 4.
                        if (hiScoreName[hiScoreNameIndex] != '_') {
                            hiScoreNameIndex++;
                            if (hiScoreNameIndex > hiScoreName.length - 1) {
                                hiScoreNameIndex = hiScoreName.length - 1;
                            }
                        }
                        {
                            int x = screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_NAME_CHARACTER_0].getPositionX();
                            x += hiScoreNameIndex * 24;
                            screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_UP].setPositionX(x);
                            screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_DOWN].setPositionX(x);
                            updateTouchRegions();
                        }
                        break;
                }
                break;
            case STATE_HIGHSCORES:
                switch (msg) {
                    case MSG_ENTER:
                        setCurrentScreenId(SCREEN_ID_HIGHSCORES);
                        updateTouchRegions();
                        break;
                    case MSG_ACTION_CANCEL:
                        animatorSwitchToScreen(SCREEN_ID_MAIN, STATE_MAIN_MENU);
                        break;
                    case MSG_ACTION_OK:
                        animatorSwitchToScreen(SCREEN_ID_STATS, STATE_STATISTICS);
                        break;
                }
                break;
            case STATE_STATISTICS:
                switch (msg) {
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
            case STATE_HELP:
                switch (msg) {
                    case MSG_ENTER:
                       // Entry resets the scroll to the top and sets the timer to three timeouts,
                       // 60 updates, before the idle scroll starts.
                       desiredOffsetY = 0;
                        setCurrentScreenId(SCREEN_ID_HELP);
                        screens[SCREEN_ID_HELP][SCREEN_ELEMENT_ID_POPUP].setOffsetY(0);
                        updateTouchRegions();
                        popupTimer = POPUP_TIMEOUT * 3;
                        break;
                    case MSG_UPDATE:
                        updatePopup(SCREEN_ID_HELP);
                        break;
                    case MSG_ACTION_UP:
                        // Up scrolls half a canvas toward the start, capped at offset 0.
                        desiredOffsetY += canvasHeight / 2;
                        desiredOffsetY = Math.min(desiredOffsetY, 0);
                        break;
                    case MSG_ACTION_DOWN:
                        {
                            // Down scrolls half a canvas, floored at h - realHeight, the offset
                            // where the text's end meets the window's bottom. A window of 323 with
                            // text of 1000 floors at -677.
                            int h = screens[SCREEN_ID_HELP][SCREEN_ELEMENT_ID_POPUP].getHeight();
                            int realHeight = screens[SCREEN_ID_HELP][SCREEN_ELEMENT_ID_POPUP].getPopupComponentHeight();
                            desiredOffsetY -= canvasHeight / 2;
                            desiredOffsetY = Math.max(desiredOffsetY, h - realHeight);
                        }
                        break;
                    case MSG_ACTION_CANCEL:
                    case MSG_ACTION_OK:
                        // Help and about are reached from the info screen, so both back and OK
                        // return there.
                        animatorSwitchToScreen(SCREEN_ID_INFO, STATE_INFO);
                        break;
                }
                break;
            case STATE_ABOUT:
                switch (msg) {
                    case MSG_ENTER:
                        // Same scrolling as help, applied to the about popup.
                        popupTimer = POPUP_TIMEOUT * 3;
                        desiredOffsetY = 0;
                        setCurrentScreenId(SCREEN_ID_ABOUT);
                        screens[SCREEN_ID_ABOUT][SCREEN_ELEMENT_ID_POPUP].setOffsetY(0);
                        updateTouchRegions();
                        break;
                    case MSG_UPDATE:
                        updatePopup(SCREEN_ID_ABOUT);
                        break;
                    case MSG_ACTION_UP:
                        desiredOffsetY += canvasHeight / 2;
                        desiredOffsetY = Math.min(desiredOffsetY, 0);
                        break;
                    case MSG_ACTION_DOWN:
                        {
                            int h = screens[SCREEN_ID_ABOUT][SCREEN_ELEMENT_ID_POPUP].getHeight();
                            int realHeight = screens[SCREEN_ID_ABOUT][SCREEN_ELEMENT_ID_POPUP].getPopupComponentHeight();
                            desiredOffsetY -= canvasHeight / 2;
                            desiredOffsetY = Math.max(desiredOffsetY, h - realHeight);
                        }
                        break;
                    case MSG_ACTION_CANCEL:
                    case MSG_ACTION_OK:
                        animatorSwitchToScreen(SCREEN_ID_INFO, STATE_INFO);
                        break;
                }
                break;
            case STATE_CLEAR_HISCORES_QUESTION:
                switch (msg) {
                    case MSG_ENTER:
                        {
                            // Rebuilds the question text on entry since the same question screen
                            // serves three questions.
                            setCurrentScreenId(SCREEN_ID_QUESTION);
                            int w = canvasWidth - 20;
                            String text[] = Utils.splitTextToLines(GameCanvas.getInstance().getText(25), w, menuFontNormal);
                            screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_TEXT_0].setText(text);
                            updateTouchRegions();
                        }
                        break;
                    case MSG_SELECT_MENU_ITEM:
                        if (currentMenuItem == param) {
                            if (currentMenuItem == 0) {
                                processMessage(MSG_ACTION_OK, PARAM_NONE);
                            } else {
                                processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
                            }
                        } else {
                            selectMenuItem(param);
                        }
                        break;
                    case MSG_ACTION_CANCEL:
                        animatorSwitchToScreen(SCREEN_ID_SETTINGS, STATE_SETTINGS);
                        break;
                    // Resets stored scores, refreshes the score screen and goes back to settings.
                    case MSG_ACTION_OK:
                        GameCanvas.getInstance().notifyResetHiscores();
                        updateHighscores();
                        animatorSwitchToScreen(SCREEN_ID_SETTINGS, STATE_SETTINGS);
                        break;
                }
                break;
            case STATE_CLEAR_GAME_PROGRESS_QUESTION:
                switch (msg) {
                    case MSG_ENTER:
                        {
                            setCurrentScreenId(SCREEN_ID_QUESTION);
                            int w = canvasWidth - 20;
                            String text[] = Utils.splitTextToLines(GameCanvas.getInstance().getText(26), w, menuFontNormal);
                            screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_TEXT_0].setText(text);
                            updateTouchRegions();
                            selectNextMenuItem();
                        }
                        break;
                    case MSG_EXIT:
                        deselectMenuItems();
                        break;
                    case MSG_ACTION_CANCEL:
                        animatorSwitchToScreen(SCREEN_ID_SETTINGS, STATE_SETTINGS);
                        break;
                    case MSG_ACTION_LEFT:
                    case MSG_ACTION_UP:
                        selectPreviousMenuItem();
                        break;
                    case MSG_SELECT_MENU_ITEM:
                        if (currentMenuItem == param) {
                            processMessage(MSG_ACTION_OK, PARAM_NONE);
                        } else {
                            selectMenuItem(param);
                        }
                        break;
                    case MSG_ACTION_RIGHT:
                    case MSG_ACTION_DOWN:
                        selectNextMenuItem();
                        break;
                    case MSG_ACTION_OK:
                        // Branches on the chosen button's id: yes resets progress, the name and
                        // the score screens; no behaves like back.
                        switch (getCurrentMenuItemId()) {
                            case MENU_ITEM_ID_YES:
                                GameCanvas.getInstance().notifyResetGame();
                                clearHighScoreName();
                                updateHighscores();
                                updateStatistics();
                                animatorSwitchToScreen(SCREEN_ID_SETTINGS, STATE_SETTINGS);
                                break;
                            case MENU_ITEM_ID_NO:
                                processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
                                break;
                        }
                        break;
                }
                break;
            case STATE_EXIT_GAME_QUESTION:
                switch (msg) {
                    case MSG_ENTER:
                        {
                            setCurrentScreenId(SCREEN_ID_QUESTION);
                            int w = canvasWidth - 20;
                            String text[] = Utils.splitTextToLines(GameCanvas.getInstance().getText(24), w, menuFontNormal);
                            screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_TEXT_0].setText(text);
                            updateTouchRegions();
                            selectNextMenuItem();
                        }
                        break;
                    case MSG_SELECT_MENU_ITEM:
                        if (currentMenuItem == param) {
                            processMessage(MSG_ACTION_OK, PARAM_NONE);
                        } else {
                            selectMenuItem(param);
                        }
                        break;
                    case MSG_EXIT:
                        deselectMenuItems();
                        break;
                    case MSG_ACTION_LEFT:
                    case MSG_ACTION_UP:
                        selectPreviousMenuItem();
                        break;
                    case MSG_ACTION_RIGHT:
                    case MSG_ACTION_DOWN:
                        selectNextMenuItem();
                        break;
                    case MSG_ACTION_CANCEL:
                        animatorSwitchToScreen(SCREEN_ID_MAIN, STATE_MAIN_MENU);
                        break;
                    case MSG_ACTION_OK:
                        // Yes leaves the game through GameCanvas; no returns to the main menu like
                        // back.
                        switch (getCurrentMenuItemId()) {
                            case MENU_ITEM_ID_YES:
                                GameCanvas.getInstance().notifyExitGame();
                                break;
                            case MENU_ITEM_ID_NO:
                                processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
                                break;
                        }
                        break;
                }
                break;
            case STATE_GMG:
                switch (msg) {
                    case MSG_ENTER:
                        // The config is read again on every entry, because cleanGMG drops the
                        // images when the main menu is entered.
                        loadGmgConfig();
                        setCurrentScreenId(SCREEN_ID_GMG);
                        updateTouchRegions();
                        selectIgaItem(gmgCurrentItem);
                        break;
                    case MSG_ACTION_CANCEL:
                        animatorSwitchToScreen(SCREEN_ID_MAIN, STATE_MAIN_MENU);
                        break;
                    case MSG_ACTION_OK:
                        // Opens the current item's URL through GameCanvas and stays on this
                        // screen.
                        GameCanvas.getInstance().notifyOpenMoreGamesUrl(gmgUrls[gmgCurrentItem]);
                        break;
                    case MSG_UPDATE:
                        updateGmg();
                        break;
                    case MSG_ACTION_LEFT:
                        // Keys wrap around the item list, whereas drag gestures in
                        // processTouchInput stop at either end.
                        selectPreviousIgaItem();
                        break;
                    case MSG_ACTION_RIGHT:
                        selectNextIgaItem();
                        break;
                }
                break;
            case STATE_INTRO:
                switch (msg) {
                    case MSG_ENTER:
                        // Each intro image lasts 2200 ms, matching the fade of 500 + 1200 + 500
                        // ms, so the fade cycle ends as the image changes.
                        timerIntro = 2200;
                        setCurrentScreenId(SCREEN_ID_INTRO);
                        currentIntroImage = 0;
                        initializeIntroScreen();
                        Utils.initAnimatedFadeTriple(500, 1200, 500);
                        break;
                    case MSG_EXIT:
                        // The intro resources are released when leaving, whichever way the intro
                        // ends.
                        ResourceManager.getInstance().unloadQueue(Config.introResourcesQueue, GameCanvas.getInstance().getActiveLanguage());
                        break;
                    case MSG_ACTION_CANCEL:
                        GameCanvas.getInstance().notifyExitGame();
                        break;
                    case MSG_ACTION_OK:
                        // OK cuts the current image short; the next MSG_UPDATE advances to the
                        // next image.
                        timerIntro = 0;
                        break;
                    case MSG_UPDATE:
                        Utils.updateAnimatedFadeTriple(param);
                        timerIntro -= param;
                        if (timerIntro <= 0) {
                            currentIntroImage++;
                            Utils.initAnimatedFadeTriple(500, 1200, 500);
                            if (currentIntroImage < Config.NUM_INTRO_SCREENS) {
                                timerIntro = 2200;
                                screens[currentScreenId][SCREEN_ELEMENT_ID_BACKGROUND].setImage(Config.introCfg[currentIntroImage]);
                                if (currentIntroImage == Config.NUM_INTRO_SCREENS - 1) {
                                }
                            } else {
                                // After the last image the background sprites are built and
                                // loading of the menu resources begins.
                                initializeNewMenuSprites();
                                switchState(STATE_LOADING_RESOURCES);
                            }
                        }
                        break;
                }
                break;
            case STATE_SOUND_QUESTION:
                switch (msg) {
                    case MSG_ENTER:
                        // Builds the screen, sets up the touch regions and starts a fade of type
                        // 0; yes or no picks the audio mode and moves on to loading.
                        initializeNewMenuSprites();
                        setCurrentScreenId(SCREEN_ID_SOUND_QUESTION);
                        initializeSoundQuestionScreen();
                        updateTouchRegions();
                        Utils.initAnimatedFade(0, 500);
                        break;
                    case MSG_ACTION_OK:
                        GameCanvas.getInstance().notifySetupAudio(true);
                        switchState(STATE_LOADING_RESOURCES);
                        break;
                    case MSG_ACTION_CANCEL:
                        GameCanvas.getInstance().notifySetupAudio(false);
                        switchState(STATE_LOADING_RESOURCES);
                        break;
                    case MSG_UPDATE:
                        Utils.updateAnimatedFade(param);
                        break;
                }
                break;
            case STATE_LOADING_RESOURCES:
                switch (msg) {
                    case MSG_ENTER:
                        setCurrentScreenId(SCREEN_ID_LOADING_RESOURCES);
                        initializeLoadingResourcesScreen();
                        // Loading runs with a max accumulated time of 1, restored to 2 on exit.
                        GameCanvas.getInstance().setMaxAccumulatedTime(1);
                        ResourceManager.getInstance().startLoading(Config.menuAndGameResourcesQueue, GameCanvas.getInstance().getActiveLanguage());
                        break;
                    case MSG_EXIT:
                        GameCanvas.getInstance().setMaxAccumulatedTime(2);
                        break;
                    case MSG_UPDATE:
                        // One loading step per update, so the bar in paint can advance between
                        // steps.
                        if (!ResourceManager.getInstance().isResourceLoadingFinished()) {
                            ResourceManager.getInstance().tickLoading();
                        } else {
                            // When loading is done the screens are built and the main screen
                            // slides in directly. There is no hide phase because nothing was shown
                            // before it.
                            initialize();
                            animatorCurrentScreenId = SCREEN_ID_MAIN;
                            animatorNextState = STATE_MAIN_MENU;
                            switchState(STATE_SHOW_SCREEN_ANIMATION);
                        }
                        break;
                    case MSG_ACTION_CANCEL:
                        GameCanvas.getInstance().notifyExitGame();
                        break;
                }
                break;
            case STATE_LANGUAGE_SELECTION:
                switch (msg) {
                    // The flags slide in through a fade of type 0, and input is ignored until that
                    // fade ends.
                    case MSG_ENTER:
                        initializeNewMenuSprites();
                        initializeLanguageSelectionScreen();
                        setCurrentScreenId(SCREEN_ID_LANGUAGE_SELECTION);
                        selectMenuItem(SCREEN_ELEMENT_ID_FLAG_0);
                        updateTouchRegions();
                        Utils.initAnimatedFade(0, 500);
                        languageSelectionFading = true;
                        break;
                    case MSG_EXIT:
                        deselectMenuItems();
                        break;
                    case MSG_ACTION_LEFT:
                    case MSG_ACTION_UP:
                        {
                            if (!languageSelectionFading) {
                                selectFlagPrevious();
                            }
                        }
                        break;
                    case MSG_SELECT_MENU_ITEM:
                        if (!languageSelectionFading) {
                            if (currentMenuItem == param) {
                                processMessage(MSG_ACTION_OK, PARAM_NONE);
                            } else {
                                selectMenuItem(param);
                            }
                        }
                        break;
                    case MSG_ACTION_RIGHT:
                    case MSG_ACTION_DOWN:
                        {
                            if (!languageSelectionFading) {
                                selectFlagNext();
                            }
                        }
                        break;
                    // The language change is confirmed by a fade of type 1; when that fade ends,
                    // MSG_UPDATE moves on to the intro.
                    case MSG_LANGUAGE_CHANGED:
                        Utils.initAnimatedFade(1, 500);
                        languageSelectionFading = true;
                        break;
                    case MSG_ACTION_OK:
                        {
                            if (!languageSelectionFading) {
                                // Only a selected flag sets the language; its index is the slot
                                // offset from FLAG_0.
                                if (currentMenuItem >= SCREEN_ELEMENT_ID_FLAG_0 && currentMenuItem <= SCREEN_ELEMENT_ID_FLAG_4) {
                                    GameCanvas.getInstance().notifySetLanguage(currentMenuItem - SCREEN_ELEMENT_ID_FLAG_0);
                                }
                            }
                        }
                        break;
                    case MSG_ACTION_CANCEL:
                        {
                            GameCanvas.getInstance().notifyExitGame();
                        }
                        break;
                    case MSG_UPDATE:
                        if (languageSelectionFading) {
                            Utils.updateAnimatedFade(param);
                            if (Utils.hasAnimatedFadeEnded()) {
                                languageSelectionFading = false;
                                if (Utils.getAnimatedFadeType() == 1) {
                                    switchState(STATE_INTRO);
                                }
                            }
                        }
                        break;
                }
                break;
            case STATE_LANGUAGE_SELECTION_SETTINGS:
                switch (msg) {
                    case MSG_ENTER:
                        setCurrentScreenId(SCREEN_ID_LANGUAGE_SELECTION_IN_SETTINGS);
                        updateTouchRegions();
                        // Highlights the flag of the active language on entry.
                        selectMenuItem(SCREEN_ELEMENT_ID_FLAG_0 + GameCanvas.getInstance().getActiveLanguage());
                        break;
                    case MSG_EXIT:
                        deselectMenuItems();
                        break;
                    case MSG_ACTION_LEFT:
                    case MSG_ACTION_UP:
                        selectFlagPrevious();
                        break;
                    case MSG_ACTION_RIGHT:
                    case MSG_ACTION_DOWN:
                        selectFlagNext();
                        break;
                    case MSG_LANGUAGE_CHANGED:
                        // Every screen is rebuilt so its texts come from the new language before
                        // settings slides back in.
                        rebuildScreens();
                        animatorSwitchToScreen(SCREEN_ID_SETTINGS, STATE_SETTINGS);
                        break;
                    case MSG_ACTION_OK:
                        if (currentMenuItem >= SCREEN_ELEMENT_ID_FLAG_0 && currentMenuItem <= SCREEN_ELEMENT_ID_FLAG_4) {
                            GameCanvas.getInstance().notifySetLanguage(currentMenuItem - SCREEN_ELEMENT_ID_FLAG_0);
                        }
                        break;
                    case MSG_ACTION_CANCEL:
                        animatorSwitchToScreen(SCREEN_ID_SETTINGS, STATE_SETTINGS);
                        break;
                    case MSG_SELECT_MENU_ITEM:
                        if (currentMenuItem == param) {
                            processMessage(MSG_ACTION_OK, PARAM_NONE);
                        } else {
                            selectMenuItem(param);
                        }
                        break;
                }
                break;
            case STATE_WAITING_FOR_INTRO_RESOURCES_TO_BE_LOADED:
                switch (msg) {
                    case MSG_LANGUAGE_CHANGED:
                        switchState(STATE_INTRO);
                        break;
                    case MSG_ACTION_CANCEL:
                        GameCanvas.getInstance().notifyExitGame();
                        break;

                    // Asks GameCanvas each update to apply the saved language, until
                    // MSG_LANGUAGE_CHANGED arrives and the intro starts.
                    case MSG_UPDATE:
                        {
                            GameCanvas gameCanvas = GameCanvas.getInstance();
                            gameCanvas.notifySetLanguage(gameCanvas.getActiveLanguage());
                        }
                        break;
                }
                break;
            case STATE_GMG_EXIT_APP_AND_OPEN_BROWSER_QUESTION:
                switch (msg) {
                    case MSG_ENTER:
                        setCurrentScreenId(SCREEN_ID_GMG_EXIT_APP_AND_OPEN_BROWSER_QUESTION);
                        updateTouchRegions();
                        break;
                    case MSG_ACTION_CANCEL:
                        switchState(STATE_GMG);
                        break;
                    // Opens the item's URL and then leaves the game.
                    case MSG_ACTION_OK:
                        GameCanvas.getInstance().notifyOpenMoreGamesUrl(gmgUrls[gmgCurrentItem]);
                        GameCanvas.getInstance().notifyExitGame();
                        break;
                }
                break;
            case STATE_GMG_DISPLAYING_URL:
                switch (msg) {
                    case MSG_ENTER:
                        {
                            // The previous URL chunk is destroyed before a new one is made; the
                            // text is the label, a blank line and the URL, wrapped to canvasWidth
                            // - 10.
                            GameCanvas.getInstance().destroyTextChunk(gmgUrlTextChunkId);
                            setCurrentScreenId(SCREEN_ID_GMG_STATIC);
                            updateTouchRegions();
                            String text = GameCanvas.getInstance().getText(46) + ":\n\n" + gmgUrls[gmgCurrentItem];
                            gmgUrlTextChunkId = GameCanvas.getInstance().createTextChunk(text, menuFontNormal, canvasWidth - 10, "\n", -1);
                        }
                        break;
                    case MSG_ACTION_CANCEL:
                        switchState(STATE_GMG);
                        break;
                }
                break;
            case STATE_OUTRO:
                switch (msg) {
                    case MSG_ENTER:
                        {
                            setCurrentScreenId(SCREEN_ID_OUTRO);
                            updateTouchRegions();
                            String text = GameCanvas.getInstance().getText(21);
                            textChunkIdOutroMessage = GameCanvas.getInstance().createTextChunk(text, menuFontNormal, canvasWidth - 20, "\n", -1);
                            GameCanvas.getInstance().notifyPlaySfx(151);
                            // With a font size of 16 the text rises 16 px per second, or 160 after
                            // OK. It starts with its centre half a chunk below the bottom edge,
                            // and the OK button stays hidden until it arrives.
                            levelFinishMessageStepPerSecondFP = -Utils.toFixedPoint(menuFontNormal.getFontSize());
                            levelFinishMessageFastStepPerSecondFP = levelFinishMessageStepPerSecondFP * LEVEL_FINISH_MESSAGE_STEP_MULTIPLIER_FOR_ANIMATION_SPEEDUP;
                            levelFinishMessagePositionYFP = Utils.toFixedPoint(canvasHeight + GameCanvas.getInstance().getTextChunkHeight(textChunkIdOutroMessage) / 2);
                            levelFinishMessagePositionY = Utils.toInteger(levelFinishMessagePositionYFP);
                            levelFinishedMessageAnimationFinished = false;
                            screens[SCREEN_ID_OUTRO][SCREEN_ELEMENT_ID_MENU_ITEM_0].setVisible(false);
                        }
                        break;
                    case MSG_ACTION_OK:
                    case MSG_SELECT_MENU_ITEM:
                        // The first OK only speeds up the text; once the text has arrived, OK goes
                        // to the main menu.
                        if (levelFinishedMessageAnimationFinished) {
                            animatorSwitchToScreen(SCREEN_ID_MAIN, STATE_MAIN_MENU);
                        } else {
                            levelFinishMessageStepPerSecondFP = levelFinishMessageFastStepPerSecondFP;
                        }
                        break;
                    case MSG_UPDATE:
                        if (!levelFinishedMessageAnimationFinished) {
                            // param is turned into a fixed-point fraction by dividing by
                            // 1000000000 and then scaled by the per-second step. The animation
                            // ends when the text centre reaches the canvas middle, and then the OK
                            // button appears.
                            int timeDeltaInSecondsFP = (int)Utils.div(Utils.toFixedPoint(param), 1000000000L);
                            levelFinishMessagePositionYFP += Utils.mul(timeDeltaInSecondsFP, levelFinishMessageStepPerSecondFP);
                            levelFinishMessagePositionY = Utils.toInteger(levelFinishMessagePositionYFP);
                            if (levelFinishMessagePositionY <= canvasHeight / 2) {
                                levelFinishedMessageAnimationFinished = true;
                                screens[SCREEN_ID_OUTRO][SCREEN_ELEMENT_ID_MENU_ITEM_0].setVisible(true);
                            }
                        }
                        break;
                }
                break;
            case STATE_SHOW_SCREEN_ANIMATION:
                {
                    switch (msg) {
                        case MSG_ENTER:
                            {
                                // The show phase switches to animatorNextScreenId and puts every
                                // element at its start position before the first update.
                                animatorPlaybackType = 0;
                                animatorCurrentScreenId = animatorNextScreenId;
                                setCurrentScreenId(animatorNextScreenId);
                                animatorInitialize(animatorCurrentScreenId);
                            }
                            break;
                        case MSG_UPDATE:
                            // After 800 ms the elements snap to their end positions and the state
                            // recorded by animatorSwitchToScreen or animatorShowScreen is entered.
                            animatorUpdate(animatorCurrentScreenId, param);
                            if (isAnimatorFinished()) {
                                animatorFinalize(animatorCurrentScreenId);
                                switchState(animatorNextState);
                            }
                            break;
                    }
                }
                break;
            case STATE_HIDE_SCREEN_ANIMATION:
                switch (msg) {
                    case MSG_ENTER:
                        {
                            // The hide phase slides the old screen's elements from their end
                            // positions back to their starts; then the show phase brings in the
                            // next screen.
                            animatorPlaybackType = 1;
                            animatorInitialize(animatorCurrentScreenId);
                        }
                        break;
                    case MSG_UPDATE:
                        animatorUpdate(animatorCurrentScreenId, param);
                        if (isAnimatorFinished()) {
                            animatorFinalize(animatorCurrentScreenId);
                            switchState(STATE_SHOW_SCREEN_ANIMATION);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Called once per MSG_UPDATE on help and about. A held pointer drags the text directly, a drag
     * gesture jumps a page, and otherwise the text eases toward desiredOffsetY or, after the timer
     * runs out, scrolls slowly on its own.
     */
    private void updatePopup(int screenId) {
        popupTimer -= 50;
        int offsetY;
        int h;
        int realHeight;
        offsetY = screens[screenId][SCREEN_ELEMENT_ID_POPUP].getOffsetY();
        h = screens[screenId][SCREEN_ELEMENT_ID_POPUP].getHeight();
        realHeight = screens[screenId][SCREEN_ELEMENT_ID_POPUP].getPopupComponentHeight();
        if (!GameCanvas.isPointerReleased())
        {
            // While the pointer is held the idle timer restarts. The first frame saves the press y
            // and offset; later frames set offset = saved offset - (press y - current y), so a
            // press at 400 dragged to 300 from -50 gives -150, clamped to [-realHeight, h].
            popupTimer = POPUP_TIMEOUT;
            if (GameCanvas.getInstance().isPointerDown()) {
                popupY = GameCanvas.getInstance().getPointerY();
                remOffsetY = offsetY;
            } else {
                offsetY = remOffsetY - (popupY - GameCanvas.getRealY());
                desiredOffsetY = offsetY;
                offsetY = Utils.clamp(offsetY, -realHeight, h);
            }
        }
        else
        {
            if (GameCanvas.getInstance().gestureDragOccurred())
            {
                // A gesture makes the timer negative so easing starts at once instead of waiting
                // for the timeout.
                popupTimer = -1;
                switch (GameCanvas.getInstance().getGestureDragDirection())
                {
                    // A drag up moves the text one canvas height toward negative offsets,
                    // a drag down toward positive. Each is clamped to the same range as dragging.
                    // Example: offset -100, canvas 800, realHeight 1200 gives -900.
                    case GameCanvas.GESTURE_DRAG_DIR_UP:
                        desiredOffsetY = offsetY - canvasHeight;
                        desiredOffsetY = Math.max(desiredOffsetY, -realHeight);
                        break;

                    case GameCanvas.GESTURE_DRAG_DIR_DOWN:
                        desiredOffsetY = canvasHeight + offsetY;
                        desiredOffsetY = Math.min(desiredOffsetY, h);
                        break;
                }
            }
            else 
            {
                if (popupTimer < 0)
                {
                    if (desiredOffsetY == offsetY)
                    {
                        // idle: scroll the text slowly and wrap around
                        --offsetY;
                        if (offsetY < -realHeight) {
                            offsetY = h;
                        }
                        desiredOffsetY = offsetY;
                    } else {
                        // The step is 5% of the remaining distance but at least 1 px; 200 px away
                        // gives 10, 10 px away gives 1. The compound assignment truncates the
                        // float result, and the clamp stops any overshoot.
                        int d = Math.abs(desiredOffsetY - offsetY);
                        if (desiredOffsetY > offsetY)
                        {
                            offsetY += Math.max(1, GameMenu.POPUP_SPEED * d);
                            if (desiredOffsetY < offsetY) {
                                offsetY = desiredOffsetY;

                            }
                        }
                        if (desiredOffsetY < offsetY)
                        {
                            offsetY -= Math.max(1, GameMenu.POPUP_SPEED * d);
                            if (desiredOffsetY > offsetY) {
                                offsetY = desiredOffsetY;

                            }
                        }
                    }
                }
            }
        }
        screens[screenId][SCREEN_ELEMENT_ID_POPUP].setOffsetY(offsetY);
    }

    /**
     * Slot 0, the background, is never moved. For a show the elements go to their start positions,
     * for a hide to their end positions.
     */
    private void animatorInitialize(int screenId) {
        animatorCurrentTime = 0;
        for (int i = 1; i < NUM_SCREEN_ELEMENTS; i++) {
            ScreenElement screenElement = screens[screenId][i];
            if (screenElement != null) {
                switch (animatorPlaybackType) {
                    case 0:
                        screenElement.setPositionX(animatorStartPositionX[screenId][i]);
                        screenElement.setPositionY(animatorStartPositionY[screenId][i]);
                        break;
                    case 1:
                        screenElement.setPositionX(animatorEndPositionX[screenId][i]);
                        screenElement.setPositionY(animatorEndPositionY[screenId][i]);
                        break;
                }
            }
        }
    }

    /**
     * Snaps every element past slot 0 to where the animation ends, which also covers the last step
     * that animatorUpdate skips once time reaches 800.
     */
    private void animatorFinalize(int screenId) {
        for (int i = 1; i < NUM_SCREEN_ELEMENTS; i++) {
            ScreenElement screenElement = screens[screenId][i];
            if (screenElement != null) {
                switch (animatorPlaybackType) {
                    case 0:
                        screenElement.setPositionX(animatorEndPositionX[screenId][i]);
                        screenElement.setPositionY(animatorEndPositionY[screenId][i]);
                        break;
                    case 1:
                        screenElement.setPositionX(animatorStartPositionX[screenId][i]);
                        screenElement.setPositionY(animatorStartPositionY[screenId][i]);
                        break;
                }
            }
        }
    }

    /**
     * Linear slide over 800 ms: new = start + t * distance / 800, with the multiplication done
     * first to keep integer precision. From -200 to 100 at t = 400 this gives -50. Only slots 8
     * and up move; slots 1 to 7 jump at the start and at the end.
     */
    private void animatorUpdate(int screenId, int timeDelta) {
        animatorCurrentTime += timeDelta;
        if (!isAnimatorFinished())
        {
            for (int i = 8; i < NUM_SCREEN_ELEMENTS; i++) {
                ScreenElement screenElement = screens[screenId][i];
                if (screenElement != null) {
                    int startX, startY, distanceX, distanceY, newX, newY;

                    startX = animatorStartPositionX[screenId][i];
                    distanceX = animatorEndPositionX[screenId][i] - startX;
                    if (animatorPlaybackType == 1) {
                        startX = animatorEndPositionX[screenId][i];
                        distanceX = animatorStartPositionX[screenId][i] - startX;
                    }
                    newX = startX + animatorCurrentTime * distanceX / 800;
                    screenElement.setPositionX(newX);

                    startY = animatorStartPositionY[screenId][i];
                    distanceY = animatorEndPositionY[screenId][i] - startY;
                    if (animatorPlaybackType == 1) {
                        startY = animatorEndPositionY[screenId][i];
                        distanceY = animatorStartPositionY[screenId][i] - startY;
                    }
                    newY = startY + animatorCurrentTime * distanceY / 800;
                    screenElement.setPositionY(newY);
                }
            }
        }
    }

    /**
     * Remembers the screen on show as the one to hide, then the hide and show states run in turn
     * before stateToSet is entered.
     */
    private void animatorSwitchToScreen(int screenId, int stateToSet) {
        animatorCurrentScreenId = currentScreenId;
        animatorNextScreenId = screenId;
        animatorNextState = stateToSet;
        switchState(STATE_HIDE_SCREEN_ANIMATION);
    }

    /**
     * Skips the hide phase and makes the new screen current at once; used when the menu was
     * hidden.
     */
    private void animatorShowScreen(int screenId, int stateToSet) {
        setCurrentScreenId(screenId);
        animatorNextScreenId = screenId;
        animatorCurrentScreenId = screenId;
        animatorNextState = stateToSet;
        switchState(STATE_SHOW_SCREEN_ANIMATION);
    }

    /**
     * Slides last 800 ms of accumulated update deltas.
     */
    private boolean isAnimatorFinished() {
        return animatorCurrentTime >= 800;
    }

    public void notifyUpdateStatistics()
    {
       updateStatistics();
    }

    private void updateStatistics() {
    }

    private void updateHighscores() {
    }

    /**
     * Must run after the menu resources have loaded: it builds every screen, then fills
     * hiScoreName from the player name, which needs the name-entry labels to exist.
     */
    public void initialize() 
    {
        initializeScreens();
        createHighScoreName();
    }
    /**
     * Both step with wraparound and then refresh the description text for the new item.
     */
    private void selectNextIgaItem() {
        gmgCurrentItem++;
        if (gmgCurrentItem > gmgNumItems - 1) {
            gmgCurrentItem = 0;
        }
        selectIgaItem(gmgCurrentItem);
    }

    private void selectPreviousIgaItem() {
        gmgCurrentItem--;
        if (gmgCurrentItem < 0) {
            gmgCurrentItem = gmgNumItems - 1;
        }
        selectIgaItem(gmgCurrentItem);
    }

    /**
     * Wraps the item's text to canvasWidth - 10 in the font of the gmg text slot.
     */
    private void selectIgaItem(int index) {
        String currentTextLines[] = Utils.splitTextToLines(gmgTexts[index], canvasWidth - 10, screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_TEXT_0].getFont());
        screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_TEXT_0].setText(currentTextLines);
    }

    /**
     * Scans forward from currentMenuItem with wraparound, at most one full pass over the row, for
     * a non-null slot with a non-negative id. With currentMenuItem at -1 the scan starts at slot
     * 0. If nothing qualifies the selection becomes -1.
     */
    private void selectNextMenuItem() {
        int elementsChecked = 0;
        boolean found;
        int newMenuItem = currentMenuItem;
        do {
            newMenuItem++;
            elementsChecked++;
            if (newMenuItem >= screens[currentScreenId].length) {
                newMenuItem = 0;
            }
            found = (screens[currentScreenId][newMenuItem] != null && screens[currentScreenId][newMenuItem].getId() >= 0);
        } while (!found && elementsChecked < screens[currentScreenId].length);
        if (found) {
            selectMenuItem(newMenuItem);
        } else {
            currentMenuItem = -1;
        }
    }

    /**
     * Mirror of selectNextMenuItem: scans backward from currentMenuItem, wrapping from slot 0 to
     * the last slot.
     */
    private void selectPreviousMenuItem() {
        int elementsChecked = 0;
        boolean found;
        int newMenuItem = currentMenuItem;
        do {
            newMenuItem--;
            elementsChecked++;
            if (newMenuItem < 0) {
                newMenuItem = screens[currentScreenId].length - 1;
            }
            found = (screens[currentScreenId][newMenuItem] != null && screens[currentScreenId][newMenuItem].getId() >= 0);
        } while (!found && elementsChecked < screens[currentScreenId].length);
        if (found) {
            selectMenuItem(newMenuItem);
        } else {
            currentMenuItem = -1;
        }
    }

    /**
     * Clears the old highlight first, so at most one slot is selected. A null target leaves
     * nothing selected; otherwise the selected button label gets menuFontSelected and the others
     * menuFontNormal.
     */
    private void selectMenuItem(int menuItem) {
        if (currentMenuItem >= 0 && screens[currentScreenId][currentMenuItem] != null) {
            screens[currentScreenId][currentMenuItem].setSelected(false);
        }

        if (screens[currentScreenId][menuItem] == null) {
            currentMenuItem = -1;
        } else {
            screens[currentScreenId][menuItem].setSelected(true);
            currentMenuItem = menuItem;

            // change font for selected item
            for (int i = SCREEN_ELEMENT_ID_MENU_ITEM_0; i < SCREEN_ELEMENT_ID_MENU_ITEM_9; i++) {
                if (screens[currentScreenId][i] != null) {
                    if (i == menuItem) {
                        screens[currentScreenId][i].setFont(menuFontSelected);
                    } else {
                        screens[currentScreenId][i].setFont(menuFontNormal);
                    }
                }
            }
        }
    }

    /**
     * Ignores slot numbers out of range and empty slots. Button labels go back to the normal font,
     * and currentMenuItem becomes -1 only if it pointed at this slot.
     */
    private void deselectMenuItem(int menuItem)
    {
        if (menuItem >= 0 && menuItem < screens[currentScreenId].length && screens[currentScreenId][menuItem] != null) 
        {
            if (menuItem >= SCREEN_ELEMENT_ID_MENU_ITEM_0 && menuItem <= SCREEN_ELEMENT_ID_MENU_ITEM_9) {
                screens[currentScreenId][menuItem].setFont(menuFontNormal);
            }

            screens[currentScreenId][menuItem].setSelected(false);
            if (currentMenuItem == menuItem) {
                currentMenuItem = -1;
            }
        }
    }

    /**
     * Works on currentScreenId. State exit handlers call it while their own screen is still
     * current, since the next screen only becomes current in the show phase.
     */
    private void deselectMenuItems() {
        for (int i = 0; i < screens[currentScreenId].length; i++) {
            deselectMenuItem(i);
        }
    }

    /**
     * Copies the player name into the first characters and blanks the rest. It expects
     * getPlayerName() to have at most five characters, the length of hiScoreName.
     */
    public void createHighScoreName() {
        int i;
        for (i = 0; i < GameCanvas.getInstance().getPlayerName().length(); i++) {
            hiScoreName[i] = GameCanvas.getInstance().getPlayerName().charAt(i);
        }
        for (i = GameCanvas.getInstance().getPlayerName().length(); i < hiScoreName.length; i++) {
            hiScoreName[i] = '_';
        }
        updateHighscoreNameScreenElements();
    }

    /**
     * Resets the name to five blanks and puts the cursor and its arrows back at the first
     * character.
     */
    public void clearHighScoreName() {
        for (int i = 0; i < hiScoreName.length; i++) {
            hiScoreName[i] = '_';
        }
        hiScoreNameIndex = 0;
        int x = screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_NAME_CHARACTER_0].getPositionX();
        x += hiScoreNameIndex * 24;
        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_UP].setPositionX(x);
        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_DOWN].setPositionX(x);
        updateHighscoreNameScreenElements();
    }

    /**
     * Shows hiScoreName only for as many characters as the player name has; the remaining labels
     * are set to "_" whatever hiScoreName holds there.
     */
    private void updateHighscoreNameScreenElements() {
        int i;
        for (i = 0; i < GameCanvas.getInstance().getPlayerName().length(); i++) {
            screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_NAME_CHARACTER_0 + i].setText(hiScoreName[i] + "");
        }
        for (i = GameCanvas.getInstance().getPlayerName().length(); i < hiScoreName.length; i++) {
            screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_NAME_CHARACTER_0 + i].setText("_");
        }
    }

    /**
     * Advances the animated background items by the frame time.
     */
    private void updateNewMenuElements(int timeDeltaMs) {
        for (int i = 0; i < newMenuItems.length; i++) {
            if (newMenuItems[i] != null) {
                newMenuItems[i].update(timeDeltaMs);
            }
        }
    }

    /**
     * Frame order: background animation, then input, then MSG_UPDATE with the same delta. Input
     * handled in a frame therefore takes effect before that frame's update step.
     */
    public void update(int timeDeltaMs) {
        updateNewMenuElements(timeDeltaMs);
        processInput(timeDeltaMs);
        processMessage(MSG_UPDATE, timeDeltaMs);
    }

    private void processInput(int timeDelta) {
        GameCanvas gameCanvas = GameCanvas.getInstance();

        // Keeps currentLevelNumber in step with the icon picked by keys. Slot 41 in pack 1 gives
        // zero-based level 22, accepted only if it does not exceed the completed count, which
        // makes currentLevelNumber 23.
        if (currentScreenId == SCREEN_ID_LEVEL_SELECTING && currentMenuItem >= SCREEN_ELEMENT_ID_LEVEL_ICON_1 && currentMenuItem <= SCREEN_ELEMENT_ID_LEVEL_ICON_20) {
            int desiredLevel = currentLevelPack * 20 + currentMenuItem - SCREEN_ELEMENT_ID_LEVEL_ICON_1;
            if (desiredLevel <= gameCanvas.getNumberOfCompletedLevels()) {
                currentLevelNumber = desiredLevel + 1;
            }
        }
        // Hardware keys are read only when GameCanvas reports a key-driven device. Up and down are
        // exclusive, as are left and right; OK is checked on its own.
        if (GameCanvas.isXperiaPlay) {
            if (gameCanvas.isKeyDown(GameCanvas.KEY_UP | GameCanvas.KEY_2)) {
                processMessage(MSG_ACTION_UP, PARAM_NONE);
            } else if (gameCanvas.isKeyDown(GameCanvas.KEY_DOWN | GameCanvas.KEY_8)) {
                processMessage(MSG_ACTION_DOWN, PARAM_NONE);
            }

            if (gameCanvas.isKeyDown(GameCanvas.KEY_LEFT | GameCanvas.KEY_4)) {
                processMessage(MSG_ACTION_LEFT, PARAM_NONE);
            } else if (gameCanvas.isKeyDown(GameCanvas.KEY_RIGHT | GameCanvas.KEY_6)) {
                processMessage(MSG_ACTION_RIGHT, PARAM_NONE);
            }

            if (gameCanvas.isKeyDown(GameCanvas.KEY_SOFTKEY_OK | GameCanvas.KEY_5)) {
                processMessage(MSG_ACTION_OK, PARAM_NONE);
            }
        }

        // KEY_SOFTKEY_RIGHT is turned into MSG_ACTION_CANCEL on every device.
        if (gameCanvas.isKeyDown(GameCanvas.KEY_SOFTKEY_RIGHT)) {
            processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
        }

        // Touch handling runs after keys, and the cheat sequences watch both kinds of input.
        processTouchInput();
        processCheats();
    }
    
    
    private void processTouchInput() 
    {
        GameCanvas gameCanvas = GameCanvas.getInstance();
        // A new press clears any key-driven highlight and the pressed button; a release also
        // clears the pressed button.
        if (gameCanvas.isPointerDown())
        {
            pressedMenuItem = -1;
            deselectMenuItems();
        }
        if (GameCanvas.isPointerReleased())
        {
            pressedMenuItem = -1;
        }
        processTouchInputForMenuItemsSelection();
        if (currentScreenId == SCREEN_ID_GMG)
        {
            if (gameCanvas.gestureDragOccurred())
            {
                switch (gameCanvas.getGestureDragDirection())
                {
                    // A drag left moves to the next item and a drag right to the previous one.
                    // Nothing happens at either end of the list.
                    case GameCanvas.GESTURE_DRAG_DIR_LEFT:
                        if (gmgCurrentItem < gmgNumItems - 1)
                        {
                            processMessage(MSG_ACTION_RIGHT, PARAM_NONE);
                        }
                        break;

                    case GameCanvas.GESTURE_DRAG_DIR_RIGHT:
                        if (gmgCurrentItem > 0)
                        {
                            processMessage(MSG_ACTION_LEFT, PARAM_NONE);
                        }
                        break;

                }
            }
            else if (gameCanvas.gestureTapOccurred())
            {
                // A tap hits an item whose box starts at gmgX[i], is gmgMaxWidth wide and is as
                // tall as the image, centred vertically. A tap on the current item opens it and a
                // tap on another selects it. Scanning stops at the first item with no image.
                for (int i = 0; i < gmgNumItems; i++)
                {
                    final int px = gameCanvas.getPointerX();
                    final int py = gameCanvas.getPointerY();
                    if (gmgImage[i] == null)
                    {
                        return;
                    }
                    final int x = gmgX[i];
                    final int y = canvasHeight / 2 - gmgImage[i].getHeight() / 2;
                    final int w = gmgMaxWidth;
                    final int h = gmgImage[i].getHeight();

                    if (Utils.pointIsInRect(px, py, x, y, w, h))
                    {
                        if (i == gmgCurrentItem)
                        {
                            processMessage(MSG_ACTION_OK, PARAM_NONE);
                        }
                        else
                        {
                            gmgCurrentItem = i;
                            selectIgaItem(gmgCurrentItem);
                        }
                        clickSound(SOUND_MENU_BUTTON);
                    }
                }
            }
        }
        if (currentScreenId == SCREEN_ID_LEVEL_PACKS) 
        {
            // A leftward drag shows the next pack and a rightward drag the previous one; the pack
            // handlers keep the index within 0 to 4.
            if (gameCanvas.gestureDragOccurred()) 
            {
                switch (gameCanvas.getGestureDragDirection()) 
                {
                    case GameCanvas.GESTURE_DRAG_DIR_LEFT:
                        processMessage(MSG_ACTION_RIGHT, PARAM_NONE);
                        break;

                    case GameCanvas.GESTURE_DRAG_DIR_RIGHT:
                        processMessage(MSG_ACTION_LEFT, PARAM_NONE);
                        break;
                }
            } 
            else if (gameCanvas.gestureTapOccurred()) {
                // A tap on the centred card confirms it; a tap on another card makes it current
                // and recolours the clouds.
                for (int i = 0; i < 5; i++) 
                {
                    if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_LEVEL_PACK_1 + i)) 
                    {
                        if (i == currentLevelPack) 
                        {
                            processMessage(MSG_ACTION_OK, PARAM_NONE);
                        }
                        else 
                        {
                            currentLevelPack = i;
                            updateClouds();
                        }
                        clickSound(SOUND_MENU_BUTTON);
                        break;
                    }
                }
            }
        }

        if (currentScreenId == SCREEN_ID_LEVEL_SELECTING) 
        {
            if (gameCanvas.gestureTapOccurred()) 
            {
                // A tap on an unlocked icon sets the level and starts it at once; taps on locked
                // icons do nothing.
                for (int i = 0; i < 20; i++) 
                {
                    if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_LEVEL_ICON_1 + i)) 
                    {
                        int desiredLevel = currentLevelPack * 20 + i;
                        if (desiredLevel <= gameCanvas.getNumberOfCompletedLevels()) 
                        {
                            currentLevelNumber = desiredLevel + 1;
                            processMessage(MSG_ACTION_OK, PARAM_NONE);
                            clickSound(SOUND_MENU_BUTTON);
                            break;
                        }
                    }
                }
            }
        }

        if ((currentScreenId == SCREEN_ID_LANGUAGE_SELECTION || currentScreenId == SCREEN_ID_LANGUAGE_SELECTION_IN_SETTINGS)) 
        {
            if (gameCanvas.isPointerDown())
            {
                // On the flag screens a press selects and confirms a flag in one step and ends
                // touch handling for this frame.
                for (int i = 0; i < LANGUAGE_FLAGS_COUNT; i++) 
                {
                    if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_FLAG_0 + i)) 
                    {
                        currentMenuItem = SCREEN_ELEMENT_ID_FLAG_0 + i;
                        processMessage(MSG_ACTION_OK, PARAM_NONE);
                        clickSound(SOUND_MENU_BUTTON);
                        return;
                    }
                }
            }
        }

        // Only the first region under the press acts, in the order below. Regions belong to the
        // current screen because updateTouchRegions rebuilds them per screen.
        if (gameCanvas.isPointerDown())
        {
            if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_LSK)) 
            {
                clickSound(SOUND_MENU_BUTTON);
                processMessage(MSG_ACTION_OK, PARAM_NONE);
            } 
            else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_RSK)) 
            {
                clickSound(SOUND_BACK);
                processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
            } 
            else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_UP)) 
            {
                processMessage(MSG_ACTION_UP, PARAM_NONE);
                timerInputRepeat = TIMER_INPUT_REPEAT_WAIT_BEFORE_START;
            } 
            else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_DOWN)) 
            {
                processMessage(MSG_ACTION_DOWN, PARAM_NONE);
                timerInputRepeat = TIMER_INPUT_REPEAT_WAIT_BEFORE_START;
            } 
            else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_LEFT)) 
            {
                // The left and right arrows act only while the gmg screen's arrow in that slot is
                // visible.
                if (screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_LEFT].isVisible()) 
                {
                clickSound(SOUND_MENU_BUTTON);
                processMessage(MSG_ACTION_LEFT, PARAM_NONE);
                }
            } 
            else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_RIGHT)) 
            {
                if (screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_RIGHT].isVisible()) 
                {
                    clickSound(SOUND_MENU_BUTTON);
                processMessage(MSG_ACTION_RIGHT, PARAM_NONE);
                }
            } 
            else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_ICON_INFO)) 
            {
                clickSound(SOUND_ROUND_BUTTON);
                // The round icons switch screens directly from whatever screen holds them, without
                // going through the state handlers.
                animatorSwitchToScreen(SCREEN_ID_INFO, STATE_INFO);
            } 
            else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_ICON_SETTINGS)) 
            {
                clickSound(SOUND_ROUND_BUTTON);
                animatorSwitchToScreen(SCREEN_ID_SETTINGS, STATE_SETTINGS);
            } 
            else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_ICON_MORE_GAMES)) 
            {
                clickSound(SOUND_ROUND_BUTTON);
                gmgCurrentItem = 0;
                animatorSwitchToScreen(SCREEN_ID_GMG, STATE_GMG);
            } 
            else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_ICON_BACK))
            {
                clickSound(SOUND_BACK);
                processMessage(MSG_ACTION_CANCEL, PARAM_NONE);
            } 
            else if (gameCanvas.isPointerInRegion(SCREEN_ELEMENT_ID_UP)) 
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

    private void processTouchInputForMenuItemsSelection() 
    {
        // A press on any button confirms it right away: it becomes the selected and pressed slot
        // and MSG_ACTION_OK is sent, so one touch both highlights and activates.
        for (int i = 0; i <= SCREEN_ELEMENT_ID_MENU_ITEM_9 - SCREEN_ELEMENT_ID_MENU_ITEM_0; i++)
        {
            if (GameCanvas.getInstance().isPointerInRegion(SCREEN_ELEMENT_ID_MENU_ITEM_0 + i))
            {
                if (GameCanvas.getInstance().isPointerDown())
                {
                    clickSound(SOUND_MENU_BUTTON);
                    currentMenuItem = SCREEN_ELEMENT_ID_MENU_ITEM_0 + i;
                    pressedMenuItem = SCREEN_ELEMENT_ID_MENU_ITEM_0 + i;
                    processMessage(MSG_ACTION_OK, PARAM_NONE);
                    break;
                }
            }
        }
    }

    /**
     * Keys and drag gestures are both reduced to KEY_UP, KEY_DOWN, KEY_LEFT and KEY_RIGHT, so
     * either kind of input can advance the same sequences. KEY_UP | KEY_2 and GESTURE_DRAG_DIR_UP
     * both give KEY_UP.
     */
    private void processCheats() 
    {
        int currentKey = 0;
        if (GameCanvas.getInstance().isKeyDown(GameCanvas.KEY_UP | GameCanvas.KEY_2))
        {
            currentKey = GameCanvas.KEY_UP;
        }
        else if (GameCanvas.getInstance().isKeyDown(GameCanvas.KEY_DOWN | GameCanvas.KEY_8))
        {
            currentKey = GameCanvas.KEY_DOWN;
        }
        else if (GameCanvas.getInstance().isKeyDown(GameCanvas.KEY_LEFT | GameCanvas.KEY_4))
        {
            currentKey = GameCanvas.KEY_LEFT;
        }
        else if (GameCanvas.getInstance().isKeyDown(GameCanvas.KEY_RIGHT | GameCanvas.KEY_6))
        {
            currentKey = GameCanvas.KEY_RIGHT;
        }
        if (GameCanvas.getInstance().gestureDragOccurred())
        {
            if (GameCanvas.getInstance().getGestureDragDirection() == GameCanvas.GESTURE_DRAG_DIR_UP)
            {
                currentKey = GameCanvas.KEY_UP;
            }
            else if (GameCanvas.getInstance().getGestureDragDirection() == GameCanvas.GESTURE_DRAG_DIR_DOWN)
            {
                currentKey = GameCanvas.KEY_DOWN;
            }
            else if (GameCanvas.getInstance().getGestureDragDirection() == GameCanvas.GESTURE_DRAG_DIR_LEFT)
            {
                currentKey = GameCanvas.KEY_LEFT;
            }
            else if (GameCanvas.getInstance().getGestureDragDirection() == GameCanvas.GESTURE_DRAG_DIR_RIGHT)
            {
                currentKey = GameCanvas.KEY_RIGHT;
            }
        }
        if (currentKey != 0)
        {
            processUnlockNextLevelCheat(currentKey);
            processUnlockAllLevelsCheat(currentKey);
            processFinishLevelCheat(currentKey);
        }
    }

    /**
     * Index of the next expected input, clamped so it stays inside the sequence. A match advances
     * the count and any other input resets it to 0. With a sequence of length 4, four consecutive
     * matches call notifyEnableAllLevels and the count starts over.
     */
    private void processUnlockAllLevelsCheat(int currentKeyCode) {
        int nextCheatKeyId = Utils.clamp(numCorrectCheatKeysForUnlockingAllLevels, 0, Config.cheatUnlockAllLevels.length - 1);
        int nextCheatKey = Config.cheatUnlockAllLevels[nextCheatKeyId];
        if (currentKeyCode == nextCheatKey) {
            numCorrectCheatKeysForUnlockingAllLevels++;
        } else {
            numCorrectCheatKeysForUnlockingAllLevels = 0;
        }
        if (numCorrectCheatKeysForUnlockingAllLevels == Config.cheatUnlockAllLevels.length) {
           
            Debug.log("CHEAT ENABLED", "All levels unlocked!");
            GameCanvas.getInstance().notifyEnableAllLevels();
            numCorrectCheatKeysForUnlockingAllLevels = 0;
        }
    }

    /**
     * Same matching as the all-levels sequence, using Config.cheatUnlockNextLevel and ending in
     * notifyEnableNextLevel.
     */
    private void processUnlockNextLevelCheat(int currentKeyCode) {
        int nextCheatKeyId = Utils.clamp(numCorrectCheatKeysForUnlockingNextLevel, 0, Config.cheatUnlockNextLevel.length - 1);
        int nextCheatKey = Config.cheatUnlockNextLevel[nextCheatKeyId];
        if (currentKeyCode == nextCheatKey) {
            numCorrectCheatKeysForUnlockingNextLevel++;
        } else {
            numCorrectCheatKeysForUnlockingNextLevel = 0;
        }
        if (numCorrectCheatKeysForUnlockingNextLevel == Config.cheatUnlockNextLevel.length) {
            
            Debug.log("CHEAT ENABLED", "Next level unlocked!");
            GameCanvas.getInstance().notifyEnableNextLevel();
            numCorrectCheatKeysForUnlockingNextLevel = 0;
        }
    }

    /**
     * Same matching again, using Config.cheatFinishLevel and ending in notifyFinishCurrentLevel.
     */
    private void processFinishLevelCheat(int currentKeyCode) {
        int nextCheatKeyId = Utils.clamp(numCorrectCheatKeysForFinishingCurrentLevel, 0, Config.cheatFinishLevel.length - 1);
        int nextCheatKey = Config.cheatFinishLevel[nextCheatKeyId];
        if (currentKeyCode == nextCheatKey) {
            numCorrectCheatKeysForFinishingCurrentLevel++;
        } else {
            numCorrectCheatKeysForFinishingCurrentLevel = 0;
        }
        if (numCorrectCheatKeysForFinishingCurrentLevel == Config.cheatFinishLevel.length) {
          
            Debug.log("CHEAT ENABLED", "Current level is finished!");
            GameCanvas.getInstance().notifyFinishCurrentLevel();
            numCorrectCheatKeysForFinishingCurrentLevel = 0;
        }
    }

    /**
     * The gradient fills behind everything. During loading the pack-0 gradient is used whatever
     * currentLevelPack holds; the clouds, stones, platform and lights come next.
     */
    private void paintNewMenuElements(Graphics g) {
        if (gradients != null) {
            if (currentState == STATE_LOADING_RESOURCES) {
                gradients[0].paint(g);
            } else {
                gradients[currentLevelPack].paint(g);
            }
        }
        for (int i = 0; i < newMenuItems.length; i++) {
            if (newMenuItems[i] != null) {
                newMenuItems[i].paint(g);
            }
        }
    }

    /**
     * The background items are drawn first on every state; states that fill the whole canvas with
     * a colour afterwards cover them.
     */
    public void paint(Graphics graphics) 
    {
        paintNewMenuElements(graphics);
        switch (currentState) {
            case STATE_GMG:
                paintScreen(graphics, SCREEN_ID_GMG);
                paintGmg(graphics);
                break;
            case STATE_INTRO:
                // background
                graphics.setColor(0xffffffff);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                paintScreen(graphics, SCREEN_ID_INTRO);
                Utils.drawAnimatedFadeTriple(graphics, 0, 0, canvasWidth, canvasHeight);
                break;
            case STATE_SOUND_QUESTION:
                paintScreen(graphics, currentScreenId);
                Utils.drawAnimatedFade(graphics, 0, 0, canvasWidth, canvasHeight);
                break;
            case STATE_LOADING_RESOURCES:
                paintScreen(graphics, SCREEN_ID_LOADING_RESOURCES);
                paintProgressBar(graphics, ResourceManager.getInstance().getLoadingProgress());
                break;
            case STATE_LANGUAGE_SELECTION:
                graphics.setColor(0xffffffff);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                paintScreen(graphics, SCREEN_ID_LANGUAGE_SELECTION);
                if (languageSelectionFading) 
                {
                    Utils.drawAnimatedFade(graphics, 0, 0, canvasWidth, canvasHeight);
                    
                }
                
                break;
            case STATE_WAITING_FOR_INTRO_RESOURCES_TO_BE_LOADED:

                // Solid black while waiting for the intro resources.
                graphics.setColor(0x00000000);
                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                break;

            case STATE_GMG_EXIT_APP_AND_OPEN_BROWSER_QUESTION:

                // background
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);

                paintScreen(graphics, SCREEN_ID_GMG_EXIT_APP_AND_OPEN_BROWSER_QUESTION);
                break;
            case STATE_INTRO_PORTRAIT_MODE_INFO:

                paintScreen(graphics, SCREEN_ID_INTRO_PORTRAIT_MODE_INFO);
                Utils.drawAnimatedFade(graphics, 0, 0, canvasWidth, canvasHeight);
                break;
            case STATE_GMG_DISPLAYING_URL:
                // background
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                paintScreen(graphics, SCREEN_ID_GMG_STATIC);
                {
                    // The URL text chunk is drawn at x 5, halfway down the canvas.
                    int x = 5;
                    int y = canvasHeight / 2;
                    int anchor = 80;
                    GameCanvas.getInstance().drawTextChunk(graphics, gmgUrlTextChunkId, x, y, anchor);
                }
                break;
            case STATE_OUTRO:
                paintScreen(graphics, currentScreenId);
                // The outro text is drawn at the y moved by MSG_UPDATE.
                GameCanvas.getInstance().drawTextChunk(graphics, textChunkIdOutroMessage, canvasWidth / 2, levelFinishMessagePositionY, 20);
                break;
            default:
                paintScreen(graphics, currentScreenId);
                break;
        }
    }

    /**
     * Slots are drawn in index order, so later slots cover earlier ones. Labels with a softkey or
     * button subtype get their sprite drawn underneath first, and a button uses animation 1 while
     * its slot is pressedMenuItem. Level screens then add counts, numbers and locks on top.
     */
    private void paintScreen(Graphics g, int screenId) 
    {
        for (int i = 0; i < screens[screenId].length; i++) 
        {
            final ScreenElement sc = screens[screenId][i];
            // the lockpad is painted separately over the locked level packs
            if (screens[screenId][i] == null || i==SCREEN_ELEMENT_ID_LOCKPAD)
            {
                continue;
            }
            if (sc != null) {
                if (sc.isVisible()) {
                    if (sc.getType() == ScreenElement.TYPE_TEXT_LABEL) {
                        switch (sc.getTextSubtype()) {
                            case ScreenElement.TEXT_LABEL_SUBTYPE_LSFK:
                                if (spriteSfks != null) {
                                    // Both softkey subtypes draw the same softkey sprite animation
                                    // centred under the label.
                                    spriteSfks.setPosition(sc.getCenterX() - menuSfkWidth / 2, sc.getCenterY() - menuFontNormal.getFontSize() / 2);
                                    spriteSfks.getPlayer().setAnimation(0);
                                    spriteSfks.paint(g);
                                }
                                break;

                            case ScreenElement.TEXT_LABEL_SUBTYPE_RSFK:
                                if (spriteSfks != null) {
                                    spriteSfks.setPosition(sc.getCenterX() - menuSfkWidth / 2, sc.getCenterY() - menuFontNormal.getFontSize() / 2);
                                    spriteSfks.getPlayer().setAnimation(0);
                                    spriteSfks.paint(g);
                                }
                                break;

                            case ScreenElement.TEXT_LABEL_SUBTYPE_MENUITEM:
                                if (spriteButtons != null) {
                                    int x = sc.getCenterX() - menuLabelWidth / 2;
                                    int y = sc.getPositionY() + BUTTONS_OFFSET_Y[ResourceManager.currentResolution];
                                    spriteButtons.setPosition(x, y);
                                    spriteButtons.getPlayer().setAnimation((i==pressedMenuItem)?1:0);
                                    spriteButtons.paint(g);
                                }
                                break;
                        }
                    }
                    sc.paint(g);
                    // Selection highlights are drawn only on the key-driven device, where touch is
                    // not the means of choosing.
                    if (GameCanvas.isXperiaPlay) {
                        paintMenuItemSelection(g, i, sc);
                    }
                }
            }
        }
        if (screenId == SCREEN_ID_LEVEL_PACKS) 
        {
            // Each card gets three block counts along the top of its first collision rectangle. A
            // pack is locked when its index is greater than completed levels / 20: 25 completed
            // gives 1, so packs 2 to 4 show the lock.
            for (int i=0; i < levelPacksBlocks.length; i++)
            {
                ScreenElement sc=screens[SCREEN_ID_LEVEL_PACKS][SCREEN_ELEMENT_ID_LEVEL_PACK_1 + i];  
                int box[]=sc.getPlayer().getCollisionRect(1);
                menuFontMoves.paintString(g,""+levelPacksBlocks[i][1], sc.getCenterX(), sc.getPositionY()+box[1]+ MENU_BLOCKS_OFFSET_Y[ResourceManager.currentResolution], 36);
                menuFontMoves.paintString(g,""+levelPacksBlocks[i][0], sc.getCenterX() - MENU_BLOCKS_OFFSET_X[ResourceManager.currentResolution], sc.getPositionY()+box[1]+MENU_BLOCKS_OFFSET_Y[ResourceManager.currentResolution], 36);
                menuFontMoves.paintString(g,""+levelPacksBlocks[i][2], sc.getCenterX() + MENU_BLOCKS_OFFSET_X[ResourceManager.currentResolution], sc.getPositionY()+box[1]+MENU_BLOCKS_OFFSET_Y[ResourceManager.currentResolution], 36);

                ScreenElement lock=screens[SCREEN_ID_LEVEL_PACKS][SCREEN_ELEMENT_ID_LOCKPAD];
                int unlocked = GameCanvas.getInstance().getNumberOfCompletedLevels() / 20;
                if (i > unlocked)
                {
                    lock.paint(g,sc.getPositionX() + LOCKPAD_OFFSET_X[ResourceManager.currentResolution],sc.getPositionY() + LOCKPAD_OFFSET_Y[ResourceManager.currentResolution]);
                }
            } 
        }
        else
        if (screenId == SCREEN_ID_LEVEL_SELECTING) 
        {
            // Draws the level number on each unlocked icon and, unless the stored moves equal
            // Integer.MAX_VALUE, the moves count below it. The number is 1 to 20 within the pack.
            for (int x = 0; x < 5; x++) 
            {
                for (int y = 0; y < 4; y++) 
                {
                    int levelNum = x * 4 + y;
                    int iconId = SCREEN_ELEMENT_ID_LEVEL_ICON_1 + levelNum;
                    ScreenElement sc = screens[SCREEN_ID_LEVEL_SELECTING][iconId];
                    if (currentLevelPack * 20 + levelNum < GameCanvas.getInstance().getNumberOfCompletedLevels() + 1) 
                    {
                        menuFontNormal.paintString(g, "" + (levelNum+1), sc.getCenterX(), sc.getCenterY(), 20);
                        if (levelMoves[levelNum] < Integer.MAX_VALUE)
                        {
                            menuFontMoves.paintString(g, "" + levelMoves[levelNum], sc.getCenterX(), sc.getBottom()+MENU_MOVES_OFFSET_Y[ResourceManager.currentResolution], 12);
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the highlight by slot range: a sprite for buttons and for the info, settings and
     * more-games icons, three coloured rectangles for flags, and another sprite for level icons.
     * It draws nothing for an element that is not selected.
     */
    private void paintMenuItemSelection(Graphics g, int i, ScreenElement se) {
        boolean ok = false;
        switch (i) {
            case SCREEN_ELEMENT_ID_MENU_ITEM_0:
            case SCREEN_ELEMENT_ID_MENU_ITEM_1:
            case SCREEN_ELEMENT_ID_MENU_ITEM_2:
            case SCREEN_ELEMENT_ID_MENU_ITEM_3:
            case SCREEN_ELEMENT_ID_MENU_ITEM_4:
            case SCREEN_ELEMENT_ID_MENU_ITEM_5:
            case SCREEN_ELEMENT_ID_MENU_ITEM_6:
            case SCREEN_ELEMENT_ID_MENU_ITEM_7:
            case SCREEN_ELEMENT_ID_MENU_ITEM_8:
            case SCREEN_ELEMENT_ID_MENU_ITEM_9:
                ok = true;
                break;
        }
        if (ok && se.isSelected())
        {
            spriteButtonsSelection.setPosition(se.getCenterX() - spriteButtonsSelection.getWidth() / 2, se.getCenterY() - spriteButtonsSelection.getHeight() / 2);
            spriteButtonsSelection.paint(g);
            return;
        }
        ok = false;
        switch (i) {
            case SCREEN_ELEMENT_ID_ICON_INFO:
            case SCREEN_ELEMENT_ID_ICON_SETTINGS:
            case SCREEN_ELEMENT_ID_ICON_MORE_GAMES:
                ok = true;
                break;
        }
        if (ok && se.isSelected()) {
            spriteIconSelection.setPosition(se.getCenterX() - spriteIconSelection.getWidth() / 2, se.getCenterY() - spriteIconSelection.getHeight() / 2);
            spriteIconSelection.paint(g);
            return;
        }

        ok = false;
        switch (i) {
            case SCREEN_ELEMENT_ID_FLAG_1:
            case SCREEN_ELEMENT_ID_FLAG_2:
            case SCREEN_ELEMENT_ID_FLAG_3:
            case SCREEN_ELEMENT_ID_FLAG_4:
            case SCREEN_ELEMENT_ID_FLAG_0:
                ok = true;
                break;
        }
        if (ok && se.isSelected()) {
            for (int j = 0; j < SETTINGS_FLAG_SELECTION_RECT_COLORS.length; j++) {
                int m = j + 2;
                g.setColor(SETTINGS_FLAG_SELECTION_RECT_COLORS[j]);
                g.drawRect(se.getLeft() - m, se.getTop() - m, se.getWidth() + m * 2, se.getHeight() + m * 2);
            }
            return;
        }


        ok = false;
        switch (i) {
            case SCREEN_ELEMENT_ID_LEVEL_ICON_1:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_2:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_3:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_4:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_5:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_6:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_7:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_8:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_9:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_10:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_11:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_12:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_13:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_14:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_15:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_16:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_17:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_18:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_19:
            case SCREEN_ELEMENT_ID_LEVEL_ICON_20:
                ok = true;
                break;
        }
        if (ok && se.isSelected()) {
            spriteLevelIconSelection.setPosition(se.getCenterX() - spriteLevelIconSelection.getWidth() / 2, se.getCenterY() - spriteLevelIconSelection.getHeight() / 2);
            spriteLevelIconSelection.paint(g);
            return;
        }
    }

    /**
     * Bar width is the progress percentage of the canvas width; 37 on a 480-wide canvas gives 177
     * px, drawn 15 px above the bottom with the default height of 5.
     */
    public void paintProgressBar(Graphics g, int loadingProgress)
    {
        g.setColor(progressBarColor);
        g.setClip(0, 0, canvasWidth, canvasHeight);
        int width = canvasWidth * loadingProgress / 100;
        int y=canvasHeight-progressBarHeight*3;
        g.fillRect(0, y, width, progressBarHeight);
    }

    /**
     * Decides where the menu reopens after play: the main menu after a random game, the outro when
     * all levels are done, the next pack after a won level whose number is a multiple of 20, and
     * otherwise the level grid. Winning level 40 moves from pack 1 to pack 2.
     */
    public void notifyEnterMainMenu(boolean playerWasPlayingRandomGame, boolean playerHasSetNewRecord, boolean playerHasFinishedAllLevels) {
        this.playerHasFinishedAllLevels=playerHasFinishedAllLevels;
        if (playerWasPlayingRandomGame)
        {
            processMessage(MSG_SHOW_MAIN_MENU, PARAM_NONE);
        }
        else
        {
            if (playerHasFinishedAllLevels)
            {
                processMessage(MSG_SHOW_OUTRO, PARAM_NONE);
            }
            else
            {
                if (GameCanvas.getInstance().getCurrentLevelNumber() % 20 == 0 && gameWonByPlayer)
                {
                    if (currentLevelPack < 4)
                    {
                        currentLevelPack++;
                    }
                    processMessage(MSG_SHOW_LEVEL_PACK, PARAM_NONE);
                } 
                else 
                {
                    updateLevelIcons();
                    processMessage(MSG_SHOW_LEVEL_SELECTING, PARAM_NONE);
                }
            }
        }
    }
    
    public String getText(int id) 
    {
        return GameCanvas.getInstance().getText(id);
    }

    /**
     * Three labels: one when audio is off, and otherwise one for music on and one for music off.
     */
    private String getCurrentAudioSettingsString() {
        return (GameCanvas.getInstance().isAudioOff()) ? (GameCanvas.getInstance().getText(35)) : (GameCanvas.getInstance().isMusicEnabled() ? GameCanvas.getInstance().getText(33) : GameCanvas.getInstance().getText(34));
    }

    /**
     * GameCanvas reports a finished language change here; the current state decides what follows.
     */
    public void notifyLanguageChanged() {
        processMessage(MSG_LANGUAGE_CHANGED, PARAM_NONE);
    }

    /**
     * Maps a state and message pair to a readable label for logging; unlisted pairs give an empty
     * string.
     */
    private String debugChangeMessageIdToStringName(int state, int msg) {
        String result = "";
        switch (state) {
            case STATE_MAIN_MENU:
                switch (msg) {
                    case MSG_ENTER:
                        result = "STATE_MENU :: MSG_ENTER";
                        break;
                    case MSG_EXIT:
                        result = "STATE_MENU :: MSG_EXIT";
                        break;
                    case MSG_ACTION_OK:
                        result = "STATE_MENU :: MSG_ACTION_OK";
                        break;
                    case MSG_ACTION_CANCEL:
                        result = "STATE_MENU :: MSG_ACTION_EXIT";
                        break;
                }
                break;
            case STATE_LEVEL_PACK_SELECTING:
                switch (msg) {
                    case MSG_ENTER:
                        result = "STATE_SUBMENU_LEVEL :: MSG_ENTER";
                        break;
                    case MSG_EXIT:
                        result = "STATE_SUBMENU_LEVEL :: MSG_EXIT";
                        break;
                    case MSG_ACTION_OK:
                        result = "STATE_SUBMENU_LEVEL :: MSG_ACTION_OK";
                        break;
                    case MSG_ACTION_CANCEL:
                        result = "STATE_SUBMENU_LEVEL :: MSG_ACTION_EXIT";
                        break;
                }
                break;
            case STATE_SETTINGS:
                switch (msg) {
                    case MSG_ENTER:
                        result = "STATE_SUBMENU_SETTINGS :: MSG_ENTER";
                        break;
                    case MSG_EXIT:
                        result = "STATE_SUBMENU_SETTINGS :: MSG_EXIT";
                        break;
                    case MSG_ACTION_OK:
                        result = "STATE_SUBMENU_SETTINGS :: MSG_ACTION_OK";
                        break;
                    case MSG_ACTION_CANCEL:
                        result = "STATE_SUBMENU_SETTINGS :: MSG_ACTION_EXIT";
                        break;
                }
                break;
            case STATE_EXIT_GAME_QUESTION:
                switch (msg) {
                    case MSG_ENTER:
                        result = "STATE_EXIT_GAME_QUESTION :: MSG_ENTER";
                        break;
                    case MSG_EXIT:
                        result = "STATE_EXIT_GAME_QUESTION :: MSG_EXIT";
                        break;
                    case MSG_ACTION_OK:
                        result = "STATE_EXIT_GAME_QUESTION :: MSG_ACTION_OK";
                        break;
                    case MSG_ACTION_CANCEL:
                        result = "STATE_EXIT_GAME_QUESTION :: MSG_ACTION_EXIT";
                        break;
                }
                break;
            case STATE_CLEAR_HISCORES_QUESTION:
                switch (msg) {
                    case MSG_ENTER:
                        result = "STATE_RESET_HISCORES_QUESTION  :: MSG_ENTER";
                        break;
                    case MSG_EXIT:
                        result = "STATE_RESET_HISCORES_QUESTION :: MSG_EXIT";
                        break;
                    case MSG_ACTION_OK:
                        result = "STATE_RESET_HISCORES_QUESTION :: MSG_ACTION_OK";
                        break;
                    case MSG_ACTION_CANCEL:
                        result = "STATE_RESET_HISCORES_QUESTION :: MSG_ACTION_EXIT";
                        break;
                }
                break;
            case STATE_CLEAR_GAME_PROGRESS_QUESTION:
                switch (msg) {
                    case MSG_ENTER:
                        result = "STATE_RESET_GAME_QUESTION :: MSG_ENTER";
                        break;
                    case MSG_EXIT:
                        result = "STATE_RESET_GAME_QUESTION :: MSG_EXIT";
                        break;
                    case MSG_ACTION_OK:
                        result = "STATE_RESET_GAME_QUESTION :: MSG_ACTION_OK";
                        break;
                    case MSG_ACTION_CANCEL:
                        result = "STATE_RESET_GAME_QUESTION :: MSG_ACTION_EXIT";
                        break;
                }
                break;
            case STATE_HIGHSCORES:
                switch (msg) {
                    case MSG_ENTER:
                        result = "STATE_HIGHSCORES :: MSG_ENTER";
                        break;
                    case MSG_EXIT:
                        result = "STATE_HIGHSCORES :: MSG_EXIT";
                        break;
                    case MSG_ACTION_OK:
                        result = "STATE_HIGHSCORES :: MSG_ACTION_OK";
                        break;
                    case MSG_ACTION_CANCEL:
                        result = "STATE_HIGHSCORES :: MSG_ACTION_EXIT";
                        break;
                }
                break;
            case STATE_STATISTICS:
                switch (msg) {
                    case MSG_ENTER:
                        result = "STATE_STATISTICS :: MSG_ENTER";
                        break;
                    case MSG_EXIT:
                        result = "STATE_STATISTICS :: MSG_EXIT";
                        break;
                    case MSG_ACTION_OK:
                        result = "STATE_STATISTICS :: MSG_ACTION_OK";
                        break;
                    case MSG_ACTION_CANCEL:
                        result = "STATE_STATISTICS :: MSG_ACTION_EXIT";
                        break;
                }
                break;
            case STATE_HELP:
                switch (msg) {
                    case MSG_ENTER:
                        result = "STATE_HELP :: MSG_ENTER";
                        break;
                    case MSG_EXIT:
                        result = "STATE_HELP :: MSG_EXIT";
                        break;
                    case MSG_ACTION_OK:
                        result = "STATE_HELP :: MSG_ACTION_OK";
                        break;
                }
                break;
            case STATE_ABOUT:
                switch (msg) {
                    case MSG_ENTER:
                        result = "STATE_ABOUT :: MSG_ENTER";
                        break;
                    case MSG_EXIT:
                        result = "STATE_ABOUT :: MSG_EXIT";
                        break;
                    case MSG_ACTION_OK:
                        result = "STATE_ABOUT :: MSG_ACTION_OK";
                        break;
                    case MSG_ACTION_CANCEL:
                        result = "STATE_ABOUT :: MSG_ACTION_EXIT";
                        break;
                }
                break;

            case STATE_ENTERING_HIGHSCORE:
                switch (msg) {
                    case MSG_ENTER:
                        result = "STATE_ENTERING_HIGHSCORE :: MSG_ENTER";
                        break;
                    case MSG_EXIT:
                        result = "STATE_ENTERING_HIGHSCORE :: MSG_EXIT";
                        break;
                    case MSG_ACTION_OK:
                        result = "STATE_ENTERING_HIGHSCORE :: MSG_ACTION_OK";
                        break;
                    case MSG_ACTION_CANCEL:
                        result = "STATE_ENTERING_HIGHSCORE :: MSG_ACTION_EXIT";
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Clears all regions and registers every non-null slot of the current screen under its slot
     * index. It has to be called again whenever the screen changes or its elements move, otherwise
     * taps hit stale rectangles.
     */
    private void updateTouchRegions() 
    {
        GameCanvas.getInstance().clearAllTouchRegions();
        for(int i=0; i<NUM_SCREEN_ELEMENTS;i++)
        {
            if (screens[currentScreenId][i]!=null)
            {
                GameCanvas.getInstance().setTouchRegion(i, screens[currentScreenId][i].getRectInScreenSpace());
            }
        }
    }

    /**
     * Order matters: the shared sprites come first because addMenuItem reads the button size and
     * several screens reuse the icon elements; initializeAnimator comes last because it takes the
     * final positions as end positions.
     */
    private void initializeScreens() 
    {
        initializeNewMenuSprites();
        initializeGradients();
        initializeMainScreen();
        initializeInfoScreen();
        initializeLevelPacksScreen();
        initializeLevelSelectingScreen();
        initializeSettingsScreen();
        initializeLanguageSelectionScreenInSettings();
        initializeEnteringHiscoreScreen();
        initializeHelpScreen();
        initializeAboutScreen();
        initializeHighscoresScreen();
        initializeStatisticsScreen();
        initializeQuestionScreen();
        initializeLevelFinishMessageScreen();
        initializeOutroScreen();
        initializeAnimator();
    }

    /**
     * The end position is where each element was placed during setup, and the start position is
     * off-screen on the side the slot slides in from. Slot 0 is skipped and never moves.
     */
    private void initializeAnimator() {
        ScreenElement screenElement;

        animatorCurrentTime = 0;
        animatorPlaybackType = 0;
        for (int i = 0; i < NUM_SCREENS; i++) {
            if (screens[i] != null) {
                ScreenElement[] screen = screens[i];
                for (int j = 1; j < NUM_SCREEN_ELEMENTS; j++) {
                    if (screen[j] != null) {
                        screenElement = screen[j];

                        animatorEndPositionX[i][j] = screenElement.getPositionX();
                        animatorEndPositionY[i][j] = screenElement.getPositionY();

                        // the start position depends on the side the element slides in from
                        switch (j) {
                            case SCREEN_ELEMENT_ID_BACKGROUND_TITLE:
                            case SCREEN_ELEMENT_ID_UP:
                            case SCREEN_ELEMENT_ID_TEXT_0:
                            case SCREEN_ELEMENT_ID_TEXT_1:
                            case SCREEN_ELEMENT_ID_TEXT_2:
                            case SCREEN_ELEMENT_ID_CUSTOM_2:
                                animatorStartPositionX[i][j] = animatorEndPositionX[i][j];
                                animatorStartPositionY[i][j] = -screenElement.getHeight();
                                break;
                            case SCREEN_ELEMENT_ID_LSK:
                            case SCREEN_ELEMENT_ID_LEFT:
                            case SCREEN_ELEMENT_ID_MENU_ITEM_0:
                            case SCREEN_ELEMENT_ID_MENU_ITEM_2:
                            case SCREEN_ELEMENT_ID_MENU_ITEM_4:
                            case SCREEN_ELEMENT_ID_MENU_ITEM_6:
                            case SCREEN_ELEMENT_ID_MENU_ITEM_8:
                            case SCREEN_ELEMENT_ID_CUSTOM_0:
                            case SCREEN_ELEMENT_ID_CUSTOM_1:
                                animatorStartPositionX[i][j] = -screenElement.getWidth();
                                animatorStartPositionY[i][j] = animatorEndPositionY[i][j];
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
                                animatorStartPositionX[i][j] = canvasWidth + screenElement.getWidth();
                                animatorStartPositionY[i][j] = animatorEndPositionY[i][j];
                                break;
                            case SCREEN_ELEMENT_ID_DOWN:
                            case SCREEN_ELEMENT_ID_POPUP:
                                animatorStartPositionX[i][j] = animatorEndPositionX[i][j];
                                animatorStartPositionY[i][j] = canvasHeight + screenElement.getHeight();
                                break;
                            case SCREEN_ELEMENT_ID_LEVEL_PACK_1:
                            case SCREEN_ELEMENT_ID_LEVEL_PACK_2:
                            case SCREEN_ELEMENT_ID_LEVEL_PACK_3:
                            case SCREEN_ELEMENT_ID_LEVEL_PACK_4:
                            case SCREEN_ELEMENT_ID_LEVEL_PACK_5:
                                animatorStartPositionX[i][j] = animatorEndPositionX[i][j] + canvasWidth;
                                animatorStartPositionY[i][j] = animatorEndPositionY[i][j];
                                break;
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_1:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_2:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_3:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_4:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_5:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_6:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_7:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_8:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_9:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_10:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_11:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_12:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_13:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_14:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_15:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_16:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_17:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_18:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_19:
                            case SCREEN_ELEMENT_ID_LEVEL_ICON_20:
                                // Level icons alternate sides: even slots come from the right, odd
                                // slots from the left.
                                if (j % 2 == 0) {
                                    animatorStartPositionX[i][j] = animatorEndPositionX[i][j] + canvasWidth;
                                } else {
                                    animatorStartPositionX[i][j] = animatorEndPositionX[i][j] - canvasWidth;
                                }
                                animatorStartPositionY[i][j] = animatorEndPositionY[i][j];
                                break;
                            case SCREEN_ELEMENT_ID_ICON_INFO:
                            case SCREEN_ELEMENT_ID_ICON_SETTINGS:
                            case SCREEN_ELEMENT_ID_ICON_MORE_GAMES:
                                animatorStartPositionX[i][j] = canvasWidth;
                                animatorStartPositionY[i][j] = animatorEndPositionY[i][j];
                                break;
                            case SCREEN_ELEMENT_ID_ICON_BACK:
                                animatorStartPositionX[i][j] = canvasWidth;
                                animatorStartPositionY[i][j] = animatorEndPositionY[i][j];
                                break;

                            case SCREEN_ELEMENT_ID_FLAG_0:
                            case SCREEN_ELEMENT_ID_FLAG_1:
                            case SCREEN_ELEMENT_ID_FLAG_2:
                                animatorStartPositionX[i][j] = -screenElement.getWidth();
                                animatorStartPositionY[i][j] = animatorEndPositionY[i][j];
                                break;
                            case SCREEN_ELEMENT_ID_FLAG_3:
                            case SCREEN_ELEMENT_ID_FLAG_4:
                                animatorStartPositionX[i][j] = canvasWidth + screenElement.getWidth();
                                animatorStartPositionY[i][j] = animatorEndPositionY[i][j];
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the question asked before leaving to open a URL, wrapped to canvasWidth - 20 and
     * centred.
     */
    private void initializeGMGQuestionScreen() {
        ScreenElement textScreenElement;
        int w = canvasWidth - 20;
        String text[] = Utils.splitTextToLines(GameCanvas.getInstance().getText(42), w, menuFontNormal);
        addSoftkeys(SCREEN_ID_GMG_EXIT_APP_AND_OPEN_BROWSER_QUESTION, 160, 9, 10);
        textScreenElement = ScreenElement.createTextScreenElement(text, menuFontNormal, canvasWidth / 2, canvasHeight / 2, 20);
        screens[SCREEN_ID_GMG_EXIT_APP_AND_OPEN_BROWSER_QUESTION][SCREEN_ELEMENT_ID_TEXT_0] = textScreenElement;
    }

    private void initializeOutroScreen() {
        addDefaultBackgroundAndTitle(SCREEN_ID_OUTRO);
        addSoftkeys(SCREEN_ID_OUTRO, 160, 11, -1);
        addMenuItem(SCREEN_ID_OUTRO, MENU_ITEM_ID_OK);
        // The outro OK button sits below the centre and stays hidden until the text has scrolled
        // into place.
        screens[SCREEN_ID_OUTRO][SCREEN_ELEMENT_ID_MENU_ITEM_0].setPosition(canvasWidth / 2, canvasHeight / 2 + SETTINGS_DRAW_OFFSET_Y_QUESTION[ResourceManager.currentResolution]);
        screens[SCREEN_ID_OUTRO][SCREEN_ELEMENT_ID_MENU_ITEM_0].setVisible(false);
    }

    /**
     * Drops every slot and builds all screens again, then refreshes touch regions. During the
     * intro the rebuild is skipped because loading ends with initialize, which builds them anyway.
     */
    private void rebuildScreens()
    {
        if (currentState == STATE_INTRO)
        {
            // screens will be rebuilt later in this state
            return;
        }
        for (int i = 0; i < screens.length; i++)
        {
            for (int j = 0; j < screens[i].length; j++)
            {
                screens[i][j] = null;
            }
        }
        initializeScreens();
        updateTouchRegions();
    }

    /**
     * With a 480-wide canvas w is 160: the first row centres on 80, 240 and 400, and the second on
     * 160 and 320, one and a half flag heights lower.
     */
    private void initializeLanguageSelectionScreen() {
        ScreenElement flagScreenElements[] = new ScreenElement[5];
        int w = canvasWidth / 3;
        int i;
        // three flags in the first row, two in the second
        for (i = 0; i < 3; i++) {
            flagScreenElements[i] = ScreenElement.createImageScreenElement(Config.languagesFlagsCfg[i], w * i + w / 2, canvasHeight / 2, 20);
            flagScreenElements[i].setPaintBorder(true);
            flagScreenElements[i].setId(MENU_ITEM_ID_LANGUAGE_FLAG);
        }
        for (i = 3; i < 5; i++) {
            flagScreenElements[i] = ScreenElement.createImageScreenElement(Config.languagesFlagsCfg[i], (i - 3) * w + w, canvasHeight / 2 + flagScreenElements[0].getHeight() * 3 / 2, 20);
            flagScreenElements[i].setPaintBorder(true);
            flagScreenElements[i].setId(MENU_ITEM_ID_LANGUAGE_FLAG);
        }

        for (i = 0; i < flagScreenElements.length; i++) {
            screens[SCREEN_ID_LANGUAGE_SELECTION][i + SCREEN_ELEMENT_ID_FLAG_0] = flagScreenElements[i];
        }
    }

    /**
     * Same layout as the startup flag picker, plus a title and a back icon.
     */
    private void initializeLanguageSelectionScreenInSettings()
    {
        addDefaultBackgroundAndTitle(SCREEN_ID_LANGUAGE_SELECTION_IN_SETTINGS);
        GameCanvas gameCanvas = GameCanvas.getInstance();
        gameCanvas.getAvailableLanguages();
        screens[SCREEN_ID_LANGUAGE_SELECTION_IN_SETTINGS][SCREEN_ELEMENT_ID_ICON_BACK] = spriteIconBack;
        ScreenElement languageScreenElements[] = new ScreenElement[5];
        int w = canvasWidth / 3;
        int i;
        for (i = 0; i < 3; i++) {
            languageScreenElements[i] = ScreenElement.createImageScreenElement(Config.languagesFlagsCfg[i], w * i + w / 2, canvasHeight / 2, 20);
            languageScreenElements[i].setPaintBorder(true);
            languageScreenElements[i].setId(MENU_ITEM_ID_LANGUAGE_FLAG);
        }
        for (i = 3; i < 5; i++) {
            languageScreenElements[i] = ScreenElement.createImageScreenElement(Config.languagesFlagsCfg[i], (i - 3) * w + w, canvasHeight / 2 + languageScreenElements[0].getHeight() * 3 / 2, 20);
            languageScreenElements[i].setPaintBorder(true);
            languageScreenElements[i].setId(MENU_ITEM_ID_LANGUAGE_FLAG);
        }

        for (i = 0; i < languageScreenElements.length; i++) {
            screens[SCREEN_ID_LANGUAGE_SELECTION_IN_SETTINGS][i + SCREEN_ELEMENT_ID_FLAG_0] = languageScreenElements[i];
        }
    }

    /**
     * A label over a title, with the progress bar painted separately.
     */
    private void initializeLoadingResourcesScreen()
    {
        ScreenElement loadingText;
        loadingText = ScreenElement.createTextLabelScreenElement(getText(13), menuFontNormal, canvasWidth / 2, canvasHeight / 2, 20, ScreenElement.TEXT_LABEL_SUBTYPE_NONE);

        addBackground( SCREEN_ID_LOADING_RESOURCES, 171);
        addBackgroundTitle( SCREEN_ID_LOADING_RESOURCES, 21, canvasWidth / 2, 10, 36);

        screens[SCREEN_ID_LOADING_RESOURCES][SCREEN_ELEMENT_ID_TEXT_0] = loadingText;
    }

    /**
     * Builds the sprites shared by many screens and lays out the round icons from the bottom
     * right. With canvas 480, icons 64 wide and margin 10, settings sits at x 406, info at 332,
     * and back takes the settings spot.
     */
    private void initializeNewMenuSprites()
    {
        MSpriteData p = ResourceManager.getInstance().getSprite(174);
        spriteButtons = ScreenElement.createSpriteScreenElement(p, 0, 0, 0);
        spriteButtonsSelection = ScreenElement.createImageScreenElement(212, 0, 0, 0);
        spriteIconSelection = ScreenElement.createImageScreenElement(213, 0, 0, 0);

        p = ResourceManager.getInstance().getSprite(175);
        spriteSfks = ScreenElement.createSpriteScreenElement(p, 0, 0, 0);
        menuSfkWidth = spriteSfks.getWidth();
        menuSfkHeight = spriteSfks.getHeight();

        menuLabelWidth = spriteButtons.getWidth();
        menuLabelHeight = spriteButtons.getHeight();

        p = ResourceManager.getInstance().getSprite(191);
        spriteIconInfo = ScreenElement.createSpriteScreenElement(p, ICON_ANIMATION_ID_INFO, 0, 0);
        spriteIconInfo.setId(MENU_ITEM_ID_INFO);
        spriteIconSettings = ScreenElement.createSpriteScreenElement(p, ICON_ANIMATION_ID_SETTINGS, 0, 0);
        spriteIconSettings.setId(MENU_ITEM_ID_SETTINGS);
        spriteIconMoreGames = ScreenElement.createSpriteScreenElement(p, ICON_ANIMATION_ID_MORE_GAMES, 0, 0);
        spriteIconMoreGames.setId(MENU_ITEM_ID_MORE_GAMES);
        spriteIconBack = ScreenElement.createSpriteScreenElement(p, ICON_ANIMATION_ID_BACK, 0, 0);

        int iconsMargin = ICONS_MARGIN[ResourceManager.currentResolution];
        int w = spriteIconInfo.getWidth();
        int h = spriteIconInfo.getHeight();
        int y = canvasHeight - h - iconsMargin;
        int x = canvasWidth - w - iconsMargin;
        spriteIconSettings.setPosition(x, y);
        x -= w + iconsMargin;
        spriteIconInfo.setPosition(x, y);
        x = canvasWidth - w - iconsMargin;
        spriteIconBack.setPosition(x, y);
        initializeGradients();

    }

    private void initializeSoundQuestionScreen() {
        ScreenElement questionScreenElement;
        questionScreenElement = ScreenElement.createTextLabelScreenElement(getText(14), menuFontNormal, canvasWidth / 2, canvasHeight / 2, 20, ScreenElement.TEXT_LABEL_SUBTYPE_NONE);
        screens[SCREEN_ID_SOUND_QUESTION][SCREEN_ELEMENT_ID_TEXT_0] = questionScreenElement;

        addSoftkeys(SCREEN_ID_SOUND_QUESTION, 160, 9, 10);
        addBackground( SCREEN_ID_SOUND_QUESTION, 171);
        addBackgroundTitle( SCREEN_ID_SOUND_QUESTION, 21, canvasWidth / 2, 0, 36);
    }

    /**
     * Builds the main screen: background and title, a play button, and the info and settings
     * icons, with the button stack moved by the main-list offset.
     */
    private void initializeMainScreen() {
        addDefaultBackgroundAndTitle(SCREEN_ID_MAIN);
        addSoftkeys(SCREEN_ID_MAIN, 160, 11, 39);
        addMenuItem(SCREEN_ID_MAIN, MENU_ITEM_ID_PLAY);
        screens[SCREEN_ID_MAIN][SCREEN_ELEMENT_ID_ICON_INFO] = spriteIconInfo;
        screens[SCREEN_ID_MAIN][SCREEN_ELEMENT_ID_ICON_SETTINGS] = spriteIconSettings;

        updateMenuItemsPosition(SCREEN_ID_MAIN, SETTINGS_DRAW_OFFSET_Y_MENU_MAIN_LIST[ResourceManager.currentResolution]);
    }



    /**
     * Builds one gradient per level pack from the three parallel tables.
     */
    private void initializeGradients() {
        gradients = new Gradient[GRADIENT_ORIENTATION.length];
        for (int i = 0; i < gradients.length; i++)
        {
            gradients[i] = new Gradient(GRADIENT_ORIENTATION[i], GRADIENT_START_COLORS[i], GRADIENT_END_COLORS[i]);
        }
    }

    /**
     * level is zero-based across all packs. It counts as unlocked when it is at most the completed
     * count, so 5 completed unlocks levels 0 to 5, and an unlocked level's icon is its block
     * count.
     */
    private int getLevelIcon(int level) {
        int result = LEVEL_ICON_LOCKED;
        if (level < GameCanvas.getInstance().getNumberOfCompletedLevels() + 1) {
            result = GameCanvas.getInstance().getBlocksNo(level);
        }
        return result;
    }

    /**
     * Sets each icon's animation and id for currentLevelPack, which is first clamped to 4. Locked
     * icons get id -1 so the select helpers pass over them.
     */
    private void updateLevelIcons()
    {
        int levelIcon;
        for (int x = 0; x < 5; x++)
        {
            for (int y = 0; y < 4; y++) 
            {
                int levelNum = x * 4 + y;
                int iconId = SCREEN_ELEMENT_ID_LEVEL_ICON_1 + levelNum;
                
                currentLevelPack=Math.min(currentLevelPack,4);
                levelMoves[levelNum] = GameCanvas.getInstance().getMoves(currentLevelPack * 20 + levelNum);
                levelIcon = getLevelIcon(currentLevelPack * 20 + levelNum);
                screens[SCREEN_ID_LEVEL_SELECTING][iconId].getPlayer().setAnimation(levelIcon);
                if (levelIcon != LEVEL_ICON_LOCKED)
                {
                    screens[SCREEN_ID_LEVEL_SELECTING][iconId].setId(MENU_ITEM_ID_LEVEL);
                }
                else
                {
                    screens[SCREEN_ID_LEVEL_SELECTING][iconId].setId(-1);
                }
            }
        }
    }

    /**
     * Icons are numbered row by row. Orientation 0 uses 5 columns and 4 rows, any other
     * orientation 4 and 5. With canvas 480, icon 48 and total margin 16, five columns start at 240
     * - 64 * 5 / 2 = 80, plus half the margin, giving 88.
     */
    private void initializeLevelSelectingScreen() {
        addSoftkeys(SCREEN_ID_LEVEL_SELECTING, 160, 11, 8);
        screens[SCREEN_ID_LEVEL_SELECTING][SCREEN_ELEMENT_ID_ICON_BACK] = spriteIconBack;

        MSpriteData p = ResourceManager.getInstance().getSprite(179);
        int totalIconsMargin = LEVEL_SELECTING_MARGIN_MULTIPLIER[ResourceManager.currentResolution] * 4;
        int numColumns = 4;
        int numRows = 5;
        if (GameCanvas.currentScreenOrientation == 0)
        {
            numColumns = 5;
            numRows = 4;
        }

        for (int x = 0; x < numRows; x++)
        {
            for (int y = 0; y < numColumns; y++)
            {
                int levelNum = x * numColumns + y;
                int iconId = SCREEN_ELEMENT_ID_LEVEL_ICON_1 + levelNum;
                ScreenElement sc = ScreenElement.createSpriteScreenElement(p, 0, 0, 0);
                screens[SCREEN_ID_LEVEL_SELECTING][iconId] = sc;
                int w = screens[SCREEN_ID_LEVEL_SELECTING][SCREEN_ELEMENT_ID_LEVEL_ICON_1].getWidth();
                int h = screens[SCREEN_ID_LEVEL_SELECTING][SCREEN_ELEMENT_ID_LEVEL_ICON_1].getHeight();
                int sx = canvasWidth / 2 - ((totalIconsMargin + w) * numColumns) / 2;
                int sy = canvasHeight / 2 - ((totalIconsMargin + h) * numRows) / 2;
                
                if (GameCanvas.isXperiaPlay)
                {
                    sx = spriteIconBack.getLeft() - (w + totalIconsMargin) * (numColumns+1) + (w + totalIconsMargin) / 2;
                }
                
                int lineMargin = totalIconsMargin / 2;
                sx += lineMargin;
                sy += (h + totalIconsMargin) * x;
                sx += (w + totalIconsMargin) * y;
                screens[SCREEN_ID_LEVEL_SELECTING][iconId].setPosition(sx, sy);
            }
        }

        spriteLevelIconSelection = ScreenElement.createImageScreenElement(214, 0, 0, 0);
        updateLevelIcons();
    }

    /**
     * Cards are laid out left to right, one spacing apart starting at the centre, and the
     * animation index picks the card art for the active language. The current pack starts as the
     * highest pack reached.
     */
    private void initializeLevelPacksScreen() {
        addSoftkeys(SCREEN_ID_LEVEL_PACKS, 160, 11, 8);
        screens[SCREEN_ID_LEVEL_PACKS][SCREEN_ELEMENT_ID_ICON_BACK] = spriteIconBack;

        MSpriteData p = ResourceManager.getInstance().getSprite(178);
        screens[SCREEN_ID_LEVEL_PACKS][SCREEN_ELEMENT_ID_LOCKPAD] = ScreenElement.createSpriteScreenElement(p,25, 0, 0);
        for (int i = 0; i < 5; i++)
        {
            screens[SCREEN_ID_LEVEL_PACKS][SCREEN_ELEMENT_ID_LEVEL_PACK_1 + i] = ScreenElement.createSpriteScreenElement(p, GameCanvas.getInstance().getActiveLanguage() * 5 + i, 0, 0);
            int w = screens[SCREEN_ID_LEVEL_PACKS][SCREEN_ELEMENT_ID_LEVEL_PACK_1 + i].getWidth();
            int h = screens[SCREEN_ID_LEVEL_PACKS][SCREEN_ELEMENT_ID_LEVEL_PACK_1 + i].getHeight();
            int x = canvasWidth / 2 - w / 2;
            int y = canvasHeight / 2 - h / 2;
            x += (canvasWidth / MENU_LEVEL_PACK_MARGIN_DIVIDER[ResourceManager.currentResolution] + w) * i;
            y += LEVEL_PACKS_OFFSET_Y[ResourceManager.currentResolution];
            screens[SCREEN_ID_LEVEL_PACKS][SCREEN_ELEMENT_ID_LEVEL_PACK_1 + i].setPosition(x, y);
        }
        currentLevelPack = GameCanvas.getInstance().getNumberOfCompletedLevels() / 20;
    }

    /**
     * Builds the info screen: help and about buttons and a back icon, stacked with a vertical
     * offset of 10.
     */
    private void initializeInfoScreen() 
    {
        addDefaultBackgroundAndTitle(SCREEN_ID_INFO);
        addMenuItem(SCREEN_ID_INFO, MENU_ITEM_ID_HELP);
        addMenuItem(SCREEN_ID_INFO, MENU_ITEM_ID_ABOUT);
        screens[SCREEN_ID_INFO][SCREEN_ELEMENT_ID_ICON_BACK] = spriteIconBack;

        currentPositionOffsetY=10;
        updateMenuItemsPosition(SCREEN_ID_INFO, currentPositionOffsetY);
    }

    /**
     * Button order sets slot order: audio, reset game, language.
     */
    private void initializeSettingsScreen() {
        addDefaultBackgroundAndTitle(SCREEN_ID_SETTINGS);
        addSoftkeys(SCREEN_ID_SETTINGS, 160, 11, 8);
        screens[SCREEN_ID_SETTINGS][SCREEN_ELEMENT_ID_ICON_BACK] = spriteIconBack;
        addMenuItem(SCREEN_ID_SETTINGS, MENU_ITEM_ID_AUDIO, getCurrentAudioSettingsString());
        addMenuItem(SCREEN_ID_SETTINGS, MENU_ITEM_ID_RESET_GAME);
        addMenuItem(SCREEN_ID_SETTINGS, MENU_ITEM_ID_LANGUAGE);

        updateMenuItemsPosition(SCREEN_ID_SETTINGS, SETTINGS_DRAW_OFFSET_Y_MENU_SETTINGS_LIST[ResourceManager.currentResolution]);
    }



    /**
     * Five character labels 24 px apart, centred as a group: on a 480-wide canvas the first starts
     * at 180. The up and down arrows start over the first character and the left and right arrows
     * sit beyond the ends.
     */
    private void initializeEnteringHiscoreScreen()
    {
        int i;
        ScreenElement enteringHiscoreNameCharacterScreenElement;
        addDefaultBackgroundAndTitle( SCREEN_ID_ENTERING_HISCORE);
        addSoftkeys(SCREEN_ID_ENTERING_HISCORE, 160, 11, 12);

        MSpriteData p = ResourceManager.getInstance().getSprite(37);
        String invalidNickname[] = Utils.splitTextToLines(GameCanvas.getInstance().getText(37), canvasWidth - 20, menuFontSelected);

        int w = 24;
        int startX = (canvasWidth - w * 5) / 2;
        int y = canvasHeight / 2 + 0;
        for (i = 0; i < 5; i++)
        {
            enteringHiscoreNameCharacterScreenElement = ScreenElement.createTextLabelScreenElement("_", menuFontNormal, startX + w * i, y, 20, ScreenElement.TEXT_LABEL_SUBTYPE_NONE);
            screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ENTERING_HISCORE_NAME_CHARACTER_0 + i] = enteringHiscoreNameCharacterScreenElement;
        }

        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_UP] = ScreenElement.createSpriteScreenElement(p, ID_HISCORE_ARROW_UP, startX, y - 30);
        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_DOWN] = ScreenElement.createSpriteScreenElement(p, ID_HISCORE_ARROW_DOWN, startX, y + 30);
        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_LEFT] = ScreenElement.createSpriteScreenElement(p, ID_HISCORE_ARROW_LEFT, startX - 30, y);
        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_RIGHT] = ScreenElement.createSpriteScreenElement(p, ID_HISCORE_ARROW_RIGHT, startX + w * 4 + 30, y);
        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_TEXT_0] = ScreenElement.createTextScreenElement(invalidNickname, menuFontSelected, canvasWidth / 2, 320, 36);

        screens[SCREEN_ID_ENTERING_HISCORE][SCREEN_ELEMENT_ID_TEXT_0].setVisible(false);
    }

    
    /**
     * The help text joins two texts, and the key-driven device uses a different pair.
     */
    private void initializeHelpScreen()
    {
        addSoftkeys(SCREEN_ID_HELP, 160, -1, 8);
        screens[SCREEN_ID_HELP][SCREEN_ELEMENT_ID_ICON_BACK] = spriteIconBack;
        int w = HELP_ABOUT_WIDTH[ResourceManager.currentResolution];
        int h = HELP_ABOUT_HEIGHT[ResourceManager.currentResolution];
        int y = canvasHeight / 2 - h / 2;
        String helpText = GameCanvas.getInstance().getText(20) + GameCanvas.getInstance().getText(18);

        if (GameCanvas.isXperiaPlay)
        {
            helpText = GameCanvas.getInstance().getText(51) + GameCanvas.getInstance().getText(50);
        }

        screens[SCREEN_ID_HELP][SCREEN_ELEMENT_ID_POPUP] = ScreenElement.createPopupWindowScreenElement(helpText, canvasWidth / 2 - w / 2 + HELP_OFFSET_X[ResourceManager.currentResolution], y, w, h);
    }

    /**
     * Same popup layout as help, showing the about text.
     */
    private void initializeAboutScreen()
    {
         addSoftkeys(SCREEN_ID_ABOUT, 160, -1, 8);
         
        int w = HELP_ABOUT_WIDTH[ResourceManager.currentResolution];
        int h = HELP_ABOUT_HEIGHT[ResourceManager.currentResolution];
        int y = canvasHeight / 2 - h / 2;
        screens[SCREEN_ID_ABOUT][SCREEN_ELEMENT_ID_POPUP] = ScreenElement.createPopupWindowScreenElement(GameCanvas.getInstance().getText(40), canvasWidth / 2 - w / 2 + HELP_OFFSET_X[ResourceManager.currentResolution], y, w, h);
        screens[SCREEN_ID_ABOUT][SCREEN_ELEMENT_ID_ICON_BACK] = spriteIconBack;
    }

    private void initializeHighscoresScreen()
    {
    }

    private void initializeStatisticsScreen()
    {
    }

    /**
     * The yes and no buttons sit side by side on the larger resolutions. On the normal and small
     * ones they are stacked, 120% or 110% of a button height apart.
     */
    private void initializeQuestionScreen()
    {
        addDefaultBackgroundAndTitle(SCREEN_ID_QUESTION);
        addSoftkeys(SCREEN_ID_QUESTION, 160, 9, 10);
        
        addMenuItem(SCREEN_ID_QUESTION, MENU_ITEM_ID_YES);
        addMenuItem(SCREEN_ID_QUESTION, MENU_ITEM_ID_NO);
        screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_TEXT_0] = ScreenElement.createTextScreenElement(new String[] { "" }, menuFontNormal, canvasWidth / 2, canvasHeight / 2, 36);

        int w;
        if (ResourceManager.currentResolution != ResourceManager.RES_NORMAL && ResourceManager.currentResolution != ResourceManager.RES_SMALL) {
            // buttons side by side
            w = canvasWidth / 2 - screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_0].getWidth() / 2;
            screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_0].setPosition(w, canvasHeight / 2 + SETTINGS_DRAW_OFFSET_Y_QUESTION[ResourceManager.currentResolution]);
            w = canvasWidth / 2 + screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_0].getWidth() / 2;
            screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_1].setPosition(w, canvasHeight / 2 + SETTINGS_DRAW_OFFSET_Y_QUESTION[ResourceManager.currentResolution]);
        }
        else {
            // buttons one below the other
            w = canvasWidth / 2;
            screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_0].setPosition(w, canvasHeight / 2 + SETTINGS_DRAW_OFFSET_Y_QUESTION[ResourceManager.currentResolution]);
            if (ResourceManager.currentResolution == ResourceManager.RES_NORMAL) {
                screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_1].setPosition(w, canvasHeight / 2 + SETTINGS_DRAW_OFFSET_Y_QUESTION[ResourceManager.currentResolution] + screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_0].getHeight() * 120 / 100);
            }
            else {
                screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_1].setPosition(w, canvasHeight / 2 + SETTINGS_DRAW_OFFSET_Y_QUESTION[ResourceManager.currentResolution] + screens[SCREEN_ID_QUESTION][SCREEN_ELEMENT_ID_MENU_ITEM_0].getHeight() * 110 / 100);
            }
        }
    }

    /**
     * Builds the gmg screen: softkeys, back icon, background, arrows and a text line at the top.
     * The left arrow starts hidden because the first item is selected on entry.
     */
    private void initializeGMGScreen()
    {
        String gmgQuestionText[] =
        {
            ""
        };
        MSpriteData p = ResourceManager.getInstance().getSprite(37);
        addSoftkeys(SCREEN_ID_GMG, 160, 44, 8);
        screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_ICON_BACK] = spriteIconBack;
        screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_BACKGROUND] = ScreenElement.createSolidColorScreenElement(0x00000000, 0, 0, canvasWidth, canvasHeight, 96);
        screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_LEFT] = ScreenElement.createSpriteScreenElement(p, 0, 25, menuFontNormal.getFontSize() * 3 / 2);
        screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_RIGHT] = ScreenElement.createSpriteScreenElement(p, 1, canvasWidth - 25, menuFontNormal.getFontSize() * 3 / 2);
        screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_TEXT_0] = ScreenElement.createTextScreenElement(gmgQuestionText, menuFontNormal, canvasWidth / 2, SETTINGS_DRAW_MARGIN_IGA_TITLE[ResourceManager.currentResolution], 36);

        screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_LEFT].setVisible(false);

    }

    /**
     * Builds the static URL screen and marks that no URL text chunk exists yet.
     */
    private void initializeGmgStaticScreen() {
        gmgUrlTextChunkId = -1;
        String gmgQuestionText[] =
        {
            ""
        };
        addSoftkeys(SCREEN_ID_GMG_STATIC, 160, -1, 8);
        screens[SCREEN_ID_GMG_STATIC][SCREEN_ELEMENT_ID_TEXT_0] = ScreenElement.createTextScreenElement(gmgQuestionText, menuFontNormal, canvasWidth / 2, 25, 36);
    }

    /**
     * Builds a screen with a fixed English notice centred on a white background.
     */
    private void initializeIntroPortraitModeInfoScreen() {
        String text[] = Utils.splitTextToLines("This game is designed to work in portrait mode only", canvasWidth, menuFontNormal);
        screens[SCREEN_ID_INTRO_PORTRAIT_MODE_INFO][SCREEN_ELEMENT_ID_BACKGROUND] = ScreenElement.createSolidColorScreenElement(0x00ffffff, 0, 0, canvasWidth, canvasHeight, 96);
        screens[SCREEN_ID_INTRO_PORTRAIT_MODE_INFO][SCREEN_ELEMENT_ID_TEXT_0] = ScreenElement.createTextScreenElement(text, menuFontNormal, canvasWidth / 2, canvasHeight / 2, 20);
    }

    /**
     * Allocates fresh arrays on each call, then reads items of three lines each. Fewer than two
     * items hide both arrows. Items are spaced gmgMaxWidth plus the pack gap apart: 480 wide, max
     * 200 and divider 6 give x = 140 + 280 * i. Any exception is printed, and whatever was loaded
     * before it stays.
     */
    private void loadGmgConfig() {
        gmgOperatorItemIndex = -1;
        gmgNumItems = 0;
        gmgX = new int[MAX_ITEMS];
        gmgImage = new Image[MAX_ITEMS];
        gmgUrls = new String[MAX_ITEMS];
        gmgTexts = new String[MAX_ITEMS];
        gmgImageNames = new String[MAX_ITEMS];
        String languageShortName = GameCanvas.getInstance().getActiveLanguageShortName();
        try {
            String configFilePath = GMG_HOME[ResourceManager.currentResolution] + GMG_CONFIG_NAME + "_" + languageShortName + GMG_CONFIG_EXTENSION;
            InputStreamReader configFileInputStream = new InputStreamReader(getClass().getResourceAsStream(configFilePath), "UTF-8");

            String line;
            // every item is described by GMG_NUM_PARAMETERS consecutive lines
            while ((line = Utils.readLine(configFileInputStream)) != null) {
                if (line.length() > 0) {
                    parseGmgConfigLine(line);

                    for (int i = 1; i < GMG_NUM_PARAMETERS; i++) {
                        line = Utils.readLine(configFileInputStream);
                        parseGmgConfigLine(line);
                    }
                    gmgNumItems++;
                }
            }
            configFileInputStream.close();
            if (gmgNumItems < 2) {
                screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_LEFT].setVisible(false);
                screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_RIGHT].setVisible(false);
            }
            for (int i = 0; i < gmgNumItems; i++) {
                String itemImagePath = GMG_HOME[ResourceManager.currentResolution] + gmgImageNames[i];
                gmgImage[i] = Image.createImage(itemImagePath);
                if (gmgImage[i].getWidth() > gmgMaxWidth) {
                    gmgMaxWidth = gmgImage[i].getWidth();
                }
            }
            for (int i = 0; i < gmgNumItems; i++) {
                int x = canvasWidth / 2 - gmgMaxWidth / 2;
                x += (gmgMaxWidth + canvasWidth / MENU_LEVEL_PACK_MARGIN_DIVIDER[ResourceManager.currentResolution]) * i;
                gmgX[i] = x;
            }
            gmgCurrentItem = 0;
            selectIgaItem(gmgCurrentItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A line without '=' makes substring throw, which ends loading in loadGmgConfig's catch.
     * Values go to the item currently being read, gmgNumItems.
     */
    private void parseGmgConfigLine(String line) {
        int index = line.indexOf(GMG_SEPARATOR);
        String param = line.substring(0, index);
        String value = line.substring(index + 1);
        if (param.equals(GMG_PARAM_APP_IMAGE) || param.equals(GMG_PARAM_OPERATOR_IMAGE)) {
            gmgImageNames[gmgNumItems] = value;
        } else if (param.equals(GMG_PARAM_APP_TEXT) || param.equals(GMG_PARAM_OPERATOR_TEXT)) {
            gmgTexts[gmgNumItems] = value;
        } else if (param.equals(GMG_PARAM_APP_URL) || param.equals(GMG_PARAM_OPERATOR_URL)) {
            gmgUrls[gmgNumItems] = value;
        }
        if (line.indexOf(GMG_OPERATOR_ITEM_PATTERN) >= 0) {
            gmgOperatorItemIndex = gmgNumItems;
        }
    }

    /**
     * Shows the current intro image centred, with the title built but hidden.
     */
    private void initializeIntroScreen() {
        screens[SCREEN_ID_INTRO][SCREEN_ELEMENT_ID_BACKGROUND] = ScreenElement.createImageScreenElement(Config.introCfg[currentIntroImage], canvasWidth / 2, canvasHeight / 2, 20);
        addBackgroundTitle( SCREEN_ID_INTRO, 21, canvasWidth / 2 - TITLE_OFFSET_X[ResourceManager.currentResolution], 0, 36);
        screens[SCREEN_ID_INTRO][SCREEN_ELEMENT_ID_BACKGROUND_TITLE].setVisible(false);
    }

    private void initializeLevelFinishMessageScreen() {
        addSoftkeys(SCREEN_ID_LEVEL_FINISH_MESSAGE, 160, 11, -1);
    }
    
    private void addBackground(int screenId, int backgroundImageResId) {
    }

    /**
     * Every title is shifted right by TITLE_OFFSET_X for the current resolution.
     */
    private void addBackgroundTitle(int screenId, int titleImageId, int x, int y, int anchor) {
          screens[screenId][SCREEN_ELEMENT_ID_BACKGROUND_TITLE]=ScreenElement.createImageScreenElement(titleImageId, x + TITLE_OFFSET_X[ResourceManager.currentResolution], y, anchor);
    }
    
    /**
     * Copies the seven values for this element, orientation and resolution. In landscape at
     * resolution 1, cloud 3 reads entries 7 to 13 of its second row.
     */
    private int[] getNewMenuParams(int menuItem)
    {
        int table[] = new int[MENU_PARAM_NO];
        int orientationIndex = getScreenOrientationIndex();
        table[MENU_PARAM_X] = NEW_MENU_OFFSETS[menuItem][orientationIndex][ResourceManager.currentResolution * MENU_PARAM_NO + MENU_PARAM_X];
        table[MENU_PARAM_Y] = NEW_MENU_OFFSETS[menuItem][orientationIndex][ResourceManager.currentResolution * MENU_PARAM_NO + MENU_PARAM_Y];
        table[MENU_PARAM_START_X] = NEW_MENU_OFFSETS[menuItem][orientationIndex][ResourceManager.currentResolution * MENU_PARAM_NO + MENU_PARAM_START_X];
        table[MENU_PARAM_START_Y] = NEW_MENU_OFFSETS[menuItem][orientationIndex][ResourceManager.currentResolution * MENU_PARAM_NO + MENU_PARAM_START_Y];
        table[MENU_PARAM_DX] = NEW_MENU_OFFSETS[menuItem][orientationIndex][ResourceManager.currentResolution * MENU_PARAM_NO + MENU_PARAM_DX];
        table[MENU_PARAM_DY] = NEW_MENU_OFFSETS[menuItem][orientationIndex][ResourceManager.currentResolution * MENU_PARAM_NO + MENU_PARAM_DY];
        table[MENU_PARAM_DELAY] = NEW_MENU_OFFSETS[menuItem][orientationIndex][ResourceManager.currentResolution * MENU_PARAM_NO + MENU_PARAM_DELAY];
        return table;
    }

    /**
     * Orientation 1 maps to index 0 of NEW_MENU_OFFSETS and any other value to index 1.
     */
    private static int getScreenOrientationIndex() {
        return (GameCanvas.currentScreenOrientation == 1) ? 0 : 1;
    }



    /**
     * Replaces all seven background items on each call, so the screen built last decides them. In
     * landscape the stones and lights are placed from the platform's centre; the clouds finally
     * take their images from the current pack.
     */
    private void addNewMenuElements()
    {
/////////////////// cloud 1 ////////////////////////////
        int table[] = getNewMenuParams(MENU_CLOUD_1);
        newMenuItems[MENU_CLOUD_1] = ScreenElement.createImageScreenElement(162, table[MENU_PARAM_X], table[MENU_PARAM_Y], 96, 1, 1, table[MENU_PARAM_DX], table[MENU_PARAM_DY], table[MENU_PARAM_START_X], table[MENU_PARAM_START_Y], table[MENU_PARAM_DELAY]);
/////////////////// cloud 2 ////////////////////////////
        table = getNewMenuParams(MENU_CLOUD_2);
        newMenuItems[MENU_CLOUD_2] = ScreenElement.createImageScreenElement(163, table[MENU_PARAM_X], table[MENU_PARAM_Y], 96, 1, 1, table[MENU_PARAM_DX], table[MENU_PARAM_DY], table[MENU_PARAM_START_X], table[MENU_PARAM_START_Y], table[MENU_PARAM_DELAY]);
/////////////////// cloud 3 ////////////////////////////
        table = getNewMenuParams(MENU_CLOUD_3);
        newMenuItems[MENU_CLOUD_3] = ScreenElement.createImageScreenElement(164, table[MENU_PARAM_X], table[MENU_PARAM_Y], 96, 1, 1, table[MENU_PARAM_DX], table[MENU_PARAM_DY], table[MENU_PARAM_START_X], table[MENU_PARAM_START_Y], table[MENU_PARAM_DELAY]);
/////////////////// cloud 4 ////////////////////////////
        table = getNewMenuParams(MENU_CLOUD_4);
        newMenuItems[MENU_CLOUD_4] = ScreenElement.createImageScreenElement(165, table[MENU_PARAM_X], table[MENU_PARAM_Y], 96, 1, 1, table[MENU_PARAM_DX], table[MENU_PARAM_DY], table[MENU_PARAM_START_X], table[MENU_PARAM_START_Y], table[MENU_PARAM_DELAY]);
/////////////////// platform ////////////////////////////
        table = getNewMenuParams(MENU_PLATFORM);
        if (GameCanvas.currentScreenOrientation == 1)
        {
            newMenuItems[MENU_PLATFORM] = ScreenElement.createImageScreenElement(170, canvasWidth / 2, canvasHeight, 12, 1, 1, table[MENU_PARAM_DX], table[MENU_PARAM_DY], table[MENU_PARAM_START_X], table[MENU_PARAM_START_Y], table[MENU_PARAM_DELAY]);
        }
        else
        {
            newMenuItems[MENU_PLATFORM] = ScreenElement.createImageScreenElement(170, table[MENU_PARAM_X], canvasHeight, 72, 1, 1, table[MENU_PARAM_DX], table[MENU_PARAM_DY], table[MENU_PARAM_START_X], table[MENU_PARAM_START_Y], table[MENU_PARAM_DELAY]);
        }
        int platformWidth = newMenuItems[MENU_PLATFORM].getWidth();
/////////////////// stones ////////////////////////////
        table = getNewMenuParams(MENU_STONES);
        int x;
        int y;
        if (GameCanvas.currentScreenOrientation == 1)
        {
            x = canvasWidth / 2;
            y = canvasHeight + table[MENU_PARAM_Y];
        }
        else
        {
            x = platformWidth / 2 + newMenuItems[MENU_PLATFORM].getPositionX();
            y = canvasHeight + table[MENU_PARAM_Y];
        }
        MSpriteData stonesSpriteData = ResourceManager.getInstance().getSprite(169);
        newMenuItems[MENU_STONES] = ScreenElement.createSpriteScreenElement(stonesSpriteData, 0, x, y);
/////////////////// lights ////////////////////////////
        table = getNewMenuParams(MENU_LIGHTS);
        MSpriteData lightsSpriteData = ResourceManager.getInstance().getSprite(168);
        if (GameCanvas.currentScreenOrientation == 1)
        {
            x = canvasWidth / 2 + table[MENU_PARAM_X];
            y = canvasHeight + table[MENU_PARAM_Y];
        }
        else
        {
            x = platformWidth / 2 + table[MENU_PARAM_X] + newMenuItems[MENU_PLATFORM].getPositionX();
            y = canvasHeight + table[MENU_PARAM_Y];
        }
        newMenuItems[MENU_LIGHTS] = ScreenElement.createSpriteScreenElement(lightsSpriteData, 0, x, y);
        updateClouds();
    }

    /**
     * Adds the background and rebuilds the background items, then the title: centred in
     * orientation 1, at x 0 otherwise.
     */
    private void addDefaultBackgroundAndTitle(int screenId)
    {
        addBackground(screenId, 171);
        addNewMenuElements();
        int x = 0;
        int anchor = 96;
        if (GameCanvas.currentScreenOrientation == 1)
        {
            x = canvasWidth / 2;
            anchor = 36;
        }
        addBackgroundTitle(screenId, 21, x, 10, anchor);
    }

    private void addSoftkeys(int screenId, int textsResId, int lskTextId, int rskTextId) {
    }

    /**
     * If all ten button slots are taken the item is silently not added. In orientation 0 the
     * button sits near the right edge: canvas 800, button 210 and resolution 1 give 800 - 105 - 30
     * + 40 = 705.
     */
    private void addMenuItem(int screenId, int menuItemId, String menuItemText)
    {
        // put the item into the first free menu item slot
        for (int i = SCREEN_ELEMENT_ID_MENU_ITEM_0; i <= SCREEN_ELEMENT_ID_MENU_ITEM_9; i++)
        {
            if (screens[screenId][i] != null)
            {
                continue;
            }
            int x = canvasWidth / 2;
            if (GameCanvas.currentScreenOrientation == 0)
            {
                x = canvasWidth - spriteButtons.getWidth() / 2;
                x -= spriteButtons.getWidth() / 7;
                x += MENU_ITEMS_OFFSET_X[ResourceManager.currentResolution];
            }
            screens[screenId][i] = ScreenElement.createTextLabelScreenElement(menuItemText, menuFontNormal, x, 0, 36, ScreenElement.TEXT_LABEL_SUBTYPE_MENUITEM);
            screens[screenId][i].setId(menuItemId);
            screens[screenId][i].setNewDimension(spriteButtons.getWidth(), spriteButtons.getHeight(), BUTTONS_OFFSET_Y[ResourceManager.currentResolution]);
            break;
        }
    }

    /**
     * Looks up the label through menuItemsToTextMapping before adding the button.
     */
    private void addMenuItem(int screenId, int menuItemId)
    {
        String menuItemText = GameCanvas.getInstance().getText(menuItemsToTextMapping[menuItemId]);
        addMenuItem(screenId, menuItemId, menuItemText);
    }

    /**
     * Stacks the buttons from the first slot down to the first empty slot. Each step is the button
     * height plus 8 plus the resolution margin, starting at a centred y shifted by
     * positionOffsetY.
     */
    private void updateMenuItemsPosition(int screenId, int positionOffsetY)
    {
        int numMenuItems = 0;
        int i;
        for (i = SCREEN_ELEMENT_ID_MENU_ITEM_0; i <= SCREEN_ELEMENT_ID_MENU_ITEM_9; i++)
        {
            numMenuItems++;
            if (screens[screenId][i] == null)
            {
                break;
            }
        }
        int menuItemHeight = spriteButtons.getHeight();
        int menuItemsTotalHeight = numMenuItems * menuItemHeight + (numMenuItems - 1) * 8;
        int paintY = (canvasHeight - menuItemsTotalHeight) / 2 + positionOffsetY;
        for (i = SCREEN_ELEMENT_ID_MENU_ITEM_0; i <= SCREEN_ELEMENT_ID_MENU_ITEM_9 && screens[screenId][i] != null; i++)
        {
            screens[screenId][i].setPositionY(paintY);
            paintY += menuItemHeight + 8;
            paintY += MENU_ITEMS_MARGIN[ResourceManager.currentResolution];
        }
    }

    /**
     * Only records the screen; callers refresh touch regions themselves.
     */
    private void setCurrentScreenId(int screenId) {
        currentScreenId = screenId;
    }

    /**
     * The screens are rebuilt only when the size actually changes.
     */
    public void setNewDimension(int w, int h)
    {
        int oldCanvasWidth = canvasWidth;
        int oldCanvasHeight = canvasHeight;
        canvasWidth = w;
        canvasHeight = h;
        if (oldCanvasWidth != w || oldCanvasHeight != h)
        {
            rebuildScreens();
        }
    }

    public BitmapFont getNormalBitmapFont() {
        return menuFontNormal;
    }

    /**
     * Each of the four clouds takes its image from the current pack's row, so newMenuItems must
     * already hold the clouds.
     */
    private void updateClouds() {
        newMenuItems[MENU_CLOUD_1].setImage(CLOUDS_IDS[currentLevelPack][0]);
        newMenuItems[MENU_CLOUD_2].setImage(CLOUDS_IDS[currentLevelPack][1]);
        newMenuItems[MENU_CLOUD_3].setImage(CLOUDS_IDS[currentLevelPack][2]);
        newMenuItems[MENU_CLOUD_4].setImage(CLOUDS_IDS[currentLevelPack][3]);
    }

    /**
     * Fills the three counts shown on each of the five pack cards from GameCanvas.
     */
    private void updateLevelPackBlocks() {
        for (int i=0; i < levelPacksBlocks.length; i++)
        {
            for (int j = 0; j < levelPacksBlocks[i].length; j++) 
            {
                levelPacksBlocks[i][j] = GameCanvas.getInstance().getSortedBlocksNoForLevelPack(i, j);
            }
        }
    }

    /**
     * The arrows are hidden at the ends of the list. Items slide 40 px per update toward positions
     * centred on gmgCurrentItem, the same motion as the pack cards.
     */
    private void updateGmg() 
    {
        if (gmgCurrentItem == 0)
        {
            screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_LEFT].setVisible(false);
        }
        else
        {
            screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_LEFT].setVisible(true);
        }
        if (gmgCurrentItem == gmgNumItems - 1) 
        {
            screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_RIGHT].setVisible(false);
        }
        else
        {
            screens[SCREEN_ID_GMG][SCREEN_ELEMENT_ID_RIGHT].setVisible(true);
        }
        for (int i = 0; i < gmgNumItems; i++)
        {
            int x = gmgX[i];
            int w = gmgMaxWidth;
            int destination = canvasWidth / 2 - w / 2;
            destination += (canvasWidth / MENU_LEVEL_PACK_MARGIN_DIVIDER[ResourceManager.currentResolution] + w) * i;
            destination -= gmgCurrentItem * (canvasWidth / MENU_LEVEL_PACK_MARGIN_DIVIDER[ResourceManager.currentResolution] + w);
            if (x < destination) {
                x += 40;
                if (x > destination) {
                    x = destination;
                }
            }
            if (x > destination)
            {
                x -= 40;
                if (x < destination) {
                    x = destination;
                }
            }
            gmgX[i] = x;
        }
    }

    /**
     * Each image is drawn at its slot's x plus half of gmgMaxWidth, halfway down the canvas.
     */
    private void paintGmg(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        for (int i = 0; i < gmgNumItems; i++)
        {
            g.drawImage(gmgImage[i], gmgX[i] + gmgMaxWidth / 2, canvasHeight / 2, 20);
        }
    }

    /**
     * Drops the image references and asks the VM to collect them; loadGmgConfig loads them again
     * on the next visit.
     */
    private void cleanGMG() {
        int i;
        if (gmgImage != null)
        {
            for (i = 0; i < gmgImage.length; i++)
            {
                gmgImage[i] = null;
            }
            System.gc();
        }
    }

    public int getState() {
        return currentState;
    }
    
    public static void clickSound(int id)
    {
        GameCanvas.getInstance().notifyPlaySfx(157);
    }

    /**
     * Scans from the last icon down and selects the first one with a non-negative id, the highest
     * unlocked level in the pack.
     */
    private void selectHighestUnlockedLevel()
    {
        for (int i = SCREEN_ELEMENT_ID_LEVEL_ICON_20; i >= SCREEN_ELEMENT_ID_LEVEL_ICON_1; i--)
        {
            if (screens[currentScreenId][i] != null && screens[currentScreenId][i].getId() >= 0)
            {
                selectMenuItem(i);
                break;
            }
        }
    }

    /**
     * Neighbouring icon slots that wrap around within 39 to 58, so stepping back from icon 1 goes
     * to icon 20.
     */
    private int getPreviousLevelIconId(int currentLevelIconId)
    {
        int id = currentLevelIconId - 1;
        if (id < SCREEN_ELEMENT_ID_LEVEL_ICON_1)
        {
            id = SCREEN_ELEMENT_ID_LEVEL_ICON_20;
        }
        return id;
    }

    private int getNextLevelIconId(int currentLevelIconId)
    {
        int id = currentLevelIconId + 1;
        if (id > SCREEN_ELEMENT_ID_LEVEL_ICON_20)
        {
            id = SCREEN_ELEMENT_ID_LEVEL_ICON_1;
        }
        return id;
    }

    /**
     * If the neighbour is locked, the selection moves to it without highlighting it and
     * selectPreviousMenuItem then scans back from there for the nearest selectable slot.
     */
    private void selectLevelIconLeft()
    {
        int iconId = getPreviousLevelIconId(currentMenuItem);
        if (screens[currentScreenId][iconId] != null && screens[currentScreenId][iconId].getId() >= 0)
        {
            selectMenuItem(iconId);
        }
        else
        {
            deselectMenuItem(currentMenuItem);
            currentMenuItem = iconId;
            selectPreviousMenuItem();
        }
    }

    /**
     * Right works the same way, scanning forward with selectNextMenuItem when the neighbour is
     * locked.
     */
    private void selectLevelIconRight()
    {
        int iconId = getNextLevelIconId(currentMenuItem);
        if (screens[currentScreenId][iconId] != null && screens[currentScreenId][iconId].getId() >= 0)
        {
            selectMenuItem(iconId);
        }
        else
        {
            deselectMenuItem(currentMenuItem);
            currentMenuItem = iconId;
            selectNextMenuItem();
        }
    }

    private boolean isScreenElementSelectable(ScreenElement se)
    {
        return se != null && se.getId() >= 0;
    }

    /**
     * Five steps forward is one row down in the five-column grid, wrapping within the icons: from
     * slot 56 the steps reach 57, 58, 39, 40 and end at 41. A locked target falls back to the
     * nearest selectable slot before it.
     */
    private void selectLevelIconDown()
    {
        int iconId = currentMenuItem;
        for (int i = 0; i < 5; i++)
        {
            iconId = getNextLevelIconId(iconId);
        }
        if (isScreenElementSelectable(screens[currentScreenId][iconId]))
        {
            selectMenuItem(iconId);
        }
        else
        {
            deselectMenuItem(currentMenuItem);
            currentMenuItem = iconId;
            selectPreviousMenuItem();
        }
    }

    /**
     * Five steps back is one row up, with the same wrap and the same backward fallback.
     */
    private void selectLevelIconUp()
    {
        int iconId = currentMenuItem;
        for (int i = 0; i < 5; i++)
        {
            iconId = getPreviousLevelIconId(iconId);
        }
        if (screens[currentScreenId][iconId] != null && screens[currentScreenId][iconId].getId() >= 0)
        {
            selectMenuItem(iconId);
        }
        else
        {
            deselectMenuItem(currentMenuItem);
            currentMenuItem = iconId;
            selectPreviousMenuItem();
        }
    }

    /**
     * Steps back by three flags with wrap, so FLAG_0 (63) becomes 60 and then 65, which is FLAG_2.
     * When no flag is selected, FLAG_4 is chosen.
     */
    private void selectFlagPrevious()
    {
        int flag = currentMenuItem;
        if (flag >= SCREEN_ELEMENT_ID_FLAG_0 && flag <= SCREEN_ELEMENT_ID_FLAG_4)
        {
            flag -= LANGUAGE_FLAGS_SELECT_SKIP_SIZE;
            if (flag < SCREEN_ELEMENT_ID_FLAG_0)
            {
                flag += LANGUAGE_FLAGS_COUNT;
            }
            selectMenuItem(flag);
        }
        else
        {
            flag = SCREEN_ELEMENT_ID_FLAG_4;
            selectMenuItem(flag);
        }
    }

    /**
     * Steps forward by three with wrap, visiting 0, 3, 1, 4, 2; when no flag is selected, FLAG_0
     * is chosen.
     */
    private void selectFlagNext()
    {
        int flag = currentMenuItem;
        if (flag >= SCREEN_ELEMENT_ID_FLAG_0 && flag <= SCREEN_ELEMENT_ID_FLAG_4)
        {
            flag += LANGUAGE_FLAGS_SELECT_SKIP_SIZE;
            if (flag > SCREEN_ELEMENT_ID_FLAG_4)
            {
                flag -= LANGUAGE_FLAGS_COUNT;
            }
            selectMenuItem(flag);
        }
        else
        {
            flag = SCREEN_ELEMENT_ID_FLAG_0;
            selectMenuItem(flag);
        }
    }

    /**
     * The id of the selected element, or -1 when nothing is selected or the slot is empty, so the
     * YES and NO branches never run without a selection.
     */
    private int getCurrentMenuItemId()
    {
        return currentMenuItem < 0 ? -1 : (screens[currentScreenId][currentMenuItem] == null ? -1 : screens[currentScreenId][currentMenuItem].getId());
    }
}
