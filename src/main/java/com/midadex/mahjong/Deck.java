package com.midadex.mahjong;

import java.util.Random;
import java.util.Vector;

/**
 * The wall of 136 tiles: four of each value 1-9, 11-19 and 21-29 (three suits), 31-34 (winds) and
 * 35-37 (dragons). Live draws run from position 0 up; positions 132-135 are the dead wall drawn
 * from the end for kong replacements, and the indicators are read at 131 and below.
 */
public class Deck {
	private static final short SIZE = 136;
	private byte[] wall = new byte[SIZE];
	private short next;
	private byte kongCount;
	private byte wind;
	private Random random = new Random();

	public Deck() {
		reset();
	}

	/**
	 * Shuffles a new wall and resets the draw positions and the kong count; the wind stays.
	 */
	public void reset() {
		short n = 0;
		for (byte v = 1; v <= 37; v++) {
			if (v % 10 == 0) {
				continue;
			}
			for (byte k = 0; k < 4; k++) {
				wall[n++] = v;
			}
		}
		for (int i = SIZE - 1; i > 0; i--) {
			int j = random.nextInt(i + 1);
			byte t = wall[i];
			wall[i] = wall[j];
			wall[j] = t;
		}
		next = 0;
		kongCount = 0;
	}

	public byte[] dealBlock() {
		byte[] block = new byte[4];
		for (byte i = 0; i < 4; i++) {
			block[i] = draw();
		}
		return block;
	}

	public byte draw() {
		return wall[next++];
	}

	public byte drawReplacement() {
		return wall[SIZE - 1 - kongCount++];
	}

	public byte getKongCount() {
		return kongCount;
	}

	public byte tileAt(short position) {
		return wall[position];
	}

	/**
	 * The face-up indicators: one more for each kong, and a second row when ready.
	 */
	public Vector getBonusTiles(boolean ready) {
		Vector tiles = new Vector();
		for (int k = 0; k <= kongCount; k++) {
			tiles.addElement(new Byte(tileAt((short) (131 - 2 * k))));
			if (ready) {
				tiles.addElement(new Byte(tileAt((short) (130 - 2 * k))));
			}
		}
		return tiles;
	}

	public byte getWind() {
		return wind;
	}

	public void setWind(byte wind) {
		this.wind = wind;
	}

	public void nextWind() {
		wind = (byte) ((wind + 1) % 4);
	}
}
