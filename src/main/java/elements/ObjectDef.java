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
	public String[] tagsE = null;
	public String[] tagsF = null;
	public String[] tagsG = null;
	public String[] tagsH = null;
	public String[] tagsI = null;
	public String label = null;
	public Image image  = null;
	
	//Frame count
	public int frames = 0;
	public int frameRate = 0;
	public int layer   = 0;

	/**
	 * Fields are read in exactly this order. Byte values become signed decimal strings, so 0xFF
	 * yields "-1".
	 */
	public final void readFrom(DataInputStream in) throws Exception {
		this.cols    = in.readByte();
		this.rows    = in.readByte();
		// The file name read here is resolved under /game/.
		this.image   = DrawUtil.loadImage(new StringBuffer().append("/game/").append(in.readUTF()).toString());
		this.frames    = in.readByte();
		this.frameRate = in.readByte();
		this.layer     = in.readByte();

		this.kind = in.readByte();
		this.name = Integer.toString(in.readByte());
		byte len = in.readByte();

		// Each tag list has its own count byte. A count of 0 gives an empty array.
		this.tagsE = new String[len];
		for(int i = 0; i < len; i++) {
			this.tagsE[i] = Integer.toString(in.readByte());
		}
		len = in.readByte();
		this.tagsF = new String[len];
		for(int i = 0; i < len; i++) {
			this.tagsF[i] = Integer.toString(in.readByte());
		}
		len = in.readByte();
		this.tagsG = new String[len];
		for(int i = 0; i < len; i++) {
			this.tagsG[i] = Integer.toString(in.readByte());
		}
		len = in.readByte();
		this.tagsH = new String[len];
		for(int i = 0; i < len; i++) {
			this.tagsH[i] = Integer.toString(in.readByte());
		}
		len = in.readByte();
		this.tagsI = new String[len];
		for(int i = 0; i < len; i++) {
			this.tagsI[i] = Integer.toString(in.readByte());
		}
		this.label = Integer.toString(in.readByte());
	}
}
