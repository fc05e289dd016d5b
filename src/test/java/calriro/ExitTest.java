/*
 * Entry 6 opens an exit prompt. Here -6 dismisses it back to the main menu, screen 23. After
 * reopening, a first -7 sets exitConfirmed while the MIDlet is still current, and a second -7 ends
 * it.
 */
package calriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The exit entry asks, confirms, and ends the MIDlet. */
public class ExitTest
{
	@Test
	public void exitEntryAsksThenEndsTheGame() throws Exception
	{
		Game.start();
		Game.menu(6);
		assertTrue(((Boolean)Game.get(Game.view, "exitPrompt")).booleanValue());
		Game.press(-6); // cancel
		assertFalse(((Boolean)Game.get(Game.view, "exitPrompt")).booleanValue());
		// Screen 23 is the one Game.menu waits for before selecting.
		assertEquals(23, Game.screen());

		Game.menu(6);
		Game.press(-7);
		assertTrue(((Boolean)Game.get(Game.view, "exitConfirmed")).booleanValue());
		// Confirmation alone does not end the MIDlet; ending takes the next key.
		assertSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
		Game.press(-7);
		assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
	}
}
