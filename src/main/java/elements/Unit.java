package elements;

import tools.DrawUtil;
import ui.game.StageController;

/**
 * Unit is one individual.
 */
public final class Unit {
	public int rowA = 2;
	
	public int rowB = 6;
	
	public int target = -1;
	
	public int width = 0;
	public int height = 0;
	
	public int baseWidth = 0;
	public int baseHeight = 0;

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

	public int screenX = 0;
	public int screenY = 0;

	public int[][] slotsA = null;
	public int[][] slotsB = null;
	public int[][] slotsC = null;
	
	//Index base (property index)
	public int baseIndex = 0;
	
	//Property count
	public int countA = 0;
	public int countB = 0;
	public int countC = 0;
	
	//Index range
	public int startA = 0;
	public int endA = 0;
	public int startB = 0;
	public int endB = 0;
	public int startC = 0;
	
	public Unit(int baseIndex, int countA, int countB, int countC) {
		this.baseIndex = baseIndex;
		this.countA = countA;
		this.countB = countB;
		this.countC = countC;
		
		this.counts = new int[8];
		for(int i = 0; i < counts.length; i++) {
			counts[i] = 0;
		}
		init();
	}

	private void init() {
		// With the defaults (level 20, mulQ 1) this gives width 270 and height 90.
		width = 75 + 10 * (level - 1) + 5 * this.mulQ;
		height = level * 3 + 30;
		baseWidth = width;
		baseHeight = height;

		if(this.countA > 0) {
			slotsA = new int[this.countA][2];
		}
		if(this.countB > 0) {
			slotsB = new int[this.countB][2];
		}
		if(this.countC > 0) {
			slotsC = new int[this.countC][2];
		}
		// Ids are laid out B first, then A, then C. With baseIndex 10, countB 3 and countA 4, B
		// covers 10..12, A covers 13..16 and C starts at 17.
		this.startA = this.baseIndex + this.countB;
		this.endA = this.baseIndex + this.countB + this.countA - 1;

		this.startB = this.baseIndex;
		this.endB = this.baseIndex + this.countB - 1;

		this.startC = this.baseIndex + this.countB + this.countA;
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
	 * This rank is the parameter, not the field: 0 is exp, 1 gold, 2 a B slot, 3 an A slot, 4 a C
	 * slot. Any other value does nothing.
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
			addSlotB(id, count);
			break;
		case 3:
			addSlotA(id, count);
			break;
		case 4:
			addSlotC(id, count);
			break;
		}
	}
	
	/**
	 * index must lie in A's id range, and slotsA is null when countA is 0. A total above 99 is
	 * rolled back and false is returned, though column 0 keeps the id.
	 */
	public final boolean addSlotA(int index, int count) {
		slotsA[index - this.startA][0] = index;
		slotsA[index - this.startA][1] += count;

		if(slotsA[index - this.startA][1] > 99) {
			slotsA[index - this.startA][1] = slotsA[index - this.startA][1] - count;
			return false;
		}
		return true;
	}

	/**
	 * A removal that would drop below zero is undone and returns false. On success, column 0 is
	 * reset to 0 whatever amount remains.
	 */
	public final boolean removeSlotA(int index, int count) {
		slotsA[index - this.startA][1] -= count;

		if(slotsA[index - this.startA][1] < 0) {
			slotsA[index - this.startA][1] = slotsA[index - this.startA][1] + count;
			return false;
		}
		slotsA[index - this.startA][0] = 0;
		return true;
	}

	public final boolean addSlotB(int index, int count) {
		slotsB[index - this.startB][0] = index;
		slotsB[index - this.startB][1] += count;

		if(slotsB[index - this.startB][1] > 99) {
			slotsB[index - this.startB][1] = slotsB[index - this.startB][1] - count;
			return false;
		}
		return true;
	}

	public final boolean removeSlotB(int index, int count) {
		slotsB[index - this.startB][1] -= count;

		if(slotsB[index - this.startB][1] < 0) {
			slotsB[index - this.startB][1] = slotsB[index - this.startB][1] + count;
			return false;
		}
		slotsB[index - this.startB][0] = 0;
		return true;
	}

	public final boolean addSlotC(int index, int count) {
		slotsC[index - this.startC][0] = index;
		slotsC[index - this.startC][1] += count;

		if(slotsC[index - this.startC][1] > 99) {
			slotsC[index - this.startC][1] = slotsC[index - this.startC][1] - count;
			return false;
		}
		return true;
	}
	
	public final boolean removeSlotC(int index, int count) {
		slotsC[index - this.startC][1] -= count;

		if(slotsC[index - this.startC][1] < 0) {
			slotsC[index - this.startC][1] = slotsC[index - this.startC][1] + count;
			return false;
		}
		slotsC[index - this.startC][0] = 0;
		return true;
	}

	public final void layout(StageController stage) {
		// Rows are offset by baseIndex, so rowA and rowB must not be below it. At level 20 the
		// added offsets are +50 and +20.
		this.screenX = stage.propertyData.values[this.rowA - this.baseIndex][4] + this.level * 2 + 10;
		this.screenY = stage.propertyData.values[this.rowB - this.baseIndex][5] + this.level * 1;
	}
}
