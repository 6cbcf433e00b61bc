/*
 * Calls recordResult directly on a fresh app to check how conquest marks beaten generals, when the
 * campaign counts as won, and that practice marks nothing.
 */
package com.midadex.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** MJ's conquest and practice results. */
public class RulesTest extends AppHarness {

	@Before
	public void freshProgram() throws Exception {
		start(true);
	}

	@Test
	public void conquestMarksBeatenGeneralsUntilAllAreBeaten() throws Exception {
		app.setMode(1);
		app.settings.put("HUMAN", "4");
		// Beats generals 0 to 17 except 4, the player's own, and 9, which is kept for the last
		// battle, so beating 9 then completes the set.
		for (int g = 0; g < 18; g++) {
			if (g == 4 || g == 9) {
				continue;
			}
			app.targetCity = g;
			app.recordResult(0);
			assertTrue(MJ.isBeaten(g));
			assertEquals(-1, app.targetCity);
		}
		app.targetCity = 9;
		app.recordResult(1);
		assertFalse("a lost battle marks nobody", MJ.isBeaten(9));
		assertFalse(app.campaignWon);
		app.targetCity = 9;
		app.recordResult(0);
		assertTrue("all but the player's own general beaten", app.campaignWon);
		assertFalse("the marks are cleared for a new round", MJ.isBeaten(0) || MJ.isBeaten(9));
		app.setMode(2);
		app.targetCity = 7;
		app.recordResult(0);
		assertFalse("practice records nothing", MJ.isBeaten(7));
	}
}
