package com.pelnelor.tina.net.io.handler;

import base.tina.core.task.MessageEvent;
import base.tina.core.task.message.Message;
import base.tina.external.io.IoChannel;
import base.tina.external.io.IoService;
import base.tina.external.io.handler.common.BaseIoHandler;

import com.pelnelor.tina.net.protocol.packet.handshake.Ack;
import com.pelnelor.tina.net.protocol.packet.handshake.EncryptFinish;
import com.pelnelor.tina.net.protocol.packet.handshake.EncryptRequest;
import com.pelnelor.tina.net.protocol.packet.handshake.EncryptResponse;
import com.pelnelor.tina.net.protocol.packet.handshake.KeyExchange;
import com.pelnelor.tina.net.protocol.packet.handshake.Reset;
import com.pelnelor.tina.net.protocol.packet.handshake.SeedKey;
import com.pelnelor.tina.net.security.cipher.HandshakeCrypto;

public abstract class EncryptedChannelHandler extends BaseIoHandler {
    public EncryptedChannelHandler(String name, IoService service,
            boolean needLifecycleMonitor) {
        super(name, service, true);
        crypto = new HandshakeCrypto(0, false);
    }

    HandshakeCrypto crypto;

    int state = HandshakeState.DEFAULT;

    @Override
    public boolean handleMessage(Message po,
            MessageEvent messageEvent) {
        if (super.handleMessage(po, messageEvent)) {
            return true;
        }
        final IoChannel channel = this.channel;
        switch (po
                .getCommand()) {
            // x00:[Encrpyt];
            case 0x00:
                EncryptRequest m = (EncryptRequest) po;
                if (m.isEncrypt() == false) {
                    throw new SecurityException("x00 -- no encrypt!");
                }
                KeyExchange x01 = crypto.createKeyExchange(m.pubKeyId,
                        channel);
                send(channel, x01);
                break;
            case 0x01:
                KeyExchange x01in = (KeyExchange) po;
                if (x01in.isEncrypt() == false) {
                    // 對方沒有支持加密
                    finishHandshake(channel);
                } else {
                    com.pelnelor.tina.net.protocol.ProtocolContext s = (com.pelnelor.tina.net.protocol.ProtocolContext) channel
                            .getAttachment();
                    s.setSeed(crypto.random.nextInt() & 0xffff);
                    SeedKey x02 = new SeedKey();
                    x02.cipher = crypto.keyCipher.getChiperBuf();
                    byte[] seedKey = crypto.keyCipher
                            ._getRc4Key((new StringBuilder()).append("tgx-seed-").append(Integer.toOctalString(x02.hashCode())).append(s.getSeed()).toString(), x01in.pubKey,
                                    x02.cipher);
                    s.setEncryptKey(seedKey);
                    x02.pubKeyId = x01in.pubKeyId;
                    x02.seed = s.getSeed();
                    send(channel, x02);
                }
                break;
            case 0x02:
                SeedKey x02in = (SeedKey) po;
                com.pelnelor.tina.net.protocol.ProtocolContext s = (com.pelnelor.tina.net.protocol.ProtocolContext) channel
                        .getAttachment();
                byte[] seedKey;
                if ((x02in.pubKeyId == s.pubKeyId)
                        && ((seedKey = crypto.decryptSeedKey(x02in.pubKeyId,
                                x02in.cipher)) != null)) {
                    s.setEncryptKey(seedKey);
                    s.setSeed(x02in.seed);
                    EncryptResponse e = new EncryptResponse();
                    e.seed = s.getSeed();
                    e.code = 200;
                    send( channel, e);
                } else {
                    KeyExchange x01out = crypto.createKeyExchange(-1, channel);
                    send(channel, x01out);
                }
                break;
            case 0x03:
                EncryptResponse resp = (EncryptResponse) po;
                com.pelnelor.tina.net.protocol.ProtocolContext s2 = (com.pelnelor.tina.net.protocol.ProtocolContext) channel
                        .getAttachment();
                if (resp.seed == s2.getSeed()) {
                    EncryptFinish fin = new EncryptFinish();
                    fin.seed = s2.getSeed();
                    send(channel, fin);
                }
                break;
            case 0x04:
                EncryptFinish fin = (EncryptFinish) po;
                com.pelnelor.tina.net.protocol.ProtocolContext s4 = (com.pelnelor.tina.net.protocol.ProtocolContext) channel
                        .getAttachment();
                if (s4.getEncryptState().equals(com.pelnelor.tina.net.security.EncryptState.ENCRYPTED)) {
                    finishHandshake(channel);
                } else {
                    if (fin.seed == s4.getSeed()) {
                        EncryptFinish finout = new EncryptFinish();
                        finout.seed = s4.getSeed();
                        send(channel, fin);
                        finishHandshake(channel);
                    } else {
                        Reset rst = new Reset(null);
                        send(channel, rst);
                    }
                }
                break;
            case 0x100:
                finishHandshake(channel);
                break;
            case 0x101:
                // close
                if (((com.pelnelor.tina.net.protocol.ProtocolContext) channel
                        .getAttachment()).channelState.equals(base.tina.external.io.ChannelState.CLOSE_WAIT)) {
                    send( channel, new Reset(null));
                } else {
                    dispatcher.request(this.getIoContext(), channel, base.tina.external.io.ChannelOperation.CLOSE);
                }
                break;
            case 0x102:
                send( channel, new Ack(null));
                break;
            default:
                return false;
        }
        return true;
    }

    public final void send(IoChannel channel,
            Object pkt) {
        dispatcher.write(this.getIoContext(), channel, pkt, false, getWriteCallback());
    }
}
