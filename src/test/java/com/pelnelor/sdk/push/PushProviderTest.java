package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushProviderTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private Uri uri(String path) {
        return Uri.parse("content://com.pelnelor.sdk.push.tgxpush.Authority/" + path);
    }

    @Test
    public void sdkInfoInsertIsStoredAndBroadcastForSync() {
        ContentValues values = new ContentValues();
        values.put("domain", "push.example");
        values.put("client_index", 7L);
        context.getContentResolver().insert(uri("sdk_info"), values);

        Cursor cursor = context.getContentResolver().query(uri("sdk_info"), null, "domain=?",
                new String[] {"push.example"}, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(7L, cursor.getLong(cursor.getColumnIndex("client_index")));
        cursor.close();

        Intent sync = null;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (context.getString(PushSDK_R.string.action_opensdk_syn()).equals(intent.getAction())) {
                sync = intent;
            }
        }
        assertEquals("tgxpush://push.example", sync.getDataString());
        assertEquals(context.getPackageName(), sync.getStringExtra("_app_name"));
        assertEquals(0, sync.getIntExtra("t_action", -1));
        assertEquals("sdk_info", sync.getStringExtra("t_path"));
        assertEquals(values, sync.getParcelableExtra("t_values"));
    }

    @Test
    public void downloadTableAcceptsARow() {
        ContentValues values = new ContentValues();
        values.put("_id", 5);
        context.getContentResolver().insert(uri("download"), values);

        Cursor cursor = context.getContentResolver().query(uri("download"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(5, cursor.getInt(0));
        cursor.close();
    }
}
