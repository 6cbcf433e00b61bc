package com.midadex.mahjong;

/**
 * One meld, group or claim option: a type code and the tile value (or index) it refers to.
 */
public class Meld {

    private byte type;
    private byte tile;

    public Meld(byte type, byte tile) {
        this.type = type;
        this.tile = tile;
    }

    public byte getType() {
        return type;
    }

    public byte getTile() {
        return tile;
    }

    public void setType(byte type) {
        this.type = type;
    }
}
