/*
 * Reads a property resource after a "PropertyB" header: quest item names, property rows and tags.
 * Each table is prefixed by a signed length byte, so each holds at most 127 entries.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;

public final class PropertyLoader {
	public String[] questItemNames = null;

	public String[] labels = null;
	public String[] notes  = null;

	public int[][] values = null;

	public String[] tags = null;

	public final void load(String fileName) throws Exception {
		InputStream stream = new Object().getClass().getResourceAsStream(fileName);
		DataInputStream in = new DataInputStream(stream);
		if(!in.readUTF().startsWith("PropertyB")) {
			throw new IllegalStateException("PropertyB file error");
		}

		//Quest item names
		byte len = in.readByte();
		this.questItemNames = new String[len];
		for(int i = 0; i < len; i++) {
			this.questItemNames[i] = in.readUTF();
		}

		//Property description
		len = in.readByte();
		this.labels = new String[len];
		this.notes  = new String[len];
		// Column 0 comes before the label in the file, columns 1 to 6 follow it and the note comes
		// last; Unit.updateStats reads columns 4 and 5.
		this.values = new int[len][7];
		for(int i = 0; i < len; i++) {
			this.values[i][0] = in.readInt();
			this.labels[i]    = in.readUTF();
			this.values[i][1] = in.readInt();
			this.values[i][2] = in.readInt();
			this.values[i][3] = in.readInt();
			this.values[i][4] = in.readInt();
			this.values[i][5] = in.readInt();
			this.values[i][6] = in.readInt();
			this.notes[i]     = in.readUTF();
		}

		//Type name
		in.readByte();
		len = in.readByte();
		this.tags = new String[len];
		for(int i = 0; i < len; i++) {
			this.tags[i] = in.readUTF();
		}

		in.close();
	}
}
