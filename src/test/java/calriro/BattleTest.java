/*
 * Whole-game tests for the first campaign stage. They drive the game through the test helper with
 * key presses, held keys and frame ticks, and read private battle fields by name. The expected
 * numbers come from level 0 player stats: speed 4, attack 10, 10 rounds, fire delay 6 and reload
 * 40. Each test starts a new campaign; shared game state is set up once before all tests.
 */
package calriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Campaign battle, defeat, the in-battle menu, the minimap, and the rules a battle rests on. */
public class BattleTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.start();
	}

	@Test
	public void campaignStageLoadsDrivesFiresAndReloads() throws Exception
	{
		Player player = Game.startCampaign();
		assertEquals(1, ((Byte)Game.get(Game.battle, "stageIndex")).intValue());
		assertEquals(148, player.x);
		assertEquals(381, player.y);
		GameWorld view = GameWorld.getInstance();
		assertEquals(40, view.viewX);
		assertEquals(164, view.viewY);

		Game.hold(-4, 10);
		Game.tick(1);
		// 40 px gained = speed 4 × 10 held frames, starting from x 148.
		assertEquals(188, player.x);
		// The view keeps the player 108 px from its left edge here, so viewX is player.x − 108.
		assertEquals(188 - 108, view.viewX);

		for (int shot = 1; shot <= 10; shot++)
		{
			Game.press(53);
			assertEquals(10 - shot, player.ammo.count);
			// Six ticks between presses match the fire delay of 6, so each press fires and uses
			// one of the 10 rounds.
			Game.tick(6);
		}
		assertTrue(player.ammo.resetting);
		// A fire press while reloading uses no round; 40 ticks later the magazine is full again.
		Game.press(-5);
		assertEquals(0, player.ammo.count);
		Game.tick(40);
		assertFalse(player.ammo.resetting);
		assertEquals(10, player.ammo.count);
	}

	@Test
	public void killedPlayerSeesGameOverThenMenu() throws Exception
	{
		Player player = Game.startCampaign();
		EnemyTank enemy = Game.enemies()[0];
		// Aims at the player's body centre, 14 px (half of 28) above its bottom edge.
		for (int i = 0; i < 20 && !player.isDead(); i++) Game.shoot(BattleScreen.enemyShells, enemy, player.x, player.y - 14);
		assertTrue(player.isDead());
		assertEquals(26, Game.state());
		assertEquals(1, ((Byte)Game.get(Game.battle, "endState")).intValue());
		// Game over takes 39 ticks in state -13; the 40th tick moves on to -12.
		Game.tick(39);
		assertEquals(-13, Game.view.state);
		Game.tick(1);
		assertEquals(-12, Game.view.state);
	}

	@Test
	public void inBattleMenuContinuesShowsKeysAndLeaves() throws Exception
	{
		Game.startCampaign();
		Game.press(-6);
		assertEquals(23, Game.state());
		Game.press(-5);
		assertEquals(22, Game.state());

		Game.press(-6);
		Game.press(-2);
		Game.press(-2);
		Game.press(-6);
		assertEquals(31, Game.state());
		Game.press(-7);
		assertEquals(23, Game.state());

		Game.press(-2);
		Game.press(-6);
		assertTrue(((Boolean)Game.get(Game.battle, "confirmExit")).booleanValue());
		Game.press(-7);
		assertFalse(((Boolean)Game.get(Game.battle, "confirmExit")).booleanValue());
		Game.press(-2);
		Game.press(-6);
		Game.press(-6);
		assertEquals(-12, Game.view.state);
	}

	@Test
	public void minimapFreezesTheBattleUntilClosed() throws Exception
	{
		Player player = Game.startCampaign();
		Game.press(-7);
		assertEquals(27, Game.state());
		Game.hold(-4, 5);
		// Held keys do nothing while the minimap is open, shown by state 27.
		assertEquals(148, player.x);
		Game.press(-7);
		assertEquals(22, Game.state());
		Game.hold(-4, 5);
		// 5 held frames at 4 px each move the player from 148 to 168.
		assertEquals(168, player.x);
	}

	@Test
	public void enemyDrivesThenStopsAndFiresWhenLinedUp() throws Exception
	{
		Game.startCampaign();
		EnemyTank enemy = Game.enemies()[0];
		enemy.setPosition(250, 300);
		Game.tick(3);
		assertTrue(enemy.x != 250 || enemy.y != 300);

		Game.pin(enemy, 250, 381);
		Game.tick(1);
		// Enemy and player share row y 381 and the player is to the left, so the enemy turns to
		// -3, stops and fires left.
		assertEquals(-3, enemy.direction);
		assertFalse(enemy.moving);
		Shell shell = BattleScreen.enemyShells[0];
		assertTrue(shell.active);
		assertSame(enemy, shell.owner);
		assertEquals(-3, shell.direction);
	}

	@Test
	public void wallsBuildingsAndTanksStopTheTank() throws Exception
	{
		Player player = Game.startCampaign();
		Game.teleport(100, 100);
		Game.hold(-1, 15);
		// 15 held frames could move 60 px, but the tank stops 40 px up when its top edge reaches
		// row 32.
		assertEquals(60, player.y);
		// a tank shoved into a wall can still drive out of it
		Game.teleport(40, 100);
		Game.hold(-4, 1);
		// Only the front edge is tested, so all 4 px of the move are allowed.
		assertEquals(44, player.x);

		// the power plant's solid part starts at x 256
		Game.teleport(215, 150);
		Game.hold(-4, 10);
		// Its right edge is x + 13, so the last allowed x is the one where one more pixel would
		// reach 256, which is 242.
		assertEquals(256 - 14, player.x);

		Game.pin(Game.enemies()[0], 300, 381);
		Game.teleport(240, 381);
		Game.hold(-4, 15);
		// Tanks stay one body width apart: the enemy's left edge is 286, and the player stops with
		// its right edge at 285.
		assertEquals(300 - 28, player.x);
	}

	@Test
	public void shellsHitTanksAndBuildingsStopAtWallsAndCancel() throws Exception
	{
		Player player = Game.startCampaign();
		EnemyTank enemy = Game.pin(Game.enemies()[0], 200, 300);
		Game.shoot(BattleScreen.playerShells, player, enemy.x, enemy.y - 14);
		// One player shell does 10 damage at level 0; 100 points is the score of this enemy type
		// at level 0.
		assertEquals(30 - 10, enemy.hp);
		assertFalse(BattleScreen.playerShells[0].active);
		Game.kill(enemy);
		assertNull(Game.enemies()[0]);
		assertEquals(100, player.points);

		Building plant = Game.buildings()[1];
		Game.teleport(200, 200);
		Game.shoot(BattleScreen.playerShells, player, plant.x + 30, plant.y + 30);
		assertEquals(0, plant.state);
		assertFalse(BattleScreen.playerShells[0].active);
		Game.destroy(plant);
		assertEquals(4, plant.state);

		// a shell flying up into the top wall
		Shell shell = BattleScreen.playerShells[0];
		Game.shoot(BattleScreen.playerShells, player, 150, 34);
		Game.tick(1);
		// The shell has hit the wall above, and one more tick makes it inactive.
		assertFalse(shell.active);

		// a player shell and an enemy shell meeting head on
		Shell enemyShell = BattleScreen.enemyShells[0];
		enemyShell.x = 150;
		enemyShell.y = 150;
		enemyShell.direction = -2;
		enemyShell.owner = Game.enemies()[1];
		enemyShell.setActive(true);
		Game.shoot(BattleScreen.playerShells, player, 154, 190);
		// The shells fly toward each other and close 16 px each frame, so two ticks are enough for
		// them to meet and cancel.
		Game.tick(2);
		assertFalse(shell.active);
		assertFalse(enemyShell.active);
	}

	@Test
	public void factorySpawnsAfterKillsWithinItsLimitAndCooldown() throws Exception
	{
		Player player = Game.startCampaign();
		Game.pin(Game.enemies()[1], 718, 636);
		Game.teleport(250, 620);
		int[] spawnCount = (int[])Game.get(Game.battle, "spawnCount");
		Game.kill(Game.pin(Game.enemies()[0], 200, 560));
		Game.tick(1);
		assertNotNull(Game.enemies()[0]);
		assertEquals(336, Game.enemies()[0].x);
		assertEquals(608, Game.enemies()[0].y);
		assertEquals(1, spawnCount[0]);

		// after the first spawn each refill waits out the 50 frame cooldown; stage 1 allows 3
		for (int spawn = 2; spawn <= 4; spawn++)
		{
			Game.kill(Game.enemies()[0]);
			// 50 frames of cooldown pass with no new tank; it appears within the next 2 ticks, for
			// the first three refills only.
			Game.tick(50);
			assertNull(Game.enemies()[0]);
			Game.tick(2);
			assertEquals(spawn <= 3, Game.enemies()[0] != null);
		}
		assertEquals(3, spawnCount[0]);
		assertFalse(player.isDead());
	}

	@Test
	public void destroyedFactorySpawnsNoMore() throws Exception
	{
		Game.startCampaign();
		Game.pin(Game.enemies()[1], 718, 636);
		Game.teleport(250, 620);
		Game.destroy(Game.buildings()[0]);
		Game.kill(Game.pin(Game.enemies()[0], 200, 560));
		Game.tick(60);
		assertNull(Game.enemies()[0]);
	}

	@Test
	public void droppedItemIsPickedUpAndExpires() throws Exception
	{
		Player player = Game.startCampaign();
		Game.teleport(250, 620);
		Game.press(-5);
		Game.tick(6);
		// One shot leaves 9 of the 10 rounds.
		assertEquals(9, player.ammo.count);
		// the factory drops full ammo, always
		Game.destroy(Game.buildings()[0]);
		java.util.Vector effects = (java.util.Vector)Game.get(Game.battle, "effects");
		assertEquals(1, effects.size());
		Effect item = (Effect)effects.elementAt(0);
		Game.teleport(item.x, item.y + 14);
		assertEquals(0, effects.size());
		assertEquals(10, player.ammo.count);

		// the plant drops a cannon upgrade, left lying until it vanishes
		Game.teleport(200, 200);
		Game.destroy(Game.buildings()[1]);
		item = (Effect)effects.elementAt(0);
		// 150 ticks is the pickup's lifetime, so picking it up afterwards does nothing and
		// cannonLevel stays 1.
		Game.tick(150);
		assertFalse(item.active);
		Game.teleport(item.x, item.y + 14);
		assertEquals(1, player.cannonLevel);
	}

	@Test
	public void destroyedPlantOpensTheDoorAndAClosedDoorKills() throws Exception
	{
		Player player = Game.startCampaign();
		Game.teleport(200, 200);
		Game.destroy(Game.buildings()[1]);
		assertTrue(((boolean[])Game.get(Game.battle, "doorOpened"))[0]);
		Game.teleport(736, 350);
		assertFalse(player.isDead());

		((boolean[])Game.get(Game.battle, "doorOpened"))[0] = false;
		// Once the door flag is cleared, the player standing in the doorway dies within 2 ticks
		// and the battle moves to state 26.
		Game.tick(2);
		assertTrue(player.isDead());
		assertEquals(26, Game.state());
	}

	@Test
	public void destroyingTheBaseWins() throws Exception
	{
		Player player = Game.startCampaign();
		Game.teleport(720, 250);
		Game.hold(-1, 3);
		player.moving = true;
		Game.destroy(Game.buildings()[2]);
		assertEquals(26, Game.state());
		assertEquals(2, ((Byte)Game.get(Game.battle, "endState")).intValue());
		// Winning stops the tank even while a key is held; 40 ticks later the game moves to state
		// 24.
		assertFalse(player.moving);
		Game.tick(40);
		assertEquals(24, Game.state());
	}
}
