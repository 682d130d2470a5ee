package app.sprite;

import app.game.GameMidlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {
  
  // Image object to store and manipulate frames
  private Image image, frames[];
  
  public final int frameCount, rows, columns, cellWidth, cellHeight;

  /**
   * Creates the TileSheet instance
   * @throws IOException
   */
  public TileSheet( String aSpriteSheetName, int aColumns, int aRows ) throws IOException {
    
    columns = aColumns;
    rows = aRows;
    // Frames are numbered column by column: frame n sits in column n / rows, row n % rows.
    frameCount = rows * columns;
    
    image = Image.createImage( aSpriteSheetName );
    
    int iHeight = image.getHeight();
    int iWidth = image.getWidth();
    
    // calculate the height and width of each frame
    cellHeight = iHeight / rows;
    // Integer division drops leftover pixels; a 50-pixel-wide sheet with 3 columns gives 16-pixel
    // cells.
    cellWidth = iWidth / columns;
  }

  /**
   * The drawFrame method.
   * @param aFrameNumber The frame to be drawn.
   * @param aG the Graphics to paint the frame in.
   * @param x the x offset of the drawing in the Graphics.
   * @param y the y offset of the drawing in the Graphics.
   */
  public void drawFrame(int aFrameNumber, Graphics aG, int x, int y) { 
    // Ensure we actually have something to draw.
    if(aFrameNumber < 0) return;
    
    // Any drawing failure is swallowed, so a bad frame simply draws nothing.
    try {
      // Calculate x and y positions in the sprite sheet
      int xSprite = x - ((aFrameNumber / rows) * cellWidth ); 
      // The whole sheet is drawn shifted so the wanted cell lands at (x, y); the clip hides the
      // rest. With 4 rows and 8x8 cells, frame 5 shifts by 8 left and 8 up.
      int ySprite = y - (cellHeight * (aFrameNumber % rows));
      
      // Backup original graphics clip
      int xClip = aG.getClipX();
      int yClip = aG.getClipY();
      int wClip = aG.getClipWidth();
      int hClip = aG.getClipHeight();
      
      // clip to draw a single sprite
      int xC = x;
      int wC = cellWidth;    
      // A clip starting left of the origin is trimmed so its right edge stays at x + cellWidth.
      if (xC < 0) {
        wC += xC;
        xC = 0;
      }
    
      int yC = y;
      int hC = cellHeight;   
      if (yC < 0) {
        hC += yC;
        yC = 0;
      }       
      // Widening by one pixel is governed by the static clipPad switch.
      if (GameMidlet.clipPad == 1) {
        wC += 1;
        hC += 1;
      }
      aG.setClip(xC, yC, wC, hC);
      
      // Paint the frame.
      aG.drawImage(image, xSprite, ySprite, Graphics.TOP | Graphics.LEFT);
      // Restore original clip
      aG.setClip(xClip, yClip, wClip, hClip);
    } catch (Exception e) {  
    }
  }
}
