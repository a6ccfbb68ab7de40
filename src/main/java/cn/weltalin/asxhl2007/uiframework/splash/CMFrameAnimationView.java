/*
 * Shows a full-screen splash sequence in a fixed-size PerfectLayout. It shows a title, a logo and
 * a row of stars, and after one second asks whether sound should be on. Either answer reports the
 * choice through CMACallback.onSoundActive and moves on to a logo card. Two seconds later that
 * card is replaced by a spinning-column animation drawn on a SurfaceView thread. The steps are
 * chained through postDelayed on this view, and the fields soundActive, animationEnd and allEnd
 * carry state between them so that onAnimationEnd fires at most once, either from the timer or
 * from a tap after the timer.
 */
package cn.weltalin.asxhl2007.uiframework.splash;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.weltalin.asxhl2007.uiframework.R;
import cn.weltalin.asxhl2007.uiframework.layout.PerfectLayout;
import cn.weltalin.asxhl2007.uiframework.media.MediaPlayer;

import java.util.Random;

/**
 * The layout size is 480 by 320 when the display is wider than it is tall, and 320 by 480
 * otherwise, so child coordinates below are in that design space rather than in pixels.
 */
public class CMFrameAnimationView extends PerfectLayout{
	private int[] framesL;
	private int[] framesM;
	private int[] framesR;
	private AnimationDrawable adLeft, adMid, adRight;
	private int itemWidth = 80, itemHeight = 80;
	private Context context;
	private Resources res;
	private CMACallback cmaCallback;
	private int leftId;
	private int rightId;
	private int resTitle;
	private PerfectLayout container;
	/**
	 * Set to true only when the user picks "on". Later steps read it to decide whether to load and
	 * play the level_start sound.
	 */
	private boolean soundActive;
	/**
	 * Becomes true when the end timer of the final animation step runs. Until then, taps on this
	 * view are ignored.
	 */
	private boolean animationEnd;
	/**
	 * Guards the end sequence (MediaPlayer.release and onAnimationEnd) so that it runs once,
	 * whichever of the end timer or a tap reaches it first.
	 */
	private boolean allEnd;
	private int starRating;

	public CMFrameAnimationView(Context context, int res_title, int res_left, int res_right, int star, CMACallback callback) {
		super(context, ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 480 : 320, ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 320 : 480, 20);
		this.context = context;
		res = context.getResources();
		cmaCallback = callback;
		resTitle = res_title;
		leftId = res_left;
		rightId = res_right;
		starRating = star;
		
		setBackgroundColor(Color.GRAY);
		
		// Holds the content of the later steps. It is created up front so that showCMLogo can add
		// it after clearing this view's children, and the animation steps can clear and refill it.
		container = new PerfectLayout(context, ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 480 : 320, ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 320 : 480, 18);
			
		init();
		
		// A tap on the whole view ends the splash early, but only after the animation timer has
		// set animationEnd. Before that, taps do nothing.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(animationEnd && !allEnd){
					allEnd = true;
					MediaPlayer.release(CMFrameAnimationView.this.context);
					if(cmaCallback != null){
						cmaCallback.onAnimationEnd(CMFrameAnimationView.this.context);
					}
				}
			}
		});
	}

	private void init() {
		initView();
	}

	private void initView() {
		//开始的画面
		ImageView blackbg = new ImageView(context);
		blackbg.setBackgroundColor(Color.BLACK);
		// Black 240 by 320 panel centered in the layout, behind the title and logo row.
		addView(blackbg, pWidth / 2F , pHeight / 2F, 240, 320, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resTitle);
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		ImageView title = new ImageView(context);
		title.setBackgroundResource(resTitle);
		// Height keeps the bitmap's aspect ratio at a fixed width of 212. For example, a 424 by
		// 200 bitmap gives 212 / 424 * 200 = 100.
		addView(title, pWidth / 2F, pHeight / 2F - 72, 212, 212 / w * h, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		int starSize = 28;
		int logoSize = 56;
		// Left edge of a row made of one 56-wide logo followed by starRating 28-wide stars,
		// centered horizontally. With pWidth 480 and three stars, sx = (480 - 56 - 84) / 2 = 170.
		int sx = (int) ((pWidth - logoSize - starSize * starRating) / 2F);
		
		ImageView cmLogo = new ImageView(context);
		cmLogo.setBackgroundResource(R.drawable.logo52);
		// Views are centered on their x, so sx + 28 puts the logo's left edge at sx. In the
		// example it is centered at 198 and spans 170 to 226.
		addView(cmLogo, sx + 28, pHeight / 2F  + 48, logoSize, logoSize, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		
		// sx + 70 is the center of the first star (logo width 56 plus half a star, 14). In the
		// example the stars are centered at 240, 268 and 296, and the row ends at 310.
		sx += 70;
		for(int i = 0 ; i < starRating ; i ++){
			ImageView star = new ImageView(context);
			star.setBackgroundResource(R.drawable.market_logo);
			addView(star, sx, pHeight / 2F  + 48, starSize, starSize, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			
			sx += starSize;
		}
		
		// The sound question appears one second after the title screen. It is added on top of the
		// existing views, without removing them.
		title.postDelayed(new Runnable() {
			@Override
			public void run() {
				soundAsk2();
			}
		}, 1000);
	}
	
	/**
	 * Alternative sound prompt: a single image that is split into an "on" half and an "off" half
	 * by where the touch starts and ends.
	 */
	private void soundAsk(){
		ImageView iv = new ImageView(context);
		iv.setBackgroundResource(R.drawable.logo_the9);
		iv.setClickable(true);
		
		iv.setOnTouchListener(new OnTouchListener() {
			private float screenCentreX;
			private float touchDX, touchDY;
			{
				// Half the display height is used as the horizontal middle, which matches the
				// screen's center x only in landscape.
				screenCentreX = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() / 2F;//横屏
			}
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float x = event.getX();
				float y = event.getY();
				Log.i("UIF", "=====onTouch (" + x + ", " + y + ")");
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					touchDX = x;
					touchDY = y;
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					Log.i("UIF", "=====onTouch: ACTION_UP");
					// Both the down point and the up point must lie on the same side of the
					// middle. A swipe that crosses it changes nothing, but the code still moves on
					// to showCMLogo.
					if(touchDX < screenCentreX && x < screenCentreX){
						//ON
						Log.i("UIF", "sound: ===ON");
						if(cmaCallback != null){
							cmaCallback.onSoundActive(context, true);
						}
						soundActive = true;
					}else if(touchDX > screenCentreX && x > screenCentreX){
						//OFF
						Log.i("UIF", "sound: ===OFF");
						if(cmaCallback != null){
							cmaCallback.onSoundActive(context, false);
						}
					}
					showCMLogo();
				}
				// Returning false leaves the event to the view's own handling, which
				// setClickable(true) enabled.
				return false;
			}
		});
		addView(iv, pWidth / 2F, pHeight - 45, 240, 90, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
	}
	
	private void soundAsk2(){
		TextView tv = new TextView(context);
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setText(R.string.sound_ask);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(20);
		tv.setGravity(Gravity.CENTER);
		addView(tv, pWidth / 2F, pHeight - 64, 320, 48,  Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		
		final Button yes = new Button(context);
		yes.setText(R.string.sound_on);
		// Anchored at the bottom-left corner through its gravity, while the "off" button is
		// anchored at the bottom-right corner.
		addView(yes, 0, pHeight, 96, 48, Gravity.LEFT | Gravity.BOTTOM);
		
		final Button no = new Button(context);
		no.setText(R.string.sound_off);
		addView(no, pWidth, pHeight, 96, 48, Gravity.RIGHT | Gravity.BOTTOM);
		
		// One listener serves both buttons and tells them apart by identity. The soundActive flag
		// stays false for "off".
		OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v == yes){
					//ON
					if(cmaCallback != null){
						cmaCallback.onSoundActive(context, true);
					}
					soundActive = true;
					showCMLogo();
				}else if(v == no){
					//OFF
					if(cmaCallback != null){
						cmaCallback.onSoundActive(context, false);
					}
					showCMLogo();
				}
			}
		};
		yes.setOnClickListener(ocl);
		no.setOnClickListener(ocl);
	}
	
	private void showCMLogo(){
		if(soundActive){
			// The sound is only loaded into the pool here. It is played when the animation step
			// starts, which comes two seconds later.
			MediaPlayer.getInstance(context).initSoundPool(new int[]{R.raw.level_start}, 1);
		}
		// Clears the title screen, buttons included, before showing the container with the logo
		// card.
		removeAllViews();
		addView(container, pWidth / 2F, pHeight / 2F, 240, 320, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		// Scale factor of about 1.36 applied to the base sizes below. For example, the 50-unit
		// logo becomes about 68.2 units.
		float ratio = 60F / 44F;
		container.setBackgroundResource(R.drawable.bg_cma);
		ImageView cmlogo = new ImageView(context);
		cmlogo.setBackgroundResource(R.drawable.logo52);
		container.addView(cmlogo, 48, 160, 50 * ratio, 50 * ratio, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		ImageView cmtxt1 = new ImageView(context);
		cmtxt1.setBackgroundResource(R.drawable.icon_lev);
		// Two images of the same height are placed around x = 120, the middle of the 240-wide
		// container: one ends at 120, and the other starts 120 + 48 * ratio / 2 to the right,
		// given their widths.
		container.addView(cmtxt1, 120 - 49 * ratio / 2, 142, 49 * ratio, 29 * ratio);
		ImageView cmtxt2 = new ImageView(context);
		cmtxt2.setBackgroundResource(R.drawable.last);
		container.addView(cmtxt2, 120 + 48 * ratio / 2, 142, 48 * ratio, 29 * ratio);
		
		// After two seconds the card is replaced by the surface-drawn column animation.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				showLB3();
			}
		}, 2000);
	}
	
	/**
	 * Variant of the final step that uses three one-shot AnimationDrawables placed at x = 48, 120
	 * and 192 in the container.
	 */
	private void showLB(){
		if(soundActive){
			MediaPlayer.getInstance(context).playSound(R.raw.level_start, 0.5F, 0);
		}
		container.removeAllViews();
		float ratio = 60F / 44F;
		float item = 50F * ratio;
		initAnim();
		ImageView lb1 = new ImageView(context);
		ImageView lb2 = new ImageView(context);
		ImageView lb3 = new ImageView(context);
		lb1.setBackgroundDrawable(adLeft);
		lb2.setBackgroundDrawable(adMid);
		lb3.setBackgroundDrawable(adRight);
		container.addView(lb1, 48, 160, item, item, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		container.addView(lb2, 120, 160, item, item, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		container.addView(lb3, 192, 160, item, item, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		
		// The drawables are started only after the views are attached to the container.
		AnimationDrawable lba1 = (AnimationDrawable) lb1.getBackground();
		AnimationDrawable lba2 = (AnimationDrawable) lb2.getBackground();
		AnimationDrawable lba3 = (AnimationDrawable) lb3.getBackground();
		lba1.start();
		lba2.start();
		lba3.start();
		
		// Four seconds later it marks the animation as finished and, unless a tap already did so,
		// releases the media player and reports the end.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				animationEnd = true;
				if(!allEnd){
					allEnd = true;
					MediaPlayer.release(context);
					if(cmaCallback != null){
						cmaCallback.onAnimationEnd(context);
					}
				}
			}
		}, 4000);
		
	}
	
	/**
	 * Builds the three frame sequences from the logo and the two caller-supplied drawables. The
	 * left, middle and right arrays have the same length, so one index can walk all three.
	 */
	private void initAnim() {
		framesL = new int[] {
			R.drawable.logo52, leftId, R.drawable.logo52, rightId, 
			leftId, R.drawable.logo52, rightId, leftId, 
			R.drawable.logo52, rightId, R.drawable.logo52, rightId, 
			leftId, R.drawable.logo52, rightId, leftId, 
			R.drawable.logo52, rightId, leftId, rightId, 
			leftId, R.drawable.logo52, rightId, leftId, 
			R.drawable.logo52, rightId, leftId, R.drawable.logo52, 
			leftId
			};
		framesM = new int[] {
			R.drawable.icon_lev, R.drawable.logo52, rightId, leftId, 
			R.drawable.logo52, rightId, leftId, R.drawable.logo52, 
			rightId, leftId, rightId, leftId, 
			R.drawable.logo52, rightId, leftId, R.drawable.logo52, 
			rightId, leftId, R.drawable.logo52, leftId, 
			R.drawable.logo52, rightId, leftId, R.drawable.logo52, 
			rightId, leftId, R.drawable.logo52, rightId, 
			R.drawable.logo52
			};
		framesR = new int[] {
			R.drawable.last, rightId, leftId, R.drawable.logo52, 
			rightId, leftId, R.drawable.logo52, rightId, 
			leftId, R.drawable.logo52, leftId, R.drawable.logo52, 
			rightId, leftId, R.drawable.logo52, rightId, 
			leftId, R.drawable.logo52, rightId, R.drawable.logo52, 
			rightId, leftId, R.drawable.logo52, rightId, 
			leftId, R.drawable.logo52, rightId, leftId, 
			rightId
			};
		adLeft = new AnimationDrawable();
		adMid = new AnimationDrawable();
		adRight = new AnimationDrawable();
		// Starts at index 1, so the first entry of each array is not added as a frame. Each frame
		// gets its own random duration of 50 to 99 ms.
		for(int i = 1 ; i < framesL.length ; i ++){
			adLeft.addFrame(res.getDrawable(framesL[i]), (int)(Math.random() * 50) + 50);
			adMid.addFrame(res.getDrawable(framesM[i]), (int)(Math.random() * 50) + 50);
			adRight.addFrame(res.getDrawable(framesR[i]), (int)(Math.random() * 50) + 50);
		}

		adLeft.setOneShot(true);
		adMid.setOneShot(true);
		adRight.setOneShot(true);
	}

	/**
	 * Variant of the final step that stacks the frame images into vertical strips and moves the
	 * strips with the cmanimation resource.
	 */
	private void showLB2(){
		if(soundActive){
			MediaPlayer.getInstance(context).playSound(R.raw.level_start, 0.5F, 0);
		}
		container.removeAllViews();
		float ratio = 60F / 44F;
		float item = 50F * ratio;
		PerfectLayout layout, layout2, layout3;
		layout = new PerfectLayout(context, ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 480 : 320, ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 320 : 480, 18);
		layout2 = new PerfectLayout(context, ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 480 : 320, ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 320 : 480, 18);
		layout3 = new PerfectLayout(context, ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 480 : 320, ((Activity)context).getWindowManager().getDefaultDisplay().getWidth() > ((Activity)context).getWindowManager().getDefaultDisplay().getHeight() ? 320 : 480, 18);
		LinearLayout ll1 = new LinearLayout(context);
		ll1.setOrientation(LinearLayout.VERTICAL);
		LinearLayout ll2 = new LinearLayout(context);
		ll2.setOrientation(LinearLayout.VERTICAL);
		LinearLayout ll3 = new LinearLayout(context);
		ll3.setOrientation(LinearLayout.VERTICAL);
		
		framesL = new int[] {
			R.drawable.logo52, leftId, R.drawable.logo52, rightId, 
			leftId, R.drawable.logo52, rightId, leftId, 
			R.drawable.logo52, rightId, R.drawable.logo52, rightId, 
			leftId, R.drawable.logo52, rightId, leftId, 
			R.drawable.logo52, rightId, leftId, rightId, 
			leftId, R.drawable.logo52, rightId, leftId, 
			R.drawable.logo52, rightId, leftId, R.drawable.logo52, 
			leftId
			};
		framesM = new int[] {
			R.drawable.icon_lev, R.drawable.logo52, rightId, leftId, 
			R.drawable.logo52, rightId, leftId, R.drawable.logo52, 
			rightId, leftId, rightId, leftId, 
			R.drawable.logo52, rightId, leftId, R.drawable.logo52, 
			rightId, leftId, R.drawable.logo52, leftId, 
			R.drawable.logo52, rightId, leftId, R.drawable.logo52, 
			rightId, leftId, R.drawable.logo52, rightId, 
			R.drawable.logo52
			};
		framesR = new int[] {
			R.drawable.last, rightId, leftId, R.drawable.logo52, 
			rightId, leftId, R.drawable.logo52, rightId, 
			leftId, R.drawable.logo52, leftId, R.drawable.logo52, 
			rightId, leftId, R.drawable.logo52, rightId, 
			leftId, R.drawable.logo52, rightId, R.drawable.logo52, 
			rightId, leftId, R.drawable.logo52, rightId, 
			leftId, R.drawable.logo52, rightId, leftId, 
			rightId
			};
		// Each frame becomes a 50 by 50 image wrapped in its own AbsoluteLayout, so the strip is
		// one cell per array entry.
		for(int i = 0 ; i < framesL.length ; i ++){
			ImageView iv1 = new ImageView(context);
			iv1.setBackgroundResource(framesL[i]);
			AbsoluteLayout al1 = new AbsoluteLayout(context);
			iv1.setLayoutParams(new AbsoluteLayout.LayoutParams(50, 50, 0, 0));
			al1.addView(iv1);
			ll1.addView(al1);
			
			ImageView iv2 = new ImageView(context);
			iv2.setBackgroundResource(framesL[i]);
			AbsoluteLayout al2 = new AbsoluteLayout(context);
			iv2.setLayoutParams(new AbsoluteLayout.LayoutParams(50, 50, 0, 0));
			al2.addView(iv2);
			ll2.addView(al2);
			
			ImageView iv3 = new ImageView(context);
			iv3.setBackgroundResource(framesL[i]);
			AbsoluteLayout al3 = new AbsoluteLayout(context);
			iv3.setLayoutParams(new AbsoluteLayout.LayoutParams(50, 50, 0, 0));
			al3.addView(iv3);
			ll3.addView(al3);
		}
		
		LinearLayout lll = new LinearLayout(context);
		lll.setOrientation(LinearLayout.VERTICAL);
		LinearLayout llm = new LinearLayout(context);
		llm.setOrientation(LinearLayout.VERTICAL);
		LinearLayout llr = new LinearLayout(context);
		llr.setOrientation(LinearLayout.VERTICAL);
		
		lll.addView(ll1);
		llm.addView(ll2);
		llr.addView(ll3);
		
		Animation a1 = AnimationUtils.loadAnimation(context, R.anim.cmanimation);
		Animation a2 = AnimationUtils.loadAnimation(context, R.anim.cmanimation);
		Animation a3 = AnimationUtils.loadAnimation(context, R.anim.cmanimation);
		
		// Each strip sits in a 50 by 100 slot. Each column uses its own Animation instance, loaded
		// separately from the same resource.
		container.addView(lll, 80, 160, 50, 100, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		container.addView(llm, 160, 160, 50, 100, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		container.addView(llr, 240, 160, 50, 100, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		
		ll1.startAnimation(a1);
		ll2.startAnimation(a2);
		ll3.startAnimation(a3);
		
		// Same end handling as the other variants, after 4500 ms.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				animationEnd = true;
				if(!allEnd){
					allEnd = true;
					MediaPlayer.release(context);
					if(cmaCallback != null){
						cmaCallback.onAnimationEnd(context);
					}
				}
			}
		}, 4500);
	}
	
	/**
	 * Slot-machine-style columns, drawn on a background thread into a 240 by 320 offscreen bitmap,
	 * which is then scaled onto the surface.
	 */
	class LBView extends SurfaceView implements android.view.SurfaceHolder.Callback, Runnable{

		private SurfaceHolder holder;
		private volatile boolean run = true;
		private Thread thread;
		private Bitmap[] icons;
		private int iconWidth = 50;
		private int iconOffset = 64;
		private int space = 16;
		private int xm, xl, xr, yl, ym, yr;
		private int[] l, m, r;
		private Bitmap tmp;
		private Canvas tmpCanvas;
		private Bitmap bg;
		private Rect bgSrcRect;
		private Rect bgDstRect;
		/**
		 * Seeded from the clock. It picks the random icons at construction and the per-frame
		 * scroll steps.
		 */
		private Random rnd = new Random(System.currentTimeMillis());
		private Rect clipRect;
		private Context context;
		private Rect lockRect;
		
		public LBView(Context context) {
			super(context);
			setBackgroundColor(Color.TRANSPARENT);
			holder = getHolder();
			holder.addCallback(this);
			bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_cma);
			bgSrcRect = new Rect(0, 0, bg.getWidth(), bg.getHeight());
			bgDstRect = new Rect(0, 0, 240, 320);
			// Only this band, y 80 to 232 of the offscreen bitmap, shows the moving icons.
			clipRect = new Rect(0, 80, 240, 232);
			icons = new Bitmap[3];
			icons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo52);
			icons[1] = BitmapFactory.decodeResource(context.getResources(), leftId);
			icons[2] = BitmapFactory.decodeResource(context.getResources(), rightId);
			tmp = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
			tmpCanvas = new Canvas(tmp);
			
			// Column x positions for 50-wide icons with a gap of 16: xm = 95, xl = 29 and xr =
			// 161. The three columns are centered in the 240 width.
			xm = (240 - iconWidth) / 2;
			xl = xm - iconWidth - space;
			xr = xm + iconWidth + space;
			yl = yr = ym = 320;

			// Each column holds 32 icon indices, 0 to 2 into icons. Entries 0 to 30 are random.
			l = new int[32];
			m = new int[32];
			r = new int[32];
			for(int i = 0 ;i < 31 ;i ++){
				l[i] = rnd.nextInt(3);
				m[i] = rnd.nextInt(3);
				r[i] = rnd.nextInt(3);
			}
			// the last icon of each column is fixed
			l[31] = 0;
			m[31] = 1;
			r[31] = 2;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Reset here so the loop restarts if the surface is created again. surfaceDestroyed
			// stops it and waits for the current frame to end.
			run = true;
			thread = new Thread(this);
			thread.start();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			run = false;
			try {
				thread.join();
			} catch (InterruptedException e) {
				Log.i("CMFrameAnimationView", e.getMessage());
			}
		}

		@Override
		public void run() {
			// Each pass draws one frame. The loop ends when surfaceDestroyed clears run.
			while(run){
				long time = System.currentTimeMillis();
				
				Canvas canvas = holder.lockCanvas();
				
				Paint paint = new Paint();
				tmpCanvas.drawBitmap(bg, bgSrcRect, bgDstRect, paint);
				// The clip stays on tmpCanvas between frames, so from the second frame on the
				// background is redrawn only inside clipRect, and the area outside it keeps the
				// first frame's pixels.
				tmpCanvas.clipRect(clipRect);
				paintIcon(tmpCanvas, paint, l, xl, yl);
				// Each column moves down 8 to 15 units per frame, with a separate random step per
				// column, so the columns drift apart.
				yl += rnd.nextInt(8) + 8;
				paintIcon(tmpCanvas, paint, m, xm, ym);
				ym += rnd.nextInt(8) + 8;
				paintIcon(tmpCanvas, paint, r, xr, yr);
				yr += rnd.nextInt(8) + 8;
				// Scales the 240 by 320 offscreen bitmap to the full surface size.
				canvas.drawBitmap(tmp, new Rect(0, 0, 240, 320), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), paint);
				
				holder.unlockCanvasAndPost(canvas);
				
				long cost = System.currentTimeMillis() - time;
				// Targets about 50 ms per frame. For example, a frame that took 12 ms sleeps 38
				// ms, and a frame that took 50 ms or more still sleeps 5 ms.
				long sl = 50 - cost;
				if(sl <= 0){
					sl = 5;
				}
				try {
					Thread.sleep(sl);
				} catch (InterruptedException e) {
					Log.i("CMFrameAnimationView", e.getMessage());
				}
			}
		}
		
		/**
		 * Draws the column upward from startY. The destination rectangle moves up by iconOffset
		 * before each draw, so entry i covers startY - 64 * (i + 1) to startY - 64 * i, and the
		 * last entry ends up on top.
		 */
		private void paintIcon(Canvas canvas, Paint paint, int[] style, int startX, int startY){
			Rect src = new Rect();
			Rect dst = new Rect(startX, startY, startX + iconWidth, startY + iconOffset);
			for(int i = 0 ;i < style.length ;i ++){
				src.set(0, 0, icons[style[i]].getWidth(), icons[style[i]].getHeight());
				// With startY at 320, the first entry first fills y 256 to 320, and the fixed
				// entry 31 starts at y -1728 to -1664, above the view. It scrolls into view as
				// startY grows.
				dst.offset(0, -iconOffset);
				canvas.drawBitmap(icons[style[i]], src, dst, paint);
			}
		}
		
	}
	/**
	 * The step that showCMLogo schedules. It plays the loaded sound if it was enabled and fills
	 * the container with an LBView.
	 */
	private void showLB3(){
		if(soundActive){
			MediaPlayer.getInstance(context).playSound(R.raw.level_start, 0.5F, 0);
		}
		container.removeAllViews();
		container.setBackgroundResource(R.drawable.bg_cma);
		container.addView(new LBView(context), 0, 0, 240, 320);
		
		// Ends the splash 4500 ms after the columns start. If a tap already ended it, allEnd makes
		// this a no-op apart from setting animationEnd.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				animationEnd = true;
				if(!allEnd){
					allEnd = true;
					MediaPlayer.release(context);
					if(cmaCallback != null){
						cmaCallback.onAnimationEnd(context);
					}
				}
			}
		}, 4500);
	}
}
