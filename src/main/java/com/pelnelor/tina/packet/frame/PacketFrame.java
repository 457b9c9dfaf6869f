/*
 * Holds one frame's fields and bytes; isFlagClear tests bit value 8, so the default flags value 2
 * counts as clear.
 */
package com.pelnelor.tina.packet.frame;

public final class PacketFrame
{
	public long sequence = -1L;

	public byte priority = -1;

	public byte type;

	public byte flags = 2;

	public boolean compressed;

	public boolean encrypted;

	public byte[] header;

	public byte[] body;

	public boolean isFlagClear()
	{
		return (flags & 8) == 0;
	}
}
