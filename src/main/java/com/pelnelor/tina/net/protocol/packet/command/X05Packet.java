/*
 * Carries one server URL string as command 0x05, written with Packet's length-prefixed UTF-8
 * string format so that a null URL is preserved.
 */
package com.pelnelor.tina.net.protocol.packet.command;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class X05Packet extends Packet {
    public String serverUrl;

    @Override
    public int getTypeId() {
        return 0x05;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        writeString(out, serverUrl);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        // Reads back what encode wrote; a length of -1 on the wire restores null rather than an
        // empty string.
        serverUrl = readString(in);
    }
}
