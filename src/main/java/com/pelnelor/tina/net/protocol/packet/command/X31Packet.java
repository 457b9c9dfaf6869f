/*
 * Carries a message as command 0x31 with the same leading fields as command 0x23 (guid, payload,
 * charset, origin) but with no target long, so the two bodies are not interchangeable.
 */
package com.pelnelor.tina.net.protocol.packet.command;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class X31Packet extends Packet {
    public byte[] guid;
    public byte[] payload;
    public String charset;
    public long origin;

    @Override
    public int getTypeId() {
        return 0x31;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        writeBytes(out, guid);
        writeBytes(out, payload);
        writeString(out, charset);
        out.writeLong(origin);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        guid = readBytes(in);
        payload = readBytes(in);
        // A null charset round-trips as null through the -1 length marker.
        charset = readString(in);
        origin = in.readLong();
    }
}
