package cn.weltalin.asxhl2007.uiframework.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children in a base size of pWidth x pHeight and scales them, keeping the aspect
 * ratio, to its real size. anchor (0x02 right, 0x04 h-centre, 0x08 bottom, 0x10 v-centre; 20 is
 * the centre) places the scaled base area where the layout has room to spare. A PerfectLayout
 * inside another takes its parent's scale, its children being given in the same units.
 */
public class PerfectLayout extends ViewGroup {
	protected int pWidth;
	protected int pHeight;
	private int anchor;
	private float scale = 1;

	public PerfectLayout(Context context, int pWidth, int pHeight, int anchor) {
		super(context);
		this.pWidth = pWidth;
		this.pHeight = pHeight;
		this.anchor = anchor;
	}

	/** (x, y) is the child's top-left corner, all in base units. */
	public void addView(View v, float x, float y, float w, float h) {
		addView(v, x, y, w, h, Gravity.LEFT | Gravity.TOP);
	}

	/** gravity tells which point of the child lands on (x, y), e.g. CENTER its centre. */
	public void addView(View v, float x, float y, float w, float h, int gravity) {
		int hg = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		int vg = gravity & Gravity.VERTICAL_GRAVITY_MASK;
		x -= hg == Gravity.CENTER_HORIZONTAL ? w / 2 : hg == Gravity.RIGHT ? w : 0;
		y -= vg == Gravity.CENTER_VERTICAL ? h / 2 : vg == Gravity.BOTTOM ? h : 0;
		addView(v, new Place(x, y, w, h));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = getDefaultSize(0, widthMeasureSpec);
		int h = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(w, h);
		scale = getParent() instanceof PerfectLayout ? ((PerfectLayout) getParent()).scale
				: Math.min(w / (float) pWidth, h / (float) pHeight);
		for (int i = 0; i < getChildCount(); i++) {
			Place p = (Place) getChildAt(i).getLayoutParams();
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(Math.round(p.w * scale), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.round(p.h * scale), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		float spareX = Math.max(0, r - l - pWidth * scale);
		float spareY = Math.max(0, b - t - pHeight * scale);
		float ox = (anchor & 0x04) != 0 ? spareX / 2 : (anchor & 0x02) != 0 ? spareX : 0;
		float oy = (anchor & 0x10) != 0 ? spareY / 2 : (anchor & 0x08) != 0 ? spareY : 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			Place p = (Place) c.getLayoutParams();
			int x = Math.round(ox + p.x * scale);
			int y = Math.round(oy + p.y * scale);
			c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
		}
	}

	private static class Place extends ViewGroup.LayoutParams {
		final float x, y, w, h;

		Place(float x, float y, float w, float h) {
			super(Math.round(w), Math.round(h));
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}
}
