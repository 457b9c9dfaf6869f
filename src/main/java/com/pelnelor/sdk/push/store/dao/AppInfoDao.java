/*
 * Reads and writes the push record and the last start time kept behind one content URI built for
 * "app_info", with every access going through the context's ContentResolver. loadAppInfo turns the
 * first returned row into a PushRecord. saveAppInfo writes a changed record back, inserting when
 * it has no id and otherwise updating the row with that id. The StartTimeStore methods touch only
 * the last_start_time column of the same table.
 */
package com.pelnelor.sdk.push.store.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelnelor.sdk.push.db.bean.PushRecord;
import com.pelnelor.sdk.push.util.PushUtils;
import com.pelnelor.tina.android.boot.StartTimeStore;

import org.json.JSONException;

public final class AppInfoDao implements StartTimeStore {
    private Uri uri;
    private Context context;


    public AppInfoDao(Context context) {
        this.context = context;
        uri = PushUtils.buildUri(context, "app_info");
    }


    /**
     * Callers get a blank PushRecord both for an empty result and for any query failure, including
     * a null cursor, so the two cases look the same.
     */
    public final PushRecord loadAppInfo() {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            PushRecord result;
            if (cursor.moveToFirst()) {
                result = new PushRecord(cursor);
            } else {
                result = new PushRecord();
            }
            return result;
        } catch (Exception ex) {
            return new PushRecord();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public final void saveAppInfo(PushRecord record) {
        // Records with no pending changes cause no write at all.
        if (!record.isDirty())
            return;
        int id = record.getRecordId();
        ContentValues values = new ContentValues();
        String jsonTags = null;
        // If the tags cannot be turned into JSON, the tags column is left out of the values, so an
        // update keeps the stored tags.
        try {
            jsonTags = PushUtils.tagsToJsonArray(record.getTags()).toString();
            values.put("tags", jsonTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        values.put("charset", record.getCharset());
        values.put("receiver", record.getReceiver());
        // Booleans are stored as 1 or 0.
        values.put("tag_submit", record.isTagSubmitted() ? 1 : 0);
        values.put("push_token_submit", record.isPushTokenSubmitted() ? 1 : 0);
        values.put("tuid", record.getTuid());
        values.put("push_token", record.getPushToken());
        values.put("uid", record.getUid());
        values.put("last_push_guid", record.getLastPushGuid());
        values.put("last_im_guid", record.getLastImGuid());
        values.put("cindex", record.getClientIndex());
        // an id of -1 means the row has not been stored yet
        if (id == -1) {
            context.getContentResolver().insert(uri, values);
        } else {
            context.getContentResolver().update(uri, values, "id=?", new String[]{String.valueOf(id)});
        }
    }


    @Override
    public final long getLastStartTime() {
        // This stays 0 when there is no row or the query fails, so callers cannot tell a missing
        // value from a failure.
        long lastStartTime = 0L;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"last_start_time"}, null, null, null);
            if (cursor.moveToFirst()) {
                lastStartTime = cursor.getLong(cursor.getColumnIndex("last_start_time"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastStartTime;
    }


    @Override
    public final void setLastStartTime(long lastStartTime) {
        ContentValues values = new ContentValues();
        values.put("last_start_time", lastStartTime);
        // No selection is passed, so the update is not narrowed to one row, and unlike saveAppInfo
        // this only updates and never inserts a row.
        context.getContentResolver().update(uri, values, null, null);
    }




}
