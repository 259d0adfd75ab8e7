package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game the way the README does, in-process in MicroEmulator's headless mode, and
 * reaches its classes through the MIDlet's own class loader.
 */
public final class Emulator {
	public final MIDlet midlet;
	private final ClassLoader loader;

	private Emulator(MIDlet midlet) {
		this.midlet = midlet;
		this.loader = midlet.getClass().getClassLoader();
	}

	public static Emulator start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/classes", "--resizableDevice",
				"240", "320", "control.GameMIDlet" });
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			if (m != null && m != before && m.getClass().getName().equals("control.GameMIDlet")) {
				return new Emulator(m);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the MIDlet did not start");
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases a key, as a player's tap does, and waits until the game has had both. */
	public void key(int code) throws Exception {
		display().keyPressed(code);
		display().keyReleased(code);
		sync();
	}

	/** Waits until the display's event queue has handed on everything sent before. */
	public void sync() throws Exception {
		final boolean[] done = new boolean[1];
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		waitFor("the key events", new Check() {
			public boolean holds() {
				return done[0];
			}
		});
	}

	public Class<?> type(String name) throws Exception {
		return Class.forName(name, true, loader);
	}

	public Object get(String className, String field) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	public void set(String className, String field, Object value) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static Object field(Object target, String field) throws Exception {
		Class<?> c = target.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	public static void setField(Object target, String field, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	public static Object call(Object target, String method) throws Exception {
		Class<?> c = target.getClass();
		while (true) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == 0) {
					m.setAccessible(true);
					return m.invoke(target);
				}
			}
			c = c.getSuperclass();
			if (c == null) {
				throw new NoSuchMethodException(method);
			}
		}
	}

	/** The scene the canvas shows now. */
	public Object scene() throws Exception {
		return get("control.GameCanvas", "activeScene");
	}

	public String sceneName() throws Exception {
		return scene().getClass().getName();
	}

	public interface Check {
		boolean holds() throws Exception;
	}

	/** Waits up to 15 seconds for a condition that the game's own thread brings about. */
	public void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			if (check.holds()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Lets the game run for a number of its 80 ms ticks. */
	public static void ticks(int n) throws Exception {
		Thread.sleep(80L * n);
	}

	public void waitForScene(final String className) throws Exception {
		waitFor(className, new Check() {
			public boolean holds() throws Exception {
				return sceneName().equals(className);
			}
		});
	}

	public int getInt(String className, String field) throws Exception {
		return ((Integer) get(className, field)).intValue();
	}

	public static int intField(Object target, String field) throws Exception {
		return ((Integer) field(target, field)).intValue();
	}

	/** Starts a new game from the title screen and waits for the walking scene of scene 23. */
	public static Emulator newGame() throws Exception {
		final Emulator game = start();
		game.waitForScene("ui.intro.IntroScreen");
		game.key(-5);
		game.waitForWalking();
		return game;
	}

	/** Waits for the walking scene (StageController mode 0) with its name banner up. */
	public void waitForWalking() throws Exception {
		waitFor("the walking scene", new Check() {
			public boolean holds() throws Exception {
				return sceneName().equals("ui.game.StageController") && stageMode() == 0
						&& getInt("ui.game.GameScreen", "mode") == 7;
			}
		});
	}

	/** Waits until the banner has opened and closes it with a key. */
	public void closeBanner() throws Exception {
		final Object screen = screen();
		waitFor("the banner", new Check() {
			public boolean holds() throws Exception {
				return intField(screen, "msgY") >= 8;
			}
		});
		key(-5);
	}

	/** The walking scene. */
	public Object screen() throws Exception {
		return field(scene(), "gameScreen");
	}

	/** The hero's feet in map pixels: x of its left edge, y of its top edge plus 16. */
	public int[] heroOnMap() throws Exception {
		Object screen = screen();
		Object hero = field(screen, "hero");
		Object map = field(screen, "map");
		// TileMap.getScrollX and getScrollY
		int scrollX = (intField(map, "startCol") + 1) * 16 + intField(map, "offsetX");
		int scrollY = (intField(map, "startRow") + 1) * 16 + intField(map, "offsetY");
		return new int[] { intField(hero, "x") + scrollX, intField(hero, "y") + scrollY + 16 };
	}

	/** Holds a key down until the check holds, then lets it go. */
	public void holdUntil(int code, String what, Check check) throws Exception {
		display().keyPressed(code);
		try {
			waitFor(what, check);
		} finally {
			display().keyReleased(code);
			sync();
		}
	}

	/** Holds a direction until the hero's feet reach a map tile's column (dx) or row (dy). */
	public void walkTo(final int axis, final int tile) throws Exception {
		final int now = heroOnMap()[axis] / 16;
		int code = axis == 0 ? (tile > now ? -4 : -3) : (tile > now ? -2 : -1);
		holdUntil(code, "tile " + tile, new Check() {
			public boolean holds() throws Exception {
				int p = heroOnMap()[axis];
				return tile > now ? p >= tile * 16 : p <= tile * 16;
			}
		});
	}

	/** StageController's mode: 0 walking, 1 a scene loading, 2 a battle, 3 the overview map, ... */
	public int stageMode() throws Exception {
		return getInt("ui.game.StageController", "mode");
	}

	/** From the start of scene 23 onto its exit to the overview map. */
	public void walkToOverview() throws Exception {
		walkTo(0, 14);
		holdUntil(-1, "the overview map", new Check() {
			public boolean holds() throws Exception {
				return stageMode() == 3;
			}
		});
	}

	/** From the start of scene 23 over its bottom-left exit into the village, scene 1. */
	public void walkToVillage() throws Exception {
		walkTo(0, 2);
		holdUntil(-2, "the exit to scene 1", new Check() {
			public boolean holds() throws Exception {
				return stageMode() == 1;
			}
		});
		waitForScene(1);
	}

	/** Waits until a scene has loaded and shows its banner. */
	public void waitForScene(final int number) throws Exception {
		waitFor("scene " + number, new Check() {
			public boolean holds() throws Exception {
				return getInt("control.GameState", "saveVersion") == number
						&& stageMode() == 0 && getInt("ui.game.GameScreen", "mode") == 7;
			}
		});
	}

	/** A new game taken over the overview map into the town, scene 19, with its banner closed. */
	public static Emulator newGameInTown() throws Exception {
		Emulator game = newGame();
		game.closeBanner();
		game.walkToOverview();
		ticks(7);
		game.key(-5);
		game.waitForScene(19);
		game.closeBanner();
		return game;
	}

	/** Sets a mission element's state, as a quest or a dialog command does. */
	public void setElement(int id, int state) throws Exception {
		Object scenes = field(get("ui.game.StageController", "missionData"), "scenes");
		setField(((java.util.Hashtable<?, ?>) scenes).get(Integer.toString(id)), "type", Integer.valueOf(state));
	}

	/** Wins the battle that is on: strikes until every enemy is down. */
	public void winBattle() throws Exception {
		waitFor("the battle", new Check() {
			public boolean holds() throws Exception {
				return stageMode() == 2;
			}
		});
		Object battle = field(scene(), "mapScene");
		for (int n = 0; n < 2000 && field(battle, "result") == null; n++) {
			key(-5);
		}
	}

	/** Ends the game's thread so that it does not run on beside the next test's game. */
	public void stop() throws Exception {
		Object canvas = field(midlet, "canvas");
		setField(canvas, "running", Boolean.FALSE);
	}
}
