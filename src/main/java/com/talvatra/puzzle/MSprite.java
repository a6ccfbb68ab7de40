/*
 * Callback contract for a sprite owner: draw position, orientation as one of the four constants,
 * an end-of-animation hook and a position update.
 */
package com.talvatra.puzzle;

public interface MSprite {

    public static final int ORIENTATION_NONE= 0;
    public static final int ORIENTATION_FLIP_H= 1;
    public static final int ORIENTATION_FLIP_V= 2;
    public static final int ORIENTATION_FLIP_BOTH_H_V= 3;

    public void endOfAnimation();
    public int getSpriteDrawX();
    public int getSpriteDrawY();
    public byte getSpriteOrientation();
    public void updateSpritePosition(int newX, int newY);
}
