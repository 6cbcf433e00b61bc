/*
 * Drives the MIDlet through its splash, title, main menu, settings, help and exit with key presses
 * and taps, checking the canvas's screen, subState and cursor. Settings reach the next launch
 * through app.settings, which the sound and settings tests check by relaunching with start(false).
 */
package com.midadex.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, main menu, settings, help and about, exit. */
public class MenuTest extends AppHarness {

	/** Records which music the canvas asks for. */
	static class MusicLog extends Sound {
		Vector played = new Vector();

		public void play(int n) {
			played.addElement(new Integer(n));
		}
	}

	private static MusicLog splashThenTitle() throws Exception {
		assertEquals("the splash shows first", 0, canvas.screen);
		// Installed before waitScreen(1), so the title's music request reaches the log.
		MusicLog log = new MusicLog();
		app.sound = log;
		waitScreen(1);
		assertEquals("the title waits for a key", 0, canvas.subState);
		return log;
	}

	@Test
	public void startShowsSplashThenTitleWithMusicWhenSoundIsOn() throws Exception {
		start(true);
		assertEquals(1, splashThenTitle().played.size());
		app.settings.put("SOUND_SWITCH", "false");
		app.settings.save();
		start(false);
		assertTrue(splashThenTitle().played.isEmpty());
	}

	@Test
	public void mainMenuMovesSelectsAndGoesBack() throws Exception {
		openMainMenu();
		// From entry 0, -3 steps back with wrap-around: five presses give 3, 2, 1, 0, 3, so there
		// are four entries; five KEY_NUM2 presses step forward from 3 back to 0.
		keys(-3, 5);
		assertEquals("four entries", 3, canvas.cursor);
		keys(Canvas.KEY_NUM2, 5);
		assertEquals(0, canvas.cursor);
		key(-5);
		waitSub(22);
		key(Canvas.KEY_NUM3);
		waitSub(12);
		tap(110, 130);
		waitSub(32);
	}

	@Test
	public void settingsAreSavedAndReadAtTheNextStart() throws Exception {
		openMainMenu();
		key(-3);
		key(-5);
		waitSub(32);
		key(-5);
		key(-3);
		key(-5);
		assertFalse(app.soundOn);
		assertFalse(app.animationOn);
		key(Canvas.KEY_NUM3);
		waitSub(12);
		start(false);
		assertFalse(app.soundOn);
		assertFalse(app.animationOn);
		waitScreen(1);
		key(-5);
		waitSub(12);
		// One -3 press from entry 0 wraps to entry 3, the settings row; the two taps turn both
		// switches back on and tap(5, 5) returns to the menu.
		keys(-3, 1);
		key(-5);
		waitSub(32);
		tap(100, 120);
		tap(40, 120);
		tap(5, 5);
		waitSub(12);
		start(false);
		assertTrue(app.soundOn);
		assertTrue(app.animationOn);
	}

	@Test
	public void helpPagesAndAbout() throws Exception {
		openMainMenu();
		keys(-3, 2);
		key(-5);
		waitSub(42);
		keys(-3, 3);
		assertEquals("two entries", 1, canvas.cursor);
		key(-5);
		waitSub(45);
		key(-5);
		waitSub(42);
		key(-5);
		waitSub(48);
		keys(-3, 3);
		assertEquals("page 4", 3, canvas.cursor);
		key(-3);
		assertEquals("back to page 1", 0, canvas.cursor);
		key(-4);
		assertEquals(3, canvas.cursor);
		key(Canvas.KEY_NUM3);
		waitSub(42);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		openMainMenu();
		keys(-3, 3);
		key(-5);
		// The MIDlet counts as ended once the canvas is inactive and the bridge no longer reports
		// app as the current MIDlet.
		waitFor("the MIDlet to end", new Check() {
			public boolean ok() {
				return !canvas.active && MIDletBridge.getCurrentMIDlet() != app;
			}
		});
	}
}
