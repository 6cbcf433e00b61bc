package com.midadex.util.image;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Image and text drawing shared by the canvases. Everything is anchored TOP|LEFT.
 */
public class ImageLoader {

	/**
	 * Returns null when the resource is missing or cannot be read.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	public static void drawImage(Graphics g, Image image, int x, int y) {
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawText(Graphics g, String text, int x, int y) {
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the text in the second colour over a one-pixel outline in the first.
	 */
	public static void drawFnt(Graphics g, String text, int x, int y, int r1, int g1, int b1, int r2, int g2,
			int b2) {
		g.setColor(r1, g1, b1);
		for (int d = -1; d <= 1; d += 2) {
			drawText(g, text, x + d, y);
			drawText(g, text, x, y + d);
		}
		g.setColor(r2, g2, b2);
		drawText(g, text, x, y);
	}

	/**
	 * Cuts a strip into frames of w x h, left to right.
	 */
	public static Image[] resizeImage(Image strip, int w, int h) {
		Image[] frames = new Image[strip.getWidth() / w];
		for (int i = 0; i < frames.length; i++) {
			frames[i] = Image.createImage(strip, i * w, 0, w, h, Sprite.TRANS_NONE);
		}
		return frames;
	}
}
