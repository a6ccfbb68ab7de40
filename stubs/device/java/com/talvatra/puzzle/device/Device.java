package com.talvatra.puzzle.device;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device stand-in (test scope, not the game's code). Under Robolectric there is no phone: no
 * launcher, display, touch screen, keys or speaker. This class plays their part so that the game
 * can be started and used as a player would: it starts the activity the manifest names
 * MAIN/LAUNCHER and each activity started after it (with its manifest screenOrientation, which
 * Robolectric leaves at -1), shows their SurfaceViews on a bitmap display ({@link ShadowDisplay}),
 * plays sounds on a printing speaker ({@link ShadowSpeaker}), passes taps, drags, keys and options
 * menu choices, lets real time pass while running the main looper, and reads input scripts
 * ({@link #run}). It prints each activity started or finished, each intent sent and each sound.
 * Tests using it need {@code @Config(shadows = {ShadowDisplay.class, ShadowSpeaker.class})} and
 * {@code @GraphicsMode(NATIVE)}.
 */
public class Device {

	private static Device current;

	/** Every line printed since this device was made. */
	public final List<String> output = new CopyOnWriteArrayList<>();

	private final int width, height;
	private final Application app = RuntimeEnvironment.getApplication();
	/** The task's activities, bottom first, and those of them that are shown (started). */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Activity> shown = new ArrayList<>();
	private long touchDownTime;
	private Bitmap lastFrame;

	public Device(int width, int height) throws Exception {
		this.width = width;
		this.height = height;
		current = this;
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-" + (width > height ? "land" : "port") + "-mdpi");
		ShadowSpeaker.acceptRawSounds(app);
	}

	static void print(String line) {
		System.out.println(line);
		if (current != null) {
			current.output.add(line);
		}
	}

	/** Runs an input script: one command a line; blank lines and lines starting with # are skipped. */
	public void run(List<String> script) throws Exception {
		for (String line : script) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) {
				continue;
			}
			switch (w[0]) {
				case "wait": pass(Long.parseLong(w[1])); break;
				case "tap": tap(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
				case "drag": drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])); break;
				case "key": key(w[1]); break;
				case "menu": menu(w[1]); break;
				case "shot": shot(new File(w[1])); break;
				case "relaunch": relaunch(); break;
				case "prefs": prefs(); break;
				default: throw new IllegalArgumentException("unknown script command: " + line);
			}
		}
	}

	/** The player taps the app's icon: its launcher activity starts. */
	public void start() {
		send(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
	}

	/** The app ends (all its activities finish) and is started again from its icon. */
	public void relaunch() {
		end();
		start();
	}

	/** Finishes every activity of the task, top first. */
	public void end() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).get().finish();
		}
		settle();
	}

	/** Lets real time pass, running the main looper's tasks and keeping its clock with real time. */
	public void pass(long ms) {
		long start = Instant.now().toEpochMilli(), passed = 0;
		while (passed < ms) {
			try {
				Thread.sleep(Math.min(10, ms - passed));
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			long now = Math.min(ms, Instant.now().toEpochMilli() - start);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - passed));
			passed = now;
			settle();
		}
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		pass(100);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A swipe from (x1, y1) to (x2, y2) in 100 ms. */
	public void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 5; i++) {
			pass(20);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	/** Presses and releases a key: up, down, left, right, center, back or menu. */
	public void key(String name) {
		int code;
		switch (name) {
			case "up": code = KeyEvent.KEYCODE_DPAD_UP; break;
			case "down": code = KeyEvent.KEYCODE_DPAD_DOWN; break;
			case "left": code = KeyEvent.KEYCODE_DPAD_LEFT; break;
			case "right": code = KeyEvent.KEYCODE_DPAD_RIGHT; break;
			case "center": case "centre": code = KeyEvent.KEYCODE_DPAD_CENTER; break;
			case "back": code = KeyEvent.KEYCODE_BACK; break;
			case "menu": code = KeyEvent.KEYCODE_MENU; break;
			default: throw new IllegalArgumentException("unknown key: " + name);
		}
		long down = SystemClock.uptimeMillis();
		input(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
		pass(100);
		input(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
	}

	/**
	 * Opens the options menu with the menu key and picks the item whose id name ends with the given
	 * word (resume -> menu_resume) or whose title is that word. Prints the titles shown.
	 */
	public void menu(String item) {
		key("menu");
		Activity activity = top();
		Window window = activity.getWindow();
		Object panel = ReflectionHelpers.callInstanceMethod(window, "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, true));
		Menu menu = ReflectionHelpers.getField(panel, "menu");
		StringBuilder titles = new StringBuilder("menu");
		int picked = 0;
		for (int i = 0; menu != null && i < menu.size(); i++) {
			MenuItem m = menu.getItem(i);
			titles.append(" [").append(m.getTitle()).append("]");
			String name = activity.getResources().getResourceEntryName(m.getItemId());
			if (name.equals(item) || name.endsWith("_" + item) || item.equalsIgnoreCase(String.valueOf(m.getTitle()))) {
				picked = m.getItemId();
			}
		}
		print(titles + " -> " + item);
		if (picked == 0) {
			throw new IllegalArgumentException("no options menu item " + item);
		}
		window.performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, picked, 0);
		settle();
	}

	/** Saves the last frame of the display as PNG. */
	public void shot(File file) throws Exception {
		File dir = file.getAbsoluteFile().getParentFile();
		dir.mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		print("shot " + file);
	}

	/**
	 * The last frame the display shows: the top activity's surface as last posted, or its window
	 * drawn when it has no surface; after the app ended, the last frame it showed.
	 */
	public Bitmap frame() {
		Bitmap frame = null;
		if (!stack.isEmpty()) {
			View decor = top().getWindow().getDecorView();
			for (SurfaceView view : surfaces(decor, new ArrayList<>())) {
				frame = ((ShadowDisplay.Screen) view.getHolder()).lastFrame();
			}
			if (frame == null) {
				frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				decor.draw(new Canvas(frame));
			}
			lastFrame = frame;
		}
		return lastFrame;
	}

	/** Prints and returns the app's saved preferences, file by file. */
	public Map<String, Map<String, ?>> prefs() {
		Map<String, Map<String, ?>> all = new TreeMap<>();
		String[] files = new File(app.getDataDir(), "shared_prefs").list();
		for (String file : files == null ? new String[0] : files) {
			String name = file.replaceFirst("\\.xml$", "");
			SharedPreferences prefs = app.getSharedPreferences(name, 0);
			Map<String, Object> sorted = new TreeMap<>(Comparator.comparing((String key) -> key.replaceAll("\\d+$", ""))
					.thenComparingInt(key -> key.matches(".*\\d$") ? Integer.parseInt(key.replaceAll(".*\\D", "")) : -1));
			sorted.putAll(prefs.getAll());
			all.put(name, sorted);
			print("prefs " + name + " " + all.get(name));
		}
		return all;
	}

	public Activity top() {
		return stack.get(stack.size() - 1).get();
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN) {
			touchDownTime = now;
		}
		MotionEvent event = MotionEvent.obtain(touchDownTime, now, action, x, y, 0);
		input(event);
		event.recycle();
	}

	/** Input goes to the top activity's window; with the app ended, to no one. */
	private void input(InputEvent event) {
		if (!stack.isEmpty()) {
			View window = top().getWindow().getDecorView();
			if (event instanceof KeyEvent) {
				window.dispatchKeyEvent((KeyEvent) event);
			} else {
				window.dispatchTouchEvent((MotionEvent) event);
			}
		}
		settle();
	}

	/** As the system does: starts the activity an intent names, or says none handles it. */
	private void send(Intent intent) {
		print("intent" + (intent.getAction() == null ? "" : " " + intent.getAction())
				+ (intent.getComponent() == null ? "" : " " + intent.getComponent().getClassName())
				+ (intent.getData() == null ? "" : " data=" + intent.getDataString()));
		ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> type;
		try {
			type = Class.forName(resolved.activityInfo.name).asSubclass(Activity.class);
		} catch (Exception e) {
			print("  no activity handles it");
			return;
		}
		ActivityInfo info = resolved.activityInfo;
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && shown.contains(below.get())) {
			below.windowFocusChanged(false).pause();
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		controller.get().setRequestedOrientation(info.screenOrientation);
		stack.add(controller);
		print("activity started " + info.name);
		controller.create();
		if (!controller.get().isFinishing()) {
			show(controller.start().postCreate(null));
			if (below != null && shown.remove(below.get())) {
				showSurfaces(below.get(), false);
				below.stop();
			}
		}
	}

	/** Resumes a started activity and shows its window. */
	private void show(ActivityController<? extends Activity> controller) {
		controller.resume().postResume().visible();
		shadowOf(getMainLooper()).idle();
		shown.add(controller.get());
		showSurfaces(controller.get(), true);
		controller.windowFocusChanged(true);
	}

	/** Runs what is due on the main looper, starts the activities sent and ends those finishing. */
	private void settle() {
		boolean changed = true;
		while (changed) {
			shadowOf(getMainLooper()).idle();
			changed = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				send(intent);
				changed = true;
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				ActivityController<? extends Activity> controller = stack.get(i);
				if (controller.get().isFinishing()) {
					finish(controller);
					changed = true;
				}
			}
		}
	}

	private void finish(ActivityController<? extends Activity> controller) {
		Activity activity = controller.get();
		boolean wasTop = activity == top();
		if (shown.remove(activity)) {
			controller.windowFocusChanged(false).pause();
			showSurfaces(activity, false);
			controller.stop();
		}
		frame();
		controller.destroy();
		stack.remove(controller);
		print("activity finished " + activity.getClass().getName());
		if (stack.isEmpty()) {
			print("app ended");
		} else if (wasTop && !shown.contains(top())) {
			show(stack.get(stack.size() - 1).restart());
		}
	}

	/** The window is shown (its surfaces appear with their laid-out size) or hidden. */
	private void showSurfaces(Activity activity, boolean on) {
		for (SurfaceView view : surfaces(activity.getWindow().getDecorView(), new ArrayList<>())) {
			ShadowDisplay.Screen screen = (ShadowDisplay.Screen) view.getHolder();
			if (on) {
				screen.create(view.getWidth() > 0 ? view.getWidth() : width, view.getHeight() > 0 ? view.getHeight() : height);
			} else {
				screen.destroy();
			}
		}
	}

	private static List<SurfaceView> surfaces(View view, List<SurfaceView> found) {
		if (view instanceof SurfaceView) {
			found.add((SurfaceView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				surfaces(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}
}
