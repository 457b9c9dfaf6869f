/*
 * Keeps the sdk_info table, which maps a domain and local_id to a client_index that defaults to
 * -1, and announces each change made through it. Each insert, update and delete first writes
 * locally and then sends a broadcast. The broadcast's action and required permission come from
 * PushSDK_R string resources, and its data is buildBaseUri. Its extras name the operation
 * (t_action), the table (t_path) and the values or selection of the change.
 */
package com.pelnelor.sdk.push.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.pelnelor.sdk.push.PushSDK_R;
import com.pelnelor.sdk.push.provider.table.BaseSynchronousTable;

public class SdkInfoProvider extends BaseSdkProvider {

	@Override
	public final boolean createTable(SQLiteDatabase sqLiteDatabase, Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append("create table IF NOT EXISTS ").append(tableName)
				.append(" (id integer primary key AUTOINCREMENT,")
				.append("domain Text,").append("local_id integer,")
				.append("client_index integer default -1").append(");");
		sqLiteDatabase.execSQL(sb.toString());
		return true;
	}

	@Override
	public final int delete(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, String selection, String[] selectionArgs) {
		int delRows = 0;
		// The broadcast sits in the same try as the delete, so a failed delete sends nothing and
		// returns 0. If only the broadcast fails, delRows already holds the count.
		try {
			delRows = sqLiteDatabase.delete(tableName, selection, selectionArgs);
			Intent intent = new Intent(context.getString(PushSDK_R.string.action_opensdk_syn()));
			intent.setData(Uri.parse(buildBaseUri(context)));
			Bundle bundle = new Bundle();
			// Deletes carry the selection and its arguments but no values.
			bundle.putInt("t_action", BaseSynchronousTable.ACTION_DELETE);
			bundle.putString("t_path", tableName);
			bundle.putString("t_selection", selection);
			bundle.putStringArray("t_selectionArgs", selectionArgs);
			intent.putExtras(bundle);
			context.sendBroadcast(intent, context
					.getString(PushSDK_R.string.permission_vote()));
		} catch (Exception e) {
		}
		return delRows;
	}

	@Override
	public final Uri insert(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, ContentValues contentValues) {
		// Failures here are also swallowed, and null is returned whether or not the row was
		// written.
		try {
			sqLiteDatabase.insert(tableName, null, contentValues);
			Intent intent = new Intent(context.getString(PushSDK_R.string.action_opensdk_syn()));
			intent.setData(Uri.parse(buildBaseUri(context)));
			Bundle bundle = new Bundle();
			bundle.putInt("t_action", BaseSynchronousTable.ACTION_INSERT);
			bundle.putString("t_path", tableName);
			// The whole ContentValues is attached as a Parcelable, so receivers get the same
			// column map that was inserted.
			bundle.putParcelable("t_values", contentValues);
			intent.putExtras(bundle);
			context.sendBroadcast(intent, context
					.getString(PushSDK_R.string.permission_vote()));
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public final Cursor query(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return sqLiteDatabase.query(tableName, projection, selection, selectionArgs, null,
					null, sortOrder);
	}

	@Override
	public final int update(SQLiteDatabase sqLiteDatabase, Context context, int match,
			Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
		int up = 0;
		// Update broadcasts both the new values and the selection, which is the union of what
		// insert and delete send.
		try {
			up = sqLiteDatabase.update(tableName, contentValues, selection, selectionArgs);
			Intent intent = new Intent(context.getString(PushSDK_R.string.action_opensdk_syn()));
			intent.setData(Uri.parse(buildBaseUri(context)));
			Bundle bundle = new Bundle();
			bundle.putInt("t_action", BaseSynchronousTable.ACTION_UPDATE);
			bundle.putString("t_path", tableName);
			bundle.putParcelable("t_values", contentValues);
			bundle.putString("t_selection", selection);
			bundle.putStringArray("t_selectionArgs", selectionArgs);
			intent.putExtras(bundle);
			context.sendBroadcast(intent, context
					.getString(PushSDK_R.string.permission_vote()));
		} catch (Exception e) {
		}

		return up;
	}

	@Override
	public final boolean upgradeTable(SQLiteDatabase sqLiteDatabase, Context context) {
		// True is returned even when the drop or create throws.
		try {
			dropTable(sqLiteDatabase, context);
			createTable(sqLiteDatabase, context);
		} catch (Exception e) {
		}
		return true;
	}

	@Override
	protected final String[] getTableNames() {
		return new String[] { tableName };
	}

	@Override
	protected final String getTableName() {
		return "sdk_info";
	}

}
