/*
 * Stand-in for the Nokia UI API, which no registry serves; built on MIDP 2.0 for MicroEmulator.
 * DirectGraphics: draws raw pixel data; only the 16-bit ARGB 4444 format that the game uses.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	int TYPE_USHORT_4444_ARGB = 4444;

	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format);
}
