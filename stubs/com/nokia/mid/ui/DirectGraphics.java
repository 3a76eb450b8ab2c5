/*
 * Stand-in for the Nokia UI API's DirectGraphics (no registry serves com.nokia.mid.*): draws flipped
 * images and 4-4-4 RGB pixels through MIDP 2.0's drawRegion and drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
  private Graphics graphics;

  DirectGraphics(Graphics graphics)
  {
    this.graphics = graphics;
  }

  /**
   * Draws the whole image; manipulation 0x2000 flips it left to right, 0x4000 top to bottom.
   */
  public void drawImage(Image image, int x, int y, int anchor, int manipulation)
  {
    boolean horizontal = (manipulation & 0x2000) != 0;
    boolean vertical = (manipulation & 0x4000) != 0;
    // Rotation values (90, 180, 270) are ignored here, unlike Nokia's.
    int transform = Sprite.TRANS_NONE;
    if (horizontal && vertical)
      transform = Sprite.TRANS_ROT180;
    else if (horizontal)
      transform = Sprite.TRANS_MIRROR;
    else if (vertical)
      transform = Sprite.TRANS_MIRROR_ROT180;
    this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }

  /**
   * Draws pixels of format 444 (0x0RGB, four bits a colour) with no manipulation.
   */
  public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height,
      int manipulation, int format)
  {
    int[] rgb = new int[width * height];
    for (int row = 0; row < height; row++)
    {
      for (int col = 0; col < width; col++)
      {
        int pixel = pixels[offset + row * scanlength + col];
        // each four-bit colour is widened to eight bits: 0xF becomes 0xFF
        rgb[row * width + col] = 0xff000000 | ((pixel & 0xf00) * 0x1100) | ((pixel & 0xf0) * 0x110) | ((pixel & 0xf) * 0x11);
      }
    }
    // Alpha is always opaque, so transparency changes nothing here.
    this.graphics.drawRGB(rgb, 0, width, x, y, width, height, transparency);
  }
}
