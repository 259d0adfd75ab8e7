/*
 * Saves and loads game progress with the MIDP record store: one store holds the save data in seven
 * records, and another holds the score and high score in one record. Every public save or load
 * first calls initStore or initSmsStore. These open the store into the shared static handle,
 * creating and seeding it when it is absent, and closeStore then closes it in a finally block.
 * Loaded values come back in static arrays that are also kept in fields, so a later load replaces
 * them. Creating the save store writes from GameState.player and StageController.missionData, so
 * both must be set before the first save or load.
 */
package control.rms;

import control.GameState;

import elements.SceneData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import ui.game.GameScreen;
import ui.game.StageController;

/**
 * Record ids are given in the order addRecord runs in a new store, starting at 1: 1 stats, 2
 * unlock flags, 3 hero stats, 4 bags, 5 elements, 6 items, 7 hasSave. Saves and loads depend
 * on that order.
 */
public final class RecordManager {

	/**
	 * Shared by every method: each init call replaces it and closeStore closes it, so only one
	 * store is in use between those calls.
	 */
	private static RecordStore store = null;
	public static String saveStoreName = "rec02";
	public static String smsStoreName = "sms";
	public static SceneData currentElement = null;
	public static int[] position = null;
	public static boolean[] unlockFlags = null;
	public static int[] heroStats = null;
	public static int[][][] bags = null;
	public static int[][] elementStates = null;
	public static int[] items = null;
	/**
	 * Reused by every loadScores call: index 0 is the score and index 1 the high score.
	 */
	public static int[] scores = new int[2];

	// create 1st record
	public static void initStore(String store_name) {
		try {
			// Opening with create set to false throws when the store is absent, and that is the
			// only path that builds the records below.
			store = RecordStore.openRecordStore(store_name, false);
		} catch (Exception e) {
			try {
				store = RecordStore.openRecordStore(store_name, true);
				// b1 - position
				ByteArrayOutputStream bostream = new ByteArrayOutputStream();
				DataOutputStream oustream = new DataOutputStream(bostream);
				// Record 1 starts with the save format version and then holds one int per
				// GameScreen.savedState entry; loadPosition puts the version in slot 0.
				oustream.writeInt(GameState.saveVersion);

				for (int i = 0; i < GameScreen.savedState.length; i++) {
					oustream.writeInt(GameScreen.savedState[i]);
				}
				byte[] bytes = bostream.toByteArray();
				store.addRecord(bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				// b2 - unlock flags
				bostream = new ByteArrayOutputStream();
				oustream = new DataOutputStream(bostream);

				for (int i = 0; i < GameState.unlocked.length; i++) {
					oustream.writeBoolean(GameState.unlocked[i]);
				}
				bytes = bostream.toByteArray();
				store.addRecord(bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				// b3 - hero stats
				bostream = new ByteArrayOutputStream();
				oustream = new DataOutputStream(bostream);

				// Record 3 is exactly these 11 ints in this order; loadHeroStats reads them back by
				// position 0 to 10.
				oustream.writeInt(GameState.player.mulP);
				oustream.writeInt(GameState.player.mulQ);
				oustream.writeInt(GameState.player.mulR);
				oustream.writeInt(GameState.player.weapon);
				oustream.writeInt(GameState.player.armour);
				oustream.writeInt(GameState.player.accessory);
				oustream.writeInt(GameState.player.exp);
				oustream.writeInt(GameState.player.level);
				oustream.writeInt(GameState.player.hp);
				oustream.writeInt(GameState.player.mp);
				oustream.writeInt(GameState.player.gold);

				bytes = bostream.toByteArray();
				store.addRecord(bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				// b4 - bags
				bostream = new ByteArrayOutputStream();
				oustream = new DataOutputStream(bostream);

				// Written column by column: for a 3x2 array the order is [0][0], [1][0], [2][0],
				// [0][1], and loadBags reads in that order.
				for (int i = 0; i < GameState.player.items[0].length; i++) {
					for (int j = 0; j < GameState.player.items.length; j++) {
						oustream.writeInt(GameState.player.items[j][i]);
					}
				}

				for (int i = 0; i < GameState.player.gear[0].length; i++) {
					for (int j = 0; j < GameState.player.gear.length; j++) {
						oustream.writeInt(GameState.player.gear[j][i]);
					}
				}
				bytes = bostream.toByteArray();
				store.addRecord(bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				// b5 - elements array
				bostream = new ByteArrayOutputStream();
				oustream = new DataOutputStream(bostream);

				// Scene keys are the strings "1" to n; each scene adds two ints, its key number
				// and its type, so 3 scenes give 6 ints.
				for (int i = 1; i <= StageController.missionData.scenes.size(); i++) {
					currentElement = (SceneData) StageController.missionData.scenes.get(
							Integer.toString(i));
					oustream.writeInt(i);
					oustream.writeInt(currentElement.type);
				}
				bytes = bostream.toByteArray();
				store.addRecord(bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				// b6 - items
				bostream = new ByteArrayOutputStream();
				oustream = new DataOutputStream(bostream);

				for (int i = 0; i < GameState.player.counts.length; i++) {
					oustream.writeInt(GameState.player.counts[i]);
				}

				bytes = bostream.toByteArray();
				store.addRecord(bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				// b7 - hasSave;
				bostream = new ByteArrayOutputStream();
				oustream = new DataOutputStream(bostream);

				// Record 7 is written only here, when the store is created; saveAll rewrites
				// records 1 to 6 and leaves it as it was.
				oustream.writeBoolean(GameState.hasSave);

				bytes = bostream.toByteArray();
				store.addRecord(bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				store.closeRecordStore();
				// Opened again, so the caller reads and writes through an open handle.
				store = RecordStore.openRecordStore(store_name, false);

			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	// create 1st record
	public static void initSmsStore(String store_name) {
		try {
			store = RecordStore.openRecordStore(store_name, false);
		} catch (Exception e) {
			try {
				// Same pattern as initStore with a single record: score, then high score.
				store = RecordStore.openRecordStore(store_name, true);

				ByteArrayOutputStream bostream = new ByteArrayOutputStream();
				DataOutputStream oustream = new DataOutputStream(bostream);

				oustream.writeInt(GameState.score);
				oustream.writeInt(GameState.highScore);

				byte[] bytes = bostream.toByteArray();
				store.addRecord(bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				store.closeRecordStore();
				store = RecordStore.openRecordStore(store_name, false);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public static void saveScores() {
		// Opening first makes sure record 1 exists, so setRecord can overwrite it instead of
		// adding a record.
		initSmsStore(smsStoreName);

		if (store != null) {
			try {
				ByteArrayOutputStream bostream = new ByteArrayOutputStream();
				DataOutputStream oustream = new DataOutputStream(bostream);
				oustream.writeInt(GameState.score);
				oustream.writeInt(GameState.highScore);
				byte[] bytes = bostream.toByteArray();
				store.setRecord(1, bytes, 0, bytes.length);
				oustream.close();
				bostream.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeStore();
			}
		}
	}

	/**
	 * Overwrites records 1 to 6 in place with the layout initStore used, so the record ids and the
	 * order of values must match the load methods.
	 */
	public static void saveAll() {
		initStore(saveStoreName);

		if (store != null) {
			try {
				// b1 - position
				ByteArrayOutputStream bostream = new ByteArrayOutputStream();
				DataOutputStream oustream = new DataOutputStream(bostream);
				oustream.writeInt(GameState.saveVersion);

				for (int i = 0; i < GameScreen.savedState.length; i++) {
					oustream.writeInt(GameScreen.savedState[i]);
				}
				byte[] bytes = bostream.toByteArray();
				store.setRecord(1, bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				// b2 - unlock flags
				bostream = new ByteArrayOutputStream();
				oustream = new DataOutputStream(bostream);

				for (int i = 0; i < GameState.unlocked.length; i++) {
					oustream.writeBoolean(GameState.unlocked[i]);
				}
				bytes = bostream.toByteArray();
				store.setRecord(2, bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				// b3 - hero stats
				bostream = new ByteArrayOutputStream();
				oustream = new DataOutputStream(bostream);

				oustream.writeInt(GameState.player.mulP);
				oustream.writeInt(GameState.player.mulQ);
				oustream.writeInt(GameState.player.mulR);
				oustream.writeInt(GameState.player.weapon);
				oustream.writeInt(GameState.player.armour);
				oustream.writeInt(GameState.player.accessory);
				oustream.writeInt(GameState.player.exp);
				oustream.writeInt(GameState.player.level);
				oustream.writeInt(GameState.player.hp);
				oustream.writeInt(GameState.player.mp);
				oustream.writeInt(GameState.player.gold);

				bytes = bostream.toByteArray();
				store.setRecord(3, bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				// b4 - bags
				bostream = new ByteArrayOutputStream();
				oustream = new DataOutputStream(bostream);

				// Column by column, the order loadBags reads back.
				for (int i = 0; i < GameState.player.items[0].length; i++) {
					for (int j = 0; j < GameState.player.items.length; j++) {
						oustream.writeInt(GameState.player.items[j][i]);
					}
				}

				for (int i = 0; i < GameState.player.gear[0].length; i++) {
					for (int j = 0; j < GameState.player.gear.length; j++) {
						oustream.writeInt(GameState.player.gear[j][i]);
					}
				}

				bytes = bostream.toByteArray();
				store.setRecord(4, bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				// b5 - elements array
				bostream = new ByteArrayOutputStream();
				oustream = new DataOutputStream(bostream);

				for (int i = 1; i <= StageController.missionData.scenes.size(); i++) {
					currentElement = (SceneData) StageController.missionData.scenes.get(
							Integer.toString(i));

					oustream.writeInt(i);
					oustream.writeInt(currentElement.type);
				}

				bytes = bostream.toByteArray();
				store.setRecord(5, bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

				// b6 - items
				bostream = new ByteArrayOutputStream();
				oustream = new DataOutputStream(bostream);

				for (int i = 0; i < GameState.player.counts.length; i++) {
					oustream.writeInt(GameState.player.counts[i]);
				}

				bytes = bostream.toByteArray();
				store.setRecord(6, bytes, 0, bytes.length);

				oustream.close();
				bostream.close();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, matching the open done by initStore.
				closeStore();
			}
		}
	}

	/**
	 * Returns one row per scene holding the saved key number and type, in that order; on any error
	 * it prints the error and returns null.
	 */
	public static int[][] loadElementStates() {
		initStore(saveStoreName);

		try {
			byte[] bytes = store.getRecord(5);
			elementStates = new int[StageController.missionData.scenes.size()][2];
			ByteArrayInputStream bistream = new ByteArrayInputStream(bytes);
			DataInputStream distream = new DataInputStream(bistream);
			for (int i = 0; i < StageController.missionData.scenes.size(); i++) {

				currentElement = (SceneData) StageController.missionData.scenes.get(Integer.
						toString(i));
				elementStates[i][0] = distream.readInt();
				elementStates[i][1] = distream.readInt();
			}

			distream.close();
			bistream.close();

			return elementStates;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore();
		}

		return null;
	}

	public static int[][][] loadBags() {
		initStore(saveStoreName);

		try {
			byte[] bytes = store.getRecord(4);
			// bags[0] holds items and bags[1] holds gear, each with as many rows as the player's
			// current bag and 2 columns.
			bags = new int[2][][];
			int[][] newItems = new int[GameState.player.items.length][2];
			int[][] newGear = new int[GameState.player.gear.length][2];
			ByteArrayInputStream bistream = new ByteArrayInputStream(bytes);
			DataInputStream distream = new DataInputStream(bistream);
			// Same order saveAll wrote: with 3 rows and 2 columns, the first six ints fill [0][0],
			// [1][0], [2][0], [0][1], [1][1], [2][1].
			for (int i = 0; i < GameState.player.items[0].length; i++) {
				for (int j = 0; j < GameState.player.items.length; j++) {
					newItems[j][i] = distream.readInt();
				}
			}
			for (int i = 0; i < GameState.player.gear[0].length; i++) {
				for (int j = 0; j < GameState.player.gear.length; j++) {
					newGear[j][i] = distream.readInt();
				}
			}
			bags[0] = newItems;
			bags[1] = newGear;

			distream.close();
			bistream.close();

			return bags;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore();
		}

		return null;
	}

	public static int[] loadHeroStats() {
		initStore(saveStoreName);

		try {
			byte[] bytes = store.getRecord(3);
			// Index 3 is weapon, 7 is level and 8 is hp, following the write order of record 3.
			heroStats = new int[11];
			ByteArrayInputStream bistream = new ByteArrayInputStream(bytes);
			DataInputStream distream = new DataInputStream(bistream);

			for (int i = 0; i < heroStats.length; i++) {
				heroStats[i] = distream.readInt();
			}
			distream.close();
			bistream.close();

			return heroStats;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore();
		}

		return null;
	}

	public static boolean[] loadUnlockFlags() {
		initStore(saveStoreName);

		try {
			byte[] bytes = store.getRecord(2);
			// One boolean per GameState.unlocked entry, so four flags are read.
			unlockFlags = new boolean[GameState.unlocked.length];
			ByteArrayInputStream bistream = new ByteArrayInputStream(bytes);
			DataInputStream distream = new DataInputStream(bistream);
			for (int i = 0; i < unlockFlags.length; i++) {
				unlockFlags[i] = distream.readBoolean();
			}
			distream.close();
			bistream.close();

			return unlockFlags;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore();
		}

		return null;
	}

	public static int[] loadPosition() {
		initStore(saveStoreName);

		if (store != null) {
			try {
				byte[] bytes = store.getRecord(1);
				// Slot 0 gets the save version and slots from 1 on get the savedState values, so
				// the array needs one slot more than savedState has entries.
				position = new int[8];
				ByteArrayInputStream bistream = new ByteArrayInputStream(bytes);
				DataInputStream distream = new DataInputStream(bistream);

				position[0] = distream.readInt();

				for (int i = 1; i <= GameScreen.savedState.length; i++) {
					position[i] = distream.readInt();
				}

				distream.close();
				bistream.close();

				return position;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeStore();
			}
		}

		return null;
	}

	public static int[] loadItems() {
		initStore(saveStoreName);

		if (store != null) {
			try {
				byte[] bytes = store.getRecord(6);
				// Reads one int per entry of GameState.player.counts, in the order they were
				// saved.
				items = new int[8];
				ByteArrayInputStream bistream = new ByteArrayInputStream(bytes);
				DataInputStream distream = new DataInputStream(bistream);

				for (int i = 0; i < GameState.player.counts.length; i++) {
					items[i] = distream.readInt();
				}

				distream.close();
				bistream.close();

				return items;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				closeStore();
			}
		}

		return null;
	}

	public static int[] loadScores() {
		initSmsStore(smsStoreName);

		try {
			// Index 0 gets the score and index 1 the high score, the order initSmsStore and
			// saveScores write them.
			byte[] bytes = store.getRecord(1);
			ByteArrayInputStream bistream = new ByteArrayInputStream(bytes);
			DataInputStream distream = new DataInputStream(bistream);

			scores[0] = distream.readInt();
			scores[1] = distream.readInt();

			distream.close();
			bistream.close();

			return scores;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore();
		}

		return null;
	}

	/**
	 * Checks by name without opening anything, so the shared handle is left alone.
	 */
	public static boolean storeExists(String name) {
		boolean retval = false;
		String[] recStores = RecordStore.listRecordStores();

		// listRecordStores returns null when the MIDlet owns no stores.
		if (recStores == null) {
			return false;
		}
		int i = recStores.length;

		// Scans from the last name down and stops at the first match.
		while (--i >= 0) {
			if (recStores[i].equals(name)) {
				retval = true;
				break;
			}
		}
		return retval;
	}

	/**
	 * In MIDP each open must be matched by a close before the store actually closes, so every save
	 * and load calls this once for its single open.
	 */
	private static void closeStore() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
