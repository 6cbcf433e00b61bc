package com.midadex.mahjong;

/**
 * Billing stand-in. The premium SMS that unlocks the paid modes is not rebuilt here: confirm
 * always answers unpaid. The paid flags themselves are real RecordStore records ("sms" + mode),
 * so only code that calls record directly, such as a test, can set one.
 */
public class PaymentChecker {
	public static String smsBody = "";
	public static String smsSuffix = "";
	public static String smsKey = "";

	/**
	 * Would send the premium SMS; there is no billing here, so the answer is always unpaid.
	 */
	public static boolean confirm(String key, String body) {
		return false;
	}

	public static void record(String prefix, int mode) {
		GameCanvas.saveBuyFlag(prefix + mode, 1);
	}

	public static boolean isPaid(String name) {
		return GameCanvas.loadBuyFlag(name);
	}
}
