package com.talvatra.puzzle;

/** SKELETON: replaced by the gameplay work. */
public class Block extends GameObject {
	public Block(int gameObjectType, int layer, MSpriteData blockSprite, MSpriteData glowSprite) { super(gameObjectType, layer, blockSprite, gameObjectType == 18); }
	public static void initMoveSteps(int upDownStepXFP, int upDownStepYFP, int leftRightStepXFP, int leftRightStepYFP, int numSteps) {}
	public void init(int x, int y, int layer) {}
	public void spawn() {}
	public boolean isSpawning() { return false; }
	public void moveUp() {}
	public void moveDown() {}
	public void moveLeft() {}
	public void moveRight() {}
	public boolean isMoving() { return false; }
	public boolean isStanding() { return true; }
	public boolean isLayingHorizontal() { return false; }
	public boolean isLayingVertical() { return false; }
	public int getSecondPartPositionX() { return getPositionX(); }
	public int getSecondPartPositionY() { return getPositionY(); }
	public boolean isOnTile(Tile t) { return false; }
	public void notifyFall(boolean firstPartSupported, boolean secondPartSupported) {}
	public boolean isFalling() { return false; }
	public void levelFinished() {}
	public boolean isReadyToFinishLevel() { return false; }
	public void startTeleporting() {}
	public void endTeleporting() {}
	public boolean isReadyToBeTeleported() { return false; }
	public boolean isStartingOrEndingTeleporting() { return false; }
	public boolean isTeleporting() { return false; }
	public boolean isMasterBlock() { return getType() == 18; }
	public boolean isMirrorBlock() { return getType() == 19; }
	public boolean isGhostBlock() { return getType() == 20; }
}
