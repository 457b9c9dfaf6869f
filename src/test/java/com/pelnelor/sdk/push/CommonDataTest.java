/*
 * Checks how PushAPI.init builds the host app's database and the SDK database from its IDbParam
 * list. It also checks that the SDK's own rows (tuid, client index) and a host table's rows
 * survive, whichever database is opened first. Before each test, CommonData's cached app database
 * and BaseDbManager's static manager map are cleared by reflection, so init works on the fresh
 * application folder Robolectric gives that test. The helpers add one host note, or round-trip a
 * client index through SdkInfoDao, and return what a fresh read sees.
 */
package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.pelnelor.sdk.push.db.bean.SdkBean;
import com.pelnelor.sdk.push.db.core.BaseDbManager;
import com.pelnelor.sdk.push.ext.download.DownloadTable;
import com.pelnelor.sdk.push.store.dao.SdkInfoDao;
import com.pelnelor.tina.android.db.api.provider.BaseTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonDataTest {

    /**
     * Runs one sqlite_master query per name, and each query yields 0 or 1, so three existing
     * tables give 3. A name passed twice is counted twice.
     */
    private static long tables(SQLiteDatabase db, String... names) {
        long count = 0;
        for (String name : names) {
            count += DatabaseUtils.queryNumEntries(db, "sqlite_master", "type='table' and name=?", new String[] {name});
        }
        return count;
    }

    private final Context context = RuntimeEnvironment.getApplication();

    /** A host app's own table in the app database. */
    public static class NoteTable extends BaseTable {
        @Override
        protected String getTableName() {
            return "host_note";
        }

        @Override
        protected String[] getColumns() {
            // The host table carries BaseTable's DEFAULT_COLUMN alongside its own "note" column.
            return new String[] {DEFAULT_COLUMN, "note"};
        }
    }

    /** The app database is kept in statics, and each test has a new application folder. */
    @Before
    public void forgetTheAppDbOfEarlierTests() throws Exception {
        // The fields are looked up by their string names, so renaming s_appDb or dbMap makes every
        // test here fail in setup. The null target is allowed because both fields are static.
        Field appDb = CommonData.class.getDeclaredField("s_appDb");
        appDb.setAccessible(true);
        appDb.set(null, null);
        // Clearing dbMap drops every manager an earlier test opened, so the next getAppDb or
        // getSdkDb call builds a new one.
        Field managers = BaseDbManager.class.getDeclaredField("dbMap");
        managers.setAccessible(true);
        ((Map<?, ?>) managers.get(null)).clear();
    }

    /**
     * Inserts one row through the app database's manager and returns the table's row count: 1
     * after the first call and 2 after the second, as long as no row is lost. The insert needs
     * NoteTable to have been registered through configAppTable.
     */
    private long addNote() {
        ContentValues values = new ContentValues();
        values.put("note", "n");
        BaseDbManager appDb = CommonData.getAppDb(context);
        appDb.insert(NoteTable.class, values);
        return DatabaseUtils.queryNumEntries(appDb.getDatabase(), "host_note");
    }

    /**
     * Saves the index, then reads it back with a new load, so the return value shows what was
     * persisted, not the bean held in memory.
     */
    private long keepClientIndex(long index) {
        SdkInfoDao dao = new SdkInfoDao(context);
        SdkBean sdk = dao.loadSdkInfo();
        sdk.setClientIndex(index);
        dao.saveSdkInfo(sdk);
        return dao.loadSdkInfo().getClientIndex();
    }

    private void initWithNoteTable() {
        // The single IDbParam adds NoteTable to the app database and adds nothing to the SDK
        // database.
        PushAPI.init(context, Collections.<IDbParam>singletonList(new IDbParam() {
            @Override
            public void configAppTable(BaseDbManager.DbConfig param) throws Exception {
                param.addTable(NoteTable.class);
            }

            @Override
            public void configSdkTable(BaseDbManager.DbConfig param) {
            }
        }));
    }

    @Test
    public void theSdkFirstThenGetAppDbKeepsBothTheirTablesAndRows() {
        initWithNoteTable();
        // The SDK writes go first here, before the app database is ever asked for.
        PushAPI.setTuid(context, "t1");
        assertEquals(7L, keepClientIndex(7L));
        assertEquals(1L, addNote());
        assertEquals("t1", PushAPI.getTuid(context));
        // A fresh SdkInfoDao reads the index again after the note insert, so the index must
        // survive the app database being opened with NoteTable.
        assertEquals(7L, new SdkInfoDao(context).loadSdkInfo().getClientIndex());
    }

    @Test
    public void getAppDbFirstThenTheSdkKeepsBothTheirTablesAndRows() {
        initWithNoteTable();
        assertEquals(1L, addNote());
        PushAPI.setTuid(context, "t1");
        assertEquals("t1", PushAPI.getTuid(context));
        assertEquals(7L, keepClientIndex(7L));
        // 2, not 1: the note from the first call is still there after the SDK's own writes.
        assertEquals(2L, addNote());
    }

    @Test
    public void initGivesTheTablesOfItsDbParamsToAppAndSdkDb() {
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

        // app_info exists without any IDbParam adding it, and download comes from configAppTable,
        // so both count and the result is 2.
        assertEquals(2, tables(CommonData.getAppDb(context).getDatabase(), "app_info", "download"));
        // the SDK database lives on external storage, only while it is mounted
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(CommonData.getSdkDb(context));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Three tables: sdk_info and x32History, plus the download table that configSdkTable
        // added.
        assertEquals(3, tables(CommonData.getSdkDb(context).getDatabase(), "sdk_info", "x32History", "download"));
    }
}
