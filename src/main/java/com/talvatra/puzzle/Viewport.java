package com.talvatra.puzzle;

/** SKELETON: replaced by the gameplay work. */
public class Viewport {
	private static Viewport instance = new Viewport();
	public static Viewport getInstance() { return instance; }
	public void init(int x, int y, int w, int h) {}
	public void setTarget(GameObject g) {}
	public void setTargetImmediate(GameObject g) {}
	public void update(int deltaMs) {}
	public boolean isTargetReached() { return true; }
	public void setDefaultVelocityXFP() {}
	public void setDefaultVelocityYFP() {}
	public void setDefaultVelocity() {}
	public void setVelocityXFP(int v) {}
	public void setVelocityYFP(int v) {}
	public int getDistanceXFP() { return 0; }
	public int getDistanceYFP() { return 0; }
	public int getX() { return 0; }
	public int getY() { return 0; }
	public int getWidth() { return 0; }
	public int getHeight() { return 0; }
}
