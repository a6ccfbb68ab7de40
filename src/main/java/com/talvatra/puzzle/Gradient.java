/*
 * Wraps an Android GradientDrawable that blends two colours. It starts sized to the whole
 * GameCanvas, and paint clips to the full canvas before drawing onto the Graphics' Canvas.
 */
package com.talvatra.puzzle;

import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;

public class Gradient {
	private GradientDrawable gradient;

	public void setBounds(int x,int y,int w,int h) {
		// Width and height become the right and bottom edges: x=10, w=50 spans 10 to 60.
		gradient.setBounds(x, y, x+w, y+h);		
	}

	public Gradient(GradientDrawable.Orientation orientation, int startColor, int endColor) {

		gradient = new GradientDrawable(orientation, new int[] { startColor, endColor });
		gradient.setBounds(0, 0, GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());
	}

	public void paint(Graphics g) {
		g.setClip(0, 0, GameCanvas.getInstance().getWidth(), GameCanvas.getInstance().getHeight());

		Canvas c = g.getCanvas();

		gradient.draw(c);
	}
}
