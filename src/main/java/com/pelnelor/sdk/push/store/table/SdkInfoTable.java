/*
 * Defines the sdk_info SQLite table behind a content provider and runs its operations directly on
 * the given database. Each insert, update and delete that does not throw is followed by a
 * broadcast. The broadcast carries the sync action, the provider authority as data, the package
 * name, an action code, the table name and the operation's values or selection. It is sent only to
 * receivers holding the permission named by a string resource. Queries send nothing, and failures
 * in the write methods are swallowed and reported as zero or null results.
 */
package com.pelnelor.sdk.push.store.table;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.sdk.push.provider.table.BaseSynchronousTable;
import com.pelnelor.tina.android.db.api.provider.BaseTable;

public class SdkInfoTable extends BaseTable {

    @Override
    protected final String getTableName() {
        return "sdk_info";
    }


    @Override
    protected final String[] getTableNames() {
        // Only the one table name from the inherited tableName field is reported.
        return new String[]{tableName};
    }


    @Override
    public final boolean createTable(SQLiteDatabase sqLiteDatabase, Context context) {
        StringBuilder createSql = new StringBuilder();
        // IF NOT EXISTS lets createTable run against an existing table without error, leaving its
        // columns as they were.
        createSql.append("create table IF NOT EXISTS ").append(tableName).append(" (");
        // AUTOINCREMENT keeps ids from being reused after rows are deleted.
        createSql.append("id integer primary key AUTOINCREMENT,");
        createSql.append("domain Text,");
        createSql.append("push_token Text,");
        createSql.append("local_id integer,");
        // Rows inserted without client_index get -1.
        createSql.append("client_index integer default -1").append(");");
        sqLiteDatabase.execSQL(createSql.toString());
        return true;
    }


    @Override
    public final int delete(SQLiteDatabase sqLiteDatabase,
                            Context context,
                            int match,
                            Uri uri,
                            String selection,
                            String[] selectionArgs) {
        // The count stays 0 if the delete throws, and then no broadcast is sent; if only the
        // broadcast fails, the real count is still returned.
        int count = 0;
        try {
            count = sqLiteDatabase.delete(tableName, selection, selectionArgs);
            // broadcast the change so other apps can sync their copy
            Intent intent = new Intent(context.getString(PushSDK_R.string.action_opensdk_syn()));
            // The data URI is the parsed authority string, not the request uri.
            intent.setData(Uri.parse(getAuthority(context)));
            Bundle bundle = new Bundle();
            bundle.putString("_app_name", context.getPackageName());
            bundle.putInt("t_action", BaseSynchronousTable.ACTION_DELETE);
            bundle.putString("t_path", tableName);
            bundle.putString("t_selection", selection);
            bundle.putStringArray("t_selectionArgs", selectionArgs);
            intent.putExtras(bundle);
            context.sendBroadcast(intent, context.getString(PushSDK_R.string.permission_vote()));
        } catch (Exception ex) {
        }
        return count;
    }


    @Override
    public final Uri insert(SQLiteDatabase sqLiteDatabase, Context context, int match, Uri uri, ContentValues values) {
        try {
            // The new row id from insert is discarded, and this method returns null whether or not
            // the insert succeeded.
            sqLiteDatabase.insert(tableName, null, values);
            Intent intent = new Intent(context.getString(PushSDK_R.string.action_opensdk_syn()));
            intent.setData(Uri.parse(getAuthority(context)));
            Bundle bundle = new Bundle();
            bundle.putString("_app_name", context.getPackageName());
            bundle.putInt("t_action", BaseSynchronousTable.ACTION_INSERT);
            bundle.putString("t_path", tableName);
            // The values go out whole as a Parcelable, so receivers get every column that was
            // inserted.
            bundle.putParcelable("t_values", values);
            intent.putExtras(bundle);
            context.sendBroadcast(intent, context.getString(PushSDK_R.string.permission_vote()));
        } catch (Exception ex) {
        }
        return null;
    }


    @Override
    public final Cursor query(SQLiteDatabase sqLiteDatabase,
                              Context context,
                              int match,
                              Uri uri,
                              String[] projection,
                              String selection,
                              String[] selectionArgs,
                              String sortOrder) {
        // match and uri are ignored, and the query has no grouping, runs on tableName only and
        // sends no broadcast.
        return sqLiteDatabase.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
    }


    /**
     * Returns the number of rows changed, or 0 if the update throws. The broadcast carries the
     * new values, the selection and its arguments.
     */
    @Override
    public final int update(SQLiteDatabase sqLiteDatabase,
                            Context context,
                            int match,
                            Uri uri,
                            ContentValues values,
                            String selection,
                            String[] selectionArgs) {
        int count = 0;
        try {
            count = sqLiteDatabase.update(tableName, values, selection, selectionArgs);
            // The broadcast is sent even when no row matched and count is 0.
            Intent intent = new Intent(context.getString(PushSDK_R.string.action_opensdk_syn()));
            intent.setData(Uri.parse(getAuthority(context)));
            Bundle bundle = new Bundle();
            bundle.putString("_app_name", context.getPackageName());
            bundle.putInt("t_action", BaseSynchronousTable.ACTION_UPDATE);
            bundle.putString("t_path", tableName);
            bundle.putParcelable("t_values", values);
            bundle.putString("t_selection", selection);
            bundle.putStringArray("t_selectionArgs", selectionArgs);
            intent.putExtras(bundle);
            context.sendBroadcast(intent, context.getString(PushSDK_R.string.permission_vote()));
        } catch (Exception ex) {
        }
        return count;
    }


    @Override
    public final boolean upgrade(SQLiteDatabase sqLiteDatabase, Context context) {
        try {
            // Dropping first is needed because createTable uses IF NOT EXISTS and would otherwise
            // keep the old schema. Every stored row is lost, and true is returned even if either
            // step throws.
            dropTable(sqLiteDatabase, context);
            createTable(sqLiteDatabase, context);
        } catch (Exception ex) {
        }
        return true;
    }


}
