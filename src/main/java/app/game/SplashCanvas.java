/*
 * Shows two images in turn on a full-screen canvas, then hands over to the menu. run paints the
 * first image, waits delayMs, loads the second, paints it and waits again, and then calls showMenu
 * whether or not those steps succeeded. paint draws each image centred on black once and then
 * drops it. Clearing the thread through stop makes run skip the remaining steps and go straight to
 * the menu.
 */
package app.game;

import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {

  private GameMidlet game;
  private String nextImagePath;
  private Thread thread = null;
  private Image splashImage;
  private int delayMs;
  
  public SplashCanvas(GameMidlet aGame, int aDelayMs, String aFileName, String anOtherFileName) throws IOException {
    
    game = aGame;
    nextImagePath = anOtherFileName;    
    splashImage = Image.createImage(aFileName);
    delayMs = aDelayMs;
  }

  public void start() {
    if (thread == null) {
      thread = new Thread(this);
    }
    thread.start();
  }

  public void stop() {
    thread = null;
  }
  
  public void run() {
    try {

      if(splashImage != null && thread != null) {
        repaint();
        serviceRepaints();
        Thread.sleep(delayMs);
        splashImage = Image.createImage(nextImagePath);
      }
      
      if(thread != null) {
        repaint();
        serviceRepaints();
        Thread.sleep(delayMs);
      }
            
    } catch (Exception ex) {
      // ignore
    }
    if (game != null) {
      game.showMenu();
    }
    thread = null;    
  }
  
  public void paint(Graphics gc) { 
    int w = getWidth();
    int h = getHeight();
    if (splashImage != null) {
      gc.setColor(0x000000);
      gc.fillRect(0, 0, w, h);
      gc.drawImage(splashImage, (w - splashImage.getWidth())/2, (h - splashImage.getHeight())/2, Graphics.TOP | Graphics.LEFT);
      // Releasing the image after one paint means any later repaint leaves the screen as it was
      // drawn.
      splashImage = null;
      System.gc();
    }
  } 
}
