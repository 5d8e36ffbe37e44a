/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a device
 * and is not rebuilt: this plain stand-in takes the tone data and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{
	public Sound(byte[] data, int type)
	{
		init(data, type);
	}

	public void init(byte[] data, int type)
	{
	}

	public void play(int loops)
	{
	}
}
