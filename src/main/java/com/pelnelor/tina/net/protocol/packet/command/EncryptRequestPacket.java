/*
 * Command packet of type 0x00 whose body is the encrypt flag followed by the key id, 5 bytes in
 * all as DataOutputStream writes them.
 */
package com.pelnelor.tina.net.protocol.packet.command;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EncryptRequestPacket extends Packet {
    public boolean encrypt = true;
    /**
     * The defaults are encrypt true and key id -1 until the fields are set or decoded.
     */
    public int pubKeyId = -1;

    @Override
    public int getTypeId() {
        return 0x00;
    }

    public boolean isEncrypt() {
        return encrypt;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        out.writeBoolean(encrypt);
        out.writeInt(pubKeyId);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        encrypt = in.readBoolean();
        pubKeyId = in.readInt();
    }
}
