/*
 * Sets up the push content provider's database, "tgx_push.db" at version 1, with the main tables
 * first and then the extension tables. The authority comes from PushUtils, the same source the
 * services use.
 */
package com.pelnelor.sdk.push;

import android.content.Context;

import com.pelnelor.sdk.push.ext.ExtTableParam;
import com.pelnelor.sdk.push.util.PushUtils;
import com.pelnelor.tina.android.db.api.provider.BaseProvider;
import com.pelnelor.tina.android.db.api.provider.BaseProviderConfig;

public class PushProvider extends BaseProvider {
    @Override
    protected void customsTable(BaseProviderConfig config) {
        config.setDbName("tgx_push.db");

        config.setDbVersion(1);

        new MainTableParam().configParam(config);

        confExtTableParam(config);
    }

    @Override
    protected String getAuthority(Context context) {
        return PushUtils.getAuthority(context);
    }

    /**
     * Protected hook, so a subclass can swap in its own extension tables.
     */
    protected void confExtTableParam(BaseProviderConfig config) {
        new ExtTableParam().configParam(config);
    }
}
