/*
 * Shows a full-screen dialog that cannot be cancelled and steps through drawable resources, fading
 * to each new one every duration+1 seconds, then dismisses itself. onCreate sets the background,
 * shows the first image and schedules every switch and the dismiss on one Handler. setSplashImage
 * runs the fade-out, swap and fade-in. onDetachedFromWindow drops every pending runnable.
 */
package cn.weltalin.asxhl2007.uiframework.splash;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import cn.weltalin.asxhl2007.uiframework.R;

public class SplashDialog extends Dialog {
    private int[] splashRes;
    private int backgroundColor;
    private Context context;
    private int duration;
    
    private Handler handler;
    
    /**
     * A package-private shortcut that builds and shows the dialog in one call.
     */
    static void showSplashDialog(Context context, int[] splashRes, int duration, int backgroundColor) {
        
        new SplashDialog(context, splashRes, duration, backgroundColor).show();
    }
    
    public SplashDialog(Context context, int[] splashRes, int duration, int backgroundColor)
    {
        super(context,R.style.Theme_Dialog_Fullscreen);
	this.splashRes = splashRes;
	this.context = context;
	this.duration = duration;
	this.backgroundColor = backgroundColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        setContentView(getLayoutInflater().inflate(R.layout.of_webnav,null),params);        
        // The back key cannot close the dialog, so only the scheduled dismiss ends it.
        setCancelable(false);	
	
	//get layout view and set background color
	View view = findViewById(R.id.of_webnav_layout_root);
	view.setBackgroundColor(backgroundColor);
		
	// The first image is shown without a fade. splashRes needs at least one entry, or index 0
	// throws.
	setSplashImage(context.getResources().getDrawable(splashRes[0]), false);	
	
	//switch to the next splash image every (duration + 1) seconds
        handler = new Handler();
        
	for (int i = 1; i < this.splashRes.length; ++i) {
	    final int index = i;
	    // Each switch is scheduled from the start, not from the previous one. With duration 2,
	    // image 1 appears at 3000 ms and image 2 at 6000 ms.
	    handler.postDelayed(new Runnable(){
                    @Override
                    public void run() {
				setSplashImage(context.getResources().getDrawable(splashRes[index]), true);
                    }
            	}, (duration + 1) * i * 1000);
	}
	
	handler.postDelayed(new Runnable() {
		public void run()
		{
		    SplashDialog.this.dismiss();
		}
	    // The dismiss gives the last image a full slot too: 3 images with duration 2 close the
	    // dialog at 9000 ms.
	    ;}, (duration+1) * this.splashRes.length * 1000);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dismissed, or closed with its screen: the timers must not outlive the window.
        handler.removeCallbacksAndMessages(null);
    }
    
    /**
     * With anim set, the image fades out over 500 ms, is swapped, then fades in over 500 ms.
     * Without it, the image is swapped at once.
     */
    protected void setSplashImage(final Drawable drawable, boolean anim) {
	AlphaAnimation a1, a2;
	
	if (anim) {
	    a1 = new AlphaAnimation(1.0f, 0.0f);
            a2 = new AlphaAnimation(0.0f, 1.0f);
	    a1.setDuration(500);
	    a2.setDuration(500);

	    a1.setAnimationListener(new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
		    // The drawable is replaced only after the fade-out ends, so the old image never
		    // changes while it is visible.
		    ImageView imageview = (ImageView)findViewById(R.id.of_webnav_layout_img);
		    imageview.setImageDrawable(drawable);
		    
		    findViewById(R.id.of_webnav_layout_img).startAnimation(a2);
		}
	    });
	    
	    findViewById(R.id.of_webnav_layout_img).startAnimation(a1);
	} else {
	    ImageView imageview = (ImageView)findViewById(R.id.of_webnav_layout_img);
	    imageview.setImageDrawable(drawable);
	}
}
}
