/*
 * Each test plays, leaves through the menu's Exit, then starts a second Handset in the same JVM.
 * It shares the file-based record store that Handset's static block places under a per-run
 * user.home. One test checks the store's ten records and that the sound setting and high score
 * come back. The other checks that a game left in level 2 returns as Continue.
 */
package app.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

  @Test
  public void exitSavesTenRecordsAndTheNextStartGetsSoundAndHighScoresBack() throws Exception {
    Handset phone = new Handset();
    phone.menu();
    phone.choose("Settings");
    // Flipping the sound setting from its default shows the next start read it from the store.
    phone.choose("Sounds On");
    phone.command("Back");
    phone.menu();
    GameCanvas game = phone.play("New Game");
    Handset.loseAllLives(game);
    int score = game.score;
    Handset.tickUntil(game, () -> game.message == null);
    // The extra tick takes the game to the menu, from which exit() leaves.
    game.run();
    phone.exit();

    // Opening with create set to false fails unless exit() wrote the store.
    RecordStore store = RecordStore.openRecordStore("JediDash", false);
    assertEquals(10, store.getNumRecords());
    store.closeRecordStore();

    Handset next = new Handset();
    next.menu();
    next.choose("Settings");
    assertEquals("Sounds Off", ((List) next.current()).getString(0));
    next.command("Back");
    next.menu();
    next.choose("High Score");
    assertEquals("1: " + score, ((Form) next.current()).get(0).getLabel());
  }

  @Test
  public void aGameExitedInLevelTwoComesBackAsContinueWithTheScoreItHadThere() throws Exception {
    Handset phone = new Handset();
    phone.menu();
    GameCanvas game = phone.play("New Game");
    game.godMode = true;
    Handset.tickUntil(game, () -> game.levelPhase == 2);
    // The score on entering level 2 is what Continue must restore, though 100 more ticks are
    // played there.
    int score = game.score;
    Handset.waitFor(() -> !game.loader.isLoading());
    Handset.tick(game, 100);
    phone.display.keyPressed(48);
    phone.exit();

    Handset next = new Handset();
    assertEquals("Continue", next.menu().getString(0));
    GameCanvas again = next.play("Continue");
    assertEquals(2, again.levelPhase);
    assertEquals(score, again.score);
  }
}
