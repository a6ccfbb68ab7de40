/*
 * Plays a timed splash sequence and reports to a CMACallback. The constructor builds a first
 * screen with a title image, a logo and starRating stars. One second later a sound prompt with two
 * buttons appears, and choosing either reports the choice and switches to a logo screen. Two
 * seconds after that, the view is cleared for three one-shot frame animations, and three seconds
 * later onAnimationEnd is reported. The allEnd flag is shared by that timer and the whole-view
 * click listener, so onAnimationEnd is reported at most once.
 */
package cn.weltalin.asxhl2007.uiframework.disuse;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weltalin.asxhl2007.uiframework.R;
import cn.weltalin.asxhl2007.uiframework.layout.PerfectLayout;
import cn.weltalin.asxhl2007.uiframework.splash.CMACallback;

public class CMFrameAnimationView extends PerfectLayout {
	private Context context;
	private CMACallback cmaCallback;
	private int resTitle;
	private int leftId;
	private int rightId;
	private int starRating;
	
	private AnimationDrawable adLeft;
	private AnimationDrawable adMid;
	private AnimationDrawable adRight;

	private Resources res;

	public CMFrameAnimationView(Context context, int resTitle, int leftId,
			int rightId, int starRating, CMACallback cmaCallback) {
		// The context must be an Activity. The size arguments are 480 by 320 on a display wider
		// than tall and 320 by 480 otherwise.
		super(context, ((Activity) context).getWindowManager()
				.getDefaultDisplay().getWidth() > ((Activity) context)
				.getWindowManager().getDefaultDisplay().getHeight() ? 480
				: 320, ((Activity) context).getWindowManager()
				.getDefaultDisplay().getWidth() <= ((Activity) context)
				.getWindowManager().getDefaultDisplay().getHeight() ? 480
				: 320, 20);
		this.context = context;
		this.res = context.getResources();
		this.cmaCallback = cmaCallback;
		this.resTitle = resTitle;
		this.leftId = leftId;
		this.rightId = rightId;
		this.starRating = starRating;
		this.setBackgroundColor(Color.GRAY);
		init();

		this.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This listener and the end timer both run on the UI thread, and each sets allEnd
				// before calling back, so a second call is blocked.
				if(animationEnd&&!allEnd){
					allEnd=true;
					if (cmaCallback != null) {
						cmaCallback.onAnimationEnd(context);
					}
				}
			}
		});
	}

	private void init() {
		initView();
	}

	private void initView() {

		ImageView title = new ImageView(this.context);
		title.setBackgroundResource(this.resTitle);
		this.addView(title, pWidth / 2, pHeight / 2, 240, 320,
				Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		int logoSize = 64;
		int starSize = 32;
		// This centres the logo plus the star row. For example, with pWidth 320 and starRating 3,
		// x = (320 - 64 - 96) / 2 = 80. The logo is placed at 112, and after x += 80 the stars are
		// placed at 160, 192 and 224. With zero stars the loop adds none.
		int x = (int) ((pWidth - logoSize - this.starRating * starSize) / 2f);

		ImageView cmLogo = new ImageView(this.context);
		cmLogo.setBackgroundResource(R.drawable.logo0);
		this.addView(cmLogo, x + 32, pHeight / 2 + 64, logoSize, logoSize,
				Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		x = x + 80;

		for (int i = 0; i < this.starRating; i++) {
			ImageView star = new ImageView(this.context);
			star.setBackgroundResource(R.drawable.market_logo);
			this.addView(star, x, pHeight / 2 + 64, starSize, starSize,
					Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			x += starSize;
		}

		// The prompt is posted through the title view, so it appears one second after
		// construction.
		title.postDelayed(new Runnable() {

			@Override
			public void run() {
				soundAsk2();
			}
		}, 1000);
	}

	private void soundAsk2() {
		TextView ask = new TextView(this.context);
		ask.setBackgroundColor(Color.TRANSPARENT);
		ask.setText(R.string.sound_ask);
		ask.setTextColor(Color.WHITE);
		ask.setTextSize(20);
		ask.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		this.addView(ask, pWidth / 2f, pHeight - 64f, 320, 48,
				Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		final Button yes = new Button(this.context);
		yes.setText(R.string.sound_on);
		// The two buttons sit in opposite bottom corners: the first is at x 0 with LEFT|BOTTOM
		// gravity, the second at pWidth with RIGHT|BOTTOM.
		this.addView(yes, 0f, pHeight, 96, 48, Gravity.LEFT | Gravity.BOTTOM);

		final Button no = new Button(this.context);
		no.setText(R.string.sound_off);
		this.addView(no, pWidth, pHeight, 96, 48, Gravity.RIGHT
				| Gravity.BOTTOM);

		// One listener serves both buttons and tells them apart by identity. Either choice is
		// reported before showCMLogo runs, and its removeAllViews takes the buttons away, so only
		// the first tap goes on.
		OnClickListener ocl = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v == yes) {
					if (cmaCallback != null) {
						cmaCallback.onSoundActive(context, true);
					}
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
		this.removeAllViews();

		// ratio scales the image sizes: a 50-unit logo becomes about 68.2, and the 49 by 29 text
		// image becomes about 66.8 by 39.5.
		float ratio = 1.3636364f;

		float x = pWidth / 2f;
		// y is the top of a 320-high band centred vertically, so the text images sit 142 below
		// that top.
		float y = (pHeight - 320) / 2f;
		ImageView bg = new ImageView(this.context);
		bg.setBackgroundResource(R.drawable.bg_cma);
		this.addView(bg, x, pHeight / 2, 240, 320, Gravity.CENTER_HORIZONTAL
				| Gravity.CENTER_VERTICAL);

		ImageView cmlogo = new ImageView(this.context);
		cmlogo.setBackgroundResource(R.drawable.logo0);
		this.addView(cmlogo, x - 72, pHeight / 2, 50 * ratio, 50 * ratio,
				Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		ImageView cmtxt1 = new ImageView(this.context);
		cmtxt1.setBackgroundResource(R.drawable.icon_lev);
		this.addView(cmtxt1, x - 49 * ratio / 2f, 142 + y, 49 * ratio, 29
				* ratio);

		ImageView cmtxt2 = new ImageView(this.context);
		cmtxt2.setBackgroundResource(R.drawable.last);
		this.addView(cmtxt2, x + 49 * ratio / 2f, 142 + y, 48 * ratio, 29 * ratio);
		this.postDelayed(new Runnable() {

			@Override
			public void run() {
				showLB();
			}
		}, 2000);
	}

	private void showLB() {
		this.removeAllViews();

		float ratio = 1.3636364f;

		float lw = 50 * ratio;
		
		// initAnim must run first because it creates adLeft, adMid and adRight, which are still
		// null before this call.
		initAnim();
		ImageView bg = new ImageView(this.context);
		bg.setBackgroundResource(R.drawable.bg_cma);
		this.addView(bg, pWidth / 2, pHeight / 2, 240, 320,
				Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		ImageView lb1 = new ImageView(this.context);
		ImageView lb2 = new ImageView(this.context);
		ImageView lb3 = new ImageView(this.context);
		lb1.setBackgroundDrawable(adLeft);
		lb2.setBackgroundDrawable(adMid);
		lb3.setBackgroundDrawable(adRight);

		// The three animated views sit 72 units apart on the middle row.
		this.addView(lb1, pWidth / 2 - 72, pHeight / 2, lw, lw,
				Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		this.addView(lb2, pWidth / 2 - 0, pHeight / 2, lw, lw,
				Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		this.addView(lb3, pWidth / 2 + 72, pHeight / 2, lw, lw,
				Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		// getBackground returns the drawables set above, so starting these starts the animations
		// built by initAnim.
		AnimationDrawable lba1 = (AnimationDrawable) lb1.getBackground();
		AnimationDrawable lba2 = (AnimationDrawable) lb2.getBackground();
		AnimationDrawable lba3 = (AnimationDrawable) lb3.getBackground();

		lba1.start();
		lba2.start();
		lba3.start();
		// Each animation has 16 frames of 100 to 199 ms, so it lasts 1600 to 3184 ms. This 3000 ms
		// timer can therefore fire while a slow animation is still running.
		this.postDelayed(new Runnable() {

			@Override
			public void run() {
				animationEnd = true;
				if (allEnd == false) {
					allEnd=true;
					if (cmaCallback != null) {
						cmaCallback.onAnimationEnd(context);
					}
				}
			}
		}, 3000);

	}
	
	private int[] framesL;
	private int[] framesM;
	private int[] framesR;
	/**
	 * animationEnd is set only by the timer in showLB. allEnd records that onAnimationEnd has been
	 * reported.
	 */
	private boolean animationEnd;
	private boolean allEnd;
	private void initAnim() {
		// Each array holds 17 ids, and the first is skipped below, leaving 16 frames. The leftId
		// and rightId passed to the constructor appear among the frames and set the final frame of
		// the left and right views.
		framesL = new int[] { R.drawable.logo0, R.drawable.logo5,R.drawable.logo3,R.drawable.logo0,R.drawable.logo3,R.drawable.logo4,R.drawable.logo5,R.drawable.logo0,leftId,R.drawable.logo3,R.drawable.logo4,R.drawable.logo5,R.drawable.logo3,rightId,R.drawable.logo3,R.drawable.logo4,leftId };
		framesM = new int[] { R.drawable.icon_lev, R.drawable.logo5,R.drawable.logo3,leftId,R.drawable.logo3,R.drawable.logo4,R.drawable.logo5,R.drawable.logo0,R.drawable.logo0,R.drawable.logo3,R.drawable.logo4,R.drawable.logo5,R.drawable.logo3,rightId,R.drawable.logo3,R.drawable.logo4,R.drawable.logo0 };
		framesR = new int[] { R.drawable.last, R.drawable.logo5,R.drawable.logo3,leftId,R.drawable.logo3,R.drawable.logo4,R.drawable.logo5,R.drawable.logo0,rightId,R.drawable.logo3,R.drawable.logo4,R.drawable.logo5,R.drawable.logo3,R.drawable.logo0,R.drawable.logo3,R.drawable.logo4,rightId };
		
		
		adLeft = new AnimationDrawable();
		adMid = new AnimationDrawable();
		adRight = new AnimationDrawable();

		// frames start at index 1; each frame lasts a random 100-199 ms
		for (int i = 1; i < framesL.length; i++) {
			// Each frame draws its own duration, so the three views fall out of step.
			adLeft.addFrame(res.getDrawable(framesL[i]),((int)(Math.random()*100))+100);
			adMid.addFrame(res.getDrawable(framesM[i]),((int)(Math.random()*100))+100);
			adRight.addFrame(res.getDrawable(framesR[i]),((int)(Math.random()*100))+100);
		}

		// With one-shot set, each animation stops on its final frame instead of looping.
		adLeft.setOneShot(true);
		adMid.setOneShot(true);
		adRight.setOneShot(true);
	}

}
