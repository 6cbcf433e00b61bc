/*
 * Tracks one player's mahjong hand and answers scoring, claim and kong questions about it.
 * Concealed tiles live in tiles as Byte values, and one tile is held apart in lastTile: the drawn
 * tile, or a tile set aside after a claim. Declared melds live in melds and discards in history.
 * The win checks split a copy of the hand greedily into sequences, triplets and pairs, trying four
 * orders. They leave in groups the split of the order that succeeded, or of the last order tried,
 * and the scoring queries such as isAllPungs, isSevenPairs and isFullFlush read groups alongside
 * melds. Claim and kong options are gathered into candidates and one is then committed through
 * applyAction; the cursor picks the discard, where an index equal to tiles.size() means lastTile.
 */
package com.midadex.mahjong;

import java.util.Vector;

/**
 * Tile values are encoded numerically: suited tiles are below 30, with suit v / 10 and rank v %
 * 10; values above 30 are honours, with 31 plus a wind offset for winds and 35 to 37 for the three
 * dragons.
 */
public final class HandAnalyzer {

    /**
     * Seat 0 is east: the constructor and isEastSeat both compare the seat against 0.
     */
    public static final byte SEAT_EAST = 0;
    public static final byte SEAT_OTHER = 1;

    // ========== Game state ==========
    private boolean dealer;
    /**
     * True until applyAction commits any action other than types 0 and 2; countTriplets and
     * isSevenPairs depend on it.
     */
    private boolean closed;
    private byte seat;
    /**
     * Set whenever the player holds an extra tile and must pick a discard (takeTile, claimed
     * sequences and pungs); pushHistory clears it.
     */
    private boolean choosingDiscard = false;
    private boolean pending      = false;
    private boolean declared     = false;
    /**
     * Index of the tile selected for discard, ranging from 0 to tiles.size(); the value
     * tiles.size() selects lastTile rather than a hand tile.
     */
    private byte cursor          = 13;
    /**
     * Filled by countBonusTiles.
     */
    private byte bonusCount      = 0;
    /**
     * Filled by computeDiscardIndex, using the same convention as cursor, where tiles.size() means
     * lastTile.
     */
    private byte discardIndex    = 0;
    /**
     * The tile kept outside tiles: the last drawn tile after takeTile, or the highest hand tile
     * set aside after a claimed sequence or pung.
     */
    private byte lastTile        = 0;
    /**
     * History length at the most recent kong, or -1 before any kong; applyAction types 0 to 3 set
     * it.
     */
    private byte snapshot        = -1;
    private int  score           = 100;

    // ========== Tile collections ==========
    private Vector tiles      = new Vector();
    /**
     * Declared melds added by applyAction: types 4 to 6 are sequences stored by their claimed
     * tile, 7 a pung, 8 and 9 kongs.
     */
    private Vector melds      = new Vector();
    /**
     * Scratch split of the concealed hand: 10 is a sequence stored by its lowest tile, 11 a
     * triplet, 12 a pair. Every win-order check and computeDiscardIndex clears it and refills it.
     */
    private Vector groups     = new Vector();
    /**
     * Discarded tiles as Byte values, oldest first, appended by pushHistory.
     */
    private Vector history    = new Vector();
    /**
     * Null until collectCandidates, canSelfKong, hasStraight or hasPureDoubleChow runs.
     * getCandidateCount and the rotate methods throw before then.
     */
    private Vector candidates;

    // ========== Candidate types ==========
    int[] types;

    // ================================================================
    // Constructor
    // ================================================================

    public HandAnalyzer(byte seat) {
        // A new hand starts concealed; dealer follows the seat at first, but setDealer can change
        // it later without touching seat.
        closed = true;
        this.seat = seat;
        dealer = (this.seat == SEAT_EAST);
    }

    // ================================================================
    // Dragon / wind queries
    // ================================================================

    public boolean hasAllDragons() {
        // Each dragon counts through hasTileSet, so a declared pung, a concealed triplet or a pair
        // matched by lastTile all qualify.
        return hasRedDragon() && hasGreenDragon() && hasWhiteDragon();
    }

    /**
     * Requires every declared meld and every group from the last analysis to share one suit, with
     * no honours; empty melds and groups give true.
     */
    public boolean isFullFlush() {
        boolean result = true;
        byte suit = -1;
        byte i = 0;

        while (result && i < melds.size()) {
            Meld m = (Meld) melds.elementAt(i++);
            byte v = m.getTile();
            // The suit is fixed once, from the first suited value met, so that element always
            // matches itself. An honour pung met before any suited value leaves suit at -1 and
            // then fails the v < 30 test.
            if (suit == -1 && v < 30) suit = (byte) (v / 10);

            switch (m.getType()) {
            case 4: case 5: case 6:
                result = (v / 10 == suit);
                break;
            case 7: case 8: case 9:
                result = (v < 30 && v / 10 == suit);
                break;
            }
        }

        // groups holds whatever the most recent win check or computeDiscardIndex left, so this
        // half judges that split.
        i = 0;
        while (result && i < groups.size()) {
            Meld m = (Meld) groups.elementAt(i++);
            byte v = m.getTile();
            if (suit == -1 && v < 30) suit = (byte) (v / 10);

            switch (m.getType()) {
            case 10:
                result = (v / 10 == suit);
                break;
            case 11: case 12:
                result = (v < 30 && v / 10 == suit);
                break;
            }
        }

        return result;
    }

    /**
     * Every meld and group must contain a suited 1 or 9, and honour sets fail.
     */
    public boolean isOutsideHand() {
        boolean result = allGroupsHaveTerminal(melds);
        if (result) result = allGroupsHaveTerminal(groups);
        return result;
    }

    /**
     * Sequences store a different reference tile by type: 4 and 10 store the lowest, 5 the middle
     * and 6 the highest, so the accepted rank shifts with the type. Example: a type 5 meld on 18
     * spans 17 to 19 and passes because 18 % 10 is 8.
     */
    private boolean allGroupsHaveTerminal(Vector v) {
        boolean result = true;
        byte i = 0;

        while (result && i < v.size()) {
            Meld m = (Meld) v.elementAt(i++);
            byte meldValue = m.getTile();
            byte tileNumber = (byte) (meldValue % 10);

            switch (m.getType()) {
            case 4: case 10:
                result = (tileNumber == 1 || tileNumber == 7);
                break;
            case 5:
                result = (tileNumber == 2 || tileNumber == 8);
                break;
            case 6:
                result = (tileNumber == 3 || tileNumber == 9);
                break;
            case 7: case 8: case 9: case 11: case 12:
                result = (meldValue < 30 && (tileNumber == 1 || tileNumber == 9));
                break;
            }
        }
        return result;
    }

    /**
     * Like isFullFlush, except that honour pungs, kongs and pairs (values above 30) may sit beside
     * the one suit, while sequences must still match it. Example: a type 4 meld on 12, a pung of
     * 35 and a pair of 17 all pass with suit 1.
     */
    public boolean isHalfFlush() {
        boolean result = true;
        byte suit = -1;
        byte i = 0;

        while (result && i < melds.size()) {
            Meld m = (Meld) melds.elementAt(i++);
            byte v = m.getTile();
            if (suit == -1 && v < 30) suit = (byte) (v / 10);

            switch (m.getType()) {
            case 4: case 5: case 6:
                result = (v / 10 == suit);
                break;
            case 7: case 8: case 9:
                result = (v > 30 || v / 10 == suit);
                break;
            }
        }

        i = 0;
        while (result && i < groups.size()) {
            Meld m = (Meld) groups.elementAt(i++);
            byte v = m.getTile();
            if (suit == -1 && v < 30) suit = (byte) (v / 10);

            switch (m.getType()) {
            case 10:
                result = (v / 10 == suit);
                break;
            case 11: case 12:
                result = (v > 30 || v / 10 == suit);
                break;
            }
        }

        return result;
    }

    /**
     * True only for a concealed hand whose last split in groups consists of nothing but pairs.
     */
    public boolean isSevenPairs() {
        boolean result = false;
        if (closed) {
            result = true;
            for (byte i = 0; result && i < groups.size(); ++i) {
                Meld m = (Meld) groups.elementAt(i);
                result = m.getType() == 12;
            }
        }
        return result;
    }

    /**
     * Needs two full dragon sets plus exactly two copies of the third dragon in tiles. A pair of
     * the third dragon that depends on lastTile shows only one copy in tiles and is not counted.
     */
    public boolean hasLittleThreeDragons() {
        return (hasRedDragon() && hasGreenDragon() && countTile(tiles, new Byte((byte) 37)) == 2)
            || (hasRedDragon() && hasWhiteDragon() && countTile(tiles, new Byte((byte) 36)) == 2)
            || (hasGreenDragon() && hasWhiteDragon() && countTile(tiles, new Byte((byte) 35)) == 2);
    }

    /**
     * Declared melds must all be pungs or kongs (types 7 to 9), and groups must hold no sequence.
     * A split into seven pairs is rejected by the pairCount == 7 test, so triplets with one pair
     * pass while seven pairs do not.
     */
    public boolean isAllPungs() {
        boolean result = true;
        byte i = 0;
        while (result && i < melds.size()) {
            Meld m = (Meld) melds.elementAt(i++);
            byte t = m.getType();
            result = (t == 7 || t == 8 || t == 9);
        }

        if (result) {
            byte pairCount = 0;
            i = 0;
            while (result && i < groups.size()) {
                Meld m = (Meld) groups.elementAt(i++);
                switch (m.getType()) {
                case 10:
                    result = false;
                    break;
                case 12:
                    pairCount++;
                    break;
                }
            }
            if (result && pairCount == 7) result = false;
        }
        return result;
    }

    /**
     * Counts concealed triplets from groups, plus every declared meld while the hand is still
     * closed.
     */
    public boolean hasThreeTriplets() {
        return countTriplets() == 3;
    }

    private byte countTriplets() {
        byte triplets = 0;
        // While closed is true, melds can only hold type 8 kongs made by applyAction types 0 and
        // 2, so each of them counts as a concealed triplet; once the hand is open, declared melds
        // no longer count.
        if (closed) triplets += melds.size();
        for (byte i = 0; i < groups.size(); ++i) {
            Meld m = (Meld) groups.elementAt(i);
            if (m.getType() == 11) triplets++;
        }
        return triplets;
    }

    /**
     * Each meld and group needs a terminal; pungs, kongs and pairs may also be honours.
     */
    public boolean isMixedOutsideHand() {
        boolean result = allGroupsHaveTerminalOrHonor(melds);
        if (result) result = allGroupsHaveTerminalOrHonor(groups);
        return result;
    }

    /**
     * Same rule as allGroupsHaveTerminal, except that honour sets and pairs also pass.
     */
    private boolean allGroupsHaveTerminalOrHonor(Vector v) {
        boolean result = true;
        byte i = 0;
        while (result && i < v.size()) {
            Meld m = (Meld) v.elementAt(i++);
            byte tileVal = m.getTile();
            byte tileNum = (byte) (tileVal % 10);

            switch (m.getType()) {
            case 4: case 10:
                result = (tileNum == 1 || tileNum == 7);
                break;
            case 5:
                result = (tileNum == 2 || tileNum == 8);
                break;
            case 6:
                result = (tileNum == 3 || tileNum == 9);
                break;
            case 7: case 8: case 9: case 11: case 12:
                // Values above 30 are honours; suited triplets and pairs still need rank 1 or 9.
                result = (tileVal > 30 || tileNum == 1 || tileNum == 9);
                break;
            }
        }
        return result;
    }

    /**
     * Looks for runs 1-3, 4-6 and 7-9 of one suit among declared sequences and sequence groups.
     * Each sequence is reduced to its lowest tile and filed by suit. Example: a type 6 meld on 19
     * becomes 17, which is rank 7 in the list for suit 1.
     */
    public boolean hasStraight() {
        boolean result = false;
        candidates = collectMeldTiles();

        // Fewer than three sequences cannot make the three runs.
        if (candidates.size() > 2) {
            Vector charTiles = new Vector();
            Vector bambooTiles = new Vector();
            Vector circleTiles = new Vector();

            byte i = 0;
            while (i < candidates.size()) {
                Meld m = (Meld) candidates.elementAt(i++);
                byte adjustedVal = m.getTile();
                byte meldType = m.getType();

                // Type 5 stores the middle tile and type 6 the high tile, so stepping back yields
                // the lowest tile.
                if (meldType == 5) {
                    adjustedVal--;
                } else if (meldType == 6) {
                    adjustedVal -= 2;
                }

                switch (adjustedVal / 10) {
                case 0:
                    charTiles.addElement(new Byte((byte) (adjustedVal % 10)));
                    break;
                case 1:
                    bambooTiles.addElement(new Byte((byte) (adjustedVal % 10)));
                    break;
                case 2:
                    circleTiles.addElement(new Byte((byte) (adjustedVal % 10)));
                    break;
                }
            }

            // A suit needs at least three entries before ranks 1, 4 and 7 are looked for.
            if (charTiles.size() > 2) {
                result = hasOneFourSeven(charTiles);
            }
            if (!result && bambooTiles.size() > 2) {
                result = hasOneFourSeven(bambooTiles);
            }
            if (!result && circleTiles.size() > 2) {
                result = hasOneFourSeven(circleTiles);
            }
        }
        return result;
    }

    /**
     * Lowest ranks 1, 4 and 7 correspond to the runs 1-3, 4-6 and 7-9; contains compares Byte
     * values.
     */
    private boolean hasOneFourSeven(Vector tiles) {
        sortVector(tiles);
        return tiles.contains(new Byte((byte) 1))
            && tiles.contains(new Byte((byte) 4))
            && tiles.contains(new Byte((byte) 7));
    }

    /**
     * Two sequences, declared or from groups, that reduce to the same lowest tile count as
     * identical. Example: a type 5 meld on 14 and a type 10 group on 13 both reduce to 13.
     */
    public boolean hasPureDoubleChow() {
        // Replaces the candidates list and leaves types unchanged, so any option list from
        // collectCandidates or canSelfKong is lost. hasStraight does the same.
        candidates = collectMeldTiles();

        boolean result = false;
        if (candidates.size() > 1) {
            byte i = 0;
            // Compares each pair i < j once and stops at the first match.
            while (!result && i < candidates.size() - 1) {
                Meld m1 = (Meld) candidates.elementAt(i++);

                byte type1 = m1.getType();
                byte val1 = m1.getTile();

                if (type1 == 5) val1--;
                else if (type1 == 6) val1 -= 2;

                byte j = i;
                while (!result && j < candidates.size()) {
                    Meld m2 = (Meld) candidates.elementAt(j++);

                    byte type2 = m2.getType();
                    byte val2 = m2.getTile();

                    if (type2 == 5) val2--;
                    else if (type2 == 6) val2 -= 2;

                    result = (val1 == val2);
                }
            }
        }
        return result;
    }

    /**
     * Returns sequence melds (types 4 to 6) followed by sequence groups (type 10); both run checks
     * store this as candidates.
     */
    private Vector collectMeldTiles() {
        Vector result = new Vector();

        for (byte i = 0; i < melds.size(); ++i) {
            Meld m = (Meld) melds.elementAt(i);
            if (m.getType() == 4 || m.getType() == 5 || m.getType() == 6) {
                result.addElement(m);
            }
        }
        for (byte i = 0; i < groups.size(); ++i) {
            Meld m = (Meld) groups.elementAt(i);
            if (m.getType() == 10) {
                result.addElement(m);
            }
        }
        return result;
    }

    /**
     * True when no meld or group touches a 1, a 9 or an honour. For sequences the forbidden rank
     * depends on which tile the type stores, as in allGroupsHaveTerminal. Groups are examined only
     * when all melds pass.
     */
    public boolean isDuanYao() {
        boolean result = true;
        byte i = 0;

        while (result && i < melds.size()) {
            Meld m = (Meld) melds.elementAt(i++);
            byte v = m.getTile();
            byte num = (byte) (v % 10);

            switch (m.getType()) {
            case 4:
                result = result & (num != 1 && num != 7);
                break;
            case 5:
                result = result & (num != 2 && num != 8);
                break;
            case 6:
                result = result & (num != 3 && num != 9);
                break;
            case 7: case 8: case 9:
                result = result & (v < 30 && num != 1 && num != 9);
                break;
            }
        }

        if (result) {
            i = 0;
            while (result && i < groups.size()) {
                Meld m = (Meld) groups.elementAt(i++);
                byte v = m.getTile();
                byte num = (byte) (v % 10);

                switch (m.getType()) {
                case 10:
                    result = result & (num != 1 && num != 7);
                    break;
                case 11: case 12:
                    result = result & (v < 30 && num != 1 && num != 9);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Melds must all be sequences, and groups must be sequences plus exactly one pair. The loop
     * stops once a second pair appears, and the final pairCount == 1 test rejects both that case
     * and a split with no pair.
     */
    public boolean isAllChowsAndPair() {
        boolean result = true;
        byte i = 0;

        while (result && i < melds.size()) {
            Meld m = (Meld) melds.elementAt(i++);
            byte t = m.getType();
            result = (t == 4 || t == 5 || t == 6);
        }

        if (result) {
            byte pairCount = 0;
            i = 0;

            while (result && pairCount < 2 && i < groups.size()) {
                Meld m = (Meld) groups.elementAt(i++);
                byte t = m.getType();
                if (t == 12) {
                    pairCount++;
                } else {
                    result = result & (t == 10);
                }
            }
            result = result & (pairCount == 1);
        }
        return result;
    }

    public boolean hasWhiteDragon() {
        return hasTileSet((byte) 37);
    }

    public boolean hasGreenDragon() {
        return hasTileSet((byte) 36);
    }

    public boolean hasRedDragon() {
        return hasTileSet((byte) 35);
    }

    /**
     * Winds are stored at 31 plus the offset.
     */
    public boolean hasWind(byte windOffset) {
        return hasTileSet((byte) (windOffset + 31));
    }

    /**
     * A set of this value counts when it is declared, when tiles holds three copies, or when tiles
     * holds two and lastTile is the third. Example: two 36s with lastTile 36 pass; two 36s with
     * lastTile 12 fail.
     */
    private boolean hasTileSet(byte tileValue) {
        boolean result = hasOpenPung(tileValue);
        if (!result) {
            byte count = countTile(tiles, new Byte(tileValue));
            result = (count == 3) || (count == 2 && tileValue == lastTile);
        }
        return result;
    }

    /**
     * Declared types 7, 8 and 9 all match, so kongs count as pungs here.
     */
    private boolean hasOpenPung(byte tileValue) {
        boolean result = false;
        byte i = 0;

        while (!result && i < melds.size()) {
            Meld m = (Meld) melds.elementAt(i++);
            byte t = m.getType();
            if (t == 7 || t == 8 || t == 9) {
                result = m.getTile() == tileValue;
            }
        }
        return result;
    }

    // ================================================================
    // Score / seat
    // ================================================================

    public boolean isDealer() {
        return dealer;
    }

    public void setDealer(boolean d) {
        dealer = d;
    }

    public void addScore(int delta) {
        // The score has no lower or upper bound; negative deltas subtract.
        score += delta;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int s) {
        score = s;
    }

    // ================================================================
    // History
    // ================================================================

    public void popHistory() {
        // Drops the most recent discard; on an empty history removeElementAt(-1) throws.
        history.removeElementAt(history.size() - 1);
    }

    // ================================================================
    // Tile index / sets
    // ================================================================

    public byte indexOfTile(byte tileValue) {
        // Returns the first position of the value in tiles, or -1 when it is absent; in a sorted
        // hand any further copies follow that position.
        return (byte) tiles.indexOf(new Byte(tileValue));
    }

    /**
     * Builds the claim options for a single tile, in the order low-end sequence, middle sequence,
     * high-end sequence, pung, kong, and copies their types into types. With no option, types
     * becomes {-1} and false is returned. Three copies in hand add both a pung and a kong, since 3
     * > 1. Example: with 12 and 13 in hand, tile 11 yields one type 4 entry. The rotate methods
     * reorder candidates but not types.
     */
    public boolean collectCandidates(byte tile) {
        candidates = new Vector();

        addStartSequenceCandidate(tile);
        addMiddleSequenceCandidate(tile);
        addSequenceEndCandidate(tile);
        addPungCandidate(tile);
        addKongCandidate(tile);

        if (candidates.size() != 0) {
            types = new int[candidates.size()];
            for (int i = 0; i < candidates.size(); ++i) {
                Meld m = (Meld) candidates.elementAt(i);
                types[i] = m.getType();
            }
        } else {
            types = new int[1];
            types[0] = -1;
        }

        return candidates.size() != 0;
    }

    private void addKongCandidate(byte tile) {
        // Needs exactly three copies already in hand.
        if (countTile(tiles, new Byte(tile)) == 3) {
            candidates.addElement(new Meld((byte) 9, tile));
            System.out.println("m_vChances1");
        }
    }

    private void addPungCandidate(byte tile) {
        // Needs at least two copies in hand.
        if (countTile(tiles, new Byte(tile)) > 1) {
            candidates.addElement(new Meld((byte) 7, tile));
            System.out.println("m_vChances2");
        }
    }

    private void addSequenceEndCandidate(byte tile) {
        // The tile ends the run: rank 3 or more keeps tile - 2 inside the suit. For example, 13
        // needs 12 and 11 in hand.
        if (tile < 30 && tile % 10 > 2) {
            if (tiles.contains(new Byte((byte) (tile - 1)))
                    && tiles.contains(new Byte((byte) (tile - 2)))) {
                candidates.addElement(new Meld((byte) 6, tile));
                System.out.println("m_vChances3");
            }
        }
    }

    private void addMiddleSequenceCandidate(byte tile) {
        // The tile is the middle of the run, so its rank must lie between 2 and 8 and both
        // neighbours must be in hand.
        if (tile < 30 && tile % 10 > 1 && tile % 10 < 9) {
            if (tiles.contains(new Byte((byte) (tile - 1)))
                    && tiles.contains(new Byte((byte) (tile + 1)))) {
                candidates.addElement(new Meld((byte) 5, tile));
                System.out.println("m_vChances4");
            }
        }
    }

    private void addStartSequenceCandidate(byte tile) {
        // The tile starts the run: rank 7 or less keeps tile + 2 inside the suit. For example, 17
        // needs 18 and 19.
        if (tile < 30 && tile % 10 < 8) {
            if (tiles.contains(new Byte((byte) (tile + 1)))
                    && tiles.contains(new Byte((byte) (tile + 2)))) {
                candidates.addElement(new Meld((byte) 4, tile));
                System.out.println("m_vChances5");
            }
        }
    }

    // ================================================================
    // History queries
    // ================================================================

    public byte lastHistory() {
        // Throws NoSuchElementException when history is empty.
        return ((Byte) history.lastElement()).byteValue();
    }

    public Meld getMeld(byte index) {
        return (Meld) melds.elementAt(index);
    }

    public byte getMeldCount() {
        return (byte) melds.size();
    }

    // ================================================================
    // Actions
    // ================================================================

    public void applyAction(Meld params) {
        // Only concealed kongs (types 0 and 2) keep the hand closed; any other action opens it,
        // and only reset sets closed back to true.
        closed = closed && (params.getType() == 0 || params.getType() == 2);

        switch (params.getType()) {
        case 0: { // concealed kong with the last tile
            // Records how many discards existed when the kong was made.
            snapshot = (byte) history.size();
            // params holds the index of the first of the three copies, as found by
            // addDrawnKongCandidate. Because tiles is sorted the copies sit side by side, so
            // removing at the same index three times takes all of them. lastTile is not put back,
            // because it forms the fourth tile.
            for (byte i = 0; i < 3; ++i) tiles.removeElementAt(params.getTile());
            Meld meld = new Meld((byte) 8, lastTile);
            melds.addElement(meld);
            break;
        }

        case 1: { // added kong
            // params holds the melds index of the pung that lastTile matches, found by
            // addDrawnAddedKongCandidates. The pung becomes a kong and tiles is left unchanged.
            snapshot = (byte) history.size();
            Meld meld = (Meld) melds.elementAt(params.getTile());
            meld.setType((byte) 9);
            break;
        }

        case 2: { // concealed kong from four tiles in hand
            snapshot = (byte) history.size();
            // The tile value must be read before the four removals shift the list. The index comes
            // from addHandKongCandidates and relies on the copies being contiguous in the sorted
            // hand.
            Meld meld = new Meld((byte) 8, ((Byte) tiles.elementAt(params.getTile())).byteValue());
            melds.addElement(meld);
            for (byte i = 0; i < 4; ++i) tiles.removeElementAt(params.getTile());
            // The drawn lastTile joins the hand, and the sort restores the order that later
            // index-based kong removals rely on.
            tiles.addElement(new Byte(lastTile));
            sortTiles();
            break;
        }

        case 3: { // added kong with a tile from the hand
            snapshot = (byte) history.size();
            // params holds the melds index found by addHandAddedKongCandidates; one matching copy
            // then leaves the hand and lastTile takes its place.
            Meld prev = (Meld) melds.elementAt(params.getTile());
            prev.setType((byte) 9);
            tiles.removeElement(new Byte(((Meld) melds.elementAt(params.getTile())).getTile()));
            tiles.addElement(new Byte(lastTile));
            sortTiles();
            break;
        }

        case 4: { // sequence meld
            tiles.removeElement(new Byte((byte) (params.getTile() + 1)));
            tiles.removeElement(new Byte((byte) (params.getTile() + 2)));
            // After the two partner tiles leave, the last element of the sorted hand is set aside
            // as lastTile and cursor = tiles.size() selects it, so the player still holds one tile
            // to discard. Example: claiming 11 as type 4 removes 12 and 13 from the hand.
            Byte removed = (Byte) tiles.lastElement();
            tiles.removeElement(removed);
            choosingDiscard = true;
            lastTile = removed.byteValue();
            cursor = (byte) tiles.size();
            melds.addElement(params);
            break;
        }

        case 5: { // sequence meld, claimed tile in the middle
            // The same set-aside step as type 4, with the partner tiles on both sides of the
            // claimed tile.
            tiles.removeElement(new Byte((byte) (params.getTile() - 1)));
            tiles.removeElement(new Byte((byte) (params.getTile() + 1)));
            Byte removed = (Byte) tiles.lastElement();
            tiles.removeElement(removed);
            choosingDiscard = true;
            lastTile = removed.byteValue();
            cursor = (byte) tiles.size();
            melds.addElement(params);
            break;
        }

        case 6: { // sequence meld, claimed tile at the high end
            // The same set-aside step as type 4, with both partner tiles below the claimed tile.
            tiles.removeElement(new Byte((byte) (params.getTile() - 1)));
            tiles.removeElement(new Byte((byte) (params.getTile() - 2)));
            Byte removed = (Byte) tiles.lastElement();
            tiles.removeElement(removed);
            choosingDiscard = true;
            lastTile = removed.byteValue();
            cursor = (byte) tiles.size();
            melds.addElement(params);
            break;
        }

        case 7: { // pung with two tiles from the hand
            // Two copies leave the hand, and then the set-aside step follows as it does for
            // sequences.
            tiles.removeElement(new Byte(params.getTile()));
            tiles.removeElement(new Byte(params.getTile()));
            Byte removed = (Byte) tiles.lastElement();
            tiles.removeElement(removed);
            choosingDiscard = true;
            lastTile = removed.byteValue();
            cursor = (byte) tiles.size();
            melds.addElement(params);
            break;
        }

        case 9: { // kong with three tiles from the hand
            // Three copies leave the hand. Unlike the other claims, no tile is set aside, and
            // lastTile and choosingDiscard keep their values.
            for (byte i = 0; i < 3; ++i) {
                tiles.removeElement(new Byte(params.getTile()));
            }
            melds.addElement(params);
            cursor = (byte) tiles.size();
            break;
        }
        }
    }

    // ================================================================
    // Candidates
    // ================================================================

    public byte getCandidateCount() {
        return (byte) candidates.size();
    }

    public Meld getFirstCandidate() {
        // The current option is always the head, and rotation changes which option that is; on an
        // empty list firstElement throws NoSuchElementException.
        return (Meld) candidates.firstElement();
    }

    public void rotateCandidatesForward() {
        // Moves the head to the tail; with a single entry nothing changes.
        Object obj = candidates.firstElement();
        candidates.removeElement(obj);
        candidates.addElement(obj);
    }

    public void rotateCandidatesBackward() {
        // Moves the tail to the head, reversing one step of rotateCandidatesForward.
        Object obj = candidates.lastElement();
        candidates.removeElement(obj);
        candidates.insertElementAt(obj, 0);
    }

    // ================================================================
    // Counting
    // ================================================================

    public void countBonusTiles(Vector vTiles) {
        // Sums, for each value in vTiles, its copies in tiles; lastTile and melds are not counted,
        // and a value listed twice counts twice. Example: vTiles {31, 35} against two 31s and one
        // 35 gives 3.
        bonusCount = 0;
        for (byte i = 0; i < vTiles.size(); ++i) {
            bonusCount = (byte) (bonusCount + countTile(tiles, (Byte) vTiles.elementAt(i)));
        }
    }

    public byte getBonusCount() {
        return bonusCount;
    }

    // ================================================================
    // Reset
    // ================================================================

    public void reset() {
        // score, dealer, seat, lastTile, choosingDiscard, pending and candidates keep their values
        // across a reset.
        tiles.removeAllElements();
        melds.removeAllElements();
        groups.removeAllElements();
        history.removeAllElements();

        closed = true;
        declared = false;
        // 13 equals tiles.size() once a thirteen-tile hand is dealt, so the cursor then selects
        // lastTile.
        cursor = 13;
        bonusCount = 0;
    }

    // ================================================================
    // Pending / closed / discard
    // ================================================================

    public void clearPending() {
        pending = false;
    }

    public boolean isPending() {
        return pending;
    }

    public void markPending() {
        pending = true;
    }

    public boolean isClosed() {
        return closed;
    }

    public byte getDiscardIndex() {
        return discardIndex;
    }

    public void computeDiscardIndex() {
        // Suggests a discard by splitting hand plus lastTile greedily from the lowest tile into
        // sequences, triplets and pairs. Tiles that fit nothing go to leftover in ascending order.
        // discardIndex then points at the highest leftover in tiles; it stays at tiles.size(),
        // meaning lastTile, when nothing is left over or the highest leftover equals lastTile.
        Vector hand = copyTiles(tiles);
        hand.addElement(new Byte(lastTile));
        sortVector(hand);

        // groups is overwritten here, so the scoring queries that follow read this split.
        groups.removeAllElements();
        Vector leftover = new Vector();

        while (hand.size() != 0) {
            if (!takeSequenceFromStart(hand)) {
                if (!takeTripletFromStart(hand)) {
                    if (!takePairFromStart(hand)) {
                        Object obj = hand.firstElement();
                        leftover.addElement(obj);
                        hand.removeElement(obj);
                    }
                }
            }
        }

        discardIndex = (byte) tiles.size();
        // Example: hand 11 12 13 15 15 27 31 with lastTile 27 leaves 27 and 31 over. 31 is not
        // lastTile, so discardIndex becomes the index of 31 in tiles.
        if (leftover.size() != 0) {
            Byte lastLeftover = (Byte) leftover.lastElement();
            if (lastLeftover.byteValue() != lastTile) {
                discardIndex = (byte) tiles.indexOf(lastLeftover);
            }
        }
    }

    public byte getHistory(byte index) {
        return ((Byte) history.elementAt(index)).byteValue();
    }

    public byte getHistorySize() {
        return (byte) history.size();
    }

    // ================================================================
    // History push & state helpers
    // ================================================================

    public void pushHistory() {
        // Records the selected tile in history. If the cursor points into the hand, that tile
        // leaves it, lastTile joins the hand in its place, and the hand is re-sorted.
        // choosingDiscard is reset on every call.
        choosingDiscard = false;
        Byte drawn = null;

        // Equality means lastTile itself is the discard, so the hand stays as it is.
        if (cursor == tiles.size()) {
            drawn = new Byte(lastTile);
        } else {
            drawn = (Byte) tiles.elementAt(cursor);
            // Any copy of the selected value may leave the hand; copies are interchangeable.
            tiles.removeElement(drawn);
            tiles.addElement(new Byte(lastTile));
            sortVector(tiles);
        }

        history.addElement(drawn);
    }

    public void markDeclared() {
        declared = true;
    }

    public boolean isDeclared() {
        return declared;
    }

    public boolean isWinningHand() {
        // Tests the concealed tiles alone, without lastTile, for a remainder that exactly one more
        // tile would complete. Four greedy orders are tried because one order can miss a split
        // that another finds. The orders take tiles from the front or the back, so tiles must
        // already be sorted; this method does not sort.
        Vector hand = copyTiles(tiles);

        return checkWinOrderA(hand)
            || checkWinOrderB(hand)
            || checkWinOrderC(hand)
            || checkWinOrderD(hand);
    }

    // ========== Win checking: triplets, pairs, then sequences, from the end ==========
    private boolean checkWinOrderD(Vector hand) {
        groups.removeAllElements();
        Vector h = copyTiles(hand);
        Vector leftover = new Vector();
        byte pairCount = 0;

        // Scanning stops at three leftovers, because a remainder of three loose tiles passes
        // isValidEnding only when six pairs were already found.
        while (leftover.size() < 3 && h.size() != 0) {
            if (!takeTripletFromEnd(h)) {
                if (takePairFromEnd(h)) {
                    // pairCount rises by 2 for each pair, which is the scale isValidEnding
                    // expects.
                    pairCount = (byte) (pairCount + 2);
                } else if (!takeSequenceFromEnd(h)) {
                    Object obj = h.lastElement();
                    leftover.addElement(obj);
                    h.removeElement(obj);
                }
            }
        }
        return isValidEnding(leftover, pairCount);
    }

    // ========== Win checking: sequences, triplets, then pairs, from the end ==========
    private boolean checkWinOrderC(Vector hand) {
        groups.removeAllElements();
        Vector h = copyTiles(hand);
        Vector leftover = new Vector();
        byte pairCount = 0;

        while (leftover.size() < 3 && h.size() != 0) {
            if (!takeSequenceFromEnd(h)) {
                if (!takeTripletFromEnd(h)) {
                    if (takePairFromEnd(h)) {
                        pairCount = (byte) (pairCount + 2);
                    } else {
                        Object obj = h.lastElement();
                        leftover.addElement(obj);
                        h.removeElement(obj);
                    }
                }
            }
        }
        return isValidEnding(leftover, pairCount);
    }

    // ========== Win checking: triplets, pairs, then sequences, from the start ==========
    private boolean checkWinOrderB(Vector hand) {
        groups.removeAllElements();
        Vector h = copyTiles(hand);
        Vector leftover = new Vector();
        byte pairCount = 0;

        while (leftover.size() < 3 && h.size() != 0) {
            if (!takeTripletFromStart(h)) {
                if (takePairFromStart(h)) {
                    pairCount = (byte) (pairCount + 2);
                } else if (!takeSequenceFromStart(h)) {
                    Object obj = h.firstElement();
                    leftover.addElement(obj);
                    h.removeElement(obj);
                }
            }
        }
        return isValidEnding(leftover, pairCount);
    }

    // ========== Win checking: sequences, triplets, then pairs, from the start ==========
    private boolean checkWinOrderA(Vector hand) {
        groups.removeAllElements();
        Vector h = copyTiles(hand);
        Vector leftover = new Vector();
        byte pairCount = 0;

        while (leftover.size() < 3 && h.size() != 0) {
            if (!takeSequenceFromStart(h)) {
                if (!takeTripletFromStart(h)) {
                    if (takePairFromStart(h)) {
                        pairCount = (byte) (pairCount + 2);
                    } else {
                        Object obj = h.firstElement();
                        leftover.addElement(obj);
                        h.removeElement(obj);
                    }
                }
            }
        }
        return isValidEnding(leftover, pairCount);
    }

    /**
     * pairCount grows by 2 per pair. It passes with six pairs (12) whatever is left over, or with
     * two pairs (4) and nothing left, or with no pair and one loose tile. With one pair (2) and two
     * loose suited tiles it needs a neighbour or a one-gap partner: [13,14] and [17,19] pass, while
     * [18,20] fails.
     */
    private boolean isValidEnding(Vector hand, byte pairCount) {
        sortVector(hand);
        boolean result = false;

        if (pairCount != 12 && (pairCount != 4 || hand.size() != 0)) {
            if (hand.size() == 2 && pairCount == 2) {
                byte first = ((Byte) hand.firstElement()).byteValue();
                byte last = ((Byte) hand.lastElement()).byteValue();

                // Honours cannot wait on a sequence; the pair is sorted, so an honour in first
                // place means both tiles are honours.
                if (first < 30) {
                    result = (first % 10 != 9 && first + 1 == last)
                        || (first % 10 < 8 && first + 2 == last);
                }
            } else if (hand.size() == 1 && pairCount == 0) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    public boolean isChoosingDiscard() {
        return choosingDiscard;
    }

    // ================================================================
    // Cursor
    // ================================================================

    public void advanceCursor() {
        // Steps through the hand indices, then the lastTile slot at tiles.size(), then wraps to 0.
        // Example: with 13 tiles the cursor goes 12, 13, 0.
        cursor = (byte) (cursor != tiles.size() ? cursor + 1 : 0);
    }

    public void retreatCursor() {
        // Runs in reverse, with 0 wrapping to the lastTile slot.
        cursor = (byte) (cursor != 0 ? cursor - 1 : tiles.size());
    }

    // ================================================================
    // Chances computation
    // ================================================================

    public boolean canSelfKong() {
        // Collects kong options during the player's own turn and, unlike collectCandidates, leaves
        // types untouched. Each entry carries an index: types 0 and 2 an index into tiles, types 1
        // and 3 an index into melds, as applyAction expects.
        candidates = new Vector();

        addDrawnKongCandidate();
        addDrawnAddedKongCandidates();
        addHandKongCandidates();
        addHandAddedKongCandidates();

        return candidates.size() != 0;
    }

    private void addHandAddedKongCandidates() {
        // Finds a declared pung whose fourth copy is already in hand.
        for (byte i = 0; i < melds.size(); ++i) {
            Meld m = (Meld) melds.elementAt(i);
            if (m.getType() == 7 && tiles.contains(new Byte(m.getTile()))) {
                candidates.addElement(new Meld((byte) 3, i));
            }
        }
    }

    private void addHandKongCandidates() {
        // Works on a copy so that tiles keeps its order. Each pass looks at the first remaining
        // value and removes one copy of it, or all four when four are present. The stored index is
        // the first copy in tiles, which applyAction removes four times, so tiles must be sorted.
        // Fewer than four remaining tiles cannot hold a kong, and that ends the loop.
        Vector hand = copyTiles(tiles);
        while (hand.size() > 3) {
            Byte tile = (Byte) hand.firstElement();
            if (countTile(hand, tile) == 4) {
                for (byte i = 0; i < 4; ++i) hand.removeElement(tile);
                byte idx = (byte) tiles.indexOf(tile);
                candidates.addElement(new Meld((byte) 2, idx));
            } else {
                hand.removeElement(tile);
            }
        }
    }

    private void addDrawnAddedKongCandidates() {
        // Finds a declared pung that matches the drawn lastTile.
        for (byte i = 0; i < melds.size(); ++i) {
            Meld m = (Meld) melds.elementAt(i);
            if (m.getType() == 7 && m.getTile() == lastTile) {
                candidates.addElement(new Meld((byte) 1, i));
            }
        }
    }

    private void addDrawnKongCandidate() {
        // Three copies in hand plus lastTile make a concealed kong; the index of the first copy
        // goes to applyAction type 0.
        Byte tileVal = new Byte(lastTile);
        if (countTile(tiles, tileVal) == 3) {
            byte idx = (byte) tiles.indexOf(tileVal);
            candidates.addElement(new Meld((byte) 0, idx));
        }
    }

    // ================================================================
    // Seat
    // ================================================================

    public boolean isEastSeat() {
        // Compares the fixed seat, whereas isDealer returns a flag that setDealer can change.
        return seat == 0;
    }

    // ================================================================
    // Accessors
    // ================================================================

    public byte getCursor() {
        return cursor;
    }

    public void setCursor(byte c) {
        cursor = c;
    }

    public byte getLastTile() {
        return lastTile;
    }

    /**
     * lastTile becomes the tile taken from the wall and the cursor selects it whether or not the
     * hand completes.
     */
    public boolean takeTile(byte tile) {
        choosingDiscard = true;
        lastTile = tile;
        cursor = (byte) tiles.size();
        // The win test adds lastTile to a copy of the hand, so tiles itself does not change.
        return checkWinWithTile(lastTile);
    }

    // ================================================================
    // Win checking with an extra tile
    // ================================================================

    public boolean checkWinWithTile(byte tile) {
        // Tests whether tiles plus one more value split fully into sets with exactly one pair, or
        // into seven pairs, under one of four greedy orders. The copy is sorted first, so tiles
        // need not be. groups is left holding the winning split, or the partial split of order H
        // when every order fails.
        Vector hand = copyTiles(tiles);
        hand.addElement(new Byte(tile));
        sortVector(hand);

        // Orders differ in what they find. Example: for 11 11 11 12 13, order E takes the sequence
        // 11-13 and then the pair 11 and passes, while order F takes the triplet 11 and then
        // stalls at 12.
        return checkWinOrderE(hand)
            || checkWinOrderF(hand)
            || checkWinOrderG(hand)
            || checkWinOrderH(hand);
    }

    private boolean checkWinOrderH(Vector hand) {
        groups.removeAllElements();
        Vector h = copyTiles(hand);
        byte groupCount = 0;
        byte pairCount = 0;

        // The loop stops at the first tile that nothing can take, so groupCount is only ever 0 or
        // 1, and 1 means this order failed.
        while (groupCount == 0 && h.size() != 0) {
            if (!takeTripletFromEnd(h)) {
                if (takePairFromEnd(h)) {
                    pairCount = (byte) (pairCount + 2);
                } else if (!takeSequenceFromEnd(h)) {
                    groupCount++;
                }
            }
        }
        return isValidResult(groupCount, pairCount);
    }

    private boolean checkWinOrderG(Vector hand) {
        groups.removeAllElements();
        Vector h = copyTiles(hand);
        byte groupCount = 0;
        byte pairCount = 0;

        while (groupCount == 0 && h.size() != 0) {
            if (!takeSequenceFromEnd(h)) {
                if (!takeTripletFromEnd(h)) {
                    if (takePairFromEnd(h)) {
                        pairCount = (byte) (pairCount + 2);
                    } else {
                        groupCount++;
                    }
                }
            }
        }
        return isValidResult(groupCount, pairCount);
    }

    private boolean takePairFromEnd(Vector hand) {
        // Needs exactly two copies of the highest value; three or four copies do not make a pair
        // here.
        Byte last = (Byte) hand.lastElement();
        boolean result = false;

        if (countTile(hand, last) == 2) {
            result = true;
            for (byte i = 0; i < 2; ++i) {
                hand.removeElement(last);
            }
            groups.addElement(new Meld((byte) 12, last.byteValue()));
        }
        return result;
    }

    private boolean takeTripletFromEnd(Vector hand) {
        // Needs exactly three copies, so four copies of one value are never taken as a triplet
        // while all four remain.
        Byte last = (Byte) hand.lastElement();
        boolean result = false;

        if (countTile(hand, last) == 3) {
            result = true;
            for (byte i = 0; i < 3; ++i) {
                hand.removeElement(last);
            }
            groups.addElement(new Meld((byte) 11, last.byteValue()));
        }
        return result;
    }

    private boolean takeSequenceFromEnd(Vector hand) {
        // The highest tile ends the run, and honours above 30 are skipped. The group stores the
        // lowest tile, so the run 17-19 becomes type 10 on 17.
        Byte last = (Byte) hand.lastElement();
        boolean result = false;

        if (last.byteValue() <= 30) {
            Byte mid = new Byte((byte) (last.byteValue() - 1));
            Byte first = new Byte((byte) (last.byteValue() - 2));

            if (hand.contains(mid) && hand.contains(first)) {
                result = true;
                hand.removeElement(first);
                hand.removeElement(mid);
                hand.removeElement(last);
                groups.addElement(new Meld((byte) 10, first.byteValue()));
            }
        }
        return result;
    }

    private boolean checkWinOrderF(Vector hand) {
        groups.removeAllElements();
        Vector h = copyTiles(hand);
        byte groupCount = 0;
        byte pairCount = 0;

        while (groupCount == 0 && h.size() != 0) {
            if (!takeTripletFromStart(h)) {
                if (takePairFromStart(h)) {
                    pairCount = (byte) (pairCount + 2);
                } else if (!takeSequenceFromStart(h)) {
                    groupCount++;
                }
            }
        }
        return isValidResult(groupCount, pairCount);
    }

    private boolean checkWinOrderE(Vector hand) {
        groups.removeAllElements();
        Vector h = copyTiles(hand);
        byte groupCount = 0;
        byte pairCount = 0;

        while (groupCount == 0 && h.size() != 0) {
            if (!takeSequenceFromStart(h)) {
                if (!takeTripletFromStart(h)) {
                    if (takePairFromStart(h)) {
                        pairCount = (byte) (pairCount + 2);
                    } else {
                        groupCount++;
                    }
                }
            }
        }
        return isValidResult(groupCount, pairCount);
    }

    private boolean isValidResult(byte groupCount, byte pairCount) {
        // pairCount 2 is a single pair and 14 is seven pairs; any stalled tile fails the split.
        return groupCount == 0 && (pairCount == 2 || pairCount == 14);
    }

    private boolean takePairFromStart(Vector hand) {
        // Needs exactly two copies of the lowest value, mirroring takePairFromEnd.
        Byte first = (Byte) hand.firstElement();
        boolean result = false;

        if (countTile(hand, first) == 2) {
            result = true;
            for (byte i = 0; i < 2; ++i) {
                hand.removeElement(first);
            }
            groups.addElement(new Meld((byte) 12, first.byteValue()));
        }
        return result;
    }

    private boolean takeTripletFromStart(Vector hand) {
        // Needs exactly three copies of the lowest value, mirroring takeTripletFromEnd.
        Byte first = (Byte) hand.firstElement();
        boolean result = false;

        if (countTile(hand, first) == 3) {
            result = true;
            for (byte i = 0; i < 3; ++i) {
                hand.removeElement(first);
            }
            groups.addElement(new Meld((byte) 11, first.byteValue()));
        }
        return result;
    }

    // ================================================================
    // Utility methods
    // ================================================================

    private byte countTile(Vector v, Byte tileVal) {
        // Compares by byte value rather than by object, since equal tiles may be held in different
        // Byte objects.
        byte count = 0;
        for (byte i = 0; i < v.size(); ++i) {
            if (((Byte) v.elementAt(i)).byteValue() == tileVal.byteValue()) {
                count++;
            }
        }
        return count;
    }

    private boolean takeSequenceFromStart(Vector hand) {
        // The lowest tile starts the run. removeElement takes the first copy of each value, which
        // in a sorted hand is the lowest. Example: 14 14 15 16 becomes 14 after the run 14-16 is
        // taken.
        Byte first = (Byte) hand.firstElement();
        boolean result = false;

        if (first.byteValue() <= 30) {
            Byte second = new Byte((byte) (first.byteValue() + 1));
            Byte third = new Byte((byte) (first.byteValue() + 2));

            if (hand.contains(second) && hand.contains(third)) {
                result = true;
                hand.removeElement(first);
                hand.removeElement(second);
                hand.removeElement(third);
                groups.addElement(new Meld((byte) 10, first.byteValue()));
            }
        }
        return result;
    }

    private Vector copyTiles(Vector v) {
        // Builds a new Vector over the same Byte objects, so removals from the copy leave the
        // source intact.
        Vector result = new Vector();
        for (byte i = 0; i < v.size(); ++i) {
            Object obj = v.elementAt(i);
            result.addElement(obj);
        }
        return result;
    }

    public void sortTiles() {
        sortVector(tiles);
    }

    private void sortVector(Vector v) {
        // Sorts in ascending order in place by copying the values into a byte array,
        // exchange-sorting it and refilling v with new Byte objects.
        byte[] sorted = new byte[v.size()];
        for (byte i = 0; i < sorted.length; ++i) {
            sorted[i] = ((Byte) v.elementAt(i)).byteValue();
        }
        // exchange sort
        for (byte i = 0; i < sorted.length - 1; ++i) {
            for (byte j = (byte) (i + 1); j < sorted.length; ++j) {
                if (sorted[i] > sorted[j]) {
                    byte temp = sorted[i];
                    sorted[i] = sorted[j];
                    sorted[j] = temp;
                }
            }
        }
        v.removeAllElements();
        for (byte i = 0; i < sorted.length; ++i) {
            v.addElement(new Byte(sorted[i]));
        }
    }

    public void addTile(byte val) {
        // Appends without sorting; call sortTiles before isWinningHand or the index-based kong
        // code, which expect sorted tiles.
        tiles.addElement(new Byte(val));
    }

    public byte getTileAt(byte index) {
        return ((Byte) tiles.elementAt(index)).byteValue();
    }

    public int getTileCount() {
        return tiles.size();
    }

    public void addTiles(byte[] arr) {
        // Appends in array order without sorting, like addTile.
        for (byte i = 0; i < arr.length; ++i) {
            tiles.addElement(new Byte(arr[i]));
        }
    }

    public byte getSeat() {
        return seat;
    }
}
