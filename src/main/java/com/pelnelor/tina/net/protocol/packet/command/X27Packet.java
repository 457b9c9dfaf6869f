/*
 * Carries one msgGuid byte array as command 0x27, written with a four-byte length prefix.
 */
package com.pelnelor.tina.net.protocol.packet.command;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class X27Packet extends Packet {
    /**
     * The 16-byte default lets an unset packet still encode; decode keeps whatever length arrives.
     */
    public byte[] msgGuid = new byte[16];

    @Override
    public int getTypeId() {
        return 0x27;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        writeBytes(out, msgGuid);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        msgGuid = readBytes(in);
    }
}
