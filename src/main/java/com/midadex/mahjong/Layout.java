/*
 * Gives the canvases named access to the coordinate tables and the general names held in
 * GeneralData. Each field refers to the GeneralData array itself, so writes into an array show
 * through both names.
 */
package com.midadex.mahjong;

import com.midadex.cards.GeneralData;

/**
 * Screen positions under the names the canvases read; each field is the GeneralData table that
 * holds the values.
 */
public class Layout {
	/**
	 * The references are read once, when Layout is initialized, so a GeneralData field reassigned
	 * after that is not seen through these names.
	 */
	public static final int[] portraitX = GeneralData.offsets;
	public static final int[] portraitY = GeneralData.weights;
	public static final int[] handX = GeneralData.rangeI;
	public static final int[] handY = GeneralData.rangeG;
	public static final int[] discardX = GeneralData.rangeJ;
	public static final int[] discardY = GeneralData.rangeH;
	public static final int[] skillBarPos = GeneralData.rangeA;
	public static final int[] resultX = GeneralData.rangeDo;
	public static final int[] resultY = GeneralData.rangeIf;
	public static final int[] scoreX = GeneralData.rangeN;
	public static final int[] scoreY = GeneralData.rangeM;
	public static final int[] windX = GeneralData.rangeT;
	public static final int[] windY = GeneralData.rangeS;
	public static final int[] meldX = GeneralData.rangeByte;
	public static final int[] meldY = GeneralData.rangeGoto;
	public static final int[] readyX = GeneralData.rangeLong;
	public static final int[] readyY = GeneralData.rangeCase;
	public static final String[][] generalNames = GeneralData.descriptions;
}
