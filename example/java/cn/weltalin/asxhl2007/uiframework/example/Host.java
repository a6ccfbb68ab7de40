package cn.weltalin.asxhl2007.uiframework.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** The host's part (under Robolectric): what Android and the user's eyes do for the library. */
public final class Host {
	private Host() {
	}

	/**
	 * Starts the Activity last asked for, as Android would; one that asks for the other
	 * orientation gets the screen turned and is started anew.
	 */
	public static ActivityController<? extends Activity> startNext() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(activityClass(intent), intent).setup();
		int wanted = screen.get().getRequestedOrientation();
		boolean land = RuntimeEnvironment.getApplication().getResources().getConfiguration()
				.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (wanted == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !land
				|| wanted == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && land) {
			RuntimeEnvironment.setQualifiers(land ? "w480dp-h800dp-port" : "w800dp-h480dp-land");
			screen.pause().stop().destroy();
			screen = Robolectric.buildActivity(activityClass(intent), intent).setup();
		}
		return screen;
	}

	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Gives the caller the result the finished called Activity set, as Android would. */
	public static void returnResult(Activity caller, Activity called) {
		shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(),
				shadowOf(called).getResultIntent());
	}

	/** Destroys a screen that finished, as Android would. */
	public static void close(ActivityController<? extends Activity> screen) {
		if (screen.get().isFinishing()) {
			screen.pause().stop().destroy();
		}
	}

	/** Answers the next bindService call with a new service of the given class, as Android would. */
	public static <S extends Service> S serve(Class<S> service) {
		S s = Robolectric.buildService(service).create().get();
		bind(s.onBind(null));
		return s;
	}

	/** Answers the next bindService call with binder, as Android would. */
	public static void bind(IBinder binder) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		app.setComponentNameAndServiceForBindService(new ComponentName("com.meizu.mstore", "service"), binder);
		// Android tells onServiceDisconnected only when the service dies, not on unbinding.
		app.setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/** The user taps the button showing text. */
	public static void tap(Activity a, String text) {
		button(a, text).performClick();
		idle(0);
	}

	/** The user presses Back. */
	public static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle(0);
	}

	/** Lets the main thread run until done holds (other threads work meanwhile), at most 10 s. */
	public static void await(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle(0);
		}
	}

	/** Lets ms of time pass on the main thread. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The button showing text on the screen or on a dialog over it, or null. */
	public static Button button(Activity a, String text) {
		Button b = button(a.getWindow().getDecorView(), text);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (b == null && d.isShowing()) {
				b = button(d.getWindow().getDecorView(), text);
			}
		}
		return b;
	}

	private static Button button(View v, String text) {
		if (v instanceof Button && v.isShown() && text.contentEquals(((Button) v).getText())) {
			return (Button) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** Draws the screen, and each dialog over it as the window manager would, to a PNG. */
	public static void shot(Activity a, File png) {
		idle(0);
		View root = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) {
				View v = d.getWindow().getDecorView();
				canvas.save();
				canvas.translate((root.getWidth() - v.getWidth()) / 2f, (root.getHeight() - v.getHeight()) / 2f);
				v.draw(canvas);
				canvas.restore();
			}
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}
}
