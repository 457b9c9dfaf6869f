/*
 * Main SDK service. onCreate builds, in order: the runtime environment, authorities, a
 * TaskExecutor with PushResultHandler as listener, the PushMessageHandler connection,
 * ConsultManager voting, the DAOs and the MsgHandle router; later calls depend on all of them.
 * Commands arrive as start intents carrying an int "_action". onStartCommand handles receiver,
 * login, tag and data-sync actions itself and forwards any other action to the connection. The
 * HTTP helpers send nothing while the network is down and bind their tasks to the result handler's
 * serial. onRemoteConnected runs once the connection's remote side is up; it loads the receiver,
 * installs the router, reports offline state and sends START_WORK.
 */
package com.pelnelor.sdk.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import base.tina.core.task.Task;
import base.tina.core.task.listener.TaskListener;
import base.tina.external.http.HttpTask;

import com.pelnelor.sdk.push.core.MsgHandle;
import com.pelnelor.sdk.push.db.bean.PushRecord;
import com.pelnelor.sdk.push.db.bean.SdkBean;
import com.pelnelor.sdk.push.db.bean.TagEntity;
import com.pelnelor.sdk.push.http.ImOffMsgGetHttpPlugin;
import com.pelnelor.sdk.push.http.TagsSetHttpPlugin;
import com.pelnelor.sdk.push.request.PushOfflineMsgRequest;
import com.pelnelor.sdk.push.request.PushResultHandler;
import com.pelnelor.sdk.push.request.ReportOfflineTasksRequest;
import com.pelnelor.sdk.push.request.ReportPushTokenRequest;
import com.pelnelor.sdk.push.request.TagsSlotRequest;
import com.pelnelor.sdk.push.request.UidGetRequest;
import com.pelnelor.sdk.push.session.PushMessageHandler;
import com.pelnelor.sdk.push.store.dao.AppInfoDao;
import com.pelnelor.sdk.push.store.dao.SdkInfoDao;
import com.pelnelor.sdk.push.util.NetworkUtil;
import com.pelnelor.sdk.push.util.PushUtils;
import com.pelnelor.tina.android.boot.VoteService;
import com.pelnelor.tina.android.env.RuntimeEnv;
import com.pelnelor.tina.android.ipc.framework.ActionCallback;
import com.pelnelor.tina.android.ipc.framework.RemoteListener;
import com.pelnelor.tina.android.ipc.framework.ServiceHandle;
import com.pelnelor.tina.android.ipc.framework.boot.BootConfig;
import com.pelnelor.tina.android.ipc.framework.boot.ConsultManager;
import com.pelnelor.tina.android.task.TaskExecutor;

import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;

public class SdkService extends VoteService implements BootConfig, ServiceHandle,
        RemoteListener {

    private SdkInfoDao infoStore;
    private AppInfoDao appStore;

    private String currentAction;

    public final AppInfoDao getStore() {
        return appStore;
    }

    public final PushMessageHandler getConnection() {
        return connection;
    }

    PushMessageHandler connection;
    TaskExecutor executor;

    TaskListener resultHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        RuntimeEnv.init(this, false);
        // Both authorities are set to the package name plus ".tgxpush.Authority", so every host
        // app uses its own provider name.
        CommonData.SHARE_AUTHORITY = CommonData.PRIVATE_AUTHORITY = getPackageName() + ".tgxpush.Authority";

        executor = new TaskExecutor();
        resultHandler = new PushResultHandler(this);
        executor.addListener(resultHandler);
        // The result handler is both added and bound. Its bind serial is what every submitBound
        // call below passes, which sends HTTP results to PushResultHandler.
        executor.bindListener(resultHandler);
        executor.start(getApplicationContext());

        connection = createConnection(this);
        // The connection is built before ConsultManager.initialize, which receives it.
        connection.attach(this);

        ConsultManager.initialize(getApplicationContext(), connection, this, this);

        this.init(this, this);

        infoStore = new SdkInfoDao(this);
        appStore = new AppInfoDao(this);

        // The router takes appStore, so it must be created after the DAOs.
        pushRouter = new MsgHandle(this, appStore);
    }

    private MsgHandle pushRouter;

    private IMsgReceiver msgReceiver;

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // Android restarts a sticky service with a null intent after killing its process;
            // there is no command to run then.
            return Service.START_STICKY;
        }
        // A missing extra gives -1, which goes through the switch like any other value.
        int action = intent.getIntExtra("_action", -1);
        switch (action) {
            case Consts.ACTION_RECEIVER_HANDLE: {
                // A receiver already loaded is used first. Otherwise a one-off instance is built
                // from the "_receiver_class" extra and is not cached. Any failure in loading or
                // handling is printed and swallowed.
                if (msgReceiver != null) {
                    msgReceiver.onActionHandle(intent.getExtras());
                    break;
                }
                Bundle extras = intent.getExtras();
                String receiverClass = extras.getString("_receiver_class");
                try {
                    if (!TextUtils.isEmpty(receiverClass)) {
                        IMsgReceiver receiver = (IMsgReceiver) Class.forName(receiverClass).newInstance();
                        receiver.setContext(this);
                        receiver.onActionHandle(extras);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            } case Consts.ACTION_START_WORK: {
                System.out.println("ACTION_START_WORK");
                ConsultManager manager = ConsultManager.getInstance();
                manager.sendVoteLeaderBroadcast();
                // Unlike the other actions, start-work asks Android to redeliver this intent if
                // the process dies before the command completes.
                return Service.START_REDELIVER_INTENT;
            } case Consts.ACTION_LOGIN: {
                Bundle extras = null;

                PushRecord pushRecord = appStore.loadAppInfo();
                // The uid goes in only when one is stored. Otherwise the Bundle stays null and
                // MasterService falls back to -1.
                if (pushRecord.hasUid()) {
                    extras = new Bundle();
                    extras.putLong("_uid", pushRecord.getUid());
                }
                connection.sendCommand(Consts.ACTION_LOGIN, extras);
                break;
            } case Consts.ACTION_SET_RECEIVER: {
                PushRecord pushRecord = appStore.loadAppInfo();
                String receiver = pushRecord.getReceiver();

                try {
                    // If loading throws, setReceiver is skipped and the connection keeps the
                    // receiver it had.
                    loadReceiver(receiver);
                    connection.setReceiver(this.msgReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
             } case Consts.ACTION_SET_DATA: {
                SdkBean clientRecord = infoStore.loadSdkInfo();
                PushRecord pushRecord = appStore.loadAppInfo();

                // Only an enabled client record triggers sync. Three independent steps each run
                // when the stored client index differs from the current one, or when that item has
                // not been submitted yet.
                if (clientRecord.isEnable()) {
                    if (!pushRecord.hasClientIndex(clientRecord.getClientIndex())
                            || !pushRecord.isTagSubmitted()) {

                        // The index is saved before the upload, so it stays saved even if the JSON
                        // conversion below fails. The later checks read this same pushRecord,
                        // which this block has just updated.
                        pushRecord.setClientIndex(clientRecord.getClientIndex());
                        appStore.saveAppInfo(pushRecord);

                        try {
                            uploadTags(clientRecord.getClientIndex(),
                                    PushUtils.tagsToJsonArray(pushRecord.getTags()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!pushRecord.hasClientIndex(clientRecord.getClientIndex())
                            || (!TextUtils.isEmpty(pushRecord.getTuid()) && !pushRecord.hasUid())) {
                        // 1. 客户端cindex变更了，需要重新上传的tuid
                        // 2. 本地包含了tuid的数据，且服务器未提供uid标示，则重新获取UID
                        requestUid(clientRecord.getClientIndex(), pushRecord.getTuid());
                    }

                    if ((!pushRecord.hasClientIndex(clientRecord.getClientIndex())
                            || !pushRecord.isPushTokenSubmitted())
                                && !TextUtils.isEmpty(clientRecord.getPushToken())) {

                        pushRecord.setPushToken(clientRecord.getPushToken());
                        appStore.saveAppInfo(pushRecord);
                        reportPushToken(clientRecord.getClientIndex(), pushRecord.getPushToken());
                    }
                }
                break;
              } case Consts.ACTION_TAGS_SLOT: {
                SdkBean clientRecord = infoStore.loadSdkInfo();
                String jsonArray = intent.getExtras().getString("_data");
                try {
                    // Malformed "_data" skips the upload, with the error printed.
                    uploadTags(clientRecord.getClientIndex(), new JSONArray(jsonArray));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
              } case Consts.ACTION_ADD_TAG: {
                List tagList = appStore.loadAppInfo().getTags();
                // Maps the stored TagEntity list to plain tag strings; for example, entities for
                // "a" and "b" give {"a","b"}. An empty list sends an empty array.
                String[] tags = new String[tagList.size()];
                for (int i = 0; i < tags.length; i++) {
                    tags[i] = ((TagEntity) tagList.get(i)).getTag();
                }
                SdkBean clientRecord = infoStore.loadSdkInfo();
                setTags(clientRecord.getClientIndex(), tags);
                break;
              } default: {
                // Any action not handled above goes to the connection unchanged, along with its
                // extras.
                connection.sendCommand(action, intent.getExtras());
            }
        }

        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Teardown order: detach the receiver, end voting, stop the executor, then drop the
        // references before the base cleanup.
        this.connection.setReceiver(null);
        ConsultManager.getInstance().terminate();
        this.executor.shutdown();
        this.infoStore = null;
        this.appStore = null;
        this.connection = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so no client can bind to this service.
        return null;
    }

    @Override
    public final String getClientPermission() {
        return getString(PushSDK_R.string.permission_client());
    }

    @Override
    public final String getServicePermission() {
        return getString(PushSDK_R.string.permission_service());
    }

    /**
     * Each call makes a new handler; createActionCallback uses it with a different context.
     */
    private PushMessageHandler createConnection(Context context) {
        return new PushMessageHandler(context, this, null);
    }

    @Override
    public final String currentAction() {
        return currentAction;
    }

    @Override
    public final void setAction(String action) {
        currentAction = action;
    }

    @Override
    public final String getConsultAction() {
        return getString(PushSDK_R.string.action_opensdk_consult());
    }

    @Override
    public final String getAppDomain() {
        return getString(PushSDK_R.string.sdk_app_domain());
    }

    @Override
    public final String getVotePermission() {
        return getString(PushSDK_R.string.permission_vote());
    }

    @Override
    public final String getScheme() {
        return getString(PushSDK_R.string.sdk_scheme());
    }

    @Override
    public final String getVoteAction() {
        return getString(PushSDK_R.string.action_opensdk_vote());
    }

    @Override
    public final String getSchemeUri() {
        return getString(PushSDK_R.string.sdk_scheme()) + "://" + getString(PushSDK_R.string.sdk_app_domain());
    }

    @Override
    public final String getVoteReceivePermission() {
        // Returns the same permission string as getVotePermission.
        return getString(PushSDK_R.string.permission_vote());
    }

    @Override
    public final void onRemoteConnected() {

        // 主服务的authority与本应用不同时，查询其sdk_info表
        String authority = connection.getRemoteAuthority();
        // Only when the remote side uses another app's authority is its sdk_info table queried.
        // The result is only logged, and the cursor is always closed.
        if (!authority.equals(PushUtils.getAuthority(getApplicationContext()))) {
            final Uri uri = Uri.parse("content://" + authority + "/sdk_info");
            final Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                System.out.println("has data!");
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        // PushMessageHandler链接成功后回调
        PushRecord pushRecord = appStore.loadAppInfo();
        SdkBean clientRecord = infoStore.loadSdkInfo();

        // A receiver is loaded only if none is cached; ACTION_SET_RECEIVER reloads it on demand.
        if (msgReceiver == null) {
            String receiver = pushRecord.getReceiver();

            try {
                loadReceiver(receiver);
                connection.setReceiver(this.msgReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The router is installed again on every connect.
        connection.setPushRouter(pushRouter);

        if (clientRecord.isEnable()) {
            reportOffline(String.valueOf(clientRecord.getClientIndex()),
                    String.valueOf(pushRecord.getLastPushGuid()));
        }

        // Sends the same action code that MasterService.onActionReceive answers by calling
        // connect().
        connection.sendCommand(Consts.ACTION_START_WORK, null);
    }

    @Override
    public final void onRemoteDisConnected() {
        // disconnected
        System.out.println("onRemoteDisConnected");
    }

    public final void reportOffline(String clientIndex, String guid) {
        // While offline the report is dropped, and nothing here retries it.
        if (NetworkUtil.isNetworkAvailable(this)) {
            String appId = getString(PushSDK_R.string.sdk_appid());
            String currentDate = String.valueOf(System.currentTimeMillis());
            // A GET query carrying the client index, the last push guid, the app id, the current
            // time in milliseconds and a row count of 10.
            String reportUrl = "http://push.example:8889/pushOffline?cid=" + clientIndex
                    + "&guid=" + guid + "&app_id=" + appId + "&currentDate=" + currentDate
                    + "&row=10";

            executor.submitBound(new HttpTask(new PushOfflineMsgRequest(reportUrl)),
                    false, resultHandler.getBindSerial());
        }
    }

    private void reportPushToken(long cindex, String token) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            String appId = getString(PushSDK_R.string.sdk_appid());
            executor.submitBound(new HttpTask(new ReportPushTokenRequest(appId, token,
                            String.valueOf(cindex))),
                    false, resultHandler.getBindSerial());
        }
    }

    private void uploadTags(long cindex, JSONArray json) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            String appId = getString(PushSDK_R.string.sdk_appid());
            String appKey = getString(PushSDK_R.string.sdk_appkey());
            executor.submitBound(new HttpTask
                            (new TagsSlotRequest(appId, appKey, String.valueOf(cindex), json)),
                    false, resultHandler.getBindSerial());
        }
    }

    private void requestUid(long cindex, String tuid) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            String appId = getString(PushSDK_R.string.sdk_appid());
            String appKey = getString(PushSDK_R.string.sdk_appkey());
            String appDomain = getString(PushSDK_R.string.sdk_app_domain());
            executor.submitBound(new HttpTask
                            (new UidGetRequest(appId, appKey, String.valueOf(cindex), appDomain, tuid)),
                    false, resultHandler.getBindSerial());
        }
    }

    public final void reportOfflineTasks(long cindex, String[] taskIds) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            SdkBean clientRecord = infoStore.loadSdkInfo();
            // Tasks are reported only for the client index currently stored; requests for any
            // other index are dropped.
            if (clientRecord.getClientIndex() == cindex) {
                String appId = getString(PushSDK_R.string.sdk_appid());
                String appKey = getString(PushSDK_R.string.sdk_appkey());
                String appDomain = getString(PushSDK_R.string.sdk_app_domain());
                executor.submitBound(new HttpTask
                                (new ReportOfflineTasksRequest(appId, appKey, cindex, appDomain, taskIds)),
                        false, resultHandler.getBindSerial());
            }
        }
    }

    public final void setTags(long cindex, String[] tags) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            String appId = getString(PushSDK_R.string.sdk_appid());
            String appKey = getString(PushSDK_R.string.sdk_appkey());
            String appDomain = getString(PushSDK_R.string.sdk_app_domain());
            executor.submitBound(new HttpTask
                            (new TagsSetHttpPlugin(appId, appKey, String.valueOf(cindex), appDomain, tags)),
                    false, resultHandler.getBindSerial());
        }
    }

    public final void getImOffMsg(String uid, String lastMsgId) {
        if (NetworkUtil.isNetworkAvailable(this)) {
            String appId = getString(PushSDK_R.string.sdk_appid());
            executor.submitBound(new HttpTask(new ImOffMsgGetHttpPlugin(ImOffMsgGetHttpPlugin.URL(uid, lastMsgId, appId))),
                    false, resultHandler.getBindSerial());
        }
    }

    @SneakyThrows
    private void loadReceiver(String receiver) {
        if (!TextUtils.isEmpty(receiver)) {
            Class<?> clazz = Class.forName(receiver);
            this.msgReceiver = (IMsgReceiver) clazz.newInstance();
            this.msgReceiver.setContext(this);
        } else {
            this.msgReceiver = null;
        }
    }

    public final void execute(Task worker) {
        // Unlike the HTTP helpers, this submit is not bound to the result handler's serial.
        executor.submit(worker, false);
    }

    @Override
    public final String getProtectServiceAction() {
        // The package name prefix keeps each host app's action distinct.
        return getPackageName() + "." + getString(PushSDK_R.string.action_protect_service_start());
    }

    @Override
    public final int getVersionCode() {
        return Consts.SDK_VERSION_CODE;
    }

    @Override
    public final String getSynAction() {
        return getString(PushSDK_R.string.action_opensdk_syn());
    }

    @Override
    public final ActionCallback createActionCallback(Context context) {
        return createConnection(context);
    }
}
