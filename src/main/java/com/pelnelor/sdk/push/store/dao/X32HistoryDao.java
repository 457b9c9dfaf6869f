/*
 * Stores, deletes and reads back X32 records in a content provider, through a URI the constructor
 * builds once from the context. Each call looks up the sdk_app_domain string resource and uses it
 * to scope rows. saveRecord writes it into the domain column, while deleteRecord and loadRecords
 * put it in their selection, so rows saved under another domain are neither removed nor returned.
 */
package com.pelnelor.sdk.push.store.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.sdk.push.util.PushUtils;
import com.pelnelor.tina.net.protocol.packet.command.X32Packet;

import java.util.ArrayList;

public final class X32HistoryDao {
    private Uri uri;
    private Context context;


    public X32HistoryDao(Context context) {
        this.context = context;
        uri = PushUtils.buildUri(context, "x32History");
    }


    /**
     * localId is stored in the local_id column. Insert failures are swallowed, so callers cannot tell
     * whether the row was stored.
     */
    public final void saveRecord(int localId, String guid, byte[] originGMsgId, long stamp) {
        String domain = context.getResources().getString(PushSDK_R.string.sdk_app_domain());
        ContentValues values = new ContentValues();
        values.put("local_id", localId);
        values.put("guid", guid);
        values.put("domain", domain);
        values.put("origin_g_msg_id", originGMsgId);
        values.put("stamp", stamp);
        try {
            context.getContentResolver().insert(uri, values);
        } catch (Exception ex) {
        }
    }


    public final void deleteRecord(int localId) {
        String domain = context.getResources().getString(PushSDK_R.string.sdk_app_domain());
        String selection = "domain=? and local_id=?";
        String[] selectionArgs = new String[]{domain, String.valueOf(localId)};
        // The count that delete returns is dropped, so the caller cannot tell whether a row went,
        // and a local id with no row in this domain deletes nothing.
        context.getContentResolver().delete(uri, selection, selectionArgs);
    }


    /**
     * Gives null, not an empty list, when the query yields no cursor or no matching row, so a
     * caller must test for null. For example, with rows of local ids 3 and 7 in this domain,
     * exceptLocalId 7 gives a list with one packet, for 3.
     */
    public final ArrayList loadRecords(int exceptLocalId) {
        String domain = context.getResources().getString(PushSDK_R.string.sdk_app_domain());
        ArrayList records = null;
        String[] projection = new String[]{"local_id", "origin_g_msg_id", "stamp"};
        String selection = "domain=?  and local_id<>?";
        String[] selectionArgs = new String[]{domain, String.valueOf(exceptLocalId)};
        Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
        try {
            if (cursor != null && cursor.getCount() > 0) {
                records = new ArrayList();
                int localIdIndex = cursor.getColumnIndex("local_id");
                int originGMsgIdIndex = cursor.getColumnIndex("origin_g_msg_id");
                int stampIndex = cursor.getColumnIndex("stamp");
                X32Packet xpack;
                while (cursor.moveToNext()) {
                    xpack = new X32Packet();
                    xpack.localId = cursor.getInt(localIdIndex);
                    // Columns map to differently named packet fields: origin_g_msg_id goes to
                    // msgGuid and stamp goes to origin.
                    xpack.msgGuid = cursor.getBlob(originGMsgIdIndex);
                    xpack.origin = cursor.getLong(stampIndex);
                    records.add(xpack);
                }
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return records;
    }


}
