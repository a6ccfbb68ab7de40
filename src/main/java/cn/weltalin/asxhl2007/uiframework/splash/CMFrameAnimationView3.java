/*
 * Builds a splash screen in code that runs as a chain of delayed steps. initView shows the title,
 * logo and star row, and after one second soundAsk2 asks about sound. A button click calls
 * showCMLogo, which replaces the prompt with a logo screen, and two seconds later showLB runs
 * three frame animations side by side. showLB stops them after three seconds and ends the splash
 * after four. The soundActive field decides whether sound is loaded and played, and animationEnd
 * and allEnd make sure the callback and MediaPlayer.release run at most once.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.weltalin.asxhl2007.uiframework.R;
import cn.weltalin.asxhl2007.uiframework.layout.PerfectLayout;
import cn.weltalin.asxhl2007.uiframework.media.MediaPlayer;

/**
 * CM splash (240*320)
 * 
 * init variables & controls
 * asks to activate sound
 * show CM logo over dark foreground
 * get frame animation running
 * animate CMs individually
 * sound & callback
 * finish
 */
public class CMFrameAnimationView3 extends PerfectLayout {
	private Context context;
	
	//pixels of CM icon in pictures
	private int itemWidth = 80;
	private int itemHeight = 80;
	
	//callback
	private CMACallback cmaCallback;

	//resources
	private Resources res;
	private int resTitle;
	private int leftId;
	private int rightId;
	private int starRating;
	
	private PerfectLayout container;
	
	//animation finished? sound activated?
	private boolean animationEnd;
	private boolean allEnd;
	private boolean soundActive;
	
	public CMFrameAnimationView3(Context context, int resTitle,
			int leftId, int rightId, int starRating, CMACallback cmaCallback) {
		// The logical size is 480x320 when the display is wider than tall, otherwise 320x480; the
		// container below uses the same rule.
		super(context,
				((Activity)context).getWindowManager().getDefaultDisplay().getWidth() >
				((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 480 : 320,
				((Activity)context).getWindowManager().getDefaultDisplay().getWidth() >
				((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 320 : 480,
				20);
		this.context = context;
		res = context.getResources();
		this.cmaCallback = cmaCallback;
		this.resTitle = resTitle;
		this.leftId = leftId;
		this.rightId = rightId;
		this.starRating = starRating;
		setBackgroundColor(Color.GRAY);
		container = new PerfectLayout(context,
				((Activity)context).getWindowManager().getDefaultDisplay().getWidth() >
				((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 480 : 320,
				((Activity)context).getWindowManager().getDefaultDisplay().getWidth() >
				((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 320 : 480,
				18);

		// Must come after the field assignments, because initView reads resTitle and starRating.
		init();
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap does nothing until the 4000 ms timer in showLB sets animationEnd; setting
				// allEnd stops the timer runnable from firing the callback a second time.
				if (animationEnd && !allEnd) {
					allEnd = true;
					MediaPlayer.release(context);
					if (cmaCallback != null)
						cmaCallback.onAnimationEnd(context);
				}
			}
		});
	}
	
	private void init() {
		initView();
	}
	
	private void initView() {
		//whole background
		ImageView blackbg = new ImageView(context);
		blackbg.setBackgroundColor(Color.BLACK);
		addView(blackbg,
				pWidth/2f, pHeight/2f,
				240, 320,
				Gravity.CENTER);
		
		// The bitmap is decoded only to read its size, so the title can be scaled to width 212
		// with its aspect kept: a 300x150 image gives a height of 212/300*150 = 106.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resTitle);
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		//"CM" logo
		ImageView title = new ImageView(context);
		title.setBackgroundResource(resTitle);
		addView(title,
				pWidth/2f, pHeight/2f - 72,
				212, 212f/w*h,
				Gravity.CENTER);
		
		// Left edge of a centred row holding the 56 px logo and starRating 28 px stars. For pWidth
		// 320 and 3 stars it is (320-56-84)/2 = 90, so the logo is centred at 118.
		int x = (int) ((pWidth - 56 - this.starRating*28)/2f);
		
		ImageView cmLogo = new ImageView(context);
		cmLogo.setBackgroundResource(R.drawable.logo52);
		addView(cmLogo,
				x + 28, pHeight/2f + 48,
				56, 56,
				Gravity.CENTER);
		
		// Adding 70 (56 + 14) moves x from the row's left edge to the centre of the first star.
		// With x = 90 that is 160, and each later star is 28 further along.
		x += 70;
		for (int i=0; i<starRating; i++) {
			ImageView star = new ImageView(context);
			star.setBackgroundResource(R.drawable.market_logo);
			addView(star,
					x, pHeight/2f + 48,
					28, 28,
					Gravity.CENTER);
			x += 28;
		}
		
		// The sound prompt is added after 1000 ms, on top of the views already shown.
		title.postDelayed(new Runnable() {
			@Override
			public void run() {
				soundAsk2();
			}
		}, 1000);
	}
	
	private void soundAsk() {
		//touchscreen
		ImageView iv = new ImageView(context);
		iv.setBackgroundResource(R.drawable.logo_the9);
		iv.setClickable(true);
		iv.setOnTouchListener(new OnTouchListener() {
			private float touchDX;
			private float touchDY;
			private float screenCentreX =
					((Activity)context).getWindowManager().getDefaultDisplay().getHeight() / 2f;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();
				float y = event.getY();
				Log.i("UIF", "=====onTouch ("+x+", "+y+")");
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchDX = x;
					touchDY = y;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					Log.i("UIF", "=====onTouch: ACTION_UP");
					// A touch that goes down and up in the left half turns sound on, and one that
					// stays in the right half turns it off. A touch that crosses the middle sends
					// no callback and leaves soundActive false, but showCMLogo still runs.
					if (touchDX < screenCentreX && x < screenCentreX) {
						Log.i("UIF", "sound: ===ON");
						if (cmaCallback != null)
							cmaCallback.onSoundActive(context, true);
						soundActive = true;
					} else if (touchDX > screenCentreX && x > screenCentreX) {
						Log.i("UIF", "sound: ===OFF");
						if (cmaCallback != null)
							cmaCallback.onSoundActive(context, false);
					}
					showCMLogo();
				}
				return false; //let more event processed
			}
		});
		addView(iv,
				pWidth/2f, pHeight - 45,
				240, 90,
				Gravity.CENTER);
	}
	
	private void soundAsk2() {
		//ask "sound?" on bottom
		TextView tv = new TextView(context);
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setText(R.string.sound_ask);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER);
		addView(tv,
				pWidth/2f, pHeight - 64,
				320, 48,
				Gravity.CENTER);
		//yes: sound on
		Button yes = new Button(context);
		yes.setText(R.string.sound_on);
		addView(yes,
				0, pHeight,
				96, 48,
				Gravity.LEFT|Gravity.BOTTOM);
		//no: sound off
		Button no = new Button(context);
		no.setText(R.string.sound_off);
		addView(no,
				pWidth, pHeight,
				96, 48,
				Gravity.RIGHT|Gravity.BOTTOM);
		// One listener serves both buttons and tells them apart by identity. Either choice leads
		// to showCMLogo, which removes both buttons with the rest of the views.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == yes) {
					if (cmaCallback != null)
						cmaCallback.onSoundActive(context, true);
					soundActive = true;
					showCMLogo(); //"CMTD" big logo
				} else if (v == no) {
					if (cmaCallback != null)
						cmaCallback.onSoundActive(context, false);
					showCMLogo(); //"CMTD" big logo
				}
			}
		};
		yes.setOnClickListener(ocl);
		no.setOnClickListener(ocl);
	}
	
	private void showCMLogo() {
		// The sound is loaded here so it is ready when showLB plays it 2000 ms later.
		if (soundActive) {
			//load the splash sound
			MediaPlayer.getInstance(context).initSoundPool(new int[]{R.raw.level_start},1);
		}

		//replace the sound question with the logo screen
		removeAllViews();
	
		// The container is added before fg, so fg is drawn over it. Because container is a field,
		// it is re-added after removeAllViews has detached it.
		addView(container,
				pWidth/2f, pHeight/2f,
				240, 320,
				Gravity.CENTER);
	
		//foreground over the container
		ImageView fg = new ImageView(context);
		fg.setBackgroundResource(R.drawable.anim_fg);
		addView(fg,
				pWidth/2f, pHeight/2f,
				240, 320,
				Gravity.CENTER);
	
		// With this scale, the 50 px artwork becomes 50*scale ≈ 68.2 px.
		final float scale = 1.3636364f;
		container.setBackgroundResource(R.drawable.bg_cma);
		
		//add lev logo
		ImageView cmlogo = new ImageView(context);
		cmlogo.setBackgroundResource(R.drawable.logo52);
		container.addView(cmlogo,
				48, 160,
				50*scale, 50*scale,
				Gravity.CENTER);
		
		//add lev
		ImageView cmtxt1 = new ImageView(context);
		cmtxt1.setBackgroundResource(R.drawable.icon_lev);
		// The "lev" image is placed so that its right edge sits at x = 120 (120 - 33.4 = 86.6).
		container.addView(cmtxt1,
				120-49*scale/2, 142,
				49*scale, 29*scale);
		
		//add -last
		ImageView cmtxt2 = new ImageView(context);
		cmtxt2.setBackgroundResource(R.drawable.last);
		container.addView(cmtxt2,
				120+48*scale/2, 142,
				48*scale, 29*scale);
		
		//showLB after several seconds
		postDelayed(new Runnable() {
			public void run() {
				showLB();
			}
		}, 2000);
		}

	private void showLB() {
		if (soundActive) {
			MediaPlayer.getInstance(context).playSound(R.raw.level_start, 0.5f, 0);
		}

		//move CM icons to same line
		container.removeAllViews();
		final float scale = 1.3636364f;
		// This local itemWidth (≈ 68.2) hides the field of the same name.
		final float itemWidth = 50 * scale;
		
		//load animation
		initAnim();	
		//container
		final ImageView lb1 = new ImageView(context);
		final ImageView lb2 = new ImageView(context);
		final ImageView lb3 = new ImageView(context);
		
		// These drawables are created by initAnim just above; without that call they are null.
		lb1.setBackgroundDrawable(adLeft);
		lb2.setBackgroundDrawable(adMid);
		lb3.setBackgroundDrawable(adRight);
				
		container.addView(lb1,
				48, 160,
				itemWidth, itemWidth,
				Gravity.CENTER);
		container.addView(lb2,
				120, 160,
				itemWidth, itemWidth,
				Gravity.CENTER);
		container.addView(lb3,
				192, 160,
				itemWidth, itemWidth,
				Gravity.CENTER);
	
		//each frame animation
		final AnimationDrawable lba1 = (AnimationDrawable) lb1.getBackground();
		final AnimationDrawable lba2 = (AnimationDrawable) lb2.getBackground();
		final AnimationDrawable lba3 = (AnimationDrawable) lb3.getBackground();
		
		lba1.start();
		lba2.start();
		lba3.start();
	
		//view animation on each icon
		Animation a1 = AnimationUtils.loadAnimation(context, R.anim.cmanimation);
		Animation a2 = AnimationUtils.loadAnimation(context, R.anim.cmanimation);
		Animation a3 = AnimationUtils.loadAnimation(context, R.anim.cmanimation);

		lb1.startAnimation(a1);
		lb2.startAnimation(a2);
		lb3.startAnimation(a3);

		//stop animation
		postDelayed(new Runnable() {
			public void run() {
				lba1.stop();
				lba2.stop();
				lba3.stop();
					
				lb1.clearAnimation();
				lb2.clearAnimation();
				lb3.clearAnimation();
	
				lb1.setBackgroundResource(leftId);
				lb2.setBackgroundResource(R.drawable.logo52);
				lb3.setBackgroundResource(rightId);
		}
		}, 3000);
		// At 4000 ms the splash ends. allEnd keeps this runnable and the tap handler from both
		// firing the callback.
		postDelayed(new Runnable() {
			public void run() {
				animationEnd = true;
				if (!allEnd) {
					allEnd = true;
					MediaPlayer.release(context);
					if (cmaCallback != null)
						cmaCallback.onAnimationEnd(context);
				}
			}
		}, 4000);
	}

	//define frames for frame animation
	private int[] framesL;
	private int[] framesM;
	private int[] framesR;
	
	//define animation
	private AnimationDrawable adLeft;
	private AnimationDrawable adMid;
	private AnimationDrawable adRight;	
	
	/**
	 * Frames are added from index 1 to length-1, giving 19 frames of 200 ms each. The loop is
	 * bounded by framesL.length, so framesM and framesR must be at least as long.
	 */
	private void initAnim() {
		framesL = new int[]{
				R.drawable.logo52,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				leftId};
		framesM = new int[]{
				R.drawable.icon_lev,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				R.drawable.logo52};
		framesR = new int[]{
				R.drawable.last,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				leftId,
				R.drawable.logo52,
				rightId,
				rightId};
		
		//create ADs
		adLeft = new AnimationDrawable();
		adMid = new AnimationDrawable();
		adRight = new AnimationDrawable();
		for (int i=1; i<framesL.length; i++) {
			adLeft.addFrame(res.getDrawable(framesL[i]), 200);
			adMid.addFrame(res.getDrawable(framesM[i]), 200);
			adRight.addFrame(res.getDrawable(framesR[i]), 200);
	}
		// Because they are one-shot, the animations stop on their last frame instead of looping.
		adLeft.setOneShot(true);
		adMid.setOneShot(true);
		adRight.setOneShot(true);
	}
}
