package com.talvatra.puzzle;

/**
 * Game settings: intro screens, flags, the resource loading queues (ids from Parameters, -1 =
 * none), cheats, level move thresholds, music and the in-game camera and cloud speeds.
 */
public class Config {
	/** Intro images in order; ShowLogoActivity sets them for the build channel. */
	public static int[] introCfg = {5, 0, 4};
	public static int NUM_INTRO_SCREENS = introCfg.length;
	/** Flag image of each language, en, de, es, fr, it. */
	public static final int[] languagesFlagsCfg = {226, 227, 228, 229, 230};
	/** Loaded first and never unloaded: the bitmap fonts with their atlases, the common texts. */
	public static final int[] everlastingQueue = {221, 222, 223, 224, 225, 58, 59, 60, 61, 189, 161};
	/** Intro logos, unloaded when the intro ends. */
	public static final int[] introResourcesQueue = {6, 5, 0, 4};
	/** Title, flags, buttons, icons and selection frames of the language, intro and loading screens. */
	public static final int[] loadingScreenResources = {21, 226, 227, 228, 229, 230, 235, 174, 236, 175, 239, 191, 212, 213};
	/** Loaded behind the loading screen: menu scenery and screens, help pictures, HUD, gameplay, sounds. */
	public static final int[] menuAndGameResourcesQueue = {
		162, 163, 164, 165, 180, 181, 182, 183, 184, 185, 186, 187, 170, 171, 233, 168, 234, 169,
		237, 178, 238, 179, 214, 231, 37, 194, 195, 196, 197,
		10, 11, 12, 13, 14, 15, 16, 17, 204, 205, 206, 207, 208, 209, 210, 211,
		18, 19, 20, 202, 203, 232, 46, 240, 193,
		215, 36, 216, 38, 217, 39, 218, 40, 219, 41, 220, 42,
		144, 145, 146, 147, 148, 149, 150, 151, 152, 153, 154, 155, 156, 157, 158, 159,
	};
	/** Reloaded on every language change, so nothing here may be in another queue. */
	public static final int[] internationalResourcesQueue = {160};
	/** Direction codes: 8 up, 16 down, 32 left, 64 right (keys or swipes). */
	public static final int[] cheatUnlockAllLevels = {8, 8, 16, 16, 32, 64, 32, 64};
	public static final int[] cheatUnlockNextLevel = {64, 64, 32, 32, 8, 16, 8, 16};
	public static final int[] cheatFinishLevel = {32, 32, 64, 64, 16, 8, 16, 8};
	/**
	 * Award thresholds per level, {gold, silver, bronze}: a level finished in fewer moves than an
	 * entry earns it. Gold lies just above the level's shortest solution.
	 */
	public static int[][] LEVEL_MOVES = {
		{9, 13, 19}, {13, 18, 25}, {16, 22, 31}, {14, 20, 28}, {14, 20, 28}, {18, 25, 35}, {15, 21, 29}, {15, 21, 29}, {12, 17, 24}, {19, 26, 36},
		{12, 17, 24}, {18, 25, 35}, {15, 21, 29}, {17, 24, 33}, {15, 21, 29}, {20, 28, 39}, {21, 29, 40}, {18, 25, 35}, {20, 28, 39}, {19, 26, 36},
		{17, 24, 33}, {17, 24, 33}, {19, 26, 36}, {20, 28, 39}, {24, 33, 45}, {21, 29, 40}, {20, 28, 39}, {20, 28, 39}, {24, 33, 45}, {25, 34, 47},
		{26, 35, 48}, {26, 35, 48}, {24, 33, 45}, {27, 37, 51}, {24, 33, 45}, {27, 37, 51}, {28, 38, 52}, {26, 35, 48}, {23, 31, 43}, {27, 37, 51},
		{20, 28, 39}, {27, 37, 51}, {23, 31, 43}, {20, 28, 39}, {16, 22, 31}, {25, 34, 47}, {27, 37, 51}, {28, 38, 52}, {24, 33, 45}, {28, 38, 52},
		{29, 39, 54}, {34, 46, 63}, {30, 41, 56}, {28, 38, 52}, {32, 43, 59}, {28, 38, 52}, {29, 39, 54}, {31, 42, 58}, {29, 39, 54}, {29, 39, 54},
		{20, 28, 39}, {31, 42, 58}, {32, 43, 59}, {27, 37, 51}, {34, 46, 63}, {28, 38, 52}, {35, 47, 64}, {27, 37, 51}, {32, 43, 59}, {36, 48, 66},
		{36, 48, 66}, {37, 50, 68}, {36, 48, 66}, {25, 34, 47}, {36, 48, 66}, {24, 33, 45}, {40, 54, 74}, {41, 55, 75}, {26, 35, 48}, {29, 39, 54},
		{37, 50, 68}, {39, 52, 71}, {40, 54, 74}, {26, 35, 48}, {37, 50, 68}, {40, 54, 74}, {28, 38, 52}, {26, 35, 48}, {30, 41, 56}, {29, 39, 54},
		{42, 56, 77}, {41, 55, 75}, {30, 41, 56}, {35, 47, 64}, {47, 63, 86}, {35, 47, 64}, {46, 61, 83}, {43, 58, 79}, {41, 55, 75}, {49, 65, 89}
	};
	/** Best moves of a level never finished (shown as none). */
	public static final int defaultHighScoreMovesOnLevel = Integer.MAX_VALUE;
	/** In-game music, one picked per level; 145 is the menu music. */
	public static final int[] gameplayMusicCfg = {144, 146, 147};
	/** Cloud drift, fixed point pixels per second. */
	public static int CLOUD_SMALL_SPEED_IN_PIXELS_PER_SECOND_FP = 6000000;
	public static int CLOUD_MEDIUM_SPEED_IN_PIXELS_PER_SECOND_FP = 10000000;
	public static int CLOUD_BIG_SPEED_IN_PIXELS_PER_SECOND_FP = 15000000;
	/**
	 * Camera speeds, fixed point pixels per second: following the block, and the scripted pans at
	 * |distance| * multiplier but no slower than the minimum (distance * multiplier must stay below
	 * 2147 pixels per second).
	 */
	public static int VIEWPORT_DEFAULT_VELOCITY_X = 500000000;
	public static int VIEWPORT_DEFAULT_VELOCITY_Y = 500000000;
	public static int VIEWPORT_VELOCITY_VARIABLE_MULTIPLIER = 1800000;
	public static int VIEWPORT_VELOCITY_MIN_X_FP = 150000000;
	public static int VIEWPORT_VELOCITY_MIN_Y_FP = 150000000;
	/** PopupTextComponent columns: {width in percent, 96 = left aligned, otherwise centred}. */
	public static final int MAX_TEXT_COLUMNS_NORMAL_TEXT = 1;
	public static final int[][] COLUMN_DEF_NORMAL_TEXT = {{100, 96}};
}
