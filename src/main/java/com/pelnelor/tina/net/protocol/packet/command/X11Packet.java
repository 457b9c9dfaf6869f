/*
 * Carries a clientIndex, four long timestamps and an int status as command 0x11, and derives a
 * time difference from the timestamps. After the array the body is fixed: four longs and an int,
 * 36 bytes.
 */
package com.pelnelor.tina.net.protocol.packet.command;

import com.pelnelor.tina.packet.Packet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class X11Packet extends Packet {
    public byte[] clientIndex;
    public long t1;
    public long t2;
    public long t3;
    public long t4;
    public int status;

    @Override
    public int getTypeId() {
        return 0x11;
    }

    /**
     * Half of ((t2 - t1) + (t3 - t4)), from the four timestamps of the exchange.
     */
    public long getDeltaTime() {
        // Example: t1=100, t2=160, t3=170, t4=120 gives (60 + 50) >> 1 = 55; the arithmetic shift
        // rounds odd negative sums down, so -5 becomes -3.
        return (t2 - t1 + (t3 - t4)) >> 1;
    }

    @Override
    protected void encode(DataOutputStream out) throws IOException {
        writeBytes(out, clientIndex);
        out.writeLong(t1);
        out.writeLong(t2);
        out.writeLong(t3);
        out.writeLong(t4);
        out.writeInt(status);
    }

    @Override
    protected void decode(DataInputStream in) throws IOException {
        clientIndex = readBytes(in);
        t1 = in.readLong();
        t2 = in.readLong();
        t3 = in.readLong();
        t4 = in.readLong();
        status = in.readInt();
    }
}
