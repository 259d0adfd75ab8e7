/*
 * Holds one scene read from a binary resource that starts with a "SceneB" header: interface rows,
 * output links, object definitions keyed by type and events keyed by id, while dialog sections go
 * to DialogBox. loadScene dispatches on section tokens until one starting with "SceneE";
 * loadInterfaces reads only interface sections up to "IInterfaceE". Neither load empties the
 * tables, so clear() must run first for a previous scene's objects and events to go.
 */
package elements;

import dialog.DialogBox;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class SceneLoader {
	public int[][] entries = null;
	public int[][] links = null;
	public int[][] extras = null;

	public Hashtable objects = null;
	public Hashtable events = null;

	public SceneLoader() {
		this.objects = new Hashtable();
		this.events = new Hashtable();
	}

	public final void clear() {
		this.objects.clear();
		this.events.clear();

		this.entries = null;
		this.links = null;
		this.extras = null;
	}

	public final void loadInterfaces(String fileName) throws Exception {
		InputStream stream = new Object().getClass().getResourceAsStream(fileName);
		DataInputStream in = new DataInputStream(stream);

		String token = null;
		if(!(token = in.readUTF()).startsWith("SceneB")) {
			throw new IllegalStateException("scene file error");
		}
		for(;!(token = in.readUTF()).startsWith("IInterfaceE");) {
			if(token.startsWith("IInterfaceB")) {
				readInterfaces(in);
			}
		}
		in.close();
		System.gc();
	}

	public final void loadScene(String fileName) throws Exception {
		InputStream stream = new Object().getClass().getResourceAsStream(fileName);
		DataInputStream in = new DataInputStream(stream);

		String token = null;

		if(!(token = in.readUTF()).startsWith("SceneB")) {
			throw new IllegalStateException("scene file error");
		}
		for(;!(token = in.readUTF()).startsWith("SceneE");) {
			if(token.startsWith("IInterfaceB")) {
				readInterfaces(in);
			} else if(token.startsWith("OInterfaceB")) {
				readOutputs(in);
			} else if(token.startsWith("NPCB")) {
				readNpcs(in);
			} else if(token.startsWith("DialogB")) {
				DialogBox.loadDialogs(in);
			} else if(token.startsWith("EventB")) {
				readEvents(in);
			}
		}
		in.close();
		System.gc();
	}

	private void readInterfaces(DataInputStream in) throws Exception {
		byte len = in.readByte();
		// Only columns 0, 1, 2 and 5 are read; columns 3 and 4 stay 0.
		this.entries = new int[len][6];
		this.extras  = new int[len][];
		for(int i = 0; i < this.entries.length; i++) {
			this.entries[i][0] = in.readByte();
			this.entries[i][1] = in.readByte();
			this.entries[i][2] = in.readByte();
			byte count = in.readByte();
			// A count of 0 reads nothing and leaves a zeroed 10-slot array; a count of 3 reads
			// three bytes.
			if(count == 0) {
				this.extras[i] = new int[10];
			} else {
				this.extras[i] = new int[count];
				for(int j = 0; j < this.extras[i].length; j++) {
					this.extras[i][j] = in.readByte();
				}
			}
			this.entries[i][5] = in.readByte();
		}
	}

	private void readOutputs(DataInputStream in) throws Exception {
		byte len = in.readByte();
		this.links = new int[len][3];
		for(int i = 0; i < this.links.length; i++) {
			this.links[i][0] = in.readByte();
			// Column 1 is stored one less than the file value, so a stored 1 becomes 0.
			this.links[i][1] = in.readByte() - 1;
			this.links[i][2] = in.readByte();
		}
	}

	private void readNpcs(DataInputStream in) throws Exception {
		byte len = in.readByte();
		for(int i = 0; i < len; i++) {
			String type = in.readUTF().trim();
			ObjectDef object = new ObjectDef();
			object.readFrom(in);
			// A repeated type replaces the earlier definition.
			this.objects.put(type, object);
		}
	}

	private void readEvents(DataInputStream in) throws Exception {
		byte len = in.readByte();
		for(int i = 0; i < len; i++) {
			String id = in.readUTF();
			SceneData event = new SceneData();
			// Each event reads its own data right after its UTF id; a repeated id replaces the
			// earlier event.
			event.read(in);
			this.events.put(id, event);
		}
	}
}
