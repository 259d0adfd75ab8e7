/*
 * Cutscene tests driven through the emulator. They walk a new game into scenes whose scripts run,
 * let the story scene play its commands, including a scripted battle, and check what the script
 * leaves in GameState, the player and the cutscene's figures. One test calls StoryScene.runScript
 * directly on a thread with a three-entry script to check that it ends. Another drives the credits
 * screen's pages and its exit.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class CutsceneTest {
	private Emulator game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/**
	 * Requires StageController to be the active scene, because mode is a static field that keeps
	 * its value while another scene shows.
	 */
	private void waitForStageMode(final int mode) throws Exception {
		game.waitFor("mode " + mode, new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.sceneName().equals("ui.game.StageController") && game.stageMode() == mode;
			}
		});
	}

	@Test
	public void cutsceneOnePlaysToItsEndAndBackToWalking() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		game.setElement(3, 2);
		Object player = game.get("control.GameState", "player");
		game.walkTo(0, 2);
		game.holdUntil(-2, "the exit to scene 1", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.stageMode() == 1;
			}
		});
		waitForStageMode(7);
		// Entering scene 1 this first time leaves one coin and sets unlocked[0].
		assertEquals(1, game.getInt("control.GameState", "coins"));
		assertTrue(((boolean[]) game.get("control.GameState", "unlocked"))[0]);
		Object story = Emulator.field(game.scene(), "storyScene");
		// the script's battle (12#2,1) comes after its walking, camera, placing, blackout and shake
		game.winBattle();
		// The script's battle is marked with battleOrigin 1, and once it is won the story resumes
		// in stage mode 7 rather than walking.
		assertEquals(1, game.getInt("control.GameState", "battleOrigin"));
		int gold = Emulator.intField(player, "gold");
		waitForStageMode(7);
		assertEquals(0, game.getInt("control.GameState", "battleOrigin"));
		// The script has moved past its battle command.
		assertTrue(Emulator.intField(story, "scriptIndex") >= 12);
		Object elder = ((java.util.Hashtable<?, ?>) Emulator.field(Emulator.field(story, "cartoon"), "npcs")).get("2");
		game.waitForWalking();
		assertEquals(1, game.getInt("control.GameState", "saveVersion"));
		// The script's remaining commands take 50 gold, give one of item slot 1, and leave the
		// elder at tile column 9.
		assertEquals(gold - 50, Emulator.intField(player, "gold"));
		assertEquals(1, ((int[][]) Emulator.field(player, "items"))[1][1]);
		assertEquals(9 * 16, Emulator.intField(elder, "x"));
	}

	/** A game whose quest and paid exit are done and cutscene 1 seen, taken into the town. */
	private void toCutsceneFour() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		game.setElement(3, 2);
		game.setElement(7, 2);
		((boolean[]) game.get("control.GameState", "unlocked"))[0] = true;
		game.walkToOverview();
		Emulator.ticks(7);
		game.key(-5);
		waitForStageMode(7);
		assertEquals(4, game.getInt("control.GameState", "coins"));
		game.waitForScene("ui.menu.CreditsScreen");
	}

	@Test
	public void aScriptEndingOnAChainedCommandEnds() throws Exception {
		game = Emulator.newGame();
		final Object story = game.type("ui.game.StoryScene").getConstructors()[0].newInstance(game.scene(),
				Emulator.field(game.scene(), "owner"));
		Object cartoon = game.type("elements.CartoonLoader").getConstructor().newInstance();
		Emulator.setField(cartoon, "script", new java.util.Vector<String>(java.util.Arrays.asList("9#1", "&", "10#")));
		Emulator.setField(story, "cartoon", cartoon);
		Emulator.setField(story, "scriptIndex", Integer.valueOf(0));
		// Runs on a daemon thread so that a script that never ends fails the test after two
		// seconds instead of blocking the test or the JVM.
		Thread script = new Thread() {
			public void run() {
				try {
					Emulator.call(story, "runScript");
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		script.setDaemon(true);
		script.start();
		script.join(2000);
		assertFalse(script.isAlive());
		// Index 3 is past all three entries, and the blackout flag shows that the last command
		// ran.
		assertEquals(3, Emulator.intField(story, "scriptIndex"));
		assertTrue(((Boolean) Emulator.field(story, "startBlackout")).booleanValue());
	}

	@Test
	public void cutsceneFourEndsOnTheCredits() throws Exception {
		toCutsceneFour();
		assertTrue(((boolean[]) game.get("control.GameState", "unlocked"))[3]);
	}

	@Test
	public void theCreditsFlipPagesAndGoToTheTitle() throws Exception {
		toCutsceneFour();
		final Object credits = game.scene();
		game.waitFor("the credits", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.intField(credits, "phase") == 6;
			}
		});
		// -7 flips the page, and a second press wraps back to the first page; -6 then leaves for
		// the title.
		game.key(-7);
		assertEquals(1, Emulator.intField(credits, "page"));
		game.key(-7);
		assertEquals(0, Emulator.intField(credits, "page"));
		game.key(-6);
		game.waitForScene("ui.intro.IntroScreen");
	}
}
