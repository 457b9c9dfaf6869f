/*
 * Exercises the SDK's content provider through the app's ContentResolver: rows written to
 * sdk_info, x32History and download, and the sync broadcast each change sends. lastSync picks the
 * newest broadcast with the syn action from Robolectric's record of sent broadcasts. Its extras
 * name the table (t_path), the operation (t_action), the sending app (_app_name) and the values.
 * The last test also feeds such a broadcast back in as if from another app, to check that this
 * app's receiver applies it.
 */
package com.pelnelor.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushProviderTest {

    private final Application context = RuntimeEnvironment.getApplication();

    private Uri uri(String path) {
        // The provider is addressed by a fixed authority string, not by PushUtils.
        return Uri.parse("content://com.pelnelor.sdk.push.tgxpush.Authority/" + path);
    }

    private Intent lastSync() {
        // The whole list is scanned, so the last matching broadcast wins. The result is null when
        // none was sent.
        Intent sync = null;
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (context.getString(PushSDK_R.string.action_opensdk_syn()).equals(intent.getAction())) {
                sync = intent;
            }
        }
        return sync;
    }

    private ContentValues localId(int id) {
        ContentValues values = new ContentValues();
        // The rows are picked out by domain in every selection below.
        values.put("domain", "push.example");
        values.put("local_id", id);
        return values;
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

        Intent sync = lastSync();
        // The sync data URI is built from the tgxpush scheme and the row's domain.
        assertEquals("tgxpush://push.example", sync.getDataString());
        assertEquals(context.getPackageName(), sync.getStringExtra("_app_name"));
        // t_action, as these tests observe it: 0 for insert, 2 for update, 1 for delete.
        assertEquals(0, sync.getIntExtra("t_action", -1));
        assertEquals("sdk_info", sync.getStringExtra("t_path"));
        // The broadcast carries the full ContentValues that were inserted.
        assertEquals(values, sync.getParcelableExtra("t_values"));
    }

    @Test
    public void downloadTableAcceptsARow() {
        ContentValues values = new ContentValues();
        values.put("_id", 5);
        context.getContentResolver().insert(uri("download"), values);

        Cursor cursor = context.getContentResolver().query(uri("download"), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // With a null projection, the first column holds the _id that was given.
        assertEquals(5, cursor.getInt(0));
        cursor.close();
    }

    @Test
    public void updateAndDeleteAreRoutedAndAnotherAppsUpdateIsApplied() {
        // Registers TgxPushSdkReceiver with the vote permission, so the rebroadcast below reaches
        // it.
        PushHost.install(context);
        ContentResolver resolver = context.getContentResolver();
        String[] domain = {"push.example"};
        for (String path : new String[] {"sdk_info", "x32History"}) {
            resolver.insert(uri(path), localId(1));
            assertEquals(1, resolver.update(uri(path), localId(2), "domain=?", domain));
            Intent sync = lastSync();
            assertEquals(2, sync.getIntExtra("t_action", -1));
            // local_id is moved on to 3 locally, so reading 2 afterwards can only come from
            // applying the rebroadcast update.
            resolver.update(uri(path), localId(3), "domain=?", domain);
            // the same update made by another app reaches this app's receiver
            sync.putExtra("_app_name", "com.other.app");
            // Sent with the vote permission the receiver requires. idleMainLooper then delivers
            // it.
            context.sendBroadcast(sync, context.getString(PushSDK_R.string.permission_vote()));
            ShadowLooper.idleMainLooper();
            Cursor cursor = resolver.query(uri(path), null, "domain=?", domain, null);
            assertTrue(cursor.moveToFirst());
            assertEquals(path, 2, cursor.getInt(cursor.getColumnIndex("local_id")));
            cursor.close();

            // Deletes the one row for the domain, so the next path starts without it.
            assertEquals(1, resolver.delete(uri(path), "domain=?", domain));
            assertEquals(1, lastSync().getIntExtra("t_action", -1));
        }
    }
}
