// Stand-in for the Nokia UI API's DeviceControl, which the handset provides: the backlight is a
// device, so setting it is accepted and does nothing here.
package com.nokia.mid.ui;

public class DeviceControl {

  /**
   * Any num and level are accepted here; Nokia's rejects unsupported values.
   */
  public static void setLights(int num, int level) {
  }
}
