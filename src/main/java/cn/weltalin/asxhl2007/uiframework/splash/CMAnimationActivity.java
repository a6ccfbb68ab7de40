/*
 * Shows a full-screen, untitled splash animation with a logo, two side images and a star rating.
 * The static starters copy their arguments into the private static CMAInfo fields and then launch
 * the activity, so a starter must run before onCreate reads those fields. onCreate optionally
 * locks the orientation and sets a CMFrameAnimationView3, built from the cached values, as the
 * whole content. The back key is swallowed, and when the activity finishes the cached context and
 * callback are dropped.
 */
package cn.weltalin.asxhl2007.uiframework.splash;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class CMAnimationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置窗体无标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 设置窗体全屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // 强制竖屏 or 横屏
        if (CMAInfo.forceLP) {
            // forceLP is true only after the seven-argument starter runs; otherwise the
            // orientation is left to the device.
            if (CMAInfo.landscape) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        
        // 显示动画
        CMFrameAnimationView3 cfv = new CMFrameAnimationView3(this,
                CMAInfo.logo,
                CMAInfo.leftId,
                CMAInfo.rightId,
                CMAInfo.starRating,
                CMAInfo.cmaCallback);
        // The values come from whichever starter ran last; because they sit in static fields, a
        // recreated activity rebuilds the same view.
        setContentView(cfv);
        
    }
    
    /**
     * landscape is not written here, so an earlier value stays but is ignored because forceLP is
     * set false.
     */
    public static void startCMAnimationActivity(Context context, int logo, int leftId, int rightId, int starRating, CMACallback cmaCallback) {
        // 缓存一些数据给Activity
        CMAInfo.context = context;
        CMAInfo.logo = logo;
        CMAInfo.leftId = leftId;
        CMAInfo.rightId = rightId;
        CMAInfo.starRating = starRating;
        CMAInfo.cmaCallback = cmaCallback;
        CMAInfo.forceLP = false;

        // 显示动画
        Intent i = new Intent();
        i.setClass(context, CMAnimationActivity.class);
        context.startActivity(i);
    }
    
    public static void startCMAnimationActivity(Context context, int logo, int leftId, int rightId, int starRating, CMACallback cmaCallback, boolean landscape) {
        // 缓存一些数据给Activity
        CMAInfo.context = context;
        CMAInfo.logo = logo;
        CMAInfo.leftId = leftId;
        CMAInfo.rightId = rightId;
        CMAInfo.starRating = starRating;
        CMAInfo.cmaCallback = cmaCallback;
        CMAInfo.landscape = landscape;
        CMAInfo.forceLP = true;

        // 显示动画
        Intent i = new Intent();
        i.setClass(context, CMAnimationActivity.class);
        context.startActivity(i);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截后退键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes the back key, so the splash cannot be left that way; all
            // other keys get default handling.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not when the screen is only made anew (turned): onCreate reads CMAInfo again.
        if (isFinishing()) {
            CMAInfo.release();
        }
    }
    
    /**
     * The Intent carries no extras; these static fields are the only channel from the starters to
     * onCreate.
     */
    private static class CMAInfo {
        static Context context;
        static int logo;
        static int leftId;
        static int rightId;
        static int starRating;
        static CMACallback cmaCallback;
        static boolean landscape;
        static boolean forceLP;
        
        /**
         * Only the two object references are cleared; the ints and flags keep their last values
         * until the next start.
         */
        public static void release() {
            context = null;
            cmaCallback = null;
        }
    }

}
