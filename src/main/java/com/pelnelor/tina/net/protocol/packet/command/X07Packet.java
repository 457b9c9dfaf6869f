/*
 * Wraps one byte array, clientIndex, as command 0x07, written as a four-byte length followed by
 * the bytes.
 */
package com.pelnelor.tina.net.protocol.packet.command;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class X07Packet extends Packet {
    public byte[] clientIndex;

    @Override
    public int getTypeId() {
        return 0x07;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        // A null clientIndex is sent as length -1, while an empty array is sent as length 0.
        writeBytes(out, clientIndex);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        clientIndex = readBytes(in);
    }
}
