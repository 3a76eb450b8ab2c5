/*
 * Stand-in for the Nokia UI API's Sound (no registry serves com.nokia.mid.*). The emulator has no
 * speaker for it: nothing is heard, but each sound keeps the state the game reads, 0 while playing
 * and 1 when stopped. A new sound is stopped; it plays from play() until stop().
 */
package com.nokia.mid.sound;

public class Sound
{
  private int state = 1;

  public Sound(byte[] data, int type)
  {
  }

  /**
   * Ignores loops; never stops by itself, unlike Nokia's.
   */
  public void play(int loops)
  {
    this.state = 0;
  }

  public void stop()
  {
    this.state = 1;
  }

  public int getState()
  {
    return this.state;
  }

  public void setGain(int gain)
  {
  }
}
