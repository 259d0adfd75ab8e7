package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import tools.DrawUtil;

/**
 * A cutscene figure. x and y are map pixels of the figure's anchor; the frame's top-left corner is
 * 16 pixels left of and 32 above it.
 */
public final class Sprite {
	public String name = null;
	public Image image = null;
	public int x = 0;
	public int y = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	// row (up 0, down 1, left 2, right 3) and column of the frame shown
	public int[] frameIndex = new int[2];
	// rows and columns of the sheet
	public int[] frameCounts = new int[2];

	/**
	 * One figure of a cartoon file's NPCB section: its name, which is also its image file under
	 * /game/, its tile column and row, frame width and height, sheet rows and columns, and the
	 * starting frame's row and column.
	 */
	public final void readFrom(DataInputStream in) throws Exception {
		this.name = in.readUTF();
		this.x = in.readByte() * 16;
		this.y = in.readByte() * 16;
		this.frameWidth = in.readByte();
		this.frameHeight = in.readByte();
		this.frameCounts[0] = in.readByte();
		this.frameCounts[1] = in.readByte();
		this.frameIndex[0] = in.readByte();
		this.frameIndex[1] = in.readByte();
		this.image = DrawUtil.loadImage("/game/" + this.name);
	}

	public final void release() {
		this.image = null;
	}
}
