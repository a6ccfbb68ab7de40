/*
 * Runs the whole app through Device: taps at fixed points on an 800x480 screen, D-pad keys,
 * swipes, options-menu items and the passing of time. Private states of GameCanvas, GameMenu,
 * IngameMenu and GameLogic are read by reflection to see where the app is. until advances time in
 * 10 ms steps until a condition holds and notes each new menu state, which seen then filters and
 * clears, so whole state sequences can be asserted. Progress is put into shared preferences before
 * the first start, and the saved preferences and Device's output lines show what the app stored
 * and played.
 */
package com.talvatra.puzzle.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Color;

import com.talvatra.puzzle.Block;
import com.talvatra.puzzle.GameCanvas;
import com.talvatra.puzzle.GameLogic;
import com.talvatra.puzzle.GameMenu;
import com.talvatra.puzzle.GameObject;
import com.talvatra.puzzle.IngameMenu;
import com.talvatra.puzzle.ResourceManager;
import com.talvatra.puzzle.Tile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The game's jobs (GUIDE.md "Jobs" 1-10), each played through the launcher on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowDisplay.class, ShadowSpeaker.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {

	// GameMenu states
	private static final int MAIN = 0, PACKS = 1, SETTINGS = 2, QUIT_QUESTION = 3, RESET_QUESTION = 5, HELP = 8, INTRO = 15, LOADING = 17,
			FLAGS = 18, LEVELS = 27, INFO = 28;
	// GameCanvas states; IngameMenu states
	private static final int GAME = 3, LEVEL_FINISHED = 9, PAUSED = 0, INGAME_SETTINGS_STATE = 3,
			FINISH_MESSAGE = 7;
	// Places on the 800x480 screen
	private static final int[] FLAG_EN = {133, 240}, FLAG_DE = {400, 240}, PLAY = {660, 222}, INFO_ICON = {684, 437},
			SETUP = {758, 437}, BACK_ICON = {758, 437}, AUDIO = {660, 113}, RESET = {660, 199}, HELP_BUTTON = {660, 140}, YES = {260, 352},
			NO = {540, 352}, PACK = {400, 200}, OK = {400, 351}, RETRY = {329, 32}, ZOOM = {762, 240}, HUD_MENU = {762, 440},
			INGAME_SETTINGS = {400, 257}, INGAME_EXIT = {400, 345}, INGAME_AUDIO = {400, 172};

	// Built at 800x480 for each test, the size that the fixed tap points assume.
	private Device device;
	// Menu states noted by until, without consecutive repeats; seen empties the list.
	private final List<Integer> states = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		device = new Device(800, 480);
	}

	@After
	public void tearDown() {
		device.end();
	}

	@Test
	public void start() {
		// Start-up goes through the logo activity, which starts Puzzle and then finishes itself.
		device.start();
		assertTrue(device.output.containsAll(Arrays.asList("activity started com.talvatra.puzzle.ShowLogoActivity",
				"activity started com.talvatra.puzzle.Puzzle", "activity finished com.talvatra.puzzle.ShowLogoActivity")));
		until(() -> menuState() == FLAGS);
		// One second lets the flag screen draw before its pixel is read.
		device.pass(1000);
		assertNotEquals(Color.WHITE, device.frame().getPixel(FLAG_EN[0], FLAG_EN[1]));
		tap(FLAG_DE);
		until(() -> menuState() == MAIN);
		// The first start passes the flag picker, the intro and loading on its way to the main
		// menu.
		assertEquals(Arrays.asList(FLAGS, INTRO, LOADING, MAIN), seen(FLAGS, INTRO, LOADING, MAIN));
		device.relaunch();
		until(() -> menuState() == MAIN);
		// After the relaunch the saved language is found, so the flags are skipped and German
		// texts are loaded.
		assertEquals("no flags on a later start", Arrays.asList(INTRO, LOADING, MAIN), seen(FLAGS, INTRO, LOADING, MAIN));
		assertEquals("the saved language", 1, GameCanvas.getInstance().getActiveLanguage());
		assertEquals("Spielen", ResourceManager.getInstance().getText(160, 0));
	}

	@Test
	public void language() {
		firstStart(FLAG_DE);
		assertEquals(1, GameCanvas.getInstance().getActiveLanguage());
		assertEquals("Spielen", ResourceManager.getInstance().getText(160, 0));
		device.menu("resume");
		// Device's output line lists the options menu's items, here in German, and the item
		// chosen.
		assertTrue(device.output.contains("menu [Fortsetzen] [Beenden] -> resume"));
	}

	@Test
	public void menus() {
		firstStart(FLAG_EN);
		tap(INFO_ICON);
		until(() -> menuState() == INFO);
		tap(HELP_BUTTON);
		until(() -> menuState() == HELP);
		device.key("back");
		until(() -> menuState() == INFO);
		device.key("back");
		until(() -> menuState() == MAIN);
		device.key("back");
		until(() -> menuState() == QUIT_QUESTION);
		tap(NO);
		until(() -> menuState() == MAIN);
		tap(PLAY);
		until(() -> menuState() == PACKS);
		tap(PACK);
		until(() -> menuState() == LEVELS);
		tap(levelIcon(2));
		device.pass(500);
		// With nothing completed, level 2 is locked and the list stays open.
		assertEquals("level 2 is locked", LEVELS, menuState());
		tap(levelIcon(1));
		until(() -> gameState() == GAME);
		assertEquals(1, GameCanvas.getInstance().getCurrentLevelNumber());
	}

	@Test
	public void play() {
		startLevel(1);
		play("L");
		assertEquals(1, moves());
		// Lower case means a swipe: swiping down from (3,3) leaves the board, so the count starts
		// again.
		play("d");
		assertEquals("fell over the edge: the level starts again", 0, moves());
		// The same eight-move route used with keys, here partly swiped.
		play("LUulDLLU");
		assertEquals(LEVEL_FINISHED, gameState());
		// Finishing saves the best count for level index 0 and the number of completed levels.
		Map<String, ?> saved = device.prefs().get(GameCanvas.PREFS_NAME);
		assertEquals(8, saved.get("highscores0"));
		assertEquals(1, saved.get(GameCanvas.PREFS_NO_OF_COMPLETED_LEVELS));
		// OK on the finish message returns to the list, where level 2 is now open.
		until(() -> ingameMenuState() == FINISH_MESSAGE);
		tap(OK);
		until(() -> menuState() == LEVELS);
		tap(levelIcon(2));
		until(() -> gameState() == GAME);
		assertEquals(2, GameCanvas.getInstance().getCurrentLevelNumber());
	}

	@Test
	public void levelMechanics() {
		startLevel(4);
		play("LDL");
		assertFalse(tileAt(2, 1).isEnabled());
		play("D");
		assertTrue("the switch closed the bridge", tileAt(2, 1).isEnabled());
		tap(ZOOM);
		// Zoom brings the static scale below 0.75, and play continues at that scale.
		until(() -> GameCanvas.currentScale < 0.75f);
		play("RURUULLL");
		assertEquals(LEVEL_FINISHED, gameState());
		// A finish in twelve moves earns gold, which getBlocksNo(3) reports as 3.
		assertEquals("12 moves earn gold (under 14)", 3, GameCanvas.getInstance().getBlocksNo(3));
	}

	@Test
	public void ingameMenu() {
		startLevel(1);
		play("L");
		tap(RETRY);
		// Waiting for idle lets the restart end before BACK is pressed.
		until(() -> moves() == 0 && idle());
		// BACK opens the pause menu, and a second BACK resumes play.
		device.key("back");
		until(() -> ingameMenuState() == PAUSED);
		device.key("back");
		until(() -> gameState() == GAME);
		tap(HUD_MENU);
		until(() -> ingameMenuState() == PAUSED);
		tap(INGAME_SETTINGS);
		until(() -> ingameMenuState() == INGAME_SETTINGS_STATE);
		tap(INGAME_AUDIO);
		// Changing audio in the game plays a theme, which shows in the output.
		until(() -> device.output.stream().anyMatch(line -> line.startsWith("sound theme")));
		device.key("back");
		until(() -> ingameMenuState() == PAUSED);
		tap(INGAME_EXIT);
		until(() -> menuState() == LEVELS);
	}

	@Test
	public void settings() {
		// Five completed levels are saved so that the reset below has progress to clear.
		saveProgress(5);
		firstStart(FLAG_EN);
		tap(SETUP);
		until(() -> menuState() == SETTINGS);
		tap(AUDIO);
		until(() -> device.output.contains("sound theme2"));
		// The second tap moves audio to mode 2, saved below; no click has sounded yet, but the
		// RESET tap then plays switch_blocks.
		tap(AUDIO);
		assertFalse(device.output.contains("sound switch_blocks"));
		tap(RESET);
		until(() -> menuState() == RESET_QUESTION);
		assertTrue("effects: the click", device.output.contains("sound switch_blocks"));
		// Yes clears the completed levels, which are read back as 0 below.
		tap(YES);
		until(() -> menuState() == SETTINGS);
		tap(BACK_ICON);
		until(() -> menuState() == MAIN);
		Map<String, ?> saved = device.prefs().get(GameCanvas.PREFS_NAME);
		assertEquals(2, saved.get(GameCanvas.PREFS_AUDIO));
		assertEquals(0, saved.get(GameCanvas.PREFS_NO_OF_COMPLETED_LEVELS));
	}

	@Test
	public void optionsMenu() {
		firstStart(FLAG_EN);
		// resume leaves the main menu as it was, while exit ends the app.
		device.menu("resume");
		device.pass(500);
		assertEquals(MAIN, menuState());
		device.menu("exit");
		assertTrue(device.output.contains("app ended"));
	}

	@Test
	public void saves() {
		firstStart(FLAG_DE);
		tap(SETUP);
		until(() -> menuState() == SETTINGS);
		// A single tap gives audio mode 1, which the restart below reads back.
		tap(AUDIO);
		tap(BACK_ICON);
		until(() -> menuState() == MAIN);
		openLevel(1);
		play("LUULDLLU");
		until(() -> ingameMenuState() == FINISH_MESSAGE);
		tap(OK);
		until(() -> menuState() == LEVELS);
		device.key("back");
		until(() -> menuState() == PACKS);
		device.key("back");
		until(() -> menuState() == MAIN);
		device.key("back");
		until(() -> menuState() == QUIT_QUESTION);
		tap(YES);
		assertTrue(device.output.contains("app ended"));
		// Clearing states before the new start makes seen cover that start alone.
		states.clear();
		device.start();
		until(() -> menuState() == MAIN);
		assertFalse(seen(FLAGS).contains(FLAGS));
		GameCanvas game = GameCanvas.getInstance();
		assertEquals(1, game.getActiveLanguage());
		assertEquals(1, game.getAudioMode());
		assertEquals(8, game.getMoves(0));
		assertEquals(1, game.getNumberOfCompletedLevels());
	}

	@Test
	public void cheats() {
		firstStart(FLAG_EN);
		// This key sequence on the main menu marks all 100 levels as completed.
		for (String key : "up up down down left right left right".split(" ")) {
			device.key(key);
		}
		until(() -> GameCanvas.getInstance().getNumberOfCompletedLevels() == 100);
		openLevel(20);
		device.key("back");
		until(() -> ingameMenuState() == PAUSED);
		// A second sequence on the pause menu finishes the level once BACK closes the menu.
		for (String key : "left left right right down up down up".split(" ")) {
			device.key(key);
		}
		device.key("back");
		until(() -> gameState() == LEVEL_FINISHED);
	}

	/** First start: picks a language flag and waits for the main menu. */
	private void firstStart(int[] flag) {
		device.start();
		until(() -> menuState() == FLAGS);
		device.pass(1000);
		tap(flag);
		until(() -> menuState() == MAIN);
	}

	/** Taps once the screen has settled. */
	private void tap(int[] place) {
		device.pass(500);
		device.tap(place[0], place[1]);
	}

	/** Lets time pass until the condition holds (at most 30 s), noting each menu state met. */
	private void until(BooleanSupplier condition) {
		// 3000 steps of 10 ms give the 30 s limit; when time runs out, the assert reports both
		// states.
		for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
			device.pass(10);
			// A state is added only when it differs from the last one noted, so a state held over
			// many steps appears once.
			if (states.isEmpty() || states.get(states.size() - 1) != menuState()) {
				states.add(menuState());
			}
		}
		assertTrue("menu state " + menuState() + ", game state " + gameState(), condition.getAsBoolean());
	}

	/** The given states met since the last call, in order. */
	private List<Integer> seen(Integer... wanted) {
		// retainAll keeps the order and any repeats in which the states were noted.
		List<Integer> seen = new ArrayList<>(states);
		seen.retainAll(Arrays.asList(wanted));
		states.clear();
		return seen;
	}

	/** A saved game with level-1 levels finished: first start, then the level. */
	private void startLevel(int level) {
		// Level n opens once n-1 levels are saved as completed.
		saveProgress(level - 1);
		firstStart(FLAG_EN);
		openLevel(level);
	}

	private static void saveProgress(int completedLevels) {
		// commit writes synchronously, so the value is stored before the app's first start reads
		// it.
		RuntimeEnvironment.getApplication().getSharedPreferences(GameCanvas.PREFS_NAME, 0).edit()
				.putInt(GameCanvas.PREFS_NO_OF_COMPLETED_LEVELS, completedLevels).commit();
	}

	/** From the main menu: Play, pack 1, the level's icon; waits until the level waits for input. */
	private void openLevel(int level) {
		tap(PLAY);
		until(() -> menuState() == PACKS);
		tap(PACK);
		until(() -> menuState() == LEVELS);
		tap(levelIcon(level));
		until(() -> gameState() == GAME && idle());
	}

	/** Moves by D-pad keys (U, D, L, R) or swipes (u, d, l, r), each once the game has taken the last one. */
	private void play(String moves) {
		for (char move : moves.toCharArray()) {
			// before holds the count prior to the input, and i indexes both the keys and the
			// swipes in u, d, l, r order.
			int i = "udlr".indexOf(Character.toLowerCase(move)), before = moves();
			if (Character.isUpperCase(move)) {
				device.key(new String[] {"up", "down", "left", "right"}[i]);
			} else {
				// Each swipe runs 150 or 200 pixels through the screen's middle in the move's
				// direction, for example from x 500 to 300 for left.
				int[] swipe = new int[][] {{400, 300, 400, 150}, {400, 150, 400, 300}, {500, 240, 300, 240}, {300, 240, 500, 240}}[i];
				device.drag(swipe[0], swipe[1], swipe[2], swipe[3]);
			}
			// Waits first for the game to take the input, seen as a changed count or a block
			// leaving rest, then for rest again; an input that does neither times out the first
			// wait.
			until(() -> moves() != before || !idle());
			until(this::idle);
		}
	}

	/** The level waits for input (every block at rest), or it has been finished. */
	private boolean idle() {
		GameLogic logic = GameCanvas.getInstance().getGameLogic();
		// Checked before GameLogic, so a finished level counts as idle whatever its logic state
		// is.
		if (gameState() == LEVEL_FINISHED) {
			return true;
		}
		// State 1 is the one in which the blocks take input; with no GameLogic, nothing is idle.
		if (logic == null || (int) getField(logic, "currentState") != 1) {
			return false;
		}
		for (Block b : (Block[]) getField(logic, "blocks")) {
			if (b.isEnabled() && (b.isMoving() || b.isSpawning() || b.isFalling() || b.isStartingOrEndingTeleporting())) {
				return false;
			}
		}
		return true;
	}

	private int moves() {
		return getField(GameCanvas.getInstance().getGameLogic(), "movesOnCurrLevel");
	}

	private Tile tileAt(int x, int y) {
		for (GameObject o : (GameObject[]) getField(GameCanvas.getInstance().getGameLogic(), "gameObjects")) {
			if (o != null && o.isTile() && o.getPositionX() == x && o.getPositionY() == y) {
				return (Tile) o;
			}
		}
		return null;
	}

	/** Level icon 1-20 of a pack's list: a 5 x 4 grid. */
	private static int[] levelIcon(int n) {
		// Icons are 72 pixels apart, starting at (256,128): level 7 falls in column 1, row 1, at
		// (328,200).
		return new int[] {256 + 72 * ((n - 1) % 5), 128 + 72 * ((n - 1) / 5)};
	}

	private int ingameMenuState() {
		IngameMenu menu = getField(GameCanvas.getInstance(), "ingameMenu");
		// -2 when there is no in-game menu, so that comparisons with the state constants fail.
		return menu == null ? -2 : (int) getField(menu, "currentState");
	}

	private int gameState() {
		return getField(GameCanvas.getInstance(), "currentState");
	}

	private int menuState() {
		GameMenu menu = getField(GameCanvas.getInstance(), "menu");
		// -2 when there is no menu, as in ingameMenuState.
		return menu == null ? -2 : menu.getState();
	}
}
