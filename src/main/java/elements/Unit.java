package elements;

import tools.DrawUtil;
import ui.game.StageController;

/**
 * Unit is one individual.
 */
public final class Unit {
	public int weapon = 2;
	
	public int armour = 6;
	
	public int accessory = -1;
	
	public int hp = 0;
	public int mp = 0;
	
	public int maxHp = 0;
	public int maxMp = 0;

	public int level = 20;
	public int gold = 300;

	public int exp = 0;
	public int expNeeded = 0;

	public int rank = 3;
	public int rankCap = 7;
	public int maxLevel = 20;

	// Steps left before a random battle on the scenes that have them.
	public int countdown = DrawUtil.randomInt(20, 40);
	
	public int[] counts = null;
	public int mulP = 1;
	public int mulQ = 1;
	public int mulR = 1;

	public int attack = 0;
	public int defence = 0;

	public int[][] items = null;
	public int[][] gear = null;
	public int[][] questItems = null;
	
	//Index base (property index)
	public int baseIndex = 0;
	
	//Property count
	public int itemCount = 0;
	public int gearCount = 0;
	public int questItemCount = 0;
	
	//Index range
	public int itemStart = 0;
	public int itemEnd = 0;
	public int gearStart = 0;
	public int gearEnd = 0;
	public int questItemStart = 0;
	
	public Unit(int baseIndex, int itemCount, int gearCount, int questItemCount) {
		this.baseIndex = baseIndex;
		this.itemCount = itemCount;
		this.gearCount = gearCount;
		this.questItemCount = questItemCount;
		
		this.counts = new int[8];
		for(int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
		init();
	}

	private void init() {
		// With the defaults (level 20, mulQ 1) this gives hp 270 and mp 90.
		hp = 75 + 10 * (level - 1) + 5 * this.mulQ;
		mp = level * 3 + 30;
		maxHp = hp;
		maxMp = mp;

		if(this.itemCount > 0) {
			items = new int[this.itemCount][2];
		}
		if(this.gearCount > 0) {
			gear = new int[this.gearCount][2];
		}
		if(this.questItemCount > 0) {
			questItems = new int[this.questItemCount][2];
		}
		// Ids are laid out gear first, then items, then quest items. With baseIndex 10, gearCount 3
		// and itemCount 4, gear covers 10..12, items cover 13..16 and quest items start at 17.
		this.itemStart = this.baseIndex + this.gearCount;
		this.itemEnd = this.baseIndex + this.gearCount + this.itemCount - 1;

		this.gearStart = this.baseIndex;
		this.gearEnd = this.baseIndex + this.gearCount - 1;

		this.questItemStart = this.baseIndex + this.gearCount + this.itemCount;
	}

	public final boolean tryLevelUp() {
		// Integer division throughout. At level 20: 400*1000/12 = 33333, plus 30, then /100 gives
		// 333. At most one level is gained per call, and the surplus exp carries over.
		expNeeded = (level * level * 1000/12 + 30)/100;
		if(exp >= expNeeded) {
			level++;
			exp = exp - expNeeded;
			return true;
		}
		return false;
	}

	/**
	 * This rank is the parameter, not the field: 0 is exp, 1 gold, 2 a gear slot, 3 an item slot,
	 * 4 a quest item slot. Any other value does nothing.
	 */
	public final void applyEffect(int id, int count, int rank) {
		switch(rank) {
		case 0:
			exp += count;
			tryLevelUp();
			break;
		case 1:
			gold += count;
			break;
		case 2:
			addGear(id, count);
			break;
		case 3:
			addItem(id, count);
			break;
		case 4:
			addQuestItem(id, count);
			break;
		}
	}
	
	/**
	 * index must lie in the item id range, and items is null when itemCount is 0. A total above 99 is
	 * rolled back and false is returned, though column 0 keeps the id.
	 */
	public final boolean addItem(int index, int count) {
		items[index - this.itemStart][0] = index;
		items[index - this.itemStart][1] += count;

		if(items[index - this.itemStart][1] > 99) {
			items[index - this.itemStart][1] = items[index - this.itemStart][1] - count;
			return false;
		}
		return true;
	}

	/**
	 * A removal that would drop below zero is undone and returns false. On success, column 0 is
	 * reset to 0 whatever amount remains.
	 */
	public final boolean removeItem(int index, int count) {
		items[index - this.itemStart][1] -= count;

		if(items[index - this.itemStart][1] < 0) {
			items[index - this.itemStart][1] = items[index - this.itemStart][1] + count;
			return false;
		}
		items[index - this.itemStart][0] = 0;
		return true;
	}

	public final boolean addGear(int index, int count) {
		gear[index - this.gearStart][0] = index;
		gear[index - this.gearStart][1] += count;

		if(gear[index - this.gearStart][1] > 99) {
			gear[index - this.gearStart][1] = gear[index - this.gearStart][1] - count;
			return false;
		}
		return true;
	}

	public final boolean removeGear(int index, int count) {
		gear[index - this.gearStart][1] -= count;

		if(gear[index - this.gearStart][1] < 0) {
			gear[index - this.gearStart][1] = gear[index - this.gearStart][1] + count;
			return false;
		}
		gear[index - this.gearStart][0] = 0;
		return true;
	}

	public final boolean addQuestItem(int index, int count) {
		questItems[index - this.questItemStart][0] = index;
		questItems[index - this.questItemStart][1] += count;

		if(questItems[index - this.questItemStart][1] > 99) {
			questItems[index - this.questItemStart][1] = questItems[index - this.questItemStart][1] - count;
			return false;
		}
		return true;
	}
	
	public final boolean removeQuestItem(int index, int count) {
		questItems[index - this.questItemStart][1] -= count;

		if(questItems[index - this.questItemStart][1] < 0) {
			questItems[index - this.questItemStart][1] = questItems[index - this.questItemStart][1] + count;
			return false;
		}
		questItems[index - this.questItemStart][0] = 0;
		return true;
	}

	public final void updateStats(StageController stage) {
		// Rows are offset by baseIndex, so weapon and armour must not be below it. At level 20 the
		// added offsets are +50 and +20.
		this.attack = stage.propertyData.values[this.weapon - this.baseIndex][4] + this.level * 2 + 10;
		this.defence = stage.propertyData.values[this.armour - this.baseIndex][5] + this.level * 1;
	}
}
