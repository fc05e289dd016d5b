/*
 * Map queries about blocking, used for shells and tanks.
 */
package calriro;

/**
 * 子弹和坦克向地图询问的阻挡信息，坐标为地图像素，地图之外都算阻挡
 */
public interface ShellSource
{

	boolean blocksTank(int x, int y);

	boolean blocksShell(int x, int y);
}
