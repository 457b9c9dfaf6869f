/*
 * Wraps a payload as command 0x103; because the header holds two bytes, it goes out as 0x01 0x03.
 */
package com.pelnelor.tina.net.protocol.packet.handshake;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Ack extends Packet {
    public byte[] payload;

    /**
     * The array is stored, not copied, so later changes to it show in the encoded body.
     */
    public Ack(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public int getTypeId() {
        return 0x103;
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
