/*
 * Puts a fresh game onto level 20 and plays it in god mode until the congratulations Form appears.
 * The tests then check that New Game starts again at level 1 and that the winning score is top of
 * the high score table after exiting and starting again.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class VictoryTest {

  /** Plays out level 20, as a game continued there, up to the congratulations screen. */
  static int win(Handset phone) throws Exception {
    phone.menu();
    GameCanvas game = phone.play("New Game");
    // Puts the just-started game onto level 20, then waits for that level to load before ticking.
    game.startLevel(0, 3, 20, 1);
    Handset.waitFor(() -> !game.loader.isLoading());
    game.godMode = true;
    // levelPhase leaves 20 once the last level is passed.
    Handset.tickUntil(game, () -> game.levelPhase != 20);
    Handset.waitFor(() -> phone.current() instanceof Form);
    assertEquals("Congratulations - you have completed Jedi Dash!", phone.text(0));
    return game.score;
  }

  @Test
  public void newGameAfterWinningPlaysLevelOne() throws Exception {
    Handset phone = new Handset();
    win(phone);
    // OK leaves the congratulations form for the menu.
    phone.command("OK");
    assertEquals(5, phone.menu().size());
    GameCanvas game = phone.play("New Game");
    assertEquals(1, game.levelPhase);
    assertEquals(48 * 8 + GameMidlet.playerStartX, game.board.threshold);
  }

  @Test
  public void theWinningScoreIsInTheHighScoreTableAfterExitAndANewStart() throws Exception {
    Handset phone = new Handset();
    int score = win(phone);
    phone.command("OK");
    phone.exit();

    Handset next = new Handset();
    next.menu();
    next.choose("High Score");
    assertEquals("1: " + score, ((Form) next.current()).get(0).getLabel());
  }
}
