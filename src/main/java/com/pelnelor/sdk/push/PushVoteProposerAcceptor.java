package com.pelnelor.sdk.push;

import android.content.Context;

import com.pelnelor.tina.android.ipc.framework.opensdk.IThirdParty;
import com.pelnelor.tina.android.vote.IVoteDao;
import com.pelnelor.tina.android.vote.VoteProposerAcceptor;

/**
 * 投票处理类
 */
public class PushVoteProposerAcceptor extends VoteProposerAcceptor {

    public PushVoteProposerAcceptor(Context context, IVoteDao mDao, IThirdParty mThirdParty) {
        super(context, mDao, mThirdParty);
    }

    @Override
    protected void forceStartVote() {
        PushAPI.startWork(context);
    }
}
