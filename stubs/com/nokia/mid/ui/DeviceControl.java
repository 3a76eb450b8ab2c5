/*
 * Stand-in for the Nokia UI API's DeviceControl (no registry serves com.nokia.mid.*). The emulator has
 * no vibration motor, so startVibra always throws IllegalStateException; RaceCanvas.detectPlatform()
 * then takes the device for model 0 (Nokia 3650 key layout).
 */
package com.nokia.mid.ui;

public class DeviceControl
{
  public static void startVibra(int frequency, long duration)
  {
    throw new IllegalStateException("no vibra on this device");
  }
}
