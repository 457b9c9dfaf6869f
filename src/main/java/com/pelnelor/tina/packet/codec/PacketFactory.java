/*
 * Maps a protocol command number to a new packet instance and stamps it with a size from a static
 * table. Handshake packets take commands 0 to 4, command packets follow, and 256 and above cover
 * the hello, ack and ping packets.
 */
package com.pelnelor.tina.packet.codec;

import com.pelnelor.tina.net.protocol.packet.command.EncryptRequestPacket;
import com.pelnelor.tina.net.protocol.packet.command.HelloPacket;
import com.pelnelor.tina.net.protocol.packet.command.RegisterPacket;
import com.pelnelor.tina.net.protocol.packet.command.X05AckPacket;
import com.pelnelor.tina.net.protocol.packet.command.X05Packet;
import com.pelnelor.tina.net.protocol.packet.command.X07Packet;
import com.pelnelor.tina.net.protocol.packet.command.X10Packet;
import com.pelnelor.tina.net.protocol.packet.command.X11Packet;
import com.pelnelor.tina.net.protocol.packet.command.X21Packet;
import com.pelnelor.tina.net.protocol.packet.command.X23Packet;
import com.pelnelor.tina.net.protocol.packet.command.X24Packet;
import com.pelnelor.tina.net.protocol.packet.command.X25Packet;
import com.pelnelor.tina.net.protocol.packet.command.X27Packet;
import com.pelnelor.tina.net.protocol.packet.command.X31Packet;
import com.pelnelor.tina.net.protocol.packet.command.X32Packet;
import com.pelnelor.tina.net.protocol.packet.command.X33Packet;
import com.pelnelor.tina.net.protocol.packet.handshake.Ack;
import com.pelnelor.tina.net.protocol.packet.handshake.EncryptFinish;
import com.pelnelor.tina.net.protocol.packet.handshake.EncryptResponse;
import com.pelnelor.tina.net.protocol.packet.handshake.KeyExchange;
import com.pelnelor.tina.net.protocol.packet.handshake.SeedKey;
import com.pelnelor.tina.packet.Packet;
import com.pelnelor.tina.push.net.protocol.impl.X102_Ping;
import com.pelnelor.tina.push.net.protocol.impl.XE1_LogUploadCmd;
import com.pelnelor.tina.push.net.protocol.impl.XE5_LogUploadResult;

import java.util.HashMap;

public final class PacketFactory
{
	/**
	 * Private and read only in this class. With no entries added here, every lookup returns null
	 * and each packet gets size 0.
	 */
	private static final HashMap<Integer, Integer> sizes = new HashMap<>();

	/**
	 * 根据命令号创建对应的数据包
	 */
	public static final Packet create(int command)
	{
		Packet ret = null;
		Integer size = sizes.get(command);
		// Class prefixes follow the command in hex: 16 builds X10Packet, 33 builds X21Packet, 225
		// builds XE1_LogUploadCmd and 258 builds X102_Ping. Any unlisted command leaves ret null,
		// which is returned as is, so callers must check for null.
		switch (command) {

		case 0:
			ret = new EncryptRequestPacket();
			break;

		case 1:
			ret = new KeyExchange();
			break;

		case 2:
			ret = new SeedKey();
			break;

		case 3:
			ret = new EncryptResponse();
			break;

		case 4:
			ret = new EncryptFinish();
			break;

		case 5:
			ret = new X05Packet();
			break;

		case 6:
			ret = new RegisterPacket();
			break;

		case 7:
			ret = new X07Packet();
			break;

		case 16:
			ret = new X10Packet();
			break;

		case 17:
			ret = new X11Packet();
			break;

		case 33:
			ret = new X21Packet();
			break;

		case 35:
			ret = new X23Packet();
			break;

		case 36:
			ret = new X24Packet();
			break;

		case 37:
			ret = new X25Packet();
			break;

		case 39:
			ret = new X27Packet();
			break;

		case 49:
			ret = new X31Packet();
			break;

		case 50:
			ret = new X32Packet();
			break;

		case 51:
			ret = new X33Packet();
			break;

		case 225:
			ret = new XE1_LogUploadCmd();
			break;

		case 229:
			ret = new XE5_LogUploadResult();
			break;

		case 256:
			ret = new HelloPacket();
			break;

		// These three packets take a constructor argument, which is passed as null here.
		case 257:
			ret = new X05AckPacket(null);
			break;

		case 258:
			ret = new X102_Ping(null);
			break;

		case 259:
			ret = new Ack(null);
			break;
		}
		// A null size maps to 0 rather than being unboxed, which would throw NullPointerException.
		if (ret != null)
			ret.setSize(size == null ? 0 : size);
		return ret;
	}
}
