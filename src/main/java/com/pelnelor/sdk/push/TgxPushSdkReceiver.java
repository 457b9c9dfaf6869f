/*
 * Broadcast receiver that keeps this app's provider tables in step with changes announced by other
 * apps using the SDK. createConfig and createActionHandler give the base receiver an SDKThirdParty
 * config and a StartWorkTask. handleAction reads a table path, an operation code, a selection with
 * its arguments and ContentValues from the extras. It then replays that insert, delete or update
 * on the same table under this app's own authority, through the ContentResolver.
 */
package com.pelnelor.sdk.push;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnelor.sdk.push.provider.table.BaseSynchronousTable;
import com.pelnelor.sdk.push.store.dao.AppInfoDao;
import com.pelnelor.sdk.push.util.PushUtils;
import com.pelnelor.tina.android.boot.VoteHandler;
import com.pelnelor.tina.android.ipc.framework.boot.AbstractActionReceiver;
import com.pelnelor.tina.android.ipc.framework.boot.BootConfig;

public class TgxPushSdkReceiver extends AbstractActionReceiver {
    @Override
    protected final BootConfig createConfig(Context context) {
        return new SDKThirdParty(context);
    }

    @Override
    protected final VoteHandler createActionHandler(Context context, BootConfig config) {
        return new StartWorkTask(context, new AppInfoDao(context), config);
    }

    @Override
    protected final void handleAction(Context context, Intent intent) {
        // Broadcasts without extras carry no change, so they are ignored.
        if (intent == null || intent.getExtras() == null) {
            return;
        }

        Bundle extras = intent.getExtras();
        final String appName = extras.getString("_app_name");
        // Changes sent by this package are skipped, so an app never applies its own change a
        // second time. A missing sender name is skipped as well.
        if (appName == null || appName.equals(context.getPackageName())) {
            return;
        }

        String path = extras.getString("t_path");
        // Only the "sdk_info" and "x32History" paths are replayed; any other path is ignored.
        if ("sdk_info".equals(path)) {
            int action = extras.getInt("t_action");
            String selection = extras.getString("t_selection");

            String[] selectionArgs = extras.getStringArray("t_selectionArgs");
            ContentValues values = extras.getParcelable("t_values");

            // The URI is built for this app's authority, not the sender's.
            Uri uri = PushUtils.buildUri(context, "sdk_info");
            // An operation code that matches none of the three constants does nothing.
            switch (action) {
                case BaseSynchronousTable.ACTION_INSERT: {
                    context.getContentResolver().insert(uri, values);
                    break;
                }
                case BaseSynchronousTable.ACTION_DELETE: {
                    context.getContentResolver().delete(uri, selection, selectionArgs);
                    break;
                }
                case BaseSynchronousTable.ACTION_UPDATE: {
                    context.getContentResolver().update(uri, values, selection, selectionArgs);
                    break;
                }
            }
        } else if ("x32History".equals(path)) {
            int action = extras.getInt("t_action");
            String selection = extras.getString("t_selection");

            String[] selectionArgs = extras.getStringArray("t_selectionArgs");
            ContentValues values = extras.getParcelable("t_values");

            // Same replay as for sdk_info, aimed at this app's x32History table.
            Uri uri = PushUtils.buildUri(context, "x32History");
            switch (action) {
                case BaseSynchronousTable.ACTION_INSERT: {
                    context.getContentResolver().insert(uri, values);
                    break;
                }
                case BaseSynchronousTable.ACTION_DELETE: {
                    context.getContentResolver().delete(uri, selection, selectionArgs);
                    break;
                }
                case BaseSynchronousTable.ACTION_UPDATE: {
                    context.getContentResolver().update(uri, values, selection, selectionArgs);
                    break;
                }
            }
        }
    }
}
