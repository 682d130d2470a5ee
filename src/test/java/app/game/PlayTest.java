/*
 * Plays level 1 through one shared Handset. Before each test a fresh game starts from the menu
 * with play(), which stops the canvas's timer, so each tick is a direct call to run(). The tests
 * send keys straight to the canvas: 52 and 53 change lane, 54 jumps and 57 swings. They then tick
 * until a condition holds, with tickUntil failing after ten seconds. God mode is off unless a test
 * turns it on to get past obstacles.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Level 1 in the mono layout: lane 0 has a high wall at tile 16, lane 1 a low wall at 8 and a droid at 24. */
public class PlayTest {

  static Handset phone;
  GameCanvas game;

  @BeforeClass
  public static void start() throws Exception {
    phone = new Handset();
  }

  @Before
  public void newGame() throws Exception {
    // A test may end in mid-game; key 48 sent through the display leaves the canvas, so menu()
    // below can find the menu.
    if (phone.current() instanceof GameCanvas) {
      phone.display.keyPressed(48);
    }
    phone.menu();
    game = phone.play("New Game");
    game.godMode = false;
  }

  /**
   * Follows the lane's objects from its start through sortedNext and returns the first whose
   * sprite has the given type.
   */
  ObjectNode object(int lane, int type) {
    ObjectNode o = game.board.getLaneStart(lane);
    while (o.sprite.type != type) {
      o = o.sortedNext;
    }
    return o;
  }

  /** How many tiles o lies ahead of the tile the player is checked against. */
  int ahead(ObjectNode o) {
    // Positions are in pixels, 8 to a tile; adding 7 rounds the player's tile up. E.g. player 180
    // gives (187 >> 3) = 23 and object 200 gives 25, so the object is 2 tiles ahead.
    return (o.pos >> 3) - ((game.player.pos + 7) >> 3);
  }

  @Test
  public void newGameLoadsLevelOneAndTheScoreRisesAsTheBoardScrolls() throws Exception {
    assertEquals(1, game.levelPhase);
    // Level 1 ends 48 tiles, 384 pixels, past the player's start offset; level 2 uses 56 tiles.
    assertEquals(48 * 8 + GameMidlet.playerStartX, game.board.threshold);
    assertEquals(3, game.lives);
    int start = game.player.pos;
    Handset.tick(game, 40);
    assertTrue(game.score > 0);
    assertTrue(game.player.pos > start);
  }

  @Test
  public void runningIntoAHighWallCostsALifeAndStartsTheLevelAgain() throws Exception {
    game.keyPressed(52);
    Handset.tickUntil(game, () -> game.lives == 2);
    // The life is lost first and the restarted level reaches state 1 later. It puts the player
    // tileColumns tiles behind position 0, in lane 14.
    Handset.tickUntil(game, () -> game.state == 1);
    assertEquals(1, game.levelPhase);
    assertEquals(-GameMidlet.tileColumns * 8, game.player.pos);
    assertEquals(14, game.player.lane);
  }

  @Test
  public void theLastLifeEndsInGameOverThenTheMenuWithTheScoreInTheTable() throws Exception {
    Handset.loseAllLives(game);
    assertEquals("Game Over", game.message);
    int score = game.score;
    Handset.tickUntil(game, () -> game.message == null);
    // One more tick after the message clears lets the game leave for the menu.
    game.run();
    assertEquals(5, phone.menu().size());
    phone.choose("High Score");
    // The first item's label is the rank, then the score.
    assertEquals("1: " + score, ((Form) phone.current()).get(0).getLabel());
    phone.command("Back");
  }

  @Test
  public void passingTheLevelsEndAddsTheBonusAndLoadsTheNextLevel() throws Exception {
    game.godMode = true;
    int before = 0;
    // before keeps the score from the last tick still in level 1, so the final tick's rise must be
    // exactly moveSpeed * 10 plus 600.
    while (game.levelPhase == 1) {
      before = game.score;
      game.run();
    }
    assertEquals(before + game.moveSpeed * 10 + 3 * 1 * 200, game.score);
    assertEquals(game.score, game.midlet.savedProgress);
    Handset.waitFor(() -> !game.loader.isLoading());
    assertEquals(56 * 8 + GameMidlet.playerStartX, game.board.threshold);
  }

  @Test
  public void sixJumpsALowWallAndNineDeflectsADroidsBlastThenDestroysIt() throws Exception {
    ObjectNode wall = object(1, 1);
    // Jumps once the wall is within 14 pixels, then waits until the player is a tile past it and
    // back in state 1.
    Handset.tickUntil(game, () -> wall.pos - game.player.pos <= 14);
    game.keyPressed(54);
    Handset.tickUntil(game, () -> game.player.pos > wall.pos + 8 && game.state == 1);
    assertEquals(3, game.lives);

    ObjectNode droid = object(1, 4);
    // The droid's blast is the actor that appears after actorHead.
    Handset.tickUntil(game, () -> game.actorHead.sortedNext != null);
    ObjectNode blast = game.actorHead.sortedNext;
    // Swinging with the blast 2 tiles ahead removes it within six ticks.
    Handset.tickUntil(game, () -> ahead(blast) <= 2);
    game.keyPressed(57);
    Handset.tick(game, 6);
    assertNull(game.actorHead.sortedNext);

    Handset.tickUntil(game, () -> ahead(droid) <= 2);
    int before = game.score;
    game.keyPressed(57);
    Handset.tick(game, 6);
    assertSame(game.destroyedTile, droid.sprite);
    // With stage 5 this is at least 1000 points.
    assertTrue(game.score - before >= game.stage * 200);
    Handset.tickUntil(game, () -> game.player.pos > droid.pos + 8);
    assertEquals(3, game.lives);
  }

  @Test
  public void nineDestroysADroidThatStepsIntoTheTileAheadDuringTheSwing() throws Exception {
    game.godMode = true;
    ObjectNode droid = object(1, 4);
    // Waits for the last tick of a move cycle when, two steps ahead, the player's tile is the
    // droid's, so the droid lands in the tile ahead during the swing. God mode covers the
    // approach.
    Handset.tickUntil(game, () -> game.moveCycle.count + 1 >= game.moveCycle.end
        && ((game.player.pos + game.moveSpeed * 2 + 7) >> 3) == (droid.pos >> 3));
    game.godMode = false;
    droid.frame = 30; // holds its fire, which would hit the player point-blank here
    game.keyPressed(57);
    Handset.tick(game, 6);
    assertSame(game.destroyedTile, droid.sprite);
    Handset.tickUntil(game, () -> game.player.pos > droid.pos + 8);
    assertEquals(3, game.lives);
  }

  @Test
  public void movingLeftAtLevelTypeFiveEndsInTheLeftLaneAndPlayGoesOn() throws Exception {
    assertEquals(5, game.stage);
    game.keyPressed(52);
    Handset.tickUntil(game, () -> game.state == 1);
    // Lanes are 8 apart; 52 takes the player from 14 to 6, then each 53 adds 8.
    assertEquals(6, game.player.lane);
    for (int lane : new int[] {14, 22}) {
      game.keyPressed(53);
      Handset.tickUntil(game, () -> game.state == 1);
      assertEquals(lane, game.player.lane);
    }
    int score = game.score;
    Handset.tick(game, 20);
    assertTrue(game.score > score);
  }

  @Test
  public void aBonusLifeEveryFortyThousandPointsUpToFive() throws Exception {
    game.score = 40000;
    // Paint checks the score for bonus lives: 40000 gives a fourth life and 80000 a fifth. At
    // five, nextBonusScore becomes Integer.MAX_VALUE, so 120000 adds none.
    Handset.paint(game);
    assertEquals(4, game.lives);
    game.score = 80000;
    Handset.paint(game);
    game.score = 120000;
    Handset.paint(game);
    assertEquals(5, game.lives);
    assertEquals(Integer.MAX_VALUE, game.nextBonusScore);
  }

  @Test
  public void everySoundTheGamePlaysIsAWholeEntryOfTheToneTable() throws Exception {
    for (int seek : new int[] {0, 16, 45, 63, 85, 107, 121, 139, 158, 175, 192}) {
      game.playSound(seek);
    }
    assertNotNull(game.sound);

    // a tone of 200 bytes: the low length byte is past 127
    byte[] table = GameCanvas.soundData;
    // Two length bytes and 200 tone bytes. As a byte, 200 is stored as -56, and the call returns
    // normally only if playSound takes it as 200.
    GameCanvas.soundData = new byte[202];
    GameCanvas.soundData[1] = (byte) 200;
    try {
      game.playSound(0);
    } finally {
      // soundData is static, so the real table must come back for other tests.
      GameCanvas.soundData = table;
    }
  }
}
