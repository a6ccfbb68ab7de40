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
	public static int[][] LEVEL_MOVES = new int[100][3];
	/** Best moves of a level never finished (shown as none). */
	public static final int defaultHightScoreMovesOnLevel = Integer.MAX_VALUE;
	/** In-game music, one picked per level; 145 is the menu music. */
	public static final int[] gameplayMusicCfg = {144, 146, 147};
	public static int CLOUD_SMALL_SPEED_IN_PIXELS_PER_SECOND_FP;
	public static int CLOUD_MEDIUM_SPEED_IN_PIXELS_PER_SECOND_FP;
	public static int CLOUD_BIG_SPEED_IN_PIXELS_PER_SECOND_FP;
	public static int VIEWPORT_DEFAULT_VELOCITY_X;
	public static int VIEWPORT_DEFAULT_VELOCITY_Y;
	public static int VIEWPORT_VELOCITY_VARIABLE_MULTIPLIER;
	public static int VIEWPORT_VELOCITY_MIN_X_FP;
	public static int VIEWPORT_VELOCITY_MIN_Y_FP;
	/** PopupTextComponent columns: {width in percent, 96 = left aligned, otherwise centred}. */
	public static final int MAX_TEXT_COLUMNS_NORMAL_TEXT = 1;
	public static final int[][] COLUMN_DEF_NORMAL_TEXT = {{100, 96}};
}
