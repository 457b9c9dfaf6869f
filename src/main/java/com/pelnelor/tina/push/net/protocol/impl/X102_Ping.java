/*
 * Carries a payload as command 0x102, sent as header bytes 0x01 0x02 and a length-prefixed array.
 */
package com.pelnelor.tina.push.net.protocol.impl;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class X102_Ping extends Packet
{
	public byte[] payload;

	/**
	 * Stores the given array itself; decode later replaces the field with a fresh array.
	 */
	public X102_Ping(byte[] payload)
	{
		this.payload = payload;
	}

	@Override
	public int getTypeId()
	{
		return 0x102;
	}

	@Override
	protected void encode(DataOutputStream out) throws IOException
	{
		writeBytes(out, payload);
	}

	@Override
	protected void decode(DataInputStream in) throws IOException
	{
		payload = readBytes(in);
	}
}
