package com.talvatra.puzzle;

import java.util.Vector;

public class MSpriteData {
	/**
	 * MSpriteLoader fills the tables with fixed strides: 2 shorts per animation, 4 slots per
	 * frame.
	 */
	public short[] animationTable;// Stores sequence number and frame index of
	// every animation in the sprite
	public short[] frameTable;// Stores information of every frame like flip
	// mode declare in the sprite
	short[] frameTableIndex;// stores the first and last clip index of
	// every frame pool
	public short[] framePoolTable;// stores the clips of every frame pool
	/**
	 * 4 shorts per clip. frameTableIndex holds first and last framePoolTable index, inclusive, per
	 * pool.
	 */
	public short[] imageClipPool;// stores the location of every clip in the
	// image
	public int[] ellipseClipPool;
	/**
	 * Ellipse and rounded rectangle use 5 ints per clip, line and rectangle use 3, and positioner
	 * uses 2 shorts.
	 */
	public int[] lineClipPool;
	public int[] rectangleClipPool;
	public int[] roundedRectangleClipPool;
	public short[] positionerRectangleClipPool;
	public short[] imageIndexTable;// stores number of clips used by previous images
	/**
	 * One int[]{resource id, -1, -1} per image.
	 */
	Vector imageVector= new Vector();
	boolean splitImageClips;

	protected MSpriteData(boolean splitImageClips) {
		this.splitImageClips= splitImageClips;
	}

}
