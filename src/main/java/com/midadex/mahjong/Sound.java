package com.midadex.mahjong;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Looping music through javax.microedition.media; music n is the resource /music<n>.wav. Where
 * the machine has no audio the player fails and the game goes on silent.
 */
public class Sound {
	private Player[] players = new Player[1];

	public void play(int n) {
		try {
			if (players[n] == null) {
				players[n] = Manager.createPlayer(getClass().getResourceAsStream("/music" + n + ".wav"), "audio/x-wav");
				players[n].realize();
				players[n].setLoopCount(-1);
			}
			players[n].start();
		} catch (Throwable e) {
			System.err.println("no sound: " + e);
		}
	}

	public void stop(int n) {
		try {
			if (players[n] != null) {
				players[n].stop();
			}
		} catch (Throwable e) {
			System.err.println("no sound: " + e);
		}
	}
}
