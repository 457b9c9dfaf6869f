/*
 * Android remote-client service that owns one PushSession to the server held in serverUrl and
 * keeps it connected. Its TaskExecutor reports results and errors back to this class, which only
 * logs them. connect() runs when a client binds, when the network changes, on a start-work
 * command, and from ReconnectTask; it moves itself off the main looper through ServiceThread.
 * Commands from bound clients arrive in onActionReceive and become PushSession calls, which are
 * skipped while no session exists. updateServerUrl swaps the target URL under a per-window attempt
 * limit.
 */
package com.pelnelor.sdk.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import base.tina.core.task.TaskService;
import base.tina.core.task.event.Event;
import base.tina.core.task.listener.TaskListener;
import base.tina.core.task.timer.TimedTask;
import base.tina.external.io.ProtocolHandler;

import com.pelnelor.ipc.remote.client.RemoteClientService;
import com.pelnelor.sdk.push.session.PushSession;
import com.pelnelor.sdk.push.util.PushUtils;
import com.pelnelor.tina.android.task.TaskExecutor;

public class MasterService extends RemoteClientService implements TaskListener {

    PushSession connection;

    TimedTask reconnectTask;
    String serverUrl;

    private int instanceId;

    boolean rateLimited = false;
    int attemptCount = 0;
    long windowStartMillis = -1L;
    @Override
    public void onCreate() {
        super.onCreate();
        // The executor field may already be set by the time onCreate runs, so a new TaskExecutor
        // is made only when it is null.
        if (this.executor == null) {
            this.executor = new TaskExecutor();
        }
        // The identity hash is kept as this instance's serial and returned by getBindSerial.
        this.instanceId = this.hashCode();
        this.executor.bindListener(this);
        this.executor.start(getApplicationContext());
        // The server URL comes from the "tgxpush.server" system property at creation, with the
        // built-in default used when it is absent; updateServerUrl can replace it later.
        serverUrl=System.getProperty("tgxpush.server", "ws://203.0.113.10:5226");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the whole process after the base class cleanup, so nothing else in this process
        // outlives the service.
        System.exit(0);
    }

    @Override
    public final void onServiceBound() {
        connect();
    }

    @Override
    public void onNetworkChange() {
        connect();
    }

    @Override
    protected final String getBindClientPermission() {
        return this.getString(PushSDK_R.string.permission_client());
    }

    @Override
    protected final String getBindServicePermission() {
        return this.getString(PushSDK_R.string.permission_service());
    }

    @Override
    protected final void onActionReceive(int action, Bundle args) {
        base.tina.core.log.Log2.debug("pushsdk", "onActionReceive cmd:" + action);
        switch (action) {
            case Consts.ACTION_START_WORK: {
                this.connect();
                break;
            } case Consts.ACTION_GET_CID: {
                if (this.connection != null) { this.connection.sendHandshake(); }
                break;
            } case Consts.ACTION_LOGIN: {
                // The uid stays -1 when no Bundle arrives; SdkService sends a null Bundle for
                // ACTION_LOGIN when it has no stored uid.
                long uid = -1L;
                if (args != null) {
                    uid = args.getLong("_uid");
                }
                if (this.connection != null) { this.connection.sendHeartbeat(uid); }
                break;
            } case Consts.ACTION_RECEIVE_OFFLINE_PUSH: {
                if (this.connection != null) { this.connection.sendPendingMessages(0); }
                break;
            }
            default: {}
        }
    }

    final void connect() {
        // A new session, with a new ProtocolHandler on the shared executor, is made only when none
        // exists or the current one is no longer alive; a live session is reused.
        if (connection == null || !connection.isAlive()) {
            ProtocolHandler handler = new ProtocolHandler(this.executor);
            this.connection = new PushSession(serverUrl, handler, this);
        }

        // makes sure connection on an non-ui looper!
        if (Looper.myLooper() == Looper.getMainLooper()) {
             new ServiceThread(this).start();
        } else {
            if (connection != null) {
                connection.ensureConnected();
            }
        }
    }

    public final void scheduleReconnect(int delay) {
        // Cancels a reconnect that is still pending, so at most one ReconnectTask waits in the
        // executor at a time.
        if (reconnectTask != null && (!reconnectTask.isDone())) {
            reconnectTask.cancel();
        }

       reconnectTask = new ReconnectTask(this, 30);

        this.executor.submit(reconnectTask, false);
    }

     public final boolean updateServerUrl(String url) {
        if (rateLimited) {
            return false;
        }

        long now;
        // Fixed 15-minute windows: with windowStartMillis at -1, the first call always opens a
        // window with count 1. The second and third calls inside that window reach counts 2 and 3
        // and are accepted. The fourth reaches 4, sets rateLimited and returns false. No shown
        // code clears rateLimited, so every later call also returns false.
        if ((now = System.currentTimeMillis()) > this.windowStartMillis + 15 * 60 * 1000L) {
            this.windowStartMillis = now;
            this.attemptCount = 1;
        } else {
            attemptCount ++;
            if (attemptCount > 3) {
                this.rateLimited = true;
                return false;
            }
        }

        serverUrl = url;
        return true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The session is torn down and the service stopped only when no receivers remain.
        // Returning true asks Android to call onRebind for later binds.
        if (this.getReceiverCount() == 0) {
            this.connection.disconnect();
            this.connection.dispose();
            this.connection = null;
            this.stopSelf();
        }
        return true;
    }

    @Override
    public final boolean handleResult(Event event, TaskService service) {
        base.tina.core.log.Log2.info("TGX_MA", "HR:" + event.toString());
        return true;
    }

    @Override
    public final boolean handleError(Event event, TaskService service) {
        base.tina.core.log.Log2.error("TGX_MA", "EC:" + event.toString(), event.getError());
        return true;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final int getBindSerial() {
        return instanceId;
    }

    @Override
    protected final String getAuthority() {
        return PushUtils.getAuthority(this.getApplicationContext());
    }
}
