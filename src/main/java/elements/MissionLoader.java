/*
 * Reads a mission resource into a table of SceneData keyed by scene name: after a header starting
 * with MissionB, it reads a signed byte count and then that many name and scene records, each
 * parsed by SceneData.read.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class MissionLoader
{
	public Hashtable scenes = null;

	public MissionLoader()
	{
		scenes = new Hashtable();
	}
	
	/**
	 * 根据名称载入
	 * @param name
	 * @throws Exception
	 */
	public final void load(String name) throws Exception
	{
		InputStream is = new Object().getClass().getResourceAsStream(name);
		DataInputStream dis = new DataInputStream(is);
		SceneData data = null;
		if (!dis.readUTF().startsWith("MissionB"))
			throw new IllegalStateException("scene file error");
		
		//读取所有的场景数据
		int count = dis.readByte();
		for (int i = 0;i < count;++i)
		{
			String sceneName= dis.readUTF();
			data = new SceneData();
			data.read(dis);
			// A repeated scene name replaces the earlier entry.
			scenes.put(sceneName, data);
		}
		
		dis.close();
		System.gc();
	}
}
