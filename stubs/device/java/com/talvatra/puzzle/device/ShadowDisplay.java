package com.talvatra.puzzle.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device stand-in, display part (test scope, not the game's code). Under Robolectric a
 * SurfaceView's holder has no surface: lockCanvas() gives null and the surface callbacks never
 * come. This shadow gives each SurfaceView a holder whose surface is a bitmap pair (the one drawn,
 * the one last posted); {@link Device} creates, sizes and destroys it as a phone's window does.
 */
@Implements(SurfaceView.class)
public class ShadowDisplay extends ShadowSurfaceView {

	private final Screen screen = new Screen();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return screen;
	}

	/** A surface on a bitmap: frames are drawn on the back bitmap and swapped in when posted. */
	public static class Screen implements SurfaceHolder {
		private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
		private final Rect frame = new Rect();
		private Bitmap back, posted;

		public void addCallback(Callback callback) { callbacks.add(callback); }
		public void removeCallback(Callback callback) { callbacks.remove(callback); }
		public boolean isCreating() { return false; }
		public void setType(int type) {}
		public void setFixedSize(int width, int height) {}
		public void setSizeFromLayout() {}
		public void setFormat(int format) {}
		public void setKeepScreenOn(boolean screenOn) {}
		public Rect getSurfaceFrame() { return frame; }
		public Surface getSurface() { return null; }

		public Canvas lockCanvas() {
			return lockCanvas(null);
		}

		public synchronized Canvas lockCanvas(Rect dirty) {
			return back == null ? null : new Canvas(back);
		}

		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			Bitmap shown = posted;
			posted = back;
			back = shown;
		}

		/** The window is shown: the surface appears with the given size. */
		void create(int width, int height) {
			synchronized (this) {
				back = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				posted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				frame.set(0, 0, width, height);
			}
			for (Callback callback : callbacks) {
				callback.surfaceCreated(this);
			}
			for (Callback callback : callbacks) {
				callback.surfaceChanged(this, PixelFormat.RGBA_8888, width, height);
			}
		}

		/** The window is hidden: the surface goes; the last posted frame is kept. */
		void destroy() {
			if (back == null) {
				return;
			}
			for (Callback callback : callbacks) {
				callback.surfaceDestroyed(this);
			}
			synchronized (this) {
				back = null;
			}
		}

		/** A copy of the last posted frame, or null before the first. */
		synchronized Bitmap lastFrame() {
			return posted == null ? null : posted.copy(Bitmap.Config.ARGB_8888, false);
		}
	}
}
