package calriro;

/**
 * 玩家的弹药
 */
public final class Ammo
{

	/** 剩余和满载弹药数 */
	public int count, max;

	/** 弹药打光后正在装填 */
	public boolean resetting;

	/** 弹药不足四分之一时炮弹提示闪烁 */
	public boolean flashing;
}
