/*
 * Command packet of type 0x101 whose body is one byte array.
 */
package com.pelnelor.tina.net.protocol.packet.command;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class X05AckPacket extends Packet {
    public byte[] payload;

    /**
     * There is no no-argument constructor, and decode replaces whatever payload the constructor
     * set.
     */
    public X05AckPacket(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public int getTypeId() {
        return 0x101;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        writeBytes(out, payload);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        payload = readBytes(in);
    }
}
