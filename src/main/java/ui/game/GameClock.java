package ui.game;

/**
 * The clock that the crack prompts compare with ScreenMetrics.startTime.
 */
public final class GameClock {

	public static long currentTime() {
		return System.currentTimeMillis();
	}
}
