package com.midadex.util.image;

/**
 * GameCanvas's name for ImageLoader.
 */
public class ImageUtil extends ImageLoader {
}
