/*
 * Drives a running game through the emulator to check the village's talks, chest, quest, paid exit
 * and crack prompt, reading and setting the game's private fields by name. Each test starts from a
 * new game: the opening banner is closed, the hero walks to the village, and the second banner is
 * closed, and the emulator is stopped after the test. The helpers read the screen mode and the
 * states of mission elements by id. They wait on these values rather than on fixed delays, since
 * the game moves on its own ticks.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class QuestTest {
	/**
	 * Replaced by each setup and stopped by the teardown, so no state carries over between tests.
	 */
	private Emulator game;

	@Before
	public void toTheVillage() throws Exception {
		game = Emulator.newGame();
		// Both banners are closed so each test begins in walking mode.
		game.closeBanner();
		game.walkToVillage();
		game.closeBanner();
	}

	@After
	public void stop() throws Exception {
		game.stop();
	}

	/**
	 * Mode 0 is walking and 1 an open dialog; the tests below also meet 3, 4, 5 and 6 for the
	 * exit, rewards, chest and crack pages.
	 */
	private int screenMode() throws Exception {
		return game.getInt("ui.game.GameScreen", "mode");
	}

	private Object panel() throws Exception {
		return Emulator.field(game.screen(), "panel");
	}

	private Object dialog() throws Exception {
		return Emulator.field(panel(), "dialog");
	}

	private Object missionElement(int id) throws Exception {
		// The scenes table is keyed by the id as a decimal string, so element 4 is looked up as
		// "4"; an id that is not there gives null.
		Object scenes = Emulator.field(game.get("ui.game.StageController", "missionData"), "scenes");
		return ((java.util.Hashtable<?, ?>) scenes).get(Integer.toString(id));
	}

	private int element(int id) throws Exception {
		// The element's type serves as its state; quest element 3, for example, goes from 0 to 1
		// when accepted and to 2 when finished in the tests below.
		return Emulator.intField(missionElement(id), "type");
	}

	private Object player() throws Exception {
		return game.get("control.GameState", "player");
	}

	/** Walks in a direction until the game leaves walking (mode 0). */
	private void walkInto(int key) throws Exception {
		// The key stays down until the mode leaves walking, so the walk ends on the first trigger
		// reached; callers check the mode to see which one it was.
		game.holdUntil(key, "a trigger", new Emulator.Check() {
			public boolean holds() throws Exception {
				return screenMode() != 0;
			}
		});
	}

	/** Waits for the dialog's text to end, so that the buttons show. */
	private void waitForButtons() throws Exception {
		game.waitFor("the buttons", new Emulator.Check() {
			public boolean holds() throws Exception {
				Object dialog = dialog();
				// The dialog can still be null just after a trigger, and the buttons only count as
				// shown once the text is done and the panel is past six frames.
				return dialog != null && ((Boolean) Emulator.field(dialog, "textDone")).booleanValue()
						&& Emulator.intField(panel(), "frameCount") > 6;
			}
		});
	}

	private void waitForWalkingMode() throws Exception {
		game.waitFor("walking", new Emulator.Check() {
			public boolean holds() throws Exception {
				return screenMode() == 0;
			}
		});
	}

	/** Answers "yes" at the end of each text until the dialog closes. */
	private void agreeToTheEnd() throws Exception {
		// Capped at 20 pages so that a dialog that never closes ends the loop instead of hanging
		// the test.
		for (int n = 0; n < 20 && screenMode() == 1; n++) {
			game.waitFor("the buttons", new Emulator.Check() {
				public boolean holds() throws Exception {
					Object dialog = dialog();
					// A mode other than 1 also ends the wait, so answering the last page does not
					// leave this wait blocked. A message shown over the dialog holds the wait
					// until it clears.
					return screenMode() != 1 || dialog != null
							&& ((Boolean) Emulator.field(dialog, "textDone")).booleanValue()
							&& Emulator.intField(panel(), "frameCount") > 6
							&& !((Boolean) Emulator.field(panel(), "showingMessage")).booleanValue();
				}
			});
			// Checked again because the wait may have ended with the dialog already closed.
			if (screenMode() == 1) {
				game.key(-5);
			}
		}
	}

	private int[][] slots(String name) throws Exception {
		// Column 1 of each row is read as the count held, as in slots("gear")[1][1].
		return (int[][]) Emulator.field(player(), name);
	}

	private void talkToTheElder() throws Exception {
		walkInto(-2);
		// These checks fail at once if the -2 walk met some other trigger before the elder.
		assertEquals(1, screenMode());
		assertEquals("10", Emulator.field(Emulator.field(panel(), "quest"), "name"));
	}

	/** From the village's second entry, down to row 6 and right to column 13, then into Afu. */
	private void talkToAfu() throws Exception {
		// The first argument of walkTo picks the axis, 1 for a row and 0 for a column, as the walk
		// described above shows.
		game.walkTo(1, 6);
		game.walkTo(0, 13);
		walkInto(-2);
	}

	@Test
	public void aFigureFacesTheHeroTalksAndNoClosesWithoutEffect() throws Exception {
		game.walkTo(1, 6);
		game.walkTo(0, 12);
		game.walkTo(1, 8);
		walkInto(-4);
		// Held so that its kind can still be read after the dialog has closed.
		Object afu = Emulator.field(panel(), "quest");
		assertEquals(1, screenMode());
		assertEquals(2, Emulator.intField(afu, "kind"));
		waitForButtons();
		// -4 moves the choice cursor to offset 61 and -3 moves it back to 6.
		game.key(-4);
		assertEquals(61, Emulator.intField(dialog(), "cursorOffset"));
		game.key(-3);
		assertEquals(6, Emulator.intField(dialog(), "cursorOffset"));
		// The final -4 and -5 pick the choice that closes the dialog. It drops the figure's kind
		// from 2 to 0 but leaves element 4 at 0.
		game.key(-4);
		game.key(-5);
		assertEquals(0, screenMode());
		assertNull(dialog());
		assertEquals(0, Emulator.intField(afu, "kind"));
		assertEquals(0, element(4));
	}

	@Test
	public void afusDialogRunsItsCommandsPageByPage() throws Exception {
		talkToAfu();
		waitForButtons();
		game.key(-5);
		// the choice letters come from 0#0(0,1); the shake from -1#1(6,3)
		assertTrue(((Boolean) Emulator.field(dialog(), "hasCursor")).booleanValue());
		assertEquals(1, Emulator.intField(dialog(), "rightLetter"));
		waitForButtons();
		// The third page carries the shake.
		game.key(-5);
		waitForButtons();
		game.key(-5);
		assertEquals(3, Emulator.intField(dialog(), "shakeAmount"));
		// Element 4 changes only after the last page is agreed to, going from 0 to 1.
		assertEquals(0, element(4));
		agreeToTheEnd();
		assertEquals(0, screenMode());
		assertEquals(1, element(4));
	}

	@Test
	public void theQuestGoesFromOfferToRewardsAfterTheChest() throws Exception {
		Object player = player();
		// The chest first: its letter and 50 gold.
		walkInto(-4);
		// Mode 5 is the chest's loot page; the wait below lets it end before walking on.
		assertEquals(5, screenMode());
		waitForWalkingMode();
		// Back to column 5 and row 6, so the next -2 walk reaches the elder.
		game.walkTo(0, 5);
		game.walkTo(1, 6);
		// Read after the chest, so the check below counts only the quest's 300.
		int gold = Emulator.intField(player, "gold");
		// "yes" to the offer, then to the done text on the next talk
		talkToTheElder();
		agreeToTheEnd();
		// Accepting the offer moves quest element 3 to state 1.
		assertEquals(1, element(3));
		game.walkTo(1, 6);
		talkToTheElder();
		// On the second talk the elder opens with the done text, since the letter is held.
		assertEquals("1#村长：多谢小师父！这些请收下。", firstEntry());
		waitForButtons();
		game.key(-5);
		// Paying the cost shows exactly one message, for the letter taken.
		assertTrue(((Boolean) Emulator.field(panel(), "showingMessage")).booleanValue());
		String[] paid = (String[]) Emulator.field(panel(), "messages");
		assertEquals(1, paid.length);
		assertEquals("失去书信x1", paid[0]);
		game.waitFor("the rewards", new Emulator.Check() {
			public boolean holds() throws Exception {
				return screenMode() == 4;
			}
		});
		// With the rewards page up, element 3 is at 2. Gold is exactly 300 higher, exp is 50, and
		// the letter row 0 has dropped to 0, while the reward rows have gained their items.
		assertEquals(2, element(3));
		assertEquals(gold + 300, Emulator.intField(player, "gold"));
		assertEquals(50, Emulator.intField(player, "exp"));
		assertEquals(0, slots("questItems")[0][1]);
		assertEquals(1, slots("questItems")[1][1]);
		assertEquals(1, slots("gear")[1][1]);
		assertEquals(1, slots("gear")[8][1]);
		assertEquals(2, slots("items")[1][1]);
		String[] rewards = (String[]) Emulator.field(panel(), "rewardTexts");
		// Six reward lines; only the third is checked by its text.
		assertEquals(6, rewards.length);
		assertEquals("\u83b7\u5f97\u94c1\u5251x1", rewards[2]);
	}

	@Test
	public void costsAndRewardsGoOnlyToTheQuestInHand() throws Exception {
		walkInto(-4);
		waitForWalkingMode();
		game.walkTo(0, 5);
		game.walkTo(1, 6);
		talkToTheElder();
		agreeToTheEnd();
		// Element 6, the paid exit that 350 gold can't pay, stands before the elder's quest.
		Object elder = Emulator.field(panel(), "quest");
		// Element 3 is listed after element 6 with the same progress text, so the next turn-in
		// meets the unpayable cost first.
		Emulator.setField(elder, "activeIds", new String[] { "6", "3" });
		Emulator.setField(elder, "progressTexts", new String[] { "13", "13" });
		game.walkTo(1, 6);
		talkToTheElder();
		agreeToTheEnd();
		// The letter is still held and element 3 stays at 1: with element 6 listed first, nothing
		// is paid or finished.
		assertEquals(1, slots("questItems")[0][1]);
		assertEquals(1, element(3));
		// With only element 3 listed, the same talk finishes it.
		Emulator.setField(elder, "activeIds", new String[] { "3" });
		game.walkTo(1, 6);
		talkToTheElder();
		agreeToTheEnd();
		assertEquals(2, element(3));
		waitForWalkingMode();
		// Afu holds element 6 next: closing his dialog neither pays nor finishes it.
		Emulator.setField(player(), "gold", Integer.valueOf(0));
		// Afu is object "32" in the scene's objects table; element 6 is put on him alone.
		Object afu = ((java.util.Hashtable<?, ?>) Emulator.field(Emulator.field(game.screen(), "scene"), "objects")).get("32");
		Emulator.setField(afu, "activeIds", new String[] { "6" });
		talkToAfu();
		agreeToTheEnd();
		// Element 6 stays at state 1 after his dialog is agreed through.
		assertEquals(1, element(6));
	}

	@Test
	public void aTextWithoutASpeakerIsDrawn() throws Exception {
		// Dialog texts are stored per id. Entry 0 of list "11", which the elder opens with, is
		// replaced by a text that has no speaker part before the colon.
		java.util.Hashtable<?, ?> dialogs = (java.util.Hashtable<?, ?>) game.get("dialog.DialogBox", "dialogs");
		((java.util.Vector<Object>) dialogs.get("11")).setElementAt("1#小师父好。", 0);
		talkToTheElder();
		assertEquals("1#小师父好。", firstEntry());
		// Three ticks let the dialog run before it is drawn.
		Emulator.ticks(3);
		// The open dialog is drawn onto an off-screen 240x320 image by reflection. Any exception
		// from draw comes back wrapped and fails the test.
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
		Object dialog = dialog();
		dialog.getClass().getMethod("draw", javax.microedition.lcdui.Graphics.class).invoke(dialog, image.getGraphics());
	}

	/** The first entry of the open dialog. */
	private String firstEntry() throws Exception {
		// elementAt throws if the list is empty, so this also checks that the dialog has entries.
		return (String) ((java.util.Vector<?>) Emulator.field(dialog(), "entries")).elementAt(0);
	}

	@Test
	public void aChestWithoutLootOpensSilently() throws Exception {
		// An empty loot table for the chest, element 5.
		Emulator.setField(missionElement(5), "extraEntries", new int[0][]);
		game.holdUntil(-4, "the chest", new Emulator.Check() {
			public boolean holds() throws Exception {
				// State 7 is the opened state that the loot test also checks.
				return element(5) == 7;
			}
		});
		Emulator.ticks(2);
		// No page opens, since the mode is back to 0, yet the chest's kind is 2, as after a looted
		// opening.
		assertEquals(0, screenMode());
		assertEquals(2, Emulator.intField(Emulator.field(panel(), "quest"), "kind"));
	}

	@Test
	public void theChestGivesItsLootOnceAndShowsOpen() throws Exception {
		Object player = player();
		int gold = Emulator.intField(player, "gold");
		walkInto(-4);
		Object chest = Emulator.field(panel(), "quest");
		assertEquals(5, screenMode());
		assertEquals(7, element(5));
		assertEquals(2, Emulator.intField(chest, "kind"));
		assertEquals(1, slots("questItems")[0][1]);
		assertEquals(gold + 50, Emulator.intField(player, "gold"));
		assertEquals("获得书信x1", ((String[]) Emulator.field(panel(), "lootTexts"))[0]);
		waitForWalkingMode();
		// Pushing into the opened chest for six more ticks must neither open a page nor give the
		// letter or the 50 gold a second time.
		game.display().keyPressed(-4);
		Emulator.ticks(6);
		game.display().keyReleased(-4);
		game.sync();
		assertEquals(0, screenMode());
		assertEquals(1, slots("questItems")[0][1]);
		assertEquals(gold + 50, Emulator.intField(player, "gold"));
	}

	@Test
	public void anUnpayableCostKeepsTheQuestInProgress() throws Exception {
		Object player = player();
		talkToTheElder();
		agreeToTheEnd();
		// The chest is open, but the letter is gone.
		game.setElement(5, 7);
		game.walkTo(1, 6);
		talkToTheElder();
		// The elder shows his in-progress text rather than the done text seen above.
		assertEquals("1#村长：书信找到了吗？", firstEntry());
		agreeToTheEnd();
		// Element 3 stays accepted and no exp is granted.
		assertEquals(1, element(3));
		assertEquals(0, Emulator.intField(player, "exp"));
	}

	/** From the village's second entry to the paid exit on the right. */
	private void walkIntoThePaidExit() throws Exception {
		game.walkTo(1, 6);
		game.walkTo(0, 17);
		walkInto(-2);
	}

	@Test
	public void thePaidExitShowsItsTextWhenShortAndOpensWhenPaid() throws Exception {
		Object player = player();
		walkIntoThePaidExit();
		// Mode 3 shows the exit's text. With 300 gold against the 400 asked, the exit stays at
		// state 1.
		assertEquals(3, screenMode());
		assertEquals("需要400金钱", ((String[]) Emulator.field(panel(), "failTexts"))[0]);
		assertEquals(300, Emulator.intField(player, "gold"));
		waitForWalkingMode();
		assertEquals(1, element(6));

		// With 450 gold, the 400 is paid, leaving 50, and elements 6 and 7 both go to state 2.
		Emulator.setField(player, "gold", Integer.valueOf(450));
		walkInto(-2);
		assertEquals(3, screenMode());
		assertEquals("失去金钱x400", ((String[]) Emulator.field(panel(), "failTexts"))[0]);
		assertEquals(50, Emulator.intField(player, "gold"));
		assertEquals(2, element(6));
		assertEquals(2, element(7));
		game.waitFor("scene 19", new Emulator.Check() {
			public boolean holds() throws Exception {
				// The move is done once saveVersion reads 19 and the stage is back in mode 0.
				return game.getInt("control.GameState", "saveVersion") == 19
						&& game.stageMode() == 0;
			}
		});
	}

	@Test
	public void anExitThatOnlyNeedsAnElementOpensAtOnce() throws Exception {
		// The paid exit made free, needing only the chest closed (element 5 in state 6).
		Object exit = missionElement(6);
		// With no entries, the gold cost is gone; row 2 of names and counts now pairs element "5"
		// with state 6.
		Emulator.setField(exit, "entries", new int[0][]);
		((String[][]) Emulator.field(exit, "names"))[2] = new String[] { "5" };
		((int[][]) Emulator.field(exit, "counts"))[2] = new int[] { 6 };
		walkIntoThePaidExit();
		// Walking in leads straight to scene 19, and the exit is marked state 2.
		game.waitForScene(19);
		assertEquals(2, element(6));
	}

	@Test
	public void theCrackPromptFailsAndTheRightKeyLeaves() throws Exception {
		game.walkTo(0, 1);
		walkInto(-2);
		// Mode 6 is the crack prompt, starting at step 0.
		assertEquals(6, screenMode());
		assertEquals(0, game.getInt("ui.game.GameScreen", "crackStep"));
		// -6 leads to the failure page, step 4. Scene 1 stays loaded while element 8 reaches state
		// 3.
		game.key(-6);
		game.waitFor("the failure page", new Emulator.Check() {
			public boolean holds() throws Exception {
				return game.getInt("ui.game.GameScreen", "crackStep") == 4;
			}
		});
		assertEquals(1, game.getInt("control.GameState", "saveVersion"));
		assertEquals(3, element(8));
		// -7 leaves to walking at once, still in scene 1.
		game.key(-7);
		assertEquals(0, screenMode());
		assertEquals(1, game.getInt("control.GameState", "saveVersion"));
	}
}
