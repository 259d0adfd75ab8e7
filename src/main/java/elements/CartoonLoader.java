/*
 * Parses a binary cartoon resource through a DataInputStream: a UTF header starting with
 * "CartoonB", one skipped byte, then UTF section tokens until one starting with "CartoonE". Each
 * section opener hands the same stream to a private reader that consumes only that section and
 * fills a public field, so every reader must leave the stream just past its own data.
 * loadConditions reads the same header but stops at the first token starting with "InitB", so it
 * fills only conditions. Tokens that match no opener are consumed and ignored.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class CartoonLoader {
	/**
	 * Keyed by trimmed type string and never cleared here, so sprites from earlier loads stay
	 * unless a later load reuses their key.
	 */
	public Hashtable npcs = null;

	public Vector[] conditions = null;
	public Vector[] inits = null;

	public int[] initPair = null;

	public Vector script = null;

	public String[] npcNames = null;

	public CartoonLoader() {
		this.npcs = new Hashtable();
	}

	public final void loadCartoon(String fileName) throws Exception {
		InputStream stream = new Object().getClass().getResourceAsStream(fileName);
		DataInputStream in = new DataInputStream(stream);

		String token = null;
		String check = null;

		if(!(token = in.readUTF()).startsWith("CartoonB")) {
			throw new IllegalStateException("scene file error");
		}
		in.readByte();

		for(;!(token = in.readUTF()).startsWith("CartoonE");) {
			if(token.startsWith("ConditionB")) {
				readConditions(in);
			} else if(token.startsWith("InitB")) {
				readInits(in);
			} else if(token.startsWith("NPCB")) {
				readNpcs(in);
			} else if(token.startsWith("ScriptB")) {
				readScript(in);
			}
		}
		in.close();
		System.gc();
	}

	public final void loadConditions(String fileName) throws Exception {
		InputStream stream = new Object().getClass().getResourceAsStream(fileName);
		DataInputStream in = new DataInputStream(stream);

		String token = null;
		String check = null;

		if(!(token = in.readUTF()).startsWith("CartoonB")) {
			throw new IllegalStateException("scene file error");
		}
		in.readByte();

		for(;!(token = in.readUTF()).startsWith("InitB");) {
			if(token.startsWith("ConditionB")) {
				readConditions(in);
			} else if(token.startsWith("InitB")) {
				;
			} else if(token.startsWith("NPCB")) {
				;
			} else if(token.startsWith("ScriptB")) {
				;
			}
		}
		in.close();
		System.gc();
	}

	private void readConditions(DataInputStream in) throws Exception {
		String token  = null;
		String field0 = null;
		String field1 = null;
		String field2 = null;

		int index0 = 0;
		int index1 = 0;

		// Each ConditionB section replaces both vectors, so only the last section's pairs survive;
		// index i of list 0 pairs with index i of list 1.
		this.conditions = new Vector[2];
		//list0:index
		this.conditions[0] = new Vector();
		//list1:value
		this.conditions[1] = new Vector();
		for(;!(token = in.readUTF()).startsWith("ConditionE");) {
			index0 = 0;
			// Every token before the end marker must contain '(', or indexOf gives -1 and
			// substring throws. For "1(door,3)" the prefix is "1", list 0 gets "door" and list 1
			// gets "3"; tokens with any other prefix are skipped.
			index1 = token.indexOf('(');
			if((field0 = token.substring(index0, index1)).equals("1")) {
				//Condition
				field1 = token.substring(index1 + 1, token.indexOf(','));
				//Value
				field2 = token.substring(token.indexOf(',') + 1, token.indexOf(')'));
				this.conditions[0].addElement(field1);
				this.conditions[1].addElement(field2);
			}
		}
	}

	private void readInits(DataInputStream in) throws Exception {
		String token  = null;
		String field0 = null;
		String field1 = null;
		String field2 = null;

		int index0 = 0;
		int index1 = 0;

		this.inits = new Vector[2];
		this.inits[0] = new Vector();
		this.inits[1] = new Vector();
		for(;!(token = in.readUTF()).startsWith("InitE");) {
			index0 = 0;
			index1 = token.indexOf('(');
			if((field0 = token.substring(index0, index1)).equals("2")) {
				// A later "2" token replaces the pair. For "2(4,7)" the pair becomes {4, 7}, and a
				// non-numeric part throws NumberFormatException.
				this.initPair = new int[2];
				this.initPair[0] = Integer.parseInt(token.substring(index1 + 1, token.indexOf(',')));
				this.initPair[1] = Integer.parseInt(token.substring(token.indexOf(',') + 1, token.indexOf(')')));
			} else if(field0.equals("3")) {
				//NPC name
				field1 = token.substring(index1 + 1, token.indexOf(','));
				//Action
				field2 = token.substring(token.indexOf(',') + 1, token.indexOf(')'));
				this.inits[0].addElement(field1);
				this.inits[1].addElement(field2);
			}
		}
	}

	private void readNpcs(DataInputStream in) throws Exception {
		// Signed count byte: 0 gives an empty name array and a negative value throws. A repeated
		// type overwrites its table entry, while npcNames keeps both names in file order.
		byte count = in.readByte();
		this.npcNames = new String[count];
		for(int i = 0; i < count; i++) {
			String type = in.readUTF().trim();
			Sprite sprite = new Sprite();
			sprite.readFrom(in);
			this.npcNames[i] = sprite.name;
			this.npcs.put(type, sprite);
		}
	}

	private void readScript(DataInputStream in) throws Exception {
		String token = null;
		this.script = new Vector();
		for(;!(token = in.readUTF()).startsWith("ScriptE");) {
			this.script.addElement(token);
		}
		// Lines are kept raw in file order, without the end marker.
		this.script.trimToSize();
	}
}
