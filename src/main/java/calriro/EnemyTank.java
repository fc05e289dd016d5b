/*
 * Enemy tank whose stats come from one row of TYPES, raised by its level. Each update it either
 * stops and turns to fire along the row or column it shares with the player, or drives in a random
 * direction. It picks a new direction when it is blocked or its turn timer runs out. setPlayer
 * must be called before update. Movement and firing come from the shared tank base class.
 */
package calriro;

/**
 * 敌人Tank，在移动范围内行驶，被挡住就转向，与玩家对齐时开火
 */
public final class EnemyTank extends SoundPlayer
{

	/**
	 * 各类型的速度、生命、攻击、得分、开火间隔和颜色。类型0是教学关的靶车，不开火
	 */
	private static final int[][] TYPES = {
		{2, 20, 0, 50, 0, 0xA0A0A0},
		{3, 30, 10, 100, 20, 0xC04040},
		{4, 30, 15, 150, 16, 0xC08040},
		{2, 60, 20, 200, 12, 0x802020}
	};

	public int score;
	public byte effectType;
	public int effectChance;

	/** 所属兵工厂 */
	public int factoryIndex;

	private int type;
	private Player player;

	/** 上一帧的位置和到下次随机转向的帧数 */
	private int lastX, lastY, turnTimer;

	public static EnemyTank create(byte type)
	{
		EnemyTank tank = new EnemyTank();
		tank.type = type;
		tank.color = TYPES[type][5];
		tank.setLevel((byte)0);
		return tank;
	}

	/** 等级越高生命、攻击和得分越高 */
	public void setLevel(byte level)
	{
		// Example: type 1 at level 2 gets hp 30 + 20 = 50, attack 10 + 10 = 20 and score 100 + 40
		// = 140. Speed and fire delay do not depend on level.
		super.setLevel(level);
		int[] stats = TYPES[type];
		speed = stats[0];
		maxHp = hp = stats[1] + 10 * level;
		attack = stats[2] + 5 * level;
		score = stats[3] + 20 * level;
		fireDelay = stats[4];
	}

	public void setPlayer(Player player)
	{
		this.player = player;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public void update()
	{
		if (isDead()) return;

		// 与玩家在同一列或同一行时停下，转向玩家开火
		boolean column = Math.abs(player.x - x) < width / 2;
		// Within half the tank size (14 px for 28) counts as lined up. A player at x 148 is in the
		// same column as an enemy at x 155.
		boolean row = Math.abs(player.y - y) < height / 2;
		// Type 0 has fireDelay 0, so it never stops to aim and only wanders.
		if (active && fireDelay > 0 && player.active && (column || row))
		{
			// The column test wins over the row test. An enemy at (250, 381) with the player at
			// (148, 381) shares the row, and because the player is to the left it turns to -3.
			direction = column ? (player.y < y ? -1 : -2) : (player.x < x ? -3 : -4);
			moving = false;
			fire(1);
		}
		// Stopped by a collision, stuck at a wall or its range, or simply time for a new heading.
		else if (!moving || x == lastX && y == lastY || --turnTimer <= 0)
		{
			// Gives a direction from -1 to -4 and a turn timer of 20 to 59 frames.
			direction = -1 - DrawUtil.random() % 4;
			moving = true;
			turnTimer = 20 + DrawUtil.random() % 40;
		}
		// Saved before moving, so next frame's equality test means this frame's move achieved
		// nothing.
		lastX = x;
		lastY = y;
		super.update();
	}
}
