/*
 * Drives the game's menu through one Handset shared by the whole class. The class starts it once
 * and waits for the menu. Before each test it presses Back if the screen is not the titled menu
 * list, so tests start from the menu in any order. Tests check the menu's entries and Exit
 * command, that each information screen opens and Back returns from it, that the sound entry flips
 * on each select, and that a listener set on the midlet sees a command only after the game has
 * acted on it.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

  static Handset phone;

  @BeforeClass
  public static void start() throws Exception {
    phone = new Handset();
    Handset.waitFor(() -> phone.current() instanceof SplashCanvas);
    phone.menu();
  }

  @Before
  public void backToMenu() throws Exception {
    // The title check tells the menu from other lists such as Settings, which is also a List. One
    // Back suffices because every screen a test leaves open is one step from the menu.
    if (!"Jedi Dash".equals(phone.current().getTitle()) || !(phone.current() instanceof List)) {
      phone.command("Back");
    }
  }

  /**
   * Joins the entries in java.util.List's toString form, e.g. "[Sounds On]", so a whole list is
   * compared in one assertion.
   */
  static String entries(List list) {
    java.util.List<String> result = new ArrayList<String>();
    for (int i = 0; i < list.size(); i++) {
      result.add(list.getString(i));
    }
    return result.toString();
  }

  @Test
  public void menuListsItsEntriesAndExit() throws Exception {
    assertEquals("[New Game, Instructions, High Score, Settings, About]", entries(phone.menu()));
    assertEquals(Command.EXIT, phone.find("Exit").getCommandType());
  }

  @Test
  public void eachScreenOpensAndBackReturnsToTheMenu() throws Exception {
    // Each pair is the entry to choose and the title of the screen it opens; About shows the
    // game's name as its title.
    String[][] screens = {{"Instructions", "Instructions"}, {"High Score", "High Score"}, {"About", "Jedi Dash"}};
    for (String[] screen : screens) {
      phone.menu();
      phone.choose(screen[0]);
      assertEquals(screen[1], phone.current().getTitle());
      phone.command("Back");
      phone.menu();
    }
  }

  @Test
  public void settingsSwitchSoundsOffAndOn() throws Exception {
    phone.menu();
    phone.choose("Settings");
    // choose() waits until the current screen is a different object, so each select here must put
    // up a new List whose single entry has the other label.
    assertEquals("[Sounds On]", entries((List) phone.current()));
    phone.choose("Sounds On");
    assertEquals("[Sounds Off]", entries((List) phone.current()));
    phone.choose("Sounds Off");
    assertEquals("[Sounds On]", entries((List) phone.current()));
    phone.command("Back");
    phone.menu();
  }

  @Test
  public void aCallersListenerGetsTheCommandAfterTheGame() throws Exception {
    // Holds the command, the screen and the game's screen id as the listener saw them; it is an
    // array because the lambda can capture only effectively final locals.
    final Object[] seen = new Object[3];
    List menu = phone.menu();
    phone.midlet.setListener((c, s) -> {
      seen[0] = c;
      seen[1] = s;
      try {
        seen[2] = phone.screenId();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    phone.choose("About");
    // choose() returns once the screen changes, which may be before the listener has run, so this
    // waits for it to record a command.
    Handset.waitFor(() -> seen[0] != null);
    // Clears the listener so later tests on the shared Handset do not call it.
    phone.midlet.setListener(null);
    assertSame(List.SELECT_COMMAND, seen[0]);
    assertSame(menu, seen[1]);
    // the game had already opened About (screen 9) when the listener was called
    assertEquals(9, seen[2]);
  }
}
