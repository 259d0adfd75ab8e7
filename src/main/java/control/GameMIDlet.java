/*
 * Application entry point: reads the screen size and game identity from a bundled resource, then
 * builds the canvas and shows it when the app starts. Pausing hides the canvas so its loop stops
 * ticking.
 */
package control;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import tools.ScreenMetrics;

public class GameMIDlet extends MIDlet {

	private GameCanvas canvas = null;
	private Display display = null;

	public GameMIDlet() {
		ScreenMetrics.startTime = System.currentTimeMillis();

		// app configuration
		GameMIDlet.loadConfig();

		canvas = new GameCanvas(this);
		display = Display.getDisplay(this);
	}

	protected void startApp() {
		display.setCurrent(canvas);
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	public static void loadConfig() {
		InputStream is = new Object().getClass().getResourceAsStream("/scnb.png");

		DataInputStream is1 = new DataInputStream(is);

		try {
			// After this header come three modified-UTF strings and one int, read in fixed order.
			is1.skip(20);        // header
			String str = is1.readUTF();
			// Width is the first three characters and height runs from index 4 on: "176x208" gives
			// 176 and 208, so the centre is 88, 104.
			ScreenMetrics.screenWidth = Integer.parseInt(str.substring(0, 3));
			ScreenMetrics.screenHeight = Integer.parseInt(str.substring(4, str.length()));
			ScreenMetrics.centerX = ScreenMetrics.screenWidth >> 1;
			ScreenMetrics.centerY = ScreenMetrics.screenHeight >> 1;
			GameState.gameTitle = is1.readUTF();
			str = is1.readUTF();
			// "121Game" would give version "1.2", demo true and name "Game".
			GameState.gameVersion = str.substring(0, 1);
			GameState.gameVersion += ".";
			GameState.gameVersion += str.substring(1, 2);
			GameState.isDemo = str.substring(2, 3).equals("1") ? true : false;
			GameState.gameName = str.substring(3, str.length());
			GameState.checksum = is1.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
