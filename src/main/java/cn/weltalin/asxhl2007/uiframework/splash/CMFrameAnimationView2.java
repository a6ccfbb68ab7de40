/*
 * Builds a splash view that runs a fixed, timed sequence. It first shows a title, a logo and a row
 * of rating stars, then after one second a sound on/off prompt. A choice there replaces everything
 * with a still logo screen, and two seconds later three one-shot frame animations run side by
 * side; four seconds after that the end callback fires. The sound choice goes to CMACallback and
 * is kept in soundActive, which decides whether MediaPlayer loads and plays level_start. The
 * animationEnd and allEnd flags are shared by the timed end and the click listener.
 */
package cn.weltalin.asxhl2007.uiframework.splash;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weltalin.asxhl2007.uiframework.R;
import cn.weltalin.asxhl2007.uiframework.layout.PerfectLayout;
import cn.weltalin.asxhl2007.uiframework.media.MediaPlayer;

public class CMFrameAnimationView2 extends PerfectLayout {
	private int[] framesL, framesM, framesR;
	private int itemWidth = 80, itemHeight = 80;// item size in pX
	private AnimationDrawable adLeft, adMid, adRight;
	private Context context;
	private Resources res;
	private CMACallback cmaCallback;
	/**
	 * soundActive is set only by the "on" choice. animationEnd is set when the final four-second
	 * timer fires. allEnd is set just before onAnimationEnd is sent, so neither path sends it
	 * twice.
	 */
	private boolean soundActive, animationEnd, allEnd;
	private int resTitle, leftId, rightId, starRating;
	private PerfectLayout container;

	/**
	 * context must be an Activity, because it is cast to one to read the display size; any other
	 * Context throws ClassCastException here.
	 */
	public CMFrameAnimationView2(Context context, int resTitle, int leftId,
			int rightId, int starRating, CMACallback cmaCallback) {
		// Picks the logical size from orientation: a wider-than-tall display such as 800x480 gives
		// 480x320, otherwise 320x480.
		super(context, ((Activity) context).getWindowManager()
				.getDefaultDisplay().getWidth() > ((Activity) context)
				.getWindowManager().getDefaultDisplay().getHeight() ? 480 : 320,
				((Activity) context).getWindowManager().getDefaultDisplay()
						.getWidth() > ((Activity) context).getWindowManager()
						.getDefaultDisplay().getHeight() ? 320 : 480, 20);
		this.context = context;
		this.res = context.getResources();
		this.cmaCallback = cmaCallback;
		this.resTitle = resTitle;
		this.leftId = leftId;
		this.rightId = rightId;
		this.starRating = starRating;
		setBackgroundColor(Color.GRAY);
		// Both conditions resolve to the same pair as the outer layout's size, so container always
		// matches it.
		container = new PerfectLayout(context, ((Activity) context)
				.getWindowManager().getDefaultDisplay().getWidth() > ((Activity) context)
				.getWindowManager().getDefaultDisplay().getHeight() ? 480 : 320,
				((Activity) context).getWindowManager().getDefaultDisplay()
						.getWidth() <= ((Activity) context).getWindowManager()
						.getDefaultDisplay().getHeight() ? 480 : 320, 18);
		init();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignores taps until the animations have ended, and after the end callback has
				// already been sent.
				if (!animationEnd || allEnd)
					return;
				allEnd = true;
				MediaPlayer.release(context);
				if (cmaCallback != null)
					cmaCallback.onAnimationEnd(context);
			}
		});
	}

	private void init() {
		initView();
	}

	/**
	 * Shows the title, the logo and the star rating, then asks whether sound
	 * should be enabled.
	 */
	private void initView() {
		ImageView blackbg = new ImageView(context);
		blackbg.setBackgroundColor(Color.BLACK);
		addView(blackbg, pWidth / 2f, pHeight / 2f, 240, 320,
				android.view.Gravity.CENTER);

		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				resTitle);
		// The bitmap is decoded only to read the title's aspect ratio; if decoding returns null,
		// this line throws.
		float w = bitmap.getWidth(), h = bitmap.getHeight();
		ImageView title = new ImageView(context);
		title.setBackgroundResource(resTitle);
		// Width is fixed at 212 and height keeps the ratio; a 424x200 bitmap gives 212x100,
		// centred 72 above the middle.
		addView(title, pWidth / 2f, pHeight / 2f-72,
				212, 212 / w * h, android.view.Gravity.CENTER);
		
		int logoWidth = 56;
		int starWidth = 28;
		// Centres the logo-plus-stars row. With pWidth 320 and 3 stars, x = (320 - 56 - 84) / 2 =
		// 90, so the logo is placed at 118.
		int x = (int) ((pWidth - logoWidth - starRating * starWidth) / 2f);
		ImageView cmLogo = new ImageView(context);
		cmLogo.setBackgroundResource(R.drawable.logo52);
		addView(cmLogo, x+28, pHeight/2f+48, logoWidth,
				logoWidth, android.view.Gravity.CENTER);
		// Moves past the logo plus a 14-unit gap; with the example above, the stars land at 160,
		// 188 and 216.
		x+=logoWidth+14;
		for(int i = 0; i < starRating; i++) {
			ImageView star = new ImageView(context);
			star.setBackgroundResource(R.drawable.market_logo);
			addView(star, x, pHeight/2f+48, starWidth,
					starWidth, android.view.Gravity.CENTER);
			x+=starWidth;
		}
		// Posted on the title view, so the prompt appears one second after this screen is built.
		title.postDelayed(new Runnable() {
			@Override
			public void run() {
				soundAsk2();
			}
		}, 1000);
	}

	private void soundAsk() {
		ImageView iv = new ImageView(context);
		iv.setBackgroundResource(R.drawable.logo_the9);
		iv.setClickable(true);
		iv.setOnTouchListener(new OnTouchListener() {
			// Half the display height in pixels, compared against the touch x, which is local to
			// iv.
			private float screenCentreX = ((Activity) context)
					.getWindowManager().getDefaultDisplay().getHeight() / 2f;//in PX
			private float touchDX, touchDY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX(), y = event.getY();
				Log.i("UIF", "=====onTouch (" + x + ", " + y + ")");
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDX = x;
					touchDY = y;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.i("UIF", "=====onTouch: ACTION_UP");
					// Sound changes only if the finger goes down and up on the same side of that
					// line. A drag across it leaves sound unchanged, but showCMLogo still runs.
					if (touchDX < screenCentreX && x < screenCentreX) {
						Log.i("UIF", "sound: ===ON");
						if (cmaCallback != null) {
							cmaCallback.onSoundActive(context, true);
						}
						soundActive = true;
					} else if (touchDX > screenCentreX && x > screenCentreX) {
						Log.i("UIF", "sound: ===OFF");
						if (cmaCallback != null) {
							cmaCallback.onSoundActive(context, false);
						}
					}
					showCMLogo();
				}
				// Returning false lets the view's own touch handling run; because iv is clickable,
				// that handling keeps ACTION_UP arriving after ACTION_DOWN.
				return false;
			}
		});
		addView(iv, pWidth / 2f, pHeight-45, 240, 90, android.view.Gravity.CENTER);
	}

	private void soundAsk2() {
		TextView tv = new TextView(context);
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setText(R.string.sound_ask);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(20);
		tv.setGravity(android.view.Gravity.CENTER);
		addView(tv, pWidth / 2f, pHeight - 64, 320, 48,
				android.view.Gravity.CENTER);
		final Button yes = new Button(context);
		yes.setText(R.string.sound_on);
		// "On" is pinned to the bottom-left corner and "off" to the bottom-right; both share one
		// listener.
		addView(yes, 0, pHeight, 96, 48, android.view.Gravity.LEFT | android.view.Gravity.BOTTOM);
		final Button no = new Button(context);
		no.setText(R.string.sound_off);
		addView(no, pWidth, pHeight, 96, 48, android.view.Gravity.RIGHT | android.view.Gravity.BOTTOM);
		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == yes) {
					if (cmaCallback != null) {
						cmaCallback.onSoundActive(context, true);
					}
					// Only "on" sets soundActive; "off" leaves it false, so no sound is loaded or
					// played later.
					soundActive = true;
					showCMLogo();
				} else if (v == no) {
					if (cmaCallback != null) {
						cmaCallback.onSoundActive(context, false);
					}
					showCMLogo();
				}
			}
		};
		yes.setOnClickListener(ocl);
		no.setOnClickListener(ocl);
	}

	private void showCMLogo() {
		// Loads level_start now, so it is ready when showLB plays it two seconds later.
		if (soundActive)
			MediaPlayer.getInstance(context).initSoundPool(new int[] {R.raw.level_start}, 1);
		// Clears the title, stars, prompt and buttons before the logo screen is drawn in
		// container.
		removeAllViews();
		addView(container, pWidth / 2f, pHeight / 2f, 240, 320,
				android.view.Gravity.CENTER);
		// Scales the design sizes; for example 50 becomes about 68.2.
		final float PX_DP_RATIO = 1.3636364f;
		container.setBackgroundResource(R.drawable.bg_cma);
		ImageView cmlogo = new ImageView(context);
		cmlogo.setBackgroundResource(R.drawable.logo52);
		container.addView(cmlogo, 48, 160, 50 * PX_DP_RATIO, 50
				* PX_DP_RATIO, android.view.Gravity.CENTER);
		ImageView cmtxt1 = new ImageView(context);
		cmtxt1.setBackgroundResource(R.drawable.icon_lev);
		// Centres the two text images around x = 120. The first starts at about 120 - 33.4 = 86.6
		// and the second at about 120 + 32.7 = 152.7.
		container.addView(cmtxt1, 120 - 49 * PX_DP_RATIO / 2f, 142,
				49 * PX_DP_RATIO, 29 * PX_DP_RATIO);
		ImageView cmtxt2 = new ImageView(context);
		cmtxt2.setBackgroundResource(R.drawable.last);
		container.addView(cmtxt2, 120 + 48 * PX_DP_RATIO / 2f, 142,
				48 * PX_DP_RATIO, 29 * PX_DP_RATIO);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				showLB();
			}
		}, 2000);
	}

	private void showLB() {
		if (soundActive)
			MediaPlayer.getInstance(context).playSound(R.raw.level_start, 0.5f, 0);
		// Removes the still images so the animated ones take the same slots.
		container.removeAllViews();
		final float PX_DP_RATIO = 1.3636364f;
		// This local shadows the itemWidth field; the slots are about 68.2 square.
		float itemWidth = 50 * PX_DP_RATIO;
		initAnim();
		ImageView lb1 = new ImageView(context), 
			lb2 = new ImageView(context), lb3 = new ImageView(context);
		lb1.setBackgroundDrawable(adLeft);
		lb2.setBackgroundDrawable(adMid);
		lb3.setBackgroundDrawable(adRight);
		// The three slots sit 72 apart, at 48, 120 and 192.
		container.addView(lb1, 48, 160, itemWidth, itemWidth, android.view.Gravity.CENTER);
		container.addView(lb2, 120, 160, itemWidth, itemWidth, android.view.Gravity.CENTER);
		container.addView(lb3, 192, 160, itemWidth, itemWidth, android.view.Gravity.CENTER);
		// These casts hold because each background was just set to an AnimationDrawable from
		// initAnim.
		AnimationDrawable lba1 = ((AnimationDrawable) lb1.getBackground()),
			lba2 = ((AnimationDrawable) lb2.getBackground()), 
			lba3 = ((AnimationDrawable) lb3.getBackground());
		lba1.start();
		lba2.start();
		lba3.start();
			// Each strip runs at most 28 x 99 = 2772 ms, so the four-second delay fires after all
			// three have stopped.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					// Set before the allEnd check so a later tap sees the animations as finished.
					animationEnd = true;
					if (allEnd)
						return;
					allEnd = true;
					MediaPlayer.release(context);
					if (cmaCallback != null)
						cmaCallback.onAnimationEnd(context);
				}
			}, 4000);
	}

	/**
	 * Rebuilds the frame lists and drawables on each call, so every showLB starts from fresh,
	 * unstarted animations.
	 */
	private void initAnim() {
		// Index 0 of each array matches the still image that showCMLogo put in that slot, and the
		// loop below skips it.
		framesL = new int[] { R.drawable.logo52, leftId, R.drawable.logo52, rightId,
				leftId, R.drawable.logo52, rightId, leftId, R.drawable.logo52,
				rightId, R.drawable.logo52, rightId, leftId, R.drawable.logo52,
				rightId, leftId, R.drawable.logo52, rightId, leftId, rightId,
				leftId, R.drawable.logo52, rightId, leftId, R.drawable.logo52,
				rightId, leftId, R.drawable.logo52, leftId, };
		framesM = new int[] { R.drawable.icon_lev, R.drawable.logo52, rightId,
				leftId, R.drawable.logo52, rightId, leftId, R.drawable.logo52,
				rightId, leftId, rightId, leftId, R.drawable.logo52, rightId,
				leftId, R.drawable.logo52, rightId, leftId, R.drawable.logo52,
				leftId, R.drawable.logo52, rightId, leftId, R.drawable.logo52,
				rightId, leftId, R.drawable.logo52, rightId,
				R.drawable.logo52, };
		framesR = new int[] { R.drawable.last, rightId, leftId, R.drawable.logo52,
				rightId, leftId, R.drawable.logo52, rightId, leftId,
				R.drawable.logo52, leftId, R.drawable.logo52, rightId, leftId,
				R.drawable.logo52, rightId, leftId, R.drawable.logo52, rightId,
				R.drawable.logo52, rightId, leftId, R.drawable.logo52, rightId,
				leftId, R.drawable.logo52, rightId, leftId, rightId, };
		adLeft = new AnimationDrawable();
		adMid = new AnimationDrawable();
		adRight = new AnimationDrawable();
		// Starts at 1 and bounds all three arrays by framesL.length, so each array must be at
		// least that long. With 29 entries each, every strip gets 28 frames of 50 to 99 ms,
		// because (int)(random * 50) is 0 to 49.
		for (int i = 1; i < framesL.length; i++) {
			adLeft.addFrame(res.getDrawable(framesL[i]), (int) (Math.random() * 50) + 50);
			adMid.addFrame(res.getDrawable(framesM[i]), (int) (Math.random() * 50) + 50);
			adRight.addFrame(res.getDrawable(framesR[i]), (int) (Math.random() * 50) + 50);
		}
		// One-shot strips stop on their last frame: leftId, logo52 and rightId from left to right.
		adLeft.setOneShot(true);
		adMid.setOneShot(true);
		adRight.setOneShot(true);
	}

}
