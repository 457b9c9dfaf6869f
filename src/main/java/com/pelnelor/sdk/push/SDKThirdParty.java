/*
 * BootConfig backed by the SDK's string resources. Each getter reads them through the held
 * Context, so the values follow the app's resources; the version code comes from SDK_VERSION_CODE
 * instead.
 */
package com.pelnelor.sdk.push;

import android.content.Context;

import com.pelnelor.tina.android.ipc.framework.boot.BootConfig;

public class SDKThirdParty implements BootConfig {
    /**
     * Used by every getter; a null context makes each call throw NullPointerException.
     */
    private Context context;

    public SDKThirdParty(Context context) {
        this.context = context;
    }

    @Override
    public String getConsultAction() {
        return context.getString(PushSDK_R.string.action_opensdk_consult());
    }

    @Override
    public String getAppDomain() {
        return context.getString(PushSDK_R.string.sdk_app_domain());
    }

    @Override
    public String getVotePermission() {
        // getVotePermission and getVoteReceivePermission return the same permission string.
        return context.getString(PushSDK_R.string.permission_vote());
    }

    @Override
    public String getScheme() {
        return context.getString(PushSDK_R.string.sdk_scheme());
    }

    @Override
    public String getVoteAction() {
        return context.getString(PushSDK_R.string.action_opensdk_vote());
    }

    @Override
    public String getSchemeUri() {
        return context.getString(PushSDK_R.string.sdk_scheme()) + "://" + context.getString(PushSDK_R.string.sdk_app_domain());
    }

    @Override
    public String getVoteReceivePermission() {
        return context.getString(PushSDK_R.string.permission_vote());
    }

    @Override
    public String getProtectServiceAction() {
        // Prefixed with the package name; for example, package com.example.app and action value
        // svc give com.example.app.svc.
        return context.getPackageName() + "." + context.getString(PushSDK_R.string.action_protect_service_start());
    }

    @Override
    public int getVersionCode() {
        return Consts.SDK_VERSION_CODE;
    }

    @Override
    public String getSynAction() {
        return context.getString(PushSDK_R.string.action_opensdk_syn());
    }
}
