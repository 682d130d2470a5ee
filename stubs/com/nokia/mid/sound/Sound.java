// Stand-in for the Nokia UI API's Sound, the handset's tone player, which the handset provides:
// the player is a device, so loading and playing a tone are accepted and do nothing here.
package com.nokia.mid.sound;

public class Sound {

  public static final int FORMAT_TONE = 1;

  /**
   * Tone data is never checked here; Nokia's Sound rejects unsupported data.
   */
  public Sound(byte[] data, int type) {
  }

  public void init(byte[] data, int type) {
  }

  public void play(int loop) {
  }
}
