/*
 * Loads and saves the sdk_info record for this app's domain through the context's ContentResolver.
 * The domain comes from a string resource. Loading selects rows with that domain, and saving
 * writes the domain back, then inserts or updates by the record's table id.
 */
package com.pelnelor.sdk.push.store.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.sdk.push.db.bean.SdkBean;
import com.pelnelor.sdk.push.util.PushUtils;

public final class SdkInfoDao {
    private Uri uri;
    private Context context;


    public SdkInfoDao(Context context) {
        this.context = context;
        uri = PushUtils.buildUri(context, "sdk_info");
    }


    /**
     * The domain is set even on a fresh record, but the record returned after a failed query has
     * no domain.
     */
    public final SdkBean loadSdkInfo() {
        // The domain is read before the try, so a missing resource throws to the caller instead of
        // yielding a blank record.
        String domain = context.getResources().getString(PushSDK_R.string.sdk_app_domain());
        String selection = "domain=?";
        String[] selectionArgs = new String[]{domain};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, selection, selectionArgs, null);
            SdkBean result;
            // When several rows share the domain, only the first is used.
            if (cursor.moveToFirst()) {
                result = new SdkBean(cursor);
            } else {
                result = new SdkBean();
            }
            result.setDomain(domain);
            return result;
        } catch (Exception ex) {
            // A null cursor also lands here, since moveToFirst then throws.
            return new SdkBean();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Skips clean records. The domain is written back to the domain column, which keeps the row
     * findable by loadSdkInfo.
     */
    public final void saveSdkInfo(SdkBean record) {
        if (!record.isDataChange())
            return;
        // A table id of -1 leads to an insert, and any other value updates the row whose id
        // matches it.
        int id = record.getTableId();
        ContentValues values = new ContentValues();
        // Only these four columns are written, and the id column is left for the table to assign.
        values.put("client_index", record.getClientIndex());
        values.put("domain", record.getDomain());
        values.put("local_id", record.getLocalId());
        values.put("push_token", record.getPushToken());
        System.out.println("tttt===" + context.getContentResolver());
        System.out.println("tttt===" + uri);

        System.out.println(
                "tttt===" + id + "   ClientIndex= " + record.getClientIndex() + "  Domain=" + record.getDomain());

        if (id == -1) {
            context.getContentResolver().insert(uri, values);
        } else {
            context.getContentResolver().update(uri, values, "id=?",
                    new String[]{String.valueOf(id)});
        }
    }

}
