/*
 * Describes a dropped pickup. It is built inactive with a type, placed with init, made visible by
 * start, and counted down each update until it disappears after 150 frames. applyTo gives the
 * player the bonus and removes the pickup at once. paint draws a 16-pixel square centred on x, y
 * and blinks during the last 25 frames.
 */
package calriro;

import javax.microedition.lcdui.Graphics;

/**
 * 掉落的道具：1补血，2补满弹药，3炮弹升级，4无敌，5双倍得分
 */
public final class Effect
{

	/** 道具存在的帧数，约12秒 */
	private static final int LIFETIME = 150;

	/** 各类道具的颜色，下标为类型 */
	private static final int[] COLORS = {0, 0xFF3030, 0xFFFF30, 0x30FFFF, 0xFFFFFF, 0xFF30FF};

	public boolean active;

	/** 道具中心在地图中的位置 */
	public int x, y;

	private byte type;
	private int timer;
	private TileMap map;

	public static boolean isValid(byte type)
	{
		return type >= 1 && type <= 5;
	}

	public Effect(byte type)
	{
		this.type = type;
	}

	public void init(TileMap map, int x, int y)
	{
		this.map = map;
		this.x = x;
		this.y = y;
	}

	public void start()
	{
		timer = LIFETIME;
		active = true;
	}

	public void update()
	{
		// The timer only runs while active, so a pickup that was never started or was already
		// taken stays as it is.
		if (active && --timer <= 0) active = false;
	}

	public void paint(Graphics g)
	{
		// 消失前的两秒闪烁
		if (!active || timer < 25 && timer % 2 == 0) return;

		// x, y is the centre, so the 16-pixel square starts 8 px up and to the left.
		int left = x - 8 - map.viewport.viewX;
		int top = y - 8 - map.viewport.viewY;
		g.setColor(COLORS[type]);
		g.fillRect(left, top, 16, 16);
		g.setColor(0);
		g.drawRect(left, top, 15, 15);
	}

	public void applyTo(Player player)
	{
		switch (type)
		{
			// Heals half of maxHp but never above it. With maxHp 100 and hp 70 the result is
			// min(100, 120) = 100.
			case 1: player.hp = Math.min(player.maxHp, player.hp + player.maxHp / 2); break;
			case 2:
				player.ammo.count = player.ammo.max;
				player.ammo.resetting = false;
				break;
			// Upgrades stop at level 4; extra pickups of this kind are used up without effect.
			case 3: if (player.cannonLevel < 4) player.cannonLevel++; break;
			// Player.update counts this down once per frame, so invincibility lasts 150 frames.
			case 4: player.invincibleTimer = 150; break;
			case 5: player.doubleScore = true; break;
		}
		active = false;
	}

	public void release()
	{
		map = null;
		active = false;
	}
}
