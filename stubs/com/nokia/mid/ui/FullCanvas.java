// Stand-in for the Nokia UI API's FullCanvas, which the handset provides: a Canvas that takes the
// whole screen (MIDP 2.0's full-screen mode), so every key, the soft keys included, reaches
// keyPressed.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here; Nokia's FullCanvas throws IllegalStateException on addCommand.
 */
public abstract class FullCanvas extends Canvas {

  protected FullCanvas() {
    setFullScreenMode(true);
  }
}
