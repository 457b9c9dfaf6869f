/*
 * Registration command packet, type 0x06, that carries the app hashes, a nonce, the domain, device
 * identifiers and the device type.
 */
package com.pelnelor.tina.net.protocol.packet.command;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class RegisterPacket extends Packet {
    public byte[] appIdHash;
    public byte[] appKeyHash;
    public long nonce;
    public String domain;
    public byte[] imsi;
    public byte[] imei;
    public long mac;
    public String deviceType;

    @Override
    public int getTypeId() {
        return 0x06;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        // decode reads the fields in exactly this order, so a field that is added or moved here
        // must change there as well; each long takes 8 big-endian bytes.
        writeBytes(out, appIdHash);
        writeBytes(out, appKeyHash);
        out.writeLong(nonce);
        writeString(out, domain);
        writeBytes(out, imsi);
        writeBytes(out, imei);
        out.writeLong(mac);
        writeString(out, deviceType);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        appIdHash = readBytes(in);
        appKeyHash = readBytes(in);
        nonce = in.readLong();
        domain = readString(in);
        imsi = readBytes(in);
        imei = readBytes(in);
        mac = in.readLong();
        deviceType = readString(in);
    }
}
