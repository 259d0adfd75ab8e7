/*
 * Menu tests in the emulator. Each test opens the in-game menu with the left soft key, waits for
 * StageController mode 4 and reads the menu's fields by reflection. They cover equipping gear from
 * the item list, using healing and mana items, an empty list, saving and then continuing from the
 * title, the record stores' first loads, quitting, and continue with no save. The player's bags
 * hold id and count pairs, which are edited in place to set up each case. Quitting clears
 * GameState.player, so tests read it again after leaving the game.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
	private Emulator game;

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/** Opens the in-game menu with the left soft key. */
	private Object openMenu() throws Exception {
		game.key(-6);
		game.waitFor("the menu", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.stageMode() == 4;
			}
		});
		// Two ticks pass after the mode changes before the menu is read.
		Emulator.ticks(2);
		return Emulator.field(game.scene(), "gameMenu");
	}

	private Object player() throws Exception {
		return game.get("control.GameState", "player");
	}

	/** Chooses main-menu row 1, the item list, and waits for it to be built. */
	private void openItems(final Object menu) throws Exception {
		// From main-menu row 0, one step down selects the item list.
		game.key(-2);
		game.key(-5);
		game.waitFor("the item list", new Emulator.Check() {
			public boolean holds() throws Exception {
				// lastIndex stays negative until the list is built.
				return Emulator.intField(menu, "lastIndex") >= 0;
			}
		});
	}

	@Test
	public void equippingAnAccessoryThenAWeaponFromTheTopRow() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		Object player = player();
		int[][] gear = (int[][]) Emulator.field(player, "gear");
		// the wooden staff stays equipped but leaves the bag; the iron sword and the jade pendant come
		gear[0][1] = 0;
		gear[1][0] = 3;
		gear[1][1] = 1;
		gear[9][0] = 11;
		gear[9][1] = 1;
		int attack = Emulator.intField(player, "attack");
		Object menu = openMenu();
		openItems(menu);
		// gear first: ids 3, 6 and 11, then the items
		assertEquals(3, Emulator.intField(menu, "lastIndex"));
		game.key(-2);
		game.key(-2);
		Emulator.ticks(2);
		// Row 2 is the pendant. selectedIndex equals the id less two here (11 gives 9) and in the
		// salve test (13 gives 11).
		assertEquals(9, Emulator.intField(menu, "selectedIndex"));
		game.key(-5);
		// The first confirm opens the popup (mode 200); the second applies it and sets
		// pendingAction.
		assertEquals(200, Emulator.intField(menu, "mode"));
		game.key(-5);
		assertTrue(((Boolean) Emulator.field(menu, "pendingAction")).booleanValue());
		assertEquals(11, Emulator.intField(player, "accessory"));
		assertEquals(2, Emulator.intField(player, "weapon"));
		// Only the accessory slot changes; the staff and the armour stay equipped.
		assertEquals(6, Emulator.intField(player, "armour"));
		// closing the popup puts the cursor on row 0, the iron sword, which goes to the weapon slot
		game.key(-5);
		assertEquals(20, Emulator.intField(menu, "mode"));
		// The pendant stays in the bag after it is equipped.
		assertEquals(1, gear[9][1]);
		game.key(-5);
		game.key(-5);
		assertEquals(3, Emulator.intField(player, "weapon"));
		assertEquals(11, Emulator.intField(player, "accessory"));
		// and the attack follows at once: 20 for the sword against 10 for the staff
		assertEquals(attack + 10, Emulator.intField(player, "attack"));
	}

	@Test
	public void usingAnItemHealsUpToTheMaximumAndSpendsIt() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		Object player = player();
		Emulator.setField(player, "hp", Integer.valueOf(250));
		final Object menu = openMenu();
		openItems(menu);
		game.key(-2);
		game.key(-2);
		Emulator.ticks(2);
		// id 13, the wound salve: 50 hit points
		assertEquals(11, Emulator.intField(menu, "selectedIndex"));
		game.key(-5);
		game.key(-5);
		// 250 + 50 would be 300, so 270 is the hero's maximum here.
		assertEquals(270, Emulator.intField(player, "hp"));
		int[][] items = (int[][]) Emulator.field(player, "items");
		assertEquals(2, items[0][1]);
		game.key(-5);
		Emulator.setField(player, "hp", Integer.valueOf(100));
		// With one left, the second use spends the last salve and the list loses its row.
		items[0][1] = 1;
		game.key(-2);
		game.key(-2);
		Emulator.ticks(2);
		game.key(-5);
		game.key(-5);
		assertEquals(150, Emulator.intField(player, "hp"));
		assertEquals(0, items[0][1]);
		game.key(-5);
		// Without the salve, the list has two rows.
		game.waitFor("the list without the salve", new Emulator.Check() {
			public boolean holds() throws Exception {
				return Emulator.intField(menu, "lastIndex") == 1;
			}
		});
	}

	@Test
	public void aMagicItemRestoresMana() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		Object player = player();
		// the wound salve (id 13) made into a magic item of 20
		int[] salve = ((int[][]) Emulator.field(Emulator.field(game.scene(), "propertyData"), "values"))[11];
		// Entries 2 and 3 of the salve's values row are set so that it adds 20 to mana instead of
		// healing.
		salve[2] = 0;
		salve[3] = 20;
		Emulator.setField(player, "mp", Integer.valueOf(1));
		Object menu = openMenu();
		openItems(menu);
		game.key(-2);
		game.key(-2);
		Emulator.ticks(2);
		game.key(-5);
		game.key(-5);
		assertEquals(21, Emulator.intField(player, "mp"));
	}

	@Test
	public void anEmptyItemListIgnoresTheConfirmKey() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		for (String bag : new String[] { "items", "gear" }) {
			for (int[] slot : (int[][]) Emulator.field(player(), bag)) {
				slot[1] = 0;
			}
		}
		final Object menu = openMenu();
		game.key(-2);
		game.key(-5);
		game.waitFor("the empty list", new Emulator.Check() {
			public boolean holds() throws Exception {
				// Mode 20 is the list, and needsRefresh false means the list has been rebuilt.
				return Emulator.intField(menu, "mode") == 20 && !((Boolean) Emulator.field(menu, "needsRefresh")).booleanValue();
			}
		});
		assertEquals(-1, Emulator.intField(menu, "lastIndex"));
		// With no rows, confirm must not open a popup.
		game.key(-5);
		Emulator.ticks(2);
		assertEquals(20, Emulator.intField(menu, "mode"));
	}

	/** In the system menu (main-menu row 2), moves to a row and chooses it. */
	private void system(Object menu, int row) throws Exception {
		// If the system menu is not open yet, two downs from row 0 and a confirm open it. Down
		// presses then move the cursor until it reaches the requested row, so the row must be one
		// the cursor can reach.
		if (Emulator.intField(menu, "mode") != 30) {
			game.key(-2);
			game.key(-2);
			game.key(-5);
		}
		while (Emulator.intField(menu, "cursor") != row) {
			game.key(-2);
		}
		game.key(-5);
	}

	@Test
	public void savingAndContinuingComesBackToTheSameSceneAndState() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		// Moves to column 5, then row 16, so the saved position differs from the starting one.
		game.walkTo(0, 5);
		game.walkTo(1, 16);
		int[] place = game.heroOnMap();
		Object player = player();
		Emulator.setField(player, "gold", Integer.valueOf(1234));
		Emulator.setField(player, "exp", Integer.valueOf(77));
		Emulator.setField(player, "level", Integer.valueOf(21));
		Emulator.setField(player, "hp", Integer.valueOf(200));
		Emulator.setField(player, "armour", Integer.valueOf(7));
		((int[][]) Emulator.field(player, "items"))[2][0] = 15;
		((int[][]) Emulator.field(player, "items"))[2][1] = 4;
		((int[][]) Emulator.field(player, "gear"))[5][0] = 7;
		((int[][]) Emulator.field(player, "gear"))[5][1] = 1;
		((boolean[]) game.get("control.GameState", "unlocked"))[1] = true;
		Hashtable<?, ?> elements = (Hashtable<?, ?>) Emulator.field(game.get("ui.game.StageController", "missionData"), "scenes");
		Emulator.setField(elements.get("3"), "type", Integer.valueOf(2));

		final Object menu = openMenu();
		// Row 1 saves, and finishing stays true while the save popup shows.
		system(menu, 1);
		assertTrue(((Boolean) Emulator.field(menu, "finishing")).booleanValue());
		game.waitFor("the save popup to close", new Emulator.Check() {
			public boolean holds() throws Exception {
				return !((Boolean) Emulator.field(menu, "finishing")).booleanValue();
			}
		});
		// Row 5 quits to the title, where right and then confirm choose continue.
		system(menu, 5);
		game.waitForScene("ui.intro.IntroScreen");
		game.key(-4);
		game.key(-5);
		game.waitForWalking();

		assertEquals(23, game.getInt("control.GameState", "saveVersion"));
		int[] now = game.heroOnMap();
		assertEquals(place[0], now[0]);
		assertEquals(place[1], now[1]);
		// Read again, since the game in play is now the one loaded by continue.
		player = player();
		assertEquals(1234, Emulator.intField(player, "gold"));
		assertEquals(77, Emulator.intField(player, "exp"));
		assertEquals(21, Emulator.intField(player, "level"));
		assertEquals(200, Emulator.intField(player, "hp"));
		assertEquals(7, Emulator.intField(player, "armour"));
		assertEquals(4, ((int[][]) Emulator.field(player, "items"))[2][1]);
		// Values not changed before saving keep their loaded state: item slot 0's three and the
		// states of elements 1 and 5.
		assertEquals(3, ((int[][]) Emulator.field(player, "items"))[0][1]);
		assertEquals(1, ((int[][]) Emulator.field(player, "gear"))[5][1]);
		assertTrue(((boolean[]) game.get("control.GameState", "unlocked"))[1]);
		elements = (Hashtable<?, ?>) Emulator.field(game.get("ui.game.StageController", "missionData"), "scenes");
		assertEquals(2, Emulator.intField(elements.get("3"), "type"));
		assertEquals(0, Emulator.intField(elements.get("1"), "type"));
		assertEquals(6, Emulator.intField(elements.get("5"), "type"));
	}

	@Test
	public void theFirstLoadOfEachStoreReadsWhatItCreated() throws Exception {
		game = Emulator.newGame();
		Class<?> records = game.type("control.rms.RecordManager");
		// After a new game, loadPosition reads back scene 23.
		int[] stats = (int[]) records.getMethod("loadPosition").invoke(null);
		assertEquals(23, stats[0]);
		// the title made the score store; this one is new too
		javax.microedition.rms.RecordStore.openRecordStore("sms", false).closeRecordStore();
		javax.microedition.rms.RecordStore.deleteRecordStore("sms");
		game.set("control.GameState", "highScore", Integer.valueOf(9));
		int[] scores = (int[]) records.getMethod("loadScores").invoke(null);
		// On a store it has just created, loadScores still returns the value it wrote from
		// highScore.
		assertEquals(9, scores[1]);
	}

	@Test
	public void quittingGoesToTheTitle() throws Exception {
		game = Emulator.newGame();
		game.closeBanner();
		Object menu = openMenu();
		system(menu, 5);
		game.waitForScene("ui.intro.IntroScreen");
		// Quitting drops the player and resets the walking screen's mode.
		assertNull(game.get("control.GameState", "player"));
		assertEquals(0, game.getInt("ui.game.GameScreen", "mode"));
	}

	@Test
	public void continueWithoutASaveDoesNothing() throws Exception {
		// A fresh emulator with in-memory record stores has no save to continue.
		game = Emulator.start();
		game.waitForScene("ui.intro.IntroScreen");
		Object title = game.scene();
		game.key(-4);
		game.key(-5);
		Emulator.ticks(5);
		// The same title object still shows, and the game is not paused.
		assertTrue(title == game.scene());
		assertEquals(Boolean.FALSE, game.get("control.GameState", "paused"));
	}
}
