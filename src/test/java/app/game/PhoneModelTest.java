/*
 * Starts the game on two device descriptions and checks the layout each gets. A 128-pixel-wide
 * screen gets five lanes and colour tiles, and level 1 plays. A 95-pixel screen keeps three lanes,
 * the mono assets and a frame delay of 10.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneModelTest {

  @Test
  public void theNokia7210HasFiveLanesColourArtAndPlaysLevelOne() throws Exception {
    Handset phone = new Handset("--device", "devices/nokia7210.xml");
    assertEquals(128, phone.menu().getWidth());
    assertEquals(5, GameMidlet.laneCount);
    GameCanvas game = phone.play("New Game");
    int[] droid = new int[1];
    // Reads tile 3's top-left pixel; masking with 0xFFFFFF drops the alpha byte so only the RGB
    // value is compared.
    game.loader.getTile(3).image.getRGB(droid, 0, 1, 0, 0, 1, 1);
    assertEquals(0xC02020, droid[0] & 0xFFFFFF);
    // Lane index 4 is the fifth lane, so a non-null start shows level 1 placed objects there.
    assertNotNull(game.board.getLaneStart(4));
    Handset.tick(game, 40);
    assertTrue(game.score > 0);
  }

  @Test
  public void theNokia6310KeepsTheSmallLayoutWithAFasterFrame() throws Exception {
    Handset phone = new Handset("--device", "devices/nokia6310.xml");
    assertEquals(95, phone.menu().getWidth());
    assertEquals(3, GameMidlet.laneCount);
    assertEquals("/res/mono/", GameMidlet.assetPath);
    assertEquals(10, GameMidlet.frameDelay);
  }
}
