package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import com.pelnelor.sdk.push.db.core.BaseDbManager;
import com.pelnelor.sdk.push.ext.download.DownloadTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonDataTest {

    @Test
    public void appDbCreatesTheTablesOfItsDbParams() {
        Context context = RuntimeEnvironment.getApplication();
        List<IDbParam> params = new ArrayList<>();
        params.add(new IDbParam() {
            @Override
            public void configAppTable(BaseDbManager.DbConfig param) throws Exception {
                param.addTable(DownloadTable.class);
            }

            @Override
            public void configSdkTable(BaseDbManager.DbConfig param) {
            }
        });
        CommonData.init(context, params);

        Cursor cursor = CommonData.getAppDb(context).getDatabase().rawQuery(
                "select name from sqlite_master where type='table' and name in (?, ?)",
                new String[] {"app_info", "download"});
        assertEquals(2, cursor.getCount());
        cursor.close();
    }
}
