/*
 * Checks the gate in front of the two paid modes: with its flag recorded through PaymentChecker, a
 * mode opens its general picker (screen 3), and without it the prompt (screen 31) comes up.
 * openMode and openConquest walk from a fresh start through the main menu to the modes panel
 * (sub-state 22), and the conquest test then works the picker grid.
 */
package com.midadex.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Conquest (争霸) and practice (练习) behind the SMS gates, and their general pickers. */
public class PaidModesTest extends AppHarness {

	/**
	 * Starts with only the given mode paid (-1 none), then from the main menu to the modes panel
	 * and its entry 1 (conquest) or 2 (practice).
	 */
	private static void openMode(int entry, int paid) throws Exception {
		start(true);
		if (paid >= 0) {
			// Stores the flag "sms" + paid, for example sms1 for conquest, which isPaid("sms1")
			// reads back.
			PaymentChecker.record("sms", paid);
		}
		menuFromTitle();
		key(-5);
		waitSub(22);
		keys(-3, entry);
		key(-5);
	}

	private static void openConquest(boolean continued, int paid) throws Exception {
		openMode(1, paid);
		waitSub(72);
		if (continued) {
			key(-5);
		} else {
			key(-3);
			key(-5);
			waitSub(76);
			key(-5);
		}
	}

	@Test
	public void paidModesOpenTheirPickersAndUnpaidOnesThePrompt() throws Exception {
		openMode(2, 1);
		waitScreen(31);
		openMode(2, 2);
		waitScreen(3);
		assertEquals(2, app.getMode());
		openConquest(true, 1);
		waitScreen(3);
		assertEquals("no general saved: the grid opens at its first portrait", 0, canvas.getSelectedIndex());
	}

	@Test
	public void smsPromptAsksBillingAndGoesBack() throws Exception {
		openConquest(false, -1);
		waitScreen(31);
		tap(88, 100);
		assertEquals("unpaid: back to the menu", 1, canvas.screen);
		assertFalse(PaymentChecker.isPaid("sms1"));
		openConquest(true, -1);
		waitScreen(31);
		key(-5);
		assertEquals(1, canvas.screen);
	}

	@Test
	public void conquestPicksOwnGeneralThenAnOpponentSkippingTheBeaten() throws Exception {
		openConquest(false, 1);
		waitScreen(3);
		// Saved before the opponent is picked, so the picker's -4 step skips general 2 as beaten
		// as well as 1, the player's own.
		MahjongCanvas.saveRecord("renwu2", 0, 0);
		key(-4);
		key(-5);
		assertEquals("1", app.settings.get("HUMAN"));
		key(-4);
		assertEquals("skips itself and the beaten 2", 3, canvas.getOpponentIndex());
		key(-5);
		waitScreen(5);
		assertEquals(3, app.targetCity);
		assertEquals("3", app.settings.get("HANDHELD"));
		assertTrue(seats()[1].getScore() > 0);
	}
}
