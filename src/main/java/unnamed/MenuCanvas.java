/*
 * Full-screen menu canvas for a MIDP game whose own thread runs the animation, key handling and
 * screen changes, while paint draws whichever screen is current. keyPressed only stores the key
 * code. run reads it on each tick of about 50 ms, acts on it and clears it, so a key pressed
 * between ticks replaces the one before it. The constructor loads images and starts the thread. On
 * first launch run shows two splash images for three seconds each before its loop starts. Once
 * exitCode turns nonzero, run releases the music and hands control back to the midlet: it resumes,
 * starts a new game or saves settings and quits.
 */
package unnamed;

import MAIN.CMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable {
  // 0 = menu running, 1 = continue/return, 2 = new game, 3 = quit
  public int exitCode;
  /**
   * Size of the game area, taken from the midlet rather than from the canvas, so it can be centred
   * inside a larger screen through offsetX and offsetY.
   */
  public int contentWidth;
  public int contentHeight;
  public Thread thread;
  public CMIDlet midlet = null;
  /**
   * Last key pressed, written on the event thread by keyPressed and reset to 0 by the run loop
   * once handled; 0 means no key is pending.
   */
  public int keyCode;
  /**
   * Index into menuItems, or into confirmLabels while confirmMode is set; items are drawn
   * bottom-up, so a higher index sits higher on screen.
   */
  public int selectedItem;
  public String[] menuItems = null;
  public String[] confirmLabels = new String[] {"ДА", "НЕТ"};
  public Image cursorImage = null;
  public Image splashImage = null;
  public Image controlsImage = null;
  /**
   * Highest selectable menu index: 6 when the continue/return entry is offered, otherwise 5, which
   * hides that entry from both drawing and selection.
   */
  public int lastItem = 0;
  /**
   * When set, the menu is replaced by a yes/no prompt shown before a new game wipes the current
   * score.
   */
  public boolean confirmMode = false;
  public BlockDropCanvas parent = null;
  // 0 = main menu, 1 = about image, 2 = credits, 3 = help, 4 = records
  public int screen = 0;
  /**
   * Scroll position of the help screen, lowered by 4 on every paint and applied at half value.
   */
  public int scrollY = 0;
  public int offsetX;
  public int offsetY;
  public Image titleImage;
  public int titleY;
  public Image aboutImage;
  public Image logoImage;
  public Image[] turnFrames = null;
  public int frame = 0;
  /**
   * Loop counter that paces the frame animation.
   */
  public int tick = 0;
  /**
   * Vertical offset of the animated character, kept at or below 0, with bounceSpeed acting as its
   * falling speed.
   */
  public int bounceOffset;
  public int bounceSpeed;
  public Image stoneImage;
  public Image bombImage;
  public Image dynamiteImage;
  /**
   * Running vertical position built up while laying out the help screen, rebuilt from 0 on every
   * paint.
   */
  public int textY;

  public MenuCanvas(CMIDlet midlet, BlockDropCanvas parent) {
    this.midlet = midlet;
    this.parent = parent;
    initialize();
  }

  /**
   * Offsets centre the content area on the real canvas; for example a 240-wide canvas with
   * 176-wide content gives offsetX 32, and a negative result is clamped to 0 so the content starts
   * at the top-left corner.
   */
  private void initialize() {
    this.setFullScreenMode(true);
    exitCode = 0;
    contentHeight = midlet.screenHeight;
    contentWidth = midlet.screenWidth;
    int screenWidth = this.getWidth();
    int screenHeight = this.getHeight();
    offsetX = (screenWidth - contentWidth) / 2;
    offsetY = (screenHeight - contentHeight) / 2;
    if (offsetX < 0) {
      offsetX = 0;
    }
    if (offsetY < 0) {
      offsetY = 0;
    }
    thread = new Thread(this);
    System.out.println(String.valueOf(offsetX) + "x" + String.valueOf(offsetY));
    thread.start();
    titleY = 80;
    // Index 0 is the exit entry, drawn lowest; the last slot depends on whether a parent game
    // canvas exists.
    menuItems = new String[7];
    menuItems[0] = "ВЫХОД";
    menuItems[1] = "ОБ АВТОРАХ";
    menuItems[2] = "ПОМОЩЬ";
    menuItems[3] = "РЕКОРДЫ";
    menuItems[4] = "ЗВУК : ";
    menuItems[5] = "НАЧАТЬ";
    if (parent == null) {
      menuItems[6] = "ПРОДОЛЖИТЬ";
    } else {
      menuItems[6] = "ВЕРНУТЬСЯ";
    }
    // Without a parent canvas and without a resumed game, there is nothing to continue, so only
    // items 0 to 5 are used; the selection starts on the topmost item.
    lastItem = 6;
    if (parent == null && !midlet.resumed) {
      lastItem = 5;
    }
    selectedItem = lastItem;
    // One handler covers every load, so after a failure the images that follow stay null.
    try {
      turnFrames = new Image[8];
      for (int i = 0; i < 8; i++) {
        turnFrames[i] = Image.createImage(midlet.graphicsPath + "/ded/turn" + String.valueOf(i) + ".png");
      }
      cursorImage = Image.createImage(midlet.graphicsPath + "/prize/1/bomb.png");
      splashImage = Image.createImage(midlet.graphicsPath + "/ms.png");
      controlsImage = Image.createImage(midlet.graphicsPath + "/control.png");
      titleImage = Image.createImage(midlet.graphicsPath + "/title.png");
      aboutImage = Image.createImage(midlet.graphicsPath + "/about.png");
      stoneImage = Image.createImage(midlet.graphicsPath + "/prize/1/stone.png");
      bombImage = Image.createImage(midlet.graphicsPath + "/prize/1/bomb.png");
      dynamiteImage = Image.createImage(midlet.graphicsPath + "/prize/1/dynamite.png");
      BitmapFont.loadFonts();
    } catch (Exception e) {
      System.out.println("Error : loading menu images");
    }
    // A loop count of -1 makes the player repeat the music without end.
    if (midlet.soundEnabled) {
      midlet.startMusic();
      try {
        midlet.music.setLoopCount(-1);
        midlet.music.start();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Sleeps on the calling thread; an interruption is printed and the method returns early.
   */
  private void pause(long millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears the whole canvas to black, then clips and translates to the centred content area so
   * every coordinate below is relative to that area.
   */
  public final void paint(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    g.setClip(offsetX, offsetY, contentWidth, contentHeight);
    g.translate(offsetX, offsetY);
    // While the splash sequence runs, only splashImage is shown; run swaps it for the second
    // splash after three seconds.
    if (midlet.firstLaunch) {
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
      g.drawImage(splashImage, contentWidth / 2, contentHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      g.setClip(offsetX, offsetY, contentWidth, contentHeight);
      g.translate(offsetX, offsetY);
      g.setColor(0, 0, 0);
      return;
    }
    // Because text is drawn at scrollY / 2, the help text moves up 2 pixels per repaint.
    scrollY -= 4;
    g.setColor(200, 200, 255);
    g.fillRect(0, 0, contentWidth, contentHeight);
    g.drawImage(logoImage, contentWidth / 2, contentHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    g.drawImage(titleImage, contentWidth / 2, titleY, Graphics.TOP | Graphics.HCENTER);
    if (screen == 0) {
      drawMenu(g);
      return;
    }
    if (screen == 1) {
      // The animated character sits at the bottom-left and rises by bounceOffset during a jump.
      g.drawImage(turnFrames[frame], 5, contentHeight - 5 + bounceOffset, Graphics.BOTTOM | Graphics.LEFT);
      g.drawImage(aboutImage, contentWidth / 2, contentHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
      return;
    }
    if (screen == 2) {
      g.drawImage(turnFrames[frame], 5, contentHeight - 5 + bounceOffset, Graphics.BOTTOM | Graphics.LEFT);
      // Headings sit at odd sevenths of the height and each name 7 pixels above the next even
      // seventh; with height 208, the first heading is at y 29 and its name at 59 - 7 = 52.
      BitmapFont.drawString(g, "РАЗРАБОТЧИК :", contentWidth / 2, contentHeight / 7, Graphics.HCENTER | Graphics.VCENTER, 101);
      BitmapFont.drawString(g, "ИВАНОВ ПЕТР", contentWidth / 2, 2 * contentHeight / 7 - 7, Graphics.HCENTER | Graphics.VCENTER, 101);
      BitmapFont.drawString(g, "ГЕЙМДИЗАЙН :", contentWidth / 2, 3 * contentHeight / 7, Graphics.HCENTER | Graphics.VCENTER, 101);
      BitmapFont.drawString(g, "СМИРНОВ ОЛЕГ", contentWidth / 2, 4 * contentHeight / 7 - 7, Graphics.HCENTER | Graphics.VCENTER, 101);
      BitmapFont.drawString(g, "ГРАФИКА :", contentWidth / 2, 5 * contentHeight / 7, Graphics.HCENTER | Graphics.VCENTER, 101);
      BitmapFont.drawString(g, "КУЗНЕЦОВ ИГОРЬ", contentWidth / 2, 6 * contentHeight / 7 - 7, Graphics.HCENTER | Graphics.VCENTER, 101);
      return;
    }
    if (screen == 3) {
      // Each block is placed at scrollY / 2 + textY, and textY then grows by the block height
      // (line count from BitmapFont times the font height) plus a gap, or by a fixed amount after
      // an image.
      BitmapFont.drawString(g, "ПОМОЩЬ", contentWidth / 2, scrollY / 2 + 15, Graphics.HCENTER | Graphics.VCENTER, 101);
      textY += BitmapFont.getLineCount() * BitmapFont.getFontHeight(101) + 20;
      BitmapFont.drawWrapped(g, "УПРАВЛЕНИЕ ОСУЩЕСТВЛЯЕТСЯ 3МЯ КЛАВИШАМИ : ", 5, scrollY / 2 + textY, contentWidth - 5, Graphics.TOP | Graphics.LEFT, 101);
      textY += BitmapFont.getLineCount() * BitmapFont.getFontHeight(101) + 20;
      g.drawImage(controlsImage, contentWidth / 2, scrollY / 2 + textY, Graphics.TOP | Graphics.HCENTER);
      textY += 60;
      BitmapFont.drawWrapped(g, "А ТАКЖЕ, '#' ДЛЯ ВЫХОДА В МЕНЮ И ПРИОСТАНОВКИ ИГРЫ. ДЛЯ ТОГО ЧТОБЫ ДЕД ДВИГАЛСЯ БЫСТРО - ДВАЖДЫ НАЖМИТЕ НА ОДНУ ИЗ КЛАВИШ ДВИЖЕНИЯ. ИНАЧЕ, ПРИ УДЕРЖИВАНИИ КЛАВИШИ ДВИЖЕНИЯ ДЕД БУДЕТ УСКОРЯТЬСЯ.", 5, scrollY / 2 + textY, contentWidth - 5, Graphics.TOP | Graphics.LEFT, 101);
      textY += BitmapFont.getLineCount() * BitmapFont.getFontHeight(101) + 40;
      BitmapFont.drawWrapped(g, "СОБИРАЙТЕ КОМБИНАЦИИ ИЗ 4Х И БОЛЕЕ КОРОБОК ДЛЯ ТОГО ЧТОБЫ ОНИ ИСЧЕЗАЛИ И ПОЛУЧАЙТЕ ОЧКИ, ЧТОБЫ ЗАКОНЧИТЬ УРОВЕНЬ.", 5, scrollY / 2 + textY, contentWidth - 5, Graphics.TOP | Graphics.LEFT, 101);
      textY += BitmapFont.getLineCount() * BitmapFont.getFontHeight(101) + 40;
      g.drawImage(stoneImage, contentWidth / 2, scrollY / 2 + textY, Graphics.TOP | Graphics.HCENTER);
      textY += 40;
      BitmapFont.drawWrapped(g, "КАМНИ МЕШАЮТ СОБИРАТЬ КОРОБКИ. ИХ НЕЛЬЗЯ ИСПОЛЬЗОВАТЬ, НО МОЖНО ВЗОРВАТЬ", 5, scrollY / 2 + textY, contentWidth - 5, Graphics.TOP | Graphics.LEFT, 101);
      textY += BitmapFont.getLineCount() * BitmapFont.getFontHeight(101) + 40;
      g.drawImage(dynamiteImage, contentWidth / 2, scrollY / 2 + textY, Graphics.TOP | Graphics.HCENTER);
      textY += 40;
      BitmapFont.drawWrapped(g, "ДИНАМИТОМ МОЖНО БРОСАТЬ. ПРИ ЭТО ОН УНИЧТОЖАЕТ ВСЁ ВОКРУГ СЕБЯ", 5, scrollY / 2 + textY, contentWidth - 5, Graphics.TOP | Graphics.LEFT, 101);
      textY += BitmapFont.getLineCount() * BitmapFont.getFontHeight(101) + 40;
      g.drawImage(bombImage, contentWidth / 2, scrollY / 2 + textY, Graphics.TOP | Graphics.HCENTER);
      textY += 40;
      BitmapFont.drawWrapped(g, "БОМБУ НЕЛЬЗЯ ВЗЯТЬ, НО ЕСЛИ БРОСИТЬ В НЕЁ ПОДАРКОМ, ОНА ВЗОРВЁТСЯ ТАК ЖЕ КАК И ДИНАМИТ", 5, scrollY / 2 + textY, contentWidth - 5, Graphics.TOP | Graphics.LEFT, 101);
      textY += BitmapFont.getLineCount() * BitmapFont.getFontHeight(101) + 60;
      // Stops scrolling once the end of the text reaches the bottom: the lowest scrollY is 2 *
      // (contentHeight - textY), so with textY 600 and height 200 it stops at -800, drawing the
      // text 400 pixels up.
      if (scrollY < -textY * 2 + contentHeight * 2) {
        scrollY = -textY * 2 + contentHeight * 2;
      }
      textY = 0;
      return;
    }
    if (screen == 4) {
      g.drawImage(turnFrames[frame], 5, contentHeight - 5 + bounceOffset, Graphics.BOTTOM | Graphics.LEFT);
      BitmapFont.drawString(g, "РЕКОРДЫ", contentWidth / 2, contentHeight / 9, Graphics.HCENTER | Graphics.VCENTER, 101);
      // Seven score rows at ninths of the height, starting at 2/9; a zero entry is shown as a
      // dash.
      for (int i = 0; i < 7; i++) {
        if (midlet.highScores[i] != 0L) {
          BitmapFont.drawString(g, String.valueOf(midlet.highScores[i]), contentWidth / 2, (i + 2) * contentHeight / 9, Graphics.HCENTER | Graphics.VCENTER, 101);
        } else {
          BitmapFont.drawString(g, "-", contentWidth / 2, (i + 2) * contentHeight / 9, Graphics.HCENTER | Graphics.VCENTER, 101);
        }
      }
      return;
    }
  }

  /**
   * Items are drawn right-aligned at y = contentHeight - 20 - i * 15; with height 208, item 0 sits
   * at 188 and item 6 at 98.
   */
  private void drawMenu(Graphics g) {
    g.drawImage(turnFrames[frame], contentWidth / 4, contentHeight - 20 + bounceOffset, Graphics.BOTTOM | Graphics.HCENTER);
    if (!confirmMode) {
      for (int i = lastItem; i >= 0; i--) {
        String s = "";
        // The sound entry gets an on or off suffix from midlet.soundEnabled, and its width is
        // measured with that suffix included.
        if (i == 4) {
          if (midlet.soundEnabled) {
            s = "ВКЛ.";
          } else {
            s = "ВЫКЛ.";
          }
        }
        // The selected item gets a tinted box the width of its text, plus the cursor image 15
        // pixels to its left.
        if (selectedItem == i) {
          g.setColor(150, 150, 200);
          g.fillRect(contentWidth - BitmapFont.stringWidth(menuItems[i] + s, 101) - 5, contentHeight - 20 - i * 15 - BitmapFont.getFontHeight(101) / 2 + 5, BitmapFont.stringWidth(menuItems[i] + s, 101), BitmapFont.getFontHeight(101));
          g.drawImage(cursorImage, contentWidth - BitmapFont.stringWidth(menuItems[i] + s, 101) - 15, contentHeight - 20 - i * 15 + 5, Graphics.VCENTER | Graphics.RIGHT);
        }
        BitmapFont.drawString(g, menuItems[i] + s, contentWidth - 5, contentHeight - 20 - i * 15, Graphics.RIGHT | Graphics.TOP, 101);
      }
    } else {
      // Yes is index 0 and no is index 1 (drawn higher); the selected answer is framed by the
      // cursor image on both sides.
      BitmapFont.drawWrapped(g, "ВСЕ ПРЕДЫДУЩИЕ ДОСТИЖЕНИЯ БУДУТ УНИЧТОЖЕНЫ. ПОДТВЕРЖДАЕТЕ?", contentWidth / 2, 20, contentWidth - 20, Graphics.HCENTER | Graphics.VCENTER, 101);
      for (int i = 1; i >= 0; i--) {
        if (selectedItem == i) {
          g.setColor(150, 150, 200);
          g.drawImage(cursorImage, contentWidth / 2 - BitmapFont.stringWidth(confirmLabels[i], 101) / 2 - 15, contentHeight - 20 - i * 15 - 5, Graphics.HCENTER | Graphics.VCENTER);
          g.drawImage(cursorImage, contentWidth / 2 + BitmapFont.stringWidth(confirmLabels[i], 101) / 2 + 15, contentHeight - 20 - i * 15 - 5, Graphics.HCENTER | Graphics.VCENTER);
        }
        BitmapFont.drawString(g, confirmLabels[i], contentWidth / 2, contentHeight - 20 - i * 15, Graphics.HCENTER | Graphics.VCENTER, 101);
      }
    }
  }

  /**
   * Only records the key; run interprets it on its next tick.
   */
  public final void keyPressed(int keyCode) {
    this.keyCode = keyCode;
  }

  public final void run() {
    // Splash sequence: the first image is shown for three seconds, then the second for three more,
    // after which firstLaunch is cleared so paint draws the menu.
    if (midlet.firstLaunch) {
      this.repaint();
      pause(3000L);
      try {
        splashImage = Image.createImage(midlet.graphicsPath + "/product.png");
      } catch (Exception exception) {
      }
      System.gc();
      Thread.yield();
      this.repaint();
      pause(3000L);
      System.gc();
      Thread.yield();
      pause(50L);
      midlet.firstLaunch = false;
    }
    // Drops any key pressed during the splash so it does not act on the menu.
    keyCode = 0;
    try {
      logoImage = Image.createImage(midlet.graphicsPath + "/logo.png");
    } catch (Exception exception) {
    }
    while (exitCode == 0) {
      tick++;
      // The frame advances every second tick, so the 8 frames take 16 ticks; tick is reset to 0
      // when it reaches 12, keeping it even so the pattern continues.
      if (tick % 2 == 0) {
        frame++;
        if (frame > 7) {
          frame = 0;
        }
        if (tick > 10) {
          tick = 0;
        }
      }
      // Simple gravity: after FIRE sets the speed to -10, the offsets run -9, -17, ... up to -45,
      // then fall back until clamped at 0.
      bounceSpeed++;
      bounceOffset += bounceSpeed;
      if (bounceOffset > 0) {
        bounceOffset = 0;
      }
      // On the main menu, keys are handled here; the other screens handle theirs further down.
      if (keyCode != 0 && screen == 0) {
        int gameAction = this.getGameAction(keyCode);
        if (!confirmMode) {
          // UP raises the index because higher items are drawn higher; moving past either end
          // wraps around to the other.
          if (gameAction == UP) {
            selectedItem++;
          } else if (gameAction == DOWN) {
            selectedItem--;
          }
          if (selectedItem > lastItem) {
            selectedItem = 0;
          } else if (selectedItem < 0) {
            selectedItem = lastItem;
          }
          if (gameAction == FIRE) {
            // A new jump starts only when the character is resting on the ground.
            if (bounceOffset == 0) {
              bounceSpeed = -10;
            }
            switch(selectedItem) {
              case 0:
                exitCode = 3;
                break;
              case 1:
                screen = 1;
                break;
              case 2:
                screen = 3;
                scrollY = 0;
                textY = 0;
                break;
              case 3:
                screen = 4;
                break;
              // Turning sound off releases the player; turning it on creates and starts a new one.
              // Any failure is ignored, leaving only the flag changed.
              case 4:
                midlet.soundEnabled = !midlet.soundEnabled;
                try {
                  if (!midlet.soundEnabled) {
                    midlet.music.deallocate();
                    midlet.music = null;
                    System.gc();
                    Thread.yield();
                    pause(500L);
                  } else {
                    midlet.startMusic();
                    System.gc();
                    Thread.yield();
                    pause(500L);
                    midlet.music.start();
                  }
                } catch (Exception e) {
                }
                break;
              // Confirmation is asked only when a score would be lost, and no (index 1) is
              // selected first.
              case 5:
                if (midlet.score > 0L) {
                  confirmMode = true;
                  selectedItem = 1;
                } else {
                  exitCode = 2;
                }
                break;
              case 6:
                exitCode = 1;
                break;
            }
          }
        } else {
          if (gameAction == UP) {
            selectedItem++;
          } else if (gameAction == DOWN) {
            selectedItem--;
          }
          if (selectedItem > 1) {
            selectedItem = 0;
          } else if (selectedItem < 0) {
            selectedItem = 1;
          }
          if (gameAction == FIRE) {
            switch(selectedItem) {
              // Yes clears the score and level before starting a new game; no puts the selection
              // back on the new-game item.
              case 0:
                midlet.score = 0L;
                midlet.levelIndex = 0L;
                exitCode = 2;
                break;
              case 1:
                selectedItem = 5;
                confirmMode = false;
                break;
            }
          }
        }
        // Clearing the key here keeps the same press from also leaving the screen just opened
        // below.
        keyCode = 0;
      }
      // Any key moves from screen 1 to screen 2, then from screen 2 back to the menu; the key is
      // cleared at once, so one press moves one step only.
      if (screen == 1) {
        if (keyCode != 0) {
          screen = 2;
        }
        keyCode = 0;
      }
      if (screen == 2) {
        if (keyCode != 0) {
          screen = 0;
        }
        keyCode = 0;
      }
      // Help and records return to the main menu on any key.
      if (screen == 3) {
        if (keyCode != 0) {
          screen = 0;
        }
        keyCode = 0;
      }
      if (screen == 4) {
        if (keyCode != 0) {
          screen = 0;
        }
        keyCode = 0;
      }
      pause(50L);
      this.repaint();
      System.gc();
      Thread.yield();
    }
    // Releases the music player once the loop ends, so the next canvas starts without it.
    if (midlet.soundEnabled) {
      try {
        midlet.music.stop();
        midlet.music.deallocate();
        midlet.music = null;
      } catch (Exception exception) {
      }
    }
    System.gc();
    Thread.yield();
    thread = null;
    // Code 1 resumes the parent canvas with gameState 0, or opens the game when there is no
    // parent; codes 2 and 3 first set the parent's gameState to 4.
    if (exitCode == 1) {
      if (parent != null) {
        parent.gameState = 0;
        midlet.showCanvas(parent);
      } else {
        midlet.showGame();
      }
    }
    if (exitCode > 1 && parent != null) {
      parent.gameState = 4;
    }
    if (exitCode == 2) {
      midlet.showGame();
    }
    // Quitting deletes the settings store if it exists, writes it again through saveSettings, then
    // ends the midlet.
    if (exitCode == 3) {
      if (CMIDlet.recordStoreExists("/settings")) {
        CMIDlet.deleteStore("/settings");
      }
      midlet.saveSettings();
      midlet.notifyDestroyed();
    }
  }
}
