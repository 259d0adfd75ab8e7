/*
 * Reads one object definition from a stream in a fixed order with no markers, so each read must
 * match the file layout exactly: grid size, image path, three animation bytes, kind, name, five
 * length-prefixed byte lists and a final element id. Every byte-valued id or text field is kept as
 * its decimal string.
 */
package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import tools.DrawUtil;

public final class ObjectDef {
	//Frame count
	public int cols = 0;
	public int rows = 0;

	public int kind = 0;
	public String name = null;
	//Attribute items
	public String[] pendingIds = null;
	public String[] offerTexts = null;
	public String[] activeIds = null;
	public String[] doneTexts = null;
	public String[] progressTexts = null;
	public String elementId = null;
	public Image image  = null;
	
	//Frame count
	public int frames = 0;
	public int frameRate = 0;
	public int layer   = 0;

	public final void readFrom(DataInputStream in) throws Exception {
		this.cols    = in.readByte();
		this.rows    = in.readByte();
		// The path is taken relative to "/game/", so a stored "npc.png" loads "/game/npc.png".
		this.image   = DrawUtil.loadImage(new StringBuffer().append("/game/").append(in.readUTF()).toString());
		this.frames    = in.readByte();
		this.frameRate = in.readByte();
		this.layer     = in.readByte();

		this.kind = in.readByte();
		// Bytes are signed, so a stored 200 reads back as -56 and the name becomes "-56".
		this.name = Integer.toString(in.readByte());
		// A length of 0 gives an empty array; a negative length throws.
		byte len = in.readByte();

		this.pendingIds = new String[len];
		for(int i = 0; i < len; i++) {
			this.pendingIds[i] = Integer.toString(in.readByte());
		}
		len = in.readByte();
		this.offerTexts = new String[len];
		for(int i = 0; i < len; i++) {
			this.offerTexts[i] = Integer.toString(in.readByte());
		}
		len = in.readByte();
		this.activeIds = new String[len];
		for(int i = 0; i < len; i++) {
			this.activeIds[i] = Integer.toString(in.readByte());
		}
		len = in.readByte();
		this.doneTexts = new String[len];
		for(int i = 0; i < len; i++) {
			this.doneTexts[i] = Integer.toString(in.readByte());
		}
		len = in.readByte();
		this.progressTexts = new String[len];
		for(int i = 0; i < len; i++) {
			this.progressTexts[i] = Integer.toString(in.readByte());
		}
		this.elementId = Integer.toString(in.readByte());
	}
}
