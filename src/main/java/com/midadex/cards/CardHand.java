/*
 * Holds a small group of Byte card values with a type code. The three-card constructor leaves the
 * type at TYPE_NONE, while the one-card constructor stores the type it is given.
 */
package com.midadex.cards;

import java.util.Vector;

public class CardHand {

    public static final byte TYPE_NONE = 0;
    public static final byte TYPE_SINGLE = 1;
    public static final byte TYPE_PAIR = 2;

    /**
     * Raw Vector whose elements are the Byte objects passed to the constructors.
     */
    private Vector cards = new Vector(); // vector of Byte
    private byte type = TYPE_NONE;

    public CardHand(Byte byte1, Byte byte2, Byte byte3) {
        cards.addElement(byte1);
        cards.addElement(byte2);
        cards.addElement(byte3);
    }
    
    public CardHand(byte type, Byte byte1) {
        this.type = type;
        cards.addElement(byte1);
    }
    
    public byte getType() {
        return type;
    }
}
