/*
 * Carries localId, msgGuid and origin as command 0x24, written in that order as an int, a
 * length-prefixed array and a long.
 */
package com.pelnelor.tina.net.protocol.packet.command;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class X24Packet extends Packet {
    public int localId;
    /**
     * This 16-byte default is sent as it is if the field is unset; decode replaces it with
     * whatever length arrives.
     */
    public byte[] msgGuid = new byte[16];
    public long origin;

    @Override
    public int getTypeId() {
        return 0x24;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        out.writeInt(localId);
        writeBytes(out, msgGuid);
        out.writeLong(origin);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        localId = in.readInt();
        msgGuid = readBytes(in);
        origin = in.readLong();
    }
}
