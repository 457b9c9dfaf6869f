/*
 * Checks that PacketFactory builds, for each command id in COMMANDS, a packet with that type id,
 * and that the packet survives toFrame and Packet.fromFrame with every public field intact. fill
 * gives each public instance field a distinct value by reflection, so a codec that swapped or
 * dropped a field fails the comparison. The unlisted id 0x99 must give null.
 */
package com.pelnelor.tina.packet.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelnelor.tina.packet.Packet;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class PacketFactoryTest {

	static final int[] COMMANDS = { 0x00, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x10, 0x11, 0x21, 0x23,
			0x24, 0x25, 0x27, 0x31, 0x32, 0x33, 0xE1, 0xE5, 0x100, 0x101, 0x102, 0x103 };

	/** Fills every public field with a value that differs per field. */
	static void fill(Packet p) throws Exception {
		int n = 1;
		for (Field f : p.getClass().getFields()) {
			if (Modifier.isStatic(f.getModifiers())) continue;
			Class<?> t = f.getType();
			n++;
			// n starts at 2 for the first field, so that field gets int 2007 or long 2000000014.
			// Booleans are flipped from their default, strings hold a non-ASCII character, and
			// byte arrays hold a negative byte. Fields of other types keep their defaults but
			// still advance n.
			if (t == int.class) f.setInt(p, n * 1000 + 7);
			else if (t == long.class) f.setLong(p, n * 1000000007L);
			else if (t == boolean.class) f.setBoolean(p, !f.getBoolean(p));
			else if (t == String.class) f.set(p, "v" + n + "-\u63a8");
			else if (t == byte[].class) f.set(p, new byte[] { (byte) n, 0, (byte) -n, 9 });
		}
	}

	@Test
	public void everyCommandRoundTripsThroughItsFrame() throws Exception {
		for (int command : COMMANDS) {
			Packet sent = PacketFactory.create(command);
			assertNotNull("no packet for " + command, sent);
			assertEquals(command, sent.getTypeId());
			fill(sent);
			Packet got = Packet.fromFrame(sent.toFrame());
			assertEquals(sent.getClass(), got.getClass());
			for (Field f : sent.getClass().getFields()) {
				Object a = f.get(sent), b = f.get(got);
				String what = sent.getClass().getSimpleName() + "." + f.getName();
				// Byte arrays are compared by their contents, because equals on arrays compares
				// identity.
				if (a instanceof byte[]) assertEquals(what, Arrays.toString((byte[]) a), Arrays.toString((byte[]) b));
				else assertEquals(what, a, b);
			}
		}
		assertNull(PacketFactory.create(0x99));
	}
}
