package cn.weltalin.asxhl2007.uiframework.splash;

import android.content.Context;

/** Told by the CM splash; context is the splash's Activity (the callback finishes it). */
public interface CMACallback {
	/** Once, when the splash has ended (by its timer or a tap). */
	void onAnimationEnd(Context context);

	/** The answer to the sound question: true for yes. */
	void onSoundActive(Context context, boolean soundActive);
}
