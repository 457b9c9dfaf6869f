/*
 * Static accessors, grouped under a nested class named string, each returning the field of the
 * same name in R.string; call sites such as PushSDK_R.string.sdk_appid() mirror
 * R.string.sdk_appid.
 */
package com.pelnelor.sdk.push;

/**
 * Resource ids of the push SDK, looked up by name so that a host app can merge the SDK's
 * resources into its own R.
 */
public final class PushSDK_R {

    /**
     * Each method only returns its field and adds no logic. Names match the fields one to one, so
     * a new entry needs both the field and a matching accessor, and an accessor whose field is
     * gone stops compiling.
     */
    public static final class string {
        public static int sdk_appid() { return R.string.sdk_appid; }
        public static int sdk_appkey() { return R.string.sdk_appkey; }
        public static int sdk_app_domain() { return R.string.sdk_app_domain; }
        public static int sdk_scheme() { return R.string.sdk_scheme; }
        public static int permission_client() { return R.string.permission_client; }
        public static int permission_service() { return R.string.permission_service; }
        public static int permission_vote() { return R.string.permission_vote; }
        public static int action_protect_service_start() { return R.string.action_protect_service_start; }
        public static int action_opensdk_syn() { return R.string.action_opensdk_syn; }
        public static int action_opensdk_consult() { return R.string.action_opensdk_consult; }
        public static int action_opensdk_vote() { return R.string.action_opensdk_vote; }
    }
}
