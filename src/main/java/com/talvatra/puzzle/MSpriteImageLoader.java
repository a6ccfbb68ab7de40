package com.talvatra.puzzle;

/**
 * Two ways to get Image arrays: by image name with horizontal and vertical counts, or by CPL clip
 * path, index and orientation.
 */
public interface MSpriteImageLoader {
    public Image[] loadImage(String imageName, int horizontalImages,
            int verticalImages);

    public Image[] loadImageClip(String cplFilePath, int index,
            int horizontalImg, int verticalImg, int clipHorizontalImages,
            int clipVerticalImages, int orientation);
}
