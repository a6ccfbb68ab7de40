package com.talvatra.puzzle;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.robolectric.Robolectric;

/**
 * Test helper: hosts the game in Puzzle, loads the menu and game resources, starts a level from
 * the menu state and runs the game loop's tick (50 ms of game time each) with key presses.
 */
class GameDriver {
	final Puzzle activity = Robolectric.buildActivity(Puzzle.class).setup().get();
	final GameCanvas canvas = GameCanvas.getInstance();
	private final Method tick;

	/** Runs the loop through the start-up loading into the menu, then loads the game's resources. */
	GameDriver() throws Exception {
		tick = GameCanvas.class.getDeclaredMethod("updateLogic");
		tick.setAccessible(true);
		while ((Integer) get(canvas, "currentState") != 2) {
			tick(1);
		}
		ResourceManager rm = ResourceManager.getInstance();
		for (int[] queue : new int[][] {Config.menuAndGameResourcesQueue, Config.internationalResourcesQueue}) {
			rm.startLoading(queue, 0);
			while (!rm.isResourceLoadingFinished()) {
				rm.tickLoading();
			}
		}
	}

	/** Starts the level from the menu and waits until the master block stands ready. */
	GameLogic start(int level) throws Exception {
		canvas.switchState(2); // STATE_MENU
		canvas.processMessage(18, 0);
		canvas.notifyStartLevel(level);
		tick(1);
		waitIdle();
		return canvas.getGameLogic();
	}

	void tick(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			tick.invoke(canvas);
		}
	}

	void key(int keyCode) {
		activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/** Presses and releases a key, then plays until the game waits for input again. */
	void press(int keyCode) throws Exception {
		key(keyCode);
		tick(1);
		waitIdle();
	}

	void play(String keys) throws Exception {
		for (char c : keys.toCharArray()) {
			press("UDLRA".indexOf(c) < 4 ? KeyEvent.KEYCODE_DPAD_UP + "UDLR".indexOf(c) : KeyEvent.KEYCODE_DPAD_CENTER);
		}
	}

	/** Ticks until GameLogic is back in its game state with every block at rest, or the level ended. */
	void waitIdle() throws Exception {
		for (int i = 0; i < 400 && !finished(); i++) {
			GameLogic logic = canvas.getGameLogic();
			if ((Integer) get(logic, "currentState") == 1) {
				boolean busy = false;
				for (Block b : (Block[]) get(logic, "blocks")) {
					busy |= b.isEnabled() && (b.isMoving() || b.isSpawning() || b.isFalling() || b.isStartingOrEndingTeleporting());
				}
				if (!busy) {
					return;
				}
			}
			tick(1);
		}
	}

	boolean finished() throws Exception {
		return (Integer) get(canvas, "currentState") == 9; // STATE_LEVEL_FINISHED
	}

	int moves() throws Exception {
		return (Integer) get(canvas.getGameLogic(), "movesOnCurrLevel");
	}

	Block block(int index) throws Exception {
		return ((Block[]) get(canvas.getGameLogic(), "blocks"))[index];
	}

	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
