/*
 * Carries one int seed as command 0x04; the body is four big-endian bytes.
 */
package com.pelnelor.tina.net.protocol.packet.handshake;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EncryptFinish extends Packet {
    public int seed;

    @Override
    public int getTypeId() {
        return 0x04;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        // Only the seed is encoded; unlike command 0x03, no result code follows it.
        out.writeInt(seed);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        seed = in.readInt();
    }
}
