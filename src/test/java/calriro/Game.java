package calriro;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator without a window, then runs its frames from the test thread, so
 * each frame happens exactly when a test asks for it.
 */
final class Game
{
	static MainView view;
	static BattleScreen battle;
	private static Graphics graphics;
	private static Method update;

	static void start() throws Exception
	{
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "calriro.GameMIDlet"});
		view = GameMIDlet.mainView;
		battle = view.battleScreen;
		Thread loop = (Thread)get(view, "thread");
		view.stop();
		loop.join();
		// A frame the loop asked for may still wait in the host's event queue; this runs after it.
		final CountDownLatch painted = new CountDownLatch(1);
		Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable()
		{
			public void run()
			{
				painted.countDown();
			}
		});
		painted.await();
		graphics = Image.createImage(240, 320).getGraphics();
		update = MainView.class.getDeclaredMethod("update");
		update.setAccessible(true);
	}

	/** Runs n frames the way MainView.run does: paint, then update. */
	static void tick(int n) throws Exception
	{
		for (int i = 0; i < n; i++)
		{
			view.paint(graphics);
			update.invoke(view);
		}
	}

	static void press(int key) throws Exception
	{
		view.keyPressed(key);
		view.keyReleased(key);
		tick(1);
	}

	/** Holds a key down for n frames. */
	static void hold(int key, int n) throws Exception
	{
		view.keyPressed(key);
		tick(n);
		view.keyReleased(key);
	}

	/** Ticks until the field holds the value; fails after limit frames. */
	static void tickUntil(Object owner, String field, int value, int limit) throws Exception
	{
		for (int i = 0; i < limit && ((Number)get(owner, field)).intValue() != value; i++) tick(1);
		if (((Number)get(owner, field)).intValue() != value) throw new AssertionError(field + " never became " + value);
	}

	static int screen() throws Exception
	{
		return ((Byte)get(view, "screenState")).intValue();
	}

	static int state() throws Exception
	{
		return ((Byte)get(battle, "state")).intValue();
	}

	/** Ticks to the main menu and selects the entry. */
	static void menu(int entry) throws Exception
	{
		tickUntil(view, "screenState", 23, 200);
		view.menuIndex = (byte)entry;
		press(-5);
	}

	/** New game, campaign stage 1, until the battle runs; a battle still going is left first. */
	static Player startCampaign() throws Exception
	{
		if (view.state == -13) call(battle, "returnToMenu");
		menu(0);
		press(-7);
		tickUntil(battle, "state", 22, 400);
		return Player.getInstance();
	}

	/** Moves the player and lets one frame bring the view along. */
	static void teleport(int x, int y) throws Exception
	{
		Player.getInstance().setPosition(x, y);
		tick(1);
	}

	/** Puts a shell of the owner's just below the point, flying up, so the next frame carries it there. */
	static void shoot(Shell[] pool, SoundPlayer owner, int x, int y) throws Exception
	{
		Shell shell = pool[0];
		shell.x = x - 4;
		shell.y = y + 6;
		shell.direction = -1;
		shell.type = 1;
		shell.owner = owner;
		shell.setActive(true);
		tick(1);
	}

	static void destroy(Building building) throws Exception
	{
		for (int i = 0; i < 30 && building.state != 4; i++) shoot(BattleScreen.playerShells, Player.getInstance(), building.x + building.width / 2, building.y + building.height / 2);
	}

	/** Pins the tank to (x, y): its movement range is its own box. */
	static EnemyTank pin(EnemyTank tank, int x, int y)
	{
		tank.setPosition(x, y);
		tank.setBounds(x - tank.width / 2, y - tank.height, tank.width, tank.height);
		return tank;
	}

	static void kill(EnemyTank tank) throws Exception
	{
		for (int i = 0; i < 30 && !tank.isDead(); i++) shoot(BattleScreen.playerShells, Player.getInstance(), tank.x, tank.y - tank.height / 2);
	}

	static EnemyTank[] enemies() throws Exception
	{
		return (EnemyTank[])get(battle, "enemyTanks");
	}

	static Building[] buildings() throws Exception
	{
		return (Building[])get(battle, "buildings");
	}

	static Object call(Object owner, String method) throws Exception
	{
		Method m = owner.getClass().getDeclaredMethod(method);
		m.setAccessible(true);
		return m.invoke(owner);
	}

	static Object get(Object owner, String name) throws Exception
	{
		return field(owner, name).get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception
	{
		field(owner, name).set(owner, value);
	}

	private static Field field(Object owner, String name) throws Exception
	{
		for (Class type = owner.getClass(); ; type = type.getSuperclass())
		{
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException ex)
			{
				if (type.getSuperclass() == null) throw ex;
			}
		}
	}
}
