/*
 * Receives numbered actions from the push service and turns them into effects on the host app.
 * Debug text is logged, and push and IM payloads are filtered through the MsgHandle router, have
 * their guid saved as the last seen one in AppInfoDao, and are passed to the app's IMsgReceiver.
 * The router and receiver are set after construction through their setters. The receiver may stay
 * null, but the IM branch needs a router. Other actions restart SdkService with a set-data action,
 * or report the client index and last push guid as offline when the stored SDK info is enabled.
 */
package com.pelnelor.sdk.push.session;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import base.tina.core.log.Log2;

import com.pelnelor.sdk.push.Consts;
import com.pelnelor.sdk.push.IMsgReceiver;
import com.pelnelor.sdk.push.SdkService;
import com.pelnelor.sdk.push.core.MsgHandle;
import com.pelnelor.sdk.push.db.bean.PushRecord;
import com.pelnelor.sdk.push.db.bean.SdkBean;
import com.pelnelor.sdk.push.store.dao.AppInfoDao;
import com.pelnelor.sdk.push.store.dao.SdkInfoDao;
import com.pelnelor.tina.android.ipc.framework.ActionCallback;
import com.pelnelor.tina.android.ipc.framework.ServiceHandle;

public final class PushMessageHandler extends ActionCallback {
    boolean ready;
    SdkService service;
    IMsgReceiver receiver;
    AppInfoDao appStore;
    MsgHandle pushRouter;
    SdkInfoDao infoStore;


    public final void setReceiver(IMsgReceiver receiver) {
        this.receiver = receiver;
    }

    public final void setPushRouter(MsgHandle router) {
        this.pushRouter = router;
    }

    public PushMessageHandler(Context context, ServiceHandle service, Handler handler) {
        super(context, service, null);
        this.ready = false;
        // The context passed in must be the SdkService itself, or this cast throws
        // ClassCastException; the ServiceHandle argument only goes to the superclass.
        this.service = (SdkService) context;
        this.appStore = new AppInfoDao(context);
        this.infoStore = new SdkInfoDao(context);
    }

    @Override
    protected final void onAction(int action, Bundle args) {

        switch (action) {
            case Consts.UPDATEUI_SERVICE_DEBUG: {
                Log2.log("pushsdk", args.getString("_data"));

            } break;
            case Consts.UPDATEUI_SERVICE_PUSH_DATA: {
                // These are the same keys PushSession puts in a push bundle: _data holds the
                // decoded text and _msg_guid the guid as hex.
                String raw = args.getString("_data");
                String guid = args.getString("_msg_guid");
                Log2.log("pushsdk", "receive a push msg!");
                this.notifyDebug("receive a push msg!");
                this.dispatchPushMessage(guid, raw);
            } break;
            case Consts.UPDATEUI_SERVICE_IM_DATA: {
                String raw = args.getString("_data");
                // _target is the local user and _origin is the sender. An IM message is dropped
                // unless _target equals this app's stored uid.
                long myId = args.getLong("_target");
                long originId = args.getLong("_origin");
                String guid = args.getString("_msg_guid");
                this.notifyDebug("receive a im msg!");
                MsgHandle router = this.pushRouter;
                // This branch needs pushRouter to be set.
                boolean belongs = router.belongMe(myId);
                if (!belongs) {
                    return;
                }

                // The whole record is loaded, updated and saved, so the last IM guid is stored
                // before the receiver is called, even when no receiver is set.
                PushRecord info = this.appStore.loadAppInfo();
                info.setLastImGuid(guid);
                this.appStore.saveAppInfo(info);
                if (receiver != null) {
                    this.receiver.onImReceive(guid, originId, myId, raw);
                }
            } break;
            case Consts.UPDATEUI_SERVICE_SET_DATA: {
                // SdkService is asked to run ACTION_SET_DATA by starting it with an _action extra
                // rather than by a direct call.
                Intent intent = new Intent(this.context, SdkService.class);
                intent.putExtra("_action", Consts.ACTION_SET_DATA);
                this.context.startService(intent);

            } break;
            // Action 5 is the number PushSession.scheduleReconnect sends. The offline report is
            // made only when the stored SDK info is enabled, and it passes the client index and
            // the app's last push guid as strings.
            case 5: {
                SdkBean info = this.infoStore.loadSdkInfo();
                PushRecord appInfo = this.appStore.loadAppInfo();


                if (info.isEnable()) {
                    String cIndex = String.valueOf(info.getClientIndex());
                    String id = String.valueOf(appInfo.getLastPushGuid());
                    this.service.reportOffline(cIndex, id);
                }
            } break;
            default:
                break;
        }
    }

    private void notifyDebug(String text) {
        if (this.receiver != null) {
            this.receiver.onDebug(text);
        }
    }

    /**
     * Can also be called directly with a guid and a raw payload. With no router set, the message
     * is ignored, and the last-push guid is saved before the receiver is told.
     */
    public final void dispatchPushMessage(String guid, String raw) {
        if (this.pushRouter != null) {
            // handle returns null for messages not meant for this app. Those are neither recorded
            // nor delivered.
            String message = this.pushRouter.handle(raw);
            if (message != null) {
                Log2.log("pushsdk", "message is belong me!");
                PushRecord info = this.appStore.loadAppInfo();
                info.setLastPushGuid(guid);
                this.appStore.saveAppInfo(info);

                if (this.receiver != null) {
                    this.receiver.onPushReceive(guid, message);
                }
            }
        }
    }
}
