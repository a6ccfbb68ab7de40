/*
 * Laser emitter that owns an array of its ray segments and toggles on switch presses.
 * notifySwitchPressed only sets a pending flag. The next update applies it: it sets enabled,
 * switches between animations 21 and 0, disables the rays when turning off, and then tells the
 * game logic that switch processing has finished and that the laser changed state.
 */
package com.talvatra.puzzle;

/**
 * Laser emitter object
 * 
 */
public class Laser extends GameObject {
	/**
	 * Fixed capacity: adding a 101st ray to addLaserRay throws ArrayIndexOutOfBoundsException.
	 */
	private static final int MAX_LASER_RAYS = 100;
	// Array of laser rays belonging to this laser
	public LaserRay[] laserRays = new LaserRay[MAX_LASER_RAYS];
	// Number of laser rays in this laser
	public int numLaserRays;

	// Direction of this laser; 4 means the emitter is not animated
	private int laserDirection;

	private boolean processingSwitchOnNotify;
	private boolean processingSwitchOffNotify;

	private boolean canUpdate;

	public Laser(MSpriteData mSpriteData, int layer, int direction, boolean enabled) {
		super(8, layer, mSpriteData, enabled);
		laserDirection = direction;
		// A direction-4 emitter starts on animation 21 even when it is disabled.
		if (direction == 4 || isEnabled()) {
			player.setAnimation(21);
		} else {
			player.setAnimation(0);
		}
	}

	public void addLaserRay(LaserRay rayToAdd) {
		laserRays[numLaserRays++] = rayToAdd;
	}

	public int getLaserDirection() {
		return laserDirection;
	}

	@Override
	public void update(int timeDelta) {
		// Advance the animation only on every other update
		if (laserDirection != 4) {

			// Toggles each call, so player.update runs on the 2nd, 4th, 6th update and so on.
			if (canUpdate) {
				player.update();
				canUpdate = false;
			} else {
				canUpdate = true;
			}

		}

		if (processingSwitchOnNotify) {
			setEnabled(true);
			if (player.getAnimation() != 21) {
				player.setAnimation(21);
			}
			GameCanvas.getInstance().getGameLogic().notifyFinishedProcessingSwitchNotify();
			GameCanvas.getInstance().getGameLogic().notifyLaserEnabled(this);
			processingSwitchOnNotify = false;
		}

		if (processingSwitchOffNotify) {
			setEnabled(false);
			// Only switching off touches the rays; switching on leaves them as they are here.
			for (int i = 0; i < numLaserRays; i++) {
				laserRays[i].setEnabled(false);
			}
			if (player.getAnimation() != 0 && laserDirection != 4) {
				player.setAnimation(0);
			}
			GameCanvas.getInstance().getGameLogic().notifyFinishedProcessingSwitchNotify();
			GameCanvas.getInstance().getGameLogic().notifyLaserDisabled(this);
			processingSwitchOffNotify = false;
		}
	}

	@Override
	public void paint(Graphics g) {
		player.drawFrame(g);
	}

	@Override
	public void notifySwitchPressed() {
		if (isEnabled()) {
			processingSwitchOffNotify = true;
		} else {
			processingSwitchOnNotify = true;
		}
	}

	@Override
	public boolean isProcessingSwitchNotify() {
		// Reports only a pending switch-on; a pending switch-off returns false.
		return processingSwitchOnNotify;
	}

	@Override
	public void restoreDefaultState() {
		super.restoreDefaultState();

		if (isEnabled()) {
			if (player.getAnimation() != 21) {
				player.setAnimation(21);
			}
		} else {
			// Direction-4 emitters keep their animation when they return to disabled.
			if (player.getAnimation() != 0 && laserDirection != 4) {
				player.setAnimation(0);
			}
		}
	}
}
