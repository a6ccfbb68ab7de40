/*
 * Animation player with no GameObject behind it. It keeps its own draw position and orientation,
 * and it tracks playback through the start and end notifications.
 */
package com.talvatra.puzzle;

public class MSimpleAnimationPlayer extends MPlayer {
    private boolean isPlaying;
    private byte spriteOrientation;
    private int spriteX, spriteY;

    public MSimpleAnimationPlayer(MSpriteData mSpriteData, int x, int y) {
        super(mSpriteData);
        this.spriteX= x;
        this.spriteY= y;
    }

    public void setSpriteX(int val) { spriteX= val; }
    public void setSpriteY(int val) { spriteY= val; }

    public void notifyStartOfAnimation() {
        isPlaying= true;
    }

    public void notifyEndOfAnimation() {
        isPlaying= false;
    }

    public boolean isPlaying() {
        return isPlaying;
    }

    public void setSpriteOrientation(byte orientation) { spriteOrientation= orientation; }
    public byte getSpriteOrientation() { return spriteOrientation; }

    public int getSpriteDrawX() { return spriteX; }
    public int getSpriteDrawY() { return spriteY; }
    /**
     * Moves relative to the current position, unlike the absolute setters above.
     */
    public void updateSpritePositionBy(int xinc, int yinc) {
        spriteX+= xinc;
        spriteY+= yinc;
    }
}
