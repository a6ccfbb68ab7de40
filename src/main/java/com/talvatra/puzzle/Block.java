package com.talvatra.puzzle;

/**
 * A 1x1x2 block: the master block the player rolls (type 18), the mirror block that copies the
 * active block's moves (19) and the ghost block the player may switch to (20). The position is the
 * part with the smaller coordinates; lying horizontal means along x, lying vertical along y.
 *
 * Sprite animations (38, 39, 40 and the ghost glow 41 alike): 0 standing, 1 lying horizontal, 2
 * lying vertical, 3 shrinking into the floor, 4 growing out of it, then 5 + orientation * 4 +
 * direction the roll frames (directions up, down, left, right). Every frame is drawn relative to
 * the point on the floor under the block's centre, which moves numSteps steps of initMoveSteps
 * per roll; the roll frames hold the block turned about its edge around that point.
 */
public class Block extends GameObject {
	private static final int STANDING = 0;
	private static final int HORIZONTAL = 1;
	private static final int VERTICAL = 2;

	private static final int UP = 0;
	private static final int DOWN = 1;
	private static final int LEFT = 2;
	private static final int RIGHT = 3;

	private static final int ANIM_SHRINK = 3;
	private static final int ANIM_GROW = 4;
	private static final int ANIM_ROLL = 5;

	private static final int STATE_HIDDEN = 0;
	private static final int STATE_IDLE = 1;
	private static final int STATE_SPAWNING = 2;
	private static final int STATE_MOVING = 3;
	private static final int STATE_FALLING = 4;
	private static final int STATE_TELEPORT_OUT = 5;
	private static final int STATE_TELEPORT_WAIT = 6;
	private static final int STATE_TELEPORT_IN = 7;
	private static final int STATE_FINISHING = 8;
	private static final int STATE_FINISHED = 9;

	/** Steps of a tip over the edge before the drop. */
	private static final int TIP_STEPS = 3;
	/** Steps of the drop; then the block is gone. */
	private static final int DROP_STEPS = 8;

	/** Fixed point screen step of one numSteps-th of a cell along y (A) and along x (B). */
	private static int stepAX, stepAY, stepBX, stepBY;
	private static int numSteps = 6;
	/** Whether the active block accepted the last move: the mirror only follows accepted moves. */
	private static boolean activeBlockMoved;

	private final MPlayer glowPlayer;

	private int state;
	private int orientation;
	private int step;

	private int direction;
	private int newX, newY, newOrientation;

	/** Tip direction of a fall, in cells. */
	private int tipX, tipY;

	public Block(int gameObjectType, int layer, MSpriteData blockSprite, MSpriteData glowSprite) {
		super(gameObjectType, layer, blockSprite, gameObjectType == 18);
		glowPlayer = glowSprite == null ? null : new MSpriteAnimationPlayer(glowSprite, this);
		setAnimation(STANDING, 0);
	}

	public static void initMoveSteps(int upDownStepXFP, int upDownStepYFP, int leftRightStepXFP, int leftRightStepYFP, int steps) {
		stepAX = upDownStepXFP;
		stepAY = upDownStepYFP;
		stepBX = leftRightStepXFP;
		stepBY = leftRightStepYFP;
		numSteps = steps;
	}

	/**
	 * Puts the block standing at the cell, hidden until spawn().
	 */
	public void init(int x, int y, int layer) {
		setPosition(x, y);
		setLayer(layer);
		orientation = STANDING;
		state = STATE_HIDDEN;
		setDrawPriorityModifier(0);
		setAnimation(STANDING, 0);
	}

	public void spawn() {
		state = STATE_SPAWNING;
		step = 0;
		setAnimation(ANIM_GROW, 0);
	}

	public boolean isSpawning() {
		return state == STATE_SPAWNING;
	}

	public void moveUp() {
		startMove(UP);
	}

	public void moveDown() {
		startMove(DOWN);
	}

	public void moveLeft() {
		startMove(LEFT);
	}

	public void moveRight() {
		startMove(RIGHT);
	}

	/**
	 * Rolls over an edge: a standing block lies down next to its cell, a lying block stands up
	 * beyond its far end or rolls sideways. Ignored while busy; the mirror moves only along with
	 * an accepted move of the active block and does not count as a move.
	 */
	private void startMove(int direction) {
		boolean accepted = isEnabled() && state == STATE_IDLE && (!isMirrorBlock() || activeBlockMoved);
		if (!isMirrorBlock()) {
			activeBlockMoved = accepted;
		}
		if (!accepted) {
			return;
		}
		int dx = direction == LEFT ? -1 : (direction == RIGHT ? 1 : 0);
		int dy = direction == UP ? -1 : (direction == DOWN ? 1 : 0);
		int length = dx != 0 ? (orientation == HORIZONTAL ? 2 : 1) : (orientation == VERTICAL ? 2 : 1);
		newX = getPositionX() + (dx > 0 ? length : dx);
		newY = getPositionY() + (dy > 0 ? length : dy);
		if (orientation == STANDING) {
			newOrientation = dx != 0 ? HORIZONTAL : VERTICAL;
			newX += dx < 0 ? -1 : 0;
			newY += dy < 0 ? -1 : 0;
		} else {
			newOrientation = (dx != 0) == (orientation == HORIZONTAL) ? STANDING : orientation;
		}
		this.direction = direction;
		state = STATE_MOVING;
		step = 0;
		if (!isMirrorBlock()) {
			GameCanvas.getInstance().getGameLogic().notifyBlockStartsMoving();
		}
	}

	public boolean isMoving() {
		return state == STATE_MOVING;
	}

	public boolean isStanding() {
		return orientation == STANDING;
	}

	public boolean isLayingHorizontal() {
		return orientation == HORIZONTAL;
	}

	public boolean isLayingVertical() {
		return orientation == VERTICAL;
	}

	public int getSecondPartPositionX() {
		return getPositionX() + (orientation == HORIZONTAL ? 1 : 0);
	}

	public int getSecondPartPositionY() {
		return getPositionY() + (orientation == VERTICAL ? 1 : 0);
	}

	public boolean isOnTile(Tile tile) {
		return tile.getLayer() == getLayer() && ((tile.getPositionX() == getPositionX() && tile.getPositionY() == getPositionY())
				|| (tile.getPositionX() == getSecondPartPositionX() && tile.getPositionY() == getSecondPartPositionY()));
	}

	/**
	 * Starts a fall; a lying block with one part still supported tips over to the other side
	 * first. Repeated calls during the fall are ignored.
	 */
	public void notifyFall(boolean firstPartSupported, boolean secondPartSupported) {
		if (state == STATE_FALLING || !isEnabled()) {
			return;
		}
		int side = firstPartSupported == secondPartSupported ? 0 : (firstPartSupported ? 1 : -1);
		tipX = orientation == HORIZONTAL ? side : 0;
		tipY = orientation == VERTICAL ? side : 0;
		// Drawn on the tile layer: after its own cell's tile, but before it when it tips toward x+1,
		// whose tile is drawn earlier.
		setDrawPriorityModifier(tipX > 0 ? -1 : 1);
		state = STATE_FALLING;
		step = side == 0 ? TIP_STEPS : 0;
		setAnimation(orientation, 0);
		if (isMasterBlock()) {
			GameCanvas.getInstance().getGameLogic().notifyMasterBlockIsFalling();
		}
	}

	public boolean isFalling() {
		return state == STATE_FALLING;
	}

	public void levelFinished() {
		state = STATE_FINISHING;
		step = 0;
		setAnimation(ANIM_SHRINK, 0);
	}

	public boolean isReadyToFinishLevel() {
		return state == STATE_FINISHED;
	}

	public void startTeleporting() {
		state = STATE_TELEPORT_OUT;
		step = 0;
		setAnimation(ANIM_SHRINK, 0);
	}

	/**
	 * GameLogic has already put the block on the destination tile.
	 */
	public void endTeleporting() {
		state = STATE_TELEPORT_IN;
		step = 0;
		setAnimation(ANIM_GROW, 0);
	}

	public boolean isReadyToBeTeleported() {
		return state == STATE_TELEPORT_WAIT;
	}

	public boolean isStartingOrEndingTeleporting() {
		return state == STATE_TELEPORT_OUT || state == STATE_TELEPORT_IN;
	}

	public boolean isTeleporting() {
		return state == STATE_TELEPORT_OUT || state == STATE_TELEPORT_WAIT;
	}

	public boolean isMasterBlock() {
		return getType() == 18;
	}

	public boolean isMirrorBlock() {
		return getType() == 19;
	}

	public boolean isGhostBlock() {
		return getType() == 20;
	}

	/**
	 * One animation step per update. The callbacks into GameLogic come last, as they may restore
	 * this block (a restart) or switch the game state.
	 */
	public void update(int timeDelta) {
		if (!isEnabled()) {
			return;
		}
		step++;
		GameLogic gameLogic = GameCanvas.getInstance().getGameLogic();
		switch (state) {
		case STATE_MOVING:
			if (step < numSteps) {
				setAnimation(ANIM_ROLL + orientation * 4 + direction, step - 1);
				break;
			}
			setPosition(newX, newY);
			orientation = newOrientation;
			state = STATE_IDLE;
			setAnimation(orientation, 0);
			gameLogic.notifyBlockMoved(this);
			break;
		case STATE_SPAWNING:
		case STATE_TELEPORT_IN:
			if (step < player.getFrameCount()) {
				setAnimation(ANIM_GROW, step);
				break;
			}
			setAnimation(STANDING, 0);
			if (state == STATE_SPAWNING) {
				state = STATE_IDLE;
				gameLogic.notifyBlockSpawned(this);
				if (isGhostBlock()) {
					gameLogic.notifyGhostBlockIsSpawned();
				}
			} else {
				state = STATE_IDLE;
				gameLogic.notifyBlockTeleported(this);
			}
			break;
		case STATE_TELEPORT_OUT:
		case STATE_FINISHING:
			if (step < player.getFrameCount()) {
				setAnimation(ANIM_SHRINK, step);
				break;
			}
			state = state == STATE_FINISHING ? STATE_FINISHED : STATE_TELEPORT_WAIT;
			break;
		case STATE_FALLING:
			if (step < TIP_STEPS + DROP_STEPS) {
				break;
			}
			state = STATE_HIDDEN;
			if (isMasterBlock()) {
				gameLogic.notifyMasterBlockFellDown();
			} else {
				setEnabled(false);
				if (isGhostBlock()) {
					gameLogic.notifyGhostBlockFellDown();
				}
			}
			break;
		}
	}

	private void setAnimation(int animation, int frame) {
		player.setAnimation(animation);
		player.setFrame(frame);
		if (glowPlayer != null) {
			glowPlayer.setAnimation(animation);
			glowPlayer.setFrame(frame);
		}
	}

	public void paint(Graphics g) {
		if (!isEnabled() || state == STATE_HIDDEN || state == STATE_TELEPORT_WAIT || state == STATE_FINISHED) {
			return;
		}
		if (glowPlayer != null && state != STATE_FALLING) {
			glowPlayer.drawFrame(g);
		}
		player.drawFrame(g);
	}

	public int getSpriteDrawX() {
		int[] centre = getCentreInHalfSteps();
		return super.getSpriteDrawX() + Utils.toInteger((centre[0] * stepBX + centre[1] * stepAX) / 2);
	}

	public int getSpriteDrawY() {
		int[] centre = getCentreInHalfSteps();
		int offsetFP = (centre[1] * stepAY - centre[0] * stepBY) / 2;
		if (state == STATE_FALLING && step > TIP_STEPS) {
			// The drop speeds up: (step - TIP_STEPS)^2 quarter cells
			int drop = step - TIP_STEPS;
			offsetFP += drop * drop * numSteps * stepAY / 4;
		}
		return super.getSpriteDrawY() + Utils.toInteger(offsetFP);
	}

	/**
	 * The point on the floor under the block's centre, relative to the corner of its cell, in
	 * half steps along x and y: while rolling it moves evenly from the old centre to the new one,
	 * while tipping half a cell toward the unsupported side.
	 */
	private int[] getCentreInHalfSteps() {
		int cx = numSteps * (orientation == HORIZONTAL ? 2 : 1);
		int cy = numSteps * (orientation == VERTICAL ? 2 : 1);
		if (state == STATE_MOVING && step > 0) {
			int toX = numSteps * (2 * (newX - getPositionX()) + (newOrientation == HORIZONTAL ? 2 : 1));
			int toY = numSteps * (2 * (newY - getPositionY()) + (newOrientation == VERTICAL ? 2 : 1));
			cx += (toX - cx) * step / numSteps;
			cy += (toY - cy) * step / numSteps;
		} else if (state == STATE_FALLING) {
			int tip = Math.min(step, TIP_STEPS);
			cx += tipX * numSteps * tip / TIP_STEPS;
			cy += tipY * numSteps * tip / TIP_STEPS;
		}
		return new int[] { cx, cy };
	}

	/**
	 * Leaves the master enabled and standing, hidden until it spawns again, and the mirror and
	 * ghost disabled.
	 */
	public void restoreDefaultState() {
		super.restoreDefaultState();
		orientation = STANDING;
		state = STATE_HIDDEN;
		setDrawPriorityModifier(0);
		setAnimation(STANDING, 0);
	}
}
