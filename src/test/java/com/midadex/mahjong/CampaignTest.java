/*
 * Drives the campaign through the real MIDlet and reads MJ's fields after each key press or tap.
 * It covers picking a lord, a city's defenders fought in turn until the city changes owner, and
 * the lord and owners saved to the juqing store and read back by continue.
 */
package com.midadex.mahjong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The campaign (剧情). */
public class CampaignTest extends AppHarness {
	/**
	 * resetOwners gives city c to lord c/3, so cities 0-2, 3-5 and 6-8 belong to lords 0, 1 and 2.
	 */
	private static final byte[] FRESH = { 0, 0, 0, 1, 1, 1, 2, 2, 2 };

	@Test
	public void newCampaignPicksALordThenShowsTheMap() throws Exception {
		openLordPicker();
		assertEquals(-1, app.currentLord);
		assertFalse(app.campaignStarted);
		tap(100, 120);
		assertEquals("孙权", 10, app.currentLord);
		assertTrue(app.campaignStarted);
		assertArrayEquals(FRESH, app.cityOwners);
		// saveCampaign writes the lord's general as record 1 and the owners of cities 0-8 as
		// records 2-10, so record 10 holds city 8's owner, 2.
		RecordStore saved = RecordStore.openRecordStore("juqing", false);
		assertEquals(10, saved.getRecord(1)[0]);
		assertEquals(2, saved.getRecord(10)[0]);
		saved.closeRecordStore();
		tap(130, 95);
		tap(130, 95);
		assertEquals("建业 is his own: no attack", 6, canvas.cursor);
		assertEquals(3, canvas.screen);
	}

	@Test
	public void defendersChainAndTheLastCityWinsTheCampaign() throws Exception {
		openLordPicker();
		key(-5);
		PaymentChecker.record("sms", 0);
		byte[] owners = { 0, 0, 0, 1, 0, 0, 0, 0, 0 };
		System.arraycopy(owners, 0, app.cityOwners, 0, owners.length);
		attack(3);
		// cityGenerals[3] is {6, 5}. After 6 is beaten, recordResult sets targetCity to 5 and
		// returns before any owner changes, so city 3 stays with lord 1.
		assertEquals("洛阳's first defender", "6", app.settings.get("DIREN"));
		endBattle(true);
		waitStage(5);
		assertEquals("曹操 defends it last", "5", app.settings.get("DIREN"));
		assertEquals(1, app.cityOwners[3]);
		endBattle(true);
		waitScreen(30);
		assertEquals(0, app.cityOwners[3]);
		assertTrue(app.campaignWon);
	}

	@Test
	public void aLostBattleCapturesNothingAndContinueRestoresTheCampaign() throws Exception {
		openTable();
		endBattle(false);
		waitScreen(1);
		assertEquals(1, app.cityOwners[3]);
		menuFromTitle();
		openCampaign(true);
		waitScreen(3);
		tap(100, 120);
		attack(4);
		assertEquals("孙权 is lord 2", "2", app.settings.get("JUNZHU"));
		endBattle(true);
		waitScreen(31);
		start(false);
		assertEquals(-1, app.currentLord);
		menuFromTitle();
		openCampaign(false);
		waitScreen(3);
		assertEquals(10, app.currentLord);
		// City 4's only defender is 7, so one win hands it to lord 10/5 = 2.
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 2, 1, 2, 2, 2 }, app.cityOwners);
		// the lord confirmed again: city 4, now his own, stays untouched; an enemy city is fought as before
		key(-5);
		keys(-4, 4);
		key(-5);
		assertEquals(3, canvas.screen);
		assertEquals(-1, app.targetCity);
		// Undoes the four moves, because attack counts its moves from city 0.
		keys(-3, 4);
		attack(1);
		assertEquals("2", app.settings.get("JUNZHU"));
	}
}
