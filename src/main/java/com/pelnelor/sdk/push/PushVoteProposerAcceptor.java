/*
 * VoteHandler for the push SDK whose only added behaviour is restarting push work through
 * PushAPI.startWork when a package is removed.
 */
package com.pelnelor.sdk.push;

import android.content.Context;

import com.pelnelor.tina.android.boot.StartTimeStore;
import com.pelnelor.tina.android.boot.VoteHandler;
import com.pelnelor.tina.android.ipc.framework.boot.BootConfig;

/**
 * 投票处理类
 */
public class PushVoteProposerAcceptor extends VoteHandler {

    public PushVoteProposerAcceptor(Context context, StartTimeStore store, BootConfig config) {
        super(context, store, config);
    }

    @Override
    protected void onPackageRemoved() {
        PushAPI.startWork(context);
    }
}
