package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.pelnelor.sdk.push.db.bean.PushRecord;
import com.pelnelor.sdk.push.db.bean.TagEntity;
import com.pelnelor.sdk.push.db.core.BaseDbManager;
import com.pelnelor.sdk.push.ext.download.DownloadTable;
import com.pelnelor.sdk.push.store.dao.AppInfoDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAPITest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    @SuppressWarnings("unchecked")
    public void setTagsStoresThemSortedBySlotAndAChangeClearsTheSubmittedMark() {
        List<TagEntity> tags = new ArrayList<>();
        tags.add(new TagEntity("a", 17));
        tags.add(new TagEntity("c", 19));
        tags.add(new TagEntity("b", 18));
        PushAPI.setTags(context, tags);

        List<TagEntity> stored = PushAPI.getTags(context);
        assertEquals(3, stored.size());
        assertEquals("c", stored.get(0).getTag());
        assertEquals(18, stored.get(1).getIndex());
        assertEquals("a", stored.get(2).getTag());

        AppInfoDao dao = new AppInfoDao(context);
        PushRecord record = dao.loadAppInfo();
        record.markTagSubmitted();
        dao.saveAppInfo(record);
        PushAPI.setTags(context, new ArrayList<>(stored));
        assertTrue("unchanged tags keep the mark", dao.loadAppInfo().isTagSubmitted());

        PushAPI.setTags(context, new ArrayList<>(Collections.singletonList(new TagEntity("d", 17))));
        assertFalse(dao.loadAppInfo().isTagSubmitted());
        assertEquals("d", ((TagEntity) PushAPI.getTags(context).get(0)).getTag());
    }

    @Test
    public void setTuidClearsTheUidAndReceiverIsStoredAndCleared() {
        PushAPI.setTuid(context, "t1");
        AppInfoDao dao = new AppInfoDao(context);
        PushRecord record = dao.loadAppInfo();
        record.setUid(42L);
        dao.saveAppInfo(record);
        assertEquals(42L, dao.loadAppInfo().getUid());

        PushAPI.setTuid(context, "t2");
        assertEquals("t2", PushAPI.getTuid(context));
        assertEquals(0L, dao.loadAppInfo().getUid());

        PushAPI.registerReceiver(context, IMsgReceiver.class);
        assertEquals(IMsgReceiver.class.getName(), dao.loadAppInfo().getReceiver());
        PushAPI.unRegisterReceiver(context);
        assertEquals("", dao.loadAppInfo().getReceiver());
        PushAPI.registerReceiver(context, IMsgReceiver.class);
        PushAPI.stopWork(context);
        assertEquals("", dao.loadAppInfo().getReceiver());
    }

    @Test
    public void initWithADbParamAddsItsTableToTheAppDb() {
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
        PushAPI.init(context, params);

        Cursor cursor = CommonData.getAppDb(context).getDatabase().rawQuery(
                "select name from sqlite_master where type='table' and name in (?, ?)",
                new String[] {"app_info", "download"});
        assertEquals(2, cursor.getCount());
        cursor.close();
    }
}
