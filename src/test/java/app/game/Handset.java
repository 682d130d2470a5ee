package app.game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode, with the records kept in files, and works its
 * screens as a user does.
 */
class Handset {

  /**
   * A condition polled by waitFor and tickUntil; it may throw, since some checks read private
   * fields by reflection.
   */
  interface Check {
    boolean done() throws Exception;
  }

  static {
    // a record store of its own for each test run
    System.setProperty("user.home", System.getProperty("java.io.tmpdir") + "/jedidash-" + System.nanoTime());
  }

  final GameMidlet midlet;
  final DisplayAccess display;

  Handset(String... deviceArgs) throws Exception {
    // The device arguments come first and the fixed ones after, so a test's "--device" file
    // applies. Without "--usesystemclassloader" the game could be loaded by another class loader,
    // and the cast to GameMidlet below would fail.
    String[] args = new String[deviceArgs.length + 4];
    System.arraycopy(deviceArgs, 0, args, 0, deviceArgs.length);
    System.arraycopy(new String[] {"--usesystemclassloader", "--rms", "file", "app.game.GameMidlet"}, 0,
        args, deviceArgs.length, 4);
    Headless.main(args);
    midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
    display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  /**
   * Polls up to 1000 times 10 ms, about ten seconds, then checks once more so a condition met
   * during the last sleep still passes.
   */
  static void waitFor(Check check) throws Exception {
    for (int i = 0; i < 1000 && !check.done(); i++) {
      Thread.sleep(10);
    }
    if (!check.done()) {
      // Names the screen on display, to show where the wait got stuck.
      throw new AssertionError("timed out on " + MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
    }
  }

  /** Exits with the menu's Exit command, as the user does. */
  void exit() throws Exception {
    menu();
    command("Exit");
    // Exit has finished only once the bridge no longer reports this MIDlet.
    waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
  }

  Displayable current() {
    return display.getCurrent();
  }

  /** The screen the game takes itself to be on; it sets this just after showing the screen. */
  int screenId() throws Exception {
    // The field is private, so renaming it in GameMidlet makes this throw NoSuchFieldException.
    Field screenId = GameMidlet.class.getDeclaredField("screenId");
    screenId.setAccessible(true);
    return screenId.getInt(midlet);
  }

  /** Waits for the menu; one shown from another thread answers keys only once the game knows it is up. */
  List menu() throws Exception {
    waitFor(() -> current() instanceof List && "Jedi Dash".equals(current().getTitle())
        && screenId() == GameMidlet.SCREEN_MENU);
    return (List) current();
  }

  /** Picks an entry of the list on screen with the select key. */
  void choose(String entry) throws Exception {
    List list = (List) current();
    for (int i = 0; i < list.size(); i++) {
      if (list.getString(i).equals(entry)) {
        list.setSelectedIndex(i, true);
        display.keyPressed(-5);
        // The entry must lead to a different screen object; one that stays on this List makes the
        // wait time out.
        waitFor(() -> current() != list);
        return;
      }
    }
    throw new AssertionError(entry + " not listed");
  }

  Command find(String label) throws Exception {
    // Displayable has no public way to list its commands, so MicroEmulator's getCommands is called
    // by reflection.
    Method m = Displayable.class.getDeclaredMethod("getCommands");
    m.setAccessible(true);
    for (Object c : (Vector<?>) m.invoke(current())) {
      if (((Command) c).getLabel().equals(label)) {
        return (Command) c;
      }
    }
    throw new AssertionError(label + " not on screen");
  }

  /** Runs the command of that label on the screen, as its soft key does. */
  void command(String label) throws Exception {
    // Goes through the display, so the listener set on the screen gets the command.
    display.commandAction(find(label), current());
  }

  String text(int item) {
    return ((StringItem) ((Form) current()).get(item)).getText();
  }

  /** Chooses the entry and takes over the canvas's timer, so each tick runs when the test says. */
  GameCanvas play(String entry) throws Exception {
    choose(entry);
    GameCanvas game = (GameCanvas) current();
    // The sleep lets a tick already running on the canvas's timer end before the test starts
    // calling run itself.
    game.stopGame();
    Thread.sleep(100);
    waitFor(() -> !game.loader.isLoading());
    // Clearing any message lets loseAllLives and the tests see a new one appear, rather than one
    // left from the start.
    game.message = null;
    return game;
  }

  static void tick(GameCanvas game, int n) {
    for (int i = 0; i < n; i++) {
      game.run();
    }
  }

  static void tickUntil(GameCanvas game, Check check) throws Exception {
    // Bounded by ten seconds of wall-clock time, not by a count of ticks.
    long end = System.currentTimeMillis() + 10000;
    while (!check.done()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("never happened");
      }
      game.run();
    }
  }

  /** Steers into the high wall in the left lane of level 1 until the game is over. */
  static void loseAllLives(GameCanvas game) throws Exception {
    while (game.lives > 0) {
      // Steering is only tried in state 1; 52 is the key code for '4'.
      tickUntil(game, () -> game.state == 1);
      game.keyPressed(52);
      // Taken before waiting, since the lambda needs a fixed value.
      int left = game.lives - 1;
      tickUntil(game, () -> game.lives == left);
    }
    // After the last life the game shows its message, "Game Over" in PlayTest.
    tickUntil(game, () -> game.message != null);
  }

  static void paint(GameCanvas game) {
    game.paint(Image.createImage(GameMidlet.screenWidth, GameMidlet.screenHeight).getGraphics());
  }
}
