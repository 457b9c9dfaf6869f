/*
 * Marks command 0xE1 with an empty body, since encode is not overridden.
 */
package com.pelnelor.tina.push.net.protocol.impl;

import com.pelnelor.tina.packet.Packet;

public class XE1_LogUploadCmd extends Packet
{
	@Override
	public int getTypeId()
	{
		return 0xE1;
	}
}
