/*
 * The main menu's entry 2 is checked twice. The first time, the prompt is dismissed with -7 and
 * the MIDlet stays current. The second time, -6 confirms it, the MIDlet is no longer current, and
 * a host message carrying the game's query string arrives.
 */
package calriro;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The game channel entry hands the link to the host and ends the MIDlet. */
public class ChannelExitTest
{
	/**
	 * A StringBuffer's methods are synchronized, so the host thread can append while the test
	 * thread polls indexOf.
	 */
	private static final StringBuffer messages = new StringBuffer();

	@Test
	public void channelEntryOpensTheLinkThenEndsTheGame() throws Exception
	{
		// The listener is registered before Game.start so nothing the host reports is missed; it
		// is never removed.
		Message.addListener(new MessageListener()
		{
			public void showMessage(int level, String title, String text, Throwable throwable)
			{
				messages.append(text);
			}
		});
		Game.start();
		Game.menu(2);
		// Game.menu has already ticked to the menu, selected entry 2 and run one frame, so the
		// flag is set without further ticks.
		assertTrue(((Boolean)Game.get(Game.view, "exitWithLink")).booleanValue());
		Game.press(-7); // cancel
		assertFalse(((Boolean)Game.get(Game.view, "exitPrompt")).booleanValue());
		assertSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());

		Game.menu(2);
		Game.press(-6);
		// Once the MIDlet has ended, MIDletBridge no longer returns this instance as current.
		assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
		// The host reports the request on its own thread.
		for (int i = 0; i < 50 && messages.indexOf("?from=game") < 0; i++) Thread.sleep(20);
		// The poll gives up after 50 × 20 ms = 1 s; the assertion message carries all collected
		// text, so a failure shows what the host did report.
		assertTrue(messages.toString(), messages.indexOf("http://wap.shouji.com.cn/?from=game") >= 0);
	}
}
