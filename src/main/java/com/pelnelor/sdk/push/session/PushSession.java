/*
 * Drives one client connection to the push server through a fixed state sequence. It connects and
 * sends a hello, requests encryption once the hello completes, and then, in the encrypted or plain
 * state, either registers the device or logs in with a stored client index and starts heartbeats.
 * Incoming events the superclass leaves unhandled are dispatched by type id: registration stores
 * the client index and a push token in SdkInfoDao, login failure clears them and registers again,
 * and IM and push messages are forwarded to MasterService as command bundles and acknowledged.
 * Push acks stay in X32HistoryDao until the server confirms them by local id. A lost or failed
 * connection asks the service to reconnect until dispose is called.
 */
package com.pelnelor.sdk.push.session;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import base.tina.core.task.TaskService;
import base.tina.core.task.event.Event;
import base.tina.core.task.timer.TimedTask;
import base.tina.core.log.Log2;
import base.tina.external.io.ByteUtil;
import base.tina.external.io.IoUtil;
import base.tina.external.io.ProtocolHandler;
import base.tina.external.io.Session;
import base.tina.external.io.Task;

import com.pelnelor.client.net.task.ConnectTask;
import com.pelnelor.sdk.push.Consts;
import com.pelnelor.sdk.push.CryptHolder;
import com.pelnelor.sdk.push.MasterService;
import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.sdk.push.db.bean.SdkBean;
import com.pelnelor.sdk.push.provider.dao.X32HistoryDao;
import com.pelnelor.sdk.push.store.dao.SdkInfoDao;
import com.pelnelor.sdk.push.util.NetworkUtil;
import com.pelnelor.tina.net.client.session.SessionState;
import com.pelnelor.tina.net.crypt.CryptMode;
import com.pelnelor.tina.net.io.handler.EncryptedChannelHandler;
import com.pelnelor.tina.net.protocol.link.secure.SecureContext;
import com.pelnelor.tina.net.protocol.link.secure.SecureFilter;
import com.pelnelor.tina.net.protocol.packet.command.EncryptRequestPacket;
import com.pelnelor.tina.net.protocol.packet.command.HelloPacket;
import com.pelnelor.tina.net.protocol.packet.command.RegisterPacket;
import com.pelnelor.tina.net.protocol.packet.command.X05AckPacket;
import com.pelnelor.tina.net.protocol.packet.command.X05Packet;
import com.pelnelor.tina.net.protocol.packet.command.X07Packet;
import com.pelnelor.tina.net.protocol.packet.command.X10Packet;
import com.pelnelor.tina.net.protocol.packet.command.X11Packet;
import com.pelnelor.tina.net.protocol.packet.command.X21Packet;
import com.pelnelor.tina.net.protocol.packet.command.X23Packet;
import com.pelnelor.tina.net.protocol.packet.command.X24Packet;
import com.pelnelor.tina.net.protocol.packet.command.X25Packet;
import com.pelnelor.tina.net.protocol.packet.command.X27Packet;
import com.pelnelor.tina.net.protocol.packet.command.X31Packet;
import com.pelnelor.tina.net.protocol.packet.command.X32Packet;
import com.pelnelor.tina.net.protocol.packet.command.X33Packet;
import com.pelnelor.tina.push.net.protocol.impl.X102_Ping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public final class PushSession extends EncryptedChannelHandler {
    /**
     * Holds a SessionState value. onConnected and onSessionEvent move it from INIT to CONNECTED to
     * ENCRYPTING, and then to ENCRYPTED or PLAIN_TEXT.
     */
    int state;
    /**
     * The server-assigned index. -1 means not registered, which makes resumeSession send a
     * RegisterPacket instead of logging in.
     */
    long clientIndex;
    MasterService service;
    SdkInfoDao infoStore;
    X32HistoryDao messageStore;
    TimedTask heartbeatTask;
    /**
     * Cleared by dispose; while it is false, reportLog and scheduleReconnect do nothing.
     */
    private boolean running;
    AtomicInteger heartbeatCounter;

    public PushSession(String name, ProtocolHandler transport, MasterService service) {
        super(name, transport, true);
        this.state = SessionState.INIT;
        this.clientIndex = -1;
        this.running = true;
        this.heartbeatCounter = new AtomicInteger(0);
        this.service = service;
        this.infoStore = new SdkInfoDao(this.service);
        this.messageStore = new X32HistoryDao(this.service);
        // Restores a client index saved by an earlier registration, but only when the stored
        // record is enabled; otherwise the session starts unregistered.
        SdkBean record = this.infoStore.loadSdkInfo();
        if (record.isEnable()) {
            this.clientIndex = record.getClientIndex();
        }
    }

    private void scheduleReconnect() {
        if (this.running) {
            // PushMessageHandler handles action 5 as an offline report. The 30 is passed unchanged
            // to the service's reconnect scheduler.
            this.service.sendCommand(5, null);
            this.service.scheduleReconnect(30);
            this.reportLog("reconnect wait...");
        }
    }

    public final void ensureConnected() {
        if (!this.isConnected()) {
            // Connecting is asynchronous: the ConnectTask, given a fresh SecureFilter on each
            // attempt, leads to onConnected or onConnectFailed.
            this.transport.getScheduler().schedule(new ConnectTask(this, new SecureFilter()), false);
        } else if (this.state == SessionState.ENCRYPTED) {
            this.resumeSession();
        }
    }

    private void resumeSession() {
        // With a known index the session logs in by asking the service to set data and sending a
        // heartbeat with local id 0. Without one, it registers and waits for X07.
        if (this.hasClientIndex()) {
            this.service.sendCommand(Consts.UPDATEUI_SERVICE_SET_DATA, null);
            this.sendHeartbeat(-1);
        } else {
            this.sendHandshake();
        }
    }

    private boolean hasClientIndex() {
        return this.clientIndex != -1;
    }

    @Override
    public final void onConnected(Session ioSession) {
        // Each connection gets a new SecureContext, which onSessionEvent reads back to check the
        // hello status and the crypt mode.
        SecureContext context = new SecureContext();
        context.init();
        ioSession.setContext(context);
        this.send(ioSession, new HelloPacket());
        this.state = SessionState.CONNECTED;
        this.reportLog("连接成功");
    }

    @Override
    public final void onClosed(Session ioSession) {
        this.reportLog("连接断开");
        // A dropped connection and a failed attempt both end in scheduleReconnect, which is
        // skipped after dispose.
        this.scheduleReconnect();
    }

    @Override
    public final void onConnectFailed(Task task) {
        this.reportLog("连接失败");
        this.scheduleReconnect();
    }

    @Override
    public final void dispose() {
        super.dispose();
        // Clearing running here makes later callbacks skip logging and reconnecting instead of
        // using the nulled service.
        this.service = null;
        this.infoStore = null;
        this.running = false;
    }

    @Override
    public final void onSessionEvent(Session ioSession) {
        // Each state advances only when the context reports the expected result; any other event
        // leaves the state unchanged.
        SecureContext context = (SecureContext) ioSession.getContext();
        switch (this.state) {
            case SessionState.CONNECTED: {
                if (context.statusCode == SecureContext.HELLO_DONE) {
                    this.send(this.session, new EncryptRequestPacket());
                    this.state = SessionState.ENCRYPTING;
                    this.reportLog("握手成功,正在加密");
                }
                break;
            }
            case SessionState.ENCRYPTING: {
                if (context.getCryptMode().equals(CryptMode.ENCRYPTED)) {
                    this.state = SessionState.ENCRYPTED;
                    this.reportLog("加密成功");
                    this.resumeSession();
                    this.scheduleHeartbeat();
                } else {
                    // A crypt mode that is neither ENCRYPTED nor PLAIN keeps the state at
                    // ENCRYPTING, so a later event can finish the step.
                    if (!context.getCryptMode().equals(CryptMode.PLAIN)) break;
                    this.state = SessionState.PLAIN_TEXT;
                    this.reportLog("服务器关闭加密");
                    this.resumeSession();
                    this.scheduleHeartbeat();
                }
            }
        }
    }

    @Override
    public final boolean handleResult(Event event, TaskService dispatcher) {
        // The superclass sees each event first. The default case returns false, so the caller can
        // treat unknown type ids as unhandled.
        boolean handled = super.handleResult(event, dispatcher);
        if (!handled) {
            handled = true;
            switch (event.getTypeId()) {
                case 5: {
                    X05Packet x05 = (X05Packet)event;
                    this.reportLog("receive X07");
                    // The server URL change is acknowledged only if the service accepts it.
                    if (this.service.updateServerUrl(x05.getServerUrl())) {
                        this.send(this.session, new X05AckPacket(null));
                    }
                    break;
                }
                case 7: {
                    X07Packet x07 = (X07Packet)event;
                    this.reportLog("receive X07");
                    this.clientIndex = ByteUtil.toLong(x07.clientIndex);
                    SdkBean info = this.infoStore.loadSdkInfo();
                    info.setClientIndex(this.clientIndex);
                    // The MAC retry below sleeps on the thread running handleResult and can block
                    // it for up to ten seconds.
                    WifiManager wifiManager = (WifiManager)this.service.getSystemService(Context.WIFI_SERVICE);
                    String mac = NetworkUtil.getWifiMacAddress(wifiManager);
                    int retries = 0;
                    // the MAC address may not be readable yet; retry once a second, at most ten times
                    for (; mac == null && retries++ < 10; mac = wifiManager.getConnectionInfo().getMacAddress()) {
                        SystemClock.sleep(1000L);
                    }
                    long phoneUniqueId = 0;
                    if (mac != null) {
                        // Example: 00:00:00:00:01:0a becomes 00000000010a and parses to 266. A
                        // six-byte MAC fits in a long, and with no MAC the id stays 0.
                        phoneUniqueId = Long.parseLong(mac.replaceAll(":", ""), 16);
                    }
                    Resources res = this.service.getResources();
                    TelephonyManager telManager = (TelephonyManager)this.service.getSystemService(Context.TELEPHONY_SERVICE);
                    String phoneId = telManager.getSubscriberId();
                    String imei = telManager.getDeviceId();
                    // Java concatenation turns a null subscriber or device id into the text null,
                    // so 266 with both ids null gives 266nullnull followed by the domain.
                    String text = phoneUniqueId + phoneId + imei + res.getString(PushSDK_R.string.sdk_app_domain());
                    byte[] bytes = text.getBytes();
                    byte[] result = CryptHolder.tinaCrypt.sha256(bytes);
                    String hexResult = IoUtil.bin2Hex(result);
                    // The token is the hex SHA-256 of that text. It is saved together with the new
                    // client index in a single save before the first heartbeat.
                    info.setPushToken(hexResult);
                    this.infoStore.saveSdkInfo(info);
                    this.sendHeartbeat(-1);
                    break;
                }
                case 17: {
                    // Example for the logged delay: t1=100, t2=130, t3=140 and t4=160 give (30 +
                    // -20) >> 1 = 5.
                    X11Packet loginResult = (X11Packet)event;
                    // half of ((t2 - t1) + (t3 - t4)), from the four timestamps of the exchange
                    this.reportLog("receive X11: " + ByteUtil.toLong(loginResult.clientIndex) + " dataDelay:" + (loginResult.t2 - loginResult.t1 + (loginResult.t3 - loginResult.t4) >> 1));
                    this.reportLog("登录: " + loginResult.status);
                    // Any status other than 200 discards the stored record and the in-memory
                    // index, so resumeSession then registers the device again.
                    if (loginResult.status == 200) {
                        Log2.log("pushsdk", "登录成功");
                        this.service.sendCommand(Consts.UPDATEUI_SERVICE_SET_DATA, null);
                        break;
                    }
                    SdkBean record = this.infoStore.loadSdkInfo();
                    record.reset();
                    this.clientIndex = -1;
                    this.infoStore.saveSdkInfo(record);
                    this.resumeSession();
                    break;
                }
                case 33: {
                    X21Packet x21 = (X21Packet)event;
                    this.reportLog("已送达服务器! -- x21 local_id:" + x21.localId);
                    break;
                }
                case 35: {
                    X23Packet x23 = (X23Packet)event;
                    SdkBean info = this.infoStore.loadSdkInfo();
                    X24Packet resp = new X24Packet();
                    // The X24 ack takes the stored local id, and the incremented counter is saved
                    // before sending, so each ack gets a new id.
                    resp.localId = info.getLocalId();
                    info.increaseLocalId();
                    this.infoStore.saveSdkInfo(info);
                    byte[] guid = x23.guid;
                    // Exactly msgGuid.length bytes are copied, so the received guid must be at
                    // least that long or arraycopy throws.
                    System.arraycopy(guid, 0, resp.msgGuid, 0, resp.msgGuid.length);
                    resp.origin = x23.origin;
                    String guidHex = IoUtil.bin2Hex(guid);
                    try {
                        // Decoding errors are caught here so that the X24 ack below is still sent.
                        // The bundle keys match what PushMessageHandler reads for IM data.
                        String data = new String(x23.payload, x23.charset);
                        this.reportLog("from" + x23.origin + " recv: " + data);
                        Bundle params = new Bundle();
                        params.putString("_data", data);
                        params.putLong("_origin", x23.origin);
                        params.putLong("_target", x23.target);
                        params.putString("_msg_guid", guidHex);
                        this.service.sendCommand(Consts.UPDATEUI_SERVICE_IM_DATA, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.send(this.session, resp);
                    this.reportLog("确认接收 x23 -- x24 local_id" + resp.localId);
                    break;
                }
                case 37: {
                    X25Packet x25 = (X25Packet)event;
                    this.reportLog("receive X25, local_id:" + x25.localId);
                    break;
                }
                case 39: {
                    X27Packet x27 = (X27Packet)event;
                    String guidHex = IoUtil.bin2Hex(x27.msgGuid);
                    this.reportLog("receive X27,guid:" + guidHex);
                    break;
                }
                case 49: {
                    X31Packet x31 = (X31Packet)event;
                    // A push with no payload is neither forwarded nor acknowledged.
                    if (x31.payload != null) {
                        try {
                            X32Packet ackEvent = new X32Packet();
                            byte[] guid = x31.guid;
                            System.arraycopy(guid, 0, ackEvent.msgGuid, 0, ackEvent.msgGuid.length);
                            String guidHex = IoUtil.bin2Hex(guid);

                            try {
                                String data = new String(x31.payload, x31.charset);
                                Log2.log("pushsdk", "push recv guidX31: " + guidHex);
                                Log2.log("pushsdk", "push recv: " + data);
                                Bundle params = new Bundle();
                                params.putString("_data", data);
                                params.putString("_msg_guid", guidHex);
                                this.service.sendCommand(Consts.UPDATEUI_SERVICE_PUSH_DATA, params);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The local id is reserved and saved first, so the history entry and
                            // the X32 ack share it.
                            SdkBean info = this.infoStore.loadSdkInfo();
                            int localId = info.getLocalId();
                            ackEvent.localId = localId;
                            ackEvent.origin = x31.origin;
                            info.increaseLocalId();
                            this.infoStore.saveSdkInfo(info);
                            // The ack stays in history until an X33 carrying this local id removes
                            // it.
                            this.messageStore.push(localId, guidHex, ackEvent.msgGuid, x31.origin);
                            this.send(this.session, ackEvent);
                            this.sendPendingMessages(localId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                }
                case 51: {
                    X33Packet x33 = (X33Packet)event;
                    int localId = x33.localId;
                    Log2.log("pushsdk", "push recv X33 local_id: " + localId);
                    this.messageStore.remove(localId);
                    break;
                }
                // These type ids are accepted as handled with no action.
                case 225:
                case 229: {
                    break;
                }
                case 259: {
                    this.reportLog("receive X103");
                    break;
                }
                default: {
                    handled = false;
                    break;
                }
            }
        }
        return handled;
    }

    /**
     * Resends the stored X32 acks that getX32History returns, only once a client index is known. A
     * null or empty list sends nothing. Every element must be an X32Packet.
     */
    public final void sendPendingMessages(int localId) {
        if (this.hasClientIndex()) {
            ArrayList messages = this.messageStore.getX32History(localId);
            if (messages != null && messages.size() > 0) {
                Iterator iter = messages.iterator();
                while (iter.hasNext()) {
                    X32Packet x32 = (X32Packet)iter.next();
                    this.send(this.session, x32);
                }
            }
        }
    }
    private void reportLog(String message) {
        // After dispose the service is null, so this early return also keeps sendCommand from
        // being called on it.
        if (!this.running) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("_data", message);
        this.service.sendCommand(Consts.UPDATEUI_SERVICE_DEBUG, params);
    }

    public final void sendHandshake() {
        WifiManager wifiManager = (WifiManager)this.service.getSystemService(Context.WIFI_SERVICE);
        String mac = NetworkUtil.getWifiMacAddress(wifiManager);
        int retries = 0;
        // the MAC address may not be readable yet; retry once a second, at most ten times
        for (; mac == null && retries++ < 10; mac = wifiManager.getConnectionInfo().getMacAddress()) {
            SystemClock.sleep(1000L);
        }
        long phoneUniqueId = 0;
        if (mac != null) {
            phoneUniqueId = Long.parseLong(mac.replaceAll(":", ""), 16);
        }
        // Each registration attempt sends a new random nonce.
        long nonce = new Random().nextLong();
        RegisterPacket packet = new RegisterPacket();
        // The app id and key from resources are sent only as SHA-256 hashes.
        packet.appIdHash = CryptHolder.tinaCrypt.sha256(this.service.getString(PushSDK_R.string.sdk_appid()).getBytes());
        packet.appKeyHash = CryptHolder.tinaCrypt.sha256(this.service.getString(PushSDK_R.string.sdk_appkey()).getBytes());
        packet.nonce = nonce;
        packet.domain = this.service.getResources().getString(PushSDK_R.string.sdk_app_domain());
        TelephonyManager telManager = (TelephonyManager)this.service.getSystemService(Context.TELEPHONY_SERVICE);
        String phoneId = telManager.getSubscriberId() == null ? "" : telManager.getSubscriberId();
        byte[] imsiBytes = new byte[16];
        // The IMSI goes into a fixed 16-byte field: longer values are cut to 16 bytes, shorter
        // ones leave trailing zero bytes, and a missing value leaves all zeros.
        System.arraycopy(phoneId.getBytes(), 0, imsiBytes, 0, phoneId.length() > 16 ? 16 : phoneId.length());
        packet.imsi = imsiBytes;
        String imei = telManager.getDeviceId() == null ? "" : telManager.getDeviceId();
        byte[] imeiBytes = new byte[15];
        // The IMEI uses a 15-byte field in the same way: a 14-digit value fills bytes 0 to 13 and
        // leaves byte 14 zero.
        System.arraycopy(imei.getBytes(), 0, imeiBytes, 0, imei.length() > 15 ? 15 : imei.length());
        packet.imei = imeiBytes;
        packet.mac = phoneUniqueId;
        packet.deviceType = Consts.CLIENT_TYPE_ANDROID;
        this.send(this.session, packet);
    }

    public final void sendHeartbeat(long localId) {
        // Does nothing until a session exists.
        if (this.session == null) {
            return;
        }
        // A value of -1 means no local id and is sent as 0.
        long sentLocalId = localId == -1 ? 0 : localId;
        X10Packet packet = new X10Packet();
        packet.localId = ByteUtil.toBytes(sentLocalId);
        packet.clientIndex = ByteUtil.toBytes(this.clientIndex);
        this.send(this.session, packet);
        // heartbeatCounter counts the heartbeats sent by this session.
        this.reportLog("CIndex: " + this.clientIndex + " [" + this.hashCode() + "]send X10 ThreadId:" + Thread.currentThread().getId() + " :" + this.heartbeatCounter.getAndIncrement() + " time:" + System.currentTimeMillis());
    }

    final void sendPing() {
        this.send(this.session, new X102_Ping(null));
    }

    private void scheduleHeartbeat() {
        // A previous task that is still running is cancelled, so at most one task scheduled here
        // is live after a reconnect or a change of crypt mode.
        if (this.heartbeatTask != null && !this.heartbeatTask.isDone()) {
            this.heartbeatTask.cancel();
        }
        this.heartbeatTask = new HeartbeatTask(this, Consts.HEART_BEAT_DELAY);
        this.transport.getScheduler().schedule(this.heartbeatTask, false);
    }
}
