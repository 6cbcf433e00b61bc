package com.midadex.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.midadex.cards.CardHand;
import com.midadex.cards.GeneralData;

/** MJ's conquest and practice results, the settings store, and 001_cards as a library (job 21). */
public class RulesTest extends AppHarness {

	@Before
	public void freshProgram() throws Exception {
		start(true);
	}

	@Test
	public void conquestMarksBeatenGeneralsUntilAllAreBeaten() throws Exception {
		app.setMode(1);
		app.settings.put("HUMAN", "4");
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

	@Test
	public void campaignCityFallsOnlyWithItsLastDefender() throws Exception {
		app.setMode(0);
		app.selectLord(1);
		assertEquals(5, app.currentLord);
		app.settings.put("DIREN", "" + app.cityGenerals[6][0]);
		app.targetCity = 6;
		app.recordResult(0);
		assertEquals("孙权 defends 建业 last", 10, app.targetCity);
		assertEquals(2, app.cityOwners[6]);
		app.settings.put("DIREN", "10");
		app.recordResult(0);
		assertEquals(-1, app.targetCity);
		assertEquals(1, app.cityOwners[6]);
		assertFalse(app.campaignWon);
	}

	@Test
	public void settingsKeepTheirValuesAcrossLoads() throws Exception {
		Settings settings = new Settings();
		assertNull(settings.get("WIND"));
		settings.put("WIND", "2");
		settings.put("BANKER", "HUMAN");
		settings.put("BANKER", "HANDHELD");
		settings.save();
		Settings loaded = new Settings();
		assertEquals("2", loaded.get("WIND"));
		assertEquals("HANDHELD", loaded.get("BANKER"));
	}

	@Test
	public void cardsTablesAreReadThroughLayout() {
		assertSame(GeneralData.offsets, Layout.portraitX);
		assertEquals(31, Layout.portraitX[5]);
		assertEquals(71, Layout.portraitY[5]);
		assertEquals(18, Layout.generalNames.length);
		assertEquals("\u66f9  \u64cd", Layout.generalNames[5][0]);
		assertEquals(CardHand.TYPE_PAIR, new CardHand(CardHand.TYPE_PAIR, new Byte((byte) 5)).getType());
		assertEquals(CardHand.TYPE_NONE, new CardHand(new Byte((byte) 1), new Byte((byte) 2), new Byte((byte) 3)).getType());
	}
}
