/*
 * Carries one int localId as command 0x33, a four-byte body of the same shape as commands 0x21 and
 * 0x25.
 */
package com.pelnelor.tina.net.protocol.packet.command;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class X33Packet extends Packet {
    public int localId;

    @Override
    public int getTypeId() {
        return 0x33;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        out.writeInt(localId);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        // Only the header command tells this body apart from those of the same shape.
        localId = in.readInt();
    }
}
