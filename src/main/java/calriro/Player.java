/*
 * The single player tank. Seven skill levels are turned into stats by applySkills, and reset
 * builds a new tank from those stats. Key events only set the direction, the moving flag and a
 * fire request; update then scrolls the shared viewport, moves through the base class, and either
 * counts down a reload or spends one round per shot. Pickups change cannonLevel, invincibleTimer
 * and doubleScore directly, and reset restores them. setViewport and setMap must be called before
 * update or paint.
 */
package calriro;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 玩家坦克，技能决定各项属性
 */
public final class Player extends SoundPlayer
{

	private static Player instance;

	/**
	 * 技能升到第n级的花费为skillCosts[技能][n]。技能依次为装甲、火力、速度、载弹、装填、炮弹和射速；
	 * 第5级不能再升，只用来显示
	 */
	public static final int[][] skillCosts = {
		{0, 300, 600, 900, 1200, 0},
		{0, 400, 800, 1200, 1600, 0},
		{0, 200, 400, 600, 800, 0},
		{0, 200, 400, 600, 800, 0},
		{0, 300, 600, 900, 1200, 0},
		{0, 500, 1000, 1500, 2000, 0},
		{0, 300, 600, 900, 1200, 0}
	};

	/** 七项技能的等级，0到4 */
	public byte[] skillLevels = new byte[7];
	/**
	 * Each score adds the same amount to both experience and points.
	 */
	public int experience, points;

	public Ammo ammo = new Ammo();

	/** 炮弹等级1到4，也是子弹类型 */
	public int cannonLevel = 1;
	/**
	 * The cannon level that reset returns to, taken from the shell skill.
	 */
	private int baseCannonLevel = 1;

	/** 道具效果 */
	public boolean doubleScore;
	/**
	 * Frames of invincibility left; 0 means not invincible.
	 */
	int invincibleTimer;

	/** 视口跟随时玩家在屏幕上的位置 */
	public int anchorX, anchorY;
	private GameWorld viewport;

	private boolean fireRequested;
	private int reloadTime, reloadTimer;

	private Player()
	{
		color = 0x30A030;
	}

	public static Player getInstance()
	{
		if (instance == null) instance = new Player();
		return instance;
	}

	/** 新游戏，技能、经验和点数清零 */
	public void resetAttributes()
	{
		// Clears the seven skill levels and recalculates the stats, but does not refill hp or
		// ammo; reset does that.
		for (int i = 0; i < skillLevels.length; i++) skillLevels[i] = 0;
		experience = 0;
		points = 0;
		applySkills();
	}

	/** 由技能等级计算属性 */
	public void applySkills()
	{
		maxHp = 100 + 25 * skillLevels[0];
		// The shell skill counts twice: 5 more base attack here, and through baseCannonLevel
		// another 10 per cannon level in getAttack.
		attack = 10 + 5 * skillLevels[1] + 5 * skillLevels[5];
		speed = 4 + skillLevels[2];
		ammo.max = 10 + 3 * skillLevels[3];
		// Frames to wait before reloading: 40 at level 0, down to 16 at level 4. fireDelay
		// likewise drops from 6 to 2 frames.
		reloadTime = 40 - 6 * skillLevels[4];
		baseCannonLevel = Math.min(4, 1 + skillLevels[5]);
		fireDelay = 6 - skillLevels[6];
	}

	/** 每关开始或复活时的新坦克 */
	public void reset()
	{
		applySkills();
		hp = maxHp;
		active = true;
		moving = false;
		direction = -1;
		ammo.count = ammo.max;
		ammo.resetting = false;
		ammo.flashing = false;
		cannonLevel = baseCannonLevel;
		doubleScore = false;
		invincibleTimer = 0;
		fireRequested = false;
		fireTimer = 0;
	}

	public void addScore(int score)
	{
		experience += score;
		points += score;
	}

	public boolean isInvincible()
	{
		return invincibleTimer > 0;
	}

	/** 炮弹每升一级伤害加10 */
	public int getAttack()
	{
		// Example: attack 15 with cannonLevel 3 gives 15 + 20 = 35.
		return attack + 10 * (cannonLevel - 1);
	}

	public void keyPressed(int key)
	{
		switch (key)
		{
			case -1: case Canvas.KEY_NUM2: drive(-1); break;
			case -2: case Canvas.KEY_NUM8: drive(-2); break;
			case -3: case Canvas.KEY_NUM4: drive(-3); break;
			case -4: case Canvas.KEY_NUM6: drive(-4); break;
			// A fire request lasts only until the next update, which clears it whether or not a
			// shell was fired.
			case -5: case Canvas.KEY_NUM5: fireRequested = true; break;
		}
	}

	private void drive(int direction)
	{
		this.direction = direction;
		moving = true;
	}

	public void keyReleased()
	{
		moving = false;
	}

	/** -10为原地站立 */
	public void setStatus(byte status)
	{
		// Any other status is ignored.
		if (status == -10) moving = false;
	}

	public void setViewport(GameWorld viewport)
	{
		this.viewport = viewport;
	}

	public void setScreenAnchor(int anchorX, int anchorY)
	{
		this.anchorX = anchorX;
		this.anchorY = anchorY;
	}

	public void update()
	{
		if (isDead()) return;

		// The view follows where the tank ended last frame, after the battle's collision fixes.
		viewport.scrollTo(x - anchorX, y - anchorY);
		if (invincibleTimer > 0) invincibleTimer--;
		super.update();

		if (ammo.resetting)
		{
			if (--reloadTimer <= 0)
			{
				ammo.resetting = false;
				ammo.count = ammo.max;
			}
		}
		else if (fireRequested && ammo.count > 0 && fire(cannonLevel))
		{
			// One round is used for each shell actually fired. A request during cooldown or with
			// no free shell uses nothing.
			ammo.count--;
			if (ammo.count == 0)
			{
				ammo.resetting = true;
				// No shots are allowed until reloadTime frames have passed, because the else-if
				// skips firing while reloading.
				reloadTimer = reloadTime;
			}
		}
		fireRequested = false;
		// With ammo.max 10 the limit is 10 / 4 = 2, so the icon flashes at 2 rounds or fewer,
		// including while reloading at 0.
		ammo.flashing = ammo.count <= ammo.max / 4;
	}

	/** 绘制坦克本身 */
	public void paintBody(Graphics g)
	{
		super.paint(g);
	}

	/** 只绘制子弹之上的无敌标记 */
	public void paint(Graphics g)
	{
		// Blinks on even timer values; the rectangle is 5 px bigger than the tank on each side.
		if (isInvincible() && invincibleTimer % 2 == 0)
		{
			g.setColor(0xFFFF00);
			g.drawRect(x - width / 2 - 3 - map.viewport.viewX, y - height - 3 - map.viewport.viewY, width + 5, height + 5);
		}
	}
}
