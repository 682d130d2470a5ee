/*
 * Runs the game's MIDlet lifecycle: startApp sizes the layout statics from the platform property,
 * builds the canvas, restores sound, lights, high scores and any level in progress from the
 * "JediDash" record store, then shows a two-image splash that ends on the main menu. commandAction
 * routes each command by the screenId of the screen last shown, and pauseApp and destroyApp write
 * the state back. Saved data is ten decimal-string records held in an eleven-int array whose index
 * 0 is unused. The live high score table changes as play goes on, while the saved copy changes
 * only in rememberProgress.
 */
package app.game;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements CommandListener{

  // ***** configuration
  
  public static final boolean ENABLED = true; 
  
  public static final boolean FLAG_OFF = false; 
  
  public static final boolean FLAG_UNUSED = false;
    
  // when 1, sprite clips are widened by one pixel
  public static int clipPad = 0;
    
  // ***** Variables and constants
  
  // screens
  public static final int SCREEN_NONE = 0;
  public static final int SCREEN_MENU = 1;
  public static final int SCREEN_INSTRUCTIONS = 2;
  
  private GameCanvas game;
  private int screenId;
  private CommandListener listener;

  /**
   * Kept in descending order by recordHighScore, so index 0 holds the best score.
   */
  protected int[] highScores; // top 3
  /**
   * Slot that the current game's score already occupies in highScores, or -1 when it holds none;
   * recordHighScore keeps updating that slot.
   */
  protected int highScoreIndex = -1;
  /**
   * Score captured by the last rememberProgress call; saveGame stores this rather than the live
   * score.
   */
  protected int savedProgress = 0;
  protected int savedHighScoreIndex = -1;
  /**
   * Copy of highScores taken at the last rememberProgress; only this copy is written to the store.
   */
  protected int[] savedHighScores;
  
  // layout variables
  public static int frameDelay;
  /**
   * Playfield reads these statics in its field initialisers, so initLayout must run before any
   * Playfield is created.
   */
  public static int screenWidth;
  public static int screenHeight;
  public static int tileColumns;
  public static int hudHeight;
  public static int playAreaTop;
  public static int lineSpacing;
  public static int titleY;
  public static int playerStartX;
  public static int laneCount;
  public static int tileRows;
  public static String assetPath;

  // ***** Layout
  
  protected void initLayout() {
    
    // defaults, overridden per phone model below
    String platform = System.getProperty("microedition.platform");
    // An absent property becomes empty so the startsWith checks below fail and the defaults stay.
    if (platform == null) {
      platform = "";
    }
    frameDelay = 50;
    screenWidth = 95;
    screenHeight = 65;
    laneCount = 3;
    // With the default 65-pixel height this puts the play area top at 33.
    playAreaTop = screenHeight - 32;
    hudHeight = 12;
    lineSpacing = 15;
    titleY = 22;
    playerStartX = 56;
    assetPath = "/res/mono/";
    if (platform.startsWith("Nokia6310")) {
      frameDelay = 10;
    }
    if (platform.startsWith("Nokia7210")) {
      frameDelay = 10;
      screenWidth = 128;
      screenHeight = 128;
      laneCount = 5;
      playAreaTop = screenHeight - 56;
      hudHeight = 18;
      lineSpacing = 20;
      titleY = 65;
      playerStartX = 80;
      assetPath = "/res/colour/";
    }
    // Buffer size in 8-pixel tiles with spare columns and rows for scrolling: the default 95x65
    // screen gives 15 columns and 10 rows, the 128x128 screen 20 and 18.
    tileColumns = (screenWidth / 8) + 4;
    tileRows = (screenHeight / 8) + 2;
  }
  
  // ***** MIDLet methods
  
  public void startApp() {  
    
    // The splash constructor throws IOException when an image fails to load; any exception here
    // skips the splash and goes straight to the menu.
    try {
  
      // Initialise layout variables (dependant on phone model) 
      initLayout();
      
      // Create game canvas on startup
      game = new GameCanvas(this);
      
      // Created before loadGame, which fills both tables from the stored records.
      highScores = new int[3];
      savedHighScores = new int[3];
      for (int i = 0; i < highScores.length; i++) {
        highScores[i] = 0;
        savedHighScores[i] = 0;
      }
      
      // Load game progress and high scores
      loadGame(); 
      
      // SCREEN_NONE matches no case in commandAction, so commands during the splash reach only the
      // EXIT check and the forwarded listener.
      screenId = SCREEN_NONE;
      // Each splash image stays up for 1500 ms before the splash moves on, ending with showMenu.
      SplashCanvas splash = new SplashCanvas(this, 1500, assetPath + "nokia.png", assetPath + "splash.png");
      Display.getDisplay(this).setCurrent(splash);      
      splash.start(); // Start the splash sequence
    
    }
    catch (Exception e) { 
      showMenu(); 
    }
  }

  public void pauseApp() {
    // Saving comes before the canvas is dropped, since saveGame reads lives, stage and settings
    // from it.
    saveGame();
    game.stopGame();
    game = null;
    highScores = null;
    System.gc();
  }

  public void destroyApp(boolean unconditional) {
    // A paused app has already saved and dropped its canvas.
    if (game != null) {
      saveGame();
      Display.getDisplay(this).setCurrent(null);
      game.stopGame();
    }
    game = null;
    System.gc();
    notifyDestroyed();
  }

  // ***** Screen
  
  public void setListener(CommandListener l) {
    listener = l;
  }

  /**
   * With back true a Back command is added; commandAction sends every BACK-type command to the
   * menu, and id is the value it switches on.
   */
  protected void showScreen (Displayable screen, int id, boolean back) {
    if (back) {
      screen.addCommand(new Command("Back", Command.BACK, 1));
    } 
    screen.setCommandListener(this);
    Display.getDisplay(this).setCurrent(screen);
    screenId = id;
  }

  public void showMenu() {
    game.stopGame();
    List screen = new List("Jedi Dash", List.IMPLICIT);
    // Continue is listed only when the canvas still reports a game in progress, which shifts the
    // indexes of the other entries.
    if (game.isRunning()) {
      screen.append("Continue", null);
    }
    screen.append("New Game", null);
    screen.append("Instructions", null);
    screen.append("High Score", null);
    screen.append("Settings", null);
    screen.append("About", null);
    screen.addCommand(new Command("Exit", Command.EXIT, 1));
    showScreen(screen, SCREEN_MENU, false);
  }

  protected void showInstructions()
  {
    Form form = new Form("Instructions");
    form.append("Navigate your Jedi through the training simulation. The further you progress the higher your score.");
    form.append("Controls: 4 - Move left/up 5 - Move right/down 6 - Jump 9 - Swing lightsaber/deflect blasts.");
    form.append("You have 3 lives.  A life is lost when you collide with an obstacle fall into a pit or are hit by a blast from a droid.");
    form.append("Low walls and short pits can be jumped.  High walls and longer pits must be avoided.");
    form.append("Use your lightsaber both to deflect blasts from droids and destroy them.  Extra points are awarded for each droid destroyed.");
    showScreen(form, SCREEN_INSTRUCTIONS, true);
  }
  
  protected void showHighScores() {
    // Folds the live score into the table first, so a game in progress shows its current standing.
    recordHighScore();
    Form form = new Form("High Score");
    for (int i = 0; i < 3; i++) {
      // An ImageItem with no image serves as a text line; LAYOUT_NEWLINE_BEFORE puts each rank on
      // its own row.
      ImageItem item = new ImageItem(""+(i+1)+": "+highScores[i], null, ImageItem.LAYOUT_NEWLINE_BEFORE, null);
      form.append(item);
    }
    showScreen(form, 3, true);
  }

  protected void showSettings() {
    List screen = new List("Settings", List.IMPLICIT);
    if (game.soundOn) {
      screen.append("Sounds On", null);
    } else {
      screen.append("Sounds Off", null);
    }
    showScreen(screen, 4, true);
  }

  protected void showCredits() {
    Form form = new Form("Jedi Dash");
    form.append("Copyright \u00A9 2002 Example Handsets. All rights reserved.  All STAR WARS-related property \u00A9 2002 Sample Interactive Inc.  \u00A9 2002 Demo Pictures Inc. & TM.    All Rights Reserved.");
    showScreen(form, 9, true);
  }

  protected void showVictory() {
    game.stopGame();
    Form form = new Form("Jedi Dash");
    form.append("Congratulations - you have completed Jedi Dash!");
    // OK has the BACK type so it returns to the menu through commandAction; back is false so no
    // second Back command is added.
    form.addCommand(new Command("OK", Command.BACK, 1));
    showScreen(form, 8, false);
  }

  protected void startGame() {
    game.startGame();
    game.showMessage("Get Ready!", 2000);
    Display.getDisplay(this).setCurrent(game);
  }

  // ***** Command handler
  
  public void commandAction(Command c, Displayable s) {
    // Any BACK command returns here, before the screen switch and without reaching the forwarded
    // listener.
    if (c.getCommandType() == Command.BACK) {
      showMenu(); return;
    }
    switch (screenId) {
      case SCREEN_MENU:
        if (c == List.SELECT_COMMAND) {
          // Adding 1 when no game is running maps the list without Continue onto the same case
          // numbers: selecting index 0 (New Game) gives case 1, which restarts before starting.
          switch (((List)s).getSelectedIndex() + (game.isRunning() ? 0 : 1)) {
            case 0: startGame(); break;
            case 1: game.restart(); startGame(); break;
            case 2: showInstructions(); break;
            case 3: showHighScores(); break;
            case 4: showSettings(); break;
            case 5: showCredits(); break;
          }
        }
        break;
      case 4:
        if (c == List.SELECT_COMMAND) {
          switch (((List)s).getSelectedIndex()) {
            case 0: 
              // Index 0 toggles sound, plays a sound and rebuilds the screen so its label shows
              // the new state.
              game.setSoundOn(! game.soundOn);
              game.playSound(192);
              showSettings(); 
              break;
          }
        } 
        break;
    }
    // Exit goes through destroyApp so the state is saved and the canvas stopped.
    if (c.getCommandType() == Command.EXIT) {
      destroyApp(false);
      notifyDestroyed();
    }
    if (listener == null) {
      return;
    }
    // Every command that is not of BACK type is also passed on to the registered listener.
    listener.commandAction(c, s);
  }
  
  // ***** Persistence
  
  protected int[] loadRecords(String aRecordStoreName) {
    boolean error = false;
    int[] result = null;
    try {
      RecordStore database = RecordStore.openRecordStore(aRecordStoreName, true);
      int n = database.getNumRecords();
      if (n > 0) {        
        // One slot longer than the record count so record ID i lands at index i, leaving index 0
        // unused; this assumes IDs run from 1 to n without gaps.
        result = new int[n + 1];
        for (int i = 1; i <= n; i++) {
          try {
            result[i] = Integer.parseInt(new String(database.getRecord(i)));
          } catch (Exception e) { 
            error = true;
          }
        }
      }
      database.closeRecordStore();
    } catch (Exception e2) {
      error = true;
    }
    // Any failed parse or store operation discards all values; an empty store also yields null.
    if (error) {
      result = null;
    }
    return result;
  }

  protected boolean saveRecords(String aRecordStoreName, int data[]) {
    boolean error = false;
    int n = 0;
    RecordStore database = null;
    try {
      database = RecordStore.openRecordStore(aRecordStoreName, true);
      n = database.getNumRecords();
      // Index 0 is skipped to match loadRecords; existing records are overwritten and later ones
      // appended, relying on addRecord handing out the next ID in sequence.
      for (int i = 1; i < data.length; i ++) {
        byte[] bytes = ("" + data[i]).getBytes();
        if (i > n) {
          database.addRecord(bytes, 0, bytes.length);
        } else {
          database.setRecord(i, bytes, 0, bytes.length);
        }
      }
      database.closeRecordStore();
    } catch (Exception e) {
      error = true;
      // If opening failed, database is null and this inner catch absorbs the resulting exception.
      try {
        database.closeRecordStore();
      } catch (Exception e2) {
      }
    }
    return !(error);
  }
  
  protected void loadGame() {
    int[] data = loadRecords("JediDash");
    // Eleven entries means exactly the ten records saveGame writes; any other count starts a fresh
    // game.
    if (data != null && data.length == 11) {
      game.setSoundOn(data[6] == 1);
      game.lightsOn = data[7] == 1;
      for (int i = 0; i < 3; i++) {
        highScores[i] = data[8 + i];
        savedHighScores[i] = data[8 + i];
      }
      // A nonzero saved score means a level was in progress; its high score slot is restored so
      // play keeps updating the same entry.
      if (data[1] != 0) {
        // score, lives, level phase, stage
        highScoreIndex = data[5];
        game.startLevel(data[1], data[2], data[3], data[4]);
      } else {
        game.restart();        
      }
    } else {
      game.restart();
    }
  }

  protected void saveGame()  {
    int[] data = new int[11];
    for (int i = 0; i < data.length; i++) {
      data[i] = 0;
    }
    if (game.isRunning()) {
      // score, lives, level phase, stage
      data[1] = savedProgress;
      data[2] = game.lives;
      data[3] = game.levelPhase;
      data[4] = game.stage;
      data[5] = savedHighScoreIndex;
    } else {
      // Without a running game no slot is claimed, so a later load starts with none.
      data[5] = -1;      
    }
    data[6] = game.soundOn ? 1 : 0;
    data[7] = game.lightsOn ? 1 : 0;
    // Updates only the live table; the scores written below come from the rememberProgress
    // snapshot.
    recordHighScore();
    for (int i = 0; i < 3; i++) {
      data[8 + i] = savedHighScores[i];
    }
    saveRecords("JediDash", data);
  }

  /**
   * If the current score holds a slot, that slot is overwritten and bubbled upward within slots 0
   * to it; otherwise the score is inserted into the full table, dropping the last entry. Example:
   * [500,300,100] with no slot and score 350 becomes [500,350,300] with slot 1; when the score
   * reaches 600, slot 1 takes 600, passes 500, and the table becomes [600,500,300] with slot 0.
   */
  protected void recordHighScore() {
    int score = game.score;
    int last = 2;
    if (highScoreIndex >= 0 && highScoreIndex < 3) {
      highScores[highScoreIndex] = score;
      last = highScoreIndex;
    }
    for (int i = 0; i <= last; i++) {
      if (score > highScores[i]) {
        for (int j = last; j > i; j--) {
          highScores[j] = highScores[j - 1];
        }
        highScores[i] = score;
        highScoreIndex = i;
        break;
      }
    }
  }
  
  /**
   * Returns Integer.MAX_VALUE when the current game already holds first place or no positive top
   * score exists, otherwise the best score in the table.
   */
  public int getTopScore() {
    recordHighScore();
    int result = 0;
    if (highScoreIndex == 0) {
      result = Integer.MAX_VALUE;
    } else {
      result = highScores[0];
    }
    // No positive top score recorded yet
    if (result <= 0) {
      result = Integer.MAX_VALUE;
    }
    return result;
  }
  
  public void resetHighScoreIndex() {
    highScoreIndex = -1;
  }
  
  /**
   * Checkpoint of the score, its slot and the whole table, which saveGame writes instead of the
   * live values.
   */
  public void rememberProgress() {
    savedProgress = game.score;
    savedHighScoreIndex = highScoreIndex;
    for (int i = 0; i < 3; i++) {
      savedHighScores[i] = highScores[i];
    }
  }
  
  public void showMessage(String aText) {
    game.stopGame();
    Form form = new Form("Jedi Dash");
    form.append(aText);
    form.addCommand(new Command("OK", Command.BACK, 1));
    // Id 10 matches no case in commandAction; the OK button returns to the menu as a BACK command.
    showScreen(form, 10, false);    
  }

}
