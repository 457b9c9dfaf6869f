/*
 * Converts packets to frames and back. toFrame puts the command in a two-byte header and lets the
 * subclass's encode fill the body. fromFrame rebuilds the command, asks PacketFactory for a blank
 * instance and lets decode refill its fields. The static helpers define the shared field format: a
 * four-byte length then raw bytes, with strings as UTF-8.
 */
package com.pelnelor.tina.packet;

import base.tina.core.task.event.Event;

import com.pelnelor.tina.packet.codec.PacketFactory;
import com.pelnelor.tina.packet.frame.PacketFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One command of the push protocol. On the wire a packet is one frame: the header holds the
 * command as two bytes (big-endian), the body holds the fields that encode writes.
 */
public abstract class Packet extends Event
{
	/**
	 * This is only a capacity hint for the encode buffer; 0 or less falls back to 32 bytes.
	 */
	protected int size;

	public void setSize(int size)
	{
		this.size = size;
	}

	protected void encode(DataOutputStream out) throws IOException
	{
	}

	protected void decode(DataInputStream in) throws IOException
	{
	}

	public final PacketFrame toFrame()
	{
		PacketFrame frame = new PacketFrame();
		int command = getTypeId();
		// Only the low 16 bits of the command survive, so 0x103 becomes 0x01 0x03.
		frame.header = new byte[] { (byte) (command >> 8), (byte) command };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(size > 0 ? size : 32);
		try {
			encode(new DataOutputStream(bytes));
		}
		catch (IOException e) {
			throw new IllegalStateException(e);
		}
		frame.body = bytes.toByteArray();
		return frame;
	}

	/**
	 * Returns null for a command that PacketFactory does not know.
	 */
	public static Packet fromFrame(PacketFrame frame) throws IOException
	{
		// Masking reads each byte as unsigned, so 0x01 0x03 becomes 0x103 again and bytes of 0x80
		// or more do not turn negative.
		int command = ((frame.header[0] & 0xFF) << 8) | (frame.header[1] & 0xFF);
		Packet packet = PacketFactory.create(command);
		// A frame with no body leaves the new packet's fields at their defaults.
		if (packet != null && frame.body != null) packet.decode(new DataInputStream(new ByteArrayInputStream(frame.body)));
		return packet;
	}

	protected static void writeBytes(DataOutputStream out, byte[] data) throws IOException
	{
		if (data == null) {
			// The -1 marks null, which keeps null and an empty array (length 0) distinct on the
			// wire.
			out.writeInt(-1);
			return;
		}
		out.writeInt(data.length);
		out.write(data);
	}

	protected static byte[] readBytes(DataInputStream in) throws IOException
	{
		int length = in.readInt();
		if (length < 0) return null;
		byte[] data = new byte[length];
		in.readFully(data);
		return data;
	}

	protected static void writeString(DataOutputStream out, String text) throws IOException
	{
		writeBytes(out, text == null ? null : text.getBytes("UTF-8"));
	}

	protected static String readString(DataInputStream in) throws IOException
	{
		byte[] data = readBytes(in);
		return data == null ? null : new String(data, "UTF-8");
	}
}
