/*
 * Registers the SDK's core tables, AppTable, SdkInfoTable and X32HistoryTable, with a provider
 * config; PushProvider applies it before any subclass tables.
 */
package com.pelnelor.sdk.push;

import com.pelnelor.sdk.push.provider.table.AppTable;
import com.pelnelor.sdk.push.provider.table.X32HistoryTable;
import com.pelnelor.sdk.push.store.table.SdkInfoTable;
import com.pelnelor.tina.android.db.api.provider.BaseProviderConfig;

public class MainTableParam implements ITableParam {
    @Override
    public void configParam(BaseProviderConfig config) {
        config.addNewTable(AppTable.class);
        config.addNewTable(SdkInfoTable.class);
        config.addNewTable(X32HistoryTable.class);
    }
}
