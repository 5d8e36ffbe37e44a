/*
 * Stand-in for the Nokia UI API, which no registry serves; built on MIDP 2.0 for MicroEmulator.
 * DirectUtils: hands out a DirectGraphics that turns ARGB 4444 pixels into ARGB 8888 for
 * Graphics.drawRGB. Manipulations (flips, rotations) are not supported.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			// format is ignored here; Nokia's reads each supported format its own way.
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
			{
				int[] rgb = new int[width * height];
				for (int row = 0; row < height; row++)
				{
					for (int col = 0; col < width; col++)
					{
						int p = pixels[offset + row * scanlength + col] & 0xffff;
						// each 4-bit channel n becomes the 8-bit value n * 17 (0xn -> 0xnn)
						int argb = (((p >> 12) & 0xf) * 0x11 << 24) | (((p >> 8) & 0xf) * 0x11 << 16)
							| (((p >> 4) & 0xf) * 0x11 << 8) | ((p & 0xf) * 0x11);
						rgb[row * width + col] = transparency ? argb : (argb | 0xff000000);
					}
				}
				g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
			}
		};
	}
}
