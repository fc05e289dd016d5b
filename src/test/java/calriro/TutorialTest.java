/*
 * startTutorial leaves a running battle, selects entry 0 with -6 and waits for state 20. The first
 * test walks the tutorial's phases 0 to 5, each opened by a dialog that -6 closes, by teleporting
 * the player and shooting targets. It then leaves once through -7 to the menu and once through -6
 * into campaign stage 1. The second test drives the player into a closed door and times the
 * respawn.
 */
package calriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The tutorial, from the menu to its last dialog and both ways out. */
public class TutorialTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.start();
	}

	private static Player startTutorial() throws Exception
	{
		// State -13 marks a running battle, which is left before selecting from the menu.
		if (Game.view.state == -13) Game.call(Game.battle, "returnToMenu");
		Game.menu(0);
		Game.press(-6);
		Game.tickUntil(Game.battle, "state", 20, 400);
		return Player.getInstance();
	}

	private static int phase() throws Exception
	{
		return ((Byte)Game.get(Game.battle, "battlePhase")).intValue();
	}

	private static boolean dialog() throws Exception
	{
		return ((Boolean)Game.get(Game.battle, "showDialog")).booleanValue();
	}

	@Test
	public void tutorialPhasesLeadToCampaignOrMenu() throws Exception
	{
		Player player = startTutorial();
		assertEquals(0, phase());
		assertTrue(dialog());
		// While the dialog is shown, holding up does not move the tank from its start y of 429.
		Game.hold(-1, 5); // the dialog holds the tank
		assertEquals(429, player.y);
		Game.press(-6);
		assertEquals(1, phase());

		// Twenty frames of movement reach phase 2, whose dialog stops the tank.
		Game.hold(-1, 20);
		assertEquals(2, phase());
		assertTrue(dialog());
		assertFalse(player.moving);
		Game.press(-6);

		Game.teleport(120, 400);
		EnemyTank[] tanks = Game.enemies();
		// Pinning keeps each tank inside its own box, so the shells land where kill aims them.
		Game.kill(Game.pin(tanks[0], 60, 350));
		Game.kill(Game.pin(tanks[1], 200, 350));
		Building[] buildings = Game.buildings();
		Game.destroy(buildings[0]);
		Game.destroy(buildings[1]);
		// Destroying the first two buildings alone does not end phase 2.
		assertEquals(2, phase());
		Game.teleport(300, 440);
		Game.destroy(buildings[2]);
		// One more frame after building 2 falls is needed before the phase reads 3.
		Game.tick(1);
		assertEquals(3, phase());
		assertTrue(dialog());
		Game.press(-6);

		Game.teleport(200, 230);
		Game.destroy(buildings[3]);
		assertEquals(4, phase());
		// Phase 4 opens door 0.
		assertTrue(((boolean[])Game.get(Game.battle, "doorOpened"))[0]);
		Game.press(-6);

		Game.teleport(720, 250);
		Game.destroy(buildings[4]);
		assertEquals(5, phase());
		assertTrue(dialog());
		// In phase 5's dialog, -7 leads back to the menu.
		Game.press(-7);
		assertEquals(-12, Game.view.state);

		startTutorial();
		// Phase 5 and its dialog are set directly, so the other exit is checked without replaying
		// the tutorial.
		Game.set(Game.battle, "battlePhase", Byte.valueOf((byte)5));
		Game.set(Game.battle, "showDialog", Boolean.TRUE);
		Game.press(-6);
		// -6 in that dialog starts the campaign at stage 1, state 21.
		assertEquals(21, Game.state());
		assertEquals(1, ((Byte)Game.get(Game.battle, "stageIndex")).intValue());
		Game.tickUntil(Game.battle, "state", 22, 400);
	}

	@Test
	public void closedDoorKillsAndThePlayerRespawns() throws Exception
	{
		Player player = startTutorial();
		Game.press(-6);
		// This spot is inside the closed door, and the teleport's frame already kills the player.
		Game.teleport(736, 350);
		assertTrue(player.isDead());
		Game.tick(19);
		assertTrue(player.isDead());
		Game.tick(1);
		// The player comes back on the 20th frame after death, at the same x 143 and y 429 as the
		// tutorial's start.
		assertFalse(player.isDead());
		assertEquals(143, player.x);
		assertEquals(429, player.y);
		assertEquals(20, Game.state());
	}
}
