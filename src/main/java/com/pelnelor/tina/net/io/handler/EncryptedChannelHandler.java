/*
 * Runs a key-agreement handshake on one session as a state machine keyed by the incoming event's
 * type id. The flow is as follows. An encrypt request (0x00) is answered with a KeyExchange. A
 * KeyExchange (0x01) makes this side pick a seed, derive a key and send a SeedKey. A SeedKey
 * (0x02) is decrypted and answered with an EncryptResponse, and a matching response (0x03) is
 * answered with EncryptFinish (0x04). The agreed seed and key live in the session's SecureContext,
 * which every step reads and writes. finishHandshake sets the crypt mode from the stored key and
 * then notifies the subclass.
 */
package com.pelnelor.tina.net.io.handler;

import base.tina.core.task.TaskService;
import base.tina.core.task.event.Event;
import base.tina.external.io.ProtocolHandler;
import base.tina.external.io.Session;
import base.tina.external.io.handler.common.BaseIoHandler;

import com.pelnelor.tina.net.client.session.SessionState;
import com.pelnelor.tina.net.crypt.CryptMode;
import com.pelnelor.tina.net.protocol.link.secure.SecureContext;
import com.pelnelor.tina.net.protocol.packet.command.EncryptRequestPacket;
import com.pelnelor.tina.net.protocol.packet.command.X05AckPacket;
import com.pelnelor.tina.net.protocol.packet.handshake.Ack;
import com.pelnelor.tina.net.protocol.packet.handshake.EncryptFinish;
import com.pelnelor.tina.net.protocol.packet.handshake.EncryptResponse;
import com.pelnelor.tina.net.protocol.packet.handshake.KeyExchange;
import com.pelnelor.tina.net.protocol.packet.handshake.SeedKey;
import com.pelnelor.tina.net.security.cipher.HandshakeCrypto;

public abstract class EncryptedChannelHandler extends BaseIoHandler {
    public EncryptedChannelHandler(String name, ProtocolHandler service,
            boolean needLifecycleMonitor) {
        super(name, service, needLifecycleMonitor);
        // One HandshakeCrypto per handler instance supplies the random source, key cipher,
        // seed-key decryption and KeyExchange packets for every step below.
        crypto = new HandshakeCrypto(0, false);
    }

    HandshakeCrypto crypto;

    int state = SessionState.INIT;

    @Override
    public boolean handleResult(Event event,
            TaskService service) {
        // The base handler sees each event first; only events it declines reach the handshake
        // switch.
        if (super.handleResult(event, service)) {
            return true;
        }
        final Session channel = this.session;
        switch (event
                .getTypeId()) {
            // x00:[Encrpyt];
            case 0x00:
                EncryptRequestPacket x00 = (EncryptRequestPacket) event;
                // A request that does not ask for encryption aborts with a SecurityException
                // rather than falling back to plain mode.
                if (!x00.isEncrypt()) {
                    throw new SecurityException("x00 -- no encrypt!");
                }
                KeyExchange x01 = crypto.createKeyExchange(x00.pubKeyId,
                        channel);
                send(channel, x01);
                break;
            case 0x01:
                KeyExchange x01in = (KeyExchange) event;
                if (!x01in.isEncrypt()) {
                    // 對方沒有支持加密
                    finishHandshake(channel);
                } else {
                    SecureContext s = (SecureContext) channel
                            .getContext();
                    // The mask keeps the seed to 16 bits, so it lies in 0..65535; e.g. nextInt()
                    // returning -1 gives 65535.
                    s.setSeed(crypto.random.nextInt() & 0xffff);
                    SeedKey x02 = new SeedKey();
                    x02.cipher = crypto.keyCipher.getCipherBuf();
                    // The key label is the fixed prefix, the octal hash code of the new SeedKey
                    // and the seed; e.g. hash code 8 and seed 5 give "tgx-seed-105". The peer's
                    // public key and the cipher buffer also feed the derivation, and that buffer
                    // travels in x02.
                    byte[] seedKey = crypto.keyCipher
                            ._getRc4Key("tgx-seed-" + Integer.toOctalString(x02.hashCode()) + s.getSeed(), x01in.pubKey,
                                    x02.cipher);
                    // The key is stored before x02 is sent, so this side already holds it when the
                    // peer's replies arrive.
                    s.setEncryptKey(seedKey);
                    x02.pubKeyId = x01in.pubKeyId;
                    x02.seed = s.getSeed();
                    send(channel, x02);
                }
                break;
            case 0x02:
                SeedKey x02in = (SeedKey) event;
                SecureContext s = (SecureContext) channel
                        .getContext();
                byte[] seedKey;
                // The seed key is accepted only if it names the public key id held in this
                // session's context and decryption yields a key. Otherwise the exchange restarts
                // with a fresh KeyExchange for id -1 instead of failing.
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
                EncryptResponse resp = (EncryptResponse) event;
                SecureContext s2 = (SecureContext) channel
                        .getContext();
                // On a seed mismatch nothing is sent, and the handshake does not advance from this
                // step.
                if (resp.seed == s2.getSeed()) {
                    EncryptFinish fin = new EncryptFinish();
                    fin.seed = s2.getSeed();
                    send(channel, fin);
                }
                break;
            case 0x04:
                EncryptFinish fin = (EncryptFinish) event;
                SecureContext s4 = (SecureContext) channel
                        .getContext();
                // If the context is already ENCRYPTED, the finish just closes the handshake.
                // Otherwise a matching seed is echoed back before finishing, and a mismatch sends
                // an X05AckPacket without finishing.
                if (s4.getCryptMode().equals(CryptMode.ENCRYPTED)) {
                    finishHandshake(channel);
                } else {
                    if (fin.seed == s4.getSeed()) {
                        EncryptFinish finout = new EncryptFinish();
                        finout.seed = s4.getSeed();
                        send(channel, finout);
                        finishHandshake(channel);
                    } else {
                        X05AckPacket rst = new X05AckPacket(null);
                        send(channel, rst);
                    }
                }
                break;
            case 0x100:
                // Ends the handshake without any key step, so the session becomes PLAIN unless a
                // key was stored earlier.
                finishHandshake(channel);
                break;
            case 0x101:
                // close
                if (channel
                        .disconnected.get()) {
                    send( channel, new X05AckPacket(null));
                } else {
                    transport.close(channel);
                }
                break;
            case 0x102:
                send( channel, new Ack(null));
                break;
            default:
                // Unrecognised type ids report the event as not handled.
                return false;
        }
        return true;
    }

    /**
     * The handshake is over: the session is ENCRYPTED when a key was agreed, else PLAIN; the
     * subclass hears it in onSessionEvent.
     */
    final void finishHandshake(Session channel) {
        SecureContext s = (SecureContext) channel.getContext();
        // The mode depends only on whether a key is stored; e.g. the 0x01 branch without
        // encryption finishes PLAIN when no key was set earlier.
        s.setCryptMode(s.getEncryptKey() == null ? CryptMode.PLAIN : CryptMode.ENCRYPTED);
        // The mode is set before this call, so the subclass always sees the final mode.
        onSessionEvent(channel);
    }
}
