package com.midadex.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The table played through keys and taps. Each hand is dealt by the program from a
 * wall arranged beforehand: the deck's own reset() shuffles into it.
 */
public class TableTest extends AppHarness {
	/** MicroEmulator's codes for the game actions. */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/** Ready, waiting on 9 alone. */
	static final int[] READY = { 2, 3, 4, 5, 6, 7, 9, 12, 13, 14, 15, 16, 17 };
	/** The computer wins only on a 1; it keeps its sets and throws back any tile below. */
	static final int[] CPU = { 1, 21, 22, 23, 24, 25, 26, 27, 28, 29, 35, 35, 35 };
	/** Draws neither READY nor CPU can use, in turn. */
	static final int[] SAFE = { 37, 11, 18, 19, 31, 32, 33, 34, 36, 12, 13, 14, 15, 16, 17 };
	/** Dead wall 135 down to 131; 131 is the bonus indicator, here a tile no hand holds. */
	static final int[] DEAD = { 31, 32, 33, 34, 36 };

	/**
	 * Deals to the banker (wall 0-3, 8-11, 16-19, 24) and the other side (4-7, ..., 25); then the
	 * draws from 26 on, topped up with SAFE to 40; dead from 135 down; the rest in order.
	 */
	static byte[] wall(int[] banker, int[] other, int[] draws, int[] dead) {
		int[] left = new int[38];
		for (int v = 1; v < 38; v++) {
			left[v] = v % 10 == 0 ? 0 : 4;
		}
		byte[] w = new byte[136];
		for (int i = 0; i < 13; i++) {
			int p = i < 12 ? i / 4 * 8 + i % 4 : 24;
			put(w, left, p, banker[i]);
			put(w, left, i < 12 ? p + 4 : 25, other[i]);
		}
		for (int i = 0; i < draws.length; i++) {
			put(w, left, 26 + i, draws[i]);
		}
		for (int i = 0; i < dead.length; i++) {
			put(w, left, 135 - i, dead[i]);
		}
		for (int p = 26 + draws.length, k = 0; p < 66; k++) {
			if (left[SAFE[k % SAFE.length]] > 0) {
				put(w, left, p++, SAFE[k % SAFE.length]);
			}
		}
		for (int p = 0, v = 1; p < 136; p++) {
			for (; w[p] == 0 && left[v] == 0; v++) {
			}
			if (w[p] == 0) {
				put(w, left, p, v);
			}
		}
		return w;
	}

	static void put(byte[] w, int[] left, int p, int v) {
		if (--left[v] < 0) {
			throw new IllegalArgumentException("a fifth " + v);
		}
		w[p] = (byte) v;
	}

	static Deck deck() throws Exception {
		return (Deck) field(canvas, "deck");
	}

	/** Makes the deck's next reset() shuffle (Fisher-Yates from its sorted wall) into w. */
	static void shuffleNextTo(byte[] w) throws Exception {
		byte[] s = new byte[136];
		for (int v = 1, n = 0; v < 38; v++) {
			for (int k = 0; k < 4 && v % 10 != 0; k++) {
				s[n++] = (byte) v;
			}
		}
		final int[] picks = new int[135];
		for (int i = 135; i > 0; i--) {
			int j = 0;
			while (s[j] != w[i]) {
				j++;
			}
			s[j] = s[i];
			s[i] = w[i];
			picks[135 - i] = j;
		}
		setField(deck(), "random", new Random() {
			int k;

			public int nextInt(int n) {
				return k < picks.length ? picks[k++] : super.nextInt(n);
			}
		});
	}

	/** openTable's way in (campaign, lord 0, city 3), holding the loop before the deal for w. */
	static void openTable(byte[] w) throws Exception {
		openLordPicker();
		key(-5);
		keys(-4, 3);
		key(-5);
		until(() -> field(canvas, "deck") != null);
		// screen 4 has set looping and made the deck; it waits 1 s before the table
		canvas.looping = false;
		waitScreen(5);
		shuffleNextTo(w);
		deck().reset();
		canvas.looping = true;
	}

	static void until(Check check) throws Exception {
		waitFor("the table", check);
	}

	/** The player's move at the given stage, no animation running (seen twice, past the draw). */
	static Check myTurn(final int stage) {
		final Check once = () -> {
			byte t = ((Byte) field(canvas, "turnCounter")).byteValue();
			return stage() == stage && t >= 0 && seats()[t % 2].isEastSeat() && canvas.nextAction == -1
					&& canvas.animMode == 0;
		};
		return () -> {
			if (!once.ok()) {
				return false;
			}
			Thread.sleep(20);
			return once.ok();
		};
	}

	static HandAnalyzer me() throws Exception {
		return seats()[0].isEastSeat() ? seats()[0] : seats()[1];
	}

	static HandAnalyzer cpu() throws Exception {
		return seats()[0].isEastSeat() ? seats()[1] : seats()[0];
	}

	static int[] tiles(HandAnalyzer h) {
		int[] t = new int[h.getTileCount()];
		for (byte i = 0; i < t.length; i++) {
			t[i] = h.getTileAt(i);
		}
		return t;
	}

	/** From the offer at stage 6 or 20: FIRE takes the win, FIRE counts it; returns my gain. */
	static int win(String fans) throws Exception {
		final int mine = me().getScore(), its = cpu().getScore();
		key(FIRE);
		until(() -> stage() == 12);
		key(FIRE);
		until(() -> stage() == 13 && me().getScore() != mine);
		assertEquals(fans, canvas.fanText);
		assertEquals(mine - me().getScore(), cpu().getScore() - its);
		return me().getScore() - mine;
	}

	/**
	 * 13 each and the banker's draw; LEFT/RIGHT move the selection, FIRE (or a second tap)
	 * throws it, and the computer draws and throws in its turn.
	 */
	@Test
	public void dealDrawSelectAndDiscard() throws Exception {
		openTable(wall(READY, CPU, new int[] { 37, 36, 37, 36 }, DEAD));
		until(myTurn(5));
		final HandAnalyzer me = me(), cpu = cpu();
		assertArrayEquals(READY, tiles(me));
		assertArrayEquals(CPU, tiles(cpu));
		assertEquals(37, me.getLastTile());
		assertEquals(13, me.getCursor());
		key(RIGHT);
		key(RIGHT);
		assertEquals(1, me.getCursor());
		key(LEFT);
		assertEquals(0, me.getCursor());
		key(FIRE);
		until(() -> cpu.getHistorySize() == 1 && myTurn(5).ok());
		assertEquals(2, me.getHistory((byte) 0));
		assertEquals(36, cpu.getHistory((byte) 0));
		assertEquals(13, cpu.getTileCount());
		assertArrayEquals(new int[] { 3, 4, 5, 6, 7, 9, 12, 13, 14, 15, 16, 17, 37 }, tiles(me));
		assertEquals(37, me.getLastTile());
		// by touch: the first tap on the leftmost tile selects it, the second throws it
		tap(8, 190);
		assertEquals(0, me.getCursor());
		tap(8, 190);
		until(() -> cpu.getHistorySize() == 2 && myTurn(5).ok());
		assertEquals(3, me.getHistory((byte) 1));
	}

	/**
	 * UP asks for ready (stage 9), DOWN takes it back; the next discard confirms it only
	 * when the hand left is ready, and a ready hand then throws its draws by itself.
	 */
	@Test
	public void declareReady() throws Exception {
		openTable(wall(READY, CPU, new int[] { 37, 36, 2 }, DEAD));
		until(myTurn(5));
		final HandAnalyzer me = me();
		key(UP);
		assertEquals(9, stage());
		assertTrue(me.isPending());
		key(DOWN);
		assertEquals(5, stage());
		assertFalse(me.isPending());
		// throwing the 2 leaves no ready hand: not confirmed
		key(UP);
		key(RIGHT);
		key(FIRE);
		assertFalse(me.isPending());
		assertFalse(me.isDeclared());
		until(() -> cpu().getHistorySize() == 1 && myTurn(5).ok());
		// the 2 drawn back, the 37 thrown: ready on 9
		key(UP);
		key(LEFT);
		key(FIRE);
		assertEquals(37, me.getHistory((byte) 1));
		assertTrue(me.isDeclared());
		assertFalse(me.isPending());
		// from now on each draw goes out by itself
		until(() -> me.getHistorySize() > 2);
	}

	/**
	 * A draw making a kong is offered (14); UP shows the kongs (15), RIGHT picks the other,
	 * FIRE lays it and draws the replacement from the end of the wall.
	 */
	@Test
	public void kongAfterDraw() throws Exception {
		openTable(wall(new int[] { 5, 5, 5, 6, 6, 6, 6, 12, 15, 18, 31, 33, 37 }, CPU, new int[] { 5 }, new int[] { 34 }));
		until(myTurn(14));
		HandAnalyzer me = me();
		key(UP);
		assertEquals(15, stage());
		assertEquals(2, me.getCandidateCount());
		assertEquals(0, me.getFirstCandidate().getType());
		key(RIGHT);
		assertEquals(2, me.getFirstCandidate().getType());
		key(FIRE);
		// four 6s laid, 34 drawn from the end of the wall; the four 5s now in hand are offered next
		until(myTurn(14));
		assertEquals(1, deck().getKongCount());
		assertEquals(1, me.getMeldCount());
		assertEquals(8, me.getMeld((byte) 0).getType());
		assertEquals(6, me.getMeld((byte) 0).getTile());
		assertArrayEquals(new int[] { 5, 5, 5, 5, 12, 15, 18, 31, 33, 37 }, tiles(me));
		assertEquals(34, me.getLastTile());
		key(DOWN);
		assertEquals(5, stage());
	}

	/**
	 * The computer's discard is offered (17); UP shows chi, peng and gang in turn (19), FIRE
	 * takes the peng: the meld is laid and the tile leaves the computer's row.
	 */
	@Test
	public void claimDiscard() throws Exception {
		openTable(wall(new int[] { 4, 5, 5, 5, 6, 11, 14, 17, 31, 32, 33, 34, 36 }, CPU, new int[] { 37, 5 }, DEAD));
		until(myTurn(5));
		key(FIRE);
		until(() -> stage() == 17);
		HandAnalyzer me = me();
		assertEquals(5, cpu().lastHistory());
		key(UP);
		assertEquals(19, stage());
		assertEquals(3, me.getCandidateCount());
		assertEquals(5, me.getFirstCandidate().getType());
		key(RIGHT);
		assertEquals(7, me.getFirstCandidate().getType());
		key(RIGHT);
		assertEquals(9, me.getFirstCandidate().getType());
		key(LEFT);
		key(FIRE);
		until(myTurn(5));
		assertEquals(1, me.getMeldCount());
		assertEquals(7, me.getMeld((byte) 0).getType());
		assertEquals(5, me.getMeld((byte) 0).getTile());
		assertEquals(0, cpu().getHistorySize());
		assertArrayEquals(new int[] { 4, 5, 6, 11, 14, 17, 31, 32, 33, 34 }, tiles(me));
		assertEquals(36, me.getLastTile());
	}

	/**
	 * A self-drawn win (6, 11-13) and a win on a discard (20, 21, 12, 13): fan patterns and
	 * the points paid, once however often the score screen is painted.
	 */
	@Test
	public void winSelfDrawnAndOnDiscard() throws Exception {
		openTable(wall(READY, CPU, new int[] { 9 }, DEAD));
		until(myTurn(6));
		// banker, fan 3: 2^3 * 360
		assertEquals(2880, win("自摸平胡被点炮"));
		key(Canvas.KEY_NUM1);
		key(Canvas.KEY_NUM3);
		canvas.repaint();
		canvas.serviceRepaints();
		assertEquals(7880, me().getScore());
		assertEquals(2120, cpu().getScore());
		assertEquals("7880", app.settings.get("HUMAN_POINT"));
		shuffleNextTo(wall(READY, CPU, new int[] { 37, 9 }, DEAD));
		key(FIRE);
		until(myTurn(5));
		key(FIRE);
		// the computer throws its 9
		until(() -> stage() == 20);
		assertEquals(1440, win("平胡被点炮"));
	}

	/**
	 * With the player ready, play runs to the 20th discard each: 流局 (10), no points;
	 * FIRE deals again with the same banker.
	 */
	@Test
	public void exhaustiveDraw() throws Exception {
		openTable(wall(READY, CPU, new int[0], DEAD));
		until(myTurn(5));
		key(UP);
		key(FIRE);
		until(() -> stage() == 10);
		assertEquals(20, me().getHistorySize());
		assertEquals(20, cpu().getHistorySize());
		assertEquals(5000, me().getScore());
		key(FIRE);
		// a new hand, the same banker
		until(() -> ((Byte) field(canvas, "turnCounter")).byteValue() == 8);
		assertTrue(seats()[0].isEastSeat());
		assertEquals(0, me().getHistorySize());
		assertEquals(13, cpu().getTileCount());
	}

	/**
	 * The computer wins on a discard and takes the bank; the player wins it back and the wind
	 * moves, both saved; a win the loser cannot pay ends the battle.
	 */
	@Test
	public void nextHandMovesBankerAndWindThenBattleEnds() throws Exception {
		openTable(wall(new int[] { 1, 3, 5, 7, 11, 13, 15, 17, 31, 32, 33, 34, 37 }, CPU, new int[] { 37 }, DEAD));
		until(myTurn(5));
		key(RIGHT);
		key(FIRE);
		// the computer wins on the 1: fan 3, not banker, 2^3 * 240
		until(() -> stage() == 12);
		key(FIRE);
		until(() -> stage() == 13 && me().getScore() != 5000);
		assertEquals("红中被点炮一条龙", canvas.fanText);
		assertEquals(5000 - 1920, me().getScore());
		assertEquals(5000 + 1920, cpu().getScore());
		shuffleNextTo(wall(CPU, READY, new int[] { 36, 9 }, DEAD));
		key(FIRE);
		until(myTurn(6));
		assertTrue(cpu().isDealer());
		assertFalse(seats()[0].isEastSeat());
		Settings saved = new Settings();
		assertEquals("HANDHELD", saved.get("BANKER"));
		assertEquals("3080", saved.get("HUMAN_POINT"));
		assertEquals("6920", saved.get("HANDHELD_POINT"));
		assertEquals(0, deck().getWind());
		// the player wins back the bank by a self-drawn 9, not banker: 2^3 * 240
		assertEquals(1920, win("自摸平胡被点炮"));
		// the next hand's indicator 12 is in the hand: fan 4 as banker pays 5760, more than is left
		shuffleNextTo(wall(READY, CPU, new int[] { 9 }, new int[] { 31, 32, 33, 34, 12 }));
		key(FIRE);
		until(myTurn(6));
		assertTrue(seats()[0].isEastSeat());
		assertEquals(1, deck().getWind());
		saved = new Settings();
		assertEquals("HUMAN", saved.get("BANKER"));
		assertEquals("1", saved.get("WIND"));
		assertEquals(5760, win("自摸平胡被点炮"));
		assertTrue(cpu().getScore() < 0);
		key(FIRE);
		until(() -> canvas.screen != 5);
	}

	/**
	 * KEY_NUM1 pauses the table on its first row, whatever the map left selected: sound and
	 * animation (keys and taps), KEY_NUM3 resumes, the last row leaves for the title and its main menu.
	 */
	@Test
	public void pauseMenu() throws Exception {
		openTable(wall(READY, CPU, new int[] { 37, 36 }, DEAD));
		until(myTurn(5));
		key(Canvas.KEY_NUM1);
		assertTrue(canvas.showingSettings);
		boolean sound = app.soundOn, animation = app.animationOn;
		key(FIRE);
		assertEquals(!sound, app.soundOn);
		key(DOWN);
		key(FIRE);
		assertEquals(!animation, app.animationOn);
		// by touch: the sound row and the animation row
		tap(50, 60);
		tap(50, 80);
		assertEquals(sound, app.soundOn);
		assertEquals(animation, app.animationOn);
		// the FIREs went to the menu, not the table; KEY_NUM3 resumes it
		assertEquals(0, me().getHistorySize());
		key(Canvas.KEY_NUM3);
		assertFalse(canvas.showingSettings);
		key(FIRE);
		assertEquals(1, me().getHistorySize());
		key(Canvas.KEY_NUM1);
		keys(DOWN, 3);
		key(FIRE);
		waitScreen(1);
		assertFalse(canvas.looping);
		key(FIRE);
		waitSub(12);
	}

	/**
	 * The pause menu's help row shows the help pages over the table; keys and taps turn them.
	 * Closed, it gives back the pause menu on its first row.
	 */
	@Test
	public void helpOnTable() throws Exception {
		openTable(wall(READY, CPU, new int[] { 37 }, DEAD));
		until(myTurn(5));
		key(Canvas.KEY_NUM1);
		keys(DOWN, 2);
		key(FIRE);
		assertTrue(canvas.helpShowing);
		assertEquals(0, canvas.cursor);
		key(LEFT);
		assertEquals(1, canvas.cursor);
		key(RIGHT);
		key(RIGHT);
		assertEquals(3, canvas.cursor);
		key(FIRE);
		assertFalse(canvas.helpShowing);
		assertTrue(canvas.showingSettings);
		boolean sound = app.soundOn;
		key(FIRE);
		assertEquals(!sound, app.soundOn);
		// by touch: the help row, then a tap turns the page
		tap(50, 100);
		assertTrue(canvas.helpShowing);
		tap(50, 100);
		assertEquals(1, canvas.cursor);
		assertEquals(5, stage());
	}
}
