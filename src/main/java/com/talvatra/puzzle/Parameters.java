package com.talvatra.puzzle;

/** SKELETON: replaced by the data work. */
public class Parameters {
	public static int[] LANG_AVAILABLE = {0, 1, 2, 3, 4};
	public static int[][][] RES_CONFIGS = new int[215][6][];
	public static String[] RES_NAMES = {};
	public static int[] RES_IDS = new int[215];
	public static int[] SETTINGS_TILE_WIDTH = {64, 64, 64, 64};
	public static int[] SETTINGS_TILE_HEIGHT = {32, 32, 32, 32};
	public static int[] SETTINGS_TILE_LEFT_RIGHT_HORIZONTAL_OFFSET = {32, 32, 32, 32};
	public static int[] SETTINGS_TILE_LEFT_RIGHT_VERTICAL_OFFSET = {16, 16, 16, 16};
	public static int[] SETTINGS_TILE_UP_DOWN_HORIZONTAL_OFFSET = {32, 32, 32, 32};
	public static int[] SETTINGS_TILE_UP_DOWN_VERTICAL_OFFSET = {16, 16, 16, 16};
}
