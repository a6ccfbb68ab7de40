package com.talvatra.puzzle;

/**
 * Plays the animations of a sprite read by MSpriteLoader: frames with their delays, a loop
 * offset, and the clips of each frame (image parts, rectangles, ellipses, lines, rounded
 * rectangles; positioner rectangles serve as collision rectangles and are not drawn).
 *
 * Until the first setAnimation the player shows frame pool 0.
 */
public abstract class MPlayer {
	private static final byte CLIP_ELLIPSE = 0x01;
	private static final byte CLIP_FILLED_ELLIPSE = 0x03;
	private static final byte CLIP_LINE = 0x05;
	private static final byte CLIP_RECTANGLE = 0x07;
	private static final byte CLIP_FILLED_RECTANGLE = 0x09;
	private static final byte CLIP_ROUNDED_RECTANGLE = 0x0B;
	private static final byte CLIP_FILLED_ROUNDED_RECTANGLE = 0x0D;
	private static final byte CLIP_POSITIONER = 0x0F;

	private final MSpriteData data;
	private int animation;
	private int frame;
	private int frameCount;
	private int loopOffset;
	private int delayCount;
	private int pool;

	protected MPlayer(MSpriteData data) {
		this.data = data;
	}

	public abstract int getSpriteDrawX();

	public abstract int getSpriteDrawY();

	public abstract byte getSpriteOrientation();

	public abstract void updateSpritePositionBy(int xInc, int yInc);

	public abstract void notifyStartOfAnimation();

	public abstract void notifyEndOfAnimation();

	/**
	 * Starts the animation from its first frame, even when it is already playing.
	 */
	public void setAnimation(int animation) {
		this.animation = animation;
		frameCount = data == null ? 0 : data.animationTable[animation * 2 + 1] - data.animationTable[animation * 2] + 1;
		setFrame(0);
		notifyStartOfAnimation();
	}

	public int getAnimation() {
		return animation;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public void setFrame(int frame) {
		this.frame = frame;
		delayCount = 0;
		if (data != null && frameCount > 0) {
			pool = data.frameTable[(data.animationTable[animation * 2] + frame) * 4];
		}
	}

	/**
	 * -1 plays the animation once and keeps its last frame; n >= 0 loops back to frame n.
	 */
	public void setLoopOffset(int loopOffset) {
		this.loopOffset = loopOffset;
	}

	/**
	 * One tick: a frame is held for its delay in ticks, then the next frame is entered. At the
	 * end of an animation that does not loop, notifyEndOfAnimation is called on every tick.
	 */
	public void update() {
		if (data == null || frameCount == 0) {
			return;
		}
		int frameIndex = (data.animationTable[animation * 2] + frame) * 4;
		if (delayCount < data.frameTable[frameIndex + 1]) {
			delayCount++;
			return;
		}
		int next = frame + 1;
		if (next >= frameCount) {
			if (loopOffset < 0) {
				notifyEndOfAnimation();
				return;
			}
			next = loopOffset;
		}
		setFrame(next);
		frameIndex = (data.animationTable[animation * 2] + frame) * 4;
		byte orientation = getSpriteOrientation();
		int xInc = data.frameTable[frameIndex + 2];
		int yInc = data.frameTable[frameIndex + 3];
		updateSpritePositionBy((orientation & MSprite.ORIENTATION_FLIP_H) != 0 ? -xInc : xInc,
				(orientation & MSprite.ORIENTATION_FLIP_V) != 0 ? -yInc : yInc);
		delayCount++;
	}

	public int getNumberOfCollisionRect() {
		int count = 0;
		if (data != null) {
			for (int i = data.frameTableIndex[pool * 2]; i <= data.frameTableIndex[pool * 2 + 1]; i += 4) {
				if ((byte) data.framePoolTable[i + 3] == CLIP_POSITIONER) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * The index-th positioner rectangle of the current frame as {x, y, width, height} relative to
	 * the sprite position, or null when the frame has fewer.
	 */
	public int[] getCollisionRect(int index) {
		if (data == null) {
			return null;
		}
		short[] clips = data.framePoolTable;
		for (int i = data.frameTableIndex[pool * 2]; i <= data.frameTableIndex[pool * 2 + 1]; i += 4) {
			if ((byte) clips[i + 3] == CLIP_POSITIONER && index-- == 0) {
				int c = clips[i];
				int w = data.positionerRectangleClipPool[c * 2];
				int h = data.positionerRectangleClipPool[c * 2 + 1];
				int x = clips[i + 1];
				int y = clips[i + 2];
				byte orientation = getSpriteOrientation();
				return new int[] { (orientation & MSprite.ORIENTATION_FLIP_H) != 0 ? -x - w : x,
						(orientation & MSprite.ORIENTATION_FLIP_V) != 0 ? -y - h : y, w, h };
			}
		}
		return null;
	}

	/**
	 * Draws the clips of the current frame in order at the sprite's draw position.
	 */
	public void drawFrame(Graphics g) {
		if (data == null || data.frameTableIndex.length == 0) {
			return;
		}
		int ox = getSpriteDrawX();
		int oy = getSpriteDrawY();
		short[] clips = data.framePoolTable;
		for (int i = data.frameTableIndex[pool * 2]; i <= data.frameTableIndex[pool * 2 + 1]; i += 4) {
			int c = clips[i];
			int x = ox + clips[i + 1];
			int y = oy + clips[i + 2];
			byte flag = (byte) clips[i + 3];
			if ((flag & 1) == 0) {
				int[] ids = (int[]) data.imageVector.elementAt((flag & 0xF8) >> 3);
				Image img = ResourceManager.getInstance().getImage(ids[0]);
				short[] p = data.imageClipPool;
				g.drawRegion(img, p[c * 4], p[c * 4 + 1], p[c * 4 + 2], p[c * 4 + 3], (flag & 0x02) != 0, (flag & 0x04) != 0, x, y);
				continue;
			}
			switch (flag) {
				case CLIP_ELLIPSE:
				case CLIP_FILLED_ELLIPSE: {
					int[] e = data.ellipseClipPool;
					g.setColor(e[c * 5 + 4]);
					g.drawArc(x, y, e[c * 5], e[c * 5 + 1], e[c * 5 + 2], e[c * 5 + 3], flag == CLIP_FILLED_ELLIPSE);
					break;
				}
				case CLIP_LINE: {
					int[] l = data.lineClipPool;
					g.setColor(l[c * 3 + 2]);
					g.drawLine(x, y, ox + l[c * 3], oy + l[c * 3 + 1]);
					break;
				}
				case CLIP_RECTANGLE:
				case CLIP_FILLED_RECTANGLE: {
					int[] r = data.rectangleClipPool;
					g.setColor(r[c * 3 + 2]);
					if (flag == CLIP_FILLED_RECTANGLE) {
						g.fillRect(x, y, r[c * 3], r[c * 3 + 1]);
					} else {
						g.drawRect(x, y, r[c * 3], r[c * 3 + 1]);
					}
					break;
				}
				case CLIP_ROUNDED_RECTANGLE:
				case CLIP_FILLED_ROUNDED_RECTANGLE: {
					int[] r = data.roundedRectangleClipPool;
					g.setColor(r[c * 5 + 4]);
					g.drawRoundRect(x, y, r[c * 5], r[c * 5 + 1], r[c * 5 + 2], r[c * 5 + 3], flag == CLIP_FILLED_ROUNDED_RECTANGLE);
					break;
				}
				default:
					break;
			}
		}
	}
}
