/*
 * Battle tests that run the whole game in the emulator. Each test reaches a place where battles
 * happen and sets fields of GameState or its player by reflection, either to force a battle soon
 * or to fix its outcome. It then reads the battle's enemies, hp and result through the stage's
 * mapScene. Wins are checked for rewards, level-up and the return to walking or to a dialog, and
 * the lowest damage each side can deal is checked against the 1-point floor. The @After hook stops
 * each game's thread so it does not run beside the next test.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class BattleTest {
	private Emulator game;
	private Object player;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/** A new game whose quest is done, taken over the overview map's point 2 into scene 8. */
	private void toSceneEight() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		game.setElement(3, 2);
		game.walkToOverview();
		game.key(-4);
		game.key(-4);
		Emulator.ticks(7);
		game.key(-5);
		game.waitForScene(8);
		game.closeBanner();
		// Fetched after the new game has started, since GameState.player is the object that
		// battles change.
		player = game.get("control.GameState", "player");
	}

	/** Walks in a direction until a battle starts, and waits until it has loaded. */
	private Object walkIntoABattle(int key) throws Exception {
		// Any mode other than walking means the walk has set off a battle, but the stage may pass
		// through other modes first, so the battle mode is awaited separately.
		game.holdUntil(key, "a battle", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.stageMode() != 0;
			}
		});
		game.waitFor("the battle", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.stageMode() == 2;
			}
		});
		// Two more ticks pass before the battle scene's fields are read.
		Emulator.ticks(2);
		return Emulator.field(game.scene(), "mapScene");
	}

	@Test
	public void aRandomBattleWonGoesBackToWalkingWhereItBegan() throws Exception {
		toSceneEight();
		// A countdown of 3 brings a battle after a few steps, and 330 experience sits just under a
		// level-up.
		Emulator.setField(player, "countdown", Integer.valueOf(3));
		Emulator.setField(player, "exp", Integer.valueOf(330));
		Object battle = walkIntoABattle(-1);
		// Cloned now so the walking state saved at the battle's start can be compared after the
		// return; entries 4 and 5 hold the hero's x and y.
		int[] saved = ((int[]) game.get("ui.game.GameScreen", "savedState")).clone();
		Object[] enemies = (Object[]) Emulator.field(battle, "enemies");
		// With no count set, the battle draws one to three enemies.
		assertTrue(enemies.length >= 1 && enemies.length <= 3);
		int gold = Emulator.intField(player, "gold");
		int exp = 0;
		int goldWon = 0;
		// The expected rewards, summed the way the battle sums them: two experience and one gold
		// per enemy level.
		for (Object enemy : enemies) {
			exp += 2 * Emulator.intField(enemy, "level");
			goldWon += Emulator.intField(enemy, "level");
		}
		// a strong hero wins whatever came
		Emulator.setField(player, "attack", Integer.valueOf(100000));
		game.winBattle();
		assertEquals(gold + goldWon, Emulator.intField(player, "gold"));
		// 330 + exp reaches the 333 that level 20 needs
		assertEquals(21, Emulator.intField(player, "level"));
		assertEquals(330 + exp - 333, Emulator.intField(player, "exp"));
		game.waitFor("walking", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.stageMode() == 0;
			}
		});
		Object hero = Emulator.field(game.screen(), "hero");
		assertEquals(saved[4], Emulator.intField(hero, "x"));
		assertEquals(saved[5], Emulator.intField(hero, "y"));
		// The game is still in scene 8, with a fresh countdown of at least 20.
		assertEquals(8, game.getInt("control.GameState", "saveVersion"));
		assertTrue(Emulator.intField(player, "countdown") >= 20);
	}

	@Test
	public void aDialogStartsABattleAndTheDialogGoesOnAfterIt() throws Exception {
		game = Emulator.newGameInTown();
		player = game.get("control.GameState", "player");
		game.holdUntil(-2, "the boxer", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.getInt("ui.game.GameScreen", "mode") == 1;
			}
		});
		game.waitFor("the battle", new Emulator.Check() {
			public boolean holds() throws Exception {
				if (game.stageMode() == 2) {
					return true;
				}
				// Each dialog text is confirmed once it has been fully shown, until the dialog's
				// battle command starts the battle.
				Object dialog = Emulator.field(Emulator.field(game.screen(), "panel"), "dialog");
				if (dialog != null && ((Boolean) Emulator.field(dialog, "textDone")).booleanValue()) {
					game.key(-5);
				}
				return false;
			}
		});
		// The dialog sets this to mark its battle, and it is cleared once the battle returns.
		assertEquals(2, game.getInt("control.GameState", "battleOrigin"));
		Emulator.ticks(2);
		Object battle = Emulator.field(game.scene(), "mapScene");
		Object[] enemies = (Object[]) Emulator.field(battle, "enemies");
		assertEquals(2, enemies.length);
		assertEquals("僵尸", Emulator.field(enemies[0], "name"));
		game.winBattle();
		// the next battle that nothing sets up draws its kind and count again
		assertEquals(0, game.getInt("control.GameState", "enemyKind"));
		assertEquals(0, game.getInt("control.GameState", "enemyCount"));
		game.waitFor("walking", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.stageMode() == 0;
			}
		});
		assertEquals(0, game.getInt("control.GameState", "battleOrigin"));
		assertEquals(19, game.getInt("control.GameState", "saveVersion"));
		// Mode 1 means the dialog is showing again after the battle.
		assertEquals(1, game.getInt("ui.game.GameScreen", "mode"));
	}

	@Test
	public void aDialogThatOpensOnTheBattleCommandKeepsItsKindAndCount() throws Exception {
		game = Emulator.newGameInTown();
		// the boxer's dialog without its first text, so that 0#3(5,2) leads
		((java.util.Vector<?>) ((java.util.Hashtable<?, ?>) game.get("dialog.DialogBox", "dialogs")).get("20")).removeElementAt(0);
		// Walking down into the boxer now opens the dialog directly on its battle command.
		Object[] enemies = (Object[]) Emulator.field(walkIntoABattle(-2), "enemies");
		assertEquals(2, enemies.length);
		assertEquals("僵尸", Emulator.field(enemies[0], "name"));
	}

	@Test
	public void aLostBattleGoesToTheTitle() throws Exception {
		toSceneEight();
		Emulator.setField(player, "countdown", Integer.valueOf(2));
		// With one hit point, the first enemy strike ends the game.
		Emulator.setField(player, "hp", Integer.valueOf(1));
		game.set("control.GameState", "enemyKind", Integer.valueOf(8));
		walkIntoABattle(-1);
		game.waitForScene("ui.intro.IntroScreen");
	}

	@Test
	public void everyStrikeTakesAtLeastOnePoint() throws Exception {
		toSceneEight();
		Emulator.setField(player, "countdown", Integer.valueOf(2));
		// Kind 8 and count 1 give a single bat.
		game.set("control.GameState", "enemyKind", Integer.valueOf(8));
		game.set("control.GameState", "enemyCount", Integer.valueOf(1));
		final Object battle = walkIntoABattle(-1);
		// no attack at all still takes one point off the target
		Emulator.setField(player, "attack", Integer.valueOf(0));
		int[] hp = (int[]) Emulator.field(battle, "hp");
		int before = hp[0];
		// The hero's floor: zero attack, less any level gap, still takes 1 point.
		game.key(-5);
		assertEquals(before - 1, hp[0]);
		// a defence far above the bat's blow still loses one point to it
		Emulator.setField(player, "defence", Integer.valueOf(100000));
		final int full = Emulator.intField(player, "hp");
		// Waits for the bat's first strike after it has reached the hero.
		game.waitFor("the bat's strike", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.intField(player, "hp") < full;
			}
		});
		assertEquals(full - 1, Emulator.intField(player, "hp"));
	}
}
