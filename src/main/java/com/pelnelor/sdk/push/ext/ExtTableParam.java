/*
 * Registers three table classes on a supplied provider configuration; each of them declares only
 * the inherited default column.
 */
package com.pelnelor.sdk.push.ext;

import com.pelnelor.sdk.push.ITableParam;
import com.pelnelor.sdk.push.ext.download.DownloadIdTable;
import com.pelnelor.sdk.push.ext.download.DownloadTable;
import com.pelnelor.sdk.push.ext.download.LuaTaskTable;
import com.pelnelor.tina.android.db.api.provider.BaseProviderConfig;

public class ExtTableParam implements ITableParam{

    @Override
    public void configParam(BaseProviderConfig config){
        // Passes classes rather than instances, and every call adds these same three again.
        config.addNewTable(DownloadTable.class);
        config.addNewTable(DownloadIdTable.class);
        config.addNewTable(LuaTaskTable.class);
    }

}
