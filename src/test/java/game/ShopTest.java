/*
 * Checks the town's shops by pressing keys in the emulator and reading the shop panels' fields. It
 * covers buying gear, the item list's scrolling and wrapping, a total that cannot be paid, the
 * return to the spot the hero left, and a shop opened by -7 that grants an item and saves. Each
 * test starts in town. The player object is fetched once in setup and read for gold and slot
 * counts after each step. The asserts show the player starting with 300 gold.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ShopTest {
	private Emulator game;
	/**
	 * Fetched once per test and read again after each key.
	 */
	private Object player;

	@Before
	public void toTown() throws Exception {
		game = Emulator.newGameInTown();
		player = game.get("control.GameState", "player");
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	private int gold() throws Exception {
		return Emulator.intField(player, "gold");
	}

	private int count(String slots, int row) throws Exception {
		// Column 1 of the row holds the count; row numbers follow the shop's ids as the comments
		// below give them.
		return ((int[][]) Emulator.field(player, slots))[row][1];
	}

	/** Walks into a shop's trigger and waits for its mode. */
	private Object enterShop(int key, final int mode, String field) throws Exception {
		game.holdUntil(key, "the shop", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.stageMode() == mode;
			}
		});
		// its first tick sets the list up
		Emulator.ticks(3);
		// Returns the panel that the current scene keeps under the given field name.
		return Emulator.field(game.scene(), field);
	}

	private boolean flag(Object shop, String name) throws Exception {
		return ((Boolean) Emulator.field(shop, name)).booleanValue();
	}

	@Test
	public void buyingGear() throws Exception {
		// -1 from the town's start opens the gear shop in stage mode 5.
		Object shop = enterShop(-1, 5, "upgradePanel");
		// row 1 is id 3, the iron sword at 300
		game.key(-2);
		game.key(-4);
		assertEquals(1, Emulator.intField(shop, "quantity"));
		game.key(-5);
		assertTrue(flag(shop, "buying"));
		// The second -5 confirms: one sword at 300 out of 300 gold leaves 0.
		game.key(-5);
		assertEquals(0, gold());
		assertEquals(1, count("gear", 1));
		assertTrue(flag(shop, "confirmPending"));
		// Here -2 clears the pending confirm rather than moving the cursor, and the cursor is back
		// on row 0.
		game.key(-2);
		assertFalse(flag(shop, "confirmPending"));
		assertEquals(0, Emulator.intField(shop, "cursorRow"));
	}

	@Test
	public void buyingItemsWithTheListScrollingAndWrapping() throws Exception {
		game.walkTo(1, 13);
		Object shop = enterShop(-4, 6, "upgradeListPanel");
		// -1 from row 0 wraps to the last row. Cursor row 2 with scroll offset 3 is row 5 (3 + 2),
		// so three rows show at a time.
		game.key(-1);
		assertEquals(2, Emulator.intField(shop, "cursorRow"));
		assertEquals(3, Emulator.intField(shop, "scrollOffset"));
		// -2 from the last row wraps back to the top with no scroll.
		game.key(-2);
		assertEquals(0, Emulator.intField(shop, "cursorRow"));
		assertEquals(0, Emulator.intField(shop, "scrollOffset"));
		for (int i = 0; i < 3; i++) {
			game.key(-2);
		}
		// Row 3 is the third row down the window, so the window starts at row 1.
		assertEquals(1, Emulator.intField(shop, "scrollOffset"));
		// rows 0..5 are ids 13..18; row 3 is id 16 at 200
		game.key(-4);
		game.key(-4);
		game.key(-3);
		assertEquals(1, Emulator.intField(shop, "quantity"));
		game.key(-5);
		assertTrue(flag(shop, "buying"));
		// left points at the cancel choice: nothing is bought, and the list goes back to its top
		game.key(-3);
		game.key(-5);
		// Nothing is bought, so gold stays at 300 and row 3 stays empty.
		assertEquals(300, gold());
		assertEquals(0, count("items", 3));
		assertEquals(0, Emulator.intField(shop, "scrollOffset"));
		for (int i = 0; i < 3; i++) {
			game.key(-2);
		}
		// Buying one of row 3 at 200 leaves 300 - 200 = 100 gold.
		game.key(-4);
		game.key(-5);
		game.key(-5);
		assertEquals(100, gold());
		assertEquals(1, count("items", 3));
	}

	@Test
	public void anUnaffordableTotalDoesNothing() throws Exception {
		Object shop = enterShop(-1, 5, "upgradePanel");
		// Four -4 presses ask for a quantity of 4, which costs more than the 300 gold held, so -5
		// does not start buying.
		for (int i = 0; i < 4; i++) {
			game.key(-4);
		}
		game.key(-5);
		assertFalse(flag(shop, "buying"));
		assertEquals(300, gold());
		assertEquals(4, Emulator.intField(shop, "quantity"));
	}

	@Test
	public void leavingAShopReturnsToTheSameSpot() throws Exception {
		enterShop(-1, 5, "upgradePanel");
		// savedState is read on entry; its indices 4 and 5 are compared below with the hero's
		// place after leaving.
		int[] before = (int[]) game.get("ui.game.GameScreen", "savedState");
		int x = before[4];
		int y = before[5];
		game.key(-7);
		game.waitFor("walking", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.stageMode() == 0;
			}
		});
		Object hero = Emulator.field(game.screen(), "hero");
		assertEquals(x, Emulator.intField(hero, "x"));
		assertEquals(y, Emulator.intField(hero, "y"));
		// Leaving reloads scene 19 with the hero at map y 9 * 16 = 144.
		assertEquals(19, game.getInt("control.GameState", "saveVersion"));
		assertEquals(9 * 16, game.heroOnMap()[1]);
	}

	@Test
	public void theSoftKeyShopGrantsItsItem() throws Exception {
		// -7 while walking opens stage mode 8.
		game.key(-7);
		game.waitFor("the -7 shop", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.stageMode() == 8;
			}
		});
		Object shop = Emulator.field(game.scene(), "shopScreen");
		// Two -7 presses move the selection to index 2.
		game.key(-7);
		game.key(-7);
		assertEquals(2, Emulator.intField(shop, "selectedIndex"));
		game.key(-5);
		// -5 opens dialog mode 1 and -7 closes it back to 0.
		assertEquals(1, game.getInt("ui.game.ShopScreen", "dialogMode"));
		game.key(-7);
		assertEquals(0, game.getInt("ui.game.ShopScreen", "dialogMode"));
		game.key(-5);
		// -5 then -6 confirms; dialog mode 4 marks the grant.
		game.key(-6);
		game.waitFor("the grant", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.getInt("ui.game.ShopScreen", "dialogMode") == 4;
			}
		});
		// id 21 is row 8 of items
		assertEquals(1, count("items", 8));
		// The grant also writes the record store "rec02".
		assertTrue(((Boolean) game.type("control.rms.RecordManager").getMethod("storeExists", String.class)
				.invoke(null, "rec02")).booleanValue());
		game.key(-7);
		assertEquals(0, game.getInt("ui.game.ShopScreen", "dialogMode"));
		// After -7 closes the grant, -6 leaves the shop and returns to walking.
		game.key(-6);
		game.waitFor("walking", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.stageMode() == 0;
			}
		});
	}
}
