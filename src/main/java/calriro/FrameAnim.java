/*
 * Plays a sequence of frame indexes into an image array that the caller supplies. Each update
 * counts 80 ms of time and moves the step forward once per stepMs; when the sequence ends,
 * playback stops on its last frame. paint places the current frame centred on a map position
 * shifted by the viewport, while paintAt takes a screen position directly.
 */
package calriro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 帧动画，按帧序列播放，播完后停在最后一帧
 */
public final class FrameAnim
{

	/** 每次update经过的时间，即MainView的最短帧长 */
	private static final int FRAME_MS = 80;

	private int[] sequence;
	private int stepMs;
	private int step;
	private int elapsed;

	public boolean playing;

	/** 动画中心在地图中的位置 */
	private int x, y;

	/** 当前帧的尺寸 */
	public int width, height;

	public FrameAnim(int[] sequence, int stepMs)
	{
		this.sequence = sequence;
		this.stepMs = stepMs;
	}

	public void setPlaying(boolean playing)
	{
		this.playing = playing;
		elapsed = 0;
	}

	/** 跳到序列中的第index步 */
	public void setFrame(int index)
	{
		step = index;
		elapsed = 0;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void update(Image[] frames)
	{
		if (playing)
		{
			elapsed += FRAME_MS;
			// Can move several steps in one update: with stepMs 40 each update moves 2 steps, and
			// with stepMs 160 it moves one step every second update.
			while (playing && elapsed >= stepMs)
			{
				elapsed -= stepMs;
				if (step < sequence.length - 1) step++;
				else playing = false;
			}
		}
		// The size is updated even when paused, so width and height always match the frame that
		// will be drawn.
		setSize(frames[sequence[step]]);
	}

	private void setSize(Image frame)
	{
		width = frame.getWidth();
		height = frame.getHeight();
	}

	/** 在地图位置绘制，减去地图视口的位置 */
	public void paint(Graphics g, Image[] frames, boolean mirror, TileMap map)
	{
		paintAt(g, frames, x - map.viewport.viewX, y - map.viewport.viewY, mirror);
	}

	/** 以屏幕上的(x, y)为中心绘制当前帧 */
	public void paintAt(Graphics g, Image[] frames, int x, int y, boolean mirror)
	{
		Image frame = frames[sequence[step]];
		setSize(frame);
		g.drawRegion(frame, 0, 0, width, height, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
}
