/*
 * Checks Deck through its wall, read back with tileAt. The tests cover the tiles after each
 * shuffle, live draws from position 0, replacements from 135 down, the indicators that kongs
 * uncover, and the wind kept across reset.
 */
package com.midadex.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** The wall: its tiles, the live and dead draws, the indicators and the wind. */
public class DeckTest {

	private static byte[] wall(Deck d) {
		byte[] w = new byte[136];
		for (short i = 0; i < 136; i++) {
			w[i] = d.tileAt(i);
		}
		return w;
	}

	/** Four of each of 1-9, 11-19, 21-29, 31-37 and nothing else. */
	private static void assertFullSet(Deck d) {
		// Indexed by tile value 0-37. Values 0, 10, 20 and 30 must stay at zero because reset
		// skips every multiple of ten.
		int[] count = new int[38];
		byte[] w = wall(d);
		for (int i = 0; i < w.length; i++) {
			count[w[i]]++;
		}
		for (int v = 0; v < 38; v++) {
			assertEquals("copies of " + v, v % 10 == 0 ? 0 : 4, count[v]);
		}
	}

	/**
	 * Sorting compares the indicator lists as collections of tiles, whatever order getBonusTiles
	 * adds them in.
	 */
	private static byte[] sorted(Vector v) {
		byte[] b = new byte[v.size()];
		for (int i = 0; i < b.length; i++) {
			b[i] = ((Byte) v.elementAt(i)).byteValue();
		}
		Arrays.sort(b);
		return b;
	}

	private static byte[] sortedAt(Deck d, int... positions) {
		byte[] b = new byte[positions.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = d.tileAt((short) positions[i]);
		}
		Arrays.sort(b);
		return b;
	}

	@Test
	public void liveDrawsFollowTheWallFromTheStart() {
		Deck d = new Deck();
		assertFullSet(d);
		assertArrayEquals(new byte[] { d.tileAt((short) 0), d.tileAt((short) 1), d.tileAt((short) 2),
				d.tileAt((short) 3) }, d.dealBlock());
		assertEquals(d.tileAt((short) 4), d.draw());
		assertEquals(d.tileAt((short) 5), d.draw());
		assertArrayEquals(new byte[] { d.tileAt((short) 6), d.tileAt((short) 7), d.tileAt((short) 8),
				d.tileAt((short) 9) }, d.dealBlock());
	}

	@Test
	public void kongsDrawFromTheEndAndUncoverIndicators() {
		Deck d = new Deck();
		// With no kong only k = 0 runs, giving position 131, plus 130 when ready.
		assertArrayEquals(sortedAt(d, 131), sorted(d.getBonusTiles(false)));
		assertArrayEquals(sortedAt(d, 131, 130), sorted(d.getBonusTiles(true)));
		d.draw();
		// drawReplacement reads 135 - kongCount and then increments it, so two kongs take 135 and
		// then 134.
		assertEquals(d.tileAt((short) 135), d.drawReplacement());
		assertEquals(d.tileAt((short) 134), d.drawReplacement());
		assertEquals(2, d.getKongCount());
		assertEquals("live draws go on unaffected", d.tileAt((short) 1), d.draw());
		// A kongCount of 2 lets k run from 0 to 2: 131 - 2k gives 131, 129 and 127, and ready adds
		// 130, 128 and 126.
		assertArrayEquals(sortedAt(d, 131, 129, 127), sorted(d.getBonusTiles(false)));
		assertArrayEquals(sortedAt(d, 131, 130, 129, 128, 127, 126), sorted(d.getBonusTiles(true)));
	}

	@Test
	public void resetReshufflesAndRestartsButKeepsTheWind() {
		Deck d = new Deck();
		byte[] before = wall(d);
		d.setWind((byte) 3);
		d.dealBlock();
		d.drawReplacement();
		d.reset();
		assertFalse(Arrays.equals(before, wall(d)));
		assertFullSet(d);
		assertEquals(0, d.getKongCount());
		assertEquals(d.tileAt((short) 0), d.draw());
		assertEquals(d.tileAt((short) 135), d.drawReplacement());
		assertEquals(3, d.getWind());
		d.nextWind();
		// nextWind wraps (3 + 1) % 4 to 0.
		assertEquals(0, d.getWind());
		d.nextWind();
		assertEquals(1, d.getWind());
	}
}
