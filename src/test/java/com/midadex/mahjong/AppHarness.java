package com.midadex.mahjong;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the real MJ in MicroEmulator without a window (one emulator per test JVM, the MIDlet
 * restarted for each test) and drives its MahjongCanvas.
 */
public abstract class AppHarness {
	protected static MJ app;
	protected static MahjongCanvas canvas;

	/** Starts the program anew; with wipe, every record store is deleted first. */
	protected static void start(boolean wipe) throws Exception {
		if (app == null) {
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory", "--appclassloader",
					"system", "com.midadex.mahjong.MJ" });
		}
		MIDlet old = app;
		if (old != null) {
			canvas.active = false;
			canvas.looping = false;
		}
		if (wipe) {
			while (MIDletBridge.getCurrentMIDlet() == null) {
				Thread.sleep(10);
			}
			String[] stores = RecordStore.listRecordStores();
			for (int i = 0; stores != null && i < stores.length; i++) {
				RecordStore.deleteRecordStore(stores[i]);
			}
		}
		if (old != null) {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		long end = System.currentTimeMillis() + 10000;
		MIDlet current;
		while ((current = MIDletBridge.getCurrentMIDlet()) == old || !(current instanceof MJ)
				|| !(Display.getDisplay(current).getCurrent() instanceof MahjongCanvas)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the MIDlet did not start");
			}
			Thread.sleep(10);
		}
		app = (MJ) current;
		canvas = (MahjongCanvas) Display.getDisplay(app).getCurrent();
	}

	/** Starts with empty stores and opens the main menu. */
	protected static void openMainMenu() throws Exception {
		start(true);
		menuFromTitle();
	}

	/** Waits for the title, then a key and the slide-in: the main menu. */
	protected static void menuFromTitle() throws Exception {
		waitScreen(1);
		key(-5);
		waitSub(12);
	}

	/**
	 * From the main menu: modes, campaign, new, its intro, lord 0 (刘备), then attack city 3 (洛阳)
	 * and wait for the deal to end on the player's first discard (stage 5).
	 */
	protected static void openTable() throws Exception {
		openLordPicker();
		key(-5);
		attack(3);
	}

	/** Starts afresh and opens a new campaign: the three lords. */
	protected static void openLordPicker() throws Exception {
		openMainMenu();
		openCampaign(true);
		waitScreen(3);
	}

	/** From the main menu: modes, campaign, then new (past its intro) or continue. */
	protected static void openCampaign(boolean newGame) throws Exception {
		key(-5);
		waitSub(22);
		key(-5);
		waitSub(62);
		if (newGame) {
			key(-3);
			key(-5);
			waitSub(66);
		}
		key(-5);
	}

	/** On the map, from city 0: moves to the city and attacks it, then waits for the table. */
	protected static void attack(int city) throws Exception {
		keys(-4, city);
		key(-5);
		waitScreen(5);
		waitStage(5);
	}

	/** Ends the battle on the table: the loser's points drop to 0 and the result is confirmed. */
	protected static void endBattle(boolean won) throws Exception {
		HandAnalyzer[] seats = seats();
		for (int i = 0; i < seats.length; i++) {
			if (seats[i].isEastSeat() != won) {
				seats[i].setScore(0);
			}
		}
		setField(canvas, "stage", new Byte((byte) 13));
		key(canvas.getKeyCode(Canvas.FIRE));
	}

	protected static int stage() throws Exception {
		return ((Byte) field(canvas, "stage")).byteValue();
	}

	protected static void waitStage(final int stage) throws Exception {
		waitFor("stage " + stage, new Check() {
			public boolean ok() throws Exception {
				return stage() == stage;
			}
		});
	}

	protected static HandAnalyzer[] seats() throws Exception {
		return (HandAnalyzer[]) field(canvas, "seats");
	}

	protected interface Check {
		boolean ok() throws Exception;
	}

	protected static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (screen " + canvas.screen + ", subState "
						+ canvas.subState + ")");
			}
			Thread.sleep(10);
		}
	}

	protected static void waitSub(final int subState) throws Exception {
		waitFor("subState " + subState, new Check() {
			public boolean ok() {
				return canvas.subState == subState;
			}
		});
	}

	protected static void waitScreen(final int screen) throws Exception {
		waitFor("screen " + screen, new Check() {
			public boolean ok() {
				return canvas.screen == screen;
			}
		});
	}

	protected static void key(int code) throws Exception {
		canvas.keyPressed(code);
		Thread.sleep(60);
	}

	protected static void keys(int code, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(code);
		}
	}

	/** A tap at a point of the 176x208 layout (the canvas adds its screen offsets back). */
	protected static void tap(int x, int y) throws Exception {
		canvas.pointerPressed(x + canvas.offsetX, y + canvas.offsetY);
		Thread.sleep(60);
	}

	protected static Object field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	protected static void setField(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}
}
