/*
 * Runs the game loop on its own thread: while the canvas is shown, every 80 ms it ticks the active
 * scene and repaints it. Key events go to that same scene and are mirrored in KeyFlags. Scenes sit
 * in static fields, so other code shares the current one. switchScene shows the progress panel and
 * builds the requested scene into pendingScene. showNotify starts the music for
 * GameState.musicTrack, and hideNotify marks the canvas hidden and passes that on to the scene.
 */
package control;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import tools.KeyFlags;
import tools.MidiPlayer;
import tools.ScreenMetrics;

import ui.game.StageController;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static ui.Panel activeScene = null;
	public static ui.Panel pendingScene = null;
	public static ui.Panel previousScene = null;
	public ui.Panel defaultScene = null;
	private Thread thread = null;
	private GameMIDlet midlet = null;
	private boolean visible = false; // skip rendering while hidden
	private int frameDelay = 80; // milliseconds
	private boolean running = false;

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;

		// Built first because switchScene shows it while a new scene is pending, and createScene
		// falls back to it.
		defaultScene = new ui.ProgressPanel(this);
		defaultScene.enter();

		activeScene = new ui.logo.LogoScreen(this);
		activeScene.enter();

		thread = new Thread(this);
		// The thread starts here, but it only ticks and paints once showNotify sets visible.
		thread.start();
	}

	// scene elements update
	private static void updateScene() {
		activeScene.tick();
	}

	// pass 1 keypress to active scene;
	// setFlag when pressed
	protected final void keyPressed(int keyCode) {
		// The scene handles the press before the flag is set, so inside its handler KeyFlags does
		// not yet show this key as down.
		activeScene.keyPressed(keyCode);
		KeyFlags.setFlag(keyCode);
	}

	// pass 1 keyreleased event to active scene
	// clear flag when released
	protected final void keyReleased(int keyCode) {
		activeScene.keyReleased(keyCode);
		KeyFlags.clearFlag(keyCode);
	}

	// change scene
	public final void switchScene(int id) {
		previousScene = activeScene;
		activeScene = defaultScene;
		// The new scene is only kept in pendingScene; this class never moves it into activeScene,
		// so the progress panel stays active until other code does.
		pendingScene = createScene(id);
		defaultScene.enter();
	}

	// scene creation 
	private ui.Panel createScene(int id) {
		switch (id) {
			case 3:
			case 9:
				return new ui.menu.CreditsScreen(this);

			case 1:
				return new ui.logo.LogoScreen(this);

			case 7:
				return new ui.intro.IntroScreen(this);

			case 4:
				return new StageController(this);
		}

		// Unknown ids, such as 2, give the progress panel; ids 3 and 9 both give the credits
		// screen.
		return defaultScene;
	}

	protected final void showNotify() {
		visible = true;

		MidiPlayer tmp = null;
		// Tracks 1, 2 and 3 play /2.mid, /1.mid and /0.mid; any other value returns and leaves the
		// current player alone. The old player is stopped and closed before being replaced.
		if (GameState.musicEnabled) {
			if (GameState.musicTrack == 1) {
				if (!GameState.musicEnabled) {
					return;
				}

				if (GameState.music != null) {
					GameState.music.stop();
					GameState.music.close();
					GameState.music = null;
				}
				tmp = new MidiPlayer("/2.mid", 0, -1);

			} else if (GameState.musicTrack == 2) {
				if (!GameState.musicEnabled) {
					return;
				}

				if (GameState.music != null) {
					GameState.music.stop();
					GameState.music.close();
					GameState.music = null;
				}
				tmp = new MidiPlayer("/1.mid", 0, -1);

			} else if (GameState.musicTrack == 3) {
				if (!GameState.musicEnabled) {
					return;
				}

				if (GameState.music != null) {
					GameState.music.stop();
					GameState.music.close();
					GameState.music = null;
				}
				tmp = new MidiPlayer("/0.mid", 0, -1);

			} else {
				return;
			}

			GameState.music = tmp;
			GameState.music.play();
		}
	}

	public final void hideNotify() {
		visible = false;
		activeScene.hide();
	}

	// animation-thread
	public final void run() {
		running = true;
		long currentTime = 0;
		long idleTime = 0;

		while (running) {
			currentTime = System.currentTimeMillis();

			if (visible) {
				updateScene();
				repaint();
			}

			// Sleeps for the rest of the frame: if tick and repaint took 30 ms, it sleeps 50 ms,
			// so a frame takes about 80 ms; a frame over 80 ms gets no sleep.
			if ((idleTime = System.currentTimeMillis() - currentTime) < frameDelay) {
				try {
					Thread.sleep(frameDelay - idleTime);
				} catch (Exception e) {
				}
			}
		}
	}

	public final void exit() {
		running = false;
		midlet.notifyDestroyed();
	}

	// render active scene
	public final void paint(Graphics g) {
		// Clips to the size that GameMIDlet.loadConfig reads before this canvas is built.
		g.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
		activeScene.paint(g);
	}
}
