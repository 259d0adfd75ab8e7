/*
 * Holds one scene parsed by read, which must consume fields in exactly the stream's order: type,
 * three id/count groups, two lists of byte/short pairs, a fourth id/count group and a text string.
 */
package elements;

import java.io.DataInputStream;

/**
 * 储存一个场景的数据信息
 */
public final class SceneData
{
	/** 场景类别编号 */
	public int type = 0;
	/** 四组编号字符串，与counts一一对应 */
	public String[][] names = null;
	public int[][] counts = null;
	/** 每项为一个字节编号和一个short值 */
	public int[][] entries = null;
	/**
	 * Same byte/short layout as entries, read right after them.
	 */
	public int[][] extraEntries = null;
	public String text = "";

	/**
	 * 从流中读取一个场景的数据
	 * @param dis
	 * @throws Exception
	 */
	public final void read(DataInputStream dis) throws Exception
	{
		int count = 0;
		type = dis.readByte();
		names = new String[4][];
		counts = new int[4][];
		String[] ss = null;
		int[] nums = null;
		for (int i = 0; i < 3; ++i)
		{
			count = dis.readByte();
			ss = new String[count];
			nums = new int[count];
			for (int j = 0; j < count; ++j)
			{
				// Ids are kept as decimal strings of the signed byte, so a byte of -1 becomes
				// "-1".
				ss[j] = Integer.toString(dis.readByte());
				nums[j] = dis.readByte();
			}
			names[i] = ss;
			counts[i] = nums;
		}
		count = dis.readByte();
		entries = new int[count][2];
		for (int temp = 0; temp < count; ++temp)
		{
			entries[temp][0] = dis.readByte();
			entries[temp][1] = dis.readShort();
		}

		count = dis.readByte();
		extraEntries = new int[count][2];
		for (int temp = 0; temp < count; ++temp)
		{
			extraEntries[temp][0] = dis.readByte();
			extraEntries[temp][1] = dis.readShort();
		}

		// 第4组编号与数量
		count = dis.readByte();
		ss = new String[count];
		nums = new int[count];
		for (int temp = 0; temp < count; ++temp)
		{
			ss[temp] = Integer.toString(dis.readByte());
			nums[temp] = dis.readByte();
		}
		names[3] = ss;
		counts[3] = nums;
		text = dis.readUTF();
	}

}
