/*
 * Methods run in name order on one started game and one in-memory record store, so slots saved in
 * b are still present in c. Each stage is won through winStage; after a win, -6 opens the save
 * prompt, and a second -6 saves while -7 declines. The store is opened directly to check record
 * counts and bytes after saving, deleting and overwriting.
 */
package calriro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Skill study, saving, overwriting, loading, deleting, all stages cleared. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Game.start();
	}

	/** Destroys the base, and lets the win animation run out. */
	private static void winStage() throws Exception
	{
		// The base is building 2, reached from this spot; 40 frames let the win animation finish.
		Game.teleport(720, 250);
		Game.destroy(Game.buildings()[2]);
		Game.tick(40);
	}

	private static int stage() throws Exception
	{
		return ((Byte)Game.get(Game.battle, "stageIndex")).intValue();
	}

	private static RecordStore store() throws Exception
	{
		// Passing false means the store must already exist; openRecordStore throws instead of
		// creating it.
		return RecordStore.openRecordStore("TANK_GAME_SAVE24", false);
	}

	@Test
	public void aSkillStudyUpgradesWithinPointsAndCap() throws Exception
	{
		Player player = Game.startCampaign();
		winStage();
		// State 24 is the skill study screen that follows a win.
		assertEquals(24, Game.state());
		Game.press(-2);
		Game.press(-1);
		Game.press(-1);
		// After down, up, up, the cursor sits on 6; the next down moves it before the purchases.
		assertEquals(6, ((Byte)Game.get(Game.battle, "skillCursor")).intValue());
		Game.press(-2);

		player.points = 1000;
		Game.press(-5);
		assertEquals(1, player.skillLevels[0]);
		// The first level of skill 0 costs 300: 1000 − 300 = 700.
		assertEquals(700, player.points);
		player.points = 599;
		// Key 53 also buys, but 599 points are not enough for the next level, so level and points
		// stay.
		Game.press(53);
		assertEquals(1, player.skillLevels[0]);
		player.skillLevels[0] = 4;
		player.points = 100000;
		// At level 4, a buy changes neither the level nor the points.
		Game.press(-5);
		assertEquals(4, player.skillLevels[0]);
		assertEquals(100000, player.points);

		Game.press(-6);
		assertTrue(((Boolean)Game.get(Game.battle, "savePromptOpen")).booleanValue());
		// Declining the save still advances to stage 2.
		Game.press(-7); // no save
		Game.tickUntil(Game.battle, "state", 22, 400);
		assertEquals(2, stage());
		assertEquals(200, player.maxHp);
		assertEquals(200, player.hp);
	}

	@Test
	public void bSavesAreKeptLoadedAndDeleted() throws Exception
	{
		Player player = Game.startCampaign();
		winStage();
		player.points = 321;
		player.skillLevels[2] = 3;
		Game.press(-7); // menu
		Game.press(-6); // save
		// The first save takes slot 0 only.
		assertArrayEquals(new boolean[] {true, false, false}, BattleScreen.saveSlotUsed);
		Game.tick(1);
		assertEquals(-12, Game.view.state);
		RecordStore store = store();
		// Two records: record 1 holds one used-flag byte per slot, and the other holds the save.
		assertEquals(2, store.getNumRecords());
		assertArrayEquals(new byte[] {1, 0, 0}, store.getRecord(1));
		store.closeRecordStore();

		// Entry 1 opens the load list, screen 28.
		Game.menu(1);
		assertEquals(28, Game.screen());
		Game.press(-2);
		// Slot 1 is empty, so -6 leaves the list unchanged.
		Game.press(-6); // an empty slot does nothing
		assertEquals(28, Game.screen());
		Game.press(-1);
		// Back on slot 0, -5 loads it.
		Game.press(-5);
		Game.tickUntil(Game.battle, "state", 22, 400);
		assertEquals(2, stage());
		assertEquals(321, player.points);
		assertEquals(3, player.skillLevels[2]);
		// 256 is stage 2's start x, as in the table in the last test.
		assertEquals(256, player.x);

		Game.call(Game.battle, "returnToMenu");
		Game.menu(1);
		// Key 48 on a slot opens the delete confirmation, screen 29; -7 backs out and keeps the
		// slot.
		Game.press(48);
		assertEquals(29, Game.screen());
		Game.press(-7);
		assertEquals(28, Game.screen());
		assertTrue(BattleScreen.saveSlotUsed[0]);
		Game.press(48);
		Game.press(-6);
		assertEquals(28, Game.screen());
		assertFalse(BattleScreen.saveSlotUsed[0]);
		store = store();
		// Deleting clears the flag but keeps the record count at 2.
		assertEquals(2, store.getNumRecords());
		store.closeRecordStore();

		// the freed record is used again before a new one is added
		Game.press(-7);
		Game.startCampaign();
		winStage();
		Game.press(-6);
		Game.press(-6);
		store = store();
		assertEquals(2, store.getNumRecords());
		// Saving again leaves the count at 2 and sets slot 0's flag back.
		assertArrayEquals(new byte[] {1, 0, 0}, store.getRecord(1));
		store.closeRecordStore();
	}

	@Test
	public void cFullStoreAsksWhichSaveToOverwrite() throws Exception
	{
		// Continues the stage-2 battle left by the previous method after its save.
		Game.tickUntil(Game.battle, "state", 22, 400);
		for (int save = 2; save <= 3; save++)
		{
			winStage();
			Game.press(-6);
			Game.press(-6);
			Game.tickUntil(Game.battle, "state", 22, 400);
		}
		assertArrayEquals(new boolean[] {true, true, true}, BattleScreen.saveSlotUsed);
		// Saves at stages 2 and 3 fill all three slots, and play has reached stage 4.
		assertEquals(4, stage());

		winStage();
		Game.press(-6);
		Game.press(-6);
		// With every slot used, saving opens the overwrite prompt, state 29.
		assertEquals(29, Game.state());
		Game.press(-2);
		// One down picks the second slot, so its record, number 3, is rewritten.
		Game.press(-6);
		assertEquals(21, Game.state());
		assertEquals(5, stage());
		RecordStore store = store();
		// Overwriting adds no record: one flag record plus three save records.
		assertEquals(4, store.getNumRecords());
		// Byte 15 of the rewritten record holds the stage now reached, 5.
		assertEquals(5, store.getRecord(3)[7 + 8]);
		store.closeRecordStore();
		assertArrayEquals(new boolean[] {true, true, true}, BattleScreen.saveSlotUsed);
	}

	@Test
	public void dEveryStageLoadsAndStageNineEndsTheGame() throws Exception
	{
		// Expected player start x and y for stages 1 to 9.
		int[][] starts = {{148, 381}, {256, 448}, {308, 506}, {148, 576}, {396, 758}, {560, 748}, {96, 96}, {800, 800}, {480, 784}};
		Player player = Game.startCampaign();
		for (int stage = 1; stage <= 9; stage++)
		{
			assertEquals(stage, stage());
			assertEquals(starts[stage - 1][0], player.x);
			assertEquals(starts[stage - 1][1], player.y);
			winStage();
			if (stage == 9) break;
			Game.press(-6);
			// Each save prompt is declined so play goes straight to the next stage.
			Game.press(-7);
			Game.tickUntil(Game.battle, "state", 22, 400);
		}
		// Winning stage 9 leads to state 30, and 40 frames later to the menu state -12.
		assertEquals(30, Game.state());
		Game.tick(40);
		assertEquals(-12, Game.view.state);
	}
}
