/*
 * Methods run in name order on one started game, and each relies on where the previous one left
 * the view.
 */
package calriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, menu navigation, help and about, pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	/**
	 * The game is started once for the class, so the logo check in the first method sees a fresh
	 * start.
	 */
	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.start();
	}

	@Test
	public void aLogoThenLoadingBarThenMenu() throws Exception
	{
		assertEquals(-10, Game.view.state);
		Game.press(-5); // keys are ignored during the logo
		// Ticks just short of the 60-frame logo limit (with logoTimer at 12, that is 48 frames),
		// so the state must still be -10 and turn to -12 on exactly the next frame.
		Game.tick(60 - ((Integer)Game.get(Game.view, "logoTimer")).intValue());
		assertEquals(-10, Game.view.state);
		Game.tick(1);
		assertEquals(-12, Game.view.state);
		assertEquals(22, Game.screen());
		// The loading bar, screen 22, must reach the menu, screen 23, within 20 frames.
		Game.tickUntil(Game.view, "screenState", 23, 20);
		assertEquals(0, Game.view.menuIndex);
	}

	@Test
	public void bUpDownSkipsEntryFourAndWraps() throws Exception
	{
		Game.tickUntil(Game.view, "screenState", 23, 200);
		Game.view.menuIndex = 0;
		// Entry 4 is never selectable: down from 3 lands on 5, and down from 6 wraps to 0.
		int[] down = {1, 2, 3, 5, 6, 0};
		for (int i = 0; i < down.length; i++)
		{
			Game.press(-2);
			assertEquals(down[i], Game.view.menuIndex);
		}
		// Up from 0 wraps to 6, and up from 5 skips 4 to reach 3.
		int[] up = {6, 5, 3};
		for (int i = 0; i < up.length; i++)
		{
			Game.press(-1);
			assertEquals(up[i], Game.view.menuIndex);
		}
	}

	@Test
	public void cHelpAndAboutCloseWithRightSoftKey() throws Exception
	{
		Game.menu(3);
		assertEquals(24, Game.screen());
		// -5 does not close the help screen; only -7 does.
		Game.press(-5);
		assertEquals(24, Game.screen());
		Game.press(-7);
		assertEquals(23, Game.screen());
		Game.menu(5);
		assertEquals(25, Game.screen());
		Game.press(-7);
		assertEquals(23, Game.screen());
	}

	@Test
	public void dHiddenCanvasPausesUntilAKey() throws Exception
	{
		Game.tickUntil(Game.view, "screenState", 23, 200);
		Game.view.menuIndex = 0;
		Game.view.hideNotify();
		assertTrue(GameMIDlet.paused);
		// tickCounter is static; while paused, frames leave it unchanged.
		int ticks = MainView.tickCounter;
		Game.tick(5);
		assertEquals(ticks, MainView.tickCounter);
		// While paused, the key only resumes, so menuIndex stays 0 instead of moving down.
		Game.press(-2); // only resumes
		assertFalse(GameMIDlet.paused);
		assertEquals(0, Game.view.menuIndex);
		Game.tick(1);
		// Two frames ran after resuming (the one inside press and the explicit tick), so the
		// counter advances by 2.
		assertEquals(ticks + 2, MainView.tickCounter);
	}
}
