/*
 * Checks walking, map scrolling, a wall, an exit and the overview map, each test from a new game.
 * Each test creates its own game, so the teardown stops it only when one was made.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class WorldTest {
	private Emulator game;

	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void newGameWalksInSceneTwentyThreeAfterItsBanner() throws Exception {
		game = Emulator.newGame();
		// A new game starts in scene 23, stage 0, with the hero at column 8 and row 12, stored in
		// pixels at 16 per tile.
		assertEquals(23, game.getInt("control.GameState", "saveVersion"));
		assertEquals(0, game.getInt("control.GameState", "stage"));
		assertEquals(8 * 16, game.heroOnMap()[0]);
		assertEquals(12 * 16, game.heroOnMap()[1]);
		game.closeBanner();
		assertEquals(0, game.getInt("ui.game.GameScreen", "mode"));
	}

	@Test
	public void arrowsMoveTheHeroScrollTheMapAndAWallStopsTheStep() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		final Object map = Emulator.field(game.screen(), "map");
		// Holding -4 moves the hero right past x 128 until the map's first shown column is above
		// 0.
		game.holdUntil(-4, "the map to scroll", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.intField(map, "startCol") > 0;
			}
		});
		assertTrue(game.heroOnMap()[0] > 8 * 16);
		// The wall of scene 23 runs along row 14 from column 12; the hero stops on row 13.
		game.walkTo(0, 13);
		game.display().keyPressed(-2);
		Emulator.ticks(12);
		// y is taken after 12 ticks of holding -2 and must not change over 4 more.
		int[] stopped = game.heroOnMap();
		Emulator.ticks(4);
		game.display().keyReleased(-2);
		game.sync();
		assertEquals(stopped[1], game.heroOnMap()[1]);
		// Adding 14 and dividing by 16 puts the stopped y on row 13; a y of 199, for example,
		// gives 213 / 16 = 13.
		assertEquals(13, (stopped[1] + 14) / 16);
	}

	@Test
	public void anExitLoadsTheSceneAndStageItNames() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		game.walkToVillage();
		// The village exit loads stage 1 with the hero at column 5 and row 5.
		assertEquals(1, game.getInt("control.GameState", "stage"));
		assertEquals(5 * 16, game.heroOnMap()[0]);
		assertEquals(5 * 16, game.heroOnMap()[1]);
	}

	@Test
	public void overviewMapMovesBetweenPointsAndEntersOpenOnes() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		game.walkToOverview();
		// The overview map is scene 0.
		assertEquals(0, game.getInt("control.GameState", "saveVersion"));
		Object stage = game.scene();
		// -3 selects point 4; -2 and then -4 select point 1.
		game.key(-3);
		assertEquals(4, Emulator.intField(stage, "selected"));
		game.key(-2);
		game.key(-4);
		assertEquals(1, Emulator.intField(stage, "selected"));
		// Seven ticks pass before -5 enters point 1.
		Emulator.ticks(7);
		game.key(-5);
		game.waitForScene(1);
		// Point 1 loads scene 1 in stage 0, with the hero at x 160.
		assertEquals(0, game.getInt("control.GameState", "stage"));
		assertEquals(10 * 16, game.heroOnMap()[0]);

		game.closeBanner();
		game.walkTo(0, 10);
		// Walking -2 from column 10 returns to the overview, mode 3, with point 1 still selected.
		// From there, -1 and -5 lead to scene 19.
		game.holdUntil(-2, "the overview map", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.stageMode() == 3;
			}
		});
		assertEquals(1, Emulator.intField(stage, "selected"));
		game.key(-1);
		Emulator.ticks(7);
		game.key(-5);
		game.waitForScene(19);
	}

	@Test
	public void aLockedPointShowsItsMessageUntilTheNextKey() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		game.walkToOverview();
		assertEquals(0, game.getInt("control.GameState", "saveVersion"));
		Object stage = game.scene();
		// Two -4 presses select point 2, which is locked.
		game.key(-4);
		game.key(-4);
		Emulator.ticks(7);
		game.key(-5);
		// -5 on the locked point shows its message and turns input off.
		assertFalse(((Boolean) Emulator.field(stage, "inputEnabled")).booleanValue());
		assertEquals("\u4e0d\u53ef\u8fdb\u5165!", Emulator.field(stage, "message"));
		// The next key only clears the message: the selection stays at 2 and the mode at 3.
		game.key(-4);
		assertTrue(((Boolean) Emulator.field(stage, "inputEnabled")).booleanValue());
		assertEquals(2, Emulator.intField(stage, "selected"));
		assertEquals(3, game.stageMode());
	}
}
