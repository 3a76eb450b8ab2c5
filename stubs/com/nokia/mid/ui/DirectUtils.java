/*
 * Stand-in for the Nokia UI API's DirectUtils (no registry serves com.nokia.mid.*): hands out the
 * DirectGraphics that draws through a MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
  public static DirectGraphics getDirectGraphics(Graphics graphics)
  {
    return new DirectGraphics(graphics);
  }
}
