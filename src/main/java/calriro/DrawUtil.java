/*
 * Static drawing helpers for a fixed 240 by 320 screen, plus small tools: drawing numbers from
 * digit images, slicing an image into frames, a non-negative random number, a rectangle overlap
 * test and a sleep that ignores interrupts. Every random value comes from one shared Random.
 */
package calriro;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 绘图和常用工具，屏幕尺寸为240x320
 */
public final class DrawUtil
{

	private static final Random random = new Random();

	/** 填充整个屏幕，同时恢复全屏裁剪区 */
	public static void fillScreen(Graphics g, int color)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	public static void drawCenteredString(Graphics g, String s, int y, int color)
	{
		g.setColor(color);
		g.drawString(s, 120, y, Graphics.HCENTER | Graphics.TOP);
	}

	/** 左下角软键文字 */
	public static void drawLeftSoftKey(Graphics g, String s, int color)
	{
		g.setColor(color);
		g.drawString(s, 2, 318, Graphics.LEFT | Graphics.BOTTOM);
	}

	/** 右下角软键文字 */
	public static void drawRightSoftKey(Graphics g, String s, int color)
	{
		g.setColor(color);
		g.drawString(s, 238, 318, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/** 用数字帧图(0到9)从左到右绘制数值 */
	public static void drawNumber(Graphics g, Image[] digits, int value, int x, int y)
	{
		String s = String.valueOf(value);
		for (int i = 0; i < s.length(); i++)
		{
			// Each character indexes the digit images directly, so digits must hold the images for
			// 0 to 9 at indexes 0 to 9.
			Image digit = digits[s.charAt(i) - '0'];
			g.drawImage(digit, x, y, 0);
			x += digit.getWidth();
		}
	}

	/** 将图片按行切成w x h的帧，加载失败返回null */
	public static Image[] loadFrames(String path, int w, int h)
	{
		try
		{
			Image image = Image.createImage(path);
			// Frames are cut row by row. A 64×32 image cut into 16×16 frames gives 4 columns and 8
			// frames, and frame 5 lies at (16, 16). Leftover pixels at the right or bottom edge
			// are dropped.
			int columns = image.getWidth() / w;
			Image[] frames = new Image[columns * (image.getHeight() / h)];
			for (int i = 0; i < frames.length; i++)
			{
				frames[i] = Image.createImage(image, i % columns * w, i / columns * h, w, h, 0);
			}
			return frames;
		}
		catch (IOException ex)
		{
			System.out.println("帧图片加载失败：" + path);
			return null;
		}
	}

	/** 非负随机数 */
	public static int random()
	{
		// The unsigned shift clears the sign bit, so the result is always between 0 and
		// Integer.MAX_VALUE.
		return random.nextInt() >>> 1;
	}

	/** 两个矩形是否相交，只接触不算 */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Strict comparisons: rectangles where x1 + w1 == x2 only touch and do not count as
		// overlapping.
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	public static void sleep(long ms)
	{
		try
		{
			// An interrupt only ends the sleep early; the exception is swallowed.
			Thread.sleep(ms);
		}
		catch (InterruptedException ex)
		{
		}
	}
}
