package cn.weltalin.asxhl2007.uiframework.example;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.ViewGroup;

import cn.weltalin.asxhl2007.uiframework.R;
import cn.weltalin.asxhl2007.uiframework.media.MediaPlayer;
import cn.weltalin.asxhl2007.uiframework.splash.CMACallback;
import cn.weltalin.asxhl2007.uiframework.splash.CMAnimationActivity;
import cn.weltalin.asxhl2007.uiframework.splash.LogoActivity;
import cn.weltalin.asxhl2007.uiframework.splash.LogoListener;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The uiframework library's example. Robolectric is the host: it starts each screen as Android
 * would, answers it as a user would, prints each callback and saves a screenshot of each screen
 * to target/example/. Run: mvn -q test -Dtest=UiFrameworkExample
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class UiFrameworkExample {
	private static final File SHOTS = new File("target/example");
	private int shots;
	private Activity host;
	private ActivityController<? extends Activity> screen;

	@Test
	public void run() throws Exception {
		SHOTS.mkdirs();
		host = Robolectric.buildActivity(Activity.class).setup().get();
		cmSplash(false);
		cmSplash(true);
		logos();
		soundPlayer();
	}

	private void cmSplash(final boolean landscape) {
		CMACallback callback = new CMACallback() {
			public void onAnimationEnd(Context context) {
				say("CMACallback.onAnimationEnd(" + name(context) + ")");
				((Activity) context).finish();
			}

			public void onSoundActive(Context context, boolean soundActive) {
				say("CMACallback.onSoundActive(" + name(context) + ", " + soundActive + ")");
			}
		};
		if (landscape) {
			say("CMAnimationActivity.startCMAnimationActivity(..., landscape true)");
			CMAnimationActivity.startCMAnimationActivity(host, R.drawable.logo_the9, R.drawable.icon,
					R.drawable.market_logo, 3, callback, true);
		} else {
			say("CMAnimationActivity.startCMAnimationActivity(...)");
			CMAnimationActivity.startCMAnimationActivity(host, R.drawable.logo_the9, R.drawable.icon,
					R.drawable.market_logo, 3, callback);
		}
		startNext();
		shot("cm-title");
		idle(1000);
		shot("cm-sound-question");
		click(landscape ? "No" : "Yes");
		shot("cm-logo");
		idle(2000);
		idle(1000);
		shot("cm-reels");
		idle(2000);
		shot("cm-end");
		say("user taps the screen (it ends by itself 1 s later)");
		((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0).performClick();
		idle(1000);
		say("  finished: " + screen.get().isFinishing());
	}

	private void logos() {
		say("LogoActivity.showLogo(3 logos, 3000 ms, white)");
		LogoActivity.showLogo(host, new int[] {R.drawable.icon, R.drawable.logo52, R.drawable.logo_the9},
				3000, true, Color.WHITE, new LogoListener() {
					public void onLogoEnd(Context context) {
						say("LogoListener.onLogoEnd(" + name(context) + ")");
						((Activity) context).finish();
					}

					public void onShow(Context context, int index) {
						say("LogoListener.onShow(" + name(context) + ", " + index + ")");
					}

					public void onInterrupt(Context context, int index) {
						say("LogoListener.onInterrupt(" + name(context) + ", " + index + ")");
					}
				}, true);
		startNext();
		shot("logo-0");
		idle(3000);
		idle(600);
		shot("logo-1");
		say("user presses Home, then comes back");
		screen.pause().stop();
		screen.restart().start().resume();
		idle(2400);
		shot("logo-2");
		idle(3000);
		say("  finished: " + screen.get().isFinishing());
	}

	private void soundPlayer() throws InterruptedException {
		final android.media.MediaPlayer[] music = new android.media.MediaPlayer[1];
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music[0] = player);
		say("MediaPlayer.getInstance(host): initSoundPool({move, fall}, 2), setSoundVolume(80),"
				+ " setMusicVolume(30), playSound(move, 0.5, 0), playSound(fall, 0.2, -1), stopSound(fall)");
		MediaPlayer player = MediaPlayer.getInstance(host);
		player.initSoundPool(new int[] {R.raw.move, R.raw.fall}, 2);
		player.setSoundVolume(80);
		player.setMusicVolume(30);
		player.playSound(R.raw.move, 0.5f, 0);
		player.playSound(R.raw.fall, 0.2f, -1);
		player.stopSound(R.raw.fall);
		say("PlayMusic(theme1, repeat, no fade)");
		player.PlayMusic(R.raw.theme1, true, false);
		for (int i = 0; i < 100 && (music[0] == null || !music[0].isPlaying()); i++) {
			Thread.sleep(20);
		}
		say("  Android plays the music: playing " + music[0].isPlaying() + ", looping " + music[0].isLooping());
		say("MediaPlayer.release(host)");
		MediaPlayer.release(host);
		say("  music stopped: " + !music[0].isPlaying());
	}

	// --- the host's part ---

	private void startNext() {
		screen = Host.startNext();
		say("  Android starts " + screen.get().getClass().getSimpleName()
				+ (land() ? " (landscape)" : " (portrait)"));
	}

	private static boolean land() {
		return RuntimeEnvironment.getApplication().getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
	}

	private static void idle(long ms) {
		Host.idle(ms);
	}

	private void click(String text) {
		say("user taps \"" + text + "\"");
		Host.button(screen.get(), text).performClick();
		idle(0);
	}

	private void shot(String name) {
		File f = new File(SHOTS, String.format("%02d-%s.png", ++shots, name));
		Host.shot(screen.get(), f);
		say("  screenshot " + f);
	}

	private static String name(Context context) {
		return context.getClass().getSimpleName();
	}

	private static void say(String s) {
		System.out.println(s);
	}
}
