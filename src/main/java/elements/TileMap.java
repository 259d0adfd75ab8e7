/*
 * Loads a tile map resource with up to three drawable layers plus pass and trigger layers, and
 * draws its visible window with pixel scrolling. load reads the header and sections, then builds
 * the per-tile sheet offsets every draw method uses. Layers are appended, so reset must run before
 * loading again. drawLayers paints the whole view. scroll accumulates pixel offsets and, on
 * crossing a tile, moves startCol or startRow and paints only the new column or row into a
 * wrapping ring tracked by wrapX and wrapY.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.DrawUtil;
import tools.ScreenMetrics;

/**
 * 此类作为tile地图但是专注于地图背景,提供图层的功能
 * 坐标以左上角为原点
 */
public final class TileMap
{
	/**
	 * tile图片的本身
	 */
	public Image tileImage = null;
	/**
	 * 图层集合数
	 */
	private int layerCount = 0;
	/**
	 * 触发图层数据，边缘tile固定为-1
	 */
	public short[][] triggerMap = null;
	/**
	 * 存储静态图层数据，按读取顺序存放，值为0的tile不绘制
	 */
	public short[][][] layers = null;
	/**
	 * 地图障碍数据
	 */
	public short[][] passMap = null;
	/**
	 * 每个tile的宽高
	 */
	public int tileWidth = 0,tileHeight = 0;
	/**
	 * 每个tile编号在tile图片中的坐标
	 */
    private int[] tileOffsetX = null;
    private int [] tileOffsetY = null;
	/**
	 * Map size in tiles, read as signed bytes in load.
	 */
	public int mapCols = 0, mapRows = 0;
	/**
	 * Tile index of the view's top-left corner; draw methods read cells at startRow + row and
	 * startCol + col.
	 */
	public int startCol = 0, startRow = 0;
	/**
	 * View size in tiles, fixed by the constructor.
	 */
	public int viewCols = 0, viewRows = 0;
	/**
	 * 此地图在滚动时的信息offset即为偏移
	 */
	public int offsetX = 0, offsetY = 0;
	/**
	 * Ring position, in 16-pixel cells, where scroll draws the next new column or row; wrapX
	 * cycles 0..screenWidth / 16 + 1.
	 */
	public int wrapX = 0,wrapY = 0;
	
	public TileMap(int c, int r)
	{
		viewCols = c;
		viewRows = r;
		// Room for three static layers; readLayer fills them in load order, and a fourth would be
		// out of range.
		layers = new short[3][][];
	}
	/**
	 * 获取当前视窗的像素坐标，包含滚动偏移
	 */
	public final int getScrollX()
	{
		// Example: startCol 3, tileWidth 16 and offsetX 5 give 4 * 16 + 5 = 69 pixels; the +1
		// counts one tile past startCol.
		return (startCol + 1) * tileWidth + offsetX;
	}
	
	public final int getScrollY()
	{
		return (startRow + 1) * tileHeight + offsetY;
	}

    /**
     * @param left 左边坐标
     * @param top 上边坐标
     * 修改视窗的位置
     */
    public final void setViewportOrigin(int left, int top)
    {
        // Arguments are tile positions and the margin is half the view plus one. With viewCols 11
        // and mapCols 40 the margin is 6: left 4 gives startCol 0, left 20 gives 14, and left 38
        // gives 40 - 11 = 29.
        if (left < (viewCols >> 1) + 1) // 摄像机无法显示地图左侧了
        {
            startCol = 0;
        } else if (left + (viewCols >> 1) + 1 < mapCols)
        // 摄像机可正常显示，位置 = 摄像机到地图左侧的距离（目标X - 摄像机宽度的一半）
        {
            startCol = left - ((viewCols >> 1) + 1);
        }
        else if (mapCols - viewCols >= 0) // 摄像机无法显示地图右侧了
        {
            // Reached only when the map is at least as wide as the view; otherwise startCol keeps
            // its previous value.
            startCol = mapCols - viewCols;
        }

        if (top < (viewRows >> 1) + 1) // 摄像机无法显示地图顶部了
        {
            startRow = 0;
        }

        else if ((top + (viewRows >> 1) + 1) < mapRows)
        // 摄像机可正常显示，位置 = 摄像机到地图上侧的距离（目标Y - 摄像机高度的一半）
        {
            startRow = top - ((viewRows >> 1) + 1);
        }
        else if (mapRows - viewRows > 0) // 摄像机无法显示地图底部了
        {
            // Unlike the column case this needs the map strictly taller than the view; with equal
            // sizes startRow keeps its previous value.
            startRow = mapRows - viewRows;
        }
    }

    /**
     * 滚动当前地图的偏移量，已到地图边界时返回false
     */
	public final boolean scroll(int dx, int dy, int unit, Graphics g)
	{
		// 边界检测：未处于tile中途且朝已到边界的方向滚动时不再滚动
		if (unit == 0 && (offsetX == 0 || offsetY == 0)
				&& (dx < 0 && startCol == 0 || dx > 0 && startCol + viewCols >= mapCols
						|| dy < 0 && startRow == 0 || dy > 0 && startRow + viewRows >= mapRows))
			return false;
		
		// 累加偏移，达到一个tile时绘制新露出的行列
		offsetX += dx;
		offsetY += dy;
		// Crossing a full tile moves the start by one and resets the offset to 0, dropping any
		// excess: with tileWidth 16, offsetX 14 plus dx 4 gives 18, so startCol rises by one and
		// the 2 extra pixels are lost.
		if (Math.abs(offsetX) >= tileWidth) // 切换tile
		{
			startCol += offsetX > 0 ? 1 : -1;
			if (offsetX > 0)
			{
				// 显示右侧列tile
				for (int i = layerCount - 1; i >= 0; --i)
					drawRightColumn(g, layers[i]);
				// Scrolling right draws at the old wrapX and then advances it; scrolling left
				// steps wrapX back first and then draws.
				++wrapX;
				// With a 176-pixel-wide screen wrapX runs 0..12, and the next step wraps it to 0.
				if (wrapX > ScreenMetrics.screenWidth / 16 + 1)
				{
					wrapX = 0;
				}
			}
			else
			{
				--wrapX;
				if (wrapX < 0)
				{
					wrapX = ScreenMetrics.screenWidth / 16 + 1;
				}
				// 显示左侧列tile
				for (int i = layerCount - 1; i >= 0; --i)
					drawLeftColumn(g, layers[i]);
				
			}
			offsetX = 0;
		}
		if (Math.abs(offsetY) >= tileHeight) // 行切换
		{
			// Rows follow the same rule as columns, with wrapY cycling 0..screenHeight / 16 + 1.
			startRow += offsetY > 0 ? 1 : -1;
			if (offsetY > 0)
			{
				// 显示底端行tile
				for (int i = layerCount - 1; i >= 0; --i)
					drawBottomRow(g, layers[i]);
				++wrapY;
				if (wrapY > ScreenMetrics.screenHeight / 16 + 1)
				{
					wrapY = 0;
				}
			}
			else
			{
				--wrapY;
				if (wrapY < 0)
					wrapY = ScreenMetrics.screenHeight / 16 + 1;
				
				// 显示顶端行tile
				for (int i = layerCount - 1; i >= 0; --i)
					drawTopRow(g, layers[i]);
			}
			offsetY = 0;
		}
		// True whenever the edge test lets the move through, even when no tile boundary was
		// crossed.
		return true;
	}
	
	/**
	 * 绘制地图的几个层，每个层可重复覆盖绘制
	 */
	public final void drawLayers(Graphics g)
	{
		int rows = 0, cols = 0, xpos = 0, ypos = 0, t = 0;
		// 从最后读入的图层开始绘制，layers[0]最后绘制
		for (int n = layerCount - 1; n >= 0; --n)
		{
			// 将整个屏幕给填满
			for (ypos = 0, rows = 0; rows < viewRows && rows < mapRows; ++rows, ypos += tileHeight)
			{
				for (xpos = 0, cols = 0; cols < viewCols && cols < mapCols; ++cols, xpos += tileWidth)
				{
					// Tile value 0 leaves the cell untouched, so the layer drawn earlier shows
					// through.
					if ((t = layers[n][startRow + rows][startCol + cols]) == 0)
						continue;
					g.setClip(xpos, ypos, tileWidth, tileHeight);
					// Shifting by the tile's sheet offset under a one-tile clip shows only that
					// tile.
					g.drawImage(tileImage, xpos - tileOffsetX[t], ypos - tileOffsetY[t], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}
	
	public final void drawPassMap(Graphics g)
	{
		if (passMap == null)
			return;
		// The grid is shifted by the scroll offset and starts one tile above and left of the
		// origin; the closing translate restores the origin, but the clip stays on the last cell
		// visited.
		g.translate(-offsetX, -offsetY);
		for (int rows = 0, ypos = -tileHeight, t = 0; rows < viewRows && rows < mapRows; ++rows, ypos += tileHeight)
		{
			for (int cols = 0, xpos = -tileWidth; cols < viewCols && cols < mapCols; ++cols, xpos += tileWidth)
			{
				if ((t = passMap[startRow + rows][startCol + cols]) == 0)
				{
					g.setClip(xpos, ypos, tileWidth, tileHeight);
					continue;
				}
				g.setClip(xpos, ypos, tileWidth, tileHeight);
				g.drawImage(tileImage, xpos - tileOffsetX[t], ypos - tileOffsetY[t], Graphics.TOP | Graphics.LEFT);
			}
		}
		g.translate(offsetX, offsetY);
	}
	
	private void drawBottomRow(Graphics g, short[][] mapData)
	{
		int xpos = wrapX, ypos = wrapY, t = 0;
		// The map row at startRow + viewRows - 1 goes into ring row wrapY, starting at ring column
		// wrapX and wrapping modulo viewCols; pixel positions are ring indices times 16.
		for (int cols = 0; cols < viewCols && cols < mapCols; ++cols, xpos = (xpos + 1) % viewCols)
		{
			if ((t = mapData[startRow + viewRows - 1][startCol + cols]) == 0)
				continue;
			g.setClip(xpos * 16, ypos * 16, tileWidth, tileHeight);
			g.drawImage(tileImage, xpos * 16 - tileOffsetX[t], ypos * 16 - tileOffsetY[t], Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void drawTopRow(Graphics g, short[][] mapData)
	{
		int xpos = wrapX, ypos = wrapY, t = 0;
		for (int cols = 0; cols < viewCols && cols < mapCols; ++cols, xpos = (xpos + 1) % viewCols)
		{
			// Same ring placement as drawBottomRow, but for the map row at startRow.
			if ((t = mapData[startRow][startCol + cols]) == 0)
				continue;
			g.setClip(xpos * 16, ypos * 16, tileWidth, tileHeight);
			g.drawImage(tileImage, xpos * 16 - tileOffsetX[t], ypos * 16 - tileOffsetY[t], Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void drawRightColumn(Graphics g, short[][] mapData)
	{
		int xpos = wrapX, ypos = wrapY, t = 0;
		// Walks ring rows from wrapY, wrapping modulo viewRows; the map column is startCol +
		// viewCols - 1.
		for (int rows = 0; rows < viewRows && rows < mapRows; ++rows, ypos = (ypos + 1) % viewRows)
		{
			if ((t = mapData[startRow + rows][startCol + viewCols - 1]) == 0)
				continue;
			
			g.setClip(xpos * 16, ypos * 16, tileWidth, tileHeight);
			g.drawImage(tileImage, xpos * 16 - tileOffsetX[t], ypos * 16 - tileOffsetY[t], Graphics.TOP | Graphics.LEFT);
		}
	}

	private void drawLeftColumn(Graphics g, short[][] mapData)
	{
		int xpos = wrapX, ypos = wrapY, t = 0;
		for (int rows = 0; rows < viewRows && rows < mapRows; ++rows, ypos = (ypos + 1) % viewRows)
		{
			if ((t = mapData[rows + startRow][startCol]) == 0)
				continue;
			g.setClip(xpos * 16, ypos * 16, tileWidth, tileHeight);
			g.drawImage(tileImage, xpos * 16 - tileOffsetX[t], ypos * 16 - tileOffsetY[t], Graphics.TOP | Graphics.LEFT);
		}
	}
	
	/**
	 * Clears the map so load can run again; the layers array keeps its three slots and layerCount
	 * restarts at 0.
	 */
	public final void reset()
	{
		wrapX = wrapY = 0;
		tileWidth = tileHeight = 0;
		mapCols = mapRows = 0;
		tileImage = null;
		startCol = startRow = 0;
		offsetX = offsetY = 0;
		layerCount = 0;
		triggerMap = null;
		passMap = null;
		layers[0] = null;
		layers[1] = null;
		layers[2] = null;
		tileOffsetX = tileOffsetY = null;
	}
	public final void load(String url) throws Exception
	{
		InputStream is = getClass().getResourceAsStream(url);
		DataInputStream dis = new DataInputStream(is);
		String tag = dis.readUTF();
		if (!tag.startsWith("MapB"))
			throw new IllegalStateException("Map file error");
			
		String key = null;
		// Sections are keyed by UTF strings until one starting with MapE; an unrecognised key
		// consumes no body, so the loop reads the next string at once.
		while (!(key = dis.readUTF()).startsWith("MapE"))
		{
			// ElementB must come before any layer section, because readLayer sizes its arrays from
			// mapRows and mapCols; without it tileImage stays null.
			if (key.startsWith("ElementB"))
			{
				// 读取tile与地图的尺寸信息
				tileWidth = dis.readByte();
				// Each dimension is a signed byte, so values above 127 read back negative.
				tileHeight = dis.readByte();
				mapCols = dis.readByte();
				mapRows = dis.readByte();
				// 载入tile图片
				tileImage = DrawUtil.loadImage("/game/" + dis.readUTF());
			}
			else if (key.startsWith("PassMapB"))// 地图障碍图层
				readLayer(dis, 1);
				
			else if (key.startsWith("StaticMapB"))// 地图绘制图层
				readLayer(dis, 0);
				
			else if (key.startsWith("TriggerMapB"))// 地图触碰图层
				readLayer(dis, 2);
				
		}
		dis.close();
		// 初始化tile的图片坐标，编号从1开始
		int cols = tileImage.getWidth() / tileWidth, rows = tileImage.getHeight() / tileHeight;
		// Index 0 stays unused so tile value 0 can mean empty; a 64x32 sheet of 16x16 tiles gives
		// 8 tiles, arrays of 9, and tile 5 at (0, 16).
		tileOffsetX = new int[1 + cols * rows];
		tileOffsetY = new int[1 + cols * rows];
		int offsetX =0,offsetY = 0, index = 1;
		for (offsetY = 0; offsetY < tileImage.getHeight(); offsetY += tileHeight)
			for (offsetX = 0; offsetX < tileImage.getWidth(); offsetX += tileWidth)
			{
				tileOffsetX[index] = offsetX;
				tileOffsetY[index] = offsetY;
				++index;
			}
	}
	private final void readLayer(DataInputStream dis, int type) throws Exception
	{
		if (type == 1)
		{
			// Cells are read row-major: mapRows rows of mapCols shorts.
			passMap = new short[mapRows][mapCols];
			for (int rows = 0, cols = 0; rows < mapRows; ++rows)
				for (cols = 0; cols < mapCols; ++cols)
				{
					passMap[rows][cols] = dis.readShort();
				}
		}
		else if (type == 0)
		{
			short[][] layer = new short[mapRows][mapCols];
			for (int rows = 0, cols = 0; rows < mapRows; ++rows)
				for (cols = 0; cols < mapCols; ++cols)
				{
					layer[rows][cols] = dis.readShort();
				}
			// Static layers are appended in read order.
			layers[layerCount] = layer;
			++layerCount;
		}
		else if (type == 2)
		{
			triggerMap = new short[mapRows][mapCols];
			for (int rows = 0, cols = 0; rows < mapRows; ++rows)
				for (cols = 0; cols < mapCols; ++cols)
				{
					if (rows == 0 || cols == 0 || rows == mapRows - 1 || cols == mapCols - 1)
					{
						// 边缘的数据照常读取，但固定为-1
						triggerMap[rows][cols] = dis.readShort();
						// Reading before overwriting keeps the later cells and sections aligned in
						// the stream.
						triggerMap[rows][cols] = -1;
					}
					else
					{						
						triggerMap[rows][cols] = dis.readShort();
					}
				}
		}
	}
}
