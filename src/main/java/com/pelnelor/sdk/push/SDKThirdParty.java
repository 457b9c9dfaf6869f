package com.pelnelor.sdk.push;

import android.content.Context;

import com.pelnelor.tina.android.ipc.framework.opensdk.IThirdParty;

public class SDKThirdParty implements IThirdParty {
    private Context context;

    public SDKThirdParty(Context context) {
        this.context = context;
    }

    @Override
    public String getConsultResultAction() {
        return context.getString(PushSDK_R.string.action_opensdk_consult());
    }

    @Override
    public String getConsultResultAuthority() {
        return context.getString(PushSDK_R.string.sdk_app_domain());
    }

    @Override
    public String getConsultResultPermission() {
        return context.getString(PushSDK_R.string.permission_vote());
    }

    @Override
    public String getConsultResultScheme() {
        return context.getString(PushSDK_R.string.sdk_scheme());
    }

    @Override
    public String getVoteAction() {
        return context.getString(PushSDK_R.string.action_opensdk_vote());
    }

    @Override
    public String getVoteData() {
        return context.getString(PushSDK_R.string.sdk_scheme()) + "://" + context.getString(PushSDK_R.string.sdk_app_domain());
    }

    @Override
    public String getVotePermission() {
        return context.getString(PushSDK_R.string.permission_vote());
    }

    @Override
    public String getOwnBootAction() {
        return context.getString(PushSDK_R.string.action_protect_service_start());
    }

    @Override
    public int getVersionCode() {
        return Consts.SDK_VERSION_CODE;
    }

    @Override
    public String getSynchronousAction() {
        return context.getString(PushSDK_R.string.action_opensdk_syn());
    }
}
