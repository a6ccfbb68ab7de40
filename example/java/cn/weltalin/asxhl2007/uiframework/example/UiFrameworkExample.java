/*
 * Drives each of the library's entry points in turn from the single test method, against a bare
 * Activity that stands in as the calling app. The scenarios share the screen field: startNext()
 * sets it to the Activity Android starts next, and click() and shot() act on whatever it holds. So
 * each scenario must point it at the right Activity first, the host itself when the flow only
 * shows dialogs over it. Time moves only through idle() and Host.await(), so each scenario's waits
 * line up with the screen's own timers.
 */
package cn.weltalin.asxhl2007.uiframework.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Environment;
import android.view.ViewGroup;

import cn.weltalin.asxhl2007.uiframework.R;
import cn.weltalin.asxhl2007.uiframework.gfanpay.GfanPay;
import cn.weltalin.asxhl2007.uiframework.gfanpay.GfanPayListener;
import cn.weltalin.asxhl2007.uiframework.installer.Installer;
import cn.weltalin.asxhl2007.uiframework.lphone.LPhoneSMSPurchase;
import cn.weltalin.asxhl2007.uiframework.media.MediaPlayer;
import cn.weltalin.asxhl2007.uiframework.meizu.MLisense;
import cn.weltalin.asxhl2007.uiframework.meizu.MLisenseListener;
import cn.weltalin.asxhl2007.uiframework.meizu.MLisenseSynchronized;
import cn.weltalin.asxhl2007.uiframework.meizu.MPurchase;
import cn.weltalin.asxhl2007.uiframework.meizu.MPurchaseListener;
import cn.weltalin.asxhl2007.uiframework.splash.CMACallback;
import cn.weltalin.asxhl2007.uiframework.splash.CMAnimationActivity;
import cn.weltalin.asxhl2007.uiframework.splash.LogoActivity;
import cn.weltalin.asxhl2007.uiframework.splash.LogoListener;
import cn.weltalin.asxhl2007.uiframework.standin.DownloadServer;
import cn.weltalin.asxhl2007.uiframework.standin.LicensingServiceStandIn;
import cn.weltalin.asxhl2007.uiframework.standin.PurchaseServiceStandIn;
import com.meizu.common.IAppProduct;
import com.talvatra.puzzle.VersionInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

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
	/**
	 * Running count over all scenarios; shot() increments it before use, so the first file gets
	 * the prefix 01.
	 */
	private int shots;
	private Activity host;
	/**
	 * Kept so that scenarios whose dialogs and toasts appear over the host can make it the current
	 * screen again.
	 */
	private ActivityController<Activity> hostScreen;
	/**
	 * Replaced by startNext(), and reset by hand when a flow works on another Activity's window.
	 */
	private ActivityController<? extends Activity> screen;

	/**
	 * Each start a scenario causes is consumed by startNext() or getNextStartedActivity(), since
	 * Host.startNext takes the next queued intent, and a leftover one would start the wrong screen
	 * in the next scenario.
	 */
	@Test
	public void run() throws Exception {
		SHOTS.mkdirs();
		// setup() takes the bare Activity through create, start and resume, so it can start other
		// Activities and show dialogs.
		hostScreen = Robolectric.buildActivity(Activity.class).setup();
		host = hostScreen.get();
		cmSplash(false);
		cmSplash(true);
		logos();
		soundPlayer();
		gfanPay(true);
		gfanPay(false);
		licence(0);
		licence(1);
		licence(2);
		purchase(false);
		purchase(true);
		installer();
		lphone();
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
		// Different answers in the two runs, so both onSoundActive values get printed.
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
		// A duration of 3000 gives seconds = 3 in LogoActivity, so logos come at 0, 3000 and 6000
		// ms and onLogoEnd at 9000 ms; landscape true makes Host.startNext turn the screen and
		// rebuild the Activity.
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
		// 3000 + 600 = 3600 ms: logo 1 came at 3000 ms and is now on screen.
		idle(600);
		shot("logo-1");
		say("user presses Home, then comes back");
		// onStop reports onInterrupt with index 1, as the sequence has not ended; restarting posts
		// no new timers, so the pending ones keep their times.
		screen.pause().stop();
		screen.restart().start().resume();
		// 3600 + 2400 = 6000 ms, when logo 2 comes.
		idle(2400);
		shot("logo-2");
		// 9000 ms: the last timer calls onLogoEnd, and the listener finishes the Activity.
		idle(3000);
		say("  finished: " + screen.get().isFinishing());
	}

	private void soundPlayer() throws InterruptedException {
		// A one-element array, so the lambda below can store the player it is given.
		final android.media.MediaPlayer[] music = new android.media.MediaPlayer[1];
		// Every data source reports 2000 ms of media and no preparation delay.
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
		// Sleeps in real 20 ms steps, up to 100 times (2 s), until the captured player exists and
		// plays.
		for (int i = 0; i < 100 && (music[0] == null || !music[0].isPlaying()); i++) {
			Thread.sleep(20);
		}
		say("  Android plays the music: playing " + music[0].isPlaying() + ", looping " + music[0].isLooping());
		say("MediaPlayer.release(host)");
		MediaPlayer.release(host);
		say("  music stopped: " + !music[0].isPlaying());
	}

	private void gfanPay(boolean pay) {
		GfanPayListener listener = new GfanPayListener() {
			public void successful() {
				say("GfanPayListener.successful()");
			}

			public void failure() {
				say("GfanPayListener.failure()");
			}

			public void canceled() {
				say("GfanPayListener.canceled()");
			}
		};
		if (pay) {
			say("GfanPay.startGfanPay(host, \"Full game\", \"All 100 levels\", 6, \"alipay\", listener)");
			GfanPay.startGfanPay(host, "Full game", "All 100 levels", 6, "alipay", listener);
		} else {
			say("GfanPay.startGfanPay(host, \"Full game\", \"All 100 levels\", 6, listener)");
			GfanPay.startGfanPay(host, "Full game", "All 100 levels", 6, listener);
		}
		startNext();
		// Kept because startNext() below replaces screen with the payment Activity.
		ActivityController<? extends Activity> gfanPay = screen;
		shot("gfan-pay");
		if (!pay) {
			say("user presses Back");
			// Back on the pay screen is the path that GfanPayListener reports as canceled.
			Host.back(gfanPay.get());
		} else {
			click("确定");
			startNext();
			shot("gfan-payment");
			click("Back");
			// The printed word follows the result code that the payment screen set before it
			// finished.
			say("  the payment screen answers " + (shadowOf(screen.get()).getResultCode() == Activity.RESULT_OK
					? "paid" : "unpaid"));
			// Destroys the payment screen if it finished, then hands its result to the pay screen
			// as Android would.
			Host.close(screen);
			Host.returnResult(gfanPay.get(), screen.get());
			// The pay screen is current again, so the next shot and tap act on it.
			screen = gfanPay;
			shot("gfan-result");
			click("确定");
		}
		// Destroys the pay screen if the last tap or Back finished it.
		Host.close(gfanPay);
	}

	/** kind 0: MLisense, 1: MLisenseSynchronized, 2: MLisenseSynchronized synchronizing. */
	private void licence(int kind) {
		MLisenseListener listener = new MLisenseListener() {
			public void successFullVersion() {
				say("MLisenseListener.successFullVersion()");
			}

			public void successLiteVersion(Calendar startTime) {
				say("MLisenseListener.successLiteVersion(" + startTime + ")");
			}

			public void failure(String str) {
				say("MLisenseListener.failure(\"" + str + "\")");
			}

			public void cancel() {
				say("MLisenseListener.cancel()");
			}
		};
		Host.serve(LicensingServiceStandIn.class);
		// The licence check shows its toast and dialog over the host, so shots and taps must
		// target the host.
		screen = hostScreen;
		if (kind == 0) {
			say("MLisense.showMSLisensing(host, VersionInfo.MS_PUBLIC_KEY, listener)");
			MLisense.showMSLisensing(host, VersionInfo.MS_PUBLIC_KEY, listener);
		} else {
			say("MLisenseSynchronized.showMSLisensing(host, VersionInfo.MS_PUBLIC_KEY, listener, " + (kind == 2) + ")");
			MLisenseSynchronized.showMSLisensing(host, VersionInfo.MS_PUBLIC_KEY, listener, kind == 2);
		}
		// Runs the posted work now, so the toast and dialog already exist.
		idle(0);
		say("  toast: " + ShadowToast.getTextOfLatestToast());
		if (kind < 2) {
			shot("licence");
			click("确定");
		}
	}

	private void purchase(boolean buy) {
		MPurchaseListener listener = new MPurchaseListener() {
			public void success() {
				say("MPurchaseListener.success()");
			}

			public void fail() {
				say("MPurchaseListener.fail()");
			}

			public void cancel() {
				say("MPurchaseListener.cancel()");
			}
		};
		// Adds the product under the id that the dialog call below asks for.
		Host.serve(PurchaseServiceStandIn.class).addProduct(
				new IAppProduct("speedx_full", "完整版", "6.00 元", "解锁全部 100 关"));
		say("MPurchase.showMPurchaseDialog(host, \"speedx_full\", \"购买完整版？\", listener)");
		MPurchase.showMPurchaseDialog(host, "speedx_full", "购买完整版？", listener);
		startNext();
		shot("purchase-message");
		click("确认");
		shot("purchase-loading");
		// The product details come later; the loop lets the main thread run until a 取消 button
		// shows, for at most 10 s.
		Host.await(() -> Host.button(screen.get(), "取消") != null);
		shot("purchase-product");
		if (buy) {
			click("确认");
			say("  toast: " + ShadowToast.getTextOfLatestToast());
			shot("purchase-result");
			click("确认");
		} else {
			click("取消");
		}
		Host.close(screen);
	}

	private void installer() throws Exception {
		File apk = new File("target/example/server/android/youxisudi_beta.apk");
		apk.getParentFile().mkdirs();
		// 64 × 1024 = 65536 bytes for the local server to hand out.
		Files.write(apk.toPath(), new byte[64 * 1024]);
		// try-with-resources closes the server when the scenario ends.
		try (DownloadServer server = new DownloadServer(new File("target/example/server"))) {
			screen = hostScreen;
			Installer installer = new Installer(host, "youxisudi.apk");
			say("new Installer(host, \"youxisudi.apk\").install()");
			installer.install();
			shot("installer-download");
			click("下载");
			// A real-time pause, so the download has begun before install() is called again.
			Thread.sleep(300);
			say("install() while downloading");
			installer.install();
			shot("installer-downloading");
			click("确定");
			File saved = new File(Environment.getExternalStorageDirectory(), "download_cache/youxisudi.apk");
			// Done once the cached copy holds all 65536 bytes.
			Host.await(() -> saved.length() == apk.length());
			Thread.sleep(300);
			say("install() after the download");
			installer.install();
			shot("installer-install");
			click("安装");
			// Takes the intent that the 安装 tap started; its data path leads to the downloaded
			// file, whose length is printed.
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			say("  Android's package installer gets " + intent.getAction() + " " + intent.getData() + " ("
					+ intent.getType() + "), a file of " + new File(intent.getData().getPath()).length() + " bytes");
		}
	}

	private void lphone() {
		Intent intent = new Intent(host, LPhoneSMSPurchase.class);
		// resolveActivity returns non-null only if the manifest declares the Activity.
		say("host starts LPhoneSMSPurchase (declared: "
				+ (host.getPackageManager().resolveActivity(intent, 0) != null) + ")");
		host.startActivity(intent);
		startNext();
		shot("lphone");
	}

	// --- the host's part ---

	private void startNext() {
		// Host.startNext may rebuild the Activity in the other orientation, so land() reads the
		// configuration after it returns.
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
		Host.tap(screen.get(), text);
	}

	private void shot(String name) {
		// For example, the fifth shot, named cm-end, is saved as 05-cm-end.png.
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
