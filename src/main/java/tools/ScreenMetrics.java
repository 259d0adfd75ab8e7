/*
 * Shared screen size and midpoint; centres are computed once, when the class loads.
 */
package tools;

public final class ScreenMetrics {
	public static int screenWidth = 176;
	public static int screenHeight = 208;
	public static int centerX = screenWidth / 2;
	public static int centerY = screenHeight / 2;

	public static long startTime = 0L;

}
