package app.game;

public class ObjectNode {

  public Tile sprite;

  public int lane;
  public int pos;
  public int frame;

  public ObjectNode sortedNext;
  public ObjectNode drawNext;

  /**
   * Lane and position are stored times 8, so lane 1 becomes 8 and position 3 becomes 24.
   */
  public ObjectNode(Tile aSprite, int aLane, int aPos, ObjectNode aNext) {
    this.sprite = aSprite;
    this.lane = aLane << 3;
    this.pos = aPos << 3; 
    // The new node is linked in front of aNext, so building from last to first yields an ascending
    // chain.
    this.sortedNext = aNext;
    drawNext = null;
    frame = 0;
  }

}
