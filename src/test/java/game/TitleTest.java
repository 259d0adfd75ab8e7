/*
 * Checks the title flow from a bare start: the intro screen's phase and menu index, the help and
 * sound pages, the exit entry, and how pausing and showNotify treat the title music. Every test
 * waits for the intro screen before pressing any key.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TitleTest {
	private Emulator game;

	@Before
	public void start() throws Exception {
		game = Emulator.start();
		game.waitForScene("ui.intro.IntroScreen");
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	private int menuIndex() throws Exception {
		return ((Integer) Emulator.field(game.scene(), "menuIndex")).intValue();
	}

	private int phase() throws Exception {
		return ((Integer) Emulator.field(game.scene(), "screenPhase")).intValue();
	}

	@Test
	public void startShowsTheLogoThenTheTitle() throws Exception {
		assertEquals("1.2", game.get("control.GameState", "gameVersion"));
		assertEquals(Boolean.FALSE, game.get("control.GameState", "isDemo"));
		assertEquals(240, ((Integer) game.get("tools.ScreenMetrics", "screenWidth")).intValue());
		// Phase 0 is the menu.
		assertEquals(0, phase());
	}

	@Test
	public void menuMovesAndWrapsBothWays() throws Exception {
		// -3 from index 0 wraps to 4 and -4 wraps back to 0, so the menu has five entries.
		game.key(-3);
		assertEquals(4, menuIndex());
		game.key(-4);
		assertEquals(0, menuIndex());
		// Key 54 steps forward as -4 does, and 52 steps back as -3 does.
		game.key(54);
		game.key(54);
		assertEquals(2, menuIndex());
		game.key(52);
		assertEquals(1, menuIndex());
	}

	@Test
	public void helpOpensAndSoftKeyReturns() throws Exception {
		for (int i = 0; i < 3; i++) {
			game.key(-4);
		}
		game.key(-5);
		// Index 3 opens help in phase 3. After three ticks, -7 returns to phase 0 with the index
		// reset to 0.
		assertEquals(3, phase());
		Emulator.ticks(3);
		game.key(-7);
		assertEquals(0, phase());
		assertEquals(0, menuIndex());
	}

	@Test
	public void soundPageTogglesMusic() throws Exception {
		game.key(-4);
		game.key(-4);
		game.key(-5);
		// Index 2 opens the sound page in phase 2. Each -5 flips the music flag and creates or
		// drops the music object with it.
		assertEquals(2, phase());
		assertEquals(Boolean.TRUE, game.get("control.GameState", "musicEnabled"));
		assertNotNull(game.get("control.GameState", "music"));
		game.key(-5);
		assertEquals(Boolean.FALSE, game.get("control.GameState", "musicEnabled"));
		assertNull(game.get("control.GameState", "music"));
		game.key(-5);
		assertEquals(Boolean.TRUE, game.get("control.GameState", "musicEnabled"));
		assertNotNull(game.get("control.GameState", "music"));
		game.key(-7);
		assertEquals(0, phase());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		// -3 wraps to the last entry, 4, which is the exit.
		game.key(-3);
		game.display().keyPressed(-5);
		final Object canvas = Emulator.field(game.midlet, "canvas");
		// The canvas's running flag drops first, then the emulator clears the MIDlet's context.
		game.waitFor("the game loop's end", new Emulator.Check() {
			public boolean holds() throws Exception {
				return !((Boolean) Emulator.field(canvas, "running")).booleanValue();
			}
		});
		game.waitFor("the MIDlet's end", new Emulator.Check() {
			public boolean holds() {
				return org.microemu.MIDletBridge.getMIDletContext(game.midlet) == null;
			}
		});
	}

	@Test
	public void pauseStopsAndShowNotifyRestartsTheTitleTrack() throws Exception {
		// pauseApp drops the music object but keeps track 1. showNotify starts it again and marks
		// the canvas visible.
		org.microemu.MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
		assertNull(game.get("control.GameState", "music"));
		assertEquals(1, ((Integer) game.get("control.GameState", "musicTrack")).intValue());
		Object canvas = Emulator.field(game.midlet, "canvas");
		Emulator.call(canvas, "showNotify");
		assertNotNull(game.get("control.GameState", "music"));
		assertTrue(((Boolean) Emulator.field(canvas, "visible")).booleanValue());
	}
}
