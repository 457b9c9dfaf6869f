/*
 * Base content provider that names the push database and registers the core tables through
 * MainTableParam. It then lets a subclass add more tables via confExtTableParam.
 */
package com.pelnelor.sdk.push;

import android.content.Context;

import com.pelnelor.tina.android.db.api.provider.BaseProvider;
import com.pelnelor.tina.android.db.api.provider.BaseProviderConfig;

public abstract class PushProvider extends BaseProvider {
    @Override
    protected void customsTable(BaseProviderConfig config) throws Exception {

        config.setDdName(Consts.DB_NAME);
        config.setDdVersion(Consts.DB_VERSION);
        ITableParam param = new MainTableParam();
        param.configParam(config);
        confExtTableParam(config);
    }
    /**
     * 外部配置Table参数
     * */
    protected abstract void confExtTableParam(BaseProviderConfig config) throws Exception;
    @Override
    protected String getAuthority(Context context) {
        // The authority is derived per app; for example, package com.example.app gives
        // com.example.app.tgxpush.Authority.
        return context.getPackageName() + ".tgxpush.Authority";
    }
}
