/*
 * Holds global game state in static fields that are shared across the program; RecordManager saves
 * the player, unlock flags and scores from here, and GameCanvas picks music from musicEnabled and
 * musicTrack.
 */
package control;

import elements.Unit;

import tools.MidiPlayer;

public final class GameState {

	public static int saveVersion = 1;
	public static int stage = 4;
	public static String gameTitle = null;
	public static String gameVersion = null;
	public static String gameName = null;
	public static boolean isDemo = false;
	public static int checksum = 0;
	public static MidiPlayer music = null;
	public static Unit player = null;
	public static boolean paused = false;
	public static int score = 0;
	public static int highScore = 0;
	public static boolean musicEnabled = true;
	public static boolean gameOver = false;
	public static boolean hasSave = false;
	public static int musicTrack = 0;
	public static boolean started = false;
	public static int coins = 0;
	public static int enemyCount = 0;
	public static int enemyKind = 0;
	public static int battleOrigin = 0;
	public static boolean[] unlocked;

	static {
		// Its length of 4 sets how many flags record 2 of the save store holds.
		unlocked = new boolean[4];
	}
}
