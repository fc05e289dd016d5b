/*
 * MIDlet that builds the single main canvas the first time it starts and shows it again each time
 * it is resumed. Other classes reach it through static fields.
 */
package calriro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏入口，MIDP运行环境加载的MIDlet
 */
public final class GameMIDlet extends MIDlet
{

	/** 当前MIDlet */
	public static GameMIDlet instance;

	/** 游戏主画布 */
	public static MainView mainView;

	/** 游戏暂停标识 */
	public static boolean paused;

	public GameMIDlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		// startApp also runs after a resume, so save slots are read and the canvas is created only
		// once.
		if (mainView == null)
		{
			// 存档时要根据占用标识挑选空闲存档，所以启动时就读取
			BattleScreen.loadSaveSlots();
			mainView = new MainView();
		}
		Display.getDisplay(this).setCurrent(mainView);
		mainView.start();
	}

	protected void pauseApp()
	{
		paused = true;
	}

	protected void destroyApp(boolean unconditional)
	{
		if (mainView != null) mainView.stop();
	}

	/** 退出游戏 */
	public void exit()
	{
		// Stops the canvas before telling the platform that the MIDlet has ended.
		destroyApp(true);
		notifyDestroyed();
	}
}
