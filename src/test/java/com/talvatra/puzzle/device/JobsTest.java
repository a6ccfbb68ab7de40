package com.talvatra.puzzle.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.graphics.Color;

import com.talvatra.puzzle.GameCanvas;
import com.talvatra.puzzle.GameMenu;
import com.talvatra.puzzle.ResourceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
	private static final int MAIN = 0, PACKS = 1, SETTINGS = 2, QUIT_QUESTION = 3, INTRO = 15, LOADING = 17,
			FLAGS = 18, SAVED_LANGUAGE = 20, LEVELS = 27;
	// Places on the 800x480 screen
	private static final int[] FLAG_EN = {133, 240}, FLAG_DE = {400, 240}, PLAY = {660, 222}, SETUP = {758, 437},
			BACK_ICON = {758, 437}, AUDIO = {660, 113};

	private Device device;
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
		device.start();
		assertTrue(device.output.containsAll(Arrays.asList("activity started com.talvatra.puzzle.ShowLogoActivity",
				"activity started com.talvatra.puzzle.Puzzle", "activity finished com.talvatra.puzzle.ShowLogoActivity")));
		until(() -> menuState() == FLAGS);
		device.pass(1000);
		assertNotEquals(Color.WHITE, device.frame().getPixel(FLAG_EN[0], FLAG_EN[1]));
		tap(FLAG_EN);
		until(() -> menuState() == MAIN);
		assertEquals(Arrays.asList(FLAGS, INTRO, LOADING, MAIN), seen(FLAGS, INTRO, LOADING, MAIN, SAVED_LANGUAGE));
		device.relaunch();
		until(() -> menuState() == MAIN);
		assertEquals(Arrays.asList(SAVED_LANGUAGE, INTRO, LOADING, MAIN), seen(FLAGS, INTRO, LOADING, MAIN, SAVED_LANGUAGE));
	}

	@Test
	public void language() {
		firstStart(FLAG_DE);
		assertEquals(1, GameCanvas.getInstance().getActiveLanguage());
		assertEquals("Spielen", ResourceManager.getInstance().getText(160, 0));
		device.menu("resume");
		assertTrue(device.output.contains("menu [Fortsetzen] [Beenden] -> resume"));
	}

	@Test
	public void settings() {
		firstStart(FLAG_EN);
		tap(SETUP);
		until(() -> menuState() == SETTINGS);
		tap(AUDIO);
		device.pass(500);
		assertTrue(device.output.contains("sound theme2"));
		tap(AUDIO);
		assertFalse(device.output.contains("sound switch_blocks"));
		tap(BACK_ICON);
		assertTrue(device.output.contains("sound switch_blocks"));
		until(() -> menuState() == MAIN);
		assertEquals(2, device.prefs().get(GameCanvas.PREFS_NAME).get(GameCanvas.PREFS_AUDIO));
	}

	@Test
	public void optionsMenu() {
		firstStart(FLAG_EN);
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
		tap(AUDIO);
		tap(BACK_ICON);
		until(() -> menuState() == MAIN);
		states.clear();
		device.relaunch();
		until(() -> menuState() == MAIN);
		assertFalse(seen(FLAGS).contains(FLAGS));
		assertEquals(1, GameCanvas.getInstance().getActiveLanguage());
		assertEquals(1, GameCanvas.getInstance().getAudioMode());
	}

	/** First start: picks a language flag and waits for the main menu. */
	private void firstStart(int[] flag) {
		device.start();
		until(() -> menuState() == FLAGS);
		device.pass(1000);
		tap(flag);
		until(() -> menuState() == MAIN);
	}

	private void tap(int[] place) {
		device.tap(place[0], place[1]);
	}

	/** Lets time pass until the condition holds (at most 30 s), noting each menu state met. */
	private void until(BooleanSupplier condition) {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			device.pass(50);
			if (states.isEmpty() || states.get(states.size() - 1) != menuState()) {
				states.add(menuState());
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The given states met since the last call, in order. */
	private List<Integer> seen(Integer... wanted) {
		List<Integer> seen = new ArrayList<>(states);
		seen.retainAll(Arrays.asList(wanted));
		states.clear();
		return seen;
	}

	private int menuState() {
		GameMenu menu = getField(GameCanvas.getInstance(), "menu");
		return menu == null ? -2 : menu.getState();
	}
}
