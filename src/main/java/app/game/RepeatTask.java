package app.game;

import java.util.Timer;
import java.util.TimerTask;

/**  
 * Creates a simple task that repeatedly runs
 */
public class RepeatTask extends TimerTask {
 
  private Runnable action;
  private Timer timer;
  
  /**
   * Construct 
   * @param action what is to be run
   */
  RepeatTask(Runnable action) {
    this.action = action;
    timer = new Timer();
    // Starts at once and repeats every frameDelay milliseconds from the layout setting.
    timer.schedule(this, 0, GameMidlet.frameDelay);
  }
  
  /**
   * Run the provided target's own run method
   */
  public void run() {
    action.run();
  }

  /**
   * Stop the timer task
   */
  void cancelTask() {
    // A second cancel does nothing once the timer has been cleared.
    if (timer == null) {
      return;
    }
    
    cancel();
    timer.cancel();
    timer = null;
  }

}
