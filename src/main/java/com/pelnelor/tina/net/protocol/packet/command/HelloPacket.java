/*
 * Command packet 0x100 with no fields of its own; SecureFilter watches for it.
 */
package com.pelnelor.tina.net.protocol.packet.command;

import com.pelnelor.tina.packet.Packet;

public final class HelloPacket extends Packet {
    @Override
    public int getTypeId() {
        return 0x100;
    }
}
