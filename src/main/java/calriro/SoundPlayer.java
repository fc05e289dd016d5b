/*
 * Base class shared by player and enemy tanks. It handles position, moving one pixel at a time
 * inside a rectangular range and around blocking tiles, firing from a pool of shells, drawing, and
 * hit points. setMap and setShells must be called before update, fire or paint. setBounds must be
 * called before the tank can move, because the range starts at zero size.
 */
package calriro;

import javax.microedition.lcdui.Graphics;

/**
 * 坦克基类，玩家和敌人Tank共用的移动、开火和生命
 */
public class SoundPlayer
{

	/** x为水平中心，y为底边 */
	public int x, y;
	/**
	 * The solid area reaches from x − 14 to x + 13 and from y − 28 to y − 1, so it is exactly 28
	 * px wide and high.
	 */
	public int width = 28, height = 28;

	/** 朝向，与方向键的键值相同：-1上，-2下，-3左，-4右 */
	public int direction = -1;
	public boolean moving;

	/** 可见并参与碰撞，setVisible设置，kill清除 */
	public boolean active;

	public int hp, maxHp = 1;
	protected int attack;
	protected int speed;
	protected byte level;
	protected int color;

	protected TileMap map;
	protected Shell[] shells;

	/** 开火间隔帧数和剩余冷却 */
	protected int fireDelay, fireTimer;

	/** 移动范围 */
	private int boundX, boundY, boundWidth, boundHeight;

	/** 游戏中没有播放任何声音，所以没有需要停止的 */
	public static void stop()
	{
	}

	public void setMap(TileMap map)
	{
		this.map = map;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	/** 设置移动范围，(x, y)为左上角 */
	public void setBounds(int x, int y, int width, int height)
	{
		// Until this is called boundWidth and boundHeight are 0, so canStep always fails and the
		// tank cannot move.
		boundX = x;
		boundY = y;
		boundWidth = width;
		boundHeight = height;
	}

	public void setShells(Shell[] shells)
	{
		this.shells = shells;
	}

	public void setLevel(byte level)
	{
		this.level = level;
	}

	public void setVisible(boolean visible)
	{
		active = visible;
	}

	public void update()
	{
		if (fireTimer > 0) fireTimer--;
		if (!moving) return;

		// One pixel at a time, so the tank stops right at a wall or the edge of its range.
		int dx = direction == -3 ? -1 : direction == -4 ? 1 : 0;
		int dy = direction == -1 ? -1 : direction == -2 ? 1 : 0;
		// A tank with speed 4 moves at most 4 px per frame and stops at the first blocked pixel.
		for (int i = 0; i < speed && canStep(dx, dy); i++)
		{
			x += dx;
			y += dy;
		}
	}

	/** 前进一像素后车头的一边是否在移动范围内且不压阻挡地块 */
	private boolean canStep(int dx, int dy)
	{
		// Example: at x 148, y 381 moving right, left is 135 and right is 162, and the tiles at
		// column 162, rows 353 and 380, are tested.
		int left = x - width / 2 + dx, top = y - height + dy;
		int right = left + width - 1, bottom = top + height - 1;
		// Only the edge in front is tested, so a tank pushed into a wall by a collision can back out.
		if (dx != 0)
		{
			int edge = dx < 0 ? left : right;
			// Only the two front corners are tested, so a blocking tile narrower than the tank
			// between them is not detected.
			return edge >= boundX && edge < boundX + boundWidth && !map.blocksTank(edge, top) && !map.blocksTank(edge, bottom);
		}
		int edge = dy < 0 ? top : bottom;
		return edge >= boundY && edge < boundY + boundHeight && !map.blocksTank(left, edge) && !map.blocksTank(right, edge);
	}

	/** 从子弹池中取一颗空闲子弹，从炮口沿朝向射出 */
	protected boolean fire(int type)
	{
		// Returns false during cooldown or when there are no shells. The first inactive shell in
		// the pool is used, and if every shell is in flight nothing fires.
		if (fireTimer > 0 || shells == null) return false;
		for (int i = 0; i < shells.length; i++)
		{
			Shell shell = shells[i];
			if (shell.active) continue;

			int muzzleX = direction == -3 ? x - width / 2 : direction == -4 ? x + width / 2 : x;
			// Example: facing up at (148, 381) the muzzle is at (148, 353), so a 10×10 shell
			// starts at (143, 348). Facing sideways, the muzzle is at half the tank's height.
			int muzzleY = direction == -1 ? y - height : direction == -2 ? y : y - height / 2;
			shell.x = muzzleX - shell.width / 2;
			shell.y = muzzleY - shell.height / 2;
			shell.type = type;
			shell.direction = direction;
			shell.owner = this;
			shell.setActive(true);
			// Cooldown starts only after a shot; update counts it down by one each frame.
			fireTimer = fireDelay;
			return true;
		}
		return false;
	}

	/** 绘制坦克车身和炮管 */
	public void paint(Graphics g)
	{
		if (!active || isDead()) return;

		int left = x - width / 2 - map.viewport.viewX;
		int top = y - height - map.viewport.viewY;
		g.setColor(color);
		g.fillRect(left, top, width, height);
		g.setColor(0);
		int cx = left + width / 2, cy = top + height / 2;
		switch (direction)
		{
			case -1: g.fillRect(cx - 2, top - 4, 5, height / 2 + 4); break;
			case -2: g.fillRect(cx - 2, cy, 5, height / 2 + 4); break;
			case -3: g.fillRect(left - 4, cy - 2, width / 2 + 4, 5); break;
			case -4: g.fillRect(cx, cy - 2, width / 2 + 4, 5); break;
		}
	}

	public boolean isDead()
	{
		return hp <= 0;
	}

	public void kill()
	{
		// kill also clears active, so a killed tank stops being drawn and stops colliding,
		// whatever its hp was.
		hp = 0;
		active = false;
		moving = false;
	}

	public void damage(int damage)
	{
		hp -= damage;
		if (hp <= 0) kill();
	}

	public int getAttack()
	{
		return attack;
	}
}
