package calriro;

import javax.microedition.lcdui.Graphics;

/**
 * 炮弹，沿发射方向飞行，撞到阻挡子弹的地块或飞出地图时标记hitObstacle
 */
public final class Shell
{

	/** Shells closing head on gain 16 px a frame, less than the 20 px in which two of them overlap. */
	private static final int SPEED = 8;

	public boolean active;

	/** 左上角和尺寸 */
	public int x, y;
	public int width = 10, height = 10;

	/** 类型1到4，决定击中动画 */
	public int type;
	public int direction;

	/** 发射者 */
	public SoundPlayer owner;

	public boolean hitObstacle;

	private ShellSource source;

	public static Shell create(ShellSource source)
	{
		Shell shell = new Shell();
		shell.source = source;
		return shell;
	}

	public void setActive(boolean active)
	{
		this.active = active;
		hitObstacle = false;
	}

	public void update()
	{
		if (!active) return;
		// A shell that hit an obstacle last frame and was not taken back by the battle vanishes.
		if (hitObstacle)
		{
			setActive(false);
			return;
		}

		switch (direction)
		{
			case -1: y -= SPEED; break;
			case -2: y += SPEED; break;
			case -3: x -= SPEED; break;
			case -4: x += SPEED; break;
		}
		hitObstacle = source.blocksShell(x + width / 2, y + height / 2);
	}

	public void paint(Graphics g)
	{
		if (!active) return;

		GameWorld view = GameWorld.getInstance();
		g.setColor(owner instanceof Player ? 0xFFFF00 : 0xFF4000);
		g.fillRect(x - view.viewX, y - view.viewY, width, height);
	}
}
