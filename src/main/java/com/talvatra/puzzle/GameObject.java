/*
 * Base class for every game item. It holds a type code, a layer and a draw layer, a draw priority
 * with a modifier, a grid position, sprite draw coordinates and an enabled flag. Drawing goes
 * through the MSpriteAnimationPlayer that the constructor builds with this object as its sprite.
 * The type code sorts objects into laser, laser ray, block or tile, and isOverlapping uses that to
 * decide when a Block's second part also has to be compared. The update, switch and animation
 * hooks do nothing here, so subclasses override the ones they need, and restoreDefaultState puts
 * back the enabled value given to the constructor.
 */
package com.talvatra.puzzle;

/**
 * The common class for all items in the game
 * 
 */
public class GameObject implements MSprite {
	private int type;
	private int uid;

	private int drawPriority;
	private int drawPriorityModifier;

	private int positionX;
	private int positionY;

	private int drawX;
	private int drawY;

	private int layer;
	private int drawLayer;

	/**
	 * Whether the object should be drawn/processed
	 */
	private boolean enabled;
	/**
	 * Holds the constructor's enabled value, so restoreDefaultState can undo any later setEnabled
	 * call.
	 */
	private boolean enabledDefault;

	/**
	 * Built once in the constructor from the sprite data and this object; paint draws through it,
	 * and subclasses switch its animations.
	 */
	protected MPlayer player;

	// Sprite canvas offset
	public int positionOffsetX;
	public int positionOffsetY;

	public GameObject(int gameObjectType, int layer, MSpriteData spriteData, boolean enabled) {
		this.type = gameObjectType;
		this.layer = layer;
		this.enabled = enabled;
		enabledDefault = enabled;

		player = new MSpriteAnimationPlayer(spriteData, this);

		positionOffsetX = 0;
		positionOffsetY = 0;

		// Stays -1 until setUid assigns an id.
		uid = -1;
	}

	/**
	 * Whether the object should be drawn/processed
	 * 
	 * @return true if enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param timeDelta
	 *            time delta in milliseconds
	 */
	public void update(int timeDelta) {

	}

	public void paint(Graphics g) {
		player.drawFrame(g);
	}

	public void setPosition(int positionX, int positionY) {
		setPositionX(positionX);
		setPositionY(positionY);
	}

	public void setPositionX(int positionX) {
		this.positionX = positionX;
	}

	public int getPositionX() {
		return positionX;
	}

	public void setPositionY(int positionY) {
		this.positionY = positionY;
	}

	public int getPositionY() {
		return positionY;
	}

	public int getType() {
		return type;
	}

	public boolean isLaser() {
		// 8 is the type code that Laser's constructor passes up.
		return type == 8;
	}

	public boolean isBlock() {
		return type == 20 || type == 18 || type == 19;
	}

	public boolean isLaserRay() {
		// 10 is the type code that LaserRay's constructor passes up.
		return type == 10;
	}

	public boolean isTile() {
		// Any code not matched by the three checks counts as a tile, so an unknown type code is
		// treated as a tile.
		return (!isBlock() && !isLaser() && !isLaserRay());
	}

	public void setDrawPriority(int drawPriority) {
		this.drawPriority = drawPriority;
	}

	public int getDrawPriority() {
		return drawPriority;
	}

	public void setDrawPriorityModifier(int drawPriorityModifier) {
		this.drawPriorityModifier = drawPriorityModifier;
	}

	public int getDrawPriorityModifier() {
		return drawPriorityModifier;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getUid() {
		return uid;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// MSprite implementation
	public void endOfAnimation() {

	}

	public int getSpriteDrawX() {
		return drawX;
	}

	public int getSpriteDrawY() {
		return drawY;
	}

	public void setSpriteDrawX(int drawX) {
		this.drawX = drawX;
	}

	public void setSpriteDrawY(int drawY) {
		this.drawY = drawY;
	}

	public byte getSpriteOrientation() {
		// Always 0, which equals MSprite.ORIENTATION_NONE, so sprites are drawn unflipped.
		return 0;
	}

	public void updateSpritePosition(int newX, int newY) {

	}

	/**
	 * Restore this object's parameters to default values
	 */
	public void restoreDefaultState() {
		enabled = enabledDefault;
	}

	public int getLayer() {
		return layer;
	}

	public int getDrawLayer() {
		return drawLayer;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public void setDrawLayer(int drawLayer) {
		this.drawLayer = drawLayer;
	}

	public void notifySwitchPressed() {

	}

	public boolean isProcessingSwitchNotify() {
		// Base objects never report pending switch work; Laser overrides this.
		return false;
	}

	public int getWidthInTiles() {
		return 1;
	}

	public int getHeightInTiles() {
		return 1;
	}

	/**
	 * Compares positions: the result is true when this x is not greater than the other x and this
	 * y is not smaller than the other y, e.g. this (2,5) against other (3,4). For blocks the same
	 * test is repeated with their second-part coordinates, giving up to four pairings. The casts
	 * assume that every object whose type passes isBlock is a Block instance; otherwise a
	 * ClassCastException is thrown.
	 */
	public boolean isOverlapping(GameObject other) {
		boolean isOverlapping = false;
		if (getPositionX() <= other.getPositionX() && getPositionY() >= other.getPositionY()) {
			isOverlapping = true;
		} else {
			if (other.isBlock()) {
				Block block = (Block) other;
				if (getPositionX() <= block.getSecondPartPositionX() && getPositionY() >= block.getSecondPartPositionY()) {
					isOverlapping = true;
				}
			}

			if (isBlock()) {
				Block block = (Block) this;
				if (block.getSecondPartPositionX() <= other.getPositionX() && block.getSecondPartPositionY() >= other.getPositionY()) {
					isOverlapping = true;
				} else {
					if (other.isBlock()) {
						Block otherBlock = (Block) other;
						if (block.getSecondPartPositionX() <= otherBlock.getSecondPartPositionX() && block.getSecondPartPositionY() >= otherBlock.getSecondPartPositionY()) {
							isOverlapping = true;
						}
					}
				}
			}
		}
		return isOverlapping;
	}
}
