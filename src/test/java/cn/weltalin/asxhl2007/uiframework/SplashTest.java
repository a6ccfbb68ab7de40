/*
 * Robolectric tests of the splash, logo and sound screens and of ShowLogoActivity2. The screens
 * are launched from a plain host activity, and Host steps each one: it starts the next screen and
 * lets time pass. Listener callbacks are written into told as short strings. Each test compares
 * the whole list at the end, so a missing, extra or reordered callback fails it. The media test
 * instead checks the player objects that the shadow creates.
 */
package cn.weltalin.asxhl2007.uiframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManagerGlobal;
import android.widget.Button;

import cn.weltalin.asxhl2007.uiframework.example.Host;
import cn.weltalin.asxhl2007.uiframework.media.MediaPlayer;
import cn.weltalin.asxhl2007.uiframework.splash.CMACallback;
import cn.weltalin.asxhl2007.uiframework.splash.CMAnimationActivity;
import cn.weltalin.asxhl2007.uiframework.splash.LogoActivity;
import cn.weltalin.asxhl2007.uiframework.splash.LogoListener;
import com.talvatra.puzzle.Puzzle;
import com.talvatra.puzzle.ShowLogoActivity2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * With these qualifiers the screen is 800x480 dp at mdpi, where one dp is one pixel; the button
 * positions asserted below hold only for this size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SplashTest {
	/**
	 * JUnit builds a new instance for each test method, so each test starts with an empty list.
	 */
	private final List<String> told = new ArrayList<>();
	/**
	 * The visible activity from which every screen under test is launched.
	 */
	private final Activity host = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Shared by both logo tests: show and interrupt carry the logo index, and end carries the
	 * simple class name of the context it is given.
	 */
	private final LogoListener logoListener = new LogoListener() {
		public void onLogoEnd(Context context) {
			told.add("end " + context.getClass().getSimpleName());
		}

		public void onShow(Context context, int index) {
			told.add("show " + index);
		}

		public void onInterrupt(Context context, int index) {
			told.add("interrupt " + index);
		}
	};

	@Test
	public void cmSplashAsksForSoundPlacesItsButtonsAndEnds() {
		// The callback logs the sound choice and the end of the animation; the test expects
		// exactly those two, in that order.
		CMAnimationActivity.startCMAnimationActivity(host, R.drawable.logo_the9, R.drawable.icon,
				R.drawable.market_logo, 2, new CMACallback() {
					public void onAnimationEnd(Context context) {
						told.add("end " + context.getClass().getSimpleName());
					}

					public void onSoundActive(Context context, boolean soundActive) {
						told.add("sound " + soundActive);
					}
				}, true);
		Activity splash = Host.startNext().get();
		Host.idle(1000);
		// 480x320 base on 800x480: scale 1.5, 40 px spare on each side; Yes sits bottom-left.
		Button yes = Host.button(splash, "Yes");
		assertEquals(40, yes.getLeft());
		assertEquals(480, yes.getBottom());
		yes.performClick();
		// After Yes is tapped, 7000 ms lets the animation run to its end.
		Host.idle(7000);
		assertEquals(List.of("sound true", "end CMAnimationActivity"), told);
	}

	@Test
	public void logoScreenShowsEachLogoAndTellsInterruptAndEnd() {
		// Two logos of 2000 ms each, so show 1 should come at 2000 ms and end at 4000 ms if
		// nothing interrupts.
		LogoActivity.showLogo(host, new int[] {R.drawable.icon, R.drawable.logo52}, 2000, true, Color.WHITE,
				logoListener, true);
		ActivityController<? extends Activity> logos = Host.startNext();
		Host.idle(0);
		// The logo is shown in a dialog without a title bar from the first frame.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ShadowDialog.getLatestDialog().getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		Host.idle(2000);
		// At 2000 ms the second logo is up. Cycling the screen through pause, stop and restart
		// must report interrupt 1, and after another 2000 ms the screen ends and closes its
		// dialog.
		logos.pause().stop().restart().start().resume();
		Host.idle(2000);
		assertEquals(List.of("show 0", "show 1", "interrupt 1", "end LogoActivity"), told);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void logoScreenClosedBeforeItsTimersLeavesNoneBehind() {
		LogoActivity.showLogo(host, new int[] {R.drawable.icon, R.drawable.logo52}, 2000, true, Color.WHITE,
				logoListener, true);
		ActivityController<? extends Activity> logos = Host.startNext();
		// The screen is destroyed before any timer fires. The 4000 ms wait spans both logo
		// durations, so a timer left running would add show 1 or end to the list.
		logos.pause().stop().destroy();
		// Android closes the windows a destroyed screen leaves open.
		WindowManagerGlobal.getInstance().closeAll(logos.get().getActivityToken(), "LogoActivity", "Activity");
		Host.idle(4000);
		assertEquals(List.of("show 0", "interrupt 0"), told);
	}

	@Test
	public void soundPlayerPlaysMusicUntilReleased() {
		List<android.media.MediaPlayer> music = new ArrayList<>();
		// Every source reports a 2000 ms length, and every player the shadow creates is collected,
		// so the test can inspect the one PlayMusic makes.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> music.add(player));
		MediaPlayer.getInstance(host).PlayMusic(R.raw.theme1, true, false);
		// The player is created and started asynchronously, so the test waits until it exists and
		// is playing.
		Host.await(() -> !music.isEmpty() && music.get(0).isPlaying());
		assertTrue(music.get(0).isLooping());
		MediaPlayer.release(host);
		// After release the collected player must no longer be playing.
		assertFalse(music.get(0).isPlaying());
	}

	@Test
	public void showLogoActivity2GoesOnToPuzzle() {
		// setup runs onCreate. It must queue an Intent for Puzzle and mark itself finishing, so
		// the logo step is left off the back stack.
		Activity next = Robolectric.buildActivity(ShowLogoActivity2.class).setup().get();
		assertEquals(Puzzle.class.getName(),
				shadowOf(next).getNextStartedActivity().getComponent().getClassName());
		assertTrue(next.isFinishing());
	}
}
