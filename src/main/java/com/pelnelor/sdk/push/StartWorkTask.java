/*
 * VoteHandler whose package-removed hook calls PushAPI.startWork, which sends ACTION_START_WORK to
 * SdkService. TgxPushSdkReceiver gives it an AppInfoDao as its StartTimeStore.
 */
package com.pelnelor.sdk.push;

import android.content.Context;

import com.pelnelor.tina.android.boot.VoteHandler;
import com.pelnelor.tina.android.boot.StartTimeStore;
import com.pelnelor.tina.android.ipc.framework.boot.BootConfig;

public final class StartWorkTask extends VoteHandler {
    public StartWorkTask(Context context, StartTimeStore store, BootConfig config) {
        super(context, store, config);
    }

    @Override
    protected final void onPackageRemoved() {
        PushAPI.startWork(context);
    }
}
