package cn.weltalin.asxhl2007.uiframework.splash;

import android.content.Context;

/** Told by LogoActivity, which passes itself as the context. */
public interface LogoListener {
	/** After the last logo; the listener goes on and finishes the context. */
	void onLogoEnd(Context context);

	/** Logo index comes on screen. */
	void onShow(Context context, int index);

	/** The screen was left while logo index showed. */
	void onInterrupt(Context context, int index);
}
