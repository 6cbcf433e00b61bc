package com.midadex.mahjong;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: loads the settings, starts the music and shows MahjongCanvas. It also keeps the
 * campaign (lord, city owners and defenders) and the conquest results.
 */
public class MJ extends MIDlet {
	public static final int GENERAL_COUNT = 18;
	public Settings settings;
	public Sound sound;
	public boolean soundOn;
	public boolean animationOn;
	private int mode;
	/**
	 * -1 while no lord is chosen, else the lord's general 0, 5 or 10.
	 */
	public int currentLord;
	public boolean campaignStarted;
	public boolean campaignWon;
	/**
	 * Owner of each city: 0, 1, 2 for the lords 0, 5, 10.
	 */
	public byte[] cityOwners = new byte[9];
	/**
	 * Defenders of each city, fought in order. Home cities 0, 3 and 6 hold their lord last.
	 */
	public int[][] cityGenerals = new int[9][];
	/**
	 * Set by the canvas to the attacked city (mode 0) or opponent (modes 1, 2); after
	 * recordResult the next general to fight at once, or -1.
	 */
	public int targetCity;
	public int[] generals = new int[GENERAL_COUNT];

	protected void startApp() {
		if (settings != null) {
			return;
		}
		settings = new Settings();
		soundOn = !"false".equals(settings.get("SOUND_SWITCH"));
		animationOn = !"false".equals(settings.get("ANI_SWITCH"));
		if (settings.get("HUMAN") == null) {
			settings.put("HUMAN", "-1");
		}
		sound = new Sound();
		for (int c = 0; c < cityGenerals.length; c++) {
			int lord = c / 3 * 5;
			cityGenerals[c] = c % 3 == 0 ? new int[] { lord + 1, lord } : new int[] { lord + 1 + c % 3 };
		}
		resetOwners();
		for (int g = 0; g < generals.length; g++) {
			generals[g] = 5000;
		}
		currentLord = -1;
		targetCity = -1;
		Display.getDisplay(this).setCurrent(new MahjongCanvas(this));
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	private void resetOwners() {
		for (int c = 0; c < cityOwners.length; c++) {
			cityOwners[c] = (byte) (c / 3);
		}
	}

	/**
	 * Starts a new campaign as lord c (0, 1, 2 for the generals 0, 5, 10).
	 */
	public void selectLord(int c) {
		currentLord = 5 * c;
		resetOwners();
		targetCity = -1;
		campaignWon = false;
		saveCampaign();
	}

	/**
	 * Records the end of a battle: r is 0 when the player won, 1 when lost.
	 */
	public void recordResult(int r) {
		int beaten = targetCity;
		targetCity = -1;
		if (r != 0) {
			return;
		}
		if (mode == 0) {
			// The general just fought is DIREN; the city is the one he defends.
			int general = Integer.parseInt(settings.get("DIREN"));
			for (int c = 0; c < cityGenerals.length; c++) {
				for (int i = 0; i < cityGenerals[c].length; i++) {
					if (cityGenerals[c][i] != general) {
						continue;
					}
					if (i + 1 < cityGenerals[c].length) {
						targetCity = cityGenerals[c][i + 1];
						return;
					}
					cityOwners[c] = (byte) (currentLord / 5);
				}
			}
			campaignWon = true;
			for (int c = 0; c < cityOwners.length; c++) {
				campaignWon &= cityOwners[c] == currentLord / 5;
			}
			saveCampaign();
		} else if (mode == 1) {
			MahjongCanvas.saveRecord("renwu" + beaten, 0, 0);
			String human = settings.get("HUMAN");
			campaignWon = true;
			for (int g = 0; g < GENERAL_COUNT; g++) {
				campaignWon &= ("" + g).equals(human) || isBeaten(g);
			}
			for (int g = 0; campaignWon && g < GENERAL_COUNT; g++) {
				try {
					RecordStore.deleteRecordStore("renwu" + g);
				} catch (Exception e) {
					// not beaten
				}
			}
		}
	}

	static boolean isBeaten(int general) {
		try {
			RecordStore.openRecordStore("renwu" + general, false).closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void saveCampaign() {
		try {
			RecordStore.deleteRecordStore("juqing");
		} catch (Exception e) {
			// no campaign saved yet
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("juqing", true);
			rs.addRecord(new byte[] { (byte) currentLord }, 0, 1);
			for (int c = 0; c < cityOwners.length; c++) {
				rs.addRecord(cityOwners, c, 1);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			System.err.println("campaign not saved: " + e);
		}
	}
}
