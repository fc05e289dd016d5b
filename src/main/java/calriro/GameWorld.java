/*
 * Single viewport that maps map pixels to the screen. scrollTo keeps the view inside the map once
 * setMap has been called. A shake adds a temporary offset that update switches on and off every
 * other frame. paint only limits the clip to the view area.
 */
package calriro;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏视口，决定地图的哪一部分显示在屏幕上
 */
public final class GameWorld
{

	private static GameWorld instance;

	/** 视口左上角在地图中的位置 */
	public int viewX, viewY;

	/** 视口在屏幕上的区域 */
	public int viewWidth = 240, viewHeight = 320;
	private int areaX, areaY;

	private TileMap map;

	/** 震屏剩余帧数、幅度和当前偏移 */
	private int shakeTimer, shakeX, shakeY, offsetX, offsetY;

	public static GameWorld getInstance()
	{
		if (instance == null) instance = new GameWorld();
		return instance;
	}

	public void setViewArea(int x, int y, int width, int height)
	{
		areaX = x;
		areaY = y;
		viewWidth = width;
		viewHeight = height;
	}

	public void setMap(TileMap map)
	{
		this.map = map;
	}

	/** 移动视口，不超出地图 */
	public void scrollTo(int x, int y)
	{
		if (map != null)
		{
			// Example: with a map 800 px wide and a view 240 wide, viewX is limited to 0 to 560.
			x = Math.max(0, Math.min(x, map.mapWidth - viewWidth));
			y = Math.max(0, Math.min(y, map.mapHeight - viewHeight));
		}
		// The current shake offset is added after clamping, so a shake can briefly show past the
		// map edge.
		viewX = x + offsetX;
		viewY = y + offsetY;
	}

	/** 震屏，update中隔帧偏移dx, dy */
	public void shake(int frames, int dx, int dy)
	{
		shakeTimer = frames;
		shakeX = dx;
		shakeY = dy;
	}

	public void update()
	{
		if (shakeTimer > 0)
		{
			// With frames = 4 the timer goes 3, 2, 1, 0, so the view is offset, centred, offset,
			// centred.
			shakeTimer--;
			// Odd counts shift, even counts return, so the view is back in place when the timer ends.
			moveOffset(shakeTimer % 2 == 1 ? shakeX : 0, shakeTimer % 2 == 1 ? shakeY : 0);
		}
	}

	/** 结束震屏，保留地图和位置 */
	public void reset()
	{
		shakeTimer = 0;
		moveOffset(0, 0);
	}

	/**
	 * Shifts the view by the change between the old and new offsets, so calling it twice with the
	 * same offset does not move the view twice.
	 */
	private void moveOffset(int x, int y)
	{
		viewX += x - offsetX;
		viewY += y - offsetY;
		offsetX = x;
		offsetY = y;
	}

	/** 把裁剪区设为视口区域 */
	public void paint(Graphics g)
	{
		g.setClip(areaX, areaY, viewWidth, viewHeight);
	}
}
