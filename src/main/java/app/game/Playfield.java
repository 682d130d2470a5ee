/*
 * Draws a scrolling lane view: a pre-drawn tile buffer is shifted diagonally as the view advances,
 * and objects are drawn over it. Each lane holds a chain of ObjectNodes linked by sortedNext in
 * ascending position, and a cursor marks the first node not yet behind the view. sortLanes or
 * insertObject build per-lane draw lists linked by drawNext from farthest to nearest, and render
 * paints them lane by lane. Until lanes are enabled only the player is drawn.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Playfield {

  // Image buffer
  private Image buffer;

  // Linked lists
  private ObjectNode listHead;
  private ObjectNode player;

  // System
  private int scrollX = 0, scrollY = -8;
  private boolean lanesEnabled = false;

  // Level settings
  protected int viewStart = 0, viewEnd = GameMidlet.tileColumns * 8;
  protected int threshold = GameMidlet.tileColumns * 8;
  /**
   * These arrays are sized from the layout statics when the Playfield is built, so initLayout must
   * run first.
   */
  protected ObjectNode[] laneStarts = new ObjectNode[GameMidlet.laneCount];
  protected ObjectNode[] laneCursors = new ObjectNode[GameMidlet.laneCount];
  protected ObjectNode[] laneDrawLists = new ObjectNode[GameMidlet.laneCount];

  public Playfield() {
    // Sentinel head that sortLanes reuses to collect each lane's draw list.
    listHead = new ObjectNode(null, 0, 0, null);
    player = new ObjectNode(null, 0, 0, null);
  }

  /**
   * Draws the lane tiles once into an off-screen buffer, which is then
   * scrolled around while playing.
   */
  public void buildBackground(Image sourceImage) {

    buffer = Image.createImage(GameMidlet.tileColumns * 8, GameMidlet.tileRows * 8);
    Graphics g = buffer.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, GameMidlet.tileColumns * 8, GameMidlet.tileRows * 8);

    // Each column of lane tiles is drawn 16 pixels right of and 8 above the previous one, starting
    // one column left of the buffer.
    int y = GameMidlet.playAreaTop + (2 * 8) ;
    int x = -16;
    
    for (int i = 0; i < GameMidlet.tileColumns; i++) {
      int yTemp = y;
      for (int j = 1; j <= GameMidlet.laneCount; j++) {
        g.drawImage(sourceImage, x, yTemp, Graphics.TOP | Graphics.LEFT);
        yTemp += 16;
      }
      x += 16;
      y -= 8;
    }
  }

  public boolean placeObject(int aLane, ObjectNode anObject) {

    // Lanes are numbered from 1 here, while getDrawList and getLaneStart take 0-based indexes.
    if (aLane < 1 || aLane > GameMidlet.laneCount) return false;
    laneStarts[aLane -1] = null;
    laneCursors[aLane -1] = null;
    System.gc();
    laneStarts[aLane -1] = anObject;
    laneCursors[aLane -1] = anObject;

    return true;
  }

  public boolean insertObject(ObjectNode anObject) {

    // Before lanes are enabled nothing is inserted, yet true is returned.
    if (!lanesEnabled) return true;

    // Check if within view
    if (anObject.pos < viewStart - GameMidlet.playerStartX) return false;
    if (anObject.pos > viewEnd) return false;
    // Node lanes are stored multiplied by 8, so (lane - 1) >> 3 gives the array index: lane 1 is 8
    // and maps to 0, lane 3 is 24 and maps to 2.
    ObjectNode prev = laneDrawLists[(anObject.lane - 1) >> 3];
    if (prev != null && prev.pos >= anObject.pos) {
      // Walks the descending list past farther nodes and past nodes whose sprite frame is 3,
      // placing the new node before any later node at the same position.
      while (prev.drawNext != null && (prev.drawNext.pos > anObject.pos || prev.drawNext.sprite.frame == 3)) {
        prev = prev.drawNext;
      }
      anObject.drawNext = prev.drawNext;
      prev.drawNext = anObject;
    } else {
      laneDrawLists[(anObject.lane - 1) >> 3] = anObject;
      anObject.drawNext = prev;
    }
    return true;
  }

  public ObjectNode getDrawList(int aLane) {

    return laneDrawLists[aLane];
  }

  public ObjectNode getLaneStart(int aLane) {

    return laneStarts[aLane];
  }

  public void render(Graphics aGraphics) {

    aGraphics.drawImage(buffer, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);

    ObjectNode o;
    if (lanesEnabled) {
      for (int i = 0; i < GameMidlet.laneCount; i++) {
        o = laneDrawLists[i];
        Tile t;
        while (o != null) {
          t = o.sprite;
          if (t.image != null) {
            aGraphics.drawImage(t.image, screenX(o), screenY(o),
                    Graphics.TOP | Graphics.LEFT);
          } else if (t.sheet != null) {
            t.sheet.drawFrame(t.getFrame(), aGraphics, screenX(o), screenY(o));
          }
          o = o.drawNext;
        }
      }
    } else {
      Tile t = player.sprite;
      if (t.image != null) {
        aGraphics.drawImage(t.image, screenX(player), screenY(player),
                Graphics.TOP | Graphics.LEFT);
      } else if (t.sheet != null) {
        t.sheet.drawFrame(t.getFrame(), aGraphics, screenX(player), screenY(player));
      }
    }
  }

  public void advance(int aSpeed) {

    // The background moves 2 pixels left and 1 down per unit of speed, following the diagonal of
    // the tile pattern.
    scrollX -= aSpeed * 2;
    scrollY += aSpeed;
    player.pos += (aSpeed * 2);

    // Once scrollY reaches 0 the buffer jumps back one tile step (16 right, 8 up) and the window
    // moves 16 forward, which the repeating pattern hides. At speed 2 this happens every fourth
    // call: scrollY goes -8, -6, -4, -2, 0 while scrollX reaches -16 and returns to 0.
    if (scrollY >= 0) {
      scrollX += 16;
      scrollY -= 8;
      viewStart += 16;
      viewEnd += 16;
      if (lanesEnabled) {
        for (int i = 0; i < GameMidlet.laneCount; i++) {
          // Cursors pass over nodes now more than playerStartX behind the view start.
          while (laneCursors[i] != null && laneCursors[i].pos <= viewStart - GameMidlet.playerStartX) {
            laneCursors[i] = laneCursors[i].sortedNext;
          }
        }
      }
    }
  }

  public int screenX(ObjectNode o) {
    // Lane values are already times 8, so lane << 1 shifts each lane 16 pixels right; one pixel
    // forward moves an object one pixel right here and half a pixel up in screenY.
    return o.pos - viewStart 
         + (o.lane << 1) 
         + o.sprite.offsetX 
         + scrollX;
  }

  public int screenY(ObjectNode o) {
    return GameMidlet.playAreaTop
         + (o.lane - ((o.pos - viewStart) >> 1)) 
         + o.sprite.offsetY 
         + scrollY;
  }

  // Rebuilds each lane's draw list from its cursor, farthest object first
  public void sortLanes() {

    if (!lanesEnabled) return;

    for (int i = 0; i < GameMidlet.laneCount; i++) {
      ObjectNode h = laneCursors[i];
      ObjectNode z = listHead;
      // Nodes at or beyond viewEnd are never taken. Example: a cursor chain at 8, 16 and 24 with
      // viewEnd 20 gives the draw list 16 then 8.
      int xLimit = viewEnd;
      if (h != null) {
        ObjectNode p;
        do {
          p = h;
          // Each pass finds the farthest node before the one last taken and not past it, building
          // the draw list from farthest to nearest; it ends when the cursor itself is reached.
          while (p.sortedNext != null && p.sortedNext != z && p.sortedNext.pos < xLimit) {
            p = p.sortedNext;
          }
          z.drawNext = p;
          z = p;
          xLimit = p.pos + 1;
        }
        while (p != h);
      }
      // Ends the list; with no cursor the lane's draw list comes out empty.
      z.drawNext = null;
      laneDrawLists[i] = listHead.drawNext;
    }
  }

  public void setPlayer(ObjectNode anObject) {

    player = anObject;
  }

  public void setThreshold(int aThreshold) {

    // Converts a column to pixels and adds playerStartX: column 100 with the default 56 gives 856,
    // which isBeyondThreshold compares with viewStart.
    threshold = (aThreshold << 3) + GameMidlet.playerStartX;
  }

  public boolean isBeyondThreshold() {

    return viewStart > threshold;
  }

  public void scrollTo(int aColumn) {

    resetToColumn(aColumn, false);
  }

  protected void resetToColumn(int aColumn, boolean aForce) {

    // aForce allows a reset before lanes are enabled; scrollTo never forces.
    if (!(lanesEnabled || aForce)) return;

    int x = aColumn << 3;
    for (int i = 0; i < GameMidlet.laneCount; i++) {
      ObjectNode p = laneStarts[i];
      // Each cursor moves to the first node at or past the target column.
      while (p != null && p.pos < x) {
        p = p.sortedNext;
      }
      laneCursors[i] = p;
      laneDrawLists[i] = null;
    }
    viewStart = x;
    viewEnd = x + (GameMidlet.tileColumns << 3);
    player.pos = x;
    scrollX = 0;
    scrollY = -8;
    // The player becomes the only entry in its lane's draw list until the next sort or insert.
    laneDrawLists[(player.lane - 1) >> 3] = player;
    player.drawNext = null;
  }

  public void setLanesEnabled(boolean aState) {
    this.lanesEnabled = aState;
  }

}
