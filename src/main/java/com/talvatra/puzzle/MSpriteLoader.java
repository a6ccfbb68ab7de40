/*
 * Parses a binary .m sprite resource into MSpriteData in a fixed order: header, animations,
 * frames, frame pools, image clip rectangles, then ellipse, line, rectangle, rounded-rectangle and
 * positioner clip pools. Each section is a count followed by fixed-size records, packed into flat
 * arrays with a constant stride per record. Image pixels are never loaded; each image only gets an
 * entry holding the given resource id. The result's fields are filled only after the whole stream
 * has been read, and any read error propagates after the finally block closes the stream.
 */
package com.talvatra.puzzle;

import java.io.DataInputStream;

/**
 * This class is used to load sprite files with the .m extension. A sprite
 * file stores the information needed to draw a sprite to the canvas.
 * 
 */

public class MSpriteLoader {
  /**
   * Loads the sprite file pointed to by spriteName
   * 
   * @param spriteName
   * @param imageResId 
   * @return MSpriteData
   * @throws Exception
   *           This exception is thrown when the sprite file is not valid
   */

  public static MSpriteData loadMSprite(String spriteName, int imageResId) throws Exception {
    MSpriteData mSpriteData = new MSpriteData(false);
    // Class.getResourceAsStream resolves spriteName relative to this package unless it starts with
    // '/'.
    DataInputStream dstrm = new DataInputStream(mSpriteData.getClass().getResourceAsStream(spriteName));
    short[] animationTable;
    short[] frameTable;
    short[] framePoolTable;
    short[] frameTableIndex;
    short[] imageClipPool;
    short[] imageIndex;
    int[] ellipseClipPool;
    int[] lineClipPool;
    int[] rectangleClipPool;
    int[] roundedRectangleClipPool;
    short[] positionerRectangleClipPool;
    short noOfClips;
    short noOfClipsInThisImage;
    short noOfClipsRead;
    short index;
    short totalNoOfClip;
    try {
      // The leading short and UTF string are read and discarded.
      dstrm.readShort();
      dstrm.readUTF();
      // The count is a signed byte, so a value of 128 or more reads as negative and the array
      // allocation throws.
      int noOfAnimation = dstrm.readByte();
      // Two shorts per animation: animation i sits at [2i] and [2i+1].
      animationTable = new short[noOfAnimation * 2];
      for (int i = 0; i < noOfAnimation; i++) {
        animationTable[i * 2] = dstrm.readShort();
        animationTable[i * 2 + 1] = dstrm.readShort();
      }
      int totalNoOfFrame = dstrm.readShort();
      // Four slots per frame (short, byte, short, short); the byte is widened into a short slot.
      frameTable = new short[totalNoOfFrame * 4];
      for (int i = 0; i < totalNoOfFrame; i++) {
        frameTable[i * 4] = dstrm.readShort();
        frameTable[i * 4 + 1] = dstrm.readByte();
        frameTable[i * 4 + 2] = dstrm.readShort();
        frameTable[i * 4 + 3] = dstrm.readShort();
      }
      int framePoolLength = dstrm.readShort();
      // framePoolLength counts shorts at four per clip, so shifting right by 2 gives the clip
      // count: 40 gives 10 clips.
      totalNoOfClip = (short) (framePoolLength >> 2);
      framePoolTable = new short[framePoolLength];

      int noOfFrameInPool = dstrm.readShort();
      index = 0;
      // Stores the first and last framePoolTable index of each pool: a first pool of 2 clips gives
      // 0 and 7, and the next pool starts at 8.
      frameTableIndex = new short[noOfFrameInPool * 2];
      for (int i = 0; i < noOfFrameInPool; i++) {
        frameTableIndex[i * 2] = index;
        noOfClips = dstrm.readShort();
        for (int j = 0; j < noOfClips; j++) {
          framePoolTable[index++] = dstrm.readShort();
          framePoolTable[index++] = dstrm.readShort();
          framePoolTable[index++] = dstrm.readShort();
          // The fourth slot of each clip is a byte flag.
          framePoolTable[index++] = dstrm.readByte();
        }
        // A pool with zero clips stores last = first - 1, so its range is empty.
        frameTableIndex[i * 2 + 1] = (short) (index - 1);
      }
      int noOfImagesClips = dstrm.readShort();
      byte noOfImages = dstrm.readByte();
      imageClipPool = new short[noOfImagesClips * 4];
      index = 0;
      // imageIndex[n] counts the clips of all images before n: images of 3 and 5 clips give 0 and
      // 3.
      imageIndex = new short[noOfImages];
      noOfClipsRead = 0;
      for (int imageNumber = 0; imageNumber < noOfImages; imageNumber++) {
        imageIndex[imageNumber] = noOfClipsRead;
        noOfClipsInThisImage = dstrm.readShort();
        Image images[][] = new Image[noOfClipsInThisImage][];
        for (int clipIndex = 0; clipIndex < noOfClipsInThisImage; clipIndex++) {
          imageClipPool[index++] = dstrm.readShort();
          imageClipPool[index++] = dstrm.readShort();
          imageClipPool[index++] = dstrm.readShort();
          imageClipPool[index++] = dstrm.readShort();
        }
        noOfClipsRead += noOfClipsInThisImage;
        byte orientationUsedInStudio = 0;
        int totalNumberOfClips = totalNoOfClip;
        for (int i = 0; i < totalNumberOfClips; i++) {
          short flag = framePoolTable[i * 4 + 3];
          byte imageId = (byte) ((flag & 0x00000f8) >> 3);
          if ((flag & 0x0000001) == 0) {
            if (imageId == imageNumber) {
              byte orientationBits = (byte) (flag & 7);
              orientationUsedInStudio |= orientationBits;
            }
          }
        }
        // Every image gets the same imageResId; the two trailing entries start at -1.
        mSpriteData.imageVector.addElement(new int[] { imageResId, -1, -1 });
      }
      int noOfEllipseClip = dstrm.readShort();
      // Ellipse records are four shorts followed by an int, a stride of 5.
      ellipseClipPool = new int[noOfEllipseClip * 5];
      for (int i = 0; i < noOfEllipseClip; i++) {
        ellipseClipPool[i * 5] = dstrm.readShort();
        ellipseClipPool[i * 5 + 1] = dstrm.readShort();
        ellipseClipPool[i * 5 + 2] = dstrm.readShort();
        ellipseClipPool[i * 5 + 3] = dstrm.readShort();
        ellipseClipPool[i * 5 + 4] = dstrm.readInt();
      }
      int noOfLineClip = dstrm.readShort();
      // Line and rectangle records are two shorts followed by an int, a stride of 3.
      lineClipPool = new int[noOfLineClip * 3];
      for (int i = 0; i < noOfLineClip; i++) {
        lineClipPool[i * 3] = dstrm.readShort();
        lineClipPool[i * 3 + 1] = dstrm.readShort();
        lineClipPool[i * 3 + 2] = dstrm.readInt();
      }
      int noOfRectangleClip = dstrm.readShort();
      rectangleClipPool = new int[noOfRectangleClip * 3];
      for (int i = 0; i < noOfRectangleClip; i++) {
        rectangleClipPool[i * 3] = dstrm.readShort();
        rectangleClipPool[i * 3 + 1] = dstrm.readShort();
        rectangleClipPool[i * 3 + 2] = dstrm.readInt();
      }
      int noOfRoundedRectangleClip = dstrm.readShort();
      roundedRectangleClipPool = new int[noOfRoundedRectangleClip * 5];
      for (int i = 0; i < noOfRoundedRectangleClip; i++) {
        roundedRectangleClipPool[i * 5] = dstrm.readShort();
        roundedRectangleClipPool[i * 5 + 1] = dstrm.readShort();
        roundedRectangleClipPool[i * 5 + 2] = dstrm.readShort();
        roundedRectangleClipPool[i * 5 + 3] = dstrm.readShort();
        roundedRectangleClipPool[i * 5 + 4] = dstrm.readInt();
      }
      int noOfPositionerRectangleClip = dstrm.readShort();
      positionerRectangleClipPool = new short[noOfPositionerRectangleClip * 2];
      for (int i = 0; i < noOfPositionerRectangleClip; i++) {
        positionerRectangleClipPool[i * 2] = dstrm.readShort();
        positionerRectangleClipPool[i * 2 + 1] = dstrm.readShort();
      }
    } catch (Exception e) {
      throw e;
    } finally {
      if (dstrm != null)
        dstrm.close();
    }
    // Assigned only after a complete read, so a failed parse never returns a partly filled
    // MSpriteData.
    mSpriteData.animationTable = animationTable;
    mSpriteData.frameTable = frameTable;
    mSpriteData.frameTableIndex = frameTableIndex;
    mSpriteData.framePoolTable = framePoolTable;
    mSpriteData.imageClipPool = imageClipPool;
    mSpriteData.ellipseClipPool = ellipseClipPool;
    mSpriteData.lineClipPool = lineClipPool;
    mSpriteData.rectangleClipPool = rectangleClipPool;
    mSpriteData.roundedRectangleClipPool = roundedRectangleClipPool;
    mSpriteData.positionerRectangleClipPool = positionerRectangleClipPool;
    mSpriteData.imageIndexTable = imageIndex;
    return mSpriteData;
  }
}
