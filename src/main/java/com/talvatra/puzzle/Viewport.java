package com.talvatra.puzzle;

/**
 * The camera over a level: the top-left offset that GameLogic subtracts from every object's
 * draw position. It glides toward its target object, so that the target's tile sits in the middle
 * of the canvas, and stops exactly there. Positions are fixed point pixels, velocities fixed point
 * pixels per second.
 */
public class Viewport {
	private static Viewport instance;

	private int xFP, yFP;
	private int width, height;
	private int velocityXFP, velocityYFP;
	private GameObject target;

	public static Viewport getInstance() {
		if (instance == null) {
			instance = new Viewport();
		}
		return instance;
	}

	public void init(int x, int y, int width, int height) {
		xFP = Utils.toFixedPoint(x);
		yFP = Utils.toFixedPoint(y);
		this.width = width;
		this.height = height;
		target = null;
		setDefaultVelocity();
	}

	/**
	 * null stops the camera where it is.
	 */
	public void setTarget(GameObject target) {
		this.target = target;
	}

	public void setTargetImmediate(GameObject target) {
		this.target = target;
		if (target != null) {
			xFP = getTargetXFP();
			yFP = getTargetYFP();
		}
	}

	/**
	 * Moves toward the target's current position by velocity * deltaMs, never past it.
	 */
	public void update(int deltaMs) {
		if (target != null) {
			xFP = approach(xFP, getTargetXFP(), (int) ((long) velocityXFP * deltaMs / 1000));
			yFP = approach(yFP, getTargetYFP(), (int) ((long) velocityYFP * deltaMs / 1000));
		}
	}

	private static int approach(int valueFP, int targetFP, int stepFP) {
		if (valueFP < targetFP) {
			return Math.min(valueFP + stepFP, targetFP);
		}
		return Math.max(valueFP - stepFP, targetFP);
	}

	public boolean isTargetReached() {
		return target == null || (xFP == getTargetXFP() && yFP == getTargetYFP());
	}

	private int getTargetXFP() {
		int tileCentreX = GameCanvas.getInstance().getGameLogic().getAbsoluteDrawOffsetX(target.getPositionX(), target.getPositionY(), target.getLayer())
				+ Parameters.SETTINGS_TILE_WIDTH[ResourceManager.currentResolution] / 2;
		return Utils.toFixedPoint(tileCentreX - width / 2);
	}

	private int getTargetYFP() {
		int tileCentreY = GameCanvas.getInstance().getGameLogic().getAbsoluteDrawOffsetY(target.getPositionX(), target.getPositionY(), target.getLayer());
		return Utils.toFixedPoint(tileCentreY - height / 2);
	}

	public void setDefaultVelocityXFP() {
		velocityXFP = Config.VIEWPORT_DEFAULT_VELOCITY_X;
	}

	public void setDefaultVelocityYFP() {
		velocityYFP = Config.VIEWPORT_DEFAULT_VELOCITY_Y;
	}

	public void setDefaultVelocity() {
		setDefaultVelocityXFP();
		setDefaultVelocityYFP();
	}

	public void setVelocityXFP(int velocityXFP) {
		this.velocityXFP = velocityXFP;
	}

	public void setVelocityYFP(int velocityYFP) {
		this.velocityYFP = velocityYFP;
	}

	/**
	 * Signed distance still to go, 0 without a target.
	 */
	public int getDistanceXFP() {
		return target == null ? 0 : getTargetXFP() - xFP;
	}

	public int getDistanceYFP() {
		return target == null ? 0 : getTargetYFP() - yFP;
	}

	public int getX() {
		return Utils.toInteger(xFP);
	}

	public int getY() {
		return Utils.toInteger(yFP);
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
