/*
 * Runs the battle part of a tank game as a byte-coded state machine: update() advances the current
 * state once per frame, paint(Graphics) draws it, and onKeyPressed/onKeyReleased turn soft keys
 * and direction keys into state changes. setState is the main route between states; it records
 * prevState, loads the images the new screen needs and then frees those of the screen just left.
 * The tutorial (state 28, then 20) and each campaign stage (21, then 22) load one step per frame
 * while a progress bar eases toward the step reached. The battle loops move every object first,
 * then resolve shell hits, item pickups, pushes between tanks and buildings, factory spawning and
 * door kills. Saves go to one RMS record store: record 1 holds three slot-used flags and records 2
 * to 4 hold the saves.
 */
package calriro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * 普通模式游戏界面
 */
public final class BattleScreen
{

	/** 当前关卡序号，stageIndex = 0为教学关，否则为闯关模式的关卡 */
	private byte stageIndex;

	/** 上一界面 */
	private byte prevState;

	/** 游戏当前状态 */
	private byte state;

	/** 定格标志 */
	private boolean frozen;

	/** 游戏结束状态标识，endState = 1为游戏失败，endState = 2为游戏胜利 */
	private byte endState;

	/** 游戏视口 */
	private GameWorld viewport;

	/** 游戏地图 */
	private TileMap tileMap;

	/** 玩家坦克 */
	private Player player;

	/** 玩家和敌人的子弹池 */
	static Shell[] playerShells;
	/**
	 * Both pools are static and are built by initShellPools, 15 shells for the player and 30 for
	 * enemies. player.setShells and each enemy tank's setShells receive these arrays, and
	 * releaseBattleData nulls them so the next load rebuilds them.
	 */
	static Shell[] enemyShells;

	/** 关卡中游戏建筑变量 */
	private int buildingCount;
	/**
	 * Filled by loadBuildings with exactly buildingCount entries, and the battle loops call
	 * methods on every element without null checks. A building whose state is 4 counts as
	 * destroyed: it is skipped in collisions and painted beneath everything else.
	 */
	private Building[] buildings;

	/** 场上掉落的道具 */
	private Vector effects;

	/** 特效动画帧图片 */
	private Image[] fireFrames, blastFrames, sparkFrames, smokeFrames, impactFrames, tankDeadFrames, ruinFrames;

	/** 电磁门动画帧图片 */
	private Image[] doorFrames1, doorFrames2, doorFrames3, doorFrames4;

	/** 游戏结束所需动画帧图片 */
	private Image[] gameOverImg, winImg;

	/** 重置子弹状态提示 */
	private Image resetTipImg;

	/** 数字字体图片 */
	private Image[] numberFont;

	/** 游戏界面对应UI */
	private Image gameUiImg, bulletTipImg;

	/** 特效帧动画 */
	private FrameAnim[] fireAnims, blastAnims, sparkAnims, smokeAnims, impactAnims, tankDeathAnims, ruinAnims;

	/** 游戏结束帧动画 */
	private FrameAnim gameOverAnim, winAnim;

	/** 炮弹提示 */
	private Image[] cannonTipFrames;

	/** 血条 */
	private Image[] hpBarFrames;

	/** 半透明图片 */
	private Image translucentImg;

	/** 存档界面所需 */
	private Image[] menuTipFrames;
	/**
	 * Two frames: index 0 is drawn for each of the three slots and index 1 is drawn over the
	 * selected one.
	 */
	private Image[] saveBarFrames;
	/**
	 * Selected slot, 0 to 2, on the overwrite screen. Up and down clamp rather than wrap, and the
	 * value goes straight to deleteSaveSlot, which takes the same 0 to 2 index.
	 */
	private byte saveCursor;

	/** 结束画面帧计数 */
	private int animTick;

	/** 小地图上的玩家坦克提示 */
	private Image[] playerTipFrames;

	/** 小地图上的敌人基地和电厂提示 */
	private Image enemyBaseTipImg, elecPowerTipImg;

	/** 小地图上敌人基地所在位置 */
	private int baseX, baseY;

	/** 小地图的目标尺寸和缩放系数 */
	private int minimapTarget, minimapScale;

	/** 小地图的总绘图区域 */
	private int minimapW, minimapH;

	/** 小地图的绘图起始位置 */
	private int minimapX, minimapY;

	/** 小地图的按键提示 */
	private Image[] minimapFrames;

	/** 游戏界面所需小菜单图片 */
	private Image miniMenuBar;
	/**
	 * Three labels, one per menu entry, cut from a single strip of 61 by 13 frames.
	 */
	private Image[] miniMenuFrames;
	/**
	 * Wraps through 0 to 2: 0 resumes the battle, 1 asks for and then performs the return to the
	 * main menu, 2 opens the key help screen.
	 */
	private byte miniMenuCursor;

	/** 游戏资源加载界面背景图片 */
	private Image loadingBg, loadingBar;

	/** 资源加载的目标进度和当前显示进度，取值范围为[0, 160] */
	private int loadTarget;
	/**
	 * loadTarget also serves as the step marker for initLoadStage and loadLevelMap, which read it
	 * to pick the next piece of work and raise it when that work is done. loadProgress only trails
	 * it for the bar, so loading ends when both have reached 160.
	 */
	private int loadProgress;

	/** 兵工厂数据 */
	private int factoryCount;
	/**
	 * Factory data is kept in parallel arrays indexed by factory number and sized from
	 * factoryCount in loadBuildings. factoryTileX and factoryTileY are compared with a destroyed
	 * building's x and y to find which factory it was.
	 */
	private int[] factoryTileX;
	private int[] factoryTileY;
	/**
	 * Spawn point of new tanks: the file value plus 16 in x and 32 in y, which is the bottom
	 * centre of a 32-pixel cell, the same anchor the tanks use for their own x and y.
	 */
	private int[] factoryX;
	private int[] factoryY;
	/**
	 * Rectangle handed to setBounds of every tank this factory spawns, limiting where that tank
	 * may roam.
	 */
	private int[] factoryLeft;
	private int[] factoryTop;
	private int[] factoryWidth;
	private int[] factoryHeight;
	/**
	 * tankTarget is how many of the factory's tanks should be alive at once; spawning pauses once
	 * tankCount has reached it.
	 */
	private int[] tankTarget;
	/**
	 * tankLimit caps the total number of tanks the factory may spawn over the stage, compared
	 * against spawnCount.
	 */
	private int[] tankLimit;
	/**
	 * Starts from the file value and rises on each spawn; a kill by the player lowers it, which
	 * lets the factory fill the gap.
	 */
	private int[] tankCount;
	private int[] spawnCount;
	/**
	 * spawnCooldownMax is copied into spawnCooldown on each spawn, and the countdown only runs
	 * while spawnCoolingDown is true, which a kill sets.
	 */
	private int[] spawnCooldownMax;
	private int[] spawnCooldown;
	private boolean[] spawnCoolingDown;
	/**
	 * Set by destroyFactory; a destroyed factory spawns nothing more for the rest of the stage and
	 * its cooldown stops.
	 */
	private boolean[] factoryDestroyed;

	/** 敌人Tank */
	private int enemyTankCount;
	/**
	 * Fixed-size slot array whose length comes from the tank file. A null entry is a free slot
	 * that spawnFromFactory may fill, so the array length also caps how many enemies can be alive
	 * together.
	 */
	private EnemyTank[] enemyTanks;

	/** 等待刷新的敌人Tank数据 */
	private int spawnIndex;
	/**
	 * spawnIndex walks spawnData once for the whole stage and is shared by all factories, so
	 * whichever factory spawns next takes the next row.
	 */
	private int spawnTotal;
	/**
	 * Each row holds four ints: tank type, level, drop item type and drop chance, in that order.
	 */
	private int[][] spawnData;

	/** 电磁门 */
	private int doorCount;
	/**
	 * Door arrays are indexed by door number. Door i opens when a power plant whose x and y equal
	 * doorPlantX[i] and doorPlantY[i] is destroyed.
	 */
	private int[] doorPlantX;
	private int[] doorPlantY;
	private int[] doorX;
	private int[] doorY;
	/**
	 * An opened door is no longer drawn, animated or checked for kills, and it stays open for the
	 * rest of the stage.
	 */
	private boolean[] doorOpened;
	/**
	 * Direction 0 to 3: even values lie horizontally and odd values stand upright. Values 0 and 1
	 * use 32-pixel frames and 2 and 3 use 64-pixel frames, as the frame sizes in loadBattleImages
	 * and the hit boxes in checkShellDoorHits show.
	 */
	private byte[] doorDir;
	/**
	 * Built in loadBattleImages from doorDir, so it can only exist after loadBuildings has read
	 * the doors.
	 */
	private FrameAnim[] doorAnims;

	/** 研究技能界面背景及相关图片 */
	private Image skillBgImg, skillBarImg;
	/**
	 * One label frame per skill; paintSkillStudy draws a row for each, and the cursor wraps over 0
	 * to 6.
	 */
	private Image[] skillFrames;

	/** 研究技能所需光标 */
	private byte skillCursor;

	/** 教学关卡阶段和阶段计时 */
	private byte battlePhase, phaseTimer;

	/** 教学对话框显示标志 */
	private boolean showDialog;

	/** 教学关阵亡后复活所需 */
	private int respawnTimer;
	/**
	 * Becomes true in the frame the countdown reaches zero. updateTutorial puts the player back at
	 * the start point in that same frame and then clears it.
	 */
	private boolean respawning;
	/**
	 * Background of the tutorial dialogs; loaded on entering state 28 and dropped when state 21 is
	 * left.
	 */
	private Image dialogImg;

	/** 教学关需要消灭的敌人Tank和建筑数量 */
	private byte tanksLeft, targetsLeft;

	/** 保存提示框标识和是否继续游戏 */
	private boolean savePromptOpen, canContinue;

	/** 游戏保存标识 0表示未保存, 1表示正在保存, 2表示保存完毕 */
	private byte saveStatus;

	/** 技能升级标识，防止同一次按键重复升级 */
	public boolean upgradeAllowed;

	/** 记录存档状态，true表示被占用 */
	public static boolean[] saveSlotUsed = new boolean[3];

	/** 控制存档功能是否可用 */
	public static boolean saveEnabled;

	/** 敌人Tank是否位于建筑后方 */
	private boolean[] enemyBehindBuilding;

	/** 玩家是否位于建筑后方 */
	private boolean playerBehindBuilding;

	/** 碰撞检测结果 */
	private boolean hitFlag;

	/** 静态背景是否已绘制 */
	private boolean screenDrawn;

	/** 通关画面帧计数 */
	private byte clearedTimer;

	/** 小菜单退出确认标志 */
	private boolean confirmExit;

	/** 内存统计 */
	long totalMemory, freeMemoryBefore, freeMemoryAfter;

	/**
	 * Keeps the viewport given by the caller and turns saving on. The player is fetched later by
	 * the start methods, because returnToMenu drops the reference.
	 */
	public BattleScreen(GameWorld viewport)
	{
		this.viewport = viewport;
		saveEnabled = true;
	}

	/**
	 * 每帧更新游戏逻辑
	 */
	public final void update()
	{
		// States 23, 27, 29 and 31 have no case here, so the world stands still while those
		// screens are open and only key input moves on from them.
		switch (state)
		{
			case 20: // 教学关战斗
			{
				updateTutorial();
			}
			break;

			case 21: // 闯关模式读取关卡数据
			{
				// Each frame runs one loading step, which raises loadTarget, and then lets
				// loadProgress creep up by DrawUtil.random() % 20 without passing loadTarget. For
				// example, with loadTarget 40, progress 30 and a roll of 17, the progress becomes
				// 40, not 47.
				if (loadProgress <= 160)
				{
					loadLevelMap();

					if (loadProgress <= loadTarget)
					{
						loadProgress += DrawUtil.random() % 20;
						if (loadProgress > loadTarget) loadProgress = loadTarget;
					}
				}
				// The battle starts only after loadLevelMap has set loadTarget to 160 and the
				// progress bar has caught up with it.
				if (loadProgress >= 160) setState((byte)22);
			}
			break;

			case 22: // 闯关模式战斗
			{
				updateCampaign();
			}
			break;

			case 24: // 研究技能
			{
				// saveStatus 2 means the save has finished or was declined. canContinue, set by
				// the soft key chosen on this screen, decides between the next load and the main
				// menu.
				if (saveStatus == 2)
				{
					if (canContinue)
					{
						// stageIndex moves on only after a win, so continuing after any other
						// ending reloads the same stage.
						if (endState == 2) stageIndex++; // 前进到下一关
						setState((byte)21);
					}
					else returnToMenu();
				}
			}
			break;

			case 26: // 游戏胜利或失败画面
			{
				// The world keeps running under the end banner, but the hit checks in
				// updateCampaign are skipped because endState is no longer 0.
				updateCampaign();
				updateGameOverAnim();
			}
			break;

			case 28: // 教学关初始化战场
			{
				if (loadProgress <= 160)
				{
					initLoadStage();

					if (loadProgress <= loadTarget)
					{
						loadProgress += DrawUtil.random() % 20;
						if (loadProgress > loadTarget) loadProgress = loadTarget;
					}
				}
				if (loadProgress >= 160) setState((byte)20);
			}
			break;

			case 30: // 通关全部关卡
			{
				// Shows the final message for 40 frames before leaving for the main menu.
				clearedTimer++;
				if (clearedTimer >= 40) returnToMenu();
			}
			break;
		}
	}

	/** 进入教学关卡流程 */
	public final void startTutorial()
	{
		// resetAttributes runs here before the load starts, and the loader's step 20 then also
		// calls player.reset.
		if (player == null){ player = Player.getInstance(); }
		player.resetAttributes();
		stageIndex = 0; // 教学关
		prevState = 0;

		setState((byte)28);
	}

	/** 进入闯关流程 */
	public final void startCampaign()
	{
		// Starts the campaign at stage 1 with fresh attributes. setState(21) zeroes the loading
		// counters, and the following update calls run loadLevelMap step by step.
		if (player == null){ player = Player.getInstance(); }
		player.resetAttributes();
		stageIndex = 1;
		prevState = 0;

		setState((byte)21);
	}

	/** 从存档继续游戏 */
	public final void resumeFromSave(int slot)
	{
		// Unlike the other start methods, this one keeps the player's attributes and lets
		// readSaveSlot overwrite skill levels, experience, points and stageIndex. slot is a record
		// id from 2 to 4; any other value leaves the current stageIndex in place.
		if (player == null){ player = Player.getInstance(); }
		prevState = 0;
		readSaveSlot(slot);
		setState((byte)21);
	}

	/** 读取三个存档的使用情况 */
	public static void loadSaveSlots()
	{
		// The flags are cleared first, so a missing or empty store leaves all three slots free.
		saveSlotUsed[0] = false;
		saveSlotUsed[1] = false;
		saveSlotUsed[2] = false;
		RecordStore recordStore = null;
		ByteArrayInputStream bias = null;
		DataInputStream dis = null;
		try
		{
			// The store is opened without being created, so before the first save this throws
			// RecordStoreNotFoundException, which is caught and only logged.
			recordStore = RecordStore.openRecordStore("TANK_GAME_SAVE24", false);
			if (recordStore != null)
			{
				if (recordStore.getNumRecords() > 0) // 至少有一条记录存在
				{
					System.out.println("读取存档使用情况！");
					// Record 1 holds the three slot flags as booleans in slot order; records 2 to
					// 4 hold the saves themselves.
					bias = new ByteArrayInputStream(recordStore.getRecord(1));
					dis = new DataInputStream(bias);
					saveSlotUsed[0] = dis.readBoolean();
					saveSlotUsed[1] = dis.readBoolean();
					saveSlotUsed[2] = dis.readBoolean();
					System.out.println("存档使用情况：" + saveSlotUsed[0] + " " + saveSlotUsed[1] + " " + saveSlotUsed[2]);
				}
			}
		}
		catch (RecordStoreNotFoundException ex)
		{
			System.out.println("记录不存在！");
		}
		catch (RecordStoreException ex)
		{
			System.out.println("记录读取过程出错！");
		}
		catch (IOException ex)
		{
			System.out.println("数据流读取出错！");
		}
		finally
		{
			// The store and both streams are closed in finally whatever happened, and each failure
			// is only logged.
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (RecordStoreNotOpenException ex)
				{
					System.out.println("记录不存在！");
				}
				catch (RecordStoreException ex)
				{
					System.out.println("记录关闭失败！");
				}
			}
			try
			{
				if (dis != null){ dis.close(); }
				if (bias != null){ bias.close(); }
			}
			catch (IOException ex)
			{
				System.out.println("数据流关闭出错！");
			}
		}
	}

	public static void deleteSaveSlot(int slot)
	{
		// slot here is the 0 to 2 index into saveSlotUsed, not a record id; any other value
		// returns at once.
		if (slot != 0 && slot != 1 && slot != 2) return; // 非法参数

		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try
		{
			// Nothing is erased. Only the slot's flag is cleared and record 1 rewritten, and the
			// old save record stays until writeSaveSlot overwrites it.
			recordStore = RecordStore.openRecordStore("TANK_GAME_SAVE24", false);
			if (recordStore.getNumRecords() > 0)
			{
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);

				// 将占用标识置为false并且回写
				for (int i = 0; i < 3; i++)
				{
					// The other two flags are written back from memory unchanged, so saveSlotUsed
					// must already match the store, as loadSaveSlots and writeSaveSlot keep it.
					if (i == slot) saveSlotUsed[i] = false;
					dos.writeBoolean(saveSlotUsed[i]);
				}

				dos.flush();
				byte[] data = baos.toByteArray();

				// 第一条记录保存占用信息
				recordStore.setRecord(1, data, 0, data.length);

				System.out.println("“删除”记录！");
			}
		}
		catch (RecordStoreFullException ex)
		{
			System.out.println("存储空间已满！");
		}
		catch (RecordStoreNotFoundException ex)
		{
			System.out.println("记录不存在！");
		}
		catch (RecordStoreException ex)
		{
			System.out.println("记录读取过程出错！");
		}
		catch (IOException ex)
		{
			System.out.println("数据流读取出错！");
		}
		finally
		{
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (RecordStoreNotOpenException ex)
				{
					System.out.println("记录不存在！");
				}
				catch (RecordStoreException ex)
				{
					System.out.println("记录关闭失败！");
				}
			}
			try
			{
				if (dos != null){ dos.close(); }
				if (baos != null){ baos.close(); }
			}
			catch (IOException ex)
			{
				System.out.println("数据流关闭出错！");
			}
		}
		System.out.println("成功删除存档：" + slot);
	}

	/** 读取游戏存档，slot为记录号(2到4) */
	private void readSaveSlot(int slot)
	{
		// Takes a record id from 2 to 4, that is, the saveSlotUsed index plus 2.
		if (slot != 2 && slot != 3 && slot != 4) return;

		RecordStore recordStore = null;
		ByteArrayInputStream bias = null;
		DataInputStream dis = null;
		try
		{
			recordStore = RecordStore.openRecordStore("TANK_GAME_SAVE24",false);

			if (recordStore != null)
			{
				// Records get ids 1, 2, 3 and so on in the order they are added, and this class
				// never deletes one, so the record count tells whether the slot record exists.
				if (recordStore.getNumRecords() >= slot)
				{
					bias = new ByteArrayInputStream(recordStore.getRecord(slot));
					dis = new DataInputStream(bias);

					// 先读取技能等级数据
					dis.read(player.skillLevels);
					// Layout as written by writeSaveSlot: one byte per skill level (read fills
					// skillLevels), then experience and points as ints, then the stage byte.
					player.experience = dis.readInt();
					player.points = dis.readInt();
					// The stored stage was already saved as stageIndex + 1, so resuming loads the
					// stage after the one that was won.
					stageIndex = dis.readByte();

					System.out.println("读取记录：");
					for (int i = 0; i < player.skillLevels.length; i++) System.out.print(player.skillLevels[i] + " ");
					System.out.println();
					System.out.println(player.experience);
					System.out.println(player.points);
				}
			}
		}
		catch (RecordStoreFullException ex)
		{
			System.out.println("存储空间已满！");
		}
		catch (RecordStoreNotFoundException ex)
		{
			System.out.println("记录不存在！");
		}
		catch (RecordStoreException ex)
		{
			System.out.println("记录读取过程出错！");
		}
		catch (IOException ex)
		{
			System.out.println("数据流读取出错！");
		}
		finally
		{
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (RecordStoreNotOpenException ex)
				{
					System.out.println("记录不存在！");
				}
				catch (RecordStoreException ex)
				{
					System.out.println("记录关闭失败！");
				}
			}
			try
			{
				if (dis != null){ dis.close(); }
				if (bias != null){ bias.close(); }
			}
			catch (IOException ex)
			{
				System.out.println("数据流关闭出错！");
			}
		}
	}

	/** 保存游戏记录，优先覆盖空闲存档，无记录时则建立新存档 */
	private void writeSaveSlot()
	{
		RecordStore recordStore = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try
		{
			// Created on demand here, unlike in the reading methods.
			recordStore = RecordStore.openRecordStore("TANK_GAME_SAVE24",true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			int numRec = recordStore.getNumRecords();
			// A new store first gets record 1 with all three flags false, so the saves then land
			// in records 2 to 4.
			if (numRec == 0) // 附加存档占位记录
			{
				// 将占用标识置为false
				dos.writeBoolean(false);
				dos.writeBoolean(false);
				dos.writeBoolean(false);

				dos.flush();
				byte[] data = baos.toByteArray();
				recordStore.addRecord(data, 0, data.length);
				System.out.println("新创建第一条记录！");
			}
			numRec = recordStore.getNumRecords();
			System.out.println("当前记录条数：" + numRec);

			// Fresh buffers, so the save data does not follow the flag bytes written above.
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// With fewer than four records, a free slot among the existing save records is reused
			// first; otherwise a new record is appended. For example, with records 1 and 2 and
			// slot 0 in use, record 2 is skipped and the append creates record 3, flagged as slot
			// 1.
			if (numRec < 4)
			{
				// 先寻找已存在但未被占用的存档
				boolean overwrite = false;
				for (int index = 2; index <= numRec; index++)
				{
					if (saveSlotUsed[index - 2]) continue; // 用过的档跳过

					dos.write(player.skillLevels);
					dos.writeInt(player.experience);
					dos.writeInt(player.points);
					// The next stage is stored, so a resumed game starts past the stage just won.
					dos.writeByte((byte)(stageIndex + 1));
					dos.flush();
					byte[] data = baos.toByteArray();

					recordStore.setRecord(index, data, 0, data.length);
					overwrite = true;
					saveSlotUsed[index - 2] = true;

					System.out.println("记录条数小于4，重新使用存档：" + (index - 2));
					break;
				}

				if (!overwrite)
				{
					dos.write(player.skillLevels);
					dos.writeInt(player.experience);
					dos.writeInt(player.points);
					dos.writeByte((byte)(stageIndex + 1));
					dos.flush();
					byte[] data = baos.toByteArray();

					recordStore.addRecord(data, 0, data.length);
					// The new id is taken as numRec + 1 rather than from addRecord's return value,
					// which holds while ids are handed out in order with none deleted.
					int recordId = numRec + 1;
					saveSlotUsed[recordId - 2] = true;

					System.out.println("记录条数小于4，创建存档：" + (recordId - 2));
				}
			}
			else if (numRec == 4)
			{
				// 存档空间是否使用完
				if (saveSlotUsed[0] && saveSlotUsed[1] && saveSlotUsed[2])
				{
					// With all three slots taken, the player is sent to the overwrite screen. This
					// return skips rewriting record 1 and the saveStatus update below; the
					// overwrite screen later calls deleteSaveSlot and then this method again.
					System.out.println("存档空间已全部使用，请先删除存档！");
					setState((byte)29); // 跳转到选择覆盖存档界面
					return;
				}
				// The data goes into the first slot whose flag is false. After deleteSaveSlot has
				// cleared the chosen slot, that is the one the player picked, because the other
				// two are still flagged.
				dos.write(player.skillLevels);
				dos.writeInt(player.experience);
				dos.writeInt(player.points);
				dos.writeByte((byte)(stageIndex + 1));
				dos.flush();
				byte[] data = baos.toByteArray();

				// 按照各存档的使用情况寻找空的记录
				for (int i = 0; i < 3; i++)
				{
					if (!saveSlotUsed[i])
					{
						recordStore.setRecord(i + 2, data, 0, data.length);
						saveSlotUsed[i] = true;
						System.out.println("记录条数等于4，重新使用存档：" + i);
						break;
					}
				}
			}
			// 修改占用信息
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);

			// Record 1 is rewritten after every save, so the stored flags match saveSlotUsed.
			dos.writeBoolean(saveSlotUsed[0]);
			dos.writeBoolean(saveSlotUsed[1]);
			dos.writeBoolean(saveSlotUsed[2]);
			System.out.println("存档使用情况："+ saveSlotUsed[0] + " " + saveSlotUsed[1] + " " + saveSlotUsed[2]);

			dos.flush();
			byte[] data = baos.toByteArray();

			recordStore.setRecord(1, data, 0, data.length);

			System.out.println("写入记录的数据：");
			for (int i = 0; i < player.skillLevels.length; i++) System.out.print(player.skillLevels[i] + " ");
			System.out.println();
			System.out.println(player.experience);
			System.out.println(player.points);
			System.out.println(stageIndex + 1);
		}
		catch (RecordStoreFullException ex)
		{
			System.out.println("存储空间已满！");
		}
		catch (RecordStoreNotFoundException ex)
		{
			System.out.println("记录不存在！");
		}
		catch (RecordStoreException ex)
		{
			System.out.println("记录读取过程出错！");
		}
		catch (IOException ex)
		{
			System.out.println("数据流写入出错！");
		}
		finally
		{
			if (recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (RecordStoreNotOpenException ex)
				{
					System.out.println("记录不存在！");
				}
				catch (RecordStoreException ex)
				{
					System.out.println("记录关闭失败！");
				}
			}
			try
			{
				if (dos != null){ dos.close(); }
				if (baos != null){ baos.close(); }
			}
			catch (IOException ex)
			{
				System.out.println("数据流关闭出错！");
			}
		}
		// Reached on every path except the all-slots-used return, including after a caught
		// exception, and lets update leave the skill screen on the next frame.
		saveStatus = 2;
		System.out.println("成功保存游戏！");
	}

	/** 闯关模式战斗逻辑 */
	private void updateCampaign()
	{
		// While a menu or the minimap is open nothing moves, not even animations or factory
		// cooldowns.
		if (frozen) return;

		// 道具更新
		for (int i = 0; i < effects.size(); i++)
		{
			// Every object moves before any hit is tested, so the checks below see this frame's
			// positions.
			Effect effect = (Effect)effects.elementAt(i);
			if (effect != null) effect.update();
		}

		// 敌人Tank行动
		for (int i = 0; i < enemyTanks.length; i++) if (enemyTanks[i] != null) enemyTanks[i].update();
		player.update();
		for (int i = 0; i < buildings.length; i++) buildings[i].update();

		// 子弹更新
		for (int i = 0; i < playerShells.length; i++) playerShells[i].update();
		for (int i = 0; i < enemyShells.length; i++) enemyShells[i].update();

		// 视口外的对象不显示
		for (int i = 0; i < enemyTanks.length; i++)
		{
			if (enemyTanks[i] == null || enemyTanks[i].isDead()) continue;
			// Tanks keep x at their bottom centre and y at their bottom edge, so the box is x -
			// width/2, y - height. Subtracting viewX and viewY turns it into screen space for
			// isOffScreen.
			enemyTanks[i].setVisible(!isOffScreen(enemyTanks[i].x - viewport.viewX - enemyTanks[i].width / 2, enemyTanks[i].y - viewport.viewY - enemyTanks[i].height, enemyTanks[i].width, enemyTanks[i].height));
		}
		// Buildings already carry their screen position, refreshed by their own update.
		for (int i = 0; i < buildings.length; i++) buildings[i].setVisible(!isOffScreen(buildings[i].screenX, buildings[i].screenY, buildings[i].width, buildings[i].height));

		if (endState == 0)
		{
			// 玩家子弹与建筑碰撞
			for (int i = 0; i < buildings.length; i++)
			{
				// Destroyed (state 4) or inactive buildings let shells pass through.
				if (!buildings[i].active || buildings[i].state == 4) continue;

				for (int j = 0; j < playerShells.length; j++)
				{
					if (!playerShells[j].active) continue;
					if (!DrawUtil.intersects(playerShells[j].x, playerShells[j].y, playerShells[j].width, playerShells[j].height, buildings[i].x, buildings[i].y, buildings[i].width, buildings[i].height)) continue;

					// A hit always bursts and uses up the shell, even when the building cannot be
					// damaged.
					dispatchShellAnim(playerShells[j]);
					if (buildings[i].destructible)
					{
						buildings[i].damage(player.getAttack());
						if (buildings[i].state == 4) // 建筑被摧毁
						{
							spawnRuin(buildings[i]);
							viewport.shake(6, 2, 2);
							// An item, if the roll in spawnEffect allows it, appears at the centre
							// of the building's bounds rectangle: offset bounds[0], bounds[1] from
							// the building position, plus half of width bounds[2] and half of
							// height bounds[3].
							if (buildings[i].effectChance != 0) spawnEffect(buildings[i].effectType, buildings[i].effectChance, buildings[i].x + buildings[i].bounds[0] + buildings[i].bounds[2] / 2, buildings[i].y + buildings[i].bounds[1] + buildings[i].bounds[3] / 2);

							// Bases pass isFactoryOrBase, so destroyFactory also runs for them
							// before the win check.
							if (isFactoryOrBase(buildings[i]))
							{
								destroyFactory(buildings[i]);
								if (isEnemyBase(buildings[i]))
								{
									// Destroying a base wins at once, and the return skips every
									// remaining check of this frame.
									showWinScreen();
									player.setStatus((byte)-10);
									return;
								}
							}
							else if (isPowerPlant(buildings[i]))
							{
								cutPowerDoors(buildings[i]); // 消灭电厂
							}
						}
					}
					playerShells[j].setActive(false);
				}
			}

			// 玩家子弹与敌人Tank碰撞
			for (int i = 0; i < playerShells.length; i++)
			{
				if (!playerShells[i].active) continue;

				for (int j = 0; j < enemyTanks.length; j++)
				{
					// The shell's active flag is checked again inside the loop, because an earlier
					// tank in the same pass may already have used it up.
					if (enemyTanks[j] == null || !playerShells[i].active || !enemyTanks[j].active || enemyTanks[j].isDead()) continue;
					if (!DrawUtil.intersects(playerShells[i].x, playerShells[i].y, playerShells[i].width, playerShells[i].height, enemyTanks[j].x - enemyTanks[j].width / 2, enemyTanks[j].y - enemyTanks[j].height, enemyTanks[j].width, enemyTanks[j].height)) continue;

					dispatchShellAnim(playerShells[i]);
					enemyTanks[j].damage(player.getAttack());
					if (enemyTanks[j].isDead())
					{
						// With doubleScore on, the tank's score counts twice, so 100 becomes 200.
						player.addScore(player.doubleScore ? enemyTanks[j].score * 2 : enemyTanks[j].score);
						// 敌人Tank如果有掉落道具就添加之
						if (enemyTanks[j].effectChance != 0) spawnEffect(enemyTanks[j].effectType, enemyTanks[j].effectChance, enemyTanks[j].x, enemyTanks[j].y - enemyTanks[j].height / 2);
						spawnTankDeath(enemyTanks[j]);
						// 所属兵工厂补兵并进入刷兵CD
						tankCount[enemyTanks[j].factoryIndex]--;
						// Lowering tankCount just above leaves the factory short of its target
						// again. This flag starts the countdown at the end of this method, and
						// clearing the slot lets spawnFromFactory reuse it.
						spawnCoolingDown[enemyTanks[j].factoryIndex] = true;
						enemyTanks[j] = null;
					}
					playerShells[i].setActive(false);
				}
			}

			checkShellDoorHits(); // 子弹与电磁门碰撞

			// 玩家子弹与敌人子弹相互抵消
			for (int i = 0; i < playerShells.length; i++)
			{
				if (!playerShells[i].active) continue;

				for (int j = 0; j < enemyShells.length; j++)
				{
					// Two shells that touch cancel each other out with no burst animation.
					if (enemyShells[j].active && DrawUtil.intersects(playerShells[i].x, playerShells[i].y, playerShells[i].width, playerShells[i].height, enemyShells[j].x, enemyShells[j].y, enemyShells[j].width, enemyShells[j].height))
					{
						playerShells[i].setActive(false);
						enemyShells[j].setActive(false);
					}
				}
			}

			// 敌人子弹击中玩家
			if (player.active)
			{
				for (int i = 0; i < enemyShells.length; i++)
				{
					if (!enemyShells[i].active) continue;
					// Same bottom-centre box as for enemy tanks.
					if (!DrawUtil.intersects(enemyShells[i].x, enemyShells[i].y, enemyShells[i].width, enemyShells[i].height, player.x - player.width / 2, player.y - player.height, player.width, player.height)) continue;

					// A dead or invincible player still absorbs the shell and shows the impact,
					// but takes no damage.
					if (!player.isDead() && !player.isInvincible())
					{
						// Damage comes from the attack of the tank that fired the shell, read
						// through its owner.
						player.damage(enemyShells[i].owner.getAttack());
						if (player.isDead())
						{
							spawnTankDeath(player);
							showGameOver();
						}
					}
					enemyShells[i].setActive(false);
					spawnShellImpact(enemyShells[i]);
				}
			}
		}

		// 敌人子弹与建筑碰撞
		for (int i = 0; i < enemyShells.length; i++)
		{
			// This check lies outside the endState test, so enemy shells still stop on buildings
			// during the end banner.
			if (!enemyShells[i].active) continue;

			for (int j = 0; j < buildings.length; j++)
			{
				if (buildings[j].active && buildings[j].state != 4 && DrawUtil.intersects(enemyShells[i].x, enemyShells[i].y, enemyShells[i].width, enemyShells[i].height, buildings[j].x, buildings[j].y, buildings[j].width, buildings[j].height))
				{
					enemyShells[i].setActive(false);
					spawnShellImpact(enemyShells[i]);
				}
			}
		}

		// 撞到障碍物的子弹
		for (int i = 0; i < playerShells.length; i++)
		{
			// Shells whose hitObstacle flag is set are spent with an impact burst.
			if (!playerShells[i].active || !playerShells[i].hitObstacle) continue;

			spawnShellImpact(playerShells[i]);
			playerShells[i].setActive(false);
		}
		for (int i = 0; i < enemyShells.length; i++)
		{
			if (!enemyShells[i].active || !enemyShells[i].hitObstacle) continue;

			spawnShellImpact(enemyShells[i]);
			enemyShells[i].setActive(false);
		}

		checkEffectPickups(); // 道具拾取

		// 玩家与建筑碰撞
		if (player.active)
		{
			for (int i = 0; i < buildings.length; i++)
			{
				// Destroyed buildings no longer block movement.
				if (buildings[i].state != 4 && buildings[i].active) resolveBuildingCollision(player, buildings[i]);
			}
		}

		// 敌人Tank与建筑碰撞
		for (int i = 0; i < enemyTanks.length; i++)
		{
			if (enemyTanks[i] == null) continue;
			// Each enemy tank is pushed out of every standing building and, like the player, set
			// back flush with the face it was entering.
			for (int j = 0; j < buildings.length; j++){ if (buildings[j].state != 4) resolveBuildingCollision(enemyTanks[i], buildings[j]); }
		}

		// 检测坦克是否位于建筑后方，决定绘制次序
		playerBehindBuilding = false;
		// Both flags are rebuilt from scratch every frame and are read by paintCampaign to order
		// the drawing.
		for (int i = 0; i < enemyTanks.length; i++) enemyBehindBuilding[i] = false;
		for (int i = 0; i < buildings.length; i++)
		{
			if (buildings[i].state == 4) continue;

			if (!playerBehindBuilding && player.active)
			{
				// A tank counts as behind a building when its box overlaps the building and its
				// bottom edge is at or above the building's blockTop line. With building y 100 and
				// blockTop 40, an overlapping player at y 130 is behind and one at y 150 is in
				// front.
				hitFlag = isOverlapping(player.x - player.width / 2, player.y - player.height, player.width, player.height, buildings[i].x, buildings[i].y, buildings[i].width, buildings[i].height);
				if (hitFlag && player.y <= buildings[i].y + buildings[i].blockTop)
				{
					playerBehindBuilding = true;
				}
			}

			for (int j = 0; j < enemyTanks.length; j++)
			{
				if (enemyTanks[j] == null || enemyBehindBuilding[j]) continue;
				hitFlag = isOverlapping(enemyTanks[j].x - enemyTanks[j].width / 2, enemyTanks[j].y - enemyTanks[j].height, enemyTanks[j].width, enemyTanks[j].height, buildings[i].x, buildings[i].y, buildings[i].width, buildings[i].height);
				// enemyBehindBuilding[j] true means the tank is painted before the buildings, that
				// is behind them; paintCampaign reads it.
				if (hitFlag && enemyTanks[j].y <= buildings[i].y + buildings[i].blockTop){ enemyBehindBuilding[j] = true; }
			}
		}
		updateDoors(); // 电磁门

		// 敌人Tank之间的碰撞
		for (int i = 0; i < enemyTanks.length; i++)
		{
			if (enemyTanks[i] == null) continue;
			for (int j = 0; j < enemyTanks.length; j++)
			{
				if (i == j || enemyTanks[j] == null) continue;
				// Every ordered pair is checked, so each tank is held back by each other tank it
				// drives into; resolveTankCollision only moves its first argument.
				resolveTankCollision(enemyTanks[i], enemyTanks[j]);
			}
		}

		// 玩家与敌人Tank碰撞
		if (!player.isDead())
		{
			// Both orders are tried: the player is held back by tanks in its way, and each tank is
			// held back by the player.
			for (int i = 0; i < enemyTanks.length; i++)
			{
				if (enemyTanks[i] != null && enemyTanks[i].active) resolveTankCollision(player, enemyTanks[i]);
			}
			for (int i = 0; i < enemyTanks.length; i++)
			{
				if (enemyTanks[i] != null && enemyTanks[i].active) resolveTankCollision(enemyTanks[i], player);
			}
		}

		updateFrameAnims();
		// No tank spawns while the player is dead.
		if (!player.isDead()) spawnAllTanks(); // 刷新所有兵工厂的敌人Tank

		// Cooldown countdown: spawnFromFactory sets spawnCooldown to the factory's maximum on each
		// spawn, but it only counts down after a kill sets spawnCoolingDown. With a maximum of 50,
		// a factory that loses a tank waits 50 frames; then the flag clears and spawning may
		// resume.
		for (int i = 0; i < factoryCount; i++)
		{
			if (factoryDestroyed[i]) continue;
			if (!spawnCoolingDown[i]) continue;

			if (spawnCooldown[i] > 0){ spawnCooldown[i]--; }
			else
			{
				spawnCoolingDown[i] = false;
			}
		}

		// tileMap.update runs last, after every move and push of the frame.
		tileMap.update();
	}

	/** 玩家碰到电磁门即死亡 */
	private void updateDoors()
	{
		// Only closed doors kill. The hit box has the door animation's size, shifted 7 pixels down
		// for horizontal doors (0, 2) and 7 pixels right for upright ones (1, 3).
		if (player.active)
		{
			for (int i = 0; i < doorCount; i++)
			{
				if (!doorOpened[i])
				{
					switch (doorDir[i])
					{
						case 0:
						case 2:
							hitFlag = DrawUtil.intersects(doorX[i], doorY[i] + 7, doorAnims[i].width, doorAnims[i].height, player.x - player.width / 2, player.y - player.height, player.width, player.height);
						break;
						case 1:
						case 3:
							hitFlag = DrawUtil.intersects(doorX[i] + 7, doorY[i], doorAnims[i].width, doorAnims[i].height, player.x - player.width / 2, player.y - player.height, player.width, player.height);
						break;
					}
					if (hitFlag)
					{
						// A door kill ends the campaign at once through showGameOver, whereas the
						// tutorial respawns the player.
						player.kill();
						spawnTankDeath(player);
						showGameOver();
					}
				}
			}
		}
	}

	/** 按机率在指定位置掉落道具 */
	private void spawnEffect(byte effectType, int chance, int x, int y)
	{
		// Item types that Effect.isValid rejects never drop.
		if (!Effect.isValid(effectType)) return;

		// With r = DrawUtil.random() % 100, the item drops when r <= chance. For a non-negative r,
		// chance 30 accepts the 31 values 0 to 30, and chance 99 or more always drops.
		int random = DrawUtil.random() % 100;
		if (random <= chance)
		{
			Effect effect = new Effect(effectType);
			effect.init(tileMap, x, y);
			effect.start();
			// The new item is tied to the tile map and kept in effects until collectEffect removes
			// it.
			effects.addElement(effect);
		}
	}

	/** 游戏失败显示窗口 */
	private void showGameOver()
	{
		endState = 1; // 表示失败
		gameOverAnim.setPlaying(true);
		// setState(26) also zeroes animTick, which times the banner in updateGameOverAnim.
		setState((byte)26);
	}

	/** 游戏胜利显示窗口 */
	private void showWinScreen()
	{
		endState = 2; // 表示胜利
		winAnim.setPlaying(true);
		setState((byte)26);
	}

	/** 播放结束画面，一段时间后切换界面 */
	private void updateGameOverAnim()
	{
		// animTick counts the banner's frames. After 40, a loss returns to the main menu, while a
		// win opens the skill screen, or the final message once stage 9 has been won. A key press
		// can cut a win short from tick 15 on.
		if (endState == 1) // 失败
		{
			gameOverAnim.update(gameOverImg);
			animTick++;
			if (animTick >= 40)
			{
				returnToMenu();
			}
		}
		else if (endState == 2) // 胜利
		{
			winAnim.update(winImg);
			animTick++;
			if (animTick >= 40)
			{
				// stageIndex is not raised yet; that happens in update's state 24 or on the
				// overwrite screen, once saving is settled.
				if (stageIndex < 9) setState((byte)24); // 进入研究技能界面
				else setState((byte)30); // 所有关卡通关
			}
		}
	}

	/** 动画更新 */
	private void updateFrameAnims()
	{
		// 子弹爆炸动画
		for (int i = 0; i < fireAnims.length; i++) if (fireAnims[i].playing) fireAnims[i].update(fireFrames);
		for (int i = 0; i < blastAnims.length; i++) if (blastAnims[i].playing) blastAnims[i].update(blastFrames);
		for (int i = 0; i < blastAnims.length; i++) if (sparkAnims[i].playing) sparkAnims[i].update(sparkFrames);
		for (int i = 0; i < sparkAnims.length; i++) if (smokeAnims[i].playing) smokeAnims[i].update(smokeFrames);

		// 子弹撞击动画
		for (int i = 0; i < impactAnims.length; i++) if (impactAnims[i].playing) impactAnims[i].update(impactFrames);

		// 坦克摧毁动画
		for (int i = 0; i < tankDeathAnims.length; i++) if (tankDeathAnims[i].playing) tankDeathAnims[i].update(tankDeadFrames);

		// 建筑摧毁动画
		for (int i = 0; i < ruinAnims.length; i++) if (ruinAnims[i].playing) ruinAnims[i].update(ruinFrames);

		// 电磁门动画
		for (int i = 0; i < doorCount; i++)
		{
			// Closed doors animate with the frame strip matching their direction; open doors stay
			// still and are not drawn.
			if (!doorOpened[i])
			{
				switch (doorDir[i])
				{
					case 0: doorAnims[i].update(doorFrames1); break;
					case 1: doorAnims[i].update(doorFrames2); break;
					case 2: doorAnims[i].update(doorFrames3); break;
					case 3: doorAnims[i].update(doorFrames4); break;
				}
			}
		}
	}

	/** 主绘图函数 */
	protected final void paint(Graphics g)
	{
		// Each state draws its whole screen. State 26 draws the frozen battle and puts the banner
		// on top, and states 23 and 27 draw the battle under their overlays through their own
		// paint methods.
		switch (state)
		{
			case 20: // 教学关战斗
			{
				paintTutorial(g);
			}
			break;

			case 21: // 闯关模式读取数据界面
			case 28: // 教学关初始化界面
			{
				paintLoading(g);
			}
			break;

			case 22: // 闯关模式战斗
			{
				paintCampaign(g);
			}
			break;

			case 23: // 游戏界面小菜单
			{
				paintMiniMenu(g);
			}
			break;

			case 24: // 研究技能
			{
				paintSkillStudy(g);
			}
			break;

			case 26: // 胜利或失败画面
			{
				paintCampaign(g);
				paintGameOver(g);
			}
			break;

			case 27: // 小地图
			{
				paintMiniMap(g);
			}
			break;

			case 29: // 选择覆盖存档界面
			{
				paintSaveDialog(g);
			}
			break;

			case 30: // 通关全部关卡
			{
				DrawUtil.drawCenteredString(g, "你已通过了全部关卡！", 110, 0xFF0000);
			}
			break;

			case 31: // 游戏按键提示
			{
				// Key help blanks the whole 240 by 320 screen, the size every screen in this class
				// assumes.
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(0xFF9900);
				g.drawString("上：2键或上键", 42, 100, 0);
				g.drawString("下：8键或下键", 42, 120, 0);
				g.drawString("左：4键或左键", 42, 140, 0);
				g.drawString("右：6键或右键", 42, 160, 0);
				g.drawString("开炮：5键或中键", 42, 180, 0);
				g.drawString("游戏菜单：左软键", 42, 200, 0);
				g.drawString("小地图：右软键", 42, 220, 0);
				DrawUtil.drawRightSoftKey(g, "退出", 0x00FF00);
			}
			break;
		}
	}

	private void paintTutorial(Graphics g)
	{
		// The draw order sets the layering: map, enemy tanks, wrecks, doors, the player if behind
		// a building, standing buildings with target frames, items, the player if in front,
		// shells, burst animations, the player's top layer, the HUD and, last, the dialog.
		viewport.paint(g);
		tileMap.paint(g);

		// 绘制敌人Tank
		for (int i = 0; i < enemyTanks.length; i++)
		{
			if (enemyTanks[i] != null && enemyTanks[i].active)
			{
				enemyTanks[i].paint(g);

				// 教学目标闪烁提示框
				if (battlePhase == 2 && !showDialog && (MainView.tickCounter % 4) == 0)
				{
					// The red frame shows only while no dialog is open and only on frames where
					// tickCounter % 4 is 0, so it blinks one frame in four.
					g.setColor(0xFF0000);
					g.drawRect(enemyTanks[i].x - enemyTanks[i].width / 2 - viewport.viewX, enemyTanks[i].y - enemyTanks[i].height - viewport.viewY, enemyTanks[i].width, enemyTanks[i].height);
				}
			}
		}

		// 绘制已摧毁的建筑
		for (int i = 0; i < buildings.length; i++){ if (buildings[i].state == 4) buildings[i].paint(g); }

		paintDoors(g);

		if (playerBehindBuilding) player.paintBody(g); // 主角在建筑后方

		for (int i = 0; i < buildings.length; i++)
		{
			if (buildings[i].state == 4) continue;

			buildings[i].paint(g);

			// 教学目标闪烁提示框
			boolean highlight;
			// Phase 2 frames buildings of type 42 together with the enemy tanks, phase 3 the power
			// plants of type 31, and phase 4 the bases of type 21, in line with isPowerPlant and
			// isEnemyBase.
			if (battlePhase == 2) highlight = buildings[i].type == 42 && !showDialog && (MainView.tickCounter % 4) == 0;
			else if (battlePhase == 3) highlight = buildings[i].type == 31 && !showDialog && (MainView.tickCounter % 4) == 0;
			else highlight = battlePhase == 4 && buildings[i].type == 21 && !showDialog && (MainView.tickCounter % 4) == 0;

			if (highlight)
			{
				g.setColor(0xFF0000);
				g.drawRect(buildings[i].x - viewport.viewX, buildings[i].y - viewport.viewY, buildings[i].width, buildings[i].height);
			}
		}

		paintEffects(g);

		if (!playerBehindBuilding) player.paintBody(g); // 主角在建筑前方

		for (int i = 0; i < enemyShells.length; i++) enemyShells[i].paint(g);
		for (int i = 0; i < playerShells.length; i++) playerShells[i].paint(g);

		paintShellAnims(g);
		if (!player.isDead()) player.paint(g);

		paintHud(g);

		if (showDialog) // 教学对话框
		{
			// The dialog is centred horizontally, so a 200-pixel-wide image lands at x 20.
			int imgX = (240 - dialogImg.getWidth()) / 2;

			switch (battlePhase)
			{
				case 0: // 操作指令提示
				{
					g.drawImage(dialogImg, imgX, 100, 0);
					g.setColor(0xFF9900);
					g.drawString("操作指令提示：", imgX + 12, 105, 0);
					g.drawString("移动按键：", imgX + 12, 125, 0);
					g.drawString("上，下，左，右", imgX + 12, 145, 0);
					g.drawString("攻击按键：5和中键", imgX + 12, 165, 0);

					g.setColor(0x00FF00);
					g.drawString("继续", imgX + 5, 187, 0);
				}
				break;

				// Phase 1 is the free drive; it and any phase past 5 draw no dialog.
				case 1:
				return;

				case 2: // 消灭闪烁目标
				{
					g.drawImage(dialogImg, imgX, 100, 0);
					g.setColor(0xFF9900);
					g.drawString("教学任务：", imgX + 12, 105, 0);
					g.drawString("消灭闪烁目标！", imgX + 12, 125, 0);
					g.drawString("注意有弹药限制！", imgX + 12, 145, 0);

					g.setColor(0x00FF00);
					g.drawString("继续", imgX + 5, 187, 0);
				}
				break;

				case 3: // 消灭电厂
				{
					g.drawImage(dialogImg, imgX, 100, 0);
					g.setColor(0xFF9900);
					g.drawString("通过电磁门：", imgX + 12, 105, 0);
					g.drawString("要通过电磁门，", imgX + 12, 125, 0);
					g.drawString("先摧毁电厂！", imgX + 12, 145, 0);
					g.drawString("电磁门危险！", imgX + 12, 165, 0);

					g.setColor(0x00FF00);
					g.drawString("继续", imgX + 5, 187, 0);
				}
				break;

				case 4: // 消灭基地
				{
					g.drawImage(dialogImg, imgX, 100, 0);
					g.setColor(0xFF9900);
					g.drawString("胜利体验：", imgX + 12, 105, 0);
					g.drawString("电门已打开！", imgX + 12, 125, 0);
					g.drawString("消灭敌人基地可过关！", imgX + 12, 145, 0);

					g.setColor(0x00FF00);
					g.drawString("继续", imgX + 5, 187, 0);
				}
				break;

				case 5: // 教学结束
				{
					g.drawImage(dialogImg, imgX, 100, 0);
					g.setColor(0xFF9900);
					g.drawString("教学结束！", imgX + 12, 105, 0);
					g.drawString("更多的道具，精彩特效！", imgX + 12, 125, 0);
					g.drawString("游戏中需要智慧和技巧！", imgX + 12, 145, 0);
					g.drawString("赶快开始游戏吧！", imgX + 12, 165, 0);

					g.setColor(0x00FF00);
					g.drawString("开始游戏", imgX + 5, 187, 0);
					// Right-aligned: four characters' width back from the dialog's right text edge
					// at imgX + 214.
					g.drawString("返回菜单", imgX + 214 - MainView.fontWidth * 4, 187, 0);
				}
				break;

				default:
				return;
			}
		}
	}

	/** 闯关模式战斗画面 */
	private void paintCampaign(Graphics g)
	{
		// Like paintTutorial, but enemy tanks are split by enemyBehindBuilding: those behind are
		// drawn before the buildings and the rest after them.
		viewport.paint(g);
		tileMap.paint(g);

		// 绘制已摧毁的建筑
		for (int i = 0; i < buildings.length; i++){ if (buildings[i].state == 4) buildings[i].paint(g); }

		paintDoors(g);

		// 位于建筑后方的敌人
		for (int i = 0; i < enemyTanks.length; i++){ if (enemyTanks[i] == null) continue; if (!enemyBehindBuilding[i]) continue; enemyTanks[i].paint(g); }

		if (playerBehindBuilding) player.paintBody(g); // 主角在建筑后方

		for (int i = 0; i < buildings.length; i++)
		{
			if (buildings[i].state == 4) continue;
			buildings[i].paint(g);
		}

		paintEffects(g);

		// 位于建筑前方的敌人
		for (int i = 0; i < enemyTanks.length; i++){ if (enemyTanks[i] == null) continue; if (enemyBehindBuilding[i]) continue; enemyTanks[i].paint(g); }

		if (!playerBehindBuilding) player.paintBody(g); // 主角在建筑前方
		for (int i = 0; i < enemyShells.length; i++) enemyShells[i].paint(g);
		for (int i = 0; i < playerShells.length; i++) playerShells[i].paint(g);

		paintShellAnims(g);
		if (!player.isDead()) player.paint(g);

		paintHud(g);
	}

	private void paintLoading(Graphics g)
	{
		// MainView clears its buffer every frame, so background and title are drawn on every frame
		// while screenDrawn stays false.
		if (!screenDrawn)
		{
			// Full-screen background, then a 60 by 20 clip for the stage title: the tutorial title
			// for stage 0, the stage number otherwise.
			g.setClip(0, 0, 240, 320);
			g.drawImage(loadingBg, 0, 0, 0);

			g.setClip(100, 120, 60, 20);

			if (stageIndex == 0)
			{
				g.setColor(0xFF9900);
				g.drawString("教学关", 100, 120, 0);
			}
			else
			{
				g.setColor(0xFF9900);
				g.drawString("第" + stageIndex + "关", 100, 120, 0);
			}
		}

		if (screenDrawn)
		{
			g.setClip(40, 157, 160, 21);
			g.drawImage(loadingBg, 0, 0, 0);
		}
		// The bar is revealed by clipping its width to loadProgress, so values 0 to 160 show 0 to
		// 160 pixels of bar from x 40.
		g.setClip(40, 157, loadProgress, 21);
		g.drawImage(loadingBar, 40, 157, 0);

		g.setClip(40, 157, 160, 21);
		g.setColor(0x0000FF);
		// Shown as a percentage: progress 80 gives 80 * 100 / 160 = 50.
		g.drawString(String.valueOf(loadProgress < 160 ? (loadProgress * 100 / 160) : 100), 110, 162, 0);
		g.drawString("%", 130, 162, 0);
	}

	private void paintSaveDialog(Graphics g)
	{
		DrawUtil.fillScreen(g, 0xB0E2FF);

		g.setClip(40, 66, 161, 171);
		g.setColor(0);
		g.fillRoundRect(40, 66, 160, 170, 5, 5);
		g.setColor(0xFFFF00);
		g.drawRoundRect(40, 66, 160, 170, 5, 5);

		DrawUtil.drawCenteredString(g, "存档空间已全部使用!", 80, 0xFF9900);
		DrawUtil.drawCenteredString(g, "请选择要覆盖的存档!", 100, 0xFF9900);

		// The three slot bars are centred and 30 pixels apart, at y 122, 152 and 182; the
		// highlight frame is drawn over the bar at 122 + 30 * saveCursor.
		int x = (240 - saveBarFrames[0].getWidth()) / 2;
		g.drawImage(saveBarFrames[0], x, 122, 0);
		g.drawImage(saveBarFrames[0], x, 152, 0);
		g.drawImage(saveBarFrames[0], x, 182, 0);
		g.drawImage(saveBarFrames[1], x, 122 + 30 * saveCursor, 0);

		// Frames 3 to 5 of menuTipFrames label the slots and are centred by the width of frame 5.
		x = (240 - menuTipFrames[5].getWidth()) / 2;
		g.drawImage(menuTipFrames[3], x, 130, 0);
		g.drawImage(menuTipFrames[4], x, 160, 0);
		g.drawImage(menuTipFrames[5], x, 190, 0);

		int y = 236 - MainView.fontHeight;
		g.setColor(0xFF9900);
		g.drawString("覆盖存档", 45, y, 0);
		g.drawString("跳过", 200 - MainView.fontWidth * 2, y, 0);
	}

	private void paintEffects(Graphics g)
	{
		for (int i = 0; i < effects.size(); i++)
		{
			Effect effect = (Effect)effects.elementAt(i);
			if (effect != null) effect.paint(g);
		}
	}

	private void paintDoors(Graphics g)
	{
		for (int i = 0; i < doorCount; i++)
		{
			if (!doorOpened[i])
			{
				switch (doorDir[i])
				{
					case 0: doorAnims[i].paint(g, doorFrames1, false, tileMap); break;
					case 1: doorAnims[i].paint(g, doorFrames2, false, tileMap); break;
					case 2: doorAnims[i].paint(g, doorFrames3, false, tileMap); break;
					case 3: doorAnims[i].paint(g, doorFrames4, false, tileMap); break;
				}
			}
		}
	}

	/** 绘制特效动画 */
	private void paintShellAnims(Graphics g)
	{
		for (int i = 0; i < fireAnims.length; i++) if (fireAnims[i].playing) fireAnims[i].paint(g, fireFrames, false, tileMap);
		for (int i = 0; i < blastAnims.length; i++) if (blastAnims[i].playing) blastAnims[i].paint(g, blastFrames, false, tileMap);
		for (int i = 0; i < sparkAnims.length; i++) if (sparkAnims[i].playing) sparkAnims[i].paint(g, sparkFrames, false, tileMap);
		for (int i = 0; i < smokeAnims.length; i++) if (smokeAnims[i].playing) smokeAnims[i].paint(g, smokeFrames, false, tileMap);

		for (int i = 0; i < impactAnims.length; i++) if (impactAnims[i].playing) impactAnims[i].paint(g, impactFrames, false, tileMap);

		for (int i = 0; i < tankDeathAnims.length; i++) if (tankDeathAnims[i].playing) tankDeathAnims[i].paint(g, tankDeadFrames, false, tileMap);

		for (int i = 0; i < ruinAnims.length; i++) if (ruinAnims[i].playing) ruinAnims[i].paint(g, ruinFrames, false, tileMap);
	}

	private void paintHud(Graphics g)
	{
		g.setClip(0, 0, 240, 320);

		// The HUD strip starts at y 281, just below the 281-pixel-tall view area set in the
		// loaders.
		g.drawImage(gameUiImg, 0, 281, 0);

		if (player != null && player.active)
		{
			// 子弹数量提示
			for (int i = 0; i < player.ammo.count; i++)
			{
				// One icon per shell, 4 pixels apart from x 143. The break comes after drawing
				// index 21, so at most 22 icons appear.
				g.drawImage(bulletTipImg, 143 + i * 4, 288, 0);
				if (i > 20) break;
			}

			// While the ammo is resetting, a tip blinks one frame in four in place of the cannon
			// level.
			if (player.ammo.resetting)
			{
				if (MainView.tickCounter % 4 == 0)
				{
					g.drawImage(resetTipImg, 102, 295, 0);
				}
			}
			else
			{
				// 绘制炮弹等级
				if (player.ammo.flashing)
				{
					if (MainView.tickCounter % 4 == 0)
					{
						// Cannon levels 1 to 4 map to frames 0 to 3, and any other level shows
						// nothing. While flashing, the icon is drawn only one frame in four.
						switch (player.cannonLevel)
						{
							case 1: g.drawImage(cannonTipFrames[0], 104, 285, 0); break;
							case 2: g.drawImage(cannonTipFrames[1], 104, 285, 0); break;
							case 3: g.drawImage(cannonTipFrames[2], 104, 285, 0); break;
							case 4: g.drawImage(cannonTipFrames[3], 104, 285, 0); break;
						}
					}
				}
				else
				{
					switch (player.cannonLevel)
					{
						case 1: g.drawImage(cannonTipFrames[0], 104, 285, 0); break;
						case 2: g.drawImage(cannonTipFrames[1], 104, 285, 0); break;
						case 3: g.drawImage(cannonTipFrames[2], 104, 285, 0); break;
						case 4: g.drawImage(cannonTipFrames[3], 104, 285, 0); break;
					}
				}
			}
		}
		// 血条
		g.setClip(31, 285, 73, 16);
		g.drawImage(hpBarFrames[1], 31, 285, 0);
		// The empty bar is drawn in full, then the full bar is clipped to hp * 73 / maxHp pixels:
		// 30 of 60 hit points give 36 pixels.
		g.setClip(31, 285, player.hp * 73 / player.maxHp, 16);
		g.drawImage(hpBarFrames[0], 31, 285, 0);

		g.setClip(0, 0, 240, 320);
		g.setColor(0x00FF00);
		// The player's points, printed with the number font under the bar.
		DrawUtil.drawNumber(g, numberFont, player.points, 40, 305);
	}

	private void paintGameOver(Graphics g)
	{
		if (endState == 1)
		{
			// Both banners are centred at (120, 140), over the battle drawn just before.
			gameOverAnim.paintAt(g, gameOverImg, 120, 140, false);
		}
		else if (endState == 2)
		{
			winAnim.paintAt(g, winImg, 120, 140, false);
		}
	}

	private void paintMiniMenu(Graphics g)
	{
		// The battle is drawn underneath first, by the tutorial or campaign painter depending on
		// stageIndex.
		if (stageIndex == 0) paintTutorial(g);
		else paintCampaign(g);

		// 绘制弹出菜单
		g.setClip(72, 86, 96 + 1, 80 + 26);
		// Six by five translucent 16-pixel tiles cover the 96 by 80 box.
		for (int x = 0; x < 6; x++)
		{
			for (int y = 0; y < 5; y++)
			{
				g.drawImage(translucentImg, 72 + x * 16, 86 + y * 16, 0);
			}
		}

		g.setColor(0xFFFF00);
		g.drawRoundRect(72, 86, 96, 80, 5, 5);

		for (int i = 0; i < 3; i++)
		{
			// Unselected entries sit 20 pixels apart; the selected one is drawn afterwards, on top
			// of the highlight bar.
			if (i == miniMenuCursor) continue;

			g.setClip(84, 100 + i * 20 - 4, 72, 23);
			g.drawImage(miniMenuFrames[i], 89, 100 + i * 20, 0);
		}

		g.setClip(84, 100 + miniMenuCursor * 20 - 4, 72, 23);
		g.drawImage(miniMenuBar, 84, 100 + miniMenuCursor * 20 - 4, 0);
		g.drawImage(miniMenuFrames[miniMenuCursor], 89, 100 + miniMenuCursor * 20, 0);

		if (confirmExit) // 返回主菜单确认
		{
			// The confirmation replaces the whole screen: the left soft key confirms and the right
			// one cancels, as onKeyPressed handles in state 23.
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			DrawUtil.drawCenteredString(g, "是否返回主菜单？", 100, 0xFF9900);
			DrawUtil.drawLeftSoftKey(g, "是", 0xFF0000);
			DrawUtil.drawRightSoftKey(g, "否", 0xFF0000);
		}
	}

	private void paintSkillStudy(Graphics g)
	{
		if (!screenDrawn) g.drawImage(skillBgImg, 0, 0, 0);

		// Rows are 25 pixels apart, and each shows the level plus one and the cost of the next
		// level, Player.skillCosts[i][level + 1]. The selected row is drawn last, over the bar.
		for (int i = 0; i < skillFrames.length; i++)
		{
			if (i == skillCursor) continue;

			g.drawImage(skillFrames[i], 30, 90 + i * 25, 0);
			int y = 92 + i * 25;
			DrawUtil.drawNumber(g, numberFont, player.skillLevels[i] + 1, 100, y);
			DrawUtil.drawNumber(g, numberFont, Player.skillCosts[i][player.skillLevels[i] + 1], 160, y);
		}
		g.drawImage(skillBarImg, 21, 85 + skillCursor * 25, 0);
		g.drawImage(skillFrames[skillCursor], 30, 90 + skillCursor * 25, 0);
		g.setColor(0xFF0000);
		int y = 92 + skillCursor * 25;
		DrawUtil.drawNumber(g, numberFont, player.skillLevels[skillCursor] + 1, 100, y);
		DrawUtil.drawNumber(g, numberFont, Player.skillCosts[skillCursor][player.skillLevels[skillCursor] + 1], 160, y);

		// Points still available for upgrades.
		DrawUtil.drawNumber(g, numberFont, player.points, 160, 276);

		if (!savePromptOpen)
		{
			DrawUtil.drawLeftSoftKey(g, "继续", 0xFF9900);
			DrawUtil.drawRightSoftKey(g, "菜单", 0xFF9900);
		}

		if (savePromptOpen)
		{
			// 弹出保存游戏提示
			g.setClip(60, 86, 119 + 1, 79 + 1);
			g.setColor(0);
			g.fillRoundRect(60, 86, 119, 79, 5, 5);
			g.setColor(0xFFFF00);
			g.drawRoundRect(60, 86, 119, 79, 5, 5);

			// saveStatus 0 asks the question; status 1 shows the saving text until writeSaveSlot
			// finishes.
			if (saveStatus == 0)
			{
				g.setColor(0xFF9900);
				g.drawString("是否保存游戏?", (240 - MainView.fontWidth * 6) / 2, 110, 0);
				g.drawString("是", 63, 164 - MainView.fontHeight, 0);
				g.drawString("否", 178 - MainView.fontWidth, 164 - MainView.fontHeight, 0);
			}
			else
			{
				DrawUtil.drawCenteredString(g, "正在保存游戏!", 120, 0xFF9900);
			}
		}
	}

	private void paintMiniMap(Graphics g)
	{
		// MainView clears its buffer every frame, so the background, base and plant markers are
		// drawn on every frame, under the blinking player marker.
		if (!screenDrawn)
		{
			// 绘制背景
			if (stageIndex == 0) paintTutorial(g);
			else paintCampaign(g);

			// counterColumnCount and counterRowCount add one tile each, so a size that is not a
			// multiple of 16 is still covered; the clip trims the surplus.
			g.setClip(minimapX, minimapY, minimapW, minimapH);
			int counterColumnCount = minimapW / 16 + 1;
			int counterRowCount = minimapH / 16 + 1;
			for (int x = 0; x < counterColumnCount; x++)
			{
				for (int y = 0; y < counterRowCount; y++)
				{
					g.drawImage(translucentImg, minimapX + x * 16, minimapY + y * 16, 0);
				}
			}

			g.setColor(0xFFFF00);
			g.drawRoundRect(minimapX, minimapY, minimapW - 1, minimapH - 1, 5, 5);

			int x, y;

			// 敌人基地
			x = baseX / tileMap.tileWidth * minimapScale;
			// Pixel positions become tiles and then minimap pixels. A base at x 320 with 32-pixel
			// tiles and scale 4 lies in tile 10, 40 pixels from minimapX; the integer division
			// drops the offset within the tile.
			y = baseY / tileMap.tileHeight * minimapScale;
			g.setClip(minimapX + x, minimapY + y, 16, 16);
			g.drawImage(enemyBaseTipImg, minimapX + x, minimapY + y, 0);

			// 电厂
			for (int i = 0; i < doorCount; i++)
			{
				// doorPlantX/doorPlantY hold the coordinates cutPowerDoors compares with a power
				// plant's x and y, so this marks the plant that powers each door.
				x = doorPlantX[i] / tileMap.tileWidth * minimapScale;
				y = doorPlantY[i] / tileMap.tileHeight * minimapScale;
				g.setClip(minimapX + x, minimapY + y, 11, 11);
				g.drawImage(elecPowerTipImg, minimapX + x, minimapY + y, 0);
			}

			g.setClip(0, 0, 240, 320);
			// The frame in the lower right corner marks the right soft key that closes the map.
			g.drawImage(minimapFrames[1], 240 - minimapFrames[1].getWidth(), 320 - minimapFrames[1].getHeight(), 0);
		}

		// 刷新玩家所在的位置
		int x, y;
		// The player marker uses the top-left corner of the tank box and swaps frames on each
		// tick, so it blinks.
		x = (player.x - player.width / 2) / tileMap.tileWidth * minimapScale;
		y = (player.y - player.height) / tileMap.tileHeight * minimapScale;
		g.setClip(minimapX + x, minimapY + y, 9, 8);
		g.drawImage((MainView.tickCounter % 2 == 0 ? playerTipFrames[1] : playerTipFrames[0]), minimapX + x, minimapY + y, 0);
	}

	/**
	 * 用户按下键盘上按键的时候调用
	 * @param key 键盘按键值
	 */
	public final void onKeyPressed(int key)
	{
		// Key codes: -1 up, -2 down, -5 centre, -6 left soft key, -7 right soft key.
		switch (state)
		{
			case 20: // 教学关战斗
			{
				// While a dialog is shown, movement and fire keys do not reach the player.
				if (!showDialog)
				{
					player.keyPressed(key);
					if (key == -7) setState((byte)27);
					else if (key == -6) setState((byte)23);
				}

				// The left soft key also dismisses the dialog of the current phase; in phase 0 it
				// starts phase 1, the timed drive.
				if (key == -6)
				{
					switch (battlePhase)
					{
						case 0:
						{
							battlePhase = 1; // 开始教学
							showDialog = false;
						}
						return;

						case 2:
						case 3:
						case 4:
						{
							showDialog = false;
						}
						return;

						case 5: // 教学结束，开始闯关
						{
							showDialog = false;
							// Finishing the tutorial starts the campaign at stage 1 with reset
							// attributes, as startCampaign does.
							player.resetAttributes();
							stageIndex = 1;
							setState((byte)21);
						}
						break;
					}
					return;
				}
				if (key == -7 && battlePhase == 5) // 返回菜单
				{
					showDialog = false;
					// A short pause before handing control back to the main view.
					DrawUtil.sleep(300L);
					returnToMenu();
				}
			}
			break;

			case 22: // 闯关模式战斗
			{
				// Campaign input stops once the battle has ended, and while frozen.
				if (endState == 0 && !frozen) player.keyPressed(key);
				if (endState == 0)
				{
					if (key == -7) setState((byte)27);
					else if (key == -6) setState((byte)23);
				}
			}
			break;

			case 23: // 游戏小菜单
			{
				if (key == -6 || key == -5)
				{
					switch (miniMenuCursor)
					{
						case 0: // 继续
							frozen = false;
							// Resuming writes state directly instead of calling setState, so no
							// entry code or image release runs, and frozen has to be cleared by
							// hand here.
							if (stageIndex == 0){ state = 20; }
							else
							{
								state = 22;
							}
							break;

						case 1: // 返回主菜单
							// Returning needs two presses: the first shows the confirmation, and
							// the second, with the cursor still on entry 1, leaves. The right soft
							// key cancels and puts the cursor back on 0.
							if (!confirmExit) confirmExit = true;
							else
							{
								returnToMenu();
							}
							break;

						case 2: // 按键提示
							setState((byte)31);
							break;
					}
				}
				else if (key == -1)
				{
					miniMenuCursor--;
					if (miniMenuCursor < 0) miniMenuCursor = 2;
				}
				else if (key == -2)
				{
					miniMenuCursor++;
					if (miniMenuCursor > 2) miniMenuCursor = 0;
				}
				else if (key == -7)
				{
					if (miniMenuCursor == 1 && confirmExit)
					{
						miniMenuCursor = 0;
						confirmExit = false; // 返回到小菜单
					}
				}
			}
			break;

			case 24: // 研究技能
			{
				if (!savePromptOpen)
				{
					if (key == -6)
					{
						// The left soft key continues to the next stage and the right one goes to
						// the menu. After a win with saving enabled, the save question comes
						// first; otherwise saveStatus 2 lets update act on the choice next frame.
						canContinue = true;
						if (endState == 2 && saveEnabled)
						{
							savePromptOpen = true; // 存档提示
							return;
						}
						savePromptOpen = false;
						saveStatus = 2;
						return;
					}
					if (key == -7)
					{
						canContinue = false;
						if (endState == 2 && saveEnabled)
						{
							savePromptOpen = true; // 存档提示
							return;
						}
						savePromptOpen = false;
						saveStatus = 2;
						return;
					}
					if (key == -5 || key == Canvas.KEY_NUM5)
					{
						// The flag is cleared during the upgrade and set again afterwards.
						if (upgradeAllowed)
						{
							upgradeAllowed = false;

							// An upgrade needs at least the next level's cost in points and a
							// current level below 4, so levels run from 0 to 4. With 500 points
							// and a cost of 300, the player keeps 200, the level rises by one, and
							// applySkills is called.
							if (player.points >= Player.skillCosts[skillCursor][player.skillLevels[skillCursor] + 1] && player.skillLevels[skillCursor] < 4)
							{
								player.points -= Player.skillCosts[skillCursor][player.skillLevels[skillCursor] + 1];
								player.skillLevels[skillCursor]++;
								player.applySkills();

								System.out.println("升级了");
							}

							upgradeAllowed = true;
						}
						return;
					}
					if (key == -1 || key == Canvas.KEY_NUM2)
					{
						// The cursor wraps over the seven skill rows.
						skillCursor--;
						if (skillCursor < 0) skillCursor = 6;
					}
					else if (key == -2 || key == Canvas.KEY_NUM8)
					{
						skillCursor++;
						if (skillCursor > 6) skillCursor = 0;
					}
					return;
				}
				if (saveStatus == 0)
				{
					if (key == -6)
					{
						// saveStatus 1 shows the saving text. writeSaveSlot then either sets it to
						// 2 or switches to the overwrite screen when all slots are in use.
						saveStatus = 1;
						writeSaveSlot();
					}
					else if (key == -7)
					{
						saveStatus = 2;
					}
				}
			}
			break;

			case 26: // 胜利画面可提前跳过
			{
				// A win banner can be skipped once 15 frames have passed; a loss banner cannot.
				if (endState == 2 && animTick >= 15)
				{
					if (stageIndex < 9) setState((byte)24);
					else setState((byte)30);
				}
			}
			break;

			case 27: // 小地图
			{
				if (key == -7)
				{
					// Closing the map also writes state directly, skipping setState's entry code
					// and the release of the map images.
					state = stageIndex == 0 ? (byte)20 : (byte)22;
					frozen = false;
				}
			}
			break;

			case 29: // 选择覆盖存档
			{
				if (key == -1)
				{
					saveCursor--;
					// Clamped to 0 to 2 rather than wrapping.
					if (saveCursor < 0) saveCursor = 0;
				}
				else if (key == -2)
				{
					saveCursor++;
					if (saveCursor > 2) saveCursor = 2;
				}
				else if (key == -6)
				{
					// The chosen slot's flag is cleared first, so writeSaveSlot finds exactly one
					// free slot among four records and writes into it; the flow then continues as
					// after a finished save.
					deleteSaveSlot(saveCursor);
					writeSaveSlot();

					if (canContinue)
					{
						if (endState == 2) stageIndex++; // 前进到下一关
						setState((byte)21);
					}
					else returnToMenu();
				}
				else if (key == -7)
				{
					// Skipping leaves the saves as they are and carries on with the earlier
					// choice.
					if (canContinue)
					{
						if (endState == 2) stageIndex++; // 前进到下一关
						setState((byte)21);
					}
					else returnToMenu();
				}
			}
			break;

			case 31: // 游戏按键提示
			{
				// Goes back to the menu through setState, which resets the cursor and clears the
				// exit confirmation.
				if (key == -7) setState((byte)23);
			}
			break;
		}
	}

	/**
	 * 键盘按键松开的时候调用
	 * @param key 键盘按键的键值
	 */
	public final void onKeyReleased(int key)
	{
		switch (state)
		{
			case 20:
			{
				// In the tutorial every release reaches the player, even while a dialog is open.
				player.keyReleased();
			}
			break;

			case 22:
			{
				// Same guard as for presses in the campaign.
				if (endState == 0 && !frozen) player.keyReleased();
			}
			break;
		}
	}

	/** 检测某区域是否完全位于视口之外 */
	private boolean isOffScreen(int x, int y, int width, int height)
	{
		// Works in screen coordinates, and touching an edge still counts as visible: x -32 with
		// width 32 gives x + width = 0, so the object is kept.
		return !(x + width >= 0 && x <= viewport.viewWidth && y + height >= 0 && y <= viewport.viewHeight);
	}

	/** 检测两个矩形是否重叠 */
	private static boolean isOverlapping(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2)
	{
		// Compares the distance between centres with half the summed sizes, using integer halves.
		// Two 32-wide boxes at x 0 and x 32 have centres 16 and 48, which are 32 apart, equal to
		// (32 + 32) / 2, so touching edges count as overlapping.
		return (Math.abs(x1 + width1 / 2 - x2 - width2 / 2) <= (width1 + width2) / 2) && (Math.abs(y1 + height1 / 2 - y2 - height2 / 2) <= (height1 + height2) / 2);
	}

	/** 坦克和建筑碰撞检测，并限制移动，返回true代表发生了碰撞 */
	private static boolean resolveBuildingCollision(SoundPlayer tank, Building building)
	{
		// Only the axis of travel is tested, using the building's bounds horizontally and
		// blockTop/blockBottom vertically, and the tank is snapped flush to the face it crossed. A
		// 32-wide tank moving right with its right edge at 115, into a building whose left face is
		// 110 (x 100, bounds[0] 10), is set to x 94. Callers ignore the result.
		switch (tank.direction)
		{
			case -4: // 右行
				if (tank.x + tank.width / 2 > building.x + building.bounds[0] && tank.x + tank.width / 2 < building.x + building.bounds[0] + building.bounds[2] && tank.y > building.y + building.blockTop && tank.y - tank.height < building.y + building.blockBottom)
				{
					tank.x = building.x + building.bounds[0] - tank.width / 2;
					return true;
				}
			break;
			case -3: // 左行
				if (tank.x - tank.width / 2 < building.x + building.bounds[0] + building.bounds[2] && tank.x - tank.width / 2 > building.x + building.bounds[0] && tank.y > building.y + building.blockTop && tank.y - tank.height < building.y + building.blockBottom)
				{
					tank.x = building.x + building.bounds[0] + building.bounds[2] + tank.width / 2;
					return true;
				}
			break;
			case -2: // 下行
				if (tank.y > building.y + building.blockTop && tank.y < building.y + building.blockBottom && tank.x + tank.width / 2 > building.x + building.bounds[0] && tank.x - tank.width / 2 < building.x + building.bounds[0] + building.bounds[2])
				{
					tank.y = building.y + building.blockTop;
					return true;
				}
			break;
			case -1: // 上行
				if (tank.y - tank.height < building.y + building.blockBottom && tank.y - tank.height > building.y + building.blockTop && tank.x + tank.width / 2 > building.x + building.bounds[0] && tank.x - tank.width / 2 < building.x + building.bounds[0] + building.bounds[2])
				{
					tank.y = building.y + building.blockBottom + tank.height;
					return true;
				}
			break;
		}
		return false;
	}

	/** 探测主角是否碰到了道具 */
	private void checkEffectPickups()
	{
		if (player.active)
		{
			for (int i = 0; i < effects.size(); i++)
			{
				Effect effect = (Effect)effects.elementAt(i);
				if (effect != null)
				{
					collectEffect(player, effect);
				}
			}
		}
	}

	/** 主角靠近道具时拾取 */
	private void collectEffect(SoundPlayer player, Effect effect)
	{
		// Inactive items are ignored.
		if (!effect.active) return;

		switch (player.direction)
		{
			case -4:
			case -3:
			{
				// Pickup needs the tank centre, x and y - height/2, to be within 15 pixels of the
				// item on both axes. The position comes from the player field and only the
				// direction from the parameter; both direction branches test the same rule, and a
				// direction outside -1 to -4 picks nothing up.
				if (Math.abs(this.player.x - effect.x) < 15 && Math.abs(this.player.y - this.player.height / 2 - effect.y) < 15)
				{
					// The item's effect is applied, then the item is released and removed from
					// effects, so it is neither drawn nor updated again.
					effect.applyTo(this.player);
					effect.release();
					effects.removeElement(effect);
				}
			}
			break;
			case -2:
			case -1:
			{
				if (Math.abs(this.player.x - effect.x) < 15 && Math.abs(this.player.y - this.player.height / 2 - effect.y) < 15)
				{
					effect.applyTo(this.player);
					effect.release();
					effects.removeElement(effect);
				}
			}
			break;
		}
	}

	/** 两个坦克之间的碰撞，并限制subject的移动，返回true代表发生了碰撞 */
	private boolean resolveTankCollision(SoundPlayer subject, SoundPlayer object)
	{
		boolean isSolved = false;
		// Only subject moves: it is set back so that its leading edge touches object. A subject
		// moving down into an object at y 200 with height 32 ends at y 168.
		switch (subject.direction)
		{
			case -4: // 右行
			{
				if (subject.x + subject.width / 2 >= object.x - object.width / 2 && subject.x < object.x && subject.y > object.y - object.height && subject.y - subject.height < object.y)
				{
					subject.x = object.x - object.width / 2 - subject.width / 2;
					isSolved = true;
				}
			}
			break;
			case -3: // 左行
			{
				if (subject.x - subject.width / 2 <= object.x + object.width / 2 && subject.x > object.x && subject.y > object.y - object.height && subject.y - subject.height < object.y)
				{
					subject.x = object.x + object.width / 2 + subject.width / 2;
					isSolved = true;
				}
			}
			break;
			case -2: // 下行
			{
				if (subject.y >= object.y - object.height && subject.y < object.y && subject.x + subject.width / 2 > object.x - object.width / 2 && subject.x - subject.width / 2 < object.x + object.width / 2)
				{
					subject.y = object.y - object.height;
					isSolved = true;
				}
			}
			break;
			case -1: // 上行
			{
				if (subject.y - subject.height <= object.y && subject.y > object.y && subject.x + subject.width / 2 > object.x - object.width / 2 && subject.x - subject.width / 2 < object.x + object.width / 2)
				{
					subject.y = object.y + subject.height;
					isSolved = true;
				}
			}
			break;
		}

		// A blocked subject stops its continued movement; object stops too only when it is driving
		// head-on at subject, as isBlockedBy decides.
		if (isSolved)
		{
			// 停止延续移动
			subject.moving = false;
			// 迎面相撞时双方都停止
			if (isBlockedBy(subject, object)) object.moving = false;

			return true;
		}
		return false;
	}

	/** 判断object是否正迎面朝subject移动 */
	private static boolean isBlockedBy(SoundPlayer subject, SoundPlayer object)
	{
		// Head-on means opposite directions with object on the side subject is heading toward, for
		// example subject moving right and object moving left from a larger x.
		switch (subject.direction)
		{
			case -4: // 右行
			{
				if (object.direction == -3 && object.x > subject.x) return true;
			}
			break;
			case -3: // 左行
			{
				if (object.direction == -4 && object.x < subject.x) return true;
			}
			break;
			case -2: // 下行
			{
				if (object.direction == -1 && object.y > subject.y) return true;
			}
			break;
			case -1: // 上行
			{
				if (object.direction == -2 && object.y < subject.y) return true;
			}
			break;
		}
		return false;
	}

	/** 根据子弹类型播放对应的爆炸动画 */
	private void dispatchShellAnim(Shell shell)
	{
		FrameAnim[] anim = null;
		// Shell types 1 to 4 pick the fire, blast, spark and smoke pools; other types get no
		// burst.
		if (shell.type == 1) anim = fireAnims;
		else if (shell.type == 2) anim = blastAnims;
		else if (shell.type == 3) anim = sparkAnims;
		else if (shell.type == 4) anim = smokeAnims;
		else return;

		playShellAnim(shell, anim);
	}

	/** 在子弹位置启动一个空闲的动画 */
	private static void playShellAnim(Shell shell, FrameAnim[] anim)
	{
		// Takes the first idle animation; if all are playing, the effect is dropped.
		for (int i = 0; i < anim.length; i++)
		{
			if (!anim[i].playing)
			{
				// The animation restarts at frame 1 and is placed 2 pixels further along the
				// shell's direction, so the burst sits slightly ahead of the shell.
				anim[i].setFrame(1);
				switch (shell.direction)
				{
					case -1:
						anim[i].setPosition(shell.x, shell.y - 2);
						break;
					case -2:
						anim[i].setPosition(shell.x, shell.y + 2);
						break;
					case -3:
						anim[i].setPosition(shell.x - 2, shell.y);
						break;
					case -4:
						anim[i].setPosition(shell.x + 2, shell.y);
						break;
				}

				anim[i].setPlaying(true);
				return;
			}
		}
	}

	/** 子弹与电磁门碰撞 */
	private void checkShellDoorHits()
	{
		// Shells are tested only while the player is active. The box sizes match the door frames
		// loaded in loadBattleImages (32 by 19 and 64 by 19 lying, 19 by 32 and 19 by 64 upright),
		// with the same 7-pixel shift as the kill check. A hit only stops the shell; doors open
		// only when their power plant is destroyed.
		if (player.active)
		{
			for (int i = 0; i < playerShells.length; i++)
			{
				if (!playerShells[i].active) continue;

				for (int j = 0; j < doorCount; j++)
				{
					if (doorOpened[j]) continue;

					boolean hit;
					switch (doorDir[j])
					{
						case 0:
							hit = DrawUtil.intersects(playerShells[i].x, playerShells[i].y, playerShells[i].width, playerShells[i].height, doorX[j], doorY[j] + 7, 32, 19);
							break;
						case 1:
							hit = DrawUtil.intersects(playerShells[i].x, playerShells[i].y, playerShells[i].width, playerShells[i].height, doorX[j] + 7, doorY[j], 19, 32);
							break;
						case 2:
							hit = DrawUtil.intersects(playerShells[i].x, playerShells[i].y, playerShells[i].width, playerShells[i].height, doorX[j], doorY[j] + 7, 64, 19);
							break;
						case 3:
							hit = DrawUtil.intersects(playerShells[i].x, playerShells[i].y, playerShells[i].width, playerShells[i].height, doorX[j] + 7, doorY[j], 19, 64);
							break;
						default:
							continue;
					}
					if (hit)
					{
						playerShells[i].setActive(false);
						dispatchShellAnim(playerShells[i]);
					}
				}
			}
		}
	}

	private void spawnShellImpact(Shell shell)
	{
		// Impact bursts come from the pool of 20, shared by all shell types.
		playShellAnim(shell, impactAnims);
	}

	private void spawnTankDeath(SoundPlayer tank)
	{
		for (int i = 0; i < tankDeathAnims.length; i++)
		{
			if (!tankDeathAnims[i].playing)
			{
				tankDeathAnims[i].setFrame(1);
				// Centred half a tank height above the bottom edge; if all six death animations
				// are busy, none is shown.
				tankDeathAnims[i].setPosition(tank.x, tank.y - tank.height / 2);
				tankDeathAnims[i].setPlaying(true);
				return;
			}
		}
	}

	private void spawnRuin(Building building)
	{
		// With all six ruin animations busy, the building falls without one.
		for (int i = 0; i < ruinAnims.length; i++)
		{
			if (!ruinAnims[i].playing)
			{
				ruinAnims[i].setFrame(1);
				ruinAnims[i].setPosition(building.x + building.bounds[0] + building.bounds[2] / 2, building.y + building.bounds[1] + building.bounds[3] / 2); // 建筑碰撞区域的中心
				ruinAnims[i].setPlaying(true);
				return;
			}
		}
	}

	private void spawnAllTanks()
	{
		// Every factory gets a chance each frame; when several are ready in the same frame, lower
		// indices take the spawnData rows first.
		for (int i = 0; i < factoryCount; i++)
		{
			spawnFromFactory(i);
		}
	}

	/**
	 * 兵工厂生成坦克
	 * @param factoryIndex 兵工厂编号
	 */
	private void spawnFromFactory(int factoryIndex)
	{
		// 兵工厂和玩家有交叉不刷兵
		if (isOverlapping(factoryX[factoryIndex] - 16, factoryY[factoryIndex] - 32, 32, 32, player.x - 16, player.y - 32, 32, 32)) return;

		// 兵工厂和敌人有交叉不刷兵
		for (int i = 0; i < enemyTanks.length; i++)
		{
			// The spawn cell is the 32 by 32 box whose bottom centre is the spawn point. A tank or
			// the player in it, measured as a 32 by 32 box as well, blocks spawning for this
			// frame.
			if (enemyTanks[i] == null) continue;

			if (isOverlapping(factoryX[factoryIndex] - 16, factoryY[factoryIndex] - 32, 32, 32, enemyTanks[i].x - 16, enemyTanks[i].y - 32, 32, 32)) return;
		}

		// The remaining checks run in order, and each logs its reason: destroyed, cooling down,
		// enough tanks alive, spawn limit reached, or spawn list used up.
		if (factoryDestroyed[factoryIndex]){ System.out.println("兵工厂：" + factoryIndex + " 已被摧毁，不能再刷兵！"); return; }
		if (spawnCoolingDown[factoryIndex]){ System.out.println("兵工厂：" + factoryIndex + " 在刷兵CD中！"); return; }
		if (tankCount[factoryIndex] >= tankTarget[factoryIndex]) { System.out.println("兵工厂：" + factoryIndex + " 不缺少Tank！"); return; }
		if (spawnCount[factoryIndex] >= tankLimit[factoryIndex]) { System.out.println("兵工厂：" + factoryIndex + " 已到了刷兵上限！"); return; }
		if (spawnIndex >= spawnTotal) { System.out.println("已没有等待刷新的敌人Tank！"); return; }

		// The tank is built from the next spawnData row and wired to the map, the enemy shell pool
		// and the player before it is placed.
		EnemyTank tank = EnemyTank.create((byte)spawnData[spawnIndex][0]);
		tank.setLevel((byte)spawnData[spawnIndex][1]);
		tank.setMap(tileMap);
		tank.effectType = (byte)spawnData[spawnIndex][2];
		tank.effectChance = spawnData[spawnIndex][3];
		tank.setShells(enemyShells);
		tank.setPlayer(player);

		tank.setPosition(factoryX[factoryIndex], factoryY[factoryIndex]);

		// 设置移动范围
		tank.setBounds(factoryLeft[factoryIndex], factoryTop[factoryIndex], factoryWidth[factoryIndex], factoryHeight[factoryIndex]);

		tank.factoryIndex = factoryIndex;

		// 放入空闲位置
		for (int i = 0; i < enemyTanks.length; i++)
		{
			if (enemyTanks[i] == null)
			{
				enemyTanks[i] = tank;
				enemyTanks[i].setVisible(true);
				break;
			}
		}
		// 没有空位就不刷兵，计数不变，下一帧再试
		if (!tank.active) return;

		tankCount[factoryIndex]++;
		spawnCount[factoryIndex]++;
		spawnIndex++;
		// The countdown value is reset here, but it only starts to run after a kill; see the end
		// of updateCampaign.
		spawnCooldown[factoryIndex] = spawnCooldownMax[factoryIndex];

		System.out.println("兵工厂:" + factoryIndex + " 刷出一个新Tank！");
	}

	private void destroyFactory(Building building)
	{
		for (int i = 0; i < factoryCount; i++)
		{
			System.out.println("检测建筑是否是兵工厂， 建筑坐标为：" + building.x + ", " + building.y);
			System.out.println("兵工厂 " + i + "的坐标：" + factoryTileX[i] + ", " + factoryTileY[i]);
			// Factories are found by exact position: factoryTileX and factoryTileY must equal the
			// building's x and y, and the first match is marked destroyed.
			if (factoryTileX[i] == building.x && factoryTileY[i] == building.y)
			{
				factoryDestroyed[i] = true;
				System.out.println("兵工厂：" + i + " 已被摧毁！");
				return;
			}
		}
	}

	/** 判断一个建筑是否是兵工厂或基地 */
	private static boolean isFactoryOrBase(Building building)
	{
		// Building type codes: 11 to 14 are factories, 21 to 24 bases and 31 to 34 power plants,
		// as the three helpers here test.
		switch (building.type)
		{
			case 11: // 兵工厂
			case 12:
			case 13:
			case 14:
			case 21: // 基地
			case 22:
			case 23:
			case 24:
				return true;
		}

		return false;
	}

	private static boolean isEnemyBase(Building building)
	{
		switch (building.type)
		{
			case 21:
			case 22:
			case 23:
			case 24:
				return true;
		}

		return false;
	}

	private static boolean isPowerPlant(Building building)
	{
		switch (building.type)
		{
			case 31:
			case 32:
			case 33:
			case 34:
				return true;
		}

		return false;
	}

	/** 电厂被摧毁后打开对应的电磁门 */
	private void cutPowerDoors(Building building)
	{
		for (int i = 0; i < doorCount; i++)
		{
			if (!doorOpened[i])
			{
				// The loop returns after the first closed door tied to this plant, so each plant
				// destroyed opens one door.
				if (doorPlantX[i] == building.x && doorPlantY[i] == building.y)
				{
					doorOpened[i] = true;
					doorAnims[i].setPlaying(false);
					System.out.println("消灭电厂，对应电门开启！");
					return;
				}
			}
		}
	}

	/** 读取建筑、兵工厂、电磁门和敌人基地数据 */
	private void loadBuildings(String dataFile)
	{
		long start = System.currentTimeMillis();

		// The file is a run of big-endian ints read through DataInputStream: the building count,
		// then type, x, y, drop type and drop chance per building; the factory count, then twelve
		// values per factory; the door count, then all plant positions, all door positions and all
		// directions; and last the base position. A missing resource yields a null stream and ends
		// in the caught NullPointerException.
		InputStream is = getClass().getResourceAsStream(dataFile);
		DataInputStream dis = new DataInputStream(is);
		try
		{
			// 建筑
			buildingCount = dis.readInt();
			buildings = new Building[buildingCount];
			for (int i = 0; i < buildingCount; i++)
			{
				buildings[i] = Building.create((byte)dis.readInt()); // 建筑类型

				int x = dis.readInt();
				int y = dis.readInt();
				buildings[i].init(tileMap, x, y);

				buildings[i].effectType = (byte)dis.readInt(); // 掉落道具类型
				buildings[i].effectChance = dis.readInt(); // 掉落道具的机率

				buildings[i].update();
			}

			// 兵工厂
			factoryCount = dis.readInt();
			factoryTileX = new int[factoryCount];
			factoryTileY = new int[factoryCount];
			factoryX = new int[factoryCount];
			factoryY = new int[factoryCount];

			factoryLeft = new int[factoryCount];
			factoryTop = new int[factoryCount];
			factoryWidth = new int[factoryCount];
			factoryHeight = new int[factoryCount];

			tankTarget = new int[factoryCount]; // 每个兵工厂场上应有的Tank数
			tankLimit = new int[factoryCount]; // 每个兵工厂的刷兵上限
			spawnCooldownMax = new int[factoryCount]; // 每个兵工厂的刷兵CD
			spawnCoolingDown = new boolean[factoryCount];
			factoryDestroyed = new boolean[factoryCount];

			spawnCount = new int[factoryCount]; // 每个兵工厂的刷兵总数
			tankCount = new int[factoryCount]; // 每个兵工厂场上的Tank数
			spawnCount = new int[factoryCount];
			spawnCooldown = new int[factoryCount]; // 刷兵CD

			for (int i = 0; i < factoryCount; i++)
			{
				factoryTileX[i] = dis.readInt();
				factoryTileY[i] = dis.readInt();

				// Spawn points become bottom-centre points, so a cell at (64, 128) gives (80,
				// 160).
				factoryX[i] = 32 / 2 + dis.readInt(); // 出兵点的x
				factoryY[i] = 32 + dis.readInt(); // 出兵点的y

				// 移动范围
				factoryLeft[i] = dis.readInt();
				factoryTop[i] = dis.readInt();
				factoryWidth[i] = dis.readInt();
				factoryHeight[i] = dis.readInt();

				// The file lists the spawn limit before the target count.
				tankLimit[i] = dis.readInt(); // 刷兵上限
				tankTarget[i] = dis.readInt(); // 场上应有的Tank数
				spawnCooldownMax[i] = dis.readInt(); // 刷兵CD
				// Initial alive count for the factory, read from the file.
				tankCount[i] = dis.readInt(); // 开始时的Tank数

				spawnCoolingDown[i] = false;
				factoryDestroyed[i] = false;
				spawnCount[i] = 0;
			}

			// 电磁门
			doorCount = dis.readInt();
			doorPlantX = new int[doorCount];
			doorPlantY = new int[doorCount];
			doorX = new int[doorCount];
			doorY = new int[doorCount];
			doorOpened = new boolean[doorCount];
			doorDir = new byte[doorCount];
			for (int i = 0; i < doorCount; i++)
			{
				// Doors are read in three passes, so the file stores plant pairs, door pairs and
				// directions as separate blocks.
				doorPlantX[i] = dis.readInt();
				doorPlantY[i] = dis.readInt();
				doorOpened[i] = false;
			}
			for (int i = 0; i < doorCount; i++)
			{
				doorX[i] = dis.readInt();
				doorY[i] = dis.readInt();
			}
			for (int i = 0; i < doorCount; i++)
			{
				doorDir[i] = (byte)dis.readInt();
			}

			// 敌人基地位置
			baseX = dis.readInt();
			baseY = dis.readInt();
		}
		catch (NullPointerException ex)
		{
			System.out.println("建筑文件存在空数据，加载建筑失败！");
		}
		catch (IOException ex)
		{
			System.out.println("读取数据异常，加载建筑失败！");
		}
		finally
		{
			try
			{
				dis.close();
				if (is != null) is.close();
			}
			catch (IOException ex)
			{
				System.out.println("数据输入流流异常关闭！");
			}
		}
		long end = System.currentTimeMillis();
		System.out.println("加载建筑用时：" + (end - start));
	}

	/** 读取敌人Tank数据 */
	private void loadEnemyTanks(String dataFile)
	{
		long start = System.currentTimeMillis();

		// Per tank the file holds thirteen ints: type, level, x, y, two skipped values, a movement
		// rectangle, drop type, drop chance and factory index; then come the spawn list count and
		// four ints per row. The shell pools and player must already be set, as both loaders
		// ensure by building them first.
		InputStream is = getClass().getResourceAsStream(dataFile);
		DataInputStream dis = new DataInputStream(is);
		try
		{
			enemyTankCount = dis.readInt();
			enemyTanks = new EnemyTank[enemyTankCount];
			enemyBehindBuilding = new boolean[enemyTankCount];
			for (int i = 0; i < enemyTankCount; i++)
			{
				enemyTanks[i] = EnemyTank.create((byte)dis.readInt());
				enemyTanks[i].setLevel((byte)dis.readInt());
				enemyTanks[i].setMap(tileMap);

				int x = dis.readInt();
				int y = dis.readInt();
				// File positions are the frame's top-left corner and become the bottom-centre
				// anchor, so x 64, y 96 with a 32 by 32 frame give (80, 128).
				enemyTanks[i].setPosition(x + enemyTanks[i].getFrameWidth() / 2, y + enemyTanks[i].getFrameHeight());

				// 两个未使用的值
				dis.readInt();
				dis.readInt();

				// 移动范围
				int rangeX = dis.readInt();
				int rangeY = dis.readInt();
				int rangeWidth = dis.readInt();
				int rangeHeight = dis.readInt();
				enemyTanks[i].setBounds(rangeX, rangeY, rangeWidth, rangeHeight);

				enemyTanks[i].effectType = (byte)dis.readInt(); // 掉落道具类型
				enemyTanks[i].effectChance = dis.readInt(); // 掉落道具的机率
				// The factory index is used as given; killing this tank lowers that factory's
				// tankCount.
				enemyTanks[i].factoryIndex = dis.readInt(); // 所属兵工厂

				enemyTanks[i].setShells(enemyShells);
				enemyTanks[i].setPlayer(player);
			}

			spawnTotal = dis.readInt();
			spawnData = new int[spawnTotal][4];
			for (int i = 0; i < spawnData.length; i++)
			{
				for (int j = 0; j < spawnData[i].length; j++)
				{
					spawnData[i][j] = dis.readInt();
				}
			}
			// spawnIndex restarts at 0 for each stage.
			spawnIndex = 0;
		}
		catch (NullPointerException ex)
		{
			System.out.println("敌人Tank文件不存在，加载敌人Tank失败！");
		}
		catch (IOException ex)
		{
			System.out.println("读取数据异常，加载敌人Tank失败！");
		}
		finally
		{
			try
			{
				dis.close();
				if (is != null) is.close();
			}
			catch (IOException ex)
			{
				System.out.println("数据输入流流异常关闭！");
			}
		}
		long end = System.currentTimeMillis();
		System.out.println("加载敌人用时：" + (end - start));
	}

	/**
	 * 初始化子弹池
	 */
	private static void initShellPools(ShellSource source)
	{
		// 玩家子弹
		if (playerShells == null)
		{
			// Pools are built only when null. releaseBattleData clears them before each load, so
			// every stage gets shells made from its own source, the tile map passed by both
			// loaders.
			playerShells = new Shell[15];
			for (int i = 0; i < playerShells.length; i++) playerShells[i] = Shell.create(source);
		}

		// 敌人子弹
		if (enemyShells == null)
		{
			enemyShells = new Shell[15 * 2];
			for (int i = 0; i < enemyShells.length; i++) enemyShells[i] = Shell.create(source);
		}
	}

	private void loadBattleImages()
	{
		// Each image set and animation pool is created only when null, so a call after
		// releaseBattleData rebuilds everything.
		if (fireFrames == null) fireFrames = DrawUtil.loadFrames("/cartoon/bulletEffet1.png", 32, 32);
		if (blastFrames == null) blastFrames = DrawUtil.loadFrames("/cartoon/bulletEffet2.png", 64, 65);
		if (sparkFrames == null) sparkFrames = DrawUtil.loadFrames("/cartoon/bulletEffet3.png", 32, 32);
		if (smokeFrames == null) smokeFrames = DrawUtil.loadFrames("/cartoon/bulletEffet4.png", 30, 30);
		if (impactFrames == null) impactFrames = DrawUtil.loadFrames("/cartoon/bulletEffet5.png", 32, 32);
		if (tankDeadFrames == null) tankDeadFrames = DrawUtil.loadFrames("/cartoon/tankDead.png", 64, 64);
		if (ruinFrames == null) ruinFrames = DrawUtil.loadFrames("/cartoon/constructionRuin.png", 50, 50);
		if (doorFrames1 == null) doorFrames1 = DrawUtil.loadFrames("/cartoon/elecDoor1.png", 32, 19);
		if (doorFrames2 == null) doorFrames2 = DrawUtil.loadFrames("/cartoon/elecDoor2.png", 19, 32);
		if (doorFrames3 == null) doorFrames3 = DrawUtil.loadFrames("/cartoon/elecDoor3.png", 64, 19);
		if (doorFrames4 == null) doorFrames4 = DrawUtil.loadFrames("/cartoon/elecDoor4.png", 19, 64);

		if (fireAnims == null)
		{
			// Six animations per burst kind and twenty for impacts; a burst is dropped when all
			// animations of its kind are busy. The int array is the frame order each animation
			// plays.
			fireAnims = new FrameAnim[6];

			int[] anim = {0, 1, 2};
			for (int i = 0; i < fireAnims.length; i++)
			{
				fireAnims[i] = new FrameAnim(anim, 100);
				fireAnims[i].setPlaying(false);
			}
		}
		if (blastAnims == null)
		{
			blastAnims = new FrameAnim[6];

			int[] anim = {0, 1, 2, 3};
			for (int i = 0; i < blastAnims.length; i++)
			{
				blastAnims[i] = new FrameAnim(anim, 60);
				blastAnims[i].setPlaying(false);
			}
		}
		if (sparkAnims == null)
		{
			sparkAnims = new FrameAnim[6];

			int[] anim = {0, 1, 2};
			for (int i = 0; i < sparkAnims.length; i++)
			{
				sparkAnims[i] = new FrameAnim(anim, 60);
				sparkAnims[i].setPlaying(false);
			}
		}
		if (smokeAnims == null)
		{
			smokeAnims = new FrameAnim[6];

			int[] anim = {0, 1, 2, 3};
			for (int i = 0; i < smokeAnims.length; i++)
			{
				smokeAnims[i] = new FrameAnim(anim, 60);
				smokeAnims[i].setPlaying(false);
			}
		}

		if (impactAnims == null)
		{
			impactAnims = new FrameAnim[20];

			int[] anim = {0, 1, 2};
			for (int i = 0; i < impactAnims.length; i++)
			{
				impactAnims[i] = new FrameAnim(anim, 80);
				impactAnims[i].setPlaying(false);
			}
		}
		if (tankDeathAnims == null)
		{
			tankDeathAnims = new FrameAnim[6];

			// Frame 2 is listed twice, so it is held for two steps.
			int[] anim = {0, 1, 2, 2, 3, 4};
			for (int i = 0; i < tankDeathAnims.length; i++)
			{
				tankDeathAnims[i] = new FrameAnim(anim, 80);
				tankDeathAnims[i].setPlaying(false);
			}
		}
		if (ruinAnims == null)
		{
			ruinAnims = new FrameAnim[6];

			int[] anim = {0, 1, 2, 2, 3, 4, 5};
			for (int i = 0; i < ruinAnims.length; i++)
			{
				ruinAnims[i] = new FrameAnim(anim, 80);
				ruinAnims[i].setPlaying(false);
			}
		}

		if (doorAnims == null)
		{
			// Depends on doorCount, doorDir and the door positions, so it must run after
			// loadBuildings. Each door's animation is centred on its span: a long horizontal door
			// at (320, 64) is placed at (352, 80).
			doorAnims = new FrameAnim[doorCount];

			int[] anim = {0, 1};
			for (int i = 0; i < doorCount; i++)
			{
				switch (doorDir[i])
				{
					case 0:
						doorAnims[i] = new FrameAnim(anim, 80);
						doorAnims[i].setPosition(doorX[i] + 16, doorY[i] + 16);
						break;
					case 1:
						doorAnims[i] = new FrameAnim(anim, 80);
						doorAnims[i].setPosition(doorX[i] + 16, doorY[i] + 16);
						break;
					case 2:
						doorAnims[i] = new FrameAnim(anim, 80);
						doorAnims[i].setPosition(doorX[i] + 32, doorY[i] + 16);
						break;
					case 3:
						doorAnims[i] = new FrameAnim(anim, 80);
						doorAnims[i].setPosition(doorX[i] + 16, doorY[i] + 32);
						break;
				}
				doorAnims[i].setPlaying(true);
			}
		}
	}

	/** 教学关战斗逻辑 */
	private void updateTutorial()
	{
		// 教学阶段切换
		switch (battlePhase)
		{
			case 1:
			{
				// Phase 1 ends when more than 40 frames have passed or the player has driven above
				// y 360, whichever comes first, and the phase 2 dialog then opens.
				phaseTimer++;
				if (phaseTimer <= 40 && player.y >= 360) break;

				battlePhase = 2;
				phaseTimer = 0;
				showDialog = true;
				player.setStatus((byte)-10);
			}
			break;

			case 2:
			{
				// tanksLeft drops for each enemy tank killed in phase 2, and targetsLeft for
				// each destroyed building. setState(20) starts them at 2 and 3.
				if (tanksLeft <= 0 && targetsLeft <= 0)
				{
					battlePhase = 3;
					showDialog = true;
					return;
				}
			}
			break;
		}

		// 阵亡后等待一段时间在出生点复活
		if (player.isDead())
		{
			if (!respawning)
			{
				// After a door kill respawnTimer is 20, so the player reappears about 20 frames
				// later at the loader's start point and screen anchor.
				respawnTimer--;
				if (respawnTimer <= 0)
				{
					respawnTimer = 0;
					respawning = true;
				}
			}
			if (respawning)
			{
				// player.reset comes before repositioning, and scrollTo uses the same start minus
				// anchor as the loader: (143 - 135, 429 - 230) = (8, 199).
				player.reset();
				player.setPosition(143, 429);
				player.setScreenAnchor(135, 230);
				viewport.scrollTo(player.x - player.anchorX, player.y - player.anchorY);
				player.setVisible(true);
				respawning = false;
			}
		}

		// 道具更新
		for (int i = 0; i < effects.size(); i++)
		{
			Effect effect = (Effect)effects.elementAt(i);
			if (effect != null) effect.update();
		}

		// 敌人Tank行动
		for (int i = 0; i < enemyTanks.length; i++) if (enemyTanks[i] != null) enemyTanks[i].update();
		// Only the player's shell pool is moved here; enemy shells are neither updated nor checked
		// in the tutorial.
		player.update();
		for (int i = 0; i < buildings.length; i++) buildings[i].update();

		// 子弹更新
		for (int i = 0; i < playerShells.length; i++) playerShells[i].update();

		// 视口外的对象不显示
		for (int i = 0; i < enemyTanks.length; i++)
		{
			if (enemyTanks[i] == null || enemyTanks[i].isDead()) continue;
			enemyTanks[i].setVisible(!isOffScreen(enemyTanks[i].x - viewport.viewX - enemyTanks[i].width / 2, enemyTanks[i].y - viewport.viewY - enemyTanks[i].height, enemyTanks[i].width, enemyTanks[i].height));
		}
		for (int i = 0; i < buildings.length; i++) buildings[i].setVisible(!isOffScreen(buildings[i].screenX, buildings[i].screenY, buildings[i].width, buildings[i].height));

		// 第二阶段：玩家子弹击中敌人Tank
		if (battlePhase == 2)
		{
			// Tank hits count only in phase 2. Each kill lowers tanksLeft and frees the slot but
			// touches no factory counters.
			for (int i = 0; i < playerShells.length; i++)
			{
				if (!playerShells[i].active) continue;

				for (int j = 0; j < enemyTanks.length; j++)
				{
					if (enemyTanks[j] == null || !playerShells[i].active || !enemyTanks[j].active || enemyTanks[j].isDead()) continue;
					if (!DrawUtil.intersects(playerShells[i].x, playerShells[i].y, playerShells[i].width, playerShells[i].height, enemyTanks[j].x - enemyTanks[j].width / 2, enemyTanks[j].y - enemyTanks[j].height, enemyTanks[j].width, enemyTanks[j].height)) continue;

					dispatchShellAnim(playerShells[i]);
					enemyTanks[j].damage(player.getAttack());
					if (enemyTanks[j].isDead())
					{
						player.addScore(player.doubleScore ? enemyTanks[j].score * 2 : enemyTanks[j].score);
						if (enemyTanks[j].effectChance != 0) spawnEffect(enemyTanks[j].effectType, enemyTanks[j].effectChance, enemyTanks[j].x, enemyTanks[j].y - enemyTanks[j].height / 2);
						spawnTankDeath(enemyTanks[j]);
						enemyTanks[j] = null;
						tanksLeft--;
					}
					playerShells[i].setActive(false);
				}
			}
		}

		// 第二至第四阶段：玩家子弹击中建筑
		if (battlePhase == 2 || battlePhase == 3 || battlePhase == 4)
		{
			for (int i = 0; i < buildings.length; i++)
			{
				if (!buildings[i].active || buildings[i].state == 4) continue;
				// 电厂第三阶段起可摧毁，基地第四阶段才可摧毁
				if (!(battlePhase == 3 || !isPowerPlant(buildings[i]) && !isEnemyBase(buildings[i]) || battlePhase == 4)) continue;
				// Together with the check above, this means that in phase 2 only ordinary
				// buildings react, in phase 3 power plants too, and in phase 4 bases as well;
				// shells pass through the others untouched.
				if (!(battlePhase == 4 || !isEnemyBase(buildings[i]))) continue;

				for (int j = 0; j < playerShells.length; j++)
				{
					if (!playerShells[j].active) continue;
					if (!DrawUtil.intersects(playerShells[j].x, playerShells[j].y, playerShells[j].width, playerShells[j].height, buildings[i].x, buildings[i].y, buildings[i].width, buildings[i].height)) continue;

					dispatchShellAnim(playerShells[j]);
					if (buildings[i].destructible)
					{
						buildings[i].damage(player.getAttack());
						if (buildings[i].state == 4)
						{
							spawnRuin(buildings[i]);
							if (buildings[i].effectChance != 0) spawnEffect(buildings[i].effectType, buildings[i].effectChance, buildings[i].x + buildings[i].bounds[0] + buildings[i].bounds[2] / 2, buildings[i].y + buildings[i].bounds[1] + buildings[i].bounds[3] / 2);

							// targetsLeft drops for every building destroyed in phases 2 to 4, not
							// only for the framed ones.
							targetsLeft--;
							if (isEnemyBase(buildings[i]))
							{
								// Destroying the base ends the tutorial with the final dialog, and
								// the return skips the rest of the frame.
								battlePhase = 5;
								showDialog = true;
								return;
							}
							if (isPowerPlant(buildings[i]))
							{
								cutPowerDoors(buildings[i]); // 消灭电厂
								// Destroying a plant opens its door and moves to phase 4.
								battlePhase = 4;
								showDialog = true;
							}
						}
					}
					playerShells[j].setActive(false);
				}
			}
		}

		checkEffectPickups(); // 道具拾取

		// 玩家与建筑碰撞
		if (player.active)
		{
			for (int i = 0; i < buildings.length; i++)
			{
				if (!buildings[i].active) continue;
				// Indestructible buildings always block; destructible ones block only until
				// destroyed.
				if (buildings[i].destructible)
				{
					if (buildings[i].state != 4) resolveBuildingCollision(player, buildings[i]);
				}
				else
				{
					resolveBuildingCollision(player, buildings[i]);
				}
			}
		}

		// 玩家与敌人Tank碰撞
		if (player.active)
		{
			for (int i = 0; i < enemyTanks.length; i++)
			{
				if (enemyTanks[i] != null && enemyTanks[i].active) resolveTankCollision(player, enemyTanks[i]);
			}
			for (int i = 0; i < enemyTanks.length; i++)
			{
				if (enemyTanks[i] != null && enemyTanks[i].active) resolveTankCollision(enemyTanks[i], player);
			}
		}

		// 检测玩家是否位于建筑后方
		playerBehindBuilding = false;
		for (int i = 0; i < buildings.length; i++)
		{
			if (buildings[i].active && buildings[i].state != 4 && !playerBehindBuilding && player.active)
			{
				hitFlag = isOverlapping(player.x - player.width / 2, player.y - player.height, player.width, player.height, buildings[i].x, buildings[i].y, buildings[i].width, buildings[i].height);
				if (hitFlag && player.y <= buildings[i].y + buildings[i].blockTop)
				{
					playerBehindBuilding = true;
				}
			}
		}

		updateFrameAnims();

		// 玩家碰到电磁门即死亡，稍后复活
		if (player.active)
		{
			for (int i = 0; i < doorCount; i++)
			{
				if (doorOpened[i]) continue;

				// Horizontal doors (0 and 2) shift the box 7 px in y, vertical ones (1 and 3) in x.
				hitFlag = DrawUtil.intersects(doorX[i] + (doorDir[i] % 2 == 1 ? 7 : 0), doorY[i] + (doorDir[i] % 2 == 0 ? 7 : 0), doorAnims[i].width, doorAnims[i].height, player.x - player.width / 2, player.y - player.height, player.width, player.height);
				if (hitFlag)
				{
					player.kill();
					spawnTankDeath(player);
					// The player dies but the tutorial goes on; the countdown above brings the
					// player back after 20 frames.
					respawnTimer = 20;
					respawning = false;
				}
			}
		}

		tileMap.update();
	}

	/** 教学关加载，每次调用完成一步 */
	private void initLoadStage()
	{
		// One step per call, picked by loadTarget: release old data, reset the player, build the
		// view, map and shell pools, wire the player and read tanks, buildings and images, then
		// load the HUD images and size the minimap. The order matters because each step uses what
		// the previous one built.
		switch (loadTarget)
		{
			case 0:
			{
				releaseBattleData();
				loadTarget = 20;
			}
			break;

			case 20:
			{
				player.reset();
				loadTarget = 40;
			}
			break;

			case 40:
			{
				cannonTipFrames = DrawUtil.loadFrames("/ui/cannonTip.png", 32, 32);

				frozen = false;
				endState = 0;
				viewport = GameWorld.getInstance();

				viewport.setViewArea(0, 0, 240, 281);
				tileMap = new TileMap("/stage/mp4.png", 32, 32, "/stage/mp0.mp");
				tileMap.setViewport(viewport);
				// Shell pools must exist before the player and the tanks receive them in the next
				// step.
				initShellPools(tileMap);

				loadTarget = 80;
			}
			break;

			case 80:
			{
				player.setMap(tileMap);
				player.setPosition(143, 429);
				player.setBounds(0, 0, tileMap.mapWidth, tileMap.mapHeight);
				player.setViewport(viewport);
				player.setShells(playerShells);

				player.setScreenAnchor(135, 230);

				player.setLevel((byte)10);

				viewport.setMap(tileMap);
				viewport.scrollTo(player.x - player.anchorX, player.y - player.anchorY);
				loadEnemyTanks("/stage/etk0.etk");
				loadBuildings("/stage/csn0.csn");

				player.update();

				tileMap.update();
				viewport.update();

				loadBattleImages();
				loadTarget = 120;
			}
			break;

			case 120:
			{
				effects = new Vector();
				try
				{
					if (gameUiImg == null) gameUiImg = Image.createImage("/ui/gameUI.png");
					if (bulletTipImg == null) bulletTipImg = Image.createImage("/ui/bulletNumTip.png");
					if (resetTipImg == null) resetTipImg = Image.createImage("/ui/resetBulletStateTip.png");
				}
				catch (IOException ex)
				{
					System.out.println("GameUI image load failed!");
				}
				if (hpBarFrames == null) hpBarFrames = DrawUtil.loadFrames("/ui/hpTip.png", 67, 14);
				if (numberFont == null) numberFont = DrawUtil.loadFrames("/ui/number.png", 8, 10);

				System.gc();

				// 小地图尺寸
				minimapTarget = 160;
				// The scale fits the longer side into 160 pixels. A 40 by 30 tile map that is
				// wider than tall gets 160 / 40 = 4 pixels per tile, giving a 160 by 120 box at x
				// 40 and y (320 - 120) / 2 - 20 = 80.
				minimapScale = tileMap.mapWidth >= tileMap.mapHeight ? (minimapTarget / tileMap.columns) : (minimapTarget / tileMap.rows);
				minimapW = minimapScale * tileMap.columns;
				minimapH = minimapScale * tileMap.rows;
				minimapX = (240 - minimapW) / 2;
				minimapY = (320 - minimapH) / 2 - 20;

				loadTarget = 160;
			}
			break;
		}
	}

	/** 闯关模式加载，每次调用完成一步 */
	private void loadLevelMap()
	{
		// Ranges rather than exact values pick the step, but each step sets loadTarget to the next
		// bound, so the steps run in a fixed order.
		if (loadTarget < 20)
		{
			totalMemory = Runtime.getRuntime().totalMemory();
			System.out.println("总内存：" + totalMemory);
			freeMemoryBefore = Runtime.getRuntime().freeMemory();
			System.out.println("开始加载前可用内存：" + freeMemoryBefore);
			System.out.println("开始加载前以耗费内存：" + ((totalMemory - freeMemoryBefore) / 1024L) + " K");
			releaseBattleData();
			player.reset();
			loadTarget = 20;
			return;
		}
		if (loadTarget < 40)
		{
			// Banner frames and their five-frame animations, idle until showGameOver or
			// showWinScreen starts one of them.
			gameOverImg = DrawUtil.loadFrames("/ui/gameOver.png", 148, 32);
			winImg = DrawUtil.loadFrames("/ui/playerWin.png", 152, 32);
			int[] anim = {0, 1, 2, 3, 4};
			gameOverAnim = new FrameAnim(anim, 100);
			gameOverAnim.setPlaying(false);
			winAnim = new FrameAnim(anim, 100);
			winAnim.setPlaying(false);
			cannonTipFrames = DrawUtil.loadFrames("/ui/cannonTip.png", 32, 32);
			frozen = false;
			endState = 0;
			viewport = GameWorld.getInstance();
			viewport.setViewArea(0, 0, 240, 281);
			loadTarget = 40;
			return;
		}
		if (loadTarget < 120)
		{
			// 各关的出生点和屏幕锚点
			int startX = 0, startY = 0, anchorX = 0, anchorY = 0;
			boolean knownStage = true;
			// Start position and screen anchor for each stage; stage numbers outside 1 to 9 build
			// nothing in this step.
			switch (stageIndex)
			{
				case 1: startX = 148; startY = 381; anchorX = 108; anchorY = 217; break;
				case 2: startX = 256; startY = 448; anchorX = 96; anchorY = 224; break;
				case 3: startX = 308; startY = 506; anchorX = 123; anchorY = 194; break;
				case 4: startX = 148; startY = 576; anchorX = 124; anchorY = 224; break;
				case 5: startX = 396; startY = 758; anchorX = 113; anchorY = 242; break;
				case 6: startX = 560; startY = 748; anchorX = 120; anchorY = 262; break;
				case 7: startX = 96; startY = 96; anchorX = 96; anchorY = 96; break;
				case 8: startX = 800; startY = 800; anchorX = 96; anchorY = 160; break;
				case 9: startX = 480; startY = 784; anchorX = 96; anchorY = 162; break;
				default: knownStage = false; break;
			}
			if (knownStage)
			{
				tileMap = new TileMap("/stage/mp" + stageIndex + ".png", 32, 32, "/stage/mp" + stageIndex + ".mp");
				tileMap.setViewport(viewport);
				initShellPools(tileMap);
				player.setMap(tileMap);
				player.setPosition(startX, startY);
				player.setBounds(0, 0, tileMap.mapWidth, tileMap.mapHeight);
				player.setViewport(viewport);
				player.setShells(playerShells);
				player.setScreenAnchor(anchorX, anchorY);
				viewport.setMap(tileMap);
				// The view starts at the start point minus the anchor, so the player appears at
				// the anchor: stage 1 gives (148 - 108, 381 - 217) = (40, 164).
				viewport.scrollTo(player.x - player.anchorX, player.y - player.anchorY);
				loadEnemyTanks("/stage/etk" + stageIndex + ".etk");
				loadBuildings("/stage/csn" + stageIndex + ".csn");
			}
			loadTarget = 120;
			return;
		}
		if (loadTarget < 140)
		{
			player.update();
			tileMap.update();
			viewport.update();
			loadBattleImages();
			effects = new Vector();
			try
			{
				if (gameUiImg == null) gameUiImg = Image.createImage("/ui/gameUI.png");
				if (bulletTipImg == null) bulletTipImg = Image.createImage("/ui/bulletNumTip.png");
				if (resetTipImg == null) resetTipImg = Image.createImage("/ui/resetBulletStateTip.png");
			}
			catch (IOException ex)
			{
				System.out.println("GameUI image load failed!");
			}
			if (hpBarFrames == null) hpBarFrames = DrawUtil.loadFrames("/ui/hpTip.png", 67, 14);
			if (numberFont == null) numberFont = DrawUtil.loadFrames("/ui/number.png", 8, 10);
			loadTarget = 140;
		}
		else
		{
			if (loadTarget >= 160) return;

			// 小地图尺寸
			minimapTarget = 160;
			minimapScale = tileMap.mapWidth >= tileMap.mapHeight ? (minimapTarget / tileMap.columns) : (minimapTarget / tileMap.rows);
			minimapW = minimapScale * tileMap.columns;
			minimapH = minimapScale * tileMap.rows;
			minimapX = (240 - minimapW) / 2;
			minimapY = (320 - minimapH) / 2 - 20;

			freeMemoryAfter = Runtime.getRuntime().freeMemory();
			System.out.println("加载完成时可用内存：" + freeMemoryAfter);
			System.gc();
			long freeMemoryAfterGC = Runtime.getRuntime().freeMemory();
			System.out.println("加载完成后，清理垃圾后可用内存：" + freeMemoryAfterGC);
			// Memory used by the stage is the free memory before loading minus the free memory
			// after a collection, in kilobytes.
			System.out.println("本关卡资源耗费内存：" + ((freeMemoryBefore - freeMemoryAfterGC) / 1024L) + " K");

			loadTarget = 160;
		}
	}

	/**
	 * 切换界面状态
	 * @param s 状态变量值
	 */
	private void setState(byte s)
	{
		// Re-entering the current state does nothing, so entry code never runs twice in a row.
		if (this.state == s) return;

		// prevState keeps the state being left; releaseStateImages, called at the end, frees its
		// images after the new state's images are loaded.
		prevState = state;
		state = s;
		switch (state)
		{
			case 20: // 教学关战斗
			{
				respawnTimer = 0;
				respawning = false;
				showDialog = true;

				screenDrawn = false;

				battlePhase = 0;
				phaseTimer = 0;

				// Phase 2's goal in the tutorial: 2 tanks and 3 destroyed buildings.
				tanksLeft = 2;
				targetsLeft = 3;
			}
			break;

			case 21: // 闯关模式读取数据界面
			{
				// The counters restart so the loader begins from its first step.
				loadTarget = 0;
				loadProgress = 0;
				try
				{
					if (loadingBg == null) loadingBg = Image.createImage("/ui/loadingBg.png");
					if (loadingBar == null) loadingBar = Image.createImage("/ui/loadingBar.png");
				}
				catch (IOException ex)
				{
					System.out.println("LOADIN Image load failed!");
				}
				screenDrawn = false;
			}
			break;

			case 22: // 闯关模式战斗
			{
				frozen = false;
				viewport.reset();
			}
			break;

			case 23: // 小菜单
			{
				try
				{
					if (miniMenuBar == null) miniMenuBar = Image.createImage("/ui/miniMenuChooseBar.png");
					if (translucentImg == null) translucentImg = Image.createImage("/ui/translucentBg.png");
				}
				catch (Exception e)
				{
					System.out.println("MiniMenu image load failed!");
				}

				if (miniMenuFrames == null) miniMenuFrames = DrawUtil.loadFrames("/ui/miniMenuContent.png", 61, 13);

				// Freezing stops updateCampaign and campaign input while the menu is open.
				frozen = true;
				screenDrawn = false;
				miniMenuCursor = 0;
				confirmExit = false;
			}
			break;

			case 24: // 研究技能
			{
				skillCursor = 0;
				upgradeAllowed = true;

				screenDrawn = false;
				savePromptOpen = false;
				// Defaults are continue, nothing saved yet and no prompt shown, until the soft
				// keys decide.
				canContinue = true;
				saveStatus = 0;

				try
				{
					if (skillBgImg == null) skillBgImg = Image.createImage("/ui/skillStudyBg.png");
					if (skillBarImg == null) skillBarImg = Image.createImage("/ui/skillStudyBar.png");
				}
				catch (IOException ex)
				{
					System.out.println("Study Skill images load failed!");
				}
				if (skillFrames == null) skillFrames = DrawUtil.loadFrames("/ui/skillContent.png", 49, 13);
			}
			break;

			case 26: // 胜利或失败画面
			{
				animTick = 0;
			}
			break;

			case 27: // 小地图
			{
				try
				{
					if (enemyBaseTipImg == null) enemyBaseTipImg = Image.createImage("/ui/enemyBaseTip.png");
					if (elecPowerTipImg == null) elecPowerTipImg = Image.createImage("/ui/elecPowerTip.png");

					if (minimapFrames == null) minimapFrames = DrawUtil.loadFrames("/ui/sureback.png", 25, 13);
					if (translucentImg == null) translucentImg = Image.createImage("/ui/translucentBg.png");
				}
				catch (Exception ex)
				{
					System.out.println("MiniMap image load failed!");
				}
				if (playerTipFrames == null) playerTipFrames = DrawUtil.loadFrames("/ui/playerTankTip.png", 9, 8);

				frozen = true;
				screenDrawn = false;
			}
			break;

			case 28: // 教学关初始化界面
			{
				loadTarget = 0;
				loadProgress = 0;
				try
				{
					if (loadingBg == null) loadingBg = Image.createImage("/ui/loadingBg.png");
					if (loadingBar == null) loadingBar = Image.createImage("/ui/loadingBar.png");
					if (dialogImg == null) dialogImg = Image.createImage("/ui/dialog.png");
				}
				catch (IOException ex)
				{
					System.out.println("LOADIN Image load failed!");
				}
				screenDrawn = false;
			}
			break;

			case 29: // 选择覆盖存档界面
			{
				if (menuTipFrames == null) menuTipFrames = DrawUtil.loadFrames("/ui/menuTips.png", 75, 13);
				if (saveBarFrames == null) saveBarFrames = DrawUtil.loadFrames("/ui/showSaveBar.png", 136, 30);

				saveCursor = 0;
			}
			break;

			case 30: // 通关提示
			{
				clearedTimer = 0;
			}
			break;
		}
		releaseStateImages(); // 释放上一界面的资源
	}

	/** 释放战斗所需数据 */
	private void releaseBattleData()
	{
		// Drops every battle resource so the collector can reclaim it, the static shell pools
		// included. The loaders take the viewport again from GameWorld.getInstance, and the null
		// checks in loadBattleImages and the HUD loading rebuild the images.
		viewport = null;
		if (tileMap != null)
		{
			tileMap.release();
			tileMap = null;
		}

		// 帧图
		fireFrames = null;
		blastFrames = null;
		sparkFrames = null;
		smokeFrames = null;
		impactFrames = null;
		tankDeadFrames = null;
		ruinFrames = null;
		doorFrames1 = null;
		doorFrames2 = null;
		doorFrames3 = null;
		doorFrames4 = null;
		gameOverImg = null;
		winImg = null;
		Building.releaseImages();

		playerShells = null;
		enemyShells = null;
		buildings = null;
		effects = null;

		// 帧动画
		fireAnims = null;
		blastAnims = null;
		sparkAnims = null;
		smokeAnims = null;
		impactAnims = null;
		tankDeathAnims = null;
		ruinAnims = null;

		// UI组件
		gameUiImg = null;
		bulletTipImg = null;
		hpBarFrames = null;

		gameOverAnim = null;
		winAnim = null;

		cannonTipFrames = null;
		playerTipFrames = null;
		enemyBaseTipImg = null;
		elecPowerTipImg = null;

		// 兵工厂数据
		factoryTileX = null;
		factoryTileY = null;
		factoryX = null;
		factoryY = null;
		factoryLeft = null;
		factoryTop = null;
		factoryWidth = null;
		factoryHeight = null;

		tankTarget = null;
		tankLimit = null;
		tankCount = null;
		spawnCount = null;
		spawnCooldownMax = null;
		spawnCooldown = null;
		spawnCoolingDown = null;
		factoryDestroyed = null;

		enemyTanks = null;

		doorPlantX = null;
		doorPlantY = null;
		doorX = null;
		doorY = null;
		doorOpened = null;
		doorDir = null;
		doorAnims = null;

		playerTipFrames = null;
		enemyBaseTipImg = null;
		elecPowerTipImg = null;

		// 研究技能和小菜单
		skillBgImg = null;
		skillFrames = null;
		skillBarImg = null;
		miniMenuBar = null;
		miniMenuFrames = null;

		resetTipImg = null;
		numberFont = null;
		menuTipFrames = null;
		saveBarFrames = null;

		System.gc();
	}

	/** 释放上一界面所用的资源 */
	private void releaseStateImages()
	{
		// Frees what the screen just left had used, judged by prevState. Leaving the end banner
		// (26) frees nearly all battle data, since the battle is over by then and the next load
		// rebuilds it.
		switch (prevState)
		{
			case 21: // 闯关模式读取数据界面
			{
				// Leaving the campaign loader also drops the tutorial dialog image.
				dialogImg = null;
			}
			// 继续释放加载界面图片
			case 28: // 教学关初始化界面
			{
				loadingBg = null;
				loadingBar = null;
			}
			break;

			case 23: // 小菜单
			{
				miniMenuBar = null;
				miniMenuFrames = null;
				translucentImg = null;

				System.gc();
				System.out.println("小菜单资源释放完成！");
			}
			break;

			case 24: // 研究技能
			{
				skillBgImg = null;
				skillBarImg = null;
				skillFrames = null;

				System.gc();
			}
			break;

			case 26: // 胜利或失败画面之后释放战斗数据
			{
				viewport = null;
				if (tileMap != null)
				{
					tileMap.release();
					tileMap = null;
				}

				fireFrames = null;
				blastFrames = null;
				sparkFrames = null;
				smokeFrames = null;
				impactFrames = null;
				tankDeadFrames = null;
				ruinFrames = null;
				doorFrames1 = null;
				doorFrames2 = null;
				doorFrames3 = null;
				doorFrames4 = null;
				gameOverImg = null;
				winImg = null;

				playerShells = null;
				enemyShells = null;
				buildings = null;
				effects = null;

				fireAnims = null;
				blastAnims = null;
				sparkAnims = null;
				smokeAnims = null;
				impactAnims = null;
				tankDeathAnims = null;
				ruinAnims = null;

				gameUiImg = null;
				bulletTipImg = null;
				hpBarFrames = null;

				gameOverAnim = null;
				winAnim = null;

				cannonTipFrames = null;
				playerTipFrames = null;
				enemyBaseTipImg = null;
				elecPowerTipImg = null;

				factoryTileX = null;
				factoryTileY = null;
				factoryX = null;
				factoryY = null;
				factoryLeft = null;
				factoryTop = null;
				factoryWidth = null;
				factoryHeight = null;

				tankTarget = null;
				tankLimit = null;
				tankCount = null;
				spawnCount = null;
				spawnCooldownMax = null;
				spawnCooldown = null;
				spawnCoolingDown = null;
				factoryDestroyed = null;

				enemyTanks = null;

				doorPlantX = null;
				doorPlantY = null;
				doorX = null;
				doorY = null;
				doorOpened = null;
				doorDir = null;
				doorAnims = null;

				playerTipFrames = null;
				enemyBaseTipImg = null;
				elecPowerTipImg = null;

				miniMenuBar = null;
				miniMenuFrames = null;

				resetTipImg = null;
				menuTipFrames = null;

				Building.releaseImages();

				System.gc();
			}
			break;

			case 27: // 小地图
			{
				playerTipFrames = null;
				enemyBaseTipImg = null;
				elecPowerTipImg = null;

				translucentImg = null;
				minimapFrames = null;

				System.gc();
				System.out.println("小地图资源释放完成！");
			}
			break;
		}
		System.gc();
	}

	/** 返回主菜单 */
	private void returnToMenu()
	{
		// Hands control back to the main view first, then drops the player reference and frees all
		// battle data; the start methods fetch the player again.
		GameMIDlet.mainView.setState((byte)-12); // 转入主菜单

		player = null;

		releaseBattleData();
	}
}
