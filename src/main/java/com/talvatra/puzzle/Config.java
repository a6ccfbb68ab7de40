package com.talvatra.puzzle;

/** SKELETON: replaced by the data work. */
public class Config {
	public static int[] introCfg = {5, 0, 4};
	public static int NUM_INTRO_SCREENS = introCfg.length;
	public static int[] languagesFlagsCfg = {0, 0, 0, 0, 0};
	public static int[] everlastingQueue = {-1};
	public static int[] introResourcesQueue = {-1};
	public static int[] loadingScreenResources = {-1};
	public static int[] menuAndGameResourcesQueue = {-1};
	public static int[] internationalResourcesQueue = {-1};
	public static int[] cheatUnlockAllLevels = {8};
	public static int[] cheatUnlockNextLevel = {8};
	public static int[] cheatFinishLevel = {8};
	public static int[][] LEVEL_MOVES = new int[100][3];
	public static int defaultHightScoreMovesOnLevel = Integer.MAX_VALUE;
	public static int[] gameplayMusicCfg = {144};
	public static int CLOUD_SMALL_SPEED_IN_PIXELS_PER_SECOND_FP;
	public static int CLOUD_MEDIUM_SPEED_IN_PIXELS_PER_SECOND_FP;
	public static int CLOUD_BIG_SPEED_IN_PIXELS_PER_SECOND_FP;
	public static int VIEWPORT_DEFAULT_VELOCITY_X;
	public static int VIEWPORT_DEFAULT_VELOCITY_Y;
	public static int VIEWPORT_VELOCITY_VARIABLE_MULTIPLIER;
	public static int VIEWPORT_VELOCITY_MIN_X_FP;
	public static int VIEWPORT_VELOCITY_MIN_Y_FP;
	public static int MAX_TEXT_COLUMNS_NORMAL_TEXT = 1;
	public static int[][] COLUMN_DEF_NORMAL_TEXT = {{100, 96}};
}
