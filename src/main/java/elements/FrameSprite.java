/*
 * Cuts a sprite-sheet image into equal frames and paints one of them at the sprite's position, and
 * tests which map cells its collision box overlaps. initFrames records each frame's top-left
 * corner in row-major order, and sequence maps animation steps to those frame numbers. setFrame,
 * nextFrame and setSequence change the current step that paint uses. bounds holds the box relative
 * to x and y, which findTile turns into map cells.
 */
package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSprite extends SpriteBase
{
	private Image image;
	private int frameCount;
	private int[] frameX, frameY;
	private int frameWidth, frameHeight;
	private int[] sequence;
	private int current;
	private boolean sequenced;
	/**
	 * Left, top, right and bottom offsets from x and y; the constructor and setBounds store right
	 * and bottom edges, not a width and height.
	 */
	private int[] bounds = null;

	// tileWidth, tileHeight表明的是每一帧的大小
	public FrameSprite(Image w, int tileWidth, int tileHeight)
	{
		super(tileWidth, tileHeight);
		// Sheet dimensions must be exact multiples of the frame size: a 96x48 sheet with 48x48
		// frames gives two frames, while 100x48 is rejected.
		if (tileWidth < 1 || tileHeight < 1 || (w.getWidth() % tileWidth) != 0
				|| (w.getHeight() % tileHeight) != 0)
			throw new IllegalArgumentException();
		initFrames(w, tileWidth, tileHeight, false);
		bounds = new int[] { 0, 0, tileWidth, tileHeight };
	}

	public final void setFrame(int sequenceIndex)
	{
		if ((sequenceIndex < 0) || (sequenceIndex >= sequence.length))
			throw new IndexOutOfBoundsException();
		current = sequenceIndex;
	}

	public final void nextFrame()
	{
		// Wraps at sequence.length - 1: with four steps current goes 0, 1, 2, 0.
		current = (current + 1) % (sequence.length - 1);
	}

	public final void paint(Graphics g)
	{
		if (g == null)
			throw new NullPointerException();
		if (visible)
		{
			// 设置当前绘制区域
			g.setClip(x, y, frameWidth, frameHeight);
			// Shifting by the frame's sheet corner puts that frame at (x, y); the clip set just
			// before hides the rest of the sheet.
			g.drawImage(image, x - frameX[sequence[current]], y
					- frameY[sequence[current]], Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void setSequence(int[] sequence)
	{
		int frame = 0;
		if (sequence == null)
		{
			current = 0;
			sequenced = false;
			this.sequence = new int[frameCount];
			for (int i = 0; i < frameCount; ++i)
			{
				this.sequence[i] = i;
			}
			return;
		}
		if (sequence.length < 1)
			throw new IllegalArgumentException();
		for (int i = 0; i < sequence.length; i++)
			if ((sequence[i] < 0) || (sequence[i] >= frameCount))
				throw new ArrayIndexOutOfBoundsException();
		sequenced = true;
		this.sequence = new int[sequence.length];
		System.arraycopy(sequence, 0, this.sequence, 0, sequence.length);
		frame = 0;
		current = frame;
	}

	public final void setBounds(int x, int y, int width, int height)
	{
		bounds[0] = x;
		bounds[1] = y;
		bounds[2] = x + width;
		bounds[3] = y + height;
	}

	public final int findTile(short[][] mapData, int xUnit, int yUnit,
			int zeroValue, int offsetX, int offsetY)
	{
		int xpos = 0, ypos = 0, right = 0, bottom = 0;
		// Box edges become cell indices, both ends inclusive: with y 20, bounds 0..16 and yUnit
		// 16, rows 1 and 2 are checked; the first cell unequal to zeroValue, scanning rows then
		// columns, is returned.
		for (ypos = (y + offsetY + bounds[1]) / yUnit, bottom = (y + offsetY + bounds[3])
				/ yUnit; ypos <= bottom; ++ypos)
			for (xpos = (x + offsetX + bounds[0]) / xUnit, right = (x + offsetX + bounds[2])
					/ xUnit; xpos <= right; ++xpos)
				if ((mapData[ypos][xpos] != zeroValue))
					return mapData[ypos][xpos];
		return 0;
	}

	private void initFrames(Image newImage, int tileWidth, int tileHeight,
			boolean keepFrame)
	{
		int frame = 0;
		int imgWidth = newImage.getWidth(), imgHeight = newImage.getHeight();
		int framesX = imgWidth / tileWidth, framesY = imgHeight / tileHeight;
		image = newImage;
		frameWidth = tileWidth;
		frameHeight = tileHeight;
		frameCount = framesX * framesY;
		frameX = new int[frameCount];
		frameY = new int[frameCount];

		if (!keepFrame)
			current = 0;

		if (!sequenced)
			sequence = new int[frameCount];

		// Frames are numbered row by row: in a 3x2 grid, frame 3 starts the second row at (0,
		// tileHeight).
		for (int offsetY = 0; offsetY < imgHeight; offsetY += tileHeight)
			for (int offsetX = 0; offsetX < imgWidth; offsetX += tileWidth)
			{
				frameX[frame] = offsetX;
				frameY[frame] = offsetY;
				if (!sequenced)
					sequence[frame] = frame;
				++frame;
			}
	}
}
