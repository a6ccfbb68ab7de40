package com.talvatra.puzzle;

/**
 * This class holds a part of a laser ray
 * 
 */
public class LaserRay extends GameObject {
	// Direction: 0 or 1, each with its own animation
	private int direction;

	public LaserRay(MSpriteData mSpriteData, int layer, int laserRayDirection, boolean enabled) {
		super(10, layer, mSpriteData, enabled);
		setDirection(laserRayDirection);
	}

	@Override
	public void paint(Graphics g) {
		// Disabled ray segments are skipped, unlike the base paint.
		if (isEnabled()) {
			player.drawFrame(g);
		}
	}

	/**
	 * Values other than 0 and 1 are stored but leave the current animation unchanged.
	 */
	public void setDirection(int laserRayDirection) {
		direction = laserRayDirection;
		if (direction == 0) {
			player.setAnimation(1);
		} else if (direction == 1) {
			player.setAnimation(2);
		}
	}
}
