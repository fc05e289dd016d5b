package calriro;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地块地图。地图文件为文本：第一行是阻挡坦克的地块号，第二行是阻挡子弹的地块号，
 * 之后每行是地图的一行，每个字符(0到9)是一格的地块号，即地块图片中的帧序号
 */
public final class TileMap implements ShellSource
{

	public int columns, rows;
	public int tileWidth, tileHeight;

	/** 地图像素尺寸 */
	public int mapWidth, mapHeight;

	GameWorld viewport;

	private Image[] tiles;
	private String[] grid;
	private String tankBlocking, shellBlocking;

	/** 视口内的地块范围，由update计算 */
	private int firstColumn, lastColumn, firstRow, lastRow;

	/**
	 * Loads the tile images and reads the map file once. The first two lines list the characters
	 * that block tanks and shells. Each following non-empty line is one row of tile characters.
	 * Blocking queries and paint both read this grid. update must run after the viewport moves and
	 * before paint, because paint only draws the tile window that update computed.
	 */
	public TileMap(String tileImage, int tileWidth, int tileHeight, String mapFile)
	{
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		tiles = DrawUtil.loadFrames(tileImage, tileWidth, tileHeight);

		Vector lines = new Vector();
		InputStream is = getClass().getResourceAsStream(mapFile);
		try
		{
			StringBuffer line = new StringBuffer();
			int c;
			do
			{
				c = is.read();
				// Lines end at LF or at the end of the stream, and any CR is dropped, so CRLF
				// files read the same as LF files.
				if (c == '\n' || c == -1)
				{
					// The two header lines are kept even when empty; empty map lines are skipped.
					if (line.length() > 0 || lines.size() < 2) lines.addElement(line.toString());
					// A last line without a line break is still stored, because the end of the
					// stream ends it too.
					line.setLength(0);
				}
				else if (c != '\r') line.append((char)c);
			}
			while (c != -1);
			is.close();
		}
		catch (IOException ex)
		{
			System.out.println("地图文件读取失败：" + mapFile);
		}

		tankBlocking = (String)lines.elementAt(0);
		shellBlocking = (String)lines.elementAt(1);
		// Example: a file with two header lines and 20 map lines gives rows = 20. columns comes
		// from the first map row only.
		rows = lines.size() - 2;
		grid = new String[rows];
		for (int i = 0; i < rows; i++) grid[i] = (String)lines.elementAt(i + 2);
		columns = grid[0].length();
		mapWidth = columns * tileWidth;
		mapHeight = rows * tileHeight;
	}

	public void setViewport(GameWorld viewport)
	{
		this.viewport = viewport;
	}

	/** 像素点所在地块号，地图之外返回0 */
	private char tileAt(int x, int y)
	{
		// Returns the char value 0, not the digit '0', so anything outside the map counts as
		// blocking in both queries.
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) return 0;
		// Pixel to cell by integer division; with 32 px tiles, x 70 is in column 2.
		return grid[y / tileHeight].charAt(x / tileWidth);
	}

	public boolean blocksTank(int x, int y)
	{
		char tile = tileAt(x, y);
		return tile == 0 || tankBlocking.indexOf(tile) >= 0;
	}

	public boolean blocksShell(int x, int y)
	{
		char tile = tileAt(x, y);
		return tile == 0 || shellBlocking.indexOf(tile) >= 0;
	}

	/** 计算视口内需要绘制的地块，四周多算一格，震屏时也不露边 */
	public void update()
	{
		// Example: viewX 40 with 32 px tiles gives first column max(0, 1 − 1) = 0, and the last
		// column is (40 + 240) / 32 + 1 = 9, capped at columns − 1.
		firstColumn = Math.max(0, viewport.viewX / tileWidth - 1);
		firstRow = Math.max(0, viewport.viewY / tileHeight - 1);
		lastColumn = Math.min(columns - 1, (viewport.viewX + viewport.viewWidth) / tileWidth + 1);
		lastRow = Math.min(rows - 1, (viewport.viewY + viewport.viewHeight) / tileHeight + 1);
	}

	public void paint(Graphics g)
	{
		for (int row = firstRow; row <= lastRow; row++)
		{
			for (int column = firstColumn; column <= lastColumn; column++)
			{
				char tile = grid[row].charAt(column);
				int x = column * tileWidth - viewport.viewX;
				int y = row * tileHeight - viewport.viewY;
				// Blocking tiles are drawn plain: walls grey, tiles that stop only tanks blue.
				if (tankBlocking.indexOf(tile) >= 0)
				{
					// Tiles in the tank-blocking list are filled with a colour, not drawn from the
					// image: grey if they also block shells, blue if not.
					g.setColor(shellBlocking.indexOf(tile) >= 0 ? 0x808080 : 0x3060C0);
					g.fillRect(x, y, tileWidth, tileHeight);
				}
				else g.drawImage(tiles[tile - '0'], x, y, 0);
			}
		}
	}

	public void release()
	{
		tiles = null;
		grid = null;
		viewport = null;
	}
}
