/*
 * Carries two ints, seed then code, as command 0x03; the body is eight bytes, and decode must read
 * them in the order encode writes them.
 */
package com.pelnelor.tina.net.protocol.packet.handshake;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EncryptResponse extends Packet {
    public int seed;
    public int code;

    @Override
    public int getTypeId() {
        return 0x03;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        out.writeInt(seed);
        out.writeInt(code);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        // A peer that sends only the seed makes the second readInt throw EOFException.
        seed = in.readInt();
        code = in.readInt();
    }
}
