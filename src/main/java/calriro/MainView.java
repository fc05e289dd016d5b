/*
 * Drives a 240×320 MIDP game screen. A thread started by start() runs the frame loop: each frame
 * paints the current state into an off-screen buffer, then advances that state. The byte state
 * decides which code paints, updates and receives keys, and setState loads or releases that
 * state's images on entry. In the menu state, screenState picks the loading bar, main menu,
 * controls page, contact page, centre-key page, tutorial prompt, load screen or delete prompt, and
 * changeState does the setup for each screen. GameWorld's paint and update run every frame after
 * the state's own, and pause and save flags are read from static fields of GameMIDlet and
 * BattleScreen.
 */
package calriro;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This canvas runs the frame loop on its own thread. State -10 is the logo, -12 runs the menu
 * screens 22..29 through screenState, and -13 hands control to battleScreen.
 */
public final class MainView extends Canvas implements Runnable {
   /**
    * Shared instance from GameWorld.getInstance(); its paint and update run every frame after the
    * current state's own.
    */
   private GameWorld world;
   /**
    * Off-screen 240×320 image: paint draws everything into it through bufferGraphics, then copies
    * it to the screen in one drawImage call.
    */
   private Image buffer;
   private Graphics bufferGraphics;
   private Thread thread;
   private boolean running;
   public Runtime runtime;
   /**
    * Counts unpaused frames across all instances and wraps to 0 once it passes 10000.
    */
   public static int tickCounter;
   /**
    * Created by the first constructor only and shared by every instance. fontWidth is the width of
    * one wide CJK glyph.
    */
   public static Font font;
   public static int fontWidth;
   public static int fontHeight;
   /**
    * Starts at the byte default 0 and takes -10, -12 or -13 through setState.
    */
   public byte state;
   BattleScreen battleScreen;
   private Image loadingBg;
   private Image loadingBar;
   /**
    * Menu loading stage, moved in steps of 40 up to 160. 160 is also the loading bar's full width
    * in pixels.
    */
   private int loadProgress;
   /**
    * Width in pixels of the bar actually shown. It trails loadProgress and is clamped to it.
    */
   private int displayProgress;
   /**
    * While false, drawLoading paints the whole loading background; while true, it repaints only
    * the bar strip.
    */
   boolean bgDrawn;
   private Image[] logoImages;
   private int logoTimer;
   private boolean logoActive;
   /**
    * One frame counter per logo letter, cycling 0..2.
    */
   private int[] logoFrames;
   private Image yesTipImage;
   private Image noTipImage;
   /**
    * Menu sub-screen, 22..29, set only through changeState.
    */
   private byte screenState;
   /**
    * Highlighted main menu entry, 0..6. It also indexes menuContent for the page titles.
    */
   byte menuIndex;
   private Image titleImage;
   private Image[] menuContent;
   private Image menuBar;
   private Image[] sureBackImages;
   private Image[] menuTips;
   private Image[] saveBars;
   private Image scrollBg;
   /**
    * Selected save row on the load screen, kept within 0..2.
    */
   private byte saveSlot;
   /**
    * Scroll offsets of the tiled background. Each decreases by 4 per frame and wraps back to 0.
    */
   private int scrollX;
   private int scrollY;
   /**
    * exitPrompt shows an exit page, exitConfirmed switches it to the second page, and exitWithLink
    * picks the layout that opens a link.
    */
   private boolean exitPrompt;
   private boolean exitConfirmed;
   private boolean exitWithLink;

   public MainView() {
      // Logs total and free heap before and after setup; the difference, divided by 1024, is
      // reported in kilobytes.
      long totalMemory = Runtime.getRuntime().totalMemory();
      System.out.println("总内存：" + totalMemory);
      long freeMemory = Runtime.getRuntime().freeMemory();
      System.out.println("游戏最开始时可用内存：" + freeMemory);
      System.out.println("游戏最开始前以耗费内存：" + (totalMemory - freeMemory) / 1024L + " K");
      this.setFullScreenMode(true);
      this.buffer = Image.createImage(240, 320);
      this.bufferGraphics = this.buffer.getGraphics();
      // The font is static, so later instances reuse the font and measurements from the first one.
      if(font == null) {
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
         fontWidth = font.charWidth('好');
         fontHeight = font.getHeight();
      }

      this.bufferGraphics.setFont(font);
      this.world = GameWorld.getInstance();
      this.runtime = Runtime.getRuntime();
      this.battleScreen = new BattleScreen(this.world);
      long freeMemoryAfterInit = Runtime.getRuntime().freeMemory();
      System.out.println("游戏开始时可用内存：" + freeMemoryAfterInit);
      System.out.println("游戏开始前以耗费内存：" + (totalMemory - freeMemoryAfterInit) / 1024L + " K");
      // state still holds its default 0 here, so this call differs from it and loads the logo
      // images.
      this.setState((byte)-10);
   }

   public final void run() {
      long elapsed = 0L;
      long endTime = 0L;
      long startTime = 0L;

      // Checking the thread identity lets stop() end this loop by clearing thread, even if start()
      // has since begun a new thread.
      while(this.running && this.thread == Thread.currentThread()) {
         startTime = System.currentTimeMillis();
         this.repaint();
         // serviceRepaints blocks until paint has run, so each frame is drawn from the state as it
         // was before update changes it.
         this.serviceRepaints();
         this.update();
         endTime = System.currentTimeMillis();
         // keep each frame at least 80 ms long
         if((elapsed = endTime - startTime) < 80L) {
            try {
               // For example, a frame that took 30 ms sleeps 50 ms, so frames come at most about
               // 12 per second.
               Thread.sleep(80L - elapsed);
            } catch (InterruptedException e) {
            }
         }

         long freeMemory = this.runtime.freeMemory();
         // Requests garbage collection whenever free heap drops under 1,600,000 bytes, which is
         // checked once per frame.
         if(freeMemory < 1600000L) {
            System.gc();
         }
      }

   }

   /**
    * Clears the buffer to black, draws the active state, lays the world on top, then copies the
    * result to the screen.
    */
   protected final void paint(Graphics graphics) {
      DrawUtil.fillScreen(this.bufferGraphics, 0);
      switch(this.state) {
      case -13:
         this.battleScreen.paint(this.bufferGraphics);
         break;
      case -12:
         this.drawState(this.bufferGraphics);
         break;
      case -10:
         this.drawLogo(this.bufferGraphics);
      }

      this.world.paint(this.bufferGraphics);
      graphics.drawImage(this.buffer, 0, 0, 0);
      // The pause banner is drawn straight onto the screen after the copy. Its black strip covers
      // rows 160..189 over the buffer contents.
      if(GameMIDlet.paused) {
         graphics.setColor(0);
         graphics.fillRect(0, 160, 240, 30);
         DrawUtil.drawCenteredString(graphics, "按任意键继续！", 165, 0xFF9900);
      }

   }

   /**
    * While paused nothing advances, including tickCounter and the world.
    */
   private void update() {
      if(GameMIDlet.paused) {
         return;
      }

      ++tickCounter;
      if(tickCounter > 10000) {
         tickCounter = 0;
      }

      switch(this.state) {
      case -13:
         this.battleScreen.update();
         break;
      case -12:
         this.updateAnimation();
         break;
      case -10:
         this.updateLogo();
      }

      this.world.update();
   }

   /**
    * Re-entering the current state does nothing. Only -10, -12 and -13 reach world.reset(); any
    * other value is stored but returns first. Entering -12 also runs changeState(22), which resets
    * the world once more.
    */
   public final void setState(byte newState) {
      if(this.state == newState) {
         return;
      }

      this.state = newState;
      switch(this.state) {
      case -13:
         break;
      case -12:
         this.releaseLogo();
         this.changeState((byte)22);
         break;
      case -10:
         this.loadLogo();
         break;
      default:
         return;
      }

      this.world.reset();
   }

   /**
    * While paused, a key only clears the pause and is not passed on. The logo state ignores keys.
    */
   public final void keyPressed(int keyCode) {
      if(GameMIDlet.paused) {
         GameMIDlet.paused = false;
      } else {
         switch(this.state) {
         case -13:
            this.battleScreen.onKeyPressed(keyCode);
            break;
         case -12:
            this.handleKey(keyCode);
         case -11:
         default:
            break;
         case -10:
            return;
         }

      }
   }

   /**
    * Only the battle state receives key releases.
    */
   public final void keyReleased(int keyCode) {
      switch(this.state) {
      case -13:
         this.battleScreen.onKeyReleased(keyCode);
         break;
      default:
         return;
      }

   }

   /**
    * If the stored thread is still alive, only running is set again. After stop() has cleared
    * thread, a fresh Thread is created and started.
    */
   public final void start() {
      this.running = true;
      if(this.thread == null) {
         this.thread = new Thread(this);
      }

      if(!this.thread.isAlive()) {
         this.thread.start();
      }

   }

   /**
    * The loop ends the next time it checks running, or once thread no longer refers to it.
    * Clearing the reference makes the next start() create a new thread.
    */
   public final void stop() {
      this.running = false;
      this.thread = null;
      System.gc();
   }

   public final void showNotify() {
   }

   /**
    * showNotify leaves the pause flag alone, so after the canvas is shown again it stays paused
    * with the banner until a key is pressed.
    */
   public final void hideNotify() {
      GameMIDlet.paused = true;
      SoundPlayer.stop();
   }

   /**
    * drawLogo reads slots 0 and 2 through 10. On IOException, loading stops at the failing image
    * and the later slots stay null, but the timer still starts.
    */
   private void loadLogo() {
      try {
         if(this.logoImages == null) {
            this.logoImages = new Image[13];
            this.logoImages[0] = Image.createImage("/logo01.png");
            this.logoImages[2] = Image.createImage("/logo03.png");
            this.logoImages[3] = Image.createImage("/logo04.png");
            this.logoImages[4] = Image.createImage("/logo05.png");
            this.logoImages[5] = Image.createImage("/logo06.png");
            this.logoImages[6] = Image.createImage("/logo07.png");
            this.logoImages[7] = Image.createImage("/logo08.png");
            this.logoImages[8] = Image.createImage("/logo09.png");
            this.logoImages[9] = Image.createImage("/logo10.png");
            this.logoImages[10] = Image.createImage("/logo11.png");
            this.logoImages[11] = Image.createImage("/yesTip.png");
            this.logoImages[12] = Image.createImage("/noTip.png");
         }
      } catch (IOException e) {
         System.out.println("Logo image is loading failed!");
      }

      if(this.logoFrames == null) {
         this.logoFrames = new int[3];
         // The counters start in step at 0, 1 and 2. drawLogo adds 6 to each to pick one of images
         // 6..8.
         this.logoFrames[0] = 0;
         this.logoFrames[1] = 1;
         this.logoFrames[2] = 2;
      }

      this.logoTimer = 0;
      this.logoActive = true;
   }

   /**
    * After 61 unpaused frames (at least about 4.9 s at 80 ms each) the timer passes 60 and the
    * view moves to the menu state.
    */
   private void updateLogo() {
      if(this.logoActive) {
         ++this.logoTimer;

         for(int index = 0; index < this.logoFrames.length; ++index) {
            ++this.logoFrames[index];
            // Each counter wraps from 2 back to 0, for example 2 → 3 → 0.
            if(this.logoFrames[index] > 2) {
               this.logoFrames[index] = 0;
            }
         }
      }

      if(this.logoTimer > 60) {
         this.setState((byte)-12);
      }

   }

   /**
    * By logoTimer: 0..9 shows image 0 near the top; 10..19 shows the bottom banner and three
    * letters; 20..49 animates the letters until they settle; from 50 on, all three are settled.
    */
   private void drawLogo(Graphics graphics) {
      DrawUtil.fillScreen(graphics, 0);
      if(this.logoTimer < 10) {
         graphics.drawImage(this.logoImages[0], (240 - this.logoImages[0].getWidth()) / 2, 20, 0);
      } else if(this.logoTimer < 20) {
         graphics.drawImage(this.logoImages[2], (240 - this.logoImages[2].getWidth()) / 2, 320 - this.logoImages[2].getHeight(), 0);
         graphics.drawImage(this.logoImages[3], 44, 124, 0);
         graphics.drawImage(this.logoImages[4], 96, 124, 0);
         graphics.drawImage(this.logoImages[5], 148, 124, 0);
      } else if(this.logoTimer < 50) {
         graphics.drawImage(this.logoImages[2], (240 - this.logoImages[2].getWidth()) / 2, 320 - this.logoImages[2].getHeight(), 0);
         Image image;
         int x;
         int y;
         // each letter cycles through the animated frames until it settles
         if(this.logoTimer < 36) {
            // Animated frames sit 2 px left of and 4 px above the settled letter, for example at
            // 42,120 against 44,124.
            image = this.logoImages[this.logoFrames[0] + 6];
            x = 42;
            y = 120;
         } else {
            image = this.logoImages[9];
            x = 44;
            y = 124;
         }

         graphics.drawImage(image, x, y, 0);
         // The second letter settles at tick 43 and the third at tick 49, after the first at 36,
         // so they land one after another.
         if(this.logoTimer < 43) {
            image = this.logoImages[this.logoFrames[1] + 6];
            x = 94;
            y = 120;
         } else {
            image = this.logoImages[3];
            x = 96;
            y = 124;
         }

         graphics.drawImage(image, x, y, 0);
         if(this.logoTimer < 49) {
            image = this.logoImages[this.logoFrames[2] + 6];
            x = 146;
            y = 120;
         } else {
            image = this.logoImages[10];
            x = 148;
            y = 124;
         }

         graphics.drawImage(image, x, y, 0);
      } else if(this.logoTimer < 100) {
         graphics.drawImage(this.logoImages[2], (240 - this.logoImages[2].getWidth()) / 2, 320 - this.logoImages[2].getHeight(), 0);
         graphics.drawImage(this.logoImages[9], 44, 124, 0);
         graphics.drawImage(this.logoImages[3], 96, 124, 0);
         graphics.drawImage(this.logoImages[10], 148, 124, 0);
      }

   }

   /**
    * Drops the logo images and the two tip images before the menu loads its own.
    */
   private void releaseLogo() {
      this.logoImages = null;
      this.logoFrames = null;
      this.yesTipImage = null;
      this.noTipImage = null;
      System.gc();
   }

   /**
    * platformRequest asks the device to open the URL. If the device cannot handle it, the MIDlet
    * is destroyed instead.
    */
   private static void openUrl(String url) {
      try {
         GameMIDlet.instance.platformRequest(url);
      } catch (ConnectionNotFoundException e) {
         GameMIDlet.instance.notifyDestroyed();
      }

   }

   // loads the menu resources in steps so the loading bar can advance between frames
   private void loadMenuRes() {
      // Runs on every loading tick, so the main menu always opens without an exit prompt.
      this.exitPrompt = false;
      this.exitConfirmed = false;

      try {
         // Each call loads one stage and raises loadProgress by 40, so 0 reaches 160 after four
         // ticks. An IOException skips the assignment, so the same stage is tried again on the
         // next tick, and the null checks keep images that already loaded.
         if(this.loadProgress < 40) {
            if(this.titleImage == null) {
               this.titleImage = Image.createImage("/ui/title.png");
            }

            if(this.scrollBg == null) {
               this.scrollBg = Image.createImage("/ui/scrollBg.png");
            }

            this.loadProgress = 40;
         } else if(this.loadProgress < 80) {
            if(this.menuBar == null) {
               this.menuBar = Image.createImage("/ui/menuBar.png");
            }

            if(this.menuContent == null) {
               this.menuContent = DrawUtil.loadFrames("/ui/menuContent.png", 53, 13);
            }

            this.loadProgress = 80;
         } else if(this.loadProgress < 120) {
            if(this.sureBackImages == null) {
               this.sureBackImages = DrawUtil.loadFrames("/ui/sureback.png", 25, 13);
            }

            if(this.menuTips == null) {
               this.menuTips = DrawUtil.loadFrames("/ui/menuTips.png", 75, 13);
            }

            if(this.saveBars == null) {
               this.saveBars = DrawUtil.loadFrames("/ui/showSaveBar.png", 136, 30);
            }

            if(this.yesTipImage == null) {
               this.yesTipImage = Image.createImage("/yesTip.png");
            }

            if(this.noTipImage == null) {
               this.noTipImage = Image.createImage("/noTip.png");
            }

            this.loadProgress = 120;
         } else if(this.loadProgress < 160) {
            // The last stage loads nothing and only completes the count.
            this.loadProgress = 160;
         }
      } catch (IOException e) {
         System.out.println("Menu res load failed!");
      }

   }

   private void changeState(byte newScreenState) {
      this.screenState = newScreenState;
      switch(newScreenState) {
      case 22:
         // Restarts the bar from zero. The loading images are kept if they are already in memory.
         this.loadProgress = 0;
         this.displayProgress = 0;

         try {
            if(this.loadingBg == null) {
               this.loadingBg = Image.createImage("/ui/loadingBg.png");
            }

            if(this.loadingBar == null) {
               this.loadingBar = Image.createImage("/ui/loadingBar.png");
            }
         } catch (IOException e) {
            System.out.println("LOADIN Image load failed!");
         }

         this.bgDrawn = false;
         this.world.reset();
         break;
      case 23:
         // The loading images are dropped once the menu shows. menuIndex resets, so every return
         // to the menu highlights entry 0.
         this.loadingBg = null;
         this.loadingBar = null;
         this.menuIndex = 0;
         break;
      case 28:
         // Reloads the slot flags on each entry, so coming back from the delete prompt shows the
         // slot as empty.
         this.saveSlot = 0;
         BattleScreen.loadSaveSlots();
      }

      // Every screen change restarts the scrolling background at 0,0.
      this.scrollX = 0;
      this.scrollY = 0;
   }

   /**
    * Tiles a 3×5 grid of 134×95 cells. Offsets reach at most -132 and -92, and 3×134 − 132 = 270
    * and 5×95 − 92 = 383 still cover 240×320.
    */
   private void drawScrollBg(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);

      for(int column = 0; column < 3; ++column) {
         for(int row = 0; row < 5; ++row) {
            graphics.drawImage(this.scrollBg, this.scrollX + column * 134, this.scrollY + row * 95, 0);
         }

      }

   }

   /**
    * Screens 22, 23 and 27 return early. 24, 25, 26, 28 and 29 leave the switch and get the back
    * image in the lower right.
    */
   private void drawState(Graphics graphics) {
      switch(this.screenState) {
         case 22:
            this.drawLoading(graphics);
            return;
         case 23:
            // The link layout puts yes on the left and no on the right; the plain layout swaps
            // them. The second page shows the channel text and soft-key labels.
            if(this.exitPrompt) {
               if(!this.exitConfirmed) {
                  DrawUtil.fillScreen(graphics, 0);
                  if(this.exitWithLink) {
                     DrawUtil.drawCenteredString(graphics, "连接游戏频道并退出游戏，", 110, 0xFFFFFF);
                     DrawUtil.drawCenteredString(graphics, "是否继续？", 140, 0xFFFFFF);
                     graphics.drawImage(this.yesTipImage, 0, 320 - this.yesTipImage.getHeight(), 0);
                     graphics.drawImage(this.noTipImage, 240 - this.noTipImage.getWidth(), 320 - this.noTipImage.getHeight(), 0);
                  } else {
                     DrawUtil.drawCenteredString(graphics, "确认退出？", 110, 0xFFFFFF);
                     graphics.drawImage(this.noTipImage, 0, 320 - this.noTipImage.getHeight(), 0);
                     graphics.drawImage(this.yesTipImage, 240 - this.yesTipImage.getWidth(), 320 - this.yesTipImage.getHeight(), 0);
                  }
               } else {
                  DrawUtil.fillScreen(graphics, 0);
                  DrawUtil.drawCenteredString(graphics, "更多精彩游戏", 110, 0xFFFFFF);
                  DrawUtil.drawCenteredString(graphics, "尽在游戏频道", 140, 0xFFFFFF);
                  DrawUtil.drawCenteredString(graphics, "wap.shouji.com.cn", 170, 0xFFFFFF);
                  DrawUtil.drawLeftSoftKey(graphics, "确认", 0xFF0000);
                  DrawUtil.drawRightSoftKey(graphics, "退出", 0x00FF00);
               }
            } else {
               // Main menu: title art, the menu bar, and the label of the highlighted entry.
               graphics.setClip(0, 0, 240, 320);
               graphics.drawImage(this.titleImage, 0, 0, 0);
               graphics.drawImage(this.menuBar, 50, 260, 0);
               graphics.drawImage(this.menuContent[this.menuIndex], 93, 268, 0);
            }
            return;
         case 24:
            // Controls page: the title of the current entry followed by seven key bindings.
            graphics.setClip(0, 0, 240, 320);
            this.drawScrollBg(graphics);
            graphics.drawImage(this.menuContent[this.menuIndex], 93, 73, 0);
            graphics.setColor(0xFF9900);
            graphics.drawString("上：2键或上键", 42, 100, 0);
            graphics.drawString("下：8键或下键", 42, 120, 0);
            graphics.drawString("左：4键或左键", 42, 140, 0);
            graphics.drawString("右：6键或右键", 42, 160, 0);
            graphics.drawString("开炮：5键或中键", 42, 180, 0);
            graphics.drawString("游戏菜单：左软键", 42, 200, 0);
            graphics.drawString("小地图：右软键", 42, 220, 0);
            break;
         case 25:
            graphics.setClip(0, 0, 240, 320);
            this.drawScrollBg(graphics);
            graphics.drawImage(this.menuContent[this.menuIndex], 93, 73, 0);
            // Contact page: centered lines of contact details.
            DrawUtil.drawCenteredString(graphics, "示例工作室", 120, 0xFF9900);
            DrawUtil.drawCenteredString(graphics, "客服电话:", 140, 0xFF9900);
            DrawUtil.drawCenteredString(graphics, "00000000000", 160, 0xFF9900);
            DrawUtil.drawCenteredString(graphics, "E-MAIL:", 180, 0xFF9900);
            DrawUtil.drawCenteredString(graphics, "support@studio.example", 200, 0xFF9900);
            break;
         case 26:
            graphics.setClip(0, 0, 240, 320);
            this.drawScrollBg(graphics);
            graphics.drawImage(this.menuContent[this.menuIndex], 93, 73, 0);
            DrawUtil.drawCenteredString(graphics, "<按中键更改>", 150, 0xFF9900);
            break;
         case 27:
            graphics.setClip(0, 0, 240, 320);
            // Yes tip at the lower left and no tip at the lower right, matching left for the
            // tutorial and right for the campaign.
            DrawUtil.drawCenteredString(graphics, "是否进入教学?", 130, 0xFF9900);
            this.bufferGraphics.drawImage(this.yesTipImage, 2, 295, 0);
            this.bufferGraphics.drawImage(this.noTipImage, 212, 295, 0);
            return;
         case 28:
         case 29:
            graphics.setClip(0, 0, 240, 320);
            this.drawScrollBg(graphics);
            graphics.drawImage(this.menuContent[this.menuIndex], 93, 73, 0);
            // Three bars centered 30 px apart, with the highlight drawn over row 112 +
            // 30*saveSlot; for example, slot 2 is highlighted at y 172.
            int barX = (240 - this.saveBars[0].getWidth()) / 2;
            graphics.drawImage(this.saveBars[0], barX, 112, 0);
            graphics.drawImage(this.saveBars[0], barX, 142, 0);
            graphics.drawImage(this.saveBars[0], barX, 172, 0);
            graphics.drawImage(this.saveBars[1], barX, 112 + 30 * this.saveSlot, 0);
            // Labels are centered using the width of menuTips[5].
            int tipX = (240 - this.menuTips[5].getWidth()) / 2;
            // A used slot shows its own label (tips 3, 4, 5), an empty one shows tip 6. On the
            // load screen, the selected used slot also shows tips 7 and 2.
            if(BattleScreen.saveSlotUsed[0]) {
               graphics.drawImage(this.menuTips[3], tipX, 120, 0);
               if(this.screenState == 28 && this.saveSlot == 0) {
                  graphics.drawImage(this.menuTips[7], tipX, 220, 0);
                  graphics.drawImage(this.menuTips[2], -10, 320 - this.menuTips[2].getHeight(), 0);
               }
            } else {
               graphics.drawImage(this.menuTips[6], tipX, 120, 0);
            }

            if(BattleScreen.saveSlotUsed[1]) {
               graphics.drawImage(this.menuTips[4], tipX, 150, 0);
               if(this.screenState == 28 && this.saveSlot == 1) {
                  graphics.drawImage(this.menuTips[7], tipX, 220, 0);
                  graphics.drawImage(this.menuTips[2], -10, 320 - this.menuTips[2].getHeight(), 0);
               }
            } else {
               graphics.drawImage(this.menuTips[6], tipX, 150, 0);
            }

            if(BattleScreen.saveSlotUsed[2]) {
               graphics.drawImage(this.menuTips[5], tipX, 180, 0);
               if(this.screenState == 28 && this.saveSlot == 2) {
                  graphics.drawImage(this.menuTips[7], tipX, 220, 0);
                  graphics.drawImage(this.menuTips[2], -10, 320 - this.menuTips[2].getHeight(), 0);
               }
            } else {
               graphics.drawImage(this.menuTips[6], tipX, 180, 0);
            }

            if(this.screenState == 28) {
               break;
            }

            if(this.screenState == 29) {
               // Delete prompt: a yellow-edged black 156×87 box drawn over the slot list.
               graphics.setColor(0);
               graphics.fillRoundRect(41, 112, 156, 87, 5, 5);
               graphics.setColor(0xFFFF00);
               graphics.drawRoundRect(41, 112, 156, 87, 5, 5);
               DrawUtil.drawCenteredString(graphics, "确认删除存档？", 146, 0x98F5FF);
               graphics.drawImage(this.sureBackImages[0], 1, 320 - this.sureBackImages[1].getHeight(), 0);
               break;
            }

            return;
         default:
            return;
      }

      // back button in the lower right corner
      graphics.drawImage(this.sureBackImages[1], 240 - this.sureBackImages[1].getWidth(), 320 - this.sureBackImages[1].getHeight(), 0);
   }

   /**
    * The bar chases loadProgress: each tick displayProgress grows by random() % 40 and is
    * clamped to loadProgress, so it never shows more than has been loaded. The menu (23) opens
    * only once it reaches 160.
    */
   private void updateAnimation() {
      switch(this.screenState) {
      case 22:
         // loadMenuRes runs first, so the step is clamped against the new stage. For example,
         // displayProgress 30 and a step of 25 gives 55, which is clamped to 40 on the first
         // stage.
         if(this.loadProgress <= 160) {
            this.loadMenuRes();
            if(this.displayProgress <= this.loadProgress) {
               this.displayProgress += DrawUtil.random() % 40;
               if(this.displayProgress > this.loadProgress) {
                  this.displayProgress = this.loadProgress;
               }
            }
         }

         if(this.displayProgress >= 160) {
            this.changeState((byte)23);
            break;
         }
         break;
      case 23:
      case 27:
      default:
         break;
      case 24:
      case 25:
      case 26:
      case 28:
      case 29:
         // Moving 4 px a frame, scrollX goes 0, -4, …, -132, -136, and -136 resets it to 0.
         // scrollY resets after -92.
         this.scrollX -= 4;
         this.scrollY -= 4;
         if(this.scrollX < -134) {
            this.scrollX = 0;
         }

         if(this.scrollY < -95) {
            this.scrollY = 0;
         }
      }

   }

   // -6 and -7 are the left and right soft keys, -5 is the centre key
   private void handleKey(int keyCode) {
      // With exitWithLink set, left opens the link and then calls exit(), and right cancels.
      // Without it, left cancels and right shows the confirmed page. On that page, left opens the
      // link before calling exit(), and right calls exit() alone.
      if(this.exitPrompt) {
         if(!this.exitConfirmed) {
            if(this.exitWithLink) {
               if(keyCode == -6) {
                  openUrl("http://wap.shouji.com.cn/?from=game");
                  GameMIDlet.instance.exit();
               } else if(keyCode == -7) {
                  this.exitPrompt = false;
                  this.exitWithLink = false;
               }
            } else if(keyCode == -6) {
               this.exitPrompt = false;
               this.exitWithLink = false;
            } else if(keyCode == -7) {
               this.exitConfirmed = true;
            }
         } else if(keyCode == -6) {
            openUrl("http://wap.shouji.com.cn/?from=game");
            GameMIDlet.instance.exit();
         } else if(keyCode == -7) {
            GameMIDlet.instance.exit();
         }
      } else {
         switch(this.screenState) {
         case 23:
            if(keyCode == -6 || keyCode == -5) {
               this.handleMenuSelect();
               return;
            }

            // menu entry 4 is skipped
            if(keyCode == -1 || keyCode == -3) {
               // Up from 0 gives -1 and wraps to 6. Down from 6 wraps to 0. Down from 3 lands on 4
               // and steps again to 5; up from 5 steps past 4 to 3.
               --this.menuIndex;
               if(this.menuIndex == 4) {
                  --this.menuIndex;
               }

               if(this.menuIndex < 0) {
                  this.menuIndex = 6;
                  return;
               }
            } else if(keyCode == -2 || keyCode == -4) {
               ++this.menuIndex;
               if(this.menuIndex == 4) {
                  ++this.menuIndex;
               }

               if(this.menuIndex > 6) {
                  this.menuIndex = 0;
                  return;
               }
            }
            break;
         case 24:
         case 25:
         case 26:
            // Only the right soft key leaves these pages. The centre key on page 26 returns
            // without any change.
            if(keyCode == -7) {
               this.returnToMenu();
            } else if(keyCode == -5 && this.screenState == 26) {
               return;
            }
            break;
         case 27:
            // Both choices hand control to battleScreen in state -13 and drop the menu images. Left
            // starts the tutorial; right starts the campaign.
            if(keyCode == -6) {
               this.battleScreen.startTutorial();
               GameMIDlet.mainView.setState((byte)-13);
               this.releaseMenuRes();
            } else if(keyCode == -7) {
               this.battleScreen.startCampaign();
               GameMIDlet.mainView.setState((byte)-13);
               this.releaseMenuRes();
            }
            break;
         case 28:
            // This is the load screen. Up and down keep saveSlot within 0..2. The 0 key (KEY_NUM0) opens
            // the delete prompt, but only on a used slot. The left soft key or centre key resumes
            // only a used slot; empty slots ignore them. The save index passed on is saveSlot + 2.
            if(keyCode != -6 && keyCode != -5) {
               if(keyCode == -7) {
                  this.returnToMenu();
                  return;
               }

               if(keyCode == -1) {
                  // Up at slot 0 and down at slot 2 are clamped and do nothing else.
                  --this.saveSlot;
                  if(this.saveSlot < 0) {
                     this.saveSlot = 0;
                     return;
                  }
               } else if(keyCode == -2) {
                  ++this.saveSlot;
                  if(this.saveSlot > 2) {
                     this.saveSlot = 2;
                     return;
                  }
               } else if(keyCode == KEY_NUM0 && BattleScreen.saveSlotUsed[this.saveSlot]) {
                  this.changeState((byte)29);
                  return;
               }
            } else if(BattleScreen.saveSlotUsed[this.saveSlot]) {
               this.battleScreen.resumeFromSave(this.saveSlot + 2);
               GameMIDlet.mainView.setState((byte)-13);
               this.releaseMenuRes();
               return;
            }
            break;
         case 29:
            // Left deletes the selected slot if it is used; right cancels. Either way,
            // changeState(28) goes back to the load screen with saveSlot reset to 0. Other keys
            // are ignored.
            if(keyCode == -6) {
               if(!BattleScreen.saveSlotUsed[this.saveSlot]) {
                  return;
               }

               BattleScreen.deleteSaveSlot(this.saveSlot);
            } else if(keyCode != -7) {
               return;
            }

            this.changeState((byte)28);
         }

      }
   }

   /**
    * Entry 0 opens the tutorial prompt, 1 the load screen, 2 the exit prompt with the link, 3
    * controls, 4 page 26, 5 contact, and 6 the plain exit prompt.
    */
   private void handleMenuSelect() {
      switch(this.menuIndex) {
      case 0:
         this.changeState((byte)27);
         break;
      case 1:
         this.changeState((byte)28);
         break;
      case 2:
         this.exitPrompt = true;
         this.exitWithLink = true;
         break;
      case 3:
         this.changeState((byte)24);
         break;
      case 4:
         this.changeState((byte)26);
         break;
      case 5:
         this.changeState((byte)25);
         break;
      case 6:
         this.exitPrompt = true;
      }

   }

   /**
    * Goes through changeState, so menuIndex and the scroll offsets reset.
    */
   private void returnToMenu() {
      this.changeState((byte)23);
   }

   /**
    * The clip width equals displayProgress, so only that many pixels of the 160-wide bar show. For
    * example, 80 shows half the bar and prints 80*100/160 = 50.
    */
   private void drawLoading(Graphics graphics) {
      if(!this.bgDrawn) {
         graphics.setClip(0, 0, 240, 320);
         graphics.drawImage(this.loadingBg, 0, 0, 0);
         graphics.setClip(100, 120, 60, 20);
      }

      if(this.bgDrawn) {
         graphics.setClip(40, 157, 160, 21);
         graphics.drawImage(this.loadingBg, 0, 0, 0);
      }

      graphics.setClip(40, 157, this.displayProgress, 21);
      graphics.drawImage(this.loadingBar, 40, 157, 0);
      graphics.setClip(40, 157, 160, 21);
      graphics.setColor(0x0000FF);
      int percent;
      if(this.displayProgress < 160) {
         percent = this.displayProgress * 100 / 160;
      } else {
         percent = 100;
      }

      graphics.drawString(String.valueOf(percent), 110, 162, 0);
      graphics.drawString("%", 130, 162, 0);
   }

   /**
    * Drops every menu image. Entering the menu state again runs changeState(22), which resets
    * loadProgress, and loadMenuRes then reloads these through its null checks.
    */
   private void releaseMenuRes() {
      this.titleImage = null;
      this.menuContent = null;
      this.menuBar = null;
      this.sureBackImages = null;
      this.menuTips = null;
      this.loadingBg = null;
      this.loadingBar = null;
      this.scrollBg = null;
      this.yesTipImage = null;
      this.noTipImage = null;
      this.saveBars = null;
   }
}
