/*
 * Offers an RSA public key as command 0x01: a boolean encrypt flag, the encoded key as a
 * length-prefixed array and an int key id, all filled in by HandshakeCrypto.createKeyExchange.
 */
package com.pelnelor.tina.net.protocol.packet.handshake;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class KeyExchange extends Packet {
    public boolean encrypt;
    public byte[] pubKey;
    public int pubKeyId;

    @Override
    public int getTypeId() {
        return 0x01;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        out.writeBoolean(encrypt);
        // When encryption is declined, pubKey stays null and goes out as length -1, and pubKeyId
        // goes out as 0.
        writeBytes(out, pubKey);
        out.writeInt(pubKeyId);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        encrypt = in.readBoolean();
        pubKey = readBytes(in);
        pubKeyId = in.readInt();
    }
}
