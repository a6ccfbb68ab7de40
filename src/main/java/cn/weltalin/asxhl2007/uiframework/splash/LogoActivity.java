package cn.weltalin.asxhl2007.uiframework.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Logo screen: shows the logos in turn (in a SplashDialog) on the background colour, each for
 * duration ms (whole seconds), and tells the listener, with itself as the context: onShow as each
 * logo comes, onInterrupt when the screen is left before the end, onLogoEnd after the last.
 * Started, like CMAnimationActivity, by a static launcher.
 */
public class LogoActivity extends Activity {
	private Handler handler = new Handler();
	private int index;
	private boolean ended;

	public static void showLogo(Context context, int[] logoResId, int duration, boolean landscape,
			int backgroundColor, LogoListener listener, boolean fullScreen) {
		LogoInfo.logoResId = logoResId;
		LogoInfo.duration = duration;
		LogoInfo.landscape = landscape;
		LogoInfo.backgroundColor = backgroundColor;
		LogoInfo.listener = listener;
		LogoInfo.fullScreen = fullScreen;
		Intent i = new Intent();
		i.setClass(context, LogoActivity.class);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LogoInfo.fullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setRequestedOrientation(LogoInfo.landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		View background = new View(this);
		background.setBackgroundColor(LogoInfo.backgroundColor);
		setContentView(background);

		// SplashDialog shows each image for (seconds + 1) s, its last second being the cross-fade.
		int seconds = LogoInfo.duration / 1000;
		SplashDialog.showSplashDialog(this, LogoInfo.logoResId, seconds - 1, LogoInfo.backgroundColor);
		for (int i = 0; i <= LogoInfo.logoResId.length; i++) {
			final int next = i;
			handler.postDelayed(new Runnable() {
				public void run() {
					show(next);
				}
			}, seconds * 1000L * i);
		}
	}

	private void show(int i) {
		index = i;
		if (i < LogoInfo.logoResId.length) {
			LogoInfo.listener.onShow(this, i);
		} else {
			ended = true;
			LogoInfo.listener.onLogoEnd(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (!ended) {
			LogoInfo.listener.onInterrupt(this, index);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
	}

	private static class LogoInfo {
		static int[] logoResId;
		static int duration;
		static boolean landscape;
		static int backgroundColor;
		static LogoListener listener;
		static boolean fullScreen;
	}
}
