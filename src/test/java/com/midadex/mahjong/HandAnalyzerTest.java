/*
 * Builds hands from wall values (suits 1-9, 11-19 and 21-29, then 31-37) and checks what
 * HandAnalyzer reports. It covers wins and ready hands, claim and kong options with the melds they
 * leave, the chosen discard and its history, reset, and the scoring patterns. The helpers follow
 * the game's order of calls: a sorted hand, then an optional claim whose stand-out tile
 * pushHistory discards, then takeTile on the winning draw so that the pattern checks see filled
 * groups.
 */
package com.midadex.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The hand rules: wins, ready hands, claims, kongs, discards and the scoring patterns. */
public class HandAnalyzerTest {

	/**
	 * sortTiles puts the tiles in value order, which the index checks below rely on.
	 */
	private static HandAnalyzer hand(int... t) {
		HandAnalyzer h = new HandAnalyzer((byte) 0);
		for (int i = 0; i < t.length; i++) {
			h.addTile((byte) t[i]);
		}
		h.sortTiles();
		return h;
	}

	/** Draws the winning tile, as the game does before scoring (this fills the groups). */
	private static HandAnalyzer won(int draw, int... t) {
		HandAnalyzer h = hand(t);
		assertTrue("wins on " + draw, h.takeTile((byte) draw));
		return h;
	}

	/** Claims the discard with the first option offered, discards the tile it pulls out, then wins on a draw. */
	private static HandAnalyzer claimedThenWon(int discard, int draw, int... t) {
		HandAnalyzer h = hand(t);
		assertTrue(h.collectCandidates((byte) discard));
		h.applyAction(h.getFirstCandidate());
		h.pushHistory();
		assertTrue("wins on " + draw, h.takeTile((byte) draw));
		return h;
	}

	private static void assertMeld(HandAnalyzer h, int index, int type, int tile) {
		assertEquals(type, h.getMeld((byte) index).getType());
		assertEquals(tile, h.getMeld((byte) index).getTile());
	}

	@Test
	public void winNeedsFullSetsWithOnePairOrSevenPairs() {
		// 1-9 makes three runs and 11-11-11 a pung, so only a second 12 can form the pair; 14
		// would leave two singles.
		HandAnalyzer h = hand(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 11, 11, 12);
		assertTrue(h.checkWinWithTile((byte) 12));
		assertFalse(h.checkWinWithTile((byte) 14));
		// With only four pairs this is not seven pairs, and with no 3s the pairs of 1, 2, 4 and 5
		// cannot form two runs and a pair.
		assertFalse("four pairs and two sets", hand(1, 1, 2, 2, 4, 4, 5, 5, 11, 12, 13, 21, 22).checkWinWithTile((byte) 23));
		// adjacent pairs: the run-first order fails, the pair-first order must be tried too
		assertTrue(hand(1, 1, 2, 2, 3, 3, 5, 5, 7, 7, 9, 9, 11).checkWinWithTile((byte) 11));
	}

	@Test
	public void readyHandWaitsOnlyOnTilesThatCompleteIt() {
		// 22-23 becomes a run with 21 or with 24, while 25 leaves two singles.
		HandAnalyzer h = hand(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 11, 22, 23);
		assertTrue(h.isWinningHand());
		assertTrue(h.checkWinWithTile((byte) 21));
		assertTrue(h.checkWinWithTile((byte) 24));
		assertFalse(h.checkWinWithTile((byte) 25));
		assertTrue("single wait", hand(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 35).isWinningHand());
		assertTrue("two pairs", hand(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 11, 35, 35).isWinningHand());
		assertTrue("six pairs", hand(1, 1, 3, 3, 5, 5, 7, 7, 9, 9, 12, 12, 15).isWinningHand());
		// Suits are spaced by ten, so 19 and 21 are not neighbours and make no run.
		assertFalse("9 and the next suit's 1", hand(1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 11, 19, 21).isWinningHand());
		assertFalse(hand(1, 4, 7, 11, 14, 17, 21, 24, 27, 31, 32, 33, 34).isWinningHand());
	}

	@Test
	public void discardOffersChiPengKongAndChiTakesTwoTiles() {
		HandAnalyzer h = hand(1, 2, 3, 12, 13, 14, 14, 14, 15, 16, 31, 32, 33);
		// The hand holds 32 and 33 and only one 31, so nothing is offered; types then holds just
		// -1.
		assertFalse("winds never chi", h.collectCandidates((byte) 31));
		assertEquals("[-1]", Arrays.toString(h.types));
		assertTrue(h.collectCandidates((byte) 14));
		// For 14, with 12, 13, 15, 16 and three more 14s in hand, the hand can make three runs, a
		// pung and a kong.
		assertEquals("low, middle, high, pung, kong", "[4, 5, 6, 7, 9]", Arrays.toString(h.types));
		// The first option, type 4, is the run with 14 lowest, so 15 and 16 leave the hand. Of the
		// 11 tiles left, 33 is held apart under the cursor at index 10.
		h.applyAction(h.getFirstCandidate());
		assertMeld(h, 0, 4, 14);
		assertEquals(-1, h.indexOfTile((byte) 15));
		assertEquals(-1, h.indexOfTile((byte) 16));
		assertEquals("the highest tile stands out to be discarded", 33, h.getLastTile());
		assertEquals(10, h.getTileCount());
		assertEquals(10, h.getCursor());
		assertFalse(h.isClosed());
	}

	@Test
	public void drawOffersConcealedAndAddedKongs() {
		HandAnalyzer h = hand(5, 5, 5, 7, 7, 7, 7, 11, 12, 13, 21, 22, 23);
		// The drawn 5 completes a second four beside 7-7-7-7, hence two options, and the first one
		// takes the 5s.
		h.takeTile((byte) 5);
		assertTrue(h.canSelfKong());
		assertEquals(2, h.getCandidateCount());
		assertEquals(0, h.getFirstCandidate().getType());
		h.applyAction(h.getFirstCandidate());
		assertMeld(h, 0, 8, 5);
		assertEquals(-1, h.indexOfTile((byte) 5));
		assertTrue(h.isClosed());

		h = hand(5, 5, 5, 7, 7, 7, 7, 11, 12, 13, 21, 22, 23);
		// A drawn 31 leaves only the 7s. After they leave, 13 - 4 + 1 = 10 tiles remain, and 31,
		// the highest, sorts to index 9.
		h.takeTile((byte) 31);
		assertTrue(h.canSelfKong());
		assertEquals(1, h.getCandidateCount());
		h.applyAction(h.getFirstCandidate());
		assertMeld(h, 0, 8, 7);
		assertEquals("drawn tile joins the hand", 10, h.getTileCount());
		assertEquals(9, h.indexOfTile((byte) 31));
		assertTrue(h.isClosed());

		// After a claimed pung of 21, no self kong is offered until the fourth 21 is drawn; then
		// the meld at index 0 becomes type 9.
		h = hand(1, 2, 3, 4, 5, 6, 7, 8, 9, 21, 21, 35, 36);
		h.collectCandidates((byte) 21);
		h.applyAction(h.getFirstCandidate());
		h.pushHistory();
		assertFalse(h.canSelfKong());
		h.takeTile((byte) 21);
		assertTrue(h.canSelfKong());
		assertEquals(1, h.getFirstCandidate().getType());
		h.applyAction(h.getFirstCandidate());
		assertMeld(h, 0, 9, 21);
	}

	@Test
	public void discardIsTheHighestLooseTileAndHistoryKeepsIt() {
		// After 7 is drawn, the sorted 13 tiles sit at 0-12 and the drawn tile at 13. The singles
		// 31 and 35 are loose, and 35, at index 12, is the higher.
		HandAnalyzer h = hand(1, 2, 3, 4, 5, 6, 11, 12, 13, 22, 22, 31, 35);
		h.takeTile((byte) 7);
		h.computeDiscardIndex();
		assertEquals(12, h.getDiscardIndex());
		h.setCursor(h.getDiscardIndex());
		h.pushHistory();
		assertEquals(35, h.lastHistory());
		assertEquals("drawn tile sorted into the hand", 6, h.indexOfTile((byte) 7));
		assertEquals(-1, h.indexOfTile((byte) 35));

		h.takeTile((byte) 37);
		h.computeDiscardIndex();
		// The drawn 37 is higher than every tile in the hand, so the chosen index is 13, the drawn
		// tile itself.
		assertEquals("the drawn tile itself", 13, h.getDiscardIndex());
		h.setCursor(h.getDiscardIndex());
		h.pushHistory();
		assertEquals(37, h.lastHistory());
		assertEquals(13, h.getTileCount());
		// popHistory drops only the newest entry.
		h.popHistory();
		assertEquals(35, h.lastHistory());
		assertEquals(1, h.getHistorySize());
	}

	@Test
	public void resetStartsANewRoundButKeepsTheScore() {
		// The pung of 21 is claimed, 37 stands out and is discarded, and the drawn 36 pairs the 36
		// left in hand.
		HandAnalyzer h = claimedThenWon(21, 36, 1, 2, 3, 4, 5, 6, 7, 8, 9, 21, 21, 36, 37);
		assertFalse("a claimed pung opens the hand", h.isClosed());
		h.markDeclared();
		assertTrue(h.isDeclared());
		h.addScore(-20);
		h.reset();
		assertTrue(h.isClosed());
		assertFalse(h.isDeclared());
		assertEquals(0, h.getTileCount() + h.getMeldCount() + h.getHistorySize());
		// 80 after adding -20 shows that reset leaves the score alone.
		assertEquals(80, h.getScore());
	}

	@Test
	public void dragonAndWindSets() {
		HandAnalyzer h = won(9, 1, 2, 3, 9, 35, 35, 35, 36, 36, 36, 37, 37, 37);
		assertTrue(h.hasAllDragons());
		assertFalse(h.hasLittleThreeDragons());
		// Two dragon pungs and a 37 pair give little three dragons, not all dragons.
		h = won(6, 1, 2, 3, 4, 5, 35, 35, 35, 36, 36, 36, 37, 37);
		assertTrue(h.hasLittleThreeDragons());
		assertFalse(h.hasAllDragons());
		assertFalse("a pair is no set", h.hasWhiteDragon());
		assertTrue("pair plus the drawn tile", won(37, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 11, 37, 37).hasWhiteDragon());
		h = won(11, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 32, 32, 32);
		// The 32 pung matches wind index 1 but not index 0.
		assertTrue(h.hasWind((byte) 1));
		assertFalse(h.hasWind((byte) 0));
		assertFalse(h.hasRedDragon());
		// After the 35 pung is claimed, 36 stands out and is discarded, and the drawn 31 pairs.
		h = claimedThenWon(35, 31, 11, 12, 13, 14, 15, 16, 17, 18, 19, 31, 35, 35, 36);
		assertTrue("claimed pung", h.hasRedDragon());
	}

	@Test
	public void suitFlushes() {
		HandAnalyzer h = won(19, 11, 12, 12, 13, 13, 14, 14, 15, 16, 17, 18, 19, 19);
		assertTrue(h.isFullFlush());
		assertTrue(h.isHalfFlush());
		h = claimedThenWon(35, 31, 11, 12, 13, 14, 15, 16, 17, 18, 19, 31, 35, 35, 36);
		assertTrue(h.isHalfFlush());
		assertFalse(h.isFullFlush());
		h = won(31, 11, 12, 13, 14, 15, 16, 17, 18, 19, 35, 35, 35, 31);
		assertTrue(h.isHalfFlush());
		assertFalse(h.isFullFlush());
		// Tiles from both 1-9 and 11-19 rule out either flush.
		h = won(11, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 32, 32, 32);
		assertFalse(h.isHalfFlush());
		assertFalse(h.isFullFlush());
	}

	@Test
	public void pungAndPairShapes() {
		HandAnalyzer h = won(31, 1, 1, 1, 5, 5, 5, 13, 13, 13, 24, 24, 24, 31);
		assertTrue("all pungs", h.isAllPungs());
		assertFalse(h.hasThreeTriplets());
		assertFalse(h.isAllChowsAndPair());
		// Swapping one pung for the run 21-23 leaves three triplets but not all pungs.
		h = won(31, 1, 1, 1, 5, 5, 5, 13, 13, 13, 21, 22, 23, 31);
		assertTrue(h.hasThreeTriplets());
		assertFalse(h.isAllPungs());
		h = won(15, 1, 1, 3, 3, 5, 5, 7, 7, 9, 9, 12, 12, 15);
		assertTrue(h.isSevenPairs());
		assertFalse(h.isAllPungs());
		assertFalse(h.isAllChowsAndPair());
		h = won(28, 2, 3, 4, 5, 6, 7, 13, 14, 15, 22, 23, 24, 28);
		assertTrue(h.isAllChowsAndPair());
		assertFalse(h.isSevenPairs());
		assertFalse(h.isAllPungs());
		// 1-2-3 is the only run that uses the 3. Once that run is melded and 34 is discarded, all
		// pungs must fail.
		assertFalse("claimed run", claimedThenWon(3, 33, 1, 2, 5, 5, 5, 13, 13, 13, 24, 24, 24, 33, 34).isAllPungs());
	}

	@Test
	public void terminalAndSimpleShapes() {
		HandAnalyzer h = won(28, 2, 3, 4, 5, 6, 7, 13, 14, 15, 22, 23, 24, 28);
		assertTrue(h.isDuanYao());
		assertFalse(h.isMixedOutsideHand());
		assertFalse(h.isOutsideHand());
		// The sets 1-2-3, 7-8-9, 11-11-11 and 27-28-29 and the 19 pair each hold a 1 or a 9.
		h = won(19, 1, 2, 3, 7, 8, 9, 11, 11, 11, 19, 27, 28, 29);
		assertTrue("every set holds a 1 or 9", h.isOutsideHand());
		assertTrue(h.isMixedOutsideHand());
		assertFalse(h.isDuanYao());
		h = won(19, 1, 2, 3, 5, 5, 5, 7, 8, 9, 19, 27, 28, 29);
		assertFalse("a concealed 5-5-5 holds no 1 or 9", h.isOutsideHand() || h.isMixedOutsideHand());
		h = won(31, 1, 2, 3, 7, 8, 9, 27, 28, 29, 35, 35, 35, 31);
		assertTrue(h.isMixedOutsideHand());
		assertFalse("an East pair is no 1", h.isOutsideHand());
		assertFalse(won(31, 2, 3, 4, 5, 6, 7, 13, 14, 15, 22, 23, 24, 31).isDuanYao());
		// 1-2-3 claimed on the 2 is kept as type 5 with value 2
		h = claimedThenWon(2, 29, 1, 3, 7, 8, 9, 11, 11, 11, 19, 19, 27, 28, 29);
		// 29 stands out and is discarded, and the drawn 29 completes 27-28-29, so every set still
		// holds a 1 or a 9.
		assertMeld(h, 0, 5, 2);
		assertTrue(h.isOutsideHand());
		assertFalse(h.isDuanYao());
	}

	@Test
	public void straightAndRepeatedRun() {
		HandAnalyzer h = won(31, 11, 12, 13, 14, 15, 16, 17, 18, 19, 35, 35, 35, 31);
		assertTrue(h.hasStraight());
		assertFalse(h.hasPureDoubleChow());
		// 17-18-19 claimed on the 19 (type 6, value 19) completes 11-13 and 14-16 in hand
		h = claimedThenWon(19, 35, 1, 1, 1, 11, 12, 13, 14, 15, 16, 17, 18, 35, 35);
		// 35 stands out and is discarded, and the drawn 35 pairs the one left in hand.
		assertMeld(h, 0, 6, 19);
		assertTrue(h.hasStraight());
		// The hand holds 2-3-4 twice, a 9 pair, 13-15 and a 31 pung.
		h = won(9, 2, 2, 3, 3, 4, 4, 9, 13, 14, 15, 31, 31, 31);
		assertTrue(h.hasPureDoubleChow());
		assertFalse(h.hasStraight());
	}
}
