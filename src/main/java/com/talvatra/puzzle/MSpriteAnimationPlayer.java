package com.talvatra.puzzle;

/**
 * Plays a sprite for an MSprite, such as a GameObject: it is drawn at the MSprite's draw
 * position, and the end of an animation is reported to it.
 */
public class MSpriteAnimationPlayer extends MPlayer {
	private final MSprite sprite;

	public MSpriteAnimationPlayer(MSpriteData data, MSprite sprite) {
		super(data);
		this.sprite = sprite;
	}

	public int getSpriteDrawX() {
		return sprite.getSpriteDrawX();
	}

	public int getSpriteDrawY() {
		return sprite.getSpriteDrawY();
	}

	public byte getSpriteOrientation() {
		return sprite.getSpriteOrientation();
	}

	public void updateSpritePositionBy(int xInc, int yInc) {
		sprite.updateSpritePosition(xInc, yInc);
	}

	public void notifyStartOfAnimation() {
	}

	public void notifyEndOfAnimation() {
		sprite.endOfAnimation();
	}
}
