package com.pelnelor.tina.packet.codec;

import com.pelnelor.tina.packet.Packet;

import java.util.HashMap;

public final class PacketFactory
{
	private static final HashMap sizes = new HashMap();

	/**
	 * 根据命令号创建对应的数据包
	 */
	public static final Packet create(int val)
	{
		Packet ret = null;
		Integer val_size = ((Integer)sizes.get(val));
		int _tmp_val_size = ((val_size == null) ? 0 : val_size);
		switch (val) {

		case 0:
			ret = new Packet0x00();
			break;

		case 1:
			ret = new Packet0x01();
			break;

		case 2:
			ret = new Packet0x02();
			break;

		case 3:
			ret = new Packet0x03();
			break;

		case 4:
			ret = new Packet0x04();
			break;

		case 6:
			ret = new Packet0x06();
			break;

		case 7:
			ret = new Packet0x07();
			break;

		case 16:
			ret = new Packet0x10();
			break;

		case 17:
			ret = new Packet0x11();
			break;

		case 32:
			ret = new Packet0x20();
			break;

		case 33:
			ret = new Packet0x21();
			break;

		case 35:
			ret = new Packet0x23();
			break;

		case 36:
			ret = new Packet0x24();
			break;

		case 37:
			ret = new Packet0x25();
			break;

		case 38:
			ret = new Packet0x26();
			break;

		case 39:
			ret = new Packet0x27();
			break;

		case 49:
			ret = new Packet0x31();
			break;

		case 50:
			ret = new Packet0x32();
			break;

		case 51:
			ret = new Packet0x33();
			break;

		case 52:
			ret = new Packet0x34();
			break;

		case 53:
			ret = new Packet0x35();
			break;

		case 225:
			ret = new Packet0xE1();
			break;

		case 226:
			ret = new Packet0xE2();
			break;

		case 228:
			ret = new Packet0xE4();
			break;

		case 229:
			ret = new Packet0xE5();
			break;
		}
		if (ret != null)
			ret.setSize(_tmp_val_size);
		return ret;
	}
}
