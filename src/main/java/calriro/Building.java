/*
 * Describes a building on the map. The tens digit of the type picks a kind from KINDS and the
 * units digit picks a sturdier variant. create fills in the size, the solid area and the hit
 * points. init must then attach a TileMap, because update and paint both read that map's viewport.
 * Damage lowers hit points until state becomes 4, and from then on paint draws only a grey block
 * over the solid part. Images are loaded once per kind and shared by every building of that kind
 * until releaseImages clears them.
 */
package calriro;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 建筑：11到14兵工厂，21到24敌人基地，31到34电厂，42教学关的普通目标
 */
public final class Building
{

	/** 各类建筑(类型的十位)的宽、高、实体上沿、基础生命，下标0不用 */
	private static final int[][] KINDS = {
		null,
		{64, 64, 16, 80},
		{96, 80, 24, 100},
		{64, 64, 16, 60},
		{48, 48, 12, 30}
	};

	/** 各类建筑的图片，按需加载 */
	private static Image[] images = new Image[KINDS.length];

	public byte type;

	/** 左上角在地图中的位置和图片尺寸 */
	public int x, y, width, height;

	/** 实体部分 {x, y, w, h}，相对于左上角 */
	public int[] bounds;

	/** 实体部分的上沿和下沿，相对于y */
	public int blockTop, blockBottom;

	public boolean destructible;

	/** 4表示已被摧毁，只剩不再阻挡的废墟 */
	public byte state;

	public boolean active;

	/** 在屏幕上的位置，由update计算 */
	public int screenX, screenY;

	public byte effectType;
	public int effectChance;

	private int hp;
	private TileMap map;

	/**
	 * Example: type 23 uses kind 2, so the building is 96 by 80 and solid from 24 px down, with
	 * bounds {0, 24, 96, 56}. It gets 100 + 20 × (3 − 1) = 140 hit points.
	 */
	public static Building create(byte type)
	{
		Building building = new Building();
		int[] kind = KINDS[type / 10];
		building.type = type;
		building.width = kind[0];
		building.height = kind[1];
		building.blockTop = kind[2];
		building.blockBottom = kind[1];
		building.bounds = new int[] {0, kind[2], kind[0], kind[1] - kind[2]};
		// Each variant within a kind is 20 points sturdier than the one before.
		building.hp = kind[3] + 20 * (type % 10 - 1);
		building.destructible = true;
		return building;
	}

	public void init(TileMap map, int x, int y)
	{
		this.map = map;
		this.x = x;
		this.y = y;
		state = 0;
		active = true;
	}

	public void setVisible(boolean visible)
	{
		active = visible;
	}

	public void update()
	{
		screenX = x - map.viewport.viewX;
		screenY = y - map.viewport.viewY;
	}

	public void damage(int damage)
	{
		hp -= damage;
		// Hit points are not clamped; any value at or below zero marks the building as a ruin.
		if (hp <= 0) state = 4;
	}

	public void paint(Graphics g)
	{
		if (!active) return;

		int left = x - map.viewport.viewX;
		int top = y - map.viewport.viewY;
		if (state == 4)
		{
			g.setColor(0x404040);
			g.fillRect(left + bounds[0], top + bounds[1], bounds[2], bounds[3]);
			return;
		}

		int kind = type / 10;
		// Loaded only when a building of this kind is first painted. If loading fails nothing is
		// drawn and the load is tried again on the next paint.
		if (images[kind] == null)
		{
			try
			{
				images[kind] = Image.createImage("/building/b" + kind + ".png");
			}
			catch (IOException ex)
			{
				System.out.println("建筑图片加载失败：" + type);
				return;
			}
		}
		g.drawImage(images[kind], left, top, 0);
	}

	/**
	 * Building images must be loaded again after this, which happens by itself on the next paint.
	 */
	public static void releaseImages()
	{
		for (int i = 0; i < images.length; i++) images[i] = null;
	}
}
