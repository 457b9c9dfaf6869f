/*
 * Returns a sealed key as command 0x02: the RSA-encrypted bytes, the id of the public key used,
 * and an int seed.
 */
package com.pelnelor.tina.net.protocol.packet.handshake;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SeedKey extends Packet {
    public byte[] cipher;
    public int pubKeyId;
    public int seed;

    @Override
    public int getTypeId() {
        return 0x02;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        writeBytes(out, cipher);
        out.writeInt(pubKeyId);
        out.writeInt(seed);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        // HandshakeCrypto.decryptSeedKey takes cipher and pubKeyId as read here and returns null
        // when the id is not its own.
        cipher = readBytes(in);
        pubKeyId = in.readInt();
        seed = in.readInt();
    }
}
