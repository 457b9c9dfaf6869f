/*
 * Defines the table named luaTask, which has only the inherited default column.
 */
package com.pelnelor.sdk.push.ext.download;

import com.pelnelor.tina.android.db.api.provider.BaseTable;

public class LuaTaskTable extends BaseTable{

    @Override
    protected final String getTableName(){
        return "luaTask";
    }

    @Override
    protected final String[] getColumns(){
        return new String[] { DEFAULT_COLUMN };
    }

}
