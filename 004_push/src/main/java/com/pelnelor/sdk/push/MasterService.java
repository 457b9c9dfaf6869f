/*
 * Keeps a push connection to the server alive as a background service. Action codes arriving in
 * onActionReceive drive a lazily built Client: start work connects, and get-cid and login send
 * messages over it. Network changes and the timed reconnect task both re-enter connect().
 * redirect() swaps the URL the next Client will use, and onUnbind disposes the Client and stops
 * the service once no action receivers remain.
 */
package com.pelnelor.sdk.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import base.tina.core.log.LogPrinter;
import base.tina.core.task.timer.TimerTask;
import base.tina.external.io.IoService;

import com.pelnelor.io.connect.android.ConnectionService;
import com.pelnelor.sdk.push.core.Client;
import com.pelnelor.tina.android.task.ATaskService;

@SuppressWarnings("unused")
public class MasterService extends ConnectionService {
    Client mClient;
    /**
     * Address for the next Client built; an existing enabled Client keeps the address it was
     * created with, so a redirect only applies when the Client is rebuilt.
     */
    String mUrl;

    @Override
    public void onCreate() {
        super.onCreate();
        // The task service must be started here, before createClient or reconnect hand it work.
        if (mAService == null) {
            mAService = new ATaskService();
        }
        mAService.startAService(getApplicationContext());
        mUrl = Consts.SERVER_WS_URL;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the whole process after the normal service teardown has run.
        System.exit(0);
    }

    private void createClient() {
        // A Client with a fresh IoService is built only when none exists or the current one is
        // disabled; otherwise the live one is reused.
        if (mClient == null || !mClient.isEnable()) {
            IoService ios = new IoService(mAService);
            mClient = new Client(mUrl, ios, this);
        }
    }

    @Override
    public void onNetworkChange() {
        connect();
    }

    @Override
    protected String actionCPermission() {
        return getString(PushSDK_R.string.permission_client());
    }

    @Override
    protected String actionSPermission() {
        return getString(PushSDK_R.string.permission_service());
    }

    @Override
    protected String providerAuthorities() {
        return CommonData.PRIVATE_AUTHORITY;
    }

    @Override
    protected Bundle getServiceStatus() {
        return null;
    }

    @Override
    protected void register(String username, String password) {
    }

    @Override
    protected void login(String username, String password, String autoLogin) {
    }

    @Override
    protected void bindOthers(String ext) {
    }

    @Override
    protected void onActionReceive(int action, Bundle extras) {
        LogPrinter.d(Consts.TAG, "onActionReceive cmd:" + action);
        switch (action) {
            case Consts.ACTION_GET_CID:          // get cid
                getCid();
                break;
            case Consts.ACTION_LOGIN:            // login
                // Defaults to -1 when no extras arrive; if extras exist but lack the key,
                // Bundle.getLong yields 0 instead.
                long uid = -1;
                if (extras != null) {
                    uid = extras.getLong(Consts.BUNDLE_KEY_UID);
                }
                login(uid);
                break;
            case Consts.ACTION_START_WORK:
                connect();
                break;
            case Consts.ACTION_RECEIVE_OFFICE_LINE_PUSH:
                if (mClient != null) {
                    mClient.x32Retry(0);
                }
                break;
        }
    }

    //---------------------------action-------------------------------

    void connect() {
        createClient();
        // the connection must not be opened on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The worker thread re-enters connect(), and because it is off the main looper it
            // reaches mClient.connect().
            new Thread() {
                @Override
                public void run() {
                    connect();
                }
            }.start();
        } else {
            if (mClient != null) {
                mClient.connect();
            }
        }
    }

    /**
     * getCid and login silently do nothing until connect has created a Client.
     */
    void getCid() {
        if (mClient != null) {
            mClient.sendX06Msg();
        }
    }

    void login(long uid) {
        if (mClient != null) {
            mClient.sendX10Msg(uid);
        }
    }

    //-------------------------- REDIRECT ------------------------------
    TimerTask mReConnectTask;
    public void reconnect(int delay) {
        // Any pending reconnect that is not yet disabled is cancelled first, so only the latest
        // request fires.
        if (mReConnectTask != null && !mReConnectTask.isDisable()) {
            mReConnectTask.cancel();
        }
        mReConnectTask = new TimerTask(delay) {
            @Override
            protected boolean doTimeMethod() {
                LogPrinter.d(Consts.TAG, "reconnecting...");
                connect();
                return true;
            }

            @Override
            public int getSerialNum() {
                return this.hashCode();
            }
        };
        mAService.requestService(mReConnectTask, false);
    }


    boolean mSafeMode = false;
    int mRedirectTime = 0;
    long mRedirectFirstTime = -1;
    /**
     * Refused calls return false and keep mUrl. Starting from mRedirectFirstTime = -1, the first
     * call opens a window with count 0. Three more calls inside REDIRECT_DELAY of its start make
     * the count 1, 2 and 3 and pass. A fifth makes it 4, sets safe mode and fails, and nothing in
     * this class clears that mode.
     */
    public boolean redirect(String url) {
        if (mSafeMode) {
            return false;
        }

        // more than 3 redirects within one window switches to safe mode
        long now = System.currentTimeMillis();
        if (now > mRedirectFirstTime + Consts.REDIRECT_DELAY) {
            mRedirectFirstTime = now;
            mRedirectTime = 0;
        } else {
            mRedirectTime ++;
            if (mRedirectTime > 3) {
                mSafeMode = true;
                return false;
            }
        }

        mUrl = url;
        return true;
    }

    @Override
    public boolean onUnbind(Intent curve) {
        // Tear down only when the last action receiver is gone; otherwise the service and
        // connection stay up.
        if (actionReceiversSize() == 0) {
            if (mClient != null) {
                mClient.disconnect();
                mClient.dispose();
                mClient = null;
            }
            stopSelf();
        }
        // Returning true asks Android to call onRebind when a client binds again later.
        return true;
    }



}
