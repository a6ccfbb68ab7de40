package com.talvatra.puzzle;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * J2ME style drawing on the android Canvas that GameCanvas hands over each frame.
 *
 * Anchors use the game's own bits: 0x02 right, 0x04 horizontal centre, 0x08 bottom, 0x10
 * vertical centre; 0x20 (top) and 0x40 (left) shift nothing. A colour whose alpha byte is zero
 * is opaque. clipRect limits only the next drawing call, inside the clip of setClip.
 */
public class Graphics {
	private Canvas canvas;
	private final Paint paint = new Paint();
	/** Images are drawn opaque, whatever the alpha of the current colour. */
	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	/** Reused by drawRegion, which every sprite frame calls. */
	private final Rect source = new Rect(), destination = new Rect();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int clipX, clipY, clipWidth, clipHeight;
	/** Save count under the clip of setClip, -1 when none is on the canvas. */
	private int clipLevel = -1;
	private Rect pendingClip;

	public Graphics() {
		paint.setColor(0xFF000000);
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
		clipLevel = -1;
		pendingClip = null;
		if (canvas != null) {
			clipX = 0;
			clipY = 0;
			clipWidth = canvas.getWidth();
			clipHeight = canvas.getHeight();
		}
	}

	public Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Replaces the clip. When someone else saved the canvas after our clip, the new clip is only
	 * intersected, so their restore is not disturbed.
	 */
	public void setClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
		pendingClip = null;
		if (clipLevel >= 0 && canvas.getSaveCount() > clipLevel + 1) {
			canvas.clipRect(x, y, x + w, y + h);
			return;
		}
		if (clipLevel >= 0 && canvas.getSaveCount() == clipLevel + 1) {
			canvas.restoreToCount(clipLevel);
		}
		clipLevel = canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
	}

	public void clipRect(int x, int y, int w, int h) {
		pendingClip = new Rect(x, y, x + w, y + h);
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	public void setColor(int color) {
		paint.setColor(opaqueIfNoAlpha(color));
	}

	private static int opaqueIfNoAlpha(int color) {
		return (color >>> 24) == 0 ? color | 0xFF000000 : color;
	}

	private void beginDraw() {
		if (pendingClip != null) {
			canvas.save();
			canvas.clipRect(pendingClip);
		}
	}

	private void endDraw() {
		if (pendingClip != null) {
			canvas.restore();
			pendingClip = null;
		}
	}

	public void fillRect(int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		beginDraw();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
		endDraw();
	}

	/**
	 * Outline from (x, y) to (x + w, y + h), as in J2ME.
	 */
	public void drawRect(int x, int y, int w, int h) {
		beginDraw();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, paint);
		endDraw();
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		if (img == null) {
			return;
		}
		if ((anchor & 0x04) != 0) {
			x -= img.getWidth() / 2;
		} else if ((anchor & 0x02) != 0) {
			x -= img.getWidth();
		}
		if ((anchor & 0x10) != 0) {
			y -= img.getHeight() / 2;
		} else if ((anchor & 0x08) != 0) {
			y -= img.getHeight();
		}
		beginDraw();
		canvas.drawBitmap(img.getBitmap(), x, y, imagePaint);
		endDraw();
	}

	/**
	 * Draws the part (sx, sy, w, h) of the image with its top-left at (dx, dy), mirrored inside
	 * that rectangle when flipH or flipV is set.
	 */
	public void drawRegion(Image img, int sx, int sy, int w, int h, boolean flipH, boolean flipV, int dx, int dy) {
		if (img == null) {
			return;
		}
		beginDraw();
		source.set(sx, sy, sx + w, sy + h);
		destination.set(dx, dy, dx + w, dy + h);
		if (flipH || flipV) {
			canvas.save();
			canvas.scale(flipH ? -1 : 1, flipV ? -1 : 1, dx + w / 2f, dy + h / 2f);
		}
		canvas.drawBitmap(img.getBitmap(), source, destination, imagePaint);
		if (flipH || flipV) {
			canvas.restore();
		}
		endDraw();
	}

	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
		int[] pixels = new int[width * height];
		for (int r = 0; r < height; r++) {
			for (int c = 0; c < width; c++) {
				int p = rgbData[offset + r * scanlength + c];
				pixels[r * width + c] = processAlpha ? p : p | 0xFF000000;
			}
		}
		beginDraw();
		canvas.drawBitmap(pixels, 0, width, x, y, width, height, processAlpha, imagePaint);
		endDraw();
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		beginDraw();
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1, y1, x2, y2, paint);
		endDraw();
	}

	/**
	 * J2ME angles run counter-clockwise, android's clockwise.
	 */
	public void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill) {
		beginDraw();
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		canvas.drawArc(new RectF(x, y, x + w, y + h), -startAngle, -arcAngle, fill, paint);
		endDraw();
	}

	public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight, boolean fill) {
		beginDraw();
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		canvas.drawRoundRect(new RectF(x, y, x + w, y + h), arcWidth / 2f, arcHeight / 2f, paint);
		endDraw();
	}

	public void setFont(Typeface typeface, Paint.Style style, int color, float size, Paint.Align align) {
		textPaint.setTypeface(typeface);
		textPaint.setStyle(style);
		textPaint.setColor(opaqueIfNoAlpha(color));
		textPaint.setTextSize(size);
		textPaint.setTextAlign(align);
	}

	/**
	 * y is the baseline.
	 */
	public void drawSystemString(String s, int x, int y) {
		beginDraw();
		canvas.drawText(s, x, y, textPaint);
		endDraw();
	}
}
