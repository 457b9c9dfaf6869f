/*
 * Marks command 0xE5; it writes and reads no body fields.
 */
package com.pelnelor.tina.push.net.protocol.impl;

import com.pelnelor.tina.packet.Packet;

public class XE5_LogUploadResult extends Packet
{
	@Override
	public int getTypeId()
	{
		return 0xE5;
	}
}
