package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.pelnelor.sdk.push.db.core.BaseDbManager;
import com.pelnelor.sdk.push.ext.download.DownloadTable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonDataTest {

    private static long tables(SQLiteDatabase db, String... names) {
        long count = 0;
        for (String name : names) {
            count += DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' and name=?", new String[] {name});
        }
        return count;
    }

    @Test
    public void initGivesTheTablesOfItsDbParamsToAppAndSdkDb() {
        Context context = RuntimeEnvironment.getApplication();
        List<IDbParam> params = new ArrayList<>();
        params.add(new IDbParam() {
            @Override
            public void configAppTable(BaseDbManager.DbConfig param) throws Exception {
                param.addTable(DownloadTable.class);
            }

            @Override
            public void configSdkTable(BaseDbManager.DbConfig param) throws Exception {
                param.addTable(DownloadTable.class);
            }
        });
        PushAPI.init(context, params);

        assertEquals(2, tables(CommonData.getAppDb(context).getDatabase(), "app_info", "download"));
        // the SDK database lives on external storage, only while it is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(CommonData.getSdkDb(context));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(3, tables(CommonData.getSdkDb(context).getDatabase(), "sdk_info", "x32History", "download"));
    }
}
